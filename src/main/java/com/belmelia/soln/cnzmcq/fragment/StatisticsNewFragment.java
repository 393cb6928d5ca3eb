/*
 * Loads the statistics screen for the logged-in user from one POST request and renders its
 * sections: a pager of per-subject charts, bars of test counts by city, a line graph of growth
 * over time, progress rows per subject, and a pager of overall comparisons. Every load goes
 * through GetTask. Its background step fetches and parses the response envelope, and its
 * post-execute step rebuilds each section's models and views on the UI thread. A swipe-to-refresh
 * gesture, local add/remove-student broadcasts, Reload and a matching activity result all start a
 * new GetTask. The flags showLoader, isLoading and isFirstLoad decide which spinner shows. Tapping
 * a graph point opens a popup marker with both growth values, placed at the last touch point, and
 * the popup hides itself after two seconds or when the page scrolls.
 */
package com.belmelia.soln.cnzmcq.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.percent.PercentLayoutHelper;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.helper.StaticLabelsFormatter;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;
import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.activity.CitySearchActivity;
import com.belmelia.soln.cnzmcq.activity.StatSubjectAddActivity;
import com.belmelia.soln.cnzmcq.adapter.StatNewOverAllAdapter;
import com.belmelia.soln.cnzmcq.adapter.StatNewSubjectAdapter;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.StatCityNewModel;
import com.belmelia.soln.cnzmcq.model.StatGrowthModel;
import com.belmelia.soln.cnzmcq.model.StatOverAllModel;
import com.belmelia.soln.cnzmcq.model.StatSubjectsChlModel;
import com.belmelia.soln.cnzmcq.model.StatSubjectsMstModel;
import com.belmelia.soln.cnzmcq.model.SubjectNewStatModel;
import com.belmelia.soln.cnzmcq.other.CustomSwipeToRefresh;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.UUID;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements StatSubjectNewFragment.AddStudentListener so that a subject page can ask this
 * fragment to open the add-student screen for its subject.
 */
