/*
 * Supplies the query, default sort, search, criteria and row post-processing for a client table of
 * widgets drawn from FwWidgets joined to FwExtensionsVsWidgets. selectColumnsForTable puts the
 * base query on the data adapter before the inherited processing runs. The criteria methods then
 * narrow the rows to widgets outside development mode that no installed extension owns, and
 * optionally to the ids sent as SELECTED_IDS. After the search, each returned row is given a
 * FwWidgets_TYPE value. That value comes from getSigmaWidgetModuleDetailsMap and lists the
 * localized names of the modules the widget is linked to. NAME is the column used for default
 * ordering, default search and key-based search.
 */
package com.calvodex.ads.fw.extensions.common.profile.zapp.widgets.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.platform.common.zapp.widget.constant.FwZAppWidgetConstant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtensionProfileWidgetsTableModel extends ClientTableDBModel {

	private static final Logger LOGGER = Logger.getLogger(ExtensionProfileWidgetsTableModel.class.getName());
	/**
	 * Builds a new query on each call and sets it on the adapter, cast to
	 * ClientTableDBDataAdapter, so any other adapter type fails with ClassCastException.
	 * Delegation to the superclass happens only after the query is in place. Only UNIQUE_ID, NAME
	 * and DESCRIPTION are selected.
	 */
	@Override
	public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwWidgets"));
		selectQuery.addJoin(new Join("FwWidgets", "FwExtensionsVsWidgets", new String[]{"UNIQUE_ID"}, new String[]{"WIDGET_ID"}, 1));
		selectQuery.addSelectColumn(Column.getColumn("FwWidgets", "UNIQUE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FwWidgets", "NAME"));
		selectQuery.addSelectColumn(Column.getColumn("FwWidgets", "DESCRIPTION"));

		((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);
		super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
	}

	protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
		return new SortColumn(Column.getColumn("FwWidgets", "NAME"), true);
	}

	protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
		return Column.getColumn("FwWidgets", "NAME");
	}

	/**
	 * Both conditions must hold, and the second tests a column of the joined FwExtensionsVsWidgets
	 * table, so it relies on the join added in selectColumnsForTable.
	 */
	protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
		// Keeps rows whose WIDGET_MODE differs from DEVELOPMENT_MODE and whose
		// INSTALLED_EXTENSION_ID is null, i.e. widgets no installed extension owns.
		return new Criteria(new Column("FwWidgets", "WIDGET_MODE"), FwZAppWidgetConstant.WidgetMode.DEVELOPMENT_MODE.name(), 1)
		.and(new Criteria(new Column("FwExtensionsVsWidgets", "INSTALLED_EXTENSION_ID"), null, 0));
	}

	/**
	 * Returns null when SELECTED_IDS is absent or empty, so no filter criteria is produced.
	 * Otherwise UNIQUE_ID is compared against the selected ids, converted to an Object array.
	 */
	protected Criteria getFilterCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {

		Criteria criteria = null;
		JSONArray selectedIds = tableRequestHandler.optJSONArray("SELECTED_IDS");
		if (selectedIds != null && selectedIds.length() > 0) {
			criteria = new Criteria(Column.getColumn("FwWidgets", "UNIQUE_ID"), selectedIds.toList().toArray(), 8);
		}
		return criteria;
	}

	/**
	 * Builds the widget-to-modules map once per call with a single query and then looks up each
	 * row, rather than querying per row. A null array is returned unchanged. An exception while
	 * walking the rows is logged and ends the loop, so rows before the failure keep their new
	 * value and later rows get none. The same array is returned either way.
	 */
	public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
		if(resultJsonArray != null) {
			HashMap<String, String> SigmaWidgetModulesMap = getSigmaWidgetModuleDetailsMap();
			try 
			{
				for(int i=0; i<resultJsonArray.length();i++)
				{
					JSONObject row = resultJsonArray.getJSONObject(i);
					// This key and the map's key both go through String.valueOf, so they match
					// whenever the id renders as the same text, e.g. an Integer 7 here and a Long
					// 7 in the map both give "7".
					String widget_uid = String.valueOf(row.get("FwWidgets_UNIQUE_ID"));
					// A widget missing from the map yields null, and org.json's put with a null
					// value removes the key rather than storing it, so such rows simply lack
					// FwWidgets_TYPE.
					row.put("FwWidgets_TYPE", SigmaWidgetModulesMap.get(widget_uid));
				} 
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while customizing custom-widget profile table data results", e);
	        }
		}
		return resultJsonArray;
	}

	protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
		return Column.getColumn("FwWidgets", "NAME");
	}
	/**
	 * Runs one query linking widgets to their module-detail rows and those rows to
	 * FwWidgetModules. For each widget row it gathers the localized DISPLAY_NAME of every linked
	 * module, drops duplicates, sorts the names and joins them with commas. For example, names
	 * "Users", "Computers" and "Users" give "Computers,Users", and a widget row with no detail
	 * rows maps to an empty string. Any failure is logged and the map built so far is returned,
	 * possibly empty.
	 */
	public static HashMap<String, String> getSigmaWidgetModuleDetailsMap() {
		HashMap<String, String> SigmaWidgetModulesMap = new HashMap<String, String>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwWidgets"));
			selectQuery.addJoin(new Join("FwWidgets", "FwSigmaWidgetModuleDetails", new String[]{"UNIQUE_ID"}, new String[]{"WIDGET_UID"}, 1));
			selectQuery.addJoin(new Join("FwSigmaWidgetModuleDetails", "FwWidgetModules", new String[]{"MODULE_UID"}, new String[]{"UNIQUE_ID"}, 1));
			selectQuery.addSelectColumn(Column.getColumn("FwSigmaWidgetModuleDetails", "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("FwSigmaWidgetModuleDetails", "WIDGET_UID"));
			selectQuery.addSelectColumn(Column.getColumn("FwSigmaWidgetModuleDetails", "MODULE_UID"));
			selectQuery.addSelectColumn(Column.getColumn("FwWidgetModules", "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("FwWidgetModules", "DISPLAY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("FwWidgets", "UNIQUE_ID"));
	 
			// Fetches the joined result as one DataObject; the loops below read related rows from
			// it by passing the parent row to getRows and getRow.
			DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery); 
			Row widgetRow;
			Row moduleDetailRow;
			Row moduleRow;
			
			Iterator<?> iterator = dataObject.getRows("FwWidgets");
			Iterator<?> moduleDetailIterator;
			
			while(iterator.hasNext())
			{
				widgetRow = (Row) iterator.next();
				
				moduleDetailIterator = dataObject.getRows("FwSigmaWidgetModuleDetails", widgetRow);
				
				// A fresh set for each widget means a module linked twice, or two modules that
				// resolve to the same localized text, appear only once.
				HashSet<String> locations = new HashSet<String>();
				while(moduleDetailIterator.hasNext())
				{
					moduleDetailRow = (Row) moduleDetailIterator.next();
					// If getRow yields null, the next line throws NullPointerException, and the
					// outer catch ends the whole scan, leaving widgets not yet reached out of the
					// map.
					moduleRow = dataObject.getRow("FwWidgetModules", moduleDetailRow);
					locations.add(I18NUtil.getMessage(((String) moduleRow.get("DISPLAY_NAME")))); 
				}
				// Sorting makes the joined text independent of HashSet iteration order, so the
				// same set of modules always produces the same string.
				SigmaWidgetModulesMap.put(String.valueOf(widgetRow.get("UNIQUE_ID")), locations.stream().map(String::valueOf).sorted().collect(Collectors.joining(",")));
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getSigmaWidgetModuleDetailsMap: {0}", e);
		}
		return SigmaWidgetModulesMap;
	}
}
