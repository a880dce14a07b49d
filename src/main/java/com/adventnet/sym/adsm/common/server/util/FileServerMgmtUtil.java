/*
 * Static helpers for file server permission management. They split UNC paths into server, share
 * and folder parts, choose popup result tables, read and merge folder or share ACL entries, and
 * turn task status and stored modification results into display, workflow and export data.
 * Permission entries flow from ADHandler reads through getFolderPermissions, which merges them by
 * SID, applies-to value and ACE type. getUserBasedFolderPermissions nests them, and
 * getCombinedPermissionList compares that nesting with the user's selections to tag each entry as
 * existing, new, modified or removed. Access masks come from DomainInfoCache as a basic list and
 * an advanced list, and each mask's ON_SELECT_ACCESS_MASK list drives updatePermissionVals, which
 * folds member masks into basic groups. The class holds no state beyond its public static fields,
 * but several methods change the Properties, lists and tables passed in.
 */
package com.adventnet.sym.adsm.common.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerTaskManager;
import com.adventnet.sym.adsm.common.server.fileserver.ManageFileServerList;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import java.util.Arrays;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import java.util.Map;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import java.util.Set;
import org.json.JSONArray;
import java.util.LinkedHashMap;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Join;
import java.sql.Connection;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import java.text.MessageFormat;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.computermanagement.ComputerMgmtHandler;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SortColumn;
import java.util.List;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import org.apache.commons.lang3.StringUtils;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;

public class FileServerMgmtUtil {

    /**
     * Task status codes, compared by long value in isSuccess and getStatus. getStatus has no
     * branch for TASK_INTERUPTED, so that status is shown with the default started message.
     */
    public static Integer TASK_RUNNING          	= 0;
    public static Integer TASK_SUCCESS              = 1;
    public static Integer TASK_COMPLETED_ERROR      = 2;
    public static Integer TASK_INTERUPTED      		= 3;
    public static Integer TASK_NOT_LICENSED         = 4;
    public static Long FILE_SERVER_MGMT_CATEGORY_ID = 57L;
    /**
     * Change types that getCombinedPermissionList writes as permissionType on each entry. They are
     * also the first-level keys of the map from getCombinedPermissions, which
     * fillBasicsInCombinedPermissions inserts in the order 0, 1, 2, 3.
     */
    public static Integer EXISTING_PERMISSION       = 0;
    public static Integer NEW_PERMISSION            = 1;
    public static Integer MODIFIED_PERMISSION       = 2;
    public static Integer REMOVED_PERMISSION        = 3;
    /**
     * Report attribute ids passed to getAttributeList by getExportData. ATTRIBUTE_IDS_SUMMARY
     * builds the one row per folder of pdf and html exports. ATTRIBUTE_IDS_STANDARD builds the
     * leading columns of each detail row for other export types. DETAIL_ATTRIBUTE_IDS_SUMMARY
     * builds the per-permission columns for both kinds.
     */
    public static Integer[] ATTRIBUTE_IDS_SUMMARY     = {9101, 9102, 9103, 9104};
    public static Integer[] ATTRIBUTE_IDS_STANDARD     = {9101, 9102};
    public static Integer[] DETAIL_ATTRIBUTE_IDS_SUMMARY = {12161,12162,12163,12164,12165};
    public static Integer[] DETAIL_ATTRIBUTE_IDS_STANDARD = {12161,12162,12164,12165};
    /**
     * Sub-attribute id sets returned by getAttributeListForStandardReport. The modify set includes
     * 12163; the other set is the same without it.
     */
    public static Integer[] SUBATTRIBUTE_IDS_MODIFY    = {9101, 9102, 12161,12162,12163,12164, 12165};
    public static Integer[] SUBATTRIBUTE_IDS_OTHERS     = {9101, 9102,         12161,12162,     12164, 12165};
    public static Integer FOLDER_ID = 9104;
    public static String ALL_FILE_SERVER_TABLE = "ADMPUserAllfileserverMap";
    public static String DFS_FILE_SERVER_TABLE = "ADMPUsersDFSServerMap";
    public static String DFS_NAMESPACES = "ADSMDFSNamespaces";
    public static String DELEGATED_DFS_NAMESPACES = "ADSMConfiguredDFSNamespaces";
    public static String DOMAIN_NAME		= "DOMAIN_NAME";
    public static String OBJECT_GUID		= "OBJECT_GUID";
    public static String LOGIN_ID		= "LOGIN_ID";
    public static String ENTRY_PATH		= "EntryPath";
    public static String UNIQUE_ID		= "UNIQUE_ID";
    public static String DISPLAY_NAME 		= "DISPLAY_NAME";
    public static String STATE	 		= "State";
    public static String COLUMN_NAME = "COLUMN_NAME";

	/**
	 * Builds breadcrumb entries for a UNC path, one map per backslash-separated segment after the
	 * leading double backslash. Each map holds the HTML-escaped segment as FolderName and the raw
	 * prefix ending at that segment as FolderPath. Example: \\srv\share\a gives (srv, \\srv),
	 * (share, \\srv\share) and (a, \\srv\share\a). A trailing backslash adds no entry, because the
	 * loop ends once i reaches the length. A path without the leading double backslash yields an
	 * empty list.
	 */
	public static ArrayList<HashMap> getFolderPathVsNameList(String folderPath){
    	final String META = "\\";
    	// Segment scanning starts at index 2, just after the two leading backslashes.
    	final int offset = 2;
    	ArrayList<HashMap> folderMap = new ArrayList<HashMap>();
    	if(folderPath.startsWith("\\\\"))
    	{
			int i=offset,endIndex = folderPath.length(),nextIndex;
			while(i<endIndex)
			{
				nextIndex = folderPath.indexOf(META, i);
				// The last segment has no backslash after it, so it runs to the end of the string.
				if(nextIndex ==-1)
					nextIndex = endIndex;
				HashMap map = new HashMap();
				map.put("FolderName",CommonUtil.htmlEscape(folderPath.substring(i, nextIndex)));// folder name
				map.put("FolderPath", folderPath.substring(0, nextIndex));// folder path
				folderMap.add(map);
				i = nextIndex+1;
			}
    	}
    	return folderMap;
    }

   /**
    * Resolves a UNC share path to the server's drive share path. The server (first segment) and
    * share (second segment) are passed to ADHandler.getShareFolderInfo, and the share's localPath
    * is rewritten. Only the server and share segments of folderPath are used, so deeper segments
    * do not appear in the result. It returns null when the local path has no drive colon at index
    * 1 or when the lookup throws. Exceptions are printed, not rethrown.
    */
   public static String getRemoteLocalPath(String folderPath, String domainName,Long loginId)
   {
    	String shareRemoteLocalPath = null;
    	try{
    		String serverName = getServerForFolder(folderPath);
    		Properties shareProp = ADHandler.getShareFolderInfo(serverName,getShareNameForFolder(folderPath),domainName, loginId);
    		String localPath = (String) shareProp.get("localPath");
    		// index is the position of the drive colon and index2 where the text ClusterStorage
    		// starts. For C:\ClusterStorage\Volume1 they are 1 and 3, because C:\ takes three
    		// characters.
    		int index=localPath.indexOf(":");
    		int index2=localPath.indexOf("ClusterStorage");
    		// A local path like "D:\dir" maps to the administrative share "\\server\d$\dir"
    		if (index==1){
             shareRemoteLocalPath = "\\\\" + serverName+"\\"+localPath.substring(0,1).toLowerCase()+"$"+localPath.substring(2);
    		}
            // Cluster volume form. The 17 characters of X:\ClusterStorage are cut off and the
            // rest, starting at its backslash, follows \\server\ClusterStorage$. Example:
            // C:\ClusterStorage\Volume1\x on node1 gives \\node1\ClusterStorage$\Volume1\x. This
            // form replaces the drive share form only when ADHandler.belongsToClusterSharedVolume
            // accepts it.
            if(index==1 && index2 == 3){
            	String csvRemoteLocalPath = "\\\\" + serverName+"\\ClusterStorage"+"$"+localPath.substring(17);
            	boolean isCsvShare = ADHandler.belongsToClusterSharedVolume(domainName ,loginId, csvRemoteLocalPath);
            	if(isCsvShare){
            		shareRemoteLocalPath = csvRemoteLocalPath;
            	}
            }
            System.out.println("remote localpath : "+shareRemoteLocalPath);
    	}catch (LocalizedException e) {
    			System.out.println("Error While Fetching remote Local Path:"+e.getMessage());
		}catch (Exception e) {
    		e.printStackTrace();
    	}
    	return shareRemoteLocalPath;
    }
    /**
     * Same lookup as the two-argument form, with no preloaded file server DataObject for
     * ManageFileServerList to use.
     */
    public static String getDomainForFolder(String folderPath) {
    	return getDomainForFolder(folderPath, null);
    }
    /**
     * Maps a UNC path to its domain. The first path segment is looked up as a configured file
     * server through ManageFileServerList, with fileServerDO passed on unchanged. When the path
     * has no server segment, or that lookup returns an empty string, DomainUtil's default domain
     * is returned instead. Example: \\fs1\share gives the domain recorded for fs1, or the default
     * domain if fs1 has none.
     */
    public static String getDomainForFolder(String folderPath, DataObject fileServerDO) {
    	String domainName = "";
    	String serverName = getServerForFolder(folderPath);
    	if (!serverName.equals("")) {
    		domainName = ManageFileServerList.getDomainForFileServer(serverName, fileServerDO);
    	}
    	if (domainName.equals("")) {
    		domainName = DomainUtil.getDefaultDomain();
    	}
    	return domainName;
    }
    
    /**
     * Returns the first UNC segment. Null, empty, a bare double backslash or a non-UNC path give
     * an empty string, because getSplittedFolderPath returns an empty list for those.
     */
    public static String getServerForFolder(String folderPath) {
    	String serverName = "";
    	ArrayList<String> folderPathSplitted = getSplittedFolderPath(folderPath);
    	if (folderPathSplitted.size() > 0) {
    		serverName = folderPathSplitted.get(0);
    	}
    	return serverName;
    }
    
    /**
     * Splits a UNC path into the segments after its leading double backslash, after removing one
     * trailing backslash. Example: \\srv\share\dir\ becomes [srv, share, dir]. Null, empty, the
     * bare double backslash and any path not starting with two backslashes give an empty list, so
     * callers test the size before indexing.
     */
    public static ArrayList<String> getSplittedFolderPath(String folderPath) {
    	ArrayList<String> folderPathSplitted = new ArrayList<String>();
    	if (folderPath != null && !folderPath.equals("") && !folderPath.equals("\\\\")) {
    		if (folderPath.endsWith("\\")) {
    			folderPath = folderPath.substring(0, (folderPath.length()-1));
    		}
    		if (folderPath.startsWith("\\\\")) {
	    		String str = folderPath.substring(2);
	    		// The regex of two escaped backslashes matches one literal backslash, so split
	    		// breaks the text at every separator.
	    		String[] arr = str.split("\\\\");
	    		for(int i=0;i<arr.length;i++){
	    			folderPathSplitted.add(arr[i]);
	    		}
    		}
    	}
    	return folderPathSplitted;
	}
    
