/*
 * Lets the user choose a tag and returns it to the caller through setResult. The user can either
 * type a custom tag and press the add button, or tap one of the popular tags. The popular tags are
 * fetched again on every resume. This activity receives the answer itself as the
 * PopularTagResponseHandler callback and rebuilds the list from it. Backing out also returns
 * RESULT_OK, but without a tag extra.
 */
package com.avos.minute;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.data.Tag;
import com.avos.minute.handler.PopularTagResponseHandler;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.StringUtil;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.List;

public class TagPickerActivity extends SherlockActivity implements
		PopularTagResponseHandler.onCompleteCallback, AdapterView.OnItemClickListener {
	private final static String TAG = TagPickerActivity.class.getSimpleName();

	private EditText customTag = null;
	private ListView candidateTagList = null;
	private ArrayAdapter<String> tagAdapter = null;
	private ImageView addButton = null;

	/**
	 * Result key for the chosen tag; callers read it from the returned intent.
	 */
	public final static String INTENT_TAG = "wantedTag";

	/**
	 * Kept in the same order as the adapter's rows, so a list position indexes straight into it.
	 */
	private List<Tag> candidateTags = new ArrayList<Tag>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		this.setContentView(R.layout.activity_tag_picker);

		setupActionBar();

		customTag = (EditText) findViewById(R.id.custome_tag_edit);
		candidateTagList = (ListView) findViewById(R.id.candidate_tag_list);
		addButton = (ImageView) findViewById(R.id.btn_add_tag);

		addButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the trimmed text is empty according to StringUtil.empty, the click does
				// nothing and the picker stays open.
				String tag = customTag.getText().toString().trim();

				if (!StringUtil.empty(tag)) {
					Intent retIntent = new Intent();
					retIntent.putExtra(INTENT_TAG, tag);

					setResult(RESULT_OK, retIntent);

					TagPickerActivity.this.finish();
				}

			}
		});

		mGaTracker = AnalyticTrackerUtil.getTracker(this);
	}

	// Need gaTracker for Analytic track
	private Tracker mGaTracker = null;

	public void setupActionBar() {

		ActionBar actionBar = getSupportActionBar();

		actionBar.setTitle(getResources().getText(R.string.text_title_pick_tag));
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
	}

	public void onResume() {
		super.onResume();

		mGaTracker.sendView("TagPicker");
		AVAnalytics.onResume(this);

		// Runs on every resume, so the list reflects the server's latest popular tags each time
		// the picker comes back into view.
		RestClient.get("http://backend.example/api/v1/tags/popular", null,
				new PopularTagResponseHandler(this));
	}

	public void onPause() {
		super.onPause();

		AVAnalytics.onPause(this);
	}

	@Override
	public void onComplete(List<Tag> tags) {
		// onResume sends a new request every time, so each answer replaces the list.
		candidateTags.clear();
		candidateTags.addAll(tags);

		// Takes the display strings from candidateTags in order, which keeps row positions aligned
		// with the list used by onItemClick.
		List<String> tagContents = new ArrayList<String>();

		for (Tag tag : candidateTags) {
			tagContents.add(tag.getTag());
		}

		// A fresh adapter is built for each answer instead of updating the old one in place.
		tagAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, tagContents);
		candidateTagList.setAdapter(tagAdapter);
		candidateTagList.setOnItemClickListener(this);
		tagAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// Rejects positions outside the current list, for example a tap that arrives after a
		// shorter answer has replaced it.
		if (position >= 0 && position < candidateTags.size()) {
			String tag = candidateTags.get(position).getTag();

			if (!StringUtil.empty(tag)) {
				Intent retIntent = new Intent();
				retIntent.putExtra(INTENT_TAG, tag);

				setResult(RESULT_OK, retIntent);

				this.finish();
			}
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
		// The share item is handled the same as up-navigation: both leave through onBackPressed.
		case R.id.action_share:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Reports RESULT_OK with no INTENT_TAG extra, so callers must check for the extra rather
		// than rely on the result code.
		Intent retIntent = new Intent();

		setResult(RESULT_OK, retIntent);

		this.finish();
		this.overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_right);
	}
}
