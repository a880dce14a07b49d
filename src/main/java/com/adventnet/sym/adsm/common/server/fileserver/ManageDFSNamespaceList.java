/*
 * Keeps the DFS namespace and file server tables in the persistence layer in step with the
 * directory, and reads them back for listing. getAllDFSNamespaces pulls a domain's namespaces from
 * ADHandler and writes them to ADSMDFSNamespaces. Namespaces are marked as configured by
 * OBJECT_GUID rows in ADSMConfiguredDFSNamespaces, which addFileServer and
 * removeFileServers(ArrayList) add and delete. Lookups by server name match either the NAME or the
 * DNS_NAME column of ADSMFileServers. Most methods catch and print exceptions and then return an
 * empty, null, zero or false default instead of throwing.
 */
package com.adventnet.sym.adsm.common.server.fileserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains the useful methods to perform operation in DFS Namespace
 * 
 */
public class ManageDFSNamespaceList {

	/**
	 * Hands the work to a FileServerListener built for the domain; any exception is printed and
	 * not passed on, so the caller cannot tell success from failure.
	 */
	public static void addFileServers(String domainName, Long loginId,boolean deleteAndUpdate) {
		try{
			FileServerListener listener = new FileServerListener(domainName);
			listener.addFileServers(deleteAndUpdate,loginId);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts UNIQUE_ID values in baseTable, optionally joined to joinTable on OBJECT_GUID and
	 * filtered by crit; null joinTable or crit simply leaves that part out.
	 */
	public static int getDFSNamespaceCount(Criteria crit, String baseTable, String joinTable){
		Integer count = null;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
			if(joinTable != null){
				Join join = new Join(baseTable, joinTable,
						new String[] { "OBJECT_GUID" },
						new String[] { "OBJECT_GUID" }, 2);
				query.addJoin(join);
			}
			if(crit != null){
				query.setCriteria(crit);
			}
			query.addSelectColumn(Column.getColumn(baseTable, "UNIQUE_ID").count());
			count = DBUtil.getCount(query);
 		} catch(Exception e){
			e.printStackTrace();
		}
		// count is still null if the query threw or DBUtil.getCount gave null, so both cases
		// report 0 rather than failing on unboxing.
		return count == null ? 0 : count;
	}
	
	/**
	 * Fetches whole rows sorted ascending by EntryPath; a startIndex of -1 returns every match,
	 * otherwise the Range of numOfObjects rows from startIndex is applied. Returns null if the
	 * query fails.
	 */
	public static DataObject getFileServerList(int startIndex, int numOfObjects, Criteria crit, String tableName){
		DataObject dataObj = null;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn(tableName, "*"));
			query.addSortColumn(new SortColumn(tableName, "EntryPath", true));
			Range range = new Range(startIndex, numOfObjects);
			if(startIndex != -1){
				query.setRange(range);
			}
			dataObj = CommonUtil.getPersistence().get(query);
		} catch(Exception e){
			e.printStackTrace();
		}
		return dataObj;
	}

	/**
	 * Get DomainName for fileserver
	 * 
	 * @param serverName
	 * @return
	 */
	public static String getDomainForFileServer(String serverName) {
		// Stays empty when no server matches or the query fails, so callers get "" rather than
		// null.
		String domainName = "";
		try {
			SelectQuery sq = new SelectQueryImpl(
					Table.getTable("ADSMFileServers"));
			Criteria crit = new Criteria(Column.getColumn("ADSMFileServers",
					"NAME"), serverName, QueryConstants.EQUAL);
			// Matching either column lets the caller pass a server's NAME or its DNS_NAME value.
			crit = crit.or(new Criteria(Column.getColumn("ADSMFileServers",
					"DNS_NAME"), serverName, QueryConstants.EQUAL));
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("ADSMFileServers", "OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn("ADSMFileServers", "DOMAIN_NAME"));

			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			if (!dataObj.isEmpty()) {
				// If several rows match, only the first row's domain is returned.
				Row r = dataObj.getFirstRow("ADSMFileServers");
				domainName = (String) r.get("DOMAIN_NAME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return domainName;
	}

	/**
	 * Check whether the given server is a file server or not
	 * 
	 * @param serverName
	 * @return
	 */
	public static Boolean isFileServer(String serverName) {
		// The query itself has no criteria, so it loads these three columns for all
		// ADSMFileServers rows through the cached persistence, and the NAME/DNS_NAME test is done
		// in memory by getRow.
		try {
			SelectQuery sq = new SelectQueryImpl(
					Table.getTable("ADSMFileServers"));
			Criteria crit = new Criteria(Column.getColumn("ADSMFileServers",
					"NAME"), serverName, QueryConstants.EQUAL);
			crit = crit.or(new Criteria(Column.getColumn("ADSMFileServers",
					"DNS_NAME"), serverName, QueryConstants.EQUAL));
			// NAME and DNS_NAME must be selected because the in-memory criteria at getRow
			// evaluates them.
			sq.addSelectColumn(Column.getColumn("ADSMFileServers", "OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn("ADSMFileServers", "NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMFileServers", "DNS_NAME"));

			DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
			Row r = dataObj.getRow("ADSMFileServers", crit);
			if (r != null) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Get DomainName for list of fileservers
	 * 
	 * @param servers
	 * @return
	 */
	public static Hashtable getDomainNameForFileServers(ArrayList<String> servers) {
		// One IN query fetches every candidate row, then each name is matched in memory; the key
		// is the name exactly as passed, and names with no row are absent from the table.
		Hashtable serverVsDomain = new Hashtable();
		try {
			String[] serverList = servers.toArray(new String[servers.size()]);
			SelectQuery sq = new SelectQueryImpl(
					Table.getTable("ADSMFileServers"));
			Criteria crit = new Criteria(Column.getColumn("ADSMFileServers",
					"NAME"), serverList, QueryConstants.IN);
			crit = crit.or(new Criteria(Column.getColumn("ADSMFileServers",
					"DNS_NAME"), serverList, QueryConstants.IN));
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("ADSMFileServers", "*"));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			for (int i = 0; i < servers.size(); i++) {
				String serverName = servers.get(i);
				Criteria c = new Criteria(Column.getColumn("ADSMFileServers",
						"NAME"), serverName, QueryConstants.EQUAL);
				c = c.or(new Criteria(
						Column.getColumn("ADSMFileServers", "DNS_NAME"),
						serverName, QueryConstants.EQUAL));
				Row r = dataObj.getRow("ADSMFileServers", c);
				if (r != null) {
					String domainName = (String) r.get("DOMAIN_NAME");
					// Hashtable rejects null values, so a row with a null DOMAIN_NAME throws here
					// and the catch ends the loop, leaving later names out.
					serverVsDomain.put(serverName, domainName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serverVsDomain;
	}

	/**
	 * Add file server info
	 * 
	 * @param uniqueIdList
	 * @return
	 */
	public static JSONObject addFileServer(ArrayList<String> uniqueIdList) {
		// Splits the given GUIDs: ones already configured are taken out of the caller's list and
		// reported under "removedServers", and the rest get a configured row if they exist in
		// ADSMDFSNamespaces. Example: list [A,B,C] with A configured and only B in
		// ADSMDFSNamespaces gives removedServers [A], the list becomes [B,C], and only B is added.
		JSONObject removedFileServers = new JSONObject();
		try {
			JSONArray fileServer = new JSONArray();

			Criteria criteria = new Criteria(
					Column.getColumn("ADSMConfiguredDFSNamespaces",
							"OBJECT_GUID"), uniqueIdList.toArray(),
					QueryConstants.IN);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMConfiguredDFSNamespaces",
					criteria);
			Iterator it = dataObj.getRows("ADSMConfiguredDFSNamespaces");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				// Removing here, before the second query, keeps already configured GUIDs from
				// being added a second time; note this changes the list the caller passed in.
				uniqueIdList.remove(r.get("OBJECT_GUID"));
				fileServer.put(r.get("OBJECT_GUID"));
			}

			removedFileServers.put("removedServers", fileServer);

			criteria = new Criteria(Column.getColumn("ADSMDFSNamespaces",
					"OBJECT_GUID"), uniqueIdList.toArray(), QueryConstants.IN);
			dataObj = CommonUtil.getPersistence().get("ADSMDFSNamespaces", criteria);
			Iterator<Row> it1 = dataObj.getRows("ADSMDFSNamespaces");
			// New configured rows go into one fresh DataObject so they are written by a single add
			// call.
			DataObject newDO = CommonUtil.getPersistence().constructDataObject();
			while (it1.hasNext()) {
				Row r = it1.next();
				Row row = new Row("ADSMConfiguredDFSNamespaces");
				String objectGuid = r.get("OBJECT_GUID").toString();
				row.set("OBJECT_GUID", objectGuid);
				newDO.addRow(row);
			}

			// Skips the write when no remaining GUID was found in ADSMDFSNamespaces.
			if (!newDO.isEmpty()) {
				CommonUtil.getPersistence().add(newDO);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return removedFileServers;
	}

	/**
	 * Get computer name, GUID, domain and DNS name of the given GUIDs
	 * 
	 * @param tableName
	 * @param GUIDList
	 * @return
	 */
	private static DataObject getComputerDetailsDO(String tableName,
			Object[] GUIDList) {
		// Reads only the four named columns for rows of the given table whose OBJECT_GUID is in
		// GUIDList; returns null if the query fails.
		final String[] columns = new String[] { "COMPUTER_NAME", "OBJECT_GUID",
				"DOMAIN_NAME", "DNS_NAME" };
		Criteria criteria = new Criteria(
				Column.getColumn(tableName, "OBJECT_GUID"), GUIDList,
				QueryConstants.IN);
		DataObject dataObj = null;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.setCriteria(criteria);
			for (String column : columns) {
				sq.addSelectColumn(Column.getColumn(tableName, column));
			}
			dataObj = CommonUtil.getPersistence().get(sq);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataObj;
	}

	/**
	 * To delete the given fileservers
	 * 
	 * @param fileServerGUIDList
	 */
	public static void removeFileServers(ArrayList<String> fileServerGUIDList) {
		// Deletes only the configured markers; the namespace rows in ADSMDFSNamespaces stay in
		// place.
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMConfiguredDFSNamespaces", "OBJECT_GUID"),
					StrUtil.getStringArray(fileServerGUIDList),QueryConstants.IN);
			CommonUtil.getPersistence().delete(criteria);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * To delete the fileservers of the given domain
	 * 
	 * @param domainName
	 */
	public static void removeFileServers(String domainName) {
		// Deletes every ADSMFileServers row whose DOMAIN_NAME equals the given name.
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMFileServers", "DOMAIN_NAME"),
												domainName, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(criteria);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * getDFSServersDataObject will return DataObject in for dfs namespace paths
	 * @param criteria of domain
	 * @param isJoinNeeded
	 * @return DataObject
	 */
	public static DataObject getDFSServersDataObject(Criteria criteria, boolean isJoinNeeded){
		// Loads full ADSMDFSNamespaces rows sorted by EntryPath, with an optional join to
		// ADSMConfiguredDFSNamespaces on OBJECT_GUID; null criteria selects across all domains,
		// and null is returned on failure.
		DataObject dataObj = null;
		try{
			String baseTable = "ADSMDFSNamespaces";
			SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
			if(isJoinNeeded){
				String configuredDFSTable = "ADSMConfiguredDFSNamespaces";
				Join join = new Join(baseTable, configuredDFSTable,
						new String[] { "OBJECT_GUID" },
						new String[] { "OBJECT_GUID" }, 2);
				query.addJoin(join);
			}
			query.addSelectColumn(Column.getColumn(baseTable, "*"));
			query.addSortColumn(new SortColumn(baseTable, "EntryPath", true));
			if(criteria != null){
				query.setCriteria(criteria);
			}
			dataObj = CommonUtil.getPersistence().get(query);
		} catch(Exception e){
			e.printStackTrace();
		}
		return dataObj;
	}
	
	/**
	 * getAllDFSNamespaces will be obtained from ADHandler.listDfsNamespaces method and it will
	 * be updated in ADSMDFSNamespaces table
	 * @param domainName
	 * @param loginId
	 * @throws DataAccessException
	 */
	public static void getAllDFSNamespaces(String domainName, Long loginId) throws DataAccessException{
		// Each entry is a Properties carrying Guid, Path, Share and State, read below.
		ArrayList namespaces = ADHandler.listDfsNamespaces(domainName, loginId);
		if(!namespaces.isEmpty()){
			Criteria criteria = new Criteria(Column.getColumn("ADSMDFSNamespaces", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			// Loads the domain's stored rows once so each listed GUID can be matched in memory
			// instead of queried one by one.
			DataObject dataObject = getDFSServersDataObject(criteria, false);
			Properties prop;
			Row row;
			int count=0;
			String objectGuid;
			ArrayList dfsGuidList = new ArrayList();
			for(count=0; count<namespaces.size(); count++){
				prop = (Properties)namespaces.get(count);
				// An entry without Guid makes toString throw NullPointerException, which leaves
				// this method because it has no catch.
				objectGuid = prop.getProperty("Guid").toString();
				criteria = new Criteria(Column.getColumn("ADSMDFSNamespaces", "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL);
				row = dataObject.getRow("ADSMDFSNamespaces", criteria);
				// A stored GUID is updated in place and a new one is added, so the same DataObject
				// carries both kinds of change to the single update call.
				if(row != null){
					row.set("EntryPath", prop.getProperty("Path"));
					row.set("DISPLAY_NAME", prop.getProperty("Share"));
					row.set("State", prop.getProperty("State"));
					row.set("DOMAIN_NAME", domainName);
					dataObject.updateRow(row);
				} else{
					row = new Row("ADSMDFSNamespaces");
					row.set("EntryPath", prop.getProperty("Path"));
					row.set("DISPLAY_NAME", prop.getProperty("Share"));
					row.set("OBJECT_GUID", objectGuid);
					row.set("State", prop.getProperty("State"));
					row.set("DOMAIN_NAME", domainName);
					dataObject.addRow(row);
				}
				dfsGuidList.add(objectGuid);
			}
			//To delete the dfs namespaces of the domain that are no longer listed
			Criteria dfsCriteria = new Criteria(Column.getColumn("ADSMDFSNamespaces", "OBJECT_GUID"),
					dfsGuidList.toArray(),QueryConstants.NOT_IN);
			// Limiting the NOT_IN delete to this domain keeps other domains' namespaces. Example:
			// stored {A,B}, listed {A,C} gives A updated, C added and B deleted.
			dfsCriteria = dfsCriteria.and(new Criteria(Column.getColumn("ADSMDFSNamespaces", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(dfsCriteria);
			// The in-memory updates and additions are only saved by this update call, after the
			// delete of unlisted GUIDs.
			if(!dataObject.isEmpty()){
				CommonUtil.getPersistence().update(dataObject);
			}
		}else{
			//If there are no namespaces available for that domain
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMDFSNamespaces", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
		}
	}
	
	/**
	 * Returns one Properties per namespace row, sorted by DISPLAY_NAME; isFilter adds a join to
	 * the delegated namespaces table on OBJECT_GUID, and an s_index of -1 returns all rows instead
	 * of a page.
	 */
	public static ArrayList getDFSNamespaces(Criteria c, Integer s_index, Integer range, boolean isFilter){
		ArrayList retval = new ArrayList();
		try{
			SelectQuery sq = new SelectQueryImpl(
					Table.getTable(FileServerMgmtUtil.DFS_NAMESPACES));
			if(isFilter){
				Join join = new Join(FileServerMgmtUtil.DFS_NAMESPACES,FileServerMgmtUtil.DELEGATED_DFS_NAMESPACES,
						new String[] {FileServerMgmtUtil.OBJECT_GUID},new String[] { FileServerMgmtUtil.OBJECT_GUID }, 2);
				sq.addJoin(join);
			}
				sq.addSelectColumn(Column.getColumn(FileServerMgmtUtil.DFS_NAMESPACES,FileServerMgmtUtil.UNIQUE_ID));
				sq.addSelectColumn(Column.getColumn(FileServerMgmtUtil.DFS_NAMESPACES,FileServerMgmtUtil.ENTRY_PATH));
				sq.addSelectColumn(Column.getColumn(FileServerMgmtUtil.DFS_NAMESPACES,FileServerMgmtUtil.DISPLAY_NAME));
				sq.addSelectColumn(Column.getColumn(FileServerMgmtUtil.DFS_NAMESPACES,FileServerMgmtUtil.OBJECT_GUID));
				sq.addSelectColumn(Column.getColumn(FileServerMgmtUtil.DFS_NAMESPACES,FileServerMgmtUtil.STATE));
				sq.addSelectColumn(Column.getColumn(FileServerMgmtUtil.DFS_NAMESPACES,FileServerMgmtUtil.DOMAIN_NAME));
			sq.setCriteria(c);
			Range rng = new Range(s_index, range);
			// s_index is unboxed here, so a null value throws, and the catch returns an empty
			// list.
			if(s_index != -1){
				 sq.setRange(rng);
			}
			sq.addSortColumn(new SortColumn(FileServerMgmtUtil.DFS_NAMESPACES, FileServerMgmtUtil.DISPLAY_NAME, true));
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			if(!dataObject.isEmpty()){
				Iterator it = dataObject.getRows(FileServerMgmtUtil.DFS_NAMESPACES);
				Row row;
				Properties prop;
				while(it.hasNext()){
					row = (Row)it.next();
					prop = new Properties();
					// Properties rejects null values, so a row with a null column throws, and the
					// list returned holds only the rows before it.
					prop.setProperty(FileServerMgmtUtil.ENTRY_PATH, (String)row.get(FileServerMgmtUtil.ENTRY_PATH));
					prop.setProperty(FileServerMgmtUtil.DISPLAY_NAME, (String)row.get(FileServerMgmtUtil.DISPLAY_NAME));
					prop.setProperty(FileServerMgmtUtil.OBJECT_GUID, (String)row.get(FileServerMgmtUtil.OBJECT_GUID));
					prop.setProperty(FileServerMgmtUtil.STATE, (String)row.get(FileServerMgmtUtil.STATE));
					prop.setProperty(FileServerMgmtUtil.DOMAIN_NAME, (String)row.get(FileServerMgmtUtil.DOMAIN_NAME));
					retval.add(prop);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return retval;
	}
}
