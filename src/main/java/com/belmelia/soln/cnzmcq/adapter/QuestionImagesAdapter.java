/*
 * Pager adapter that turns each url in the given list into its own zoomable image page, loaded by
 * Picasso. A page is inflated when the pager asks for its position and removed from the container
 * when the pager drops it.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.other.TouchImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * One zoomable page per image url of a question.
 */
public class QuestionImagesAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<String> images;

    public QuestionImagesAdapter(Context context, ArrayList<String> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key returned by instantiateItem, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_que_image, container, false);
        TouchImageView que_image = (TouchImageView) view.findViewById(R.id.que_image);
        Picasso.with(context).load(Uri.parse(images.get(position))).into(que_image);
        // The pager expects instantiateItem to attach the page itself; without this line the page
        // would never appear.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
