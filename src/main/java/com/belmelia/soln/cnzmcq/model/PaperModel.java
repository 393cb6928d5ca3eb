/*
 * Serializable paper entry that groups drive ids, links and dates for the paper, the user's
 * answer, the checked copy and the suggested material. Each Date that has a matching _left field
 * is paired with a boxed Double, which stays null rather than 0 when unset.
 */
package com.belmelia.soln.cnzmcq.model;

import java.io.Serializable;
import java.util.Date;

public class PaperModel implements Serializable {
    public int sr_no;
    public String id;
    public Date test_start_date;
    public Double test_start_left;
    public Date test_end_date;
    public Double test_end_left;
    public String my_answer_drive_id;
    public String my_ans_link;
    public Date my_ans_date;
    public String paper_drive_id;
    public String paper_link;
    public String checked_drive_id;
    public String checked_link;
    public Date checked_date;
    public String suggested_drive_id;
    public String suggested_link;
    public Date hide_date;
    public Double hide_left;
    public Date suggested_start_date;
    public Double suggested_start_left;
    public Date suggested_end_date;
    public Double suggested_end_left;
}
