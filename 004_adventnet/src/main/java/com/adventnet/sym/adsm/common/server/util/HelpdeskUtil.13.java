package com.adventnet.sym.adsm.common.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.ManageDFSNamespaceList;
import com.adventnet.sym.adsm.common.server.fileserver.ManageFileServerList;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class HelpdeskUtil implements FcLayoutConstants {

	public static Hashtable getFileServersList(Long loginId,String allFSMappigTable,String fsMappingTable,String columnName, String objectClass) {
		Long[] loginIds = new Long[]{loginId};
		return getFileServersList(loginIds, allFSMappigTable, fsMappingTable, columnName, false, objectClass, false);
	}
	
	public static Hashtable getDFSServerList(Long loginId,boolean isWorkFlowMode, boolean isSelfRequest) {
		Long[] loginIds = new Long[]{loginId};
		String objectClass;
		String allFsMappingTable;
		String fsMappingTable;
		String columnName;
		if(isWorkFlowMode)
		{
			if(isSelfRequest){
				objectClass = "Requesterpolicy";
				allFsMappingTable = "ReqPolicyAllFileServerMap";
				fsMappingTable = "ADMPReqPolicyDFSServerMap";
				columnName = "POLICY_ID";
				// A self request looks up the requester policy with the fixed id -2 instead of the
				// caller's login id.
				loginIds = new Long[]{-2L};
			}else{
				objectClass = "Requester";
				allFsMappingTable = "ADMPRequesterAllfileserverMap";
				fsMappingTable = "ADMPRequestersDFSServerMap";
				columnName = "LOGIN_ID";
			}
		}
		else {
			objectClass = "User";
			allFsMappingTable = "ADMPUserAllfileserverMap";
			fsMappingTable = "ADMPUsersDFSServerMap";
			columnName = "LOGIN_ID";
		}
		return getDFSServersList(loginIds, allFsMappingTable, fsMappingTable, columnName, false, objectClass, false, new Hashtable());
	}
	
	public static Hashtable getDFSServersList(Long[] loginIds,String allFSMappigTable,String dfsMappingTable,String columnName, Boolean isHDTEdit, String objectClass, Boolean isForHDTView,Hashtable fsListHash) {
		Hashtable DFSListHash = new Hashtable();
		ArrayList<Properties> fsList = new ArrayList<Properties>();
		ArrayList<Properties> allFSList = new ArrayList<Properties>();
		// When called from getFileServersList, these lists are the caller's own lists, so DFS rows
		// are added after the file server rows rather than into fresh lists.
		if(fsListHash.containsKey("fileServerList")){
			fsList = (ArrayList<Properties>)fsListHash.get("fileServerList");
		}
		if(fsListHash.containsKey("allFileServerList")){
			allFSList = (ArrayList<Properties>)fsListHash.get("allFileServerList");
		}
		// An HDT edit reads the user data mappings; every other caller reads the result data
		// mappings.
		Integer typeOfData = (isHDTEdit) ? DelegationUtil.USER_DATA : DelegationUtil.RESULT_DATA; 
		try {
			Boolean isAllSelected = getAllFileServerMapping(loginIds, allFSMappigTable, columnName, typeOfData, objectClass);
			DFSListHash.put("isAllSelected",isAllSelected);
			Criteria c = null;
			DataObject dO = ManageDFSNamespaceList.getDFSServersDataObject(null, true);
			ArrayList<String> fsGUIDList = new ArrayList<String>();
			if(!isAllSelected)
			{
				Table baseTable = Table.getTable(dfsMappingTable);
				SelectQuery query = new SelectQueryImpl(baseTable);
		        query.addSelectColumn(Column.getColumn(null, "*"));
		        Criteria crit = new Criteria(Column.getColumn(dfsMappingTable, columnName), loginIds, 8);
		        // Typewise data check ( whether to get Results data mappings or user data mappings) 
		        if(objectClass.equalsIgnoreCase("User") || objectClass.equalsIgnoreCase("Requester"))
		        	crit = crit.and(new Criteria(Column.getColumn(dfsMappingTable, "TYPE_OF_DATA"), typeOfData, 0));
		        query.setCriteria(crit);
		        DataObject roleObj = CommonUtil.getPersistence().get(query);
		        Iterator it = roleObj.getRows(dfsMappingTable);
		        while(it.hasNext()) {
		        	  Row r = (Row)it.next();
		        	  String objGUID = (String) r.get("OBJECT_GUID");
		        	  if(!fsGUIDList.contains(objGUID)) {
		        		  fsGUIDList.add(objGUID);
		        	  }
		         }
		        c = new Criteria(Column.getColumn("ADSMDFSNamespaces", "OBJECT_GUID"), fsGUIDList.toArray(), 8);
			}
			// When every server is selected, c stays null, so all namespaces go into
			// fileServerList as well as allFileServerList.
			Iterator it = dO.getRows("ADSMDFSNamespaces", c);
			while(it.hasNext()) {
				Row r = (Row)it.next();
				Properties serverProp = new Properties();
				String objGUID = (String) r.get("OBJECT_GUID");
				String name = (String) r.get("EntryPath");
				serverProp.put("OBJECT_GUID", objGUID);
				serverProp.put("NAME", name);
				serverProp.put("isdfs", true);
				fsList.add(serverProp);
			}
			DFSListHash.put("fileServerList",fsList);
			Iterator itAll = dO.getRows("ADSMDFSNamespaces");
			while(itAll.hasNext()) {
				Row r = (Row)itAll.next();
				Properties serverProp = new Properties();
				String objGUID = (String) r.get("OBJECT_GUID");
				String name = (String) r.get("EntryPath");
				serverProp.put("OBJECT_GUID", objGUID);
				serverProp.put("NAME", name);
				serverProp.put("isdfs", true);
				allFSList.add(serverProp);
			}
			DFSListHash.put("allFileServerList",allFSList);
			// When reached from getFileServersList, this count covers file servers plus DFS
			// namespaces.
			DFSListHash.put("allFileServerCount",allFSList.size());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return DFSListHash;
	}
	
	public static Hashtable getFileServersList(Long[] loginIds,String allFSMappigTable,String fsMappingTable,String columnName, Boolean isHDTEdit, String objectClass, boolean isForHDTView) {
		Hashtable fsListHash = new Hashtable();
		Hashtable AllListHash = new Hashtable();
		ArrayList<Properties> fsList = new ArrayList<Properties>();
		ArrayList<Properties> allFSList = new ArrayList<Properties>();
		Integer typeOfData = (isHDTEdit) ? DelegationUtil.USER_DATA : DelegationUtil.RESULT_DATA;
		String sharesListTableName = HelpdeskUtil.getShareTableName(objectClass);
		String dfsShareTable = "ADMPUsersDFSServerMap";
		// Any other object class keeps the user DFS table.
		if (objectClass.equals("Requester")){
			dfsShareTable = "ADMPRequestersDFSServerMap";
		}else if (objectClass.equals("Group")){
			dfsShareTable = "ADMPGroupDFSServerMap";
		}else if (objectClass.equalsIgnoreCase("Requesterpolicy")){
			dfsShareTable = "ADMPReqPolicyDFSServerMap";
		}
		try {
			Boolean isAllSelected = getAllFileServerMapping(loginIds, allFSMappigTable, columnName, typeOfData, objectClass);
			fsListHash.put("isAllSelected",isAllSelected);
			Criteria c = null;
			Criteria c1 = null;
			DataObject dO = ManageFileServerList.getFileServersDataObject();
			ArrayList<String> fsGUIDList = new ArrayList<String>();
			if(!isAllSelected) {
				Table baseTable = Table.getTable(fsMappingTable);
				SelectQuery query = new SelectQueryImpl(baseTable);
		        query.addSelectColumn(Column.getColumn(null, "*"));
		        Criteria crit = new Criteria(Column.getColumn(fsMappingTable, columnName), loginIds, 8);
                if(objectClass.equalsIgnoreCase("User") || objectClass.equalsIgnoreCase("Requester"))
                crit = crit.and(new Criteria(Column.getColumn(fsMappingTable, "TYPE_OF_DATA"), typeOfData, 0));
		        query.setCriteria(crit);
		        DataObject roleObj = CommonUtil.getPersistence().get(query);
		        Iterator it = roleObj.getRows(fsMappingTable);
		        while(it.hasNext()) {
		        	  Row r = (Row)it.next();
		        	  String objGUID = (String) r.get("OBJECT_GUID");
		        	  if(!fsGUIDList.contains(objGUID)) {
		        		  fsGUIDList.add(objGUID);
		        	  }
		         }
		        // With no mapped servers, c1 filters only by login id and, for User or Requester,
		        // by data type.
		        if(!fsGUIDList.isEmpty()){
		        	c1 = new Criteria(Column.getColumn(sharesListTableName, "OBJECT_GUID"), StrUtil.getStringArray(fsGUIDList), 8);		        	
		        }
		        if(c1 == null){
		        	c1 = new Criteria(Column.getColumn(sharesListTableName, columnName), loginIds, 8);
		        }else{
		        	c1 = c1.and(new Criteria(Column.getColumn(sharesListTableName, columnName), loginIds, 8));
		        }
		        if(objectClass.equalsIgnoreCase("User") || objectClass.equalsIgnoreCase("Requester"))
		        c1 = c1.and(new Criteria(Column.getColumn(sharesListTableName, "TYPE_OF_DATA"), typeOfData, 0));
			}
			boolean isSkipAdditionalCheck = false;
			if(!isAllSelected)
			{
				if(isHDTEdit || isForHDTView)
				{
					Table baseTable = Table.getTable(sharesListTableName);
					SelectQuery query = new SelectQueryImpl(baseTable);
					query.addSelectColumn(Column.getColumn(null, "*"));
					query.setCriteria(c1);
					DataObject shareObj = CommonUtil.getPersistence().get(query);
					Iterator shareIterator = shareObj.getRows(sharesListTableName);
					while (shareIterator.hasNext())
				    {
						Row r = (Row)shareIterator.next();
						Properties serverProp = new Properties();
						String sharePath = (String) r.get("SHARE_PATH");
						String objectGUID = (String) r.get("OBJECT_GUID");
						// A server that has share rows is dropped from fsGUIDList, so only servers
						// picked without any share are listed again below as whole servers.
						// fsGUIDList holds no duplicates, so one remove is enough.
						if(fsGUIDList.contains(objectGUID))
						{
							fsGUIDList.remove(objectGUID);
						}
						ArrayList<String> folderPathSplitted = FileServerMgmtUtil.getSplittedFolderPath(sharePath);
						// For shares, OBJECT_GUID carries the share path and SERVER_GUID the
						// server's GUID. NAME is the last folder of the path.
						serverProp.put("OBJECT_GUID", sharePath);
						serverProp.put("SERVER_GUID", (String) r.get("OBJECT_GUID"));
						String name = folderPathSplitted.get(folderPathSplitted.size()-1);
						serverProp.put("NAME", name);
						serverProp.put("isdfs", false);
						fsList.add(serverProp);
				    }
				}
				// An empty list sets the skip flag so that no query runs with a null criteria,
				// which would list every server.
				if (!fsGUIDList.isEmpty()){
					c = new Criteria(Column.getColumn("ADSMFileServers", "OBJECT_GUID"), StrUtil.getStringArray(fsGUIDList), 8);
				}
				else{
					isSkipAdditionalCheck = true;
				}
			}
			if (isAllSelected){
				Iterator itAll = dO.getRows("ADSMFileServers");
				while(itAll.hasNext()) {
					Row r = (Row)itAll.next();
					String domainName = (String)r.get("DOMAIN_NAME");
					Properties serverProp = new Properties();
					// In HDT modes OBJECT_GUID holds a UNC-style host name rather than the GUID.
					String objGUID = (isHDTEdit || isForHDTView)? (String) r.get("DNS_NAME") : (String) r.get("OBJECT_GUID");
					String name = (String) r.get("NAME");
					// If DNS_NAME is set, is not "-" and ends with the domain, it is used as is.
					// For example, DNS_NAME "fs1.corp.local" with DOMAIN_NAME "corp.local" gives
					// "\\fs1.corp.local". Otherwise it is built from NAME and DOMAIN_NAME, so
					// "fs1" and "corp.local" give the same result.
					if(isHDTEdit || isForHDTView)
					   if(objGUID != null && !objGUID.equalsIgnoreCase("-") && objGUID.toUpperCase().endsWith(domainName.toUpperCase()))
					   		objGUID ="\\\\" + objGUID;
					   else
					    	objGUID = "\\\\"+name+"."+(String) r.get("DOMAIN_NAME");
					serverProp.put("OBJECT_GUID", objGUID);
					serverProp.put("SERVER_GUID", (String) r.get("OBJECT_GUID"));
					serverProp.put("NAME", name);
					// A missing DNS name is stored as "-", the same value the check above treats
					// as no DNS name.
					if((String)r.get("DNS_NAME") == null)
						serverProp.put("DNS_NAME", "-");
					else
						serverProp.put("DNS_NAME", (String) r.get("DNS_NAME"));
					serverProp.put("isdfs", false);
					allFSList.add(serverProp);
					// With all servers selected, both lists share the same Properties objects, so
					// a change to one entry shows in both.
					fsList.add(serverProp);
				}
			}
			
			else
			{
				if(!isSkipAdditionalCheck){				
					Iterator it = dO.getRows("ADSMFileServers", c);
					while(it.hasNext()) {
						Row r = (Row)it.next();
						String domainName = (String)r.get("DOMAIN_NAME");
						Properties serverProp = new Properties();
						String objGUID = (isHDTEdit || isForHDTView)? (String) r.get("DNS_NAME") : (String) r.get("OBJECT_GUID");
						String name = (String) r.get("NAME");
						if(isHDTEdit || isForHDTView)
						   if(objGUID != null && !objGUID.equalsIgnoreCase("-") && objGUID.toUpperCase().endsWith(domainName.toUpperCase()))
						   		objGUID ="\\\\" + objGUID;
						   else
						    	objGUID = "\\\\"+name+"."+(String) r.get("DOMAIN_NAME");
						serverProp.put("OBJECT_GUID", objGUID);
						serverProp.put("SERVER_GUID", (String) r.get("OBJECT_GUID"));
						serverProp.put("NAME", name);
						if((String)r.get("DNS_NAME") == null)
							serverProp.put("DNS_NAME", "-");
						else
							serverProp.put("DNS_NAME", (String) r.get("DNS_NAME"));
						serverProp.put("isdfs", false);
						fsList.add(serverProp);
					}
				}
				// allFileServerList always holds every server, whatever the selection.
				Iterator itAll = dO.getRows("ADSMFileServers");
				while(itAll.hasNext()) {
					Row r = (Row)itAll.next();
					String domainName = (String)r.get("DOMAIN_NAME");
					Properties serverProp = new Properties();
					String objGUID = (isHDTEdit || isForHDTView)? (String) r.get("DNS_NAME") : (String) r.get("OBJECT_GUID");
					String name = (String) r.get("NAME");
					if(isHDTEdit || isForHDTView)
					   if(objGUID != null && !objGUID.equalsIgnoreCase("-") && objGUID.toUpperCase().endsWith(domainName.toUpperCase()))
					   		objGUID ="\\\\" + objGUID;
					   else
					    	objGUID = "\\\\"+name+"."+(String) r.get("DOMAIN_NAME");
					serverProp.put("OBJECT_GUID", objGUID);
					serverProp.put("SERVER_GUID", (String) r.get("OBJECT_GUID"));
					serverProp.put("NAME", name);
					if((String)r.get("DNS_NAME") == null)
						serverProp.put("DNS_NAME", "-");
					else
						serverProp.put("DNS_NAME", (String) r.get("DNS_NAME"));
					serverProp.put("isdfs", false);
					allFSList.add(serverProp);
				}
			}
			
			fsListHash.put("fileServerList",fsList);
			fsListHash.put("allFileServerList",allFSList);
			fsListHash.put("allFileServerCount",allFSList.size());
			// The returned table is the one built by getDFSServersList, which appends DFS
			// namespaces to the same fileServerList and allFileServerList built here, so callers
			// get file servers and DFS entries mixed in one list. If anything before this line
			// throws, the empty AllListHash is returned instead of fsListHash.
			AllListHash = getDFSServersList(loginIds, allFSMappigTable, dfsShareTable, columnName, isHDTEdit, objectClass, isForHDTView, fsListHash);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return AllListHash;
	}
	
	/**
	 * Any class other than Requester, Requesterpolicy or User, including null-free unknown values,
	 * maps to the group share table.
	 */
	public static String getShareTableName(String objectClass)
	{
	    String shareTableName = null;
	    if(objectClass.equalsIgnoreCase("Requester"))
	    	shareTableName = "ADMPRequestersShareMap";
		else if(objectClass.equalsIgnoreCase("Requesterpolicy"))
			shareTableName = "ADMPRequestersPolicyShareMap";
		else if(objectClass.equalsIgnoreCase("User"))
			shareTableName = "ADMPUsersShareMap";
		else 
			shareTableName = "ADMPGroupShareMap";
		return shareTableName;
	}
	
	/**
	 * Returns true if any of the given ids has an IS_ALL_SELECTED row. The data type is checked
	 * only for User. Any exception yields false, so on failure the caller lists only explicit
	 * mappings.
	 */
	public static Boolean getAllFileServerMapping(Long[] loginIds, String allFSMappigTable, String columnName, Integer typeOfData, String objectClass){
		try {
		    Table baseTable = Table.getTable(allFSMappigTable);
		    SelectQuery query = new SelectQueryImpl(baseTable);
		    query.addSelectColumn(Column.getColumn(null, "*"));
		    // The whole table is read from the cached persistence and filtered in memory, so the
		    // result follows whatever the cache holds.
		    DataObject dO = CommonUtil.getCachedPersistence().get(query);
		    Criteria crit = new Criteria(Column.getColumn(allFSMappigTable, columnName), loginIds, 8);
		    crit = crit.and(new Criteria(Column.getColumn(allFSMappigTable, "IS_ALL_SELECTED"), true, 0));
		    if(objectClass.equalsIgnoreCase("User"))
		    	crit = crit.and(new Criteria(Column.getColumn(allFSMappigTable, "TYPE_OF_DATA"), typeOfData, 0));
		    Row allMapRow = dO.getRow(allFSMappigTable, crit);
		    if(allMapRow != null) {
		    	return true;
		    }
		} catch(Exception e) {
		    e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Defaults to the User class and result data.
	 */
	public static Hashtable getLoginIdVsFileServerList(Long[] loginIds,String allFSMappingTable,String fsMappingTable,String dfsMappingTable,String columnName) {
		return getLoginIdVsFileServerList(loginIds, allFSMappingTable, fsMappingTable, dfsMappingTable, columnName, "User", DelegationUtil.RESULT_DATA);
	}
	
	public static Hashtable getLoginIdVsFileServerList(Long[] loginIds,String allFSMappingTable,String fsMappingTable,String dfsMappingTable,String columnName, String objectClass) {
		return getLoginIdVsFileServerList(loginIds, allFSMappingTable, fsMappingTable, dfsMappingTable, columnName, objectClass, DelegationUtil.RESULT_DATA);
	}
	
	/**
	 * No DFS table is passed here, so only the file server table is read.
	 */
	public static Hashtable getLoginIdVsFileServerList(Long[] loginIds,String allFSMappingTable,String fsMappingTable,String columnName, int typeOfData) {
		return getLoginIdVsFileServerList(loginIds, allFSMappingTable, fsMappingTable, null, columnName, "User", typeOfData);
	}
	
	/**
	 * Builds one Properties per login id, holding isAllSelected plus the GUID and name lists of
	 * its mapped servers.
	 */
	public static Hashtable<Long, Properties> getLoginIdVsFileServerList(Long[] loginIds,String allFSMappingTable,String fsMappingTable,String dfsMappingTable,String columnName, String objectClass, int typeOfData) {
		Hashtable<Long, Properties> loginIdVsFileServerList = new Hashtable<Long, Properties>();
		try {
			 getLoginIdvsAllFileServerMapping(loginIds, allFSMappingTable, columnName, objectClass, loginIdVsFileServerList, typeOfData);
			 DataObject dO = ManageFileServerList.getFileServersDataObject();
			 DataObject dfsDo = ManageDFSNamespaceList.getDFSServersDataObject(null, true);
			 ArrayList<String> filesServerTables = new ArrayList<String>();
			 filesServerTables.add(fsMappingTable);
			// The DFS table is optional. A null or empty name reads only fsMappingTable.
			if (dfsMappingTable != null && !dfsMappingTable.isEmpty()) {
				 filesServerTables.add(dfsMappingTable);
			}
			for (int i = 0; i < filesServerTables.size(); i++) {
				SelectQuery query = new SelectQueryImpl(Table
						.getTable(filesServerTables.get(i)));
				query.addSelectColumn(Column.getColumn(null, "*"));
				Criteria crit = new Criteria(Column.getColumn(
						filesServerTables.get(i), columnName), loginIds,
						8);
				// Only the User class filters by data type here.
				if(objectClass.equalsIgnoreCase("User"))
				crit = crit.and(new Criteria(Column.getColumn(
						filesServerTables.get(i), "TYPE_OF_DATA"), typeOfData,
						0));
				query.setCriteria(crit);
				DataObject dataObj = CommonUtil.getPersistence().get(query);
				Iterator it = dataObj.getRows(filesServerTables.get(i));
				while (it.hasNext()) {
					Row r = (Row) it.next();
					String objGUID = (String) r.get("OBJECT_GUID");
					Long loginId = (Long) r.get(columnName);
					// Every login id found in these rows must already have an entry with
					// isAllSelected set by getLoginIdvsAllFileServerMapping.
					Properties fsProp = loginIdVsFileServerList.get(loginId);
					Boolean isAllSelected = (Boolean)fsProp.get("isAllSelected");
					// Ids with all servers selected get no explicit lists.
					if(!isAllSelected){
						ArrayList<String> fsGUIDList = (fsProp
								.get("fileServerGuidList") != null) ? (ArrayList<String>) fsProp
								.get("fileServerGuidList")
								: new ArrayList<String>();
						if (!fsGUIDList.contains(objGUID)) {
							fsGUIDList.add(objGUID);
						}
						fsProp.put("fileServerGuidList", fsGUIDList);
						String name = null;
						// Only the user and group DFS tables are resolved against namespaces,
						// using DISPLAY_NAME. Every other table, including the requester DFS map,
						// is looked up in ADSMFileServers by NAME.
						if ( filesServerTables.get(i).equalsIgnoreCase("ADMPUsersDFSServerMap") ||  filesServerTables.get(i).equalsIgnoreCase("ADMPGroupDFSServerMap"))
						{							
							Criteria cri = new Criteria(Column.getColumn(
									"ADSMDFSNamespaces", "OBJECT_GUID"),
									objGUID, 0);
							Row dfsRow = dfsDo.getRow("ADSMDFSNamespaces", cri);
							name = (String) dfsRow.get("DISPLAY_NAME");
						}
						else{
							Criteria c = new Criteria(Column.getColumn(
									"ADSMFileServers", "OBJECT_GUID"),
									objGUID, 0);
							Row fsRow = dO.getRow("ADSMFileServers", c);
							name = (String) fsRow.get("NAME");
						}
						
						
						ArrayList<String> fsNameList = (fsProp
								.get("fileServerNameList") != null) ? (ArrayList<String>) fsProp
								.get("fileServerNameList")
								: new ArrayList<String>();
						// Names are deduplicated on their own, so two servers with the same name
						// show once in the name list while both GUIDs are kept.
						if (!fsNameList.contains(name)) {
							fsNameList.add(name);
						}
						fsProp.put("fileServerNameList", fsNameList);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loginIdVsFileServerList;
	}

	
}
