/*
 * Merges the rows linked to one container from three tables into a single JSON object keyed by
 * column name: the container-to-component row, the module-to-component row and the module row. The
 * rows are copied in that order, so a later row's column overwrites an earlier value with the same
 * name. A container with no rows yields an empty object. On any exception the error is logged and
 * the partly filled object is returned.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ContainerComponent implements LayoutConstants {

	Logger out = Logger.getLogger("ADSLayoutLogger");
	
	/**
	 * Method to get container components
	 */
	public JSONObject getDataModel(Long conId) {
		JSONObject containerComponent = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), conId, 0);
			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSContainerVsComponent");
			tableList.add("ADSLayoutModules");
			tableList.add("ADSModuleVsComponent");
			DataObject dO = CommonUtil.getPersistence().get(tableList, c);
			if (!dO.isEmpty()) {
				Row componentRow = dO.getRow("ADSContainerVsComponent");
				List<String> columns = componentRow.getColumns();
				for(String col : columns) {
					if (col.equalsIgnoreCase("component_id")) {
							// An id from WidgetsHandler takes precedence; the stored column value,
							// converted to a string, is used only when that call returns null.
							String compId = WidgetsHandler.getComponentId(conId);
							if (compId == null) {	
								compId = String.valueOf(componentRow.get(col));
							}
							containerComponent.put(col, compId);
					} else {
						containerComponent.put(col, componentRow.get(col));
					}
				}
				
				Row moduleComponentRow = dO.getRow("ADSModuleVsComponent");
				columns = moduleComponentRow.getColumns();
				for(String col : columns) {
					if (col.equalsIgnoreCase("component_id")) {
						// Renamed to COMP_ID so the container's own COMPONENT_ID, set in the loop
						// above, is not overwritten.
						containerComponent.put("COMP_ID", moduleComponentRow.get(col));
					} else {
						containerComponent.put(col, moduleComponentRow.get(col));
					}
				}

				Row moduleRow = dO.getRow("ADSLayoutModules");
				columns = moduleRow.getColumns();
				for(String col : columns) {
					containerComponent.put(col, moduleRow.get(col));
				}
			}
		} catch(Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return containerComponent;
	}
}
