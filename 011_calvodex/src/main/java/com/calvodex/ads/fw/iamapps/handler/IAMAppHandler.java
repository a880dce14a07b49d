/*
 * Static helpers over a relational persistence layer that read and write the IAM application
 * tables. These tables hold applications and their properties and categories, each application's
 * API implementation class names, per-application host configurations (ADSIAMAppConfig) with their
 * name/value parameters (ADSIAMAppConfigParams), and policy links. Many methods follow one
 * pattern: build a Criteria, fetch a DataObject through CommonUtil.getPersistence(), then turn
 * rows into JSON, arrays or scalars, logging exceptions and returning null, false, zero or an
 * empty value. Host writes have a required order: the ADSIAMAppConfig row is saved first so its
 * generated APP_CONFIG_ID is known, then that config's parameter rows are deleted and written
 * again. Several methods build on each other: getProviders uses getListOfConfiguredApps and
 * getCategoryId, getACSUrl combines getProviderId, getAppProps and getHostDetails, and
 * getCustomAppId probes ids through isIDExists.
 */
package com.calvodex.ads.fw.iamapps.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.iamapps.IAMConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class without an instance; it also inherits the
 * members of IAMConstants.
 */
public class IAMAppHandler extends IAMConstants {
	
	/**
	 * Shared logger; many catch blocks below log at INFO with an empty message plus the exception,
	 * so failures surface only in the log.
	 */
	private static Logger logger = Logger.getLogger(IAMAppHandler.class.getName());
	
    /**
     * Values stored in ADSIAMApplicationsProps.SUPPORTED_OPERATIONS_BIT: 1 for SSO only, 2 for
     * password sync only, 3 for both (1 | 2). Queries compare with EQUAL, not a bit test, so the
     * SSO and sync lists each match their own value or 3.
     */
    public static final int SSO_SUPPORT_FLAG = 1;
    public static final int PWD_SYNC_SUPPORT_FLAG = 2;
    public static final int BOTH_SSO_SYNC = 3;
	
	/**
	 * Single-bit flags for SSO configuration fields: 1, 2, 4 and 8, so any combination is a
	 * distinct sum.
	 */
	public static final int SAML_URL_FIELD_FLAG = 1;
	public static final int DOMAIN_FIELD_FLAG = 2;
	public static final int ACS_URL_FIELD_FLAG = 4;
	public static final int ENTITY_ID_FIELD_FLAG = 8;
	
	/**
	 * 15 is 1 + 2 + 4 + 8, the four field flags together.
	 */
	public static final int ALL_SSO_CONFIG_FIELD_FLAG = 15;  
	
	/**
	 * appType keywords understood by getProviders and used as keys of the counts in
	 * getCategoryListProps; getProviders treats any other appType string as a category name.
	 */
	public static final String PWD_SYNC_APPS_TYPE = "pwdsync";
	public static final String SSO_APPS_TYPE = "sso";
	public static final String CONFIGURED_APPS_TYPE = "configured";
	public static final String ALL_APPS = "all";
	public static final String CUSTOM_SSO_TYPE = "customSSO";
	
    /**
     * Joins ADSIAMAppAPIs and ADSIAMApplications for one application id and API name and returns
     * CLASS_LOCATION (API_CLASS_NAME) and PROVIDER_NAME (APP_NAME). The two row iterators advance
     * together, so the loop stops when either runs out, and with several pairs the last pair read
     * wins. With no match or an error the result is an empty JSONObject, never null.
     */
    @SuppressWarnings("unchecked")
	public static JSONObject getClassLocationInJSON(long pId, String apiName) {
    	JSONObject val = new JSONObject();
		try {
	    	
			  ArrayList tablesList = new ArrayList();
			  tablesList.add("ADSIAMAppAPIs");
			  tablesList.add("ADSIAMApplications");
			  // One join flag per table in tablesList; filling with true makes both joins left
			  // joins.
			  boolean [] isLeftJoins = new boolean[tablesList.size()];
			  Arrays.fill(isLeftJoins, true);

	    	Criteria c = new Criteria(Column.getColumn("ADSIAMAppAPIs","APP_ID"),pId,QueryConstants.EQUAL);;

			  // The narrower criteria (app id plus API name) filters the API rows, while the
			  // application rows are read with the app id criteria alone.
			  Criteria critWithAPI = c.and(new Criteria(Column.getColumn("ADSIAMAppAPIs","API_NAME"),apiName,QueryConstants.EQUAL));
			  SelectQuery query = QueryConstructor.get(tablesList,isLeftJoins,critWithAPI);

	    	DataObject dataobject =CommonUtil.getPersistence().get(query);
	    	Iterator itr=dataobject.getRows("ADSIAMAppAPIs",critWithAPI);
	    	Iterator itrForAPI=dataobject.getRows("ADSIAMApplications",c);

	    	  while(itr.hasNext() && itrForAPI.hasNext()) {
	    		  Row row =(Row) itr.next();
	    		  Row apiRow =(Row) itrForAPI.next();
	    		  val.put("CLASS_LOCATION", (String) row.get("API_CLASS_NAME") );
		      		val.put("PROVIDER_NAME",apiRow.get("APP_NAME"));  
	    	  }
	      } catch (Exception e) {
				logger.log(Level.INFO, "",e);
	    }
		return val; 
	}
	/**
	 * Same left join as getClassLocationInJSON, but only API_CLASS_NAME is read. It returns an
	 * empty string, not null, when nothing matches or the query throws; with several matching rows
	 * the last one read wins.
	 */
	public static String getClassLocation(long pId,String apiName) {
		JSONObject val = new JSONObject();
		String classLocation="";
		try {
			
			 ArrayList tablesList = new ArrayList();
			  tablesList.add("ADSIAMAppAPIs");
			  tablesList.add("ADSIAMApplications");
			  boolean [] isLeftJoins = new boolean[tablesList.size()];
			  Arrays.fill(isLeftJoins, true);

			  Criteria c = new Criteria(Column.getColumn("ADSIAMAppAPIs","APP_ID"),pId,QueryConstants.EQUAL);;
			  Criteria c2 = c.and(new Criteria(Column.getColumn("ADSIAMAppAPIs","API_NAME"),apiName,QueryConstants.EQUAL));
			  SelectQuery query = QueryConstructor.get(tablesList,isLeftJoins,c2);

			  DataObject dataobject = CommonUtil.getPersistence().get(query);
        Iterator it = dataobject.getRows("ADSIAMAppAPIs",c2);
        while(it.hasNext()) {
          Row s=(Row) it.next();
          classLocation = (String) s.get("API_CLASS_NAME");
         
        }
			
			
		}catch(Exception e) {
			logger.log(Level.INFO, "",e);
		}
		return classLocation;
		
		
	}
	/**
	 * Looks the class up by application name, by delegating with APP_NAME as the column to match
	 * in ADSIAMApplications.
	 */
	public static String getClassLocation(String appName,String apiName) {
		return  getClassLocation(apiName,"APP_NAME",appName);
	}
  /**
   * Matches any ADSIAMApplications column (proColName) against proColValue together with the API
   * name, over the two tables fetched together. It returns null when the DataObject is empty or on
   * error, otherwise the API_CLASS_NAME of the first ADSIAMAppAPIs row.
   */
  public static String getClassLocation(String apiName,String proColName,Object proColValue) {
	  
	  try {
		  Criteria c=new Criteria(Column.getColumn("ADSIAMApplications",proColName),proColValue, QueryConstants.EQUAL);
		  c=c.and(new Criteria(Column.getColumn("ADSIAMAppAPIs","API_NAME"),apiName,QueryConstants.EQUAL));
		  List<String> tableList = new ArrayList<>();
		  tableList.add("ADSIAMApplications");
		  tableList.add("ADSIAMAppAPIs");
		  DataObject dO =CommonUtil.getPersistence().get(tableList, c);
		  if(dO.isEmpty()) {
			  return null;
		  }
		  Row row = dO.getRow("ADSIAMAppAPIs");
		  return (String) row.get("API_CLASS_NAME");
		} catch (Exception e) {
    	   logger.log(Level.INFO, "",e);
		 }
	  return null;
  }
	// ADSIAMAppConfig related operations
	/**
	 * To get the Host Id configured for a given Host Name
	 * @return Host Id, or null if no host matches
	 */
	public static Long getConfigId(String hostName){
		// Starts at 0L, which is what is returned if the query throws; when no host matches, the
		// empty check below returns null instead, so callers must handle both 0 and null.
		Long configid = 0L;
		
		try {
	    
    	// Matches on HOST_NAME alone, across all applications; when several configs share a host
    	// name, only the first row's id is returned.
    	Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig","HOST_NAME"),hostName,QueryConstants.EQUAL);;
    
    	DataObject dataobject =CommonUtil.getPersistence().get("ADSIAMAppConfig", c);
    	if(dataobject.isEmpty()) {
    		return null;
    	}
    	Row r = dataobject.getFirstRow("ADSIAMAppConfig");
    	configid = (Long) r.get("APP_CONFIG_ID");
    	
    	
      } catch (Exception e) {
			logger.log(Level.INFO, "",e);
      }
		return configid;
	}
	
