/*
 * Shows up to two upcoming tests as fixed cards and opens the level screen for a tapped card. The
 * list arrives through newInstance, which keeps it both in a field and in the arguments bundle.
 * onCreateView falls back to the bundle when the field is empty, then fills card one from item 0
 * and card two from item 1. Tapping a card passes its item to OpenLevel.
 */
package com.belmelia.soln.cnzmcq.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.activity.TestLevelNewActivity;
import com.belmelia.soln.cnzmcq.model.UpcomingTestModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;

public class UpcomingFragment extends android.support.v4.app.Fragment {
    /**
     * up_comming_container wraps both cards and is hidden unless a list is present.
     */
    private LinearLayout layout_upcoming_1, layout_upcoming_2, up_comming_container;
    private View rootView;
    private TextView lbl_subject_1, txt_chapter_1, txt_level_1, lbl_level_1, txt_tests_1, lbl_tests_1, lbl_pending_1,
            lbl_subject_2, txt_chapter_2, txt_level_2, lbl_level_2, txt_tests_2, lbl_tests_2, lbl_pending_2;
    /**
     * A null list here means the fragment was rebuilt through the empty constructor and must be
     * read back from its arguments.
     */
    private ArrayList<UpcomingTestModel> upcomingTestModel;
    /**
     * Set by newInstance, or replaced by the hosting activity when the list is restored from
     * arguments; OpenLevel needs it to start the level screen.
     */
    private Context context;

    /**
     * Used by the system when it recreates the fragment, which is why newInstance also stores the
     * list in the arguments bundle.
     */
    public UpcomingFragment() {

    }

