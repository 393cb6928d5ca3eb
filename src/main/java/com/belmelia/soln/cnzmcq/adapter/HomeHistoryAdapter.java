/*
 * Binds a list of HomeHistoryModel entries to rows of home_history_layout, showing rank, name,
 * subject, test, level, result, marks, time taken, a like icon and an avatar loaded with Picasso.
 * getView either inflates a new row and caches its child views in a ViewHolder stored as the row's
 * tag, or takes a recycled row and reads the holder back from that tag, then fills the row from
 * the item at the position. Taps on the details area, the like button and the avatar go to three
 * optional listeners set by the host, and each handler checks for null before calling. UpdateLike
 * only changes the model's liked flag, so the icon changes on the row's next getView.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.HomeHistoryModel;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class HomeHistoryAdapter extends ArrayAdapter<HomeHistoryModel> {

    private Context context;
    /**
     * Holds the same list that is handed to the superclass; getItem reads this field directly
     * instead of going through ArrayAdapter.
     */
    ArrayList<HomeHistoryModel> homeHistoryModels;

    /**
     * Rebuilt on each getView that has an avatar URL and used only as the Picasso transform for
     * that load.
     */
    Transformation transformation;
    /**
     * Optional callback for like taps; it stays null until setExamLikeListener is called, and
     * click handlers skip the call while it is null.
     */
    ExamLikeListener onExamLikeListener;

    ViewProfileListener viewProfileListener;
    /**
     * Public, so the host can assign it directly as well as through setHomeProfileClickListener.
     */
    public HomeProfileClickListener homeProfileClickListener;

    /**
     * Any exception, such as an out-of-range position from getItem, is caught and printed, so a
     * bad position leaves the list unchanged; nothing here redraws the row.
     */
    public void UpdateLike(int position) {
        try {
            getItem(position).liked = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public HomeHistoryAdapter(Context context, int resource, ArrayList<HomeHistoryModel> objects) {
        super(context, resource, objects);
        this.context = context;
        this.homeHistoryModels = objects;
    }

    public void setExamLikeListener(ExamLikeListener onViewListener) {
        this.onExamLikeListener = onViewListener;
    }

    public void setViewProfileListener(ViewProfileListener viewListener) {
        this.viewProfileListener = viewListener;
    }

    public void setHomeProfileClickListener(HomeProfileClickListener homeProfileClickListener) {
        this.homeProfileClickListener = homeProfileClickListener;
    }

    /**
     * All rows share one layout, so every position reports type 0, which agrees with
     * getViewTypeCount returning 1.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public HomeHistoryModel getItem(int position) {
        return homeHistoryModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View itemconverview, @NonNull ViewGroup parent) {
        final HomeHistoryModel homeHistoryModel = getItem(position);

        final ViewHolder viewHolder;

        // A null convert view means there is no row to recycle, so views are looked up once here
        // and kept in the holder.
        if (itemconverview == null) {
            viewHolder = new ViewHolder();

            itemconverview = LayoutInflater.from(context).inflate(R.layout.home_history_layout, null, false);
            viewHolder.txt_avtar = itemconverview.findViewById(R.id.txt_avtar);
            viewHolder.txt_rank = itemconverview.findViewById(R.id.txt_rank);
            viewHolder.txt_full_name = itemconverview.findViewById(R.id.txt_full_name);
            viewHolder.txt_subject_name = itemconverview.findViewById(R.id.txt_subject_name);
            viewHolder.txt_test_name = itemconverview.findViewById(R.id.txt_test_name);
            viewHolder.txt_test_level_name = itemconverview.findViewById(R.id.txt_test_level_name);
            viewHolder.txt_status = itemconverview.findViewById(R.id.txt_status);
            viewHolder.txt_marks = itemconverview.findViewById(R.id.txt_marks);
            viewHolder.txt_time_taken = itemconverview.findViewById(R.id.txt_time_taken);
            viewHolder.btn_like = itemconverview.findViewById(R.id.btn_like);

            viewHolder.layout_details = itemconverview.findViewById(R.id.layout_details);

            // The anonymous listener captures this position's homeHistoryModel, so a tap reports
            // the item the row was built for.
            viewHolder.layout_details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewProfileListener != null) {
                        viewProfileListener.onViewProfile(homeHistoryModel);
                    }
                }
            });

            // The font asset is loaded on each inflate; if loading fails the error is printed and
            // the rows keep their default typeface; txt_avtar and txt_test_level_name are not
            // given this face.
            try {
                Typeface face = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-SemiBold_1.otf");
                viewHolder.txt_rank.setTypeface(face);
                viewHolder.txt_full_name.setTypeface(face);
                viewHolder.txt_subject_name.setTypeface(face);
                viewHolder.txt_test_name.setTypeface(face);
                viewHolder.txt_status.setTypeface(face);
                viewHolder.txt_marks.setTypeface(face);
                viewHolder.txt_time_taken.setTypeface(face);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Rank is prefixed with a hash, e.g. user_rank 3 shows "#3".
            viewHolder.txt_rank.setText("#" + String.valueOf(homeHistoryModel.user_rank));
            viewHolder.txt_full_name.setText(homeHistoryModel.full_name);
            viewHolder.txt_subject_name.setText(homeHistoryModel.subject);
            viewHolder.txt_test_name.setText(homeHistoryModel.test_name);
            viewHolder.txt_test_level_name.setText(homeHistoryModel.level_name);
            viewHolder.txt_status.setText(homeHistoryModel.result);
            // Marks read "obtained/total", each side formatted by Utilities, e.g. obtained_mark
            // and total_mark of a 20-mark test give something like "14/20".
            viewHolder.txt_marks.setText(Utilities.formatNumber(homeHistoryModel.obtained_mark) + "/" + Utilities.formatFloat(homeHistoryModel.total_mark));
            viewHolder.txt_time_taken.setText(homeHistoryModel.time_text);

            String in = homeHistoryModel.avtar;

            // Only strings longer than one character count as an avatar URL; null, empty or
            // one-character values show default_avatar instead.
            if (in != null && in.length() > 1) {
                transformation = new RoundedTransformationBuilder()
                        .build();

                Picasso.with(context)
                        .load(Uri.parse(in))
                        .transform(transformation)
                        .into(viewHolder.txt_avtar);
            } else {
                viewHolder.txt_avtar.setImageDrawable(context.getResources().getDrawable(R.drawable.default_avatar));
            }

            // In this fresh-row branch a liked item gets no click listener on btn_like; an unliked
            // one forwards the tap with its model and position.
            if (homeHistoryModel.liked) {
                viewHolder.btn_like.setImageDrawable(context.getResources().getDrawable(R.drawable.liked));
            } else {
                viewHolder.btn_like.setImageDrawable(context.getResources().getDrawable(R.drawable.like));

                viewHolder.btn_like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onExamLikeListener != null) {
                            onExamLikeListener.onExamLikeClick(homeHistoryModel, position);
                        }
                    }
                });
            }
            viewHolder.txt_avtar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (homeProfileClickListener != null) {
                        homeProfileClickListener.onHomeProfileClick(homeHistoryModel, position);
                    }
                }
            });

            // Storing the holder as the tag lets later recycled calls skip findViewById.
            itemconverview.setTag(viewHolder);
        } else {
            // A recycled row still shows another item's data, so every field and listener below is
            // rebound for the current position.
            viewHolder = (ViewHolder) itemconverview.getTag();

            viewHolder.txt_rank.setText("#" + String.valueOf(homeHistoryModel.user_rank));
            viewHolder.txt_full_name.setText(homeHistoryModel.full_name);
            viewHolder.txt_subject_name.setText(homeHistoryModel.subject);
            viewHolder.txt_test_name.setText(homeHistoryModel.test_name);
            viewHolder.txt_test_level_name.setText(homeHistoryModel.level_name);
            viewHolder.txt_status.setText(homeHistoryModel.result);
            viewHolder.txt_marks.setText(Utilities.formatNumber(homeHistoryModel.obtained_mark) + "/" + Utilities.formatFloat(homeHistoryModel.total_mark));
            viewHolder.txt_time_taken.setText(homeHistoryModel.time_text);

            String in = homeHistoryModel.avtar;

            // Replaced on every bind so the details tap reports this item, not the one the row
            // showed before.
            viewHolder.layout_details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewProfileListener != null) {
                        viewProfileListener.onViewProfile(homeHistoryModel);
                    }
                }
            });

            if (in != null && in.length() > 1) {
                transformation = new RoundedTransformationBuilder()
                        .build();


                Picasso.with(context)
                        .load(Uri.parse(in))
                        .transform(transformation)
                        .into(viewHolder.txt_avtar);

            } else {
                // Cancels any Picasso load still pending for this ImageView, so an earlier item's
                // image cannot arrive later and overwrite the default avatar.
                Picasso.with(context).cancelRequest(viewHolder.txt_avtar);
                viewHolder.txt_avtar.setImageDrawable(context.getResources().getDrawable(R.drawable.default_avatar));
            }

            if (homeHistoryModel.liked) {
                viewHolder.btn_like.setImageDrawable(context.getResources().getDrawable(R.drawable.liked));
                // Clearing the listener stops a row recycled from an unliked item from still
                // firing the like callback once its new item is liked.
                viewHolder.btn_like.setOnClickListener(null);
            } else {
                viewHolder.btn_like.setImageDrawable(context.getResources().getDrawable(R.drawable.like));

                viewHolder.btn_like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onExamLikeListener != null) {
                            onExamLikeListener.onExamLikeClick(homeHistoryModel, position);
                        }
                    }
                });
            }

        }

        // Runs for both branches, so the avatar listener always refers to the current item; for a
        // fresh row it replaces the one set just before the tag.
        viewHolder.txt_avtar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (homeProfileClickListener != null) {
                    homeProfileClickListener.onHomeProfileClick(homeHistoryModel, position);
                }
            }
        });

        return itemconverview;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Per-row cache of child views, filled once on inflate and read back from the row's tag on
     * reuse.
     */
    private class ViewHolder {
        CircleImageView txt_avtar;

        TextView txt_rank;
        TextView txt_full_name;
        TextView txt_subject_name;
        TextView txt_test_name;
        TextView txt_test_level_name;
        TextView txt_status;
        TextView txt_marks;
        TextView txt_time_taken;

        ImageView btn_like;
        LinearLayout homeimagelay;

        LinearLayout layout_details;
    }

    /**
     * Called with the tapped item and its position when an unliked row's like button is pressed.
     */
    public interface ExamLikeListener {
        void onExamLikeClick(HomeHistoryModel model, int position);
    }

    /**
     * Called with the item whose details area was tapped.
     */
    public interface ViewProfileListener {
        void onViewProfile(HomeHistoryModel model);
    }

    /**
     * Called with the item and position whose avatar was tapped.
     */
    public interface HomeProfileClickListener {
        void onHomeProfileClick(HomeHistoryModel model, int position);
    }
}
