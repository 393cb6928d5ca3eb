/*
 * Runs a timed multiple-choice exam screen. It loads an exam from the server, either as a new
 * start by test_id (GetTest) or as a resume by exam_id (GetExam), builds an ExamModel and hands it
 * to StartTest, which shows one question at a time. Every move between questions goes through
 * StartQuestion, which first calls SaveQuestion so that the ticked options and stopwatch time of
 * the outgoing question are written back into examModel.questions. A repeating Handler runnable
 * and PauseExam write the model to DbExam. SubmitTest stops the clocks, marks the exam submitted
 * locally and posts the answers through SetExam. GetLifeline requests a lifeline only while none
 * has been used yet.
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
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.gson.Gson;
import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.database.DbExam;
import com.belmelia.soln.cnzmcq.model.ChapterModel;
import com.belmelia.soln.cnzmcq.model.ExamModel;
import com.belmelia.soln.cnzmcq.model.LifelineModel;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.QuestionModel;
import com.belmelia.soln.cnzmcq.model.exam_chapter_data;
import com.belmelia.soln.cnzmcq.model.exam_question_data;
import com.belmelia.soln.cnzmcq.model.exam_submit_data;
import com.belmelia.soln.cnzmcq.other.ActivityHandler;
import com.belmelia.soln.cnzmcq.other.CountDown;
import com.belmelia.soln.cnzmcq.other.CountUp;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.NavDrawer;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.belmelia.soln.cnzmcq.service.exam_sync;

import de.hdodenhof.circleimageview.CircleImageView;

import io.github.kexanie.library.MathView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single activity that holds the whole exam state in its fields; the AsyncTask inner classes read
 * and write these fields directly from their onPostExecute callbacks on the UI thread.
 */
public class TestExamActivity extends AppCompatActivity {

