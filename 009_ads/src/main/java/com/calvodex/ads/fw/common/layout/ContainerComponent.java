/*
 * Assembles a widget's component details by reading the container-to-component mapping along with
 * the module tables and flattening their columns into one JSON object. Both methods replace the
 * stored component ID with the one WidgetsHandler resolves, when it returns a value. The raw
 * module-component ID is kept under COMP_ID. Failures are logged at INFO and give an empty or
 * partly filled object.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class ContainerComponent implements LayoutConstants{
	Logger out = Logger.getLogger("ADSLayoutLogger");
	public JSONObject getDataModel(Long conId) {
		JSONObject containerComponent = new JSONObject();
		try{
			// comparator 0: equal
			Criteria c = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), conId,
					0);
			List<String> tableList = new ArrayList<>();
			tableList.add("ADSContainerVsComponent");
			tableList.add("ADSLayoutModules");
			tableList.add("ADSModuleVsComponent");
			DataObject dO = CommonUtil.getPersistence().get(tableList,c);
			if(!dO.isEmpty()){
				// Only the first row of each fetched table is used.
				Row componentRow = dO.getRow("ADSContainerVsComponent");
				List<String> columns = componentRow.getColumns();
				for(String col : columns)
				{
					if(col.equalsIgnoreCase("component_id"))
					{
						// WidgetsHandler may override the container's component ID. When it
						// returns null, the stored value is used instead, and either way the value
						// is put as a string.
						String compId = WidgetsHandler.getComponentId(conId);
						if(compId==null){
							compId = String.valueOf(componentRow.get(col));
						}
						containerComponent.put(col, compId);
					}
					else
					{
						containerComponent.put(col,componentRow.get(col));
					}
				}
				// Columns are copied from the mapping row, then the module-component row, then the
				// module row, so a column name shared with an earlier row is overwritten by the
				// later one. The exception is component_id from the module-component row, which is
				// stored under COMP_ID instead.
				Row moduleComponentRow = dO.getRow("ADSModuleVsComponent");
				columns = moduleComponentRow.getColumns();
				for(String col : columns)
				{
					if(!col.equalsIgnoreCase("component_id")){
						containerComponent.put(col,moduleComponentRow.get(col));
					}
					else{
						containerComponent.put("COMP_ID", moduleComponentRow.get(col));
					}
				}
				Row moduleRow = dO.getRow("ADSLayoutModules");
				columns = moduleRow.getColumns();
				for(String col : columns)
				{
					containerComponent.put(col, moduleRow.get(col));
				}
			}
		}
		catch(Exception e){
			out.log(Level.INFO," ",e);
		}
		return containerComponent;
	}
	/**
	 * Resolves a component by its own ID, starting from the module-component table rather than
	 * from a container. Only DataAccessException and JSONException are caught, so other runtime
	 * errors reach the caller, unlike in getDataModel.
	 */
	public JSONObject getDataModelForComponent(Long componentId) {
		JSONObject component = new JSONObject();
		try{
			List<String> modVsCompTables = Arrays.asList("ADSLayoutModules", "ADSModuleVsComponent");
			Criteria c = new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), componentId, 0);
			DataObject dO = CommonUtil.getPersistence().get(modVsCompTables, c);
			if(!dO.isEmpty())
			{
				Row moduleComponentRow = dO.getRow("ADSModuleVsComponent");
				for (Object col : moduleComponentRow.getColumns()) {
					if (!col.toString().equalsIgnoreCase("COMPONENT_ID")) {
						component.put(col.toString(), moduleComponentRow.get(col.toString()));
					}
					else {
						String moduleTable = (String) moduleComponentRow.get("MODULE_TABLE_NAME");
						String critCol = (String) moduleComponentRow.get("CRITERIA_COLUMN");
						String reqCol = (String) moduleComponentRow.get("REQUIRED_COLUMN");
						String criteria = (String) moduleComponentRow.get("COMPONENT_NAME");
						// The resolver receives the module table, criteria column, required column
						// and component name, all taken from the same row.
						String compID = WidgetsHandler.getComponentId(moduleTable, critCol, reqCol, criteria);
						if (compID == null) {
							compID =  String.valueOf(moduleComponentRow.get(col.toString()));
						}
						// COMP_ID keeps the stored ID. COMPONENT_ID gets the resolved ID, or the
						// stored ID as a string when resolution returns null.
						component.put("COMP_ID", moduleComponentRow.get(col.toString()));
						component.put("COMPONENT_ID", compID);
					}
				}
				// Module columns are written last and overwrite any module-component values with
				// the same name.
				Row moduleRow = dO.getRow("ADSLayoutModules");
				for(Object col : moduleRow.getColumns())
				{
					component.put(col.toString(), moduleRow.get(col.toString()));
				}
			}
		}
		catch(DataAccessException | JSONException  e){
			out.log(Level.INFO," ",e);
		}
		return component;
	}


}
