/*
 * Hosts the signed-in home screen: a six-page tabbed pager, a navigation drawer, an action-bar
 * counter of online users and a notification badge. onCreate first sends users without a stored
 * login to LoginActivity and stops. Otherwise it starts the MyStatus service if needed and may
 * trigger an update check. It then builds the drawer, pager and tabs, and registers three local
 * broadcast receivers that onDestroy unregisters. The receivers reload the fragments, redraw the
 * badge or refresh the online count, all from values the adapter, the menu item and preferences
 * hold.
 */
package com.belmelia.soln.cnzmcq.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belmelia.soln.cnzmcq.LoginActivity;
import com.belmelia.soln.cnzmcq.R;
import com.belmelia.soln.cnzmcq.fragment.HomeNewFragment;
import com.belmelia.soln.cnzmcq.fragment.LeaderFragment;
import com.belmelia.soln.cnzmcq.fragment.ProfileFragment;
import com.belmelia.soln.cnzmcq.fragment.StatisticsNewFragment;
import com.belmelia.soln.cnzmcq.fragment.TestSeriesFragment;
import com.belmelia.soln.cnzmcq.fragment.TestsFragment;
import com.belmelia.soln.cnzmcq.model.AppOpenModel;
import com.belmelia.soln.cnzmcq.model.LoginModel;
import com.belmelia.soln.cnzmcq.other.CheckUpdate;
import com.belmelia.soln.cnzmcq.other.CustomToast;
import com.belmelia.soln.cnzmcq.other.NavDrawer;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.belmelia.soln.cnzmcq.service.MyStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements CheckUpdate.ICheckUpdate so an update check started here can report back through
 * OnUpdateFound.
 */
public class DashboardActivity extends AppCompatActivity implements CheckUpdate.ICheckUpdate
{
    private Context context;
    private Activity activity;
    private LoginModel loginModel;

    private DrawerLayout drawer;
    private NavDrawer drawerTest;
    private ActionBarDrawerToggle toggle;

    private TabLayout home_tablayout;
    private ViewPager home_viewpager;
    /**
     * When true, a back press on a root page asks for confirmation through ShowConfirm instead of
     * closing at once.
     */
    private boolean confirmExit = true;
    /**
     * Notifications action item, set only in onCreateOptionsMenu; it stays null until the menu is
     * built, which is why the push receiver checks it before redrawing the icon.
     */
    private MenuItem menuItem2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        context = this;
        activity = this;

