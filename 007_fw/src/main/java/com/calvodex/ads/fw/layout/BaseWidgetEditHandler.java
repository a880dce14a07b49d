/*
 * Builds the edit data for a layout widget and saves the edited widget back. getEditWidgetDetails
 * gathers the container's chart type, colour and name plus the component's fields into one JSON
 * object. updateComponent takes the edited values and rewrites the container's component, module
 * and chart type rows through one joined query. It then hands any duration lists to WidgetOptions.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class BaseWidgetEditHandler extends WidgetEditHandler {
	@Override
	public JSONObject getEditWidgetDetails(JSONObject containerComponent, ADSResourceBundle rb) throws Exception {
		JSONObject widgetOptions = new JSONObject();
		JSONObject conOptions = new ContainerOptions().getDataModel(containerComponent.getLong("CONTAINER_ID"));
		// TYPE maps a priority key to a type entry, and only the first key the iterator yields is
		// used. An empty or missing map leaves GRAPH_TYPE and CHART_COLOR unset.
		if (conOptions.has("TYPE") && conOptions.getJSONObject("TYPE").keys().hasNext()) {
			Object priority = conOptions.getJSONObject("TYPE").keys().next();
			JSONObject type = conOptions.getJSONObject("TYPE").getJSONObject((String) priority);
			widgetOptions.put("GRAPH_TYPE", type.get("TYPE"));
			widgetOptions.put("CHART_COLOR", type.opt("CHART_COLOR"));
		}
		JSONObject container = new Container().getDataModel(containerComponent.getLong("CONTAINER_ID"));
		// A container without this flag is treated as needing translation, so its stored name is
		// used as a bundle key; only an explicit false keeps the raw name.
		boolean isTranslationNeeded = container.optBoolean("IS_TRANSLATION_NEEDED", true);
		widgetOptions.put("CONTAINER_NAME", isTranslationNeeded ? rb.getString((String) container.get("CONTAINER_NAME")) : container.get("CONTAINER_NAME"));
		widgetOptions.put("COMPONENT_NAME", rb.getString((String) containerComponent.get("COMPONENT_DISPLAY_NAME")));
		widgetOptions.put("COMPONENT_ID", containerComponent.get("COMP_ID"));
		widgetOptions.put("MODULE_ID", containerComponent.getLong("MODULE_ID"));
		widgetOptions.put("IS_GRAPH", containerComponent.getBoolean("IS_GRAPH"));

		return widgetOptions;
	}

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
			// Every table is left-joined, so a container that has no type row can still come back
			// without ADSContainerVsType in the result.
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);
			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), Long.parseLong(updateWidgetParams.getString("LAYOUT_ID")), QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), conId, QueryConstants.EQUAL));
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
			DataObject dataobject = CommonUtil.getPersistence().get(query);
			// If no row matches the layout and container, nothing is written, but the durations
			// below are still applied.
			if (!dataobject.isEmpty()) {
				Row r = dataobject.getFirstRow("ADSContainerVsComponent");
				r.set("MODULE_ID", moduleId);
				r.set("COMPONENT_ID", componentId);
				dataobject.updateRow(r);
				Row containerTypeRow;
				// A container without a type row gets a new one defaulting to bar, so the chart
				// type can be set below.
				if (dataobject.containsTable("ADSContainerVsType")) {
					containerTypeRow = dataobject.getFirstRow("ADSContainerVsType");
				} else {
					containerTypeRow = new Row("ADSContainerVsType");
					containerTypeRow.set("CONTAINER_ID", conId);
					containerTypeRow.set("TYPE", "bar");
					dataobject.addRow(containerTypeRow);
				}
				if (updateWidgetParams.has("GRAPH_TYPE")) {
					containerTypeRow.set("TYPE", updateWidgetParams.get("GRAPH_TYPE"));
					// The colour is read from the COLOR key and stored as CHART_COLOR; a missing
					// COLOR stores null.
					containerTypeRow.set("CHART_COLOR", updateWidgetParams.opt("COLOR"));
					dataobject.updateRow(containerTypeRow);
				}
				CommonUtil.getPersistence().update(dataobject);
			}

			if (durations != null && durations.length() > 0) {
				// The VALID and INVALID entries must hold String arrays rather than JSON arrays,
				// or the cast throws.
				String[] compDurations = (String[]) durations.get("VALID");
				String[] invalidDurations = (String[]) durations.get("INVALID");
				WidgetOptions.setDurations(compDurations, invalidDurations);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
