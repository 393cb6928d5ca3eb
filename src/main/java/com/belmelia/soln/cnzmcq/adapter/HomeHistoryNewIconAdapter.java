/*
 * Shows a list of exam-history rows, one per HomeHistoryModel, each with an avatar, name, city,
 * subject, test name, likes, rank, level, time text, marks and a circular score percentage. The
 * activity supplies the backing list and registers up to four click listeners, and getView binds
 * one model to a freshly inflated row and wires its clickable areas to those listeners. UpdateLike
 * changes a model's liked flag in place, and the heart icon only changes once the row is drawn
 * again.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

import com.makeramen.roundedimageview.RoundedImageView;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.HomeHistoryModel;
import com.belmelia.soln.cnzmcq.other.CircularProgressBar;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

/**
 * Rows are bound straight from the homeHistoryModels list given to the constructor, and the base
 * ArrayAdapter holds a reference to that same list.
 */
public class HomeHistoryNewIconAdapter extends ArrayAdapter<HomeHistoryModel> {

    /**
     * Each listener can be assigned directly or through its setter, and any of them may stay null,
     * in which case the matching click does nothing.
     */
    public AvtarClickListener avtarClickListener;
    public ExamLikeListener examLikeListener;
    public ViewProfileListener viewProfileListener;
    public ViewTestDetailListener viewTestDetailListener;

    private Context context;
    private ArrayList<HomeHistoryModel> homeHistoryModels;
    /**
     * Built once in the constructor and shared by every row's avatar load, so rows do not each
     * build their own transformation.
     */
    private Transformation transformation;

    public interface ExamLikeListener {
        void onExamLikeClick(HomeHistoryModel item, int position);
    }

    public interface ViewProfileListener{
        void onViewProfile(HomeHistoryModel item);
    }

    public interface AvtarClickListener{
        void onAvtarClick(HomeHistoryModel item, int position);
    }

    public interface ViewTestDetailListener{
        void onViewTestDetail(View v, HomeHistoryModel item);
    }

