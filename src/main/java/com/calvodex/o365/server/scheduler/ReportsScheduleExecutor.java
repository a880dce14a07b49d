package com.calvodex.o365.server.scheduler;

import com.adventnet.persistence.DataObject;
import com.calvodex.o365.server.reports.config.ReportConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsScheduleExecutor {

    /**
     * Turns the stored parameter rows of the table (PARAM_NAME, PARAM_VALUE) into the filters of
     * the report (REPORT_ID of the details): each value stored under the COMPONENT_NAME of one of
     * the report's UI components becomes a DB_FILTER_ARRAY entry of that component (a stored
     * DB_TIME_PERIOD as its START_DATE and END_DATE), and a stored FILTER_ARRAY is passed on.
     */
    public static void toFilter(JSONObject details, DataObject obj, String paramTableName) throws Exception {
        JSONObject paramDetails = SchedulerUtil.getScheduleInputParams(obj, paramTableName);
        JSONArray dbFilterArray = new JSONArray();
        if (details.has("REPORT_ID")) {
            // Components come in PRIORITY order, so the filters do too. If they cannot be read, no
            // database filters are added.
            JSONArray uiComponents = ReportConfiguration.getUIComponents(details.getLong("REPORT_ID"), false);
            for (int i = 0; i < uiComponents.length(); i++) {
                JSONObject uiComponent = uiComponents.getJSONObject(i);
                String componentName = uiComponent.optString("COMPONENT_NAME", null);
                // Components with no stored value add no filter.
                if (componentName == null || !paramDetails.has(componentName)) {
                    continue;
                }
                String componentType = uiComponent.optString("COMPONENT_TYPE", componentName);
                JSONObject dbFilter = new JSONObject();
                dbFilter.put("COMPONENT_NAME", componentName);
                dbFilter.put("COMPONENT_TYPE", componentType);
                if (uiComponent.has("COLUMN_ID")) {
                    dbFilter.put("COLUMN_ID", uiComponent.get("COLUMN_ID"));
                }
                // Only time-period filters carry a FILTER_CONDITION.
                if ("DB_TIME_PERIOD".equalsIgnoreCase(componentType)) {
                    dbFilter.put("FILTER_VALUE", ScheduleHandler.getDateObject(paramDetails.get(componentName), 0L));
                    dbFilter.put("FILTER_CONDITION", 1);
                } else {
                    dbFilter.put("FILTER_VALUE", paramDetails.get(componentName));
                }
                dbFilterArray.put(dbFilter);
            }
        }
        // details is left unchanged when no component had a value.
        if (dbFilterArray.length() > 0) {
            details.put("DB_FILTER_ARRAY", dbFilterArray);
            details.put("IS_DB_FILTER", true);
        }
        // Passed on whether or not the details name a report. A stored value that is not an array
        // throws here.
        if (paramDetails.has("FILTER_ARRAY")) {
            details.put("FILTER_ARRAY", paramDetails.getJSONArray("FILTER_ARRAY"));
            details.put("IS_FILTER", true);
        }
    }
}
