/*
 * Serves dashboard customization requests through one shared instance built on the layout
 * customization base. It lists products, loads the widgets a product offers for a tab, adds,
 * renames and removes widget containers, and adds, removes and renames tabs. Each handler reads
 * request parameters, often a JSON string in "params", and works through DashboardHandler,
 * WidgetsHandler and TabsHandler. It writes its JSON or message text straight to the response with
 * CommonUtil.setResponseText, so every handler returns null. Failures are logged, and outside the
 * widget loading path no response is written.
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

/**
 * CustomizationAPI handles module customization operations of all ADS products
 *
 * @see LayoutCustomizationAPI
 *
 */
public class DashboardCustomizationAPI extends LayoutCustomizationAPI {
    
    private static final Logger LOGGER = Logger.getLogger(DashboardCustomizationAPI.class.getName());
    /**
     * Held volatile so that the double-checked locking in getInstance hands a fully built instance
     * to threads that skip the lock.
     */
    private static volatile DashboardCustomizationAPI instance = null;
    
    public static DashboardCustomizationAPI getInstance() {
        // The unlocked check keeps the usual path free of locking, and the second check inside the
        // lock stops two racing threads from each creating an instance.
        if (instance == null) {
            synchronized (DashboardCustomizationAPI.class) {
                if (instance == null) {
                    instance = new DashboardCustomizationAPI();
                }
            }
        }
        return instance;
    }
    
    public String getProductsList(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        try {
            JSONArray productList = DashboardHandler.getProductsList();
            CommonUtil.setResponseText(httpServletResponse, productList.toString());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting product list : " , ex);
        }
        return null;
    }
    
    @Override
    public String getComponentsList(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        try {
            JSONArray productList = DashboardHandler.getProductsList();
            CommonUtil.setResponseText(httpServletResponse, productList.toString());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting components list : ", ex);
        }
        return null;
    }
    
