/*
 * Robolectric tests drive the app's screens after login against the stub server's Db: choosing a
 * level, the dashboard tabs, the action bar's online count and bell, the store-version prompt, the
 * drawer, the home feed, upcoming tests across a restore, subject search, and a subject's level
 * and test lists. Each test logs in, builds activities with Robolectric, and waits with until. It
 * then compares what the views show with values recomputed from Db while holding StubServer.LOCK.
 * Tests that change Db put it back in a finally block, so later tests see the same data. Started
 * activities are taken from the application's queue one at a time, so the order of reads matters.
 */
package com.belmelia.soln.cnzmcq;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.activity.CityChartActivity;
import com.belmelia.soln.cnzmcq.activity.DashboardActivity;
import com.belmelia.soln.cnzmcq.activity.FullImageActivity;
import com.belmelia.soln.cnzmcq.activity.GreatActivity;
import com.belmelia.soln.cnzmcq.activity.HistoryNewActivity;
import com.belmelia.soln.cnzmcq.activity.LevelActivity;
import com.belmelia.soln.cnzmcq.activity.NotificationsActivity;
import com.belmelia.soln.cnzmcq.activity.ProfileActivity;
import com.belmelia.soln.cnzmcq.activity.TestExamNewActivity;
import com.belmelia.soln.cnzmcq.activity.TestLevelActivity;
import com.belmelia.soln.cnzmcq.activity.TestLevelNewActivity;
import com.belmelia.soln.cnzmcq.activity.ViewProfileActivity;
import com.belmelia.soln.cnzmcq.fragment.UpcomingFragment;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.belmelia.soln.cnzmcq.service.MyStatus;
import com.belmelia.soln.cnzmcq.service.notification_sync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.Db;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing a level, the dashboard's frame and drawer, the home feed, subject search, a subject's levels and tests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    /**
     * The application from Stand.start. Tests read started activities, started services and
     * preferences through it.
     */
    private Application app;

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from whatever Stand.start sets up.
        app = Stand.start();
    }

    // ---- helpers -------------------------------------------------------------------------

    private static Db.User user(String email) {
        // Db is read under the same lock the tests hold whenever they touch Db. get() throws
        // NoSuchElementException if no user has this email.
        synchronized (StubServer.LOCK) {
            return Db.users.stream().filter(u -> u.email.equals(email)).findFirst().get();
        }
    }

    /** Logs in through the form and forgets the screens the login started. */
    private LoginModel login(String email, String password) {
        // After logging in, the loop below pops every queued activity intent. A later next() then
        // returns only what the test itself causes.
        LoginModel m = Stand.login(email, password);
        while (next() != null) ;
        return m;
    }

    /** Like Stand.waitFor, but lets the clock run too (for the screens' delayed posts). */
    private static boolean until(BooleanSupplier condition) {
        // Default budget of ten seconds of wall-clock time.
        return until(condition, 10000);
    }

    private static boolean until(BooleanSupplier condition, long ms) {
        // Each round runs 20 ms of the main looper's clock and then sleeps 20 ms of real time.
        // This lets delayed posts and work finishing off the main thread both progress. The method
        // returns true as soon as the condition holds and false on timeout. With 10000 ms, that is
        // at most about 250 rounds.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if it had timed out.
                return false;
            }
        }
        return false;
    }

    /** The shown dialog with this message, or null. */
    private static AlertDialog dialog(String message) {
        // Only dialogs that are still showing and whose message matches exactly are returned.
        // String.valueOf turns a null message into the text "null".
        for (android.app.Dialog x : ShadowDialog.getShownDialogs())
            if (x instanceof AlertDialog && x.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) x).getMessage())))
                return (AlertDialog) x;
        return null;
    }

    /** The action bar's bell as the menu shows it. */
    private static MenuItem bell(Activity a) {
        // This is null until the menu has been inflated into the decor view. The cast expects the
        // bell to be drawn as an action item, not placed in the overflow.
        View v = a.getWindow().getDecorView().findViewById(R.id.action_notifications);
        return v == null ? null : ((android.support.v7.view.menu.ActionMenuItemView) v).getItemData();
    }

    private static boolean has(List<Db.Mark> marks, long user, long id) {
        synchronized (StubServer.LOCK) {
            return Db.has(marks, user, id);
        }
    }

    private Intent next() {
        // getNextStartedActivity removes the intent it returns, so every call uses up one started
        // activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String cls(Intent i) {
        // Returns null for null, so an empty queue fails an assertEquals with the expected class
        // name rather than throwing.
        return i == null ? null : i.getComponent().getClassName();
    }

    private DashboardActivity dashboard() {
        // setup runs the activity through create, start, resume and visible. idle then runs 50 ms
        // of posted main-looper work.
        DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        idle();
        return d;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static <T extends Fragment> T tab(DashboardActivity d, int i) {
        ViewPager pager = d.findViewById(R.id.fixture_viewPager);
        @SuppressWarnings("unchecked")
        T f = (T) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i);
        return f;
    }

    /** Row i of a list as the adapter draws it. */
    private static View row(ListView list, int i) {
        // Passing no convertView makes the adapter build a fresh row from its current data, so the
        // row can be read even when it is off screen.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps a button of the shown dialog with this message. */
    private static void tap(String message, int button) {
        // Fails with the message as the failure text when no showing dialog carries it.
        AlertDialog a = dialog(message);
        assertNotNull(message, a);
        a.getButton(button).performClick();
        // Lets the button's handler and anything it posts run before the caller checks the result.
        idle();
    }

    private static AlertDialog latest() {
        // The most recently created alert dialog, whatever its message.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Recomputes the feed this viewer should see: submitted exams by other users. They are ordered
     * by submit divided by 1000, newest first, and ties are broken by higher id. For example, an
     * exam with submit 5000 and id 3 and one with submit 5999 and id 7 both fall in bucket 5, so
     * id 7 comes first.
     */
    private static List<Db.Exam> feedOf(Db.User viewer) {
        synchronized (StubServer.LOCK) {
            List<Db.Exam> r = new ArrayList<>();
            for (Db.Exam e : Db.exams) if (e.submitted && e.user_id != viewer.id) r.add(e);
            r.sort((a, b) -> a.submit / 1000 != b.submit / 1000 ? Long.compare(b.submit / 1000, a.submit / 1000) : Long.compare(b.id, a.id));
            return r;
        }
    }

    // ---- 1. choosing one's level ------------------------------------------------------------

    @Test
    public void aUserWithoutALevelChoosesOneAndIsWelcomedToIt() {
        // The finally block sets this user's levels back to 0, so other tests see a user without a
        // level.
        Db.User kabir = user("kabir@example.com");
        try {
            // Stand.login is called rather than login so the queued LevelActivity intent is not
            // drained.
            Stand.login("kabir@example.com", "kabir123");
            Intent toLevel = next();
            assertEquals(LevelActivity.class.getName(), cls(toLevel));
            // Only create is run at first, so the save button is pressed before the spinners are
            // filled.
            ActivityController<LevelActivity> c = Robolectric.buildActivity(LevelActivity.class, toLevel).create();
            Activity level = c.get();
            // saving before a level and sub-level are chosen is refused
            level.findViewById(R.id.btn_next).performClick();
            // The refusal appears as a toast, not a dialog.
            assertEquals("Please select your level.", Stand.toast());
            c.start().postCreate(null).resume().visible();
            Spinner main = level.findViewById(R.id.txt_main_level), sub = level.findViewById(R.id.txt_sub_level);
            // Waits until both spinners have adapters and the sub-level list is not empty.
            assertTrue(until(() -> main.getAdapter() != null && sub.getAdapter() != null && sub.getAdapter().getCount() > 0));
            assertEquals(Db.levels.size(), main.getAdapter().getCount());
            assertEquals(Db.levels.get(0).name, main.getAdapter().getItem(0));
            // Before saving, the server record has no sub-level.
            assertEquals(0, kabir.sub_level_id);

            // Uses the second main level and its second child, so Db must hold at least two levels
            // and the second must have at least two children.
            Db.Level chosenMain = Db.levels.get(1), chosenSub = chosenMain.child.get(1);
            main.setSelection(1);
            idle();
            // Choosing a main level refills the sub-level spinner with that level's children.
            assertEquals(chosenMain.child.size(), sub.getAdapter().getCount());
            assertEquals(chosenSub.name, sub.getAdapter().getItem(1));
            sub.setSelection(1);
            idle();
            level.findViewById(R.id.btn_next).performClick();
            // peek leaves the intent queued for the get on the next line.
            assertTrue(until(() -> shadowOf(level).peekNextStartedActivity() != null));
            Intent great = shadowOf(level).getNextStartedActivity();
            assertEquals(GreatActivity.class.getName(), cls(great));
            // Saving updates the server's user record and the stored login in preferences.
            assertEquals(chosenMain.id, kabir.main_level_id);
            assertEquals(chosenSub.id, kabir.sub_level_id);
            LoginModel stored = PreferenceHelper.isLogin(app);
            assertEquals(chosenSub.id, stored.sub_level_id);
            assertEquals(chosenSub.name, stored.sub_level_name);

            // Counted after saving, so the count includes this user. The text says "member." only
            // when the count is exactly 1. For example, 3 gives "with 3 members.".
            long members = Db.users.stream().filter(u -> u.sub_level_id == chosenSub.id).count();
            Activity welcome = Robolectric.buildActivity(GreatActivity.class, great).setup().get();
            assertEquals("You have joined " + chosenMain.name + " - " + chosenSub.name + " with " + members
                    + (members == 1 ? " member." : " members."), text(welcome.getWindow().getDecorView(), R.id.txt_welcome));
            welcome.findViewById(R.id.btn_continue).performClick();
            assertEquals(DashboardActivity.class.getName(), cls(shadowOf(welcome).getNextStartedActivity()));
        } finally {
            // Undoes the level change made by saving, whether or not the test passed.
            synchronized (StubServer.LOCK) {
                kabir.main_level_id = 0;
                kabir.sub_level_id = 0;
            }
        }
    }

    // ---- 2. the dashboard's frame -------------------------------------------------------------

    @Test
    public void aLoggedInUserSeesSixTabsWithTheServersData() {
        Db.User asha = user("asha@example.com");
        login("asha@example.com", "asha123");
        DashboardActivity d = dashboard();
        TabLayout tabs = d.findViewById(R.id.fixture_tablayout);
        // Tab order and titles as the dashboard must show them.
        String[] titles = {"Home", "Tests", "Statistics", "Leaderboard", "Test Series", "Profile"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], tabs.getTabAt(i).getText().toString());

        // Tab 0 holds the feed. Its first row must name the author of the newest exam as feedOf
        // orders them.
        ListView feed = tab(d, 0).getView().findViewById(R.id.txt_home_history);
        assertTrue(until(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 0));
        Db.Exam newest = feedOf(asha).get(0);
        assertEquals(Db.fullName(Db.user(newest.user_id)), text(row(feed, 0), R.id.txt_full_name));
        // Tab 1 lists every subject in Db.
        ListView subjects = tab(d, 1).getView().findViewById(R.id.txt_subjects);
        assertTrue(until(() -> subjects.getAdapter() != null));
        assertEquals(Db.subjects.size(), subjects.getAdapter().getCount());
        // The profile tab shows the first and last name joined by one space.
        TextView name = tab(d, 5).getView().findViewById(R.id.txt_name);
        assertTrue(until(() -> name.getText().toString().equals(asha.first_name + " " + asha.last_name)));
        // every tab loaded without a failure message
        for (int i = 0; i < titles.length; i++) assertNotNull(titles[i], tab(d, i).getView());
        // Any dialog still showing that is not a ProgressDialog fails the test, with its message
        // as the failure text.
        for (android.app.Dialog x : ShadowDialog.getShownDialogs())
            assertTrue(String.valueOf(x instanceof AlertDialog ? shadowOf((AlertDialog) x).getMessage() : x),
                    x instanceof android.app.ProgressDialog || !x.isShowing());
    }

    @Test
    public void theFrameShowsWhoIsOnlineAndTheUnreadBellAndAsksBeforeLeaving() {
        login("rohan@example.com", "rohan123");
        // Both counters are set to zero first, so a change shows that fresh data arrived.
        PreferenceHelper.setPreferenceValue(app, PreferenceHelper.ONLINE_ACTIVE_COUNT, 0L);
        PreferenceHelper.setPreferenceValue(app, PreferenceHelper.PUSH_NOTIFICATION_COUNT, 0L);
        DashboardActivity d = dashboard();
        // getNextStartedService pops one service at a time. The loop skips other services until it
        // reaches MyStatus.
        Intent status = shadowOf(app).getNextStartedService();
        while (status != null && !MyStatus.class.getName().equals(cls(status))) status = shadowOf(app).getNextStartedService();
        assertNotNull("the dashboard starts MyStatus", status);

        // the presence ping counts who the server saw lately, this user included
        Robolectric.buildService(MyStatus.class, status).create().startCommand(0, 1);
        TextView online = d.getSupportActionBar().getCustomView().findViewById(R.id.active_online_user);
        // Waits until the count leaves 0, then compares it with the users Db.online counts under
        // the lock.
        assertTrue(until(() -> !online.getText().toString().equals("0")));
        long seen;
        synchronized (StubServer.LOCK) {
            seen = Db.users.stream().filter(Db::online).count();
        }
        assertEquals(String.valueOf(seen), online.getText().toString());

        // the bell: the unread count the server reports is drawn on it, and it opens the notifications
        assertTrue(until(() -> bell(d) != null));
        MenuItem bell = bell(d);
        // Compared by identity. The bell counts as updated once its icon is a different object.
        Drawable before = bell.getIcon();
        // The notification sync is also run by hand and stores the unread count in preferences.
        Robolectric.buildService(notification_sync.class, new Intent(app, notification_sync.class)).create().startCommand(0, 1);
        assertTrue(until(() -> bell.getIcon() != before));
        long unread = PreferenceHelper.getLongPreferenceValue(app, PreferenceHelper.PUSH_NOTIFICATION_COUNT);
        // The bell's bitmap must match, pixel for pixel, the image Utilities.convertLayoutToImage
        // draws for the stored count.
        assertTrue(((BitmapDrawable) bell.getIcon()).getBitmap().sameAs(((BitmapDrawable) Utilities.convertLayoutToImage(d, unread)).getBitmap()));
        d.onOptionsItemSelected(bell);
        assertEquals(NotificationsActivity.class.getName(), cls(shadowOf(d).getNextStartedActivity()));

        // back asks first; "No" stays, "Yes" leaves
        d.onBackPressed();
        tap("Are you sure to exit ?", DialogInterface.BUTTON_POSITIVE);
        assertFalse(d.isFinishing());
        d.onBackPressed();
        tap("Are you sure to exit ?", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(d.isFinishing());
    }

    @Test
    public void aNewerVersionInTheStoreIsOfferedAndTheSameOneIsNot() {
        login("asha@example.com", "asha123");
        // The store version is kept so the finally block can put it back.
        String version;
        synchronized (StubServer.LOCK) {
            version = Db.storeVersion;
        }
        try {
            dashboard();
            // With the store version unchanged, no prompt may appear within 2 s. Here a false
            // result from until is the expected outcome.
            assertFalse(until(() -> dialog("Update latest app from play store.") != null, 2000));

            synchronized (StubServer.LOCK) {
                // The test relies on "2.0" counting as newer than the installed app. A fresh
                // dashboard then checks again.
                Db.storeVersion = "2.0";
            }
            DashboardActivity d = dashboard();
            assertTrue(until(() -> dialog("Update latest app from play store.") != null));
            tap("Update latest app from play store.", DialogInterface.BUTTON_POSITIVE);
            Intent store = shadowOf(d).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The store link is built from the app's package name.
            assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        } finally {
            synchronized (StubServer.LOCK) {
                Db.storeVersion = version;
            }
        }
    }

    // ---- 3. the drawer -----------------------------------------------------------------------

    @Test
    public void theDrawerOpensItsScreensSharesAndLogsOut() {
        Db.User priya = user("priya@example.com");
        login("priya@example.com", "priya123");
        DashboardActivity d = dashboard();
        DrawerLayout drawer = d.findViewById(R.id.drawer_layout);
        // The drawer header shows the user's full name.
        assertEquals(Db.fullName(priya), text(drawer, R.id.nav_name));
        int[] items = {R.id.nav_history, R.id.nav_profile, R.id.nav_notifications, R.id.nav_city};
        Class<?>[] screens = {HistoryNewActivity.class, ProfileActivity.class, NotificationsActivity.class, CityChartActivity.class};
        for (int i = 0; i < items.length; i++) {
            // The drawer is reopened without animation before each item is tapped.
            drawer.openDrawer(GravityCompat.START, false);
            idle();
            drawer.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), cls(shadowOf(d).getNextStartedActivity()));
        }
        drawer.findViewById(R.id.nav_home).performClick();
        // Home opens nothing new.
        assertNull(shadowOf(d).getNextStartedActivity());

        drawer.findViewById(R.id.nav_share).performClick();
        assertTrue(until(() -> shadowOf(d).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, and that intent carries the share
        // text from Db.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Db.shareText, share.getStringExtra(Intent.EXTRA_TEXT));

        drawer.findViewById(R.id.nav_logout).performClick();
        // Logout finishes the dashboard asynchronously. It empties the user's token on the server
        // and clears the stored login, so isLogin returns null.
        assertTrue(until(d::isFinishing));
        assertEquals("", priya.token);
        assertNull(PreferenceHelper.isLogin(app));
        Intent login = shadowOf(d).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), cls(login));
        // The started login screen must show its username field and login button.
        Activity launcher = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertTrue(Stand.shown(launcher.findViewById(R.id.txt_username)));
        assertTrue(Stand.shown(launcher.findViewById(R.id.btn_login)));
    }

    // ---- 4. the home feed -------------------------------------------------------------------

    @Test
    public void theHomeFeedPagesLikesAndOpensPicturesNamesAndUpcomingTests() {
        Db.User asha = user("asha@example.com");
        login("asha@example.com", "asha123");
        // The expected feed order is computed before the dashboard loads it.
        List<Db.Exam> all = feedOf(asha);
        DashboardActivity d = dashboard();
        View home = tab(d, 0).getView();
        ListView feed = home.findViewById(R.id.txt_home_history);
        assertTrue(until(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 0));
        // scrolling to the end asks for the next pages until the server answers past the last one
        assertTrue(all.size() > feed.getAdapter().getCount());
        // Selecting the last row asks for the next page. At most five pages are tried. The result
        // of until is ignored because the equality below does the checking.
        for (int i = 0; i < 5 && feed.getAdapter().getCount() < all.size(); i++) {
            int n = feed.getAdapter().getCount();
            feed.setSelection(n - 1);
            until(() -> feed.getAdapter().getCount() > n);
        }
        assertEquals(all.size(), feed.getAdapter().getCount());
        feed.setSelection(all.size() - 1);
        // Waits a fixed 500 ms because the condition is never true. Scrolling past the last page
        // must add no rows.
        until(() -> false, 500);
        assertEquals(all.size(), feed.getAdapter().getCount());
        // Every row must appear in the order feedOf gives.
        for (int i = 0; i < all.size(); i++)
            assertEquals(Db.fullName(Db.user(all.get(i).user_id)), text(row(feed, i), R.id.txt_full_name));

        // a like toggles and the count moves
        Db.Exam e = all.get(0);
        View r = row(feed, 0);
        // The like count is read from the row as drawn, together with whether the server already
        // holds this like.
        long likes = Long.parseLong(text(r, R.id.txt_likes));
        boolean liked = has(Db.likes, asha.id, e.id);
        r.findViewById(R.id.like_layout).performClick();
        // The count moves by -1 if the exam was liked before and by +1 if not. For example, 4
        // likes on an unliked exam become 5, and the second tap brings the count back to 4.
        assertTrue(until(() -> text(row(feed, 0), R.id.txt_likes).equals(String.valueOf(likes + (liked ? -1 : 1)))));
        assertEquals(!liked, has(Db.likes, asha.id, e.id));
        // A fresh row is fetched because the adapter's data changed after the first tap.
        row(feed, 0).findViewById(R.id.like_layout).performClick();
        assertTrue(until(() -> text(row(feed, 0), R.id.txt_likes).equals(String.valueOf(likes))));
        assertEquals(liked, has(Db.likes, asha.id, e.id));

        // a picture opens the full image, a name the student's profile
        int withPicture = -1, without = -1;
        // Keeps the last feed index whose author has an empty avatar and the last whose author has
        // one. The test needs both kinds in the feed.
        for (int i = 0; i < all.size(); i++)
            if (Db.user(all.get(i).user_id).avtar.isEmpty()) without = i; else withPicture = i;
        Db.User pictured = Db.user(all.get(withPicture).user_id);
        // Tapping an avatar opens a dialog. Tapping its image area opens FullImageActivity with
        // the avatar and name as extras.
        row(feed, withPicture).findViewById(R.id.txt_avtar).performClick();
        latest().findViewById(R.id.imagelay).performClick();
        Intent full = shadowOf(d).getNextStartedActivity();
        assertEquals(FullImageActivity.class.getName(), cls(full));
        assertEquals(Db.avatar(pictured), full.getStringExtra("FullAvtar"));
        assertEquals(Db.fullName(pictured), full.getStringExtra("StudName"));
        // a student without a picture: the dialog shows the name only, nothing opens
        row(feed, without).findViewById(R.id.txt_avtar).performClick();
        latest().findViewById(R.id.imagelay).performClick();
        assertEquals(Db.fullName(Db.user(all.get(without).user_id)), text(latest().getWindow().getDecorView(), R.id.txt_full_name));
        assertNull(shadowOf(d).getNextStartedActivity());

        // Tapping the details area opens the student's profile, with the id passed as a string.
        row(feed, withPicture).findViewById(R.id.layout_details).performClick();
        Intent profile = shadowOf(d).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), cls(profile));
        assertEquals(String.valueOf(pictured.id), profile.getStringExtra("student_id"));

        // the upcoming pager: the first subject with a test asha has not given
        ViewPager upcoming = home.findViewById(R.id.txt_upcoming_pager);
        assertTrue(Stand.shown(home.findViewById(R.id.layout_upcoming)));
        // The expected card is found by scanning subjects in Db order. The first subject with a
        // test this user has not given is chosen, along with its first such test.
        Db.Subject subject = null;
        Db.Test test = null;
        for (Db.Subject s : Db.subjects) {
            for (Db.Test t : Db.testsOf(s.id))
                if (!Db.testsGiven(asha.id).contains(t.id)) {
                    test = t;
                    break;
                }
            if (test != null) {
                subject = s;
                break;
            }
        }
        // The pager's first child is taken as the first card.
        View card = upcoming.getChildAt(0);
        assertEquals(subject.name, text(card, R.id.lbl_subject_1));
        assertEquals(test.name, text(card, R.id.txt_chapter_1));
        card.findViewById(R.id.layout_upcoming_1).performClick();
        Intent levels = shadowOf(d).getNextStartedActivity();
        assertEquals(TestLevelNewActivity.class.getName(), cls(levels));
        assertEquals(String.valueOf(subject.id), levels.getStringExtra("subject_id"));
        assertEquals(subject.name, levels.getStringExtra("name"));
        // level_id carries the test's level as a string.
        assertEquals(String.valueOf(test.level), levels.getStringExtra("level_id"));
    }

    @Test
    public void theUpcomingTestsStayWhenTheSystemRestoresTheDashboard() {
        login("asha@example.com", "asha123");
        // The controller is kept so the lifecycle can be stepped through by hand.
        ActivityController<DashboardActivity> first = Robolectric.buildActivity(DashboardActivity.class).setup();
        ViewPager upcoming = tab(first.get(), 0).getView().findViewById(R.id.txt_upcoming_pager);
        // Waits until the first card shows its subject.
        assertTrue(until(() -> upcoming.getChildCount() > 0 && Stand.shown(upcoming.getChildAt(0).findViewById(R.id.lbl_subject_1))));
        String subject = text(upcoming.getChildAt(0), R.id.lbl_subject_1);
        Bundle saved = new Bundle();
        // The state is saved and the activity fully torn down, as when the system kills it.
        first.pause().saveInstanceState(saved).stop().destroy();
        // written out and read back, as when the process is gone
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The bundle is read with the test's class loader so the app's saved classes can be
        // rebuilt.
        DashboardActivity restored = Robolectric.buildActivity(DashboardActivity.class).setup(parcel.readBundle(getClass().getClassLoader())).get();
        idle();
        // Searches the restored fragments for an UpcomingFragment whose first card is showing, and
        // checks it names the same subject.
        for (Fragment f : restored.getSupportFragmentManager().getFragments())
            if (f instanceof UpcomingFragment && f.getView().findViewById(R.id.layout_upcoming_1).isShown()) {
                assertEquals(subject, text(f.getView(), R.id.lbl_subject_1));
                return;
            }
        // Reached only when no restored UpcomingFragment shows a card.
        throw new AssertionError("no upcoming test shown");
    }

    // ---- 5. subject search -------------------------------------------------------------------

    @Test
    public void theTestsTabFiltersSubjectsByTheTypedText() {
        Db.User rohan = user("rohan@example.com");
        login("rohan@example.com", "rohan123");
        DashboardActivity d = dashboard();
        View tests = tab(d, 1).getView();
        ListView list = tests.findViewById(R.id.txt_subjects);
        EditText search = tests.findViewById(R.id.txt_search);
        // Waits for the full, unfiltered subject list.
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == Db.subjects.size()));

        // Padded, lower-case text. Expecting exactly one match, Physics, means the search trims
        // the text and ignores case.
        search.setText("  phys ");
        // Each search installs a new adapter, so a change of adapter identity marks the results as
        // ready.
        Adapter before = list.getAdapter();
        tests.findViewById(R.id.btn_search).performClick();
        assertTrue(until(() -> list.getAdapter() != before));
        assertEquals(1, list.getAdapter().getCount());
        Db.Subject physics = Db.subjects.stream().filter(s -> s.name.equals("Physics")).findFirst().get();
        // The expected counts are: tests in the subject, questions summed over them, and how many
        // of them this user gave. For example, 2, 5 and 40 give "2 Rounds  |  5 Tests  |  40
        // Questions".
        long tcount = Db.testsOf(physics.id).size(), qcount = 0, given = 0;
        for (Db.Test t : Db.testsOf(physics.id)) {
            qcount += Db.questionsOf(t.id).size();
            if (Db.testsGiven(rohan.id).contains(t.id)) given++;
        }
        View r = row(list, 0);
        assertEquals(physics.name, text(r, R.id.txt_subject_name));
        assertEquals(given + " Rounds  |  " + tcount + " Tests  |  " + qcount + " Questions", text(r, R.id.txt_subject_counts));
        // Clicking the row opens the subject's levels with its id and name.
        list.performItemClick(r, 0, 0);
        Intent open = shadowOf(d).getNextStartedActivity();
        assertEquals(TestLevelNewActivity.class.getName(), cls(open));
        assertEquals(String.valueOf(physics.id), open.getStringExtra("subject_id"));
        assertEquals(physics.name, open.getStringExtra("name"));

        // a text nothing matches lists nothing; an empty search lists every subject again
        search.setText("zzz");
        Adapter filtered = list.getAdapter();
        tests.findViewById(R.id.btn_search).performClick();
        assertTrue(until(() -> list.getAdapter() != filtered));
        assertEquals(0, list.getAdapter().getCount());
        // An empty search lists every subject again.
        search.setText("");
        Adapter none = list.getAdapter();
        tests.findViewById(R.id.btn_search).performClick();
        assertTrue(until(() -> list.getAdapter() != none));
        assertEquals(Db.subjects.size(), list.getAdapter().getCount());
    }

    // ---- 6. a subject's levels and tests -----------------------------------------------------

    private static Intent levelsOf(Db.Subject s, String levelId) {
        // level_id is added only when given. Callers set the target class themselves.
        Intent i = new Intent().putExtra("subject_id", String.valueOf(s.id)).putExtra("name", s.name);
        return levelId == null ? i : i.putExtra("level_id", levelId);
    }

    @Test
    public void aSubjectListsItsLevelsAndTestsAndStartsOneWithAttemptsLeft() {
        Db.User asha = user("asha@example.com");
        login("asha@example.com", "asha123");
        // Uses the subject with id 1.
        Db.Subject maths = Db.subject(1);
        Activity a = Robolectric.buildActivity(TestLevelNewActivity.class, levelsOf(maths, null).setClass(app, TestLevelNewActivity.class)).setup().get();
        ListView levels = a.findViewById(R.id.txt_level_list), tests = a.findViewById(R.id.txt_test_list);
        assertTrue(until(() -> levels.getAdapter() != null && tests.getAdapter() != null));
        assertEquals(maths.name, text(a.getWindow().getDecorView(), R.id.txt_subject_name));
        List<Db.Test> mtests = Db.testsOf(maths.id);
        // Counts level-1 tests and how many of them this user gave.
        long level1 = mtests.stream().filter(t -> t.level == 1).count();
        long given1 = mtests.stream().filter(t -> t.level == 1 && Db.testsGiven(asha.id).contains(t.id)).count();
        // One level row appears for each distinct test level.
        assertEquals(mtests.stream().mapToInt(t -> t.level).distinct().count(), levels.getAdapter().getCount());
        View l1 = row(levels, 0);
        assertEquals("Level 1", text(l1, R.id.txt_level_name));
        assertEquals(given1 + "/" + level1, text(l1, R.id.txt_level_counter));
        // The percentage is rounded to one decimal. For example, given1 of 1 and level1 of 3 gives
        // 333.33, rounded to 333, then 33.3, then formatFloat of that plus "%".
        assertEquals(Utilities.formatFloat((float) (Math.round(given1 * 1000.0 / level1) / 10.0)) + "%", text(l1, R.id.txt_level_percent));

        // The test list starts on level 1.
        assertEquals(level1, tests.getAdapter().getCount());
        int pos = -1;
        // This compares the first level1 entries of mtests with the rows, so level-1 tests must
        // come first in Db's order.
        for (int i = 0; i < level1; i++) {
            Db.Test t = mtests.get(i);
            // mine counts every exam this user has for the test. students counts distinct users
            // with any exam for it.
            long mine = Db.exams.stream().filter(e -> e.test_id == t.id && e.user_id == asha.id).count();
            long students = Db.exams.stream().filter(e -> e.test_id == t.id).map(e -> e.user_id).distinct().count();
            View row = row(tests, i);
            assertEquals(t.sr_no + ". " + t.name, text(row, R.id.lbl_test_name));
            // "attempt" is used for 0 and 1 and "attempts" above 1. The student label follows the
            // same rule.
            assertEquals(Db.questionsOf(t.id).size() + " Questions | " + mine + (mine > 1 ? " attempts" : " attempt"), text(row, R.id.lbl_questions_attempt));
            assertEquals(students + (students > 1 ? " Students Attempted" : " Student Attempted"), text(row, R.id.lbl_student_attempt));
            // Remembers the first test where the allowed attempts exceed this user's exams.
            if (pos < 0 && t.attempts > mine) pos = i;
        }

        tests.performItemClick(row(tests, pos), pos, 0);
        // On this dialog the negative button starts the test.
        tap("Start Test ?", DialogInterface.BUTTON_NEGATIVE);
        Intent exam = shadowOf(a).getNextStartedActivity();
        assertEquals(TestExamNewActivity.class.getName(), cls(exam));
        assertEquals(String.valueOf(mtests.get(pos).id), exam.getStringExtra("test_id"));
    }

    @Test
    public void aTestWithNoAttemptsLeftDoesNotStartOnEitherLevelScreen() {
        Db.User asha = user("asha@example.com");
        login("asha@example.com", "asha123");
        // The first test that allows only one attempt.
        Db.Test once = Db.tests.stream().filter(t -> t.attempts == 1).findFirst().get();
        Db.Subject subject = Db.subject(once.subject_id);
        // A started exam for this user uses up that single attempt. It is removed again in the
        // finally block.
        Db.Exam used = new Db.Exam();
        synchronized (StubServer.LOCK) {
            used.id = Db.newExamId();
            used.user_id = asha.id;
            used.test_id = once.id;
            used.started = true;
            used.start = Db.now();
            Db.exams.add(used);
        }
        try {
            // Both level screens must refuse in the same way.
            for (Class<? extends Activity> screen : List.of(TestLevelNewActivity.class, TestLevelActivity.class)) {
                // Clears earlier toasts so Stand.toast reads this screen's message.
                ShadowToast.reset();
                Activity a = Robolectric.buildActivity(screen, levelsOf(subject, String.valueOf(once.level)).setClass(app, screen)).setup().get();
                ListView tests = a.findViewById(R.id.txt_test_list);
                TextView level = a.findViewById(R.id.lbl_level);
                // Waits until the screen shows the level passed in level_id.
                assertTrue(screen.getSimpleName(), until(() -> level.getText().toString().equals("Level " + once.level)));
                int pos = -1;
                // Rows are matched by name suffix because the label starts with the test's serial
                // number. The last match wins.
                for (int i = 0; i < tests.getAdapter().getCount(); i++)
                    if (text(row(tests, i), R.id.lbl_test_name).endsWith(once.name)) pos = i;
                tests.performItemClick(row(tests, pos), pos, 0);
                // The refusal is a toast, and no exam screen is started.
                assertEquals("You have reached to maximum attempts.", Stand.toast());
                assertNull(shadowOf(a).getNextStartedActivity());
            }
        } finally {
            synchronized (StubServer.LOCK) {
                Db.exams.remove(used);
            }
        }
    }
}
