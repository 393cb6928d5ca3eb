/*
 * Serializable chapter record read through the Gson keys id, name, order_by and time_taken, and a
 * key missing from the JSON leaves its field at 0 or null.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChapterModel implements Serializable {

    @SerializedName("id")
    public long   id;
    @SerializedName("name")
    public String name;
    @SerializedName("order_by")
    public int    order_by;
    @SerializedName("time_taken")
    public long   time_taken;

}
