/*
 * Drives the exam screens through their views and dialogs and checks the outcome in two places:
 * the server's Db tables, read directly, and the app's own SQLite tables. setUp records the last
 * exam id and raises every test's attempt allowance by 10, all under StubServer.LOCK. tearDown,
 * under the same lock, removes the exams created since and restores the allowances. The exam
 * stopwatch keeps the main looper busy, so time is moved with run() and background replies are
 * awaited with until(), never by idling the looper.
 */
package com.belmelia.soln.cnzmcq;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.activity.SolutionNewActivity;
import com.belmelia.soln.cnzmcq.activity.TestExamActivity;
import com.belmelia.soln.cnzmcq.activity.TestExamNewActivity;
import com.belmelia.soln.cnzmcq.adapter.QuestionImagesAdapter;
import com.belmelia.soln.cnzmcq.database.SQLiteHelper;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.service.exam_sync;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;

import io.github.kexanie.library.MathView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.Db;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Taking a test, resuming it, the exam_sync upload, and the older exam screen. */
@RunWith(RobolectricTestRunner.class)
public class ExamTest {
    private Application app;
    /**
     * Exams with a higher id belong to the current test; myNewExam and tearDown both rely on this.
     */
    private long lastExamId;
    /**
     * Original attempt count per test id, restored in tearDown.
     */
    private final Map<Long, Integer> attempts = new HashMap<>();

    @Before
    public void setUp() {
        app = Stand.start();
        synchronized (StubServer.LOCK) {
            lastExamId = Db.newExamId() - 1;
            // room for this test's attempts, whatever other tests have taken; restored after
            for (Db.Test t : Db.tests) {
                attempts.put(t.id, t.attempts);
                t.attempts += 10;
            }
        }
    }

    @After
    public void tearDown() {
        synchronized (StubServer.LOCK) {
            Db.exams.removeIf(e -> e.id > lastExamId);
            for (Db.Test t : Db.tests) if (attempts.containsKey(t.id)) t.attempts = attempts.get(t.id);
        }
    }

    // ---- taking a test ----

