/*
 * Shows one subject's overall percentage and its per-chapter list for a logged-in user, fetched by
 * posting the session token and the subject id from the launching intent to
 * PreferenceHelper.BOOKMARK_COMPLETION. onCreate checks the stored login and the intent extras,
 * sets up the toolbar and views, then starts GetSubjectJosn, whose onPostExecute fills
 * subjPerSubModels, the list adapter and a de-duplicated autocomplete list, and reveals the
 * content. The search button, the keyboard search action and a picked suggestion each filter
 * subjPerSubModels by case-insensitive substring into a fresh adapter. Pull-to-refresh reruns the
 * load, onResume reruns it through RecheckSubjectJosn when the static recheckOnResume flag is set,
 * and tapping a chapter opens its bookmarks.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.adapter.SubjectPercentAdapter;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.SubjPerSubModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives chapter taps from SubjectPercentAdapter through onClickListner, registered in
 * LoadAdapter on every new adapter.
 */
public class SubjectPercentActivity extends AppCompatActivity implements SubjectPercentAdapter.ClickListner {

    private Activity activity;
    private Context context;

    /**
     * Static, so other screens can set it; onResume reads it once, clears it and, when online,
     * reloads through RecheckSubjectJosn. Init resets it so a value left from earlier doesn't
     * trigger a reload right after creation.
     */
    public static boolean recheckOnResume = false;

    /**
     * Notifications action from menu_main; its icon is drawn from the stored push count in
     * onCreateOptionsMenu.
     */
    private MenuItem menuItem2;

    /**
     * Custom action bar view showing the stored online-user count; it is filled once in
     * DrawerAction and not updated afterwards.
     */
    private View onlineView;
    private TextView active_online_user;

    /**
     * Stored session from PreferenceHelper.isLogin; null means not logged in, and its token is
     * sent with each request.
     */
    private LoginModel loginModel;
    /**
     * Read from the launching intent's extras; subj_id is required, while subj_name is only
     * displayed and passed on to bookmarks.
     */
    private String subj_id, subj_name;

    /**
     * Full chapter list from the last successful load; searches build filtered copies and never
     * change it, while each reload clears and refills it.
     */
    private ArrayList<SubjPerSubModel> subjPerSubModels;
    private SubjectPercentAdapter subjectPercentAdapter;

    private LinearLayout layout_container;
    private AutoCompleteTextView txt_search;
    private ImageView btn_search;
    private android.widget.TextView txt_subject_name;
    private android.widget.TextView lbl_total;
    private android.widget.TextView txt_total_percent;
    /**
     * Bound to R.id.txt_chapters; LoadAdapter sets a new adapter on it for every load or search.
     */
    private ListView txt_subject_search;

    /**
     * isLoading is true while either task runs, so a pull-to-refresh during a load is ignored.
     * isFirstLoad stays true until the first task finishes, so only the first GetSubjectJosn shows
     * the blocking progress dialog.
     */
    private boolean isLoading = false;
    private boolean isFirstLoad = true;

    private SwipeRefreshLayout swipe_refresh_layout;

    /**
     * Chapter names for the autocomplete, de-duplicated ignoring case and rebuilt after each
     * successful load.
     */
    private String[] searchAutocomplete;
    private ArrayAdapter<String> searchAdapter;

    /**
     * Redirects to login with a cleared task when no session is stored, and closes when no subject
     * id arrives. Otherwise the toolbar and views are prepared before the load starts, because
     * GetSubjectJosn's onPostExecute writes to views and to the subjPerSubModels list created in
     * Init.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_percent);

        context = this;
        activity = this;
        loginModel = PreferenceHelper.isLogin(context);

        if (loginModel == null) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // A failure here leaves the ids null, which the check below turns into finish().
                try {
                    subj_name = bundle.getString("subject_name");
                    subj_id = bundle.getString("subject_id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Covers both a missing extra and an empty string.
            if (subj_id == null || subj_id.length() <= 0) {
                finish();
            } else {
                DrawerAction();

                Init();

                new GetSubjectJosn().execute();
            }
        }
    }

    /**
     * Makes the toolbar the action bar with an up button, which onOptionsItemSelected routes to
     * onBackPressed, and places the online-user count view in the custom slot.
     */
    private void DrawerAction() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setDisplayShowCustomEnabled(true);

