/*
 * Serves popup requests through classes named in configuration rather than fixed types.
 * getPopupData looks up the view's params handler and data model classes, builds and initializes
 * them by reflection, and returns the model's JSON. validatePopupValue checks a user's selection
 * again against each object type's data source and strips the entries that source rejects.
 */
package com.calvodex.ads.fw.common.popup;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class PopupAction {

    public static JSONObject getPopupData(ADSPopupHandler popupHandler, JSONObject requestParams) throws Exception {
        //1. Get ViewModelInfo map with view Name as a parameter.
        String viewName = requestParams.getString("VIEW_NAME");
        HashMap<String, String> viewModelInfo = popupHandler.getViewModelInfo(viewName);

        // 2.Create the request params handler instance.
        String paramsClassName = viewModelInfo.get("POPUP_PARAMS_HANDLER_CLASS");
        String dataModelClassName = viewModelInfo.get("DATA_MODEL_CLASS_NAME");

        // Each configured class needs a public no-argument constructor and must be the expected
        // type, or this line throws.
        PopupReqParams popupReqParams = (PopupReqParams) Class.forName(paramsClassName).newInstance();
        popupReqParams.setPopupHandler(popupHandler);
        popupReqParams.init(requestParams);

        //3.Create Model object for the View based on ViewName.
        String objectTypeName = popupReqParams.getObjectTypeName();
        // The object type comes from the initialized params, so init must run before this lookup.
        // The data source class name found here is what fillDataModel receives.
        String dataSourceClass = (String) popupHandler.getObjectTypeInfo(objectTypeName).get("DATA_SOURCE_CLASS_NAME");
        PopupModel dataModel = (PopupModel) Class.forName(dataModelClassName).newInstance();
        dataModel.fillDataModel(popupReqParams, dataSourceClass);

        //4.Response Parameter for ViewModels
        return dataModel.toJSONObject();
    }


    /**
     * The value the user selects should be validated again based on the filter Criteria,
     * to prevent the invalid popupValue
     */
    public static JSONObject validatePopupValue(ADSPopupHandler popupHandler, JSONObject popupValue, String popupName) throws Exception {
        if (!popupValue.has("selectedList")) {
            return popupValue;
        }

        JSONObject selectedList = popupValue.getJSONObject("selectedList");
        for (String objectTypeName : selectedList.keySet()) {
            HashMap<String, String> objectTypeInfo = popupHandler.getObjectTypeInfo(objectTypeName);
            JSONObject valueObj = selectedList.getJSONObject(objectTypeName);
            String dataSourceClass = objectTypeInfo.get("DATA_SOURCE_CLASS_NAME");
            // The class name is trimmed, so stray whitespace in the configured value does not
            // break the lookup. A data source that is not a validator leaves its values as sent.
            Object dataSource = Class.forName(dataSourceClass.trim()).newInstance();
            if (dataSource instanceof PopupDataValidator) {
                PopupDataValidator popupDataValidator = (PopupDataValidator) dataSource;

                Set<String> selectedUniqueValues = valueObj.keySet();
                Set<String> updatedValues = popupDataValidator.filterInvalidValues(selectedUniqueValues);

                // The keys are copied before any removal so the loop does not walk the live key
                // set it changes. For example, keys {a, b, c} with a validator result of {a, c}
                // leave only a and c.
                Object[] array = valueObj.keySet().toArray();
                for (Object key : array) {
                    String valueSelected = (String) key;
                    if (!updatedValues.contains(valueSelected)) {
                        valueObj.remove(valueSelected);
                    }
                }
            }
        }
        // Returns the same object that was passed in, now modified in place.
        return popupValue;
    }
}
