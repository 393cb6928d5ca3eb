/*
 * Holds the app's shared constants and a set of static helpers. The constants are endpoint URLs
 * made by appending a path segment to API_SERVER, broadcast action names, preference key names and
 * input validation patterns. The helpers check connectivity, read and write typed values in one
 * named preferences file, build and parse timestamps at a fixed UTC+5:30 offset, prune or wipe the
 * cache directory, and store or clear the login record. The login record lives as JSON in the
 * default shared preferences, a separate store from the one the typed getters and setters use.
 */
package com.belmelia.soln.cnzmcq.other;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.gson.Gson;
import com.belmelia.soln.cnzmcq.model.LoginModel;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class PreferenceHelper {

    /**
     * Read once from the "api.server" system property during class initialisation, with the
     * default used when it is unset. The endpoint constants below concatenate it during the same
     * initialisation, so setting the property after the class has loaded leaves them unchanged.
     */
    public static final String API_SERVER = System.getProperty("api.server", "https://quiz-server.example/api/mcq/");
    /**
     * The preferences file opened by every typed setter and getter below. isLogin and removeLogin
     * do not use it.
     */
    public static final String PREFERENCESNAME = "";
    public static final String CITY_AUTO = API_SERVER + "city_auto";

    public static final String FIREBASE = API_SERVER + "firebase";
    /**
     * A preference key name, not an endpoint, like IS_FIRST_LAUNCH, TODAY_APP_USAGE and the other
     * bare upper-case strings.
     */
    public static String FIRE_BASE_IF_PREF = "FIREBASE_IF_PREF";
    /**
     * An action name string, not a URL; the other "com.belmelia.soln.cnzmcq." constants are of the
     * same kind.
     */
    public static final String PROFILE_DATA_CHANGED = "com.belmelia.soln.cnzmcq.ProfileDataChanged";
    public static final Pattern EMAIL_VALIDATION_PATTERN = Pattern.compile(
            "^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$");
    /**
     * Exactly ten digits whose first digit is not 0: "9876543210" matches, while "0123456789" and
     * "98765" do not.
     */
    public static final Pattern MOBILE_VALIDATION_PATTERN = Pattern.compile(
            "^[1-9][0-9]{9}$");
    public static final String ACTIVE_ONLINE_CHANGED = "com.belmelia.soln.cnzmcq.ActiveOnlineChanged";
    public static int DROP_DOWN_ITEM_HEIGHT = 65;
    /**
     * The same pattern as DATE_FORMAT_WITH_TIME_VAL and the pattern hard-coded in
     * GetUTCdateAsString and StringDateToDate, so values produced there parse with either
     * constant.
     */
    public static final String API_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static String ONLINE_ACTIVE_COUNT = "ONLINE ACTIVE USERS";
    public static final boolean EXAM_SUBMIT_UNSOLVED_CHECK = true;
    public static final String EXAM_SUBMIT_UNSOLVED_ALERT = "You need to answer to at least one question.";
    public static String IS_FIRST_LAUNCH = "IS_FIRST_LAUNCH";
    public static final String ACTION_VIEW_YOUTUBE_LINK = "VIEW_YOUTUBE_LINK";
    public static final String ACTION_TEST_SERIES_PAPER = "TEST_SERIES_PAPER";
    public static String SPLASH_SCREEN = API_SERVER + "splash";

    public static String FORGET_CHK = API_SERVER + "forget_chk";
    public static String STATISTICS_SUBJECT = API_SERVER + "statistics_subject";
    public static String STATISTICS = API_SERVER + "statistics";
    public static String STATISTICS_CITY_SEARCH = API_SERVER + "statistics_city_search";
    public static String STATISTICS_CITY = API_SERVER + "statistics_city";
    public static String REVOKE_CHK = API_SERVER + "revoke_chk";
    public static String LEDGER_AUTOCOMPLETE = API_SERVER + "ledger_autocomplete";
    public static String SUBJECT_LEVEL = API_SERVER + "subject_level";
    public static final String CRASH_RPT = API_SERVER + "crash_rpt";
    public static final String CART_ITEM_REMOVED = "com.belmelia.soln.cnzmcq.CartItemRemoved";
    public static String FORGET_OTP = API_SERVER + "forget_otp";
    public static String POLL_SAVE = API_SERVER + "poll_save";
    public static String DEFAULT_DATA= API_SERVER + "default_data";
    public static String SUBJECT_SEARCH = API_SERVER + "subject_search";
    public static String DASHBOARD = API_SERVER + "dashboard";

    public static String DASHBOARD_NEXT = API_SERVER + "dashboard_next";
    public static String DASHBOARD_NEW = API_SERVER + "dashboard_new";
    public static String RATE_EXAM = API_SERVER + "rate_exam";
    public static String BOOKMARK_SUBJECT = API_SERVER + "bookmark_subject";
    public static String BOOKMARK_COMPLETION = API_SERVER + "bookmark_completion";
    public static String BOOKMARK_REPORT_QUE = API_SERVER + "bookmark_report_que";
    public static String BOOKMARK_LIST = API_SERVER + "bookmark_list";
    public static String HISTORY = API_SERVER + "history";
    public static String EXAM_LIKE = API_SERVER + "exam_like";
    public static String EXAM_SAVE = API_SERVER + "exam_save";
    public static String REPORT_QUE = API_SERVER + "report_que";
    public static String CATCH_UP = API_SERVER + "catch_up";
    public static String VIEW_PROFILE = API_SERVER + "view_profile";
    public static final String DATE_FORMAT_WITH_TIME_VAL = "yyyy-MM-dd HH:mm:ss";
    public static String USE_LIFELINE = API_SERVER + "use_lifeline";
    public static String START_TEST = API_SERVER + "start_test";
    public static String AVTAR_SET = API_SERVER + "avtar_set";
    public static String MY_PROFILE_UPDATE = API_SERVER + "my_profile_update";
    public static String TODAY_APP_USAGE = "TODAY_APP_USAGE";
    public static String APP_IS_IN_FOREGROUND = "APP_IS_IN_FOREGROUND";
    public static String APP_USAGE_NEW = API_SERVER + "app_usage_new";
    public static String REGISTER = API_SERVER + "register";
    public static String MY_PROFILE_GET = API_SERVER + "my_profile_get";
    public static String MY_PROFILE_SET = API_SERVER + "my_profile_set";
    public static String ONLINE_STATUS = API_SERVER + "online_status";
    public static String ONLINE_USERS = API_SERVER + "online_users";
    public static String JOIN_DATA = API_SERVER + "join_data";
    public static String EXAM_STARTED = API_SERVER + "exam_started";
    public static String LOGOUT = API_SERVER + "logout";
    public static String LEVEL_ATTEMPT_SET = API_SERVER + "level_attempt_set";
    public static String LEVEL_ATTEMPT_GET = API_SERVER + "level_attempt";
    public static String STAT_ADD_AUTOCOMPLETE = API_SERVER + "stat_add_autocomplete";
    public static String LEDGER_BOARD = API_SERVER + "ledger_board";
    public static String PAYMENT_GET = API_SERVER + "payment_get";
    public static String RESTART_TEST = API_SERVER + "restart_test";
    public static String REVOKE_OTP = API_SERVER + "revoke_otp";
    public static String LOG_IN_SOCIAL = API_SERVER + "login_social";
    public static String LOG_IN = API_SERVER + "login";
    public static String TEST_SERIES_CART = API_SERVER + "test_series_cart";
    public static final String TEST_SERIES_CHECKED_UPLOAD = "com.belmelia.soln.cnzmcq.TestSeriesCheckedUpload";
    public static String TEST_SERIES_PAPER = API_SERVER + "test_series_paper";
    public static String TEST_SERIES_UPLOAD = API_SERVER + "test_series_upload";
    public static String TEST_SERIES_TOCART = API_SERVER + "test_series_tocart";
    public static String TEST_SERIES_LIST = API_SERVER + "test_series_list";
    public static String TEST_SERIES_INFO = API_SERVER + "test_series_info";
    public static String SUBJECT_STUDENT_SEARCH = API_SERVER + "subject_student_search";
    public static String SUBJECT_STUDENT_REMOVE = API_SERVER + "subject_student_remove";
    public static String SUBJECT_STUDENT_ADDNEW = API_SERVER + "subject_student_addnew";
    public static String MY_PROFILE = API_SERVER + "my_profile";
    public static String SHARE_TEXT = API_SERVER + "share_text";
    public static String SOLUTION = API_SERVER + "solution";
    public static String PUSH_NOTIFICATION_COUNT = "PUSH_NOTIFICATION_COUNT";
    public static String NO_INTERNET = "No internet connection available.";
    public static boolean UPDATE_APP_USE_AFTER_LOGIN = false;
    public static String CART_PLACED = "CART_PLACED";
    public static final String PROFILE_IMAGE_CHANGED = "com.belmelia.soln.cnzmcq.ProfileImageChanged";
    public static final String PROFILE_LEVEL_CHANGED = "com.belmelia.soln.cnzmcq.ProfileLevelChanged";
    public static final String LEDGER_ADD_STUDENT = "com.belmelia.soln.cnzmcq.LedgerAddStudent";
    public static final String LEDGER_REMOVE_STUDENT = "com.belmelia.soln.cnzmcq.LedgerRemoveStudent";
    public static final String LEDGER_UPDATE_ADD_STUDENT = "com.belmelia.soln.cnzmcq.LedgerUpdateAddStudent";
    public static final String LEDGER_UPDATE_REMOVE_STUDENT = "com.belmelia.soln.cnzmcq.LedgerUpdateRemoveStudent";
    public static String EXAM_SUBMIT = API_SERVER + "exam_submit";
    // Notification
    public static final String NTFY_LIST = API_SERVER + "ntfy_list";
    public static final String NTFY_COUNT = API_SERVER + "ntfy_count";
    public static final String BOOKMARK_QUE = API_SERVER + "bookmark_que";
    public static final String NTFY_SHARE = API_SERVER + "ntfy_share";
    public static final String NTFY_LIKE = API_SERVER + "ntfy_like";
    public static final String NTFY_CLICK = API_SERVER + "ntfy_click";
    /**
     * Log tag used by the cache-pruning methods.
     */
    static final String TAG = "PreferencesHelper";

    /**
     * Returns true when there is an active network that is connected or still connecting. With no
     * active network, getActiveNetworkInfo returns null and the result is false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Every setPreferenceValue overload opens the same file and writes synchronously with
     * commit(), so it blocks until the disk write finishes; the boolean result is ignored. Since
     * the key is shared across types, writing an int under a key that held a String replaces it,
     * and reading it back with the wrong typed getter throws ClassCastException.
     */
    public static void setPreferenceValue(Context context, String KEY, String value) {

        SharedPreferences mPrefs = context.
                getSharedPreferences(PREFERENCESNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(KEY, value);
        editor.commit();
    }

    public static void setPreferenceValue(Context context, String KEY, int value) {

        SharedPreferences mPrefs = context.
                getSharedPreferences(PREFERENCESNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(KEY, value);
        editor.commit();
    }

    public static void setPreferenceValue(Context context, String KEY, boolean value) {

        SharedPreferences mPrefs = context.
                getSharedPreferences(PREFERENCESNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(KEY, value);
        editor.commit();
    }

    public static void setPreferenceValue(Context context, String KEY, float value) {

        SharedPreferences mPrefs = context.
                getSharedPreferences(PREFERENCESNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putFloat(KEY, value);
        editor.commit();
    }

    public static void setPreferenceValue(Context context, String KEY, long value) {

        SharedPreferences mPrefs = context.
                getSharedPreferences(PREFERENCESNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(KEY, value);
        editor.commit();
    }

    /**
     * A missing key returns an empty string rather than null.
     */
    public static String getStringPreferenceValue(Context context, String KEY) {
        SharedPreferences mPrefs =
                context.getSharedPreferences(PREFERENCESNAME,
                        Context.MODE_PRIVATE);
        return mPrefs.getString(KEY, "");
    }

    /**
     * A missing key returns -1, so a stored -1 cannot be told apart from an absent value.
     */
    public static int getIntPreferenceValue(Context context, String KEY) {
        SharedPreferences mPrefs =
                context.getSharedPreferences(PREFERENCESNAME,
                        Context.MODE_PRIVATE);
        return mPrefs.getInt(KEY, -1);
    }

    /**
     * A missing key reads as false.
     */
    public static boolean getBooleanPreferenceValue(Context context, String KEY) {
        SharedPreferences mPrefs =
                context.getSharedPreferences(PREFERENCESNAME,
                        Context.MODE_PRIVATE);
        return mPrefs.getBoolean(KEY, false);
    }

    /**
     * A missing key reads as 0, as it does for the long getter below.
     */
    public static float getFloatPreferenceValue(Context context, String KEY) {
        SharedPreferences mPrefs =
                context.getSharedPreferences(PREFERENCESNAME,
                        Context.MODE_PRIVATE);
        return mPrefs.getFloat(KEY, 0);
    }

    public static long getLongPreferenceValue(Context context, String KEY) {
        SharedPreferences mPrefs =
                context.getSharedPreferences(PREFERENCESNAME,
                        Context.MODE_PRIVATE);
        return mPrefs.getLong(KEY, 0);
    }

    /**
     * Parses with the caller's pattern in the device's default time zone and locale. On a
     * mismatch, for example "12:30" with "yyyy-MM-dd", it prints the stack trace and returns null,
     * so callers must check for null.
     */
    public static Date toDate(String dt, String format) {
        Date date = null;
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        try {
            date = formatter.parse(dt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static Date CurrentDate() {
        return GetUTCdateAsDate();
    }

    /**
     * Formats the shifted time to a string and parses it back in the device's default zone, which
     * drops milliseconds. On a device set to UTC+5:30 the result is the current instant to the
     * second; in any other zone it differs by the gap between that zone and UTC+5:30.
     */
    public static Date GetUTCdateAsDate() {
        //note: doesn't check for null
        return StringDateToDate(GetUTCdateAsString());
    }

    /**
     * Adds 19,800,000 ms (5 h 30 min) to the current time and then formats in UTC, which yields
     * the wall-clock time at UTC+5:30 whatever the device zone is. For example, 10:00:00 UTC is
     * formatted as 15:30:00. The product fits in an int.
     */
    public static String GetUTCdateAsString() {
        SimpleDateFormat simpledateformat;
        Date date;

        String dateString = null;
        simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        simpledateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // offset of 5 hours 30 minutes added to UTC
        int hoursInMillis = (1000 * 60 * 60 * 5) + (1000 * 60 * 30);
        date = new Date(System.currentTimeMillis() + hoursInMillis);
        dateString = simpledateformat.format(date);
        return dateString;
    }

    /**
     * Uses the same fixed pattern as GetUTCdateAsString, parsed in the device's default zone. It
     * returns null when the text does not match.
     */
    public static Date StringDateToDate(String Obj) {
        Date date = null;
        SimpleDateFormat simFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = simFormat.parse(Obj);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Deletes entries under the app cache directory whose last-modified time is more than days
     * days ago and logs how many went. It then removes every cookie, whatever its age.
     */
    public static void clearCache(Context context, int days) {
        Log.i(TAG, String.format("Starting cache prune, deleting files older than %d days", days));
        int numDeletedFiles = clearCache(context.getCacheDir(), days);
        Log.i(TAG, String.format(
                "Cache pruning completed, %d files deleted", numDeletedFiles));
        // clear cookies
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

    }

    /**
     * Removes the whole cache directory, including the directory itself, whatever the age of its
     * contents. Any exception is swallowed, so the caller gets no sign of failure.
     */
    public static void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                DeleteDirectories(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Recurses into a subdirectory first, then tests the subdirectory itself against the cutoff. A
     * directory's delete() succeeds only once it is empty, so directories are removed only when
     * all their contents were old enough, and the returned count includes them.
     */
    static int clearCache(File dir, int numDays) {
        int deletedFiles = 0;
        if (dir!= null && dir.isDirectory()) {
            try {
                for (File child:dir.listFiles()) {
                    if (child.isDirectory()) {
                        deletedFiles += clearCache(child, numDays);
                    }
                    // DAY_IN_MILLIS is a long, so the product is computed in long and cannot
                    // overflow: 7 days gives a cutoff 604,800,000 ms before now. With 0 days,
                    // every entry modified before this moment qualifies.
                    if (child.lastModified() < new Date().getTime() - numDays * DateUtils.DAY_IN_MILLIS) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            }
            catch(Exception e) {
                // An exception here, such as a null from listFiles(), ends the loop, but deletions
                // already counted are still returned.
                Log.e(TAG, String.format("Failed to clean the cache, error %s", e.getMessage()));
            }
        }
        return deletedFiles;
    }
    /**
     * Works depth first: a plain file is deleted directly, and a directory is deleted only after
     * all its children. It stops at the first child that fails and returns false, leaving the
     * remaining entries in place.
     */
    public static boolean DeleteDirectories(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = DeleteDirectories(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Reads the "global" key from the default shared preferences. The sentinel string, compared
     * case-insensitively, means no one is logged in and gives null. Any other value is parsed by
     * Gson as a LoginModel, and malformed JSON also gives null.
     */
    public static LoginModel isLogin(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String restoredText = preferences.getString("global", "defaultStringIfNothingFound");
        if (!restoredText.equalsIgnoreCase("defaultStringIfNothingFound")) {
            try {
                Gson gson = new Gson();
                return gson.fromJson(restoredText, LoginModel.class);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public static void removeLogin(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Logs out by writing the sentinel back instead of removing the key, so isLogin then takes
        // its null branch.
        sharedPref.edit().putString("global", "defaultStringIfNothingFound").commit();
    }

}
