/*
 * Subject id and name with its list of SeriesProductsModel entries.
 */
package com.belmelia.soln.cnzmcq.model;

import java.util.ArrayList;

public class SeriesSubjectModel {
    public String id;
    public String name;
    public ArrayList<SeriesProductsModel> series;
}
