/*
 * Array adapter that shows each SubjPerSubModel as a row with its name, a progress bar and percent
 * text from the same percent value, and an attempted/total line. Rows use a tag holder so lookup
 * and typeface setup happen only on inflation. A tap on a row goes to an optional ClickListner set
 * through setClickListner; with none set, taps are ignored.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.SubjPerSubModel;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;

/**
 * Chapter rows of a subject: the name, a percent bar with its value and attempted/total
 * questions. A tap on a row is reported through ClickListner.
 */
public class SubjectPercentAdapter extends ArrayAdapter<SubjPerSubModel> {

    private Context context;
    /**
     * Kept so getView can inflate the layout chosen by the caller instead of a fixed one.
     */
    private int resource;
    private ClickListner clickListner;

    public SubjectPercentAdapter(Context context, int resource, ArrayList<SubjPerSubModel> subjPerSubModels) {
        super(context, resource, subjPerSubModels);
        this.context = context;
        this.resource = resource;
    }

    public void setClickListner(ClickListner clickListner) {
        this.clickListner = clickListner;
    }

    private class ViewHolder {
        TextView txt_name, txt_percent, txt_attempted;
        ProgressBar txt_progress;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SubjPerSubModel data = getItem(position);
        ViewHolder holder;
        View v;
        if (convertView == null) {
            holder = new ViewHolder();
            v = LayoutInflater.from(context).inflate(resource, parent, false);
            holder.txt_name = (TextView) v.findViewById(R.id.txt_name);
            holder.txt_progress = (ProgressBar) v.findViewById(R.id.txt_progress);
            holder.txt_percent = (TextView) v.findViewById(R.id.txt_percent);
            holder.txt_attempted = (TextView) v.findViewById(R.id.txt_attempted);
            holder.txt_name.setTypeface(Utilities.HelveticaSemiBold);
            holder.txt_percent.setTypeface(Utilities.HelveticaRoman);
            holder.txt_attempted.setTypeface(Utilities.HelveticaRoman);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }
        holder.txt_name.setText(data.name);
        // The bar takes whole numbers, so the cast drops the fraction: 67.8 shows 67 on the bar
        // while the text below shows the value from Utilities.formatFloat.
        holder.txt_progress.setProgress((int) data.percent);
        holder.txt_percent.setText(Utilities.formatFloat(data.percent) + "%");
        holder.txt_attempted.setText("Attempted " + data.attempted + "/" + data.total_que);
        // Set again on every bind so a recycled row reports the item it shows now; it is read at
        // click time, so a listener set later still works.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListner != null) {
                    clickListner.onClickListner(data);
                }
            }
        });
        return v;
    }

    /**
     * Receives the row's model when the row is tapped.
     */
    public interface ClickListner {
        void onClickListner(SubjPerSubModel data);
    }
}
