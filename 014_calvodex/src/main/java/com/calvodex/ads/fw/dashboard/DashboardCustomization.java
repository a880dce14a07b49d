/*
 * Struts action handlers for customizing the dashboard layout: they list products, fetch available
 * widgets, add, rename or remove components, and add, rename or remove tabs. Each handler reads
 * request parameters, some of them packed as a JSON string under "params", and delegates storage
 * work to DashboardHandler, WidgetsHandler and TabsHandler. Each handler writes its reply straight
 * to the response through CommonUtil.setResponseText and returns null, so Struts performs no
 * forward. Exceptions that reach a handler's outer catch are logged at INFO and nothing is
 * written. getWidgets works differently: it resolves a domain name, calls the product's REST API
 * and then annotates the widgets it gets back.
 */
package com.calvodex.ads.fw.dashboard;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.layout.LayoutCustomization;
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

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardCustomization extends LayoutCustomization {

  /**
   * Shared by all handlers. Exceptions are logged here at INFO level with a blank message and the
   * stack trace.
   */
  Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Sends the product list as a JSON array string. getComponentsList below produces the same
	 * reply.
	 */
	public ActionForward getProductsList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONArray productsList = DashboardHandler.getProductsList();
			CommonUtil.setResponseText(response, productsList.toString());
		}
		catch (Exception e) {
      logger.log(Level.INFO, " ", e);
		}

		return null;
	}

	@Override
	public ActionForward getComponentsList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
      JSONArray productsList = DashboardHandler.getProductsList();

			CommonUtil.setResponseText(response, productsList.toString());

		}
		catch (Exception e) {
      logger.log(Level.INFO, " ", e);
		}

		return null;
	}

	@Override
	public ActionForward getWidgets(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
      ADSResourceBundle rb = I18N.getInstance().getBundle(request);

  		JSONObject params = new JSONObject(request.getParameter("params"));
  		// COMPONENT_ID is used as the product id for the domain lookup, the used-widget list and
  		// the REST call.
  		long productId = params.getLong("COMPONENT_ID");

      // Any failure while resolving the domain is logged without its stack trace, and the request
      // continues with params as they were.
      try {
			try {
				// A numeric domainName means no per-product domain was chosen; use the session's domain
				params.getLong("domainName");
        HttpSession session = request.getSession();
        AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
        String domainName1 = authObject.getDomainName();
        // A session domain equal to ADS_AUTHENTICATION is replaced by the default domain from
        // ADSDomainHandler.
        domainName1 = domainName1.equals(ADSAuthenticator.ADS_AUTHENTICATION) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();
        params.put("domainName", domainName1);

			}
			catch (Exception exp) {
				// domainName is read as a JSON object keyed by product type. For example, if
				// getProductType gives "X" and the map holds "X":"corp", the domain sent on is
				// "corp".
				JSONObject domainNameList = new JSONObject(params.getString("domainName"));

				if(domainNameList.has(DashboardHandler.getProductType(productId))){
            	 	  params.put("domainName", domainNameList.getString(DashboardHandler.getProductType(productId)));
            	} else {
                  // When the map has no entry for this product type, the code falls back to the
                  // session domain, the same way as the numeric case.
                  HttpSession session = request.getSession();
                  AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
                  String domainName1 = authObject.getDomainName();
                  domainName1 = domainName1.equals(ADSAuthenticator.ADS_AUTHENTICATION) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();
                  params.put("domainName", domainName1);
               }
			}
      }
      catch (Exception exp) {
        logger.log(Level.INFO, " ");
      }

      ArrayList<String> usedWidgetsList = DashboardHandler.getUsedWidgetsList(productId);
      params.put("USED_WIDGETS", usedWidgetsList);
			params.put("MODULE_PLACEHOLDER", 1L);

			Properties apiParams = new Properties();
			// The whole params object, including USED_WIDGETS and the resolved domain, travels to
			// the API as one serialized "params" property.
			apiParams.put("params", params.toString());

			try {
				RestAPI api = new RestAPI();
				api.execute(productId, "GET_WIDGET_DETAILS", apiParams);

				if (!api.isResponseAvailable()) {
					// This message is not a JSON object, so the catch below cannot parse it and
					// replies with the service_unavailable resource text.
					throw new Exception("00000010");
				}

				String responseText = api.getResponseText();
				JSONObject widgetDetails = new JSONObject();

        try {
  				widgetDetails = new JSONObject(responseText);
        }
        catch(Exception ex) {
          responseText = rb.getString(responseText);

          CommonUtil.setResponseText(response, responseText);
          return null;
        }

  			Iterator<?> keys = widgetDetails.keys();
  			while (keys.hasNext()) {
  				String key = (String) keys.next();

          // Only entries whose value is an object are annotated. Any other entries pass through
          // unchanged.
          if(widgetDetails.get(key) instanceof JSONObject) {
    				JSONObject widgetObj = widgetDetails.getJSONObject(key);
    				widgetObj.put("WIDGET_ID", key);
    				// If COMPONENTDETAILS is missing, this line throws. The catch below then
    				// replies with the service_unavailable text.
    				widgetObj.put("WIDGET_NAME", widgetObj.getJSONObject("COMPONENTDETAILS").getString("COMPONENT_DISPLAY_NAME"));
    				widgetDetails.put(key, widgetObj);
          }
  			}

        responseText = widgetDetails.toString();
        CommonUtil.setResponseText(response, responseText);
        return null;
			}
			catch (Exception e) {
        JSONObject responseObj = null;
        String errorMessage = null;
        try {
          // Errors carrying a JSON message with ERROR_CODE, STATUS_MESSAGE and SEVERITY use
          // STATUS_MESSAGE as the resource key for the localized reply.
          responseObj = new JSONObject(e.getMessage());
          if (responseObj.has("ERROR_CODE") && responseObj.has("STATUS_MESSAGE") && responseObj.has("SEVERITY")) {
    				errorMessage = responseObj.getString("STATUS_MESSAGE");
    			}
        }
        catch (Exception ex) {
					errorMessage = "ads.restapi.error.service_unavailable";
          logger.log(Level.INFO, "Exception in constructErrorMessage :"+ex.getMessage());
        }

        String responseText = rb.getString(errorMessage);
        CommonUtil.setResponseText(response, responseText);
        return null;
      }
		}
		catch (Exception e) {
      logger.log(Level.INFO, " ", e);
		}

		return null;
	}

	@Override
	public ActionForward addOrUpdateComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			JSONObject result = new JSONObject();

			JSONObject params = new JSONObject(request.getParameter("params"));
			// The layout is looked up from USER_ID. Both branches work on that layout.
			Long layoutId = DashboardHandler.getLayoutId(params.getLong("USER_ID"));

			// When CONTAINER_ID is present, the request is a rename: the container name is updated
			// in the layout and in the tab's embedded widget. Otherwise DATA is added to TAB_ID as
			// a new component.
			if (params.has("CONTAINER_ID")) {
				long containerId = params.getLong("CONTAINER_ID");

				String containerName = params.getString("CONTAINER_NAME");

				long tabId = params.getLong("TAB_ID");

				WidgetsHandler.editContainerName(layoutId, containerId, containerName);
				DashboardHandler.updateEmbedWidgetName(tabId, containerId, containerName);

				result.put("sStatus", rb.getString("ads.common.text.updated_successfully"));
			}
			else {
				JSONObject data = (JSONObject) (JSONObject) params.get("DATA");

				result = DashboardHandler.addComponent(layoutId, params.getLong("TAB_ID"), data);
			}

			CommonUtil.setResponseText(response, result.toString());
		}
		catch (Exception e) {
      logger.log(Level.INFO, " ", e);
		}

		return null;
	}

	@Override
	public ActionForward removeComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		JSONObject result = new JSONObject();

		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);

			// A missing or non-numeric CONTAINER_ID throws here, so the error is logged and no
			// reply is written.
			long containerId = Long.valueOf(request.getParameter("CONTAINER_ID")).longValue();

			WidgetsHandler.removeComponent(Long.valueOf(containerId));
			result.put("sStatus", rb.getString("ads.admin.dashboard.customization.remove_success_message"));

			CommonUtil.setResponseText(response, result.toString());
		}
		catch (Exception e) {
      logger.log(Level.INFO, " ", e);
		}

		return null;
	}

	@Override
	public ActionForward addTab(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			String tabName = request.getParameter("TAB_NAME");
			Long layoutId = DashboardHandler.getLayoutId(Long.valueOf(request.getParameter("USER_ID")));

			TabsHandler.addTab(layoutId.longValue(), tabName);

			// The reply is the layout's full tab list after the add, not just the new tab.
			JSONArray tabDetails = DashboardHandler.getTabList(layoutId);

			CommonUtil.setResponseText(response, tabDetails.toString());
		}
		catch (Exception e) {
      logger.log(Level.INFO, " ", e);
		}

		return null;
	}

	@Override
	public ActionForward removeTab(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			long tabId = Long.valueOf(request.getParameter("TAB_ID")).longValue();

      // Every container on the tab is removed through WidgetsHandler before the tab itself is
      // removed.
      JSONArray list = DashboardHandler.getContainerList(tabId);

      if (list.length() > 0)
      {
        for (int i = 0; i < list.length(); i++)
        {
          long containerId = list.getLong(i);
    			WidgetsHandler.removeComponent(Long.valueOf(containerId));
        }
      }

      long layoutId = DashboardHandler.getLayoutId(Long.valueOf(request.getParameter("USER_ID"))).longValue();
			TabsHandler.removeTab(layoutId, tabId);

			// The reply is the tab list that remains for the layout.
			JSONArray tabDetails = DashboardHandler.getTabList(Long.valueOf(layoutId));

			CommonUtil.setResponseText(response, tabDetails.toString());
		}
		catch (Exception e) {
      logger.log(Level.INFO, " ", e);
		}

		return null;
	}

	@Override
	public ActionForward updateTab(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		JSONObject result = new JSONObject();

		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			long tabId = Long.valueOf(request.getParameter("TAB_ID")).longValue();

      long layoutId = DashboardHandler.getLayoutId(Long.valueOf(request.getParameter("USER_ID"))).longValue();

			String tabName = request.getParameter("TAB_NAME");

      tabId = TabsHandler.updateTab(layoutId, tabId, tabName);


      // The reply carries only the localized success text.
      result.put("sStatus", rb.getString("ads.common.text.updated_successfully"));

			CommonUtil.setResponseText(response, result.toString());
		}
		catch (Exception e) {
      logger.log(Level.INFO, " ", e);
		}

		return null;
	}

}
