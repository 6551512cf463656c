/*
 * Binds a list of video send tasks to rows showing a thumbnail, a description and a relative
 * creation time, reusing row views through a holder. The caller's list is kept by reference, and
 * getTaskList returns that same object, so callers change it and then call notifyDataSetChanged.
 * Each thumbnail is tagged with its task and given the shared click listener.
 */
package com.avos.minute;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.minute.data.VideoSendTask;
import com.avos.minute.util.ImageLoader;
import com.avos.minute.util.StringUtil;

import java.util.List;

public class OfflineTaskAdapter extends BaseAdapter {
	private List<VideoSendTask> tasks = null;
	private LayoutInflater inflater = null;
	private View.OnClickListener clickListener = null;
	
	private int reqImageWidth = 0;
	private int reqImageHeight = 0;

	public OfflineTaskAdapter(Context context, List<VideoSendTask> tasks,
			View.OnClickListener clickListener, int reqWidth, int reqHeight) {
		this.inflater = LayoutInflater.from(context);
		this.tasks = tasks;
		this.clickListener = clickListener;
		this.reqImageWidth = reqWidth;
		this.reqImageHeight = reqHeight;
	}

	public List<VideoSendTask> getTaskList() {
		return this.tasks;
	}

	@Override
	public int getCount() {
		return tasks == null ? 0 : tasks.size();
	}

	@Override
	public Object getItem(int position) {
		// A null list or an out-of-range position gives null; getView then returns the row without
		// binding.
		return tasks == null || position < 0 || position >= tasks.size() ? null
				: tasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever a task is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		OfflineTaskHolder holder = null;

		// Inflates once per new row and caches the child lookups in the row's tag; recycled rows
		// read them back.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.item_offline_task,
					parent, false);

			holder = new OfflineTaskHolder();
			holder.thumb = (ImageView) convertView
					.findViewById(R.id.video_thumb);
			holder.description = (TextView) convertView
					.findViewById(R.id.video_description);
			holder.timeago = (TextView) convertView
					.findViewById(R.id.video_create_time);

			convertView.setTag(holder);

		} else {
			holder = (OfflineTaskHolder) convertView.getTag();
		}

		VideoSendTask task = (VideoSendTask) getItem(position);

		if (task != null) {
			
			// Decodes the thumbnail from disk at the requested size on every bind.
			Bitmap bm = ImageLoader.loadLocalImage(task.getThumbPath(), reqImageWidth, reqImageHeight);
			holder.thumb.setImageBitmap(bm);
			// The click listener reads this tag back to find which task was tapped.
			holder.thumb.setTag(R.id.tag_media, task);
			holder.thumb.setOnClickListener(this.clickListener);
			holder.timeago.setText(StringUtil.getTimeAgo(task.getCreateDate()));
			holder.description.setText(task.getDescription());

		}

		return convertView;
	}

	public static class OfflineTaskHolder {
		public ImageView thumb;
		public TextView description;
		public TextView timeago;
	}
}
