/*
 * Feeds a list of tags into list rows, each showing either the tag's thumbnail or its text, as
 * chosen once at construction. Each tapped view carries its Tag under the R.id.tag_event_cover
 * key, so the shared click listener can tell which tag was chosen.
 */
package com.avos.minute;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.minute.data.Tag;
import com.avos.minute.tools.ImageFetcherOptions;
import com.avos.minute.util.ImageLoadingTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FeaturedTagAdapter extends BaseAdapter {

	private static final String TAG = FeaturedTagAdapter.class.getSimpleName();
	
	private List<Tag> tags = null;
	private LayoutInflater inflater = null;
	private View.OnClickListener clickListener = null;
	private DisplayImageOptions tagOption = null;
	private ImageLoadingTracker loadingTracker = new ImageLoadingTracker();
	/**
	 * Fixed for the adapter's lifetime, so every recycled convertView already has the layout this
	 * mode needs.
	 */
	private boolean displayImages = false;
	
 	public FeaturedTagAdapter(List<Tag> content, Context context, View.OnClickListener click, boolean displayImages)
 	{
 		tags = content;
 		if(context!=null)
 			inflater =LayoutInflater.from(context);
 		
		tagOption = ImageFetcherOptions.getInstance(ImageFetcherOptions.ImageSpec.TAG_NORMAL);
 		clickListener = click;
 		this.displayImages = displayImages;
 	}
	 
	@Override
	public int getCount() {
		// Reports zero rows when no context was given, so getView is never called while inflater
		// is null.
		return inflater ==null|| tags==null ? 0:tags.size();
	}

	@Override
	public Object getItem(int position) {
		return tags==null? null:tags.get(position);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) 
	{
		
		if(this.displayImages)
		{
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_featured_tag, parent, false);
			}
			
			ImageView fitImage = (ImageView)convertView.findViewById(R.id.featured_tag_top);
			fitImage.setBackgroundColor(Color.WHITE);
		
			Tag item = (Tag)this.getItem(pos);
			
			ImageLoader.getInstance().displayImage(item.getThumbnailUrl(), fitImage, this.tagOption,this.loadingTracker);
			
			//bind the click listener
			fitImage.setTag(R.id.tag_event_cover, item);
			fitImage.setOnClickListener(this.clickListener);
			
		}
		else
		{
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_featured_tag_withtext, parent, false);
			}
			
			TextView fitText = (TextView)convertView.findViewById(R.id.featured_tag_text1);
			fitText.setBackgroundColor(Color.WHITE);
			
			Tag item = (Tag)this.getItem(pos);

			// The text mode shows the tag's raw text, with no decoration.
			fitText.setText(item.getTag());
			
			//bind the click listener
			fitText.setTag(R.id.tag_event_cover, item);
			fitText.setOnClickListener(this.clickListener);
		}
		
		return convertView;
		
	}
	
}
