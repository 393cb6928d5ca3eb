/*
 * Supplies one StatCityGrowthFragment page per StatCitySubjectModel, in list order, building each
 * page from the model at its position together with the context given to the constructor.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.belmelia.soln.cnzmcq.fragment.StatCityGrowthFragment;
import com.belmelia.soln.cnzmcq.model.StatCitySubjectModel;

import java.util.ArrayList;

public class StatCityGrowthAdapter extends FragmentPagerAdapter {
    private Context context;
    private ArrayList<StatCitySubjectModel> subjectMsts;

    public StatCityGrowthAdapter(Context context, FragmentManager fm, ArrayList<StatCitySubjectModel> subjectMsts) {
        super(fm);
        this.context = context;
        this.subjectMsts = subjectMsts;
    }

    @Override
    public Fragment getItem(int pos) {
        // The base class calls this only for a position with no fragment attached yet; pos runs
        // from 0 to getCount() - 1.
        return StatCityGrowthFragment.newInstance(context, subjectMsts.get(pos));
    }

    @Override
    public int getCount() {
        return subjectMsts.size();
    }
}
