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

public class WidgetsHandler implements LayoutConstants
{

	private static Logger logger = Logger.getLogger("ADSLayoutLogger");

	/**
	 * Method to get the details of the container for the tab.
	 * 
	 * @param tabId
	 *            Tab id for which the details needs to be fetched.
	 * @return JSONObject having the details of containers.
	 * 
	 */

	public static JSONObject getContainerDetails(Long tabId)
	{
		// Keyed by the same ids that TabContainers returns; each entry merges the container's own
		// fields and its options, hidden ones included. A container field with the same name
		// overwrites the placement field.
		JSONObject containerDetails = new JSONObject();

		try
		{
			TabContainers tabContainersObj = new TabContainers();
			Container conObj = new Container();
			ContainerOptions conOptObj = new ContainerOptions();

			JSONObject tabContainers = tabContainersObj.getDataModel(tabId);

			for (Iterator<?> keys = tabContainers.keys(); keys.hasNext();)
			{
				String pId = (String) keys.next();
				JSONObject tabConDetails = tabContainers.getJSONObject(pId);

				Long conId = tabConDetails.getLong("CONTAINER_ID");

				JSONObject conGeneralDetails = conObj.getDataModel(conId);

				for (Iterator<?> conKeys = conGeneralDetails.keys(); conKeys.hasNext();)
				{
					String key = (String) conKeys.next();
					tabConDetails.put(key, conGeneralDetails.get(key));
				}
				JSONObject conOptDetails = conOptObj.getDataModelWithHiddenOptions(conId);

				tabConDetails.put("CONTAINER_OPTIONS", conOptDetails);

				containerDetails.put(pId, tabConDetails);
			}
		}
		catch (Exception e)
		{
			// A failure partway returns the containers gathered so far, not an error.
			logger.log(Level.INFO, " ", e);
		}

		return containerDetails;
	}

	/**
	 * Method to get a container name
	 * 
	 * @param containerId id of the required container
	 * @return string container name
	 * 
	 */

