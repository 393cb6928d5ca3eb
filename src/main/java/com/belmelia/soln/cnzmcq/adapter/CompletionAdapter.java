/*
 * Shows one row per LegerboardPerformanceModel with a name, a progress bar and a whole-number
 * percentage. Rows are inflated once from completion_layout with a ViewHolder tag, and all binding
 * happens after the inflate-or-recycle choice, so fresh and recycled rows are treated the same
 * way. is_self decides whether a row is drawn in the primary colour with a blue bar or in red with
 * a red bar, setting the flagged entry apart from the rest.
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
import com.belmelia.soln.cnzmcq.model.LegerboardPerformanceModel;

import java.util.ArrayList;

public class CompletionAdapter extends ArrayAdapter<LegerboardPerformanceModel> {

    private Context context;
    /**
     * Backing list read by getCount and getItem; an empty list gives no rows.
     */
    ArrayList<LegerboardPerformanceModel> performanceModels;

    public CompletionAdapter(Context context, int resource, ArrayList<LegerboardPerformanceModel> performanceModels) {
        super(context, resource, performanceModels);
        this.context = context;
        this.performanceModels = performanceModels;

    }

    @Override
    public int getCount() {
        return performanceModels.size();
    }

    @Nullable
    @Override
    public LegerboardPerformanceModel getItem(int position) {
        return performanceModels.get(position);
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

    private class ViewHolder
    {
        TextView txt_name, txt_percent;
        ProgressBar txt_progress;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        final LegerboardPerformanceModel performanceModel = getItem(position);
        View view = null;
        final ViewHolder holder_view;
        if(convertView==null)
        {
            holder_view = new ViewHolder();

            view = LayoutInflater.from(context).inflate(R.layout.completion_layout, null, false);

            holder_view.txt_name = (TextView)view.findViewById(R.id.txt_name);
            holder_view.txt_progress = (ProgressBar) view.findViewById(R.id.txt_progress);
            holder_view.txt_percent = (TextView)view.findViewById(R.id.txt_percent);

            // Only the name and percentage get the asset font; a load failure is printed and both
            // keep the default font.
            try{
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
                holder_view.txt_name.setTypeface(typeface);

                holder_view.txt_percent.setTypeface(typeface);

            }catch(Exception e)
            {
                e.printStackTrace();
            }

            view.setTag(holder_view);
        }
        else
        {
            view = convertView;
            holder_view = (ViewHolder) convertView.getTag();
        }
        holder_view.txt_name.setText(performanceModel.name);
        holder_view.txt_progress.setProgress((int)performanceModel.percentage);
        // The bar and the label both truncate the percentage, so 67.8 gives a bar at 67 and the
        // text 67%.
        holder_view.txt_percent.setText(String.valueOf((int)performanceModel.percentage)+"%");
        // Colour and drawable are set in both branches because rows are recycled; a row reused for
        // an entry with the other is_self value is restyled here.
        if(performanceModel.is_self)
        {
            holder_view.txt_name.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            holder_view.txt_progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_blue));
        }
        else
        {
            holder_view.txt_name.setTextColor(context.getResources().getColor(R.color.red_google));
            holder_view.txt_progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_red));
        }

        return view;
    }
}
