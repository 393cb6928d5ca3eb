/*
 * Shows a logged-in user a list of cities, each with a count, plus the sum of those counts,
 * fetched from the server for the text in the search box. With no stored login it sends the user
 * to LoginActivity; otherwise onCreate sets up the toolbar, wires the search controls in Init and
 * starts an unfiltered load. Every load runs a GetTask, which posts the token and search text in
 * the background and fills the list, total and autocomplete suggestions on the UI thread. The
 * flags isFirstLoad, isLoading, isSearched and allLoaded are shared between the listeners and the
 * task. Two local broadcast receivers keep the notification badge and online count current until
 * onDestroy unregisters them.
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
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.adapter.AutoCompleteAdapter;
import com.belmelia.soln.cnzmcq.adapter.CitySearchAdapter;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.StatCityModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.NavDrawer;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CitySearchActivity extends AppCompatActivity {

    private Context context;
    private Activity activity;

    /**
     * Stays true until the first GetTask finishes. Only while it is true does a task show the
     * blocking progress dialog, so later loads show only the swipe indicator.
     */
    private boolean isFirstLoad = true;
    /**
     * Set in onPreExecute and cleared at the end of onPostExecute. The search button and swipe
     * refresh start no new task while it is set. The suggestion click and keyboard search paths do
     * not check it.
     */
    private boolean isLoading = false;
    /**
     * Written in doInBackground: true when the last request carried non-empty text. The text
     * watcher and search button read it to tell a filtered list from the full one.
     */
    private boolean isSearched = false;
    /**
     * False until the first successful response. Only while it is false are the returned city
     * names turned into autocomplete suggestions.
     */
    private boolean allLoaded = false;

    private DrawerLayout drawer;
    ActionBarDrawerToggle toggle;
    private NavDrawer drawerTest;
    /**
     * Notification menu item. It is null until onCreateOptionsMenu runs, so the receiver below
     * checks it before drawing.
     */
    private MenuItem menuItem2;
    private View onlineView;

    private TextView active_online_user;
    private LoginModel loginModel;
    private LinearLayout layout_container;
    private AutoCompleteTextView txt_search;
    private ImageView btn_search;
    private TextView lbl_city, lbl_people, lbl_total, txt_total_student;
    private SwipeRefreshLayout swipe_refresh_layout;
    private ListView txt_city_search;

    private CitySearchAdapter citySearchAdapter;
    private ArrayList<StatCityModel> statCityModels;


    /**
     * Redraws the notification icon as a badge for the "count" extra, or 0 when that extra is
     * absent. It acts only for the push action and only when the intent carries extras.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // checking for type intent filter
            if (intent.getAction().equals("com.belmelia.soln.cnzmcq.pushNotification")) {
                if (intent.getExtras() != null) {
                    long count = intent.getLongExtra("count", 0);
                    if (menuItem2 != null) {
                        menuItem2.setIcon(Utilities.convertLayoutToImage(context, count));
                    }
                }
            }
        }
    };

    /**
     * Takes the online count from preferences rather than from the intent. The extras are only
     * checked for presence.
     */
    private BroadcastReceiver mActiveUserOnline = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // checking for type intent filter
            if (intent.getAction().equals("com.belmelia.soln.cnzmcq.ActiveOnlineChanged")) {
                if (intent.getExtras() != null) {
                    long count = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT);
                    if (active_online_user != null)
                        active_online_user.setText(String.valueOf(count));
                }
            }
        }
    };

    /**
     * City names for the search box suggestions. It is rebuilt only before the first successful
     * load, so later filtered searches don't shrink it.
     */
    private ArrayList<String> searchArrayList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_search);
        context = this;
        activity = this;

        // A null login model means no session: the task is cleared, the login screen starts, and
        // no views, listeners or receivers are set up here.
        loginModel = PreferenceHelper.isLogin(context);
        if (loginModel == null) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {

            DrawerAction();
            Init();

            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("com.belmelia.soln.cnzmcq.pushNotification"));

            LocalBroadcastManager.getInstance(this).registerReceiver(mActiveUserOnline,
                    new IntentFilter("com.belmelia.soln.cnzmcq.ActiveOnlineChanged"));
        }
    }

    /**
     * Installs the toolbar as the action bar with the up button and a custom view showing the
     * stored online count. mActiveUserOnline later updates that count through active_online_user.
     */
    private void DrawerAction() {
        // setup widgets
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        onlineView = getLayoutInflater().inflate(R.layout.active_online_layout, null);
        active_online_user = (TextView) onlineView.findViewById(R.id.active_online_user);

        long count = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT);
        active_online_user.setText(String.valueOf(count));

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        getSupportActionBar().setCustomView(onlineView, lp);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The badge starts from the stored push count. mRegistrationBroadcastReceiver redraws it
        // after that.
        menuItem2 = menu.findItem(R.id.action_notifications);
        long count = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.PUSH_NOTIFICATION_COUNT);
        menuItem2.setIcon(Utilities.convertLayoutToImage(context, count));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens notifications only when online. The case breaks and falls to the super call
            // rather than returning true.
            case R.id.action_notifications:
                if (PreferenceHelper.isOnline(context))
                    context.startActivity(new Intent(context, NotificationsActivity.class));
                else
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                break;
            case android.R.id.home:
                // Up navigation goes through onBackPressed, which simply finishes this screen.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Binds the views, registers every search trigger, hides the results and starts the first
     * load. This is the only place the initial request is made.
     */
    private void Init() {

        layout_container = (LinearLayout) findViewById(R.id.layout_container);
        txt_search = (AutoCompleteTextView) findViewById(R.id.txt_search);
        btn_search = (ImageView) findViewById(R.id.btn_search);
        lbl_city = (TextView) findViewById(R.id.lbl_city);
        lbl_people = (TextView) findViewById(R.id.lbl_people);
        lbl_total = (TextView) findViewById(R.id.lbl_total);
        txt_total_student = (TextView) findViewById(R.id.txt_total_student);
        swipe_refresh_layout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setColorSchemeColors(Color.BLUE, Color.YELLOW, Color.BLUE);

        txt_city_search = (ListView) findViewById(R.id.txt_city_search);
        statCityModels = new ArrayList<>();

        // The button does two jobs. With text present it clears the box, which fires the text
        // watcher below. With an empty box it reloads the unfiltered list, unless a load is
        // running.
        btn_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (txt_search.getText().toString().length() > 0) {
                    txt_search.setText("");
                    btn_search.setImageDrawable(context.getResources().getDrawable(R.drawable.sericon));
                } else {
                    if (!isLoading) {

                        // After a filtered search the keyboard stays open. Clearing the box after
                        // a search reaches this click through the watcher, so the user can go on
                        // typing.
                        if (!isSearched) {
                            Utilities.hideKeyboard(activity);
                        }

                        if (PreferenceHelper.isOnline(activity)) {

                            if (swipe_refresh_layout != null) {
                                if (!swipe_refresh_layout.isRefreshing()) {
                                    swipe_refresh_layout.setRefreshing(true);
                                }
                            }

                            new GetTask().execute(txt_search.getText().toString());
                        } else {
                            CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                        }
                    }
                }
            }
        });

        // A pull while a task runs is ignored. That task's onPostExecute turns off the indicator
        // the gesture switched on.
        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (!isLoading) {

                    Utilities.hideKeyboard(CitySearchActivity.this);

                    if (PreferenceHelper.isOnline(context)) {
                        new GetTask().execute(txt_search.getText().toString());
                    } else {
                        // No task will start, so the indicator the gesture turned on must be
                        // stopped here.
                        swipe_refresh_layout.setRefreshing(false);
                        CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                    }
                }
            }
        });

        // If the font asset fails to load, the error is only printed and the views keep their
        // default font.
        try {

            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
            lbl_city.setTypeface(tf);
            lbl_people.setTypeface(tf);
            lbl_total.setTypeface(tf);
            txt_total_student.setTypeface(tf);
            txt_search.setTypeface(tf);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Choosing a suggestion has already put its text in the box, so this reloads filtered by
        // that city name.
        txt_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (PreferenceHelper.isOnline(context)) {

                    if (swipe_refresh_layout != null) {
                        if (!swipe_refresh_layout.isRefreshing()) {
                            swipe_refresh_layout.setRefreshing(true);
                        }
                    }
                    new GetTask().execute(txt_search.getText().toString());
                } else {
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                }
            }
        });


        txt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed by returning true. Any other
                // action returns false and gets default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    Utilities.hideKeyboard(activity);
                    if (PreferenceHelper.isOnline(activity)) {
                        if (swipe_refresh_layout != null) {
                            if (!swipe_refresh_layout.isRefreshing()) {
                                swipe_refresh_layout.setRefreshing(true);
                            }
                        }

                        new GetTask().execute(txt_search.getText().toString());
                    } else {
                        CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                    }
                    return true;
                }
                return false;
            }
        });

        txt_search.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The icon tracks the box: the close icon while there is text, the search icon
                // when it is empty.
                if (s.toString().length() > 0) {
                    if (context.getResources().getDrawable(R.drawable.search_close) != btn_search.getDrawable()) {
                        btn_search.setImageDrawable(context.getResources().getDrawable(R.drawable.search_close));
                    }
                } else {

                    // Example: search "A" sets isSearched. Deleting the last character lands here,
                    // and the simulated click sees an empty box and reloads the full list.
                    if (isSearched && s.toString().length() <= 0)
                        btn_search.callOnClick();

                    if (context.getResources().getDrawable(R.drawable.sericon) != btn_search.getDrawable()) {
                        btn_search.setImageDrawable(context.getResources().getDrawable(R.drawable.sericon));
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {

            }
        });


        // Results stay hidden until a successful onPostExecute makes them visible.
        layout_container.setVisibility(View.GONE);

        // Uses no swipe indicator. Because isFirstLoad is still true, the progress dialog covers
        // this load instead.
        new GetTask().execute(txt_search.getText().toString());

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Unregisters both receivers registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActiveUserOnline);
        super.onDestroy();
    }


    /**
     * Takes the search text as its only parameter. The fields below are written in the background
     * and read on the UI thread in onPostExecute.
     */
    private class GetTask extends AsyncTask<String, Void, Void> {

        ProgressDialog progressDialog;
        /**
         * status stays false if any step in doInBackground throws, so network or parse failures
         * take the error branch. msg may then still be empty, which gives the generic message.
         */
        boolean status = false;
        int status_code = 0;
        String msg = "";

        /**
         * Stays null if the response has no "data" array. If status was already read as true, the
         * success branch then shows an empty list with a total of 0.
         */
        JSONArray data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            isLoading = true;

            if (isFirstLoad) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(String... search_txt) {

            // Sets the shared flag from the background thread, before the request is sent.
            if(search_txt[0].length() > 0){
                isSearched = true;
            }else{
                isSearched = false;
            }

            JSONObject jsonbject = new JSONObject();
            try {
                jsonbject.put("token", loginModel.token);
                jsonbject.put("search_txt", search_txt[0]);

                // Body is {"token": ..., "search_txt": ...}. The reply must hold status, code, msg
                // and data in that order of reading, or later fields stay at their defaults.
                String str = new HttpManager().executePost(PreferenceHelper.STATISTICS_CITY_SEARCH, jsonbject.toString());
                JSONObject jsonObject = new JSONObject(str);

                status = jsonObject.getBoolean("status");
                status_code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");

                data = jsonObject.getJSONArray("data");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

            if (swipe_refresh_layout != null) {
                if (swipe_refresh_layout.isRefreshing()) {
                    swipe_refresh_layout.setRefreshing(false);
                }
            }

            if (status) {
                try {

                    // A fresh suggestion list is made only before the first success. Its adapter
                    // is built once below.
                    if (!allLoaded) {
                        searchArrayList = new ArrayList<>();
                    }

                    // Each response replaces the whole list. For data
                    // [{"city":"A","count":3},{"city":"B","count":5}] there are two rows and
                    // total_count becomes 8.
                    statCityModels.clear();

                    long total_count = 0;

                    for (int i = 0; data != null && i < data.length(); i++) {

                        JSONObject statCityJsonObj = data.getJSONObject(i);
                        StatCityModel statCityModel = new StatCityModel();
                        statCityModel.name = statCityJsonObj.getString("city");
                        statCityModel.count = statCityJsonObj.getLong("count");
                        total_count += statCityModel.count;
                        statCityModels.add(statCityModel);

                        if(!allLoaded){
                            searchArrayList.add(statCityModel.name);
                        }
                    }

                    if (!allLoaded) {
                        AutoCompleteAdapter adapter = new AutoCompleteAdapter(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, activity, searchArrayList);
                        txt_search.setAdapter(adapter);
                    }

                    // Set only after the suggestions are installed, so a failed first response
                    // leaves suggestions to be built by the next success.
                    allLoaded = true;

                    txt_total_student.setText(String.valueOf(total_count));

                    // A new adapter over the same list is attached on every successful load.
                    citySearchAdapter = new CitySearchAdapter(context, R.layout.city_search_layout, statCityModels);
                    txt_city_search.setAdapter(citySearchAdapter);
                    citySearchAdapter.notifyDataSetChanged();

                    layout_container.setVisibility(View.VISIBLE);

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                } catch (Exception e) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setCancelable(false);
                    alert.setMessage(e.getMessage());
                    alert.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    AlertDialog alertdialog = alert.create();
                    alertdialog.show();
                    Button nbutton = alertdialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    nbutton.setTextColor(Color.parseColor("#37367C"));
                }

            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // No dialog is shown for a screen that is already closing. isLoading is cleared
                // here because this return skips the resets at the end.
                if (isFinishing()) {
                    isLoading = false;
                    return;
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setCancelable(false);

                if (msg != null && msg.length() > 0)
                    alert.setMessage(msg);
                else
                    alert.setMessage("Unable to process, Please try again.");

                alert.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only codes 1001 and 1002 send the user back to login with a cleared
                        // task. Every failure closes this screen on OK.
                        if(status_code == 1001 || status_code == 1002){
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                        finish();
                    }
                });
                AlertDialog alertdialog = alert.create();
                alertdialog.show();
                Button nbutton = alertdialog.getButton(DialogInterface.BUTTON_POSITIVE);
                nbutton.setTextColor(Color.parseColor("#37367C"));
            }

            // Both branches end here, except the closing-screen return, which leaves isFirstLoad
            // set.
            isFirstLoad = false;
            isLoading = false;
        }
    }

}
