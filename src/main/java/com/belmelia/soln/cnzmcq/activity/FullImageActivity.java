/*
 * Shows one picture full-screen in a TouchImageView, loaded by Picasso from the "FullAvtar" URL
 * extra, with the "StudName" extra as its caption.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.other.TouchImageView;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.squareup.picasso.Picasso;

/**
 * Full-screen, zoomable picture (extra FullAvtar) under the student's name (extra StudName).
 */
public class FullImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);

        TouchImageView full_image = (TouchImageView) findViewById(R.id.full_image);
        TextView txt_name = (TextView) findViewById(R.id.txt_name);

        txt_name.setTypeface(Utilities.HelveticaSemiBold);
        txt_name.setText(getIntent().getStringExtra("StudName"));

        String url = getIntent().getStringExtra("FullAvtar");
        // A null, empty or one-character URL is skipped, leaving the view as the layout set it;
        // otherwise Picasso shows default_avatar until the download finishes.
        if (url != null && url.length() > 1) {
            Picasso.with(this).load(Uri.parse(url)).placeholder(R.drawable.default_avatar).into(full_image);
        }
    }
}
