/*
 * Turns table-shaped alert data into a list of objects, where each object maps every column name
 * to the value at the same position in a row. The list is returned with its count and an isHTML
 * flag. Any exception is logged and an empty response object is returned.
 */
package com.calvodex.ads.fw.dashboard.modules;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.ComponentGenerator;
import com.calvodex.ads.fw.dashboard.DashboardWidgetTypes;
import com.calvodex.ads.fw.dashboard.util.DashboardUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Builds the json model to render recent alerts
 */
public class RecentAlertsComponentGenerator implements ComponentGenerator {

    private static final Logger LOGGER = Logger.getLogger(RecentAlertsComponentGenerator.class.getName());

    @Override
    public JSONObject generate(JSONObject jsonObject, ADSResourceBundle... adsResourceBundles) {

        JSONObject response = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            JSONArray responseArray = new JSONArray();
            JSONArray rows = jsonObject.getJSONArray("ROWS");
            JSONArray columns = jsonObject.getJSONArray("COLUMNS");
            // For example, COLUMNS ["severity","message"] and row ["High","Disk full"] become
            // {"severity":"High","message":"Disk full"}. A row shorter than COLUMNS makes row.get
            // throw.
            for (int x = 0; x < rows.length(); x++) {
                JSONArray row = rows.getJSONArray(x);
                JSONObject rowObject = new JSONObject();
                for (int y = 0; y < columns.length(); y++) {

                    rowObject.put(columns.getString(y), row.get(y));

                }
                responseArray.put(rowObject);
            }

            data.put("response", responseArray);
            // totalCount is the number of rows in this payload, not any larger total.
            data.put("totalCount", rows.length());
            data.put("isHTML", jsonObject.optBoolean("isHTML"));

            response.put("DATA", data);
            response.put("responseType", "JSON");
            // A missing COMP_ID reads as 0 and falls back to the RECENT_ALERTS default name.
            Long componentId = jsonObject.optLong("COMP_ID");
            String clientComponentName = componentId != 0 ? DashboardUtil.getClientComponentName(componentId) : null;
            response.put("NAME", clientComponentName!=null?clientComponentName:DashboardWidgetTypes.RECENT_ALERTS.getDefaultClientComponentName());

        } catch (Exception e) {
            // DATA, responseType and NAME are all written after the loop, so a failure anywhere
            // before them leaves the returned object empty.
            LOGGER.log(Level.SEVERE, "Exception in generating alert component", e);

        }

        return response;
    }

}
