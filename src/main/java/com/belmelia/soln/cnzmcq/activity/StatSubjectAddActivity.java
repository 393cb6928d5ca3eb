/*
 * Shows a paged, searchable list of students for the subject whose id comes in the launching
 * intent, and lets the user add each one to that subject or remove them. GetTask fetches one page
 * per run and either appends it or, when the list was cleared, builds a new adapter. The search
 * button, keyboard action, suggestion pick, pull-to-refresh and a ProfileLevelChanged broadcast
 * restart from page 1, while endless scrolling asks for the next page. Row taps start SetTask or
 * RemoveTask, which flip the row's is_friend flag and icon on success. Shared flags such as
 * isLoading and addInProcess stop repeat requests on the paths that check them.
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
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.adapter.Endless;
import com.belmelia.soln.cnzmcq.adapter.StatStudentAutocomplete;
import com.belmelia.soln.cnzmcq.adapter.StudentSearchNewAdapter;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.StudentSearchModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.NavDrawer;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the adapter's add listener and profile-image listener; GetTask registers it on each new
 * adapter it builds.
 */
public class StatSubjectAddActivity extends AppCompatActivity implements  StudentSearchNewAdapter.OnAddListener, StudentSearchNewAdapter.ProfileImageClickListener {


    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    private RelativeLayout nav_home, nav_tests, nav_profile, nav_statistics,nav_leaderboard;

    private Context context;
    private Activity activity;
    private LoginModel loginModel;
    private NavDrawer drawerTest;

    private AutoCompleteTextView txt_search;
    private ImageView btn_search;
    private ListView txt_students;
    private StudentSearchNewAdapter studentSearchAdapter;
    private StatStudentAutocomplete statStudentAutocomplete;
    private ArrayList<StudentSearchModel> studentSearchModels;
    /**
     * Raised when a GetTask is constructed and cleared at the end of its onPostExecute; the search
     * button, pull-to-refresh and endless scroll do not start a load while it is true.
     */
    private boolean isLoading = false;
    /**
     * True until the first GetTask finishes; only that first run shows the blocking progress
     * dialog, and endless scrolling stays off until it ends.
     */
    private boolean isFirstLoad = true;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why the notification receiver checks it
     * before use.
     */
    private MenuItem menuItem2;
    private TextView active_online_user;
    private View onlineView;
    private SwipeRefreshLayout swipe_refresh_layout;

    /**
     * Last page loaded, taken from the server's current_page; GetTask.onPreExecute increments it
     * before sending, so resetting it to 0 requests page 1.
     */
    private int pageIndex = 0;
    /**
     * total_pages from the last successful response; it is 0 before then, so endless scrolling
     * asks for nothing more.
     */
    private int totalPage = 0;

    /**
     * Read from the launching intent's subject_id extra and sent with every search, add and remove
     * request; it stays null when no extras were passed.
     */
    private String subject_id;
    /**
     * Set by any successful add and never cleared here, so onBackPressed reports RESULT_OK even if
     * that student was later removed.
     */
    private boolean StudentAdded = false;
    /**
     * Written by GetTask from whether its search text was non-empty; the text watcher uses it to
     * reload the unfiltered list when the field is emptied after a search.
     */
    private boolean isSearched = false;

    /**
     * Restarts the list from page 1 with the current search text when the profile level changes,
     * showing the refresh spinner while it loads; it is registered only after Init has created the
     * views and list it touches.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equalsIgnoreCase("com.belmelia.soln.cnzmcq.ProfileLevelChanged")) {

                if (swipe_refresh_layout != null && !swipe_refresh_layout.isRefreshing())
                    swipe_refresh_layout.setRefreshing(true);

                pageIndex = 0;
                studentSearchModels.clear();

                isLoading = false;
                new GetTask().execute(txt_search.getText().toString());
            }
        }
    };

    /**
     * Redraws the notification menu icon from the count carried in the broadcast; before the menu
     * exists the update is dropped.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.belmelia.soln.cnzmcq.pushNotification") && intent.getExtras() != null) {

                long mCount = intent.getLongExtra("count", 0);
                if (menuItem2 != null)
                    menuItem2.setIcon(Utilities.convertLayoutToImage(context, mCount));
            }
        }
    };

    /**
     * Only checks that the intent carries extras; the count itself is read from preferences and
     * written into the action bar view.
     */
    private BroadcastReceiver mActiveUserOnline = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.belmelia.soln.cnzmcq.ActiveOnlineChanged") && intent.getExtras() != null) {

