/*
 * Serializable term holding a long offset and its string value, both keyed by annotation.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PlaceTermsModel implements Serializable {

    @SerializedName("offset")
    public long   offset;
    @SerializedName("value")
    public String value;

}
