/*
 * Turns ROWS of positional arrays into objects keyed by the COLUMNS names, and returns them with
 * the row count, an isHTML flag and a client component name. Any exception is logged at INFO and
 * the partly filled response is returned; because DATA is put only after the loop, a bad row or a
 * missing ROWS array yields an empty object.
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

public class RecentAlertsComponentGenerator implements ComponentGenerator {

    private static Logger logger = Logger.getLogger("ADSLogger");
    @Override
    public JSONObject generate(JSONObject jsonObject, ADSResourceBundle... adsResourceBundles) {
        JSONObject response = new JSONObject();
        try{

            JSONObject data = new JSONObject();

            JSONArray responseArray = new JSONArray();
            JSONArray rows = jsonObject.getJSONArray("ROWS");
            JSONArray columns = jsonObject.getJSONArray("COLUMNS");

            // Each row needs at least as many entries as there are columns, or row.get(y) throws
            // and aborts the whole response. Extra entries are ignored, and a duplicated column
            // name keeps the later value.
            for(int x = 0;x<rows.length();x++){
                JSONArray row = rows.getJSONArray(x);
                JSONObject rowObject = new JSONObject();
                for(int y=0;y<columns.length();y++){
                    rowObject.put(columns.getString(y),row.get(y));
                }
                responseArray.put(rowObject);
            }
            data.put("response",responseArray);
            // totalCount is the number of rows returned, for example 3 rows gives 3.
            data.put("totalCount", rows.length());
            data.put("isHTML", jsonObject.optBoolean("isHTML"));
            response.put("DATA", data);
            response.put("responseType", "JSON");
            // If the name lookup throws after DATA is put, the response keeps DATA and
            // responseType but has no NAME.
            Long componentId = jsonObject.optLong("COMP_ID");
            String clientComponentName = componentId != 0L ? DashboardUtil.getClientComponentName(componentId) : null;
            response.put("NAME", clientComponentName != null ? clientComponentName : DashboardWidgetTypes.RECENT_ALERTS.getDefaultClientComponentName());
        }catch (Exception e){
            logger.log(Level.INFO,"Exception in generating alert component",e);
        }
        return response;
    }
}
