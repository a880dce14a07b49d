/*
 * Serves the dashboard screens, deciding for each tab and container whether to answer from local
 * handlers, forward to a page, or pass the request on to an integrated product through RestAPI.
 * loadLayout trims the layout to tabs and right-hand containers whose product exposes
 * LOAD_DASHBOARD_CONTAINERS and is primary or integrated and enabled. loadContainers and
 * updateSessionAttributes store a "domainName" session attribute, which loadComponent reads back
 * unless the request carries isRefreshed. Requests with isEmber true get JSON written straight to
 * the response; other requests get request attributes and a forward such as "promotion" or
 * "serviceUnavilable". Non-dashboard requests fall through to LayoutAction.
 */
package com.calvodex.ads.fw.dashboard;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.authentication.ADSRoleHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.layout.LayoutAction;
import com.calvodex.ads.fw.layout.LayoutBean;
import com.calvodex.ads.fw.license.promotion.LicensePromotionHandler;
import com.calvodex.ads.fw.service.ADSProductIntegration;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardAction extends LayoutAction {

    static Logger logger = Logger.getLogger("ADSLogger");

    public ActionForward unspecified(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        // The integrated tab id is exposed as the tabId request attribute for the page behind the
        // "dashboard" forward.
        request.setAttribute("tabId", DashboardHandler.getIntegratedTabId());
        return mapping.findForward("dashboard");
    }

    @Override
    public ActionForward loadLayout(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            // The params request parameter must be a JSON object string; a missing or malformed
            // value throws here and the catch at the end returns null without writing a body.
            JSONObject params = new JSONObject(request.getParameter("params"));
            // Only Ember requests get the filtered JSON built below; every other caller gets
            // LayoutAction's own layout handling.
            if (params.has("isEmber") && params.getBoolean("isEmber")) {
                // Taken from the logged-in user, not from the userId in params, and used only to
                // decide ENABLE_MANAGE_DASHBOARD further down.
                Boolean isDefaultAdmin = ADSRoleHandler.isDefaultAdmin(UserHandler.getUserId());
                String userId = params.getString("userId");
                String locale = params.has("locale") ? params.getString("locale") : null;
                String layoutName = params.getString("layoutName");
                ADSResourceBundle rb;
                // An explicit locale in params wins; without one the bundle is chosen from the
                // request.
                rb = locale != null ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);
                LayoutBean layoutBean = new LayoutBean();
                JSONObject layoutDetails = layoutBean.getLayoutDetails(userId, layoutName, rb, Boolean.FALSE, request);
                // Held now and replaced at the end by the filtered copy, so layoutDetails keeps
                // the unfiltered RHS data until then.
                JSONArray rhsData = layoutDetails.getJSONObject("RHSDATA").getJSONArray("DATA");
                JSONArray enabledRHSData = new JSONArray();
                // Dashboard requests keep a filtered TABS list and gain LHS_HEADER; any other
                // request has TABS removed entirely.
                boolean isDashboardRequest = DashboardHandler.isDashboardRequest(params);
                if (isDashboardRequest) {
                    JSONArray tabs = layoutDetails.getJSONArray("TABS");
                    JSONArray enabledTabs = new JSONArray();
                    for (int i = 0; i < tabs.length(); i++) {
                        JSONObject tab = tabs.getJSONObject(i);
                        JSONObject productDetails = DashboardHandler.getProductDetails(tab.getLong("TAB_ID"));
                        // A tab with no PRODUCT_ID belongs to no product and is always kept.
                        if (!productDetails.has("PRODUCT_ID")) {
                            enabledTabs.put(tab);
                        } else {
                            try {
                                // Used only as an existence check, with the returned id ignored:
                                // if the product has no LOAD_DASHBOARD_CONTAINERS API this throws
                                // and the tab is skipped.
                                RestAPIUtil.getAPIId(productDetails.getLong("PRODUCT_ID"), "LOAD_DASHBOARD_CONTAINERS");
                            } catch (Exception e) {
                                continue;
                            }
                            // Kept only when the product is primary or integrated and IS_ENABLED
                            // is present and true; e.g. IS_PRIMARY_PRODUCT false,
                            // IS_PRODUCT_INTEGRATED true and no IS_ENABLED key drops the tab.
                            // getBoolean throws on a missing flag, which ends the whole request in
                            // the outer catch.
                            if ((productDetails.getBoolean("IS_PRIMARY_PRODUCT") || productDetails.getBoolean("IS_PRODUCT_INTEGRATED")) && productDetails.has("IS_ENABLED") && productDetails.getBoolean("IS_ENABLED")) {
                                enabledTabs.put(tab);
                            }
                        }
                    }
                    layoutDetails.put("TABS", enabledTabs);
                    layoutDetails.put("LHS_HEADER", DashboardHandler.getHeaderComponent(request, rb));
                } else {
                    layoutDetails.remove("TABS");
                }
                // RHSDATA.DATA is an array of rows, each an array of containers; every row is
                // carried over, even one left empty by filtering.
                for (int i = 0; i < rhsData.length(); i++) {
                    JSONArray row = rhsData.getJSONArray(i);
                    JSONArray enabledRow = new JSONArray();
                    for (int j = 0; j < row.length(); j++) {
                        JSONObject rhsContainer = row.getJSONObject(j);
                        JSONObject productDetails = DashboardHandler.getQuickLinkDetails(rhsContainer.getLong("CONTAINER_ID"));
                        JSONObject promotionDetails = LicensePromotionHandler.getRhsPromotionDetails(rhsContainer.getLong("CONTAINER_ID"));
                        // A container with an active promotion is kept before any product check,
                        // so it needs neither the API nor the enabled flag.
                        if (promotionDetails.optBoolean("PROMOTION")) {
                            enabledRow.put(rhsContainer);
                            continue;
                        }
                        try {
                            // Same existence check as for tabs; because this call sits inside the
                            // try, a quick link with no PRODUCT_ID also throws here and is
                            // dropped, unlike a tab without one.
                            RestAPIUtil.getAPIId(productDetails.getLong("PRODUCT_ID"), "LOAD_DASHBOARD_CONTAINERS");
                        } catch (Exception e) {
                            continue;
                        }
                        if ((productDetails.getBoolean("IS_PRIMARY_PRODUCT") || productDetails.getBoolean("IS_PRODUCT_INTEGRATED")) && productDetails.has("IS_ENABLED") && productDetails.getBoolean("IS_ENABLED")) {
                            enabledRow.put(rhsContainer);
                        }
                    }
                    enabledRHSData.put(enabledRow);
                }
                layoutDetails.getJSONObject("RHSDATA").put("DATA", enabledRHSData);
                // The left-hand data is replaced by an empty string in the Ember response.
                layoutDetails.put("LHSDATA", new String());
                // Each embed flag is true only when the product parameter is exactly "true"; null
                // or any other value gives false.
                layoutDetails.put("ENABLE_EMBED_WIDGET", "true".equals(CommonUtil.getProductParamValue("ENABLE_EMBED_WIDGET")));
                layoutDetails.put("ENABLE_EMBED_DASHBOARD", "true".equals(CommonUtil.getProductParamValue("ENABLE_EMBED_DASHBOARD")));
                // Starts false and is switched on below only when the product parameter is "true"
                // and the user is the default admin.
                layoutDetails.put("ENABLE_MANAGE_DASHBOARD", false);
                layoutDetails.put("DISABLE_RHS", true);
                if (CommonUtil.getProductParamValue("ENABLE_MANAGE_DASHBOARD") != null && "true".equals(CommonUtil.getProductParamValue("ENABLE_MANAGE_DASHBOARD")) && isDefaultAdmin) {
                    layoutDetails.put("ENABLE_MANAGE_DASHBOARD", true);

                }
                // The body is written directly, and returning null leaves Struts with no page to
                // forward to.
                CommonUtil.setResponseText(response, layoutDetails.toString());
                return null;
            } else {
                return super.loadLayout(mapping, form, request, response);
            }
        } catch (Exception ex) {
            // Any failure is logged and null returned, so the client may receive an empty
            // response.
            logger.log(Level.INFO , " " , ex);
            return null;
        }
    }

    /**
     * Polls integration progress for product pId and labels its numeric status. Some states
     * rewrite the stored status: failures (1003, 2003) set -1, while domain success and normal
     * flow set 3000. E.g. a poll seeing 2001 returns DOMAIN_SUCCESS with the default domain and
     * stores 3000, so the next poll returns NORMAL_FLOW. Codes not listed, including -1, give JSON
     * with only pId.
     */
    public ActionForward updateContainers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            // A missing or non-numeric pId throws NumberFormatException; the catch logs it and no
            // body is written.
            Long pId = new Long(request.getParameter("pId"));
            JSONObject status = new JSONObject();
            status.put("pId", pId);

            switch (ADSProductIntegration.getStatus(pId)) {
                case 1000:
                    status.put("status", "LOADING");

                    break;
                case 1001:
                    status.put("status", "LOAD_SUCCESS");

                    break;
                case 1002:
                    status.put("status", "LOAD_TIMEOUT");

                    break;
                case 1003:
                    status.put("status", "LOAD_FAILS");
                    ADSProductIntegration.setStatus(pId, -1);

                    break;
                case 2000:
                    status.put("status", "DOMAIN_DISCOVERY");

                    break;
                case 2001:
                    status.put("status", "DOMAIN_SUCCESS");
                    status.put("domainName", ADSDomainHandler.getDefaultDomainName());
                    ADSProductIntegration.setStatus(pId, 3000);
                    break;
                case 2003:
                    status.put("status", "DOMAIN_FAILS");
                    ADSProductIntegration.setStatus(pId, -1);

                    break;
                case 3000:
                    status.put("status", "NORMAL_FLOW");
                    status.put("domainName", ADSDomainHandler.getDefaultDomainName());
                    ADSProductIntegration.setStatus(pId, 3000);
                    break;
                default:
                    break;
            }
            CommonUtil.setResponseText(response, status.toString());
        } catch (Exception e) {
            logger.log(Level.INFO , " " , e);
        }
        return mapping.findForward(null);
    }

    @Override
    public ActionForward loadContainers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String forwardPage = null;
        try {
            JSONObject layoutParams = new JSONObject(request.getParameter("params"));
            boolean isDashboardRequest = DashboardHandler.isDashboardRequest(layoutParams);
            if (!isDashboardRequest) {
                return super.loadContainers(mapping, form, request, response);
            } else {
                Long tabId = layoutParams.getLong("tabId");
                JSONObject productDetails = DashboardHandler.getProductDetails(tabId);
                // Absent domainName stays null.
                String domainName = layoutParams.has("domainName") ? layoutParams.getString("domainName") : null;
                boolean isDomainProduct = true;
                Long productId = 0L;
                // A tab with no product stores the requested domain, possibly null, in the session
                // for later loadComponent calls and returns its containers directly.
                if (!productDetails.has("PRODUCT_ID")) {
                    HttpSession session = request.getSession();
                    session.setAttribute("domainName", domainName);
                    JSONObject tabContainers = DashboardHandler.getTabContainerDetails(tabId, request, layoutParams);
                    CommonUtil.setResponseText(response, tabContainers.toString());
                    return null;
                } else {
                    productId = productDetails.getLong("PRODUCT_ID");
                    // When the product's parameters lack IS_DOMAIN_PRODUCT, a domainName that
                    // parses as a number marks the product as not domain-based. E.g. "5" parses,
                    // isDomainProduct becomes false and the domain is replaced by the default
                    // domain; "sales" throws and the name is kept.
                    if (domainName != null && !CommonUtil.getProductParamValue(productDetails.getLong("PRODUCT_ID")).has("IS_DOMAIN_PRODUCT")) {
                        try {
                            layoutParams.getLong("domainName");
                            isDomainProduct = false;
                        } catch (Exception e) {
                            isDomainProduct = true;
                        }
                    }
                    if (!isDomainProduct && domainName != null) {
                        domainName = ADSDomainHandler.getDefaultDomainName();
                    }
                }

                HttpSession session = request.getSession();
                // Session and params carry the same resolved domain; with org.json a null value
                // removes the domainName key from layoutParams instead of storing null.
                session.setAttribute("domainName", domainName);
                layoutParams.put("domainName", domainName);
                // Cleared so that only the catch branch below can set "Running".
                request.setAttribute("ADSProductIntegration", null);
                request.setAttribute("TAB_ID", tabId);

                // A disabled product matches no branch, so forwardPage stays null and nothing is
                // written.
                if (productDetails.getBoolean("IS_ENABLED")) {
                    if (productDetails.getBoolean("IS_PRODUCT_INTEGRATED")) {
                        // An integrated product that is neither activated here nor remotely hosted
                        // gets a promotion component marked IS_ACTIVATED false; this path writes
                        // JSON for Ember and non-Ember requests alike.
                        if (!JumpToHandler.isProductActivated(productId) && !productDetails.getBoolean("IS_REMOTELY_HOSTED")) {
                            productDetails.put("IS_ACTIVATED", false);
                            JSONObject promotionalComponent = getPromotionalComponent(tabId, productDetails);
                            promotionalComponent.getJSONObject("DATA").put("TAB_ID", tabId);
                            CommonUtil.setResponseText(response, promotionalComponent.toString());
                        } else {
                            Properties params = new Properties();
                            if (layoutParams.has("isEmbedDashboard")) {
                                // Embedded dashboards pass the embedded user's name, domain and
                                // isProductUser flag along with params.
                                params = setEmbedDashboardParams(params, DashboardAPI.getEmbedDashboardUserId(request));
                            }
                            layoutParams = DashboardHandler.getAdditionalParams(tabId, request, layoutParams);
                            params.put("params", layoutParams.toString());

                            try {
                                Boolean isServiceUnavilable = false;
                                RestAPI api = new RestAPI();
                                api.execute(productId, "LOAD_DASHBOARD_CONTAINERS", params);
                                // An empty body is treated as failure and goes to the catch below;
                                // a null body also fails there, through the equals call.
                                if (api.getResponseText().equals("")) {
                                    throw new Exception("00000010");
                                }
                                String responseText = api.getResponseText();
                                // A body that is not a JSON object is only logged and still passed
                                // on; a JSON object with no keys is treated as a failure below,
                                // and IS_JSON is set only when parsing succeeds.
                                try {
                                    JSONObject responseJSON = new JSONObject(responseText);
                                    request.setAttribute("IS_JSON", true);
                                    if (responseJSON.length() == 0) {
                                        isServiceUnavilable = true;
                                    }
                                } catch (Exception e) {
                                    logger.log(Level.INFO , "Exception in DashboardAction:loadContainers conversion to JSON Object");
                                }
                                if (isServiceUnavilable) {
                                    throw new Exception("00000002");
                                }
                                request.setAttribute("DASHBOARD_CONTENT", responseText);
                                // Embedded and Ember callers receive the product's raw text; other
                                // callers are forwarded to "promotion" with DASHBOARD_CONTENT set.
                                if (layoutParams.has("isEmbedDashboard") || (layoutParams.has("isEmber") && layoutParams.getBoolean("isEmber"))) {
                                    CommonUtil.setResponseText(response, responseText);
                                } else {
                                    forwardPage = "promotion";
                                }
                            } catch (Exception e) {
                                // Any status other than -1 or 3000 is taken as integration still
                                // running, so a "Running" promotion is shown instead of an error.
                                if (ADSProductIntegration.getStatus(productId) != -1 && ADSProductIntegration.getStatus(productId) != 3000) {

                                    if (layoutParams.has("isEmber") && layoutParams.getBoolean("isEmber")) {
                                        JSONObject promotionalComponent = getPromotionalComponent(tabId, productDetails);
                                        promotionalComponent.getJSONObject("DATA").put("INTEGRATION_STATUS", "Running");
                                        promotionalComponent.getJSONObject("DATA").put("PRODUCT_URL", CommonUtil.getProductURL(productId));
                                        promotionalComponent.getJSONObject("DATA").put("TAB_ID", tabId);
                                        CommonUtil.setResponseText(response, promotionalComponent.toString());
                                    } else {
                                        request.setAttribute("ADSProductIntegration", "Running");
                                        request.setAttribute("PRODUCT_DETAILS", productDetails);
                                        forwardPage = "promotion";
                                    }
                                } else {
                                    // The thrown messages above are plain text, not JSON, so they
                                    // become the ads.restapi.error.service_unavailable key.
                                    String errorMessage = constructErrorMessage(e.getMessage());
                                    String requestedDomain = layoutParams.has("domainName") ? layoutParams.getString("domainName") : "";
                                    // getString throws when PRODUCT_NAME is missing, ending the
                                    // request in the outer catch with no body and a null forward.
                                    String requestedProduct = productDetails.getString("PRODUCT_NAME");
                                    if (layoutParams.has("isEmber") && layoutParams.getBoolean("isEmber")) {
                                        JSONObject component = getServiceUnavailableComponent(errorMessage, requestedDomain, requestedProduct);
                                        CommonUtil.setResponseText(response, component.toString());
                                    } else {
                                        request.setAttribute("errorMessage", errorMessage);
                                        request.setAttribute("requestedDomain", requestedDomain);
                                        request.setAttribute("requestedProduct", requestedProduct);
                                        forwardPage = "serviceUnavilable";
                                    }
                                }
                            }
                        }
                    } else {

                        // Enabled but not integrated products get a promotion: JSON for Ember, the
                        // "promotion" forward otherwise.
                        if (layoutParams.has("isEmber") && layoutParams.getBoolean("isEmber")) {
                            JSONObject promotionalComponent = getPromotionalComponent(tabId, productDetails);
                            promotionalComponent.getJSONObject("DATA").put("TAB_ID", tabId);
                            CommonUtil.setResponseText(response, promotionalComponent.toString());
                        } else {
                            request.setAttribute("PRODUCT_DETAILS", productDetails);
                            forwardPage = "promotion";
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO , " " , e);
        }
        return mapping.findForward(forwardPage);
    }

    @Override
    public ActionForward loadComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String forwardPage = null;
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONObject layoutParams = new JSONObject(request.getParameter("params"));
            HttpSession session = request.getSession();

            // Unless isRefreshed is present, the domain chosen earlier by loadContainers or
            // updateSessionAttributes overrides the request's own; a null session value removes
            // the key from layoutParams.
            if (!layoutParams.has("isRefreshed")) {
                String domainName = session.getAttribute("domainName") != null ? session.getAttribute("domainName").toString() : null;
                layoutParams.put("domainName", domainName);
            }

            boolean isDashboardRequest = DashboardHandler.isDashboardRequest(layoutParams);

            if ((layoutParams.has("IS_RHS") && layoutParams.getBoolean("IS_RHS")) || !isDashboardRequest) {
                return super.loadComponent(mapping, form, request, response);
            }
            Long productId = 0L;
            Long tabId = layoutParams.getLong("tabId");
            JSONObject productDetails = DashboardHandler.getProductDetails(tabId);
            if (productDetails.has("PRODUCT_ID")) {
                productId = productDetails.getLong("PRODUCT_ID");
            } else {
                JSONObject ComponentDetails = DashboardHandler.getSecondaryComponentDetails(layoutParams.getLong("containerId"));
                layoutParams.put("containerId", ComponentDetails.getLong("CONTAINER_ID"));
                try {
                    // Here domainName is expected to be a JSON object keyed by product type; e.g.
                    // {"typeA":"d1"} with PRODUCT_TYPE typeA gives "d1". If it is not JSON, is
                    // absent or lacks that key, the exception is logged and the value is left as
                    // it was.
                    JSONObject domainName = new JSONObject(layoutParams.getString("domainName"));
                    layoutParams.put("domainName", domainName.getString(ComponentDetails.getString("PRODUCT_TYPE")));
                } catch (Exception exp) {
                    logger.log(Level.INFO , " ");
                }
                productId = ComponentDetails.getLong("PRODUCT_ID");
            }
            layoutParams = DashboardHandler.getAdditionalParams(tabId, request, layoutParams);
            Properties params = new Properties();
            if (layoutParams.has("isEmbedDashboard")) {
                params = setEmbedDashboardParams(params, DashboardAPI.getEmbedDashboardUserId(request));
            }
            params.put("params", layoutParams.toString());
            try {
                RestAPI api = new RestAPI();
                api.execute(productId, "LOAD_DASHBOARD_COMPONENT", params);
                try {
                    // A response with NAME and a COMPONENT_ERROR_MESSAGE in DATA has that message
                    // translated through the bundle, as it holds an i18n key; any other JSON gets
                    // USE_OFFSET_HEIGHT set in DATA. Non-JSON text or a response with no DATA is
                    // passed through unchanged by the inner catch.
                    JSONObject responseJSON = new JSONObject(api.getResponseText());
                    JSONObject errorMessage = responseJSON.getJSONObject("DATA");
                    if (responseJSON.has("NAME") && errorMessage.has("COMPONENT_ERROR_MESSAGE")) {
                        errorMessage.put("COMPONENT_ERROR_MESSAGE", rb.getString(errorMessage.getString("COMPONENT_ERROR_MESSAGE")));
                    } else {
                        errorMessage.put("USE_OFFSET_HEIGHT", true);
                    }
                    CommonUtil.setResponseText(response, responseJSON.toString());
                } catch (Exception exp) {
                    CommonUtil.setResponseText(response, api.getResponseText());
                }
            } catch (Exception e) {
                // Only failures of the API call reach here; Ember clients get a translated
                // component error, others the "serviceUnavilable" forward.
                String errorMessage = constructErrorMessage(e.getMessage());
                String requestedDomain = layoutParams.has("domainName") ? layoutParams.getString("domainName") : "";
                String requestedProduct = productDetails.has("PRODUCT_NAME") ? productDetails.getString("PRODUCT_NAME") : "";
                if (layoutParams.has("isEmber") && layoutParams.getBoolean("isEmber")) {
                    // If the bundle lookup throws inside getComponentErrorMessage, the component
                    // comes back empty, since NAME and DATA are added after the lookup.
                    JSONObject componentErrorMessage = getComponentErrorMessage(errorMessage, rb);
                    CommonUtil.setResponseText(response, componentErrorMessage.toString());
                } else {
                    request.setAttribute("errorMessage", errorMessage);
                    request.setAttribute("requestedDomain", requestedDomain);
                    request.setAttribute("requestedProduct", requestedProduct);
                    forwardPage = "serviceUnavilable";
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO , " " , e);
        }
        return mapping.findForward(forwardPage);
    }

    /**
     * params is a comma-separated list of names, but only "domainName" is honored; its value is
     * read from the request parameter of that name. E.g. params "domainName, tabId" sets only the
     * domainName session attribute, and a missing domainName parameter stores null.
     */
    public ActionForward updateSessionAttributes(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            String params = request.getParameter("params");
            if (params != null) {
                String[] paramsArray = params.split(",");
                for (String paramName : paramsArray) {
                    if (!"domainName".equals(paramName.trim())) {
                        continue;
                    }
                    String paramValue = request.getParameter(paramName.trim());
                    request.getSession().setAttribute(paramName.trim(), paramValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public ActionForward checkRefreshCompletion(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            // Delegates directly, so the isRefreshed and session-domain handling of loadComponent
            // applies unchanged.
            return loadComponent(mapping, form, request, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns an exception message into text for the user. A JSON message holding ERROR_CODE,
     * STATUS_MESSAGE and SEVERITY yields STATUS_MESSAGE; JSON missing any of the three is returned
     * unchanged; non-JSON text, or null, becomes the ads.restapi.error.service_unavailable key.
     */
    private String constructErrorMessage(String errorMessage) {
        try {
            JSONObject responseObj = null;
            try {
                responseObj = new JSONObject(errorMessage);
            } catch (Exception ex) {
                errorMessage = "ads.restapi.error.service_unavailable";
                logger.log(Level.INFO , "Exception in constructErrorMessage :" + ex.getMessage());
            }
            if (responseObj != null) {

                if (responseObj.has("ERROR_CODE") && responseObj.has("STATUS_MESSAGE") && responseObj.has("SEVERITY")) {
                    errorMessage = responseObj.getString("STATUS_MESSAGE");

                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO , " " , ex);
        }
        return errorMessage;
    }

    /**
     * Returns an empty object on failure; callers then reading DATA from it throw, which is caught
     * by their outer handler.
     */
    private static JSONObject getPromotionalComponent(Long tabId, JSONObject productDetails) {
        JSONObject result = new JSONObject();
        try {
            result = DashboardHandler.getPromotionalComponent(tabId, productDetails);
        } catch (Exception e) {
            logger.log(Level.INFO , " " , e);
        }
        return result;
    }

    /**
     * Builds the custom "service-unavailable" container sent to Ember clients in place of the
     * product's containers.
     */
    private static JSONObject getServiceUnavailableComponent(String errorMessage, String domainName, String productName) {
        JSONObject result = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("ERROR_MESSAGE", errorMessage);
            data.put("DOMAIN_NAME", domainName);
            data.put("PRODUCT_NAME", productName);
            result.put("CONTAINER_NAME", "service-unavailable");
            result.put("IS_CUSTOM", true);
            result.put("DATA", data);
        } catch (Exception e) {
            logger.log(Level.INFO , " " , e);
        }
        return result;
    }

    private static JSONObject getComponentErrorMessage(String errorMessage, ADSResourceBundle rb) {
        JSONObject component = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("COMPONENT_ERROR_MESSAGE", rb.getString(errorMessage));
            component.put("NAME", "service-unavailable");
            component.put("DATA", data);
        } catch (Exception e) {
            logger.log(Level.INFO , " " , e);
        }
        return component;
    }

    /**
     * Adds the embedded user's name, domain and isProductUser, which is "true" when the user's
     * login domain equals the application domain. Properties rejects null values, so a missing
     * NAME or DOMAINNAME stops the fill; the exception is logged and params is returned with what
     * was added before it.
     */
    private static Properties setEmbedDashboardParams(Properties params, Long userId) {
        try {
            String appDN = CommonUtil.getApplicationDomainName();
            Properties loginParams = CommonUtil.getLoginProperties(userId, "USER_ID");
            params.put("userName", loginParams.getProperty(("NAME")));
            params.put("domainName", loginParams.getProperty(("DOMAINNAME")));
            params.put("isProductUser", (loginParams.getProperty(("DOMAINNAME")).equals(appDN)) ? "true" : "false");

        } catch (Exception e) {
            logger.log(Level.INFO , " " , e);
        }
        return params;
    }
}
