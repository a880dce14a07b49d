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

public class FileServerMgmtUtil {

    public static Integer TASK_RUNNING          	= 0;
    public static Integer TASK_SUCCESS              = 1;
    public static Integer TASK_COMPLETED_ERROR      = 2;
    public static Integer TASK_INTERUPTED      		= 3;
    public static Integer TASK_NOT_LICENSED         = 4;
    public static Long FILE_SERVER_MGMT_CATEGORY_ID = 57L;
    public static Integer EXISTING_PERMISSION       = 0;
    public static Integer NEW_PERMISSION            = 1;
    public static Integer MODIFIED_PERMISSION       = 2;
    public static Integer REMOVED_PERMISSION        = 3;
    public static Integer[] ATTRIBUTE_IDS_SUMMARY     = {9101, 9102, 9103, 9104};
    public static Integer[] ATTRIBUTE_IDS_STANDARD     = {9101, 9102};
    public static Integer[] DETAIL_ATTRIBUTE_IDS_SUMMARY = {12161,12162,12163,12164,12165};
    public static Integer[] DETAIL_ATTRIBUTE_IDS_STANDARD = {12161,12162,12164,12165};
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
	 * Builds one breadcrumb entry per segment of a UNC path. "\\srv\share\dir" gives names srv,
	 * share, dir with paths "\\srv", "\\srv\share", "\\srv\share\dir". Only the name is
	 * HTML-escaped; the path is kept raw. A path not starting with "\\" gives an empty list, and a
	 * null path throws.
	 */
	public static ArrayList<HashMap> getFolderPathVsNameList(String folderPath){
    	final String META = "\\";
    	final int offset = 2;
    	ArrayList<HashMap> folderMap = new ArrayList<HashMap>();
    	if(folderPath.startsWith("\\\\"))
    	{
			int i=offset,endIndex = folderPath.length(),nextIndex;
			while(i<endIndex)
			{
				nextIndex = folderPath.indexOf(META, i);
				if(nextIndex ==-1)
					nextIndex = endIndex;
				HashMap map = new HashMap();
				map.put("FolderName",CommonUtil.htmlEscape(folderPath.substring(i, nextIndex)));// folder name
				map.put("FolderPath", folderPath.substring(0, nextIndex));// folder path
				folderMap.add(map);
				// Continuing past the separator means an empty segment, as from "\\\\", still
				// yields an entry with an empty name.
				i = nextIndex+1;
			}
    	}
    	return folderMap;
    }

