/*
 * Shows one subject's chapters (levels) and the tests in each, fetched with a single POST, and
 * lets the user pick a level, search tests by name and start a test. onCreate checks the stored
 * login and the subject_id extra, wires the list, search and refresh listeners, registers three
 * local broadcast receivers, then starts GetTask. GetTask.onPostExecute rebuilds levelModels from
 * the JSON, installs a LevelAdapter whose first-selection callback loads that level, builds search
 * suggestions, and posts Timer_Tick to preselect the level named by the level_id extra. LoadLevel
 * is the only method that fills levelTestModels, either from one level or by filtering every
 * level's tests.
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
import android.os.Handler;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.adapter.LevelAdapter;
import com.belmelia.soln.cnzmcq.adapter.LevelTestAdapter;
import com.belmelia.soln.cnzmcq.model.LevelModel;
import com.belmelia.soln.cnzmcq.model.LevelTestModel;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.NavDrawer;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestLevelActivity extends AppCompatActivity implements LevelAdapter.FirstSelectionListener {
    /**
     * Both hold this activity, so the anonymous listeners below can reach it without an
     * outer-class reference.
     */
    private Context context;
    private Activity activity;
    /**
     * Null means no stored login, and onCreate then leaves for LoginActivity; otherwise its token
     * goes into every fetch.
     */
    private LoginModel loginModel;

    private DrawerLayout drawer;
    private NavDrawer drawerTest;

    private ActionBarDrawerToggle toggle;
    /**
     * active_online_user sits in the custom action bar view that DrawerAction inflates, not in the
     * content layout.
     */
    private TextView txt_subject_name, active_online_user,lbl_level_name;
    private SwipeRefreshLayout swipe_refresh_layout;
    /**
     * The left list shows levels; the right list shows either the selected level's tests or the
     * search matches.
     */
    private ListView txt_level_list, txt_test_list;
    private TextView lbl_chapter, lbl_level;
    private ImageView btn_search;
    private AutoCompleteTextView txt_search;

    /**
     * subject_id is required or the screen closes; extra_level_id is optional and Timer_Tick sets
     * it to "" once it has matched, so later refreshes do not jump back to it.
     */
    private String subject_id, name, extra_level_id;
    /**
     * Null until onCreateOptionsMenu runs, which is why the notification receiver checks it.
     */
    private MenuItem menuItem2;
    /**
     * isLoading spans onPreExecute to the end of onPostExecute; isFirstLoad limits the blocking
     * dialog to the first fetch; selectFirst allows one automatic level load per fetch; isSearched
     * stays true once a non-empty search has run.
     */
    private boolean isLoading = false, isFirstLoad = true, selectFirst = true, isSearched=false;
    private LevelAdapter levelAdapter;
    private LevelTestAdapter levelTestAdapter;
    /**
     * Each fetch clears and refills these same list objects, and the adapters are built over them,
     * so notifyDataSetChanged is enough to redraw.
     */
    private ArrayList<LevelModel> levelModels;
    private ArrayList<LevelTestModel> levelTestModels;

    private String[] searchAutocomplete;
    private ArrayAdapter<String> searchAdapter;
    /**
     * The last level passed non-null to LoadLevel; the search button with empty text reloads it.
     * While it is null, LoadLevel(null, null) takes the search branch with empty text, and since
     * indexOf("") is 0 every test of every level is listed.
     */
    private LevelModel lastLoadedId = null;
    private View onlineView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_level);
        context = this;
        activity = this;
        // The login check runs before any view work; the cleared task means Back cannot return to
        // this screen.
        loginModel = PreferenceHelper.isLogin(context);
        if (loginModel == null) {
            Intent controlIntent = new Intent(context, LoginActivity.class);
            controlIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(controlIntent);
            finish();
            return;
        }
        try {
            // getExtras() is null when the activity is started without extras; the
            // NullPointerException is caught, subject_id stays null and the check below closes the
            // screen.
            Bundle extras = getIntent().getExtras();
            subject_id = extras.getString("subject_id");
            name = extras.getString("name");
            extra_level_id = extras.getString("level_id");
        } catch (Exception ex) { ex.printStackTrace(); }
        // finish() does not end onCreate, so setup returns here and no load is started.
        if (subject_id == null || subject_id.length() <= 0) {
            finish();
            return;
        }

        // Must follow the context assignment above, because DrawerAction reads the online count
        // through context.
        DrawerAction();

        lbl_level_name = (TextView) findViewById(R.id.lbl_level_name);
        txt_subject_name = (TextView) findViewById(R.id.txt_subject_name);
        txt_subject_name.setText(name);

        swipe_refresh_layout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setColorSchemeColors(Color.BLUE, Color.YELLOW, Color.BLUE);
        txt_level_list = (ListView) findViewById(R.id.txt_level_list);
        lbl_chapter = (TextView) findViewById(R.id.lbl_chapter);
        txt_search = (AutoCompleteTextView) findViewById(R.id.txt_search);
        btn_search = (ImageView) findViewById(R.id.btn_search);
        lbl_chapter.setText("Chapters");
        lbl_level = (TextView) findViewById(R.id.lbl_level);
        txt_test_list = (ListView) findViewById(R.id.txt_test_list);

        levelModels = new ArrayList<LevelModel>();
        levelTestModels = new ArrayList<LevelTestModel>();

        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh is ignored while a fetch runs; offline, the spinner is stopped here
                // because no task will stop it.
                if (!isLoading) {
                    if (PreferenceHelper.isOnline(context)) {
                        new GetTask().execute();
                    } else {
                        swipe_refresh_layout.setRefreshing(false);
                        CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                    }
                }
            }
        });
        txt_level_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the tapped row is flagged selected and the rest are cleared, before
                // notifyDataSetChanged redraws the list.
                for (int index = 0; index < levelModels.size(); index++) {
                    if (index == position) {
                        levelModels.get(index).is_selected = true;
                    }else{
                        levelModels.get(index).is_selected = false;
                    }
                }
                if(levelAdapter!=null) {
                    try {
                        LevelModel levelModel = levelAdapter.getItem(position);
                        levelAdapter.notifyDataSetChanged();
                        if (levelModel != null) {
                            LoadLevel(levelModel, view);
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        });
        txt_test_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(levelTestAdapter!=null){
                    final LevelTestModel levelTestModel = levelTestAdapter.getItem(position);
                    if(levelTestModel!=null){
                        // A test can start only while self_attempts is below attempts; with
                        // attempts 3 and self_attempts 3 the toast is shown instead.
                        if(levelTestModel.attempts > levelTestModel.self_attempts){
                            if (PreferenceHelper.isOnline(context)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setCancelable(true);
                                builder.setMessage("Start Test ?");
                                // On pressing Yes button
                                builder.setNegativeButton(" Yes ", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent controlIntent = new Intent(context, TestExamNewActivity.class);
                                        controlIntent.putExtra("test_id", levelTestModel.test_id);
                                        startActivity(controlIntent);
                                        // Closing this screen after launching the exam keeps it
                                        // off the back stack.
                                        finish();
                                    }
                                });
                                // On pressing No button
                                builder.setPositiveButton(" No ", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                                // getButton returns the buttons only after show(), so both colors
                                // are set after it; Yes sits in the negative slot and No in the
                                // positive one.
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#37367C"));
                            } else {
                                CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                            }
                        }else{
                            CustomToast.Make(context, "You have reached to maximum attempts.");
                        }
                    }
                }
            }
        });
        try {
            // A missing font asset only loses styling; the exception is caught so setup continues.
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
            lbl_chapter.setTypeface(tf);
            lbl_level.setTypeface(tf);

            Typeface tf1 = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular_3.otf");

            txt_subject_name.setTypeface(tf);
             lbl_level_name.setTypeface(tf1);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With text present the button clears it; if the watcher is attached and
                // isSearched is true, that empty text makes the watcher click this button again,
                // which then takes the else branch and restores lastLoadedId.
                if(txt_search.getText().toString().length() > 0){
                    txt_search.setText("");
                    btn_search.setImageDrawable(context.getResources().getDrawable(R.drawable.sericon));
                }else{
                    if(!isSearched) {
                        Utilities.hideKeyboard(activity);
                    }
                    // Passing a null view is accepted, since LoadLevel does not use the view
                    // argument.
                    LoadLevel(lastLoadedId, null);
                }
            }
        });
        lbl_level.setSelected(true);

        txt_search.setOnItemClickListener(new AdapterView.OnItemClickListener() // to listen when a suggestion is clicked
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Utilities.hideKeyboard(activity);
                // The chosen suggestion is already in the field here, so the search branch of
                // LoadLevel filters by it.
                LoadLevel(null,null);
            }
        });
        txt_search.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled; returning false for other actions
                // leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Utilities.hideKeyboard(activity);
                    if(searchAdapter != null && searchAdapter.getCount() > 0){
                        txt_search.dismissDropDown();
                    }
                    LoadLevel(null,null);
                    return true;
                }
                return false;
            }
        });
        txt_search.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event){
                txt_search.setCursorVisible(true);
                // Returning false lets the touch still reach the field's own handling after the
                // cursor is shown.
                return false;
            }
        });
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Paired with the unregister calls in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.belmelia.soln.cnzmcq.ProfileLevelChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("com.belmelia.soln.cnzmcq.pushNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActiveUserOnline,
                new IntentFilter("com.belmelia.soln.cnzmcq.ActiveOnlineChanged"));
        // First fetch; isFirstLoad is still true, so it shows the blocking progress dialog.
        new GetTask().execute();
    }
    /**
     * Redraws the notification badge from the count extra, defaulting to 0; does nothing before
     * the menu exists.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.belmelia.soln.cnzmcq.pushNotification")) {
                if(intent.getExtras()!=null){
                    long newNotification = intent.getLongExtra("count",0);
                    if(menuItem2!=null) {
                        menuItem2.setIcon(Utilities.convertLayoutToImage(context,newNotification));
                    }
                }
            }
        }
    };
    /**
     * A profile level change closes this screen, since its level list would no longer match.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.belmelia.soln.cnzmcq.ProfileLevelChanged")) {
                finishActivity();
            }
        }
    };
    private void finishActivity(){
        finish();
    }
    /**
     * Not attached at creation; LoadLevel attaches it after showing a level. It swaps the button
     * icon between close and search, and when the field is emptied after a search it clicks the
     * button to restore the last level.
     */
    TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            if (sequence.toString().length() > 0) {
                // The drawable is compared by reference against a freshly loaded one before being
                // replaced.
                if(context.getResources().getDrawable(R.drawable.search_close) != btn_search.getDrawable()) {
                    btn_search.setImageDrawable(context.getResources().getDrawable(R.drawable.search_close));
                }
            } else {
                // Only after a real search does emptying the field reload a level; before that,
                // emptying only resets the icon.
                if(isSearched && sequence.toString().length() <= 0 ){
                    Utilities.hideKeyboard(activity);
                    btn_search.callOnClick();
                }
                if(context.getResources().getDrawable(R.drawable.sericon) != btn_search.getDrawable()) {
                    btn_search.setImageDrawable(context.getResources().getDrawable(R.drawable.sericon));
                }
            }
        }
    };

    /**
     * Two modes: a non-null level shows that level's tests and becomes lastLoadedId; null filters
     * the tests of every level by the search text, case-insensitively, so "alg" matches "Algebra
     * Test 1". The filter leaves lastLoadedId unchanged, so the search button can restore it.
     */
    private void LoadLevel(LevelModel level, View view) {
        if(level!=null) {
            lastLoadedId = level;
            lbl_level.setText(level.name);
            levelTestModels.clear();
            levelTestModels.addAll(level.tests);
            // A new adapter is built on each call over the shared levelTestModels list.
            levelTestAdapter = new LevelTestAdapter(context, R.layout.level_test_layout, levelTestModels);
            txt_test_list.setAdapter(levelTestAdapter);
            levelTestAdapter.notifyDataSetChanged();
            try{
                // The watcher is detached before setText("") so the clear does not reach it; with
                // isSearched true it would click the search button, which calls LoadLevel again
                // with the same level.
                txt_search.removeTextChangedListener(textWatcher);
            }catch(Exception ex){
                ex.printStackTrace();
            }
            txt_search.setText("");
            btn_search.setImageDrawable(context.getResources().getDrawable(R.drawable.sericon));
            // Re-attached on every level load, so it is active from the first loaded level on.
            txt_search.addTextChangedListener(textWatcher);
        }else{
            // Matches are taken level by level in list order, so results keep the server's order.
            levelTestModels.clear();
            String searchText = txt_search.getText().toString().toLowerCase();
            if(searchText.length()>0){
                // An empty search leaves isSearched as it was.
                isSearched = true;
            }
            for(int index=0;index < levelModels.size();index++){
                ArrayList<LevelTestModel> levelTests = levelModels.get(index).tests;
                for(int subIndex=0;subIndex < levelTests.size();subIndex++) {
                    LevelTestModel levelTestModel = levelTests.get(subIndex);
                    if(levelTestModel.name.toLowerCase().indexOf(searchText) > -1){
                        levelTestModels.add(levelTestModel);
                    }
                }
            }
            levelTestAdapter = new LevelTestAdapter(context, R.layout.level_test_layout, levelTestModels);
            txt_test_list.setAdapter(levelTestAdapter);
            levelTestAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the count from preferences rather than from the intent; the extras are only checked
     * for presence.
     */
    private BroadcastReceiver mActiveUserOnline = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.belmelia.soln.cnzmcq.ActiveOnlineChanged")) {
                if(intent.getExtras()!=null){
                    long onlineCount = PreferenceHelper.getLongPreferenceValue(context,PreferenceHelper.ONLINE_ACTIVE_COUNT);
                    if(active_online_user!=null) {
                        active_online_user.setText(String.valueOf(onlineCount));
                    }
                }
            }
        }
    };
    /**
     * Sets up the drawer toggle, puts the online-count view into the action bar and builds the
     * NavDrawer over the drawer layout.
     */
    private void DrawerAction() {
         drawer = (DrawerLayout) findViewById(R.id.drawer_layout);


        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        toggle = new ActionBarDrawerToggle(
                this, drawer, R.string.open, R.string.close);
        drawer.setDrawerListener(toggle);
        // syncState aligns the toggle icon with the drawer's current open or closed state.
        toggle.syncState();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Inflated with no parent; its size comes from the LayoutParams passed to setCustomView
        // below.
        onlineView = getLayoutInflater().inflate(R.layout.active_online_layout, null);
        active_online_user = (TextView) onlineView.findViewById(R.id.active_online_user);
        long onlineCount = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT);
        active_online_user.setText(String.valueOf(onlineCount));
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,ActionBar.LayoutParams.WRAP_CONTENT);
        getSupportActionBar().setCustomView(onlineView,layout);
        drawerTest = new NavDrawer(this, context, drawer);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Stored so mRegistrationBroadcastReceiver can redraw this badge later; the first badge
        // uses the saved count.
        menuItem2 = menu.findItem(R.id.action_notifications);
        long newNotification = PreferenceHelper.getLongPreferenceValue(context,PreferenceHelper.PUSH_NOTIFICATION_COUNT);
        menuItem2.setIcon(Utilities.convertLayoutToImage(context,newNotification));
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_notifications) {
            // Notifications open only when online; the item then still falls through to the toggle
            // check and super.
            if (PreferenceHelper.isOnline(context)) {
                Intent controlIntent = new Intent(context, NotificationsActivity.class);
                startActivity(controlIntent);
            } else {
                CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
            }
        }

        //toggle nav drawer on selecting action bar app icon/title
        if (toggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFirstSelectionListener(LevelModel ref, View view, int position) {
        if(selectFirst && view!=null) {
            selectFirst = false;
            levelModels.get(position).is_selected = true;
            if(view!=null){
                ProgressBar mProgress = (ProgressBar) view.findViewById(R.id.progress_bar);
                if(mProgress!=null) {
                    mProgress.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_red));
                }
            }
            LoadLevel(ref, view);
        }
    }

    /**
     * Fields are written in doInBackground and read in onPostExecute, which AsyncTask runs on the
     * UI thread after the background step ends. Their defaults (status false, msg "") mean any
     * failure before status is read ends in the generic error dialog.
     */
    private class GetTask extends AsyncTask<Void, Void, Void> {
        JSONArray data;
        ProgressDialog progressDialog;
        boolean status = false;
        int status_code = 0;
        String msg = "";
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
        protected Void doInBackground(Void... arg0) {
            // The request body holds only the token and subject_id; the reply must carry status,
            // code, msg and data.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("token", loginModel.token);
                jsonObject.put("subject_id", subject_id);
                String jsonString = jsonObject.toString();
                String response = new HttpManager().executePost(PreferenceHelper.SUBJECT_LEVEL, jsonString);
                jsonObject = new JSONObject(response);
                status = jsonObject.getBoolean("status");
                status_code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");
                // data is read with getString and reparsed, so it can arrive as a JSON array or as
                // a string holding one.
                data = new JSONArray(jsonObject.getString("data"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void rs) {
            // The spinner is stopped whatever the result, since swipe refreshes start this same
            // task.
            if (swipe_refresh_layout != null && swipe_refresh_layout.isRefreshing()) {
                swipe_refresh_layout.setRefreshing(false);
            }
            if (status) {
                try {
                    JSONObject mJsonObject = null;
                    // Cleared in place because the adapters share this list object.
                    levelModels.clear();
                    for (int index = 0; data != null && index < data.length(); index++) {
                        LevelModel levelModel = new LevelModel();
                        mJsonObject = data.getJSONObject(index);
                        levelModel.level_id = mJsonObject.getString("level_id");
                        levelModel.name = mJsonObject.getString("name");
                        levelModel.total_test = mJsonObject.getLong("total_test");
                        levelModel.given_test = mJsonObject.getLong("given_test");
                        // percentage and total_mark go through getString and Float.parseFloat, so
                        // a non-numeric value throws into the error dialog below.
                        levelModel.percentage = Float.parseFloat(mJsonObject.getString("percentage"));
                        levelModel.is_selected = false;
                        levelModel.tests = new ArrayList<LevelTestModel>();
                        JSONArray tests = mJsonObject.getJSONArray("tests");
                        for (int subIndex = 0; tests != null && subIndex < tests.length(); subIndex++) {
                            JSONObject mJsonObjectTest = tests.getJSONObject(subIndex);
                            LevelTestModel levelModelTest = new LevelTestModel();
                            levelModelTest.test_id = mJsonObjectTest.getString("test_id");
                            levelModelTest.name = mJsonObjectTest.getString("name");
                            levelModelTest.sr_no = mJsonObjectTest.getLong("sr_no");
                            levelModelTest.attempts = mJsonObjectTest.getInt("attempts");
                            levelModelTest.total_ques = mJsonObjectTest.getInt("total_ques");
                            levelModelTest.total_mark = Float.parseFloat(mJsonObjectTest.getString("total_mark"));
                            levelModelTest.attempted = mJsonObjectTest.getLong("attempted");
                            levelModelTest.self_attempts = mJsonObjectTest.getLong("self_attempts");
                            levelModelTest.avg_time = mJsonObjectTest.getLong("avg_time");
                            levelModelTest.avg_time_text = mJsonObjectTest.getString("avg_time_text");
                            levelModel.tests.add(levelModelTest);
                        }
                        levelModels.add(levelModel);
                    }
                    // Re-armed on each successful fetch so the new adapter can auto-load a level
                    // again.
                    selectFirst = true;
                    levelAdapter = new LevelAdapter(context, R.layout.level_layout, levelModels);
                    levelAdapter.setFirstSelectionListener(TestLevelActivity.this);
                    txt_level_list.setAdapter(levelAdapter);
                    levelAdapter.notifyDataSetChanged();
                    ArrayList<String> searchText = new ArrayList<String>();

                    // Collect unique test names for search suggestions
                    for(int index=0;index < levelModels.size();index++){
                        for(int subIndex=0;levelModels.get(index).tests!=null && subIndex < levelModels.get(index).tests.size();subIndex++) {
                            boolean found = false;
                            for(int i=0;i < searchText.size();i++){
                                if(searchText.get(i).equalsIgnoreCase(levelModels.get(index).tests.get(subIndex).name)){
                                    found = true;
                                    break;
                                }
                            }
                            if(!found) {
                                searchText.add(levelModels.get(index).tests.get(subIndex).name);
                            }
                        }
                    }
                    searchAutocomplete = new String[searchText.size()];
                    for(int index=0;index < searchText.size();index++){
                        searchAutocomplete[index] = searchText.get(index);
                    }

                    searchAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, searchAutocomplete);
                    txt_search.setThreshold(1);//will start working from first character
                    txt_search.setAdapter(searchAdapter);//setting the adapter data into the AutoCompleteTextView
                    // The Handler is created on the UI thread here, so Timer_Tick runs there 300
                    // ms later.
                    new Handler().postDelayed(Timer_Tick, 300);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    // Any parse failure dismisses the dialog and shows the exception message.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ex.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(ex.getMessage());
                    builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));

                }
            } else {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The server message is shown when present, else a generic one.
                builder.setMessage((msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.");
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // For status_code 1001 or 1002, pressing Ok sends the user to login with
                        // the task cleared; other codes only close the dialog.
                        if (status_code == 1001 || status_code == 1002) {
                            Intent controlIntent = new Intent(context, LoginActivity.class);
                            controlIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(controlIntent);
                            finish();
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
            }
            // Both flags are reset on every outcome, so refreshes are allowed again and later
            // fetches show no blocking dialog.
            isLoading = false;
            isFirstLoad = false;
        }
    }

    /**
     * Clears every selection, then looks for the level from the level_id extra. On a match it
     * consumes the extra, selects and scrolls to that row and loads its tests. With no match, or a
     * null extra (equalsIgnoreCase(null) is false), it only clears the flags and does not redraw
     * the list.
     */
    private Runnable Timer_Tick = new Runnable() {
        public void run()
        {
            for(int index =0; levelModels != null && index < levelModels.size();index++){
                levelModels.get(index).is_selected = false;
            }
            for(int index =0; levelModels != null && index < levelModels.size();index++){
                if(levelModels.get(index).level_id.equalsIgnoreCase(extra_level_id)) {
                    extra_level_id = "";
                    levelModels.get(index).is_selected = true;
                    txt_level_list.setSelection(index);
                    txt_level_list.smoothScrollToPosition(index);
                    levelAdapter.notifyDataSetChanged();
                    LoadLevel(levelModels.get(index), null);
                    break;
                }
            }
        }
    };
    @Override
    protected void onDestroy() {
        // Unregisters the three receivers registered in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActiveUserOnline);
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // If the nav drawer is open, close it.
        if(drawer!=null && drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
            finish();
        }
    }
}
