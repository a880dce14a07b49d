/*
 * Worker contract that gathers a domain's details using the storage interface and the
 * delete-and-update flag.
 */
package com.calvodex.ads.fw.discovery.ad;

import java.util.Properties;

public interface ADDiscoveryNativeInterface {

	public void getDetails(Properties domainDetails, ADDiscoveryDBInterface dbInterface, boolean deleteAndUpdate) throws Exception;

}
