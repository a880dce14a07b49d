/*
 * Loads and saves the editable settings of a dashboard widget. getEditWidgetDetails merges the
 * container's chart type, its translated or raw name, and the passed-in component details into one
 * JSON object for the edit form. updateComponent takes the edited values, points the container at
 * the new module and component, and creates or updates its chart-type row. It then hands the valid
 * and invalid duration lists to WidgetOptions.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

@SuppressWarnings({"rawtypes","unchecked"})
public class BaseWidgetEditHandler extends WidgetEditHandler {
	static Logger out = Logger.getLogger("ADSLayoutLogger");

	@Override
	public JSONObject getEditWidgetDetails(JSONObject containerComponent, ADSResourceBundle rb) throws Exception {
		JSONObject widgetOptions = new JSONObject();
		JSONObject conOptions = new ContainerOptions().getDataModel(containerComponent.getLong("CONTAINER_ID"));
		// Only the first key of the TYPE map is read, so with several type entries whichever key
		// the iterator yields first wins. A missing CHART_COLOR makes opt return null, and putting
		// null leaves the key out.
		if (conOptions.has("TYPE") && conOptions.getJSONObject("TYPE").keys().hasNext())
		{
			Object priority = conOptions.getJSONObject("TYPE").keys().next();
			JSONObject type = conOptions.getJSONObject("TYPE").getJSONObject((String) priority);
			widgetOptions.put("GRAPH_TYPE", type.get("TYPE"));
			widgetOptions.put("CHART_COLOR", type.opt("CHART_COLOR"));
		}
		JSONObject container = new Container().getDataModel(containerComponent.getLong("CONTAINER_ID"));
		// The name is translated through the bundle unless the container row sets
		// IS_TRANSLATION_NEEDED to false; a missing flag counts as true. If the container lookup
		// failed, getDataModel returns an empty object and container.get throws here.
		boolean isTranslationNeeded = container.optBoolean("IS_TRANSLATION_NEEDED", true);
		widgetOptions.put("CONTAINER_NAME", isTranslationNeeded ? rb.getString((String) container.get("CONTAINER_NAME")) : container.get("CONTAINER_NAME"));
		widgetOptions.put("COMPONENT_NAME", rb.getString((String) containerComponent.get("COMPONENT_DISPLAY_NAME")));
		// COMP_ID holds the stored module-component ID, so the form receives that ID rather than a
		// component_id that ContainerComponent may have resolved to another value.
		widgetOptions.put("COMPONENT_ID", containerComponent.get("COMP_ID"));
		widgetOptions.put("MODULE_ID", containerComponent.getLong("MODULE_ID"));
		widgetOptions.put("IS_GRAPH", containerComponent.getBoolean("IS_GRAPH"));
		return widgetOptions;
	}
	
	// Writes the container's component mapping and chart type back in one persistence update, then
	// stores the durations. Any exception is logged and rethrown unchecked, so callers see the
	// failure.
	@Override
	public void updateComponent(JSONObject updateWidgetParams,JSONObject durations)
	{
		try
		{
			Long conId = updateWidgetParams.getLong("CONTAINER_ID");
			Long componentId = updateWidgetParams.getLong("COMPONENT_ID");
			Long moduleId = updateWidgetParams.getLong("MODULE_ID");
			ArrayList<String> tablesList = new ArrayList();
			tablesList.add("ADSTabVsContainer");
			tablesList.add("ADSLayoutContainers");
			tablesList.add("ADSContainerVsComponent");
			tablesList.add("ADSModuleVsComponent");
			tablesList.add("ADSContainerVsType");
			
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins,true);
			// comparator 0: equal
			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers","LAYOUT_ID"),Long.valueOf(Long.parseLong(updateWidgetParams.optString("LAYOUT_ID", null))) , 0);
			c=c.and(new Criteria(Column.getColumn("ADSContainerVsComponent","CONTAINER_ID"),conId , 0));
			
			// All five tables are fetched with left joins under one criteria, so a single
			// DataObject carries every row to update, and the chart-type table may come back
			// empty.
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
			DataObject dataobject = CommonUtil.getPersistence().get(query);
			// When nothing matches, no rows are written, but the durations below are still stored.
			if (!dataobject.isEmpty())
			{
				Row r = dataobject.getFirstRow("ADSContainerVsComponent");
				r.set("MODULE_ID",moduleId);
				r.set("COMPONENT_ID",componentId);
				dataobject.updateRow(r);
				Row containerTypeRow;
				if(dataobject.containsTable("ADSContainerVsType")){
					containerTypeRow = dataobject.getFirstRow("ADSContainerVsType");
				}
				else{
					// A container with no type row gets a new one that defaults to bar. It is
					// saved even when no GRAPH_TYPE is supplied.
					containerTypeRow = new Row("ADSContainerVsType");
					containerTypeRow.set("CONTAINER_ID", conId);
					containerTypeRow.set("TYPE", "bar");
					dataobject.addRow(containerTypeRow);
				}
				if(updateWidgetParams.has("GRAPH_TYPE")){
					// The colour is read from COLOR, not CHART_COLOR; if COLOR is absent, opt
					// gives null.
					containerTypeRow.set("TYPE", updateWidgetParams.get("GRAPH_TYPE"));
					containerTypeRow.set("CHART_COLOR", updateWidgetParams.opt("COLOR"));
					dataobject.updateRow(containerTypeRow);
				}
				// One update call saves both the changed mapping row and the added or changed type
				// row.
				CommonUtil.getPersistence().update(dataobject);
			}
			
			if(durations != null && durations.length() >0){
				// durations must hold String arrays under VALID and INVALID. Any other value fails
				// the cast, and the catch turns that into a RuntimeException.
				String[] compDurations = (String[])(String[])durations.get("VALID");
				String[] invalidDurations = (String[])(String[])durations.get("INVALID");
				WidgetOptions.setDurations(compDurations,invalidDurations);
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE,"",e);
			throw new RuntimeException(e);
		}
	}
}
