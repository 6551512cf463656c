/*
 * Lets the user pick a nearby place name and hands it back to the caller as an activity result. On
 * every resume it reads the application's current location and starts an asynchronous category
 * search within a bound around it. The search callback refills locationCandidates and posts to a
 * main-thread handler, which hides the loading views and attaches the adapter. The adapter draws
 * rows from locationCandidates and currentSelected. A row tap or a back press turns these into a
 * result intent holding the chosen title (or an empty string) plus the coordinates searched
 * around.
 */
package com.avos.minute;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.List;

public class LocationPickerActivity extends SherlockActivity implements
		PoiSearch.OnPoiSearchListener {

	private static final String TAG = LocationPickerActivity.class
			.getSimpleName();

	private Tracker mGaTracker = null;

	private ListView poiItemList = null;

	private ProgressBar progressBar = null;

	private TextView statusText = null;

	private LayoutInflater inflater = null;

	/**
	 * Created with the activity but only attached to the list once the first search answer
	 * arrives, so the list stays blank until then.
	 */
	private LocationAdatper adapter = new LocationAdatper();

	/**
	 * Result extra keys; the caller reads the chosen title and the coordinates used for the search
	 * under these names.
	 */
	public static final String CURRENT_LOCATION = "pick_location";

	public static final String CURRENT_LOCATION_LAT = "current_latitude";

	public static final String CURRENT_LOCATION_LNG = "current_longitude";

	/**
	 * Pipe-separated category names passed as the type filter of a query whose keyword is empty,
	 * so results are limited to these categories.
	 */
	private static final String POI_CATEGORIES = "餐饮服务|"
			+ "体育休闲服务|" + "住宿服务|" + "风景名胜|" + "商务住宅|"
			+ "交通设施服务|" + "地名地址信息";

	/**
	 * Index into locationCandidates of the checked row, or -1 for none; getView shows the check
	 * mark only on this row.
	 */
	private int currentSelected = -1;

	/**
	 * Coordinates of the last location searched around; they stay 0 if no location was ever
	 * available, and are returned either way.
	 */
	private double currentLat = 0;

	private double currentLng = 0;

	private List<String> locationCandidates = new ArrayList<String>(30);

	private static final int POIPLACING = 0;
	private static final int POISEARCH = 1;
	/**
	 * Created on the main thread, so messages are handled there: POIPLACING updates the status
	 * text, and POISEARCH swaps the loading views for the list.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (POISEARCH == msg.what) {
				runOnUiThread(new Runnable() {
					public void run() {
						progressBar.setVisibility(View.GONE);
						statusText.setVisibility(View.GONE);
						// Setting the adapter on each answer also makes the list re-read the row
						// count after locationCandidates was replaced.
						poiItemList.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				});
			} else if (msg.what == POIPLACING) {
				statusText.setText(R.string.location_near_search);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar feature must be requested before setContentView, or the request throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_locations);
		setupActionBar();
		inflater = LayoutInflater.from(this);
		poiItemList = (ListView) findViewById(R.id.location_list);
		progressBar = (ProgressBar) findViewById(R.id.loading);
		statusText = (TextView) findViewById(R.id.loadingStatus);
		mGaTracker = AnalyticTrackerUtil.getTracker(this);

		poiItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the checked row unchecks it, so the result carries an empty title; any
				// other tap checks that row. Either way the picker closes at once.
				if (currentSelected == position) {
					currentSelected = -1;
				} else {
					currentSelected = position;
				}
				adapter.notifyDataSetChanged();
				Intent retIntent = new Intent();
				if (currentSelected != -1) {
					retIntent.putExtra(
							CURRENT_LOCATION,
							locationCandidates
									.get(currentSelected));
				} else {
					retIntent.putExtra(CURRENT_LOCATION, "");
				}
				retIntent.putExtra(CURRENT_LOCATION_LAT, currentLat);
				retIntent.putExtra(CURRENT_LOCATION_LNG, currentLng);
				setResult(RESULT_OK, retIntent);
				finish();
			}
		});
	}

	public void setupActionBar() {
		ActionBar bar = getSupportActionBar();
		bar.setTitle(getResources().getText(R.string.add_location));
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayUseLogoEnabled(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		mGaTracker.sendView("LocationPicker");
		// This runs on every resume, and each answer replaces locationCandidates.
		searchNearbyPlaces();
		AVAnalytics.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Builds the same result as a row tap, so backing out still returns the current selection
		// and coordinates instead of cancelling.
		Intent retIntent = new Intent();
		if (currentSelected != -1) {
			retIntent.putExtra(CURRENT_LOCATION,
					locationCandidates.get(currentSelected));
		} else {
			retIntent.putExtra(CURRENT_LOCATION, "");
		}
		retIntent.putExtra(CURRENT_LOCATION_LAT, currentLat);
		retIntent.putExtra(CURRENT_LOCATION_LNG, currentLng);
		setResult(RESULT_OK, retIntent);
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	private void searchNearbyPlaces() {
		PlayshotApplication app = (PlayshotApplication) getApplication();
		AMapLocation location = app.getCurrentLocation();
		// With no known location nothing is searched, and the loading views stay visible.
		if (location != null) {
			currentLat = location.getLatitude();
			currentLng = location.getLongitude();
			String cityCode = location.getCityCode();
			handler.sendEmptyMessage(POIPLACING);
			PoiSearch.Query query = new PoiSearch.Query("", POI_CATEGORIES,
					cityCode);
			// Only the first page of up to 20 results is fetched, within a bound of 2000 around
			// the current point.
			query.setPageSize(20);
			query.setPageNum(0);
			PoiSearch poiSearch = new PoiSearch(this, query);
			poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(currentLat,
					currentLng), 2000));
			poiSearch.setOnPoiSearchListener(this);
			poiSearch.searchPOIAsyn();
		}
	}

	@Override
	public void onPoiItemDetailSearched(PoiItemDetail detail, int retCode) {
	}

	@Override
	public void onPoiSearched(PoiResult searchResult, int retCode) {
		// Only return code 0 is handled; any other code leaves the loading views in place and the
		// list unchanged.
		if (retCode == 0) {
			try {
				// Cleared before filling, so a repeated search on resume replaces the list rather
				// than appending to it. If reading the result throws, the partly filled list is
				// still shown.
				locationCandidates.clear();
				int pageCount = searchResult.getPageCount();
				if (pageCount > 0) {
					List<PoiItem> tmp = searchResult.getPois();
					if (tmp != null) {
						for (PoiItem item : tmp) {
							Log.d(TAG, "item info:" + item.toString());
							locationCandidates.add(item.getTitle());
						}
					}
				}
			} catch (Exception ex) {
				Log.w(TAG, ex);
			}
			// Posted to the handler because the adapter and views must be changed on the main
			// thread.
			handler.sendEmptyMessage(POISEARCH);
		}
	}

	private class LocationAdatper extends BaseAdapter {

		@Override
		public int getCount() {
			return locationCandidates.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions give null, and getView then leaves whatever text the recycled
			// row already had.
			if (position >= 0 && position < locationCandidates.size()) {
				return locationCandidates.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object locationText = getItem(position);
			PoiItemHolder holder = null;
			// Rows are recycled: a new row stores its views in a PoiItemHolder tag, so later reuse
			// skips findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_poi_location,
						parent, false);
				holder = new PoiItemHolder();
				holder.location = (TextView) convertView
						.findViewById(R.id.location_title);
				holder.picked = (ImageView) convertView
						.findViewById(R.id.location_pick);
				convertView.setTag(holder);
			} else {
				holder = (PoiItemHolder) convertView.getTag();
			}
			if (locationText != null) {
				holder.location.setText((String) locationText);
			}
			if (currentSelected != position) {
				holder.picked.setVisibility(View.GONE);
			} else {
				holder.picked.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	public static class PoiItemHolder {
		TextView location;
		ImageView picked;
	}
}
