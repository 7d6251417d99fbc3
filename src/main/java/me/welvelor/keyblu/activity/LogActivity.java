/*
 * Log screen with three tabs (log, search and settings) plus a switch whose state is stored under
 * log_end and pushed to the log and search fragments. initData restores the switch, attaches the
 * adapter to the pager and links the tabs to it. The adapter creates each fragment once and stores
 * it, or the one restored in its place, in the activity's fields, so the switch listener can reach
 * the same instances the pager shows.
 */
package me.welvelor.keyblu.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.fragment.LogFragment;
import me.welvelor.keyblu.fragment.PreferenceFragment;
import me.welvelor.keyblu.fragment.SearchFragment;

public class LogActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SwitchCompat sw_log_end;

    private LogFragment logFragment;
    private SearchFragment searchFragment;
    private PreferenceFragment preferenceFragment;


    @Override protected void initView() {
        tabLayout = findViewById(R.id.tab);
        Toolbar toolbar = findViewById(R.id.toolbar);
        viewPager = findViewById(R.id.viewpager);
        sw_log_end = findViewById(R.id.log_end);
        setSupportActionBar(toolbar);
    }

    @Override protected void initData() {
        // Defaults to false when the preference has never been saved.
        boolean log_end = SpCache.getBoolean("log_end", false);
        sw_log_end.setChecked(log_end);
        MyPagerAdapter myPagerAdapter = new MyPagerAdapter(getFragmentManager());
        viewPager.setAdapter(myPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        sw_log_end.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SpCache.putBoolean("log_end", isChecked);
                // The fragments exist only after the pager has asked the adapter for them, so the
                // null checks skip tabs not yet created; the new value is always saved first.
                if (logFragment != null)
                    logFragment.setEnd(isChecked);
                if (searchFragment != null)
                    searchFragment.setEnd(isChecked);
            }
        });
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * The titles also set the page count, and their order matches the positions in getItem.
         */
        private String[] titles = new String[]{"日志", "搜索", "设置"};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public int getCount() {
            return titles.length;
        }

        @Override public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        /**
         * A page restored with the activity is re-attached without getItem, so the fields are
         * taken from what the pager shows.
         */
        @Override public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment instanceof LogFragment) {
                logFragment = (LogFragment) fragment;
            } else if (fragment instanceof SearchFragment) {
                searchFragment = (SearchFragment) fragment;
            }
            return fragment;
        }

        /**
         * A position outside 0 to 2 returns null, but getCount keeps the pager within that range.
         */
        @Override public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    if (logFragment == null) {
                        logFragment = new LogFragment();
                    }
                    fragment = logFragment;
                    break;
                case 1:
                    if (searchFragment == null) {
                        searchFragment = new SearchFragment();
                    }
                    fragment = searchFragment;
                    break;
                case 2:
                    if (preferenceFragment == null) {
                        preferenceFragment = new PreferenceFragment();
                    }
                    fragment = preferenceFragment;
                    break;

            }
            return fragment;
        }
    }
}
