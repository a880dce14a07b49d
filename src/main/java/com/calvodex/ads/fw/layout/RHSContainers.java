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
 * <p> The class <code>RHSContainers</code> is representing
 * the RHS containers of a layout retrieved from persistence layer.</p>
 */

public class RHSContainers  implements LayoutConstants
{
	
	Logger out = Logger.getLogger("ADSLayoutLogger");
	
		/**
		 * Getting RHS container properties for a given <code>LAYOUT_ID</code>.
		 * @param layoutId layout for which the RHS containers are required
		 * 
		 * @return JSONObject mapping <code>PRIORITY_ID</code> to the properties of each RHS container.
		 */
		
		public JSONObject getDataModel(Long layoutId)
		{
			// An empty object is returned when no rows match or any lookup fails, since exceptions
			// are printed and swallowed.
			JSONObject containerDataModel = new JSONObject();
			try
			{
			Criteria c = new Criteria(Column.getColumn("ADSLayoutRHS", "LAYOUT_ID"),layoutId,0);
			DataObject dO = CommonUtil.getPersistence().get("ADSLayoutRHS", c);
			Iterator<Row> it = dO.getRows("ADSLayoutRHS");
			while (it.hasNext()) {
				JSONObject container = new JSONObject();
				Row conRow = it.next();
				// Every column of the row is copied unchanged into the container object.
				List<String> columns = conRow.getColumns();			
			    for(String col : columns)
			    {
			    	container.put(col,  conRow.get(col));
			    }
			    // Keyed by PRIORITY_ID as a string; priority 2 gives key "2". Rows sharing a
			    // priority keep only the last one read.
			    containerDataModel.put(container.getString("PRIORITY_ID"), container);
			}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			return containerDataModel;
		}
}
