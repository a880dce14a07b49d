/*
 * Builds the column lists for a report view's add/remove column popup. fillAddRemoveDataModel
 * reads the filter id, page id and report id from the request's input params. It takes columns
 * from one of three sources, tried in this order: the Office 365 account component, the column
 * customization component, then the plain report view settings. It converts the visible and
 * available lists into VALUE/LABEL maps and hands them, with the filter id and caption keys, to
 * the model through initModel. Table, tree and search fills do nothing here, and
 * RVAdditionalColumnDataSource overrides the add/remove fill.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupAddRemoveDataModel;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.resultview.ColumnCustomizationHandler;
import com.adventnet.sym.adsm.common.server.util.RVColumnUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Add/remove column popup for report views; chooses the column source by which component the
 * report has.
 */
public class RVCustomizeColumn implements FillDataModel {

	public RVCustomizeColumn() {

	}

	/**
	 * Every branch assigns both lists through a converter that returns a non-null list, so
	 * initModel only ever gets populated or empty lists; a failed lookup skips initModel instead.
	 */
	public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel idataModel) {

		PopupAddRemoveDataModel dataModel = (PopupAddRemoveDataModel) idataModel;

		Integer viewModelId = popupReqParams.getViewModelId();
		try {
			Long loginId = popupReqParams.getLoginId();
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();

			// getInt and getLong throw when a key is missing, which jumps to the catch and leaves
			// the model uninitialised.
			Integer uniqueId = inputParamsMap.getInt("filterId");
			Long pageID = inputParamsMap.getLong("cvcDataModelId");
			// isUnion is read only by the column customization branch below.
			Boolean isUnion =  RVUtil.getUnionType(uniqueId);
			Integer reportId = inputParamsMap.getInt("reportId");
			
			ArrayList newVisibleColumnList = null, newAvailableColumnList = null;
					
			
			 // The Office 365 account component takes priority over column customization; the two
			 // lists come as Properties rather than HashMaps, so they use the Props converter.
			 if(CVCUtil.isComponentAvailable(reportId, "O365_ACCOUNT_SEL_COMPONENT")) {
				 
					ArrayList visibleColumnList = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId);
										
					 // The view columns just fetched are passed in, so the editable list is worked
					 // out against what this login currently sees.
					 ArrayList availableColumnList  = ReportAttributeHandler.getInstance().getEditColumn(reportId, visibleColumnList);
					 
					 newVisibleColumnList = getDataModelSpcificListFromProps(visibleColumnList);
					 newAvailableColumnList = getDataModelSpcificListFromProps(availableColumnList);
					
			 }  else {
			
			
			if(CVCUtil.isComponentAvailable(reportId, "COLUMN_CUSTOMIZATION_COMPONENT")) {
				
				ArrayList visibleColumnList = ColumnCustomizationHandler.getVisibleColumnList(uniqueId, loginId);
															
				// The available list is computed with the visible list so columns already shown
				// can be told apart.
				ArrayList availableColumnList = ColumnCustomizationHandler.getAvailableColumnList(uniqueId, pageID, visibleColumnList, isUnion); 
				
				newVisibleColumnList = getDataModelSpcificList(visibleColumnList);
				newAvailableColumnList = getDataModelSpcificList(availableColumnList);
				
			} else {

			// Without either component, the plain report view column settings for this login are
			// used.
			ArrayList visibleColumnList = RVColumnUtil.getViewColumnList(loginId, reportId.intValue(), uniqueId.intValue());
						
			// Same pattern for the fallback source, keyed by login, report and filter id.
			ArrayList availableColumnList = RVColumnUtil.getEditColumn(loginId, reportId, uniqueId, visibleColumnList);
			
			newVisibleColumnList = getDataModelSpcificList(visibleColumnList);
			newAvailableColumnList = getDataModelSpcificList(availableColumnList);
			}
			}
			
			Hashtable inputSpecificDetails = new Hashtable();
			// The filter id travels inside inputSpecificDetails rather than as a top-level
			// property.
			inputSpecificDetails.put("uniqueId", uniqueId);
			inputSpecificDetails.put("showUpDown", true);// No I18N
																										
			Properties prop = new Properties();
			// Both lists go under these top-level keys; the subclass instead puts bare ids under
			// selectedCols inside inputSpecificDetails and sets no available list.
			prop.put("selectedColumnList", newVisibleColumnList);
			prop.put("availableColumnList", newAvailableColumnList);
			prop.put("inputSpecificDetails", inputSpecificDetails);
			// These are message keys for the two list captions, not display text.
			prop.put("availableColumnName", "admp.reports.add_rem_column.text.available_attribs");// No I18N
			prop.put("selectedColumnName", "admp.reports.add_rem_column.text.selected_attribs");// No I18N

			dataModel.initModel(prop);

		}
		catch (Exception ex) {
			// The failure is only printed, so the caller gets no exception and the model stays
			// uninitialised.
			ex.printStackTrace();
			System.out.println("Exception occurrs while getting input data in AddRemoveColumnModel dataProvider.");
		}
	}

	/**
	 * Converts attribute maps to VALUE/LABEL/TOOL_TIP entries, using the display name for both
	 * label and tooltip.
	 */
	private ArrayList getDataModelSpcificList(ArrayList aList) {

		ArrayList newList = new ArrayList();

		// An entry without ATTRIB_DISP_NAME or ATTRIB_ID still yields a map with null LABEL or
		// VALUE; a non-HashMap entry throws ClassCastException and ends the fill.
		for (int i = 0; i < aList.size(); i++) {
			HashMap map = (HashMap) aList.get(i);
			String dispName = (String) map.get("ATTRIB_DISP_NAME");
			Integer value = (Integer) map.get("ATTRIB_ID");
			HashMap newMap = new HashMap();
			newMap.put("VALUE", value);
			newMap.put("LABEL", dispName);
			newMap.put("TOOL_TIP", dispName);
			newList.add(newMap);
		}
		return newList;
	}
	
	/**
	 * Same conversion for Properties entries, but no TOOL_TIP is set.
	 */
	private ArrayList getDataModelSpcificListFromProps(ArrayList aList) {

		ArrayList newList = new ArrayList();

		for (int i = 0; i < aList.size(); i++) {
			// Properties.get is used rather than getProperty because getProperty returns null for
			// the Integer ATTRIB_ID value.
			Properties prop = (Properties) aList.get(i);
			String dispName = (String) prop.get("ATTRIB_DISP_NAME");
			Integer value = (Integer) prop.get("ATTRIB_ID");
			HashMap newMap = new HashMap();
			newMap.put("VALUE", value);
			newMap.put("LABEL", dispName);
			newList.add(newMap);
		}
		return newList;
	}

	/**
	 * Left empty because this source only serves add/remove models, so table, tree and search
	 * requests leave the model untouched.
	 */
	public void fillTableDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
	}

	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
		
	}
}
