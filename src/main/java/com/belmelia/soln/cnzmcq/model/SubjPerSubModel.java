/*
 * Serializable subject line of id, name, percent and int question counts read from annotated keys,
 * where percent is parsed as given and not computed from attempted and total_que.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SubjPerSubModel implements Serializable {

    @SerializedName("id")         public String  id;
    @SerializedName("name")       public String  name;
    @SerializedName("percent")    public float   percent;
    @SerializedName("total_que")  public int total_que;
    @SerializedName("attempted")  public int attempted;

}