    /**
     * Logged-in user returned by PreferenceHelper; its token goes into every server request made
     * by the inner tasks.
     */
    private LoginModel loginModel;
    private Context context;
    private Activity activity;
    private DrawerLayout drawer;
    /**
     * Becomes true only at the end of a successful StartTest; onPause, onResume and the quit
     * button do nothing to the timers until then.
     */
    private boolean isLoaded = false;
    private NavDrawer drawerTest;
    /**
     * Length in milliseconds handed to the CountDown; onTick subtracts the remaining time from it
     * to get the elapsed time shown in lbl_timer.
     */
    private long total_milliseconds;
    private ExamModel examModel;
    /**
     * Read from the launching intent; a non-empty test_id takes precedence over exam_id in
     * onCreate.
     */
    private String test_id, exam_id;
    private AlertDialog submitDialog;
    /**
     * Exam-wide clock ticking every 1000 ms; each tick refreshes the elapsed-time label and calls
     * SaveTime.
     */
    private CountDown timer;
    /**
     * Per-question timer, recreated by StartQuestion and seeded with that question's saved
     * time_taken, so time spent on a question accumulates across visits.
     */
    private CountUp stopwatch;
    /**
     * Created in StartTest and used to post localRunner; PauseExam and SubmitTest remove the
     * pending runner from it.
     */
    private Handler localHandler;
    /**
     * Position in examModel.questions of the question on screen; -1 before the first question is
     * shown or when StartQuestion cannot find the question it was given.
     */
    private int currentIndex = -1;
    /**
     * Autosave period in milliseconds for localRunner: 5000 ms, so the model is written to DbExam
     * every five seconds while the exam runs.
     */
    private long localInterval = 5000;
    /**
     * Once true, PauseExam and ResumeExam become no-ops, so lifecycle callbacks stop touching the
     * timers after a submit or after finding an earlier submission.
     */
    private boolean isSubmitted = false;
    /**
     * Lifeline chosen by the last tap: 0 means none, and 1, 2 and 3 match the lifeline ids that
     * StartTest shows and GetLifeline handles.
     */
    private int lifeline_selected = 0;
    /**
     * True from GetLifeline.onPreExecute until the end of its onPostExecute; the lifeline taps and
     * callToLifeLine return early while it is set, so only one request runs at a time.
     */
    private boolean lifeline_processing = false;
    private QuestionClickListener onQuestionClickListener;
    private LinearLayout layout_container, layout_next_prev, layout_questions, layout_answer_1, layout_answer_2,
            layout_answer_3, layout_answer_4, layout_answer_5, layout_btn_lifeline, layout_lifeline, layout_fifty_fifty,
            layout_poling, layout_flip_que;
    private TextView lbl_subject, txt_subject, lbl_chapter, txt_chapter, lbl_level, txt_level, lbl_timer, btn_lifeline,
            btn_quit_test, lbl_question, txt_question_number, txt_fifty_fifty, txt_polling, txt_flip_que;
    /**
     * Multi-answer widgets, shown when a question's type is 2; any number of them may be ticked.
     */
    private CheckBox chk_option_1, chk_option_2, chk_option_3, chk_option_4, chk_option_5;
    /**
     * Single-answer widgets, shown for every other question type; their click handlers keep at
     * most one of them checked.
     */
    private RadioButton rb_option_1, rb_option_2, rb_option_3, rb_option_4, rb_option_5;
    private ImageView fifty_fifty_icon, poling_icon, flip_que_icon;
    private Button btn_previous, btn_next;
    private HorizontalScrollView scroller_questions;
    /**
     * Question and option text is rendered with MathView rather than TextView, so the strings set
     * on them can carry math markup.
     */
    private MathView txt_question, txt_answer_1, txt_answer_2, txt_answer_3, txt_answer_4, txt_answer_5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before Init, because Init looks up every view by id in this
        // layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_exam);
        context = this;
        activity = this;
        // Registers this screen in ActivityHandler under the given key.
        ActivityHandler.addActivities("TestExamActivity", this);
        loginModel = PreferenceHelper.isLogin(context);
        // With no stored login the screen opens the login activity; NEW_TASK together with
        // CLEAR_TASK clears the existing task, so the back button cannot return to this screen.
        if (loginModel == null) {
            Intent login = new Intent(context, LoginActivity.class);
            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(login);
            finish();
        } else {
            // Views and listeners are bound before any network task starts, because GetTest and
            // GetExam call StartTest, which uses these fields.
            Init();
            Bundle extra = getIntent().getExtras();
            if (extra != null) {
                test_id = extra.getString("test_id");
                exam_id = extra.getString("exam_id");
            }

            // Chooses the load path: a test_id starts a new exam through GetTest, an exam_id
            // resumes one through GetExam, and with neither the screen closes at once.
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
     * Looks up every view, hides the exam area until data arrives, and wires the navigation, quit,
     * lifeline and single-answer click handlers; the listeners read examModel, which stays null
     * until a load task finishes.
     */
    private void Init() {
        DrawerAction();
        layout_container = (LinearLayout) findViewById(R.id.layout_container);
        layout_next_prev = (LinearLayout) findViewById(R.id.layout_next_prev);
        lbl_subject = (TextView) findViewById(R.id.lbl_subject);
        txt_subject = (TextView) findViewById(R.id.txt_subject);
        lbl_chapter = (TextView) findViewById(R.id.lbl_chapter);
        txt_chapter = (TextView) findViewById(R.id.txt_chapter);
        lbl_level = (TextView) findViewById(R.id.lbl_level);
        txt_level = (TextView) findViewById(R.id.txt_level);
        lbl_timer = (TextView) findViewById(R.id.lbl_timer);
        btn_lifeline = (TextView) findViewById(R.id.btn_lifeline);
        btn_quit_test = (TextView) findViewById(R.id.btn_quit_test);
        lbl_question = (TextView) findViewById(R.id.lbl_question);
        txt_question_number = (TextView) findViewById(R.id.txt_question_number);
        txt_question = (MathView) findViewById(R.id.txt_question);
        layout_answer_1 = (LinearLayout) findViewById(R.id.layout_answer_1);
        layout_answer_2 = (LinearLayout) findViewById(R.id.layout_answer_2);
        layout_answer_3 = (LinearLayout) findViewById(R.id.layout_answer_3);
        layout_answer_4 = (LinearLayout) findViewById(R.id.layout_answer_4);
        layout_answer_5 = (LinearLayout) findViewById(R.id.layout_answer_5);
        chk_option_1 = (CheckBox) findViewById(R.id.chk_option_1);
        chk_option_2 = (CheckBox) findViewById(R.id.chk_option_2);
        chk_option_3 = (CheckBox) findViewById(R.id.chk_option_3);
        chk_option_4 = (CheckBox) findViewById(R.id.chk_option_4);
        chk_option_5 = (CheckBox) findViewById(R.id.chk_option_5);
        rb_option_1 = (RadioButton) findViewById(R.id.rb_option_1);
        rb_option_2 = (RadioButton) findViewById(R.id.rb_option_2);
        rb_option_3 = (RadioButton) findViewById(R.id.rb_option_3);
        rb_option_4 = (RadioButton) findViewById(R.id.rb_option_4);
        rb_option_5 = (RadioButton) findViewById(R.id.rb_option_5);
        txt_answer_1 = (MathView) findViewById(R.id.txt_answer_1);
        txt_answer_2 = (MathView) findViewById(R.id.txt_answer_2);
        txt_answer_3 = (MathView) findViewById(R.id.txt_answer_3);
        txt_answer_4 = (MathView) findViewById(R.id.txt_answer_4);
        txt_answer_5 = (MathView) findViewById(R.id.txt_answer_5);
        btn_previous = (Button) findViewById(R.id.btn_previous);
        btn_next = (Button) findViewById(R.id.btn_next);
        scroller_questions = (HorizontalScrollView) findViewById(R.id.scroller_questions);
        layout_questions = (LinearLayout) findViewById(R.id.layout_questions);
        layout_btn_lifeline = (LinearLayout) findViewById(R.id.layout_btn_lifeline);
        layout_lifeline = (LinearLayout) findViewById(R.id.layout_lifeline);
        layout_fifty_fifty = (LinearLayout) findViewById(R.id.layout_fifty_fifty);
        layout_poling = (LinearLayout) findViewById(R.id.layout_poling);
        layout_flip_que = (LinearLayout) findViewById(R.id.layout_flip_que);
        fifty_fifty_icon = (ImageView) findViewById(R.id.fifty_fifty_icon);
        poling_icon = (ImageView) findViewById(R.id.poling_icon);
        flip_que_icon = (ImageView) findViewById(R.id.flip_que_icon);
        txt_fifty_fifty = (TextView) findViewById(R.id.txt_fifty_fifty);
        txt_polling = (TextView) findViewById(R.id.txt_polling);
        txt_flip_que = (TextView) findViewById(R.id.txt_flip_que);
        // Question-number circles built by CreateTestLayout call this listener, which jumps
        // straight to the tapped question through StartQuestion.
        onQuestionClickListener = new QuestionClickListener() {
            @Override
            public void onQuestionClickListener(QuestionModel obj) {
                StartQuestion(obj);
            }
        };
        // Everything exam-specific stays hidden until StartTest fills it in, so a failed load
        // leaves only the toolbar and drawer on screen.
        layout_container.setVisibility(View.GONE);
        layout_next_prev.setVisibility(View.GONE);
        txt_subject.setText("");
        txt_chapter.setText("");
        txt_level.setText("");
        lbl_timer.setText("");
        txt_question_number.setText("");
        layout_btn_lifeline.setVisibility(View.GONE);
        // Tapping the lifeline button only toggles the lifeline panel open or closed; the lifeline
        // rows inside it make the requests.
        layout_btn_lifeline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layout_lifeline.getVisibility() == View.VISIBLE) {
                    layout_lifeline.setVisibility(View.GONE);
                } else {
                    layout_lifeline.setVisibility(View.VISIBLE);
                }
            }
        });
        layout_lifeline.setVisibility(View.GONE);
        layout_fifty_fifty.setVisibility(View.GONE);
        layout_poling.setVisibility(View.GONE);
        layout_flip_que.setVisibility(View.GONE);
        // The option widgets start hidden; StartQuestion shows either the checkbox or the radio
        // button of each option row, depending on the question type.
        chk_option_1.setVisibility(View.GONE);
        chk_option_2.setVisibility(View.GONE);
        chk_option_3.setVisibility(View.GONE);
        chk_option_4.setVisibility(View.GONE);
        chk_option_5.setVisibility(View.GONE);
        rb_option_1.setVisibility(View.GONE);
        rb_option_2.setVisibility(View.GONE);
        rb_option_3.setVisibility(View.GONE);
        rb_option_4.setVisibility(View.GONE);
        rb_option_5.setVisibility(View.GONE);
        btn_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentIndex > 0 guarantees that currentIndex - 1 is a valid index, so on the
                // first question (or at -1) the button does nothing.
                if (currentIndex > 0 && examModel.questions.size() > currentIndex - 1) {
                    QuestionModel prevQ = examModel.questions.get(currentIndex - 1);
                    StartQuestion(prevQ);
                }
            }
        });
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last question size > currentIndex + 1 fails and nothing happens; with
                // currentIndex at -1 this opens question 0.
                if (examModel.questions.size() > currentIndex + 1) {
                    QuestionModel nextQ = examModel.questions.get(currentIndex + 1);
                    StartQuestion(nextQ);
                }
            }
        });
        btn_quit_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scans the answers saved in examModel, so options ticked on the question on
                // screen count only once SaveQuestion has stored them, either after navigation or
                // after a radio tap.
                boolean is_answered = false;
                for (int z = 0; z < examModel.questions.size(); z++) {
                    if (examModel.questions.get(z).answer != null && examModel.questions.get(z).answer.size() > 0) {
                        is_answered = true;
                        break;
                    }
                }
                if (!is_answered) {
                    CustomToast.Make(context, "You need to answer to at least one question.");
                } else {
                    // PauseExam freezes both clocks, stops the autosave and stores the current
                    // answer while the dialog is open; "No" resumes them and "Yes" goes on to
                    // SubmitTest.
                    if (isLoaded && !isSubmitted) {
                        PauseExam();
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                        dialog.setCancelable(false);
                        dialog.setMessage("Submit Test ?");
                        dialog.setPositiveButton(" Yes ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                SubmitTest();
                            }
                        });
                        dialog.setNegativeButton(" No ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                ResumeExam();
                            }
                        });
                        // The dialog is kept in submitDialog so that its buttons can be recoloured
                        // after show(); getButton returns the buttons only once the dialog has
                        // been shown.
                        submitDialog = dialog.create();
                        submitDialog.show();
                        submitDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
                        submitDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#37367C"));
                    }
                }
            }
        });
        layout_fifty_fifty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lifeline_processing) return;
                // A lifeline row does anything only while lifeline_used is empty, so the first
                // successful lifeline locks out the other two for the rest of the exam.
                if (examModel.lifeline_used.size() <= 0) {
                    // Marks fifty-fifty (id 1) as chosen, sets its icon to checked and the other
                    // two to unchecked, then sends the request at once.
                    lifeline_selected = 1;
                    fifty_fifty_icon.setImageDrawable(getResources().getDrawable(R.drawable.lifeline_checked));
                    poling_icon.setImageDrawable(getResources().getDrawable(R.drawable.lifeline_uncheck));
                    flip_que_icon.setImageDrawable(getResources().getDrawable(R.drawable.lifeline_uncheck));
                    callToLifeLine();
                }
            }
        });
        layout_poling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lifeline_processing) return;
                if (examModel.lifeline_used.size() <= 0) {
                    // Marks polling (id 2) as chosen, with the same icon swap and immediate
                    // request as fifty-fifty.
                    lifeline_selected = 2;
                    fifty_fifty_icon.setImageDrawable(getResources().getDrawable(R.drawable.lifeline_uncheck));
                    poling_icon.setImageDrawable(getResources().getDrawable(R.drawable.lifeline_checked));
                    flip_que_icon.setImageDrawable(getResources().getDrawable(R.drawable.lifeline_uncheck));
                    callToLifeLine();
                }
            }
        });
        layout_flip_que.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lifeline_processing) return;
                if (examModel.lifeline_used.size() <= 0) {
                    // Marks the third lifeline (id 3) as chosen; GetLifeline records its use but
                    // changes nothing else on screen for it.
                    lifeline_selected = 3;
                    fifty_fifty_icon.setImageDrawable(getResources().getDrawable(R.drawable.lifeline_uncheck));
                    poling_icon.setImageDrawable(getResources().getDrawable(R.drawable.lifeline_uncheck));
                    flip_que_icon.setImageDrawable(getResources().getDrawable(R.drawable.lifeline_checked));
                    callToLifeLine();
                }
            }
        });
        rb_option_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecks the other four radios by hand so at most one stays checked, then
                // advances through btn_next, whose StartQuestion call saves this choice via
                // SaveQuestion; on the last question btn_next does nothing, so the choice stays
                // only on screen until the next save.
                if (rb_option_1.isChecked()) {
                    rb_option_2.setChecked(false);
                    rb_option_3.setChecked(false);
                    rb_option_4.setChecked(false);
                    rb_option_5.setChecked(false);
                    btn_next.callOnClick();
                }
            }
        });
        rb_option_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rb_option_2.isChecked()) {
                    rb_option_1.setChecked(false);
                    rb_option_3.setChecked(false);
                    rb_option_4.setChecked(false);
                    rb_option_5.setChecked(false);
                    btn_next.callOnClick();
                }
            }
        });
        rb_option_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rb_option_3.isChecked()) {
                    rb_option_1.setChecked(false);
                    rb_option_2.setChecked(false);
                    rb_option_4.setChecked(false);
                    rb_option_5.setChecked(false);
                    btn_next.callOnClick();
                }
            }
        });
        rb_option_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rb_option_4.isChecked()) {
                    rb_option_1.setChecked(false);
                    rb_option_2.setChecked(false);
                    rb_option_3.setChecked(false);
                    rb_option_5.setChecked(false);
                    btn_next.callOnClick();
                }
            }
        });
        rb_option_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rb_option_5.isChecked()) {
                    rb_option_1.setChecked(false);
                    rb_option_2.setChecked(false);
                    rb_option_3.setChecked(false);
                    rb_option_4.setChecked(false);
                    btn_next.callOnClick();
                }
            }
        });
        // Font loading failures are caught and printed, leaving the layout's default typefaces in
        // place.
        try {
            Typeface font_1 = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular_3.otf");
            Typeface font_2 = Typeface.createFromAsset(getAssets(), "fonts/Raleway-SemiBold_1.otf");
            lbl_subject.setTypeface(font_2);
            txt_subject.setTypeface(font_2);
            lbl_chapter.setTypeface(font_2);
            txt_chapter.setTypeface(font_2);
            lbl_level.setTypeface(font_2);
            txt_level.setTypeface(font_2);
            btn_lifeline.setTypeface(font_1);
            btn_quit_test.setTypeface(font_1);
            txt_fifty_fifty.setTypeface(font_2);
            txt_polling.setTypeface(font_2);
            txt_flip_que.setTypeface(font_2);
            lbl_question.setTypeface(font_2);
            txt_question_number.setTypeface(font_2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the same guards as the tap handlers, then sends the id of the question on screen to
     * GetLifeline; it needs a network connection, a chosen lifeline and a valid currentIndex, and
     * hides the lifeline panel before the request.
     */
    private void callToLifeLine() {
        if (lifeline_processing) return;
        if (examModel.lifeline_used.size() <= 0) {
            if (PreferenceHelper.isOnline(context)) {
                if (lifeline_selected > 0) {
                    // With no question on screen (currentIndex -1) there is no question id to
                    // send, so the call silently does nothing.
                    if (currentIndex > -1) {
                        QuestionModel que = examModel.questions.get(currentIndex);
                        if (que != null) {
                            layout_lifeline.setVisibility(View.GONE);
                            new GetLifeline().execute(que.id);
                        }
                    }
                } else {
                    CustomToast.Make(context, "Please select lifeline to use.");
                }
            } else {
                CustomToast.Make(context, "Internet connection is required to use lifeline.");
            }
        }
    }

    /**
     * Attaches the toolbar toggle to the drawer and creates the NavDrawer; is_on_exam_screen is
     * set so the drawer knows it is on the exam screen, and StartTest later gives it the exam id
     * and model.
     */
    private void DrawerAction() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.open, R.string.close);
        drawer.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        drawerTest = new NavDrawer(TestExamActivity.this, context, drawer);
        drawerTest.is_on_exam_screen = true;
    }

    /**
     * Order matters here: SaveQuestion runs first while currentIndex still points at the outgoing
     * question, then the new index is found, the stopwatch is restarted from the saved time, every
     * option is cleared, the rows are laid out for the question type and the saved answer is
     * ticked again.
     */
    private void StartQuestion(QuestionModel que) {
        SaveQuestion();
        int index = -1;
        for (int i = 0; i < examModel.questions.size(); i++) {
            // Matches on both id and cid, so two questions with the same id in different chapters
            // are kept apart; with no match currentIndex becomes -1 and the stopwatch starts from
            // 0.
            if (examModel.questions.get(i).id == que.id && examModel.questions.get(i).cid == que.cid) {
                index = i;
                break;
            }
        }
        currentIndex = index;
        SelectButton();
        // The old stopwatch is stopped and dropped before a new one is made, so only one CountUp
        // runs at a time.
        if (stopwatch != null) {
            try {
                stopwatch.stop();
                stopwatch = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        long from = 0;
        if (currentIndex > -1) {
            from = examModel.questions.get(currentIndex).time_taken;
        }
        // Every widget is unchecked before the saved answer is restored; otherwise ticks from the
        // previous question would carry over and be saved under this one.
        chk_option_1.setChecked(false);
        chk_option_2.setChecked(false);
        chk_option_3.setChecked(false);
        chk_option_4.setChecked(false);
        chk_option_5.setChecked(false);
        rb_option_1.setChecked(false);
        rb_option_2.setChecked(false);
        rb_option_3.setChecked(false);
        rb_option_4.setChecked(false);
        rb_option_5.setChecked(false);
        stopwatch = new CountUp(from);
        stopwatch.start();
        // Index 0 is shown as "1:", so the label is the one-based position in the list, not the
        // question id.
        txt_question_number.setText(String.valueOf(currentIndex + 1) + ":");
        txt_question.setText(que.que);
        // An empty option string hides its whole row; for example a question whose op_5 is ""
        // shows four rows. The five option strings are assumed to be non-null.
        if (que.op_1.length() > 0) {
            layout_answer_1.setVisibility(View.VISIBLE);
            // Type 2 shows the checkbox of the row and hides its radio, and any other type shows
            // the radio instead; SaveQuestion reads the same pair using the same type test.
            if (que.type == 2) {
                chk_option_1.setVisibility(View.VISIBLE);
                rb_option_1.setVisibility(View.GONE);
            } else {
                chk_option_1.setVisibility(View.GONE);
                rb_option_1.setVisibility(View.VISIBLE);
            }
            txt_answer_1.setText(que.op_1);
        } else {
            layout_answer_1.setVisibility(View.GONE);
        }
        if (que.op_2.length() > 0) {
            layout_answer_2.setVisibility(View.VISIBLE);
            if (que.type == 2) {
                chk_option_2.setVisibility(View.VISIBLE);
                rb_option_2.setVisibility(View.GONE);
            } else {
                chk_option_2.setVisibility(View.GONE);
                rb_option_2.setVisibility(View.VISIBLE);
            }
            txt_answer_2.setText(que.op_2);
        } else {
            layout_answer_2.setVisibility(View.GONE);
        }
        if (que.op_3.length() > 0) {
            layout_answer_3.setVisibility(View.VISIBLE);
            if (que.type == 2) {
                chk_option_3.setVisibility(View.VISIBLE);
                rb_option_3.setVisibility(View.GONE);
            } else {
                chk_option_3.setVisibility(View.GONE);
                rb_option_3.setVisibility(View.VISIBLE);
            }
            txt_answer_3.setText(que.op_3);
        } else {
            layout_answer_3.setVisibility(View.GONE);
        }
        if (que.op_4.length() > 0) {
            layout_answer_4.setVisibility(View.VISIBLE);
            if (que.type == 2) {
                chk_option_4.setVisibility(View.VISIBLE);
                rb_option_4.setVisibility(View.GONE);
            } else {
                chk_option_4.setVisibility(View.GONE);
                rb_option_4.setVisibility(View.VISIBLE);
            }
            txt_answer_4.setText(que.op_4);
        } else {
            layout_answer_4.setVisibility(View.GONE);
        }
        if (que.op_5.length() > 0) {
            layout_answer_5.setVisibility(View.VISIBLE);
            if (que.type == 2) {
                chk_option_5.setVisibility(View.VISIBLE);
                rb_option_5.setVisibility(View.GONE);
            } else {
                chk_option_5.setVisibility(View.GONE);
                rb_option_5.setVisibility(View.VISIBLE);
            }
            txt_answer_5.setText(que.op_5);
        } else {
            layout_answer_5.setVisibility(View.GONE);
        }
        // Marks the question as visited; SetExam sends this flag with each question.
        if (currentIndex > -1) {
            examModel.questions.get(currentIndex).visited = true;
            if (examModel.questions.get(currentIndex).answer != null && examModel.questions.get(currentIndex).answer.size() > 0) {
                // Re-ticks the stored option numbers, for example an answer of [2, 4] on a type 2
                // question ticks the second and fourth checkboxes; values outside 1 to 5 are
                // ignored.
                if (que.type == 2) {
                    for (int i = 0; i < examModel.questions.get(currentIndex).answer.size(); i++) {
                        if (examModel.questions.get(currentIndex).answer.get(i) == 1) {
                            chk_option_1.setChecked(true);
                        }
                        if (examModel.questions.get(currentIndex).answer.get(i) == 2) {
                            chk_option_2.setChecked(true);
                        }
                        if (examModel.questions.get(currentIndex).answer.get(i) == 3) {
                            chk_option_3.setChecked(true);
                        }
                        if (examModel.questions.get(currentIndex).answer.get(i) == 4) {
                            chk_option_4.setChecked(true);
                        }
                        if (examModel.questions.get(currentIndex).answer.get(i) == 5) {
                            chk_option_5.setChecked(true);
                        }
                    }
                } else {
                    for (int i = 0; i < examModel.questions.get(currentIndex).answer.size(); i++) {
                        if (examModel.questions.get(currentIndex).answer.get(i) == 1) {
                            rb_option_1.setChecked(true);
                        }
                        if (examModel.questions.get(currentIndex).answer.get(i) == 2) {
                            rb_option_2.setChecked(true);
                        }
                        if (examModel.questions.get(currentIndex).answer.get(i) == 3) {
                            rb_option_3.setChecked(true);
                        }
                        if (examModel.questions.get(currentIndex).answer.get(i) == 4) {
                            rb_option_4.setChecked(true);
                        }
                        if (examModel.questions.get(currentIndex).answer.get(i) == 5) {
                            rb_option_5.setChecked(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called on every CountDown tick so that time_taken of the question on screen stays current
     * for the five-second autosave, without touching its answer.
     */
    private void SaveTime() {
        if (currentIndex > -1) {
            QuestionModel que = examModel.questions.get(currentIndex);
            if (que != null) {
                if (stopwatch != null) {
                    que.time_taken = stopwatch.TotalTime();
                }
            }
        }
    }

    /**
     * Rebuilds the answer of the question on screen from the widgets and stores its time; it does
     * nothing before the first StartQuestion has created a stopwatch.
     */
    private void SaveQuestion() {
        if (currentIndex > -1) {
            QuestionModel que = examModel.questions.get(currentIndex);
            if (que != null) {
                if (stopwatch != null) {
                    que.time_taken = stopwatch.TotalTime();
                    ArrayList<Integer> list = new ArrayList<>();
                    // For type 2 every ticked box is added in option order, so ticking 4 then 1 is
                    // stored as [1, 4]; for other types only the first checked radio in order 1 to
                    // 5 is kept.
                    if (que.type == 2) {
                        if (chk_option_1.isChecked()) {
                            list.add(1);
                        }
                        if (chk_option_2.isChecked()) {
                            list.add(2);
                        }
                        if (chk_option_3.isChecked()) {
                            list.add(3);
                        }
                        if (chk_option_4.isChecked()) {
                            list.add(4);
                        }
                        if (chk_option_5.isChecked()) {
                            list.add(5);
                        }
                    } else {
                        if (rb_option_1.isChecked()) {
                            list.add(1);
                        } else if (rb_option_2.isChecked()) {
                            list.add(2);
                        } else if (rb_option_3.isChecked()) {
                            list.add(3);
                        } else if (rb_option_4.isChecked()) {
                            list.add(4);
                        } else if (rb_option_5.isChecked()) {
                            list.add(5);
                        }
                    }
                    // The list always replaces the stored answer, so unticking everything saves an
                    // empty list and the question counts as unanswered again.
                    que.answer = list;
                    // Recolours the question circles so that the circle of this question shows its
                    // new answered or unanswered state.
                    SelectButton();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses the clocks and stores progress, but only after the exam has
        // loaded and before it is submitted.
        if (isLoaded && !isSubmitted) {
            PauseExam();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The matching resume; because of the same guard, nothing is restarted for an exam that
        // failed to load or was already submitted.
        if (isLoaded && !isSubmitted) {
            ResumeExam();
        }
    }

    /**
     * Autosave loop: writes the whole model to DbExam and posts itself again after localInterval,
     * so it repeats until PauseExam or SubmitTest removes it from localHandler.
     */
    private Runnable localRunner = new Runnable() {
        @Override
        public void run() {
            DbExam dbQuestion = new DbExam(context);
            dbQuestion.Update(examModel);
            localHandler.postDelayed(localRunner, localInterval);
        }
    };

    /**
     * Called by GetTest or GetExam once examModel is built. If DbExam already marks this exam as
     * submitted, it shows a notice and closes; otherwise it stores the model, fills the header,
     * starts the clock and autosave, starts the sync service and opens the first question.
     */
    private void StartTest() {
        DbExam dbExam = new DbExam(context);
        // Gives the drawer the exam id and the live model object, so it sees the same answers this
        // screen edits.
        drawerTest.exam_id = exam_id;
        drawerTest.examModel = examModel;
        if (dbExam.IsSubmitted(examModel.exam_id)) {
            // Setting isSubmitted here keeps the later onPause and onResume calls from touching
            // timers that were never created.
            isSubmitted = true;
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setCancelable(false);
            dialog.setMessage("You have already submitted test, Please check in your history.");
            dialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            });
            AlertDialog alert = dialog.create();
            alert.show();
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
        } else {
            // Saves the freshly loaded model to DbExam; localRunner, PauseExam and SubmitTest
            // later write to the same exam with Update.
            dbExam.Save(examModel);
            layout_container.setVisibility(View.VISIBLE);
            layout_next_prev.setVisibility(View.VISIBLE);
            txt_subject.setText(examModel.subject);
            txt_chapter.setText(examModel.test_name);
            txt_level.setText(examModel.test_level);
            // Builds one numbered circle per question, in question order, before the first
            // StartQuestion; SelectButton relies on circle i matching question i.
            CreateTestLayout();
            // Converts the exam length to milliseconds, for example 1 hour 30 minutes gives
            // 3,600,000 + 1,800,000 = 5,400,000 ms.
            if (examModel.exam_hour > 0) {
                long seconds = (examModel.exam_hour * 60) * 60;
                total_milliseconds = total_milliseconds + (seconds * 1000);
            }
            if (examModel.exam_minute > 0) {
                long seconds = (examModel.exam_minute * 60);
                total_milliseconds = total_milliseconds + (seconds * 1000);
            }
            // The value handed to CountDown is the fixed 30000000000 ms assigned here (about 347
            // days), not the sum built above, so during a sitting the countdown does not reach
            // onFinish, which is empty anyway.
            total_milliseconds = 30000000000L;
            timer = new CountDown(total_milliseconds, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Elapsed time is total minus remaining, split into hours, minutes and
                    // seconds; for example 3,725,000 ms elapsed gives 3725000/3600000 = 1,
                    // 3725000/60000 % 60 = 2 and 3725000/1000 % 60 = 5, shown as "01:02:05".
                    String hms = String.format("%02d:%02d:%02d",
                            (total_milliseconds - millisUntilFinished) / 3600000L,
                            (total_milliseconds - millisUntilFinished) / 60000L % 60L,
                            (total_milliseconds - millisUntilFinished) / 1000L % 60L);
                    lbl_timer.setText(hms);
                    SaveTime();
                }

                @Override
                public void onFinish() {
                }
            };
            // The exam-started notice is sent only on the new-test path; resuming by exam_id skips
            // it.
            if (test_id != null && test_id.length() > 0) {
                new Started().execute();
            }
            // Shows the lifeline button only if the exam offers lifelines, and inside the panel
            // only the rows whose ids (1, 2 or 3) appear in examModel.lifeline.
            if (examModel.lifeline.size() > 0) {
                layout_btn_lifeline.setVisibility(View.VISIBLE);
                for (int j = 0; j < examModel.lifeline.size(); j++) {
                    if (examModel.lifeline.get(j).id == 1) {
                        layout_fifty_fifty.setVisibility(View.VISIBLE);
                    }
                    if (examModel.lifeline.get(j).id == 2) {
                        layout_poling.setVisibility(View.VISIBLE);
                    }
                    if (examModel.lifeline.get(j).id == 3) {
                        layout_flip_que.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Lifelines already used, for example on a resumed exam, get their icon set to
            // checked; the tap handlers already refuse new requests because lifeline_used is not
            // empty.
            if (examModel.lifeline_used.size() > 0) {
                for (int j = 0; j < examModel.lifeline_used.size(); j++) {
                    if (examModel.lifeline_used.get(j).id == 1) {
                        fifty_fifty_icon.setImageDrawable(getResources().getDrawable(R.drawable.lifeline_checked));
                    }
                    if (examModel.lifeline_used.get(j).id == 2) {
                        poling_icon.setImageDrawable(getResources().getDrawable(R.drawable.lifeline_checked));
                    }
                    if (examModel.lifeline_used.get(j).id == 3) {
                        flip_que_icon.setImageDrawable(getResources().getDrawable(R.drawable.lifeline_checked));
                    }
                }
            }
            // The clock and the autosave start before isLoaded is set, so when onResume next
            // checks isLoaded, both objects that ResumeExam restarts already exist.
            timer.start();
            localHandler = new Handler();
            localHandler.postDelayed(localRunner, localInterval);
            isLoaded = true;
            isSubmitted = false;
            // Flags the exam in DbExam with ToUpdate(true); a successful SetExam later sets it
            // back to false. The exam_sync service is started here unless Utilities reports it is
            // already running.
            dbExam.ToUpdate(examModel.exam_id, true);
            if (!Utilities.isMyServiceRunning(exam_sync.class, context)) {
                Intent sync = new Intent(context, exam_sync.class);
                context.startService(sync);
            }
            // Opens the first question, which also creates the stopwatch that SaveQuestion and
            // ResumeExam rely on; with an empty question list no question is shown.
            if (examModel.questions.size() > 0) {
                QuestionModel firstQ = examModel.questions.get(0);
                StartQuestion(firstQ);
            }
        }
    }

    /**
     * Inflates one circle view per question into layout_questions, in list order, so child i of
     * the strip belongs to question i.
     */
    private void CreateTestLayout() {
        for (int i = 0; i < examModel.questions.size(); i++) {
            QuestionModel que = examModel.questions.get(i);
            View child = LayoutInflater.from(context).inflate(R.layout.test_que_circle, null, false);
            LinearLayout layout_que_circle = (LinearLayout) child.findViewById(R.id.que_outer_layout);
            TextView txt_que_no = (TextView) child.findViewById(R.id.txt_que_circle_no);
            int z = i + 1;
            // Pads numbers below 10 with a leading zero, for example question 5 shows "05" and
            // question 12 shows "12".
            txt_que_no.setText(String.valueOf(z > 9 ? z : "0" + String.valueOf(z)));
            layout_que_circle.setBackground(context.getResources().getDrawable(R.drawable.que_circle_default_unselected));
            txt_que_no.setTextColor(Color.DKGRAY);
            // Both the circle and its number label open the same question, so a tap on either
            // reaches StartQuestion with the QuestionModel captured for this row.
            layout_que_circle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onQuestionClickListener != null) onQuestionClickListener.onQuestionClickListener(que);
                }
            });
            txt_que_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onQuestionClickListener != null) onQuestionClickListener.onQuestionClickListener(que);
                }
            });
            layout_questions.addView(child);
        }
    }

    /**
     * Repaints every circle according to whether it is selected and whether its question has a
     * saved answer, and scrolls the strip so the selected circle can be seen.
     */
    private void SelectButton() {
        int left = 0;
        for (int i = 0; i < layout_questions.getChildCount(); i++) {
            View child = layout_questions.getChildAt(i);
            // left adds up the widths of circles 0 to i, so after subtracting this child's width
            // it is the child's left edge; with 100-pixel circles, i = 3 gives left = 400 and a
            // scroll to 300.
            left = left + child.getWidth();
            LinearLayout layout_que_circle = (LinearLayout) child.findViewById(R.id.que_outer_layout);
            TextView txt_que_no = (TextView) child.findViewById(R.id.txt_que_circle_no);
            if (currentIndex == i) {
                boolean isAnswered = false;
                try {
                    // The lookup is wrapped in try because the circle count and the question list
                    // are read separately; on any exception the circle is drawn as unanswered.
                    if (examModel.questions.get(i).answer != null && examModel.questions.get(i).answer.size() > 0) {
                        isAnswered = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isAnswered) {
                    layout_que_circle.setBackground(context.getResources().getDrawable(R.drawable.que_circle_answered_selected));
                    txt_que_no.setTextColor(Color.WHITE);
                } else {
                    layout_que_circle.setBackground(context.getResources().getDrawable(R.drawable.que_circle_default_selected));
                    txt_que_no.setTextColor(Color.DKGRAY);
                }
                // Before the first layout pass all widths are 0, so left stays 0 and no scroll is
                // attempted; the strip scrolls only when Utilities reports that the circle is out
                // of view.
                if (left > 0 && !Utilities.isViewVisible(layout_questions, child)) {
                    try {
                        scroller_questions.scrollTo(left - child.getWidth(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                boolean isAnswered = false;
                try {
                    if (examModel.questions.get(i).answer != null && examModel.questions.get(i).answer.size() > 0) {
                        isAnswered = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Answered but unselected circles use the primary colour for their number;
                // unanswered ones stay dark grey whether selected or not.
                if (isAnswered) {
                    layout_que_circle.setBackground(context.getResources().getDrawable(R.drawable.que_circle_answered_unselected));
                    txt_que_no.setTextColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    layout_que_circle.setBackground(context.getResources().getDrawable(R.drawable.que_circle_default_unselected));
                    txt_que_no.setTextColor(Color.DKGRAY);
                }
            }
        }
    }

    /**
     * Pauses both clocks, stops the autosave loop, saves the question on screen and writes the
     * model to DbExam; does nothing once the exam is submitted.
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
                } catch (Exception e) {
                }
            }
            SaveQuestion();
            DbExam dbQuestion = new DbExam(context);
            dbQuestion.Update(examModel);
        }
    }

    /**
     * Restarts the clock, the stopwatch and the autosave; it relies on the objects that StartTest
     * and StartQuestion created, and callers reach it only when isLoaded is true.
     */
    private void ResumeExam() {
        if (!isSubmitted) {
            timer.start();
            stopwatch.start();
            localHandler.postDelayed(localRunner, localInterval);
        }
    }

    /**
     * Saves the question on screen first, then stops every clock, writes the final model and marks
     * the exam submitted in DbExam before any network work, so the local record holds even when
     * offline.
     */
    private void SubmitTest() {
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
            } catch (Exception e) {
            }
        }
        DbExam dbExam = new DbExam(context);
        dbExam.Update(examModel);
        dbExam.Submitted(examModel.exam_id);
        // From here on the lifecycle guards skip PauseExam and ResumeExam, so leaving the screen
        // while SetExam runs does not restart the clocks.
        isSubmitted = true;
        // Online, the answers are posted by SetExam; offline, the user is told to check the
        // history later and the screen closes.
        if (PreferenceHelper.isOnline(context)) {
            new SetExam().execute();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setCancelable(false);
            dialog.setMessage("Your exam submitted successfully, Need internet connection for result.\n You can check result from history.");
            dialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            });
            AlertDialog alert = dialog.create();
            alert.show();
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
        }
    }

    /**
     * Back only closes an open drawer; super is not called, so the back key never leaves the exam
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            }
        }
    }

    /**
     * Posts the finished exam to the server. On success it clears the ToUpdate flag and opens the
     * solution screen; on failure it shows the server message and closes the screen.
     */
    private class SetExam extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        boolean status = false;
        int status_code = 0;
        String msg = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Builds the payload on the worker thread from the fields of examModel, which the UI
            // thread no longer changes, because isSubmitted and the stopped clocks freeze it.
            exam_submit_data data_output = new exam_submit_data();
            data_output.token = loginModel.token;
            data_output.exam_id = examModel.exam_id;
            data_output.chapters = new ArrayList<>();

            // Each chapter's time is the sum of time_taken over questions with a matching cid, for
            // example two questions of chapter 7 with 40,000 and 25,000 ms give 65,000 ms.
            for (int i = 0; i < examModel.chapters.size(); i++) {
                exam_chapter_data chapter_data = new exam_chapter_data();
                chapter_data.id = examModel.chapters.get(i).id;
                long from_que = 0;
                for (int j = 0; j < examModel.questions.size(); j++) {
                    if (examModel.questions.get(j).cid == chapter_data.id) {
                        from_que = from_que + examModel.questions.get(j).time_taken;
                    }
                }
                chapter_data.time_taken = from_que;
                data_output.chapters.add(chapter_data);
            }

            data_output.questions = new ArrayList<>();
            // One entry per question, in list order, carrying its answer list, review and visited
            // flags and time spent.
            for (int i = 0; i < examModel.questions.size(); i++) {
                exam_question_data question_data = new exam_question_data();
                question_data.id = examModel.questions.get(i).id;
                question_data.answer = examModel.questions.get(i).answer;
                question_data.review = examModel.questions.get(i).review;
                question_data.visited = examModel.questions.get(i).visited;
                question_data.time_taken = examModel.questions.get(i).time_taken;
                data_output.questions.add(question_data);
            }
            // Any failure in the request or in reading the reply is caught and printed; status
            // then stays false and the failure dialog in onPostExecute shows the server message or
            // the default text.
            try {
                Gson gson = new Gson();
                String req_input = gson.toJson(data_output);
                String req_output = new HttpManager().executePost(PreferenceHelper.EXAM_SUBMIT, req_input);
                JSONObject result_object = new JSONObject(req_output);
                status = result_object.getBoolean("status");
                status_code = result_object.getInt("code");
                msg = result_object.getString("msg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Button button;
            if (status) {
                try {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    DbExam dbExam = new DbExam(context);
                    // Sets ToUpdate back to false after a successful submit, undoing the flag set
                    // in StartTest.
                    dbExam.ToUpdate(examModel.exam_id, false);
                    CustomToast.Make(context, "Exam submitted successfully.");
                    // Opens the solution screen for this exam with go_to_feedback set, then closes
                    // the exam screen.
                    Intent intent = new Intent(context, SolutionNewActivity.class);
                    intent.putExtra("exam_id", examModel.exam_id);
                    intent.putExtra("go_to_feedback", true);
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    e.printStackTrace();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setCancelable(false);
                    dialog.setMessage(e.getMessage());
                    dialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                        }
                    });
                    AlertDialog alert = dialog.create();
                    alert.show();
                    button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setCancelable(false);
                // Uses the server's msg when it has one, otherwise a generic retry text, because
                // msg stays empty if the request or the parse failed.
                dialog.setMessage((msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.");
                dialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Server codes 1001 and 1002 send the user back to the login screen; in
                        // every case the exam screen closes when the dialog is dismissed.
                        if (status_code == 1001 || status_code == 1002) {
                            Intent login = new Intent(context, LoginActivity.class);
                            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(login);
                        }
                        finish();
                    }
                });
                AlertDialog alert = dialog.create();
                alert.show();
                button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTextColor(Color.parseColor("#37367C"));
            }
        }
    }

    /**
     * Callback used by the question circles so that their click handlers reach StartQuestion
     * through a single listener field.
     */
    private interface QuestionClickListener {
        void onQuestionClickListener(QuestionModel que);
    }

    /**
     * Asks the server to apply the chosen lifeline to one question, given by its id as the single
     * parameter. On success it records the use, stores the model, and then hides options (id 1) or
     * shows a polling chart (id 2).
     */
    private class GetLifeline extends AsyncTask<Long, Void, Void> {

        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONArray dataArray;
        JSONObject dataObject;
        long lfln_id = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            lifeline_processing = true;
            // Copies the choice on the UI thread before the request starts, so a tap during the
            // request cannot change which lifeline is applied.
            lfln_id = lifeline_selected;
        }

        @Override
        protected Void doInBackground(Long... params) {
            JSONObject input = new JSONObject();
            try {
                input.put("token", loginModel.token);
                input.put("exam_id", examModel.exam_id);
                input.put("lifeline_id", lfln_id);
                input.put("que_id", params[0]);
                String req_input = input.toString();
                String req_output = new HttpManager().executePost(PreferenceHelper.USE_LIFELINE, req_input);
                JSONObject result_object = new JSONObject(req_output);
                status = result_object.getBoolean("status");
                status_code = result_object.getInt("code");
                msg = result_object.getString("msg");
                // The shape of "data" depends on the lifeline: an array of option numbers for id
                // 1, an object of per-option values for id 2, and nothing is read for id 3.
                if (lfln_id == 1) {
                    dataArray = result_object.getJSONArray("data");
                }
                if (lfln_id == 2) {
                    dataObject = result_object.getJSONObject("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // On success the use is recorded with the name looked up in the offered lifelines, and
            // DbExam is updated at once so that a resume sees the lifeline as spent.
            if (status) {
                LifelineModel usedModel = new LifelineModel();
                usedModel.id = (int) lfln_id;
                for (int j = 0; j < examModel.lifeline.size(); j++) {
                    if (examModel.lifeline.get(j).id == usedModel.id) {
                        usedModel.name = examModel.lifeline.get(j).name;
                    }
                }
                examModel.lifeline_used.add(usedModel);
                new DbExam(context).Update(examModel);
                if (lfln_id == 1) {
                    // Each listed option is unticked and its row hidden, so it cannot stay as the
                    // answer; only options 1 to 4 are handled, and a null array leaves the options
                    // as they are.
                    for (int i = 0; dataArray != null && i < dataArray.length(); i++) {
                        try {
                            int option = dataArray.getInt(i);
                            if (option == 1) {
                                chk_option_1.setChecked(false);
                                rb_option_1.setChecked(false);
                                layout_answer_1.setVisibility(View.GONE);
                            }
                            if (option == 2) {
                                chk_option_2.setChecked(false);
                                rb_option_2.setChecked(false);
                                layout_answer_2.setVisibility(View.GONE);
                            }
                            if (option == 3) {
                                chk_option_3.setChecked(false);
                                rb_option_3.setChecked(false);
                                layout_answer_3.setVisibility(View.GONE);
                            }
                            if (option == 4) {
                                chk_option_4.setChecked(false);
                                rb_option_4.setChecked(false);
                                layout_answer_4.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (lfln_id == 2) {
                    try {
                        // Builds a title-less, non-cancelable dialog with a transparent background
                        // that fills the screen width for the polling chart.
                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.polling_graph);
                        Window window = dialog.getWindow();
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        CircleImageView btn_cancel = (CircleImageView) dialog.findViewById(R.id.btn_cancel);
                        BarChart polling_chart = (BarChart) dialog.findViewById(R.id.polling_chart);
                        ArrayList<BarEntry> yValues = new ArrayList<>();
                        // Four bars with x positions 0 to 3 matching the labels A to D, with
                        // heights taken from option_1 to option_4; a missing key throws and is
                        // caught below, so no chart is shown.
                        yValues.add(new BarEntry(dataObject.getLong("option_1"), 0));
                        yValues.add(new BarEntry(dataObject.getLong("option_2"), 1));
                        yValues.add(new BarEntry(dataObject.getLong("option_3"), 2));
                        yValues.add(new BarEntry(dataObject.getLong("option_4"), 3));
                        ArrayList<String> xValues = new ArrayList<>();
                        xValues.add("A");
                        xValues.add("B");
                        xValues.add("C");
                        xValues.add("D");
                        BarDataSet dataSet = new BarDataSet(yValues, "");
                        BarData data = new BarData(xValues, dataSet);
                        // Bar values are formatted with Utilities.formatFloat.
                        data.setValueFormatter(new ValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                                return Utilities.formatFloat(value);
                            }
                        });
                        polling_chart.setData(data);
                        dataSet.setColor(Color.RED);
                        // Touch and zoom are off, and the legend, grid, borders and y axes are
                        // hidden, so the chart is a static picture.
                        polling_chart.setDoubleTapToZoomEnabled(false);
                        polling_chart.setTouchEnabled(false);
                        polling_chart.getXAxis().setEnabled(false);
                        polling_chart.getAxisRight().setEnabled(false);
                        polling_chart.setDescription("");
                        polling_chart.getAxisLeft().setDrawLabels(false);
                        polling_chart.getAxisRight().setDrawLabels(false);
                        polling_chart.getXAxis().setDrawLabels(false);
                        polling_chart.getLegend().setEnabled(false);
                        polling_chart.setDrawGridBackground(false);
                        polling_chart.setDrawBorders(false);
                        polling_chart.getAxisLeft().setDrawGridLines(false);
                        polling_chart.getXAxis().setEnabled(false);
                        polling_chart.getAxisRight().setEnabled(false);
                        polling_chart.getAxisLeft().setEnabled(false);
                        // XAxis setting starts here.
                        XAxis xAxisObj = polling_chart.getXAxis();
                        // The x axis was disabled above, but these later settings enable it again
                        // at the bottom with labels, so only the A to D labels and the bars remain
                        // visible.
                        xAxisObj.setPosition(XAxis.XAxisPosition.BOTTOM);
                        xAxisObj.setDrawGridLines(false);
                        xAxisObj.setEnabled(true);
                        xAxisObj.setDrawLabels(true);
                        try {
                            Typeface font_1 = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular_3.otf");
                            polling_chart.getAxisLeft().setTypeface(font_1);
                            polling_chart.getAxisRight().setTypeface(font_1);
                            polling_chart.getLegend().setTypeface(font_1);
                            polling_chart.getXAxis().setTypeface(font_1);
                            data.setValueTypeface(font_1);
                            xAxisObj.setTypeface(font_1);
                            xAxisObj.setTextSize(13f);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        btn_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        // Returns true for every key, so the dialog consumes all key events; back
                        // closes it the same way as the cancel button.
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                }
                                return true;
                            }
                        });
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setCancelable(false);
                dialog.setMessage((msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.");
                dialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // On a failure only codes 1001 and 1002 lead anywhere, to the login
                        // screen; other failures leave the exam running after the dialog closes.
                        if (status_code == 1001 || status_code == 1002) {
                            Intent login = new Intent(context, LoginActivity.class);
                            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(login);
                            finish();
                        }
                    }
                });
                AlertDialog alert = dialog.create();
                alert.show();
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
            }
            // Cleared on both outcomes so that the lifeline rows respond again; after a success
            // lifeline_used is no longer empty, so they still refuse new requests.
            lifeline_processing = false;
        }
    }

    /**
     * Tells the server that a newly started exam has begun; the reply matters only when it reports
     * failure with code 1001 or 1002, which sends the user to the login screen.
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
        protected Void doInBackground(Void... voids) {
            JSONObject input = new JSONObject();
            try {
                input.put("token", loginModel.token);
                input.put("exam_id", examModel.exam_id);
                String req_input = input.toString();
                String req_output = new HttpManager().executePost(PreferenceHelper.EXAM_STARTED, req_input);
                JSONObject result_object = new JSONObject(req_output);
                status = result_object.getBoolean("status");
                status_code = result_object.getInt("code");
                msg = result_object.getString("msg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!status) {
                if (status_code == 1001 || status_code == 1002) {
                    Intent login = new Intent(context, LoginActivity.class);
                    login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(login);
                    finish();
                }
            }
        }
    }

    /**
     * Resumes an existing exam by exam_id and rebuilds the full ExamModel from the reply,
     * including saved answers, times and used lifelines, then hands it to StartTest.
     */
    private class GetExam extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        JSONObject data;
        boolean status = false;
        int status_code = 0;
        String msg = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject input = new JSONObject();
            try {
                input.put("token", loginModel.token);
                input.put("exam_id", exam_id);
                String req_input = input.toString();
                String req_output = new HttpManager().executePost(PreferenceHelper.RESTART_TEST, req_input);
                JSONObject result_object = new JSONObject(req_output);
                status = result_object.getBoolean("status");
                status_code = result_object.getInt("code");
                msg = result_object.getString("msg");
                // "data" is read as a string and parsed again as a JSON object; if this throws
                // after status was set, data stays null and onPostExecute reaches its catch block.
                data = new JSONObject(result_object.getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Button button;
            if (status) {
                try {
                    // Dates in the reply use the pattern yyyy-MM-dd HH:mm:ss and are converted by
                    // Utilities.persistDate.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    examModel = new ExamModel();
                    examModel.exam_id = data.getString("exam_id");
                    examModel.start_date = Utilities.persistDate(format, data.getString("start_date"));
                    // Numeric exam fields arrive as strings and are parsed here; a non-numeric
                    // value throws and is shown in the error dialog.
                    examModel.total_mark = Float.parseFloat(data.getString("total_mark"));
                    examModel.negative = Float.parseFloat(data.getString("negative"));
                    examModel.test_name = data.getString("test_name");
                    examModel.subject = data.getString("subject");
                    examModel.instruction = data.getString("instruction");
                    examModel.test_level = data.getString("test_level");
                    examModel.exam_hour = Integer.parseInt(data.getString("exam_hour"));
                    examModel.exam_minute = Integer.parseInt(data.getString("exam_minute"));
                    examModel.time_taken = data.getLong("time_taken");
                    examModel.lifeline = new ArrayList<>();
                    JSONArray lifelineArray = data.getJSONArray("lifeline");
                    // Every list is rebuilt from scratch, so the model holds exactly what the
                    // server returned; any missing key aborts the whole parse.
                    for (int l = 0; lifelineArray != null && l < lifelineArray.length(); l++) {
                        JSONObject lifeline = lifelineArray.getJSONObject(l);
                        LifelineModel lifelineModel = new LifelineModel();
                        lifelineModel.id = lifeline.getInt("id");
                        lifelineModel.name = lifeline.getString("name");
                        examModel.lifeline.add(lifelineModel);
                    }
                    examModel.lifeline_used = new ArrayList<>();
                    JSONArray lifeline_used = data.getJSONArray("lifeline_used");
                    for (int u = 0; lifeline_used != null && u < lifeline_used.length(); u++) {
                        JSONObject lifeline = lifeline_used.getJSONObject(u);
                        LifelineModel lifelineModel = new LifelineModel();
                        lifelineModel.id = lifeline.getInt("id");
                        lifelineModel.name = lifeline.getString("name");
                        examModel.lifeline_used.add(lifelineModel);
                    }
                    examModel.chapters = new ArrayList<>();
                    JSONArray chaptersArray = data.getJSONArray("chapters");
                    for (int c = 0; chaptersArray != null && c < chaptersArray.length(); c++) {
                        JSONObject chapter = chaptersArray.getJSONObject(c);
                        ChapterModel chapterModel = new ChapterModel();
                        chapterModel.id = chapter.getLong("id");
                        chapterModel.name = chapter.getString("name");
                        chapterModel.order_by = chapter.getInt("order_by");
                        chapterModel.time_taken = chapter.getLong("time_taken");
                        examModel.chapters.add(chapterModel);
                    }
                    examModel.questions = new ArrayList<>();
                    JSONArray questionsArray = data.getJSONArray("questions");
                    for (int q = 0; questionsArray != null && q < questionsArray.length(); q++) {
                        JSONObject question = questionsArray.getJSONObject(q);
                        QuestionModel questionModel = new QuestionModel();
                        questionModel.id = question.getLong("id");
                        questionModel.cid = question.getLong("cid");
                        questionModel.type = question.getInt("type");
                        questionModel.que = question.getString("que");
                        questionModel.op_1 = question.getString("op_1");
                        questionModel.op_2 = question.getString("op_2");
                        questionModel.op_3 = question.getString("op_3");
                        questionModel.op_4 = question.getString("op_4");
                        questionModel.op_5 = question.getString("op_5");
                        questionModel.explanation = question.getString("explanation");
                        questionModel.order_by = question.getInt("order_by");
                        questionModel.time_taken = question.getLong("time_taken");
                        questionModel.answer = new ArrayList<>();
                        JSONArray question_answer = question.getJSONArray("answer");
                        // Answer values of 0 or below are dropped, so a stored answer of [0, 3]
                        // becomes [3] and [0] becomes an empty list, meaning unanswered.
                        for (int a = 0; question_answer != null && a < question_answer.length(); a++) {
                            int answer = question_answer.getInt(a);
                            if (answer > 0) questionModel.answer.add(answer);
                        }
                        questionModel.review = question.getBoolean("review");
                        questionModel.visited = question.getBoolean("visited");
                        examModel.questions.add(questionModel);
                    }
                    // StartTest runs before the progress dialog is dismissed, so the question
                    // layout is already built when the spinner disappears.
                    StartTest();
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
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setCancelable(false);
                    // A parse failure shows the exception message, and unlike the status failure
                    // branch, the screen stays open with nothing loaded.
                    dialog.setMessage(e.getMessage());
                    dialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alert = dialog.create();
                    alert.show();
                    button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setCancelable(false);
                dialog.setMessage((msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.");
                dialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        if (status_code == 1001 || status_code == 1002) {
                            Intent login = new Intent(context, LoginActivity.class);
                            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(login);
                        }
                        finish();
                    }
                });
                AlertDialog alert = dialog.create();
                alert.show();
                button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTextColor(Color.parseColor("#37367C"));
            }
        }
    }

    /**
     * Starts a new exam from test_id through the START_TEST endpoint and parses the reply the same
     * way as GetExam, except that test_level goes through Utilities.extractDigitsFromString.
     */
    private class GetTest extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        JSONObject data;
        boolean status = false;
        int status_code = 0;
        String msg = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject input = new JSONObject();
            try {
                input.put("token", loginModel.token);
                input.put("test_id", test_id);
                String req_input = input.toString();
                String req_output = new HttpManager().executePost(PreferenceHelper.START_TEST, req_input);
                JSONObject result_object = new JSONObject(req_output);
                status = result_object.getBoolean("status");
                status_code = result_object.getInt("code");
                msg = result_object.getString("msg");
                // As in GetExam, a failure here after status was set leaves data null, and the
                // parse in onPostExecute then ends in its catch block.
                data = new JSONObject(result_object.getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Button button;
            if (status) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    examModel = new ExamModel();
                    examModel.exam_id = data.getString("exam_id");
                    examModel.start_date = Utilities.persistDate(format, data.getString("start_date"));
                    examModel.total_mark = Float.parseFloat(data.getString("total_mark"));
                    examModel.negative = Float.parseFloat(data.getString("negative"));
                    examModel.test_name = data.getString("test_name");
                    examModel.subject = data.getString("subject");
                    examModel.instruction = data.getString("instruction");
                    // Unlike the resume path, only the digits extracted by Utilities are kept as
                    // the level shown in the header.
                    examModel.test_level = Utilities.extractDigitsFromString(data.getString("test_level"));
                    examModel.exam_hour = Integer.parseInt(data.getString("exam_hour"));
                    examModel.exam_minute = Integer.parseInt(data.getString("exam_minute"));
                    examModel.time_taken = data.getLong("time_taken");
                    examModel.lifeline = new ArrayList<>();
                    JSONArray lifelineArray = data.getJSONArray("lifeline");
                    for (int l = 0; lifelineArray != null && l < lifelineArray.length(); l++) {
                        JSONObject lifeline = lifelineArray.getJSONObject(l);
                        LifelineModel lifelineModel = new LifelineModel();
                        lifelineModel.id = lifeline.getInt("id");
                        lifelineModel.name = lifeline.getString("name");
                        examModel.lifeline.add(lifelineModel);
                    }
                    examModel.lifeline_used = new ArrayList<>();
                    JSONArray lifeline_used = data.getJSONArray("lifeline_used");
                    for (int u = 0; lifeline_used != null && u < lifeline_used.length(); u++) {
                        JSONObject lifeline = lifeline_used.getJSONObject(u);
                        LifelineModel lifelineModel = new LifelineModel();
                        lifelineModel.id = lifeline.getInt("id");
                        lifelineModel.name = lifeline.getString("name");
                        examModel.lifeline_used.add(lifelineModel);
                    }
                    examModel.chapters = new ArrayList<>();
                    JSONArray chaptersArray = data.getJSONArray("chapters");
                    for (int c = 0; chaptersArray != null && c < chaptersArray.length(); c++) {
                        JSONObject chapter = chaptersArray.getJSONObject(c);
                        ChapterModel chapterModel = new ChapterModel();
                        chapterModel.id = chapter.getLong("id");
                        chapterModel.name = chapter.getString("name");
                        chapterModel.order_by = chapter.getInt("order_by");
                        chapterModel.time_taken = chapter.getLong("time_taken");
                        examModel.chapters.add(chapterModel);
                    }
                    examModel.questions = new ArrayList<>();
                    JSONArray questionsArray = data.getJSONArray("questions");
                    for (int q = 0; questionsArray != null && q < questionsArray.length(); q++) {
                        JSONObject question = questionsArray.getJSONObject(q);
                        QuestionModel questionModel = new QuestionModel();
                        questionModel.id = question.getLong("id");
                        questionModel.cid = question.getLong("cid");
                        questionModel.type = question.getInt("type");
                        questionModel.que = question.getString("que");
                        questionModel.op_1 = question.getString("op_1");
                        questionModel.op_2 = question.getString("op_2");
                        questionModel.op_3 = question.getString("op_3");
                        questionModel.op_4 = question.getString("op_4");
                        questionModel.op_5 = question.getString("op_5");
                        questionModel.explanation = question.getString("explanation");
                        questionModel.order_by = question.getInt("order_by");
                        questionModel.time_taken = question.getLong("time_taken");
                        questionModel.answer = new ArrayList<>();
                        JSONArray question_answer = question.getJSONArray("answer");
                        for (int a = 0; question_answer != null && a < question_answer.length(); a++) {
                            int answer = question_answer.getInt(a);
                            // Values of 0 or below are dropped here too, so both load paths build
                            // the same answer lists for StartQuestion to restore.
                            if (answer > 0) questionModel.answer.add(answer);
                        }
                        questionModel.review = question.getBoolean("review");
                        questionModel.visited = question.getBoolean("visited");
                        examModel.questions.add(questionModel);
                    }
                    // Hands the model to StartTest, which then calls Started because test_id is
                    // set on this path.
                    StartTest();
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
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setCancelable(false);
                    dialog.setMessage(e.getMessage());
                    dialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alert = dialog.create();
                    alert.show();
                    button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setCancelable(false);
                dialog.setMessage((msg != null && msg.length() > 0) ? msg : "Unable to process, Please try again.");
                dialog.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Codes 1001 and 1002 open the login screen, and the exam screen closes
                        // after the dialog whatever the code.
                        if (status_code == 1001 || status_code == 1002) {
                            Intent login = new Intent(context, LoginActivity.class);
                            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(login);
                        }
                        finish();
                    }
                });
                AlertDialog alert = dialog.create();
                alert.show();
                button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTextColor(Color.parseColor("#37367C"));
            }
        }
    }
}
