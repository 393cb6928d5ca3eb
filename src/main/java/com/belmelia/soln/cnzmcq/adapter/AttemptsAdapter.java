/*
 * Shows each AttemptModel's name as a clickable text row in a list, reusing inflated rows through
 * a ViewHolder stored as the view's tag. A caller registers an AttemptClickListener with
 * setAttemptClickListener, and tapping a row's text hands that row's AttemptModel to it. The
 * listener field is read at click time, so setting it after rows already exist still takes effect.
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
import com.belmelia.soln.cnzmcq.model.AttemptModel;

import java.util.ArrayList;

public class AttemptsAdapter extends ArrayAdapter<AttemptModel> {
    private Context context;
    /**
     * The same list given to the superclass; getCount and getItem read it directly, so edits to it
     * appear once the adapter is notified.
     */
    private ArrayList<AttemptModel>attemptModels;
    AttemptClickListener attemptClickListener;

    public AttemptsAdapter(Context context, int resource, ArrayList<AttemptModel> attemptModels) {
        super(context, resource,attemptModels);
        this.context = context;
        this.attemptModels = attemptModels;
    }


    public void setAttemptClickListener( AttemptClickListener attemptClickListener) {
        this.attemptClickListener = attemptClickListener;
    }

    /**
     * One view type for all rows, matching getItemViewType, which returns 0 for every row.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        return attemptModels.size();
    }

    @Override
    public AttemptModel getItem(int position) {
        return attemptModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the id cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final AttemptModel attemptModel = getItem(position);
        ViewHolder holder = null;
        View v = null;

        // A new row is inflated, its TextView looked up and given the Raleway font once; a
        // recycled row keeps both and only gets new text and a new click listener.
        if (convertView == null) {
            holder = new ViewHolder();
            v = LayoutInflater.from(context).inflate(R.layout.attemp_text_layout, null, false);
                holder.txt_attempt_name = v.findViewById(R.id.txt_attempt_name);
                    // If the font asset cannot be loaded, the stack trace is printed and the row
                    // keeps its default typeface.
                    try{
                        Typeface custom_font = Typeface.createFromAsset(context.getAssets(),
                                "fonts/Raleway-Regular_3.otf");
                        holder.txt_attempt_name.setTypeface(custom_font);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                holder.txt_attempt_name.setText(attemptModel.name);
                // The listener captures this position's attemptModel, which is why the else branch
                // sets a fresh one on every reuse; otherwise a recycled row would report its old
                // item.
                holder.txt_attempt_name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (attemptClickListener!=null){
                            attemptClickListener.onAttemptClickListener(attemptModel);
                        }
                    }
                });
                // Storing the holder as the tag is what lets the else branch skip findViewById on
                // reuse.
                v.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
            v = convertView;

            holder.txt_attempt_name.setText(attemptModel.name);
            holder.txt_attempt_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (attemptClickListener!=null){
                        attemptClickListener.onAttemptClickListener(attemptModel);
                    }
                }
            });
        }
        return v;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Implemented by the caller to react to a tapped attempt row; it receives the bound model, not
     * its position.
     */
    public interface AttemptClickListener {
        void onAttemptClickListener(AttemptModel attemptModel);
    }

    private class ViewHolder {
        TextView txt_attempt_name;
    }
}
