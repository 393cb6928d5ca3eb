/*
 * Plain holder for one chart entry: tests given, total tests, a percentage and a name.
 */
package com.belmelia.soln.cnzmcq.model;

public class stat_subject_crt {
    public long given_test;
    public long total_test;
    public float percentage;
    public String name;
}
