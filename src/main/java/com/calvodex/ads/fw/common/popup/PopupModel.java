/*
 * View data model that is filled from request params, then returned as JSON.
 */
package com.calvodex.ads.fw.common.popup;

import org.json.JSONObject;

public interface PopupModel {
    void fillDataModel(PopupReqParams popupReqParams, String javaModelClass) throws Exception;

    JSONObject toJSONObject();
}
