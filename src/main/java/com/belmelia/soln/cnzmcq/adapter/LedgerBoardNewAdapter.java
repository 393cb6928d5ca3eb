/*
 * Builds leaderboard rows from a list of LedgerBoardModel entries that is shared with the caller,
 * showing rank, name, correct-answer count and an avatar for each. getView inflates a fresh row on
 * every call. It picks add or remove controls from the entry's self and friend flags, and loads
 * the avatar through Picasso with a rounded transformation built once in the constructor. Clicks
 * on the avatar, the add area or the remove area go to three optional listeners set through
 * setters. Each listener is read when the click happens, so one set after rows are drawn still
 * gets later clicks.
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
import com.belmelia.soln.cnzmcq.model.LedgerBoardModel;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class LedgerBoardNewAdapter extends ArrayAdapter<LedgerBoardModel> {
    private Context context;
    /**
     * This is the caller's own list, also handed to ArrayAdapter, so appends through
     * addNewElements or by the caller change what getCount and getItem return.
     */
    private ArrayList<LedgerBoardModel> ledgerBoardModels;

    private ProfileClickListener profileClickListener;
    private AddToStatisticsListener addToStatisticsListener;
    private RemoveStatisticsListener removeStatisticsListener;

    public interface  ProfileClickListener{
        void onProfileClickListener(LedgerBoardModel model);
    }
    public void setProfileClickListener(ProfileClickListener profileClickListener) {
        this.profileClickListener = profileClickListener;
    }

    public interface AddToStatisticsListener{
        void onAddToStatistics(LedgerBoardModel model,View view);
    }
    public void setAddToStatisticsListener(AddToStatisticsListener addToStatisticsListener) {
        this.addToStatisticsListener = addToStatisticsListener;
    }

    public interface RemoveStatisticsListener{
        void onRemoveStatistics(LedgerBoardModel model, View view);
    }

    public void setRemoveStatisticsListener(RemoveStatisticsListener removeStatisticsListener) {
        this.removeStatisticsListener = removeStatisticsListener;
    }

    public LedgerBoardNewAdapter(Context context, int textViewResourceId,
                                 ArrayList<LedgerBoardModel> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.ledgerBoardModels = objects;

        // One rounded transformation object is reused for every avatar load rather than built per
        // row.
        transformation=new RoundedTransformationBuilder().build();
    }

    private Transformation transformation;

    @Override
    public int getCount() {
        return this.ledgerBoardModels.size();
    }

    @Override
    public LedgerBoardModel getItem(int position) {
        return this.ledgerBoardModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Appends in place to the shared list and then notifies, so an attached list view asks
     * getCount again and redraws; an empty argument still triggers a redraw.
     */
    public void addNewElements(ArrayList<LedgerBoardModel> next_ledgerboardModels) {
        this.ledgerBoardModels.addAll(next_ledgerboardModels);
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LedgerBoardModel ledgerBoardModel = getItem(position);

        // A new row is inflated on each call and convertView is not used, so no state from another
        // entry carries over; the click handlers below are bound to this entry and this row.
        final View itemView = LayoutInflater.from(this.context).inflate(R.layout.ledger_board_item, parent, false);

        final CircleImageView profile_img = (CircleImageView)itemView.findViewById(R.id.stud_profile_img);
        final ImageView txt_online = (ImageView)itemView.findViewById(R.id.txt_online);

        final TextView txt_full_name = (TextView)itemView.findViewById(R.id.txt_full_name);
        final TextView txt_best_score =(TextView)itemView.findViewById(R.id.txt_best_score);
        final TextView txt_rank_no = (TextView)itemView.findViewById(R.id.txt_rank_no);

        final ImageView btn_add_stud = (ImageView)itemView.findViewById(R.id.btn_add_stud);
        final ImageView btn_remove_stud = (ImageView)itemView.findViewById(R.id.btn_remove_stud);

        final LinearLayout layout_add = (LinearLayout)itemView.findViewById(R.id.layout_add);
        final LinearLayout layout_remove = (LinearLayout)itemView.findViewById(R.id.layout_remove);

        // A font setup failure is printed and skipped, leaving the default typeface while the rest
        // of the row is still filled in.
        try {

            txt_full_name.setTypeface(Utilities.HelveticaSemiBold);
            txt_rank_no.setTypeface(Utilities.HelveticaSemiBold);
            txt_best_score.setTypeface(Utilities.HelveticaRoman);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // The user's own entry shows neither control, a friend shows only the remove area, and
        // anyone else shows only the add area.
        if (!ledgerBoardModel.is_self){

            if(ledgerBoardModel.is_friend){
                layout_add.setVisibility(View.GONE);
                layout_remove.setVisibility(View.VISIBLE);
            }else{
                layout_add.setVisibility(View.VISIBLE);
                layout_remove.setVisibility(View.GONE);
            }

        }else{
            layout_add.setVisibility(View.GONE);
            layout_remove.setVisibility(View.GONE);
        }

        // A positive rank such as 3 becomes "#3"; a rank of zero or below shows "N/A".
        String rank_no = ledgerBoardModel.rank_no > 0 ? "#"+String.valueOf(ledgerBoardModel.rank_no) : "N/A";
        txt_rank_no.setText(rank_no);
        txt_full_name.setText(ledgerBoardModel.name);
        // With ques equal to 12 the line reads "12 Correct Answers".
        String bestscore = String.valueOf(ledgerBoardModel.ques) +" Correct Answers";
        txt_best_score.setText(bestscore);

        String url = ledgerBoardModel.avtar;

        // Stops any Picasso load still aimed at this image view before the new load or the default
        // avatar below.
        try{

            Picasso.with(context).cancelRequest(profile_img);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // A null, empty or one-character avatar string falls back to the bundled default image.
        if (url !=null && url.length()> 1){
            Picasso.with(context)
                    .load(Uri.parse(url))
                    .transform(transformation)
                    .into(profile_img);

        }else{
            profile_img.setImageDrawable(context.getResources().getDrawable(R.drawable.default_avatar));
        }
        // The online indicator is hidden on every row.
        txt_online.setVisibility(View.GONE);

        profile_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(profileClickListener != null){
                    profileClickListener.onProfileClickListener(ledgerBoardModel);
                }
            }
        });

        // The whole row view is passed along with the entry, so the listener can act on the row
        // the tap came from.
        layout_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(addToStatisticsListener != null){
                    addToStatisticsListener.onAddToStatistics(ledgerBoardModel,itemView);
                }
            }
        });

        layout_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(removeStatisticsListener != null){
                    removeStatisticsListener.onRemoveStatistics(ledgerBoardModel,itemView);
                }
            }
        });

        return itemView;
    }
}
