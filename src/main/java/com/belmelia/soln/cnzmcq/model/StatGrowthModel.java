/*
 * Self and other long counts recorded for one Date.
 */
package com.belmelia.soln.cnzmcq.model;

import java.util.Date;

public class StatGrowthModel {
    public long self;
    public long other;
    public Date date;
}
