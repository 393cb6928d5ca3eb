/*
 * Builds and posts the app's three kinds of notification: a plain one opening
 * NotificationsActivity, a link one opening OpenLinkActivity with a Dismiss action, and a
 * test-series one opening TestSeriesNewActivity. Each call takes a new id from a shared static
 * counter and uses it as both the notification id and the PendingIntent request code, so a new
 * notification does not replace an earlier one or its extras. On Android O and later, each kind
 * posts on its own high-importance channel, which is created on every call. A separate check
 * reports whether TestSeriesNewActivity is on top of one of the app's tasks.
 */
package com.belmelia.soln.cnzmcq.service;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.activity.DismissNotificationActivity;
import com.belmelia.soln.cnzmcq.activity.NotificationsActivity;
import com.belmelia.soln.cnzmcq.activity.OpenLinkActivity;
import com.belmelia.soln.cnzmcq.activity.TestSeriesNewActivity;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationUtils {
	private Context mContext;
	/**
	 * On Android O and later, these ids and names are passed to NotificationChannel; the names
	 * appear in the system's notification settings.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "100001";
	private static final String NOTIFICATION_CHANNEL_NAME = "Notification";

	private static final String YOUTUBE_CHANNEL_ID = "100002";
	private static final String YOUTUBE_CHANNEL_NAME = "Youtube link notification";

	private static final String ANSWER_SHEET_CHANNEL_ID = "100003";
	private static final String ANSWER_SHEET_CHANNEL_NAME = "Checked Answer upload notification";

	/**
	 * Action of the local broadcast that FirebaseMessageService sends with the updated
	 * notification count.
	 */
	public static final String PUSH_NOTIFICATION = "com.belmelia.soln.cnzmcq.pushNotification";

	/**
	 * Seeded from the current time in whole seconds modulo Integer.MAX_VALUE, so each process
	 * start begins from a time-based value; for example, 5,000 ms seeds 5 and the first id is 6.
	 * incrementAndGet then gives a distinct value on every call.
	 */
	private static final AtomicInteger sNotificationIdCounter = new AtomicInteger((int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE));

	public NotificationUtils(Context mContext) {
		this.mContext = mContext;
	}

	public void displayNotification(String title, String message) {
		// This id is also the PendingIntent request code; with FLAG_UPDATE_CURRENT, a shared code
		// would overwrite the extras of an earlier notification's intent.
		int notification_id = sNotificationIdCounter.incrementAndGet();
		Intent resultIntent = new Intent(mContext, NotificationsActivity.class);
		resultIntent.putExtra("notification_id", String.valueOf(notification_id));
		// SINGLE_TOP with CLEAR_TOP reuses an existing NotificationsActivity and clears activities
		// above it instead of stacking another copy.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, notification_id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

		// Moves events into the expanded layout
		inboxStyle.addLine(message);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
		mBuilder.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setStyle(inboxStyle)
				.setSmallIcon(R.mipmap.ic_launcher_1)
				.setColor(mContext.getResources().getColor(R.color.notification_color))
				.setContentIntent(resultPendingIntent)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		NotificationManager notificationManager = (NotificationManager)
				mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O; calling createNotificationChannel with an existing
		// id keeps that channel's importance, lights and vibration as first created, so changes
		// here do not reach installed channels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.GREEN);
			notificationChannel.enableVibration(true);
			notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
			notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// notificationId is a unique int for each notification that you must define
		notificationManager.notify(notification_id, mBuilder.build());
	}

	public void displayNotification(long id, String title, String message, String link, String youtube_id) {
		int notification_id = sNotificationIdCounter.incrementAndGet();
		// Every message field travels as an extra, with the numeric id converted to a string.
		Intent resultIntent = new Intent(mContext, OpenLinkActivity.class);
		resultIntent.putExtra("id", String.valueOf(id));
		resultIntent.putExtra("title", title);
		resultIntent.putExtra("message", message);
		resultIntent.putExtra("link", link);
		resultIntent.putExtra("youtube_id", youtube_id);
		resultIntent.putExtra("notification_id", String.valueOf(notification_id));
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, notification_id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Passes the same notification id to DismissNotificationActivity. It reuses the request
		// code but targets a different component, so the system keeps the two PendingIntents
		// distinct.
		Intent dismissIntent = new Intent(mContext, DismissNotificationActivity.class);
		dismissIntent.putExtra("notification_id", String.valueOf(notification_id));
		PendingIntent dismissPendingIntent = PendingIntent.getActivity(mContext, notification_id, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
		bigText.setBigContentTitle(title);
		bigText.bigText(message);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
		mBuilder.setContentText(message)
				.setAutoCancel(false)
				.setStyle(bigText)
				.setSmallIcon(R.mipmap.ic_launcher_1)
				.setColor(mContext.getResources().getColor(R.color.notification_color))
				.setContentIntent(resultPendingIntent)
				.addAction(0, "Dismiss", dismissPendingIntent)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		NotificationManager notificationManager = (NotificationManager)
				mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(YOUTUBE_CHANNEL_ID, YOUTUBE_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.GREEN);
			notificationChannel.enableVibration(true);
			notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			mBuilder.setChannelId(YOUTUBE_CHANNEL_ID);
			notificationManager.getNotificationChannel(YOUTUBE_CHANNEL_ID);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// notificationId is a unique int for each notification that you must define
		notificationManager.notify(notification_id, mBuilder.build());
	}

	public void displayNotification(String line_1, String line_2, String paper_id, String product_id, String sr_no) {
		int notification_id = sNotificationIdCounter.incrementAndGet();
		// The same product_id and paper_id are what FirebaseMessageService broadcasts when this
		// screen is already on top.
		Intent resultIntent = new Intent(mContext, TestSeriesNewActivity.class);
		resultIntent.putExtra("product_id", product_id);
		resultIntent.putExtra("paper_id", paper_id);
		resultIntent.putExtra("sr_no", sr_no);
		resultIntent.putExtra("notification_id", String.valueOf(notification_id));
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, notification_id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.BigTextStyle inboxStyle = new NotificationCompat.BigTextStyle();
		inboxStyle.bigText(line_2);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
		mBuilder.setStyle(inboxStyle)
				.setContentTitle(line_1)
				.setContentText(line_2)
				.setAutoCancel(true)
				.setSmallIcon(R.mipmap.ic_launcher_1)
				.setColor(mContext.getResources().getColor(R.color.notification_color))
				.setContentIntent(resultPendingIntent)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		NotificationManager notificationManager = (NotificationManager)
				mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(ANSWER_SHEET_CHANNEL_ID, ANSWER_SHEET_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.GREEN);
			notificationChannel.enableVibration(true);
			notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			mBuilder.setChannelId(ANSWER_SHEET_CHANNEL_ID);
			notificationManager.getNotificationChannel(ANSWER_SHEET_CHANNEL_ID);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// notificationId is a unique int for each notification that you must define
		notificationManager.notify(notification_id, mBuilder.build());
	}

	/**
	 * Scans the running tasks and returns true when one whose base activity belongs to this
	 * package has TestSeriesNewActivity on top, comparing class names without regard to case. From
	 * Android 5.0, getRunningTasks returns only the caller's own tasks.
	 */
	public boolean isTestSeriesNewActivityRunning() {
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

		for (int i = 0; i < tasks.size(); i++) {
			if (tasks.get(i).baseActivity.getPackageName().equals(mContext.getPackageName()) && tasks.get(i).topActivity.getClassName().equalsIgnoreCase(TestSeriesNewActivity.class.getName())) {
				return true;
			}
		}
		return false;
	}
}
