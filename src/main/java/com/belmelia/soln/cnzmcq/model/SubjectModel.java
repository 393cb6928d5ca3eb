/*
 * Serializable subject with a string id and name plus long round, tests and ques counts, each
 * bound to its JSON key by annotation.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SubjectModel implements Serializable {
    @SerializedName("subject_id")
    public String subject_id;
    @SerializedName("name")
    public String name;
    @SerializedName("round")
    public long   round;
    @SerializedName("tests")
    public long   tests;
    @SerializedName("ques")
    public long   ques;
}
