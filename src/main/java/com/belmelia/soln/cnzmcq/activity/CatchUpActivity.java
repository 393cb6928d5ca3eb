/*
 * Lists per-subject test progress for the user next to that of other students, and refreshes it on
 * a swipe. onCreate checks the stored login, binds catchUpModels to CatchUpAdapter and starts a
 * GetTask; each pull to refresh starts another one unless a load is already running. GetTask
 * rebuilds the shared list in place and notifies the adapter. It shows a blocking dialog on the
 * first load only and relies on the swipe spinner after that. Failures end in an alert whose Ok
 * returns to login for codes 1001 and 1002.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.adapter.CatchUpAdapter;
import com.belmelia.soln.cnzmcq.model.CatchUpModel;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per subject, the tests the user has given against those given by the other students.
 */
public class CatchUpActivity extends AppCompatActivity {

    private Context context;
    private LoginModel loginModel;
    private SwipeRefreshLayout swipe_refresh_layout;
    private ListView txt_catch_up;
    /**
     * The adapter holds this same list object, so it is cleared and refilled, never replaced.
     */
    private ArrayList<CatchUpModel> catchUpModels;
    private CatchUpAdapter catchUpAdapter;
    /**
     * isFirstLoad limits the blocking dialog to the first request. isLoading stops a pull from
     * starting a second request while one runs.
     */
    private boolean isFirstLoad = true, isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catch_up);
        context = this;

        loginModel = PreferenceHelper.isLogin(context);
        if (loginModel == null) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        swipe_refresh_layout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setColorSchemeColors(Color.BLUE, Color.YELLOW, Color.BLUE);
        txt_catch_up = (ListView) findViewById(R.id.txt_catch_up);

        catchUpModels = new ArrayList<>();
        catchUpAdapter = new CatchUpAdapter(context, R.layout.catch_up_layout, catchUpModels);
        txt_catch_up.setAdapter(catchUpAdapter);

        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during a running load is ignored. The spinner keeps turning until that
                // load's onPostExecute stops it.
                if (!isLoading) {
                    if (PreferenceHelper.isOnline(context)) {
                        new GetTask().execute();
                    } else {
                        // Offline, no task will run to stop the spinner, so it is stopped here.
                        swipe_refresh_layout.setRefreshing(false);
                        CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                    }
                }
            }
        });

        new GetTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class GetTask extends AsyncTask<Void, Void, Void> {
        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONArray data;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
            // Later loads show only the swipe spinner, so the list stays usable while it
            // refreshes.
            if (isFirstLoad) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject req = new JSONObject();
            try {
                req.put("token", loginModel.token);
                String str = new HttpManager().executePost(PreferenceHelper.CATCH_UP, req.toString());
                JSONObject obj = new JSONObject(str);
                status = obj.getBoolean("status");
                status_code = obj.getInt("code");
                msg = obj.getString("msg");
                data = obj.getJSONArray("data");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Both indicators are cleared and both flags reset before the answer is checked, even
            // when it failed, so the next pull can retry.
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }
            if (swipe_refresh_layout.isRefreshing()) {
                swipe_refresh_layout.setRefreshing(false);
            }
            isFirstLoad = false;
            isLoading = false;

            String popup_msg = null;
            if (status) {
                try {
                    catchUpModels.clear();
                    // A null data array leaves the list empty instead of raising an error.
                    for (int i = 0; data != null && i < data.length(); i++) {
                        CatchUpModel model = new CatchUpModel();
                        JSONObject object = data.getJSONObject(i);
                        model.subject_id = object.getString("subject_id");
                        model.subject_name = object.getString("subject_name");
                        model.total_test = object.getLong("total_test");
                        model.my_given = object.getLong("my_given");
                        model.my_pending = object.getLong("my_pending");
                        // Percentages arrive as strings and are parsed as floats. A non-numeric
                        // value throws, and its message becomes the popup, with the list left
                        // cleared or partly filled.
                        model.my_percentage = Float.parseFloat(object.getString("my_percentage"));
                        model.other_given = object.getLong("other_given");
                        model.other_pending = object.getLong("other_pending");
                        model.other_percentage = Float.parseFloat(object.getString("other_percentage"));
                        catchUpModels.add(model);
                    }
                    catchUpAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                    popup_msg = e.getMessage();
                }
            } else {
                popup_msg = (msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.";
            }

            // One alert covers both a server failure and a parse error, and it is skipped once the
            // activity is finishing. For any code other than 1001 or 1002, Ok only dismisses the
            // alert and the screen stays open.
            if (popup_msg != null && !isFinishing()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setMessage(popup_msg);
                alertDialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
                AlertDialog alertDialog1 = alertDialog.create();
                alertDialog1.show();
                alertDialog1.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
            }
        }
    }
}
