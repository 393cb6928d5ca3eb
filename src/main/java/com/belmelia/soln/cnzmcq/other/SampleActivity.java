/*
 * Shows the activity_sample layout when created and adds no behaviour of its own.
 */
package com.belmelia.soln.cnzmcq.other;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belmelia.soln.cnzmcq.R;

public class SampleActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample);
    }
}
