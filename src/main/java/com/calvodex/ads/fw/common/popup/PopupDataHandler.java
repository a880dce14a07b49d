/*
 * Carries the ADSPopupHandler down the popup tree. PopupViewModel.init reads it through
 * getPopupHander to look up view model details.
 */
package com.calvodex.ads.fw.common.popup;

import org.json.JSONObject;

public class PopupDataHandler {

    protected ADSPopupHandler popupHander;
    public JSONObject popupOptions;

    public void setPopupHandler(ADSPopupHandler adsPopupHandler) {
        this.popupHander = adsPopupHandler;
    }

    public ADSPopupHandler getPopupHander() {
        return this.popupHander;
    }
}
