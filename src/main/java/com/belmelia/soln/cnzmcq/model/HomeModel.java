/*
 * Serializable summary of one exam result with subject, level, test name, mark fields, rank and
 * submit date, each bound by its annotation to a JSON key.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class HomeModel implements Serializable {

    @SerializedName("exam_id")       public String  exam_id;
    @SerializedName("subject")       public String  subject;
    @SerializedName("level_name")    public String  level_name;
    @SerializedName("test_name")     public String  test_name;
    @SerializedName("total_mark")    public float   total_mark;
    @SerializedName("obtained_mark") public float   obtained_mark;
    @SerializedName("negative_mark") public float   negative_mark;
    @SerializedName("passing_mark")  public float   passing_mark;
    /**
     * exam_rank is a float here, so a fractional value parses, unlike the long ranks in
     * HomeHistoryModel.
     */
    @SerializedName("exam_rank")     public float   exam_rank;
    @SerializedName("total_obtained")public float   total_obtained;
    @SerializedName("submit_date")   public Date    submit_date;
}
