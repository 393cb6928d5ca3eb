/*
 * Pushes pending exam submissions to the server from a started service that polls every 30 seconds
 * on a Handler. Each tick reloads the login into the shared loginModel field. With a non-empty
 * token, a connection and a DbExam.chkUpdate result above zero, it starts an ExamTask unless one
 * is still running; otherwise it stops the service. ExamTask uses loginModel.token to fetch the
 * records, posts each one as Gson JSON and clears its update flag according to the reply.
 * SERVICE_OPEN is cleared in the task's constructor and set in onPostExecute, so only one pass
 * runs at a time.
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

import com.google.gson.Gson;
import com.belmelia.soln.cnzmcq.database.DbExam;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.exam_submit_data;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class exam_sync extends Service
{
    private final LocalBinder mBinder = new LocalBinder();
    protected Handler handler;
    protected Toast mToast;
    private static final int INTERVAL = 1000 * 30;
    private boolean SERVICE_OPEN = true;

    /**
     * Written by each tick on the main thread and read by ExamTask on its background thread.
     */
    private LoginModel loginModel;

    private Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            Context context = getApplicationContext();
            loginModel = PreferenceHelper.isLogin(context);
            if (loginModel != null && loginModel.token.length()>0 && PreferenceHelper.isOnline(context))
            {
                DbExam db = new DbExam(context);
                long previousUpdate = db.chkUpdate();

                // A chkUpdate result of zero or less means there is nothing to send, so the
                // service stops itself rather than keep polling.
                if (previousUpdate > 0)
                {
                    if (SERVICE_OPEN)
                    {
                        new ExamTask(context).execute();
                    }

                    // Reschedules even while a pass is still running, so polling continues until
                    // the queue empties or the login or connection is lost.
                    handler.postDelayed(this, INTERVAL);
                } else
                {
                    Intent i = new Intent(context, exam_sync.class);
                    context.stopService(i);
                }
            } else
            {
                Intent i = new Intent(context, exam_sync.class);
                context.stopService(i);
            }
        }
    };

    /**
     * Class ExamTask send Students current running exam information to remote server.....
     * Update status from remote server...
     * */
    private class ExamTask extends AsyncTask<Void, Void, Void>
    {
        private Context context;

        public ExamTask(Context context)
        {
            SERVICE_OPEN = false;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            DbExam db = new DbExam(context);
            // A failure on any record, including a reply missing status or data, ends the whole
            // pass; records not yet handled keep their flag and are retried.
            try
            {
                ArrayList<exam_submit_data> pendingUpdate = db.ToUpdates(loginModel.token);

                for (int i = 0; pendingUpdate != null && i < pendingUpdate.size(); i++)
                {
                    Gson gson = new Gson();
                    String json = gson.toJson(pendingUpdate.get(i));

                    HttpManager manager = new HttpManager();
                    String response = manager.executePost(PreferenceHelper.EXAM_SAVE, json);
                    JSONObject jsonObject = new JSONObject(response);
                    boolean status = jsonObject.getBoolean("status");
                    // A false status changes nothing locally, so the record is sent again on the
                    // next pass.
                    if (status)
                    {
                        JSONObject cObject = jsonObject.getJSONObject("data");
                        if (cObject != null)
                        {
                            boolean submitted = cObject.getBoolean("submitted");
                            boolean toUpdate = cObject.getBoolean("to_update");

                            // Outcome per record: submitted clears the flag, to_update without
                            // submitted keeps it, and neither also clears it. Example:
                            // {submitted:false, to_update:true} is resent on the next 30-second
                            // tick.
                            if (submitted)
                            {
                                db.ToUpdate(pendingUpdate.get(i).exam_id, false);
                            }
                            else if (toUpdate)
                            {
                                // keep the exam marked for the next sync
                            }
                            else
                            {
                                db.ToUpdate(pendingUpdate.get(i).exam_id, false);
                            }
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
        // Removing first keeps repeated starts from running parallel polling loops.
        handler.postDelayed(runnable, 0);

        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        mToast = null;
        // Cancels pending ticks only; a running ExamTask still completes.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    public class LocalBinder extends Binder
    {
        public exam_sync getService()
        {
            return exam_sync.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
