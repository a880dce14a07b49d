/*
 * Reads a container's chart types and durations into one object shaped like {"TYPE": {...},
 * "DURATION": {...}}, with each inner map keyed by priority. getDataModel leaves out durations
 * stored with priority -1 and gives types without a priority a counter key.
 * getDataModelWithHiddenOptions returns every duration and needs a priority on each type. Both
 * methods put TYPE and DURATION only after both reads succeed, so any exception leaves the result
 * empty, and callers test this with has("TYPE").
 */
package com.calvodex.ads.fw.layout;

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

public class ContainerOptions implements LayoutConstants {

	Logger out = Logger.getLogger("ADSLayoutLogger");
	
	/**
	 * Method to obtain data model for container options
	 */
	public JSONObject getDataModel(Long conId) {
		JSONObject optionDataModel = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("ADSContainerVsType", "CONTAINER_ID"), conId, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSContainerVsType", c);
			JSONObject typeDataModel = new JSONObject();
			// Fallback key counter. It starts at 1 and advances for every type row, not only for
			// rows that lack a priority.
			Long priority = (long)1;
			Iterator<Row> it = dO.getRows("ADSContainerVsType");	
			while(it.hasNext()) {
				JSONObject type = new JSONObject();
				Row typeRow = (Row)it.next();
				List<String> columns = typeRow.getColumns();
				for(String col : columns) {
					type.put(col, typeRow.get(col));
				}
				// The argument is evaluated for each row. With three rows where only the third
				// lacks PRIORITY_ID, that row is keyed "3". Rows with equal keys overwrite each
				// other.
				typeDataModel.put(type.optString("PRIORITY_ID", String.valueOf(priority++)), type);
			}
			c = new Criteria(Column.getColumn("ADSContainerVsDuration", "CONTAINER_ID"), conId, 0);
			// skip hidden durations, which are stored with priority -1
			c = c.and(new Criteria(Column.getColumn("ADSContainerVsDuration", "PRIORITY_ID"), -1, 1));
			dO = CommonUtil.getPersistence().get("ADSContainerVsDuration", c);
			JSONObject durationDataModel = new JSONObject();
			Iterator<Row> it1 = dO.getRows("ADSContainerVsDuration");	
			while(it1.hasNext()) {
				JSONObject duration = new JSONObject();
				Row durationRow = (Row)it1.next();
				List<String> columns = durationRow.getColumns();
				for(String col : columns) {
					duration.put(col, durationRow.get(col));
				}
				// Durations have no fallback key, so a row without PRIORITY_ID throws and the
				// whole result is discarded.
				durationDataModel.put(duration.getString("PRIORITY_ID"), duration);
			}
			optionDataModel.put("TYPE", typeDataModel);
			optionDataModel.put("DURATION", durationDataModel);	
		} catch(Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return optionDataModel;
	}
	
	/**
	 * Method to obtain the data model for container options with hidden options
	 */
	public JSONObject getDataModelWithHiddenOptions(Long conId) {
		JSONObject optionDataModel = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("ADSContainerVsType", "CONTAINER_ID"), conId, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSContainerVsType", c);
			JSONObject typeDataModel = new JSONObject();
			Iterator<Row> it = dO.getRows("ADSContainerVsType");	
			while(it.hasNext()) {
				JSONObject type = new JSONObject();
				Row typeRow = (Row)it.next();
				List<String> columns = typeRow.getColumns();
				for(String col : columns) {
					type.put(col, typeRow.get(col));
				}
				// There is no fallback counter here, so a type without PRIORITY_ID throws and
				// leaves the result empty.
				typeDataModel.put(type.getString("PRIORITY_ID"), type);
			}
			c = new Criteria(Column.getColumn("ADSContainerVsDuration", "CONTAINER_ID"), conId, 0);
			// No priority filter is applied, so hidden durations with priority -1 are included.
			dO = CommonUtil.getPersistence().get("ADSContainerVsDuration", c);
			JSONObject durationDataModel = new JSONObject();
			Iterator<Row> it1 = dO.getRows("ADSContainerVsDuration");	
			while(it1.hasNext()) {
				JSONObject duration = new JSONObject();
				Row durationRow = (Row)it1.next();
				List<String> columns = durationRow.getColumns();
				for(String col : columns) {
					duration.put(col, durationRow.get(col));
				}
				durationDataModel.put(duration.getString("PRIORITY_ID"), duration);
			}
			optionDataModel.put("TYPE", typeDataModel);
			optionDataModel.put("DURATION", durationDataModel);	
		} catch(Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return optionDataModel;
	}
}
