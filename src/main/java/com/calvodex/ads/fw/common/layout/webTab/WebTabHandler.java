/*
 * Does the persistence work behind the web tab endpoints, with FwWebTabs linking each tab to its
 * ADSLayout row and, through ACTION_ID, to the ADSActions row that holds the tab's PRIORITY.
 * Creation writes the layout, the tab through TabsHandler, the FwWebTabs row and a container
 * through WidgetsHandler in that order, because each step needs an id produced by an earlier one.
 * Reordering, renaming, enabling and deleting select rows by TAB_ID or LAYOUT_ID, and renaming and
 * enabling skip default tabs. The action row and the edit permission come from the WebTabAdapter
 * resolved through ObjectFactory.
 */
package com.calvodex.ads.fw.common.layout.webTab;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebTabHandler {

	private static final Logger LOGGER = Logger.getLogger(WebTabHandler.class.getName());

	/**
	 * Requires a CONTAINER_PARAMS object in params, since getJSONObject throws otherwise before
	 * any write; an absent TAB_NAME becomes an empty string. Returns an object holding the new
	 * TAB_ID and LAYOUT_ID.
	 */
	public static JSONObject addTabDetails(JSONObject params) throws Exception {
		Long tabId = null, layoutId = null;
		JSONObject responseObj = new JSONObject();
		JSONObject containerParams = params.getJSONObject("CONTAINER_PARAMS");
		String tabName = params.optString(WebTabConstants.TAB_NAME);
		WebTabAdapter tabAdapter = (WebTabAdapter) ObjectFactory.getInstance().getImpl(WebTabConstants.WEB_TAB_ADAPTER_IMPL);
		// The adapter creates the action for the tab and returns its id, which becomes ACTION_ID
		// of the FwWebTabs row; the default adapter returns null here.
		Long actionId = tabAdapter.addActionsForWebTab(params);
		DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
		Row r = new Row("ADSLayout");
		r.set("LAYOUT_NAME", tabName);
		dataobject.addRow(r);
		// After the add, the row's generated LAYOUT_ID is read back on the next line.
		CommonUtil.getPersistence().add(dataobject);
		layoutId = (Long) r.get("LAYOUT_ID");
		// The id is appended to keep layout names distinct per tab: tab "Sales" with generated
		// layout id 42 is stored as "Sales_42".
		r.set("LAYOUT_NAME", tabName + "_" + layoutId);
		dataobject.updateRow(r);
		CommonUtil.getPersistence().update(dataobject);
		// The tab is created only after the layout exists, because TabsHandler.addTab needs the
		// layout id.
		tabId = TabsHandler.addTab(layoutId, tabName);
		dataobject = CommonUtil.getPersistence().constructDataObject();
		r = new Row(WebTabConstants.FW_WEB_TABS);
		r.set(WebTabConstants.LAYOUT_ID, layoutId);
		r.set(WebTabConstants.ACTION_ID, actionId);
		r.set(WebTabConstants.TAB_NAME, tabName);
		r.set(WebTabConstants.IS_CUSTOMIZABLE, Boolean.TRUE);
		// New tabs are always customizable and never default, so they count toward the add limit
		// and can be reordered, renamed and enabled or disabled.
		r.set(WebTabConstants.IS_DEFAULT, Boolean.FALSE);
		dataobject.addRow(r);
		CommonUtil.getPersistence().add(dataobject);
		responseObj.put("TAB_ID", tabId);
		responseObj.put("LAYOUT_ID", layoutId);
		// The new ids are written into the caller's CONTAINER_PARAMS object, so the container
		// added last is tied to this tab and layout.
		containerParams.put("TAB_ID", tabId);
		containerParams.put("LAYOUT_ID", layoutId);
		WidgetsHandler.addContainer(containerParams);
		return responseObj;
	}

	/**
	 * Returns the TYPE_ID of the ADSActionTypes row whose TYPE_NAME equals the argument; if there
	 * are duplicates the first row wins, and when nothing matches, status 7427 is thrown.
	 */
	public static Long getActionTypeID(String actionTypeName) throws DataAccessException, BaseStatusCode {

		DataObject dataObject = CommonUtil.getPersistence().get(WebTabConstants.ADSACTIONTYPES,
				new Criteria(Column.getColumn(WebTabConstants.ADSACTIONTYPES, WebTabConstants.TYPE_NAME), actionTypeName, QueryConstants.EQUAL));
		if (!dataObject.isEmpty()) {
			Row actionTypeRow = dataObject.getFirstRow(WebTabConstants.ADSACTIONTYPES);
			return (Long) actionTypeRow.get(WebTabConstants.TYPE_ID);
		}
		throw BaseStatusCode.getBaseStatusCode(7427);
	}

	/**
	 * Only layoutId is read from params, and an absent value becomes 0 through optLong.
	 */
	public static void removeWebTab(JSONObject params) throws DataAccessException {

		// This delete comes first because it finds its ADSActions rows through an inner join to
		// FwWebTabs on ACTION_ID, limited to this layout's tab.
		DeleteQuery deleteQuery = new DeleteQueryImpl(WebTabConstants.ADSACTIONS);
		deleteQuery.addJoin(new Join(WebTabConstants.ADSACTIONS, WebTabConstants.FW_WEB_TABS, new String[] { WebTabConstants.ACTION_ID }, new String[] { WebTabConstants.ACTION_ID }, Join.INNER_JOIN));
		deleteQuery.setCriteria(new Criteria(Column.getColumn(WebTabConstants.FW_WEB_TABS, WebTabConstants.LAYOUT_ID), params.optLong("layoutId"), QueryConstants.EQUAL));
		CommonUtil.getPersistence().delete(deleteQuery);

		deleteQuery = new DeleteQueryImpl("ADSLayout");
		deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), params.optLong("layoutId"), QueryConstants.EQUAL));
		CommonUtil.getPersistence().delete(deleteQuery);

	}

    /**
     * Priorities are set on the fetched DataObject and stored by a single update at the end, so a
     * TAB_ID that is missing or not customizable throws 7427 before anything is written.
     */
    public static void setTabOrder(JSONArray tabDetails) throws BaseStatusCode, DataAccessException {
        JSONObject currentWebTabs = new JSONObject();
        for (int i = 0; i < tabDetails.length(); i++) {
            JSONObject container = tabDetails.getJSONObject(i);
            currentWebTabs.put(String.valueOf(container.getLong(WebTabConstants.TAB_ID)), container.getLong("PRIORITY_ID"));
        }
        List<String> tableList = new ArrayList<>();
        tableList.add(WebTabConstants.FW_WEB_TABS);
        tableList.add(WebTabConstants.ADSACTIONS);

        // Fetches every customizable FwWebTabs row together with its ADSActions row in one
        // DataObject, so each step of the loop below is an in-memory lookup.
        DataObject dObj = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, new Criteria(Column.getColumn(WebTabConstants.FW_WEB_TABS, WebTabConstants.IS_CUSTOMIZABLE), Boolean.TRUE, QueryConstants.EQUAL)));

        for (int i = 0; i < tabDetails.length(); i++) {
            JSONObject object = tabDetails.getJSONObject(i);

            // Values are parsed through their string form, so both numbers and numeric strings are
            // accepted.
            Long tabId = Long.parseLong(String.valueOf(object.get(WebTabConstants.TAB_ID)));
            Long priority = Long.parseLong(String.valueOf(object.get("PRIORITY_ID")));

            Row rowData = dObj.getRow(WebTabConstants.FW_WEB_TABS, new Criteria(Column.getColumn(WebTabConstants.FW_WEB_TABS, WebTabConstants.TAB_ID), tabId, QueryConstants.EQUAL));
            if (rowData == null) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            // The ADSActions row related to this tab row, which holds the PRIORITY column.
            Row actionRow = dObj.getRow(WebTabConstants.ADSACTIONS, rowData);
            actionRow.set(WebTabConstants.PRIORITY, priority);
            dObj.updateRow(actionRow);
        }
        CommonUtil.getPersistence().update(dObj);
    }

	/**
	 * Rewrites IS_ENABLED and TAB_NAME of the tab with the given tabId, but only when that tab is
	 * not a default tab. Absent keys are not skipped: a tabStatus other than true or "true" writes
	 * false, a missing tabName writes an empty string, and a missing tabId matches 0.
	 */
	public static void updateTabDetails(JSONObject params) throws DataAccessException {

		UpdateQuery updateQuery = new UpdateQueryImpl(WebTabConstants.FW_WEB_TABS);
		Criteria criteria = new Criteria(Column.getColumn(WebTabConstants.FW_WEB_TABS, WebTabConstants.TAB_ID), params.optLong("tabId"), QueryConstants.EQUAL);

		criteria = criteria.and(new Criteria(Column.getColumn(WebTabConstants.FW_WEB_TABS, WebTabConstants.IS_DEFAULT), Boolean.FALSE, QueryConstants.EQUAL));

		updateQuery.setCriteria(criteria);
		updateQuery.setUpdateColumn(WebTabConstants.IS_ENABLED, params.optBoolean("tabStatus"));
		updateQuery.setUpdateColumn("TAB_NAME", params.optString("tabName"));
		CommonUtil.getPersistence().update(updateQuery);

	}

	/**
	 * Returns the largest PRIORITY among the ADSActions rows reached from FwWebTabs.
	 */
	public static Integer getMaximumTabPriority() {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(WebTabConstants.FW_WEB_TABS));
			// The left join keeps tabs that have no action in the result.
			query.addJoin(new Join(WebTabConstants.FW_WEB_TABS, WebTabConstants.ADSACTIONS, new String[] { WebTabConstants.ACTION_ID }, new String[] { WebTabConstants.ACTION_ID }, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn(WebTabConstants.FW_WEB_TABS, WebTabConstants.TAB_ID));
			query.addSelectColumn(Column.getColumn(WebTabConstants.ADSACTIONS, WebTabConstants.ACTION_NAME));
			query.addSelectColumn(Column.getColumn(WebTabConstants.ADSACTIONS, WebTabConstants.ACTION_ID));
			query.addSelectColumn(Column.getColumn(WebTabConstants.ADSACTIONS, WebTabConstants.PRIORITY));
			DataObject dobj = CommonUtil.getPersistence().get(query);
			// Descending by priority, so the first row holds the highest value
			dobj.sortRows(WebTabConstants.ADSACTIONS, new SortColumn[] { new SortColumn(WebTabConstants.ADSACTIONS, WebTabConstants.PRIORITY, Boolean.FALSE) });
			return Integer.parseInt(String.valueOf(dobj.getFirstRow(WebTabConstants.ADSACTIONS).get(WebTabConstants.PRIORITY)));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting total web tabs count", e);
			// Any failure, such as an empty result or a priority that is not an integer, is logged
			// and yields 0.
			return 0;
		}
	}

	/**
	 * Asks the configured WebTabAdapter whether the layout may be edited; if resolving the adapter
	 * or running the check throws, the answer is false.
	 */
	public static boolean hasEditAccess(Long layoutId) {
		try {
			WebTabAdapter tabAdapter = (WebTabAdapter) ObjectFactory.getInstance().getImpl(WebTabConstants.WEB_TAB_ADAPTER_IMPL);
			return tabAdapter.isAllowedToEditWebTab(layoutId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting total web tabs count", e);
			return Boolean.FALSE;
		}
	}

}
