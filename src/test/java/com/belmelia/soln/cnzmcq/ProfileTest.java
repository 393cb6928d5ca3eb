/*
 * Robolectric tests drive the dashboard's Profile tab and the profile editor activity, then check
 * the toasts raised, the fields of the user record looked up in setUp, the stored login and the
 * local broadcasts sent. Each test starts from setUp, which snapshots the user's editable fields,
 * logs in and registers a receiver that collects broadcast actions into heard. restore writes the
 * snapshot back, so one test's edits do not leak into the next. The editor, type, save and enter
 * helpers open a loaded form, fill fields, press save and read its toast, and type OTP digits
 * while the main looper advances. The picture tests register fake camera and gallery activities
 * and a media provider, then feed results back through the shadow activity.
 */
package com.belmelia.soln.cnzmcq;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.belmelia.soln.cnzmcq.activity.DashboardActivity;
import com.belmelia.soln.cnzmcq.activity.ProfileActivity;
import com.belmelia.soln.cnzmcq.database.DbBadWord;
import com.belmelia.soln.cnzmcq.database.SQLiteHelper;
import com.belmelia.soln.cnzmcq.fragment.ProfileFragment;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.Db;
import server.ProfileApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Profile tab, the profile editor, the mobile-number OTP and the picture upload. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * setUp picks the user whose email equals this and logs in with it, so it must match one entry
     * of the users list or findFirst().get() throws NoSuchElementException.
     */
    private static final String EMAIL = "priya@example.com";
    private Application app;
    private Db.User user;
    /**
     * First name, last name, mobile and avatar, at indexes 0 to 3; restore reads them back by
     * these positions.
     */
    private String[] saved;
    /**
     * City, main level and sub level ids, at indexes 0 to 2, restored by position in the same way.
     */
    private long[] savedIds;
    /**
     * Actions of the profile broadcasts received, in arrival order. JUnit builds a new instance
     * for each test method, so the list starts empty in every test.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Records only the action. The tests check that an action was heard, not what it carried.
     */
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent.getAction());
        }
    };

    @Before
    public void setUp() {
        app = Stand.start();
        // The shared user object itself, not a copy, so the tests can assert on fields the editor
        // changes and restore can undo them.
        user = Db.users.stream().filter(u -> u.email.equals(EMAIL)).findFirst().get();
        // Taken before login and before any test edits, so restore returns the record to exactly
        // these values.
        saved = new String[]{user.first_name, user.last_name, user.mobile, user.avtar};
        savedIds = new long[]{user.city_id, user.main_level_id, user.sub_level_id};
        Stand.login(EMAIL, "priya123");
        // Only these three actions are collected; a test asserting on any other action would never
        // see it.
        IntentFilter filter = new IntentFilter(PreferenceHelper.PROFILE_DATA_CHANGED);
        filter.addAction(PreferenceHelper.PROFILE_IMAGE_CHANGED);
        filter.addAction(PreferenceHelper.PROFILE_LEVEL_CHANGED);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    /**
     * Runs after every test, including failing ones, so a half-finished edit cannot change the
     * starting values of the next test.
     */
    @After
    public void restore() {
        // Unregisters the receiver added in setUp, so receivers from earlier tests do not pile up
        // on the shared manager.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        user.first_name = saved[0];
        user.last_name = saved[1];
        user.mobile = saved[2];
        user.avtar = saved[3];
        user.city_id = savedIds[0];
        user.main_level_id = savedIds[1];
        user.sub_level_id = savedIds[2];
    }

    /** The editor as the Profile tab and the drawer start it (no extras), with its form filled. */
    private ProfileActivity editor() {
        // setup() takes the activity through create, start and resume. The intent carries no
        // extras, as the tab and the drawer send it.
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)).setup();
        ProfileActivity a = c.get();
        EditText first = a.findViewById(R.id.txt_first_name);
        // The first name equal to the record's value is the sign that the asynchronous form load
        // has finished.
        assertTrue("form filled", Stand.waitFor(() -> first.getText().toString().equals(user.first_name)));
        c.windowFocusChanged(true); // the loading dialog has gone
        Spinner sub = a.findViewById(R.id.txt_sub_level);
        // Waits for at least one item in the sub-level spinner, so later tests can read and check
        // its selection.
        assertTrue("levels filled", Stand.waitFor(() -> sub.getAdapter() != null && sub.getAdapter().getCount() > 0));
        // Clears toasts raised while loading, so the next toast read belongs to the test's own
        // action.
        ShadowToast.reset();
        return a;
    }

    /** Like Stand.waitFor, but the clock moves on too (Picasso delivers its results in batches after a delay). */
    private static boolean whileTimePasses(java.util.function.BooleanSupplier condition) {
        // Up to 200 rounds, each moving looper time forward by 100 ms. Giving up therefore takes
        // 20 s of simulated time and at least 4 s of real time (200 × 20 ms).
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            try {
                // The real sleep gives background threads time to post their results before the
                // looper is advanced again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Types the code digit by digit, as a user does; the pin field submits itself after the last digit's animation. */
    private static void enter(PinEntryEditText pin, String code) {
        // Clears earlier digits first. Without this, a leftover "12" followed by six more digits
        // would never form a valid code.
        pin.setText("");
        for (char c : code.toCharArray()) {
            pin.append(String.valueOf(c));
            // Gives each digit 400 ms of looper time, so the animation finishes before the next
            // character is appended.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Resets before the click, so the toast returned is the one this save raised.
     */
    private String save(Activity a) {
        ShadowToast.reset();
        a.findViewById(R.id.btn_save).performClick();
        return Stand.toast();
    }

    @Test
    public void profileTabShowsTheServersProfileRefreshesOnBroadcastAndOpensTheEditor() {
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ViewPager pager = dash.findViewById(R.id.fixture_viewPager);
        // Tab index 5 is the Profile tab, as the title assertion that follows confirms.
        ProfileFragment tab = (ProfileFragment) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(5);
        assertEquals("Profile", pager.getAdapter().getPageTitle(5));
        ListView list = tab.getView().findViewById(R.id.txt_subjects);
        TextView name = tab.getView().findViewById(R.id.txt_name);
        assertTrue(Stand.waitFor(() -> name.getText().toString().equals(user.first_name + " " + user.last_name)));
        assertEquals(Db.cityName(user), ((TextView) tab.getView().findViewById(R.id.txt_city)).getText().toString());
        assertEquals(user.email + "\n" + user.mobile, ((TextView) tab.getView().findViewById(R.id.txt_details)).getText().toString());
        assertEquals(Db.levelName(user.main_level_id) + " " + Db.levelName(user.sub_level_id),
                ((TextView) tab.getView().findViewById(R.id.txt_level)).getText().toString());
        // The list has header rows, so subtracting them leaves one row per subject.
        assertEquals(Db.subjects.size(), list.getAdapter().getCount() - list.getHeaderViewsCount());
        // Position 1 is expected to hold the first subject. That holds when a single header row
        // comes before the subjects.
        android.view.View row = list.getAdapter().getView(1, null, list);
        assertEquals(Db.subjects.get(0).name, ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
        // Accepts digits and dots followed by a percent sign, for example "42.5%".
        assertTrue(((TextView) row.findViewById(R.id.txt_percent)).getText().toString().matches("[0-9.]+%"));

        user.first_name = "Priyanka"; // changed by the editor
        // Simulates what the editor sends after a save. The tab must reload its name from the
        // changed record.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PreferenceHelper.PROFILE_DATA_CHANGED));
        assertTrue(Stand.waitFor(() -> name.getText().toString().equals("Priyanka " + user.last_name)));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the edit button only toasts NO_INTERNET and starts nothing. The
        // saved network info is put back before the second click.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Clears activities queued earlier, so the null check sees only what this click started.
        shadowOf(app).clearNextStartedActivities();
        tab.getView().findViewById(R.id.btn_edit).performClick();
        assertEquals(PreferenceHelper.NO_INTERNET, Stand.toast());
        assertEquals(null, shadowOf(dash).getNextStartedActivity());
        shadowOf(cm).setActiveNetworkInfo(network);
        tab.getView().findViewById(R.id.btn_edit).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
        // The drawer's profile entry must open the same editor as the tab's edit button.
        dash.findViewById(R.id.nav_profile).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editorLoadsTheFormAndSavesToTheServerAndTheStoredLogin() {
        ProfileActivity a = editor();
        assertEquals(user.last_name, ((EditText) a.findViewById(R.id.txt_last_name)).getText().toString());
        assertEquals(user.mobile, ((EditText) a.findViewById(R.id.txt_mobile_no)).getText().toString());
        assertEquals(Db.cityName(user), ((AutoCompleteTextView) a.findViewById(R.id.txt_city)).getText().toString());
        assertEquals(Db.levelName(user.main_level_id), ((Spinner) a.findViewById(R.id.txt_main_level)).getSelectedItem());
        assertEquals(Db.levelName(user.sub_level_id), ((Spinner) a.findViewById(R.id.txt_sub_level)).getSelectedItem());

        type(a, R.id.txt_last_name, "Iyer");
        // A valid save must update the user record and the stored login, and broadcast
        // PROFILE_DATA_CHANGED.
        assertEquals("Profile detail saved successfully.", save(a));
        assertEquals("Iyer", user.last_name);
        assertEquals("Iyer", PreferenceHelper.isLogin(app).last_name);
        assertTrue(heard.contains(PreferenceHelper.PROFILE_DATA_CHANGED));
    }

    @Test
    public void citySuggestionsComeFromTheServerAndThePickedCityIsSaved() {
        ProfileActivity a = editor();
        // as the window manager does on a device: the window is shown (the suggestions pop up only in a visible window)
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callInstanceMethod(a.getWindow().getDecorView(), "getViewRootImpl"),
                "handleAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        AutoCompleteTextView city = a.findViewById(R.id.txt_city);
        city.requestFocus();
        city.setText("");
        city.setText("enn");
        // "enn" must match exactly one suggestion, the city checked on the next lines.
        assertTrue(Stand.waitFor(() -> city.isPopupShowing() && city.getAdapter().getCount() > 0));
        assertEquals(1, city.getAdapter().getCount());
        assertEquals("Chennai", ((TextView) city.getAdapter().getView(0, null, null).findViewById(R.id.lbl_city)).getText().toString());
        // typing without picking leaves no city
        assertEquals("Please select your city.", save(a));
        // Selecting and completing the first suggestion is what records a city id. Plain typed
        // text is refused, as the earlier save shows.
        city.setListSelection(0);
        city.performCompletion();
        assertEquals("Chennai", city.getText().toString());
        assertEquals("Profile detail saved successfully.", save(a));
        assertEquals("Chennai", Db.cityName(user));
        // A city change is announced with PROFILE_LEVEL_CHANGED, which the test checks here.
        assertTrue(heard.contains(PreferenceHelper.PROFILE_LEVEL_CHANGED));

        // a new mobile number confirmed with its code afterwards keeps the picked city (the window hidden again,
        // as in the OTP test: while the code is typed in a shown window the looper never idles)
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callInstanceMethod(a.getWindow().getDecorView(), "getViewRootImpl"),
                "handleAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, false));
        // A changed mobile number does not save at once. Save opens the OTP dialog, and the record
        // changes only after the code is confirmed.
        type(a, R.id.txt_mobile_no, "9123450004");
        a.findViewById(R.id.btn_save).performClick();
        // Waits both for a code stored under the user's id and for the dialog's pin field, since
        // the code is typed into that field.
        assertTrue(Stand.waitFor(() -> ProfileApi.OTP.get(user.id) != null && ShadowDialog.getLatestDialog().findViewById(R.id.txt_otp_code) != null));
        ShadowToast.reset();
        enter(ShadowDialog.getLatestDialog().findViewById(R.id.txt_otp_code), ProfileApi.OTP.get(user.id));
        assertEquals("Profile detail saved successfully.", Stand.toast());
        assertEquals("9123450004", user.mobile);
        assertEquals("Chennai", Db.cityName(user));
    }

    @Test
    public void editorRefusesBadWordsEmptyNamesAndAnInvalidMobile() {
        ProfileActivity a = editor();
        // Waits for the bad-word list loaded from default data. The capitalised "Idiot" is still
        // refused as a first name.
        assertTrue("bad words from default_data", Stand.waitFor(() -> new DbBadWord(app).list().contains("idiot")));
        type(a, R.id.txt_first_name, "Idiot");
        assertEquals("Invalid first name.", save(a));
        type(a, R.id.txt_first_name, "Priya");
        // A last name of spaces only counts as empty.
        type(a, R.id.txt_last_name, "  ");
        assertEquals("Please enter last name.", save(a));
        type(a, R.id.txt_last_name, "Nair");
        type(a, R.id.txt_mobile_no, "12345");
        // Five digits fail the ten-digit rule, so the mobile number stays unchanged.
        assertEquals("Please enter a valid 10 digit mobile number.", save(a));
        // None of the refused attempts changed the record: mobile and last name still hold their
        // snapshot values.
        assertEquals(saved[2], user.mobile);
        assertEquals(saved[1], user.last_name);
    }

    @Test
    public void aNewMobileNumberIsConfirmedWithTheOtpAfterAWrongCodeAndAResend() {
        ProfileActivity a = editor();
        String mobile = "9123450003";
        type(a, R.id.txt_mobile_no, mobile);
        a.findViewById(R.id.btn_save).performClick();
        assertTrue(Stand.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txt_otp_code) != null));
        Dialog otp = ShadowDialog.getLatestDialog();
        String code = ProfileApi.OTP.get(user.id);
        // The code has six digits, matching the six typed by enter.
        assertEquals(6, code.length());
        assertEquals(saved[2], user.mobile);

        PinEntryEditText pin = otp.findViewById(R.id.txt_otp_code);
        // Two digits are refused by the dialog before any check against the server code.
        pin.setText("12");
        otp.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please enter correct otp code.", Stand.toast());
        ShadowToast.reset();
        // Always a wrong code. If the real code starts with "0", "111111" differs at the first
        // digit; otherwise the real code cannot be "000000".
        enter(pin, code.startsWith("0") ? "111111" : "000000");
        assertEquals("Invalid OTP, please try again.", Stand.toast());
        // After a wrong code the dialog stays open for another try, and the mobile number is not
        // saved.
        assertTrue(otp.isShowing());
        assertEquals(saved[2], user.mobile);

        ShadowToast.reset();
        otp.findViewById(R.id.btn_resend).performClick();
        assertEquals("OTP for mobile number change has been sent to your new mobile number.", Stand.toast());
        // Resend replaces the stored code, so it is read again after the click rather than reused.
        String fresh = ProfileApi.OTP.get(user.id);

        ShadowToast.reset();
        enter(pin, fresh);
        assertEquals("Profile detail saved successfully.", Stand.toast());
        assertFalse(otp.isShowing());
        assertEquals(mobile, user.mobile);
        assertEquals(mobile, PreferenceHelper.isLogin(app).mobile_no);
        // The result of this wait is ignored; the assertion on the next line fails instead if the
        // broadcast never arrives.
        Stand.waitFor(() -> heard.contains(PreferenceHelper.PROFILE_DATA_CHANGED));
        assertTrue(heard.contains(PreferenceHelper.PROFILE_DATA_CHANGED));
    }

    @Test
    public void aPickedAndCroppedPictureIsUploadedAndShownInTheProfileAndTheDrawer() throws Exception {
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ImageView drawerPicture = dash.findViewById(R.id.nav_avtar);
        ProfileActivity a = editor();
        // the device's camera and gallery apps, and its media provider
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_GET_CONTENT}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example." + (action.equals(Intent.ACTION_GET_CONTENT) ? "gallery" : "camera");
            info.activityInfo.name = info.activityInfo.packageName + ".Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(action.equals(Intent.ACTION_GET_CONTENT)
                    ? new Intent(action).setType("image/*") : new Intent(action), info);
        }
        // Registers the test provider under the MediaStore authority, so the editor's calls to it
        // get the fixed content Uri.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Granted up front, so no runtime permission request interrupts the click.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        shadowOf(app).clearNextStartedActivities();
        a.findViewById(R.id.btn_camera).performClick();
        // The chooser wraps the gallery intent as EXTRA_INTENT and offers the camera as its first
        // initial intent.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.example.gallery", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        assertEquals("com.example.camera", ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getPackage());

        // a cancelled pick changes nothing
        shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(null, shadowOf(a).peekNextStartedActivityForResult());

        File picked = new File(app.getCacheDir(), "gallery.jpg");
        // An 800×500 image, not square, which the 600×600 crop result can be told apart from.
        writeJpeg(picked, 800, 500);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop output path is the editor's choice. The test writes the crop result there
        // itself in place of UCropActivity.
        Uri out = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // what UCropActivity writes and answers
        writeJpeg(new File(out.getPath()), 600, 600);
        // Read before the result is delivered, because the editor deletes the crop file
        // afterwards, as asserted below.
        byte[] cropped = java.nio.file.Files.readAllBytes(new File(out.getPath()).toPath());
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, 600).putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, 600));

        assertEquals("Updated Successfully", Stand.toast());
        // The uploaded name starts with "avtar_", the user id and an underscore, for example
        // "avtar_7_…" for id 7.
        assertTrue(user.avtar.startsWith("avtar_" + user.id + "_"));
        assertEquals(Db.avatar(user), PreferenceHelper.isLogin(app).avtar);
        assertTrue(heard.contains(PreferenceHelper.PROFILE_IMAGE_CHANGED));
        assertFalse("the crop is not left in Pictures", new File(out.getPath()).exists());
        // The avtar table must hold, under the new file_url, a blob byte-for-byte equal to the
        // cropped file.
        try (android.database.Cursor row = new SQLiteHelper(app).getReadableDatabase()
                .rawQuery("SELECT icon FROM avtar WHERE file_url = ?", new String[]{Db.avatar(user)})) {
            assertTrue(row.moveToFirst());
            assertTrue(java.util.Arrays.equals(cropped, row.getBlob(0)));
        }
        ProfileFragment tab = (ProfileFragment) ((android.support.v4.app.FragmentPagerAdapter)
                ((ViewPager) dash.findViewById(R.id.fixture_viewPager)).getAdapter()).getItem(5);
        // The editor, the drawer and the Profile tab must each end up showing the 600-pixel-wide
        // crop.
        ImageView[] pictures = {a.findViewById(R.id.profile_icon), drawerPicture, tab.getView().findViewById(R.id.txt_avtar)};
        for (ImageView picture : pictures)
            assertTrue(whileTimePasses(() -> picture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                    && ((android.graphics.drawable.BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 600));
    }

    @Test
    public void aPhotoTakenWithTheCameraGoesOnToTheCrop() throws Exception {
        ProfileActivity a = editor();
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.camera";
        info.activityInfo.name = "com.example.camera.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).clearNextStartedActivities();
        a.findViewById(R.id.btn_camera).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // the camera writes the photo to the file it was given and, like the stock camera, answers with no intent
        writeJpeg(new File(a.getExternalCacheDir(), "profile.jpg"), 800, 500);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        org.robolectric.shadows.ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertTrue("the photo is offered for cropping", crop != null);
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
    }

    /** The device's media provider, which turns the camera's file target into a content Uri for the camera app. */
    public static class Media extends android.content.ContentProvider {
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * A solid-colour JPEG at quality 90. Only the width and height matter to the tests that use
     * it.
     */
    private static void writeJpeg(File f, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