    /**
     * Only sets liked on the model and does not refresh the list, so the caller must call
     * notifyDataSetChanged for getView to pick the liked icon. A bad position throws inside
     * getItem and is printed and swallowed, leaving every item unchanged.
     */
    public void UpdateLike(int position) {
        try {
            HomeHistoryModel item = getItem(position);
            item.liked = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setExamLikeListener(ExamLikeListener listener){
        this.examLikeListener = listener;
    }

    public void setViewProfileListener(ViewProfileListener listener) {
        this.viewProfileListener = listener;
    }

    public void setViewTestDetailListener(ViewTestDetailListener listener) {
        this.viewTestDetailListener = listener;
    }

    public void setAvtarClickListener(AvtarClickListener listener){
        this.avtarClickListener = listener;
    }

    public HomeHistoryNewIconAdapter(Context context, int layoutResourceId, ArrayList<HomeHistoryModel> homeHistoryModels) {
        super(context, layoutResourceId, homeHistoryModels);
        this.context = context;
        this.homeHistoryModels = homeHistoryModels;
        transformation = new RoundedTransformationBuilder()
                .borderWidthDp(5)
                .borderWidthDp(0)
                .oval(false)
                .build();
    }

    @Override
    public int getItemViewType(int position) {
        return getCount();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public HomeHistoryModel getItem(int position) {
        // Reads the constructor's list directly, so a position outside 0 to size-1 throws
        // IndexOutOfBoundsException.
        return homeHistoryModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused, so each row's views
        // and click listeners come from this call alone. Passing a null parent means the root's
        // layout params from the XML are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.lastnewsampledesighome, null, false);
        LinearLayout layout_details = (LinearLayout) view.findViewById(R.id.layout_details);
        LinearLayout like_layout = (LinearLayout) view.findViewById(R.id.like_layout);
        RoundedImageView txt_avtar = (RoundedImageView) view.findViewById(R.id.txt_avtar);
        ImageView txt_online = (ImageView) view.findViewById(R.id.txt_online);
        TextView txt_full_name = (TextView) view.findViewById(R.id.txt_full_name);
        TextView txt_city = (TextView) view.findViewById(R.id.txt_city);
        TextView lbl_subject = (TextView) view.findViewById(R.id.lbl_subject);
        TextView txt_subject = (TextView) view.findViewById(R.id.txt_subject);
        TextView lbl_chapter = (TextView) view.findViewById(R.id.lbl_chapter);
        TextView txt_chapter = (TextView) view.findViewById(R.id.txt_chapter);
        ImageView btn_like = (ImageView) view.findViewById(R.id.btn_like);
        TextView txt_likes = (TextView) view.findViewById(R.id.txt_likes);
        TextView txt_rank_no = (TextView) view.findViewById(R.id.txt_rank_no);
        TextView txt_level = (TextView) view.findViewById(R.id.txt_level);
        TextView txt_time_ago = (TextView) view.findViewById(R.id.txt_time_ago);
        TextView lbl_seperator = (TextView) view.findViewById(R.id.lbl_seperator);
        TextView lbl_score = (TextView) view.findViewById(R.id.lbl_score);
        CircularProgressBar txt_progress = (CircularProgressBar) view.findViewById(R.id.txt_progress);
        TextView txt_percent = (TextView) view.findViewById(R.id.txt_percent);
        TextView txt_given_marks = (TextView) view.findViewById(R.id.obtainmarks);
        TextView txt_total_marks = (TextView) view.findViewById(R.id.totalmarks);

        // If any setTypeface call throws, the rest are skipped, but the row still gets its data
        // because the exception is caught here.
        try {
            txt_full_name.setTypeface(Utilities.HelveticaSemiBold);
            txt_city.setTypeface(Utilities.HelveticaRoman);
            lbl_subject.setTypeface(Utilities.HelveticaRoman);
            txt_subject.setTypeface(Utilities.HelveticaRoman);
            lbl_chapter.setTypeface(Utilities.HelveticaRoman);
            txt_chapter.setTypeface(Utilities.HelveticaRoman);
            txt_likes.setTypeface(Utilities.HelveticaRoman);
            txt_rank_no.setTypeface(Utilities.HelveticaRoman);
            txt_level.setTypeface(Utilities.HelveticaRoman);
            txt_time_ago.setTypeface(Utilities.HelveticaRoman);
            lbl_seperator.setTypeface(Utilities.HelveticaSemiBold);
            lbl_score.setTypeface(Utilities.HelveticaSemiBold);
            txt_percent.setTypeface(Utilities.HelveticaRoman);
            txt_given_marks.setTypeface(Utilities.HelveticaSemiBold);
            txt_total_marks.setTypeface(Utilities.HelveticaSemiBold);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        final HomeHistoryModel homeHistoryModel = getItem(position);
        float per = 0f;

        // Null avatars or strings shorter than two characters get the bundled placeholder
        // drawable, and any longer string is parsed as a URI and loaded by Picasso with the shared
        // transformation.
        if (null != homeHistoryModel.avtar && homeHistoryModel.avtar.length() > 1) {
            Picasso.with(context).load(Uri.parse(homeHistoryModel.avtar)).transform(transformation).into(txt_avtar);
        } else {
            txt_avtar.setImageDrawable(context.getResources().getDrawable(R.drawable.icons34));
        }

        // The online indicator is hidden on every row, whatever the model holds.
        txt_online.setVisibility(View.GONE);
        txt_full_name.setText(homeHistoryModel.full_name);
        txt_city.setText(homeHistoryModel.city);
        txt_subject.setText(homeHistoryModel.subject);
        txt_chapter.setText(homeHistoryModel.test_name);
        txt_likes.setText(String.valueOf(homeHistoryModel.likes));
        // A rank of 5 shows as "#5", and zero or any negative rank shows as "N/A".
        txt_rank_no.setText(homeHistoryModel.user_rank > 0 ? "#" + String.valueOf(homeHistoryModel.user_rank) : "N/A");
        // Only the digits pulled out of level_name are shown, not the whole level name.
        txt_level.setText(Utilities.extractDigitsFromString(homeHistoryModel.level_name));
        txt_time_ago.setText(homeHistoryModel.time_text);

        txt_given_marks.setText(Utilities.formatNumber(homeHistoryModel.obtained_mark));
        txt_total_marks.setText(Utilities.formatFloat(homeHistoryModel.total_mark));
        // The ring's maximum is total and its progress is given, so the ring shows the same ratio
        // as the percentage text below.
        txt_progress.setMaximum(homeHistoryModel.total);
        txt_progress.setProgress(homeHistoryModel.given);
        // The guard keeps per at 0 when total is 0, which avoids a division by zero. Example:
        // given 7 of total 20 gives 100 * 0.35 = 35.0, shown as "35%". Given 1 of total 3 gives
        // 33.33, which the int cast truncates to "33%".
        if (homeHistoryModel.total > 0 && homeHistoryModel.given > 0) {
            per = 100.0f * ((float) homeHistoryModel.given / (float) homeHistoryModel.total);
        }
        txt_percent.setText(String.valueOf((int) per) + "%");

        // The click handlers capture the final position and model of this call, so each reports
        // the row it was bound with.
        txt_avtar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != avtarClickListener) {
                    avtarClickListener.onAvtarClick(homeHistoryModel, position);
                }
            }
        });

        final Drawable like_drawable;
        // The icon is chosen only at bind time from liked, so a like shows only after UpdateLike
        // and a list refresh.
        if (homeHistoryModel.liked) {
            like_drawable = context.getResources().getDrawable(R.drawable.liked_icon);
        } else {
            like_drawable = context.getResources().getDrawable(R.drawable.like_icon);
        }

        btn_like.setImageDrawable(like_drawable);
        like_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != examLikeListener) {
                    examLikeListener.onExamLikeClick(homeHistoryModel, position);
                }
            }
        });

        layout_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != viewProfileListener) {
                    viewProfileListener.onViewProfile(homeHistoryModel);
                }
            }
        });

        // The whole inflated row, not just the tapped percent text, is passed to the detail
        // listener.
        final View finalView = view;

        txt_percent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != viewTestDetailListener) {
                    viewTestDetailListener.onViewTestDetail(finalView, homeHistoryModel);
                }
            }
        });

        return view;
    }
}