public class StatisticsNewFragment extends Fragment implements StatSubjectNewFragment.AddStudentListener {
    private View rootView;
    private LoginModel loginModel;
    private Typeface HelveticaSemiBold, HelveticaRoman, HelveticaBold;
    private LinearLayout subject_stat_lay,
            layout_subject, layout_container, txt_cities, layout_growth_view,
            txt_growth_chart, layout_city_wise;
    private ArrayList<StatSubjectsMstModel> subjectsMstModels;
    private ArrayList<StatOverAllModel> overAllModels;
    private ArrayList<StatGrowthModel> growthModels;
    private ArrayList<SubjectNewStatModel> subjectNewStatModels;
    private ArrayList<StatCityNewModel> cityNewModels;
    private StatNewSubjectAdapter statSubjectAdapter;
    private StatNewOverAllAdapter statNewOverAllAdapter;
    private CustomSwipeToRefresh swipe_refresh_layout;
    private TextView lbl_subject_wise, lbl_city_wise, lbl_growth_wise,
            lbl_all_subject, lbl_growth_you, lbl_growth_other, lbl_over_all_stat,
            lbl_subject_stat, txt_my_city;
    private ViewPager view_page_subject, view_page_overall;
    private GraphView txt_growth_view;
    /**
     * Five fill colours that the city bars take in turn. The index wraps back to zero after the
     * fifth city, so the sixth city reuses the first colour.
     */
    private int[] MY_COLORS = {Color.rgb(0, 77, 128), Color.rgb(0, 118, 186), Color.rgb(0, 162, 255), Color.rgb(86, 193, 255), Color.rgb(140, 222, 255)};
    private ScrollView txt_scroll_view;
    private CircleIndicator overall_indicator, subject_indicator;
    /**
     * Subject id used to pick which pager page to select after the next successful load. It comes
     * from the activity's "current_id" extra or from onAddStudentListener, and onPostExecute
     * clears it to "" after every successful load so later reloads keep the default page.
     */
    private String currentID = "";
    /**
     * When true at task start, a blocking ProgressDialog is shown. It starts false and becomes
     * true when a task finishes. Every caller in this class resets it to false first, so the
     * dialog appears only if onCreateView starts a task after an earlier task has already
     * finished.
     */
    private boolean showLoader = false;
    /**
     * True while a GetTask is between onPreExecute and onPostExecute. Only the swipe-refresh
     * listener checks it; broadcasts, Reload and onActivityResult start tasks regardless.
     */
    private boolean isLoading = false;
    /**
     * Last touch coordinates inside the graph view, relative to that view. ShowMarker uses them to
     * place the popup.
     */
    private int graph_touch_x = 0, graph_touch_y = 0;
    /**
     * Makes the first task show the swipe spinner, since no swipe gesture started it. onPreExecute
     * clears the flag so later loads leave the spinner to their callers.
     */
    private boolean isFirstLoad = true;
    //Broad cast for adding Student and removing Student
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions trigger the same silent reload with the swipe spinner showing. The
            // broadcast is ignored when the fragment is detached or the device is offline.
            if (getActivity() != null) {
                if (action.equalsIgnoreCase("com.belmelia.soln.cnzmcq.LedgerAddStudent")) {
                    if (PreferenceHelper.isOnline(getActivity())) {
                        showLoader = false;
                        swipe_refresh_layout.setRefreshing(true);
                        new GetTask().execute();
                    }
                }

                if (action.equalsIgnoreCase("com.belmelia.soln.cnzmcq.LedgerRemoveStudent")) {
                    if (PreferenceHelper.isOnline(getActivity())) {
                        showLoader = false;
                        swipe_refresh_layout.setRefreshing(true);
                        new GetTask().execute();
                    }
                }
            }
        }
    };
    /**
     * Request code that onActivityResult checks before reloading after a search result.
     */
    private static final int SEARCH_REQUEST_CODE = 1001;
    private PopupWindow mPopupWindow;
    /**
     * Tracks whether the marker popup is currently shown, so ShowMarker knows to cancel the
     * pending hide before showing it again.
     */
    private boolean isVisible = false;
    /**
     * Handler holding the delayed hide of the marker. ShowMarker replaces it on each call, so only
     * the latest one is kept for cancelling.
     */
    private Handler hider;
    private View marker;
    /**
     * Dismisses the marker popup when the two-second delay in ShowMarker ends. It does nothing if
     * the popup was never created.
     */
    private Runnable hideMarker = new Runnable() {
        @Override
        public void run() {
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
                isVisible = false;
            }
        }
    };

    /**
     * Inflates the layout, reads the login, fonts and the initial subject id, creates empty model
     * lists, wires the views in Init, registers the broadcast receiver and starts the first load.
     * The lists must exist before Init because the pager listeners read them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_statistics_new, container, false);
        loginModel = PreferenceHelper.isLogin(getActivity());
        // With no stored login, LoginActivity is started but this method still runs on. loginModel
        // stays null, so the token lookup in GetTask throws; that exception is caught, status
        // stays false, and the failure dialog shows.
        if (loginModel == null) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        HelveticaSemiBold = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/HelveticaNeueLTStd-Md.otf");
        HelveticaRoman = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/HelveticaNeueLTStd-Roman.otf");
        HelveticaBold = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/HelveticaNeueLTStd-Bd.otf");
        // Extras come from the hosting activity's intent, not from fragment arguments. A missing
        // "current_id" key falls back to "".
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            try {
                currentID = bundle.getString("current_id", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // These lists are created once per view and then cleared and refilled on each load, so the
        // adapters and listeners keep pointing at the same list objects.
        subjectsMstModels = new ArrayList<>();
        cityNewModels = new ArrayList<>();
        growthModels = new ArrayList<>();
        overAllModels = new ArrayList<>();
        subjectNewStatModels = new ArrayList<>();
        Init();
        // The receiver is registered with the local broadcast manager only, so only broadcasts
        // sent through LocalBroadcastManager in this process reach it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belmelia.soln.cnzmcq.LedgerAddStudent");
        intentFilter.addAction("com.belmelia.soln.cnzmcq.LedgerRemoveStudent");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, intentFilter);
        // First load. isFirstLoad makes it show the swipe spinner, and showLoader is false the
        // first time this runs.
        new GetTask().execute();
        return rootView;
    }

    /**
     * Unregisters the receiver here because onCreateView registers it. Each created view adds
     * exactly one registration and this removes it.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    /**
     * Looks up all views and attaches listeners and fonts. The content container and the city
     * section stay hidden until a load succeeds, so no empty section is shown.
     */
    private void Init() {
        txt_scroll_view = (ScrollView) rootView.findViewById(R.id.txt_scroll_view);
        lbl_subject_wise = (TextView) rootView.findViewById(R.id.lbl_subject_wise);
        lbl_city_wise = (TextView) rootView.findViewById(R.id.lbl_city_wise);
        lbl_growth_wise = (TextView) rootView.findViewById(R.id.lbl_growth_wise);
        lbl_all_subject = (TextView) rootView.findViewById(R.id.lbl_all_subject);
        lbl_growth_you = (TextView) rootView.findViewById(R.id.lbl_growth_you);
        lbl_growth_other = (TextView) rootView.findViewById(R.id.lbl_growth_other);
        lbl_over_all_stat = (TextView) rootView.findViewById(R.id.lbl_over_all_stat);
        swipe_refresh_layout = (CustomSwipeToRefresh) rootView.findViewById(R.id.swipe_refresh_layout);
        layout_container = (LinearLayout) rootView.findViewById(R.id.layout_container);
        view_page_subject = (ViewPager) rootView.findViewById(R.id.view_page_subject);
        subject_indicator = (CircleIndicator) rootView.findViewById(R.id.subject_indicator);
        layout_city_wise = (LinearLayout) rootView.findViewById(R.id.layout_city_wise);
        txt_my_city = (TextView) rootView.findViewById(R.id.txt_my_city);
        txt_cities = (LinearLayout) rootView.findViewById(R.id.txt_cities);
        layout_growth_view = (LinearLayout) rootView.findViewById(R.id.layout_growth_view);
        txt_growth_view = (GraphView) rootView.findViewById(R.id.txt_growth_view);
        txt_growth_chart = (LinearLayout) rootView.findViewById(R.id.txt_growth_chart);
        view_page_overall = (ViewPager) rootView.findViewById(R.id.view_page_overall);
        overall_indicator = (CircleIndicator) rootView.findViewById(R.id.overall_indicator);
        lbl_subject_stat = (TextView) rootView.findViewById(R.id.lbl_subject_stat);
        subject_stat_lay = (LinearLayout) rootView.findViewById(R.id.subject_stat_lay);
        layout_subject = (LinearLayout) rootView.findViewById(R.id.layout_subject);
        layout_container.setVisibility(View.GONE);
        layout_city_wise.setVisibility(View.GONE);
        // A pull is ignored while a load is running, so tasks do not pile up. When offline the
        // spinner is stopped at once and a no-internet toast is shown.
        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isLoading) {
                    if (PreferenceHelper.isOnline(getActivity())) {
                        showLoader = false;
                        new GetTask().execute();
                    } else {
                        swipe_refresh_layout.setRefreshing(false);
                        CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
                    }
                }
            }
        });
        view_page_subject.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The adapter may not have created the fragment for this page yet, so a null
                // result is skipped. Otherwise the page receives the model at the same index in
                // subjectsMstModels.
                StatSubjectNewFragment fragment = statSubjectAdapter.getFragment(position);
                if (fragment != null) {
                    fragment.notifyUpdate(subjectsMstModels.get(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        view_page_overall.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Same pattern for the overall pager: the selected page's fragment gets the
                // overAllModels entry at its index, when that fragment exists.
                StatOverAllFragment fragment = statNewOverAllAdapter.getFragment(position);
                if (fragment != null) {
                    fragment.notifyUpdate(overAllModels.get(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        layout_city_wise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens city search only when online. This listener starts the activity with
                // startActivity, and the reload after a search result is handled in
                // onActivityResult.
                if (PreferenceHelper.isOnline(getActivity())) {
                    Intent i = new Intent(getActivity(), CitySearchActivity.class);
                    startActivity(i);
                } else {
                    CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
                }
            }
        });
        lbl_subject_wise.setTypeface(HelveticaRoman);
        lbl_city_wise.setTypeface(HelveticaRoman);
        txt_my_city.setTypeface(HelveticaBold);
        lbl_growth_wise.setTypeface(HelveticaRoman);
        lbl_all_subject.setTypeface(HelveticaBold);
        lbl_growth_you.setTypeface(HelveticaRoman);
        lbl_growth_other.setTypeface(HelveticaRoman);
        lbl_over_all_stat.setTypeface(HelveticaRoman);
        // Remember the last touch position so the marker popup can be placed there
        txt_growth_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                graph_touch_x = (int) event.getX();
                graph_touch_y = (int) event.getY();
                // Returning false leaves the event unconsumed, so GraphView still receives it and
                // can fire its data-point tap listener after these coordinates are stored.
                return false;
            }
        });
        // The popup sits at a fixed screen position, so it is dismissed on any scroll, along with
        // its pending hide. Without this it would float away from the graph point it labels.
        txt_scroll_view.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    if (hider != null) {
                        hider.removeCallbacks(hideMarker);
                        mPopupWindow.dismiss();
                        isVisible = false;
                    }
                }
            }
        });
    }

    /**
     * Public entry point for a silent reload with the swipe spinner showing. It does nothing once
     * the fragment is detached.
     */
    public void Reload() {
        if (getActivity() != null) {
            swipe_refresh_layout.setRefreshing(true);
            showLoader = false;
            new GetTask().execute();
        }
    }

    /**
     * Builds a filled rectangle with rounded corners. The eight values are x/y radius pairs for
     * the four corners, each 10 pixels.
     */
    private Drawable getDrawableWithRadius(int Color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadii(new float[]{10f, 10f, 10f, 10f, 10f, 10f, 10f, 10f});
        shape.setColor(Color);
        return shape;

    }

    /**
     * Stores the subject id in currentID before opening StatSubjectAddActivity, so the next load
     * (for example, one triggered by an add-student broadcast) reselects that subject's page.
     */
    @Override
    public void onAddStudentListener(StatSubjectsMstModel model) {
        if (PreferenceHelper.isOnline(getActivity())) {
            currentID = model.id;
            Intent intent = new Intent(getActivity(), StatSubjectAddActivity.class);
            intent.putExtra("subject_id", model.id);
            startActivity(intent);
        } else {
            CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
        }
    }

    /**
     * One network load of the statistics endpoint. The background step only sets the fields
     * status, status_code, msg and data, and onPostExecute uses them on the UI thread to rebuild
     * every section.
     */
    private class GetTask extends AsyncTask<Void, Void, Void> {
        boolean status = false;
        int status_code = 0;
        private String msg = "";
        private JSONObject data;
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before any spinner shows, so a swipe during the request is ignored.
            isLoading = true;
            // A fresh dialog is made for each task, and only this task's dialog is dismissed in
            // onPostExecute.
            if (showLoader) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            if (isFirstLoad) {
                if (swipe_refresh_layout != null) {
                    swipe_refresh_layout.setRefreshing(true);
                }
                isFirstLoad = false;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject jsonObject = new JSONObject();
            try {
                // Sends only the login token as the JSON request body.
                jsonObject.put("token", loginModel.token);
                HttpManager httpManager = new HttpManager();
                // Any failure here (network error, malformed JSON, a missing key or a null
                // loginModel) is caught below. Fields set before the failure keep their values,
                // and the later ones keep their defaults.
                String str = httpManager.executePost(
                        PreferenceHelper.STATISTICS, jsonObject.toString());
                JSONObject object = new JSONObject(str);
                status = object.getBoolean("status");
                status_code = object.getInt("code");
                msg = object.getString("msg");
                // "data" is read as a string and parsed again into its own object, which the
                // sections below read.
                data = new JSONObject(object.getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // If the fragment is detached the result is dropped. The early return also skips
            // resetting showLoader and isLoading.
            if (getActivity() == null) {
                return;
            }
            // The spinner is stopped before parsing, on both success and failure.
            if (swipe_refresh_layout != null && swipe_refresh_layout.isRefreshing()) {
                swipe_refresh_layout.setRefreshing(false);
            }
            // Only status decides success. A false status, including one left false by an
            // exception in the background, goes to the message dialog in the else branch.
            if (status) {

                AlertDialog alertDialog;
                try {
                    // A missing key makes getJSONArray or getJSONObject throw. The catch at the
                    // end of this try then shows the exception message, and the later sections
                    // keep their old contents.
                    subjectsMstModels.clear();
                    JSONArray subjects = data.getJSONArray("subjects");
                    for (int i = 0; subjects != null && i < subjects.length(); i++) {
                        JSONObject subject = subjects.getJSONObject(i);
                        StatSubjectsMstModel mstModel = new StatSubjectsMstModel();
                        mstModel.id = subject.getString("id");
                        mstModel.name = subject.getString("name");
                        mstModel.total_tests = subject.getLong("total_tests");
                        mstModel.subjectsChlModels = new ArrayList<>();
                        JSONArray chart_data = subject.getJSONArray("chart_data");
                        for (int j = 0; chart_data != null && j < chart_data.length(); j++) {
                            JSONObject chart_item = chart_data.getJSONObject(j);
                            StatSubjectsChlModel chlModel = new StatSubjectsChlModel();
                            chlModel.name = chart_item.getString("name");
                            chlModel.given_test = chart_item.getLong("given_test");
                            // Percentages are read as strings and parsed. A non-numeric value
                            // throws NumberFormatException, which the outer catch handles.
                            chlModel.percentage = Float.parseFloat(chart_item.getString("percentage"));
                            mstModel.subjectsChlModels.add(chlModel);
                        }
                        subjectsMstModels.add(mstModel);
                    }
                    // A new adapter is created on every load rather than reusing the old one, and
                    // the indicator is bound again to the pager that now holds it.
                    statSubjectAdapter = new StatNewSubjectAdapter(getActivity(), getFragmentManager(), subjectsMstModels);
                    view_page_subject.setAdapter(statSubjectAdapter);
                    statSubjectAdapter.notifyDataSetChanged();
                    subject_indicator.setViewPager(view_page_subject);
                    // Page 0 gets its model pushed at once, because onPageSelected does not fire
                    // for the page that is shown first.
                    if (subjectsMstModels.size() > 0 && statSubjectAdapter.getCount() > 0) {
                        StatSubjectNewFragment fragment = statSubjectAdapter.getFragment(0);
                        if (fragment != null) {
                            fragment.notifyUpdate(subjectsMstModels.get(0));
                        }
                    }
                    // Selects the first subject whose id matches currentID, ignoring case. If none
                    // match, the pager stays on page 0.
                    if (currentID.length() > 0) {
                        try {
                            for (int i = 0; i < subjectsMstModels.size(); i++) {
                                if (subjectsMstModels.get(i).id.equalsIgnoreCase(currentID)) {
                                    view_page_subject.setCurrentItem(i);
                                    statSubjectAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    cityNewModels.clear();
                    // mx collects the largest city count. It is the 100% reference that scales
                    // every city bar.
                    JSONObject city_wise = data.getJSONObject("city_wise");
                    long mx = 0;
                    if (city_wise != null) {
                        layout_city_wise.setVisibility(View.VISIBLE);
                        String myCity = "";
                        // my_city is optional: a missing or null value leaves the label empty.
                        // When present the label shows the name, " - " and the count, such as
                        // "Pune - 42".
                        if (city_wise.has("my_city") && !city_wise.isNull("my_city")) {
                            JSONObject my_city = city_wise.getJSONObject("my_city");
                            if (my_city != null) {
                                myCity = my_city.getString("name") + " - " + String.valueOf(my_city.getLong("count"));
                            }
                        }
                        txt_my_city.setText(myCity);
                        JSONArray cities = city_wise.getJSONArray("cities");
                        for (int i = 0; cities != null && i < cities.length(); i++) {
                            JSONObject jobj = cities.getJSONObject(i);
                            StatCityNewModel model = new StatCityNewModel();
                            model.name = jobj.getString("name");
                            model.count = jobj.getLong("count");
                            cityNewModels.add(model);
                            if (model.count > mx) {
                                mx = model.count;
                            }
                        }
                    } else {
                        layout_city_wise.setVisibility(View.GONE);
                    }
                    // Rows are rebuilt from scratch on each load, so old rows are removed first.
                    txt_cities.removeAllViews();
                    int mycol = 0;
                    for (int i = 0; i < cityNewModels.size(); i++) {
                        View vw = LayoutInflater.from(getActivity()).inflate(R.layout.stat_city_item, null, false);
                        vw.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));

                        LinearLayout layout = (LinearLayout) vw.findViewById(R.id.progress);
                        // Each row gets a rounded bar in the next colour from MY_COLORS. mycol
                        // wraps to 0 after index 4, so rows 1 to 6 use colours 0,1,2,3,4,0.
                        layout.setBackground(getDrawableWithRadius(MY_COLORS[mycol]));
                        mycol++;
                        if (mycol >= MY_COLORS.length) {
                            mycol = 0;
                        }
                        TextView txt_city = (TextView) vw.findViewById(R.id.txt_city);
                        TextView txt_count = (TextView) vw.findViewById(R.id.txt_count);
                        txt_city.setTypeface(HelveticaRoman);
                        txt_count.setTypeface(HelveticaRoman);
                        txt_city.setText(cityNewModels.get(i).name);
                        txt_count.setText(String.valueOf(cityNewModels.get(i).count));
                        // The bar's width is set through PercentRelativeLayout's percent info,
                        // which needs the bar's parent in stat_city_item to be a
                        // PercentRelativeLayout.
                        PercentLayoutHelper.PercentLayoutInfo info = ((PercentRelativeLayout.LayoutParams) (layout.getLayoutParams())).getPercentLayoutInfo();
                        float pr = 0;
                        // Worked example: count 30 with mx 120 gives 25 here, and the next step
                        // turns it into 0.25, the fraction widthPercent expects. A zero count, or
                        // an mx of zero, leaves pr at 0, giving a bar of zero width.
                        if (cityNewModels.get(i).count > 0 && mx > 0) {
                            pr = (((float) cityNewModels.get(i).count / (float) mx) * 100);
                        }
                        if (pr > 0) {
                            pr = (pr / 100);
                        }
                        // The percent info is changed in place. The requestLayout calls below make
                        // the new width take effect.
                        info.widthPercent = pr;
                        txt_cities.addView(vw);
                        vw.requestLayout();
                        layout.requestLayout();
                    }
                    growthModels.clear();
                    // Growth dates arrive as "yyyy-MM-dd HH:mm:ss" and Utilities.persistDate
                    // converts them with this format.
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    JSONArray growth = data.getJSONArray("growth");
                    for (int i = 0; growth != null && i < growth.length(); i++) {
                        JSONObject grow_item = growth.getJSONObject(i);
                        StatGrowthModel gmodels = new StatGrowthModel();
                        gmodels.date = Utilities.persistDate(fmt, grow_item.getString("date"));
                        gmodels.self = grow_item.getLong("self");
                        gmodels.other = grow_item.getLong("other");
                        growthModels.add(gmodels);
                    }
                    //Load Data Growth
                    txt_growth_view.removeAllSeries();
                    // Both arrays are indexed by position. A point's x is its index, so a tapped
                    // point's x maps back to the same slot in both arrays.
                    final DataPoint[] dataPoints = new DataPoint[growthModels.size()];
                    final DataPoint[] dataPointOther = new DataPoint[growthModels.size()];
                    String[] labels = new String[growthModels.size()];
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd");
                    for (int i = 0; i < growthModels.size(); i++) {
                        // Only the self values are drawn. The other values appear only in the tap
                        // marker.
                        dataPoints[i] = new DataPoint(i, growthModels.get(i).self);
                        dataPointOther[i] = new DataPoint(i, growthModels.get(i).other);
                        // The axis labels show just the day of the month. For example, a growth
                        // entry dated 2 March gets the label "02".
                        labels[i] = simpleDateFormat.format(growthModels.get(i).date);
                    }
                    // Old series were removed above, so exactly one series is on the graph after
                    // each load.
                    final LineGraphSeries<DataPoint> series = new LineGraphSeries<DataPoint>(dataPoints);
                    txt_growth_view.addSeries(series);
                    series.setOnDataPointTapListener(new OnDataPointTapListener() {
                        @Override
                        public void onTap(Series series, DataPointInterface dataPoint) {
                            // The tapped x is cast back to an int index and used to read that
                            // point's self and other values. These are then shown in the popup
                            // marker.
                            long you = (long) dataPoints[(int) dataPoint.getX()].getY();
                            long other = (long) dataPointOther[(int) dataPoint.getX()].getY();
                            ShowMarker(you, other);
                        }
                    });
                    series.setAnimated(true);
                    txt_growth_view.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.NONE);
                    // X bounds are marked manual while Y bounds are left automatic, so the
                    // vertical range follows the data.
                    txt_growth_view.getViewport().setXAxisBoundsManual(true);
                    txt_growth_view.getViewport().setYAxisBoundsManual(false);
                    txt_growth_view.getViewport().setScrollable(true);

                    txt_growth_view.getLegendRenderer().setVisible(false);
                    txt_growth_view.getGridLabelRenderer().setHorizontalLabelsColor(Color.BLACK);
                    txt_growth_view.getGridLabelRenderer().setVerticalLabelsColor(Color.BLACK);
                    txt_growth_view.getGridLabelRenderer().setGridColor(Color.GRAY);
                    txt_growth_view.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.NONE);
                    txt_growth_view.getViewport().setDrawBorder(true);
                    series.setColor(Color.rgb(55, 53, 123));
                    series.setDrawDataPoints(true);
                    txt_growth_view.getGridLabelRenderer().setVerticalLabelsVisible(false);
                    txt_growth_view.getGridLabelRenderer().setHighlightZeroLines(false);
                    StaticLabelsFormatter staticLabelsFormatter = new StaticLabelsFormatter(txt_growth_view);
                    staticLabelsFormatter.setHorizontalLabels(labels);
                    txt_growth_view.getGridLabelRenderer().setLabelFormatter(staticLabelsFormatter);
                    txt_growth_view.getGridLabelRenderer().setHumanRounding(false);
                    txt_growth_view.getGridLabelRenderer().setTextSize(25);
                    // This call comes after the earlier setScrollable(true), so the graph ends up
                    // neither scrollable nor scalable.
                    txt_growth_view.getViewport().setScrollable(false);
                    txt_growth_view.getViewport().setScalable(false);
                    txt_growth_view.invalidate();
                    txt_growth_view.postInvalidate();

                    // The per-subject progress rows come from the "my_subject" array. They are
                    // rebuilt from scratch like the city rows.
                    subjectNewStatModels.clear();
                    JSONArray my_subject = data.getJSONArray("my_subject");
                    for (int i = 0; my_subject != null && i < my_subject.length(); i++) {
                        JSONObject jitem = my_subject.getJSONObject(i);
                        SubjectNewStatModel statModel = new SubjectNewStatModel();
                        statModel.id = jitem.getString("id");
                        statModel.name = jitem.getString("name");
                        statModel.questions = jitem.getLong("questions");
                        statModel.answered = jitem.getLong("answered");
                        statModel.percent = Float.parseFloat(jitem.getString("percent"));
                        subjectNewStatModels.add(statModel);
                    }
                    subject_stat_lay.removeAllViews();
                    for (int i = 0; subjectNewStatModels != null && i < subjectNewStatModels.size(); i++) {
                        SubjectNewStatModel subj = subjectNewStatModels.get(i);
                        View view = LayoutInflater.from(getActivity()).inflate(R.layout.subject_stat_new, null, false);
                        TextView txt_subject = (TextView) view.findViewById(R.id.txt_subject);
                        TextView txt_counter = (TextView) view.findViewById(R.id.txt_counter);
                        ProgressBar txt_progress = (ProgressBar) view.findViewById(R.id.txt_progress);
                        try {
                            txt_subject.setTypeface(Utilities.HelveticaRoman);
                            txt_counter.setTypeface(Utilities.HelveticaRoman);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        txt_subject.setText(subj.name);
                        // The percentage is truncated, not rounded, for both the bar and the text.
                        // For example, 67.8 shows as 67.
                        txt_progress.setProgress((int) (subj.percent));
                        txt_counter.setText(String.valueOf((int) subj.percent));
                        subject_stat_lay.addView(view);
                        view.requestLayout();
                    }
                    overAllModels.clear();
                    JSONArray over_all = data.getJSONArray("over_all");
                    for (int i = 0; over_all != null && i < over_all.length(); i++) {
                        JSONObject overAll_item = over_all.getJSONObject(i);
                        StatOverAllModel model = new StatOverAllModel();
                        model.name = overAll_item.getString("name");
                        model.total_test = overAll_item.getLong("total_test");
                        model.my_test = overAll_item.getLong("my_test");
                        model.my_percent = Float.parseFloat(overAll_item.getString("my_percent"));
                        model.other_test = overAll_item.getLong("other_test");
                        model.other_percent = Float.parseFloat(overAll_item.getString("other_percent"));
                        // Each overall entry gets a new random id on every load. The currentID
                        // match below compares against these ids.
                        model.temp_id = UUID.randomUUID().toString();
                        overAllModels.add(model);
                    }
                    // Same rebuild as the subject pager: a new adapter, the indicator bound again,
                    // and the first page's model pushed by hand.
                    statNewOverAllAdapter = new StatNewOverAllAdapter(getActivity(), getFragmentManager(), overAllModels);
                    view_page_overall.setAdapter(statNewOverAllAdapter);
                    statNewOverAllAdapter.notifyDataSetChanged();
                    overall_indicator.setViewPager(view_page_overall);
                    if (overAllModels.size() > 0 && statNewOverAllAdapter.getCount() > 0) {
                        StatOverAllFragment fragment = statNewOverAllAdapter.getFragment(0);
                        if (fragment != null) {
                            fragment.notifyUpdate(overAllModels.get(0));
                        }
                    }
                    if (currentID.length() > 0) {
                        try {
                            for (int i = 0; i < overAllModels.size(); i++) {
                                if (overAllModels.get(i).temp_id.equalsIgnoreCase(currentID)) {
                                    view_page_overall.setCurrentItem(i);
                                    statNewOverAllAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Cleared after every successful load, so the page chosen from currentID is
                    // used once only.
                    currentID = "";
                    // The container is shown only after every section has been built without an
                    // exception.
                    layout_container.setVisibility(View.VISIBLE);
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    // Any parse or view error in the success path ends here. The exception message
                    // is shown in a dialog that can only be closed with its button, and whatever
                    // was built before the error stays on screen.
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    builder.setCancelable(false);
                    builder.setMessage(e.getMessage());
                    builder.setPositiveButton(" Ok ",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                    arg0.dismiss();
                                }
                            });
                    alertDialog = builder.create();
                    alertDialog.show();
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setTextColor(
                                    Color.parseColor("#37367C"));
                }
            } else {
                // Failure reply or failed request: the server's msg is shown, or the generic text
                // when msg is empty.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setCancelable(false);
                builder.setMessage((msg != null && msg.length() > 0) ? msg
                        : "Unable to process, Please try again.");
                builder.setPositiveButton(" Ok ",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0,
                                                int arg1) {
                                arg0.dismiss();
                                // Only status codes 1001 and 1002 send the user to LoginActivity,
                                // and only after pressing OK. The task flags make the login screen
                                // the only activity left.
                                if (status_code == 1001
                                        || status_code == 1002) {
                                    Intent intent = new Intent(
                                            getActivity(),
                                            LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(
                                Color.parseColor("#37367C"));
            }
            // Runs after both outcomes, so the next task shows the progress dialog unless its
            // caller resets showLoader first.
            showLoader = true;
            isLoading = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when SEARCH_REQUEST_CODE comes back with RESULT_OK and the device is
        // online.
        if (requestCode == SEARCH_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (PreferenceHelper.isOnline(getActivity())) {
                    swipe_refresh_layout.setRefreshing(true);
                    showLoader = false;
                    new GetTask().execute();
                }
            }
        }
    }

    /**
     * Shows the you/other values for a tapped graph point in a popup that closes itself after 2000
     * ms.
     */
    private void ShowMarker(long you, long other) {
        // The popup and its view are created once on the first tap and then reused. On later taps
        // a visible popup is dismissed and its pending hide is cancelled first, so the new timer
        // starts fresh.
        if (mPopupWindow != null) {
            if (isVisible) {
                if (hider != null) {
                    hider.removeCallbacks(hideMarker);
                    mPopupWindow.dismiss();
                    isVisible = false;
                }
            }
        } else {
            marker = LayoutInflater.from(getActivity()).inflate(R.layout.graph_marker, null, false);
            mPopupWindow = new PopupWindow(marker, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Elevation is only set from API level 21.
            if (Build.VERSION.SDK_INT >= 21) {
                mPopupWindow.setElevation(5.0f);
            }
        }
        TextView lbl_you = (TextView) marker.findViewById(R.id.lbl_you);
        TextView txt_you = (TextView) marker.findViewById(R.id.txt_you);
        TextView lbl_other = (TextView) marker.findViewById(R.id.lbl_other);
        TextView txt_other = (TextView) marker.findViewById(R.id.txt_other);

        lbl_you.setTypeface(HelveticaRoman);
        txt_you.setTypeface(HelveticaRoman);
        lbl_other.setTypeface(HelveticaRoman);
        txt_other.setTypeface(HelveticaRoman);
        txt_you.setText(String.valueOf(you));
        txt_other.setText(String.valueOf(other));
        // Only the graph's on-screen y offset is added. The x position is the touch x plus 5
        // pixels, measured from the graph's left edge.
        int[] location = new int[2];
        txt_growth_view.getLocationOnScreen(location);
        this.mPopupWindow.showAtLocation(this.txt_growth_view, Gravity.NO_GRAVITY, graph_touch_x + 5, graph_touch_y + location[1]);

        isVisible = true;
        // A new Handler is made on each call, and the hide is scheduled on it after two seconds.
        hider = new Handler();
        hider.postDelayed(hideMarker, 2000);
    }
}
