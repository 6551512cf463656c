/*
 * Subclasses the ShareSDK WeChat handler activity without changing it.
 */
package com.avos.minute.wxapi;

import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity {
}
