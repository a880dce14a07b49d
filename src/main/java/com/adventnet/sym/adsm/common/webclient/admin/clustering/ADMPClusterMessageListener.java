/*
 * Routes one cluster message to a local handler chosen by its operation string and returns a
 * status for the sender. Most cases start with "error" and set "success" only after the handler
 * returns; their exceptions are printed and swallowed. Other cases return a boolean, a JSON
 * object, an id, a numeric code or this server's product home path. The keys read from data differ
 * per case, and some cases require a nested "DATA" value of a specific type.
 * ADMPClusterChangeListener also calls onMessage to replay operations that were queued for this
 * node.
 */
package com.adventnet.sym.adsm.common.webclient.admin.clustering;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADMPUserPreferencesCacheHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.DomainProcess;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.admin.DiskSpaceAnalyseHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.MobileLoginAuthCache;
import com.adventnet.sym.adsm.common.server.admin.clustering.ADMPClusterHandler;
import com.adventnet.sym.adsm.common.server.admin.clustering.FileWatcher;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTApi;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.EnvUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterMessageListener;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class ADMPClusterMessageListener implements ClusterMessageListener {

    @SuppressWarnings("unchecked")
    @Override
    public Object onMessage(String operation, Map<String, Object> data) {
        // Stays null for any operation without a case, for APPLY_LICENSE and RELOAD_LOCALE, and
        // for ADMP_UPDATE_FILES unless its file operation is GET_FILES.
        Object result = null;
        System.out.println("Received Message to " + operation);
        // A null operation makes the String switch throw NullPointerException, which this method
        // does not catch.
        switch (operation) {
            case "APPLY_LICENSE":
                // This case has no try block, so a failure in applyLicense propagates to the
                // caller.
                ADMPClusterHandler.getInstance().applyLicense(data);
                break;
            case "RELOAD_LOCALE":
                I18NUtil.loginIdVsLocale.clear();
                break;
            case "ADMP_UPDATE_LOG_LEVELS":
                result = "error";
                // If LOG_LEVEL is missing, a null level is passed on. If changeLogLevel throws,
                // the result stays "error".
                String newLogLevel = (String) data.get("LOG_LEVEL");
                try {
                    ADSMPersUtil.changeLogLevel(newLogLevel);
                    result = "success";
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                break;           
            case "ADMP_ADD_DOMAIN_CACHE":
                result = "error";
                try {
                    System.out.println("Adding domain to cache");
                    String domainName = (String) data.get("DOMAIN_NAME");
                    String domainFlatName = (String) data.get("DOMAIN_FLAT_NAME");
                    String domainSID = (String) data.get("DOMAIN_SID");
                    // The naming context is updated before the SID cache, and the report
                    // attributes and help-desk auth object are refreshed only after both caches
                    // change. A failure at any step leaves "error".
                    DomainInfoCache.getInstance().updateDomainVsDefaultNamingContext(domainName);
                    DomainInfoCache.getInstance().updateDomainSidCache(domainName, domainFlatName, domainSID);
                    ReportAttributeHandler.getInstance().resetValues();
                    HDTApi.getInstance().updateAuthObject();
                    result = "success";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "ADMP_DELETE_DOMAIN_CACHE":
                result = "error";
                try {
                    System.out.println("Removing domain from cache");
                    String domainName = (String) data.get("DOMAIN_NAME");
                    String domainFlatName = (String) data.get("DOMAIN_FLAT_NAME");
                    String defaultNamingContext = (String) data.get("DEFAULT_NAMING_CONTEXT");
                    // The domain is removed from both DomainInfoCache and the domain cache manager
                    // before the dependent report and auth state are refreshed.
                    DomainInfoCache.getInstance().removeCacheData(domainName, domainFlatName, defaultNamingContext);
                    DomainUtil.getDomainCacheMgr().removeCacheData(domainName);
                    ReportAttributeHandler.getInstance().resetValues();
                    HDTApi.getInstance().updateAuthObject();
                    result = "success";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "ADMP_UPDATE_DOMAIN_CACHE":
                result = "error";
                try {
                    System.out.println("updating domain in cache");
                    String domainName = (String) data.get("DOMAIN_NAME");
                    String domainFlatName = (String) data.get("DOMAIN_FLAT_NAME");
                    String domainSID = (String) data.get("DOMAIN_SID");
                    DomainInfoCache.getInstance().updateDomainSidCache(domainName, domainFlatName, domainSID);
                    // Unlike the add case, this also rebuilds the configured domain list, sets the
                    // domain's nearest GC to null, and clears the whole domain cache manager
                    // instead of one entry.
                    DomainInfoCache.getInstance().reInitConfiguredDomainList();
                    DomainInfoCache.getInstance().setNearestGC(domainName, null);
                    ReportAttributeHandler.getInstance().resetValues();
                    DomainUtil.getDomainCacheMgr().clearCacheData();
                    HDTApi.getInstance().updateAuthObject();
                    result = "success";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "ADMP_START_DOMAIN_PROCESS":
                result = "error";
                try {
                    System.out.println("start domain process");
                    // Here "DATA" must be a HashMap, while the finish case expects a JSONObject. A
                    // value of the wrong type throws ClassCastException and is reported as
                    // "error".
                    HashMap<String, Object> data1 = (HashMap<String, Object>) data.get("DATA");
                    String key = (String) data1.get("KEY");
                    Long loginId = (Long) data1.get("LOGIN_ID");
                    String action = (String) data1.get("ACTION");
                    String domainName = (String) data1.get("DOMAIN_NAME");
                    Hashtable props = (Hashtable) data1.get("PROPS");
                    String ownerNode = (String) data1.get("OWNER_NODE");
                    Boolean isWaitForComplete = (Boolean) data1.get("IS_WAIT_FOR_COMPLETION");
                    DomainProcess.getInstance().process(domainName, key, loginId, action, props, isWaitForComplete, ownerNode);
                    result = "success";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "ADMP_FINISH_DOMAIN_PROCESS":
                result = "error";
                try {
                    System.out.println("finish domain process");
                    // JSONObject.getString throws when a key is missing. The catch prints only a
                    // fixed message, not the stack trace, and the result stays "error".
                    JSONObject data1 = (JSONObject) data.get("DATA");
                    String key = data1.getString("KEY");
                    String domainName = data1.getString("DOMAIN_NAME");
                    // finished runs before ACTION is read. A message without ACTION therefore
                    // still marks the process finished but returns "error".
                    DomainProcess.getInstance().finished(key, domainName);
                    String action = data1.getString("ACTION");
                    // ACTION is compared ignoring case. "add" refreshes the help-desk auth object
                    // and "update" reinitializes the Exchange caches. Any other value does neither
                    // and still returns "success".
                    if (action.equalsIgnoreCase("add")) {
                        HDTApi.getInstance().updateAuthObject();
                    } else if (action.equalsIgnoreCase("update")) {
                        DomainInfoCache.getInstance().reInitializeExchangeStoreCache(domainName);
                        DomainInfoCache.getInstance().reInitializemailboxStoresVsDefaultQuotasCache();
                        DomainInfoCache.getInstance().reInitializeExchangeServerCache(domainName); 
                    }
                    result = "success";
                } catch (Exception e) {
                    System.out.println("Exception in ADMPClusterMessageListener ADMP_DOMAIN_PROCESS_FINISHED");
                }
                break;
            case "ADMP_GET_DOMAIN_PROCESS_ACTIONS":   
                // On success the reply holds success=true and the currentActions list. On failure
                // it holds only success=false.
                result = new JSONObject();
                try {
                    ArrayList<String> currentActions;
                    System.out.println("start domain process");
                    String domainName = (String) data.get("DATA");
                    currentActions = DomainProcess.getInstance().getProcessCurrentActions(domainName);
                    ((JSONObject) result).put("success", true);
                    ((JSONObject) result).put("currentActions", currentActions);
                } catch (Exception e) {
                    ((JSONObject) result).put("success", false);
                    e.printStackTrace();
                }
                break;
            case "ADMP_UPDATE_SCHEDULE":
                // This case starts with "success" and switches to "error" on exception, which
                // gives the same outcome as the other cases.
                result = "success";
                try {
                    System.out.println("Updating Schedule");
                    DataObject schDo = (DataObject) data.get("SCHEDULE_DO");
                    SchedulerUtil.updateSchedule(schDo);
                } catch (Exception e) {
                    result = "error";
                    e.printStackTrace();
                }
                break;
            case "ADMP_UPDATE_SCHEDULE_STATUS":
                result = "error";
                try {
                    System.out.println("Updating Schedule Status");
                    Long scheduleId = (Long) data.get("SCHEDULE_ID");
                    Long taskID = (Long) data.get("TASK_ID");
                    // Casting an Object to int needs an Integer value. A Long under STATUS throws
                    // ClassCastException, so the reply is "error".
                    int status = (int) data.get("STATUS");
                    SchedulerUtil.setScheduledTaskAdminStatus(scheduleId, taskID, status);
                    result = "success";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "ADMP_UPDATE_OBJECT_UVH_CACHE":
                result = "error";
                try {
                    // Every list element must be a HashMap. An empty list updates nothing and
                    // returns "success", while a missing DATA throws and returns "error".
                    ArrayList dataList = (ArrayList) data.get("DATA");
                    for (int itr = 0; itr < dataList.size(); itr++) {
                        HashMap<String, Object> cahceData = (HashMap<String, Object>) dataList.get(itr);
                        ObjectUVHCache.updateCacheFromMaster(cahceData);
                    }
                    result = "success";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "ADMP_UPDATE_USER_PREFERENCE_CACHE":
                result = "error";
                try {
                    ADMPUserPreferencesCacheHandler.resetInstance();
                    result = "success";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // No default is set before the try. The reply is the id from getUniqueIdForGuid, or 0L
            // if reading the JSON or the lookup throws.
            case "ADMP_GET_NEW_UNIQUEID":   
                try {
                    JSONObject data1 = (JSONObject) data.get("DATA");
                    String guid = data1.getString("GUID");
                    // getInt reads the type id, so a non-numeric OBJECT_TYPE_ID throws and the
                    // reply becomes 0L.
                    Integer objectTypeId = data1.getInt("OBJECT_TYPE_ID");
                    String domainName = data1.getString("DOMAIN_NAME");
                    result =  ObjectUVHCache.getUniqueIdForGuid(guid, objectTypeId, domainName);
                } catch (Exception e) {
                    result = 0L;
                    e.printStackTrace();
                }
                break;
            case "ADMP_UPDATE_OBJECT_CACHE_IN_DB":
                result = "error";
                try {
                    ObjectUVHCache.getInstance().updateDBFromMaster();
                    result = "success";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "ADMP_SIGNOUT_TECHINICAN":
                // The reply is an integer code: 2 by default, 1 when invalidateSession returns
                // true, and 4 when an exception is thrown.
                result = 2;
                try {
                    JSONObject data1 = (JSONObject) data.get("DATA");
                    Long sessionKey = data1.getLong("SESSION_KEY");
                    if(HDTApi.getInstance().invalidateSession(sessionKey)) {
                        result = 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = 4;
                }              
                break;
            case "ADMP_GET_NODE_HOME_PATH":
                // This has no try, so an exception from EnvUtil reaches the caller.
                result = EnvUtil.getCurrentServerProductHome();
                break;
            case "ADMP_EXECUTE_DISK_SPACE_ANALYSIS":
            	// The reply is true only when the analysis call returns without throwing.
            	result = false;
                try {
                	DiskSpaceAnalyseHandler.executeDiskSpaceAnalysisTaskForThisServer();
                	result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "ADMP_UPDATE_MOBILE_LOGIN_CACHE":
            	// This case has no try. Exceptions from the cache calls propagate, a null
            	// "operation" throws from the inner switch, and an unknown operation leaves false.
            	result = false; 
            	String token_operation = (String)data.get("operation");
            	switch(token_operation) {
            		case "ADD_TOKEN":
            			// The token and authData values come straight from the top-level map, not
            			// from a nested "DATA" entry.
            			MobileLoginAuthCache.getInstance().addAuthDetailsMapping((String)data.get("token"), (JSONObject)data.get("authData"));
            			result = true;
            			break;
            		case "REMOVE_TOKEN":
            			MobileLoginAuthCache.getInstance().removeAuthData((String)data.get("token"));
            			result = true;
            			break;
            		case "REMOVE_ALL_TOKEN":
            			MobileLoginAuthCache.getInstance().clearAuthCache();
            			result = true;
            			break;
            	}
            	break;
                
            case "ADMP_UPDATE_FILES":
            	// FILE_PATH must hold a java.nio Path object and LAST_MODIFIED a Long. The file
            	// cases have no try, so their exceptions reach the caller.
            	HashMap<String, Object> fileData = (HashMap<String, Object>)data.get("DATA");
            	String fileOperation = (String)fileData.get("FILE_OPERATION"); 
            	switch(fileOperation) {
	            	case "UPDATE_FILE":
	            		// UPDATE_FILE and DELETE leave the result null, so the sender cannot tell
	            		// success from no-op by the reply.
	            		FileWatcher.getInstance().recieveFileFromCluster((Path)fileData.get("FILE_PATH"),
	            																					(byte[])fileData.get("FILE_CONTENT"), (String)fileData.get("FILE_HASH"),
	            																					(Long)fileData.get("LAST_MODIFIED"));
	            		break;
	            	case "DELETE":
	            		// The FILE_OPERATION value, here "DELETE", is passed on as the operation
	            		// to perform.
	            		FileWatcher.getInstance().doFileOperationFromCluster((Path)fileData.get("FILE_PATH"), (String)fileData.get("FILE_OPERATION"));
	            		break;
	            	case "GET_FILES":
	            		// true is set before sendFiles runs. If sendFiles throws, the exception
	            		// propagates and the true is never returned.
	            		result = true;
	            		FileWatcher.getInstance().sendFiles((String)fileData.get("NODE_NAME"), (ArrayList)fileData.get("FILE_PATHS"));
	            		break;
            	}
		    break;
        }
        return result;
    }
}
