/*
 * Makes failed synchronous requests yield null instead of error content.
 */
package com.avos.minute.tools;

import com.loopj.android.http.SyncHttpClient;

public class SyncJsonHttpClient extends SyncHttpClient {

    @Override
    public String onRequestFailed(Throwable error, String content) {
        return null;
    }

}
