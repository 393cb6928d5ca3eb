/*
 * On any broadcast it receives, asks Utilities.startDelayedWakefulService to start the exam,
 * app-usage, notification and MyStatus services, each after a 10000 ms delay.
 */
package com.belmelia.soln.cnzmcq.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belmelia.soln.cnzmcq.other.Utilities;

public class onBoot extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Utilities.startDelayedWakefulService(context, 10000, exam_sync.class);
        Utilities.startDelayedWakefulService(context, 10000, app_use_sync.class);
        Utilities.startDelayedWakefulService(context, 10000, notification_sync.class);
        Utilities.startDelayedWakefulService(context, 10000, MyStatus.class);
    }
}
