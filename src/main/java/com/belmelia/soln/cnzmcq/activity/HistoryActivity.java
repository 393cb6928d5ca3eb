/*
 * Shows the signed-in user's exam history as a paged list that grows as the user scrolls. Each
 * page is fetched by a GetTask, which posts the session token and a page number to the history
 * endpoint and then appends the parsed rows to a HistoryAdapter. The fields pageIndex, totalPage,
 * isLoading and isFirstLoad are shared by pull-to-refresh, endless scroll and the profile-level
 * broadcast, and together they keep two fetches from running at once. Three local broadcasts keep
 * the notification badge and the online-user count current. A missing stored login, or server code
 * 1001 or 1002, sends the user to LoginActivity with the task cleared.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.adapter.Endless;
import com.belmelia.soln.cnzmcq.adapter.HistoryAdapter;
import com.belmelia.soln.cnzmcq.model.HistoryModel;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.ActivityHandler;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.NavDrawer;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter calls back into this activity through both listener interfaces: one callback resumes
 * an exam and the other opens its solution.
 */
public class HistoryActivity extends AppCompatActivity implements HistoryAdapter.RestartExamListener, HistoryAdapter.ExamResultListener {

    private DrawerLayout drawer;
    /**
     * Stays true until the first GetTask reaches onPostExecute, whether or not that fetch
     * succeeds. While it is true, a blocking progress dialog is shown and endless-scroll loads are
     * ignored.
     */
    private boolean isFirstLoad = true;
    private CircleImageView btn_cancel;
    private Activity activity;
    private Context context;
    private LoginModel loginModel;
    /**
     * This is the notification action item. It stays null until onCreateOptionsMenu runs, which is
     * why the push receiver checks it before using it.
     */
    private MenuItem menuItem2;
    private HistoryAdapter historyAdapter;
    private ArrayList<HistoryModel> historyModels;
    private SwipeRefreshLayout swipe_refresh_layout;
    /**
     * Set when a GetTask is built and again in onPreExecute, and cleared at the very end of
     * onPostExecute. Refresh, scroll and broadcast reloads all check it so that only one request
     * runs at a time.
     */
    private boolean isLoading = false;
    private View onlineView;
    private TextView active_online_user;
    /**
     * pageIndex is the last page requested, later corrected to the server's current_page. Zero
     * means nothing has loaded yet, because GetTask adds one before sending. totalPage stays 0
     * until the first pager response, so scroll loads cannot start before then.
     */
    private int pageIndex = 0,totalPage=0;
    private int mLastFirstVisibleItem;
    private ListView txt_history;
    private NavDrawer drawerTest;
    ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        context = this;
        activity = this;
        ActivityHandler.removeActivity("HistoryActivity");
        ActivityHandler.addActivities("HistoryActivity", this);
        // A null login model means there is no stored session. The clear-task flags leave
        // LoginActivity as the only screen in the task, and the else branch is skipped, so no
        // views, listeners or receivers are set up.
        loginModel = PreferenceHelper.isLogin(context);
        if (loginModel == null) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            /*
            * Set up the action bar
            * */
            DrawerAction();
            btn_cancel = (CircleImageView) findViewById(R.id.btn_cancel);
            swipe_refresh_layout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
            swipe_refresh_layout.setColorSchemeColors(
                    Color.BLUE,
                    Color.YELLOW,
                    Color.BLUE);
            txt_history = (ListView) findViewById(R.id.txt_history);
            // A refresh resets pageIndex to 0 and empties the list so the next response rebuilds
            // from page 1. If a load is already running, nothing new starts, and the spinner stays
            // on until that task's onPostExecute turns it off.
            swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            if (PreferenceHelper.isOnline(context)) {
                                if (!isLoading) {
                                    pageIndex = 0;
                                    historyModels.clear();
                                    if (historyAdapter != null) {
                                        historyAdapter.notifyDataSetChanged();
                                    }
                                    new GetTask().execute();
                                }
                            } else {
                                // When offline, the spinner is stopped at once, because no task
                                // will run to clear it.
                                swipe_refresh_layout.setRefreshing(false);
                                CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                            }
                        }
                    }
            );
            txt_history.setOnScrollListener(new Endless() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // More pages load only while pageIndex is below totalPage. For example,
                    // after page 2 of 3, the next scroll asks for page 3.
                    boolean loadMore = pageIndex >= totalPage ? false : true;
                    // isFirstLoad blocks scroll loads until the first page has arrived. Scrolling
                    // while offline does nothing and shows no message.
                    if (loadMore && !isLoading && !isFirstLoad) {
                        if (PreferenceHelper.isOnline(context)) {
                            new GetTask().execute();

                        }
                    }
                }

                @Override
                public void onScrollEvent() {

                }
            });

            // The list is created here, before the first fetch, so that refresh and the
            // level-change receiver always have a list to clear.
            historyModels = new ArrayList<>();
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            /*
            * Receivers for profile level, push notification count and online user count updates
            * */
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter("com.belmelia.soln.cnzmcq.ProfileLevelChanged"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("com.belmelia.soln.cnzmcq.pushNotification"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mActiveUserOnline,
                    new IntentFilter("com.belmelia.soln.cnzmcq.ActiveOnlineChanged"));
            // This first load runs while isFirstLoad is still true, so it shows the blocking
            // progress dialog.
            new GetTask().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The badge icon is drawn from the stored push-notification count. Later counts arrive
        // through mRegistrationBroadcastReceiver.
        menuItem2 = menu.findItem(R.id.action_notifications);
        long notificationCount = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.PUSH_NOTIFICATION_COUNT);
        menuItem2.setIcon(Utilities.convertLayoutToImage(context, notificationCount));
        return true;
    }



    /**
     * Sets the toolbar as the action bar with the home button enabled, and places a custom view in
     * it showing the stored online-user count. active_online_user is kept in a field so
     * mActiveUserOnline can update that text later.
     */
    private void DrawerAction() {
        /*
        * Config Drawer title Action bar
        * */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        onlineView = getLayoutInflater().inflate(R.layout.active_online_layout, null);
        active_online_user = (TextView) onlineView.findViewById(R.id.active_online_user);
        long onlineUsers = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT);
        active_online_user.setText(String.valueOf(onlineUsers));
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        getSupportActionBar().setCustomView(onlineView, params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts like the back key. The notifications case opens its screen only when online,
        // then breaks so that super's return value is used.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_notifications:
                if (PreferenceHelper.isOnline(context)) {
                    startActivity(new Intent(context, NotificationsActivity.class));
                } else {
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open start-side drawer, and only leaves the screen when no drawer
        // is open.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the three receivers registered in onCreate, since each one touches this
        // activity's views and fields.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActiveUserOnline);
        super.onDestroy();
    }

    /**
     * The background thread fills data, status, status_code and msg, and onPostExecute reads them
     * on the UI thread. status starts false, so any exception in doInBackground ends in the error
     * branch. There a default message is shown when msg is empty.
     */
    private class GetTask extends AsyncTask<Void, Void, Void> {
        JSONObject data;
        ProgressDialog progressDialog;
        boolean status = false;
        int status_code = 0;
        String msg = "";

        public GetTask() {
            // Setting the flag at construction means it is already true by the time execute() is
            // called.
            isLoading = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
            // Each run asks for the next page. For example, after a refresh sets pageIndex to 0,
            // the request asks for page 1. If the fetch fails, onPostExecute subtracts 1 so the
            // same page is asked for again next time.
            pageIndex = pageIndex + 1;
            // Only the first load blocks the screen with a dialog; later loads rely on the swipe
            // spinner or show nothing.
            if (isFirstLoad) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        protected Void doInBackground(Void... params) {
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("token", loginModel.token);
                jsonBody.put("page_index", pageIndex);
                // The response carries status, code and msg, plus data as a string holding JSON,
                // which is parsed a second time. Fields assigned before an exception keep their
                // values.
                String result = new HttpManager().executePost(PreferenceHelper.HISTORY, jsonBody.toString());
                JSONObject jsonObject = new JSONObject(result);
                status = jsonObject.getBoolean("status");
                status_code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");
                data = new JSONObject(jsonObject.getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The swipe spinner is stopped whatever the outcome.
            if (swipe_refresh_layout != null && swipe_refresh_layout.isRefreshing()) {
                swipe_refresh_layout.setRefreshing(false);
            }
            if (status) {
                try {

                    // org.json throws when pager is missing, which sends control to the catch
                    // branch. The server's values then replace the local counters: for example,
                    // current_page 2 with total_pages 3 allows one more scroll load.
                    JSONObject pagerObject = data.getJSONObject("pager");
                    if (pagerObject != null) {
                        pageIndex = pagerObject.getInt("current_page");
                        totalPage = pagerObject.getInt("total_pages");
                    }
                    ArrayList<HistoryModel> list = new ArrayList<>();
                    HistoryModel historyModel;
                    // All three date fields are read with this one yyyy-MM-dd HH:mm:ss pattern
                    // through Utilities.persistDate.
                    final SimpleDateFormat cle_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    JSONArray jsonArray = data.getJSONArray("history");
                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                        historyModel = new HistoryModel();
                        JSONObject jsonQue = jsonArray.getJSONObject(i);
                        historyModel.exam_id = jsonQue.getString("exam_id");
                        historyModel.subject = jsonQue.getString("subject");
                        historyModel.test_name = jsonQue.getString("test_name");
                        historyModel.level_name = jsonQue.getString("level_name");
                        // The marks arrive as strings and are parsed to float. A non-numeric value
                        // throws NumberFormatException, and because rows reach the adapter only
                        // after the loop ends, the whole page is dropped.
                        historyModel.total_mark = Float.parseFloat(jsonQue.getString("total_mark"));
                        historyModel.total_obtained = Float.parseFloat(jsonQue.getString("total_obtained"));
                        historyModel.negative_mark = Float.parseFloat(jsonQue.getString("negative_mark"));
                        historyModel.obtained_mark = Float.parseFloat(jsonQue.getString("obtained_mark"));
                        historyModel.passing_mark = Float.parseFloat(jsonQue.getString("passing_mark"));
                        historyModel.start_date = Utilities.persistDate(cle_date, jsonQue.getString("start_date"));
                        historyModel.end_date = Utilities.persistDate(cle_date, jsonQue.getString("end_date"));
                        historyModel.can_restart = jsonQue.getBoolean("can_restart");
                        historyModel.submit_date = Utilities.persistDate(cle_date, jsonQue.getString("submit_date"));
                        historyModel.result = jsonQue.getString("result");
                        historyModel.time_text = jsonQue.getString("time_text");

                        list.add(historyModel);
                    }
                    // Rows are appended when an adapter exists and the list is not empty.
                    // Otherwise a new list and adapter are built and both listeners are wired. For
                    // example, after pull-to-refresh has emptied the list, page 1 rows go into a
                    // fresh adapter.
                    if (historyAdapter != null && (historyModels == null || historyModels.size() > 0)) {
                        historyAdapter.addNewElements(list);
                        historyAdapter.notifyDataSetChanged();
                    } else {
                        historyModels = new ArrayList<>();
                        historyModels.addAll(list);
                        historyAdapter = new HistoryAdapter(context, R.layout.history_layout, historyModels);
                        historyAdapter.setRestartExamListener(HistoryActivity.this);
                        historyAdapter.setExamResultListener(HistoryActivity.this);
                        txt_history.setAdapter(historyAdapter);
                        historyAdapter.notifyDataSetChanged();
                    }
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception ex) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    ex.printStackTrace();
                    // pageIndex is rolled back so the next refresh or scroll asks for the same
                    // page again. The dialog shows the exception's own message.
                    pageIndex = pageIndex - 1;
                    final AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(context);
                    builder.setMessage(ex.getMessage());
                    builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // A server-reported failure gets the same rollback. The server's msg is shown, or
                // a generic retry text when msg is empty.
                pageIndex = pageIndex - 1;
                final AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(context);
                builder.setMessage(msg != null && msg.length() > 0 ? msg : "Unable to process, Please try again.");
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only codes 1001 and 1002 send the user to login, clearing the task, once
                        // OK is pressed; any other code just closes the dialog.
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
            }
            // Both flags are reset on every path. This lets later loads start and enables scroll
            // loading even after the first fetch fails.
            isFirstLoad = false;
            isLoading = false;
        }
    }


    private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The badge is redrawn from the count extra, which defaults to 0. Nothing happens if
            // the menu has not been created yet.
            if (intent.getAction().equals("com.belmelia.soln.cnzmcq.pushNotification")) {
                if (intent.getExtras() != null) {
                    long x = intent.getLongExtra("count", 0);
                    if (menuItem2 != null) {
                        menuItem2.setIcon(Utilities.convertLayoutToImage(context, x));
                    }
                }
            }
        }
    };


    /**
     * A profile level change reloads the history from page 1, unless a load is already running,
     * and shows the swipe spinner while it loads.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.belmelia.soln.cnzmcq.ProfileLevelChanged")) {
                // The spinner is shown even when a load is already running. That load's
                // onPostExecute turns it off, and no second fetch starts.
                if (swipe_refresh_layout != null && !swipe_refresh_layout.isRefreshing()) {
                    swipe_refresh_layout.setRefreshing(true);
                }
                if (!isLoading) {
                    pageIndex = 0;
                    historyModels.clear();
                    if (historyAdapter != null) {
                        historyAdapter.notifyDataSetChanged();
                    }
                    new GetTask().execute();
                }
            }
        }
    };

    private BroadcastReceiver mActiveUserOnline = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.belmelia.soln.cnzmcq.ActiveOnlineChanged")) {
                if (intent.getExtras() != null) {
                    // The broadcast's extras only decide whether to update. The count itself is
                    // read from preferences, not from the intent.
                    long onlineUsers = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT);
                    if (active_online_user != null) {
                        active_online_user.setText(String.valueOf(onlineUsers));
                    }
                }
            }
        }
    };

    @Override
    public void onRestartExamListener(final HistoryModel historyModel) {
        // Resuming is confirmed in a dialog that cannot be cancelled, so only its two buttons
        // close it. OK opens TestExamNewActivity with the exam's exam_id and finishes this screen.
        if (PreferenceHelper.isOnline(context)) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setMessage(
                    "Are you sure to resume test.?");
            builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    Intent intent = new Intent(context, TestExamNewActivity.class);
                    intent.putExtra("exam_id", historyModel.exam_id);
                    startActivity(intent);
                    finish();
                }
            });
            builder.setNegativeButton(" Cancel ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#37367C"));
        } else {
            CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
        }
    }

    @Override
    public void onExamResultListener(HistoryModel historyModel) {
        // Unlike resuming, opening the solution leaves this screen on the back stack, so the
        // loaded pages are still there when the user returns. Nothing opens while offline.
        if (PreferenceHelper.isOnline(context)) {
            Intent intent = new Intent(context, SolutionNewActivity.class);
            intent.putExtra("exam_id", historyModel.exam_id);
            startActivity(intent);
        } else {
            CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
        }
    }
}
