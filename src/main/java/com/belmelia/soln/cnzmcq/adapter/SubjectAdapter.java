/*
 * Array adapter that shows each SubjectModel as a row with the subject name and one summary line
 * of its round, test and question counts. Recycled rows keep their looked-up TextViews in a tag
 * holder, so findViewById and typeface setup run only when a row is first inflated.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.SubjectModel;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;

/**
 * Subject rows of the Tests tab: the name and its round, test and question counts. Taps are
 * handled by the list's item click listener.
 */
public class SubjectAdapter extends ArrayAdapter<SubjectModel> {

    private Context context;

    public SubjectAdapter(Context context, int resource, ArrayList<SubjectModel> subjectModels) {
        super(context, resource, subjectModels);
        this.context = context;
    }

    private class ViewHolder {
        TextView txt_subject_name, txt_subject_counts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SubjectModel subjectModel = getItem(position);
        ViewHolder holder;
        View v;
        // Only a fresh row needs inflating and lookup; a recycled row brings its holder in its
        // tag, and the texts below are rebound on every call.
        if (convertView == null) {
            holder = new ViewHolder();
            v = LayoutInflater.from(context).inflate(R.layout.subject_item, parent, false);
            holder.txt_subject_name = (TextView) v.findViewById(R.id.txt_subject_name);
            holder.txt_subject_counts = (TextView) v.findViewById(R.id.txt_subject_counts);
            holder.txt_subject_name.setTypeface(Utilities.HelveticaSemiBold);
            holder.txt_subject_counts.setTypeface(Utilities.HelveticaRoman);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }
        holder.txt_subject_name.setText(subjectModel.name);
        // With round 3, tests 12 and ques 240 this reads "3 Rounds  |  12 Tests  |  240
        // Questions".
        holder.txt_subject_counts.setText(subjectModel.round + " Rounds  |  " + subjectModel.tests + " Tests  |  "
                + subjectModel.ques + " Questions");
        return v;
    }
}
