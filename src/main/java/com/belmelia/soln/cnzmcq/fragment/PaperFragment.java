/*
 * Shows the four-step state of one test paper (question paper, the user's scanned answer sheet,
 * suggested answers and the checked sheet) and lets the user download each file or submit an
 * answer-sheet link. onCreateView resets every step to a neutral look, and LoadPaper then lights
 * steps and buttons from the PaperModel's time-left values and links, scheduling a Handler to fire
 * when the paper opens or closes. Reloads go through the host activity's
 * OnCallbackToReloadListener, and refreshed data comes back through UpdateData, which cancels
 * pending timers and runs LoadPaper again. Downloads pass through a runtime-permission check
 * before DownloadDriveFile fetches and opens the file, and link submission runs in UploadTask.
 */
package com.belmelia.soln.cnzmcq.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Fragment for one PaperModel; the host activity must implement OnCallbackToReloadListener or
 * onAttach throws, so it can only be attached to such an activity.
 */
public class PaperFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so CallbackToReload does nothing while the fragment
     * is detached.
     */
    OnCallbackToReloadListener callback;

    /**
     * Implemented by the host activity; receives the sr_no of this fragment's paper when the user
     * or a timer asks for fresh data.
     */
    public interface OnCallbackToReloadListener {
        void onCallbackToReload(int sr_no);
    }

    /**
     * Its refresh gesture and the timer runnables both turn on the spinner; UpdateData turns it
     * off.
     */
    private SwipeRefreshLayout swipe_refresh_layout;

    private View root_view;

    private ImageView image_step_1;
    private TextView lbl_que_paper;
    private TextView txt_paper_remark;
    private ImageView btn_paper_download;

    private ImageView image_step_2;
    private TextView lbl_scanned_copy;
    private LinearLayout btn_upload;
    private TextView txt_scan_remark;
    private ImageView btn_ans_download;

    private ImageView image_step_3;
    private TextView lbl_suggested;
    private TextView txt_suggested_remark;
    private ImageView btn_suggested;

    private ImageView image_step_4;
    private TextView lbl_checked;
    private TextView txt_checked_remark;
    private ImageView btn_checked;

    private String product_id;
    private LoginModel loginModel;

    /**
     * Public and replaced wholesale by UpdateData when a newer copy with the same sr_no arrives.
     */
    public PaperModel paperModel;

    /**
     * URL template in which the text {0} is replaced by a drive id to form the download address.
     */
    private String drive_download_url;

    //region Permission

    private static final int ALL_PERMISSIONS_RESULT = 107;
    /**
     * Drive id of the file being requested, kept so the download can resume after the permission
     * dialog returns.
     */
    private String currentDriveID;
    /**
     * Permissions still missing at the last check; onRequestPermissionsResult rechecks this same
     * list rather than reading grantResults.
     */
    private ArrayList<String> permissionsToRequest;
    /**
     * Shared with the rationale dialog's Ok listener, which requests exactly these again.
     */
    private ArrayList<String> permissionsRejected = new ArrayList<>();
    private ArrayList<String> permissions = new ArrayList<>();

    //endregion

    private Handler appearOn;
    /**
     * Each handler holds one pending timer runnable; onDestroy and UpdateData remove the callbacks
     * and null the field so a stale timer cannot trigger a reload.
     */
    private Handler endOn;

    private Handler answerOn;
    private Handler answerOff;

    /**
     * Arguments are assigned to fields and also kept in a Bundle, from which a fragment that the
     * system recreates reads them back.
     */
    public static Fragment newInstance(PaperModel paperModel, String product_id, String drive_download_url) {
        PaperFragment paperFragment = new PaperFragment();
        paperFragment.product_id = product_id;
        paperFragment.paperModel = paperModel;
        paperFragment.drive_download_url = drive_download_url;
        Bundle args = new Bundle();
        args.putSerializable("paperModel", paperModel);
        args.putString("product_id", product_id);
        args.putString("drive_download_url", drive_download_url);
        paperFragment.setArguments(args);
        return paperFragment;
    }

    /**
     * When the system recreates the fragment the fields set by newInstance are empty, so
     * paperModel being null is the signal to read everything back from the arguments Bundle.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (paperModel == null) {
            paperModel = (PaperModel) getArguments().getSerializable("paperModel");
            product_id = getArguments().getString("product_id");
            drive_download_url = getArguments().getString("drive_download_url");
        }
        root_view = inflater.inflate(R.layout.fragment_paper, container, false);

        // The login model's token is what UploadTask sends with the answer link.
        loginModel = PreferenceHelper.isLogin(getContext());

        swipe_refresh_layout = (SwipeRefreshLayout) root_view.findViewById(R.id.swipe_refresh_layout);

        image_step_1 = (ImageView) root_view.findViewById(R.id.image_step_1);
        lbl_que_paper = (TextView) root_view.findViewById(R.id.lbl_que_paper);
        txt_paper_remark = (TextView) root_view.findViewById(R.id.txt_paper_remark);
        btn_paper_download = (ImageView) root_view.findViewById(R.id.btn_paper_download);

        image_step_2 = (ImageView) root_view.findViewById(R.id.image_step_2);
        lbl_scanned_copy = (TextView) root_view.findViewById(R.id.lbl_scanned_copy);
        btn_upload = (LinearLayout) root_view.findViewById(R.id.btn_upload);
        txt_scan_remark = (TextView) root_view.findViewById(R.id.txt_scan_remark);
        btn_ans_download = (ImageView) root_view.findViewById(R.id.btn_ans_download);

        image_step_3 = (ImageView) root_view.findViewById(R.id.image_step_3);
        lbl_suggested = (TextView) root_view.findViewById(R.id.lbl_suggested);
        txt_suggested_remark = (TextView) root_view.findViewById(R.id.txt_suggested_remark);
        btn_suggested = (ImageView) root_view.findViewById(R.id.btn_suggested);

        image_step_4 = (ImageView) root_view.findViewById(R.id.image_step_4);
        lbl_checked = (TextView) root_view.findViewById(R.id.lbl_checked);
        txt_checked_remark = (TextView) root_view.findViewById(R.id.txt_checked_remark);
        btn_checked = (ImageView) root_view.findViewById(R.id.btn_checked);

        // Font assignment sits in a try block so a failure with the shared typefaces only prints a
        // stack trace and the rest of the view setup still runs.
        try {

            txt_paper_remark.setTypeface(Utilities.HelveticaRoman);
            txt_scan_remark.setTypeface(Utilities.HelveticaRoman);
            txt_suggested_remark.setTypeface(Utilities.HelveticaRoman);
            txt_checked_remark.setTypeface(Utilities.HelveticaRoman);

            lbl_que_paper.setTypeface(Utilities.HelveticaSemiBold);
            lbl_scanned_copy.setTypeface(Utilities.HelveticaSemiBold);
            lbl_suggested.setTypeface(Utilities.HelveticaSemiBold);
            lbl_checked.setTypeface(Utilities.HelveticaSemiBold);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every step starts with the neutral circle, all buttons hidden and all remarks blank;
        // LoadPaper then switches on only what the paper's state allows.
        image_step_1.setBackground(getActivity().getResources().getDrawable(R.drawable.step_circle));
        image_step_2.setBackground(getActivity().getResources().getDrawable(R.drawable.step_circle));
        image_step_3.setBackground(getActivity().getResources().getDrawable(R.drawable.step_circle));
        image_step_4.setBackground(getActivity().getResources().getDrawable(R.drawable.step_circle));

        btn_paper_download.setVisibility(View.GONE);
        btn_upload.setVisibility(View.GONE);
        btn_ans_download.setVisibility(View.GONE);
        btn_suggested.setVisibility(View.GONE);
        btn_checked.setVisibility(View.GONE);

        txt_paper_remark.setText("");
        txt_scan_remark.setText("");
        txt_suggested_remark.setText("");
        txt_checked_remark.setText("");

        // Pull-to-refresh asks the host for new data; when offline the spinner is stopped at once,
        // since no UpdateData call would arrive to stop it.
        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!PreferenceHelper.isOnline(getContext())) {
                    swipe_refresh_layout.setRefreshing(false);
                    CustomToast.Make(getContext(), PreferenceHelper.NO_INTERNET);
                    return;
                }

                CallbackToReload();

            }
        });

        btn_paper_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each download button checks its own drive id and shows a toast instead of
                // starting a request when the id is null or empty.
                if (paperModel.paper_drive_id == null || paperModel.paper_drive_id.length() <= 0) {
                    CustomToast.Make(getActivity(), "Paper download link is broken, Please try again.");
                    return;
                }

                // Downloads always go through the permission check first, which starts
                // DownloadDriveFile only once storage access is in place.
                DownloadDrivePermission(paperModel.paper_drive_id);
            }
        });

        // Opens a dialog where the user pastes the link to their scanned answer sheet.
        btn_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is final so the save button's listener and UploadTask can both close
                // it.
                final AlertDialog imageDialog = new AlertDialog.Builder(getActivity()).create();
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // A transparent window background lets the inflated upload_ans layout supply the
                // dialog's visible shape; the dialog closes on back or an outside touch.
                Window window = imageDialog.getWindow();
                imageDialog.setCancelable(true);
                imageDialog.setCanceledOnTouchOutside(true);
                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

                LayoutInflater factory = LayoutInflater.from(getActivity());
                View upload_ans = factory.inflate(R.layout.upload_ans, null, false);

                TextView lbl_step_1 = (TextView) upload_ans.findViewById(R.id.lbl_step_1);
                TextView lbl_step_2 = (TextView) upload_ans.findViewById(R.id.lbl_step_2);
                TextView lbl_step_3 = (TextView) upload_ans.findViewById(R.id.lbl_step_3);

                final EditText txt_link = (EditText) upload_ans.findViewById(R.id.txt_link);

                Button btn_save = (Button) upload_ans.findViewById(R.id.btn_save);

                try {

                    lbl_step_1.setTypeface(Utilities.HelveticaRoman);
                    lbl_step_2.setTypeface(Utilities.HelveticaRoman);
                    lbl_step_3.setTypeface(Utilities.HelveticaRoman);

                    txt_link.setTypeface(Utilities.HelveticaSemiBold);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An answer link already saved on the paper is shown for editing, so resubmitting
                // starts from the current value.
                if (paperModel.my_ans_link != null && paperModel.my_ans_link.trim().length() > 0) {
                    txt_link.setText(paperModel.my_ans_link);
                }

                btn_save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Input is checked in order: non-empty after trimming, then a URL that
                        // URLUtil accepts, then connectivity; the first failure shows a toast and
                        // nothing is sent.
                        String link = txt_link.getText().toString().trim();
                        if (link.length() <= 0) {
                            CustomToast.Make(getActivity(), "Please enter google drive link.");
                            return;
                        }

                        if (!URLUtil.isValidUrl(link)) {
                            CustomToast.Make(getActivity(), "Please enter valid drive link.");
                            return;
                        }

                        if (!PreferenceHelper.isOnline(getActivity())) {
                            CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
                            return;
                        }

                        // The dialog is handed to the task so it is dismissed only after the
                        // server accepts the link, leaving it open for correction on failure.
                        new UploadTask(imageDialog, link).execute();
                    }
                });

                imageDialog.setView(upload_ans);
                imageDialog.show();
            }
        });

        btn_ans_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (paperModel.my_answer_drive_id == null || paperModel.my_answer_drive_id.length() <= 0) {
                    CustomToast.Make(getActivity(), "Your answer sheet link is broken, Please try again.");
                    return;
                }

                DownloadDrivePermission(paperModel.my_answer_drive_id);

            }
        });

        btn_suggested.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (paperModel.suggested_drive_id == null || paperModel.suggested_drive_id.length() <= 0) {
                    CustomToast.Make(getActivity(), "Suggested answer sheet link is broken, Please try again.");
                    return;
                }

                DownloadDrivePermission(paperModel.suggested_drive_id);
            }
        });

        btn_checked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (paperModel.checked_drive_id == null || paperModel.checked_drive_id.length() <= 0) {
                    CustomToast.Make(getActivity(), "Suggested answer sheet link is broken, Please try again.");
                    return;
                }

                DownloadDrivePermission(paperModel.checked_drive_id);
            }
        });

        // Applies the paper's state to the freshly reset views.
        LoadPaper();

        return root_view;
    }

    /**
     * Sets step visibility and remarks from the current paperModel and schedules a timer for the
     * next state change; it is run on creation and again by UpdateData.
     */
    private void LoadPaper() {

        // A start time left of zero or below means the paper is already open, so steps after the
        // first may apply.
        if (paperModel.test_start_left <= 0) {

            // Visibility of the paper button depends on paper_link, while its click handler
            // downloads via paper_drive_id.
            if (paperModel.paper_link != null && paperModel.paper_link.length() > 0) {
                btn_paper_download.setVisibility(View.VISIBLE);
                image_step_1.setBackground(getActivity().getResources().getDrawable(R.drawable.step_circle_ok));
            }

            // Once the end time has passed the paper download is hidden again, even though step 1
            // keeps its completed circle.
            if (paperModel.test_end_left <= 0) {
                btn_paper_download.setVisibility(View.GONE);
            }

            txt_paper_remark.setText("Uploaded on " + Utilities.ParseDate(paperModel.test_start_date) + " at " +
                    Utilities.ParseTime(paperModel.test_start_date) + ".");
            // Answer upload is offered while the test is running and hidden after test_end_left
            // reaches zero or below.
            btn_upload.setVisibility(View.VISIBLE);

            if (paperModel.test_end_left <= 0) {
                btn_upload.setVisibility(View.GONE);
            }

            // With a saved answer link, step 2 shows when it was uploaded, a download button and
            // the completed circle; otherwise it shows instructions.
            if (paperModel.my_ans_link != null && paperModel.my_ans_link.length() > 0) {
                txt_scan_remark.setText("Uploaded on " + Utilities.ParseDate(paperModel.my_ans_date) +
                        " at " + Utilities.ParseTime(paperModel.my_ans_date) + ".");
                btn_ans_download.setVisibility(View.VISIBLE);
                image_step_2.setBackground(getActivity().getResources().getDrawable(R.drawable.step_circle_ok));
            } else {
                txt_scan_remark.setText("Save the google drive link of your\nscanned answer sheets here.");
            }

            // The delays are used as milliseconds; with test_end_left at 60000 the end timer fires
            // 65000 ms later, the extra 5000 leaving a margin after the deadline before reloading.
            if (paperModel.test_end_left > 0) {
                endOn = new Handler();
                endOn.postDelayed(endOnRunnable, paperModel.test_end_left.longValue() + 5000L);
            }

            // The suggested-answer remark is shown only to users who saved their own answer link,
            // and its button only appears when suggested_link is non-blank too.
            if (paperModel.my_ans_link != null && paperModel.my_ans_link.length() > 0) {
                txt_suggested_remark.setText("Uploaded on " + Utilities.ParseDate(paperModel.suggested_start_date) +
                        " at " + Utilities.ParseTime(paperModel.suggested_start_date) + ".");
                if (paperModel.suggested_link != null && paperModel.suggested_link.trim().length() > 0) {
                    btn_suggested.setVisibility(View.VISIBLE);
                    image_step_3.setBackground(getActivity().getResources().getDrawable(R.drawable.step_circle_ok));
                }
            } else {
                txt_suggested_remark.setText("");
            }

            // Step 4 depends only on checked_link, independent of the other steps.
            if (paperModel.checked_link != null && paperModel.checked_link.trim().length() > 0) {
                txt_checked_remark.setText("Uploaded on " + Utilities.ParseDate(paperModel.checked_date) +
                        " at " + Utilities.ParseTime(paperModel.checked_date) + ".");
                btn_checked.setVisibility(View.VISIBLE);
                image_step_4.setBackground(getActivity().getResources().getDrawable(R.drawable.step_circle_ok));
            }

        } else {
            // Before the start only the planned upload time is shown and a timer is set; with
            // test_start_left at 120000 the reload is requested after 125000 ms.
            txt_paper_remark.setText("Will be uploaded on\n" + Utilities.ParseDate(paperModel.test_start_date)
                    + " at " + Utilities.ParseTime(paperModel.test_start_date) + ".");

            appearOn = new Handler();
            appearOn.postDelayed(appearOnRunnable, paperModel.test_start_left.longValue() + 5000L);
        }

    }

    /**
     * Removes pending timers so none of the runnables can fire after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {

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

        super.onDestroy();

    }

    /**
     * Accepts a refreshed list, takes the entry whose sr_no matches the current paper, and
     * redraws; if no entry matches, the current paperModel is kept.
     */
    public void UpdateData(PaperViewModel paperViewModel) {

        for (int i = 0; i < paperViewModel.papers.size(); i++) {
            if (paperViewModel.papers.get(i).sr_no == paperModel.sr_no) {
                paperModel = paperViewModel.papers.get(i);
                break;
            }
        }

        // Pending timers are cleared before LoadPaper so the new data does not leave two timers
        // scheduled for the same event.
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

        // This is where a refresh started by the gesture or a timer ends, so the spinner is
        // stopped here.
        if (swipe_refresh_layout != null) {
            if (swipe_refresh_layout.isRefreshing()) swipe_refresh_layout.setRefreshing(false);
        }

        // Views are not reset to the neutral state here; LoadPaper only changes what the new data
        // touches.
        LoadPaper();

    }

    /**
     * Fires when the paper opens; the getActivity check skips the work if the fragment is no
     * longer attached.
     */
    Runnable appearOnRunnable = new Runnable() {
        @Override
        public void run() {

            if (getActivity() == null) return;

            // UI work is posted through the activity so the spinner and toast are touched on the
            // main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Online: show the spinner and ask the host to reload. Offline: only tell the
                    // user the paper is now available.
                    if (PreferenceHelper.isOnline(getContext())) {

                        if (swipe_refresh_layout != null) {
                            swipe_refresh_layout.setRefreshing(true);
                        }

                        CallbackToReload();

                    } else {
                        CustomToast.Make(getContext(), "Test paper is available now.\n" +
                                "Please connect to internet.");
                    }

                }
            });
        }
    };

    /**
     * Fires after the test end time and asks for a reload, in the same way as appearOnRunnable.
     */
    Runnable endOnRunnable = new Runnable() {
        @Override
        public void run() {

            if (getActivity() == null) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (PreferenceHelper.isOnline(getContext())) {

                        if (swipe_refresh_layout != null) {
                            swipe_refresh_layout.setRefreshing(true);
                        }

                        CallbackToReload();

                    } else {
                        CustomToast.Make(getContext(), "Test paper is ended now.\n" +
                                "Please connect to internet.");
                    }

                }
            });
        }
    };

    /**
     * Same pattern as the other timers, with its own offline message; it runs only if something
     * posts it on answerOn.
     */
    Runnable answerOnRunnable = new Runnable() {
        @Override
        public void run() {

            if (getActivity() == null) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (PreferenceHelper.isOnline(getContext())) {

                        if (swipe_refresh_layout != null) {
                            swipe_refresh_layout.setRefreshing(true);
                        }

                        CallbackToReload();

                    } else {
                        CustomToast.Make(getContext(), "Suggested answer available now.\n" +
                                "Please connect to internet.");
                    }

                }
            });
        }
    };
    /**
     * Same pattern, posted on answerOff; its offline message says the suggested answer is now
     * disabled.
     */
    Runnable answerOffRunnable = new Runnable() {
        @Override
        public void run() {

            if (getActivity() == null) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (PreferenceHelper.isOnline(getContext())) {

                        if (swipe_refresh_layout != null) {
                            swipe_refresh_layout.setRefreshing(true);
                        }

                        CallbackToReload();

                    } else {
                        CustomToast.Make(getContext(), "Suggested answer disabled now.\n" +
                                "Please connect to internet.");
                    }

                }
            });
        }
    };

    /**
     * Sends the answer-sheet link to the server while a blocking progress dialog is shown, then
     * closes the link dialog on success or shows an alert on failure.
     */
    private class UploadTask extends AsyncTask<Void, Integer, Void> {

        AlertDialog imageDialog;
        ProgressDialog progressDialog;

        String url;
        /**
         * These hold the parsed server reply; if the request or parsing throws they stay false, 0
         * and empty, which the failure branch treats as a generic error.
         */
        boolean status = false;
        int status_code = 0;
        String msg = "";

        public UploadTask(AlertDialog imageDialog, String link) {
            this.imageDialog = imageDialog;
            this.url = link;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the user cannot act on the fragment until onPostExecute dismisses
            // it.
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // The request body carries the session token, product id, paper id and the link as one
            // JSON object posted to TEST_SERIES_UPLOAD.
            JSONObject jParam = new JSONObject();
            try {
                jParam.put("token", loginModel.token);
                jParam.put("product_id", product_id);
                jParam.put("paper_id", paperModel.id);
                jParam.put("ans_link", url);

                HttpManager httpManager = new HttpManager();
                String response = httpManager.executePost(PreferenceHelper.TEST_SERIES_UPLOAD, jParam.toString());

                // The reply must contain status, code and msg; a missing key throws, is caught
                // below, and leaves whatever was already parsed.
                JSONObject jObj = new JSONObject(response);
                status = jObj.getBoolean("status");
                status_code = jObj.getInt("code");
                msg = jObj.getString("msg");

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Returns early when the fragment has been detached while the request ran, since the
            // dialogs below need an activity.
            if (getActivity() == null) return;

            // Assigned in both alert branches so its text colour can be set after show; the
            // success path returns before reaching that line.
            Button btn;

            if (status) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (imageDialog != null && imageDialog.isShowing()) {
                        imageDialog.dismiss();
                    }

                    // The reload is requested only when online; the success toast is shown either
                    // way.
                    if (PreferenceHelper.isOnline(getActivity())) {
                        CallbackToReload();
                    }

                    // The server's message is preferred; the fixed text is used only when msg is
                    // null or empty.
                    CustomToast.Make(getActivity(), msg != null && msg.length() > 0 ? msg : "Answer sheet link submitted successfully.");
                    return;

                } catch (Exception e) {
                    // If anything in the success handling throws, the exception message is shown
                    // in an alert instead of the toast.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    e.printStackTrace();
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setMessage(e.getMessage());
                    alertDialogBuilder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                    btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                }

            } else {
                // Failure keeps the link dialog open so the user can correct the link and save
                // again.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setMessage(msg != null && msg.length() > 0 ? msg : "Unable to process, Please try again.");
                alertDialogBuilder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // For server codes 1001 and 1002, pressing Ok also closes the link dialog
                        // and starts LoginActivity.
                        if (status_code == 1001 || status_code == 1002) {
                            if (imageDialog != null && imageDialog.isShowing()) {
                                imageDialog.dismiss();
                            }

                            // NEW_TASK with CLEAR_TASK starts the login screen in a new task, so
                            // the back button cannot return to this fragment.
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            }

            // The button exists only after alertDialog.show, which is why its colour is set here
            // rather than on the builder.
            btn.setTextColor(Color.parseColor("#37367C"));

        }

    }

    //region Download File

    private void DownloadDrivePermission(String drive_id) {
        // The drive id is stored first because a permission request returns later through
        // onRequestPermissionsResult, which calls this method again.
        currentDriveID = drive_id;

        // Lists are cleared before refilling so repeated calls do not collect duplicate entries.
        permissions.clear();
        permissionsRejected.clear();

        // Storage permissions cover writing into the mcq folder; WAKE_LOCK matches the partial
        // wake lock DownloadDriveFile holds.
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WAKE_LOCK);

        // On versions below 23 hasPermission always answers true, so this list is empty and the
        // download starts immediately.
        permissionsToRequest = findUnAskedPermissions(permissions);

        // Any missing permission ends this call with a system request; the download continues only
        // from the result callback.
        if (permissionsToRequest.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), ALL_PERMISSIONS_RESULT);
            return;
        }

        // With all permissions present the download starts if online, otherwise the user gets the
        // no-internet toast.
        if (PreferenceHelper.isOnline(getContext()))
            new DownloadDriveFile(currentDriveID).execute();
        else
            CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);

    }

    /**
     * Keeps the order of the input; with storage granted and WAKE_LOCK missing, the result holds
     * only WAKE_LOCK.
     */
    private ArrayList<String> findUnAskedPermissions(ArrayList<String> permissions) {
        ArrayList<String> result = new ArrayList<>();

        for (String perm : permissions) {
            if (!hasPermission(perm)) {
                result.add(perm);
            }
        }

        return result;
    }

    /**
     * Returns true without asking on API 22 and below, where permissions are granted at install
     * time; on 23 and up it asks the activity.
     */
    private boolean hasPermission(String permission) {
        if (canMakeSmores()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return (getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            }
        }
        return true;
    }

    /**
     * Rechecks each requested permission itself instead of trusting grantResults, then either
     * explains, points to settings, or retries the download.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {

            case ALL_PERMISSIONS_RESULT:

                // Cleared first so only permissions still missing after this result are listed.
                permissionsRejected.clear();

                for (String perm : permissionsToRequest) {
                    if (!hasPermission(perm)) {
                        permissionsRejected.add(perm);
                    }
                }

                // Any remaining missing permission stops the download here.
                if (permissionsRejected.size() > 0) {

                    if (Build.VERSION.SDK_INT >= 23) {
                        // Only the first rejected permission decides whether the system still
                        // allows an explanation before asking again.
                        if (shouldShowRequestPermissionRationale(permissionsRejected.get(0))) {

                            // Pressing Ok requests every rejected permission again with the same
                            // request code, so the answer returns to this method.
                            showMessageOKCancel("These permissions are mandatory for the application. Please allow access.",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= 23)
                                                requestPermissions(permissionsRejected.toArray(new String[permissionsRejected.size()]), ALL_PERMISSIONS_RESULT);
                                        }
                                    });

                            return;
                        } else {
                            // When no rationale is allowed, further requests would not show a
                            // dialog, so the Snackbar offers a shortcut to the app's details
                            // screen in system settings.
                            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), "You have previously declined this permission.\n" +
                                    "You must approve this permission in \"Permissions\" in the app settings on your device.", Snackbar.LENGTH_LONG)
                                    .setAction("Settings", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.belmelia.soln.cnzmcq")));
                                        }
                                    });

                            // The message is two sentences, so the Snackbar text is allowed up to
                            // five lines instead of being cut short.
                            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                            textView.setMaxLines(5);  //increase max line
                            snackbar.show();

                        }
                    }

                    return;
                } else {
                    // All granted: calling the entry method again finds nothing missing and starts
                    // the download for the stored drive id.
                    DownloadDrivePermission(currentDriveID);
                }
        }
    }

    /**
     * Non-cancelable dialog: Ok runs the given listener and Cancel just closes it, leaving the
     * permission denied.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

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

        // Buttons are fetched after show because an AlertDialog creates them only then.
        Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        positive.setTextColor(Color.parseColor("#37367C"));
        negative.setTextColor(Color.parseColor("#37367C"));
    }

    /**
     * True from API 23 onwards, when LOLLIPOP_MR1 (22) is exceeded.
     */
    private boolean canMakeSmores() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Downloads one drive file into the mcq folder on external storage, reusing a local copy that
     * is at least as large as the remote file, and then opens it in a viewer app.
     */
    private class DownloadDriveFile extends AsyncTask<Void, Integer, DownloadDriveModel> {

        private File file;
        private String drive_id;
        private ProgressDialog mPDialog;
        private PowerManager.WakeLock mWakeLock;

        /**
         * The progress dialog is built on the calling thread but shown only in onPreExecute; it
         * starts indeterminate with a 0 to 100 range for later updates.
         */
        public DownloadDriveFile(String drive_id) {
            this.drive_id = drive_id;

            mPDialog = new ProgressDialog(getActivity());
            mPDialog.setMessage("Preparing...");
            mPDialog.setIndeterminate(true);
            mPDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mPDialog.setCancelable(true);
            mPDialog.setMax(100);
            // The cancel listener needs the task itself, so it is captured as me; cancel(true)
            // also interrupts the background thread.
            final DownloadDriveFile me = this;
            mPDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    me.cancel(true);
                }
            });
        }

        /**
         * A partial wake lock keeps the CPU running during the transfer while the screen may turn
         * off; it is released in onCancelled or onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();

            mPDialog.show();
        }

        /**
         * The first progress value switches the dialog from Preparing to a determinate Downloading
         * bar.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            mPDialog.setIndeterminate(false);
            mPDialog.setMessage("Downloading...");

            if (values != null && values.length > 0) {
                mPDialog.setProgress(values[0]);
            }
        }

        /**
         * Result codes set here: 1000 reuse an existing file, 1001 non-OK HTTP status, 1002 local
         * file failure, 1003 fresh download; a cancelled run returns null.
         */
        @Override
        protected DownloadDriveModel doInBackground(Void... params) {

            // On an unexpected exception this model is returned as created, with none of the codes
            // below set, so onPostExecute shows the generic toast unless that code is 1000 or
            // 1003.
            DownloadDriveModel res = new DownloadDriveModel();

            HttpURLConnection urlConnection = null;
            HttpsURLConnection httpsUrlConnection = null;
            InputStream input = null;
            OutputStream output = null;

            try {
                // Example: for drive id abc the {0} placeholder is replaced, giving the template's
                // URL with abc in its place.
                URL url = new URL(drive_download_url.replace("{0}", drive_id));

                // The HTTPS branch opens an HttpsURLConnection and returns from inside; every
                // other scheme falls through to the identical HTTP code below.
                if (url.getProtocol().equalsIgnoreCase("https")) {
                    httpsUrlConnection = (HttpsURLConnection) url.openConnection();
                    httpsUrlConnection.connect();

                    // Any status other than 200 stops here with code 1001 and the status in the
                    // message.
                    if (httpsUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        res.errorCode = 1001;
                        res.errorMessage = "Server error response : " + httpsUrlConnection.getResponseCode();
                        return res;
                    }

                    // getContentLength is -1 when the server sends no length, which selects the
                    // delete-and-download case below.
                    int contentLength = httpsUrlConnection.getContentLength();
                    // The file extension comes from the response's MIME type; when MimeTypeMap
                    // returns null, Java string concatenation writes the text null into the name.
                    String fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(httpsUrlConnection.getContentType());
                    // mkdirs creates the mcq folder and any missing parents on first use.
                    File mcq_folder = new File(Environment.getExternalStorageDirectory().getPath(), "mcq");
                    if (!mcq_folder.exists()) mcq_folder.mkdirs();

                    // Naming by drive id means each drive file maps to one local file, which is
                    // what makes the cache check below work.
                    file = new File(mcq_folder.getAbsolutePath(), drive_id + "." + fileExtension);

                    // Set to false whenever the local copy should be opened instead of
                    // downloading.
                    boolean is_download = true;

                    // A cached file is reused when it is at least the remote length; for a remote
                    // length of 2048000 a local 2048000-byte file is reused with code 1000, while
                    // a 1000000-byte file is deleted and fetched again.
                    if (file.exists()) {

                        long fileLength = file.length();

                        // unknown or larger remote size: replace the cached file
                        if (contentLength == -1) {
                            try {
                                file.delete();
                            } catch (Exception e) {
                                is_download = false;
                                res.errorCode = 1000;
                                res.localFile = file;
                            }
                        } else if (fileLength >= contentLength) {
                            // The local file is reused without reading the response body.
                            is_download = false;
                            res.errorCode = 1000;
                            res.localFile = file;
                        } else {
                            try {
                                file.delete();
                            } catch (Exception e) {
                                is_download = false;
                                res.errorCode = 1000;
                                res.localFile = file;
                            }
                        }
                    }

                    // The finally block below still closes and disconnects the connection on this
                    // early return.
                    if (!is_download) return res;

                    // createNewFile and getInputStream are grouped so either failing reports code
                    // 1002, the local-storage message.
                    try {
                        file.createNewFile();
                        input = httpsUrlConnection.getInputStream();
                    } catch (IOException e) {
                        res.errorCode = 1002;
                        res.errorMessage = "Unable to create file in local storage, Please check permission.";
                        return res;
                    }

                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    try {
                        output = new FileOutputStream(file);

                        byte data[] = new byte[1024];
                        long total = 0;
                        int count = 0;

                        while ((count = input.read(data)) != -1) {
                            // On cancellation the method returns null; AsyncTask then calls
                            // onCancelled instead of onPostExecute.
                            if (isCancelled()) {
                                input.close();
                                return null;
                            }

                            total += count;

                            // Progress is a whole percent computed in long arithmetic; 512000
                            // bytes of 2048000 gives 25, and with an unknown length no progress is
                            // published.
                            if (contentLength > 0) {
                                publishProgress((int) (total * 100 / contentLength));
                            }

                            output.write(data, 0, count);
                        }
                    } catch (IOException e) {
                        res.errorCode = 1002;
                        res.errorMessage = "Unable to create file in local storage, Please check permission.";
                        return res;
                    }

                    // A completed copy reports 1003 with the file; the stream is flushed and
                    // closed in finally.
                    res.errorCode = 1003;
                    res.localFile = file;

                    return res;
                }

                // Plain HTTP path; it repeats the HTTPS logic step for step with an
                // HttpURLConnection.
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();

                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    res.errorCode = 1001;
                    res.errorMessage = "Server error response : " + urlConnection.getResponseCode();
                    return res;
                }

                // Same length check as the HTTPS branch: -1 means unknown length.
                int contentLength = urlConnection.getContentLength();
                String fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(urlConnection.getContentType());
                File mcq_folder = new File(Environment.getExternalStorageDirectory().getPath(), "mcq");
                if (!mcq_folder.exists()) mcq_folder.mkdirs();

                // Same naming rule as the HTTPS branch: drive id plus the extension derived from
                // the MIME type.
                file = new File(mcq_folder.getAbsolutePath(), drive_id + "." + fileExtension);

                boolean is_download = true;

                // Same reuse rule: a local file at least the remote length is opened as is with
                // code 1000.
                if (file.exists()) {

                    long fileLength = file.length();

                    // unknown or larger remote size: replace the cached file
                    if (contentLength == -1) {
                        try {
                            file.delete();
                        } catch (Exception e) {
                            is_download = false;
                            res.errorCode = 1000;
                            res.localFile = file;
                        }
                    } else if (fileLength >= contentLength) {
                        is_download = false;
                        res.errorCode = 1000;
                        res.localFile = file;
                    } else {
                        try {
                            file.delete();
                        } catch (Exception e) {
                            is_download = false;
                            res.errorCode = 1000;
                            res.localFile = file;
                        }
                    }
                }

                // Returning here still runs the finally block, which disconnects.
                if (!is_download) return res;

                try {
                    file.createNewFile();
                    input = urlConnection.getInputStream();
                } catch (IOException e) {
                    res.errorCode = 1002;
                    res.errorMessage = "Unable to create file in local storage, Please check permission.";
                    return res;
                }

                try {
                    output = new FileOutputStream(file);

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count = 0;

                    while ((count = input.read(data)) != -1) {
                        if (isCancelled()) {
                            input.close();
                            return null;
                        }

                        total += count;

                        if (contentLength > 0) {
                            publishProgress((int) (total * 100 / contentLength));
                        }

                        output.write(data, 0, count);
                    }
                } catch (IOException e) {
                    res.errorCode = 1002;
                    res.errorMessage = "Unable to create file in local storage, Please check permission.";
                    return res;
                }

                // Success for the HTTP path; execution then passes through finally and returns res
                // at the end.
                res.errorCode = 1003;
                res.localFile = file;

            } catch (Exception e) {
                // Errors such as a malformed URL or a failed connection land here and are only
                // printed.
                e.printStackTrace();
            } finally {
                // Runs after every return above, closing the output before the input and
                // disconnecting whichever connection was opened.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                    if (urlConnection != null) urlConnection.disconnect();
                    if (httpsUrlConnection != null) httpsUrlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return res;
        }

        /**
         * Runs instead of onPostExecute after cancel; it only releases the wake lock, since the
         * dialog already closed when it was cancelled.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            // The isHeld check avoids releasing a lock that was never acquired or is already
            // released.
            if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
        }

        @Override
        protected void onPostExecute(DownloadDriveModel result) {

            // Released before the activity check so the lock is freed even when the fragment is
            // gone.
            if (mWakeLock != null) mWakeLock.release();

            if (mPDialog != null && mPDialog.isShowing()) mPDialog.dismiss();

            // With no activity there is nothing to start or toast on, so the result is dropped.
            if (getActivity() == null) return;

            // Both a reused file (1000) and a fresh download (1003) are opened the same way.
            if (result.errorCode == 1000 || result.errorCode == 1003) {
                // Takes the text from the last dot; for a path ending in abc.pdf this yields .pdf,
                // and the leading dot is then removed to give pdf.
                String extension = result.localFile.getAbsolutePath().substring(result.localFile.getAbsolutePath().lastIndexOf("."));
                if (extension != null && extension.startsWith(".")) extension = extension.substring(1);

                // The MIME type for the viewer intent is looked up from that extension.
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(result.localFile), mime);
                // The read flag lets the receiving viewer app read the file URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);

            } else if (result.errorCode == 1001 || result.errorCode == 1002) {
                // For codes 1001 and 1002 the specific message built in doInBackground is shown.
                CustomToast.Make(getActivity(), result.errorMessage);
            } else {
                // Any other code, such as a result from the outer catch, gets the generic message.
                CustomToast.Make(getActivity(), "Unable to process, Please try again.");
            }

        }

    }

    //endregion

    private void CallbackToReload() {
        // Passes this paper's sr_no to the host; with no attached listener the call does nothing.
        if (callback != null) callback.onCallbackToReload(paperModel.sr_no);
    }

    /**
     * Requires the host activity to implement the reload listener, throwing a RuntimeException at
     * attach time otherwise.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCallbackToReloadListener) {
            callback = (PaperFragment.OnCallbackToReloadListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops timers or tasks that run after detach from calling into the
        // old activity.
        callback = null;
    }

}
