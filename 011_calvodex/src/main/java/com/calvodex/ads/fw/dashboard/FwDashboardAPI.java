package com.calvodex.ads.fw.dashboard;

import com.calvodex.ads.fw.authentication.ADSDefaultAuthenticator;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.common.layout.ComponentGenerator;
import com.calvodex.ads.fw.common.layout.ContainerOptions;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.layout.EmbedDashboardUtils;
import com.calvodex.ads.fw.common.layout.LayoutAPI;
import com.calvodex.ads.fw.common.layout.LayoutAdapter;
import com.calvodex.ads.fw.common.layout.LayoutCustomizationAPI;
import com.calvodex.ads.fw.common.layout.LayoutUtil;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.dashboard.constants.ChartConstants;
import com.calvodex.ads.fw.dashboard.errorhandling.ADSLayoutErrorHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.layout.Container;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton subclass of DashboardAPI; callers reach it through getInstance, and
 * most endpoint methods write the response themselves and return null instead of a forward target.
 */
public class FwDashboardAPI extends DashboardAPI {
    /**
     * volatile is required by the double-checked locking in getInstance; without it, another
     * thread could see a non-null reference to an object whose construction has not finished.
     */
    private volatile static FwDashboardAPI instance = null;

    private static final Logger LOGGER = Logger.getLogger(FwDashboardAPI.class.getName());

    /**
     * Product ids treated as integrated. It stays null if the adapter lookup in the static block
     * fails, and every check below then acts as if all products were integrated. For example,
     * "integratedProductList != null && !contains(id)" is false for a null list, so the request
     * takes the integrated path.
     */
    public static ArrayList<Long> integratedProductList = null;

    /**
     * One LayoutAPI instance is shared by all requests, so it is used only for delegation and
     * holds no per-request data here.
     */
    private static LayoutAPI layoutAPI = new LayoutAPI();

    /**
     * Maps a tab id to a map of product id to domain name; loadComponent reads it to choose which
     * domain a widget is queried for, and the layout and container loaders remove a tab's entry
     * when its header data is empty.
     */
    public static HashMap<Long, HashMap<Long, String>> tabIdVsDefaultDomain = null;

