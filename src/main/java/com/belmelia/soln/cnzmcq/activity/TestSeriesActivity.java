/*
 * Shows one test-series product's current paper and walks the user through four steps: fetch the
 * question paper, save a link to their scanned answers, fetch the suggested answers and fetch the
 * checked copy. onCreate sends users with no saved login to LoginActivity and closes when no
 * product_id extra is passed; otherwise DrawerAction builds the toolbar, Init wires the views and
 * starts GetTask, which posts the token and product id, parses the reply into paperViewModel and
 * calls LoadData. LoadData decides from the first paper's countdown fields which steps and buttons
 * to show, and schedules a reload for the next start or end moment. The download buttons pass
 * through a runtime storage permission check before DownloadDriveFile saves the file locally and
 * opens it in a viewer, while UploadTask submits the answer link and then reloads. paperViewModel
 * and paperModel are shared by the five step buttons and both tasks, so those do nothing useful
 * until a load has succeeded.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.DownloadDriveModel;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.PaperModel;
import com.belmelia.soln.cnzmcq.model.PaperViewModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestSeriesActivity extends AppCompatActivity {

    /**
     * Saved session read in onCreate; its token goes into every GetTask and UploadTask request,
     * and onCreate returns before any setup when it is null.
     */
    private LoginModel loginModel;
    private Context context;
    private Activity activity;

    /**
     * Custom action-bar view built in DrawerAction; its active_online_user label is rewritten by
     * mActiveUserOnline whenever the online-count broadcast arrives.
     */
    private View onlineView;
    private TextView active_online_user;


    private LinearLayout layout_container;
    private SwipeRefreshLayout swipe_refresh_layout;
    private CircleImageView txt_avtar;
    private TextView txt_subject, txt_product;
    private TextView  txt_no_paper;
    private LinearLayout layout_no_paper;
    private TextView lbl_que_paper, lbl_scanned_copy, lbl_suggested, lbl_checked;
    private TextView txt_paper_remark, txt_scan_remark, txt_suggested_remark, txt_checked_remark;

    private ImageView image_step_1, image_step_2, image_step_3, image_step_4;
    private LinearLayout layout_peper_steps;
    private ImageView btn_paper_download;
    private LinearLayout btn_upload;
    private ImageView btn_ans_download;
    private ImageView btn_suggested;
    private ImageView btn_checked;

    /**
     * Read from the launching intent's extras; onCreate finishes the activity when it is null or
     * empty, so both tasks can send it without checking.
     */
    private String product_id;

    /**
     * Notification menu item, assigned only in onCreateOptionsMenu; it stays null until the menu
     * is built, which is why the push receiver checks it before redrawing the icon.
     */
    private MenuItem menuItem2;
    /**
     * Redraws the notification icon with the unread count carried in the broadcast's count extra,
     * falling back to 0 when that extra is absent; a broadcast with no extras at all is ignored.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.belmelia.soln.cnzmcq.pushNotification")) {
                Bundle b = intent.getExtras();
                if (b == null) return;

                long count = intent.getLongExtra("count", 0);
                if(menuItem2 != null) {
                    menuItem2.setIcon(Utilities.convertLayoutToImage(context, count));
                }
            }
        }
    };

    /**
     * Takes the online count from preferences rather than from the intent, so the extras bundle
     * only serves as a presence check; the label is updated only once DrawerAction has created it.
     */
    private BroadcastReceiver mActiveUserOnline = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.belmelia.soln.cnzmcq.ActiveOnlineChanged")) {
                Bundle b = intent.getExtras();
                if (b == null) return;

                long count =  PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT);
                if(active_online_user != null) {
                    active_online_user.setText(String.valueOf(count));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_series);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        context = this;
        activity = this;

        // Without a saved session the login screen is opened with flags that clear the task, so
        // Back cannot return here, and the early return skips every later step of setup.
        loginModel = PreferenceHelper.isLogin(context);
        if (loginModel == null) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        Bundle b = getIntent().getExtras();
        if (b != null) {
            product_id = b.getString("product_id");
        }

        // An empty product id is treated the same as a missing one, because every server request
        // in this class needs it.
        if (product_id == null || product_id.length() == 0) {
            finish();
            return;
        }

        // DrawerAction has to run before Init so the action bar and its custom view exist; Init
        // ends by starting the first GetTask.
        DrawerAction();
        Init();
    }

    /**
     * Installs the toolbar as the action bar with an up arrow and puts the online-user counter in
     * it as a custom view, seeded from the count stored in preferences.
     */
    private void DrawerAction() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Inflated with a null parent, so the WRAP_CONTENT layout params are supplied separately
        // through setCustomView below.
        onlineView = getLayoutInflater().inflate(R.layout.active_online_layout, null);
        active_online_user = (TextView) onlineView.findViewById(R.id.active_online_user);

        long count =  PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT);
        active_online_user.setText(String.valueOf(count));

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        getSupportActionBar().setCustomView(onlineView, params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like Back; the notification item opens NotificationsActivity only
        // when PreferenceHelper reports a connection, and shows the no-internet toast otherwise.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_notifications:
                if (PreferenceHelper.isOnline(context)) {
                    startActivity(new Intent(context, NotificationsActivity.class));
                } else {
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back and the toolbar home arrow both end here and simply finish this screen.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept in a field so later push broadcasts can redraw its icon.
        menuItem2 = (MenuItem)menu.findItem(R.id.action_notifications);

        // The first badge comes from the count stored in preferences, because the push receiver
        // can only update the icon after this item exists.
        long count =  PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.PUSH_NOTIFICATION_COUNT);
        menuItem2.setIcon(Utilities.convertLayoutToImage(context, count));

        return true;
    }

    /**
     * Looks up every view once, applies fonts, attaches the refresh and step-button listeners,
     * registers both local broadcast receivers and starts the first load.
     */
    private void Init() {
        layout_container = (LinearLayout) findViewById(R.id.layout_container);
        // The main content stays hidden until GetTask parses a successful reply and makes it
        // visible.
        layout_container.setVisibility(View.GONE);

        swipe_refresh_layout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        txt_avtar = (CircleImageView) findViewById(R.id.txt_avtar);
        txt_subject = (TextView) findViewById(R.id.txt_subject);
        txt_product = (TextView) findViewById(R.id.txt_product);

        layout_no_paper = (LinearLayout) findViewById(R.id.layout_no_paper);
        txt_no_paper = (TextView) findViewById(R.id.txt_no_paper);

        layout_peper_steps = (LinearLayout) findViewById(R.id.layout_peper_steps);
        btn_paper_download = (ImageView) findViewById(R.id.btn_paper_download);
        txt_paper_remark = (TextView) findViewById(R.id.txt_paper_remark);
        txt_scan_remark = (TextView) findViewById(R.id.txt_scan_remark);
        txt_suggested_remark = (TextView) findViewById(R.id.txt_suggested_remark);
        txt_checked_remark = (TextView) findViewById(R.id.txt_checked_remark);

        lbl_que_paper = (TextView) findViewById(R.id.lbl_que_paper);
        lbl_scanned_copy = (TextView) findViewById(R.id.lbl_scanned_copy);
        lbl_suggested = (TextView) findViewById(R.id.lbl_suggested);
        lbl_checked = (TextView) findViewById(R.id.lbl_checked);

        btn_upload = (LinearLayout) findViewById(R.id.btn_upload);
        btn_ans_download = (ImageView) findViewById(R.id.btn_ans_download);
        btn_suggested = (ImageView) findViewById(R.id.btn_suggested);
        btn_checked = (ImageView) findViewById(R.id.btn_checked);

        image_step_1 = (ImageView) findViewById(R.id.image_step_1);
        image_step_2 = (ImageView) findViewById(R.id.image_step_2);
        image_step_3 = (ImageView) findViewById(R.id.image_step_3);
        image_step_4 = (ImageView) findViewById(R.id.image_step_4);

        // A failure while applying fonts is printed and setup continues, so missing typefaces do
        // not stop the screen from loading.
        try {
            txt_subject.setTypeface(Utilities.HelveticaSemiBold);
            txt_product.setTypeface(Utilities.HelveticaRoman);
            txt_no_paper.setTypeface(Utilities.HelveticaRoman);
            txt_paper_remark.setTypeface(Utilities.HelveticaRoman);
            txt_scan_remark.setTypeface(Utilities.HelveticaRoman);
            txt_suggested_remark.setTypeface(Utilities.HelveticaRoman);
            txt_checked_remark.setTypeface(Utilities.HelveticaRoman);
            lbl_que_paper.setTypeface(Utilities.HelveticaSemiBold);
            lbl_scanned_copy.setTypeface(Utilities.HelveticaSemiBold);
            lbl_suggested.setTypeface(Utilities.HelveticaSemiBold);
            lbl_checked.setTypeface(Utilities.HelveticaSemiBold);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Pull-to-refresh reruns GetTask; when offline no task will clear the spinner, so it is
        // stopped here before the toast.
        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (PreferenceHelper.isOnline(context)) {
                    new GetTask().execute();
                } else {
                    swipe_refresh_layout.setRefreshing(false);
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                }
            }
        });

        // Fetches the question paper by its drive id; an empty id shows a toast, and nothing
        // happens before the first successful load sets paperModel.
        btn_paper_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (paperModel != null) {
                    if (paperModel.paper_drive_id != null && paperModel.paper_drive_id.length() > 0) {
                        DownloadDrivePermission(paperModel.paper_drive_id);
                    } else {
                        CustomToast.Make(context, "Paper download link is broken, Please try again.");
                    }
                }
            }
        });

        // Opens a dialog where the user saves the link to their scanned answers; it is only
        // reachable while LoadData keeps btn_upload visible, that is before the test end time.
        btn_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (paperModel != null) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                    // The dialog is created before its content view is inflated; setView is called
                    // just before show so the view is attached once fully set up.
                    final AlertDialog imageDialog = builder.create();
                    Window window = imageDialog.getWindow();
                    imageDialog.setCancelable(true);
                    imageDialog.setCanceledOnTouchOutside(true);
                    window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                    // Lets the dialog window receive touches that fall outside it, together with
                    // setCanceledOnTouchOutside above.
                    window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    View promptView = layoutInflater.inflate(R.layout.upload_ans, null, false);

                    final TextView lbl_step_1 = (TextView) promptView.findViewById(R.id.lbl_step_1);
                    final TextView lbl_step_2 = (TextView) promptView.findViewById(R.id.lbl_step_2);
                    final TextView lbl_step_3 = (TextView) promptView.findViewById(R.id.lbl_step_3);

                    final EditText txt_link = (EditText) promptView.findViewById(R.id.txt_link);

                    Button btn_save = (Button) promptView.findViewById(R.id.btn_save);
                    try {
                        lbl_step_1.setTypeface(Utilities.HelveticaRoman);
                        lbl_step_2.setTypeface(Utilities.HelveticaRoman);
                        lbl_step_3.setTypeface(Utilities.HelveticaRoman);
                        txt_link.setTypeface(Utilities.HelveticaSemiBold);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Pre-fills a previously saved link so the user can edit it instead of typing
                    // it again.
                    if (paperModel.my_ans_link != null && paperModel.my_ans_link.trim().length() > 0) {
                        txt_link.setText(paperModel.my_ans_link);
                    }

                    btn_save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The link is trimmed and then checked twice: an empty string asks for
                            // a link, and text with no recognised scheme, such as abc, fails
                            // URLUtil.isValidUrl and asks for a valid one.
                            String link = txt_link.getText().toString().trim();

                            if (link.length() <= 0) {
                                CustomToast.Make(context, "Please enter google drive link.");
                            } else if (!URLUtil.isValidUrl(link)) {
                                CustomToast.Make(context, "Please enter valid drive link.");
                            } else {
                                if (PreferenceHelper.isOnline(context)) {
                                    // The dialog is handed to UploadTask so it is closed only once
                                    // the server accepts the link, leaving it open for correction
                                    // after a failure.
                                    new UploadTask(imageDialog, link).execute();

                                } else {
                                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                                }
                            }
                        }
                    });

                    imageDialog.setView(promptView);
                    imageDialog.show();
                }
            }
        });

        // Fetches the user's own answer sheet using the drive id returned with the saved link.
        btn_ans_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (paperModel != null) {
                    if (paperModel.my_answer_drive_id != null && paperModel.my_answer_drive_id.length() > 0) {
                        DownloadDrivePermission(paperModel.my_answer_drive_id);
                    } else {
                        CustomToast.Make(context, "Your answer sheet link is broken, Please try again.");
                    }
                }
            }
        });

        // Fetches the suggested answer sheet; LoadData shows this button only after the user has
        // saved an answer link and a suggested link exists.
        btn_suggested.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (paperModel != null) {
                    if (paperModel.suggested_drive_id != null && paperModel.suggested_drive_id.length() > 0) {
                        DownloadDrivePermission(paperModel.suggested_drive_id);
                    } else {
                        CustomToast.Make(context, "Suggested answer sheet link is broken, Please try again.");
                    }
                }
            }
        });

        // Fetches the checked copy; LoadData shows this button whenever a checked link exists.
        btn_checked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (paperModel != null) {
                    if (paperModel.checked_drive_id != null && paperModel.checked_drive_id.length() > 0) {
                        DownloadDrivePermission(paperModel.checked_drive_id);
                    } else {
                        CustomToast.Make(context, "Suggested answer sheet link is broken, Please try again.");
                    }
                }
            }
        });

        // Both receivers are registered here and unregistered in onDestroy, so they only update
        // views while this activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("com.belmelia.soln.cnzmcq.pushNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActiveUserOnline, new IntentFilter("com.belmelia.soln.cnzmcq.ActiveOnlineChanged"));

        // First load; its onPostExecute calls LoadData and reveals the content.
        new GetTask().execute();
    }

    /*Download permission*/
    private static final int ALL_PERMISSIONS_RESULT = 107;
    /**
     * Drive id remembered across the permission request, so onRequestPermissionsResult can restart
     * the same download after the user grants access.
     */
    private String currentDriveID;
    /**
     * Permissions not yet granted at the time of the last request; onRequestPermissionsResult
     * re-checks exactly these.
     */
    private ArrayList<String> permissionsToRequest;
    private ArrayList<String> permissionsRejected = new ArrayList<>();
    private ArrayList<String> permissions = new ArrayList<>();

    /**
     * Requests storage and wake-lock permissions when any are missing on API 23 and above;
     * otherwise starts DownloadDriveFile right away if online. Both lists are cleared first so
     * repeated taps do not pile up entries.
     */
    private void DownloadDrivePermission(String driveId) {
        currentDriveID = driveId;
        permissions.clear();
        permissionsRejected.clear();

        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WAKE_LOCK);

        permissionsToRequest = findUnAskedPermissions(permissions);

        // Below API 23 the request branch is skipped because hasPermission reports true there,
        // leaving permissionsToRequest empty.
        if (permissionsToRequest.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //we need to ask for permissions
            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), ALL_PERMISSIONS_RESULT);
        } else {
            if (PreferenceHelper.isOnline(context)) {
                new DownloadDriveFile(currentDriveID).execute();
            } else {
                CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
            }
        }
    }

    /**
     * Returns the subset of wanted that hasPermission reports as not granted, keeping the input
     * order; an empty result means the download can start.
     */
    private ArrayList<String> findUnAskedPermissions(ArrayList<String> wanted) {
        ArrayList<String> result = new ArrayList<String>();

        for (String perm : wanted) {
            if (!hasPermission(perm)) {
                result.add(perm);
            }
        }

        return result;
    }

    /**
     * Below API 23 permissions are granted at install time, so this reports true; from API 23 it
     * asks the context for the current grant state.
     */
    private boolean hasPermission(String permission) {
        if (canMakeSmores()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            }
        }
        return true;
    }

    /**
     * True from API 23 onward, the first level that checks permissions at run time.
     */
    private boolean canMakeSmores() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ALL_PERMISSIONS_RESULT:
                permissionsRejected.clear();
                // Grant state is re-read from the system for each requested permission instead of
                // reading grantResults, so the outcome matches what hasPermission will report on
                // the next attempt.
                for (String perms : permissionsToRequest) {
                    if (!hasPermission(perms)) {
                        permissionsRejected.add(perms);
                    }
                }

                if (permissionsRejected.size() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Only the first denied permission decides whether a rationale is due;
                        // when the system says one is, the dialog's Ok re-requests just the denied
                        // permissions under the same request code.
                        if (shouldShowRequestPermissionRationale(permissionsRejected.get(0))) {
                            showMessageOKCancel("These permissions are mandatory for the application. Please allow access.",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestPermissions(permissionsRejected.toArray(new String[permissionsRejected.size()]), ALL_PERMISSIONS_RESULT);
                                        }
                                    }
                                });
                            return;
                        } else {
                            // Reached when the system will not show a rationale, typically after a
                            // permanent denial, so the Settings action opens this app's details
                            // page where access can be granted by hand.
                            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "You have previously declined this permission.\nYou must approve this permission in \"Permissions\" in the app settings on your device.",
                                Snackbar.LENGTH_LONG).setAction("Settings", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.belmelia.soln.cnzmcq"));
                                    startActivity(i);
                                }
                            });

                            // Snackbar text defaults to fewer lines, so the two-line message is
                            // allowed up to five lines to avoid being cut off.
                            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                            textView.setMaxLines(5);  // show multiple line
                            snackbar.show();
                        }
                    }
                } else {
                    // Re-entering DownloadDrivePermission re-checks the grants and then starts the
                    // download for the remembered drive id.
                    DownloadDrivePermission(currentDriveID);
                }
                break;
        }
    }

    /**
     * Non-cancelable Ok/Cancel dialog; Ok runs the given listener and Cancel only dismisses.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(" Ok ", okListener);
        builder.setNegativeButton(" Cancel ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // AlertDialog creates its buttons when shown, so getButton is only usable after show;
        // colouring them earlier would find no button.
        final Button btn_ok = alertDialog.getButton(alertDialog.BUTTON_POSITIVE);
        btn_ok.setTextColor(Color.parseColor("#37367C"));

        final Button btn_cancel = alertDialog.getButton(alertDialog.BUTTON_NEGATIVE);
        btn_cancel.setTextColor(Color.parseColor("#37367C"));
    }

    /**
     * Downloads one drive file into the mcq folder on external storage with a progress dialog and
     * a partial wake lock, then opens it in a viewer. The result model's errorCode tells
     * onPostExecute what happened: 1003 freshly downloaded, 1000 file already on disk, 1001 non-OK
     * HTTP status, 1002 local file write failure.
     */
    private class DownloadDriveFile extends AsyncTask<Void, Integer, DownloadDriveModel> {
        private PowerManager.WakeLock mWakeLock;
        private ProgressDialog mPDialog;
        private File file;
        private String drive_id;

        public DownloadDriveFile(String drive_id) {
            // Inside the anonymous listener this refers to the listener, so the task is captured
            // here to be cancelled from the dialog.
            final DownloadDriveFile me = this;
            this.drive_id = drive_id;
            mPDialog = new ProgressDialog(context);
            mPDialog.setMessage("Preparing...");
            mPDialog.setIndeterminate(true);
            mPDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mPDialog.setCancelable(true);
            mPDialog.setMax(100);

            // Cancelling the dialog calls cancel(true), which interrupts the worker thread and
            // makes the read loop's isCancelled check delete the partial file.
            mPDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    me.cancel(true);
                }
            });
        }

        /**
         * A partial wake lock keeps the CPU running while the screen may turn off during a long
         * download; it is released in onPostExecute or onCancelled.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();

            mPDialog.show();
        }

        /**
         * The first update switches the dialog from an indeterminate spinner to a percentage bar;
         * with no known length no update is published and it stays indeterminate.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            mPDialog.setIndeterminate(false);
            mPDialog.setMessage("Downloading...");

            if (progress != null && progress.length > 0) {
                mPDialog.setProgress(progress[0]);
            }
        }

        /**
         * Runs off the main thread and always returns a model, except on cancellation, which
         * returns null and skips onPostExecute.
         */
        @Override
        protected DownloadDriveModel doInBackground(Void... params) {
            DownloadDriveModel downloadZipModel = new DownloadDriveModel();

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                // The download address is a server-supplied template in which every {0} is
                // replaced with the drive id; paperViewModel is set before LoadData makes any step
                // button usable, so it is filled by the time this runs.
                String source = paperViewModel.drive_download_url.replace("{0}", drive_id);
                URL url = new URL(source);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // Only HTTP 200 is handled as a file; any other status is reported as error 1001
                // with the code in the message.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // getContentLength returns -1 when the server sends no length, which turns off
                    // percentage progress below.
                    int fileSize = connection.getContentLength();

                    // Despite its name this holds a file extension mapped from the response MIME
                    // type, for example application/pdf gives pdf.
                    String mimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(connection.getContentType());

                    File folder = new File(Environment.getExternalStorageDirectory().getPath(), "mcq");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }

                    // Files are named after the drive id, so a second request for the same id
                    // finds the existing file and skips the network copy.
                    file = new File(folder.getAbsolutePath(), drive_id + "." + mimeType);

                    if (!file.exists()) {
                        try {
                            file.createNewFile();
                            input = connection.getInputStream();
                            output = new FileOutputStream(file);

                            // Copies in 1 KB chunks; total is a long so total * 100 cannot
                            // overflow before the division.
                            byte[] data = new byte[1024];
                            long total = 0;
                            int count;
                            while ((count = input.read(data)) != -1) {
                                // On cancel the partial file is removed, because an existing file
                                // would otherwise be treated as complete on the next attempt.
                                if (isCancelled()) {
                                    input.close();
                                    file.delete();
                                    return null;
                                }

                                total += count;
                                // Example: 512 bytes read of a 2048-byte file gives 512 * 100 /
                                // 2048 = 25 percent.
                                if (fileSize > 0) {
                                    publishProgress((int) (total * 100 / fileSize));
                                }
                                output.write(data, 0, count);
                            }

                            downloadZipModel.errorCode = 1003;
                            downloadZipModel.localFile = file;

                        } catch (IOException ex) {
                            // A failed write deletes the half-written file for the same reason as
                            // cancellation, then reports error 1002.
                            file.delete();
                            downloadZipModel.errorCode = 1002;
                            downloadZipModel.errorMessage = "Unable to create file in local storage, Please check permission.";
                        }
                    } else {
                        // An existing file is opened directly without downloading again.
                        downloadZipModel.errorCode = 1000;
                        downloadZipModel.localFile = file;
                    }
                } else {
                    downloadZipModel.errorCode = 1001;
                    downloadZipModel.errorMessage = "Server error response : " + connection.getResponseCode();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Streams and the connection are closed on every path, including the early cancel
                // return.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return downloadZipModel;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // onPostExecute is skipped after a cancel, so the wake lock is released here
            if (mWakeLock != null && mWakeLock.isHeld())
                mWakeLock.release();
        }

        @Override
        protected void onPostExecute(DownloadDriveModel downloadZipModel) {
            // The wake lock acquired in onPreExecute is released before any UI work.
            if (mWakeLock != null)
                mWakeLock.release();

            if (mPDialog != null && mPDialog.isShowing()) {
                mPDialog.dismiss();
            }

            // Codes 1000 and 1003 both mean a usable local file exists; 1001 and 1002 carry their
            // own message; anything else gets a generic message.
            if (downloadZipModel.errorCode == 1000 || downloadZipModel.errorCode == 1003) {
                // The extension is taken after the last dot of the path, for example /mcq/abc.pdf
                // gives pdf, which is mapped back to a MIME type so the viewer chooser matches the
                // file.
                String extension = downloadZipModel.localFile.getAbsolutePath().substring(downloadZipModel.localFile.getAbsolutePath().lastIndexOf("."));
                if (extension != null && extension.startsWith(".")) {
                    extension = extension.substring(1);
                }
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(downloadZipModel.localFile), mime);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(intent);
            } else if (downloadZipModel.errorCode == 1001 || downloadZipModel.errorCode == 1002) {
                CustomToast.Make(context, downloadZipModel.errorMessage);
            } else {
                CustomToast.Make(context, "Unable to process, Please try again.");
            }
        }
    }

    /*Reload timers*/
    private Handler appearOn, endOn, answerOn, answerOff;
    /**
     * Posted by LoadData to fire a few seconds after the test start time; it reloads so the newly
     * available paper appears, or warns when offline.
     */
    Runnable appearOnRunnable = new Runnable() {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PreferenceHelper.isOnline(context)) {
                        if (swipe_refresh_layout != null) {
                            swipe_refresh_layout.setRefreshing(true);
                        }
                        new GetTask().execute();
                    } else {
                        CustomToast.Make(context, "Test paper is available now.\nPlease connect to internet.");
                    }
                }
            });
        }
    };

    /**
     * Posted by LoadData to fire a few seconds after the test end time; the reload hides the
     * upload and paper-download buttons for the ended test.
     */
    Runnable endOnRunnable = new Runnable() {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PreferenceHelper.isOnline(context)) {
                        if (swipe_refresh_layout != null) {
                            swipe_refresh_layout.setRefreshing(true);
                        }
                        new GetTask().execute();
                    } else {
                        CustomToast.Make(context, "Test paper is ended now.\nPlease connect to internet.");
                    }
                }
            });
        }
    };

    /**
     * Follows the same reload-or-warn pattern as the two runnables above with its own offline
     * message, and is removed in onDestroy together with the others.
     */
    Runnable answerOnRunnable = new Runnable() {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PreferenceHelper.isOnline(context)) {
                        if (swipe_refresh_layout != null) {
                            swipe_refresh_layout.setRefreshing(true);
                        }
                        new GetTask().execute();
                    } else {
                        CustomToast.Make(context, "Suggested answer available now.\nPlease connect to internet.");
                    }
                }
            });
        }
    };

    Runnable answerOffRunnable = new Runnable() {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (PreferenceHelper.isOnline(context)) {
                        if (swipe_refresh_layout != null) {
                            swipe_refresh_layout.setRefreshing(true);
                        }
                        new GetTask().execute();
                    } else {
                        CustomToast.Make(context, "Suggested answer disabled now.\nPlease connect to internet.");
                    }
                }
            });
        }
    };

    /**
     * Fetches the product's paper data, shows a blocking progress dialog while it runs, and on
     * success rebuilds paperViewModel and calls LoadData.
     */
    private class GetTask extends AsyncTask<Void, Void, Void> {
        JSONObject data;
        ProgressDialog progressDialog;

        /**
         * status starts false, so a null response or any exception while parsing the reply leads
         * to the failure dialog in onPostExecute.
         */
        boolean status = false;
        int status_code = 0;
        String msg = "";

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
            JSONObject post = new JSONObject();
            try {
                // Request body is a JSON object with the session token and product id, posted to
                // TEST_SERIES_PAPER.
                post.put("token", loginModel.token);
                post.put("product_id", product_id);

                HttpManager httpManager = new HttpManager();
                String response = httpManager.executePost(PreferenceHelper.TEST_SERIES_PAPER, post.toString());
                if (response != null) {
                    JSONObject object = new JSONObject(response);
                    // Missing status, code, msg or data keys throw JSONException here; fields read
                    // before the throw keep their values and later ones keep their defaults.
                    status = object.getBoolean("status");
                    status_code = object.getInt("code");
                    msg = object.getString("msg");

                    data = object.getJSONObject("data");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The refresh spinner is stopped whatever the result, unless the activity is already
            // finishing.
            if (swipe_refresh_layout != null && swipe_refresh_layout.isRefreshing()) {
                if (!activity.isFinishing()) {
                    swipe_refresh_layout.setRefreshing(false);
                }
            }

            if (status) {
                try {
                    // All server dates use this pattern, for example 2000-01-31 14:05:00, and are
                    // parsed through Utilities.persistDate.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    // A fresh model replaces the previous one on each load, so nothing from an
                    // earlier reply carries over.
                    paperViewModel = new PaperViewModel();
                    paperViewModel.name = data.getString("name");
                    paperViewModel.subject = data.getString("subject");
                    paperViewModel.avtar = data.getString("avtar");
                    paperViewModel.server_date = Utilities.persistDate(sdf, data.getString("server_date"));
                    paperViewModel.drive_download_url = data.getString("drive_download_url");

                    paperViewModel.papers = new ArrayList<>();
                    JSONArray papers = data.getJSONArray("papers");
                    // Every listed field is read with a getter that throws when the key is
                    // missing, so one incomplete paper aborts the whole load into the catch block
                    // below.
                    for (int j = 0; papers != null && j < papers.length(); j++) {
                        JSONObject paper = papers.getJSONObject(j);

                        PaperModel paperModel = new PaperModel();
                        paperModel.id = paper.getString("id");
                        paperModel.sr_no = paper.getInt("sr_no");
                        paperModel.paper_link = paper.getString("paper_link");
                        paperModel.paper_drive_id = paper.getString("paper_drive_id");

                        paperModel.test_start_date = Utilities.persistDate(sdf, paper.getString("test_start_date"));
                        // The *_left values are remaining times that LoadData compares with zero
                        // and passes to Handler.postDelayed as milliseconds.
                        paperModel.test_start_left = paper.getDouble("test_start_left");

                        paperModel.test_end_date = Utilities.persistDate(sdf, paper.getString("test_end_date"));
                        paperModel.test_end_left = paper.getDouble("test_end_left");

                        paperModel.suggested_link = paper.getString("suggested_link");
                        paperModel.suggested_drive_id = paper.getString("suggested_drive_id");
                        paperModel.suggested_start_date = Utilities.persistDate(sdf, paper.getString("suggested_start_date"));
                        paperModel.suggested_start_left = paper.getDouble("suggested_start_left");

                        paperModel.suggested_end_date = Utilities.persistDate(sdf, paper.getString("suggested_end_date"));
                        paperModel.suggested_end_left = paper.getDouble("suggested_end_left");

                        paperModel.hide_date = Utilities.persistDate(sdf, paper.getString("hide_date"));
                        paperModel.hide_left = paper.getDouble("hide_left");

                        paperModel.my_ans_link = paper.getString("my_ans_link");
                        paperModel.my_answer_drive_id = paper.getString("my_answer_drive_id");
                        paperModel.my_ans_date = Utilities.persistDate(sdf, paper.getString("my_ans_date"));

                        paperModel.checked_link = paper.getString("checked_link");
                        paperModel.checked_drive_id = paper.getString("checked_drive_id");
                        paperModel.checked_date = Utilities.persistDate(sdf, paper.getString("checked_date"));
                        paperViewModel.papers.add(paperModel);
                    }

                    // LoadData runs before the container is shown, so its first visible state is
                    // already complete.
                    LoadData();

                    layout_container.setVisibility(View.VISIBLE);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                } catch (Exception ex) {
                    // Any parse or display error shows the exception message, and Ok closes the
                    // activity because there is no valid data to show.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    ex.printStackTrace();

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(ex.getMessage());
                    builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    final Button btn_ok = alertDialog.getButton(alertDialog.BUTTON_POSITIVE);
                    btn_ok.setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                // A server-side failure shows the server's message, or a generic one when it is
                // empty.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if (msg != null && msg.length() > 0) {
                    builder.setMessage(msg);
                } else {
                    builder.setMessage("Unable to process, Please try again.");
                }
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Codes 1001 and 1002 from this endpoint send the user to the login screen
                        // with the task cleared; any other failure just closes this screen.
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            finish();
                        }
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                final Button btn_ok = alertDialog.getButton(alertDialog.BUTTON_POSITIVE);
                btn_ok.setTextColor(Color.parseColor("#37367C"));
            }
        }
    }

    /**
     * paperViewModel holds the latest parsed reply; paperModel is its first paper, which the step
     * buttons and UploadTask act on.
     */
    private PaperViewModel paperViewModel;
    private PaperModel paperModel;
    /**
     * Rebuilds the step view from paperViewModel. It first hides every button, clears the remarks
     * and resets the four step circles, so repeated loads never keep stale state, then shows the
     * parts allowed by the first paper's timings.
     */
    private void LoadData() {
        layout_no_paper.setVisibility(View.GONE);
        layout_peper_steps.setVisibility(View.GONE);

        btn_paper_download.setVisibility(View.GONE);
        btn_upload.setVisibility(View.GONE);

        btn_ans_download.setVisibility(View.GONE);
        btn_suggested.setVisibility(View.GONE);
        btn_checked.setVisibility(View.GONE);

        txt_paper_remark.setText("");
        txt_scan_remark.setText("");
        txt_suggested_remark.setText("");
        txt_checked_remark.setText("");

        txt_subject.setText(paperViewModel.subject);
        txt_product.setText(paperViewModel.name);

        // Every step circle returns to the unfinished drawable here; the branches below switch a
        // circle to step_circle_ok only when that step is complete.
        image_step_1.setBackground(context.getResources().getDrawable(R.drawable.step_circle));
        image_step_2.setBackground(context.getResources().getDrawable(R.drawable.step_circle));
        image_step_3.setBackground(context.getResources().getDrawable(R.drawable.step_circle));
        image_step_4.setBackground(context.getResources().getDrawable(R.drawable.step_circle));

        // The avatar loads through Picasso when a URL is present; an empty value falls back to the
        // bundled default image.
        if (paperViewModel.avtar != null && paperViewModel.avtar.length() > 0) {
            Picasso.with(context).load(paperViewModel.avtar).into(txt_avtar);
        } else {
            txt_avtar.setImageDrawable(context.getResources().getDrawable(R.drawable.default_avatar));
        }

        // Only the first paper in the list is shown; any further papers are parsed but not
        // displayed.
        if (paperViewModel.papers.size() > 0) {
            layout_peper_steps.setVisibility(View.VISIBLE);
            paperModel = paperViewModel.papers.get(0);

            // The test has started: show the paper step, and allow the answer-link upload until
            // the end time.
            if (paperModel.test_start_left <= 0) {
                // The paper button needs a non-empty paper link to appear, and is hidden again
                // once test_end_left reaches zero, although step 1 stays marked as done.
                if (paperModel.paper_link != null && paperModel.paper_link.length() > 0) {
                    btn_paper_download.setVisibility(View.VISIBLE);
                    image_step_1.setBackground(context.getResources().getDrawable(R.drawable.step_circle_ok));
                }

                if (paperModel.test_end_left <= 0) {
                    btn_paper_download.setVisibility(View.GONE);
                }

                // The remark always shows the start time, even when no paper link was supplied.
                txt_paper_remark.setText("Uploaded on " + Utilities.ParseDate(paperModel.test_start_date) + " at " + Utilities.ParseTime(paperModel.test_start_date) + ".");

                // The upload button is visible only while the test is still running, that is
                // test_end_left > 0.
                btn_upload.setVisibility(paperModel.test_end_left > 0 ? View.VISIBLE : View.GONE);
                // A saved answer link marks step 2 done, shows its saved date and enables fetching
                // the user's own sheet; without one a hint explains what to enter.
                if (paperModel.my_ans_link != null && paperModel.my_ans_link.length() > 0) {
                    txt_scan_remark.setText("Uploaded on " + Utilities.ParseDate(paperModel.my_ans_date) + " at " + Utilities.ParseTime(paperModel.my_ans_date) + ".");

                    btn_ans_download.setVisibility(View.VISIBLE);
                    image_step_2.setBackground(context.getResources().getDrawable(R.drawable.step_circle_ok));
                } else {
                    txt_scan_remark.setText("Save the google drive link of your\nscanned answer sheets here.");
                }

                // Any earlier end timer is removed before a new one is posted so repeated loads
                // schedule only one reload; for example test_end_left 60000 fires endOnRunnable
                // after 65000 ms.
                if (paperModel.test_end_left > 0) {
                    if (endOn != null) endOn.removeCallbacks(endOnRunnable);
                    endOn = new Handler();
                    endOn.postDelayed(endOnRunnable, paperModel.test_end_left.longValue() + 5000);
                }

                // The suggested-answer button appears only once the user has saved an answer link
                // and a non-blank suggested link exists.
                if (paperModel.my_ans_link != null && paperModel.my_ans_link.length() > 0) {
                    txt_suggested_remark.setText("");
                    if (paperModel.suggested_link != null && paperModel.suggested_link.trim().length() > 0) {
                        btn_suggested.setVisibility(View.VISIBLE);
                        image_step_3.setBackground(context.getResources().getDrawable(R.drawable.step_circle_ok));
                    }
                } else {
                    txt_suggested_remark.setText("");
                }

                // The checked copy does not depend on the earlier steps: a non-blank checked link
                // alone shows its date, the button and a completed step 4.
                if (paperModel.checked_link != null && paperModel.checked_link.trim().length() > 0) {
                    txt_checked_remark.setText("Uploaded on " + Utilities.ParseDate(paperModel.checked_date) + " at " + Utilities.ParseTime(paperModel.checked_date)  + ".");
                    btn_checked.setVisibility(View.VISIBLE);
                    image_step_4.setBackground(context.getResources().getDrawable(R.drawable.step_circle_ok));
                }
            } else {
                // Before the start moment, only the planned upload time is shown and every action
                // button stays hidden.
                txt_paper_remark.setText("Will be uploaded on\n" + Utilities.ParseDate(paperModel.test_start_date) + " at " + Utilities.ParseTime(paperModel.test_start_date) + ".");

                // Any pending start timer is replaced, so refreshing several times before the
                // start still gives a single reload.
                if (appearOn != null) appearOn.removeCallbacks(appearOnRunnable);
                appearOn = new Handler();
                // The reload fires 5 s after the countdown reaches zero, for example
                // test_start_left 120000 fires appearOnRunnable after 125000 ms.
                appearOn.postDelayed(appearOnRunnable, paperModel.test_start_left.longValue() + 5000);
            }
        } else {
            // An empty papers list shows the no-paper panel and leaves the step layout hidden.
            layout_no_paper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the user's answer-sheet link for the current paper with a blocking progress dialog,
     * then either closes the upload dialog and reloads, or reports the failure.
     */
    private class UploadTask extends AsyncTask<Void, Integer, Void> {
        ProgressDialog progressDialog;

        boolean status = false;
        int status_code = 0;
        String msg = "";

        AlertDialog imageDialog;
        String url;
        public UploadTask(AlertDialog imageDialog, String url) {
            this.imageDialog = imageDialog;
            this.url = url;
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

            JSONObject post = new JSONObject();
            try {
                post.put("token", loginModel.token);
                post.put("product_id", product_id);
                // paper_id comes from paperModel, which the upload button only uses after a
                // successful load.
                post.put("paper_id", paperModel.id);
                post.put("ans_link", url);

                HttpManager httpManager = new HttpManager();
                String response = httpManager.executePost(PreferenceHelper.TEST_SERIES_UPLOAD, post.toString());
                if (response != null) {
                    JSONObject object = new JSONObject(response);
                    status = object.getBoolean("status");
                    status_code = object.getInt("code");
                    msg = object.getString("msg");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // On success both dialogs close and GetTask reloads when online, so the step view
            // shows the saved link; the server's message is preferred over the default text.
            if (status) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (imageDialog != null && imageDialog.isShowing()) {
                        imageDialog.dismiss();
                    }

                    if (PreferenceHelper.isOnline(context)) {
                        new GetTask().execute();
                    }

                    String message = "Answer sheet link submitted successfully.";
                    if (msg != null && msg.length() > 0) {
                        message = msg;
                    }
                    CustomToast.Make(context, message);
                } catch (Exception ex) {
                    // Errors during the success handling show the exception message; unlike
                    // GetTask's error path this keeps the activity open.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    ex.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(ex.getMessage());
                    builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    final Button btn_ok = alertDialog.getButton(alertDialog.BUTTON_POSITIVE);
                    btn_ok.setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                // A rejected upload shows the server's message or a generic one; the upload dialog
                // stays open so the link can be corrected and saved again.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if (msg != null && msg.length() > 0) {
                    builder.setMessage(msg);
                } else {
                    builder.setMessage("Unable to process, Please try again.");
                }
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Codes 1001 and 1002 close the upload dialog too and send the user to the
                        // login screen with the task cleared.
                        if (status_code == 1001 || status_code == 1002) {
                            if (imageDialog != null && imageDialog.isShowing()) {
                                imageDialog.dismiss();
                            }
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                final Button btn_ok = alertDialog.getButton(alertDialog.BUTTON_POSITIVE);
                btn_ok.setTextColor(Color.parseColor("#37367C"));
            }
        }
    }

    /**
     * Unregisters both local receivers and removes any pending reload runnables, so no timer fires
     * GetTask after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActiveUserOnline);

        if (appearOn != null) {
            appearOn.removeCallbacks(appearOnRunnable);
            appearOn = null;
        }

        if (endOn != null) {
            endOn.removeCallbacks(endOnRunnable);
            endOn = null;
        }

        if (answerOn != null) {
            answerOn.removeCallbacks(answerOnRunnable);
            answerOn = null;
        }

        if (answerOff != null) {
            answerOff.removeCallbacks(answerOffRunnable);
            answerOff = null;
        }
    }
}
