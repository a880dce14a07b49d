package com.calvodex.ads.fw.dashboard;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.layout.LayoutCustomizationAPI;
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
 * Singleton request handler. Every method writes its own response and returns null. Exceptions are
 * logged at INFO and never rethrown, so a failure before the write leaves the response body empty.
 */
public class DashboardCustomizationAPI extends LayoutCustomizationAPI{
		
	private Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * volatile is required for the double-checked locking below, so other threads never see a
	 * partly constructed instance.
	 */
	private static volatile DashboardCustomizationAPI instance = null;

	/**
	 * This method is used to get an instance of the DashboardCustomizationAPI class. <br>
	 * This is using <b>Double Checked Locking Mechanism</b> to make this singleton thread safe.
	 *
	 * @return Dashboard Customization API instance
	 */
	public static DashboardCustomizationAPI getInstance() {
		if (instance == null) { 												// instance will be created at request time
			synchronized (DashboardCustomizationAPI.class) {
				// The second check under the lock stops two threads that both passed the first
				// check from each creating an instance.
				if (instance == null) {
					instance = new DashboardCustomizationAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * This method returns the products list.
	 *
	 * @param request
	 * @param response
	 * @return String
	 */
	public String getProductsList(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONArray productsList = DashboardHandler.getProductsList();
			CommonUtil.setResponseText(response, productsList.toString());
		} catch (Exception e) {
			this.logger.log(Level.INFO, " ",e);
		}
		return null;
	}
	
	/**
	 * This method returns the components list.
	 *
	 * @param request
	 * @param response
	 * @return String
	 */
	@Override
	public String getComponentsList(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONArray productsList = DashboardHandler.getProductsList();
			CommonUtil.setResponseText(response, productsList.toString());
		} catch (Exception e) {
			this.logger.log(Level.INFO, " ",e);
		}
		return null;
	}
	
	/**
	 * This method returns the chart objects names and details for a given component ID.
	 *
	 * @param request
	 * @param response
	 * @return String
	 */
	@Override
	public String getWidgets(HttpServletRequest request, HttpServletResponse response) {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			// A missing or non-JSON "params" value ends in the outer catch, and nothing is written
			// to the response.
			JSONObject params = new JSONObject(request.getParameter("params"));
			
			long productId = params.getLong("COMPONENT_ID");
			try {
				// domainName is resolved as follows. A numeric value is replaced by the logged-in
				// user's domain. Otherwise the value is parsed as a JSON object keyed by product
				// type. Example: {"T":"d1"} with product type "T" gives "d1", and a missing type
				// falls back to the user's domain.
				try{
					// throws unless domainName is numeric; a per-product JSON map is handled in the catch
					params.getLong("domainName");	
					HttpSession session = request.getSession();
					AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
					// Users authenticated as ADS_AUTHENTICATION map to the default domain name
					// instead of their own.
					String loggedindomainName=	authObject.getDomainName().equals(ADSAuthenticator.ADS_AUTHENTICATION) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();
					params.put("domainName",loggedindomainName);	
				} 
				catch(Exception exp)
				{
					
					JSONObject domainNameList	=	new JSONObject(params.getString("domainName"));
					if(domainNameList.has(DashboardHandler.getProductType(productId)) ) {
						params.put("domainName",domainNameList.getString(DashboardHandler.getProductType(productId)));	
					}	else	{
						HttpSession session = request.getSession();
					AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
				String loggedindomainName	=	authObject.getDomainName().equals(ADSAuthenticator.ADS_AUTHENTICATION) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();
					params.put("domainName",loggedindomainName);	
					}																																	
				}
			}
			catch(Exception exp)
			{
				this.logger.log(Level.INFO, " ");
			}
			
			ArrayList<String> usedWidgetsList = DashboardHandler.getUsedWidgetsList(productId);
			params.put("USED_WIDGETS", usedWidgetsList);
			
			params.put("MODULE_PLACEHOLDER", 1L);
			Properties apiParams = new Properties();
			apiParams.put("params", params.toString());
			try {
				RestAPI api = new RestAPI();
				api.execute(productId, "GET_WIDGET_DETAILS", apiParams);
				if (api.isResponseAvailable()) {
					String responseText = api.getResponseText();
					JSONObject widgetDetails = new JSONObject();
					try{
						// A reply that is not JSON is treated as a resource bundle key, and its
						// localized text is sent instead of widget details.
						widgetDetails = new JSONObject(responseText);
					}catch(Exception ex){
						responseText = rb.getString(responseText);
						CommonUtil.setResponseText(response, responseText);
						return null;
					}
					Iterator<?> keys = widgetDetails.keys();
					while( keys.hasNext() ) {
						String key = (String)keys.next();
						// Only object-valued entries are decorated. Each one must contain
						// COMPONENTDETAILS.COMPONENT_DISPLAY_NAME, or the whole reply falls to the
						// catch below.
						if(widgetDetails.get(key) instanceof JSONObject) {
							JSONObject widgetObj = widgetDetails.getJSONObject(key);
							widgetObj.put("WIDGET_ID", key);
							widgetObj.put("WIDGET_NAME", widgetObj.getJSONObject("COMPONENTDETAILS").getString("COMPONENT_DISPLAY_NAME"));
							widgetDetails.put(key, widgetObj);
						}
					}
					responseText = widgetDetails.toString();
					CommonUtil.setResponseText(response, responseText);
				} else {
					// This message is not JSON, so the catch below turns it into the
					// service-unavailable text.
					throw new Exception("00000010");
				}
			} catch (Exception e) {
				JSONObject responseObj = null;
				String errorMessage = null;
				try {
					responseObj = new JSONObject(e.getMessage());
					// Only an error message that is a JSON object with all three keys supplies its
					// STATUS_MESSAGE as the bundle key.
					if(responseObj.has("ERROR_CODE") && responseObj.has("STATUS_MESSAGE") && responseObj.has("SEVERITY")) {
						errorMessage = responseObj.getString("STATUS_MESSAGE");
					}
				} catch (Exception ex) {
					errorMessage = "ads.restapi.error.service_unavailable";
					this.logger.log(Level.INFO, "Exception in constructErrorMessage :"+ex.getMessage());
				}
				CommonUtil.setResponseText(response, rb.getString(errorMessage));
			}
		} catch (Exception e) {
			this.logger.log(Level.INFO, " ",e);
		}
		return null;
	}
	
	/**
	 * This method is used to add a component to the dashboard or update its name.
	 *
	 * @param request
	 * @param response
	 * @return String
	 */
	@Override
	public String addOrUpdateComponent(HttpServletRequest request, HttpServletResponse response) {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			JSONObject result = new JSONObject();
			JSONObject params = new JSONObject(request.getParameter("params"));
			
			// The layout is looked up by the USER_ID inside "params", not by the session user.
			Long layoutId = DashboardHandler.getLayoutId(params.getLong("USER_ID"));
			// When CONTAINER_ID is present, the container is renamed and its embedded widget name
			// on the tab is renamed to match. Otherwise DATA is added as a new component on
			// TAB_ID.
			if (params.has("CONTAINER_ID")) {
				long containerId = params.getLong("CONTAINER_ID");
				String containerName = params.getString("CONTAINER_NAME");
				long tabId = params.getLong("TAB_ID");
				WidgetsHandler.editContainerName(layoutId, containerId, containerName);
				DashboardHandler.updateEmbedWidgetName(tabId, containerId, containerName);
				result.put("sStatus", rb.getString("ads.common.text.updated_successfully"));
			} else {
				JSONObject data = (JSONObject) (JSONObject) params.get("DATA");
				result = DashboardHandler.addComponent(layoutId, params.getLong("TAB_ID"), data);
			}
			
			CommonUtil.setResponseText(response, result.toString());
		} catch (Exception e) {
			this.logger.log(Level.INFO, " ",e);
		}
		return null;
	}
	
