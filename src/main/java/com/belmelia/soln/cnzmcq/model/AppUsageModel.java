/*
 * Holds a token code, two long timestamps and uploaded and skipped flags, all public with no
 * checks.
 */
package com.belmelia.soln.cnzmcq.model;

public class AppUsageModel {
    public String token_code;
    public long local_time;
    public boolean is_uploaded;
    public boolean is_skipped;
    public long upload_time;
}
