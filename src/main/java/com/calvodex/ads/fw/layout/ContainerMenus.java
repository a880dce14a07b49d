/*
 * Loads a container's menus together with their ADSCONTAINERVSMENU mapping rows in one query, and
 * returns them keyed by each menu's priority within that container.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ContainerMenus implements LayoutConstants
{
	java.util.logging.Logger out = java.util.logging.Logger.getLogger("ADSLayoutLogger");
	
	public JSONObject getDataModel(Long conId){
		
		JSONObject menuDataModel = new JSONObject();
		try{
			Criteria c  = new Criteria(Column.getColumn(ADSCONTAINERVSMENU,CONTAINER_ID),conId,0);
			
			List<String> tableList=new ArrayList<String>();
			tableList.add(ADSCONTAINERVSMENU);
			tableList.add(ADSMENU);
			
			DataObject dO = CommonUtil.getPersistence().get(tableList, c);
			
			Iterator<Row> it= dO.getRows(ADSMENU);
			while(it.hasNext()){
				JSONObject menu = new JSONObject();
				Row menuRow = it.next();
				
				List<String> columns = menuRow.getColumns();
				for(String col:columns){
					menu.put(col,menuRow.get(col));
				}
				// menus are keyed by their priority within the container
				c = new Criteria(Column.getColumn(ADSCONTAINERVSMENU, MENU_ID), menu.getString(MENU_ID), 0);
				Long priorityId = (Long) dO.getRow(ADSCONTAINERVSMENU, c).get(PRIORITY_ID);
				menuDataModel.put(priorityId.toString(),menu);
			}
			
		}catch(Exception e){
			// A failure stops the loop, and menus stored before it are kept.
			e.printStackTrace();
		}
		return menuDataModel;
	}

}
