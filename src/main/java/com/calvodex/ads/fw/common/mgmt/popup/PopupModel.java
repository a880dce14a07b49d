/*
 * Contract for reflectively created data models that PopupAction fills and then serializes.
 */
package com.calvodex.ads.fw.common.mgmt.popup;

import org.json.JSONObject;

public interface PopupModel {
	
	public void fillDataModel(PopupReqParams popupReqParams, String dataSourceClass) throws Exception;
	
	public JSONObject toJSONObject();
	
	public JSONObject toLayoutData();

}
