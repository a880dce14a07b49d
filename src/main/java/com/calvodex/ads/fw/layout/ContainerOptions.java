/*
 * Collects a container's type rows and duration rows, each from its own query on CONTAINER_ID.
 * Each set goes into a map keyed by the row's PRIORITY_ID string, and the two maps are returned
 * together under TYPE and DURATION.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ContainerOptions implements LayoutConstants
{
	java.util.logging.Logger out = java.util.logging.Logger.getLogger("ADSLayoutLogger");
	
	public JSONObject getDataModel(Long conId){
		
		JSONObject optionDataModel = new JSONObject();
		try{
			Criteria c  = new Criteria(Column.getColumn(ADSCONTAINERVSTYPE,CONTAINER_ID),conId,0);
			DataObject dO = CommonUtil.getPersistence().get(ADSCONTAINERVSTYPE, c);
			
			JSONObject typeDataModel = new JSONObject();
			Iterator<Row> it= dO.getRows(ADSCONTAINERVSTYPE);
			while(it.hasNext()){
				JSONObject type = new JSONObject();
				Row typeRow = it.next();
				
				List<String> columns = typeRow.getColumns();
				for(String col:columns){
					type.put(col,typeRow.get(col));
				}
				// Rows sharing a PRIORITY_ID overwrite each other, and the last one read wins.
				typeDataModel.put(type.getString(PRIORITY_ID),type);
			}
			
			// The criterion and DataObject variables are reused for the second query; the type
			// rows are already copied into typeDataModel.
			c  = new Criteria(Column.getColumn(ADSCONTAINERVSDURATION,CONTAINER_ID),conId,0);
			dO = CommonUtil.getPersistence().get(ADSCONTAINERVSDURATION, c);
			
			JSONObject durationDataModel = new JSONObject();
			it = dO.getRows(ADSCONTAINERVSDURATION);
			while(it.hasNext()){
				JSONObject duration = new JSONObject();
				Row durationRow = it.next();
				
				List<String> columns = durationRow.getColumns();
				for(String col:columns){
					duration.put(col,durationRow.get(col));
				}
				durationDataModel.put(duration.getString(PRIORITY_ID),duration);
			}
			
			// Both maps are added only after both queries succeed, so an exception in either
			// leaves the result empty rather than half filled.
			optionDataModel.put(TYPE,typeDataModel);
			optionDataModel.put(DURATION,durationDataModel);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return optionDataModel;
	}

}
