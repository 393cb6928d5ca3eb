/*
 * Serializable named series whose chart_data list holds StatCityChartModel points.
 */
package com.belmelia.soln.cnzmcq.model;

import java.io.Serializable;
import java.util.ArrayList;

public class StatCitySubjectModel implements Serializable {
    public String name;
    public ArrayList<StatCityChartModel> chart_data;
}
