// Stand-in for the ShareSDK social sign-in and sharing SDK: the Facebook platform; the app
// reaches the platform through ShareSDK.getPlatform(context, "Facebook") and uses only its ShareParams.
package cn.sharesdk.facebook;

import cn.sharesdk.framework.Platform;

public class Facebook {

	public static class ShareParams extends Platform.ShareParams {
	}
}
