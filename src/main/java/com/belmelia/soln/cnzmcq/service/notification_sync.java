/*
 * Keeps an unread-notification count in preferences current by polling the server from a started
 * service. While the device is online, the runnable reschedules itself every 30 minutes. When the
 * user is logged in and no request is outstanding, it starts a NotificationCount task, and going
 * offline stops the service. The task posts the login token, and on a successful reply
 * onPostExecute stores the count and announces it through a local broadcast. Unlike the upload
 * services, it keeps polling when nothing is pending, and its own runnable stops it only when
 * offline.
 */
package com.belmelia.soln.cnzmcq.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;

import org.json.JSONObject;

public class notification_sync extends Service
{
    private final LocalBinder mBinder = new LocalBinder();
    protected Handler handler;
    /**
     * 1000 * 60 * 30 = 1800000 ms, a 30-minute poll period.
     */
    private static final int INTERVAL = 1000 * 60 * 30;
    private boolean SERVICE_OPEN = true;

    private Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            Context context = getApplicationContext();
            if (PreferenceHelper.isOnline(context))
            {
                if(SERVICE_OPEN)
                {
                    LoginModel loginModel = PreferenceHelper.isLogin(context);
                    // With no login the tick does nothing but still reschedules, so a later login
                    // is picked up within one period.
                    if(loginModel!=null)
                    {
                        new NotificationCount(loginModel, context).execute();
                    }
                }

                handler.postDelayed(this, INTERVAL);
            }
            else
            {
                Intent i = new Intent(context, notification_sync.class);
                context.stopService(i);
            }
        }
    };

    /**
     * Class NotificationCount receive notification count from remote server......
     * */
    private class NotificationCount extends AsyncTask<Void, Void, Void>
    {
        /**
         * These fields are filled in doInBackground and read in onPostExecute; AsyncTask makes the
         * background writes visible on the main thread.
         */
        boolean status = false;
        int status_code = 0;
        String msg = "";

        LoginModel loginModel;

        long count = 0;
        Context context;

        public NotificationCount(LoginModel loginModel, Context context)
        {
            this.loginModel = loginModel;
            this.context = context;

            SERVICE_OPEN = false;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            JSONObject sendObject = new JSONObject();
            try
            {
                sendObject.put("token", loginModel.token);
                HttpManager manager = new HttpManager();

                String url = PreferenceHelper.NTFY_COUNT;
                String response = manager.executePost(url, sendObject.toString());
                JSONObject jsonObject = new JSONObject(response);

                status = jsonObject.getBoolean("status");
                status_code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");

                // The data field carries the count itself, read as a long.
                count = jsonObject.getLong("data");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // If status stayed false, nothing is stored or broadcast and the previous count
            // remains in preferences.
            if(status)
            {
                PreferenceHelper.setPreferenceValue(context, PreferenceHelper.PUSH_NOTIFICATION_COUNT, count);

                // Receivers registered with LocalBroadcastManager for this action get the new
                // value in the long extra "count".
                Intent resultIntent = new Intent("com.belmelia.soln.cnzmcq.pushNotification");
                resultIntent.putExtra("count", count);
                LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
            }
            SERVICE_OPEN = true;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            super.onStartCommand(intent, flags, startId);
        }
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 0);

        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Stops further ticks; a count request already in flight still finishes and may still
        // store its result.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    public class LocalBinder extends Binder
    {
        public notification_sync getService()
        {
            return notification_sync.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
