/*
 * Shows a home feed for the logged-in student: a list of recent exam results and a pager of
 * upcoming tests, two per page. GetTaskNew posts the login token to the dashboard endpoint,
 * replaces both lists, stores the pager state (total_pages, current_page, last_date, first_item)
 * and builds the adapters through LoadDataNew. When the list scrolls near its end, GetTaskNext
 * sends that pager state and appends the next page of results. Adapter callbacks send like taps to
 * ExamLikeTask, avatar taps to an image dialog, profile taps to the profile screen and detail taps
 * to a completion toast. Swipe-to-refresh, Reload and onDestroy each cancel running fetches
 * through CancelAllAsync first, and each task checks getActivity() before touching the UI.
 */
package com.belmelia.soln.cnzmcq.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.activity.FullImageActivity;
import com.belmelia.soln.cnzmcq.activity.ViewProfileActivity;
import com.belmelia.soln.cnzmcq.adapter.Endless;
import com.belmelia.soln.cnzmcq.adapter.HomeHistoryNewIconAdapter;
import com.belmelia.soln.cnzmcq.adapter.UpcomingTestNewAdapter;
import com.belmelia.soln.cnzmcq.model.HomeHistoryModel;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.PollingModel;
import com.belmelia.soln.cnzmcq.model.UpcomingTestModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment registers itself as all four listener types on each adapter it builds in
 * LoadDataNew, so every row callback lands in one of the on...Click / onView... methods below.
 */
