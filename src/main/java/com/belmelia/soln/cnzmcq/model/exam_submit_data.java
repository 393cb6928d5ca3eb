/*
 * Gson-mapped submission payload that bundles a token, an exam id and a submitted value with the
 * per-question exam_question_data and per-chapter exam_chapter_data records.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class exam_submit_data implements Serializable {
    @SerializedName("token")
    public String token;
    @SerializedName("exam_id")
    public String exam_id;

    @SerializedName("submitted")
    public int submitted;
    @SerializedName("questions")
    public List<exam_question_data> questions;
    @SerializedName("chapters")
    public List<exam_chapter_data> chapters;
}
