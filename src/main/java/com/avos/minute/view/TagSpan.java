/*
 * A clickable, non-underlined text span in a fixed colour that carries a Tag built from its text.
 * Clicking opens the tag detail screen with a slide animation when a stored user with a non-empty
 * object id exists, and otherwise prompts the user to log in.
 */
package com.avos.minute.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.avos.minute.R;
import com.avos.minute.TagDetailActivity;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.Tag;
import com.avos.minute.data.User;
import com.avos.minute.util.StringUtil;
import com.avos.minute.util.Utils;

public class TagSpan extends ClickableSpan {

	Context mContext;
	int     mUsernameColor;
	Tag    tag;

	public TagSpan(Context context, String tagString, int color) {
		super();
		this.mContext = context;
		tag = new Tag();
		// Strips the first and last characters, so a five-character string keeps its middle three;
		// the string must have at least two characters.
		tag.setTag(tagString.substring(1, tagString.length() - 1));
		this.mUsernameColor = color;
	}

	@Override
	public void onClick(View widget) {
		User user = WPUserKeeper.readUser(mContext);
		if (user != null && !StringUtil.empty(user.getObjectId())) {
			Intent intent = new Intent(mContext, TagDetailActivity.class);
			intent.putExtra("com.avos.minute.tag_intent", tag);
			mContext.startActivity(intent);
			 ((Activity) mContext).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		} else {
			Utils.promoteLogin(mContext);
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {  
        super.updateDrawState(ds);  
        ds.setUnderlineText(false);
        ds.setColor(mUsernameColor);
    } 
}
