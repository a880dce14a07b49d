/*
 * Reads the details shown when a widget is edited, and saves the user's changes.
 * getEditWidgetDetails combines ContainerOptions, the container's data model and a
 * container-component object carrying CONTAINER_ID, COMP_ID, MODULE_ID, COMPONENT_DISPLAY_NAME and
 * IS_GRAPH, the shape ContainerComponent.getDataModel builds. updateComponent writes the chosen
 * component, module and chart type back in one persistence update. It then passes the duration
 * lists to WidgetOptions.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class BaseWidgetEditHandler extends WidgetEditHandler {
	/**
	 * Builds the edit widget information for the given container component
	 */
	@Override
	public JSONObject getEditWidgetDetails(JSONObject containerComponent, ADSResourceBundle rb) throws Exception {
		JSONObject widgetOptions = new JSONObject();
		JSONObject conOptions = (new ContainerOptions()).getDataModel(containerComponent.getLong("CONTAINER_ID"));
		if (conOptions.has("TYPE")) {
			// An empty or missing TYPE map leaves GRAPH_TYPE and CHART_COLOR out of the result.
			if (conOptions.getJSONObject("TYPE").keys().hasNext()) {
				// Takes whichever priority key the iterator yields first, without comparing
				// priority values.
				Object priority = conOptions.getJSONObject("TYPE").keys().next();
				JSONObject type = conOptions.getJSONObject("TYPE").getJSONObject((String) priority);
				widgetOptions.put("GRAPH_TYPE", type.get("TYPE"));
				widgetOptions.put("CHART_COLOR", type.opt("CHART_COLOR"));
			}
		}
		JSONObject container = (new Container()).getDataModel(containerComponent.getLong("CONTAINER_ID"));
		// The container name is translated unless the container sets IS_TRANSLATION_NEEDED to
		// false. The component display name on the next line is always passed through the bundle.
		boolean isTranslationNeeded = container.optBoolean("IS_TRANSLATION_NEEDED", true);
		widgetOptions.put("CONTAINER_NAME", (isTranslationNeeded ? rb.getString((String) container.get("CONTAINER_NAME")) : container.get("CONTAINER_NAME")));
		widgetOptions.put("COMPONENT_NAME", rb.getString((String) containerComponent.get("COMPONENT_DISPLAY_NAME")));
		widgetOptions.put("COMPONENT_ID", containerComponent.get("COMP_ID"));
		widgetOptions.put("MODULE_ID", containerComponent.getLong("MODULE_ID"));
		widgetOptions.put("IS_GRAPH", containerComponent.getBoolean("IS_GRAPH"));
		return widgetOptions;
	}
	
	/**
	 * Updates the widget's component, module and chart type, then applies the given durations
	 */
	@Override
	public void updateComponent(JSONObject updateWidgetParams, JSONObject durations) {

		try {
			Long conId = updateWidgetParams.getLong("CONTAINER_ID");
			Long componentId = updateWidgetParams.getLong("COMPONENT_ID");
			Long moduleId = updateWidgetParams.getLong("MODULE_ID");

			ArrayList<String> tablesList = new ArrayList<String>();
			tablesList.add("ADSTabVsContainer");
			tablesList.add("ADSLayoutContainers");
			tablesList.add("ADSContainerVsComponent");
			tablesList.add("ADSModuleVsComponent");
			tablesList.add("ADSContainerVsType");

			// Every table is left-joined, so the component row is still returned when a later
			// table has no match. A missing type row is handled by the containsTable check below.
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);
			// LAYOUT_ID arrives as a string. A non-numeric value throws here and reaches the
			// caller wrapped in a RuntimeException.
			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), (Long.parseLong(updateWidgetParams.getString("LAYOUT_ID"))), 0);
			c = c.and(new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), conId, 0));
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
			DataObject dataobject = CommonUtil.getPersistence().get(query);

			if (!dataobject.isEmpty()) {
				Row r = dataobject.getFirstRow("ADSContainerVsComponent");
				r.set("MODULE_ID", moduleId);
				r.set("COMPONENT_ID", componentId);
				dataobject.updateRow(r);
				Row containerTypeRow;
				if (dataobject.containsTable("ADSContainerVsType")) {
					containerTypeRow = dataobject.getFirstRow("ADSContainerVsType");
				} else {
					// A container with no type row gets a new one defaulting to "bar", so that a
					// graph type can be set on it.
					containerTypeRow = new Row("ADSContainerVsType");
					containerTypeRow.set("CONTAINER_ID", conId);
					containerTypeRow.set("TYPE", "bar");
					dataobject.addRow(containerTypeRow);
				}
				if (updateWidgetParams.has("GRAPH_TYPE")) {
					containerTypeRow.set("TYPE", updateWidgetParams.get("GRAPH_TYPE"));
					// The color is read with opt, so a missing COLOR parameter passes null.
					containerTypeRow.set("CHART_COLOR", updateWidgetParams.opt("COLOR"));
					dataobject.updateRow(containerTypeRow);
				}
				CommonUtil.getPersistence().update(dataobject);
			}
			// Durations are applied even when no matching component row was found. VALID and
			// INVALID must hold String arrays, or the casts throw.
			if (durations != null && durations.length() > 0) {
				String[] compDurations = (String[]) durations.get("VALID");
				String[] invalidDurations = (String[]) durations.get("INVALID");
				WidgetOptions.setDurations(compDurations, invalidDurations);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
