/*
 * Runs with no layout when a notification is opened. It reads the id, link, youtube_id and
 * notification_id extras, cancels that notification, and reports the click through
 * Utilities.NotificationClicked with the stored login and a preference value. It then opens the
 * video or link and finishes. Each step has its own try, so a failing step is logged and the ones
 * after it still run.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

public class OpenLinkActivity extends AppCompatActivity {

    private Context context;

    private long id;
    private String link;
    private LoginModel model;
    private int notification_id;

    private String youtube_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // May be null when no one is logged in; it is passed to NotificationClicked as is.
        model = PreferenceHelper.isLogin(context);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String _id = extras.getString("id");
            link = extras.getString("link");
            youtube_id = extras.getString("youtube_id");

            try {
                // The id arrives as a string. A missing or non-numeric value throws, is caught,
                // and leaves id at 0.
                id = Long.parseLong(_id);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String _notification_id = extras.getString("notification_id");
                if (_notification_id != null && _notification_id.length() > 0) {
                    // notification_id stays 0 when the extra is absent or empty, and only a
                    // positive value cancels a notification.
                    notification_id = Integer.parseInt(_notification_id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        try {
            if (notification_id > 0) {
                NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nMgr.cancel(notification_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String firebase_if_pref = PreferenceHelper.getStringPreferenceValue(context, PreferenceHelper.FIRE_BASE_IF_PREF);
            Utilities.NotificationClicked(model, id, firebase_if_pref);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Nothing opens unless link is non-empty. A non-empty youtube_id then takes priority over
        // the link itself. For example, youtube_id "abc" first tries vnd.youtube:abc, then the web
        // watch URL if no app handles it.
        if (link != null && link.length() > 0) {
            if (youtube_id != null && youtube_id.length() > 0) {
                // try the YouTube app first, fall back to the browser
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youtube_id));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + youtube_id));
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // With no app to handle the link, the error is only logged and the activity
                    // still finishes.
                    ex.printStackTrace();
                }
            }
        }
        // Finishes whether or not anything was opened, so this activity never stays on screen.
        finish();
    }
}
