/*
 * Serializable poll with an id, a question and five option strings read from annotated keys.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PollingModel implements Serializable {

    @SerializedName("id")
    public String id;
    @SerializedName("question")
    public String question;
    @SerializedName("op_1")
    public String op_1;
    @SerializedName("op_2")
    public String op_2;
    @SerializedName("op_3")
    public String op_3;
    @SerializedName("op_4")
    public String op_4;
    @SerializedName("op_5")
    public String op_5;
    public PollingResultModel pollingResultModel;

}
