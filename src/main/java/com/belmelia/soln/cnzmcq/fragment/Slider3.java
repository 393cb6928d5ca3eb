/*
 * Shows another fixed onboarding slide. Its two texts come from the slider3 layout, and only their
 * font is set in code.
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

public class Slider3 extends Fragment {

    private Context context;
    private TextView txt_1, txt_2;

    public static Fragment newInstance(Context context ) {
        Slider3 f=new Slider3();
        f.context = context;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to the hosting activity when newInstance didn't supply a context, as on a
        // fragment the system recreated.
        if (context == null) context = getActivity();
        View view = inflater.inflate(R.layout.slider3, container, false);
        txt_1 = (TextView)view.findViewById(R.id.txt_1);
        txt_2 = (TextView)view.findViewById(R.id.txt_2);
        // A failure to open the font asset is logged, and the layout's typeface stays in place.
        try {
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular_3.otf");
            txt_1.setTypeface(font);
            txt_2.setTypeface(font);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }
}
