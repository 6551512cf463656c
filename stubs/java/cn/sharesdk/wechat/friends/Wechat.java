// Stand-in for the ShareSDK social sign-in and sharing SDK: the Wechat platform (to one friend); the app
// reaches the platform through ShareSDK.getPlatform(context, "Wechat") and uses only its ShareParams.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat {

	public static class ShareParams extends Platform.ShareParams {
		public String title;
		public String url;
		public int shareType;
	}
}
