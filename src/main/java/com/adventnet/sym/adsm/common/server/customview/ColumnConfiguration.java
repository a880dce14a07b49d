/*
 * Reads and rewrites per-login column layouts for module grids, stored as ColumnCustomViewMapping
 * rows keyed by VIEW_ID and joined to ColumnDefinition on COLUMN_ID. A module name and login are
 * resolved to a view id through ModuleCustomViewMapping, with DefaultCustomViewMapping as the
 * fallback. The list methods then query that view's mapping rows, filtered by VISIBLE and ordered
 * by PRIORITY, and return each row as a HashMap. The write methods rebuild a view's mapping rows,
 * creating a new ViewIdDetails and ModuleCustomViewMapping pair when the login has none; for the
 * Audit and anomalySel modules they also rewrite ADSMViewReports. getColumnsJsonFromColumnList
 * turns such maps into JSON column descriptors, and many methods print exceptions and return what
 * they have built so far.
 */
package com.adventnet.sym.adsm.common.server.customview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls share no state; each call opens and closes its
 * own persistence and connection handles.
 */
public class ColumnConfiguration {
    
/**
 * Loads every ModuleCustomViewMapping row into memory and filters them in the DataObject by module
 * and login. Returns null when the login has no view of its own; callers use that to fall back to
 * the default view or to create a new one.
 */
public static Long getCVId(String moduleName, long loginId) throws Exception {
	Long customViewId =null;
	DataObject cvMappingDO=CommonUtil.getPersistence().get("ModuleCustomViewMapping", (Row)null);
	Criteria criteria=new Criteria(Column.getColumn("ModuleCustomViewMapping", "MODULE_NAME"),(Object) moduleName,QueryConstants.EQUAL);
	criteria=criteria.and(Column.getColumn("ModuleCustomViewMapping", "LOGIN_ID"),(Object) loginId,QueryConstants.EQUAL);
	Row cvRow=cvMappingDO.getRow("ModuleCustomViewMapping", criteria);
	if(cvRow!=null)
		customViewId=(Long)cvRow.get("VIEW_ID");	
	
	return customViewId;
    }

    /**
     * Loads every DefaultCustomViewMapping row and returns the VIEW_ID of the first row whose
     * MODULE_NAME matches; the login plays no part here.
     */
    public static Long getDefaultCvId(String moduleName) throws Exception{
	DataObject cvMappingDO=CommonUtil.getPersistence().get("DefaultCustomViewMapping", (Row)null);
	Criteria criteria=new Criteria(Column.getColumn("DefaultCustomViewMapping", "MODULE_NAME"),(Object) moduleName,QueryConstants.EQUAL);
	Row cvRow=cvMappingDO.getRow("DefaultCustomViewMapping", criteria);
	Long customViewId=(Long)cvRow.get("VIEW_ID");
	return customViewId;
    }
    
    /**
     * Returns only mapping rows with VISIBLE 2. With no login id, rows of every login on the view
     * are included.
     */
    public static ArrayList getViewColumnList(long cvId) throws Exception {
	return getViewColumnList(cvId,null);
    }
    
    public static ArrayList getViewColumnList(long cvId,Long loginId) throws Exception {
	return getCVmappingColumnList(cvId,false,loginId);
    }
    
    /**
     * Same as getViewColumnList, but rows with VISIBLE 4 are returned as well as those with
     * VISIBLE 2.
     */
    public static ArrayList getTotalColumnList(long cvId) throws Exception {
	return getTotalColumnList(cvId,null);
    }
    public static ArrayList getTotalColumnList(long cvId, Long loginId) throws Exception {
	return getCVmappingColumnList(cvId, true, loginId);
    }
  
