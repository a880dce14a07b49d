/*
 * Builds the data model for a dashboard widget. It looks up the widget by componentId and adds the
 * locale, the user id and the widget's row data to the incoming params. When DashboardUtil finds
 * data for those params, the params are returned; otherwise an error-handler model with a
 * localized no-data message is returned. isDataAvailable records the outcome for the caller.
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
    private static final Logger LOGGER = Logger.getLogger(DashboardQueryDataProvider.class.getName());
    /**
     * Starts true and is only ever set to false, so after one missing or empty widget this
     * instance keeps reporting no data.
     */
    private boolean isDataAvailable = true;
    
    @Override
    public boolean isDataAvailable() {
        return isDataAvailable;
    }
    
    @Override
    public JSONObject getDataModel(HttpServletRequest httpServletRequest, JSONObject params) {
        try {
            Long widgetId = params.getLong("componentId");
            DataObject ADSDashboardWidgetDO = DashboardUtil.getWidgetDetails(widgetId);
            params.put("WIDGET_ID",widgetId);
            if(ADSDashboardWidgetDO == null){
                isDataAvailable = false;
                // An unknown widget yields null instead of a model. WIDGET_ID has already been
                // added to params by this point.
                return null;
            }
            ADSResourceBundle rb = I18N.getInstance().getBundle(httpServletRequest);
            params.put("LOCALE", UserHandler.getLocale(httpServletRequest));
            params.put("USER_ID", UserHandler.getUserId());
            JSONUtil.getTableFirstRowInJSON(ADSDashboardWidgetDO, "ADSDashboardWidgets", params);
            JSONObject widgetData = DashboardUtil.getWidgetData(params);
            if(widgetData != null) {
                // The enriched params are returned as the model, not the fetched data.
                return params;
            }
            isDataAvailable = false;
            JSONObject widgetDetails = new JSONObject();
            widgetDetails.put("DATA",new JSONObject().put("MESSAGE",rb.getString("ads.home.layout.container.component_no_data_avail")));
            widgetDetails.put("responseType","JSON");
            widgetDetails.put("NAME","dashboard/error-handler");
            return widgetDetails;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting dashboard data - ",e);
        }
        // After an exception, the params come back with whatever fields were added before the
        // failure.
        return params;
    }
    
}
