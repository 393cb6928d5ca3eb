/*
 * Reads the installed versionName as a float and fetches the app's store page on a background
 * thread. It pulls a version number out of the joined HTML with a regex and, when that number is
 * greater, calls ICheckUpdate.OnUpdateFound on the UI thread. Building the object is the whole
 * call sequence, because the constructor loads the version and then starts the check. The callback
 * is the only output, and failures are only logged or dropped.
 */
package com.belmelia.soln.cnzmcq.other;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Compares the installed version with the one on the Play Store page; the check starts in the constructor.
 *
 * */
public class CheckUpdate {
    private Context context;
    private float ExistingVersionName;
    private String appPackageName;
    private ICheckUpdate iCheckUpdate;

    public CheckUpdate(Context context, ICheckUpdate iCheckUpdate) {
        this.context = context;
        this.iCheckUpdate = iCheckUpdate;

        try {
            appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
            // A versionName such as "2.5" parses to 2.5f; a form such as "2.5.1" throws, the catch
            // swallows it, and ExistingVersionName stays 0, so any positive store version then
            // counts as newer.
            ExistingVersionName = Float.parseFloat(context.getPackageManager().getPackageInfo(appPackageName, 0).versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startCheck();
    }

    /**
     * Does nothing when offline. Otherwise the store page is read on a background thread, and
     * context must be an Activity, because the result is posted through runOnUiThread.
     */
    private void startCheck() {
        if (PreferenceHelper.isOnline(context)) {
            if (context == null) return;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String curVersion = "";
                        float newVersion = 0f;
                        // The store.page system property can replace the base URL; the package
                        // name is appended after it.
                        URL url = new URL(System.getProperty("store.page", "https://play.google.com/store/apps/details?id=") + appPackageName);
                        URLConnection urlConnection = url.openConnection();
                        urlConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)");
                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        try {
                            String str;
                            while ((str = in.readLine()) != null) {
                                // Lines are joined with no separator, so the whole page becomes
                                // one string for the regex.
                                curVersion += str;
                            }
                        } finally {
                            in.close();
                        }

                        if (curVersion.length() > 0) {
                            // Matches from softwareVersion"> up to the first < followed by /d; for
                            // example, softwareVersion">3.1</div> yields the match
                            // softwareVersion">3.1</d.
                            Pattern pattern = Pattern.compile("softwareVersion\">[^<]*</d");
                            Matcher m = pattern.matcher(curVersion);
                            // When find() fails, group(0) throws IllegalStateException inside the
                            // try below, so newVersion stays 0 and no update is reported.
                            m.find();
                            try {
                                // Takes the text between the first > and the first < of the match:
                                // for softwareVersion">3.1</d that is "3.1", parsed to 3.1f.
                                newVersion = Float.parseFloat(m.group(0).substring(m.group(0).indexOf(">") + 1, m.group(0).indexOf("<")));
                            } catch (Exception e) {
                            }

                            // Versions compare as floats, so "1.10" reads as 1.1 and counts as
                            // older than "1.2".
                            if (newVersion > ExistingVersionName && context != null)
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted through runOnUiThread, so the callback may touch
                                        // views directly.
                                        iCheckUpdate.OnUpdateFound(appPackageName);
                                    }
                                });
                        }
                    } catch (Exception e) {
                        // Network, I/O and parse failures in the fetch end here with only a log
                        // entry, and the caller is not notified.
                        Log.e("Exe", "Update check failed", e);
                    }

                }
            }).start();
        }
    }

    /**
     * Receives the package name when a newer store version is found; it is never called when the
     * versions match or the check fails.
     */
    public interface ICheckUpdate {
        void OnUpdateFound(String AppPackageName);
    }

}
