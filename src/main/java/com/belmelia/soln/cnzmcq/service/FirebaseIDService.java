/*
 * When Firebase reports a refreshed instance token, stores it in preferences and then may post it
 * to the server on an AsyncTask. The send step reads the ID back from preferences rather than
 * taking the refreshed value, so storing must come first. It sends only when a stored login has a
 * non-empty session token.
 */
package com.belmelia.soln.cnzmcq.service;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;

import org.json.JSONObject;

public class FirebaseIDService extends FirebaseInstanceIdService {
	private static final String TAG = FirebaseIDService.class.getSimpleName();

	@Override
	public void onTokenRefresh() {
		super.onTokenRefresh();
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		// Must run before sendRegistrationToServer, which reads the ID back from the preference
		// written here.
		storeRegIdInPref(refreshedToken);
		Log.e(TAG, "Firebase ID: " + refreshedToken);
		sendRegistrationToServer();
	}

	/**
	 * Sends only when a login exists with a non-empty session token and the stored Firebase ID is
	 * non-empty; otherwise nothing is sent and nothing here retries later.
	 */
	private void sendRegistrationToServer() {
		LoginModel loginModel = PreferenceHelper.isLogin(getApplicationContext());
		String fireBaseId = PreferenceHelper.getStringPreferenceValue(getApplicationContext(), PreferenceHelper.FIRE_BASE_IF_PREF);
		if (loginModel != null && loginModel.token != null) {
			if (loginModel.token.length() > 0 && fireBaseId != null && fireBaseId.length() > 0) {
				new SendID(loginModel.token, fireBaseId).execute();
			}
		}
	}

	private void storeRegIdInPref(String fireBaseId) {
		PreferenceHelper.setPreferenceValue(getApplicationContext(), PreferenceHelper.FIRE_BASE_IF_PREF, fireBaseId);
	}

	private class SendID extends AsyncTask<Void, Void, Void> {
		boolean status = false;
		String token, firebase_id;

		public SendID(String token, String firebase_id) {
			this.token = token;
			this.firebase_id = firebase_id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Body is {"token": session token, "firebase_id": id}; any network, JSON or
			// missing-key failure lands in the catch, is printed and leaves status false.
			JSONObject object = new JSONObject();
			try {
				object.put("token", token);
				object.put("firebase_id", firebase_id);
				HttpManager httpManager = new HttpManager();
				String json = httpManager.executePost(PreferenceHelper.FIREBASE, object.toString());
				JSONObject jsonObject = new JSONObject(json);
				status = jsonObject.getBoolean("status");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {

		}
	}
}
