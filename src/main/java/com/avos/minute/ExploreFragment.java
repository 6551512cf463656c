/*
 * Hosts a tabbed pager of discovery pages: a featured-user summary, a popular-media grid, featured
 * tags and an explore media list, with tab titles taken from a string array. onCreateView builds
 * the pager and its tab indicator in a themed inflater. onResume then moves the pager to the
 * remembered page, and onSaveInstanceState stores the page so that onCreate can restore it.
 * Analytics views are reported on resume and pause. Only one specific activity result is
 * forwarded, and only to page 0's child fragment.
 */
package com.avos.minute;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.avos.avoscloud.ParseAnalytics;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.google.analytics.tracking.android.Tracker;
import com.viewpagerindicator.TabPageIndicator;

public class ExploreFragment extends SherlockFragment {

    private static final String TAG = ExploreFragment.class.getSimpleName();

    private String[] fragmentTitles = null;
    private FragmentPagerAdapter adapter = null;
    private ViewPager pager = null;
    private TabPageIndicator indicator = null;
    private Tracker mGaTracker = null;

    /**
     * Page shown on first display when no saved state exists; 1 selects the popular-media page.
     */
    private int curItemIndex = 1;

    /**
     * Keeps one instance per page in fields, so repeated getItem calls for a position return the
     * same fragment instead of building a new one.
     */
    private class ExploreFragmentAdapter extends FragmentPagerAdapter {

        PopularMediaGridFragment popularMediaFragment = null;
        FeaturedUserSummaryFragment featuredUserFragment = null;
        FeaturedTagsFragment featuredTagFragment = null;
        MediaListFragment randMediaFragment = null;

        public ExploreFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 is featured users, 1 popular media, 2 featured tags; any other position, such
         * as 3, falls to the explore media list.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            if (position == 0) {
                if (featuredUserFragment == null) {
                    featuredUserFragment = new FeaturedUserSummaryFragment();
                    featuredUserFragment.setCustContext(getSherlockActivity());
                }
                result = featuredUserFragment;
            } else if (position == 1) {
                if (popularMediaFragment == null) {
                    popularMediaFragment = new PopularMediaGridFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString(PopularMediaGridFragment.PAGEURL, "http://api.example/api/v1/media/popular");
                    popularMediaFragment.setArguments(bundle);
                    popularMediaFragment.setCustActivity(getSherlockActivity());
                }
                result = popularMediaFragment;
            } else if (position == 2) {
                if (featuredTagFragment == null) {
                    featuredTagFragment = new FeaturedTagsFragment();
                    featuredTagFragment.setCustContext(getSherlockActivity());
                }
                result = featuredTagFragment;
            } else {
                if (randMediaFragment == null) {
                    randMediaFragment = new MediaListFragment();
                    randMediaFragment.setCustActivity(getSherlockActivity());
                    Bundle bundle = new Bundle();
                    bundle.putString(MediaListFragment.PAGEURL, "http://api.example/api/v1/media/explore");
                    randMediaFragment.setArguments(bundle);
                }
                result = randMediaFragment;
            }
            return result;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps any position inside the title array; for positions below getCount
            // it is the plain index.
            return fragmentTitles[position % fragmentTitles.length];
        }

        @Override
        public int getCount() {
            // The page count comes from the title array, so the number of titles decides how many
            // pages exist.
            return fragmentTitles.length;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTitles = getResources().getStringArray(R.array.explore_fragments);
        // Restores the page saved under "CurrentPagerIndex" in onSaveInstanceState.
        if (null != savedInstanceState) {
            this.curItemIndex = savedInstanceState.getInt("CurrentPagerIndex");
        }
        mGaTracker = AnalyticTrackerUtil.getTracker(getSherlockActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onCreateView having set the pager, which the fragment lifecycle runs before
        // onResume.
        this.pager.setCurrentItem(curItemIndex);
        mGaTracker.sendView("ExploreFragment");
        ParseAnalytics.onFragmentStart("ExploreFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        ParseAnalytics.onFragmentEnd("ExploreFragment");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The live pager page is copied into the field as well as into the bundle, so a later
        // onResume returns to the same page.
        curItemIndex = pager.getCurrentItem();
        outState.putInt("CurrentPagerIndex", curItemIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The wrapped theme supplies the tab indicator's styling; only views inflated through
        // customInflater get it.
        Context themedContext = new ContextThemeWrapper(getSherlockActivity(), R.style.Theme_PageIndicatorDefaults);

        LayoutInflater customInflater = inflater.cloneInContext(themedContext);
        View result = customInflater.inflate(R.layout.fragment_explore, container, false);

        // The child fragment manager scopes the page fragments to this fragment rather than to the
        // activity.
        this.adapter = new ExploreFragmentAdapter(getChildFragmentManager());

        this.pager = (ViewPager) result.findViewById(R.id.pager);
        this.pager.setAdapter(adapter);

        this.indicator = (TabPageIndicator) result.findViewById(R.id.indicator);
        this.indicator.setViewPager(pager);

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request and result pair is passed on, and only to page 0 as the pager shows it
        // (the page the child fragment manager holds, also after the view or state was recreated).
        if (1200 == requestCode && 1111 == resultCode) {
            Fragment item = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
            if (item != null) {
                item.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

}
