/*
 * Serves the dashboard customization requests through one shared instance. Each method reads
 * request parameters, delegates the storage work to DashboardHandler, WidgetsHandler or
 * TabsHandler, writes JSON or a localized message through CommonUtil.setResponseText and returns
 * null. getWidgets first fills in the domainName parameter, then asks the product itself for
 * widget details over RestAPI and adds WIDGET_ID and WIDGET_NAME to each widget. Exceptions are
 * logged at INFO and swallowed, so a failed call may write no response at all.
 */
package com.calvodex.ads.fw.dashboard;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.layout.LayoutCustomizationAPI;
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
	 * Declared volatile so the double-checked locking in getInstance never hands out a partly
	 * built instance.
	 */
	private static volatile DashboardCustomizationAPI instance = null;
	
	public static DashboardCustomizationAPI getInstance() {
		if (instance == null) {
			synchronized (DashboardCustomizationAPI.class) {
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
	
	@Override
	public String getComponentsList(HttpServletRequest request, HttpServletResponse response) {
		// Writes the same product list as getProductsList.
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
			/*
			 * rb object is used for internationalization of data from server side
			 */
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);

			// The whole request payload arrives as one JSON string in the params parameter;
			// without it the outer catch only logs.
			JSONObject params = new JSONObject(request.getParameter("params"));
			long productId = params.getLong("COMPONENT_ID");
			/*
			 * Need to append respective domainName from front-end
			 */
			try {
				try {
					// throws unless domainName is numeric, which selects the fallback below
					params.getLong("domainName");
					// getting session and authObject for domainName
					HttpSession session = request.getSession();
					AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
					// Logins through ADS authentication use the default domain; any other login
					// uses its own domain name.
					String domain = authObject.getDomainName().equals(ADSAuthenticator.ADS_AUTHENTICATION) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();
					params.put("domainName", domain);
				}catch(Exception exp) {
					// domainName may be a JSON map of product type to domain; pick the entry for this product
					JSONObject domainNameList = new JSONObject();
					// optString returns an empty string when domainName is absent, so a missing
					// value also falls back to the session's domain.
					boolean isJson = params.optString("domainName").startsWith("{");
					if(isJson) {
						domainNameList = new JSONObject(params.optString("domainName", (new JSONObject().toString())));
					}
					// For domainName {"X":"corp.local"} and a product whose type is X, domainName
					// becomes corp.local.
					if(isJson && domainNameList.has(DashboardHandler.getProductType(productId))){
						params.put("domainName", domainNameList.optString(DashboardHandler.getProductType(productId), null));
					}else {
						// getting session and authObject for domainName
						HttpSession session = request.getSession();
						AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
						String domain = authObject.getDomainName().equals(ADSAuthenticator.ADS_AUTHENTICATION) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();
						params.put("domainName", domain);
					}
				}
			}catch(Exception exp) {
				// Reached when the session has no AUTH_OBJECT; domainName then stays as the client
				// sent it.
				logger.log(Level.INFO," ");
			}
			/*
			 * Get used widgets list
			 */
			ArrayList<String> usedWidgetsList = DashboardHandler.getUsedWidgetsList(productId);
			params.putOpt("USED_WIDGETS", usedWidgetsList);
			/*
			 * Need to append moduleId for front end UI
			 */
			params.put("MODULE_PLACEHOLDER", 1L);
			/*
			 * Convert to properties type in order to send through RestAPI
			 */
			Properties apiParams = new Properties();
			// RestAPI takes Properties, so the enriched JSON travels as a single string under the
			// key params.
			apiParams.put("params", params.toString());

			String responseText = null;
			try {
				RestAPI api = new RestAPI();
				api.execute(productId, "GET_WIDGET_DETAILS", apiParams);
				if (api.isResponseAvailable()) {
					responseText = api.getResponseText();
					JSONObject widgetDetails = new JSONObject();
					try {
						widgetDetails = new JSONObject(responseText);
					} catch (Exception ex) {
						// A reply that is not JSON is taken as a resource key, and its localized
						// text is sent back as the whole response.
						responseText = rb.getString(responseText);
						CommonUtil.setResponseText(response, responseText);
						return null;
					}
					/*
					 * Retrieve WIDGET_ID and WIDGET_NAME from component details and construct new JSONObject 
					 */
					Iterator<?> keys = widgetDetails.keys();
					while(keys.hasNext()){
						String key = (String) keys.next();
						// Only entries holding a JSONObject are treated as widgets; each needs a
						// COMPONENTDETAILS object, or the catch below sends the
						// service-unavailable message.
						if (widgetDetails.get(key) instanceof JSONObject) {
							JSONObject widgetObj = widgetDetails.getJSONObject(key);
							widgetObj.put("WIDGET_ID", key);
							widgetObj.put("WIDGET_NAME", widgetObj.getJSONObject("COMPONENTDETAILS").optString("COMPONENT_DISPLAY_NAME", null));
							widgetDetails.put(key, widgetObj);
						}
					}
					responseText = widgetDetails.toString();
				} else {
					// This message is not JSON, so the catch below answers with the
					// service-unavailable message.
					throw new Exception("00000010");
				}
				CommonUtil.setResponseText(response, responseText);
				return null;
			} catch (Exception e) {
				JSONObject responseObj = null;
				String errorMessage = null;
				try {
					responseObj = new JSONObject(e.getMessage());
					// Only a complete error object with all three keys supplies its
					// STATUS_MESSAGE; otherwise errorMessage stays null.
					if(responseObj.has("ERROR_CODE") && responseObj.has("STATUS_MESSAGE") && responseObj.has("SEVERITY")) {
						errorMessage = responseObj.optString("STATUS_MESSAGE",null);
					}
				} catch (Exception ex) {
					errorMessage = "ads.restapi.error.service_unavailable";
					logger.log(Level.INFO, "Exception in constructErrorMessage :" + ex.getMessage());
				}
				CommonUtil.setResponseText(response, rb.getString(errorMessage));
				return null;
				
			}
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return null;
	}

	@Override
	public String addOrUpdateComponent(HttpServletRequest request, HttpServletResponse response) {
		try {
			/*
			 * rb object is used for internationalization of data from server side
			 */
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);

			JSONObject result = new JSONObject();
			JSONObject params = new JSONObject(request.getParameter("params"));
			Long layoutId = DashboardHandler.getLayoutId(params.getLong("USER_ID"));
			// With CONTAINER_ID the request renames an existing container and its embedded widget;
			// without it, DATA is added to the tab as a new component.
			if (params.has("CONTAINER_ID")) {
				long containerId = params.getLong("CONTAINER_ID");
				String containerName = params.optString("CONTAINER_NAME", null);
				long tabId = params.getLong("TAB_ID");
				WidgetsHandler.editContainerName(layoutId, containerId, containerName);
				DashboardHandler.updateEmbedWidgetName(tabId, containerId, containerName);
				result.put("sStatus", rb.getString("ads.common.text.updated_successfully"));
			} else {
				// DATA must be a JSON object; anything else throws here, is logged, and no
				// response is written.
				JSONObject data = (JSONObject) (JSONObject) params.get("DATA");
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
			/*
			 * rb object is used for internationalization of data from server side
			 */
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			// Long.valueOf throws on a missing or non-numeric id, so nothing is removed and no
			// response is written.
			long containerId = Long.valueOf(request.getParameter("CONTAINER_ID"));
			WidgetsHandler.removeComponent(Long.valueOf(containerId));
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
			Long layoutId = DashboardHandler.getLayoutId(Long.valueOf(request.getParameter("USER_ID")));
			TabsHandler.addTab(layoutId.longValue(), tabName);
			// The reply is the refreshed tab list of the layout, not just the new tab.
			JSONArray tabDetails = DashboardHandler.getTabList(layoutId);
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
			JSONArray list = DashboardHandler.getContainerList(tabId);
			if (list.length() > 0) {
				// Every container of the tab is removed before the tab itself.
				for (int i = 0; i < list.length(); i++) {
					long containerId = list.getLong(i);
					WidgetsHandler.removeComponent(Long.valueOf(containerId));
				}
			}

			long layoutId = DashboardHandler.getLayoutId(Long.valueOf(request.getParameter("USER_ID")));
			TabsHandler.removeTab(layoutId, tabId);

			JSONArray tabDetails = DashboardHandler.getTabList(layoutId);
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
			/*
			 * rb object is used for internationalization of data from server side
			 */
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			long tabId = Long.valueOf(request.getParameter("TAB_ID"));
			long layoutId = DashboardHandler.getLayoutId(Long.valueOf(request.getParameter("USER_ID")));
			String tabName = request.getParameter("TAB_NAME");
			tabId = TabsHandler.updateTab(layoutId, tabId, tabName);
			result.put("sStatus", rb.getString("ads.common.text.updated_successfully"));

			CommonUtil.setResponseText(response, result.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return null;
	}

}
