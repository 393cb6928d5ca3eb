/*
 * Renders searched students as list rows with an avatar, name, correct-answer count, rank and an
 * add or friend button, and forwards button and avatar taps to listeners set from outside. getView
 * reuses recycled rows through a ViewHolder stored as the view tag, then rebinds every field and
 * re-attaches both click listeners so they capture the current row's model. addNewElements appends
 * a further batch to the backing list and refreshes the view. Listeners are read at click time, so
 * they can be set before or after rows are drawn.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.StudentSearchModel;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class StudentSearchAdapter extends ArrayAdapter<StudentSearchModel> {

    private Context context;
    ArrayList<StudentSearchModel> historyModels;
    private Transformation transformation;
    /**
     * Optional; it receives the model and the row's ViewHolder, so the handler can change
     * btn_add_student in place.
     */
    OnAddListener onAddListener;
    ProfileImageClickListener profileImageClickListener;


    public StudentSearchAdapter(Context context, int resource, ArrayList<StudentSearchModel> historyModel) {
        super(context, resource, historyModel);
        this.context = context;
        this.historyModels = historyModel;
    }

    public void setOnAddListener(OnAddListener onAddListener) {
        this.onAddListener = onAddListener;
    }

    public void setProfileImageClickListener(ProfileImageClickListener profileImageClickListener) {
        this.profileImageClickListener = profileImageClickListener;
    }

    @Override
    public int getCount() {
        return historyModels.size();
    }

    @Override
    public StudentSearchModel getItem(int pos) {
        return historyModels.get(pos);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Appends to the list that getCount and getItem read, so rows from earlier batches keep their
     * positions.
     */
    public void addNewElements(ArrayList<StudentSearchModel> models) {
        historyModels.addAll(models);
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    public class ViewHolder {
        CircleImageView stud_profile_img;
        TextView txt_student_name;
        TextView txt_best_score;
        TextView txt_rank_no;
        /**
         * Public, so code outside the adapter that receives the ViewHolder through OnAddListener
         * can reach it.
         */
        public ImageView btn_add_student;
        LinearLayout layout_add_button;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final StudentSearchModel historyModel = getItem(position);
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.student_search_item, null, false);

            vh.stud_profile_img = (CircleImageView) convertView.findViewById(R.id.stud_profile_img);
            vh.txt_student_name = (TextView) convertView.findViewById(R.id.txt_student_name);
            vh.txt_best_score = (TextView) convertView.findViewById(R.id.txt_best_score);
            vh.txt_rank_no = (TextView) convertView.findViewById(R.id.txt_rank_no);
            vh.layout_add_button = (LinearLayout) convertView.findViewById(R.id.layout_add_button);
            vh.btn_add_student = (ImageView) convertView.findViewById(R.id.btn_add_student);
            try {
                vh.txt_student_name.setTypeface(Utilities.HelveticaSemiBold);
                vh.txt_rank_no.setTypeface(Utilities.HelveticaSemiBold);
                vh.txt_best_score.setTypeface(Utilities.HelveticaRoman);
            } catch (Exception e) {
                e.printStackTrace();
            }

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // An avatar string of length 2 or more is loaded by Picasso with a rounded transformation;
        // null, empty or one-character values fall to the default avatar.
        if (historyModel.avtar!=null && historyModel.avtar.length()>1) {
            transformation = new RoundedTransformationBuilder().build();
            Picasso.with(context).load(Uri.parse(historyModel.avtar)).transform(transformation).into(vh.stud_profile_img);
        } else {
            // Cancelling first stops a request that was started for an earlier row using this
            // recycled view from later replacing the default avatar.
            Picasso.with(context).cancelRequest(vh.stud_profile_img);
            vh.stud_profile_img.setImageDrawable(context.getResources().getDrawable(R.drawable.default_avatar));
        }
        vh.txt_student_name.setText(historyModel.display_name);
        // ques 12 shows "12 Correct Answers"; rank_no 5 shows "#5", while 0 or a negative rank
        // shows "N/A".
        vh.txt_best_score.setText(String.valueOf(historyModel.ques) + " Correct Answers");
        vh.txt_rank_no.setText(historyModel.rank_no > 0 ? "#" + String.valueOf(historyModel.rank_no) : "N/A");
        // Only the button image differs between friends and non-friends; the click handler below
        // is attached either way.
        if (historyModel.is_friend) {
            vh.btn_add_student.setImageDrawable(context.getResources().getDrawable(R.drawable.check23));
        } else {
            vh.btn_add_student.setImageDrawable(context.getResources().getDrawable(R.drawable.addbtn));
        }

        final ViewHolder finalVh = vh;
        // Each bind replaces the previous listener, so a recycled view never reports the model of
        // the row it showed earlier.
        vh.layout_add_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onAddListener != null) {
                    onAddListener.OnAddListener(historyModel, finalVh);
                }
            }
        });

        finalVh.stud_profile_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (profileImageClickListener != null) {
                    profileImageClickListener.onProfileImageClickListener(historyModel);
                }
            }
        });
        return convertView;
    }

    public interface OnAddListener {
        /**
         * Called on a tap of layout_add_button with the tapped row's model and its holder.
         */
        void OnAddListener(StudentSearchModel model, ViewHolder holder);
    }

    public interface ProfileImageClickListener {
        void onProfileImageClickListener(StudentSearchModel model);
    }
}
