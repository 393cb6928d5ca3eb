/*
 * Supplies one StatSubjectNewFragment page per StatSubjectsMstModel and records the tag under
 * which each page is attached, letting getFragment return the live fragment at a position.
 * instantiateItem writes position-to-tag pairs into mFragmentTags, and getFragment resolves them
 * through the FragmentManager passed in. Because getItemPosition answers POSITION_NONE for every
 * page, a notifyDataSetChanged re-runs instantiateItem for the pages the pager holds and rewrites
 * their tags.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.belmelia.soln.cnzmcq.fragment.StatSubjectNewFragment;
import com.belmelia.soln.cnzmcq.model.StatSubjectsMstModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StatNewSubjectAdapter extends FragmentPagerAdapter {
    private Context context;
    private ArrayList<StatSubjectsMstModel> subjectMsts;
    private FragmentManager mFragmentManager;
    private Map<Integer, String> mFragmentTags;

    public StatNewSubjectAdapter(Context context, FragmentManager fm, ArrayList<StatSubjectsMstModel> subjectMsts) {
        super(fm);
        this.context = context;
        this.subjectMsts = subjectMsts;
        mFragmentManager = fm;
        mFragmentTags = new HashMap<Integer, String>();
    }

    @Override
    public Fragment getItem(int pos) {
        // The base class calls this only when no fragment exists yet under the tag for pos.
        return StatSubjectNewFragment.newInstance(context, subjectMsts.get(pos));
    }

    @Override
    public int getCount() {
        return subjectMsts.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj = super.instantiateItem(container, position);
        if (obj instanceof StatSubjectNewFragment) {
            String tag = ((StatSubjectNewFragment) obj).getTag();
            mFragmentTags.put(position, tag);
        }
        return obj;
    }

    public StatSubjectNewFragment getFragment(int position) {
        // Returns null until the page at this position has been instantiated at least once.
        String tag = mFragmentTags.get(position);
        if (tag == null)
            return null;
        return (StatSubjectNewFragment) mFragmentManager.findFragmentByTag(tag);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
