/*
 * Shows one subject's overall stats as two bars of ten segments each, a "my" bar and an "other"
 * bar, each with a percentage text and a given/total count label that is moved to a point computed
 * from the bar's measured segments. newInstance hands over the model, onCreateView binds the views
 * and fonts and calls LoadData, and notifyUpdate reruns LoadData with a new model. LoadData fills
 * the texts and calls MyPercentage once per bar. MyPercentage fills the segments 10 at a time,
 * sets each segment image's height percent, and calls setToolTip for the segments it flags.
 * setToolTip waits for the next layout pass, then uses getMyHeight with the containers' measured
 * heights and top margins to place the label.
 */
package com.belmelia.soln.cnzmcq.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.percent.PercentLayoutHelper;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.StatOverAllModel;
import com.belmelia.soln.cnzmcq.other.Utilities;

public class StatOverAllFragment extends Fragment {

    /**
     * Created from asset font files each time onCreateView runs, then applied to the text views
     * there.
     */
    private Typeface HelveticaBold, HelveticaRoman, HelveticaSemiBold;

    /**
     * Percentage and heading texts are written by LoadData; the lbl_ views only get a typeface.
     */
    private TextView txt_my_percent, txt_other_percent, lbl_you, lbl_other;
    /**
     * The given/total labels: LoadData writes their text, and setToolTip then moves each one
     * beside its bar.
     */
    private TextView txt_my_given_total, txt_other_given_total, txt_overall_subject;

    /**
     * Fill image of each "my" segment; MyPercentage sets its heightPercent inside its container, 0
     * to 1 for a segment value of 0 to 10.
     */
    private ImageView progress_you_1, progress_you_2, progress_you_3, progress_you_4, progress_you_5,
            progress_you_6, progress_you_7, progress_you_8, progress_you_9, progress_you_10;

    /**
     * Fill images of the "other" segments, sized the same way as the "my" ones.
     */
    private ImageView progress_oth_1, progress_oth_2, progress_oth_3, progress_oth_4, progress_oth_5,
            progress_oth_6, progress_oth_7, progress_oth_8, progress_oth_9, progress_oth_10;

    /**
     * Containers of the "my" segments; setToolTip and getMyHeight read their measured heights and
     * top margins, which hold real values only after layout.
     */
    private PercentRelativeLayout layput_percent_you_1, layput_percent_you_2, layput_percent_you_3,
            layput_percent_you_4, layput_percent_you_5,
            layput_percent_you_6, layput_percent_you_7, layput_percent_you_8,
            layput_percent_you_9, layput_percent_you_10;

    /**
     * Containers of the "other" segments, read the same way for the "other" label.
     */
    private PercentRelativeLayout layput_percent_oth_1, layput_percent_oth_2, layput_percent_oth_3,
            layput_percent_oth_4, layput_percent_oth_5,
            layput_percent_oth_6, layput_percent_oth_7, layput_percent_oth_8,
            layput_percent_oth_9, layput_percent_oth_10;

    /**
     * Its view tree observer carries the one-shot listeners from setToolTip, and its left and
     * width give the "my" label's x.
     */
    private LinearLayout battery_my;
    /**
     * Same role for the "other" bar, whose label is placed against its left edge instead.
     */
    private LinearLayout battery_other;
    private LinearLayout layout_battery_inner_me;
    private LinearLayout layout_battery_inner_other;

    /**
     * Set by newInstance, or from getActivity when onCreateView finds no model; read only for the
     * drawable lookup in MyPercentage.
     */
    private Context context;
    /**
     * The data shown; replaced by notifyUpdate and read again on every LoadData run.
     */
    private StatOverAllModel overAllModel;

