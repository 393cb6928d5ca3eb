/*
 * Serializable subject id and name pair whose Gson keys come from the annotations, so renaming a
 * field leaves its JSON key unchanged.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BookMrakModel implements Serializable {
    @SerializedName("subject_id")
    public String subject_id;
    @SerializedName("name")
    public String name;
}
