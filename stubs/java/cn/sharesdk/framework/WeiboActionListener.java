// Stand-in for the ShareSDK social sign-in and sharing SDK: the callback of the older AbstractWeibo API.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface WeiboActionListener {

	public void onComplete(AbstractWeibo weibo, int action, HashMap<String, Object> res);

	public void onError(AbstractWeibo weibo, int action, Throwable t);

	public void onCancel(AbstractWeibo weibo, int action);
}
