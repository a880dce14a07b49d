/*
 * Loads the right-hand side containers of a layout into one JSON object keyed by priority. It
 * reads every ADSLayoutRHS row for the layout id and copies each row's columns into a JSON object.
 * It adds the container width from WidgetsHandler and stores the result under the row's
 * PRIORITY_ID.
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

public class RHSContainers implements LayoutConstants
{
	Logger out = Logger.getLogger("ADSLayoutLogger");


	public JSONObject getDataModel(Long layoutId)
	{
		JSONObject containerDataModel = new JSONObject();
		try
		{
			Criteria c = new Criteria(Column.getColumn(ADSLAYOUTRHS, LAYOUT_ID), layoutId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get(ADSLAYOUTRHS, c);

			Iterator<Row> it = dO.getRows(ADSLAYOUTRHS);

			while(it.hasNext())
			{
				JSONObject container = new JSONObject();
				Row conRow = (Row) it.next();
				// The cast unboxes CONTAINER_ID, so a row with no container id throws and ends the
				// load through the catch below.
				long containerId = (Long) conRow.get(CONTAINER_ID);
				container.put(CONTAINER_SIZE, WidgetsHandler.getContainerAttribute(containerId, WIDTH));

				// Row columns are copied after the width. Since CONTAINER_SIZE is also WIDTH, a
				// WIDTH column in the row replaces the value from WidgetsHandler.
				List<String> columns = conRow.getColumns();
				for(String col : columns)
				{
					container.put(col, conRow.get(col));
				}
				// Keyed by priority as a string, e.g. priority 2 gives key "2". Two rows with the
				// same priority leave only the later one.
				containerDataModel.put(container.optString(PRIORITY_ID), container);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged, and the containers gathered so far are returned, so callers
			// get an empty or partial object instead of an exception.
			out.log(Level.INFO," ",e);
		}

		return containerDataModel;
	}
}
