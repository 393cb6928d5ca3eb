package com.belmelia.soln.cnzmcq;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import server.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the server stand-in, logging in through the real form, and waiting for the app's background work. */
public final class Stand {

    /** Starts the server stand-in once (before the app reads api.server). */
    public static Application start() {
        StubServer.start();
        // LocalBroadcastManager keeps the first test's Application for good; the screens' receivers read
        // the preferences through it, so each test starts with one bound to its own Application.
        try {
            java.lang.reflect.Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
            lbm.setAccessible(true);
            lbm.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in through LoginActivity's form, past the intro, and returns the stored login. */
    public static LoginModel login(String user, String password) {
        Application app = start();
        PreferenceHelper.setPreferenceValue(app, PreferenceHelper.IS_FIRST_LAUNCH, true);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_username)).setText(user);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        assertTrue("login of " + user, waitFor(() -> PreferenceHelper.isLogin(app) != null));
        return PreferenceHelper.isLogin(app);
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it), at most 10 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Waits for a toast and returns its text. */
    public static String toast() {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    public static boolean shown(View v) {
        return v != null && v.isShown();
    }
}
