/*
 * Builds a container's chart options as a JSON object holding a TYPE map of its ADSContainerVsType
 * rows and a DURATION map of its ADSContainerVsDuration rows, each row flattened and keyed by
 * PRIORITY_ID. getDataModel leaves out durations whose priority is -1, while
 * getDataModelWithHiddenOptions returns every duration. TYPE and DURATION are added only at the
 * end, so any logged failure yields an empty object.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ContainerOptions implements LayoutConstants{
	Logger out = Logger.getLogger("ADSLayoutLogger");
	public JSONObject getDataModel(Long conId) {
		JSONObject optionDataModel = new JSONObject();
		try{
			// comparator 0: equal
			Criteria c = new Criteria(Column.getColumn("ADSContainerVsType", "CONTAINER_ID"), conId,
					0);
			DataObject dO = CommonUtil.getPersistence().get("ADSContainerVsType",c);
			JSONObject typeDataModel = new JSONObject();
			Long priority = 1L;
			Iterator<Row> it = dO.getRows("ADSContainerVsType");
			
			while(it.hasNext())
			{
				JSONObject type = new JSONObject();
				Row typeRow = it.next();
				List<String> columns = typeRow.getColumns();
				for(String col : columns)
				{
					type.put(col,typeRow.get(col));
				}
				// The default argument is evaluated for every row, so the counter advances on each
				// row. For example, if the first row has PRIORITY_ID 5 and the second has none,
				// the second row is keyed "2". A generated key that equals a real PRIORITY_ID
				// replaces that entry.
				typeDataModel.put(type.optString("PRIORITY_ID",String.valueOf(priority++)),type);
			}
			
			c = new Criteria(Column.getColumn("ADSContainerVsDuration", "CONTAINER_ID"), conId,0);
			// comparator 1: not equal, skips hidden durations
			c = c.and(new Criteria(Column.getColumn("ADSContainerVsDuration", "PRIORITY_ID"), Integer.valueOf(-1),1));
			
			dO = CommonUtil.getPersistence().get("ADSContainerVsDuration",c);
			JSONObject durationDataModel = new JSONObject();
			it = dO.getRows("ADSContainerVsDuration");
			
			while(it.hasNext())
			{
				JSONObject duration = new JSONObject();
				Row durationRow = it.next();
				List<String> columns = durationRow.getColumns();
				for(String col : columns)
				{
					duration.put(col,durationRow.get(col));
				}
				// A duration without PRIORITY_ID is keyed by an empty string, so when several such
				// rows exist, only the last is kept.
				durationDataModel.put(duration.optString("PRIORITY_ID"),duration);
			}
			
			optionDataModel.put("TYPE",typeDataModel);
			optionDataModel.put("DURATION",durationDataModel);
		}
		catch(Exception e){
			out.log(Level.INFO," ",e);
		}
		return optionDataModel;
	}
	public JSONObject getDataModelWithHiddenOptions(Long conId) {
		JSONObject optionDataModel = new JSONObject();
		try{
			Criteria c = new Criteria(Column.getColumn("ADSContainerVsType", "CONTAINER_ID"), conId,
					0);
			DataObject dO = CommonUtil.getPersistence().get("ADSContainerVsType",c);
			JSONObject typeDataModel = new JSONObject();
			Iterator<Row> it = dO.getRows("ADSContainerVsType");
			
			while(it.hasNext())
			{
				JSONObject type = new JSONObject();
				Row typeRow = it.next();
				List<String> columns = typeRow.getColumns();
				for(String col : columns)
				{
					type.put(col,typeRow.get(col));
				}
				// Here type rows without PRIORITY_ID share the empty-string key and overwrite one
				// another, unlike the counter used in getDataModel.
				typeDataModel.put(type.optString("PRIORITY_ID"),type);
			}
			
			// There is no PRIORITY_ID filter, so durations marked -1 are included.
			c = new Criteria(Column.getColumn("ADSContainerVsDuration", "CONTAINER_ID"), conId,0);
			dO = CommonUtil.getPersistence().get("ADSContainerVsDuration",c);
			JSONObject durationDataModel = new JSONObject();
			it = dO.getRows("ADSContainerVsDuration");
			
			while(it.hasNext())
			{
				JSONObject duration = new JSONObject();
				Row durationRow = it.next();
				List<String> columns = durationRow.getColumns();
				for(String col : columns)
				{
					duration.put(col,durationRow.get(col));
				}
				durationDataModel.put(duration.optString("PRIORITY_ID"),duration);
			}
			
			optionDataModel.put("TYPE",typeDataModel);
			optionDataModel.put("DURATION",durationDataModel);
		}
		catch(Exception e){
			out.log(Level.INFO," ",e);
		}
		return optionDataModel;
	}
}
