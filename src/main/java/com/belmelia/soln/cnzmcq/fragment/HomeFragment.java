/*
 * Builds a home dashboard that shows recent exam results, upcoming tests and open polls for the
 * logged-in user. On view creation GetTask posts the stored token to the dashboard endpoint,
 * parses three arrays into shared lists, and LoadData binds them to two ListViews and a poll
 * ViewPager. Pulling to refresh on either list runs RefreshTask, which refetches and rebuilds only
 * the history and upcoming lists through ReLoadData, with the reloading flag stopping a second
 * refresh from starting. Adapter callbacks drive exam likes through ExamLikeTask, avatar previews,
 * profile navigation and poll page changes, which all update the close-poll button from
 * current_poll_index. The shared progressDialog is opened by GetTask and closed either by the
 * delayed DialogHider or straight away when loading fails.
 */
package com.belmelia.soln.cnzmcq.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.activity.FullImageActivity;
import com.belmelia.soln.cnzmcq.activity.ViewProfileActivity;
import com.belmelia.soln.cnzmcq.adapter.HomeHistoryAdapter;
import com.belmelia.soln.cnzmcq.adapter.PollingAdapter;
import com.belmelia.soln.cnzmcq.adapter.UpcomingTestAdapter;
import com.belmelia.soln.cnzmcq.model.HomeHistoryModel;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.PollingModel;
import com.belmelia.soln.cnzmcq.model.PollingResultModel;
import com.belmelia.soln.cnzmcq.model.UpcomingTestModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.NavDrawer;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the listener for its own adapters: HomeHistoryAdapter reports likes, avatar taps and
 * profile requests, PollingAdapter reports removed pages, and PollFragment reports answered polls.
 * Each callback runs against the lists and adapters that LoadData created.
 */
