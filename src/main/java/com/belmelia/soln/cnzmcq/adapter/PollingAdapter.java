/*
 * Pages through a list of polls, one PollFragment per PollingModel, all built with the same
 * LoginModel. The list is held by reference and is public, so outside changes show up on the next
 * refresh. deletePage removes an entry, tells an optional listener, then refreshes the pager.
 * Because getItemPosition returns POSITION_NONE for every page, a refresh rebuilds all pages, so
 * the removed poll's page disappears and later pages shift down.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.belmelia.soln.cnzmcq.fragment.PollFragment;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.model.PollingModel;

import java.util.ArrayList;

public class PollingAdapter extends FragmentStatePagerAdapter {

    public ArrayList<PollingModel> pollingModels;
    PollingRemovedListener pollingRemovedListener;
    private Context context;
    private LoginModel loginModel;

    public PollingAdapter(Context context, FragmentManager mgr, ArrayList<PollingModel> pollingModels, LoginModel loginModel) {
        super(mgr);
        this.context = context;
        this.pollingModels = pollingModels;
        this.loginModel = loginModel;
    }

    public void setPollingRemovedListener(PollingRemovedListener pollingRemovedListener) {
        this.pollingRemovedListener = pollingRemovedListener;
    }

    @Override
    public Fragment getItem(int position) {
        return PollFragment.newInstance(context, pollingModels.get(position), loginModel);
    }

    @Override
    public int getCount() {
        return pollingModels.size();
    }

    /**
     * An out-of-range position throws inside the outer try and is only printed, leaving the list
     * and pager unchanged. The listener runs after removal, so it sees the shorter list, and its
     * own exceptions are caught so the refresh still happens.
     */
    public void deletePage(int position) {
        try {
            pollingModels.remove(position);
            try {
                if (pollingRemovedListener != null) {
                    pollingRemovedListener.onPollingRemovedListener();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public interface PollingRemovedListener {
        void onPollingRemovedListener();
    }

}
