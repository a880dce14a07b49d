/*
 * Serves dashboard customization requests from one shared instance. Each handler reads request
 * parameters or a JSON "params" string and hands storage work to DashboardHandler, WidgetsHandler
 * and TabsHandler. It then writes JSON or localized text through CommonUtil.setResponseText and
 * returns null. Per-user work is keyed by a layout named "LAYOUT_" plus the current user id.
 * getWidgets alone calls a product over RestAPI, after filling in a domain name from params or
 * from the session's AUTH_OBJECT. Every handler catches its exceptions and logs them at INFO, so a
 * failure can leave the response unwritten.
 */
package com.calvodex.ads.fw.dashboard;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.layout.LayoutCustomizationAPI;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.layout.customization.TabsHandler;
import com.calvodex.ads.fw.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardCustomizationAPI extends LayoutCustomizationAPI {
    private Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Volatile so that a thread reading instance outside the lock sees a fully constructed object
     * under the double-checked locking below.
     */
    private static volatile DashboardCustomizationAPI instance = null;

    public static DashboardCustomizationAPI getInstance() {
        //Double check locking pattern
        if (instance == null) {
            synchronized (DashboardCustomizationAPI.class) {
                // This second check stops two threads that both saw null before the lock from each
                // building an instance.
                if (instance == null) {
                    instance = new DashboardCustomizationAPI();
                }
            }
        }
        return instance;
    }

    public String getProductsList(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONArray productsList = DashboardHandler.getProductsList();
            CommonUtil.setResponseText(response, productsList.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    /**
     * Sends the same array as getProductsList, so the dashboard offers each product as a
     * component.
     */
    @Override
    public String getComponentsList(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONArray productsList = DashboardHandler.getProductsList();
            CommonUtil.setResponseText(response, productsList.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    @Override
    public String getWidgets(HttpServletRequest request, HttpServletResponse response) {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            // params must be a JSON string, and a missing or malformed one is only logged by the
            // outer catch. COMPONENT_ID is required and is used as the product id for the product
            // type, the used widgets and the REST call.
            JSONObject params = new JSONObject(request.getParameter("params"));
            long productId = params.getLong("COMPONENT_ID");
            try {
                try {
                    // When domainName parses as a long, it is replaced with the session's domain.
                    // Any other value, or no value at all, throws and sends control to the catch
                    // below.
                    params.getLong("domainName");
                    HttpSession session = request.getSession();
                    AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
                    // The ADS authentication domain is swapped for the default domain name, and
                    // any other domain on the AuthObject is used as is.
                    String domainName = authObject.getDomainName().equals(ADSAuthenticator.ADS_AUTHENTICATION) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();
                    params.put("domainName", domainName);
                } catch (Exception exp) {
                    // Here domainName is read as a JSON object keyed by product type:
                    // {"TYPE_A":"dom1"} for a product of type TYPE_A yields dom1. With domainName
                    // absent, the default "{}" gives an empty map, so the session domain is used.
                    JSONObject domainNameList = new JSONObject(params.optString("domainName", new JSONObject().toString()));
                    if (domainNameList.has(DashboardHandler.getProductType(productId))) {
                        params.put("domainName", domainNameList.optString(DashboardHandler.getProductType(productId), null));
                    } else {
                        HttpSession session = request.getSession();
                        AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
                        String domainName = authObject.getDomainName().equals(ADSAuthenticator.ADS_AUTHENTICATION) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();
                        params.put("domainName", domainName);
                    }
                }
            } catch (Exception exp) {
                // Failures while resolving the domain, such as a non-JSON domainName or no
                // AUTH_OBJECT in the session, are logged without detail. The request then carries
                // on with domainName as it was.
                logger.log(Level.INFO, " ");
            }
            ArrayList<String> usedWidgetsList = DashboardHandler.getUsedWidgetsList(productId);
            // putOpt leaves USED_WIDGETS out when the list is null, and MODULE_PLACEHOLDER is set
            // to 1 on every request.
            params.putOpt("USED_WIDGETS", usedWidgetsList);
            params.put("MODULE_PLACEHOLDER", 1L);
            Properties apiParams = new Properties();
            // The whole params object travels to the product as one "params" property string.
            apiParams.put("params", params.toString());
            JSONObject widgetDetails;
            try {
                RestAPI api = new RestAPI();
                api.execute(productId, "GET_WIDGET_DETAILS", apiParams);
                // A missing response becomes an exception whose message is not JSON, so the catch
                // below maps it to the service-unavailable message.
                if (!api.isResponseAvailable()) {
                    throw new Exception("00000010");
                }
                String responseText = api.getResponseText();
                widgetDetails = new JSONObject();
                // A response that is not a JSON object is taken as a resource-bundle key, and its
                // localized text is sent in place of widget data.
                try {
                    widgetDetails = new JSONObject(responseText);
                } catch (Exception ex) {
                    responseText = rb.getString(responseText);
                    CommonUtil.setResponseText(response, responseText);
                    return null;
                }
                // Each object-valued entry is tagged with its own key as WIDGET_ID and with
                // COMPONENTDETAILS.COMPONENT_DISPLAY_NAME as WIDGET_NAME, while other entries pass
                // through unchanged. An entry without COMPONENTDETAILS throws and lands in the
                // catch below.
                Iterator<?> keys = widgetDetails.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if (widgetDetails.get(key) instanceof JSONObject) {
                        JSONObject widgetObj = widgetDetails.getJSONObject(key);
                        widgetObj.put("WIDGET_ID", key);
                        widgetObj.put("WIDGET_NAME", widgetObj.getJSONObject("COMPONENTDETAILS").optString("COMPONENT_DISPLAY_NAME", null));
                        widgetDetails.put(key, widgetObj);
                    }

                }
                responseText = widgetDetails.toString();
                CommonUtil.setResponseText(response, responseText);
                return null;
            } catch (Exception e) {
                JSONObject responseObj = null;
                String errorMessage = null;
                try {
                    // STATUS_MESSAGE becomes the bundle key only when the message is a JSON object
                    // holding ERROR_CODE, STATUS_MESSAGE and SEVERITY. A non-JSON message, like
                    // the one thrown for a missing response, falls back to
                    // ads.restapi.error.service_unavailable.
                    responseObj = new JSONObject(e.getMessage());
                    if (responseObj.has("ERROR_CODE") && responseObj.has("STATUS_MESSAGE") && responseObj.has("SEVERITY")) {
                        errorMessage = responseObj.optString("STATUS_MESSAGE", null);
                    }

                } catch (Exception ex) {
                    errorMessage = "ads.restapi.error.service_unavailable";
                    logger.log(Level.INFO, "Exception in constructErrorMessage :" + ex.getMessage());
                }
                CommonUtil.setResponseText(response, rb.getString(errorMessage));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    @Override
    public String addOrUpdateComponent(HttpServletRequest request, HttpServletResponse response) {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONObject result = new JSONObject();
            JSONObject params = new JSONObject(request.getParameter("params"));
            Long userId = UserHandler.getUserId();
            // Layouts are per user, so user 42 works on the layout named LAYOUT_42, whose id
            // DashboardHandler looks up.
            String layoutName = "LAYOUT_" + userId;
            Long layoutId = DashboardHandler.getLayoutId(userId, layoutName);
            // CONTAINER_ID selects a rename of an existing container, which needs TAB_ID and
            // updates both the container name and the embedded widget name. Without it, DATA is
            // added as a new component on TAB_ID, and DashboardHandler's result is sent as is.
            if (params.has("CONTAINER_ID")) {
                long containerId = params.getLong("CONTAINER_ID");
                String containerName = params.optString("CONTAINER_NAME", null);
                long tabId = params.getLong("TAB_ID");
                WidgetsHandler.editContainerName(layoutId, containerId, containerName);
                DashboardHandler.updateEmbedWidgetName(tabId, containerId, containerName);
                result.put("sStatus", rb.getString("ads.common.text.updated_successfully"));
            } else {
                // If DATA is not a JSON object the cast throws ClassCastException, which is
                // logged, and nothing is written.
                JSONObject data = (JSONObject) params.get("DATA");
                result = DashboardHandler.addComponent(layoutId, params.getLong("TAB_ID"), data);
            }
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    @Override
    public String removeComponent(HttpServletRequest request, HttpServletResponse response) {
        JSONObject result = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            // CONTAINER_ID must be a decimal number. A missing or bad value throws, is logged, and
            // no status is written.
            long containerId = Long.valueOf(request.getParameter("CONTAINER_ID"));
            WidgetsHandler.removeComponent(containerId);
            result.put("sStatus", rb.getString("ads.admin.dashboard.customization.remove_success_message"));
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    @Override
    public String addTab(HttpServletRequest request, HttpServletResponse response) {
        try {
            String tabName = request.getParameter("TAB_NAME");
            Long userId = UserHandler.getUserId();
            String layoutName = "LAYOUT_" + userId;
            // The tab is added to the layout id returned by addLayout for LAYOUT_<userId>, not one
            // found through getLayoutId.
            Long layoutId = DashboardHandler.addLayout(layoutName, userId);
            TabsHandler.addTab(layoutId, tabName);
            // The reply lists the tabs of the layout named by the LAYOUT_ID parameter for this
            // user, followed by every tab of the user's own layout in order.
            JSONArray tabDetails = DashboardHandler.getTabList(Long.valueOf(request.getParameter("LAYOUT_ID")), userId);
            JSONArray customTabDetails = DashboardHandler.getTabList(layoutId);
            for (int i = 0; i < customTabDetails.length(); i++) {
                tabDetails.put(customTabDetails.getJSONObject(i));
            }
            CommonUtil.setResponseText(response, tabDetails.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    @Override
    public String removeTab(HttpServletRequest request, HttpServletResponse response) {
        try {
            long tabId = Long.valueOf(request.getParameter("TAB_ID"));
            // Every container on the tab is removed through WidgetsHandler before the tab itself
            // is removed from the user's layout.
            JSONArray list = DashboardHandler.getContainerList(tabId);
            if (list.length() > 0) {
                for (int i = 0; i < list.length(); i++) {
                    long containerId = list.getLong(i);
                    WidgetsHandler.removeComponent(containerId);
                }
            }
            Long userId = UserHandler.getUserId();

            String layoutName = "LAYOUT_" + userId;
            long layoutId = DashboardHandler.getLayoutId(userId, layoutName);
            TabsHandler.removeTab(layoutId, tabId);
            // Same reply shape as addTab: LAYOUT_ID tabs first, then the user's own tabs appended.
            JSONArray tabDetails = DashboardHandler.getTabList(Long.valueOf(request.getParameter("LAYOUT_ID")), userId);
            JSONArray customTabDetails = DashboardHandler.getTabList(layoutId);
            for (int i = 0; i < customTabDetails.length(); i++) {
                tabDetails.put(customTabDetails.getJSONObject(i));
            }
            CommonUtil.setResponseText(response, tabDetails.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    @Override
    public String updateTab(HttpServletRequest request, HttpServletResponse response) {
        JSONObject result = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            long tabId = Long.valueOf(request.getParameter("TAB_ID"));
            Long userId = UserHandler.getUserId();
            String layoutName = "LAYOUT_" + userId;
            long layoutId = DashboardHandler.getLayoutId(userId, layoutName);
            String tabName = request.getParameter("TAB_NAME");
            // Renames tab TAB_ID within the user's LAYOUT_<userId> layout, and the reply is just a
            // localized success status.
            tabId = TabsHandler.updateTab(layoutId, tabId, tabName);
            result.put("sStatus", rb.getString("ads.common.text.updated_successfully"));
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }
}