        onlineView = getLayoutInflater().inflate(R.layout.active_online_layout, null);
        active_online_user = (TextView) onlineView.findViewById(R.id.active_online_user);

        // Shows the count stored in preferences at creation time.
        long online_user = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT);
        active_online_user.setText(String.valueOf(online_user));

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        getSupportActionBar().setCustomView(onlineView, layoutParams);
    }

    /**
     * Finds views, applies fonts and wires the search and refresh listeners. It must run before
     * any task starts, since the tasks rely on subjPerSubModels and the views being set.
     */
    private void Init() {
        recheckOnResume = false;

        subjPerSubModels = new ArrayList<>();

        layout_container = (LinearLayout) findViewById(R.id.layout_container);
        txt_search = (AutoCompleteTextView) findViewById(R.id.txt_search);
        btn_search = (ImageView) findViewById(R.id.btn_search);
        txt_subject_name = (android.widget.TextView) findViewById(R.id.txt_subject_name);
        lbl_total = (android.widget.TextView) findViewById(R.id.lbl_total);
        txt_total_percent = (android.widget.TextView) findViewById(R.id.txt_total_percent);
        swipe_refresh_layout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setColorSchemeColors(Color.BLUE, Color.YELLOW, Color.BLUE);
        txt_subject_search = (ListView) findViewById(R.id.txt_chapters);

        // Hidden until the first successful GetSubjectJosn makes it visible, so a failed first
        // load shows only the header and the error dialog.
        layout_container.setVisibility(View.GONE);

        txt_subject_name.setText(subj_name);

        // Font failures are only logged; the views keep their default typeface.
        try {
            txt_subject_name.setTypeface(Utilities.HelveticaSemiBold);
            lbl_total.setTypeface(Utilities.HelveticaBold);
            txt_total_percent.setTypeface(Utilities.HelveticaBold);
            txt_search.setTypeface(Utilities.HelveticaRoman);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Acts as the clear control: when the field has text it empties it and restores the search
        // icon.
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txt_search.getText().toString().length() > 0) {
                    txt_search.setText("");
                    btn_search.setImageDrawable(context.getResources().getDrawable(R.drawable.sericon));
                }

                // The query is empty at this point, so every chapter is shown again.
                ArrayList<SubjPerSubModel> searchByChapter = new ArrayList<>();
                if (txt_search.getText().toString().length() > 0) {
                    for (int i = 0; i < subjPerSubModels.size(); i++) {
                        if (subjPerSubModels.get(i).name.toLowerCase().contains(txt_search.getText().toString().toLowerCase())) {
                            searchByChapter.add(subjPerSubModels.get(i));
                        }
                    }
                } else {
                    searchByChapter.addAll(subjPerSubModels);
                }

                LoadAdapter(searchByChapter);
            }
        });

        // Ignored while a task runs. Offline, the spinner is stopped at once and a toast is shown;
        // online, the query is cleared so the reloaded list is not filtered, and the load runs
        // without the progress dialog because isFirstLoad is already false.
        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isLoading) {
                    Utilities.hideKeyboard(SubjectPercentActivity.this);
                    if (PreferenceHelper.isOnline(context)) {
                        txt_search.setText("");
                        btn_search.setImageDrawable(context.getResources().getDrawable(R.drawable.sericon));
                        new GetSubjectJosn().execute();
                    } else {
                        swipe_refresh_layout.setRefreshing(false);
                        CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                    }
                }
            }
        });

        // Handles only the keyboard's search action; returning false for other actions leaves them
        // to default handling.
        txt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Utilities.hideKeyboard(activity);

                    ArrayList<SubjPerSubModel> searchByChapter = new ArrayList<>();
                    if (txt_search.getText().toString().length() > 0) {
                        for (int i = 0; i < subjPerSubModels.size(); i++) {
                            // Same rule as the search button: a chapter shows when the lowercased
                            // query occurs inside its lowercased name. An empty query shows every
                            // chapter.
                            if (subjPerSubModels.get(i).name.toLowerCase().contains(txt_search.getText().toString().toLowerCase())) {
                                searchByChapter.add(subjPerSubModels.get(i));
                            }
                        }
                    } else {
                        searchByChapter.addAll(subjPerSubModels);
                    }

                    LoadAdapter(searchByChapter);
                    return true;
                }
                return false;
            }
        });

        // Shows the cursor on touch; returning false lets the touch continue to the field's normal
        // handling.
        txt_search.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                txt_search.setCursorVisible(true);
                return false;
            }
        });

        txt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Shows search_close while there is text and sericon when the field is empty,
                // matching what the button does on click.
                if (charSequence.toString().length() > 0) {
                    if (context.getResources().getDrawable(R.drawable.search_close) != btn_search.getDrawable()) {
                        btn_search.setImageDrawable(context.getResources().getDrawable(R.drawable.search_close));
                    }
                } else {
                    if (context.getResources().getDrawable(R.drawable.sericon) != btn_search.getDrawable()) {
                        btn_search.setImageDrawable(context.getResources().getDrawable(R.drawable.sericon));
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        txt_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A suggestion is a full chapter name, so picking one shows that chapter and any
                // other chapter whose name holds it.
                ArrayList<SubjPerSubModel> searchByChapter = new ArrayList<>();
                // Only containment is checked, so picking "Optics" also keeps a chapter named
                // "Geometric Optics".
                if (txt_search.getText().toString().length() > 0) {
                    for (int j = 0; j < subjPerSubModels.size(); j++) {
                        if (subjPerSubModels.get(j).name.toLowerCase().contains(txt_search.getText().toString().toLowerCase())) {
                            searchByChapter.add(subjPerSubModels.get(j));
                        }
                    }
                } else {
                    searchByChapter.addAll(subjPerSubModels);
                }

                LoadAdapter(searchByChapter);
            }
        });
    }

    /**
     * Builds a new SubjectPercentAdapter over the given list on every call rather than updating
     * the old one, and registers this activity for chapter taps. Callers pass either
     * subjPerSubModels itself or a filtered copy.
     */
    private void LoadAdapter(ArrayList<SubjPerSubModel> data) {
        subjectPercentAdapter = new SubjectPercentAdapter(context, R.layout.new_substata_layout, data);
        subjectPercentAdapter.setClickListner(this);

        txt_subject_search.setAdapter(subjectPercentAdapter);
        subjectPercentAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept so its icon can show the stored push notification count, rendered into an image by
        // Utilities.convertLayoutToImage.
        menuItem2 = menu.findItem(R.id.action_notifications);

        long push_notification = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.PUSH_NOTIFICATION_COUNT);
        menuItem2.setIcon(Utilities.convertLayoutToImage(context, push_notification));

        return true;
    }

    /**
     * Notifications open only when online. Home returns true after back handling; notifications
     * and other items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_notifications:
                if (PreferenceHelper.isOnline(context)) {
                    startActivity(new Intent(context, NotificationsActivity.class));
                } else {
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                }

                break;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes explicitly after the default back handling; the toolbar's home button reaches here
     * too.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    /**
     * Runs the recheck once per request: the flag is cleared before the network check, so an
     * offline resume shows a toast and drops the request.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (recheckOnResume) {
            recheckOnResume = false;

            if (PreferenceHelper.isOnline(context)) {
                new RecheckSubjectJosn().execute();
            } else {
                CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
            }
        }
    }

    /**
     * Opens bookmarks for the tapped chapter, passing its id as test_id with the subject and
     * chapter names. A null tap does nothing; offline, only a toast is shown.
     */
    @Override
    public void onClickListner(SubjPerSubModel data) {
        if (data != null) {
            if (PreferenceHelper.isOnline(context)) {
                Intent intent = new Intent(context, BookmarksActivity.class);
                intent.putExtra("test_id", data.id);
                intent.putExtra("subject_name", subj_name);
                intent.putExtra("chapter_name", data.name);
                startActivity(intent);
            } else {
                CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
            }
        }
    }

    /**
     * Asynchronous Task used to load subject data.
     */
    private class GetSubjectJosn extends AsyncTask<Void, Void, Void> {

        /**
         * Results written in doInBackground and read in onPostExecute on the main thread. status
         * stays false when the request or its parsing fails early, which routes to the error
         * dialog.
         */
        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject jsonObject;
        /**
         * Created only on the first load; later loads leave it null, which is why each dismiss is
         * guarded by a null check.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Blocks pull-to-refresh until onPostExecute clears it.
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
            JSONObject jsonParam = new JSONObject();

            try {
                jsonParam.put("token", loginModel.token);
                jsonParam.put("subject_id", subj_id);

                String response = new HttpManager().executePost(PreferenceHelper.BOOKMARK_COMPLETION, jsonParam.toString());

                // This local object shadows the field, which is assigned explicitly through this
                // below.
                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.getBoolean("status");
                status_code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");
                this.jsonObject = new JSONObject(jsonObject.getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Stops the swipe spinner for refresh-started loads before any result handling.
            if (swipe_refresh_layout != null && swipe_refresh_layout.isRefreshing()) {
                swipe_refresh_layout.setRefreshing(false);
            }

            if (status) {
                try {
                    // percent arrives as a string and is parsed to float; a non-numeric value
                    // throws into the catch, whose dialog closes the screen.
                    float percentage = Float.parseFloat(jsonObject.getString("percent"));
                    txt_total_percent.setText(Utilities.formatFloat(percentage) + "%");

                    JSONArray jsonArray = jsonObject.getJSONArray("chapter");
                    // Cleared only after the total percent is parsed and the chapter array is
                    // found, so a missing array leaves the old list untouched.
                    subjPerSubModels.clear();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        SubjPerSubModel data = new SubjPerSubModel();
                        data.id = jsonObject.getString("id");
                        data.name = jsonObject.getString("name");
                        data.total_que = jsonObject.getInt("total_que");
                        data.attempted = jsonObject.getInt("attempted");
                        // A missing key or non-numeric percent in any chapter throws into the
                        // catch before the list is shown.
                        data.percent = Float.parseFloat(jsonObject.getString("percent"));

                        subjPerSubModels.add(data);
                    }

                    LoadAdapter(subjPerSubModels);

                    // Keeps the first spelling of each name, ignoring case: Optics, optics, Waves
                    // gives Optics, Waves. The scan compares each name with every kept one.
                    ArrayList<String> temp_array = new ArrayList<>();

                    for (int x = 0; x < subjPerSubModels.size(); x++) {
                        boolean isExiste = false;

                        for (int y = 0; y < temp_array.size(); y++) {
                            if (temp_array.get(y).equalsIgnoreCase(subjPerSubModels.get(x).name)) {
                                isExiste = true;
                                break;
                            }
                        }

                        if (!isExiste) {
                            temp_array.add(subjPerSubModels.get(x).name);
                        }
                    }

                    searchAutocomplete = new String[temp_array.size()];

                    for (int x = 0; x < temp_array.size(); x++) {
                        searchAutocomplete[x] = temp_array.get(x);
                    }

                    searchAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, searchAutocomplete);
                    // Suggestions appear from the first typed character.
                    txt_search.setThreshold(1);
                    txt_search.setAdapter(searchAdapter);

                    // Revealed on the first successful load and left visible for later ones.
                    layout_container.setVisibility(View.VISIBLE);

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    // Parse or view errors close the progress dialog and show the exception
                    // message; Ok finishes the activity.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setMessage(e.getMessage());
                    builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            finish();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    btnPositive.setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // No dialog when the activity is already closing; isLoading is reset here because
                // the return skips the reset at the end.
                if (isFinishing()) {
                    isLoading = false;
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                // Falls back to a generic message when the server sent none or the request failed
                // before msg was read.
                builder.setMessage((msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.");
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        // Codes 1001 and 1002 also send the user to login with the task cleared;
                        // for any other code the screen just closes.
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }

                        finish();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTextColor(Color.parseColor("#37367C"));
            }

            // Reached on success and after the dialogs are shown, so later refreshes are allowed
            // and skip the progress dialog.
            isFirstLoad = false;
            isLoading = false;
        }
    }

    /**
     * Asynchronous Task used to check subject data.
     */
    private class RecheckSubjectJosn extends AsyncTask<Void, Void, Void> {

        /**
         * Same request and response handling as GetSubjectJosn, but progress is shown through the
         * swipe spinner instead of a dialog, and layout_container is not changed.
         */
        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject jsonObject;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            isLoading = true;

            // Starts the spinner from code; onPostExecute stops it.
            if (swipe_refresh_layout != null) {
                swipe_refresh_layout.setRefreshing(true);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject jsonParam = new JSONObject();

            try {
                jsonParam.put("token", loginModel.token);
                jsonParam.put("subject_id", subj_id);

                // Same endpoint and body as the initial load.
                String response = new HttpManager().executePost(PreferenceHelper.BOOKMARK_COMPLETION, jsonParam.toString());

                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.getBoolean("status");
                status_code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");
                this.jsonObject = new JSONObject(jsonObject.getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (swipe_refresh_layout != null && swipe_refresh_layout.isRefreshing()) {
                swipe_refresh_layout.setRefreshing(false);
            }

            if (status) {
                try {
                    float percentage = Float.parseFloat(jsonObject.getString("percent"));
                    txt_total_percent.setText(Utilities.formatFloat(percentage) + "%");

                    JSONArray jsonArray = jsonObject.getJSONArray("chapter");
                    subjPerSubModels.clear();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        SubjPerSubModel data = new SubjPerSubModel();
                        data.id = jsonObject.getString("id");
                        data.name = jsonObject.getString("name");
                        data.total_que = jsonObject.getInt("total_que");
                        data.attempted = jsonObject.getInt("attempted");
                        data.percent = Float.parseFloat(jsonObject.getString("percent"));

                        subjPerSubModels.add(data);
                    }

                    LoadAdapter(subjPerSubModels);

                    ArrayList<String> temp_array = new ArrayList<>();

                    for (int x = 0; x < subjPerSubModels.size(); x++) {
                        boolean isExiste = false;

                        for (int y = 0; y < temp_array.size(); y++) {
                            if (temp_array.get(y).equalsIgnoreCase(subjPerSubModels.get(x).name)) {
                                isExiste = true;
                                break;
                            }
                        }

                        if (!isExiste) {
                            temp_array.add(subjPerSubModels.get(x).name);
                        }
                    }

                    searchAutocomplete = new String[temp_array.size()];

                    for (int x = 0; x < temp_array.size(); x++) {
                        searchAutocomplete[x] = temp_array.get(x);
                    }

                    searchAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, searchAutocomplete);
                    txt_search.setThreshold(1);
                    txt_search.setAdapter(searchAdapter);

                    // An empty chapter list sets HistoryNewActivity.recheckOnResume and closes
                    // this screen.
                    if (subjPerSubModels.size() <= 0) {
                        HistoryNewActivity.recheckOnResume = true;
                        finish();
                    }
                } catch (Exception e) {
                    // No progress dialog exists in this task; errors show the exception message
                    // and Ok finishes the activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setMessage(e.getMessage());
                    builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            finish();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    btnPositive.setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                // Same closing check as the first load; isLoading is reset because the return
                // skips the end of the method.
                if (isFinishing()) {
                    isLoading = false;
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                builder.setMessage((msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.");
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        // Codes 1001 and 1002 also return the user to login with the task cleared
                        // before this screen closes.
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }

                        finish();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setTextColor(Color.parseColor("#37367C"));
            }

            isFirstLoad = false;
            // Releases the refresh guard once the result has been handled.
            isLoading = false;
        }
    }
}
