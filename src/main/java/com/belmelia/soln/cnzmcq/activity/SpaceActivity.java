/*
 * Closes itself in onCreate, so it never shows a screen of its own.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SpaceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }
}
