/*
 * Overrides the framework auth-token handler so canShowAllToken always returns false.
 */
package com.calvodex.ads.server.impl;

public class ADSAuthTokenInterfaceImpl extends com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenInterfaceImpl {

	public boolean canShowAllToken() {

		return false;

	}

}
