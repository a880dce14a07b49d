/*
 * Serves the layout and dashboard endpoints: loading layouts, tab containers, header containers,
 * components and widgets, managing embed links and embedded dashboard or widget details, and
 * exporting an SVG chart as a downloadable JPEG. Each request method parses a JSON "params"
 * request parameter, calls the configured LayoutAdapter (its authorisation, pre-process and
 * post-process hooks), builds a result through LayoutBean, Layout, EmbedDashboardUtils or the
 * component provider classes, and either writes JSON straight to the response or stores request
 * attributes and returns a forward name. A returned null means the response is already written.
 * Both adapters are resolved once in the static initializer and shared by every caller of the
 * singleton.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.delegation.EndpointInterface;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.taglib.LayoutTag;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.json.JSONObject;

public class LayoutAPI {
	
	/**
	 * Every request method logs caught exceptions here instead of rethrowing them, except those
	 * declared to throw.
	 */
	private static final Logger LOGGER = Logger.getLogger(LayoutAPI.class.getName());
	/**
	 * Declared volatile so the double-checked locking in getInstance never hands out a reference
	 * to a partly constructed instance.
	 */
	private volatile static LayoutAPI instance = null;
	/**
	 * Shared by all requests and by the static loadComponent; the request methods call it without
	 * a null check, so they depend on the lookup in the static block having worked.
	 */
	private static final LayoutAdapter LAYOUT_ADAPTER_IMPL;
	/**
	 * May be null; the embed methods test it before use and fall back to plain Layout lookups or
	 * skip adapter calls.
	 */
	private static final EmbedDashboardAdapter EMBED_DASHBOARD_ADAPTER;
	
	static {
		// Locals start as null so that, if either lookup throws, the finally block can still
		// assign both final fields and class initialisation completes; whichever adapter was not
		// created stays null.
		LayoutAdapter customLayoutAdapter = null;
		EmbedDashboardAdapter embedDashboardAdapter = null;
		try	{
			// The implementation class comes from the object factory under the key
			// LAYOUT_ADAPTER_IMPL_CLASS and is cast to LayoutAdapter; a wrong class type throws
			// and is logged below.
			customLayoutAdapter = (LayoutAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL_CLASS");
			embedDashboardAdapter = EmbedDashboardUtils.getEmbedDashboardAdapter();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in creating layout adapter instance ", e);
		} finally {
			LAYOUT_ADAPTER_IMPL = customLayoutAdapter;
			EMBED_DASHBOARD_ADAPTER = embedDashboardAdapter;
		}
	}
	
	/**
	 * The first null test avoids locking once the instance exists; the second, under the class
	 * lock, stops two threads that both saw null from creating two instances.
	 */
	public static LayoutAPI getInstance() {
		if(instance == null) {
			synchronized (LayoutAPI.class){
				if(instance == null) {
					instance = new LayoutAPI();
				}
			}
		}
		return instance;
	}
	
	public LayoutAdapter getLayoutAdapter() {
		return LAYOUT_ADAPTER_IMPL;
	}

	/**
	 * Handles create, update and regenerate of an embed link alike; the params JSON is passed
	 * whole to EmbedDashboardUtils, and the result gains HOST_URL and, for reverse-proxied
	 * requests that carry a ProductContext header, CONTEXT. Only BaseStatusCode is caught and
	 * turned into a status response; any other exception propagates to the caller with no response
	 * written here.
	 */
	public void createEmbedLink(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			JSONObject params = new JSONObject(request.getParameter("params"));
			JSONObject result = EmbedDashboardUtils.createEmbedLink(params);
			result.put("HOST_URL", EmbedDashboardUtils.getEmbedURLFromRequest(request));
			if (CommonUtil.isRequestFromReverseProxy(request) && request.getHeader("ProductContext") != null) {
				result.put("CONTEXT", request.getHeader("ProductContext"));
			}
			responseBuilder.setStatus(result);
		}
		catch (BaseStatusCode e) {
			responseBuilder.setStatus(e);
			LOGGER.log(Level.INFO, "Exception in create/update the Embed Link", e);
		}
		// Runs after both the success and the BaseStatusCode path, so the client always gets a
		// JSON body resolved in the request's locale.
		CommonUtil.setResponseJSON(response, responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}
    
    /**
     * Shares createEmbedLink's whole flow, including the response it writes.
     */
    public void updateEmbedLink(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	createEmbedLink(request, response);
    }
	
	/**
	 * Shares createEmbedLink's whole flow, including the response it writes.
	 */
	public void regenerateEmbedLink(HttpServletRequest request, HttpServletResponse response) throws Exception {
		createEmbedLink(request, response);
	}
	
	/**
	 * On success no status is set on the builder before the response is written; only a
	 * DataAccessException from the delete sets status code 7429. Other exceptions propagate to the
	 * caller.
	 */
	public void deleteEmbedLink(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ResponseBuilder responseBuilder = new ResponseBuilder();
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		try {
			JSONObject params = new JSONObject(request.getParameter("params"));
			EmbedDashboardUtils.deleteEmbedLink(params);
		}
		catch (com.adventnet.persistence.DataAccessException e) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
			LOGGER.log(Level.INFO, "Exception occured while delete the embed link ", e);
		}
		CommonUtil.setResponseJSON(response, responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}

	/**
	 * The params parse sits outside the try, so malformed JSON throws from this method instead of
	 * becoming a status response.
	 */
	public void getCreatedUrls(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ResponseBuilder responseBuilder = new ResponseBuilder();
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		JSONObject params = new JSONObject(request.getParameter("params"));
		try {
			JSONObject result = EmbedDashboardUtils.getCreatedUrls(params);
			result.put("HOST_URL", EmbedDashboardUtils.getEmbedURLFromRequest(request));
			if(CommonUtil.isRequestFromReverseProxy(request) && request.getHeader("ProductContext") != null) {
				result.put("CONTEXT", request.getHeader("ProductContext"));
			}
			responseBuilder.setStatus(result);
		}
		catch (BaseStatusCode e) {
			LOGGER.log(Level.INFO, "Exception occured while getting the embed links ", e);
			responseBuilder.setStatus(e);
		}
		CommonUtil.setResponseJSON(response, responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}

    /**
     * Any exception, including a missing or malformed params value, is only logged, so the client
     * then receives no body from this method.
     */
    public void getI18NKeys(HttpServletRequest request, HttpServletResponse response) {
    	try {
    		String componentParams = request.getParameter("params");
    		JSONObject params = new JSONObject(componentParams);
    		ResponseBuilder responseBuilder = new ResponseBuilder();
    		CommonUtil.setResponseJSON(response, responseBuilder.setResult(EmbedDashboardUtils.getI18NKeys(params)).getResponse());
    	}
    	catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting I18Keys", e);
		}
	}

	public void getDefaultEmbedValues(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ResponseBuilder responseBuilder = new ResponseBuilder();
	    CommonUtil.setResponseJSON(response, responseBuilder.setResult(EmbedDashboardUtils.getDefaultEmbedValues()).getResponse());
	}

	/**
	 * Both the embed adapter's preProcess and the layout adapter's preProcessComponent run before
	 * the static loadComponent, so they can rewrite params first. On a BaseStatusCode the error
	 * JSON is written to the response and the exception is rethrown as well, so the caller sees
	 * the failure after the client has its reply.
	 */
	public String loadEmbedComponent(HttpServletRequest request, HttpServletResponse response) throws BaseStatusCode {
		try	{
			String componentParams = request.getParameter("params");
			JSONObject params = new JSONObject(componentParams);
			EmbedDashboardUtils.getEmbedDashboardAdapter().preProcess(request, params);
			LAYOUT_ADAPTER_IMPL.preProcessComponent(params);
			return loadComponent(params, request, response);
		}
		catch (BaseStatusCode baseStatusCode) {
			ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		    ResponseBuilder responseBuilder = new ResponseBuilder();
		    responseBuilder.setStatus(baseStatusCode);
		    CommonUtil.setResponseJSON(response, responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
			throw baseStatusCode;
		}
	}
	
	/**
	 * Returns "success" only when a non-empty embed record is found and its UNIQUE_ID,
	 * REFRESH_INTERVAL and USER_ID are all readable as longs; a missing key makes getLong throw,
	 * which lands in the catch and leaves "failure".
	 */
	public String getEmbedDashboard(HttpServletRequest request, HttpServletResponse response) {
		String forward = "failure";
		try	{
			Layout layout = new Layout();
			String accessToken = request.getParameter("accessToken");
			// An accessToken parameter selects the token lookup; without it the embed adapter
			// validates the request itself, with true marking a dashboard rather than a widget.
			JSONObject result = (accessToken != null) ? Layout.getEmbedDashboard(accessToken) : EmbedDashboardUtils.getEmbedDashboardAdapter().checkEmbedDashboard(request, true);
			if(result.length() != 0) {
				request.setAttribute("id", result.getLong("UNIQUE_ID"));
				request.setAttribute("refresh", result.getLong("REFRESH_INTERVAL"));
				// LOCALE is optional and stored as null when absent, unlike the other three
				// attributes.
				request.setAttribute("locale", result.optString("LOCALE",null));
				request.setAttribute("userId", result.getLong("USER_ID"));
				if(EMBED_DASHBOARD_ADAPTER != null) {
					EMBED_DASHBOARD_ADAPTER.setResponse(request, response);
				}
				forward = "success";
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutAPI : ",e);
		}
		return forward;
	}
	
	/**
	 * Same flow as getEmbedDashboard but resolves a widget: the token lookup uses
	 * Layout.getEmbedWidget and the adapter check passes false.
	 */
	public String getEmbedWidget(HttpServletRequest request, HttpServletResponse response) {
		String forward = "failure";
		try {
			Layout layout = new Layout();
			String accessToken = request.getParameter("accessToken");
			JSONObject result = (accessToken != null) ? Layout.getEmbedWidget(accessToken) : EmbedDashboardUtils.getEmbedDashboardAdapter().checkEmbedDashboard(request, false);
			if(result.length() != 0) {
				request.setAttribute("id", result.getLong("UNIQUE_ID"));
				request.setAttribute("refresh", result.getLong("REFRESH_INTERVAL"));
				request.setAttribute("locale", result.optString("LOCALE",null));
				request.setAttribute("userId", result.getLong("USER_ID"));
				if(EMBED_DASHBOARD_ADAPTER != null) {
					EMBED_DASHBOARD_ADAPTER.setResponse(request, response);
				}
				forward = "success";
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutAPI : ",e);
		}
		return forward;
	}

	/**
	 * Writes the group's layouts for the current user as JSON and always returns null; a missing
	 * layoutGroupName is passed on as null.
	 */
	public String getAllLayoutUnderGroup(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject params = new JSONObject(request.getParameter("params"));
			Long userId = UserHandler.getUserId();
			String layoutGroupName = params.optString("layoutGroupName", null);
			LayoutBean layoutBean = new LayoutBean();
			ResponseBuilder responseBuilder = new ResponseBuilder();
			CommonUtil.setResponseJSON(response, responseBuilder.setResult(layoutBean.getLayoutDetailsBasedOnGroup(String.valueOf(userId), layoutGroupName)).getResponse());
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutAPI : ",e);
		}
		return null;
	}

	/**
	 * Returns null when the JSON response was written here (Ember requests, a failed
	 * authorisation, or a product endpoint that returns null), otherwise a forward name: "layout",
	 * or "layoutflat" when layoutType is "flat". Any exception is logged and "layout" is still
	 * returned.
	 */
	public String loadLayout(HttpServletRequest request, HttpServletResponse response) {
		String forward = "layout";
		try	{

			EndpointInterface endPoint = ObjectFactory.getEndpoint();
            // A product endpoint that declares product-dependant layouts takes over the whole
            // request, so no adapter hook below runs.
            if (endPoint != null && endPoint.isProductDependantLayout()){
        		return endPoint.loadLayout(request, response);
            }
			
			ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			JSONObject params = new JSONObject(request.getParameter("params"));
			Long userId = UserHandler.getUserId();
			String layoutName = params.optString("layoutName", null);
			LAYOUT_ADAPTER_IMPL.preProcessLayout(params);
			// Built before branching so both the Ember and the forward path can hand the adapter
			// the params in postProcessLayout.
			JSONObject postProcessLayoutParams = new JSONObject();
			postProcessLayoutParams.put("params", params);
			
			if(params.has("isEmber") && params.getBoolean("isEmber")) {
				String locale = params.optString("locale", null);
				params.put("layoutDomainName", request.getAttribute("layoutDomainName") == null ? null : String.valueOf(request.getAttribute("layoutDomainName")));
				// Boolean.parseBoolean is true only for the text "true" in any case, so a missing
				// CLONE_IF_EMPTY means no copy. When it is true, CLONE_USER_ID must be present:
				// parseLong on null throws and the method ends in its catch with "layout".
				boolean cloneIfEmpty = Boolean.parseBoolean(params.optString("CLONE_IF_EMPTY", null));
				if(cloneIfEmpty) {
					Long cloneUserId = Long.parseLong(params.optString("CLONE_USER_ID", null));
					CustomizationHandler.copyLayout(cloneUserId, userId);
				}
				// Returning null here leaves the response to the adapter; the method writes
				// nothing itself.
				if(!LAYOUT_ADAPTER_IMPL.isLoadLayoutAuthorised(params, request, response)) {
					return null;
				}
				// An explicit locale in params overrides the request's locale for all translated
				// text in the layout details.
				ADSResourceBundle rb = (locale != null) ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);
				LayoutBean layoutBean = new LayoutBean();
				// parseBoolean of a missing parameter gives false, so component data is filled
				// only when fillComponentData is "true".
				Boolean fillComponentData = Boolean.parseBoolean(request.getParameter("fillComponentData"));
				Boolean isExtensionWebTab = Boolean.FALSE;
				if (params.optBoolean("isWebTab")) {
					// For a web tab the layout is chosen by layoutId, replacing any layoutName
					// sent in params.
					Long layoutId = params.optLong("layoutId");
					layoutName = Layout.getLayoutName(layoutId);
					isExtensionWebTab = LAYOUT_ADAPTER_IMPL.isExtensionTab(layoutId);
				}
				JSONObject layoutDetails = layoutBean.getLayoutDetails(String.valueOf(userId), layoutName, rb, fillComponentData, request);
				// Layouts that belong to a layout group are not dashboards, so their tabs are
				// dropped and LHSDATA is sent as an empty string.
				if(!isDashboardRequest(params)) {
					layoutDetails.remove("TABS");
					layoutDetails.put("LHSDATA", new String());
				}
				layoutDetails.put("isExtensionWebTab", isExtensionWebTab);
				// Request attributes set earlier in the request decide these flags; absent ones
				// default to false. The getBoolean just below requires IS_FW_DASHBOARD to be a
				// Boolean or the text "true" or "false", or it throws.
				layoutDetails.put("IS_FW_DASHBOARD",request.getAttribute("isFwDashboardRequest") == null ? false : request.getAttribute("isFwDashboardRequest"));
				layoutDetails.put("PARENT_APP_NAME",request.getAttribute("parentAppName") == null ? false : request.getAttribute("parentAppName"));
				if(layoutDetails.getBoolean("IS_FW_DASHBOARD")) {
					layoutDetails.put("IS_PRODUCT_INTEGRATED",request.getAttribute("isProductIntegrated") == null ? false : request.getAttribute("isProductIntegrated"));
					// The dashboard extras are asked for using LOADED_TAB, which optLong turns
					// into 0 when it is missing.
					layoutDetails.put("SHOW_RHS_COMPONENT",LAYOUT_ADAPTER_IMPL.showRHSComponent(Long.valueOf(layoutDetails.optLong("LOADED_TAB"))));
					layoutDetails.put("INTEGRATED_PRODUCT_LIST",LAYOUT_ADAPTER_IMPL.getintegratedProductList());
					layoutDetails.put("SHOW_DASHBOARD_CALENDAR",LAYOUT_ADAPTER_IMPL.showDashboardCalendar(Long.valueOf(layoutDetails.optLong("LOADED_TAB"))));
				}
				// org.json stores the object itself, so changes postProcessLayout makes to
				// layoutDetails appear in the response written next.
				postProcessLayoutParams.put("layoutDetails", layoutDetails);
				LAYOUT_ADAPTER_IMPL.postProcessLayout(postProcessLayoutParams);
				responseBuilder.setCustomResponse(layoutDetails);
				requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
				return null;
			}
			request.setAttribute("USER_ID", userId);
			String layoutParams = request.getParameter("params");
			// Request values on this path can arrive with quotes HTML-encoded as &quot;, so they
			// are turned back into real quotes before parsing.
			layoutParams = layoutParams.replaceAll("&quot;", "\"");
			params = new JSONObject(layoutParams);
			// Layout tag 1 is used when params name none.
			Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : 1;
			LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
			layoutTag.setParams(params);
			request.setAttribute("layoutTag", layoutTag);
			if(params.has("layoutType") && params.optString("layoutType").equals("flat")){
				forward += "flat";
			}
			LAYOUT_ADAPTER_IMPL.postProcessLayout(postProcessLayoutParams);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutAPI : ",e);
		}
		return forward;
	}
	
	/**
	 * Returns null when a JSON response was written or authorisation failed, otherwise
	 * "lhsContainers" or "lhsContainersflat". A missing tabId in params makes getLong throw before
	 * the authorisation check, so the method ends in its catch with "lhsContainers".
	 */
	public String loadContainers(HttpServletRequest request, HttpServletResponse response) {
		String forward = "lhsContainers";
		try	{
			ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			JSONObject params = new JSONObject(request.getParameter("params"));
			Long tabId = params.getLong("tabId");
			if(!LAYOUT_ADAPTER_IMPL.isLoadContainersAuthorised(params, request, response)) {
				return null;
			}
			LAYOUT_ADAPTER_IMPL.preProcessContainers(params);
			JSONObject postProcessContainerParams = new JSONObject();
			postProcessContainerParams.put("params", params);
			if(params.has("isEmber") && params.getBoolean("isEmber")) {
				String locale = params.optString("locale", null);
				ADSResourceBundle rb = (locale != null) ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);
				LayoutBean layout = new LayoutBean();
				// optLong gives 0 when LAYOUT_ID is absent, and 0 skips the tab-membership check
				// below.
				Long layoutId = params.optLong("LAYOUT_ID");
				if(layoutId != 0 && !TabsHandler.isTabInLayout(tabId, layoutId)) {
					// A tab not in the given layout yields INVALID_TAB with the layout's
					// lowest-priority tab as DEFAULT_TAB_ID, letting the client redirect instead
					// of rendering a foreign tab; the adapter still sees this reply in
					// postProcessContainers.
					JSONObject responseObject = new JSONObject().put("INVALID_TAB", true).put("DEFAULT_TAB_ID", TabsHandler.getTabIdWithLowestPriority(layoutId));
					postProcessContainerParams.put("RESPONSE_OBJECT", responseObject);
					LAYOUT_ADAPTER_IMPL.postProcessContainers(postProcessContainerParams);
					CommonUtil.setResponseJSON(response, responseBuilder.setResult(responseObject).getResponse());
					return null;
				}
				JSONObject fwDashboardParams = new JSONObject();
				// The attributes must be Boolean when present, or the cast throws; absent ones
				// mean false.
				boolean isPromotionAvailable = request != null && request.getAttribute("isPromotionAvailable") != null ? ((Boolean) request.getAttribute("isPromotionAvailable")).booleanValue() : false;
				boolean setHeaderFromRequest = request != null && request.getAttribute("setHeaderFromRequest") != null ? ((Boolean) request.getAttribute("setHeaderFromRequest")).booleanValue() : false;
				fwDashboardParams.put("setHeaderFromRequest", setHeaderFromRequest);
				fwDashboardParams.put("isPromotionAvailable", isPromotionAvailable);
				JSONObject tabContainerDetails = layout.getTabContainerDetails(tabId, rb, Boolean.FALSE, request, fwDashboardParams, LayoutUtil.isLayoutIdFromComplianceRequest(String.valueOf(layoutId)));
				if (request.getAttribute("isFwDashboardRequest") != null && (Boolean) request.getAttribute("isFwDashboardRequest")) {
					tabContainerDetails.put("SHOW_RHS_COMPONENT",LAYOUT_ADAPTER_IMPL.showRHSComponent(tabId));
					tabContainerDetails.put("INTEGRATED_PRODUCT_LIST",LAYOUT_ADAPTER_IMPL.getintegratedProductList());
					tabContainerDetails.put("SHOW_DASHBOARD_CALENDAR",LAYOUT_ADAPTER_IMPL.showDashboardCalendar(tabId));
				}
				postProcessContainerParams.put("RESPONSE_OBJECT", tabContainerDetails);
				LAYOUT_ADAPTER_IMPL.postProcessContainers(postProcessContainerParams);
				responseBuilder.setCustomResponse(tabContainerDetails);
				requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
				return null;
			}
			String containerParams = request.getParameter("params");
			containerParams = containerParams.replaceAll("&quot;", "\"");
			params = new JSONObject(containerParams);
			// This path reads tabId from the plain tabId request parameter, not from params; a
			// missing or non-numeric value makes parseLong throw and the method returns
			// "lhsContainers" from its catch.
			params.put("tabId", Long.parseLong(request.getParameter("tabId")));
			Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : 1;
			LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
			layoutTag.setParams(params);
			request.setAttribute("layoutTag", layoutTag);
			request.setAttribute("TAB_ID", Long.parseLong(request.getParameter("tabId")));
			if(params.has("layoutType") && params.optString("layoutType").equals("flat")){
				forward += "flat";
			}
			LAYOUT_ADAPTER_IMPL.postProcessContainers(postProcessContainerParams);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutAPI : ",e);
		}
		return forward;
	}
	
	/**
	 * Always returns null: the JSON is written here, or the adapter handled a failed
	 * authorisation, or an exception was logged with no body written.
	 */
	public String loadHeaderContainers(HttpServletRequest request, HttpServletResponse response) {
		try	{	
			ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			JSONObject params = new JSONObject(request.getParameter("params"));
			if(!LAYOUT_ADAPTER_IMPL.isLoadHeaderContainersAuthorised(params, request, response)) {
				return null;
			}
			String locale = params.optString("locale",null);
			ADSResourceBundle rb = (locale != null) ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);
			LayoutBean layout = new LayoutBean();
			Long tabId = params.getLong("tabId");
			responseBuilder.setCustomResponse(layout.getTabHeaderContainerDetails(tabId, rb));
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutAPI : ",e);
		}
		return null;
	}
	
	/**
	 * Authorisation comes before preProcessComponent, and both before the static loadComponent. A
	 * null from that method means it already wrote JSON, so null is passed straight up; otherwise
	 * its forward name is returned, or "unavailable" if anything here throws.
	 */
	public String loadComponent(HttpServletRequest request, HttpServletResponse response) {
		String forward = "unavailable";
		try	{
			String componentParams = request.getParameter("params");
			componentParams = componentParams.replaceAll("&quot;", "\"");
			JSONObject params = new JSONObject(componentParams);
			if(!LAYOUT_ADAPTER_IMPL.isLoadComponentAuthorised(params, request, response)) {
				return null;
			}	
			LAYOUT_ADAPTER_IMPL.preProcessComponent(params);
			forward = loadComponent(params, request, response);
			if(forward == null) {
				return null;
			}
			LOGGER.log(Level.FINE,"Component Params are "+componentParams);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in Load Component ",e);
		}
		return forward;
	}
	
	/**
	 * Always returns "newWidget", even when parsing fails; here the default layout tag is -1
	 * rather than 1 as in the other loaders.
	 */
	public String loadWidget(HttpServletRequest request, HttpServletResponse response) {
		String forward = "newWidget";
		try	{
			String componentParams = request.getParameter("params");
			componentParams = componentParams.replaceAll("&quot;", "\"");
			JSONObject params = new JSONObject(componentParams);
			Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : -1;
			LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
			layoutTag.setParams(params);
			request.setAttribute("layoutTag", layoutTag);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutAPI : ",e);
		}
		return forward;
	}
	
	/**
	 * The widget list is translated with the params locale when given, else the request's; errors
	 * are logged and no body is written.
	 */
	public String getUnusedWidgetDetails(HttpServletRequest request, HttpServletResponse response) {
		try	{
			JSONObject params = new JSONObject(request.getParameter("params"));
			String locale = params.optString("locale", null);
			ADSResourceBundle rb = (locale != null) ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);
			JSONObject widgetsList = WidgetOptions.getUnusedWidgetDetails(params, rb);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			CommonUtil.setResponseJSON(response, responseBuilder.setResult(widgetsList).getResponse());
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutAPI : ",e);
		}
		return null;
	}
	
	/**
	 * The inner try keeps a failure in the reverse-proxy check from discarding the updated
	 * details; they are still written with HOST_URL but without CONTEXT.
	 */
	public String updateEmbedWidgetDetails(HttpServletRequest request, HttpServletResponse response) {
		try	{	
			Layout layout = new Layout();
			JSONObject params = new JSONObject(request.getParameter("params"));
			JSONObject result = Layout.updateEmbedWidgetDetails(params);
			result.put("HOST_URL", EmbedDashboardUtils.getEmbedURLFromRequest(request));
			try
			{
				if (CommonUtil.isRequestFromReverseProxy(request) && request.getHeader("ProductContext") != null) {
					result.put("CONTEXT", request.getHeader("ProductContext"));
				}
			} catch (Exception e1) {
				LOGGER.log(Level.SEVERE, " Error in getting reverse Proxy Url", e1);
			}
			ResponseBuilder responseBuilder = new ResponseBuilder();
			CommonUtil.setResponseJSON(response, responseBuilder.setResult(result).getResponse());
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutAPI : ",e);
		}
		return null;
	}

	/**
	 * With an embed adapter, an accessToken parameter selects the token lookup, else UNIQUE_ID is
	 * used, and the adapter then adjusts the result with false marking a widget. Without an
	 * adapter only UNIQUE_ID works; if it is missing, parseLong throws and nothing is written.
	 */
	public String getEmbedWidgetDetails(HttpServletRequest request, HttpServletResponse response) {
		try	{	
			Layout layout = new Layout();
			JSONObject result;
			if(EMBED_DASHBOARD_ADAPTER != null) {
				result = (request.getParameter("accessToken") != null) ? EmbedDashboardUtils.getEmbedDetails(request.getParameter("accessToken"), false) : Layout.getEmbedWidgetDetails(Long.valueOf(Long.parseLong(request.getParameter("UNIQUE_ID")))); 
				EMBED_DASHBOARD_ADAPTER.setEmbedDetails(result, false);
			} else {
				result = Layout.getEmbedWidgetDetails(Long.parseLong(request.getParameter("UNIQUE_ID")));
			}
			ResponseBuilder responseBuilder = new ResponseBuilder();
			CommonUtil.setResponseJSON(response, responseBuilder.setResult(result).getResponse());
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutAPI : ",e);
		}
		return null;
	}
	
	/**
	 * Dashboard counterpart of updateEmbedWidgetDetails, with the same proxy-context handling.
	 */
	public String updateEmbedDashboardDetails(HttpServletRequest request, HttpServletResponse response) {
		try	{	
			Layout layout = new Layout();
			JSONObject params = new JSONObject(request.getParameter("params"));
			JSONObject result = Layout.updateEmbedDashboardDetails(params);
			result.put("HOST_URL", EmbedDashboardUtils.getEmbedURLFromRequest(request));
			try
			{
				if (CommonUtil.isRequestFromReverseProxy(request) && request.getHeader("ProductContext") != null) {
					result.put("CONTEXT", request.getHeader("ProductContext"));
				}
			} catch (Exception e1) {
				LOGGER.log(Level.SEVERE, " Error in getting reverse Proxy Url", e1);
			}
			ResponseBuilder responseBuilder = new ResponseBuilder();
			CommonUtil.setResponseJSON(response, responseBuilder.setResult(result).getResponse());
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutAPI : ",e);
		}
		return null;
	}

	/**
	 * Dashboard counterpart of getEmbedWidgetDetails; true is passed to mark a dashboard.
	 */
	public String getEmbedDashboardDetails(HttpServletRequest request, HttpServletResponse response) {
		try	{
			Layout layout = new Layout();
			JSONObject result;
			if(EMBED_DASHBOARD_ADAPTER != null) {
				result = (request.getParameter("accessToken") != null) ? EmbedDashboardUtils.getEmbedDetails(request.getParameter("accessToken"), true) : Layout.getEmbedDashboardDetails(Long.valueOf(Long.parseLong(request.getParameter("UNIQUE_ID")))); 
				EMBED_DASHBOARD_ADAPTER.setEmbedDetails(result, true);
			} else {
				result = Layout.getEmbedDashboardDetails(Long.parseLong(request.getParameter("UNIQUE_ID")));
			}
			ResponseBuilder responseBuilder = new ResponseBuilder();
			CommonUtil.setResponseJSON(response, responseBuilder.setResult(result).getResponse());
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutAPI : ",e);
		}
		return null;
	}
	
	/**
	 * Resolves the container's component and runs its data provider and, if one is configured, its
	 * generator. Returns the component NAME as the forward when data is available, null once a
	 * JSON response has been written, or "unavailable" otherwise, with a STATUS attribute naming
	 * the reason. For example NAME "quicklinks" with layoutType "flat" returns "quicklinksflat",
	 * while NAME "chart" stays "chart".
	 */
	public static String loadComponent(JSONObject params, HttpServletRequest request, HttpServletResponse response) {
		String forward = "unavailable";
		String status = null;
		try	{		
			ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			
			// containerId is required; get throws when it is missing, which ends in the outer
			// catch with "unavailable" and no STATUS attribute.
			Long conId = Long.parseLong(params.get("containerId").toString());
			Long layoutTagId = (params.has("layoutTagId") ? params.getLong("layoutTagId") : 1);
			LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
			layoutTag.setParams(params);
			request.setAttribute("layoutTag", layoutTag);

			LayoutBean layoutBean = new LayoutBean();
			JSONObject containerComponent = layoutBean.getContainerComponent(conId);
			if(containerComponent.length() != 0)
			{
				String dataProvider = containerComponent.optString("DATA_PROVIDER_CLASS", null);
				// COMPONENT_ID is optional, and a failure to read it is ignored so the component
				// can still load without componentId.
				try
				{
					if (containerComponent.has("COMPONENT_ID")) {
						params.put("componentId", containerComponent.getLong("COMPONENT_ID"));
					}
				}
				catch (Exception e)
				{
					LOGGER.log(Level.FINER,"Ignored Exception",e);
				}
				
				params.put("COMP_ID", containerComponent.get("COMP_ID"));
				params.put("MODULE_ID", containerComponent.getLong("MODULE_ID"));
				
				// The provider class is loaded by name and built with its no-argument constructor;
				// it must implement ComponentDataProvider. A missing DATA_PROVIDER_CLASS gives a
				// null name, so this throws and the outer catch returns "unavailable".
				Class classToInvoke = Class.forName(dataProvider);
				ComponentDataProvider componentDataProvider = (ComponentDataProvider) classToInvoke.newInstance();
				JSONObject dataModel = componentDataProvider.getDataModel(request, params);
				// Checked after getDataModel, which is expected to have decided availability on
				// this same provider instance.
				if(componentDataProvider.isDataAvailable())
				{
					if(containerComponent.has("NAME"))
					{
						forward = containerComponent.optString("NAME", null);
					}
					// The data model itself can skip generation by setting
					// SKIP_COMPONENT_GENERATOR; the component NAME is then the forward, with only
					// DATA_MODEL set.
					if(containerComponent.has("GENERATOR_CLASS") && !dataModel.optBoolean("SKIP_COMPONENT_GENERATOR"))
					{
						try
						{
							String generator = containerComponent.optString("GENERATOR_CLASS", null);
							classToInvoke = Class.forName(generator);
							ADSResourceBundle rb = params.has("locale") ? I18N.getInstance().getBundle(I18NUtil.getLocale(params.optString("locale", null))) : I18N.getInstance().getBundle(request);
							ComponentGenerator componentGenerator = (ComponentGenerator) classToInvoke.newInstance();
							// When the data model sets USE_RAW_DATA, only its RAW_DATA sub-object
							// reaches the generator; otherwise the whole model does.
							JSONObject componentModel = componentGenerator.generate((dataModel.optBoolean("USE_RAW_DATA") ? dataModel.getJSONObject("RAW_DATA") : dataModel), rb);
							componentModel.put("ADDITIONAL_OPTIONS", LAYOUT_ADAPTER_IMPL.getContainerOptions(conId));
							JSONObject postProcessComponentParams = new JSONObject();
							postProcessComponentParams.put("params", params);
							// The adapter gets a copy made through toString, so its changes never
							// reach the model written or stored below.
							postProcessComponentParams.put("componentModel", new JSONObject(componentModel.toString()));
							LAYOUT_ADAPTER_IMPL.postProcessComponent(postProcessComponentParams);
							if (componentModel.has("responseType") && componentModel.optString("responseType").equalsIgnoreCase("JSON"))
							{
								responseBuilder.setCustomResponse(componentModel);
								requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
								return null;
							}
							request.setAttribute("COMPONENT_MODEL", componentModel);
							LOGGER.log(Level.INFO, "COMPONENT_MODEL {0}",componentModel);
						}
						catch(Exception e)
						{
							// A generator failure overrides the NAME forward and marks the
							// component as unavailable; DATA_MODEL is still set after this block.
							forward = "unavailable";
							LOGGER.log(Level.SEVERE, "Error in Generating the Component!");
							status = "ads.home.layout.container.component_no_comp_avail";
						}
					}
					request.setAttribute("DATA_MODEL", dataModel);
				}
				else
				{
					JSONObject postProcessComponentParams = new JSONObject();
					postProcessComponentParams.put("params", params);
					// Without data the adapter sees a copy of the data model, and the model can
					// still ask to be returned as JSON through responseType.
					postProcessComponentParams.put("dataModel", new JSONObject(dataModel.toString()));
					LAYOUT_ADAPTER_IMPL.postProcessComponent(postProcessComponentParams);
					if (dataModel.has("responseType") && dataModel.optString("responseType").equalsIgnoreCase("JSON"))
					{
						CommonUtil.setResponseJSON(response, responseBuilder.setResult(dataModel).getResponse());
						return null;
					}
					// forward is still "unavailable" here, as NAME is only read when data is
					// available.
					status = "ads.home.layout.container.component_no_rep_avail";
				}
			}
			else
			{
				status = "ads.home.layout.container.component_no_comp_avail";
			}
			
			if(status != null)
			{
				request.setAttribute("STATUS", status);
			}
			
			// Only the fallback forwards "unavailable" and "quicklinks" have flat variants, so
			// other component names are never suffixed.
			if((forward.equalsIgnoreCase("unavailable") || forward.equalsIgnoreCase("quicklinks")) && params.has("layoutType") && params.optString("layoutType").equals("flat")){
				forward += "flat";
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutAPI : ",e);
		}
		return forward;
	}
	
	/**
	 * A layout counts as a dashboard when a layoutName is given and the lookup of ADSLayout with
	 * ADSLayoutGroup returns no ADSLayoutGroup rows for it. No layoutName, or a
	 * DataAccessException, gives false.
	 */
	protected boolean isDashboardRequest(JSONObject layoutParams) {
		boolean isDashboardRequest = false;
		if(layoutParams.has("layoutName")) {
			try {
				String layoutName = layoutParams.optString("layoutName", null);
				ArrayList<String> tableList = new ArrayList<String>();
				tableList.add("ADSLayout");
				tableList.add("ADSLayoutGroup");
				Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName,0);
				DataObject dataObject = CommonUtil.getPersistence().get(tableList, criteria);
				if(!dataObject.containsTable("ADSLayoutGroup")) {
					isDashboardRequest = true;
				}
			} catch (DataAccessException ex) {
				LOGGER.log(Level.SEVERE, "Exception occured at LayoutAPI : ",ex);
			}
		}
		return isDashboardRequest;
	}
	
	/**
	 * Order matters: the SVG is transcoded to a stored JPEG, the title is drawn onto that file,
	 * headers are set, the file is streamed to the client, then the stream is closed and the file
	 * deleted. A null or oversize SVG, or a failed transcode, writes a translated error text
	 * instead.
	 */
	public void exportGraphAsImage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		String svg = request.getParameter("SVG");
		// The size limit comes from the layout adapter, so it is checked before any transcoding
		// work.
		if (svg == null || svg.length() > LAYOUT_ADAPTER_IMPL.getMaxSVGInputLength()) {
			LOGGER.log(Level.INFO, "SVG input is null or exceeds the maximum allowed size");
			response.getWriter().println(rb.getString("ads.layout.chart_export.download_error.text"));
			return;
		}
		String outputFileName = exportSVGAsImage(svg);
		if (outputFileName != null) {
			String readableFileName = outputFileName;
			String title = request.getParameter("TITLE");
			if (title != null) {
				addTitleToImage(outputFileName, title);
				Date dt = new Date((long) (System.currentTimeMillis()));
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String dateStr = df.format(dt);
				// Whitespace runs in the title become underscores, so title "Login  Trend" gives
				// "Login_Trend_" plus the current date as yyyy-MM-dd and ".jpg". Without a title
				// the stored file name is offered as the download name.
				readableFileName = title.replaceAll("\\s+", "_") + "_" + dateStr + ".jpg";
			}
			response.setContentType("image/jpg");
			response.addHeader("Content-Disposition", "attachment; filename=" + readableFileName);
			// The stream is read after addTitleToImage has rewritten the file; if that method
			// returned early, the untitled image is sent under the titled name.
			InputStream inputStream = ObjectFactory.getInstance().getFileAdapter().readCommonFile(outputFileName);
			fillResponse(response, inputStream);
			DBUtil.safeClose(inputStream);
			ObjectFactory.getInstance().getFileAdapter().deleteCommonFile(outputFileName);
		} else {
			LOGGER.log(Level.INFO, "Unable to download chart");
			response.getWriter().println(rb.getString("ads.layout.chart_export.download_error.text"));
		}
	}

	/**
	 * Transcodes the SVG text to a JPEG in common file storage and returns its stored name, or
	 * null on any failure after closing the output and deleting the partial file.
	 */
	private static String exportSVGAsImage(String svg) {
		String fileName = null;
		OutputStream output = null;
		StringReader svgStringReader = null;
		try {
			Transcoder transcoder = new JPEGTranscoder();
			// Stops the transcoder from loading resources the SVG refers to outside itself.
			transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_ALLOW_EXTERNAL_RESOURCES, Boolean.FALSE);
			// Strip mis-encoded ellipsis bytes and styles/clip paths the transcoder cannot render
			svgStringReader = new StringReader(svg.replace("\u00e2\u0080\u00a6", "...").replace("rgba(249, 249, 249, .85)", "none").replace("rgba(192,192,192,0.0001)", "none").replace("clip-path=\"url(", "clip-path-dummy=\"url(").replace("clip-path='url(", "clip-path-dummy='url(").replace("\u00e2\u0080",""));
			TranscoderInput transcoderInput = new TranscoderInput(svgStringReader);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			// The output directory defaults to empty, and the UUID keeps two exports made within
			// the same second from sharing a name.
			fileName = ObjectFactory.getServiceProperty("ads.dashboard_chart.output_dir", "") + "dashboard_" + dateFormat.format(System.currentTimeMillis()) + "_" + UUID.randomUUID() + ".jpg";
			output = ObjectFactory.getInstance().getFileAdapter().writeCommonFile(fileName);
			TranscoderOutput transcoderOutput = new TranscoderOutput(output);
			transcoder.transcode(transcoderInput, transcoderOutput);
			return fileName;
		} catch (Exception e) {
			DBUtil.safeClose(output);
			try {
				ObjectFactory.getInstance().getFileAdapter().deleteCommonFile(fileName);
			} catch (Exception e1) {
				LOGGER.log(Level.SEVERE, "Exception occured while deleting chart data :: ", e1);
			}
			fileName = null;
			LOGGER.log(Level.SEVERE, "Exception occured while downloading chart :: ", e);
			return fileName;
		} finally {
			DBUtil.safeClose(svgStringReader);
			DBUtil.safeClose(output);
		}
	}
	
	/**
	 * Rewrites the stored JPEG with a white frame and a centred grey title above the chart. It
	 * returns without changes when the file cannot be decoded or either side exceeds the adapter's
	 * maximum dimension.
	 */
	private static void addTitleToImage(String outputFileName, String title) throws Exception {
		InputStream inputStream = null;
		BufferedImage image;
		try {
			inputStream = ObjectFactory.getInstance().getFileAdapter().readCommonFile(outputFileName);
			image = ImageIO.read(inputStream);
		} finally {
			DBUtil.safeClose(inputStream);
		}
		if (image == null) {
			LOGGER.log(Level.WARNING, "Unable to read image from file: {0}", outputFileName);
			return;
		}
		// With padding 60 and title band 90, an 800 by 400 chart becomes 920 wide and 400 + 120 +
		// 90 = 610 high, with the chart drawn at (60, 150).
		int padding = 60;
		int titleHeight = 90;
		int srcWidth = image.getWidth();
		int srcHeight = image.getHeight();
		if (srcWidth > LAYOUT_ADAPTER_IMPL.getMaxImageDimension() || srcHeight > LAYOUT_ADAPTER_IMPL.getMaxImageDimension()) {
			LOGGER.log(Level.WARNING, "Image dimensions exceed the maximum allowed limit. Width: {0}, Height: {1}", new Object[] { srcWidth, srcHeight });
			return;
		}
		int sizeDiff = padding * 2;
		int newWidth = srcWidth + sizeDiff;
		int newHeight = srcHeight + sizeDiff + titleHeight;

		BufferedImage result = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
		Graphics g = result.getGraphics();
		g.setColor(Color.WHITE);
		// The first title font is half the band height, 45.
		g.setFont(g.getFont().deriveFont(titleHeight / 2f));
		// The four fills paint the top band, left strip, bottom strip and right strip white; sizes
		// running past the image edge are clipped, and the chart then covers the middle.
		g.fillRect(0, 0, newWidth, padding + titleHeight);
		g.fillRect(0, padding + titleHeight, padding, newHeight);
		g.fillRect(padding, newHeight - padding, newWidth, newHeight);
		g.fillRect(newWidth - padding, padding, newWidth, newHeight - padding);
		g.drawImage(image, padding, padding + titleHeight, null);
		g.setColor(new Color(83, 83, 83));
		FontMetrics metrics = g.getFontMetrics(g.getFont());
		// Centres the title: on a 920 wide image a 400 wide title starts at x = 260.
		int x = (newWidth - (metrics.stringWidth(title))) / 2;
		// A title wider than the image gives a negative x, so the font drops to a quarter of the
		// band height, 22.5, and x is recomputed once; it may still be negative.
		if (x < 0) {
			g.setFont(g.getFont().deriveFont(titleHeight / 4f));
			metrics = g.getFontMetrics(g.getFont());
			x = (newWidth - (metrics.stringWidth(title))) / 2;
		}
		// The baseline sits at y = 90, the bottom of the title band above the 60 pixel top
		// padding.
		g.drawString(title, x, titleHeight);
		g.dispose();
		OutputStream out = ObjectFactory.getInstance().getFileAdapter().writeCommonFile(outputFileName);
		ImageIO.write(result, "jpg", out);
		DBUtil.safeClose(out);
	}
	
	/**
	 * Copies the stream to the response in 32768 byte chunks until read reports no more data;
	 * try-with-resources closes both streams, including the response output stream.
	 */
	private static void fillResponse(HttpServletResponse response, InputStream inputStream) throws IOException {
		try(BufferedInputStream bin = new BufferedInputStream(inputStream); BufferedOutputStream bout = new BufferedOutputStream(response.getOutputStream()); ) {
			byte[] buff = new byte[1024 * 32];
			int len = -1;
			while ((len = bin.read(buff)) > 0) {
				bout.write(buff, 0, len);
			}
		}
	}
}
