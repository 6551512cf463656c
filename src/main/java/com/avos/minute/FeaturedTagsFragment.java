/*
 * Shows a list of tags fetched each time the fragment resumes, and sends views and clicks to two
 * analytics services. The response callback builds a CombinedTagAdapter from the image tags and
 * the text tags and installs it in the list view. That adapter draws a fixed head row, a single
 * top tag, rows of three image tags and rows of two text tags. Every clickable view is wired back
 * to this fragment's onClick, which reads the Tag attached to the view and opens either the tag
 * detail screen or the featured users screen. setCustContext must have supplied a context before
 * the rows can inflate or clicks can start activities.
 */
package com.avos.minute;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.data.Tag;
import com.avos.minute.handler.FeaturedTagResponseHandler;
import com.avos.minute.tools.ImageFetcherOptions;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.ImageLoadingTracker;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FeaturedTagsFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = FeaturedTagsFragment.class.getSimpleName();
	
	private View rootView = null;
	private ListView tagsListView = null;
	private Tracker mGaTracker = null;	
	
	/**
	 * Used for inflating rows, creating the tracker and starting activities; it is cast to
	 * Activity on click, so it must be one.
	 */
	private Context custContext = null;
	private boolean autoLoad = true;

	public Context getCustContext() {
		return custContext;
	}

	/**
	 * Also obtains the tracker, so calling this before onResume lets the screen view be reported.
	 */
	public void setCustContext(Context custContext) {
		this.custContext = custContext;
		mGaTracker = AnalyticTrackerUtil.getTracker(this.custContext);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		//inflate the list view
		rootView = inflater.inflate(R.layout.fragment_popular_tags, container,false);
		tagsListView = (ListView)rootView.findViewById(R.id.featured_tag_list);
		return rootView;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		//track the usage
		if(mGaTracker!=null)
		{
			mGaTracker.sendView("FeaturedTagView");
		}
		
		if(this.autoLoad)
		{
			// The handler returns image tags and text tags as two separate lists to
			// FeaturedTagResponseCallback.
			RestClient.get("http://api.service.example/api/v1/tags/new-featured", null,
					new FeaturedTagResponseHandler(new FeaturedTagResponseCallback()));
		}
		AVAnalytics.onFragmentStart("FeaturedTagView");	
	}
	
	@Override
	public void onPause(){
		super.onPause();
		AVAnalytics.onFragmentEnd("FeaturedTagView");
	}
	
	
	public class FeaturedTagResponseCallback implements FeaturedTagResponseHandler.onCompleteCallback
	{
		@Override
		public void onComplete(List<Tag> imageResultlist,
				List<Tag> textResultlist, int code) {
			//initiate the tag list
			CombinedTagAdapter adapter = new CombinedTagAdapter(imageResultlist, textResultlist, FeaturedTagsFragment.this);
			tagsListView.setAdapter(adapter);
			
			adapter.notifyDataSetChanged();
			
		}
		
	}
		
	/**
	 * Row layout: row 0 is the head, row 1 is featuredTags[0] on its own, then rows of up to three
	 * featured images, then rows of up to two trending texts.
	 */
	private class CombinedTagAdapter extends BaseAdapter
	{
		//column number of featured tag
		private static final int FEATURED_TAG_COLUMN = 3;
		//column number of trending tag
		private static final int TRENDING_TAG_COLUMN = 2;
		private static final int CELL_TYPE_HEAD = 0;
		private static final int CELL_TYPE_TOPTAG = 1;
		private static final int CELL_TYPE_FEATUREDTAG = 2;
		private static final int CELL_TYPE_TRENDINGTAG = 3;
		
		private List<Tag> featuredTags;
		private List<Tag> trendingTags;
		
		private LayoutInflater inflater = null;
		private DisplayImageOptions tagOption = null;
		private ImageLoadingTracker loadingTracker = new ImageLoadingTracker();
		private View.OnClickListener clickListener = null;
		
		public CombinedTagAdapter(List<Tag> featuredTags, List<Tag> trendingTags, View.OnClickListener click)
		{
			this.featuredTags = featuredTags;
			this.trendingTags = trendingTags;
			this.clickListener = click;
			
			if(FeaturedTagsFragment.this.custContext!=null)
	 			inflater =LayoutInflater.from(FeaturedTagsFragment.this.custContext);
			
			this.tagOption = ImageFetcherOptions.getInstance(ImageFetcherOptions.ImageSpec.TAG_NORMAL);
			
			 
		}
		
		/**
		 * One row for the top tag plus the rest rounded up in threes: for example, 7 tags give 1 +
		 * 6/3 + 0 = 3 rows, and 8 give 1 + 2 + 1 = 4.
		 */
		private int getFeaturedRowCount()
		{
			int result =0;
			
			int featuredCount = this.featuredTags.size() ;
			if(featuredCount>0 )
			{
				//the tag at the top of the list
				result++;
				
				int featuredLeftCount = featuredCount-1;
				result += featuredLeftCount/FEATURED_TAG_COLUMN;
				result += (0==(featuredLeftCount %FEATURED_TAG_COLUMN))? 0: 1;
			}
			
			return result;
		}
		
		/**
		 * Rounds up in pairs: 5 trending tags give 2 + 1 = 3 rows.
		 */
		private int getTrendingRowCount()
		{
			int result =0;
			
			int trendingCount = this.trendingTags.size() ;
			
			result += trendingCount/TRENDING_TAG_COLUMN;
			
			result += (0==(trendingCount %TRENDING_TAG_COLUMN))? 0: 1;
			
			return result;
		}
		
		@Override
		public int getCount() {
			// the head should always be present
			int result = 1;
			
			// the tags with picture;
			result += getFeaturedRowCount();
			
			// the tags with text
			result += getTrendingRowCount();
			
			return result;
		}

		@Override
		public Object getItem(int pos) {
			Object result = null;
			if(pos == 0)
			{
				// placeholder for head
				result = null;
			}
			else
			{
				int featuredRowCount = getFeaturedRowCount();
				if(pos<=featuredRowCount)
				{
					result = this.featuredTags.get(pos-1);
				}
				else
				{
					result= this.trendingTags.get(pos - featuredRowCount -1);
				}
				
			}
			
			return result;
		}
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		@Override
		public int getViewTypeCount() {
			// One type each for the head, top tag, featured and trending rows, so recycled views
			// always match their row's layout.
			return 4;
		}
		
		@Override
		public int getItemViewType(int pos) {
			int result = CELL_TYPE_TRENDINGTAG;
			
			if(pos == 0)
			{
				result = CELL_TYPE_HEAD;
			}
			else
			{
				int featuredRowCount = getFeaturedRowCount();
				if(pos<=featuredRowCount)
				{
					if(1==pos)
						result = CELL_TYPE_TOPTAG;
					else
					{
						result = CELL_TYPE_FEATUREDTAG;
					}
				}
				else
				{
					result = CELL_TYPE_TRENDINGTAG;
				}
			}
			
			return result;
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) 
		{
			int viewType = getItemViewType(pos);
			// Creates the inflater here if the context arrived after the adapter was built; while
			// there is still no context, every row is null.
			if(this.inflater==null && FeaturedTagsFragment.this.custContext!=null)
			{
				inflater =LayoutInflater.from(FeaturedTagsFragment.this.custContext);
			}
			
			View result = null;
			
			if(null == inflater)
			{
				result = null;
			}
			else if(viewType == CELL_TYPE_HEAD)
			{
				if(null == convertView)
				{
					convertView = this.inflater.inflate(R.layout.item_recommend_user, parent, false);
				}
				
				// The head view gets no Tag, so onClick takes its null branch and opens the
				// featured users screen.
				convertView.setOnClickListener(this.clickListener);
				result = convertView;
			}
			else if(CELL_TYPE_TOPTAG == viewType)
			{
				if(null == convertView)
				{
					convertView =  this.inflater.inflate(R.layout.item_featured_tag, parent, false);
				}
				
				ImageView fitImage = (ImageView)convertView.findViewById(R.id.featured_tag_top);
				fitImage.setBackgroundColor(Color.WHITE);
			
				// The top row always shows the first featured tag.
				Tag item = this.featuredTags.get(0);
				ImageLoader.getInstance().displayImage(item.getThumbnailUrl(), fitImage, this.tagOption,this.loadingTracker);
				
				//bind the click listener
				fitImage.setTag(R.id.tag_event_cover, item);
				fitImage.setOnClickListener(this.clickListener);
				
				result = convertView;

			}
			else if(CELL_TYPE_FEATUREDTAG==viewType)
			{
				if(null == convertView)
				{
					convertView =  this.inflater.inflate(R.layout.item_featured_tag_withimage, parent, false);
				}
				
				// Row pos starts at index (pos - 2) * 3 + 1: row 2 covers tags 1 to 3, row 3
				// covers tags 4 to 6.
				int itemIndex = (pos - CELL_TYPE_TOPTAG-1)* FEATURED_TAG_COLUMN + CELL_TYPE_TOPTAG;
				for(int i=0;i<featuredTagIds.length;i++)
				{
					ImageView fitImage = (ImageView)convertView.findViewById(featuredTagIds[i]);
					
					// Slots past the end of the list are cleared and made unclickable, because a
					// recycled row may still show older tags.
					if(itemIndex+i>=this.featuredTags.size())
					{
						fitImage.setImageBitmap(null);
						fitImage.setOnClickListener(null);
					}
					else
					{
						Tag item = this.featuredTags.get(itemIndex+i);
						ImageLoader.getInstance().displayImage(item.getThumbnailUrl(), fitImage, this.tagOption,this.loadingTracker);
						
						//bind the click listener
						fitImage.setTag(R.id.tag_event_cover, item);
						fitImage.setOnClickListener(this.clickListener);
					}
				}
				
				result = convertView;
			}
			else
			{
				int featuredRowCount = getFeaturedRowCount();
				if(null == convertView)
				{
					convertView=  this.inflater.inflate(R.layout.item_featured_tag_withtext, parent, false);
				}
				
				// Counts rows from the first trending row: with 3 featured rows, row 4 starts at
				// index 0 and row 6 at index 4. With 5 tags, the second slot of row 6 (index 5) is
				// blank.
				int itemIndex = (pos - featuredRowCount-1)* TRENDING_TAG_COLUMN ;
				for(int i=0;i<trendingTagIds.length;i++)
				{
					TextView fitText = (TextView)convertView.findViewById(trendingTagIds[i]);
					
					if(itemIndex+i>=this.trendingTags.size())
					{
						fitText.setText("");
						fitText.setOnClickListener(null);
					}
					else
					{
						Tag item = this.trendingTags.get(itemIndex+i);
						//display the text
						fitText.setText("#"+item.getTag()+"#");
						
						//bind the click listener
						fitText.setTag(R.id.tag_event_cover, item);
						fitText.setOnClickListener(this.clickListener);
					}
				}
				
				result = convertView;

			}
			
			return result;
		}
		
	}
	/**
	 * The slot ids in each row; the array length sets the loop bound and matches
	 * FEATURED_TAG_COLUMN.
	 */
	private static final int [] featuredTagIds= {
		  R.id.featured_tag_image1
		, R.id.featured_tag_image2
		, R.id.featured_tag_image3
	};
	
	/**
	 * The two text slots per trending row, matching TRENDING_TAG_COLUMN.
	 */
	private static final int [] trendingTagIds= {
		  R.id.featured_tag_text1
		, R.id.featured_tag_text2
	};
	
	@Override
	public void onClick(View view) {
		
		// A clicked view without a Tag under this key leads to featured users; any other view
		// leads to that tag's detail screen.
		Tag tagItem = (Tag)view.getTag(R.id.tag_event_cover);
		if(tagItem==null)
		{
			Intent intent = new Intent(this.custContext, FeaturedUsersActivity.class);
			this.custContext.startActivity(intent);
			((Activity)this.custContext).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			
		}
		else
		{
			Intent intent = new Intent(this.custContext, TagDetailActivity.class);
			intent.putExtra("com.avos.minute.tag_intent", tagItem);
			this.custContext.startActivity(intent);
			((Activity)this.custContext).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			// tracking
			try{
				// A failure in either tracking call is caught and ignored, after the detail
				// activity has already been started.
				mGaTracker.sendEvent("UserClickTrace",
				       "ClickTag",  tagItem.getTag(),  0L);
				AVAnalytics.onEvent(this.getCustContext(),"ClickTag",tagItem.getTag());
			}catch(Exception e)
			{
				
			}

		}
		
		
	}

}
