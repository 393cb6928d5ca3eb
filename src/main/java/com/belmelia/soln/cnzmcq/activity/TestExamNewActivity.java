/*
 * Runs a timed multiple-choice test screen. It fetches either a new test (test_id) or an existing
 * exam (exam_id) from the server, builds an ExamModel, stores it locally and shows one question at
 * a time, with a row of numbered circles for moving between questions. currentIndex marks the
 * question on screen. StartQuestion saves the switches and stopwatch of the question being left
 * into its model before it loads the next one, while a CountDown drives the clock display and
 * copies per-question time on every tick. A self-reposting Handler runnable writes the model to
 * DbExam every five seconds; pausing, resuming and submitting stop or restart that loop together
 * with both timers. Lifelines, bookmarks, reports and the final submission are separate AsyncTask
 * requests whose results are applied to examModel and the views on the UI thread.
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
import android.os.Handler;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.adapter.QuestionImagesAdapter;
import com.belmelia.soln.cnzmcq.database.DbExam;
import com.belmelia.soln.cnzmcq.model.ChapterModel;
import com.belmelia.soln.cnzmcq.model.ExamModel;
import com.belmelia.soln.cnzmcq.model.LifelineModel;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.QuestionModel;
import com.belmelia.soln.cnzmcq.model.ReportSubjectModel;
import com.belmelia.soln.cnzmcq.model.exam_chapter_data;
import com.belmelia.soln.cnzmcq.model.exam_question_data;
import com.belmelia.soln.cnzmcq.model.exam_submit_data;
import com.belmelia.soln.cnzmcq.other.ActivityHandler;
import com.belmelia.soln.cnzmcq.other.CountDown;
import com.belmelia.soln.cnzmcq.other.CountUp;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.LayoutTouchListener;
import com.belmelia.soln.cnzmcq.other.MyBounceInterpolator;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.belmelia.soln.cnzmcq.service.exam_sync;

import de.hdodenhof.circleimageview.CircleImageView;

import io.github.kexanie.library.MathView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnSwipeListener so the LayoutTouchListener attached to swipe_container can call
 * onSwipeLeft and onSwipeRight on this activity to move between questions.
 */
public class TestExamNewActivity extends AppCompatActivity implements LayoutTouchListener.OnSwipeListener {

    //region VARIABLES

    static final int DIALOG_MAX_DURATION = 500;

    private Context context;
    private Activity activity;

    /**
     * Set once the exam is handed in, or when StartTest finds it already submitted locally.
     * PauseExam, ResumeExam, onPause, onResume and the submit button all check it, so the timers
     * and the save loop never restart after submission.
     */
    private boolean isSubmitted = false;
    /**
     * Becomes true only near the end of StartTest. Until then onPause, onResume and the submit
     * confirmation do nothing, because timer, localHandler and examModel are not ready yet.
     */
    private boolean isLoaded = false;

    /**
     * Index into examModel.questions of the question on screen. It is -1 before any question has
     * been opened, while the case study is shown first, and for a moment during a flip lifeline.
     * Most methods check for a value above -1 before they index the list.
     */
    private int currentIndex = -1;

    private ExamModel examModel;
    /**
     * Overall exam countdown. Each tick refreshes txt_time and copies the stopwatch into the
     * current question through SaveTime.
     */
    private CountDown timer;
    /**
     * Per-question time counter. StartQuestion stops the old one and creates a new one from the
     * opened question's stored time_taken, so each question has its own count.
     */
    private CountUp stopwatch;
    /**
     * Starting length of the countdown in milliseconds. onTick also uses it to turn the time
     * remaining into the elapsed time it displays.
     */
    private long total_milliseconds;
    /**
     * Created in StartTest and used to schedule localRunner. ResumeExam posts to it only when
     * timer is non-null, and StartTest sets both fields in the same pass.
     */
    private Handler localHandler;
    private AlertDialog submitDialog;

    /**
     * Delay in milliseconds between the local database writes made by localRunner: 5000 gives one
     * save every five seconds.
     */
    private long localInterval = 5000;

    /**
     * Supplies the token sent with every request. It is non-null whenever Init and the tasks run,
     * because onCreate leaves for the login screen when it is null.
     */
    private LoginModel loginModel;
    /**
     * Launch extras. A non-empty test_id takes precedence over exam_id when onCreate picks which
     * fetch task to start.
     */
    private String test_id;
    private String exam_id;

    /**
     * Checkbox state of the report dialog. OpenReportDialog replaces it with a fresh model each
     * time it runs, the six reason listeners toggle its flags, and RemarkTask's constructor reads
     * them when the report is sent.
     */
    private ReportSubjectModel reportSubjectModel;

    /**
     * Lifeline id chosen by the last tap: 1 fifty-fifty, 2 polling, 3 flip. It is 0 until a
     * lifeline is tapped, and callToLifeLine refuses 0. GetLifeline copies it in onPreExecute.
     */
    private int lifeline_selected = 0;
    /**
     * True while a GetLifeline request is in flight. Every lifeline tap and callToLifeLine return
     * at once while it is set, so only one request runs at a time. GetLifeline's onPostExecute
     * clears it on both success and failure.
     */
    private boolean lifeline_processing = false;

    /**
     * Image viewer opened by a double tap on the question. dialogVisible is set when a viewer
     * opens and cleared by its cancel and dismiss listeners.
     */
    private Dialog imageDialog;
    private boolean dialogVisible = false;

    /**
     * Set in StartTest from the first question that has a non-empty para. When true, the test
     * opens on that case-study text instead of question one, and a back swipe from the first
     * question returns to it.
     */
    private boolean isParagraph = false;
    private String paragraph = "";

    //endregion VARIABLES

    //region LAYOUT_VARIABLES

    private View split_1_2;
    /**
     * Divider lines between option rows. StartQuestion shows each one only when the option above
     * it and the option below it both have text; fifty-fifty recomputes them from the row above.
     */
    private View split_2_3;
    private View split_3_4;
    private View split_4_5;

    private LinearLayout layout_container;

    private TextView lbl_subject;
    private TextView lbl_chapter;

    private TextView lbl_questions;
    private TextView txt_questions;

    private TextView lbl_level;
    private TextView txt_level;

    private TextView lbl_time;
    private TextView txt_time;

    private LinearLayout btn_submit;
    private TextView lbl_submit;
    private TextView submit_invisible;

    private LinearLayout layout_lifeline;
    private TextView lbl_lifeline;
    private LinearLayout layout_fifty_fifty;
    private TextView lbl_fifty_fifty;
    private LinearLayout layout_polling;
    private TextView lbl_polling;
    private LinearLayout layout_flip_que;
    private TextView lbl_flip_que;

    private HorizontalScrollView scroller_questions;
    private LinearLayout swipe_container;
    private LinearLayout layout_questions;

    /**
     * Holds the question number, the question text and the five option rows. It is GONE until
     * StartQuestion first runs, and it is hidden again whenever the case-study text is shown.
     */
    private LinearLayout question_container;
    private TextView lbl_question_no;
    private MathView lbl_question;
    private LinearLayout layout_option_1;
    private TextView lbl_option_1;
    private MathView txt_option_1;
    private Switch sw_option_1;
    private LinearLayout layout_option_2;
    private TextView lbl_option_2;
    private MathView txt_option_2;
    private Switch sw_option_2;
    private LinearLayout layout_option_3;
    private TextView lbl_option_3;
    private MathView txt_option_3;
    private Switch sw_option_3;
    private LinearLayout layout_option_4;
    private TextView lbl_option_4;
    private MathView txt_option_4;
    private Switch sw_option_4;
    private LinearLayout layout_option_5;
    private TextView lbl_option_5;
    private MathView txt_option_5;
    private Switch sw_option_5;

    private LinearLayout option_lay_1;
    private LinearLayout option_lay_2;
    private LinearLayout option_lay_3;
    private LinearLayout option_lay_4;
    private LinearLayout option_lay_5;
    private LinearLayout layout_btn_report;
    private ImageView btn_report;
    private LinearLayout layout_btn_bookmark;
    private ImageView btn_bookmark;

    /**
     * btn_case_study switches between question_container and case_study_container. It is visible
     * only for questions with a para, or at the start of an exam that opens on its paragraph.
     */
    private Button btn_case_study;
    private LinearLayout case_study_container;
    private MathView lbl_case_study;
    private TextView txt_case_study;

    //endregion LAYOUT_VARIABLES

    //region SWIPE_GESTURE

    @Override
    public void onSwipeLeft() {
        // A left swipe moves forward at once, without the 700 ms delay used after an option is
        // checked. If the case study is showing, it reopens the question instead.
        NextQue(false);
    }

    @Override
    public void onSwipeRight() {
        // A right swipe goes to the previous question. From the first question it shows the case
        // study when the exam has one.
        PrevQue();
    }

    //endregion SWIPE_GESTURE

