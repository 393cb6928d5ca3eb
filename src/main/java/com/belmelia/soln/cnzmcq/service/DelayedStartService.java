/*
 * Receives a broadcast whose "className" extra names a service class, resolves that class by
 * reflection and starts it with startWakefulService, so a wake lock is held while it starts. If
 * the class cannot be found, the stack trace is printed and completeWakefulIntent is called on the
 * received intent.
 */
package com.belmelia.soln.cnzmcq.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * Starts the service named by the "className" extra while holding a wake lock.
 */

public class DelayedStartService extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String delayedServiceName = intent.getStringExtra("className");
		Class<?> serviceclass = null;
		try {
			Log.i("Starting Service", delayedServiceName);
			serviceclass = Class.forName(delayedServiceName);
			Intent service = new Intent(context, serviceclass);
			startWakefulService(context, service);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			completeWakefulIntent(intent);
		}
	}
}