    /**
     * Selects the CVUtil.COLUMNNAMES fields of ColumnDefinition plus four mapping fields,
     * inner-joined on COLUMN_ID, for one view, sorted by PRIORITY ascending. Any failure is
     * printed and the rows read so far are returned, never null.
     */
    public static ArrayList getCVmappingColumnList(Long cvId, boolean isTotal, Long loginId) {
	ArrayList totalColumnList = new ArrayList();
	Connection connection = null;
	DataSet dataSet = null;
	try {
	    Table baseTable = Table.getTable("ColumnDefinition");
	    Table joinTable = Table.getTable("ColumnCustomViewMapping");
	    SelectQuery query = new SelectQueryImpl(baseTable);
	    for(String columnName : CVUtil.COLUMNNAMES){
		query.addSelectColumn(Column.getColumn("ColumnDefinition", columnName));	
	    }
		query.addSelectColumn(Column.getColumn("ColumnCustomViewMapping","IS_UNIQUE_VALUE_COLUMN"));
		query.addSelectColumn(Column.getColumn("ColumnCustomViewMapping","VISIBLE"));
		query.addSelectColumn(Column.getColumn("ColumnCustomViewMapping","IS_UNIQUE_DISPLAY_COLUMN"));
		query.addSelectColumn(Column.getColumn("ColumnCustomViewMapping","LOGIN_ID"));
		Join join = new Join(baseTable, joinTable, new String[] { "COLUMN_ID"}, new String[] { "COLUMN_ID"},Join.INNER_JOIN);
		query.addJoin(join);
	    Criteria criteria = new Criteria(Column.getColumn("ColumnCustomViewMapping", "VIEW_ID"),cvId, QueryConstants.EQUAL);
	    // The visibility filter is VISIBLE = 2, or VISIBLE = 2 OR VISIBLE = 4 when isTotal is set;
	    // it is ANDed with the view id as one grouped criterion.
	    Criteria visibleCritera = new Criteria(Column.getColumn("ColumnCustomViewMapping", "VISIBLE"),2, QueryConstants.EQUAL);
	    if(isTotal){
		visibleCritera = visibleCritera.or(Column.getColumn("ColumnCustomViewMapping", "VISIBLE"),4, QueryConstants.EQUAL);	    
	    }
	    criteria = criteria.and(visibleCritera);
	    SortColumn sortcolumn =new SortColumn(Column.getColumn("ColumnCustomViewMapping", "PRIORITY"), true);
	    query.addSortColumn(sortcolumn);
	    query.setCriteria(criteria);
	    RelationalAPI relationalAPI = RelationalAPI.getInstance();
		connection = relationalAPI.getConnection();
     // If loginId was already provided
		if(loginId != null) {
		    Criteria loginCrit = new Criteria(Column.getColumn("ColumnCustomViewMapping", "LOGIN_ID"),loginId, QueryConstants.EQUAL);
		    query.setCriteria(criteria.and(loginCrit));
		    DataObject dataObject=CommonUtil.getPersistence().get("ColumnCustomViewMapping", criteria.and(loginCrit));
		    	if(dataObject.isEmpty()){
		    	loginCrit = new Criteria(Column.getColumn("ColumnCustomViewMapping", "LOGIN_ID"),1L, QueryConstants.EQUAL);
				query.setCriteria(criteria.and(loginCrit));
		    	}
		}
	    dataSet = relationalAPI.executeQuery(query, connection);
	    
	    // Each result row becomes a HashMap keyed by the CVUtil.COLUMNNAMES entries plus three
	    // mapping flags. getHeaderColumnList builds the same keys, so callers can handle both
	    // results alike.
	    while (dataSet.next()) {
		HashMap details = new HashMap();
		for(String columnName : CVUtil.COLUMNNAMES){
		    details.put(columnName, dataSet.getValue(columnName));		
		}
			details.put("IS_UNIQUE_VALUE_COLUMN", dataSet.getValue("IS_UNIQUE_VALUE_COLUMN"));
			details.put("VISIBLE", dataSet.getValue("VISIBLE"));	
			details.put("IS_UNIQUE_DISPLAY_COLUMN", dataSet.getValue("IS_UNIQUE_DISPLAY_COLUMN"));
			
		totalColumnList.add(details);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    // Runs on success and on failure, so the connection taken before the login check is always
	    // released.
	    DBUtil.closeDataSetAndConnection(dataSet, connection);
	}
	return totalColumnList;
    }
    
    /**
     * Returns the view's mapping rows whose VISIBLE value is in CVUtil.VISIBLE_LIST, for every
     * login, in the same map shape as getCVmappingColumnList. A failure is printed and the partial
     * list is returned.
     */
    public static ArrayList getHeaderColumnList(Long cvId)
    {
    	ArrayList totalColumnList = new ArrayList();
    	Connection connection = null;
    	DataSet dataSet = null;
    	try {
    	    Table baseTable = Table.getTable("ColumnDefinition");
    	    Table joinTable = Table.getTable("ColumnCustomViewMapping");
    	    SelectQuery query = new SelectQueryImpl(baseTable);
    	    for(String columnName : CVUtil.COLUMNNAMES){
    		query.addSelectColumn(Column.getColumn("ColumnDefinition", columnName));	
    	    }
    		query.addSelectColumn(Column.getColumn("ColumnCustomViewMapping","IS_UNIQUE_VALUE_COLUMN"));
    		query.addSelectColumn(Column.getColumn("ColumnCustomViewMapping","VISIBLE"));
    		query.addSelectColumn(Column.getColumn("ColumnCustomViewMapping","IS_UNIQUE_DISPLAY_COLUMN"));
    		Join join = new Join(baseTable, joinTable, new String[] { "COLUMN_ID"}, new String[] { "COLUMN_ID"},Join.INNER_JOIN);
    		query.addJoin(join);
    	    Criteria criteria = new Criteria(Column.getColumn("ColumnCustomViewMapping", "VIEW_ID"),cvId, QueryConstants.EQUAL);
    	    Criteria visibleCritera = new Criteria(Column.getColumn("ColumnCustomViewMapping", "VISIBLE"),CVUtil.VISIBLE_LIST,QueryConstants.IN);
    	    criteria = criteria.and(visibleCritera);
    	    // For view 503 the inner query carries PRIORITY as a selected column instead of
    	    // sorting. This is needed because it becomes a derived table, and the outer query can
    	    // only sort on ViewColumnForCVId.PRIORITY if that column is exposed.
    	    if(cvId.equals(503L)){
				query.addSelectColumn(Column.getColumn("ColumnCustomViewMapping","PRIORITY"));
			}else{
				 SortColumn sortcolumn =new SortColumn(Column.getColumn("ColumnCustomViewMapping", "PRIORITY"), true);
				    query.addSortColumn(sortcolumn);
			}
    	    
    	    query.setCriteria(criteria);
    	    RelationalAPI relationalAPI = RelationalAPI.getInstance();
    		connection = relationalAPI.getConnection();
    		 // For view 503, wraps the column query as ViewColumnForCVId and inner-joins it by
    		 // COLUMN_NAME to ATTRIB_COLUMN_NAME of the ADSMAttributeDetails rows listed under the
    		 // REST_API_BULK_USER_CREATION search profile. Only view columns that are also display
    		 // columns of that profile survive.
    		 if(cvId.equals(503L)){
				 DerivedTable ViewColumnForCVId=new DerivedTable("ViewColumnForCVId",query);
					SelectQuery searchProfileQuery = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
					searchProfileQuery.addSelectColumn(new Column("ADSMAttributeDetails", "*"));
					Criteria crit = new Criteria(Column.getColumn("ADSMSPDisplayColumns", "SEARCH_PROFILE_ID"), SearchProfileConstants.REST_API_BULK_USER_CREATION_SEARCH_PROFILE_ID, QueryConstants.EQUAL);
					searchProfileQuery.addJoin(new Join("ADSMAttributeDetails", "ADSMSPDisplayColumns", new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.INNER_JOIN));
					searchProfileQuery.setCriteria(crit);
					DerivedTable SPColumns = new DerivedTable("SPColumns", searchProfileQuery);
					query = new SelectQueryImpl(ViewColumnForCVId);
					query.addSelectColumn(Column.getColumn("ViewColumnForCVId", "*"));
					query.addSelectColumn(Column.getColumn("SPColumns", "*"));
					SortColumn sortcolumn =new SortColumn(Column.getColumn("ViewColumnForCVId", "PRIORITY"), true);
					query.addSortColumn(sortcolumn);
					query.addJoin(new Join(ViewColumnForCVId, SPColumns, new String[] { "COLUMN_NAME"}, new String[] { "ATTRIB_COLUMN_NAME"},Join.INNER_JOIN));
				}
    		
    		dataSet = relationalAPI.executeQuery(query, connection);
    		
    		// In the 503 path the values are read by name from the wildcard columns of both
    		// derived tables. The same keys must therefore still resolve after the join.
    		while (dataSet.next()) {
    		HashMap details = new HashMap();
    		for(String columnName : CVUtil.COLUMNNAMES){
    		    details.put(columnName, dataSet.getValue(columnName));	
    		}
    			details.put("IS_UNIQUE_VALUE_COLUMN", dataSet.getValue("IS_UNIQUE_VALUE_COLUMN"));
    			details.put("VISIBLE", dataSet.getValue("VISIBLE"));	
    			details.put("IS_UNIQUE_DISPLAY_COLUMN", dataSet.getValue("IS_UNIQUE_DISPLAY_COLUMN"));
    		
    		totalColumnList.add(details);
    	    }
    	} catch (Exception e) {
    	    e.printStackTrace();
    	} finally {
    	    DBUtil.closeDataSetAndConnection(dataSet, connection);
    	}
    	return totalColumnList;
    }
    
    /**
     * Resolves the login's view, falling back to the module default. It returns "visibleList" with
     * the VISIBLE 2 rows and "nonVisibleList" with the module columns that have no mapping row at
     * all in that view.
     */
    public static HashMap getCustomVisibleList(String moduleName,Long loginId) throws Exception {
	HashMap customColumnMap = new HashMap();
	Long cvId = getCVId(moduleName, loginId);
	if(cvId==null){
	    cvId=getDefaultCvId(moduleName);
	}
	ArrayList visibleList = getColumnList(cvId, 2);
	ArrayList nonVisibleList = getInVisibleColumnList(moduleName,cvId);
	customColumnMap.put("visibleList", visibleList);
	customColumnMap.put("nonVisibleList", nonVisibleList);
	return customColumnMap;
    
    }
    /**
     * Returns the view's rows with one given VISIBLE value, sorted by PRIORITY. The keys differ
     * from getCVmappingColumnList: COLUMN_NAME holds the display name and COL_NAME holds the
     * database column name. Despite the throws clause, failures are caught and the partial list is
     * returned.
     */
    public static ArrayList getColumnList(long cvId,int visible) throws Exception {
	ArrayList columnList = new ArrayList();
	Connection connection = null;
	DataSet dataSet = null;
	try {
	    Table baseTable = Table.getTable("ColumnDefinition");
	    Table joinTable = Table.getTable("ColumnCustomViewMapping");
	    SelectQuery query = new SelectQueryImpl(baseTable);
	    query.addSelectColumn(Column.getColumn("ColumnDefinition","DISPLAY_NAME"    ));
	    query.addSelectColumn(Column.getColumn("ColumnDefinition","COLUMN_ID"    ));
	    query.addSelectColumn(Column.getColumn("ColumnDefinition","COLUMN_NAME"    ));
	    query.addSelectColumn(Column.getColumn("ColumnDefinition","TABLE_NAME"    ));
	    query.addSelectColumn(Column.getColumn("ColumnDefinition","IS_SORT"    ));
	    Join join = new Join(baseTable, joinTable, new String[] { "COLUMN_ID"}, new String[] { "COLUMN_ID"},Join.INNER_JOIN);
	    query.addJoin(join);
	    
	    Criteria criteria = new Criteria(Column.getColumn("ColumnCustomViewMapping", "VIEW_ID"),cvId, QueryConstants.EQUAL);
	    criteria = criteria.and(Column.getColumn("ColumnCustomViewMapping", "VISIBLE"),visible,QueryConstants.EQUAL);
	    SortColumn sortcolumn =new SortColumn(Column.getColumn("ColumnCustomViewMapping", "PRIORITY"), true);
	    query.addSortColumn(sortcolumn);
	    query.setCriteria(criteria);
	    RelationalAPI relationalAPI = RelationalAPI.getInstance();
	    connection = relationalAPI.getConnection();
	    dataSet = relationalAPI.executeQuery(query, connection);
	    while (dataSet.next()) {
		HashMap details = new HashMap();
		details.put("COLUMN_NAME",dataSet.getValue("DISPLAY_NAME") );
		details.put("COLUMN_ID",dataSet.getValue("COLUMN_ID") );
		details.put("COL_NAME",dataSet.getValue("COLUMN_NAME") );
		details.put("TABLE_NAME",dataSet.getValue("TABLE_NAME") );
		details.put("IS_SORT",dataSet.getValue("IS_SORT") );
		columnList.add(details);
	    }	
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    DBUtil.closeDataSetAndConnection(dataSet, connection);
	}
	return columnList;
    }

	/**
	 * Works in two steps. First it collects every COLUMN_ID mapped to the view, whatever its
	 * VISIBLE value or login. Then it returns the module's ColumnModuleMapping column ids that are
	 * NOT IN that set; for example, view ids {1,2} against module ids {1,2,3} give [3]. If the
	 * view has no mapping rows, the second step is skipped and an empty list is returned.
	 */
	private static ArrayList getColumnIdList(String moduleName, Long cvId) throws Exception {
		SelectQuery query = null;
		Criteria criteria = null;
		DataObject dataObject = null;
		ArrayList columnIdList = new ArrayList();
		Iterator iter;
		try {
			query = new SelectQueryImpl(Table.getTable("ColumnCustomViewMapping"));
			query.addSelectColumn(Column.getColumn(null,"*"));
			criteria = new Criteria(Column.getColumn("ColumnCustomViewMapping","VIEW_ID"),cvId,QueryConstants.EQUAL);
			query.setCriteria(criteria);  
			dataObject = DataAccess.get(query);
			if (dataObject != null) {
				iter = dataObject.getRows("ColumnCustomViewMapping");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					columnIdList.add((Object)row.get("COLUMN_ID"));
				}
			}
			if (columnIdList.size() > 0){
				Object[]  columnIdArray=columnIdList.toArray();
				query = new SelectQueryImpl(Table.getTable("ColumnModuleMapping"));
				query.addSelectColumn(Column.getColumn(null,"*"));
				criteria = new Criteria(Column.getColumn("ColumnModuleMapping","COLUMN_ID"),columnIdArray,QueryConstants.NOT_IN);
				criteria = criteria.and(new Criteria(Column.getColumn("ColumnModuleMapping", "MODULE_NAME"),moduleName,QueryConstants.EQUAL));
				query.setCriteria(criteria);  
				dataObject = DataAccess.get(query);
				// The list is replaced here so the view's own ids from the first step do not mix
				// with the result.
				columnIdList = new ArrayList();
				if (dataObject != null) {
					iter = dataObject.getRows("ColumnModuleMapping");
					while (iter.hasNext()) {
						Row row = (Row) iter.next();
						columnIdList.add((Object)row.get("COLUMN_ID"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columnIdList;
	}
	
	/**
	 * Returns COLUMN_NAME of the first ColumnDefinition row with that id. When no row is found or
	 * the lookup fails, the exception is printed and null is returned.
	 */
	public static String getColumnName(Integer columnId){
		String columnName=null;
		try {
			DataObject dataObj = CommonUtil.getPersistence().get("ColumnDefinition",
					new Criteria(Column.getColumn("ColumnDefinition", "COLUMN_ID"),
							columnId, QueryConstants.EQUAL));
			Row row =  dataObj.getFirstRow("ColumnDefinition");
			columnName = (String) row.get("COLUMN_NAME");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columnName;
	}  
	
    
    /**
     * Loads display name, id, column name and table name for the ids from getColumnIdList, using
     * the same keys as getColumnList but without IS_SORT. No sort column is set, so the order is
     * whatever the database returns.
     */
    private static ArrayList getInVisibleColumnList(String moduleName,Long cvId) throws Exception{
	Connection connection= null;
	DataSet dataSet=null;
	ArrayList columnList = new ArrayList();
	try{
	    ArrayList	columnIdList = getColumnIdList(moduleName,cvId);
	    Object[] columnIdArray=columnIdList.toArray();
	    
	    SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnDefinition"));
	    query.addSelectColumn(Column.getColumn("ColumnDefinition","DISPLAY_NAME"    ));
	    query.addSelectColumn(Column.getColumn("ColumnDefinition","COLUMN_ID"    ));
	    query.addSelectColumn(Column.getColumn("ColumnDefinition","COLUMN_NAME"    ));
	    query.addSelectColumn(Column.getColumn("ColumnDefinition","TABLE_NAME"    ));
	    Criteria colCriteria = new Criteria(Column.getColumn("ColumnDefinition","COLUMN_ID")
		    ,columnIdArray, QueryConstants.IN);
	    
	    query.setCriteria(colCriteria);
	    
	    RelationalAPI relationalAPI = RelationalAPI.getInstance();
	    connection = relationalAPI.getConnection();
	    dataSet = relationalAPI.executeQuery(query, connection);
	    while (dataSet.next()) {
		HashMap details = new HashMap();
		details.put("COLUMN_NAME",dataSet.getValue("DISPLAY_NAME") );
		details.put("COLUMN_ID",dataSet.getValue("COLUMN_ID") );
		details.put("COL_NAME",dataSet.getValue("COLUMN_NAME") );
		details.put("TABLE_NAME",dataSet.getValue("TABLE_NAME") );
		columnList.add(details);
	    }	
	}catch (Exception e) {
	e.printStackTrace();
	    
	}finally {
	    DBUtil.closeDataSetAndConnection(dataSet, connection);
	}
	return columnList;
    }
    
    /**
     * Only stages rows in the caller's DataObject, and nothing is written until the caller
     * persists it. The new ViewIdDetails row gets the name module_login, for example "Audit_7".
     * Its generated VIEW_ID is read back as a UniqueValueHolder and placed in the
     * ModuleCustomViewMapping row, so both rows point to the same new id once written.
     */
    private static void createNewView(String moduleName, Long loginId,
	    DataObject dataObject) throws Exception {
	UniqueValueHolder cvId = null;
	Row row = new Row("ViewIdDetails");
	row.set("VIEWNAME", moduleName+"_"+loginId);
	dataObject.addRow(row);
	cvId =(UniqueValueHolder) row.get("VIEW_ID");
	
	Row row1 = new Row("ModuleCustomViewMapping");
	row1.set("MODULE_NAME",moduleName);
	row1.set("LOGIN_ID",loginId);
	row1.set("VIEW_ID",cvId);
	dataObject.addRow(row1);
	
    }

    /**
     * Replaces all mapping rows of one view and login with one row per Properties entry, taking
     * COLUMN_ID, PRIORITY and VISIBLE as given. The delete is sent to persistence before the new
     * rows are built. If a later step throws, the old rows are already gone and false is returned.
     */
    public static boolean saveColumns(ArrayList list,Long loginId,Integer viewId){
	boolean success = true;
	try {
	    Criteria crit = new Criteria(Column.getColumn("ColumnCustomViewMapping", "VIEW_ID"), viewId, QueryConstants.EQUAL);
	    crit = crit.and(new Criteria(Column.getColumn("ColumnCustomViewMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
	     CommonUtil.getPersistence().delete(crit);
	    DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
	    for (int i = 0; i < list.size(); i++) {
		Properties p = (Properties) list.get(i);
		Row r = new Row("ColumnCustomViewMapping");
		r.set("LOGIN_ID", loginId);
		r.set("VIEW_ID", viewId);
		r.set("COLUMN_ID", p.get("COLUMN_ID")); 	
		r.set("PRIORITY", p.get("PRIORITY"));	
		r.set("VISIBLE", p.get("VISIBLE"));
		// The id goes through toString, so entries may hold it as an Integer or a String. An entry
		// without COLUMN_ID throws here and makes the whole save return false.
		int columnID = Integer.parseInt(p.get("COLUMN_ID").toString());
		// Unique flags depend on both view and column id. Views other than 81 flag columns 101, 9,
		// 79 and 20 as display and 199, 11, 78 and 22 as value. View 78 also flags 300 and 103,
		// while view 81 flags only 191 and 193. For example, view 78 with column 9 gets the
		// display flag from the first test.
		if(viewId.intValue() != 81 && (columnID == 101 || columnID == 9 || columnID == 79 || columnID == 20)) {
			r.set("IS_UNIQUE_DISPLAY_COLUMN", true);
		}
		if(viewId.intValue() != 81 && (columnID == 199 || columnID == 11 || columnID == 78 || columnID == 22)) {
			r.set("IS_UNIQUE_VALUE_COLUMN", true);
		}
		if(viewId.intValue() == 78) {
			if(columnID == 300) {
				r.set("IS_UNIQUE_DISPLAY_COLUMN", true);
			}
			if(columnID == 103){
				r.set("IS_UNIQUE_VALUE_COLUMN", true);
			}
		}
		else if(viewId.intValue() == 81) {
			if(columnID == 191) {
				r.set("IS_UNIQUE_DISPLAY_COLUMN", true);
			}
			if(columnID == 193){
				r.set("IS_UNIQUE_VALUE_COLUMN", true);
			}
		}
		dataObject.addRow(r);
	    }	
	    CommonUtil.getPersistence().add(dataObject);
	} catch (Exception e) {
	    success = false;
	    e.printStackTrace();
	}
	return success;
    }

    /**
     * Stores a login's chosen visible columns for a module, in array order. If the login already
     * has a view, only its VISIBLE 2 rows are swapped out. Otherwise a new view is built from the
     * module's mandatory columns, the chosen columns and the VISIBLE 4 columns. Errors are printed
     * and not rethrown.
     */
    public static void updateColumnList(Integer[] visibleColumns,String moduleName,Long loginId){
    	Connection connection = null;
    	DataSet dataSet = null;
		try {
		    Criteria criteria = null;
		    DataObject dataObject =null;
		    Long cvId = getCVId(moduleName, loginId);
		    if(cvId!=null){
			dataObject=CommonUtil.getPersistence().get("ColumnCustomViewMapping", criteria);
			criteria=new Criteria(Column.getColumn("ColumnCustomViewMapping", "VISIBLE"),2,QueryConstants.EQUAL);
			criteria=criteria.and(new Criteria(Column.getColumn("ColumnCustomViewMapping", "VIEW_ID"),cvId,QueryConstants.EQUAL));
			// Deletes only VISIBLE 2 rows in memory, so rows with other VISIBLE values keep their
			// priorities. The new rows get priorities 1..n in the order of visibleColumns.
			dataObject.deleteRows("ColumnCustomViewMapping", criteria);
			int priority = 0;
			for (int index = 0; index < visibleColumns.length; index++) {
				Row row = new Row("ColumnCustomViewMapping");
				row.set("VIEW_ID", cvId);
				row.set("COLUMN_ID", visibleColumns[index]);
				row.set("VISIBLE", 2);
				priority++;
				row.set("PRIORITY", priority);
				dataObject.addRow(row);
			}
		    }else{
			// New-view branch: the view rows are staged first, and its placeholder VIEW_ID is
			// fetched back from the staged ViewIdDetails row for use in every mapping row below.
			dataObject = CommonUtil.getPersistence().constructDataObject();
			UniqueValueHolder newCustomViewId = null;
			createNewView(moduleName, loginId, dataObject);
			//adding the default visible column to the dataObject
			
			Row getViewIdRow =dataObject.getRow("ViewIdDetails");
			newCustomViewId=(UniqueValueHolder)getViewIdRow.get("VIEW_ID");
			SelectQuery extraVisibleColumnquery = new SelectQueryImpl(Table.getTable("ColumnModuleMapping"));
			extraVisibleColumnquery.addSelectColumn(Column.getColumn(null,"*"));
			// The left joins pull in the module's mapping rows from every view registered for the
			// module, so a default PRIORITY can be looked up per column.
			extraVisibleColumnquery.addJoin(new Join ("ColumnModuleMapping", "ModuleCustomViewMapping", new String[]{"MODULE_NAME"}, new String[]{"MODULE_NAME"}, Join.LEFT_JOIN));
			extraVisibleColumnquery.addJoin(new Join ("ModuleCustomViewMapping", "ColumnCustomViewMapping", new String[]{"VIEW_ID"}, new String[]{"VIEW_ID"}, Join.LEFT_JOIN));
			int priority  = 0;
			extraVisibleColumnquery.setCriteria(new Criteria(Column.getColumn("ColumnModuleMapping", "MODULE_NAME"),moduleName, QueryConstants.EQUAL));
			DataObject dataObject1 = CommonUtil.getPersistence().get(extraVisibleColumnquery);
			Criteria colCriteria = new Criteria(Column.getColumn("ColumnModuleMapping","MANDATORY"),1, QueryConstants.EQUAL);	
			if(!dataObject1.isEmpty())
			{
				Integer totalcolumnSize = dataObject1.size("ColumnModuleMapping");
				Iterator it = dataObject1.getRows("ColumnModuleMapping",colCriteria);
				while(it.hasNext())
				{
			    	Row extraColumnRow = (Row) it.next();
			    	Row row = new Row("ColumnCustomViewMapping");
			    	row.set("VIEW_ID", newCustomViewId);	
			    	row.set("COLUMN_ID", extraColumnRow.get("COLUMN_ID"));
			    	row.set("VISIBLE", 1);
			    	// Uses whichever matching mapping row the DataObject returns first. If a
			    	// mandatory column has no mapping row in any view, priorityRow is null, the
			    	// exception is caught and nothing is saved.
			    	Row priorityRow = dataObject1.getRow("ColumnCustomViewMapping", new Criteria(Column.getColumn("ColumnCustomViewMapping", "COLUMN_ID"), extraColumnRow.get("COLUMN_ID"), QueryConstants.EQUAL)); 
					Integer defaultPriority = (Integer) priorityRow.get("PRIORITY");
					// A nonzero default priority below the module's column count is renumbered
					// from a running counter; other values are kept as they are. For example, with
					// 10 module columns a default of 3 becomes 1 for the first such column, while
					// a default of 12 stays 12.
					if((defaultPriority < totalcolumnSize) && (defaultPriority != 0)){
					priority++;
					row.set("PRIORITY",priority);
					}
					else
					{
					row.set("PRIORITY", defaultPriority);
					}
					dataObject.addRow(row);
				}	    
			}
			// The chosen columns continue the same counter after the renumbered mandatory columns,
			// so they sort after them.
			for (int index = 0; index < visibleColumns.length; index++) {
	    	    Row row = new Row("ColumnCustomViewMapping");
	    	    row.set("VIEW_ID",newCustomViewId );
	    	    row.set("COLUMN_ID",visibleColumns[index] );
		    	row.set("VISIBLE", 2);
	    	    priority++;
	    	    row.set("PRIORITY",priority);
	    	    dataObject.addRow(row);
			}
			// Module columns with MANDATORY 4 are added as VISIBLE 4 rows, each with priority 1.
			SelectQuery query = new SelectQueryImpl( Table.getTable("ColumnModuleMapping"));
			query.addSelectColumn(Column.getColumn(null,"*"));
			Criteria colCriteria1 = new Criteria(Column.getColumn("ColumnModuleMapping","MANDATORY"),4, QueryConstants.EQUAL);	
			colCriteria1 = colCriteria1.and(new Criteria(Column.getColumn("ColumnModuleMapping", "MODULE_NAME"),moduleName, QueryConstants.EQUAL));
			query.setCriteria(colCriteria1);
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
		    connection = relationalAPI.getConnection();
		    dataSet = relationalAPI.executeQuery(query, connection);
		    while(dataSet.next()){
				Row row = new Row("ColumnCustomViewMapping");
				row.set("VIEW_ID",newCustomViewId );
				row.set("COLUMN_ID",dataSet.getValue("COLUMN_ID") );
				row.set("VISIBLE", 4);
				row.set("PRIORITY", 1);  //Default priority 1
				dataObject.addRow(row);
		    }
		    }
		    // Writes whichever branch's rows were staged. The audit sync runs only after this, so
		    // it reads the just-saved VISIBLE 2 rows.
		    CommonUtil.getPersistence().update(dataObject);
		    if(moduleName.equalsIgnoreCase("Audit")|| moduleName.equalsIgnoreCase("anomalySel"))
		    {
		    	updateAuditColumnList(visibleColumns,loginId,moduleName);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		    DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
    }
    
    /**
     * Rebuilds the ADSMViewReports rows of report 7003, or 7008 for anomalySel. The view's VISIBLE
     * 2 columns come first in PRIORITY order, followed by every remaining attribute of the report.
     * All rows are stored under CommonUtil.ADMIN_LOGIN_ID rather than the given login.
     */
    public static void updateAuditColumnList(Integer[] visibleColumns,Long loginId, String moduleName)
    {
    	String attrTable="ADSMAttributeDetails";
    	String viewTable="ADSMViewReports";
    	try {
    		Arrays.asList(visibleColumns);
    		Integer reportId=7003;
    		if(moduleName.equalsIgnoreCase("anomalySel")) {
    			reportId=7008;
    		}
    		DataObject dataObj=ReportAttributeHandler.getInstance().getViewColumnDO(reportId,loginId);
    		Long cvId = getCVId(moduleName, loginId);
    		if(cvId == null) {
    			cvId = getDefaultCvId(moduleName);
    		}
    		// Called without a login id, so mapping rows of every login on this view are included.
    		ArrayList viewColumnList =  getViewColumnList(cvId);
    		Criteria cri=new Criteria(Column.getColumn(viewTable, "REPORT_ID"), reportId, QueryConstants.EQUAL);
    		// The report's old rows are deleted only in memory, and the final update writes the
    		// deletes and additions together.
    		dataObj.deleteRows(viewTable, cri);
    		Iterator itr=viewColumnList.iterator();
    		int priority =0;
    		Row attrRow = null;
    		HashMap details=null;
    		Row updateRow = null;
    		List attribIdList=new ArrayList();
    		// Each view column is matched to an attribute by TABLE_NAME and COLUMN_NAME. If no
    		// attribute matches, attrRow is null, the exception is caught and nothing is written.
    		// With 3 view columns, PRIORITY_ID runs 1..3.
    		while(itr.hasNext()){
    			details=(HashMap)itr.next();
    			cri=new Criteria(Column.getColumn(attrTable, "TABLE_NAME"), (String)details.get("TABLE_NAME"), QueryConstants.EQUAL);
    			cri=cri.and(new Criteria(Column.getColumn(attrTable, "ATTRIB_COLUMN_NAME"), (String)details.get("COLUMN_NAME"), QueryConstants.EQUAL));
    			attrRow=dataObj.getRow(attrTable, cri);
    			updateRow=new Row(viewTable);
    			updateRow.set("LOGIN_ID", CommonUtil.ADMIN_LOGIN_ID);
    			updateRow.set("ATTRIB_ID", attrRow.get("ATTRIB_ID"));
    			attribIdList.add(attrRow.get("ATTRIB_ID"));
    			updateRow.set("REPORT_ID",reportId );
    			priority++;
    			updateRow.set("PRIORITY_ID", priority);
    			dataObj.addRow(updateRow);
    		}
    		// Attributes not yet used continue numbering from where the view columns stopped, 4
    		// onward in the example above.
    		cri = new Criteria(Column.getColumn(attrTable, "ATTRIB_ID"), attribIdList.toArray(),QueryConstants.NOT_IN);
    		
    		itr=dataObj.getRows(attrTable,cri);
    		while(itr.hasNext()){
    			Row r = (Row)itr.next();
    			updateRow=new Row(viewTable);
    			updateRow.set("LOGIN_ID", CommonUtil.ADMIN_LOGIN_ID);
    			updateRow.set("ATTRIB_ID", r.get("ATTRIB_ID"));
    			updateRow.set("REPORT_ID",reportId );
    			priority++;
    			updateRow.set("PRIORITY_ID", priority);
    			dataObj.addRow(updateRow);
    		}
    		CommonUtil.getPersistence().update(dataObj);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

	/**
	 * The deletes are made on the in-memory DataObject, which is then written back to
	 * persistence.
	 */
	public static void deleteViewId(Long loginId,String moduleName) throws Exception{
		// Resolves the login's view for the module and deletes its ViewIdDetails row from the full
		// in-memory table before writing it back. Failures are printed, not rethrown.
		try {
			Long cvId = getCVId(moduleName, loginId);
			DataObject dataObject = CommonUtil.getPersistence().get("ViewIdDetails", (Row)null);
			Criteria deleteCriteria = new Criteria(Column.getColumn("ViewIdDetails", "VIEW_ID"), cvId,QueryConstants.EQUAL);
			dataObject.deleteRows("ViewIdDetails", deleteCriteria);
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects the views of all given logins and deletes their ViewIdDetails rows in one update.
	 * If none are found, it only prints a message.
	 */
	public static void deleteViewId(String[] loginIds) throws Exception{
		try {
			Object[] cvIds = getCVIdsForLoginId(loginIds);
			if(cvIds != null && cvIds.length > 0 ){
				DataObject dataObject = CommonUtil.getPersistence().get("ViewIdDetails", (Row)null);
				Criteria deleteCriteria = new Criteria(Column.getColumn("ViewIdDetails", "VIEW_ID"), cvIds,QueryConstants.IN);
				dataObject.deleteRows("ViewIdDetails", deleteCriteria);
				CommonUtil.getPersistence().update(dataObject);
			} else {
				System.out.println("There is no Customview id configured for these loginIds");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the VIEW_ID of every ModuleCustomViewMapping row whose LOGIN_ID is in the array. The
	 * result may be empty but is never null.
	 */
	private static Object[] getCVIdsForLoginId(Object[] loginId) throws Exception {
		ArrayList viewIdList = new ArrayList();
		Criteria criteria = new Criteria(Column.getColumn("ModuleCustomViewMapping", "LOGIN_ID"), loginId,QueryConstants.IN);
		DataObject dataObject = CommonUtil.getPersistence().get("ModuleCustomViewMapping", criteria);
		if (dataObject != null) {
			Iterator rowIterator = dataObject.getRows("ModuleCustomViewMapping");
			while(rowIterator.hasNext()) {
				Row row = (Row)rowIterator.next();
				if(row != null) {
					viewIdList.add(row.get("VIEW_ID"));
				}
			}
		}
		return viewIdList.toArray();
	}
    
  //Gets the list of columns in the format :
    /*
     * Column Properties : COLUMN_ID, COLUMN_NAME
     */
    public static ArrayList<Properties> getColumnListProperties(ArrayList totalColumnList,String tableName)
    {
    	 // Keeps only the maps whose TABLE_NAME equals tableName, copying COLUMN_ID and
    	 // COLUMN_NAME.
    	 ArrayList<Properties> columnProperties=new ArrayList<Properties>();
    	try{
    	// Properties is a Hashtable, so a null COLUMN_ID or COLUMN_NAME throws. That exception, or
    	// a null tableName, is caught, and the entries collected so far are returned.
    	for(int i=0; i< totalColumnList.size(); i++){
			HashMap columnDetailMap = (HashMap)totalColumnList.get(i);
			String curTableName = (String)columnDetailMap.get("TABLE_NAME");
			if(tableName.equals(curTableName)){
				Properties prop=new Properties();
				prop.put("COLUMN_ID", columnDetailMap.get("COLUMN_ID"));
				prop.put("COLUMN_NAME", columnDetailMap.get("COLUMN_NAME"));
				columnProperties.add(prop);
			}
		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return columnProperties;	
    }
    
    /**
     * The list elements must be Strings. Each one is parsed to an int and matched against
     * ColumnDefinition.COLUMN_ID. A non-numeric or non-String element makes the method return an
     * empty list.
     */
    public static ArrayList<String> getColumnNames(ArrayList cvIds)
    {
    	ArrayList<String> columnNames = new ArrayList<String>();
    	String columnName = null;
    	Iterator itr;
	try{
		Object[] idArr = cvIds.toArray(new Object[0]);
		int[] cvIdArr = new int[cvIds.size()];
		int i = 0;
		for(Object cvId : idArr){
		    cvIdArr[i] = Integer.parseInt((String) cvId) ;
		    i++;
		}
	    	DataObject dataObj = CommonUtil.getPersistence().get("ColumnDefinition", 
	    						new Criteria(Column.getColumn("ColumnDefinition", "COLUMN_ID"), cvIdArr, QueryConstants.IN));
	    	Row row;
	    	// Names come out in the DataObject's row order, not input order, and a repeated input
	    	// id yields one name.
	    	for(itr = dataObj.getRows("ColumnDefinition") ; itr.hasNext() ; )
	    	{
	    		row = (Row) itr.next();
	    		columnName = (String) row.get("COLUMN_NAME");
	    		columnNames.add(columnName);
	    	}
	}catch (Exception ex){
	    ex.printStackTrace();
	}
    	return columnNames;
    }
    
/**
 * Copies the module default view's VISIBLE 2 column ids into the login's layout through
 * updateColumnList. That call creates a new view if the login has none, or replaces its VISIBLE 2
 * rows otherwise. The ids follow the DataObject row order, which sets their new priorities.
 */
public static void createCVMapping(String modulename, Long loginID) throws Exception{
    	
    	Long cvid = ColumnConfiguration.getDefaultCvId(modulename);
    	Criteria crit = new Criteria(Column.getColumn("ColumnCustomViewMapping", "VIEW_ID"), cvid, QueryConstants.EQUAL);
    	crit = crit.and(new Criteria(Column.getColumn("ColumnCustomViewMapping","VISIBLE"),2, QueryConstants.EQUAL));
    	DataObject dataObject = CommonUtil.getPersistence().get("ColumnCustomViewMapping", crit);
    	ArrayList columnIdList = new ArrayList();
	    Iterator it = dataObject.getRows("ColumnCustomViewMapping");
	    while(it.hasNext())
		{
	    	Row row = (Row) it.next();
	    	columnIdList.add((Integer) row.get("COLUMN_ID"));
		}
	    Integer[] visibleColumns = new Integer[columnIdList.size()];
	    visibleColumns = (Integer[]) columnIdList.toArray(visibleColumns);
	    updateColumnList(visibleColumns, modulename, loginID);
    }
/**
 * Same as the full overload with an empty truncate table, so no column gets truncate settings.
 */
public static JSONArray getColumnsJsonFromColumnList(ArrayList columnList, AdventNetResourceBundle rb, Boolean hasActions, ArrayList excludeEscapeHandlerColumns, Hashtable moreLinkColumns , Hashtable imageColumns){
	return getColumnsJsonFromColumnList(columnList, rb, hasActions, excludeEscapeHandlerColumns, moreLinkColumns, imageColumns, new Hashtable());
}
	/**
	 * Expects maps with VISIBLE, COLUMN_NAME, DISPLAY_NAME and IS_SORT keys. A null hasActions, a
	 * null lookup table or a non-Integer VISIBLE throws, which is caught, and the columns built so
	 * far are returned.
	 */
	public static JSONArray getColumnsJsonFromColumnList(ArrayList columnList, AdventNetResourceBundle rb, Boolean hasActions, ArrayList excludeEscapeHandlerColumns, Hashtable moreLinkColumns , Hashtable imageColumns, Hashtable truncateColumns) {
		JSONArray columns = new JSONArray();
		JSONObject column;
		try {

			column = new JSONObject();
			// The optional "actions" column always comes first, takes its label from the resource
			// bundle and is never sortable.
			if (hasActions) {
				column.put("columnDispName", rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_action"));
				column.put("columnName", "actions");
				column.put("IS_SORT", false);
				columns.put(column);
			}

			for (int i = 0; i < columnList.size(); i++) {
				HashMap hash = (HashMap) columnList.get(i);
				// Rows with VISIBLE 4 are left out of the JSON; every other VISIBLE value produces
				// a column.
				if(((Integer)hash.get("VISIBLE")).intValue() != 4){
					column = new JSONObject();
					String columnName = (String) hash.get("COLUMN_NAME");
					column.put("columnDispName", (String) hash.get("DISPLAY_NAME"));
					column.put("columnName", columnName);
					column.put("IS_SORT", hash.get("IS_SORT"));
					
					if(excludeEscapeHandlerColumns.contains(columnName)) {
						column.put("EXCLUDE_ESCAPE_HANDLE", true);
	    			}
					// Every key of the column's more-link JSON is copied onto the column after the
					// standard keys. A key such as columnDispName in that JSON therefore overrides
					// the value set above.
					if(moreLinkColumns.containsKey(columnName)) {
						column.put("isMoreLink", true);
						JSONObject moreLinkcolumn = (JSONObject)moreLinkColumns.get(columnName);
						Iterator it = moreLinkcolumn.keys();
						while(it.hasNext()) {
							String key = it.next().toString();
							column.put(key , moreLinkcolumn.get(key));
						}

					}
					if(imageColumns.containsKey(columnName)) {
						column.put("imgClassName", imageColumns.get(columnName));
						column.put("imgHoverText", "IMG_HOVER_TXT");
		    		}
					// Copies truncateBy as "truncate". tooltipWidth falls back to "admp-mw-140"
					// when the column's entry has none.
					if(truncateColumns.containsKey(columnName)){
						Hashtable truncateColumn = (Hashtable)truncateColumns.get(columnName);
						column.put("truncate" , truncateColumn.get("truncateBy"));
						column.put("tooltipWidth" , truncateColumn.get("tooltipWidth") == null ? "admp-mw-140" : truncateColumn.get("tooltipWidth"));
					}

					columns.put(column);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columns;
	}
}
