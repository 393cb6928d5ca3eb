/*
 * Serializable per-test statistics keyed by annotation: attempt counts, average time as a long and
 * as text, question count, total mark and serial number.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LevelTestModel implements Serializable {

    @SerializedName("test_id")         public String test_id;
    @SerializedName("name")            public String name;
    @SerializedName("attempted")       public long   attempted;
    @SerializedName("avg_time")        public long   avg_time;
    @SerializedName("avg_time_text")   public String avg_time_text;
    @SerializedName("self_attempts")   public long   self_attempts;
    /**
     * attempts is an int while attempted and self_attempts are long, so a count above
     * Integer.MAX_VALUE fails to parse into this field.
     */
    @SerializedName("attempts")        public int    attempts;
    @SerializedName("total_ques")      public int total_ques;
    @SerializedName("total_mark")      public float  total_mark;
    @SerializedName("sr_no")           public long   sr_no;
}
