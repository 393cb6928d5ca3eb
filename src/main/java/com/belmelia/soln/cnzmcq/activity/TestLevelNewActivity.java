/*
 * Shows the chapters (levels) of one subject and the tests inside the chosen level, fetched from
 * the server, and lets the user search tests across all levels and start one. onCreate checks the
 * login, reads the subject from the intent extras, wires the list, search and refresh listeners,
 * registers three local broadcast receivers and runs GetTask. GetTask posts the token and subject
 * id, then on the UI thread rebuilds levelModels, the level adapter and the autocomplete names.
 * LoadLevel is the single place that fills the test list, either from one level or from a search
 * over all levels. The fields lastLoadedId, isSearched, selectFirst and extra_level_id carry state
 * between these callbacks.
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
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.belmelia.soln.cnzmcq.other.SlidingUpPanelLayout;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the level adapter's first-selection callback so the adapter can hand back a level
 * whose tests should be shown after each fetch.
 */
public class TestLevelNewActivity extends AppCompatActivity implements LevelAdapter.FirstSelectionListener{

    private Context context;
    private LoginModel loginModel;
    private Activity activity;

    // UI components
    private LinearLayout main_layout;
    private TextView active_online_user;
    private View onlineView;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    private NavDrawer drawerTest;
    private TextView lbl_level_name, txt_subject_name;
    private SwipeRefreshLayout swipe_refresh_layout;
    private ListView txt_level_list, txt_test_list;
    private TextView lbl_chapter, lbl_level;
    private AutoCompleteTextView txt_search;
    private ImageView btn_search;

    private SlidingUpPanelLayout sliding_layout;

