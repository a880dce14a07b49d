/*
 * Reads container rows from ADSLayoutContainers. getDataModel copies every column of one container
 * into a JSON object, and getContainerId finds a container's ID from its name within one layout.
 * Both catch every exception, log it at INFO, and return an empty or partly filled object or 0.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Container implements LayoutConstants{
	static Logger out = Logger.getLogger("ADSLayoutLogger");
	public JSONObject getDataModel(Long conId) {
		JSONObject containerDataModel = new JSONObject();
		try{
			// comparator 0: equal
			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), conId,
					0);
			DataObject dO = CommonUtil.getPersistence().get("ADSLayoutContainers",c);
			Row conRow = dO.getRow("ADSLayoutContainers");
			// Each column is copied under its own name. If the read fails, the object returned is
			// empty or holds the columns copied so far.
			List<String> columns = conRow.getColumns();
			
			for(String col : columns)
			{
				containerDataModel.put(col,conRow.get(col));
			}
		}
		catch(Exception e){
			out.log(Level.INFO," ",e);
		}
		return containerDataModel;
	}
	public static long getContainerId(String conName,long layoutId){
		// The method returns 0 when no container has this name in the layout or when the lookup
		// fails, so callers must treat 0 as not found.
		long containerId = 0;
		try{
			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"), conName, 0);
			c = c.and(new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"),Long.valueOf(layoutId), 0));
    		DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutContainers",c);
    		Row r = dataobject.getFirstRow("ADSLayoutContainers");
    		containerId = (Long) r.get("CONTAINER_ID");
		}
		catch(Exception e){
			out.log(Level.INFO," ",e);
		}
		return containerId;
	}
}
