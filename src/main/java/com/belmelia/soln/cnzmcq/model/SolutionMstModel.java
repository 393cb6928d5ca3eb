/*
 * Serializable result summary for one exam attempt, with timing, mark totals, rank against
 * total_giver, averages, correct and wrong counts and a per-question list of SolutionQueModel
 * entries, each field bound to its JSON key by annotation. SolutionQueModel also implements
 * Serializable, so the nested list goes through Java serialization together with the parent.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class SolutionMstModel implements Serializable {

    @SerializedName("exam_id")           public String  exam_id;
    @SerializedName("subject")           public String  subject;
    @SerializedName("level_name")        public String  level_name;
    @SerializedName("test_name")         public String  test_name;
    @SerializedName("start_date")        public Date    start_date;
    @SerializedName("end_date")          public Date    end_date;
    @SerializedName("total_mark")        public float   total_mark;
    @SerializedName("total_obtained")    public float   total_obtained;
    @SerializedName("exam_hour")         public int     exam_hour;
    @SerializedName("exam_minute")       public int     exam_minute;
    @SerializedName("time_taken")        public long    time_taken;
    @SerializedName("obtained_mark")     public float   obtained_mark;
    /**
     * negative_marking and negative_mark are separate keys and separate fields, each read on its
     * own, and nothing here derives one from the other.
     */
    @SerializedName("negative_marking")  public float   negative_marking;
    @SerializedName("negative_mark")     public float   negative_mark;
    @SerializedName("rank_no")           public long    rank_no;
    @SerializedName("total_giver")       public long    total_giver;
    @SerializedName("avg_time_text")     public String  avg_time_text;
    @SerializedName("avg_time")          public long    avg_time;
    @SerializedName("avg_score")         public float   avg_score;
    @SerializedName("instruction")       public String  instruction;
    /**
     * These counts are ints taken straight from the JSON, and nothing here checks them against the
     * size of questions.
     */
    @SerializedName("correct_que")       public int   correct_que;
    @SerializedName("wrong_que")         public int   wrong_que;
    @SerializedName("questions")     //c SolutionQueModel
                                         public ArrayList<SolutionQueModel>   questions;
}
