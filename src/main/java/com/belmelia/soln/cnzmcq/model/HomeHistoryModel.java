/*
 * Serializable feed entry that combines a student's identity, their result for one exam, like and
 * online flags, counts and two ranks, each field tied to a JSON key by its annotation. The key
 * strings decide what Gson reads, not the field names, so a field can be renamed only while its
 * annotation string stays the same.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class HomeHistoryModel implements Serializable {

    @SerializedName("std_id")         public String   std_id;
    @SerializedName("exam_id")        public String   exam_id;
    @SerializedName("test_name")      public String   test_name;
    @SerializedName("full_name")      public String   full_name;
    /**
     * The key is spelled avtar, and the annotation must match the sender's spelling exactly, or
     * the field stays null.
     */
    @SerializedName("avtar")          public String   avtar;
    @SerializedName("liked")          public boolean  liked;
    @SerializedName("level_name")     public String   level_name;
    @SerializedName("subject")        public String   subject;
    @SerializedName("result")         public String   result;
    @SerializedName("total_mark")     public float    total_mark;
    @SerializedName("total_obtained") public float    total_obtained;
    @SerializedName("obtained_mark")  public float    obtained_mark;
    @SerializedName("negative_mark")  public float    negative_mark;
    @SerializedName("passing_mark")   public float    passing_mark;
    @SerializedName("submit_date")    public Date     submit_date;
    @SerializedName("time_text")      public String   time_text;
    @SerializedName("online")         public boolean  online;
    @SerializedName("likes")          public long     likes;
    @SerializedName("total")          public long     total;
    @SerializedName("given")          public long     given;
    /**
     * Both ranks are long, so a JSON value with a fractional part fails to parse into them with a
     * NumberFormatException.
     */
    @SerializedName("user_rank")      public long     user_rank;
    @SerializedName("exam_rank")      public long     exam_rank;
    @SerializedName("city")           public String   city;
}
