/*
 * Reads and saves the editable settings of a layout widget. getEditWidgetDetails combines the
 * container's chart-type options, the container's translated or raw name and fields of the given
 * component object into one JSON object. updateComponent loads one container of one layout
 * together with its joined rows. It then points the container at the chosen module and component,
 * sets the point product and chart type, writes everything in a single persistence update, and
 * finally passes any valid and invalid durations to WidgetOptions. Both methods read required keys
 * such as CONTAINER_ID from their JSON arguments and throw when those keys are missing.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BaseWidgetEditHandler extends WidgetEditHandler {
	private static final Logger LOGGER = Logger.getLogger(BaseWidgetEditHandler.class.getName());

	@Override
	public JSONObject getEditWidgetDetails(JSONObject containerComponent, ADSResourceBundle rb) throws Exception {
		JSONObject widgetOptions = new JSONObject();
		JSONObject conOptions = new ContainerOptions().getDataModel(containerComponent.getLong("CONTAINER_ID"));
		// The hasNext check skips a TYPE object that has no entries, which leaves GRAPH_TYPE and
		// CHART_COLOR unset.
		if (conOptions.has("TYPE") && conOptions.getJSONObject("TYPE").keys().hasNext()) {
			// TYPE is keyed by priority, and only the first key the iterator yields is used.
			Object priority = conOptions.getJSONObject("TYPE").keys().next();
			JSONObject type = conOptions.getJSONObject("TYPE").getJSONObject(priority.toString());
			widgetOptions.put("GRAPH_TYPE", type.get("TYPE"));
			// opt returns null for a missing color, and org.json's put with a null value removes
			// the key, so CHART_COLOR is then absent.
			widgetOptions.put("CHART_COLOR", type.opt("CHART_COLOR"));
		}
		JSONObject container = new Container().getDataModel(containerComponent.getLong("CONTAINER_ID"));
		// The flag defaults to true when the container lacks it, so the stored name is treated as
		// a resource key unless the flag is false.
		boolean isTranslationNeeded = container.optBoolean("IS_TRANSLATION_NEEDED", true);
		// The (Object) cast gives both ternary branches the type Object, so put(String, Object) is
		// the method chosen.
		widgetOptions.put("CONTAINER_NAME", isTranslationNeeded ? (Object) rb.getString((String) container.get("CONTAINER_NAME")) : container.get("CONTAINER_NAME"));
		// The component display name is always looked up in the bundle, whatever the container's
		// flag says.
		widgetOptions.put("COMPONENT_NAME", rb.getString((String) containerComponent.get("COMPONENT_DISPLAY_NAME")));
		// COMP_ID is the key that ContainerComponent.getDataModel fills from the stored
		// ADSModuleVsComponent id.
		widgetOptions.put("COMPONENT_ID", containerComponent.get("COMP_ID"));
		widgetOptions.put("MODULE_ID", containerComponent.getLong("MODULE_ID"));
		widgetOptions.put("IS_GRAPH", containerComponent.getBoolean("IS_GRAPH"));
		widgetOptions.put("IS_TILE", containerComponent.getBoolean("IS_TILE"));
		return widgetOptions;
	}

	@Override
	public void updateComponent(JSONObject updateWidgetParams, JSONObject durations) {
		try {
			// getLong throws JSONException when a key is missing, and the catch below wraps it in
			// a RuntimeException.
			Long conId = updateWidgetParams.getLong("CONTAINER_ID");
			Long componentId = updateWidgetParams.getLong("COMPONENT_ID");
			Long moduleId = updateWidgetParams.getLong("MODULE_ID");
			ArrayList<String> tablesList = new ArrayList<String>();
			tablesList.add("ADSTabVsContainer");
			tablesList.add("ADSLayoutContainers");
			tablesList.add("ADSContainerVsComponent");
			tablesList.add("ADSModuleVsComponent");
			tablesList.add("ADSContainerVsType");
			tablesList.add("ADSDashboardCustomization");
			// Each of the six tables gets its own flag, and all six are set to left joins.
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);
			// LAYOUT_ID is required. If it is absent, parseLong(null) throws
			// NumberFormatException, which the catch logs and rethrows.
			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), Long.parseLong(updateWidgetParams.optString("LAYOUT_ID", null)), QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), conId, QueryConstants.EQUAL));
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
			DataObject dataobject = CommonUtil.getPersistence().get(query);
			// When no container matches this layout and id, nothing is written, but the durations
			// below are still applied.
			if (!dataobject.isEmpty()) {
				// An existing mapping row is repointed to the new module and component; otherwise
				// a new row is created for this container.
				if (dataobject.containsTable("ADSContainerVsComponent")) {
					Row containerVsComponent = dataobject.getFirstRow("ADSContainerVsComponent");
					containerVsComponent.set("MODULE_ID", moduleId);
					containerVsComponent.set("COMPONENT_ID", componentId);
					dataobject.updateRow(containerVsComponent);
				} else {
					Row containerVsComponent = new Row("ADSContainerVsComponent");
					containerVsComponent.set("CONTAINER_ID", conId);
					containerVsComponent.set("MODULE_ID", moduleId);
					containerVsComponent.set("COMPONENT_ID", componentId);
					dataobject.addRow(containerVsComponent);
				}

				// POINT_PRODUCT_ID is read only when a customization row exists, and only then
				// does a missing key throw.
				if (dataobject.containsTable("ADSDashboardCustomization")) {
					Row dashboardCustomization = dataobject.getFirstRow("ADSDashboardCustomization");
					dashboardCustomization.set("POINT_PRODUCT_ID", updateWidgetParams.getLong("POINT_PRODUCT_ID"));
					dataobject.updateRow(dashboardCustomization);
				}

				Row containerTypeRow;
				// A missing type row is added with the default "bar", so without a GRAPH_TYPE
				// parameter the container ends up with a bar chart.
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
					// The color is read from the COLOR key, not CHART_COLOR; when COLOR is absent,
					// opt yields null.
					containerTypeRow.set("CHART_COLOR", updateWidgetParams.opt("COLOR"));
					dataobject.updateRow(containerTypeRow);
				}
				// The component, customization and type changes all go to the store in this one
				// update call.
				CommonUtil.getPersistence().update(dataobject);
			}
			// Durations are applied only when the object is non-null and has at least one key.
			if (durations != null && (durations.length() > 0)) {
				// VALID and INVALID must hold String arrays. A missing key or another type throws,
				// and the exception is logged and rethrown.
				String[] compDurations = (String[]) durations.get("VALID");
				String[] invalidDurations = (String[]) durations.get("INVALID");
				WidgetOptions.setDurations(compDurations, invalidDurations);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at BaseWidgetEditHandler : ", e);
			throw new RuntimeException(e);
		}

	}
}
