/*
 * Uploads a recorded video and its thumbnail to cloud storage under names built from each file's
 * MD5, and prepares the thumbnail files. uploadFiles hashes the files and then fetches the upload
 * tokens synchronously. The token handler stores the video and image tokens in the singleton's
 * fields and starts an UploadTask, which reads those fields on a background thread.
 * storeVideoThumb and cropThumb only write thumbnail images to disk and are separate from the
 * upload path.
 */
package com.avos.minute.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.avos.minute.ShareActivity.MediaUploadCallback;
import com.avos.minute.handler.JsonResponseHandler;
import com.avos.minute.tools.ImageCache;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.StringUtil;
import com.qiniu.qbox.auth.UpTokenClient;
import com.qiniu.qbox.up.PutFileRet;
import com.qiniu.qbox.up.UpClient;
import com.qiniu.qbox.up.UpService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadService {
	private static final String TAG= FileUploadService.class.getSimpleName();
	
	private static FileUploadService instance= null;
	private String videoToken, imgToken;
	
	private FileUploadService(){
	}
	
	/**
	 * Lazily creates the one shared instance; the token fields live on it, so the handler and
	 * every task work through this object.
	 */
	public static FileUploadService getInstance(){
		if (null == instance){
			instance= new FileUploadService();
		}
		return instance;
	}
	
	/**
	 * Expects four strings in order: video path, video MD5, thumb path, thumb MD5; a null MD5
	 * skips that file's upload.
	 */
	public class UploadTask extends AsyncTask<String, Integer, Boolean> {
		MediaUploadCallback callback;
		String videoMd5, thumbMd5;
		
		public UploadTask(MediaUploadCallback callback){
			this.callback= callback;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			String video= params[0];
			videoMd5= params[1];
			String thumb= params[2];
			thumbMd5= params[3];
			
			try{
				Log.d(TAG, "try to upload file to qiniu cloud servers:" + video + "||||" + thumb);
				Log.d(TAG, "try to upload file as :" + videoMd5+".mp4" + "|" + thumbMd5 + ".jpg");
				
				if (videoMd5 != null){
					UpTokenClient videoTokenClient= new UpTokenClient(videoToken);
					UpService upVideoClient= new UpService(videoTokenClient);

					PutFileRet videoResult= UpClient.resumablePutFile(upVideoClient, "wanpai_media", videoMd5+".mp4", video, null);
					Log.d(TAG, "try to upload video result:" + videoResult.getResponse());
				}
				
				if (thumbMd5 != null){
					UpTokenClient imgTokenClient= new UpTokenClient(imgToken);
					UpService upImgClient= new UpService(imgTokenClient);

					PutFileRet thumbResult= UpClient.resumablePutFile(upImgClient, "wanpai_image", thumbMd5+".jpg", thumb, null);
					Log.d(TAG, "try to upload thumb result:" + thumbResult.getResponse());
				}
				
				// The callback runs on the background thread after both uploads, with names built
				// from the MD5s; a null MD5 becomes "null.mp4" or "null.jpg".
				if (callback != null){
					callback.afterUpload(videoMd5 + ".mp4", thumbMd5 + ".jpg");
				}
			}catch(Exception ex){
				ex.printStackTrace();
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Compute the MD5 of each file, fetch the upload tokens and then upload the files
	 * asynchronously, named by their MD5.
	 * 
	 * Returns the MD5 of the video file first, then of the thumb file, joined by a colon
	 * 
	 * @param thumb
	 * @param video
	 * @throws IOException 
	 */
	public String uploadFiles(String thumb, String video, final MediaUploadCallback callback) throws IOException{
		String rtn= null;
		String videoMd5=null, thumbMd5=null;
		
		// thumb must not be null, because new File(null) throws; a null video just leaves videoMd5
		// null.
		File videoFile= video== null? null : new File(video), thumbFile= new File(thumb);
		
		if (videoFile != null && videoFile.exists()){
			try {
				videoMd5= StringUtil.fileMd5(video);
				Log.d(TAG, "video file:" + video + ", md5:" + videoMd5);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return rtn;
			}
		}
		
		if (thumbFile != null && thumbFile.exists()){
			try {
				thumbMd5= StringUtil.fileMd5(thumb);
				Log.d(TAG, "thumb file:" + thumb + ", md5:" + thumbMd5);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return rtn;
			}
		}
		
		// The token request runs synchronously, so by the time this returns the handler has either
		// started the UploadTask or given up; the upload itself goes on in the background.
		RestClient.syncGet("https://api.uploads.example/api/v1/files/tokens", null, new tokenHanlder(video, videoMd5, thumb, thumbMd5, callback));
		// For example, with no video and a thumb MD5 of abc the result is "null:abc", since
		// String.valueOf and append both write null as the text null.
		rtn= new StringBuilder(String.valueOf(videoMd5)).append(":").append(thumbMd5).toString();
		
		return rtn;
		
	}
	
	/**
	 * To store the thumb of the video, and return the file path so that it can be reused multiple times
	 * 
	 * @param context
	 * @param videoFile
	 * @return
	 */
	public String storeVideoThumb(Context context, String videoFile){
		// If no frame can be taken the bitmap is null; compress then throws inside the try, and
		// the path is still returned although no file was written.
		Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoFile, MediaStore.Video.Thumbnails.MINI_KIND);
		
		File video_file= new File(videoFile);
		File cacheDir= ImageCache.getDiskCacheDir(context, "WanPai/images");
		// Every "mp4" in the file name is replaced, so "clip.mp4" gives "clip.jpg" and
		// "mp4clip.mp4" gives "jpgclip.jpg".
		String thumb_name= new StringBuilder(cacheDir.getAbsolutePath()).append(File.separator).append(video_file.getName().replace("mp4", "jpg")).toString();
		Log.d(TAG, "video thumb:" + thumb_name);
		
		try {
			FileOutputStream oStream = new FileOutputStream(thumb_name);
			// PNG is lossless, so the quality value of 90 has no effect here.
			thumbnail.compress(Bitmap.CompressFormat.PNG, 90, oStream);
			oStream.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return thumb_name;
	}
	
	/**
	 * crop the thumb to a 288 x 288 square starting 112 pixels from the top
	 * 
	 * @param thumb
	 * @param targetThumb
	 * @return
	 */
	public boolean cropThumb(String thumb, String targetThumb){
		boolean rtn= false;
		// The source must be at least 288 wide and 400 tall (112 + 288), and decodable; otherwise
		// createBitmap throws, and false is returned.
		try {
			Bitmap newBitMap= Bitmap.createBitmap(BitmapFactory.decodeFile(thumb), 0, 112, 288, 288);
			FileOutputStream oStream = new FileOutputStream(targetThumb);
			newBitMap.compress(Bitmap.CompressFormat.PNG, 90, oStream);
			oStream.close();	
			rtn= true;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return rtn;
	}
	
	public class tokenHanlder implements JsonResponseHandler{
		String video, videoMd5, thumb, thumbMd5;
		MediaUploadCallback callback;
		
		public tokenHanlder(String video, String videoMD5, String thumb, String thumbMD5, MediaUploadCallback callback){
			this.video= video;
			this.videoMd5= videoMD5;
			this.thumb= thumb;
			this.thumbMd5= thumbMD5;
			this.callback= callback;
		}
		
		@Override
		public void onResponse(String message){
			// A null message or a code other than 0 ends here, with no upload and no callback.
			if (message!=null){
				try {
					JSONObject jsonObject= new JSONObject(message);
					if (jsonObject != null){
						int code= jsonObject.getInt("code");
						if (code == 0){
							JSONObject result= jsonObject.getJSONObject("result");
							
							// The tokens are set before the task starts, so its background thread
							// reads these values.
							videoToken= result.getString("video_token");
							imgToken= result.getString("image_token");
							Log.d(TAG, "token back");
							new UploadTask(callback).execute(new String[]{video, videoMd5, thumb, thumbMd5});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
}