    @Override
    public String getWidgets(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(httpServletRequest);
            // "params" must be a JSON object string with numeric COMPONENT_ID and tabId. A missing
            // or malformed value throws, and the outermost catch only logs it, so the response
            // stays empty.
            JSONObject widgetParams = new JSONObject(httpServletRequest.getParameter("params"));
            long productId = widgetParams.getLong("COMPONENT_ID");
            long tabId = widgetParams.getLong("tabId");
            try {
                try {
                      // A numeric domainName falls back to the session's domain; otherwise it is a per-product map
                      widgetParams.getLong("domainName");
                      HttpSession session = httpServletRequest.getSession();
                      AuthObject authObject= (AuthObject) session.getAttribute("AUTH_OBJECT");
                        // When the session's domain equals ADS_AUTHENTICATION, the default domain
                        // name is used instead. Any other session domain is used as is.
                        String domain = authObject.getDomainName().equals(ADSAuthenticator.ADS_AUTHENTICATION) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName(); 
                        widgetParams.put("domainName", domain);

                } catch (Exception ex) {
                    // This path runs when domainName is absent or not a number, and also when the
                    // session lookup above throws. A missing key gives "{}", which has no product
                    // entry, so the session domain is used. Text that is not a JSON object throws
                    // and is logged below, leaving domainName unchanged. Example: {"X":"d1"} for a
                    // product whose type is X sets domainName to d1.
                    JSONObject domainList = new JSONObject(widgetParams.optString("domainName", new JSONObject().toString()));
                    if (domainList.has(DashboardHandler.getProductType(productId))) {
                        widgetParams.put("domainName", domainList.optString(DashboardHandler.getProductType(productId), null));
                        
                    } else {
                        HttpSession session = httpServletRequest.getSession();
                        AuthObject authObject= (AuthObject) session.getAttribute("AUTH_OBJECT");
                        String domain = authObject.getDomainName().equals(ADSAuthenticator.ADS_AUTHENTICATION) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName(); 
                        widgetParams.put("domainName", domain);
                    }
                }
            } catch (Exception ex) {
                // An error while resolving the domain does not stop the request. The widget lookup
                // goes on with whatever domainName holds.
                LOGGER.log(Level.SEVERE,"Exception occurred while getting widgets : ", ex);
            }
            // Widgets already placed on the tab go to the product as USED_WIDGETS. putOpt leaves
            // the key out when the list is null.
            ArrayList<String> usedWidgetsList = DashboardHandler.getUsedWidgetsList(productId, tabId);
            widgetParams.putOpt("USED_WIDGETS", usedWidgetsList);
            widgetParams.put("MODULE_PLACEHOLDER", 1L);
            Properties reqParams = new Properties();
            reqParams.put("params", widgetParams.toString());
            try {
                RestAPI restAPI = new RestAPI();
                restAPI.execute(productId, "GET_WIDGET_DETAILS", reqParams);
                if (!restAPI.isResponseAvailable()) {
                    // When the product gives no response, this throws an exception whose message
                    // is not a JSON object, so the catch below maps it to the service-unavailable
                    // key.
                    throw new Exception("00000010");
                }
                String responseText = restAPI.getResponseText();
                JSONObject widgets = new JSONObject();
                try {
                   widgets = new JSONObject(responseText);
                }catch(Exception ex){
                    // A reply that is not a JSON object is treated as a resource bundle key. Its
                    // localized text is sent to the client in place of widget data.
                    responseText = rb.getString(responseText);
                    CommonUtil.setResponseText(httpServletResponse, responseText);
                    return null;
                }
                Iterator<?> widgetIds = widgets.keys();
                // Each entry whose value is an object gets its own key as WIDGET_ID and the
                // display name from COMPONENTDETAILS as WIDGET_NAME. Other values pass through
                // untouched. Example: {"12":{"COMPONENTDETAILS":{"COMPONENT_DISPLAY_NAME":"N"}}}
                // gains WIDGET_ID "12" and WIDGET_NAME "N". An object without COMPONENTDETAILS
                // throws and goes to the error path below.
                while(widgetIds.hasNext()) {
                    String widgetId = (String) widgetIds.next();
                    if(widgets.get(widgetId) instanceof JSONObject) {
                     JSONObject widget = widgets.getJSONObject(widgetId);
                     widget.put("WIDGET_ID", widgetId);
                     widget.put("WIDGET_NAME", widget.getJSONObject("COMPONENTDETAILS").optString("COMPONENT_DISPLAY_NAME", null));
                     widgets.put(widgetId, widget);
                    }     
                }
                responseText = widgets.toString();
                CommonUtil.setResponseText(httpServletResponse, responseText);
                return null;
            }catch (Exception ex) {
                JSONObject errorObj = null;
                String errMsgkey = null;
                try {
                    // The exception message is read as a JSON error. STATUS_MESSAGE becomes the
                    // message key only when ERROR_CODE, STATUS_MESSAGE and SEVERITY are all
                    // present. A message that does not parse falls back to the service-unavailable
                    // key.
                    errorObj = new JSONObject(ex.getMessage());
                    if (errorObj.has("ERROR_CODE") && errorObj.has("STATUS_MESSAGE") && errorObj.has("SEVERITY")) {
                        errMsgkey = errorObj.optString("STATUS_MESSAGE", null);
                    }
                } catch (Exception exp) {
                    errMsgkey = "ads.restapi.error.service_unavailable";
                    LOGGER.log(Level.SEVERE, "Exception in constructErrorMessage :", exp);
                }
                CommonUtil.setResponseText(httpServletResponse, rb.getString(errMsgkey));
                return null;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting widgets : ", e);
            return null;
        }
    }
    
    @Override
    public String addOrUpdateComponent(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(httpServletRequest);
            JSONObject widgetAdditionResult = new JSONObject();
            JSONObject requestParams = new JSONObject(httpServletRequest.getParameter("params"));
            Long userId = UserHandler.getUserId();
            String layoutName = "LAYOUT_" + userId;
            Long layoutId = DashboardHandler.getLayoutId(userId,layoutName); 
            // A CONTAINER_ID marks a rename of an existing container. The new name is written both
            // to the container on the user's "LAYOUT_" layout and to the embedded widget entry of
            // TAB_ID, and a localized success status is returned.
            if(requestParams.has("CONTAINER_ID")){  
                // Edit Widget Name
                long widgetId = requestParams.getLong("CONTAINER_ID");
                String widgetName = requestParams.optString("CONTAINER_NAME", null);
                long tabId = requestParams.getLong("TAB_ID");
                WidgetsHandler.editContainerName(layoutId, widgetId, widgetName);
                DashboardHandler.updateEmbedWidgetName(tabId, widgetId, widgetName);
                widgetAdditionResult.put("sStatus", rb.getString("ads.common.text.updated_successfully"));
            } else{
                // DATA must be a JSON object, or the cast throws and only a log entry results. The
                // result of addComponent is written back unchanged.
                JSONObject data = (JSONObject) requestParams.get("DATA");
                widgetAdditionResult = DashboardHandler.addComponent(layoutId, requestParams.getLong("TAB_ID"),data);
            }
            CommonUtil.setResponseText(httpServletResponse, widgetAdditionResult.toString());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception occurred while doing operations in component : " , ex);
        }
        
