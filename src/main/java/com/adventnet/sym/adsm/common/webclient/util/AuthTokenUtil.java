/*
 * Reads and writes the mobile auth-token tables through the persistence layer: the scope catalogue
 * (ADMPAuthScopes), the scope-to-API mapping (ADMPAuthScopeVsAPI), token names and the audit
 * trail. Scope lookups turn comma-separated scope names or ids into ids or display text, and
 * isValidScopeAction combines the URL catalogue with a ticket's scopes to decide whether a request
 * URI is allowed. Audit rows are written per action and later read back as a paged, searchable
 * JSON table whose columns come from the user's custom view. Every method catches its own
 * exceptions, prints them and returns whatever it had built so far.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.mobilesso.Ticket;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.db.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthTokenUtil {

/**
 * Builds one JSON entry per scope row, with the description localized through the resource bundle.
 * parentScope is added only for rows whose IS_ALL_SCOPE is false, so callers must treat that key
 * as optional.
 */
public static JSONArray getAvailableScopeList() {
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    JSONArray availableScope = new JSONArray();
    try {
    Hashtable scopeDetails = new Hashtable();
    String tablename = "ADMPAuthScopes";
    Table admpauthscopes = new Table(tablename);
    SelectQuery query = new SelectQueryImpl(admpauthscopes);
    query.addSelectColumn(Column.getColumn(tablename, "*"));
    DataObject dataObject = CommonUtil.getPersistence().get(query);
    Iterator it = dataObject.getRows(tablename);
	while(it.hasNext()) {
	    JSONObject scopeObj = new JSONObject();
	    Row row = (Row) it.next();
	    String label = (String) row.get("SCOPE_DESCRIPTION");
	    label = rb.getString(label);
	    long value = (long) row.get("SCOPE_ID");
	    boolean all_scope = (boolean) row.get("IS_ALL_SCOPE");
	    // All-scope rows are not read for PARENT_SCOPE; the cast to long would need a non-null
	    // value.
	    if(!all_scope){
	    	long parent_scope = (long) row.get("PARENT_SCOPE");
	 	    scopeObj.put("parentScope",parent_scope);
	    }
	    String scopeName = (String) row.get("SCOPE_NAME");
	    scopeObj.put("label", label);
	    scopeObj.put("value", value);
	    scopeObj.put("isAllScope",all_scope);
	    scopeObj.put("scopeName",scopeName);
	    availableScope.put(scopeObj);
	}
    }catch(Exception e){
	e.printStackTrace();
    }
    return availableScope;
}

/**
 * Returns each all-scope id (other than id 1) mapped to the ids of the scopes whose PARENT_SCOPE
 * points at it. It issues one query for the parents and then one query per parent, so an exception
 * part-way returns only the parents mapped so far.
 */
public static Hashtable getScopeMapping(){
	Hashtable<Long,ArrayList<Long>> scopeMapping = new Hashtable();
	ArrayList<Long> parentScopeList = new ArrayList<Long>();
	try{
		String tableName = "ADMPAuthScopes";
		Table admpauthscopes = new Table(tableName);
		SelectQuery query = new SelectQueryImpl(admpauthscopes);
		Criteria criteria = new Criteria(Column.getColumn(tableName, "IS_ALL_SCOPE"), true, QueryConstants.EQUAL);
		query.addSelectColumn(Column.getColumn(tableName, "SCOPE_ID"));
		query.setCriteria(criteria);
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		Iterator it = dataObject.getRows(tableName);
		while(it.hasNext()) {
		    Row row = (Row) it.next();
		    Long parentScopeId = (Long) row.get("SCOPE_ID");
		    // The Long is unboxed for this comparison, so the row whose SCOPE_ID is 1 is left out
		    // of the mapping entirely.
		    if(parentScopeId != 1){
		    	parentScopeList.add(parentScopeId);
			}
		}
		Iterator iterator = parentScopeList.iterator();
		while(iterator.hasNext()){
			Long parentScopeId = (Long) iterator.next();
			// A parent with no children still gets an entry, mapped to an empty list.
			ArrayList<Long> childScopeList = new ArrayList<Long>();
			SelectQuery sq = new SelectQueryImpl(admpauthscopes);
			Criteria crit = new Criteria(Column.getColumn(tableName, "PARENT_SCOPE"), parentScopeId, QueryConstants.EQUAL);
			sq.addSelectColumn(Column.getColumn(tableName, "SCOPE_ID"));
			sq.setCriteria(crit);
			DataObject dObj = CommonUtil.getPersistence().get(sq);
			Iterator iter = dObj.getRows(tableName);
			while(iter.hasNext()) {
			    Row row = (Row) iter.next();
			    Long childScopeId = (Long) row.get("SCOPE_ID");
			    childScopeList.add(childScopeId);
			} 
			scopeMapping.put(parentScopeId, childScopeList);	
	    }
	}catch(Exception e){
		e.printStackTrace();
	}
	return scopeMapping;
}

