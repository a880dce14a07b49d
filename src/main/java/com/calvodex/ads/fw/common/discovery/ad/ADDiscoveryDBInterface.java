/*
 * Declares the storage side of AD discovery: adding, deleting and reading details by property set
 * or domain ID, and reading module values as properties or a list.
 */
package com.calvodex.ads.fw.common.discovery.ad;

import java.util.ArrayList;
import java.util.Properties;

public interface ADDiscoveryDBInterface {
	public void addDetails(Properties properties) throws Exception;

	public void deleteDetails(Properties properties) throws Exception;

	public Properties getDetails(String domainID) throws Exception;

	public Properties getModuleValuesProp(String moduleName) throws Exception;

	public ArrayList getModuleValuesList(String moduleName) throws Exception;
}
