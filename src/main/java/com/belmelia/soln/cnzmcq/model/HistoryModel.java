/*
 * Serializable record of a past attempt with marks, dates and a can_restart flag, each field bound
 * by its annotation to a JSON key. No serialVersionUID is declared, so Java derives one from the
 * class shape, and adding or removing a field stops older serialized copies from being read back.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class HistoryModel implements Serializable {

    @SerializedName("exam_id")       public String exam_id;
    @SerializedName("subject")       public String subject;
    @SerializedName("test_name")     public String test_name;
    @SerializedName("level_name")    public String level_name;
    @SerializedName("result")        public String result;
    @SerializedName("total_mark")    public float  total_mark;
    @SerializedName("total_obtained")public float  total_obtained;
    @SerializedName("obtained_mark") public float  obtained_mark;
    @SerializedName("negative_mark") public float  negative_mark;
    @SerializedName("passing_mark")  public float  passing_mark;
    /**
     * A missing can_restart key leaves this false.
     */
    @SerializedName("can_restart")   public boolean can_restart;
    @SerializedName("start_date")    public Date   start_date;
    @SerializedName("end_date")      public Date   end_date;
    @SerializedName("submit_date")   public Date   submit_date;
    @SerializedName("time_text")     public String time_text;
}
