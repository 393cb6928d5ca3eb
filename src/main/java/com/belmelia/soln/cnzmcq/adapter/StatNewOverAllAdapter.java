/*
 * Builds one StatOverAllFragment page per StatOverAllModel and keeps the tag of every page it
 * attaches, so getFragment can return the live fragment for a position. instantiateItem fills
 * mFragmentTags, and getFragment looks the tag up in the same FragmentManager given to the
 * constructor. getItemPosition reports every page as changed, so each notifyDataSetChanged makes
 * the pager run instantiateItem again and overwrite the stored tags.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.belmelia.soln.cnzmcq.fragment.StatOverAllFragment;
import com.belmelia.soln.cnzmcq.model.StatOverAllModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StatNewOverAllAdapter extends FragmentPagerAdapter {
    private Context context;
    private ArrayList<StatOverAllModel> overAllModels;
    private FragmentManager mFragmentManager;
    /**
     * Maps a position to its fragment tag; a position appears here only after its page has been
     * instantiated.
     */
    private Map<Integer, String> mFragmentTags;

    public StatNewOverAllAdapter(Context context, FragmentManager fm, ArrayList<StatOverAllModel> overAllModels) {
        super(fm);
        this.context = context;
        this.overAllModels = overAllModels;
        mFragmentManager = fm;
        mFragmentTags = new HashMap<Integer, String>();
    }

    @Override
    public Fragment getItem(int pos) {
        return StatOverAllFragment.newInstance(context, overAllModels.get(pos));
    }

    @Override
    public int getCount() {
        return overAllModels.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj = super.instantiateItem(container, position);
        if (obj instanceof StatOverAllFragment) {
            String tag = ((StatOverAllFragment) obj).getTag();
            mFragmentTags.put(position, tag);
        }
        return obj;
    }

    public StatOverAllFragment getFragment(int position) {
        // Null for a position never instantiated; a stored tag can also find nothing once the
        // manager no longer holds that fragment.
        String tag = mFragmentTags.get(position);
        if (tag == null)
            return null;
        return (StatOverAllFragment) mFragmentManager.findFragmentByTag(tag);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
