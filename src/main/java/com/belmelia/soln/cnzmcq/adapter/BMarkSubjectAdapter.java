/*
 * Lists bookmark subjects by name, one clickable row per BookMrakModel, and reports a tapped row's
 * model to the SubjecClicktListener set through setClickSubjectListener. Rows are inflated once
 * and reused through a ViewHolder kept in the view's tag, while text, typeface and click handler
 * are reapplied on every bind.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.BookMrakModel;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;

public class BMarkSubjectAdapter extends ArrayAdapter<BookMrakModel> {

    private Context context;
    ArrayList<BookMrakModel>bookMrakModels;
    SubjecClicktListener subjectclickListener;

    public BMarkSubjectAdapter(@NonNull Context context, int resource, ArrayList<BookMrakModel> bookMrakModels) {
        // The superclass gets no list, so getCount and getItem are overridden to read
        // bookMrakModels instead; the passed list must be non-null or getCount throws.
        super(context, resource);
        this.context = context;
        this.bookMrakModels = bookMrakModels;
    }


    public void setClickSubjectListener( SubjecClicktListener subjectclickListener) {
        this.subjectclickListener = subjectclickListener;
    }

    private class ViewHolder {
        LinearLayout subject_layout;
        TextView txt_subject_name;
    }

    @Override
    public int getCount() {
        return bookMrakModels.size();
    }

    @Override
    public BookMrakModel getItem(int position) {
        return bookMrakModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final BookMrakModel bookMrakModel = getItem(position);
        ViewHolder holder = null;
        View v = null;

        if (convertView == null) {
            holder = new ViewHolder();
            v = LayoutInflater.from(context).inflate(R.layout.bookmark_layout, null, false);
            holder.txt_subject_name = v.findViewById(R.id.txt_bookmrksubject_name);
            holder.subject_layout = v.findViewById(R.id.subject_layout);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            v = convertView;
        }
        // Set outside the inflate branch so a recycled row always shows its current subject.
        holder.txt_subject_name.setText(bookMrakModel.name);

        try{
            // A failure while setting the shared Utilities typeface is printed and otherwise
            // ignored.
            holder.txt_subject_name.setTypeface(Utilities.HelveticaSemiBold);
        }catch (Exception e){
            e.printStackTrace();
        }



        // The click target is the whole row layout, not only the text. The listener captures this
        // row's model, and while no listener is set, taps do nothing.
        holder.subject_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (subjectclickListener!=null){
                    subjectclickListener.onSubjecClicktListener(bookMrakModel);
                }
            }
        });

        return v;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    public interface SubjecClicktListener{
        void onSubjecClicktListener(BookMrakModel bookMrakModel);
    }
}