	public static String getContainerName(Long containerId)
	{

		String containerName;

		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSLayoutContainers", criteria);
			// Returns null both for an unknown container and for a failed query.
			containerName = dataObject.isEmpty() ? null:(String) (dataObject.getRow("ADSLayoutContainers").get("CONTAINER_NAME"));
			return containerName;
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception while getContainerName", e);
			return null;
		}

	}

	/**
	 * Method to set the priority and order when drag and drop is done.
	 * 
	 * @param layoutId
	 *            Layout id for which the priorities are set.
	 * @param containerDetails
	 *            JSONArray having the information of containers to update.
	 * @param isLHS
	 *            Flag to update whether LHS or RHS.
	 * 
	 */

	public static void setContainersPriority(long layoutId, long tabId, JSONArray containerDetails, boolean isLHS)
	{

		setContainersSizeAndOrder(layoutId, tabId, containerDetails, isLHS);
	}

	/**
	 * Method to set the size and priority of the containers when drag/drop/resize/show hide is done.
	 * 
	 * @param layoutId
	 *            Layout id for which the priorities are set.
	 * @param containerDetails
	 *            JSONArray having the information of containers to update.
	 * @param isLHS
	 *            Flag to update whether LHS or RHS.
	 * 
	 */
	public static void setContainersSizeAndOrder(long layoutId, long tabId, JSONArray containerDetails, boolean isLHS)
	{
		try
		{
			String tableName = "ADSTabVsContainer";

			// LHS placement rows are keyed by tab, RHS rows by layout, so the table and the second
			// criteria column switch together.
			if (!isLHS)
			{
				tableName = "ADSLayoutRHS";
			}

			for (int i = 0; i < containerDetails.length(); i++)
			{
				JSONObject container = containerDetails.getJSONObject(i);

				Criteria c = new Criteria(Column.getColumn(tableName, "CONTAINER_ID"), container.getLong("CONTAINER_ID"), QueryConstants.EQUAL);

				if (isLHS)
				{
					c = c.and(new Criteria(Column.getColumn(tableName, "TAB_ID"), tabId, QueryConstants.EQUAL));
				}
				else
				{
					c = c.and(new Criteria(Column.getColumn(tableName, "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
				}

				// Fetching the container table with the placement row lets the LHS branch update
				// size in the same persistence update.
				DataObject dataobject = CommonUtil.getPersistence().get(Arrays.asList(new String[] { tableName, "ADSLayoutContainers" }), c);
				// If no placement row matches, r is null and the entry fails; the exception ends
				// the loop, so later entries are not updated, while earlier ones stay saved.
				Row r = dataobject.getFirstRow(tableName);

				// PRIORITY_ID keeps its stored value when the entry omits it. The coordinates have
				// no such fallback: a missing X or Y is written as null.
				r.set("PRIORITY_ID", container.optLong("PRIORITY_ID", (long) r.get("PRIORITY_ID")));
				r.set("X_COORDINATE", container.opt("X_COORDINATE"));
				r.set("Y_COORDINATE", container.opt("Y_COORDINATE"));

				dataobject.updateRow(r);

				// Width and height are stored on the container and only change for LHS placements;
				// RHS entries update order and position only.
				if (isLHS && dataobject.containsTable("ADSLayoutContainers"))
				{
					Row containerRow = dataobject.getRow("ADSLayoutContainers", r);

					// A missing WIDTH or HEIGHT keeps the stored value.
					containerRow.set("WIDTH", container.optLong("WIDTH", (long) containerRow.get("WIDTH")));
					containerRow.set("HEIGHT", container.optLong("HEIGHT", (long) containerRow.get("HEIGHT")));

					dataobject.updateRow(containerRow);
				}

				CommonUtil.getPersistence().update(dataobject);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, " ", e);
		}
	}

	/**
	 * Method to edit a container name
	 * 
	 * @param layoutId
	 *            Layout id of the container.
	 * @param conId
	 *            Container Id whose name needs to be changed.
	 * @param conName
	 *            New name to be assigned.
	 * 
	 */

	public static void editContainerName(long layoutId, long conId, String conName)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), conId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));

			DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutContainers", c);
			Row r = dataobject.getFirstRow("ADSLayoutContainers");

			String oldContainerName = (String) r.get("CONTAINER_NAME");
			// Saving only on a real change means an unchanged name keeps its IS_TRANSLATION_NEEDED
			// value. A renamed container is marked as needing no translation, so the user's text
			// is shown as typed. A null stored name throws here and is only logged.
			if (!oldContainerName.equals(conName))
			{
				r.set("CONTAINER_NAME", conName);
				r.set("IS_TRANSLATION_NEEDED", false);
				dataobject.updateRow(r);
				CommonUtil.getPersistence().update(dataobject);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, " ", e);
		}
	}

	/**
	 * Method to update the component details.
	 * 
	 * @param updateWidgetParams
	 *            JSON object having the details to update the component with.
	 * 
	 * @param durations
	 * 			  Durations of the component
	 * 
	 */
	public static void updateComponent(JSONObject updateWidgetParams, JSONObject durations)
	{
		WidgetEditHandler editWidgetHandler = WidgetEditHandler.getInstance(updateWidgetParams.optLong("MODULE_ID"));
		editWidgetHandler.updateComponent(updateWidgetParams, durations);
	}

	/**
	 * Method to add the component to the LHS.
	 * 
	 * @param layoutId
	 *            Layout id of the required layout.
	 * 
	 * @param tabId
	 *            Tab id of the required tab.
	 * 
	 * @param comId
	 *            Component id of the component which needs to be added to the LHS.
	 * 
	 * @param conSize
	 *            Size of the container in which the component will be added.
	 * 
	 * @param durations
	 *            Available Durations of the component
	 * 
	 * @return long value denoting the ID of the container holding the component.
	 * @throws Exception
	 * 
	 */
	public static long addComponent(long layoutId, long tabId, long comId, long conSize, JSONObject durations) throws Exception
	{
		// Stays -1 when no container in the layout holds the component; the tab row below is then
		// written with CONTAINER_ID -1 and -1 is returned.
		long conId = -1;

		// The quota check runs under the class lock, but the insert below runs outside it, so two
		// concurrent adds can both pass the check before either row exists.
		synchronized (WidgetsHandler.class)
		{

			if (!((LayoutCustomizationAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_CUSTOMIZATION_ADAPTER")).canAddWidget(tabId))
			{
				throw BaseStatusCode.getBaseStatusCode(10000, "ads.statuscode.displaytext.widgets.limit.exceed");
			}
		}
		try
		{

			ArrayList<String> tablesList = new ArrayList<String>();
			tablesList.add("ADSLayoutContainers");
			tablesList.add("ADSContainerVsComponent");
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);

			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"), comId, QueryConstants.EQUAL));

			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
			DataObject dataobject = CommonUtil.getPersistence().get(query);

			if (!dataobject.isEmpty())
			{
				Row r = dataobject.getFirstRow("ADSContainerVsComponent");
				conId = (long) r.get("CONTAINER_ID");
			}

			// The new LHS entry goes after every existing entry on the tab: if the highest
			// PRIORITY_ID there is 4, this row gets 5.
			long priority = CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID", String.valueOf(tabId)) + 1;

			dataobject = CommonUtil.getPersistence().constructDataObject();

			Row r = new Row("ADSTabVsContainer");

			r.set("TAB_ID", tabId);
			r.set("CONTAINER_ID", conId);
			r.set("PRIORITY_ID", priority);

			dataobject.addRow(r);
			CommonUtil.getPersistence().add(dataobject);

			// The durations map must hold String arrays under VALID and INVALID; any other type
			// fails the cast and the exception is only logged.
			String[] compDurations = (String[]) durations.get("VALID");
			String[] invalidDurations = (String[]) durations.get("INVALID");
			WidgetOptions.setDurations(compDurations, invalidDurations);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Error in adding component method - addComponent");
		}

		return conId;
	}

	/**
	 * Method to add a component and its associate to the selected tab.
	 * 
	 * @param addWidgetParams
	 *            JSON object having the details of the component to be added.
	 * @throws Exception
	 * 
	 */
	public static Long addContainer(JSONObject addWidgetParams) throws Exception
	{
		// Stays null when the add fails; the quota exception is the only error the caller sees.
		Long conId = null;
		synchronized (WidgetsHandler.class)
		{
			// TAB_ID, LAYOUT_ID, COMPONENT_ID, X_COORDINATE and Y_COORDINATE are parsed with
			// Long.parseLong; a missing or non-numeric value throws. Here that escapes the method;
			// further down it is caught and null is returned.
			if (!((LayoutCustomizationAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_CUSTOMIZATION_ADAPTER")).canAddWidget(Long.parseLong(addWidgetParams.optString("TAB_ID", null))))
			{
				throw BaseStatusCode.getBaseStatusCode(10000, "ads.statuscode.displaytext.widgets.limit.exceed");
			}
		}
		try
		{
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

			boolean isCustomizable = false;
			if (!dataobject.isEmpty())
			{
				// With left joins several rows may match; only the first container row is used.
				Row row = dataobject.getRow("ADSLayoutContainers");
				conId = (long) row.get("CONTAINER_ID");
				isCustomizable = (boolean) row.get("IS_CUSTOMIZABLE");
				if (!isCustomizable)
				{
					// Non customizable components exists. Return the container id
					Long tabId = Long.parseLong(addWidgetParams.optString("TAB_ID", null));
					long priority = CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID", String.valueOf(tabId)) + 1;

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
			// A new container is built when no container exists for this component in the layout,
			// or when the one found is customizable, so each customizable add gets its own copy. A
			// non-customizable container is shared and only linked to the tab above.
			if (dataobject.isEmpty() || isCustomizable)
			{
				dataobject = CommonUtil.getPersistence().constructDataObject();

				Row containerRow = new Row("ADSLayoutContainers");
				Row containerVsComponent = new Row("ADSContainerVsComponent");
				Row containerVsType = new Row("ADSContainerVsType");

				containerRow.set("LAYOUT_ID", addWidgetParams.get("LAYOUT_ID"));
				containerRow.set("CONTAINER_NAME", addWidgetParams.get("CONTAINER_NAME"));
				containerRow.set("WIDTH", addWidgetParams.get("WIDTH"));
				containerRow.set("HEIGHT", addWidgetParams.get("HEIGHT"));
				containerRow.set("IS_CUSTOMIZABLE", true);
				containerRow.set("IS_TRANSLATION_NEEDED", false);
				containerRow.set("IS_DEFAULT", false);
				containerRow.set("SHOW_HEADER", true);// while adding it will be true.
				dataobject.addRow(containerRow);

				containerVsComponent.set("COMPONENT_ID", addWidgetParams.get("COMPONENT_ID"));
				// CONTAINER_ID is read from a row that has not been persisted yet; the same value
				// is used to link all child rows to the new container before the single add below.
				containerVsComponent.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
				containerVsComponent.set("MODULE_ID", addWidgetParams.get("MODULE_ID"));
				dataobject.addRow(containerVsComponent);

				containerVsType.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
				containerVsType.set("TYPE", addWidgetParams.get("GRAPH_TYPE"));
				containerVsType.set("CHART_COLOR", addWidgetParams.get("COLOR"));
				dataobject.addRow(containerVsType);

				// Adding default menu to the widget
				Iterator<?> defaultMenuRows = CommonUtil.getPersistence().get("ADSMenu", new Criteria(Column.getColumn("ADSMenu", "IS_DEFAULT"), true, QueryConstants.EQUAL)).getRows("ADSMenu");
				while (defaultMenuRows.hasNext())
				{
					Row containerVsMenu = new Row("ADSContainerVsMenu");
					Row defaultMenuRow = (Row) defaultMenuRows.next();
					containerVsMenu.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
					containerVsMenu.set("MENU_ID", defaultMenuRow.get("MENU_ID"));
					containerVsMenu.set("PRIORITY_ID", defaultMenuRow.get("PRIORITY_ID"));
					dataobject.addRow(containerVsMenu);
				}

				Long tabId = Long.parseLong(addWidgetParams.optString("TAB_ID", null));
				long priority = CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID", String.valueOf(tabId)) + 1;

				Row tabVsContainer = new Row("ADSTabVsContainer");

				tabVsContainer.set("TAB_ID", tabId);
				tabVsContainer.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
				tabVsContainer.set("PRIORITY_ID", priority);
				tabVsContainer.set("X_COORDINATE", Long.parseLong(addWidgetParams.optString("X_COORDINATE", null)));
				tabVsContainer.set("Y_COORDINATE", Long.parseLong(addWidgetParams.optString("Y_COORDINATE", null)));

				dataobject.addRow(tabVsContainer);
				CommonUtil.getPersistence().add(dataobject);

				// Read after the add so the returned id is the stored container id.
				conId = (Long) dataobject.getFirstValue("ADSLayoutContainers", "CONTAINER_ID");
				
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception occured in addcontainer ", e);
		}
		return conId;
	}

	/**
	 * Method to add the component to the RHS.
	 * 
	 * @param layoutId
	 *            Layout id of the required layout.
	 * @param comId
	 *            Component id of the component which needs to be added to the RHS.
	 * @param conSize
	 *            Size of the container in which the component will be added.
	 * @return long value denoting the ID of the container holding the component.
	 * 
	 */
	public static long addComponentToRHS(long layoutId, long comId, long conSize)
	{
		// Looks up the component without a layout filter, so any container holding the component
		// may be used; -1 is linked when none exists.
		long conId = -1;
		try
		{

			Criteria c = new Criteria(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"), comId, QueryConstants.EQUAL);

			DataObject dataobject = CommonUtil.getPersistence().get("ADSContainerVsComponent", c);

			if (!dataobject.isEmpty())
			{
				Row r = dataobject.getFirstRow("ADSContainerVsComponent");
				conId = (long) r.get("CONTAINER_ID");
			}

			// The new RHS entry is placed after the highest priority in the layout.
			long priority = CustomizationHandler.getMaxPriorityId("ADSLayoutRHS", "LAYOUT_ID", String.valueOf(layoutId)) + 1;

			dataobject = CommonUtil.getPersistence().constructDataObject();

			Row r = new Row("ADSLayoutRHS");

			r.set("LAYOUT_ID", layoutId);
			r.set("CONTAINER_ID", conId);
			r.set("PRIORITY_ID", priority);

			dataobject.addRow(r);
			CommonUtil.getPersistence().add(dataobject);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Error in adding component to RHS method - addComponentToRHS");
		}

		return conId;
	}

	/**
	 * Method to remove the component from LHS or RHS.
	 * 
	 * @param layoutId
	 *            Layout id of the layout.
	 * @param tabId
	 *            Tab id of the tab.
	 * @param containerId
	 *            Container id of the required container.
	 * @param isRHS
	 *            Flag stating whether the required component is in LHS or RHS.
	 * 
	 */

	public static void removeComponent(Long layoutId, Long tabId, Long containerId, Boolean isRHS)
	{
		String tableName = "ADSLayoutContainers";

		// isRHS is unboxed, so a null flag throws before the try and reaches the caller.
		if (isRHS)
		{
			tableName = "ADSLayoutRHS";
		}
		else
		{
			tableName = "ADSTabVsContainer";
		}
		try
		{
			Criteria c = new Criteria(Column.getColumn(tableName, "CONTAINER_ID"), containerId, QueryConstants.EQUAL);

			if (!isRHS)
			{
				c = c.and(new Criteria(Column.getColumn(tableName, "TAB_ID"), tabId, QueryConstants.EQUAL));
			}
			else
			{
				c = c.and(new Criteria(Column.getColumn(tableName, "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
			}

			// Only the tab or layout placement is deleted; the container row itself remains for
			// other tabs.
			CommonUtil.getPersistence().delete(c);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, " ", e);
		}
	}

	/**
	 * Method to fetch the details of a component.
	 * 
	 * @param containerId
	 *            ContainerId.
	 * @return JSONObject having the details of the component.
	 * 
	 */

	public static JSONObject getComponentDetails(long containerId)
	{
		JSONObject reqVal = new JSONObject();
		try
		{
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

			if (!dataobject.isEmpty())
			{
				// A left join may leave module or component rows absent; a missing one fails here
				// and the method returns whatever was put so far.
				Row r = dataobject.getFirstRow("ADSModuleVsComponent");

				String cName = (String) r.get("COMPONENT_NAME");
				String cDName = (String) r.get("COMPONENT_DISPLAY_NAME");

				reqVal.put("COMPONENT_NAME", i18n.getString(cName));
				reqVal.put("COMPONENT_DISPLAY_NAME", i18n.getString(cDName));

				r = dataobject.getFirstRow("ADSContainerVsComponent");
				reqVal.put("COMPONENT_ID", (Long) r.get("COMPONENT_ID"));

				r = dataobject.getFirstRow("ADSLayoutModules");
				reqVal.put("MODULE_DISPLAY_NAME", i18n.getString((String) r.get("DISPLAY_NAME")));
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Error in getting component details method - getComponentDetails");
		}

		return reqVal;
	}

	/**
	 * Method to fetch the component ID for a component.
	 * 
	 * @param moduleTable
	 *            Module table of the required component.
	 * @param critCol
	 *            Criteria column of the required component.
	 * @param reqCol
	 *            Required column of the required component.
	 * @param criteria
	 *            Criteria of the required component.
	 * @return String Component ID.
	 * 
	 */
	// generic
	public static String getComponentId(String moduleTable, String critCol, String reqCol, String criteria)
	{
		// When no row matches or the lookup fails, the criteria value itself is returned as the
		// id.
		String compID = criteria;
		try
		{
			Criteria c = new Criteria(Column.getColumn(moduleTable, critCol), criteria, QueryConstants.EQUAL);

			DataObject dataobject = CommonUtil.getPersistence().get(moduleTable, c);
			if (!dataobject.isEmpty())
			{
				Row r = dataobject.getFirstRow(moduleTable);
				compID = String.valueOf(r.get(reqCol));
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Error in getting component id method - getComponentId - generic");
		}
		return compID;
	}

	/**
	 * Method to fetch the component ID for the component in the container.
	 * 
	 * @param containerId
	 *            Container ID.
	 * 
	 * @return String having the component ID.
	 * 
	 */

	public static String getComponentId(Long containerId)
	{
		String compID = null;
		try
		{

			ArrayList<String> tablesList = new ArrayList<String>();
			tablesList.add("ADSContainerVsComponent");
			tablesList.add("ADSModuleVsComponent");
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);

			Criteria c = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);

			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);

			DataObject dataobject = CommonUtil.getPersistence().get(query);

			if (!dataobject.isEmpty())
			{
				Row r = dataobject.getFirstRow("ADSModuleVsComponent");

				String moduleTable = (String) r.get("MODULE_TABLE_NAME");
				String critCol = (String) r.get("CRITERIA_COLUMN");
				String reqCol = (String) r.get("REQUIRED_COLUMN");
				String criteria = (String) r.get("COMPONENT_NAME");

				compID = getComponentId(moduleTable, critCol, reqCol, criteria);

			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Error in getting component id method - getComponentId");
		}

		return compID;
	}

	/**
	 * Method to fetch the component ID for a container.
	 * 
	 * @param containerId
	 *            Container ID.
	 * 
	 * @return String having the component ID.
	 * 
	 */
	public static String getComponentIdForConId(Long containerId)
	{
		String compID = null;
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);

			DataObject dataobject = CommonUtil.getPersistence().get("ADSContainerVsComponent", c);
			if (!dataobject.isEmpty())
			{
				Row r = dataobject.getFirstRow("ADSContainerVsComponent");
				compID = String.valueOf((Long) r.get("COMPONENT_ID"));
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Error in getting component id  for a container method - getComponentIdForConId");
		}

		return compID;
	}

	/**
	 * Method to fetch the details of the container
	 * 
	 * @param containerId
	 *            ID of the container
	 * @param attrName
	 *            attribute name of the required attribute of the container.
	 * @return long value which is the value of the required attribute.
	 * 
	 */

	public static long getContainerAttribute(long containerId, String attrName)
	{

		long size = -1;
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);

			DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutContainers", c);

			if (!dataobject.isEmpty())
			{
				Row r = dataobject.getFirstRow("ADSLayoutContainers");
				// A null or non-long attribute fails the cast and -1 is returned.
				size = (long) r.get(attrName);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Error in getting container attribute method - getContainerAttribute");
		}

		return size;
	}

	/**
	 * Method to fetch the details of the container.
	 * 
	 * @param containerId
	 *            ID of the container.
	 * @param attrName
	 *            attribute name of the required attribute of the container.
	 * @return String value which is the value of the required attribute.
	 * 
	 */

	public static String getContainerDetails(long containerId, String attrName)
	{

		// Returns an empty string when the container is absent, but null if the attribute itself
		// is null.
		String value = "";
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);

			DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutContainers", c);

			if (!dataobject.isEmpty())
			{
				Row r = dataobject.getFirstRow("ADSLayoutContainers");
				value = (String) r.get(attrName);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Error in getting container details method - getContainerDetails");
		}

		return value;
	}

	/**
	 * Method to remove the container.
	 * 
	 * @param containerId
	 *            Container id of the required container.
	 * 
	 */

	public static void removeComponent(Long containerId)
	{

		try
		{
			Criteria crit = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
			// Deleting by container id removes the container for every layout and tab that uses
			// it.
			CommonUtil.getPersistence().delete(crit);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, " ", e);
		}

	}

}
