/*
 * Renders searched students as list rows with an avatar, name, correct-answer count, rank and an
 * add or friend button. It builds a brand-new row view on every getView call and never reuses
 * convertView. Button and avatar taps go to listeners set from outside, and the add listener gets
 * the whole row view instead of a holder. addNewElements appends a further batch to the backing
 * list that getCount and getItem read.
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

public class StudentSearchNewAdapter extends ArrayAdapter<StudentSearchModel> {

    private Context context;
    /**
     * Backing list, also handed to the ArrayAdapter constructor; addNewElements grows it in place.
     */
    ArrayList<StudentSearchModel> historyModels;
    private Transformation transformation;
    OnAddListener onAddListener;
    private ProfileImageClickListener profileImageClickListener;


    public StudentSearchNewAdapter(Context context, int resource, ArrayList<StudentSearchModel> historyModel) {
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
     * New items land after the existing ones, so rows already shown keep their positions when
     * notifyDataSetChanged redraws.
     */
    public void addNewElements(ArrayList<StudentSearchModel> models) {
        historyModels.addAll(models);
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final StudentSearchModel historyModel = getItem(position);

        // convertView is ignored, so each call inflates the row and looks up all six views again;
        // no view is shared between rows.
        final View finalConvertView = LayoutInflater.from(context).inflate(R.layout.student_search_item, null, false);
        CircleImageView stud_profile_img = (CircleImageView) finalConvertView.findViewById(R.id.stud_profile_img);
        TextView txt_student_name = (TextView) finalConvertView.findViewById(R.id.txt_student_name);
        TextView txt_best_score = (TextView) finalConvertView.findViewById(R.id.txt_best_score);
        TextView txt_rank_no = (TextView) finalConvertView.findViewById(R.id.txt_rank_no);
        LinearLayout layout_add_button = (LinearLayout) finalConvertView.findViewById(R.id.layout_add_button);
        ImageView btn_add_student = (ImageView) finalConvertView.findViewById(R.id.btn_add_student);

        // Typefaces come from Utilities fields; a failure is printed and the row keeps its default
        // fonts.
        try {
            txt_student_name.setTypeface(Utilities.HelveticaSemiBold);
            txt_rank_no.setTypeface(Utilities.HelveticaSemiBold);
            txt_best_score.setTypeface(Utilities.HelveticaRoman);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Avatar strings longer than one character are loaded through Picasso with a rounded
        // transformation; otherwise the bundled default avatar is shown. Because the view is new,
        // no earlier Picasso request targets it.
        if (historyModel.avtar!=null && historyModel.avtar.length()>1) {
            transformation = new RoundedTransformationBuilder().build();
            Picasso.with(context).load(Uri.parse(historyModel.avtar)).transform(transformation).into(stud_profile_img);
        } else {
            stud_profile_img.setImageDrawable(context.getResources().getDrawable(R.drawable.default_avatar));
        }
        txt_student_name.setText(historyModel.display_name);
        txt_best_score.setText(String.valueOf(historyModel.ques) + " Correct Answers");
        // For rank_no 3 this shows "#3", and a rank of 0 or below shows "N/A"; ques 7 becomes "7
        // Correct Answers".
        txt_rank_no.setText(historyModel.rank_no > 0 ? "#" + String.valueOf(historyModel.rank_no) : "N/A");
        // Only the icon differs; the add listener below fires for friends too.
        if (historyModel.is_friend) {
            btn_add_student.setImageDrawable(context.getResources().getDrawable(R.drawable.check23));
        } else {
            btn_add_student.setImageDrawable(context.getResources().getDrawable(R.drawable.addbtn));
        }

        layout_add_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onAddListener != null) {
                    // The listener gets the freshly inflated row, from which it can find
                    // btn_add_student itself.
                    onAddListener.OnAddListener(historyModel, finalConvertView);
                }
            }
        });

        stud_profile_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (profileImageClickListener != null) {
                    profileImageClickListener.onProfileImageClickListener(historyModel);
                }
            }
        });
        return finalConvertView;
    }

    public interface OnAddListener {
        /**
         * Receives the tapped row's model and the row view that getView built for it.
         */
        void OnAddListener(StudentSearchModel model, View finalConvertView);
    }

    public interface ProfileImageClickListener {
        void onProfileImageClickListener(StudentSearchModel model);
    }
}
