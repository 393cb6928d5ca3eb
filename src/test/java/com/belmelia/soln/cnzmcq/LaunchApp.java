/*
 * Boots the app's launcher activity under Robolectric after starting StubServer, then reports what
 * it shows. launch() finds the launcher activity through the package manager and builds and sets
 * it up. It then alternates main-looper idling with short sleeps so work on other threads can post
 * its results. Next it prints the window size and, through the recursive dump(), the text of each
 * visible TextView. Last, it draws the decor view into a bitmap and writes that bitmap out as a
 * PNG.
 */
package com.belmelia.soln.cnzmcq;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** The start: `mvn -q test -Dtest=LaunchApp` opens the launcher against the server stand-in, prints what shows and saves target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // StubServer.start() runs before the activity exists, so requests made during setup reach
        // a running server; its return value is only printed.
        System.out.println("[launch] server stand-in: " + StubServer.start());
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        // The query is limited to this package's MAIN/LAUNCHER activities; if the manifest
        // declares several, the first match is taken.
        List<ResolveInfo> ris = app.getPackageManager().queryIntentActivities(main, 0);
        if (ris.isEmpty()) throw new AssertionError("no launcher activity in the manifest of " + pkg);
        String name = ris.get(0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(cls, new Intent(main).setClassName(pkg, name)).setup().get();
        // 50 rounds of idle plus a 40 ms sleep give other threads about two seconds of wall time
        // to post back to the main looper before the screen is read.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }

        View decor = activity.getWindow().getDecorView();
        System.out.println("[launch] " + name + "  title: " + activity.getTitle()
                + "  window: " + decor.getWidth() + "x" + decor.getHeight());
        dump(decor);

        // The decor view must already be laid out, because createBitmap throws when the width or
        // height is 0.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        // The launch.screenshot system property overrides the output path, and mkdirs() creates
        // the parent folder when it is missing.
        File f = new File(System.getProperty("launch.screenshot", "target/screen.png")).getAbsoluteFile();
        f.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(f)) {
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, os)) throw new AssertionError("PNG failed");
        }
        System.out.println("[launch] screenshot: " + f + " (" + f.length() + " bytes)");
    }

    /** Prints every TextView that is shown and at least partly on screen (skips off-screen ViewPager pages). */
    private static void dump(View v) {
        // getGlobalVisibleRect returns false when no part of the view is within the visible area,
        // and returning here also skips that view's whole subtree.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = "";
            // getResourceEntryName throws for ids that have no resource entry, such as generated
            // ids; in that case the raw id is printed in hex.
            try { if (v.getId() != View.NO_ID) id = " #" + v.getResources().getResourceEntryName(v.getId()); }
            catch (Exception e) { id = " #" + Integer.toHexString(v.getId()); }
            System.out.println("  " + v.getClass().getSimpleName() + id + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i));
        }
    }
}
