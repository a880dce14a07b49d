/*
 * Builds JSON views of layout components from the persistence layer. getDataModel starts from a
 * container id and reads its component mapping together with the related module-component and
 * module rows. It copies the columns of all three rows into one object; COMPONENT_ID may be
 * replaced by an id from WidgetsHandler, and the stored id is kept as COMP_ID.
 * getDataModelForComponent builds the same shape starting from a component id. Rows copied later
 * overwrite earlier keys of the same name, and caught errors are logged, leaving a partly filled
 * object.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ContainerComponent implements LayoutConstants {

	private static final Logger LOGGER = Logger.getLogger(ContainerComponent.class.getName());

	public JSONObject getDataModel(Long conId) {

		JSONObject containerComponent = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), conId, QueryConstants.EQUAL);
			List<String> tableList = new ArrayList<>();
			tableList.add("ADSContainerVsComponent");
			tableList.add("ADSLayoutModules");
			tableList.add("ADSModuleVsComponent");

			DataObject dO = CommonUtil.getPersistence().get(tableList, c);

			// When the container has no mapping, an empty object is returned.
			if (!dO.isEmpty()) {

				Row componentRow = dO.getRow("ADSContainerVsComponent");

				List<String> columns = componentRow.getColumns();
				String compId;
				for (String col : columns) {
					if (col.equalsIgnoreCase("component_id")) {
						// WidgetsHandler's id for the container wins; only when it returns null is
						// the stored value used, and String.valueOf turns a null stored value into
						// "null".
						compId = WidgetsHandler.getComponentId(conId);
						compId = compId != null ? compId : String.valueOf(componentRow.get(col));
						containerComponent.put(col, compId);
						continue;
					}
					containerComponent.put(col, componentRow.get(col));
				}
				Row moduleComponentRow = dO.getRow("ADSModuleVsComponent");

				// Column names already set from the mapping row are overwritten with this row's
				// values.
				columns = moduleComponentRow.getColumns();
				for (String col : columns) {
					// The stored component id goes to COMP_ID so it does not replace the resolved
					// COMPONENT_ID set above.
					if(col.equalsIgnoreCase("component_id")) {
						containerComponent.put("COMP_ID", moduleComponentRow.get(col));
					} else {
						containerComponent.put(col, moduleComponentRow.get(col));
					}
				}

				Row moduleRow = dO.getRow("ADSLayoutModules");

				// Module columns are copied last, so they win any name clash.
				columns = moduleRow.getColumns();
				for (String col : columns) {
					containerComponent.put(col, moduleRow.get(col));
				}

			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at ContainerComponent : ", e);
		}
		return containerComponent;
	}

	/**
	 * Gives the same result shape as getDataModel but is keyed by component id. Only
	 * DataAccessException and JSONException are caught, so runtime errors such as a failed String
	 * cast propagate to the caller.
	 */
	public JSONObject getDataModelForComponent(Long componentId) {
		JSONObject component = new JSONObject();
		try {
			DataObject dO = CommonUtil.getPersistence().get(Arrays.asList("ADSLayoutModules", "ADSModuleVsComponent"), new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL));
			if (!dO.isEmpty()) {
				Row moduleComponentRow = dO.getRow("ADSModuleVsComponent");
				for(Object col : moduleComponentRow.getColumns()) {
					if(!col.toString().equalsIgnoreCase("COMPONENT_ID")) {
						component.put(col.toString(), moduleComponentRow.get(col.toString()));
					}
					else {
						// These four columns of the same row feed the WidgetsHandler lookup, with
						// COMPONENT_NAME passed as the criteria value.
						String moduleTable = (String) moduleComponentRow.get("MODULE_TABLE_NAME");
						String critCol = (String) moduleComponentRow.get("CRITERIA_COLUMN");
						String reqCol = (String) moduleComponentRow.get("REQUIRED_COLUMN");
						String criteria = (String) moduleComponentRow.get("COMPONENT_NAME");
						String compID = WidgetsHandler.getComponentId(moduleTable, critCol, reqCol, criteria);
						compID = compID != null ? compID : String.valueOf(moduleComponentRow.get(col.toString()));
						// COMP_ID keeps the stored id, while COMPONENT_ID gets the resolved id,
						// which falls back to the stored id as a String.
						component.put("COMP_ID", moduleComponentRow.get(col.toString()));
						component.put("COMPONENT_ID", compID);
					}
				}
				Row moduleRow = dO.getRow("ADSLayoutModules");
				// Module columns come last and override any same-named keys from the
				// module-component row.
				for(Object col : moduleRow.getColumns()) {
					component.put(col.toString(), moduleRow.get(col.toString()));
				}
			}
		} 
		catch (DataAccessException | JSONException e) {
			LOGGER.log(Level.SEVERE, "Exception occured at ContainerComponent : ", e);
		}
		return component;
	}
}
