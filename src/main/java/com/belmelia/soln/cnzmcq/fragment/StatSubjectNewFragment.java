/*
 * Draws a subject's students as vertical colored bars with a matching row of names beneath. Each
 * bar is sized by the student's percentage. The model comes from newInstance fields or, when those
 * are empty, from the argument Bundle. notifyUpdate swaps in a new model and redraws. In onAttach
 * the fragment looks for a StatisticsNewFragment in the fragment manager to act as its
 * AddStudentListener, and the add button hands the current model to that listener.
 */
package com.belmelia.soln.cnzmcq.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.percent.PercentLayoutHelper;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.StatSubjectsChlModel;
import com.belmelia.soln.cnzmcq.model.StatSubjectsMstModel;
import com.belmelia.soln.cnzmcq.other.Utilities;

public class StatSubjectNewFragment extends Fragment {

    private StatSubjectsMstModel statSubjectMst;
    private Context context;
    private ImageView btn_add_student;

    private AddStudentListener addStudentListener;

    /**
     * Bar colors are taken in order and wrap around. With six colors, the seventh bar gets the
     * first color again.
     */
    private int[] MY_COLORS = new int[]{
            Color.rgb(181, 23, 0),
            Color.rgb(226, 36, 0),
            Color.rgb(255, 64, 21),
            Color.rgb(255, 98, 80),
            Color.rgb(255, 140, 130),
            Color.rgb(255, 166, 158)
    };

    /**
     * A null argument is ignored, so the last shown model stays on screen.
     */
    public void notifyUpdate(StatSubjectsMstModel statSubjectMst) {
        if (statSubjectMst != null) {
            this.statSubjectMst = statSubjectMst;
            LoadData();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The manager's fragments are scanned in order. The first one whose class is
        // StatisticsNewFragment becomes the listener and the scan stops. If none matches, the
        // listener stays null and add clicks do nothing.
        for (int index = 0; index < getFragmentManager().getFragments().size(); index++) {
            if (getFragmentManager().getFragments().get(index).getClass().toString().equals(StatisticsNewFragment.class.toString())) {
                if (getFragmentManager().getFragments().get(index) instanceof StatisticsNewFragment) {
                    addStudentListener = (StatisticsNewFragment) getFragmentManager().getFragments().get(index);
                    return;
                } else {
                    throw new RuntimeException(getActivity().toString() + " must implement pollingAnsweredListener");
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener on detach makes the click handler's null check skip the call
        // instead of reaching a detached host.
        addStudentListener = null;
    }

    public static Fragment newInstance(Context context, StatSubjectsMstModel statSubjectModel) {
        StatSubjectNewFragment fragment = new StatSubjectNewFragment();
        fragment.context = context;
        fragment.statSubjectMst = statSubjectModel;
        Bundle args = new Bundle();
        args.putSerializable("statSubjectMst", statSubjectModel);
        fragment.setArguments(args);
        return fragment;
    }

    private TextView txt_subject_name;
    private TextView txt_total_test;
    private LinearLayout txt_bar_container;
    private LinearLayout txt_bar_name;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Context is only replaced in this branch, with the activity standing in for the one
        // passed to newInstance.
        if (statSubjectMst == null) {
            context = getActivity();
            statSubjectMst = (StatSubjectsMstModel) getArguments().getSerializable("statSubjectMst");
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_stat_subject_new, container, false);
        txt_subject_name = (TextView) view.findViewById(R.id.txt_subject_name);
        txt_total_test = (TextView) view.findViewById(R.id.txt_total_test);
        btn_add_student = (ImageView) view.findViewById(R.id.btn_add_student);
        txt_bar_container = (LinearLayout) view.findViewById(R.id.txt_bar_container);
        txt_bar_name = (LinearLayout) view.findViewById(R.id.txt_bar_name);

        btn_add_student.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // statSubjectMst is read at click time, so after notifyUpdate the listener
                // receives the newer model.
                if (addStudentListener != null)
                    addStudentListener.onAddStudentListener(statSubjectMst);
            }
        });

        txt_subject_name.setTypeface(Utilities.HelveticaBold);
        txt_total_test.setTypeface(Utilities.HelveticaRoman);
        // The first drawing happens only after every view above is bound and the typefaces are
        // set.
        LoadData();
        return view;
    }

    private void LoadData() {
        if (statSubjectMst == null)
            return;
        // The whole redraw is wrapped in one try. An exception midway is logged and leaves
        // whatever bars and names were already added.
        try {
            // The plural depends on total_tests. For example, "Math" with 1 gives "Math (1 test)",
            // with 3 gives "Math (3 tests)", and with 0 gives "Math (0 test)".
            txt_subject_name.setText(statSubjectMst.name + " (" + String.valueOf(statSubjectMst.total_tests) + (statSubjectMst.total_tests > 1 ? " tests" : " test") + ")");
            txt_total_test.setText("Test Completed (out of " + String.valueOf(statSubjectMst.total_tests) + ")");
            // Both rows are cleared together so repeat calls don't stack bars. The bar row and the
            // name row stay index-aligned.
            txt_bar_container.removeAllViews();
            txt_bar_name.removeAllViews();
            int count = 0;
            // A null child list is checked on every pass, so it simply draws no bars.
            for (int index = 0; statSubjectMst.subjectsChlModels != null && index < statSubjectMst.subjectsChlModels.size(); index++) {
                StatSubjectsChlModel data = statSubjectMst.subjectsChlModels.get(index);
                View pollView = LayoutInflater.from(context).inflate(R.layout.stat_subject_item, null, false);
                pollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                TextView txt_tests = (TextView) pollView.findViewById(R.id.txt_tests);
                txt_tests.setTypeface(Utilities.HelveticaRoman);
                ImageView progress = (ImageView) pollView.findViewById(R.id.progress);
                // count walks MY_COLORS and resets to 0 at its length, so the index never leaves
                // the array.
                progress.setBackgroundColor(MY_COLORS[count]);
                count++;
                if (count >= MY_COLORS.length)
                    count = 0;

                txt_tests.setText(String.valueOf(data.given_test));
                PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) progress.getLayoutParams();
                PercentLayoutHelper.PercentLayoutInfo info = params.getPercentLayoutInfo();
                // A percentage above zero is scaled to a fraction of the parent's height. For
                // example, 75 becomes 0.75. Zero or lower is passed through unchanged.
                info.heightPercent = (data.percentage > 0) ? (data.percentage / 100f) : data.percentage;
                txt_bar_container.addView(pollView);
                // heightPercent is changed on the existing layout info object, so both views are
                // asked to lay out again for the new height to be measured.
                pollView.requestLayout();
                progress.requestLayout();

                View pollNameView = LayoutInflater.from(context).inflate(R.layout.stat_subject_name, null, false);
                TextView txt_name = (TextView) pollNameView.findViewById(R.id.txt_name);
                txt_name.setTypeface(Utilities.HelveticaRoman);
                txt_name.setText(data.name);
                txt_bar_name.addView(pollNameView);
                // The name view gets the same wrap-width, full-height params as its bar, which
                // keeps each name under its bar.
                pollNameView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));



            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface AddStudentListener {
        void onAddStudentListener(StatSubjectsMstModel data);
    }

}
