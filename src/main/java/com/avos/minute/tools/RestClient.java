/*
 * Static helper that sends the app's HTTP calls through one asynchronous and one blocking loopj
 * client. Both clients share a persistent cookie store and an App-Version header, which initialize
 * installs. Asynchronous GETs hand each successful JSON response, with its URL and parameters, to
 * a local database helper; while the device is flagged offline, they ask that helper for a stored
 * response instead of using the network. POST, PUT and DELETE go straight to the async client. The
 * sync methods block and pass the raw response text to a JsonResponseHandler. initialize should
 * run before any request so that cookies, headers and timeouts are in place.
 */
package com.avos.minute.tools;

import android.content.Context;

import com.avos.avoscloud.LogUtil;
import com.avos.minute.PlayshotGlobalSettings;
import com.avos.minute.handler.JsonResponseHandler;
import com.avos.minute.util.StringUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.security.Security;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class RestClient {
    private static final String TAG = RestClient.class.getSimpleName();
    private static PersistentCookieStore myCookieStore;
    private static final String HEADER_APPVERSION = "App-Version";
    private static String appVersion = "";

    public static void initialize(PersistentCookieStore cookieStore, String currentVersion) {
        // Cache DNS lookups for one day.
        Security.setProperty("networkaddress.cache.ttl", "86400");
        // Only the async client gets these 30-second connect and read timeouts and TCP_NODELAY;
        // syncClient is not configured here.
        HttpConnectionParams.setConnectionTimeout(client.getHttpClient().getParams(), 30000);
        HttpConnectionParams.setSoTimeout(client.getHttpClient().getParams(), 30000);
        HttpConnectionParams.setTcpNoDelay(client.getHttpClient().getParams(), true);
        // Both clients share this one store, so a cookie received by either client is sent by the
        // other.
        RestClient.myCookieStore = cookieStore;
        client.setCookieStore(myCookieStore);
        appVersion = currentVersion;
        client.addHeader(HEADER_APPVERSION, appVersion);

        syncClient.setCookieStore(myCookieStore);
        syncClient.addHeader(HEADER_APPVERSION, appVersion);
        LogUtil.log.d(TAG, "add http-client-header: " + HEADER_APPVERSION + "=" + currentVersion);
    }

    /**
     * Static initializers run when the class loads, before initialize can be called, so these
     * clients already exist when it configures them, even though they are declared below it.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    private static SyncHttpClient syncClient = new SyncJsonHttpClient();

    /**
     * Offline GETs are answered from the local response cache and never reach the network. If
     * nothing is cached or the cached text is not valid JSON, the handler's onFailure is called.
     */
    public static void get(final String url, final RequestParams params,
            final JsonHttpResponseHandler responseHandler) {
        PlayshotGlobalSettings gs = PlayshotGlobalSettings.getInstance();
        if (gs.isNoConnectivity()) {
            // try to use local cache database for http get.
            String cachedResponse = WanpaiDBAHelper.getInstance(null).getResponseForRequest(url, params);
            JSONObject response = null;
            // A null or empty cached string skips parsing and, like a parse error, leaves response
            // null, which ends in onFailure.
            if (!StringUtil.empty(cachedResponse)) {
                try {
                    response = new JSONObject(cachedResponse);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (responseHandler != null && response != null) {
                responseHandler.onSuccess(response);
            } else if (responseHandler != null) {
                // The cast selects the JSONObject overload, so callers see one failure path for
                // both offline cases.
                responseHandler.onFailure(null, (JSONObject) null);
            }
        } else {
            client.get(url, params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONObject response) {
                    // cache the response to local db.
                    if (response != null) {
                        // A null response is still forwarded to the caller but is not stored.
                        String responseData = response.toString();
                        WanpaiDBAHelper.getInstance(null).addOrUpdateRequest(url, params, responseData);
                    }
                    if (responseHandler != null) {
                        responseHandler.onSuccess(response);
                    }
                }

                @Override
                public void onFailure(Throwable throwable, JSONObject errorResponse) {
                    if (responseHandler != null) {
                        responseHandler.onFailure(throwable, errorResponse);
                    }
                }

                @Override
                public void onFailure(Throwable throwable, String content) {
                    // network errors and answers that are no JSON object
                    if (responseHandler != null) {
                        // The raw content string is dropped, and the caller gets the JSONObject
                        // overload with a null body.
                        responseHandler.onFailure(throwable, (JSONObject) null);
                    }
                }
            });
        }
    }

    public static void post(Context context, String url, RequestParams params,
            JsonHttpResponseHandler responseHandler) {
        // Unlike get, writes are never cached or answered offline, and the context argument is
        // unused here.
        client.post(url, params, responseHandler);
    }

    public static void put(Context context, final String url, final RequestParams params,
            final JsonHttpResponseHandler responseHandler) {
        client.put(context, url, params, responseHandler);
    }

    public static void delete(final String url, final JsonHttpResponseHandler responseHandler) {
        client.delete(url, responseHandler);
    }

    /**
     * Throws if initialize has not set the cookie store yet. addCookie and clearCookie check for
     * null instead.
     */
    public static List<Cookie> getCookies(Context context) {
        return myCookieStore.getCookies();
    }

    public static void addCookie(BasicClientCookie cookie) {
        // Before initialize runs, cookies passed here are dropped without being stored.
        if (myCookieStore != null) {
            myCookieStore.addCookie(cookie);
        }
    }

    public static void clearCookie() {
        if (myCookieStore != null) {
            myCookieStore.clear();

        }
    }

    // Sync Methods
    public static void syncGet(final String url, final RequestParams params, final JsonResponseHandler responseHandler) {
        // The handler is called without a null check, so it must not be null. Because syncClient
        // is a SyncJsonHttpClient, a failed request hands it null.
        String response = syncClient.get(url, params);
        responseHandler.onResponse(response);
    }

    public static void syncGetRetry(final String url, final RequestParams params,
            final JsonResponseHandler responseHandler, int retryCount) {
        String response = "";
        // A retryCount of zero or less sends no request and passes an empty string. Otherwise the
        // loop stops at the first non-empty answer; for example, a retryCount of 3 with two
        // failures and then a success makes three requests.
        for (int i = 0; i < retryCount; i++) {
            response = syncClient.get(url, params);
            if (response != null && !response.isEmpty())
                break;
        }
        responseHandler.onResponse(response);
    }

    public static void syncPost(Context context, String url, RequestParams params,
            JsonResponseHandler responseHandler) {
        // Unlike syncGet, a null handler is allowed here, and the response is then discarded.
        String response = syncClient.post(url, params);
        if (responseHandler != null) {
            responseHandler.onResponse(response);
        }
    }

    public static void syncPut(Context context, final String url, final RequestParams params,
            final JsonResponseHandler responseHandler) {
        String response = syncClient.put(url, params);
        if (responseHandler != null) {
            responseHandler.onResponse(response);
        }
    }
}