public class HomeNewFragment extends Fragment implements HomeHistoryNewIconAdapter.ExamLikeListener,
        HomeHistoryNewIconAdapter.AvtarClickListener, HomeHistoryNewIconAdapter.ViewProfileListener, HomeHistoryNewIconAdapter.ViewTestDetailListener {

    /**
     * Inflated once in onCreateView; Init finds every child view through it, so Init must run
     * after inflation.
     */
    private View rootView;
    private SwipeRefreshLayout swipe_refresh_history;
    private ListView txt_home_history;

    /**
     * Read from preferences in onCreateView; each network task reads its token field on a
     * background thread.
     */
    private LoginModel loginModel;

    /**
     * Kept so CancelAllAsync can stop an in-flight first-page load before a new one starts.
     */
    private GetTaskNew getTaskNew;
    /**
     * Kept so onLoadMore can skip starting a second page request while one is still pending or
     * running.
     */
    private GetTaskNext getTaskNext;

    private HomeHistoryNewIconAdapter homeHistoryNewAdapter;
    private UpcomingTestNewAdapter upcomingTestNewAdapter;

    /**
     * Backing list shared with the history adapter: GetTaskNew clears and refills it, GetTaskNext
     * appends to it, and ExamLikeTask edits entries in place, each followed by
     * notifyDataSetChanged.
     */
    private ArrayList<HomeHistoryModel> homeHistoryModels;
    /**
     * Flat list of upcoming tests from the last successful first-page load; LoadDataNew regroups
     * it into arrayListArrayList for the pager.
     */
    private ArrayList<UpcomingTestModel> upcomingTestModels;

    private boolean reloading = false;
    private ProgressDialog progressDialog;
    /**
     * Set in ExamLikeTask.onPreExecute and cleared at the end of its onPostExecute;
     * onExamLikeClick ignores taps while it is true, so only one like request runs at a time.
     */
    private boolean likeInProcess = false;

    private boolean isVisible = false;

    private PopupWindow mPopupWindow;
    private LinearLayout layout_container;
    private LinearLayout layout_upcoming;
    private TextView lbl_upcoming_test;
    private ViewPager txt_upcoming_pager;
    /**
     * Pages for the upcoming-test pager, each inner list holding at most two tests; rebuilt from
     * scratch on every LoadDataNew call.
     */
    private ArrayList<ArrayList<UpcomingTestModel>> arrayListArrayList;
    private Handler hider;
    /**
     * Posted on the hider handler when one exists; dismisses the popup if there is one and clears
     * isVisible so the scroll listener and this runnable agree on its state.
     */
    private Runnable hideMarker = new Runnable() {
        public void run() {
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
                isVisible = false;
            }
        }
    };
    private View marker;

    //Pager
    private int total_pages = 0;
    /**
     * Server-reported page index; GetTaskNext bumps it before sending and the server response then
     * overwrites it, or it is stepped back on failure.
     */
    private int current_page = 0;
    private ArrayList<PollingModel> pollingModels;

    /**
     * Paging anchors taken from the first-page response and sent unchanged with every follow-up
     * page request, so later pages are requested relative to the same starting point.
     */
    private String last_date = null;
    private long first_item = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_home_new, container, false);
        loginModel = PreferenceHelper.isLogin(getActivity());

        // With no stored login, the login screen is started with flags that clear the current
        // task; the method still goes on to build the view and start the first load.
        if (loginModel == null) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        // The lists are created before Init and the first task, since adapters and background
        // tasks read them by reference.
        homeHistoryModels = new ArrayList<>();
        upcomingTestModels = new ArrayList<>();

        arrayListArrayList = new ArrayList<>();
        pollingModels = new ArrayList<>();

        // Init must come before the task starts, because the task's onPostExecute uses the swipe
        // layout, the list and the container found there.
        Init();
        getTaskNew = new GetTaskNew();
        getTaskNew.execute();

        return rootView;
    }

    /**
     * Finds the views, sets the heading font, and wires pull-to-refresh and endless scrolling; the
     * content container starts hidden until GetTaskNew succeeds.
     */
    private void Init() {
        layout_container = (LinearLayout) rootView.findViewById(R.id.layout_container);
        swipe_refresh_history = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_history);
        txt_home_history = (ListView) rootView.findViewById(R.id.txt_home_history);

        layout_upcoming = (LinearLayout) rootView.findViewById(R.id.layout_upcoming);
        lbl_upcoming_test = (TextView) rootView.findViewById(R.id.lbl_upcoming_test);
        txt_upcoming_pager = (ViewPager) rootView.findViewById(R.id.txt_upcoming_pager);

        lbl_upcoming_test.setTypeface(Utilities.HelveticaSemiBold);

        swipe_refresh_history.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline refresh stops the spinner at once and shows a toast; online refresh
                // cancels any running fetch so an older response cannot overwrite the new one.
                if (PreferenceHelper.isOnline(getActivity())) {
                    swipe_refresh_history.setRefreshing(true);
                    CancelAllAsync();
                    getTaskNew = new GetTaskNew();
                    getTaskNew.execute();
                } else {
                    swipe_refresh_history.setRefreshing(false);
                    CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
                }
            }
        });

        txt_home_history.setOnScrollListener(new Endless() {
            @Override
            public void onLoadMore(int firstVisibleItem, int visibleItemCount) {
                if (PreferenceHelper.isOnline(getActivity())) {
                    // A request goes out while current_page is below total_pages.
                    // GetTaskNext.onPreExecute then adds one to current_page before the request is
                    // built.
                    if (current_page < total_pages) {
                        // A new page task starts only when none exists or the last one has
                        // FINISHED; a task still pending or running blocks a duplicate request for
                        // the same page.
                        if (!(getTaskNext != null && getTaskNext.getStatus() != AsyncTask.Status.FINISHED)) {
                            getTaskNext = new GetTaskNext();
                            getTaskNext.execute();
                        }
                    }
                }
            }

            @Override
            public void onScrollEvent() {
                // Any scroll hides a showing popup and drops its pending hide callback, but only
                // when the hider handler exists.
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    if (hider != null) {
                        hider.removeCallbacks(hideMarker);
                        mPopupWindow.dismiss();
                        isVisible = false;
                    }
                }
            }
        });

        // Hidden here and shown only after a successful first load, so a failed load leaves the
        // screen empty rather than half-filled.
        layout_container.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        // Fetch tasks are cancelled and the dialog is dismissed before the fragment goes away, so
        // no callback later works on a destroyed fragment.
        CancelAllAsync();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Cancelling with true allows the worker thread to be interrupted; a cancelled AsyncTask runs
     * onCancelled instead of onPostExecute, so its result never reaches the lists.
     */
    private void CancelAllAsync() {
        if (getTaskNew != null && getTaskNew.getStatus() != AsyncTask.Status.FINISHED)
            getTaskNew.cancel(true);
        if (getTaskNext != null && getTaskNext.getStatus() != AsyncTask.Status.FINISHED)
            getTaskNext.cancel(true);
    }

    @Override
    public void onExamLikeClick(HomeHistoryModel model, int position) {
        // Taps made while a like request is running are dropped rather than queued.
        if (PreferenceHelper.isOnline(getActivity())) {
            if (!likeInProcess)
                new ExamLikeTask(model.exam_id, position).execute();
        } else {
            CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
        }
    }

    @Override
    public void onAvtarClick(HomeHistoryModel model, int position) {
        // The dialog gets a transparent window background so only the inflated layout is visible,
        // and it closes on back or on an outside touch.
        final AlertDialog imageDialog = new AlertDialog.Builder(getActivity()).create();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Window window = imageDialog.getWindow();
        imageDialog.setCancelable(true);
        imageDialog.setCanceledOnTouchOutside(true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.custom_fullimage_dialog, null, false);
        final ImageView fullImage = (ImageView) promptsView.findViewById(R.id.fullimage);
        final LinearLayout imageLayout = (LinearLayout) promptsView.findViewById(R.id.imagelay);
        TextView txt_full_name = (TextView) promptsView.findViewById(R.id.txt_full_name);
        txt_full_name.setText(model.full_name);

        // An avatar string longer than one character is treated as a URL and loaded through
        // Picasso with a rounded transformation; tapping the image area closes the dialog and
        // opens the full-image screen with the avatar and name as extras.
        if (model.avtar != null && model.avtar.length() > 1) {
            final String full_avtar = model.avtar;
            final String stud_name = model.full_name;
            Transformation transformation = new RoundedTransformationBuilder()
                    .build();
            Picasso.with(getActivity())
                    .load(Uri.parse(model.avtar))
                    .transform(transformation)
                    .into(fullImage);
            imageDialog.setView(promptsView);
            imageDialog.show();
            imageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageDialog.dismiss();
                    Intent intent = new Intent(getActivity(), FullImageActivity.class);
                    intent.putExtra("FullAvtar", full_avtar);
                    intent.putExtra("StudName", stud_name);
                    startActivity(intent);
                }
            });
        } else {
            // With no usable avatar, a bundled placeholder is shown and no tap handler is
            // attached, so the dialog only closes.
            fullImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icons34));
            imageDialog.setView(promptsView);
            imageDialog.show();
        }
    }

    @Override
    public void onViewProfile(HomeHistoryModel model) {
        // The profile screen receives the row's std_id under the "student_id" extra; offline taps
        // only show a toast.
        if (PreferenceHelper.isOnline(getActivity())) {
            Intent intent = new Intent(getActivity(), ViewProfileActivity.class);
            intent.putExtra("student_id", model.std_id);
            startActivity(intent);
        } else {
            CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
        }
    }

    /**
     * Public refresh entry that does the same work as pull-to-refresh but with no connectivity
     * check; it does nothing while the fragment is detached.
     */
    public void Reload() {
        if (getActivity() != null) {
            swipe_refresh_history.setRefreshing(true);
            CancelAllAsync();
            getTaskNew = new GetTaskNew();
            getTaskNew.execute();
        }
    }

    @Override
    public void onViewTestDetail(View imageView, HomeHistoryModel model) {
        ShowMarker(imageView, model);
    }

    /**
     * Shows the share of given over total as a whole percentage in a toast. For example, given 3
     * and total 12 gives 3/12*100 = 25, shown as "25% Syllabus Completed."; when either count is
     * zero or below, the toast shows 0%.
     */
    private void ShowMarker(View v, final HomeHistoryModel model) {
        float percent = 0;
        if (model.total > 0 && model.given > 0) {
            // The cast to float comes first so the division keeps its fraction; with integer
            // division 3/12 would be 0.
            percent = (float) model.given / model.total * 100;
        }
        // The int cast cuts off the fraction, so 66.7 is shown as 66.
        CustomToast.Make(getActivity(), String.valueOf((int) percent) + "% Syllabus Completed.");
    }

    /**
     * Called after each successful first-page load; it builds new adapters over the shared lists
     * rather than reusing the old ones, so the list position starts again from the top.
     */
    private void LoadDataNew() {
        homeHistoryNewAdapter = new HomeHistoryNewIconAdapter(getActivity(), R.layout.lastnewsampledesighome, homeHistoryModels);
        homeHistoryNewAdapter.setExamLikeListener(this);
        homeHistoryNewAdapter.setAvtarClickListener(this);
        homeHistoryNewAdapter.setViewProfileListener(this);
        homeHistoryNewAdapter.setViewTestDetailListener(this);
        txt_home_history.setAdapter(homeHistoryNewAdapter);

        homeHistoryNewAdapter.notifyDataSetChanged();

        // Group upcoming tests into pages of two for the pager
        arrayListArrayList.clear();
        ArrayList<UpcomingTestModel> upcomingTestModels1 = new ArrayList<>();
        // Tests are collected two at a time into a page, and a last page of one is flushed on the
        // final index. For five tests: i=1 closes [0,1], i=3 closes [2,3], and i=4 is the last
        // index with one item, so [4] is added, giving three pages.
        for (int i = 0; i < upcomingTestModels.size(); i++) {
            upcomingTestModels1.add(upcomingTestModels.get(i));
            if (upcomingTestModels1.size() >= 2) {
                arrayListArrayList.add(upcomingTestModels1);
                upcomingTestModels1 = new ArrayList<>();
            } else {
                if (upcomingTestModels.size() == (i + 1)) {
                    if (upcomingTestModels1.size() > 0) {
                        arrayListArrayList.add(upcomingTestModels1);
                        upcomingTestModels1 = new ArrayList<>();
                    }
                }
            }
        }

        // The pager adapter receives the fragment manager and the grouped pages; an empty upcoming
        // list produces no pages and hides the whole upcoming section below.
        upcomingTestNewAdapter = new UpcomingTestNewAdapter(getActivity(), getFragmentManager(), arrayListArrayList);
        txt_upcoming_pager.setAdapter(upcomingTestNewAdapter);
        upcomingTestNewAdapter.notifyDataSetChanged();
        txt_upcoming_pager.invalidate();
        if (upcomingTestModels.size() > 0) {
            layout_upcoming.setVisibility(View.VISIBLE);
        } else {
            layout_upcoming.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the next page of recent results and appends it to homeHistoryModels; it shows no
     * progress dialog of its own.
     */
    private class GetTaskNext extends AsyncTask<Void, Void, Void> {
        /**
         * Result fields are written by doInBackground and read in onPostExecute; AsyncTask orders
         * these two calls, so no further locking is used.
         */
        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The increment happens here, before doInBackground, so page_index in the request is
            // the page after the last one loaded. If the request fails, onPostExecute steps
            // current_page back.
            current_page = current_page + 1;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The request carries the token, the incremented page index and the first_item and
            // last_date anchors saved by GetTaskNew.
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("token", loginModel.token);
                jsonParams.put("page_index", current_page);
                jsonParams.put("first_item", first_item);
                jsonParams.put("last_date", last_date);

                String json = new HttpManager().executePost(PreferenceHelper.DASHBOARD_NEXT, jsonParams.toString());
                JSONObject jsonObject = new JSONObject(json);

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
        protected void onPostExecute(Void aVoid) {
            // If the fragment has detached while the request ran, the result is dropped and
            // current_page is left at its incremented value.
            if (getActivity() == null)
                return;

            if (swipe_refresh_history != null) {
                if (swipe_refresh_history.isRefreshing()) {
                    swipe_refresh_history.setRefreshing(false);
                }
            }
            if (status) {
                try {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    // The follow-up response puts pager and recent directly under data, unlike the
                    // first-page response, which nests them under recent_result. The server's
                    // current_page replaces the locally incremented one.
                    JSONObject jsonObjectPager = data.getJSONObject("pager");
                    if (jsonObjectPager != null) {
                        total_pages = jsonObjectPager.getInt("total_pages");
                        current_page = jsonObjectPager.getInt("current_page");
                    }

                    JSONArray jsonArrayData = data.getJSONArray("recent");
                    if (jsonArrayData != null) {
                        for (int j = 0; j < jsonArrayData.length(); j++) {
                            HomeHistoryModel homeHistoryModel = new HomeHistoryModel();
                            JSONObject object = jsonArrayData.getJSONObject(j);
                            homeHistoryModel.std_id = object.getString("std_id");
                            homeHistoryModel.exam_id = object.getString("exam_id");
                            homeHistoryModel.subject = object.getString("subject");
                            homeHistoryModel.test_name = object.getString("test_name");
                            homeHistoryModel.level_name = object.getString("level_name");
                            // Mark fields arrive as strings and are parsed with Float.parseFloat;
                            // a malformed number throws, and the catch below skips the remaining
                            // rows and the adapter refresh.
                            homeHistoryModel.total_mark = Float.parseFloat(object.getString("total_mark"));
                            homeHistoryModel.total_obtained = Float.parseFloat(object.getString("total_obtained"));
                            homeHistoryModel.negative_mark = Float.parseFloat(object.getString("negative_mark"));
                            homeHistoryModel.obtained_mark = Float.parseFloat(object.getString("obtained_mark"));
                            homeHistoryModel.passing_mark = Float.parseFloat(object.getString("passing_mark"));
                            // submit_date is parsed with the yyyy-MM-dd HH:mm:ss format created
                            // above.
                            homeHistoryModel.submit_date = Utilities.persistDate(simpleDateFormat, object.getString("submit_date"));
                            homeHistoryModel.exam_rank = object.getLong("exam_rank");
                            homeHistoryModel.result = object.getString("result");
                            homeHistoryModel.time_text = object.getString("time_text");
                            homeHistoryModel.full_name = object.getString("full_name");
                            homeHistoryModel.city = object.getString("city");
                            homeHistoryModel.user_rank = object.getLong("user_rank");
                            homeHistoryModel.avtar = object.getString("avtar");
                            homeHistoryModel.liked = object.getBoolean("liked");
                            homeHistoryModel.likes = object.getLong("likes");

                            homeHistoryModel.total = object.getLong("total");
                            homeHistoryModel.given = object.getLong("given");
                            homeHistoryModel.online = object.getBoolean("online");

                            // Rows are appended after the rows already in the list, so the history
                            // keeps growing across pages until the next full reload clears it.
                            homeHistoryModels.add(homeHistoryModel);
                        }
                    }

                    homeHistoryNewAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Undoes the onPreExecute increment so the next scroll asks for the same page
                // again. For example, with current_page 2 a request is sent for 3, and on failure
                // it goes back to 2.
                current_page = current_page - 1;
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Loads the first page of history and the upcoming tests, replacing both lists and resetting
     * every paging field from the response.
     */
    private class GetTaskNew extends AsyncTask<Void, Void, Void> {
        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A modal, non-cancelable progress dialog covers the screen until onPostExecute
            // dismisses it on success, on a parse error, or on a failed status.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject jsonParams = new JSONObject();
            try {
                // Only the token is sent; the page position is fixed by the server and returned in
                // the pager object.
                jsonParams.put("token", loginModel.token);
                String json = new HttpManager().executePost(PreferenceHelper.DASHBOARD_NEW, jsonParams.toString());
                JSONObject jsonObject = new JSONObject(json);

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
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (getActivity() == null)
                return;

            if (swipe_refresh_history != null) {
                if (swipe_refresh_history.isRefreshing()) {
                    swipe_refresh_history.setRefreshing(false);
                }
            }

            if (status) {
                try {
                    // The old rows are cleared only after the response has reported success, so a
                    // failed refresh keeps the rows already on screen.
                    homeHistoryModels.clear();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    // The response nests the history under data.recent_result, holding pager and
                    // recent, and puts upcoming tests in a separate data.upcomming array.
                    JSONObject jsonObjectData = data.getJSONObject("recent_result");
                    JSONObject jsonObjectPager = jsonObjectData.getJSONObject("pager");
                    if (jsonObjectPager != null) {
                        total_pages = jsonObjectPager.getInt("total_pages");
                        current_page = jsonObjectPager.getInt("current_page");
                        // last_date and first_item are stored only here, so every later
                        // GetTaskNext sends the anchors from the most recent full load.
                        last_date = jsonObjectPager.getString("last_date");
                        first_item = jsonObjectPager.getLong("first_item");
                    }
                    JSONArray jsonArrayData = jsonObjectData.getJSONArray("recent");

                    if (jsonArrayData != null) {
                        for (int j = 0; j < jsonArrayData.length(); j++) {
                            HomeHistoryModel homeHistoryModel = new HomeHistoryModel();
                            JSONObject object = jsonArrayData.getJSONObject(j);
                            homeHistoryModel.std_id = object.getString("std_id");
                            homeHistoryModel.exam_id = object.getString("exam_id");
                            homeHistoryModel.subject = object.getString("subject");
                            homeHistoryModel.test_name = object.getString("test_name");
                            homeHistoryModel.level_name = object.getString("level_name");
                            homeHistoryModel.total_mark = Float.parseFloat(object.getString("total_mark"));
                            homeHistoryModel.total_obtained = Float.parseFloat(object.getString("total_obtained"));
                            homeHistoryModel.negative_mark = Float.parseFloat(object.getString("negative_mark"));
                            homeHistoryModel.obtained_mark = Float.parseFloat(object.getString("obtained_mark"));
                            homeHistoryModel.passing_mark = Float.parseFloat(object.getString("passing_mark"));
                            homeHistoryModel.submit_date = Utilities.persistDate(simpleDateFormat, object.getString("submit_date"));
                            homeHistoryModel.exam_rank = object.getLong("exam_rank");
                            homeHistoryModel.result = object.getString("result");
                            homeHistoryModel.time_text = object.getString("time_text");
                            homeHistoryModel.full_name = object.getString("full_name");
                            homeHistoryModel.city = object.getString("city");
                            homeHistoryModel.user_rank = object.getLong("user_rank");
                            homeHistoryModel.avtar = object.getString("avtar");
                            homeHistoryModel.liked = object.getBoolean("liked");
                            homeHistoryModel.likes = object.getLong("likes");

                            homeHistoryModel.total = object.getLong("total");
                            homeHistoryModel.given = object.getLong("given");
                            homeHistoryModel.online = object.getBoolean("online");

                            homeHistoryModels.add(homeHistoryModel);
                        }
                    }

                    // The upcoming list is rebuilt from scratch on each successful load.
                    upcomingTestModels.clear();
                    JSONArray jsonArrayDataUpcoming = data.getJSONArray("upcomming");
                    if (jsonArrayDataUpcoming != null) {
                        for (int k = 0; k < jsonArrayDataUpcoming.length(); k++) {
                            UpcomingTestModel upcomingTestModel = new UpcomingTestModel();
                            JSONObject objectUpcoming = jsonArrayDataUpcoming.getJSONObject(k);
                            upcomingTestModel.subject_id = objectUpcoming.getString("subject_id");
                            upcomingTestModel.subject_name = objectUpcoming.getString("subject_name");

                            // test_data holds a JSON string rather than a nested object, so it is
                            // parsed a second time; a value that is not valid JSON throws and
                            // stops the whole load through the catch below.
                            JSONObject testData = new JSONObject(objectUpcoming.getString("test_data"));
                            if (testData != null) {
                                upcomingTestModel.test_name = testData.getString("test_name");
                                upcomingTestModel.level = testData.getString("level");
                                upcomingTestModel.level_id = testData.getString("level_id");
                            }
                            upcomingTestModel.total_test = objectUpcoming.getLong("total_test");
                            upcomingTestModels.add(upcomingTestModel);
                        }
                    }
                    // The adapters are rebuilt and the container is shown only after both lists
                    // are filled, so the history list and the pager always show data from the same
                    // response.
                    LoadDataNew();
                    layout_container.setVisibility(View.VISIBLE);
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    // On any parse failure the dialog is still dismissed, but LoadDataNew is not
                    // called, so the adapters keep their old data while the history list may
                    // already have been cleared or part-filled.
                    e.printStackTrace();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } else {
                // A failed status leaves both lists and the container untouched; only the dialog
                // is closed.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Toggles the like state of one exam on the server and mirrors the server's answer in the
     * local row.
     */
    private class ExamLikeTask extends AsyncTask<Void, Void, Void> {
        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject jsonObject;
        String exam_id;
        int position;

        /**
         * exam_id picks the exam to toggle; position is stored but the row is found again by
         * exam_id in onPostExecute.
         */
        public ExamLikeTask(String exam_id, int position) {
            this.exam_id = exam_id;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread before the request starts, so a second tap during the request
            // is dropped by onExamLikeClick.
            likeInProcess = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("token", loginModel.token);
                jsonParams.put("exam_id", exam_id);
                String json = new HttpManager().executePost(PreferenceHelper.EXAM_LIKE, jsonParams.toString());
                JSONObject jsonObject = new JSONObject(json);

                status = jsonObject.getBoolean("status");
                status_code = jsonObject.getInt("code");
                msg = jsonObject.getString("msg");
                // The data object holds the toggle result; the outer jsonObject is a local that
                // shadows the field of the same name.
                this.jsonObject = jsonObject.getJSONObject("data");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (getActivity() == null)
                return;
            if (status) {
                try {
                    // data.status is the like state after the toggle: true adds one like, false
                    // takes one away. For example, 7 likes with false gives 6 and liked becomes
                    // false.
                    boolean result = jsonObject.getBoolean("status");
                    // Only the first row with a matching exam_id, compared without case, is
                    // updated, because the loop breaks after it.
                    for (int i = 0; i < homeHistoryModels.size(); i++) {
                        if (homeHistoryModels.get(i).exam_id.equalsIgnoreCase(exam_id)) {
                            homeHistoryModels.get(i).liked = result;
                            homeHistoryModels.get(i).likes = homeHistoryModels.get(i).likes + (result ? 1 : -1);
                            break;
                        }
                    }

                    homeHistoryNewAdapter.notifyDataSetChanged();
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                // The server message is shown when it is non-empty, with a generic text otherwise.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage((msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.");
                dialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // After Ok, codes 1001 and 1002 send the user to the login screen with the
                        // task cleared; any other code just closes the dialog.
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                });
                AlertDialog alert = dialog.create();
                alert.show();
                // The button exists only after show(), so its colour is set after the dialog is
                // displayed.
                Button btna = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                btna.setTextColor(Color.parseColor("#37367C"));
            }
            // Cleared on both the success and the failure branch so later taps are accepted again;
            // the early return for a detached fragment skips this line.
            likeInProcess = false;
        }
    }
}
