/*
 * Reads and writes the IAM application tables (ADSIAMApplications, ADSIAMApplicationsProps,
 * ADSIAMAppAPIs, ADSIAMApplicationsCategory) and the per-host configuration tables
 * (ADSIAMAppConfig, ADSIAMAppConfigParams) through the persistence object from
 * CommonUtil.getPersistence(). An application row is the parent of its props, its API class names
 * and its host configurations, and each configuration owns name/value param rows keyed by
 * APP_CONFIG_ID. Lookups turn rows into JSONObject or JSONArray values for callers such as
 * fillAppDetails, which stores them as request attributes. Most methods catch every exception, log
 * it at INFO and return a fallback such as null, 0, false or an empty object, while
 * addOrUpdateHost, toggleEnableSettings and makeConfigAsDefault throw instead. addNewApp also
 * writes the new application into a conf XML file and appends labels to a resource properties
 * file.
 */
package com.calvodex.ads.fw.iamapps.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.iamapps.IAMConstants;
import com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the class holds no state beyond the logger.
 */
public class IAMAppHandler extends IAMConstants
{
	private static Logger logger = Logger.getLogger(IAMAppHandler.class.getName());
	/**
	 * Values of SUPPORTED_OPERATIONS_BIT: 1 is SSO, 2 is password sync, and 3 is both bits set
	 * (1|2), which is why the SSO list and the sync list both also match 3.
	 */
	public static final int SSO_SUPPORT_FLAG = 1;
	public static final int PWD_SYNC_SUPPORT_FLAG = 2;
	public static final int BOTH_SSO_SYNC = 3;
	/**
	 * Config field flags follow the same pattern: 3 combines the SAML URL flag 1 and the domain
	 * flag 2.
	 */
	public static final int SAML_URL_FIELD_FLAG = 1;
	public static final int DOMAIN_FIELD_FLAG = 2;
	public static final int ALL_SSO_CONFIG_FIELD_FLAG = 3;
	/**
	 * These are the appType values that getProviders handles specially; any other string is
	 * treated as a CATEGORY_NAME from ADSIAMApplicationsCategory.
	 */
	public static final String PWD_SYNC_APPS_TYPE = "pwdsync";
	public static final String SSO_APPS_TYPE = "sso";
	public static final String CONFIGURED_APPS_TYPE = "configured";
	public static final String ALL_APPS = "all";

	/**
	 * Looks up the API class name and the provider name for one app id and API name, using a left
	 * join of ADSIAMAppAPIs and ADSIAMApplications. It returns an empty object when nothing
	 * matches or the query fails.
	 */
	public static JSONObject getClassLocationInJSON(long pId, String apiName)
	{
		JSONObject val = new JSONObject();
		try
		{
			ArrayList tablesList = new ArrayList();
			tablesList.add("ADSIAMAppAPIs");
			tablesList.add("ADSIAMApplications");
			boolean isLeftJoins[] = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true); 
			Criteria c = new Criteria(Column.getColumn("ADSIAMAppAPIs", "APP_ID"), pId, QueryConstants.EQUAL);

			Criteria critWithAPI = c.and(new Criteria(Column.getColumn("ADSIAMAppAPIs", "API_NAME"), apiName, QueryConstants.EQUAL));
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, critWithAPI);
			DataObject dataobject = CommonUtil.getPersistence().get(query);

			// The rows of the two tables are walked in step, so the loop stops at the shorter
			// list, and each pass overwrites both keys, so the last pair read is the one returned.
			Iterator itr = dataobject.getRows("ADSIAMAppAPIs",critWithAPI);

