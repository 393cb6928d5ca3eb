/*
 * Serializable model that Gson fills from JSON keys description, place_id, structured_formatting
 * and terms, the last two into nested model types.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PlaceMainModel implements Serializable {

    @SerializedName("description")
    public String description;
    @SerializedName("place_id")
    public String place_id;
    @SerializedName("structured_formatting")
    public PlaceStructModel structured_formatting;
    @SerializedName("terms")
    public ArrayList<PlaceTermsModel> terms;

}
