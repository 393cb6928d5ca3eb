/*
 * Gson-mapped state of one exam question: its id, visited and review flags, chosen answers and
 * time taken, held as an element of exam_submit_data.questions.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class exam_question_data implements Serializable {
    @SerializedName("id")
    public long id;
    @SerializedName("visited")
    public boolean visited;
    @SerializedName("review")
    public boolean review;
    /**
     * A list, so one question can carry several chosen answers; Gson leaves it null when the key
     * is absent.
     */
    @SerializedName("answer")
    public List<Integer> answer;
    @SerializedName("time_taken")
    public long time_taken;
}
