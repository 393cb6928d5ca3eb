/*
 * Notification record with text, a link, like and share counts and flags, a read state, views as a
 * string and a time-ago label.
 */
package com.belmelia.soln.cnzmcq.model;

import java.util.Date;

public class NotificationModel {

    public String id;
    public String message;
    public String title;
    public long likes;
    public long shares;
    public String link;
    public Date submit_date;
    public boolean liked;
    public boolean shared;
    public boolean is_read;
    public String views;
    public String time_ago;
}
