/*
 * Reads the reports tree of modules, categories, groups and reports from the FwReports tables,
 * turns it into localized JSON, and looks up single facts about one report by id.
 * getReportsTableSelectQuery builds one joined, priority-sorted query. The getReports* builders
 * then filter the resulting DataObject in memory, and getReportsGroups nests getReports under each
 * group. Display titles fall back to the internal name and go through the I18N bundle. The id
 * lookups each run their own database read, and getModuleId and getCategoryId fall back to the
 * rows named "Custom Reports" when the report's chain yields no row.
 */
package com.calvodex.ads.fw.common.reports.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsUtil
{
	/**
	 * Joins modules to categories, groups, reports and report types on their id columns and
	 * selects every column, so one fetch holds all five tables that the builders below read. Rows
	 * are sorted by module priority first, then category, group and report priority, each
	 * ascending.
	 */
	public static SelectQuery getReportsTableSelectQuery()
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsModules"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addJoin(new Join("FwReportsModules","FwReportsCategories",new String[]{"MODULE_ID"},new String[]{"MODULE_ID"},1));
		query.addJoin(new Join("FwReportsCategories","FwReportsGroups",new String[]{"CATEGORY_ID"},new String[]{"CATEGORY_ID"},1));
		query.addJoin(new Join("FwReportsGroups","FwReports",new String[]{"GROUP_ID"},new String[]{"GROUP_ID"},1));
		query.addJoin(new Join("FwReports","FwReportsTypes",new String[]{"REPORT_TYPE_ID"},new String[]{"REPORT_TYPE_ID"},1));
		
		query.addSortColumn(new SortColumn(Column.getColumn("FwReportsModules", "PRIORITY"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("FwReportsCategories", "PRIORITY"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("FwReportsGroups", "PRIORITY"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("FwReports", "PRIORITY"), true));
		return query;
	}
	
	public static JSONArray getReportsModules(DataObject dobj)
		throws Exception
	{
		JSONArray modules = new JSONArray();
		ADSResourceBundle instance = I18N.getInstance().getBundle();
		String moduleName;
		String title;
		JSONObject module;
		// Keeps only rows whose IS_VISIBLE equals true. The filter runs over rows already held in
		// dobj, so dobj must contain FwReportsModules rows. Each module object is appended in the
		// loop's update clause, after the body has filled it.
		for(Iterator<?> it = dobj.getRows("FwReportsModules", new Criteria(Column.getColumn("FwReportsModules", "IS_VISIBLE"), true, 0)); it.hasNext(); modules.put(module))
		{
			Row row = (Row)it.next();
			moduleName = (String)row.get("MODULE_NAME");
			title = (String)row.get("DISPLAY_NAME");
			// A null DISPLAY_NAME falls back to MODULE_NAME, and the chosen value is passed to the
			// bundle's getString to produce TITLE.
			if(title == null)
				title = moduleName;
			module = new JSONObject();
			module.put("ID", row.get("MODULE_ID"));
			module.put("NAME", moduleName);
			module.put("TITLE", instance.getString(title));
		}
		return modules;
	}
	
	/**
	 * Follows the same pattern as getReportsModules but keeps only visible categories whose
	 * MODULE_ID equals moduleId. It also copies IS_PREDEFINED and ICON as stored, and a moduleId
	 * with no categories yields an empty array.
	 */
	public static JSONArray getReportsCategories(DataObject dobj,long moduleId)
		throws Exception
	{
		JSONArray categories = new JSONArray();
		ADSResourceBundle instance = I18N.getInstance().getBundle();
		Criteria moduleCriteria = new Criteria(Column.getColumn("FwReportsCategories", "MODULE_ID"), moduleId, 0);
		String categoryName;
		String title;
		JSONObject category;
		for(Iterator<?> it = dobj.getRows("FwReportsCategories", moduleCriteria.and(new Criteria(Column.getColumn("FwReportsCategories", "IS_VISIBLE"), true, 0))); it.hasNext(); categories.put(category))
		{
			Row row = (Row)it.next();
			categoryName = (String)row.get("CATEGORY_NAME");
			title = (String)row.get("DISPLAY_NAME");
			if(title == null)
				title = categoryName;
			category = new JSONObject();
			category.put("ID", row.get("CATEGORY_ID"));
			category.put("NAME", categoryName);
			category.put("TITLE", instance.getString(title));
			category.put("IS_PREDEFINED", row.get("IS_PREDEFINED"));
			category.put("ICON", row.get("ICON"));

		}
		return categories;
	}
	
	/**
	 * Builds the visible groups of one category. Each group's NAME is its localized title and LIST
	 * is the nested array from getReports, read from the same dobj, so dobj must also hold the
	 * FwReports and FwReportsTypes rows.
	 */
	public static JSONArray getReportsGroups(DataObject dobj,long categoryId) throws Exception
	{
		JSONArray groups = new JSONArray();
		ADSResourceBundle instance = I18N.getInstance().getBundle();
		Criteria categoryCriteria = new Criteria(Column.getColumn("FwReportsGroups", "CATEGORY_ID"), categoryId, 0);
		JSONObject group;
		for(Iterator<?> it = dobj.getRows("FwReportsGroups", categoryCriteria.and(new Criteria(Column.getColumn("FwReportsGroups", "IS_VISIBLE"), true, 0))); it.hasNext(); groups.put(group))
		{
			Row row = (Row)it.next();
			String title = (String)row.get("DISPLAY_NAME");
			if(title == null)
				title = (String)row.get("GROUP_NAME");
			group = new JSONObject();
			// GROUP_ID is unboxed so it is stored in the JSON as a number and reboxed for the
			// getReports criteria.
			long groupId = ((Long)row.get("GROUP_ID")).longValue();
			group.put("ID", groupId);
			group.put("NAME", instance.getString(title));
			group.put("LIST", getReports(dobj, Long.valueOf(groupId)));
		}
		return groups;
	}
	
	public static JSONArray getReports(DataObject dobj, Long groupId) throws Exception
	{
		JSONArray reports = new JSONArray();
		ADSResourceBundle instance = I18N.getInstance().getBundle();
		Criteria groupCriteria = new Criteria(Column.getColumn("FwReports","GROUP_ID"), groupId, 0);
		JSONObject report;
		for(Iterator<?> it = dobj.getRows("FwReports", groupCriteria.and(new Criteria(Column.getColumn("FwReports","IS_VISIBLE"), true, 0))); it.hasNext(); reports.put(report))
		{
			Row row = (Row)it.next();
			String title = (String)row.get("DISPLAY_NAME");
			String rep_type;
			if(title == null)
				title = (String)row.get("REPORT_NAME");
			// Looks up the type name among the FwReportsTypes rows already in dobj, matched on
			// this report's REPORT_TYPE_ID; no extra query is run.
			rep_type = (String)dobj.getValue("FwReportsTypes", "REPORT_TYPE", new Criteria(Column.getColumn("FwReportsTypes","REPORT_TYPE_ID"), row.get("REPORT_TYPE_ID"), 0));
			report = new JSONObject();
			report.put("ID", row.get("REPORT_ID"));
			report.put("NAME", instance.getString(title));
			report.put("REPORT_TYPE", rep_type);
		}
		return reports;
	}
	
	/**
	 * Walks from report to group, category and module in one joined query filtered on REPORT_ID.
	 * If the result holds no module row, for example for an unknown reportId, it returns the id of
	 * the module named "Custom Reports" instead.
	 */
	public static long getModuleId(Long reportId) throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		Join join1 = new Join(Table.getTable("FwReports"), Table.getTable("FwReportsGroups"), new String[] {"GROUP_ID"}, new String[] {"GROUP_ID"}, 2);
		Join join2 = new Join(Table.getTable("FwReportsGroups"), Table.getTable("FwReportsCategories"), new String[] {"CATEGORY_ID"}, new String[] {"CATEGORY_ID"}, 2);
		Join join3 = new Join(Table.getTable("FwReportsCategories"), Table.getTable("FwReportsModules"), new String[] {"MODULE_ID"}, new String[] {"MODULE_ID"}, 2);
		query.addJoin(join1);
		query.addJoin(join2);
		query.addJoin(join3);
		Criteria cri = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0);
		query.setCriteria(cri);
		DataObject dobj = DBHandler.getPersistenceObject().get(query);
		if(dobj.size("FwReportsModules") > 0)
			return ((Long)dobj.getFirstValue("FwReportsModules", "MODULE_ID")).longValue();
		else
			return getCustomReportModuleId().longValue();
	}

	/**
	 * Does the same walk as getModuleId but stops at the category, falling back to the "Custom
	 * Reports" category id when no category row is found.
	 */
	public static long getCategoryId(Long reportId) throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		Join join1 = new Join(Table.getTable("FwReports"), Table.getTable("FwReportsGroups"), new String[] {
			"GROUP_ID"
		}, new String[] {
			"GROUP_ID"
		}, 2);
		Join join2 = new Join(Table.getTable("FwReportsGroups"), Table.getTable("FwReportsCategories"), new String[] {
			"CATEGORY_ID"
		}, new String[] {
			"CATEGORY_ID"
		}, 2);
		query.addJoin(join1);
		query.addJoin(join2);
		Criteria cri = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0);
		query.setCriteria(cri);
		DataObject dobj = DBHandler.getPersistenceObject().get(query);
		if(dobj.size("FwReportsCategories") > 0)
			return ((Long)dobj.getFirstValue("FwReportsCategories", "CATEGORY_ID")).longValue();
		else
			return getCustomReportCategoryId().longValue();
	}

	/**
	 * Reads GROUP_ID straight from the report row, so reportId is expected to name an existing
	 * report.
	 */
	public static long getGroupId(Long reportId) throws DataAccessException
	{
		DataObject dobj = DBHandler.getPersistenceObject().get("FwReports", new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0));
		return ((Long)dobj.getFirstValue("FwReports", "GROUP_ID")).longValue();
	}
	
	/**
	 * Uses DISPLAY_NAME, or REPORT_NAME when DISPLAY_NAME is null, and localizes it through the
	 * I18N bundle.
	 */
	public static String getReportName(Long reportId) throws Exception
	{
		DataObject dobj = DBHandler.getPersistenceObject().get("FwReports", new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0));
		Row row = dobj.getFirstRow("FwReports");
		String displayName = (String)row.get("DISPLAY_NAME");
		if(displayName==null)
			displayName = (String)row.get("REPORT_NAME");
		ADSResourceBundle instance = I18N.getInstance().getBundle();
		return instance.getString(displayName);
	}

	/*************
	 * columnname can be null for complete row *
	 * 
	 *****************/
	public static Object getReportTypeDetails(long reportId, String columnName) throws DataAccessException
	{
		// Joins the report to its type on REPORT_TYPE_ID so the type row comes back with the
		// report; the result is taken from the FwReportsTypes part only.
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("FwReports", "REPORT_ID"), Long.valueOf(reportId), 0));
		query.addJoin(new Join("FwReports", "FwReportsTypes", new String[] {
			"REPORT_TYPE_ID"
		}, new String[] {
			"REPORT_TYPE_ID"
		}, 2));
		DataObject doo = DBHandler.getPersistenceObject().get(query);
		if(columnName == null)
			return doo.getFirstRow("FwReportsTypes");
		else
			return doo.getFirstValue("FwReportsTypes", columnName);
	}
	
	public static Long getCustomReportModuleId() throws DataAccessException
	{
		// Finds the module by the fixed MODULE_NAME "Custom Reports"; getModuleId uses it as its
		// fallback.
		DataObject dobj = DBHandler.getPersistenceObject().get("FwReportsModules", new Criteria(Column.getColumn("FwReportsModules", "MODULE_NAME"), "Custom Reports", 0));
		return (Long)dobj.getFirstValue("FwReportsModules", "MODULE_ID");
	}
	
	public static Long getCustomReportCategoryId() throws DataAccessException
	{
		DataObject dobj = DBHandler.getPersistenceObject().get("FwReportsCategories", new Criteria(Column.getColumn("FwReportsCategories", "CATEGORY_NAME"), "Custom Reports", 0));
		return (Long)dobj.getFirstValue("FwReportsCategories", "CATEGORY_ID");
	}
	
	public static String getADSUITableName(Long reportID) throws DataAccessException, JSONException
	{
		// Resolves the name in four steps: report to TABLEID through FwReportsVsUITable, TABLEID
		// to its ADSUITableDetails row, that row to JSON, then the NAME key.
		return getADSUITableDetails(reportID).getString("NAME");
	}
	
	public static JSONObject getADSUITableDetails(Long reportID) throws DataAccessException, JSONException
	{
		Long tableID = getADSUITableID(reportID);
		Row r = (Row) DBUtil.getRowFromTable("ADSUITableDetails", "TABLEID", tableID);
		JSONObject json = JSONUtil.rowToJSON(r);
		return json;
	}
	
	public static Long getADSUITableID(Long reportID) throws DataAccessException, JSONException
	{
		Row r = (Row) DBUtil.getRowFromTable("FwReportsVsUITable", "REPORT_ID", reportID);
		return (Long) r.get("TABLEID");
	}
	
	public static int getFieldTypeId(String type){
		// Maps a field type name to a numeric id. Any name outside the five cases, such as
		// "Double", gets 102, the same as "String". A null type throws NullPointerException,
		// because a switch on a String dereferences it.
		switch (type) {
			case "Integer":
				return 101;
			case "String":
				return 102;
			case "Select":
				return 103;
			case "Timestamp":
				return 110;
			case "Boolean":
				return 120;
			default:
				return 102;
		}
	}
	
	public static long getReportTypeId(String reportType) throws DataAccessException
	{
		DataObject dobj = DBHandler.getPersistenceObject().get("FwReportsTypes", new Criteria(Column.getColumn("FwReportsTypes", "REPORT_TYPE"), reportType, 0));
		// Returns -1 when no FwReportsTypes row has this REPORT_TYPE, so callers can test for an
		// unknown type without catching an exception.
		if(dobj.size("FwReportsTypes")>0)
		{
			return ((Long)dobj.getFirstValue("FwReportsTypes", "REPORT_TYPE_ID")).longValue();
		}
		return -1L;
	}
	
	public static String getReportTypeHandler(String reportType) throws DataAccessException
	{
		DataObject dobj = DBHandler.getPersistenceObject().get("FwReportsTypes", new Criteria(Column.getColumn("FwReportsTypes", "REPORT_TYPE"), reportType, 0));
		// Returns the HANDLER_CLASS of the matching type, or null when the type name matches no
		// row.
		if(dobj.size("FwReportsTypes")>0)
		{
			return (String)dobj.getFirstValue("FwReportsTypes", "HANDLER_CLASS");
		}
		return null;
	}
}
