/*
 * Reads the JSON key predictions into the field named list, which holds PlaceMainModel entries.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PlaceListModel implements Serializable {

    @SerializedName("predictions")
    public ArrayList<PlaceMainModel> list;

}
