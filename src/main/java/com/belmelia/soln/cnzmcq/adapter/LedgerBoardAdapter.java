/*
 * Shows a leaderboard list of LedgerBoardModel entries, each with an avatar, name, rank and
 * correct-answer count, plus add or remove buttons for other users. Rows are recycled through a
 * ViewHolder kept in the view's tag, so every bind sets each view's state again. Clicks on the
 * avatar, add and remove areas are passed to listeners the host sets, and add and remove also hand
 * over the row's holder. addNewElements appends to the shared backing list for paging.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

public class LedgerBoardAdapter extends ArrayAdapter<LedgerBoardModel> {
    private Context context;
    /**
     * The list passed to the constructor is kept and read directly by getCount, getItem and
     * addNewElements.
     */
    ArrayList<LedgerBoardModel> ledgerBoardModels;
    ProfileClickListener profileClickListener;
    AddToStatisticsListener addToStatisticsListener;
    RemoveStatisticsListener removeStatisticsListener;
    /**
     * A default rounded transformation, built once and used for every avatar load.
     */
    Transformation transformation;

    public interface ProfileClickListener {
        void onProfileClickListener(LedgerBoardModel ledgerItem);
    }

    public interface AddToStatisticsListener {
        void onAddToStatistics(LedgerBoardModel ledgerItem, ViewHolder ledgerItemViewHolder);
    }

    public interface RemoveStatisticsListener {
        void onRemoveStatistics(LedgerBoardModel ledgerItem, ViewHolder ledgerItemViewHolder);
    }

    public LedgerBoardAdapter(Context context, int layoutResourceId, ArrayList<LedgerBoardModel> ledgerBoardModels) {
        super(context, layoutResourceId, ledgerBoardModels);
        this.context = context;
        this.ledgerBoardModels = ledgerBoardModels;
        transformation = new RoundedTransformationBuilder()
                .build();
    }


    public void setProfileClickListener(ProfileClickListener profileClickListener) {
        this.profileClickListener = profileClickListener;
    }

    public void setAddToStatisticsListener(AddToStatisticsListener addToStatisticsListener) {
        this.addToStatisticsListener = addToStatisticsListener;
    }

    public void setRemoveStatisticsListener(RemoveStatisticsListener removeStatisticsListener) {
        this.removeStatisticsListener = removeStatisticsListener;
    }

    @Override
    public int getCount() {
        return this.ledgerBoardModels.size();
    }

    @Override
    public LedgerBoardModel getItem(int index) {
        return this.ledgerBoardModels.get(index);
    }

    /**
     * Appends to the same list the adapter reads and then notifies, so the new rows appear after
     * the existing ones.
     */
    public void addNewElements(ArrayList<LedgerBoardModel> ledger_items) {
        ledgerBoardModels.addAll(ledger_items);
        notifyDataSetChanged();
    }

    /**
     * Caches a row's views so a recycled row skips the findViewById calls, and it is also handed
     * to the add and remove listeners.
     */
    public class ViewHolder {
        public CircleImageView user_profile;
        public TextView txt_full_name;
        public TextView txt_best_score;
        public TextView txt_rank_no;
        public ImageView btn_add_stud;
        public ImageView btn_remove_stud;
        public LinearLayout layout_add;
        public LinearLayout layout_remove;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LedgerBoardModel ledgerBoardModel = getItem(position);
        final ViewHolder holder;
        View view;

        // A new row is inflated with its views looked up and typefaces set only when there is no
        // convertView to reuse. Otherwise the holder stored in the tag is taken back.
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.ledger_board_item, parent, false);
            holder.user_profile = (CircleImageView) view.findViewById(R.id.stud_profile_img);
            holder.txt_full_name = (TextView) view.findViewById(R.id.txt_full_name);
            holder.txt_best_score = (TextView) view.findViewById(R.id.txt_best_score);
            holder.txt_rank_no = (TextView) view.findViewById(R.id.txt_rank_no);
            holder.btn_add_stud = (ImageView) view.findViewById(R.id.btn_add_stud);
            holder.btn_remove_stud = (ImageView) view.findViewById(R.id.btn_remove_stud);
            holder.layout_add = (LinearLayout) view.findViewById(R.id.layout_add);
            holder.layout_remove = (LinearLayout) view.findViewById(R.id.layout_remove);

            try {
                holder.txt_full_name.setTypeface(Utilities.HelveticaSemiBold);
                holder.txt_rank_no.setTypeface(Utilities.HelveticaSemiBold);
                holder.txt_best_score.setTypeface(Utilities.HelveticaRoman);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // Both layouts are set on every bind because a recycled row keeps the visibility of its
        // last item. The user's own entry shows neither button, a friend shows remove, and anyone
        // else shows add.
        if (!ledgerBoardModel.is_self) {
            if (ledgerBoardModel.is_friend) {
                holder.layout_add.setVisibility(View.GONE);
                holder.layout_remove.setVisibility(View.VISIBLE);
            } else {
                holder.layout_add.setVisibility(View.VISIBLE);
                holder.layout_remove.setVisibility(View.GONE);
            }
        } else {
            holder.layout_add.setVisibility(View.GONE);
            holder.layout_remove.setVisibility(View.GONE);
        }

        // A rank of 3 shows as "#3", and zero or any negative rank shows as "N/A".
        holder.txt_rank_no.setText(ledgerBoardModel.rank_no > 0 ? "#" + String.valueOf(ledgerBoardModel.rank_no) : "N/A");
        holder.txt_full_name.setText(ledgerBoardModel.name);
        holder.txt_best_score.setText(String.valueOf(ledgerBoardModel.ques) + " Correct Answers");
        final String avtar = ledgerBoardModel.avtar;
        // Null avatars or strings shorter than two characters fall back to the default avatar
        // drawable.
        if (null != avtar && avtar.length() > 1) {
            Picasso.with(context).load(Uri.parse(avtar)).transform(transformation).into(holder.user_profile);
        }else{
            // Cancels any Picasso load still pending for this recycled image view, so an earlier
            // row's avatar cannot land over the default drawable.
            Picasso.with(context).cancelRequest(holder.user_profile);
            Drawable drawable = context.getResources().getDrawable(R.drawable.default_avatar);
            holder.user_profile.setImageDrawable(drawable);
        }

        // Listeners are set again on every bind so they capture this row's model and not the item
        // the recycled row last showed.
        holder.user_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != profileClickListener) {
                    profileClickListener.onProfileClickListener(ledgerBoardModel);
                }
            }
        });

        holder.layout_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != addToStatisticsListener) {
                    // The holder is passed along so the listener can change this row's add and
                    // remove views directly after acting.
                    addToStatisticsListener.onAddToStatistics(ledgerBoardModel, holder);
                }
            }
        });

        holder.layout_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != removeStatisticsListener) {
                    removeStatisticsListener.onRemoveStatistics(ledgerBoardModel, holder);
                }
            }
        });

        return view;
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
}
