/*
 * Fills the add/remove popup that chooses which columns a list view shows. fillAddRemoveDataModel
 * gets the visible and available columns for the module named in the input parameters. For
 * WF_ALL_REQUESTS they come from the workflow attribute handler, and for any other module from the
 * custom view configuration. Both lists are converted with getDataModelSpcificList and passed,
 * with resource keys for their headings, to the model's initModel.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupAddRemoveDataModel;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class CVCustomizeColumn implements FillDataModel {
	public CVCustomizeColumn() {
	}

	public void fillAddRemoveDataModel(PopupReqParams prp, DataModel dataModel) {
		PopupAddRemoveDataModel addRemoveDataModel = (PopupAddRemoveDataModel) dataModel;
		prp.getViewModelId();
		try {
			Long loginId = prp.getLoginId();
			JSONObject inputParamsMap = prp.getInputParamsMap();
			String moduleName = inputParamsMap.getString("moduleName");

			ArrayList visibleColumnList = new ArrayList();
			ArrayList availableColumnList = new ArrayList();
			// Default map keys for the column label and id. The workflow lists use
			// ATTRIB_DISP_NAME and WF_ATTRIB_ID instead, so the chosen keys are passed on to the
			// converter.
			String columnName = "COLUMN_NAME";
			String columnId = "COLUMN_ID";

			if (moduleName.equalsIgnoreCase("WF_ALL_REQUESTS")) {
				visibleColumnList = WFAttributeHandler.getInstance()
						.getListReqDefaultColumnList(loginId);
				// The available workflow columns are computed from the visible list just fetched,
				// so these two calls must stay in this order.
				availableColumnList = WFAttributeHandler.getInstance()
						.getListReqEditColumnList(visibleColumnList);
				columnName = "ATTRIB_DISP_NAME";
				columnId = "WF_ATTRIB_ID";
			} else {

				HashMap visibleNonVisibleMap = ColumnConfiguration
						.getCustomVisibleList(moduleName, loginId);
				visibleColumnList = (ArrayList) visibleNonVisibleMap
						.get("visibleList");
				availableColumnList = (ArrayList) visibleNonVisibleMap
						.get("nonVisibleList");

			}

			ArrayList newVisibleColumnList = getDataModelSpcificList(
					visibleColumnList, columnName, columnId, moduleName);
			ArrayList newAvailableColumnList = getDataModelSpcificList(
					availableColumnList, columnName, columnId, moduleName);
			// Passed to the model unchanged as its input-specific details.
			Hashtable inputSpecificDetails = new Hashtable();
			inputSpecificDetails.put("uniqueId", 1);
			inputSpecificDetails.put("showUpDown", true);
			Properties prop;
			prop = new Properties();
			prop.put("selectedColumnList", newVisibleColumnList);
			prop.put("availableColumnList", newAvailableColumnList);
			prop.put("inputSpecificDetails", inputSpecificDetails);
			prop.put("availableColumnName",
					"admp.reports.add_rem_column.text.available_attribs");
			prop.put("selectedColumnName",
					"admp.reports.add_rem_column.text.selected_attribs");
			addRemoveDataModel.initModel(prop);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out
					.println("Exception occurrs while getting input data in AddRemoveColumnModel dataProvider.");
		}

	}

	/**
	 * Turns column maps into VALUE, LABEL and TOOL_TIP entries, using the display name for both
	 * label and tool tip and keeping the list order. The exclusion test checks the module name
	 * before reading COLUMN_ID, so that key is read only when the module is Audit, anomalySel or
	 * HDTAuthTokens. Maps without it, such as the workflow ones, are therefore never cast.
	 */
	private ArrayList getDataModelSpcificList(ArrayList aList,
			String columnName, String columnId, String moduleName) {
		HashMap map;
		ArrayList newList = new ArrayList();
		HashMap newMap;
		for (int i = 0; i < aList.size(); i++) {
			map = (HashMap) aList.get(i);
			String dispName = (String) map.get(columnName);
			Integer value = (Integer) map.get(columnId);
			// skip the columns excluded for these modules
			if ((moduleName.equalsIgnoreCase("Audit") && ((Integer) map
					.get("COLUMN_ID")).intValue() == 806)
					|| (moduleName.equalsIgnoreCase("anomalySel") && ((Integer) map
							.get("COLUMN_ID")).intValue() == 815)
					|| (moduleName.equalsIgnoreCase("HDTAuthTokens") && ((Integer) map
							.get("COLUMN_ID")).intValue() == 1118)) {
				continue;
			}
			newMap = new HashMap();
			newMap.put("VALUE", value);
			newMap.put("LABEL", dispName);
			newMap.put("TOOL_TIP", dispName);
			newList.add(newMap);
		}
		return newList;
	}

	public void fillTableDataModel(PopupReqParams prp, DataModel dataModel) {
	}

	public void fillTreeDataModel(PopupReqParams prp, DataModel dataModel) {
	}

	public void fillSearchDataModel(PopupReqParams prp, DataModel dataModel) {
	}

}
