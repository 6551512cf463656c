// Stand-in for the ShareSDK social sign-in and sharing SDK: the Tencent Weibo platform.
package cn.sharesdk.tencent.weibo;

import android.content.Context;

import cn.sharesdk.framework.AbstractWeibo;
import cn.sharesdk.framework.Platform;

public class TencentWeibo extends Platform {

	public TencentWeibo(Context context) {
		super(context, "TencentWeibo");
	}

	public static class ShareParams extends AbstractWeibo.ShareParams {
	}
}