    /**
     * Context and model are kept in fields, and the model also in the fragment's arguments, from
     * which a fragment that the system recreates reads it back, with its activity as context.
     * onCreateView renders whatever was set here. Context is only used for one drawable lookup in
     * MyPercentage.
     */
    public static Fragment newInstance(Context context, StatOverAllModel overAllModel) {
        StatOverAllFragment overFragment = new StatOverAllFragment();
        overFragment.context = context;
        overFragment.overAllModel = overAllModel;
        Bundle args = new Bundle();
        // The key must match the one read back in onCreateView, and StatOverAllModel has to be
        // Serializable for this call to compile.
        args.putSerializable("overAllModel", overAllModel);
        overFragment.setArguments(args);
        return overFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fragment the system recreates comes through the no-argument constructor with null
        // fields, so the model is read back from the arguments saved in newInstance and the
        // activity stands in for context.
        if (overAllModel == null) {
            context = getActivity();
            overAllModel = (StatOverAllModel) getArguments().getSerializable("overAllModel");
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View V = inflater.inflate(R.layout.fragment_stat_over_all, container, false);

        // Three Typeface objects are built from assets on every view creation; nothing caches them
        // between fragments.
        HelveticaSemiBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Md.otf");
        HelveticaRoman = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Roman.otf");
        HelveticaBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaNeueLTStd-Bd.otf");

        // All lookups must finish before LoadData, which writes through these fields; findViewById
        // gives null for an id the layout lacks.
        txt_overall_subject = (TextView) V.findViewById(R.id.txt_overall_subject);

        txt_my_percent = (TextView) V.findViewById(R.id.txt_my_percent);
        txt_other_percent = (TextView) V.findViewById(R.id.txt_other_percent);

        lbl_you = (TextView) V.findViewById(R.id.lbl_you);
        lbl_other = (TextView) V.findViewById(R.id.lbl_other);

        battery_my = (LinearLayout) V.findViewById(R.id.battery_my);
        layout_battery_inner_me = (LinearLayout) V.findViewById(R.id.layout_battery_inner_me);

        // Looked up from 10 down to 1; the order has no effect, since each container goes into its
        // own field.
        layput_percent_you_10 = (PercentRelativeLayout) V.findViewById(R.id.layput_percent_you_10);
        layput_percent_you_9 = (PercentRelativeLayout) V.findViewById(R.id.layput_percent_you_9);
        layput_percent_you_8 = (PercentRelativeLayout) V.findViewById(R.id.layput_percent_you_8);
        layput_percent_you_7 = (PercentRelativeLayout) V.findViewById(R.id.layput_percent_you_7);
        layput_percent_you_6 = (PercentRelativeLayout) V.findViewById(R.id.layput_percent_you_6);
        layput_percent_you_5 = (PercentRelativeLayout) V.findViewById(R.id.layput_percent_you_5);
        layput_percent_you_4 = (PercentRelativeLayout) V.findViewById(R.id.layput_percent_you_4);
        layput_percent_you_3 = (PercentRelativeLayout) V.findViewById(R.id.layput_percent_you_3);
        layput_percent_you_2 = (PercentRelativeLayout) V.findViewById(R.id.layput_percent_you_2);
        layput_percent_you_1 = (PercentRelativeLayout) V.findViewById(R.id.layput_percent_you_1);

        progress_you_10 = (ImageView) V.findViewById(R.id.progress_you_10);
        progress_you_9 = (ImageView) V.findViewById(R.id.progress_you_9);
        progress_you_8 = (ImageView) V.findViewById(R.id.progress_you_8);
        progress_you_7 = (ImageView) V.findViewById(R.id.progress_you_7);
        progress_you_6 = (ImageView) V.findViewById(R.id.progress_you_6);
        progress_you_5 = (ImageView) V.findViewById(R.id.progress_you_5);
        progress_you_4 = (ImageView) V.findViewById(R.id.progress_you_4);
        progress_you_3 = (ImageView) V.findViewById(R.id.progress_you_3);
        progress_you_2 = (ImageView) V.findViewById(R.id.progress_you_2);
        progress_you_1 = (ImageView) V.findViewById(R.id.progress_you_1);
        txt_my_given_total = (TextView) V.findViewById(R.id.txt_my_given_total);

        // The "other" views mirror the "my" ones, so both MyPercentage calls and both setToolTip
        // branches use the same arithmetic.
        battery_other = (LinearLayout) V.findViewById(R.id.battery_other);
        layout_battery_inner_other = (LinearLayout) V.findViewById(R.id.layout_battery_inner_other);

        layput_percent_oth_10 = (PercentRelativeLayout) V.findViewById(R.id.layput_percent_oth_10);
        layput_percent_oth_9 = (PercentRelativeLayout) V.findViewById(R.id.layput_percent_oth_9);
        layput_percent_oth_8 = (PercentRelativeLayout) V.findViewById(R.id.layput_percent_oth_8);
        layput_percent_oth_7 = (PercentRelativeLayout) V.findViewById(R.id.layput_percent_oth_7);
        layput_percent_oth_6 = (PercentRelativeLayout) V.findViewById(R.id.layput_percent_oth_6);
        layput_percent_oth_5 = (PercentRelativeLayout) V.findViewById(R.id.layput_percent_oth_5);
        layput_percent_oth_4 = (PercentRelativeLayout) V.findViewById(R.id.layput_percent_oth_4);
        layput_percent_oth_3 = (PercentRelativeLayout) V.findViewById(R.id.layput_percent_oth_3);
        layput_percent_oth_2 = (PercentRelativeLayout) V.findViewById(R.id.layput_percent_oth_2);
        layput_percent_oth_1 = (PercentRelativeLayout) V.findViewById(R.id.layput_percent_oth_1);

        progress_oth_10 = (ImageView) V.findViewById(R.id.progress_oth_10);
        progress_oth_9 = (ImageView) V.findViewById(R.id.progress_oth_9);
        progress_oth_8 = (ImageView) V.findViewById(R.id.progress_oth_8);
        progress_oth_7 = (ImageView) V.findViewById(R.id.progress_oth_7);
        progress_oth_6 = (ImageView) V.findViewById(R.id.progress_oth_6);
        progress_oth_5 = (ImageView) V.findViewById(R.id.progress_oth_5);
        progress_oth_4 = (ImageView) V.findViewById(R.id.progress_oth_4);
        progress_oth_3 = (ImageView) V.findViewById(R.id.progress_oth_3);
        progress_oth_2 = (ImageView) V.findViewById(R.id.progress_oth_2);
        progress_oth_1 = (ImageView) V.findViewById(R.id.progress_oth_1);

        txt_other_given_total = (TextView) V.findViewById(R.id.txt_other_given_total);

        // Only typefaces are set here; the texts come from LoadData.
        txt_overall_subject.setTypeface(HelveticaBold);
        txt_my_percent.setTypeface(HelveticaRoman);
        txt_other_percent.setTypeface(HelveticaRoman);
        lbl_you.setTypeface(HelveticaRoman);
        lbl_other.setTypeface(HelveticaRoman);
        txt_my_given_total.setTypeface(HelveticaRoman);
        txt_other_given_total.setTypeface(HelveticaRoman);

        // Runs once every view is bound; the layout listeners it registers fire only after this
        // view is attached and laid out.
        LoadData();

        return V;
    }

    /**
     * A null model is ignored and the current one kept. LoadData writes through the view fields,
     * so any exception it meets, such as one from views not yet bound, is caught and printed there
     * rather than thrown here.
     */
    public void notifyUpdate(StatOverAllModel overAllModel) {
        if (overAllModel != null) {
            this.overAllModel = overAllModel;
            // Each call registers fresh one-shot layout listeners through setToolTip, so both
            // labels move again for the new values.
            LoadData();
        }
    }

    /**
     * Writes the texts, then draws both bars. The catch takes any Exception, prints it and
     * returns, so a failure such as a null model stops the remaining steps and never reaches the
     * caller.
     */
    private void LoadData() {
        try {
            txt_overall_subject.setText(overAllModel.name);
            // Utilities.formatFloat does the number formatting; only the percent sign is added
            // here.
            txt_my_percent.setText(Utilities.formatFloat(overAllModel.my_percent) + "%");
            txt_other_percent.setText(Utilities.formatFloat(overAllModel.other_percent) + "%");
            // For example, my_test 7 and total_test 20 give "7/20"; both labels share total_test.
            txt_my_given_total.setText(String.valueOf(overAllModel.my_test) + "/" + String.valueOf(overAllModel.total_test));
            txt_other_given_total.setText(String.valueOf(overAllModel.other_test) + "/" + String.valueOf(overAllModel.total_test));

            // The "my" bar: isMine true makes setToolTip use battery_my and the "you" containers,
            // and txt_my_given_total is the label it moves.
            MyPercentage(true, overAllModel.my_percent, txt_my_given_total, progress_you_1, progress_you_2, progress_you_3,
                    progress_you_4, progress_you_5, progress_you_6, progress_you_7, progress_you_8,
                    progress_you_9, progress_you_10);

            // The "other" bar; this call is independent of the first and registers its own
            // listeners on battery_other.
            MyPercentage(false, overAllModel.other_percent, txt_other_given_total, progress_oth_1, progress_oth_2, progress_oth_3,
                    progress_oth_4, progress_oth_5, progress_oth_6, progress_oth_7, progress_oth_8,
                    progress_oth_9, progress_oth_10);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns one percentage into ten segment values, sizes each segment image, and calls setToolTip
     * to place this_give_total. Example with 35: the segments get 10, 10, 10, 5 and then 0;
     * heights become 1, 1, 1, 0.5 and 0; segments 4 to 9 are flagged, and position ends at 6.
     * Everything above 90 goes into segment 10.
     */
    private void MyPercentage(boolean isMine, float MyPercentage, TextView this_give_total, ImageView percent_imageview1, ImageView percent_imageview2, ImageView percent_imageview3,
                              ImageView percent_imageview4, ImageView percent_imageview5, ImageView percent_imageview6, ImageView percent_imageview7, ImageView percent_imageview8,
                              ImageView percent_imageview9, ImageView percent_imageview10) {


        // Each segment holds up to 10; the rest is carried to the next one.
        // position counts the segments that are not full and is shared by every tooltip.
        int position = 0;
        float rem_per = MyPercentage;
        float rem_per1 = 0, rem_per2 = 0, rem_per3 = 0, rem_per4 = 0,
                rem_per5 = 0, rem_per6 = 0, rem_per7 = 0, rem_per8 = 0,
                rem_per9 = 0, rem_per10 = 0;

        boolean per1_need = false, per2_need = false, per3_need = false, per4_need = false,
                per5_need = false, per6_need = false, per7_need = false, per8_need = false,
                per9_need = false, per10_need = false;

        // Exactly 10 is not over 10, so a value of 10 stays whole in segment 1, flags it and
        // leaves segment 2 at 0.
        if (rem_per > 10) {
            rem_per1 = 10;
            rem_per2 = rem_per - 10;

        } else {
            rem_per1 = rem_per;
            per1_need = true;
            position = position + 1;
        }

        // Each step works on what the step before carried: over 10 keeps 10 and carries the rest
        // on; 10 or less keeps it all, carries 0 and flags the segment. Once one segment is
        // flagged, every later one through 9 holds 0 and is flagged too, so position counts from
        // the first flagged segment through segment 9.
        if (rem_per2 > 10) {
            rem_per3 = rem_per2 - 10;
            rem_per2 = 10;
            per2_need = false;
        } else {
            per2_need = true;
            position = position + 1;
        }

        if (rem_per3 > 10) {
            rem_per4 = rem_per3 - 10;
            rem_per3 = 10;
            per3_need = false;
        } else {
            per3_need = true;
            position = position + 1;
        }


        if (rem_per4 > 10) {
            rem_per5 = rem_per4 - 10;
            rem_per4 = 10;
            per4_need = false;
        } else {
            per4_need = true;
            position = position + 1;
        }

        // Example with 45: segments 1 to 4 keep 10 each, and this segment keeps 5 and is the first
        // one flagged.
        if (rem_per5 > 10) {
            rem_per6 = rem_per5 - 10;
            rem_per5 = 10;
            per5_need = false;
        } else {
            per5_need = true;
            position = position + 1;
        }

        if (rem_per6 > 10) {
            rem_per7 = rem_per6 - 10;
            rem_per6 = 10;
            per6_need = false;
        } else {
            per6_need = true;
            position = position + 1;
        }

        if (rem_per7 > 10) {
            rem_per8 = rem_per7 - 10;
            rem_per7 = 10;
            per7_need = false;
        } else {
            per7_need = true;
            position = position + 1;
        }
        if (rem_per8 > 10) {
            rem_per9 = rem_per8 - 10;
            rem_per8 = 10;
            per8_need = false;
        } else {
            per8_need = true;
            position = position + 1;
        }
        // Segment 9 is the last to carry; whatever it passes on, which needs a value above 90, all
        // lands in segment 10.
        if (rem_per9 > 10) {
            rem_per10 = rem_per9 - 10;
            rem_per9 = 10;
            per9_need = false;
        } else {
            per9_need = true;
            position = position + 1;
        }

        // Segment 10 is flagged only when it holds something, which needs segment 9 to have
        // carried and so stay unflagged; then position is 1, as with 95, which leaves 5 here.
        // Together with the steps above, position always ends between 1 and 9.
        if (rem_per10 > 0) {
            per10_need = true;
            position = position + 1;
        } else {
            per10_need = false;
        }

        // Scales a segment value of 0 to 10 up to 0 to 100; for example 5 becomes 50.
        float cal_per1 = rem_per1 * 10;
        float cal_per2 = rem_per2 * 10;
        float cal_per3 = rem_per3 * 10;
        float cal_per4 = rem_per4 * 10;
        float cal_per5 = rem_per5 * 10;
        float cal_per6 = rem_per6 * 10;
        float cal_per7 = rem_per7 * 10;
        float cal_per8 = rem_per8 * 10;
        float cal_per9 = rem_per9 * 10;
        float cal_per10 = rem_per10 * 10;

        // Segment 10 gets the corner_topstats background once it holds more than 8.5, that is
        // above 98.5 overall; this is the only read of context.
        if (cal_per10 > 85) {
            percent_imageview10.setBackground(context.getResources().getDrawable(R.drawable.corner_topstats));
        }

        //----------------------Percentage-1--------------------------------
        PercentRelativeLayout.LayoutParams param = (PercentRelativeLayout.LayoutParams) percent_imageview1.getLayoutParams();
        // Writing heightPercent into this info changes the image's percent layout params in place,
        // and requestLayout then makes the container measure again.
        PercentLayoutHelper.PercentLayoutInfo percentInfo1 = param.getPercentLayoutInfo();
        // heightPercent is a fraction of the container's height: 100 gives 1.0 and a full segment,
        // 50 gives half. The else branch is taken for 0, which stays 0.
        if (cal_per1 > 0) {
            percentInfo1.heightPercent = cal_per1 / 100;
        } else {
            percentInfo1.heightPercent = cal_per1;
        }
        // A changed percentage takes effect only on the next layout pass, which this schedules;
        // the label's listeners run on that pass too.
        percent_imageview1.requestLayout();

        // Each flagged segment registers its own listener, and all of them get the same shared
        // position.
        if (per1_need) {
            setToolTip(percent_imageview1, cal_per1, position, isMine, this_give_total);
        }

        //----------------------Percentage-2--------------------------------
        PercentRelativeLayout.LayoutParams param2 = (PercentRelativeLayout.LayoutParams) percent_imageview2.getLayoutParams();
        // Segments 2 to 10 repeat segment 1's steps on their own image and value.
        PercentLayoutHelper.PercentLayoutInfo percentInfo2 = param2.getPercentLayoutInfo();
        if (cal_per2 > 0) {
            percentInfo2.heightPercent = cal_per2 / 100;
        } else {
            percentInfo2.heightPercent = cal_per2;
        }
        percent_imageview2.requestLayout();

        if (per2_need) {
            setToolTip(percent_imageview2, cal_per2, position, isMine, this_give_total);
        }

        //----------------------Percentage-3--------------------------------
        PercentRelativeLayout.LayoutParams param3 = (PercentRelativeLayout.LayoutParams) percent_imageview3.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo percentInfo3 = param3.getPercentLayoutInfo();

        if (cal_per3 > 0) {
            percentInfo3.heightPercent = cal_per3 / 100;
        } else {
            percentInfo3.heightPercent = cal_per3;
        }
        percent_imageview3.requestLayout();

        if (per3_need) {
            setToolTip(percent_imageview3, cal_per3, position, isMine, this_give_total);
        }

        //----------------------Percentage-4--------------------------------
        PercentRelativeLayout.LayoutParams param4 = (PercentRelativeLayout.LayoutParams) percent_imageview4.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo percentInfo4 = param4.getPercentLayoutInfo();

        if (cal_per4 > 0) {
            percentInfo4.heightPercent = cal_per4 / 100;
        } else {
            percentInfo4.heightPercent = cal_per4;
        }
        percent_imageview4.requestLayout();

        if (per4_need) {
            setToolTip(percent_imageview4, cal_per4, position, isMine, this_give_total);
        }

        //----------------------Percentage-5--------------------------------
        PercentRelativeLayout.LayoutParams param5 = (PercentRelativeLayout.LayoutParams) percent_imageview5.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo percentInfo5 = param5.getPercentLayoutInfo();

        if (cal_per5 > 0) {
            percentInfo5.heightPercent = cal_per5 / 100;
        } else {
            percentInfo5.heightPercent = cal_per5;
        }
        percent_imageview5.requestLayout();

        // For 45, segment 5 is the first to reach setToolTip here, with its value 50 and position
        // 5.
        if (per5_need) {
            setToolTip(percent_imageview5, cal_per5, position, isMine, this_give_total);
        }

        //----------------------Percentage-6--------------------------------
        PercentRelativeLayout.LayoutParams param6 = (PercentRelativeLayout.LayoutParams) percent_imageview6.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo percentInfo6 = param6.getPercentLayoutInfo();


        if (cal_per6 > 0) {
            percentInfo6.heightPercent = cal_per6 / 100;
        } else {
            percentInfo6.heightPercent = cal_per6;
        }
        percent_imageview6.requestLayout();

        if (per6_need) {
            setToolTip(percent_imageview6, cal_per6, position, isMine, this_give_total);
        }

        //----------------------Percentage-7--------------------------------
        PercentRelativeLayout.LayoutParams param7 = (PercentRelativeLayout.LayoutParams) percent_imageview7.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo percentInfo7 = param7.getPercentLayoutInfo();

        if (cal_per7 > 0) {
            percentInfo7.heightPercent = cal_per7 / 100;
        } else {
            percentInfo7.heightPercent = cal_per7;
        }
        percent_imageview7.requestLayout();

        if (per7_need) {
            setToolTip(percent_imageview7, cal_per7, position, isMine, this_give_total);
        }

        //----------------------Percentage-8--------------------------------
        PercentRelativeLayout.LayoutParams param8 = (PercentRelativeLayout.LayoutParams) percent_imageview8.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo percentInfo8 = param8.getPercentLayoutInfo();

        if (cal_per8 > 0) {
            percentInfo8.heightPercent = cal_per8 / 100;
        } else {
            percentInfo8.heightPercent = cal_per8;
        }
        percent_imageview8.requestLayout();

        if (per8_need) {
            setToolTip(percent_imageview8, cal_per8, position, isMine, this_give_total);
        }

        //----------------------Percentage-9--------------------------------
        PercentRelativeLayout.LayoutParams param9 = (PercentRelativeLayout.LayoutParams) percent_imageview9.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo percentInfo9 = param9.getPercentLayoutInfo();

        if (cal_per9 > 0) {
            percentInfo9.heightPercent = cal_per9 / 100;
        } else {
            percentInfo9.heightPercent = cal_per9;
        }
        percent_imageview9.requestLayout();

        if (per9_need) {
            setToolTip(percent_imageview9, cal_per9, position, isMine, this_give_total);
        }

        //----------------------Percentage-10--------------------------------
        PercentRelativeLayout.LayoutParams param10 = (PercentRelativeLayout.LayoutParams) percent_imageview10.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo percentInfo10 = param10.getPercentLayoutInfo();

        if (cal_per10 > 0) {
            // Segment 10 can hold more than 10 when the percentage is above 100, which gives a
            // heightPercent above 1.0.
            percentInfo10.heightPercent = cal_per10 / 100;
        } else {
            percentInfo10.heightPercent = cal_per10;
        }
        percent_imageview10.requestLayout();

        // Segment 10 reaches setToolTip only when it holds more than 0.
        if (per10_need) {
            setToolTip(percent_imageview10, cal_per10, position, isMine, this_give_total);
        }
    }

    /**
     * Places givenTotal once the bar is next laid out, because the containers report a height of 0
     * before measuring and old sizes until the requested layout has run. The target depends on
     * pos, the bar's left edge and width, and the containers' measured heights and top margins.
     */
    public void setToolTip(final ImageView imageView, final float tempSet, final int pos, final boolean isMine, final TextView givenTotal) {

        ViewTreeObserver vto;
        if (isMine) {
            // "my" bar: the label goes to the right of battery_my, measured over the "you"
            // containers.
            vto = battery_my.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Puts the label's left edge 9 px inside battery_my's right edge; for example,
                    // a left of 200 and a width of 80 give x = 271.
                    float set_x = battery_my.getLeft() + battery_my.getWidth() - 9;
                    // set_y starts as the sum of all ten container heights, and all ten top
                    // margins are added next.
                    float set_y = layput_percent_you_1.getHeight() + layput_percent_you_2.getHeight() + layput_percent_you_3.getHeight()
                            + layput_percent_you_4.getHeight() + layput_percent_you_5.getHeight() + layput_percent_you_6.getHeight()
                            + layput_percent_you_7.getHeight() + layput_percent_you_8.getHeight() + layput_percent_you_9.getHeight()
                            + layput_percent_you_10.getHeight();

                    // Each container's top margin in pixels; the cast works because RelativeLayout
                    // params extend MarginLayoutParams.
                    float set_sub_y = ((ViewGroup.MarginLayoutParams) layput_percent_you_1.getLayoutParams()).topMargin +
                            ((ViewGroup.MarginLayoutParams) layput_percent_you_2.getLayoutParams()).topMargin +
                            ((ViewGroup.MarginLayoutParams) layput_percent_you_3.getLayoutParams()).topMargin +
                            ((ViewGroup.MarginLayoutParams) layput_percent_you_4.getLayoutParams()).topMargin +
                            ((ViewGroup.MarginLayoutParams) layput_percent_you_5.getLayoutParams()).topMargin +
                            ((ViewGroup.MarginLayoutParams) layput_percent_you_6.getLayoutParams()).topMargin +
                            ((ViewGroup.MarginLayoutParams) layput_percent_you_7.getLayoutParams()).topMargin +
                            ((ViewGroup.MarginLayoutParams) layput_percent_you_8.getLayoutParams()).topMargin +
                            ((ViewGroup.MarginLayoutParams) layput_percent_you_9.getLayoutParams()).topMargin +
                            ((ViewGroup.MarginLayoutParams) layput_percent_you_10.getLayoutParams()).topMargin;


                    set_y = set_y + set_sub_y;

                    // getMyHeight takes off the part of the stack that follows container pos,
                    // leaving the heights and margins of containers 1 to pos plus half of
                    // container pos's height. Example with each container 40 high, margins of 4
                    // and pos 6: 440 - (-20 + 176) = 284.
                    set_y = set_y - getMyHeight(pos, tempSet, layput_percent_you_1, layput_percent_you_2, layput_percent_you_3, layput_percent_you_4,
                            layput_percent_you_5, layput_percent_you_6, layput_percent_you_7, layput_percent_you_8,
                            layput_percent_you_9, layput_percent_you_10);


                    // The label slides from its current spot instead of jumping. The listener
                    // removes itself, so it runs once per registration.
                    battery_my.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // Every setToolTip call from one MyPercentage run gets the same pos, so all
                    // their listeners aim the label at the same point; x and y are set as the
                    // view's absolute position in its parent.
                    givenTotal.animate().x(set_x).y(set_y);
                }
            });
        } else {
            // "other" bar: same y arithmetic over the "oth" containers; only x differs, putting
            // the label on the bar's left side.
            vto = battery_other.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // This places the label's right edge 9 px to the right of battery_other's left
                    // edge. For example, a left of 200 and a label width of 60 give x = 149 and a
                    // right edge at 209.
                    float set_x = battery_other.getLeft() - givenTotal.getWidth() + 9;
                    // Same stack sum as the "my" branch, taken over the "oth" containers.
                    float set_y = layput_percent_oth_1.getHeight() + layput_percent_oth_2.getHeight() + layput_percent_oth_3.getHeight()
                            + layput_percent_oth_4.getHeight() + layput_percent_oth_5.getHeight() + layput_percent_oth_6.getHeight()
                            + layput_percent_oth_7.getHeight() + layput_percent_oth_8.getHeight() + layput_percent_oth_9.getHeight()
                            + layput_percent_oth_10.getHeight();

                    float set_sub_y = ((ViewGroup.MarginLayoutParams) layput_percent_oth_1.getLayoutParams()).topMargin +
                            ((ViewGroup.MarginLayoutParams) layput_percent_oth_2.getLayoutParams()).topMargin +
                            ((ViewGroup.MarginLayoutParams) layput_percent_oth_3.getLayoutParams()).topMargin +
                            ((ViewGroup.MarginLayoutParams) layput_percent_oth_4.getLayoutParams()).topMargin +
                            ((ViewGroup.MarginLayoutParams) layput_percent_oth_5.getLayoutParams()).topMargin +
                            ((ViewGroup.MarginLayoutParams) layput_percent_oth_6.getLayoutParams()).topMargin +
                            ((ViewGroup.MarginLayoutParams) layput_percent_oth_7.getLayoutParams()).topMargin +
                            ((ViewGroup.MarginLayoutParams) layput_percent_oth_8.getLayoutParams()).topMargin +
                            ((ViewGroup.MarginLayoutParams) layput_percent_oth_9.getLayoutParams()).topMargin +
                            ((ViewGroup.MarginLayoutParams) layput_percent_oth_10.getLayoutParams()).topMargin;


                    set_y = set_y + set_sub_y;

                    // Same offset as in the "my" branch, so both labels land at matching heights
                    // when the two stacks measure alike.
                    set_y = set_y - getMyHeight(pos, tempSet, layput_percent_oth_1, layput_percent_oth_2, layput_percent_oth_3, layput_percent_oth_4,
                            layput_percent_oth_5, layput_percent_oth_6, layput_percent_oth_7, layput_percent_oth_8,
                            layput_percent_oth_9, layput_percent_oth_10);


                    // Removed on its first run, like the "my" listener, so each registration moves
                    // the label once.
                    battery_other.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    givenTotal.animate().x(set_x).y(set_y);
                }
            });
        }
    }

    /**
     * Returns minus half of container pos's height plus the heights and top margins of every
     * container after it; setToolTip subtracts this from the length of the whole stack. With
     * containers 40 high and margins of 4, pos 8 gives -20 + 88 = 68.
     */
    private float getMyHeight(int pos, float MyPercentage,
                              PercentRelativeLayout layput_percent_1, PercentRelativeLayout layput_percent_2, PercentRelativeLayout layput_percent_3, PercentRelativeLayout layput_percent_4,
                              PercentRelativeLayout layput_percent_5, PercentRelativeLayout layput_percent_6, PercentRelativeLayout layput_percent_7, PercentRelativeLayout layput_percent_8,
                              PercentRelativeLayout layput_percent_9, PercentRelativeLayout layput_percent_10) {


        // Stays 0 when pos matches no branch, which leaves setToolTip's y at the full stack
        // length.
        float get_height = 0;
        // The branches are separate ifs, but any one pos matches at most one of them.
        if (pos == 1) {

            // getHeight returns an int, so dividing by 2.0F keeps the fraction; a height of 41
            // gives -20.5.
            float set_y1 = -(layput_percent_1.getHeight() / 2.0F);
            // Only the containers after pos count here, each with its top margin; pos's own margin
            // is left out.
            float set_y2 = layput_percent_2.getHeight() + layput_percent_3.getHeight() + layput_percent_4.getHeight() + layput_percent_5.getHeight() +
                    layput_percent_6.getHeight() + layput_percent_7.getHeight() + layput_percent_8.getHeight() + layput_percent_9.getHeight() +
                    layput_percent_10.getHeight() + ((ViewGroup.MarginLayoutParams) layput_percent_2.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams) layput_percent_3.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_4.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams) layput_percent_5.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_6.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams) layput_percent_7.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_8.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams) layput_percent_9.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_10.getLayoutParams()).topMargin;
            get_height = set_y1 + set_y2;
        }

        if (pos == 2) {
            float set_y1 = -(layput_percent_2.getHeight() / 2.0F);
            float set_y2 = layput_percent_3.getHeight() + layput_percent_4.getHeight() + layput_percent_5.getHeight() +
                    layput_percent_6.getHeight() + layput_percent_7.getHeight() + layput_percent_8.getHeight() + layput_percent_9.getHeight() +
                    layput_percent_10.getHeight() + ((ViewGroup.MarginLayoutParams) layput_percent_3.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams) layput_percent_4.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_5.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams) layput_percent_6.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_7.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams) layput_percent_8.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_9.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams) layput_percent_10.getLayoutParams()).topMargin;

            get_height = set_y1 + set_y2;
        }


        if (pos == 3) {
            float set_y1 = -(layput_percent_3.getHeight() / 2.0F);
            float set_y2 = layput_percent_4.getHeight() + layput_percent_5.getHeight() +
                    layput_percent_6.getHeight() + layput_percent_7.getHeight() + layput_percent_8.getHeight() + layput_percent_9.getHeight() +
                    layput_percent_10.getHeight() + ((ViewGroup.MarginLayoutParams) layput_percent_4.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams) layput_percent_5.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_6.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams) layput_percent_7.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_8.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams) layput_percent_9.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_10.getLayoutParams()).topMargin;

            get_height = set_y1 + set_y2;

        }

        // Each branch drops one more container from the sum than the branch before it.
        if (pos == 4) {
            float set_y1 = -(layput_percent_4.getHeight() / 2.0F);
            float set_y2 = layput_percent_5.getHeight() + layput_percent_6.getHeight() + layput_percent_7.getHeight() +
                    layput_percent_8.getHeight() + layput_percent_9.getHeight() +
                    layput_percent_10.getHeight() + ((ViewGroup.MarginLayoutParams) layput_percent_5.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_6.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_7.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_8.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_9.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_10.getLayoutParams()).topMargin;

            get_height = set_y1 + set_y2;
        }


        if (pos == 5) {
            float set_y1 = -(layput_percent_5.getHeight() / 2.0F);
            float set_y2 = layput_percent_6.getHeight() + layput_percent_7.getHeight() +
                    layput_percent_8.getHeight() + layput_percent_9.getHeight() +
                    layput_percent_10.getHeight() +
                    ((ViewGroup.MarginLayoutParams) layput_percent_6.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_7.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_8.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_9.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_10.getLayoutParams()).topMargin;

            get_height = set_y1 + set_y2;
        }


        if (pos == 6) {
            float set_y1 = -(layput_percent_6.getHeight() / 2.0F);
            float set_y2 = layput_percent_7.getHeight() + layput_percent_8.getHeight() + layput_percent_9.getHeight() +
                    layput_percent_10.getHeight() + ((ViewGroup.MarginLayoutParams) layput_percent_7.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_8.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_9.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_10.getLayoutParams()).topMargin;

            get_height = set_y1 + set_y2;
        }


        if (pos == 7) {
            float set_y1 = -(layput_percent_7.getHeight() / 2.0F);
            float set_y2 = layput_percent_8.getHeight() + layput_percent_9.getHeight() +
                    layput_percent_10.getHeight() +
                    ((ViewGroup.MarginLayoutParams) layput_percent_8.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_9.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_10.getLayoutParams()).topMargin;

            get_height = set_y1 + set_y2;
        }

        if (pos == 8) {
            float set_y1 = -(layput_percent_8.getHeight() / 2.0F);
            float set_y2 = layput_percent_9.getHeight() + layput_percent_10.getHeight() +
                    ((ViewGroup.MarginLayoutParams) layput_percent_9.getLayoutParams()).topMargin +
                    ((ViewGroup.MarginLayoutParams) layput_percent_10.getLayoutParams()).topMargin;


            get_height = set_y1 + set_y2;
        }


        // With containers 40 high and margins of 4, this gives -20 + 40 + 4 = 24.
        if (pos == 9) {
            float set_y1 = -(layput_percent_9.getHeight() / 2.0F);
            float set_y2 = layput_percent_10.getHeight() +
                    ((ViewGroup.MarginLayoutParams) layput_percent_10.getLayoutParams()).topMargin;

            get_height = set_y1 + set_y2;
        }

        if (pos == 10) {
            // No container follows 10, so only the negative half height remains: -20 for a height
            // of 40.
            float set_y1 = -(layput_percent_10.getHeight() / 2.0F);

            get_height = set_y1;
        }

        // A value between the cases is not possible, since each branch replaces get_height whole.
        return get_height;
    }
}
