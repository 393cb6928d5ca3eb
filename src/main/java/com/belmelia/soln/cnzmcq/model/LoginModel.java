/*
 * Serializable login response holding the token, profile names and contact fields, main and sub
 * level ids and names, and a list of attempts, each bound to its JSON key by annotation.
 */
package com.belmelia.soln.cnzmcq.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class LoginModel implements Serializable {

    @SerializedName("token") public String token;
    @SerializedName("avtar") public String avtar;
    @SerializedName("first_name") public String first_name;
    @SerializedName("email_id") public String email_id;
    @SerializedName("last_name") public String last_name;
    @SerializedName("mobile_no") public String mobile_no;
    /**
     * Level ids are primitive long, so a missing key leaves them 0 rather than null.
     */
    @SerializedName("main_level_id") public long   main_level_id;
    @SerializedName("main_level_name") public String  main_level_name;
    @SerializedName("sub_level_id") public long   sub_level_id;
    @SerializedName("sub_level_name") public String sub_level_name;
    @SerializedName("attempts") public ArrayList<LoginAtmtModel> attempts;

}
