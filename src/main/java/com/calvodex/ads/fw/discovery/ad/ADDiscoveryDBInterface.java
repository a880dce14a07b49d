/*
 * Storage contract for a discovery sub-module. ADDiscoveryModuleHandler creates it by class name
 * and merges its getDetails result for the domain into the worker's properties.
 */
package com.calvodex.ads.fw.discovery.ad;

import java.util.ArrayList;
import java.util.Properties;

public interface ADDiscoveryDBInterface {

	public ArrayList getModuleValuesList(String moduleName) throws Exception;

	public Properties getModuleValuesProp(String moduleName) throws Exception;

	public void addDetails(Properties details) throws Exception;

	public void deleteDetails(Properties details) throws Exception;

	public Properties getDetails(String domainName) throws Exception;
}
