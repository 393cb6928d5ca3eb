/*
 * Pages through groups of upcoming tests, one page per inner list, building each page's fragment
 * from the outer list the caller passed in and can still reach through the public field.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.belmelia.soln.cnzmcq.fragment.UpcomingFragment;
import com.belmelia.soln.cnzmcq.model.UpcomingTestModel;

import java.util.ArrayList;

public class UpcomingTestNewAdapter extends FragmentStatePagerAdapter {
    private Context context;
    public ArrayList<ArrayList<UpcomingTestModel>> upcomingTestModels;
    public UpcomingTestNewAdapter(Context mContext, FragmentManager fm, ArrayList<ArrayList<UpcomingTestModel>> upcomingTestModels) {
        super(fm);
        context = mContext;
        this.upcomingTestModels = upcomingTestModels;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = UpcomingFragment.newInstance(context, upcomingTestModels.get(position));
        return fragment;
    }

    @Override
    public int getCount() {
        return upcomingTestModels.size();

    }
    /**
     * Returning POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
     * so changes to the shared outer list show up instead of stale fragments.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
    public void deletePage(int position) {

    }
}
