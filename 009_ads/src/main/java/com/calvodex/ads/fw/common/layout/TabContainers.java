/*
 * Loads the containers placed on one tab into a JSON object keyed by priority, taking either the
 * header or the non-header containers according to the IS_HEADER flag. Each matching
 * ADSTabVsContainer row becomes a JSON object holding all of its columns plus the container width
 * from WidgetsHandler.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TabContainers implements LayoutConstants
{
	Logger out = Logger.getLogger("ADSLayoutLogger");

	/**
	 * Defaults to the non-header containers.
	 */
	public JSONObject getDataModel(Long tabId)
	{
		return getDataModel(tabId, false);
	}

	public JSONObject getDataModel(Long tabId, boolean isHeader)
	{
		JSONObject containerDataModel = new JSONObject();
		try
		{
			Criteria c = new Criteria(Column.getColumn(ADSTABVSCONTAINER, TAB_ID), tabId, QueryConstants.EQUAL);
			// Both conditions must hold, so the header and body containers of one tab come from
			// separate calls.
			c = c.and(new Criteria(Column.getColumn(ADSTABVSCONTAINER, IS_HEADER), isHeader, QueryConstants.EQUAL));
			DataObject dO = CommonUtil.getPersistence().get(ADSTABVSCONTAINER, c);

			Iterator<Row> it = dO.getRows(ADSTABVSCONTAINER);

			while(it.hasNext())
			{
				JSONObject container = new JSONObject();
				Row conRow = (Row) it.next();
				long containerId = (Long) conRow.get(CONTAINER_ID);
				container.put(CONTAINER_SIZE, WidgetsHandler.getContainerAttribute(containerId, WIDTH));

				// Copied after the width, so a WIDTH column in the row overrides the
				// WidgetsHandler value under the shared key.
				List<String> columns = conRow.getColumns();
				for(String col : columns)
				{
					container.put(col, conRow.get(col));
				}
				// getLong turns the priority into a number before making the key, e.g. 4 gives
				// "4". A missing or non-numeric PRIORITY_ID throws, which the catch turns into a
				// partial result. Equal priorities overwrite each other.
				containerDataModel.put(String.valueOf(container.getLong(PRIORITY_ID)), container);
			}
		}
		catch (Exception e)
		{
			// Failures are logged at INFO and never reach the caller.
			out.log(Level.INFO," ",e);
		}

		return containerDataModel;
	}
}