	/**
	 * This method is used to remove a component from the dashboard.
	 *
	 * @param request
	 * @param response
	 * @return String
	 */
	@Override
	public String removeComponent(HttpServletRequest request, HttpServletResponse response) {
		JSONObject result = new JSONObject();
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			// A missing or non-numeric CONTAINER_ID throws here and is only logged, and nothing is
			// written.
			long containerId = Long.valueOf((String)request.getParameter("CONTAINER_ID"));
			WidgetsHandler.removeComponent(containerId);
			result.put("sStatus", rb.getString("ads.admin.dashboard.customization.remove_success_message"));
			CommonUtil.setResponseText(response, result.toString());
		} catch (Exception e) {
			this.logger.log(Level.INFO, " ",e);
		}
		return null;
	}
	
	/**
	 * This method is used to add a tab to the dashboard.
	 *
	 * @param request
	 * @param response
	 * @return String
	 */
	@Override
	public String addTab(HttpServletRequest request, HttpServletResponse response) {
		try {
			String tabName = (String)request.getParameter("TAB_NAME");
			Long layoutId = DashboardHandler.getLayoutId(Long.valueOf((String)request.getParameter("USER_ID")));
			TabsHandler.addTab(layoutId, tabName);
			JSONArray tabDetails = DashboardHandler.getTabList(layoutId);
			CommonUtil.setResponseText(response, tabDetails.toString());
		} catch (Exception e) {
			this.logger.log(Level.INFO, " ",e);
		}
		return null;
	}
	
	/**
	 * This method is used to remove a tab from the dashboard.
	 *
	 * @param request
	 * @param response
	 * @return String
	 */
	@Override
	public String removeTab(HttpServletRequest request, HttpServletResponse response) {
		try {
			long tabId = Long.valueOf((String)request.getParameter("TAB_ID"));
			//Removing containers in the tab first
			JSONArray list = DashboardHandler.getContainerList(tabId);
			if (list.length() > 0) {
				for (int i = 0; i < list.length(); i++){
					long containerId = list.getLong(i);
					// Containers are removed before the layout lookup. If the USER_ID lookup then
					// fails, the containers are gone but the tab remains.
					WidgetsHandler.removeComponent(containerId);
				}
			}
			//Removing the tab
			long layoutId = DashboardHandler.getLayoutId(Long.valueOf((String)request.getParameter("USER_ID")));
			TabsHandler.removeTab(layoutId, tabId);
			// The reply is the full refreshed tab list, so the client can redraw its tabs from it.
			JSONArray tabDetails = DashboardHandler.getTabList(layoutId);
			CommonUtil.setResponseText(response, tabDetails.toString());
		} catch (Exception e) {
			this.logger.log(Level.INFO, " ",e);
		}
		return null;
	}
	
	/**
	 * This method is used to update a tab name and update it to the dashboard.
	 *
	 * @param request
	 * @param response
	 * @return String
	 */
	@Override
	public String updateTab(HttpServletRequest request, HttpServletResponse response) {
		JSONObject result = new JSONObject();
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			long tabId = Long.valueOf((String)request.getParameter("TAB_ID"));
			long layoutId = DashboardHandler.getLayoutId(Long.valueOf((String)request.getParameter("USER_ID")));
			String tabName = (String)request.getParameter("TAB_NAME");
			tabId = TabsHandler.updateTab(layoutId, tabId, tabName);
			result.put("sStatus", rb.getString("ads.common.text.updated_successfully"));
			CommonUtil.setResponseText(response, result.toString());
		} catch (Exception e) {
			this.logger.log(Level.INFO, " ",e);
		}
		return null;
	}
}
