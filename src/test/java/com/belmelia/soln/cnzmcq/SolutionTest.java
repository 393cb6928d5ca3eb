/*
 * Robolectric tests open the new and older solution screens for seeded exams, check score, rank
 * and answer key against Db, file question reports from both screens, and send feedback after a
 * submit. setUp gives every test a fresh application and logs Asha in, so exams of other users are
 * refused. solution() builds the new screen and waits until its content or a final alert shows;
 * toastAfter counts toasts before an action so that only a toast caused by that action is read.
 * After each submit, what was stored is checked in Db.reports or Db.exam.
 */
package com.belmelia.soln.cnzmcq;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.activity.DashboardActivity;
import com.belmelia.soln.cnzmcq.activity.FeedbackActivity;
import com.belmelia.soln.cnzmcq.activity.SolutionActivity;
import com.belmelia.soln.cnzmcq.activity.SolutionNewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import io.github.kexanie.library.MathView;
import server.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The solution of a submitted exam (new and old screens), reporting a question from it, and the feedback after a submit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SolutionTest {
    /**
     * Replaced before every test; used as the context of the explicit intents below.
     */
    private Application app;

    @Before
    public void setUp() {
        app = Stand.start();
        // Every test acts as Asha; exam 101 belongs to Rohan.
        Stand.login("asha@example.com", "asha123");
    }

    /** The new solution screen as the history row and the exam submit open it, once its data has arrived. */
    private Activity solution(String examId, boolean feedback) {
        Intent intent = new Intent(app, SolutionNewActivity.class).putExtra("exam_id", examId);
        if (feedback) intent.putExtra("go_to_feedback", true);
        Activity a = Robolectric.buildActivity(SolutionNewActivity.class, intent).setup().get();
        // ProgressDialog is itself an AlertDialog, so it is excluded or a loading spinner would
        // end the wait; the result is ignored because callers assert which case happened.
        Stand.waitFor(() -> a.findViewById(R.id.layout_container).isShown()
                || ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int drawable(ImageView v) {
        // Compares the resource id a drawable was created from, so tests can assert which image a
        // state shows.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static String toastAfter(int shown) {
        // If no new toast appears before the wait gives up, the previous latest toast is returned
        // and the caller's text assertion fails.
        Stand.waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static Db.Report lastReport() {
        // The last entry is the most recently stored report; this throws if there are none.
        return Db.reports.get(Db.reports.size() - 1);
    }

    @Test
    public void solutionShowsTheScoredExamItsRankAndTheAnswerKey() {
        // Asha's exam 103 of "Algebra Basics" (2 marks a question, negative 0.25 of it): q1 wrong, q2-q5 right.
        Activity a = solution("103", false);
        Db.Exam e = Db.exam(103);
        assertEquals(4, e.correct_que);
        assertEquals(1, e.wrong_que);
        assertEquals("Mathematics", text(a, R.id.lbl_subject));
        assertEquals("Algebra Basics", text(a, R.id.lbl_chapter));
        assertEquals("7.5/10", text(a, R.id.txt_score));                       // 4 x 2 - 1 x 0.5 of 5 x 2
        assertEquals("1", text(a, R.id.txt_level));
        assertEquals("11:00", text(a, R.id.txt_time_taken));                   // 660000 ms
        List<Db.Exam> givers = Db.ranking(1);
        double sum = 0;
        for (Db.Exam x : givers) sum += x.obtained_mark;
        assertEquals(String.valueOf(givers.size()), text(a, R.id.txt_students));
        // The rank is the exam's one-based position in the ranking list, e.g. index 0 shows "#1".
        assertEquals("#" + (givers.indexOf(e) + 1), text(a, R.id.txt_rank));
        // The average goes to two decimals and then loses trailing zeros and a bare point, e.g.
        // 7.50 gives "7.5" and 8.00 gives "8".
        assertEquals(String.format(Locale.ROOT, "%.2f", sum / givers.size()).replaceAll("\\.?0+$", "") + "/10", text(a, R.id.txt_avg_score));
        assertTrue(a.findViewById(R.id.case_study_open).isShown());           // questions 4 and 5 share a paragraph

        ListView list = a.findViewById(R.id.list_answers);
        assertEquals(5, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("1.", ((TextView) row.findViewById(R.id.que_sr_no)).getText().toString());
        assertTrue(((MathView) row.findViewById(R.id.txt_question)).getText().contains("What is 2 + 3 &times; 4?"));
        assertEquals(R.drawable.sol_incorrect_ans, drawable(row.findViewById(R.id.sw_option_1)));   // her answer
        assertEquals(R.drawable.sol_correct_ans, drawable(row.findViewById(R.id.sw_option_2)));     // the key
        assertEquals(R.drawable.sol_default_ans, drawable(row.findViewById(R.id.sw_option_3)));
        assertTrue(((MathView) row.findViewById(R.id.txt_explanation)).getText().contains("Multiplication comes first"));

        a.findViewById(R.id.btn_home).performClick();
        // Without go_to_feedback, home leads to the dashboard and closes the solution.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void solutionOfAnotherStudentsExamOrWithoutAnIdIsNotShown() {
        Activity a = solution("101", false);                                   // Rohan's exam
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exam not found.", shadowOf(alert).getMessage().toString());
        assertFalse(a.findViewById(R.id.layout_container).isShown());
        // The positive button closes the screen.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Stand.waitFor(a::isFinishing));

        // With no exam_id at all, the screen finishes during setup.
        Activity none = Robolectric.buildActivity(SolutionNewActivity.class).setup().get();
        assertTrue(none.isFinishing());
    }

    @Test
    public void reportingAQuestionFromTheSolutionNeedsAnIssueAndIsStored() {
        Activity a = solution("103", false);
        ListView list = a.findViewById(R.id.list_answers);
        // The second row reports question 2.
        list.getChildAt(1).findViewById(R.id.btn_report).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        // Counted before the empty submit, to prove that nothing is stored without a subject.
        int reports = Db.reports.size();

        int shown = ShadowToast.shownToastCount();
        report.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please select report subject.", toastAfter(shown));
        assertEquals(reports, Db.reports.size());

        // Two subjects are chosen; they are stored as "2|4|", each id followed by a pipe.
        report.findViewById(R.id.IQ_layout).performClick();
        report.findViewById(R.id.MI_layout).performClick();
        ((EditText) report.findViewById(R.id.txt_message)).setText("Option 4 should be 8");
        shown = ShadowToast.shownToastCount();
        report.findViewById(R.id.btn_submit).performClick();
        assertEquals("Your report has been submitted successfully.", toastAfter(shown));
        assertFalse(report.isShowing());
        Db.Report r = lastReport();
        // Id 1 is Asha's, the logged-in user.
        assertEquals(1, r.user_id);
        assertEquals(103, r.exam_id);
        assertEquals(2, r.que_id);
        assertEquals("2|4|", r.subjects);
        assertEquals("Option 4 should be 8", r.message);
    }

    @Test
    public void olderSolutionScreenShowsCirclesPagesAndReportsAnAnswer() {
        Activity a = Robolectric.buildActivity(SolutionActivity.class,
                new Intent(app, SolutionActivity.class).putExtra("exam_id", "103")).setup().get();
        assertTrue(Stand.waitFor(() -> a.findViewById(R.id.layout_container).isShown()));
        // The older screen prefixes the score with "SCORE : " and shows the time as hh:mm:ss.
        assertEquals("SCORE : 7.5/10", text(a, R.id.lbl_score));
        assertEquals("00:11:00", text(a, R.id.txt_time_taken));
        assertEquals("Algebra Basics", text(a, R.id.txt_chapter));
        ViewGroup circles = a.findViewById(R.id.layout_questions);
        assertEquals(5, circles.getChildCount());
        assertEquals(R.drawable.radio_red, drawable(circles.getChildAt(0).findViewById(R.id.btn_que_circle)));   // current, wrong
        assertEquals(R.drawable.question_circle_green, drawable(circles.getChildAt(1).findViewById(R.id.btn_que_circle)));

        ViewPager pager = a.findViewById(R.id.solution_viewpager);
        View page = page(pager, "1:");
        // The old page marks the key, option 2, and leaves her answer, option 1, unchecked.
        assertTrue(((RadioButton) page.findViewById(R.id.rb_option_2)).isChecked());
        assertFalse(((RadioButton) page.findViewById(R.id.rb_option_1)).isChecked());
        a.findViewById(R.id.next_btn).performClick();
        Stand.waitFor(() -> pager.getCurrentItem() == 1);
        // Moving on turns the previous circle into a plain red circle and gives question 2 the
        // current-question green radio image.
        assertEquals(R.drawable.question_circle_red, drawable(circles.getChildAt(0).findViewById(R.id.btn_que_circle)));
        assertEquals(R.drawable.radio_green, drawable(circles.getChildAt(1).findViewById(R.id.btn_que_circle)));

        page.findViewById(R.id.btn_report).performClick();
        // The report dialog offers an answer report, which opens a second dialog asking for a
        // remark.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_report_answer).performClick();
        Dialog remark = ShadowDialog.getLatestDialog();
        int shown = ShadowToast.shownToastCount();
        remark.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please enter your remark.", toastAfter(shown));
        ((EditText) remark.findViewById(R.id.txt_message)).setText("The key says 14");
        remark.findViewById(R.id.btn_submit).performClick();
        assertTrue(Stand.waitFor(() -> !remark.isShowing()));
        // The older screen confirms with an alert instead of a toast.
        assertEquals("Your report has been submitted successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Db.Report r = lastReport();
        assertEquals(103, r.exam_id);
        assertEquals(1, r.que_id);
        assertEquals(1, r.rpt_type);
        assertEquals("The key says 14", r.message);
    }

    @Test
    public void olderSolutionScreenKeepsItsQuestionsWhenTheSystemRecreatesIt() {
        ActivityController<SolutionActivity> a = Robolectric.buildActivity(SolutionActivity.class,
                new Intent(app, SolutionActivity.class).putExtra("exam_id", "103")).setup();
        assertTrue(Stand.waitFor(() -> a.get().findViewById(R.id.layout_container).isShown()));
        a.recreate();
        assertTrue(Stand.waitFor(() -> a.get().findViewById(R.id.layout_container).isShown()));
        // After recreation, question 1's page must again have its key option checked.
        assertTrue(((RadioButton) page(a.get().findViewById(R.id.solution_viewpager), "1:").findViewById(R.id.rb_option_2)).isChecked());
    }

    private static View page(ViewPager pager, String number) {
        // Only pages currently attached to the pager are searched, matched on their "n:" number
        // label.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            if (((TextView) p.findViewById(R.id.txt_question_number)).getText().toString().equals(number)) return p;
        }
        throw new AssertionError("no page " + number);
    }

    @Test
    public void feedbackAfterASubmitNeedsARatingAndIsStoredThenTheDashboard() {
        Activity sol = solution("110", true);                                 // as TestExamNewActivity opens it
        // With go_to_feedback, home opens FeedbackActivity with the exam id instead of the
        // dashboard.
        sol.findViewById(R.id.btn_home).performClick();
        Intent next = shadowOf(sol).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("110", next.getStringExtra("exam_id"));

        Activity f = Robolectric.buildActivity(FeedbackActivity.class, next).setup().get();
        // The stored rating is read first, to prove that a send without stars leaves it unchanged.
        int shown = ShadowToast.shownToastCount(), rating = Db.exam(110).rating;
        f.findViewById(R.id.btn_send).performClick();
        assertEquals("Please rate the test.", toastAfter(shown));
        assertEquals(rating, Db.exam(110).rating);
        assertFalse(f.isFinishing());

        ((RatingBar) f.findViewById(R.id.rating_bar)).setRating(4);
        ((EditText) f.findViewById(R.id.txt_comment)).setText("Good questions ");
        f.findViewById(R.id.btn_send).performClick();
        assertTrue(Stand.waitFor(f::isFinishing));
        assertEquals(DashboardActivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, Db.exam(110).rating);
        // The trailing space typed into the comment is trimmed before it is stored.
        assertEquals("Good questions", Db.exam(110).rating_msg);
    }
}