	/**
	 * To set the Host status for multiple host	
	 * @param JSONArray of Host Ids
	 * @param Status of Host
	 * @return true if success ,else return false
	 */
	public static boolean setHostStatus(JSONArray cId,boolean status) {
		// Stays true unless something in the try throws; a partial failure is not distinguished
		// from a full one.
		boolean ret = true;
		// Each entry is converted through toString and Long.valueOf, so JSON numbers and numeric
		// strings both work; a non-numeric entry throws, is caught, and the method returns false
		// without updating anything.
		long[] acId = new long[cId.length()];	
		try {
	    
			for(int i=0;i<cId.length();i++) {
				acId[i] = Long.valueOf(cId.get(i).toString());
			}
			
    	Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig","APP_CONFIG_ID"),acId,QueryConstants.IN,false);
    	DataObject dataobject =CommonUtil.getPersistence().get("ADSIAMAppConfig",c);
    	Iterator config = dataobject.getRows("ADSIAMAppConfig");
   
    	while(config.hasNext()) {
		  
    		Row r =(Row) config.next();
    		// updateRow only marks the row as changed inside the DataObject; nothing is written
    		// until the update call after the loop, which sends every changed row in one call.
    		r.set("IS_ENABLED", status);
    		dataobject.updateRow(r);
			
    	}
		CommonUtil.getPersistence().update(dataobject);
     }catch (Exception e) {
    	 ret=false;
			logger.log(Level.INFO, "",e);
     }
		return ret;
	}
	/**
	 * To delete multiple hosts 
	 * @param JSONArray of Host Ids
	 * @return true if success ,else return false
	 */
	public static boolean deleteHosts(JSONArray cId) {
		// Same id parsing as setHostStatus; a bad id makes the method return false before the
		// delete runs.
		boolean ret = true;
		long[] acId = new long[cId.length()];
		
		try {
	    
			for(int i=0;i<cId.length();i++) {
				acId[i] = Long.valueOf(cId.get(i).toString());
			}
			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig","APP_CONFIG_ID"),acId,QueryConstants.IN,false);
			// The delete is driven by the criteria on ADSIAMAppConfig.APP_CONFIG_ID; no separate
			// delete of parameter rows is issued here.
			CommonUtil.getPersistence().delete(c);
    	
      } catch (Exception e) {
    	  ret = false;
			logger.log(Level.INFO, "",e);
      }
		return ret;
	}
	/**
	 * Get Host Id with respect to a Provider
	 * @param Host Name
	 * @param Application Id  (Provider Id)
	 * @return Host Id of respective from DB 
	 */
	public static Long getConfigId(String hostName,Long appId){
		// Like getConfigId(String) but also requires APP_ID to match, so the same host name under
		// another application is ignored; null when none match, 0L if the query throws.
		Long configid = 0L;
		
		try {
	    
    	Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig","HOST_NAME"),hostName,QueryConstants.EQUAL);
    	c = c.and(new Criteria(Column.getColumn("ADSIAMAppConfig","APP_ID"),appId,QueryConstants.EQUAL));
    
    	DataObject dataobject =CommonUtil.getPersistence().get("ADSIAMAppConfig", c);
    	if(dataobject.isEmpty()) {
    		return null;
    	}
    	Row r = dataobject.getFirstRow("ADSIAMAppConfig");
    	configid = (Long) r.get("APP_CONFIG_ID");
    	
      } catch (Exception e) {
			logger.log(Level.INFO, "",e);
      }
		return configid;
	}

	/**
	 * Get Application Id With respect to Host
	 * @param Host Id
	 * @return Application ID
	 */
	
	public static Long getAppIdForConfigId(long cId) {
		// Left-joins ADSIAMAppConfig to ADSIAMApplications for one config id and returns the
		// APP_ID of the joined application row, or null when no row matches or on error.
		ArrayList tablesList = new ArrayList();
		tablesList.add("ADSIAMAppConfig");
		tablesList.add("ADSIAMApplications");
		boolean [] isLeftJoins = new boolean[tablesList.size()];
		Arrays.fill(isLeftJoins, true);	

    	try {
		
			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig","APP_CONFIG_ID"),cId,QueryConstants.EQUAL);
			SelectQuery query = QueryConstructor.get(tablesList,isLeftJoins,c);
    		DataObject dataobject = CommonUtil.getPersistence().get(query);
    		if(dataobject.isEmpty()) {
    			return null;
    		}
			Row r = dataobject.getFirstRow("ADSIAMApplications");
			Long appid = (Long) r.get("APP_ID"); 
			return appid;
    
      } catch (Exception e) {
			logger.log(Level.INFO, "",e);
			return null;
      }
	}
    
