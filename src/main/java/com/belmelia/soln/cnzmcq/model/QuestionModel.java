/*
 * Serializable question record with text, an optional paragraph, five options, an explanation, a
 * type, an answer list and per-question state flags, each bound by its annotation to a JSON key.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class QuestionModel implements Serializable {

    @SerializedName("id") public long id;
    @SerializedName("cid") public long cid;
    @SerializedName("que") public String que;
    @SerializedName("para") public String para;
    @SerializedName("op_1") public String op_1;
    @SerializedName("op_2") public String op_2;
    @SerializedName("op_3") public String op_3;
    @SerializedName("op_4") public String op_4;
    @SerializedName("op_5") public String op_5;
    @SerializedName("explanation") public String explanation;
    @SerializedName("type") public int  type;
    /**
     * answer holds Integer entries and stays null when its key is absent, so read it only after a
     * null check.
     */
    @SerializedName("answer") public ArrayList<Integer> answer;
    @SerializedName("visited") public boolean visited;
    @SerializedName("review")  public boolean review;
    @SerializedName("time_taken")  public long   time_taken;
    @SerializedName("bk_mark") public boolean bk_mark;
    @SerializedName("order_by") public int order_by;
}
