/*
 * Sends one online-status update on demand, the same request MyStatus repeats on a timer. When the
 * device is online and a login is stored, Update posts the session token and the foreground flag.
 * A changed active-online count in the reply is stored and broadcast locally. Any exception while
 * starting the task is caught and printed.
 */
package com.belmelia.soln.cnzmcq.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;

import org.json.JSONObject;

public class UpdateInstant {
	Context context;

	public UpdateInstant(Context context) {
		this.context = context;
	}

	/**
	 * Does nothing when offline or when no login is stored; there is no pending-request guard as
	 * in MyStatus, so rapid calls each start their own request.
	 */
	public void Update() {
		try {
			if (!PreferenceHelper.isOnline(context))
				return;
			LoginModel loginModel = PreferenceHelper.isLogin(context);
			if (loginModel != null) {
				new AppUsageTask(loginModel, context).execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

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
		}

		@Override
		protected Void doInBackground(Void... voids) {
			JSONObject object = new JSONObject();
			try {
				// me_online is whatever was last stored under APP_IS_IN_FOREGROUND.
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
				// The stored count is the same ONLINE_ACTIVE_COUNT preference MyStatus writes, so
				// a value already saved by either path is not broadcast again.
				if (prev_count != count) {
					PreferenceHelper.setPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT, count);
					Intent pushNotification = new Intent("com.belmelia.soln.cnzmcq.ActiveOnlineChanged");
					pushNotification.putExtra("count", count);
					LocalBroadcastManager.getInstance(context).sendBroadcast(pushNotification);
				}
			}
		}
	}
}
