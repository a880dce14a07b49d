package com.calvodex.ads.fw.common.legofw.meta.model;

import com.calvodex.ads.fw.common.i18n.I18NUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*
TabType class is used to define the tab type of the lego type.
 */
class LegoTabType extends LegoType
{
    private final List<LegoTab> tabs;

    /**
     * Reads "Tab" without a null check, so a tabs config without that key fails with a
     * NullPointerException; tab order follows the list order.
     */
    LegoTabType(String legoName, Map<String, Object> tabTypeWrapper)
    {
        super(Type.TABS_TYPE);
        List<Map<String, Object>> tabsList = (List<Map<String, Object>>) tabTypeWrapper.get("Tab");
        this.tabs = new ArrayList<>();

        for (Map<String, Object> tabMap : tabsList)
        {
            LegoTab tab = new LegoTab(legoName, tabMap);
            this.tabs.add(tab);
        }
    }


    @Override
    JSONArray toJSON()
    {
        JSONArray tabsArray = new JSONArray();

        for (LegoTab tab : tabs)
        {
            tabsArray.put(tab.toJSON());
        }

        return tabsArray;
    }

    /*
    LegoTab class is used to define the tab of the lego type.
    This provides the type of data to be displayed under each tab(i.e., table or tabs etc.)
 */
    private static class LegoTab
    {
        private final String name;
        private final String label;
        private final String type;
        private final LegoType legoType;

        /**
         * Each tab builds its own nested lego type from its own map, and its name is passed on as
         * the tab name used for that tab's table columns.
         */
        private LegoTab(String legoName, Map<String, Object> tabMap)
        {
            //name, label, type fields can be fetched directly from tabMap
            this.name = (String) tabMap.get("name");
            this.label = (String) tabMap.get("label");
            this.type = (String) tabMap.get("type");
            this.legoType = LegoType.getLegoType(legoName, type, tabMap, this.name);
        }

        private JSONObject toJSON()
        {
            JSONObject tabJSON = new JSONObject();
            tabJSON.put("name", this.name);
            tabJSON.put("label", I18NUtil.getMessage(this.label));
            tabJSON.put("type", this.type);
            // The nested content is stored under a key named after the tab's type, so a type of
            // "tableType" gives a "tableType" entry next to "type".
            tabJSON.put(this.type, this.legoType.toJSON());
            return tabJSON;
        }
    }
}
