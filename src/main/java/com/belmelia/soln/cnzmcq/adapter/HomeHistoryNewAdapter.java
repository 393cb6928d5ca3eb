/*
 * Binds HomeHistoryModel entries to rows of lastnewsampledesighome, showing an avatar loaded with
 * Picasso through one shared rounded transformation, name, city, subject, test name, like count,
 * rank, level digits, time, marks, and a circular progress bar with a percentage for given out of
 * total. getView inflates a row and caches its views in a ViewHolder on the tag, or reuses a
 * recycled row's holder. In both cases it then rebinds every field and replaces every click
 * listener, so nothing from the row's previous item remains. Taps on the avatar, like area,
 * details layout and percent text go to four optional listeners, each checked for null. UpdateLike
 * only sets the model's liked flag.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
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

public class HomeHistoryNewAdapter extends ArrayAdapter<HomeHistoryModel> {
    private Context context;
    private ArrayList<HomeHistoryModel> homeHistoryModels;
    /**
     * Built once in the constructor and shared by every avatar load, instead of being rebuilt per
     * row.
     */
    private Transformation transformation;
    /**
     * Listener fields are public, so the host may set them directly or through the setters; each
     * stays null until set.
     */
    public ExamLikeListener examLikeListener;
    public ViewProfileListener viewProfileListener;
    public ViewTestDetailListener viewTestDetailListener;
  public   AvtarClickListener avtarClickListener;

    /**
     * The list passed in goes both to ArrayAdapter and to homeHistoryModels, which getItem reads
     * from.
     */
    public HomeHistoryNewAdapter(Context context, int resource, ArrayList<HomeHistoryModel> objects) {
        super(context, resource, objects);
        this.context = context;
        this.homeHistoryModels = objects;
        // The builder chain produces a non-oval rounded transformation; with borderWidthDp called
        // twice, the later value is the one passed last to the builder.
        transformation = new RoundedTransformationBuilder()
                .borderWidthDp(5)
                .borderWidthDp(0)
                .oval(false)
                .build();
    }

    /**
     * Exceptions such as an out-of-range position are caught and printed; the row icon only
     * changes when getView runs again for that position.
     */
    public void UpdateLike(int position) {
        try {
            getItem(position).liked = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setExamLikeListener(ExamLikeListener onViewListener) {
        this.examLikeListener = onViewListener;
    }

    public void setViewProfileListener(ViewProfileListener viewListener) {
        this.viewProfileListener = viewListener;
    }

    public void setViewTestDetailListener(ViewTestDetailListener viewListener) {
        this.viewTestDetailListener = viewListener;
    }


    public void setAvtarClickListener(AvtarClickListener onViewListener) {
        this.avtarClickListener = onViewListener;
    }
    @Override
    public int getItemViewType(int position) {
        return getCount();
    }

    @Override
    public HomeHistoryModel getItem(int position) {
        // Indexes the constructor's list directly; an invalid position throws
        // IndexOutOfBoundsException.
        return homeHistoryModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids carry no per-item information.
        return 0;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View itemconverview, @NonNull ViewGroup parent) {

        final HomeHistoryModel homeHistoryModel = getItem(position);
        final ViewHolder viewHolder;

        // A null convert view means no recycled row, so the layout is inflated and each child view
        // is looked up once.
        if (itemconverview == null) {
            viewHolder = new ViewHolder();

            itemconverview = LayoutInflater.from(context).inflate(R.layout.lastnewsampledesighome, null, false);
            viewHolder.layout_details = itemconverview.findViewById(R.id.layout_details);
            viewHolder.like_layout = itemconverview.findViewById(R.id.like_layout);

            viewHolder.txt_avtar = itemconverview.findViewById(R.id.txt_avtar);

            viewHolder.txt_full_name = itemconverview.findViewById(R.id.txt_full_name);
            viewHolder.txt_city = itemconverview.findViewById(R.id.txt_city);
            viewHolder.lbl_subject = itemconverview.findViewById(R.id.lbl_subject);
            viewHolder.txt_subject = itemconverview.findViewById(R.id.txt_subject);
            viewHolder.lbl_chapter = itemconverview.findViewById(R.id.lbl_chapter);
            viewHolder.txt_chapter = itemconverview.findViewById(R.id.txt_chapter);
            viewHolder.btn_like = itemconverview.findViewById(R.id.btn_like);
            viewHolder.txt_likes = itemconverview.findViewById(R.id.txt_likes);
            viewHolder.txt_rank_no = itemconverview.findViewById(R.id.txt_rank_no);
            viewHolder.txt_level = itemconverview.findViewById(R.id.txt_level);
            viewHolder.txt_time_ago = itemconverview.findViewById(R.id.txt_time_ago);
            viewHolder.lbl_seperator = itemconverview.findViewById(R.id.lbl_seperator);
            viewHolder.lbl_score = itemconverview.findViewById(R.id.lbl_score);
            viewHolder.txt_progress = itemconverview.findViewById(R.id.txt_progress);
            viewHolder.txt_percent = itemconverview.findViewById(R.id.txt_percent);
            viewHolder.obtainmarks = itemconverview.findViewById(R.id.obtainmarks);
            viewHolder.totalmarks = itemconverview.findViewById(R.id.totalmarks);
            // Typefaces come from static fields on Utilities; any exception is printed and the
            // affected views keep their default typeface.
            try {

                viewHolder.txt_full_name.setTypeface(Utilities.HelveticaSemiBold);
                viewHolder.txt_city.setTypeface(Utilities.HelveticaRoman);
                viewHolder.lbl_subject.setTypeface(Utilities.HelveticaRoman);
                viewHolder.txt_subject.setTypeface(Utilities.HelveticaRoman);
                viewHolder.lbl_chapter.setTypeface(Utilities.HelveticaRoman);
                viewHolder.txt_chapter.setTypeface(Utilities.HelveticaRoman);
                viewHolder.txt_likes.setTypeface(Utilities.HelveticaRoman);
                viewHolder.txt_rank_no.setTypeface(Utilities.HelveticaRoman);
                viewHolder.txt_level.setTypeface(Utilities.HelveticaRoman);
                viewHolder.txt_time_ago.setTypeface(Utilities.HelveticaRoman);
                viewHolder.lbl_seperator.setTypeface(Utilities.HelveticaSemiBold);
                viewHolder.lbl_score.setTypeface(Utilities.HelveticaSemiBold);
                viewHolder.txt_percent.setTypeface(Utilities.HelveticaRoman);
                viewHolder.obtainmarks.setTypeface(Utilities.HelveticaSemiBold);
                viewHolder.totalmarks.setTypeface(Utilities.HelveticaSemiBold);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The holder is stored as the tag so the recycled branch can fetch it without
            // findViewById.
            itemconverview.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) itemconverview.getTag();
        }


        // Only avatar strings longer than one character are loaded; otherwise the pending load is
        // cancelled so an older item's image cannot land on this recycled row, and icons34 is
        // shown.
        if (homeHistoryModel.avtar != null && homeHistoryModel.avtar.length() > 1) {
            Picasso.with(context)
                    .load(Uri.parse(homeHistoryModel.avtar))
                    .transform(transformation)
                    .into(viewHolder.txt_avtar);

        } else {
            Picasso.with(context).cancelRequest(viewHolder.txt_avtar);
            viewHolder.txt_avtar.setImageDrawable(context.getResources().getDrawable(R.drawable.icons34));
        }


        viewHolder.txt_full_name.setText(homeHistoryModel.full_name);
        viewHolder.txt_city.setText(homeHistoryModel.city);
        viewHolder.txt_subject.setText(homeHistoryModel.subject);
        viewHolder.txt_chapter.setText(homeHistoryModel.test_name);
        viewHolder.txt_likes.setText(String.valueOf(homeHistoryModel.likes));
        // Positive ranks get a hash prefix, e.g. 7 shows "#7"; a rank of 0 or below shows "N/A".
        viewHolder.txt_rank_no.setText(homeHistoryModel.user_rank > 0 ? "#" + String.valueOf(homeHistoryModel.user_rank) : "N/A");
        // Only what Utilities.extractDigitsFromString returns from level_name is shown.
        viewHolder.txt_level.setText(Utilities.extractDigitsFromString(homeHistoryModel.level_name));
        viewHolder.txt_time_ago.setText(homeHistoryModel.time_text);
        viewHolder.obtainmarks.setText(Utilities.formatNumber(homeHistoryModel.obtained_mark));
        viewHolder.totalmarks.setText(Utilities.formatFloat(homeHistoryModel.total_mark));


        // The progress ring's maximum is total and its value is given, so it fills in proportion
        // to given out of total.
        viewHolder.txt_progress.setMaximum(homeHistoryModel.total);
        viewHolder.txt_progress.setProgress(homeHistoryModel.given);


        // Percent stays 0 unless both total and given are positive, which also avoids dividing by
        // zero; e.g. given 7 of total 20 gives 35.0 and shows "35%".
        float percent = 0;
        if (homeHistoryModel.total > 0 && homeHistoryModel.given > 0) {
            percent = (homeHistoryModel.given / (float) homeHistoryModel.total) * 100;
        }

        // The int cast truncates, so given 2 of total 3 (66.67) shows "66%".
        viewHolder.txt_percent.setText(String.valueOf((int) percent) + "%");


        // Listeners are replaced on every bind, whether the row is new or recycled, so each
        // captures the current item and position.
        viewHolder.txt_avtar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (avtarClickListener != null) {
                    avtarClickListener.onAvtarClick(homeHistoryModel, position);
                }
            }
        });
        // Only the icon depends on liked; the like_layout listener below is attached in both
        // cases, so a liked row still forwards taps.
        if (homeHistoryModel.liked) {
            viewHolder.btn_like.setImageDrawable(context.getResources().getDrawable(R.drawable.liked_icon));
        } else {
            viewHolder.btn_like.setImageDrawable(context.getResources().getDrawable(R.drawable.like_icon));

        }
        viewHolder.like_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (examLikeListener != null) {
                    examLikeListener.onExamLikeClick(homeHistoryModel, position);
                }
            }
        });


        viewHolder.layout_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewProfileListener != null) {
                    viewProfileListener.onViewProfile(homeHistoryModel);
                }
            }
        });


        // Passes this row's ViewHolder with its item, so the listener can reach the row's public
        // txt_percent view.
        viewHolder.txt_percent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(viewTestDetailListener!=null)
                {
                    viewTestDetailListener.onViewTestDetail(viewHolder,homeHistoryModel);
                }
            }
        });

        return itemconverview;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    public interface ExamLikeListener {
        void onExamLikeClick(HomeHistoryModel homeHistoryModel, int position);
    }

    public interface ViewProfileListener {
        void onViewProfile(HomeHistoryModel homeHistoryModel);
    }
    /**
     * Exposes the ViewHolder type, which is why ViewHolder and its txt_percent field are public.
     */
    public interface ViewTestDetailListener {
        void onViewTestDetail(ViewHolder viewHolder,HomeHistoryModel homeModel);
    }
    public interface AvtarClickListener {
        void onAvtarClick(HomeHistoryModel homeHistoryModel, int position);
    }
    /**
     * Per-row cache of child views; every field is private except txt_percent, the only one a
     * ViewTestDetailListener can use.
     */
    public class ViewHolder {
        private RoundedImageView txt_avtar;
        private TextView txt_full_name, txt_city, lbl_subject, txt_subject, lbl_chapter, txt_chapter, txt_likes, txt_rank_no,
                txt_level, txt_time_ago, lbl_seperator, lbl_score,obtainmarks,totalmarks;
        public TextView txt_percent;
        private LinearLayout layout_details, like_layout;
        private ImageView btn_like;
        private CircularProgressBar txt_progress;

    }
}
