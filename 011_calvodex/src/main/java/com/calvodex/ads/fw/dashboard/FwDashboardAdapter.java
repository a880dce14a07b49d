package com.calvodex.ads.fw.dashboard;

import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.LayoutAdapter;

import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to customize Dashboard/Home page.
 *
 */

public interface FwDashboardAdapter extends LayoutAdapter {

    /**
     * Method to add/override custom headers to metrics.
     *
     * @param httpServletRequest
     * @param headersJSON
     * @param productIdsInTab
     */
    default void addCustomHeaders(HttpServletRequest httpServletRequest, JSONObject headersJSON, Set<Long> productIdsInTab) {
        // The default ignores the request and delegates. Implementers need only the two-argument
        // form unless they use the request.
        addCustomHeaders(headersJSON, productIdsInTab);
    }
    void addCustomHeaders(JSONObject headersJSON, Set<Long> productIdsInTab);

    /**
     * Method to handle the operations to be performed before getting the metrics from the CM
     *
     * @param widgetParams
     * @param contentParams
     */
    void customizeWidgetLoadRequest(JSONObject widgetParams, Properties contentParams);

    /**
     * Method to handle metrics that require updates to the duration fields
     *
     * @param widgetParams
     */
    void handleDurationsForWidgetContainer(JSONObject widgetParams);

    /**
     * Method to handle the operations to be performed before getting the metrics from the CM
     *
     * @param widgetParams
     * @param contentParams
     */
    void customizeWidgetAdditionRequest(JSONObject widgetParams, Properties contentParams);

    void getProductWidgets(JSONObject widgetsParams, JSONObject finalWidgetDetails, Properties contentParams);

    void getContainerName(JSONObject loadWidgetResponse, JSONObject widgetParams, StringBuilder containerName);

    /**
     * Method to provide Domain Details
     *
     * @param httpServletRequest
     * @param rb
     * @param domainName
     * @param selectedTabId
     * @return
     *
     */
    default JSONObject getDomainDetails(HttpServletRequest httpServletRequest, ADSResourceBundle rb, String domainName, Long selectedTabId) throws Exception {
        // The default ignores selectedTabId.
        return DashboardHandler.getDomainDetails(httpServletRequest, rb, domainName);
    }

    /**
     * The default ignores tabId and always gives the global default domain.
     */
    default String getPointProductDefaultDomain(Long tabId) throws Exception {
        return ADSDomainHandler.getDefaultDomainName();
    }

    /**
     * The domain component is disabled unless an implementation overrides this.
     */
    default boolean isDomainComponentEnabled(Long tabId) {
        return false;
    }

    void setPrimaryComponentList(JSONArray primaryComponentList);

    void editWidget(JSONObject widgetDetails) throws Exception;

    void dashboardWidgetUsageTracker(JSONObject module) throws JSONException;

    /**
     * The default treats the container id as the module id and ignores moduleName.
     */
    default Long getModuleID(Long containerId, String moduleName) throws Exception {
        return containerId;
    }
    /**
     * Returns false unless an implementation overrides it.
     */
    default boolean isAnyChildProductIntegrated() {
        return false;
    }
}
