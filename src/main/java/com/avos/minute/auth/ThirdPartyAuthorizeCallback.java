/*
 * Invoked by AuthorizeActionListener once a fetched third-party profile has been stored.
 */
package com.avos.minute.auth;

public interface ThirdPartyAuthorizeCallback {
	public void afterAuthrozeCallback();
}
