/*
 * Supplies one dashboard widget's data model to the layout framework. It loads the widget's stored
 * details by componentId, then adds the widget id, locale and user id to the incoming request
 * JSON. It passes that JSON with the ADSDashboardWidgets details through JSONUtil, then asks
 * DashboardUtil for the widget's data. When data exists the enriched request JSON itself is
 * returned; otherwise a localized no-data error-handler model is.
 */
package com.calvodex.ads.fw.dashboard;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.dashboard.util.DashboardUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DashboardQueryDataProvider implements ComponentDataProvider {
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    /**
     * Starts true and is only ever set false, so once a widget lacks details or data, this
     * instance reports no data on later calls too.
     */
    private boolean isDataAvailable = true;

    @Override
    public boolean isDataAvailable() {
        return isDataAvailable;
    }

    @Override
    public JSONObject getDataModel(HttpServletRequest httpServletRequest, JSONObject jsonObject) {
        try {
            Long widgetId = jsonObject.getLong("componentId");
            DataObject widgetDetails = DashboardUtil.getWidgetDetails(widgetId);
            jsonObject.put("WIDGET_ID", widgetId);
            // WIDGET_ID is already written into the caller's JSON, even on this early null return.
            if (widgetDetails == null) {
                isDataAvailable = false;
                return null;
            }
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(httpServletRequest);
            jsonObject.put("LOCALE", UserHandler.getLocale(httpServletRequest));
            jsonObject.put("USER_ID", UserHandler.getUserId());
            JSONUtil.getTableFirstRowInJSON(widgetDetails, "ADSDashboardWidgets", jsonObject);
            JSONObject widgetData = DashboardUtil.getWidgetData(jsonObject);
            if (widgetData != null) {
                return jsonObject;
            }
            isDataAvailable = false;
            JSONObject response = new JSONObject();
            response.put("DATA", new JSONObject().put("MESSAGE", resourceBundle.getString("ads.home.layout.container.component_no_data_avail")));
            response.put("responseType", "JSON");
            response.put("NAME", "dashboard/error-handler");
            return response;
        } catch (Exception e){
            LOGGER.log(Level.INFO,"Exception occurred while getting dashboard data - {0}",e.getMessage());
            return jsonObject;
        }
    }
}
