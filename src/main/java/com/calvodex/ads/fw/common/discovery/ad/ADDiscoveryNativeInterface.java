/*
 * Declares a discovery call that fills details for a domain through a storage interface.
 */
package com.calvodex.ads.fw.common.discovery.ad;

import java.util.Properties;

public interface ADDiscoveryNativeInterface {
	public void getDetails(Properties domainProperties, ADDiscoveryDBInterface nativeInterface, boolean is64Bit) throws Exception;
}
