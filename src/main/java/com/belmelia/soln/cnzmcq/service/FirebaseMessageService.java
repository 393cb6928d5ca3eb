/*
 * Handles incoming Firebase data messages by routing on the "action" key. TEST_SERIES_PAPER shows
 * a test-series notification and, when TestSeriesNewActivity is on top, also sends a local
 * broadcast. VIEW_YOUTUBE_LINK shows a link notification. Any other or missing action shows a
 * plain title/body notification after starting a background request for the unread count, which
 * NotificationCount stores in preferences and broadcasts as PUSH_NOTIFICATION. Messages with an
 * empty data map are ignored.
 */
package com.belmelia.soln.cnzmcq.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;

import java.util.Map;

import org.json.JSONObject;

public class FirebaseMessageService extends FirebaseMessagingService {
	private Context context;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		if (remoteMessage == null)
			return;

		// Set before any handler runs, because the helpers and NotificationCount.onPostExecute all
		// read this field.
		context = getApplicationContext();
		if (remoteMessage.getData().size() > 0) {
			String action_type = "";
			try {
				action_type = remoteMessage.getData().get("action");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Matching ignores case, so "test_series_paper" also matches; a missing key leaves
			// action_type null, both branches are skipped and the plain notification is shown.
			if (action_type != null && action_type.equalsIgnoreCase("TEST_SERIES_PAPER")) {
				try {
					Map<String, String> params = remoteMessage.getData();
					// If anything here throws, the message is dropped without a notification,
					// unlike the other two branches, which still display what they parsed.
					handleNotification(params.get("line_1"), params.get("line_2"), params.get("paper_id"), params.get("product_id"), params.get("sr_no"));
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			} else if (action_type != null && action_type.equalsIgnoreCase("VIEW_YOUTUBE_LINK")) {
				// These defaults let a malformed message still produce a notification: all strings
				// are read before parseLong, so if "id" is absent or "abc", parseLong throws, id
				// stays 0 and the strings keep what was read.
				long id = 0;
				String title = "", link = "", message = "", youtube_id = "";
				try {
					Map<String, String> params = remoteMessage.getData();
					String id_value = params.get("id");
					title = params.get("title");
					message = params.get("body");
					link = params.get("link");
					youtube_id = params.get("youtube_id");
					id = Long.parseLong(id_value);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handleNotification(id, title, message, link, youtube_id);
				return;
			}
			// Fallback for any other or missing action; title and message are null when their keys
			// are absent.
			String title = "", message = "";
			try {
				Map<String, String> params = remoteMessage.getData();
				title = params.get("title");
				message = params.get("body");
			} catch (Exception e) {
				e.printStackTrace();
			}
			handleNotification(title, message);
		}
	}

	private void handleNotification(String line_1, String line_2, String paper_id, String product_id, String sr_no) {
		NotificationUtils notificationUtils = new NotificationUtils(context);
		notificationUtils.displayNotification(line_1, line_2, paper_id, product_id, sr_no);
		// The broadcast carries product_id and paper_id to an open test-series screen; when that
		// screen is not on top, only the notification is shown.
		if (notificationUtils.isTestSeriesNewActivityRunning()) {
			Intent checkedUpload = new Intent(PreferenceHelper.TEST_SERIES_CHECKED_UPLOAD);
			checkedUpload.putExtra("product_id", product_id);
			checkedUpload.putExtra("paper_id", paper_id);
			LocalBroadcastManager.getInstance(context).sendBroadcast(checkedUpload);
		}
	}

	private void handleNotification(long id, String title, String message, String link, String youtube_id) {
		NotificationUtils notificationUtils = new NotificationUtils(context);
		notificationUtils.displayNotification(id, title, message, link, youtube_id);
	}

	private void handleNotification(String title, String message) {
		// The count request is asynchronous, so the notification is displayed without waiting for
		// it.
		BroadCast();
		NotificationUtils notificationUtils = new NotificationUtils(context);
		notificationUtils.displayNotification(title, message);
	}

	private void BroadCast() {
		// Skipped when offline or when no login is stored, which leaves the saved count unchanged.
		if (!PreferenceHelper.isOnline(context))
			return;
		LoginModel loginModel = PreferenceHelper.isLogin(context);
		if (loginModel != null) {
			new NotificationCount(loginModel).execute();
		}
	}

	private class NotificationCount extends AsyncTask<Void, Void, Void> {
		boolean status = false;
		int status_code = 0;
		String msg = "";
		long count = 0;
		LoginModel loginModel;

		public NotificationCount(LoginModel loginModel) {
			this.loginModel = loginModel;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Posts {"token"} to NTFY_COUNT and expects status, code, msg and a long data field;
			// any missing key or failure throws into the catch and leaves status false.
			JSONObject object = new JSONObject();
			try {
				object.put("token", loginModel.token);
				HttpManager httpManager = new HttpManager();
				String json = httpManager.executePost(PreferenceHelper.NTFY_COUNT, object.toString());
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
			// Only a successful reply updates the stored count and notifies local listeners with
			// the "count" extra.
			if (status) {
				PreferenceHelper.setPreferenceValue(context, PreferenceHelper.PUSH_NOTIFICATION_COUNT, count);
				Intent pushNotification = new Intent(NotificationUtils.PUSH_NOTIFICATION);
				pushNotification.putExtra("count", count);
				LocalBroadcastManager.getInstance(context).sendBroadcast(pushNotification);
			}
		}
	}
}
