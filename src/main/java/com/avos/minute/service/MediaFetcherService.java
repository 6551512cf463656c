package com.avos.minute.service;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TabWidget;

import com.avos.minute.EventsCombMediaListAdapter;
import com.avos.minute.MediaListClickListener;
import com.avos.minute.R;
import com.avos.minute.data.Event;
import com.avos.minute.data.Media;
import com.avos.minute.handler.MediaListResponseHandler;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives one paged media list (the home feed, a tag's media, a single video, the explore pages).
 * It asks the owner for a page by sending the start offset as msg.what to the supplied Handler;
 * the owner fetches it and hands the result back through onComplete. A banner or a strip of
 * events may be shown as the list's first row, and row taps go to MediaListClickListener.
 */
public class MediaFetcherService implements MediaListResponseHandler.onCompleteCallback,
		OnScrollListener, ViewPager.OnPageChangeListener {

	/**
	 * Bundle keys shared by saveInstanceState and reloadInstanceState; a Bundle is read back only
	 * with the keys it was written with.
	 */
	private static final String STATE_MEDIA = "com.avos.minute.state_media";
	private static final String STATE_START = "com.avos.minute.state_start";
	private static final String STATE_POSITION = "com.avos.minute.state_position";

	private Context mContext;
	private Fragment fragment;
	private Handler handler;
	private PullToRefreshListView listView;
	private View loadingView;
	private EventsCombMediaListAdapter adapter;
	private MediaListClickListener clickListener;
	private Dialog shareDialog;
	private Dialog moreActionDialog;
	private List<Media> mediaList = new ArrayList<Media>();
	private Event banner;
	private List<Event> events;
	private int currentEventIndex = 0;
	private Handler slideHandler;
	private Runnable slideTask;
	private boolean dragging = false;
	private boolean refreshFlag = true;
	/**
	 * Offset of the next page: the number of media in the list.
	 */
	private int start = 0;
	/**
	 * Set while a page request is out; only one is sent at a time.
	 */
	private boolean loading = false;

	public MediaFetcherService(Context context, Fragment fragment, int screenWidth,
			Handler requestHandler) {
		this.mContext = context;
		this.fragment = fragment;
		this.handler = requestHandler;
	}

	public View loadTimelineView(View view, String url, RequestParams params, TabWidget tab) {
		return loadTimelineView(view, url, params, tab, true);
	}

	/**
	 * Loads the first page into the list inside view. With refresh false the list has no pull to
	 * refresh and no load more.
	 */
	public View loadTimelineView(View view, String url, RequestParams params, TabWidget tab,
			boolean refresh) {
		// Set before setupListView, which reads it to turn pull to refresh and load more on or
		// off.
		this.refreshFlag = refresh;
		setupListView(view);
		loadPage(0);
		return view;
	}

	private void setupListView(View view) {
		// The constructor may get a null context, and the fragment's activity is used then;
		// getActivity is null until the fragment is attached.
		if (mContext == null) {
			mContext = fragment.getActivity();
		}
		listView = (PullToRefreshListView) view.findViewById(R.id.list);
		loadingView = view.findViewById(R.id.loading);
		listView.setPullToRefreshEnabled(refreshFlag);
		listView.setOnScrollListener(this);
		if (refreshFlag) {
			listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					loadPage(0);
				}
			});
			// Each time the last row shows, the page after the loaded media is asked for. While a
			// request is out, loadPage drops the call, so repeated callbacks send one request.
			listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
				@Override
				public void onLastItemVisible() {
					loadPage(start);
				}
			});
		}
		// When the list is set up again on a new view, the existing adapter is put back on it.
		if (adapter != null) {
			listView.getRefreshableView().setAdapter(adapter);
		}
	}

	private void loadPage(int offset) {
		if (!loading) {
			loading = true;
			// start holds the requested offset until onComplete, which replaces the list when it
			// is 0 and appends otherwise. The owner gets the offset as msg.what, e.g. 20 once 20
			// media are loaded.
			start = offset;
			handler.sendEmptyMessage(start);
		}
	}

	/**
	 * A page starting at 0 replaces the list; any other page is appended.
	 */
	@Override
	public void onComplete(List<Media> medias) {
		if (start == 0) {
			mediaList.clear();
		}
		mediaList.addAll(medias);
		// Next offset, e.g. 20 loaded plus a page of 20 gives 40.
		start = mediaList.size();
		if (adapter == null) {
			bindAdapter();
		} else {
			adapter.notifyDataSetChanged();
		}
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
		listView.onRefreshComplete();
		// Cleared last, so no new page is asked for before this one is in the list.
		loading = false;
	}

	/**
	 * Builds the adapter for the current list, banner and events, and the click listener with the
	 * two row dialogs, and sets them on the list.
	 */
	private void bindAdapter() {
		// The rows of the old adapter go away with it, so a video playing in one of them is
		// stopped first.
		stopPlaying();
		// Both dialogs are made together, once, and kept across adapter rebuilds.
		if (shareDialog == null) {
			shareDialog = new Dialog(mContext);
			shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			shareDialog.setContentView(R.layout.item_video_share_action);
			moreActionDialog = new Dialog(mContext);
			moreActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			moreActionDialog.setContentView(R.layout.item_video_more_action);
		}
		adapter = new EventsCombMediaListAdapter(mContext, mediaList, banner, events, this);
		// The rebuilt adapter keeps showing the event page that was current.
		adapter.setCurrentEventIndex(currentEventIndex);
		clickListener = new MediaListClickListener(mContext, fragment, adapter, shareDialog,
				moreActionDialog);
		adapter.setOnClickListener(clickListener);
		listView.getRefreshableView().setAdapter(adapter);
	}

	private void stopPlaying() {
		if (clickListener != null) {
			WPMediaPlayerCallback.getInstance(mContext).stop(clickListener.getPlayingViewHolder());
			clickListener.setPlayingViewHolder(null);
		}
	}

	public void onPause() {
		stopPlaying();
	}

	public void saveInstanceState(Bundle state) {
		state.putParcelableArrayList(STATE_MEDIA, new ArrayList<Media>(mediaList));
		state.putInt(STATE_START, start);
		if (listView != null) {
			// Without a list no position is stored, and reloadInstanceState then reads 0, the top.
			state.putInt(STATE_POSITION, listView.getRefreshableView().getFirstVisiblePosition());
		}
	}

	/**
	 * Shows the saved list in view again, without a request.
	 */
	public void reloadInstanceState(View view, String url, Bundle state) {
		// state must come from saveInstanceState; without the media entry, addAll throws.
		ArrayList<Media> saved = state.getParcelableArrayList(STATE_MEDIA);
		mediaList.clear();
		mediaList.addAll(saved);
		// Restored so load more continues after the saved rows instead of starting over.
		start = state.getInt(STATE_START);
		setupListView(view);
		if (adapter == null) {
			bindAdapter();
		}
		listView.getRefreshableView().setSelection(state.getInt(STATE_POSITION));
	}

	/**
	 * position is the row's position in the list, banner or event row included (as the row
	 * actions pass it on).
	 */
	public void updateLocalData(Media m, int position) {
		if (adapter != null) {
			// Rows before the media are subtracted, e.g. with one such row, position 3 is media
			// index 2. Positions outside the list are ignored.
			int index = position - adapter.getAuxItemsCount();
			if (index >= 0 && index < mediaList.size()) {
				mediaList.set(index, m);
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void setBanner(Event banner) {
		this.banner = banner;
		// The banner and events reach the adapter only through its constructor, so a change
		// rebuilds it, and that also stops playback.
		if (adapter != null) {
			bindAdapter();
		}
	}

	public void setEventInfo(List<Event> events) {
		this.events = events;
		if (adapter != null) {
			bindAdapter();
		}
	}

	/**
	 * The owner posts task on handler to turn the event pages; while the user drags the pages the
	 * task is held back.
	 */
	public void setSlideComponents(Handler handler, Runnable task) {
		this.slideHandler = handler;
		this.slideTask = task;
	}

	/**
	 * Turns the event strip to its next page, back to the first after the last.
	 */
	public void switchNextPage() {
		if (adapter != null && events != null && events.size() > 0) {
			// Wraps around, e.g. with 3 events index 2 goes to 0.
			currentEventIndex = (currentEventIndex + 1) % events.size();
			adapter.setCurrentEventIndex(currentEventIndex);
			// The pager is found only while the event row is laid out; otherwise only the index
			// moves.
			ViewPager pager = (ViewPager) listView.getRefreshableView().findViewById(
					R.id.event_pager);
			if (pager != null) {
				pager.setCurrentItem(currentEventIndex, true);
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentEventIndex = position;
		if (adapter != null) {
			adapter.setCurrentEventIndex(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (slideHandler != null) {
			// A drag cancels the pending turn, and once the drag settles the task is posted again
			// 4 s later. Page changes that did not start with a drag post nothing here.
			if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				slideHandler.removeCallbacks(slideTask);
				dragging = true;
			} else if (state == ViewPager.SCROLL_STATE_IDLE && dragging) {
				dragging = false;
				slideHandler.postDelayed(slideTask, 4000L);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Any scroll of the list stops the video that is playing.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Runs on every state change, settling to idle included.
		stopPlaying();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
}
