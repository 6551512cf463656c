/*
 * Shows four message lists under tabs, each a NativeActivityFragment for the user's own activity
 * filtered by a numeric message type, with tab titles taken from a string array resource. onCreate
 * loads the titles and restores the selected tab. onCreateView then builds the pager, its adapter
 * and the tab indicator. onResume selects the saved tab and reports the screen to both analytics
 * services, and onPause ends the AVAnalytics fragment session. Each page copies lastMessageId into
 * its arguments only when it is first created, so the value must be set before the pager builds
 * its pages.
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
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.google.analytics.tracking.android.Tracker;
import com.viewpagerindicator.TabPageIndicator;

public class CategoriedMessageFragment extends SherlockFragment
{
  private static final String TAG = CategoriedMessageFragment.class.getSimpleName();

  private String[] fragmentTitles = null;
  private FragmentPagerAdapter adapter = null;
  private ViewPager pager = null;
  private TabPageIndicator indicator = null;
  private Tracker mGaTracker = null;

  /**
   * This is the selected tab index. It defaults to 0 and is kept across recreation through the
   * saved state.
   */
  private int curItemIndex = 0;
  /**
   * This value is passed to every page as "LastMessageId".
   */
  private int lastMessageId = 0;

  public int getLastMessageId()
  {
    return lastMessageId;
  }

  public void setLastMessageId(int lastMessageId)
  {
    this.lastMessageId = lastMessageId;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The length of this array sets the number of tabs and is used by getPageTitle.
    fragmentTitles = getResources().getStringArray(R.array.message_fragments);

    if(savedInstanceState != null)
    {
      curItemIndex = savedInstanceState.getInt("CurrentPagerIndex");
    }

    mGaTracker = AnalyticTrackerUtil.getTracker(getSherlockActivity());
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // The pager already exists here, because onCreateView runs before onResume in the fragment
    // lifecycle.
    pager.setCurrentItem(curItemIndex);

    mGaTracker.sendView("MessageAggFragment");
    AVAnalytics.onFragmentStart("MessageAggFragment");
  }

  @Override
  public void onPause()
  {
    super.onPause();

    AVAnalytics.onFragmentEnd("MessageAggFragment");
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // The index is read from the pager at save time, so the tab the user last chose is the one
    // restored.
    curItemIndex = pager.getCurrentItem();
    outState.putInt("CurrentPagerIndex", curItemIndex);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The page-indicator theme is applied only to the views inflated for this fragment, so tab
    // styling does not need the activity theme.
    Context contextThemeWrapper = new ContextThemeWrapper(getSherlockActivity(), R.style.Theme_PageIndicatorDefaults);

    LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
    View root = localInflater.inflate(R.layout.fragment_explore, container, false);

    // The child fragment manager makes the pages nested fragments of this fragment instead of the
    // activity.
    adapter = new MessageFragmentAdapter(getChildFragmentManager());

    pager = (ViewPager)root.findViewById(R.id.pager);
    pager.setAdapter(adapter);

    indicator = (TabPageIndicator)root.findViewById(R.id.indicator);
    indicator.setViewPager(pager);

    return root;
  }

  /**
   * Each page is cached in its own field, so a page is built and given arguments only once per
   * adapter instance.
   */
  private class MessageFragmentAdapter extends FragmentPagerAdapter
  {
    NativeActivityFragment likeFragment = null;
    NativeActivityFragment commentFragment = null;
    NativeActivityFragment followFragment = null;
    NativeActivityFragment sysFragment = null;

    public MessageFragmentAdapter(FragmentManager fm)
    {
      super(fm);
    }

    public Fragment getItem(int position)
    {
      Fragment fragment = null;
      Bundle bundle = new Bundle();
      // Every page gets the SelfActivity type, and only MessageType differs between the pages.
      bundle.putString("ActivityType", String.valueOf(ActivityFragment.ActivityType.SelfActivity));

      // Positions are mapped to message types as follows: 0 uses 8, 1 uses 4, 2 uses 2, and any
      // other position uses 1.
      if(position == 0)
      {
        if(likeFragment == null)
        {
          likeFragment = new NativeActivityFragment();
          likeFragment.setCustContext(getSherlockActivity());
          bundle.putInt("MessageType", 8);
          bundle.putInt("LastMessageId", lastMessageId);
          likeFragment.setArguments(bundle);
        }

        fragment = likeFragment;
      }
      else if(position == 1)
      {
        if(commentFragment == null)
        {
          commentFragment = new NativeActivityFragment();
          commentFragment.setCustContext(getSherlockActivity());
          bundle.putInt("MessageType", 4);
          bundle.putInt("LastMessageId", lastMessageId);
          commentFragment.setArguments(bundle);
        }

        fragment = commentFragment;
      }
      else if(position == 2)
      {
        if(followFragment == null)
        {
          followFragment = new NativeActivityFragment();
          followFragment.setCustContext(getSherlockActivity());
          bundle.putInt("MessageType", 2);
          bundle.putInt("LastMessageId", lastMessageId);
          followFragment.setArguments(bundle);
        }

        fragment = followFragment;
      }
      else
      {
        if(sysFragment == null)
        {
          sysFragment = new NativeActivityFragment();
          sysFragment.setCustContext(getSherlockActivity());
          bundle.putInt("MessageType", 1);
          bundle.putInt("LastMessageId", lastMessageId);
          sysFragment.setArguments(bundle);
        }

        fragment = sysFragment;
      }

      return fragment;
    }

    public CharSequence getPageTitle(int position)
    {
      // The modulo keeps the index inside the array. For example, with 4 titles, position 5 gets
      // title 1.
      return fragmentTitles[position % fragmentTitles.length];
    }

    public int getCount()
    {
      return fragmentTitles.length;
    }
  }
}
