/*
 * Starts the four background services when a connectivity broadcast finds an active network, and
 * stops them when none is connected or connecting.
 */
package com.belmelia.soln.cnzmcq.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class onOnline extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A null active network means no connection. isConnectedOrConnecting also counts a
            // link still being set up, so the sync services may start early and stop themselves if
            // their own online check fails.
            boolean isConnected = (info != null && info.isConnectedOrConnecting());
            if (isConnected)
            {
                context.startService(new Intent(context, exam_sync.class));
                context.startService(new Intent(context, app_use_sync.class));
                context.startService(new Intent(context, notification_sync.class));
                context.startService(new Intent(context, MyStatus.class));
            }
            else
            {
                // Stopping the sync services here runs their onDestroy, which removes their queued
                // polling ticks.
                context.stopService(new Intent(context, exam_sync.class));
                context.stopService(new Intent(context, app_use_sync.class));
                context.stopService(new Intent(context, notification_sync.class));
                context.stopService(new Intent(context, MyStatus.class));
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
