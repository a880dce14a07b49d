/*
 * Builds one flat model for a container's component. A single query on CONTAINER_ID reads the
 * ADSCONTAINERVSCOMPONENT mapping and ADSLAYOUTMODULES, and the columns of one row from each table
 * are copied.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContainerComponent implements LayoutConstants
{
	java.util.logging.Logger out = java.util.logging.Logger.getLogger("ADSLayoutLogger");
	
	public JSONObject getDataModel(Long conId){
		
		JSONObject containerComponent = new JSONObject();
		try{
			
			Criteria c  = new Criteria(Column.getColumn(ADSCONTAINERVSCOMPONENT,CONTAINER_ID),conId,0);
			
			List<String> tableList=new ArrayList<String>();
			tableList.add(ADSCONTAINERVSCOMPONENT);
			tableList.add(ADSLAYOUTMODULES);
			
			DataObject dO = CommonUtil.getPersistence().get(tableList, c);
			
			// merge the component mapping and its module definition into one model
			if(!dO.isEmpty()){
				Row componentRow = dO.getRow(ADSCONTAINERVSCOMPONENT);
				List<String> columns = componentRow.getColumns();
				for(String col:columns){
					containerComponent.put(col,componentRow.get(col));
				}
				
				// Module columns are copied second, so on a shared column name the module's value
				// replaces the mapping's.
				Row moduleRow = dO.getRow(ADSLAYOUTMODULES);
				columns = moduleRow.getColumns();
				for(String col:columns){
					containerComponent.put(col,moduleRow.get(col));
				}
			}
			
			
			
		}catch(Exception e){
			e.printStackTrace();
		}
		// An empty DataObject or any exception leaves an empty object, which LayoutAction treats
		// as no component available.
		return containerComponent;
	}

}