			Iterator itrForAPI = dataobject.getRows("ADSIAMApplications",c);
			while(itr.hasNext() && itrForAPI.hasNext())
			{
				Row row = (Row)itr.next();
				Row apiRow = (Row)itrForAPI.next();
				val.put("CLASS_LOCATION", ((String)row.get("API_CLASS_NAME")));
				val.put("PROVIDER_NAME", ((String)apiRow.get("APP_NAME")));
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "", e);
		}
		return val;
	}

	/**
	 * Runs the same join as getClassLocationInJSON but returns only API_CLASS_NAME. It returns the
	 * empty string, never null, when no row matches or the query throws.
	 */
	public static String getClassLocation(long pId, String apiName)
	{
		JSONObject val = new JSONObject();
		String classLocation = "";
		try
		{
			ArrayList tablesList = new ArrayList();
			tablesList.add("ADSIAMAppAPIs");
			tablesList.add("ADSIAMApplications");
			boolean isLeftJoins[] = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true); 
			Criteria c = new Criteria(Column.getColumn("ADSIAMAppAPIs", "APP_ID"), pId, QueryConstants.EQUAL);

			Criteria c2 = c.and(new Criteria(Column.getColumn("ADSIAMAppAPIs", "API_NAME"), apiName, QueryConstants.EQUAL));
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c2);
			DataObject dataobject = CommonUtil.getPersistence().get(query);

			Iterator it = dataobject.getRows("ADSIAMAppAPIs",c2);
			// When several rows match, the last one iterated wins.
			while(it.hasNext()) 
			{
				Row s = (Row)it.next();
				classLocation = (String)s.get("API_CLASS_NAME");
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "", e);
		}
		return classLocation;
	}

	/**
	 * Delegates to the three-argument form, matching the application by its APP_NAME column.
	 */
	public static String getClassLocation(String appName, String apiName)
	{
		return getClassLocation(apiName, "APP_NAME", appName);
	}

	/**
	 * Matches any ADSIAMApplications column given by proColName against proColValue, together with
	 * the API name. It returns null rather than an empty string when nothing matches or an
	 * exception occurs.
	 */
	public static String getClassLocation(String apiName, String proColName, Object proColValue)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSIAMApplications", proColName), proColValue, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSIAMAppAPIs", "API_NAME"), apiName, QueryConstants.EQUAL));

			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSIAMApplications");
			tableList.add("ADSIAMAppAPIs");
			DataObject dO = CommonUtil.getPersistence().get(tableList, c);

			if(dO.isEmpty())
			{
				return null;
			}

			// If the criteria match more than one API row, only the first is used.
			Row row = dO.getRow("ADSIAMAppAPIs");

			return (String)row.get("API_CLASS_NAME");
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "", e);
		}
		return null;
	}

	/**
	 * Returns the APP_CONFIG_ID of the first configuration with this host name across all
	 * applications. Null means no match, while 0 means the query threw, because configid keeps its
	 * initial value.
	 */
	public static Long getConfigId(String hostName)
	{
		Long configid = 0l;
		try
		{
			Criteria c =new Criteria(Column.getColumn("ADSIAMAppConfig", "HOST_NAME"), hostName, QueryConstants.EQUAL);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);

			if(dataobject.isEmpty())
			{
				return null;
			}

			Row r = dataobject.getFirstRow("ADSIAMAppConfig");
			configid = (Long)r.get("APP_CONFIG_ID");
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "", e);
		}
		return configid;
	}

	/**
	 * Sets IS_ENABLED on every configuration whose id is in cId, in one update call. Each entry is
	 * parsed from its string form, so a non-numeric entry throws before any query runs; the method
	 * then returns false with nothing changed.
	 */
	public static boolean setHostStatus(JSONArray cId, boolean status)
	{
		boolean ret = true;
		long acId[] = new long[cId.length()];
		try
		{
			for (int i = 0; i < cId.length(); i++) 
			{
				acId[i] = Long.valueOf(cId.get(i).toString());
			}
			// Ids in cId that have no row are simply not in the result and are skipped.
			Criteria c =new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), acId, QueryConstants.IN, false);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);

			Iterator config = dataobject.getRows("ADSIAMAppConfig");
			while(config.hasNext())
			{
				Row r = (Row)config.next(); 
				r.set("IS_ENABLED", status);
				dataobject.updateRow(r);
			}
			CommonUtil.getPersistence().update(dataobject);
		}
		catch (Exception e) 
		{
			ret = false;
			logger.log(Level.INFO, "", e);
		}
		return ret;
	}

	/**
	 * Deletes the listed configurations with a single criteria-based delete. It returns false if
	 * an id fails to parse or the delete throws.
	 */
	public static boolean deleteHosts(JSONArray cId)
	{
		boolean ret = true;
		long acId[] = new long[cId.length()];
		try
		{
			for (int i = 0; i < cId.length(); i++) 
			{
				acId[i] = Long.valueOf(cId.get(i).toString());
			}
			Criteria c =new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), acId, QueryConstants.IN, false);
			CommonUtil.getPersistence().delete(c);
		}
		catch (Exception e) 
		{
			ret = false;
			logger.log(Level.INFO, "", e);
		}
		return ret;
	}

	/**
	 * Works like getConfigId(String) but also requires APP_ID to match, so a host name used by
	 * another application is not returned. It returns null when nothing matches and 0 when the
	 * query fails.
	 */
	public static Long getConfigId(String hostName, Long appId)
	{
		Long configid = 0l;
		try
		{
			Criteria c =new Criteria(Column.getColumn("ADSIAMAppConfig", "HOST_NAME"), hostName, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_ID"), appId, QueryConstants.EQUAL));
			DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);

			if(dataobject.isEmpty())
			{
				return null;
			}

			Row r = dataobject.getFirstRow("ADSIAMAppConfig");
			configid = (Long)r.get("APP_CONFIG_ID");
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "", e);
		}
		return configid;
	}

	/**
	 * Left-joins ADSIAMAppConfig to ADSIAMApplications and reads APP_ID from the joined
	 * application row. It returns null when the config id is unknown or the query fails.
	 */
	public static Long getAppIdForConfigId(long cId)
	{
		ArrayList tablesList = new ArrayList();
		tablesList.add("ADSIAMAppConfig");
		tablesList.add("ADSIAMApplications");
		boolean isLeftJoins[] = new boolean[tablesList.size()];
		Arrays.fill(isLeftJoins, true); 

		try
		{
			Criteria c =new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), cId, QueryConstants.EQUAL);
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
			DataObject dataobject = CommonUtil.getPersistence().get(query);

			if(dataobject.isEmpty())
			{
				return null; 
			}
			Row r = dataobject.getFirstRow("ADSIAMApplications");
			Long appid = (Long)r.get("APP_ID");
			return appid;
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "", e);
			return null;
		}
	}


	/**
	 * Returns true when any MODULES param of any configuration of the named application contains
	 * the substring "SSO". It returns false when none does, when no rows exist, or when the query
	 * fails.
	 */
	public static Boolean isSSOModuleEnabled(String providerName)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSIAMApplications", "APP_NAME"), providerName, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), "MODULES", QueryConstants.EQUAL));

			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSIAMApplications");
			tableList.add("ADSIAMAppConfig");
			tableList.add("ADSIAMAppConfigParams");
			DataObject dO = CommonUtil.getPersistence().get(tableList, c);
			if(!dO.isEmpty())
			{
				// The check runs across every host of the application, not per host.
				Iterator<Row> rowIterator = dO.getRows("ADSIAMAppConfigParams");
				while(rowIterator.hasNext())
				{
					String modules = (String)rowIterator.next().get("PARAM_VALUE");
					if(modules.contains("SSO"))
					{
						return true;
					}
				}
			}
		}
		catch(Exception exp)
		{
			logger.log(Level.INFO, "", exp);
		}
		return false;
	}

	/**
	 * Builds the provider list for one appType. The criteria decides which applications qualify:
	 * SSO or sync apps by SUPPORTED_OPERATIONS_BIT, every app for "all" and "configured", and
	 * otherwise the apps of the category whose name equals appType. Each entry carries the app's
	 * display fields, plus COUNT with its number of configurations when it has at least one.
	 */
	public static JSONArray getProviders(String appType)
	{
		JSONArray providers = null;
		ArrayList tablesList = new ArrayList();
		tablesList.add("ADSIAMApplications");
		tablesList.add("ADSIAMAppConfig");

		Criteria appsCrit = null;

		boolean isLeftJoins[] = new boolean[tablesList.size()];
		Arrays.fill(isLeftJoins, true); 

		try
		{
			// appType must not be null, because equals is called on it directly.
			if(appType.equals(SSO_APPS_TYPE)) 
			{
				appsCrit = new Criteria(Column.getColumn("ADSIAMApplications", "APP_NAME"), getListOfSSOApps(), QueryConstants.IN);
			}
			else if(appType.equals(PWD_SYNC_APPS_TYPE)) 
			{
				appsCrit = new Criteria(Column.getColumn("ADSIAMApplications", "APP_NAME"), getListOfSyncApps(), QueryConstants.IN);
			}
			else if(appType.equals(ALL_APPS) || appType.equals(CONFIGURED_APPS_TYPE))
			{
				appsCrit = null;
			}
			else
			{
				appsCrit = new Criteria(Column.getColumn("ADSIAMApplications", "APP_NAME"), getListOfAppsForCategory(appType), QueryConstants.IN);
			}

			// Left joins keep applications that have no configuration rows, so they still appear,
			// just without a COUNT key.
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins,  appsCrit);   
			// Sorting by APP_ID ascending gives the result array a stable order.
			query.addSortColumn(new SortColumn(Column.getColumn("ADSIAMApplications", "APP_ID"), true));
			RelationalAPI.getInstance();
			DataObject dataobject = CommonUtil.getPersistence().get(query);

			// Returns null, not an empty array, when no application matches.
			if(!dataobject.isEmpty())
			{
				providers = new JSONArray();
				int count = 0;
				Iterator it = dataobject.getRows("ADSIAMApplications");
				while(it.hasNext())
				{
					JSONObject provider = new JSONObject();
					Row r = (Row)it.next();
					String pName = (String)r.get("APP_NAME");
					Long provId = (Long)r.get("APP_ID");
					provider.put("APP_ID", provId);
					provider.put("APP_NAME", pName);
					provider.put("ICON_STYLE", r.get("ICON_STYLE"));
					provider.put("DISPLAY_NAME", r.get("DISPLAY_NAME"));
					provider.put("PRIORITY", r.get("PRIORITY"));
					// Counts this application's configuration rows inside the DataObject already
					// fetched, with no further query. For example, an app with two hosts gets
					// COUNT 2, and an app with none gets no COUNT key.
					Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_ID"), (Long)r.get("APP_ID"), QueryConstants.EQUAL);
					count=0;
					Iterator host = dataobject.getRows("ADSIAMAppConfig",c);
					while(host.hasNext())
					{
						host.next();
						count++;
					} 
					if(count>0)
					{
						provider.put("COUNT",count);
					}
					// The "configured" type keeps only applications with at least one host, which
					// is why COUNT is only added when it is positive.
					if(appType.equals(CONFIGURED_APPS_TYPE))
					{
						if(provider.has("COUNT"))
						{
							providers.put(provider);
						}
					}
					else
					{
						providers.put(provider);
					}
				}
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "", e);
		}
		return providers;
	}

	/**
	 * Shorthand for getProviders("all"), which returns every application whether configured or
	 * not.
	 */
	public static JSONArray getProviders()
	{
		return getProviders("all"); 
	}

	/**
	 * Removes one configuration by id. Failures are only logged, so callers cannot tell whether a
	 * row was deleted.
	 */
	public static void deleteHost(long configId)
	{
		Criteria c = null;
		try
		{
			c = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL, false);
			CommonUtil.getPersistence().delete(c);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Wrong configuration ID");
			logger.log(Level.INFO, "", e);
		}            
	}

	/**
	 * Returns one configuration as JSON, or null when the id does not exist or the query fails.
	 * APP_ID and APP_CONFIG_ID are returned as strings, HOST_DISPLAY_NAME appears only when it is
	 * non-empty, and PASSWORD is included.
	 */
	public static JSONObject getHostDetails(long cId)
	{
		JSONObject host = null;
		ArrayList tablesList = new ArrayList();
		tablesList.add("ADSIAMAppConfig");
		tablesList.add("ADSIAMAppConfigParams");
		boolean isLeftJoins[] = new boolean[tablesList.size()];
		Arrays.fill(isLeftJoins, true); 
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), cId, QueryConstants.EQUAL);
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
			DataObject dataobject = CommonUtil.getPersistence().get(query);

			if(!dataobject.isEmpty())
			{
				host = new JSONObject();
				Row r = dataobject.getFirstRow("ADSIAMAppConfig");
				host.put("APP_ID", r.get("APP_ID").toString());
				host.put("APP_CONFIG_ID", r.get("APP_CONFIG_ID").toString());
				host.put("HOST_NAME", r.get("HOST_NAME"));
				String hostDispName = (String) r.get("HOST_DISPLAY_NAME");
				if(hostDispName != null && !hostDispName.equals("")) {
					host.put("HOST_DISPLAY_NAME", hostDispName);
				}
				host.put("DESCRIPTION", r.get("DESCRIPTION"));
				host.put("AUTH_TOKEN", r.get("AUTH_TOKEN"));
				host.put("USER_NAME", r.get("USER_NAME"));
				host.put("PASSWORD", r.get("PASSWORD"));
				host.put("IS_ENABLED", r.get("IS_ENABLED"));
				host.put("IS_DEFAULT_APP", r.get("IS_DEFAULT_APP"));
				// Each param row becomes a top-level key named by its PARAM_NAME. A param that
				// shares a name with a column, such as HOST_NAME, replaces that column's value,
				// because JSONObject.put overwrites.
				if(dataobject.containsTable("ADSIAMAppConfigParams"))
				{
					Iterator params = dataobject.getRows("ADSIAMAppConfigParams");
					while(params.hasNext()) 
					{
						r = (Row)params.next(); 
						host.put((String)r.get("PARAM_NAME"), r.get("PARAM_VALUE"));
					}
				}
			}
		}
		catch (Exception e) 
		{ 
			logger.log(Level.INFO, "", e);
		}
		return host;
	}

	/**
	 * Returns every configuration of one application, keyed by APP_CONFIG_ID as a string. Each
	 * value is built like the object from getHostDetails but without PASSWORD or the id fields,
	 * and the result is null when the application has no configurations.
	 */
	public static JSONObject getHosts(long providerId)
	{
		JSONObject hosts = null;
		ArrayList tablesList = new ArrayList();
		tablesList.add("ADSIAMAppConfig");
		tablesList.add("ADSIAMAppConfigParams");
		boolean isLeftJoins[] = new boolean[tablesList.size()];
		Arrays.fill(isLeftJoins, true); 
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_ID"), providerId, QueryConstants.EQUAL);
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
			DataObject dataobject = CommonUtil.getPersistence().get(query);

			if(!dataobject.isEmpty())
			{
				hosts = new JSONObject();
				Iterator config = dataobject.getRows("ADSIAMAppConfig");
				while(config.hasNext())
				{
					Row r = (Row)config.next(); 
					JSONObject host = new JSONObject();
					String cId = r.get("APP_CONFIG_ID").toString();
					host.put("HOST_NAME", r.get("HOST_NAME"));
					String hostDispName = (String) r.get("HOST_DISPLAY_NAME");
					if(hostDispName != null && !hostDispName.equals("")) {
						host.put("HOST_DISPLAY_NAME", hostDispName);
					}
					host.put("DESCRIPTION", r.get("DESCRIPTION"));
					host.put("AUTH_TOKEN", r.get("AUTH_TOKEN"));
					host.put("USER_NAME", r.get("USER_NAME"));
					host.put("IS_ENABLED", r.get("IS_ENABLED"));
					host.put("IS_DEFAULT_APP", r.get("IS_DEFAULT_APP"));
					if(dataobject.containsTable("ADSIAMAppConfigParams"))
					{
						// Params are filtered to the current configuration because the joined
						// DataObject holds the params of every host of the application.
						Iterator params = dataobject.getRows("ADSIAMAppConfigParams", new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), cId, QueryConstants.EQUAL));
						while(params.hasNext()) 
						{
							r = (Row)params.next();
							host.put((String)r.get("PARAM_NAME"), r.get("PARAM_VALUE"));
						}
					}
					hosts.put(cId, host);
				}
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "", e);
		}
		return hosts;
	}

	/**
	 * Returns the APP_ID for an APP_NAME. When no row matches or the lookup fails, the exception
	 * path returns 0.
	 */
	public static Long getProviderId(String providerName)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSIAMApplications", "APP_NAME"), providerName, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMApplications", c);
			Row r = dataObject.getFirstRow("ADSIAMApplications");           
			return Long.valueOf(r.get("APP_ID").toString());
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "", e);
		}
		return 0l; 
	}

	/**
	 * Inserts a configuration when host has no APP_CONFIG_ID, otherwise updates that
	 * configuration; in both cases it rewrites the params from the PARAMS object and returns the
	 * config id. APP_ID, HOST_NAME and USER_NAME must be present, and APP_ID must be a string
	 * because it is cast before it is parsed. IS_ENABLED is always set back to true.
	 */
	public static long addOrUpdateHost(JSONObject host) throws Exception
	{
		long cId = 0l;
		boolean isUpdate = false;
		DataObject dataobject;
		Row r;
		if(host.has("APP_CONFIG_ID"))
		{
			isUpdate = true;
			cId = Long.valueOf(host.get("APP_CONFIG_ID").toString());
			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), cId, QueryConstants.EQUAL, false);
			dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);
			r = dataobject.getFirstRow("ADSIAMAppConfig");
		}
		else
		{
			dataobject = CommonUtil.getPersistence().constructDataObject();
			r = new Row("ADSIAMAppConfig");
		}
		// Optional columns are set only when their key is present, so on an update a missing
		// DESCRIPTION, PASSWORD, AUTH_TOKEN or HOST_DISPLAY_NAME keeps its stored value.
		r.set("APP_ID", new Long((String) host.get("APP_ID")));
		r.set("HOST_NAME", (String) host.get("HOST_NAME"));
		r.set("USER_NAME", (String) host.get("USER_NAME"));
		r.set("IS_ENABLED", true);
		if(host.has("DESCRIPTION"))
		{
			r.set("DESCRIPTION", (String) host.get("DESCRIPTION"));
		}
		if(host.has("PASSWORD"))
		{
			r.set("PASSWORD", (String) host.get("PASSWORD"));
		}
		if(host.has("AUTH_TOKEN"))
		{
			r.set("AUTH_TOKEN", (String) host.get("AUTH_TOKEN"));
		}
		if(host.has("HOST_DISPLAY_NAME"))
    	{
    		r.set("HOST_DISPLAY_NAME", host.getString("HOST_DISPLAY_NAME"));
    	}

		try 
		{
			if(isUpdate)
			{
				dataobject.updateRow(r);
				CommonUtil.getPersistence().update(dataobject);
				// The old params are deleted on every update, so an update without PARAMS leaves
				// the configuration with no params at all.
				Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), cId, QueryConstants.EQUAL, false);
				CommonUtil.getPersistence().delete(c);
			}
			else
			{
				dataobject.addRow(r);
				CommonUtil.getPersistence().add(dataobject);
				// The new APP_CONFIG_ID is read from the row after add, and the param rows below
				// are keyed by it, so this must run before they are built.
				cId = (Long)r.get("APP_CONFIG_ID");
			}
		}
		catch(DataAccessException e)
		{
			// Any DataAccessException from the write, not only a duplicate host, becomes an
			// Exception whose message is this resource key for the caller to show.
			throw new Exception("ads.config.admin_tools.pwd_sync.duplicate_host_name");
		}
		// The params go into a fresh DataObject and a separate add call, after the configuration
		// row exists; when there is no PARAMS object, an empty DataObject is added.
		dataobject = CommonUtil.getPersistence().constructDataObject();
		if(host.has("PARAMS"))
		{
			JSONObject parameter = host.getJSONObject("PARAMS");
			Iterator it = parameter.keys();
			while(it.hasNext()) 
			{
				String pName = it.next().toString();
				r = new Row("ADSIAMAppConfigParams");
				r.set("APP_CONFIG_ID", cId); 
				r.set("PARAM_NAME", pName); 
				// Each param value must be a String in the JSON, or the cast throws after the
				// configuration row has already been saved.
				r.set("PARAM_VALUE", (String)parameter.get(pName));
				dataobject.addRow(r);
			}
		}
		CommonUtil.getPersistence().add(dataobject);
		return cId; 
	}

	/**
	 * Reports whether this application already has a configuration with this exact host name. A
	 * failed query returns true, so callers treat an error as "exists" and skip the add.
	 */
	public static boolean isDomainExists(long pId, String hostName)
	{
		try
		{
			Criteria c = new Criteria((Column.getColumn("ADSIAMAppConfig", "APP_ID")), pId, QueryConstants.EQUAL);
			c = c.and(Column.getColumn("ADSIAMAppConfig", "HOST_NAME"), hostName, QueryConstants.EQUAL);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);
			if(!dataobject.isEmpty())
			{
				return true;
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "", e);
			return true;
		}
		return false;
	}

	/**
	 * Sets IS_ENABLED on one configuration. Unlike setHostStatus, it throws to the caller instead
	 * of returning false.
	 */
	public static void toggleEnableSettings(long cId, boolean isEnabled) throws Exception
	{
		Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), cId, QueryConstants.EQUAL, false);
		DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);
		Row r = dataobject.getFirstRow("ADSIAMAppConfig");
		r.set("IS_ENABLED", isEnabled);
		dataobject.updateRow(r);
		CommonUtil.getPersistence().update(dataobject);
	}

	/**
	 * Marks one configuration as the default for its application and clears IS_DEFAULT_APP on
	 * every other configuration with the same APP_ID. The flag is set and saved first, and the
	 * sibling rows are then re-read and updated in a second call, so a failure between the two
	 * leaves more than one default.
	 */
	public static void makeConfigAsDefault(long cId) throws Exception
	{
		Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), cId, QueryConstants.EQUAL, false);
		DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);
		Row r = dataobject.getFirstRow("ADSIAMAppConfig");
		long pid = (Long) r.get("APP_ID");
		r.set("IS_DEFAULT_APP", true);
		dataobject.updateRow(r);
		CommonUtil.getPersistence().update(dataobject);
		c = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_ID"), pid, QueryConstants.EQUAL, false);
		dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);
		Iterator config = dataobject.getRows("ADSIAMAppConfig");
		while(config.hasNext())
		{
			r = (Row) config.next();
			Long app_config_id = (Long)r.get("APP_CONFIG_ID");
			// app_config_id is unboxed to compare with the primitive cId, so this compares values,
			// not references.
			if(app_config_id == cId)
			{
				continue ;
			}
			r.set("IS_DEFAULT_APP", false);
			dataobject.updateRow(r);
		}
		CommonUtil.getPersistence().update(dataobject);
	}

	/**
	 * Loads the class named in ADSIAMAppAPIs for this app and API and returns a new instance made
	 * with its no-argument constructor, or null on any failure. The Long appId unboxes to the
	 * getClassLocation(long, String) overload, which returns "" rather than null for an unknown
	 * API, so that case ends in a Class.forName failure and the catch returns null; a null appId
	 * fails the same way.
	 */
	public static Object getClassInstance(Long appId, String apiName)
	{
		try
		{
			String className = getClassLocation(appId, apiName);
			if(className == null)
			{
				return null;
			}
			Object obj = Class.forName(className).newInstance();
			return obj;
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"@ClassInstance Creation",e);
		}
		return null;
	}

	/**
	 * Renames the fixed key file gappskey.p12 to filename.p12 in the same directory, first
	 * deleting any file already at the target. The paths are relative to the process working
	 * directory, and the method does not report whether the delete or the rename succeeded.
	 */
	public static void moveP12Key(String filename) throws ServletException
	{
		File oldKeyLoc = new File("../bin/GoogleApps/gappskey.p12");
		File newKeyLoc = new File("../bin/GoogleApps/"+filename+".p12");
		if(newKeyLoc.exists())
		{
			newKeyLoc.delete();
		}
		oldKeyLoc.renameTo(newKeyLoc);
	}

	/**
	 * Catches everything, unlike addOrUpdateHost. It returns the config id on success, 0 when a
	 * new host's name already exists for the application, and -1 when the insert or update fails.
	 * After any other failure it returns whatever cId held at that point: -1 for a new host, or
	 * the parsed id for an update. DESCRIPTION, USER_NAME and PASSWORD are read with getString and
	 * so are required.
	 */
	public static long addHostDetails(JSONObject details)
	{
		String hostName = null;
		long cId = -1;
		try
		{
			boolean updateHost = false;
			DataObject dataobject;
			Row r;
			if (details.has("APP_CONFIG_ID"))
			{
				updateHost = true;
				cId = Long.valueOf(details.get("APP_CONFIG_ID").toString());
				Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), cId, QueryConstants.EQUAL, false);
				dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);
				r = dataobject.getFirstRow("ADSIAMAppConfig");
			}
			else
			{
				dataobject = CommonUtil.getPersistence().constructDataObject();
				r = new Row("ADSIAMAppConfig");
			}
			// The duplicate check applies only to inserts, and it uses HOST_NAME exactly as given,
			// while the row stores the trimmed value.
			if(isDomainExists(new Long(details.getInt("APP_ID")), details.getString("HOST_NAME")) && (!updateHost))
			{
				logger.log(Level.INFO,"host already exists");
				return 0;
			}
			// APP_ID is read with getInt here, whereas addOrUpdateHost casts it to String.
			r.set("APP_ID", new Long(details.getInt("APP_ID")));
			if(details.has("HOST_DISPLAY_NAME")) {
				r.set("HOST_DISPLAY_NAME", details.getString("HOST_DISPLAY_NAME"));
			}
			hostName = details.getString("HOST_NAME");
			r.set("HOST_NAME", hostName.trim());
			r.set("IS_ENABLED",true);
			r.set("DESCRIPTION", details.getString("DESCRIPTION"));
			r.set("USER_NAME", details.getString("USER_NAME"));
			r.set("PASSWORD", details.getString("PASSWORD"));



			try 
			{
				if(updateHost)
				{
					dataobject.updateRow(r);
					CommonUtil.getPersistence().update(dataobject);
					Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), cId, QueryConstants.EQUAL, false);
					CommonUtil.getPersistence().delete(c);
				}
				else
				{
					dataobject.addRow(r);
					CommonUtil.getPersistence().add(dataobject);
					cId = (Long)r.get("APP_CONFIG_ID");
				}
			}
			catch(DataAccessException e)
			{
				cId = -1;
				// The outer catch below catches this exception, so the caller gets -1, not an
				// exception.
				throw new Exception("Duplicate Host Name");
			}

			dataobject = CommonUtil.getPersistence().constructDataObject();
			if(details.has("PARAMS"))
			{
				JSONObject parameter = (JSONObject) details.get("PARAMS");
				Iterator it = parameter.keys();
				while(it.hasNext()) 
				{
					String pName = it.next().toString();
					r = new Row("ADSIAMAppConfigParams");
					r.set("APP_CONFIG_ID", cId); 
					r.set("PARAM_NAME", pName); 
					// Param values are stored exactly as given, with no cast to String.
					r.set("PARAM_VALUE", parameter.get(pName)); 
					dataobject.addRow(r);
				}
			}
			CommonUtil.getPersistence().add(dataobject);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.toString());
		}
		return cId; 
	}

	/**
	 * Decides whether SSO is on for a policy. Among the enabled configurations of the named
	 * application, it keeps those assigned to all policies or linked to policyId, then returns
	 * true if any of their MODULES params contains "SSO".
	 */
	public static boolean isSSOModuleEnabledForPolicy(Long policyId, String providerName)
	{
		try
		{
			String moduleValue = null;
			Row r = null;
			Iterator<Row> it;
			Long configId = null;
			Long providerId = getProviderId(providerName);

			//Select APP_CONFIG_ID from ADSIAMAppconfig where APP_ID = providerId AND IS_ENABLED=true; <-- returns 1-N records
			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_ID"), providerId, QueryConstants.EQUAL, false);
			c = c.and(new Criteria(Column.getColumn("ADSIAMAppConfig", "IS_ENABLED"), true, QueryConstants.EQUAL, false));
			DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);
			// When the application has no enabled configuration, the method falls through to
			// false.
			if(!dataobject.isEmpty())
			{
				ArrayList<Long> configIds = new ArrayList<Long>();
				ArrayList<Long> applyingApps = new ArrayList<Long>(); 
				it = dataobject.getRows("ADSIAMAppConfig");
				while(it.hasNext())
				{
					r = it.next();
					configIds.add(Long.valueOf(r.get("APP_CONFIG_ID").toString())); 
				}

				//select APP_CONFIG_ID from SSPPSConfPolicy where ASSIGN_ALL_POLICIES = true AND APP_CONFIG_ID IN (configIds); <-- returns 1-N records
				Long[] configIdsArr = new Long[configIds.size()];
				// configIdsArr is sized to configIds and reused for both IN criteria.
				c = new Criteria(Column.getColumn("SSPPSConfPolicy", "APP_CONFIG_ID"), configIds.toArray(configIdsArr), QueryConstants.IN, false);
				c = c.and(new Criteria(Column.getColumn("SSPPSConfPolicy", "ASSIGN_ALL_POLICIES"), true, QueryConstants.EQUAL, false));
				DataObject tmpDO = CommonUtil.getPersistence().get("SSPPSConfPolicy", c);
				if(!tmpDO.isEmpty())
				{
					it = tmpDO.getRows("SSPPSConfPolicy");
					while(it.hasNext())
					{
						applyingApps.add(Long.valueOf(it.next().get("APP_CONFIG_ID").toString())); 
					}
				}

				//select APP_CONFIG_ID from SSPPSPolicies where POLICY_ID = policyId AND APP_CONFIG_ID IN (configIds); <-- returns 1-N records
				c = new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"), policyId, QueryConstants.EQUAL, false);
				c = c.and(new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"), configIds.toArray(configIdsArr), QueryConstants.IN, false));
				tmpDO = CommonUtil.getPersistence().get("SSPPSPolicies", c);
				if(!tmpDO.isEmpty())
				{
					it = tmpDO.getRows("SSPPSPolicies");
					Long appConfigId;
					while(it.hasNext())
					{
						appConfigId = Long.valueOf(it.next().get("APP_CONFIG_ID").toString());
						// A configuration can be added twice, once from each table; the duplicates
						// are harmless in the IN list below.
						applyingApps.add(appConfigId);
					}
				}

				// No configuration applies to this policy, so SSO cannot be on.
				if(applyingApps.size() == 0)
				{
					return false;
				}
				Long[] appliedAppsArr = new Long[applyingApps.size()];
				//Select PARAM_VALUE from ADSIAMAppConfigParams where APP_CONFIG_ID IN (:applyingApps) AND PARAM_NAME = "MODULES";
				c = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), applyingApps.toArray(appliedAppsArr), QueryConstants.IN, false);
				c = c.and(new Criteria(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), "MODULES", QueryConstants.EQUAL, false));
				tmpDO = CommonUtil.getPersistence().get("ADSIAMAppConfigParams", c);
				if(!tmpDO.isEmpty())
				{
					it = tmpDO.getRows("ADSIAMAppConfigParams"); 
					while(it.hasNext())
					{
						r = (Row)it.next();
						moduleValue = (String) r.get("PARAM_VALUE");
						if(moduleValue.indexOf("SSO") != -1)
						{
							return true;
						}
					} 
				}
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "", e);
		}
		return false;
	}

	/**
	 * Fills the request for the applications page. It sets per-category counts as countOfApps, the
	 * total number of configurations as configAppCount, the providers for the requested appType as
	 * APPS and the categories as CATEGORY, then adds the SAML details through SSOSAMLHandler.
	 */
	public static void fillAppDetails(HttpServletRequest request, String accessURL)
	{
		String appType = request.getParameter("appType"); 
		JSONObject appsCount = new JSONObject();
		try
		{
			ArrayList appsCategory = new ArrayList();
			appsCategory.add("all");
			appsCategory.add("pwdsync");
			appsCategory.add("sso");
			appsCategory.add("configured");

			JSONArray appList = new JSONArray();
			Iterator appsIterator = appsCategory.iterator();
			// Each category runs its own getProviders query only to take the array length.
			while(appsIterator.hasNext())
			{
				String appCateg = (String)appsIterator.next();
				appList = getProviders(appCateg);
				appsCount.put(appCateg, appList.length());
			}  
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "", e);
		}
		// A missing or empty appType means "all".
		if(appType == null || appType.equals(""))
		{
			appType = "all";
		}
		String methodToCall = request.getParameter("methodToCall");
		// After a delete removes the last configuration, the "configured" view would be empty, so
		// the page falls back to all applications.
		if(getConfigAppCount() == 0 && "delete".equals(methodToCall) && appType.equals("configured"))
		{
			appType = "all";
		}
		request.setAttribute("countOfApps", appsCount);
		request.setAttribute("configAppCount", getConfigAppCount()); 
		request.setAttribute("APPS", getProviders(appType));
		request.setAttribute("CATEGORY", getAllCategories());
		SSOSAMLHandler.fillSAMLDetails(request, accessURL); 
	}

	/**
	 * Updates the display name of every configuration with the given host name.
	 * 
	 * @param hostName
	 * 		  Domain Name which refers to HOST_NAME in ADSIAMAppConfig
	 * @param domainDisplayName
	 * 		  New Domain display name which should be assigned.
	 */
	public static void updateDomainDisplayName(String hostName, String domainDisplayName) 
	{
		try 
		{
			// Rows are matched on exact HOST_NAME across all applications and are written in one
			// update call; errors are only logged.
			Criteria hostNameMatchCrit = new Criteria(Column.getColumn("ADSIAMAppConfig", "HOST_NAME"), hostName, QueryConstants.EQUAL);
			DataObject iamAppConfigDO = CommonUtil.getPersistence().get("ADSIAMAppConfig", hostNameMatchCrit);
			if(iamAppConfigDO != null) 
			{
				Iterator iamAppConfigIterator = iamAppConfigDO.getRows("ADSIAMAppConfig");
				while(iamAppConfigIterator.hasNext()) 
				{
					Row iamAppConfRow = (Row)iamAppConfigIterator.next();
					iamAppConfRow.set("HOST_DISPLAY_NAME", domainDisplayName);
					iamAppConfigDO.updateRow(iamAppConfRow);
				}
				CommonUtil.getPersistence().update(iamAppConfigDO);
			}
		} 
		catch (Exception e) 
		{
			logger.log(Level.INFO, e.toString());
		}
	}

	/**
	 * Returns true only when SUPPORTED_OPERATIONS_BIT equals exactly SSO_SUPPORT_FLAG. An app with
	 * both flags (3) returns false, as does a missing property or any parse failure.
	 */
	public static boolean isOnlySSOApps(Long appId)
	{
		try
		{
			// Concatenating with "" turns the property, whatever its type, into a string for
			// Integer.valueOf. A null property becomes "null", which fails to parse and leads to
			// false.
			int supportFuncs = Integer.valueOf(getAppProperty(appId, "SUPPORTED_OPERATIONS_BIT")+""); 
			if(!(supportFuncs == SSO_SUPPORT_FLAG)) //Only SSO REQUIRED
			{
				return false;
			}     
			return true;
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "", e);
		}
		return false;
	}

	/**
	 * Returns the names of apps whose SUPPORTED_OPERATIONS_BIT is 2 or 3, the apps with password
	 * sync. It returns null when there are none or on error.
	 */
	public static String[] getListOfSyncApps()
	{
		try
		{
			//Preparing criteria 
			Criteria c = new Criteria(Column.getColumn("ADSIAMApplicationsProps", "SUPPORTED_OPERATIONS_BIT"), PWD_SYNC_SUPPORT_FLAG, QueryConstants.EQUAL);
			c = c.or(new Criteria(Column.getColumn("ADSIAMApplicationsProps", "SUPPORTED_OPERATIONS_BIT"), BOTH_SSO_SYNC, QueryConstants.EQUAL));
			return getListOfApps(c); 
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "", e);
		}
		return null;
	}

	/**
	 * Works like getListOfSyncApps but for bits 1 and 3, the apps with SSO.
	 */
	public static String[] getListOfSSOApps()
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSIAMApplicationsProps", "SUPPORTED_OPERATIONS_BIT"), SSO_SUPPORT_FLAG, QueryConstants.EQUAL);
			c = c.or(new Criteria(Column.getColumn("ADSIAMApplicationsProps", "SUPPORTED_OPERATIONS_BIT"), BOTH_SSO_SYNC, QueryConstants.EQUAL));
			return getListOfApps(c);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "", e);
		}
		return null;
	}

	/**
	 * Applies the criteria to ADSIAMApplications joined with ADSIAMApplicationsProps and returns
	 * the matching APP_NAME values. It returns null, never an empty array, when nothing matches.
	 */
	public static String[] getListOfApps(Criteria criteria)
	{
		List<String> appsList = new ArrayList<String>();
		try
		{
			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSIAMApplications");
			tableList.add("ADSIAMApplicationsProps");
			DataObject dO =CommonUtil.getPersistence().get(tableList, criteria);
			if(dO.isEmpty())
			{
				return null; 
			}
			Iterator<Row> rowIterator = dO.getRows("ADSIAMApplications");
			while(rowIterator.hasNext())
			{
				appsList.add((String)rowIterator.next().get("APP_NAME"));
			}
			return appsList.toArray(new String[appsList.size()]);
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "", e);
		}
		return null;
	}

	/**
	 * Resolves the category name to its CATEGORY_ID, then lists the apps whose props carry that
	 * id. An unknown category fails at the first-row lookup and returns null through the catch.
	 */
	public static String[] getListOfAppsForCategory(String category)
	{              
		long categoryId = 0;
		Criteria crit = null;
		DataObject dO = null;
		Row r = null;
		try
		{
			crit = new Criteria(Column.getColumn("ADSIAMApplicationsCategory", "CATEGORY_NAME"), category, QueryConstants.EQUAL);
			dO = CommonUtil.getPersistence().get("ADSIAMApplicationsCategory", crit);
			r = dO.getFirstRow("ADSIAMApplicationsCategory");
			categoryId = Long.parseLong(String.valueOf(r.get("CATEGORY_ID")));
			crit =  new Criteria(Column.getColumn("ADSIAMApplicationsProps", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);       
			return getListOfApps(crit);
		}                     
		catch (Exception e) 
		{
			logger.log(Level.INFO, "", e);
		}
		return null;
	}

	/**
	 * Returns one column of the app's first props row, chosen by column name, or null on failure.
	 */
	public static Object getAppProperty(Long appId, String propName)
	{
		try
		{
			Criteria attribMatchCrit = new Criteria(Column.getColumn("ADSIAMApplicationsProps", "APP_ID"), appId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSIAMApplicationsProps", attribMatchCrit);
			if(dataObj == null)
			{
				return null;
			}
			Row row = (Row)dataObj.getFirstRow("ADSIAMApplicationsProps");
			return row.get(propName);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "", e);
		}
		return null;
	}

	/**
	 * Runs the same lookup as getAppProperty but returns the whole first props row as JSON through
	 * JSONUtil.
	 */
	public static JSONObject getAppProps(Long appId)
	{
		try
		{
			Criteria attribMatchCrit = new Criteria(Column.getColumn("ADSIAMApplicationsProps", "APP_ID"), appId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSIAMApplicationsProps", attribMatchCrit);
			return JSONUtil.getTableFirstRowAsJSON(dataObj, "ADSIAMApplicationsProps");
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "", e);
		}
		return null;
	}

	/**
	 * Counts the rows fetched from ADSIAMAppConfig with a null criteria. It returns 0 when the
	 * result is empty or the query fails.
	 */
	public static long getConfigAppCount()
	{
		long count = 0;
		try
		{
			Criteria c = null; 
			DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);
			if(dataobject.isEmpty())
			{
				return count;
			}
			return dataobject.size("ADSIAMAppConfig");
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "", e);
		}
		return count;
	}

	/**
	 * Tries the patterns on the stack, last pushed first. It splits the issuer by each one
	 * (String.split, so each pattern is a regular expression) and asks
	 * getProviderNameFromSAMLIssuer whether any piece is an APP_NAME. It recurses until there is a
	 * match or the stack is empty, and it pops the caller's stack, so the patterns already tried
	 * are gone afterwards.
	 */
	public static String getProviderName(String sAMLIssuer, Stack patternStack)
	{
		String samlIssuerPartitions[] = null;
		String pattern = null;
		String providerName = null;

		if(!patternStack.empty())
		{
			pattern = (String)patternStack.pop();
			// For example, issuer "a_b" with pattern "_" gives {"a","b"}, and if "b" is an app
			// name, "b" is returned.
			samlIssuerPartitions = sAMLIssuer.split(pattern);
			providerName = getProviderNameFromSAMLIssuer(samlIssuerPartitions);

			if(providerName == null) 
			{
				providerName = getProviderName(sAMLIssuer, patternStack);
			}
		}
		return providerName;
	}

	/**
	 * Returns the APP_NAME of the first application whose name equals any of the pieces, or null
	 * when none does.
	 */
	public static String getProviderNameFromSAMLIssuer(String[] samlIssuerPartitions)
	{
		try
		{
			Criteria providerMatchCrit = new Criteria(Column.getColumn("ADSIAMApplications", "APP_NAME"), samlIssuerPartitions, QueryConstants.IN);
			DataObject iamApplnsDO = CommonUtil.getPersistence().get("ADSIAMApplications", providerMatchCrit);
			if(iamApplnsDO.isEmpty())
			{
				return null;
			}
			Row appMatchedRow = iamApplnsDO.getFirstRow("ADSIAMApplications");
			return (String)appMatchedRow.get("APP_NAME");
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "", e);
		}
		return null;
	}

	/**
	 * Registers a new SSO application by name in several places: IAMApplications.xml under
	 * server.home/conf/adsf, the ADSIAMApplications, ADSIAMAppAPIs and ADSIAMApplicationsProps
	 * tables, and the English resource properties file. Nothing is done when the name already
	 * exists, or when the applications table is empty, because the new ids are derived from
	 * existing rows.
	 */
	public static void addNewApp(JSONObject appProperties)
	{
		try
		{
			String applicationXMLFile = System.getProperty("server.home")+File.separator+"conf"+File.separator+"adsf"+File.separator+"IAMApplications.xml";
			SAXBuilder builder = new SAXBuilder();
			File iamAppXml = new File(applicationXMLFile);
			Document xmlDoc = builder.build(iamAppXml);
			org.jdom.Element rootElement = xmlDoc.getRootElement();
			org.jdom.Element appContainerElement = rootElement.getChild("IAMApplicationsContainer");
			String appName = appProperties.getString("APP_NAME");
			
			
			Criteria cri = new Criteria(Column.getColumn("ADSIAMApplications", "APP_NAME"), appName, QueryConstants.EQUAL); 
			DataObject iamAppDO = CommonUtil.getPersistence().get("ADSIAMApplications",cri);
		
			if(iamAppDO.isEmpty())
			{
				iamAppDO = CommonUtil.getPersistence().get("ADSIAMApplications",(Criteria)null);
				if(!iamAppDO.isEmpty())
				{
					/**
					 * Generating new ID
					 */
					SortColumn sortCol = new SortColumn("ADSIAMApplications", "APP_ID", false);
					// Sorting APP_ID in descending order puts the highest id first. For example, a
					// highest APP_ID of 12 with PRIORITY 5 gives the new app APP_ID 13 and
					// PRIORITY 6; the priority comes from that same row, not from the highest
					// PRIORITY.
					iamAppDO.sortRows("ADSIAMApplications", new SortColumn[]{ sortCol });
					Row appRow = iamAppDO.getFirstRow("ADSIAMApplications");
					Long appId = Long.parseLong(String.valueOf(appRow.get("APP_ID"))) + 1 ;
					Long priorityId = Long.parseLong(String.valueOf(appRow.get("PRIORITY")))+1 ;
					/**
					 * Add into IAMApplications.xml
					 */
					Element newElement1 = new Element("ADSIAMApplications");
					newElement1.setAttribute("APP_ID","ADSIAMApplications:APP_ID:"+appId);
					newElement1.setAttribute("APP_NAME",appName);
					newElement1.setAttribute("DISPLAY_NAME","adssp.config.admin_tools.pwd_sync."+appName);
					newElement1.setAttribute("ICON_STYLE",appName+"Icon");
					newElement1.setAttribute("CATEGORY_ID","ADSIAMCategory:CATEGORY_ID:1");
					newElement1.setAttribute("PRIORITY",""+priorityId);
					appContainerElement.addContent(newElement1);

					Element apiContainerElement = rootElement.getChild("IAMAPIsContainer");
					Long apiId = Long.valueOf(0);
					DataObject iamAppAPIDO = CommonUtil.getPersistence().get("ADSIAMAppAPIs",(Criteria)null);
					// With no existing API rows, apiId stays 0 and no API element is written to
					// the XML, yet the database row below is still added with API_ID 0.
					if(!iamAppAPIDO.isEmpty())
					{
						// The rows are sorted by API_ID. The next API id is one more than the
						// highest API_ID.
						SortColumn sortCol2 = new SortColumn("ADSIAMAppAPIs", "API_ID", false);
						iamAppAPIDO.sortRows("ADSIAMAppAPIs", new SortColumn[]{ sortCol2 });
						Row apiRow = iamAppAPIDO.getFirstRow("ADSIAMAppAPIs");
						apiId = Long.parseLong(String.valueOf(apiRow.get("API_ID"))) + 1 ;
						Element newElement2 = new Element("ADSIAMAppAPIs");
						newElement2.setAttribute("APP_ID", "ADSIAMApplications:APP_ID:" + appId);
						newElement2.setAttribute("API_ID", "ADSIAMAppAPIs:API_ID:"+ apiId);
						newElement2.setAttribute("API_NAME", "SAML_VALIDATOR");
						newElement2.setAttribute("API_CLASS_NAME", "com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLValidatorImpl");
						apiContainerElement.addContent(newElement2);
					}

					org.jdom.Element appPropContainerElement = rootElement.getChild("IAMAppPropContainer");
					Element newElement3 = new Element("ADSIAMApplicationsProps");
					newElement3.setAttribute("APP_ID", "ADSIAMApplications:APP_ID:"+appId);
					// SUPPORTED_OPERATIONS_BIT 1 makes the new app SSO-only for getListOfSSOApps
					// and isOnlySSOApps.
					newElement3.setAttribute("SUPPORTED_OPERATIONS_BIT", String.valueOf(1));
					newElement3.setAttribute("APP_TITLE", "ads.iamapps.title."+appName);
					newElement3.setAttribute("APP_WARNING_MSG", "ads.iamapps.alert.enable_"+appName+"_api");
					// Optional keys are copied from appProperties only when present; DOMAIN_LABEL
					// is turned into a resource key under ads.iamapps.config.fields.
					if(appProperties.has("DOMAIN_LABEL"))
					{
						newElement3.setAttribute("DOMAIN_LABEL", "ads.iamapps.config.fields."+appProperties.getString("DOMAIN_LABEL"));
					}
					if(appProperties.has("CONFIG_BIT"))
					{
						newElement3.setAttribute("CONFIG_BIT", ""+appProperties.getString("CONFIG_BIT"));
					}
					if(appProperties.has("DEFAULT_SAML_URL"))
					{
						newElement3.setAttribute("DEFAULT_SAML_URL", appProperties.getString("DEFAULT_SAML_URL"));
					}
					if(appProperties.has("ATTRIB_REQ_SAML_RESPONSE"))
					{
						newElement3.setAttribute("ATTRIB_REQ_SAML_RESPONSE", appProperties.getString("ATTRIB_REQ_SAML_RESPONSE"));
					}
					appPropContainerElement.addContent(newElement3);

					/*
					 * Flush the xmlDoc into IAMApplications.xml file
					 * */
					XMLOutputter xmlOutput = new XMLOutputter();
					// The whole document is rewritten to the file before any database change, so a
					// later failure leaves the XML ahead of the tables.
					xmlOutput.setFormat(Format.getPrettyFormat());
					xmlOutput.output(xmlDoc, new FileWriter(applicationXMLFile));

					/**
					 * Add new Application into DB
					 */
					DataObject applicationDO = CommonUtil.getPersistence().constructDataObject();
					Row newAppRow = new Row("ADSIAMApplications");
					newAppRow.set("APP_ID", appId); 
					newAppRow.set("APP_NAME", appName);
					newAppRow.set("CATEGORY_ID", Long.valueOf(1));
					newAppRow.set("DISPLAY_NAME","adssp.config.admin_tools.pwd_sync."+appName);
					newAppRow.set("ICON_STYLE",appName+"Icon");
					newAppRow.set("PRIORITY", priorityId);
					applicationDO.addRow(newAppRow);
					CommonUtil.getPersistence().update(applicationDO);

					/**
					 * Add new API into DB
					 */
					DataObject applicationAPIDO = CommonUtil.getPersistence().constructDataObject();
					Row newApiRow = new Row("ADSIAMAppAPIs");
					newApiRow.set("APP_ID", appId);
					newApiRow.set("API_ID", apiId);
					newApiRow.set("API_NAME", "SAML_VALIDATOR");
					newApiRow.set("API_CLASS_NAME", "com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLValidatorImpl");
					applicationAPIDO.addRow(newApiRow);
					CommonUtil.getPersistence().update(applicationAPIDO);

					/**
					 * Add new Application Props into DB
					 */
					DataObject applicationPropDO = CommonUtil.getPersistence().constructDataObject();
					Row newAppPropRow = new Row("ADSIAMApplicationsProps");
					newAppPropRow.set("APP_ID", appId); 
					newAppPropRow.set("SUPPORTED_OPERATIONS_BIT", String.valueOf(1));
					newAppPropRow.set("APP_TITLE","ads.iamapps.title."+appName);
					newAppPropRow.set("APP_WARNING_MSG","ads.iamapps.alert.enable_"+appName+"_api");
					if(appProperties.has("DOMAIN_LABEL"))
					{
						newAppPropRow.set("DOMAIN_LABEL", "ads.iamapps.config.fields."+appProperties.getString("DOMAIN_LABEL"));
					}
					if(appProperties.has("CONFIG_BIT"))
					{
						newAppPropRow.set("CONFIG_BIT", ""+appProperties.getString("CONFIG_BIT"));
					}
					if(appProperties.has("DEFAULT_SAML_URL"))
					{
						newAppPropRow.set("DEFAULT_SAML_URL", appProperties.getString("DEFAULT_SAML_URL"));
					}
					if(appProperties.has("ATTRIB_REQ_SAML_RESPONSE"))
					{
						newAppPropRow.set("ATTRIB_REQ_SAML_RESPONSE", appProperties.getString("ATTRIB_REQ_SAML_RESPONSE"));
					}
					applicationPropDO.addRow(newAppPropRow);
					CommonUtil.getPersistence().update(applicationPropDO);

					/**
					 * Add new Application Labels into Properties File
					 */
					String resourcePropLoc = System.getProperty("server.home")+File.separator+"resources"+File.separator+"adssp"+File.separator+"ApplicationResources_en_US.properties";
					String appTitle = appName;
					if(appProperties.has("APP_TITLE"))
					{
						appTitle = appProperties.getString("APP_TITLE");
					}
					// The file is opened in append mode and gets four label lines, with APP_TITLE
					// falling back to the app name. For example, app "X" with no APP_TITLE writes
					// "ads.iamapps.title.X=X".
					BufferedWriter output = new BufferedWriter(new FileWriter(resourcePropLoc, true));

					/*
					 * Writing label content 
					 * */
					String writeContent = 	"adssp.config.admin_tools.pwd_sync."+appName+"="+appTitle+"\n"+
							                "ads.iamapps.config."+appName+"="+appTitle+"\n"+
					                            "ads.iamapps.title."+appName+"="+appTitle+"\n"+
							                "ads.iamapps.alert.enable_"+appName+"_api=Enable API access in your "+appTitle+" domain before you proceed with this configuration.\n";
					output.write(writeContent);

					if (output != null)
					{
						output.flush();
						output.close();
					}
				}
			}
			else
			{
				logger.log(Level.INFO,"App Alread added");
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,"",e);
		}
	}

	/**
	 * Builds the ACS URL for a provider from its DEFAULT_ACS_URL property, replacing each
	 * %APP_IDENTIFIER% with the APP_IDENTIFIER param of the provider's first host from getHosts.
	 * It returns null when the property, a host or that param is missing, since each of those
	 * throws inside the try.
	 */
	public static String getACSUrl(String providerName)
	{
		try 
		{
			long appId = getProviderId(providerName);
			JSONObject customACSURLObject = getAppProps(appId);
			String customACSURL = (String) customACSURLObject.get("DEFAULT_ACS_URL");
			JSONObject hostDetails = getHosts(appId);
			Iterator hostIterator = hostDetails.keys();
			// "First" means the first key the JSONObject iterator yields; org.json gives keys no
			// guaranteed order, so with several hosts the choice is not fixed by this code.
			JSONObject hostConfig = (JSONObject)(hostDetails.get((String)hostIterator.next()));
			String subdomainName = (String)hostConfig.get("APP_IDENTIFIER");
			customACSURL = customACSURL.replaceAll("%APP_IDENTIFIER%", subdomainName);
			return customACSURL;
		} 
		catch (Exception e) 
		{
			logger.log(Level.INFO,"",e);
		}
		return null;
	}

	/**
	 * Lists the categories that have at least one application, each with APP_COUNT, CATEGORY_NAME
	 * and DISPLAY_NAME. Categories for which getListOfAppsForCategory returns null, which includes
	 * empty ones, are left out. The result is null on failure and an empty array when no
	 * categories exist.
	 */
	public static JSONArray getAllCategories()
	{
		JSONArray categories = new JSONArray();
		String[] appsList = null;
		try
		{
			JSONObject category  = new JSONObject();
			DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMApplicationsCategory",(Criteria)null);
			if(!dataobject.isEmpty())
			{	
				Iterator itrCategory =  dataobject.getRows("ADSIAMApplicationsCategory");
				while(itrCategory.hasNext())
				{
					category = new JSONObject();
					Row r = (Row)itrCategory.next();
					String cId = r.get("CATEGORY_ID").toString();
					appsList = getListOfAppsForCategory((String)r.get("CATEGORY_NAME"));
					if(appsList != null)
					{
						category.put("APP_COUNT", appsList.length);
						category.put("CATEGORY_NAME", r.get("CATEGORY_NAME"));
						category.put("DISPLAY_NAME", r.get("DISPLAY_NAME"));
						categories.put(category);
					}
				}
			}
			return categories;
		} 
		catch (Exception e) 
		{
			logger.log(Level.INFO, "", e);
		}
		return null;
	}
}
