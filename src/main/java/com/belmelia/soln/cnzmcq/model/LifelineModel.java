/*
 * Serializable lifeline entry of an int id and a name, used in ExamModel's two lifeline lists.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LifelineModel implements Serializable  {

    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;


}
