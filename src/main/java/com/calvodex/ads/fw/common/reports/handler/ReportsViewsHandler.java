/*
 * Handles the request-level operations on the view tabs of a report: create, edit, delete, enable
 * or disable, reorder, save customizations, list field rows and fetch preview data. Most methods
 * take a request JSONObject and check manage access through ReportsUtil. They load or build
 * FwReportsViews rows and their child tables in a DataObject and persist them through DBHandler.
 * An optional ReportsViewsAdapter or ReportsResponseAdapter from ReportsFactory is called at fixed
 * points to extend requests or responses. PRIORITY holds the 1-based tab order: add appends at
 * count+1, delete renumbers from 1, and reorder takes positions from the request.
 */
package com.calvodex.ads.fw.common.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.FieldUnit;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.reports.adapter.ReportsResponseAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsViewsAdapter;
import com.calvodex.ads.fw.common.reports.util.DataFetchUtil;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.reports.util.ViewsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsViewsHandler {

	/**
	 * Creates a custom tab for REPORT_ID after access, name, count and duplicate checks, and
	 * stores it with the child rows ViewsUtil builds for VIEW_DETAILS.VIEW_TYPE. Returns 0; every
	 * rejection is thrown as a status code.
	 */
	public static int addViewTab(JSONObject requestJSON) throws Exception{

		long reportId = requestJSON.getLong("REPORT_ID");          
		ReportsUtil.checkManageAccessForReport(reportId);
		String name =  requestJSON.getString("NAME");
		JSONObject viewDetails = requestJSON.optJSONObject("VIEW_DETAILS");

		ReportsViewsAdapter reportsViewsAdapter = ReportsFactory.getInstance().getReportsViewsAdapter();
		if(reportsViewsAdapter != null){
			// The adapter pre-process runs before the blank-name and limit checks, so it sees
			// requests that are later rejected.
			reportsViewsAdapter.addReportsViewPreProcess(requestJSON);
		}

		if(name.trim().length() == 0){
			throw BaseStatusCode.getBaseStatusCode(7427);
		}

		// The soft limit on enabled tabs is parsed from the string form of the VIEW_TAB_LIMIT
		// property, so a non-numeric value makes Long.parseLong throw before anything is written.
		long enabledViewTabMaxlimit = Long.parseLong(ReportsUtil.getPropertyValue("VIEW_TAB_LIMIT", 5).toString());	
		DataObject doo = ViewsUtil.getViewsDOFromReportId(reportId);
		// Count the view tabs of this report that are currently enabled
		Iterator enabledViewsItet = doo.getRows("FwReportsViews", new Criteria(Column.getColumn("FwReportsViews", "IS_ENABLED"), true, 0)); // No I18N
		long enabledViewTabCount = 0;
		while(enabledViewsItet.hasNext()){
			enabledViewsItet.next();
			enabledViewTabCount++;
		}
		// totalViewTabs counts enabled and disabled tabs alike and serves both as the hard-cap
		// input and as the base of the new PRIORITY.
		int totalViewTabs = doo.size("FwReportsViews");
		// This cap does not depend on the property: with 10 tabs present, disabled ones included,
		// the add is rejected.
		if(10 <= totalViewTabs) {
			throw BaseStatusCode.getBaseStatusCode(11067);
		}	
		// Names are compared as displayed, through getReportsViewName, and without regard to case,
		// so "Errors" clashes with an existing "errors".
		Iterator<?> reportsViewsIt = doo.getRows("FwReportsViews");
		while(reportsViewsIt.hasNext()){
			Row row = (Row) reportsViewsIt.next();
			
			String viewDisplayName = ReportsUtil.getReportsViewName((String)row.get("VIEW_NAME"), (String)row.get("DISPLAY_NAME"), (Boolean)row.get("IS_PREDEFINED")); 
			if(viewDisplayName.equalsIgnoreCase(name)){
				throw BaseStatusCode.getBaseStatusCode(2000, "ads.statuscode.displaytext.duplicateentry");
			}
		}

		// The new DataObject gathers the tab row and any rows the view-type helper adds, so a
		// single add call writes them together.
		DataObject dObj = new WritableDataObject();
		Row viewRow = new Row("FwReportsViews");
		viewRow.set("REPORT_ID", reportId); // No I18N
		viewRow.set("VIEW_NAME", name); // No I18N
		viewRow.set("DISPLAY_NAME", name); // No I18N
		// New tabs go last: with 3 existing tabs the new one gets PRIORITY 4.
		viewRow.set("PRIORITY", totalViewTabs+1); // No I18N
		viewRow.set("IS_PREDEFINED", false); // No I18N
		viewRow.set("IS_ENABLED", true); // No I18N
		// Hitting the enabled limit does not reject the add, it stores the tab disabled: with a
		// limit of 5 and 5 enabled tabs, the new tab gets IS_ENABLED false.
		if(enabledViewTabMaxlimit <= enabledViewTabCount){ 
			viewRow.set("IS_ENABLED", false); // No I18N
		}		
		String viewType = viewDetails.getString("VIEW_TYPE");

		// Runs before addRow, so the helper works on the unsaved row and can add related rows to
		// dObj.
		ViewsUtil.modifyReportsViewsDOBasedOnViewType(viewType, dObj, viewRow, viewDetails);

		dObj.addRow(viewRow);
		DBHandler.getPersistenceObject().add(dObj);
		return 0;
	}

	/**
	 * Replaces the name, view type and layout of an existing custom tab, keeping its PRIORITY and
	 * IS_ENABLED. Returns 0.
	 */
	public static int updateViewTab(JSONObject requestJSON) throws Exception {

		long viewTabId  = requestJSON.getLong("VIEW_TAB_ID");
		String name = requestJSON.getString("NAME");
		JSONObject viewDetails = requestJSON.optJSONObject("VIEW_DETAILS");
		String viewType = viewDetails.getString("VIEW_TYPE");

		Long reportId = requestJSON.getLong("REPORT_ID"); 
		// Access is checked for the report in the request and again for the report that owns the
		// view when the two differ, so managing one report does not open another report's view.
		ReportsUtil.checkManageAccessForReport(reportId);		
		DataObject viewDobj = ViewsUtil.getViewsDOFromViewId(viewTabId, null);
		Long viewReportId = (Long) viewDobj.getFirstValue("FwReportsViews", "REPORT_ID"); // No I18N
		if(!reportId.equals(viewReportId)){
			ReportsUtil.checkManageAccessForReport(viewReportId);
		}
		if((Boolean)viewDobj.getFirstValue("FwReportsViews", "IS_PREDEFINED")){ // No I18N
			throw BaseStatusCode.getBaseStatusCode(7426);

		}
		// The duplicate search covers the tabs of the request's report and combines the name with
		// a condition on this tab's VIEW_ID; any matching row rejects the update. Unlike
		// addViewTab, this compares the stored VIEW_NAME through a criteria rather than the
		// displayed name.
		DataObject doo = ViewsUtil.getViewsDOFromReportId(reportId);
		Criteria crit = new Criteria(Column.getColumn("FwReportsViews", "VIEW_NAME"), name, 0); // No I18N
		crit =  crit.and(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewTabId, 1)); // No I18N

		if(doo.getRows("FwReportsViews", crit).hasNext()){
			throw BaseStatusCode.getBaseStatusCode(2000, "ads.statuscode.displaytext.duplicateentry");
		}
		Row viewRow = viewDobj.getFirstRow("FwReportsViews");
		viewRow.set("VIEW_NAME", name); //No I18N
		viewRow.set("DISPLAY_NAME", name); // No I18N
		// Chart and widget settings belong to the old layout and are cleared;
		// updateViewCustomizations is where they are set again.
		viewRow.set("WIDGET_TYPE", null);  // No I18N
		viewRow.set("CHART_TYPE", null);  // No I18N
		viewRow.set("CHART_COLOR", null);  // No I18N
		// The type is upper-cased before lookup, so "table" and "TABLE" give the same
		// VIEW_TYPE_ID.
		viewRow.set("VIEW_TYPE_ID", ViewsUtil.getViewTypeId(viewType.toUpperCase()));  // No I18N
		// The old rows, columns and data are marked deleted in this DataObject and the helper then
		// adds new ones, so the single update below writes both. The containsTable guards skip
		// tables the DataObject does not hold.
		if(viewDobj.containsTable("FwReportsViewsRows")){
			viewDobj.deleteRows("FwReportsViewsRows", (Criteria) null);
		}
		if(viewDobj.containsTable("FwReportsViewsColumns")){
			viewDobj.deleteRows("FwReportsViewsColumns", (Criteria) null);
		}
		if(viewDobj.containsTable("FwReportsViewsData")){
			viewDobj.deleteRows("FwReportsViewsData", (Criteria) null);
		}

		ViewsUtil.modifyReportsViewsDOBasedOnViewType(viewType, viewDobj, viewRow, viewDetails);

		viewDobj.updateRow(viewRow);	
		DBHandler.getPersistenceObject().update(viewDobj);
		// The post-process runs only after the update has been persisted, so an exception in the
		// update means the adapter is never called.
		ReportsViewsAdapter reportsViewsAdapter = ReportsFactory.getInstance().getReportsViewsAdapter();
		if(reportsViewsAdapter != null){
			reportsViewsAdapter.updateViewPostProcess(requestJSON);
		}
		return 0;
	}

	/**
	 * Deletes a custom tab and closes the gap it leaves in the PRIORITY order of its report.
	 * Returns 0.
	 */
	public static int deleteViewTab(JSONObject requestJSON) throws Exception {
		long viewTabId = requestJSON.getLong("VIEW_TAB_ID");
		Long reportId = requestJSON.getLong("REPORT_ID"); 

		ReportsUtil.checkManageAccessForReport(reportId);
		// checkManageAccessForView passes silently for an unknown id, so then only the request's
		// report is checked.
		checkManageAccessForView(viewTabId);

		if(ViewsUtil.isPredefined(viewTabId)){
			throw BaseStatusCode.getBaseStatusCode(7426);
		}

		Criteria cri = new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"),viewTabId, 0); // NO I18N
		// The delete happens before the remaining tabs are read back, so the renumbering below
		// sees only the survivors.
		DBHandler.getPersistenceObject().delete(cri);

		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
		query.addJoin(new Join("FwReportsViews","FwReports",new String[]{"REPORT_ID"},new String[]{"REPORT_ID"},2)); // No I18N
		query.addSelectColumn(Column.getColumn(null, "*")); // No I18N
		// Sorting by the old PRIORITY keeps the relative order while the loop renumbers: 1, 2, 4,
		// 5 after deleting tab 3 become 1, 2, 3, 4.
		query.addSortColumn(new SortColumn((Column.getColumn("FwReportsViews", "PRIORITY")),true));
		query.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportId, 0)); // No I18N
		DataObject reorderDO = DBHandler.getPersistenceLiteObject().get(query);

		// When the report has no tabs left, nothing is renumbered.
		if(!reorderDO.isEmpty()){
			Iterator<?> it = reorderDO.getRows("FwReportsViews");
			for (int i = 1; it.hasNext(); i++) {
				Row r = (Row) it.next();
				r.set("PRIORITY", i); // No I18N
				reorderDO.updateRow(r);
			}
			DBHandler.getPersistenceObject().update(reorderDO);
		}
		return 0;
	}

	/**
	 * Turns one tab on or off. The report is taken from the stored view row, not from the request.
	 */
	public static int enableDisableViewTab(JSONObject requestJSON) throws Exception {

		long viewTabId  = requestJSON.getLong("VIEW_TAB_ID");
		boolean isEnable = requestJSON.getBoolean("IS_ENABLE");

		DataObject dataObject = DBHandler.getPersistenceLiteObject()
				.get("FwReportsViews", new Criteria(Column.getColumn("FwReportsViews","VIEW_ID"), viewTabId, 0)); //No I18N
		Long reportID = (Long) dataObject.getRow("FwReportsViews").get("REPORT_ID");
		ReportsUtil.checkManageAccessForReport(reportID);
		// count is the number of the report's tabs enabled right now, read before the change.
		Long count = DBUtilHandler.getTotalCount("FwReportsViews", new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"),reportID, 0).and(new Criteria(Column.getColumn("FwReportsViews", "IS_ENABLED"), true, 0)));
		// This uses a fixed bound rather than the VIEW_TAB_LIMIT property read by addViewTab: with
		// 5 tabs enabled, enabling another is rejected; with 4 it is allowed.
		if(isEnable && count>4){
			throw BaseStatusCode.getBaseStatusCode(11070);
		}
		// Disabling is refused while only one tab is enabled, so this path never turns off the
		// last enabled tab.
		if(!isEnable && count == 1){
			throw BaseStatusCode.getBaseStatusCode(11064);
		}
		// The flag is written directly by VIEW_ID, without loading and re-saving the whole row.
		UpdateQuery query = new UpdateQueryImpl("FwReportsViews");
		query.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewTabId, 0)); // No I18N
		query.setUpdateColumn("IS_ENABLED", isEnable);
		DBHandler.getPersistenceObject().update(query);
		return 0;
	}


	/**
	 * Sets each tab's PRIORITY from its position in VIEW_TAB_IDS. Returns 0.
	 */
	public static int reOrderViewTabs(JSONObject requestJSON) throws Exception{

		JSONArray viewTabs = requestJSON.getJSONArray("VIEW_TAB_IDS");	
		Long reportId = requestJSON.getLong("REPORT_ID");
		ReportsUtil.checkManageAccessForReport(reportId);	
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViews"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		// Only listed ids that also belong to REPORT_ID are loaded, so tabs of other reports are
		// never touched.
		query.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), JSONUtil.toLongArray(viewTabs), 8)
				.and(new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportId, 0))); // No I18N
		DataObject dObj = DBHandler.getPersistenceObject().get(query);

		for(int i=0; i<viewTabs.length(); i++){

			Row row = dObj.getRow("FwReportsViews",new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"),viewTabs.get(i), 0));
			// Unknown ids are skipped but still use their position: for [12, 99, 9] with 99 not
			// found, tab 12 gets 1 and tab 9 gets 3. Tabs not in the list keep their old PRIORITY.
			if(row == null){
				continue;
			}
			row.set("PRIORITY", i+1); // No I18N
			dObj.updateRow(row);

		}
		DBHandler.getPersistenceObject().update(dObj);
		return 0;

	}

	/**
	 * Builds the response only through the response adapter; with no adapter an empty JSON object
	 * is returned. The caller's USER_ID is added to the request first, for the adapter to read.
	 */
	public static int getViewFields(JSONObject reqJSONObject, ClientRequestHandler requestHandler, ResponseBuilder responseBuilder) throws Exception {
		JSONObject result = new JSONObject();
		ReportsResponseAdapter reportsViewsResponseAdapter = ReportsFactory.getInstance().getReportsViewsResponseAdapter();
		if(reportsViewsResponseAdapter != null){
			reqJSONObject.put("USER_ID", requestHandler.getUserID());
			result = reportsViewsResponseAdapter.getModifiedResponse(reqJSONObject, result);
		}
		responseBuilder.setResponse(result);
		return 0;
	}

	/**
	 * Saves chart and widget settings and the per-row sort and size of one tab. Returns 7427
	 * without persisting when the adapter reports invalid sizes, otherwise 0.
	 */
	public static int updateViewCustomizations(JSONObject requestJSON) throws Exception {

		Long viewTabId = requestJSON.getLong("VIEW_TAB_ID");
		Long reportID = requestJSON.getLong("REPORT_ID");
		ReportsUtil.checkManageAccessForReport(reportID);
		// The opt getters turn missing keys into empty strings and false, so an omitted setting
		// overwrites the stored value instead of keeping it.
		String chartType = requestJSON.optString("CHART_TYPE");
		String widgetType = requestJSON.optString("WIDGET_TYPE");
		String chartColor = requestJSON.optString("CHART_COLOR");
		boolean showPercentage = requestJSON.optBoolean("SHOW_PERCENTAGE");

		// The view row is loaded together with its rows, their fields and field types, so the
		// loops below can walk from a view row to its field and type inside one DataObject.
		SelectQuery query = new SelectQueryImpl(new Table("FwReportsViews"));
		query.addSelectColumn(Column.getColumn("FwReportsViews","VIEW_ID"));
		query.addSelectColumn(Column.getColumn("FwReportsViews","CHART_TYPE"));
		query.addSelectColumn(Column.getColumn("FwReportsViews","WIDGET_TYPE"));
		query.addSelectColumn(Column.getColumn("FwReportsViews","CHART_COLOR"));
		query.addSelectColumn(Column.getColumn("FwReportsViews","SHOW_PERCENTAGE"));	

		query.addSelectColumn(Column.getColumn("FwReportsViewsRows","ROW_ID"));
		query.addSelectColumn(Column.getColumn("FwReportsViewsRows","SIZE"));
		query.addSelectColumn(Column.getColumn("FwReportsViewsRows","FIELD_ID"));
		query.addSelectColumn(Column.getColumn("FwReportsViewsRows","FIELD_UNIT"));
		query.addSelectColumn(Column.getColumn("FwReportsViewsRows","SORT_BY"));

		query.addSelectColumn(Column.getColumn("ADSFields","NAME"));
		query.addSelectColumn(Column.getColumn("ADSFields","FIELD_ID"));
		query.addSelectColumn(Column.getColumn("ADSFields","FIELD_TYPE_ID"));

		query.addSelectColumn(Column.getColumn("ADSFieldTypes","FIELD_TYPE_ID"));
		query.addSelectColumn(Column.getColumn("ADSFieldTypes","FIELD_TYPE"));

		query.addJoin(new Join(new Table("FwReportsViews"), new Table("FwReportsViewsRows"), new String[] { "VIEW_ID" }, new String[] { "VIEW_ID" }, 1));
		query.addJoin(new Join("FwReportsViewsRows", "ADSFields", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 1));
		query.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[] { "FIELD_TYPE_ID" },new String[] { "FIELD_TYPE_ID" }, 1));

		// The REPORT_ID condition limits the load to a view inside the report whose access was
		// just checked.
		query.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewTabId, 0)
				.and(new Criteria(Column.getColumn("FwReportsViews", "REPORT_ID"), reportID, 0))); // No I18N
		DataObject dobj = DBHandler.getPersistenceObject().get(query);

		Row row = dobj.getRow("FwReportsViews",
				new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewTabId,
						0));
		row.set("CHART_TYPE", chartType);
		row.set("WIDGET_TYPE", widgetType);
		row.set("CHART_COLOR", chartColor);
		row.set("SHOW_PERCENTAGE", showPercentage);

		// The change lives only in dobj until the update at the end.
		dobj.updateRow(row);

		JSONObject result = new JSONObject();
		ReportsViewsAdapter reportsViewsAdapter = ReportsFactory.getInstance().getReportsViewsAdapter();
		if (reportsViewsAdapter != null) {

			// IS_VIEW_UPDATE true marks this call of the shared hook as a save; getViewFieldsRows
			// passes false to the same hook.
			requestJSON.put("IS_VIEW_UPDATE", true);
			JSONArray params = new JSONArray();
			JSONArray viewRows = requestJSON.getJSONArray("VIEW_FIELD_ROWS");

			for (int i = 0; i < viewRows.length(); i++) {
				JSONObject vRowJob = viewRows.getJSONObject(i);
				Long viewRowId = vRowJob.getLong("ROW_ID");

				Row viewRow = dobj.getRow("FwReportsViewsRows",
						new Criteria(Column.getColumn("FwReportsViewsRows", "ROW_ID"), viewRowId,
								0));
				// Passing a row to getRow follows the joins, from the view row to its ADSFields
				// row and on to its field type.
				Row adsFieldRow = dobj.getRow("ADSFields", viewRow);
				Row adsFieldFieldTypeRow = dobj.getRow("ADSFieldTypes", adsFieldRow);

				JSONObject job = new JSONObject();
				// ID is the row's index in VIEW_FIELD_ROWS. The unit keys are added only when the
				// field type and unit resolve to a FieldUnit, with the display name read from the
				// I18N bundle.
				job.put("ID", i);
				FieldUnit fUnit = LogtypeFieldUtil.getFieldUnit((String) adsFieldFieldTypeRow.get("FIELD_TYPE"),
						(String) viewRow.get("FIELD_UNIT"));
				job.put("NAME", adsFieldRow.get("NAME"));
				if (fUnit != null) {
					job.put("FIELD_UNIT_ID", fUnit.getUnitName());
					job.put("FIELD_UNIT_DISPLAY_NAME",
							I18N.getInstance().getBundle().getString(fUnit.getDisplayName()));
				}
				params.put(job);
			}
			result = reportsViewsAdapter.modifyViewFieldsRowsResponse(requestJSON, result, params);
		}

		// The adapter result must carry IS_SIZE_VALID, since getBoolean throws when it is absent.
		// When it is false, the settings already placed on dobj are dropped unsaved.
		if (reportsViewsAdapter != null && !result.getBoolean("IS_SIZE_VALID")) {
			return 7427;
		}

		// Re-parsing the string form gives a fresh array, separate from the one handed to the
		// adapter.
		JSONArray viewRows = new JSONArray(String.valueOf(requestJSON.get("VIEW_FIELD_ROWS")));
		for (int i = 0; i < viewRows.length(); i++) {
			long rowId = viewRows.getJSONObject(i).getLong("ROW_ID");
			String sortBy = viewRows.getJSONObject(i).optString("SORT_BY");
			// A missing SIZE is stored as -1, which getViewFieldsRows reads as no size; a missing
			// SORT_BY is stored as an empty string.
			long size = viewRows.getJSONObject(i).optLong("SIZE", -1);

			// Each ROW_ID must be among the rows loaded for this view. The variable row is reused
			// here and no longer refers to the view row.
			row = dobj.getRow("FwReportsViewsRows",
					new Criteria(Column.getColumn("FwReportsViewsRows", "ROW_ID"), rowId,
							0));
			row.set("SORT_BY", sortBy);
			row.set("SIZE", size);
			dobj.updateRow(row);

		}

		// One update writes the view row and every edited field row together.
		DBHandler.getPersistenceObject().update(dobj);
		return 0;
	}

	/**
	 * Lists a tab's field rows in PRIORITY order with their effective sort and size, plus the data
	 * count, predefined flag and data type, then lets the adapter amend the result. Returns 0.
	 */
	public static int getViewFieldsRows(JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws Exception {

		JSONObject result = new JSONObject();

		long viewTabId =  reqJSONObject.getLong("VIEW_TAB_ID");
		SelectQuery query = new SelectQueryImpl(Table.getTable("FwReportsViewsRows"));
		query.addJoin(new Join("FwReportsViewsRows", "ADSFields", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 1));
		query.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[] { "FIELD_TYPE_ID" }, new String[] { "FIELD_TYPE_ID" }, 2));
		// FwReportsViewsData is joined on VIEW_ID, and VIEW_DATA_COUNT below counts the rows this
		// join brings in.
		query.addJoin(new Join("FwReportsViewsRows", "FwReportsViewsData", new String[] { "VIEW_ID" }, new String[] { "VIEW_ID" }, 1));

		query.addSelectColumn(Column.getColumn("FwReportsViewsRows", "ROW_ID"));
		query.addSelectColumn(Column.getColumn("FwReportsViewsRows", "VIEW_ID"));
		query.addSelectColumn(Column.getColumn("FwReportsViewsRows", "PRIORITY"));
		query.addSelectColumn(Column.getColumn("FwReportsViewsRows", "SORT_BY"));
		query.addSelectColumn(Column.getColumn("FwReportsViewsRows", "DEFAULT_SORT_BY"));
		query.addSelectColumn(Column.getColumn("FwReportsViewsRows", "SIZE"));
		query.addSelectColumn(Column.getColumn("FwReportsViewsRows", "DEFAULT_SIZE"));
		query.addSelectColumn(Column.getColumn("FwReportsViewsRows", "FIELD_ID"));
		query.addSelectColumn(Column.getColumn("FwReportsViewsRows", "FIELD_UNIT"));

		query.addSelectColumn(Column.getColumn("FwReportsViewsData", "DATA_ID"));
		query.addSelectColumn(Column.getColumn("FwReportsViewsData", "VIEW_ID"));
		query.addSelectColumn(Column.getColumn("FwReportsViewsData", "TYPE"));

		query.addSelectColumn(Column.getColumn("ADSFields", "DISPLAY_NAME"));
		query.addSelectColumn(Column.getColumn("ADSFields", "FIELD_ID"));
		query.addSelectColumn(Column.getColumn("ADSFields", "FIELD_TYPE_ID"));

		query.addSelectColumn(Column.getColumn("ADSFieldTypes", "FIELD_TYPE_ID"));
		query.addSelectColumn(Column.getColumn("ADSFieldTypes", "FIELD_TYPE"));
		query.addSortColumn(new SortColumn((Column.getColumn("FwReportsViewsRows", "PRIORITY")),true));

		query.setCriteria(new Criteria(Column.getColumn("FwReportsViewsRows", "VIEW_ID"), viewTabId, 0));
		DataObject viewFieldRowsDO = DBHandler.getPersistenceObject().get(query);

		JSONArray resultArray = new JSONArray();
		JSONArray params = new JSONArray();
		if(!viewFieldRowsDO.isEmpty()) {
			Iterator<?> iterator = viewFieldRowsDO.getRows("FwReportsViewsRows");
			int i = 0;
			while(iterator.hasNext()){
				Row row = (Row) iterator.next();
				Row viewFieldRow = viewFieldRowsDO.getRow("ADSFields", new Criteria(Column.getColumn("FwReportsViewsRows", "FIELD_ID"),row.get("FIELD_ID") ,0));
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("FIELD_ID", row.get("FIELD_ID"));	
				jsonObject.put("ROW_ID", row.get("ROW_ID"));
				jsonObject.put("NAME",viewFieldRow.get("DISPLAY_NAME"));
				// A saved SORT_BY wins; DEFAULT_SORT_BY is used only when it is null.
				if(row.get("SORT_BY")!= null){
					jsonObject.put("SORT_BY",row.get("SORT_BY"));
				}
				else{
					jsonObject.put("SORT_BY",row.get("DEFAULT_SORT_BY"));
				}
				// -1 means no size: a stored 20 is returned as 20, and a stored -1 omits SIZE
				// without falling back to the default. A null SIZE uses DEFAULT_SIZE unless that
				// is null or -1.
				if(row.get("SIZE") != null){
					if((int)row.get("SIZE") != -1){
						jsonObject.put("SIZE",row.get("SIZE"));
					}
				}
				else if((row.get("DEFAULT_SIZE") != null) && (int)row.get("DEFAULT_SIZE") != -1){
					jsonObject.put("SIZE",row.get("DEFAULT_SIZE"));
				}

				Row viewFieldsTypeRow = viewFieldRowsDO.getRow("ADSFieldTypes", viewFieldRow);
				FieldUnit fUnit = LogtypeFieldUtil.getFieldUnit((String) viewFieldsTypeRow.get("FIELD_TYPE"),
						(String) row.get("FIELD_UNIT"));
				// params gets entries only for rows whose field has a unit, but ID is still the
				// row's position i, so IDs can skip, e.g. 0 and 2.
				if(fUnit != null){
					JSONObject job = new JSONObject();
					job.put("ID", i);
					job.put("FIELD_UNIT_ID", fUnit.getUnitName());
					job.put("FIELD_UNIT_DISPLAY_NAME",I18N.getInstance().getBundle().getString(fUnit.getDisplayName()));
					params.put(job);
				}
				// KEY is the localized text of the field's display name, while NAME keeps the raw
				// value.
				jsonObject.put("KEY",I18N.getInstance().getBundle().getString((String) viewFieldRow.get("DISPLAY_NAME")));
				resultArray.put(jsonObject);
				i++;
			}
			// These keys are set only when the view has field rows. An empty view reaches the
			// adapter with just an empty VIEW_ROWS.
			result.put("VIEW_DATA_COUNT",viewFieldRowsDO.size("FwReportsViewsData"));
			result.put("IS_PREDEFINED_VIEW",ViewsUtil.isPredefined(viewTabId));
			// Only one data row's TYPE is returned, even when VIEW_DATA_COUNT is above one.
			Row viewDataRow = viewFieldRowsDO.getRow("FwReportsViewsData");
			if(viewDataRow != null){
				result.put("TYPE",viewDataRow.get("TYPE"));
			}
		}
		result.put("VIEW_ROWS",resultArray);
		ReportsViewsAdapter reportsViewsAdapter = ReportsFactory.getInstance().getReportsViewsAdapter();
		if (reportsViewsAdapter != null) {
			reqJSONObject.put("IS_VIEW_UPDATE", false);
			result = reportsViewsAdapter.modifyViewFieldsRowsResponse(reqJSONObject, result, params);
		}
		responseBuilder.setResponse(result);
		return 0;
	}

	/**
	 * Turns the request into a data-fetch request through formDataFetchReqForPreview and returns
	 * what DataFetchUtil fetches for the given view type. An absent VIEW_TYPE is passed on as an
	 * empty string.
	 */
	public static int getPreviewData(JSONObject reqJSONObject, ClientRequestHandler requestHandler,
			ResponseBuilder responseBuilder) throws Exception {
		JSONObject reportParams = reqJSONObject.getJSONObject("VIEW_DETAILS");
		String viewType = reportParams.optString("VIEW_TYPE");
		Long reportId = reqJSONObject.getLong("REPORT_ID");
		ReportsUtil.checkManageAccessForReport(reportId);
		JSONObject newReqJson = ReportsUtil.formDataFetchReqForPreview(reqJSONObject, false, requestHandler);
		JSONObject result = DataFetchUtil.getViewTabData(reportId, viewType, newReqJson);

		responseBuilder.setResponse(result);
		return 0;
	}

	/**
	 * Checks access through the report that owns the view. When no view has this id, the check is
	 * skipped.
	 */
	private static void checkManageAccessForView(long viewTabId) throws Exception {
		DataObject dataObject = DBHandler.getPersistenceLiteObject()
				.get("FwReportsViews", new Criteria(Column.getColumn("FwReportsViews","VIEW_ID"), viewTabId, 0)); //No I18N
		Row viewRow = dataObject.getRow("FwReportsViews");
		if(viewRow != null){
			ReportsUtil.checkManageAccessForReport((Long) viewRow.get("REPORT_ID"));
		}
	}
}
