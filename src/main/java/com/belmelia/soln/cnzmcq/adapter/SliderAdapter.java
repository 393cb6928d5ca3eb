/*
 * Supplies a fixed four-page slider. Page 0 gets the test and member counts given to the
 * constructor, and pages 1 to 3 get only the context. getCount returns totalPage, which must stay
 * in step with the switch in getItem.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.belmelia.soln.cnzmcq.fragment.Slider1;
import com.belmelia.soln.cnzmcq.fragment.Slider2;
import com.belmelia.soln.cnzmcq.fragment.Slider3;
import com.belmelia.soln.cnzmcq.fragment.Slider4;

public class SliderAdapter extends FragmentPagerAdapter {

    private Context context;
    private int totalPage = 4;
    private long tests, members;

    public SliderAdapter(Context context, FragmentManager mgr, long tests, long members) {
        super(mgr);
        this.context = context;
        this.tests = tests;
        this.members = members;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return Slider1.newInstance(context, tests, members);
            case 1:
                return Slider2.newInstance(context);
            case 2:
                return Slider3.newInstance(context);
            case 3:
                return Slider4.newInstance(context);
        }
        // Reached only for a position outside cases 0 to 3, which happens if totalPage grows past
        // four. It gives a blank page.
        return new Fragment();
    }

    @Override
    public int getCount() {
        return totalPage;
    }

}
