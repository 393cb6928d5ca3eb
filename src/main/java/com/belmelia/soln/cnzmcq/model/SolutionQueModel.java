/*
 * Serializable per-question solution with a serial number, text, options, explanation, mark, type,
 * correctness and state flags, each tied to a JSON key by annotation.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SolutionQueModel implements Serializable {

    @SerializedName("sr") public int sr;
    @SerializedName("id") public long id;
    @SerializedName("question") public String question;
    @SerializedName("cid") public long cid;
    @SerializedName("para") public String para;
    /**
     * correct_ans and answer are declared as List, so Gson fills them with its default List
     * implementation, and either one stays null when its key is absent.
     */
    @SerializedName("correct_ans") public List<Integer> correct_ans;
    @SerializedName("answer") public List<Integer> answer;
    @SerializedName("explanation") public String explanation;
    @SerializedName("op_1") public String op_1;
    @SerializedName("op_2") public String op_2;
    @SerializedName("op_3") public String op_3;
    @SerializedName("op_4") public String op_4;
    @SerializedName("op_5") public String op_5;
    @SerializedName("mark") public float mark;
    @SerializedName("type") public int  type;
    /**
     * is_correct is taken from the JSON as given, and no code here compares answer with
     * correct_ans.
     */
    @SerializedName("is_correct") public boolean is_correct;
    @SerializedName("visited") public boolean visited;
    @SerializedName("review")  public boolean review;
    @SerializedName("time_taken")  public long   time_taken;

}
