/*
 * Binds the navigation drawer inside a host activity's DrawerLayout. The constructor styles the
 * header and the menu items and fills the header from the stored login. It then listens for local
 * profile broadcasts until the drawer detaches. A tap closes the drawer and goes through Open,
 * which either starts a screen or runs PostTask for share and logout. While is_on_exam_screen is
 * set, every item except share first asks for confirmation. On Yes, examModel is written to the
 * local exam table, and the exam screen is finished after the next screen starts.
 */
package com.belmelia.soln.cnzmcq.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.activity.CityChartActivity;
import com.belmelia.soln.cnzmcq.activity.DashboardActivity;
import com.belmelia.soln.cnzmcq.activity.HistoryNewActivity;
import com.belmelia.soln.cnzmcq.activity.NotificationsActivity;
import com.belmelia.soln.cnzmcq.activity.ProfileActivity;
import com.belmelia.soln.cnzmcq.database.DbExam;
import com.belmelia.soln.cnzmcq.model.ExamModel;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

/**
 * Wires the nav_drawer layout inside a host's drawer_layout: the header from the stored login and
 * the menu items. On an exam screen, leaving asks first and saves the exam for resuming.
 */
public class NavDrawer implements View.OnClickListener {

    /**
     * Set by the host exam screen. It turns on the leave confirmation and makes Open finish the
     * host after starting another screen.
     */
    public boolean is_on_exam_screen = false;
    public String exam_id;
    /**
     * Written through DbExam.Update when the user confirms leaving; when it is null, nothing is
     * written.
     */
    public ExamModel examModel;

    private Activity activity;
    private Context context;
    private DrawerLayout drawerLayout;

    private CircleImageView nav_avtar;
    private TextView nav_name;

    /**
     * Each id must exist in the drawer layout as a TextView, because the constructor casts, styles
     * and listens on every one of them.
     */
    private static final int[] ITEMS = {R.id.nav_home, R.id.nav_history, R.id.nav_profile,
            R.id.nav_notifications, R.id.nav_city, R.id.nav_share, R.id.nav_logout};

