/*
 * Stores and reads back directory search records through the shared persistence layer: a search
 * row in ADSMSearch with its chosen ACEs in ADSMSearchACEList, the objects found in
 * ADSMSearchResult, and the ACLs read for each result in ADSMSearchACLs. A search is created with
 * add, which puts its SEARCH_ID into the caller's table. That ID then keys addSearchResult,
 * update, getSearchResult, getSearchCount, getSearchCriterias and saveSearch, while each result's
 * SEARCH_RESULT_ID keys the ACL calls. Every method is static and shares nothing but the fixed
 * column-name arrays. Apart from add, failures are printed and end in a default return such as
 * false, null, zero or an empty collection.
 */
package com.adventnet.sym.adsm.security.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchHandler {

	/**
	 * Columns copied from the caller's table into each new ADSMSearch row, and also the columns
	 * listed back by getSearchList.
	 */
	private static String []searchProp = { "USER_NAME","SECURITY_PRINCIPAL","ADS_PATH","STATUS","SESSION_ID" };
	/**
	 * Columns stored for each result; SEARCH_RESULT_ID is not among them, though getSearchResult
	 * adds it to what it reads back.
	 */
	private static String []searchResultProp = { "NAME","OBJECT_CLASS","LOCATION","DISTINGUISHED_NAME" };
	/**
	 * ACE columns written by addRows and read back by getSearchCriterias; ACE_ID is not copied in
	 * but read from the built row and handed back to the caller.
	 */
	private static String []aceListProp = { "INHERIT_TYPE_FLAG","ACCESS_MASK","ACE_TYPE","PERMISSION_GUID","APPLIES_GUID", "TYPE_STRING","PERMISSION_STRING","APPLIESTO_STRING" };
	private static String []aceListPropWithID = { "INHERIT_TYPE_FLAG","ACCESS_MASK","ACE_TYPE","PERMISSION_GUID","APPLIES_GUID", "TYPE_STRING","PERMISSION_STRING","APPLIESTO_STRING","ACE_ID" };
	/**
	 * Insert columns for addSearchAcls; a row is tied to its result only through the
	 * SEARCH_RESULT_ID the caller supplies.
	 */
	private static String []searchACLsProp = { "SEARCH_RESULT_ID", "ACE_TYPE" , "SECURITY_PRINCIPAL", "PERMISSION","APPLIES_TO" };

	
	/**
	 * Expects prop to hold the search columns plus an ArrayList of Hashtable ACE entries under
	 * "aceList"; on success SEARCH_ID is put back into prop and each ACE Hashtable gains ACE_ID.
	 * Unlike the other methods it rethrows any failure after printing it.
	 */
	public static boolean add(Hashtable prop) throws Exception{
		try{
			DataObject dataObj =  CommonUtil.getPersistence().constructDataObject();
			Row searchRow = CommonUtil.getRowObject(prop, searchProp, "ADSMSearch");
			// Stamped here rather than taken from prop; getLastSearchId sorts on it to find a
			// user's newest search.
			searchRow.set("CREATION_TIME", System.currentTimeMillis());
			dataObj.addRow(searchRow);
			
			// Adding the Selected ACEs to the list
			
			ArrayList aceList = (ArrayList) prop.get("aceList");
			// ACE rows go into the same DataObject, so the search and its ACEs are written by the
			// single add call below.
			addRows(dataObj,aceList,searchRow);
			
			CommonUtil.getPersistence().add(dataObj);
			// Read after the add so the caller gets the SEARCH_ID carried by the stored row.
			prop.put("SEARCH_ID",searchRow.get("SEARCH_ID"));
			return true;
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Each ACE row is given the SEARCH_ID the search row holds before it is stored. A null list or
	 * a failing entry is caught and printed here, so add still stores the search row with the ACE
	 * rows built before the failure; if the second of three entries fails, only the first is kept.
	 */
	private static void addRows(DataObject dataObj, ArrayList aceList,Row searchRow){
		
		try{
			for(int i=0; i<aceList.size(); i++){
				Hashtable p = (Hashtable)aceList.get(i);
				Row r = CommonUtil.getRowObject(p, aceListProp, "ADSMSearchACEList");
				r.set("SEARCH_ID",searchRow.get("SEARCH_ID"));
				// Writes the row's ACE_ID back into the caller's entry, so the caller's list
				// reflects the IDs of the stored rows.
				p.put("ACE_ID",r.get("ACE_ID"));
				dataObj.addRow(r);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Sets STATUS on the ADSMSearch row fetched by SEARCH_ID; the returned Properties is always
	 * empty and failures are only printed.
	 */
	public static Properties update(Long searchId,int status){
		
		Properties p = new Properties();
		
		try{
			Column col = Column.getColumn("ADSMSearch", "SEARCH_ID");
			Criteria criteria = new Criteria(col,searchId,0);
			DataObject dataObj =  CommonUtil.getPersistence().get("ADSMSearch",criteria);
			Row r = dataObj.getRow("ADSMSearch");
			r.set("STATUS",status);
			dataObj.updateRow(r);
			CommonUtil.getPersistence().update(dataObj);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return p;
		
	}
	
	/**
	 * Stores one found object under searchId, taking the searchResultProp columns from prop.
	 */
	public static boolean addSearchResult(Long searchId,Properties prop){
		try{
			DataObject dataObj =  CommonUtil.getPersistence().constructDataObject();
			Row searchRow = CommonUtil.getRowObject(prop, searchResultProp, "ADSMSearchResult");
			searchRow.set("SEARCH_ID", searchId);
			dataObj.addRow(searchRow);
			CommonUtil.getPersistence().add(dataObj);
			return true;
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * Returns the SEARCH_ID of the user's newest search, or null if the user has none or the query
	 * fails.
	 */
	public static Long getLastSearchId(String userName){
		Long searchId = null;
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMSearch"));
			sq.addSelectColumn(Column.getColumn("ADSMSearch","SEARCH_ID"));
			Column col = Column.getColumn("ADSMSearch","USER_NAME");
			Criteria criteria = new Criteria(col,userName,0);
			Column column = Column.getColumn("ADSMSearch","CREATION_TIME");
			// false sorts CREATION_TIME descending, so the first ADSMSearch row read below is the
			// newest.
			SortColumn sortCol = new SortColumn(column, false);
			sq.addSortColumn(sortCol);
			
			sq.setCriteria(criteria);
			DataObject dataObj =  CommonUtil.getPersistence().get(sq);
			if(!dataObj.isEmpty()){
				Row r = dataObj.getRow("ADSMSearch");
				searchId = (Long)r.get("SEARCH_ID");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return searchId;
	}
	
	/**
	 * Returns one page of a search's results sorted on columnName; only the exact string "true"
	 * sorts ascending, any other value descending. Returns null when the page is empty or the
	 * query fails, so callers must check for null.
	 */
	public static ArrayList getSearchResult(Long searchId,String columnName, String ascending,int startIndex,int range){
		
		ArrayList list = null;
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMSearchResult"));
			sq.addSelectColumn(Column.getColumn("ADSMSearchResult","NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMSearchResult","OBJECT_CLASS"));
			sq.addSelectColumn(Column.getColumn("ADSMSearchResult","LOCATION"));
			sq.addSelectColumn(Column.getColumn("ADSMSearchResult","SEARCH_RESULT_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMSearchResult","DISTINGUISHED_NAME"));
			Column col = Column.getColumn("ADSMSearchResult","SEARCH_ID");
			Criteria criteria = new Criteria(col,searchId,0);
			sq.setCriteria(criteria);
			
			SortColumn sortCol = null; 
			Column column = Column.getColumn("ADSMSearchResult",columnName);
			if(ascending.equals("true")){
				sortCol = new SortColumn(column, true);
			}
			else{
				sortCol = new SortColumn(column, false);
			}
			
			sq.addSortColumn(sortCol);
			// startIndex and range are passed straight to the query as the page start and page
			// size.
			sq.setRange(new Range(startIndex,range));
			
			DataObject dataObj =  CommonUtil.getPersistence().get(sq);
			
			if(!dataObj.isEmpty()){
				// SEARCH_RESULT_ID is read back so the caller can ask for each result's ACLs.
				String [] searchResultProp2 = { "NAME","OBJECT_CLASS","LOCATION","DISTINGUISHED_NAME","SEARCH_RESULT_ID" };
				list = CommonUtil.getList(dataObj, searchResultProp2, "ADSMSearchResult");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * Counts ADSMSearchResult rows for the search; 0 is returned both when none exist and when the
	 * count fails.
	 */
	public static long getSearchCount(Long searchId){
		
		long count=0;
		
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMSearchResult"));
			Column column = Column.getColumn("ADSMSearchResult", "SEARCH_ID");
			Criteria criteria = new Criteria(column,searchId,0);
			sq.setCriteria(criteria);
			sq.addSelectColumn(column.count());
			
			Integer tempCount = DBUtil.getCount(sq);
			if(tempCount != null){
				count = tempCount.intValue();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return count;
	}
	
	/**
	 * Rebuilds what a search was run with: its time, principal, ADS path and ACE list. Returns an
	 * empty Properties if the search is not found or the fetch fails.
	 */
	public static Properties getSearchCriterias(Long searchId){
		
		Properties p = new Properties();
		
		try{
			Column col = Column.getColumn("ADSMSearch", "SEARCH_ID");
			Criteria criteria = new Criteria(col,searchId,0);
			DataObject dataObj = CommonUtil.getPersistence().getForPersonality("ADSMSearch", criteria);
			
			if(!dataObj.isEmpty()){
				Row r = dataObj.getRow("ADSMSearch");
				p.put("CREATION_TIME", r.get("CREATION_TIME"));
				p.put("SECURITY_PRINCIPAL",r.get("SECURITY_PRINCIPAL"));
				p.put("ADS_PATH", r.get("ADS_PATH"));
				// The ACE list comes from the same DataObject as the search row and carries the
				// aceListProp columns, without ACE_ID.
				p.put("aceList",CommonUtil.getList(dataObj, aceListProp, "ADSMSearchACEList"));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return p;
	}
	
	/**
	 * Lists every search of the user with the searchProp columns; on failure the empty list
	 * created here is returned.
	 */
	public static ArrayList getSearchList(String userName){
		
		ArrayList list = new ArrayList();
		try{
			Column col = Column.getColumn("ADSMSearch", "USER_NAME");
			Criteria criteria = new Criteria(col,userName,0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMSearch", criteria);
			list = CommonUtil.getList(dataObj, searchProp, "ADSMSearch");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return list;
	}
	public static void main(String [] s){
	}
	
	
	
	/**
	 * Every result row of the search gets the same SEARCH_NAME, taken from the name parameter.
	 */
	public static boolean saveSearch(Long id,String name){
		try{
			
			Criteria criteria = new Criteria(Column.getColumn("ADSMSearchResult", "SEARCH_ID"),
					id, 0);
			
			System.out.println("Search ID to be saved is "+id);
			// A single update sets SEARCH_NAME on all matching rows; true is returned even when no
			// row matches.
			UpdateQuery updateQuery = new UpdateQueryImpl("ADSMSearchResult");
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("SEARCH_NAME", name);
			
			CommonUtil.getPersistence().update(updateQuery);
			
			return true;
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Stores one ACL row; prop must carry SEARCH_RESULT_ID to link it to a result.
	 */
	public static boolean addSearchAcls(Properties prop){
		try{
			DataObject dataObj =  CommonUtil.getPersistence().constructDataObject();
			Row searchRow = CommonUtil.getRowObject(prop, searchACLsProp, "ADSMSearchACLs");
			dataObj.addRow(searchRow);
			CommonUtil.getPersistence().add(dataObj);
			return true;
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
/**
 * Same sort and null rules as getSearchResult but without paging; SEARCH_ACLS_ID is read in place
 * of SEARCH_RESULT_ID.
 */
public static ArrayList getSearchAcls(Long SEARCH_RESULT_ID,String columnName, String ascending){
	
	ArrayList list = null;
	try{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMSearchACLs"));
		sq.addSelectColumn(Column.getColumn("ADSMSearchACLs","SEARCH_ACLS_ID"));
		sq.addSelectColumn(Column.getColumn("ADSMSearchACLs","ACE_TYPE"));
		sq.addSelectColumn(Column.getColumn("ADSMSearchACLs","SECURITY_PRINCIPAL"));
		sq.addSelectColumn(Column.getColumn("ADSMSearchACLs","PERMISSION"));
		sq.addSelectColumn(Column.getColumn("ADSMSearchACLs","APPLIES_TO"));
		
		Column col = Column.getColumn("ADSMSearchACLs","SEARCH_RESULT_ID");
		Criteria criteria = new Criteria(col,SEARCH_RESULT_ID,0);
		sq.setCriteria(criteria);
		
		SortColumn sortCol = null; 
		Column column = Column.getColumn("ADSMSearchACLs",columnName);
		if(ascending.equals("true")){
			sortCol = new SortColumn(column, true);
		}
		else{
			sortCol = new SortColumn(column, false);
		}
		
		sq.addSortColumn(sortCol);
		
		DataObject dataObj =  CommonUtil.getPersistence().get(sq);
		
		if(!dataObj.isEmpty()){
			String [] searchACLsProp2 = { "SEARCH_ACLS_ID", "ACE_TYPE" , "SECURITY_PRINCIPAL", "PERMISSION","APPLIES_TO" };
			list = CommonUtil.getList(dataObj, searchACLsProp2, "ADSMSearchACLs");
		}
	}
	catch(Exception e){
		e.printStackTrace();
	}
	
	return list;
}

/**
 * Like getSearchAcls but filtered and returned as a JSONArray. For each searchable column present
 * in searchTextJSON, a match condition is ANDed onto the SEARCH_RESULT_ID condition, using that
 * column's comparison type from searchCriteriaType. A stored type of -1 cannot be told from an
 * absent one, so it too falls back.
 */
public static JSONArray getSearchAclsJSON(Long SEARCH_RESULT_ID,
		String columnName, String ascending, JSONObject searchTextJSON,
		JSONObject searchCriteriaType) {

	JSONArray list = null;
	try {
		SelectQuery sq = new SelectQueryImpl(
				Table.getTable("ADSMSearchACLs"));
		sq.addSelectColumn(Column.getColumn("ADSMSearchACLs",
				"SEARCH_ACLS_ID"));
		sq.addSelectColumn(Column.getColumn("ADSMSearchACLs", "ACE_TYPE"));
		sq.addSelectColumn(Column.getColumn("ADSMSearchACLs",
				"SECURITY_PRINCIPAL"));
		sq.addSelectColumn(Column
				.getColumn("ADSMSearchACLs", "PERMISSION"));
		sq.addSelectColumn(Column
				.getColumn("ADSMSearchACLs", "APPLIES_TO"));

		Column col = Column.getColumn("ADSMSearchACLs", "SEARCH_RESULT_ID");
		Criteria criteria = new Criteria(col, SEARCH_RESULT_ID,
				0);

		String[] searchColumns = { "SECURITY_PRINCIPAL", "PERMISSION",
				"APPLIES_TO", "ACE_TYPE" };

		for (int i = 0; i < searchColumns.length; i++) {
			if (searchTextJSON.has(searchColumns[i])) {
				// Use the requested comparison type for this column, otherwise fall back to 2
				Integer criteriaFlag = (searchCriteriaType.optInt(
						searchColumns[i], -1) != -1) ? searchCriteriaType
						.getInt(searchColumns[i])
						: 2;
				String searchText = searchTextJSON
						.getString(searchColumns[i]);
				// Escaping runs before the '*' handling below, so the asterisks added there never
				// pass through it.
				searchText = DBUtil.escapeDBWildChars(searchText);
				// Empty text adds no condition for that column.
				if (searchText != null && !searchText.equalsIgnoreCase("")) {
					// Asterisks are added around the text: "abc" becomes "*abc*", "abc*" becomes
					// "abc**", "*abc" becomes "**abc" and "*abc*" becomes "**abc**"; a lone "*"
					// takes the first branch and becomes "***".
					int len = searchText.length();
					if (searchText.charAt(0) == '*'
							&& searchText.charAt(len - 1) == '*')
						searchText = "*" + searchText + "*";
					else if (searchText.charAt(len - 1) == '*')
						searchText = searchText + "*";
					else if (searchText.charAt(0) == '*')
						searchText = "*" + searchText;
					else
						searchText = "*" + searchText + "*";
					// Conditions are added in searchColumns order, and each one narrows the result
					// further.
					criteria = criteria.and(new Criteria(Column.getColumn(
							"ADSMSearchACLs", searchColumns[i]), searchText,
							criteriaFlag));
				}
			}
		}

		sq.setCriteria(criteria);

		SortColumn sortCol = null;
		Column column = Column.getColumn("ADSMSearchACLs", columnName);
		if (ascending.equals("true")) {
			sortCol = new SortColumn(column, true);
		} else {
			sortCol = new SortColumn(column, false);
		}

		sq.addSortColumn(sortCol);

		DataObject dataObj = CommonUtil.getPersistence().get(sq);

		if (!dataObj.isEmpty()) {
			String[] searchACLsProp2 = { "SEARCH_ACLS_ID", "ACE_TYPE",
					"SECURITY_PRINCIPAL", "PERMISSION", "APPLIES_TO" };
			list = CommonUtil.getJSONList(dataObj, searchACLsProp2,
					"ADSMSearchACLs");
		}
	} catch (Exception e) {
		e.printStackTrace();
	}

	return list;
}

/**
 * Deletes the ADSMSearch rows whose SESSION_ID matches; failures are only printed.
 */
public static void cleanUp(String sessionId){
	try{
		Criteria crit = new Criteria(Column.getColumn("ADSMSearch","SESSION_ID"), sessionId, 0);
		CommonUtil.getPersistence().delete(crit);
		
	}
	catch(Exception e){
		e.printStackTrace();
	}
}
	
	
}
