/*
 * Receives the outcome of a binding request as a reply code and cause text.
 */
package com.avos.minute.handler;

public interface ThirdPartyBindingCallback {
	void onBindingResult(int code, String cause);
}
