/*
 * Shows the user's exam history, one row per HistoryModel, and routes taps to two listeners that
 * the host registers. Each row shows subject, test name with level, and result; can_restart
 * chooses between a start panel whose tap calls RestartExamListener and a marks panel whose
 * whole-row tap calls ExamResultListener. addNewElements and areAllItems change the list handed to
 * the constructor in place. getView inflates history_layout with a ViewHolder tag for new rows and
 * rebinds recycled rows fully, listeners included.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.HistoryModel;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;

public class HistoryAdapter extends ArrayAdapter<HistoryModel> {

    private Context context;
    /**
     * Backing list read by getCount and getItem and changed in place by addNewElements and
     * areAllItems.
     */
    ArrayList<HistoryModel> historyModels;
    public HistoryAdapter(Context context, int resource, ArrayList<HistoryModel> historyModels) {
        super(context, resource, historyModels);
        this.context = context;
        this.historyModels = historyModels;
    }

    /**
     * May stay null; taps on the start panel then do nothing.
     */
    RestartExamListener restartExamListener;

    public void setRestartExamListener(RestartExamListener restartExamListener) {
        this.restartExamListener = restartExamListener;
    }

    /**
     * May stay null; taps on a finished exam's row then do nothing.
     */
    ExamResultListener examResultListener;

    public void setExamResultListener(ExamResultListener examResultListener) {
        this.examResultListener = examResultListener;
    }


    @Override
    public int getCount() {
        return historyModels.size();
    }



    @Nullable
    @Override
    public HistoryModel getItem(int position) {
        return historyModels.get(position);
    }

    /**
     * Appends after the existing rows rather than replacing them, then notifies so getCount
     * reports the new size; an empty argument only causes a redraw.
     */
    public  void addNewElements(ArrayList<HistoryModel> historyModels) {
        this.historyModels.addAll(historyModels);
        notifyDataSetChanged();
    }

    public void areAllItems() {
        // Clears without notifying, so the rows leave the screen at the next notifyDataSetChanged,
        // such as the one addNewElements makes after appending replacement rows.
        this.historyModels.clear();
    }

    @Override
    public long getItemId(int position) {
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

    /**
     * Holds both panels of a row: layout_start with btn_start and txt_start_time for restartable
     * exams, and layout_marks with btn_show_result, txt_marks and txt_end_time for finished ones.
     */
    private class ViewHolder
    {
        TextView txt_subject, txt_test_name, txt_status, txt_marks, txt_end_time,txt_start_time;
        LinearLayout layout_container,layout_start;
        LinearLayout layout_marks;
        RelativeLayout btn_show_result,btn_start;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        final HistoryModel historyModel = getItem(position);
        View view = null;
        final ViewHolder holder_view;
        if(convertView==null)
        {
            holder_view = new ViewHolder();

            view = LayoutInflater.from(context).inflate(R.layout.history_layout, null, false);

            holder_view.layout_container = (LinearLayout)view.findViewById(R.id.layout_container);

            holder_view.txt_subject = (TextView)view.findViewById(R.id.txt_subject);
            holder_view.txt_test_name = (TextView)view.findViewById(R.id.txt_test_name);
            holder_view.txt_status = (TextView)view.findViewById(R.id.txt_status);

            holder_view.layout_marks = (LinearLayout)view.findViewById(R.id.layout_marks);
            holder_view.btn_show_result = (RelativeLayout) view.findViewById(R.id.btn_show_result);
            holder_view.txt_marks = (TextView)view.findViewById(R.id.txt_marks);
            holder_view.txt_end_time = (TextView) view.findViewById(R.id.txt_end_time);

            holder_view.layout_start = (LinearLayout) view.findViewById(R.id.layout_start);

            holder_view.btn_start = (RelativeLayout) view.findViewById(R.id.btn_start);
            holder_view.txt_start_time = (TextView) view.findViewById(R.id.txt_start_time);

            try{
                // The heavy font is used only for the subject and the semibold font for the other
                // texts; if a load fails the trace is printed and the texts not yet reached keep
                // the default font.
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Heavy_3.otf");
                holder_view.txt_subject.setTypeface(typeface);


                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
                holder_view.txt_test_name.setTypeface(typeface);
                holder_view.txt_status.setTypeface(typeface);
                holder_view.txt_marks.setTypeface(typeface);
                holder_view.txt_end_time.setTypeface(typeface);
                holder_view.txt_start_time.setTypeface(typeface);

            }catch(Exception e)
            {
                e.printStackTrace();
            }
            holder_view.txt_subject.setText(historyModel.subject);
            // With test_name Mock 1 and level_name Easy this reads Mock 1 - Easy.
            holder_view.txt_test_name.setText(historyModel.test_name+" - "+historyModel.level_name);
            holder_view.txt_status.setText(historyModel.result);
            // Only one panel is visible per row, and time_text fills the time field of whichever
            // panel is shown.
            if(historyModel.can_restart)
            {
                holder_view.layout_marks.setVisibility(View.GONE);
                holder_view.layout_start.setVisibility(View.VISIBLE);
                holder_view.txt_start_time.setText(historyModel.time_text);

                // The listener captures this row's historyModel, so the callback receives the exam
                // the row shows.
                holder_view.layout_start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(restartExamListener != null)
                        {
                            restartExamListener.onRestartExamListener(historyModel);
                        }

                    }
                });

            }
            else
            {
                holder_view.layout_marks.setVisibility(View.VISIBLE);
                holder_view.layout_start.setVisibility(View.GONE);

                // Obtained and total marks both go through Utilities.formatFloat and are joined
                // with a slash.
                holder_view.txt_marks.setText(Utilities.formatFloat(historyModel.obtained_mark)+"/"+Utilities.formatFloat(historyModel.total_mark));
                holder_view.txt_end_time.setText(historyModel.time_text);

                // The result tap sits on the whole row, not on btn_show_result.
                holder_view.layout_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(examResultListener != null)
                        {
                            examResultListener.onExamResultListener(historyModel);
                        }

                    }
                });

            }

            view.setTag(holder_view);
        }
        else
        {
            view = convertView;
            // Recycled rows read the holder back from the tag; fonts remain from inflation, and
            // every text, visibility and listener below is set again for the new item.
            holder_view = (ViewHolder) convertView.getTag();
            holder_view.txt_subject.setText(historyModel.subject);
            holder_view.txt_test_name.setText(historyModel.test_name+" - "+historyModel.level_name);
            holder_view.txt_status.setText(historyModel.result);

            if(historyModel.can_restart)
            {
                holder_view.layout_marks.setVisibility(View.GONE);
                holder_view.layout_start.setVisibility(View.VISIBLE);
                holder_view.txt_start_time.setText(historyModel.time_text);
                // A row last bound to a finished exam must not keep that exam's result tap.
                holder_view.layout_container.setOnClickListener(null);

                // Set again on each rebind so the captured historyModel is the row's current exam,
                // not the one it first showed.
                holder_view.layout_start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(restartExamListener != null)
                        {
                            restartExamListener.onRestartExamListener(historyModel);
                        }

                    }
                });

            }
            else
            {
                holder_view.layout_marks.setVisibility(View.VISIBLE);
                // Any earlier restart listener stays on layout_start, but a GONE view receives no
                // taps, so it cannot fire for this exam.
                holder_view.layout_start.setVisibility(View.GONE);

                holder_view.txt_marks.setText(Utilities.formatFloat(historyModel.obtained_mark)+"/"+Utilities.formatFloat(historyModel.total_mark));
                holder_view.txt_end_time.setText(historyModel.time_text);

                // Replaces the listener left from the row's previous exam, so a tap reports the
                // current one.
                holder_view.layout_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(examResultListener != null)
                        {
                            examResultListener.onExamResultListener(historyModel);
                        }

                    }
                });

            }

        }

        return view;
    }

    /**
     * Implemented by the host; receives the HistoryModel of the row whose start panel was tapped.
     */
    public interface RestartExamListener
    {
        public void onRestartExamListener(HistoryModel exam);
    }

    /**
     * Implemented by the host; receives the HistoryModel of a tapped finished-exam row.
     */
    public interface ExamResultListener
    {
        public void onExamResultListener(HistoryModel exam);
    }
}
