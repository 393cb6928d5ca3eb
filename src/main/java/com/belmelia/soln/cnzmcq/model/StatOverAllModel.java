/*
 * Serializable comparison of my and other test counts and percentages, with a total, a name and
 * temp_id, where no field is computed from another.
 */
package com.belmelia.soln.cnzmcq.model;

import java.io.Serializable;

public class StatOverAllModel implements Serializable {

    public long my_test;
    public long other_test;
    public float my_percent;
    public float other_percent;
    public String temp_id;
    public long total_test;
    public String name;
}
