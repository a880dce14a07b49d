package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * <p> The class <code>TabContainers</code> is representing
 * containers for a given tab retrieved from persistence layer.</p>
 */
public class TabContainers implements LayoutConstants
{
	
	Logger out = Logger.getLogger("ADSLayoutLogger");
	
	/**
	 * Getting <code>Containers</code> Properties for a given <code>TAB_ID</code>.
	 * @param tabId for Which the containers are required
	 * 
	 * @return JSONObject mapping <code>PRIORITY_ID</code> to the properties of each container of the tab.
	 */
	
	public JSONObject getDataModel(Long tabId)
	{
		// Empty when the tab has no containers or a lookup fails; exceptions are printed, not
		// thrown.
		JSONObject containerDataModel = new JSONObject();
		try
		{
		Criteria c = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"),tabId,0);
		DataObject dO = CommonUtil.getPersistence().get("ADSTabVsContainer", c);
		Iterator<Row> it = dO.getRows("ADSTabVsContainer");
		while (it.hasNext()) {
			JSONObject container = new JSONObject();
			Row conRow = it.next();
			// All columns of the mapping row are copied as-is.
			List<String> columns = conRow.getColumns();			
		    for(String col : columns)
		    {
		    	container.put(col,  conRow.get(col));
		    }
		    // Keyed by PRIORITY_ID text, such as "3". A duplicate priority overwrites the earlier
		    // container.
		    containerDataModel.put(container.getString("PRIORITY_ID"), container);
		}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return containerDataModel;
	}
}
