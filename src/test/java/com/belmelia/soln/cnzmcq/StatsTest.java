/*
 * End-to-end Robolectric tests of the statistics screens. setUp seeds Db with the Quill family,
 * five pupils without a city and the family's exams, and only then logs in as Ira. tearDown drops
 * every seeded object kept in added, and every comparison row from server.StatsApi that involves
 * an id of 9001 or above. Helpers read views by id, turn pager positions into fragment views, and
 * imitate gestures such as a pull, a search key and a scroll to the end. Stand.waitFor idles the
 * main looper until each asynchronous load shows. settle idles for a fixed time, so the tests can
 * check that no late reply changes the screen.
 */
package com.belmelia.soln.cnzmcq;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.activity.CatchUpActivity;
import com.belmelia.soln.cnzmcq.activity.CityChartActivity;
import com.belmelia.soln.cnzmcq.activity.CitySearchActivity;
import com.belmelia.soln.cnzmcq.activity.DashboardActivity;
import com.belmelia.soln.cnzmcq.activity.FullImageActivity;
import com.belmelia.soln.cnzmcq.activity.StatSubjectAddActivity;
import com.belmelia.soln.cnzmcq.activity.ViewProfileActivity;
import com.belmelia.soln.cnzmcq.fragment.StatisticsNewFragment;
import com.belmelia.soln.cnzmcq.other.HttpManager;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.github.mikephil.charting.charts.PieChart;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import server.Db;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Statistics, comparing with chosen students, students per city, the leaderboard, another student's profile and the
 * city chart with its catch-up list. Each test adds its own students (the Quill family in Nagpur, whose exams are all
 * right) and five students with no exam, so the ranks, percentages and counts below can be checked by hand:
 * Ira gave Algebra Basics (5 questions), Trigonometry Drill (3), Motion (3) and Journal Basics (3) twice each: 28
 * correct answers, Mathematics 2 of 3 tests (66.7%), 8 of its 10 questions (80%). Om gave Algebra Basics twice,
 * Motion and Journal Basics: 16 correct answers, Mathematics 1 of 3 (33.3%), best score 10. Tara gave none. No seeded
 * student has more than 9 correct answers, so Ira ranks #1 and Om #2; Nagpur has 3 students.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    /**
     * All seeded user ids are 9001 or more, which lets tearDown tell test rows from seeded ones.
     * NAGPUR reuses 9001, but as a city id.
     */
    static final long IRA = 9001, OM = 9002, TARA = 9003, NAGPUR = 9001;
    private Application app;
    /**
     * Users, cities and exams share this one list. Each Db list removes whatever of them it holds.
     */
    private final List<Object> added = new ArrayList<>();

    @Before
    public void setUp() {
        app = Stand.start();
        Db.City city = new Db.City();
        city.id = NAGPUR;
        city.name = "Nagpur";
        Db.cities.add(city);
        added.add(city);
        user(IRA, "Ira", "Quill", NAGPUR, "");
        user(OM, "Om", "Quill", NAGPUR, "om.png");
        user(TARA, "Tara", "Quill", NAGPUR, "");
        // The pupils get ids 9101 to 9105 and city 0, and no exams. They add users without adding
        // to Nagpur's count.
        for (int i = 1; i <= 5; i++) user(9100 + i, "Pupil", "No" + i, 0, "");
        // Ira gives tests 1, 2, 4 and 6 twice each, which makes 8 exams.
        for (long test : new long[]{1, 1, 2, 2, 4, 4, 6, 6}) exam(IRA, test);
        for (long test : new long[]{1, 1, 4, 6}) exam(OM, test);
        // The login comes after seeding, so every count the app fetches already includes the test
        // users.
        Stand.login("ira@stats.example", "ira123");
    }

    @After
    public void tearDown() throws Exception {
        Db.users.removeAll(added);
        Db.cities.removeAll(added);
        Db.exams.removeAll(added);
        List<?> picks = picksList();
        // Any pick made by a test user, or naming one as the student, is dropped. Picks between
        // seeded users stay. Without this, Om could remain chosen in the next test.
        picks.removeIf(p -> num(p, "user_id") >= IRA || num(p, "student_id") >= IRA);
    }

    private void user(long id, String first, String last, long city, String avtar) {
        Db.User u = new Db.User();
        u.id = id;
        u.first_name = first;
        u.last_name = last;
        u.email = first.toLowerCase() + (id > 9100 ? id : "") + "@stats.example";
        // Ira's password is therefore "ira123".
        u.password = first.toLowerCase() + "123";
        u.city_id = city;
        u.main_level_id = 1;
        u.sub_level_id = 11;
        u.avtar = avtar;
        Db.users.add(u);
        added.add(u);
    }

    /** A submitted exam with every answer right. */
    private void exam(long userId, long testId) {
        Db.Exam e = new Db.Exam();
        e.id = Db.newExamId();
        e.user_id = userId;
        e.test_id = testId;
        e.started = e.submitted = true;
        // Five minutes taken, submitted a minute ago: every exam falls inside the last 7 days that
        // the growth graphs show.
        e.time_taken = 300000;
        e.submit = Db.now() - 60000;
        e.start = e.submit - e.time_taken;
        for (Db.Question q : Db.questionsOf(testId)) {
            Db.QState s = new Db.QState();
            // Each question's state holds exactly its correct answers and is marked visited, so
            // every exam is fully right.
            s.answer.addAll(q.correct);
            s.visited = true;
            e.qs.put(q.id, s);
        }
        Db.score(e);
        Db.exams.add(e);
        added.add(e);
    }

    /** The server's comparison lists (StatsApi keeps them beside Db): "user>student@subject". */
    private static Set<String> picks() throws Exception {
        // A TreeSet compares by content, so the result equals a Set.of with the same entries in
        // any order.
        Set<String> r = new TreeSet<>();
        // Only Ira's picks count. "9002@2" means Om chosen for subject 2. Subject 0 is what a
        // leaderboard add stores, as one test below expects.
        for (Object p : picksList()) if (num(p, "user_id") == IRA) r.add(num(p, "student_id") + "@" + num(p, "subject_id"));
        return r;
    }

    private static List<?> picksList() throws Exception {
        // The private static list is read by reflection. tearDown's removeIf works on that same
        // list object.
        Field f = Class.forName("server.StatsApi").getDeclaredField("picks");
        f.setAccessible(true);
        return (List<?>) f.get(null);
    }

    private static long num(Object o, String name) {
        // The cast only works when the field holds a Long. Any other type fails with
        // ClassCastException.
        return (long) field(o, name);
    }

    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Reflection errors become an AssertionError, which fails the test and can be thrown
            // from lambdas without a checked exception.
            throw new AssertionError(e);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // The decor view covers the whole window, so ids outside the content view are found too.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The texts of one id in every child of a container, in order. */
    private static List<String> texts(ViewGroup container, int id) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) r.add(text(container.getChildAt(i), id));
        return r;
    }

    private static View row(ListView list, int position) {
        ListAdapter a = list.getAdapter();
        // The adapter builds a new row for the position without a convertView, so rows that are
        // not on screen can be read as well.
        return a.getView(position, null, list);
    }

    private static List<String> column(ListView list, int id) {
        List<String> r = new ArrayList<>();
        // No adapter gives an empty column. The count is read again on each step because the list
        // may grow while it is read.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) r.add(text(row(list, i), id));
        return r;
    }

    private static int count(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** Scrolls the list to its last row and lays it out, as a fling to the end does. */
    private static void scrollToEnd(ListView list) {
        // Selecting the last row and then measuring and laying out at the list's current size
        // makes the selection take effect without resizing the list.
        list.setSelection(count(list) - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** What a pull on the refresh layout calls. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // The listener the screen set is read from SwipeRefreshLayout's private field and called
        // as a finished pull would.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    private static void search(AutoCompleteTextView box, String text) {
        box.setText(text);
        // The editor action is sent with IME_ACTION_SEARCH, as the keyboard's search key sends it.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static List<String> suggestions(AutoCompleteTextView box, String typed) {
        box.setText(typed);
        // Typing starts the suggestion lookup. If nothing arrives within 10 s, the wait gives up
        // and an empty list comes back.
        Stand.waitFor(() -> box.getAdapter().getCount() > 0);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < box.getAdapter().getCount(); i++) r.add(String.valueOf(box.getAdapter().getItem(i)));
        return r;
    }

    /** The view of a pager's page at a position (its children are not kept in page order). */
    private static View page(ViewPager pager, int position) {
        // instantiateItem gives the fragment for that position, and finishUpdate commits its
        // transaction so the fragment has a view.
        Object item = pager.getAdapter().instantiateItem(pager, position);
        pager.getAdapter().finishUpdate(pager);
        return ((Fragment) item).getView();
    }

    /** The sum of a graph's first line. */
    private static long sum(GraphView graph) {
        long sum = 0;
        // Points with x from 0 to 100 are summed. With all of Ira's 8 exams inside the last week,
        // the statistics growth line sums to 8.
        for (Iterator<? extends DataPointInterface> it = graph.getSeries().get(0).getValues(0, 100); it.hasNext(); ) sum += (long) it.next().getY();
        return sum;
    }

    /** Draws a laid-out view as the screen would (the charts and graphs draw their data). */
    private static void draw(View v) {
        // The bitmap is at least 1 by 1, because a view that was not laid out has zero size and a
        // zero-sized bitmap cannot be created.
        v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /** Lets late answers arrive (for checking that nothing more comes). */
    private static void settle() {
        long end = System.currentTimeMillis() + 1500;
        // The condition ignores the app and turns true after 1.5 s. Until then the main looper
        // keeps being idled, so any reply still on its way is delivered.
        Stand.waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * Tab 2 is statistics and tab 3 the leaderboard. setCurrentItem runs first so the tab's page
     * is built.
     */
    private Fragment tab(DashboardActivity dash, int position) {
        ViewPager pager = dash.findViewById(R.id.fixture_viewPager);
        pager.setCurrentItem(position);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
    }

    private static String dialogText() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no dialog an empty string comes back, so comparisons inside waitFor never hit null.
        return d == null ? "" : shadowOf(d).getMessage().toString();
    }

    // ---------------------------------------------------------------- the statistics tab

    @Test
    public void statisticsTabShowsTestsPercentagesCitiesAndGrowthAndReloadsOnPull() throws Exception {
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        View stats = tab(dash, 2).getView();
        // The container turns visible once the statistics have arrived, and every check below
        // depends on that.
        assertTrue(Stand.waitFor(() -> stats.findViewById(R.id.layout_container).getVisibility() == View.VISIBLE));

        ViewPager subjects = stats.findViewById(R.id.view_page_subject);
        View maths = page(subjects, 0);
        assertEquals("Mathematics (3 tests)", text(maths, R.id.txt_subject_name));
        assertEquals(List.of("You"), texts(maths.findViewById(R.id.txt_bar_name), R.id.txt_name));
        ViewGroup bar = ((ViewGroup) maths.findViewById(R.id.txt_bar_container));
        // Ira gave 2 of the 3 Mathematics tests, so the bar reads 2 and its height is 2/3, about
        // 0.667.
        assertEquals("2", text(bar.getChildAt(0), R.id.txt_tests));
        PercentRelativeLayout.LayoutParams height = (PercentRelativeLayout.LayoutParams) bar.getChildAt(0).findViewById(R.id.progress).getLayoutParams();
        assertEquals(0.667f, height.getPercentLayoutInfo().heightPercent, 0.001f);
        // Moving to page 2 first builds the Accountancy page before it is read.
        subjects.setCurrentItem(2);
        assertEquals("Accountancy (1 test)", text(page(subjects, 2), R.id.txt_subject_name));

        ViewPager overall = stats.findViewById(R.id.view_page_overall);
        assertEquals("66.7%", text(page(overall, 0), R.id.txt_my_percent));
        assertEquals("2/3", text(page(overall, 0), R.id.txt_my_given_total));
        overall.setCurrentItem(1);
        assertEquals("Physics", text(page(overall, 1), R.id.txt_overall_subject));
        // Ira gave Motion, 1 of Physics' 2 tests.
        assertEquals("1/2", text(page(overall, 1), R.id.txt_my_given_total));
        overall.setCurrentItem(0);
        // Three Quill family members live in Nagpur. The pupils have no city and are not counted.
        assertEquals("Nagpur - 3", text(stats, R.id.txt_my_city));
        ViewGroup cities = stats.findViewById(R.id.txt_cities);
        assertEquals("Nagpur", text(cities.getChildAt(0), R.id.txt_city));
        assertEquals("3", text(cities.getChildAt(0), R.id.txt_count));
        ViewGroup progress = stats.findViewById(R.id.subject_stat_lay);
        assertEquals(List.of("Mathematics", "Physics", "Accountancy"), texts(progress, R.id.txt_subject));
        // The 80 is the Mathematics share of questions answered right, from the class comment.
        // Accountancy's one test, Journal Basics, was answered fully, hence 100.
        assertEquals(List.of("80", "60", "100"), texts(progress, R.id.txt_counter));
        assertEquals("Ira's exams over the last 7 days", 8, sum(stats.findViewById(R.id.txt_growth_view)));
        draw(stats);

        // A test-3 exam lifts Mathematics from 2/3 to 3/3, so the reload can be seen after the
        // pull.
        exam(IRA, 3);
        pull(stats.findViewById(R.id.swipe_refresh_layout));
        assertTrue(Stand.waitFor(() -> text(page(overall, 0), R.id.txt_my_given_total).equals("3/3")));
        assertEquals("100%", text(page(overall, 0), R.id.txt_my_percent));
    }

    @Test
    public void statisticsTabFillsWhenTheDashboardIsOpenedWithOtherExtras() {
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(app, DashboardActivity.class).putExtra("source", "shortcut")).setup().get();
        View stats = tab(dash, 2).getView();
        assertTrue(Stand.waitFor(() -> stats.findViewById(R.id.layout_container).getVisibility() == View.VISIBLE));
        settle();
        // Once everything has settled, the loading dialog is closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("66.7%", text(page(stats.findViewById(R.id.view_page_overall), 0), R.id.txt_my_percent));
    }

    @Test
    public void statisticsPagesKeepTheirDataWhenTheSystemRecreatesTheDashboard() {
        ActivityController<DashboardActivity> dash = Robolectric.buildActivity(DashboardActivity.class).setup();
        View before = tab(dash.get(), 2).getView();
        assertTrue(Stand.waitFor(() -> before.findViewById(R.id.layout_container).getVisibility() == View.VISIBLE));
        // recreate destroys the activity and builds a new one. The fragment manager restores the
        // tab, so the restored StatisticsNewFragment is looked up again.
        dash.recreate();
        View stats = null;
        for (Fragment f : dash.get().getSupportFragmentManager().getFragments())
            if (f instanceof StatisticsNewFragment) stats = f.getView();
        // A final copy is needed for the lambda.
        View after = stats;
        assertTrue(Stand.waitFor(() -> after.findViewById(R.id.layout_container).getVisibility() == View.VISIBLE));
        assertEquals("Mathematics (3 tests)", text(page(after.findViewById(R.id.view_page_subject), 0), R.id.txt_subject_name));
        assertEquals("66.7%", text(page(after.findViewById(R.id.view_page_overall), 0), R.id.txt_my_percent));
    }

    // ---------------------------------------------------------------- comparing with chosen students

    @Test
    public void chosenStudentsAreSearchedAddedAndRemovedAndTheOtherTabsFollow() throws Exception {
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        View stats = tab(dash, 2).getView();
        View leader = tab(dash, 3).getView();
        assertTrue(Stand.waitFor(() -> stats.findViewById(R.id.layout_container).getVisibility() == View.VISIBLE));

        ViewPager subjects = stats.findViewById(R.id.view_page_subject);
        subjects.setCurrentItem(1);
        // The add button on the Physics page opens the picker with subject_id "2".
        page(subjects, 1).findViewById(R.id.btn_add_student).performClick();
        Intent open = shadowOf(dash).getNextStartedActivity();
        assertEquals(StatSubjectAddActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("2", open.getStringExtra("subject_id"));
        Activity add = Robolectric.buildActivity(StatSubjectAddActivity.class, open).setup().get();
        ListView list = add.findViewById(R.id.txt_students);
        // The picker's first page holds 10 rows. Ira is not among them, so Om comes first, ranked
        // #2.
        assertTrue(Stand.waitFor(() -> count(list) == 10));
        assertEquals("Om Quill", text(row(list, 0), R.id.txt_student_name));
        assertEquals("#2", text(row(list, 0), R.id.txt_rank_no));
        assertEquals("16 Correct Answers", text(row(list, 0), R.id.txt_best_score));
        scrollToEnd(list);
        // Scrolling to the end loads every user except Ira.
        int others = Db.users.size() - 1;
        assertTrue(Stand.waitFor(() -> count(list) == others));

        AutoCompleteTextView box = add.findViewById(R.id.txt_search);
        // The suggestions also leave out Ira herself.
        assertEquals(List.of("Om Quill", "Tara Quill"), suggestions(box, "Quil"));
        search(box, "quill");
        assertTrue(Stand.waitFor(() -> column(list, R.id.txt_student_name).equals(List.of("Om Quill", "Tara Quill"))));
        // Tara has no exams and so no rank.
        assertEquals("N/A", text(row(list, 1), R.id.txt_rank_no));

        row(list, 0).findViewById(R.id.layout_add_button).performClick();
        assertEquals("Added successfully.", Stand.toast());
        assertEquals("Om for Physics", Set.of(OM + "@2"), picks());
        // The statistics tab goes back to Physics and shows Om's bar beside Ira's.
        assertTrue("the statistics tab reloads on Physics", Stand.waitFor(() -> subjects.getCurrentItem() == 1
                && texts(page(subjects, 1).findViewById(R.id.txt_bar_name), R.id.txt_name).equals(List.of("You", "Om"))));
        // Om gave only Motion in Physics.
        assertEquals("1", text(((ViewGroup) page(subjects, 1).findViewById(R.id.txt_bar_container)).getChildAt(1), R.id.txt_tests));
        assertEquals(List.of("You"), texts(page(subjects, 0).findViewById(R.id.txt_bar_name), R.id.txt_name));
        ListView ledger = leader.findViewById(R.id.txt_ledger);
        // Om's leaderboard row, at position 1, now offers removal.
        assertTrue("the leaderboard reloads", Stand.waitFor(() -> count(ledger) > 1
                && row(ledger, 1).findViewById(R.id.layout_remove).getVisibility() == View.VISIBLE));

        // Om's choice for Mathematics stays when he is removed on the Physics screen
        new HttpManager().executePost(PreferenceHelper.SUBJECT_STUDENT_ADDNEW, new JSONObject().put("token",
                PreferenceHelper.isLogin(add).token).put("subject_id", "1").put("user_id", String.valueOf(OM)).toString());
        search(box, "quill");
        // The search is run again so the list shows Om's new state.
        assertTrue(Stand.waitFor(() -> count(list) == 2));
        row(list, 0).findViewById(R.id.layout_add_button).performClick();
        // The Physics screen's button now removes Om for Physics only. Subject 1 stays.
        assertTrue(Stand.waitFor(() -> Set.of(OM + "@1").equals(picksOrNull())));
        // The page is set again on every poll, because the reload may move the pager.
        assertTrue("Physics, paged to again after the reload, has no Om", Stand.waitFor(() -> {
            subjects.setCurrentItem(1);
            return ((ViewGroup) page(subjects, 1).findViewById(R.id.txt_bar_name)).getChildCount() == 1;
        }));

        box.setText("");
        // Clearing the box brings back the first page of 10 rows.
        assertTrue("an emptied search lists everyone again", Stand.waitFor(() -> count(list) == 10));
    }

    /**
     * picks throws checked exceptions, which a lambda cannot. Null never equals the expected set,
     * so the wait simply goes on.
     */
    private static Set<String> picksOrNull() {
        try {
            return picks();
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- students per city

    @Test
    public void citySearchCountsStudentsPerCityAndFiltersByTheTypedText() {
        Activity cities = Robolectric.buildActivity(CitySearchActivity.class).setup().get();
        ListView list = cities.findViewById(R.id.txt_city_search);
        // Every city is listed, Nagpur first, with 3 students.
        assertTrue(Stand.waitFor(() -> count(list) == Db.cities.size()));
        assertEquals("Nagpur", text(row(list, 0), R.id.txt_city_name));
        assertEquals("3", text(row(list, 0), R.id.txt_city_count));
        // The total counts the users whose city Db.city finds.
        long withCity = Db.users.stream().filter(u -> Db.city(u.city_id) != null).count();
        assertEquals(String.valueOf(withCity), text(cities, R.id.txt_total_student));

        AutoCompleteTextView box = cities.findViewById(R.id.txt_search);
        // "nag" matches Nagpur alone, and the total follows the filter down to 3.
        search(box, "nag");
        assertTrue(Stand.waitFor(() -> count(list) == 1));
        assertEquals("3", text(cities, R.id.txt_total_student));

        // With no match, the list and the total drop to zero and the screen stays open.
        search(box, "Atlantis");
        assertTrue(Stand.waitFor(() -> count(list) == 0));
        assertEquals("0", text(cities, R.id.txt_total_student));
        assertFalse(cities.isFinishing());
    }

    @Test
    public void aCitySearchLeftBeforeItsLoadFailsShowsNoDialog() {
        Dialog loading;
        synchronized (StubServer.LOCK) {   // the answer waits until the screen is left
            // The token the server holds for Ira changes, so the held request fails once the lock
            // is released.
            Db.users.stream().filter(u -> u.id == IRA).findFirst().get().token = "signed-out-elsewhere";
            Activity cities = Robolectric.buildActivity(CitySearchActivity.class).setup().get();
            loading = ShadowDialog.getLatestDialog();
            cities.finish();
        }
        assertTrue(Stand.waitFor(() -> !loading.isShowing()));
        // The loading dialog closes, and no newer dialog, such as an error, takes its place.
        assertEquals(loading, ShadowDialog.getLatestDialog());
    }

    // ---------------------------------------------------------------- the leaderboard tab

    @Test
    public void leaderboardRanksByCorrectAnswersPagesAndSearches() {
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        View leader = tab(dash, 3).getView();
        ListView list = leader.findViewById(R.id.txt_ledger);
        assertTrue(Stand.waitFor(() -> count(list) == 10));
        View me = row(list, 0), om = row(list, 1);
        // Ira leads with 28 correct answers. Her own row has no add or remove control.
        assertEquals(List.of("#1", "Ira Quill", "28 Correct Answers"),
                List.of(text(me, R.id.txt_rank_no), text(me, R.id.txt_full_name), text(me, R.id.txt_best_score)));
        assertFalse(Stand.shown(me.findViewById(R.id.layout_add)) || Stand.shown(me.findViewById(R.id.layout_remove)));
        assertEquals("#2", text(om, R.id.txt_rank_no));
        assertEquals(View.VISIBLE, om.findViewById(R.id.layout_add).getVisibility());

        scrollToEnd(list);
        // The end of the list loads every user, Ira included.
        assertTrue(Stand.waitFor(() -> count(list) == Db.users.size()));

        AutoCompleteTextView box = leader.findViewById(R.id.txt_search);
        // Unlike the picker, the leaderboard suggests Ira too.
        assertEquals(List.of("Ira Quill", "Om Quill", "Tara Quill"), suggestions(box, "Quil"));
        search(box, "tara");
        assertTrue(Stand.waitFor(() -> column(list, R.id.txt_full_name).equals(List.of("Tara Quill"))));
        assertEquals("N/A", text(row(list, 0), R.id.txt_rank_no));
        assertEquals("0 Correct Answers", text(row(list, 0), R.id.txt_best_score));

        Fragment tab = tab(dash, 3);
        // isLoading is read by reflection. The wait lasts until no page request is in flight, so a
        // late page cannot change the count below.
        assertTrue("the list asked for the page after the last", Stand.waitFor(() -> !(boolean) field(tab, "isLoading")));
        dash.onBackPressed();
        // Back clears the search box and restores the first page.
        assertTrue("back clears the search", Stand.waitFor(() -> count(list) == 10 && box.getText().length() == 0));
        settle();
        // After settling, the first page is still 10 rows, so no late page was added to it.
        assertEquals("listed once", 10, count(list));
    }

    @Test
    public void aLeaderboardRowAddsAndRemovesTheStudentAndOpensThePictureAndTheProfile() throws Exception {
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        View stats = tab(dash, 2).getView();
        View leader = tab(dash, 3).getView();
        ListView list = leader.findViewById(R.id.txt_ledger);
        assertTrue(Stand.waitFor(() -> count(list) == 10
                && stats.findViewById(R.id.layout_container).getVisibility() == View.VISIBLE));

        // The on-screen child is used, not row(), because the click has to change the same view
        // that is checked afterwards.
        View om = list.getChildAt(1);
        om.findViewById(R.id.layout_add).performClick();
        assertTrue(Stand.waitFor(() -> om.findViewById(R.id.layout_remove).getVisibility() == View.VISIBLE));
        // An add from the leaderboard is stored with subject 0, and it shows on every subject
        // page.
        assertEquals("every subject", Set.of(OM + "@0"), picks());
        ViewPager subjects = stats.findViewById(R.id.view_page_subject);
        assertTrue(Stand.waitFor(() -> ((ViewGroup) page(subjects, 0).findViewById(R.id.txt_bar_name)).getChildCount() == 2));
        subjects.setCurrentItem(1);
        assertEquals("Physics (2 tests)", text(page(subjects, 1), R.id.txt_subject_name));
        assertEquals(List.of("You", "Om"), texts(page(subjects, 1).findViewById(R.id.txt_bar_name), R.id.txt_name));

        om.findViewById(R.id.layout_remove).performClick();
        assertTrue(Stand.waitFor(() -> om.findViewById(R.id.layout_add).getVisibility() == View.VISIBLE));
        // Removing Om leaves Ira with no picks.
        assertEquals(Set.of(), picks());

        om.findViewById(R.id.stud_profile_img).performClick();
        // A tap on the profile picture opens a dialog with the student's name. A tap on its image
        // opens FullImageActivity.
        AlertDialog picture = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Om Quill", text(picture.getWindow().getDecorView(), R.id.txt_full_name));
        picture.findViewById(R.id.imagelay).performClick();
        Intent full = shadowOf(dash).getNextStartedActivity();
        assertEquals(FullImageActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("Om Quill", full.getStringExtra("StudName"));
        assertEquals(Db.avatar(Db.user(OM)), full.getStringExtra("FullAvtar"));

        // A tap on the row opens the profile with Om's id as a string.
        list.performItemClick(om, 1, 0);
        Intent profile = shadowOf(dash).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(String.valueOf(OM), profile.getStringExtra("student_id"));
    }

    // ---------------------------------------------------------------- another student's profile

    @Test
    public void aStudentsProfileShowsRankTestsAndCompletionBesideTheUsers() {
        Activity profile = Robolectric.buildActivity(ViewProfileActivity.class,
                new Intent(app, ViewProfileActivity.class).putExtra("student_id", String.valueOf(OM))).setup().get();
        assertTrue(Stand.waitFor(() -> profile.findViewById(R.id.layout_container).getVisibility() == View.VISIBLE));
        assertEquals("Om Quill", text(profile, R.id.txt_name));
        assertEquals("Nagpur", text(profile, R.id.txt_city));
        assertEquals("Class 11 Science", text(profile, R.id.txt_level));
        // Om gave 3 distinct tests, and his rank and best score match the class comment.
        assertEquals("Rank #2  |  3 tests  |  Best score 10", text(profile, R.id.txt_details));
        ListView rows = profile.findViewById(R.id.txt_performance);
        assertEquals(List.of("Mathematics", "Mathematics", "Physics", "Physics", "Accountancy", "Accountancy"), column(rows, R.id.txt_name));
        // Each subject shows Om's row, then Ira's. Mathematics reads 33% for 1 of 3 and 66% for 2
        // of 3, cut down rather than rounded. Physics is 1 of 2 for both.
        assertEquals(List.of("33%", "66%", "50%", "50%", "100%", "100%"), column(rows, R.id.txt_percent));

        Activity nobody = Robolectric.buildActivity(ViewProfileActivity.class,
                new Intent(app, ViewProfileActivity.class).putExtra("student_id", "424242")).setup().get();
        assertTrue(Stand.waitFor(() -> dialogText().equals("Student not found.")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button closes the error dialog and finishes the screen.
        assertTrue(Stand.waitFor(nobody::isFinishing));
    }

    // ---------------------------------------------------------------- the city chart and the catch-up list

    @Test
    public void cityChartDrawsStudentsPerCityAndItsCatchUpListComparesTests() {
        Activity chart = Robolectric.buildActivity(CityChartActivity.class).setup().get();
        assertTrue(Stand.waitFor(() -> chart.findViewById(R.id.layout_container).getVisibility() == View.VISIBLE));
        assertEquals("Nagpur 3", text(chart, R.id.txt_my_city));
        PieChart pie = chart.findViewById(R.id.txt_pie_chart);
        assertEquals("Nagpur", pie.getData().getXVals().get(0));
        // The pie's first slice is Nagpur, with 3 students.
        assertEquals(3f, pie.getData().getDataSet().getYVals().get(0).getVal(), 0f);
        ViewPager bySubject = chart.findViewById(R.id.txt_subject_chart);
        assertEquals(Db.subjects.size(), bySubject.getAdapter().getCount());
        assertEquals("Mathematics", text(page(bySubject, 0), R.id.txt_subject_name));
        // The sum of 6 is Ira's 4 Mathematics exams (tests 1, 1, 2, 2) plus Om's 2 (tests 1, 1).
        assertEquals("Nagpur's Mathematics exams over the last 7 days", 6, sum(page(bySubject, 0).findViewById(R.id.txt_line_chart)));
        draw(chart.getWindow().getDecorView());

        chart.findViewById(R.id.btn_catch_up_view).performClick();
        Intent next = shadowOf(chart).getNextStartedActivity();
        assertEquals(CatchUpActivity.class.getName(), next.getComponent().getClassName());
        Activity catchUp = Robolectric.buildActivity(CatchUpActivity.class, next).setup().get();
        ListView list = catchUp.findViewById(R.id.txt_catch_up);
        assertTrue(Stand.waitFor(() -> count(list) == Db.subjects.size()));
        assertEquals(List.of("Mathematics", "Physics", "Accountancy"), column(list, R.id.txt_subject));
        // Each entry is Ira's given tests over the subject's total: 2 of 3, 1 of 2 and 1 of 1.
        assertEquals(List.of("2/3", "1/2", "1/1"), column(list, R.id.txt_my_counter));
    }

    @Test
    public void cityChartPagesKeepTheirDataWhenTheSystemRecreatesTheScreen() {
        ActivityController<CityChartActivity> chart = Robolectric.buildActivity(CityChartActivity.class).setup();
        assertTrue(Stand.waitFor(() -> chart.get().findViewById(R.id.layout_container).getVisibility() == View.VISIBLE));
        // After recreate, the subject pages must fill again and show the same data.
        chart.recreate();
        assertTrue(Stand.waitFor(() -> chart.get().findViewById(R.id.layout_container).getVisibility() == View.VISIBLE));
        assertEquals("Mathematics", text(page(chart.get().findViewById(R.id.txt_subject_chart), 0), R.id.txt_subject_name));
    }
}
