// Stand-in for the ShareSDK social sign-in and sharing SDK: the Renren platform; the app
// reaches the platform through ShareSDK.getPlatform(context, "Renren") and uses only its ShareParams.
package cn.sharesdk.renren;

import cn.sharesdk.framework.AbstractWeibo;

public class Renren {

	public static class ShareParams extends AbstractWeibo.ShareParams {
	}
}
