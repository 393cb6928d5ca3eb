/*
 * Groups the avtar, name and subject strings with a PaperModel list, a drive download URL and a
 * server date.
 */
package com.belmelia.soln.cnzmcq.model;

import java.util.ArrayList;
import java.util.Date;

public class PaperViewModel {

    public String avtar;
    public String name;
    public String subject;
    public ArrayList<PaperModel> papers;
    public String drive_download_url;
    public Date server_date;

}