    //region INIT_FUNCTION

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_exam_new);

        context = this;
        activity = this;

        ActivityHandler.addActivities("TestExamNewActivity", this);

        // A null LoginModel means there is no stored login. The user is sent to LoginActivity with
        // the task cleared, and this screen finishes before Init runs.
        loginModel = PreferenceHelper.isLogin(context);
        if (loginModel == null) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            // Init must run before either fetch task starts, because their onPostExecute calls
            // StartTest, which uses the views and listeners that Init sets up.
            Init();
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                test_id = extras.getString("test_id");
                exam_id = extras.getString("exam_id");
            }
            // A new test is started from test_id through GetTest. Otherwise exam_id loads an
            // existing exam through GetExam, which posts to RESTART_TEST. With neither extra there
            // is nothing to load and the screen closes.
            if (test_id != null && test_id.length() > 0) {
                new GetTest().execute();
            } else if (exam_id != null && exam_id.length() > 0) {
                new GetExam().execute();
            } else {
                finish();
            }
        }
    }

    /**
     * Back is swallowed because this override never calls super. The screen can only be left
     * through the dialogs and tasks that call finish, such as a completed submission.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Binds every view, applies fonts, hides what depends on loaded data and wires the listeners.
     * The listeners read examModel and currentIndex when they fire rather than capturing them, so
     * they see the model set later by GetTest or GetExam and any question the flip lifeline swaps
     * in.
     */
    private void Init() {

        //region LAYOUT_VARIABLES

        layout_container = (LinearLayout) findViewById(R.id.layout_container);

        lbl_subject = (TextView) findViewById(R.id.lbl_subject);

        lbl_chapter = (TextView) findViewById(R.id.lbl_chapter);

        lbl_questions = (TextView) findViewById(R.id.lbl_questions);
        txt_questions = (TextView) findViewById(R.id.txt_questions);

        lbl_level = (TextView) findViewById(R.id.lbl_level);
        txt_level = (TextView) findViewById(R.id.txt_level);

        lbl_time = (TextView) findViewById(R.id.lbl_time);
        txt_time = (TextView) findViewById(R.id.txt_time);

        btn_submit = (LinearLayout) findViewById(R.id.btn_submit);
        lbl_submit = (TextView) findViewById(R.id.lbl_submit);
        submit_invisible = (TextView) findViewById(R.id.submit_invisible);

        layout_lifeline = (LinearLayout) findViewById(R.id.layout_lifeline);
        lbl_lifeline = (TextView) findViewById(R.id.lbl_lifeline);
        layout_fifty_fifty = (LinearLayout) findViewById(R.id.layout_fifty_fifty);
        lbl_fifty_fifty = (TextView) findViewById(R.id.lbl_fifty_fifty);
        layout_polling = (LinearLayout) findViewById(R.id.layout_polling);
        lbl_polling = (TextView) findViewById(R.id.lbl_polling);
        layout_flip_que = (LinearLayout) findViewById(R.id.layout_flip_que);
        lbl_flip_que = (TextView) findViewById(R.id.lbl_flip_que);

        scroller_questions = (HorizontalScrollView) findViewById(R.id.scroller_questions);
        swipe_container = (LinearLayout) findViewById(R.id.swipe_container);
        layout_questions = (LinearLayout) findViewById(R.id.layout_questions);

        question_container = (LinearLayout) findViewById(R.id.question_container);
        lbl_question_no = (TextView) findViewById(R.id.lbl_question_no);
        lbl_question = (MathView) findViewById(R.id.lbl_question);
        layout_option_1 = (LinearLayout) findViewById(R.id.layout_option_1);
        lbl_option_1 = (TextView) findViewById(R.id.lbl_option_1);
        txt_option_1 = (MathView) findViewById(R.id.txt_option_1);
        sw_option_1 = (Switch) findViewById(R.id.sw_option_1);
        split_1_2 = (View) findViewById(R.id.split_1_2);
        layout_option_2 = (LinearLayout) findViewById(R.id.layout_option_2);
        lbl_option_2 = (TextView) findViewById(R.id.lbl_option_2);
        txt_option_2 = (MathView) findViewById(R.id.txt_option_2);
        sw_option_2 = (Switch) findViewById(R.id.sw_option_2);
        split_2_3 = (View) findViewById(R.id.split_2_3);
        layout_option_3 = (LinearLayout) findViewById(R.id.layout_option_3);
        lbl_option_3 = (TextView) findViewById(R.id.lbl_option_3);
        txt_option_3 = (MathView) findViewById(R.id.txt_option_3);
        sw_option_3 = (Switch) findViewById(R.id.sw_option_3);
        split_3_4 = (View) findViewById(R.id.split_3_4);
        layout_option_4 = (LinearLayout) findViewById(R.id.layout_option_4);
        lbl_option_4 = (TextView) findViewById(R.id.lbl_option_4);
        txt_option_4 = (MathView) findViewById(R.id.txt_option_4);
        sw_option_4 = (Switch) findViewById(R.id.sw_option_4);
        split_4_5 = (View) findViewById(R.id.split_4_5);
        layout_option_5 = (LinearLayout) findViewById(R.id.layout_option_5);
        lbl_option_5 = (TextView) findViewById(R.id.lbl_option_5);
        txt_option_5 = (MathView) findViewById(R.id.txt_option_5);
        sw_option_5 = (Switch) findViewById(R.id.sw_option_5);

        option_lay_1 = (LinearLayout) findViewById(R.id.option_lay_1);
        option_lay_2 = (LinearLayout) findViewById(R.id.option_lay_2);
        option_lay_3 = (LinearLayout) findViewById(R.id.option_lay_3);
        option_lay_4 = (LinearLayout) findViewById(R.id.option_lay_4);
        option_lay_5 = (LinearLayout) findViewById(R.id.option_lay_5);

        layout_btn_report = (LinearLayout) findViewById(R.id.layout_btn_report);
        btn_report = (ImageView) findViewById(R.id.btn_report);
        layout_btn_bookmark = (LinearLayout) findViewById(R.id.layout_btn_bookmark);
        btn_bookmark = (ImageView) findViewById(R.id.btn_bookmark);

        btn_case_study = (Button) findViewById(R.id.btn_case_study);
        case_study_container = (LinearLayout) findViewById(R.id.case_study_container);
        lbl_case_study = (MathView) findViewById(R.id.lbl_case_study);
        txt_case_study = (TextView) findViewById(R.id.txt_case_study);

        //endregion LAYOUT_VARIABLES

        //region FONTS

        try {
            // The typefaces are static fields of Utilities. If a call here throws, the exception
            // is printed and the views after it keep their current typeface.
            lbl_subject.setTypeface(Utilities.HelveticaSemiBold);
            lbl_chapter.setTypeface(Utilities.HelveticaRoman);
            lbl_questions.setTypeface(Utilities.HelveticaRoman);
            txt_questions.setTypeface(Utilities.HelveticaSemiBold);
            lbl_level.setTypeface(Utilities.HelveticaRoman);
            txt_level.setTypeface(Utilities.HelveticaSemiBold);
            lbl_time.setTypeface(Utilities.HelveticaRoman);
            txt_time.setTypeface(Utilities.HelveticaSemiBold);
            lbl_submit.setTypeface(Utilities.HelveticaSemiBold);
            submit_invisible.setTypeface(Utilities.HelveticaRoman);
            lbl_lifeline.setTypeface(Utilities.HelveticaRoman);
            lbl_fifty_fifty.setTypeface(Utilities.HelveticaSemiBold);
            lbl_polling.setTypeface(Utilities.HelveticaSemiBold);
            lbl_flip_que.setTypeface(Utilities.HelveticaSemiBold);
            lbl_question_no.setTypeface(Utilities.HelveticaSemiBold);
            lbl_option_1.setTypeface(Utilities.HelveticaRoman);
            lbl_option_2.setTypeface(Utilities.HelveticaRoman);
            lbl_option_3.setTypeface(Utilities.HelveticaRoman);
            lbl_option_4.setTypeface(Utilities.HelveticaRoman);
            lbl_option_5.setTypeface(Utilities.HelveticaRoman);
            btn_case_study.setTypeface(Utilities.HelveticaRoman);
            txt_case_study.setTypeface(Utilities.HelveticaRoman);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //endregion FONTS

        //region VISIBILITY

        layout_container.setVisibility(View.GONE);
        // The lifeline group, each lifeline, the case-study parts and the question area all start
        // GONE. StartTest later shows the container and only the lifelines the exam offers, and
        // StartQuestion or the case-study path shows the question area.
        layout_lifeline.setVisibility(View.GONE);
        layout_fifty_fifty.setVisibility(View.GONE);
        layout_polling.setVisibility(View.GONE);
        layout_flip_que.setVisibility(View.GONE);
        btn_case_study.setVisibility(View.GONE);
        case_study_container.setVisibility(View.GONE);
        question_container.setVisibility(View.GONE);

        //endregion VISIBILITY

        //region EVENTS

        onQuestionClickListener = new QuestionClickListener() {
            @Override
            public void onQuestionClickListener(QuestionModel questionModel) {
                // Tapping a numbered circle opens that question. StartQuestion saves the answer of
                // the question being left before it switches.
                StartQuestion(questionModel);
            }
        };

        // Submitting requires at least one question whose stored answer list is non-empty. Only
        // saved answers count here: a switch that has not yet been written back by SaveQuestion is
        // not seen by this check.
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isAnswerd = false;
                for (int i = 0; i < examModel.questions.size(); i++) {
                    if (examModel.questions.get(i).answer != null && examModel.questions.get(i).answer.size() > 0) {
                        isAnswerd = true;
                        break;
                    }
                }
                if (!isAnswerd) {
                    CustomToast.Make(context, "You need to answer to at least one question.");
                    return;
                }
                // PauseExam freezes both timers, stops the periodic save and writes the model, so
                // the clock does not run while the prompt is open. No calls ResumeExam; Yes calls
                // SubmitTest.
                if (isLoaded && !isSubmitted) {
                    PauseExam();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setMessage("Submit Test ?");
                    builder.setPositiveButton(" Yes ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SubmitTest();
                        }
                    });
                    builder.setNegativeButton(" No ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ResumeExam();
                        }
                    });
                    submitDialog = builder.create();
                    submitDialog.show();
                    // Both buttons get the same explicit text color. This happens after show(),
                    // because AlertDialog.getButton returns null until the dialog has been shown.
                    submitDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
                    submitDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#37367C"));
                }
            }
        });

        // Each lifeline tap first sets lifeline_selected to its own id (1 here) and refuses with a
        // toast if that id is already in lifeline_used; otherwise callToLifeLine decides whether a
        // request is sent.
        layout_fifty_fifty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lifeline_processing) return;
                // lifeline_selected is assigned even when the request is refused; GetLifeline
                // reads it only when a request actually starts.
                lifeline_selected = 1;
                boolean isUser = false;
                for (int i = 0; i < examModel.lifeline_used.size(); i++) {
                    if (lifeline_selected == examModel.lifeline_used.get(i).id) {
                        isUser = true;
                        break;
                    }
                }
                if (!isUser) {
                    callToLifeLine();
                } else {
                    CustomToast.Make(context, "Lifeline is already used.");
                }
            }
        });

        // A tap on the label is forwarded to its container, so both run the same handler. The
        // polling and flip labels below do the same.
        lbl_fifty_fifty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout_fifty_fifty.callOnClick();
            }
        });

        layout_polling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lifeline_processing) return;
                lifeline_selected = 2;
                boolean isUser = false;
                for (int i = 0; i < examModel.lifeline_used.size(); i++) {
                    if (lifeline_selected == examModel.lifeline_used.get(i).id) {
                        isUser = true;
                        break;
                    }
                }
                if (!isUser) {
                    callToLifeLine();
                } else {
                    CustomToast.Make(context, "Lifeline is already used.");
                }
            }
        });

        lbl_polling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout_polling.callOnClick();
            }
        });

        layout_flip_que.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lifeline_processing) return;
                lifeline_selected = 3;
                boolean isUser = false;
                for (int i = 0; i < examModel.lifeline_used.size(); i++) {
                    if (lifeline_selected == examModel.lifeline_used.get(i).id) {
                        isUser = true;
                        break;
                    }
                }
                if (!isUser) {
                    callToLifeLine();
                } else {
                    CustomToast.Make(context, "Lifeline is already used.");
                }
            }
        });

        lbl_flip_que.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout_flip_que.callOnClick();
            }
        });

        // Except on a type 2 question, which takes several answers, the five switch listeners keep
        // at most one option checked, and checking one moves on to the next question after a delay.
        sw_option_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This acts only when a switch is turned on. Turning a switch off leaves the
                // others unchanged and stays on the question. setChecked on the other switches
                // does not fire their click listeners, so it never cascades. currentIndex is valid
                // here because the switches are only visible after StartQuestion has set it.
                if (sw_option_1.isChecked() && examModel.questions.get(currentIndex).type != 2) {
                    sw_option_2.setChecked(false);
                    sw_option_3.setChecked(false);
                    sw_option_4.setChecked(false);
                    sw_option_5.setChecked(false);
                    NextQue(true);
                }
            }
        });

        sw_option_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sw_option_2.isChecked() && examModel.questions.get(currentIndex).type != 2) {
                    sw_option_1.setChecked(false);
                    sw_option_3.setChecked(false);
                    sw_option_4.setChecked(false);
                    sw_option_5.setChecked(false);
                    NextQue(true);
                }
            }
        });

        sw_option_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sw_option_3.isChecked() && examModel.questions.get(currentIndex).type != 2) {
                    sw_option_1.setChecked(false);
                    sw_option_2.setChecked(false);
                    sw_option_4.setChecked(false);
                    sw_option_5.setChecked(false);
                    NextQue(true);
                }
            }
        });

        sw_option_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sw_option_4.isChecked() && examModel.questions.get(currentIndex).type != 2) {
                    sw_option_1.setChecked(false);
                    sw_option_2.setChecked(false);
                    sw_option_3.setChecked(false);
                    sw_option_5.setChecked(false);
                    NextQue(true);
                }
            }
        });

        sw_option_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sw_option_5.isChecked() && examModel.questions.get(currentIndex).type != 2) {
                    sw_option_1.setChecked(false);
                    sw_option_2.setChecked(false);
                    sw_option_3.setChecked(false);
                    sw_option_4.setChecked(false);
                    NextQue(true);
                }
            }
        });

        // Swipes are detected only on swipe_container. LayoutTouchListener calls back onSwipeLeft
        // and onSwipeRight on this activity.
        LayoutTouchListener layoutTouchListener = new LayoutTouchListener(activity);
        layoutTouchListener.setOnSwipeListener(this);
        swipe_container.setOnTouchListener(layoutTouchListener);

        // A double tap on the question opens its images
        lbl_question.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Double-tap detection on ACTION_DOWN. A first down at 1000 ms resets the state,
                // because the elapsed time since a start of 0 is huge; it then sets the start to
                // 1000 and the count to 1. A second down at 1300 adds 300 to the duration, which
                // is within 500, so the images open. A second down at 1700 instead exceeds 500,
                // resets and counts as a new first tap.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (DIALOG_CLICK_COUNT > 1 || DIALOG_DURATION + (System.currentTimeMillis() - DIALOG_START_TIME) >= DIALOG_MAX_DURATION) {
                        //Reset Variable
                        DIALOG_START_TIME = 0L;
                        DIALOG_CLICK_COUNT = 0;
                        DIALOG_DURATION = 0L;
                    }

                    if (DIALOG_START_TIME == 0L) {
                        DIALOG_START_TIME = System.currentTimeMillis();
                    }

                    DIALOG_CLICK_COUNT++;
                    DIALOG_DURATION += (System.currentTimeMillis() - DIALOG_START_TIME);

                    if (DIALOG_CLICK_COUNT == 2 && DIALOG_DURATION <= DIALOG_MAX_DURATION) {
                        viewImages();
                        DIALOG_CLICK_COUNT = 0;
                        DIALOG_DURATION = 0L;
                        DIALOG_START_TIME = 0L;
                    }
                }
                // Returns false so the touch is not consumed and the MathView still receives it
                // for scrolling and selection.
                return false;
            }
        });

        layout_btn_report.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts on ACTION_DOWN and returns false. It needs a connection and an open
                // question; an exception while reading the question is printed and ignored.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (PreferenceHelper.isOnline(context)) {
                        if (currentIndex > -1) {
                            try {
                                QuestionModel model = examModel.questions.get(currentIndex);
                                if (model != null) {
                                    OpenReportDialog(model);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                    }
                }
                return false;
            }
        });

        layout_btn_bookmark.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // isBookmarkTaskRunning is set in BookMarkJson's constructor and cleared in
                    // its onPostExecute, so taps made while a bookmark request runs are dropped.
                    if (isBookmarkTaskRunning) return false;
                    if (PreferenceHelper.isOnline(context)) {
                        if (currentIndex > -1) {
                            try {
                                QuestionModel model = examModel.questions.get(currentIndex);
                                if (model != null) {
                                    new BookMarkJson(model).execute();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                    }
                }
                return false;
            }
        });

        btn_case_study.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the case study returns to the current question, or to the first question
                // if none has been opened yet. Showing it uses the current question's para, or the
                // exam-level paragraph before any question is open, and hides the question area
                // meanwhile.
                if (case_study_container.getVisibility() == View.VISIBLE) {
                    case_study_container.setVisibility(View.GONE);
                    StartQuestion(currentIndex > -1 ? examModel.questions.get(currentIndex) : examModel.questions.get(0));
                } else {
                    lbl_case_study.setText(setMathViewText(currentIndex > -1 ? examModel.questions.get(currentIndex).para : paragraph));
                    question_container.setVisibility(View.GONE);
                    case_study_container.setVisibility(View.VISIBLE);
                }
            }
        });

        //endregion EVENTS
    }

    /**
     * Collects the src of every img tag in the question's HTML. The match ignores case and accepts
     * single or double quotes, so <IMG alt='x' src="a.png"> yields a.png. Nothing happens when
     * there are no images. The method always returns false, and its caller ignores the result.
     */
    private boolean viewImages() {
        Pattern p = Pattern.compile("(?i)<img[^>]+?src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
        Matcher m = p.matcher(lbl_question.getText());
        ArrayList<String> images = new ArrayList<>();
        while (m.find()) {
            images.add(m.group(1));
        }
        if (images.size() > 0) {
            if (imageDialog != null && imageDialog.isShowing() && !dialogVisible) return false;
            dialogVisible = true;
            imageDialog = new Dialog(context);
            Window window = imageDialog.getWindow();
            imageDialog.setCancelable(true);
            imageDialog.setCanceledOnTouchOutside(true);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
            imageDialog.setContentView(R.layout.que_images);
            ViewPager view_pager_que_images = (ViewPager) imageDialog.findViewById(R.id.view_pager_que_images);
            CircleIndicator que_images_indicator = (CircleIndicator) imageDialog.findViewById(R.id.que_images_indicator);
            QuestionImagesAdapter questionImagesAdapter = new QuestionImagesAdapter(context, images);
            view_pager_que_images.setAdapter(questionImagesAdapter);
            questionImagesAdapter.notifyDataSetChanged();
            que_images_indicator.setViewPager(view_pager_que_images);
            // A single image needs no page indicator, so the indicator is hidden when there is one
            // image or none.
            if (images.size() <= 1) {
                que_images_indicator.setVisibility(View.GONE);
            }
            imageDialog.show();
            // Both listeners are attached after show(). They clear dialogVisible however the
            // viewer closes: by Back, by a touch outside or by dismiss.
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
     * State of the double-tap detector on lbl_question: the number of downs in the current
     * attempt, the time of the first down (0 means none) and the elapsed time summed over the
     * downs. The sum is compared against DIALOG_MAX_DURATION, which is 500 ms.
     */
    int DIALOG_CLICK_COUNT = 0;
    long DIALOG_START_TIME = 0;
    long DIALOG_DURATION = 0;

    //endregion INIT_FUNCTION

    //region START_TEST

    private void StartTest() {
        // Runs from the onPostExecute of GetTest or GetExam once examModel has been parsed. If
        // DbExam already marks this exam_id as submitted, it stops here with a dialog that closes
        // the screen, so the exam is not shown again.
        DbExam dbExam = new DbExam(context);
        if (dbExam.IsSubmitted(examModel.exam_id)) {
            isSubmitted = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setMessage("You have already submitted test, Please check in your history.");
            builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
            return;
        }
        // Saves the freshly fetched model locally before showing it. localRunner, PauseExam and
        // SubmitTest later Update this same record.
        dbExam.Save(examModel);
        layout_container.setVisibility(View.VISIBLE);
        lbl_subject.setText(examModel.subject);
        lbl_chapter.setText(examModel.test_name);
        txt_questions.setText(String.valueOf(examModel.questions.size()));
        txt_level.setText(Utilities.extractDigitsFromString(examModel.test_level));
        // The circles are built before any question opens, so SelectButton has children to color
        // and to scroll to.
        CreateTestLayout();
        // Converts the exam length to milliseconds: 1 hour and 30 minutes gives 3,600,000 +
        // 1,800,000 = 5,400,000.
        if (examModel.exam_hour > 0) {
            total_milliseconds += examModel.exam_hour * 60 * 60 * 1000;
        }
        if (examModel.exam_minute > 0) {
            total_milliseconds += examModel.exam_minute * 60 * 1000;
        }

        total_milliseconds = 300 * 100000000L;

        // Ticks every 1000 ms and shows elapsed time, not time remaining: total_milliseconds minus
        // millisUntilFinished, split into hours, minutes and seconds. With a total of 5,400,000
        // and 5,325,000 left, 75,000 ms have passed, which formats as 00:01:15 before
        // TimeRemoveZero. onFinish is empty, so nothing happens automatically when the countdown
        // ends.
        timer = new CountDown(total_milliseconds, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String hms = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(total_milliseconds - millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(total_milliseconds - millisUntilFinished)
                                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(total_milliseconds - millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(total_milliseconds - millisUntilFinished)
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(total_milliseconds - millisUntilFinished)));
                txt_time.setText(Utilities.TimeRemoveZero(hms));
                // Each tick copies the stopwatch into the current question, so the time_taken that
                // localRunner saves is at most about one tick old.
                SaveTime();
            }

            @Override
            public void onFinish() {

            }
        };
        // Started is sent only for a new test, that is, one opened with test_id. If it fails with
        // code 1001 or 1002, the user is sent to the login screen.
        if (test_id != null && test_id.length() > 0) {
            new Started().execute();
        }
        // The lifeline group is shown only when the exam lists at least one lifeline, and inside
        // it only the listed ids become visible.
        if (examModel.lifeline.size() > 0) {
            layout_lifeline.setVisibility(View.VISIBLE);
            for (int i = 0; i < examModel.lifeline.size(); i++) {
                // fifty_fifty = 1
                // polling = 2
                // flip_que = 3
                if (examModel.lifeline.get(i).id == 1) {
                    layout_fifty_fifty.setVisibility(View.VISIBLE);
                }
                if (examModel.lifeline.get(i).id == 2) {
                    layout_polling.setVisibility(View.VISIBLE);
                }
                if (examModel.lifeline.get(i).id == 3) {
                    layout_flip_que.setVisibility(View.VISIBLE);
                }
            }
        }
        // Only the first non-empty para is kept in paragraph. Later questions' paras are shown
        // from their own models by the case-study button.
        if (examModel.questions != null) {
            for (int i = 0; i < examModel.questions.size(); i++) {
                if (examModel.questions.get(i).para != null && examModel.questions.get(i).para.length() > 0) {
                    isParagraph = true;
                    paragraph = examModel.questions.get(i).para;
                    break;
                }
            }
        }
        // Starts the clock and the five-second local save loop, then marks the exam as loaded.
        // onPause, onResume and the submit confirmation act only from this point on.
        timer.start();
        localHandler = new Handler();
        localHandler.postDelayed(localRunner, localInterval);
        isLoaded = true;
        isSubmitted = false;
        // Flags the local record with ToUpdate(true); SetExam sets it back to false after the
        // server accepts the submission. exam_sync is started only when it is not already running.
        dbExam.ToUpdate(examModel.exam_id, true);
        if (!Utilities.isMyServiceRunning(exam_sync.class, context)) {
            Intent intent = new Intent(context, exam_sync.class);
            context.startService(intent);
        }
        // Without a case study, question one opens. Otherwise the paragraph is shown first with
        // currentIndex still at -1, and a forward swipe or the case-study button opens question
        // one.
        if (examModel.questions.size() > 0) {
            if (!isParagraph) {
                StartQuestion(examModel.questions.get(0));
            } else {
                case_study_container.setVisibility(View.VISIBLE);
                btn_case_study.setVisibility(View.VISIBLE);
                lbl_case_study.setText(setMathViewText(paragraph));
            }
        }
    }

    /**
     * Inflates one numbered circle per question into layout_questions in list order, so child i
     * matches examModel.questions index i, which SelectButton relies on. Numbers below 10 are
     * zero-padded: 3 becomes "03", 12 stays "12". Each listener captures its QuestionModel, so the
     * circles must be rebuilt whenever a question is replaced.
     */
    private void CreateTestLayout() {
        for (int i = 0; i < examModel.questions.size(); i++) {
            final QuestionModel questionModel = examModel.questions.get(i);
            View view = LayoutInflater.from(context).inflate(R.layout.test_que_circle_new, null, false);
            final LinearLayout que_outer_layout = (LinearLayout) view.findViewById(R.id.que_outer_layout);
            final TextView txt_que_circle_no = (TextView) view.findViewById(R.id.txt_que_circle_no);
            int pos = (i + 1);
            txt_que_circle_no.setText(pos > 9 ? String.valueOf(pos) : "0" + String.valueOf(pos));
            txt_que_circle_no.setTypeface(Utilities.HelveticaRoman);
            que_outer_layout.setBackground(context.getResources().getDrawable(R.drawable.que_circle_new_default_unselected));
            txt_que_circle_no.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            // The outer layout and the number both get listeners, so a tap anywhere on the circle
            // opens the same question.
            que_outer_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onQuestionClickListener != null) {
                        onQuestionClickListener.onQuestionClickListener(questionModel);
                    }
                }
            });
            txt_que_circle_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onQuestionClickListener != null) {
                        onQuestionClickListener.onQuestionClickListener(questionModel);
                    }
                }
            });
            layout_questions.addView(view);
        }
    }

    /**
     * Set once in Init. The circle listeners check it for null before calling it.
     */
    private QuestionClickListener onQuestionClickListener;

    /**
     * Lets the numbered circles open a question without each one knowing about StartQuestion
     * directly.
     */
    private interface QuestionClickListener {
        void onQuestionClickListener(QuestionModel questionModel);
    }

    /**
     * The order matters here. SaveQuestion runs first, while currentIndex and the switches still
     * describe the question being left; only then does currentIndex move and the switches get
     * cleared and reloaded for the new question.
     */
    private void StartQuestion(QuestionModel questionModel) {
        if (question_container.getVisibility() != View.VISIBLE) {
            question_container.setVisibility(View.VISIBLE);
        }
        if (case_study_container.getVisibility() == View.VISIBLE) {
            case_study_container.setVisibility(View.GONE);
        }
        SaveQuestion();

        int pos = -1;
        for (int i = 0; i < examModel.questions.size(); i++) {
            // Looks the question up by matching both id and cid, not by reference, so the model
            // passed in must still have a counterpart in the list.
            if (examModel.questions.get(i).id == questionModel.id && examModel.questions.get(i).cid == questionModel.cid) {
                pos = i;
                break;
            }
        }

        // pos stays -1 when no question matches both id and cid. The question is still drawn, but
        // its visited flag and saved answers are skipped below.
        currentIndex = pos;
        SelectButton();

        // The old stopwatch's total was already stored by SaveQuestion above, so it can be stopped
        // and dropped before a new one is created.
        if (stopwatch != null) {
            try {
                stopwatch.stop();
                stopwatch = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        long time_taken = 0;
        if (currentIndex > -1) {
            time_taken = examModel.questions.get(currentIndex).time_taken;
        }

        if (questionModel.para != null && questionModel.para.length() > 0) {
            btn_case_study.setVisibility(View.VISIBLE);
        } else {
            btn_case_study.setVisibility(View.GONE);
        }

        sw_option_1.setChecked(false);
        sw_option_2.setChecked(false);
        sw_option_3.setChecked(false);
        sw_option_4.setChecked(false);
        sw_option_5.setChecked(false);

        // The new stopwatch is created from the opened question's stored time_taken, which
        // SaveTime and SaveQuestion later overwrite with stopwatch.TotalTime().
        stopwatch = new CountUp(time_taken);
        stopwatch.start();

        lbl_question_no.setText(String.valueOf(currentIndex + 1) + ". ");
        lbl_question.setText(setMathViewTextBold(questionModel.que));

        lbl_question.getSettings().setAppCacheEnabled(true);

        // The bookmark icon reflects the model's bk_mark; BookMarkJson flips that flag and redraws
        // the icon after a successful request.
        btn_bookmark.setBackground(questionModel.bk_mark ? context.getResources().getDrawable(R.drawable.bookmark) : context.getResources().getDrawable(R.drawable.un_bookmark));

        // An option row is shown only when its text is non-empty, and the divider below it only
        // when the next option also has text. With op_1 to op_4 filled and op_5 empty, row 5 and
        // split_4_5 are hidden.
        if (questionModel.op_1.length() > 0) {
            layout_option_1.setVisibility(View.VISIBLE);
            txt_option_1.setText(setMathViewText(questionModel.op_1));
            split_1_2.setVisibility(questionModel.op_2.length() > 0 ? View.VISIBLE : View.GONE);
        } else {
            layout_option_1.setVisibility(View.GONE);
        }
        if (questionModel.op_2.length() > 0) {
            layout_option_2.setVisibility(View.VISIBLE);
            txt_option_2.setText(setMathViewText(questionModel.op_2));
            split_2_3.setVisibility(questionModel.op_3.length() > 0 ? View.VISIBLE : View.GONE);
        } else {
            layout_option_2.setVisibility(View.GONE);
        }
        if (questionModel.op_3.length() > 0) {
            layout_option_3.setVisibility(View.VISIBLE);
            txt_option_3.setText(setMathViewText(questionModel.op_3));
            split_3_4.setVisibility(questionModel.op_4.length() > 0 ? View.VISIBLE : View.GONE);
        } else {
            layout_option_3.setVisibility(View.GONE);
        }
        if (questionModel.op_4.length() > 0) {
            layout_option_4.setVisibility(View.VISIBLE);
            txt_option_4.setText(setMathViewText(questionModel.op_4));
            split_4_5.setVisibility(questionModel.op_5.length() > 0 ? View.VISIBLE : View.GONE);
        } else {
            layout_option_4.setVisibility(View.GONE);
        }
        if (questionModel.op_5.length() > 0) {
            layout_option_5.setVisibility(View.VISIBLE);
            txt_option_5.setText(setMathViewText(questionModel.op_5));
        } else {
            layout_option_5.setVisibility(View.GONE);
        }

        // Marks the question visited and restores its saved answers onto the switches. Each stored
        // number from 1 to 5 checks the matching switch, and other numbers are ignored. setChecked
        // does not fire the click listeners, so restoring an answer does not move to the next
        // question.
        if (currentIndex > -1) {
            examModel.questions.get(currentIndex).visited = true;
            if (examModel.questions.get(currentIndex).answer != null && examModel.questions.get(currentIndex).answer.size() > 0) {
                if (questionModel.type == 2) {
                    for (int i = 0; i < examModel.questions.get(currentIndex).answer.size(); i++) {
                        if (examModel.questions.get(currentIndex).answer.get(i) == 1) {
                            sw_option_1.setChecked(true);
                        }
                        if (examModel.questions.get(currentIndex).answer.get(i) == 2) {
                            sw_option_2.setChecked(true);
                        }
                        if (examModel.questions.get(currentIndex).answer.get(i) == 3) {
                            sw_option_3.setChecked(true);
                        }
                        if (examModel.questions.get(currentIndex).answer.get(i) == 4) {
                            sw_option_4.setChecked(true);
                        }
                        if (examModel.questions.get(currentIndex).answer.get(i) == 5) {
                            sw_option_5.setChecked(true);
                        }
                    }
                } else {
                    for (int i = 0; i < examModel.questions.get(currentIndex).answer.size(); i++) {
                        if (examModel.questions.get(currentIndex).answer.get(i) == 1) {
                            sw_option_1.setChecked(true);
                        }
                        if (examModel.questions.get(currentIndex).answer.get(i) == 2) {
                            sw_option_2.setChecked(true);
                        }
                        if (examModel.questions.get(currentIndex).answer.get(i) == 3) {
                            sw_option_3.setChecked(true);
                        }
                        if (examModel.questions.get(currentIndex).answer.get(i) == 4) {
                            sw_option_4.setChecked(true);
                        }
                        if (examModel.questions.get(currentIndex).answer.get(i) == 5) {
                            sw_option_5.setChecked(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called on every countdown tick. Unlike SaveQuestion, it stores only the stopwatch total and
     * leaves the answer and the circles alone.
     */
    private void SaveTime() {
        if (currentIndex > -1) {
            QuestionModel questionModel = examModel.questions.get(currentIndex);
            if (questionModel != null && stopwatch != null) {
                questionModel.time_taken = stopwatch.TotalTime();
            }
        }
    }

    /**
     * Writes the switches and stopwatch of the question at currentIndex back into its model. Type
     * 2 keeps every checked option in order, so 1 and 4 give [1, 4]; other types keep only the
     * lowest checked option, so the same switches give [1]. An empty list means unanswered.
     * Nothing happens before a question is open or when there is no stopwatch.
     */
    private void SaveQuestion() {
        if (currentIndex > -1) {
            QuestionModel questionModel = examModel.questions.get(currentIndex);
            if (questionModel != null && stopwatch != null) {
                questionModel.time_taken = stopwatch.TotalTime();
                ArrayList<Integer> answers = new ArrayList<>();
                if (questionModel.type == 2) {
                    if (sw_option_1.isChecked()) {
                        answers.add(1);
                    }
                    if (sw_option_2.isChecked()) {
                        answers.add(2);
                    }
                    if (sw_option_3.isChecked()) {
                        answers.add(3);
                    }
                    if (sw_option_4.isChecked()) {
                        answers.add(4);
                    }
                    if (sw_option_5.isChecked()) {
                        answers.add(5);
                    }
                } else {
                    if (sw_option_1.isChecked()) {
                        answers.add(1);
                    } else if (sw_option_2.isChecked()) {
                        answers.add(2);
                    } else if (sw_option_3.isChecked()) {
                        answers.add(3);
                    } else if (sw_option_4.isChecked()) {
                        answers.add(4);
                    } else if (sw_option_5.isChecked()) {
                        answers.add(5);
                    }
                }
                // The answer list is replaced, not merged, so unchecking every switch clears a
                // previous answer.
                questionModel.answer = answers;

                // The circles are recolored at once, so a newly answered or cleared question shows
                // its state before the next question is drawn.
                SelectButton();
            }
        }
    }

    /**
     * Recolors every circle from the models: answered or not, and selected (currentIndex) or not.
     * An unanswered question uses the same drawable whether it is selected or not. width sums the
     * circle widths up to and including the selected one, so width minus its own width is its left
     * edge: with 100 px circles and currentIndex 4, width is 500 and the scroll goes to 400.
     */
    private void SelectButton() {
        int width = 0;
        for (int i = 0; i < layout_questions.getChildCount(); i++) {
            View view = layout_questions.getChildAt(i);
            width += view.getWidth();
            final LinearLayout que_outer_layout = (LinearLayout) view.findViewById(R.id.que_outer_layout);
            final TextView txt_que_circle_no = (TextView) view.findViewById(R.id.txt_que_circle_no);
            if (currentIndex == i) {
                boolean hasAnswers = false;
                try {
                    if (examModel.questions.get(i).answer != null) {
                        if (examModel.questions.get(i).answer.size() > 0) {
                            hasAnswers = true;
                        } else {
                            hasAnswers = false;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    hasAnswers = false;
                }
                if (hasAnswers) {
                    que_outer_layout.setBackground(context.getResources().getDrawable(R.drawable.que_circle_new_answered_selected));
                    txt_que_circle_no.setTextColor(Color.WHITE);
                } else {
                    que_outer_layout.setBackground(context.getResources().getDrawable(R.drawable.que_circle_new_default_unselected));
                    txt_que_circle_no.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                }
                // Widths are 0 before layout has run, so no scroll is attempted on the first pass.
                if (width > 0) {
                    // Scroll the selected question circle into view
                    if (!Utilities.isViewVisible(layout_questions, view)) {
                        try {
                            scroller_questions.scrollTo(width - view.getWidth(), 0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                boolean hasAnswers = false;
                try {
                    if (examModel.questions.get(i).answer != null) {
                        if (examModel.questions.get(i).answer.size() > 0) {
                            hasAnswers = true;
                        } else {
                            hasAnswers = false;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    hasAnswers = false;
                }
                if (hasAnswers) {
                    que_outer_layout.setBackground(context.getResources().getDrawable(R.drawable.que_circle_new_answered_unselected));
                    txt_que_circle_no.setTextColor(Color.WHITE);
                } else {
                    que_outer_layout.setBackground(context.getResources().getDrawable(R.drawable.que_circle_new_default_unselected));
                    txt_que_circle_no.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                }
            }
        }
    }

    /**
     * Freezes the exam. It pauses the countdown and the stopwatch, stops the periodic save, then
     * stores the current answers and writes the whole model to the database. It is called from
     * onPause and before the submit prompt, and does nothing once the exam is submitted.
     */
    private void PauseExam() {
        if (!isSubmitted) {
            if (timer != null) {
                timer.pause();
            }
            if (stopwatch != null) {
                stopwatch.pause();
            }
            if (localHandler != null) {
                try {
                    localHandler.removeCallbacks(localRunner);
                } catch (Exception ex) {

                }
            }
            SaveQuestion();
            new DbExam(context).Update(examModel);
        }
    }

    /**
     * Restarts what PauseExam stopped and schedules the save loop again. It is guarded by timer
     * being non-null, and StartTest creates timer and localHandler together.
     */
    private void ResumeExam() {
        if (!isSubmitted && timer != null) {
            timer.start();
            if (stopwatch != null) {
                stopwatch.start();
            }
            localHandler.postDelayed(localRunner, localInterval);
        }
    }

    //endregion START_TEST

    //region RUNNERS

    private Runnable localRunner = new Runnable() {
        @Override
        public void run() {
            // Writes the model and then reposts itself, so it repeats every localInterval until
            // PauseExam or SubmitTest removes it. time_taken is kept current by SaveTime, but
            // answers reach the model only through SaveQuestion.
            new DbExam(context).Update(examModel);
            localHandler.postDelayed(localRunner, localInterval);
        }
    };

    //endregion RUNNERS

    //region BACKGROUND_TASK

    private void SubmitTest() {
        // The switches of the question on screen are saved first, so they are part of both the
        // final database update and the submit request.
        SaveQuestion();
        if (timer != null) {
            timer.pause();
        }
        if (stopwatch != null) {
            stopwatch.stop();
        }
        if (localHandler != null) {
            try {
                localHandler.removeCallbacks(localRunner);
            } catch (Exception ex) {

            }
        }
        // The final state is written and the exam is marked submitted locally before any network
        // call. Even offline, the exam then counts as submitted, and StartTest will refuse to open
        // it again.
        DbExam dbExam = new DbExam(context);
        dbExam.Update(examModel);
        dbExam.Submitted(examModel.exam_id);

        isSubmitted = true;
        // Online, SetExam sends the exam. Offline, the user is told to check history and the
        // screen closes, and the record keeps the ToUpdate(true) flag set in StartTest.
        if (PreferenceHelper.isOnline(context)) {
            new SetExam().execute();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setMessage("Your exam submitted successfully, Need internet connection for result.\n You can check result from history.");
            builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
        }
    }

    /**
     * Toggles one question's bookmark on the server, sending the token, exam_id and que_id. On
     * success the local bk_mark becomes the opposite of the value held by the model captured when
     * the task was created.
     */
    private class BookMarkJson extends AsyncTask<Void, Void, Void> {

        QuestionModel questionModel;
        boolean status = false;
        int status_code = 0;
        String msg = "";

        public BookMarkJson(QuestionModel questionModel) {
            this.questionModel = questionModel;
            // The flag is set in the constructor, which runs on the UI thread before execute, so a
            // second tap in the same moment is already blocked.
            isBookmarkTaskRunning = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject Jrequest = new JSONObject();
            try {
                Jrequest.put("token", loginModel.token);
                Jrequest.put("exam_id", examModel.exam_id);
                Jrequest.put("que_id", questionModel.id);
                HttpManager httpManager = new HttpManager();
                String jsonObject = httpManager.executePost(PreferenceHelper.BOOKMARK_QUE, Jrequest.toString());
                JSONObject responseObject = new JSONObject(jsonObject);
                // If the request or the parsing throws, status stays false and msg stays empty, so
                // the generic failure toast is shown. A failed response that carries a msg shows
                // that text instead.
                status = responseObject.getBoolean("status");
                status_code = responseObject.getInt("code");
                msg = responseObject.getString("msg");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isBookmarkTaskRunning = false;
            if (status) {
                try {
                    // Matches on id only, not cid, and flips the first match. The icon is then
                    // redrawn from the question now on screen; the surrounding try catches an
                    // index of -1.
                    for (int i = 0; i < examModel.questions.size(); i++) {
                        if (examModel.questions.get(i).id == questionModel.id) {
                            examModel.questions.get(i).bk_mark = !questionModel.bk_mark;
                            break;
                        }
                    }
                    btn_bookmark.setBackground(examModel.questions.get(currentIndex).bk_mark ? context.getResources().getDrawable(R.drawable.bookmark) : context.getResources().getDrawable(R.drawable.un_bookmark));
                    // Plays a bounce animation on the icon after a successful toggle.
                    final Animation bounceAnim = AnimationUtils.loadAnimation(TestExamNewActivity.this, R.anim.bounce);
                    MyBounceInterpolator interpolator = new MyBounceInterpolator(0.2, 20);
                    bounceAnim.setInterpolator(interpolator);
                    btn_bookmark.startAnimation(bounceAnim);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // Codes 1001 and 1002 open the login screen with the task cleared. The toast is
                // still shown, and this screen is not finished here.
                if (status_code == 1001 || status_code == 1002) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                CustomToast.Make(context, msg != null && msg.length() > 0 ? msg : "Unable to process, Please try again.");
            }
        }
    }

    /**
     * Guards BookMarkJson: it is true from the task's construction until its onPostExecute runs.
     */
    private boolean isBookmarkTaskRunning = false;

    //region REPORT_DIALOG

    private LinearLayout SP_layout, IQ_layout, IA_layout, MI_layout, WGT_layout, OI_layout;

    /**
     * Builds the report dialog with six reason toggles and a free-text message. Each reason layout
     * flips its flag in reportSubjectModel and swaps its background between two drawables.
     * Submitting needs at least one reason and starts RemarkTask, which closes this dialog only on
     * success.
     */
    private void OpenReportDialog(final QuestionModel questionModel) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.report_que_remark_new);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // A new model is made for each dialog, so reasons never carry over from an earlier report.
        // The reason layouts are activity fields, so they always point at the most recently opened
        // dialog.
        reportSubjectModel = new ReportSubjectModel();
        SP_layout = (LinearLayout) dialog.findViewById(R.id.SP_layout);
        // The same toggle pattern is repeated for all six reasons: checked shows one drawable,
        // unchecked the other, and the flag is the only state RemarkTask reads.
        SP_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reportSubjectModel.sp_checked) {
                    reportSubjectModel.sp_checked = false;
                    SP_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerblue_bg));
                } else {
                    reportSubjectModel.sp_checked = true;
                    SP_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerred_bg));
                }
            }
        });

        IQ_layout = (LinearLayout) dialog.findViewById(R.id.IQ_layout);
        IQ_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reportSubjectModel.iq_checked) {
                    reportSubjectModel.iq_checked = false;
                    IQ_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerblue_bg));
                } else {
                    reportSubjectModel.iq_checked = true;
                    IQ_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerred_bg));
                }
            }
        });

        IA_layout = (LinearLayout) dialog.findViewById(R.id.IA_layout);
        IA_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reportSubjectModel.ia_checked) {

                    reportSubjectModel.ia_checked = false;
                    IA_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerblue_bg));
                } else {
                    reportSubjectModel.ia_checked = true;
                    IA_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerred_bg));
                }
            }
        });

        MI_layout = (LinearLayout) dialog.findViewById(R.id.MI_layout);
        MI_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reportSubjectModel.mi_checked) {
                    reportSubjectModel.mi_checked = false;
                    MI_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerblue_bg));
                } else {
                    reportSubjectModel.mi_checked = true;
                    MI_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerred_bg));
                }
            }
        });

        WGT_layout = (LinearLayout) dialog.findViewById(R.id.WGT_layout);
        WGT_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reportSubjectModel.wgt_checked) {
                    reportSubjectModel.wgt_checked = false;
                    WGT_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerblue_bg));
                } else {
                    reportSubjectModel.wgt_checked = true;
                    WGT_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerred_bg));
                }
            }
        });

        OI_layout = (LinearLayout) dialog.findViewById(R.id.OI_layout);
        OI_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reportSubjectModel.oi_checked) {
                    reportSubjectModel.oi_checked = false;
                    OI_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerblue_bg));
                } else {
                    reportSubjectModel.oi_checked = true;
                    OI_layout.setBackground(context.getResources().getDrawable(R.drawable.linnerred_bg));
                }
            }
        });

        final EditText txt_message = (EditText) dialog.findViewById(R.id.txt_message);
        ImageView btn_submit = (ImageView) dialog.findViewById(R.id.btn_submit);

        final TextView lbl_spell_1 = (TextView) dialog.findViewById(R.id.lbl_spell_1);
        final TextView lbl_spell_2 = (TextView) dialog.findViewById(R.id.lbl_spell_2);
        final TextView lbl_incorrect_que_1 = (TextView) dialog.findViewById(R.id.lbl_incorrect_que_1);
        final TextView lbl_incorrect_que_2 = (TextView) dialog.findViewById(R.id.lbl_incorrect_que_2);
        final TextView lbl_incorrect_ans_1 = (TextView) dialog.findViewById(R.id.lbl_incorrect_ans_1);
        final TextView lbl_incorrect_ans_2 = (TextView) dialog.findViewById(R.id.lbl_incorrect_ans_2);
        final TextView lbl_missing_info_1 = (TextView) dialog.findViewById(R.id.lbl_missing_info_1);
        final TextView lbl_missing_info_2 = (TextView) dialog.findViewById(R.id.lbl_missing_info_2);
        final TextView lbl_wrong_graph_1 = (TextView) dialog.findViewById(R.id.lbl_wrong_graph_1);
        final TextView lbl_wrong_graph_2 = (TextView) dialog.findViewById(R.id.lbl_wrong_graph_2);
        final TextView lbl_other_issue_1 = (TextView) dialog.findViewById(R.id.lbl_other_issue_1);
        final TextView lbl_other_issue_2 = (TextView) dialog.findViewById(R.id.lbl_other_issue_2);
        try {
            txt_message.setTypeface(Utilities.HelveticaRoman);
            lbl_spell_1.setTypeface(Utilities.HelveticaRoman);
            lbl_spell_2.setTypeface(Utilities.HelveticaRoman);
            lbl_incorrect_que_1.setTypeface(Utilities.HelveticaRoman);
            lbl_incorrect_que_2.setTypeface(Utilities.HelveticaRoman);
            lbl_incorrect_ans_1.setTypeface(Utilities.HelveticaRoman);
            lbl_incorrect_ans_2.setTypeface(Utilities.HelveticaRoman);
            lbl_missing_info_1.setTypeface(Utilities.HelveticaRoman);
            lbl_missing_info_2.setTypeface(Utilities.HelveticaRoman);
            lbl_wrong_graph_1.setTypeface(Utilities.HelveticaRoman);
            lbl_wrong_graph_2.setTypeface(Utilities.HelveticaRoman);
            lbl_other_issue_1.setTypeface(Utilities.HelveticaRoman);
            lbl_other_issue_2.setTypeface(Utilities.HelveticaRoman);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Only Back is consumed, and it dismisses the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No request is sent unless at least one of the six reasons is checked; the
                // free-text message may be empty.
                if (!reportSubjectModel.sp_checked && !reportSubjectModel.iq_checked &&
                        !reportSubjectModel.ia_checked && !reportSubjectModel.mi_checked
                        && !reportSubjectModel.wgt_checked && !reportSubjectModel.oi_checked) {
                    CustomToast.Make(context, "Please select report subject.");
                    return;
                }
                // The keyboard is hidden before RemarkTask shows its progress dialog.
                Utilities.hideKeyboard(activity);
                new RemarkTask(questionModel, txt_message.getText().toString(), dialog).execute();
            }
        });
        dialog.show();
    }

    /**
     * Sends one question report. The constructor runs on the UI thread and turns the six flags
     * into a list of numbers 1 to 6, in fixed order, each followed by a pipe: checking reasons 1,
     * 3 and 6 gives "1|3|6|". The selection is read here, at the moment Submit is tapped.
     */
    private class RemarkTask extends AsyncTask<Void, Void, Void> {
        Dialog parent_dialog;
        ProgressDialog dialog;
        QuestionModel questionModel;
        boolean status = false;
        String msg;
        String subjects = "";
        String message;

        public RemarkTask(QuestionModel questionModel, String message, Dialog parent_dialog) {
            this.questionModel = questionModel;
            this.message = message;
            this.parent_dialog = parent_dialog;

            subjects = "";
            if (reportSubjectModel.sp_checked) {
                subjects += "1|";
            }
            if (reportSubjectModel.iq_checked) {
                subjects += "2|";
            }
            if (reportSubjectModel.ia_checked) {
                subjects += "3|";
            }
            if (reportSubjectModel.mi_checked) {
                subjects += "4|";
            }
            if (reportSubjectModel.wgt_checked) {
                subjects += "5|";
            }
            if (reportSubjectModel.oi_checked) {
                subjects += "6|";
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog cannot be cancelled, so the report cannot be sent a second time
            // while the first request is running.
            dialog = new ProgressDialog(context);
            dialog.setMessage("Please wait...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject Jrequest = new JSONObject();
            try {
                Jrequest.put("token", loginModel.token);
                Jrequest.put("exam_id", examModel.exam_id);
                Jrequest.put("que_id", questionModel.id);
                Jrequest.put("subjects", subjects);
                Jrequest.put("message", message);
                HttpManager httpManager = new HttpManager();
                String jsonObject = httpManager.executePost(PreferenceHelper.REPORT_QUE, Jrequest.toString());
                JSONObject responseObject = new JSONObject(jsonObject);
                // If anything throws, status stays false and msg stays null, so the default
                // failure text is shown.
                status = responseObject.getBoolean("status");
                msg = responseObject.getString("msg");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // On success both the progress dialog and the report dialog are closed. On failure
            // only the progress dialog closes, so the user can edit the report and send it again.
            if (status) {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (parent_dialog != null && parent_dialog.isShowing()) {
                        parent_dialog.dismiss();
                    }
                    CustomToast.Make(context, msg != null && msg.length() > 0 ? msg : "Your report has been submitted sucessfully.");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    CustomToast.Make(context, ex.getMessage());
                }
            } else {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                CustomToast.Make(context, msg != null && msg.length() > 0 ? msg : "Unable to process, Please try again.");
            }
        }
    }

    //endregion REPORT_DIALOG

    //region LIFELINES

    private void callToLifeLine() {
        if (lifeline_processing) return;
        // Only one lifeline can be used per exam: once lifeline_used has any entry, this returns
        // without a message, even for a lifeline with a different id.
        if (examModel.lifeline_used.size() > 0) return;
        if (PreferenceHelper.isOnline(context)) {
            if (lifeline_selected > 0) {
                // A lifeline needs an open question, so while the case study is shown first
                // (currentIndex -1) the tap does nothing.
                if (currentIndex > -1) {
                    try {
                        QuestionModel model = examModel.questions.get(currentIndex);
                        if (model != null) {
                            // The question id goes in as the task's Long parameter; the lifeline
                            // id is read from lifeline_selected in onPreExecute.
                            new GetLifeline().execute(model.id);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                CustomToast.Make(context, "Please select lifeline to use.");
            }
        } else {
            CustomToast.Make(context, "Internet connection is required to use lifeline.");
        }
    }

    /**
     * Uses one lifeline on one question and applies the result on the UI thread. lfln_id is copied
     * from lifeline_selected in onPreExecute, so the request and the result handling agree on
     * which lifeline is meant.
     */
    private class GetLifeline extends AsyncTask<Long, Void, Void> {

        boolean status = false;
        int status_code = 0;
        String msg = "";
        /**
         * dataArray is read only for fifty-fifty and dataObject only for polling and flip; either
         * stays null when the request or the parsing fails.
         */
        JSONArray dataArray;
        JSONObject dataObject;
        long lfln_id = 0;
        long que_id = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            lifeline_processing = true;
            lfln_id = lifeline_selected;
        }

        @Override
        protected Void doInBackground(Long... params) {
            JSONObject Jrequest = new JSONObject();
            try {
                Jrequest.put("token", loginModel.token);
                Jrequest.put("exam_id", examModel.exam_id);
                Jrequest.put("lifeline_id", lfln_id);
                // que_id is kept on the task so the flip branch can find the question it must
                // replace.
                que_id = params[0];
                Jrequest.put("que_id", que_id);
                HttpManager httpManager = new HttpManager();
                String jsonObject = httpManager.executePost(PreferenceHelper.USE_LIFELINE, Jrequest.toString());
                JSONObject responseObject = new JSONObject(jsonObject);
                status = responseObject.getBoolean("status");
                status_code = responseObject.getInt("code");
                msg = responseObject.getString("msg");
                // Fifty-fifty returns an array of option numbers to remove. Polling returns an
                // object of vote counts, flip the question that takes the asked one's place.
                if (lfln_id == 1) {
                    dataArray = responseObject.getJSONArray("data");
                }
                if (lfln_id == 2 || lfln_id == 3) {
                    dataObject = responseObject.getJSONObject("data");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (status) {
                // The lifeline is recorded as used as soon as the server accepts it, so
                // callToLifeLine blocks any further lifeline for this exam. It reaches the
                // database with the next DbExam.Update.
                LifelineModel usedModel = new LifelineModel();
                usedModel.id = (int) lfln_id;
                examModel.lifeline_used.add(usedModel);

                // fifty_fifty = 1
                // polling = 2
                // flip_que = 3
                if (lfln_id == 1) {
                    // Each number from 1 to 5 in data hides that option and clears its switch; [2,
                    // 4] leaves options 1, 3 and 5. Clearing the switch matters because
                    // SaveQuestion reads the switches, so a hidden option cannot remain the
                    // answer.
                    if (dataArray != null) {
                        for (int i = 0; i < dataArray.length(); i++) {
                            try {
                                int pos = dataArray.getInt(i);
                                if (pos == 1) {
                                    sw_option_1.setChecked(false);
                                    layout_option_1.setVisibility(View.GONE);
                                }
                                if (pos == 2) {
                                    sw_option_2.setChecked(false);
                                    layout_option_2.setVisibility(View.GONE);
                                }
                                if (pos == 3) {
                                    sw_option_3.setChecked(false);
                                    layout_option_3.setVisibility(View.GONE);
                                }
                                if (pos == 4) {
                                    sw_option_4.setChecked(false);
                                    layout_option_4.setVisibility(View.GONE);
                                }
                                if (pos == 5) {
                                    sw_option_5.setChecked(false);
                                    layout_option_5.setVisibility(View.GONE);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Each divider is now shown whenever the option above it is still visible.
                    // With 2 and 4 removed, split_1_2 and split_3_4 stay visible and split_2_3 and
                    // split_4_5 are hidden.
                    split_1_2.setVisibility(layout_option_1.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
                    split_2_3.setVisibility(layout_option_2.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
                    split_3_4.setVisibility(layout_option_3.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
                    split_4_5.setVisibility(layout_option_4.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
                }
                // Reads four vote counts, and each bar's height is that option's share of the
                // total. Votes of 10, 30, 0 and 10 give a total of 50 and heights of 0.2, 0.6, 0
                // and 0.2. With a total of 0, every bar stays at 0 and no division happens.
                if (lfln_id == 2) {
                    try {
                        long option_1 = dataObject.getLong("option_1");
                        long option_2 = dataObject.getLong("option_2");
                        long option_3 = dataObject.getLong("option_3");
                        long option_4 = dataObject.getLong("option_4");
                        long total = (option_1 + option_2 + option_3 + option_4);

                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.polling_graph_new);
                        Window window = dialog.getWindow();
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                        CircleImageView btn_cancel = (CircleImageView) dialog.findViewById(R.id.btn_cancel);
                        TextView txt_option_a = (TextView) dialog.findViewById(R.id.txt_option_a);
                        TextView txt_option_b = (TextView) dialog.findViewById(R.id.txt_option_b);
                        TextView txt_option_c = (TextView) dialog.findViewById(R.id.txt_option_c);
                        TextView txt_option_d = (TextView) dialog.findViewById(R.id.txt_option_d);
                        ImageView progress_a = (ImageView) dialog.findViewById(R.id.progress_a);
                        ImageView progress_b = (ImageView) dialog.findViewById(R.id.progress_b);
                        ImageView progress_c = (ImageView) dialog.findViewById(R.id.progress_c);
                        ImageView progress_d = (ImageView) dialog.findViewById(R.id.progress_d);
                        TextView lbl_option_a = (TextView) dialog.findViewById(R.id.lbl_option_a);
                        TextView lbl_option_b = (TextView) dialog.findViewById(R.id.lbl_option_b);
                        TextView lbl_option_c = (TextView) dialog.findViewById(R.id.lbl_option_c);
                        TextView lbl_option_d = (TextView) dialog.findViewById(R.id.lbl_option_d);
                        try {
                            txt_option_a.setTypeface(Utilities.HelveticaRoman);
                            txt_option_b.setTypeface(Utilities.HelveticaRoman);
                            txt_option_c.setTypeface(Utilities.HelveticaRoman);
                            txt_option_d.setTypeface(Utilities.HelveticaRoman);
                            lbl_option_a.setTypeface(Utilities.HelveticaRoman);
                            lbl_option_b.setTypeface(Utilities.HelveticaRoman);
                            lbl_option_c.setTypeface(Utilities.HelveticaRoman);
                            lbl_option_d.setTypeface(Utilities.HelveticaRoman);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        txt_option_a.setText(String.valueOf(option_1));
                        txt_option_b.setText(String.valueOf(option_2));
                        txt_option_c.setText(String.valueOf(option_3));
                        txt_option_d.setText(String.valueOf(option_4));

                        float p1 = 0;
                        float p2 = 0;
                        float p3 = 0;
                        float p4 = 0;

                        if (total > 0) {
                            if (option_1 > 0) {
                                p1 = ((float) option_1 / total) * 100;
                            }

                            if (option_2 > 0) {
                                p2 = ((float) option_2 / total) * 100;
                            }

                            if (option_3 > 0) {
                                p3 = ((float) option_3 / total) * 100;
                            }

                            if (option_4 > 0) {
                                p4 = ((float) option_4 / total) * 100;
                            }
                        }

                        // heightPercent expects a fraction from 0 to 1, hence p divided by 100;
                        // requestLayout makes the new height take effect.
                        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) progress_a.getLayoutParams();
                        params.getPercentLayoutInfo().heightPercent = p1 / 100;
                        progress_a.requestLayout();

                        params = (PercentRelativeLayout.LayoutParams) progress_b.getLayoutParams();
                        params.getPercentLayoutInfo().heightPercent = p2 / 100;
                        progress_b.requestLayout();

                        params = (PercentRelativeLayout.LayoutParams) progress_c.getLayoutParams();
                        params.getPercentLayoutInfo().heightPercent = p3 / 100;
                        progress_c.requestLayout();

                        params = (PercentRelativeLayout.LayoutParams) progress_d.getLayoutParams();
                        params.getPercentLayoutInfo().heightPercent = p4 / 100;
                        progress_d.requestLayout();

                        btn_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        // The dialog cannot be cancelled and this listener consumes every key, so
                        // it closes only through btn_cancel or Back.
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                }
                                return true;
                            }
                        });

                        dialog.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (lfln_id == 3) {
                    try {
                        // The replacement question is parsed like the others. SaveQuestion runs
                        // before the swap, so the outgoing question's time and answers are stored
                        // in its old model, which the loop below then removes from the list. Every
                        // entry whose id equals que_id is replaced.
                        QuestionModel flipped = ParseQuestion(dataObject);
                        SaveQuestion();
                        for (int i = 0; i < examModel.questions.size(); i++) {
                            if (examModel.questions.get(i).id == que_id) {
                                examModel.questions.set(i, flipped);
                            }
                        }
                        // The replaced question's switches are not saved into the new one, and
                        // the circles are rebuilt to open it.
                        currentIndex = -1;
                        // The old circles captured the replaced model, whose id no longer matches
                        // anything in StartQuestion, so every circle is recreated from the updated
                        // list.
                        layout_questions.removeAllViews();
                        CreateTestLayout();
                        StartQuestion(flipped);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                CustomToast.Make(context, msg != null && msg.length() > 0 ? msg : "Unable to process, Please try again.");
            }
            // Reached after every branch, because each branch catches its own exceptions, so later
            // lifeline taps are no longer blocked.
            lifeline_processing = false;
        }
    }

    //endregion LIFELINES

    //region EXAM

    private Runnable queNextRunner = new Runnable() {
        @Override
        public void run() {
            // Posted by NextQue(true) 700 ms after an option is checked. It reads currentIndex
            // when it runs, so it moves on from whichever question is open at that moment.
            if (examModel.questions.size() > currentIndex) {
                try {
                    StartQuestion(examModel.questions.get(currentIndex + 1));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * autoSelect is true when an option was checked: the move waits 700 ms so the choice stays
     * visible. Swipes pass false and move at once. With the case study showing, a forward swipe
     * reopens the current question, or the first one, rather than skipping ahead.
     */
    private void NextQue(boolean autoSelect) {
        if (examModel.questions.size() > currentIndex + 1) {
            if (autoSelect) {
                new Handler().postDelayed(queNextRunner, 700);
            } else {
                StartQuestion(case_study_container.getVisibility() == View.VISIBLE ? currentIndex > -1 ? examModel.questions.get(currentIndex) : examModel.questions.get(0) : examModel.questions.get(currentIndex + 1));
            }
        } else if (currentIndex > -1) {
            if (examModel.questions.size() == (currentIndex + 1)) {
                SaveQuestion();
                SelectButton();
            }
        }
    }

    /**
     * From the case study, a back swipe reopens the current question. At the first question, or
     * before any is open, it shows the case study when the exam has one and otherwise does
     * nothing.
     */
    private void PrevQue() {
        if (currentIndex > 0) {
            if (case_study_container.getVisibility() == View.VISIBLE) {
                StartQuestion(examModel.questions.get(currentIndex));
            } else if (examModel.questions.size() > (currentIndex - 1)) {
                StartQuestion(examModel.questions.get(currentIndex - 1));
            }
        } else {
            if (isParagraph) {
                lbl_case_study.setText(setMathViewText(currentIndex > -1 ? examModel.questions.get(currentIndex).para : paragraph));
                question_container.setVisibility(View.GONE);
                case_study_container.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Tells the server the exam has started. Only a failure is acted on: codes 1001 and 1002 send
     * the user to login and close this screen, while any other failure is ignored and the exam
     * continues.
     */
    private class Started extends AsyncTask<Void, Void, Void> {

        boolean status = false;
        int status_code = 0;
        String msg = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject Jrequest = new JSONObject();
            try {
                Jrequest.put("token", loginModel.token);
                Jrequest.put("exam_id", examModel.exam_id);
                HttpManager httpManager = new HttpManager();
                String jsonObject = httpManager.executePost(PreferenceHelper.EXAM_STARTED, Jrequest.toString());
                JSONObject responseObject = new JSONObject(jsonObject);
                status = responseObject.getBoolean("status");
                status_code = responseObject.getInt("code");
                msg = responseObject.getString("msg");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!status) {
                if (status_code == 1001 || status_code == 1002) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Reads one question as START_TEST sends it (the flip lifeline sends one in the same shape).
     */
    private QuestionModel ParseQuestion(JSONObject que) throws JSONException {
        // Every field is read with a get method, so a missing key throws JSONException and the
        // caller's catch reports it in a dialog.
        QuestionModel queModel = new QuestionModel();
        queModel.id = que.getLong("id");
        queModel.cid = que.getLong("cid");
        queModel.type = que.getInt("type");
        queModel.para = que.getString("para");
        queModel.que = que.getString("que");
        queModel.op_1 = que.getString("op_1");
        queModel.op_2 = que.getString("op_2");
        queModel.op_3 = que.getString("op_3");
        queModel.op_4 = que.getString("op_4");
        queModel.op_5 = que.getString("op_5");
        queModel.explanation = que.getString("explanation");
        queModel.order_by = que.getInt("order_by");
        queModel.time_taken = que.getLong("time_taken");
        queModel.bk_mark = que.getBoolean("bk_mark");
        queModel.answer = new ArrayList<>();
        JSONArray answer = que.getJSONArray("answer");
        // Answer numbers of 0 or less are dropped, so a stored [0] becomes an empty list, which
        // means unanswered.
        if (answer != null) {
            for (int j = 0; j < answer.length(); j++) {
                int a = answer.getInt(j);
                if (a > 0) {
                    queModel.answer.add(a);
                }
            }
        }
        queModel.review = que.getBoolean("review");
        queModel.visited = que.getBoolean("visited");
        return queModel;
    }

    /**
     * Fetches a new test by test_id from START_TEST. data arrives as a JSON string inside the
     * response, so it is parsed a second time. On success the whole ExamModel is rebuilt and
     * StartTest runs; on failure a dialog shows the message and then closes the screen.
     */
    private class GetTest extends AsyncTask<Void, Void, Void> {

        boolean status = false;
        int status_code = 0;
        String msg = "";
        ProgressDialog progressDialog;
        JSONObject data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject Jrequest = new JSONObject();
            try {
                Jrequest.put("token", loginModel.token);
                Jrequest.put("test_id", test_id);
                HttpManager httpManager = new HttpManager();
                String jsonObject = httpManager.executePost(PreferenceHelper.START_TEST, Jrequest.toString());
                JSONObject responseObject = new JSONObject(jsonObject);
                status = responseObject.getBoolean("status");
                status_code = responseObject.getInt("code");
                msg = responseObject.getString("msg");
                // If any step above throws, status keeps its default of false unless it was
                // already read, and data stays null; the success branch's catch handles a null
                // data.
                data = new JSONObject(responseObject.getString("data"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (status) {
                try {
                    // The pattern persistDate uses to read start_date, for example 2000-01-31
                    // 14:05:00 in that layout.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    examModel = new ExamModel();
                    examModel.exam_id = data.getString("exam_id");
                    examModel.start_date = Utilities.persistDate(simpleDateFormat, data.getString("start_date"));
                    // total_mark, negative, exam_hour and exam_minute arrive as strings and are
                    // parsed here. A non-numeric value throws NumberFormatException, which the
                    // catch below shows in a dialog.
                    examModel.total_mark = Float.parseFloat(data.getString("total_mark"));
                    examModel.negative = Float.parseFloat(data.getString("negative"));
                    examModel.test_name = data.getString("test_name");
                    examModel.subject = data.getString("subject");
                    examModel.instruction = data.getString("instruction");
                    // test_level is reduced to its digits here; GetExam stores it as received, and
                    // StartTest extracts the digits again for display.
                    examModel.test_level = Utilities.extractDigitsFromString(data.getString("test_level"));
                    examModel.exam_hour = Integer.parseInt(data.getString("exam_hour"));
                    examModel.exam_minute = Integer.parseInt(data.getString("exam_minute"));
                    examModel.time_taken = data.getLong("time_taken");
                    examModel.lifeline = new ArrayList<>();
                    JSONArray lifeline = data.getJSONArray("lifeline");
                    if (lifeline != null) {
                        for (int i = 0; i < lifeline.length(); i++) {
                            JSONObject lfln = lifeline.getJSONObject(i);
                            LifelineModel lifelineModel = new LifelineModel();
                            lifelineModel.id = lfln.getInt("id");
                            lifelineModel.name = lfln.getString("name");
                            examModel.lifeline.add(lifelineModel);
                        }
                    }
                    // Lifelines already used in an earlier session come from the server, so they
                    // stay blocked on this run.
                    examModel.lifeline_used = new ArrayList<>();
                    JSONArray lifeline_used = data.getJSONArray("lifeline_used");
                    if (lifeline_used != null) {
                        for (int i = 0; i < lifeline_used.length(); i++) {
                            JSONObject lfln = lifeline_used.getJSONObject(i);
                            LifelineModel lifelineModel = new LifelineModel();
                            lifelineModel.id = lfln.getInt("id");
                            lifelineModel.name = lfln.getString("name");
                            examModel.lifeline_used.add(lifelineModel);
                        }
                    }
                    examModel.chapters = new ArrayList<>();
                    JSONArray chapters = data.getJSONArray("chapters");
                    if (chapters != null) {
                        for (int i = 0; i < chapters.length(); i++) {
                            JSONObject chp = chapters.getJSONObject(i);
                            ChapterModel modelChp = new ChapterModel();
                            modelChp.id = chp.getLong("id");
                            modelChp.name = chp.getString("name");
                            modelChp.order_by = chp.getInt("order_by");
                            modelChp.time_taken = chp.getLong("time_taken");
                            examModel.chapters.add(modelChp);
                        }
                    }
                    examModel.questions = new ArrayList<>();
                    JSONArray questions = data.getJSONArray("questions");
                    if (questions != null) {
                        for (int i = 0; i < questions.length(); i++) {
                            examModel.questions.add(ParseQuestion(questions.getJSONObject(i)));
                        }
                    }
                    // StartTest runs before the progress dialog is dismissed. If it throws, the
                    // catch below dismisses the dialog and shows the error, and this screen stays
                    // open.
                    StartTest();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ex.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setMessage(ex.getMessage());
                    builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                // On failure, the server's message, or a default text, is shown. OK closes the
                // screen, after opening the login screen first for codes 1001 and 1002.
                if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                builder.setMessage(msg != null && msg.length() > 0 ? msg : "Unable to process, Please try again.");
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                        finish();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
            }
        }
    }

    /**
     * Follows the same flow as GetTest but is keyed by exam_id and posts to RESTART_TEST. Its
     * questions are parsed inline, field by field in the same order as ParseQuestion, and
     * test_level is kept as received.
     */
    private class GetExam extends AsyncTask<Void, Void, Void> {

        boolean status = false;
        int status_code = 0;
        String msg = "";
        ProgressDialog progressDialog;
        JSONObject data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject Jrequest = new JSONObject();
            try {
                Jrequest.put("token", loginModel.token);
                Jrequest.put("exam_id", exam_id);
                HttpManager httpManager = new HttpManager();
                String jsonObject = httpManager.executePost(PreferenceHelper.RESTART_TEST, Jrequest.toString());
                JSONObject responseObject = new JSONObject(jsonObject);
                status = responseObject.getBoolean("status");
                status_code = responseObject.getInt("code");
                msg = responseObject.getString("msg");
                // As in GetTest, data is itself a JSON string and is parsed a second time.
                data = new JSONObject(responseObject.getString("data"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (status) {
                try {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    examModel = new ExamModel();
                    examModel.exam_id = data.getString("exam_id");
                    examModel.start_date = Utilities.persistDate(simpleDateFormat, data.getString("start_date"));
                    examModel.total_mark = Float.parseFloat(data.getString("total_mark"));
                    examModel.negative = Float.parseFloat(data.getString("negative"));
                    examModel.test_name = data.getString("test_name");
                    examModel.subject = data.getString("subject");
                    examModel.instruction = data.getString("instruction");
                    // Stored as received; StartTest extracts the digits when it displays the
                    // level.
                    examModel.test_level = data.getString("test_level");
                    examModel.exam_hour = Integer.parseInt(data.getString("exam_hour"));
                    examModel.exam_minute = Integer.parseInt(data.getString("exam_minute"));
                    examModel.time_taken = data.getLong("time_taken");
                    examModel.lifeline = new ArrayList<>();
                    JSONArray lifeline = data.getJSONArray("lifeline");
                    if (lifeline != null) {
                        for (int i = 0; i < lifeline.length(); i++) {
                            JSONObject lfln = lifeline.getJSONObject(i);
                            LifelineModel lifelineModel = new LifelineModel();
                            lifelineModel.id = lfln.getInt("id");
                            lifelineModel.name = lfln.getString("name");
                            examModel.lifeline.add(lifelineModel);
                        }
                    }
                    examModel.lifeline_used = new ArrayList<>();
                    JSONArray lifeline_used = data.getJSONArray("lifeline_used");
                    if (lifeline_used != null) {
                        for (int i = 0; i < lifeline_used.length(); i++) {
                            JSONObject lfln = lifeline_used.getJSONObject(i);
                            LifelineModel lifelineModel = new LifelineModel();
                            lifelineModel.id = lfln.getInt("id");
                            lifelineModel.name = lfln.getString("name");
                            examModel.lifeline_used.add(lifelineModel);
                        }
                    }
                    examModel.chapters = new ArrayList<>();
                    JSONArray chapters = data.getJSONArray("chapters");
                    if (chapters != null) {
                        for (int i = 0; i < chapters.length(); i++) {
                            JSONObject chp = chapters.getJSONObject(i);
                            ChapterModel modelChp = new ChapterModel();
                            modelChp.id = chp.getLong("id");
                            modelChp.name = chp.getString("name");
                            modelChp.order_by = chp.getInt("order_by");
                            modelChp.time_taken = chp.getLong("time_taken");
                            examModel.chapters.add(modelChp);
                        }
                    }
                    examModel.questions = new ArrayList<>();
                    JSONArray questions = data.getJSONArray("questions");
                    if (questions != null) {
                        for (int i = 0; i < questions.length(); i++) {
                            JSONObject que = questions.getJSONObject(i);
                            QuestionModel queModel = new QuestionModel();
                            queModel.id = que.getLong("id");
                            queModel.cid = que.getLong("cid");
                            queModel.type = que.getInt("type");
                            queModel.para = que.getString("para");
                            queModel.que = que.getString("que");
                            queModel.op_1 = que.getString("op_1");
                            queModel.op_2 = que.getString("op_2");
                            queModel.op_3 = que.getString("op_3");
                            queModel.op_4 = que.getString("op_4");
                            queModel.op_5 = que.getString("op_5");
                            queModel.explanation = que.getString("explanation");
                            queModel.order_by = que.getInt("order_by");
                            queModel.time_taken = que.getLong("time_taken");
                            queModel.bk_mark = que.getBoolean("bk_mark");
                            queModel.answer = new ArrayList<>();
                            JSONArray answer = que.getJSONArray("answer");
                            if (answer != null) {
                                for (int j = 0; j < answer.length(); j++) {
                                    int a = answer.getInt(j);
                                    // Values of 0 or less are skipped, exactly as ParseQuestion
                                    // does.
                                    if (a > 0) {
                                        queModel.answer.add(a);
                                    }
                                }
                            }
                            queModel.review = que.getBoolean("review");
                            queModel.visited = que.getBoolean("visited");
                            examModel.questions.add(queModel);
                        }
                    }
                    StartTest();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ex.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setMessage(ex.getMessage());
                    builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
                    progressDialog.dismiss();
                    // The reference is cleared after dismissal; the dialog is not shown again by
                    // this task.
                    progressDialog = null;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                builder.setMessage(msg != null && msg.length() > 0 ? msg : "Unable to process, Please try again.");
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                        finish();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
            }
        }
    }

    /**
     * Submits the finished exam as JSON that Gson builds from exam_submit_data, sending each
     * question's answers, flags and time plus a time for each chapter. The response decides what
     * happens: on success the solution screen opens, and on failure a dialog closes this screen.
     */
    private class SetExam extends AsyncTask<Void, Void, Void> {

        boolean status = false;
        int status_code = 0;
        String msg = "";
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            exam_submit_data requestModel = new exam_submit_data();
            requestModel.token = loginModel.token;
            requestModel.exam_id = examModel.exam_id;
            requestModel.chapters = new ArrayList<>();
            // Each chapter's time is the sum of time_taken over the questions with that cid: a
            // chapter with questions of 20,000 and 35,000 ms sends 55,000. A chapter with no
            // questions sends 0, and a question whose cid matches no chapter adds to none.
            for (int i = 0; i < examModel.chapters.size(); i++) {
                exam_chapter_data exam_chapter_data = new exam_chapter_data();
                exam_chapter_data.id = examModel.chapters.get(i).id;
                long time_taken = 0;
                for (int j = 0; j < examModel.questions.size(); j++) {
                    if (examModel.questions.get(j).cid == exam_chapter_data.id) {
                        time_taken += examModel.questions.get(j).time_taken;
                    }
                }
                exam_chapter_data.time_taken = time_taken;
                requestModel.chapters.add(exam_chapter_data);
            }

            requestModel.questions = new ArrayList<>();
            for (int i = 0; i < examModel.questions.size(); i++) {
                exam_question_data exam_question_data = new exam_question_data();
                exam_question_data.id = examModel.questions.get(i).id;
                // The answer list is the model's own list; SaveQuestion already replaced it with
                // the final switch state before this task started.
                exam_question_data.answer = examModel.questions.get(i).answer;
                exam_question_data.review = examModel.questions.get(i).review;
                exam_question_data.visited = examModel.questions.get(i).visited;
                exam_question_data.time_taken = examModel.questions.get(i).time_taken;
                requestModel.questions.add(exam_question_data);
            }

            try {
                Gson gson = new Gson();
                String requestJson = gson.toJson(requestModel);
                HttpManager httpManager = new HttpManager();
                String jsonObject = httpManager.executePost(PreferenceHelper.EXAM_SUBMIT, requestJson);
                JSONObject responseObject = new JSONObject(jsonObject);
                status = responseObject.getBoolean("status");
                status_code = responseObject.getInt("code");
                msg = responseObject.getString("msg");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // On success, ToUpdate(false) clears the local flag set in StartTest, and the solution
            // screen opens with go_to_feedback set while this screen finishes.
            if (status) {
                try {
                    if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                    DbExam dbExam = new DbExam(context);
                    dbExam.ToUpdate(examModel.exam_id, false);
                    CustomToast.Make(context, "Exam submitted successfully.");
                    Intent intent = new Intent(context, SolutionNewActivity.class);
                    intent.putExtra("exam_id", examModel.exam_id);
                    intent.putExtra("go_to_feedback", true);
                    startActivity(intent);
                    finish();
                } catch (Exception ex) {
                    if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                    ex.printStackTrace();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setMessage(ex.getMessage());
                    builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                // On failure, the exam stays marked submitted locally and its ToUpdate flag stays
                // true. OK closes the screen, after going to login first for codes 1001 and 1002.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                builder.setMessage(msg != null && msg.length() > 0 ? msg : "Unable to process, Please try again.");
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                        finish();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
            }
        }
    }

    //endregion EXAM

    //region ACTIVITY_STATES

    @Override
    protected void onPause() {
        // Leaving the screen freezes the clock and saves the model, and onResume restarts both.
        // Both methods do nothing before the exam has loaded or after it has been submitted.
        super.onPause();
        if (isLoaded && !isSubmitted) {
            PauseExam();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isLoaded && !isSubmitted) {
            ResumeExam();
        }
    }

    //endregion ACTIVITY_STATES

    private String setMathViewText(String text) {
        // Prepends a style block that greys the body text and removes paragraph padding and
        // margins, so the MathView content sits flush. The text is appended unchanged after the
        // style.
        String final_text = "<style type=text/css>body{color:#666666;}" + " p{padding:0px; margin:0px;line-height:normal;}" + "</style>" + text;
        return final_text;
    }

    private String setMathViewTextBold(String text) {
        // Same as setMathViewText with bold weight added; it is used only for the question text in
        // StartQuestion.
        String final_text = "<style type=text/css>body{color:#666666;font-weight:bold;}" + " p{padding:0px; margin:0px;line-height:normal;}" + "</style>" + text;
        return final_text;
    }
}
