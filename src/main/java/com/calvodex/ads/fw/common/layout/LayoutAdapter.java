/*
 * Defines what a dashboard layout implementation must supply: pre- and post-processing plus an
 * authorisation check for each loading stage (layout, containers, header containers, components),
 * along with menu, tab, widget and graph queries. The authorisation methods receive the servlet
 * request and response, so an implementation can write its own rejection text.
 * DefaultLayoutAdapterImpl gives a full default implementation.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public interface LayoutAdapter {
    void preProcessLayout(JSONObject layoutParams);

    void postProcessLayout(JSONObject layoutParams);

    void preProcessContainers(JSONObject containerParams);

    void postProcessContainers(JSONObject containerParams);

    void preProcessComponent(JSONObject componentParams);

    void postProcessComponent(JSONObject componentParams);

    boolean isTabVsTemplateMappingNeeded();

    boolean isLoadLayoutAuthorised(JSONObject layoutParams, HttpServletRequest request, HttpServletResponse response);

    boolean isLoadContainersAuthorised(JSONObject containerParams, HttpServletRequest request, HttpServletResponse response);

    boolean isLoadHeaderContainersAuthorised(JSONObject containerParams, HttpServletRequest request, HttpServletResponse response);

    boolean isLoadComponentAuthorised(JSONObject componentParams, HttpServletRequest request, HttpServletResponse response);

    JSONArray getCustomWidgetModule();

    /**
     * A default no-op, so implementers need not override it.
     */
    default void processComponentData(JSONObject dataObj) {
    }

    boolean isMenuAvailable(String menuName) throws Exception;

    boolean showRHSComponent(Long tabID) throws Exception;

    ArrayList<Long> getintegratedProductList();

    boolean isDefaultMenu(String menuName);

    JSONObject getContainerOptions(Long containerId);

    void filterComponents(JSONArray modules, Boolean isDefaultTabOptions, String templateName);

    boolean validateWebTabs(JSONArray webTabParams);

    boolean isExtensionTab(Long tabId);

    boolean showDashboardCalendar(Long tabId) throws Exception;

    Criteria getPointProductTabTemplateCriteria() throws Exception;

    String getDefaultGraphType(Object componentID , String currentGraphType) throws Exception;

    /**
     * 5 * 1024 * 1024 = 5,242,880. Like the 10000 image dimension below, this limit can be
     * overridden by an implementation.
     */
    default int getMaxSVGInputLength() {
        return 5 * 1024 * 1024;
    }

    default int getMaxImageDimension() {
        return 10000;
    }
}
