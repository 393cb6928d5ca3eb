/*
 * Shows a short toast restyled with the app's background drawable, white centred text at 14sp and
 * the Utilities.HelveticaRoman typeface.
 */
package com.belmelia.soln.cnzmcq.other;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belmelia.soln.cnzmcq.R;

public class CustomToast {



    public static void Make(Context ctx, String message) {
        Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_SHORT);
        // Depends on getView() returning the default toast view, inside which the message TextView
        // is found by android.R.id.message.
        View view1 = toast.getView();
        view1.setBackgroundResource(R.drawable.custom_backgrround);
        TextView text = view1.findViewById(android.R.id.message);
        text.setTextColor(ctx.getResources().getColor(R.color.white));
        text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        text.setTypeface(Utilities.HelveticaRoman);
        text.setTextSize(14);
        toast.show();
    }
}
