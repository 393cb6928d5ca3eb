/*
 * Holds one question with up to five option strings, an explanation, a bk_mark flag and the
 * correct entries as an Integer list, which stays null until assigned.
 */
package com.belmelia.soln.cnzmcq.model;

import java.util.ArrayList;

public class BookmarkDataModel {

    public long   id;
    public String que;
    public String op_1;
    public String op_2;
    public String op_3;
    public String op_4;
    public String op_5;
    public String explanation;
    public ArrayList<Integer> correct;
    public boolean bk_mark;

}