    static {
        // Runs once when the class loads. A failure is logged without its exception and leaves
        // integratedProductList null.
        try {
            integratedProductList = ((LayoutAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL_CLASS")).getintegratedProductList();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error getting integratedProductList");
        }

        // Created outside the try so the map is non-null even when the adapter lookup above fails;
        // all later containsKey and get calls rely on this.
        tabIdVsDefaultDomain = new HashMap<Long, HashMap<Long, String>>();
    }

    /**
     * The first null check avoids locking once the instance exists, and the second, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static FwDashboardAPI getInstance() {
        if (instance == null) {
            synchronized (FwDashboardAPI.class) {
                if (instance == null) {
                    instance = new FwDashboardAPI();
                }
            }
        }
        return instance;
    }

    @Override
    public String loadLayout(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            boolean isDashboardRequest = DashboardHandler.isDashboardRequest(params);

            if (isDashboardRequest) {
                // When the full-screen view is shown and the client sent no TAB_ID, the
                // full-screen current tab's id is copied into params, so addTabToDashboard and the
                // tab lookup below use that tab.
                JSONObject fullScreenObj = params.optJSONObject("rhsTab").optJSONObject("fullScreen");
                if (fullScreenObj != null && fullScreenObj.optBoolean("show", false) && !params.has("TAB_ID")) {
                    JSONObject currentTab = params.getJSONObject("rhsTab").getJSONObject("fullScreen").optJSONObject("currentTab");

                    if (currentTab != null) {
                        params.put("TAB_ID", currentTab.optLong("TAB_ID"));
                    }
                }

                // The domain comes from the session's AUTH_OBJECT, with the built-in ADS
                // authentication domain mapped to the default domain. Without an auth object it is
                // derived from the userId in params, which must then be present or getLong throws.
                AuthObject authObject = (AuthObject) request.getSession().getAttribute("AUTH_OBJECT");
                String domainName;

                if (authObject != null) {
                    domainName = authObject.getDomainName().equals(ADSDefaultAuthenticator.ADS_AUTHENTICATION) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();
                } else {
                    domainName = ADSDomainHandler.getDomainNameFromAAALogin(params.getLong("userId"));
                }

                params.put("layoutDomainName", domainName);
                // Must run after layoutDomainName is put into params, because the handler receives
                // the same params object.
                FwDashboardHandler.addTabToDashboard(params);

                JSONArray domainData = new JSONArray();
                // The layout is looked up by user id and optional layoutName; a missing layoutName
                // is passed as null.
                Long layoutId = DashboardHandler.getLayoutId(params.getLong("userId"), params.optString("layoutName", null));
                // Falls back to the layout's lowest-priority tab when TAB_ID is absent. The
                // fallback is computed even when TAB_ID is present, because Java evaluates the
                // argument before the call.
                Long tabID = params.optLong("TAB_ID", TabsHandler.getTabIdWithLowestPriority(layoutId));
                LayoutAdapter layoutAdapter = (LayoutAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL_CLASS");

                request.setAttribute("tabId", tabID);

                // Header domain data is fetched only when the tab shows or enables the domain
                // component. An empty result removes the tab from tabIdVsDefaultDomain, so later
                // widget loads fall back to the auth-object domain.
                if (FwDashboardHandler.showDomainComponent(tabID) || FwDashboardHandler.fwDashboardAdapter.isDomainComponentEnabled(tabID)) {
                    domainData = FwDashboardHandler.getHeaderDetailsBasedOnTab(request, tabID);
                    if (domainData.isEmpty() && tabIdVsDefaultDomain.containsKey(tabID)) {
                        tabIdVsDefaultDomain.remove(tabID);
                    }
                }

                // One promotion lookup feeds two independent checks: IS_VALID_PROMOTION sets the
                // promotion attributes and IS_ERROR_BANNER sets the banner attributes, so both can
                // be set from the same object.
                JSONObject promotionalComponent = FwDashboardHandler.getPromotionalContent(tabID);
                if (!promotionalComponent.isEmpty() && promotionalComponent.optBoolean("IS_VALID_PROMOTION", false)) {
                    request.setAttribute("promotionContent", promotionalComponent);
                    request.setAttribute("isPromotionAvailable", true);
                }

                if (!promotionalComponent.isEmpty() && promotionalComponent.optBoolean("IS_ERROR_BANNER")) {
                    request.setAttribute("isErrorBannerRequired", true);
                    request.setAttribute("errorBannerDetails", promotionalComponent);
                } else {
                    // isErrorBannerRequired is always set explicitly, so the view never sees it
                    // unset on this path.
                    request.setAttribute("isErrorBannerRequired", false);
                }

                request.setAttribute("isFwDashboardRequest", true);
                request.setAttribute("parentAppName", CommonUtil.getParentAppName());
                request.setAttribute("setHeaderFromRequest", true);
                request.setAttribute("component", "domain-selection");
                // headerData is an empty array when the domain component is off for the tab.
                request.setAttribute("headerData", domainData);
                request.setAttribute("layoutDomainName", domainName);
                request.setAttribute("isProductIntegrated", FwDashboardHandler.fwDashboardAdapter.isAnyChildProductIntegrated());

                // Authorization is checked only after all attributes are set. On refusal the
                // method returns null and nothing is forwarded.
                if (!layoutAdapter.isLoadLayoutAuthorised(params, request, response)) {
                    return null;
                }

                return layoutAPI.loadLayout(request, response);
            } else {
                return super.loadLayout(request, response);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to Load Layout", e);
        }

        return null;
    }

    @Override
    public String loadContainers(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            boolean isDashboardRequest = DashboardHandler.isDashboardRequest(params);

            if (isDashboardRequest) {
                LayoutAdapter layoutAdapter = (LayoutAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL_CLASS");
                if (!layoutAdapter.isLoadContainersAuthorised(params, request, response)) {
                    return null;
                }

                // Reads lowercase "tabId"; optLong yields 0 when it is absent, and that 0 is then
                // used for the promotion and domain lookups.
                Long tabId = params.optLong("tabId");
                JSONObject promotionalComponent = FwDashboardHandler.getPromotionalContent(tabId);

                // A needed promotion that is not an error banner is enriched with the product list
                // and RHS and calendar flags, written out, and ends the request. An error banner
                // only sets attributes, and container loading continues.
                if (!promotionalComponent.isEmpty() && promotionalComponent.optBoolean("IS_PROMOTION_NEEDED", false)) {
                    if (!promotionalComponent.optBoolean("IS_ERROR_BANNER")) {
                        promotionalComponent.put("INTEGRATED_PRODUCT_LIST", layoutAdapter.getintegratedProductList());
                        promotionalComponent.put("SHOW_RHS_COMPONENT", layoutAdapter.showRHSComponent(tabId));
                        promotionalComponent.put("SHOW_DASHBOARD_CALENDAR", layoutAdapter.showDashboardCalendar(tabId));

                        // The promotion must carry a DATA object; otherwise getJSONObject throws
                        // and the outer catch returns null.
                        promotionalComponent.getJSONObject("DATA").put("TAB_ID", tabId);

                        com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, promotionalComponent.toString());
                        return null;
                    }

                    request.setAttribute("errorBannerDetails", promotionalComponent);
                    request.setAttribute("isErrorBannerRequired", true);
                }

                JSONArray domainData = new JSONArray();
                // Same header-domain handling as in loadLayout, including pruning the tab's
                // default-domain entry when the result is empty.
                if (FwDashboardHandler.showDomainComponent(tabId) || FwDashboardHandler.fwDashboardAdapter.isDomainComponentEnabled(tabId)) {
                    domainData = FwDashboardHandler.getHeaderDetailsBasedOnTab(request, tabId);
                    if (domainData.isEmpty() && tabIdVsDefaultDomain.containsKey(tabId)) {
                        tabIdVsDefaultDomain.remove(tabId);
                    }
                }

                request.setAttribute("isFwDashboardRequest", true);
                request.setAttribute("setHeaderFromRequest", true);
                request.setAttribute("component", "domain-selection");
                request.setAttribute("headerData", domainData);

                return layoutAPI.loadContainers(request, response);
            } else {
                return super.loadContainers(request, response);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to Load Containers", e);
        }
        return null;
    }

    @Override
    public String loadEmbedComponent(HttpServletRequest request, HttpServletResponse response) throws BaseStatusCode {
        String componentParams = request.getParameter("params");
        JSONObject params = new JSONObject(componentParams);
        String forward = null;
        try {
            // Get LayoutAdapter class and call preProcessComponent
            ((LayoutAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL_CLASS")).preProcessComponent(params);
            // The adapter and embed-dashboard preprocessing may add to params. These changes reach
            // only the LayoutAPI branch, because loadComponent re-parses the raw request
            // parameter.
            params.put("isProductIntegrated", CommonUtil.isAnyChildProductsIntegrated());
            // Get EmbedDashboardAdapter class and call the preProcess method
            EmbedDashboardUtils.getEmbedDashboardAdapter().preProcess(request, params);
            Long containerID = params.optLong("containerId");
            JSONObject componentDetails = WidgetOptions.getComponentProductData(containerID);
            // getLong throws when the container has no PRODUCT_ID; the catch logs it and null is
            // returned.
            Long productId = componentDetails.getLong("PRODUCT_ID");

            // If the product is not integrated, call ads loadComponent
            if (integratedProductList != null && !integratedProductList.contains(productId)) {
                forward = LayoutAPI.loadComponent(params, request, response);
            }
            else {
                // The DATE value is passed on as a request attribute, since loadComponent reads
                // params from the request again and would not see the preprocessed object.
                request.setAttribute("EmbedDashboardDate", params.get("DATE"));
                forward = loadComponent(request, response);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to loadEmbedComponent", e);
        }
        return forward;
    }

    @Override
    public String loadComponent(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject layoutParams = new JSONObject(request.getParameter("params"));
            boolean isDashboardRequest = DashboardHandler.isDashboardRequest(layoutParams);

            // A device-summary request goes straight to LayoutAPI, before the dashboard or RHS
            // checks.
            if (layoutParams.optBoolean("SHOW_DEVICE_SUMMARY")) {
                return layoutAPI.loadComponent(request, response);
            }

            // Only non-RHS dashboard requests are handled here; everything else goes to the
            // superclass.
            if (isDashboardRequest && !layoutParams.optBoolean("IS_RHS", false)) {
                // Embedded-dashboard requests skip the adapter's authorization check.
                if (!layoutParams.optBoolean("isEmbedDashboard")) {
                    LayoutAdapter layoutAdapter = (LayoutAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL_CLASS");

                    if (!layoutAdapter.isLoadComponentAuthorised(layoutParams, request, response)) {
                        return null;
                    }
                }

                layoutParams.put("isFwDashboardRequest", true);
                ADSResourceBundle rb = I18N.getInstance().getBundle(request);
                Long containerID = layoutParams.optLong("containerId");
                // A non-empty result means the container maps to a point product container, which
                // selects the first branch below.
                JSONObject containerParams = FwDashboardHandler.getPointProductContainerDetails(containerID);
                JSONObject errorParams = new JSONObject();
                Long tabID = layoutParams.optLong("tabId", 0L);
                // The tab id is read from "tabId", falling back to "TAB_ID" when that is 0. For
                // example, {"TAB_ID":7} gives 0 and then 7.
                tabID = tabID == 0 ? layoutParams.optLong("TAB_ID") : tabID;

                if (!containerParams.isEmpty()) {
                    // The flag is switched to false for point product containers, and this value
                    // is later passed to the product status check as IS_FW_DASHBOARD_REQUEST.
                    layoutParams.put("isFwDashboardRequest", false);
                    Properties properties = new Properties();

                    if (layoutParams.has("isEmbedDashboard")) {
                        setEmbedDashboardParams(properties, getEmbedDashboardUserId(request));
                    }

                    // The tab's mapping is used whenever it is non-empty. If it has no entry for
                    // this product, get returns null, and org.json's put with a null value removes
                    // domainName instead of storing it.
                    if (tabID > 0 && tabIdVsDefaultDomain.containsKey(tabID) && tabIdVsDefaultDomain.get(tabID).size() > 0) {
                        layoutParams.put("domainName", tabIdVsDefaultDomain.get(tabID).get(containerParams.optLong("PRODUCT_ID")));
                    } else {
                        AuthObject authObject = (AuthObject) request.getSession().getAttribute("AUTH_OBJECT");
                        String domainName = FwDashboardHandler.getDomainNameFromAuthObject(authObject);
                        layoutParams.put("domainName", domainName);
                    }

                    Long pointProductId = containerParams.optLong("PRODUCT_ID");
                    com.calvodex.ads.fw.common.util.CommonUtil.getProductTagName(pointProductId, true);

                    // The widget's container id is replaced by the point product's own container
                    // id string before the request is sent.
                    layoutParams.put("containerId", containerParams.optString("POINT_PRODUCT_CONTAINER_ID"));

                    String productType = LayoutUtil.productsMap.get(pointProductId).getString("PRODUCT_TYPE");
                    boolean isTimeBasedProduct = FwDashboardHandler.isTimeBasedProduct(productType);

                    // Time-based products get the date range set. Products that need a display
                    // date format also get it set, which is a second call when both apply, and
                    // then have startDate and endDate copied to the top level. For these, a DATE
                    // object must exist after setDateInRequest, or the optString calls throw.
                    if (isTimeBasedProduct) {
                        FwDashboardHandler.setDateInRequest(layoutParams);
                    }

                    if (FwDashboardHandler.requiresDisplayDateFormat(pointProductId)) {
                        FwDashboardHandler.setDateInRequest(layoutParams);
                        JSONObject dateObject = layoutParams.optJSONObject("DATE");

                        layoutParams.put("startDate", dateObject.optString("startDate"));
                        layoutParams.put("endDate", dateObject.optString("endDate"));
                    }

                    FwDashboardHandler.setTabProperties(layoutParams, pointProductId, tabID);
                    properties.put("params", layoutParams);

                    layoutParams.put("PRODUCT_TYPE", productType);
                    layoutParams.put("DEFAULT_DOMAIN", containerParams.optString("DEFAULT_DOMAIN"));
                    layoutParams.put("WIDGET_PRODUCT_ID", pointProductId);
                    FwDashboardHandler.fwDashboardAdapter.customizeWidgetLoadRequest(layoutParams, properties);
                    layoutParams.remove("WIDGET_PRODUCT_ID");

                    errorParams.put("PRODUCT_ID", pointProductId);
                    errorParams.put("RESOURCE_BUNDLE", rb);
                    errorParams.put("IS_FW_DASHBOARD_REQUEST", layoutParams.getBoolean("isFwDashboardRequest"));
                    // The status check may add ERROR_CODE to errorParams. If it does, an error
                    // component is written and the product is not called.
                    FwDashboardHandler.getProductStatus(errorParams);

                    if (errorParams.has("ERROR_CODE")) {
                        JSONObject errorComponentDetails = ADSLayoutErrorHandler.getInstance().getErrorComponent(errorParams);
                        JSONObject responseData = FwDashboardHandler.getHTMLComponentForFwDashboard(errorComponentDetails);

                        com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseData.toString());
                        return null;
                    }

                    // The reply is examined in a fixed order. ERROR_MESSAGE becomes an HTML
                    // component from the reply. ERROR_CODE shows the bundle text keyed by
                    // STATUS_MESSAGE. An empty reply gives an HTML component built from an empty
                    // object. A responseString is written verbatim. Anything else is written as
                    // the whole JSON.
                    JSONObject apiResponse = FwDashboardHandler.getAPIResponse(containerParams.optLong("PRODUCT_ID"), "LOAD_DASHBOARD_COMPONENT", properties);
                    JSONObject responseDataForIncompBuild = new JSONObject();

                    if (apiResponse.has("ERROR_MESSAGE")) {
                        responseDataForIncompBuild = FwDashboardHandler.getHTMLComponentForFwDashboard(apiResponse);

                        com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseDataForIncompBuild.toString());
                        return null;
                    } else if (apiResponse.has("ERROR_CODE")) {
                        responseDataForIncompBuild = FwDashboardHandler.createHTMLComponentForFwDashboard(rb.getString(apiResponse.optString("STATUS_MESSAGE")));

                        com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseDataForIncompBuild.toString());
                        return null;
                    } else if (apiResponse.isEmpty()) {
                        responseDataForIncompBuild = FwDashboardHandler.getHTMLComponentForFwDashboard(new JSONObject());

                        com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseDataForIncompBuild.toString());
                        return null;
                    }

                    if (apiResponse.has("responseString")) {
                        com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, apiResponse.optString("responseString"));
                        return null;
                    }

                    com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, apiResponse.toString());
                    return null;
                } else {
                    HttpSession session = request.getSession();

                    if (!layoutParams.has("isRefreshed")) {
                        String domainName = (session.getAttribute("domainName") != null) ? session.getAttribute("domainName").toString() : null;
                        layoutParams.put("domainName", domainName);
                    }

                    // This branch handles ordinary dashboard containers. containerId must be
                    // present, or getLong throws into the outer catch.
                    JSONObject componentDetails = WidgetOptions.getComponentProductData(layoutParams.getLong("containerId"));
                    Long productId = componentDetails.getLong("PRODUCT_ID");
                    com.calvodex.ads.fw.common.util.CommonUtil.getProductTagName(productId, true);

                    // Products outside the integrated list are rendered locally by LayoutAPI.
                    if (integratedProductList != null && !integratedProductList.contains(productId)) {
                        return layoutAPI.loadComponent(request, response);
                    }

                    // Uses a fresh error object. IS_FW_DASHBOARD_REQUEST is true here, because
                    // only the point-product branch sets it to false.
                    errorParams = new JSONObject();
                    errorParams.put("PRODUCT_ID", productId);
                    errorParams.put("RESOURCE_BUNDLE", rb);
                    errorParams.put("IS_FW_DASHBOARD_REQUEST", layoutParams.getBoolean("isFwDashboardRequest"));
                    FwDashboardHandler.getProductStatus(errorParams);

                    if (errorParams.has("ERROR_CODE")) {
                        JSONObject errorComponentDetails = ADSLayoutErrorHandler.getInstance().getErrorComponent(errorParams);
                        JSONObject responseData = FwDashboardHandler.getHTMLComponentForFwDashboard(errorComponentDetails);

                        com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseData.toString());
                        return null;
                    }

                    Properties params = new Properties();

                    // For embedded dashboards, the date that loadEmbedComponent stored as a
                    // request attribute is copied into params.
                    if (layoutParams.has("isEmbedDashboard")) {
                        setEmbedDashboardParams(params, getEmbedDashboardUserId(request));
                        layoutParams.put("EmbedDashboardDate", request.getAttribute("EmbedDashboardDate"));
                    }

                    JSONObject containerOptions = new ContainerOptions().getDataModel(layoutParams.getLong("containerId"));
                    JSONObject containerType = containerOptions.getJSONObject("TYPE");

                    String type = null;
                    String color = null;

                    // Only the entry under the first key returned by keys() is read for the widget
                    // type and chart colour. If TYPE is empty, both stay null.
                    if (containerType.length() != 0) {
                        type = containerType.getJSONObject(containerType.keys().next().toString()).optString("TYPE");
                        color = containerType.getJSONObject(containerType.keys().next().toString()).optString("CHART_COLOR");

                        layoutParams.put("type", type);
                    }

                    layoutParams.put("containerOptions", containerOptions);
                    layoutParams.put("MAPPING_KEY", componentDetails.get("MAPPING_KEY"));
                    layoutParams.put("WIDGET_PRODUCT_ID", componentDetails.optLong("PRODUCT_ID"));

                    Long containerId = layoutParams.getLong("containerId");

                    // Re-stores duration as its string form; for example, a numeric 30 becomes
                    // "30".
                    if (layoutParams.has("duration")) {
                        layoutParams.put("duration", layoutParams.optString("duration"));
                    }

                    // The container data model is sent without CONTAINER_NAME. containerId is
                    // removed from params, which is why it was saved in a local variable first for
                    // the CONTAINER_ID added to the reply.
                    layoutParams.put("containerDataModel", new Container().getDataModel(containerId));
                    layoutParams.getJSONObject("containerDataModel").remove("CONTAINER_NAME");
                    layoutParams.remove("containerId");

                    Long tabId = layoutParams.optLong("tabId", 0L);
                    tabId = tabId == 0 ? layoutParams.optLong("TAB_ID") : tabId;

                    // Unlike the point-product branch, the tab mapping is used here only when it
                    // has an entry for this product. Otherwise the auth-object domain is used,
                    // then the product's default domain.
                    if (tabId > 0 && tabIdVsDefaultDomain.containsKey(tabId) && tabIdVsDefaultDomain.get(tabId).size() > 0 && tabIdVsDefaultDomain.get(tabId).containsKey(productId)) {
                        layoutParams.put("domainName", tabIdVsDefaultDomain.get(tabId).get(productId));
                    } else {
                        AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
                        String domainName = FwDashboardHandler.getDomainNameFromAuthObject(authObject);
                        layoutParams.put("domainName", domainName != null ? domainName : FwDashboardHandler.fwDashboardAdapter.getPointProductDefaultDomain(productId));
                    }

                    // Properties keeps a reference to layoutParams, so the later removals of
                    // rhsTab, containerOptions, TAB_ID and WIDGET_PRODUCT_ID also apply to the
                    // request sent to the product.
                    params.put("params", layoutParams);
                    layoutParams.remove("rhsTab");
                    layoutParams.remove("containerOptions");
                    layoutParams.remove("TAB_ID");

                    FwDashboardHandler.fwDashboardAdapter.customizeWidgetLoadRequest(layoutParams, params);
                    layoutParams.remove("WIDGET_PRODUCT_ID");

                    JSONObject responseAPIJSON = new JSONObject();

                    // The inner catch handles failures of the API call and of reply processing.
                    // The outer catch sees only exceptions thrown while the inner catch builds its
                    // error component.
                    try {
                        try {
                            responseAPIJSON = FwDashboardHandler.getAPIResponse(productId, "LOAD_DASHBOARD_COMPONENT", params);

                            // For an integrated product on an embedded dashboard, the reply is
                            // fetched and then replaced by a fixed error component, error code
                            // 00000012, with SUB_MESSAGE removed.
                            if (integratedProductList != null && integratedProductList.contains(productId) && layoutParams.has("isEmbedDashboard")) {
                                errorParams.put("ERROR_CODE", "00000012");
                                JSONObject errorComponentDetails = ADSLayoutErrorHandler.getInstance().getErrorComponent(errorParams);

                                errorComponentDetails.remove("SUB_MESSAGE");
                                JSONObject responseData = FwDashboardHandler.getHTMLComponentForFwDashboard(errorComponentDetails);
                                com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseData.toString());
                                return null;
                            } else if (responseAPIJSON == null || responseAPIJSON.isEmpty()) {
                                // A status error has already returned above, so ERROR_CODE is
                                // present here only for an incompatible widget. Otherwise a new
                                // object with code 00000016 and the product id is used, and it
                                // does not carry the resource bundle.
                                if (FwDashboardHandler.isIncompatibleWidget(productId)) {
                                    errorParams.put("ERROR_CODE", "00000012");
                                }

                                if (!errorParams.has("ERROR_CODE")) {
                                    errorParams = new JSONObject();
                                    errorParams.put("ERROR_CODE", "00000016");
                                    errorParams.put("PRODUCT_ID", productId);
                                }

                                JSONObject errorComponentDetails = ADSLayoutErrorHandler.getInstance().getErrorComponent(errorParams);
                                JSONObject responseData = FwDashboardHandler.getHTMLComponentForFwDashboard(errorComponentDetails);
                                com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseData.toString());
                                return null;
                            } else if (responseAPIJSON.has("ERROR_MESSAGE")) {
                                JSONObject responseData = FwDashboardHandler.getHTMLComponentForFwDashboard(responseAPIJSON);
                                com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseData.toString());
                                return null;
                            } else if (!responseAPIJSON.has("ERROR_CODE")) {
                                // Data counts as available when RAW_DATA has MULTI_CHART true or
                                // at least one row. For example, {"RAW_DATA":{"ROWS":[]}} gives
                                // false and takes the no-data path, and a reply without RAW_DATA
                                // gives false as well.
                                boolean isDataAvailable = responseAPIJSON.has("RAW_DATA") ? responseAPIJSON.getJSONObject("RAW_DATA").optBoolean("MULTI_CHART") || responseAPIJSON.getJSONObject("RAW_DATA").optJSONArray("ROWS", new JSONArray()).length() > 0 : false;

                                if (isDataAvailable) {
                                    // The container id, widget type and colour are added to the
                                    // reply before it is given to the generator.
                                    responseAPIJSON.put("CONTAINER_ID", containerId);
                                    responseAPIJSON.getJSONObject("RAW_DATA").put("type", type);
                                    responseAPIJSON.getJSONObject("RAW_DATA").put("color", color);

                                    // All chart types share one chart module. Any other type must
                                    // name a DashboardWidgetTypes constant; an unknown or null
                                    // type makes valueOf throw, and the inner catch handles it.
                                    type = ChartConstants.CHART_TYPES.contains(type) ? DashboardWidgetTypes.getChartModuleName() : type;
                                    String generatorClass = DashboardWidgetTypes.valueOf(type).getGeneratorClass();
                                    WhitelistedReflectionHandler whitelistedReflectionHandler = new WhitelistedReflectionHandler();
                                    // The generator class is loaded by name through
                                    // WhitelistedReflectionHandler, with the ComponentGenerator
                                    // interface named. newInstance needs a public no-argument
                                    // constructor.
                                    Class classToInvoke = whitelistedReflectionHandler.forName(generatorClass, "", "com.calvodex.ads.fw.common.layout.ComponentGenerator");

                                    ComponentGenerator componentGenerator = (ComponentGenerator) classToInvoke.newInstance();

                                    // The generator turns RAW_DATA into the component model using
                                    // the request's resource bundle, and that model is the whole
                                    // response.
                                    JSONObject componentModel = componentGenerator.generate(responseAPIJSON.getJSONObject("RAW_DATA"), rb);

                                    com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, componentModel.toString());
                                    return null;
                                } else {
                                    // With no data, an incompatible widget gets error code
                                    // 00000012. Otherwise the localized no-data message is shown
                                    // as an HTML component.
                                    if (FwDashboardHandler.isIncompatibleWidget(productId)) {
                                        errorParams.put("ERROR_CODE", "00000012");
                                    }

                                    if (errorParams.has("ERROR_CODE")) {
                                        JSONObject errorComponentDetails = ADSLayoutErrorHandler.getInstance().getErrorComponent(errorParams);
                                        JSONObject responseData = FwDashboardHandler.getHTMLComponentForFwDashboard(errorComponentDetails);
                                        com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseData.toString());
                                        return null;
                                    } else {
                                        JSONObject data = new JSONObject();
                                        data.put("MESSAGE", rb.getString("ads.home.layout.container.component_no_data_avail"));
                                        JSONObject htmlComponent = FwDashboardHandler.getHTMLComponentForFwDashboard(data);

                                        com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, htmlComponent.toString());
                                        return null;
                                    }
                                }
                            } else {
                                // When the product reports ERROR_CODE, a new error object is built
                                // from the product id and that code. The domain comes from the
                                // reply's domainName if present, otherwise from the tab's
                                // default-domain mapping for the product.
                                String errorCode = responseAPIJSON.optString("ERROR_CODE");
                                errorParams = new JSONObject();
                                errorParams.put("PRODUCT_ID", productId);

                                if (responseAPIJSON.has("domainName")) {
                                    errorParams.put("DOMAIN_NAME", responseAPIJSON.optString("domainName"));
                                } else if (tabIdVsDefaultDomain.get(tabID) != null && tabIdVsDefaultDomain.get(tabID).get(productId) != null) {
                                    errorParams.put("DOMAIN_NAME", tabIdVsDefaultDomain.get(tabId).get(productId));
                                } else if (!errorParams.has("domainName")) {
                                    errorParams.put("DOMAIN_NAME", errorParams.optString("domainName"));
                                }

                                errorParams.put("RESOURCE_BUNDLE", rb);
                                errorParams.put("ERROR_CODE", errorCode);

                                JSONObject errorComponentDetails = ADSLayoutErrorHandler.getInstance().getErrorComponent(errorParams);
                                JSONObject responseData = FwDashboardHandler.getHTMLComponentForFwDashboard(errorComponentDetails);

                                com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseData.toString());
                                return null;
                            }
                        } catch (Exception apiResponseException) {
                            // If the failure came from the API call, responseAPIJSON is still the
                            // initial empty object, so "{}" is written unless the widget is
                            // incompatible and gets error code 00000012.
                            if (FwDashboardHandler.isIncompatibleWidget(productId)) {
                                errorParams.put("ERROR_CODE", "00000012");
                            }

                            if (errorParams.has("ERROR_CODE")) {
                                JSONObject errorComponentDetails = ADSLayoutErrorHandler.getInstance().getErrorComponent(errorParams);
                                JSONObject responseData = FwDashboardHandler.getHTMLComponentForFwDashboard(errorComponentDetails);

                                com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseData.toString());
                                return null;
                            }

                            com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseAPIJSON.toString());
                            LOGGER.log(Level.SEVERE, "Invalid API Response Data", apiResponseException);
                            return null;
                        }
                    } catch (Exception apiException) {
                        AtomicBoolean isI18NResolved = new AtomicBoolean(false);
                        // The exception becomes a message through the DashboardAPI singleton, then
                        // becomes DATA.COMPONENT_ERROR_MESSAGE, which is shown as an HTML
                        // component.
                        String errorMessage = DashboardAPI.getInstance().constructErrorMessage(apiException, isI18NResolved, productId);
                        JSONObject componentErrorMessage = DashboardAPI.getComponentErrorMessage(errorMessage, rb);
                        JSONObject data = new JSONObject();
                        data.put("MESSAGE", componentErrorMessage.getJSONObject("DATA").getString("COMPONENT_ERROR_MESSAGE"));
                        JSONObject htmlComponent = FwDashboardHandler.getHTMLComponentForFwDashboard(data);

                        com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, htmlComponent.toString());
                        LOGGER.log(Level.SEVERE, "Unable to receive component response", apiException);
                        return null;
                    }
                }
            } else {
                return super.loadComponent(request, response);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to load Component", e);
        }
        return null;
    }

    // Get the widget names based on the modules assigned to the product
    public String getAllWidgets(HttpServletRequest request, HttpServletResponse response) throws JSONException, BaseStatusCode {
        try {
            Properties apiProperties = new Properties();
            JSONObject params = new JSONObject();
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            AuthObject authObject = (AuthObject) request.getSession().getAttribute("AUTH_OBJECT");
            JSONObject requestParams = new JSONObject(request.getParameter("request"));
            Long productId = requestParams.optLong("POINT_PRODUCT_ID");
            String domainName = FwDashboardHandler.getDomainNameFromAuthObject(authObject);

            // Domain name from authObject has more priority
            params.put("domainName", domainName != null ? domainName : FwDashboardHandler.fwDashboardAdapter.getPointProductDefaultDomain(productId));

            String productTagName = com.calvodex.ads.fw.common.util.CommonUtil.getProductTagName(productId, true);
            JSONObject responseObject = new JSONObject();

            // Non-integrated products use the local customization API and skip the availability
            // checks below.
            if (integratedProductList != null && !integratedProductList.contains(productId)) {
                return LayoutCustomizationAPI.getInstance().getAvailableWidgets(request, response);
            }

            if (!CommonUtil.isProductIntegrated(productId)) {
                responseObject.put("COMPONENT_UNAVAILABLE", true);
                responseObject.put("COMPONENT_ERROR_MESSAGE", rb.getString("ads.restapi.error.product_not_integrated"));
            } else if (!Boolean.parseBoolean(JumpToHandler.getTestConnectionData().getString(productTagName))) {
                responseObject.put("COMPONENT_UNAVAILABLE", true);
                responseObject.put("COMPONENT_ERROR_MESSAGE", "Component Down");
            } else {
                params.put("REQUIRED_MODULES", FwDashboardHandler.getModulesForPointProduct(productId));
                params.put("isFwDashboardRequest", true);
                params.put("request", requestParams);
                apiProperties.setProperty("isFwDashboardRequest", String.valueOf(true));
                // params is stored as a string snapshot, so changes that
                // customizeWidgetAdditionRequest makes to params after this line reach the product
                // only if the adapter also updates apiProperties.
                apiProperties.setProperty("params", String.valueOf(params));
                FwDashboardHandler.fwDashboardAdapter.customizeWidgetAdditionRequest(params, apiProperties);
                try {
                    responseObject = FwDashboardHandler.getAPIResponse(productId, "GET_ALL_WIDGETS", apiProperties);
                } catch (Exception exp) {
                    // A failed call is logged at INFO. responseObject stays empty, and the check
                    // below reports it as unavailable.
                    LOGGER.log(Level.INFO, "Exception While getting available widgets", exp);
                }

                // An empty reply or a non-empty ERROR_CODE marks the component unavailable. The
                // message is looked up in the bundle using STATUS_MESSAGE as the key, with the
                // widget-unavailable text as the default.
                if (responseObject.isEmpty() || !responseObject.optString("ERROR_CODE").isEmpty()) {
                    responseObject.put("COMPONENT_UNAVAILABLE", true);
                    responseObject.put("COMPONENT_ERROR_MESSAGE", rb.getString(responseObject.optString("STATUS_MESSAGE", rb.getString("ads.home.layout.dashboard.widget_unavailable"))));
                }
            }

            com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseObject.toString());
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(4000);
        }

        return null;
    }

    // Get the list of products supported for widget customization
    public String getComponentsList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONArray componentsList = DashboardHandler.getProductsList("GET_ALL_WIDGETS");
        FwDashboardHandler.fwDashboardAdapter.setPrimaryComponentList(componentsList);

        if (componentsList.isEmpty()) {
            JSONObject responseObject = new JSONObject();
            // An empty list is answered with a flag object instead of an empty array, so the
            // client can tell that no child products exist.
            responseObject.put("NO_CHILD_PRODUCTS", true);
            responseObject.put("COMPONENT_ERROR_MESSAGE", "No components available");
            com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseObject.toString());
        } else {
            com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, componentsList.toString());
        }

        return null;
    }

    // Add widget to the dashboard
    public String addWidget(HttpServletRequest request, HttpServletResponse response) throws BaseStatusCode {
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            JSONObject reqJsonObject = new JSONObject(request.getParameter("request"));
            String layoutId = reqJsonObject.optString("LAYOUT_ID");
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId));

            // A layout id that does not match the login user's layout ends the request with a
            // rejection text response, and nothing is changed.
            if (Long.parseLong(layoutId) != loginLayoutId) {
                LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
                com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
                return null;
            }

            FwDashboardHandler.addContainerForPointProduct(reqJsonObject);

            // Durations are stored only for integrated products, or for every product when the
            // list is null.
            if (integratedProductList == null || integratedProductList.contains(reqJsonObject.optLong("POINT_PRODUCT_ID"))) {
                FwDashboardHandler.setDurationsForPointProductContainer(reqJsonObject);
            }
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(4001);
        }

        com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseBuilder.getResponse());
        return null;
    }

    // Returns the options of the given widget
    public String getWidgetOptions(HttpServletRequest request, HttpServletResponse response) throws BaseStatusCode {
        try {
            Long containerID = Long.valueOf(request.getParameter("CONTAINER_ID"));
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONObject containerOptions = WidgetOptions.getWidgetOptionsForComponentProduct(containerID);
            Long productId = containerOptions.optLong("POINT_PRODUCT_ID");
            String productTagName = com.calvodex.ads.fw.common.util.CommonUtil.getProductTagName(productId, true);

            if (integratedProductList != null && !integratedProductList.contains(productId)) {
                return LayoutCustomizationAPI.getInstance().getWidgetOptions(request, response);
            }

            // An unavailable product still gets its options returned, with COMPONENT_UNAVAILABLE
            // and a message added.
            if (!CommonUtil.isProductIntegrated(productId)) {
                containerOptions.put("COMPONENT_UNAVAILABLE", true);
                containerOptions.put("COMPONENT_ERROR_MESSAGE", rb.getString("ads.restapi.error.product_not_integrated"));
            } else if (!Boolean.parseBoolean(JumpToHandler.getTestConnectionData().getString(productTagName))) {
                containerOptions.put("COMPONENT_UNAVAILABLE", true);
                containerOptions.put("COMPONENT_ERROR_MESSAGE", "Component Down");
            }

            String graphType = containerOptions.optString("GRAPH_TYPE");
            // IS_GRAPH reports whether the stored GRAPH_TYPE is a chart module; an absent type is
            // passed as an empty string.
            containerOptions.put("IS_GRAPH", DashboardWidgetTypes.isChartModule(graphType));

            com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, containerOptions.toString());
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(4002);
        }

        return null;
    }

    // Saves the changes of an edited widget
    public String updateEditedWidget(HttpServletRequest request, HttpServletResponse response) throws BaseStatusCode {
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            JSONObject widgetParams = new JSONObject(request.getParameter("request"));
            String layoutId = widgetParams.optString("LAYOUT_ID");
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId));

            if (Long.parseLong(layoutId) != loginLayoutId) {
                LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
                com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
                return null;
            }

            // Non-integrated products are edited through the adapter and integrated ones through
            // the point-product handler; durations are updated in both cases.
            if (integratedProductList != null && !integratedProductList.contains(widgetParams.optLong("POINT_PRODUCT_ID"))) {
                FwDashboardHandler.fwDashboardAdapter.editWidget(widgetParams);
            } else {
                FwDashboardHandler.updateEditedWidgetForPointProduct(widgetParams);
            }

            FwDashboardHandler.updateDurationsForPointProductContainer(widgetParams);
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(4003);
        }

        com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseBuilder.getResponse());
        return null;
    }

    // Deletes all the widgets of the given point product
    public String deleteAllWidgetsRelatedToPointProduct(HttpServletRequest request, HttpServletResponse response) {
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            JSONObject params = new JSONObject(request.getParameter("request"));
            String layoutId = params.optString("LAYOUT_ID");
            Long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId));

            // loginLayoutId is a Long here and is unboxed, so the comparison is by numeric value
            // rather than by reference.
            if (Long.parseLong(layoutId) != loginLayoutId) {
                LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
                com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
                return null;
            }

            Long pointProductId = params.optLong("POINT_PRODUCT_ID");
            FwDashboardHandler.deleteAllWidgetsRelatedToPointProduct(pointProductId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to delete all the widgets", e);
        }

        com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseBuilder.getResponse());
        return null;
    }

    @Override
    public String loadHeaderContainers(HttpServletRequest request, HttpServletResponse response) {
        try {
            return layoutAPI.loadHeaderContainers(request, response);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while loading header containers", e);
            return null;
        }
    }

    /**
     * Adds a tab supplied by a child product. The domain comes from the session auth object, and
     * userId is overwritten with the current user's id. A null result is only logged, and no
     * response is written.
     */
    public String addInCompatibleTabToDashboard(HttpServletRequest request, HttpServletResponse response) {
        try {
            AuthObject authObject = (AuthObject) request.getSession().getAttribute("AUTH_OBJECT");
            String domainName = FwDashboardHandler.getDomainNameFromAuthObject(authObject);
            JSONObject layoutParams = new JSONObject(request.getParameter("params"));

            layoutParams.put("layoutDomainName", domainName);
            layoutParams.put("userId", UserHandler.getUserId());
            JSONObject responseObject = FwDashboardHandler.addInCompatibleTab(layoutParams);

            if (responseObject != null) {
                com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseObject.toString());
            } else {
                LOGGER.log(Level.INFO, "No response obtained from Child Product");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while adding backward tab", e);
        }

        return null;
    }

    /**
     * Adds, renames or templates a tab for the logged-in user's layout and answers with the tab id
     * as JSON or plain text. Exceptions are logged and leave the response unwritten.
     */
    public String addOrUpdateTab(HttpServletRequest request, HttpServletResponse response) {
        try {
            String responseType = request.getParameter("RESPONSE_TYPE");
            // Demo mode refuses any change, answering in the format that RESPONSE_TYPE asks for.
            if (CommonUtil.isDemo()) {
                if (responseType != null && responseType.equalsIgnoreCase("JSON")) {
                    JSONObject responseObject = new JSONObject();
                    responseObject.put("OPERATION_NOT_ALLOWED_DEMO", true);
                    com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseObject.toString());
                    return null;
                }
                CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
                return null;
            }
            String tabId = request.getParameter("TAB_ID");
            String tabName = request.getParameter("TAB_NAME");
            long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);

            if (layoutId == loginLayoutId) {
                String isCustomTab = request.getParameter("IS_CUSTOM");
                // A missing IS_CUSTOM means a custom tab. For example, with no TAB_ID, IS_CUSTOM
                // "false" and DASHBOARD_ID 5, the tab is created from dashboard template 5.
                if (isCustomTab == null) isCustomTab = "true";

                // A given TAB_ID renames that tab, and the same id is returned; otherwise a new
                // tab id is produced.
                if (tabId != null) {
                    TabsHandler.updateTab(layoutId, Long.parseLong(tabId), tabName);
                } else if (Boolean.parseBoolean(isCustomTab)) {
                    tabId = String.valueOf(TabsHandler.addTab(layoutId, tabName));
                } else {
                    tabId = String.valueOf(TabsHandler.addTemplateToTab(layoutId, tabName, Long.valueOf(request.getParameter("DASHBOARD_ID")), null, true));
                }

                if (responseType != null && responseType.equalsIgnoreCase("JSON")) {
                    JSONObject responseObject = new JSONObject();
                    responseObject.put("TAB_ID", tabId);
                    com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, responseObject.toString());
                    return null;
                }

                CommonUtil.setResponseText(response, tabId);
            } else {
                LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
                CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured at FWDashboardAPI : ", e);
        }

        return null;
    }

    /**
     * Passes a dashboard action to the product named by productID and writes the product's JSON
     * reply. A missing productID or a failed call is only logged, and nothing is written.
     */
    public String handleDashboardAction(HttpServletRequest request, HttpServletResponse response) {
        try {
            Properties apiProperties = new Properties();
            JSONObject params = new JSONObject(request.getParameter("request"));
            // The handler builds the product-side parameters from the request; they are sent as a
            // JSON string under "params".
            JSONObject apiParam = FwDashboardHandler.getDashboardActionApiParam(params);

            apiProperties.setProperty("params", apiParam.toString());
            JSONObject apiResponse = FwDashboardHandler.getAPIResponse(params.getLong("productID"), "DASHBOARD_OPERATION_HANDLER", apiProperties);
            com.calvodex.ads.fw.common.util.CommonUtil.setResponseJSON(response, apiResponse.toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurs at handleDashboardAction", e);
        }

        return null;
    }
}
