/*
 * Hooks a product plugs into the dashboard layout, handed widget JSON, REST parameters or request
 * JSON. Each returns void, so any effect reaches the caller through the passed objects, such as
 * the StringBuilder for a container name.
 */
package com.calvodex.ads.fw.dashboard;

import com.calvodex.ads.fw.common.layout.LayoutAdapter;

import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

public interface FwDashboardAdapter extends LayoutAdapter {
    void addCustomHeaders(JSONObject reqJSON,Set<Long> allowedWidgets);
    void customizeWidgetLoadRequest(JSONObject widgetDetails, Properties restAPIParams);
    void handleDurationsForWidgetContainer(JSONObject widgetDetails);
    void customizeWidgetAdditionRequest(JSONObject widgetDetails, Properties restAPIParams);
    void getProductWidgets(JSONObject params, JSONObject result, Properties apiParams);
    void getContainerName(JSONObject widgetDetails,JSONObject widget,StringBuilder containerName);
}
