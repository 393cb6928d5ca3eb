/*
 * Shows one row per level with a progress bar, name, percentage text and a given-of-total test
 * counter, reusing recycled rows through a view holder kept in the row's tag. setSelected flags a
 * level so that its bar is drawn red instead of blue. getView reports the row at position 0 to an
 * optional listener each time that row is bound.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.LevelModel;

import java.util.ArrayList;

public class LevelAdapter extends ArrayAdapter<LevelModel> {
    private Context context;
    ArrayList<LevelModel> levelModels;

    public LevelAdapter(Context context, int resourceId,
                             ArrayList<LevelModel> levelModels) {
        super(context, resourceId, levelModels);
        this.context = context;
        this.levelModels = levelModels;
    }

    @Override
    public int getCount() {
        return this.levelModels.size();
    }

    @Override
    public LevelModel getItem(int position) {
        return this.levelModels.get(position);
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


    /**
     * Only sets the flag on one entry: other entries keep their flags and nothing is redrawn here,
     * so the red bar appears the next time getView binds that row. A null list does nothing, and
     * an out-of-range position is caught and printed.
     */
    public void setSelected(int position){
        if (this.levelModels != null){

            try{
                LevelModel model = this.levelModels.get(position);
                model.is_selected = true;

            }catch (Exception ex){
                ex.printStackTrace();
            }

        }
    }

    /**
     * Holds the row's child views so that a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        RelativeLayout layout_background;
        ProgressBar progress_bar;
        TextView txt_level_name;
        TextView txt_level_percent;
        TextView txt_level_counter;

    }

    /**
     * Receives the model, its row view and position 0 whenever the first row is bound, which can
     * happen many times as the list scrolls or redraws.
     */
    public interface FirstSelectionListener{
        void onFirstSelectionListener(LevelModel model, View view, int position);
    }

    FirstSelectionListener onFirstSelectionListener;

    public void setFirstSelectionListener(FirstSelectionListener onFirstSelectionListener) {
        this.onFirstSelectionListener = onFirstSelectionListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LevelModel model = getItem(position);

        ViewHolder holder;
        // View lookups and font loading run only when a new row is inflated; a recycled row takes
        // them from its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.level_layout,
                    null, false);

            holder.layout_background = (RelativeLayout)convertView.findViewById(R.id.layout_background);
            holder.progress_bar = (ProgressBar)convertView.findViewById(R.id.progress_bar);
            holder.txt_level_name = (TextView)convertView.findViewById(R.id.txt_level_name);
            holder.txt_level_percent = (TextView)convertView.findViewById(R.id.txt_level_percent);
            holder.txt_level_counter = (TextView)convertView.findViewById(R.id.txt_level_counter);

            try {

                // The font is read from assets once per inflated row; if that fails, the error is
                // printed and the default typeface stays.
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
                holder.txt_level_name.setTypeface(typeface);
                holder.txt_level_percent.setTypeface(typeface);
                holder.txt_level_counter.setTypeface(typeface);


            }catch (Exception ex){

                ex.printStackTrace();
            }

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The cast drops the fraction, so 66.7 fills the bar to 66.
        holder.progress_bar.setProgress((int)model.percentage);
        holder.txt_level_name.setText(String.valueOf(model.name));

        // The text keeps the fraction, so 66.7 is shown as "66.7%" and 50.0 as "50%".
        String percentage = String.valueOf(model.percentage);
        // Drop a zero fractional part from the percentage text
        if(percentage.indexOf('.') > 0){
            // temp keeps the dot, for example ".0" or ".7", which parseFloat reads as 0.0 or 0.7.
            String temp = percentage.substring(percentage.indexOf('.'));
            try {
                float temp_percent = Float.parseFloat(temp);

                if(temp_percent <= 0){
                    percentage = percentage.substring(0,percentage.indexOf('.'));
                }

            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        // Both drawables are set explicitly because a recycled row may still carry the other color
        // from the level it showed before.
        if (model.is_selected){
            holder.progress_bar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_red));
        }else{
            holder.progress_bar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_blue));
        }

        holder.txt_level_percent.setText(percentage+"%");
        // With 3 of 10 tests given, the counter reads "3/10".
        holder.txt_level_counter.setText(String.valueOf(model.given_test)+"/"+ String.valueOf(model.total_test));

        if(position == 0){
            if(onFirstSelectionListener != null){
                onFirstSelectionListener.onFirstSelectionListener(model,convertView,position);
            }
        }

        return convertView;
    }
}
