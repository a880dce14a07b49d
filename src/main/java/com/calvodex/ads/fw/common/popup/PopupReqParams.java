/*
 * Holds the fields of one popup data request, which init reads from the request JSON, plus a popup
 * handler that is set separately.
 */
package com.calvodex.ads.fw.common.popup;

import org.json.JSONObject;

public class PopupReqParams {
    private boolean isRefresh = false;
    private String objectTypeName;
    private String viewName;
    private JSONObject popupDataParams;
    private String moduleName;
    private ADSPopupHandler popupHandler;

    public void init(JSONObject json) throws Exception {
        this.objectTypeName = json.optString("OBJECT_TYPE_NAME");
        this.viewName = json.optString("VIEW_NAME");
        // The value is parsed again from its text, so either a nested object or a string holding
        // JSON is accepted, and the result is an object separate from the request's.
        this.popupDataParams = json.has("POPUP_DATA_PARAMS") ? new JSONObject(json.opt("POPUP_DATA_PARAMS").toString()) : new JSONObject();
        this.moduleName = json.optString("MODULE_NAME");
        // Without IS_REFRESH, the request counts as not a refresh.
        this.isRefresh = json.optBoolean("IS_REFRESH", false);
    }

    public void setPopupHandler(ADSPopupHandler popupHandler) {
        this.popupHandler = popupHandler;
    }

    public ADSPopupHandler getPopupHandler() {
        return this.popupHandler;
    }

    public String getObjectTypeName() {
        return objectTypeName;
    }

    public String getViewName() {
        return viewName;
    }

    public JSONObject getPopupDataParams() {
        return popupDataParams;
    }

    public String getModuleName() {
        return moduleName;
    }

    public boolean isRefresh(){return this.isRefresh;}

}
