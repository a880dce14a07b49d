/*
 * Customises popup dropdown data for application config selectors. For a POPUP_DROPDOWN_SELECT
 * item of TYPE APP_CONFIG_SELECT, the selector is removed when the popup's data params already
 * carry an APP_CONFIG_ID. Otherwise it is filled from the database with the configs of the named
 * application, and the first one is preselected.
 */
package com.calvodex.wsmfw.apf.popup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.popup.Popup;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFPopup extends Popup {

    @Override
    protected void updateDynamicMenuData(String key, JSONObject menuObj, JSONObject popupMenuItems) throws Exception {
        // Only the POPUP_DROPDOWN_SELECT key is handled; any other key leaves the menu data
        // unchanged.
        switch(key){
            case "POPUP_DROPDOWN_SELECT":
                if(menuObj.has("TYPE")){
                    String type = menuObj.getString("TYPE");
                    if(type.equals("APP_CONFIG_SELECT")){
                        if(this.popupDataHandler.popupOptions != null && this.popupDataHandler.popupOptions.has("POPUP_DATA_PARAMS")){
                            JSONObject dataParam = this.popupDataHandler.popupOptions.getJSONObject("POPUP_DATA_PARAMS");
                            if(dataParam.has("APPLICATION_INFO")){
                                JSONObject appInfo = dataParam.getJSONObject("APPLICATION_INFO");
                                if(appInfo.has("APP_CONFIG_ID")){
                                    //config already given by the application info, drop the selector
                                    popupMenuItems.remove(key);
                                    // This break leaves the switch, so addDomainDetails is skipped
                                    // for the removed item.
                                    break;
                                }
                            }
                        }
                        addDomainDetails(menuObj);
                    }
                }
                break;
        }
    }

    /**
     * menuObj must hold APP_NAME, since org.json getString throws JSONException when it is absent;
     * the result is written back into menuObj as CONFIG_LIST, an array of objects whose text is
     * APP_CONFIG_NAME and whose value is APP_CONFIG_ID.
     */
    protected void addDomainDetails(JSONObject menuObj) throws DataAccessException {
        String appName = menuObj.getString("APP_NAME");

        JSONArray appConfigs = new JSONArray();

        List<String> tables = new ArrayList<>();
        tables.add("APFApplications");
        tables.add("APFAppConfig");

        List<String> optional = new ArrayList<>();

        Criteria apfApplications = new Criteria(Column.getColumn("APFApplications","APP_NAME"), appName, QueryConstants.EQUAL);

        // Reads APFApplications and APFAppConfig rows under a criteria matching APP_NAME on
        // APFApplications, with no optional tables.
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, optional, apfApplications);
        Iterator<Row> iteratorRows = dataObject.getRows("APFAppConfig", (Criteria) null);
        while (iteratorRows.hasNext()) {
            Row row = iteratorRows.next();

            JSONObject obj = new JSONObject();

            obj.put("text", row.get("APP_CONFIG_NAME"));
            obj.put("value", row.get("APP_CONFIG_ID"));

            appConfigs.put(obj);
        }

        // CONFIG_LIST is written even when empty; with no config rows SELECTED is left unset
        // below.
        menuObj.put("CONFIG_LIST", appConfigs);

        //setting top value - first element as selected
        if (appConfigs.length() > 0) {
            menuObj.put("SELECTED",appConfigs.getJSONObject(0).get("value"));
        }
    }

}
