/*
 * Collects a star rating and an optional comment for one exam and posts them, with the stored
 * login token, to the rating endpoint on a background AsyncTask. onCreate checks the saved login
 * and wires the send button. That button starts SendTask only when a rating is set and the device
 * is online. SendTask shows a blocking progress dialog, posts the JSON and, on success, replaces
 * the whole task with the dashboard. On failure it shows the server message, and two status codes
 * send the user back to login.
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import org.json.JSONObject;

/**
 * Rates a freshly submitted exam with stars and a comment, then returns to the dashboard.
 */
public class FeedbackActivity extends AppCompatActivity {

    private Context context;
    /**
     * Saved session whose token goes into the request; it is null only when onCreate redirected to
     * login.
     */
    private LoginModel loginModel;
    /**
     * Exam being rated, read from the "exam_id" extra; it is null if the starting intent did not
     * carry that extra.
     */
    private String exam_id;

    private RatingBar rating_bar;
    private EditText txt_comment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        context = this;

        // With no saved login, the whole task is cleared and login opened; the return comes before
        // any view or listener is set up, since the rest of the screen needs loginModel.token.
        loginModel = PreferenceHelper.isLogin(context);
        if (loginModel == null) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        exam_id = getIntent().getStringExtra("exam_id");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView lbl_title = (TextView) findViewById(R.id.lbl_title);
        rating_bar = (RatingBar) findViewById(R.id.rating_bar);
        txt_comment = (EditText) findViewById(R.id.txt_comment);
        Button btn_send = (Button) findViewById(R.id.btn_send);

        try {
            lbl_title.setTypeface(Utilities.HelveticaSemiBold);
            txt_comment.setTypeface(Utilities.HelveticaRoman);
            btn_send.setTypeface(Utilities.HelveticaRoman);
        } catch (Exception e) {
            e.printStackTrace();
        }

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A RatingBar at zero means no star was chosen, so nothing is sent and the user is
                // prompted instead.
                if (rating_bar.getRating() <= 0) {
                    CustomToast.Make(context, "Please rate the test.");
                } else if (PreferenceHelper.isOnline(context)) {
                    Utilities.hideKeyboard(FeedbackActivity.this);
                    // The float rating is truncated to an int, so 4.5 stars is sent as 4; the
                    // comment is trimmed, so whitespace-only input is sent as an empty string.
                    new SendTask((int) rating_bar.getRating(), txt_comment.getText().toString().trim()).execute();
                } else {
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screen that started this one has finished, so leaving goes to the dashboard.
     */
    @Override
    public void onBackPressed() {
        // Back and the toolbar Up button (via onOptionsItemSelected) both end up here.
        GoToDashboard();
    }

    /**
     * CLEAR_TASK with NEW_TASK drops every activity in the task, so the dashboard becomes the only
     * screen and Back from it cannot return here.
     */
    private void GoToDashboard() {
        Intent intent = new Intent(context, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Runs one submission: onPreExecute and onPostExecute run on the UI thread and doInBackground
     * runs off it, with the response passed between them through the status, status_code and msg
     * fields.
     */
    private class SendTask extends AsyncTask<Void, Void, Void> {

        /**
         * These defaults stay in place when the request or the parse throws, so a failed call ends
         * in the error dialog with the generic text.
         */
        boolean status = false;
        int status_code = 0;
        String msg = "";
        int rating;
        String message;
        ProgressDialog progressDialog;

        SendTask(int rating, String message) {
            this.rating = rating;
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject sendObj = new JSONObject();
            try {
                sendObj.put("token", loginModel.token);
                sendObj.put("exam_id", exam_id);
                sendObj.put("rating", rating);
                sendObj.put("message", message);
                // Any exception from the post or the JSON parse is caught below, leaving status
                // false unless it had already been read.
                String response = new HttpManager().executePost(PreferenceHelper.RATE_EXAM, sendObj.toString());

                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.getBoolean("status");
                status_code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Guarded so a task that ends after the activity has started finishing does not touch
            // the dialog.
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }

            if (status) {
                GoToDashboard();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                // A missing or empty server message falls back to a generic retry text.
                if (msg != null && msg.length() > 0) {
                    builder.setMessage(msg);
                } else {
                    builder.setMessage("Unable to process, Please try again.");
                }
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Codes 1001 and 1002 from the response's "code" field open a cleared
                        // login task; any other code only closes the dialog and leaves the form
                        // for another try.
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
                // The colour is set after show(), because getButton returns the button only once
                // the dialog has been shown.
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
            }
        }
    }
}
