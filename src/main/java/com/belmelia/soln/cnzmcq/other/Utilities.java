/*
 * A set of independent static helpers whose only shared state is the three typefaces, which init
 * must fill before any screen reads them. The date, number, file and view helpers work on their
 * arguments alone. Two helpers hand work to the system: an elapsed-time alarm that later
 * broadcasts to DelayedStartService with a class name, and a bell layout drawn into a bitmap. The
 * two AsyncTasks post through HttpManager off the main thread. One stores the bad words it gets
 * back in DbBadWord; the other ignores the reply.
 */
package com.belmelia.soln.cnzmcq.other;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.database.DbBadWord;
import com.belmelia.soln.cnzmcq.model.LoginModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class Utilities {

    /**
     * Null until init runs; screens pass these to setTypeface.
     */
    public static Typeface HelveticaRoman;
    public static Typeface HelveticaSemiBold;
    public static Typeface HelveticaBold;

    public static void init(Context context) {
        HelveticaRoman = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTStd-Roman.otf");
        HelveticaSemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTStd-Md.otf");
        HelveticaBold = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTStd-Bd.otf");
    }

    /**
     * Converts a date to epoch milliseconds for storage and passes null through.
     */
    public static Long persistDate(Date date) {
        if (date != null) {
            return date.getTime();
        }
        return null;
    }

    /**
     * Returns null, after printing the stack trace, whenever parsing throws.
     */
    public static Date persistDate(SimpleDateFormat format, String date) {
        try {
            return format.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String ParseDate(Date date) {
        return new SimpleDateFormat("dd MMM yyyy").format(date);
    }

    public static String ParseTime(Date date) {
        return new SimpleDateFormat("hh:mm a").format(date);
    }

    /**
     * Drops the fraction only for whole values: 3.0f gives "3" and 3.5f gives "3.5".
     */
    public static String formatFloat(float value) {
        if (value == (long) value)
            return String.valueOf((long) value);
        return String.valueOf(value);
    }

    /**
     * Rounds to at most two decimals and drops trailing zeros, using the default locale's
     * separator: 2.50 gives "2.5" and 2.456 gives "2.46".
     */
    public static String formatNumber(float value) {
        return new DecimalFormat("0.##").format(value);
    }

    public static String extractDigitsFromString(String text) {
        return text.replaceAll("[^0-9]", "");
    }

    /**
     * Strips only a leading zero hour: "00:03:20" becomes "03:20", while "01:03:20" stays as it
     * is.
     */
    public static String TimeRemoveZero(String hms) {
        if (hms.startsWith("00:"))
            return hms.substring(3);
        return hms;
    }

    /**
     * Each digit is drawn separately, so leading zeros are kept and the result is exactly digits
     * characters long; zero or a negative count gives an empty string.
     */
    public static String GenerateRandomNumber(int digits) {
        Random random = new Random();
        StringBuilder number = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            number.append(random.nextInt(10));
        }
        return number.toString();
    }

    /**
     * When nothing has focus, a new View stands in so that the call still has a view to take a
     * window token from.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Compares the child's bounds, which are in the parent's coordinates, with the parent's
     * visible part. Only a child wholly inside counts, so a half-scrolled item returns false.
     */
    public static boolean isViewVisible(ViewGroup parent, View child) {
        Rect scrollBounds = new Rect();
        if (!parent.getLocalVisibleRect(scrollBounds))
            return false;
        return child.getLeft() >= scrollBounds.left && child.getRight() <= scrollBounds.right
                && child.getTop() >= scrollBounds.top && child.getBottom() <= scrollBounds.bottom;
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches services by full class name. On newer platform versions, getRunningServices
        // reports only the caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The class name's hash is the request code and FLAG_UPDATE_CURRENT is set, so a second call
     * for the same class replaces the pending alarm rather than adding one. delay is in
     * milliseconds of elapsed real time, and the alarm wakes the device.
     */
    public static void startDelayedWakefulService(Context context, long delay, Class<?> cls) {
        Intent intent = new Intent(context, DelayedStartService.class);
        intent.putExtra("className", cls.getName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, cls.getName().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
    }

    /**
     * Inflates the bell layout off-screen, measures it unconstrained, lays it out and draws it
     * into a bitmap of exactly the measured size. The count badge is hidden for zero or negative
     * counts.
     */
    public static Drawable convertLayoutToImage(Context context, long count) {
        View view = LayoutInflater.from(context).inflate(R.layout.notification_bell, null);
        TextView txt_count = view.findViewById(R.id.txt_bell_count);
        if (count > 0) {
            txt_count.setText(String.valueOf(count));
            txt_count.setVisibility(View.VISIBLE);
        } else {
            txt_count.setVisibility(View.GONE);
        }
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Reads the whole file into an array sized from its length. The loop repeats reads because one
     * read may return fewer bytes than asked for. Returns null for a null or missing file, or on a
     * read error.
     */
    public static byte[] getByteArray(File file) {
        if (file == null || !file.exists())
            return null;
        try {
            byte[] buf = new byte[(int) file.length()];
            InputStream in = new FileInputStream(file);
            try {
                int off = 0, read;
                while (off < buf.length && (read = in.read(buf, off, buf.length - off)) != -1) {
                    off += read;
                }
            } finally {
                in.close();
            }
            return buf;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies in 8 KB chunks, creating or overwriting dst. Both streams are closed even when a read
     * or write throws, and the exception then reaches the caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Does nothing without a stored login.
     */
    public static void getDefaultData(Context context) {
        LoginModel loginModel = PreferenceHelper.isLogin(context);
        if (loginModel != null) {
            new DefaultDataTask(context, loginModel).execute();
        }
    }

    public static void NotificationClicked(LoginModel loginModel, long id, String firebase_id) {
        new NotificationClickTask(loginModel, id, firebase_id).execute();
    }

    private static class DefaultDataTask extends AsyncTask<Void, Void, Void> {
        Context context;
        LoginModel loginModel;

        DefaultDataTask(Context context, LoginModel loginModel) {
            this.context = context;
            this.loginModel = loginModel;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                DbBadWord dbBadWord = new DbBadWord(context);
                JSONObject object = new JSONObject();
                object.put("token", loginModel.token);
                // Sends the local table's last date along with the token.
                object.put("last_date", dbBadWord.lastDate());
                String json = new HttpManager().executePost(PreferenceHelper.DEFAULT_DATA, object.toString());
                JSONObject jsonObject = new JSONObject(json);
                // A false status, or any exception, leaves the table as it was, apart from words
                // already stored before a failing entry.
                if (jsonObject.getBoolean("status")) {
                    JSONObject data = new JSONObject(jsonObject.getString("data"));
                    JSONArray words = data.getJSONArray("bad_words");
                    SimpleDateFormat format = new SimpleDateFormat(PreferenceHelper.API_DATE_FORMAT);
                    for (int i = 0; i < words.length(); i++) {
                        JSONObject word = words.getJSONObject(i);
                        Date date = persistDate(format, word.getString("date"));
                        // Each word is stored with its date in epoch milliseconds, or 0 when that
                        // date does not parse.
                        dbBadWord.Set(word.getString("text"), date != null ? date.getTime() : 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private static class NotificationClickTask extends AsyncTask<Void, Void, Void> {
        LoginModel loginModel;
        long id;
        String firebase_id;

        NotificationClickTask(LoginModel loginModel, long id, String firebase_id) {
            this.loginModel = loginModel;
            this.id = id;
            this.firebase_id = firebase_id;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                JSONObject object = new JSONObject();
                // Without a login, the token key is left out; id is always sent as a string.
                if (loginModel != null)
                    object.put("token", loginModel.token);
                object.put("id", String.valueOf(id));
                object.put("firebase_id", firebase_id);
                new HttpManager().executePost(PreferenceHelper.NTFY_CLICK, object.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
