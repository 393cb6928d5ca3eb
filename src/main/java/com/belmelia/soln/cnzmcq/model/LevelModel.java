/*
 * Serializable level summary with test counts, a percentage, a selection flag and its list of
 * tests, each bound to its JSON key by annotation.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class LevelModel implements Serializable {

    @SerializedName("level_id")
    public String                   level_id;
    @SerializedName("name")
    public String                    name;
    @SerializedName("total_test")
    public long                      total_test;
    @SerializedName("given_test")
    public long                      given_test;
    @SerializedName("percentage")
    public float                     percentage;
    /**
     * is_selected is also read from the JSON, so each newly parsed instance takes its value from
     * there, and the flag is false when the key is absent.
     */
    @SerializedName("is_selected")
    public boolean                   is_selected;
    @SerializedName("tests")  //c LevelTestModel
    public ArrayList<LevelTestModel> tests;
}
