/*
 * Holds the fields of a popup request JSON, which init parses. getDataModel sets the handler and
 * calls init before it reads objectTypeName.
 */
package com.calvodex.ads.fw.common.mgmt.popup;

import org.json.JSONObject;

public class PopupReqParams {
	private String objectTypeName;
	private String viewName;
	private JSONObject popupDataParams;
	private String moduleName;
	private boolean isRefresh = false;
	private ADSPopupHandler popupHandler;
	
	public void init(JSONObject json) throws Exception{
		// Missing keys yield an empty string rather than null.
		this.objectTypeName = json.optString("OBJECT_TYPE_NAME");
		this.viewName = json.optString("VIEW_NAME");
		// The params are re-parsed from their string form into their own object. The value may be
		// a JSON object or a JSON string, and a missing key yields an empty object.
		this.popupDataParams = json.has("POPUP_DATA_PARAMS") ? new JSONObject(json.opt("POPUP_DATA_PARAMS").toString()): new JSONObject();
		this.moduleName = json.optString("MODULE_NAME");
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

	public boolean isRefresh() {
		return isRefresh;
	}
}
