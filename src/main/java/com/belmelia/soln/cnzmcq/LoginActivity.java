/*
 * Decides where the app starts and signs the user in. onCreate sends an offline device to
 * NoInternetActivity, then forwards a stored login through OpenNext, and builds the form only when
 * neither applies. While the IS_FIRST_LAUNCH flag is unset, SplashTask fetches test and member
 * counts and shows the intro pager; otherwise the form shows at once. A valid form submit runs
 * LoginTask, which on success stores the login JSON under the "global" preference, starts SendID
 * and hands over to OpenNext. OpenNext records a usage entry, starts both sync services and opens
 * the level or dashboard screen.
 */
package com.belmelia.soln.cnzmcq;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.belmelia.soln.cnzmcq.activity.DashboardActivity;
import com.belmelia.soln.cnzmcq.activity.LevelActivity;
import com.belmelia.soln.cnzmcq.activity.NoInternetActivity;
import com.belmelia.soln.cnzmcq.adapter.SliderAdapter;
import com.belmelia.soln.cnzmcq.database.DbAppUsage;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.belmelia.soln.cnzmcq.service.app_use_sync;
import com.belmelia.soln.cnzmcq.service.notification_sync;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONObject;

/**
 * Launcher: sends a stored login on, shows the intro pages on the first launch, otherwise the
 * email/mobile login form.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Both hold this activity, so the anonymous click listener and the inner tasks can use it for
     * dialogs, toasts, preferences and intents.
     */
    private Context context;
    private Activity activity;

    /**
     * onCreate makes one of these visible: the form directly when the intro has already run, or
     * the intro once SplashTask finishes.
     */
    private View layout_intro, layout_form;
    private ViewPager intro_pager;
    private CircleIndicator intro_indicator;
    private TextView lbl_title;
    private EditText txt_username, txt_password;
    private Button btn_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first, ahead of the typeface calls below that read Utilities fields.
        Utilities.init(this);

        context = this;
        activity = this;

        // An offline launch goes to NoInternetActivity with this class's name as the className
        // extra and closes this screen. The return keeps the rest of onCreate from running on a
        // finishing activity.
        if (!PreferenceHelper.isOnline(context)) {
            Intent intent = new Intent(context, NoInternetActivity.class);
            intent.putExtra("className", LoginActivity.class.getName());
            startActivity(intent);
            finish();
            return;
        }

        // A non-null model means a login is already stored, so the user skips the form and
        // setContentView is never called.
        LoginModel loginModel = PreferenceHelper.isLogin(context);
        if (loginModel != null) {
            OpenNext(loginModel);
            return;
        }

        setContentView(R.layout.activity_login);

        layout_intro = findViewById(R.id.layout_intro);
        layout_form = findViewById(R.id.layout_form);
        intro_pager = (ViewPager) findViewById(R.id.intro_pager);
        intro_indicator = (CircleIndicator) findViewById(R.id.intro_indicator);
        lbl_title = (TextView) findViewById(R.id.lbl_title);
        txt_username = (EditText) findViewById(R.id.txt_username);
        txt_password = (EditText) findViewById(R.id.txt_password);
        btn_login = (Button) findViewById(R.id.btn_login);

        lbl_title.setTypeface(Utilities.HelveticaBold);
        txt_username.setTypeface(Utilities.HelveticaRoman);
        txt_password.setTypeface(Utilities.HelveticaRoman);
        btn_login.setTypeface(Utilities.HelveticaSemiBold);

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is trimmed but the password is taken exactly as typed, so leading
                // or trailing spaces stay part of it.
                String username = txt_username.getText().toString().trim();
                String password = txt_password.getText().toString();
                if (username.length() == 0 || password.length() == 0) {
                    CustomToast.Make(context, "Please enter your email or mobile number and password.");
                    return;
                }
                // Any '@' or any letter marks the input as an email; only input with neither is
                // treated as a mobile number. For example, "abc123" is judged an email and must
                // match EMAIL_VALIDATION_PATTERN, while "9876543210" must match
                // MOBILE_VALIDATION_PATTERN.
                boolean isEmail = username.contains("@") || username.matches(".*[a-zA-Z].*");
                if (isEmail && !PreferenceHelper.EMAIL_VALIDATION_PATTERN.matcher(username).matches()) {
                    CustomToast.Make(context, "Please enter a valid email address.");
                    return;
                }
                if (!isEmail && !PreferenceHelper.MOBILE_VALIDATION_PATTERN.matcher(username).matches()) {
                    CustomToast.Make(context, "Please enter a valid mobile number.");
                    return;
                }
                // Connectivity is checked again at submit time because the check in onCreate only
                // reflects the state at launch.
                if (!PreferenceHelper.isOnline(context)) {
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                    return;
                }
                Utilities.hideKeyboard(activity);
                // The detected kind becomes the JSON key, email_id or mobile_no, under which
                // LoginTask sends the username.
                new LoginTask(isEmail ? "email_id" : "mobile_no", username, password).execute();
            }
        });

        // An unset flag means the intro has not been shown yet. SplashTask sets it when it
        // finishes, so every later launch without a stored login goes straight to the form.
        if (!PreferenceHelper.getBooleanPreferenceValue(context, PreferenceHelper.IS_FIRST_LAUNCH)) {
            new SplashTask().execute();
        } else {
            layout_form.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared exit for a stored login and a fresh one. It logs app use against the token, starts
     * the two sync services, picks the next screen and finishes this one so Back does not return
     * to login.
     */
    private void OpenNext(LoginModel loginModel) {
        DbAppUsage dbAppUsage = new DbAppUsage(context);
        dbAppUsage.checkDB();
        dbAppUsage.NewEntry(loginModel.token);
        startService(new Intent(context, app_use_sync.class));
        startService(new Intent(context, notification_sync.class));
        Intent intent;
        // A level id of zero or below on either part means no level has been chosen. For example,
        // main 3 with sub 0 still goes to LevelActivity; only both above zero reach
        // DashboardActivity.
        if (loginModel.main_level_id <= 0 || loginModel.sub_level_id <= 0) {
            intent = new Intent(context, LevelActivity.class);
        } else {
            intent = new Intent(context, DashboardActivity.class);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Fetches the counts shown on the intro pages behind a non-cancelable dialog. A failed
     * request, a parse error or a false status leaves both counts at 0, and the intro is shown
     * anyway.
     */
    private class SplashTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        long tests = 0, members = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The request body is an empty JSON object; only the endpoint matters.
                String returnData = new HttpManager().executePost(PreferenceHelper.SPLASH_SCREEN, new JSONObject().toString());
                JSONObject splashJson = new JSONObject(returnData);
                if (splashJson.getBoolean("status")) {
                    // The data field arrives as a JSON string, which is parsed again into an
                    // object before the counts are read.
                    JSONObject data = new JSONObject(splashJson.getString("data"));
                    tests = data.getLong("tests");
                    members = data.getLong("members");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // The flag is set whether or not the request succeeded, so the intro pages appear on
            // one launch only.
            PreferenceHelper.setPreferenceValue(context, PreferenceHelper.IS_FIRST_LAUNCH, true);
            intro_pager.setAdapter(new SliderAdapter(context, getSupportFragmentManager(), tests, members));
            intro_indicator.setViewPager(intro_pager);
            layout_intro.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the credentials with the current Firebase token and keeps the raw data string for
     * onPostExecute. If the request or parse throws, status stays false, so the user sees whatever
     * msg was read or the generic retry text.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        String key, username, password;

        boolean status = false;
        String msg = "";
        String data;

        LoginTask(String key, String username, String password) {
            this.key = key;
            this.username = username;
            this.password = password;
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
        protected Void doInBackground(Void... params) {
            JSONObject json = new JSONObject();
            try {
                json.put(key, username);
                json.put("password", password);
                // This token may be null at this point. SendID posts it again after login, and
                // only when it is non-empty.
                json.put("firebase_id", FirebaseInstanceId.getInstance().getToken());
                String returnData = new HttpManager().executePost(PreferenceHelper.LOG_IN, json.toString());
                JSONObject loginJson = new JSONObject(returnData);
                // Keys are read in order, so a missing key throws and leaves the fields after it
                // at their defaults.
                status = loginJson.getBoolean("status");
                msg = loginJson.getString("msg");
                data = loginJson.getString("data");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (status) {
                try {
                    Gson gson = new Gson();
                    // The data string is mapped onto LoginModel. A null avtar becomes an empty
                    // string and a null attempts list becomes an empty list before storing, so the
                    // saved JSON always carries both.
                    LoginModel loginModel = gson.fromJson(data, LoginModel.class);
                    if (loginModel.avtar == null) {
                        loginModel.avtar = "";
                    }
                    if (loginModel.attempts == null) {
                        loginModel.attempts = new ArrayList<>();
                    }
                    // commit() writes synchronously, so the login is on disk before OpenNext
                    // starts the services and the next screen.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString("global", gson.toJson(loginModel)).commit();
                    new SendID(loginModel.token).execute();
                    OpenNext(loginModel);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CustomToast.Make(context, "Unable to process, Please try again.");
                }
            } else {
                CustomToast.Make(context, (msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.");
            }
        }
    }

    /**
     * Static, so it keeps no reference to the activity that OpenNext finishes right after starting
     * it. It pairs the session token with the current Firebase token and ignores the response.
     * Nothing is sent when the Firebase token is null or empty.
     */
    private static class SendID extends AsyncTask<Void, Void, Void> {
        String token;

        SendID(String token) {
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String firebase_id = FirebaseInstanceId.getInstance().getToken();
                if (firebase_id != null && firebase_id.length() > 0) {
                    JSONObject object = new JSONObject();
                    object.put("token", token);
                    object.put("firebase_id", firebase_id);
                    new HttpManager().executePost(PreferenceHelper.FIREBASE, object.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