   /**
    * Maps a share path to the admin-share path of its local folder, e.g. local path "D:\data" on
    * server srv gives "\\srv\d$\data". Returns null when the local path has no drive letter or any
    * lookup fails; failures are only logged.
    */
   public static String getRemoteLocalPath(String folderPath, String domainName,Long loginId)
   {
    	String shareRemoteLocalPath = null;
    	try{
    		String serverName = getServerForFolder(folderPath);
    		Properties shareProp = ADHandler.getShareFolderInfo(serverName,getShareNameForFolder(folderPath),domainName, loginId);
    		String localPath = (String) shareProp.get("localPath");
    		int index=localPath.indexOf(":");
    		int index2=localPath.indexOf("ClusterStorage");
    		// A local path like "D:\dir" maps to the administrative share "\\server\d$\dir"
    		if (index==1){
             shareRemoteLocalPath = "\\\\" + serverName+"\\"+localPath.substring(0,1).toLowerCase()+"$"+localPath.substring(2);
    		}
            if(index==1 && index2 == 3){
            	// Only for a path of the form "X:\ClusterStorage\...": the 17 skipped characters
            	// are "X:\ClusterStorage", so "C:\ClusterStorage\Volume1\data" gives
            	// "\\server\ClusterStorage$\Volume1\data". The ClusterStorage$ form replaces the
            	// drive-letter share only when the volume is reported as cluster shared.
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
    public static String getDomainForFolder(String folderPath) {
    	return getDomainForFolder(folderPath, null);
    }
    public static String getDomainForFolder(String folderPath, DataObject fileServerDO) {
    	String domainName = "";
    	// An empty server name skips the file server lookup, and an empty result from either
    	// lookup falls back to the default domain, so the result is never empty from this code.
    	String serverName = getServerForFolder(folderPath);
    	if (!serverName.equals("")) {
    		domainName = ManageFileServerList.getDomainForFileServer(serverName, fileServerDO);
    	}
    	if (domainName.equals("")) {
    		domainName = DomainUtil.getDefaultDomain();
    	}
    	return domainName;
    }
    
    public static String getServerForFolder(String folderPath) {
    	String serverName = "";
    	ArrayList<String> folderPathSplitted = getSplittedFolderPath(folderPath);
    	if (folderPathSplitted.size() > 0) {
    		serverName = folderPathSplitted.get(0);
    	}
    	return serverName;
    }
    
    /**
     * Splits "\\srv\share\dir" into [srv, share, dir]. One trailing backslash is dropped first.
     * Null, empty, "\\" or a path without the leading "\\" all give an empty list.
     */
    public static ArrayList<String> getSplittedFolderPath(String folderPath) {
    	ArrayList<String> folderPathSplitted = new ArrayList<String>();
    	if (folderPath != null && !folderPath.equals("") && !folderPath.equals("\\\\")) {
    		if (folderPath.endsWith("\\")) {
    			folderPath = folderPath.substring(0, (folderPath.length()-1));
    		}
    		if (folderPath.startsWith("\\\\")) {
	    		String str = folderPath.substring(2);
	    		String[] arr = str.split("\\\\");
	    		for(int i=0;i<arr.length;i++){
	    			folderPathSplitted.add(arr[i]);
	    		}
    		}
    	}
    	return folderPathSplitted;
	}
    
    /**
     * Rebuilds the folder path under the given server name, keeping every segment after the first,
     * and stores the admin-share form under LOCAL_PATH. That value is null when it cannot be
     * resolved, and any exception leaves folderProp unchanged.
     */
    public static void getServerLocalPath(String  serverName, Properties folderProp, String domainName, Long loginId)
    {
    	try{
    	ArrayList<String> folderPathSplitted = getSplittedFolderPath(folderProp.get("FOLDER_PATH").toString());
	    String serverLocalPath = "\\\\" + serverName;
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
	private static String getShareNameForFolder(String folderPath) {
		String shareName = "";
    	ArrayList<String> folderPathSplitted = getSplittedFolderPath(folderPath);
    	if (folderPathSplitted.size() > 1) {
    		shareName = folderPathSplitted.get(1);
    	}
    	return shareName;
	}

	/**
	 * Type comes from the segment count: 1 is SERVER, 2 is SHARE, 3 or more is FOLDER, 0 is
	 * INVALID.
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
			JSONObject customParams = new JSONObject("{}");
			if(customParam != null && !customParam.isEmpty()) {
				customParams = new JSONObject(reqParams.getCustomParams());
			}
			boolean showOnlyDomainComputers = customParams.optBoolean("showOnlyDomainComputers",false);
			// Popup 89 limits the domain list to the domains the helpdesk auth object is
			// authorised for under 1915. The list is cloned before iteration so the auth object's
			// own list is never walked directly.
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
				String defaultNamingContext = reqParams.getDomainName();
				// Throws NullPointerException when the request carries no domain name; the catch
				// below swallows it and leaves the domain list empty.
				if(!defaultNamingContext.equals("")){
					domainList.add(DomainUtil.getDomainName(defaultNamingContext));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
            if(reqParams.getInputParamsMap().has("requestType")){
				paramsResultType=(String)reqParams.getInputParamsMap().get("requestType");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
    	// A null, empty or bare "\\" path means the popup lists servers. The == test matches only
    	// the same string instance, so an empty string built elsewhere falls through to the else
    	// branch.
    	if(folderPath == null || folderPath == "" || folderPath.equals("\\\\")){
    		resultType = "SERVER";
    	}else{
    		if(folderPath.endsWith("\\")){
    			// Two characters are cut here although only one trailing backslash was checked, so
    			// "\\srv\share\" becomes "\\srv\shar"; the count below then depends on that
    			// shorter string.
    			folderPath = folderPath.substring(0, (folderPath.length()-2));
    		}
    		// A path without the leading "\\" is classed as a folder. A path with one segment
    		// after "\\" is classed as a share, two or more as a folder, so a single server name
    		// alone is reported as SHARE.
    		if(!folderPath.startsWith("\\\\")) {
    			resultType = "FOLDER";
    		} else {
		    	String str = folderPath.substring(2);
		    	String[] arr = str.split("\\\\");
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
    		authOUList = reqParams.getAuthOUList();
    		if(paramsResultType!=null && paramsResultType.equalsIgnoreCase("computer")){
    			resultTableName = "ADSMComputerGeneralDetails";
    			cvModule = "ReportFoldersPopup";
    		}
    	} else if(resultType.equalsIgnoreCase("SHARE")) {
    		// Share and folder results are read from per-session tables, so the session id must
    		// match the one used when those tables were filled.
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
    	if(domainList!=null && domainList.size()>0){
    		prop.put("domainList", domainList);
    	}

    	return prop;
	}

	public static Properties getDFSFolderTypeProp(String folderPath, String domainName, PopupReqParams reqParams) {
		Properties prop = new Properties();
		String resultType = "FOLDER";
		String resultTableName = "ADSMConfiguredDFSNamespaces";
		String imageColumn = "OBJECT_CLASS";
		String cvModule = "FileServerPopup";
		ArrayList authOUList = new ArrayList();
    	// The namespace root, with or without a trailing backslash and compared
    	// case-insensitively, is treated like the server level and lists the configured
    	// namespaces.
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
	 * Throws on a null status; any value other than TASK_SUCCESS, including running, counts as not
	 * successful.
	 */
	public static Boolean isSuccess(Long status) {
		Boolean isSuccess = false;
		if(status.longValue() == TASK_SUCCESS.longValue()) {
			isSuccess = true;
		}
		return isSuccess;
	}
	
	public static String getStatus(AdventNetResourceBundle rb, Long generationId, Long status) {
		String statusMessage = rb.getString("admp.mgmt.fileserver.perm_mgmt.statusmsg.started");
		// A running task with no status held by the task manager is reported as having ended
		// unexpectedly. TASK_INTERUPTED and unknown codes keep the "started" message.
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

	private static String getStatusMessage(AdventNetResourceBundle rb, int currentTaskCode) {
		String message = rb.getString("admp.mgmt.fileserver.perm_mgmt.statusmsg.task_in_progress");
		if(currentTaskCode == StatusUpdater.TASKCODE.TASK_SCHEDULED.getValue()) {
			message = rb.getString("admp.mgmt.fileserver.perm_mgmt.statusmsg.task_scheduled");
		} else if(currentTaskCode == StatusUpdater.TASKCODE.TASK_COMPLETED.getValue() ) {
			message = rb.getString("admp.mgmt.fileserver.perm_mgmt.statusmsg.task_completed");
		}
		return message;
	}

	public static Properties getUIProp(Properties prop, ArrayList columnList) {
		Properties uiProp = new Properties();
		for(int i=0; i<columnList.size(); i++) {
			HashMap details = (HashMap)columnList.get(i);
			String columnName = (String)details.get("COLUMN_NAME");
			String value = (String)prop.get(columnName);
        	// MESSAGE is not read from prop; it is derived from ERROR_CODE, which must then be a
        	// numeric string or parsing throws.
        	if(columnName.equals("MESSAGE")) {
        		Long errorCode = Long.valueOf((String)prop.get("ERROR_CODE"));
        		value = FileServerMgmtErrorHandler.getErrorMessage(errorCode);
        	}
        	// Missing values are shown as "-" so every listed column gets a cell, keyed by
        	// COLUMN_ID.
        	if(value == null) {
        		value = "-";
        	}
        	Integer columnId = (Integer)details.get("COLUMN_ID");
        	uiProp.put(columnId, value);
		}
		return uiProp;
	}
	
	/**
	 * Returns an empty map when no row matches the generation id or the query fails; otherwise
	 * only the first row's CVC_DATA_ID and REPORT_ID are used.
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
	 * Indexes permissions as sid, then applies-to type, then ACE type, then the lower-cased
	 * isInherited flag. A later entry with the same four keys replaces the earlier one.
	 */
	public static Hashtable<String, Hashtable<Long, Hashtable<Long, Hashtable<String, Properties>>>> getUserBasedFolderPermissions(HttpServletRequest request, String folderPath, Long loginId, AdventNetResourceBundle rb, boolean includeInherited, String permObjectType) {
		Hashtable<String, Hashtable<Long, Hashtable<Long, Hashtable<String, Properties>>>> userPermissions = new Hashtable<String, Hashtable<Long, Hashtable<Long, Hashtable<String, Properties>>>>();
    	ArrayList<Properties> permissionProps = FileServerMgmtUtil.getFolderPermissions(request, folderPath, loginId, rb, includeInherited, permObjectType,true,false);
    	for(Properties permissionProp : permissionProps) {
    		String sid = (String) permissionProp.get("sid");
    		Long inheritType = (Long) permissionProp.get("appliesToVal");
    		Long aceType = (Long) permissionProp.get("aceTypeVal");
    		String isInheritedStr = ((String) permissionProp.get("isInherited")).toLowerCase();
    		Hashtable<Long, Hashtable<Long, Hashtable<String, Properties>>> inheritTypeList = new Hashtable<Long, Hashtable<Long, Hashtable<String, Properties>>>();
    		Hashtable<Long, Hashtable<String, Properties>> aceTypeList = new Hashtable<Long, Hashtable<String, Properties>>();
    		Hashtable<String, Properties> isInheritedHash = new Hashtable<String, Properties>();
    		// Existing inner tables are reused so entries under a sid that differ in any key are
    		// merged rather than dropped. The innermost table is stored under the ACE type but
    		// keyed by the isInherited flag, so the reuse lookup at this level uses that flag.
    		if(userPermissions.get(sid) != null) {
    			inheritTypeList = userPermissions.get(sid);
    			if(inheritTypeList.get(inheritType) != null) {
    				aceTypeList = inheritTypeList.get(inheritType);
    				if(aceTypeList.get(isInheritedStr) != null) {
    					isInheritedHash = aceTypeList.get(isInheritedStr);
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
		if(request != null) {
			HttpSession session = request.getSession();
			authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
		}
		return FileServerMgmtUtil.getFolderPermissions(authObject, folderPath, loginId, rb, includeInherited, permObjectType, isHandleInherited, removeUnAuthorized);
	}

}
