/*
 * Serializable exam definition that Gson fills from the keys named in the annotations: timing,
 * marks, instructions and nested chapter, question and lifeline lists. Every nested element type
 * used here also implements Serializable, so the whole object graph can go through Java
 * serialization, but a new field of a non-serializable type would make that throw
 * NotSerializableException.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class ExamModel implements Serializable {

    @SerializedName("exam_id")
    public String                     exam_id;
    @SerializedName("subject")
    public String                     subject;
    @SerializedName("test_name")
    public String                     test_name;
    @SerializedName("test_level")
    public String                     test_level;
    @SerializedName("exam_hour")
    public int                        exam_hour;
    @SerializedName("exam_minute")
    public int                        exam_minute;
    @SerializedName("total_mark")
    public float                      total_mark;
    @SerializedName("negative")
    public float                      negative;
    @SerializedName("instruction")
    public String                     instruction;
    @SerializedName("chapters")
    public ArrayList<ChapterModel>    chapters;
    @SerializedName("questions")
    public ArrayList<QuestionModel>   questions;
    @SerializedName("lifeline")
    public ArrayList<LifelineModel>   lifeline;
    /**
     * Uses the same LifelineModel element type as lifeline, so both lists hold int id and name
     * pairs and Gson maps them the same way.
     */
    @SerializedName("lifeline_used")
    public ArrayList<LifelineModel>   lifeline_used;
    @SerializedName("start_date")
    public Date                       start_date;
    @SerializedName("time_taken")
    public long                       time_taken;
}
