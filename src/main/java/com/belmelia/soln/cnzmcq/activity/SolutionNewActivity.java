/*
 * Shows the solution review for one finished exam: a header with the user's score, level, time and
 * rank next to class averages, a list of every question with its answers, and a way to report a
 * question. onCreate checks the stored login and the "exam_id" extra, binds the views in Init, and
 * starts GetSolution. GetSolution posts the token and exam id, turns the JSON reply into a
 * SolutionMstModel and hands it to LoadSolution, which fills the header and the list adapter. The
 * adapter calls back through onReportClickListener, which opens a dialog of six toggles and a
 * message; RemarkTask then posts that report. The report dialog and RemarkTask share the
 * reportSubjectModel field.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.adapter.TestSolutionNewAdapter;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.ReportSubjectModel;
import com.belmelia.soln.cnzmcq.model.SolutionMstModel;
import com.belmelia.soln.cnzmcq.model.SolutionQueModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import io.github.kexanie.library.MathView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the adapter's report listener, so a report tap on any list row comes back to this
 * activity with that row's question model.
 */
public class SolutionNewActivity extends AppCompatActivity implements TestSolutionNewAdapter.ReportClickListener {
    private Context context;
    private Activity activity;
    private LoginModel loginModel;
    /**
     * Exam whose solution is shown. It is also sent with each question report and passed on to the
     * feedback screen.
     */
    private String exam_id;
    private ListView list_answers;

    private TestSolutionNewAdapter testSolutionNewAdapter;
    /**
     * Built by GetSolution.onPostExecute and only read afterwards, mainly by LoadSolution, so it
     * stays null until the download has been parsed.
     */
    private SolutionMstModel solutionModel;
    /**
     * Reused during parsing: it holds each new question in turn, and after the loop it refers to
     * the last one added.
     */
    private SolutionQueModel solutionQueModel;

    /**
     * Read from the launch extras. When true, both the home action and the back key open
     * FeedbackActivity for this exam instead of ending at the dashboard.
     */
    private boolean go_to_feedback = false;

    private TextView lbl_subject,lbl_chapter,lbl_stats;
    private TextView lbl_score,txt_score,lbl_level,txt_level,lbl_time_taken,txt_time_taken;
    private LinearLayout btn_home;
    private TextView lbl_home,home_invisible;
    private TextView lbl_avg_score,txt_avg_score,lbl_students,txt_students;
    private TextView lbl_avg_time,txt_avg_time,lbl_rank,txt_rank;
    private TextView lbl_answers;

    private LinearLayout layout_container,case_study_container,case_study_open;

