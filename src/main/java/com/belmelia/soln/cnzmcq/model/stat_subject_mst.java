/*
 * Plain holder grouping a subject id and name with its list of stat_subject_crt chart entries.
 */
package com.belmelia.soln.cnzmcq.model;

import java.util.ArrayList;

public class stat_subject_mst {
    public String id;
    public String name;
    public ArrayList<stat_subject_crt> chart_data;
}
