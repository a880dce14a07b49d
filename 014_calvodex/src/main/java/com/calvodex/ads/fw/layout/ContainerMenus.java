/*
 * Builds a map of a container's menus, keyed by the priority on each container-to-menu link row,
 * with each menu's DISPLAY_NAME translated through the given resource bundle. Both tables are read
 * in one fetch. Each menu's link row is then looked up in that same DataObject, not with another
 * query.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ContainerMenus implements LayoutConstants {
	
	Logger out = Logger.getLogger("ADSLayoutLogger");

	/**
	 * Method to provide a data model for the Container Menus
	 */
	public JSONObject getDataModel(Long conId, ADSResourceBundle rb) {
		JSONObject menuDataModel = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("ADSContainerVsMenu", "CONTAINER_ID"), conId, 0);
			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSContainerVsMenu");
			tableList.add("ADSMenu");
			DataObject dO = CommonUtil.getPersistence().get(tableList, c);
			Iterator<?> it = dO.getRows("ADSMenu");	
			while(it.hasNext()) {
				JSONObject menu = new JSONObject();
				Row menuRow = (Row)it.next();
				List<String> columns = menuRow.getColumns();
				for(String col : columns) {
					// Only DISPLAY_NAME is treated as a bundle key; every other column is copied
					// as stored.
					menu.put(col, (col.equalsIgnoreCase("DISPLAY_NAME") ? rb.getString((String)menuRow.get(col)) : menuRow.get(col)));
				}
				c = new Criteria(Column.getColumn("ADSContainerVsMenu", "MENU_ID"), menu.getString("MENU_ID"), 0);
				Long priorityId = (Long) dO.getRow("ADSContainerVsMenu", c).get("PRIORITY_ID");
				// Menus sharing a priority overwrite each other, so the last one iterated is kept.
				// Any failure is logged, and the menus added so far are returned.
				menuDataModel.put(priorityId.toString(), menu);
			}	
		} catch(Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return menuDataModel;
	}
}
