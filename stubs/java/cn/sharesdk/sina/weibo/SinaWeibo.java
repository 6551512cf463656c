// Stand-in for the ShareSDK social sign-in and sharing SDK: the Sina Weibo platform.
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.AbstractWeibo;
import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {

	public SinaWeibo(Context context) {
		super(context, "SinaWeibo");
	}

	public static class ShareParams extends AbstractWeibo.ShareParams {
		public String imageUrl;
	}
}
