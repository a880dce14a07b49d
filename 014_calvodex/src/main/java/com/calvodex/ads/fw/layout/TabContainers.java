/*
 * Builds a JSON map of the containers attached to one tab, keyed by each container's priority id.
 * getDataModel reads the tab-to-container link rows that match a tab id and a header flag. For
 * each row it copies every column into a JSON object and adds the container's size attribute,
 * looked up by container id. Any exception is logged and the map built so far is returned.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TabContainers implements LayoutConstants {
	
	Logger out = Logger.getLogger("ADSLayoutLogger");
	
	/**
	 * Defaults to the non-header containers of the tab.
	 */
	public JSONObject getDataModel(Long tabId) {
		return getDataModel(tabId, false);
	}
	
	public JSONObject getDataModel(Long tabId,boolean isHeader) {
		JSONObject containerDataModel = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn(ADSTABVSCONTAINER, TAB_ID), tabId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn(ADSTABVSCONTAINER, IS_HEADER), isHeader, QueryConstants.EQUAL));
			DataObject dO = CommonUtil.getPersistence().get(ADSTABVSCONTAINER, c);
			Iterator<Row> it = (Iterator) dO.getRows(ADSTABVSCONTAINER);
			while (it.hasNext()) {
				JSONObject container = new JSONObject();
				Row conRow = it.next();
				long containerId = ((Long) conRow.get(CONTAINER_ID)).longValue();
				// CONTAINER_SIZE is "WIDTH", so if the link row has its own WIDTH column, the copy
				// loop below replaces this looked-up value.
				container.put(CONTAINER_SIZE, WidgetsHandler.getContainerAttribute(containerId, CONTAINER_SIZE));

				List<String> columns = conRow.getColumns();
				for (String col : columns) {
					container.put(col, conRow.get(col));
				}

				// The key is the priority as a string, for example "3". Two rows with the same
				// priority share one key, and the later row replaces the earlier one.
				containerDataModel.put(String.valueOf(container.getLong(PRIORITY_ID)), container);
			}
		} catch (Exception e) {
			// The failure is logged at INFO. The caller gets a partial or empty map rather than an
			// exception.
			out.log(Level.INFO, " ", e);
		}
		return containerDataModel;
	}
}
