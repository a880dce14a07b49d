/*
 * Loads the menus attached to a layout container and returns them as JSON keyed by priority. One
 * query fetches the link and menu tables together. Each menu row becomes a JSON object whose
 * display name is translated through the resource bundle.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
	

	public JSONObject getDataModel(Long conId, ADSResourceBundle rb) {
		JSONObject menuDataModel = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("ADSContainerVsMenu", "CONTAINER_ID"), conId, QueryConstants.EQUAL);
			List<String> tableList = new ArrayList<>();
			tableList.add("ADSContainerVsMenu");
			tableList.add("ADSMenu");
			DataObject dO = CommonUtil.getPersistence().get(tableList, c);
			Iterator<?> it = dO.getRows("ADSMenu");
			while( it.hasNext()) {
				JSONObject menu = new JSONObject();
				Row menuRow = (Row) it.next();
				List<String> columns = menuRow.getColumns();
				for( String col : columns) {
					menu.put(col, (col.equalsIgnoreCase("DISPLAY_NAME")) ? rb.getString((String) menuRow.get(col)) : menuRow.get(col));
				}
				// The link row for this menu supplies PRIORITY_ID, which becomes the key, so two
				// menus with the same priority leave only the later one.
				c = new Criteria(Column.getColumn("ADSContainerVsMenu", "MENU_ID"),menu.getString("MENU_ID"), QueryConstants.EQUAL);
				Long priorityId = (Long) dO.getRow("ADSContainerVsMenu",c).get("PRIORITY_ID");
				menuDataModel.put(priorityId.toString(), menu);
			}
		} catch (Exception e) {
			// Errors are logged at INFO, and any menus added before the failure are still
			// returned.
			out.log(Level.INFO," ",e);
		}
		return menuDataModel;
	}

}
