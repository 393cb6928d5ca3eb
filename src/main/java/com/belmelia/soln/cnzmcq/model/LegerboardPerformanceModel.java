/*
 * One row of per-user performance with rank, test totals, completed and pending counts, a
 * percentage, and best time and score as text.
 */
package com.belmelia.soln.cnzmcq.model;

public class LegerboardPerformanceModel {
    public String name;
    public boolean is_self;
    public long rank_no;
    public long total_tests;
    public long test_completed;
    public long test_pending;
    public float percentage;
    public String best_time;
    public String best_score;
}
