/*
 * Static helpers that read and write dashboard widget containers across persistence tables:
 * ADSLayoutContainers holds each container's name and size, ADSTabVsContainer places containers on
 * a tab, ADSLayoutRHS places them in a layout's right-hand area, and ADSContainerVsComponent links
 * a container to a component. The add methods first check a widget limit through a pluggable
 * adapter inside a class-level lock. They then find or create the container and append a placement
 * whose priority is one above the current maximum. Most methods catch and log exceptions,
 * returning a default such as -1, null, an empty string or an empty JSON object instead of
 * throwing.
 */
package com.calvodex.ads.fw.common.layout.customization;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.layout.Container;
import com.calvodex.ads.fw.common.layout.ContainerOptions;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.layout.EmbedDashboardUtils;
import com.calvodex.ads.fw.common.layout.LayoutAdapter;
import com.calvodex.ads.fw.common.layout.LayoutConstants;
import com.calvodex.ads.fw.common.layout.TabContainers;
import com.calvodex.ads.fw.common.layout.WidgetEditHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetsHandler implements LayoutConstants {

	private static final Logger LOGGER = Logger.getLogger(WidgetsHandler.class.getName());
	
	/**
	 * Builds a JSON map keyed by each placement key of the tab. Each value is the placement JSON
	 * merged with the container's general fields, plus a CONTAINER_OPTIONS object that includes
	 * hidden options. If an error occurs midway, the entries already added are still returned.
	 */
	public static JSONObject getContainerDetails(Long tabId) {
		JSONObject containerDetails = new JSONObject();
		try {
			TabContainers tabContainersObj = new TabContainers();
			Container conObj = new Container();
			ContainerOptions conOptObj = new ContainerOptions();
			JSONObject tabContainers = tabContainersObj.getDataModel(tabId);
			Iterator<?> keys = tabContainers.keys();
			while (keys.hasNext()) {
				String pId = (String) keys.next();
				JSONObject tabConDetails = tabContainers.getJSONObject(pId);
				Long conId = tabConDetails.getLong("CONTAINER_ID");
				JSONObject conGeneralDetails = conObj.getDataModel(conId);
				Iterator<?> conKeys = conGeneralDetails.keys();
				while (conKeys.hasNext()) {
					String key = (String) conKeys.next();
					// Container fields are copied over the placement fields, so a key present in
					// both ends up with the container's value.
					tabConDetails.put(key, conGeneralDetails.get(key));
				}
				JSONObject conOptDetails = conOptObj.getDataModelWithHiddenOptions(conId);
				tabConDetails.put("CONTAINER_OPTIONS", conOptDetails);
				containerDetails.put(pId, tabConDetails);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at WidgetsHandler : ", e);
		}
		return containerDetails;
	}
	
	/**
	 * Returns null both when no container has this id and when the lookup fails, so callers cannot
	 * tell the two cases apart.
	 */
	public static String getContainerName(Long containerId) {
		try {
			Criteria criteria=new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSLayoutContainers", criteria);
			return dataObject.isEmpty() ? null : (String) dataObject.getRow("ADSLayoutContainers").get("CONTAINER_NAME");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getContainerName" , e);
			return null;
		}
	}

	/**
	 * Delegates unchanged to setContainersSizeAndOrder.
	 */
	public static void setContainersPriority(long layoutId, long tabId, JSONArray containerDetails, boolean isLHS) {
		setContainersSizeAndOrder(layoutId, tabId, containerDetails, isLHS);
	}

	/**
	 * Left-hand placements are matched by TAB_ID in ADSTabVsContainer, and right-hand ones by
	 * LAYOUT_ID in ADSLayoutRHS. Each array entry is read, changed and saved on its own. An
	 * exception therefore stops the remaining entries, while the ones already saved stay saved.
	 */
	public static void setContainersSizeAndOrder(long layoutId, long tabId, JSONArray containerDetails, boolean isLHS) {
		try {
			String tableName = "ADSTabVsContainer";

			if (!isLHS) {
				tableName = "ADSLayoutRHS";
			}

			for (int i = 0; i < containerDetails.length(); i++) {
				JSONObject container = containerDetails.getJSONObject(i);
				Criteria c = new Criteria(Column.getColumn(tableName, "CONTAINER_ID"), container.getLong("CONTAINER_ID"), QueryConstants.EQUAL);

				if (isLHS) {
					c = c.and(new Criteria(Column.getColumn(tableName, "TAB_ID"), tabId, QueryConstants.EQUAL));
				} else {
					c = c.and(new Criteria(Column.getColumn(tableName, "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
				}
				// Loads the placement row together with its ADSLayoutContainers row, so width and
				// height can be changed in the same update call.
				DataObject dataobject = CommonUtil.getPersistence().get(Arrays.asList(new String[] { tableName, "ADSLayoutContainers" }), c);
				Row r = dataobject.getFirstRow(tableName);
				// PRIORITY_ID keeps its stored value when the entry omits it, but the coordinates
				// fall back to 0. For example, {"CONTAINER_ID":5,"PRIORITY_ID":2} stores priority
				// 2 with X 0 and Y 0.
				r.set("PRIORITY_ID", container.optLong("PRIORITY_ID", (Long) r.get("PRIORITY_ID")));
				r.set("X_COORDINATE", container.optLong("X_COORDINATE"));
				r.set("Y_COORDINATE", container.optLong("Y_COORDINATE"));
				dataobject.updateRow(r);
				// Only tab placements carry a size change; right-hand placements leave WIDTH and
				// HEIGHT untouched.
				if (isLHS && dataobject.containsTable("ADSLayoutContainers")) {
					// Picks the container row that joins to this placement row, rather than the
					// first container row in the object.
					Row containerRow = dataobject.getRow("ADSLayoutContainers", r);
					containerRow.set("WIDTH", container.optLong("WIDTH", (Long) containerRow.get("WIDTH")));
					containerRow.set("HEIGHT", container.optLong("HEIGHT", (Long) containerRow.get("HEIGHT")));
					dataobject.updateRow(containerRow);
				}
				CommonUtil.getPersistence().update(dataobject);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at WidgetsHandler : ", e);
		}
	}

	/**
	 * The criteria include LAYOUT_ID, so only a container belonging to the given layout is
	 * renamed.
	 */
	public static void editContainerName(long layoutId, long conId, String conName)    {
		try {
			String tableName = "ADSLayoutContainers";
			Criteria c = new Criteria(Column.getColumn(tableName, "CONTAINER_ID"), conId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn(tableName, "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
			DataObject dataobject = CommonUtil.getPersistence().get(tableName, c);
			Row r = dataobject.getFirstRow(tableName);
			String oldContainerName = (String) r.get("CONTAINER_NAME");
			// An unchanged name skips the write entirely. A new name also sets
			// IS_TRANSLATION_NEEDED to false, so the stored text is marked as not needing
			// translation.
			if (!oldContainerName.equals(conName)) {
				r.set("CONTAINER_NAME", conName);
				r.set("IS_TRANSLATION_NEEDED", false);
				dataobject.updateRow(r);
				CommonUtil.getPersistence().update(dataobject);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at WidgetsHandler : ", e);
		}
	}

	public static void updateComponent(JSONObject updateWidgetParams, JSONObject durations) {
		// Chooses the edit handler by MODULE_ID, which becomes 0 when the key is missing.
		WidgetEditHandler.getInstance(updateWidgetParams.optLong("MODULE_ID")).updateComponent(updateWidgetParams, durations);
	}

	/**
	 * Throws status 10000 when the adapter reports that the tab cannot take another widget.
	 * Otherwise it finds the container in this layout that already holds component comId and
	 * appends a tab placement for it. It returns that container id, or -1 when no container holds
	 * the component.
	 */
	public static long addComponent(long layoutId, long tabId, long comId, long conSize, JSONObject durations) throws Exception {
		long conId = -1;
		// The lock serializes the limit checks made by this method and by addContainer.
		synchronized (WidgetsHandler.class) {
			LayoutCustomizationAdapter adapterImpl = (LayoutCustomizationAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_CUSTOMIZATION_ADAPTER");
			if (!adapterImpl.canAddWidget(tabId)) {
				throw BaseStatusCode.getBaseStatusCode(10000, "ads.statuscode.displaytext.widgets.limit.exceed");
			}
		}

		try {
			ArrayList<String> tablesList = new ArrayList<String>();
			tablesList.add("ADSLayoutContainers");
			tablesList.add("ADSContainerVsComponent");
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);
			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"), comId, QueryConstants.EQUAL));
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
			DataObject dataobject = CommonUtil.getPersistence().get(query);
			Row r;
			if (!dataobject.isEmpty()) {
				r = dataobject.getFirstRow("ADSContainerVsComponent");
				conId = (long) r.get("CONTAINER_ID");
			}

			// The placement goes last on the tab: if the tab's highest PRIORITY_ID is 3, the new
			// row gets 4.
			long priority = CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID", String.valueOf(tabId)) + 1;
			dataobject = CommonUtil.getPersistence().constructDataObject();
			r = new Row("ADSTabVsContainer");
			r.set("TAB_ID", tabId);
			r.set("CONTAINER_ID", conId);
			r.set("PRIORITY_ID", priority);
			dataobject.addRow(r);
			CommonUtil.getPersistence().add(dataobject);
			// durations must hold String arrays under VALID and INVALID. They are applied only
			// after the placement has been saved, so a bad cast is logged while the placement
			// stays stored.
			String compDurations[] = (String[]) durations.get("VALID");
			String invalidDurations[] = (String[]) durations.get("INVALID");

			WidgetOptions.setDurations(compDurations, invalidDurations);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in adding component method - addComponent");
		}
		return conId;
	}

	/**
	 * If the component's container in this layout is not customizable, the existing container is
	 * reused and only a tab placement is added. If no container exists, or the found one is
	 * customizable, a new container is created with its component link, chart type, default menus
	 * and placement. It returns the container id, or null on error.
	 */
	public static Long addContainer(JSONObject addWidgetParams) throws Exception {
		Long conId = null;
		synchronized (WidgetsHandler.class) {
			LayoutCustomizationAdapter adapterImpl = (LayoutCustomizationAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_CUSTOMIZATION_ADAPTER");
			// This call sits outside the try block, so a missing or non-numeric TAB_ID throws
			// NumberFormatException to the caller.
			if (!adapterImpl.canAddWidget(Long.parseLong(addWidgetParams.optString("TAB_ID", null)))) {
				throw BaseStatusCode.getBaseStatusCode(10000, "ads.statuscode.displaytext.widgets.limit.exceed");
			}
		}

		try {
			ArrayList<String> tablesList = new ArrayList<String>();
			tablesList.add("ADSLayoutContainers");
			tablesList.add("ADSContainerVsComponent");
			tablesList.add("ADSContainerVsType");
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);
			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), Long.parseLong(addWidgetParams.optString("LAYOUT_ID", null)), QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"), Long.parseLong(addWidgetParams.optString("COMPONENT_ID", null)), QueryConstants.EQUAL));
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
			DataObject dataobject = CommonUtil.getPersistence().get(query);
			Row row;
			boolean isCustomizable = false;
			if (!dataobject.isEmpty()) {
				// Only the first matching container row decides between reuse and creation.
				row = dataobject.getRow("ADSLayoutContainers");
				conId = (Long) row.get("CONTAINER_ID");
				isCustomizable = (boolean) row.get("IS_CUSTOMIZABLE");
				if (!isCustomizable) {
					Long tabId = Long.parseLong(addWidgetParams.optString("TAB_ID", null));
					long priority = CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID", String.valueOf(tabId)) + 1;
					// Replacing dataobject with the new placement object leaves it non-empty.
					// Together with isCustomizable being false, this makes the creation branch
					// below skip.
					dataobject = CommonUtil.getPersistence().constructDataObject();
					Row r = new Row("ADSTabVsContainer");
					r.set("TAB_ID", tabId);
					r.set("CONTAINER_ID", conId);
					r.set("PRIORITY_ID", priority);
					r.set("X_COORDINATE", Long.parseLong(addWidgetParams.optString("X_COORDINATE", null)));
					r.set("Y_COORDINATE", Long.parseLong(addWidgetParams.optString("Y_COORDINATE", null)));
					dataobject.addRow(r);
					CommonUtil.getPersistence().add(dataobject);
				}
			}

			// Runs when nothing matched or when the match is customizable, so each add of a
			// customizable widget gets its own container.
			if (dataobject.isEmpty() || isCustomizable) {
				dataobject = CommonUtil.getPersistence().constructDataObject();
				Row containerRow = new Row("ADSLayoutContainers");
				Row containerVsComponent = new Row("ADSContainerVsComponent");
				Row containerVsType = new Row("ADSContainerVsType");
				containerRow.set("LAYOUT_ID", addWidgetParams.getLong("LAYOUT_ID"));
				containerRow.set("CONTAINER_NAME", addWidgetParams.get("CONTAINER_NAME"));
				containerRow.set("WIDTH", addWidgetParams.getLong("WIDTH"));
				containerRow.set("HEIGHT", addWidgetParams.getLong("HEIGHT"));
				containerRow.set("IS_CUSTOMIZABLE", true);
				containerRow.set("IS_TRANSLATION_NEEDED", false);
				containerRow.set("IS_DEFAULT", false);
				containerRow.set("SHOW_HEADER", true);
				dataobject.addRow(containerRow);

				containerVsComponent.set("COMPONENT_ID", addWidgetParams.getLong("COMPONENT_ID"));
				// Links the child rows through the new container row's CONTAINER_ID value before
				// anything is stored. This lets every row be written by the single add call below.
				containerVsComponent.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
				containerVsComponent.set("MODULE_ID", addWidgetParams.getLong("MODULE_ID"));
				dataobject.addRow(containerVsComponent);

				containerVsType.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
				containerVsType.set("TYPE", addWidgetParams.get("GRAPH_TYPE"));
				containerVsType.set("CHART_COLOR", addWidgetParams.get("COLOR"));
				dataobject.addRow(containerVsType);

				// Each menu flagged IS_DEFAULT is attached to the new container with its own
				// PRIORITY_ID. A menu is attached only if the layout adapter reports it as
				// available by name.
				Iterator<?> defaultMenuRows = CommonUtil.getPersistence().get("ADSMenu", new Criteria(Column.getColumn("ADSMenu", "IS_DEFAULT"), true, QueryConstants.EQUAL)).getRows("ADSMenu");
				while (defaultMenuRows.hasNext()) {
					Row containerVsMenu = new Row("ADSContainerVsMenu");
					Row defaultMenuRow = (Row) defaultMenuRows.next();
					LayoutAdapter adapterImpl1 = (LayoutAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL_CLASS");
					if (adapterImpl1.isMenuAvailable((String) defaultMenuRow.get("NAME"))) {
						containerVsMenu.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
						containerVsMenu.set("MENU_ID", defaultMenuRow.get("MENU_ID"));
						containerVsMenu.set("PRIORITY_ID", defaultMenuRow.get("PRIORITY_ID"));
						dataobject.addRow(containerVsMenu);
					}
				}

				Long tabId = Long.parseLong(addWidgetParams.optString("TAB_ID", null));
				// Computed before the add, so the new placement lands one above the tab's current
				// maximum priority.
				long priority = CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID", String.valueOf(tabId)) + 1;
				Row tabVsContainer = new Row("ADSTabVsContainer");
				tabVsContainer.set("TAB_ID", tabId);
				tabVsContainer.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
				tabVsContainer.set("PRIORITY_ID", priority);
				tabVsContainer.set("X_COORDINATE", Long.parseLong(addWidgetParams.optString("X_COORDINATE", null)));
				tabVsContainer.set("Y_COORDINATE", Long.parseLong(addWidgetParams.optString("Y_COORDINATE", null)));
				dataobject.addRow(tabVsContainer);
				CommonUtil.getPersistence().add(dataobject);


				// Reads CONTAINER_ID back from the object after it has been stored, which is the
				// id the method returns.
				conId = (Long) dataobject.getFirstValue("ADSLayoutContainers", "CONTAINER_ID");
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured in addcontainer ", e);
		}
		return conId;
	}

	/**
	 * Looks up the container for component comId without a layout filter, then appends an
	 * ADSLayoutRHS row to layoutId at the layout's maximum priority plus one. It returns -1 when
	 * no container holds the component.
	 */
	public static long addComponentToRHS(long layoutId, long comId, long conSize) {
		long conId = -1;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"), comId, QueryConstants.EQUAL);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSContainerVsComponent", c);
			Row r;
			if (!dataobject.isEmpty()) {
				r = dataobject.getFirstRow("ADSContainerVsComponent");
				conId = (long) r.get("CONTAINER_ID");
			}

			long priority = CustomizationHandler.getMaxPriorityId("ADSLayoutRHS", "LAYOUT_ID", String.valueOf(layoutId)) + 1;
			dataobject = CommonUtil.getPersistence().constructDataObject();
			r = new Row("ADSLayoutRHS");
			r.set("LAYOUT_ID", layoutId);
			r.set("CONTAINER_ID", conId);
			r.set("PRIORITY_ID", priority);
			dataobject.addRow(r);
			CommonUtil.getPersistence().add(dataobject);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in adding component to RHS method - addComponentToRHS");
		}
		return conId;
	}

	/**
	 * Removes only the placement row, from ADSLayoutRHS or ADSTabVsContainer, and not the
	 * container itself. A null isRHS fails on unboxing before the try block and throws to the
	 * caller.
	 */
	public static void removeComponent(Long layoutId, Long tabId, Long containerId, Boolean isRHS) {

		String tableName = "ADSLayoutContainers";
		if (isRHS) {
			tableName = "ADSLayoutRHS";
		} else {
			tableName = "ADSTabVsContainer";
		}
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
			if (!isRHS) {
				c = c.and(new Criteria(Column.getColumn(tableName, "TAB_ID"), tabId, QueryConstants.EQUAL));
			} else {
				c = c.and(new Criteria(Column.getColumn(tableName, "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
			}
			// The delete is scoped by both the container id and the tab or layout id, so the same
			// container placed elsewhere keeps its other placements.
			CommonUtil.getPersistence().delete(c);
			if (!isRHS) {
				// Only tab placements also have their embed-widget entry removed.
				EmbedDashboardUtils.removeEmbedWidget(tabId, containerId);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at WidgetsHandler : ", e);
		}
	}

	/**
	 * Joins the container to its component and module rows and returns localized component and
	 * module names plus COMPONENT_ID. The result is an empty object when there is no match; after
	 * a failure it holds only the keys put before the error.
	 */
	public static JSONObject getComponentDetails(long containerId) {
		JSONObject reqVal = new JSONObject();
		try {
			ADSResourceBundle i18n = I18N.getInstance().getBundle();
			ArrayList<String> tablesList = new ArrayList<String>();
			tablesList.add("ADSContainerVsComponent");
			tablesList.add("ADSModuleVsComponent");
			tablesList.add("ADSLayoutModules");
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);
			Criteria c = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
			DataObject dataobject = CommonUtil.getPersistence().get(query);
			Row r;
			if (!dataobject.isEmpty()) {
				r = dataobject.getFirstRow("ADSModuleVsComponent");
				String cName = (String) r.get("COMPONENT_NAME");
				String cDName = (String) r.get("COMPONENT_DISPLAY_NAME");
				reqVal.put("COMPONENT_NAME", i18n.getString(cName));
				reqVal.put("COMPONENT_DISPLAY_NAME", i18n.getString(cDName));

				r = dataobject.getFirstRow("ADSContainerVsComponent");
				reqVal.put("COMPONENT_ID", (long) r.get("COMPONENT_ID"));

				r = dataobject.getFirstRow("ADSLayoutModules");
				reqVal.put("MODULE_DISPLAY_NAME", i18n.getString((String) r.get("DISPLAY_NAME")));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in getting component details method - getComponentDetails");
		}
		return reqVal;
	}

	/**
	 * Looks up moduleTable for a row whose critCol equals criteria and returns that row's reqCol
	 * value as a string. When no row matches or the query fails, it returns the input criteria
	 * unchanged. A null reqCol value comes back as the string "null".
	 */
	public static String getComponentId(String moduleTable, String critCol, String reqCol, String criteria) {
		String compID = criteria;
		try {
			Criteria c = new Criteria(Column.getColumn(moduleTable, critCol), criteria, QueryConstants.EQUAL);
			DataObject dataobject = CommonUtil.getPersistence().get(moduleTable, c);
			Row r;
			if(!dataobject.isEmpty())
			{
				r= dataobject.getFirstRow(moduleTable);
				compID= String.valueOf(r.get(reqCol));
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error in getting component id method - getComponentId - generic");
		}
		return compID;
	}


	/**
	 * Uses the component's metadata row to choose the table, the lookup column and the result
	 * column, with COMPONENT_NAME as the lookup value. It returns null when the container has no
	 * component. Otherwise it returns the generic lookup's result, which may be the component name
	 * itself when nothing matches.
	 */
	public static String getComponentId(Long containerId) {
		String compID = null;
		try {
			ArrayList<String> tablesList = new ArrayList<String>();
			tablesList.add("ADSContainerVsComponent");
			tablesList.add("ADSModuleVsComponent");
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);
			Criteria c = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
			DataObject dataobject = CommonUtil.getPersistence().get(query);
			Row r;
			if (!dataobject.isEmpty()) {
				r = dataobject.getFirstRow("ADSModuleVsComponent");
				String moduleTable = (String) r.get("MODULE_TABLE_NAME");
				String critCol = (String) r.get("CRITERIA_COLUMN");
				String reqCol = (String) r.get("REQUIRED_COLUMN");
				String criteria = (String) r.get("COMPONENT_NAME");
				compID = getComponentId(moduleTable, critCol, reqCol, criteria);
			}
		} catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error in getting component id method - getComponentId");
		}
		return compID;
	}

	/**
	 * Unlike getComponentId, this returns the raw COMPONENT_ID from the link table without any
	 * module lookup, or null when the container has none.
	 */
	public static String getComponentIdForConId(Long containerId) {
		String compID = null;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSContainerVsComponent", c);
			Row r;
			if (!dataobject.isEmpty()) {
				r = dataobject.getFirstRow("ADSContainerVsComponent");
				compID = String.valueOf((long) r.get("COMPONENT_ID"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in getting component id  for a container method - getComponentIdForConId");
		}
		return compID;
	}

	/**
	 * attrName must name a column holding a long. A missing container, a null value or another
	 * column type all end in -1.
	 */
	public static long getContainerAttribute(long containerId, String attrName) {
		long size = -1;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutContainers", c);
			Row r;
			if(!dataobject.isEmpty())
			{
				r= dataobject.getFirstRow("ADSLayoutContainers");
				size = (long) r.get(attrName);
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error in getting container attribute method - getContainerAttribute");
		}
		return size;
	}

	/**
	 * Returns "" when no container matches or the value is not a String. A null column value is
	 * returned as null.
	 */
	public static String getContainerDetails(long containerId, String attrName) {
		String value = "";
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutContainers", c);
			Row r;
			if(!dataobject.isEmpty()) {
				r= dataobject.getFirstRow("ADSLayoutContainers");
				value = (String) r.get(attrName);
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error in getting container details method - getContainerDetails");
		}
		return value;
	}

	/**
	 * Deletes the ADSLayoutContainers row itself by id, whereas the four-argument overload deletes
	 * only a tab or right-hand placement.
	 */
	public static void removeComponent(Long containerId) {
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId,QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(crit);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at WidgetsHandler : ", e);
		}
	}
}
