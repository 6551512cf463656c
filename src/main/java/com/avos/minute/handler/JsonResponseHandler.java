/*
 * Callback that receives a response body as a raw JSON string.
 */
package com.avos.minute.handler;

public interface JsonResponseHandler {
	void onResponse (String json);
}
