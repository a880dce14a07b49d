/*
 * Answers questions about the view tabs of a report, which are stored in FwReportsViews with their
 * types in FwReportsViewsTypes. Each method runs its own database read. Existence is checked with
 * a row count, the tab list is built as localized JSON in priority order, and the type lookups
 * resolve a view's type row, a type's id or its handler class.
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
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewsUtil
{
	public static boolean isViewTabExist(long reportId, String viewTabName)
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		Criteria crit = new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), Long.valueOf(reportId), 0);
		crit = crit.and(new Criteria(Column.getColumn("FwReportsViews", "VIEW_NAME"), viewTabName, 0));
		query.setCriteria(crit);
		// Returns true when at least one row matches both the report id and the exact view name.
		return DBUtilHandler.getTotalCount(query) > 0L;
	}

	/**
	 * With no viewTabId arguments, returns every enabled view of the report; with one or more,
	 * only the enabled views whose VIEW_ID is among them. Results follow PRIORITY ascending. TITLE
	 * falls back to VIEW_NAME before localization, while NAME stays the raw VIEW_NAME.
	 */
	public static JSONArray getViewTabs(long reportId, Long... viewTabId) throws Exception
	{
		JSONArray viewsList = new JSONArray();
		ADSResourceBundle instance = I18N.getInstance().getBundle();
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("FwReportsViews", "PRIORITY"), true));
		Criteria crit = new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), Long.valueOf(reportId), 0);
		crit = crit.and(new Criteria(Column.getColumn("FwReportsViews", "IS_ENABLED"), true, 0));
		// The id filter is added only when ids are given, which is what makes a call without ids
		// return all enabled views.
		if(viewTabId.length > 0)
			crit = crit.and(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewTabId, 8));
		query.setCriteria(crit);
		DataObject dobj = DBHandler.getPersistenceObject().get(query);
		String title;
		JSONObject viewDetails;
		for(Iterator<?> it = dobj.getRows("FwReportsViews"); it.hasNext(); viewsList.put(viewDetails))
		{
			Row row = (Row)it.next();
			title = (String)row.get("DISPLAY_NAME");
			if(title == null)
				title = (String)row.get("VIEW_NAME");
			viewDetails = new JSONObject();
			viewDetails.put("ID", row.get("VIEW_ID"));
			viewDetails.put("NAME", row.get("VIEW_NAME"));
			viewDetails.put("TITLE", instance.getString(title));
			viewDetails.put("IS_PREDEFINED", row.get("IS_PREDEFINED"));
			viewDetails.put("LIMIT", row.get("LIMIT"));
		}
		return viewsList;
	}

	/*************
	 * columnname can be null for complete row *
	 * 
	 *****************/
	public static Object getViewTypeDetails(long viewTabId, String columnName) throws DataAccessException
	{
		// Joins the view to its type on VIEW_TYPE_ID and answers from the FwReportsViewsTypes
		// part: a whole Row when columnName is null, or that one column's value otherwise.
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), Long.valueOf(viewTabId), 0));
		query.addJoin(new Join("FwReportsViews", "FwReportsViewsTypes", new String[] {
			"VIEW_TYPE_ID"
		}, new String[] {
			"VIEW_TYPE_ID"
		}, 2));
		DataObject doo = DBHandler.getPersistenceObject().get(query);
		if(columnName == null)
			return doo.getFirstRow("FwReportsViewsTypes");
		else
			return doo.getFirstValue("FwReportsViewsTypes", columnName);
	}

	public static long getViewTypeId(String viewType) throws DataAccessException
	{
		// Returns -1 when no type has this VIEW_TYPE name, the same convention as
		// ReportsUtil.getReportTypeId.
		DataObject dobj = DBHandler.getPersistenceObject().get("FwReportsViewsTypes", new Criteria(Column.getColumn("FwReportsViewsTypes", "VIEW_TYPE"), viewType, 0));
		if(dobj.size("FwReportsViewsTypes") > 0)
			return ((Long)dobj.getFirstValue("FwReportsViewsTypes", "VIEW_TYPE_ID")).longValue();
		else
			return -1L;
	}

	public static String getViewTypeHandler(String viewType) throws DataAccessException
	{
		// Returns the HANDLER_CLASS of the named view type, or null when the name matches no row.
		DataObject dobj = DBHandler.getPersistenceObject().get("FwReportsViewsTypes", new Criteria(Column.getColumn("FwReportsViewsTypes", "VIEW_TYPE"), viewType, 0));
		if(dobj.size("FwReportsViewsTypes") > 0)
			return (String)dobj.getFirstValue("FwReportsViewsTypes", "HANDLER_CLASS");
		else
			return null;
	}
	
}
