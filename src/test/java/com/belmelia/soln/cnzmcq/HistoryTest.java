/*
 * Robolectric tests that drive the history, bookmark-subject, chapter-bookmark and older history
 * screens against the stub server's in-memory Db. Each test logs a seeded user in through Stand,
 * builds an activity, waits with Stand.waitFor for its asynchronous load, and compares the
 * rendered rows with expectations the helpers compute straight from Db. Tests that change Db do it
 * under StubServer.LOCK and record every exam or bookmark they add or remove in the list fields.
 * The @After method then undoes those changes, so later tests see the seeded data.
 */
package com.belmelia.soln.cnzmcq;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.activity.BookmarksActivity;
import com.belmelia.soln.cnzmcq.activity.HistoryActivity;
import com.belmelia.soln.cnzmcq.activity.HistoryNewActivity;
import com.belmelia.soln.cnzmcq.activity.SolutionNewActivity;
import com.belmelia.soln.cnzmcq.activity.SubjectPercentActivity;
import com.belmelia.soln.cnzmcq.activity.TestExamNewActivity;
import com.belmelia.soln.cnzmcq.model.HistoryModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import io.github.kexanie.library.MathView;
import server.Db;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History and bookmarks: the history/bookmarks screen, a subject's bookmark completion, a chapter's bookmarks, the older history screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Returned by Stand.start for each test; used to build intents and to clear the intents
     * started before a screen opens.
     */
    private Application app;
    /**
     * Exams created by addExam, taken out of Db.exams in restore.
     */
    private final List<Db.Exam> addedExams = new ArrayList<>();
    /**
     * Bookmarks this test took out (put back in restore) and bookmarks it added (toggled off in
     * restore).
     */
    private final List<Db.Mark> removedMarks = new ArrayList<>(), addedMarks = new ArrayList<>();

    @Before
    public void setUp() {
        app = Stand.start();
    }

    @After
    public void restore() {
        // Holding the lock keeps the stub server from reading Db while the lists are put back.
        synchronized (StubServer.LOCK) {
            Db.exams.removeAll(addedExams);
            // The mark is toggled off only if it is still present, because a test may already have
            // removed it through the screen, as the last-bookmark test does with its only
            // bookmark.
            for (Db.Mark m : addedMarks) if (Db.has(Db.bookmarks, m.user_id, m.id)) Db.toggle(Db.bookmarks, m.user_id, m.id);
            // A removed mark goes back only if absent, so a bookmark re-added some other way is
            // not listed twice.
            for (Db.Mark m : removedMarks) if (!Db.has(Db.bookmarks, m.user_id, m.id)) Db.bookmarks.add(m);
        }
    }

    @Test
    public void historyTabShowsExamsOpensSolutionOrResumesAndBookmarksTabListsSubjects() {
        Db.User asha = user("asha@example.com");
        // Guarantees at least one unsubmitted exam, so the loop below finds a Resume row; without
        // one, open would stay null when it is clicked.
        if (examsOf(asha).stream().allMatch(e -> e.submitted)) addExam(asha, 2, 1, false);
        Stand.login(asha.email, "asha123");
        // Drops intents from earlier screens, so the checks below see only what this screen
        // starts.
        shadowOf(app).clearNextStartedActivities();
        Activity history = Robolectric.buildActivity(HistoryNewActivity.class).setup().get();
        TabLayout tabs = history.findViewById(R.id.tab_layout);
        assertEquals("Bookmarks", tabs.getTabAt(0).getText().toString());
        assertEquals("Tests", tabs.getTabAt(1).getText().toString());

        ListView subjects = history.findViewById(R.id.txt_subjects);
        List<String> marked = markedSubjects(asha);
        // The Bookmarks tab shows first: one row per subject holding a bookmark, in catalogue
        // order.
        assertTrue(Stand.waitFor(() -> subjects.getAdapter() != null && subjects.getChildCount() == marked.size()));
        for (int i = 0; i < marked.size(); i++) assertEquals(marked.get(i), text(subjects.getChildAt(i), R.id.txt_bookmrksubject_name));

        tabs.getTabAt(1).select();
        ListView list = history.findViewById(R.id.txt_history);
        List<Db.Exam> mine = examsOf(asha);
        // The adapter must hold every exam, but the loop below checks only the rows laid out,
        // pairing child i with exam i in newest-first order.
        assertTrue(Stand.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == mine.size()));
        View done = null, open = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            Db.Exam e = mine.get(i);
            Db.Test t = Db.test(e.test_id);
            assertEquals(Db.subject(t.subject_id).name, text(row, R.id.txt_subject));
            assertEquals(t.name + " - Level " + t.level, text(row, R.id.txt_test_name));
            // A submitted exam reads Pass or Fail as Db.passed decides; an unsubmitted one reads
            // Resume.
            assertEquals(e.submitted ? (Db.passed(e) ? "Pass" : "Fail") : "Resume", text(row, R.id.txt_status));
            if (e.submitted) {
                // Marks are formatted with the app's own formatFloat through mark(), so the check
                // does not depend on how decimals print.
                assertEquals(mark(e.obtained_mark) + "/" + mark(Db.totalMark(t)), text(row, R.id.txt_marks));
                assertTrue(text(row, R.id.txt_end_time).startsWith("Submitted "));
                assertFalse(row.findViewById(R.id.layout_start).isShown());
                if (done == null) done = row;
            } else {
                assertTrue(text(row, R.id.txt_start_time).startsWith("Started "));
                assertFalse(row.findViewById(R.id.layout_marks).isShown());
                if (open == null) open = row;
            }
        }

        done.findViewById(R.id.layout_container).performClick();
        Intent solution = shadowOf(history).getNextStartedActivity();
        assertEquals(SolutionNewActivity.class.getName(), solution.getComponent().getClassName());
        // The list has not scrolled, so the child index is also the exam's position in mine.
        assertEquals(String.valueOf(mine.get(list.indexOfChild(done)).id), solution.getStringExtra("exam_id"));

        open.findViewById(R.id.layout_start).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you sure to resume test.?", shadowOf(ask).getMessage().toString());
        // Declining the resume prompt must start nothing and keep the screen open.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs posted main-looper work, so a start or finish triggered by the button would already
        // show.
        idle();
        assertNull(shadowOf(history).getNextStartedActivity());
        assertFalse(history.isFinishing());
        open.findViewById(R.id.layout_start).performClick();
        ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Accepting opens the exam screen for that exam and closes history.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent resume = shadowOf(history).getNextStartedActivity();
        assertEquals(TestExamNewActivity.class.getName(), resume.getComponent().getClassName());
        assertEquals(String.valueOf(mine.get(list.indexOfChild(open)).id), resume.getStringExtra("exam_id"));
        assertTrue(history.isFinishing());
    }

    @Test
    public void historyPagesAsTheListScrolls() {
        Db.User priya = user("priya@example.com");
        // Eleven new exams, one to eleven minutes old, give more than a first page of ten rows.
        for (int i = 0; i < 11; i++) addExam(priya, 1, i + 1, true);
        int total = examsOf(priya).size();
        Stand.login(priya.email, "priya123");
        Activity history = Robolectric.buildActivity(HistoryNewActivity.class).setup().get();
        ((TabLayout) history.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ListView list = history.findViewById(R.id.txt_history);
        // The first load stops at ten rows even though more exist.
        assertTrue(Stand.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10));
        // Selecting row 9, the last of the first page, is expected to load the remaining exams.
        list.setSelection(9);
        assertTrue(Stand.waitFor(() -> list.getAdapter().getCount() == total));
        // Reaching the end once everything is loaded must not fetch again or duplicate rows, so
        // after a second of looper time the count is still total.
        list.setSelection(total - 1);
        settle(1000);
        assertEquals(total, list.getAdapter().getCount());
        List<Db.Exam> mine = examsOf(priya);
        // Row order must match examsOf, checked by the exam id each HistoryModel carries.
        for (int i = 0; i < total; i++)
            assertEquals(String.valueOf(mine.get(i).id), ((HistoryModel) list.getAdapter().getItem(i)).exam_id);
    }

    @Test
    public void aResumableRowScrolledIntoAFinishedRowsViewOpensNoSolution() {
        Db.User priya = user("priya@example.com");
        // Six submitted exams one to six minutes old, and one unsubmitted exam started thirty
        // minutes ago, so the resumable exam sorts below the newer submitted ones.
        for (int i = 0; i < 6; i++) addExam(priya, 1, i + 1, true);
        addExam(priya, 2, 30, false);
        Stand.login(priya.email, "priya123");
        shadowOf(app).clearNextStartedActivities();
        Activity history = Robolectric.buildActivity(HistoryNewActivity.class).setup().get();
        ((TabLayout) history.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ListView list = history.findViewById(R.id.txt_history);
        List<Db.Exam> mine = examsOf(priya);
        assertTrue(Stand.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == mine.size()));
        int open = 0;
        while (mine.get(open).submitted) open++;
        assertTrue("the resumable row starts off screen", open > list.getLastVisiblePosition());
        // scrolled the way a finger does, so rows that leave the top are reused for those that come in
        for (int i = 0; i < 50 && open > list.getLastVisiblePosition(); i++) {
            // Each step moves half a row and idles for layout; fifty steps bound the loop if the
            // row never comes into view.
            list.scrollListBy(list.getChildAt(0).getHeight() / 2);
            idle();
        }
        // Child views are indexed from the first visible position, so the list position is shifted
        // to find the row.
        View row = list.getChildAt(open - list.getFirstVisiblePosition());
        assertEquals("Resume", text(row, R.id.txt_status));
        row.findViewById(R.id.layout_container).performClick();
        // A click on the row's container must start nothing, even if the view was recycled from a
        // submitted row.
        assertNull(shadowOf(history).getNextStartedActivity());
    }

    @Test
    public void subjectCompletionShowsChaptersWithBookmarksAndOpensOne() {
        Db.User asha = user("asha@example.com");
        Stand.login(asha.email, "asha123");
        shadowOf(app).clearNextStartedActivities();
        Db.Subject maths = Db.subject(1);
        Activity screen = Robolectric.buildActivity(SubjectPercentActivity.class, new Intent(app, SubjectPercentActivity.class)
                .putExtra("subject_id", String.valueOf(maths.id)).putExtra("subject_name", maths.name)).setup().get();
        // The container becomes visible once the subject's data has loaded.
        assertTrue(Stand.waitFor(() -> screen.findViewById(R.id.layout_container).isShown()));
        assertEquals(maths.name, text(screen, R.id.txt_subject_name));
        // Passing chapter 0 is ignored because subjectId is positive, so this counts every
        // question of the subject.
        long[] all = counts(asha, maths.id, 0);
        // The header percentage is answered over total questions, rounded to one decimal by pct.
        assertEquals(pct(all) + "%", text(screen, R.id.txt_total_percent));
        ListView list = screen.findViewById(R.id.txt_chapters);
        // Only chapters with a bookmark are listed, ordered by order_by.
        List<Db.Chapter> chapters = markedChapters(asha, maths.id);
        assertTrue(Stand.waitFor(() -> list.getChildCount() == chapters.size()));
        for (int i = 0; i < chapters.size(); i++) {
            View row = list.getChildAt(i);
            long[] c = counts(asha, 0, chapters.get(i).id);
            assertEquals(chapters.get(i).name, text(row, R.id.txt_name));
            assertEquals(pct(c) + "%", text(row, R.id.txt_percent));
            // Each row reads Attempted answered/total, e.g. Attempted 2/5 for five questions with
            // two answered.
            assertEquals("Attempted " + c[1] + "/" + c[0], text(row, R.id.txt_attempted));
        }
        list.getChildAt(0).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(BookmarksActivity.class.getName(), open.getComponent().getClassName());
        // The chapter id travels under the test_id extra, which is also how chapterIntent opens
        // the bookmarks screen.
        assertEquals(String.valueOf(chapters.get(0).id), open.getStringExtra("test_id"));
        assertEquals(maths.name, open.getStringExtra("subject_name"));
        assertEquals(chapters.get(0).name, open.getStringExtra("chapter_name"));

        // searching by a part of a chapter's name keeps the chapters whose names hold it
        String part = chapters.get(0).name.substring(0, 3).toLowerCase();
        AutoCompleteTextView search = screen.findViewById(R.id.txt_search);
        search.setText(part);
        // The IME search action applies the filter, and the adapter then holds only chapters whose
        // names contain the part.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(chapters.stream().filter(c -> c.name.toLowerCase().contains(part)).count(), list.getAdapter().getCount());
    }

    @Test
    public void chapterBookmarksListQuestionsWithAnswersAndRemovingOneTakesItOff() {
        Db.User asha = user("asha@example.com");
        Stand.login(asha.email, "asha123");
        Db.Chapter algebra = Db.chapter(1);
        synchronized (StubServer.LOCK) {
            // Each bookmark this test adds is recorded, so restore toggles it off again.
            for (long id : new long[]{2, 3}) // the seeded ones, should another test have taken them off
                if (!Db.has(Db.bookmarks, asha.id, id)) {
                    Db.toggle(Db.bookmarks, asha.id, id);
                    addedMarks.add(markOf(asha, id));
                }
        }
        // Computed after the bookmarks are ensured, so it includes questions 2 and 3 when they
        // belong to chapter 1.
        List<Db.Question> marked = marked(asha, algebra.id);
        Activity screen = Robolectric.buildActivity(BookmarksActivity.class, chapterIntent(algebra)).setup().get();
        ListView list = screen.findViewById(R.id.bookmark_list);
        assertTrue(Stand.waitFor(() -> screen.findViewById(R.id.layout_container).isShown() && list.getChildCount() == marked.size()));
        assertEquals("Mathematics", text(screen, R.id.lbl_subject));
        assertEquals(algebra.name, text(screen, R.id.lbl_chapter));
        for (int i = 0; i < marked.size(); i++) {
            View row = list.getChildAt(i);
            Db.Question q = marked.get(i);
            // Rows are numbered from 1 with a trailing dot.
            assertEquals((i + 1) + ".", text(row, R.id.que_sr_no));
            // Only the end of the MathView text is compared with the question's HTML.
            assertTrue(((MathView) row.findViewById(R.id.txt_question)).getText().endsWith(StubServer.html(q.que)));
            int[] answers = {R.id.txt_answer_1, R.id.txt_answer_2, R.id.txt_answer_3, R.id.txt_answer_4, R.id.txt_answer_5};
            int[] marks = {R.id.sw_option_1, R.id.sw_option_2, R.id.sw_option_3, R.id.sw_option_4, R.id.sw_option_5};
            for (int k = 0; k < 5; k++) {
                // Five option slots exist; slot k is shown only when the question has more than k
                // options.
                assertEquals(k < q.options.size(), row.findViewById(answers[k]).isShown());
                if (k < q.options.size())
                    assertTrue(((MathView) row.findViewById(answers[k])).getText().endsWith(q.op(k + 1)));
                // The drawable's resource id tells whether the slot shows the correct-answer icon
                // or the default one.
                int res = shadowOf(((ImageView) row.findViewById(marks[k])).getDrawable()).getCreatedFromResId();
                // q.correct holds 1-based option numbers, hence k + 1.
                assertEquals(q.correct.contains(k + 1) ? R.drawable.sol_correct_ans : R.drawable.sol_default_ans, res);
            }
            assertTrue(((MathView) row.findViewById(R.id.txt_explanation)).getText().endsWith(StubServer.html(q.explanation)));
        }

        Db.Question first = marked.get(0);
        // The mark must be looked up before the screen removes it, since markOf returns null
        // afterwards; a mark this test added is skipped because restore already handles it.
        if (!addedMarks.contains(markOf(asha, first.id))) removedMarks.add(markOf(asha, first.id));
        // Sends a real down and up touch pair instead of performClick.
        touch(list.getChildAt(0).findViewById(R.id.layout_btn_bookmark));
        assertEquals("Bookmark removed.", Stand.toast());
        assertFalse(Db.has(Db.bookmarks, asha.id, first.id));
        // The removed row disappears and the next bookmarked question moves to the top.
        assertTrue(Stand.waitFor(() -> list.getChildCount() == marked.size() - 1));
        assertTrue(((MathView) list.getChildAt(0).findViewById(R.id.txt_question)).getText().endsWith(StubServer.html(marked.get(1).que)));
        // With bookmarks still left in the chapter, the screen stays open.
        assertFalse(screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void reportingABookmarkedQuestionNeedsAReason() {
        Db.User asha = user("asha@example.com");
        Stand.login(asha.email, "asha123");
        Db.Chapter algebra = Db.chapter(1);
        Activity screen = Robolectric.buildActivity(BookmarksActivity.class, chapterIntent(algebra)).setup().get();
        ListView list = screen.findViewById(R.id.bookmark_list);
        assertTrue(Stand.waitFor(() -> list.getChildCount() > 0));
        long queId = marked(asha, algebra.id).get(0).id;
        // Report count before the form, to prove a rejected submit adds nothing.
        int reports = Db.reports.size();

        touch(list.getChildAt(0).findViewById(R.id.layout_btn_report));
        Dialog form = ShadowDialog.getLatestDialog();
        EditText message = form.findViewById(R.id.txt_message);
        message.setText("Option 2 looks wrongs");
        // Lets posted work run before focusing the field, so the key event below reaches it.
        shadowOf(Looper.getMainLooper()).idle();
        message.requestFocus();
        message.setSelection(message.length());
        // With the cursor at the end, a DEL key sent through the dialog deletes the trailing s.
        form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("a key typed in the form reaches the message", "Option 2 looks wrong", message.getText().toString());
        // Submitting without choosing a subject shows a toast, stores no report and keeps the form
        // open.
        form.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please select report subject.", Stand.toast());
        assertEquals(reports, Db.reports.size());
        assertTrue(form.isShowing());

        // Choosing this option lets the submit go through; it is stored as the subjects string
        // asserted below.
        form.findViewById(R.id.IA_layout).performClick();
        form.findViewById(R.id.btn_submit).performClick();
        assertTrue(Stand.waitFor(() -> !form.isShowing()));
        assertEquals("Your report has been submitted successfully.", Stand.toast());
        Db.Report r = Db.reports.get(Db.reports.size() - 1);
        assertEquals(asha.id, r.user_id);
        assertEquals(queId, r.que_id);
        assertEquals("3|", r.subjects);
        assertEquals("Option 2 looks wrong", r.message);
    }

    @Test
    public void removingAChaptersLastBookmarkClosesItsScreensAndUpdatesTheTab() {
        Db.User priya = user("priya@example.com");
        Db.Question optics = Db.question(14);
        synchronized (StubServer.LOCK) {
            // Iterates over a copy because marks are removed from Db.bookmarks inside the loop.
            for (Db.Mark m : new ArrayList<>(Db.bookmarks)) if (m.user_id == priya.id) {
                Db.bookmarks.remove(m);
                removedMarks.add(m);
            }
            // With every other bookmark of the user gone, question 14 becomes the only one, so
            // there is exactly one subject and one chapter.
            Db.toggle(Db.bookmarks, priya.id, optics.id);
            addedMarks.add(markOf(priya, optics.id));
        }
        Stand.login(priya.email, "priya123");
        // The controller is kept to drive the host's pause and resume later.
        ActivityController<HistoryNewActivity> host = Robolectric.buildActivity(HistoryNewActivity.class).setup();
        ListView subjects = host.get().findViewById(R.id.txt_subjects);
        assertTrue(Stand.waitFor(() -> subjects.getChildCount() == 1));
        assertEquals("Physics", text(subjects.getChildAt(0), R.id.txt_bookmrksubject_name));
        subjects.getChildAt(0).findViewById(R.id.subject_layout).performClick();
        Intent subjectIntent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals("2", subjectIntent.getStringExtra("subject_id"));

        ActivityController<SubjectPercentActivity> subject = Robolectric.buildActivity(SubjectPercentActivity.class, subjectIntent).setup();
        ListView chapters = subject.get().findViewById(R.id.txt_chapters);
        assertTrue(Stand.waitFor(() -> chapters.getChildCount() == 1));
        chapters.getChildAt(0).performClick();
        Intent chapterIntent = shadowOf(subject.get()).getNextStartedActivity();
        // Stopping the subject screen stands for it being covered by the bookmarks screen.
        subject.pause().stop();

        Activity bookmarks = Robolectric.buildActivity(BookmarksActivity.class, chapterIntent).setup().get();
        ListView list = bookmarks.findViewById(R.id.bookmark_list);
        assertTrue(Stand.waitFor(() -> list.getChildCount() == 1));
        touch(list.getChildAt(0).findViewById(R.id.layout_btn_bookmark));
        assertEquals("Bookmark removed.", Stand.toast());
        // Removing the chapter's last bookmark closes the bookmarks screen at once.
        assertTrue(bookmarks.isFinishing());
        assertFalse(Db.has(Db.bookmarks, priya.id, optics.id));

        // On coming back, the subject screen reloads, finds no chapters and closes.
        subject.restart().resume();
        assertTrue(Stand.waitFor(() -> subject.get().isFinishing()));
        // Resuming the host reloads the Bookmarks tab, which is now empty.
        host.pause().resume();
        assertTrue(Stand.waitFor(() -> subjects.getAdapter().getCount() == 0));
    }

    @Test
    public void aSubjectScreenLeftBeforeItsLoadFailsShowsNoDialog() {
        Stand.login("asha@example.com", "asha123");
        Dialog loading;
        // While this thread holds the lock the server's answer cannot complete, so the screen is
        // finished before its load for an unknown subject returns.
        synchronized (StubServer.LOCK) {   // the answer waits until the screen is left
            Activity screen = Robolectric.buildActivity(SubjectPercentActivity.class, new Intent(app, SubjectPercentActivity.class)
                    .putExtra("subject_id", "999").putExtra("subject_name", "Unknown")).setup().get();
            // The loading dialog shown while the load is pending.
            loading = ShadowDialog.getLatestDialog();
            screen.finish();
        }
        assertTrue(Stand.waitFor(() -> !loading.isShowing()));
        // Once the load ends, the loading dialog is hidden and no newer dialog has been shown.
        assertEquals(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void screensOpenedWithoutTheirIdCloseAtOnce() {
        Stand.login("asha@example.com", "asha123");
        // Without a subject_id extra the subject screen finishes during setup; an empty test_id
        // does the same for the bookmarks screen.
        assertTrue(Robolectric.buildActivity(SubjectPercentActivity.class, new Intent(app, SubjectPercentActivity.class)
                .putExtra("subject_name", "Mathematics")).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(BookmarksActivity.class, new Intent(app, BookmarksActivity.class)
                .putExtra("test_id", "")).setup().get().isFinishing());
    }

    @Test
    public void openingTheHistoryAgainClosesTheOneStillOpenEvenAfterAnEarlierOneWasLeft() {
        Stand.login("asha@example.com", "asha123");
        // The first instance goes through its whole lifecycle and is destroyed.
        Robolectric.buildActivity(HistoryNewActivity.class).setup().pause().stop().destroy();
        HistoryNewActivity open = Robolectric.buildActivity(HistoryNewActivity.class).setup().get();
        // Opening a third history screen must finish the second, still open, even though the
        // destroyed first came before it.
        Robolectric.buildActivity(HistoryNewActivity.class).setup();
        assertTrue(open.isFinishing());
    }

    @Test
    public void olderHistoryScreenListsTheSameExams() {
        Db.User asha = user("asha@example.com");
        Stand.login(asha.email, "asha123");
        shadowOf(app).clearNextStartedActivities();
        Activity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.txt_history);
        List<Db.Exam> mine = examsOf(asha);
        assertTrue(Stand.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == mine.size()));
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals(Db.subject(Db.test(mine.get(i).test_id).subject_id).name, text(list.getChildAt(i), R.id.txt_subject));
        int done = 0;
        while (!mine.get(done).submitted) done++;
        list.getChildAt(done).findViewById(R.id.layout_container).performClick();
        Intent solution = shadowOf(history).getNextStartedActivity();
        assertEquals(SolutionNewActivity.class.getName(), solution.getComponent().getClassName());
        assertEquals(String.valueOf(mine.get(done).id), solution.getStringExtra("exam_id"));
        // The cancel button closes the older history screen.
        history.findViewById(R.id.btn_cancel).performClick();
        assertTrue(history.isFinishing());
    }

    // ---- helpers ----

    /** An exam of the test for the user, started some minutes ago; taken out again after the test. */
    private void addExam(Db.User u, long testId, int minutesAgo, boolean submitted) {
        // Db.exams is shared with the stub server, hence the lock.
        synchronized (StubServer.LOCK) {
            Db.Exam e = new Db.Exam();
            e.id = Db.newExamId();
            e.user_id = u.id;
            e.test_id = testId;
            // Start time counts back from Db.now(), e.g. minutesAgo 2 gives now minus 120000 ms.
            e.start = Db.now() - minutesAgo * 60000L;
            // A submitted exam ends one second after it started; an open one keeps submit 0, so
            // its sort key in examsOf is its start.
            e.submit = submitted ? e.start + 1000 : 0;
            e.started = true;
            e.submitted = submitted;
            Db.exams.add(e);
            addedExams.add(e);
        }
    }

    /** Runs the main looper for a while, for work that should not change anything. */
    private static void settle(long ms) {
        // Uses wall-clock time; the condition becomes true only once the time has passed, so
        // waitFor keeps the looper running until then.
        long end = System.currentTimeMillis() + ms;
        Stand.waitFor(() -> System.currentTimeMillis() > end);
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Db.User user(String email) {
        // Throws NoSuchElementException if no seeded user has that email.
        return Db.users.stream().filter(u -> u.email.equals(email)).findFirst().get();
    }

    /** The user's exams as history lists them: newest first. */
    private static List<Db.Exam> examsOf(Db.User u) {
        List<Db.Exam> r = new ArrayList<>();
        for (Db.Exam e : Db.exams) if (e.user_id == u.id) r.add(e);
        // Orders by the later of start and submit, newest first, breaking ties by the larger id;
        // e.g. start 50 with submit 150 (key 150) comes before start 100 with submit 0 (key 100).
        r.sort((a, b) -> a.id == b.id ? 0 : Math.max(b.start, b.submit) != Math.max(a.start, a.submit)
                ? Long.compare(Math.max(b.start, b.submit), Math.max(a.start, a.submit)) : Long.compare(b.id, a.id));
        return r;
    }

    /** Names of the subjects in which the user holds a bookmark, in catalogue order. */
    private static List<String> markedSubjects(Db.User u) {
        List<String> r = new ArrayList<>();
        for (Db.Subject s : Db.subjects)
            for (Db.Question q : Db.questions)
                if (Db.chapter(q.chapter_id).subject_id == s.id && Db.has(Db.bookmarks, u.id, q.id)) {
                    r.add(s.name);
                    break;
                }
        return r;
    }

    private static Intent chapterIntent(Db.Chapter ch) {
        // The chapter id goes under the test_id extra, the key the bookmarks screen reads.
        return new Intent(RuntimeEnvironment.getApplication(), BookmarksActivity.class).putExtra("test_id", String.valueOf(ch.id))
                .putExtra("subject_name", Db.subject(ch.subject_id).name).putExtra("chapter_name", ch.name);
    }

    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at (1,1) with the same timestamp, so the view handles a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static Db.Mark markOf(Db.User u, long queId) {
        for (Db.Mark m : Db.bookmarks) if (m.user_id == u.id && m.id == queId) return m;
        // Null when the user has no bookmark on that question.
        return null;
    }

    /** The user's bookmarked questions of a chapter, in catalogue order. */
    private static List<Db.Question> marked(Db.User u, long chapterId) {
        List<Db.Question> r = new ArrayList<>();
        for (Db.Question q : Db.questions) if (q.chapter_id == chapterId && Db.has(Db.bookmarks, u.id, q.id)) r.add(q);
        return r;
    }

    /** Chapters of a subject in which the user holds a bookmark, in chapter order. */
    private static List<Db.Chapter> markedChapters(Db.User u, long subjectId) {
        List<Db.Chapter> r = new ArrayList<>();
        for (Db.Chapter ch : Db.chapters) if (ch.subject_id == subjectId && !marked(u, ch.id).isEmpty()) r.add(ch);
        // List.sort is stable, so chapters with equal order_by keep their Db.chapters order.
        r.sort((a, b) -> Integer.compare(a.order_by, b.order_by));
        return r;
    }

    /** {questions, answered by the user} of a subject (subjectId > 0) or a chapter. */
    private static long[] counts(Db.User u, long subjectId, long chapterId) {
        long[] r = new long[2];
        for (Db.Question q : Db.questions) {
            // A positive subjectId selects questions by their chapter's subject; otherwise
            // questions of chapterId are counted.
            if (subjectId > 0 ? Db.chapter(q.chapter_id).subject_id != subjectId : q.chapter_id != chapterId) continue;
            r[0]++;
            for (Db.Exam e : Db.exams) {
                Db.QState st = e.qs.get(q.id);
                // A question counts as answered when any of the user's exams holds a non-empty
                // answer for it, submitted or not; the break counts it only once, e.g. four
                // questions with two answered give {4, 2}.
                if (e.user_id == u.id && st != null && !st.answer.isEmpty()) {
                    r[1]++;
                    break;
                }
            }
        }
        return r;
    }

    private static String pct(long[] c) {
        // Rounds to one decimal: {3, 1} gives 1000 / 3 = 333.3, rounded to 333, then 33.3; a
        // chapter with no questions gives 0.
        return mark(c[0] == 0 ? 0 : Math.round(c[1] * 1000.0 / c[0]) / 10.0);
    }

    private static String mark(double v) {
        // Formats through the app's own helper, so expected strings match what the screens print.
        return com.belmelia.soln.cnzmcq.other.Utilities.formatFloat((float) v);
    }

    private static String text(View row, int id) {
        // Assumes the view with that id is a TextView; anything else fails with
        // ClassCastException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
