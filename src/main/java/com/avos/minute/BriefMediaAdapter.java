/*
 * Shows a list of Media items as rows, each with a thumbnail loaded in the background through the
 * shared ImageLoader and with like and play counts. Each row is inflated once and then reused,
 * with its child views cached in a view holder stored in the row's tag. Each thumbnail also stores
 * its position under a separate tag key, so that the one click listener given to
 * setOnClickListener can tell which row was tapped.
 */
package com.avos.minute;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.minute.data.Media;
import com.avos.minute.tools.ImageFetcherOptions;
import com.avos.minute.util.ImageLoadingTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BriefMediaAdapter extends BaseAdapter
{
  private static final String TAG = BriefMediaAdapter.class.getSimpleName();

  protected List<Media> mediaList = null;
  protected LayoutInflater inflater = null;
  protected View.OnClickListener onClickListener = null;
  /**
   * All rows share one set of display options, taken from the normal thumbnail spec.
   */
  protected DisplayImageOptions thumbnailOption = ImageFetcherOptions.getInstance(ImageFetcherOptions.ImageSpec.THUMBNAIL_NORMAL);
  /**
   * A single tracker instance is passed to every displayImage call this adapter makes.
   */
  protected ImageLoadingTracker loadingTracker = new ImageLoadingTracker();

  public static class BriefMediaViewHolder
  {
    public ImageView thumbnail;
    public TextView likesCount;
    public TextView playsCount;
  }

  public BriefMediaAdapter(Context context, List<Media> content)
  {
    inflater = LayoutInflater.from(context);
    mediaList = content;
  }

  public int getCount()
  {
    // A null list counts as empty, so the list shows no rows instead of failing.
    return mediaList == null ? 0 : mediaList.size();
  }

  public Object getItem(int position)
  {
    // Returns null for a null list or an out-of-range position instead of throwing.
    return mediaList != null && position >= 0 && position < mediaList.size() ? mediaList.get(position) : null;
  }

  public long getItemId(int position)
  {
    // The id is just the position, so ids do not stay attached to an item when the list changes.
    return position;
  }

  public int getViewTypeCount()
  {
    return 1;
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    BriefMediaViewHolder holder = null;

    ImageLoader imageLoader = ImageLoader.getInstance();

    if(convertView == null)
    {
      holder = new BriefMediaViewHolder();

      convertView = inflater.inflate(R.layout.item_brief_video, parent, false);
      holder.thumbnail = (ImageView) convertView.findViewById(R.id.video_thumb);
      holder.likesCount = (TextView) convertView.findViewById(R.id.video_likes_count);
      holder.playsCount = (TextView) convertView.findViewById(R.id.video_comments_count);

      // Storing the holder lets reused rows skip the findViewById lookups.
      convertView.setTag(holder);
    }
    else
    {
      holder = (BriefMediaViewHolder)convertView.getTag();
    }

    Media item = (Media)getItem(position);

    // A recycled row would keep showing the previous item's image until the new load finishes, so
    // the placeholder is set first.
    holder.thumbnail.setImageResource(R.drawable.video_thumb_placeholder);
    imageLoader.displayImage(item.getThumbnailUrl(), holder.thumbnail, thumbnailOption, loadingTracker);
    // The listener is read each time a row is bound, so a listener set later only reaches rows
    // bound after that.
    holder.thumbnail.setOnClickListener(onClickListener);
    // This uses a keyed tag, so it does not overwrite the holder stored on the row.
    holder.thumbnail.setTag(R.id.tag_position, Integer.valueOf(position));

    // For example, 12 likes is shown as "12 ", with a trailing space.
    holder.likesCount.setText(String.format("%d ", item.getLikes()));
    holder.playsCount.setText(String.format("%d ", item.getPlays()));

    return convertView;
  }

  public void setOnClickListener(View.OnClickListener listener)
  {
    onClickListener = listener;
  }

  public List<Media> getList()
  {
    return mediaList;
  }
}
