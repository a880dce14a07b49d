/*
 * Serves popup data requests and cleans submitted popup selections. getDataModel looks up the
 * view's class names in the handler and creates the request-params object and the data model by
 * reflection. It then fills the model with the data source class of the requested object type, and
 * getPopupData just serializes that model. validatePopupValue prunes selected values that a
 * PopupDataValidator data source rejects.
 */
package com.calvodex.ads.fw.common.mgmt.popup;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class PopupAction {
	
	public static JSONObject getPopupData(ADSPopupHandler popupHandler, JSONObject requestParams) throws Exception {
		PopupModel dataModel = getDataModel(popupHandler, requestParams);
		return dataModel.toJSONObject();
	}
	
	public static PopupModel getDataModel(ADSPopupHandler popupHandler, JSONObject requestParams) throws Exception {
		// VIEW_NAME is mandatory; getString throws if it is absent.
		String viewName = requestParams.getString("VIEW_NAME");
		//Fetch the data model params classname
		HashMap<String, String> viewModelInfo = popupHandler.getViewModelInfo(viewName);
		String paramsClassName = viewModelInfo.get("POPUP_PARAMS_HANDLER_CLASS");
		
		String dataModelClassName = viewModelInfo.get("DATA_MODEL_CLASS_NAME");
		
		PopupReqParams popupReqParams =  (PopupReqParams) Class.forName(paramsClassName).newInstance();
		// The handler is set before init, so it is already available to any init override.
		popupReqParams.setPopupHandler(popupHandler);
		popupReqParams.init(requestParams);
		
		String objectTypeName = popupReqParams.getObjectTypeName();
		String dataSourceClass = (String) popupHandler.getObjectTypeInfo(objectTypeName).get("DATA_SOURCE_CLASS_NAME");
		
		PopupModel dataModel = (PopupModel) Class.forName(dataModelClassName).newInstance();
		dataModel.fillDataModel(popupReqParams, dataSourceClass);
		return dataModel;
	}
	
	public static JSONObject validatePopupValue(ADSPopupHandler popupHandler, JSONObject  popupValue, String popupName) throws Exception {
		//Clean up popupvalue
		if(popupValue.has("selectedList") == false) {
			return popupValue;
		}
		JSONObject selectedList = popupValue.getJSONObject("selectedList");
		// Each key of selectedList is an object type name, and its value object is keyed by the
		// selected values. Data sources that do not implement the validator leave their values
		// untouched.
		for(String objectTypeName: selectedList.keySet()) {
			HashMap<String, String> objectTypeInfo = popupHandler.getObjectTypeInfo(objectTypeName);

			JSONObject valueObj = selectedList.getJSONObject(objectTypeName);
			String dataSourceClass = objectTypeInfo.get("DATA_SOURCE_CLASS_NAME");
			Object dataSource = Class.forName(dataSourceClass.trim()).newInstance();
			if(dataSource instanceof PopupDataValidator) {
				PopupDataValidator popupDataValidator = (PopupDataValidator) dataSource;
				Set<String> selectedUniqueValues = valueObj.keySet();
				Set<String> updatedValues = popupDataValidator.filterInvalidValues(selectedUniqueValues);
				
				// The keys are snapshotted so that removing from valueObj does not disturb the
				// loop. For example, if a, b and c are selected and the validator returns a and c,
				// b is removed. popupValue is changed in place.
				Object[] array = valueObj.keySet().toArray();
				for (int i = 0; i < array.length; i++) {
					String valueSelected = (String)array[i];
					if(!updatedValues.contains(valueSelected)) {
						valueObj.remove(valueSelected);
					}
				}
				
			}
			
		}

		return popupValue;
	}

}
