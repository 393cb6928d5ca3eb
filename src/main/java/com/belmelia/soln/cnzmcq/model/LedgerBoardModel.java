/*
 * Extends an ArrayList of its own type, so one instance is both a list of rows and a single row
 * with rank, score and friend and online flags.
 */
package com.belmelia.soln.cnzmcq.model;

import java.util.ArrayList;

public class LedgerBoardModel extends ArrayList<LedgerBoardModel> {
    public String id;
    public String name;
    public String avtar;
    public long  ques;
    public String best_score;
    public long rank_no;
    public boolean is_self;
    public boolean online;
    public boolean is_friend;
}
