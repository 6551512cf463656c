// Stand-in for the ShareSDK social sign-in and sharing SDK: the older API, a Platform reached
// through getWeibo whose listener receives the AbstractWeibo.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public abstract class AbstractWeibo extends Platform {

	protected AbstractWeibo(Context context, String name) {
		super(context, name);
	}

	public static void initSDK(Context context) {
		// In these stubs this loads the test accounts from sharesdk.json on the classpath, whereas
		// the real SDK sets up its platforms from the app's own configuration.
		ShareSDK.initSDK(context);
	}

	public static AbstractWeibo getWeibo(Context context, String name) {
		return new AbstractWeibo(context, name) {
		};
	}

	public void setWeiboActionListener(final WeiboActionListener listener) {
		setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				listener.onComplete(AbstractWeibo.this, action, res);
			}

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				listener.onError(AbstractWeibo.this, action, t);
			}

			@Override
			public void onCancel(Platform platform, int action) {
				listener.onCancel(AbstractWeibo.this, action);
			}
		});
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