public class HomeFragment extends Fragment implements HomeHistoryAdapter.ExamLikeListener,HomeHistoryAdapter.HomeProfileClickListener,
        PollingAdapter.PollingRemovedListener,PollFragment.PollingAnsweredListener,HomeHistoryAdapter.ViewProfileListener {

    /**
     * Session read from preferences in onCreateView, or null when no login is stored. Each of the
     * three tasks sends its token field with every request.
     */
    private LoginModel loginModel;

    /**
     * Both of these are ListViews. The first shows recent results and the second shows upcoming
     * tests.
     */
    private ListView txt_history, txt_upcomming_test;
    /**
     * These lists are handed by reference to the adapters. The tasks clear and refill them in
     * place, so an adapter built on a list sees the new rows after notifyDataSetChanged.
     */
    private ArrayList<HomeHistoryModel> homeHistoryModels;
    private ArrayList<UpcomingTestModel> upcomingTestModels;
    private HomeHistoryAdapter homeHistoryAdapter;
    private UpcomingTestAdapter upcomingTestAdapter;
    private NavDrawer drawerTest;
    private LinearLayout layout_container,layout_history, layout_upcomming,layout_cast_poll;
    private TextView lbl_upcomming_test,lbl_cast_poll;
    private ImageView btn_history_colapse, btn_upcomming_colapse,btn_close_poll;

    private SwipeRefreshLayout swipe_refresh_history,swipe_refresh_upcomming;
    /**
     * Toggle state for the two collapse buttons. history_colapse being true means the history
     * button has hidden the upcoming section, and upcomming_colapse being true means the upcoming
     * button has hidden the history section.
     */
    boolean history_colapse = false, upcomming_colapse = false;
    private DrawerLayout drawer;
    /**
     * Shared loading dialog. GetTask creates it, DialogHider or GetTask's failure paths dismiss
     * it, and RefreshTask's failure branch also dismisses it if it is still showing. ExamLikeTask
     * uses a dialog of its own instead.
     */
    private ProgressDialog progressDialog;

    private TabLayout home_tablayout;
    private ViewPager home_viewpager;

    /**
     * Created on the main thread in GetTask.onPostExecute, so DialogHider is posted to the main
     * looper.
     */
    private Handler dialogHandler;

    /**
     * These three are set when an avatar dialog opens, and that dialog's click handler reads them
     * to start FullImageActivity.
     */
    Transformation transformation;
    private String full_avtar;
    private String stud_name;

    /**
     * Poll rows. Only GetTask fills this list, so a refresh keeps the polls from the first load.
     */
    private ArrayList<PollingModel> pollingModels;

    private PollingAdapter pollingAdapter;

    private ViewPager txt_poll_pager;

    /**
     * Index of the poll page currently in view, or -1 before any poll is known. The close button
     * acts only when it is above -1.
     */
    private int current_poll_index = -1;

    /**
     * Delay in milliseconds between building the dashboard views and dismissing the loading
     * dialog.
     */
    private long DIALOG_INTERVAL = 100;

    /**
     * Set to true in RefreshTask.onPreExecute and back to false at the end of onPostExecute. Both
     * swipe listeners check it so that refreshes do not overlap.
     */
    private boolean reloading = false;

    /**
     * Every visibility check on btn_close_poll needs this flag and a poll result. Nothing in this
     * class sets it to true, so the close button stays hidden.
     */
    private boolean showPollCloseButtonEnabled = false; //default

    /**
     * Inflates the dashboard, checks the session, wires the collapse, poll, close and refresh
     * listeners, and then starts GetTask. The content container stays hidden until that task
     * succeeds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_home, container, false);

        loginModel = PreferenceHelper.isLogin(getActivity());

        // With no stored login, LoginActivity is started with flags that clear the whole task, so
        // pressing Back cannot return to this screen.
        if(loginModel == null){
            Intent intent = new Intent(getActivity(),LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        homeHistoryModels = new ArrayList<>();
        upcomingTestModels = new ArrayList<>();
        pollingModels = new ArrayList<>();

        layout_container = (LinearLayout) view.findViewById(R.id.layout_container);
        layout_history = (LinearLayout) view.findViewById(R.id.layout_history);
        layout_upcomming = (LinearLayout) view.findViewById(R.id.layout_upcomming);
        layout_cast_poll = (LinearLayout)view.findViewById(R.id.layout_cast_poll);
        txt_history = (ListView) view.findViewById(R.id.txt_history);
        txt_upcomming_test = (ListView) view.findViewById(R.id.txt_upcomming_test);
        btn_history_colapse = (ImageView) view.findViewById(R.id.btn_history_colapse);
        btn_upcomming_colapse = (ImageView) view.findViewById(R.id.btn_upcomming_colapse);

        txt_poll_pager = (ViewPager)view.findViewById(R.id.txt_poll_pager);

        btn_close_poll = (ImageView)view.findViewById(R.id.btn_close_poll);

        swipe_refresh_history = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_history);
        swipe_refresh_history.setColorSchemeColors(Color.BLUE, Color.YELLOW,
                Color.BLUE);

        swipe_refresh_upcomming = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_upcomming);
        swipe_refresh_upcomming.setColorSchemeColors(Color.BLUE, Color.YELLOW,
                Color.BLUE);


        // Hidden at first. The pager listener, the poll callbacks and LoadData decide its later
        // visibility.
        btn_close_poll.setVisibility(View.GONE);

        homeHistoryModels = new ArrayList<>();
        upcomingTestModels = new ArrayList<>();



        btn_history_colapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColapseHistory();
            }
        });

        btn_upcomming_colapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColapseUpcomming();
            }
        });

        // Kept hidden so that empty lists are not shown while the first dashboard request is still
        // running. GetTask makes it visible after a successful parse.
        layout_container.setVisibility(View.GONE);

        // Tracks which poll is on screen. current_poll_index follows the selected page, and the
        // close button is shown only for a poll that already has a result.
        txt_poll_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                try {

                    // pollingAdapter stays null until LoadData runs, so a page event before then,
                    // or a position outside the list, falls into the catch below and hides the
                    // button.
                    PollingModel pollingModel = pollingAdapter.pollingModels.get(position);

                    boolean has_result = pollingModel != null && pollingModel.pollingResultModel != null;

                    current_poll_index = position;

                    if(showPollCloseButtonEnabled && has_result)
                        btn_close_poll.setVisibility(View.VISIBLE);
                    else
                        btn_close_poll.setVisibility(View.GONE);

                }
                catch (Exception e){

                    btn_close_poll.setVisibility(View.GONE);

                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        // Removes the poll page currently shown. When no polls remain, the whole poll section is
        // hidden.
        btn_close_poll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(current_poll_index > -1)
                    pollingAdapter.deletePage(current_poll_index);

                // Checked after the delete. For example, closing the last of one poll leaves size
                // 0, and the section goes away.
                if(pollingAdapter.pollingModels != null && pollingAdapter.pollingModels.size() <=0)
                    layout_cast_poll.setVisibility(View.GONE);

            }
        });

        lbl_upcomming_test = (TextView) view.findViewById(R.id.lbl_upcomming_test);
        lbl_cast_poll = (TextView)view.findViewById(R.id.lbl_cast_poll);

        // If the font asset cannot be loaded, the error is only logged and both labels keep their
        // default typeface.
        try {

            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-SemiBold_1.otf");
            lbl_upcomming_test.setTypeface(typeface);
            lbl_cast_poll.setTypeface(typeface);
        }
        catch (Exception e){
            e.printStackTrace();
        }


        // Raised in z-order so the close icon draws above the poll pager that shares its layout.
        btn_close_poll.bringToFront();

        // Both swipe layouts start the same RefreshTask. Whichever spinner is active is stopped in
        // the task's onPostExecute.
        swipe_refresh_history.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if(reloading == false)
                    new RefreshTask().execute();

            }
        });

        swipe_refresh_upcomming.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if(reloading == false)
                    new RefreshTask().execute();

            }
        });

        // The initial load runs once for each view creation and shows a blocking progress dialog
        // until the data is bound.
        new GetTask().execute();


        return view;

    }

    /**
     * Lets the history list take the space of the upcoming section, and acts only when upcoming
     * tests exist. For example, the first tap with the flag false shows the up arrow and hides the
     * upcoming section, which sets the flag to true. The second tap resets both arrows to the
     * dropdown icon, shows the section again and sets the flag back to false.
     */
    private void ColapseHistory() {

        if (upcomingTestModels.size() > 0) {

            if (history_colapse == false) {

                btn_history_colapse.setImageDrawable(getResources().getDrawable(R.drawable.upperarrow));
                layout_upcomming.setVisibility(View.GONE);
            } else {

                btn_history_colapse.setImageDrawable(getResources().getDrawable(R.drawable.dropdownarrow));
                btn_upcomming_colapse.setImageDrawable(getResources().getDrawable(R.drawable.dropdownarrow));
                layout_upcomming.setVisibility(View.VISIBLE);
            }

            history_colapse = !history_colapse;
        }

    }

    /**
     * Mirrors ColapseHistory by hiding or showing the history section. Unlike that method, it has
     * no check on whether a list is empty.
     */
    private void ColapseUpcomming() {

        if (upcomming_colapse == false) {

            btn_upcomming_colapse.setImageDrawable(getResources().getDrawable(R.drawable.upperarrow));
            layout_history.setVisibility(View.GONE);
        } else {

            btn_history_colapse.setImageDrawable(getResources().getDrawable(R.drawable.dropdownarrow));
            btn_upcomming_colapse.setImageDrawable(getResources().getDrawable(R.drawable.dropdownarrow));
            layout_history.setVisibility(View.VISIBLE);
        }

        upcomming_colapse = !upcomming_colapse;
    }

    /**
     * Likes can only be added from here: a row that is already liked is ignored. When the device
     * is offline, the user sees the no-internet toast and no request is sent.
     */
    @Override
    public void onExamLikeClick(HomeHistoryModel homeHistoryModel, int position) {

       if(homeHistoryModel.liked == false ) {

           if(PreferenceHelper.isOnline(getActivity())) {

               new ExamLikeTask(homeHistoryModel.exam_id,position).execute();
           }
           else
            CustomToast.Make(getActivity(),PreferenceHelper.NO_INTERNET);
       }
    }

    /**
     * Called after the adapter removes a poll page. It re-reads the page the pager now shows, sets
     * the close button from that poll's result, and asks that page's PollFragment to refresh its
     * data. When no polls are left, the poll section is hidden.
     */
    @Override
    public void onPollingRemovedListener() {

        if (pollingAdapter.pollingModels.size() > 0) {

            current_poll_index = txt_poll_pager.getCurrentItem();

            PollingModel pollingModel = pollingAdapter.pollingModels.get(current_poll_index);

            boolean has_result = pollingModel != null && pollingModel.pollingResultModel != null;

            if(showPollCloseButtonEnabled && has_result)
                btn_close_poll.setVisibility(View.VISIBLE);
            else
                btn_close_poll.setVisibility(View.GONE);

            try{

                // Any failure to get or cast the page fragment is logged, and the button state set
                // above still applies.
                PollFragment pollFragment = (PollFragment)pollingAdapter.getItem(current_poll_index);

                if(pollFragment != null)
                     pollFragment.UpdateData();
            }
            catch (Exception e){
                e.printStackTrace();
            }

        } else
            layout_cast_poll.setVisibility(View.GONE);

    }

    /**
     * Same close-button update as on removal, but the page is not refreshed, because the answering
     * fragment has already changed itself.
     */
    @Override
    public void onPollingAnsweredListener() {

        if (pollingAdapter.pollingModels.size() > 0) {

            current_poll_index = txt_poll_pager.getCurrentItem();

            PollingModel pollingModel = pollingAdapter.pollingModels.get(current_poll_index);

            boolean has_result = pollingModel != null && pollingModel.pollingResultModel != null;

            if(showPollCloseButtonEnabled && has_result)
                btn_close_poll.setVisibility(View.VISIBLE);
            else
                btn_close_poll.setVisibility(View.GONE);
        } else
            layout_cast_poll.setVisibility(View.GONE);

    }

    /**
     * Shows a cancellable dialog with the student's name and avatar. The window background is
     * transparent so that only the custom layout is visible, and a touch outside the dialog closes
     * it.
     */
    @Override
    public void onHomeProfileClick(HomeHistoryModel homeHistoryModel,int pos) {

        if(homeHistoryModel != null){

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final AlertDialog imageDialog = builder.create();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Window window = imageDialog.getWindow();
            imageDialog.setCancelable(true);
            imageDialog.setCanceledOnTouchOutside(true);
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.custom_fullimage_dialog, null, false);

            ImageView fullimage = (ImageView) layout.findViewById(R.id.fullimage);
            LinearLayout imagelay = (LinearLayout) layout.findViewById(R.id.imagelay);

            TextView txt_full_name = (TextView) layout.findViewById(R.id.txt_full_name);

            txt_full_name.setText(homeHistoryModel.full_name);

            // An avatar string longer than one character is treated as an image URI to load. Any
            // shorter value shows the default drawable, and that dialog has no tap-through to the
            // full image.
            if(homeHistoryModel.avtar != null && homeHistoryModel.avtar.length() > 1) {

                // Kept in fields because the click listener below reads them when tapped, after
                // this method has returned.
                full_avtar = homeHistoryModel.avtar;
                stud_name  = homeHistoryModel.full_name;
                transformation = new RoundedTransformationBuilder().build();

                // Picasso loads the image asynchronously and applies a rounded transformation, so
                // the dialog can open before the image arrives.
                Picasso.with(getActivity()).load(Uri.parse(homeHistoryModel.avtar)).transform(transformation).into(fullimage);
                imageDialog.setView(layout);
                imageDialog.show();

                // Tapping the image area closes the dialog and opens FullImageActivity, passing
                // the avatar and name as the "FullAvtar" and "StudName" extras.
                imagelay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        imageDialog.dismiss();

                        Intent intent = new Intent(getActivity(), FullImageActivity.class);
                        intent.putExtra("FullAvtar", full_avtar);
                        intent.putExtra("StudName", stud_name);
                        startActivity(intent);
                    }
                });
            }
            else {
                fullimage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_avatar));
                imageDialog.setView(layout);
                imageDialog.show();

            }



        }

    }

    /**
     * Opens the student's profile, passing std_id as the "student_id" extra. This needs a
     * connection; when offline, only the toast is shown.
     */
    @Override
    public void onViewProfile(HomeHistoryModel homeHistoryModel) {

        if (PreferenceHelper.isOnline(getActivity())){

            Intent intent = new Intent(getActivity(),ViewProfileActivity.class);
            intent.putExtra("student_id",homeHistoryModel.std_id);
            startActivity(intent);
        }
        else
            CustomToast.Make(getActivity(),PreferenceHelper.NO_INTERNET);
    }


    /**
     * Public entry point for an outside refresh. It shows the history spinner by hand so that
     * RefreshTask's onPostExecute has a spinner to stop.
     */
    public void Reload(){
        swipe_refresh_history.setRefreshing(true);
        new RefreshTask().execute();
    }

    /**
     * First binding after GetTask. It creates all three adapters on the shared lists, sets section
     * visibility from the list sizes, and sets the starting poll index and close-button state.
     */
    private void LoadData() {

        homeHistoryAdapter = new HomeHistoryAdapter(getActivity(), R.layout.home_history_layout, homeHistoryModels);

        homeHistoryAdapter.setExamLikeListener(this);
        homeHistoryAdapter.setHomeProfileClickListener(this);
        homeHistoryAdapter.setViewProfileListener(this);

        txt_history.setAdapter(homeHistoryAdapter);
        homeHistoryAdapter.notifyDataSetChanged();

        upcomingTestAdapter = new UpcomingTestAdapter(getActivity(), R.layout.upcomming_layout, upcomingTestModels);

        txt_upcomming_test.setAdapter(upcomingTestAdapter);
        upcomingTestAdapter.notifyDataSetChanged();

        if (upcomingTestModels.size() > 0) {
            layout_upcomming.setVisibility(View.VISIBLE);
        }
        else {
            layout_upcomming.setVisibility(View.GONE);
        }

        // The poll adapter gets the fragment manager so it can host one PollFragment per poll. It
        // also gets loginModel, presumably so the pages can answer polls with the session.
        pollingAdapter = new PollingAdapter(getActivity(),getFragmentManager(),pollingModels, loginModel);

        txt_poll_pager.setAdapter(pollingAdapter);

        pollingAdapter.notifyDataSetChanged();
        txt_poll_pager.invalidate();

        if(pollingModels.size() > 0)
            layout_cast_poll.setVisibility(View.VISIBLE);
        else
            layout_cast_poll.setVisibility(View.GONE);

        // Only the first poll is checked, because a freshly bound pager starts on page 0.
        // current_poll_index is set to match.
        boolean has_result = false;

        if(pollingModels.size() > 0) {

            try {

                PollingModel pollingModel =  pollingAdapter.pollingModels.get(0);

                if(pollingModel != null && pollingModel.pollingResultModel != null)
                        has_result = true;

                current_poll_index = 0;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(showPollCloseButtonEnabled && has_result)
            btn_close_poll.setVisibility(View.VISIBLE);
        else
            btn_close_poll.setVisibility(View.GONE);

        // With no upcoming tests and no polls, there is nothing for the history section to
        // collapse against, so its button is hidden.
        if(upcomingTestModels.size() <= 0 && pollingModels.size() <= 0)
            btn_history_colapse.setVisibility(View.GONE);


    }

    /**
     * Rebinds after RefreshTask. It replaces the history and upcoming adapters but leaves the poll
     * adapter and pager as they are.
     */
    private void ReLoadData(){

        homeHistoryAdapter = new HomeHistoryAdapter(getActivity(), R.layout.home_history_layout, homeHistoryModels);

        homeHistoryAdapter.setExamLikeListener(this);
        homeHistoryAdapter.setHomeProfileClickListener(this);
        homeHistoryAdapter.setViewProfileListener(this);

        txt_history.setAdapter(homeHistoryAdapter);
        homeHistoryAdapter.notifyDataSetChanged();

        upcomingTestAdapter = new UpcomingTestAdapter(getActivity(), R.layout.upcomming_layout, upcomingTestModels);

        txt_upcomming_test.setAdapter(upcomingTestAdapter);
        upcomingTestAdapter.notifyDataSetChanged();

        if (upcomingTestModels.size() > 0) {
            layout_upcomming.setVisibility(View.VISIBLE);
        }
        else {
            layout_upcomming.setVisibility(View.GONE);
        }

        // Unlike LoadData, this sets the button in both directions, so it reappears if upcoming
        // tests come back.
        if(upcomingTestModels.size() <= 0 && pollingModels.size() <= 0)
            btn_history_colapse.setVisibility(View.GONE);
        else
            btn_history_colapse.setVisibility(View.VISIBLE);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the token and exam id to the like endpoint behind its own modal dialog. On success it
     * marks the matching row as liked and redraws the list. On failure it shows an alert with the
     * server message, and for session codes it sends the user to login.
     */
    private class ExamLikeTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        /**
         * If the request or the parse throws, status stays false and msg stays empty. The user
         * then sees the generic "Unable to process" message.
         */
        boolean status = false;
        int status_code = 0;
        String msg = "";

        String exam_id;
        /**
         * Kept from the adapter callback, but onPostExecute finds the row by exam_id rather than
         * by this position.
         */
        int position;

        public ExamLikeTask(String  exam_id, int position) {
            this.exam_id = exam_id;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            JSONObject requestData = new JSONObject();
            JSONObject responseData = new JSONObject();

            try {

                requestData.put("token", loginModel.token);
                requestData.put("exam_id", exam_id);

                HttpManager httpManager = new HttpManager();

                // A blocking network call. It runs in doInBackground so the main thread is not
                // held up.
                String responceString = httpManager.executePost(PreferenceHelper.EXAM_LIKE, requestData.toString());

                responseData = new JSONObject(responceString);

                status = responseData.getBoolean("status");
                status_code = responseData.getInt("code");
                msg = responseData.getString("msg");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void  aVoid) {
            super.onPostExecute(aVoid);

            // A null activity means the fragment has been detached. Returning here keeps the code
            // below from touching views or building dialogs without a context.
            if(getActivity() == null)
                return;

            if (status) {

                try {

                    // Matches on exam_id without regard to case and stops at the first hit, so
                    // only one row changes even if two rows share an id.
                    for(int i=0;i<homeHistoryModels.size();i++){

                        if(homeHistoryModels.get(i).exam_id.equalsIgnoreCase(exam_id)){
                            homeHistoryModels.get(i).liked = true;
                            break;
                        }

                    }

                    homeHistoryAdapter.notifyDataSetChanged();

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setMessage(msg != null && msg.length() > 0 ? msg : "Unable to process, Please try again.");

                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        dialogInterface.dismiss();

                        // These codes mean the session is no longer valid
                        if (status_code == 1001
                                || status_code == 1002) {

                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                        }


                    }
                });


                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // The button exists only after show(), so the positive button's text colour has to
                // be set after the dialog is displayed.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));

            }

        }


    }

    /**
     * Silent reload for pull-to-refresh. It sends the same dashboard request as GetTask with no
     * dialog, stops the swipe spinners, and rebuilds only the history and upcoming lists.
     */
    private class RefreshTask extends AsyncTask<Void, Void, Void> {

        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            reloading = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            JSONObject requestData = new JSONObject();
            JSONObject responseData = new JSONObject();

            try {

                requestData.put("token", loginModel.token);

                HttpManager httpManager = new HttpManager();

                String responceString = httpManager.executePost(PreferenceHelper.DASHBOARD, requestData.toString());

                responseData = new JSONObject(responceString);

                status = responseData.getBoolean("status");
                status_code = responseData.getInt("code");
                msg = responseData.getString("msg");

                // If status parses as true but "data" is missing, data stays null. The first
                // getJSONArray call in onPostExecute then throws into the catch there.
                data = responseData.getJSONObject("data");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if(getActivity() == null)
                return;

            // Spinners are stopped whatever the outcome, so a failed refresh does not leave a
            // spinner turning.
            if (swipe_refresh_history != null && swipe_refresh_history.isRefreshing())
                swipe_refresh_history.setRefreshing(false);

            if (swipe_refresh_upcomming != null && swipe_refresh_upcomming.isRefreshing())
                swipe_refresh_upcomming.setRefreshing(false);


            if (status) {

                try {

                    // The list is cleared before parsing. If parsing fails partway, the catch
                    // below still notifies the adapters, which then show only the rows parsed so
                    // far.
                    homeHistoryModels.clear();

                    // Pattern for submit_date. Utilities.persistDate converts the server's date
                    // text into the model's stored form.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    JSONArray homeHistoryArray = data.getJSONArray("recent_result");
                    for (int i = 0; homeHistoryArray != null && i < homeHistoryArray.length(); i++) {

                        HomeHistoryModel hhms = new HomeHistoryModel();

                        JSONObject jsonObject = homeHistoryArray.getJSONObject(i);

                        hhms.std_id = jsonObject.getString("std_id");
                        hhms.exam_id = jsonObject.getString("exam_id");
                        hhms.subject = jsonObject.getString("subject");
                        hhms.test_name = jsonObject.getString("test_name");
                        hhms.level_name = jsonObject.getString("level_name");
                        // Marks arrive as strings. A value such as "12.5" becomes 12.5f, while a
                        // non-numeric value throws NumberFormatException and ends the whole parse.
                        hhms.total_mark = Float.parseFloat(jsonObject.getString("total_mark"));
                        hhms.total_obtained = Float.parseFloat(jsonObject.getString("total_obtained"));
                        hhms.negative_mark = Float.parseFloat(jsonObject.getString("negative_mark"));
                        hhms.obtained_mark = Float.parseFloat(jsonObject.getString("obtained_mark"));
                        hhms.passing_mark = Float.parseFloat(jsonObject.getString("passing_mark"));
                        hhms.submit_date = Utilities.persistDate(simpleDateFormat, jsonObject.getString("submit_date"));
                        hhms.exam_rank = jsonObject.getLong("exam_rank");
                        hhms.result = jsonObject.getString("result");
                        hhms.time_text = jsonObject.getString("time_text");
                        hhms.full_name = jsonObject.getString("full_name");
                        hhms.user_rank = jsonObject.getLong("user_rank");
                        hhms.avtar = jsonObject.getString("avtar");
                        hhms.liked = jsonObject.getBoolean("liked");

                        homeHistoryModels.add(hhms);

                    }

                    upcomingTestModels.clear();

                    JSONArray upcommingArray = data.getJSONArray("upcomming");
                    for (int j = 0; upcommingArray != null && j < upcommingArray.length(); j++) {

                        UpcomingTestModel utm = new UpcomingTestModel();

                        JSONObject upcommingObject = upcommingArray.getJSONObject(j);

                        utm.subject_id = upcommingObject.getString("subject_id");
                        utm.subject_name = upcommingObject.getString("subject_name");

                        // test_data holds JSON text inside a string field, so it is parsed a
                        // second time into its own object.
                        JSONObject testObject = new JSONObject(upcommingObject.getString("test_data"));

                        if (testObject != null) {
                            utm.test_name = testObject.getString("test_name");
                            utm.level = testObject.getString("level");
                        }

                        utm.total_test = upcommingObject.getLong("total_test");

                        upcomingTestModels.add(utm);

                    }

                    // New adapters take the place of the old ones, so the list views show the
                    // refilled rows.
                    ReLoadData();

                } catch (Exception e) {
                    e.printStackTrace();

                    if (homeHistoryAdapter != null)
                        homeHistoryAdapter.notifyDataSetChanged();
                    if (upcomingTestAdapter != null)
                        upcomingTestAdapter.notifyDataSetChanged();
                }

            } else {

                // When status is false, only a shared dialog that is still open is closed. The
                // lists keep their previous contents.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            reloading = false;
        }


    }



    /**
     * Initial dashboard load. It shows a modal dialog, parses results, upcoming tests and polls,
     * binds them through LoadData and reveals the container, and the dialog closes after
     * DIALOG_INTERVAL.
     */
    private class GetTask extends AsyncTask<Void, Void, Void> {

        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();


        }

        @Override
        protected Void doInBackground(Void... voids) {

            JSONObject requestData = new JSONObject();
            JSONObject responseData = new JSONObject();

            try {

                requestData.put("token", loginModel.token);

                HttpManager httpManager = new HttpManager();

                String responceString = httpManager.executePost(PreferenceHelper.DASHBOARD, requestData.toString());

                responseData = new JSONObject(responceString);

                status = responseData.getBoolean("status");
                status_code = responseData.getInt("code");
                msg = responseData.getString("msg");

                data = responseData.getJSONObject("data");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if(getActivity() == null)
                return;


            if (status) {

                try {

                    homeHistoryModels.clear();

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    JSONArray homeHistoryArray = data.getJSONArray("recent_result");
                    for (int i = 0; homeHistoryArray != null && i < homeHistoryArray.length(); i++) {

                        HomeHistoryModel hhms = new HomeHistoryModel();

                        JSONObject jsonObject = homeHistoryArray.getJSONObject(i);

                        hhms.std_id = jsonObject.getString("std_id");
                        hhms.exam_id = jsonObject.getString("exam_id");
                        hhms.subject = jsonObject.getString("subject");
                        hhms.test_name = jsonObject.getString("test_name");
                        hhms.level_name = jsonObject.getString("level_name");
                        hhms.total_mark = Float.parseFloat(jsonObject.getString("total_mark"));
                        hhms.total_obtained = Float.parseFloat(jsonObject.getString("total_obtained"));
                        hhms.negative_mark = Float.parseFloat(jsonObject.getString("negative_mark"));
                        hhms.obtained_mark = Float.parseFloat(jsonObject.getString("obtained_mark"));
                        hhms.passing_mark = Float.parseFloat(jsonObject.getString("passing_mark"));
                        hhms.submit_date = Utilities.persistDate(simpleDateFormat, jsonObject.getString("submit_date"));
                        hhms.exam_rank = jsonObject.getLong("exam_rank");
                        hhms.result = jsonObject.getString("result");
                        hhms.time_text = jsonObject.getString("time_text");
                        hhms.full_name = jsonObject.getString("full_name");
                        hhms.user_rank = jsonObject.getLong("user_rank");
                        hhms.avtar = jsonObject.getString("avtar");
                        hhms.liked = jsonObject.getBoolean("liked");


                        homeHistoryModels.add(hhms);

                    }

                    upcomingTestModels.clear();

                    JSONArray upcommingArray = data.getJSONArray("upcomming");
                    for (int j = 0; upcommingArray != null && j < upcommingArray.length(); j++) {

                        UpcomingTestModel utm = new UpcomingTestModel();

                        JSONObject upcommingObject = upcommingArray.getJSONObject(j);

                        utm.subject_id = upcommingObject.getString("subject_id");
                        utm.subject_name = upcommingObject.getString("subject_name");

                        JSONObject testObject = new JSONObject(upcommingObject.getString("test_data"));

                        if (testObject != null) {
                            utm.test_name = testObject.getString("test_name");
                            utm.level = testObject.getString("level");
                        }

                        utm.total_test = upcommingObject.getLong("total_test");

                        upcomingTestModels.add(utm);

                    }

                    // Only this task fills the poll list. Each poll carries five option texts and,
                    // optionally, a result.
                    pollingModels.clear();

                    JSONArray polling_array = data.getJSONArray("polling");

                    for(int i=0;polling_array != null && i<polling_array.length();i++){

                        PollingModel pollingModel = new PollingModel();
                        JSONObject jsonObject = polling_array.getJSONObject(i);

                        pollingModel.id = jsonObject.getString("id");
                        pollingModel.question = jsonObject.getString("question");
                        pollingModel.op_1 = jsonObject.getString("op_1");
                        pollingModel.op_2 = jsonObject.getString("op_2");
                        pollingModel.op_3 = jsonObject.getString("op_3");
                        pollingModel.op_4 = jsonObject.getString("op_4");
                        pollingModel.op_5 = jsonObject.getString("op_5");



                        // A poll gets a result only when "result" is present and not JSON null.
                        // Otherwise pollingResultModel stays null, and the close button treats the
                        // poll as unanswered.
                        if(jsonObject != null && jsonObject.has("result") && !jsonObject.isNull("result")){

                            try{
                                JSONObject result_object = (JSONObject)jsonObject.getJSONObject("result");

                                if(result_object != null){

                                    // All five result values arrive as strings and are parsed to
                                    // floats. If any one fails, the catch leaves the poll with no
                                    // result, but the poll is still added.
                                    float op_1 = Float.parseFloat(result_object.getString("op_1"));
                                    float op_2 = Float.parseFloat(result_object.getString("op_2"));
                                    float op_3 = Float.parseFloat(result_object.getString("op_3"));
                                    float op_4 = Float.parseFloat(result_object.getString("op_4"));
                                    float op_5 = Float.parseFloat(result_object.getString("op_5"));

                                    pollingModel.pollingResultModel = new PollingResultModel();

                                    pollingModel.pollingResultModel.op_1 = op_1;
                                    pollingModel.pollingResultModel.op_2 = op_2;
                                    pollingModel.pollingResultModel.op_3 = op_3;
                                    pollingModel.pollingResultModel.op_4 = op_4;
                                    pollingModel.pollingResultModel.op_5 = op_5;
                                }
                            }
                            catch (Exception e){
                                e.printStackTrace();
                                pollingModel.pollingResultModel = null;
                            }


                        }
                        else
                            pollingModel.pollingResultModel = null;


                        pollingModels.add(pollingModel);
                    }

                    // Views are bound first and the container is shown after, so it never appears
                    // with unbound adapters.
                    LoadData();

                    layout_container.setVisibility(View.VISIBLE);

                    // Dismissal waits DIALOG_INTERVAL (100 ms) after the container is shown.
                    dialogHandler = new Handler();
                    dialogHandler.postDelayed(DialogHider,DIALOG_INTERVAL);


                } catch (Exception e) {
                    // If parsing fails, the dialog closes at once and the container stays hidden.
                    e.printStackTrace();

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

            } else {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

        }


    }

    // Dismisses the loading dialog on the UI thread
    private Runnable DialogHider = new Runnable() {
        // Returns early if the fragment has been detached by the time the delay ends. Otherwise it
        // closes the shared dialog on the UI thread, where runOnUiThread runs the code straight
        // away because the handler was created on the main thread.
        @Override
        public void run() {

            if (getActivity() == null)
                return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    };





}
