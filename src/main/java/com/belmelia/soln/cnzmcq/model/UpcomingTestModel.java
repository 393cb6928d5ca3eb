/*
 * Gson-mapped record for an upcoming test, holding level and subject ids and names, the test name
 * and a total_test count read as a long, and serializable through java.io.Serializable.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UpcomingTestModel implements Serializable {
    @SerializedName("level_id")
    public String level_id;
    @SerializedName("subject_id")
    public String subject_id;

    @SerializedName("level")
    public String level;
    @SerializedName("test_name")
    public String test_name;
    @SerializedName("subject_name")
    public String subject_name;
    @SerializedName("total_test")
    public long total_test;
}
