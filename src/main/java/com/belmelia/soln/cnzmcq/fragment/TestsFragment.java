/*
 * Shows a searchable list of subjects for the logged-in user and opens the level screen for a
 * tapped subject. View creation, Reload, a swipe refresh, the search button and the keyboard
 * search action can each start a GetTask. The task posts the login token and the trimmed search
 * text to the subject search endpoint off the main thread. Back on the main thread it either
 * rebuilds subjectModels and a fresh SubjectAdapter or shows an error dialog. The flags isLoading,
 * isFirstLoad and showLoader are shared between the listeners and the task, and decide whether a
 * new request may start and which progress indicators appear.
 */
package com.belmelia.soln.cnzmcq.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.activity.TestLevelNewActivity;
import com.belmelia.soln.cnzmcq.adapter.SubjectAdapter;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.SubjectModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.NavDrawer;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestsFragment extends Fragment {
    private NavDrawer drawerTest;
    private DrawerLayout drawer;
    private ListView txt_subjects;
    private LoginModel loginModel;

    private SubjectAdapter subjectAdapter;
    private ArrayList<SubjectModel> subjectModels;

    private ImageView btn_search, cancel_search;

    private EditText txt_search;
    private SwipeRefreshLayout swipe_refresh_layout;
    TextView lbl_subjectname;
    private android.graphics.Typeface HelveticaSemiBold, HelveticaRoman, HelveticaBold;
    /**
     * isLoading is true from a task's onPreExecute to the end of its onPostExecute, and the search
     * button and swipe refresh ignore input while it is set. isFirstLoad stays true until the
     * first task finishes, so that task's onPreExecute turns the refresh spinner on.
     */
    private boolean isLoading = false, isFirstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tests, container, false);
        // PreferenceHelper.isLogin returns the stored login or null; on null the login screen is
        // started, but the view setup below still runs.
        loginModel = PreferenceHelper.isLogin(getActivity());
        if (loginModel == null) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        HelveticaSemiBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Md.otf");
        HelveticaRoman = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Roman.otf");

        HelveticaBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Bd.otf");
        txt_search = (EditText) view.findViewById(R.id.txt_search);
        lbl_subjectname = (TextView) view.findViewById(R.id.lbl_subjectname);
        btn_search = (ImageView) view.findViewById(R.id.btn_search);
        cancel_search = (ImageView) view.findViewById(R.id.cancel_search);
        cancel_search.setVisibility(View.GONE);
        swipe_refresh_layout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setColorSchemeColors(Color.BLUE, Color.YELLOW, Color.BLUE);
        txt_subjects = (ListView) view.findViewById(R.id.txt_subjects);

        // Font setting is wrapped so a failure to apply a typeface is only logged and does not
        // stop view creation.
        try {
            txt_search.setTypeface(HelveticaSemiBold);
            lbl_subjectname.setTypeface(HelveticaRoman);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The list is created once per view and is cleared and refilled by each successful load,
        // so every adapter built later wraps this same list.
        subjectModels = new ArrayList<>();
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while a request is in flight does nothing; offline, a toast is shown and
                // no request starts.
                if (!isLoading) {
                    if (PreferenceHelper.isOnline(getActivity())) {
                        Utilities.hideKeyboard(getActivity());
                        // A button tap, unlike a swipe, does not show the spinner by itself, so it
                        // is switched on here; the task's onPostExecute switches it off.
                        if (swipe_refresh_layout != null && !swipe_refresh_layout.isRefreshing())
                            swipe_refresh_layout.setRefreshing(true);
                        new GetTask().execute(txt_search.getText().toString().trim());
                    } else {
                        CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
                    }
                }
            }
        });
        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe gesture has already shown the spinner, so only the offline branch must
                // switch it off; during a load in flight the gesture starts nothing and that
                // load's onPostExecute clears the spinner.
                if (!isLoading) {
                    if (PreferenceHelper.isOnline(getActivity())) {
                        Utilities.hideKeyboard(getActivity());
                        new GetTask().execute(txt_search.getText().toString().trim());
                    } else {
                        swipe_refresh_layout.setRefreshing(false);
                        CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
                    }
                }
            }
        });
        txt_subjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // subjectAdapter stays null until the first successful load, so taps before that
                // do nothing; the tapped subject's subject_id and name go to TestLevelNewActivity
                // only when online.
                if (subjectAdapter != null) {
                    try {
                        SubjectModel subjectModel = (SubjectModel) subjectAdapter.getItem(position);
                        if (subjectModel != null) {
                            if (PreferenceHelper.isOnline(getActivity())){
                                Intent intent = new Intent(getActivity(), TestLevelNewActivity.class);
                                intent.putExtra("subject_id",subjectModel.subject_id);
                                intent.putExtra("name",subjectModel.name);
                                startActivity(intent);
                            } else {
                                CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        txt_search.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed, and it is routed through the
                // search button so it passes the same isLoading and online checks; other actions
                // return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    btn_search.callOnClick();
                    handled = true;
                }
                return handled;
            }
        });
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The first load skips the isLoading and online checks; showLoader is still false, so no
        // progress dialog appears, only the spinner that onPreExecute turns on because isFirstLoad
        // is true.
        new GetTask().execute(txt_search.getText().toString().trim());
        return view;
    }
    /**
     * Starts false, becomes true at the start of every onPostExecute, and is reset to false by
     * Reload.
     */
    boolean showLoader = false;

    /**
     * Refreshes with the current search text without checking isLoading or connectivity, and does
     * nothing once the fragment is detached; clearing showLoader keeps the progress dialog off for
     * this load.
     */
    public void Reload() {
        if (getActivity() != null) {
            swipe_refresh_layout.setRefreshing(true);
            showLoader = false;
            new GetTask().execute(txt_search.getText().toString().trim());
        }

    }

    /**
     * Holds one request's results: doInBackground fills data, status, status_code and msg on a
     * background thread, and onPostExecute reads them. With the defaults status false and msg
     * empty, any failure before status is read ends in the error dialog with the fallback message.
     */
    private class GetTask extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog;
        JSONArray data;
        boolean status = false;
        int status_code = 0;
        String msg = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
            // The dialog needs both showLoader and isFirstLoad; it cannot be cancelled, so it
            // stays until onPostExecute dismisses it.
            if (showLoader && isFirstLoad) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            if (isFirstLoad && swipe_refresh_layout != null)
                swipe_refresh_layout.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(String... params) {
            JSONObject request = new JSONObject();
            try {
                // Any exception, from the network, a reply that is not JSON or a missing key, is
                // caught and logged, and the fields set before it keep their values. Keys are read
                // in order, so a reply with status true but no code still reaches the list branch,
                // with msg empty and data null.
                request.put("token", loginModel.token);
                request.put("search_txt", params[0]);
                String res = new HttpManager().executePost(PreferenceHelper.SUBJECT_SEARCH, request.toString());
                JSONObject response = new JSONObject(res);
                status = response.getBoolean("status");
                status_code = response.getInt("code");
                msg = response.getString("msg");
                // The data value is read as a string and parsed into a JSONArray; if that parse
                // throws, status may already be true while data stays null.
                data = new JSONArray(response.getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Returns without touching views or dialogs when the fragment is no longer attached to
            // an activity.
            if (getActivity() == null) {
                return;
            }
            // Later loads started by the button or a swipe may show the progress dialog only while
            // isFirstLoad is also true.
            showLoader = true;
            if (swipe_refresh_layout != null && swipe_refresh_layout.isRefreshing())
                swipe_refresh_layout.setRefreshing(false);
            // The list is cleared before parsing, so each load replaces the rows. An item missing
            // any of the five keys throws mid-loop: the items parsed so far stay in subjectModels,
            // no new adapter is set, and the catch shows the exception message.
            if (status) {
                try {
                    subjectModels.clear();
                    // A null data array yields an empty list; for example, status true with an
                    // unparsable data value shows zero rows.
                    for (int i = 0; data != null && i < data.length(); i++) {
                        SubjectModel model = new SubjectModel();
                        JSONObject obj = data.getJSONObject(i);
                        model.subject_id = obj.getString("subject_id");
                        model.name = obj.getString("name");
                        model.round = obj.getLong("round");
                        model.tests = obj.getLong("tests");
                        model.ques = obj.getLong("ques");
                        subjectModels.add(model);
                    }
                    // A new adapter is set on every successful load, and the item click listener
                    // reads from whichever adapter was set last.
                    subjectAdapter = new SubjectAdapter(getActivity(), R.layout.history_layout, subjectModels);
                    txt_subjects.setAdapter(subjectAdapter);
                    subjectAdapter.notifyDataSetChanged();
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    e.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(e.getMessage());
                    builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    // getButton returns the button only after show(), which is why the colour is
                    // set after the dialog is shown.
                    b.setTextColor(Color.parseColor("#37367C"));

                }
            } else {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The server message is shown when present; a null or empty msg falls back to the
                // generic text.
                builder.setMessage(msg == null || msg.length() <= 0 ? "Unable to process, Please try again." : msg);
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // After the dialog closes, codes 1001 and 1002 send the user to the login
                        // screen; any other code only closes the dialog.
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setTextColor(Color.parseColor("#37367C"));
            }
            // Cleared last, after either branch, so new searches and refreshes are accepted again
            // and later loads no longer count as the first load.
            isLoading = false;
            isFirstLoad = false;
        }
    }
}
