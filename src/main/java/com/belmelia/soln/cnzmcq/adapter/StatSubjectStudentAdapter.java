/*
 * Renders one list row per stat_subject_crt, showing the student's name, the given-versus-total
 * test count and the completion percentage. getView inflates R.layout.stat_subject_student only
 * when no recycled view is offered and keeps the three TextViews in a ViewHolder stored as the
 * view tag. It then binds the texts on every call, whether the view is new or recycled. getCount
 * and getItem read the same list that was passed to the ArrayAdapter constructor.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.stat_subject_crt;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;

public class StatSubjectStudentAdapter extends ArrayAdapter<stat_subject_crt> {
    private Context context;
    ArrayList<stat_subject_crt> subjectCrts;

    public StatSubjectStudentAdapter(Context context, int resource, ArrayList<stat_subject_crt> subjectCrts) {
        super(context, resource,subjectCrts);
        this.context = context;
        this.subjectCrts = subjectCrts;
    }

    @Override
    public int getCount() {
        return subjectCrts.size();
    }

    @Override
    public stat_subject_crt getItem(int pos) {
        return subjectCrts.get(pos);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        stat_subject_crt mdl = getItem(position);
        if (convertView == null) {
            ViewHolder vh = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.stat_subject_student, null, false);
            vh.txt_student_name = (TextView) convertView.findViewById(R.id.txt_student_name);
            vh.txt_test_count = (TextView) convertView.findViewById(R.id.txt_test_count);
            vh.txt_complete = (TextView) convertView.findViewById(R.id.txt_complete);

            try {
                // The font is loaded from assets for each newly inflated row; if loading fails,
                // the stack trace is printed and the row keeps its default typeface.
                Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
                vh.txt_student_name.setTypeface(face);
                vh.txt_test_count.setTypeface(face);
                vh.txt_complete.setTypeface(face);
            } catch (Exception e) {
                e.printStackTrace();
            }

            vh.txt_student_name.setText(mdl.name);
            // For given_test 3 and total_test 10 this shows "3/10"; the percentage text gets "%"
            // appended after Utilities.formatFloat.
            vh.txt_test_count.setText(String.valueOf(mdl.given_test) + "/" + String.valueOf(mdl.total_test));
            vh.txt_complete.setText(Utilities.formatFloat(mdl.percentage) + "%");

            // The else branch reads this holder back when the list hands the view in again.
            convertView.setTag(vh);
        } else {
            ViewHolder vh = (ViewHolder) convertView.getTag();
            vh.txt_student_name.setText(mdl.name);
            vh.txt_test_count.setText(String.valueOf(mdl.given_test) + "/" + String.valueOf(mdl.total_test));
            vh.txt_complete.setText(Utilities.formatFloat(mdl.percentage) + "%");

        }
        return convertView;
    }

    private class ViewHolder {
        TextView txt_student_name;
        TextView txt_test_count;
        TextView txt_complete;
    }
}
