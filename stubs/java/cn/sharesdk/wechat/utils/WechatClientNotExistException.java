// Stand-in for the ShareSDK social sign-in and sharing SDK: the error of a Wechat share when no
// Wechat account is configured (the real one: no Wechat client on the device).
package cn.sharesdk.wechat.utils;

public class WechatClientNotExistException extends Exception {

	public WechatClientNotExistException() {
		super("no Wechat client");
	}
}
