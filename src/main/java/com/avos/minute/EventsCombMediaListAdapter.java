/*
 * Turns the media list into a list with one extra leading row: a time-limited banner when one is
 * valid, otherwise a swipeable pager of event covers, otherwise no extra row. The constructor
 * decides which of these applies. getCount, getItemViewType and getItem then offset every media
 * position by one whenever that leading row exists. getView builds the banner or pager row itself
 * and hands all other rows to the parent adapter. The event pages are built once in the
 * constructor and reused by the pager. FixedSpeedScroller is placed into each pager so that every
 * page change animates for the same time.
 */
package com.avos.minute;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.Scroller;

import com.avos.minute.data.Event;
import com.avos.minute.data.Media;
import com.avos.minute.tools.ImageFetcherOptions;
import com.avos.minute.view.BannerViewHolder;
import com.avos.minute.view.TagCoverViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventsCombMediaListAdapter extends MediaListAdapter {
	private static final String TAG =EventsCombMediaListAdapter.class.getSimpleName();
	/**
	 * Stays null unless validBanner accepts the banner, so an expired or imageless banner lets row
	 * 0 fall through to the events pager or to media.
	 */
	private Event banner = null;
	private List<Event> events = null;
	/**
	 * Holds one prebuilt page per event, in the same order as events, so pager position n shows
	 * events.get(n).
	 */
	private List<View> eventViews = null;
	private PagerAdapter eventAdapter = null; 
	private ViewPager.OnPageChangeListener pageChangeListener = null;
	/**
	 * Restored with setCurrentItem each time the pager row is bound, so a recycled row reopens on
	 * the last recorded page.
	 */
	private int currentEventIndex = 0;
	
	private DisplayImageOptions eventOption = null;
	private DisplayImageOptions bannerOption = null;
	
	public EventsCombMediaListAdapter(Context context,List<Media> content, Event banner, List<Event> events, ViewPager.OnPageChangeListener pageListener)
	{
		super(context, content);
		if(validBanner(banner))
		{
			this.banner = banner;
		}
		
		this.eventOption = ImageFetcherOptions.getInstance(ImageFetcherOptions.ImageSpec.EVENT_NORMAL);
		this.bannerOption = ImageFetcherOptions.getInstance(ImageFetcherOptions.ImageSpec.BANNER_NORMAL);
		
		this.events= events;
		this.pageChangeListener = pageListener;
		
		// With null or empty events, eventViews and eventAdapter stay null; every later use first
		// checks events for this same condition.
		if(this.events!=null &&this.events.size()>0)
		{
			//init the eventviews
			eventViews = new ArrayList<View>(this.events.size());
			for(Event tmp: this.events)
			{
				final Event currEvent = tmp;
				View eventRoot = inflater.inflate(R.layout.item_tag_event, null);
				ImageView eventCover = (ImageView)eventRoot.findViewById(R.id.tag_event_cover);
				// The click listener is bound once here because these page views are reused for
				// the adapter's lifetime.
				eventCover.setOnClickListener(new BannerClickListener(mContext, currEvent));
				
				//placeholder until the event image is loaded
				eventCover.setImageResource(R.drawable.default_event);
				
				eventViews.add(eventRoot);					
			}
			
			//init the page adapter
			this.eventAdapter = new PagerAdapter() {
				
				@Override
				public boolean isViewFromObject(View view, Object object) {
					
					// Identity is enough because instantiateItem returns the page view itself as
					// the key object.
					return view==object;
				}
				
				@Override
				public int getCount() {
					
					return EventsCombMediaListAdapter.this.eventViews.size();
				}
				
				@Override
				public void destroyItem(ViewGroup container, int position, Object object) {
					// Only detaches the view; it stays in eventViews and is added again the next
					// time this position is instantiated.
					container.removeView(EventsCombMediaListAdapter.this.eventViews.get(position));
				}
				
				@Override
				public int getItemPosition(Object object) {
					return super.getItemPosition(object);
				}
				
				@Override
				public Object instantiateItem(ViewGroup container, int position) {
				
					View eventView = EventsCombMediaListAdapter.this.eventViews.get(position);
					ImageView eventCover = (ImageView)eventView.findViewById(R.id.tag_event_cover);
					
					//display the event image
					Event currEvent = EventsCombMediaListAdapter.this.events.get(position);
					// The cover image is requested again every time the page is instantiated, over
					// the placeholder or the earlier image.
					ImageLoader.getInstance().displayImage(currEvent.getImageUrl(), eventCover, EventsCombMediaListAdapter.this.eventOption, EventsCombMediaListAdapter.this.loadingTracker);
					
					container.addView(eventView,0);
					
					return eventView;
				}
			};
		}
		
	}
	
	/**
	 * Accepts a banner only if it is non-null, has a non-empty image URL, and the current time
	 * lies strictly between its begin and end dates, so an instant exactly equal to either bound
	 * is rejected.
	 */
	private boolean validBanner(Event banner)
	{
		boolean result = false;
		
		if(banner!=null)
		{
			Date currentTime =new Date(); 
			String url = banner.getImageUrl();
			if(url!=null && url.length()>0)
			{
				if(currentTime.after(banner.getBeginDate()) && currentTime.before(banner.getEndDate()))
				{
					result = true;
				}
			}
			
		}
		
		return result;
	}
	
	public void setCurrentEventIndex(int index)
	{
		this.currentEventIndex = index;
	}
	@Override
	public int getAuxItemsCount()
	{
		// Adds one auxiliary item for the single leading row; banner and events never both count,
		// because banner takes priority.
		int ret = super.getAuxItemsCount();
		if(this.banner!=null)
		{
			ret++;
		}
		else if(this.events!=null&&this.events.size()>0)
		{
			ret++;
		}
		return ret;
	}
	
	@Override
	public int getCount() {
		// For example, 10 media with a valid banner or with at least one event give 11 rows.
		int mediaCnt = super.getCount();
		
		if(this.banner!=null)
		{
			mediaCnt++;
		}
		else if(this.events!=null&&this.events.size()>0)
		{
			mediaCnt++;
		}
		
		return mediaCnt;
	}
	
	@Override
	public int getViewTypeCount() {
		// Three types cover media, banner and event; when there is no leading row only the media
		// type is reported.
		return (this.banner==null && (this.events==null||this.events.size()<=0)) ? 1:3;
	}
	
	@Override
	public int getItemViewType(int position) 
	{
		int result = CELL_TYPE_MEDIA;
		// Only position 0 can be a banner or event row; every later position is media.
		if(position<1)
		{
			if(banner != null)
			{
				result = CELL_TYPE_BANNER;
			}
			else if(this.events!=null&&this.events.size()>0)
			{
				result = CELL_TYPE_EVENT;
			}
		}
		return result;
	}
	
	@Override
	public Object getItem(int position) {
		if((this.banner!=null&& position ==0)
			|| (this.events!=null&&this.events.size()>0&&0==position))
		{
			// The leading row has no data item, so it returns null.
			return null;
		}
		else if((this.banner!=null||(this.events!=null&&this.events.size()>0))&& position>0 && this.mediaList!=null)
		{
			// Shifts back past the leading row: with a banner, position 1 returns media item 0.
			return super.getItem(position-1);
		}
		else
		{
			return super.getItem(position);
		}
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View result = null;
		
		int viewType = getItemViewType(position);
		if(CELL_TYPE_BANNER==viewType)
		{
			BannerViewHolder holder;
			// reuse views
			if (convertView != null && convertView.getTag() instanceof BannerViewHolder) {
				holder = (BannerViewHolder) convertView.getTag();
			} 
			else
			{
				holder = new BannerViewHolder();
				convertView = inflater.inflate(R.layout.item_banner, parent, false);
	
				holder.cover = (ImageView) convertView.findViewById(R.id.banner_cover);
				convertView.setTag(holder);
				
			}
			
			// Rebound on every bind so that a recycled banner row always opens this adapter's
			// banner.
			holder.cover.setOnClickListener(new BannerClickListener(mContext, this.banner));
			
			//display the bannerImage
			ImageLoader.getInstance().displayImage(this.banner.getImageUrl(), holder.cover, this.bannerOption, this.loadingTracker);
			result = convertView;
		}
		else if(CELL_TYPE_EVENT==viewType)
		{
			
			//init tag event if necessary
			TagCoverViewHolder holder;
			if (convertView != null && convertView.getTag() instanceof TagCoverViewHolder) {
				holder = (TagCoverViewHolder) convertView.getTag();
			}
			else
			{
				holder = new TagCoverViewHolder();
				convertView= inflater.inflate(R.layout.item_tag_cover, parent,false);
				holder.pager = (ViewPager)convertView.findViewById(R.id.event_pager);
				convertView.setTag(holder);
				
				// replace the pager's scroller to get a fixed paging duration
				try {
					 Field mScroller = null;
					 mScroller = ViewPager.class.getDeclaredField("mScroller");
					 mScroller.setAccessible(true);
					 FixedSpeedScroller scroller = new FixedSpeedScroller(holder.pager.getContext());
					 mScroller.set(holder.pager, scroller);
				 } catch (NoSuchFieldException e) {
					Log.w(TAG, e.getMessage());
				 }catch (IllegalArgumentException e) {
					 Log.w(TAG, e.getMessage());
				 }catch (IllegalAccessException e) {
					 Log.w(TAG, e.getMessage());
				 }
			}
			
			//init the viewpager
			holder.pager.setAdapter(this.eventAdapter);
			holder.pager.setOnPageChangeListener(this.pageChangeListener);
			holder.pager.setCurrentItem(this.currentEventIndex);
			
			final ViewPager vp = holder.pager;
			// Forwards touches on the whole row to the pager, so that a swipe anywhere in the row
			// changes pages.
			convertView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					return vp.dispatchTouchEvent(event);
				}
			});
			
			result = convertView;
		}
		else
		{
			result = super.getView(position, convertView, parent);
		}
		
		return result;
	}
	
	/**
	 * A Scroller whose scrolls always last mDuration (1000 ms), whatever duration the caller asks
	 * for.
	 */
	public class FixedSpeedScroller extends Scroller{
		 private int mDuration = 1000; // control the duration
		 public FixedSpeedScroller(Context context) {
			 super(context);
		 }
		 
		 public FixedSpeedScroller(Context context, Interpolator interpolator) {
			 super(context, interpolator);
		 }
		 
		 public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
			 super(context, interpolator, flywheel);
		 }
		 
		 /**
		  * The duration argument is ignored, so paging by drag or by setCurrentItem animates for
		  * the same time.
		  */
		 @Override
		 public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			 super.startScroll(startX, startY, dx, dy, mDuration);
		 }
		 @Override
		 public void startScroll(int startX, int startY, int dx, int dy) {
			 super.startScroll(startX, startY, dx, dy, mDuration);
		 }
	}
}
