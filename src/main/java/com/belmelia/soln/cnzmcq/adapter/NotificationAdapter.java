/*
 * Lists notifications with title, age, message, view count, an optional link button, and like and
 * share toggles with their counts. Rows are recycled through a public view holder. Each bind
 * rewrites every field and reattaches the click handlers so they carry this row's model and
 * position. Link clicks pass only the model to an optional listener, while like and share clicks
 * also pass the position and the row's holder, so a listener can change icons and counts on the
 * visible row. The backing list is the caller's object: addNewElements appends and refreshes, and
 * areAllItems empties it without notifying.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.model.NotificationModel;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;

public class NotificationAdapter extends ArrayAdapter<NotificationModel> {

    private Context context;
    ArrayList<NotificationModel> historyModels;

    public NotificationAdapter(Context context, int resourceId,
                          ArrayList<NotificationModel> historyModels) {
        super(context, resourceId, historyModels);
        this.context = context;
        this.historyModels = historyModels;
    }

    @Override
    public int getCount() {
        return this.historyModels.size();
    }

    @Override
    public NotificationModel getItem(int position) {
        return this.historyModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Empties the shared list but sends no change notice, so the view keeps its old rows until a
     * later notify, such as the one in addNewElements.
     */
    public void areAllItems(){
        this.historyModels.clear();
    }

    public void addNewElements(ArrayList<NotificationModel> next_historyModels) {
        this.historyModels.addAll(next_historyModels);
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

    /**
     * Public so that listener implementations outside the adapter can reach the row's views.
     */
    public class ViewHolder {

         TextView txt_title;
         TextView txt_date;
         TextView txt_message;
         Button btn_link;
         TextView txt_view;
         LinearLayout layout_like;
         ImageView btn_like;
         LinearLayout layout_share;
         ImageView btn_share;
         TextView txt_likes;
         TextView txt_shares;
    }

    public interface LinkListener{
        void onLinkListener(NotificationModel model);
    }

    LinkListener linkListener;

    public void setLinkListener(LinkListener linkListener) {
        this.linkListener = linkListener;
    }

    public interface LikeListener{
        void onLikeListener(NotificationModel model,int position,ViewHolder holder);
    }


    LikeListener likeListener;

    public void setLikeListener(LikeListener likeListener) {
        this.likeListener = likeListener;
    }

    public interface ShareListener{
        void onShareListener(NotificationModel model,int position,ViewHolder holder);
    }


    ShareListener shareListener;

    public void setShareListener(ShareListener shareListener) {
        this.shareListener = shareListener;
    }

    /**
     * The annotation marks getView as needing API level N or above for lint; nothing in the body
     * branches on the platform version.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final NotificationModel historyModel = getItem(position);

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.notification_item,
                    null, false);

            holder.txt_title = (TextView)convertView.findViewById(R.id.txt_title);
            holder.txt_date = (TextView)convertView.findViewById(R.id.txt_date);
            holder.txt_message = (TextView)convertView.findViewById(R.id.txt_message);
            holder.btn_link = (Button)convertView.findViewById(R.id.btn_link);
            holder.txt_view = (TextView)convertView.findViewById(R.id.txt_view);

            holder.layout_like = (LinearLayout) convertView.findViewById(R.id.layout_like);
            holder.btn_like = (ImageView)convertView.findViewById(R.id.btn_like);

            holder.layout_share = (LinearLayout) convertView.findViewById(R.id.layout_share);
            holder.btn_share = (ImageView)convertView.findViewById(R.id.btn_share);

            holder.txt_likes = (TextView)convertView.findViewById(R.id.txt_likes);
            holder.txt_shares = (TextView)convertView.findViewById(R.id.txt_shares);

            // Fonts come from the shared Utilities typefaces; a failure is printed and the row
            // keeps its default fonts.
            try {
                holder.txt_title.setTypeface(Utilities.HelveticaSemiBold);
                holder.txt_date.setTypeface(Utilities.HelveticaRoman);
                holder.txt_message.setTypeface(Utilities.HelveticaRoman);
                holder.txt_view.setTypeface(Utilities.HelveticaRoman);
                holder.txt_likes.setTypeface(Utilities.HelveticaRoman);
                holder.txt_shares.setTypeface(Utilities.HelveticaRoman);
                holder.btn_link.setTypeface(Utilities.HelveticaRoman);


            }catch (Exception ex){

                ex.printStackTrace();
            }
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txt_title.setText(historyModel.title);
        // A null or empty title hides the title view so the layout closes up; any other title is
        // shown.
        if (historyModel.title != null && historyModel.title.length() > 0 ){
            holder.txt_title.setVisibility(View.VISIBLE);
        }else{
            holder.txt_title.setVisibility(View.GONE);
        }

        holder.txt_date.setText(historyModel.time_ago);
        holder.txt_message.setText(historyModel.message);
        holder.txt_view.setText(historyModel.views);

        // The link button is hidden when there is no link, but its click handler is still set on
        // every bind.
        if ( historyModel.link != null && historyModel.link.length() > 0){
            holder.btn_link.setVisibility(View.VISIBLE);
        }else{
            holder.btn_link.setVisibility(View.GONE);
        }

        // Reassigned on every bind so that a recycled button reports the current model, not the
        // one it first showed.
        holder.btn_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(linkListener != null){
                    linkListener.onLinkListener(historyModel);
                }
            }
        });

        // The icon is chosen again on each bind because a recycled row can still show the previous
        // notification's state.
        if (historyModel.liked){

            holder.btn_like.setImageDrawable(context.getResources().getDrawable(R.drawable.ntfy_like));
        }else{
            holder.btn_like.setImageDrawable(context.getResources().getDrawable(R.drawable.ntfy_not_like));
        }

        holder.txt_likes.setText(String.valueOf(historyModel.likes));

        // A final copy lets the anonymous listeners capture this row's holder.
        final ViewHolder clickHolder = holder;
        // Like taps are taken on the whole like layout, while share taps below are taken only on
        // the share icon.
        holder.layout_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (likeListener != null){
                    likeListener.onLikeListener(historyModel,position,clickHolder);
                }
            }
        });

        if (historyModel.shared){
            holder.btn_share.setImageDrawable(context.getResources().getDrawable(R.drawable.ntfy_shared));
        }else{
            holder.btn_share.setImageDrawable(context.getResources().getDrawable(R.drawable.ntfy_not_shared));
        }
        holder.txt_shares.setText(String.valueOf(historyModel.shares));

        holder.btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shareListener != null){
                    shareListener.onShareListener(historyModel,position,clickHolder);
                }
            }
        });

        return convertView;
    }
}
