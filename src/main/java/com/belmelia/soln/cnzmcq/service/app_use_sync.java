/*
 * Uploads locally stored app-usage records to the server from a started service that polls on a
 * Handler. Each tick checks connectivity and DbAppUsage.hasPending; while both hold it launches an
 * AppUsageTask unless one is still running, and otherwise it stops the service. SERVICE_OPEN is
 * cleared in the task's constructor and set again in onPostExecute, both on the main thread, so at
 * most one upload pass runs at a time. Each pass posts the records one by one and marks them
 * uploaded or skipped from the server's reply.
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
import android.widget.Toast;

import com.belmelia.soln.cnzmcq.database.DbAppUsage;
import com.belmelia.soln.cnzmcq.model.AppUsageModel;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class app_use_sync extends Service
{
    private final LocalBinder mBinder = new LocalBinder();
    protected Handler handler;
    protected Toast mToast;
    /**
     * Poll period in milliseconds: 1000 * 10 = 10000, so ten seconds between checks.
     */
    private static final int INTERVAL = 1000 * 10;
    private boolean SERVICE_OPEN = true;

    private Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            Context context = getApplicationContext();
            if (PreferenceHelper.isOnline(context))
            {
                DbAppUsage db = new DbAppUsage(context);

                boolean has_pending = db.hasPending();
                if (has_pending)
                {
                    // If a previous pass is still running, SERVICE_OPEN is false, so this tick
                    // skips the upload but still reschedules itself.
                    if (SERVICE_OPEN)
                    {
                        new AppUsageTask(context).execute();
                    }
                    handler.postDelayed(this, INTERVAL);
                }
                else
                {
                    // When nothing is pending or there is no connection, the service stops itself,
                    // and onDestroy removes any queued tick.
                    Intent i = new Intent(context, app_use_sync.class);
                    context.stopService(i);
                }
            }
            else
            {
                Intent i = new Intent(context, app_use_sync.class);
                context.stopService(i);
            }
        }
    };

    /**
     * Class AppUsageTask send Latest application usage log to remote server.....
     * Send all pending usage log to remote server......
     * */
    private class AppUsageTask extends AsyncTask<Void, Void, Void>
    {
        private Context context;
        public AppUsageTask(Context context)
        {
            SERVICE_OPEN = false;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            DbAppUsage db = new DbAppUsage(context);
            // One try covers the whole loop, so a network or JSON error on any record abandons the
            // rest of this pass; those records stay pending and are retried on a later tick.
            try
            {
                ArrayList<AppUsageModel> pending =  db.getPending();

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                for (int i = 0; pending != null && i < pending.size(); i++)
                {
                    AppUsageModel model = pending.get(i);

                    JSONObject sendObject = new JSONObject();
                    sendObject.put("token", model.token_code);
                    // local_time is treated as epoch milliseconds and sent as a "yyyy-MM-dd
                    // HH:mm:ss" string in the device's default time zone.
                    sendObject.put("local_time", format.format(new Date(model.local_time)));

                    HttpManager manager = new HttpManager();
                    String response = manager.executePost(PreferenceHelper.APP_USAGE_NEW, sendObject.toString());
                    JSONObject jsonObject = new JSONObject(response);

                    boolean status = jsonObject.getBoolean("status");
                    int status_code = jsonObject.getInt("code");
                    if (status)
                    {
                        JSONObject cObject = jsonObject.getJSONObject("data");
                        if (cObject != null)
                        {
                            // The server's upload_date string is parsed with the same pattern and
                            // passed through Utilities.persistDate before being stored as
                            // upload_time.
                            model.upload_time = Utilities.persistDate(Utilities.persistDate(format, cObject.getString("upload_date")));
                            db.setUploaded(model);
                        }
                    }
                    else
                    {
                        // Only codes 1001 and 1002 mark the record skipped; any other failure
                        // leaves it pending for the next pass.
                        if (status_code == 1001 || status_code == 1002)
                        {
                            db.setSkipped(model);
                        }
                    }
                }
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
            super.onPostExecute(aVoid);
            // Runs on the main thread even when doInBackground caught an exception, so a failed
            // pass does not block later ticks.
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
        // Removing first means repeated startService calls restart one polling loop instead of
        // stacking several.
        handler.postDelayed(runnable, 0);

        // START_STICKY lets the system recreate the service after killing it, possibly with a null
        // intent, which is why super is called only for a real intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        mToast = null;
        // Stops future ticks; an upload pass already running is not cancelled and still finishes.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    public class LocalBinder extends Binder
    {
        public app_use_sync getService()
        {
            return app_use_sync.this;
        }

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
