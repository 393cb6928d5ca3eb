/*
 * Search result for a student with first, last and display names, avtar, ques and rank counts, and
 * a friend flag.
 */
package com.belmelia.soln.cnzmcq.model;

public class StudentSearchModel {
    public String id;
    public String first_name;
    public String last_name;
    public String display_name;
    public String avtar;
    public long ques;
    public long rank_no;
    public boolean is_friend;
}
