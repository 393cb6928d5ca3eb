/*
 * Binds upcoming-test entries to rows showing subject name, test name, level in brackets and a "+"
 * count. A new row is inflated with its text views cached in a ViewHolder and set in a Raleway
 * font loaded from assets; a recycled row takes its holder from the tag. Both paths write the same
 * four texts, so a recycled row always shows the current entry.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.UpcomingTestModel;

import java.util.ArrayList;

public class UpcomingTestAdapter extends ArrayAdapter<UpcomingTestModel> {

    /**
     * The same list handed to the ArrayAdapter superclass; getCount and getItem read it directly.
     */
    private ArrayList<UpcomingTestModel> upcomingTestModels;
    private Context context;

    public UpcomingTestAdapter(@NonNull Context context, int resource, @NonNull ArrayList<UpcomingTestModel> upcomingTestModels) {
        super(context, resource, upcomingTestModels);
        this.context = context;
        this.upcomingTestModels = upcomingTestModels;
    }

    @Override
    public int getItemViewType(int position) {
        return getCount();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        return upcomingTestModels.size();
    }

    @Nullable
    @Override
    public UpcomingTestModel getItem(int position) {
        return upcomingTestModels.get(position);
    }

    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        UpcomingTestModel upcomingTestModel = getItem(position);
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.upcomming_layout, null, false);
            viewHolder = new ViewHolder();
            viewHolder.txt_subject_name = (TextView) convertView.findViewById(R.id.txt_subject_name);
            viewHolder.txt_chapter_name = (TextView) convertView.findViewById(R.id.txt_chapter_name);
            viewHolder.txt_level_name = (TextView) convertView.findViewById(R.id.txt_level_name);
            viewHolder.txt_total_test = (TextView) convertView.findViewById(R.id.txt_total_test);
            viewHolder.lbl_test = (TextView) convertView.findViewById(R.id.lbl_test);
            // The font is read from assets on each new row inflation; if loading fails the
            // exception is printed and the rows keep the layout's default font.
            try {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
                viewHolder.txt_subject_name.setTypeface(typeface);
                viewHolder.txt_chapter_name.setTypeface(typeface);
                viewHolder.txt_total_test.setTypeface(typeface);
                viewHolder.txt_level_name.setTypeface(typeface);
                viewHolder.lbl_test.setTypeface(typeface);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            viewHolder.txt_subject_name.setText(upcomingTestModel.subject_name);
            viewHolder.txt_chapter_name.setText(upcomingTestModel.test_name);
            // A level of "Easy" shows as "[Easy]" and a total_test of 12 as "+12"; lbl_test gets
            // no text here, so it keeps what the layout gives it.
            viewHolder.txt_level_name.setText("[" + upcomingTestModel.level + "]");
            viewHolder.txt_total_test.setText("+" + String.valueOf(upcomingTestModel.total_test));

            convertView.setTag(viewHolder);
        } else {
            // A recycled row keeps its fonts from inflation, so only the texts are rebound.
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.txt_subject_name.setText(upcomingTestModel.subject_name);
            viewHolder.txt_chapter_name.setText(upcomingTestModel.test_name);
            viewHolder.txt_level_name.setText("[" + upcomingTestModel.level + "]");
            viewHolder.txt_total_test.setText("+" + String.valueOf(upcomingTestModel.total_test));
        }


        return convertView;
    }

    private class ViewHolder {
        TextView txt_subject_name;
        TextView txt_total_test;
        TextView lbl_test;
        TextView txt_chapter_name;
        TextView txt_level_name;
    }
}
