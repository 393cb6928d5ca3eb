/*
 * Six boolean check flags, each set to false at the start, with no other state.
 */
package com.belmelia.soln.cnzmcq.model;

public class ReportSubjectModel {

    public boolean sp_checked = false;
    public boolean iq_checked = false;
    public boolean ia_checked = false;
    public boolean mi_checked = false;
    public boolean wgt_checked = false;
    public boolean oi_checked = false;

}
