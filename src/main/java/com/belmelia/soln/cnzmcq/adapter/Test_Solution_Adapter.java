/*
 * Feeds a ViewPager with one solution page per question, passing each page the exam id, its
 * question model and its index. The page count follows the list's size.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.belmelia.soln.cnzmcq.fragment.SolutionQueFragment;
import com.belmelia.soln.cnzmcq.model.SolutionQueModel;

import java.util.ArrayList;

public class Test_Solution_Adapter extends FragmentPagerAdapter {
    private Context context;
    private ArrayList<SolutionQueModel> solutionQueModels;
    private String exam_id;

    public Test_Solution_Adapter(Context context, FragmentManager fm, String exam_id, ArrayList<SolutionQueModel> solutionQueModels) {

        super(fm);
        this.context = context;
        this.exam_id = exam_id;
        this.solutionQueModels = solutionQueModels;

    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment exists yet for the position;
        // created pages are kept by the fragment manager.
        return SolutionQueFragment.newInstance(context, exam_id, solutionQueModels.get(position), position);
    }

    @Override
    public int getCount() {
        return solutionQueModels.size();
    }
}
