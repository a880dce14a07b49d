/*
 * Reads one ADSLayout row and returns its columns as a JSON object keyed by column name. Lookup
 * falls back step by step: the user's layout, then a layout matching the name, then the
 * DEFAULT_LAYOUT_ID row. Failures are printed and give an empty model.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.List;

import org.json.JSONObject;

public class Layout implements LayoutConstants
{
	java.util.logging.Logger out = java.util.logging.Logger.getLogger("ADSLayoutLogger");
	
	public JSONObject getDataModel(Long userId){
		
		JSONObject layoutDataModel = new JSONObject();
		try{
			Criteria c  = new Criteria(Column.getColumn(ADSLAYOUT,USER_ID),userId,0);
			DataObject dO = CommonUtil.getPersistence().get(ADSLAYOUT, c);
			
			// fall back to the default layout when the user has none of their own
			if(dO.isEmpty()){
				c  = new Criteria(Column.getColumn(ADSLAYOUT,LAYOUT_ID),DEFAULT_LAYOUT_ID,0);
				dO = CommonUtil.getPersistence().get(ADSLAYOUT, c);
			}
			
			// If the user has several layouts, only the row getRow picks is copied; if even the
			// default row is absent, the failure is printed and the model stays empty.
			Row layoutRow = dO.getRow(ADSLAYOUT);
			List<String> columns = layoutRow.getColumns();
			
			for(String col:columns){
				layoutDataModel.put(col,layoutRow.get(col));
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return layoutDataModel;
	}

	/**
	 * The user's layout of that name; without a name, the user's layout. When the user has none,
	 * the layout of that name, and last the default layout.
	 */
	public JSONObject getDataModel(Long userId, String layoutName){
		
		// An empty name is treated like null, skipping both name-based lookups.
		if(layoutName == null || layoutName.equals("")){
			return getDataModel(userId);
		}
		JSONObject layoutDataModel = new JSONObject();
		try{
			Criteria nameCriteria = new Criteria(Column.getColumn(ADSLAYOUT,"LAYOUT_NAME"),layoutName,0);
			DataObject dO = CommonUtil.getPersistence().get(ADSLAYOUT, new Criteria(Column.getColumn(ADSLAYOUT,USER_ID),userId,0).and(nameCriteria));
			
			if(dO.isEmpty()){
				// With no USER_ID condition, this can match another user's layout of the same
				// name.
				dO = CommonUtil.getPersistence().get(ADSLAYOUT, nameCriteria);
			}
			if(dO.isEmpty()){
				dO = CommonUtil.getPersistence().get(ADSLAYOUT, new Criteria(Column.getColumn(ADSLAYOUT,LAYOUT_ID),DEFAULT_LAYOUT_ID,0));
			}
			
			Row layoutRow = dO.getRow(ADSLAYOUT);
			// Null column values are left out, since org.json's put removes a key given null.
			for(String col:layoutRow.getColumns()){
				layoutDataModel.put(col,layoutRow.get(col));
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return layoutDataModel;
	}

}
