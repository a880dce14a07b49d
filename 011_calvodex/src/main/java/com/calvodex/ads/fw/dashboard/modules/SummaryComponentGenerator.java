/*
 * Passes widget data through the layout adapter and returns the same object as DATA. For
 * multi-chart summaries, every sub-widget whose ROWS array is empty is replaced by an HTML
 * component that shows a localised "no data" message. Failures are logged and yield an empty
 * model.
 */
package com.calvodex.ads.fw.dashboard.modules;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.ComponentGenerator;
import com.calvodex.ads.fw.common.layout.LayoutAPI;
import com.calvodex.ads.fw.common.layout.LayoutAdapter;
import com.calvodex.ads.fw.dashboard.DashboardWidgetTypes;
import com.calvodex.ads.fw.dashboard.FwDashboardHandler;
import com.calvodex.ads.fw.i18n.I18N;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * 
 * Builds the json model to render the summary component
 */
public class SummaryComponentGenerator implements ComponentGenerator {

    private static final Logger LOGGER = Logger.getLogger(SummaryComponentGenerator.class.getName());

    @Override
    public JSONObject generate(JSONObject jsonObject, ADSResourceBundle... adsResourceBundles) {
        JSONObject componentModel = new JSONObject();
        try {
            LayoutAdapter layoutAdapter = LayoutAPI.getInstance().getLayoutAdapter();
            // processComponentData works on jsonObject in place before the checks below read it.
            layoutAdapter.processComponentData(jsonObject);
            // Only the presence of the key is checked, so MULTI_CHART set to false still enters
            // this branch.
            if (jsonObject.has("MULTI_CHART")) {
                // If WIDGET_DATA is missing, optJSONObject returns null and keys() throws. The
                // catch below then returns an empty model.
                JSONObject widgetData = jsonObject.optJSONObject("WIDGET_DATA");
                Iterator widgetDatakeys = widgetData.keys();
                while (widgetDatakeys.hasNext()) {
                    String widgetDataKey = (String) widgetDatakeys.next();
                    // widgets without rows are replaced by a "no data" message
                    if(widgetData.getJSONObject(widgetDataKey).has("ROWS")   && widgetData.getJSONObject(widgetDataKey).getJSONArray("ROWS").length() == 0){
                        JSONObject data = new JSONObject();
                        ADSResourceBundle rb = I18N.getInstance().getBundle();
                        data.put("MESSAGE", rb.getString("ads.home.layout.container.component_no_data_avail"));
                        // This replaces the value under a key that already exists, so the key set
                        // being iterated does not grow or shrink.
                        widgetData.put(widgetDataKey,FwDashboardHandler.getHTMLComponentForFwDashboard(data));
                    }
                }
            }
            // DATA is the same input object, including every change made above, not a copy of it.
            componentModel.put("DATA", jsonObject);
            componentModel.put("responseType", "JSON");
            componentModel.put("NAME",DashboardWidgetTypes.SUMMARY.getDefaultClientComponentName());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in generating summary component", e);
        }
        return componentModel;

    }

}
