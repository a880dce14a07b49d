/*
 * Declares the operations a data source must provide to the mobile management code: domain and
 * user lookups, time formatting for a request, access URL properties, and reading, saving,
 * toggling and disabling schedulers. Results come back as JSON, a select query or lists of
 * properties.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public interface MDMDataSource {
	public JSONArray getDomainList(Long accountId);
	public String getTimeinCustomFormat( Long time , HttpServletRequest request);
	public String getDefaultDomainName();
	public SelectQuery getSQForUsers(Hashtable userInfoHash);
	public ArrayList<Properties> getUsersList(Hashtable userInfoHash);
	public JSONObject getAccessUrlProps();
	public JSONObject getSchedulerDetails(HttpServletRequest request);
	public JSONObject saveSchedulerDetails(HttpServletRequest request);
	public JSONObject enableDisableScheduler(HttpServletRequest request);
	public void disableMDMSchedulers();
}
