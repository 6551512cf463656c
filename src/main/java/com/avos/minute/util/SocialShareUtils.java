/*
 * Builds and sends share posts through ShareSDK, picking a platform from a string type code: "1"
 * SinaWeibo, "2" TencentWeibo, "7" Renren, "10" Facebook, "22" Wechat, "23" WechatMoments. Media
 * sharing starts at shareMediaWithView, which makes sure a thumbnail file is on disk. It then
 * either opens ShareMessageActivity so the user can edit the text, or posts directly through
 * shareMedia; shareMediaWithContent posts text the user wrote. Profile shares, friend invitations
 * and the promotion post follow the same pattern: fill platform-specific ShareParams, attach an
 * AuthorizeActionListener, then call share or a raw API request.
 */
package com.avos.minute.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.avos.minute.R;
import com.avos.minute.auth.ShareMediaAuthorizeCallback;
import com.avos.minute.auth.ShareMessageActivity;
import com.avos.minute.auth.ShareParams;
import com.avos.minute.auth.listener.AuthorizeActionListener;
import com.avos.minute.data.Media;
import com.avos.minute.data.User;
import com.avos.minute.tools.VideoFetcher;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SocialShareUtils {
	/**
	 * Tag for the warnings logged when an image file is missing or the promotion download fails.
	 */
	private static final String TAG = SocialShareUtils.class.getSimpleName();

	/**
	 * Passed as the action value to customerProtocol: 1 for Tencent Weibo requests, 2 for Sina
	 * Weibo requests.
	 */
	public static final short ACTION_TENCENTWEIBO = 1;
	public static final short ACTION_SINAWEIBO = 2;

	/**
	 * Appends the user's web profile URL to the localized share text. Wechat types post at once
	 * through shareProfile; every other type opens ShareMessageActivity so the user can edit
	 * first. For example, socialType "1" opens the editor and "22" posts directly. Paths that open
	 * the editor need the context to be an Activity.
	 */
	public static void shareProfileWithUser(final Context context,
			final String socialType, final User user,
			final String profileImg) {
		String profileText = context.getResources().getString(
				R.string.profile_share_text);
		profileText += user.getWeb_profile_url();
		
		// Wechat and Wechat Moments skip the editor and get the profile URL as the link target.
		if ("22".equals(socialType) || "23".equals(socialType)) {
			shareProfile(context, socialType, profileText, profileImg,
					user.getWeb_profile_url());
		} 
		else {
			// The editor receives text, local image path and action URL in a Serializable
			// ShareParams under "params", with the type code under "socialType".
			ShareParams params = new ShareParams();
			params.putValue("text", profileText);
			params.putValue("imagepath", profileImg);
			params.putValue("actionurl",
					user.getWeb_profile_url());

			Intent intent = new Intent(context, ShareMessageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("socialType", socialType);
			bundle.putSerializable("params", params);
			intent.putExtras(bundle);
			
			// The cast requires an Activity context; any other Context fails with
			// ClassCastException after startActivity has already run.
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
		}
	}
	/**
	 * Finds the thumbnail in the "images" disk cache, under a file name that Md5FileNameGenerator
	 * derives from the thumbnail URL. If the file is missing, it is loaded with Universal Image
	 * Loader and written to that path before the share continues. A cancelled or failed load ends
	 * the share with no further action.
	 */
	public static void shareMediaWithView(final Context context,
			final String socialType, final Media media) {
		String cacheDir = Utils.getDiskCachePath(context, "images");
		Md5FileNameGenerator nameGenerator = new Md5FileNameGenerator();
		String cacheFile = nameGenerator.generate(media.getThumbnailUrl());
		final String cacheFullPath = cacheDir + File.separator + cacheFile;
		File cacheTarget = new File(cacheFullPath);
		// The name comes from the same generator the image cache uses, so a thumbnail already
		// cached there is reused without a download.
		if (cacheTarget.exists() == false) {
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(media.getThumbnailUrl(),
					new ImageLoadingListener() {

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap bitmap) {
							// The bitmap must be written before the four-argument overload runs,
							// because that overload passes the path on as a local file.
							ImageLoader.flateToDisk(bitmap, cacheFullPath);
							shareMediaWithView(context, socialType, media,
									cacheFullPath);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {

						}

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}
					});
		} else {
			shareMediaWithView(context, socialType, media, cacheFullPath);
		}
	}
	public static void shareMediaWithView(final Context context,
			final String socialType, final Media media,
			final String imageLocalPath) {
		String messageText = "";
		// The codes are all digits, so equalsIgnoreCase behaves like equals here.
		if ("1".equalsIgnoreCase(socialType)) {
			if (media.getDescription() != null
					&& media.getDescription().length() > 0) {
				messageText = String.format("%s -> http://share.example/v/#%s (分享自 @示例app)",
						media.getDescription(), media.getId_encoded());
			} else {
				messageText = String
						.format("超赞的8秒视频，看起！-> http://share.example/v/#%s (分享自 @示例app) ", media.getId_encoded());
			}
		} else if ("2".equalsIgnoreCase(socialType)) {
			if (media.getDescription() != null
					&& media.getDescription().length() > 0) {
				messageText = String.format("%s -> http://share.example/v/#%s (分享自 @SampleApp)",
						media.getDescription(), media.getId_encoded());
			} else {
				messageText = String.format("超赞的8秒视频，看起！ -> http://share.example/v/#%s (分享自 @SampleApp)",
						media.getId_encoded());
			}			
		} else if ("7".equalsIgnoreCase(socialType)) {
			if (media.getDescription() != null
					&& media.getDescription().length() > 0) {
				messageText = String.format("%s -> http://share.example/v/#%s (分享自 @示例app)",
						media.getDescription(), media.getId_encoded());
			} else {
				messageText = String
						.format("超赞的8秒视频，看起！-> http://share.example/v/#%s (分享自 @示例app) ", media.getId_encoded());
			}				
		} else if ("10".equalsIgnoreCase(socialType)) {
			if (media.getDescription() != null
					&& media.getDescription().length() > 0) {
				messageText = String.format("%s -> http://share.example/v/#%s (分享自 @示例)",
						media.getDescription(), media.getId_encoded());
			} else {
				messageText = String
						.format("超赞的8秒视频，看起！-> http://share.example/v/#%s (分享自 @示例) ", media.getId_encoded());
			}			
		} else {
			// Other networks share directly without the message editor.
			shareMedia(context, socialType, media, imageLocalPath);
			return;
		}
		// The editor gets both the local image and the remote thumbnail URL, plus separate video
		// and player page links built from the same encoded id.
		ShareParams params = new ShareParams();
		params.putValue("text", messageText);
		params.putValue("imagepath", imageLocalPath);
		params.putValue("imageurl", media.getThumbnailUrl());
		params.putValue("videourl", "http://share.example/v/#" + media.getId_encoded());
		params.putValue("actionurl", "http://share.example/support/player/#" + media.getId_encoded());
		
		Intent intent = new Intent(context, ShareMessageActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("socialType", socialType);
		bundle.putSerializable("params", params);
		// Unlike the profile path, the Media object travels too, as a Parcelable under "media".
		bundle.putParcelable("media", media);
		intent.putExtras(bundle);
		
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_left);
	}
	/**
	 * Returns silently on a null context or media, or a null or empty type. An empty message falls
	 * back to shareMedia with its default text. Otherwise the user's message is posted, and the
	 * image may be replaced by a composite built from a local copy of the video. Tencent Weibo may
	 * stop here to authorize, and the callback carries what is needed to resume.
	 */
	public static void shareMediaWithContent(final Context context,
			final String socialType, final Media media,
			final String messageContent, final String imageLocalPath) {
		if (context == null 
				|| socialType == null 
				|| socialType.length() <= 0 
				|| media == null) {
			return;
		}
		// Without a custom message, fall back to the default media share.
		if (messageContent == null 
				|| messageContent.length() < 1) { 
			shareMedia(context, socialType, media, imageLocalPath);
			return;
		}
		VideoFetcher videoFetcher = new VideoFetcher();
		// A non-empty result is treated as the path of a local copy of the video; without one, the
		// supplied image path is used unchanged.
		String videoLocalFile = videoFetcher.checkLocalVideo(media.getMedia_path());
		String fileName = imageLocalPath;
		if (StringUtil.empty(videoLocalFile) == false) {
			File mediaStorageDir = new File(Environment
					.getExternalStorageDirectory().getPath(), "wanpai");
			String sharedFileName = mediaStorageDir.getAbsolutePath()
					+ File.separator + "media_shared.jpg";
			// If no composite bitmap is produced, fileName keeps imageLocalPath. Each successful
			// run overwrites the same media_shared.jpg.
			Bitmap sharedImage = ImageLoader.generateSocialShareImage(context, media, videoLocalFile, imageLocalPath);
			if (sharedImage != null) {
				//dump the bitmap to file.
				ImageLoader.flateToDisk(sharedImage, sharedFileName);
				fileName = sharedFileName;
			}
		}

		// Both stay null only for unmatched type codes, and those return before the share call at
		// the end.
		Platform snPlatform = null;
		Platform.ShareParams params = null;
		if ("1".equalsIgnoreCase(socialType)) {
			snPlatform = ShareSDK.getPlatform(context, "SinaWeibo");
			params = new SinaWeibo.ShareParams();
			((SinaWeibo.ShareParams) params).imageUrl = media.getThumbnailUrl();
			params.text = messageContent;
			File imageLocalFile = new File(fileName);
			if (imageLocalFile.exists())
				params.imagePath = fileName;
			else
				Log.w(TAG, "image local file doesn't existed. " + fileName);
		} else if ("2".equalsIgnoreCase(socialType)) {
			// Tencent Weibo posts through its own API, authorizing first when needed.
			snPlatform = ShareSDK.getPlatform(context, "TencentWeibo");
			params = new TencentWeibo.ShareParams();

			params.text = messageContent;
			params.imagePath = fileName;

			TencentWeibo tcWeibo = new TencentWeibo(context);
			// Invalid stored credentials start authorization and return without posting. The
			// callback keeps type, media and message so the share can be repeated once login
			// succeeds.
			if (tcWeibo.getDb().isValid() == false) {
				ShareMediaAuthorizeCallback authCallback = new ShareMediaAuthorizeCallback(
						context, socialType, media, messageContent);
				tcWeibo.setPlatformActionListener(new AuthorizeActionListener(
						context, authCallback));
				tcWeibo.authorize();
				return;
			} else {
				tcWeibo.setPlatformActionListener(new AuthorizeActionListener(
						context, null));
			}
			
			// Posts the text, client IP and video link straight to the Tencent Weibo add_multi
			// endpoint in JSON format, rather than through share; the method returns right after.
			String actionUrl = "http://open.t.qq.com/api/t/add_multi";
			String method = "POST";
			short hAction = ACTION_TENCENTWEIBO;
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put("format", "json");
			values.put("content", messageContent);
			values.put("clientip", Utils.getClientIp());
			values.put("video_url", "http://share.example/v/#" + media.getId_encoded());
			tcWeibo.customerProtocol(actionUrl, method, hAction, values, null);
			return;

		} else if ("7".equalsIgnoreCase(socialType)) {
			snPlatform = ShareSDK.getPlatform(context, "Renren");
			params = new Renren.ShareParams();
			params.text = messageContent;
			params.imagePath = fileName;
		} else if ("10".equalsIgnoreCase(socialType)) {
			snPlatform = ShareSDK.getPlatform(context, "Facebook");
			params = new Facebook.ShareParams();
			params.text = messageContent;
			params.imagePath = fileName;
		} else if ("22".equalsIgnoreCase(socialType)) {
			// Both Wechat branches here use the remote thumbnail URL as imagePath, not the
			// composite or local file, and link to the public share page.
			snPlatform = ShareSDK.getPlatform(context, "Wechat");
			params = new Wechat.ShareParams();
			params.text = messageContent;
			((Wechat.ShareParams)params).title = media.getUser().getUsername() 
					+ context.getResources().getString(R.string.sina_weibo_linkcard_title);
			((Wechat.ShareParams)params).shareType = 6;
			params.imagePath = media.getThumbnailUrl();
			((Wechat.ShareParams)params).url = "http://share.example/v/#" + media.getId_encoded(); 
		} else if ("23".equalsIgnoreCase(socialType)) {
			snPlatform = ShareSDK.getPlatform(context, "WechatMoments");
			params = new WechatMoments.ShareParams();
			params.text = messageContent;
			((WechatMoments.ShareParams)params).title = media.getUser().getUsername()  
					+ context.getResources().getString(R.string.sina_weibo_linkcard_title);
			((WechatMoments.ShareParams)params).shareType = 6;
			params.imagePath = media.getThumbnailUrl();
			((WechatMoments.ShareParams)params).url = "http://share.example/v/#" + media.getId_encoded(); 

		} else {
			return;
		}
		// The listener is attached before share so that the platform's callbacks reach it.
		snPlatform.setPlatformActionListener(new AuthorizeActionListener(
				context, null));
		snPlatform.share(params);
	}
	/**
	 * Profile sharing uses the same type codes; any other type returns without sharing.
	 */
	public static void shareProfile(Context context, String socialType,
			String messageContent, String localPath, String actionURL) {
		// Each branch fills the same message and localPath; the Wechat types add a localized
		// profile title and actionURL as the link.
		Platform snPlatform;
		Platform.ShareParams params;
		if ("1".equalsIgnoreCase(socialType)) {
			snPlatform = ShareSDK.getPlatform(context, "SinaWeibo");
			params = new SinaWeibo.ShareParams();
			params.text = messageContent;

			File imageLocalFile = new File(localPath);
			params.imagePath = localPath;

		} else if ("2".equalsIgnoreCase(socialType)) {
			snPlatform = ShareSDK.getPlatform(context, "TencentWeibo");
			params = new TencentWeibo.ShareParams();
			params.text = messageContent;
			params.imagePath = localPath;
		} else if ("7".equalsIgnoreCase(socialType)) {
			snPlatform = ShareSDK.getPlatform(context, "Renren");
			params = new Renren.ShareParams();
			params.text = messageContent;
			params.imagePath = localPath;
		} else if ("10".equalsIgnoreCase(socialType)) {
			snPlatform = ShareSDK.getPlatform(context, "Facebook");
			params = new Facebook.ShareParams();
			params.text = messageContent;
			params.imagePath = localPath;
		} else if ("22".equalsIgnoreCase(socialType)) {
			// Here Wechat friends get shareType 1 and Moments get 6, whereas the media paths use 6
			// for both.
			snPlatform = ShareSDK.getPlatform(context, "Wechat");
			params = new Wechat.ShareParams();
			params.text = messageContent;
			((Wechat.ShareParams) params).title = context.getResources()
					.getString(R.string.wechat_profile_title);
			((Wechat.ShareParams) params).shareType = 1;
			params.imagePath = localPath;
			((Wechat.ShareParams) params).url = actionURL;
		} else if ("23".equalsIgnoreCase(socialType)) {
			snPlatform = ShareSDK.getPlatform(context, "WechatMoments");
			params = new WechatMoments.ShareParams();
			params.text = messageContent;
			((WechatMoments.ShareParams) params).title = context.getResources()
					.getString(R.string.wechat_profile_title);
			((WechatMoments.ShareParams) params).shareType = 6;
			params.imagePath = localPath;
			((WechatMoments.ShareParams) params).url = actionURL;
		} else {
			return;
		}
		snPlatform.setPlatformActionListener(new AuthorizeActionListener(
				context, null));
		snPlatform.share(params);
	}

	/**
	 * Posts directly with default text, built as in shareMediaWithView, and does not open an
	 * editor. It has the same guards as shareMediaWithContent. Type "10" has no branch here, so it
	 * returns without posting; an empty-message Facebook share from shareMediaWithContent ends
	 * here.
	 */
	public static void shareMedia(Context context, String socialType,
			Media media, final String imageLocalPath) {
		if (context == null 
				|| socialType == null 
				|| socialType.length() <= 0 
				|| media == null) {
			return;
		}

		Platform snPlatform;
		Platform.ShareParams params;
		String messageText = "";
		if ("1".equalsIgnoreCase(socialType)) {
			if (media.getDescription() != null && media.getDescription().length() > 0) {
				messageText = String.format("%s -> http://share.example/v/#%s (分享自 @示例app)",
						media.getDescription(), media.getId_encoded());
			} else {
				messageText = String
						.format("超赞的8秒视频，看起！-> http://share.example/v/#%s (分享自 @示例app) ", media.getId_encoded());
			}

			snPlatform = ShareSDK.getPlatform(context, "SinaWeibo");
			params = new SinaWeibo.ShareParams();
			((SinaWeibo.ShareParams) params).imageUrl = media.getThumbnailUrl();
			params.text = messageText;

			// Sina attaches the local file only if it exists; otherwise it still shares with the
			// remote imageUrl alone.
			File imageLocalFile = new File(imageLocalPath);
			if (imageLocalFile.exists())
				params.imagePath = imageLocalPath;
			else
				Log.w(TAG, "image local file doesn't existed. " + imageLocalPath);
		} else if ("2".equalsIgnoreCase(socialType)) {

			snPlatform = ShareSDK.getPlatform(context, "TencentWeibo");
			params = new TencentWeibo.ShareParams();
			if (media.getDescription() != null && media.getDescription().length() > 0) {
				messageText = String.format("%s -> http://share.example/v/#%s (分享自 @SampleApp)",
						media.getDescription(), media.getId_encoded());
			} else {
				messageText = String.format("超赞的8秒视频，看起！ -> http://share.example/v/#%s (分享自 @SampleApp)",
						media.getId_encoded());
			}
			params.text = messageText;
			params.imagePath = imageLocalPath;
		} else if ("7".equalsIgnoreCase(socialType)) {
			snPlatform = ShareSDK.getPlatform(context, "Renren");
			params = new Renren.ShareParams();
			if (media.getDescription() != null && media.getDescription().length() > 0) {
				messageText = String.format("%s -> http://share.example/v/#%s (分享自 @示例app)",
						media.getDescription(), media.getId_encoded());
			} else {
				messageText = String
						.format("超赞的8秒视频，看起！-> http://share.example/v/#%s (分享自 @示例app) ", media.getId_encoded());
			}
			params.text = messageText;
			params.imagePath = imageLocalPath;
		} else if ("22".equalsIgnoreCase(socialType)) {
			snPlatform = ShareSDK.getPlatform(context, "Wechat");
			params = new Wechat.ShareParams();
			if (media.getDescription() != null && media.getDescription().length() > 0) {
				messageText = String.format("%s -> http://share.example/v/#%s (分享自 @SampleApp)",
						media.getDescription(), media.getId_encoded());
			} else {
				messageText = String.format("超赞的8秒视频，看起！ -> http://share.example/v/#%s (分享自 @SampleApp)",
						media.getId_encoded());
			}
			params.text = messageText;
			((Wechat.ShareParams) params).title = media.getUser().getUsername() 
					+ context.getResources().getString(R.string.sina_weibo_linkcard_title);
			((Wechat.ShareParams) params).shareType = 6;
			// Unlike shareMediaWithContent, the Wechat branches here pass the local file path as
			// imagePath.
			params.imagePath = imageLocalPath;
			((Wechat.ShareParams) params).url = "http://share.example/v/#" + media.getId_encoded(); 

		} else if ("23".equalsIgnoreCase(socialType)) {
			snPlatform = ShareSDK.getPlatform(context, "WechatMoments");
			params = new WechatMoments.ShareParams();
			if (media.getDescription() != null && media.getDescription().length() > 0) {
				messageText = String.format("%s -> http://share.example/v/#%s (分享自 @SampleApp)",
						media.getDescription(), media.getId_encoded());
			} else {
				messageText = String.format("超赞的8秒视频，看起！ -> http://share.example/v/#%s (分享自 @SampleApp)",
						media.getId_encoded());
			}
			params.text = messageText;
			((WechatMoments.ShareParams) params).title = media.getUser().getUsername()  
					+ context.getResources().getString(R.string.sina_weibo_linkcard_title);
			((WechatMoments.ShareParams) params).shareType = 6;
			params.imagePath = imageLocalPath;
			((WechatMoments.ShareParams) params).url = "http://share.example/v/#" + media.getId_encoded(); 
		} else
			return;

		snPlatform.setPlatformActionListener(new AuthorizeActionListener(
				context, null));
		snPlatform.share(params);
	}

	/**
	 * Posts messageText as a comment on the item whose id is friendMID, using each platform's REST
	 * endpoint through customerProtocol. Sina sends it as "id" and Tencent as "reid", with JSON
	 * format and client IP. Any type other than "1" or "2" does nothing.
	 */
	public static void inviteFriends(Context context, String socialType,
			String friendMID, String messageText, String imageLocalFile) {
		if ("1".equals(socialType)) {
			SinaWeibo snWeibo = new SinaWeibo(context);
			snWeibo.setPlatformActionListener(new AuthorizeActionListener(
					context, null));

			String actionUrl = "https://api.weibo.com/2/comments/create.json";
			String method = "POST";
			short hAction = ACTION_SINAWEIBO;
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put("comment", messageText);
			values.put("id", friendMID);
			snWeibo.customerProtocol(actionUrl, method, hAction, values, null);

		} else if ("2".equals(socialType)) {
			TencentWeibo tcWeibo = new TencentWeibo(context);
			tcWeibo.setPlatformActionListener(new AuthorizeActionListener(
					context, null));

			String actionUrl = "http://open.t.qq.com/api/t/comment";
			String method = "POST";
			short hAction = ACTION_TENCENTWEIBO;
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put("format", "json");
			values.put("content", messageText);
			values.put("clientip", Utils.getClientIp());
			values.put("reid", friendMID);
			tcWeibo.customerProtocol(actionUrl, method, hAction, values, null);

		}
	}

	/**
	 * Returns the path of promotion.jpg in the "wanpai" folder on external storage, deleting any
	 * existing file first so an old download is never shared.
	 */
	private static String getPromotionImageFilepath() {
		File mediaStorageDir = new File(Environment
				.getExternalStorageDirectory().getPath(), "wanpai");
		String sharedFileName = mediaStorageDir + File.separator
				+ "promotion.jpg";
		File imageFile = new File(sharedFileName);
		if (imageFile.exists()) {
			imageFile.delete();
		}
		return sharedFileName;

	}

	/**
	 * Downloads the promotion image with a blocking HTTP GET on the calling thread, so callers
	 * must run it off the UI thread. A non-200 status, a missing entity or any exception still
	 * leads to a share, with an empty image path, which gives a text-only post.
	 */
	public static void shareMessageToNetwork(Context context, String socialType) {
		String promotionImageFile = getPromotionImageFilepath();
		HttpGet request = new HttpGet("http://share.example/img/promotion.png");
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					File imageFile = new File(promotionImageFile);
					FileOutputStream fout = new FileOutputStream(imageFile);

					InputStream ins = entity.getContent();
					// Copies the response body in 1024-byte chunks until read returns -1.
					int count = -1;
					byte[] buffer = new byte[1024];
					while ((count = ins.read(buffer)) != -1) {
						fout.write(buffer, 0, count);
					}
					fout.flush();
					fout.close();
					ins.close();
					// Shares only after both streams are closed, so the file on disk is complete.
					shareConnectorInfo(context, socialType, promotionImageFile);
				} else {
					Log.w(TAG, "HttpEntity is null.");
					shareConnectorInfo(context, socialType, "");

				}
			} else {
				Log.w(TAG, "response is not SC_OK.");
				shareConnectorInfo(context, socialType, "");
			}
		} catch (Exception ex) {
			Log.w(TAG, "failed to download promotion image. details: " + ex);
			shareConnectorInfo(context, socialType, "");
		}
	}

	/**
	 * Only types "1" and "2" are handled; other types return. Each gets localized recommendation
	 * text, and Sina also gets the remote promotion image URL. An empty or null imageLocalFile
	 * leaves imagePath unset.
	 */
	public static void shareConnectorInfo(Context context, String socialType,
			String imageLocalFile) {
		Platform snPlatform;
		Platform.ShareParams params;
		if ("1".equals(socialType)) {
			snPlatform = ShareSDK.getPlatform(context, "SinaWeibo");
			params = new SinaWeibo.ShareParams();
		} else if ("2".equals(socialType)) {
			snPlatform = ShareSDK.getPlatform(context, "TencentWeibo");
			params = new TencentWeibo.ShareParams();
		} else
			return;

		String shareText = "";
		String friendName = "";
		if ("1".equals(socialType)) {
			shareText = context.getResources().getString(
					R.string.recommend_sinaweibo_friend);
			friendName = "示例App";
			((SinaWeibo.ShareParams) params).imageUrl = "http://share.example/img/promotion.png";
		} else if ("2".equals(socialType)) {
			shareText = context.getResources().getString(
					R.string.recommend_tencentweibo_friend);
			friendName = "SampleApp";
		}
		params.text = shareText;
		if (imageLocalFile != null && imageLocalFile.length() > 0)
			params.imagePath = imageLocalFile;

		snPlatform.setPlatformActionListener(new AuthorizeActionListener(
				context, null));
		snPlatform.share(params);
		// After the share call, the platform is asked to follow the app's account by its name on
		// that network; both go through the same listener.
		snPlatform.followFriend(friendName);
	}
}
