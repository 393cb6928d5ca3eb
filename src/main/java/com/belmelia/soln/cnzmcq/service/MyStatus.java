/*
 * A started, unbound service that posts the user's online status to the server about every 10
 * seconds. onStartCommand reschedules the Runnable to run at once. While the device is online,
 * each run starts an AppUsageTask unless one is still pending (the SERVICE_OPEN flag) and then
 * reschedules itself. Going offline or having no stored login stops the service, and onDestroy
 * removes pending callbacks. When the reply's active-online count differs from the stored one, the
 * new count is saved and broadcast locally.
 */
package com.belmelia.soln.cnzmcq.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;

import org.json.JSONObject;

public class MyStatus extends Service {
	protected Handler handler;
	/**
	 * Runs on the handler's thread; the reschedule happens only on the online path, so going
	 * offline both stops the service and ends the loop.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			Context context = getApplicationContext();
			if (PreferenceHelper.isOnline(context)) {
				// SERVICE_OPEN is false while an AppUsageTask is pending, so a slow request makes
				// later ticks skip instead of stacking requests, while the 10-second reschedule
				// still happens.
				if (SERVICE_OPEN) {
					LoginModel loginModel = PreferenceHelper.isLogin(context);
					if (loginModel != null) {
						new AppUsageTask(loginModel, context).execute();
					} else {
						Intent downloadService = new Intent(context, MyStatus.class);
						context.stopService(downloadService);
					}
				}
				handler.postDelayed(this, 10 * 1000);
			} else {
				Intent downloadService = new Intent(context, MyStatus.class);
				context.stopService(downloadService);
			}
		}
	};

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onRunnable scheduling in onStartCommand and removal in onDestroy
		// both need it, and the service lifecycle runs onCreate first.
		handler = new Handler();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			super.onStartCommand(intent, flags, startId);
		}
		// Removing first keeps a repeated start from running two polling loops; a delay of 0 makes
		// the first poll run at once.
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, 0 * 1000);
		// START_STICKY lets the system restart the service with a null intent, the case the null
		// check above handles.
		return START_STICKY;
	}

	/**
	 * Shared between the Runnable and AppUsageTask; it is written in the task's constructor,
	 * called from the Runnable, and in onPostExecute, both on the main thread.
	 */
	private boolean SERVICE_OPEN = true;

	private class AppUsageTask extends AsyncTask<Void, Void, Void> {
		boolean status = false;
		int status_code = 0;
		String msg = "";
		long count = 0;
		LoginModel loginModel;
		Context context;

		public AppUsageTask(LoginModel loginModel, Context context) {
			this.loginModel = loginModel;
			this.context = context;
			// Cleared here and set back in onPostExecute whether or not the request succeeded, so
			// the next tick can send again.
			SERVICE_OPEN = false;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			JSONObject object = new JSONObject();
			try {
				object.put("token", loginModel.token);
				object.put("me_online", PreferenceHelper.getBooleanPreferenceValue(context, PreferenceHelper.APP_IS_IN_FOREGROUND));
				HttpManager httpManager = new HttpManager();
				String json = httpManager.executePost(PreferenceHelper.ONLINE_STATUS, object.toString());
				JSONObject jsonObject = new JSONObject(json);
				status = jsonObject.getBoolean("status");
				status_code = jsonObject.getInt("code");
				msg = jsonObject.getString("msg");
				count = jsonObject.getLong("data");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (status) {
				long prev_count = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT);
				// A broadcast goes out only on change: with 5 stored, a reply of 5 sends nothing,
				// while a reply of 6 stores 6 and broadcasts it.
				if (prev_count != count) {
					PreferenceHelper.setPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT, count);
					Intent pushNotification = new Intent("com.belmelia.soln.cnzmcq.ActiveOnlineChanged");
					pushNotification.putExtra("count", count);
					LocalBroadcastManager.getInstance(context).sendBroadcast(pushNotification);
				}
			}
			SERVICE_OPEN = true;
		}
	}
}
