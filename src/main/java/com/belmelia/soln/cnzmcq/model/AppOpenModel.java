/*
 * Pairs a date string with an int count, using public fields and no behavior.
 */
package com.belmelia.soln.cnzmcq.model;

public class AppOpenModel {
    public String date;
    public int count;
}
