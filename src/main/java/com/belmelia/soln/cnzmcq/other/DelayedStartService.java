/*
 * Broadcast receiver that starts, under a wake lock from WakefulBroadcastReceiver, the service
 * whose class name arrives in the "className" extra.
 */
package com.belmelia.soln.cnzmcq.other;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class DelayedStartService extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String className = intent.getStringExtra("className");
        try {
            Log.i("Starting Service", className);
            // The class is resolved by name at runtime; an unknown name falls to the catch and no
            // service starts.
            Intent service = new Intent(context, Class.forName(className));
            // The started service receives the wake-lock extra and has to call
            // completeWakefulIntent when it finishes.
            startWakefulService(context, service);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            completeWakefulIntent(intent);
        }
    }
}
