/*
 * Shows the test-series papers for one product as a row of tabs, with one PaperFragment per paper.
 * onCreate checks the stored login and the product_id extra, then Init starts GetTask. GetTask
 * posts the token and product_id to the paper endpoint, parses the reply into a PaperViewModel and
 * hands it to LoadData, which fills the header and builds the pager. When a fragment calls
 * onCallbackToReload, GetTaskReload repeats the same request without a progress dialog and passes
 * the result to ReloadLoadData. The paperViewModel, product_id, paper_id and viewPagerAdapter
 * fields are shared by these paths. Three local broadcast receivers are registered in Init and
 * unregistered in onDestroy; one of them can start a fresh GetTask for another product and paper.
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
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.fragment.PaperFragment;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.PaperModel;
import com.belmelia.soln.cnzmcq.model.PaperViewModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the fragment reload callback, so any PaperFragment in the pager can ask the activity
 * to fetch the whole paper list again.
 */
public class TestSeriesNewActivity extends AppCompatActivity implements PaperFragment.OnCallbackToReloadListener {
    private Context context;
    private Activity activity;
    /**
     * Read from stored preferences in onCreate. Its token goes into every paper request. If it is
     * null, the user is sent to login before any view is bound.
     */
    private LoginModel loginModel;
    /**
     * Replaced with a new object on each successful load or reload. ShowImage, LoadData and
     * ReloadLoadData all read it and expect a load to have finished first.
     */
    private PaperViewModel paperViewModel;

    /**
     * Must be non-empty, or onCreate finishes the activity. mCheckedUpload overwrites it before it
     * starts a new GetTask.
     */
    private String product_id;
    /**
     * Optional paper to open on. LoadData uses it once and then clears it to an empty string, so a
     * later rebuild opens on the default tab unless a broadcast sets it again.
     */
    private String paper_id;

    private LinearLayout layout_container;
    private CircleImageView txt_avtar;
    private TextView txt_subject;
    private TextView txt_product;
    private LinearLayout layout_no_paper;
    private TextView txt_no_paper;
    private TextView lbl_paper;
    private ViewPager paper_viewpager;
    private LinearLayout layout_papers;
    private TabLayout tab_layout;

    //---- Code For Online Offline -----//
    private MenuItem menuItem2;
    /**
     * Custom action bar view built in DrawerAction. It shows the stored online-active count.
     */
    private View onlineView;
    /**
     * Stays null until DrawerAction runs; mActiveUserOnline checks for null before writing to it.
     */
    private TextView active_online_user;
    //---- Code For Online Offline -----//

