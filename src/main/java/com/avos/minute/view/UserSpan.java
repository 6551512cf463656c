/*
 * A clickable text span that draws a user's name in a fixed color without an underline. On tap it
 * opens that user's profile for a signed-in reader, or the login screen otherwise.
 */
package com.avos.minute.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.avos.minute.ProfileActivity;
import com.avos.minute.R;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.User;
import com.avos.minute.util.StringUtil;
import com.avos.minute.util.Utils;

/**
 * A clickable @user inside a comment, a description or the likes line; a tap opens that user's
 * profile. The user may carry only a username.
 */
public class UserSpan extends ClickableSpan {

	Context mContext;
	int     mUsernameColor;
	User    user;

	public UserSpan(Context context, User user, int color) {
		super();
		this.mContext = context;
		this.user = user;
		this.mUsernameColor = color;
	}

	@Override
	public void onClick(View widget) {
		User loginUser = WPUserKeeper.readUser(mContext);
		// A stored login user without an object id counts as signed out, so the tap leads to login
		// instead of the profile.
		if (loginUser != null && !StringUtil.empty(loginUser.getObjectId())) {
			Intent intent = new Intent(mContext, ProfileActivity.class);
			intent.putExtra("com.avos.minute.user_intent", user);
			intent.putExtra("com.avos.minute.self_intent", 0);
			mContext.startActivity(intent);
			((Activity) mContext).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		} else {
			Utils.promoteLogin(mContext);
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		// ClickableSpan's base drawing underlines the text and applies the link color; both are
		// overridden after super so the given color wins.
		ds.setUnderlineText(false);
		ds.setColor(mUsernameColor);
	}
}
