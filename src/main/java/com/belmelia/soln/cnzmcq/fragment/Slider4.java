/*
 * Shows the closing onboarding slide: two texts in the regular Raleway font and a semibold button
 * that leaves the slides for the login screen.
 */
package com.belmelia.soln.cnzmcq.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;

public class Slider4 extends Fragment {

    private Context context;
    private TextView txt_1, txt_2, btn_got_it;

    public static Fragment newInstance(Context context) {
        Slider4 f=new Slider4();
        f.context = context;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to the hosting activity when the system rebuilt this fragment without
        // newInstance, since both the fonts and the login intent need a context.
        if (context == null) context = getActivity();
        View view = inflater.inflate(R.layout.slider4, container, false);
        txt_1 = (TextView)view.findViewById(R.id.txt_1);
        txt_2 = (TextView)view.findViewById(R.id.txt_2);
        btn_got_it = (TextView)view.findViewById(R.id.btn_got_it);
        // A font that fails to load is only logged. The button is still wired below, because its
        // listener is set outside this try.
        try {
            Typeface rm = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular_3.otf");
            Typeface sb = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
            txt_1.setTypeface(rm);
            txt_2.setTypeface(rm);
            btn_got_it.setTypeface(sb);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        btn_got_it.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts LoginActivity and then finishes the hosting activity, so pressing Back on
                // the login screen doesn't return to the slides.
                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });
        return view;
    }
}
