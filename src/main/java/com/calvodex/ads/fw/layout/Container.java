/*
 * Loads one container's row from ADSLAYOUTCONTAINERS, selected by CONTAINER_ID, into a JSON
 * object.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.List;

import org.json.JSONObject;

public class Container implements LayoutConstants
{
	java.util.logging.Logger out = java.util.logging.Logger.getLogger("ADSLayoutLogger");
	
	public JSONObject getDataModel(Long conId){
		
		JSONObject containerDataModel = new JSONObject();
		try{
			Criteria c  = new Criteria(Column.getColumn(ADSLAYOUTCONTAINERS,CONTAINER_ID),conId,0);
			DataObject dO = CommonUtil.getPersistence().get(ADSLAYOUTCONTAINERS, c);
			Row conRow = dO.getRow(ADSLAYOUTCONTAINERS);
			List<String> columns = conRow.getColumns();
			
			// Each column of the one row read becomes a key holding its value. Any exception is
			// printed and the object, possibly empty or partly filled, is returned.
			for(String col:columns){
				containerDataModel.put(col,conRow.get(col));
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return containerDataModel;
	}

}