/**
 * STARTS_WITH makes this a prefix count, not an exact-match count: for "abc" it counts both "abc"
 * and "abc1". The result stays 0 if the query fails.
 */
public static Long authTokenNameCount(String authTokenName){
	Long count = (long) 0;
	try{
		String tablename = "AdmpMobileAuthTokens";
		Table table = new Table(tablename);
		SelectQuery query = new SelectQueryImpl(table);
		query.addSelectColumn(Column.getColumn(tablename, "AUTHTOKEN_NAME"));
		Criteria  criteria = new Criteria(Column.getColumn(tablename, "AUTHTOKEN_NAME"), authTokenName, QueryConstants.STARTS_WITH);
		query.setCriteria(criteria);
		count = DBUtil.getCount(query);
	}catch(Exception e){
		e.printStackTrace();
	}
	return count;
}

/**
 * A name counts as valid only when no token row has exactly that name. Because the flag starts
 * false, a lookup failure also reports the name as not valid.
 */
public static boolean isValidAuthTokenName(String authTokenName){
	Boolean isValidTokenName = false;
	try{
		String tablename = "AdmpMobileAuthTokens";
		Table table = new Table(tablename);
		SelectQuery query = new SelectQueryImpl(table);
		Criteria  criteria = new Criteria(Column.getColumn(tablename, "AUTHTOKEN_NAME"), authTokenName, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get(tablename, criteria);
		Row row = dataObject.getRow(tablename);
		if(row != null){
			isValidTokenName = false;
		}else{
			isValidTokenName = true;
		}
	}catch(Exception e){
		e.printStackTrace();
	}
	return isValidTokenName;
}

/**
 * Turns a comma-separated list of scope names into scope ids, trimming each name and keeping
 * first-seen order without duplicates. For example, "read, write, read" yields two ids. An unknown
 * name gives a null row, and the resulting exception stops the loop, so only the ids found before
 * it are returned.
 */
public static  ArrayList<Long> getScopeId(final String scopeList){
	ArrayList<Long> selectedScope = new ArrayList<Long>();
	String tablename = "ADMPAuthScopes";
	try{
		String[] scopeArray = scopeList.split(",");
		for(String scope : scopeArray){
			scope = scope.trim();
			Criteria selectCriteria = new Criteria(Column.getColumn(tablename, "SCOPE_NAME"), scope, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(tablename, selectCriteria);
			Row r = dataObject.getRow(tablename);
			Long scopeId = Long.parseLong(r.get("SCOPE_ID").toString());
			if(!selectedScope.contains(scopeId)){
				selectedScope.add(scopeId);
			}
		}
	}catch(Exception e){
	    e.printStackTrace();
	}
	return selectedScope;
}

/**
 * Maps comma-separated scope ids to their localized descriptions joined by ", ". For example,
 * "3,5" yields "desc3, desc5". Ids are not trimmed, so "3, 5" fails to parse the second id and
 * returns only the first description.
 */
public static String fillAuthtokenScope(final String scopes){
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(); 
	StringBuilder sb = new StringBuilder();
    try{
	    String[] scopeArray = scopes.split(",");
	    String tablename = "ADMPAuthScopes";
	    for(String scope : scopeArray){
	    	Criteria selectCriteria = new Criteria(Column.getColumn(tablename, "SCOPE_ID"), Long.parseLong(scope), QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(tablename, selectCriteria);
			Row r = dataObject.getRow(tablename);
			final String scopes_disp = (String) r.get("SCOPE_DESCRIPTION");
			// The separator is written only after the first entry, so the result has no leading
			// comma.
			if(sb.length() != 0) {
			    sb.append(", ");
			}
			sb.append(rb.getString(scopes_disp));
	    }
	}catch(Exception e){
	    e.printStackTrace();
	}
    return sb.toString();
}

/**
 * Flattens every API_URLS cell into one list. Values are split on commas but not trimmed, and a
 * URL listed under several scopes appears several times.
 */
public static ArrayList<String> getAvailableScopeURLs() {
    ArrayList<String> validScopeUrls = new ArrayList<String>();
    try {
    String tablename = "ADMPAuthScopeVsAPI";
    Table admpauthscopes = new Table(tablename);
    SelectQuery query = new SelectQueryImpl(admpauthscopes);
    query.addSelectColumn(Column.getColumn(tablename, "*"));
    DataObject dataObject = CommonUtil.getPersistence().get(query);
    Iterator it = dataObject.getRows(tablename);
	while(it.hasNext()) {
	    Row row = (Row) it.next();
	    String label = (String) row.get("API_URLS");
	    String[] urls = label.split(",");
	    for(String url : urls){
	    	validScopeUrls.add(url);
	    }
	}
    }catch(Exception e){
	e.printStackTrace();
    }
    return validScopeUrls;
}

/**
 * Renames whichever token row has the given AuthToken value; the update is matched by token, not
 * by name.
 */
public static void updateAuthTokenName(String authToken, String authTokenName){
    try{
		String tableName = "AdmpMobileAuthTokens";
		Table table = new Table(tableName);
		SelectQuery query = new SelectQueryImpl(table);
		Criteria  criteria = new Criteria(Column.getColumn(tableName, "AUTHTOKEN_NAME"), authTokenName, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
		Row row = dataObject.getRow(tableName);
		Persistence per =(Persistence) BeanUtil.lookup("Persistence");
		UpdateQuery s = new UpdateQueryImpl(tableName);
		Criteria c = new  Criteria(new Column(tableName, "AuthToken"),authToken,QueryConstants.EQUAL);
		s.setCriteria(c);
		s.setUpdateColumn("AUTHTOKEN_NAME",authTokenName);
		per.update(s);
    }catch(Exception e){
    	e.printStackTrace();
    }
}

/**
 * Null URIs are rejected. URIs absent from the scope catalogue pass without any check, and a
 * catalogued URI passes only if one of the ticket's scopes lists it exactly in its API_URLS. Any
 * exception, such as a scope with no mapping row, leaves the result false.
 */
public static boolean isValidScopeAction(final String uri,Ticket authTokenObj){
    boolean isValidScope = false;
    ArrayList<Long> validScopes = new ArrayList<Long>();
    try {
    	if (uri == null) {
    		    return isValidScope;
    		}
    	// The catalogue is reloaded from the database on every call.
    	ArrayList<String> validScopeUrls = getAvailableScopeURLs();
    	if(validScopeUrls.contains(uri)){
    		validScopes = authTokenObj.getScopes();
		    String tablename = "ADMPAuthScopeVsApi";
		    Iterator iter = validScopes.iterator();
		    // The loop keeps running after a match; matching only ever sets the flag to true.
		    while(iter.hasNext()){
		    	Long scope = (Long) iter.next();
		    	Criteria selectCriteria = new Criteria(Column.getColumn(tablename, "SCOPE_ID"), scope, QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get(tablename, selectCriteria);
				Row row = dataObject.getRow(tablename);
				final String url = (String) row.get("API_URLS");
				String[] urls = url.split(",");
				for(final String api_url : urls){
					if(uri.equals(api_url)){
						isValidScope = true;
					}
				}
			}
    	}else{
			// URLs not bound to any scope are always allowed
			isValidScope = true;
		}
		
    }catch(Exception e){
	e.printStackTrace();
    }
    return isValidScope;
}

/**
 * Writes one audit row for the token identified by its AuthToken value. The action name is stored
 * already localized, and the timestamp is the current epoch millis. If no token row matches,
 * getFirstRow yields nothing usable and the resulting exception means no audit row is written.
 */
public static void fillAuthtokenAuditDetails(final String authToken, final String actionName, final String moduleName, final String status, final String ipAddress, final String domainName){
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(); 
	try{
		WritableDataObject d = new WritableDataObject();
		SelectQuery query = new SelectQueryImpl(new Table("AdmpMobileAuthTokens"));
		Criteria criteria = new Criteria(Column.getColumn("AdmpMobileAuthTokens", "AuthToken"), authToken, QueryConstants.EQUAL);
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn("AdmpMobileAuthTokens", "UNIQUE_ID"));
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		Row row = dataObject.getFirstRow("AdmpMobileAuthTokens");
		Long authTokenId = (Long) row.get("UNIQUE_ID");
		Row r = new Row("AdmpAuthTokensAudit");
	    r.set("AUTHTOKEN_ID", authTokenId);
	    r.set("Action_Performed", rb.getString(actionName));
	    r.set("MODULE_NAME", moduleName);
	    // The upper-cased status is tested for containing the localized success text. Only a match
	    // is stored as SUCCESS; anything else is stored as FAILED.
	    String statusMsg = (!status.toUpperCase().contains(rb.getString("admp.reports.sche_reports.common.text.success")))?"FAILED":"SUCCESS";
	    r.set("STATUS", statusMsg);
	    r.set("IP_ADDRESS", ipAddress);
	    r.set("DATE_TIME_OF_ACTION", System.currentTimeMillis());	
	    r.set("DOMAIN_NAME", domainName);
	    d.addRow(r);
	    CommonUtil.getPersistence().update(d);
	}catch(Exception e){
		e.printStackTrace();
	}
}


/**
 * Returns the cols, tableData and totalCount for one token's audit history, filtered by an
 * exclusive date window and an optional search over four text columns. Rows are newest first by
 * AUDIT_ID and are paged when both startIndex and range are given.
 */
public static JSONObject getAuthTokenAuditDetails(Long authTokenId, int startIndex, int range, Long startDate, Long endDate, AdventNetResourceBundle rb, HttpSession session, String searchText) {
    JSONObject historyObject   = new JSONObject();
    JSONArray executionArr     = new JSONArray();
    Criteria crit              = null;
    Criteria searchCriteria    = null;
    try{
    	Long cvId = null;
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");	
		cvId = ColumnConfiguration.getCVId("HDTAuthTokenHistory",loginId);
		// The column view is created the first time this login asks for it and then re-read so
		// cvId is set.
		if(cvId == null) {
		    ColumnConfiguration.createCVMapping("HDTAuthTokenHistory",loginId); 
		    cvId = ColumnConfiguration.getCVId("HDTAuthTokenHistory",loginId);
		}
		ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
		JSONArray cols = getAuthTokenHistoryColumns(viewColumnList, rb);
		historyObject.put("cols", cols);
		String tableName = "AdmpAuthTokensAudit";
	    Table table = new Table(tableName);
	    SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
	    crit =  new Criteria(Column.getColumn(tableName,"AUTHTOKEN_ID"),authTokenId,QueryConstants.EQUAL);
	    // Both date bounds are strict, so a row stamped exactly at startDate or endDate is
	    // excluded.
	    crit = crit.and(new Criteria(Column.getColumn(tableName, "DATE_TIME_OF_ACTION"),startDate,QueryConstants.GREATER_THAN));
	    crit = crit.and(new Criteria(Column.getColumn(tableName, "DATE_TIME_OF_ACTION"),endDate,QueryConstants.LESS_THAN));
	    // The search terms are OR-ed together and then AND-ed onto the token and date filter, so a
	    // match in any one of the four columns is enough.
	    if(((searchText != null) && (searchText.length() > 0))) {
	    	searchCriteria = new Criteria(Column.getColumn(tableName, "Action_Performed"), searchText, QueryConstants.CONTAINS);
	    	searchCriteria = searchCriteria.or(new Criteria(Column.getColumn(tableName, "MODULE_NAME"),searchText, QueryConstants.CONTAINS));
	    	searchCriteria = searchCriteria.or(new Criteria(Column.getColumn(tableName, "IP_ADDRESS"),searchText, QueryConstants.CONTAINS));
	    	searchCriteria = searchCriteria.or(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"),searchText,QueryConstants.CONTAINS));
	    	crit = crit.and(searchCriteria);
	    }
	    query.setCriteria(crit);
	    query.addSelectColumn(Column.getColumn((String) null, "*"));
	    // The count is taken before the sort and range are applied, so totalCount is the full
	    // number of matches, not the size of the page.
	    Long totalCount = DBUtil.getCount(query);
		query.addSortColumn(new SortColumn(Column.getColumn(table.getTableName(),"AUDIT_ID"),false));
		// Passing -1 for either value returns every matching row.
		if(startIndex!=-1 &&  range!=-1)	
		    query.setRange(new Range(startIndex,range));
		DataObject dataObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(query);
		// An empty page reports totalCount 0 even when the count query found rows, for example
		// when startIndex is past the last page.
		if(dataObj.isEmpty()){
		    historyObject.put("tableData", new JSONArray());
		    historyObject.put("totalCount", 0);
		}
		else{
		    historyObject.put("totalCount", totalCount);
		    Iterator it = dataObj.getRows(tableName);
		    while(it.hasNext()){
			Row row = (Row)it.next();
			if(row != null) {
			    JSONObject jsonObj = new JSONObject();
			    Long sessionLoginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			    jsonObj.put("DATE_TIME",DateTimeUtil.formatDate((Long) row.get("DATE_TIME_OF_ACTION"),sessionLoginId));
			    // The stored action is already localized, and it is passed through the bundle a
			    // second time here.
			    jsonObj.put("ACTION_PERFORMED", rb.getString(row.get("Action_Performed").toString()));
			    jsonObj.put("MODULE_NAME",(String)row.get("MODULE_NAME"));
			    jsonObj.put("IP_ADDRESS",(String)row.get("IP_ADDRESS"));
			    jsonObj.put("STATUS",(String)row.get("STATUS"));
			    jsonObj.put("DOMAIN_NAME",(String)row.get("DOMAIN_NAME"));
			    executionArr.put(jsonObj);
			}
		    }
		    historyObject.put("tableData" , executionArr);
		}
    }catch(Exception e){
    	e.printStackTrace();
    }
    return historyObject;
}

/**
 * Converts the view's column maps into JSON column descriptors in view order. Widths are assigned
 * by fixed column id, and any unlisted id gets 10%.
 */
public static JSONArray getAuthTokenHistoryColumns(ArrayList viewColumnList, AdventNetResourceBundle rb) {
    JSONArray cols = new JSONArray();
    try{
	HashMap columnProp = null;
	JSONObject col = null;
	Double colWidth = null;
	    for(int i=0; i<viewColumnList.size();i++){
		columnProp = (HashMap) viewColumnList.get(i);
		String columnId =  String.valueOf(columnProp.get("COLUMN_ID"));	
		col = new JSONObject();
		col.put("columnName", (String)columnProp.get("COLUMN_NAME"));
		col.put("columnDispName", (String)columnProp.get("DISPLAY_NAME"));
		col.put("IS_SORT", (Boolean)columnProp.get("IS_SORT"));				
		if(colWidth == null){			
			// fixed widths per column id
			if (columnId.equals("1124") || columnId.equals("1129"))
				col.put("colWidth", "12.5%");
			else if (columnId.equals("1125") || columnId.equals("1126"))
				col.put("colWidth", "25%");
			else if (columnId.equals("1127"))
				col.put("colWidth", "15%");
			else
				col.put("colWidth", "10%");				
		}
		cols.put(col);				
	    }
    }
    catch(Exception e){
    e.printStackTrace();
    }
    return cols;
}

}
