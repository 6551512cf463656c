package com.avos.minute.auth;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.minute.R;
import com.avos.minute.data.Media;
import com.avos.minute.util.SocialShareUtils;

/**
 * Lets the user edit the text of a share before it goes out. Extras: "socialType", "params"
 * (ShareParams) and, for a video, "media"; without a media the profile is shared.
 */
public class ShareMessageActivity extends SherlockActivity {

	private String socialType;
	private ShareParams params;
	private Media media;
	private EditText messageText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_share_message);
		setupActionBar();

		socialType = getIntent().getStringExtra("socialType");
		params = (ShareParams) getIntent().getSerializableExtra("params");
		media = getIntent().getParcelableExtra("media");

		messageText = (EditText) findViewById(R.id.share_message_text);
		messageText.setText(params.getValue("text"));

		Button sendButton = (Button) findViewById(R.id.share_message_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = messageText.getText().toString();
				if (media != null) {
					SocialShareUtils.shareMediaWithContent(ShareMessageActivity.this, socialType,
							media, text, params.getValue("imagepath"));
				} else {
					SocialShareUtils.shareProfile(ShareMessageActivity.this, socialType, text,
							params.getValue("imagepath"), params.getValue("actionurl"));
				}
				onBackPressed();
			}
		});
	}

	public void setupActionBar() {
		ActionBar bar = getSupportActionBar();
		bar.setTitle(getResources().getText(R.string.title_activity_share));
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayUseLogoEnabled(false);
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
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
}
