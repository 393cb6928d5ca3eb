/*
 * Holds an id and name with total and given test counts, progress, rank and best score.
 */
package com.belmelia.soln.cnzmcq.model;

public class ProfileCompletionModel {
    public String id;
    public String name;
    public long total_test;
    public long given_test;
    public float progress;
    public long rank_no;
    public String best_score;
}
