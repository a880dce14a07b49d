/*
 * Turns a popup definition element into an in-memory popup and serializes it to JSON. init fills
 * the title and the menu items from PopupUtils, builds a name-to-value config map, and creates one
 * PopupTab per ADSPopupTab element. It passes the current popupDataHandler down to each tab, so
 * setPopupDataHandler has to be called before init. toJSON resolves the title through the I18N
 * bundle and nests each tab's JSON.
 */
package com.calvodex.ads.fw.common.mgmt.popup;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class Popup {
	protected String popupName;
	protected ArrayList<PopupTab> popupTabs;
	protected String popupTitle;
	protected JSONObject popupMenuItems;
	protected JSONObject configInfo;
	public PopupDataHandler popupDataHandler;
	private static final Logger LOGGER = Logger.getLogger(Popup.class.getName());

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			json.put("popupName", this.popupName);
			// popupTitle is used as a bundle key; any failure here or below is logged and rethrown
			// as an unchecked exception.
			json.put("popupTitle", rb.getString(this.popupTitle));
			json.put("popupMenuItems", this.popupMenuItems);
			json.put("configInfo", configInfo);
			JSONArray popupTabs = new JSONArray();
			for(PopupTab popupTab : this.popupTabs) {
				popupTabs.put(popupTab.toJSON());
			}
			json.put("popupTabs", popupTabs);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception during popup data JSON Construction :: ", e);
			throw new RuntimeException(e);
		}
		return json;
	}
	
	/**
	 * No-op hook called once per menu entry during init; an overriding class can rewrite the entry
	 * or the whole menu object it receives.
	 */
	protected void updateDynamicMenuData(String key, JSONObject menuObject, JSONObject popupMenuItems) throws Exception {}
	
	public void init(String popupName, Element element) throws Exception {
		this.popupName = popupName;
		this.popupTitle = element.getAttribute("POPUP_TITLE");
		
		JSONObject popupMenuItems = PopupUtils.parseMenuItems(element);
		// The keys are copied to an array first, so the hook may add or remove entries of
		// popupMenuItems without disturbing this loop.
		Object[] menuKeys = popupMenuItems.keySet().toArray();
		for(int i=0; i< menuKeys.length; i++) {
			String menuName = (String) menuKeys[i];
			JSONObject menuObject = popupMenuItems.getJSONObject(menuName);
			this.updateDynamicMenuData(menuName, menuObject, popupMenuItems);
		}
		this.popupMenuItems = popupMenuItems;
		
		this.configInfo = new JSONObject();
		ArrayList<Element> adsPopupConfig = PopupUtils.getChildElements(element, "ADSPopupConfig");

		for(int i=0; i<adsPopupConfig.size(); i++) {
			Element popupConfig = adsPopupConfig.get(i);
			String configName = popupConfig.getAttribute("CONFIG_NAME");
			String configValue = popupConfig.getAttribute("CONFIG_VALUE");
			// A repeated CONFIG_NAME replaces the earlier value: x=1 followed by x=2 leaves x=2. A
			// missing attribute gives an empty string.
			this.configInfo.put(configName, configValue);
		}
		
		this.popupTabs = new ArrayList<>();
		ArrayList<Element> adsPopupTab = PopupUtils.getChildElements(element, "ADSPopupTab");
		for(int i=0;i<adsPopupTab.size();i++) {
			PopupTab popupTab = new PopupTab();
			popupTab.setPopupDataHandler(this.popupDataHandler);
			popupTab.init(this, adsPopupTab.get(i));
			this.popupTabs.add(popupTab);
		}
	}
	
	public void setPopupDataHandler(PopupDataHandler popupDataHandler) {
		this.popupDataHandler = popupDataHandler;
	}

}
