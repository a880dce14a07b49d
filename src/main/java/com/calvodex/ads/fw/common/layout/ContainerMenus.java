/*
 * Loads a container's menus from ADSMenu together with its ADSContainerVsMenu mapping rows. It
 * returns them as JSON keyed by each mapping's PRIORITY_ID, with display names translated through
 * the resource bundle. Failures are logged at INFO and leave only the menus read so far.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ContainerMenus implements LayoutConstants{
	Logger out = Logger.getLogger("ADSLayoutLogger");
	public JSONObject getDataModel(Long conId,ADSResourceBundle rb) {
		JSONObject menuDataModel = new JSONObject();
		try{
			// comparator 0: equal
			Criteria c = new Criteria(Column.getColumn("ADSContainerVsMenu", "CONTAINER_ID"), conId,
					0);
			List<String> tableList = new ArrayList<>();
			tableList.add("ADSContainerVsMenu");
			tableList.add("ADSMenu");
			DataObject dO = CommonUtil.getPersistence().get(tableList,c);
			Iterator<?> it = dO.getRows("ADSMenu");
			
			while(it.hasNext())
			{
				JSONObject menu = new JSONObject();
				Row menuRow = (Row) it.next();
				List<String> columns = menuRow.getColumns();
				for(String col : columns)
				{
					// Only DISPLAY_NAME is translated; all other columns are copied as stored.
					menu.put(col,col.equalsIgnoreCase("DISPLAY_NAME") ? rb.getString((String) menuRow.get(col)) : menuRow.get(col));
				}
				// The mapping row is looked up inside the DataObject already fetched, not by a new
				// query, so reassigning c does not change that fetch.
				c = new Criteria(Column.getColumn("ADSContainerVsMenu", "MENU_ID"), menu.get("MENU_ID"),
						0);
				Long priorityId = (Long)dO.getRow("ADSContainerVsMenu",c).get("PRIORITY_ID");
				// Menus with the same priority share a key, so the later one replaces the earlier.
				menuDataModel.put(priorityId.toString(),menu);
			}
		}
		catch(Exception e){
			out.log(Level.INFO," ",e);
		}
		return menuDataModel;
	}


}