    /**
     * Replaces the first segment of folderProp's FOLDER_PATH with serverName, resolves that path
     * through getRemoteLocalPath and stores the result as LOCAL_PATH. Example: FOLDER_PATH
     * \\alias\share\dir with serverName node1 is resolved as \\node1\share\dir. When resolution
     * returns null, Properties, like any Hashtable, rejects the null value. The caught exception
     * is then printed and LOCAL_PATH stays unset. A missing FOLDER_PATH is handled the same way.
     */
    public static void getServerLocalPath(String  serverName, Properties folderProp, String domainName, Long loginId)
    {
    	try{
    	ArrayList<String> folderPathSplitted = getSplittedFolderPath(folderProp.get("FOLDER_PATH").toString());
	    String serverLocalPath = "\\\\" + serverName;
	    // The loop starts at 1 so that serverName takes the place of the original server segment.
	    for(int i=1;i<folderPathSplitted.size();i++)
	    {
	    	serverLocalPath = serverLocalPath + "\\" + folderPathSplitted.get(i);
	    }
	    System.out.println("serverLocalPath :"+serverLocalPath);
	    String shareRemoteLocalPath=getRemoteLocalPath(serverLocalPath, domainName,loginId);
	    folderProp.put("LOCAL_PATH",shareRemoteLocalPath);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
	/**
	 * Second UNC segment, which is the share name, or an empty string when the path has fewer than
	 * two segments.
	 */
	private static String getShareNameForFolder(String folderPath) {
		String shareName = "";
    	ArrayList<String> folderPathSplitted = getSplittedFolderPath(folderPath);
    	if (folderPathSplitted.size() > 1) {
    		shareName = folderPathSplitted.get(1);
    	}
    	return shareName;
	}

	/**
	 * Classifies a UNC path by its number of segments: one is SERVER, two is SHARE, three or more
	 * is FOLDER, and zero is INVALID (null, empty, bare or non-UNC input). Example:
	 * \\srv\share\a\b has four segments and gives FOLDER.
	 */
	public static String getFolderType(String folderPath) {
		String type = "INVALID";
    	ArrayList<String> folderPathSplitted = getSplittedFolderPath(folderPath);
    	if(folderPathSplitted.size() > 2) {
    		type = "FOLDER";
    	} else if(folderPathSplitted.size() == 2) {
    		type = "SHARE";
    	} else if(folderPathSplitted.size() == 1) {
    		type = "SERVER";
    	}
    	return type;
	}

	/**
	 * Chooses the popup settings for browsing the level below folderPath: the result type, the
	 * table that lists rows, the image column and the client view module. Popup id 89 also
	 * collects the auth object's domains for which HelpdeskUtil.isAuthorized allows action 1915.
	 * For other popups, showOnlyDomainComputers in the custom params limits the list to the
	 * request's own domain. Errors in either lookup are printed and the defaults stay in place.
	 * Example: \\srv gives SHARE with ShareResult_<session>, and \\srv\share gives FOLDER with
	 * FolderResult_<session>.
	 */
	public static Properties getFolderTypeProp(String folderPath, PopupReqParams reqParams) {
		Properties prop = new Properties();
		String resultType = "SERVER";
		String resultTableName = "ADSMFileServers";
		String imageColumn = "OBJECT_CLASS";
		String cvModule = "FileServerPopup";
		ArrayList authOUList = new ArrayList();
		String paramsResultType = null;
		Long popupId=null;
		ArrayList domainList = new ArrayList();
		try{
			popupId = reqParams.getPopupId();
			String customParam = reqParams.getCustomParams();
			// Starting from an empty JSON object means optBoolean falls back to false when no
			// custom params were sent.
			JSONObject customParams = new JSONObject("{}");
			if(customParam != null && !customParam.isEmpty()) {
				customParams = new JSONObject(reqParams.getCustomParams());
			}
			boolean showOnlyDomainComputers = customParams.optBoolean("showOnlyDomainComputers",false);
			if(popupId!=null && popupId.equals(89L)){
				ADMPAuthObject authObject = reqParams.getAuthObject();
				if(authObject != null) {
					ArrayList list = authObject.getDomainNameList();
					if(list!=null && !list.isEmpty()){
						 list = (ArrayList) list.clone();
						Iterator itr =  list.iterator();
						while(itr.hasNext()){
							String domain = (String) itr.next();
							if(HelpdeskUtil.isAuthorized(authObject,domain,1915L)){
								domainList.add(domain);
							}
						}
					}
				}
					
			}
			else if(showOnlyDomainComputers){
				// The request's domain value is treated as a naming context and converted by
				// DomainUtil.getDomainName. An empty value adds no domain.
				String defaultNamingContext = reqParams.getDomainName();
				if(!defaultNamingContext.equals("")){
					domainList.add(DomainUtil.getDomainName(defaultNamingContext));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
            // The optional requestType input lets the server level list computers from
            // ADSMComputerGeneralDetails in place of the ADSMFileServers table.
            if(reqParams.getInputParamsMap().has("requestType")){
				paramsResultType=(String)reqParams.getInputParamsMap().get("requestType");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
    	// A null, empty or bare "\\" path means the popup lists servers. The empty test compares
    	// content, so an empty string built elsewhere is treated the same.
    	if(folderPath == null || folderPath.equals("") || folderPath.equals("\\\\")){
    		resultType = "SERVER";
    	}else{
    		if(folderPath.endsWith("\\")){
    			folderPath = folderPath.substring(0, (folderPath.length()-2));
    		}
    		// Here a path without the leading double backslash counts as a folder, whereas
    		// getFolderType calls it INVALID.
    		if(!folderPath.startsWith("\\\\")) {
    			resultType = "FOLDER";
    		} else {
		    	String str = folderPath.substring(2);
		    	String[] arr = str.split("\\\\");
		    	// A single segment after the double backslash (just a server) gives SHARE, so its
		    	// shares are listed. A share or anything deeper gives FOLDER.
		    	if(arr.length > 1){
		    		resultType = "FOLDER";
		    	} else{
		    		resultType = "SHARE";
		    	}
    		}
    	}
    	prop.put("resultType", resultType);
    	if(resultType.equalsIgnoreCase("SERVER")) {
    		resultTableName = "ADSMFileServers";
    		imageColumn = "OBJECT_CLASS";
    		cvModule = "FileServerPopup";
    		// Only the server level carries the request's authorized OU list. Share and folder
    		// levels keep the empty list created above.
    		authOUList = reqParams.getAuthOUList();
    		if(paramsResultType!=null && paramsResultType.equalsIgnoreCase("computer")){
    			resultTableName = "ADSMComputerGeneralDetails";
    			cvModule = "ReportFoldersPopup";
    		}
    	} else if(resultType.equalsIgnoreCase("SHARE")) {
    		// Share and folder rows come from tables whose names end with the session id, so each
    		// session reads its own result table.
    		resultTableName = "ShareResult_" + reqParams.getSessionId();
    		imageColumn = "FOLDER_TYPE";
    		cvModule = "ShareSelection";
    	} else{
    		resultTableName = "FolderResult_" + reqParams.getSessionId();
    		imageColumn = "FOLDER_TYPE";
    		cvModule = "FolderSelection";
    	}
    	prop.put("resultTableName", resultTableName);
    	prop.put("imageColumn", imageColumn);
    	prop.put("cvModule", cvModule);
    	prop.put("authOUList", authOUList);
    	prop.put("fileServerType", "server");
    	// domainList is added only when it is non-empty, so an absent key means no domain was
    	// collected.
    	if(domainList!=null && domainList.size()>0){
    		prop.put("domainList", domainList);
    	}

    	return prop;
	}

	/**
	 * DFS version of getFolderTypeProp. A null, empty or bare double backslash path, or the domain
	 * root \\domain with or without a trailing backslash (case ignored), gives SERVER and lists
	 * ADSMConfiguredDFSNamespaces. Any other path gives FOLDER and lists the per-session
	 * DFSTargetResult table. Example with domainName corp.local: \\CORP.LOCAL\ gives SERVER, and
	 * \\corp.local\ns gives FOLDER. authOUList is left empty on every path.
	 */
	public static Properties getDFSFolderTypeProp(String folderPath, String domainName, PopupReqParams reqParams) {
		Properties prop = new Properties();
		String resultType = "FOLDER";
		String resultTableName = "ADSMConfiguredDFSNamespaces";
		String imageColumn = "OBJECT_CLASS";
		String cvModule = "FileServerPopup";
		ArrayList authOUList = new ArrayList();
    	if(folderPath == null || folderPath.equals("") || folderPath.equals("\\\\") || folderPath.equalsIgnoreCase("\\\\"+domainName) || folderPath.equalsIgnoreCase("\\\\"+domainName+"\\")){
    		resultType = "SERVER";
    	}
    	if(!resultType.equalsIgnoreCase("SERVER")) {
    		resultTableName = "DFSTargetResult_" + reqParams.getSessionId();
    		imageColumn = "FOLDER_TYPE";
    		cvModule = "FolderSelection";
    	}
    	prop.put("resultType", resultType);
    	prop.put("resultTableName", resultTableName);
    	prop.put("imageColumn", imageColumn);
    	prop.put("cvModule", cvModule);
    	prop.put("authOUList", authOUList);
    	prop.put("fileServerType", "dfsNamespace");
    	return prop;
		
	}

	/**
	 * True only when status has the same long value as TASK_SUCCESS. status must not be null,
	 * because it is unboxed.
	 */
	public static Boolean isSuccess(Long status) {
		Boolean isSuccess = false;
		if(status.longValue() == TASK_SUCCESS.longValue()) {
			isSuccess = true;
		}
		return isSuccess;
	}
	
	/**
	 * Turns a stored task status into a localized message. For a running task, the live
	 * StatusUpdater for generationId is fetched from FileServerTaskManager and its current task
	 * code is translated. When no updater exists, the unexpected_end text is returned. Success,
	 * error and not-licensed statuses have fixed texts, and any other status keeps the started
	 * text.
	 */
	public static String getStatus(AdventNetResourceBundle rb, Long generationId, Long status) {
		String statusMessage = rb.getString("admp.mgmt.fileserver.perm_mgmt.statusmsg.started");
		if(status.longValue() == TASK_RUNNING.longValue()) {
			StatusUpdater statusUpdater = FileServerTaskManager.getInstance().getTaskStatus(generationId);
			if(statusUpdater == null) {
				statusMessage = rb.getString("admp.mgmt.fileserver.perm_mgmt.statusmsg.unexpected_end");
			} else {
				statusMessage = getStatusMessage(rb,statusUpdater.getCurrentTaskCode());
			}
		} else if(status.longValue() == TASK_SUCCESS.longValue()) {
			statusMessage = rb.getString("admp.mgmt.fileserver.perm_mgmt.statusmsg.task_completed");
		} else if(status.longValue() == TASK_COMPLETED_ERROR.longValue()) {
			statusMessage = rb.getString("admp.mgmt.fileserver.perm_mgmt.statusmsg.task_completed_error");
		} else if(status.longValue() == TASK_NOT_LICENSED.longValue()) {
			statusMessage = rb.getString("client.csv.CSVGroupListener.this_module_is_not_licensed");
		}
		return statusMessage;
	}

	/**
	 * Only TASK_SCHEDULED and TASK_COMPLETED get their own text. Every other task code reads as in
	 * progress.
	 */
	private static String getStatusMessage(AdventNetResourceBundle rb, int currentTaskCode) {
		String message = rb.getString("admp.mgmt.fileserver.perm_mgmt.statusmsg.task_in_progress");
		if(currentTaskCode == StatusUpdater.TASKCODE.TASK_SCHEDULED.getValue()) {
			message = rb.getString("admp.mgmt.fileserver.perm_mgmt.statusmsg.task_scheduled");
		} else if(currentTaskCode == StatusUpdater.TASKCODE.TASK_COMPLETED.getValue() ) {
			message = rb.getString("admp.mgmt.fileserver.perm_mgmt.statusmsg.task_completed");
		}
		return message;
	}

	/**
	 * Builds a column id to display value map for one result row. For each entry of columnList,
	 * its COLUMN_NAME selects the value in prop. The MESSAGE column is the exception: its text
	 * comes from FileServerMgmtErrorHandler for the row's ERROR_CODE, which must then be a numeric
	 * string or Long.valueOf throws. A missing value, or a missing error text, is shown as a dash.
	 */
	public static Properties getUIProp(Properties prop, ArrayList columnList) {
		Properties uiProp = new Properties();
		for(int i=0; i<columnList.size(); i++) {
			HashMap details = (HashMap)columnList.get(i);
			String columnName = (String)details.get("COLUMN_NAME");
			String value = (String)prop.get(columnName);
        	if(columnName.equals("MESSAGE")) {
        		Long errorCode = Long.valueOf((String)prop.get("ERROR_CODE"));
        		value = FileServerMgmtErrorHandler.getErrorMessage(errorCode);
        	}
        	if(value == null) {
        		value = "-";
        	}
        	Integer columnId = (Integer)details.get("COLUMN_ID");
        	uiProp.put(columnId, value);
		}
		return uiProp;
	}
	
	/**
	 * Finds the ADMPReportsCVCData row for a generation id and returns its CVC_DATA_ID and
	 * REPORT_ID. Only the first matching row is read. The map stays empty when no row exists or
	 * the query fails.
	 */
	public static HashMap getMgmtDetails(Long generationId) {
		HashMap mgmtDetails = new HashMap();
		DataObject dataObj = null;
		Long ret = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("ADMPReportsCVCData","GENERATION_ID"), generationId, 0);
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADMPReportsCVCData"));
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("ADMPReportsCVCData", "*"));
			dataObj = CommonUtil.getPersistence().get(sq);
			if( !dataObj.isEmpty()){
				Row row = dataObj.getFirstRow("ADMPReportsCVCData");
				mgmtDetails.put("CVC_DATA_ID", row.get("CVC_DATA_ID"));
				mgmtDetails.put("REPORT_ID", row.get("REPORT_ID"));				
			   }
			}catch(Exception e){
				e.printStackTrace();
			}
		return mgmtDetails;
	}
	
	/**
	 * Reads the folder's permission entries and nests them as sid, then appliesToVal, then
	 * aceTypeVal, then the lower-cased isInherited text. The read keeps inherited entries separate
	 * from explicit ones and keeps unauthorized masks. This is the folderPermissions shape that
	 * getCombinedPermissionList expects. A later entry with the same four keys replaces an earlier
	 * one at the innermost level.
	 */
	public static Hashtable<String, Hashtable<Long, Hashtable<Long, Hashtable<String, Properties>>>> getUserBasedFolderPermissions(HttpServletRequest request, String folderPath, Long loginId, AdventNetResourceBundle rb, boolean includeInherited, String permObjectType) {
		Hashtable<String, Hashtable<Long, Hashtable<Long, Hashtable<String, Properties>>>> userPermissions = new Hashtable<String, Hashtable<Long, Hashtable<Long, Hashtable<String, Properties>>>>();
    	ArrayList<Properties> permissionProps = FileServerMgmtUtil.getFolderPermissions(request, folderPath, loginId, rb, includeInherited, permObjectType,true,false);
    	for(Properties permissionProp : permissionProps) {
    		String sid = (String) permissionProp.get("sid");
    		Long inheritType = (Long) permissionProp.get("appliesToVal");
    		Long aceType = (Long) permissionProp.get("aceTypeVal");
    		// isInherited holds the localized inherited_true or inherited_false text. Lower-casing
    		// it matches the lower-cased lookups in getCombinedPermissionList.
    		String isInheritedStr = ((String) permissionProp.get("isInherited")).toLowerCase();
    		Hashtable<Long, Hashtable<Long, Hashtable<String, Properties>>> inheritTypeList = new Hashtable<Long, Hashtable<Long, Hashtable<String, Properties>>>();
    		Hashtable<Long, Hashtable<String, Properties>> aceTypeList = new Hashtable<Long, Hashtable<String, Properties>>();
    		Hashtable<String, Properties> isInheritedHash = new Hashtable<String, Properties>();
    		// Existing inner tables are reused so entries under a sid that differ in any key are
    		// merged rather than dropped. The innermost table is stored under the ACE type and
    		// keyed by the isInherited flag, so the reuse lookup at this level uses the ACE type.
    		if(userPermissions.get(sid) != null) {
    			inheritTypeList = userPermissions.get(sid);
    			if(inheritTypeList.get(inheritType) != null) {
    				aceTypeList = inheritTypeList.get(inheritType);
    				if(aceTypeList.get(aceType) != null) {
    					isInheritedHash = aceTypeList.get(aceType);
    				}
    			}
    		}
    		isInheritedHash.put(isInheritedStr, permissionProp);
    		aceTypeList.put(aceType, isInheritedHash);
    		inheritTypeList.put(inheritType, aceTypeList);
    		userPermissions.put(sid, inheritTypeList);
    	}
    	return userPermissions;
	}
	
	/*
	 * Reads the permissions of the folder, using the auth object stored in the request's session.
	 */
	public static ArrayList<Properties> getFolderPermissions(HttpServletRequest request, String folderPath, Long loginId, AdventNetResourceBundle rb, boolean includeInherited, String permObjectType, Boolean isHandleInherited, Boolean removeUnAuthorized) {
		ADMPAuthObject authObject = null;
		// Without a request the auth object stays null. The overload below then skips SID
		// resolution and unauthorized mask removal.
		if(request != null) {
			HttpSession session = request.getSession();
			authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
		}
		return FileServerMgmtUtil.getFolderPermissions(authObject, folderPath, loginId, rb, includeInherited, permObjectType, isHandleInherited, removeUnAuthorized);
	}


	/**
	 * Method to get permissions of the given folder
	 * @param authObject The auth object, may be null
	 * @param folderPath The folder path
	 * @param loginId Login Id
	 * @param rb The resource bundle
	 * @param includeInherited Whether to include inherited permissions or not
	 * @param permObjectType Permission object type FOLDER or SHARE
	 * @param isHandleInherited [true , false] whether the inherited flag must also match when merging entries
	 * @param removeUnAuthorized [true,false] whether masks not authorized for the auth object should be removed
	 * @return The permission details
	 */
	public static ArrayList<Properties> getFolderPermissions(ADMPAuthObject authObject, String folderPath,
			Long loginId, AdventNetResourceBundle rb, boolean includeInherited, String permObjectType, Boolean isHandleInherited, Boolean removeUnAuthorized) {

		ArrayList<Properties> permissionProps = new ArrayList<Properties>();
		// The domain is derived from the path's server and is passed to the ADHandler read and, as
		// a fallback, to getSidDetails.
		String domainName = getDomainForFolder(folderPath);

		try {
			ArrayList<Properties> permProps;

			// Share ACLs and NTFS folder ACLs are read by different ADHandler calls. Any
			// permObjectType other than share reads the folder ACL.
			if (permObjectType.equalsIgnoreCase("share")) {
				permProps = ADHandler.getSharePermissions(domainName, loginId, folderPath);
			} else {
				permProps = ADHandler.getFolderPermissions(domainName, loginId, folderPath);
			}
			
			// A null or empty read returns the empty list before the mask and inherit type lists
			// are loaded.
			if (permProps == null || permProps.isEmpty()) {
				return permissionProps;
			}
			// These lists map the localized names in each raw entry back to numbers: the basic
			// mask list, the advanced mask list and the inherit type list.
			ArrayList accessMaskMapList = FileServerMgmtHandler.getAccessMaskList(permObjectType);
			ArrayList advancedAccessMaskMapList = FileServerMgmtHandler.getAccessMaskList(permObjectType, true);
			ArrayList inheritTypeList = FileServerMgmtHandler.getInheritTypeList(permObjectType);
			Hashtable<String, Properties> sidPropHash = null;
			// SIDs are resolved only when an auth object is known. Without one, objectType and
			// domainName are stored as empty strings and the trustee stays as read.
			if (authObject != null) {
				sidPropHash = getSidDetails(authObject, permProps, domainName);// No I18N
			}
			for (Properties prop : permProps) {

				String sid = (String) prop.get("sid"); //No I18N
				// Raw fields hold resource keys, so inheritedAce is localized first and then
				// compared with the localized inherited_true text.
				String inheritedAce = rb.getString((String) prop.get("inheritedAce")); //No I18N

				// With includeInherited false, inherited entries are skipped before merging, so
				// none of their masks reach the result.
				if(includeInherited == false && inheritedAce.equalsIgnoreCase(rb.getString("admp.native.reports.ntfs_reports.permissions.inherited_true"))) {
					continue;
				}

				boolean isNewEntry = false;
				Properties permissionProp = new Properties();
				String permsn = (String) prop.get("permission"); //No I18N
				String trustee = (String) prop.get("trustee"); //No I18N
				// When the trustee is only the SID string and the SID lookup supplied a
				// DISPLAY_NAME, that name is shown instead, escaped for script and for HTML.
				if (sid.equalsIgnoreCase(trustee) && sidPropHash != null && sidPropHash.get(sid).get("DISPLAY_NAME") != null) {
					trustee = (String) sidPropHash.get(sid).get("DISPLAY_NAME"); //No I18N
					trustee = EscapeUtil.htmlEscape(EscapeUtil.scriptEscape(trustee));
				}
				String appliesTo = rb.getString((String) prop.get("appliesTo"));
				// appliesToVal is the INHERIT_TYPE_FLAG of the inherit type whose localized
				// APPLIES_TO_STRING equals the entry's, or -1 when none matches.
				Long appliesToVal = getPermissionVals(inheritTypeList, (String) prop.get("appliesTo"), "APPLIES_TO_STRING", "INHERIT_TYPE_FLAG", rb); //No I18N
				String aceType = rb.getString((String) prop.get("aceType"));
				// Only text equal to the localized allow text, ignoring case, gives 0. Anything
				// else gives 1, not only the deny text.
				Long aceTypeVal = (aceType.equalsIgnoreCase(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type.allow"))) ? 0L : 1L;//1 for DENY
				

				permissionProp.put("sid", sid); //NO I18N
				permissionProp.put("trustee", trustee); //NO I18N
				permissionProp.put("appliesTo", appliesTo); //NO I18N
				permissionProp.put("appliesToVal", appliesToVal); //NO I18N
				permissionProp.put("aceType", aceType); //NO I18N
				permissionProp.put("aceTypeVal", aceTypeVal);
				permissionProp.put("isInherited", inheritedAce);//NO I18N

				permissionProp.put("objectType", sidPropHash != null ? sidPropHash.get(sid).get("TYPE_STRING") : "");// No I18N
				permissionProp.put("domainName", sidPropHash != null ? sidPropHash.get(sid).get("DOMAIN_NAME") : "");// No I18N

				// mask values already collected for a matching entry, empty if this entry is new
				ArrayList<Long> permissionVals = getNewPermissionProp(permissionProps, permissionProp, isHandleInherited);//No I18N
				// A non-empty result is the earlier entry's own list, so the masks added below
				// extend that entry in place and this permissionProp is discarded.
				if (permissionVals.isEmpty()) {
					isNewEntry = true;
				}
				if (permObjectType.equalsIgnoreCase("share")) {//No I18N
					// Share entries carry their numeric mask as the string accessMaskVal. A
					// missing value is recorded as -1.
					Long maskVal = Long.valueOf(-1);
					/**
					 * For Shares the mask value comes with the entry itself, so no lookup in the mask lists
					 */
					if (prop.get("accessMaskVal") != null) {// No I18N
						maskVal = Long.valueOf((String) prop.get("accessMaskVal"));// No I18N
					}
					if (!permissionVals.contains(maskVal)) {
						permissionVals.add(maskVal);
					}
					permissionProp.put("permissionVals", permissionVals);//No I18N
					permissionProp.put("permObjectType", permObjectType);//No I18N
				} else if (permsn.contains("\\")) { //No I18N
					String[] permissions = permsn.split("\\\\");// NO I18N
					for (int i = 0; i < permissions.length; i++) {
						permissions[i] = rb.getString(permissions[i].trim());
					}
					ArrayList<String> permissionsArray = new ArrayList<String>(Arrays.asList(permissions));
					for (String prmsnStr : permissionsArray) {
						Long maskVal = getPermissionVals(accessMaskMapList, prmsnStr, "ACCESS_MASK_STRING", "ACCESS_MASK", rb);//NO I18N
						if(maskVal == -1){
							maskVal = getPermissionVals(advancedAccessMaskMapList, prmsnStr, "ACCESS_MASK_STRING", "ACCESS_MASK", rb);//NO I18N
						}
						if(!permissionVals.contains(maskVal))
						{
							permissionVals.add(maskVal);
						}
					}
					permissionProp.put("permissionVals", permissionVals);//No I18N
				} else {
					// Single-right folder entries use the same basic-then-advanced lookup.
					// permissionVals is stored only when the mask is new to the list; for a merged
					// entry the list already sits in the earlier entry.
					Long maskVal = getPermissionVals(accessMaskMapList, permsn, "ACCESS_MASK_STRING", "ACCESS_MASK", rb);//NO I18N
					if(maskVal == -1){
						maskVal = getPermissionVals(advancedAccessMaskMapList, permsn, "ACCESS_MASK_STRING", "ACCESS_MASK", rb);//NO I18N
					}
					if(!permissionVals.contains(maskVal))
					{
						permissionVals.add(maskVal);
						permissionProp.put("permissionVals", permissionVals);//No I18N
						
					}
					
				}

				// Only the first entry of each merge key is added. Later ones have already
				// extended its list.
				if (isNewEntry) {
					permissionProps.add(permissionProp);
				}
			}
			// Masks are trimmed to the authorized ones only when asked and when an auth object is
			// known. removeUnauthorizedMasks runs updatePermissionVals itself, so
			// updatePermissionProps normalizes masks only when removeUnAuthorized is false. With
			// removeUnAuthorized true and no auth object, the masks stay as read. In every case
			// the display permission list is rebuilt.
			if(removeUnAuthorized && authObject != null){
				removeUnauthorizedMasks(authObject, permissionProps,permObjectType);
			}
			updatePermissionProps(permissionProps, permObjectType, rb, !removeUnAuthorized);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return permissionProps;
	}

	/**
	 * Resolves each raw entry's SID to a domain and object type. A flat domain name that
	 * DomainUtil accepts as valid maps to its domain name. A non-null name that is not a domain
	 * flat name gets an empty domain. SIDs with no flat name, or whose flat name is a domain name
	 * but not a valid one, are gathered for one batch lookup through
	 * UserMgmtUtil.getObjectPropsFromSIDList. A later raw entry for the same SID overwrites an
	 * earlier one.
	 */
	private static Hashtable<String, Properties> getSidDetails(ADMPAuthObject authObject,
			ArrayList<Properties> permProps, String domainName) {
		Hashtable<String, Properties> sidVsDomainHash = new Hashtable<String, Properties>();
		ArrayList<String> sidList = new ArrayList<String>();
		for (Properties prop : permProps) {
			String sid = (String) prop.get("sid"); //NO I18N
			String domainFlatName = (String) prop.get("domainName"); //NO I18N
			String objType = (String) prop.get("objectType"); //NO I18N
			if (domainFlatName != null && DomainUtil.isValidDomainFlatName(authObject, domainFlatName)) {
				String objDomainName = DomainUtil.getDomainNameFromFlatName(authObject, domainFlatName);

				Properties sidProp = new Properties();
				sidProp.put("DOMAIN_NAME", objDomainName);
				sidProp.put("TYPE_STRING", objType);
				sidVsDomainHash.put(sid, sidProp);
			} else if (domainFlatName != null && !DomainUtil.isDomainFlatName(authObject, domainFlatName)) {
				Properties sidProp = new Properties();
				sidProp.put("DOMAIN_NAME", "");
				sidProp.put("TYPE_STRING", objType);
				sidVsDomainHash.put(sid, sidProp);
			} else {
				sidList.add(sid);
			}
		}
		if (!sidList.isEmpty()) {
			// The props built above hold no DISPLAY_NAME, so only this batch lookup can supply the
			// name that getFolderPermissions shows as trustee.
			Hashtable<String, Properties> sidProps = UserMgmtUtil.getObjectPropsFromSIDList(authObject, sidList);
			sidVsDomainHash.putAll(sidProps);
			// These defaults are written after putAll only for SIDs the lookup did not return,
			// which get the folder's domain and an empty type.
			for (String sid : sidList) {
				if (sidProps.containsKey(sid)) {
					continue;
				}
				Properties sidProp = new Properties();
				sidProp.put("DOMAIN_NAME", domainName);
				sidProp.put("TYPE_STRING", "");
				sidVsDomainHash.put(sid, sidProp);
			}
		}
		return sidVsDomainHash;
	}

	/**
	 * Method to get Permission and Access Mask values
	 *
	 * @param permList        The ArrayList of permissions
	 * @param permission      The Permission string
	 * @param conditionStr    The String value to check
	 * @param requiredStr     The String value required
	 * @param rb The resource bundle
	 * @return permissionVal Permission value, -1 if not found
	 */
	private static Long getPermissionVals(ArrayList permList, String permission, String conditionStr, String requiredStr,
			AdventNetResourceBundle rb) {
		for (int i = 0; i < permList.size(); i++) {
			HashMap accessMaskMap = (HashMap) permList.get(i);
			// Both the given permission and the row's condition string pass through rb.getString
			// before a case-insensitive comparison. The first matching row wins, and -1 means no
			// row matched.
			if (rb.getString(permission).equalsIgnoreCase(rb.getString((String) accessMaskMap.get(conditionStr)))) {
				return (Long) accessMaskMap.get(requiredStr);
			}
		}
		return -1L;
	}

	/**
	 * Method to get Permission from value
	 *
	 * @param permList        The ArrayList of permissions
	 * @param permission      The Permission value
	 * @param conditionStr    The String value to check
	 * @param requiredStr     The String value required
	 * @return The matching permission string, empty if not found
	 */
	public static String getPermissionFromVal(ArrayList permList, Long permission, String conditionStr,
			String requiredStr) {
		// Returns requiredStr of the first row whose conditionStr value equals permission by
		// Long.equals, or an empty string when none does. permission must not be null.
		for (int i = 0; i < permList.size(); i++) {
			HashMap accessMaskMap = (HashMap) permList.get(i);
			Long mapVal = (Long) accessMaskMap.get(conditionStr);
			if (permission.equals(mapVal)) {
				return (String) accessMaskMap.get(requiredStr);
			}
		}
		return "";
	}

	/**
	 * Looks among the entries collected so far for one with the same SID (ignoring case),
	 * appliesToVal and aceTypeVal, and, when isHandleInherited is set, the same isInherited text.
	 * It returns that entry's own permissionVals list, so the caller can extend it. When nothing
	 * matches it returns a fresh empty list, which the caller reads as a new entry.
	 */
	private static ArrayList<Long> getNewPermissionProp(ArrayList<Properties> permissionProps, Properties currentProp, Boolean isHandleInherited) {
		String cSid = (String) currentProp.get("sid"); //No I18N
		Long cAppliesToVal = (Long) currentProp.get("appliesToVal"); //No I18N
		Long cAceTypeVal = (Long) currentProp.get("aceTypeVal"); //No I18N
		String cInheritType = (String) currentProp.get("isInherited"); //No I18N

		for (Properties p : permissionProps) {
			String sid = (String) p.get("sid"); //No I18N
			Long appliesToVal = (Long) p.get("appliesToVal"); //No I18N
			Long aceTypeVal = (Long) p.get("aceTypeVal"); //No I18N
			String inheritType = (String) p.get("isInherited"); //No I18N

			if (sid.equalsIgnoreCase(cSid) && appliesToVal == cAppliesToVal && aceTypeVal == cAceTypeVal) {
				if (isHandleInherited) {
					if (inheritType.equalsIgnoreCase(cInheritType))
						return (ArrayList<Long>) p.get("permissionVals");//No I18N
				} else {
					return (ArrayList<Long>) p.get("permissionVals");//No I18N
				}

			}
		}
		return new ArrayList<Long>();
	}

	/**
	 * Get Access Mask Mapping, The map depends on the permission for given permObjectType
	 * @param permObjectType permObjectType
	 * @param convertHashToJSON if true the hashmap will be converted to JSON data 
	 * @return accessMaskMap
	 */
	public static Map getAccessMaskMapping(String permObjectType, boolean convertHashToJSON) {
		return getAccessMaskMapping(permObjectType, convertHashToJSON, false);
	}

	/**
	 * Get Access Mask Mapping, The map depends on the permission for given permObjectType
	 * @param permObjectType permObjectType
	 * @param convertHashToJSON if true the hashmap will be converted to JSON data 
	 * @param skipAllPermission skipAllPermission 
	 * @return accessMaskMap
	 */
	public static Map getAccessMaskMapping(String permObjectType, boolean convertHashToJSON, boolean skipAllPermission) {

		// Hash to hold the values
		Map accessMaskMap = new Hashtable();
		// on select access mask mapping
		Hashtable<Long, ArrayList<Long>> selectMapping = new Hashtable();
		// on un select access mask mapping
		Hashtable<Long, ArrayList<Long>> unSelectMapping = new Hashtable();

		// The cache returns one map per Boolean advanced flag, each keyed by mask value. Both maps
		// are flattened into the same select and unselect maps, so a mask value found in both
		// keeps whichever map is iterated last.
		Hashtable accesMaskHash = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType);
		Set<Boolean> keys = accesMaskHash.keySet();
		for (Boolean key : keys) {
			HashMap<Long, HashMap> accessMaskList = (HashMap<Long, HashMap>) accesMaskHash.get(key);
			// With skipAllPermission, the -1 row, which getAllPermissionsProps describes as all
			// permissions, is left out of both mappings.
			if(skipAllPermission && accessMaskList.containsKey(-1L)){
				accessMaskList.remove(-1L);
			}
			for (Long accessMaskVal : accessMaskList.keySet()) {
				HashMap accessMask = accessMaskList.get(accessMaskVal);

				selectMapping.put(accessMaskVal, (ArrayList<Long>) accessMask.get("ON_SELECT_ACCESS_MASK"));//No I18N
				unSelectMapping.put(accessMaskVal, (ArrayList<Long>) accessMask.get("ON_UNSELECT_ACCESS_MASK"));//No I18N
			}
		}

		// In the JSON form each map becomes a JSON string whose keys are the mask values written
		// as text.
		if (convertHashToJSON) {
			accessMaskMap.put("onSelect", new JSONObject(selectMapping).toString()); //No I18N
			accessMaskMap.put("onUnSelect", new JSONObject(unSelectMapping).toString()); //No I18N
		} else {
			accessMaskMap.put("onSelect", selectMapping); //No I18N
			accessMaskMap.put("onUnSelect", unSelectMapping); //No I18N
		}
		return accessMaskMap;
	}

	/**
	 * Method to get the selected Permissions details from JSON
	 *
	 * @param jsonObject        The jsonObject containing the permission information
	 * @param permObjectType  Permission object type FOLDER or SHARE
	 * @param rb The resource bundle
	 * @return selectedPermissions Permission details of selected
	 */
	public static Hashtable<String, Hashtable<Long, Hashtable<Long, Properties>>> getPermissionComponentData(
			JSONObject jsonObject, String permObjectType, AdventNetResourceBundle rb) {

		Hashtable<String, Hashtable<Long, Hashtable<Long, Properties>>> selectedPermissions = new Hashtable<String, Hashtable<Long, Hashtable<Long, Properties>>>();
		try {
			Properties permissionProp = null;
			ArrayList inheritTypes = FileServerMgmtHandler.getInheritTypeList(permObjectType);
			// Each PERMISSION_COMPONENT item has an account object shaped as accountType to (sid
			// to trustee), plus inheritFlag, permissionType and accessMask. Only the first key at
			// each account level is read.
			JSONArray jsonArray = (JSONArray) jsonObject.get("PERMISSION_COMPONENT");
			for (int i = 0; i < jsonArray.length(); i++) {
				permissionProp = new Properties();
				JSONObject object = (JSONObject) jsonArray.get(i);
				JSONObject accountJSON = (JSONObject) object.get("account");
				Iterator it2 = accountJSON.keys();
				if (it2.hasNext()) {
					String accountType = (String) it2.next();
					JSONObject valuesJSON = (JSONObject) accountJSON.get(accountType);
					Iterator it3 = valuesJSON.keys();
					if (it3.hasNext()) {
						String sid = (String) it3.next();
						String trustee = (String) valuesJSON.get(sid);
						Long appliesToVal = (Long) object.get("inheritFlag");
						String appliesTo = rb.getString(getPermissionFromVal(inheritTypes, appliesToVal, "INHERIT_TYPE_FLAG", "APPLIES_TO_STRING"));//NO 18N
						Long aceTypeVal = (Long) object.get("permissionType");
						String aceType = rb.getString(getAceTypeString(aceTypeVal));
						Long accessMaskVal = (Long) object.get("accessMask");
						Hashtable<Long, Hashtable<Long, Properties>> inheritTypeList = new Hashtable<Long, Hashtable<Long, Properties>>();
						Hashtable<Long, Properties> aceTypeList = new Hashtable<Long, Properties>();
						// Looks up an entry already built for the same sid, applies-to value and
						// ACE type, so repeated items add their masks to one Properties.
						if (selectedPermissions.get(sid) != null) {
							inheritTypeList = selectedPermissions.get(sid);
							if (inheritTypeList.get(appliesToVal) != null) {
								aceTypeList = inheritTypeList.get(appliesToVal);
								if (aceTypeList.get(aceTypeVal) != null) {
									permissionProp = aceTypeList.get(aceTypeVal);//No I18N
								}
							}
						}
						ArrayList<Long> permissionVals = new ArrayList<Long>();

						// A reused entry already has permissionVals, so only the new mask is
						// appended, even if it is already listed. A fresh entry gets its identity
						// fields and the localized inherited_false text.
						if (permissionProp.get("permissionVals") != null) {
							permissionVals = (ArrayList<Long>) permissionProp.get("permissionVals");//No I18N
							permissionVals.add(accessMaskVal);
						} else {
							permissionProp.put("sid", sid); //NO I18N
							permissionProp.put("trustee", trustee); //NO I18N
							permissionProp.put("appliesToVal", appliesToVal); //NO I18N
							permissionProp.put("appliesTo", appliesTo); //NO I18N
							permissionProp.put("aceTypeVal", aceTypeVal); //No I18N
							permissionProp.put("aceType", aceType); //NO I18N
							permissionVals.add(accessMaskVal);
							permissionProp.put("permissionVals", permissionVals); //No I18N
							permissionProp.put("isInherited",
									rb.getString("admp.native.reports.ntfs_reports.permissions.inherited_false"));
						}
						// Runs after each item, so the entry's permissionVals is replaced by its
						// normalized form and its display list is rebuilt every time a mask is
						// added.
						updatePermissionProps(permissionProp, permObjectType, rb, true);

						aceTypeList.put(aceTypeVal, permissionProp);
						inheritTypeList.put(appliesToVal, aceTypeList);
						selectedPermissions.put(sid, inheritTypeList);
					}
				}
			}
		} catch (Exception e) {
			// A malformed item stops the loop. Entries parsed before it are still returned.
			e.printStackTrace();
		}
		return selectedPermissions;
	}

	/**
	 * Method to combine the folder permissions with the selected permissions
	 *
	 * @param folderPermissions Permission details of selected folder from Folder Permissions component
	 * @param selectedPermissions        Permission details of selected folder from Permissions details component
	 * @param isInherited        whether to include inherited permission of folder
	 * @param removeExisting        whether permission details of selected folder from Permissions component should be removed
	 * @param permObjectType  Permission object type FOLDER or SHARE
	 * @param rb The resource bundle
	 * @return combinedPermissionHash The combined permissions grouped by permission type, ace type and applies to value
	 */
	public static HashMap<Integer, HashMap<Long, HashMap<Long, ArrayList<Properties>>>> getCombinedPermissions(
			Hashtable<String, Hashtable<Long, Hashtable<Long, Hashtable<String, Properties>>>> folderPermissions,
			Hashtable<String, Hashtable<Long, Hashtable<Long, Properties>>> selectedPermissions,
			Boolean isInherited, Boolean removeExisting, String permObjectType, AdventNetResourceBundle rb) {

		/*
		 * combinedPermissionHash contains permissions in below format
		 * HashMap<Integer, HashMap<Long, HashMap<Long, ArrayList<Properties>>>>
		 * Key 1 - PermissionType value
		 * Key 2 - ACETYPE Value
		 * Key 3 - Appliesto value
		 * ArrayList - list of permissions
		 */
		HashMap<Integer, HashMap<Long, HashMap<Long, ArrayList<Properties>>>> combinedPermissionHash = new LinkedHashMap<Integer, HashMap<Long, HashMap<Long, ArrayList<Properties>>>>();
		// Every permission type, ACE type and inherit type bucket is created up front in a fixed
		// order. The loop below then only appends, and callers see empty lists for unused
		// combinations.
		fillBasicsInCombinedPermissions(combinedPermissionHash,permObjectType);

		ArrayList<Properties> combinedPermissionProps = getCombinedPermissionList(folderPermissions,selectedPermissions,isInherited,removeExisting,permObjectType,rb);
		for (Properties props : combinedPermissionProps) {

			Integer permissionType = (Integer) props.get("permissionType"); //No I18N
			Long aceTypeVal = (Long) props.get("aceTypeVal"); //No I18N
			Long appliesToVal = (Long) props.get("appliesToVal"); //No I18N

			// Entries whose keys have no pre-created bucket, such as an appliesToVal of -1 or one
			// that is not in the inherit type cache, are left out of the result.
			if (combinedPermissionHash.get(permissionType) != null) {
				HashMap<Long, HashMap<Long, ArrayList<Properties>>> aceTypeHash = combinedPermissionHash.get(permissionType);
				if (aceTypeHash.get(aceTypeVal) != null) {
					HashMap<Long, ArrayList<Properties>> inheritTypeHash = aceTypeHash.get(aceTypeVal);
					if (inheritTypeHash.get(appliesToVal) != null) {
						ArrayList<Properties> permissionProps = inheritTypeHash.get(appliesToVal);
						permissionProps.add(props);
						inheritTypeHash.put(appliesToVal, permissionProps);
					}
				}
			}
		}
		return combinedPermissionHash;
	}

    /**
     * This Method will return combined list of ACE Permissions as per the selected Permission
     * It compares the given folder permissions and the permissions selected.
     * If the selected permission is not there in the folder then it is of type 'New'.
     * If it is there in the folder then it is of type 'Modified' or 'Existing', depending on whether the resulting masks differ.
     *
     * @param folderPermissions
     * @param selectedPermissions
     * @param isInherited
     * @param removeExisting
     * @param permObjectType
     * @param rb
     * @return
     */
    public static ArrayList<Properties> getCombinedPermissionList(Hashtable<String, Hashtable<Long, Hashtable<Long, Hashtable<String, Properties>>>> folderPermissions, Hashtable<String, Hashtable<Long, Hashtable<Long, Properties>>> selectedPermissions, Boolean isInherited, Boolean removeExisting, String permObjectType, AdventNetResourceBundle rb) {
        // Changes its inputs. Each matched sid, applies-to and ACE type slot in folderPermissions
        // has its inherited and non-inherited entries replaced by empty Properties, so the second
        // loop reports only folder entries that no selection matched. Selected Properties also
        // receive permissionType and permission in place. A folderPermissions map is therefore
        // used up by one call and must be rebuilt before the next.
        ArrayList<Properties> combinedPermissionProps = new ArrayList<Properties>();
        for (String selectedSid : selectedPermissions.keySet()) {
            //If no permission found for the same Sid in folder then all selected permisison should be new
            if (folderPermissions.get(selectedSid) == null) {
                addAllInheritTypeList(selectedPermissions.get(selectedSid), combinedPermissionProps, NEW_PERMISSION);
                continue;
            }
            Hashtable<Long, Hashtable<Long, Properties>> selectedInheritTypeHash = selectedPermissions.get(selectedSid);

            for (Long selectedAppliesToVal : selectedInheritTypeHash.keySet()) {
                //If no permission found for the same Sid in folder then all selected permisison should be new
                if (folderPermissions.get(selectedSid).get(selectedAppliesToVal) == null) {
                    addAllAceTypeList(selectedInheritTypeHash.get(selectedAppliesToVal), combinedPermissionProps, NEW_PERMISSION);
                    continue;
                }
                Hashtable<Long, Properties> selectedAceTypeHash = selectedInheritTypeHash.get(selectedAppliesToVal);

                for (Long selectedAceTypeVal : selectedAceTypeHash.keySet()) {
                    //If no permission found for the same Sid in folder then all selected permisison should be new
                    if (folderPermissions.get(selectedSid).get(selectedAppliesToVal).get(selectedAceTypeVal) == null) {
                        addAllPermissions(selectedAceTypeHash.get(selectedAceTypeVal), combinedPermissionProps, NEW_PERMISSION);
                        continue;
                    }
                    Properties selectedPermissionProps = selectedAceTypeHash.get(selectedAceTypeVal);
                    ArrayList<Long> selectedPermissionVals = (ArrayList<Long>) selectedPermissionProps.get("permissionVals");

                    Hashtable<String, Properties> folderIsInheritedHash = folderPermissions.get(selectedSid).get(selectedAppliesToVal).get(selectedAceTypeVal);
                    //If not inheriting, add the folder's inherited permissions as removed and clear them
                    if (!isInherited && folderIsInheritedHash.get(rb.getString("admp.native.reports.ntfs_reports.permissions.inherited_true").toLowerCase()) != null) {
                        // The key here is the same localized resource string used by the check
                        // above.
                        Properties folderPermProp = folderIsInheritedHash.get(rb.getString("admp.native.reports.ntfs_reports.permissions.inherited_true").toLowerCase());
                        ArrayList<Long> folderPermissionVals = (ArrayList<Long>) folderPermProp.get("permissionVals");
                        // The removed copy carries the inherited masks as display props. The slot
                        // is then emptied, so the merge below treats those masks as absent.
                        ArrayList<Properties> folderPermissionProp = getPropListFromPermVals(folderPermissionVals, permObjectType, rb);
                        folderPermProp.put("permission", folderPermissionProp);
                        folderPermProp.put("permissionType", REMOVED_PERMISSION);
                        combinedPermissionProps.add((Properties) folderPermProp.clone());
                        folderIsInheritedHash.put(rb.getString("admp.native.reports.ntfs_reports.permissions.inherited_true").toLowerCase(), new Properties());//NO I18N
                    }
                    Properties folderPermPropsInherited = folderIsInheritedHash.get(rb.getString("admp.native.reports.ntfs_reports.permissions.inherited_true").toLowerCase());
                    Properties folderPermPropsNonInherited = folderIsInheritedHash.get(rb.getString("admp.native.reports.ntfs_reports.permissions.inherited_false").toLowerCase());

                    // A missing slot, or one emptied above, contributes no masks.
                    ArrayList<Long> folderPermValsInhertied = folderPermPropsInherited != null && folderPermPropsInherited.get("permissionVals") != null ? (ArrayList<Long>) folderPermPropsInherited.get("permissionVals") : new ArrayList<Long>();

                    ArrayList<Long> folderPermValsNonInhertied = folderPermPropsNonInherited != null && folderPermPropsNonInherited.get("permissionVals") != null ? (ArrayList<Long>) folderPermPropsNonInherited.get("permissionVals") : new ArrayList<Long>();

                    // The folder masks are the non-inherited ones first, then the inherited ones
                    // not already listed.
                    ArrayList<Long> folderPermissionVals = new ArrayList<Long>();
                    folderPermissionVals.addAll(folderPermValsNonInhertied);
                    for (Long inheritedMask : folderPermValsInhertied) {
                        if (!folderPermissionVals.contains(inheritedMask)) {
                            folderPermissionVals.add(inheritedMask);
                        }
                    }
                    // The resultant masks are the union of the selected and folder masks,
                    // normalized by updatePermissionVals for this applies-to value.
                    ArrayList<Long> resultantPermissionVals = combinePermissionVals(selectedPermissionVals, folderPermissionVals, permObjectType,selectedAppliesToVal);
                    // An empty folder union counts as NEW. Otherwise both sides are expanded with
                    // their ON_SELECT members, and MODIFIED is returned when the result grants a
                    // mask the folder did not. Example: folder [A] with selection [B], where A
                    // does not imply B, gives MODIFIED; a selection of [A] gives EXISTING.
                    int permissionType = folderPermissionVals.isEmpty() ? NEW_PERMISSION : comparePermissionVals(resultantPermissionVals, folderPermissionVals, permObjectType, rb);
                    selectedPermissionProps.put("permissionType", permissionType);

                    ArrayList<Properties> resultantPermissionProps = getPropListFromPermVals(resultantPermissionVals, permObjectType, rb);
                    selectedPermissionProps.put("permission", resultantPermissionProps);
                    combinedPermissionProps.add(selectedPermissionProps);

                    // Emptying both slots marks this folder entry as used, so the second loop does
                    // not list it again as EXISTING or REMOVED.
                    folderPermissions.get(selectedSid).get(selectedAppliesToVal).get(selectedAceTypeVal).put(rb.getString("admp.native.reports.ntfs_reports.permissions.inherited_true").toLowerCase(), new Properties());
                    folderPermissions.get(selectedSid).get(selectedAppliesToVal).get(selectedAceTypeVal).put(rb.getString("admp.native.reports.ntfs_reports.permissions.inherited_false").toLowerCase(), new Properties());
                }

            }
        }


        // Second loop: each folder entry still non-empty had no matching selection. It stays
        // EXISTING, or becomes REMOVED when it is inherited and inheritance is off, or when it is
        // explicit and removeExisting is set.
        for (String fSid : folderPermissions.keySet()) {
            for (Long fInheritType : folderPermissions.get(fSid).keySet()) {
                for (Long fAceType : folderPermissions.get(fSid).get(fInheritType).keySet()) {
                    for (String fIsInherited : folderPermissions.get(fSid).get(fInheritType).get(fAceType).keySet()) {
                        Properties fProp = folderPermissions.get(fSid).get(fInheritType).get(fAceType).get(fIsInherited);
                        if (fProp == null || fProp.isEmpty()) {
                            continue;
                        }
                        int permissionType = EXISTING_PERMISSION;
                        if ((!isInherited && fIsInherited.equalsIgnoreCase(rb.getString("admp.native.reports.ntfs_reports.permissions.inherited_true"))) || (removeExisting && !fIsInherited.equalsIgnoreCase(rb.getString("admp.native.reports.ntfs_reports.permissions.inherited_true")))) {
                            permissionType = REMOVED_PERMISSION;
                        }
                        // These Properties belong to folderPermissions, so permissionType is
                        // written into the caller's entries as well.
                        addAllPermissions(fProp, combinedPermissionProps, permissionType);

                    }
                }
            }
        }

        return combinedPermissionProps;
    }

    /**
     * Tags and appends every selected entry under every applies-to value, through
     * addAllAceTypeList.
     */
    private static void addAllInheritTypeList(Hashtable<Long, Hashtable<Long, Properties>> selectedInheritTypeHash, ArrayList<Properties> combinedPermissionProps, int permissionType) {
        for (Long selectedAppliesToVal : selectedInheritTypeHash.keySet()) {
            addAllAceTypeList(selectedInheritTypeHash.get(selectedAppliesToVal), combinedPermissionProps, permissionType);
        }

    }

    private static void addAllAceTypeList(Hashtable<Long, Properties> selectedAceTypeHash, ArrayList<Properties> combinedPermissionProps, int permissionType) {
        for (Long selectedAceTypeVal : selectedAceTypeHash.keySet()) {
            addAllPermissions(selectedAceTypeHash.get(selectedAceTypeVal), combinedPermissionProps, permissionType);
        }
    }

    /**
     * Writes permissionType into the given Properties itself, not a copy, and then appends it.
     */
    private static void addAllPermissions(Properties selectedPermissionProp, ArrayList<Properties> combinedPermissionProps, int permissionType) {
        selectedPermissionProp.put("permissionType", permissionType);
        combinedPermissionProps.add(selectedPermissionProp);
    }

    private static void updatePermissionProps(ArrayList<Properties> permission, String permObjectType, AdventNetResourceBundle rb, Boolean isUpdateValsAndFillProps) {
        for (Properties permissionProp : permission) {
            updatePermissionProps(permissionProp, permObjectType, rb, isUpdateValsAndFillProps);
        }
    }

    /**
     * Rebuilds an entry's display list from its permissionVals. With isUpdateValsAndFillProps the
     * masks are first normalized by updatePermissionVals for the entry's appliesToVal. The
     * resulting list is written back as permissionVals. Each mask becomes an ACCESS_MASK and
     * localized ACCESS_MASK_STRING pair from the basic list, or from the advanced list when the
     * basic one lacks it. Every mask must exist in one of the two lists, or reading its string
     * fails.
     */
    private static void updatePermissionProps(Properties permissionProp, String permObjectType, AdventNetResourceBundle rb, Boolean isUpdateValsAndFillProps) {
        //Check if basic permision group, update it or complete Full control
        ArrayList<Long> permissionVals = (ArrayList<Long>) permissionProp.get("permissionVals");
        ArrayList<Long> resultantPermVals = isUpdateValsAndFillProps?updatePermissionVals(permissionVals, (Long)permissionProp.get("appliesToVal"), permObjectType):permissionVals;
        ArrayList<Properties> permission = new ArrayList<Properties>();
        HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, false);
        HashMap<Long, HashMap> advAccesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, true);
        permissionProp.put("permissionVals", resultantPermVals);
        for (Long maskVal : resultantPermVals) {
            HashMap accessMask = accesMaskList.get(maskVal) != null ? accesMaskList.get(maskVal) : advAccesMaskList.get(maskVal);
            String accessMaskStr = (String) accessMask.get("ACCESS_MASK_STRING");
            Properties permProp = new Properties();
            permProp.put("ACCESS_MASK", maskVal);
            permProp.put("ACCESS_MASK_STRING", rb.getString(accessMaskStr));
            // A full control mask replaces the whole display list with just itself and ends the
            // loop, so masks listed after it are not shown.
            if (rb.getString(accessMaskStr).equalsIgnoreCase(rb.getString("admp.ad_mgmt.create_temp.mbox_rights.full_control"))) {
                permission = new ArrayList<Properties>();
                permission.add(permProp);
                break;
            }
            // Properties compare by content, so the same mask and text pair is not listed twice.
            if (!permission.contains(permProp)) {
                permission.add(permProp);
            }
        }
        permissionProp.put("permission", permission);
    }

    /**
     * Reverse lookup from an APPLIES_TO_STRING to its inherit type id in the cache. The string is
     * compared ignoring case without localizing it, and null is returned when none matches.
     */
    public static Long getInheritTypeId(String appliesTo,String permObjectType){
        Long inheritTypeId=null;
        HashMap<Long, HashMap> inheritTypeHash = DomainInfoCache.getInstance().getInheritTypeListFromCache(permObjectType);
        for(Long id:inheritTypeHash.keySet()){
            HashMap hash=inheritTypeHash.get(id);
            String appliesToStr=(String)hash.get("APPLIES_TO_STRING");
            if(appliesToStr.equalsIgnoreCase(appliesTo)){
                inheritTypeId=id;
                break;
            }
        }
        return inheritTypeId;
    }

    /**
     * Normalizes a mask list. Basic masks are kept as given. A basic group is added when all the
     * advanced masks in its ON_SELECT list are present, and those advanced masks then leave the
     * special list. Advanced masks that no kept group implies remain as special masks. Finally
     * removeBasicOnSelectPermVals drops every mask implied by a kept basic group. Example: with
     * group G listing advanced a1 and a2, input [a1, a2, a3] becomes [G, a3]. A null appliesToVal
     * considers every group.
     */
    public static ArrayList<Long> updatePermissionVals(ArrayList<Long> permissionVals,Long appliesToVal,String permObjectType) {
        ArrayList<Long> resultantPermVals = new ArrayList<Long>();
        HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, false);
        resultantPermVals.addAll(removeAdvancedMasks(permissionVals,permObjectType));
        ArrayList<Long> specialPermVals = removeBasicMasks((ArrayList<Long>)permissionVals.clone(),permObjectType);
        boolean callBack = false;
        for (Long maskVal : accesMaskList.keySet()) {
            HashMap accessMask = accesMaskList.get(maskVal);
            ArrayList<Long> onSelectList = removeBasicMasks((ArrayList<Long>)accessMask.get("ON_SELECT_ACCESS_MASK"),permObjectType);
            ArrayList<Long> appliesToList = (ArrayList<Long>)accessMask.get("RELATED_INHERITED_FLAG");
            boolean isBasicAvailable = true;
            Properties permProp = new Properties();
            // With an appliesToVal given, groups whose RELATED_INHERITED_FLAG list lacks it are
            // skipped, even when all their members are present.
            if(appliesToVal!=null && !appliesToList.contains(appliesToVal)){
                continue;
            }
            for (Long mask : onSelectList) {
                if(!permissionVals.contains(mask)){
                    isBasicAvailable=false;
                    break;
                }
            }
            // A group with no advanced members is never added by this step. It survives only if it
            // was in the input.
            if(isBasicAvailable && !onSelectList.isEmpty()){
                if(!resultantPermVals.contains(maskVal)){
                    resultantPermVals.add(maskVal);
                    for (Long mask : onSelectList) {
                        if(specialPermVals.contains(mask)){
                            // remove is given a Long, so it removes by value, not by index.
                            specialPermVals.remove(mask);
                        }
                    }
                }
            }
        }
        
        // Iterating a clone lets specialPermVals shrink inside the loop. A remaining special mask
        // is dropped when the full ON_SELECT list of any kept basic group already contains it.
        for(Long spclMask : (ArrayList<Long>)specialPermVals.clone()){
            for(Long resultMask : resultantPermVals){
                HashMap resultMaskMap=accesMaskList.get(resultMask);
                ArrayList<Long> resultOnSelect=(ArrayList<Long>)resultMaskMap.get("ON_SELECT_ACCESS_MASK");
                if(resultOnSelect.contains(spclMask)){
                    specialPermVals.remove(spclMask);
                }
            }
        }
        resultantPermVals.addAll(specialPermVals);
        removeBasicOnSelectPermVals(resultantPermVals,permObjectType);
        return resultantPermVals;
    }

    /**
     * Removes from permVals, in place, each mask that appears in the ON_SELECT list of a basic
     * group present in permVals. Because a clone is iterated, a group removed this way still
     * removes its own members. Example: if F lists M, and M lists x, then [F, M, x] becomes [F].
     */
    private static void removeBasicOnSelectPermVals(ArrayList<Long> permVals,String permObjectType) {
        HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, false);
        for (Long mask : (ArrayList<Long>) permVals.clone()) {
            if(accesMaskList.get(mask)!=null){
                HashMap accessMask = accesMaskList.get(mask);
                ArrayList<Long> onSelectList = (ArrayList<Long>)accessMask.get("ON_SELECT_ACCESS_MASK");
                for(Long onSelectMask : onSelectList){
                    if(permVals.contains(onSelectMask)){
                        permVals.remove(onSelectMask);
                    }
                }
            }
        }        
    }

    /**
     * Returns the masks of onSelectList that exist in the advanced list, in input order. Basic and
     * unknown masks are dropped.
     */
    public static ArrayList<Long> removeBasicMasks(ArrayList<Long> onSelectList,String permObjectType) {
        ArrayList<Long> newSelectList = new ArrayList<Long>();
        HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, true);
        for(Long mask : onSelectList){
            if(accesMaskList.get(mask)!=null){
                newSelectList.add(mask);
            }
        }
        return newSelectList;
    }

