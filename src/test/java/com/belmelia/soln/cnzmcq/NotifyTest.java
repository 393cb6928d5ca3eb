/*
 * Robolectric tests of the notification centre, push handling, the push-token upload and the
 * background services, each run against StubServer after Stand.start() in setUp. Tests change
 * server lists such as NotifyApi.notes and NotifyApi.reads inside synchronized (StubServer.LOCK)
 * and read them back the same way. Most waits poll a condition through Stand.waitFor, while
 * settle() idles for a fixed time where a check needs nothing more to change afterwards. The
 * helpers at the end turn local broadcasts, notifications and list rows into plain values the
 * assertions can compare.
 */
package com.belmelia.soln.cnzmcq;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.activity.DashboardActivity;
import com.belmelia.soln.cnzmcq.activity.DismissNotificationActivity;
import com.belmelia.soln.cnzmcq.activity.NotificationsActivity;
import com.belmelia.soln.cnzmcq.activity.OpenLinkActivity;
import com.belmelia.soln.cnzmcq.activity.TestSeriesNewActivity;
import com.belmelia.soln.cnzmcq.database.DbAppUsage;
import com.belmelia.soln.cnzmcq.database.SQLiteHelper;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.NotificationModel;
import com.belmelia.soln.cnzmcq.other.DelayedStartService;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.service.FirebaseIDService;
import com.belmelia.soln.cnzmcq.service.FirebaseMessageService;
import com.belmelia.soln.cnzmcq.service.MyStatus;
import com.belmelia.soln.cnzmcq.service.app_use_sync;
import com.belmelia.soln.cnzmcq.service.exam_sync;
import com.belmelia.soln.cnzmcq.service.notification_sync;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.Db;
import server.NotifyApi;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notification centre, push messages, push token and the background services. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    /**
     * Set afresh in setUp for each test; used for preferences, system services and shadow lookups.
     */
    private Application app;

    @Before
    public void setUp() {
        app = Stand.start();
    }

    // ---- the notification centre ----

    @Test
    public void theCentreListsPageByPageAsItScrollsAndClearsTheBadge() {
        LoginModel me = Stand.login("priya@example.com", "priya123");
        List<NotifyApi.Note> extra = new ArrayList<>();
        int total;
        synchronized (StubServer.LOCK) {
            // Adds 11 notes with ids 9101..9111. Each is dated (60*1440 + i) * 60000 ms, that is
            // 60 days plus i minutes, before Db.now(), so digest 11 is the oldest of them.
            // Together with the existing notes they make more than the first page of 10.
            for (int i = 1; i <= 11; i++) {
                NotifyApi.Note n = new NotifyApi.Note();
                n.id = 9100 + i;
                n.title = "Weekly digest " + i;
                n.message = "Your week in tests.";
                n.date = Db.now() - (60L * 1440 + i) * 60000;
                extra.add(n);
            }
            NotifyApi.notes.addAll(extra);
            // total is read under the same lock, so it counts the existing notes plus the 11 just
            // added.
            total = NotifyApi.notes.size();
        }
        try {
            // A stored count of 5 lets the test see the centre reset it to 0, both in preferences
            // and in the broadcast.
            PreferenceHelper.setPreferenceValue(app, PreferenceHelper.PUSH_NOTIFICATION_COUNT, 5L);
            long[] badge = listen("com.belmelia.soln.cnzmcq.pushNotification");
            Activity centre = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
            ListView list = centre.findViewById(R.id.txt_notifications);
            // listen() starts at -1, so a 0 in badge after the first page of 10 proves that a
            // broadcast carrying count 0 was sent.
            assertTrue(Stand.waitFor(() -> list.getCount() == 10));
            assertEquals(0L, badge[0]);
            assertEquals(0L, PreferenceHelper.getLongPreferenceValue(app, PreferenceHelper.PUSH_NOTIFICATION_COUNT));
            NotifyApi.Note newest = NotifyApi.notes.get(0);
            View first = row(list, 0);
            assertEquals(newest.title, text(first, R.id.txt_title));
            assertEquals(newest.message, text(first, R.id.txt_message));
            assertEquals(String.valueOf(newest.views), text(first, R.id.txt_view));

            // Selecting row 9, the last row of the first page, brings the end of the list into
            // view, which has to trigger loading the next page.
            row(list, 9);
            assertTrue(Stand.waitFor(() -> list.getCount() == total));
            assertEquals("Weekly digest 11", text(row(list, total - 1), R.id.txt_title));
            // settle() and the repeated count check show that reaching the end a second time adds
            // no rows, such as a duplicate page.
            settle();
            assertEquals(total, list.getCount());
            synchronized (StubServer.LOCK) {
                assertTrue(Db.has(NotifyApi.reads, user(me).id, 9111));
            }
        } finally {
            // Runs even after a failed assertion: it removes the 11 notes and any read marks with
            // ids 9101..9111, so later tests see the original data.
            synchronized (StubServer.LOCK) {
                NotifyApi.notes.removeAll(extra);
                NotifyApi.reads.removeIf(m -> m.id > 9100 && m.id <= 9111);
            }
        }
    }

    @Test
    public void aRowTogglesItsLikeAndShareAndOpensItsLink() {
        LoginModel me = Stand.login("rohan@example.com", "rohan123");
        Db.User u = user(me);
        Activity centre = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ListView list = centre.findViewById(R.id.txt_notifications);
        assertTrue(Stand.waitFor(() -> list.getCount() > 0));
        // Precondition: at least one loaded row has a non-empty link; pos is the first such row.
        int p = 0;
        while (((NotificationModel) list.getItemAtPosition(p)).link.isEmpty()) p++;
        final int pos = p;
        // The row model holds the id as a string, and the string is parsed to find the matching
        // note in NotifyApi.notes.
        NotifyApi.Note note = note(Long.parseLong(((NotificationModel) list.getItemAtPosition(pos)).id));

        // Each click flips the state, so the second round undoes the first. Both directions of
        // each toggle get checked, and the note ends as it began.
        for (int round = 0; round < 2; round++) {
            boolean liked, shared;
            long likes, shares;
            synchronized (StubServer.LOCK) {
                liked = Db.has(NotifyApi.likes, u.id, note.id);
                shared = Db.has(NotifyApi.shares, u.id, note.id);
                likes = count(NotifyApi.likes, note.id);
                shares = count(NotifyApi.shares, note.id);
            }
            // Expected label after the click: with 3 likes, an already-liked note shows "2" and a
            // not-liked one shows "4".
            String nowLikes = String.valueOf(liked ? likes - 1 : likes + 1);
            row(list, pos).findViewById(R.id.layout_like).performClick();
            assertTrue(Stand.waitFor(() -> nowLikes.equals(text(row(list, pos), R.id.txt_likes))));
            assertEquals(!liked, Db.has(NotifyApi.likes, u.id, note.id));

            String nowShares = String.valueOf(shared ? shares - 1 : shares + 1);
            row(list, pos).findViewById(R.id.btn_share).performClick();
            assertTrue(Stand.waitFor(() -> nowShares.equals(text(row(list, pos), R.id.txt_shares))));
            assertEquals(!shared, Db.has(NotifyApi.shares, u.id, note.id));
            // Sharing also starts a chooser, and the intent inside it must carry the note's
            // message, a newline and the link as EXTRA_TEXT.
            Intent chooser = shadowOf(centre).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(note.message + "\n" + note.link, send.getStringExtra(Intent.EXTRA_TEXT));
        }

        // note is the same object held in NotifyApi.notes, so the wait below sees views rise as
        // soon as it is changed there.
        long views = note.views;
        View link = row(list, pos).findViewById(R.id.btn_link);
        assertTrue(link.isShown());
        link.performClick();
        Intent open = shadowOf(centre).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(note.link, open.getDataString());
        assertTrue(Stand.waitFor(() -> note.views == views + 1));
        assertTrue(Db.has(NotifyApi.reads, u.id, note.id));
    }

    @Test
    public void anExpiredSessionIsShownAndLeadsToTheLogin() {
        // This login carries a token the test expects the server to reject. It is written straight
        // under the "global" preference key, so the centre's first request ends in the
        // expired-session dialog.
        LoginModel stale = new LoginModel();
        stale.token = "expired-token";
        stale.main_level_id = 1;
        stale.sub_level_id = 2;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("global", new Gson().toJson(stale)).commit();
        Activity centre = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        assertTrue(Stand.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Session expired, Please login again.", shadowOf(dialog).getMessage().toString());
        // The click is handled on the main looper, so idle() must run before checking that
        // LoginActivity was started and the centre is finishing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
        assertTrue(centre.isFinishing());
    }

    // ---- push messages ----

    @Test
    public void aPlainPushShowsANotificationRefreshesTheCountAndOpensTheCentre() {
        LoginModel me = Stand.login("asha@example.com", "asha123");
        // The receiver is registered before the push so the count broadcast cannot be missed.
        long[] badge = listen("com.belmelia.soln.cnzmcq.pushNotification");
        push(new Intent().putExtra("title", "Results are out").putExtra("body", "See where you rank this week."));
        Notification n = onlyNotification();
        assertEquals("Results are out", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("See where you rank this week.", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("100001", n.getChannelId());
        // badge leaves -1 only when the broadcast arrives; its value must then equal unread(), the
        // number of notes this user has no read mark for.
        assertTrue(Stand.waitFor(() -> badge[0] >= 0));
        assertEquals(unread(user(me).id), badge[0]);
        assertEquals(badge[0], PreferenceHelper.getLongPreferenceValue(app, PreferenceHelper.PUSH_NOTIFICATION_COUNT));

        // getSavedIntent gives the Intent wrapped in the notification's PendingIntent, and that
        // Intent is used to open the centre as a tap would.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NotificationsActivity.class.getName(), open.getComponent().getClassName());
        Activity centre = Robolectric.buildActivity(NotificationsActivity.class, open).setup().get();
        // Opening the centre must clear the shown notification and reset the stored count to 0.
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertEquals(0L, PreferenceHelper.getLongPreferenceValue(app, PreferenceHelper.PUSH_NOTIFICATION_COUNT));
        ListView list = centre.findViewById(R.id.txt_notifications);
        assertTrue(Stand.waitFor(() -> list.getCount() > 0));
    }

    @Test
    public void aYoutubePushOpensTheVideoAndReportsTheClickOrIsDismissed() {
        Stand.login("rohan@example.com", "rohan123");
        // Uses an existing note that has a link, so its view count can be checked after the tap.
        NotifyApi.Note note = NotifyApi.notes.stream().filter(x -> !x.link.isEmpty()).findFirst().get();
        push(new Intent().putExtra("action", "VIEW_YOUTUBE_LINK").putExtra("id", String.valueOf(note.id))
                .putExtra("title", "Exam tips video").putExtra("body", "Five minutes before your next test.")
                .putExtra("link", note.link).putExtra("youtube_id", "tips2024"));
        Notification n = onlyNotification();
        assertEquals("100002", n.getChannelId());
        assertEquals("Exam tips video", n.extras.getString(Notification.EXTRA_TITLE_BIG));
        assertEquals("Five minutes before your next test.", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(OpenLinkActivity.class.getName(), open.getComponent().getClassName());
        long views = note.views;
        // create() is enough here: the activity starts the viewer and finishes during creation.
        Activity link = Robolectric.buildActivity(OpenLinkActivity.class, open).create().get();
        assertTrue(link.isFinishing());
        // When youtube_id is given, the started data URI is built from that id instead of from the
        // link.
        assertEquals("vnd.youtube:tips2024", shadowOf(link).getNextStartedActivity().getDataString());
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertTrue(Stand.waitFor(() -> note.views == views + 1));

        // An id that is no number still shows the message, and its link opens in the browser.
        push(new Intent().putExtra("action", "VIEW_YOUTUBE_LINK").putExtra("id", "abc")
                .putExtra("title", "Open day").putExtra("body", "Visit us.").putExtra("link", "https://example.com/open-day"));
        n = onlyNotification();
        open = shadowOf(n.contentIntent).getSavedIntent();
        // An id that does not parse as a number reaches the tap intent as "0".
        assertEquals("0", open.getStringExtra("id"));
        link = Robolectric.buildActivity(OpenLinkActivity.class, open).create().get();
        assertEquals("https://example.com/open-day", shadowOf(link).getNextStartedActivity().getDataString());

        // Two videos a second apart: each notification opens its own, and its Dismiss action closes it alone.
        push(new Intent().putExtra("action", "VIEW_YOUTUBE_LINK").putExtra("id", "4").putExtra("title", "Video A")
                .putExtra("body", "x").putExtra("link", "https://example.com/a"));
        // Busy-waits until the wall-clock second changes, so Video B is handled in a later second
        // than Video A.
        for (long second = new Date().getTime() / 1000; new Date().getTime() / 1000 == second; ) SystemClock.sleep(0);
        // Video B is started directly rather than through push(), because push() cancels all
        // notifications and Video A must stay shown.
        Robolectric.buildService(FirebaseMessageService.class, new Intent().putExtra("action", "VIEW_YOUTUBE_LINK").putExtra("id", "5")
                .putExtra("title", "Video B").putExtra("body", "y").putExtra("link", "https://example.com/b")).create().startCommand(0, 1);
        List<Notification> two = notifications().getAllNotifications();
        assertEquals(2, two.size());
        for (Notification x : two)
            assertEquals(x.extras.getString(Notification.EXTRA_TITLE_BIG).equals("Video A") ? "https://example.com/a" : "https://example.com/b",
                    shadowOf(x.contentIntent).getSavedIntent().getStringExtra("link"));
        // The title of the second notification is kept, and the first one's Dismiss action
        // (actions[0]) must leave only that second one.
        String kept = two.get(1).extras.getString(Notification.EXTRA_TITLE_BIG);
        Activity dismiss = Robolectric.buildActivity(DismissNotificationActivity.class,
                shadowOf(two.get(0).actions[0].actionIntent).getSavedIntent()).create().get();
        assertTrue(dismiss.isFinishing());
        assertEquals(kept, onlyNotification().extras.getString(Notification.EXTRA_TITLE_BIG));
    }

    @Test
    public void aPaperPushOpensTheSeriesAtThatPaper() {
        Stand.login("asha@example.com", "asha123");
        // A paper push uses line_1 and line_2 for the title and text; product_id selects the
        // series and sr_no the paper.
        push(new Intent().putExtra("action", "TEST_SERIES_PAPER").putExtra("line_1", "Paper 2 is open")
                .putExtra("line_2", "Write it before Friday.").putExtra("paper_id", "112").putExtra("product_id", "11")
                .putExtra("sr_no", "2"));
        Notification n = onlyNotification();
        assertEquals("100003", n.getChannelId());
        assertEquals("Paper 2 is open", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Write it before Friday.", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(TestSeriesNewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("11", open.getStringExtra("product_id"));
        Activity series = Robolectric.buildActivity(TestSeriesNewActivity.class, open).setup().get();
        TabLayout tabs = series.findViewById(R.id.tab_layout);
        // Once the three tabs have loaded, the selected tab must be the one labelled with sr_no
        // "2".
        assertTrue(Stand.waitFor(() -> tabs.getTabCount() == 3));
        assertEquals("2", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
    }

    // ---- the push token ----

    @Test
    public void aNewPushTokenIsSentForTheLoggedInUserOnly() {
        String token = FirebaseInstanceId.getInstance().getToken();
        // Captured before any login, so the comparison after settle() shows that no user's
        // firebase_id changed.
        Map<Long, String> before = tokens();
        Robolectric.buildService(FirebaseIDService.class).create().startCommand(0, 1);
        // Without a login the service still stores the token in preferences.
        assertEquals(token, PreferenceHelper.getStringPreferenceValue(app, PreferenceHelper.FIRE_BASE_IF_PREF));
        settle();
        assertEquals(before, tokens());

        Db.User u = user(Stand.login("kabir@example.com", "kabir123"));
        // Login queues work on AsyncTask's serial executor, which runs tasks in order, so this
        // later task marks the point where that work has finished.
        boolean[] loginDone = {false};
        AsyncTask.SERIAL_EXECUTOR.execute(() -> loginDone[0] = true);
        assertTrue(Stand.waitFor(() -> loginDone[0]));
        synchronized (StubServer.LOCK) {
            // Clearing the value after login means a non-empty firebase_id can only come from the
            // service run below.
            u.firebase_id = "";
        }
        Robolectric.buildService(FirebaseIDService.class).create().startCommand(0, 1);
        assertTrue(Stand.waitFor(() -> token.equals(u.firebase_id)));
    }

    // ---- the unread-count service ----

    @Test
    public void theCountServiceStoresAndBroadcastsTheUnreadCountForTheBells() {
        LoginModel me = Stand.login("priya@example.com", "priya123");
        Db.User u = user(me);
        synchronized (StubServer.LOCK) {
            // Removes this user's read mark on the newest note, so at least one note is unread.
            NotifyApi.reads.removeIf(m -> m.user_id == u.id && m.id == NotifyApi.notes.get(0).id);
        }
        Activity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // 100 ms of looper time lets the dashboard build its action-bar menu before the bell item
        // is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Toolbar bar = dash.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem bell = bar.getMenu().findItem(R.id.action_notifications);
        // The current icon object is kept so that assertNotSame can show the bell was given a
        // different icon once a non-zero count arrived.
        Object quiet = bell.getIcon();
        long[] badge = listen("com.belmelia.soln.cnzmcq.pushNotification");
        Robolectric.buildService(notification_sync.class, new Intent()).create().startCommand(0, 1);
        assertTrue(Stand.waitFor(() -> badge[0] >= 0));
        long unread = unread(u.id);
        assertTrue(unread > 0);
        assertEquals(unread, badge[0]);
        assertEquals(unread, PreferenceHelper.getLongPreferenceValue(app, PreferenceHelper.PUSH_NOTIFICATION_COUNT));
        assertNotSame(quiet, bell.getIcon());

        // Offline, the next start stops the service and keeps the stored count.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        Robolectric.buildService(notification_sync.class, new Intent()).create().startCommand(0, 1);
        assertEquals(notification_sync.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(unread, PreferenceHelper.getLongPreferenceValue(app, PreferenceHelper.PUSH_NOTIFICATION_COUNT));
    }

    // ---- online presence ----

    @Test
    public void presenceIsSentAndTheOnlineCountShowsInTheActionBar() {
        Db.User u = user(Stand.login("asha@example.com", "asha123"));
        synchronized (StubServer.LOCK) {
            // Fixes every other user's last_seen so the expected online count of 2 does not depend
            // on earlier tests: all are set to 0, then the first to 5 seconds ago and the second
            // to 10 minutes ago. At least two other users must exist.
            List<Db.User> others = new ArrayList<>(Db.users);
            others.remove(u);
            for (Db.User x : others) x.last_seen = 0;
            others.get(0).last_seen = Db.now() - 5000;
            others.get(1).last_seen = Db.now() - 10 * 60000;
        }
        Activity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TextView online = dash.findViewById(R.id.active_online_user);
        assertEquals("0", online.getText().toString());
        // changed stays -1 until MyStatus broadcasts the new online count.
        long[] changed = listen(PreferenceHelper.ACTIVE_ONLINE_CHANGED);
        Robolectric.buildService(MyStatus.class, new Intent()).create().startCommand(0, 1);
        assertTrue(Stand.waitFor(() -> changed[0] >= 0));
        assertEquals(2L, changed[0]);
        assertEquals(2L, PreferenceHelper.getLongPreferenceValue(app, PreferenceHelper.ONLINE_ACTIVE_COUNT));
        assertEquals("2", online.getText().toString());
        assertTrue(Db.online(u));

        // Without a login the service stops itself on its first tick.
        PreferenceHelper.removeLogin(app);
        Robolectric.buildService(MyStatus.class, new Intent()).create().startCommand(0, 1);
        assertEquals(MyStatus.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // ---- the app-usage log ----

    @Test
    public void theOpensAreUploadedAndAnUnknownTokensOpenIsSkipped() {
        LoginModel me = Stand.login("rohan@example.com", "rohan123");
        Db.User u = user(me);
        // Adds a local open under a token that belongs to no user; it must end up skipped, not
        // uploaded.
        new DbAppUsage(app).NewEntry("no-such-token");
        int before = usage(u.id).size();
        Robolectric.buildService(app_use_sync.class, new Intent()).create().startCommand(0, 1);
        assertTrue(Stand.waitFor(() -> !new DbAppUsage(app).hasPending()));

        List<String[]> rows = new ArrayList<>();
        try (Cursor c = new SQLiteHelper(app).getReadableDatabase()
                .rawQuery("SELECT token_code, local_time, is_uploaded, upload_time, is_skipped FROM app_usage", null)) {
            while (c.moveToNext())
                rows.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)});
        }
        // One row is the open recorded for this login and the other is the unknown-token row added
        // above; the query returns them in no fixed order.
        assertEquals(2, rows.size());
        String[] mine = rows.get(0)[0].equals(me.token) ? rows.get(0) : rows.get(1);
        String[] other = mine == rows.get(0) ? rows.get(1) : rows.get(0);
        // Index 2 is is_uploaded and index 4 is is_skipped: "1","0" for the user's own row and
        // "0","1" for the unknown token.
        assertEquals(Arrays.asList("1", "0"), Arrays.asList(mine[2], mine[4]));
        assertTrue(Long.parseLong(mine[3]) > 0);
        assertEquals(Arrays.asList("no-such-token", "0", "1"), Arrays.asList(other[0], other[2], other[4]));
        List<Map<String, Object>> sent = usage(u.id);
        assertEquals(before + 1, sent.size());
        // The server must get local_time as the stored epoch milliseconds formatted with this
        // pattern in the JVM's default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(mine[1]))),
                sent.get(sent.size() - 1).get("local_time"));

        // With nothing pending, the next tick stops the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(app_use_sync.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void loggingInStartsTheCountAndUsageSyncForTheSession() {
        // Clearing first leaves only the services started by this login in the recorded list.
        shadowOf(app).clearStartedServices();
        Db.User u = user(Stand.login("priya@example.com", "priya123"));
        int before = usage(u.id).size();
        // Robolectric records startService calls without running them, so each recorded start of
        // the two sync services is run by hand.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(notification_sync.class.getName()))
                Robolectric.buildService(notification_sync.class, i).create().startCommand(0, 1);
            if (i.getComponent().getClassName().equals(app_use_sync.class.getName()))
                Robolectric.buildService(app_use_sync.class, i).create().startCommand(0, 1);
        }
        assertTrue(Stand.waitFor(() -> usage(u.id).size() == before + 1));
        assertTrue(Stand.waitFor(() -> PreferenceHelper.getLongPreferenceValue(app, PreferenceHelper.PUSH_NOTIFICATION_COUNT) == unread(u.id)));
        assertTrue(unread(u.id) > 0);
    }

    // ---- boot and network changes ----

    @Test
    public void bootSchedulesTheServicesAndTheNetworkStartsOrStopsThem() {
        Set<String> all = new HashSet<>(Arrays.asList(exam_sync.class.getName(), app_use_sync.class.getName(),
                notification_sync.class.getName(), MyStatus.class.getName()));
        // Boot must schedule four alarms, one for each service in all.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(4, alarms.size());
        shadowOf(app).clearStartedServices();
        Set<String> started = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms) {
            assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, a.getType());
            // Each alarm must be due exactly 10 000 ms after the current elapsed realtime, and it
            // must go through DelayedStartService rather than the service itself.
            assertEquals(SystemClock.elapsedRealtime() + 10000, a.getTriggerAtMs());
            assertEquals(DelayedStartService.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
            try {
                // Firing and idling runs DelayedStartService, which must start one service per
                // alarm; the four alarms together must cover all four services.
                a.operation.send();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            started.add(shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        assertEquals(all, started);

        // A class name that does not exist starts nothing.
        app.sendBroadcast(new Intent(app, DelayedStartService.class).putExtra("className", "com.belmelia.soln.cnzmcq.service.Nothing"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // A connectivity change while a network is active must start all four services.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        started.clear();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i.getComponent().getClassName());
        assertEquals(all, started);

        // Once the network is gone, the same broadcast must stop all four services and start none.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> stopped = new HashSet<>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
        assertEquals(all, stopped);
        assertNull(shadowOf(app).getNextStartedService());
    }

    // ---- helpers ----

    private long[] listen(String action) {
        // The receiver writes the broadcast's count extra into this one-element array: -1 means
        // nothing arrived yet, and -2 means a broadcast with no count.
        long[] got = {-1};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent.getLongExtra("count", -2);
            }
        }, new IntentFilter(action));
        return got;
    }

    /**
     * Cancels every shown notification first, so onlyNotification() sees only what this push
     * produced; startCommand runs the service at once.
     */
    private void push(Intent data) {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Robolectric.buildService(FirebaseMessageService.class, data).create().startCommand(0, 1);
    }

    private Notification onlyNotification() {
        // Fails unless exactly one notification is showing.
        List<Notification> all = notifications().getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Scrolls the row into view and returns it. */
    private static View row(ListView list, int position) {
        // setSelection followed by idle() lays the list out with that position visible. The child
        // index is relative to the first visible row, so position 9 with row 3 first is child 6.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position, v);
        return v;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Lets pending background work finish (for checks that nothing more happens). */
    private static void settle() {
        // 15 rounds of idle and a 20 ms sleep, about 300 ms in all; an interrupt ends the wait
        // early.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static Db.User user(LoginModel login) {
        synchronized (StubServer.LOCK) {
            // Matches the login's email_id to a user's email; get() throws when no user matches.
            return Db.users.stream().filter(x -> x.email.equals(login.email_id)).findFirst().get();
        }
    }

    private static NotifyApi.Note note(long id) {
        synchronized (StubServer.LOCK) {
            return NotifyApi.notes.stream().filter(x -> x.id == id).findFirst().get();
        }
    }

    private static long count(List<Db.Mark> marks, long id) {
        return marks.stream().filter(m -> m.id == id).count();
    }

    private static long unread(long userId) {
        synchronized (StubServer.LOCK) {
            // Counts the notes for which Db.has(NotifyApi.reads, userId, x.id) is false; the
            // stored and broadcast counts are compared with this value.
            return NotifyApi.notes.stream().filter(x -> !Db.has(NotifyApi.reads, userId, x.id)).count();
        }
    }

    private static Map<Long, String> tokens() {
        // Copies each user's firebase_id into a new map, so a later snapshot can be compared with
        // this one.
        Map<Long, String> m = new java.util.HashMap<>();
        synchronized (StubServer.LOCK) {
            for (Db.User x : Db.users) m.put(x.id, x.firebase_id);
        }
        return m;
    }

    private static List<Map<String, Object>> usage(long userId) {
        List<Map<String, Object>> r = new ArrayList<>();
        synchronized (StubServer.LOCK) {
            // user_id is read as a Number and compared through longValue, so the filter works
            // whatever numeric type the map holds.
            for (Map<String, Object> m : NotifyApi.USAGE) if (((Number) m.get("user_id")).longValue() == userId) r.add(m);
        }
        return r;
    }
}
