/*
 * Reads two level names and a member count from the starting intent and shows them as one welcome
 * sentence. On Continue it replaces the whole task with the dashboard, so Back cannot return here.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.other.Utilities;

/**
 * Shown once the level is chosen: welcomes the user to the level with its member count, then
 * continues to the dashboard.
 */
public class GreatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_great);

        TextView lbl_great = (TextView) findViewById(R.id.lbl_great);
        TextView txt_welcome = (TextView) findViewById(R.id.txt_welcome);
        Button btn_continue = (Button) findViewById(R.id.btn_continue);

        lbl_great.setTypeface(Utilities.HelveticaBold);
        txt_welcome.setTypeface(Utilities.HelveticaRoman);
        btn_continue.setTypeface(Utilities.HelveticaSemiBold);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing, which shows "with 0 members."
        long members = intent.getLongExtra("members", 0);
        String main_level_name = intent.getStringExtra("main_level_name");
        String sub_level_name = intent.getStringExtra("sub_level_name");
        // Singular only for exactly one member: 1 gives "with 1 member.", while 0 or 2 give
        // "members."; a missing name extra is concatenated as the text "null".
        txt_welcome.setText("You have joined " + main_level_name + " - " + sub_level_name
                + " with " + members + (members == 1 ? " member." : " members."));

        btn_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dashboard = new Intent(GreatActivity.this, DashboardActivity.class);
                // Clearing the task makes the dashboard its root, so every earlier screen in the
                // task is dropped as well.
                dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(dashboard);
                finish();
            }
        });
    }
}