    /**
     * Returns the masks that exist in the basic list, in input order. Advanced and unknown masks
     * are dropped.
     */
    public static ArrayList<Long> removeAdvancedMasks(ArrayList<Long> onSelectList,String permObjectType) {
        ArrayList<Long> newSelectList = new ArrayList<Long>();
        HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, false);
        for(Long mask : onSelectList){
            if(accesMaskList.get(mask)!=null){
                newSelectList.add(mask);
            }
        }
        return newSelectList;
    }

    /**
     * Takes all of permVals1 plus the masks of permVals2 not already present, then normalizes the
     * union with updatePermissionVals for appliesToVal.
     */
    private static ArrayList<Long> combinePermissionVals(ArrayList<Long> permVals1,ArrayList<Long> permVals2,String permObjectType,Long appliesToVal){
        ArrayList<Long> permissionVals = new ArrayList<Long>();
        permissionVals.addAll(permVals1);
        for(Long mask:permVals2){
            if(!permissionVals.contains(mask)){
                permissionVals.add(mask);
            }
        }
        return updatePermissionVals(permissionVals, appliesToVal, permObjectType);
    }

    /**
     * Turns masks into ACCESS_MASK and localized ACCESS_MASK_STRING Properties in input order,
     * using the basic list and then the advanced list. Unlike updatePermissionProps it keeps
     * duplicates and does not collapse to full control. Each mask must exist in one of the two
     * lists.
     */
    public static ArrayList<Properties> getPropListFromPermVals(ArrayList<Long> permVals, String permObjectType, AdventNetResourceBundle rb){
        ArrayList<Properties> permProps = new ArrayList<Properties>();
        HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, false);
        HashMap<Long, HashMap> advAccesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, true);
        for (Long maskVal : permVals) {
            HashMap accessMask = accesMaskList.get(maskVal)!=null ? accesMaskList.get(maskVal) : advAccesMaskList.get(maskVal);
            Properties permProp = new Properties();
            permProp.put("ACCESS_MASK", maskVal);
            permProp.put("ACCESS_MASK_STRING", rb.getString((String) accessMask.get("ACCESS_MASK_STRING")));
            permProps.add(permProp);
        }
        return permProps;
    }

    /**
     * Returns MODIFIED_PERMISSION at the first mask of the expanded resultant list that is missing
     * from the expanded second list, and EXISTING_PERMISSION otherwise. Masks found only in the
     * second list do not change the answer.
     */
    private static int comparePermissionVals(ArrayList<Long> resultantPermVal, ArrayList<Long> selectedPermVals, String permObjectType,AdventNetResourceBundle rb) {
        ArrayList<Long> tempResultantVals = fillWithOnSelectVals(resultantPermVal, permObjectType);
        ArrayList<Long> tempSelectedVals = fillWithOnSelectVals(selectedPermVals, permObjectType);
        for (Long mask : tempResultantVals) {
            if (!tempSelectedVals.contains(mask)) {
                return MODIFIED_PERMISSION;
            }
        }
        return EXISTING_PERMISSION;
    }

    /**
     * Adds each mask's ON_SELECT list, from the basic or advanced cache list, keeping first-seen
     * order and no duplicates. Expansion goes one level deep: added members are not expanded in
     * turn unless they also appear in the input. Example: [G] with G listing a1 and a2 gives [G,
     * a1, a2]. Each input mask must exist in one of the two lists.
     */
    public static ArrayList<Long> fillWithOnSelectVals(ArrayList<Long> selectedPermVals, String permObjectType){
        ArrayList<Long> tempSelectedVals = new ArrayList<Long>();
        HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, false);
        HashMap<Long, HashMap> advAccesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, true);
        for (Long maskVal : selectedPermVals) {
            if(!tempSelectedVals.contains(maskVal)){
                tempSelectedVals.add(maskVal);
            }
            HashMap accessMask = accesMaskList.get(maskVal)!=null ? accesMaskList.get(maskVal) : advAccesMaskList.get(maskVal);
            ArrayList<Long> onSelectList = (ArrayList<Long>) accessMask.get("ON_SELECT_ACCESS_MASK");
            for (Long onSelectMask : onSelectList) {
                if (!tempSelectedVals.contains(onSelectMask)) {
                    tempSelectedVals.add(onSelectMask);
                }
            }
        }
        return tempSelectedVals;
    }

    /**
     * Like fillWithOnSelectVals, but only masks found in the basic list are expanded. Advanced and
     * unknown masks are copied without expansion, so no lookup fails on them.
     */
    public static ArrayList<Long> fillWithBasicOnSelectVals(ArrayList<Long> selectedPermVals, String permObjectType){
        ArrayList<Long> tempSelectedVals = new ArrayList<Long>();
        HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, false);
        for (Long maskVal : selectedPermVals) {
            if(!tempSelectedVals.contains(maskVal)){
                tempSelectedVals.add(maskVal);
            }
            HashMap accessMask = accesMaskList.get(maskVal);
            if(accessMask!=null){
                ArrayList<Long> onSelectList = (ArrayList<Long>) accessMask.get("ON_SELECT_ACCESS_MASK");
                for (Long onSelectMask : onSelectList) {
                    if (!tempSelectedVals.contains(onSelectMask)) {
                        tempSelectedVals.add(onSelectMask);
                    }
                }
            }
        }
        return tempSelectedVals;
    }

    /**
     * Fills the four permission types in the order EXISTING, NEW, MODIFIED, REMOVED. Each gets ACE
     * types 0 then 1, and each of those gets one empty list per inherit type id from the cache, in
     * the cache's key order. LinkedHashMaps keep this insertion order for callers that iterate.
     */
    private static void fillBasicsInCombinedPermissions(HashMap<Integer, HashMap<Long, HashMap<Long, ArrayList<Properties>>>> combinedPermissionHash, String permObjectType){
        Integer[] permissionTypes = new Integer[]{EXISTING_PERMISSION, NEW_PERMISSION, MODIFIED_PERMISSION, REMOVED_PERMISSION};
        Long[] aceTypes = {Long.valueOf(0), Long.valueOf(1)};
        for(int i=0;i<permissionTypes.length;i++){
            HashMap<Long, HashMap<Long,ArrayList<Properties>>> aceTypeMap = new LinkedHashMap<Long, HashMap<Long,ArrayList<Properties>>>();
            for (int j = 0; j <aceTypes.length;j++) {
                HashMap<Long,ArrayList<Properties>> inheritTypeMap = new LinkedHashMap<Long,ArrayList<Properties>>();
                HashMap<Long, HashMap> inheritTypeCache = DomainInfoCache.getInstance().getInheritTypeListFromCache(permObjectType);
                for(Long inheritType : inheritTypeCache.keySet()){
                    inheritTypeMap.put(inheritType, new ArrayList<Properties>());
                }
                aceTypeMap.put(aceTypes[j], inheritTypeMap);
            }
            combinedPermissionHash.put(permissionTypes[i], aceTypeMap);
        }       
    }

    /**
     * Turns a JSON array of objects mapping folder path to folder name into one Properties per
     * key: the name, the HTML-encoded path and the server from the raw path. DOMAIN_NAME is then
     * filled from one batched lookup of the distinct servers, and the server name itself is used
     * when no domain is known. A failure while reading the JSON skips the domain step and returns
     * the folders built so far.
     */
    public static ArrayList<Properties> getSelectedFoldersList(JSONArray jsonArray) {
        ArrayList<Properties> selectedFolders = new ArrayList<Properties>();
        try{
            ArrayList<String> servers = new ArrayList<String>();
            for(int i=0;i<jsonArray.length();i++){
                JSONObject selectedListJSON = (JSONObject) jsonArray.get(i);
                Iterator it = selectedListJSON.keys();
                while(it.hasNext()){
                    Properties folderProp = new Properties();
                    String folderPath = (String) it.next();
                    String folderName = selectedListJSON.getString(folderPath);
                    String serverName = getServerForFolder(folderPath);
                    folderProp.put("FOLDER_NAME", folderName);
                    folderProp.put("FOLDER_PATH", ADMPEncoder.encodeHTML(folderPath));
                    folderProp.put("SERVER_NAME", serverName);
                    if(!servers.contains(serverName)){
                        servers.add(serverName);
                    }
                    selectedFolders.add(folderProp);
                }
            }
            Hashtable serverVsDoamin = ManageFileServerList.getDomainNameForFileServers(servers);
            for(int i=0;i<selectedFolders.size();i++){
                Properties folderProp = selectedFolders.get(i);
                String serverName = (String)folderProp.get("SERVER_NAME");
                String domainName = (String)serverVsDoamin.get(serverName);
                folderProp.put("DOMAIN_NAME", domainName!=null ? domainName : serverName);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return selectedFolders;
    }

    /**
     * Returns the allow resource key for 0 and the deny key for any other value. Callers localize
     * the key.
     */
    public static String getAceTypeString(Long aceTypeVal) {

        return aceTypeVal.longValue() == 0L
                ? "admp.mgmt.fileserver.perm_mgmt.permission_type.allow"
                : "admp.mgmt.fileserver.perm_mgmt.permission_type.deny";
    }

    /*
     * Returns the modification result rows of the given report generation id.
     *
     * @param generationId, Long.
     *
     * @return DataObject with the modification result of this report
     * generation id, or null on failure.
     */
    public static DataObject getFolderModificationResult(Long generationId) {

        try {
            // The result table name comes from FileServerMgmtHandler with a null argument. This
            // query uses CommonUtil.getCachedPersistence, while the other lookups in this class
            // use getPersistence.
            String baseTableName = FileServerMgmtHandler
                    .getModifyFolderResultTableName(null);

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));

            query.addSelectColumn(Column.getColumn(null, "*"));

            Criteria c = new Criteria(Column.getColumn(baseTableName, "REPORT_GENERATION_ID"), generationId, 0);
            query.setCriteria(c);
            return CommonUtil.getCachedPersistence().get(query);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
     * returns the modification Display data of the folder undergone batch
     * processing .
     *
     * @param folderId ,Long folder input id.
     */
    public static HashMap getModificationResults(Long folderId, AdventNetResourceBundle rb, Boolean isAuditReport) {
        // Reads the live tables only, so archiveTime is passed as null and never read.
        return getModificationResults(folderId, rb, isAuditReport, false, null);
    }

    /**
     * Collects the display details of one folder's modification run. Permission rows are grouped
     * by error code under the localized permission label, each check box option goes under its
     * label, and the scan level goes under its label. With fetchArchiveData every table name gets
     * the _archiveTime suffix, and the folder level join is added only if that archived table
     * exists. Audit reports leave out folderName. On failure the map keeps whatever was gathered,
     * and any opened connection is closed in finally.
     */
    public static HashMap getModificationResults(Long folderId, AdventNetResourceBundle rb, Boolean isAuditReport, boolean fetchArchiveData, Long archiveTime) {
        HashMap props = new HashMap();
        String accessMaskTable = null;
        String checkBoxTable = null;
        String configTable = null;
        String folderLevelTable = null;
        String folderSelTable = null;
        String permissionTable = null;
        String baseTableName = null;
        Connection connection = null;
        try {
            baseTableName = FileServerMgmtHandler.getModifyFolderResultTableName(null);
            if (fetchArchiveData) {
                baseTableName = baseTableName + "_" + archiveTime;
            }

            // Archived tables use the live names plus an underscore and archiveTime. Example:
            // archiveTime 123 reads CVCAccessMaskData_123.
            accessMaskTable = fetchArchiveData ? "CVCAccessMaskData_" + archiveTime : "CVCAccessMaskData";
            permissionTable = fetchArchiveData ? "CVCPermissionData_" + archiveTime : "CVCPermissionData";
            folderSelTable = fetchArchiveData ? "CVCFolderSelectionData_" + archiveTime : "CVCFolderSelectionData";
            configTable = fetchArchiveData ? "CVConfigurationData_" + archiveTime : "CVConfigurationData";
            checkBoxTable = fetchArchiveData ? "CVCCheckBoxData_" + archiveTime : "CVCCheckBoxData";
            folderLevelTable = fetchArchiveData ? "CVCFolderLevelData_" + archiveTime : "CVCFolderLevelData";

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));

            // The joins link each result row to its access mask row and that row's ACE row, and
            // link the folder selection row to its configuration, check box and folder level rows.
            // One query then loads everything for the folder.
            Join join1 = new Join(baseTableName, accessMaskTable, new String[]{"CVC_PERMISSION_ID"}, new String[]{"UNIQUE_ID"},
                    1);
            Join join2 = new Join(accessMaskTable, permissionTable, new String[]{"PERM_DATA_ID"}, new String[]{"INPUT_ID"},
                    1);
            Join join3 = new Join(baseTableName, folderSelTable, new String[]{"CVC_FOLDER_ID"}, new String[]{"INPUT_ID"},
                    1);
            Join join4 = new Join(folderSelTable, configTable, new String[]{"CVC_DATA_ID"}, new String[]{"CVC_DATA_ID"},
                    1);
            Join join5 = new Join(configTable, checkBoxTable, new String[]{"CVC_DATA_ID"}, new String[]{"CVC_DATA_ID"},
                    1);
            Join join6 = new Join(configTable, folderLevelTable, new String[]{"CVC_DATA_ID"}, new String[]{"CVC_DATA_ID"},
                    1);

            query.addJoin(join1);
            query.addJoin(join2);
            query.addJoin(join3);
            query.addJoin(join4);
            query.addJoin(join5);

            // Archived data may lack the folder level table
            if (fetchArchiveData) {
                // A connection is opened only to test whether the archived folder level table
                // exists, and the finally block closes it.
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                if (RelationalAPI.getInstance().getDBAdapter().isTablePresentInDB(connection, null, folderLevelTable)) {
                    query.addJoin(join6);
                }
            } else {
                query.addJoin(join6);
            }

            // Select query conditions for folderId
            Criteria c2FolderCVC = new Criteria(Column.getColumn(baseTableName, "CVC_FOLDER_ID"), folderId, 0);
            query.setCriteria(c2FolderCVC);
            query.addSelectColumn(Column.getColumn(null, "*"));

            DataObject dObj = CommonUtil.getPersistence().get(query);

            Properties permProp = null;

            /*
             * Hashtable collects the array list of Properties for each ERROR Code
             *
             */
            Hashtable<Long, ArrayList<Properties>> permHash = new Hashtable<Long, ArrayList<Properties>>();

            Iterator it1 = dObj.getRows(baseTableName);
            if (it1.hasNext()) {
                // The first folder selection row supplies the folder name and FOLDER_TYPE, which
                // picks the folder or share mask lists.
                Row folderDetailsRow = dObj.getRow(folderSelTable);
                String permObjectType = (String) folderDetailsRow.get("FOLDER_TYPE");

                if (!isAuditReport) {
                    props.put("folderName", (String) folderDetailsRow.get("FOLDER_NAME"));
                }

                ArrayList accessMaskMapList = FileServerMgmtHandler.getAccessMaskList(permObjectType);
                ArrayList advancedAccessMaskMapList = FileServerMgmtHandler.getAccessMaskList(permObjectType, Boolean.TRUE);
                ArrayList inheritTypes = FileServerMgmtHandler.getInheritTypeList(permObjectType);

                Iterator it2 = dObj.getRows(baseTableName, c2FolderCVC);

                while (it2.hasNext()) {

                    permProp = new Properties();
                    Row r3 = (Row) it2.next();

                    Long errorCode = (Long) r3.get("ERROR_CODE");

                    // Rows are grouped by ERROR_CODE, so the caller sees which permissions failed
                    // with which error.
                    ArrayList<Properties> permPropArray = permHash.get(errorCode) != null ? permHash.get(errorCode)
                            : new ArrayList<Properties>();

                    // Set exception message for the modify folder report
                    String errorMsg = rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode));

                    Long permId = (Long) r3.get("CVC_PERMISSION_ID");
                    // A result row's CVC_PERMISSION_ID is the UNIQUE_ID of its access mask row.
                    // That row's PERM_DATA_ID in turn points to the ACE row that holds the
                    // account, ACE type and inherit flag.
                    Criteria c3 = new Criteria(Column.getColumn(accessMaskTable, "UNIQUE_ID"), permId, 0);
                    Row r4 = dObj.getRow(accessMaskTable, c3);

                    if (r4 != null) {
                        Long aceId = (Long) r4.get("PERM_DATA_ID");

                        Long permVal = (Long) r4.get("ACCESS_MASK");
                        String permStr = "";
                        // -1 has its own all permissions label. Other masks are looked up in the
                        // basic list and then the advanced list.
                        if (permVal.equals(-1L)) {
                            permStr = rb.getString("admp.mgmt.fileserver.perm_mgmt.remove_perm.all_permission");
                        } else {
                            permStr = getPermissionFromVal(accessMaskMapList, permVal, "ACCESS_MASK", "ACCESS_MASK_STRING");
                            if (permStr.equals("")) {
                                permStr = getPermissionFromVal(advancedAccessMaskMapList, permVal, "ACCESS_MASK", "ACCESS_MASK_STRING");
                            }
                        }

                        Criteria c4 = new Criteria(Column.getColumn(permissionTable, "INPUT_ID"), aceId, 0);
                        Row r5 = dObj.getRow(permissionTable, c4);

                        if (r5 != null) {
                            String account = (String) r5.get("ACCOUNT_NAME");
                            Long aceTypeVal = (Long) r5.get("ACE_TYPE");
                            String aceType = rb.getString(getAceTypeString(aceTypeVal));

                            permProp.put("ACCOUNT_NAME", account);
                            permProp.put("PERMISSION", rb.getString(permStr));
                            permProp.put("ACE_TYPE", aceType);
                            permProp.put("ERROR_MESSAGE", errorMsg);
                            Long appliesToVal = (Long) r5.get("INHERIT_TYPE_FLAG");
                            if (appliesToVal != null) {
                                String appliesTo = rb
                                        .getString(getPermissionFromVal(inheritTypes, appliesToVal, "INHERIT_TYPE_FLAG", "APPLIES_TO_STRING"));
                                if (!appliesTo.isEmpty()) {
                                    permProp.put("APPLIES_TO", appliesTo);
                                }
                            }
                            permPropArray.add(permProp);
                            permHash.put(errorCode, permPropArray);
                        }
                    }
                }
            }
            if (!permHash.isEmpty()) {
                props.put(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission"), permHash);
            }

            // Check box and folder level rows come from the same joined result. If several rows
            // share a label, the last one read wins.
            Iterator it3 = dObj.getRows(checkBoxTable);
            while (it3.hasNext()) {
                Row r = (Row) it3.next();
                String fieldName = (String) r.get("FIELD_NAME");
                props.put(rb.getString(getCheckBoxComponentName(fieldName)), r.get("IS_SELECTED"));
            }

            Iterator folderLvlItr = dObj.getRows(folderLevelTable);
            while (folderLvlItr.hasNext()) {
                Row r = (Row) folderLvlItr.next();
                Long folderLvl = (Long) r.get("FOLDER_LEVEL");

                props.put(rb.getString("admp.mgmt.fileserver.perm_mgmt.remove_perm.scan_level"), getFolderLvlMessage(folderLvl, rb));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return props;
    }

    /**
     * Builds the display details of one workflow request row: folder path, account, comma-joined
     * permission names and the action text. Assign and remove permission actions also get a result
     * sentence that lists failed permissions by error code; the group membership actions get a
     * text based on ACTION_RESULT. The CVC input ids come from the CVC_DATA_SUMMARY JSON. A
     * LinkedHashMap keeps the entries in display order, and a failure returns what was added so
     * far.
     */
    public static HashMap getWFModificationResults(Long uniqueId, AdventNetResourceBundle rb) {

        HashMap props = new LinkedHashMap();
        try {

            String permObjectType = null;
            String maskTableName = null;
            String folderTableName = null;
            String permTableName = null;
            folderTableName = "CVCFolderSelectionData";
            permTableName = "CVCPermissionData";
            maskTableName = "CVCAccessMaskData";

            // Checking workflow table
            Criteria cvcCri = new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), uniqueId, 12);
            DataObject cvcDO = WorkFlowUtil.getCVCWorkFlowObjectsDO(cvcCri);

            Row r = cvcDO.getFirstRow("WFCVCDataSummary");

            if (r != null) {
                String cvcDataJSONStr = (String) r.get("CVC_DATA_SUMMARY");
                String actionResult  = (String)r.get("ACTION_RESULT");
                String actionValue=(String)r.get("ACTION_VALUE");

                // Taking CVC data summary object from JSON
                JSONObject cvcDataJSON = new JSONObject(cvcDataJSONStr);

                // Setting folder details
                Long folderId = cvcDataJSON.has("CVC_FOLDER_INPUT_ID") ? cvcDataJSON.getLong("CVC_FOLDER_INPUT_ID") : null;

                // Setting permission details
                Long permId = cvcDataJSON.has("CVC_PERMISSION_INPUT_ID") ? cvcDataJSON.getLong("CVC_PERMISSION_INPUT_ID") : null;

                // Getting Access Mask Input ID
                JSONArray cvcMaskIdArray = cvcDataJSON.has("CVC_ACCESS_MASK_INPUT_ID") ? cvcDataJSON.getJSONArray("CVC_ACCESS_MASK_INPUT_ID")
                        : new JSONArray();

                // ArrayList for filtering
                ArrayList<Long> maskInputIdList = new ArrayList<Long>();
                for (int i = 0; i < cvcMaskIdArray.length(); i++) {
                    Long maskId = cvcMaskIdArray.getLong(i);
                    maskInputIdList.add(maskId);
                }

                Criteria folderCri = new Criteria(Column.getColumn(folderTableName, "INPUT_ID"), folderId, 0);
                Row folderRow = cvcDO.getRow(folderTableName, folderCri);
                // folder is the default permission type when no folder selection row is found.
                permObjectType="folder";
                if (folderRow != null) {
                    String folderPath = (String) folderRow.get("FOLDER_PATH");
                    props.put(rb.getString("admp.reports.common.column_value.type_folder"), folderPath);

                    permObjectType = (String) folderRow.get("FOLDER_TYPE");
                }

                Criteria permCri = new Criteria(Column.getColumn("CVCPermissionData", "INPUT_ID"), permId, 0);
                Row permRow = cvcDO.getRow(permTableName, permCri);
                if (permRow != null) {
                    String account = (String) permRow.get("ACCOUNT_NAME");
                    props.put(rb.getString("admp.mgmt.fc_layout_common.text_user"), account);
                }

                ArrayList<Long> maskIdList = new ArrayList<Long>();
                FileServerMgmtHandler.getAccessMaskList(permObjectType);
                FileServerMgmtHandler.getAccessMaskList(permObjectType, Boolean.TRUE);
                String permission = "";
                Criteria maskCri = new Criteria(Column.getColumn("CVCAccessMaskData", "PERM_DATA_ID"), permId, 0);
                // When the summary names no mask input ids, every mask row of the permission entry
                // is shown.
                if (!maskInputIdList.isEmpty()) {
                    maskCri = maskCri.and(new Criteria(Column.getColumn("CVCAccessMaskData", "UNIQUE_ID"),
                            StrUtil.getLongArray(maskInputIdList), 8));
                }
                Iterator maskIt = cvcDO.getRows(maskTableName, maskCri);
                while (maskIt.hasNext()) {
                    Row maskRow = (Row) maskIt.next();
                    Long mask = (Long) maskRow.get("ACCESS_MASK");
                    String permStr = rb.getString(getPermissionString(mask, permObjectType));
                    // Names are joined with a comma and a space, e.g. Read, Write.
                    permission = permission + (permission.equals("") ? permStr : (", " + permStr));

                    Long uniqueMaskId = (Long) maskRow.get("UNIQUE_ID");
                    maskIdList.add(uniqueMaskId);
                }
                props.put(rb.getString("admp.common.attrib_disp_name.permissions"), permission);

                // Setting Action Details
                Row actionRow = cvcDO.getFirstRow("WFRequestRowEditActions");
                if (actionRow != null) {
                    String actionName = java.text.MessageFormat.format(rb.getString((String) actionRow.get("REQUEST_ROW_TEXT")), actionValue);
                    Long editActionId = (Long) actionRow.get("ACTION_ID");
                    props.put(rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_action"), actionName);

                    // These three actions report per-mask results from the folder modification
                    // table. The group membership actions further down use ACTION_RESULT alone.
                    if (editActionId.equals(WorkFlowUtil.ASSIGN_PERMISSION_TO_FOLDER)
                            || editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP)
                            || editActionId.equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER)) {
                        // Table Query for result
                        Long generationId = (Long) cvcDO.getFirstValue("RequestCVCResultGenerationMap", "REPORT_GENERATION_ID");
                        DataObject resultDO = FileServerMgmtUtil.getFolderModificationResult(generationId);

                        Criteria resultCri = new Criteria(Column.getColumn("ADSMFolderModificationResult", "CVC_FOLDER_ID"), folderId,
                                0);
                        resultCri = resultCri.and(new Criteria(Column.getColumn("ADSMFolderModificationResult", "CVC_PERMISSION_ID"),
                                StrUtil.getLongArray(maskIdList), 8));
                        resultCri = resultCri.and(new Criteria(Column.getColumn("ADSMFolderModificationResult", "REPORT_GENERATION_ID"),
                                generationId, 0));
                        resultCri = resultCri.and(new Criteria(Column.getColumn("ADSMFolderModificationResult", "ERROR_CODE"), 0L,
                                1));
                        Iterator resultIt = resultDO.getRows("ADSMFolderModificationResult", resultCri);

                        String resultString = "";

                       // For add-to-group-and-assign, the group step comes first. A non-null
                       // ACTION_RESULT is shown after the problem_in_adding_user_to_group text;
                       // otherwise the success text for adding the user is used.
                       if ( editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP))
                       {

                        if(actionResult!=null)
                        {
                             String errorMessage=java.text.MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_adding_user_to_group"), actionValue);
                             resultString=errorMessage+" "+ actionResult+" ";
                        }
                        else
                        resultString = resultString + java.text.MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.user_successfully_added_to_the_group"), actionValue)+" ";

                        }

                        Hashtable<Long, ArrayList<Long>> errorVsPerms = new Hashtable<Long, ArrayList<Long>>();

                        // Any remaining row switches the sentence to the warning and collects
                        // distinct mask values per error code. The success texts below are used
                        // only when no row remained.
                        if (resultIt.hasNext()) {
                            String message = "";
                            resultString = resultString
                                    + rb.getString("admp.mgmt.fileserver.perm_mgmt.warning.one_more_permissions_not_updated_successfully")
                                    + " ";
                            while (resultIt.hasNext()) {
                                Row resultRow = (Row) resultIt.next();

                                Long result = (Long) resultRow.get("ERROR_CODE");
                                Long accessMaskInputId = (Long) resultRow.get("CVC_PERMISSION_ID");

                                // Access mask data object
                                Row accessMaskRow = cvcDO.getRow(maskTableName, new Criteria(Column.getColumn(maskTableName, "UNIQUE_ID"),
                                        accessMaskInputId, 0));
                                Long permVal = (Long) accessMaskRow.get("ACCESS_MASK");

                                ArrayList<Long> permArray = errorVsPerms.get(result) != null ? errorVsPerms.get(result) : new ArrayList<Long>();
                                if (!permArray.contains(permVal)) {
                                    permArray.add(permVal);
                                }
                                errorVsPerms.put(result, permArray);
                            }

                        } else if (editActionId.equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER)) {
                            resultString = resultString
                                    + (rb.getString("admp.workflow.view_request.fsm.permissions_removed_successfully")) + " ";
                        }

                        else if (editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP)) {
                            resultString = resultString+ java.text.MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.permissions_added_successfully_to_the_group"), actionValue)+" ";
                        }

                        else {
                            resultString = resultString
                                    + (rb.getString("admp.workflow.view_request.fsm.permissions_added_successfully")) + " ";
                        }


                        // Each error code appends its localized message and the bracketed
                        // permission names produced by ArrayList.toString, e.g. [Read, Write].
                        for (Long errorCode : errorVsPerms.keySet()) {
                            ArrayList<Long> permArray = errorVsPerms.get(errorCode);
                            ArrayList<String> permStrList = new ArrayList<String>();
                            for (Long permVal : permArray) {
                                permStrList.add(rb.getString(getPermissionString(permVal, permObjectType)));
                            }
                            resultString = resultString + (rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode)))
                                    + " : " + permStrList.toString() + " ";
                        }

                         props.put(rb.getString("admp.workflow.workflow_result.edit_action_result"), resultString);
                    } else if (editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_HAVING_SAME_PERMISSION)) {
                        if (actionResult != null) {
                            String errorMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_adding_user_to_group"), actionValue);
                            props.put(rb.getString("admp.workflow.workflow_result.edit_action_result"), errorMessage + " " + actionResult);
                        } else {
                            props.put(rb.getString("admp.workflow.workflow_result.edit_action_result"),
                                    MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.added_user_to_group"), actionValue));
                        }
                    } else if (editActionId.equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER_BY_REMOVE_FROM_GROUP)) {
                        if (actionResult != null) {
                            String errorMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_removing_user_from_group"), actionValue);
                            props.put(rb.getString("admp.workflow.workflow_result.edit_action_result"), errorMessage + " " + actionResult);
                        } else {
                            props.put(rb.getString("admp.workflow.workflow_result.edit_action_result"),
                                    MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.removed_permission_by_removing_user_from_group"), actionValue));
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return props;
    }

    /**
     * Maps a stored check box FIELD_NAME to its label resource key, ignoring case. Any other name
     * is returned unchanged and passed to rb as it is.
     */
    private static String getCheckBoxComponentName(String fieldName) {
        if (fieldName.equalsIgnoreCase("IsInherited")) {
            return "admp.mgmt.fileserver.perm_mgmt.modify_perm.inherit_permission";
        } else if (fieldName.equalsIgnoreCase("RemoveExisting")) {
            return "admp.mgmt.fileserver.perm_mgmt.modify_perm.overwrite_permission";
        } else if (fieldName.equalsIgnoreCase("ApplyInherit")) {
            return "admp.mgmt.fileserver.perm_mgmt.modify_perm.inherit_to_subfolders_and_remove_existing";
        }
        return fieldName;
    }

    /**
     * Reads the auth object from the session attribute ADMP_AUTH_OBJECT and delegates to the auth
     * object form.
     */
    private static void removeUnauthorizedMasks(HttpServletRequest request, ArrayList<Properties> permProps, String permObjectType) {
        HttpSession session = request.getSession();
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        removeUnauthorizedMasks(authObject, permProps, permObjectType);
    }

    /**
     * Rewrites permProps in place. Each entry's masks are normalized with updatePermissionVals,
     * expanded one level with their ON_SELECT lists, and then filtered to what the auth object may
     * manage. With OU_BASED_DELEGATION set, each mask row is checked for the trustee and the
     * action of that row. Otherwise a mask is kept only when its action is in the auth object's
     * action list for the entry's domain, or in the general list when the entry has no domain.
     */
    public static void removeUnauthorizedMasks(ADMPAuthObject authObject, ArrayList<Properties> permProps, String permObjectType) {
        // The list is cloned and cleared so each entry can be re-added, in the same order, after
        // it is filtered.
        ArrayList<Properties> tempPermProps = (ArrayList<Properties>)permProps.clone();
        permProps.clear();
        for (Properties permProp : tempPermProps) {
            String domainName = (String) permProp.get("domainName");
            ArrayList<Long> authorizedMasks = domainName!=null && !domainName.equals("") ? FileServerMgmtUtil.getAuthorizedAccessMasks(authObject, permObjectType, domainName) : FileServerMgmtUtil.getAuthorizedAccessMasks(authObject, permObjectType);
            ArrayList<Long> permissionVals = (ArrayList<Long>) permProp.get("permissionVals");
            ArrayList<Long> resultMaskVals = FileServerMgmtUtil.updatePermissionVals(permissionVals, (Long) permProp.get("appliesToVal"), permObjectType);
            HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, false);
            HashMap<Long, HashMap> advAccesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, true);
            // After expansion, a group and its members are checked separately. When a group's
            // action is not authorized, its authorized members can still remain.
            for (Long maskVal : (ArrayList<Long>) resultMaskVals.clone()) {
                HashMap accessMask = accesMaskList.get(maskVal) != null ? accesMaskList.get(maskVal) : advAccesMaskList.get(maskVal);
                ArrayList<Long> onSelectList = (ArrayList<Long>) accessMask.get("ON_SELECT_ACCESS_MASK");
                for (Long onSelectVal : onSelectList) {
                    if (resultMaskVals.contains(onSelectVal) == false) {
                        resultMaskVals.add(onSelectVal);
                    }
                }
            }
            // The OU branch looks the trustee up by SID in ADSMUserGeneralDetails and
            // ADSMGroupGeneralDetails once per mask row. A trustee found in neither table keeps
            // all its masks.
            if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")))
            {
                Hashtable accesMaskHash = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType);
                Set<Boolean> keys = accesMaskHash.keySet();
                Iterator<Boolean> it = keys.iterator();
                while (it.hasNext()) {
                    boolean advancedAction = it.next();
                    HashMap<Long, HashMap> accessMaskList = (HashMap<Long, HashMap>) accesMaskHash.get(advancedAction);
                    Iterator<Long> it1 = accessMaskList.keySet().iterator();
                    while (it1.hasNext()) {
                        Long accessMaskVal = it1.next();
                        HashMap accessMask = accessMaskList.get(accessMaskVal);
                        Long actionId = (Long) accessMask.get("ACTION_ID");
                        Long maskVal = (Long) accessMask.get("ACCESS_MASK");
                        String tableArray[] = new String[]{"ADSMUserGeneralDetails","ADSMGroupGeneralDetails"};
                        String requiredColumns[] = new String[]{"DISTINGUISHED_NAME","SID_STRING"};
                        String criteriaColumn = "SID_STRING";
                        ArrayList sidList = new ArrayList();
                        sidList.add(permProp.get("sid"));
                        ArrayList propsList = FcLayoutUtil.getValuesFromTable(tableArray, requiredColumns, criteriaColumn, sidList);
                        if(propsList.size()>0)
                        {
                            Properties sidProps = (Properties) propsList.get(0);
                            String dn = (String)sidProps.get("DISTINGUISHED_NAME");
                            HashMap ouAndExcludeMapForAction = null;
                            if(domainName != null){
                                ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
                            }
                            Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(authObject.getLoginId(), domainName, actionId, true, authObject);
                            // A mask is removed only when the trustee's DN is outside the
                            // delegated OUs for the mask's action and is not covered by the
                            // included and excluded group OU lists. ouAndExcludeMapForAction stays
                            // null when the entry has no domain.
                            if(!HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction)&& !HelpdeskUtil.isAuthorizedGroup((ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"), (ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU") , ouAndExcludeMapForAction, authObject.getLoginId(), dn))
                            {
                                resultMaskVals.remove(maskVal);
                            }
                        }
                    }
                }
            } else {
                for (Long maskVal : (ArrayList<Long>) resultMaskVals.clone()) {
                    if (authorizedMasks.contains(maskVal) == false) {
                        resultMaskVals.remove(maskVal);
                    }
                }
            }
            permProp.put("permissionVals", resultMaskVals);
            permProps.add(permProp);
        }
    }

    /**
     * Widens a set of delegated file server action ids. The masks those actions grant, with their
     * ON_SELECT members, are normalized into basic groups and expanded again, and the action of
     * each resulting mask is added. 65001 is added whenever an advanced action appears and 65000
     * whenever a basic one does. The original ids keep their order, and new ids are appended
     * without duplicates.
     */
    public static String[] updateOnselectActionIds(String[] fsmActionIds) {
        ArrayList<String> actionIdList = new ArrayList(Arrays.asList(fsmActionIds));
        Hashtable<String, ArrayList<Long>> permissionVals = getAccessMaskFromActionIds(fsmActionIds);
        for (String permObjectType : permissionVals.keySet()) {
            HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, false);
            HashMap<Long, HashMap> advAccesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, true);
            ArrayList<Long> permValsWithBasic = FileServerMgmtUtil.updatePermissionVals(permissionVals.get(permObjectType), null, permObjectType);
            ArrayList<Long> permValsWithBasicOnselect = FileServerMgmtUtil.fillWithOnSelectVals(permValsWithBasic, permObjectType);
            for (Long maskVal : permValsWithBasicOnselect) {
                HashMap accessMask = accesMaskList.get(maskVal) != null ? accesMaskList.get(maskVal) : advAccesMaskList.get(maskVal);
                Long actionId = (Long) accessMask.get("ACTION_ID");
                String actionIdStr = String.valueOf(actionId);
                if (actionIdList.contains(actionIdStr) == false) {
                    actionIdList.add(actionIdStr);
                }
                // Also grant the parent action of the advanced or basic permission group
                if (isAdvancedAccessMask(actionId) && actionIdList.contains("65001") == false) {
                    actionIdList.add("65001");
                }
                if (isAdvancedAccessMask(actionId) == false && actionIdList.contains("65000") == false) {
                    actionIdList.add("65000");
                }
            }
        }
        return StrUtil.getStringArray(actionIdList);
    }

    /**
     * Merges the per-type mask lists of all action ids, keyed by folder or share, without
     * duplicate masks. Each id must be a numeric string, because Long.valueOf parses it.
     */
    private static Hashtable<String, ArrayList<Long>> getAccessMaskFromActionIds(String[] actionIds) {
        Hashtable<String, ArrayList<Long>> permissionVals = new Hashtable();
        for (String actionIdStr : actionIds) {
            Hashtable<String, ArrayList<Long>> maskArray = getAccessMaskFromActionId(actionIdStr);
            for (String permObjectType : maskArray.keySet()) {
                ArrayList<Long> permValList = permissionVals.get(permObjectType) != null ? permissionVals.get(permObjectType) : new ArrayList();
                for (Long maskVal : maskArray.get(permObjectType)) {
                    if (permValList.contains(maskVal) == false) {
                        permValList.add(maskVal);
                    }
                }
                permissionVals.put(permObjectType, permValList);
            }
        }
        return permissionVals;
    }

    private static Hashtable<String, ArrayList<Long>> getAccessMaskFromActionId(String actionIdStr) {
        Long actionId = Long.valueOf(actionIdStr);
        return getAccessMaskFromActionId(actionId);
    }

    /**
     * Collects each mask whose ACTION_ID equals actionId, plus its ON_SELECT members, from the
     * basic or advanced list chosen by isAdvancedAccessMask. An id below the folder range yields
     * an empty table.
     */
    private static Hashtable<String, ArrayList<Long>> getAccessMaskFromActionId(Long actionId) {
        Hashtable<String, ArrayList<Long>> permissionVals = new Hashtable();
        String permObjectType = FileServerMgmtUtil.getPermissionTypeFromActionId(actionId);
        if (permObjectType != null) {
            ArrayList<Long> permValList = new ArrayList();
            HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, FileServerMgmtUtil.isAdvancedAccessMask(actionId));
            for (Long maskVal : accesMaskList.keySet()) {
                HashMap accessMask = accesMaskList.get(maskVal);
                Long maskActionId = (Long) accessMask.get("ACTION_ID");
                if (maskActionId.equals(actionId)) {
                    if (permValList.contains(maskVal) == false) {
                        permValList.add(maskVal);
                    }
                    ArrayList<Long> onSelectList = (ArrayList<Long>) accessMask.get("ON_SELECT_ACCESS_MASK");
                    for (Long onSelectVal : onSelectList) {
                        if (permValList.contains(onSelectVal) == false) {
                            permValList.add(onSelectVal);
                        }
                    }
                }
            }
            permissionVals.put(permObjectType, permValList);
        }
        return permissionVals;
    }

    // Action ids 65000-65149 are folder permissions, 65150 and above share permissions
    private static String getPermissionTypeFromActionId(Long actionId) {
        if (64999L < actionId && actionId < 65150L) {
            return "folder";
        } else if (actionId >= 65150L) {
            return "share";
        } else {
            return null;
        }
    }

    /**
     * Ids from 65120 up count as advanced. Share ids start at 65150, so every share id counts as
     * advanced here.
     */
    private static Boolean isAdvancedAccessMask(Long actionId) {
        return actionId >= 65120L;
    }

    public static ArrayList<Long> getAuthorizedAccessMasks(HttpServletRequest request, String permObjType) {
        HttpSession session = request.getSession();
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        return getAuthorizedAccessMasks(authObject, permObjType);
    }

    /**
     * Collects the ACCESS_MASK of every basic and advanced row whose ACTION_ID is in the auth
     * object's general action list.
     */
    public static ArrayList<Long> getAuthorizedAccessMasks(ADMPAuthObject authObject, String permObjType) {
        ArrayList<Long> authorizedMaskList = new ArrayList();
        Hashtable accesMaskHash = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjType);
        Set<Boolean> keys = accesMaskHash.keySet();
        Iterator<Boolean> it = keys.iterator();
        while (it.hasNext()) {
            boolean advancedAction = it.next();
            HashMap<Long, HashMap> accessMaskList = (HashMap<Long, HashMap>) accesMaskHash.get(advancedAction);
            Iterator<Long> it1 = accessMaskList.keySet().iterator();
            while (it1.hasNext()) {
                Long accessMaskVal = it1.next();
                HashMap accessMask = accessMaskList.get(accessMaskVal);
                Long actionId = (Long) accessMask.get("ACTION_ID");
                Long maskVal = (Long) accessMask.get("ACCESS_MASK");
                if (authObject.getActionList().contains(actionId)) {
                    authorizedMaskList.add(maskVal);
                }
            }
        }
        return authorizedMaskList;
    }

    public static ArrayList<Long> getAuthorizedAccessMasks(HttpServletRequest request, String permObjType, String domainName) {
        HttpSession session = request.getSession();
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        return getAuthorizedAccessMasks(authObject, permObjType, domainName);
    }

    /**
     * Same as the general form, but checks the action list for domainName.
     */
    private static ArrayList<Long> getAuthorizedAccessMasks(ADMPAuthObject authObject, String permObjType, String domainName) {
        ArrayList<Long> authorizedMaskList = new ArrayList();
        Hashtable accesMaskHash = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjType);
        Set<Boolean> keys = accesMaskHash.keySet();
        Iterator<Boolean> it = keys.iterator();
        while (it.hasNext()) {
            boolean advancedAction = it.next();
            HashMap<Long, HashMap> accessMaskList = (HashMap<Long, HashMap>) accesMaskHash.get(advancedAction);
            Iterator<Long> it1 = accessMaskList.keySet().iterator();
            while (it1.hasNext()) {
                Long accessMaskVal = it1.next();
                HashMap accessMask = accessMaskList.get(accessMaskVal);
                Long actionId = (Long) accessMask.get("ACTION_ID");
                Long maskVal = (Long) accessMask.get("ACCESS_MASK");
                if (authObject.getActionList(domainName).contains(actionId)) {
                    authorizedMaskList.add(maskVal);
                }
            }
        }
        return authorizedMaskList;
    }

    /**
     * For each domain of the session's auth object, lists the authorized masks by kind, 0 for
     * basic and 1 for advanced, and keys the result by the domain's default naming context rather
     * than its name. With showAllPermOption, -1 for all permissions is appended to the basic list
     * for folder action 65106 or share action 65153. It is appended to the advanced list for
     * folder action 65133 when an advanced list exists.
     */
    public static Hashtable<String, Hashtable<Integer, ArrayList<Long>>> getDomainVsAccessMaskList(HttpServletRequest request, String permObjType, Boolean showAllPermOption) {
        Hashtable<String, Hashtable<Integer, ArrayList<Long>>> authorizedMaskHash = new Hashtable();
        HttpSession session = request.getSession();
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        ArrayList<Properties> domainList = authObject.getDomainList();
        for (Properties domainProp : domainList) {
            Hashtable<Integer, ArrayList<Long>> typeMaskHash = new Hashtable();
            String domainName = (String) domainProp.get("DOMAIN_NAME");
            String domainDN = (String) domainProp.get("DEFAULT_NAMING_CONTEXT");
            Hashtable accesMaskHash = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjType);
            Set<Boolean> keys = accesMaskHash.keySet();
            Iterator<Boolean> it = keys.iterator();
            while (it.hasNext()) {
                boolean advancedAction = it.next();
                ArrayList<Long> authorizedMaskList = new ArrayList();
                HashMap<Long, HashMap> accessMaskList = (HashMap<Long, HashMap>) accesMaskHash.get(advancedAction);
                Iterator<Long> it1 = accessMaskList.keySet().iterator();
                while (it1.hasNext()) {
                    Long accessMaskVal = it1.next();
                    HashMap accessMask = accessMaskList.get(accessMaskVal);
                    Long actionId = (Long) accessMask.get("ACTION_ID");
                    Long maskVal = (Long) accessMask.get("ACCESS_MASK");
                    if (authObject.getActionList(domainName).contains(actionId)) {
                        authorizedMaskList.add(maskVal);
                    }
                }
                typeMaskHash.put(advancedAction ? 1 : 0, authorizedMaskList);
            }
            if (showAllPermOption) {
                if (permObjType.equalsIgnoreCase("folder") && authObject.getActionList(domainName).contains(65106L) || permObjType.equalsIgnoreCase("share") && authObject.getActionList(domainName).contains(65153L)) {
                    typeMaskHash.get(0).add(-1L);
                }
                if (permObjType.equalsIgnoreCase("folder") && authObject.getActionList(domainName).contains(65133L) && typeMaskHash.get(1) != null) {
                    typeMaskHash.get(1).add(-1L);
                }
            }
            authorizedMaskHash.put(domainDN, typeMaskHash);
        }
        return authorizedMaskHash;
    }

    /**
     * The all permissions pseudo row, -1, in the same ACCESS_MASK and ACCESS_MASK_STRING shape as
     * the cache rows. The string is a resource key, not localized text.
     */
    public static HashMap getAllPermissionsProps() {
        HashMap map = new HashMap();
        map.put("ACCESS_MASK", -1L);
        map.put("ACCESS_MASK_STRING", "admp.mgmt.fileserver.perm_mgmt.remove_perm.all_permission");
        return map;
    }

    /**
     * For one workflow request, finds the groups that hold, on the same folder, a non-inherited
     * entry with the requested applies-to value, ACE type and exact mask set. It returns their SID
     * props, with IS_SELECTED set on the SID equal to ACTION_VALUE_ID. Folder entries are read
     * without merging by inherited flag and without removing unauthorized masks. An empty table is
     * returned when the request row or any of the three CVC tables is missing, or on error.
     */
    public static Hashtable<String, Properties> getGroupsWithSamePermission(Long uniqueId, ADMPAuthObject authObject, Long loginId, AdventNetResourceBundle rb) {
        try {
            ArrayList<Long> uniqueIdList = new ArrayList();
            uniqueIdList.add(uniqueId);
            Criteria criCVC = new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), StrUtil.getLongArray(uniqueIdList), 8);
            DataObject dObj = WorkFlowUtil.getCVCWorkFlowObjectsDO(criCVC);
            if (dObj != null) {
                Row actionRow = dObj.getRow("WFCVCDataSummary");
                ArrayList<String> sidList = new ArrayList();
                if (actionRow != null && dObj.containsTable("CVCFolderSelectionData") && dObj.containsTable("CVCPermissionData") && dObj.containsTable("CVCAccessMaskData")) {
                    String cvcDataJSONStr = (String) actionRow.get("CVC_DATA_SUMMARY");
                    JSONObject cvcDataJSON = new JSONObject(cvcDataJSONStr);
                    Long cvcFolderId = cvcDataJSON.has("CVC_FOLDER_INPUT_ID") ? cvcDataJSON.getLong("CVC_FOLDER_INPUT_ID") : null;
                    Long cvcPermissionId = cvcDataJSON.has("CVC_PERMISSION_INPUT_ID") ? cvcDataJSON.getLong("CVC_PERMISSION_INPUT_ID") : null;
                    Row folderRow = dObj.getRow("CVCFolderSelectionData", new Criteria(Column.getColumn("CVCFolderSelectionData", "INPUT_ID"), cvcFolderId, 0));
                    Row permRow = dObj.getRow("CVCPermissionData", new Criteria(Column.getColumn("CVCPermissionData", "INPUT_ID"), cvcPermissionId, 0));
                    String folderPath = (String) folderRow.get("FOLDER_PATH");
                    String permObjectType = (String) folderRow.get("FOLDER_TYPE");
                    Long appliesToVal = (Long) permRow.get("INHERIT_TYPE_FLAG");
                    Long aceTypeVal = (Long) permRow.get("ACE_TYPE");
                    String actionValueId = (String) actionRow.get("ACTION_VALUE_ID");
                    ArrayList<Long> permissionVals = new ArrayList();
                    Iterator maskIt = dObj.getRows("CVCAccessMaskData", new Criteria(Column.getColumn("CVCAccessMaskData", "PERM_DATA_ID"), cvcPermissionId, 0));
                    while (maskIt.hasNext()) {
                        Row maskRow = (Row) maskIt.next();
                        Long mask = (Long) maskRow.get("ACCESS_MASK");
                        permissionVals.add(mask);
                    }
                    ArrayList<Properties> permProps = getFolderPermissions(authObject, folderPath, loginId, rb, false, permObjectType, false, false);
                    for (Properties permProp : permProps) {
                        String pObjectType = (String) permProp.get("objectType");
                        Long pAppilesToVal = (Long) permProp.get("appliesToVal");
                        Long pAceTypeVal = (Long) permProp.get("aceTypeVal");
                        ArrayList<Long> pPermissionVals = (ArrayList<Long>) permProp.get("permissionVals");
                        // Equal sizes plus containment make the two lists equal as sets when
                        // neither holds duplicates. Order does not matter.
                        Boolean samePermission = pPermissionVals.size() == permissionVals.size();
                        if (samePermission) {
                            for (Long permVal : pPermissionVals) {
                                if (permissionVals.contains(permVal) == false) {
                                    samePermission = false;
                                    break;
                                }
                            }
                        }
                        if (pObjectType != null && pObjectType.equalsIgnoreCase("group") && pAppilesToVal.equals(appliesToVal) && pAceTypeVal.equals(aceTypeVal) && samePermission) {
                            String sid = (String) permProp.get("sid");
                            sidList.add(sid);
                        }
                    }
                    Hashtable<String, Properties> sidProps = UserMgmtUtil.getObjectPropsFromSIDList(authObject, sidList, authObject.getDomainOUsMap());
                    for (String sid : sidProps.keySet()) {
                        if (sid.equalsIgnoreCase(actionValueId)) {
                            Properties sidProp = sidProps.get(sid);
                            sidProp.put("IS_SELECTED", true);
                        }
                    }
                    return sidProps;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Hashtable();
    }

    /**
     * Returns a mask's resource key from the basic list and then the advanced list. It returns the
     * all permissions key for -1 when neither list has it, and an empty string otherwise.
     */
    public static String getPermissionString(Long permVal, String permObjectType) {
        ArrayList accessMaskMapList = FileServerMgmtHandler.getAccessMaskList(permObjectType);
        ArrayList advancedAccessMaskMapList = FileServerMgmtHandler.getAccessMaskList(permObjectType, true);
        String permStr = FileServerMgmtUtil.getPermissionFromVal(accessMaskMapList, permVal, "ACCESS_MASK", "ACCESS_MASK_STRING");
        if (permStr.equals("")) {
            permStr = FileServerMgmtUtil.getPermissionFromVal(advancedAccessMaskMapList, permVal, "ACCESS_MASK", "ACCESS_MASK_STRING");
        }
        if (permStr.equals("") && permVal.longValue() == -1L) {
            permStr = "admp.mgmt.fileserver.perm_mgmt.remove_perm.all_permission";
        }
        return permStr;
    }

    /*
     * Builds the audit export details of folder modification results, keyed by object id.
     * Each value is a list of attribute name/value tables: the permissions grouped by error code,
     * the selected check box options and the folder scan level. When fetchArchiveData is set,
     * the tables suffixed with the archive time are read instead.
     */
    public static Hashtable getModificationResultForAuditExport(Hashtable<Long, Long> objectIdVsFolderIdHash, AdventNetResourceBundle rb, boolean fetchArchiveData, Long archiveTime) {
        Hashtable detailsHash = new Hashtable();
        try {

            String baseTableName = FileServerMgmtHandler.getModifyFolderResultTableName(null);
            if (fetchArchiveData) {
                baseTableName = baseTableName + "_" + archiveTime;
            }
            String accessMaskTable = (fetchArchiveData) ? "CVCAccessMaskData_" + archiveTime : "CVCAccessMaskData";
            String permissionTable = (fetchArchiveData) ? "CVCPermissionData_" + archiveTime : "CVCPermissionData";
            String folderSelTable = (fetchArchiveData) ? "CVCFolderSelectionData_" + archiveTime : "CVCFolderSelectionData";
            String configTable = (fetchArchiveData) ? "CVConfigurationData_" + archiveTime : "CVConfigurationData";
            String checkBoxTable = (fetchArchiveData) ? "CVCCheckBoxData_" + archiveTime : "CVCCheckBoxData";
            String folderLevelTable = (fetchArchiveData) ? "CVCFolderLevelData_" + archiveTime : "CVCFolderLevelData";

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            Join join1 = new Join(baseTableName, accessMaskTable, new String[]{"CVC_PERMISSION_ID"}, new String[]{"UNIQUE_ID"}, Join.LEFT_JOIN);
            Join join2 = new Join(accessMaskTable, permissionTable, new String[]{"PERM_DATA_ID"}, new String[]{"INPUT_ID"}, Join.LEFT_JOIN);
            Join join3 = new Join(baseTableName, folderSelTable, new String[]{"CVC_FOLDER_ID"}, new String[]{"INPUT_ID"}, Join.LEFT_JOIN);
            Join join4 = new Join(folderSelTable, configTable, new String[]{"CVC_DATA_ID"}, new String[]{"CVC_DATA_ID"}, Join.LEFT_JOIN);
            Join join5 = new Join(configTable, checkBoxTable, new String[]{"CVC_DATA_ID"}, new String[]{"CVC_DATA_ID"}, Join.LEFT_JOIN);
            Join join6 = new Join(configTable, folderLevelTable, new String[]{"CVC_DATA_ID"}, new String[]{"CVC_DATA_ID"}, Join.LEFT_JOIN);

            query.addJoin(join1);
            query.addJoin(join2);
            query.addJoin(join3);
            query.addJoin(join4);
            query.addJoin(join5);
            query.addJoin(join6);

            // One IN query loads the rows of all folder ids. The loop below then picks each
            // object's rows out of the in-memory DataObject.
            ArrayList<Long> folderIdList = new ArrayList<Long>();
            for (Long objectId : objectIdVsFolderIdHash.keySet()) {
                Long folderId = objectIdVsFolderIdHash.get(objectId);
                folderIdList.add(folderId);
            }
            if (folderIdList.size() < 1) {
                return detailsHash;
            }

            Criteria c2FolderCVC = new Criteria(Column.getColumn(baseTableName, "CVC_FOLDER_ID"), StrUtil.getLongArray(folderIdList), QueryConstants.IN);

            query.setCriteria(c2FolderCVC);
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dObj = CommonUtil.getPersistence().get(query);

            for (Long objectId : objectIdVsFolderIdHash.keySet()) {
                Hashtable<Long, ArrayList<Properties>> permHash = new Hashtable<Long, ArrayList<Properties>>();
                Long folderId = objectIdVsFolderIdHash.get(objectId);
                Criteria folderCri = new Criteria(Column.getColumn(folderSelTable, "INPUT_ID"), folderId, QueryConstants.EQUAL);
                Row folderDetailsRow = dObj.getRow(folderSelTable, folderCri);
                Long cvcDataId = null;
                if (folderDetailsRow != null) {
                    String permObjectType = (String) folderDetailsRow.get("FOLDER_TYPE");
                    cvcDataId = (Long) folderDetailsRow.get("CVC_DATA_ID");
                    ArrayList accessMaskMapList = FileServerMgmtHandler.getAccessMaskList(permObjectType);
                    ArrayList advancedAccessMaskMapList = FileServerMgmtHandler.getAccessMaskList(permObjectType, true);
                    ArrayList inheritTypes = FileServerMgmtHandler.getInheritTypeList(permObjectType);

                    folderCri = new Criteria(Column.getColumn(baseTableName, "CVC_FOLDER_ID"), folderId, QueryConstants.EQUAL);
                    for (Iterator<Row> it2 = dObj.getRows(baseTableName, folderCri); it2.hasNext();) {
                        Properties permProp = new Properties();
                        Row r3 = it2.next();
                        Long errorCode = (Long) r3.get("ERROR_CODE");

                        // Rows are grouped by ERROR_CODE, as in getModificationResults, and each
                        // group becomes one attribute entry.
                        ArrayList<Properties> permPropArray = (permHash.get(errorCode) != null) ? permHash.get(errorCode) : new ArrayList<Properties>();

                        String errorMsg = rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode));

                        Long permId = (Long) r3.get("CVC_PERMISSION_ID");

                        Criteria c3 = new Criteria(Column.getColumn(accessMaskTable, "UNIQUE_ID"), permId, QueryConstants.EQUAL);

                        Row r4 = dObj.getRow(accessMaskTable, c3);

                        if (r4 != null) {
                            Long aceId = (Long) r4.get("PERM_DATA_ID");
                            Long permVal = (Long) r4.get("ACCESS_MASK");
                            String permStr = "";

                            if (permVal.equals(-1L)) {
                                permStr = rb.getString("admp.mgmt.fileserver.perm_mgmt.remove_perm.all_permission");
                            } else {

                                permStr = getPermissionFromVal(accessMaskMapList, permVal, "ACCESS_MASK", "ACCESS_MASK_STRING");
                                if (permStr.equals("")) {
                                    permStr = getPermissionFromVal(advancedAccessMaskMapList, permVal, "ACCESS_MASK", "ACCESS_MASK_STRING");
                                }
                            }
                            Criteria c4 = new Criteria(Column.getColumn(permissionTable, "INPUT_ID"), aceId, QueryConstants.EQUAL);
                            Row r5 = dObj.getRow(permissionTable, c4);
                            if (r5 != null) {
                                String account = (String) r5.get("ACCOUNT_NAME");
                                Long aceTypeVal = (Long) r5.get("ACE_TYPE");
                                String aceType = rb.getString(getAceTypeString(aceTypeVal));

                                permProp.put("ACCOUNT_NAME", account);
                                permProp.put("PERMISSION", rb.getString(permStr));
                                permProp.put("ACE_TYPE", aceType);
                                permProp.put("ERROR_MESSAGE", errorMsg);

                                Long appliesToVal = (Long) r5.get("INHERIT_TYPE_FLAG");
                                if (appliesToVal != null) {
                                    String appliesTo = rb.getString(getPermissionFromVal(inheritTypes, appliesToVal, "INHERIT_TYPE_FLAG", "APPLIES_TO_STRING"));
                                    permProp.put("APPLIES_TO", appliesTo);
                                }
                                permPropArray.add(permProp);
                                permHash.put(errorCode, permPropArray);
                            }
                        }
                    }

                    if (!permHash.isEmpty()) {

                        for (Long errorCode : permHash.keySet()) {
                            String result = "";
                            Hashtable props = new Hashtable();
                            String errorString = rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode));
                            for (Properties permProp : permHash.get(errorCode)) {
                                String account = (String) permProp.get("ACCOUNT_NAME");
                                String permissionStr = (String) permProp.get("PERMISSION");
                                String appliesTo = (String) permProp.get("APPLIES_TO");
                                String aceType = (String) permProp.get("ACE_TYPE");

                                // Each permission renders as [ account, permission, applies-to,
                                // ACE type ], with applies-to left out when absent, e.g. [ acct,
                                // Read, Allow ].
                                result = result + " [ " + account + ", " + permissionStr + ", ";
                                if (appliesTo != null) {
                                    result = result + appliesTo + ", ";
                                }
                                result = result + aceType + " ] ";

                            }

                            props.put("AttrName", rb.getString("admp.mgmt.fileserver.perm_mgmt.permission") + " : " + errorString);
                            props.put("AttrValue", result);
                            ArrayList detailsList = (detailsHash.get(objectId) != null) ? (ArrayList) detailsHash.get(objectId) : new ArrayList();
                            detailsList.add(props);
                            detailsHash.put(objectId, detailsList);
                        }

                    }

                    // Check box and folder level rows are matched by this folder's CVC_DATA_ID,
                    // because one joined result serves several folders.
                    if (cvcDataId != null) {
                        Criteria checkBoxCri = new Criteria(Column.getColumn(checkBoxTable, "CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL);
                        for (Iterator<Row> it3 = dObj.getRows(checkBoxTable, checkBoxCri); it3.hasNext();) {
                            Row r = it3.next();
                            String fieldName = (String) r.get("FIELD_NAME");
                            Hashtable props = new Hashtable();
                            props.put("AttrName", rb.getString(getCheckBoxComponentName(fieldName)));
                            props.put("AttrValue", r.get("IS_SELECTED"));
                            ArrayList detailsList = (detailsHash.get(objectId) != null) ? (ArrayList) detailsHash.get(objectId) : new ArrayList();
                            detailsList.add(props);
                            detailsHash.put(objectId, detailsList);
                        }

                        Criteria folderLvlCriteria = new Criteria(Column.getColumn(folderLevelTable, "CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL);
                        for (Iterator folderLvlItr = dObj.getRows(folderLevelTable, folderLvlCriteria); folderLvlItr.hasNext();) {
                            Row r = (Row) folderLvlItr.next();
                            Long folderLvl = (Long) r.get("FOLDER_LEVEL");
                            Hashtable props = new Hashtable();
                            props.put("AttrName", rb.getString("admp.mgmt.fileserver.perm_mgmt.remove_perm.scan_level"));
                            props.put("AttrValue", getFolderLvlMessage(folderLvl, rb));
                            ArrayList detailsList = (detailsHash.get(objectId) != null) ? (ArrayList) detailsHash.get(objectId) : new ArrayList();
                            detailsList.add(props);
                            detailsHash.put(objectId, detailsList);
                        }
                    }
                } else {
                    // An object with no folder selection row gets an empty list.
                    detailsHash.put(objectId, new ArrayList());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return detailsHash;
    }

    /**
     * Export version of getWFModificationResults for many workflow rows. All WFCVCDataSummary rows
     * are loaded in one call, and for each object id the folder, account, permission, action and
     * result entries are appended as AttrName and AttrValue tables. Unlike the single-row form,
     * the action row is matched by the summary's ACTION_ID, and the permission entry is left out
     * when no names were found. An object whose summary row is missing gets an empty list.
     */
    public static Hashtable getWFModificationResultForAuditExport (Hashtable<Long,Long> objectIdVsUniqueIdHash,AdventNetResourceBundle rb) {
        Hashtable detailsHash = new Hashtable();
        try {
            ArrayList<Long> uniqueIdList = new ArrayList<Long>();
            for (Long objectId : objectIdVsUniqueIdHash.keySet()) {
                Long uniqueId = objectIdVsUniqueIdHash.get(objectId);
                uniqueIdList.add(uniqueId);
            }
            if (uniqueIdList.size() < 1) {
                return detailsHash;
            }
            Criteria cvcCri = new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), StrUtil.getLongArray(uniqueIdList),8);
            DataObject cvcDO = WorkFlowUtil.getCVCWorkFlowObjectsDO(cvcCri);

            for (Long objectId : objectIdVsUniqueIdHash.keySet()) {
                Long uniqueId = objectIdVsUniqueIdHash.get(objectId);
                cvcCri = new Criteria(Column.getColumn("WFCVCDataSummary","UNIQUE_ID"), uniqueId, 0);

                Row r = cvcDO.getRow("WFCVCDataSummary", cvcCri);
                if (r != null) {
                    String cvcDataJSONStr = (String)r.get("CVC_DATA_SUMMARY");
                    String actionResult = (String) r.get("ACTION_RESULT");
                    String actionValue = (String)r.get("ACTION_VALUE");
                    Long actionId = (Long)r.get("ACTION_ID");
                    JSONObject cvcDataJSON = new JSONObject(cvcDataJSONStr);
                    Long folderId = (cvcDataJSON.has("CVC_FOLDER_INPUT_ID") ? cvcDataJSON.getLong("CVC_FOLDER_INPUT_ID") : null);
                    Long permId = (cvcDataJSON.has("CVC_PERMISSION_INPUT_ID") ? cvcDataJSON.getLong("CVC_PERMISSION_INPUT_ID") : null);
                    JSONArray cvcMaskIdArray = (cvcDataJSON.has("CVC_ACCESS_MASK_INPUT_ID") ? cvcDataJSON.getJSONArray("CVC_ACCESS_MASK_INPUT_ID") : new JSONArray());
                    ArrayList<Long> maskInputIdList = new ArrayList<Long>();
                    for (int i=0;i<cvcMaskIdArray.length();i++) {
                        Long maskId = cvcMaskIdArray.getLong(i);
                        maskInputIdList.add(maskId);
                    }
                    Criteria folderCri = new Criteria(Column.getColumn("CVCFolderSelectionData","INPUT_ID"), folderId, 0);
                    Row folderRow = cvcDO.getRow("CVCFolderSelectionData", folderCri);
                    String permObjectType = "folder";
                    if (folderRow != null) {
                        String folderPath = (String)folderRow.get("FOLDER_PATH");

                        Hashtable props = new Hashtable();
                        props.put("AttrName", rb.getString("admp.reports.common.column_value.type_folder"));
                        props.put("AttrValue", folderPath);

                        ArrayList detailsList = (detailsHash.get(objectId) != null ? (ArrayList)detailsHash.get(objectId) : new ArrayList());
                        detailsList.add(props);
                        detailsHash.put(objectId, detailsList);
                        permObjectType = (String)folderRow.get("FOLDER_TYPE");
                    }
                    Criteria permCri = new Criteria(Column.getColumn("CVCPermissionData","INPUT_ID"), permId, 0);
                    Row permRow = cvcDO.getRow("CVCPermissionData",permCri);
                    if (permRow != null) {
                        String account = (String)permRow.get("ACCOUNT_NAME");

                        Hashtable props = new Hashtable();
                        props.put("AttrName", rb.getString("admp.mgmt.fc_layout_common.text_user"));
                        props.put("AttrValue", account);

                        ArrayList detailsList = (detailsHash.get(objectId) != null ? (ArrayList)detailsHash.get(objectId) : new ArrayList());
                        detailsList.add(props);
                        detailsHash.put(objectId, detailsList);
                    }

                    Criteria maskCri;
                    Iterator maskIt;
                    ArrayList<Long> maskIdList = new ArrayList<Long>();
                    FileServerMgmtHandler.getAccessMaskList(permObjectType);
                    FileServerMgmtHandler.getAccessMaskList(permObjectType,true);

                    String permission = "";
                    maskCri = new Criteria(Column.getColumn("CVCAccessMaskData","PERM_DATA_ID"), permId, 0);
                    if (!maskInputIdList.isEmpty()) {
                        maskCri = maskCri.and(new Criteria(Column.getColumn("CVCAccessMaskData", "UNIQUE_ID"), StrUtil.getLongArray(maskInputIdList), 8));
                    }

                    maskIt = cvcDO.getRows("CVCAccessMaskData", maskCri);
                    while (maskIt.hasNext()) {
                        Row maskRow = (Row)maskIt.next();
                        Long mask = (Long)maskRow.get("ACCESS_MASK");
                        String permStr = rb.getString(FileServerMgmtUtil.getPermissionString(mask, permObjectType));
                        permission += (permission.equals("") ? permStr : ", " + permStr);
                        Long uniqueMaskId = (Long)maskRow.get("UNIQUE_ID");
                        maskIdList.add(uniqueMaskId);
                    }

                    if (!permission.equals("")) {
                        Hashtable props = new Hashtable();
                        props.put("AttrName", rb.getString("admp.common.attrib_disp_name.permissions"));
                        props.put("AttrValue", permission);

                        ArrayList detailsList = (detailsHash.get(objectId) != null ? (ArrayList)detailsHash.get(objectId) : new ArrayList());
                        detailsList.add(props);
                        detailsHash.put(objectId, detailsList);
                    }

                    Row r1 = cvcDO.getRow("WFRequestRowEditActions", new Criteria(Column.getColumn("WFRequestRowEditActions","ACTION_ID"), actionId,0));
                    if (r1 != null) {
                        String actionName = MessageFormat.format(rb.getString((String)r1.get("REQUEST_ROW_TEXT")),actionValue);

                        Long editActionId = (Long)r1.get("ACTION_ID");

                        Hashtable props = new Hashtable();
                        props.put("AttrName", rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_action"));
                        props.put("AttrValue", actionName);

                        ArrayList detailsList = (detailsHash.get(objectId) != null ? (ArrayList)detailsHash.get(objectId) : new ArrayList());
                        detailsList.add(props);

                        Hashtable props1 = new Hashtable();
                        if (editActionId.equals(WorkFlowUtil.ASSIGN_PERMISSION_TO_FOLDER) || editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP) || editActionId.equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER)) {
                            Long generationId = (Long)cvcDO.getFirstValue("RequestCVCResultGenerationMap","REPORT_GENERATION_ID");
                            DataObject resultDO = getFolderModificationResult(generationId);
                            Criteria resultCri = new Criteria(Column.getColumn("ADSMFolderModificationResult","CVC_FOLDER_ID"), folderId, 0);
                            resultCri = resultCri.and(new Criteria(Column.getColumn("ADSMFolderModificationResult","CVC_PERMISSION_ID"), StrUtil.getLongArray(maskIdList), 8));
                            resultCri = resultCri.and(new Criteria(Column.getColumn("ADSMFolderModificationResult","REPORT_GENERATION_ID"), generationId, 0));
                            resultCri = resultCri.and(new Criteria(Column.getColumn("ADSMFolderModificationResult","ERROR_CODE"),0L,1));
                            Iterator it = resultDO.getRows("ADSMFolderModificationResult", resultCri);
                            String resultString = "";
                            if (editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP)) {
                                if (actionResult != null) {
                                    String errorMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_adding_user_to_group"), actionValue);
                                    resultString = errorMessage + " " + actionResult + " ";
                                }
                                else {
                                    resultString = resultString + MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.user_successfully_added_to_the_group"), actionValue) + " ";
                                }
                            }
                            Hashtable<Long,ArrayList<Long>> errorVsPerms = new Hashtable<Long, ArrayList<Long>>();
                            // As in getWFModificationResults, remaining rows switch to the warning
                            // text and group distinct mask values by error code.
                            if (it.hasNext()) {
                                String message = "";
                                resultString = resultString + rb.getString("admp.mgmt.fileserver.perm_mgmt.warning.one_more_permissions_not_updated_successfully") + " ";
                                while (it.hasNext()) {
                                    Row resultRow = (Row)it.next();
                                    Long result = (Long)resultRow.get("ERROR_CODE");
                                    Long accessMaskInputId = (Long)resultRow.get("CVC_PERMISSION_ID");
                                    Row accessMaskRow = cvcDO.getRow("CVCAccessMaskData",new Criteria(Column.getColumn("CVCAccessMaskData","UNIQUE_ID"),accessMaskInputId,0));
                                    Long permVal = (Long)accessMaskRow.get("ACCESS_MASK");

                                    ArrayList<Long> permArray = (errorVsPerms.get(result) != null ? errorVsPerms.get(result) : new ArrayList<Long>());
                                    if (!permArray.contains(permVal)) {
                                        permArray.add(permVal);
                                    }
                                    errorVsPerms.put(result, permArray);
                                }
                            }
                            else if (editActionId.equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER)) {
                                resultString = resultString + rb.getString("admp.workflow.view_request.fsm.permissions_removed_successfully") + " ";
                            }
                            else if (editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP)) {
                                resultString = resultString + MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.permissions_added_successfully_to_the_group"), actionValue) + " ";
                            }
                            else {
                                resultString = resultString + rb.getString("admp.workflow.view_request.fsm.permissions_added_successfully") + " ";
                            }
                            for (Long errorCode : errorVsPerms.keySet()) {
                                ArrayList<Long> permArray = errorVsPerms.get(errorCode);
                                ArrayList<String> permStrList = new ArrayList<String>();
                                for (Long permVal : permArray) {
                                    permStrList.add(rb.getString(getPermissionString(permVal, permObjectType)));
                                }
                                resultString = resultString + rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode)) + " : " + permStrList.toString() + " ";
                            }
                            props1.put("AttrName", rb.getString("admp.workflow.workflow_result.edit_action_result"));
                            props1.put("AttrValue", resultString);
                        }
                        else if (editActionId.equals(WorkFlowUtil.ADD_TO_GROUP_HAVING_SAME_PERMISSION)) {
                            if (actionResult != null) {
                                String errorMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_adding_user_to_group"), actionValue);
                                props1.put("AttrName", rb.getString("admp.workflow.workflow_result.edit_action_result"));
                                props1.put("AttrValue", errorMessage + " " + actionResult);
                            }
                            else {
                                props1.put("AttrName", rb.getString("admp.workflow.workflow_result.edit_action_result"));
                                props1.put("AttrValue", MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.added_user_to_group"), actionValue));
                            }
                        }
                        else if (editActionId.equals(WorkFlowUtil.REMOVE_PERMISSION_FROM_FOLDER_BY_REMOVE_FROM_GROUP)) {
                            if (actionResult != null) {
                                String errorMessage = MessageFormat.format(rb.getString("admp.workflow.workflow_result.problem_in_removing_user_from_group"), actionValue);
                                props1.put("AttrName", rb.getString("admp.workflow.workflow_result.edit_action_result"));
                                props1.put("AttrValue", errorMessage + " " + actionResult);
                            }
                            else {
                                props1.put("AttrName", rb.getString("admp.workflow.workflow_result.edit_action_result"));
                                props1.put("AttrValue", MessageFormat.format(rb.getString("admp.workflow.view_request.fsm.removed_permission_by_removing_user_from_group"), actionValue));
                            }
                        }
                        // The action entry and the result entry are appended together. For an
                        // action with no branch above, the result table stays empty.
                        detailsList.add(props1);
                        detailsHash.put(objectId, detailsList);
                    }
                }
                else {
                    detailsHash.put(objectId, new ArrayList());
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return detailsHash;
    }

    /**
     * Workflow check of a server path, with the management scope and the workflow file server
     * lists forced on.
     */
    public static boolean isValidServerPathForWorkflow(String path,Long loginId, boolean isSelfRequest, ADMPAuthObject authObject) {
        return isValidServerPath(path,loginId,authObject, Boolean.TRUE, Boolean.TRUE, isSelfRequest,null);
    }

    /**
     * Non-self-request form of the full server path check.
     */
    public static boolean isValidServerPath(String path,Long loginId,ADMPAuthObject authObject,Boolean isForManagement,Boolean isWorkFlowMode, HashMap ouAndExcludeMap) {
        return isValidServerPath(path, loginId, authObject, isForManagement, isWorkFlowMode, Boolean.FALSE, ouAndExcludeMap);
    }

    /**
     * Decides whether the server in a UNC path is within the login's scope. For a non-admin
     * management check, the answer comes only from the configured file server list: with all
     * servers selected the server must be known to FileServerMgmtHandler, otherwise its name or
     * DNS name must be listed. Otherwise admins pass, names that are not known computers pass, and
     * other computers must match a computer row in one of the auth object's domains, inside the
     * delegated OUs when there are any. Any exception gives false.
     */
    private static boolean isValidServerPath(String path,Long loginId,ADMPAuthObject authObject,Boolean isForManagement,Boolean isWorkFlowMode, boolean isSelfRequest, HashMap ouAndExcludeMap) {
        try {
            String dnsName = null;
            // Example: \\fs1.corp.local\share gives dnsName fs1.corp.local and computer fs1.
            String computer = path.substring(path.indexOf("\\\\") + 2);
            if(computer.indexOf("\\") != -1) {
                computer = computer.substring(0,computer.indexOf("\\"));
            }

            if(computer.contains(".")){
                dnsName = computer;
                computer = computer.substring(0, computer.indexOf("."));
            }
            if (! loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && isForManagement) {
                Hashtable fileServerListHash = null;
                if (isWorkFlowMode) {
                    if (isSelfRequest) {
                        // A self request reads the requester policy tables with the fixed id -2 in
                        // place of the login id.
                        fileServerListHash = HelpdeskUtil.getFileServersList(Long.valueOf(-2L),"ReqPolicyAllFileServerMap","ReqPolicyFileServerMap","POLICY_ID","Requesterpolicy");
                    }
                    else {
                        fileServerListHash = HelpdeskUtil.getFileServersList(loginId,"ADMPRequesterAllfileserverMap","ADMPRequestersFileServerMap","LOGIN_ID","Requester");
                    }
                }
                else {
                    fileServerListHash = HelpdeskUtil.getFileServersList(loginId,"ADMPUserAllfileserverMap","ADMPUsersFileServerMap","LOGIN_ID");
                }
                Boolean isAllSelected = (Boolean) fileServerListHash.get("isAllSelected");
                if (isAllSelected) {
                    String objectGuid = FileServerMgmtHandler.getObjectGuidForFileServer(computer,dnsName);
                    if (objectGuid != null) {
                        return true;
                    }
                    return false;
                }
                else {
                    Boolean isValidFileServer = false;
                    ArrayList<Properties> fileServerList = (ArrayList<Properties>) fileServerListHash.get("fileServerList");
                    for (Properties fsProp : fileServerList) {
                        String fsName = (String) fsProp.get("NAME");
                        String fsDNSName = (String) fsProp.get("DNS_NAME");
                        if (computer.equalsIgnoreCase(fsName) || (dnsName != null && dnsName.equalsIgnoreCase(fsDNSName))) {
                            isValidFileServer = true;
                            break;
                        }
                    }
                    return isValidFileServer;
                }
            }

            if (loginId == CommonUtil.ADMIN_LOGIN_ID || !ComputerMgmtHandler.isComputer(computer, dnsName)) {
                return true;
            }
            ArrayList configuredDomains = authObject.getDomainNameList();
            Hashtable domainOUsMap = authObject.getDomainOUsMap();
            Hashtable<String, String> domainVsDefaultNamingContext = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext();
            ArrayList authOUList = null;
            for (int j = 0; j < configuredDomains.size(); j++) {
                String domainName = (String) configuredDomains.get(j);
                authOUList = (ArrayList) domainOUsMap.get(domainName);
                Criteria ouCrit = null;
                if (!authOUList.isEmpty()) {
                    for(int i=0;i<authOUList.size();i++) {
                        String ouDN = (String) authOUList.get(i);
                        boolean isExcludeChildOu = false;
                        // An OU mapped to true in ouAndExcludeMap matches only computers whose
                        // OU_DN_NAME equals it. Other OUs use a DISTINGUISHED_NAME criterion on
                        // the escaped OU DN.
                        if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty() && ouAndExcludeMap.get(ouDN) != null) {
                            isExcludeChildOu = (Boolean)((ouAndExcludeMap.get(ouDN)));
                        }
                        Criteria crite;
                        if(isExcludeChildOu) {
                            crite = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OU_DN_NAME"), ouDN, 0);
                        }
                        else {
                            crite = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DISTINGUISHED_NAME"), EscapeUtil.getEscapedOuDN(ouDN), 11);
                        }
                        if (ouCrit == null) {
                            ouCrit = crite;
                        }
                        else {
                            ouCrit = ouCrit.or(crite);
                        }
                    }
                }
                // A computer matches by name or DNS name within the domain, and also within any
                // delegated OU when the domain has some. An empty OU list leaves the domain as the
                // only limit.
                Criteria crit = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "COMPUTER_NAME"), computer, 0);
                if (dnsName != null) {
                    crit = crit.or(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DNS_NAME"), dnsName, 0));
                }
                crit = crit.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DOMAIN_NAME"), domainName, 0));
                if (ouCrit != null) {
                    crit = crit.and(ouCrit);
                }
                String defaultNamingContext = domainVsDefaultNamingContext.get(domainName);
                DataObject dataObj = ComputerMgmtHandler.getComputerListDO(defaultNamingContext, -1, 0, crit);
                if (!dataObj.isEmpty()) {
                    return true;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
             return false;
        }
    return false;
    }

     /**
      * Fills caller-supplied collections for a modification report export from all rows of
      * generationId, sorted by folder id and then permission id. pdf and html exports get one
      * summary row per folder in resultList, with permission details in detailsListHash under the
      * folder id and attribute id strings as keys. Other types add one detail row per permission
      * to resultList, with Integer keys. A folder's summary status becomes the warning as soon as
      * any of its rows has a non-zero error code.
      */
     public static void getExportData(Long generationId, ArrayList attributelist, Hashtable detailsListHash, ArrayList resultList, String reportType, AdventNetResourceBundle rb)
    {
        ArrayList folderIdList = new ArrayList();
        Hashtable resultHash=new Hashtable();
        ArrayList detailsList=new ArrayList();
        Hashtable detailsHash = new Hashtable();
        List accessMaskMapList=null;
        List advancedAccessMaskMapList=null;
        List inheritTypes=null;
        DataSet dataSet=null;
    	Connection connection = null;
        Hashtable<Long,Integer> folderIdVsResultIndex = new Hashtable<Long, Integer>();
        Integer resultStatusId = null;
        try
        {
        	//build query.
            Criteria reportGenerationCriteria = null;
			String baseTableName=FileServerMgmtHandler.getModifyFolderResultTableName(null);
			SelectQuery query =new SelectQueryImpl(Table.getTable(baseTableName));
			
			String accessMaskTable=	"CVCAccessMaskData";				
			String permissionTable="CVCPermissionData";				
			String folderSelTable="CVCFolderSelectionData";
			String configTable="CVConfigurationData";
			
			Join join1=new Join(baseTableName, accessMaskTable, new String[] {"CVC_PERMISSION_ID"},
					new String[] {"UNIQUE_ID"}, 1);
			
			Join join2=new Join(accessMaskTable, permissionTable, new String[] {"PERM_DATA_ID"},
					new String[] {"INPUT_ID"}, 1);
			Join join3=new Join(baseTableName, folderSelTable, new String[] {"CVC_FOLDER_ID"},
					new String[] {"INPUT_ID"}, 1);
			Join join4=new Join(folderSelTable,configTable, new String[] {"CVC_DATA_ID"},
					new String[] {"CVC_DATA_ID"}, 1);
			query.addJoin(join1);
			query.addJoin(join2);
			query.addJoin(join3);
			query.addJoin(join4);
			reportGenerationCriteria = new Criteria(Column.getColumn(baseTableName, "REPORT_GENERATION_ID"), generationId, 0);
			query.setCriteria(reportGenerationCriteria);
			// Sorting by folder id keeps each folder's rows together, which the summary path
			// relies on to close a folder's details list when the next folder id appears.
			query.addSortColumn(new SortColumn(baseTableName, "CVC_FOLDER_ID", true));
            query.addSortColumn(new SortColumn(baseTableName, "CVC_PERMISSION_ID", true));
			query.addSelectColumn(Column.getColumn(null, "*"));

            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            Long previousFolderId=null;
            Boolean isSummary=false;
            // isSummary also decides whether detail keys are attribute id strings or Integers.
            isSummary=(reportType.equalsIgnoreCase("pdf") || reportType.equalsIgnoreCase("html")); 
            
            while(dataSet.next())
            {
            	detailsHash =new Hashtable();
            	String permObjectType=(String) dataSet.getValue("FOLDER_TYPE");
            	accessMaskMapList=FileServerMgmtHandler.getAccessMaskList(permObjectType);
            	advancedAccessMaskMapList=FileServerMgmtHandler.getAccessMaskList(permObjectType, true);
            	inheritTypes=FileServerMgmtHandler.getInheritTypeList(permObjectType);
            	Long folderId=(Long)dataSet.getValue("CVC_FOLDER_ID");
            	Long errorCode=(Long)dataSet.getValue("ERROR_CODE");
            	String errorMsg=rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode));
            	if(isSummary)
            	{
            		
            			// The first row of a folder builds its summary row, records its index, and
            			// stores the previous folder's details.
            			if (!folderIdList.contains(folderId)) 
            			{		
            				resultHash =new Hashtable();
            				folderIdList.add(folderId);
            				ArrayList attibuteListForFolder=getAttributeList(ATTRIBUTE_IDS_SUMMARY);
            				for(int i=0;i<attibuteListForFolder.size();i++)
            				{
            					Properties prop=(Properties) attibuteListForFolder.get(i);
            					Integer attribId=(Integer)prop.get("ATTRIB_ID");
            					String columnName=(String)prop.get("ATTRIB_COLUMN_NAME");
            					switch(columnName){
            					case "FOLDER_NAME" :
            						resultHash.put(attribId, (String) dataSet.getValue("FOLDER_NAME"));
            						break;
            					case "FOLDER_PATH" :
            						resultHash.put(attribId, (String) dataSet.getValue("FOLDER_PATH"));
            						break;
            					case "ERROR_CODE" :
            						// The status starts as success or warning from the folder's
            						// first row. The else branch below switches it to the warning
            						// when a later row has a non-zero code.
            						if(errorCode.equals(0L)){
                                        resultHash.put(attribId, rb.getString(FileServerMgmtErrorHandler.getErrorMessage(0L)));
                                    }
            						else{
            							resultHash.put(attribId,  rb.getString("admp.mgmt.fileserver.perm_mgmt.warning.one_more_permissions_not_updated_successfully"));
            						}
            						// resultStatusId remembers which attribute holds the status,
            						// so later rows can overwrite it.
            						resultStatusId = attribId;
            						break;
            					case "CVC_FOLDER_ID" :
            						resultHash.put(attribId,folderId);
            						break;
            					}
            				}
            			    resultList.add(resultHash);
            			    folderIdVsResultIndex.put(folderId,(resultList.size()-1));
            			    // The previous folder's details are stored as soon as a new folder
            			    // begins. The last folder's details are stored after the loop.
            			    if(previousFolderId!=null){
            			    	detailsListHash.put(previousFolderId, detailsList);
            			    	detailsList=new ArrayList();
            			    	
            			    }
            		    }
            		    else
            		    { 
            		    	try{
            		    	// A later non-zero row of a folder already seen changes its summary
            		    	// status to the warning text.
            		    	if(!errorCode.equals(0L) && folderIdVsResultIndex.containsKey(folderId)) { 
            		    		Hashtable resultDetails = ((Hashtable)resultList.get(folderIdVsResultIndex.get(folderId)));
            		    		if(resultStatusId != null){
            		    			resultDetails.put(resultStatusId,  rb.getString("admp.mgmt.fileserver.perm_mgmt.warning.one_more_permissions_not_updated_successfully"));
            		    		}
            		    	}
            		    	}catch(Exception ex){
            		    		ex.printStackTrace();
            		    	}
            	        }
            		   
            }
            		else{
            			// Non-summary exports copy the ATTRIBUTE_IDS_STANDARD columns, by their
            			// ATTRIB_COLUMN_NAME, from the data set row into each detail row.
            			ArrayList attibuteListForStandard=getAttributeList(ATTRIBUTE_IDS_STANDARD);
            			
        				for(int i=0;i<attibuteListForStandard.size();i++)
        				{
        					Properties prop=(Properties) attibuteListForStandard.get(i);
        					Integer attribId=(Integer)prop.get("ATTRIB_ID");
        					String columnName=(String)prop.get("ATTRIB_COLUMN_NAME");
        					detailsHash.put(attribId,(Object) dataSet.getValue(columnName));
        				}
            		}
            	
            	     	
				String permStr="";
				Long permVal=(Long )dataSet.getValue("ACCESS_MASK");
				if(permVal.equals(-1L))
				{
					 permStr =rb.getString("admp.mgmt.fileserver.perm_mgmt.remove_perm.all_permission");
				}
				else
				{
				    permStr=getPermissionFromVal((ArrayList)accessMaskMapList, permVal, "ACCESS_MASK", "ACCESS_MASK_STRING");
				    if(permStr.equals(""))
				    {
				    	permStr=getPermissionFromVal((ArrayList)advancedAccessMaskMapList, permVal, "ACCESS_MASK", "ACCESS_MASK_STRING");
				    }
				}
				
				Long appliesToVal=(Long)dataSet.getValue("INHERIT_TYPE_FLAG");
				String appliesTo="";
				if(appliesToVal!=null)
				{
					appliesTo=rb.getString(getPermissionFromVal((ArrayList)inheritTypes, appliesToVal, "INHERIT_TYPE_FLAG", "APPLIES_TO_STRING"));
				}
				Long aceTypeVal=(Long)dataSet.getValue("ACE_TYPE");
				String aceType=rb.getString(getAceTypeString(aceTypeVal));
				// The per-permission columns come from DETAIL_ATTRIBUTE_IDS_SUMMARY for both
				// export kinds.
				ArrayList detailsAttributeList=getAttributeList(DETAIL_ATTRIBUTE_IDS_SUMMARY);
				for(int i=0; i<detailsAttributeList.size();i++)
    			{
    				Properties prop=(Properties) detailsAttributeList.get(i);
    				Integer attribId=(Integer)prop.get("ATTRIB_ID");
    				String attribIdString=attribId.toString();
    				String columnName=(String)prop.get("ATTRIB_COLUMN_NAME");
    				switch(columnName){
    				  case "ACCOUNT_NAME" : detailsHash.put(isSummary ? attribIdString : attribId,(String)dataSet.getValue("ACCOUNT_NAME")); break;
    				  case "ACCESS_MASK" : detailsHash.put(isSummary ? attribIdString : attribId,rb.getString(permStr)); break;
    				  // The ACE_TYPE key receives the ACE type text and the INHERIT_TYPE_FLAG
    				  // key receives the applies-to text, matching their column names.
    				  case "ACE_TYPE" : detailsHash.put(isSummary ? attribIdString : attribId,aceType); break;
    				  case "INHERIT_TYPE_FLAG" : detailsHash.put(isSummary ? attribIdString : attribId,appliesTo);break;
    				  case "ERROR_CODE" : detailsHash.put(isSummary ? attribIdString : attribId,errorMsg); break;
    				}
    			}
				// Summary exports keep details per folder. Other types add each detail row
				// straight to resultList.
				if(reportType.equalsIgnoreCase("pdf") || reportType.equalsIgnoreCase("html")){
					detailsList.add(detailsHash);
				previousFolderId=folderId;
				}
				else{
					resultList.add(detailsHash);
				}
					}
			// Stores the details of the last folder, which no later folder row flushed.
			if(!detailsList.isEmpty()){
			detailsListHash.put(previousFolderId, detailsList);
			}
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
        	  // DBUtil releases the data set and the connection even when reading fails.
        	  DBUtil.closeDataSetAndConnection(dataSet, connection);
        	}
     }

	/**
	 * Fetches the report attribute props for the given ids from ReportAttributeHandler, in the
	 * order of the ids given.
	 */
	public static ArrayList getAttributeList(Integer[] attributeIds)
	{
		ArrayList attributeList= new ArrayList();
		ArrayList attributeIdlist= new ArrayList();
		attributeIdlist=new ArrayList(Arrays.asList(attributeIds));
		attributeList = ReportAttributeHandler.getInstance().getAttributeProps(attributeIdlist);
		return attributeList;
	}

    /**
     * Returns the sub-attribute props for standard reports: the modify set for the modify folder
     * permissions report id, and the other set for any other id.
     */
    public static ArrayList getAttributeListForStandardReport(Integer reportId)
    {
    	ArrayList attributelist=new ArrayList();
		
		if(reportId.equals(ReportsUtil.MODIFY_FOLDER_PERMISSIONS_REPORT_ID))
		{
            attributelist = ReportAttributeHandler.getInstance().getAttributeProps(new ArrayList<Integer>(Arrays.asList(SUBATTRIBUTE_IDS_MODIFY)));
		}
		else
    	{	
    		attributelist = ReportAttributeHandler.getInstance().getAttributeProps(new ArrayList<Integer>(Arrays.asList(SUBATTRIBUTE_IDS_OTHERS)));
		}
		return attributelist;
    }

    /**
     * Maps each mask value to the name at the same index of the parallel name array, by exact
     * value. Values with no entry are skipped, so the output can be shorter than the input.
     */
    public static ArrayList getStringValueForPermission(ArrayList<Long> permissionList)
    {
     ArrayList permissionMaskList = new ArrayList();
     String [] accessMaskName = { "FULL_CONTROL", "MODIFY_PERMISSIONS","GENERIC_EXECUTE",
    		 "GENERIC_READ", "GENERIC_WRITE","LIST_FOLDER_CONTENTS", "FILE_EXECUTE",
    		 "FILE_READ_DATA","FILE_READ_ATTRIBUTES","FILE_READ_EA","FILE_WRITE_DATA",
    		 "FILE_APPEND_DATA","FILE_WRITE_ATTRIBUTES","FILE_WRITE_EA", "FILE_DELETE_CHILD" ,
    		 "DELETE","READ_CONTROL", "WRITE_DAC","WRITE_OWNER"};
     Long[] accessMaskValue = { 2032127L,1245631L,1179817L,1179785L,1048854L,
    		 131241L,32L,1L,128L,8L,2L,4L,256L,16L,64L,65536L,131072L,262144L,524288L};
     for(Long permission: permissionList)
 	  {
 		   for (int i = 0; i < accessMaskValue.length; i++) 
 		   {
 			   if (accessMaskValue[i].equals(permission)) 
 			   {
 				   String maskValue = accessMaskName[i];
 				   permissionMaskList.add(maskValue);
 				   break;
 			   }
 		   }
 		
 	  }
       return permissionMaskList;
    }

    /**
     * Reverse of getStringValueForPermission. Names match ignoring case, and unknown names are
     * skipped rather than mapped to 0.
     */
    public static ArrayList getLongValueForPermission(ArrayList<String> permissionList)
    {
     ArrayList permissionMaskList = new ArrayList();
     String [] accessMaskName = { "FULL_CONTROL", "MODIFY_PERMISSIONS","GENERIC_EXECUTE",
    		 "GENERIC_READ", "GENERIC_WRITE","LIST_FOLDER_CONTENTS", "FILE_EXECUTE",
    		 "FILE_READ_DATA","FILE_READ_ATTRIBUTES","FILE_READ_EA","FILE_WRITE_DATA",
    		 "FILE_APPEND_DATA","FILE_WRITE_ATTRIBUTES","FILE_WRITE_EA", "FILE_DELETE_CHILD" ,
    		 "DELETE","READ_CONTROL", "WRITE_DAC","WRITE_OWNER"};
     Long[] accessMaskValue = { 2032127L,1245631L,1179817L,1179785L,1048854L,
    		 131241L,32L,1L,128L,8L,2L,4L,256L,16L,64L,65536L,131072L,262144L,524288L};
     for(String permission: permissionList)
 	{
 		Long maskValue = 0L;
 		for (int i = 0; i < accessMaskName.length; i++) 
 		{
 			if (accessMaskName[i].equalsIgnoreCase(permission)) 
 			{
 				maskValue = accessMaskValue[i];
 				permissionMaskList.add(maskValue);
 				break;
 			}
 		}
 		
 	}
       return permissionMaskList;
    }

    /**
     * Maps an applies-to constant name to its inherit flag value by exact, case-sensitive match.
     * Any other name gives 0, the same as APPLIES_TO_FOLDER. A null name throws, because a String
     * switch cannot take null.
     */
    public static long getLongValueForInheritType(String appliesTo)
    {
    	long inheritFlagValue=0L;
    	
    	switch(appliesTo){
    	case "APPLIES_TO_FOLDER" : inheritFlagValue=0L; break;
    	case "APPLIES_TO_FOLDER_FILES" : inheritFlagValue=1L; break;
    	case "APPLIES_TO_FOLDER_SUBFOLDER" : inheritFlagValue=2L; break;
    	case "APPLIES_TO_FOLDER_SUBFOLDER_FILES" : inheritFlagValue=3L; break;
    	case "APPLIES_TO_FILES" : inheritFlagValue=9L; break;
    	case "APPLIES_TO_SUBFOLDERS" : inheritFlagValue=10L; break;
    	case "APPLIES_TO_SUBFOLDERS_FILES" : inheritFlagValue=11L; break;    	
    	
    	}
    	return inheritFlagValue;
    }

    /**
     * Classifies a configured file server by the OPERATING_SYSTEM of its computer row, joined on
     * OBJECT_GUID. Text containing onefs gives OneFS and netapp gives Netapp, tested in that order
     * and ignoring case. Anything else, no row, or an error gives win_server.
     */
    public static String getFileServerType(String serverName)
    {
    	String type="win_server";
    	 try
         {
    		 String tableName="ADSMFileServers";
    		 String joinTable="ADSMComputerGeneralDetails";
    		 Criteria crit = new Criteria(Column.getColumn(tableName, "NAME"), serverName, 0);
    		 SelectQuery sq=new SelectQueryImpl(Table.getTable(tableName));
    		 sq.addJoin(new Join(Table.getTable(tableName),Table.getTable(joinTable),new String[] {"OBJECT_GUID"}, new String[] {"OBJECT_GUID"}, 2));
             sq.setCriteria(crit);
             sq.addSelectColumn(Column.getColumn(null, "*"));
             DataObject dObj=  CommonUtil.getPersistence().get(sq);
             if(dObj!=null && !dObj.isEmpty())
             {    	         	 
        	 Row r=dObj.getFirstRow(joinTable);
        	 String osType=((String)r.get("OPERATING_SYSTEM")).toLowerCase();
        	 if(osType.contains("onefs")){
        		 type="OneFS";
        	 }else if(osType.contains("netapp")){
        		 type="Netapp";
        	 }
             }
         }
    	 catch(Exception e)
    	 {
    		 e.printStackTrace();
    	 }
    	 return type;
    }

    /**
     * Adds one to the usage counter named fsm_mgmt_ plus type, e.g. fsm_mgmt_Netapp. Failures are
     * printed and ignored.
     */
    public static void updateFSMTypeCount(String type,Long loginId)
    {
    	StringBuilder paramName=new StringBuilder("fsm_mgmt_");
    	try{		
		paramName=paramName.append(type);	
	  ModuleFeatureCountsHandler.getInstance().updateFeatureCount(paramName.toString(), METrackerConstantsUtil.OBJECTS_COUNT, Long.valueOf(1L), loginId, false, false);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    /**
     * Non-workflow form of the DFS namespace path check.
     */
    public static Boolean isValidDFSNamespacePath(String path,Long loginId)
    {
    	return isValidDFSNamespacePath(path, loginId, false,false);
    }

    /**
     * Checks whether a DFS path is within the login's delegated namespaces. Admins pass, and so do
     * logins with all namespaces selected. Otherwise the path must start with a delegated entry
     * path, ignoring case. A bare \\domain path also passes when some delegated entry is in that
     * domain. Errors give false.
     */
    public static Boolean isValidDFSNamespacePath(String path,Long loginId, boolean isWorkFlowMode, boolean isSelfRequest)
    {    	
    	try{
    		String dfsNamespace="";
    		// Example: \\corp.local\ns\dir gives domainName corp.local and dfsNamespace ns\dir.
    		// Without a second backslash, dfsNamespace stays empty.
    		String domainName = path.substring(path.indexOf("\\\\") + 2);
    		if (domainName.indexOf("\\") != -1) {
    			dfsNamespace = domainName.substring(domainName.indexOf("\\") + 1);
    			domainName = domainName.substring(0, domainName.indexOf("\\"));
    		}    
    		if(DelegationUtil.ADMIN_LOGIN_ID.longValue() == loginId.longValue()  ){
    			return true;
    		}
    		Hashtable fileServerListHash=HelpdeskUtil.getDFSServerList(loginId, isWorkFlowMode, isSelfRequest);
    		Boolean isAllSelected=(Boolean)fileServerListHash.get("isAllSelected");
    		if(isAllSelected){
    			return true;
    		}
    		ArrayList<Properties> fileServerList =(ArrayList<Properties>)fileServerListHash.get("fileServerList");
    		if(fileServerList.size()>0)
    		for(Properties fileServerProp: fileServerList){
    		String entryPath=(String)fileServerProp.get("NAME");
    		if(StringUtils.startsWithIgnoreCase(path, entryPath)){
    			return true;
    		}
    		if(dfsNamespace.equals("")){
    			String namespaceDomainName = entryPath.substring(path.indexOf("\\\\") + 2);
    			if (namespaceDomainName.indexOf("\\") != -1) {    				
    				namespaceDomainName = namespaceDomainName.substring(0, namespaceDomainName.indexOf("\\"));
    			}
    			if(domainName.equals(namespaceDomainName)){
    				return true;
    			}
    		}
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}    	
    	return false;    	
    }

    /**
	 * Description : This function check the given server name is a valid IP
	 * address or not
	 * 
	 * @param serverName
	 *          - String - Name of server or IP address
	 * 
	 * @return isValidIPAddress - Boolean
	 */
	public static Boolean  isIPAddress(String serverName){		
		Boolean isValidIPAddress = false;
		try{
			// Accepts only dotted IPv4 text: four parts of 0 to 255, leading zeros allowed, as in
			// 010. Names, IPv6 and ports do not match, and a null name gives false through the
			// caught exception.
			String ipPattern = "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
			Pattern pattern = Pattern.compile(ipPattern);
			Matcher matcher = pattern.matcher(serverName);
			isValidIPAddress = matcher.matches();
		}catch(Exception e){
			e.printStackTrace();
		}
		return isValidIPAddress;
	}

	/**
	 * Decides whether a raw permission entry meets a campaign's permission filter. Share entries
	 * and deny entries return false. prop holds lists whose first element is read. The entry's
	 * numeric mask is split into the known masks it fully contains and normalized, and the display
	 * text is stored as permissionStr. The filter's basic and advanced ids are normalized the same
	 * way. A filter containing -1 passes. Otherwise the entry must hold all the filter's basic
	 * masks, and either exactly six basic masks or all the filter's advanced masks.
	 */
	public static boolean filterForACCPermissionDetails(Properties prop, String accEntitlementPermissionDetails, AdventNetResourceBundle rb) {
		
		ArrayList permissionTypeArr = (ArrayList) prop.get("permissionType");
		String permissionType = ((String)permissionTypeArr.get(0)).toLowerCase();
		ArrayList accessMaskValArr = (ArrayList) prop.get("accessMaskVal");
		String accessMakValStr = (String)accessMaskValArr.get(0);
		Long accessMaskVal = new Long(accessMakValStr);
		
		ArrayList permissionArr = (ArrayList) prop.get("permission");
		Properties permProperties = (Properties)permissionArr.get(0);
		
		String aceType = "";
		if(permProperties.containsKey("aceType")){
			aceType = ((ArrayList)permProperties.get("aceType")).get(0).toString();
		}
		
		if(permissionType.equals("share") || ("admp.native.reports.ntfs_reports.permissions.accesstype_deny").equalsIgnoreCase(aceType)){
			return false;
		}
		
		Long[] maskVals = { 2032127L, 32L, 1L, 128L, 8L, 2L, 4L, 256L, 16L,
				64L, 65536L, 131072L, 262144L, 524288L, 1245631L, 1179817L,
				1179785L, 1048854L, 131241L };
		
		ArrayList<Long> accessMaskVals = new ArrayList<Long>();
		
		// keep every known mask whose bits are all set in the entry's access mask
		for (Long maskVal : maskVals) {
			// Example: an entry mask of 3 keeps the known masks 1 and 2. A combined value such as
			// 2032127 is kept only when every one of its bits is set.
			if ((accessMaskVal & maskVal) == maskVal) {
				accessMaskVals.add(maskVal);
			}
		}
		// appliesToVal 0 lets only basic groups whose RELATED_INHERITED_FLAG list contains 0
		// absorb advanced masks.
		ArrayList<Long> resultantMasks = FileServerMgmtUtil.updatePermissionVals(accessMaskVals, 0L, permissionType);
		
		ArrayList<Long> basicOnSelectMasks = FileServerMgmtUtil.fillWithBasicOnSelectVals(resultantMasks, permissionType);
		ArrayList<Long> basicMasks = FileServerMgmtUtil.removeAdvancedMasks(basicOnSelectMasks, permissionType);
		// advMasks is the full expansion of the entry's basic masks plus its leftover advanced
		// masks, so a filter advanced mask counts as held when a held basic group implies it.
		ArrayList<Long> advMasks = FileServerMgmtUtil.fillWithOnSelectVals(basicMasks, permissionType);
		advMasks.addAll(FileServerMgmtUtil.removeBasicMasks(resultantMasks, permissionType));

        ArrayList<Properties> permProps = FileServerMgmtUtil.getPropListFromPermVals(resultantMasks, permissionType, rb);
        String permission = "";
        for (Properties permProp : permProps) {
            if (permission.equals("")) {
                permission = permission + (String) permProp.get("ACCESS_MASK_STRING");
            } else {
                permission = permission + ", " + (String) permProp.get("ACCESS_MASK_STRING");
            }
        }
        if (!permission.equals("")) {
            ArrayList permStr = new ArrayList();
            permStr.add(permission);
            permProperties.put("permissionStr", permStr);
        }
		
		JSONObject permissionDetails = new JSONObject(accEntitlementPermissionDetails);
		
		ArrayList<String> basicPermissionStrId = FcJSONUtility.getJsonArrayAsList(new JSONArray(permissionDetails.get("basicPermissionId").toString()));
		ArrayList<String> advancedPermissionStrId = FcJSONUtility.getJsonArrayAsList(new JSONArray(permissionDetails.get("advancedPermissionId").toString()));
		
		accessMaskVals = new ArrayList<Long>();
		
		for (String id : basicPermissionStrId) {
			accessMaskVals.add(Long.parseLong(id));
		}
		for (String id : advancedPermissionStrId) {
			accessMaskVals.add(Long.parseLong(id));
		}
		
		// A filter with -1 matches any allow, non-share entry. In that case the accessMask_ lists
		// below are not reset.
		if(accessMaskVals.contains(-1L)){
			return true;
		}
		resultantMasks = FileServerMgmtUtil.updatePermissionVals(accessMaskVals, 0L, permissionType);
		
		basicOnSelectMasks = FileServerMgmtUtil.fillWithBasicOnSelectVals(resultantMasks, permissionType);
		ArrayList<Long> campaignSelectedBasicMask = FileServerMgmtUtil.removeAdvancedMasks(basicOnSelectMasks, permissionType);
		ArrayList<Long> campaignSelectedAdvancedMask = FileServerMgmtUtil.removeBasicMasks(resultantMasks, permissionType);
		
		// One key per listed mask value plus Special is reset to an empty list in prop on each
		// call that reaches the final check.
		prop.put("accessMask_2032127", new ArrayList<Long>());
		prop.put("accessMask_1245631", new ArrayList<Long>());
		prop.put("accessMask_1179817", new ArrayList<Long>());
		prop.put("accessMask_1179785", new ArrayList<Long>());
		prop.put("accessMask_1048854", new ArrayList<Long>());
		prop.put("accessMask_131241", new ArrayList<Long>());
		prop.put("accessMask_Special", new ArrayList<Long>());
		
		boolean status = basicMasks.containsAll(campaignSelectedBasicMask) && (basicMasks.size() == 6 || advMasks.containsAll(campaignSelectedAdvancedMask));
		
		return status;
	}

	/**
	 * Localizes a scan depth: -1 gives the all_levels text, 0 the parent_level text, and any other
	 * n fills the upto_n_levels pattern, e.g. 3. A null level is printed as an error and gives an
	 * empty string.
	 */
	public static String getFolderLvlMessage(Long folderLevel, AdventNetResourceBundle rb) {
		
		String folderLvlStr = "";
		try {
			if(folderLevel.equals(-1L)){
				folderLvlStr = rb.getString("admp.mgmt.fileserver.perm_mgmt.remove_perm.scan_level.all_levels");
			}
			else if(folderLevel.equals(0L)){
				folderLvlStr = rb.getString("admp.mgmt.fileserver.perm_mgmt.remove_perm.scan_level.parent_level");
			}
			else{
				folderLvlStr = MessageFormat.format(rb.getString("admp.mgmt.fileserver.perm_mgmt.remove_perm.scan_level.upto_n_levels"), folderLevel);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return folderLvlStr;
	}
}
