/*
 * Builds persistence queries over the reports hierarchy of modules, categories, groups, reports
 * and report types, and turns the resulting rows into ids, names or JSON lists whose titles are
 * localized through a resource bundle. The traversal methods getReportsModules,
 * getReportsCategories, getReportsGroups and getReports issue no query of their own: they filter
 * one DataObject in memory by parent id and IS_VISIBLE, such as the one getReportsDOWithCriteria
 * fetches with the joined query from getReportsTableSelectQuery. getReportsGroups nests each
 * group's report list by calling getReports on that same DataObject. The lookup helpers each run
 * their own query through DBHandler, and some fall back to the "Custom Reports" module or
 * category. Optional handlers from ReportsFactory, a reports adapter and a
 * PREDEFINED_REPORT_FILTER query adapter, narrow the visible modules, the allowed groups and the
 * per-group report query when they are registered.
 */
package com.calvodex.ads.fw.common.reports.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.adapter.ReportsAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsQueryAdapter;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class has no fields, so each call reads current database or DataObject contents and nothing
 * is cached between calls here.
 */
public class ReportsUtil {

	/**
	 * Selects every column, so the DataObject fetched with this query holds rows for all five
	 * joined tables, which the traversal methods below need.
	 */
	public static SelectQuery getReportsTableSelectQuery() {
		return getReportsTableSelectQuery(true);
	}

