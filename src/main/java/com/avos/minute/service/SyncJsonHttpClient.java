/*
 * A synchronous HTTP client that turns every failed request's content into null.
 */
package com.avos.minute.service;

import com.loopj.android.http.SyncHttpClient;

public class SyncJsonHttpClient extends SyncHttpClient {

	@Override
	public String onRequestFailed(Throwable error, String content) {
		return null;
	}	
}
