/*
 * Per-subject counters for my and other given and pending tests plus float percentages, and
 * nothing here keeps given plus pending equal to total_test.
 */
package com.belmelia.soln.cnzmcq.model;

public class CatchUpModel {
    public String subject_name;
    public String subject_id;
    public long total_test;
    public long my_given;
    public long my_pending;
    public long other_given;
    public long other_pending;
    public float my_percentage;
    public float other_percentage;
}
