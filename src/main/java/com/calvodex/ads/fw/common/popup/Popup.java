/*
 * Builds a popup definition from an XML configuration element and serializes it to JSON. init
 * reads the title, the menu items, the name/value config entries and one PopupTab per ADSPopupTab
 * child. It passes the shared PopupDataHandler to each tab, and each tab hands it on to its view
 * models. So setPopupDataHandler must be called before init, and toJSON only after init has
 * created the tab list.
 */
package com.calvodex.ads.fw.common.popup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class Popup {

    private String popupName;
    private String popupTitle;
    private JSONObject popupMenuItems;
    private JSONObject configInfo;
    private ArrayList<PopupTab> popupTabs;
    public PopupDataHandler popupDataHandler;


    public JSONObject toJSON() {
        JSONObject self = new JSONObject();
        self.put("popupName", popupName);
        self.put("popupTitle", popupTitle);
        self.put("popupMenuItems", popupMenuItems);
        self.put("configInfo", configInfo);
        JSONArray popupTabs = new JSONArray();
        for (PopupTab popupTab : this.popupTabs) {
            popupTabs.put(popupTab.toJSON());
        }
        self.put("popupTabs", popupTabs);

        return self;
    }


    /**
     * Hook called once per parsed menu entry during init. The base version leaves the entry
     * unchanged, and a subclass receives both the entry and the whole menu map.
     */
    protected void updateDynamicMenuData(String key, JSONObject menuObject, JSONObject popupMenuItems) throws Exception {
        //Implementation will be done in child Popup class.
    }




    /**
     * @param element popup configuration element
     */
    public void init(String popupName, Element element) throws Exception {
        this.popupName = popupName;
        this.popupTitle = element.getAttribute("POPUP_TITLE");
        JSONObject popupMenuItems = PopupUtils.parseMenuItems(element);
        // The keys are copied to an array first, so the loop walks a fixed list even if the hook
        // changes the map it is given.
        Object[] menuKeys = popupMenuItems.keySet().toArray();
        for (int i = 0; i < menuKeys.length; i++) {
            String menuName = (String) menuKeys[i];
            JSONObject menuObject = popupMenuItems.getJSONObject(menuName);
            updateDynamicMenuData(menuName, menuObject, popupMenuItems);
        }
        this.popupMenuItems = popupMenuItems;

        //Parsing configurations.
        configInfo = new JSONObject();
        ArrayList<Element> adsPopupConfig = PopupUtils.getChildElements(element, "ADSPopupConfig");
        for (int i = 0; i < adsPopupConfig.size(); i++) {
            Element popupConfig = adsPopupConfig.get(i);
            String configName = popupConfig.getAttribute("CONFIG_NAME");
            String configValue = popupConfig.getAttribute("CONFIG_VALUE");
            // A repeated CONFIG_NAME overwrites the earlier value, so the last element with that
            // name wins.
            configInfo.put(configName, configValue);
        }

        //Parsing Popup Tab.
        popupTabs = new ArrayList<>();

        ArrayList<Element> adsPopupTab = PopupUtils.getChildElements(element, "ADSPopupTab");
        for (int i = 0; i < adsPopupTab.size(); i++) {
            PopupTab popupTab = new PopupTab();
            // The handler is passed before the tab's init because view models read it during their
            // own init.
            popupTab.setPopupDataHandler(popupDataHandler);
            popupTab.init(this, adsPopupTab.get(i));
            popupTabs.add(popupTab);
        }
    }

    public void setPopupDataHandler(PopupDataHandler popupDataHandler) {
        this.popupDataHandler = popupDataHandler;
    }
}
