/*
 * Shows an onboarding slide with two counts, each written as the number followed by a word in the
 * regular Raleway font; for example, tests = 120 becomes "120 tests".
 */
package com.belmelia.soln.cnzmcq.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;

public class Slider1 extends Fragment {

    private Context context;
    private TextView txt_tests, txt_members;

    /**
     * The counts are stored both in these fields and in the arguments, and the arguments win when
     * the view is built.
     */
    public long tests, members;

    public static Fragment newInstance(Context context, long tests, long members ) {
        Slider1 f=new Slider1();
        f.context = context;
        f.tests = tests;
        f.members = members;
        Bundle args = new Bundle();
        args.putLong("tests", tests);
        args.putLong("members", members);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.slider1, container, false);
        txt_tests = (TextView)view.findViewById(R.id.txt_tests);
        txt_members = (TextView)view.findViewById(R.id.txt_members);
        // Reading the arguments restores the counts on a fragment the system rebuilt without
        // newInstance. A missing key falls back to the field's current value, which is 0 for such
        // a fragment.
        Bundle args = getArguments();
        if (args != null) {
            tests = args.getLong("tests", tests);
            members = args.getLong("members", members);
        }
        txt_tests.setText(tests + " tests");
        txt_members.setText(members + " members");
        // context is set only by newInstance, so on a rebuilt fragment getAssets throws a
        // NullPointerException. This catch absorbs that error along with a missing font file,
        // leaving the default typeface.
        try {
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular_3.otf");
            txt_tests.setTypeface(font);
            txt_members.setTypeface(font);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }
}
