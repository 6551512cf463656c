/*
 * Static helpers over two shared clients. The asynchronous client calls its handlers back later.
 * The synchronous client passes the response text straight to a JsonResponseHandler on the calling
 * thread. initialize should run before any request, because it sets the timeouts and attaches the
 * cookie store that the cookie methods act on.
 */
package com.avos.minute.service;

import android.content.Context;
import android.util.Log;

import com.avos.minute.handler.JsonResponseHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.security.Security;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpConnectionParams;

/**
 * Lets try to use the RESTful way to design our interface softly and use the JSON format to exchange data
 *
 */
public class RestClient {
    private final static String TAG= RestClient.class.getSimpleName();
	
	private static PersistentCookieStore myCookieStore;
	
    @SuppressWarnings("deprecation")
	private static AsyncHttpClient client= new AsyncHttpClient();
	private static SyncJsonHttpClient syncClient= new SyncJsonHttpClient();
	
	public static void initialize(PersistentCookieStore cookieStore){
		
		// set dns ttl value
        Security.setProperty("networkaddress.cache.ttl" , "86400");
        // The connect and read timeouts are both 30000 ms, or 30 seconds. The DNS setting above
        // keeps successful lookups for 86400 seconds, which is one day.
        HttpConnectionParams.setConnectionTimeout(client.getHttpClient().getParams(), 30000);
        HttpConnectionParams.setSoTimeout(client.getHttpClient().getParams(), 30000);
        HttpConnectionParams.setTcpNoDelay(client.getHttpClient().getParams(), true);
        
		myCookieStore= cookieStore;
		client.setCookieStore(myCookieStore);
	}
	
	public static void get(String url, RequestParams params, JsonHttpResponseHandler responseHandler){
		client.get(url, params, responseHandler);
	}
	
	public static void post(Context context, String url, RequestParams params, JsonHttpResponseHandler responseHandler){
		Log.d(TAG, "post:->" + url);
		client.post(url, params, responseHandler);
	}

	public static void delete(String url, JsonHttpResponseHandler responseHandler){
		Log.d(TAG, "delete:->" + url);
		client.delete(url, responseHandler);
	}
	
	
	/**
	 * Needs initialize to have run first; until then myCookieStore is null and this call throws
	 * NullPointerException.
	 */
	public static List<Cookie> getCookies(Context context){ 
		return myCookieStore.getCookies();
	}
	
	public static void addCookie(BasicClientCookie cookie){
		if (myCookieStore != null){
			myCookieStore.addCookie(cookie);
		}
	}
	
	/**
	 * After this the async client has no cookie store until initialize is called again; the sync
	 * client is not changed.
	 */
	public static void clearCookie(){
		if (myCookieStore != null){
			myCookieStore.clear();
		}
		
		client.setCookieStore(null);
	}

	public static void syncGet(String url, RequestParams params, JsonResponseHandler responseHandler){
		// Blocks the calling thread until the request finishes; with SyncJsonHttpClient a failed
		// request yields null, which the handler must accept.
		String message= syncClient.get(url, params);
		if (responseHandler != null){
			responseHandler.onResponse(message);
		}
	}
	
	public static void syncPost(Context context, String url, RequestParams params, JsonResponseHandler responseHandler){
		String message= syncClient.post(url, params);
		if (responseHandler != null){
			responseHandler.onResponse(message);
		}
	}
	
	public static void syncPut(Context context, String url, RequestParams params, JsonResponseHandler responseHandler){
		String message= syncClient.put(url, params);
		if (responseHandler != null){
			responseHandler.onResponse(message);
		}		
	}
}
