/*
 * Serializable pair of main and secondary text strings, each read from the JSON key of the same
 * name.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PlaceStructModel implements Serializable {

    @SerializedName("main_text")
    public String main_text;
    @SerializedName("secondary_text")
    public String secondary_text;

}