        // A null model means no stored login: the task is cleared, LoginActivity starts, and the
        // early return skips all the UI setup below.
        loginModel = PreferenceHelper.isLogin(context);
        if (loginModel == null)
        {
            Intent i = new Intent(context, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
            return;
        }

        // should be checked whether my service is running or not.
        try
        {
            // Starts MyStatus only when it is not already running; any failure is printed and the
            // dashboard still loads.
            boolean isRunning = Utilities.isMyServiceRunning(MyStatus.class, context);
            if (!isRunning)
            {
                Intent i = new Intent(context, MyStatus.class);
                context.startService(i);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // read today's app usage and check for an update when the open count allows it.
        try
        {
            AppOpenModel appOpenModel = null;
            Gson gson = new Gson();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // The sentinel default tells "never stored" apart from a stored JSON string, and in
            // that case no update check runs.
            String objAppOpenModel = sp.getString(PreferenceHelper.TODAY_APP_USAGE, "defaultStringIfNothingFound");
            if (!objAppOpenModel.equalsIgnoreCase("defaultStringIfNothingFound"))
            {
                try
                {
                    // Unparseable JSON is treated like missing data, so the update check is
                    // skipped rather than crashing onCreate.
                    appOpenModel = gson.fromJson(objAppOpenModel, AppOpenModel.class);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    appOpenModel = null;
                }
            }

            // The check runs only when the stored count is a multiple of 3: a count of 0, 3 or 6
            // passes, while 4 skips it.
            if (appOpenModel != null && (appOpenModel.count % 3 == 0 || appOpenModel.count == 0))
            {
                // The count is reset and written back with a synchronous commit before the check
                // is started.
                appOpenModel.count = 0;
                objAppOpenModel = gson.toJson(appOpenModel);
                SharedPreferences.Editor spref = PreferenceManager.getDefaultSharedPreferences(context).edit();
                spref.putString(PreferenceHelper.TODAY_APP_USAGE, objAppOpenModel).commit();

                // The object is never used after construction; the activity is passed as its
                // ICheckUpdate callback, whose method is OnUpdateFound below.
                @SuppressWarnings("unused")
                CheckUpdate cu = new CheckUpdate(context, this);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        DrawerAction();

        home_viewpager = (ViewPager) findViewById(R.id.fixture_viewPager);
        setUpViewPager(home_viewpager);

        home_tablayout = (TabLayout) findViewById(R.id.fixture_tablayout);
        home_tablayout.setupWithViewPager(home_viewpager);

        // Forces the first page, Home, to be the selected tab when the screen opens.
        home_tablayout.getTabAt(0).select();
        home_tablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Moves the pager to the tapped tab's index, which matches the adapter order set
                // in setUpViewPager.
                home_viewpager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTStd-Md.otf");
        // The TabLayout's first child holds one view group per tab; every TextView inside each of
        // them gets the custom font. The null checks stop the loops if the layout lacks these
        // children.
        ViewGroup viewGroup = (ViewGroup) home_tablayout.getChildAt(0);
        for (int i = 0; viewGroup != null && i < viewGroup.getChildCount(); i++)
        {
            ViewGroup vg = (ViewGroup) viewGroup.getChildAt(i);
            for (int j = 0; vg != null && j < vg.getChildCount(); j++)
            {
                View tabChild = vg.getChildAt(j);
                if (tabChild instanceof TextView)
                {
                    ((TextView) tabChild).setTypeface(typeface);
                }
            }
        }

        // Each receiver filters on its own action string; all three are unregistered in onDestroy
        // so they do not outlive the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.belmelia.soln.cnzmcq.ProfileLevelChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("com.belmelia.soln.cnzmcq.pushNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mActiveUserOnline, new IntentFilter("com.belmelia.soln.cnzmcq.ActiveOnlineChanged"));
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActiveUserOnline);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menuItem2 = menu.findItem(R.id.action_notifications);
        // The badge shows the stored push count; mRegistrationBroadcastReceiver later replaces the
        // icon when a new count arrives.
        long count = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.PUSH_NOTIFICATION_COUNT);
        menuItem2.setIcon(Utilities.convertLayoutToImage(context, count));
        return true;
    }

    /**
     * Shared by setUpViewPager, onBackPressed and mMessageReceiver, which look up fragments by
     * position through it.
     */
    private ViewpagerAdapter adapter;
    /**
     * Action-bar TextView filled by DrawerAction and updated by mActiveUserOnline.
     */
    private TextView active_online_user;
    private View onlineView;

    private void setUpViewPager(ViewPager viewPager)
    {
        // The order of addFragment calls fixes the tab order: Home at 0, then Tests, Statistics,
        // Leaderboard, Test Series and Profile at 5.
        adapter = new ViewpagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new HomeNewFragment(), "Home");
        adapter.addFragment(new TestsFragment(), "Tests");
        adapter.addFragment(new StatisticsNewFragment(), "Statistics");
        adapter.addFragment(new LeaderFragment(), "Leaderboard");
        adapter.addFragment(new TestSeriesFragment(), "Test Series");
        adapter.addFragment(new ProfileFragment(), "Profile");

        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // With six pages, a limit of 5 keeps every fragment alive from any position, so the reload
        // broadcast can reach all of them.
        viewPager.setOffscreenPageLimit(5);
    }

    /**
     * Holds the fragment instances and tab titles in two parallel lists; index i of each belongs
     * to the same page.
     */
    private class ViewpagerAdapter extends FragmentPagerAdapter
    {
        public ViewpagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        private List<Fragment> fragmentllist = new ArrayList<>();
        private List<String> fragmenttitel = new ArrayList<>();

        @Override
        public Fragment getItem(int position)
        {

            return fragmentllist.get(position);
        }

        @Override
        public int getCount()
        {
            return fragmentllist.size();
        }

        /**
         * Appends to both lists together, which keeps getItem and getPageTitle aligned for the
         * same position.
         */
        public void addFragment(Fragment fragment, String title)
        {
            fragmentllist.add(fragment);
            fragmenttitel.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return fragmenttitel.get(position);
        }

        /**
         * Returning POSITION_NONE makes the ViewPager treat every page as changed on
         * notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }
    }

    private void DrawerAction()
    {
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle links the drawer to the action bar's home button; syncState aligns its
        // indicator with the drawer's current state.
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.open, R.string.close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // Inflates the custom action-bar view that shows the online-user count, seeded from the
        // ONLINE_ACTIVE_COUNT preference.
        onlineView = getLayoutInflater().inflate(R.layout.active_online_layout, null);

        active_online_user = (TextView) onlineView.findViewById(R.id.active_online_user);

        long active_user = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT);
        active_online_user.setText(String.valueOf(active_user));

        //assign the view to the actionbar
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        getSupportActionBar().setCustomView(onlineView, params);

        // Sets up the drawer's menu contents on the same DrawerLayout the toggle controls.
        drawerTest = new NavDrawer(this, context, drawer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.action_notifications:

                // Opens the notifications screen only with a connection; otherwise a no-internet
                // toast appears.
                if (PreferenceHelper.isOnline(context))
                {
                    Intent i = new Intent(context, NotificationsActivity.class);
                    startActivity(i);
                }
                else
                {
                    CustomToast.Make(context, PreferenceHelper.NO_INTERNET);
                }
                break;
        }

        // Also reached after the notifications case breaks; the toggle consumes home-button
        // presses to open or close the drawer.
        if (toggle.onOptionsItemSelected(item))
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void OnUpdateFound(final String appPackageName)
    {
        // The dialog cannot be cancelled, so it closes only through its Ok button.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage("Update latest app from play store.");
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("  Ok  ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try
                {
                    // Tries the store app's market URI first; if no activity handles it, the web
                    // store page for the same package opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                }
                catch (ActivityNotFoundException anfe)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        AlertDialog mAlertDialog = alertDialog.create();
        mAlertDialog.show();
        // The button is read after show() because an AlertDialog creates its buttons only when
        // shown.
        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
    }

    @Override
    public void onBackPressed()
    {
        // An open drawer takes the first back press and closes, without exiting or asking.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }

        try
        {
            int position = home_viewpager.getCurrentItem();
            // On the Leaderboard page with text in its search box, back reloads the leaderboard
            // instead of leaving; an empty box falls through to the exit logic.
            if (adapter.getItem(position) instanceof LeaderFragment)
            {
                LeaderFragment leaderFragment = (LeaderFragment) adapter.getItem(position);
                String search_text = leaderFragment.txt_search.getText().toString();
                if (search_text.length() > 0)
                {
                    leaderFragment.ReloadOnBack();
                }
                else if (confirmExit)
                {
                    ShowConfirm();
                }
                else
                {
                    super.onBackPressed();
                }
            }
            else if (confirmExit)
            {
                ShowConfirm();
            }
            else
            {
                super.onBackPressed();
            }
        }
        catch (Exception ex)
        {
            // Any failure above, such as a missing search field, still ends in the normal
            // confirm-or-exit path, so back never stops working.
            ex.printStackTrace();

            if (confirmExit)
            {
                ShowConfirm();
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    private void ShowConfirm()
    {
        // The labels are swapped against the button roles: "Yes" is the negative button and exits,
        // "No" is the positive one and only dismisses.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage("Are you sure to exit ?");
        alertDialog.setCancelable(true);
        alertDialog.setNegativeButton(" Yes ", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                BackPressed();
            }
        });
        alertDialog.setPositiveButton(" No ", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        AlertDialog mAlertDialog = alertDialog.create();
        mAlertDialog.show();
        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#37367C"));
        mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#37367C"));
    }

    /**
     * Calls the superclass directly, because calling onBackPressed here would run the override
     * again and show the dialog once more.
     */
    private void BackPressed()
    {
        super.onBackPressed();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // On a profile-level change while online, every page in the adapter is reloaded, each
            // through its own type's Reload method.
            if (action.equalsIgnoreCase("com.belmelia.soln.cnzmcq.ProfileLevelChanged") && PreferenceHelper.isOnline(context))
            {
                for (int i = 0; i < adapter.getCount(); i++)
                {
                    if (adapter.getItem(i) instanceof HomeNewFragment)
                    {
                        HomeNewFragment homeFragment = (HomeNewFragment) adapter.getItem(i);
                        homeFragment.Reload();
                    }

                    if (adapter.getItem(i) instanceof TestsFragment)
                    {
                        TestsFragment testsFragment = (TestsFragment) adapter.getItem(i);
                        testsFragment.Reload();
                    }

                    if (adapter.getItem(i) instanceof StatisticsNewFragment)
                    {
                        StatisticsNewFragment statisticsFragment = (StatisticsNewFragment) adapter.getItem(i);
                        statisticsFragment.Reload();
                    }

                    if (adapter.getItem(i) instanceof LeaderFragment)
                    {
                        LeaderFragment leaderFragment = (LeaderFragment) adapter.getItem(i);
                        leaderFragment.Reload();
                    }

                    if (adapter.getItem(i) instanceof TestSeriesFragment)
                    {
                        TestSeriesFragment testSeriesFragment = (TestSeriesFragment) adapter.getItem(i);
                        testSeriesFragment.Reload();
                    }

                    if (adapter.getItem(i) instanceof ProfileFragment)
                    {
                        ProfileFragment profileFragment = (ProfileFragment) adapter.getItem(i);
                        profileFragment.Reload();
                    }
                }
            }
        }
    };

    private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals("com.belmelia.soln.cnzmcq.pushNotification") && intent.getExtras() != null)
            {
                // The new badge count comes from the "count" extra, defaulting to 0 when that key
                // is absent.
                long count = intent.getLongExtra("count", 0);
                if (menuItem2 != null)
                {
                    menuItem2.setIcon(Utilities.convertLayoutToImage(context, count));
                }
            }
        }
    };

    private BroadcastReceiver mActiveUserOnline = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals("com.belmelia.soln.cnzmcq.ActiveOnlineChanged") && intent.getExtras() != null)
            {
                // Extras only gate the update; the displayed number is read from preferences, not
                // from the intent.
                long count = PreferenceHelper.getLongPreferenceValue(context, PreferenceHelper.ONLINE_ACTIVE_COUNT);
                if (active_online_user != null)
                {
                    active_online_user.setText(String.valueOf(count));
                }
            }
        }
    };
}
