package com.avos.minute.auth;

import android.content.Context;

import com.avos.minute.data.Media;
import com.avos.minute.util.SocialShareUtils;

/**
 * Repeats a media share once the network it goes to has been authorized, with the same text.
 */
public class ShareMediaAuthorizeCallback implements ThirdPartyAuthorizeCallback {

	private Context mContext;
	private String socialType;
	private Media media;
	private String messageContent;

	public ShareMediaAuthorizeCallback(Context context, String socialType, Media media,
			String messageContent) {
		this.mContext = context;
		this.socialType = socialType;
		this.media = media;
		this.messageContent = messageContent;
	}

	@Override
	public void afterAuthrozeCallback() {
		// The local image was not handed over, so the share goes without one.
		SocialShareUtils.shareMediaWithContent(mContext, socialType, media, messageContent, "");
	}
}
