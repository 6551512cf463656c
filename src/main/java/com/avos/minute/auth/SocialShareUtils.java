/*
 * Posts a media item to one of three social networks through ShareSDK. The network code picks the
 * platform and its share-parameter type, and the post text is built from the media's description
 * and encoded id. The outcome is reported through an AuthorizeActionListener created with no
 * callback, so the user sees only a success, cancel or failure toast.
 */
package com.avos.minute.auth;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.framework.AbstractWeibo;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.avos.minute.data.Media;
import com.avos.minute.listener.AuthorizeActionListener;

public class SocialShareUtils {

	private static final String TAG = SocialShareUtils.class.getSimpleName();
	
	/**
	 * network uses the same codes that AuthorizeActionListener uses as ThirdpartyAccountKeeper
	 * keys: "1" Sina Weibo, "2" Tencent Weibo, "7" Renren. share_image_path is a local file path.
	 */
	public static void shareMedia(Context ctx, String network, Media media, String share_image_path){
		// Returns without sharing when the context or media is null, or the network code is null
		// or empty.
		if(ctx==null || network==null || network.length()<1 || media==null) return;
		
		//init share
		AbstractWeibo weibo = null;
		AbstractWeibo.ShareParams shareParams = null;
		String share_content="";
		
		if("1".equalsIgnoreCase(network)){
			//sina weibo
			weibo = AbstractWeibo.getWeibo(ctx, "SinaWeibo");
			shareParams = new SinaWeibo.ShareParams();
			// A non-empty description leads the post; otherwise a fixed default sentence is used.
			// Both forms end with the video address, which puts getId_encoded() after a '#',
			// followed by a trailing handle.
			if(media.getDescription()!=null && media.getDescription().length()>0){
				share_content=String.format("%s 视频地址：http://video-share.example/v/#%s @DemoClip", media.getDescription(), media.getId_encoded());
			}
			else{
				share_content=String.format("我刚刚发现了一段非常好玩的小视频，共享给大家瞧瞧：）视频地址：http://video-share.example/v/#%s @DemoClip", media.getId_encoded());
			}
		}
		else if("2".equalsIgnoreCase(network)){
			//tencent weibo
			weibo = AbstractWeibo.getWeibo(ctx, "TencentWeibo");
			shareParams = new TencentWeibo.ShareParams();
			// Same text rules as the Sina branch, but with a different trailing handle.
			if(media.getDescription()!=null && media.getDescription().length()>0){
				share_content=String.format("%s 视频地址：http://video-share.example/v/#%s @ClipDemo", media.getDescription(), media.getId_encoded());
			}
			else{
				share_content=String.format("我刚刚发现了一段非常好玩的小视频，共享给大家瞧瞧：）视频地址：http://video-share.example/v/#%s @ClipDemo", media.getId_encoded());
			}
		}
		else if("7".equalsIgnoreCase(network)){
			//renren
			weibo = AbstractWeibo.getWeibo(ctx, "Renren");
			shareParams = new Renren.ShareParams();
			// Same text rules and handle as the Sina branch.
			if(media.getDescription()!=null && media.getDescription().length()>0){
				share_content=String.format("%s 视频地址：http://video-share.example/v/#%s @DemoClip", media.getDescription(), media.getId_encoded());
			}
			else{
				share_content=String.format("我刚刚发现了一段非常好玩的小视频，共享给大家瞧瞧：）视频地址：http://video-share.example/v/#%s @DemoClip", media.getId_encoded());
			}
		}
		
		//install share event handler
		weibo.setWeiboActionListener(new AuthorizeActionListener(ctx, null));
		
		//set share params
		shareParams.text = share_content;
		//only set image path to share image(local path)
		shareParams.imagePath = share_image_path;
		
		//share
		Log.d(TAG, "share media(content="+shareParams.text+", image="+shareParams.imagePath+") to social "+network);
		// The listener and the params are set before this call, so the outcome of this share
		// reaches the toast handlers.
		weibo.share(shareParams);
	}
	
	public static void shareConnectorInfo(Context ctx, String network, String final_url){
	}
}
