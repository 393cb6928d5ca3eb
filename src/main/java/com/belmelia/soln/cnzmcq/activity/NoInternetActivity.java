/*
 * Shown when there is no connection. Retry first checks PreferenceHelper.isOnline, then reopens
 * the activity named by the optional "className" extra, or just closes. Back presses are
 * swallowed, so retry is the only way out.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;

public class NoInternetActivity extends AppCompatActivity {

    private Context context;
    private Activity activity;

    private TextView lbl_no_connection, lbl_connection_text;
    private Button btn_retry;

    private Typeface semiBoldFont;
    private Typeface regularFont;
    private String _activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);

        context = this;
        activity = this;

        // With no extras or no className, _activity stays null and a successful retry only
        // finishes this screen.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            _activity = bundle.getString("className");
        }

        // These loads are not wrapped in try, so a missing font asset fails onCreate.
        semiBoldFont = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
        regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular_3.otf");

        lbl_no_connection = (TextView) findViewById(R.id.lbl_no_connection);
        lbl_connection_text = (TextView) findViewById(R.id.lbl_connection_text);
        btn_retry = (Button) findViewById(R.id.btn_retry);

        lbl_no_connection.setTypeface(semiBoldFont);
        lbl_connection_text.setTypeface(regularFont);
        btn_retry.setTypeface(regularFont);

        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PreferenceHelper.isOnline(context)) {
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                    return;
                }
                // reopen the activity that sent us here, if one was named
                if (_activity != null && _activity.length() > 0) {
                    try {
                        // Class.forName needs a fully qualified class name. An unknown name is
                        // logged, and the screen still finishes.
                        Intent intent = new Intent(context, Class.forName(_activity));
                        startActivity(intent);
                        finish();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        finish();
                    }
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Empty on purpose, so Back does nothing here.
     */
    @Override
    public void onBackPressed() {
    }
}
