/*
 * Fetches one exam's graded result from a server and shows it as a review screen: a header with
 * subject, test name, level, score and times, a row of coloured question circles, and a ViewPager
 * of question pages. onCreate checks the saved login and the exam_id extra, Init binds views and
 * click handlers, and the GetSolution task posts the token and exam_id in the background. On the
 * UI thread it parses the reply into solutionModel and its question list, then LoadSolution fills
 * the screen. Page changes flow through StartQuestion, which sets currentIndex, and then
 * SelectButton, which recolours the circles. The go_to_feedback flag decides whether leaving opens
 * FeedbackActivity or the dashboard.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.adapter.Test_Solution_Adapter;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.SolutionMstModel;
import com.belmelia.soln.cnzmcq.model.SolutionQueModel;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.NavDrawer;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionActivity extends AppCompatActivity {

    private Activity activity;
    private Context context;
    /**
     * Comes from PreferenceHelper.isLogin; null means no saved login. Its token is sent with the
     * solution request.
     */
    private LoginModel loginModel;

    private String exam_id;
    private DrawerLayout drawer;
    private NavDrawer drawerTest;
    /**
     * Assigned only in GetSolution.onPostExecute after a successful reply, so it stays null until
     * loading ends; the prev/next handlers, StartQuestion and SelectButton all read it.
     */
    private SolutionMstModel solutionModel;
    /**
     * Scratch object reused for each question while parsing; after the loop it holds the last
     * parsed question.
     */
    private SolutionQueModel solutionQueModel;
    private ArrayList<SolutionMstModel> solutionMstModels;
    private LinearLayout layout_container;
    private HorizontalScrollView scroller_questions;
    private LinearLayout layout_questions;
    private TextView txt_subject;
    private TextView txt_chapter;
    private TextView txt_level;
    private TextView lbl_subject;
    private TextView lbl_chapter;
    private TextView lbl_level;
    private Button btn_home;
    private Button lbl_solutions;
    private TextView lbl_score;
    private TextView lbl_time_taken;
    private TextView txt_time_taken;
    private TextView txt_avg_time;
    /**
     * Read from the "go_to_feedback" extra. When true, the home button and back lead to
     * FeedbackActivity for the same exam instead of the dashboard.
     */
    private boolean go_to_feedback = false;

    private Test_Solution_Adapter statSubjectAdapter;
    private CircleIndicator solution_indiactor;
    private ViewPager solution_viewpager;
    private ImageView prev_btn;
    private ImageView next_btn;
    /**
     * Position in solutionModel.questions of the question shown in the pager. It is -1 before any
     * selection or when StartQuestion finds no matching id. StartQuestion writes it; SelectButton
     * and the prev/next handlers read it.
     */
    private int currentIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solution);

        context = this;
        activity = this;

        solutionMstModels = new ArrayList<>();

        // With no saved login, the task is cleared and LoginActivity opened, so back cannot return
        // to this screen.
        loginModel = PreferenceHelper.isLogin(context);
        if (loginModel == null) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            exam_id = bundle.getString("exam_id");
            // getBoolean yields false when the key is absent, so the flag defaults to going to the
            // dashboard.
            try {
                go_to_feedback = bundle.getBoolean("go_to_feedback");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Without an exam id there is nothing to request, so the screen closes without a message.
        if (exam_id == null || exam_id.length() <= 0) {
            finish();
            return;
        }

        // Init must run before GetSolution, because LoadSolution, called from onPostExecute, uses
        // the views bound in Init.
        Init();

        GetSolution solution = new GetSolution();
        solution.execute();
        return;
    }

    private void Init() {
        DrawerAction();

        layout_container = (LinearLayout) findViewById(R.id.layout_container);
        scroller_questions = (HorizontalScrollView) findViewById(R.id.scroller_questions);
        layout_questions = (LinearLayout) findViewById(R.id.layout_questions);

        lbl_subject = (TextView) findViewById(R.id.lbl_subject);
        txt_subject = (TextView) findViewById(R.id.txt_subject);
        lbl_chapter = (TextView) findViewById(R.id.lbl_chapter);
        txt_chapter = (TextView) findViewById(R.id.txt_chapter);
        lbl_level = (TextView) findViewById(R.id.lbl_level);
        txt_level = (TextView) findViewById(R.id.txt_level);
        btn_home = (Button) findViewById(R.id.btn_home);
        lbl_score = (TextView) findViewById(R.id.lbl_score);
        lbl_time_taken = (TextView) findViewById(R.id.lbl_time_taken);
        txt_time_taken = (TextView) findViewById(R.id.txt_time_taken);
        txt_avg_time = (TextView) findViewById(R.id.txt_avg_time);
        lbl_solutions = (Button) findViewById(R.id.lbl_solutions);

        // Built in code here; LoadSolution binds it to the pager.
        solution_indiactor = new CircleIndicator(context);
        solution_viewpager = (ViewPager) findViewById(R.id.solution_viewpager);
        prev_btn = (ImageView) findViewById(R.id.prev_btn);
        next_btn = (ImageView) findViewById(R.id.next_btn);

        // Each question circle's click handler, set up in LoadSolution, passes its own question to
        // this listener.
        onQuestionClickListener = new QuestionClickListener() {
            @Override
            public void onQuestionClickListener(SolutionQueModel queModel) {

            }
        };

        btn_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation happens only when PreferenceHelper.isOnline reports a connection;
                // otherwise a toast is shown and the user stays here.
                if (PreferenceHelper.isOnline(context)) {
                    if (go_to_feedback) {
                        Intent intent = new Intent(context, FeedbackActivity.class);
                        intent.putExtra("exam_id", exam_id);
                        startActivity(intent);
                        activity.finish();
                    } else {
                        Intent intent = new Intent(context, DashboardActivity.class);
                        // The dashboard is opened as a fresh task, dropping this screen and any
                        // screens below it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        activity.finish();
                    }
                } else {
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                }
            }
        });

        prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once questions exist, the size check holds at every page, so the pager is asked
                // for currentIndex - 1; ViewPager clamps a request below 0 to the first page.
                if (solutionModel.questions.size() > solution_viewpager.getCurrentItem() - 1)
                    solution_viewpager.setCurrentItem(currentIndex - 1);
                else
                    solution_viewpager.setCurrentItem(0);
            }
        });

        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves one page forward, wrapping from the last page to the first. Example with 5
                // questions: at page 2, 5 > 3 so it goes to page 3; at page 4, 5 > 5 fails so it
                // goes to page 0.
                if (solutionModel.questions.size() > solution_viewpager.getCurrentItem() + 1)
                    solution_viewpager.setCurrentItem(currentIndex + 1);
                else
                    solution_viewpager.setCurrentItem(0);
            }
        });

        // Stays hidden until LoadSolution shows it after a reply has been parsed successfully.
        layout_container.setVisibility(View.GONE);

        // If a font asset fails to load, the error is only logged and the views keep their default
        // typeface.
        try {
            Typeface fontRalewayRegular_3 = Typeface.createFromAsset(getAssets(), "fonts/" + "Raleway-Regular_3.otf");
            Typeface fontRalewaySemibold_1 = Typeface.createFromAsset(getAssets(), "fonts/" + "Raleway-SemiBold_1.otf");

            lbl_subject.setTypeface(fontRalewaySemibold_1);
            txt_subject.setTypeface(fontRalewaySemibold_1);
            lbl_chapter.setTypeface(fontRalewaySemibold_1);
            txt_chapter.setTypeface(fontRalewaySemibold_1);
            lbl_level.setTypeface(fontRalewaySemibold_1);
            txt_level.setTypeface(fontRalewaySemibold_1);
            lbl_time_taken.setTypeface(fontRalewaySemibold_1);
            lbl_solutions.setTypeface(fontRalewayRegular_3);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Makes the toolbar the action bar and links the drawer toggle to it; syncState sets the
     * toggle icon to match the drawer's current state. The drawer field is kept for onBackPressed.
     */
    private void DrawerAction() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.open, R.string.close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        drawerTest = new NavDrawer(this, context, drawer);
    }

    /**
     * onPreExecute shows a dialog that cannot be cancelled. doInBackground only fills status,
     * status_code, msg and data. onPostExecute reads those fields on the UI thread, and on every
     * path it dismisses the dialog and either loads the screen or shows an alert.
     */
    private class GetSolution extends AsyncTask<Void, Void, Void> {
        boolean status = false;
        int status_code = 0;
        String msg = "";
        JSONObject data;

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
        protected Void doInBackground(Void... voids) {
            // Any network, JSON or missing-key failure here is only logged. status then stays
            // false, so onPostExecute shows the server msg or the fallback text.
            JSONObject request = new JSONObject();
            try {
                request.put("token", loginModel.token);
                request.put("exam_id", exam_id);

                HttpManager httpManager = new HttpManager();
                String result = httpManager.executePost(PreferenceHelper.SOLUTION, request.toString());

                JSONObject resposne = new JSONObject(result);
                status = resposne.getBoolean("status");
                status_code = resposne.getInt("code");
                msg = resposne.getString("msg");

                // getString returns the "data" value as text whether the server sends a nested
                // object or a JSON string, and it is then parsed into an object.
                data = new JSONObject(resposne.getString("data"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (status) {
                try {
                    // Pattern used by Utilities.persistDate to read start_date and end_date, for
                    // example "2000-01-31 13:05:00".
                    SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    solutionModel = new SolutionMstModel();

                    solutionModel.exam_id = data.getString("exam_id");
                    solutionModel.start_date = Utilities.persistDate(inputDateFormat, data.getString("start_date"));
                    solutionModel.end_date = Utilities.persistDate(inputDateFormat, data.getString("end_date"));
                    // Numeric fields are read as strings and parsed, so both JSON numbers and
                    // numeric strings work. A non-numeric value throws here and leads to the error
                    // alert below.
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

                    solutionModel.time_taken = data.getLong("time_taken");
                    solutionModel.subject = data.getString("subject");
                    solutionModel.rank_no = data.getLong("rank_no");
                    solutionModel.avg_time = data.getLong("avg_time");
                    solutionModel.avg_time_text = data.getString("avg_time_text");

                    solutionModel.questions = new ArrayList<>();
                    JSONArray arrQuestions = data.getJSONArray("questions");
                    // Questions are kept in server order; the circles and the pager pages both
                    // follow this order.
                    for (int i = 0; arrQuestions != null && i < arrQuestions.length(); i++) {
                        JSONObject queModel = arrQuestions.getJSONObject(i);

                        solutionQueModel = new SolutionQueModel();
                        solutionQueModel.id = queModel.getLong("id");
                        solutionQueModel.cid = queModel.getLong("cid");
                        solutionQueModel.type = queModel.getInt("type");
                        solutionQueModel.question = queModel.getString("question");
                        solutionQueModel.op_1 = queModel.getString("op_1");
                        solutionQueModel.op_2 = queModel.getString("op_2");
                        solutionQueModel.op_3 = queModel.getString("op_3");
                        solutionQueModel.op_4 = queModel.getString("op_4");
                        solutionQueModel.op_5 = queModel.getString("op_5");

                        solutionQueModel.correct_ans = new ArrayList<>();
                        JSONArray question_correct_ans = queModel.getJSONArray("correct_ans");
                        for (int c = 0; question_correct_ans != null && c < question_correct_ans.length(); c++) {
                            int ans = question_correct_ans.getInt(c);
                            // Only positive option numbers are kept, so [2, 0] becomes [2]. A
                            // question with no positive entries ends with an empty list.
                            if (ans > 0)
                                solutionQueModel.correct_ans.add(ans);
                        }

                        solutionQueModel.explanation = queModel.getString("explanation");
                        solutionQueModel.mark = Float.parseFloat(queModel.getString("mark"));

                        solutionQueModel.answer = new ArrayList<>();
                        JSONArray question_mark_ans = queModel.getJSONArray("answer");
                        for (int m = 0; question_mark_ans != null && m < question_mark_ans.length(); m++) {
                            int ans = question_mark_ans.getInt(m);
                            // An empty answer list, after zeros are dropped, is how LoadSolution
                            // and SelectButton recognise an unattempted question.
                            if (ans > 0)
                                solutionQueModel.answer.add(ans);
                        }

                        solutionQueModel.review = queModel.getBoolean("review");
                        solutionQueModel.visited = queModel.getBoolean("visited");
                        solutionQueModel.is_correct = queModel.getBoolean("is_correct");
                        solutionQueModel.time_taken = queModel.getLong("time_taken");

                        solutionModel.questions.add(solutionQueModel);
                    }

                    // LoadSolution runs before the dialog is dismissed. If it throws, the catch
                    // below still dismisses the dialog and reports the error.
                    LoadSolution();

                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception ex) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    ex.printStackTrace();

                    // Shows the exception message; pressing OK closes this screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(ex.getMessage());
                    builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    // The alert's buttons exist only after show(), so the colour is set
                    // afterwards.
                    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setTextColor(Color.parseColor("#37367C"));
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(msg != null && msg.length() > 0 ? msg : "Unable to process, Please try again.");
                builder.setPositiveButton(" Ok ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Only codes 1001 and 1002 clear the task and open LoginActivity; any
                        // other failure just closes this screen.
                        if (status_code == 1001 || status_code == 1002) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }

                        finish();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(Color.parseColor("#37367C"));
            }
        }
    }

    /**
     * Set in Init and read by each circle's click handler; the null check there covers clicks
     * before it is set.
     */
    private QuestionClickListener onQuestionClickListener;

    private interface QuestionClickListener {
        void onQuestionClickListener(SolutionQueModel queModel);
    }

    /**
     * Fills the header, builds one circle per question in layout_questions, and attaches the pager
     * adapter. It then highlights the first question.
     */
    private void LoadSolution() {
        layout_container.setVisibility(View.VISIBLE);

        txt_subject.setText(solutionModel.subject);
        txt_chapter.setText(solutionModel.test_name);
        // Utilities.extractDigitsFromString is applied to level_name, and its result is what the
        // level field shows.
        txt_level.setText(Utilities.extractDigitsFromString(solutionModel.level_name));

        String total_mark = Utilities.formatFloat(solutionModel.total_mark);
        String obtained_mark = Utilities.formatFloat(solutionModel.obtained_mark);
        // Both marks go through Utilities.formatFloat and are joined into one line, for example
        // "SCORE : 45/50".
        lbl_score.setText("SCORE : " + obtained_mark + "/" + total_mark);

        // time_taken is treated as milliseconds. Example: 3,725,000 ms gives 1 hour, 62 % 60 = 2
        // minutes and 3725 % 60 = 5 seconds, shown as "01:02:05". Hours do not wrap, so 25 hours
        // shows as 25.
        String time_taken = String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(solutionModel.time_taken),
                TimeUnit.MILLISECONDS.toMinutes(solutionModel.time_taken) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(solutionModel.time_taken) % TimeUnit.MINUTES.toSeconds(1));
        txt_time_taken.setText(time_taken);
        txt_avg_time.setText(solutionModel.avg_time_text);

        Resources res = getResources();

        // Circles are added in question order, so child i of layout_questions always belongs to
        // question i; SelectButton depends on this.
        for (int i = 0; i < solutionModel.questions.size(); i++) {
            final SolutionQueModel questionModel = solutionModel.questions.get(i);

            View view_test_solution_circle = LayoutInflater.from(context).inflate(R.layout.test_solution_circle, null, false);
            ImageView btn_que_circle = (ImageView) view_test_solution_circle.findViewById(R.id.btn_que_circle);
            // Answered questions get a green or red circle from is_correct; unanswered ones keep
            // the drawable from the layout.
            if (questionModel.answer.size() > 0)
                btn_que_circle.setImageDrawable(res.getDrawable(questionModel.is_correct ? R.drawable.question_circle_green : R.drawable.question_circle_red));
            btn_que_circle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onQuestionClickListener != null) {
                        onQuestionClickListener.onQuestionClickListener(questionModel);
                    }
                }
            });

            layout_questions.addView(view_test_solution_circle);
        }

        // The adapter receives the same question list, so page i shows the same question as circle
        // i.
        statSubjectAdapter = new Test_Solution_Adapter(context, getSupportFragmentManager(), exam_id, solutionModel.questions);
        solution_viewpager.setAdapter(statSubjectAdapter);
        statSubjectAdapter.notifyDataSetChanged();

        solution_indiactor.setViewPager(solution_viewpager);
        solution_viewpager.invalidate();

        // onPageSelected fires on swipes and on setCurrentItem from the prev/next buttons, which
        // keeps currentIndex and the circles in step with the visible page.
        solution_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                SolutionQueModel model = solutionModel.questions.get(position);
                StartQuestion(model);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The listener was attached after the adapter, so the first page never triggered
        // onPageSelected; question 0 is selected here directly. With no questions, currentIndex
        // stays -1.
        if (solutionModel.questions.size() > 0) {
            SolutionQueModel questionModel = solutionModel.questions.get(0);
            StartQuestion(questionModel);
        }

    }

    /**
     * Finds the position by matching id rather than by object. With duplicate ids the first match
     * wins; with no match the index is -1 and SelectButton highlights no circle.
     */
    private void StartQuestion(SolutionQueModel queModel) {
        int que_index = -1;
        for (int i = 0; i < solutionModel.questions.size(); i++) {
            SolutionQueModel sQueModel = solutionModel.questions.get(i);
            if (sQueModel.id == queModel.id) {
                que_index = i;
                break;
            }
        }

        currentIndex = que_index;
        SelectButton();
    }

    /**
     * Paints the option box for op_val. A correct option always gets the green mark. A wrong
     * option gets the red mark only if the user picked it. Other options keep their drawable.
     * Example: correct_ans [2], answer [3] makes option 2 green and option 3 red. The Integer
     * elements are unboxed against the int, so == compares values.
     */
    private void setOptionDrawable(CheckBox RB, int op_val, SolutionQueModel questionModel) {
        if (questionModel.answer.size() > 0) {
            //To check selected Answer Correct or Not
            boolean is_correct_ans = false;
            for (int i = 0; i < questionModel.correct_ans.size(); i++) {
                if (questionModel.correct_ans.get(i) == op_val) {
                    is_correct_ans = true;
                    break;
                }
            }

            //To Check Selected or Not
            boolean is_user_ans = false;
            for (int i = 0; i < questionModel.answer.size(); i++) {
                if (questionModel.answer.get(i) == op_val) {
                    is_user_ans = true;
                    break;
                }
            }

            if (is_correct_ans) {
                RB.setButtonDrawable(getResources().getDrawable(R.drawable.solution_check_grn));
            } else {
                if (is_user_ans)
                    RB.setButtonDrawable(getResources().getDrawable(R.drawable.solution_check_red));
            }
        } else {
            // For an unattempted question, only the correct options are marked, in green.
            boolean is_correct_ans = false;
            for (int i = 0; i < questionModel.correct_ans.size(); i++) {
                if (questionModel.correct_ans.get(i) == op_val) {
                    is_correct_ans = true;
                    break;
                }
            }
            if (is_correct_ans)
                RB.setButtonDrawable(getResources().getDrawable(R.drawable.solution_check_grn));
        }
    }

    /**
     * Same rules as the CheckBox overload, using the radio-style green and red drawables.
     */
    private void setOptionDrawable(RadioButton RB, int op_val, SolutionQueModel questionModel) {
        if (questionModel.answer.size() > 0) {
            //To check selected Answer Correct or Not
            boolean is_correct_ans = false;
            for (int i = 0; i < questionModel.correct_ans.size(); i++) {
                if (questionModel.correct_ans.get(i) == op_val) {
                    is_correct_ans = true;
                    break;
                }
            }

            //To Check Selected or Not
            boolean is_user_ans = false;
            for (int i = 0; i < questionModel.answer.size(); i++) {
                if (questionModel.answer.get(i) == op_val) {
                    is_user_ans = true;
                    break;
                }
            }

            if (is_correct_ans) {
                RB.setButtonDrawable(getResources().getDrawable(R.drawable.solution_radio_grn));
            } else {
                if (is_user_ans)
                    RB.setButtonDrawable(getResources().getDrawable(R.drawable.solution_radio_red));
            }
        } else {
            boolean is_correct_ans = false;
            for (int i = 0; i < questionModel.correct_ans.size(); i++) {
                if (questionModel.correct_ans.get(i) == op_val) {
                    is_correct_ans = true;
                    break;
                }
            }
            if (is_correct_ans)
                RB.setButtonDrawable(getResources().getDrawable(R.drawable.solution_radio_grn));
        }
    }

    /**
     * Redraws every circle: the current one gets a selected style and the others their normal
     * state. width adds up child widths up to and including the current one, which gives that
     * circle's right edge. Example: circles 60 px wide with currentIndex 3 give width 240, so the
     * scroller moves to x = 180, the circle's left edge.
     */
    private void SelectButton() {
        Resources res = getResources();
        int width = 0;
        for (int i = 0; i < layout_questions.getChildCount(); i++) {
            View view = layout_questions.getChildAt(i);
            width += view.getWidth();
            ImageView btn_que_circle = (ImageView) view.findViewById(R.id.btn_que_circle);
            if (currentIndex != i) {
                // Non-current circles: green or red when answered, the plain circle when
                // unanswered.
                if (btn_que_circle != null)
                    btn_que_circle.setImageDrawable(solutionModel.questions.get(i).answer.size() > 0 ? res.getDrawable(solutionModel.questions.get(i).is_correct ? R.drawable.question_circle_green : R.drawable.question_circle_red) : getResources().getDrawable(R.drawable.question_circle));
            } else {
                if (btn_que_circle != null) {
                    // Current circle: radio_green or radio_red when answered,
                    // question_circle_selected otherwise.
                    Drawable drawable = solutionModel.questions.get(i).answer.size() > 0 ?
                            res.getDrawable(solutionModel.questions.get(i).is_correct ? R.drawable.radio_green : R.drawable.radio_red) :
                            getResources().getDrawable(R.drawable.question_circle_selected);
                    btn_que_circle.setImageDrawable(drawable);

                    // Scroll the selected circle into view when it is off screen
                    if (width > 0 && !Utilities.isViewVisible(layout_questions, view)) {
                        try {
                            scroller_questions.scrollTo(width - view.getWidth(), 0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Otherwise it leaves the screen, opening
        // FeedbackActivity with the exam id when go_to_feedback is set.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else {
            super.onBackPressed();
            if (go_to_feedback) {
                Intent intent = new Intent(context, FeedbackActivity.class);
                intent.putExtra("exam_id", exam_id);
                startActivity(intent);
            }
            finish();
        }
    }
}
