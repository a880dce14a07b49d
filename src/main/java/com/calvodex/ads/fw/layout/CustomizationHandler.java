/*
 * Static helpers that read and write per-user dashboard layouts through the persistence layer:
 * layouts, their tabs, tab-to-container links and widget containers. getLayoutDataObject fetches a
 * layout with its related tables left-joined, and both getLayoutDataModel and cloneLayout build on
 * that fetch. copyLayout guards cloneLayout so that a user who already owns a layout gets nothing
 * copied. Most methods catch every exception, log it at INFO and fall back to a value such as 0,
 * -1, null or an empty JSON object, so callers see failures only through those values. Tab and
 * widget details are handed to TabsHandler, WidgetsHandler and WidgetOptions.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.layout.customization.TabsHandler;
import com.calvodex.ads.fw.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CustomizationHandler implements LayoutConstants {

	private static Logger out = Logger.getLogger("ADSLayoutLogger");

	/**
	 * Scans the rows whose critCol matches critColValue and keeps the largest PRIORITY_ID. For
	 * example, rows with 3 and 7 give 7, while no matching rows or an early error give 0.
	 */
	public static long getMaxPriorityId(String tableName, String critCol, String critColValue) {
		long priority = 0;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, critCol), critColValue, 0);
			DataObject dataobject = CommonUtil.getPersistence().get(tableName, c);
			Iterator<?> it = dataobject.getRows(tableName, c);
			while (it.hasNext()) {
				Row s = (Row) it.next();
				// Unboxing needs a non-null PRIORITY_ID; a null throws, and the maximum found so
				// far is returned.
				long pid = (Long) s.get("PRIORITY_ID");
				if (pid > priority) {
					priority = pid;
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Error in getting priority id method - getMaxPriorityId");
		}
		return priority;
	}

	/**
	 * Builds {"layouts": {id: name}, "layoutTabs": {id: defaultTabId}} over all ADSLayout rows,
	 * keyed by the layout id as a string. If any read fails, neither inner object is attached and
	 * an empty object is returned.
	 */
	public static JSONObject getLayouts() {
		JSONObject layouts = new JSONObject();
		JSONObject layoutTabs = new JSONObject();
		JSONObject layoutDetails = new JSONObject();
		try {
			DataObject dataobject = CommonUtil.getPersistence().get("ADSLayout", (Criteria) null);
			Iterator<?> it = dataobject.getRows("ADSLayout");
			while (it.hasNext()) {
				Row s = (Row) it.next();
				layouts.put(String.valueOf(s.get("LAYOUT_ID")), (String) s.get("LAYOUT_NAME"));
				layoutTabs.put(String.valueOf(s.get("LAYOUT_ID")),
						TabsHandler.getDefaultTabId(((Long) s.get("LAYOUT_ID")).longValue()));
			}
			layoutDetails.put("layouts", layouts);
			layoutDetails.put("layoutTabs", layoutTabs);
		} catch (Exception e) {
			out.log(Level.INFO, "Error in getting layouts method - getLayouts");
		}
		return layoutDetails;
	}

	/**
	 * A non-null layoutId updates that layout's name and description. A null layoutId creates a
	 * layout owned by the logged-in user and then gives it a default tab. Errors are only logged,
	 * so the caller cannot tell whether anything was written.
	 */
	public static void addOrUpdateLayout(String layoutName, String layoutDesc, Long layoutId) {
		try {
			I18N.getInstance().getBundle();
			boolean isUpdate = false;
			long layoutID = 0;
			if (layoutId != null) {
				isUpdate = true;
				layoutID = (long) layoutId;
				out.log(Level.INFO, "Updating layout with id " + layoutID);
				Criteria c = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, 0);
				DataObject dataobject = CommonUtil.getPersistence().get("ADSLayout", c);
				Row r = dataobject.getFirstRow("ADSLayout");
				r.set("LAYOUT_NAME", layoutName);
				r.set("DESCRIPTION", layoutDesc);
				dataobject.updateRow(r);
				CommonUtil.getPersistence().update(dataobject);
			} else {
				Credential userCredential = AuthUtil.getUserCredential();
				long userId = userCredential.getUserId();
				DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
				Row r = new Row("ADSLayout");
				r.set("LAYOUT_NAME", layoutName);
				r.set("DESCRIPTION", layoutDesc);
				r.set("USER_ID", userId);
				dataobject.addRow(r);
				CommonUtil.getPersistence().add(dataobject);
				// The code relies on the add having filled in the generated LAYOUT_ID on this row,
				// which the default tab then needs.
				layoutID = (Long) r.get("LAYOUT_ID");
				// adding default tab to the layout after initializing it
				TabsHandler.addTab(layoutID, "ads.home.layout.flat.default_tab_name");
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}

	/**
	 * Fetches the ADSLayout row matching both name and user, together with its rows in the related
	 * tables. Returns null on any failure.
	 */
	public static DataObject getLayoutDataObject(Long userId, String layoutName) {
		try {
			ArrayList<String> tablesList = new ArrayList<>();
			tablesList.add("ADSLayout");
			tablesList.add("ADSLayoutTabs");
			tablesList.add("ADSLayoutContainers");
			tablesList.add("ADSLayoutLHS");
			tablesList.add("ADSLayoutRHS");
			tablesList.add("ADSTabVsContainer");
			tablesList.add("ADSContainerVsMenu");
			tablesList.add("ADSContainerVsType");
			tablesList.add("ADSContainerVsDuration");
			tablesList.add("ADSContainerVsComponent");
			tablesList.add("ADSModuleVsComponent");
			tablesList.add("ADSLayoutModules");
			tablesList.add("ADSQuickLinks");
			// One join flag per table in tablesList, all set to true, so a layout with no tabs or
			// containers still comes back with its ADSLayout row.
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);
			Criteria c = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName, 0);
			c = c.and(new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, 0));
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
			DataObject layoutDO = CommonUtil.getPersistence().get(query);
			return layoutDO;
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return null;
	}

	/**
	 * Returns {LAYOUT_ID, USER_ID, LAYOUT_NAME, TABS}, where TABS maps each key from
	 * Tabs.getDataModel to that tab's details, with PRIORITY_ID and WidgetsHandler's CONTAINERS
	 * added. No matching layout gives an empty object. A null data object throws at isEmpty, is
	 * logged, and also leaves the object empty.
	 */
	public static JSONObject getLayoutDataModel(Long userId, String layoutName) {
		JSONObject dataModel = new JSONObject();
		try {
			DataObject layoutDO = getLayoutDataObject(userId, layoutName);
			if (!layoutDO.isEmpty()) {
				Row r = layoutDO.getFirstRow("ADSLayout");
				Long layoutId = (Long) r.get("LAYOUT_ID");
				dataModel.put("LAYOUT_ID", layoutId);
				dataModel.put("USER_ID", userId);
				dataModel.put("LAYOUT_NAME", layoutName);
				JSONObject containerDetails = new JSONObject();
				JSONObject tabsDataModel = new JSONObject();
				JSONObject containersDataModel = new JSONObject();
				Tabs tabsObj = new Tabs();
				JSONObject tabs = tabsObj.getDataModel(layoutId);
				Iterator<?> keys = tabs.keys();
				while (keys.hasNext()) {
					// The keys of the tabs model are the priority ids, so each key is also stored
					// as the tab's own PRIORITY_ID entry.
					String pId = (String) keys.next();
					JSONObject tabDetails = tabs.getJSONObject(pId);
					Long tabId = tabDetails.getLong("TAB_ID");
					containersDataModel = WidgetsHandler.getContainerDetails(tabId);
					tabDetails.put("PRIORITY_ID", pId);
					tabDetails.put("CONTAINERS", containersDataModel);
					tabsDataModel.put(pId, tabDetails);
				}
				dataModel.put("TABS", tabsDataModel);
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return dataModel;
	}

	/**
	 * Copies the source user's layout only when the destination user owns no layout yet. Returns
	 * the new layout id, or -1 if the destination already has a layout or on error.
	 */
	public static long copyLayout(Long srcUserId, Long dstnUserId) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), dstnUserId, 0);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSLayout", c);
			if (!dataobject.isEmpty()) {
				return -1;
			} else {
				return cloneLayout(srcUserId, dstnUserId);
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return -1;
	}

	/**
	 * Clones the source user's layout for the destination user in stages: first the ADSLayout row,
	 * named "LAYOUT_" plus the destination id; then each tab with its LHS entry and container
	 * links; finally the widgets via WidgetOptions.cloneWidgets. Each save comes before rows that
	 * need its generated LAYOUT_ID or TAB_ID. Returns -1 if the layout row is never saved. A later
	 * failure still returns the new id, with only the stages already saved present.
	 */
	public static long cloneLayout(Long srcUserId, Long dstnUserId) {
		long newLayoutId = -1;
		try {
			DataObject definedDataObject = getLayoutDataObject(srcUserId, getLayoutName(srcUserId));
			DataObject clonedDataobject = CommonUtil.getPersistence().constructDataObject();

			String[] tableNames = { "ADSLayout", "ADSLayoutTabs", "ADSLayoutContainers", "ADSLayoutLHS", "ADSLayoutRHS",
					"ADSTabVsContainer", "ADSContainerVsMenu", "ADSContainerVsType", "ADSContainerVsDuration",
					"ADSContainerVsComponent", "ADSModuleVsComponent", "ADSLayoutModules" };
			// Maps each old container id, as a string, to the new tab id it is linked to. This map
			// is passed to cloneWidgets.
			JSONObject newTabsCons = new JSONObject();
			Row r = definedDataObject.getFirstRow("ADSLayout");
			// The fetched source row is changed in place and then copied without LAYOUT_ID, so the
			// add assigns a new key instead of reusing the source's.
			r.set("USER_ID", dstnUserId);
			r.set("LAYOUT_NAME", "LAYOUT_" + String.valueOf(dstnUserId));
			r = copyRow(r, "ADSLayout", new String[] { "LAYOUT_ID" });
			clonedDataobject.addRow(r);
			CommonUtil.getPersistence().add(clonedDataobject);
			// A new data object per add limits each save to the rows gathered since the previous
			// one.
			clonedDataobject = CommonUtil.getPersistence().constructDataObject();
			long layoutId = (Long) r.get("LAYOUT_ID");
			newLayoutId = layoutId;
			long pId = 1;
			Iterator<?> it = definedDataObject.getRows("ADSLayoutTabs");
			while (it.hasNext()) {
				r = (Row) it.next();
				r.set("LAYOUT_ID", layoutId);
				long oldTabId = (Long) r.get("TAB_ID");
				// TAB_ID is excluded so that the new tab gets its own generated id, which is read
				// back below.
				r = copyRow(r, "ADSLayoutTabs", new String[] { "TAB_ID" });
				clonedDataobject.addRow(r);
				CommonUtil.getPersistence().add(clonedDataobject);
				clonedDataobject = CommonUtil.getPersistence().constructDataObject();
				long tabId = (Long) r.get("TAB_ID");

				// Adding tab to LHS
				pId = Long.parseLong(TabsHandler.getLHSTabDetails(oldTabId, "PRIORITY_ID"));
				r = new Row("ADSLayoutLHS");
				r.set("LAYOUT_ID", layoutId);
				r.set("TAB_ID", tabId);
				r.set("PRIORITY_ID", pId);
				// This LHS row and the container links below stay in clonedDataobject. They are
				// saved with the next tab's add, or with the final add for the last tab.
				clonedDataobject.addRow(r);

				// Copy containers of that tab
				Criteria c = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), Long.valueOf(oldTabId), 0);
				Iterator<?> it2 = definedDataObject.getRows("ADSTabVsContainer", c);
				while (it2.hasNext()) {
					Row old_row = (Row) it2.next();
					r = new Row("ADSTabVsContainer");
					r.set("CONTAINER_ID", old_row.get("CONTAINER_ID"));
					r.set("TAB_ID", tabId);
					r.set("PRIORITY_ID", old_row.get("PRIORITY_ID"));
					clonedDataobject.addRow(r);
					// If a container is linked to several tabs, only the last tab id seen is kept.
					newTabsCons.put(String.valueOf((Long) old_row.get("CONTAINER_ID")), tabId);
				}
			}
			clonedDataobject = WidgetOptions.cloneWidgets(layoutId, definedDataObject, clonedDataobject, newTabsCons);
			CommonUtil.getPersistence().add(clonedDataobject);
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return newLayoutId;
	}

	// Copies a row into a new row of the given table, skipping the excluded columns
	public static Row copyRow(Row srcRow, String tableName, String[] excludeCols) {
		Row dstnRow = new Row(tableName);
		List<String> columns = srcRow.getColumns();
		for (String col: columns) {
			// Excluding a key column leaves it unset, which is how callers get freshly generated
			// ids on add.
			if (!Arrays.asList(excludeCols).contains(col)){
				dstnRow.set(col, srcRow.get(col));
			}
		}
		return dstnRow;
	}

	/*
	 * Returns the layout name of the specified user id, or null if the user has
	 * no layout.
	 */

	public static String getLayoutName(long userId) {
		String layoutName = null;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), Long.valueOf(userId), 0);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSLayout", c);
			if (!dataobject.isEmpty()) {
				// If the user owns several layouts, the first row returned decides the name.
				Row r = dataobject.getFirstRow("ADSLayout");
				layoutName = String.valueOf(r.get("LAYOUT_NAME"));
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return layoutName;
	}

	/**
	 * Returns the LAYOUT_ID of the user's first ADSLayout row, or -1 when the user has none or the
	 * read fails.
	 */
	public static Long getLayoutId(long userId) {
		long layoutId = -1;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), Long.valueOf(userId), 0);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSLayout", c);
			if (!dataobject.isEmpty()) {
				Row r = dataobject.getFirstRow("ADSLayout");
				layoutId = (Long) r.get("LAYOUT_ID");
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return layoutId;
	}

	/**
	 * Same lookup for the current authenticated user. Returns -1 if the credential cannot be read.
	 */
	public static Long getLoginUserLayoutId() {
		long layoutId = -1;
		try {
			Credential userCredential = AuthUtil.getUserCredential();
			long userId = userCredential.getUserId();
			layoutId = CustomizationHandler.getLayoutId(userId);
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return layoutId;
	}

	/**
	 * Without CONTAINER_ID, the model creates a widget: a placeholder ADSModuleVsComponent row,
	 * then an ADSLayoutContainers row on the user's layout. The generated ids are written back
	 * into dataModel before the tab, duration and menu handlers run. With CONTAINER_ID, the
	 * container is renamed and its first two duration rows are updated. dataModel is changed in
	 * place, and errors are only logged.
	 */
	public static void setLayoutContainers(JSONObject dataModel) {
		try {
			if (!dataModel.has("CONTAINER_ID")) {
				out.log(Level.INFO, "Adding widget - " + dataModel);

				// Map to Module as placeholder
				if (!dataModel.has("MODULE_TABLE_NAME")) {
					dataModel.put("MODULE_TABLE_NAME", "MODULE_TABLE_NAME");
				}
				if (!dataModel.has("CRITERIA_COLUMN")) {
					dataModel.put("CRITERIA_COLUMN", "CRITERIA_COLUMN");
				}
				if (!dataModel.has("REQUIRED_COLUMN")) {
					dataModel.put("REQUIRED_COLUMN", "REQUIRED_COLUMN");
				}
				DataObject dO = CommonUtil.getPersistence().get("ADSModuleVsComponent", (Criteria) null);
				Row row = new Row("ADSModuleVsComponent");
				row.set("COMPONENT_NAME", dataModel.getString("COMPONENT_ID"));
				row.set("COMPONENT_DISPLAY_NAME", dataModel.getString("CONTAINER_NAME"));
				row.set("MODULE_ID", dataModel.getLong("MODULE_ID"));
				row.set("MODULE_TABLE_NAME", dataModel.getString("MODULE_TABLE_NAME"));
				row.set("CRITERIA_COLUMN", dataModel.getString("CRITERIA_COLUMN"));
				row.set("REQUIRED_COLUMN", dataModel.getString("REQUIRED_COLUMN"));
				row.set("MODULE_PLACEHOLDER", 1L);
				dO.addRow(row);
				CommonUtil.getPersistence().update(dO);
				// The generated COMPONENT_ID replaces the incoming COMPONENT_ID, which was stored
				// above as COMPONENT_NAME.
				dataModel.put("COMPONENT_ID", String.valueOf((Long) row.get("COMPONENT_ID")));
				dO = CommonUtil.getPersistence().get("ADSLayoutContainers", (Criteria) null);
				String layoutName = dataModel.has("LAYOUT_NAME") ? dataModel.getString("LAYOUT_NAME") : null;
				// The layout is resolved by user and optional name. Its LAYOUT_ID must be present,
				// or getLong throws.
				JSONObject layout = new Layout().getDataModel(dataModel.getLong("USER_ID"), layoutName);
				row = new Row("ADSLayoutContainers");
				row.set("LAYOUT_ID", layout.getLong("LAYOUT_ID"));
				row.set("CONTAINER_NAME", dataModel.getString("CONTAINER_NAME"));
				if (dataModel.has("WIDTH")) {
					row.set("WIDTH", dataModel.getString("WIDTH"));
				}
				dO.addRow(row);
				CommonUtil.getPersistence().update(dO);
				Long conId = (Long) row.get("CONTAINER_ID");
				// The handlers below receive the model with the generated CONTAINER_ID and
				// COMPONENT_ID already set.
				dataModel.put("CONTAINER_ID", conId);
				TabsHandler.setNewTabComponent(dataModel);
				WidgetOptions.setDuration(dataModel);
				TabsHandler.setTabContainer(dataModel);
				WidgetOptions.setMenu(dataModel);
			} else {
				out.log(Level.INFO, "Updating widget - " + dataModel);
				Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), Long.valueOf(dataModel.getLong("CONTAINER_ID")), 0);
				DataObject dO = CommonUtil.getPersistence().get("ADSLayoutContainers", c);
				Row row = dO.getFirstRow("ADSLayoutContainers");
				row.set("CONTAINER_NAME", dataModel.get("CONTAINER_NAME"));
				dO.updateRow(row);
				CommonUtil.getPersistence().update(dO);
				Criteria crit = new Criteria(Column.getColumn("ADSContainerVsDuration", "CONTAINER_ID"), Long.valueOf(dataModel.getLong("CONTAINER_ID")), 0);
				DataObject dataObj = CommonUtil.getPersistence().get("ADSContainerVsDuration", crit);
				// The rows are taken in returned order: the first gets FIRST_GRAPH_DURATION and
				// the second gets SECOND_GRAPH_DURATION. With fewer than two rows, next() throws
				// after the new name has already been saved, so no durations are updated.
				Iterator iterator = dataObj.getRows("ADSContainerVsDuration");
				Row r = (Row) iterator.next();
				r.set("DURATION", dataModel.get("FIRST_GRAPH_DURATION"));
				dataObj.updateRow(r);
				Row rw = (Row) iterator.next();
				rw.set("DURATION", dataModel.get("SECOND_GRAPH_DURATION"));
				dataObj.updateRow(rw);
				CommonUtil.getPersistence().update(dataObj);
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}
}
