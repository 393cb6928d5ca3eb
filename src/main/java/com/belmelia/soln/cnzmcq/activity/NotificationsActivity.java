/*
 * Lists the signed-in user's notifications page by page from the server. It appends pages as the
 * list scrolls and restarts from page one on pull-to-refresh or a new intent. GetTask fetches one
 * page: onPreExecute advances pageIndex and sets isLoading, and onPostExecute replaces pageIndex
 * and totalPage with the server's pager values, or steps pageIndex back on failure. ActionTask
 * posts a like or share for one row, copies the returned state into that row's model and, for a
 * share, opens the system share sheet. Each incoming intent cancels its system notification and
 * resets the stored unread count to zero.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.adapter.Endless;
import com.belmelia.soln.cnzmcq.adapter.NotificationAdapter;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.NotificationModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.belmelia.soln.cnzmcq.service.NotificationUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paged list of the user's notifications with like, share and link actions. Opening it clears the
 * tapped system notification and the unread badge.
 */
public class NotificationsActivity extends AppCompatActivity implements NotificationAdapter.LikeListener,
        NotificationAdapter.ShareListener, NotificationAdapter.LinkListener {

    private Context context;
    private LoginModel loginModel;
    private SwipeRefreshLayout swipe_refresh_layout;
    private ListView txt_notifications;
    private NotificationAdapter notificationAdapter;

    /**
     * isFirstLoad blocks scroll-triggered loads until the first response has returned and makes
     * the first request show the spinner; isLoading, checked by Reload and onLoadMore, keeps a
     * second GetTask from starting while one is in flight.
     */
    private boolean isFirstLoad = true, isLoading = false;
    /**
     * Number of the last requested or loaded page, 1-based as sent in "page_index"; 0 means the
     * next GetTask asks for page 1.
     */
    private int pageIndex = 0;
    /**
     * Total pages from the last successful response; while it is 0, scrolling requests nothing.
     */
    private int totalPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        context = this;

        loginModel = PreferenceHelper.isLogin(context);
        if (loginModel == null) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // Uses the launching intent, so a notification tap that opened this screen is cleared at
        // once.
        ClearNotification(getIntent());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        swipe_refresh_layout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setColorSchemeColors(Color.BLUE, Color.YELLOW, Color.BLUE);
        txt_notifications = (ListView) findViewById(R.id.txt_notifications);

        // Starts empty; GetTask appends pages, and each row reports like, share and link taps back
        // through the three listeners set on this activity.
        notificationAdapter = new NotificationAdapter(context, R.layout.notification_item, new ArrayList<NotificationModel>());
        notificationAdapter.setLikeListener(this);
        notificationAdapter.setShareListener(this);
        notificationAdapter.setLinkListener(this);
        txt_notifications.setAdapter(notificationAdapter);

        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Reload();
            }
        });

        // Each onLoadMore callback fetches only when more pages remain, none is loading and the
        // first load is done. For example, after page 1 of 3 arrives, pageIndex is 1 and totalPage
        // is 3, so a scroll fetches page 2; once pageIndex reaches 3, scrolling fetches nothing.
        // When offline, the scroll is ignored without a message.
        txt_notifications.setOnScrollListener(new Endless() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (pageIndex < totalPage && !isLoading && !isFirstLoad) {
                    if (PreferenceHelper.isOnline(context)) {
                        new GetTask().execute();
                    }
                }
            }

            @Override
            public void onScrollEvent() {

            }
        });

        // First page request; because isFirstLoad is still true, it turns on the spinner.
        new GetTask().execute();
    }

    /**
     * A tap on another notification while this screen is on top arrives here (SINGLE_TOP).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // loginModel is null only when onCreate redirected to login and returned before setting up
        // the views, so a reload would have no swipe layout or adapter.
        if (loginModel != null) {
            ClearNotification(intent);
            Reload();
        }
    }

    private void ClearNotification(Intent intent) {
        try {
            // The id arrives as a string and is parsed to an int for NotificationManager.cancel; a
            // non-numeric value throws and is caught, so the badge reset below still runs.
            String _notification_id = intent.getStringExtra("notification_id");
            if (_notification_id != null && _notification_id.length() > 0) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(Integer.parseInt(_notification_id));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs for every intent, with or without an id: the stored unread count is set to zero,
        // and the same zero is broadcast locally under NotificationUtils.PUSH_NOTIFICATION.
        PreferenceHelper.setPreferenceValue(context, PreferenceHelper.PUSH_NOTIFICATION_COUNT, 0L);
        Intent pushNotification = new Intent(NotificationUtils.PUSH_NOTIFICATION);
        pushNotification.putExtra("count", 0L);
        LocalBroadcastManager.getInstance(context).sendBroadcast(pushNotification);
    }

    /**
     * Restarts paging from page one; while a GetTask is running it does nothing, and that task's
     * onPostExecute turns off any spinner a pull gesture started.
     */
    private void Reload() {
        if (isLoading) {
            return;
        }
        if (PreferenceHelper.isOnline(context)) {
            // Reset to 0 because GetTask's onPreExecute adds one, so page 1 is requested.
            pageIndex = 0;
            swipe_refresh_layout.setRefreshing(true);
            new GetTask().execute();
        } else {
            // Turns off the spinner a pull gesture started, since no request will end it.
            swipe_refresh_layout.setRefreshing(false);
            CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLikeListener(NotificationModel model, int position, NotificationAdapter.ViewHolder holder) {
        if (PreferenceHelper.isOnline(context)) {
            // false selects the like endpoint; the row is redrawn from the server's liked state
            // and count when the task returns.
            new ActionTask(model, false).execute();
        } else {
            CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
        }
    }

    @Override
    public void onShareListener(NotificationModel model, int position, NotificationAdapter.ViewHolder holder) {
        if (PreferenceHelper.isOnline(context)) {
            new ActionTask(model, true).execute();
        } else {
            CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
        }
    }

    @Override
    public void onLinkListener(NotificationModel model) {
        try {
            // Reports the click with the id parsed to a long and the stored FIRE_BASE_IF_PREF
            // value; any failure, such as a non-numeric id, is only logged, so the link still
            // opens.
            Utilities.NotificationClicked(loginModel, Long.parseLong(model.id),
                    PreferenceHelper.getStringPreferenceValue(context, PreferenceHelper.FIRE_BASE_IF_PREF));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Opens the link in whatever app handles ACTION_VIEW for that URI.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model.link)));
    }

    /**
     * Shows an error; pressing Ok with status code 1001 or 1002 clears the task and opens login,
     * while 0 or any other code leaves the list as it is.
     */
    private void ShowMessage(String message, final int status_code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (status_code == 1001 || status_code == 1002) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
    }

    /**
     * Fetches one page and merges it into the adapter; the response travels from doInBackground to
     * onPostExecute through the task's own fields.
     */
    private class GetTask extends AsyncTask<Void, Void, Void> {

        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
            // Advanced before the request so doInBackground sends the next page number;
            // onPostExecute either overwrites it with the server's current_page or steps it back.
            pageIndex++;
            if (isFirstLoad) {
                swipe_refresh_layout.setRefreshing(true);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject sendObj = new JSONObject();
            try {
                sendObj.put("token", loginModel.token);
                sendObj.put("page_index", pageIndex);
                String response = new HttpManager().executePost(PreferenceHelper.NTFY_LIST, sendObj.toString());

                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.getBoolean("status");
                status_code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");
                // If status was read but "data" is missing, status stays true and data stays null,
                // so the parse in onPostExecute throws into its catch and shows that message.
                data = jsonObject.getJSONObject("data");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Turns off both the first-load spinner and any spinner started by Reload or a pull
            // gesture.
            if (swipe_refresh_layout.isRefreshing()) {
                swipe_refresh_layout.setRefreshing(false);
            }
            // Cleared on success and failure alike, so Reload can run again; after a failed first
            // load totalPage stays 0, so scrolling requests nothing.
            isFirstLoad = false;
            isLoading = false;

            if (status) {
                try {
                    JSONObject pager = data.getJSONObject("pager");
                    // The server's page numbers replace the local counter, so a retry or reload
                    // continues from the page actually returned.
                    pageIndex = pager.getInt("current_page");
                    totalPage = pager.getInt("total_pages");

                    SimpleDateFormat dateFormat = new SimpleDateFormat(PreferenceHelper.API_DATE_FORMAT);
                    ArrayList<NotificationModel> mList = new ArrayList<>();
                    JSONArray jsonArray = data.getJSONArray("notifications");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        NotificationModel model = new NotificationModel();
                        model.id = obj.getString("id");
                        model.title = obj.getString("title");
                        model.message = obj.getString("message");
                        model.link = obj.getString("link");
                        model.time_ago = obj.getString("time_ago");
                        model.views = obj.getString("views");
                        model.submit_date = Utilities.persistDate(dateFormat, obj.getString("submit_date"));
                        model.likes = obj.getLong("likes");
                        model.shares = obj.getLong("shares");
                        model.liked = obj.getBoolean("liked");
                        model.shared = obj.getBoolean("shared");
                        model.is_read = obj.getBoolean("is_read");
                        mList.add(model);
                    }

                    // The first page replaces whatever a previous load showed.
                    if (pageIndex <= 1) {
                        notificationAdapter.areAllItems();
                    }
                    notificationAdapter.addNewElements(mList);
                    // Set only after data arrives, so the empty text does not show while the first
                    // page is still loading.
                    txt_notifications.setEmptyView(findViewById(R.id.txt_empty));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse errors are shown with code 0, which never leads to login.
                    ShowMessage(e.getMessage(), 0);
                }
            } else {
                // Undoes the increment from onPreExecute so the same page is asked for next time;
                // after Reload's reset, this returns pageIndex to 0.
                pageIndex--;
                ShowMessage((msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.", status_code);
            }
        }
    }

    /**
     * Toggles a like, or records a share and then offers the share sheet.
     */
    private class ActionTask extends AsyncTask<Void, Void, Void> {

        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;
        NotificationModel model;
        /**
         * true posts to the share endpoint and updates shared and shares; false posts to the like
         * endpoint and updates liked and likes.
         */
        boolean share;

        ActionTask(NotificationModel model, boolean share) {
            this.model = model;
            this.share = share;
        }

        /**
         * There is no onPreExecute, so no progress indicator shows while the request runs.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject sendObj = new JSONObject();
            try {
                sendObj.put("token", loginModel.token);
                sendObj.put("id", model.id);
                String response = new HttpManager().executePost(share ? PreferenceHelper.NTFY_SHARE : PreferenceHelper.NTFY_LIKE,
                        sendObj.toString());

                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.getBoolean("status");
                status_code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");
                data = jsonObject.getJSONObject("data");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (status) {
                try {
                    if (share) {
                        // The values come from the response rather than being flipped locally, so
                        // the row shows what the server stored.
                        model.shared = data.getBoolean("shared");
                        model.shares = data.getLong("shares");
                    } else {
                        model.liked = data.getBoolean("liked");
                        model.likes = data.getLong("likes");
                    }
                    // Redraws the rows so the changed counts and states appear.
                    notificationAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The share sheet opens after any successful response, even if reading the updated
                // counts above failed.
                if (share) {
                    // The shared text is the message, then a newline and the link when one is
                    // present; without a link, only the message is shared.
                    String text = model.message;
                    if (model.link != null && model.link.length() > 0) {
                        text = text + "\n" + model.link;
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, model.title);
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    // createChooser shows the app picker each time instead of using a remembered
                    // default.
                    startActivity(Intent.createChooser(intent, "Share via"));
                }
            } else {
                ShowMessage((msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.", status_code);
            }
        }
    }
}