	/**
	 * With addSelectColumn false no columns are selected, and the caller must add its own select
	 * columns before running the query.
	 */
	public static SelectQuery getReportsTableSelectQuery(boolean addSelectColumn) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsModules"));
		if(addSelectColumn) {
			// A null table with "*" selects all columns of every table in the query, joined ones
			// included.
			query.addSelectColumn(Column.getColumn(null, "*"));
		}
		String[] moduleIdKey = {"MODULE_ID"};
		String[] categoryIdKey = {"CATEGORY_ID"};
		String[] groupIdKey = {"GROUP_ID"};
		String[] repTypeIdKey = {"REPORT_TYPE_ID"};
		// The joins are left joins, so a module without categories, or a group without reports,
		// still yields its own row, with null child columns.
		query.addJoin(new Join("FwReportsModules", "FwReportsCategories", moduleIdKey, moduleIdKey, Join.LEFT_JOIN));
		query.addJoin(new Join("FwReportsCategories", "FwReportsGroups", categoryIdKey, categoryIdKey, Join.LEFT_JOIN));
		query.addJoin(new Join("FwReportsGroups", "FwReports", groupIdKey, groupIdKey, Join.LEFT_JOIN));
		query.addJoin(new Join("FwReports", "FwReportsTypes", repTypeIdKey, repTypeIdKey, Join.LEFT_JOIN));
		// Sort keys apply in the order they are added: module priority first, then category, group
		// and report priority.
		query.addSortColumn(new SortColumn(Column.getColumn("FwReportsModules", "PRIORITY"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("FwReportsCategories", "PRIORITY"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("FwReportsGroups", "PRIORITY"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("FwReports", "PRIORITY"), true));
		return query;
	}
	/**
	 * Reads only the FwReportsModules rows already in dobj that have IS_VISIBLE true, and runs no
	 * query. If a row has MODULE_NAME "Sample" and a null DISPLAY_NAME, its TITLE is the bundle
	 * text for the key "Sample", and its NAME stays "Sample".
	 */
	public static JSONArray getReportsModules(DataObject dobj) throws Exception {
		JSONArray modules = new JSONArray();
		Iterator<?> it;
		// The bundle is chosen for the current user from UserHandler rather than from a parameter,
		// so the caller must run in a context where that user is set.
		ADSResourceBundle instance = I18N.getInstance().getBundle(UserHandler.getUserId());
		it = dobj.getRows("FwReportsModules", new Criteria(Column.getColumn("FwReportsModules", "IS_VISIBLE"), Boolean.TRUE, QueryConstants.EQUAL));
		while (it.hasNext()) {
			Row row = (Row) it.next();
			String moduleName = (String) row.get("MODULE_NAME");
			String title = (String) row.get("DISPLAY_NAME");
			if(title == null) {
				title = moduleName;
			}
			JSONObject module = new JSONObject();
			module.put("ID", row.get("MODULE_ID"));
			module.put("NAME", moduleName);
			// NAME keeps the raw module name and TITLE holds the localized text, so callers can
			// match on NAME whatever the language.
			module.put("TITLE", instance.getString(title));
			modules.put(module);
		}
		return modules;
	}


	/**
	 * Keeps only the category rows in dobj whose MODULE_ID equals moduleId and whose IS_VISIBLE is
	 * true. IS_PREDEFINED and ICON are copied without change.
	 */
	public static JSONArray getReportsCategories(DataObject dobj, long moduleId) throws Exception {
		JSONArray categories = new JSONArray();
		Iterator<?> it;
		ADSResourceBundle instance = I18N.getInstance().getBundle(UserHandler.getUserId());

		Criteria criteria = new Criteria(Column.getColumn("FwReportsCategories", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
		it = dobj.getRows("FwReportsCategories", criteria.and(new Criteria(Column.getColumn("FwReportsCategories", "IS_VISIBLE"), Boolean.TRUE, QueryConstants.EQUAL)));
		while (it.hasNext()) {
			Row row = (Row) it.next();
			String categoryName = (String) row.get("CATEGORY_NAME");
			String title = (String) row.get("DISPLAY_NAME");
			if(title == null) {
				title = categoryName;
			}
			JSONObject category = new JSONObject();
			category.put("ID", row.get("CATEGORY_ID"));
			category.put("NAME", categoryName);
			category.put("TITLE", instance.getString(title));
			category.put("IS_PREDEFINED", row.get("IS_PREDEFINED"));
			category.put("ICON", row.get("ICON"));
			categories.put(category);
		}
		return categories;
	}

	/**
	 * Each group's LIST is built by getReports from the same dobj, so dobj must also hold the
	 * FwReports and FwReportsTypes rows. Here NAME is the localized title, whereas modules and
	 * categories put the localized text under TITLE.
	 */
	public static JSONArray getReportsGroups(DataObject dobj, long categoryId) throws Exception {
		JSONArray groups = new JSONArray();
		Iterator<?> it;
		ADSResourceBundle instance = I18N.getInstance().getBundle(UserHandler.getUserId());

		Criteria criteria = new Criteria(Column.getColumn("FwReportsGroups", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
		it = dobj.getRows("FwReportsGroups", criteria.and(new Criteria(Column.getColumn("FwReportsGroups", "IS_VISIBLE"), Boolean.TRUE, QueryConstants.EQUAL)));
		while (it.hasNext()) {
			Row row = (Row) it.next();
			String title = (String) row.get("DISPLAY_NAME");
			if(title == null) {
				title = (String) row.get("GROUP_NAME");
			}
			JSONObject group = new JSONObject();
			long groupId = (Long) row.get("GROUP_ID");
			group.put("ID", groupId);
			group.put("NAME", instance.getString(title));
			group.put("LIST", getReports(dobj, groupId));
			groups.put(group);
		}
		return groups;
	}

	/**
	 * For each visible report in the group, the report's type name is found among dobj's
	 * FwReportsTypes rows by REPORT_TYPE_ID. The display name falls back to REPORT_NAME and is
	 * then used as a bundle key.
	 */
	public static JSONArray getReports(DataObject dobj, Long groupId) throws Exception {
		JSONArray reports = new JSONArray();
		Iterator<?> it;
		ADSResourceBundle instance = I18N.getInstance().getBundle(UserHandler.getUserId());

		Criteria criteria = new Criteria(Column.getColumn("FwReports", "GROUP_ID"), groupId, QueryConstants.EQUAL);
		it = dobj.getRows("FwReports", criteria.and((new Criteria(Column.getColumn("FwReports", "IS_VISIBLE"), Boolean.TRUE, QueryConstants.EQUAL))));
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Object reportId = row.get("REPORT_ID");
			String title = (String) row.get("DISPLAY_NAME");
			if(title == null) {
				title = (String) row.get("REPORT_NAME");
			}
			// The type name comes from rows already loaded in dobj, not from a new query, so dobj
			// must contain the type rows for these reports.
			String rep_type = (String) dobj.getValue("FwReportsTypes", "REPORT_TYPE",new Criteria(Column.getColumn("FwReportsTypes","REPORT_TYPE_ID"),row.get("REPORT_TYPE_ID"),QueryConstants.EQUAL));
			JSONObject report = new JSONObject();
			// The comparison ignores case, so "QuickLink" also matches. Only such reports get
			// REDIRECT_ID, copied from QL_REFERENCE_REPORT_ID.
			if(rep_type.equalsIgnoreCase("quicklink")){
				report.put("REDIRECT_ID", row.get("QL_REFERENCE_REPORT_ID"));
			}
			report.put("ID", reportId);
			report.put("NAME", instance.getString(title));	
			report.put("REPORT_TYPE", rep_type);			
			reports.put(report);
		}
		return reports;
	}


	/**
	 * Inner joins walk from report to group to category to module. If any link in that chain is
	 * missing, no module row comes back, and the id of the "Custom Reports" module is returned
	 * instead.
	 */
	public static long getModuleId(Long reportId) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		String[] moduleIdKey = {"MODULE_ID"};
		String[] categoryIdKey = {"CATEGORY_ID"};
		String[] groupIdKey = {"GROUP_ID"};
		Join join1 = new Join("FwReports", "FwReportsGroups", groupIdKey, groupIdKey, Join.INNER_JOIN);
		Join join2 = new Join("FwReportsGroups", "FwReportsCategories", categoryIdKey, categoryIdKey, Join.INNER_JOIN);
		Join join3 = new Join("FwReportsCategories", "FwReportsModules", moduleIdKey, moduleIdKey, Join.INNER_JOIN);
		query.addJoin(join1);
		query.addJoin(join2);
		query.addJoin(join3);
		Criteria cri = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
		query.setCriteria(cri);
		DataObject dobj = DBHandler.getPersistenceObject().get(query);
		// size counts the FwReportsModules rows in the result, so a report whose group or category
		// row is missing takes the fallback.
		if(dobj.size("FwReportsModules") > 0) {
			return (Long)dobj.getFirstValue("FwReportsModules","MODULE_ID");
		}
		return getDefaultCustomReportModuleId();
	}

	/**
	 * Same chain as getModuleId, stopping at the category. A report with no matching group or
	 * category gets the "Custom Reports" category id.
	 */
	public static long getCategoryId(Long reportId) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		String[] categoryIdKey = {"CATEGORY_ID"};
		String[] groupIdKey = {"GROUP_ID"};
		Join join1 = new Join("FwReports", "FwReportsGroups", groupIdKey, groupIdKey, Join.INNER_JOIN);
		Join join2 = new Join("FwReportsGroups", "FwReportsCategories", categoryIdKey, categoryIdKey, Join.INNER_JOIN);
		query.addJoin(join1);
		query.addJoin(join2);
		Criteria cri = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
		query.setCriteria(cri);
		DataObject dobj = DBHandler.getPersistenceObject().get(query);

		if(dobj.size("FwReportsCategories") > 0) {
			return (Long)dobj.getFirstValue("FwReportsCategories","CATEGORY_ID");
		}

		return getDefaultCustomReportCategoryId();
	}

	/**
	 * Reads GROUP_ID straight from the report row. Unlike getModuleId and getCategoryId there is
	 * no fallback.
	 */
	public static long getGroupId(Long reportId) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
		DataObject dobj = DBHandler.getPersistenceObject().get(query);
		return (Long)dobj.getFirstValue("FwReports","GROUP_ID");
	}

	/**
	 * Matches ADSFields on NAME and returns the FIELD_ID of the first matching row.
	 */
	public static long getFieldId(String fieldName) throws DataAccessException{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSFields"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("ADSFields", "NAME"), fieldName, QueryConstants.EQUAL));
		DataObject dObj = DBHandler.getPersistenceObject().get(query);
		return (Long)dObj.getFirstValue("ADSFields","FIELD_ID");
	}
	/**
	 * Returns the localized display name, falling back to REPORT_NAME when DISPLAY_NAME is null.
	 * Returns null when no report has this id.
	 */
	public static String getReportName(Long reportId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
		DataObject dobj = DBHandler.getPersistenceObject().get(query);
		if(!dobj.isEmpty()){
			Row row = dobj.getFirstRow("FwReports");
			String displayName = (String) row.get("DISPLAY_NAME");
			if(displayName == null) {
				displayName = (String) row.get("REPORT_NAME");
			}
			ADSResourceBundle instance = I18N.getInstance().getBundle(UserHandler.getUserId());
            return instance.getString(displayName);
		}
		return null;
	}

	/**
	 * Looks the report up by its UNIQUE_KEY column and returns null when no row matches.
	 */
	public static Long getReportID(String reportUniqueKey) throws Exception{
		Row row = (Row) DBUtil.getRowFromTable("FwReports","UNIQUE_KEY",reportUniqueKey);
		if(row != null){
			return ((Long) row.get("REPORT_ID")).longValue();
		}
		return null;
	}

	/**
	 * Inner-joins the report with its type. A null columnName returns the whole FwReportsTypes
	 * Row, and any other name returns just that column's value from the type row.
	 */
	public static Object getReportTypeDetails(final long reportId,final String columnName) throws DataAccessException{
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
		query.addSelectColumn(Column.getColumn(null, "*"));  
		query.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
		String[] repTypeIdKey = {"REPORT_TYPE_ID"};
		query.addJoin(new Join("FwReports","FwReportsTypes",repTypeIdKey,repTypeIdKey,Join.INNER_JOIN));
		DataObject doo = DBHandler.getPersistenceObject().get(query);
		if(columnName == null)
		{
			return doo.getFirstRow("FwReportsTypes");
		}
		return doo.getFirstValue("FwReportsTypes",columnName);
	}

	/**
	 * Finds the module whose MODULE_NAME is exactly "Custom Reports". getModuleId uses this id as
	 * its fallback.
	 */
	public static Long getDefaultCustomReportModuleId() throws DataAccessException{
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsModules")); 
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("FwReportsModules","MODULE_NAME"),"Custom Reports",QueryConstants.EQUAL));
		DataObject dobj = DBHandler.getPersistenceObject().get(query);
		return (Long)dobj.getFirstValue("FwReportsModules","MODULE_ID");
	}

