/*
 * Drives a paged media timeline with sticky headers. loadTimelineView wires up a list view and
 * sends the injected Handler a message asking for a page, and onComplete takes each page of Media
 * and builds, extends or replaces the MediaListAdapter. An idle scroll at the top reloads from
 * offset zero, and an idle scroll at the footer asks for the next page. The write lock of lock
 * serves as an in-flight flag: it is taken before each request message and released in onComplete,
 * so a new request goes out only while none is pending. Row taps play videos, toggle likes, open
 * comments or profiles, and open a share, delete or report dialog.
 */
package com.avos.minute.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AbsListView.RecyclerListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.AbstractWeibo;

import com.avos.minute.CommentActivity;
import com.avos.minute.LoginActivity;
import com.avos.minute.MediaListAdapter;
import com.avos.minute.ProfileActivity;
import com.avos.minute.R;
import com.avos.minute.auth.SocialShareUtils;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.Like;
import com.avos.minute.data.Media;
import com.avos.minute.data.User;
import com.avos.minute.handler.TimelineResponseHandler;
import com.avos.minute.handler.VideoLikeResponseHandler;
import com.avos.minute.handler.VoidHandler;
import com.avos.minute.tools.ImageFetcher;
import com.avos.minute.tools.ImageFetcherOptions.ImageSpec;
import com.avos.minute.tools.RestClient;
import com.avos.minute.tools.VideoFetcher;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.StringUtil;
import com.avos.minute.view.MediaViewHolder;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView.OnHeaderClickListener;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.RequestParams;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TimelineService implements OnClickListener, OnHeaderClickListener,
		OnScrollListener, TimelineResponseHandler.onCompleteCallback {

	private static final String TAG = TimelineService.class.getSimpleName();
	/**
	 * Created by the first non-empty page in onComplete and null until then, so code that can run
	 * before any data arrives must check it.
	 */
	MediaListAdapter adapter;

	private StickyListHeadersListView contentList;
	/**
	 * When false, no header or footer is added and scroll-driven loading is off; taps and
	 * onComplete still work.
	 */
	private boolean refreshFlag = true;

	String endPoint;
	RequestParams params;

	/**
	 * Offset of the next page. onComplete adds each page's size and an idle pull at the top resets
	 * it to 0; for example, pages of 5 and 5 make it 10.
	 */
	int start = 0;
	/**
	 * Only the write lock is used, as a flag meaning a page request is pending.
	 */
	ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	PopupWindow navigationListView = null;
	int screenWidth;
	Context mContext;

	FragmentManager mFragmentManager;
	private User wpLoginUser;
	private VideoFetcher videoFetcher;
	ImageFetcher avatarFetcher;
	ImageFetcher thumbnailFetcher;
	Dialog dialog;
	Handler handler;
	View header;
	View footer;
	/**
	 * Holder of the row whose video was started last; stopVideoPlay acts on it.
	 */
	private MediaViewHolder playingViewHolder;
	private Tracker mGaTracker;

	public TimelineService(Context context, FragmentManager fragmentManger,
			int screenWidth, Handler requestHandler, PopupWindow popupWindow) {
		this.screenWidth = screenWidth;
		this.mContext = context;
		mFragmentManager = fragmentManger;
		wpLoginUser = WPUserKeeper.readUser(mContext);
		videoFetcher = new VideoFetcher();
		avatarFetcher = ImageFetcher.getInstance(context,
				ImageSpec.AVATAR_SMALL, R.drawable.avatar);
		thumbnailFetcher = ImageFetcher.getInstance(context,
				ImageSpec.THUMBNAIL_NORMAL,
				R.drawable.video_thumb_placeholder);
		// One dialog serves the more-actions of every row; onClick rebinds its buttons each time
		// it opens it.
		dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.item_video_more_action);
		AbstractWeibo.initSDK(mContext);
		handler = requestHandler;
		navigationListView = popupWindow;
		mGaTracker = AnalyticTrackerUtil.getTracker(context);
	}

	public synchronized View loadTimelineView(View view, String url,
			RequestParams params, TabWidget tab) {
		// Defaults to refresh mode, which adds the header and footer and turns on scroll loading.
		return loadTimelineView(view, url, params, tab, true);
	}

	public synchronized View loadTimelineView(View view, String url,
			RequestParams params, TabWidget tab, final boolean refresh) {
		// The endpoint and params are only stored here; the request itself is made by whatever
		// handles the message sent below.
		this.endPoint = url;
		this.params = params;
		this.refreshFlag = refresh;
		// A null view gets a fresh activity_home layout; mContext must be an Activity for this
		// cast and the inflations below.
		if (view == null) {
			view = ((Activity) mContext).getLayoutInflater().inflate(
					R.layout.activity_home, tab, false);
		}

		contentList = (StickyListHeadersListView) view.findViewById(R.id.list);

		// Header and footer start hidden; onScrollStateChanged shows them near the ends of the
		// list and onComplete hides them again.
		if (refresh) {
			header = ((Activity) mContext).getLayoutInflater().inflate(
					R.layout.item_list_header, null);
			footer = ((Activity) mContext).getLayoutInflater().inflate(
					R.layout.item_list_tailer, null);

			contentList.addHeaderView(header);
			contentList.addFooterView(footer);

			header.setVisibility(View.GONE);
			footer.setVisibility(View.GONE);
		}
		contentList.setOnScrollListener(this);
		contentList.setOnHeaderClickListener(this);
		// Clearing the thumbnail when a row goes to the scrap heap stops a reused row from briefly
		// showing the previous picture before its own loads.
		contentList.setRecyclerListener(new RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {
				if (view != null && view.getTag() != null
						&& view.getTag() instanceof MediaViewHolder) {
					MediaViewHolder currentHolder = (MediaViewHolder) view
							.getTag();
					if (currentHolder != null) {
						currentHolder.thumbnail.setImageBitmap(null);
					}
				}
			}
		});

		if (this.params == null) {
			this.params = new RequestParams();
		}
		// The offset and the page size of 5 are written into the stored params.
		this.params.put("start", Integer.toString(start));
		this.params.put("limit", "5");
		// If a request is pending, the lock is held and nothing is sent; otherwise the lock is
		// taken here and released by onComplete. The message's what field carries the offset.
		if (!lock.isWriteLocked()) {
			lock.writeLock().lock();
			handler.sendEmptyMessage(start);
		}
		return view;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Asks the list to lay out again on every scroll callback.
		view.requestLayout();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any change of scroll state stops the playing video and closes the navigation popup.
		if (playingViewHolder != null) {
			stopVideoPlay();
		}
		if (navigationListView != null && navigationListView.isShowing()) {
			navigationListView.dismiss();
		}

		if (refreshFlag) {
			// Position 0 is the header view and 1 is the first row, so the header shows when the
			// list is at or next to its top.
			if (contentList.getFirstVisiblePosition() <= 1
					&& contentList.getFirstVisiblePosition() >= 0) {
				header.setVisibility(View.VISIBLE);
			}

			// The footer is shown once the last visible position passes adapter count minus 2,
			// which needs the adapter that the first non-empty page creates.
			if (adapter != null && contentList.getLastVisiblePosition() > (adapter.getCount() - 2)) {
				footer.setVisibility(View.VISIBLE);
			}

			// Idle at the top acts as pull-to-refresh: the header switches to its loading state
			// and, if no request is pending, the offset resets to 0 so that onComplete replaces
			// the list.
			if (contentList.getFirstVisiblePosition() <= 1
					&& scrollState == OnScrollListener.SCROLL_STATE_IDLE
					&& contentList.getFirstVisiblePosition() >= 0) {
				((TextView) header.findViewById(R.id.header_tips))
						.setText(R.string.list_header_loading);
				ProgressBar loading = (ProgressBar) header
						.findViewById(R.id.header_loading_icon);
				loading.setVisibility(View.VISIBLE);
				if (!lock.isWriteLocked()) {
					lock.writeLock().lock();
					start = 0;
					handler.sendEmptyMessage(start);
				} else {

					Log.d(TAG, "skipped this load because of lock");
				}
			}

			// The list idle with its last row (the footer) in view asks for the next page from the
			// current offset; with no rows laid out (-1) the current offset is requested again.
			if (contentList.getLastVisiblePosition() == contentList.getCount() - 1
					&& scrollState == OnScrollListener.SCROLL_STATE_IDLE) {

				// Uses the same lock rule as loadTimelineView; the unchanged start is the offset
				// of the next page.
				if (!lock.isWriteLocked()) {
					lock.writeLock().lock();
					handler.sendEmptyMessage(start);
				} else {
					Log.d(TAG, "skipped this load because of lock");
				}
			}
		}
	}

	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header,
			int itemPosition, long headerId, boolean currentlySticky) {
		// headerId is used as an index into the adapter's list, and the author of that media is
		// opened. Every profile opened here gets a self flag of 0.
		Media media = (Media) adapter.getItem((int) headerId);
		User user = media.getUser();
		Intent intent = new Intent(mContext, ProfileActivity.class);
		intent.putExtra("com.avos.minute.user_intent", user);
		intent.putExtra("com.avos.minute.self_intent", 0);
		mContext.startActivity(intent);

	}

	Media moreActionMedia;

	@Override
	public void onClick(View v) {
		int position;
		Media media;
		Intent intent;
		switch (v.getId()) {
		case R.id.video_thumb:
			mGaTracker.sendEvent("ui_action", "play_video", "video_thumb", 0L);
			// The previous video is stopped before playingViewHolder is replaced, because
			// afterwards the old holder could no longer be reached to stop it.
			stopVideoPlay();
			position = (Integer) v.getTag(R.id.tag_position);
			playingViewHolder = (MediaViewHolder) v
					.getTag(R.id.tag_video_holder);
			media = (Media) v.getTag(R.id.tag_media);

			playingViewHolder.loading.setVisibility(View.VISIBLE);
			playingViewHolder.targetMedia = media;

			// The spinner stays visible until stopVideoPlay or the media-player callback changes
			// it.
			videoFetcher.LoadVideo(media.getMedia_path(), WPMediaPlayerCallback.getInstance(
					mContext), playingViewHolder);
			break;
		case R.id.video_action_like:
			position = (Integer) v.getTag(R.id.tag_position);
			final Media like_media = (Media) v.getTag(R.id.tag_media);
			// The user is read again so that a login made after construction counts; a null object
			// id means no login, and the login screen opens instead.
			wpLoginUser = WPUserKeeper.readUser(mContext);
			if (wpLoginUser.getObjectId() != null) {
				// The request follows the current state: a media not yet liked gets a like posted,
				// and a liked one has its like deleted.
				if (!like_media.isLiked()) {
					RestClient.post(mContext, StringUtil.getMediaURL(
							"http://api.videoapp.example/api/v1/media/:media_id/likes",
							like_media.getObject_id()), null,
							new VideoLikeResponseHandler(null));
				} else {
					RestClient.delete(StringUtil.getMediaURL(
							"http://api.videoapp.example/api/v1/media/:media_id/likes",
							like_media.getObject_id()),
							new VideoLikeResponseHandler(null));
				}

				// Local state changes at once, without waiting for the server, and only when the
				// tapped view is an ImageView. The icon for the new state is set, the current
				// user's entries are removed from the partial likes or one is added, then the flag
				// flips and the count follows; 10 likes, not liked, becomes liked with 11.
				if (v instanceof ImageView) {
					((ImageView) v).setImageResource(like_media.isLiked() ? R.drawable.like
							: R.drawable.liked);
					if (like_media.isLiked()) {
						Iterator<Like> iterator = like_media.getPartLikes()
								.iterator();
						while (iterator.hasNext()) {
							Like like = iterator.next();
							if (like.getUser().getObjectId()
									.equals(wpLoginUser.getObjectId())) {
								iterator.remove();
							}
						}
					} else {
						like_media.getPartLikes().add(new Like(wpLoginUser));
					}
					like_media.setLiked(!like_media.isLiked());
					int likes = like_media.getLikes();
					like_media.setLikes(like_media.isLiked() ? likes + 1 : likes
							- 1);
					adapter.notifyDataSetChanged();
				}
			} else {
				Intent i = new Intent(mContext, LoginActivity.class);
				i.putExtra("com.avos.minute.activity_type", "internal_login");
				mContext.startActivity(i);
			}
			break;
		case R.id.video_action_comment:
			position = (Integer) v.getTag(R.id.tag_position);
			media = (Media) v.getTag(R.id.tag_media);

			// The row position goes along with the media; updateLocalData takes the same pair to
			// replace a row in place.
			intent = new Intent(mContext, CommentActivity.class);
			intent.putExtra("com.avos.minute.media_intent", media);
			intent.putExtra("com.avos.minute.media_position_intent", position);
			((Activity) mContext).startActivityForResult(intent, 1);
			break;
		case R.id.video_action_more:
			if (playingViewHolder != null) {
				stopVideoPlay();
			}
			// moreActionMedia is a field, so the dialog's listeners always act on the media whose
			// dialog was opened last.
			moreActionMedia = (Media) v.getTag(R.id.tag_media);
			position = (Integer) v.getTag(R.id.tag_position);
			// The row position captured for this opening, used by the delete confirmation.
			final int index = position;
			Button shareToSina, shareToTencent, forUser;

			// The dialog is created once in the constructor and reused. Listeners are set again on
			// every open, so they act on the latest moreActionMedia.
			shareToSina = (Button) dialog.findViewById(R.id.action_share_to_sina);
			shareToTencent = (Button) dialog
					.findViewById(R.id.action_share_to_tencent);
			forUser = (Button) dialog.findViewById(R.id.action_for_user);

			// The two share buttons differ only in the channel code they pass; each saves the
			// thumbnail to disk for the share and closes the dialog.
			shareToSina.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SocialShareUtils.shareMedia(mContext,
							"1",
							moreActionMedia,
							thumbnailFetcher.flateToDisk(moreActionMedia.getThumbnailUrl()));
					dialog.dismiss();
				}
			});

			shareToTencent.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					SocialShareUtils
							.shareMedia(
									mContext,
									"2",
									moreActionMedia,
									thumbnailFetcher.flateToDisk(moreActionMedia
											.getThumbnailUrl()));
					dialog.dismiss();
				}
			});
			// Without a login the dialog is not shown at all, so sharing needs a login as well.
			if (wpLoginUser.getObjectId() == null) {
				Intent i = new Intent(mContext, LoginActivity.class);
				i.putExtra("com.avos.minute.activity_type", "internal_login");
				mContext.startActivity(i);
				break;
			} else if (wpLoginUser.getObjectId().equals(
					moreActionMedia.getUser().getObjectId())) {
				forUser.setText(R.string.delete_text);
				forUser.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						builder.setTitle(R.string.text_delete_confirm);
						builder.setCancelable(false)
								.setPositiveButton(R.string.text_confirm,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dial,
													int id) {

												// The row at index is removed from the list and the
												// view refreshed before the delete request is sent.
												adapter.getList().remove(index);
												adapter.notifyDataSetChanged();
												RestClient
														.delete(StringUtil
																.getMediaURL(
																		"http://api.videoapp.example/api/v1/media/:media_id",
																		moreActionMedia.getObject_id()),
																new VoidHandler());
												dial.dismiss();
											}
										})
								.setNegativeButton(R.string.text_cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dial,
													int id) {
												dial.cancel();
											}
										});
						builder.show();
						// The action dialog closes right after the confirmation appears, leaving
						// only the confirmation on screen.
						dialog.dismiss();

					}
				});
			} else {
				forUser.setText(R.string.report_spam);
				forUser.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The report carries the current user's id as user_id, and the toast
						// appears without waiting for the response.
						RequestParams params = new RequestParams();
						params.put("user_id", wpLoginUser.getObjectId());
						RestClient.post(
								mContext,
								StringUtil.getMediaURL(
										"http://api.videoapp.example/api/v1/media/:media_id/spam",
										moreActionMedia.getObject_id()), params,
								new VoidHandler());
						dialog.dismiss();
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.notification_spam_video), Toast.LENGTH_SHORT).show();
					}
				});
			}
			dialog.show();
			break;
		// Each row draws its own author header; a tap on it opens the profile as a header tap does.
		case R.id.video_author_avatar:
		case R.id.video_author_name:
			// The media's index in the list is passed as headerId, and onHeaderClick reads it back
			// as the position.
			onHeaderClick(contentList, v, 0, adapter.getList().indexOf(v.getTag(R.id.tag_media)), false);
			break;
		default:
			break;
		}

	}

	@Override
	public void onComplete(List<Media> medias) {
		// The branches are tried in order. The first non-empty page creates the adapter on these
		// medias and attaches it.
		if (adapter == null && medias.size() > 0) {
			adapter = new MediaListAdapter(mContext, medias);
			adapter.setOnClickListener(this);
			contentList.setAdapter(adapter);
			contentList.setDrawingListUnderStickyHeader(true);
			adapter.notifyDataSetChanged();
			contentList.setSelection(0);
		} else if (start != 0 && medias.size() > 0) {
			adapter.getList().addAll(medias);
			adapter.notifyDataSetChanged();
		} else if (start != 0 && medias.size() == 0) {

			if (refreshFlag) {
				footer.setVisibility(View.GONE);
			}
		} else if (adapter == null && medias.size() == 0) {
			// no list yet and nothing returned: leave the view empty
		} else if (start == 0) {

			if (refreshFlag) {

				((TextView) header.findViewById(R.id.header_tips))
						.setText(R.string.list_header_release_to_load);
				header.setVisibility(View.GONE);
				footer.setVisibility(View.GONE);
			}
			adapter.getList().clear();
			adapter.getList().addAll(medias);
			adapter.notifyDataSetChanged();
			contentList.setSelection(0);
		}

		// In every branch the header and footer end hidden, the lock is freed and start moves past
		// the items received. For example, start 0 with 5 items gives 5, a later page of 3 gives
		// 8, and a refresh resets to 0 and its 5 items give 5.
		if (header != null) {
			header.setVisibility(View.GONE);
		}
		if (footer != null) {
			footer.setVisibility(View.GONE);
		}

		lock.writeLock().unlock();
		start = start + medias.size();
	}

	/**
	 * Stops playback through the media-player callback, shows the thumbnail again and hides the
	 * spinner. playingViewHolder is kept, so later calls act on the same row again.
	 */
	public void stopVideoPlay() {
		if (playingViewHolder != null) {
			WPMediaPlayerCallback.getInstance(mContext).stop(playingViewHolder);
			playingViewHolder.thumbnail.setVisibility(View.VISIBLE);
			playingViewHolder.loading.setVisibility(View.GONE);
		}
	}

	public void updateLocalData(Media m, int position) {
		// Replaces one media in place. A missing adapter, a position of -1 or a position past the
		// end is ignored; with 5 items, position 5 does nothing.
		if (adapter != null && position != -1 && position < adapter.getCount()) {
			adapter.getList().set(position, m);
			adapter.notifyDataSetChanged();
		}
	}

}
