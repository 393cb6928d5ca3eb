/*
 * Receives incoming SMS broadcasts and decodes each PDU into a message. It passes each non-empty
 * body, together with that body stripped to digits, to one static listener set by bindListener.
 * That listener is shared by all receiver instances, and removeListener clears it.
 */
package com.belmelia.soln.cnzmcq.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {
	private static SmsListener mListener;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Retrieves a map of extended data from the intent.
		Bundle bundle = intent.getExtras();
		Object[] pdus = (Object[]) bundle.get("pdus");
		final SmsMessage[] messages = new SmsMessage[pdus.length];
		for (int i = 0; i < pdus.length; i++) {
			messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
			messages[i].getDisplayOriginatingAddress();
			String messageBody = messages[i].getMessageBody();
			if (messageBody != null && messageBody.length() > 0) {
				// Keeps only digits: "Your code is 4821." becomes "4821"; several numbers are
				// joined, and a body with no digits yields an empty string.
				String otp = messageBody.replaceAll("[^0-9]", "");
				if (mListener != null) {
					mListener.messageReceived(messageBody, otp);
				}
			}
		}
	}

	public static void bindListener(SmsListener listener) {
		mListener = listener;
	}

	public static void removeListener() {
		mListener = null;
	}

	public interface SmsListener {
		void messageReceived(String message, String otp);
	}
}
