/*
 * Closes the status-bar notification whose id arrives as the "notification_id" string extra, then
 * finishes at once without showing any UI.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.app.NotificationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class DismissNotificationActivity extends AppCompatActivity
{
    private int notification_id;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            try
            {
                String _notification_id = bundle.getString("notification_id");

                if (_notification_id != null && _notification_id.length() > 0)
                {
                    // A non-numeric id throws, is caught and leaves the id at 0.
                    notification_id = Integer.parseInt(_notification_id);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        try
        {
            // Only positive ids cancel anything: "12" cancels notification 12, while a missing or
            // bad value leaves 0 and skips the cancel.
            if (notification_id > 0)
            {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(notification_id);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        finish();
    }
}
