/*
 * Shows two tabs, Bookmarks and Tests, in a ViewPager below a toolbar. The toolbar shows an
 * online-user count and a notifications icon built from a stored count. onCreate sends the user to
 * LoginActivity when PreferenceHelper.isLogin returns null. Otherwise it builds the toolbar and
 * pages, then registers two local broadcast receivers that refresh those counts; onDestroy
 * unregisters both. The static recheckOnResume flag, once set, makes the next onResume reload the
 * bookmarks page if the device is online.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.fragment.BookmarksFragment;
import com.belmelia.soln.cnzmcq.fragment.HistoryFragment;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.ActivityHandler;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;
import java.util.List;

public class HistoryNewActivity extends AppCompatActivity {
    private Context context;
    private Activity activity;
    private TabLayout history_tablayout;
    private ViewPager history_viewpager;
    private ViewpagerAdapter adapter;
    private boolean isLoading = false;
    /**
     * Static, so any code can set it without a reference to this activity; onResume clears it
     * before acting.
     */
    public static boolean recheckOnResume = false;
    private LoginModel loginModel;
    private ActionBarDrawerToggle toggle;
    /**
     * Stays null until onCreateOptionsMenu runs, so the notification receiver checks it before
     * setting the icon.
     */
    private MenuItem menuItem2;
    private View onlineView;
    private TextView active_online_user;
    private boolean isFirstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_new);

        context = HistoryNewActivity.this;
        activity = HistoryNewActivity.this;
        ActivityHandler.removeActivity("HistoryNewActivity");
        ActivityHandler.addActivities("HistoryNewActivity", this);

        // A null result means no stored login; the early return skips toolbar, adapter and
        // receiver setup entirely.
        loginModel = PreferenceHelper.isLogin(context);
        if (loginModel == null) {
            Intent loginActivity = new Intent(context, LoginActivity.class);
            // CLEAR_TASK together with NEW_TASK clears the existing task, so Back from the login
            // screen cannot return here.
            loginActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loginActivity);
            finish();
            return;
        }

        DrawerAction();

        history_viewpager = (ViewPager) findViewById(R.id.viewPager);
        history_tablayout = (TabLayout) findViewById(R.id.tab_layout);

        adapter = new ViewpagerAdapter(getSupportFragmentManager());
        // Insertion order sets page order: Bookmarks is position 0 and Tests is position 1, and
        // the titles list stays index-aligned with the fragments.
        adapter.addFragment(new BookmarksFragment(), "Bookmarks");
        adapter.addFragment(new HistoryFragment(), "Tests");

        history_viewpager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // setupWithViewPager builds one tab per adapter page, taking each title from getPageTitle.
        history_tablayout.setupWithViewPager(history_viewpager);


        history_tablayout.getTabAt(0).select();

        // The TabLayout's first child holds one view per tab; the nested loop walks each tab's
        // children and applies the typeface to every TextView it finds. The null checks make the
        // loop a no-op if that layout is missing.
        ViewGroup vg = (ViewGroup) history_tablayout.getChildAt(0);
        for (int j = 0; vg != null && j < vg.getChildCount(); j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            for (int i = 0; vgTab != null && i < vgTab.getChildCount(); i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(Utilities.HelveticaSemiBold);
                }
            }
        }

        // Both registrations happen only after the login check passes; onDestroy removes them.
        LocalBroadcastManager.getInstance(this).registerReceiver(mActiveUserOnline,
                new IntentFilter("com.belmelia.soln.cnzmcq.ActiveOnlineChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("com.belmelia.soln.cnzmcq.pushNotification"));
    }

    /**
     * Sets the toolbar as the action bar with an up button, and puts a custom view showing the
     * stored online-active count in it.
     */
    private void DrawerAction() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // Inflated without a parent, so its size comes from the WRAP_CONTENT params passed to
        // setCustomView below.
        onlineView = getLayoutInflater().inflate(R.layout.active_online_layout, null);
        active_online_user = (TextView) onlineView.findViewById(R.id.active_online_user);
        long count =
                PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT);
        active_online_user.setText(String.valueOf(count));
        ActionBar.LayoutParams params =
                new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        getSupportActionBar().setCustomView(onlineView, params);
    }

    private class ViewpagerAdapter extends FragmentPagerAdapter {
        /**
         * Kept parallel to fragmenttitel: addFragment appends to both, so index i in one matches
         * index i in the other.
         */
        private List<Fragment> fragmentllist = new ArrayList<Fragment>();
        private List<String> fragmenttitel = new ArrayList<String>();

        public ViewpagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same stored instance each time, which lets onResume find and call into
            // the live BookmarksFragment.
            return fragmentllist.get(position);
        }

        @Override
        public int getCount() {
            return fragmentllist.size();
        }


        public void addFragment(Fragment fragment, String titel) {
            fragmentllist.add(fragment);
            fragmenttitel.add(titel);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmenttitel.get(position);
        }

        /*Important: override this method and return POSITION_NONE*/
        @Override
        public int getItemPosition(Object object) {
            // Reports every page as changed, so notifyDataSetChanged makes the ViewPager destroy
            // and re-instantiate its pages rather than keep their cached positions.
            return POSITION_NONE;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the connectivity check, so when offline the toast shows and
        // no reload is retried on later resumes.
        if (recheckOnResume) {
            recheckOnResume = false;
            if (PreferenceHelper.isOnline(context)) {
                // Stops at the first BookmarksFragment; with the pages added in onCreate that is
                // position 0.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getItem(i) instanceof BookmarksFragment) {
                        BookmarksFragment fragment = (BookmarksFragment) adapter.getItem(i);
                        fragment.Reload();
                        break;
                    }
                }

            } else {
                CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
            }
        }
    }

    // create an action bar button
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept in a field so the push-notification receiver can later replace the icon with a new
        // count.
        menuItem2 = menu.findItem(R.id.action_notifications);
        long count = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.PUSH_NOTIFICATION_COUNT);
        // The icon is an image built from the stored count, for example 3 unread notifications.
        menuItem2.setIcon(Utilities.convertLayoutToImage(context, count));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns true at once, unlike the notifications case, which breaks and falls
                // through to the superclass.
                onBackPressed();
                return true;
            case R.id.action_notifications:
                if (PreferenceHelper.isOnline(context))
                    startActivity(new Intent(context, NotificationsActivity.class));
                else
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The explicit finish ends the activity even if super.onBackPressed did not close it.
        finish();

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActiveUserOnline);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the count carried in the broadcast's "count" extra, defaulting to 0; nothing
            // happens when the intent has no extras bundle at all.
            if (intent.getAction().equals("com.belmelia.soln.cnzmcq.pushNotification")) {
                Bundle b = intent.getExtras();
                if (b != null) {
                    long count = intent.getLongExtra("count", 0);
                    // The menu may not be built yet when a broadcast arrives, so the update is
                    // skipped until then.
                    if (menuItem2 != null)
                        menuItem2.setIcon(Utilities.convertLayoutToImage(context, count));
                }
            }
        }
    };

    private BroadcastReceiver mActiveUserOnline = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlike the notification receiver, this one ignores the extras' contents and re-reads
            // the count from preferences; the extras only need to be non-null.
            if (intent.getAction().equals("com.belmelia.soln.cnzmcq.ActiveOnlineChanged")) {
                Bundle b = intent.getExtras();
                if (b != null) {
                    long count =
                            PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT);
                    // Null only if the toolbar was never set up, which happens when onCreate
                    // returns early for a missing login.
                    if (active_online_user != null)
                        active_online_user.setText(String.valueOf(count));
                }
            }
        }
    };
}
