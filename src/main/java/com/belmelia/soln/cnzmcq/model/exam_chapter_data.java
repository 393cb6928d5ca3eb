/*
 * Gson-mapped pair of a chapter id and its time_taken value, held as elements of
 * exam_submit_data.chapters.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class exam_chapter_data implements Serializable {
    @SerializedName("id")
    public long id;
    @SerializedName("time_taken")
    public long time_taken;
}
