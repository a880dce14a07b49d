/*
 * Fills the add/remove-columns popup. It picks a column-configuration module from the request's
 * filterId, fetches that module's visible and non-visible columns for the login, and reshapes both
 * lists into VALUE/LABEL entries for the PopupAddRemoveDataModel. Only fillAddRemoveDataModel does
 * work; the table and tree fills just print their names and the search fill is empty.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupAddRemoveDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class AutomationColumnDataSource implements FillDataModel {

	/**
	 *	Fills the add/remove column view with the visible and available columns.
	 */
	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {

		PopupAddRemoveDataModel dataModel = (PopupAddRemoveDataModel) iDataModel;
		popupReqParams.getViewModelId();

		try{
			Long loginId = popupReqParams.getLoginId();
			// filterId must be present in the input JSON; if getInt fails, the exception is
			// printed and the model is never initialized.
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			Integer filterId = inputParamsMap.getInt("filterId");
			HashMap visibleNonVisibleMap = new HashMap();
			// Four fixed filterId values map to fixed module names. Any other id takes the module
			// name from the moduleName input parameter instead.
			if(filterId.equals(121)) {
				visibleNonVisibleMap = ColumnConfiguration.getCustomVisibleList("MGMTAUTOMATION", loginId);
			} else if (filterId.equals(102)){
				visibleNonVisibleMap = ColumnConfiguration.getCustomVisibleList("VIEWSCHEDULER", loginId);
			} else if (filterId.equals(112)){
				visibleNonVisibleMap = ColumnConfiguration.getCustomVisibleList("VIEWADVSCHEDULER", loginId);
			} else if (filterId.equals(122)){ //AccessCertification add column case
				visibleNonVisibleMap = ColumnConfiguration.getCustomVisibleList("AccessCertification", loginId);
			} else {
				String moduleName = inputParamsMap.getString("moduleName");
				visibleNonVisibleMap = ColumnConfiguration.getCustomVisibleList(moduleName, loginId);
			}

			// The lookup returns the visible and non-visible column lists under the visibleList
			// and nonVisibleList keys; they become the selected and available sides.
			ArrayList visibleColumnList = (ArrayList) visibleNonVisibleMap.get("visibleList");
			ArrayList availableColumnList = (ArrayList) visibleNonVisibleMap.get("nonVisibleList");

			ArrayList newVisibleColumnList = getDataModelSpcificList(visibleColumnList);
			ArrayList newAvailableColumnList = getDataModelSpcificList(availableColumnList);
			// Sends the filterId back as uniqueId and sets showUpDown to true for the model.
			Hashtable inputSpecificDetails = new Hashtable();
			inputSpecificDetails.put("uniqueId", filterId);
			inputSpecificDetails.put("showUpDown", true);
			Properties prop = new Properties();
			prop.put("selectedColumnList", newVisibleColumnList);
			prop.put("availableColumnList", newAvailableColumnList);
			prop.put("inputSpecificDetails", inputSpecificDetails);
			// The two headings are passed as resource keys, not as resolved text.
			prop.put("availableColumnName", "admp.reports.add_rem_column.text.available_attribs");
			prop.put("selectedColumnName", "admp.reports.add_rem_column.text.selected_attribs");
			dataModel.initModel(prop);
		} catch(Exception ex){
			System.out.println("Exception occurrs while getting input data in AddRemoveColumnModel dataProvider.");
			ex.printStackTrace();
		}
	}

	/**
	 * Copies each column map into a new map with COLUMN_ID as VALUE and COLUMN_NAME as LABEL,
	 * keeping list order; an empty list gives an empty list.
	 */
	private ArrayList getDataModelSpcificList(ArrayList aList){
		ArrayList newList  = new ArrayList();
		for(int i=0; i<aList.size();i++){
			HashMap map = (HashMap) aList.get(i);
			String dispName = (String) map.get("COLUMN_NAME");
			Integer value = (Integer) map.get("COLUMN_ID");
			HashMap newMap = new HashMap();
			newMap.put("VALUE", value);
			newMap.put("LABEL", dispName);
			newList.add(newMap);
		}
		return newList;
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
		System.out.println("fillTableDataModel");

	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
		System.out.println("fillTreeDataModel");

	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
		
	}

}
