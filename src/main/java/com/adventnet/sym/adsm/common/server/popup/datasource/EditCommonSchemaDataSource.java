/*
 * Fills an add-remove popup that lets the user pick and order common schema objects. The selected
 * list comes from TemplateHandler.getCommonSchema; its value strings are passed to
 * TemplateHandler.getSchemaObjects to obtain the available list. Both JSON lists are turned into
 * maps of value, label and combined value string, then packed with display settings into the
 * Properties handed to initModel. The table, tree and search fills do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupAddRemoveDataModel;
import com.adventnet.sym.adsm.security.server.TemplateHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditCommonSchemaDataSource implements FillDataModel{

	public void fillAddRemoveDataModel(PopupReqParams popupReqParams,
			DataModel idataModel) {
		PopupAddRemoveDataModel dataModel=(PopupAddRemoveDataModel)idataModel;
		try{
			Long loginId = popupReqParams.getLoginId() ;
			popupReqParams.getInputParamsMap();
			// Selected entries are read first because their values are needed to request the
			// available entries.
			JSONArray aSelectedList = TemplateHandler.getCommonSchema(popupReqParams.getRb());
			ArrayList aAvailableSelectionList = getSchemaGuidList(aSelectedList);
			JSONArray aAvailableList = TemplateHandler.getSchemaObjects(loginId, popupReqParams.getAuthObject(), popupReqParams.getRb(), aAvailableSelectionList);
			ArrayList newVisibleColumnList = getDataModelSpcificList(aSelectedList);
				ArrayList newAvailableColumnList = getDataModelSpcificList(aAvailableList);
				Hashtable inputSpecificDetails = new Hashtable();			
				inputSpecificDetails.put("uniqueId",6052);
				inputSpecificDetails.put("showUpDown",true);
				inputSpecificDetails.put("showAddCustomAttributeLink",false);
				Properties prop = new Properties();
				prop.put("selectedColumnList",newVisibleColumnList);
				prop.put("availableColumnList",newAvailableColumnList);
				prop.put("inputSpecificDetails",inputSpecificDetails);
				prop.put("availableColumnName","jsp.common_schema.available_schema_objects");
				prop.put("selectedColumnName","jsp.common_schema.selected_schema_objects");
				// Ordering changes are switched off only for popup 272; other popups leave
				// changeOrdering unset.
				if(popupReqParams.getPopupId() == 272l) {
					prop.put("changeOrdering", false);
				}				
			dataModel.initModel(prop);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void fillTableDataModel(PopupReqParams popupReqParams,
			DataModel idataModel) {
		
	}
	
	public void fillTreeDataModel(PopupReqParams popupReqParams,
			DataModel idataModel) {
		
	}
	
	public void fillSearchDataModel(PopupReqParams popupReqParams,
			DataModel idataModel) {
		
	}
	
	/**
	 * Turns each JSON entry with "label" and "value" into a map; value "g1" with label "User"
	 * gives VALUE_STRING "g1:User" and RELATIONAL_TYPE 0. If an entry fails to read, the entries
	 * converted so far are returned.
	 */
	private ArrayList getDataModelSpcificList(JSONArray aList) {
		ArrayList newList = new ArrayList();	
		try{
			for(int i=0; i<aList.length(); i++) {
			    JSONObject prop = aList.getJSONObject(i);
			    String dispName = (String)prop.get("label");
			    String value = (String)prop.get("value");
				HashMap newMap = new HashMap();
				String valueStr = value + ":"+dispName;
				newMap.put("VALUE",value);
				newMap.put("VALUE_STRING",valueStr);
				newMap.put("LABEL",dispName);
				newMap.put("RELATIONAL_TYPE",0);
				newList.add(newMap);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return newList;
	}
	
	/**
	 * Collects the "value" string of each entry in order; if any entry fails to read, null is
	 * returned instead of a partial list.
	 */
	private ArrayList getSchemaGuidList(JSONArray aSelectedList) {
		try{
			ArrayList schemaGuidList = new ArrayList();
			for(int i=0; i<aSelectedList.length(); i++) {
			    JSONObject prop = aSelectedList.getJSONObject(i);
				schemaGuidList.add(prop.getString("value"));
			}
			return schemaGuidList;	
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	

}
