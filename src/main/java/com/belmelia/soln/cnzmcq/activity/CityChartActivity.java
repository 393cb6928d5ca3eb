/*
 * Shows a city statistics screen for a logged-in user and sends anyone without a stored login
 * straight to the login screen. After the toolbar, nav drawer and views are set up, GetTask posts
 * the user's token to the city statistics endpoint off the main thread. Back on the UI thread it
 * fills three views from the reply: the user's own city line, a pie chart and a bar chart of
 * per-city counts, and a pager of per-subject growth series. The main container stays hidden until
 * all of that succeeds; any failure shows a blocking dialog that closes the screen.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.belmelia.soln.cnzmcq.adapter.StatCityGrowthAdapter;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.StatCityChartModel;
import com.belmelia.soln.cnzmcq.model.StatCityModel;
import com.belmelia.soln.cnzmcq.model.StatCitySubjectModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.NavDrawer;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityChartActivity extends AppCompatActivity {
    /**
     * Slice and bar colors, applied by entry index through the data set's color list. There are
     * ten, so an eleventh city reuses the first color.
     */
    private final int[] MY_COLORS = {
            Color.rgb(192, 0, 0), Color.rgb(146, 208, 80),
            Color.rgb(255, 192, 0), Color.rgb(127, 127, 127),
            Color.rgb(0, 176, 80), Color.rgb(79, 129, 189),
            Color.rgb(255, 51, 255), Color.rgb(0, 0, 0),
            Color.rgb(255, 128, 0), Color.rgb(255, 0, 0)
    };
    /**
     * context and activity both refer to this screen. The click listeners and GetTask use context
     * for intents, toasts and dialogs.
     */
    private Context context;
    private Activity activity;
    /**
     * Set only after the login check in onCreate passes. GetTask reads its token, so it must never
     * run while this is null.
     */
    private LoginModel loginModel;
    private DrawerLayout drawer;
    /**
     * Held so the drawer helper stays reachable for the life of the screen; it is built once in
     * DrawerAction.
     */
    private NavDrawer drawerTest;

    private RelativeLayout nav_home, nav_tests, nav_statistics, nav_leaderboard, nav_profile;
    private LinearLayout layout_container, layout_city_search, layout_pie, layout_label, btn_catch_up_view;
    private CircleIndicator indicator;
    /**
     * Filled by GetTask.onPostExecute and shared with both charts through list position: index i
     * is both the chart entry's x index and its label.
     */
    private ArrayList<StatCityModel> statCityModels;
    /**
     * Handed to StatCityGrowthAdapter, one entry per subject page in the pager.
     */
    private ArrayList<StatCitySubjectModel> statCitySubjectModels;
    private StatCityGrowthAdapter statCityGrowthAdapter;
    private TextView lbl_citywise, lbl_growth, txt_my_city;
    private HorizontalBarChart txt_bar_chart;
    private PieChart txt_pie_chart;
    private ViewPager txt_subject_chart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_chart);

        context = this;
        activity = this;

        // The login check comes before any view setup. On failure the flags clear the task so Back
        // cannot return here, and the early return skips DrawerAction and Init, so no request is
        // sent with a null token.
        loginModel = PreferenceHelper.isLogin(context);
        if (loginModel == null) {
            Intent i = new Intent(context, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
            return;
        }

        DrawerAction();
        Init();
    }

    /**
     * Makes the toolbar the action bar and wires the hamburger toggle to the drawer. The toggle
     * needs the toolbar installed first, and syncState aligns its icon with the drawer's current
     * open or closed state.
     */
    private void DrawerAction() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.open, R.string.close);
        drawer.setDrawerListener(toggle);

        toggle.syncState();
        // NavDrawer receives this activity and the drawer layout. The drawer field stays in use
        // for onBackPressed.
        drawerTest = new NavDrawer(this, context, drawer);

    }

    /**
     * Binds views, installs the heading font, wires click targets and starts the data load. The
     * load must come last, because onPostExecute clears and fills the lists created here.
     */
    private void Init() {
        layout_container = (LinearLayout) findViewById(R.id.layout_container);
        layout_label = (LinearLayout) findViewById(R.id.layout_label);
        txt_my_city = (TextView) findViewById(R.id.txt_my_city);
        txt_subject_chart = (ViewPager) findViewById(R.id.txt_subject_chart);
        indicator = (CircleIndicator) findViewById(R.id.indicator);
        txt_bar_chart = (HorizontalBarChart) findViewById(R.id.txt_bar_chart);
        txt_pie_chart = (PieChart) findViewById(R.id.txt_pie_chart);
        layout_city_search = (LinearLayout) findViewById(R.id.layout_city_search);
        layout_pie = (LinearLayout) findViewById(R.id.layout_pie);
        btn_catch_up_view = (LinearLayout) findViewById(R.id.btn_catch_up_view);
        lbl_citywise = (TextView) findViewById(R.id.lbl_citywise);
        lbl_growth = (TextView) findViewById(R.id.lbl_growth);

        // A missing or bad font asset only prints a trace, so the screen still loads with the
        // default font.
        try {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
            lbl_citywise.setTypeface(tf);
            txt_my_city.setTypeface(tf);
            lbl_growth.setTypeface(tf);
        } catch (Exception e) {
            e.printStackTrace();
        }

        statCityModels = new ArrayList<>();
        statCitySubjectModels = new ArrayList<>();

        // Hidden until the server data has been parsed and bound, so the user never sees empty
        // charts. Only the success path in onPostExecute shows it again.
        layout_container.setVisibility(View.GONE);

        // The search row, the pie area and the label row all open CitySearchActivity. Each checks
        // connectivity first and shows the no-internet toast instead when offline.
        layout_city_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PreferenceHelper.isOnline(context)) {
                    Intent in = new Intent(context, CitySearchActivity.class);
                    startActivity(in);
                } else {
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                }
            }
        });

        layout_pie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PreferenceHelper.isOnline(context)) {
                    Intent in = new Intent(context, CitySearchActivity.class);
                    startActivity(in);
                } else {
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                }
            }
        });

        layout_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PreferenceHelper.isOnline(context)) {
                    Intent in = new Intent(context, CitySearchActivity.class);
                    startActivity(in);
                } else {
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                }
            }
        });

        // Opens CatchUpActivity under the same online check.
        btn_catch_up_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PreferenceHelper.isOnline(context)) {
                    Intent in = new Intent(context, CatchUpActivity.class);
                    startActivity(in);
                } else {
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                }
            }
        });

        new GetTask().execute();
    }

    /**
     * One-shot loader for the statistics response. doInBackground only fills the fields below, and
     * onPostExecute reads them on the UI thread to build the views.
     */
    private class GetTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        /**
         * Stays false unless the response parses far enough to read it. A network or JSON error
         * therefore falls into the failure dialog with the default message.
         */
        boolean status = false;
        /**
         * Zero unless the server sends a code. Only 1001 and 1002 change what the failure dialog's
         * button does.
         */
        int status_code = 0;
        String msg = "";
        JSONObject data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot interact until onPostExecute dismisses it. Every
            // branch there dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The request body holds only the token, for example {"token":"…"}, posted as JSON
            // text.
            JSONObject obj = new JSONObject();
            try {
                obj.put("token", loginModel.token);
                HttpManager httpManager = new HttpManager();
                String response = httpManager.executePost(PreferenceHelper.STATISTICS_CITY, obj.toString());
                JSONObject resObj = new JSONObject(response);
                // Fields are read in order: status, code, msg, then data. If a later read throws,
                // the earlier values keep what was read; status can be true while data is still
                // null.
                status = resObj.getBoolean("status");
                status_code = resObj.getInt("code");
                msg = resObj.getString("msg");
                // data is read as a string and parsed again. Android's org.json getString turns an
                // object value into its JSON text, so this works whether the server sends an
                // object or an encoded string.
                data = new JSONObject(resObj.getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread. Any exception while parsing or binding in the success branch
            // is caught below and turned into a dialog that ends the screen.
            if (status) {
                try {
                    JSONObject my_city = null;
                    // isNull is true both when the key is missing and when it holds JSON null. In
                    // either case the own-city line is hidden rather than left blank.
                    if (!data.isNull("my_city"))
                        my_city = data.getJSONObject("my_city");
                    if (my_city != null) {
                        // Name and count joined by a space. For example, name "North" with count
                        // 12 shows "North 12".
                        txt_my_city.setText(my_city.getString("name") + " " + String.valueOf(my_city.getLong("count")));
                    } else {
                        txt_my_city.setVisibility(View.GONE);
                    }

                    // A missing "cities" key makes getJSONArray throw, which is handled by the
                    // catch below. Clearing before refilling keeps a second load from duplicating
                    // cities.
                    JSONArray cities = data.getJSONArray("cities");
                    statCityModels.clear();
                    for (int i = 0; cities != null && i < cities.length(); i++) {
                        JSONObject array = cities.getJSONObject(i);
                        StatCityModel statCityModel = new StatCityModel();
                        statCityModel.name = array.getString("name");
                        statCityModel.count = array.getLong("count");
                        statCityModels.add(statCityModel);
                    }

                    JSONArray subjects = data.getJSONArray("subjects");
                    statCitySubjectModels.clear();
                    // The pattern every chart_data "date" string must match before it goes to
                    // Utilities.persistDate.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    for (int i = 0; subjects != null && i < subjects.length(); i++) {
                        JSONObject array = subjects.getJSONObject(i);
                        StatCitySubjectModel statCitySubjectModel = new StatCitySubjectModel();
                        statCitySubjectModel.name = array.getString("name");
                        // Each subject gets its own fresh series list, so the per-date points of
                        // different subjects never mix.
                        statCitySubjectModel.chart_data = new ArrayList<>();
                        JSONArray chart_data = array.getJSONArray("chart_data");
                        for (int j = 0; chart_data != null && j < chart_data.length(); j++) {
                            JSONObject a = chart_data.getJSONObject(j);
                            StatCityChartModel statCityChartModel = new StatCityChartModel();
                            statCityChartModel.date = Utilities.persistDate(format, a.getString("date"));
                            statCityChartModel.count = a.getLong("count");
                            statCitySubjectModel.chart_data.add(statCityChartModel);
                        }
                        statCitySubjectModels.add(statCitySubjectModel);
                    }

                    // Copied into a list because setColors is called here with an ArrayList of
                    // colors.
                    final ArrayList<Integer> colors = new ArrayList<>();
                    for (int c : MY_COLORS) colors.add(c);

                    // Labels are indexed in the same order as the entries built below. Entry i and
                    // label i describe the same city.
                    ArrayList<String> x_data = new ArrayList<>();
                    for (int i = 0; i < statCityModels.size(); i++) {
                        x_data.add(statCityModels.get(i).name);
                    }

                    Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular_3.otf");

                    // Slices show each city's share of the total. For example, counts 30 and 10
                    // give 75% and 25%, with PercentFormatter adding the percent sign.
                    txt_pie_chart.setUsePercentValues(true);
                    ArrayList<Entry> entries = new ArrayList<Entry>();
                    for (int i = 0; i < statCityModels.size(); i++) {
                        // Value first, x index second. Index i ties the slice to x_data.get(i) and
                        // to color i.
                        entries.add(new Entry(statCityModels.get(i).count, i));
                    }
                    PieDataSet pieDataSet = new PieDataSet(entries, "");
                    pieDataSet.setColors(colors);

                    PieData pieData = new PieData(x_data, pieDataSet);
                    pieData.setValueFormatter(new PercentFormatter());
                    txt_pie_chart.setData(pieData);
                    txt_pie_chart.setDescription("");
                    // No legend; the slices are labeled from x_data instead.
                    txt_pie_chart.getLegend().setEnabled(false);
                    try {
                        pieData.setValueTypeface(tf);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Uses the same counts and index order as the pie. A city has the same color
                    // in both charts.
                    ArrayList<BarEntry> barEntries = new ArrayList<BarEntry>();
                    for (int i = 0; i < statCityModels.size(); i++) {
                        barEntries.add(new BarEntry(statCityModels.get(i).count, i));
                    }
                    BarDataSet barDataSet = new BarDataSet(barEntries, "");
                    barDataSet.setColors(colors);

                    BarData barData = new BarData(x_data, barDataSet);
                    txt_bar_chart.setData(barData);

                    // The bar chart is display-only: touch, drag and zoom are off, and axes, grid
                    // lines, labels, legend, borders and bar values are all hidden. Only the
                    // colored bars remain.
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
                    barDataSet.setDrawValues(false);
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

                    // As with the pie, a failure to apply the typeface only prints a trace and
                    // does not abort the binding.
                    try {
                        barData.setValueTypeface(tf);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The adapter gets the just-filled subject list and the support fragment
                    // manager, one page per subject.
                    statCityGrowthAdapter = new StatCityGrowthAdapter(context, getSupportFragmentManager(), statCitySubjectModels);
                    txt_subject_chart.setAdapter(statCityGrowthAdapter);
                    statCityGrowthAdapter.notifyDataSetChanged();
                    // The indicator is attached after the adapter is set, because CircleIndicator
                    // takes its dot count from the pager's adapter.
                    indicator.setViewPager(txt_subject_chart);
                    txt_subject_chart.invalidate();

                    // Reached only when every parse and bind step above succeeded.
                    layout_container.setVisibility(View.VISIBLE);

                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    // The dialog shows the exception's own message. Its only button closes the
                    // screen, so a partly bound screen is never left open.
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    AlertDialog.Builder a_builder = new AlertDialog.Builder(context);
                    a_builder.setCancelable(false);
                    a_builder.setMessage(e.getMessage());
                    a_builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    AlertDialog alert = a_builder.create();
                    alert.show();
                    Button nbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    // The button exists only after show(), which is why the color is set after the
                    // dialog is displayed.
                    nbutton.setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                AlertDialog.Builder a_builder = new AlertDialog.Builder(context);
                a_builder.setCancelable(false);
                // A missing or empty server message falls back to the generic retry text.
                a_builder.setMessage((msg == null || msg.length() <= 0) ? "Unable to process, Please try again." : msg);
                a_builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Session codes: send the user back to login
                        if (status_code == 1001 || status_code == 1002) {
                            Intent i = new Intent(context, LoginActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        }
                        // finish runs for every server failure, not only the session codes. After
                        // a session code, the login screen starts first in a cleared task.
                        finish();
                    }
                });
                AlertDialog alert = a_builder.create();
                alert.show();
                Button nbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                nbutton.setTextColor(Color.parseColor("#37367C"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the drawer is open, Back only closes it. The null check covers the case where
        // onCreate returned before DrawerAction set the drawer.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }
}
