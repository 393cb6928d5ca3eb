package com.belmelia.soln.cnzmcq.model;

/**
 * percentage is a float, and given_test is a long count.
 */
public class StatSubjectsChlModel {
    public float  percentage;
    public long    given_test;
    public String  name;
}
