/*
 * Lists profile-completion items, each row showing a name, a progress bar and the same value as a
 * percentage label. getCount and getItem read the list passed to the constructor directly. Rows
 * are recycled through a ViewHolder stored as the view's tag. A new row is inflated, given the
 * semibold font and filled, while a reused row keeps its font and only gets its values rebound.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.ProfileCompletionModel;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;

public class ProfileCompletionAdapter extends ArrayAdapter<ProfileCompletionModel> {
    /**
     * Rows shown, read directly by getCount and getItem.
     */
    ArrayList<ProfileCompletionModel> performanceModels;
    private Context context;

    public ProfileCompletionAdapter(Context context, int lay, ArrayList<ProfileCompletionModel> profileCompletionModelArrayList) {
        super(context, lay, profileCompletionModelArrayList);
        this.context = context;
        this.performanceModels = profileCompletionModelArrayList;
    }

    @Override
    public int getCount() {
        return performanceModels.size();
    }

    @Override
    public ProfileCompletionModel getItem(int position) {
        return performanceModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids can't tell rows apart.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // A single row layout, so any recycled view can serve any position.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProfileCompletionModel performanceModel = getItem(position);
        View row;
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            row = LayoutInflater.from(context).inflate(R.layout.profile_completion_item, null, false);
            holder.txt_name = (TextView) row.findViewById(R.id.txt_name);
            holder.txt_progress = (ProgressBar) row.findViewById(R.id.txt_progress);
            holder.txt_percent = (TextView) row.findViewById(R.id.txt_percent);
            try {
                // A missing font asset is only printed and leaves the default typeface. The font
                // is loaded once per inflated row, not on each rebind.
                Typeface typefac = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
                holder.txt_name.setTypeface(typefac);
                holder.txt_percent.setTypeface(typefac);
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.txt_name.setText(performanceModel.name);
            // The cast drops the fraction, so 67.8 sets the bar to 67 while the label is built
            // from the unrounded value.
            holder.txt_progress.setProgress((int) performanceModel.progress);
            // The drawable is set again on each bind, so every bar uses the red style whatever its
            // value.
            holder.txt_progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.catchupprogress_red));
            holder.txt_percent.setText(Utilities.formatNumber(performanceModel.progress) + "%");
            row.setTag(holder);
        } else {
            // A recycled row already has its views and fonts, so only the values are refreshed
            // here.
            row = convertView;
            holder = (ViewHolder) row.getTag();
            holder.txt_name.setText(performanceModel.name);
            holder.txt_progress.setProgress((int) performanceModel.progress);
            holder.txt_progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.catchupprogress_red));
            holder.txt_percent.setText(Utilities.formatNumber(performanceModel.progress) + "%");
        }

        return row;
    }

    private class ViewHolder {
        TextView txt_name, txt_percent;
        ProgressBar txt_progress;
    }
}