        return null;
    }
    
    @Override
    public String removeComponent(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        JSONObject responseParams = new JSONObject();
        try {
             ADSResourceBundle rb = I18N.getInstance().getBundle(httpServletRequest);
            // CONTAINER_ID is required. A missing or non-numeric value throws
            // NumberFormatException, which is logged and leaves the response empty.
            long containerId = Long.valueOf(httpServletRequest.getParameter("CONTAINER_ID"));
            WidgetsHandler.removeComponent(containerId);
            responseParams.put("sStatus", rb.getString("ads.admin.dashboard.customization.remove_success_message"));
            CommonUtil.setResponseText(httpServletResponse, responseParams.toString());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception occurred while removing component : " , ex);
        }
        return null;
    }

    @Override
    public String addTab(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        try {
            String tabName = httpServletRequest.getParameter("TAB_NAME");
            Long userId = UserHandler.getUserId();
            String layoutName = "LAYOUT_" + userId;
                // The new tab goes on the layout id that addLayout returns for the user's layout
                // name, not on the LAYOUT_ID sent in the request.
                Long layoutId = DashboardHandler.addLayout(layoutName,userId);
                TabsHandler.addTab(layoutId, tabName);
            // The reply lists the tabs of the requested LAYOUT_ID for this user, followed in order
            // by the tabs of the user's own layout.
            JSONArray tabDetails = DashboardHandler.getTabList(Long.valueOf(httpServletRequest.getParameter("LAYOUT_ID")), userId);
            JSONArray customlayoutId = DashboardHandler.getTabList(layoutId);
            for(int i=0; i<customlayoutId.length();i++){
                tabDetails.put(customlayoutId.getJSONObject(i));
            }
            CommonUtil.setResponseText(httpServletResponse, tabDetails.toString());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception occurred while adding tab : " , ex);
        }
        return null;
    }

    @Override
    public String removeTab(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        try {
            long tabId = Long.valueOf(httpServletRequest.getParameter("TAB_ID"));
            // Every container on the tab is removed, one at a time, before the tab itself is
            // removed from the user's layout.
            JSONArray containerIdList = DashboardHandler.getContainerList(tabId);
            if(containerIdList.length() > 0){
                for(int i=0;i<containerIdList.length();i++){ 
                long containerId = containerIdList.getLong(i); 
                WidgetsHandler.removeComponent(containerId);
            }
            }
            
            Long userId = UserHandler.getUserId();
            String layoutName = "LAYOUT_" + userId;
            long layoutId = DashboardHandler.getLayoutId(userId,layoutName); 
            TabsHandler.removeTab(layoutId,tabId);
            // The reply is built as in addTab: the requested layout's tabs, then the user's own
            // layout tabs.
            JSONArray tabDetails = DashboardHandler.getTabList(Long.valueOf(httpServletRequest.getParameter("LAYOUT_ID")), userId);
            JSONArray customlayoutId = DashboardHandler.getTabList(layoutId);
            for(int i=0; i<customlayoutId.length();i++){
                tabDetails.put(customlayoutId.getJSONObject(i));
            }
            CommonUtil.setResponseText(httpServletResponse, tabDetails.toString());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception occurred while removing tab : " , ex);
        }
        return null;
    }

    @Override
    public String updateTab(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        JSONObject responseParams = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(httpServletRequest);
            long tabId = Long.valueOf(httpServletRequest.getParameter("TAB_ID"));
            Long userId = UserHandler.getUserId();
            String layoutName = "LAYOUT_" + userId;
            // Only the tab id and name come from the request. The layout is always the user's own,
            // found by its "LAYOUT_" name.
            long layoutId = DashboardHandler.getLayoutId(userId,layoutName); 
            String tabName = httpServletRequest.getParameter("TAB_NAME");
            tabId = TabsHandler.updateTab(layoutId, tabId, tabName);
            responseParams.put("sStatus", rb.getString("ads.common.text.updated_successfully"));
            CommonUtil.setResponseText(httpServletResponse, responseParams.toString());
        } catch (Exception ex) {
            Logger.getLogger(DashboardCustomizationAPI.class.getName()).log(Level.SEVERE, "Exception occurred while updating tab : ", ex);
        }
        return null;
    }
    
}
