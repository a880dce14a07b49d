/*
 * Holds popup options and the ADSPopupHandler that setPopupHandler stores and getPopupHander
 * returns.
 */
package com.calvodex.ads.fw.common.mgmt.popup;

import org.json.JSONObject;

public class PopupDataHandler {
	public JSONObject popupOptions;
	protected ADSPopupHandler popupHander;

	public void setPopupHandler(ADSPopupHandler adsPopupHandler) {
		this.popupHander = adsPopupHandler;
	}
	
	public ADSPopupHandler getPopupHander() {
		return this.popupHander;
	}
}