    @Test
    @Config(qualifiers = "w360dp-h740dp") // a phone tall enough to leave room for a swipe below the question
    public void aTestIsTakenAnsweredAndSubmittedAndTheServerScoresIt() {
        LoginModel login = login("rohan@example.com", "rohan123");
        // startExam only waits for the container to show, so the server's exam_started flag is
        // awaited on its own.
        TestExamNewActivity a = startExam("1");
        Db.Exam e = myNewExam(login);
        assertTrue("exam_started", until(() -> e.started));
        assertEquals("Mathematics", text(a, R.id.lbl_subject));
        assertEquals("Algebra Basics", text(a, R.id.lbl_chapter));
        assertEquals(String.valueOf(Db.questionsOf(1).size()), text(a, R.id.txt_questions));
        assertEquals("1", text(a, R.id.txt_level));
        // the test has a case study: it opens first, and its button turns to the first question
        assertTrue(math(a, R.id.lbl_case_study).contains("A shop sells pens"));
        a.findViewById(R.id.btn_case_study).performClick();
        assertEquals("1. ", text(a, R.id.lbl_question_no));
        assertTrue(math(a, R.id.lbl_question).contains("What is 2 + 3 &times; 4?"));
        // Question 1 has four options, so the fifth row is hidden; question 2 shows it.
        assertEquals(View.GONE, a.findViewById(R.id.layout_option_5).getVisibility());

        // the clock counts up and stands still while the screen is away
        run(3500);
        // The 10 s spent while paused add nothing to the count.
        assertEquals("00:03", text(a, R.id.txt_time));
        pause(a);
        run(10000);
        assertEquals("00:03", text(a, R.id.txt_time));
        resume(a);
        run(2500);
        assertEquals("00:05", text(a, R.id.txt_time));

        // q1 right (option 2); q2 has several answers (1, 3, 5) and gets two of them, which is wrong
        choose(a, R.id.sw_option_2);
        assertEquals("2. ", text(a, R.id.lbl_question_no));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_option_5).getVisibility());
        assertEquals(R.drawable.que_circle_new_answered_unselected, circle(a, 0));
        assertEquals(R.drawable.que_circle_new_default_unselected, circle(a, 1));
        choose(a, R.id.sw_option_1);
        choose(a, R.id.sw_option_3);
        // A question with several answers stays in place after each choice, unlike q1, which moved
        // on.
        assertEquals("2. ", text(a, R.id.lbl_question_no));
        circleView(a, 2).performClick();
        run(1000);
        assertEquals("3. ", text(a, R.id.lbl_question_no));
        swipe(a, 100, 400); // back to q2, its answers shown again
        assertEquals("2. ", text(a, R.id.lbl_question_no));
        assertTrue(((Switch) a.findViewById(R.id.sw_option_1)).isChecked());
        assertTrue(((Switch) a.findViewById(R.id.sw_option_3)).isChecked());
        circleView(a, 0).performClick();
        run(1000);
        assertTrue(((Switch) a.findViewById(R.id.sw_option_2)).isChecked());
        assertEquals(R.drawable.que_circle_new_answered_selected, circle(a, 0));

        // answers and times are kept in the local database when the screen pauses
        pause(a);
        String[] q1 = localQuestion(e.id, 1);
        // Answers are stored as option numbers, each followed by '|', so option 2 alone is "2|".
        // time_taken is in milliseconds.
        assertEquals("2|", q1[0]);
        assertTrue(Long.parseLong(q1[1]) >= 5000);
        resume(a);

        a.findViewById(R.id.btn_submit).performClick();
        assertEquals("Submit Test ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        yes();
        Intent[] next = new Intent[1];
        // The submit reply arrives from a background task, so the next started activity is polled
        // for.
        assertTrue(until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null));
        assertEquals("Exam submitted successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(SolutionNewActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(String.valueOf(e.id), next[0].getStringExtra("exam_id"));
        assertTrue(next[0].getBooleanExtra("go_to_feedback", false));
        assertTrue(a.isFinishing());

        Db.Test t = Db.test(1);
        assertTrue(e.submitted);
        assertEquals(List.of(2), e.qs.get(1L).answer);
        assertEquals(List.of(1, 3), e.qs.get(2L).answer);
        assertTrue(e.qs.get(1L).time_taken >= 5000);
        assertEquals(1, e.correct_que);
        assertEquals(1, e.wrong_que);
        // One right and one wrong answer give the right one's mark minus the wrong one's mark
        // times the negative rate; with mark 4 and negative 0.25 this would be 3.
        assertEquals(t.mark - t.mark * t.negative, e.obtained_mark, 0.001);
    }

    @Test
    public void leavingWhileTheSubmitQuestionIsOpenCountsTheQuestionsTimeOnce() {
        LoginModel login = login("rohan@example.com", "rohan123");
        TestExamNewActivity a = startExam("4");
        Db.Exam e = myNewExam(login);
        choose(a, R.id.sw_option_1); // on to q2, 100 ms into it
        run(2000);
        a.findViewById(R.id.btn_submit).performClick(); // "Submit Test ?" pauses the exam
        pause(a); // the screen is left and comes back with the question still up
        resume(a);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run(1000);
        pause(a);
        // About 3 s on q2: 100 ms after the choice, 2 s before Submit and 1 s after No. The time
        // paused and the time the question was up count only once, and the 4 s upper bound catches
        // a double count.
        long q2 = Long.parseLong(localQuestion(e.id, 12)[1]);
        assertTrue("q2 took " + q2, q2 >= 3000 && q2 < 4000);
    }

    @Test
    public void submittingWithNothingAnsweredIsRefused() {
        LoginModel login = login("rohan@example.com", "rohan123");
        TestExamNewActivity a = startExam("4");
        a.findViewById(R.id.btn_submit).performClick();
        assertEquals(PreferenceHelper.EXAM_SUBMIT_UNSOLVED_ALERT, toast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the loading one; no "Submit Test ?"
        assertFalse(myNewExam(login).submitted);
    }

    @Test
    public void aQuestionsImageOpensOnADoubleTap() {
        login("rohan@example.com", "rohan123");
        TestExamNewActivity a = startExam("1");
        circleView(a, 2).performClick();
        assertTrue(math(a, R.id.lbl_question).contains("<img src=\"" + StubServer.image("q3.png") + "\">"));
        View q = a.findViewById(R.id.lbl_question);
        // Two down events at the same point stand for the double tap that opens the image dialog.
        q.dispatchTouchEvent(down());
        q.dispatchTouchEvent(down());
        Dialog images = ShadowDialog.getLatestDialog();
        assertTrue(images.isShowing());
        ViewPager pager = images.findViewById(R.id.view_pager_que_images);
        assertTrue(pager.getAdapter() instanceof QuestionImagesAdapter);
        assertEquals(1, pager.getAdapter().getCount());
        // With a single image, the page indicator is hidden.
        assertEquals(View.GONE, images.findViewById(R.id.que_images_indicator).getVisibility());
        run(100);
        assertEquals(1, pager.getChildCount());
    }

    @Test
    public void fiftyFiftyHidesTwoWrongOptionsAndASecondLifelineIsRefused() {
        LoginModel login = login("rohan@example.com", "rohan123");
        TestExamNewActivity a = startExam("4");
        Db.Exam e = myNewExam(login);
        Db.Question q = Db.questionsOf(4).get(0);
        a.findViewById(R.id.layout_fifty_fifty).performClick();
        // The lifeline reply arrives in the background. hidden() lists the GONE options among 1 to
        // 4, and neither of them may be a correct answer.
        assertTrue(until(() -> hidden(a).size() == 2));
        for (int o : hidden(a)) assertFalse(q.correct.contains(o));
        // Fifty-fifty is recorded as lifeline 1 here, and polling as lifeline 2 in the
        // older-screen test.
        assertEquals(List.of(1L), e.lifeline_used);

        // the phone itself refuses, without asking the server
        ShadowToast.reset();
        a.findViewById(R.id.layout_fifty_fifty).performClick();
        assertEquals("Lifeline is already used.", ShadowToast.getTextOfLatestToast());
        // Polling is refused too once one lifeline has been used, and the server's list stays
        // unchanged.
        a.findViewById(R.id.layout_polling).performClick();
        assertEquals(List.of(1L), e.lifeline_used);
    }

    @Test
    public void flipPutsAnotherQuestionOfTheChapterInPlaceAndItIsScored() {
        LoginModel login = login("rohan@example.com", "rohan123");
        TestExamNewActivity a = startExam("2");
        Db.Exam e = myNewExam(login);
        Db.Question flipped = Db.question(10);
        a.findViewById(R.id.layout_flip_que).performClick();
        assertTrue(until(() -> math(a, R.id.lbl_question).contains(flipped.que)));
        assertEquals("1. ", text(a, R.id.lbl_question_no));
        assertTrue(math(a, R.id.txt_option_1).contains(flipped.options.get(0)));
        // The flipped question 10 takes q1's place in the server's exam, first and ahead of 7 and
        // 8.
        assertEquals(List.of(10L, 7L, 8L), new ArrayList<>(e.qs.keySet()));
        choose(a, R.id.sw_option_1);
        circleView(a, 0).performClick();
        run(100);
        assertTrue(((Switch) a.findViewById(R.id.sw_option_1)).isChecked());
        a.findViewById(R.id.btn_submit).performClick();
        yes();
        assertTrue(until(() -> e.submitted));
        assertEquals(List.of(1), e.qs.get(10L).answer);
        assertEquals(1, e.correct_que);

        // a question whose chapter has no other question keeps its place
        TestExamNewActivity b = startExam("4");
        ShadowToast.reset();
        b.findViewById(R.id.layout_flip_que).performClick();
        assertEquals("There is no other question to flip to.", toast());
        // myNewExam returns the last matching exam in Db.exams, so here it finds the second exam
        // on test 4.
        assertTrue(myNewExam(login).lifeline_used.isEmpty());
    }

    @Test
    public void pollingShowsHowOthersAnsweredTheQuestion() {
        LoginModel login = login("rohan@example.com", "rohan123");
        TestExamNewActivity a = startExam("4");
        // Counts are taken before the tap; pollCounts skips this exam, and index 0 is unused
        // because options start at 1.
        long[] n = pollCounts(myNewExam(login), Db.questionsOf(4).get(0).id);
        a.findViewById(R.id.layout_polling).performClick();
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txt_option_a) != null));
        Dialog poll = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.txt_option_a, R.id.txt_option_b, R.id.txt_option_c, R.id.txt_option_d};
        // Options A to D show the counts for options 1 to 4.
        for (int i = 0; i < 4; i++) assertEquals(String.valueOf(n[i + 1]), ((TextView) poll.findViewById(ids[i])).getText().toString());
        // Makes sure the table is not all zero, so the comparison above actually tests something.
        assertTrue(n[1] > 0);
    }

    @Test
    public void aQuestionIsBookmarkedUnbookmarkedAndReported() {
        LoginModel login = login("rohan@example.com", "rohan123");
        TestExamNewActivity a = startExam("4");
        Db.Exam e = myNewExam(login);
        long que = Db.questionsOf(4).get(0).id;
        View bookmark = a.findViewById(R.id.layout_btn_bookmark);
        // The server's bookmark state is read first, so the test holds whichever way the question
        // started.
        boolean before = Db.has(Db.bookmarks, e.user_id, que);
        assertEquals(before ? R.drawable.bookmark : R.drawable.un_bookmark, icon(a));
        // The bookmark control reacts to a down event, not to a click.
        bookmark.dispatchTouchEvent(down());
        assertTrue(until(() -> icon(a) == (before ? R.drawable.un_bookmark : R.drawable.bookmark)));
        assertEquals(!before, Db.has(Db.bookmarks, e.user_id, que));
        bookmark.dispatchTouchEvent(down());
        assertTrue(until(() -> icon(a) == (before ? R.drawable.bookmark : R.drawable.un_bookmark)));
        assertEquals(before, Db.has(Db.bookmarks, e.user_id, que));

        a.findViewById(R.id.layout_btn_report).dispatchTouchEvent(down());
        Dialog report = ShadowDialog.getLatestDialog();
        report.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please select report subject.", toast());
        int reports = Db.reports.size();
        // The two chosen subjects are stored as their numbers, each followed by '|'.
        report.findViewById(R.id.SP_layout).performClick();
        report.findViewById(R.id.IA_layout).performClick();
        ((TextView) report.findViewById(R.id.txt_message)).setText("Option C looks wrong");
        report.findViewById(R.id.btn_submit).performClick();
        assertTrue(until(() -> !report.isShowing()));
        assertEquals("Your report has been submitted successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(reports + 1, Db.reports.size());
        Db.Report r = Db.reports.get(reports);
        assertEquals("1|3|", r.subjects);
        assertEquals(que, r.que_id);
        assertEquals(e.id, r.exam_id);
        assertEquals("Option C looks wrong", r.message);
    }

    // ---- resuming ----

    @Test
    public void aLeftExamComesBackWithItsAnswersTimesAndUsedLifeline() {
        LoginModel login = login("rohan@example.com", "rohan123");
        // Built through the controller, rather than startExam, so that it can be paused, stopped
        // and destroyed later.
        ActivityController<TestExamNewActivity> c = open(TestExamNewActivity.class,
                new Intent(app, TestExamNewActivity.class).putExtra("test_id", "4"));
        TestExamNewActivity a = c.get();
        assertTrue(until(() -> a.findViewById(R.id.layout_container).getVisibility() == View.VISIBLE));
        Db.Exam e = myNewExam(login);
        run(4000);
        choose(a, R.id.sw_option_1);
        a.findViewById(R.id.layout_fifty_fifty).performClick();
        assertTrue(until(() -> e.lifeline_used.contains(1L)));
        c.pause().stop().destroy();
        // the sync service uploads the progress (exam_save)
        Robolectric.buildService(exam_sync.class, new Intent(app, exam_sync.class)).create().startCommand(0, 1);
        assertTrue(until(() -> e.qs.get(11L).answer.equals(List.of(1))));
        long stored = e.qs.get(11L).time_taken;
        // At least the 4 s spent before answering.
        assertTrue(stored >= 4000);

        // from the history's restartable row
        ActivityController<TestExamNewActivity> again = open(TestExamNewActivity.class,
                new Intent(app, TestExamNewActivity.class).putExtra("exam_id", String.valueOf(e.id)));
        TestExamNewActivity b = again.get();
        assertTrue(until(() -> b.findViewById(R.id.layout_container).getVisibility() == View.VISIBLE));
        assertEquals("1. ", text(b, R.id.lbl_question_no));
        assertTrue(((Switch) b.findViewById(R.id.sw_option_1)).isChecked());
        assertEquals(R.drawable.que_circle_new_answered_selected, circle(b, 0));
        b.findViewById(R.id.layout_fifty_fifty).performClick();
        assertEquals("Lifeline is already used.", toast());
        // the question's clock goes on from the stored time
        run(1000);
        again.pause();
        // The stored time is the starting point, so the extra second adds on top of it.
        assertTrue(Long.parseLong(localQuestion(e.id, 11)[1]) >= stored + 1000);
    }

    @Test
    public void aSubmittedExamIsNotResumed() {
        LoginModel login = login("rohan@example.com", "rohan123");
        Db.Exam done = null;
        // Precondition: Db already holds a submitted exam for this login; the last one found is
        // used.
        for (Db.Exam x : Db.exams) if (x.submitted && login.token.equals(Db.user(x.user_id).token)) done = x;
        Activity a = open(TestExamNewActivity.class,
                new Intent(app, TestExamNewActivity.class).putExtra("exam_id", String.valueOf(done.id))).get();
        // The loading dialog is a ProgressDialog, so waiting until the latest alert is something
        // else finds the refusal.
        assertTrue(until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        assertEquals("This exam is already submitted.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        yes();
        assertTrue(a.isFinishing());
    }

    // ---- the exam_sync upload ----

    @Test
    public void anExamSubmittedOfflineIsUploadedByTheSyncService() {
        LoginModel login = login("rohan@example.com", "rohan123");
        // Cleared so that the next started service is the one the exam screen starts.
        shadowOf(app).clearStartedServices();
        TestExamNewActivity a = startExam("4");
        Db.Exam e = myNewExam(login);
        choose(a, R.id.sw_option_1);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the app treats itself as offline; the original network is kept so
        // it can be restored.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.btn_submit).performClick();
        yes();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Your exam submitted successfully, Need internet connection for result."));
        assertFalse(e.submitted);
        // The local exam row is flagged "1" for upload.
        assertEquals("1", localExam(e.id, SQLiteHelper.EXAM_TO_UPDATE));

        // the screen started the sync service when the exam opened; it runs once the network is back
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(exam_sync.class.getName(), sync.getComponent().getClassName());
        shadowOf(cm).setActiveNetworkInfo(network);
        Robolectric.buildService(exam_sync.class, sync).create().startCommand(0, 1);
        assertTrue(until(() -> e.submitted));
        assertEquals(List.of(1), e.qs.get(11L).answer);
        assertEquals(1, e.correct_que);
        // The flag goes back to "0" once the upload has been accepted.
        assertTrue(until(() -> "0".equals(localExam(e.id, SQLiteHelper.EXAM_TO_UPDATE))));
    }

    @Test
    public void theSyncServiceUploadsNothingWithoutALogin() {
        LoginModel login = login("rohan@example.com", "rohan123");
        ActivityController<TestExamNewActivity> c = open(TestExamNewActivity.class,
                new Intent(app, TestExamNewActivity.class).putExtra("test_id", "4"));
        assertTrue(until(() -> c.get().findViewById(R.id.layout_container).getVisibility() == View.VISIBLE));
        Db.Exam e = myNewExam(login);
        choose(c.get(), R.id.sw_option_1);
        c.pause();
        // The login is removed after the pause, so the answer is already in the local database
        // when the service runs.
        PreferenceHelper.removeLogin(app);
        Robolectric.buildService(exam_sync.class, new Intent(app, exam_sync.class)).create().startCommand(0, 1);
        run(1000);
        assertTrue(e.qs.get(11L).answer.isEmpty());
        // Nothing reached the server, and the exam stays flagged.
        assertEquals("1", localExam(e.id, SQLiteHelper.EXAM_TO_UPDATE));
    }

    // ---- the older exam screen ----

    @Test
    public void theOlderExamScreenTakesTheSameTest() {
        LoginModel login = login("priya@example.com", "priya123");
        Intent start = new Intent(app, TestExamActivity.class).putExtra("test_id", "4");
        TestExamActivity a = open(TestExamActivity.class, start).get();
        assertTrue(until(() -> a.findViewById(R.id.layout_container).getVisibility() == View.VISIBLE));
        Db.Exam e = myNewExam(login);
        assertTrue("exam_started", until(() -> e.started));
        assertEquals("Physics", text(a, R.id.txt_subject));
        assertEquals("1:", text(a, R.id.txt_question_number));
        // Quitting with no answer gives the same refusal toast as the newer screen.
        a.findViewById(R.id.btn_quit_test).performClick();
        assertEquals(PreferenceHelper.EXAM_SUBMIT_UNSOLVED_ALERT, toast());

        long[] n = pollCounts(e, 11);
        // The older screen opens the lifeline menu first, then polling.
        a.findViewById(R.id.layout_btn_lifeline).performClick();
        a.findViewById(R.id.layout_poling).performClick();
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.polling_chart) != null));
        BarChart chart = ShadowDialog.getLatestDialog().findViewById(R.id.polling_chart);
        List<BarEntry> bars = chart.getData().getDataSet().getYVals();
        // Bar heights carry the counts for A to D, taken before the tap.
        for (int i = 0; i < 4; i++) assertEquals(n[i + 1], (long) bars.get(i).getVal());
        assertEquals(List.of("A", "B", "C", "D"), chart.getData().getXVals());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertEquals(List.of(2L), e.lifeline_used);

        // Picking a radio option moves to question 2 straight away, with no run() needed.
        a.findViewById(R.id.rb_option_1).performClick();
        assertEquals("2:", text(a, R.id.txt_question_number));
        a.findViewById(R.id.btn_quit_test).performClick();
        yes();
        Intent[] next = new Intent[1];
        assertTrue(until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null));
        assertEquals(SolutionNewActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(String.valueOf(e.id), next[0].getStringExtra("exam_id"));
        assertTrue(e.submitted);
        assertEquals(List.of(1), e.qs.get(11L).answer);
        assertEquals(1, e.correct_que);
    }

    // ---- helpers ----

    /** Logs in through the form and forgets the screens that opened (the dashboard), so the next one is the exam's. */
    private LoginModel login(String email, String password) {
        LoginModel login = Stand.login(email, password);
        shadowOf(app).clearNextStartedActivities();
        return login;
    }

    /**
     * Builds a screen while the server holds its answer back, so that the exam's stopwatch cannot start while the
     * controller idles the looper (see run()).
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        // The lock is released when setup returns, and the held answer then goes through for
        // until() to pick up.
        synchronized (StubServer.LOCK) {
            return Robolectric.buildActivity(cls, intent).setup();
        }
    }

    /** The exam screen as TestLevelNewActivity's test row starts it. */
    private TestExamNewActivity startExam(String testId) {
        Intent intent = new Intent(app, TestExamNewActivity.class).putExtra("test_id", testId);
        TestExamNewActivity a = open(TestExamNewActivity.class, intent).get();
        assertTrue("exam loaded", until(() -> a.findViewById(R.id.layout_container).getVisibility() == View.VISIBLE));
        return a;
    }

    private Db.Exam myNewExam(LoginModel login) {
        Db.Exam found = null;
        // The last matching exam in list order wins.
        for (Db.Exam x : Db.exams) if (x.id > lastExamId && login.token.equals(Db.user(x.user_id).token)) found = x;
        assertTrue("a new exam on the server", found != null);
        return found;
    }

    /** What polling should show: how the other exams answered the question. */
    private static long[] pollCounts(Db.Exam mine, long que) {
        // Indexed by option number, 1 to 5; index 0 stays 0.
        long[] n = new long[6];
        for (Db.Exam x : Db.exams) {
            Db.QState st = x.qs.get(que);
            // Every option of a multi-answer exam is counted, and exams with no state for the
            // question add nothing.
            if (x != mine && st != null) for (int o : st.answer) n[o]++;
        }
        return n;
    }

    /**
     * The exam's stopwatch (CountUp) re-posts itself with no delay for as long as it runs, so the main looper is never
     * idle and run() would not return: this runs what is due, a bounded number of tasks at a time, for ms of clock time.
     */
    private static void run(long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        while (true) {
            // Running at most 100 tasks per pass stops the stopwatch's zero-delay reposts from
            // spinning forever. The clock then moves in steps of at most 50 ms, so delayed tasks
            // come due in order. run(0) runs a single pass and returns.
            for (int i = 0; i < 100 && !main.isIdle(); i++) main.runOneTask();
            long now = SystemClock.uptimeMillis();
            if (now >= end) return;
            // Example: run(120) advances 50, 50 and then 20 ms, running due tasks between steps.
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(50, end - now)));
        }
    }

    /** Stand.waitFor without run(): runs what is due until the condition holds (background results), at most 10 s. */
    private static boolean until(BooleanSupplier condition) {
        // Wall-clock time bounds the wait, because SystemClock here moves only when run() advances
        // it. Background threads get 20 ms of real time between checks.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            run(0);
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    private static String toast() {
        // Waits up to 10 s for any toast. Tests call ShadowToast.reset() first when an older toast
        // would otherwise match.
        until(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** An option tapped: the screen moves on 700 ms later. */
    private static void choose(Activity a, int id) {
        a.findViewById(id).performClick();
        // 800 ms covers the 700 ms delay before moving on and leaves 100 ms on the next question's
        // clock.
        run(800);
    }

    /** Leaving and coming back without run() (the controller idles after each step). */
    private static void pause(Activity a) {
        // Calls onPause directly. A controller would idle the looper, which never becomes idle
        // while the stopwatch runs.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        run(0);
    }

    private static void resume(Activity a) {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        run(0);
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String math(Activity a, int id) {
        return ((MathView) a.findViewById(id)).getText();
    }

    private static View circleView(Activity a, int i) {
        return ((ViewGroup) a.findViewById(R.id.layout_questions)).getChildAt(i).findViewById(R.id.que_outer_layout);
    }

    private static int circle(Activity a, int i) {
        // The resource id the circle's background was created from, which tells the circle's
        // state.
        return shadowOf(circleView(a, i).getBackground()).getCreatedFromResId();
    }

    private static int icon(Activity a) {
        return shadowOf(a.findViewById(R.id.btn_bookmark).getBackground()).getCreatedFromResId();
    }

    private static List<Integer> hidden(Activity a) {
        int[] ids = {R.id.layout_option_1, R.id.layout_option_2, R.id.layout_option_3, R.id.layout_option_4, R.id.layout_option_5};
        List<Integer> r = new ArrayList<>();
        // Only options 1 to 4 are counted, because the fifth row is GONE on every four-option
        // question.
        for (int i = 0; i < 5; i++) if (a.findViewById(ids[i]).getVisibility() == View.GONE && i < 4) r.add(i + 1);
        return r;
    }

    private static void swipe(Activity a, float fromX, float toX) {
        View v = a.findViewById(R.id.swipe_container);
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() - 2; // below the question, where the scroll view does not take the touch
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // A down and an up 100 ms apart with no move between them. Moving right from 100 to 400
        // brings back the previous question.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
        run(100);
    }

    private static MotionEvent down() {
        long t = SystemClock.uptimeMillis();
        // A lone down event at point (1, 1), inside the view's top-left corner.
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0);
    }

    private String[] localQuestion(long examId, long que) {
        // Reads the app's SQLite file through a new helper; the assert fails when the row is
        // missing.
        try (Cursor cur = new SQLiteHelper(app).getReadableDatabase().rawQuery(
                "SELECT answer, time_taken FROM questions WHERE exam_id = ? AND id = ?", new String[]{String.valueOf(examId), String.valueOf(que)})) {
            assertTrue(cur.moveToFirst());
            return new String[]{cur.getString(0), cur.getString(1)};
        }
    }

    private String localExam(long examId, String column) {
        try (Cursor cur = new SQLiteHelper(app).getReadableDatabase().rawQuery(
                "SELECT " + column + " FROM exam WHERE exam_id = ?", new String[]{String.valueOf(examId)})) {
            assertTrue(cur.moveToFirst());
            return cur.getString(0);
        }
    }
}