    /**
     * Returns true when the config is enabled and its MODULES parameter contains the substring
     * "SSO". For example "SSO,PWD_SYNC" gives true and "PWD_SYNC" gives false. configId is passed
     * as a String to an equality criteria on APP_CONFIG_ID, and a null PARAM_VALUE raises an
     * exception that is caught, giving false.
     */
    public static Boolean isSSOModuleEnabled(String configId) {
    	try{
    		Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL);
    		c = c.and(new Criteria(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), "MODULES", QueryConstants.EQUAL));
    				//SSO,PWD_SYNC
    		c = c.and(new Criteria(Column.getColumn("ADSIAMAppConfig", "IS_ENABLED"), true, QueryConstants.EQUAL));
    		List<String> tableList = new ArrayList<>();
      	  	tableList.add("ADSIAMAppConfig");
      	  	tableList.add("ADSIAMAppConfigParams");
      	  	DataObject dO =CommonUtil.getPersistence().get(tableList, c);
      	  	if(!dO.isEmpty()) {
      		  Iterator<Row> rowIterator= dO.getRows("ADSIAMAppConfigParams");
      		  while(rowIterator.hasNext()) {
      			 String modules =(String) rowIterator.next().get("PARAM_VALUE");
      			 if(modules.contains("SSO")) {      				 
      				 return true;
      			 }
      		  }
      	  }
    	}catch (Exception e) {
			logger.log(Level.INFO, "",e);
		}
    	return false;
    }    	
    /**
     *  Get List of Supported Applications
     * @return List of Supported Applications
     */
     public static JSONArray getProviders(String appType,JSONObject appFilterRequest){
		// Stays null when the query returns no application rows or anything throws, so callers
		// receive null rather than an empty array in those cases.
		JSONArray providers=null;
		 ArrayList tablesList = new ArrayList();
		 tablesList.add("ADSIAMApplications");
		 tablesList.add("ADSIAMApplicationsProps");
		 Criteria appsCrit =  null;
		// The display range comes from a product parameter: null gives 25, "40" gives 40, "0" or a
		// negative value is replaced by 25. A non-numeric value throws here, before the try, so
		// the exception reaches the caller.
		String iamAppRange = CommonUtil.getProductParamValue("IAMAppDisplayRange");
		int range =  (iamAppRange != null ? Integer.parseInt(iamAppRange) : 25);
        range = (range > 0 ? range : 25);
        
		 boolean [] isLeftJoins = new boolean[tablesList.size()];
		 Arrays.fill(isLeftJoins, true);
		 
    	try {

  	      // SORT_ORDER is read only when present; absent means null, which selects the default
  	      // ordering further down.
  	      Boolean sortOrder=appFilterRequest.has("SORT_ORDER")?appFilterRequest.getBoolean("SORT_ORDER"):null;
  	      String searchAppsKey=appFilterRequest.optString("SEARCH_APP",null);
					
			// Builds the filter from appType. SSO and password-sync select
			// SUPPORTED_OPERATIONS_BIT equal to their flag or to 3 (the literal 2 equals
			// PWD_SYNC_SUPPORT_FLAG). "configured" selects application names that have at least
			// one host config, "customSSO" selects IS_CUSTOM_SAML_APP, and "all" applies no
			// filter.
			if(appType.equals(SSO_APPS_TYPE)) { 
         		appsCrit = new Criteria(Column.getColumn("ADSIAMApplicationsProps","SUPPORTED_OPERATIONS_BIT"),SSO_SUPPORT_FLAG,QueryConstants.EQUAL);
              	appsCrit = appsCrit.or(new Criteria(Column.getColumn("ADSIAMApplicationsProps","SUPPORTED_OPERATIONS_BIT"),BOTH_SSO_SYNC,QueryConstants.EQUAL));  
        	}else if(appType.equals(PWD_SYNC_APPS_TYPE)) {
         		appsCrit = new Criteria(Column.getColumn("ADSIAMApplicationsProps","SUPPORTED_OPERATIONS_BIT"),2,QueryConstants.EQUAL);
              	appsCrit = appsCrit.or(new Criteria(Column.getColumn("ADSIAMApplicationsProps","SUPPORTED_OPERATIONS_BIT"),BOTH_SSO_SYNC,QueryConstants.EQUAL));  
        	}else if(appType.equals(CONFIGURED_APPS_TYPE)) {
         		appsCrit = new Criteria(Column.getColumn("ADSIAMApplications","APP_NAME"),getListOfConfiguredApps(),QueryConstants.IN);
        	}else if(appType.equals(CUSTOM_SSO_TYPE)) {
         		appsCrit = new Criteria(Column.getColumn("ADSIAMApplicationsProps","IS_CUSTOM_SAML_APP"),true,QueryConstants.EQUAL);
        	}else if(appType.equals(ALL_APPS)) {
    			appsCrit=null;
    		}else{
    			// Any other appType is taken as a category name; if that lookup throws,
    			// getCategoryId returns 1, so the query filters on category 1.
    			long categoryId=getCategoryId(appType);
    			appsCrit = new Criteria(Column.getColumn("ADSIAMApplicationsProps","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
    			
    		}

  	     // A non-empty search key adds a CONTAINS match on DISPLAY_NAME, ANDed with the type
  	     // filter, or used alone when appType is "all".
  	     if(searchAppsKey!=null && !searchAppsKey.equals("")) {
  	    	 if(appsCrit!=null) {
  	    	 appsCrit=appsCrit.and(new Criteria(Column.getColumn("ADSIAMApplications", "DISPLAY_NAME"),searchAppsKey,QueryConstants.CONTAINS));  		    	 
  	    	 }else {
  		    	 appsCrit=new Criteria(Column.getColumn("ADSIAMApplications", "DISPLAY_NAME"),searchAppsKey,QueryConstants.CONTAINS);
	    		 }
  	    	 }
  	      
  	      SelectQuery query = QueryConstructor.get(tablesList,isLeftJoins,appsCrit);
  	  
  	      // Default ordering when no sort flag was given: IS_CUSTOM_SAML_APP with flag false
  	      // first, then APP_ID with flag true; a supplied flag instead orders by DISPLAY_NAME
  	      // alone.
  	      if(sortOrder==null) {
  	    	  query.addSortColumn(new SortColumn(Column.getColumn("ADSIAMApplicationsProps", "IS_CUSTOM_SAML_APP"),false));
  	    	  query.addSortColumn(new SortColumn(Column.getColumn("ADSIAMApplications", "APP_ID"),true));
  	      }else if(sortOrder!=null) {
  	    	  query.addSortColumn(new SortColumn(Column.getColumn("ADSIAMApplications", "DISPLAY_NAME"),sortOrder));
  	      }

    	 RelationalAPI.getInstance();
    	 DataObject dataobject=CommonUtil.getPersistence().get(query);

    	if(!dataobject.isEmpty()) {
    		// The iterator is taken from this first DataObject, so reassigning dataobject inside
    		// the loop for the per-application count does not change which rows are iterated.
    		providers = new JSONArray();
    		Iterator it = dataobject.getRows("ADSIAMApplications");
              
    		while(it.hasNext()) {
    		JSONObject provider = new JSONObject();
    		Row r = (Row) it.next();
    		String pName = (String) r.get("APP_NAME");
    		Long provId = (Long) r.get("APP_ID");
    		provider.put("APP_ID",provId);
    		provider.put("APP_NAME",pName);
    		provider.put("ICON_STYLE",r.get("ICON_STYLE"));
    		provider.put("DISPLAY_NAME",r.get("DISPLAY_NAME"));
    		provider.put("PRIORITY",r.get("PRIORITY"));
    		provider.put("SP_BIG_ICON",r.get("SP_BIG_ICON"));
    		provider.put("SP_SMALL_ICON",r.get("SP_SMALL_ICON"));
    
	  		// One extra query per application counts its rows in ADSIAMAppConfig; COUNT is put
	  		// only when above zero, so a missing COUNT means no configured hosts.
	  		Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig","APP_ID"),(Long)r.get("APP_ID"),QueryConstants.EQUAL);
			int count = 0;
			dataobject =CommonUtil.getPersistence().get("ADSIAMAppConfig",c);
			count=dataobject.size("ADSIAMAppConfig");
			if(count>0) {
				provider.put("COUNT", count);
			}
			 providers.put(provider);
    		} 
    	}
		
				
      } catch (Exception e) {
			logger.log(Level.INFO, "",e);
      }
		return providers;
	}
	
	/**
     *  Get List of Supported Applications
     * @return List of Supported Applications
     */
    public static JSONArray getProviders() {
    	 	// Shortcut for all applications with no search text and the default ordering.
    	 	return getProviders(ALL_APPS,new JSONObject());
	}

	/**
	 * To delete the SSO configuration
	 * @param configId - Sets the Id of the SSO configuration that needs to be deleted
	 */
	public static void deleteHost(long configId) {
		Criteria c = null;
	    
    	try {
    		// Deletes the ADSIAMAppConfig row for this id; failures are only logged, so the caller
    		// cannot tell whether anything was removed.
    		c = new Criteria(Column.getColumn("ADSIAMAppConfig","APP_CONFIG_ID"),configId,QueryConstants.EQUAL,false);
    		CommonUtil.getPersistence().delete(c);
    	} catch (Exception e) {
			logger.log(Level.INFO, "Wrong configuration ID");
			logger.log(Level.INFO, "",e);
	      }
	}
	
	/**
	 * To get the Host details for a given Host Configuration ID
	 * @param cId - Host Config Id 
	 * @return JSONObject - Contains Host Details along with its config params
	 */
	public static JSONObject getHostDetails(long cId) {
		// Remains null when no row matches the config id or the query throws.
		JSONObject host = null;
		ArrayList tablesList = new ArrayList();
		tablesList.add("ADSIAMAppConfig");
		tablesList.add("ADSIAMAppConfigParams");
		boolean [] isLeftJoins = new boolean[tablesList.size()];
		Arrays.fill(isLeftJoins, true);	
	    
    	try {
		
			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig","APP_CONFIG_ID"),cId,QueryConstants.EQUAL);
			SelectQuery query = QueryConstructor.get(tablesList,isLeftJoins,c);

			DataObject dataobject = CommonUtil.getPersistence().get(query);
    		if(!dataobject.isEmpty()) {
    			host = new JSONObject();
    			Row r = dataobject.getFirstRow("ADSIAMAppConfig");
    			// APP_ID and APP_CONFIG_ID are stored as strings; the other columns keep their
    			// database types, and PASSWORD is included here (getHosts leaves it out).
    			host.put("APP_ID",r.get("APP_ID").toString());
    			host.put("APP_CONFIG_ID",r.get("APP_CONFIG_ID").toString());
    			host.put("HOST_NAME",r.get("HOST_NAME")); 
    			String hostDispName = (String) r.get("HOST_DISPLAY_NAME");
    			// HOST_DISPLAY_NAME is added only when non-empty, so callers must treat its
    			// absence as "no display name".
    			if(hostDispName != null && !hostDispName.equals("")) {
    				host.put("HOST_DISPLAY_NAME",hostDispName);
    			}
    			host.put("DESCRIPTION",r.get("DESCRIPTION"));
    			host.put("AUTH_TOKEN",r.get("AUTH_TOKEN"));
    			host.put("USER_NAME",r.get("USER_NAME"));
    			host.put("PASSWORD",r.get("PASSWORD"));
    			host.put("IS_ENABLED",r.get("IS_ENABLED"));
    			host.put("IS_DEFAULT_APP",r.get("IS_DEFAULT_APP"));
    			String hostConfigIdentifier = (String) r.get("CONFIG_IDENTIFIER");
    			if(hostConfigIdentifier != null && !hostConfigIdentifier.equals("")) {
    				host.put("CONFIG_IDENTIFIER", hostConfigIdentifier);
    			}
    			// Parameter rows are flattened into the same object keyed by PARAM_NAME, after the
    			// columns; a parameter named like a column, such as HOST_NAME, therefore
    			// overwrites the column value.
    			if(dataobject.containsTable("ADSIAMAppConfigParams")) {
	    			Iterator params = dataobject.getRows("ADSIAMAppConfigParams");
	    			while(params.hasNext()) {
	    				r = (Row) params.next();
	    				host.put((String)r.get("PARAM_NAME"), r.get("PARAM_VALUE"));
	    			}
    			}
    		}
			
			
      } catch (Exception e) {
			logger.log(Level.INFO, "",e);
      }
		return host;
	}	
	
	/**
	 * To get the Hosts configured for a given Provider
	 * @return Hosts keyed by Host Config Id
	 */
	public static JSONObject getHosts(long providerId){
		// Null when the provider has no configs or the query throws; otherwise an object keyed by
		// APP_CONFIG_ID as a string, each value holding one host's columns and parameters.
		JSONObject hosts = null;
		ArrayList tablesList = new ArrayList();
		tablesList.add("ADSIAMAppConfig");
		tablesList.add("ADSIAMAppConfigParams");
		boolean [] isLeftJoins = new boolean[tablesList.size()];
		Arrays.fill(isLeftJoins, true);	
	    
    	try {
		
			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig","APP_ID"),providerId,QueryConstants.EQUAL);
			SelectQuery query = QueryConstructor.get(tablesList,isLeftJoins,c);

			DataObject dataobject = CommonUtil.getPersistence().get(query);
    		if(!dataobject.isEmpty()) {
    			hosts = new JSONObject();
		    	Iterator config = dataobject.getRows("ADSIAMAppConfig");
    			while(config.hasNext()) {
    				Row r = (Row) config.next();
	    			JSONObject host = new JSONObject();
					String cId = r.get("APP_CONFIG_ID").toString();
					
	    			
	    			host.put("HOST_NAME",r.get("HOST_NAME")); 
	    			String hostDispName = (String) r.get("HOST_DISPLAY_NAME");
	    			if(hostDispName != null && !hostDispName.equals("")) {
	    				host.put("HOST_DISPLAY_NAME",hostDispName);
	    			}
	    			host.put("DESCRIPTION",r.get("DESCRIPTION"));
	    			host.put("AUTH_TOKEN",r.get("AUTH_TOKEN"));
	    			host.put("USER_NAME",r.get("USER_NAME"));
	    			host.put("IS_ENABLED",r.get("IS_ENABLED"));
	    			host.put("IS_DEFAULT_APP",r.get("IS_DEFAULT_APP"));
					String hostConfigIdentifier = (String) r.get("CONFIG_IDENTIFIER");
					if(hostConfigIdentifier != null && !hostConfigIdentifier.equals("")) {
						host.put("CONFIG_IDENTIFIER", hostConfigIdentifier);
					}
	    			
	    			if(dataobject.containsTable("ADSIAMAppConfigParams")) {
		    			// The join brings back parameters for all of the provider's configs, so
		    			// they are filtered in memory by this config's id before being merged into
		    			// the host.
		    			Iterator params = dataobject.getRows("ADSIAMAppConfigParams",(new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), cId, QueryConstants.EQUAL)));
		    			while(params.hasNext()) {
		    				r = (Row) params.next();
		    				host.put((String)r.get("PARAM_NAME"), r.get("PARAM_VALUE"));
		    			}
	    			}
	    			// Keyed by the config id string, so callers such as getAppConfigId and
	    			// changeStatusConfiguredApps read ids from the keys.
	    			hosts.put(cId, host);
    			}    			
    		} 
			
      } catch (Exception e) {
			logger.log(Level.INFO, "",e);
      }
		return hosts;
	}	
	
	/**
	 * Returns the APP_ID of the first application with this name; when the lookup fails in any way
	 * the catch returns 0L, which callers then use as an application id.
	 */
	public static Long getProviderId(String providerName) {;
		try {	
			Criteria c = new Criteria(Column.getColumn("ADSIAMApplications","APP_NAME"),providerName,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMApplications",c);
			Row r = dataObject.getFirstRow("ADSIAMApplications");
			return  Long.valueOf(r.get("APP_ID").toString());  			
		} catch (Exception e) {
			logger.log(Level.INFO, "",e);
			return 0L;
		}	 
	}
	
	public static String getAppName(Long appId) {
		// Null when no application has this id or the query throws.
		String appName = null;
	    
    	try {
		
			Criteria c = new Criteria(Column.getColumn("ADSIAMApplications","APP_ID"),appId,QueryConstants.EQUAL);
	    	DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMApplications",c);
	    	if (!dataObject.isEmpty()) {
	    		Row r = dataObject.getFirstRow("ADSIAMApplications");
	    		appName = (String) r.get("APP_NAME");
	    	}
      } catch (Exception e) {
			logger.log(Level.INFO, "",e);
      }
		return appName;
	}
	
	/**
	 * To add or update host configuration for providers
	 * @param host
	 * -ADSIAMAppConfig part
	 * APP_CONFIG_ID (REQUIRED for update)
	 * HOST_NAME
	 * USER_NAME
	 * PASSWORD
	 * AUTH_TOKEN
	 * -PARAMS contains individual parameters
	 * @return Host Config Id
	 */
	public static long addOrUpdateHost(JSONObject host) throws Exception{
		// 0 until known: taken from the input for an update, or read back from the inserted row.
		long cId = 0;
		boolean isUpdate = false;
		Row r;
		DataObject dataobject;
		
		// The presence of APP_CONFIG_ID selects update: the existing row is loaded and edited in
		// place; otherwise a new row is built in an empty DataObject.
		if(host.has("APP_CONFIG_ID")) {
			isUpdate = true;
			cId = Long.valueOf(host.get("APP_CONFIG_ID").toString());
			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig","APP_CONFIG_ID"),cId,QueryConstants.EQUAL,false);
			dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfig",c);
			r = dataobject.getFirstRow("ADSIAMAppConfig");
		}else {
			dataobject = CommonUtil.getPersistence().constructDataObject();
			r = new Row("ADSIAMAppConfig");
		}
		// APP_ID must be a JSON string here because of the cast, and APP_ID, HOST_NAME and
		// USER_NAME must be present, since get throws on a missing key; these exceptions reach the
		// caller because the method declares throws Exception.
		r.set("APP_ID",Long.valueOf((String) host.get("APP_ID")));
		r.set("HOST_NAME",(String) host.get("HOST_NAME"));
		r.set("USER_NAME",(String) host.get("USER_NAME"));
		// IS_ENABLED is set to true on every save, so updating a disabled host enables it again.
		r.set("IS_ENABLED",true);
		// Optional columns are written only when their keys are present, so on update an absent
		// DESCRIPTION, PASSWORD, AUTH_TOKEN or display name keeps its stored value.
		if(host.has("DESCRIPTION")) {
			r.set("DESCRIPTION",(String) host.get("DESCRIPTION"));
		}
		if(host.has("PASSWORD")) {
			r.set("PASSWORD",(String) host.get("PASSWORD"));
		}
		if(host.has("AUTH_TOKEN")) {
			r.set("AUTH_TOKEN",(String) host.get("AUTH_TOKEN"));
		}
		if(host.has("HOST_DISPLAY_NAME")) {
			r.set("HOST_DISPLAY_NAME",host.optString("HOST_DISPLAY_NAME",null));
		}
		try {

			// On update the row is saved and then all of this config's parameter rows are deleted,
			// to be written again below from PARAMS; on insert the generated APP_CONFIG_ID is read
			// back from the row after add.
			if(isUpdate) {
				dataobject.updateRow(r);
				CommonUtil.getPersistence().update(dataobject);
				
				Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfigParams","APP_CONFIG_ID"),cId,QueryConstants.EQUAL,false);
				CommonUtil.getPersistence().delete(c);
			}else {
				dataobject.addRow(r);
				CommonUtil.getPersistence().add(dataobject);
				cId = (Long) r.get("APP_CONFIG_ID");
			}
		}catch(DataAccessException e) {
			
			// Any DataAccessException from this write is reported with the duplicate-host-name
			// message key, whatever its cause.
			throw (new Exception("ads.config.admin_tools.pwd_sync.duplicate_host_name"));
		}		
		// A fresh DataObject holds the parameter rows. If PARAMS is absent on an update, the old
		// parameters are already deleted and the host ends with none; each value must be a string
		// because of the cast.
		dataobject = CommonUtil.getPersistence().constructDataObject();
		if(host.has("PARAMS")) {
			JSONObject parameter = host.getJSONObject("PARAMS");
			Iterator it = parameter.keys();
			while(it.hasNext()) {
				String pName = it.next().toString();
				
				r = new Row("ADSIAMAppConfigParams");
				r.set("APP_CONFIG_ID",cId);
				r.set("PARAM_NAME",pName);
				r.set("PARAM_VALUE",(String) parameter.get(pName));
				dataobject.addRow(r);
			}
		}
		// Runs after the config write, so if adding parameters fails the config row stays saved
		// and, on update, its previous parameters are already gone; the exception reaches the
		// caller.
		CommonUtil.getPersistence().add(dataobject);		
		return cId;
	}
	/**
	 * This is to check whether the domain is unique with respect to providers or not
	 * @param pId
	 * @param displayName
	 * @return true if the domain already exists or the check fails
	 */
	public static boolean isDomainExists(long pId,String displayName) {;
		// Answers true when this provider already has a config with this HOST_DISPLAY_NAME, and
		// also when the check throws, so a failed lookup blocks the caller as if the name were
		// taken.
		try {	
			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig","APP_ID"),pId,QueryConstants.EQUAL);
			c=c.and(Column.getColumn("ADSIAMAppConfig","HOST_DISPLAY_NAME"),displayName,QueryConstants.EQUAL);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfig",c);
    		if(!dataobject.isEmpty()) {
    		    return true;
    		}		
    		return false;	
		} catch (Exception e) {
			logger.log(Level.INFO, "",e);
			
			return true;
		}	 
	}
	
	/**
	 * To toggle the Host
	 * @param cId
	 * @param isEnabled
	 */
	public static void toggleEnableSettings(long cId,boolean isEnabled) throws Exception{;
		DataObject dataobject;
		Row r;
		// Loads the single config by id and writes IS_ENABLED; exceptions from loading or updating
		// reach the caller.
		Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig","APP_CONFIG_ID"),cId,QueryConstants.EQUAL,false);
		dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfig",c);
		r = dataobject.getFirstRow("ADSIAMAppConfig");

		r.set("IS_ENABLED",isEnabled);
		dataobject.updateRow(r);
		CommonUtil.getPersistence().update(dataobject);
	}
	
	public static void makeConfigAsDefault(long cId) throws Exception {
		DataObject dataobject;
		Row r;
		
		// Two separate updates: first the chosen config is marked default, then all configs of the
		// same application are loaded and every other one is cleared. Between the two writes both
		// the new and the old default are flagged.
		Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig","APP_CONFIG_ID"),cId,QueryConstants.EQUAL,false);
		dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfig",c);
		r = dataobject.getFirstRow("ADSIAMAppConfig");
		long pid = (Long) r.get("APP_ID");
		r.set("IS_DEFAULT_APP",true);
		dataobject.updateRow(r);
		CommonUtil.getPersistence().update(dataobject);
		
		c = new Criteria(Column.getColumn("ADSIAMAppConfig","APP_ID"),pid,QueryConstants.EQUAL,false);
		dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfig",c);
		Iterator config = dataobject.getRows("ADSIAMAppConfig");
		while(config.hasNext()) {
		  
    		r =(Row) config.next();
    		Long app_config_id = (Long) r.get("APP_CONFIG_ID");
			// cId is a primitive long, so == unboxes the Long and compares numbers, not
			// references; for example 42L matches id 42 however the Long was created.
			if(app_config_id==cId) {
				continue;
			}
			r.set("IS_DEFAULT_APP", false);
    		dataobject.updateRow(r);
		}
		CommonUtil.getPersistence().update(dataobject);
		
		
		
	}
	/**
	 * Resolves the implementation class for an application and API, then creates it with its
	 * no-argument constructor. The Long appId unboxes to the (long, String) overload, which
	 * returns an empty string rather than null when nothing matches, so that case reaches
	 * Class.forName, throws, and ends in the catch with null. A null appId also ends in the catch.
	 */
	public static Object getClassInstance(Long appId,String apiName) {
		   	 try {
		    	String className = getClassLocation(appId,apiName);
		    	if(className==null) {
		    		return null;
		    	}
		    	Object appObject=Class.forName(className).newInstance();
		    	return appObject;
		    } catch(Exception e) {
		    	logger.log(Level.SEVERE, "@ClassInstance Creation",e);
		    	return null;
		    }
	}
	/**
	 * To move Google Apps .p12 key file into a .p12 file with the domain/company name
	 * @param filename
	 */
	public static void moveP12Key(String filename) throws ServletException{;
		// Moving keys to domain based key files for Google Apps
		File oldKeyLoc = new File("../bin/GoogleApps/gappskey.p12");

		// The target path is built from the given name under a path relative to the working
		// directory; an existing target file is deleted first so the rename can take its place.
		File newKeyLoc = new File("../bin/GoogleApps/" + filename + ".p12");
		if(newKeyLoc.exists()){
			newKeyLoc.delete();
		}
		oldKeyLoc.renameTo(newKeyLoc);
	}
	/**
	 * add/update host details from product side
	 * @param details
	 * @return Host Config Id
	 */
	public static long addHostDetails(JSONObject details){
		// cId is -1 for a new host until the insert succeeds; for an update it holds the id read
		// from the input, and a caught failure returns whatever cId holds at that point.
		String hostName =null;
		long cId = -1;
		try {
			DataObject dataobject;
			Row r;
			boolean updateHost = false;
			if(details.has("APP_CONFIG_ID")) {
				updateHost = true;
				cId = Long.valueOf(details.get("APP_CONFIG_ID").toString());
				Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig","APP_CONFIG_ID"),cId,QueryConstants.EQUAL,false);
				dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfig",c);
				r = dataobject.getFirstRow("ADSIAMAppConfig");
			}else {
				dataobject = CommonUtil.getPersistence().constructDataObject();
				r = new Row("ADSIAMAppConfig");
			}
			// The display name falls back to HOST_NAME, then to null, when HOST_DISPLAY_NAME is
			// absent.
			String displayName = details.optString("HOST_DISPLAY_NAME",details.optString("HOST_NAME", null));
			// getInt accepts a JSON number or a numeric string for APP_ID, unlike addOrUpdateHost,
			// which casts APP_ID to String.
			r.set("APP_ID", new Long(details.getInt("APP_ID")));
			r.set("HOST_DISPLAY_NAME", displayName);
			hostName = details.optString("HOST_NAME", null);
			// HOST_NAME is trimmed before storage; a missing HOST_NAME leaves hostName null, the
			// trim throws, and the outer catch logs it.
			r.set("HOST_NAME", hostName.trim());
			r.set("IS_ENABLED", true);
			r.set("DESCRIPTION", details.optString("DESCRIPTION", null));
			r.set("USER_NAME",details.optString("USER_NAME", null));
			// DESCRIPTION, USER_NAME and PASSWORD are always written, with null when absent, so on
			// update an omitted password clears the stored one.
			r.set("PASSWORD", details.optString("PASSWORD", null));
			if(details.has("CONFIG_IDENTIFIER")) {
				r.set("CONFIG_IDENTIFIER", details.optString("CONFIG_IDENTIFIER", null));
			}
			
	    	try{
	    		
	    		// Same write order as addOrUpdateHost: save the config row, and on update delete
	    		// its parameter rows before they are added again below.
	    		if(updateHost) {
	    			dataobject.updateRow(r);
	    			CommonUtil.getPersistence().update(dataobject);
					
					Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfigParams","APP_CONFIG_ID"),cId,QueryConstants.EQUAL,false);
					CommonUtil.getPersistence().delete(c);
	    		}else {
		    		dataobject.addRow(r);
		    		CommonUtil.getPersistence().add(dataobject);
		    		cId = (Long) r.get("APP_CONFIG_ID");
	    		}
	    	}catch(DataAccessException e){
	    		// The new Exception is thrown inside the outer try, so it is caught there; the
	    		// method then returns -1 rather than propagating.
	    		cId = -1;
	    		throw(new Exception("Duplicate Host Name"));
	    	}
			dataobject = CommonUtil.getPersistence().constructDataObject();
			if(details.has("PARAMS")) {
				JSONObject parameter = (JSONObject) details.get("PARAMS");
				Iterator it = parameter.keys();
				while(it.hasNext()) {
					String pName = it.next().toString();
					
					r = new Row("ADSIAMAppConfigParams");
					r.set("APP_CONFIG_ID",cId);
					r.set("PARAM_NAME",pName);
					// PARAM_VALUE takes the raw JSON value without a String cast.
					r.set("PARAM_VALUE",parameter.get(pName));
					dataobject.addRow(r);
				}
			}
			CommonUtil.getPersistence().add(dataobject);
		}catch(Exception e){
		    logger.log(Level.INFO, e.toString());
		}
		return cId;
	}
	
	/**
	 * Decides whether SSO applies to an enabled config under a policy. The config applies when it
	 * is assigned to all policies in SSPPSConfPolicy or listed for this policy in SSPPSPolicies,
	 * and then its MODULES parameter must contain "SSO". Example: config 5 enabled, not assigned
	 * to all, policy 7 lists config 5, MODULES "SSO" gives true for policy 7 and false for policy
	 * 8.
	 */
	public static boolean isSSOModuleEnabledForPolicy(Long policyId,String appConfigId) {
		 try{
			 String moduleValue = null;
			 Row r = null;
			 // A non-numeric appConfigId throws in Long.valueOf, which the catch turns into false.
			 Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), Long.valueOf(appConfigId), QueryConstants.EQUAL,false);
	    	 c = c.and(new Criteria(Column.getColumn("ADSIAMAppConfig", "IS_ENABLED"), true, QueryConstants.EQUAL,false));
	    	 
	    	 DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);
	    	 
	    	 if(!dataobject.isEmpty()) {
	    		 ArrayList<Long> configIds = new ArrayList<>();
	    		 ArrayList<Long> applyingApps = new ArrayList<>();
	    		 Iterator<Row> it = dataobject.getRows("ADSIAMAppConfig");
	    		 while(it.hasNext()) {
	    			 configIds.add(Long.valueOf(it.next().get("APP_CONFIG_ID").toString()));
	    		 }
	    		 // Pre-sized array passed to toArray so the IN criteria receives a Long[] of the
	    		 // matching config ids.
	    		 Long configIdsArr[] =  new Long[configIds.size()];
	    		 
	    		 c = new Criteria(Column.getColumn("SSPPSConfPolicy", "APP_CONFIG_ID"), configIds.toArray(configIdsArr), QueryConstants.IN,false);
	    		 c = c.and(new Criteria(Column.getColumn("SSPPSConfPolicy", "ASSIGN_ALL_POLICIES"), true,QueryConstants.EQUAL,false));
	    		 DataObject tmpDO = CommonUtil.getPersistence().get("SSPPSConfPolicy",c);
	    		 
	    		 if(!tmpDO.isEmpty()) {
		    		 it = tmpDO.getRows("SSPPSConfPolicy");
		    		 while(it.hasNext()) {
		    			 applyingApps.add(Long.valueOf(it.next().get("APP_CONFIG_ID").toString()));
		    		 }
	    		 }
	    		 
	    		 c = new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"), policyId, QueryConstants.EQUAL,false);
	    		 c = c.and(new Criteria(Column.getColumn("SSPPSPolicies","APP_CONFIG_ID"),configIds.toArray(configIdsArr),QueryConstants.IN,false));
	    		 tmpDO = CommonUtil.getPersistence().get("SSPPSPolicies",c);
	    		 
	    		 if(!tmpDO.isEmpty()) {
		    		 it = tmpDO.getRows("SSPPSPolicies");
		    		 while(it.hasNext()) {
		    			 Long qwe = Long.valueOf(it.next().get("APP_CONFIG_ID").toString());
		    			 applyingApps.add(qwe);
		    		 }
	    		 }
	    		 

	    		 // Neither the assign-to-all table nor the policy table links this config, so the
	    		 // parameter check is skipped.
	    		 if(applyingApps.size()==0) {
	    			 return false;
	    		 }
	    		 
	    		 Long appliedAppsArr[] =  new Long[applyingApps.size()];
				  c = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), applyingApps.toArray(appliedAppsArr), QueryConstants.IN,false);
				  c = c.and(new Criteria(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), "MODULES", QueryConstants.EQUAL,false));
		    				
	    		  tmpDO = CommonUtil.getPersistence().get("ADSIAMAppConfigParams",c);
		    	  
		    	  if(!tmpDO.isEmpty()) {
		    		  it = tmpDO.getRows("ADSIAMAppConfigParams");
		    		  while(it.hasNext()) {
		    			  Row row = it.next();
		    			  String modules = (String) row.get("PARAM_VALUE");
		    			  // Substring test, so a MODULES value such as "SSO,PWD_SYNC" counts as
		    			  // SSO.
		    			  if(modules.indexOf("SSO")!=-1) {
		    				  return true;
		    			  }
		    		  }
		    	  }
	    	 }
		
	    }catch(Exception e){
	       logger.log(Level.INFO, "",e);
	       return false;
	    }

		return false;
	}
	/**
	 * Builds the application list request from the HTTP parameters and stores the result as the
	 * APPS and COUNT request attributes.
	 */
	public static void fillAppDetails(final HttpServletRequest request, final String accessURL) {

		String appType = request.getParameter("appType");
		Boolean sortOrder = (request.getParameter("sortOrder")!=null ? Boolean.parseBoolean(request.getParameter("sortOrder")) : null);
		// pageNo defaults to 1; a non-numeric value throws here, before the try, so the exception
		// reaches the caller.
		Long pageNum = (request.getParameter("pageNo")!=null ? Long.parseLong(request.getParameter("pageNo")) : 1L );
		String searchAppsKey = (request.getParameter("searchApp")!=null ? request.getParameter("searchApp") : "");
		
		JSONObject appRequest = new JSONObject();
		
		
		try {
			if(searchAppsKey!=null && !searchAppsKey.equals("")) {
				appRequest.put("SEARCH_APP", searchAppsKey);
			}
			// org.json removes a key when put with a null value, so a missing sortOrder leaves
			// SORT_ORDER absent and getProviders uses its default ordering.
			appRequest.put("SORT_ORDER", sortOrder);
			appRequest.put("PAGE_NUM", pageNum);
			JSONArray selectedProvList;
			String methodToCall = request.getParameter("methodToCall");
			
			// Falls back to "all" when appType is missing or empty, or when a delete action was
			// requested on the configured view with no configs left, or on the custom view with no
			// custom apps left.
			if(appType==null || appType.equals("") || ((getConfigAppCount()==0 && methodToCall.contains("delete") && appType.equals(CONFIGURED_APPS_TYPE)) || 
					(getListOfCustomSSOApps()==null && methodToCall.contains("delete") && appType.equals(CUSTOM_SSO_TYPE)))) {
				appType=ALL_APPS;
			}
			
			selectedProvList =  getProviders(appType,appRequest);
			
		    request.setAttribute("APPS", selectedProvList);
		    // When getProviders returns null, APPS is set to null and length() throws, so COUNT is
		    // not set and the exception is only logged.
		    request.setAttribute("COUNT", selectedProvList.length());

		} catch (Exception e) {
			logger.log(Level.INFO, "",e);
		}
	}
	
	/**
	 * Collects per-type application counts and the category list for the category panel; the
	 * configured and custom counts fall back to 0 when their list is null.
	 */
	public static JSONObject getCategoryListProps() {
		JSONObject categoryListProps = new JSONObject();
		
		try {
			JSONObject appsCount =  new JSONObject();
			appsCount.put(ALL_APPS, getListOfApps((Criteria) null).length);
			appsCount.put(SSO_APPS_TYPE, getListOfSSOApps().length);
			appsCount.put(PWD_SYNC_APPS_TYPE, getListOfSyncApps().length);
			// The configured count reruns the application list with an IN criteria over the names
			// that have at least one host config.
			String[] configuredAppsList = getListOfApps(new Criteria(Column.getColumn("ADSIAMApplications","APP_NAME"),getListOfConfiguredApps(),QueryConstants.IN));
			appsCount.put(CONFIGURED_APPS_TYPE,(configuredAppsList!= null ? configuredAppsList.length : 0L));
			String[] customSSOAppsList = getListOfCustomSSOApps();
			appsCount.put(CUSTOM_SSO_TYPE,(customSSOAppsList!= null ? customSSOAppsList.length : 0L));
			categoryListProps.put("countOfApps",appsCount);
			categoryListProps.put("CATEGORY", getAllCategories());
		} catch (Exception e) {
			logger.log(Level.INFO, "",e);
		}
		
		return categoryListProps;
	}
	
	public static void updateDomainDisplayName(String hostName,String domainDisplayName) {
	  
	  try {
		  // Updates every config with this host name, across all applications, and writes them in
		  // one update call.
		  Criteria hostNameMatchCrit = new Criteria(Column.getColumn("ADSIAMAppConfig","HOST_NAME"),hostName,QueryConstants.EQUAL);
		  DataObject iamAppConfigDO = CommonUtil.getPersistence().get("ADSIAMAppConfig",hostNameMatchCrit);
		  if(iamAppConfigDO != null) {
			  Iterator iamAppConfigIterator = iamAppConfigDO.getRows("ADSIAMAppConfig");
			  while(iamAppConfigIterator.hasNext()) {
				  Row iamAppConfRow = (Row) iamAppConfigIterator.next();
				  iamAppConfRow.set("HOST_DISPLAY_NAME",domainDisplayName);
				  iamAppConfigDO.updateRow(iamAppConfRow);
			  }
			  CommonUtil.getPersistence().update(iamAppConfigDO);
		  }
	  } catch(Exception e) {
			logger.log(Level.INFO, e.toString());
	  }
	  
  }
	
	/**
	 * True only when SUPPORTED_OPERATIONS_BIT is exactly 1. A null property becomes the string
	 * "null", parseInt-style conversion throws, and the catch returns false; a value of 3 (SSO and
	 * sync) also gives false.
	 */
	public static boolean isOnlySSOApps(Long appId) {
		int supportFuncs;
		try {
			supportFuncs = Integer.valueOf(""+IAMAppHandler.getAppProperty(appId, "SUPPORTED_OPERATIONS_BIT"));
    		if(supportFuncs != 1) {
    			return false;
	    		}
		} catch (Exception e) {
			logger.log(Level.INFO, "",e);
			return false;
		}
		return true;
	}
	
	/**
	 * Names of applications whose SUPPORTED_OPERATIONS_BIT is 2 or 3; null when none match or on
	 * error.
	 */
	public static String[] getListOfSyncApps() {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSIAMApplicationsProps","SUPPORTED_OPERATIONS_BIT"),PWD_SYNC_SUPPORT_FLAG,QueryConstants.EQUAL);
			c = c.or(new Criteria(Column.getColumn("ADSIAMApplicationsProps","SUPPORTED_OPERATIONS_BIT"),BOTH_SSO_SYNC,QueryConstants.EQUAL));
			return IAMAppHandler.getListOfApps(c);
			
		} catch (Exception e) {
			logger.log(Level.INFO, "",e);
			return null;
		}
	}
	
	/**
	 * Names of applications whose SUPPORTED_OPERATIONS_BIT is 1 or 3; null when none match or on
	 * error.
	 */
	public static String[] getListOfSSOApps() {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSIAMApplicationsProps","SUPPORTED_OPERATIONS_BIT"),SSO_SUPPORT_FLAG,QueryConstants.EQUAL);
			c = c.or(new Criteria(Column.getColumn("ADSIAMApplicationsProps","SUPPORTED_OPERATIONS_BIT"),BOTH_SSO_SYNC,QueryConstants.EQUAL));
			return IAMAppHandler.getListOfApps(c);
		} catch (Exception e) {
			logger.log(Level.INFO, "",e);
			return null;
		}
	}
	
	/**
	 * Names of applications flagged IS_CUSTOM_SAML_APP; null when none match, which fillAppDetails
	 * relies on to detect that no custom apps remain.
	 */
	public static String[] getListOfCustomSSOApps() {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSIAMApplicationsProps","IS_CUSTOM_SAML_APP"),true,QueryConstants.EQUAL);
			return IAMAppHandler.getListOfApps(c);
		} catch (Exception e) {
			logger.log(Level.INFO, "",e);
			return null;
		}	
	}
	
	/**
	 * Runs one query per application to check for rows in ADSIAMAppConfig. It returns null when
	 * there are no applications or on error, and an empty array when applications exist but none
	 * is configured.
	 */
	public static String[] getListOfConfiguredApps() {
		List<String> appsList = new ArrayList<>();
		try {
			DataObject dO = CommonUtil.getPersistence().get("ADSIAMApplications",(Criteria) null);
			if(dO.isEmpty()) {
				return null;
			}
			Iterator<Row> rowIterator = dO.getRows("ADSIAMApplications");
			while(rowIterator.hasNext()) {
				Row row = rowIterator.next();
				Long appId = (Long) row.get("APP_ID");
				String appName = (String) row.get("APP_NAME");
				Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig","APP_ID"),appId,QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMAppConfig",c);
				if(!dataObject.isEmpty()) {
		    		appsList.add(appName);
		    	}		
			}
			return appsList.toArray(new String[appsList.size()]);
		} catch (Exception e) {
			logger.log(Level.INFO, "",e);
			return null;
		}
		
	}
	
	/**
	 * Fetches ADSIAMApplications and ADSIAMApplicationsProps together under the given criteria
	 * (null means no filter) and returns the APP_NAME of each application row; null, not an empty
	 * array, when nothing matches.
	 */
	public static String[] getListOfApps(Criteria criteria) {
		
		List<String> appsList = new ArrayList<>();
		try {
			List<String> tableList = new ArrayList<>();
			tableList.add("ADSIAMApplications");
			tableList.add("ADSIAMApplicationsProps");
			DataObject dO = CommonUtil.getPersistence().get(tableList,criteria);
			if(dO.isEmpty()) {
				return null;
			}
			Iterator<Row> rowIterator = dO.getRows("ADSIAMApplications");
			while(rowIterator.hasNext()) {
				appsList.add((String) rowIterator.next().get("APP_NAME"));
			}
			return appsList.toArray(new String[appsList.size()]);
		} catch (Exception e) {
			logger.log(Level.INFO, "",e);
			return null;
		}
	}
	
	/**
	 * Two steps: the category name is resolved to its CATEGORY_ID from the first matching row,
	 * then applications are listed by that id; null if either step throws or nothing matches.
	 */
	public static String[] getListOfAppsForCategory(String category) {
		long categoryId = 0;
		Criteria crit = null;
		DataObject dO = null;
		Row r = null;
		try {
			crit = new Criteria(Column.getColumn("ADSIAMApplicationsCategory", "CATEGORY_NAME"), category, QueryConstants.EQUAL);
			dO = CommonUtil.getPersistence().get("ADSIAMApplicationsCategory", crit);
			r = dO.getFirstRow("ADSIAMApplicationsCategory");
			categoryId =Long.parseLong(String.valueOf(r.get("CATEGORY_ID")));
			crit = new Criteria(Column.getColumn("ADSIAMApplicationsProps", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			return getListOfApps(crit);
		} catch (Exception e) {
			logger.log(Level.INFO, "",e);
			return null;
		}
		
	}
	
	/**
	 * Returns the CATEGORY_ID of the first category with this name, or 1 when the lookup throws,
	 * so a failed lookup resolves to category 1.
	 */
	public static long getCategoryId(String categoryName) {
		long categoryId = 0L;
		Criteria crit = null;
		DataObject dO = null;
		Row r = null;
		try {
			crit = new Criteria(Column.getColumn("ADSIAMApplicationsCategory", "CATEGORY_NAME"), categoryName, QueryConstants.EQUAL);
			dO = CommonUtil.getPersistence().get("ADSIAMApplicationsCategory", crit);
			r = dO.getFirstRow("ADSIAMApplicationsCategory");
			categoryId =Long.parseLong(String.valueOf(r.get("CATEGORY_ID")));
		    return categoryId;
		} catch (Exception e) {
			logger.log(Level.INFO, "",e);
			return 1;
		}
		
	}

	/**
	 * Returns one column of the application's first props row; null on error. Callers that unbox
	 * the result, such as isCustomApp, need the column to be non-null.
	 */
	public static Object getAppProperty(Long appId, String propName) {
		try {
			Criteria attribMatchCrit = new Criteria(Column.getColumn("ADSIAMApplicationsProps","APP_ID"),appId,QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSIAMApplicationsProps",attribMatchCrit);
			if(dataObj == null) {
				return null;
			}
			Row row =dataObj.getFirstRow("ADSIAMApplicationsProps");
			return row.get(propName);
		} catch (Exception e) {
			logger.log(Level.INFO, "",e);
			return null;
		}
	}
	
	/**
	 * Returns the first props row as JSON with the first ADSIAMApplications row's values merged
	 * in. Application values overwrite same-named props keys, except CATEGORY_ID, which keeps the
	 * props value; null on error.
	 */
	public static JSONObject getAppProps(Long appId) {
		
		try {
			Criteria attribMatchCrit = new Criteria(Column.getColumn("ADSIAMApplicationsProps","APP_ID"),appId,QueryConstants.EQUAL);
			List<String> tableList = new ArrayList<>();
			tableList.add("ADSIAMApplications");
			tableList.add("ADSIAMApplicationsProps");
			DataObject dataObj = CommonUtil.getPersistence().get(tableList,attribMatchCrit);
			JSONObject providerTab = JSONUtil.getTableFirstRowAsJSON(dataObj, "ADSIAMApplications");
			JSONObject providerPropsTab = JSONUtil.getTableFirstRowAsJSON(dataObj, "ADSIAMApplicationsProps");
			Iterator itr1 = providerTab.keys();
			while (itr1.hasNext()){
				String propName = (String) itr1.next();
				if(!propName.equals("CATEGORY_ID")) {
					providerPropsTab.put(propName, providerTab.get(propName));
				}
			}
			return providerPropsTab;
		} catch (Exception e) {
			logger.log(Level.INFO, "",e);
			return null;
		}
	
		
	}

	/**
	 * Looks up a props column by application name through a left join and returns it as a string;
	 * null when no row matches, the column is null, or the query throws.
	 */
	public static String getAppProperty(String appName, String columnName) {
		try {
			ArrayList tablesList = new ArrayList();
			 tablesList.add("ADSIAMApplications");
			 tablesList.add("ADSIAMApplicationsProps");
			 boolean [] isLeftJoins = new boolean[tablesList.size()];
			 Arrays.fill(isLeftJoins, true);

			Criteria c = new Criteria(Column.getColumn("ADSIAMApplications","APP_NAME"),appName,QueryConstants.EQUAL);
			SelectQuery query = QueryConstructor.get(tablesList,isLeftJoins,c);

			DataObject dataobject =CommonUtil.getPersistence().get(query);
    		if(dataobject.isEmpty()) {
    			return null;
    		}
			Row r = dataobject.getFirstRow("ADSIAMApplicationsProps");
			return  r.get(columnName).toString();
		} catch (Exception e) {
			logger.log(Level.INFO, "",e);
			return null;
		}	 
	}

	/**
	 * Total number of rows in ADSIAMAppConfig across all applications; 0 when the table is empty
	 * or the query throws.
	 */
	public static long getConfigAppCount() {
		long count=0;
		 try{
			Criteria c=null;
			DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfig",c);
			if(dataobject.isEmpty()) {
				return count;
			}
			return dataobject.size("ADSIAMAppConfig");
	    }catch(Exception e){
	    	logger.log(Level.INFO, "",e);
	    	
	    }
		return count;
	}

	/**
	 * Tries the issuer against applications one split pattern at a time, popping patterns and
	 * recursing until a name matches or the stack is empty. Patterns are regular expressions, and
	 * the stack is consumed. Example: with "." pushed and then "/", issuer "x/y.z" is first split
	 * into "x" and "y.z", and only if neither part is an APP_NAME is it split into "x/y" and "z".
	 */
	public static String getProviderName(String samlIssuer, Stack patternStack) {

		String providerName = null;
		if(patternStack.empty() != true){
			String pattern = (String) patternStack.pop();
			String[] samlIssuerPartitions = samlIssuer.split(pattern);
			providerName = getProviderNameFromSAMLIssuer(samlIssuerPartitions);
			if(providerName == null){
				providerName = getProviderName(samlIssuer, patternStack);
			}
			return providerName;
		}
		else{
			return null;
		}
	}
	
	/**
	 * Finds the application whose APP_NAME matches one of the SAML issuer partitions
	 * @param samlIssuerPartitions - SAMLIssuer partitions Array
	 * @return matching APP_NAME, or null if none matches
	 */
	public static String getProviderNameFromSAMLIssuer(String[] samlIssuerPartitions) {
		try {
			
			// An IN criteria over every split part, so any part equal to an APP_NAME matches; with
			// several matches, the first row returned is used.
			Criteria providerMatchCrit = new Criteria(Column.getColumn("ADSIAMApplications","APP_NAME"),samlIssuerPartitions,QueryConstants.IN);
			DataObject iamApplnsDO = CommonUtil.getPersistence().get("ADSIAMApplications",providerMatchCrit);
			if(iamApplnsDO.isEmpty()) {
				return null;
			}
			Row appMatchedRow  = iamApplnsDO.getFirstRow("ADSIAMApplications");
			return (String) appMatchedRow.get("APP_NAME");
		} catch (Exception e) {
			logger.log(Level.INFO, "",e);
			return null;
		}
	}

	
	  /**
	   * Returns the FILEID of the ConfFile row for the IAM applications XML, or null on error; the
	   * caller unboxes it into a long.
	   */
	  private static Long getFileIdForIAMAppXML()
	  {
	    Long fileId = null;
	    try
	    {
	      Criteria xmlFileCriteria = new Criteria(Column.getColumn("ConfFile", "URL"), "conf/adsf/IAMApplications.xml", 11);
	      DataObject dataObject = DataAccess.get("ConfFile", xmlFileCriteria);
	      if (dataObject.isEmpty()) {
	        dataObject = DataAccess.get("ConfFile", xmlFileCriteria);
	      }
	      Row r = dataObject.getFirstRow("ConfFile");
	      fileId = (Long)r.get("FILEID");
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    return fileId;
	  }
	  
	  /**
	   * Writes one UVHVALUES row per JSON entry, each with the four named columns (null when a key
	   * is absent) and the FILEID of the IAM applications XML. Every row is sent in its own update
	   * call, so a failure stops the loop with earlier rows already written.
	   */
	  public static void updateIAMUVHValues(long appId, JSONArray tableDetails) 
	  {
		  try {
			  String[] columnName=new String[]{"TABLE_NAME","COLUMN_NAME","PATTERN","GENVALUES"};
			  // Unboxing a null file id throws here, so no row is written when the FILEID lookup
			  // fails.
			  long fileId = getFileIdForIAMAppXML();
			  for(int i=0;i<tableDetails.length();i++) {
					  JSONObject uvhAppRow = tableDetails.getJSONObject(i);
					  Row r = new Row("UVHVALUES");
					  for(int j=0;j<columnName.length;j++) {
						  r.set(columnName[j],uvhAppRow.optString(columnName[j], null));
					  }
					  r.set("FILEID",Long.valueOf(fileId));

					  DataObject uvhValDO = CommonUtil.getPersistence().constructDataObject();
					  uvhValDO.addRow(r);
					  CommonUtil.getPersistence().update(uvhValDO);
	
			  }
			  
		} catch (Exception e) {
			logger.log(Level.INFO, "",e);
		}
	}
	  
  /**
   * Resolves the ACS URL for one config. The application's DEFAULT_ACS_URL is used when set,
   * otherwise the host's ACS_URL parameter; then the %APP_IDENTIFIER% token is replaced with the
   * host's APP_IDENTIFIER parameter, or removed when absent. Example: "%APP_IDENTIFIER%/acs" with
   * APP_IDENTIFIER "team1" gives "team1/acs". The result is null when the host is missing or
   * anything throws.
   */
  public static String getACSUrl(String providerName,String configId)
  {
    try {
      long appId = getProviderId(providerName);
      JSONObject customACSURLObject = getAppProps(appId);
      String customACSURL = customACSURLObject.optString("DEFAULT_ACS_URL", "");
      JSONObject hostDetails = getHostDetails(Long.parseLong(configId));
      if (customACSURL.equals("")) {
        customACSURL = hostDetails.optString("ACS_URL", "");
      }
      String subdomainName = hostDetails.has("APP_IDENTIFIER") ? (String)hostDetails.get("APP_IDENTIFIER") : "";
      // replaceAll treats the pattern as a regular expression and the replacement as a replacement
      // string, so a "$" or "\" in the identifier is interpreted rather than inserted as is.
      customACSURL = customACSURL.replaceAll("%APP_IDENTIFIER%", subdomainName);
      
      return customACSURL;
    } catch (Exception e) {
		logger.log(Level.INFO, "",e);
    }return null;
  }

  /**
   * Returns a string, not a boolean. The config's own EXCLUDE_HOSTNAME parameter wins; otherwise
   * the application property is converted with String.valueOf, giving "true", "false" or "null".
   * It stays "false" if anything throws.
   */
  public static String isHostNameExcluded(Long app_config_id)
  {
    String excludeHostName = "false";
    try {
    	Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), app_config_id, QueryConstants.EQUAL);
    	c = c.and(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"),"EXCLUDE_HOSTNAME", QueryConstants.EQUAL);
    	DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfigParams", c);
    	if(!dataobject.isEmpty()) {
    		Row r = dataobject.getFirstRow("ADSIAMAppConfigParams");
    		String value = (String) r.get("PARAM_VALUE");
    		excludeHostName = value; 
    	}
    	else{
    		Long appId = IAMAppHandler.getAppIdForConfigId(app_config_id);
    		Boolean autoLinking = (Boolean)IAMAppHandler.getAppProperty(appId, "EXCLUDE_HOSTNAME");
    		excludeHostName = String.valueOf(autoLinking);
    	}
      }
      catch(Exception e) {
    	  logger.log(Level.INFO, "Error in checking auto linking");
    	  e.printStackTrace();
      }
    return excludeHostName;
  }
  
  public static String getConfigParamValue(String paramName,String configId){
    
    String configParamValue = null;
    try {
    	// Reads through getHostDetails, so column names such as HOST_NAME resolve as well as
    	// parameter names; null when the key is absent or the lookup throws.
    	JSONObject hostDetails = getHostDetails(Long.parseLong(configId));
    	return hostDetails.optString(paramName, null);
    } catch (Exception e) {
    	logger.log(Level.INFO, "",e);
    }
    return configParamValue;
  }
  
  /**
   * Updates the value only when the parameter row already exists; a missing parameter is not
   * created.
   */
  public static void setConfigParamValue(long appConfigId,String paramName,String paramValue) {
	  try {
		  Criteria crit = new Criteria(Column.getColumn("ADSIAMAppConfigParams","APP_CONFIG_ID"),appConfigId,QueryConstants.EQUAL,false);
		  crit = crit.and(new Criteria(Column.getColumn("ADSIAMAppConfigParams","PARAM_NAME"),paramName,QueryConstants.EQUAL,false));
		  DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMAppConfigParams",crit);
		  if(!dataObject.isEmpty()) {
			  Row row = dataObject.getFirstRow("ADSIAMAppConfigParams");
			  row.set("PARAM_VALUE", paramValue);
			  dataObject.updateRow(row);
			  CommonUtil.getPersistence().update(dataObject);
		  }
	} catch (Exception e) {
		logger.log(Level.INFO, "",e);
	}
	  
  }
  
  /**
   * Method to get application configuration Id for given configIdentifier
   * @param providerName - name of the service provider
   * @param configIdentifier - value for the given hostName
   */
  public static String getAppConfigId(String providerName,String configIdentifier) {
	  long appId = IAMAppHandler.getProviderId(providerName);
	  String configId = null;
	  try {
		  // getHosts returns null for a provider without configs; keys() then throws, and the
		  // catch leads to the null return below.
		  JSONObject hostDetails = IAMAppHandler.getHosts(appId);
		  Iterator hostIterator = hostDetails.keys();
		  while(hostIterator.hasNext()) {
				  configId = (String) hostIterator.next();
				  JSONObject hostDetail = (JSONObject) hostDetails.get(configId);
	    		  if(hostDetail.optString("MODULES").contains("SSO")) {
	    			  if(!hostDetails.has("CONFIG_IDENTIFIER") && (configIdentifier == null || configIdentifier.equals(""))) {
	    				  return configId;
	    			  }
	    			  else {
	    				  if(configIdentifier.equals(hostDetail.optString("CONFIG_IDENTIFIER",null))) {
	    					  return configId;
	    				  }
	    			  }
	    		  }
				
		  }
		  
	} catch (Exception e) {
		logger.log(Level.INFO, "",e);
	}
	  // When no host matches, null is returned.
	  return null;
	  
  }
  
  /**
   * Builds one entry per category with its name, display name, id and number of applications. Each
   * count runs getListOfAppsForCategory, which looks the category up again by name, so every
   * category costs two more queries. The result is null on error.
   */
  public static JSONArray getAllCategories() {
		JSONArray categories = new JSONArray();
		JSONObject category=new JSONObject();
		DataObject dataobject = null;
		String[] appsList = null;
		try {	 	
			dataobject = CommonUtil.getPersistence().get("ADSIAMApplicationsCategory",(Criteria) null);
			if(!dataobject.isEmpty()) {
				Iterator<Row> itrCategory = dataobject.getRows("ADSIAMApplicationsCategory");
				int count = 0;
				while(itrCategory.hasNext()) {
					category=new JSONObject();
					Row r=itrCategory.next();
					String categoryId = r.get("CATEGORY_ID").toString();
					count = 0;
					appsList = getListOfAppsForCategory((String) r.get("CATEGORY_NAME"));
					count =(appsList!=null?appsList.length:0);
					category.put("APP_COUNT", (count));
					category.put("CATEGORY_NAME", r.get("CATEGORY_NAME"));
					category.put("DISPLAY_NAME", r.get("DISPLAY_NAME"));
					category.put("CATEGORY_ID", r.get("CATEGORY_ID"));
					categories.put(category);
				}
			}
			
		} catch (Exception e) {
			 logger.log(Level.INFO, "",e);
			return null;
		}	 
		return categories;
	}
  /**
   * SHA-1 hex digest of the current time in milliseconds concatenated with a random UUID, giving a
   * 40-character lowercase hex identifier.
   */
  public static String generateConfigIdentifier() {
		try {
			String timestamp = String.valueOf(System.currentTimeMillis());
			String randNumber = UUID.randomUUID().toString();
			return DigestUtils.shaHex(timestamp + randNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
  }
  
  /**
   * Joins applications, configs and parameters to answer whether the named provider has an enabled
   * config with this CONFIG_IDENTIFIER whose MODULES contains "SSO"; false when nothing matches or
   * on error.
   */
  public static Boolean isSSOConfiguredForApp(String providerName,String configIdentifier) {
	    try{
	    	Criteria c = new Criteria(Column.getColumn("ADSIAMApplications", "APP_NAME"), providerName, QueryConstants.EQUAL);
			  c = c.and(new Criteria(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), "MODULES", QueryConstants.EQUAL));
			  c = c.and(new Criteria(Column.getColumn("ADSIAMAppConfig","CONFIG_IDENTIFIER"), configIdentifier, QueryConstants.EQUAL));
			  c = c.and(new Criteria(Column.getColumn("ADSIAMAppConfig", "IS_ENABLED"), true, QueryConstants.EQUAL));
	    	  List<String> tableList = new ArrayList<>();
	    	  tableList.add("ADSIAMApplications");
	    	  tableList.add("ADSIAMAppConfig");
	    	  tableList.add("ADSIAMAppConfigParams");
	    	  DataObject dO =CommonUtil.getPersistence().get(tableList, c);
	    	  if(!dO.isEmpty()) {
	    		  Iterator<Row> rowIterator= dO.getRows("ADSIAMAppConfigParams");
	    		  while(rowIterator.hasNext()) {
	    			 String modules =(String) rowIterator.next().get("PARAM_VALUE");
	    			 if(modules.contains("SSO")) {
	    				 return true;
	    			 }
	    		  }
	    	  }
	    }catch(Exception e){
	       logger.log(Level.INFO, "",e);
	    }
		return false;
	}
  
  /**
   * Reads a comma-separated file whose first line is skipped as a header. For each later line, the
   * second field must be one of the LDAP attribute values from
   * IAMAttributeHandler.getProductAttributes(), or the whole result becomes null.
   */
  public static JSONObject getADAttribList(File adAttribListFile) {
		JSONObject adAttribList = new JSONObject();
		String line = "";
		int i = 0;
		try {
			
			JSONObject ADAttributesDetails = IAMAttributeHandler.getProductAttributes();
			JSONObject ADAttributesLDAPN = ADAttributesDetails.getJSONObject("LDAP");
			Iterator<String> keysforJS = ADAttributesLDAPN.keys();
			ArrayList<String> ADAttributeList = new ArrayList<>();
			getProviders(ALL_APPS,new JSONObject());
			while(keysforJS.hasNext()) {
				String objKey=keysforJS.next();
				ADAttributeList.add(ADAttributesLDAPN.optString(objKey, null));
			}
			// Each kept line becomes a one-entry object mapping the second field to the first.
			// Keys start at "1" for the first data line: the header leaves i at 1, the next line
			// stores under "1" and moves i to 2.
			InputStream stream = new FileInputStream(adAttribListFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(stream));

			while ((line = br.readLine()) != null) {
				JSONObject adAttrib = new JSONObject();
				String[] adAttribute = line.split(",");
				if(i!=0 && !ADAttributeList.contains(adAttribute[1])) {
					return null;
				}
				// Stored reversed: second column as key, first column as value
				adAttrib.put(adAttribute[1], adAttribute[0]);
				if(i++>0) {
					adAttribList.put(String.valueOf(i-1), adAttrib);
				}
			}
			} catch (Exception e) {
				logger.log(Level.INFO, "",e);
				// A line with fewer than two fields, or any other error, returns the entries
				// collected so far rather than null.
				return adAttribList;
		}
		return adAttribList;		
	}
  
  /**
   * True when any config's MODULES parameter contains "SSO", whether or not that config is
   * enabled.
   */
  public static boolean isSSOConfigured() {

	  try {
		  Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), "MODULES", QueryConstants.EQUAL);
		  DataObject dataobject =CommonUtil.getPersistence().get("ADSIAMAppConfigParams",c);
		  if(!dataobject.isEmpty()) {
			  Iterator it = dataobject.getRows("ADSIAMAppConfigParams");
			  while(it.hasNext()) {
				  Row row =(Row) it.next();
				  String modules = (String) row.get("PARAM_VALUE");
				  if(modules.contains("SSO")) {
					  return true;
				  }
			  }
		  }
	  }catch(Exception e) {
		  e.printStackTrace();
	  }
	  return false;
  }
  
	public static boolean deleteCustomApp(Long appId) {

		try {
			// Deletes the UVHVALUES rows whose PATTERN names this application, for example
			// "ADSIAMApplications:APP_ID:10003", then one per API id, then the application row.
			// The API ids are read before the application row is deleted.
			Criteria c = new Criteria(Column.getColumn("UVHVALUES", "PATTERN"),
					"ADSIAMApplications:APP_ID:" + appId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(c);
			JSONArray apiIds = getApiIds(appId);
			for (int i = 0; i < apiIds.length(); i++) {
				JSONObject apiId = apiIds.getJSONObject(i);
				c = new Criteria(Column.getColumn("UVHVALUES", "PATTERN"),
						"ADSIAMAppAPIs:API_ID:" + apiId.optString("API_ID", null), QueryConstants.EQUAL);
				CommonUtil.getPersistence().delete(c);
			}
			c = new Criteria(Column.getColumn("ADSIAMApplications", "APP_ID"), appId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(c);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns one {"API_ID": string} object per ADSIAMAppAPIs row of the application; empty when
	 * none exist or on error.
	 */
	public static JSONArray getApiIds(Long appId) {
		JSONArray apiIds = new JSONArray();
		JSONObject apiId = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSIAMAppAPIs", "APP_ID"), appId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("ADSIAMAppAPIs", crit);
			if (!dO.isEmpty()) {
				Iterator it = dO.getRows("ADSIAMAppAPIs");
				while (it.hasNext()) {
					Row r = (Row) it.next();
					apiId = new JSONObject();
					apiId.put("API_ID", String.valueOf(r.get("API_ID")));
					apiIds.put(apiId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return apiIds;
	}
	
	public static boolean isCustomApp(Long appId) {
		// Unboxes the property, so a null IS_CUSTOM_SAML_APP or a failed lookup throws
		// NullPointerException to the caller.
		return (Boolean) IAMAppHandler.getAppProperty(appId, "IS_CUSTOM_SAML_APP");
	}
	
	/**
	 * Chooses the starting id: 10000 when no application is flagged custom, otherwise the
	 * columnName value of the first row of tableName sorted on that column with flag false; it
	 * stays 0 if that table is empty.
	 */
	public static Long getCustomAppId(String tableName,String columnName) {
		try {
			Long id = 0L;
			Criteria crit = new Criteria(Column.getColumn("ADSIAMApplicationsProps","IS_CUSTOM_SAML_APP"),true,QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("ADSIAMApplicationsProps",crit);
			if(dO.isEmpty()) {
				id = 10000L;
			}
			else {
				SelectQuery query = QueryConstructor.get(tableName,(Criteria) null);
				query.addSortColumn(new SortColumn(Column.getColumn(tableName,columnName),false));
				dO = CommonUtil.getPersistence().get(query);
				if(!dO.isEmpty()) {
					Row r = dO.getFirstRow(tableName);
					id = (Long) r.get(columnName);
				}
			}
			
			// isIDExists returns true when the id is NOT present, so this loop stops at the first
			// free id at or above the start value. Example: ids 10000 and 10001 taken, start
			// 10001, the loop stops at 10002. If the lookup fails, the exception ends the search
			// and null is returned.
			while(!isIDExists(id, tableName, columnName)) {
				id += 1;
			}
			
			return id;
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return null;
	}
	
	/**
	 * The result is inverted from the name: true means no row has this id and the id is free,
	 * false means it is taken. A failed lookup throws.
	 */
	public static boolean isIDExists(Long id, String tableName,String columnName) {
		try {
			Criteria crit = new Criteria(Column.getColumn(tableName,columnName),id,QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get(tableName, crit);
			if(!dO.isEmpty()) {
				return false;
			}else {
				return true;
			}
			
		}catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * For each host of the application, adds EDIT_CONFIG=true when that parameter is missing, then
	 * disables all those hosts in one setHostStatus call. When the application has no hosts,
	 * getHosts returns null and the catch ends the method before anything changes.
	 */
	public static void changeStatusConfiguredApps(long appId) {
		try {
			JSONObject hostList = getHosts(appId);
			JSONArray appConfigIds = new JSONArray();
			Iterator it =hostList.keys();
			while(it.hasNext()) {
				String appConfigId = it.next().toString();
				appConfigIds.put(appConfigId);
				Criteria crit = new Criteria(Column.getColumn("ADSIAMAppConfigParams","APP_CONFIG_ID"),appConfigId,QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), "EDIT_CONFIG", QueryConstants.EQUAL));
				DataObject dataobject =CommonUtil.getPersistence().get("ADSIAMAppConfigParams",crit);
				if(dataobject.isEmpty()) {
					dataobject = CommonUtil.getPersistence().constructDataObject();
					Row r = new Row("ADSIAMAppConfigParams");
					r.set("APP_CONFIG_ID", appConfigId);
					r.set("PARAM_NAME", "EDIT_CONFIG");
					r.set("PARAM_VALUE", "true");
					dataobject.addRow(r);
					CommonUtil.getPersistence().add(dataobject);
				}
			}
			
			setHostStatus(appConfigIds, false);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
  
  /**
   * True when any other application (APP_ID not equal to the given one) has a DISPLAY_NAME exactly
   * equal, case-sensitively, to APP_TITLE; false otherwise or on error.
   */
  public static boolean isAppAlreadyExists(JSONObject appProps,HttpServletRequest request) {
	  try {
		  I18N.getInstance().getBundle(request);
		   Criteria crit = new Criteria(Column.getColumn("ADSIAMApplications","APP_ID"),appProps.optString("APP_ID", null),QueryConstants.NOT_EQUAL);
		   DataObject dO = CommonUtil.getPersistence().get("ADSIAMApplications", crit);
		   if(!dO.isEmpty()) {
			   Iterator it =dO.getRows("ADSIAMApplications");
			   while(it.hasNext()) {
				   Row r = (Row) it.next();
				   String displayName = (String) r.get("DISPLAY_NAME");
				   if(displayName.equals(appProps.optString("APP_TITLE", null))) {
					   return true;
				   }
			   }
		   }
	  }catch(Exception e) {
		  e.printStackTrace();
	  }
	  return false;
  }
  
  /**
   * Detects whether the SAP connector library is on the classpath by loading one of its classes.
   */
  public static boolean isSAPApiExists() {
	  
	  try {
		  Class.forName("com.sap.conn.jco.JCoException");
		  return true;
	  } catch (ClassNotFoundException e) {
		e.printStackTrace();
	}
	  return false;
  }
  
  /**
   * Lighter form of getHostDetails: host name, non-empty display name and parameters only. It
   * returns an empty object when the config is not found and null on error.
   */
  public static JSONObject getAppconfigDetails(Long appConfigId) {
	  JSONObject configDetails = new JSONObject();
	  try {
		  ArrayList tablesList = new ArrayList();
			tablesList.add("ADSIAMAppConfig");
			tablesList.add("ADSIAMAppConfigParams");
			boolean [] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);	
			Criteria crit = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"),appConfigId,QueryConstants.EQUAL);
			SelectQuery query = QueryConstructor.get(tablesList,isLeftJoins,crit);
			DataObject dO = CommonUtil.getPersistence().get(query);
			if(!dO.isEmpty()) {
				Row row = dO.getFirstRow("ADSIAMAppConfig");
				configDetails.put("HOST_NAME",row.get("HOST_NAME")); 
    			String hostDispName = (String) row.get("HOST_DISPLAY_NAME");
    			if(hostDispName != null && !hostDispName.equals("")) {
    				configDetails.put("HOST_DISPLAY_NAME",hostDispName);
    			}
    			if(dO.containsTable("ADSIAMAppConfigParams")) {
	    			// Parameters are filtered by this config's id before being merged, so a
	    			// parameter named HOST_NAME would overwrite the column value put above.
	    			Iterator params = dO.getRows("ADSIAMAppConfigParams",(new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL)));
	    			while(params.hasNext()) {
	    				row = (Row) params.next();
	    				configDetails.put((String)row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
	    			}
    			}
			}
	  }catch(Exception e) {
		  e.printStackTrace();
		  return null;
	  }
	  return configDetails;  
  }
}