                long count = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT);
                if (active_online_user != null)
                    active_online_user.setText(String.valueOf(count));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_subject_add);

        context = this;
        activity = this;
        loginModel = PreferenceHelper.isLogin(context);

        // Without a stored login the user goes to LoginActivity in a fresh task, and this screen
        // finishes before any view setup, receiver registration or request.
        if (loginModel == null) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            subject_id = bundle.getString("subject_id");
        }

        // Init must run before the receivers and the first GetTask, since both use txt_search and
        // studentSearchModels, which it creates.
        Init();

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.belmelia.soln.cnzmcq.ProfileLevelChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("com.belmelia.soln.cnzmcq.pushNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActiveUserOnline, new IntentFilter("com.belmelia.soln.cnzmcq.ActiveOnlineChanged"));

        // Initial load: pageIndex is 0, so this asks for page 1 with the empty search text, and
        // isFirstLoad makes it show the progress dialog.
        new GetTask().execute(txt_search.getText().toString());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActiveUserOnline);
        super.onDestroy();
    }

    /**
     * Links the drawer toggle to the home button and puts a custom action bar view showing the
     * stored online-user count; mActiveUserOnline later updates the same TextView.
     */
    private void DrawerAction() {

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.open, R.string.close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowCustomEnabled(true);

        onlineView = getLayoutInflater().inflate(R.layout.active_online_layout, null);
        active_online_user = (TextView) onlineView.findViewById(R.id.active_online_user);

        long count = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT);

        active_online_user.setText(String.valueOf(count));

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        getSupportActionBar().setCustomView(onlineView, layoutParams);

        drawerTest = new NavDrawer(this, context, drawer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        menuItem2 = menu.findItem(R.id.action_notifications);

        // The badge starts from the stored push count; mRegistrationBroadcastReceiver updates it
        // afterwards.
        long mCount = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.PUSH_NOTIFICATION_COUNT);
        menuItem2.setIcon(Utilities.convertLayoutToImage(context, mCount));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // There is no return here, so the notifications item also falls through to the drawer
        // toggle and the superclass handler.
        if (id == R.id.action_notifications) {

            if (PreferenceHelper.isOnline(context))
                startActivity(new Intent(context, NotificationsActivity.class));
            else                CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
        }

        // The toggle consumes the home button tap to open or close the drawer.
        if (toggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void Init() {

        DrawerAction();

        txt_search = (AutoCompleteTextView) findViewById(R.id.txt_search);

        statStudentAutocomplete = new StatStudentAutocomplete(context,activity, loginModel, android.R.layout.simple_dropdown_item_1line);
        txt_search.setAdapter(statStudentAutocomplete);
        // If the font asset cannot be loaded the field keeps its default typeface.
        try {
            Typeface face = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Raleway-SemiBold_1.otf");
            txt_search.setTypeface(face);
        } catch (Exception e) {
            e.printStackTrace();
        }

        btn_search = (ImageView) findViewById(R.id.btn_search);
        txt_students = (ListView) findViewById(R.id.txt_students);
        swipe_refresh_layout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        studentSearchModels = new ArrayList<>();

        // The button's role is picked by the field's content: with text it clears the field, and
        // with an empty field it reloads the unfiltered list from page 1.
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (txt_search.getText().toString().length() > 0) {

                    // Clearing the text fires the text watcher; if a search was active it calls
                    // this listener again with the field now empty, which runs the reload branch
                    // below.
                    txt_search.setText("");
                    btn_search.setImageDrawable(context.getResources().getDrawable(R.drawable.sericon));

                } else {

                    if (!isLoading) {

                        // When called from the text watcher after a search, isSearched is still
                        // true, so the keyboard is left as it is.
                        if(!isSearched)
                            Utilities.hideKeyboard(activity);

                        if (PreferenceHelper.isOnline(context)) {

                                if (swipe_refresh_layout != null && !swipe_refresh_layout.isRefreshing())
                                    swipe_refresh_layout.setRefreshing(true);

                                // pageIndex 0 plus an empty list makes GetTask request page 1 and
                                // build a fresh adapter instead of appending.
                                pageIndex = 0;
                                studentSearchModels.clear();

                                new GetTask().execute(txt_search.getText().toString());

                        } else
                            CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                    }
                }
            }
        });

        // Pull-to-refresh reloads page 1 with the current search text. When a load is already
        // running nothing happens here and that load's onPostExecute stops the spinner; offline,
        // the spinner is stopped at once.
        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (!isLoading) {
                    if (PreferenceHelper.isOnline(context)) {

                        pageIndex = 0;
                        studentSearchModels.clear();

                        new GetTask().execute(txt_search.getText().toString());
                    } else {
                        swipe_refresh_layout.setRefreshing(false);
                        CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                    }
                }
            }
        });

        txt_students.setOnScrollListener(new Endless() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                boolean isShow = false;
                // More pages are requested while pageIndex, which holds the last loaded page, is
                // below total_pages from the server.
                isShow = pageIndex < totalPage ? true : false;
                // With 3 pages: after page 1 loads, pageIndex is 1 and totalPage is 3, so
                // scrolling near the end starts GetTask, which bumps pageIndex to 2 and requests
                // page 2; after page 3 loads, 3 < 3 fails and loading stops.
                if (isShow && !isLoading && !isFirstLoad && PreferenceHelper.isOnline(context)) {
                    new GetTask().execute(txt_search.getText().toString());
                }
            }

            @Override
            public void onScrollEvent() {
            }
        });

        txt_students.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position is checked against the activity's list before reading it; a row tap
                // opens that student's profile when online.
                if (studentSearchModels.size() > position) {
                    try {

                        StudentSearchModel studentSearchModel = studentSearchModels.get(position);

                        if (studentSearchModel != null) {

                            if(PreferenceHelper.isOnline(context)) {

                                Intent intent = new Intent(context, ViewProfileActivity.class);
                                intent.putExtra("student_id", studentSearchModel.id);
                                startActivity(intent);
                            }
                            else
                                CustomToast.Make(context, PreferenceHelper.NO_INTERNET);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        txt_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // The keyboard's search action always counts as handled; offline it starts nothing and
        // shows no toast.
        txt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    Utilities.hideKeyboard(activity);

                    if (PreferenceHelper.isOnline(context)) {

                        if (swipe_refresh_layout != null && !swipe_refresh_layout.isRefreshing())
                            swipe_refresh_layout.setRefreshing(true);

                        pageIndex = 0;
                        studentSearchModels.clear();

                        new GetTask().execute(txt_search.getText().toString());

                    }

                    handled = true;
                }
                return handled;
            }
        });

        // Picking a suggestion runs a new search from page 1 with the field's text, which
        // AutoCompleteTextView has already replaced with the picked suggestion.
        txt_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (PreferenceHelper.isOnline(context)) {

                    if (swipe_refresh_layout != null && !swipe_refresh_layout.isRefreshing())
                        swipe_refresh_layout.setRefreshing(true);

                    pageIndex = 0;
                    studentSearchModels.clear();

                    new GetTask().execute(txt_search.getText().toString());

                } else
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
            }
        });

        txt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Non-empty text switches the button to the close icon so a tap clears the field;
                // empty text switches it back to the search icon.
                if (s.toString().length() > 0) {

                    if (context.getResources().getDrawable(R.drawable.search_close) == btn_search.getDrawable()) {
                        return;
                    }

                    btn_search.setImageDrawable(context.getResources().getDrawable(R.drawable.search_close));
                } else {

                    // Clearing the text after a search reloads the unfiltered list
                    if(isSearched && s.toString().length() <= 0){
                        btn_search.callOnClick();
                    }

                    if (context.getResources().getDrawable(R.drawable.sericon) == btn_search.getDrawable()) {
                        return;
                    }

                    btn_search.setImageDrawable(context.getResources().getDrawable(R.drawable.sericon));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Toggles the tapped student's membership by their current is_friend flag: a non-member starts
     * SetTask, a member starts RemoveTask. A tap is dropped while a task of the same kind runs,
     * because each flag is raised in onPreExecute during execute and cleared in onPostExecute.
     */
    @Override
    public void OnAddListener(StudentSearchModel model, View holder) {

        if (PreferenceHelper.isOnline(context)) {
            if (!model.is_friend) {

                if (!addInProcess)
                    new SetTask(holder, model).execute(model.id);

            } else {
                if (!removeInProcess)
                    new RemoveTask(holder, model).execute(model.id);
            }
        } else
            CustomToast.Make(context, PreferenceHelper.NO_INTERNET);

    }

    @Override
    public void onBackPressed() {

        if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {

            drawer.closeDrawer(Gravity.START);

        } else {

            // After any successful add the caller gets RESULT_OK with an empty intent; otherwise
            // the result stays at the default RESULT_CANCELED.
            if(StudentAdded) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
            }

            super.onBackPressed();

            finish();
        }
    }

    /**
     * Blocks a second add while one is in flight; SetTask sets and clears it on the UI thread.
     */
    private boolean addInProcess = false;

    /**
     * Adds one student, whose id is the single parameter, to subject_id on the server. status
     * stays false when the request or parsing fails, so any exception ends in the error toast,
     * which shows the server's msg if non-empty and a generic message otherwise.
     */
    private class SetTask extends AsyncTask<String, Void, Void> {

        boolean status = false;
        int status_code = 0;
        String msg = "";
        View holder;
        StudentSearchModel historyModel;

        public SetTask(View holder, StudentSearchModel model) {
            this.holder = holder;
            this.historyModel = model;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            addInProcess = true;
        }

        @Override
        protected Void doInBackground(String... params) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("token", loginModel.token);
                jsonObject.put("subject_id", subject_id);
                jsonObject.put("user_id", params[0]);

                HttpManager httpManager = new HttpManager();
                String result = httpManager.executePost(PreferenceHelper.SUBJECT_STUDENT_ADDNEW, jsonObject.toString());

                JSONObject jsonData = new JSONObject(result);

                status = jsonData.getBoolean("status");
                status_code = jsonData.getInt("code");
                msg = jsonData.getString("msg");

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            addInProcess = false;

            if (status) {

                // Set before the row check, so the back result reports an add even when no row
                // view was passed.
                StudentAdded = true;

                // The model's is_friend flag and the row icon change only when a row view was
                // passed, so the next tap on that row picks RemoveTask.
                if (this.holder != null) {

                    historyModel.is_friend = true;
                    try {
                        ((ImageView) this.holder.findViewById(R.id.btn_add_student)).setImageDrawable(context.getResources().getDrawable(R.drawable.check23));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Two local broadcasts announce the add to any registered receivers.
                Intent intent = new Intent("com.belmelia.soln.cnzmcq.LedgerAddStudent");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                Intent intent1 = new Intent("com.belmelia.soln.cnzmcq.LedgerUpdateAddStudent");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
                CustomToast.Make(context, "Added successfully.");
            }
            else {
                CustomToast.Make(context, ((msg == null || msg.length() <= 0) ? "Unable to process, Please try again." : msg));
            }
        }
    }

    /**
     * Blocks a second remove while one is in flight; RemoveTask sets and clears it on the UI
     * thread.
     */
    private boolean removeInProcess = false;

    /**
     * Mirrors SetTask against the remove endpoint: on success it resets is_friend and the add icon
     * and sends the two remove broadcasts, shows no success toast, and leaves StudentAdded
     * unchanged.
     */
    private class RemoveTask extends AsyncTask<String, Void, Void> {

        boolean status = false;
        int status_code = 0;
        String msg = "";
        View holder;
        StudentSearchModel historyModel;

        public RemoveTask(View holder, StudentSearchModel model) {
            this.holder = holder;
            this.historyModel = model;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            removeInProcess = true;
        }

        @Override
        protected Void doInBackground(String... params) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("token", loginModel.token);
                jsonObject.put("subject_id", subject_id);
                jsonObject.put("user_id", params[0]);

                HttpManager httpManager = new HttpManager();
                String result = httpManager.executePost(PreferenceHelper.SUBJECT_STUDENT_REMOVE, jsonObject.toString());

                JSONObject jsonData = new JSONObject(result);

                status = jsonData.getBoolean("status");

                status_code = jsonData.getInt("code");

                msg = jsonData.getString("msg");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            removeInProcess = false;

            if (status) {

                if (this.holder != null) {

                    historyModel.is_friend = false;
                    try {
                        ((ImageView) this.holder.findViewById(R.id.btn_add_student)).setImageDrawable(context.getResources().getDrawable(R.drawable.addbtn));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Intent intent = new Intent("com.belmelia.soln.cnzmcq.LedgerRemoveStudent");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                Intent intent1 = new Intent("com.belmelia.soln.cnzmcq.LedgerUpdateRemoveStudent");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);

            } else {
                CustomToast.Make(context, ((msg == null || msg.length() <= 0) ? "Unable to process, Please try again." : msg));
            }
        }
    }

    /**
     * Shows a dialog with the student's name and avatar over a transparent window background. With
     * an avatar URL longer than one character, Picasso loads it with a rounded transformation and
     * a tap on the image area opens FullImageActivity; otherwise the default avatar is shown. A
     * tap elsewhere on the layout opens the student's profile when online.
     */
    @Override
    public void onProfileImageClickListener(final StudentSearchModel studentSearchModel) {

        if (studentSearchModel != null) {

            final android.app.AlertDialog imageDialog = new android.app.AlertDialog.Builder(context).create();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final Window window = imageDialog.getWindow();

            imageDialog.setCancelable(true);
            imageDialog.setCanceledOnTouchOutside(true);
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

            View layout = LayoutInflater.from(context).inflate(R.layout.custom_fullimage_dialog, null, false);
            ImageView fullimage = (ImageView) layout.findViewById(R.id.fullimage);
            LinearLayout imagelay = (LinearLayout) layout.findViewById(R.id.imagelay);

            TextView txt_full_name = (TextView) layout.findViewById(R.id.txt_full_name);
            txt_full_name.setText(studentSearchModel.display_name);

            // The length check treats null, empty and one-character values as no avatar.
            if (studentSearchModel.avtar != null && studentSearchModel.avtar.length() > 1) {

                Transformation transformation = new RoundedTransformationBuilder().build();

                Picasso.with(context).load(Uri.parse(studentSearchModel.avtar)).transform(transformation).into(fullimage);

                imageDialog.setView(layout);
                imageDialog.show();

                // The image area's own listener takes its taps, so they go to FullImageActivity
                // and not to the layout listener below.
                imagelay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, FullImageActivity.class);
                        i.putExtra("FullAvtar", studentSearchModel.avtar);
                        i.putExtra("StudName", studentSearchModel.display_name);
                        imageDialog.dismiss();
                        startActivity(i);
                    }
                });

            } else {
                fullimage.setImageDrawable(context.getResources().getDrawable(R.drawable.default_avatar));
                imageDialog.setView(layout);
                imageDialog.show();
            }

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(PreferenceHelper.isOnline(context)) {

                        imageDialog.dismiss();
                        Intent intent = new Intent(context, ViewProfileActivity.class);
                        intent.putExtra("student_id", studentSearchModel.id);
                        startActivity(intent);
                    }
                    else
                        CustomToast.Make(context, PreferenceHelper.NO_INTERNET);

                }
            });
        }

    }

    /**
     * Fetches one page of students for subject_id filtered by the search text passed as its single
     * parameter. Callers reset pageIndex and clear studentSearchModels before a fresh search, so
     * onPostExecute builds a new adapter; a load with a non-empty list appends to the existing
     * adapter.
     */
    private class GetTask extends AsyncTask<String, Void, Void> {

        JSONObject data;
        JSONObject jsonPager;
        JSONArray jsonArray;
        boolean status = false;
        int status_code = 0;
        String msg = "";
        ProgressDialog progressDialog;

        /**
         * isLoading is raised when the task is constructed on the UI thread, before execute, so
         * guards checked right after creating a task already see it.
         */
        public GetTask() {
            isLoading = true;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // The request asks for the page after the last loaded one: 0 becomes 1 on a fresh
            // search, and 2 becomes 3 on a scroll load.
            pageIndex++;

            // Only the first load blocks the screen with a dialog; later loads rely on the refresh
            // spinner or load silently.
            if (isFirstLoad) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(String... params) {

            // Records whether this request filters by text; an empty string asks for the full
            // list.
            if(params[0].length() > 0){
                isSearched = true;
            }else{
                isSearched = false;
            }

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("token", loginModel.token);
                jsonObject.put("page_index", pageIndex);
                jsonObject.put("subject_id", subject_id);
                jsonObject.put("search_txt", params[0]);

                HttpManager httpManager = new HttpManager();
                String result = httpManager.executePost(PreferenceHelper.SUBJECT_STUDENT_SEARCH, jsonObject.toString());

                JSONObject jsonData = new JSONObject(result);

                // status is read before data, so when status is true but data cannot be parsed,
                // data stays null and onPostExecute ends in its exception dialog.
                status = jsonData.getBoolean("status");
                status_code = jsonData.getInt("code");
                msg = jsonData.getString("msg");
                data = new JSONObject(jsonData.getString("data"));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // The spinner is stopped whatever the outcome.
            if (swipe_refresh_layout != null && swipe_refresh_layout.isRefreshing())
                swipe_refresh_layout.setRefreshing(false);

            if (status) {

                try {

                    jsonPager = data.getJSONObject("pager");

                    if (jsonPager != null) {
                        // The server's page numbers replace the local count, so the next scroll
                        // request follows current_page.
                        pageIndex = jsonPager.getInt("current_page");
                        totalPage = jsonPager.getInt("total_pages");
                    }

                    ArrayList<StudentSearchModel> tempModels = new ArrayList<>();

                    jsonArray = data.getJSONArray("students");

                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                        StudentSearchModel studentSearchModel = new StudentSearchModel();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        studentSearchModel.id = jsonObject.getString("id");
                        studentSearchModel.first_name = jsonObject.getString("first_name");
                        studentSearchModel.last_name = jsonObject.getString("last_name");
                        studentSearchModel.display_name = jsonObject.getString("display_name");
                        studentSearchModel.avtar = jsonObject.getString("avtar");
                        studentSearchModel.rank_no = jsonObject.getLong("rank_no");
                        studentSearchModel.is_friend = jsonObject.getBoolean("is_friend");
                        studentSearchModel.ques = jsonObject.getLong("ques");
                        tempModels.add(studentSearchModel);
                    }

                    // An empty list marks a fresh search, so a new list and adapter replace the
                    // old ones; if a fresh search returns no students the list stays empty and the
                    // next load builds a new adapter again.
                    if (studentSearchAdapter != null && (studentSearchModels == null || studentSearchModels.size() > 0)) {

                        studentSearchAdapter.addNewElements(tempModels);
                        studentSearchAdapter.notifyDataSetChanged();

                    } else {

                        studentSearchModels = new ArrayList<>();
                        studentSearchModels.addAll(tempModels);
                        studentSearchAdapter = new StudentSearchNewAdapter(context, R.layout.student_search_item, studentSearchModels);
                        // Each new adapter gets this activity as its add and profile-image
                        // listener.
                        studentSearchAdapter.setOnAddListener(StatSubjectAddActivity.this);
                        studentSearchAdapter.setProfileImageClickListener(StatSubjectAddActivity.this);
                        txt_students.setAdapter(studentSearchAdapter);
                        studentSearchAdapter.notifyDataSetChanged();
                    }

                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                } catch (Exception ex) {
                    // Any parse or view error shows its message in a dialog whose OK button closes
                    // this screen.
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(ex.getMessage());
                    alertDialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            finish();
                        }
                    });
                    AlertDialog alertDial = alertDialog.create();
                    alertDial.show();
                    Button nbutton = alertDial.getButton(DialogInterface.BUTTON_POSITIVE);
                    // The dialog's button exists only after show, so its colour is set afterwards.
                    nbutton.setTextColor(Color.parseColor("#37367C"));
                }

            } else {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setCancelable(false);
                alertDialog.setMessage(((msg == null || msg.length() <= 0) ? "Unable to process, Please try again." : msg));
                alertDialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        // Codes 1001 and 1002 also send the user to LoginActivity in a cleared
                        // task; every other failure only closes this screen.
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                        finish();
                    }
                });
                AlertDialog alertDial = alertDialog.create();
                alertDial.show();
                Button nbutton = alertDial.getButton(DialogInterface.BUTTON_POSITIVE);
                nbutton.setTextColor(Color.parseColor("#37367C"));
            }

            // Both flags reset on every outcome, re-enabling the guarded load paths and endless
            // scrolling.
            isLoading = false;
            isFirstLoad = false;
        }
    }
}
