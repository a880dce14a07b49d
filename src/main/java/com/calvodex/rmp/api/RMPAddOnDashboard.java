/*
 * Serves add-on dashboard layout requests through one shared instance, and execute dispatches each
 * request by the mTCall parameter. loadLayout parses the JSON params and lets the configured
 * layout adapter pre-process them. It then checks authorisation, builds the layout for the current
 * user, lets the adapter post-process a copy and writes the layout as JSON. The other request
 * methods delegate to the parent class and log any failure. Each request method returns null,
 * because its output goes straight to the response.
 */
package com.calvodex.rmp.api;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.LayoutAPI;
import com.calvodex.ads.fw.common.layout.LayoutAdapter;
import com.calvodex.ads.fw.common.layout.LayoutBean;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RMPAddOnDashboard extends LayoutAPI {

    static Logger logger = Logger.getLogger("ADSLayoutLogger");

    /**
     * Volatile so that the lazy creation in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile RMPAddOnDashboard instance = null;
	private static final LayoutAdapter LAYOUT_ADAPTER_IMPL;

    static {
        // Assigning in finally sets the final field exactly once, whether the factory call
        // succeeds or throws; if it throws, the field stays null.
        LayoutAdapter customLayoutAdapter = null;
        try {
        	customLayoutAdapter = (LayoutAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL_CLASS");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in creating layout adapter instance ", e);
		}finally {
			LAYOUT_ADAPTER_IMPL =customLayoutAdapter;
		}
	}

    /**
     * To get the singleton instance
     *
     * @return RMPAddOnDashboard
     */
    public static RMPAddOnDashboard getInstance() {
        // Double-checked locking means only the first callers take the class lock. The inner check
        // stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (RMPAddOnDashboard.class) {
                if (instance == null) {
                    instance = new RMPAddOnDashboard();
                }
            }
        }
        return instance;
    }

    /**
     * Invokes the method named by the mTCall request parameter
     *
     * @param request  HttpServletRequest obeject
     * @param response HttpServletResponse object
     */
    public Object execute(HttpServletRequest request, HttpServletResponse response) {
        try {
            logger.log(Level.INFO, "Inside RMPAddOnDashboard.execute()");
            // getMethod looks the named method up by its signature, so it must be public and take
            // exactly a request and a response; for example, mTCall=loadLayout reaches loadLayout
            // below. A missing, unmatched or null name, or any exception from the invoked method,
            // is printed and null is returned.
            String methodToCall = request.getParameter("mTCall");
            Method method = this.getClass().getMethod(methodToCall, new Class[]{HttpServletRequest.class, HttpServletResponse.class});
            return method.invoke(this, request, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String loadLayout(HttpServletRequest request, HttpServletResponse response) {
        try {

            ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
            clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
            ResponseBuilder responseBuilder = new ResponseBuilder();
            // The params parameter must hold a JSON object. If it is absent or malformed, the
            // parse throws, the catch below only logs, and nothing is written.
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
            Long currentUserId = UserHandler.getUserId();
            String layoutName = requestParams.optString("layoutName", null);
            
            //doing pre processing for add on layout 
            LAYOUT_ADAPTER_IMPL.preProcessLayout(requestParams);
                  
            // This holds the same requestParams object, so values added to it later, such as
            // layoutDomainName, are seen by post-processing.
            JSONObject postProcessLayoutParams=new JSONObject();
            postProcessLayoutParams.put("params", requestParams);
    		
            // Only Ember requests produce output. When isEmber is missing or false, the method
            // returns null without writing a response.
            if (requestParams.has("isEmber") && requestParams.getBoolean("isEmber")) {
                String locale = requestParams.optString("locale", null);
                requestParams.put("layoutDomainName", request.getAttribute("layoutDomainName") == null ? null : String.valueOf(request.getAttribute("layoutDomainName")));
				// When the adapter refuses, the method stops before any layout is built or
				// written.
				if(!LAYOUT_ADAPTER_IMPL.isLoadLayoutAuthorised(requestParams,request,response))
				{
					return null;
				}
                // An explicit locale parameter wins; otherwise the bundle is chosen from the
                // request itself.
                ADSResourceBundle resBundle = (locale != null) ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);
                /**
                 * If the request is for ember layout, then get corresponding layout details and write the JSON.
                 **/
                LayoutBean layoutBean = new LayoutBean();
                // A missing parameter parses as false, so component data is filled only when the
                // text is "true", in any letter case.
                Boolean fillComponentData = Boolean.parseBoolean(request.getParameter("fillComponentData"));
                JSONObject layout = layoutBean.getLayoutDetails(String.valueOf(currentUserId), layoutName, resBundle, fillComponentData, request);


                // Tabs are dropped here, so they are absent from both the post-processing copy and
                // the response.
                layout.remove("TABS");

                // Both keys fall back to the boolean false when the request attribute is unset, so
                // PARENT_APP_NAME holds either the attribute value or false.
                layout.put("IS_FW_DASHBOARD", request.getAttribute("isFwDashboardRequest") == null ? false : request.getAttribute("isFwDashboardRequest"));
                layout.put("PARENT_APP_NAME", request.getAttribute("parentAppName") == null ? false : request.getAttribute("parentAppName"));
                
                // Re-parsing the serialized layout gives the adapter an independent copy. Its
                // changes during post-processing therefore do not alter the layout written below.
                postProcessLayoutParams.put("layoutDetails", new JSONObject(layout.toString()));
                   		
           		//doing post processing for add on layout 
                LAYOUT_ADAPTER_IMPL.postProcessLayout(postProcessLayoutParams);

                responseBuilder.setCustomResponse(layout);
                // The status message is resolved in the client's locale before the built response
                // is written.
                clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
            } 
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred at RMPAddOnDashboard.loadContainers().loadLayout() : ", e);
        }
        return null;
    }

    @Override
    public String loadContainers(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The parent's result is discarded and any exception is only logged, so callers always
            // get null.
            super.loadContainers(request, response);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred at RMPAddOnDashboard.loadContainers() : ", e);
        }
        return null;
    }

    @Override
    public String loadHeaderContainers(HttpServletRequest request, HttpServletResponse response) {
        try {
            super.loadHeaderContainers(request, response);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred at RMPAddOnDashboard.loadHeaderContainers() : ", e);
        }
        return null;
    }

    @Override
    public String loadComponent(HttpServletRequest request, HttpServletResponse response) {
        try {
            super.loadComponent(request, response);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in RMPAddOnDashboard.loadComponent() : ", e);
        }
        return null;
    }
}
