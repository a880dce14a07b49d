package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * <p> The class <code>Tabs</code> is representing
 * tabs for a given layout retrieved from persistence layer.</p>
 */

public class Tabs implements LayoutConstants{
	
	Logger out = Logger.getLogger("ADSLayoutLogger");
	
	/**
	 * Getting <code>Tab</code> Properties for a given <code>LAYOUT_ID</code>.
	 * @param layoutId layout for which the tabs are required
	 * 
	 * @return JSONObject mapping the tab's <code>PRIORITY_ID</code> to the tab information for a given <code>LAYOUT_ID</code>.
	 */
	
	public JSONObject getDataModel(Long layoutId)
	{
		JSONObject tabDataModel = new JSONObject();
		try
		{
		// Loads this layout's ADSLayoutLHS rows together with the related ADSLayoutTabs rows in
		// one DataObject.
		Criteria c = new Criteria(Column.getColumn("ADSLayoutLHS", "LAYOUT_ID"),layoutId,0);
		List<String> tableList = new ArrayList<String>();
		tableList.add("ADSLayoutLHS");
		tableList.add("ADSLayoutTabs");
		DataObject dO = CommonUtil.getPersistence().get(tableList, c);
		Iterator<Row> it = dO.getRows("ADSLayoutTabs");
		while (it.hasNext()) {
			JSONObject tab = new JSONObject();
			Row tabRow = it.next();
			List<String> columns = tabRow.getColumns();			
		    for(String col : columns)
		    {
		    	tab.put(col,  tabRow.get(col));
		    }
		    // c is reused for an in-memory lookup of the LHS row linking this tab. That row's
		    // PRIORITY_ID, not the tab's own, becomes the key; priority 4 gives key "4".
		    c = new Criteria(Column.getColumn("ADSLayoutLHS", "TAB_ID"),tab.getString("TAB_ID"),0);
		    // If no LHS row matches, the exception ends the loop and only the tabs read so far are
		    // returned.
		    Long priorityId = (Long)dO.getRow("ADSLayoutLHS",c).get("PRIORITY_ID");
		    tabDataModel.put(priorityId.toString(), tab);
		}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return tabDataModel;
	}
	

}
