/*
 * Builds one StatSubjectFragment page per stat_subject_mst and keeps the tag of each attached
 * page, so getFragment can return the live fragment for a position. Item ids come from the
 * identity of the subject object rather than its index. getItemPosition marks every page as
 * changed, so after notifyDataSetChanged each held page is instantiated again and its entry in
 * mFragmentTags is overwritten.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.belmelia.soln.cnzmcq.fragment.StatSubjectFragment;
import com.belmelia.soln.cnzmcq.model.stat_subject_mst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StatSubjectAdapter extends FragmentPagerAdapter {
    private Context context;
    private ArrayList<stat_subject_mst> subjectMsts;
    private FragmentManager mFragmentManager;
    private Map<Integer, String> mFragmentTags;

    public StatSubjectAdapter(Context context, FragmentManager fm, ArrayList<stat_subject_mst> subjectMsts) {
        super(fm);
        this.context = context;
        this.subjectMsts = subjectMsts;
        mFragmentManager = fm;
        mFragmentTags = new HashMap<Integer, String>();
    }

    @Override
    public Fragment getItem(int pos) {
        return StatSubjectFragment.newInstance(context,subjectMsts.get(pos));
    }

    @Override
    public int getCount() {
        return subjectMsts.size();
    }

    /**
     * FragmentPagerAdapter forms each fragment's tag from the pager's view id plus this value, so
     * a position now holding a different object gets a fresh fragment from getItem instead of the
     * one stored under the old tag.
     */
    @Override
    public long getItemId(int position) {
        // Tie the fragment tag to the subject object, so a changed list does not reattach old pages.
        return System.identityHashCode(subjectMsts.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj = super.instantiateItem(container, position);
        if (obj instanceof StatSubjectFragment) {
            String tag = ((StatSubjectFragment) obj).getTag();
            mFragmentTags.put(position, tag);
        }
        return obj;
    }

    public StatSubjectFragment getFragment(int position) {
        // Null means the position was never instantiated; findFragmentByTag can also return null
        // when the manager no longer holds that fragment.
        String tag = mFragmentTags.get(position);
        if (tag == null)
            return null;
        return (StatSubjectFragment) mFragmentManager.findFragmentByTag(tag);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
