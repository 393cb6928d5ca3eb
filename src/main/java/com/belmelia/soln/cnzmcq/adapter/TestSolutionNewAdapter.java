/*
 * Binds a list of solved multiple-choice questions to rows: each row shows the question and up to
 * five options as HTML in MathView widgets, an optional explanation, and an icon per option
 * marking it correct, wrong or neutral. getView builds or recycles a row through ViewHolder, hides
 * every section, then reveals only the non-empty options and calls LoadAnswer to set the icons. A
 * touch listener on the question counts taps in adapter-wide fields, and two taps within 500 ms
 * make viewImages pull every img src out of the question HTML and page through them in a dialog.
 * The report button hands the row's model to whatever ReportClickListener is set when it is
 * clicked.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.SolutionQueModel;
import com.belmelia.soln.cnzmcq.other.Utilities;

import io.github.kexanie.library.MathView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.relex.circleindicator.CircleIndicator;

public class TestSolutionNewAdapter extends ArrayAdapter<SolutionQueModel> {

    public static Boolean isScrolling = true;
    final static int DIALOG_MAX_DURATION = 500;
    private static final long MAX_TOUCH_DURATION = 100;
    /**
     * Double-tap state for the question touch listener: the tap count in the current sequence, the
     * time of its first tap (0 meaning no sequence is open), and the summed time offsets of its
     * taps. These belong to the adapter, not to a row, so every row's question view reads and
     * writes the same sequence.
     */
    int DIALOG_CLICK_COUNT = 0;
    long DIALOG_START_TIME = 0;
    long DIALOG_DURATION = 0;
    /**
     * Read when the report button is clicked, not when the row is bound, so a listener set after
     * rows are shown still receives their clicks.
     */
    ReportClickListener reportClickListener;
    /**
     * The same list object handed to the ArrayAdapter superclass, so appending to it here also
     * changes what the superclass sees.
     */
    private ArrayList<SolutionQueModel> historyModels;
    private Context context;
    /**
     * Holds the most recently created image dialog; it is replaced on every double tap that finds
     * images.
     */
    private Dialog imageDialog;
    /**
     * Set to true when a dialog is built and cleared by that dialog's cancel and dismiss
     * listeners.
     */
    private boolean dialogVisible = false;
    private long m_DownTime = 0;

    public TestSolutionNewAdapter(@NonNull Context context, int resource, @NonNull ArrayList<SolutionQueModel> historyModels) {
        super(context, resource, historyModels);
        this.context = context;
        this.historyModels = historyModels;
    }

    /**
     * May be called at any time, including with null, which turns report clicks into no-ops.
     */
    public void setReportClickListener(ReportClickListener reportClickListener) {
        this.reportClickListener = reportClickListener;
    }

    @Override
    public int getCount() {
        // Counts straight from the backing list, so rows appended through addNewElements show up
        // at once.
        return historyModels.size();
    }

    @Nullable
    @Override
    public SolutionQueModel getItem(int position) {

        return historyModels.get(position);
    }

    /**
     * Appends in place to the shared list and then asks the list view to rebind. The argument must
     * not be null, because addAll would throw.
     */
    public void addNewElements(ArrayList<SolutionQueModel> array) {
        historyModels.addAll(array);
        notifyDataSetChanged();
    }


    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // ArrayList.get throws for a position outside the list, so the list view must only ask for
        // positions below getCount.
        final SolutionQueModel solutionQueModel = getItem(position);
        ViewHolder vh;
        // A new row is inflated and its views looked up once; a recycled row brings its ViewHolder
        // back through the tag, which avoids repeated findViewById calls.
        if (convertView == null) {
            vh = new ViewHolder();
            // Inflated with a null parent, so the layout's own root layout parameters are not
            // applied against the list view.
            convertView = LayoutInflater.from(context).inflate(R.layout.solution_new_lay, null, false);
            vh.que_sr_no = (TextView) convertView.findViewById(R.id.que_sr_no);
            vh.txt_question = (MathView) convertView.findViewById(R.id.txt_question);
            vh.layout_answer_1 = (LinearLayout) convertView.findViewById(R.id.layout_answer_1);
            vh.lbl_answers_1 = (TextView) convertView.findViewById(R.id.lbl_answers_1);
            vh.txt_answer_1 = (MathView) convertView.findViewById(R.id.txt_answer_1);
            vh.sw_option_1 = (ImageView) convertView.findViewById(R.id.sw_option_1);
            vh.split_1_2 = convertView.findViewById(R.id.split_1_2);
            vh.layout_answer_2 = (LinearLayout) convertView.findViewById(R.id.layout_answer_2);
            vh.lbl_answers_2 = (TextView) convertView.findViewById(R.id.lbl_answers_2);
            vh.txt_answer_2 = (MathView) convertView.findViewById(R.id.txt_answer_2);
            vh.sw_option_2 = (ImageView) convertView.findViewById(R.id.sw_option_2);
            vh.split_2_3 = convertView.findViewById(R.id.split_2_3);
            vh.layout_answer_3 = (LinearLayout) convertView.findViewById(R.id.layout_answer_3);
            vh.lbl_answers_3 = (TextView) convertView.findViewById(R.id.lbl_answers_3);
            vh.txt_answer_3 = (MathView) convertView.findViewById(R.id.txt_answer_3);
            vh.sw_option_3 = (ImageView) convertView.findViewById(R.id.sw_option_3);
            vh.split_3_4 = convertView.findViewById(R.id.split_3_4);
            vh.layout_answer_4 = (LinearLayout) convertView.findViewById(R.id.layout_answer_4);
            vh.lbl_answers_4 = (TextView) convertView.findViewById(R.id.lbl_answers_4);
            vh.txt_answer_4 = (MathView) convertView.findViewById(R.id.txt_answer_4);
            vh.sw_option_4 = (ImageView) convertView.findViewById(R.id.sw_option_4);
            vh.split_4_5 = convertView.findViewById(R.id.split_4_5);
            vh.layout_answer_5 = (LinearLayout) convertView.findViewById(R.id.layout_answer_5);
            vh.lbl_answers_5 = (TextView) convertView.findViewById(R.id.lbl_answers_5);
            vh.txt_answer_5 = (MathView) convertView.findViewById(R.id.txt_answer_5);
            vh.sw_option_5 = (ImageView) convertView.findViewById(R.id.sw_option_5);
            vh.split_5_e = convertView.findViewById(R.id.split_5_e);
            vh.lbl_explanation = (TextView) convertView.findViewById(R.id.lbl_explanation);
            vh.layout_explanation = (LinearLayout) convertView.findViewById(R.id.layout_explanation);
            vh.txt_explanation = (MathView) convertView.findViewById(R.id.txt_explanation);
            vh.btn_report = (ImageView) convertView.findViewById(R.id.btn_report);
            // Fonts are applied only when the row is inflated, because a recycled row already
            // carries them.
            vh.que_sr_no.setTypeface(Utilities.HelveticaSemiBold);
            vh.lbl_answers_1.setTypeface(Utilities.HelveticaRoman);
            vh.lbl_answers_2.setTypeface(Utilities.HelveticaRoman);
            vh.lbl_answers_3.setTypeface(Utilities.HelveticaRoman);
            vh.lbl_answers_4.setTypeface(Utilities.HelveticaRoman);
            vh.lbl_answers_5.setTypeface(Utilities.HelveticaRoman);
            vh.lbl_explanation.setTypeface(Utilities.HelveticaSemiBold);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // A positive stored serial number wins; otherwise the number comes from the position, so
        // position 4 shows "5.".
        if (solutionQueModel.sr > 0) {
            vh.que_sr_no.setText(String.valueOf(solutionQueModel.sr) + ".");
        } else {
            vh.que_sr_no.setText(String.valueOf(position + 1) + ".");
        }


        vh.txt_question.setText(setMathViewTextBold(solutionQueModel.question));
        // Every option, separator and the explanation are hidden first, because a recycled row
        // still shows whatever the previous question revealed.
        vh.layout_answer_1.setVisibility(View.GONE);
        vh.layout_answer_2.setVisibility(View.GONE);
        vh.layout_answer_3.setVisibility(View.GONE);
        vh.layout_answer_4.setVisibility(View.GONE);
        vh.layout_answer_5.setVisibility(View.GONE);
        vh.split_1_2.setVisibility(View.GONE);
        vh.split_2_3.setVisibility(View.GONE);
        vh.split_3_4.setVisibility(View.GONE);
        vh.split_4_5.setVisibility(View.GONE);
        vh.split_5_e.setVisibility(View.GONE);
        vh.layout_explanation.setVisibility(View.GONE);


        // Each option is shown only if its text is non-empty, and each option field and the
        // explanation must be non-null, because length() is called on them.
        if (solutionQueModel.op_1.length() > 0) {
            vh.layout_answer_1.setVisibility(View.VISIBLE);
            vh.txt_answer_1.setText(setMathViewText(solutionQueModel.op_1));
            // The separator after an option appears only if the next option or the explanation
            // will be shown. With op_1 and op_2 filled, op_3 empty and an explanation present,
            // split_1_2 and split_2_3 appear and split_3_4 stays hidden.
            if ((solutionQueModel.op_2.length() > 0 || (solutionQueModel.explanation.length() > 0))) {
                vh.split_1_2.setVisibility(View.VISIBLE);
            }
        }
        if (solutionQueModel.op_2.length() > 0) {
            vh.layout_answer_2.setVisibility(View.VISIBLE);
            vh.txt_answer_2.setText(setMathViewText(solutionQueModel.op_2));
            if ((solutionQueModel.op_3.length() > 0 || (solutionQueModel.explanation.length() > 0))) {
                vh.split_2_3.setVisibility(View.VISIBLE);
            }
        }
        if (solutionQueModel.op_3.length() > 0) {
            vh.layout_answer_3.setVisibility(View.VISIBLE);
            vh.txt_answer_3.setText(setMathViewText(solutionQueModel.op_3));
            if ((solutionQueModel.op_4.length() > 0 || (solutionQueModel.explanation.length() > 0))) {
                vh.split_3_4.setVisibility(View.VISIBLE);
            }
        }
        if (solutionQueModel.op_4.length() > 0) {
            vh.layout_answer_4.setVisibility(View.VISIBLE);
            vh.txt_answer_4.setText(setMathViewText(solutionQueModel.op_4));
            if ((solutionQueModel.op_5.length() > 0 || (solutionQueModel.explanation.length() > 0))) {
                vh.split_4_5.setVisibility(View.VISIBLE);
            }
        }
        if (solutionQueModel.op_5.length() > 0) {
            vh.layout_answer_5.setVisibility(View.VISIBLE);
            vh.txt_answer_5.setText(setMathViewText(solutionQueModel.op_5));
            // The last option has no following option, so only an explanation brings up its
            // separator.
            if ((solutionQueModel.explanation.length() > 0)) {
                vh.split_5_e.setVisibility(View.VISIBLE);
            }
        }
        if (solutionQueModel.explanation.length() > 0) {
            vh.layout_explanation.setVisibility(View.VISIBLE);
            vh.txt_explanation.setText(setMathViewText(solutionQueModel.explanation));
        }

        // Icons are set after the texts so that each recycled row has its icons reset to match
        // this question.
        LoadAnswer(vh, solutionQueModel);


        // A fresh listener is attached on every bind, so the click reports the model now in the
        // row, not one that was there before recycling.
        vh.btn_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reportClickListener != null) {
                    reportClickListener.onReportClickListener(solutionQueModel);
                }
            }
        });

        // Captured as final so the anonymous listener can pass the current holder to viewImages.
        final ViewHolder holder = vh;
        vh.txt_question.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only finger-down events count as taps; moves and lifts do not touch the
                // counters.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // A sequence that already holds more than one tap, or whose first tap lies 500
                    // ms or more in the past, is dropped before this tap is counted. On the very
                    // first tap DIALOG_START_TIME is 0, so the elapsed time is huge and the reset
                    // runs, which is harmless because everything is already zero.
                    if (DIALOG_CLICK_COUNT>1 || (DIALOG_DURATION + (System.currentTimeMillis() - DIALOG_START_TIME)) >= 500) {

                        DIALOG_START_TIME = 0;
                        DIALOG_CLICK_COUNT = 0;
                        DIALOG_DURATION = 0;

                    }


                    // Only the first tap of a sequence stamps the start time; later taps keep it.
                    if (DIALOG_START_TIME == 0) {
                        DIALOG_START_TIME = System.currentTimeMillis();

                    }

                    DIALOG_CLICK_COUNT++;

                    //Time elapsed since the first tap of the sequence
                    long diff = System.currentTimeMillis() - DIALOG_START_TIME;

                    // For a first tap diff is 0; for a second tap it is the gap since the first. A
                    // first tap at 1000 ms and a second at 1300 ms give a duration of 0 + 300 =
                    // 300.
                    DIALOG_DURATION = DIALOG_DURATION + diff;

                    // The second tap opens the images only while the summed gap is at most 500 ms;
                    // the counters are then cleared so a third tap starts over. A second tap 700
                    // ms after the first was already reset above and counts as a new first tap.
                    if (DIALOG_CLICK_COUNT == 2 && DIALOG_DURATION <= 500) {
                        viewImages(holder);
                        DIALOG_CLICK_COUNT = 0;
                        DIALOG_DURATION = 0;
                        DIALOG_START_TIME = 0;
                    }
                }


                // The event is not consumed, so the MathView still receives the touch for
                // scrolling and its own handling.
                return false;
            }
        });


        return convertView;
    }

    /**
     * Scans the HTML last set on the question view for img tags and, if any are found, shows their
     * sources in a swipeable dialog.
     */
    private boolean viewImages(ViewHolder vh) {
        // Pattern string.
        Pattern linkPattern = Pattern.compile("(?i)<img[^>]+?src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");

        // Create a matcher with an input string
        Matcher m = linkPattern.matcher(vh.txt_question.getText());

        // Gathers the src value of every img tag, in document order; the pattern ignores case and
        // accepts single or double quotes around the value.
        ArrayList<String> imagesToLoad = new ArrayList<>();

        // find all matches
        while (m.find()) {

            // Group 1 is the text between the quotes of the src attribute.
            String img = m.group(1);
            imagesToLoad.add(img);
        }


        // A question with no img tags opens no dialog.
        if (imagesToLoad.size() > 0) {

            // A dialog still on screen whose flag was already cleared blocks a new one; in every
            // other case a new dialog is built and the field now points to it.
            if (imageDialog != null && imageDialog.isShowing()) {

                if (!dialogVisible) {

                    return false;
                }
            }
            // Raised before the dialog is built and lowered only by the cancel or dismiss
            // listeners attached below.
            dialogVisible = true;

            imageDialog = new Dialog(context);
            Window window = imageDialog.getWindow();
            imageDialog.setCancelable(true);
            imageDialog.setCanceledOnTouchOutside(true);
            // A ColorDrawable of colour 0 is fully transparent, so only the dialog's content is
            // drawn over the screen.
            window.setBackgroundDrawable(new ColorDrawable(0));
            // Lets the dialog window receive an outside event when the user touches beyond it.
            window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

            imageDialog.setContentView(R.layout.que_images);

            ViewPager view_pager_que_images = (ViewPager) imageDialog.findViewById(R.id.view_pager_que_images);

            CircleIndicator que_images_indicator = (CircleIndicator) imageDialog.findViewById(R.id.que_images_indicator);

            QuestionImagesAdapter adapter = new QuestionImagesAdapter(context, imagesToLoad);
            view_pager_que_images.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            que_images_indicator.setViewPager(view_pager_que_images);
            // The dots are hidden when there is at most one image, because there is nothing to
            // page to.
            if (imagesToLoad.size() <= 1) {
                que_images_indicator.setVisibility(View.GONE);
            }

            imageDialog.show();

            // Both cancel and dismiss clear the flag, so closing the dialog by back press, outside
            // touch or code all end the same way.
            imageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialogVisible = false;
                }
            });
            imageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogVisible = false;
                }
            });
        }


        return false;
    }


    /**
     * Prepends a style block giving grey text and paragraphs with no padding or margin, so option
     * and explanation HTML render compactly in the MathView.
     */
    private String setMathViewText(String value) {

        return "<style type=text/css>body{color:#666666;} p{padding:0px; margin:0px;line-height:normal;}</style>" + value;
    }

    /**
     * Same style as setMathViewText with bold text added; used only for the question.
     */
    private String setMathViewTextBold(String value) {

        return "<style type=text/css>body{color:#666666;font-weight:bold;} p{padding:0px; margin:0px;line-height:normal;}</style>" + value;
    }


    /**
     * Every icon first returns to the neutral drawable, because a recycled row may still show the
     * previous question's marks.
     */
    private void LoadAnswer(ViewHolder holder, SolutionQueModel surveyModel) {
        holder.sw_option_1.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_default_ans));
        holder.sw_option_2.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_default_ans));
        holder.sw_option_3.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_default_ans));
        holder.sw_option_4.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_default_ans));
        holder.sw_option_5.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_default_ans));
        // Type 2 marks only the correct options and ignores the user's answers; any other type
        // also marks the user's wrong choices.
        if (surveyModel.type == 2) {
            for (int i = 0; i < surveyModel.correct_ans.size(); i++) {
                if (surveyModel.correct_ans.get(i) == 1)
                    holder.sw_option_1.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_correct_ans));
                if (surveyModel.correct_ans.get(i) == 2)
                    holder.sw_option_2.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_correct_ans));
                if (surveyModel.correct_ans.get(i) == 3)
                    holder.sw_option_3.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_correct_ans));
                if (surveyModel.correct_ans.get(i) == 4)
                    holder.sw_option_4.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_correct_ans));
                if (surveyModel.correct_ans.get(i) == 5)
                    holder.sw_option_5.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_correct_ans));
            }
        } else {
            // Option numbers run from 1 to 5, so any entry outside that range changes no icon, and
            // duplicates just set the same icon twice.
            for (int i = 0; i < surveyModel.correct_ans.size(); i++) {
                if (surveyModel.correct_ans.get(i) == 1)
                    holder.sw_option_1.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_correct_ans));
                if (surveyModel.correct_ans.get(i) == 2)
                    holder.sw_option_2.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_correct_ans));
                if (surveyModel.correct_ans.get(i) == 3)
                    holder.sw_option_3.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_correct_ans));
                if (surveyModel.correct_ans.get(i) == 4)
                    holder.sw_option_4.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_correct_ans));
                if (surveyModel.correct_ans.get(i) == 5)
                    holder.sw_option_5.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_correct_ans));
            }
            // A user answer found anywhere in correct_ans keeps its green icon; one that matches
            // nothing turns red. With correct_ans [2] and answer [2, 4], option 2 shows correct
            // and option 4 shows incorrect.
            for (int i = 0; i < surveyModel.answer.size(); i++) {
                boolean result = true;
                for (int j = 0; j < surveyModel.correct_ans.size(); j++) {
                    if (surveyModel.answer.get(i) == surveyModel.correct_ans.get(j)) {
                        result = false;
                        break;
                    }
                }

                if (result) {
                    if (surveyModel.answer.get(i) == 1) {
                        holder.sw_option_1.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_incorrect_ans));
                    }
                    if (surveyModel.answer.get(i) == 2) {
                        holder.sw_option_2.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_incorrect_ans));
                    }
                    if (surveyModel.answer.get(i) == 3) {
                        holder.sw_option_3.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_incorrect_ans));
                    }
                    if (surveyModel.answer.get(i) == 4) {
                        holder.sw_option_4.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_incorrect_ans));
                    }
                    if (surveyModel.answer.get(i) == 5) {
                        holder.sw_option_5.setImageDrawable(context.getResources().getDrawable(R.drawable.sol_incorrect_ans));
                    }
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type and a single layout let any recycled row be reused for any position.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }


    /**
     * Implemented by the screen hosting the list to receive the model of the question whose report
     * button was pressed.
     */
    public interface ReportClickListener {
        void onReportClickListener(SolutionQueModel surveyModel);
    }

    /**
     * Caches the row's child views so that binding a recycled row skips the lookups.
     */
    private class ViewHolder {
        TextView que_sr_no;
        MathView txt_question;
        LinearLayout layout_answer_1;
        TextView lbl_answers_1;
        MathView txt_answer_1;
        ImageView sw_option_1;
        View split_1_2;
        LinearLayout layout_answer_2;
        TextView lbl_answers_2;
        MathView txt_answer_2;
        ImageView sw_option_2;
        View split_2_3;
        LinearLayout layout_answer_3;
        TextView lbl_answers_3;
        MathView txt_answer_3;
        ImageView sw_option_3;
        View split_3_4;
        LinearLayout layout_answer_4;
        TextView lbl_answers_4;
        MathView txt_answer_4;
        ImageView sw_option_4;
        View split_4_5;
        LinearLayout layout_answer_5;
        TextView lbl_answers_5;
        MathView txt_answer_5;
        ImageView sw_option_5;
        View split_5_e;
        TextView lbl_explanation;
        LinearLayout layout_explanation;
        MathView txt_explanation;
        ImageView btn_report;
    }
}