    // Data variables
    private String subject_id, name;
    /**
     * Level id passed in the extras; after a successful fetch Timer_Tick selects the matching
     * level once and then sets this to "" so later refreshes do not jump back to it.
     */
    private String extra_level_id;
    /**
     * Set by GetTask.onPreExecute and cleared at the end of onPostExecute; pull-to-refresh starts
     * no new fetch while it is true.
     */
    private boolean isLoading = false;
    /**
     * Only the first fetch shows a blocking progress dialog; later fetches rely on the swipe
     * spinner instead.
     */
    private boolean isFirstLoad = true;
    /**
     * Set to true after each parse and consumed by onFirstSelectionListener, so the adapter's
     * callback loads a level at most once per fetch.
     */
    private boolean selectFirst = true;
    private LevelAdapter levelAdapter;
    private LevelTestAdapter levelTestAdapter;
    /**
     * All levels with their tests from the last successful fetch; cleared and refilled in place
     * because the level adapter holds this same list.
     */
    private ArrayList<LevelModel> levelModels;
    /**
     * Backing list of the test list view; its content is replaced by LoadLevel with either one
     * level's tests or the search matches.
     */
    private ArrayList<LevelTestModel> levelTestModels;
    private ArrayAdapter<String> searchAdapter;
    /**
     * Test names offered by the search field, deduplicated case-insensitively in onPostExecute.
     */
    private String[] searchAutocomplete;
    /**
     * Set once a non-empty search has run and stays set; it makes clearing the search text reset
     * the test list through the search button.
     */
    private boolean isSearched = false;
    /**
     * Last level shown by LoadLevel; the search button reloads it when the search text is empty.
     * While it is null, LoadLevel takes the search path instead.
     */
    private LevelModel lastLoadedId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_level_new);

        context = this;
        activity = this;

        // A null login model means no session, so the user is sent to LoginActivity with the task
        // cleared, and the return skips all setup that would read loginModel.token.
        loginModel = PreferenceHelper.isLogin(context);
        if (loginModel == null) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // If the intent has no extras the bundle is null, the exception is caught and subject_id
        // stays null, which the check below handles.
        try {
            Bundle bundle = getIntent().getExtras();
            subject_id = bundle.getString("subject_id");
            name = bundle.getString("name");
            extra_level_id = bundle.getString("level_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // finish only schedules closing the activity, so the setup below still runs in this call.
        if (subject_id == null || subject_id.length() <= 0)
            finish();

        // Sets up the drawer and the action bar custom view before the other views are looked up.
        DrawerAction();

        sliding_layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        main_layout = (LinearLayout) findViewById(R.id.main_layout);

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

        levelModels = new ArrayList<>();
        levelTestModels = new ArrayList<>();

        // Pull-to-refresh refetches only when no fetch is running; when offline the spinner is
        // stopped here because no task would stop it.
        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (isLoading == false) {
                    if (PreferenceHelper.isOnline(context)) {
                        new GetTask().execute();
                    } else {
                        swipe_refresh_layout.setRefreshing(false);
                        CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                    }
                }
            }
        });
        // Tapping a level marks only that row as selected and shows its tests in the lower list.
        txt_level_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // For example, tapping row 2 of four levels leaves the flags false, false, true,
                // false.
                for (int j = 0; j < levelModels.size(); j++) {
                    if (j == i) {
                        levelModels.get(j).is_selected = true;
                    } else {
                        levelModels.get(j).is_selected = false;
                    }
                }

                if (levelAdapter != null) {
                    try {
                        // The adapter is built over levelModels, so the item at i is the level
                        // whose flag was just set.
                        LevelModel levelModel = levelAdapter.getItem(i);
                        levelAdapter.notifyDataSetChanged();

                        if (levelModel != null) {
                            LoadLevel(levelModel, view);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // A test can start only while its allowed attempts exceed the user's own attempts; with
        // attempts 3 and self_attempts 3 the toast is shown instead.
        txt_test_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (levelTestAdapter != null) {
                    final LevelTestModel levelTestModel = levelTestAdapter.getItem(i);
                    if (levelTestModel != null) {

                        if (levelTestModel.attempts > levelTestModel.self_attempts) {
                            // The confirmation is offered only online, since the exam screen it
                            // opens is started from here.
                            if (PreferenceHelper.isOnline(context)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setCancelable(true);
                                builder.setMessage("Start Test ?");
                                // The "Yes" label sits on the negative button and starts
                                // TestExamNewActivity with the test id, then finishes this screen;
                                // "No" on the positive button only closes the dialog.
                                builder.setNegativeButton(" Yes ", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(context, TestExamNewActivity.class);
                                        intent.putExtra("test_id", levelTestModel.test_id);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                                builder.setPositiveButton(" No ", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();

                                (alertDialog.getButton(AlertDialog.BUTTON_POSITIVE))
                                        .setTextColor(Color.parseColor("#37367C"));
                                (alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE))
                                        .setTextColor(Color.parseColor("#37367C"));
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
        // A missing font asset throws here; the exception is caught and the labels keep their
        // default typeface.
        try {
            Typeface bold = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
            lbl_chapter.setTypeface(bold);
            lbl_level.setTypeface(bold);
            Typeface regular = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular_3.otf");
            txt_subject_name.setTypeface(bold);
            lbl_level_name.setTypeface(regular);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The search button has two roles: with text in the field it clears the text and restores
        // the search icon; with an empty field it reloads the tests of the last loaded level.
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txt_search.getText().toString().length() > 0) {
                    txt_search.setText("");
                    btn_search.setImageDrawable(context.getResources().getDrawable(R.drawable.sericon));
                } else {
                    // The keyboard is hidden here only before any search has run; after a search
                    // the text watcher already hides it before calling this click.
                    if (!isSearched) {
                        Utilities.hideKeyboard(activity);
                    }
                    // When no level has been loaded yet lastLoadedId is null, so LoadLevel filters
                    // with the empty text, which matches every test of every level.
                    LoadLevel(lastLoadedId,null);
                }
            }
        });

        lbl_level.setSelected(true);
        // Choosing a suggestion has already put its text in the field, so the filter runs on that
        // name across all levels.
        txt_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Utilities.hideKeyboard(activity);
                LoadLevel(null,null);
            }
        });
        // Only the keyboard's search action is consumed: it hides the keyboard, closes any open
        // suggestion list and runs the filter.
        txt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //execute code for search
                    Utilities.hideKeyboard(activity);
                    if (searchAdapter != null && searchAdapter.getCount() > 0) {
                        txt_search.dismissDropDown();
                    }
                    LoadLevel(null,null);
                    ret = true;
                }
                return ret;
            }
        });
        // Returning false leaves normal touch handling to the field after the cursor is made
        // visible.
        txt_search.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                txt_search.setCursorVisible(true);
                return false;
            }
        });
        // Keeps the soft keyboard closed when the screen opens, even though the search field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The three receivers registered here are unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.belmelia.soln.cnzmcq.ProfileLevelChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("com.belmelia.soln.cnzmcq.pushNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActiveUserOnline, new IntentFilter("com.belmelia.soln.cnzmcq.ActiveOnlineChanged"));

        // Initial fetch of levels and tests for the subject.
        new GetTask().execute();
    }

    /**
     * Swaps the search button icon between close and search as the text becomes non-empty or
     * empty. It is attached only by LoadLevel after that method clears the field, so its own
     * setText("") does not trigger it.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (charSequence.toString().length() > 0) {
                if (context.getResources().getDrawable(R.drawable.search_close) ==
                        btn_search.getDrawable()) {
                    return;
                }
                btn_search.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.search_close));
            } else {
                // When the text is emptied after a search, this calls the search button's click;
                // with an empty field that click reloads lastLoadedId, bringing back the level's
                // own tests.
                if (isSearched && charSequence.length() <= 0) {
                    Utilities.hideKeyboard(activity);
                    btn_search.callOnClick();
                }
                if (context.getResources().getDrawable(R.drawable.sericon) ==
                        btn_search.getDrawable()) {
                    return;
                }
                btn_search.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.sericon));
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Sizes the sliding panel to the space below the header, e.g. a 1800 px layout with a 600 px
     * header gives a 1200 px panel; it runs on every focus change, when the views have been laid
     * out.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        int totalHeight = sliding_layout.getHeight();
        int headerHeight = main_layout.getHeight();
        sliding_layout.setPanelHeight(totalHeight - headerHeight);
    }

    /**
     * Gives the broadcast receiver a named method that closes this activity.
     */
    private void finishActivity() {
        finish();
    }

    /**
     * With a level, shows that level's tests, remembers the level and empties the search field.
     * Without one, shows every test from all levels whose name contains the search text, ignoring
     * case. For example, the text "Alg" becomes "alg" and matches "Algebra Quiz".
     */
    private void LoadLevel(LevelModel levelModel,View view){
        if (levelModel != null) {
            lastLoadedId = levelModel;
            lbl_level.setText(levelModel.name);
            levelTestModels.clear();
            // Copies the level's test references into the shared list, so clearing levelTestModels
            // later does not empty levelModel.tests.
            levelTestModels.addAll(levelModel.tests);
            levelTestAdapter = new LevelTestAdapter(context,
                    R.layout.level_test_layout,levelTestModels);
            txt_test_list.setAdapter(levelTestAdapter);
            levelTestAdapter.notifyDataSetChanged();

            try {
                // The watcher is detached before the field is cleared, so the clearing does not
                // fire the search reset. It is attached again afterwards, and removing it first
                // keeps a single watcher attached however often this runs.
                txt_search.removeTextChangedListener(textWatcher);
            }catch (Exception _e){
                _e.printStackTrace();
            }
            txt_search.setText("");
            btn_search.setImageDrawable(context.getResources().getDrawable(R.drawable.sericon));
            txt_search.addTextChangedListener(textWatcher);
        } else{
            levelTestModels.clear();

            String searchValue = txt_search.getText().toString().toLowerCase();

            // An empty search text still runs the loop below, and since indexOf("") is 0 every
            // test matches.
            if (searchValue.length() > 0) {
                isSearched = true;
            }

            // Matches are listed level by level in their original order; a test name found in two
            // levels is listed twice.
            for (int i = 0; i < levelModels.size(); i++) {
                ArrayList<LevelTestModel> testModelList = levelModels.get(i).tests;
                for (int k = 0; k < testModelList.size(); k++) {
                    LevelTestModel testModel = testModelList.get(k);
                    if (testModel.name.toLowerCase().indexOf(searchValue) > -1) {
                        levelTestModels.add(testModel);
                    }
                }
            }

            levelTestAdapter = new LevelTestAdapter(context,
                    R.layout.level_test_layout, levelTestModels);
            txt_test_list.setAdapter(levelTestAdapter);
            levelTestAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches the subject's levels and tests off the main thread and builds all lists on the UI
     * thread in onPostExecute. The fields carry the parsed response from doInBackground to
     * onPostExecute.
     */
    private class GetTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        JSONArray data;
        /**
         * status stays false when the request or the JSON parsing throws, so onPostExecute then
         * shows the error dialog with msg or the default text.
         */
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
        protected Void doInBackground(Void... voids) {

            JSONObject request = new JSONObject();
            try {
                request.put("token", loginModel.token);
                request.put("subject_id", subject_id);

                HttpManager httpManager = new HttpManager();
                // Posts the JSON body to the subject-level endpoint; a failing request or a
                // non-JSON reply throws and is caught below, leaving status false.
                String output = httpManager.executePost(PreferenceHelper.SUBJECT_LEVEL, request.toString());
                JSONObject response = new JSONObject(output);
                status = response.getBoolean("status");
                status_code = response.getInt("code");
                msg = response.getString("msg");
                // The data value is read as a string and parsed into a JSON array separately.
                data = new JSONArray(response.getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Stops the pull-to-refresh spinner whether the fetch succeeded or not.
            if (swipe_refresh_layout != null &&
                    swipe_refresh_layout.isRefreshing()) {
                swipe_refresh_layout.setRefreshing(false);
            }
            if (status) {
                try {
                    // Cleared in place rather than replaced because the level list, the search
                    // loop and Timer_Tick all read this same list.
                    levelModels.clear();

                    for (int i = 0; data != null && i < data.length(); i++) {

                        LevelModel levelModel = new LevelModel();

                        JSONObject levelObj = data.getJSONObject(i);

                        levelModel.level_id = levelObj.getString("level_id");
                        levelModel.name = levelObj.getString("name");

                        levelModel.total_test = levelObj.getLong("total_test");
                        levelModel.given_test = levelObj.getLong("given_test");
                        // percentage arrives as a string; a non-numeric value throws
                        // NumberFormatException, which the catch below turns into a dialog,
                        // leaving levelModels partly filled.
                        levelModel.percentage = Float.parseFloat(levelObj.getString("percentage"));

                        // The first level starts marked as selected so it is highlighted before
                        // any tap.
                        levelModel.is_selected = i == 0 ? true : false;
                        levelModel.tests = new ArrayList<>();

                        JSONArray testsArray = levelObj.getJSONArray("tests");
                        for (int k = 0; testsArray != null && k < testsArray.length(); k++) {
                            JSONObject testObj = testsArray.getJSONObject(k);
                            LevelTestModel levelTestModel = new LevelTestModel();
                            levelTestModel.test_id = testObj.getString("test_id");
                            levelTestModel.name = testObj.getString("name");
                            levelTestModel.sr_no = testObj.getLong("sr_no");
                            levelTestModel.attempts = testObj.getInt("attempts");
                            levelTestModel.total_ques = testObj.getInt("total_ques");
                            levelTestModel.total_mark = Float.parseFloat(testObj.getString("total_mark"));
                            levelTestModel.attempted = testObj.getLong("attempted");
                            levelTestModel.self_attempts = testObj.getLong("self_attempts");
                            levelTestModel.avg_time = testObj.getLong("avg_time");
                            levelTestModel.avg_time_text = testObj.getString("avg_time_text");
                            levelModel.tests.add(levelTestModel);
                        }
                        levelModels.add(levelModel);

                    }

                    // Re-armed so the new adapter's first-selection callback can load the first
                    // level's tests once.
                    selectFirst = true;
                    levelAdapter = new LevelAdapter(context,
                            R.layout.level_layout, levelModels);
                    levelAdapter.setFirstSelectionListener(TestLevelNewActivity.this);
                    txt_level_list.setAdapter(levelAdapter);
                    levelAdapter.notifyDataSetChanged();

                    // Loading all available test names to show in auto complete
                    ArrayList<String> autoCompleteValues = new ArrayList<String>();
                    // Collects every test name once, keeping the first spelling seen: "Quiz 1" and
                    // "quiz 1" give one entry "Quiz 1".
                    for (int h = 0; h < levelModels.size(); h++) {
                        for (int j = 0; levelModels.get(h).tests != null &&
                                j < levelModels.get(h).tests.size(); j++) {
                            boolean found = false;
                            for (int m = 0; m < autoCompleteValues.size(); m++) {
                                if (autoCompleteValues.get(m).equalsIgnoreCase(levelModels.get(h).tests.get(j).name)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                autoCompleteValues.add(levelModels.get(h).tests.get(j).name);
                            }
                        }
                    }
                    searchAutocomplete = new String[autoCompleteValues.size()];
                    for (int h = 0; h < autoCompleteValues.size(); h++) {
                        searchAutocomplete[h] = autoCompleteValues.get(h);
                    }

                    searchAdapter = new ArrayAdapter<String>(context,
                            android.R.layout.simple_list_item_1,
                            searchAutocomplete);
                    // Suggestions appear after a single typed character.
                    txt_search.setThreshold(1);
                    txt_search.setAdapter(searchAdapter);

                    // A level requested through the extras is selected by Timer_Tick, posted 300
                    // ms later on the main thread after the new adapter has been set.
                    if (extra_level_id != null &&
                            extra_level_id.length() > 0) {
                        new Handler().postDelayed(Timer_Tick,300);
                    }

                    // The dialog is dismissed only while the activity is not finishing.
                    if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(e.getMessage());
                    builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    (alertDialog.getButton(AlertDialog.BUTTON_POSITIVE))
                            .setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                // On a failed fetch the server message is shown, or a default text when it is
                // empty.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(msg != null && msg.length() > 0 ? msg : "Unable to process, Please try again.");
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                        // For status codes 1001 or 1002, pressing Ok sends the user to
                        // LoginActivity with the task cleared; other codes only close the dialog.
                        if (status_code == 1001 ||
                                status_code == 1002) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                (alertDialog.getButton(AlertDialog.BUTTON_POSITIVE))
                        .setTextColor(Color.parseColor("#37367C"));
            }
            // Both outcomes release the refresh guard and end the first-load mode.
            isLoading = false;
            isFirstLoad = false;
        }
    }

    /**
     * Hooks the drawer toggle to the action bar and shows the stored online-user count in a custom
     * action bar view that mActiveUserOnline later updates.
     */
    private void DrawerAction() {
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer,
                R.string.open, R.string.close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        onlineView = getLayoutInflater().inflate(R.layout.active_online_layout, null);
        active_online_user = (TextView) onlineView.findViewById(R.id.active_online_user);
        long online_count = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT);
        active_online_user.setText(String.valueOf(online_count));
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        getSupportActionBar().setCustomView(onlineView, params);

        // The drawer content is handled by NavDrawer, built with this activity, the context and
        // the drawer layout.
        drawerTest = new NavDrawer(this, context, drawer);
    }

    /**
     * Redraws the notifications menu icon with the count from the broadcast; before the menu is
     * created menuItem2 is null and the update is skipped.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * A profile level change closes this screen.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.belmelia.soln.cnzmcq.ProfileLevelChanged")) {
                finishActivity();
            }
        }
    };

    /**
     * Reads the count from preferences rather than from the intent; the extras only have to be
     * present for the label to refresh.
     */
    private BroadcastReceiver mActiveUserOnline = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.belmelia.soln.cnzmcq.ActiveOnlineChanged")) {
                if (intent.getExtras() != null) {

                    long online_count = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT);
                    if (active_online_user != null) {
                        active_online_user.setText(String.valueOf(online_count));
                    }
                }
            }
        }
    };


    // Menu icon
    private MenuItem menuItem2;

    /**
     * Keeps the notifications item in menuItem2 so the push receiver can redraw its icon, and
     * draws it first with the stored count.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate menu
        getMenuInflater().inflate(R.menu.menu_main, menu);

        menuItem2 = menu.findItem(R.id.action_notifications);

        long count = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.PUSH_NOTIFICATION_COUNT);
        menuItem2.setIcon(Utilities.convertLayoutToImage(context, count));
        return true;
    }

    /**
     * Opening notifications does not return early, so the same item is still passed to the drawer
     * toggle and the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_notifications) {
            if (PreferenceHelper.isOnline(context)) {
                startActivity(new Intent(context, NotificationsActivity.class));
            } else {
                CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
            }
        }
        if (toggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the level reported by the adapter only once per fetch and only when a view is
     * supplied; later calls are ignored until onPostExecute re-arms selectFirst.
     */
    @Override
    public void onFirstSelectionListener(LevelModel levelModel, View view,int pos) {
        if (selectFirst) {
            if (view != null) {
                selectFirst = false;
                LoadLevel(levelModel,view);
            }
        }
    }

    /**
     * Back first collapses an expanded or anchored panel, then closes an open drawer, and only
     * then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (sliding_layout != null && (sliding_layout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                sliding_layout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            sliding_layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Unregisters the receivers registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActiveUserOnline);
        super.onDestroy();
    }

    /**
     * Clears every selection flag, then selects the level whose id matches extra_level_id ignoring
     * case, scrolls to it and shows its tests, replacing any test list already shown. If no level
     * matches, no level stays marked and extra_level_id keeps its value for the next fetch.
     */
    private Runnable Timer_Tick = new Runnable() {
        @Override
        public void run() {
            for (int a = 0; levelModels != null && a < levelModels.size(); a++) {
                levelModels.get(a).is_selected = false;
            }
            int pos = -1;

            for (int i = 0; levelModels != null && i < levelModels.size(); i++) {
                LevelModel levelModel = levelModels.get(i);
                if (levelModel.level_id.equalsIgnoreCase(extra_level_id)) {
                    extra_level_id = "";
                    pos = i;
                    levelModel.is_selected = true;
                    txt_level_list.setSelection(i);
                    txt_level_list.smoothScrollToPosition(pos);
                    levelAdapter.notifyDataSetChanged();

                    LoadLevel(levelModel,null);
                    break;
                }
            }
        }
    };
}