    private MathView lbl_case_study;
    private ImageView toggle_case_study;
    private TextView txt_case_study;
    /**
     * Set by LoadSolution when any question carries a non-empty paragraph. The toggle and the case
     * study header depend on it.
     */
    private boolean isParagraph;
    /**
     * Text of the first question that has a paragraph. Later paragraphs are not kept, so only one
     * case study can be shown.
     */
    private String paragraph;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solution_new);
        this.activity = this;
        this.context = this;

        // A null result means no stored login. The user is sent to the login screen and this
        // activity ends before any view is bound.
        loginModel = PreferenceHelper.isLogin(context);
        if (loginModel == null) {
            Intent intent = new Intent(context, LoginActivity.class);
            // These flags start login as a new task and clear the existing stack, so back cannot
            // return to this screen without a login.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // Missing extras leave exam_id null, which makes the check below close the activity.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                this.exam_id = bundle.getString("exam_id");
                // Bundle.getBoolean gives false when the key is absent, so the default flow goes
                // to the dashboard.
                this.go_to_feedback = bundle.getBoolean("go_to_feedback");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Both null and empty ids end the activity at once. No views are bound and no request is
        // made.
        if (exam_id != null && exam_id.length() > 0)
        {
            // Init must run before the task starts, because onPostExecute writes into the views it
            // binds.
            Init();

            GetSolution getSolution = new GetSolution();
            getSolution.execute();
        }
        else
        {
            finish();
        }


    }


    private void Init()
    {
        this.layout_container = findViewById(R.id.layout_container);
        this.lbl_subject = findViewById(R.id.lbl_subject);
        this.lbl_chapter = findViewById(R.id.lbl_chapter);
        this.lbl_stats = findViewById(R.id.lbl_stats);
        this.lbl_score  = findViewById(R.id.lbl_score);
        this.lbl_level  = findViewById(R.id.lbl_level);
        this.lbl_time_taken = findViewById(R.id.lbl_time_taken);
        this.txt_score = findViewById(R.id.txt_score);
        this.txt_level = findViewById(R.id.txt_level);
        this.txt_time_taken = findViewById(R.id.txt_time_taken);
        this.btn_home = findViewById(R.id.btn_home);
        this.lbl_home = findViewById(R.id.lbl_home);
        this.home_invisible = findViewById(R.id.home_invisible);
        this.lbl_avg_score = findViewById(R.id.lbl_avg_score);
        this.lbl_students = findViewById(R.id.lbl_students);
        this.lbl_avg_time = findViewById(R.id.lbl_avg_time);
        this.lbl_rank = findViewById(R.id.lbl_rank);
        this.txt_avg_score  =  findViewById(R.id.txt_avg_score);
        this.txt_students = findViewById(R.id.txt_students);
        this.txt_avg_time = findViewById(R.id.txt_avg_time);
        this.txt_rank = findViewById(R.id.txt_rank);
        this.lbl_answers = findViewById(R.id.lbl_answers);
        this.list_answers = findViewById(R.id.list_answers);
        this.case_study_container = findViewById(R.id.case_study_container);
        this.lbl_case_study = findViewById(R.id.lbl_case_study);
        this.case_study_open = findViewById(R.id.case_study_open);
        this.txt_case_study =  findViewById(R.id.txt_case_study);
        this.toggle_case_study = findViewById(R.id.toggle_case_study);


        // The whole result area stays hidden until GetSolution has parsed the data, so a
        // half-filled header is never shown.
        this.layout_container.setVisibility(View.GONE);

        // The case study panel starts collapsed. It only opens through the toggle below.
        this.case_study_container.setVisibility(View.GONE);



        // Typefaces come from shared Utilities fields. Any failure here is logged and the views
        // keep their default fonts.
        try {
            this.lbl_subject.setTypeface(Utilities.HelveticaSemiBold);
            this.lbl_chapter.setTypeface(Utilities.HelveticaRoman);
            this.lbl_stats.setTypeface(Utilities.HelveticaSemiBold);
            this.lbl_score.setTypeface(Utilities.HelveticaRoman);
            this.lbl_level.setTypeface(Utilities.HelveticaRoman);
            this.lbl_time_taken.setTypeface(Utilities.HelveticaRoman);
            this.txt_score.setTypeface(Utilities.HelveticaSemiBold);
            this.txt_level.setTypeface(Utilities.HelveticaSemiBold);
            this.txt_time_taken.setTypeface(Utilities.HelveticaSemiBold);
            this.lbl_home.setTypeface(Utilities.HelveticaSemiBold);
            this.home_invisible.setTypeface(Utilities.HelveticaRoman);
            this.lbl_avg_score.setTypeface(Utilities.HelveticaRoman);
            this.lbl_students.setTypeface(Utilities.HelveticaRoman);
            this.lbl_avg_time.setTypeface(Utilities.HelveticaRoman);
            this.lbl_rank.setTypeface(Utilities.HelveticaRoman);
            this.txt_avg_score.setTypeface(Utilities.HelveticaSemiBold);
            this.txt_students.setTypeface(Utilities.HelveticaSemiBold);
            this.txt_avg_time.setTypeface(Utilities.HelveticaSemiBold);
            this.txt_rank.setTypeface(Utilities.HelveticaSemiBold);
            this.lbl_answers.setTypeface(Utilities.HelveticaSemiBold);
            this.txt_case_study.setTypeface(Utilities.HelveticaSemiBold);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Leaving the screen needs the online check to pass. Offline, the user only sees the
        // no-internet toast and stays here.
        this.btn_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceHelper.isOnline(context)) {
                    // Feedback goes on top of the current task. The dashboard replaces the whole
                    // task, which clears every screen opened before it.
                    if (go_to_feedback)
                    {
                        Intent intent=new Intent(context,FeedbackActivity.class);
                        intent.putExtra("exam_id",exam_id);
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        Intent intent=new Intent(context,DashboardActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                }
                else
                {
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                }
            }
        });

        // The label forwards its tap to btn_home, so both views share one navigation path.
        this.lbl_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SolutionNewActivity.this.btn_home.callOnClick();
            }
        });

        // The tap only does something when isParagraph is set. For exams without a paragraph the
        // header is also hidden by LoadSolution.
        this.case_study_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    if (isParagraph) {
                        // Collapsing brings back the answer list. The panel and the list are never
                        // visible together.
                        if (case_study_container.getVisibility() == View.VISIBLE) {
                                case_study_container.setVisibility(View.GONE);
                                list_answers.setVisibility(View.VISIBLE);
                                toggle_case_study.setBackground(SolutionNewActivity.this.context.getResources().getDrawable(R.drawable.test_down));

                        } else {
                            // Expanding reloads the paragraph into the MathView every time,
                            // wrapped in the styling prefix from setMathViewText, then hides the
                            // list.
                            lbl_case_study.setText(setMathViewText(paragraph));
                            toggle_case_study.setBackground(SolutionNewActivity.this.context.getResources().getDrawable(R.drawable.test_up));
                            case_study_container.setVisibility(View.VISIBLE);
                            list_answers.setVisibility(View.GONE);

                        }

                    }
                }
        });

    }



    /**
     * Called by the adapter for a row. Offline taps only show a toast, and a null model is ignored
     * without feedback.
     */
    @Override
    public void onReportClickListener(SolutionQueModel solutionModel) {
        if (PreferenceHelper.isOnline(this.context)) {
            if (solutionModel != null) {
                OpenReportDialog(solutionModel);
            }
        } else {
            CustomToast.Make(this.context, PreferenceHelper.NO_INTERNET);
        }
    }

    /**
     * Recreated each time the report dialog opens, so every report starts with all six toggles
     * off. The submit check and the RemarkTask constructor both read this shared instance.
     */
    private ReportSubjectModel reportSubjectModel;
    /**
     * The six toggle rows of the report dialog. They are held as fields so their click handlers
     * can restyle them.
     */
    private LinearLayout SP_layout, IQ_layout, IA_layout, MI_layout, WGT_layout, OI_layout;

    private void OpenReportDialog(final SolutionQueModel solutionmodell) {
        // A plain Dialog with no title. Tapping outside or pressing back dismisses it and throws
        // away the selections.
        final Dialog dialog = new Dialog(this.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.report_que_remark_new);
        Window window = dialog.getWindow();
        // A transparent window background lets the layout's own shape show. The width is stretched
        // to full screen below.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);

        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // A new model also means an earlier dialog's handlers, if still alive, would no longer
        // touch this one's state.
        reportSubjectModel = new ReportSubjectModel();
        SP_layout = dialog.findViewById(R.id.SP_layout);
        // Each toggle flips its flag and swaps the row background. The red drawable marks a
        // selected row and the blue one an unselected row. The five rows below follow the same
        // pattern with their own flag.
        SP_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reportSubjectModel.sp_checked) {
                    reportSubjectModel.sp_checked = false;
                    SP_layout.setBackground(SolutionNewActivity.this.context.getResources().getDrawable(R.drawable.linnerblue_bg));
                } else {
                    reportSubjectModel.sp_checked = true;
                    SP_layout.setBackground(SolutionNewActivity.this.context.getResources().getDrawable(R.drawable.linnerred_bg));
                }
            }
        });
        // Same flip-and-restyle toggle, driving iq_checked.
        IQ_layout = dialog.findViewById(R.id.IQ_layout);
        IQ_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reportSubjectModel.iq_checked) {
                    reportSubjectModel.iq_checked = false;
                    IQ_layout.setBackground(SolutionNewActivity.this.context.getResources().getDrawable(R.drawable.linnerblue_bg));
                } else {
                    reportSubjectModel.iq_checked = true;
                    IQ_layout.setBackground(SolutionNewActivity.this.context.getResources().getDrawable(R.drawable.linnerred_bg));
                }
            }
        });
        // Same toggle, driving ia_checked.
        IA_layout = dialog.findViewById(R.id.IA_layout);
        IA_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reportSubjectModel.ia_checked) {
                    reportSubjectModel.ia_checked = false;
                    IA_layout.setBackground(SolutionNewActivity.this.context.getResources().getDrawable(R.drawable.linnerblue_bg));
                } else {
                    reportSubjectModel.ia_checked = true;
                    IA_layout.setBackground(SolutionNewActivity.this.context.getResources().getDrawable(R.drawable.linnerred_bg));
                }
            }
        });
        // Same toggle, driving mi_checked.
        MI_layout = dialog.findViewById(R.id.MI_layout);
        MI_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reportSubjectModel.mi_checked) {
                    reportSubjectModel.mi_checked = false;
                    MI_layout.setBackground(SolutionNewActivity.this.context.getResources().getDrawable(R.drawable.linnerblue_bg));
                } else {
                    reportSubjectModel.mi_checked = true;
                    MI_layout.setBackground(SolutionNewActivity.this.context.getResources().getDrawable(R.drawable.linnerred_bg));
                }
            }
        });
        // Same toggle, driving wgt_checked.
        WGT_layout = dialog.findViewById(R.id.WGT_layout);
        WGT_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reportSubjectModel.wgt_checked) {
                    reportSubjectModel.wgt_checked = false;
                    WGT_layout.setBackground(SolutionNewActivity.this.context.getResources().getDrawable(R.drawable.linnerblue_bg));
                } else {
                    reportSubjectModel.wgt_checked = true;
                    WGT_layout.setBackground(SolutionNewActivity.this.context.getResources().getDrawable(R.drawable.linnerred_bg));
                }
            }
        });
        // Same toggle, driving oi_checked.
        OI_layout = dialog.findViewById(R.id.OI_layout);
        OI_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reportSubjectModel.oi_checked) {
                    reportSubjectModel.oi_checked = false;
                    OI_layout.setBackground(SolutionNewActivity.this.context.getResources().getDrawable(R.drawable.linnerblue_bg));
                } else {
                    reportSubjectModel.oi_checked = true;
                    OI_layout.setBackground(SolutionNewActivity.this.context.getResources().getDrawable(R.drawable.linnerred_bg));
                }
            }
        });

        // The free-text message is optional. Only the toggles are checked before sending.
        final EditText txt_message = dialog.findViewById(R.id.txt_message);
        final ImageView submitButton = dialog.findViewById(R.id.btn_submit);

        final TextView lblSpell1 = dialog.findViewById(R.id.lbl_spell_1);
        final TextView lblSpell2 = dialog.findViewById(R.id.lbl_spell_2);
        final TextView lblIncorrectQue1 = dialog.findViewById(R.id.lbl_incorrect_que_1);
        final TextView lblIncorrectQue2 = dialog.findViewById(R.id.lbl_incorrect_que_2);
        final TextView lblIncorrectAns1 = dialog.findViewById(R.id.lbl_incorrect_ans_1);
        final TextView lblIncorrectAns2 = dialog.findViewById(R.id.lbl_incorrect_ans_2);
        final TextView lblMissingInfo1 = dialog.findViewById(R.id.lbl_missing_info_1);
        final TextView lblMissingInfo2 = dialog.findViewById(R.id.lbl_missing_info_2);
        final TextView lblWrongGraph1 = dialog.findViewById(R.id.lbl_wrong_graph_1);
        final TextView lblWrongGraph2 = dialog.findViewById(R.id.lbl_wrong_graph_2);
        final TextView lblOtherIssue1 = dialog.findViewById(R.id.lbl_other_issue_1);
        final TextView lblOtherIssue2 = dialog.findViewById(R.id.lbl_other_issue_2);

        // Font setup failures are logged only. The dialog still opens with default fonts.
        try {
            txt_message.setTypeface(Utilities.HelveticaRoman);
            lblSpell1.setTypeface(Utilities.HelveticaRoman);
            lblSpell2.setTypeface(Utilities.HelveticaRoman);
            lblIncorrectQue1.setTypeface(Utilities.HelveticaRoman);
            lblIncorrectQue2.setTypeface(Utilities.HelveticaRoman);
            lblIncorrectAns1.setTypeface(Utilities.HelveticaRoman);
            lblIncorrectAns2.setTypeface(Utilities.HelveticaRoman);
            lblMissingInfo1.setTypeface(Utilities.HelveticaRoman);
            lblMissingInfo2.setTypeface(Utilities.HelveticaRoman);
            lblWrongGraph1.setTypeface(Utilities.HelveticaRoman);
            lblWrongGraph2.setTypeface(Utilities.HelveticaRoman);
            lblOtherIssue1.setTypeface(Utilities.HelveticaRoman);
            lblOtherIssue2.setTypeface(Utilities.HelveticaRoman);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returning true marks the back key as handled after the dismiss, so the back event does
        // not reach the activity.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        // The dialog stays open while the report is sent. RemarkTask closes it only when the
        // server reports success.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one of the six subjects must be chosen. With none, a toast is shown and
                // no request is made.
                if (reportSubjectModel.sp_checked == false &&
                        reportSubjectModel.iq_checked == false &&
                        reportSubjectModel.ia_checked == false &&
                        reportSubjectModel.mi_checked == false &&
                        reportSubjectModel.wgt_checked == false &&
                        reportSubjectModel.oi_checked == false) {
                    CustomToast.Make(SolutionNewActivity.this.context, "Please select report subject.");
                    return;
                }

                // The keyboard is hidden before the progress dialog covers the screen.
                Utilities.hideKeyboard(activity);

                // The message text is read once, at the moment of submit. The selected subjects
                // are read in the task's constructor.
                RemarkTask remarkTask = new RemarkTask(solutionmodell, txt_message.getText().toString(), dialog);
                remarkTask.execute();
            }
        });

        dialog.show();
    }



    /**
     * Must only run after GetSolution has set solutionModel, since every line here reads it.
     */
    private void LoadSolution()
    {
        this.lbl_subject.setText(this.solutionModel.subject);
        this.lbl_chapter.setText(this.solutionModel.test_name);
        // Shows obtained over total marks, both through Utilities.formatFloat. For example,
        // obtained 12 and total 20 give "12/20" in the shape formatted/formatted.
        this.txt_score.setText(Utilities.formatFloat(this.solutionModel.obtained_mark) + "/" + Utilities.formatFloat(this.solutionModel.total_mark));
        // Only the digits found in the level name are shown.
        this.txt_level.setText(Utilities.extractDigitsFromString(this.solutionModel.level_name));
        // time_taken is in milliseconds and is split into hours, minutes and seconds. For example,
        // 3725000 ms gives 3725000/3600000 = 1 hour, (3725000/60000)%60 = 2 minutes and
        // (3725000/1000)%60 = 5 seconds, so "01:02:05". Hours are not wrapped, so long times can
        // exceed two digits.
        String txt_time_taken = String.format("%02d:%02d:%02d",
                this.solutionModel.time_taken / (1000 * 60 * 60),
                (this.solutionModel.time_taken / (1000 * 60)) % 60,
                (this.solutionModel.time_taken / 1000) % 60);
        this.txt_time_taken.setText(Utilities.TimeRemoveZero(txt_time_taken));

        // Same millisecond split for the class average time. For example, 90000 ms gives
        // "00:01:30".
        String txt_avg_time = String.format("%02d:%02d:%02d",
                this.solutionModel.avg_time / (1000 * 60 * 60),
                (this.solutionModel.avg_time / (1000 * 60)) % 60,
                (this.solutionModel.avg_time / 1000) % 60);
        // The average score is shown against the same total mark as the user's own score.
        this.txt_avg_score.setText(Utilities.formatFloat(this.solutionModel.avg_score) + "/" + Utilities.formatFloat(this.solutionModel.total_mark));
        this.txt_students.setText(String.valueOf(this.solutionModel.total_giver));
        this.txt_avg_time.setText(Utilities.TimeRemoveZero(txt_avg_time));
        // Only a positive rank is shown, as "#3" for rank 3. Zero or negative becomes "N/A".
        this.txt_rank.setText( this.solutionModel.rank_no > 0 ? "#" + String.valueOf(this.solutionModel.rank_no) : "N/A" );

        // Stops at the first question whose paragraph is non-empty. A null questions list skips
        // the loop and leaves isParagraph as it was.
        for (int i = 0; this.solutionModel.questions != null && i < this.solutionModel.questions.size(); i++) {
            if(this.solutionModel.questions.get(i).para != null && this.solutionModel.questions.get(i).para.length()>0){
                isParagraph = true;
                paragraph   = this.solutionModel.questions.get(i).para;
                break;
            }
        }

        // The case study header is shown only when a paragraph was found, so the toggle in Init
        // cannot open an empty panel.
        if(isParagraph){
            this.case_study_open.setVisibility(View.VISIBLE);
        }else {
            this.case_study_open.setVisibility(View.GONE);
        }
        // The adapter receives the model's questions list itself. Registering this activity as
        // listener makes the report taps work.
        this.testSolutionNewAdapter = new TestSolutionNewAdapter(this.context, R.layout.solution_new_lay, this.solutionModel.questions);
        this.testSolutionNewAdapter.setReportClickListener(this);
        this.list_answers.setAdapter(this.testSolutionNewAdapter);
        this.testSolutionNewAdapter.notifyDataSetChanged();


    }

    /**
     * The feedback screen opens after the default back handling. The activity is finished in
     * either case.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (go_to_feedback)
        {
            Intent intent=new Intent(context,FeedbackActivity.class);
            intent.putExtra("exam_id",exam_id);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Downloads and parses the solution. The worker thread only fills status, status_code, msg and
     * data, and all model building and view work happens in onPostExecute on the UI thread.
     */
    private class GetSolution extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        /**
         * These defaults stand when the request or parse throws: status stays false and the error
         * branch runs, with its fallback message when msg is empty.
         */
        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the user cannot interact until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(SolutionNewActivity.this.context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            JSONObject parameters = new JSONObject();

            try {
                // The request body is a JSON object with the stored token and the exam id, sent as
                // a string.
                parameters.put("token", loginModel.token);
                parameters.put("exam_id", exam_id);

                HttpManager client = new HttpManager();

                String response_url = client.executePost(PreferenceHelper.SOLUTION, parameters.toString());

                JSONObject response = new JSONObject(response_url);

                // The fields are read in order. If one is missing, later ones keep their defaults.
                // For example, a reply without "msg" still sets status and status_code.
                status = response.getBoolean("status");
                status_code = response.getInt("code");
                msg = response.getString("msg");

                // "data" is read as a string and parsed again into a JSONObject. If this throws
                // after status was read as true, data stays null and the parse in onPostExecute
                // fails into its catch block.
                data = new JSONObject(response.getString("data"));

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only a true status reaches parsing. Any other outcome, including a failed request,
            // shows the server message or the fallback.
            if (status) {
                try {
                    // Dates in the reply must match this pattern to be converted by
                    // Utilities.persistDate.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    solutionModel = new SolutionMstModel();
                    solutionModel.exam_id = data.getString("exam_id");
                    solutionModel.start_date = Utilities.persistDate(sdf, data.getString("start_date"));
                    solutionModel.end_date = Utilities.persistDate(sdf, data.getString("end_date"));
                    // Numeric fields are read as strings and then parsed, so values sent either as
                    // JSON numbers or as numeric strings are accepted. A non-numeric value throws
                    // and goes to the catch below.
                    solutionModel.total_mark = Float.parseFloat(data.getString("total_mark"));
                    solutionModel.negative_marking = Float.parseFloat(data.getString("negative_marking"));
                    solutionModel.correct_que = Integer.parseInt(data.getString("correct_que"));
                    solutionModel.wrong_que = Integer.parseInt(data.getString("wrong_que"));
                    solutionModel.total_obtained = Float.parseFloat(data.getString("total_obtained"));
                    solutionModel.negative_mark = Float.parseFloat(data.getString("negative_mark"));
                    solutionModel.obtained_mark = Float.parseFloat(data.getString("obtained_mark"));
                    solutionModel.test_name = data.getString("test_name");
                    solutionModel.instruction = data.getString("instruction");
                    solutionModel.level_name = data.getString("level_name");
                    solutionModel.exam_hour = Integer.parseInt(data.getString("exam_hour"));
                    solutionModel.exam_minute = Integer.parseInt(data.getString("exam_minute"));
                    // The time fields are read with getLong, in milliseconds, as the formatting in
                    // LoadSolution expects.
                    solutionModel.time_taken = data.getLong("time_taken");
                    solutionModel.subject = data.getString("subject");
                    solutionModel.rank_no = data.getLong("rank_no");
                    solutionModel.total_giver = data.getLong("total_giver");
                    solutionModel.avg_time = data.getLong("avg_time");
                    solutionModel.avg_time_text = data.getString("avg_time_text");
                    solutionModel.avg_score = Float.parseFloat(data.getString("avg_score"));

                    // A fresh list for each load. The adapter is later built on this same list.
                    solutionModel.questions = new ArrayList<SolutionQueModel>();

                    JSONArray questions = data.getJSONArray("questions");
                    JSONObject questionObject = null;
                    // Shared scratch value for both the correct-answer and the given-answer loops.
                    int r_as = 0;
                    for (int i = 0; questions != null && i < questions.length(); i++) {
                        questionObject = questions.getJSONObject(i);

                        solutionQueModel = new SolutionQueModel();
                        solutionQueModel.sr = questionObject.getInt("sr");
                        solutionQueModel.id = questionObject.getLong("id");
                        solutionQueModel.cid = questionObject.getLong("cid");
                        solutionQueModel.type = questionObject.getInt("type");
                        // getString throws if a question lacks "para", which fails the whole load,
                        // not just that question.
                        solutionQueModel.para = questionObject.getString("para");
                        solutionQueModel.question = questionObject.getString("question");
                        solutionQueModel.op_1 = questionObject.getString("op_1");
                        solutionQueModel.op_2 = questionObject.getString("op_2");
                        solutionQueModel.op_3 = questionObject.getString("op_3");
                        solutionQueModel.op_4 = questionObject.getString("op_4");
                        solutionQueModel.op_5 = questionObject.getString("op_5");

                        solutionQueModel.correct_ans = new ArrayList<Integer>();
                        JSONArray correct_ans = questionObject.getJSONArray("correct_ans");
                        // Only positive option numbers are kept. For example, [2, 0, 4] becomes
                        // [2, 4], so zero entries never count as a selected option.
                        for (int x = 0; correct_ans != null && x < correct_ans.length(); x++) {
                            r_as = correct_ans.getInt(x);
                            if (r_as > 0)
                                solutionQueModel.correct_ans.add(r_as);
                        }

                        solutionQueModel.explanation = questionObject.getString("explanation");
                        solutionQueModel.mark = Float.parseFloat(questionObject.getString("mark"));

                        solutionQueModel.answer = new ArrayList<Integer>();
                        JSONArray answers = questionObject.getJSONArray("answer");
                        // Same filter for the user's own answers. An unanswered question sent as
                        // [0] ends up with an empty list.
                        for (int j = 0; answers != null && j < answers.length(); j++) {
                            r_as = answers.getInt(j);
                            if (r_as > 0)
                                solutionQueModel.answer.add(r_as);
                        }

                        solutionQueModel.review = questionObject.getBoolean("review");
                        solutionQueModel.visited = questionObject.getBoolean("visited");
                        solutionQueModel.is_correct = questionObject.getBoolean("is_correct");
                        solutionQueModel.time_taken = questionObject.getLong("time_taken");

                        // Questions keep the order of the JSON array. Their "sr" values are stored
                        // but not used for ordering.
                        solutionModel.questions.add(solutionQueModel);

                    }

                    // The views are filled first and only then made visible, so the container
                    // never appears empty.
                    LoadSolution();
                    layout_container.setVisibility(View.VISIBLE);

                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    // Any exception in parsing or display lands here. The progress dialog is
                    // closed first so the error dialog is not covered.
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    e.printStackTrace();
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
                    // The exception's own message is shown, which may be terse or null for some
                    // failures.
                    errorDialog.setMessage(e.getMessage());
                    errorDialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Confirming the error closes the activity, because the screen has no
                            // data to show.
                            finish();
                        }
                    });
                    AlertDialog alert = errorDialog.create();
                    alert.show();

                    // The positive button is looked up after show, once the dialog has created its
                    // buttons, and then recolored.
                    Button btn = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    btn.setTextColor(Color.parseColor("#37367C"));

                }
            } else {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
                // The server's message is preferred. It is replaced by a generic text when empty
                // or null.
                errorDialog.setMessage((msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.");
                errorDialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Codes 1001 and 1002 also send the user to the login screen, with the
                        // task cleared. Every other code only closes this screen.
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                        finish();
                    }
                });
                AlertDialog alert = errorDialog.create();
                alert.show();

                Button btn = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setTextColor(Color.parseColor("#37367C"));
            }
        }
    }

    /**
     * Sends one question report. The flow is the same as GetSolution: a blocking progress dialog,
     * the POST on the worker thread, and results handled on the UI thread.
     */
    private class RemarkTask extends AsyncTask<Void, Void, Void> {
        /**
         * status stays false if the request or the parse throws, which leads to the failure toast.
         */
        boolean status = false;
        String msg;
        ProgressDialog dialog;
        Dialog parent_dialog;
        SolutionQueModel solutionmodell;
        String message;
        /**
         * Built once in the constructor. Later toggling in the dialog does not change a task that
         * has already been created.
         */
        String subjects = "";

        /**
         * Must be created after reportSubjectModel is set, since the constructor reads its flags.
         * For example, with the first and fourth toggles on, subjects becomes "1|4|".
         */
        public RemarkTask(SolutionQueModel solutionmodell, String message, Dialog parent_dialog) {
            this.solutionmodell = solutionmodell;
            this.message = message;
            this.parent_dialog = parent_dialog;

            // Selected report subjects as pipe-terminated codes, e.g. "1|3|"
            if (reportSubjectModel.sp_checked == true) subjects += "1|";
            if (reportSubjectModel.iq_checked == true) subjects += "2|";
            if (reportSubjectModel.ia_checked == true) subjects += "3|";
            if (reportSubjectModel.mi_checked == true) subjects += "4|";
            if (reportSubjectModel.wgt_checked == true) subjects += "5|";
            if (reportSubjectModel.oi_checked == true) subjects += "6|";
        }

        @Override
        protected void onPreExecute() {
            // Shown on top of the report dialog, which stays open underneath until success.
            dialog = new ProgressDialog(SolutionNewActivity.this.context);
            dialog.setMessage("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject parameters = new JSONObject();

            try {
                parameters.put("token", SolutionNewActivity.this.loginModel.token);
                parameters.put("exam_id", exam_id);
                // The question is identified by its numeric id from the parsed solution data.
                parameters.put("que_id", solutionmodell.id);
                parameters.put("subjects", subjects);
                parameters.put("message", message);

                HttpManager client = new HttpManager();

                // A separate endpoint from the solution request, but the same JSON-string POST
                // through HttpManager.
                String response_url = client.executePost(PreferenceHelper.REPORT_QUE, parameters.toString());

                JSONObject response = new JSONObject(response_url);

                status = response.getBoolean("status");
                msg = response.getString("msg");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On success both dialogs close and a toast confirms. On failure only the progress
            // dialog closes, so the report dialog stays open for another try.
            if (status) {
                try {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    if (parent_dialog != null && parent_dialog.isShowing())
                        parent_dialog.dismiss();

                    // The server's message is used when present, otherwise a fixed confirmation
                    // text.
                    CustomToast.Make(SolutionNewActivity.this.context, (msg != null && msg.length() > 0) ? msg : "Your report has been submitted sucessfully.");
                } catch (Exception e) {
                    e.printStackTrace();
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    // An exception here leaves the report dialog open and shows the exception
                    // message as a toast.
                    CustomToast.Make(SolutionNewActivity.this.context, e.getMessage());
                }
            } else {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                // Covers both a false status from the server and a request that threw, using the
                // fallback text when no message came back.
                CustomToast.Make(SolutionNewActivity.this.context, (msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.");
            }
        }
    }

    /**
     * Puts a small CSS block in front of the HTML for the MathView. It sets the text color and
     * removes paragraph padding and margins. For example, "<p>x</p>" becomes the style block
     * followed by "<p>x</p>". A null input would be appended as the text "null".
     */
    private String setMathViewText(String str) {

        return "<style type=text/css>" +
                "body{color:#666666;}" +
                " p{padding:0px; margin:0px;" +
                "line-height:normal;}" +
                "</style>" + str;
    }


}
