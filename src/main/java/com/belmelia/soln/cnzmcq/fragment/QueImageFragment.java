package com.belmelia.soln.cnzmcq.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.other.TouchImageView;
import com.squareup.picasso.Picasso;

/**
 * Shows one image in a TouchImageView. Picasso loads url into it asynchronously.
 */
public class QueImageFragment extends Fragment {

    private Context context;
    private TouchImageView que_image;
    private String url;

    /**
     * context and url come from here, and both are used when the view is created.
     * url is also kept in the arguments so a recreated fragment can restore it.
     */
    public static Fragment newInstance(Context context, String url) {
        QueImageFragment f = new QueImageFragment();
        f.context = context;
        f.url = url;
        Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_que_image, container, false);
        que_image = (TouchImageView)view.findViewById(R.id.que_image);
        if (url == null && getArguments() != null) url = getArguments().getString("url");
        if (context == null) context = getActivity();
        Picasso.with(context).load(Uri.parse(url)).into(que_image);
        return view;
    }
}
