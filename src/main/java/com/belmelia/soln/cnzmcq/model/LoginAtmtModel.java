/*
 * Serializable id and name pair that Gson fills from JSON keys id and name.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LoginAtmtModel implements Serializable {

    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;

}