    private ViewPagerAdapter viewPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_series_new);

        // Installs a VM policy built with no detections enabled, which replaces any VM policy set
        // earlier in the process.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        context = TestSeriesNewActivity.this;
        activity = TestSeriesNewActivity.this;

        // These flags clear the current task, so LoginActivity becomes its root and Back cannot
        // return here. The return stops onCreate before views or receivers are set up.
        loginModel = PreferenceHelper.isLogin(context);
        if (loginModel == null) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            product_id = bundle.getString("product_id");
            // getString returns null when the key is absent, so paper_id stays null when the
            // caller did not pass it.
            try {
                paper_id = bundle.getString("paper_id");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Without a product there is nothing to request, so the activity closes quietly.
        // DrawerAction and Init are never reached in that case.
        if (product_id == null || product_id.length() <= 0) {
            finish();
            return;
        }

        // DrawerAction runs before Init. This sets active_online_user before the receivers are
        // registered, so the first online-count broadcast has a view to update.
        DrawerAction();
        Init();
    }

    /**
     * Binds the views, hides the content until the first load succeeds, registers the three local
     * receivers and starts the first GetTask.
     */
    private void Init() {
        layout_container = (LinearLayout) findViewById(R.id.layout_container);
        txt_avtar = (CircleImageView) findViewById(R.id.txt_avtar);
        txt_subject = (TextView) findViewById(R.id.txt_subject);
        txt_product = (TextView) findViewById(R.id.txt_product);
        layout_no_paper = (LinearLayout) findViewById(R.id.layout_no_paper);
        txt_no_paper = (TextView) findViewById(R.id.txt_no_paper);
        lbl_paper = (TextView) findViewById(R.id.lbl_paper);
        paper_viewpager = (ViewPager) findViewById(R.id.paper_viewpager);
        layout_papers = (LinearLayout) findViewById(R.id.layout_papers);
        tab_layout = (TabLayout) findViewById(R.id.tab_layout);

        // Only the success branch of GetTask makes the container visible. After a failed first
        // load it stays hidden behind the error dialog.
        layout_container.setVisibility(View.GONE);

        // If applying the shared typefaces fails, the error is logged and the views keep their
        // default fonts.
        try {
            txt_subject.setTypeface(Utilities.HelveticaSemiBold);
            txt_product.setTypeface(Utilities.HelveticaRoman);
            txt_no_paper.setTypeface(Utilities.HelveticaRoman);
            lbl_paper.setTypeface(Utilities.HelveticaSemiBold);
        } catch (Exception e) {
            e.printStackTrace();
        }

        txt_avtar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowImage();
            }
        });

        // Registering BroadcastReceiver
        LocalBroadcastManager.getInstance(TestSeriesNewActivity.this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("com.belmelia.soln.cnzmcq.pushNotification"));

        // Registering Online Offline BroadcastReceiver
        LocalBroadcastManager.getInstance(TestSeriesNewActivity.this).registerReceiver(mActiveUserOnline, new IntentFilter("com.belmelia.soln.cnzmcq.ActiveOnlineChanged"));
        // This receiver listens on a PreferenceHelper constant, while the other two use literal
        // action strings.
        LocalBroadcastManager.getInstance(TestSeriesNewActivity.this).registerReceiver(mCheckedUpload, new IntentFilter(PreferenceHelper.TEST_SERIES_CHECKED_UPLOAD));

        // First load. It shows a blocking progress dialog until the reply is handled.
        GetTask getTask = new GetTask();
        getTask.execute();
    }

    /**
     * Shows a dialog with the student's name and avatar. Only when the avatar string is longer
     * than one character does it load the image and make a tap open FullImageActivity. Otherwise
     * it shows a placeholder and sets no tap handler. LoadData needs only length above zero, so a
     * one-character avatar appears in the header but gets the placeholder here.
     */
    private void ShowImage() {
        final AlertDialog Imagedialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Window window = Imagedialog.getWindow();

        Imagedialog.setCancelable(true);
        Imagedialog.setCanceledOnTouchOutside(true);
        // A transparent window background lets only the inflated layout show. Touches outside the
        // dialog cancel it, because it is set cancelable on outside touch.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        View dialogView = LayoutInflater.from(context).inflate(R.layout.custom_fullimage_dialog, null, false);
        ImageView img = (ImageView) dialogView.findViewById(R.id.fullimage);
        LinearLayout imagelay = (LinearLayout) dialogView.findViewById(R.id.imagelay);
        ((TextView) dialogView.findViewById(R.id.txt_full_name)).setText(paperViewModel.name);

        // The image is rounded with a default RoundedTransformationBuilder before Picasso puts it
        // into the dialog's ImageView.
        if (paperViewModel.avtar != null && paperViewModel.avtar.length() > 1) {
            Transformation transformation = new RoundedTransformationBuilder().build();

            Picasso.with(context).load(Uri.parse(paperViewModel.avtar)).transform(transformation).into(img);
            Imagedialog.setView(dialogView);
            Imagedialog.show();

            // The dialog is dismissed before the full-image activity starts, so it is not left
            // open behind it. The avatar URL and name are passed as extras.
            imagelay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Imagedialog.dismiss();

                    Intent intent = new Intent(context, FullImageActivity.class);
                    intent.putExtra("FullAvtar", paperViewModel.avtar);
                    intent.putExtra("StudName", paperViewModel.name);
                    startActivity(intent);
                }
            });
        } else {
            // Fallback for a missing or too-short avatar: the dialog still opens with the name,
            // but the image cannot be tapped.
            img.setImageDrawable(context.getResources().getDrawable(R.drawable.icons34));
            Imagedialog.setView(dialogView);
            Imagedialog.show();
        }
    }

    /**
     * The Reload argument is ignored. Every callback asks for the full list again, and when
     * offline it only shows a toast.
     */
    @Override
    public void onCallbackToReload(int Reload) {
        if (PreferenceHelper.isOnline(context)) {
            GetTaskReload getTaskReload = new GetTaskReload();
            getTaskReload.execute();
        } else {
            CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
        }
    }

    /**
     * Fields are written in doInBackground and read in onPostExecute on the UI thread. status
     * starts false, so any network or parse failure leads to the error dialog.
     */
    private class GetTask extends AsyncTask<Void, Void, Void> {
        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;
        /**
         * Shown in onPreExecute and dismissed on every path through onPostExecute.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot interact with the half-built screen while the
            // request runs.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The request body is a JSON object holding only token and product_id.
            JSONObject jsonParam = new JSONObject();
            try {
                jsonParam.put("token", loginModel.token);
                jsonParam.put("product_id", product_id);

                HttpManager httpManager = new HttpManager();
                String response = httpManager.executePost(PreferenceHelper.TEST_SERIES_PAPER, jsonParam.toString());

                JSONObject jsonObject = new JSONObject(response);
                // status, code and msg are read before data. A reply such as
                // {"status":false,"code":1001,"msg":"..."} with no data object sets all three.
                // Then getJSONObject("data") throws, the exception is caught and logged, and
                // onPostExecute shows that msg and sends the user to login.
                status = jsonObject.getBoolean("status");
                status_code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");

                data = jsonObject.getJSONObject("data");
            } catch (Exception e) {
                // A failed request or non-JSON reply lands here, leaving status false and msg
                // empty, so the generic retry message is shown.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Button positiveButton;
            // On success every field is parsed. Any missing key makes an org.json getter throw,
            // which abandons the whole load and goes to the catch branch, not a partial screen.
            if (status) {
                try {
                    // One pattern is used for every date string, which is handed to
                    // Utilities.persistDate with that pattern.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    paperViewModel = new PaperViewModel();

                    paperViewModel.name = data.getString("name");
                    paperViewModel.subject = data.getString("subject");
                    paperViewModel.avtar = data.getString("avtar");
                    paperViewModel.server_date = Utilities.persistDate(simpleDateFormat, data.getString("server_date"));
                    paperViewModel.drive_download_url = data.getString("drive_download_url");

                    // The list is built in the server's array order, which later becomes the tab
                    // order.
                    paperViewModel.papers = new ArrayList<>();
                    JSONArray jsonArray = data.getJSONArray("papers");
                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        PaperModel paperModel = new PaperModel();
                        paperModel.id = jsonObject.getString("id");
                        paperModel.sr_no = jsonObject.getInt("sr_no");
                        paperModel.paper_link = jsonObject.getString("paper_link");
                        paperModel.paper_drive_id = jsonObject.getString("paper_drive_id");
                        paperModel.test_start_date = Utilities.persistDate(simpleDateFormat, jsonObject.getString("test_start_date"));
                        paperModel.test_start_left = jsonObject.getDouble("test_start_left");
                        paperModel.test_end_date = Utilities.persistDate(simpleDateFormat, jsonObject.getString("test_end_date"));
                        paperModel.test_end_left = jsonObject.getDouble("test_end_left");
                        paperModel.suggested_link = jsonObject.getString("suggested_link");
                        paperModel.suggested_drive_id = jsonObject.getString("suggested_drive_id");
                        paperModel.suggested_start_date = Utilities.persistDate(simpleDateFormat, jsonObject.getString("suggested_start_date"));
                        paperModel.suggested_start_left = jsonObject.getDouble("suggested_start_left");
                        paperModel.suggested_end_date = Utilities.persistDate(simpleDateFormat, jsonObject.getString("suggested_end_date"));
                        paperModel.suggested_end_left = jsonObject.getDouble("suggested_end_left");
                        paperModel.hide_date = Utilities.persistDate(simpleDateFormat, jsonObject.getString("hide_date"));
                        paperModel.hide_left = jsonObject.getDouble("hide_left");
                        paperModel.my_ans_link = jsonObject.getString("my_ans_link");
                        paperModel.my_answer_drive_id = jsonObject.getString("my_answer_drive_id");
                        paperModel.my_ans_date = Utilities.persistDate(simpleDateFormat, jsonObject.getString("my_ans_date"));
                        paperModel.checked_link = jsonObject.getString("checked_link");
                        paperModel.checked_drive_id = jsonObject.getString("checked_drive_id");
                        paperModel.checked_date = Utilities.persistDate(simpleDateFormat, jsonObject.getString("checked_date"));
                        paperViewModel.papers.add(paperModel);
                    }

                    // The view model is fully built before LoadData reads it. The return skips the
                    // button-tint line at the end, since no dialog was created on this path.
                    LoadData();

                    layout_container.setVisibility(View.VISIBLE);
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    return;
                } catch (Exception ex) {
                    // Parse errors show the exception's own message, and OK closes the activity.
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    ex.printStackTrace();

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(ex.getMessage());
                    builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    // getButton is called after show, because AlertDialog creates its buttons when
                    // it is first shown.
                    positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                }
            } else {
                // The server's msg is shown when it is non-empty. Otherwise a generic retry
                // message is shown.
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage((msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.");
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Codes 1001 and 1002 open LoginActivity with the task cleared. Any other
                        // code just finishes this activity.
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            finish();
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            }
            // Tints the OK button of whichever error dialog the branches above created. It runs
            // only on failure paths.
            positiveButton.setTextColor(Color.parseColor("#37367C"));
        }
    }

    /**
     * Fills the header from paperViewModel and builds a new adapter with one PaperFragment per
     * paper. It then applies tab margins, optionally selects paper_id, and switches between the
     * papers layout and the empty message.
     */
    private void LoadData() {
        txt_subject.setText(paperViewModel.subject);
        txt_product.setText(paperViewModel.name);
        // An empty avatar string falls back to the bundled default avatar. Any non-empty value is
        // passed to Picasso as a URL.
        if (paperViewModel.avtar != null && paperViewModel.avtar.length() > 0) {
            Picasso.with(context).load(paperViewModel.avtar).into(txt_avtar);
        } else {
            txt_avtar.setImageDrawable(context.getResources().getDrawable(R.drawable.default_avatar));
        }

        if (paperViewModel.papers.size() > 0) {
            // Each fragment receives its PaperModel, the product_id and the shared
            // drive_download_url. Its tab title is the paper's sr_no as text, so papers with sr_no
            // 1, 2, 3 give tabs "1", "2", "3".
            viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
            for (int i = 0; i < paperViewModel.papers.size(); i++) {
                viewPagerAdapter.addFragment(PaperFragment.newInstance(paperViewModel.papers.get(i), product_id, paperViewModel.drive_download_url), String.valueOf(paperViewModel.papers.get(i).sr_no));
            }
            paper_viewpager.setAdapter(viewPagerAdapter);

            // setupWithViewPager creates one tab per adapter page, using getPageTitle for the
            // labels.
            tab_layout.setupWithViewPager(paper_viewpager);
            for (int i = 0; i < tab_layout.getTabCount(); i++) {
                // The TabLayout's first child holds the tab views in tab order. Each tab gets a
                // left margin of 35 pixels and is re-laid out.
                View tab = ((ViewGroup) tab_layout.getChildAt(0)).getChildAt(i);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                p.setMargins(35, 0, 0, 0);
                tab.requestLayout();
            }

            // Finds the fragment whose paper id equals paper_id, ignoring case. For example, if
            // paper_id "p7" matches the third fragment, postion becomes 2 and the pager moves
            // there. With no match, or a match at index 0, the pager stays on its first page. The
            // try keeps a failed lookup from stopping the visibility updates below.
            try {
                int postion = 0;
                if (paper_id != null && paper_id.length() > 0) {
                    for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
                        Fragment f = viewPagerAdapter.getItem(i);
                        if (f instanceof PaperFragment && ((PaperFragment) f).paperModel.id.equalsIgnoreCase(paper_id)) {
                            postion = i;
                            break;
                        }
                    }
                }
                // Cleared after one use, so a later GetTask started without a new paper_id does
                // not jump back to this paper.
                paper_id = "";
                if (postion > 0) paper_viewpager.setCurrentItem(postion);
            } catch (Exception e) {
                e.printStackTrace();
            }

            layout_papers.setVisibility(View.VISIBLE);
            layout_no_paper.setVisibility(View.GONE);
        } else {
            layout_papers.setVisibility(View.GONE);
            layout_no_paper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same request and parsing as GetTask, but with no progress dialog and without touching
     * layout_container. The result goes to ReloadLoadData, not LoadData.
     */
    private class GetTaskReload extends AsyncTask<Void, Void, Void> {
        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject jsonParam = new JSONObject();
            try {
                jsonParam.put("token", loginModel.token);
                jsonParam.put("product_id", product_id);

                HttpManager httpManager = new HttpManager();
                String response = httpManager.executePost(PreferenceHelper.TEST_SERIES_PAPER, jsonParam.toString());

                JSONObject jsonObject = new JSONObject(response);
                status = jsonObject.getBoolean("status");
                status_code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");

                data = jsonObject.getJSONObject("data");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Button positiveButton;
            if (status) {
                try {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    paperViewModel = new PaperViewModel();

                    paperViewModel.name = data.getString("name");
                    paperViewModel.subject = data.getString("subject");
                    paperViewModel.avtar = data.getString("avtar");
                    paperViewModel.server_date = Utilities.persistDate(simpleDateFormat, data.getString("server_date"));
                    paperViewModel.drive_download_url = data.getString("drive_download_url");

                    paperViewModel.papers = new ArrayList<>();
                    JSONArray jsonArray = data.getJSONArray("papers");
                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        PaperModel paperModel = new PaperModel();
                        paperModel.id = jsonObject.getString("id");
                        paperModel.sr_no = jsonObject.getInt("sr_no");
                        paperModel.paper_link = jsonObject.getString("paper_link");
                        paperModel.paper_drive_id = jsonObject.getString("paper_drive_id");
                        paperModel.test_start_date = Utilities.persistDate(simpleDateFormat, jsonObject.getString("test_start_date"));
                        paperModel.test_start_left = jsonObject.getDouble("test_start_left");
                        paperModel.test_end_date = Utilities.persistDate(simpleDateFormat, jsonObject.getString("test_end_date"));
                        paperModel.test_end_left = jsonObject.getDouble("test_end_left");
                        paperModel.suggested_link = jsonObject.getString("suggested_link");
                        paperModel.suggested_drive_id = jsonObject.getString("suggested_drive_id");
                        paperModel.suggested_start_date = Utilities.persistDate(simpleDateFormat, jsonObject.getString("suggested_start_date"));
                        paperModel.suggested_start_left = jsonObject.getDouble("suggested_start_left");
                        paperModel.suggested_end_date = Utilities.persistDate(simpleDateFormat, jsonObject.getString("suggested_end_date"));
                        paperModel.suggested_end_left = jsonObject.getDouble("suggested_end_left");
                        paperModel.hide_date = Utilities.persistDate(simpleDateFormat, jsonObject.getString("hide_date"));
                        paperModel.hide_left = jsonObject.getDouble("hide_left");
                        paperModel.my_ans_link = jsonObject.getString("my_ans_link");
                        paperModel.my_answer_drive_id = jsonObject.getString("my_answer_drive_id");
                        paperModel.my_ans_date = Utilities.persistDate(simpleDateFormat, jsonObject.getString("my_ans_date"));
                        paperModel.checked_link = jsonObject.getString("checked_link");
                        paperModel.checked_drive_id = jsonObject.getString("checked_drive_id");
                        paperModel.checked_date = Utilities.persistDate(simpleDateFormat, jsonObject.getString("checked_date"));
                        paperViewModel.papers.add(paperModel);
                    }

                    // The return skips the button tint, since no dialog exists on success.
                    ReloadLoadData();
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();

                    // A parse failure during reload shows the error, and OK closes the activity
                    // even though the earlier data is still on screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(ex.getMessage());
                    builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                }
            } else {
                // The same status-code handling as GetTask: 1001 or 1002 leads to login, anything
                // else finishes.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage((msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.");
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            finish();
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            }
            positiveButton.setTextColor(Color.parseColor("#37367C"));
        }
    }

    /**
     * When the adapter already has as many pages as the reply has papers, the whole view model is
     * pushed into each existing fragment with UpdateData, which keeps the current tab. The match
     * is by count only: 4 tabs and 4 papers means update in place, while 4 tabs and 5 papers means
     * a full rebuild. Unlike LoadData, this does not refresh the header or use paper_id.
     */
    private void ReloadLoadData() {
        if (paperViewModel.papers.size() > 0) {
            if (viewPagerAdapter.getCount() == paperViewModel.papers.size()) {
                for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
                    Fragment f = viewPagerAdapter.getItem(i);
                    if (f instanceof PaperFragment) {
                        ((PaperFragment) f).UpdateData(paperViewModel);
                    }
                }
            } else {
                // Rebuild path: new fragments, a new adapter and new tabs, with the same 35-pixel
                // left margin per tab as in LoadData.
                viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
                for (int i = 0; i < paperViewModel.papers.size(); i++) {
                    viewPagerAdapter.addFragment(PaperFragment.newInstance(paperViewModel.papers.get(i), product_id, paperViewModel.drive_download_url), String.valueOf(paperViewModel.papers.get(i).sr_no));
                }
                paper_viewpager.setAdapter(viewPagerAdapter);

                tab_layout.setupWithViewPager(paper_viewpager);
                // Asks the tab strip to redraw after its tabs were replaced.
                tab_layout.invalidate();
                for (int i = 0; i < tab_layout.getTabCount(); i++) {
                    View tab = ((ViewGroup) tab_layout.getChildAt(0)).getChildAt(i);
                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                    p.setMargins(35, 0, 0, 0);
                    tab.requestLayout();
                }
            }

            // The same visibility switch as LoadData. A reply with no papers hides the tabs even
            // if some were shown before.
            layout_papers.setVisibility(View.VISIBLE);
            layout_no_paper.setVisibility(View.GONE);
        } else {
            layout_papers.setVisibility(View.GONE);
            layout_no_paper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the notification menu icon with the "count" long extra, which defaults to 0. It does
     * nothing until onCreateOptionsMenu has set menuItem2, or when the intent has no extras.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.belmelia.soln.cnzmcq.pushNotification")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    long Count = intent.getLongExtra("count", 0);
                    if (menuItem2 != null) {
                        menuItem2.setIcon(Utilities.convertLayoutToImage(context, Count));
                    }
                }
            }
        }
    };

    /*Online Active All Users*/
    private BroadcastReceiver mActiveUserOnline = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast only signals a change. The count shown is read from preferences, not
            // from the intent, and extras must still be present for the update to run.
            if (intent.getAction().equals("com.belmelia.soln.cnzmcq.ActiveOnlineChanged")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    long OnlineActive = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT);
                    if (active_online_user != null) {
                        active_online_user.setText(String.valueOf(OnlineActive));
                    }
                }
            }
        }
    };

    /**
     * Sets the toolbar as the action bar with an up arrow, and places the online-active count view
     * in it as a custom view. The view starts with the value currently stored in preferences.
     */
    private void DrawerAction() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Inflated with no parent, so its size comes from the WRAP_CONTENT layout params passed to
        // setCustomView.
        onlineView = getLayoutInflater().inflate(R.layout.active_online_layout, null);
        active_online_user = (TextView) onlineView.findViewById(R.id.active_online_user);
        long OnlineActive = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT);
        active_online_user.setText(String.valueOf(OnlineActive));
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        getSupportActionBar().setCustomView(onlineView, layoutParams);
    }

    /**
     * Removes all three receivers before the activity is destroyed. Otherwise
     * LocalBroadcastManager would keep referring to them and to this activity.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(TestSeriesNewActivity.this).unregisterReceiver(mRegistrationBroadcastReceiver);
        LocalBroadcastManager.getInstance(TestSeriesNewActivity.this).unregisterReceiver(mActiveUserOnline);
        LocalBroadcastManager.getInstance(TestSeriesNewActivity.this).unregisterReceiver(mCheckedUpload);
        super.onDestroy();
    }

    /**
     * Back simply finishes this activity, with no confirmation.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * menuItem2 is kept so mRegistrationBroadcastReceiver can redraw the badge later. Its first
     * icon uses the stored push-notification count.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        menuItem2 = menu.findItem(R.id.action_notifications);
        long Count = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.PUSH_NOTIFICATION_COUNT);
        menuItem2.setIcon(Utilities.convertLayoutToImage(context, Count));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed, so both exits behave the same. Notifications open only
        // when the device is online; otherwise a toast is shown.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_notifications:
                if (PreferenceHelper.isOnline(context)) {
                    Intent intent = new Intent(context, NotificationsActivity.class);
                    startActivity(intent);
                } else {
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds fragments and their tab titles in two parallel lists, kept the same length because
     * addFragment appends to both. Page count comes from the title list.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        public ArrayList<Fragment> fragments = new ArrayList<>();
        public ArrayList<String> arrayList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String tabName) {
            fragments.add(fragment);
            arrayList.add(tabName);
        }

        /**
         * Returns the stored instance rather than creating one, which lets LoadData and
         * ReloadLoadData inspect and update fragments by index.
         */
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Each load builds new fragments; ids of their own keep the pager from re-attaching an
            // earlier load's fragments in their place.
            return System.identityHashCode(fragments.get(position));
        }

        /**
         * Equals the number of addFragment calls, since each call adds exactly one title.
         */
        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return arrayList.get(position);
        }
    }

    private BroadcastReceiver mCheckedUpload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replaces product_id and paper_id with the intent's values, then runs a full GetTask
            // with its progress dialog. That rebuilds the pager and selects the given paper. It
            // does nothing when the intent carries no extras.
            if (intent.getAction().equals("com.belmelia.soln.cnzmcq.TestSeriesCheckedUpload")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    product_id = intent.getStringExtra("product_id");
                    paper_id = intent.getStringExtra("paper_id");
                    GetTask getTask = new GetTask();
                    getTask.execute();
                }
            }
        }
    };
}