	/**
	 * Finds the category whose CATEGORY_NAME is exactly "Custom Reports". getCategoryId uses this
	 * id as its fallback.
	 */
	public static Long getDefaultCustomReportCategoryId() throws DataAccessException{		
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategories")); 
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("FwReportsCategories","CATEGORY_NAME"),"Custom Reports",QueryConstants.EQUAL));
		DataObject dobj = DBHandler.getPersistenceObject().get(query);
		return (Long)dobj.getFirstValue("FwReportsCategories","CATEGORY_ID");
	}

	/**
	 * Follows the chain getADSUITableID, then getADSUITableDetails, and reads the NAME key from
	 * the JSON built from that row.
	 */
	public static String getADSUITableName(Long reportID) throws DataAccessException, JSONException{
		return getADSUITableDetails(reportID).getString("NAME");
	}
	
	/**
	 * Maps the report to its TABLEID through FwReportsVsUITable, then converts the matching
	 * ADSUITableDetails row to JSON.
	 */
	public static JSONObject getADSUITableDetails(Long reportID) throws DataAccessException, JSONException{
		Long tableID = getADSUITableID(reportID);
		Row r =(Row) DBUtil.getRowFromTable("ADSUITableDetails","TABLEID", tableID);
		return JSONUtil.rowToJSON(r);
	}

	/**
	 * Reads TABLEID from the FwReportsVsUITable row whose REPORT_ID matches.
	 */
	public static Long getADSUITableID(Long reportID) throws DataAccessException, JSONException{
		Row r=(Row)DBUtil.getRowFromTable("FwReportsVsUITable","REPORT_ID", reportID);
		return (Long)r.get("TABLEID");
	}
	
	/**
	 * Returns -1 when no type has this name, so callers must check for -1 before using the id.
	 */
	public static long getReportTypeId(String reportType) throws DataAccessException{
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsTypes"));
		query.addSelectColumn(Column.getColumn(null, "*"));  
		query.setCriteria(new Criteria(Column.getColumn("FwReportsTypes", "REPORT_TYPE"), reportType, QueryConstants.EQUAL));
		DataObject dobj = DBHandler.getPersistenceObject().get(query);
		if(dobj.size("FwReportsTypes") > 0) {
			return (Long)dobj.getFirstValue("FwReportsTypes","REPORT_TYPE_ID");
		}
		return -1;
	}
	
	/**
	 * Selects only the three category columns it needs. The result is localized through
	 * getDisplayName with CATEGORY_NAME as the fallback column, and it is null when the report has
	 * no group and category chain.
	 */
	public static String getCategoryNameFromReportId(Long reportId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
		query.addSelectColumn(Column.getColumn("FwReportsCategories","CATEGORY_NAME"));
		query.addSelectColumn(Column.getColumn("FwReportsCategories","DISPLAY_NAME"));
		query.addSelectColumn(Column.getColumn("FwReportsCategories","CATEGORY_ID"));
		String[] categoryIdKey = {"CATEGORY_ID"};
		String[] groupIdKey = {"GROUP_ID"};
		Join join1 = new Join("FwReports", "FwReportsGroups", groupIdKey, groupIdKey, Join.INNER_JOIN);
		Join join2 = new Join("FwReportsGroups", "FwReportsCategories", categoryIdKey, categoryIdKey, Join.INNER_JOIN);
		query.addJoin(join1);
		query.addJoin(join2);
		Criteria cri = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
		query.setCriteria(cri);
		DataObject dobj = DBHandler.getPersistenceObject().get(query);
		String categoryName=null;
		if(!dobj.isEmpty()){
			Row row = dobj.getFirstRow("FwReportsCategories");
			ADSResourceBundle instance = I18N.getInstance().getBundle(UserHandler.getUserId());
			categoryName = (String)getDisplayName(row, "CATEGORY_NAME", instance);
		}	
		return categoryName;
	}
	
	/**
	 * Returns the HANDLER_CLASS string stored for the named report type, or null when no type has
	 * that name.
	 */
	public static String getReportTypeHandler(String reportType) throws DataAccessException{
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsTypes")); 
		query.addSelectColumn(Column.getColumn(null, "*"));  
		query.setCriteria(new Criteria(Column.getColumn("FwReportsTypes", "REPORT_TYPE"), reportType, QueryConstants.EQUAL));
		DataObject dobj = DBHandler.getPersistenceObject().get(query);
		if(dobj.size("FwReportsTypes") > 0) {
			return (String) dobj.getFirstValue("FwReportsTypes","HANDLER_CLASS");
		}
		return null;
	}
	
	/**
	 * Returns the raw CATEGORY_NAME, not localized, unlike getCategoryNameFromReportId. The joins
	 * here are written as column-equality criteria instead of key arrays.
	 */
	public static String getCategoryNameForReportId(Long reportID) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("FwReports", "GROUP_ID"));
		selectQuery.addJoin(new Join("FwReportsCategories", "FwReportsGroups", new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), Column.getColumn("FwReportsGroups", "CATEGORY_ID"), QueryConstants.EQUAL),Join.INNER_JOIN));
		selectQuery.addJoin(new Join("FwReportsGroups", "FwReports", new Criteria(Column.getColumn("FwReportsGroups", "GROUP_ID"), Column.getColumn("FwReports", "GROUP_ID"), QueryConstants.EQUAL), Join.INNER_JOIN));
		selectQuery.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"),reportID,QueryConstants.EQUAL));
		DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);
		Row r1=(Row) dobj.getRow("FwReportsCategories");
		return (String) r1.get("CATEGORY_NAME");
	}

	/**
	 * Returns every visible category, read through getPersistenceLiteObject rather than
	 * getPersistenceObject.
	 */
	public static DataObject getReportCategoryDO() throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsCategories", "IS_VISIBLE"), true, QueryConstants.EQUAL));
		return DBHandler.getPersistenceLiteObject().get(selectQuery);
	}
	/**
	 * Prefers DISPLAY_NAME and uses the given column only when it is null. The key is resolved
	 * with handleGetObject, which returns an Object, so callers cast the result as needed.
	 */
	public static Object getDisplayName(Row row, String columnName, ADSResourceBundle resourceBundle) {
		String displayName = (String) row.get("DISPLAY_NAME");
		if(displayName == null) {
			displayName = (String) row.get(columnName);
		}
		return resourceBundle.handleGetObject(displayName);
	}
	/**
	 * Returns the MODULE_ID of the first category row with this id.
	 */
	public static Long getModuleIDforCatgoryID(Long catogoryID) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategories"));
		query.addSelectColumn(Column.getColumn(null, "*"));  
		query.setCriteria(new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), catogoryID, QueryConstants.EQUAL));
		DataObject doo = DBHandler.getPersistenceObject().get(query);
		return((Long)doo.getFirstValue("FwReportsCategories", "MODULE_ID"));
	}

	/**
	 * Keeps only modules with IS_PREDEFINED and IS_VISIBLE both true. No sort column is set.
	 */
	public static DataObject getPredefinedReportModules() throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsModules")); 
		query.addSelectColumn(Column.getColumn(null, "*"));
		Criteria cri = new Criteria(Column.getColumn("FwReportsModules", "IS_PREDEFINED"), Boolean.TRUE, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("FwReportsModules", "IS_VISIBLE"), Boolean.TRUE, QueryConstants.EQUAL));
		query.setCriteria(cri);
		return DBHandler.getPersistenceObject().get(query);
	}

	/**
	 * Only predefined, visible modules are returned; with a reports adapter, only those it also
	 * lists for this user.
	 */
	public static JSONObject getReportModules(Long userID) throws Exception {
		// The bundle comes from the userID argument, not from UserHandler as in the traversal
		// methods above.
		ADSResourceBundle rb = I18N.getInstance().getBundle(userID);
		JSONArray modulesList = new JSONArray();
		JSONObject modules = new JSONObject();
		DataObject doo = ReportsUtil.getPredefinedReportModules();
		Iterator<?> it;
		it = doo.getRows("FwReportsModules");
		// Without a reports adapter this list is null, so every module is kept.
		List<Long> visibleModuleList = getVisibleModules(userID);
		while(it.hasNext()) {
			Row row = (Row) it.next();
			String moduleName = (String) row.get("MODULE_NAME");
			String title = (String) row.get("DISPLAY_NAME");
			if(title == null) {
				title = moduleName;
			}
			JSONObject module = new JSONObject();
			Long moduleId = (Long) row.get("MODULE_ID");
			// A module id that is absent from the adapter's list is skipped, so it adds nothing to
			// DATA.
			if(visibleModuleList != null && !visibleModuleList.contains(moduleId)) {
				continue;
			}
			module.put("id",moduleId);
			module.put("title",rb.getString(title));
			modulesList.put(module);
		}
		modules.put("DATA", modulesList);
		// SELECTED is the id of the first module kept. Because getPredefinedReportModules sets no
		// sort, this is whichever module the query returns first. It is left out when the list is
		// empty.
		if(modulesList.length() > 0) {
			modules.put("SELECTED", modulesList.getJSONObject(0).get("id"));
		}
		JSONObject result = new JSONObject();
		result.put("REPORT_MODULES",modules);
		return result;
	}
	
	/**
	 * With no reports adapter registered the answer is true, otherwise the adapter decides for
	 * this module and user.
	 */
	public static boolean hasCategories(Long moduleId, Long userId) throws Exception {
		ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
		boolean hasCategories = true;
		if(reportsAdapter != null) {
			hasCategories = reportsAdapter.hasCategories(moduleId, userId);
		}
		return hasCategories;
	}

	/**
	 * Lists visible, predefined categories sorted by priority, for one module or for all modules
	 * when moduleid is null or 0. DISPLAY_NAME is used directly as the bundle key, with no
	 * fallback.
	 */
	public static JSONObject getReportCategories(Long userID, Long moduleid) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle(userID);
		JSONArray categoryList = new JSONArray();
		DataObject doo = ReportsUtil.getReportCategoryDOForModule(moduleid);
		Iterator<?> it;
		it = doo.getRows("FwReportsCategories");
		while(it.hasNext()) {
			Row row = (Row) it.next();
			JSONObject category = new JSONObject();
			category.put("id",row.get("CATEGORY_ID"));
			category.put("title",rb.getString((String) row.get("DISPLAY_NAME")));
			categoryList.put(category);
		}
		JSONObject result = new JSONObject();
		result.put("REPORTCATEGORIES",categoryList);
		return result;
	}

	/**
	 * The groupID argument selects one report group. Each entry holds the localized name, the id
	 * and is_enabled for the given user.
	 */
	public static JSONObject getReportGroups(Long userID, Long groupID) throws Exception {
		JSONArray reportsList = new JSONArray();
		DataObject doo = ReportsUtil.getReportsDOForReportGroup(groupID,userID);
		Iterator<?> it;
		ADSResourceBundle rb = I18N.getInstance().getBundle(userID);
		it = doo.getRows("FwReports");
		while (it.hasNext()) {
			Row r = (Row) it.next();
			JSONObject report = new JSONObject();
			Boolean isPredefined = (Boolean) r.get("IS_PREDEFINED");
			String reportName;
			// Predefined reports show DISPLAY_NAME when it is set. Other reports, or predefined
			// ones without a display name, use REPORT_NAME.
			if(isPredefined && r.get("DISPLAY_NAME") != null) {
				reportName = (String)r.get("DISPLAY_NAME");				
			}
			else {
				reportName = (String)r.get("REPORT_NAME");				
			}
			// Whichever name was chosen is then used as the bundle key.
			reportName = rb.getString(reportName);
			report.put("name",reportName);
			Long reportID = (Long)r.get("REPORT_ID");
			report.put("id",reportID);
			// a report counts as enabled unless the user has a disabled entry for it
			Criteria usercrit = new Criteria(Column.getColumn("FwReportsVsUsers", "REPORT_ID"), reportID, QueryConstants.EQUAL);
			usercrit = usercrit.and(new Criteria(Column.getColumn("FwReportsVsUsers", "IS_ENABLED"), Boolean.FALSE, QueryConstants.EQUAL));
			// These FwReportsVsUsers rows come from the same DataObject, whose query already
			// limited them to userID, so no further user filter is needed here.
			Iterator<?> userit = doo.getRows("FwReportsVsUsers", usercrit);
			report.put("is_enabled",!userit.hasNext());
			reportsList.put(report);
		}
		JSONObject result = new JSONObject();
		result.put("REPORTGROUPS_REPORTS",reportsList);
		return result;
	}

	/**
	 * Categories must be visible and predefined. A null or 0 moduleid adds no module filter, and
	 * rows are sorted by category priority.
	 */
	public static DataObject getReportCategoryDOForModule(Long moduleid) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsCategories")); 
		query.addSelectColumn(Column.getColumn(null, "*"));
		String[] moduleIdKey = {"MODULE_ID"};
		query.addJoin(new Join(Table.getTable("FwReportsCategories"),Table.getTable("FwReportsModules"),moduleIdKey,moduleIdKey,Join.LEFT_JOIN));			
		Criteria cri = new Criteria(Column.getColumn("FwReportsCategories", "IS_VISIBLE"), Boolean.TRUE, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("FwReportsCategories", "IS_PREDEFINED"), Boolean.TRUE, QueryConstants.EQUAL));
		if(moduleid != null && moduleid != 0) {
			cri = cri.and(new Criteria(Column.getColumn("FwReportsCategories","MODULE_ID"),moduleid,QueryConstants.EQUAL));
		}
		query.setCriteria(cri);
		query.addSortColumn(new SortColumn(Column.getColumn("FwReportsCategories", "PRIORITY"), true));
		return DBHandler.getPersistenceObject().get(query);
	}

	/**
	 * Left-joins each report with its FwReportsVsUsers rows. Because the criteria tests
	 * FwReportsVsUsers.USER_ID, only reports that have a row for this user are returned, ordered
	 * by that user-specific PRIORITY.
	 */
	public static DataObject getReportsDOForReportGroup(Long groupID,Long userID) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports")); 
		query.addSelectColumn(Column.getColumn(null, "*"));
		String[] reportIdKey = {"REPORT_ID"};
		Join join1 = new Join(Table.getTable("FwReports"),Table.getTable("FwReportsVsUsers"),reportIdKey,reportIdKey,Join.LEFT_JOIN);
		query.addJoin(join1);
		Criteria crit = new Criteria(Column.getColumn("FwReports", "GROUP_ID"), groupID, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("FwReportsVsUsers","USER_ID"),userID,QueryConstants.EQUAL));
		query.setCriteria(crit);
		query.addSortColumn(new SortColumn(Column.getColumn("FwReportsVsUsers","PRIORITY"),true));
		// When a PREDEFINED_REPORT_FILTER handler is registered, it replaces the query. It must be
		// a ReportsQueryAdapter, or the cast throws ClassCastException.
		Object obj = ReportsFactory.getInstance().getHandlerInstance("PREDEFINED_REPORT_FILTER");
		if(obj!= null){
			ReportsQueryAdapter queryAdapter = (ReportsQueryAdapter)obj;
			query  = queryAdapter.getModifiedQuery(query);                                     
		}
		return DBHandler.getPersistenceObject().get(query);
	}

	/**
	 * Reads through the cached read persistence. defaultIfNull is returned both when no row has
	 * the key and when the row's VALUE is null.
	 */
	public static Object getPropertyValue(String propertyKey,Object defaultIfNull) throws DataAccessException
	{
		DataObject dObj = DBHandler.getCachedReadPersistence().get("FwReportsProperties", new Criteria(Column.getColumn("FwReportsProperties", "KEY"), propertyKey, QueryConstants.EQUAL));
		Row row = dObj.getRow("FwReportsProperties");
		Object value = null;
		if(row != null)
		{
			value = row.get("VALUE");
		}
		return ((value != null)?value:defaultIfNull);
	}
	/**
	 * Collects the NAME of each ADSFields row joined to a field config whose IS_CLICKABLE is
	 * false. A config row with no matching field adds no name, because of the left join.
	 */
	public static List<String> getNonClickableFields() throws DataAccessException
	{
		List<String> fieldsList = new ArrayList<String>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsFieldConfig"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsFieldConfig", "IS_CLICKABLE"), Boolean.valueOf(false), QueryConstants.EQUAL));
		selectQuery.addJoin(new Join("FwReportsFieldConfig", "ADSFields", new String[]
						{"FIELD_ID"}, new String[] {"FIELD_ID"}, Join.LEFT_JOIN));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
		Iterator<?> adsFieldsIt = dataObject.getRows("ADSFields");
		while (adsFieldsIt.hasNext()) {
			Row row = (Row) adsFieldsIt.next();
			fieldsList.add((String)row.get("NAME"));
		}
		return fieldsList;

	}

	/**
	 * Returns the raw CATEGORY_NAME, or null when no category has this id.
	 */
	public static String getCategoryName(Long categoryID)
	{
		Row row = DBUtil.getFirstRow("FwReportsCategories", new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_ID"), categoryID, QueryConstants.EQUAL));
		if(row != null) 
		{
			return (String)row.get("CATEGORY_NAME");
		}
		return null;
	}

	/**
	 * Returns the raw GROUP_NAME, or null when no group has this id.
	 */
	public static String getReportGroupName(Long groupId)
	{
		Row row = DBUtil.getFirstRow("FwReportsGroups", new Criteria(Column.getColumn("FwReportsGroups", "GROUP_ID"), groupId, QueryConstants.EQUAL));
		if(row != null) 
		{
			return (String)row.get("GROUP_NAME");
		}
		return null;
	}

	/**
	 * True only when a view with this id exists and has IS_ENABLED true. An unknown id gives
	 * false.
	 */
	public static boolean isViewEnabled(Long viewId) throws DataAccessException{
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(new Column("FwReportsViews","VIEW_ID"), viewId, QueryConstants.EQUAL).and(new Criteria(new Column(
				"FwReportsViews", "IS_ENABLED"), true, QueryConstants.EQUAL)));
		return !DBHandler.getPersistenceObject().get(query).isEmpty();
	}
	
	/**
	 * Changes the request object in place: ALLOWED_GROUPS is added first when the adapter supplies
	 * it, then USER_ID is set from the handler.
	 */
	public static void modifyReportsRequest(JSONObject reqJSONObject, ClientRequestHandler requestHandler) throws Exception {
		setAllowedGroups(reqJSONObject, requestHandler);
		reqJSONObject.put("USER_ID", requestHandler.getUserID());
	}

	/**
	 * Leaves the request unchanged when there is no adapter, when the adapter returns null, or
	 * when its JSON has no ALLOWED_GROUPS array.
	 */
	private static void setAllowedGroups(JSONObject reqJSONObject, ClientRequestHandler requestHandler) throws Exception {
		ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
		if(reportsAdapter != null) {
			JSONObject jsonObject = reportsAdapter.getAllowedGroups(requestHandler);
			if(jsonObject != null) {
				JSONArray allowedGroups = jsonObject.optJSONArray("ALLOWED_GROUPS");
				if(allowedGroups != null) {
					reqJSONObject.put("ALLOWED_GROUPS", allowedGroups);
				}
			}
		}
	}

	/**
	 * Returns an empty JSONObject when no promotion row exists. Otherwise IS_PROMO_NEEDED is
	 * unboxed to a primitive boolean and the other columns are copied as they are.
	 */
	public static JSONObject getPromotionDetails(Long promotionID) throws Exception
	{
		JSONObject promotionDetails =new JSONObject();
		Criteria promoCrit = new Criteria(new Column("FwPromotionDetails","PROMOTION_ID"),promotionID,QueryConstants.EQUAL);
		DataObject promoDataObj =  DBHandler.getCachedReadPersistence().get("FwPromotionDetails",promoCrit);
		if(!promoDataObj.isEmpty())
		{
			Row row = (Row)promoDataObj.getRow("FwPromotionDetails");
			promotionDetails.put("IS_PROMO_NEEDED", ((Boolean)row.get("IS_PROMO_NEEDED")).booleanValue());
			promotionDetails.put("PROMO_ICON_CLASS", row.get("PROMO_ICON_CLASS"));
			promotionDetails.put("PROMO_TEXT", row.get("PROMO_TEXT"));
			promotionDetails.put("PROMOTION_ADAPTER", row.get("PROMOTION_ADAPTER"));
			promotionDetails.put("PROMO_ANCHORTAG", row.get("PROMO_ANCHORTAG"));
			promotionDetails.put("PROMO_LINKURL", row.get("PROMO_LINKURL"));
		}
		return promotionDetails;

	}
	/**
	 * Returns null when no reports adapter is registered.
	 */
	public static List<Long> getVisibleModules(Long userID) throws Exception {
		// The list itself, when there is one, comes from the adapter for this user, and
		// getReportModules keeps only the ids it contains.
		ReportsAdapter reportsAdapter = ReportsFactory.getInstance().getReportsAdapter();
		List<Long> visibleModules = null;
		if (reportsAdapter != null) {
			visibleModules = reportsAdapter.getVisibleModules(userID);
		}
		return visibleModules;
	}
	/**
	 * A criteria fragment that callers can add to queries on FwReportsVsADSFields, keeping only
	 * rows whose IS_HIDDEN is false.
	 */
	public static Criteria getCriteriaForExcludingHiddenFieldsInReportsVsFields(){
		return new Criteria(Column.getColumn("FwReportsVsADSFields", "IS_HIDDEN"), false, QueryConstants.EQUAL);
	}
	/**
	 * Runs the full joined hierarchy query with the caller's criteria. The base query sets no
	 * criteria of its own, so nothing is lost, and the result fits the traversal methods above.
	 */
	public static DataObject getReportsDOWithCriteria(Criteria criteria) throws DataAccessException {
		SelectQuery selectQuery = getReportsTableSelectQuery();
		selectQuery.setCriteria(criteria);		
		return DBHandler.getPersistenceObject().get(selectQuery);
	}
}
