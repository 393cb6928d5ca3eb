/*
 * Shows one subject as a list of per-student rows and a bar chart of each student's percentage.
 * newInstance sets the model and context fields only, with no Bundle. onCreateView binds the views
 * and fills them only if a model is already present. notifyUpdate swaps in a new model and
 * rebuilds everything through LoadData, so it relies on the views that onCreateView binds.
 */
package com.belmelia.soln.cnzmcq.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.stat_subject_crt;
import com.belmelia.soln.cnzmcq.model.stat_subject_mst;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;

public class StatSubjectFragment extends Fragment {

    private stat_subject_mst statSubjectMst;
    private Context context;
    private TextView lbl_subject;
    private TextView txt_subject;
    private LinearLayout txt_students;
    private BarChart txt_chart;
    private BarData barData;
    private BarDataSet barDataSet1;

    final Handler refreshandler = new Handler();
    public Runnable runnable;

    public static Fragment newInstance(Context context, stat_subject_mst statSubjectModel) {
        StatSubjectFragment fragment = new StatSubjectFragment();
        fragment.context = context;
        fragment.statSubjectMst = statSubjectModel;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_stat_subject, container, false);
        lbl_subject = (TextView) view.findViewById(R.id.lbl_subject);
        txt_subject = (TextView) view.findViewById(R.id.txt_subject);
        txt_students = (LinearLayout) view.findViewById(R.id.txt_students);
        txt_chart = (BarChart) view.findViewById(R.id.txt_chart);
        // Context may be missing if newInstance was given none. The hosting activity is then used
        // for assets and inflation.
        if (context == null) {
            context = getActivity();
        }
        // Without a model the inflated layout is returned unfilled, and a later notifyUpdate can
        // populate it.
        if (statSubjectMst != null) {
            LoadData();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds the student rows first, then the chart, from the current statSubjectMst. Each call
     * starts from an empty row container, so repeated calls replace rows instead of adding to
     * them.
     */
    private void LoadData() {
        txt_subject.setText(statSubjectMst.name);

        Typeface font_bold = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
        // Clearing here is what keeps a second LoadData from showing every student twice.
        txt_students.removeAllViews();
        for (int index = 0; index < statSubjectMst.chart_data.size(); index++) {
            stat_subject_crt data = statSubjectMst.chart_data.get(index);
            // One row layout is inflated per chart_data entry, in list order, and added to
            // txt_students at the end of the iteration.
            View pollView = LayoutInflater.from(getActivity()).inflate(R.layout.stat_subject_student, null, false);
            TextView txt_student_name = (TextView) pollView.findViewById(R.id.txt_student_name);
            TextView txt_test_count = (TextView) pollView.findViewById(R.id.txt_test_count);
            TextView txt_complete = (TextView) pollView.findViewById(R.id.txt_complete);
            try {
                txt_student_name.setTypeface(font_bold);
                txt_test_count.setTypeface(font_bold);
                txt_complete.setTypeface(font_bold);
            } catch (Exception e) {
                e.printStackTrace();
            }

            txt_student_name.setText(data.name);
            // Shows tests taken over tests available. For example, given_test 3 and total_test 5
            // display "3/5".
            txt_test_count.setText(String.valueOf(data.given_test) + "/" + String.valueOf(data.total_test));
            txt_complete.setText(Utilities.formatFloat(data.percentage) + "%");

            txt_students.addView(pollView);
        }


        // Each bar's value is a percentage and its x index is the list position. The entries
        // therefore line up one-to-one with the student rows above.
        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
        for (int index = 0; index < statSubjectMst.chart_data.size(); index++) {
            entries.add(new BarEntry(statSubjectMst.chart_data.get(index).percentage, index));
        }

        // One label per entry, built in the same order, so label i belongs to bar i when BarData
        // pairs them.
        ArrayList<String> labels = new ArrayList<String>();
        for (int index = 0; index < statSubjectMst.chart_data.size(); index++) {
            labels.add(Utilities.formatFloat(statSubjectMst.chart_data.get(index).percentage));
        }
        barDataSet1 = new BarDataSet(entries, "");

        barData = new BarData(labels, barDataSet1);
        txt_chart.setData(barData);

        barDataSet1.setColor(Color.RED);

        // Touch, zoom, axes, axis labels, legend, description, grid and borders are all switched
        // off, leaving only the red bars.
        txt_chart.setDoubleTapToZoomEnabled(false);
        txt_chart.setTouchEnabled(false);
        txt_chart.getXAxis().setEnabled(false);
        txt_chart.getAxisRight().setEnabled(false);
        txt_chart.setDescription("");
        txt_chart.getAxisLeft().setDrawLabels(false);
        txt_chart.getAxisRight().setDrawLabels(false);
        txt_chart.getXAxis().setDrawLabels(false);
        txt_chart.getLegend().setEnabled(false);
        txt_chart.setDrawGridBackground(false);
        txt_chart.setDrawBorders(false);
        txt_chart.getAxisLeft().setDrawGridLines(false);


        // The left axis is disabled here too, along with the X and right axes already turned off
        // above.
        txt_chart.getXAxis().setEnabled(false);
        txt_chart.getAxisRight().setEnabled(false);
        txt_chart.getAxisLeft().setEnabled(false);

        // Any failure while loading or applying fonts is logged and the chart already set above
        // stays as it is.
        try {
            // Loading Font Face
            Typeface font_reg = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular_3.otf");
            // Applying font
            lbl_subject.setTypeface(font_bold);
            txt_subject.setTypeface(font_bold);

            txt_chart.getAxisLeft().setTypeface(font_reg);
            txt_chart.getAxisRight().setTypeface(font_reg);
            txt_chart.getLegend().setTypeface(font_reg);
        } catch (Exception ddd) {
            ddd.printStackTrace();
        }
    }

    /**
     * Replaces the model and redraws in place. The bound views from onCreateView must already
     * exist.
     */
    public void notifyUpdate(stat_subject_mst statSubjectMst) {
        this.statSubjectMst = statSubjectMst;
        LoadData();
    }
}
