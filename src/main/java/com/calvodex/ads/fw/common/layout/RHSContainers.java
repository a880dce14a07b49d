/*
 * Builds the right-hand-side container model for one layout. Each ADSLayoutRHS row of the layout
 * becomes a JSON object holding every column of the row plus WIDTH from WidgetsHandler. The result
 * is keyed by the row's PRIORITY_ID as a string. On any exception it logs and returns what was
 * built so far.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Pulls the data model for RHSContainers attribute of Layout.
 */
public class RHSContainers implements LayoutConstants {
	
	private static final Logger LOGGER = Logger.getLogger(RHSContainers.class.getName());
	
	public JSONObject getDataModel(Long layoutId) {
		JSONObject containerDataModel = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLayoutRHS", "LAYOUT_ID"), layoutId, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSLayoutRHS", c);
			
			Iterator<Row> it = dO.getRows("ADSLayoutRHS");
			while(it.hasNext()) {
				JSONObject container = new JSONObject();
				Row conRow = it.next();
				// Unboxing to long throws for a null CONTAINER_ID, which stops the loop through
				// the catch.
				long containerId = (long) conRow.get("CONTAINER_ID");
				// WIDTH is set before the row columns are copied, so a WIDTH column in the row
				// would replace this value.
				container.put("WIDTH", WidgetsHandler.getContainerAttribute(containerId, "WIDTH"));
				
				List<String> columns = conRow.getColumns();
				for(String col : columns) {
					container.put(col, conRow.get(col));
				}
				// Rows with the same PRIORITY_ID replace each other, so the last one read is kept;
				// a missing PRIORITY_ID gives the key "".
				containerDataModel.put(container.optString("PRIORITY_ID"), container);
			}	
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at RHSContainers : ", e );			
		}		
		return containerDataModel;		
	}
}
