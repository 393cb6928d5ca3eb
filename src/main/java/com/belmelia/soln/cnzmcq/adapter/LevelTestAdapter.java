/*
 * Shows one row per test in a level: a numbered name, question and attempt counts, average time
 * and how many students attempted. Rows are recycled through a view holder kept in the row's tag,
 * whose font is set only when the row is first inflated. Every bind rewrites all four labels from
 * the model.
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
import com.belmelia.soln.cnzmcq.model.LevelTestModel;

import java.util.ArrayList;

public class LevelTestAdapter extends ArrayAdapter<LevelTestModel> {

    private Context context;
    ArrayList<LevelTestModel> levelTestModels;
    public LevelTestAdapter(Context context, int resourceId,
                             ArrayList<LevelTestModel> levelTestModels) {
        super(context, resourceId, levelTestModels);
        this.context = context;
        this.levelTestModels = levelTestModels;
    }

    @Override
    public int getCount() {
        return this.levelTestModels.size();
    }

    @Override
    public LevelTestModel getItem(int position) {
        return this.levelTestModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    private class ViewHolder {
        TextView lbl_test_name;
        TextView lbl_questions_attempt;
        TextView lbl_avg_time;
        TextView lbl_student_attempt;
    }

    /**
     * Strips a leading "00:" hour part, so "00:04:30" becomes "04:30" while "01:04:30" is returned
     * unchanged; the startsWith check guarantees at least three characters, so substring(3) stays
     * in range.
     */
    private String ReplaceAvgTime(String avg_time){
        String temp = avg_time;

        if(avg_time.startsWith("00:")){
            try {

                temp = avg_time.substring(3);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        return temp;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LevelTestModel model = getItem(position);

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.level_test_layout,
                    null, false);

            holder.lbl_test_name = (TextView)convertView.findViewById(R.id.lbl_test_name);
            holder.lbl_questions_attempt = (TextView)convertView.findViewById(R.id.lbl_questions_attempt);
            holder.lbl_avg_time = (TextView)convertView.findViewById(R.id.lbl_avg_time);
            holder.lbl_student_attempt = (TextView)convertView.findViewById(R.id.lbl_student_attempt);


            try {

                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
                holder.lbl_test_name.setTypeface(typeface);
                holder.lbl_questions_attempt.setTypeface(typeface);
                holder.lbl_avg_time.setTypeface(typeface);
                holder.lbl_student_attempt.setTypeface(typeface);


            }catch (Exception ex){

                ex.printStackTrace();
            }

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A positive serial number such as 2 puts "2. " before the name; zero or below shows the
        // name alone.
        String test_name = model.sr_no > 0 ? String.valueOf(model.sr_no)+ ". " : "";
        test_name += model.name;

        holder.lbl_test_name.setText(test_name);
        // For 20 questions and one attempt this reads "20 Questions | 1 attempt"; the plural is
        // used only above one, so zero reads "0 attempt".
        String questions_attempt = String.valueOf(model.total_ques) + " Questions | "+ String.valueOf(model.self_attempts)+ ((model.self_attempts > 1) ? " attempts" : " attempt");
        holder.lbl_questions_attempt.setText(questions_attempt);
        // The newline puts the label above the trimmed time inside one text view.
        holder.lbl_avg_time.setText("Avg. Time\n" + ReplaceAvgTime(model.avg_time_text));

        // Follows the same singular and plural rule: 1 gives "1 Student Attempted" and 5 gives "5
        // Students Attempted".
        String student_attempt = String.valueOf(model.attempted)+(model.attempted > 1 ? " Students Attempted" : " Student Attempted");
        holder.lbl_student_attempt.setText(student_attempt);

        return convertView;
    }
}
