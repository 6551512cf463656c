/*
 * Response handler whose success callback does nothing, used where a request's reply is not
 * needed.
 */
package com.avos.minute.handler;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

public class VoidHandler extends JsonHttpResponseHandler {
    private static final String TAG = VoidHandler.class.getSimpleName();

    @Override
    public void onSuccess(JSONObject response) {
    }

}
