/*
 * Shows one row per CatchUpModel, comparing the user's progress in a subject with the others'
 * progress through two bars, two percentages and two given/total counters. The list given to the
 * constructor is the one getCount, getItem and getView read, so changes to it appear once the
 * adapter is notified. getView inflates catch_up_layout for a new row, caches its child views in a
 * ViewHolder kept as the view's tag, and on a recycled row reads that tag back and rebinds the
 * same fields.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.CatchUpModel;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;

public class CatchUpAdapter extends ArrayAdapter<CatchUpModel> {

    private Context context;
    /**
     * Backing list that getCount and getItem index directly, so valid positions run from 0 to size
     * minus 1, and an empty list gives no rows.
     */
    ArrayList<CatchUpModel> historyModels;

    public CatchUpAdapter(Context context, int resource, ArrayList<CatchUpModel> historyModels) {
        super(context, resource, historyModels);
        this.context = context;
        this.historyModels = historyModels;

    }

    @Override
    public int getCount() {
        return historyModels.size();
    }

    @Nullable
    @Override
    public CatchUpModel getItem(int position) {
        return historyModels.get(position);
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
     * Caches a row's child views so recycled rows skip findViewById; it is stored in the row's tag
     * when the row is inflated.
     */
    private class ViewHolder
    {
        TextView txt_subject, txt_my_percent, txt_my_counter, txt_other_percent, txt_other_counter,lbl_name,lbl_others;
        ProgressBar txt_my_progress,txt_other_progress;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        final CatchUpModel catchUpModel = getItem(position);
        View view = null;
        final ViewHolder holder_view;
        if(convertView==null)
        {
            holder_view = new ViewHolder();

            // Inflated with a null root, so the XML root's layout_* attributes are not resolved
            // against the parent passed to getView.
            view = LayoutInflater.from(context).inflate(R.layout.catch_up_layout, null, false);

            holder_view.txt_subject = (TextView)view.findViewById(R.id.txt_subject);

            holder_view.txt_my_progress = (ProgressBar) view.findViewById(R.id.txt_my_progress);
            holder_view.txt_my_percent = (TextView)view.findViewById(R.id.txt_my_percent);
            holder_view.txt_my_counter = (TextView)view.findViewById(R.id.txt_my_counter);
            holder_view.txt_other_progress = (ProgressBar) view.findViewById(R.id.txt_other_progress);
            holder_view.txt_other_percent = (TextView)view.findViewById(R.id.txt_other_percent);
            holder_view.txt_other_counter = (TextView)view.findViewById(R.id.txt_other_counter);

            holder_view.lbl_name = (TextView) view.findViewById(R.id.lbl_name);
            holder_view.lbl_others = (TextView) view.findViewById(R.id.lbl_others);

            // The font is loaded from assets for each newly inflated row; if loading or a
            // setTypeface call throws, the trace is printed, the fields not yet reached keep the
            // default font, and binding below still runs.
            try{
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
                holder_view.txt_subject.setTypeface(typeface);
                holder_view.lbl_name.setTypeface(typeface);
                holder_view.txt_my_percent.setTypeface(typeface);
                holder_view.txt_my_counter.setTypeface(typeface);
                holder_view.lbl_others.setTypeface(typeface);
                holder_view.txt_other_percent.setTypeface(typeface);
                holder_view.txt_other_counter.setTypeface(typeface);

            }catch(Exception e)
            {
                e.printStackTrace();
            }

            holder_view.txt_subject.setText(catchUpModel.subject_name);

            // The cast truncates the percentage, so 67.8 fills the bar to 67; the blue drawable
            // marks the user's bar and the red one at the other bar marks the others'.
            holder_view.txt_my_progress.setProgress((int)catchUpModel.my_percentage);
            holder_view.txt_my_progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.catchupprogress_blue));
            holder_view.txt_my_percent.setText(Utilities.formatNumber(catchUpModel.my_percentage)+"%");
            // With my_given 3 and total_test 10 the counter reads 3/10.
            holder_view.txt_my_counter.setText(String.valueOf(catchUpModel.my_given)+"/"+String.valueOf(catchUpModel.total_test));

            holder_view.txt_other_progress.setProgress((int)catchUpModel.other_percentage);
            holder_view.txt_other_progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.catchupprogress_red));
            holder_view.txt_other_percent.setText(Utilities.formatNumber(catchUpModel.other_percentage)+"%");
            // Both counters share total_test as the denominator, so with other_given 7 this reads
            // 7/10 beside the user's 3/10.
            holder_view.txt_other_counter.setText(String.valueOf(catchUpModel.other_given)+"/"+String.valueOf(catchUpModel.total_test));

            view.setTag(holder_view);
        }
        else
        {
            // A recycled row must carry the ViewHolder tag set at inflation; every field bound
            // there is rebound here so nothing from the row's previous item stays visible, while
            // fonts remain from inflation.
            view = convertView;
            holder_view = (ViewHolder) convertView.getTag();

            holder_view.txt_subject.setText(catchUpModel.subject_name);

            holder_view.txt_my_progress.setProgress((int)catchUpModel.my_percentage);
            holder_view.txt_my_progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.catchupprogress_blue));
            holder_view.txt_my_percent.setText(Utilities.formatNumber(catchUpModel.my_percentage)+"%");
            holder_view.txt_my_counter.setText(String.valueOf(catchUpModel.my_given)+"/"+String.valueOf(catchUpModel.total_test));

            holder_view.txt_other_progress.setProgress((int)catchUpModel.other_percentage);
            holder_view.txt_other_progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.catchupprogress_red));
            holder_view.txt_other_percent.setText(Utilities.formatNumber(catchUpModel.other_percentage)+"%");
            holder_view.txt_other_counter.setText(String.valueOf(catchUpModel.other_given)+"/"+String.valueOf(catchUpModel.total_test));
        }

        return view;
    }
}
