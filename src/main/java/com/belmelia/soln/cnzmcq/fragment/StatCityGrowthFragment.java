/*
 * Shows one subject's name and a bare red line chart of its chart_data counts. newInstance stores
 * the model and context in fields and copies the model into the argument Bundle. onCreateView
 * falls back to the Bundle and the activity when the model field is empty, then builds the chart.
 */
package com.belmelia.soln.cnzmcq.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.StatCitySubjectModel;

public class StatCityGrowthFragment extends Fragment {

    private StatCitySubjectModel statSubjectMst;
    private Context context;
    private TextView txt_subject_name;
    private TextView lbl_name;
    private GraphView txt_chart;

    /**
     * Context and model are kept in fields, and the model also in a Bundle. onCreateView reads
     * both; a fragment that the system recreates reads the model back, with its activity as context.
     */
    public static Fragment newInstance(Context context, StatCitySubjectModel statSubjectModel) {
        StatCityGrowthFragment fragment = new StatCityGrowthFragment();
        fragment.context = context;
        fragment.statSubjectMst = statSubjectModel;
        Bundle args = new Bundle();
        args.putSerializable("statSubjectMst", statSubjectModel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A null model means the fields were not set through newInstance, so the Bundle is read
        // instead. Context is replaced only in this branch.
        if (statSubjectMst == null) {
            context = getActivity();
            statSubjectMst = (StatCitySubjectModel) getArguments().getSerializable("statSubjectMst");
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_stat_city_growth, container, false);
        lbl_name = (TextView) view.findViewById(R.id.lbl_name);
        txt_subject_name = (TextView) view.findViewById(R.id.txt_subject_name);

        txt_subject_name.setText(statSubjectMst.name);

        txt_chart = (GraphView) view.findViewById(R.id.txt_line_chart);

        // The x value is the list position and the y value is that entry's count. For example,
        // counts 3, 5 and 2 become the points (0,3), (1,5) and (2,2). An empty list gives a series
        // with no points.
        DataPoint[] dataPoints = new DataPoint[statSubjectMst.chart_data.size()];
        for (int index = 0; index < statSubjectMst.chart_data.size(); index++) {
            dataPoints[index] = new DataPoint(index, statSubjectMst.chart_data.get(index).count);
        }
        LineGraphSeries<DataPoint> series = new LineGraphSeries<DataPoint>(dataPoints);
        txt_chart.addSeries(series);
        // The series is added to the chart before it is styled. Color, empty title and thickness
        // are applied to the same series object afterwards.
        series.setColor(context.getResources().getColor(R.color.red_google));
        series.setTitle("");
        series.setThickness(5);

        // Hiding the grid and both label sets leaves only the line's shape visible, with no scale.
        txt_chart.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.NONE);
        txt_chart.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        txt_chart.getGridLabelRenderer().setVerticalLabelsVisible(false);

        // A font that fails to load is only logged. The labels keep their default typeface and the
        // view is still returned.
        try {
            // Loading Font Face
            Typeface font_bold = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
            // Applying font
            lbl_name.setTypeface(font_bold);
            txt_subject_name.setTypeface(font_bold);
        } catch (Exception ddd) {
            ddd.printStackTrace();
        }

        return view;
    }

}
