/*
 * Shows a user's test statistics on one screen by posting the stored login token to three server
 * endpoints and filling views from the JSON replies. GetTask loads per-subject totals and chart
 * pages. GetTask1 loads city rankings for a pie chart, a bar chart and a growth pager. GetTask2
 * loads catch-up rows that compare the user with others per subject. onCreateView calls Init,
 * which wires views and listeners and starts all three tasks; swipe-to-refresh, Reload and a
 * successful return from StatSubjectAddActivity start all three again. The tasks run independently
 * and share the flags showLoader, isLoading and isFirstLoad, the model lists and layout_container,
 * which any successful task makes visible.
 */
package com.belmelia.soln.cnzmcq.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.activity.CitySearchActivity;
import com.belmelia.soln.cnzmcq.activity.StatSubjectAddActivity;
import com.belmelia.soln.cnzmcq.adapter.StatCityGrowthAdapter;
import com.belmelia.soln.cnzmcq.adapter.StatSubjectAdapter;
import com.belmelia.soln.cnzmcq.model.CatchUpModel;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.StatCityChartModel;
import com.belmelia.soln.cnzmcq.model.StatCityModel;
import com.belmelia.soln.cnzmcq.model.StatCitySubjectModel;
import com.belmelia.soln.cnzmcq.model.stat_subject_crt;
import com.belmelia.soln.cnzmcq.model.stat_subject_mst;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HeightWrappingViewPager;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatisticFragment extends Fragment {
    /**
     * Root view inflated in onCreateView; Init looks up every other view inside it, so Init must
     * run after this is assigned.
     */
    private View v;
    /**
     * Request code sent with the StatSubjectAddActivity launch; onActivityResult reloads only for
     * results carrying this code.
     */
    private static final int SEARCH_REQUEST_CODE = 1001;
    private LoginModel loginModel;
    private LinearLayout layout_container, layout_container1;
    private TextView days_txt, txt_test_incompete1, txt_test_completed, txt_total_time1;
    private TextView lbl_subj_statistic, txt_avgcompletetime;
    private TextView lbl_complete_stata, txt_total_test, txt_total_time, txt_test_incomplete, txt_avg_time;
    private ArrayList<stat_subject_mst> subjectMsts;
    private HeightWrappingViewPager txt_subject_chart;
    private CircleIndicator indicator, indicator1;
    private StatSubjectAdapter statSubjectAdapter;
    private StatCityGrowthAdapter statCityGrowthAdapter;
    /**
     * Id of the subject page to show after GetTask fills the pager. It comes from the hosting
     * activity's current_id extra and is replaced by the subject picked in AddStudent; an empty
     * value leaves the pager on its first page.
     */
    private String currentID = "";
    /**
     * showLoader starts false, so the first launch from Init shows no ProgressDialog. Each
     * onPostExecute that passes its detached check sets it true, so later runs show a blocking
     * dialog unless Reload clears it first.
     */
    boolean showLoader = false, callUpdate = false;
    private LinearLayout layout_add_student;
    private LinearLayout layout_label;
    private TextView lbl_add, lbl_citywise, lbl_growth, catchup_lbl;
    private TextView txt_my_city;
    private LinearLayout txt_catch_up;
    private ViewPager txt_subject_chart1;
    private LinearLayout layout_city_search;
    private LinearLayout layout_pie;
    private PieChart txt_pie_chart;
    private HorizontalBarChart txt_bar_chart;
    /**
     * City rankings parsed by GetTask1; the pie and bar entries are indexed by position in this
     * list.
     */
    private ArrayList<StatCityModel> statCityModels;
    /**
     * Per-subject dated counts parsed by GetTask1 and handed to StatCityGrowthAdapter for the
     * second pager.
     */
    private ArrayList<StatCitySubjectModel> statCitySubjectModels;
    private SwipeRefreshLayout swipe_refresh_layout;
    /**
     * Rows parsed by GetTask2, cleared at the start of each successful parse and rendered as one
     * inflated layout per entry.
     */
    private ArrayList<CatchUpModel> catchUpModels;
    /**
     * True from GetTask2's onPreExecute until the end of its onPostExecute, and the swipe listener
     * ignores pulls while it is set. Only GetTask2 changes it, so a pull can go through while
     * GetTask or GetTask1 is still running.
     */
    private boolean isLoading = false;
    /**
     * Cleared when the first GetTask2 finishes, after which GetTask2 never opens its
     * ProgressDialog.
     */
    private boolean isFirstLoad = true;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_statistic, container, false);
        // isLogin yields the saved session or null. With null the login screen is started with a
        // cleared task, but the code below still runs: each task then throws inside its try block
        // when it reads loginModel.token, and ends with status false.
        loginModel = PreferenceHelper.isLogin(getActivity());
        if (loginModel == null) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        // The extra is read from the hosting activity's intent, not from fragment arguments.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            try {
                currentID = bundle.getString("current_id", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Init needs v, so it runs after inflation and before the view is returned.
        Init();
        return v;
    }

    /**
     * Finds every view, installs the click and refresh listeners, applies fonts and then starts
     * the three loading tasks. The lists are created here, before any task can run, because each
     * onPostExecute clears and refills them.
     */
    private void Init() {
        layout_container = (LinearLayout) v.findViewById(R.id.layout_container);
        days_txt = (TextView) v.findViewById(R.id.days_txt);
        txt_test_completed = (TextView) v.findViewById(R.id.txt_test_completed);
        txt_total_time1 = (TextView) v.findViewById(R.id.txt_total_time1);
        txt_test_incompete1 = (TextView) v.findViewById(R.id.txt_test_incompete1);
        lbl_subj_statistic = (TextView) v.findViewById(R.id.lbl_subj_statistic);
        txt_avgcompletetime = (TextView) v.findViewById(R.id.txt_avgcompletetime);
        lbl_complete_stata = (TextView) v.findViewById(R.id.lbl_complete_stata);
        txt_total_test = (TextView) v.findViewById(R.id.txt_total_test);
        txt_total_time = (TextView) v.findViewById(R.id.txt_total_time);
        txt_test_incomplete = (TextView) v.findViewById(R.id.txt_test_incomplete);
        txt_avg_time = (TextView) v.findViewById(R.id.txt_avg_time);
        lbl_add = (TextView) v.findViewById(R.id.lbl_add);
        txt_subject_chart = (HeightWrappingViewPager) v.findViewById(R.id.txt_subject_chart);
        indicator = (CircleIndicator) v.findViewById(R.id.indicator);
        layout_add_student = (LinearLayout) v.findViewById(R.id.layout_add_student);
        layout_label = (LinearLayout) v.findViewById(R.id.layout_label);
        txt_my_city = (TextView) v.findViewById(R.id.txt_my_city);
        txt_subject_chart1 = (ViewPager) v.findViewById(R.id.txt_subject_chart1);
        indicator1 = (CircleIndicator) v.findViewById(R.id.indicator1);
        txt_bar_chart = (HorizontalBarChart) v.findViewById(R.id.txt_bar_chart);
        txt_pie_chart = (PieChart) v.findViewById(R.id.txt_pie_chart);
        layout_city_search = (LinearLayout) v.findViewById(R.id.layout_city_search);
        layout_pie = (LinearLayout) v.findViewById(R.id.layout_pie);
        lbl_citywise = (TextView) v.findViewById(R.id.lbl_citywise);
        lbl_growth = (TextView) v.findViewById(R.id.lbl_growth);
        txt_catch_up = (LinearLayout) v.findViewById(R.id.txt_catch_up);
        swipe_refresh_layout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setColorSchemeColors(Color.BLUE, Color.YELLOW, Color.BLUE);
        catchup_lbl = (TextView) v.findViewById(R.id.catch_lbl);
        catchUpModels = new ArrayList<>();

        // The content stays hidden until a task succeeds and makes it visible; a load that fails
        // leaves it hidden behind the error dialog.
        layout_container.setVisibility(View.GONE);

        subjectMsts = new ArrayList<>();
        statCityModels = new ArrayList<>();
        statCitySubjectModels = new ArrayList<>();
        layout_container.setVisibility(View.GONE);

        // Opens StatSubjectAddActivity for the subject on the pager's current page.
        layout_add_student.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddStudent();
            }
        });
        // The city search block, the pie block and the label row all open CitySearchActivity. Each
        // one checks connectivity first and shows the no-internet toast instead when offline.
        layout_city_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceHelper.isOnline(getActivity())) {
                    Intent intent = new Intent(getActivity(), CitySearchActivity.class);
                    startActivity(intent);
                } else {
                    CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
                }
            }
        });
        layout_pie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceHelper.isOnline(getActivity())) {
                    Intent intent = new Intent(getActivity(), CitySearchActivity.class);
                    startActivity(intent);
                } else {
                    CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
                }
            }
        });
        layout_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceHelper.isOnline(getActivity())) {
                    Intent intent = new Intent(getActivity(), CitySearchActivity.class);
                    startActivity(intent);
                } else {
                    CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
                }
            }
        });
        // A pull starts all three tasks unless GetTask2 is still loading. Each onPostExecute turns
        // the spinner off, so it stops when the first of the three tasks finishes.
        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isLoading) {
                    if (PreferenceHelper.isOnline(getActivity())) {
                        // The tasks are launched back to back, with a 5 ms pause on this thread
                        // between launches; each runs its own request and updates its own part of
                        // the screen.
                        new GetTask().execute();
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        new GetTask1().execute();
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        new GetTask2().execute();
                    } else {
                        // Offline, no task runs that would stop the spinner, so it is stopped
                        // here.
                        swipe_refresh_layout.setRefreshing(false);
                        CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
                    }
                }
            }
        });

        // Fonts load from bundled assets. If any asset fails to load, the catch skips every
        // setTypeface call after it and those views keep their layout fonts.
        try {
            Typeface light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-SemiBold_1.otf");
            Typeface regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular_3.otf");
            lbl_complete_stata.setTypeface(light);
            days_txt.setTypeface(regular);
            txt_test_completed.setTypeface(regular);
            txt_total_time1.setTypeface(regular);
            txt_test_incompete1.setTypeface(regular);
            txt_avgcompletetime.setTypeface(regular);
            txt_total_test.setTypeface(light);
            txt_total_time.setTypeface(light);
            txt_test_incomplete.setTypeface(light);
            txt_avg_time.setTypeface(light);

            Typeface bold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Bold_3.otf");
            lbl_subj_statistic.setTypeface(bold);
            // lbl_complete_stata already got the semibold face above; this second call replaces it
            // with bold.
            lbl_complete_stata.setTypeface(bold);
            lbl_add.setTypeface(light);
            lbl_citywise.setTypeface(light);
            txt_my_city.setTypeface(light);
            lbl_growth.setTypeface(light);
            catchup_lbl.setTypeface(light);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // First load: showLoader is still false here, and onPreExecute runs inside execute on this
        // thread before any task can finish, so none of the three opens a ProgressDialog.
        new GetTask().execute();
        new GetTask1().execute();
        new GetTask2().execute();
    }

    /**
     * Maps the pager's current page to subjectMsts, which works because the pager adapter is built
     * from that same list. With an empty list, get throws and the catch drops the click. currentID
     * is set to the chosen subject so that the reload after a successful result returns to that
     * page.
     */
    private void AddStudent() {
        if (txt_subject_chart != null) {
            try {
                int position = txt_subject_chart.getCurrentItem();
                stat_subject_mst obj = subjectMsts.get(position);
                if (obj != null) {
                    if (PreferenceHelper.isOnline(getActivity())) {
                        currentID = obj.id;
                        Intent intent = new Intent(getActivity(), StatSubjectAddActivity.class);
                        intent.putExtra("subject_id", obj.id);
                        // The result comes back through onActivityResult with SEARCH_REQUEST_CODE.
                        startActivityForResult(intent, SEARCH_REQUEST_CODE);
                    } else {
                        CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads all three sections only when StatSubjectAddActivity returns RESULT_OK and the device
     * is online; a cancelled result or an offline device leaves the screen as it was. showLoader
     * is normally true by now, so GetTask and GetTask1 show their blocking dialogs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SEARCH_REQUEST_CODE) {
            if (resultCode == getActivity().RESULT_OK) {
                if (PreferenceHelper.isOnline(getActivity())) {
                    callUpdate = true;
                    new GetTask().execute();
                    new GetTask1().execute();
                    new GetTask2().execute();
                }
            }
        }
    }

    /**
     * Public refresh entry point. It shows the swipe spinner and clears showLoader so that no
     * ProgressDialog covers it. Unlike the swipe listener, it checks neither isLoading nor
     * connectivity.
     */
    public void Reload() {
        swipe_refresh_layout.setRefreshing(true);
        showLoader = false;
        new GetTask().execute();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new GetTask1().execute();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new GetTask2().execute();
    }

    /**
     * Loads the subject summary: four totals, then one stat_subject_mst per subject with its chart
     * points, bound to the first pager and its indicator.
     */
    private class GetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Reply fields are written in doInBackground and read in onPostExecute. status stays false
         * when the request or the envelope parsing throws before it is set, which sends
         * onPostExecute to the error dialog.
         */
        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is only created when showLoader is set, which is why later code checks it
            // for null before dismissing; it is non-cancelable, so the user waits for the load.
            if (showLoader) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The request body is a JSON object that carries only the session token.
            JSONObject req = new JSONObject();
            try {
                req.put("token", loginModel.token);
                // executePost runs on the background thread. The reply is read as an envelope of
                // status, code, msg and data.
                String str = new HttpManager().executePost(PreferenceHelper.STATISTICS_SUBJECT, req.toString());
                JSONObject obj = new JSONObject(str);
                // Fields are read in order, so status and code are kept even when msg or data is
                // missing or unreadable. data is read as text and then parsed again into a
                // JSONObject.
                status = obj.getBoolean("status");
                status_code = obj.getInt("code");
                msg = obj.getString("msg");
                data = new JSONObject(obj.getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The fragment may have been detached while the request ran; without an activity the
            // views and dialogs below cannot be used, so nothing is updated.
            if (getActivity() == null) {
                return;
            }

            if (swipe_refresh_layout != null) {
                if (swipe_refresh_layout.isRefreshing()) {
                    swipe_refresh_layout.setRefreshing(false);
                }
            }

            // From here on, loads show a blocking ProgressDialog unless Reload clears this flag
            // again.
            showLoader = true;
            if (status) {
                try {
                    // Values are shown as sent, with " Tests" appended to the two counts; e.g. an
                    // in_last_7days of "5" shows as "5 Tests".
                    txt_total_test.setText(data.getString("in_last_7days") + " Tests");
                    txt_total_time.setText(data.getString("time_taken_text"));
                    txt_test_incomplete.setText(data.getString("pending_test") + " Tests");
                    txt_avg_time.setText(data.getString("avg_time_text"));

                    // Cleared before parsing so that a refresh replaces the subjects. If parsing
                    // fails part way, the list holds only the subjects parsed so far, and the
                    // pager keeps its old adapter.
                    subjectMsts.clear();
                    JSONArray subjects = data.getJSONArray("subjects");
                    for (int i = 0; subjects != null && i < subjects.length(); i++) {
                        JSONObject object = subjects.getJSONObject(i);
                        stat_subject_mst model = new stat_subject_mst();
                        model.id = object.getString("id");
                        model.name = object.getString("name");
                        // namelist collects each subject name as it is parsed.
                        namelist.add(model.name);
                        model.chart_data = new ArrayList<stat_subject_crt>();
                        JSONArray chart_data = object.getJSONArray("chart_data");
                        for (int j = 0; chart_data != null && j < chart_data.length(); j++) {
                            JSONObject object1 = chart_data.getJSONObject(j);
                            stat_subject_crt obj = new stat_subject_crt();
                            obj.name = object1.getString("name");
                            obj.total_test = object1.getLong("total_test");
                            obj.given_test = object1.getLong("given_test");
                            // percentage arrives as text. A value Float.parseFloat cannot read
                            // throws, and the load ends in the error dialog showing the exception
                            // message.
                            obj.percentage = Float.parseFloat(object1.getString("percentage"));
                            model.chart_data.add(obj);
                        }
                        subjectMsts.add(model);
                    }
                    // A new adapter is built on each successful load, and the indicator is bound
                    // again so its dots match the new page count.
                    statSubjectAdapter = new StatSubjectAdapter(getActivity(), getFragmentManager(), subjectMsts);
                    txt_subject_chart.setAdapter(statSubjectAdapter);
                    statSubjectAdapter.notifyDataSetChanged();
                    indicator.setViewPager(txt_subject_chart);
                    // onPageSelected is not called for the page shown at start, so the first
                    // subject's fragment gets its data here. getFragment can return null when that
                    // page's fragment has not been created yet.
                    if (subjectMsts.size() > 0 && statSubjectAdapter.getCount() > 0) {
                        StatSubjectFragment fragment = statSubjectAdapter.getFragment(0);
                        if (fragment != null) {
                            fragment.notifyUpdate(subjectMsts.get(0));
                        }
                    }
                    // Tells the fragment on a newly selected page to redraw with the subject at
                    // the same index.
                    txt_subject_chart.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            StatSubjectFragment fragment = statSubjectAdapter.getFragment(position);
                            if (fragment != null) {
                                fragment.notifyUpdate(subjectMsts.get(position));
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });
                    // Searches for currentID without regard to case. For example, ids "4", "9",
                    // "12" with currentID "12" give position 2, and the pager moves to the third
                    // page. No match leaves -1, and a match at index 0 fails the > 0 test, so the
                    // pager stays where setAdapter left it.
                    int position = -1;
                    if (currentID.length() > 0) {
                        for (int p = 0; p < subjectMsts.size(); p++) {
                            stat_subject_mst obj = subjectMsts.get(p);
                            if (obj.id.equalsIgnoreCase(currentID)) {
                                position = p;
                                break;
                            }

                        }
                    }
                    if (position > 0) {
                        try {
                            txt_subject_chart.setCurrentItem(position);
                            statSubjectAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Shown when any one task succeeds, so the other sections may still be empty.
                    layout_container.setVisibility(View.VISIBLE);

                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    // Any parse or view error lands here: the progress dialog is closed and the
                    // exception's message is shown as it is.
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(e.getMessage());
                    alertDialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog1 = alertDialog.create();
                    alertDialog1.show();
                    // The button colour is set after show, because getButton returns the button
                    // only once the dialog has been created.
                    alertDialog1.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setCancelable(false);
                String popup_msg = "Unable to process, Please try again.";
                // The server's msg replaces the generic text only when it is non-empty.
                if (msg != null) {
                    if (msg.length() > 0) {
                        popup_msg = msg;
                    }
                }
                alertDialog.setMessage(popup_msg);
                alertDialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // For codes 1001 and 1002 the OK button also sends the user to
                        // LoginActivity with a cleared task; other codes only close the dialog.
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                });
                AlertDialog alertDialog1 = alertDialog.create();
                alertDialog1.show();
                alertDialog1.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
            }
        }
    }

    /**
     * Loads city statistics: an optional own-city line, a ranked city list drawn as a pie chart
     * and a bare horizontal bar chart, and per-subject dated counts paged through
     * StatCityGrowthAdapter. Request, envelope parsing and error dialogs follow the same steps as
     * GetTask, against the STATISTICS_CITY endpoint.
     */
    private class GetTask1 extends AsyncTask<Void, Void, Void> {
        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same showLoader rule as GetTask; unlike GetTask2 there is no isFirstLoad check.
            if (showLoader) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject req = new JSONObject();
            try {
                req.put("token", loginModel.token);
                String str = new HttpManager().executePost(PreferenceHelper.STATISTICS_CITY, req.toString());
                JSONObject obj = new JSONObject(str);
                status = obj.getBoolean("status");
                status_code = obj.getInt("code");
                msg = obj.getString("msg");
                data = new JSONObject(obj.getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (getActivity() == null) {
                return;
            }

            if (swipe_refresh_layout != null) {
                if (swipe_refresh_layout.isRefreshing()) {
                    swipe_refresh_layout.setRefreshing(false);
                }
            }

            showLoader = true;
            if (status) {
                try {
                    JSONObject my_city = null;
                    // isNull is true both for a missing key and for an explicit JSON null; in
                    // either case the own-city line is hidden.
                    if (!data.isNull("my_city")) {
                        my_city = data.getJSONObject("my_city");
                    }
                    if (my_city != null) {
                        // Shown as the name, a space and the count; e.g. name "Ames" with count 42
                        // gives "Ames 42".
                        txt_my_city.setText(my_city.getString("name") + " " + String.valueOf(my_city.getLong("count")));
                        txt_my_city.setVisibility(View.VISIBLE);
                    } else {
                        txt_my_city.setVisibility(View.GONE);
                    }

                    // Unlike my_city, cities must be present: a missing key throws and ends in the
                    // error dialog.
                    JSONArray cities = data.getJSONArray("cities");
                    statCityModels.clear();
                    for (int i = 0; cities != null && i < cities.length(); i++) {
                        JSONObject object = cities.getJSONObject(i);
                        StatCityModel model = new StatCityModel();
                        model.name = object.getString("name");
                        model.count = object.getLong("count");
                        statCityModels.add(model);
                    }

                    JSONArray subjects = data.getJSONArray("subjects");
                    statCitySubjectModels.clear();
                    // One formatter is made per load and passed to Utilities.persistDate for every
                    // date string, which uses the pattern yyyy-MM-dd HH:mm:ss.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    for (int i = 0; subjects != null && i < subjects.length(); i++) {
                        JSONObject object = subjects.getJSONObject(i);
                        StatCitySubjectModel model = new StatCitySubjectModel();
                        model.name = object.getString("name");
                        model.chart_data = new ArrayList<StatCityChartModel>();
                        JSONArray chart_data = object.getJSONArray("chart_data");
                        for (int j = 0; chart_data != null && j < chart_data.length(); j++) {
                            JSONObject jsonObject = chart_data.getJSONObject(j);
                            StatCityChartModel model1 = new StatCityChartModel();
                            model1.date = Utilities.persistDate(df, jsonObject.getString("date"));
                            model1.count = jsonObject.getLong("count");
                            model.chart_data.add(model1);
                        }
                        statCitySubjectModels.add(model);
                    }


                    // The same colour list goes to the pie and bar data sets, so the city at index
                    // i gets the same colour in both charts.
                    ArrayList<Integer> colors = new ArrayList<Integer>();
                    for (int c : MY_COLORS) {
                        colors.add(c);
                    }

                    // The x labels are the city names in list order; entry i in each chart is tied
                    // to label i through its x index.
                    ArrayList<String> xVals = new ArrayList<String>();
                    for (int i = 0; i < statCityModels.size(); i++) {
                        xVals.add(statCityModels.get(i).name);
                    }

                    Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular_3.otf");

                    //Pie Chart
                    txt_pie_chart.setUsePercentValues(true);
                    ArrayList<Entry> yVals = new ArrayList<Entry>();
                    for (int i = 0; i < statCityModels.size(); i++) {
                        yVals.add(new Entry(statCityModels.get(i).count, i));
                    }
                    PieDataSet dataSet = new PieDataSet(yVals, "");
                    dataSet.setColors(colors);
                    PieData data = new PieData(xVals, dataSet);
                    data.setValueFormatter(new PercentFormatter());
                    txt_pie_chart.setData(data);
                    txt_pie_chart.setDescription("");
                    // The legend is turned off and the description is empty, so the chart draws no
                    // key.
                    txt_pie_chart.getLegend().setEnabled(false);
                    try {
                        data.setValueTypeface(typeface);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // notifyDataSetChanged makes the chart recompute from the new data, and
                    // invalidate redraws it.
                    txt_pie_chart.notifyDataSetChanged();
                    txt_pie_chart.invalidate();


                    //Bar Chart
                    ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
                    // Bar lengths use the same counts as the pie slices.
                    for (int i = 0; i < statCityModels.size(); i++) {
                        yVals1.add(new BarEntry(statCityModels.get(i).count, i));
                    }
                    BarDataSet dataSet1 = new BarDataSet(yVals1, "");
                    dataSet1.setColors(colors);
                    BarData dataa = new BarData(xVals, dataSet1);
                    // The settings below turn off touch, drag, zoom, grid lines, axes, axis
                    // labels, legend, description and value text, so only the coloured bars are
                    // drawn; calls that appear twice set the same value both times.
                    txt_bar_chart.setData(dataa);
                    txt_bar_chart.setDragEnabled(false);
                    txt_bar_chart.setTouchEnabled(false);
                    txt_bar_chart.setActivated(false);
                    txt_bar_chart.setClipToPadding(false);
                    txt_bar_chart.setAutoScaleMinMaxEnabled(false);
                    txt_bar_chart.setDoubleTapToZoomEnabled(false);
                    txt_bar_chart.setWillNotCacheDrawing(false);
                    txt_bar_chart.setDrawGridBackground(false);
                    txt_bar_chart.setDrawBarShadow(false);
                    txt_bar_chart.setBackgroundColor(getResources().getColor(R.color.transparent));
                    txt_bar_chart.getAxisRight().setDrawGridLines(false);
                    txt_bar_chart.getAxisLeft().setDrawGridLines(false);
                    txt_bar_chart.getXAxis().setDrawGridLines(false);
                    txt_bar_chart.setDescription("");
                    txt_bar_chart.getAxisLeft().setDrawLabels(false);
                    txt_bar_chart.getAxisRight().setDrawLabels(false);
                    txt_bar_chart.getXAxis().setDrawLabels(false);
                    txt_bar_chart.getLegend().setEnabled(false);
                    dataSet1.setDrawValues(false);
                    txt_bar_chart.getXAxis().setDrawAxisLine(true);
                    txt_bar_chart.setDrawGridBackground(false);
                    txt_bar_chart.setDrawBorders(false);

                    txt_bar_chart.getXAxis().setEnabled(false);
                    txt_bar_chart.getAxisRight().setEnabled(false);
                    txt_bar_chart.getAxisLeft().setEnabled(false);
                    txt_bar_chart.getAxisLeft().setDrawLabels(false);
                    txt_bar_chart.getAxisRight().setDrawLabels(false);
                    txt_bar_chart.getXAxis().setDrawLabels(false);
                    txt_bar_chart.getLegend().setEnabled(false);
                    txt_bar_chart.setDrawGridBackground(false);
                    txt_bar_chart.setDrawBorders(false);
                    txt_bar_chart.setDescription("");
                    txt_bar_chart.getAxisLeft().setDrawGridLines(false);
                    txt_bar_chart.setDoubleTapToZoomEnabled(false);
                    txt_bar_chart.setTouchEnabled(false);
                    txt_bar_chart.getXAxis().setEnabled(false);
                    txt_bar_chart.getAxisRight().setEnabled(false);
                    try {
                        dataa.setValueTypeface(typeface);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    txt_bar_chart.notifyDataSetChanged();
                    txt_bar_chart.invalidate();


                    // A new growth adapter is built on each load, and the second indicator is
                    // bound again so its dots match the subject count.
                    statCityGrowthAdapter = new StatCityGrowthAdapter(getActivity(), getFragmentManager(), statCitySubjectModels);
                    txt_subject_chart1.setAdapter(statCityGrowthAdapter);
                    statCityGrowthAdapter.notifyDataSetChanged();
                    indicator1.setViewPager(txt_subject_chart1);
                    txt_subject_chart1.invalidate();

                    layout_container.setVisibility(View.VISIBLE);


                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    // Failure handling matches GetTask: parse and view errors show the exception
                    // message; a false status shows the server's msg or the generic text, with the
                    // login redirect for codes 1001 and 1002.
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(e.getMessage());
                    alertDialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog1 = alertDialog.create();
                    alertDialog1.show();
                    alertDialog1.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setCancelable(false);
                String popup_msg = "Unable to process, Please try again.";
                if (msg != null) {
                    if (msg.length() > 0) {
                        popup_msg = msg;
                    }
                }
                alertDialog.setMessage(popup_msg);
                alertDialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                });
                AlertDialog alertDialog1 = alertDialog.create();
                alertDialog1.show();
                alertDialog1.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
            }
        }
    }

    /**
     * Loads catch-up rows, one per subject, each comparing the user's given tests and percentage
     * with other users' against the same total, and rebuilds the catch-up list from
     * R.layout.catch_up_layout. It also drives isLoading and isFirstLoad, which gate swipe refresh
     * and its own dialog.
     */
    private class GetTask2 extends AsyncTask<Void, Void, Void> {
        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONArray data;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before any network work so that a pull is ignored while this request runs.
            isLoading = true;
            if (showLoader) {
                // Both flags are needed. showLoader is false on the very first run, and
                // isFirstLoad is false once the first run ends, so this dialog appears only when a
                // later run starts before the first one has finished.
                if (isFirstLoad) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("Please wait...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject req = new JSONObject();
            try {
                req.put("token", loginModel.token);
                String str = new HttpManager().executePost(PreferenceHelper.CATCH_UP, req.toString());
                JSONObject obj = new JSONObject(str);
                status = obj.getBoolean("status");
                status_code = obj.getInt("code");
                msg = obj.getString("msg");
                // Unlike the other two endpoints, data here is a JSON array read directly from the
                // envelope.
                data = obj.getJSONArray("data");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // When the fragment is detached nothing is updated, as in the other tasks.
            if (getActivity() == null) {
                return;
            }
            showLoader = true;
            if (swipe_refresh_layout != null) {
                if (swipe_refresh_layout.isRefreshing()) {
                    swipe_refresh_layout.setRefreshing(false);
                }
            }

            if (status) {
                try {
                    // Cleared first so that a refresh replaces the rows. A non-numeric
                    // my_percentage or other_percentage throws and ends in the error dialog.
                    catchUpModels.clear();
                    for (int i = 0; data != null && i < data.length(); i++) {
                        CatchUpModel model = new CatchUpModel();
                        JSONObject object = data.getJSONObject(i);
                        model.subject_id = object.getString("subject_id");
                        model.subject_name = object.getString("subject_name");
                        model.total_test = object.getLong("total_test");
                        model.my_given = object.getLong("my_given");
                        model.my_pending = object.getLong("my_pending");
                        model.my_percentage = Float.parseFloat(object.getString("my_percentage"));
                        model.other_given = object.getLong("other_given");
                        model.other_pending = object.getLong("other_pending");
                        model.other_percentage = Float.parseFloat(object.getString("other_percentage"));
                        catchUpModels.add(model);
                    }

                    // Old rows are removed before the new ones are added, so repeated loads do not
                    // stack rows.
                    txt_catch_up.removeAllViews();

                    Typeface light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-SemiBold_1.otf");
                    Resources res = getActivity().getResources();
                    for (int h = 0; h < catchUpModels.size(); h++) {
                        CatchUpModel model = catchUpModels.get(h);
                        // Inflated without a parent and attached later with addView; each row
                        // looks up its own child views.
                        View view = LayoutInflater.from(getActivity()).inflate(R.layout.catch_up_layout, null, false);
                        TextView txt_subject = (TextView) view.findViewById(R.id.txt_subject);
                        ProgressBar txt_my_progress = (ProgressBar) view.findViewById(R.id.txt_my_progress);
                        TextView txt_my_percent = (TextView) view.findViewById(R.id.txt_my_percent);
                        TextView txt_my_counter = (TextView) view.findViewById(R.id.txt_my_counter);
                        ProgressBar txt_other_progress = (ProgressBar) view.findViewById(R.id.txt_other_progress);
                        TextView txt_other_percent = (TextView) view.findViewById(R.id.txt_other_percent);
                        TextView txt_other_counter = (TextView) view.findViewById(R.id.txt_other_counter);
                        TextView lbl_name = (TextView) view.findViewById(R.id.lbl_name);
                        TextView lbl_others = (TextView) view.findViewById(R.id.lbl_others);

                        try {
                            txt_subject.setTypeface(light);
                            lbl_name.setTypeface(light);
                            txt_my_percent.setTypeface(light);
                            txt_my_counter.setTypeface(light);
                            lbl_others.setTypeface(light);
                            txt_other_percent.setTypeface(light);
                            txt_other_counter.setTypeface(light);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        txt_subject.setText(model.subject_name);
                        // ProgressBar takes an int, so the percentage is truncated, e.g. 66.7
                        // becomes 66, while the text beside it shows Utilities.formatNumber of the
                        // full float.
                        txt_my_progress.setProgress((int) model.my_percentage);
                        txt_my_progress.setProgressDrawable(res.getDrawable(R.drawable.catchupprogress_blue));
                        txt_my_percent.setText(Utilities.formatNumber(model.my_percentage) + "%");
                        // The counter reads given over total; e.g. my_given 3 and total_test 8
                        // show "3/8".
                        txt_my_counter.setText(String.valueOf(model.my_given) + "/" + String.valueOf(model.total_test));

                        // The other users' bar mirrors the user's, using the red drawable instead
                        // of the blue one and the same total_test in its counter.
                        txt_other_progress.setProgress((int) model.other_percentage);
                        txt_other_progress.setProgressDrawable(res.getDrawable(R.drawable.catchupprogress_red));
                        txt_other_percent.setText(Utilities.formatNumber(model.other_percentage) + "%");
                        txt_other_counter.setText(String.valueOf(model.other_given) + "/" + String.valueOf(model.total_test));

                        txt_catch_up.addView(view);
                    }
                    layout_container.setVisibility(View.VISIBLE);

                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    e.printStackTrace();
                    // Unlike those of GetTask and GetTask1, these dialogs are not made
                    // non-cancelable, so the back button can close them.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setMessage(e.getMessage());
                    alertDialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog1 = alertDialog.create();
                    alertDialog1.show();
                    alertDialog1.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                String popup_msg = "Unable to process, Please try again.";
                if (msg != null) {
                    if (msg.length() > 0) {
                        popup_msg = msg;
                    }
                }
                alertDialog.setMessage(popup_msg);
                alertDialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                });
                AlertDialog alertDialog1 = alertDialog.create();
                alertDialog1.show();
                alertDialog1.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
            }
            // Reached on every path that passes the detached check, so both success and failure
            // allow swipe refresh again and end first-load mode.
            isLoading = false;
            isFirstLoad = false;
        }
    }

    public String textcount = "0";
    /**
     * GetTask appends each parsed subject name here.
     */
    public ArrayList<String> namelist = new ArrayList<String>();
    /**
     * Ten colours for the city charts, given to entries by index, so the first city gets the first
     * colour.
     */
    private final int[] MY_COLORS = {
            Color.rgb(192, 0, 0), Color.rgb(146, 208, 80), Color.rgb(255, 192, 0), Color.rgb(127,
            127, 127), Color.rgb(0, 176, 80), Color.rgb(79, 129, 189), Color.rgb(255, 51, 255),
            Color.rgb(0, 0, 0), Color.rgb(255, 128, 0), Color.rgb(255, 0, 0)
    };
}
