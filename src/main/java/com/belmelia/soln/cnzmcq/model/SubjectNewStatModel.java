/*
 * Subject id and name with a float percent and long question and answered counts.
 */
package com.belmelia.soln.cnzmcq.model;

public class SubjectNewStatModel {
    public String id;
    public String name;
    public float percent;
    public long questions;
    public long answered;
}
