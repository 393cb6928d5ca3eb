package com.belmelia.soln.cnzmcq;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.activity.DashboardActivity;
import com.belmelia.soln.cnzmcq.activity.LevelActivity;
import com.belmelia.soln.cnzmcq.activity.NoInternetActivity;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: offline screen, intro, login form. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;

    @Before
    public void setUp() {
        // A fresh Application per test, as returned by Stand.start, keeps preferences stored by
        // one test from reaching the next.
        app = Stand.start();
    }

    @Test
    public void offlineLaunchWaitsForTheNetworkThenReopensTheLauncher() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network is kept here so it can be put back further down. Setting null makes the
        // app see no connection at all.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // getNextStartedActivity hands out each recorded intent once, so this is the intent
        // LoginActivity started.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(NoInternetActivity.class.getName(), next.getComponent().getClassName());

        // The screen is built from the intent LoginActivity sent, so it gets the same extras.
        Activity noNet = Robolectric.buildActivity(NoInternetActivity.class, next).setup().get();
        noNet.findViewById(R.id.btn_retry).performClick();
        // While still offline, retry only shows the no-internet toast and leaves the screen open.
        assertEquals(PreferenceHelper.NO_INTERNET, Stand.toast());
        assertFalse(noNet.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(network);
        noNet.findViewById(R.id.btn_retry).performClick();
        // With the network back, retry starts LoginActivity again and finishes itself.
        assertEquals(LoginActivity.class.getName(), shadowOf(noNet).getNextStartedActivity().getComponent().getClassName());
        assertTrue(noNet.isFinishing());
    }

    @Test
    public void firstLaunchShowsTheIntroWithTheServersCounts() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ViewPager pager = login.findViewById(R.id.intro_pager);
        // The intro pager fills after the server answers, so the test waits until it has an
        // adapter and at least one page view.
        assertTrue(Stand.waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0));
        assertEquals(4, pager.getAdapter().getCount());
        TextView tests = pager.getChildAt(0).findViewById(R.id.txt_tests);
        // The first page's count follows the server's list. If Db held 6 tests, it would read "6
        // tests".
        assertEquals(Db.tests.size() + " tests", tests.getText().toString());
        // The intro does not clear the first-launch flag.
        assertTrue(PreferenceHelper.getBooleanPreferenceValue(app, PreferenceHelper.IS_FIRST_LAUNCH));
    }

    @Test
    public void loginStoresTheServersTokenAndOpensTheDashboard() {
        LoginModel login = Stand.login("asha@example.com", "asha123");
        // The stored token must be exactly the one the server holds for that user.
        assertEquals(Db.users.stream().filter(u -> u.email.equals("asha@example.com")).findFirst().get().token, login.token);
        // Stand.login does not return the login activity, so the started intent is read from the
        // Application's shadow.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aUserWithoutALevelIsSentToChooseOne() {
        Stand.login("kabir@example.com", "kabir123");
        assertEquals(LevelActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordKeepsTheFormWithTheServersMessage() {
        // As in Stand.login, the flag is set first so the form is used as Stand.login uses it.
        PreferenceHelper.setPreferenceValue(app, PreferenceHelper.IS_FIRST_LAUNCH, true);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.txt_username)).setText("asha@example.com");
        ((TextView) login.findViewById(R.id.txt_password)).setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Invalid login details, please try again.", Stand.toast());
        // A failed login stores nothing and keeps the form open.
        assertNull(PreferenceHelper.isLogin(app));
        assertFalse(login.isFinishing());

        ((TextView) login.findViewById(R.id.txt_username)).setText("not-an-email@");
        // Only the user name changes, to text that is not an email. The click then gets the app's
        // own validation toast instead of the server's.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter a valid email address.", Stand.toast());
    }
}