    /**
     * The context and list are kept in fields, and the list also in an arguments bundle. A copy
     * rebuilt by the system through the empty constructor reads the list back from it, with its
     * activity as context.
     */
    public static Fragment newInstance(Context context, ArrayList<UpcomingTestModel> upcomingTestModel) {
        UpcomingFragment fragment = new UpcomingFragment();
        fragment.context = context;
        fragment.upcomingTestModel = upcomingTestModel;
        Bundle args = new Bundle();
        args.putSerializable("upcomingTestModel", upcomingTestModel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both the list and the context are restored together, and the context becomes the hosting
        // activity.
        if (upcomingTestModel == null) {
            context = getActivity();
            upcomingTestModel = (ArrayList<UpcomingTestModel>) getArguments().getSerializable("upcomingTestModel");
        }
        // Inflate the layout for this fragment
        setRetainInstance(true);
        rootView = inflater.inflate(R.layout.fragment_upcoming, container, false);
        up_comming_container = (LinearLayout) rootView.findViewById(R.id.up_comming_container);
        layout_upcoming_1 = (LinearLayout) rootView.findViewById(R.id.layout_upcoming_1);
        lbl_subject_1 = (TextView) rootView.findViewById(R.id.lbl_subject_1);
        txt_chapter_1 = (TextView) rootView.findViewById(R.id.txt_chapter_1);
        txt_level_1 = (TextView) rootView.findViewById(R.id.txt_level_1);
        lbl_level_1 = (TextView) rootView.findViewById(R.id.lbl_level_1);
        txt_tests_1 = (TextView) rootView.findViewById(R.id.txt_tests_1);
        lbl_tests_1 = (TextView) rootView.findViewById(R.id.lbl_tests_1);
        lbl_pending_1 = (TextView) rootView.findViewById(R.id.lbl_pending_1);

        layout_upcoming_2 = (LinearLayout) rootView.findViewById(R.id.layout_upcoming_2);
        lbl_subject_2 = (TextView) rootView.findViewById(R.id.lbl_subject_2);
        txt_chapter_2 = (TextView) rootView.findViewById(R.id.txt_chapter_2);
        txt_level_2 = (TextView) rootView.findViewById(R.id.txt_level_2);
        lbl_level_2 = (TextView) rootView.findViewById(R.id.lbl_level_2);
        txt_tests_2 = (TextView) rootView.findViewById(R.id.txt_tests_2);
        lbl_tests_2 = (TextView) rootView.findViewById(R.id.lbl_tests_2);
        lbl_pending_2 = (TextView) rootView.findViewById(R.id.lbl_pending_2);

        // Hidden first, so with a null list neither card is shown.
        up_comming_container.setVisibility(View.GONE);
        // Typefaces come from shared static fields in Utilities; a failure to apply one is only
        // logged.
        try {
            lbl_subject_1.setTypeface(Utilities.HelveticaSemiBold);
            txt_chapter_1.setTypeface(Utilities.HelveticaBold);
            txt_level_1.setTypeface(Utilities.HelveticaRoman);
            lbl_level_1.setTypeface(Utilities.HelveticaRoman);
            txt_tests_1.setTypeface(Utilities.HelveticaRoman);
            lbl_tests_1.setTypeface(Utilities.HelveticaRoman);
            lbl_pending_1.setTypeface(Utilities.HelveticaRoman);

            lbl_subject_2.setTypeface(Utilities.HelveticaSemiBold);
            txt_chapter_2.setTypeface(Utilities.HelveticaBold);
            txt_level_2.setTypeface(Utilities.HelveticaRoman);
            lbl_level_2.setTypeface(Utilities.HelveticaRoman);
            txt_tests_2.setTypeface(Utilities.HelveticaRoman);
            lbl_tests_2.setTypeface(Utilities.HelveticaRoman);
            lbl_pending_2.setTypeface(Utilities.HelveticaRoman);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (upcomingTestModel != null) {
            up_comming_container.setVisibility(View.VISIBLE);
            // Each card shows only if its index exists, and a missing card is made INVISIBLE so it
            // still takes its space. With one item, card one shows it and card two is blank; with
            // an empty list the container shows with both cards blank; a third item or later is
            // never shown.
            if (upcomingTestModel.size() > 0) {
                lbl_subject_1.setText(upcomingTestModel.get(0).subject_name);
                txt_chapter_1.setText(upcomingTestModel.get(0).test_name);
                // The level text is passed through Utilities.extractDigitsFromString before
                // display.
                txt_level_1.setText(Utilities.extractDigitsFromString(upcomingTestModel.get(0).level));
                txt_tests_1.setText(String.valueOf(upcomingTestModel.get(0).total_test));
                // The label is plural only when total_test is above 1, so both 1 and 0 show
                // "Test".
                lbl_tests_1.setText(upcomingTestModel.get(0).total_test > 1 ? "Tests" : "Test");
                layout_upcoming_1.setVisibility(View.VISIBLE);
                // The listener reads the item from the list at tap time rather than keeping the
                // model bound here.
                layout_upcoming_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OpenLevel(upcomingTestModel.get(0));
                    }
                });
            } else
                layout_upcoming_1.setVisibility(View.INVISIBLE);
            if (upcomingTestModel.size() > 1) {
                lbl_subject_2.setText(upcomingTestModel.get(1).subject_name);
                txt_chapter_2.setText(upcomingTestModel.get(1).test_name);
                txt_level_2.setText(Utilities.extractDigitsFromString(upcomingTestModel.get(1).level));
                txt_tests_2.setText(String.valueOf(upcomingTestModel.get(1).total_test));
                lbl_tests_2.setText(upcomingTestModel.get(1).total_test > 1 ? "Tests" : "Test");
                layout_upcoming_2.setVisibility(View.VISIBLE);
                layout_upcoming_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OpenLevel(upcomingTestModel.get(1));
                    }
                });
            } else
                layout_upcoming_2.setVisibility(View.INVISIBLE);
        }
        return rootView;
    }

    /**
     * Also passes level_id, unlike the subject list, so the level screen opens at a specific
     * level. It needs the context, otherwise nothing happens.
     */
    private void OpenLevel(UpcomingTestModel model) {

        // Without a model or a context the tap does nothing; offline, only a toast is shown.
        if (model != null && context != null) {
            if (PreferenceHelper.isOnline(context)) {
                Intent intent = new Intent(context, TestLevelNewActivity.class);
                intent.putExtra("subject_id", model.subject_id);
                intent.putExtra("name", model.subject_name);
                intent.putExtra("level_id", model.level_id);
                startActivity(intent);
            } else {
                // The toast uses getActivity(), while the intent above is built from the stored
                // context.
                CustomToast.Make(getActivity(), PreferenceHelper.NO_INTERNET);
            }
        }
    }

}
