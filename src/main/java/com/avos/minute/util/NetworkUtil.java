/*
 * Downloads a URL with a caller-supplied Apache HttpClient and streams the response body into a
 * file. Every failure becomes a logged false rather than an exception.
 */
package com.avos.minute.util;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import java.io.File;
import java.io.FileOutputStream;

public class NetworkUtil {
	private static final String TAG = NetworkUtil.class.getSimpleName();

	/**
	 * GETs url into target. Returns false, and logs, when the status is not 200 or the transfer
	 * fails.
	 */
	public static boolean downloadBinaryFile(HttpClient httpClient, String url, File target) {
		try {
			HttpResponse response = httpClient.execute(new HttpGet(url));
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
				// The body is drained before giving up on a non-200 reply, so the client's
				// connection is released rather than left holding unread content.
				if (entity != null) {
					entity.consumeContent();
				}
				Log.w(TAG, "failed to download " + url + ", status=" + response.getStatusLine());
				return false;
			}
			FileOutputStream out = new FileOutputStream(target);
			try {
				entity.writeTo(out);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			Log.w(TAG, "failed to download " + url + ", cause=" + e.getMessage());
			return false;
		}
	}
}
