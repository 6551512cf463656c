// Stand-in for the ShareSDK social sign-in and sharing SDK: the Wechat Moments platform; the app
// reaches the platform through ShareSDK.getPlatform(context, "WechatMoments") and uses only its ShareParams.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments {

	public static class ShareParams extends Platform.ShareParams {
		public String title;
		public String url;
		public int shareType;
	}
}
