/*
 * Shows a tabbed ranking of featured users: a ViewPager holds one FeaturedUsersFragment per title
 * in a string-array resource, and a TabPageIndicator bound to the pager draws the tabs. The inner
 * adapter turns each page position into a period argument (weekly, monthly or yearly) for its
 * fragment. Leaving by the up button or by back finishes the activity with a slide animation.
 * Pause and resume report the screen to two analytics services.
 */
package com.avos.minute;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.google.analytics.tracking.android.Tracker;
import com.viewpagerindicator.TabPageIndicator;

public class FeaturedUsersActivity extends SherlockFragmentActivity{
	
	/**
	 * Set in onCreate and used without a null check in onResume, so it must be assigned before the
	 * first resume.
	 */
	private Tracker mGaTracker = null; 
	
	/**
	 * Loaded in onCreate. Its length is the page count and it supplies the tab titles, so it must
	 * be set before the pager asks the adapter for anything.
	 */
	private String[] fragmentTitles = null;
	private FragmentPagerAdapter adapter = null;
	private ViewPager pager = null; 
	
	private TabPageIndicator indicator = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of it.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setupActionBar();
        
        // The inflater is cloned with the page-indicator theme so that views in the inflated
        // layout, such as the tab indicator, take that theme's styles while the activity keeps its
        // own.
        Context actionBarContext = new ContextThemeWrapper(
                this, R.style.Theme_PageIndicatorDefaults);
        LayoutInflater inflater = getLayoutInflater().cloneInContext(actionBarContext);
        
        View root = inflater.inflate(R.layout.fragment_explore, null, false);
        
        this.setContentView(root);
        fragmentTitles = this.getResources().getStringArray(R.array.featured_users_fragments);
        adapter = new FeaturedUserFragmentAdapter(getSupportFragmentManager());

        pager = (ViewPager) root.findViewById(R.id.pager);
        pager.setAdapter(adapter);

        indicator = (TabPageIndicator)root.findViewById(R.id.indicator);
        // The indicator reads its tabs from the pager's adapter, so the adapter is attached first.
        indicator.setViewPager(pager);
        pager.setCurrentItem(0);
        
        mGaTracker = AnalyticTrackerUtil.getTracker(this);
    }
    
    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(this.getResources().getString(R.string.explore_user_rank));
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in setupActionBar arrives as android.R.id.home and is handled
            // like back, with the same animation.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onPause()
    {
    	super.onPause();
    	AVAnalytics.onPause(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mGaTracker.sendView("FeaturedUserListView");
    	AVAnalytics.onResume(this);
    }
	
	private class FeaturedUserFragmentAdapter extends FragmentPagerAdapter {
		
        public FeaturedUserFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside the array; for positions 0 to length-1 it returns
            // the title at that same position.
            return fragmentTitles[position % fragmentTitles.length];
        }

        @Override
        public Fragment getItem(int position) {
        	Fragment fragment = null;
        	String featuredType = "weekly"; 
        	// Position 0 maps to weekly, 1 to monthly and every other position to yearly; with
        	// three titles, the pages read weekly, monthly, yearly.
        	switch(position){
        	case 0:
        		featuredType = "weekly";
        		break;
        	case 1:
        		featuredType = "monthly";
        		break;
    		default:
    			featuredType = "yearly";
    			break;
        	}
        	
        	fragment = new FeaturedUsersFragment();
        	Bundle args = new Bundle();
        	// The fragment reads this key in its onCreate and sends it as the type parameter of
        	// every page request.
        	args.putString("com.avos.minute.featuredType", featuredType);
        	fragment.setArguments(args);
        	
            return fragment;
        }

        @Override
        public int getCount() {
            return fragmentTitles.length;
        }

    }
}
