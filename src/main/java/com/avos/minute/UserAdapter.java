/*
 * Backs a list of users with one row per User, each row showing a shortened username and an avatar
 * image. getView reuses recycled rows through a UserHolder stored in the row's tag. It binds the
 * current User to every child view and starts an asynchronous avatar load with a shared display
 * option and loading tracker.
 */
package com.avos.minute;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.minute.data.User;
import com.avos.minute.tools.ImageFetcherOptions;
import com.avos.minute.util.ImageLoadingTracker;
import com.avos.minute.util.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class UserAdapter extends BaseAdapter {

	LayoutInflater inflater = null;

	Context mContext = null;

	List<User> content = null;

	ImageLoadingTracker loadingTracker = new ImageLoadingTracker();

	DisplayImageOptions avatarOption = ImageFetcherOptions.getInstance(
			ImageFetcherOptions.ImageSpec.AVATAR_NORMAL);

	public UserAdapter(Context ctx, List<User> contents) {
		this.mContext = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.content = contents;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so getView is never asked for a position that getItem
		// would answer with null.
		return content == null ? 0 : content.size();
	}

	@Override
	public Object getItem(int idx) {
		return content == null ? null : content.get(idx);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they are not stable across changes to the list.
		return position;
	}

	public class UserHolder {
		public ImageView avatar = null;
		public TextView username = null;
		public ImageView details = null;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ImageLoader loader = ImageLoader.getInstance();

		UserHolder holder = null;
		// Views are looked up only when a row is first inflated; recycled rows get their holder
		// back from the row's tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_user_search_result,
					parent, false);

			holder = new UserHolder();
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.search_user_avatar);
			holder.username = (TextView) convertView
					.findViewById(R.id.search_user_name);
			holder.details = (ImageView) convertView
					.findViewById(R.id.search_next);

			convertView.setTag(holder);
		} else {
			holder = (UserHolder) convertView.getTag();
		}

		User current = (User) getItem(position);

		// Every child carries the bound User as its tag, so any listener given one of these views
		// can recover the row's user.
		holder.avatar.setTag(current);
		holder.details.setTag(current);
		holder.username.setTag(current);

		holder.username.setText(StringUtil.shortenString(current.getUsername()));

		// The avatar is loaded asynchronously into the possibly recycled ImageView, using the
		// shared avatar options and tracker.
		loader.displayImage(current.getProfileUrl(), holder.avatar,
				avatarOption, loadingTracker);

		return convertView;
	}
}
