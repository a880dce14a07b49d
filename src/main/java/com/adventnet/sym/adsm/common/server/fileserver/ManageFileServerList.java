/*
 * Keeps the ADSMFileServers table of file servers and answers lookups against it, with each server
 * keyed by OBJECT_GUID and matched by NAME or DNS_NAME. The list and count queries join each row
 * to ADSMComputerGeneralDetails on OBJECT_GUID and filter on that table's IS_DELETED column.
 * Adding and removing servers by GUID also writes an audit record under code 8005, with one object
 * entry per computer found in the details table. Every method except getFileServersDataObject
 * catches any exception, prints the stack trace and returns its default result, so a failed query
 * looks like an empty result to the caller.
 */
package com.adventnet.sym.adsm.common.server.fileserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageFileServerList{
	
	/**
	 * Builds a FileServerListener for the domain and hands it the delete-and-update flag and the
	 * login id, so the work done depends entirely on that listener.
	 */
	public static void addFileServers(String domainName,Long loginId,boolean deleteAndUpdate){
		try{
			FileServerListener listener =new FileServerListener(domainName);
			listener.addFileServers(deleteAndUpdate,loginId);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the number of joined rows that pass the caller's criteria ANDed with the IS_DELETED
	 * filter. The counted column always comes from ADSMFileServers, whatever tableName is, so the
	 * join and count only line up when tableName is that table.
	 */
	public static int getFileServerCount(Criteria crit,String tableName){
		Integer count = null;
		DataObject dataObj = null;
		try{
			String joinTableName = "ADSMComputerGeneralDetails";
			SelectQuery query =  new SelectQueryImpl(Table.getTable(tableName));
			Join join = new Join(tableName, joinTableName, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2);
			query.addJoin(join);
			Criteria c = new Criteria(Column.getColumn(joinTableName,"IS_DELETED"),Integer.valueOf(1),0);
			if(crit!=null){
				// The caller's criteria must be combined with the IS_DELETED filter, not replace
				// it, so counts and lists exclude the same rows.
				query.setCriteria(crit.and(c));
			}else{
				query.setCriteria(c);
			}			
			query.addSelectColumn(Column.getColumn("ADSMFileServers", "OBJECT_GUID").count());
			count =DBUtil.getCount(query);
						
		}catch(Exception e){
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Uses the same join and IS_DELETED filter as getFileServerCount, so a page count taken from
	 * that method matches this list. Rows are sorted by NAME in ascending order.
	 */
	public static DataObject getFileServerList(int startIndex,int numOfObjects,Criteria crit,String tableName){
		DataObject dataObj = null;
		try{
			String joinTableName = "ADSMComputerGeneralDetails";
			SelectQuery query =  new SelectQueryImpl(Table.getTable(tableName));
			Join join = new Join(tableName, joinTableName, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2);
			query.addJoin(join);
			Criteria c = new Criteria(Column.getColumn(joinTableName,"IS_DELETED"),Integer.valueOf(1),0);
			if(crit!=null){
				query.setCriteria(crit.and(c));
			}else{
				query.setCriteria(c);
			}			
			query.addSelectColumn(Column.getColumn("ADSMFileServers", "*"));
			query.addSortColumn(new SortColumn(tableName, "NAME", true));
			// A startIndex of -1 turns paging off and returns every matching row, and numOfObjects
			// is then ignored. For example, (0, 25) asks for the first page of 25 rows.
			if(startIndex!=-1){
				query.setRange(new Range(startIndex,numOfObjects));	
			}
			
			dataObj = CommonUtil.getPersistence().get(query);
						
		}catch(Exception e){
			e.printStackTrace();
		}
		return dataObj;
	}
	
	/**
	 * Lists all non-deleted servers in one domain as rows holding the five named columns. It calls
	 * the paged query with -1 so no range is applied, and it returns an empty list when nothing
	 * matches.
	 */
	public static ArrayList getFileServerList(String domainName){
		ArrayList list = new ArrayList();
		try{
			String tableName = "ADSMFileServers";
			Criteria crit = new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0);
			DataObject dataObj= getFileServerList(-1,0,crit,tableName);
			if(!dataObj.isEmpty()){
				list = CommonUtil.getList(dataObj,new String[]{"NAME","DNS_NAME","DOMAIN_NAME","OBJECT_CLASS","OBJECT_GUID"},tableName);				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return list;
	}
	
	
	/**
	 * Finds the domain of a server given either its short NAME or its DNS_NAME, and returns an
	 * empty string when there is no match. A caller that already holds ADSMFileServers rows can
	 * pass them in so the match is done in memory and no query is run.
	 */
	public static String getDomainForFileServer(String serverName,DataObject dataObj){
		String domainName = "";
		try{
			Criteria crit = new Criteria(Column.getColumn("ADSMFileServers","NAME"),serverName,0);
			crit = crit.or(new Criteria(Column.getColumn("ADSMFileServers","DNS_NAME"),serverName,0));
			if(dataObj==null){
				SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMFileServers"));
				sq.setCriteria(crit);
				sq.addSelectColumn(Column.getColumn("ADSMFileServers", "OBJECT_GUID"));
				sq.addSelectColumn(Column.getColumn("ADSMFileServers", "DOMAIN_NAME"));
				
				dataObj = CommonUtil.getPersistence().get(sq);
				// Only the first row is used, so if both the name and the DNS name match different
				// rows, the domain comes from whichever row the database returns first.
				if(!dataObj.isEmpty()){
					Row r = dataObj.getFirstRow("ADSMFileServers");
					domainName = (String)r.get("DOMAIN_NAME");
				}
			}else{
				Iterator rows = dataObj.getRows("ADSMFileServers",crit);
				if(rows.hasNext()){
					Row r =(Row)rows.next();
					domainName = (String)r.get("DOMAIN_NAME");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return domainName;
	}
	
	
	/**
	 * Reads from cached persistence rather than the direct store used by the other methods. The
	 * query has no criteria, so all rows are loaded and the NAME-or-DNS_NAME match is applied in
	 * memory by getRow.
	 */
	public static Boolean isFileServer(String serverName){
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMFileServers"));
			Criteria crit = new Criteria(Column.getColumn("ADSMFileServers","NAME"),serverName,0);
			crit = crit.or(new Criteria(Column.getColumn("ADSMFileServers","DNS_NAME"),serverName,0));
			sq.addSelectColumn(Column.getColumn("ADSMFileServers", "OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn("ADSMFileServers", "NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMFileServers", "DNS_NAME"));
			DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
			if(dataObj.getRow("ADSMFileServers", crit)!=null){
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Runs one query for every server whose NAME or DNS_NAME is in the list, then matches each
	 * input name against those rows in memory. The resulting map is keyed by the name exactly as
	 * given, and names with no row are left out of it.
	 */
	public static Hashtable getDomainNameForFileServers(ArrayList<String> servers){
		Hashtable serverVsDomain = new Hashtable();
		try{
			String[] serverList = servers.toArray(new String[servers.size()]);
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMFileServers"));
			Criteria crit = new Criteria(Column.getColumn("ADSMFileServers","NAME"),serverList,8);
			crit = crit.or(new Criteria(Column.getColumn("ADSMFileServers","DNS_NAME"),serverList,8));
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("ADSMFileServers", "*"));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			for(int i=0;i<servers.size();i++){
				String serverName = servers.get(i);
				Criteria c = new Criteria(Column.getColumn("ADSMFileServers","NAME"),serverName,0);
				c = c.or(new Criteria(Column.getColumn("ADSMFileServers","DNS_NAME"),serverName,0));
				Row r = dataObj.getRow("ADSMFileServers", c);
				if(r!=null){
					String domainName = (String)r.get("DOMAIN_NAME");
					serverVsDomain.put(serverName,domainName);
				}				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return serverVsDomain;
	}
	
	/**
	 * Maps each given server name to its OBJECT_GUID, even though the variable is named
	 * serverVsDomain. Every ADSMFileServers row is loaded once, and each name is then matched in
	 * memory. All keys are lowercased, so callers must look them up in lowercase.
	 */
	public static Hashtable getGUIDForFileServers(ArrayList<String> servers){
		Hashtable<String, String> serverVsDomain = new Hashtable<String, String>();
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMFileServers"));
			sq.setCriteria(null);
			sq.addSelectColumn(Column.getColumn("ADSMFileServers", "*"));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			for(int i=0;i<servers.size();i++){
				String serverName = servers.get(i);
			Criteria c = new Criteria(Column.getColumn("ADSMFileServers","NAME"),serverName,0);
			c = c.or(new Criteria(Column.getColumn("ADSMFileServers","DNS_NAME"),serverName,0));
			// Match the short host name as well as the fully qualified DNS name
			if(serverName.contains(".")){
			String trimedString = serverName.substring(0,serverName.indexOf("."));
				c = c.or(new Criteria(Column.getColumn("ADSMFileServers","NAME"),trimedString,0));
			}else{
			
				// An undotted name is also tried against DNS_NAME using the name followed by a
				// dot, under a different comparator than the exact matches above.
				c = c.or(new Criteria(Column.getColumn("ADSMFileServers","DNS_NAME"),serverName+".",10));
			}
				Row r = dataObj.getRow("ADSMFileServers", c);
				if(r!=null){
					String guid = (String)r.get("OBJECT_GUID");

				// A dotted name is stored under two keys. For example, "FS1.corp.local" maps to
				// the same GUID under both "fs1" and "fs1.corp.local".
				if(serverName.contains(".")){
				String computer = serverName.substring(0,serverName.indexOf("."));
				serverVsDomain.put(computer.toLowerCase(),guid);
			}
					
					serverVsDomain.put(serverName.toLowerCase(),guid);
				}				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return serverVsDomain;
	}
	
	/**
	 * Adds computers as file servers by GUID and audits each one. GUIDs that already have an
	 * ADSMFileServers row are not added again; they are reported as failed and returned in the
	 * "removedServers" array. Every other computer found in ADSMComputerGeneralDetails gets a new
	 * row with OBJECT_CLASS set to "computer".
	 */
	public static JSONObject addFileServer(ArrayList<String> fileServerGUIDList,Long loginId,String hostId, AdventNetResourceBundle rb){
		JSONObject removedFileServers = new JSONObject();
		try{
			JSONArray fileServer = new JSONArray();
			HashSet<String> removedList = new HashSet<String>();
			// This lookup must run before any rows are added, because the GUIDs it finds decide
			// which computers are skipped as already present.
			Criteria criteria = new Criteria(Column.getColumn("ADSMFileServers", "OBJECT_GUID"), fileServerGUIDList.toArray(), 8);
        	DataObject dataObj = CommonUtil.getPersistence().get("ADSMFileServers", criteria);
        	Iterator it =dataObj.getRows("ADSMFileServers");
        	while(it.hasNext()){
        		Row r = (Row)it.next();
        		fileServer.put((Object)r.get("OBJECT_GUID"));
        		removedList.add((String)r.get("OBJECT_GUID"));
        	}
        	removedFileServers.put("removedServers", fileServer);
        	
        	DataObject detailsDO = getComputerDetailsDO("ADSMComputerGeneralDetails", fileServerGUIDList.toArray());
        	DataObject newDO = CommonUtil.getPersistence().constructDataObject();
        	DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
        	// Only computers present in the details table are added or audited, so a GUID with no
        	// details row is neither added nor logged. The audit header is created only when at
        	// least one details row exists.
        	if(detailsDO!=null && !detailsDO.isEmpty()){
        		Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(8005), auditDataObj,rb);
            	Iterator it1  = detailsDO.getRows("ADSMComputerGeneralDetails");
            	while(it1.hasNext()){
            		Row r = (Row)it1.next();
            		String computerName = (String)r.get("COMPUTER_NAME");
                    String domainName = (String)r.get("DOMAIN_NAME");
                    String objectGuid = (String)r.get("OBJECT_GUID");
                    Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, computerName, domainName,auditDataObj);
                    Hashtable audit_info = new Hashtable();
                    audit_info.put("object_id", object_id);               
                    
                    if(removedList.contains(objectGuid)){
                    	 audit_info.put("error_msg", rb.getString("admp.mgmt.file_server_mgmt.manage_file_server.failed_to_add"));
                    }else{
                    	audit_info.put("error_msg", rb.getString("client.admin.CustomAction.successfully_added"));
                    	Row newRow = new Row("ADSMFileServers");
                        newRow.set("NAME", computerName);
                        newRow.set("OBJECT_GUID", objectGuid);
                        newRow.set("DOMAIN_NAME", domainName);
                        newRow.set("DNS_NAME", r.get("DNS_NAME"));
                        newRow.set("OBJECT_CLASS", "computer"); 
                        newDO.addRow(newRow);
                    }
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj,rb);
            	}
        	}
        	
        	// New rows are added before the audit is saved, so an error during the add skips the
        	// audit update as well.
        	CommonUtil.getPersistence().add(newDO);
        	CommonUtil.getPersistence().update(auditDataObj);
        	
		}catch(Exception e){
			e.printStackTrace();
		}
		return removedFileServers;
	}
	/**
	 * Reads the name, GUID, domain and DNS name of each listed computer from the given table. It
	 * returns null if the query throws, which is why both callers check for null before use.
	 */
	private static DataObject getComputerDetailsDO(String tableName,Object[] GUIDList) {        
        String[] columns = new String[] { "UNIQUE_ID", "COMPUTER_NAME", "OBJECT_GUID","DOMAIN_NAME","DNS_NAME"};
        Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), GUIDList, 8);
        DataObject dataObj = null;
        try{	        
	        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
	        sq.setCriteria(criteria);
	        for (String column : columns) {
	            sq.addSelectColumn(Column.getColumn(tableName, column));
	        }
	        dataObj =  CommonUtil.getPersistence().get(sq);	       
        }catch(Exception e){
        	e.printStackTrace();
        }
        return dataObj;
	}
	
	/**
	 * Deletes the server rows for the given GUIDs first, and then writes one success audit entry
	 * for each computer found in the details table. Because the delete comes first, the audit
	 * records success for every computer with a details row, whether or not that computer had a
	 * server row.
	 */
	public static void removeFileServers(ArrayList<String> fileServerGUIDList,Long loginId,String hostId, AdventNetResourceBundle rb){
		try{
			Criteria criteria = new Criteria(Column.getColumn("ADSMFileServers", "OBJECT_GUID"), StrUtil.getStringArray(fileServerGUIDList), 8);        	
        	CommonUtil.getPersistence().delete(criteria);
        	
        	DataObject detailsDO = getComputerDetailsDO("ADSMComputerGeneralDetails", fileServerGUIDList.toArray());
        	DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
        	if(detailsDO!=null && !detailsDO.isEmpty()){
        		Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(8005), auditDataObj,rb);
            	Iterator it  = detailsDO.getRows("ADSMComputerGeneralDetails");
            	while(it.hasNext()){
            		Row r = (Row)it.next();
            		String computerName = (String)r.get("COMPUTER_NAME");
                    String domainName = (String)r.get("DOMAIN_NAME");
                    String objectGuid = (String)r.get("OBJECT_GUID");
                    Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, computerName, domainName,auditDataObj);
                    Hashtable audit_info = new Hashtable();
                    audit_info.put("object_id", object_id);               
                    audit_info.put("error_msg", rb.getString("client.admin.CustomTitles.successfully_removed"));
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj,rb);
            	}
            	// The audit is saved only when details rows exist, so removing GUIDs that have no
            	// details rows deletes them without any audit trail.
            	CommonUtil.getPersistence().update(auditDataObj);
        	}        	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes every server row in the domain without writing an audit record.
	 */
	public static void removeFileServers(String domainName){
		try{
			Criteria criteria = new Criteria(Column.getColumn("ADSMFileServers", "DOMAIN_NAME"), domainName, 0);
			CommonUtil.getPersistence().delete(criteria);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns all non-deleted servers sorted by NAME, with no paging and no caller criteria.
	 * Unlike the other methods it lets exceptions reach the caller. Only the joined OBJECT_GUID is
	 * selected from the details table.
	 */
	public static DataObject getFileServersDataObject()throws Exception{
		String joinTableName = "ADSMComputerGeneralDetails";
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMFileServers"));
		Join join = new Join("ADSMFileServers", joinTableName, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2);
		query.addJoin(join);
		query.addSelectColumn(Column.getColumn("ADSMFileServers","*"));
		query.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails","OBJECT_GUID"));
		query.addSortColumn(new SortColumn("ADSMFileServers", "NAME", true));
		Criteria c = new Criteria(Column.getColumn(joinTableName,"IS_DELETED"),Integer.valueOf(1),0);
		query.setCriteria(c);
		DataObject dataObj = CommonUtil.getPersistence().get(query);
		return dataObj;
	}
}