    public NavDrawer(Activity activity, Context context, DrawerLayout drawerLayout) {
        this.activity = activity;
        this.context = context;
        this.drawerLayout = drawerLayout;

        nav_avtar = (CircleImageView) drawerLayout.findViewById(R.id.nav_avtar);
        nav_name = (TextView) drawerLayout.findViewById(R.id.nav_name);
        // The typefaces come from Utilities' static fields, which hold null until Utilities.init
        // has run.
        nav_name.setTypeface(Utilities.HelveticaSemiBold);
        for (int id : ITEMS) {
            TextView item = (TextView) drawerLayout.findViewById(id);
            item.setTypeface(Utilities.HelveticaRoman);
            item.setOnClickListener(this);
        }
        LoadHeader();

        // Both profile broadcasts only reload the header. Unregistering is tied to the drawer
        // layout detaching from its window, not to the activity's lifecycle.
        IntentFilter filter = new IntentFilter(PreferenceHelper.PROFILE_IMAGE_CHANGED);
        filter.addAction(PreferenceHelper.PROFILE_DATA_CHANGED);
        LocalBroadcastManager.getInstance(context).registerReceiver(mProfileChanged, filter);
        drawerLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                LocalBroadcastManager.getInstance(NavDrawer.this.context).unregisterReceiver(mProfileChanged);
            }
        });
    }

    private BroadcastReceiver mProfileChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            LoadHeader();
        }
    };

    /**
     * Joins first and last name, treating null as empty, and trims the joining space, so a login
     * with only first_name set shows it without a trailing space. The avatar goes through Picasso
     * only when its string is longer than one character; otherwise the default avatar is set. With
     * no stored login the header is left unchanged.
     */
    private void LoadHeader() {
        LoginModel loginModel = PreferenceHelper.isLogin(context);
        if (loginModel == null) {
            return;
        }
        nav_name.setText(((loginModel.first_name == null ? "" : loginModel.first_name) + " "
                + (loginModel.last_name == null ? "" : loginModel.last_name)).trim());
        if (loginModel.avtar != null && loginModel.avtar.length() > 1) {
            Picasso.with(context).load(Uri.parse(loginModel.avtar)).placeholder(R.drawable.default_avatar).into(nav_avtar);
        } else {
            nav_avtar.setImageResource(R.drawable.default_avatar);
        }
    }

    @Override
    public void onClick(View view) {
        // The drawer closes before anything else, so it is closed even when the user then answers
        // No.
        drawerLayout.closeDrawer(GravityCompat.START);
        final int id = view.getId();
        // Share never leaves the exam screen, so it skips the confirmation. Off the exam screen,
        // every item opens directly.
        if (!is_on_exam_screen || id == R.id.nav_share) {
            Open(id);
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage("Your answers will be saved and you can resume this test from your history. Leave the test?");
        dialog.setPositiveButton(" Yes ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // The exam is written before Open runs, because Open finishes the exam screen.
                if (examModel != null) {
                    new DbExam(context).Update(examModel);
                }
                Open(id);
            }
        });
        dialog.setNegativeButton(" No ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
        // Button colours are set after show(), because getButton returns null until the dialog has
        // been created.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#37367C"));
    }

    /**
     * Screen items map to an Intent. Home is ignored when the host already is the dashboard;
     * otherwise it reuses an existing dashboard by clearing the activities above it. Items with no
     * Intent (share and logout) need the network and go through PostTask. When offline, a toast is
     * shown and nothing is sent.
     */
    private void Open(int id) {
        Intent intent = null;
        if (id == R.id.nav_home) {
            if (activity instanceof DashboardActivity) {
                return;
            }
            intent = new Intent(context, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else if (id == R.id.nav_history) {
            intent = new Intent(context, HistoryNewActivity.class);
        } else if (id == R.id.nav_profile) {
            intent = new Intent(context, ProfileActivity.class);
        } else if (id == R.id.nav_notifications) {
            intent = new Intent(context, NotificationsActivity.class);
        } else if (id == R.id.nav_city) {
            intent = new Intent(context, CityChartActivity.class);
        }
        if (intent != null) {
            activity.startActivity(intent);
            // On the exam screen the host is finished, so it does not stay in the back stack
            // behind the new screen.
            if (is_on_exam_screen) {
                activity.finish();
            }
            return;
        }
        if (!PreferenceHelper.isOnline(context)) {
            CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
            return;
        }
        new PostTask(id == R.id.nav_share ? PreferenceHelper.SHARE_TEXT : PreferenceHelper.LOGOUT).execute();
    }

    /**
     * Clears the stored login and cache, then starts the login screen in a new task that replaces
     * the whole back stack, so Back cannot return to a logged-in screen.
     */
    private void Logout() {
        PreferenceHelper.removeLogin(context);
        PreferenceHelper.clearCache(context);
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Posts the token to SHARE_TEXT (then offers the text to share) or to LOGOUT.
     */
    private class PostTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        String url;

        /**
         * These result fields are filled on the background thread and read in onPostExecute. They
         * keep these defaults when the request or the parsing throws, which leads to the generic
         * failure toast.
         */
        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;

        PostTask(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                LoginModel loginModel = PreferenceHelper.isLogin(context);
                JSONObject json = new JSONObject();
                // With no stored login, putting a null value leaves the token key out of the body.
                json.put("token", loginModel == null ? null : loginModel.token);
                String returnData = new HttpManager().executePost(url, json.toString());
                JSONObject result = new JSONObject(returnData);
                status = result.getBoolean("status");
                status_code = result.getInt("code");
                msg = result.getString("msg");
                // data arrives as a string holding JSON and is parsed a second time. If this step
                // throws, status, code and msg still keep the values read above.
                data = new JSONObject(result.getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // Codes 1001 and 1002 are grouped as expired. A logout request with one of them still
            // clears the local login. Any other request with one of them shows the toast and then
            // sends the user to the login screen.
            boolean expired = status_code == 1001 || status_code == 1002;
            if (url.equals(PreferenceHelper.LOGOUT) && (status || expired)) {
                Logout();
            } else if (status && data != null && data.has("text")) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, data.optString("text"));
                activity.startActivity(Intent.createChooser(share, "Share via"));
            } else {
                // Shows the server's msg when it is non-empty, otherwise a generic message.
                CustomToast.Make(context, (msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.");
                if (expired) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        }
    }
}
