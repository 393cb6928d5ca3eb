/*
 * Serializable data point of a long count at a Date.
 */
package com.belmelia.soln.cnzmcq.model;

import java.io.Serializable;
import java.util.Date;

public class StatCityChartModel implements Serializable {
    public long count;
    public Date date;
}
