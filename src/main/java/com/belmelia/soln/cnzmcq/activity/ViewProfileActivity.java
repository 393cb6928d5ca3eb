/*
 * Loads another student's profile, chosen by the "student_id" extra, and shows it only once the
 * whole response has parsed. onCreate checks the saved login, binds the views and starts GetTask.
 * GetTask blocks with a progress dialog, posts the token and student id, and fills the name,
 * level, city, avatar, a summary line and a completion list from the response. Any failure, from
 * the server or from parsing, ends in a dialog whose Ok closes this screen, and two status codes
 * open login first.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.adapter.CompletionAdapter;
import com.belmelia.soln.cnzmcq.model.LegerboardPerformanceModel;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Another student's profile, with that student's test completion beside the user's own.
 */
public class ViewProfileActivity extends AppCompatActivity {

    private Context context;
    private LoginModel loginModel;
    /**
     * Profile to show, from the "student_id" extra and sent to the server as given.
     */
    private String student_id;

    /**
     * Made visible only after every field of a response has parsed, at the end of onPostExecute's
     * success path.
     */
    private LinearLayout layout_container;
    private ImageView txt_avtar;
    private TextView txt_name, txt_level, txt_city, txt_details, lbl_progress;
    private ListView txt_performance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_profile);
        context = this;

        // With no saved login, the task is cleared and login opened; returning here keeps GetTask
        // from running with a null token.
        loginModel = PreferenceHelper.isLogin(context);
        if (loginModel == null) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        student_id = getIntent().getStringExtra("student_id");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        layout_container = (LinearLayout) findViewById(R.id.layout_container);
        txt_avtar = (ImageView) findViewById(R.id.txt_avtar);
        txt_name = (TextView) findViewById(R.id.txt_name);
        txt_level = (TextView) findViewById(R.id.txt_level);
        txt_city = (TextView) findViewById(R.id.txt_city);
        txt_details = (TextView) findViewById(R.id.txt_details);
        lbl_progress = (TextView) findViewById(R.id.lbl_progress);
        txt_performance = (ListView) findViewById(R.id.txt_performance);

        try {
            txt_name.setTypeface(Utilities.HelveticaSemiBold);
            txt_level.setTypeface(Utilities.HelveticaRoman);
            txt_city.setTypeface(Utilities.HelveticaRoman);
            txt_details.setTypeface(Utilities.HelveticaRoman);
            lbl_progress.setTypeface(Utilities.HelveticaSemiBold);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Loads at once; there is no retry, because every error path closes the screen.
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
        JSONObject data;
        ProgressDialog progressDialog;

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
                sendObj.put("student_id", student_id);
                String response = new HttpManager().executePost(PreferenceHelper.VIEW_PROFILE, sendObj.toString());

                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.getBoolean("status");
                status_code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");
                // A request or parse error leaves status false, or leaves data null after status
                // was read; either way onPostExecute builds an error message.
                data = jsonObject.getJSONObject("data");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Not dismissed once the activity is finishing.
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }

            // Non-null marks a failure: it holds the server's message, the generic text, or the
            // message of a parse exception.
            String error = null;
            if (status) {
                try {
                    String name = data.getString("name");
                    txt_name.setText(name);
                    lbl_progress.setText("Tests completed (red: " + name + ", blue: you)");
                    txt_level.setText(data.getString("main_level_name") + " " + data.getString("sub_level_name"));
                    txt_city.setText(data.getString("city"));
                    // A rank of 0 or less is shown as "N/A": 12 gives "Rank #12" and 0 gives "Rank
                    // #N/A".
                    long rank_no = data.getLong("rank_no");

                    String avtar = data.getString("avtar");
                    // An avatar string of length 0 or 1 is skipped and the view keeps its layout
                    // image; otherwise Picasso loads it cropped to an oval, showing default_avatar
                    // until it arrives.
                    if (avtar.length() > 1) {
                        Picasso.with(context).load(Uri.parse(avtar)).placeholder(R.drawable.default_avatar)
                                .transform(new RoundedTransformationBuilder().oval(true).build()).into(txt_avtar);
                    }

                    ArrayList<LegerboardPerformanceModel> performanceModels = new ArrayList<>();
                    JSONArray performance = data.getJSONArray("performance");
                    // Completed-test count for the summary line.
                    long tests = 0;
                    for (int i = 0; i < performance.length(); i++) {
                        JSONObject obj = performance.getJSONObject(i);
                        LegerboardPerformanceModel model = new LegerboardPerformanceModel();
                        model.name = obj.getString("name");
                        model.is_self = obj.getBoolean("is_self");
                        model.rank_no = obj.getLong("rank_no");
                        model.total_tests = obj.getLong("total_tests");
                        model.test_completed = obj.getLong("test_completed");
                        model.test_pending = obj.getLong("test_pending");
                        // percentage arrives as a string; a non-numeric value throws
                        // NumberFormatException, which aborts the whole display and shows its
                        // message.
                        model.percentage = Float.parseFloat(obj.getString("percentage"));
                        model.best_time = obj.getString("best_time");
                        model.best_score = obj.getString("best_score");
                        performanceModels.add(model);
                        // Sums test_completed over the rows whose is_self equals the response's
                        // top-level is_self. For example, a top-level false with rows (true, 5)
                        // and (false, 3) gives tests = 3, shown as "3 tests"; exactly 1 shows "1
                        // test".
                        if (model.is_self == data.getBoolean("is_self")) tests += model.test_completed;
                    }
                    // For example, rank 4, three tests and best_score "80" give "Rank #4  |  3
                    // tests  |  Best score 80".
                    txt_details.setText("Rank #" + (rank_no > 0 ? String.valueOf(rank_no) : "N/A") + "  |  " + tests
                            + (tests == 1 ? " test" : " tests") + "  |  Best score " + data.getString("best_score"));
                    txt_performance.setAdapter(new CompletionAdapter(context, R.layout.completion_layout, performanceModels));
                    layout_container.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    error = e.getMessage();
                }
            } else {
                error = (msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.";
            }

            if (error != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Not cancelable, so the dialog can only be left through Ok and its finish().
                builder.setCancelable(false);
                builder.setMessage(error);
                // Ok always closes this screen, since nothing was filled in; codes 1001 and 1002
                // start a cleared login task first.
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                        finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
            }
        }
    }
}
