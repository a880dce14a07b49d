/*
 * Handles HTTP requests that read and edit dashboard layouts: views, tabs, widget containers,
 * their order and the refresh interval. Each request method reads string parameters from the
 * servlet request, writes its own answer into the response and returns null. The answer is plain
 * text or raw JSON through CommonUtil, or a JSON envelope that ResponseBuilder builds and
 * ClientRequestHandler writes. Most write operations first compare the posted LAYOUT_ID with
 * CustomizationHandler.getLoginUserLayoutId, and several also accept a web tab that WebTabHandler
 * says the caller may edit; otherwise they answer HACKING_ATTEMPT. Changes go through TabsHandler,
 * WidgetsHandler and CustomizationHandler, and some are then recorded through the audit
 * implementation that getInstance stores once in a static field. In most methods an exception is
 * caught and logged, and no body is written.
 */
package com.calvodex.ads.fw.common.layout;

import com.calvodex.ads.fw.common.audit.CommonAuditInterface;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.common.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.layout.webTab.WebTabHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutCustomizationAPI {

	private static final Logger LOGGER = Logger.getLogger(LayoutCustomizationAPI.class.getName());
	
	/**
	 * Lazily created singleton; volatile, so a thread that sees it non-null outside the lock sees
	 * a fully constructed object.
	 */
	private static volatile LayoutCustomizationAPI instance = null;
	/**
	 * Audit implementation shared by every method that records an audit entry; it is assigned only
	 * inside getInstance, in the same locked block that creates the singleton.
	 */
	private static CommonAuditInterface commonAuditInterface = null;

	/**
	 * Double-checked locking: the outer null test avoids locking once the instance exists, and the
	 * inner test stops two threads that both passed the outer test from each creating an instance.
	 * A failure is logged and the current value of the field is returned, which may be null.
	 */
	public static LayoutCustomizationAPI getInstance() {
		try {
			if (instance == null) {
				synchronized (LayoutCustomizationAPI.class) {
					if (instance == null) {
						instance = new LayoutCustomizationAPI(); 
						commonAuditInterface = ObjectFactory.getInstance().getAuditObjImpl();
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
		}
		return instance;
	}
	/**
	 * Creates or updates a layout from LAYOUT_NAME and LAYOUT_DESC. With no LAYOUT_ID the
	 * ownership check is skipped and the handler gets null as the id. With an id, the request
	 * passes only when the lookup returns that same id: LAYOUT_ID=12 is accepted only if
	 * getLoginUserLayoutId(12) returns 12.
	 */
	public String addOrUpdateView(HttpServletRequest request, HttpServletResponse response) {
		try {
			String layoutId = request.getParameter("LAYOUT_ID");
			String layoutName = request.getParameter("LAYOUT_NAME");
			String layoutDesc = request.getParameter("LAYOUT_DESC");
	
			// A non-numeric LAYOUT_ID throws NumberFormatException here; the catch below only logs
			// it, so the response stays empty.
			if (layoutId != null && Long.parseLong(layoutId) != CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId))) {
				LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
				return null;
			}
	
			if (layoutId != null) {
				CustomizationHandler.addOrUpdateLayout(layoutName, layoutDesc, Long.parseLong(layoutId));
			} else {
				CustomizationHandler.addOrUpdateLayout(layoutName, layoutDesc, null);
			}
	
			// Written on both the create path and the update path.
			CommonUtil.setResponseText(response, "LAYOUT_UDPATED");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
		}
		return null;
	}

	/**
	 * Adds or renames a tab and replies with the tab id. RESPONSE_TYPE=JSON (any case) switches
	 * both the demo reply and the success reply to JSON; a refusal is always plain text.
	 */
	public String addOrUpdateTab(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			
			
			String responseType = request.getParameter("RESPONSE_TYPE");
			Boolean isWebTab = false;
			
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			
			// In demo mode nothing is parsed or changed; only the refusal is written.
			if (CommonUtil.isDemo()) {
				if((responseType!=null) && responseType.equalsIgnoreCase("JSON")){
					response.getWriter().write(new JSONObject().put("OPERATION_NOT_ALLOWED_DEMO", true).toString());
					return null;
				}
				CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
				return null;
			}
	
			String tabId = request.getParameter("TAB_ID");
			String tabName = StringUtil.decodeURIComponent(request.getParameter("TAB_NAME"));
			long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
			// isWebTab stays false unless IS_WEB_TAB is sent. Because of &&, hasEditAccess is
			// consulted only when the flag parses as true.
			if (request.getParameter("IS_WEB_TAB") != null) {
				isWebTab = Boolean.parseBoolean(request.getParameter("IS_WEB_TAB")) && WebTabHandler.hasEditAccess(layoutId);
			}
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
			
			// Either path is enough: the caller's own layout, or a web tab with edit access.
			if (layoutId == loginLayoutId || isWebTab) {
				String isCustomTab = request.getParameter("IS_CUSTOM");
				// An absent IS_CUSTOM means a custom tab. Only a value that parses as false leads
				// to the template branch.
				if(isCustomTab == null) {
					isCustomTab = "true";
				}
	
				JSONObject audit = new JSONObject();
				JSONObject auditDetails;
				// Branch choice: a TAB_ID means rename. With no TAB_ID and IS_CUSTOM absent or
				// true, an empty custom tab is added. With no TAB_ID and IS_CUSTOM=false, a
				// dashboard template is added as a tab.
				if (tabId != null) {
					JSONObject responseStatus = TabsHandler.updateTab(layoutId, Long.parseLong(tabId), tabName, audit);
					auditDetails = LayoutUtil.createAuditObject("updateTab", rb.getString("ads.audit.dashboard.update_tab"), responseStatus, "ADD_TAB");
				} else if (Boolean.parseBoolean(isCustomTab)) {
					JSONObject responseStatus = TabsHandler.addTab(layoutId, tabName, audit);
					// Replaces the missing TAB_ID with the id of the tab just created, so the
					// response below reports it.
					tabId = String.valueOf(responseStatus.getLong("TAB_ID"));
					auditDetails = LayoutUtil.createAuditObject("addCustomTab", rb.getString("ads.audit.dashboard.custom_tab_added"), responseStatus, "ADDED_CUSTOM_TAB");
				} else {
					LayoutAdapter layoutAdapter = (LayoutAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL_CLASS");
					// Template branch: DASHBOARD_ID is required, since Long.valueOf(null) throws.
					// The adapter decides whether a tab-to-template mapping is stored, and the
					// returned id becomes the reply.
					tabId = String.valueOf(TabsHandler.addTemplateToTab(layoutId, tabName, Long.valueOf(request.getParameter("DASHBOARD_ID")), null, layoutAdapter.isTabVsTemplateMappingNeeded()));
					JSONObject responseStatus = new JSONObject().put("sSTATUS", "ads.technician.label.tab_added");
					auditDetails = LayoutUtil.createAuditObject("addedTab", rb.getString("ads.audit.dashboard.tab_added"), responseStatus, "UPDATE_TAB");
				}
				// Each of the three branches leaves auditDetails set, so one audit call covers
				// add, template add and rename.
				commonAuditInterface.updateAuditDetails("ADD_OR_UPDATE_TAB", request, auditDetails);
				if((responseType!=null) && responseType.equalsIgnoreCase("JSON")){
					// JSON reply: the tab id as a string inside the ResponseBuilder envelope, with
					// status text resolved for the request locale.
					responseBuilder.addKeyPair("TAB_ID", tabId);
					requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
					return null;
				}
				// Plain-text reply: just the tab id, new or existing.
				CommonUtil.setResponseText(response, tabId);
			} else {
				LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
		}
		return null;
	}

	/**
	 * Lists all dashboards from TabsHandler, with labels from the request's bundle, under DATA in
	 * a JSON envelope. No layout id is read.
	 */
	public String getAvailableTabs(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			JSONArray dashboards = TabsHandler.getAllDashboards(rb);
			responseBuilder.addKeyPair("DATA", dashboards);
			
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
		}
		return null;

	}

	/**
	 * Adds a custom tab to the caller's own layout and replies with that tab's details as a raw
	 * JSON array. Web tabs are not accepted here.
	 */
	public String addTab(HttpServletRequest request, HttpServletResponse response) {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			String tabName = request.getParameter("TAB_NAME");
			Long layoutId = Long.valueOf(request.getParameter("LAYOUT_ID"));
			JSONObject audit = new JSONObject();
	
			// layoutId is a boxed Long, so equals compares values; with == two boxed values could
			// be compared by reference.
			if (!layoutId.equals(CustomizationHandler.getLoginUserLayoutId(layoutId))) {
				LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
				return null;
			}
	
			// The id of the new tab, read from the status object that addTab returns, narrows the
			// details query to this tab.
			long tabId = TabsHandler.addTab(layoutId, tabName, audit).getLong("TAB_ID");
			JSONArray tabDetails = TabsHandler.getLayoutTabsDetails(layoutId, tabId, rb);
			CommonUtil.setResponseJSON(response, tabDetails.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
		}
		return null;

	}

	/**
	 * Renames a tab in the caller's layout or in an editable web tab, records an audit entry, and
	 * replies with a JSON envelope carrying a fixed success text.
	 */
	public String updateTab(HttpServletRequest request, HttpServletResponse response) {
		JSONObject auditDetails;
		JSONObject result = new JSONObject();
		try {
			ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			
			if (CommonUtil.isDemo()) {
				// The demo refusal is a JSON string, but it is written through the plain-text
				// helper.
				CommonUtil.setResponseText(response, new JSONObject().put("OPERATION_NOT_ALLOWED_DEMO", true).toString());
				return null;
			}
			
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			// TAB_ID and LAYOUT_ID are both required; a missing or non-numeric value throws, and
			// the catch leaves the response empty.
			long tabId = Long.valueOf(request.getParameter("TAB_ID")).longValue();
			JSONObject audit = new JSONObject();
			Long layoutId = Long.valueOf(request.getParameter("LAYOUT_ID"));
			boolean isWebTab = Boolean.parseBoolean(request.getParameter("IS_WEB_TAB")) && WebTabHandler.hasEditAccess(layoutId);

			if (layoutId.equals(CustomizationHandler.getLoginUserLayoutId(layoutId)) || isWebTab) {
				// The name arrives URI-encoded and is decoded only after the access check.
				String tabName = StringUtil.decodeURIComponent(request.getParameter("TAB_NAME"));
				JSONObject responseStatus = TabsHandler.updateTab(layoutId, tabId, tabName, audit);
				
				auditDetails = LayoutUtil.createAuditObject("tabNameUpdated", rb.getString("ads.audit.dashboard.tab_name_updated"), responseStatus, "TAB_NAME_UPDATED");
				commonAuditInterface.updateAuditDetails("TAB_NAME_UPDATED", request, auditDetails);
				
				// setCustomResponse supplies the body, so the envelope carries this sSTATUS
				// instead of the tab data.
				result.put("sSTATUS", "Updated successfully");
				responseBuilder.setCustomResponse(result);
				requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
			} else {
				LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
		}
		return null;
	}

	/**
	 * Renames a widget container. Only the caller's own layout passes, and the name is stored
	 * exactly as it was sent.
	 */
	public String changeContainerName(HttpServletRequest request, HttpServletResponse response) {
		try {

			String conId = request.getParameter("CONTAINER_ID");
			String conName = request.getParameter("CONTAINER_NAME");
	
			long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
	
			if (layoutId != loginLayoutId) {
				LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
				return null;
			}
	
			// CONTAINER_ID is parsed only after the check, so a bad container id on another user's
			// layout still gets HACKING_ATTEMPT.
			WidgetsHandler.editContainerName(layoutId, Long.parseLong(conId), conName);
			CommonUtil.setResponseText(response, "CONTAINER_RENAMED");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
		}
		return null;
	}

	/**
	 * Replies with a container's display name as plain text; no layout check is made.
	 */
	public String getWidgetName(HttpServletRequest request, HttpServletResponse response) {
		try {
			
			 ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
			
			String conId = request.getParameter("CONTAINER_ID");
			String conName = WidgetsHandler.getContainerDetails(Long.parseLong(conId), "CONTAINER_NAME");
			
			// Boolean.parseBoolean gives false for null or any text other than "true" (ignoring
			// case), so such containers return the stored name unchanged.
			boolean isTranslationNeeded = Boolean .parseBoolean(WidgetsHandler.getContainerDetails(Long.parseLong(conId), "IS_TRANSLATION_NEEDED"));
			
			// When translation is flagged, the stored name is a resource key and is replaced by
			// its text in the request's bundle.
			conName = isTranslationNeeded ? i18n.getString(conName):conName; 
			CommonUtil.setResponseText(response, conName);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
		}
		return null;
	}

	/**
	 * Replies with a tab's name as plain text, translated through the request's bundle when the
	 * tab's IS_TRANSLATION_NEEDED detail parses as true.
	 */
	public String getTabName(HttpServletRequest request, HttpServletResponse response) {
		try {
			
			 ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
			
			String tabId = request.getParameter("TAB_ID");
			String tabName = TabsHandler.getTabDetails(Long.parseLong(tabId), "TAB_NAME");
			boolean isTranslationNeeded = Boolean.parseBoolean(TabsHandler.getTabDetails(Long.parseLong(tabId), "IS_TRANSLATION_NEEDED"));
			if(isTranslationNeeded){
				CommonUtil.setResponseText(response, i18n.getString(tabName));
			}else{
				CommonUtil.setResponseText(response, tabName);
			}
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
		}
		return null;

	}

	/**
	 * Ignores the request and always writes an empty JSON array as text.
	 */
	public String getComponentsList(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONArray componentsList = new JSONArray();
			CommonUtil.setResponseText(response, componentsList.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
		}
		return null;

	}
	
	/**
	 * Deletes a tab, replies with the layout's tab details under DATA, then records an audit
	 * entry.
	 */
	public String removeTab(HttpServletRequest request, HttpServletResponse response) {
		JSONObject auditDetails = new JSONObject();
		JSONObject status = new JSONObject();
		try {
			ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			
			if (CommonUtil.isDemo()) {
				CommonUtil.setResponseText(response, new JSONObject().put("OPERATION_NOT_ALLOWED_DEMO", true).toString());
				return null;
			}
			
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			long tabId = Long.parseLong(request.getParameter("TAB_ID"));
			long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
			
			// The web-tab flag has effect only when hasEditAccess also returns true for the posted
			// layout.
			boolean isWebTab = Boolean.parseBoolean(request.getParameter("IS_WEB_TAB")) && WebTabHandler.hasEditAccess(layoutId);
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
	
			if ((layoutId == loginLayoutId) || isWebTab) {
				TabsHandler.removeTab(layoutId,tabId);
				// Read after the removal, so the reply reflects the tab set without the deleted
				// tab; the tab id argument is null here.
				JSONArray tabDetails = TabsHandler.getLayoutTabsDetails(layoutId, null, rb);
				responseBuilder.addKeyPair("DATA", tabDetails);
				// The response is written before the audit call, so a failing audit is only logged
				// and does not change what the client received.
				requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
				status.put("sSTATUS", "ads.technician.label.removed_tab");
				auditDetails = LayoutUtil.createAuditObject("removeTab", rb.getString("ads.audit.dashboard.tab_removed"), status, "REMOVE_TAB");
				commonAuditInterface.updateAuditDetails("REMOVE_TAB", request, auditDetails);
			} else {
				LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
			status.put("eSTATUS", "ads.technician.label.error_in_remove_tab");
		}
		return null;
	}

	/**
	 * Adds a widget component to the left or right area of a tab, or updates an existing one, and
	 * replies with the container id. Comma-separated duration lists are collected into one JSON
	 * object for the handler.
	 */
	public String addOrUpdateComponent(HttpServletRequest request, HttpServletResponse response) {
		try {
			
			String layoutId = request.getParameter("LAYOUT_ID");
			String conName = request.getParameter("CONTAINER_NAME");
			String tabId = request.getParameter("TAB_ID");
			String comId = request.getParameter("COMPONENT_ID");
			String conSize = request.getParameter("CONTAINER_SIZE");
			String pHolder = request.getParameter("PLACEHOLDER");
			// Multiple Durations
	
			String validDurations = request.getParameter("DURATIONS");
			String invalidDurations = request.getParameter("DURATIONS_INVALID");
			
			// isUpdate must be sent; when it is missing, the comparison below throws and the call
			// ends in the generic catch with no body.
			String isUpdate = request.getParameter("isUpdate");
			String[] compDurationsValid = null;
			String[] compDurationsInvalid = null;
			JSONObject durations = new JSONObject();
	
			// LAYOUT_ID is required; parsing null throws before the ownership check.
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId));
	
			if (Long.parseLong(layoutId) != loginLayoutId) {
				LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
				return null;
			}
			// Splits without trimming or removing empty items: DURATIONS="7,30" gives
			// VALID=["7","30"], and "7,,30" gives ["7","","30"].
			if (validDurations != null) {
				compDurationsValid = validDurations.split(",");
				durations.put("VALID", compDurationsValid);
			}
			if (invalidDurations != null) {
				compDurationsInvalid = invalidDurations.split(",");
				durations.put("INVALID", compDurationsInvalid);
			}
	
			// Each of the three branches below replaces -1 with a real container id.
			long cId = -1;
			JSONObject result = new JSONObject();
			/*
			 * If the update flag is 'true' update the widget details
			 */
			if (isUpdate.equalsIgnoreCase("true")) {
				// Update path: the container id comes from the request, and only the durations are
				// passed on. There is no PLACEHOLDER key in the reply.
				cId = Long.parseLong(request.getParameter("CONTAINER_ID"));
				WidgetOptions.setDurations(durations);
			} else if (pHolder.equals("1")) {
	
				// PLACEHOLDER="1" puts the component on the left. loginLayoutId equals layoutId
				// here because the check above returned early otherwise.
				cId = WidgetsHandler.addComponent(loginLayoutId, Long.parseLong(tabId), Long.parseLong(comId), Long.parseLong(conSize), durations);
				result.put("PLACEHOLDER", "LHS");
			} else {
				// Any other PLACEHOLDER value, including absent, ends here. A null pHolder throws
				// in the equals call above, so an absent value never reaches this line.
				cId = WidgetsHandler.addComponentToRHS(Long.parseLong(layoutId), Long.parseLong(comId), Long.parseLong(conSize));
				result.put("PLACEHOLDER", "RHS");
			}
			result.put("CONTAINER_ID", cId);
	
			// Runs after every path, so a new or updated container always takes the posted
			// CONTAINER_NAME.
			WidgetsHandler.editContainerName(Long.parseLong(layoutId), cId, conName);
	
			CommonUtil.setResponseJSON(response, result.toString());
		} catch (BaseStatusCode e) {
			try {
				// Only original status code 10000 produces a reply (WIDGET_LIMIT_EXCEEDED); other
				// codes are only logged.
				if(e.getOrgStatusCode() == 10000L) {
					CommonUtil.setResponseText(response, "WIDGET_LIMIT_EXCEEDED");
				}
			} catch(Exception io) {
				LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", io);
			}
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
		}
		return null;
	}

	
	/**
	 * Updates a placed widget's position, size, colour, graph type and module. Unlike its
	 * neighbours, it always ends with one JSON envelope: status 0 after a completed update, status
	 * 7427 for a refused or failed call.
	 */
	public String updateWidget(HttpServletRequest request, HttpServletResponse response) {
		
		// Created outside the try, so the final write below still has a handler after any failure
		// inside it.
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			
			String layoutId = request.getParameter("LAYOUT_ID");
			
			JSONObject result = new JSONObject();
		
			// Long.valueOf throws on a missing LAYOUT_ID, which lands in the catch and yields
			// status 7427.
			boolean isWebTab = Boolean.parseBoolean(request.getParameter("IS_WEB_TAB")) && WebTabHandler.hasEditAccess(Long.valueOf(layoutId));
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId));

			// Refusal when the layout is neither the caller's own nor an editable web tab. The
			// status is set, and the shared write at the end sends it.
			if (Long.parseLong(layoutId) != loginLayoutId && !isWebTab) {
				LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				responseBuilder.setCustomStatusMsg("ads.common.status.hacking_attempt");
			}else{
					LayoutAdapter customLayoutAdapter = (LayoutAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL_CLASS");
					String containerName = StringUtil.decodeURIComponent(request.getParameter("CONTAINER_NAME"));
					JSONObject updateWidgetParams = new JSONObject();
					updateWidgetParams.put("LAYOUT_ID", layoutId);
					updateWidgetParams.put("TAB_ID", request.getParameter("TAB_ID"));
					updateWidgetParams.put("CONTAINER_NAME", containerName);
					updateWidgetParams.put("X_COORDINATE", request.getParameter("X_COORDINATE"));
					updateWidgetParams.put("Y_COORDINATE", request.getParameter("Y_COORDINATE"));
					updateWidgetParams.put("COMPONENT_ID", request.getParameter("COMPONENT_ID"));
					updateWidgetParams.put("HEIGHT", request.getParameter("HEIGHT"));
					updateWidgetParams.put("WIDTH", request.getParameter("WIDTH"));
					updateWidgetParams.put("COLOR", request.getParameter("COLOR"));
					// The adapter picks the graph type from the component and the requested type,
					// so a missing GRAPH_TYPE can still get a value.
					updateWidgetParams.put("GRAPH_TYPE", customLayoutAdapter.getDefaultGraphType(request.getParameter("COMPONENT_ID"), request.getParameter("GRAPH_TYPE")));
					updateWidgetParams.put("PLACEHOLDER", request.getParameter("PLACEHOLDER"));
					updateWidgetParams.put("MODULE_ID", request.getParameter("MODULE_ID"));
					updateWidgetParams.put("WIDGET_TYPE", request.getParameter("WIDGET_TYPE"));

					String moduleName = request.getParameter("MODULE_NAME");
					

					// A MODULE_NAME overrides any MODULE_ID sent by the client, through
					// WidgetOptions' name-to-id lookup.
					if (moduleName != null) {
						updateWidgetParams.put("MODULE_ID", WidgetOptions.getModuleId(moduleName));
					}
					// Parsed after the other values are collected; a missing CONTAINER_ID throws
					// here, before updateComponent runs.
					Long containerId = Long.parseLong(request.getParameter("CONTAINER_ID"));
					updateWidgetParams.put("CONTAINER_ID", containerId);
					
					WidgetsHandler.updateComponent(updateWidgetParams, null);
					
					result.put("CONTAINER_ID", containerId);
					// The same decoded name used in the update parameters is applied again through
					// editContainerName.
					WidgetsHandler.editContainerName(Long.parseLong(layoutId), containerId, containerName);
					responseBuilder.setResponse(result);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while updating widget : ", e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		// Runs after success, refusal or failure. An IOException while writing is only logged.
		try {
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception : ", e);
		}
		return null;
	}

	/**
	 * Adds a new widget container from the posted position, size, colour and module values, and
	 * replies with its id in a JSON envelope.
	 */
	public String addContainer(HttpServletRequest request, HttpServletResponse response) {
				
		try {
			ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			String layoutId = request.getParameter("LAYOUT_ID");

			
			// Boolean.valueOf returns a boxed value that && unboxes. hasEditAccess runs only when
			// IS_WEB_TAB is "true".
			Boolean isWebTab = Boolean.valueOf(request.getParameter("IS_WEB_TAB")) && WebTabHandler.hasEditAccess(Long.valueOf(layoutId));
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId));
	
			if (Long.parseLong(layoutId) != loginLayoutId && !isWebTab) {
				LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
				return null;
			}
			
			LayoutAdapter customLayoutAdapter = (LayoutAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL_CLASS");
			JSONObject addWidgetParams = new JSONObject();
			addWidgetParams.put("LAYOUT_ID", layoutId);
			addWidgetParams.put("TAB_ID", request.getParameter("TAB_ID"));
			addWidgetParams.put("CONTAINER_NAME", StringUtil.decodeURIComponent(request.getParameter("CONTAINER_NAME")));
			addWidgetParams.put("X_COORDINATE", request.getParameter("X_COORDINATE"));
			addWidgetParams.put("Y_COORDINATE", request.getParameter("Y_COORDINATE"));
			addWidgetParams.put("COMPONENT_ID", request.getParameter("COMPONENT_ID"));
			addWidgetParams.put("HEIGHT", request.getParameter("HEIGHT"));
			addWidgetParams.put("WIDTH", request.getParameter("WIDTH"));
			addWidgetParams.put("COLOR", request.getParameter("COLOR"));
			addWidgetParams.put("GRAPH_TYPE", customLayoutAdapter.getDefaultGraphType(request.getParameter("COMPONENT_ID"), request.getParameter("GRAPH_TYPE")));
			addWidgetParams.put("PLACEHOLDER", request.getParameter("PLACEHOLDER"));
			addWidgetParams.put("MODULE_ID", request.getParameter("MODULE_ID"));
			// WIDGET_UID is optional and is forwarded only when sent.
			String widgetUid = request.getParameter("WIDGET_UID");
			if (widgetUid != null) {
				addWidgetParams.put("WIDGET_UID", widgetUid);
			}
			String moduleName = request.getParameter("MODULE_NAME");
			

			// As in updateWidget, a module name takes priority over a raw MODULE_ID.
			if (moduleName != null) {
				addWidgetParams.put("MODULE_ID", WidgetOptions.getModuleId(moduleName));
			}
			
			Long containerId = WidgetsHandler.addContainer(addWidgetParams);
			
			JSONObject result = new JSONObject();
			result.put("CONTAINER_ID", containerId);
			responseBuilder.setCustomResponse(result);
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		} catch (BaseStatusCode e) {
			try {
				CommonUtil.setResponseJSON(response, new JSONObject().put("STATUS_CODE", e.getOrgStatusCode()).put("STATUS_MSG", e.getDisplayText()).toString());
			} catch(Exception io) {
				LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", io);
			}
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
		}
		return null;
		
	}


	
	/**
	 * Removes a widget container, records the outcome as an audit entry, and replies with the
	 * container id.
	 */
	public String removeComponent(HttpServletRequest request, HttpServletResponse response) {
		try {
			
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			
			if (CommonUtil.isDemo()) {
				CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
				return null;
			}
	
	
			String layoutId = request.getParameter("LAYOUT_ID");
			String tabId = request.getParameter("TAB_ID");
			String containerId = request.getParameter("CONTAINER_ID");
			boolean isWebTab = Boolean.valueOf(request.getParameter("IS_WEB_TAB")) && WebTabHandler.hasEditAccess(Long.valueOf(layoutId));
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId));
	
			// Accepted for the caller's own layout or an editable web tab; otherwise
			// HACKING_ATTEMPT.
			if (Long.parseLong(layoutId) == loginLayoutId || isWebTab) {
				boolean status = false;
				// The presence of TAB_ID decides the call: with a tab, the tab id and false are
				// passed; without one, null and true are passed.
				if (tabId != null) {
					status = WidgetsHandler.removeComponent(Long.valueOf(Long.parseLong(layoutId)), 
							Long.valueOf(Long.parseLong(tabId)), Long.valueOf(Long.parseLong(containerId)), false);
				} else {
					status = WidgetsHandler.removeComponent(Long.valueOf(Long.parseLong(layoutId)), null, Long.valueOf(Long.parseLong(containerId)), true);
				}
				
				JSONObject responseStatus = new JSONObject();
				// The boolean result chooses only the audit text; the client gets the same reply
				// either way.
				if (status) {
					responseStatus.put("sSTATUS", "ads.technician.label.component_removed");
				} else {
					responseStatus.put("sSTATUS", "ads.technician.label.component_removal_failed");
				}
				JSONObject auditDetails = LayoutUtil.createAuditObject("componentRemoved",
						rb.getString("ads.audit.dashboard.compoent_removed"), responseStatus,"COMPONENT_REMOVED");
				commonAuditInterface.updateAuditDetails("COMPONENT_REMOVED", request, auditDetails);
				// The container id is echoed as plain text even when removal reported false.
				CommonUtil.setResponseText(response, containerId);
			} else {
				LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
		}
		return null;
	}

	/**
	 * Saves a new tab order for a layout. The caller's own layout, an editable web tab, or an
	 * authorized compliance layout is accepted.
	 */
	public String setTabsOrder(HttpServletRequest request, HttpServletResponse response) {
		try {
			if (CommonUtil.isDemo()) {
				CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
				return null;
			}
	
			// The order is parsed before any check, so malformed JSON throws and nothing is
			// written.
			JSONArray tabDetails = new JSONArray(request.getParameter("order"));
			long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
			boolean isWebTab = Boolean.parseBoolean(request.getParameter("IS_WEB_TAB")) && WebTabHandler.hasEditAccess(layoutId);
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
			JSONObject object = new JSONObject();
			// Wraps the layout id as {"REQUIRED_DATA":{"LAYOUT_ID":id}}, the shape passed to
			// ComplianceHandler below.
			JSONObject requiredData = new JSONObject();
			requiredData.put("LAYOUT_ID", layoutId);
			object.put("REQUIRED_DATA", requiredData);
			// ComplianceHandler is consulted only when LayoutUtil marks the layout id as coming
			// from a compliance request; the current user must then be authorized for
			// UPDATE_COMPLIANCE.
			boolean isComplianceAuthorized = LayoutUtil.isLayoutIdFromComplianceRequest(String.valueOf(layoutId)) 
												&& ComplianceHandler.isOperationAuthorized(object, "UPDATE_COMPLIANCE", null , UserHandler.getUserId());
			if (isComplianceAuthorized || layoutId == loginLayoutId || isWebTab) {
				// The posted array goes to TabsHandler as it was sent.
				TabsHandler.setTabsPriority(layoutId, tabDetails);
				CommonUtil.setResponseText(response, "TABS_ORDER_UPDATED");
			} else {
				LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
		}
		return null;
	}
	
	/**
	 * Saves container sizes and order within one tab. IS_LHS tells the handler which area the
	 * order belongs to, and an absent flag means false.
	 */
	public String setComponentsOrder(HttpServletRequest request, HttpServletResponse response) {
		try {
			if (CommonUtil.isDemo()) {
				CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
				return null;
			}
			JSONArray containerDetails = new JSONArray(request.getParameter("order"));
			long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
			long tabId = Long.parseLong(request.getParameter("TAB_ID"));
			boolean isLHS = Boolean.parseBoolean(request.getParameter("IS_LHS"));
			boolean isWebtab = Boolean.parseBoolean(request.getParameter("IS_WEB_TAB")) && WebTabHandler.hasEditAccess(layoutId);
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
			// No compliance path here: only the caller's own layout or an editable web tab.
			if (layoutId == loginLayoutId || isWebtab) {
				WidgetsHandler.setContainersSizeAndOrder(layoutId, tabId, containerDetails, isLHS);
				CommonUtil.setResponseText(response, "CONTAINERS_ORDER_UPDATED");
			} else {
				LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
		}
		return null;
	}

	/**
	 * Reports empty tabs without any ownership check. With TAB_ID it writes "true" or "false" for
	 * that tab; without it, it writes the JSON from getEmptyTabs for the layout.
	 */
	public String getEmptyTabs(HttpServletRequest request, HttpServletResponse response) {
		try {
			// Parsed before the branch, so even the single-tab query needs a numeric LAYOUT_ID.
			long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
			if (request.getParameter("TAB_ID") != null) {
				long tabId = Long.parseLong(request.getParameter("TAB_ID"));
				boolean isEmpty = TabsHandler.isEmptyTab(tabId);
				CommonUtil.setResponseText(response, String.valueOf(isEmpty));
			} else {
				JSONObject tabs = TabsHandler.getEmptyTabs(layoutId);
				CommonUtil.setResponseText(response, tabs.toString());
			}
	
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
		}
		return null;

	}

	/**
	 * Lists unused sub-modules per module for the three placeholder kinds, as
	 * {"LEFT":{mid:...},"RIGHT":{...},"COMMON":{...}}.
	 */
	public String getWidgets(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject modules = WidgetOptions.getModules();
			Iterator itr = modules.keys();
			JSONObject subModulesLeft = new JSONObject();
			JSONObject subModulesRight = new JSONObject();
			JSONObject subModulesCommon = new JSONObject();
			JSONObject unusedModules = new JSONObject();
			Long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
			
			while (itr.hasNext()) {
				// Module keys must be numeric strings, because each is parsed as a long for the
				// lookups: keys "4" and "9" give LEFT {"4":...,"9":...}.
				String mid = (String) itr.next();
				subModulesLeft.put(mid,
						WidgetOptions.getUnusedSubModules(Long.parseLong(mid),layoutId, 1L)); // Left
																									// Placeholder
				subModulesRight.put(mid, WidgetOptions.getUnusedSubModules(Long.parseLong(mid),layoutId, 2L));// Right
																								// Placeholder
				subModulesCommon.put(mid, WidgetOptions.getUnusedSubModules(Long.parseLong(mid),layoutId, 3L));// Common
			}
			// The three maps share the same module keys, since each loop pass fills all three.
			unusedModules.put("LEFT", subModulesLeft);
			unusedModules.put("RIGHT", subModulesRight);
			unusedModules.put("COMMON", subModulesCommon);
	
			CommonUtil.setResponseJSON(response, unusedModules.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
		}
		return null;

	}

	// Gets the components list from the corresponding
	// module ( or dashlet name )
		public String getAvailableWidgets(HttpServletRequest request,	HttpServletResponse response) {
			
			// Input comes either from a JSON "request" parameter or from separate TAB_ID and
			// SUB_MODULES parameters. The reply maps each sub-module name to module id and
			// component list, and adds MODULES.
			try {
		
				// When "request" is present, TAB_ID and SUB_MODULES are read only from it.
				JSONObject requestParams = request.getParameter("request") != null ? new JSONObject(request.getParameter("request")) : null;
				ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
				requestHandler.setContentType(ResponseType.APPLICATIONJSON);
				ResponseBuilder responseBuilder = new ResponseBuilder();
				JSONArray modules = null;
				Long tabId = null;
				// For web tabs the adapter supplies the module list, and tabId stays null.
				Boolean isWebTab = Boolean.parseBoolean(request.getParameter("IS_WEB_TAB"));
				LayoutAdapter customLayoutAdapter = (LayoutAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL_CLASS");
				if (isWebTab) {
					modules = customLayoutAdapter.getCustomWidgetModule();
				} else {
					// optLong gives 0 when the JSON has no TAB_ID; the plain-parameter path throws
					// on a missing TAB_ID instead.
					tabId = requestParams != null ? requestParams.optLong("TAB_ID") : Long.parseLong(request.getParameter("TAB_ID"));
					modules = WidgetOptions.getCustomizableModule();
				}
	
				// SUB_MODULES must be a JSON array string, such as ["A","B"]; getString throws
				// when the request JSON lacks it.
				JSONArray requiredSubModules = new JSONArray(requestParams != null ? requestParams.getString("SUB_MODULES") : request.getParameter("SUB_MODULES"));
				
				JSONObject unusedComponents = new JSONObject();
				ADSResourceBundle rb = I18N.getInstance().getBundle(request);
	
				// Module by sub-module: two modules and three sub-modules make six lookups,
				// grouped by sub-module name and then module id.
				for (int i = 0; i < modules.length(); i++) {
					JSONObject module = modules.getJSONObject(i);
					// A direct cast: the MODULE_ID value must be stored as a Long, or a
					// ClassCastException reaches the catch.
					Long moduleId = (Long) module.get("MODULE_ID");
	
					for (int j = 0; j < requiredSubModules.length(); j++) {
						LayoutSubModules layoutSubModule = LayoutSubModules.getModule(requiredSubModules.optString(j, null));
						// Reuses the object built for this sub-module by an earlier module pass,
						// so results from all modules collect under one key.
						JSONObject temp = unusedComponents.optJSONObject(layoutSubModule.name());
						if (temp == null) {
							temp = new JSONObject();
						}
						JSONArray componentList = WidgetOptions.getUnusedComponents(moduleId, tabId, layoutSubModule, rb);
						// The adapter receives the list, the web-tab flag and the module name
						// before the list is stored.
						customLayoutAdapter.filterComponents(componentList,isWebTab, module.optString("NAME"));
						temp.put(moduleId.toString(), componentList);
						unusedComponents.put(layoutSubModule.name(), temp);
					}
				}
				// The module list is added next to the sub-module keys.
				unusedComponents.put("MODULES", modules);
				responseBuilder.setCustomResponse(unusedComponents);
				requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
			}
			return null;
	
		}

		/**
		 * Returns the edit details of one container, labelled through the request's bundle, as a
		 * JSON envelope. CONTAINER_ID is required.
		 */
		public String getWidgetOptions(HttpServletRequest request, HttpServletResponse response) {
			try {
				ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
				requestHandler.setContentType(ResponseType.APPLICATIONJSON);
				ResponseBuilder responseBuilder = new ResponseBuilder();
				ADSResourceBundle rb = I18N.getInstance().getBundle(request);
				responseBuilder.setCustomResponse(WidgetEditHandler.getEditWidgetDetails(Long.valueOf(Long.parseLong(request.getParameter("CONTAINER_ID"))), rb));
				requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
			}
			return null;
		}

		/**
		 * Stores a new refresh interval for the caller's own layout and records the result as an
		 * audit entry. Web tabs are not accepted.
		 */
		public String updateRefreshInterval(HttpServletRequest request, HttpServletResponse response) {
			try {
				
				if (CommonUtil.isDemo()) {
					CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
					return null;
				}
				
				ADSResourceBundle rb = I18N.getInstance().getBundle(request);
				long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
				long refreshInterval = Long.parseLong(request.getParameter("REFRESH_INTERVAL"));
				long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
		
				if (layoutId == loginLayoutId) {
					boolean status = Layout.updateLayoutRefreshInterval(layoutId, refreshInterval);
					JSONObject responseStatus = new JSONObject();
					// The outcome sets sSTATUS or eSTATUS in the audit entry only.
					if (status) {
						responseStatus.put("sSTATUS", "ads.audit.dashboard.refresh_interval_updated_successfully");
					} else {
						responseStatus.put("eSTATUS", "ads.audit.dashboard.refresh_interval_updation_failed");
					}
					JSONObject auditDetails = LayoutUtil.createAuditObject("updateRefreshInterval", rb.getString("ads.audit.dashboard.component_removed"),
							responseStatus, "UPDATE_REFRESH_INTERVAL");
					commonAuditInterface.updateAuditDetails("REFRESH_INTERVAL_UPDATION", request, auditDetails);
					// The reply is the same whether the update reported true or false.
					CommonUtil.setResponseText(response, "REFRESH_INTERVAL_UPDATED");
				} else {
					LOGGER.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
					CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
			}
			return null;
		}
		
		
		/**
		 * Ignores the request and always writes an empty JSON object.
		 */
		public String getQuickLinksList(HttpServletRequest request,	HttpServletResponse response) {
			try {
					
					JSONObject ret = new JSONObject();
					
					CommonUtil.setResponseJSON(response, ret.toString());
			}catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
			}
			return null;
		}
		
		// Reads the widget details from the JSON in the "params" request parameter
		// and returns the RHS container details of the layout
		public String addOrUpdateQuickLinksComponent(HttpServletRequest request, HttpServletResponse response) throws Exception {

			JSONObject ret = new JSONObject();
			// Fetched outside the try, so a failure here propagates through the declared throws
			// clause and no response is written.
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			try {
					// "params" must be JSON with USER_ID, LAYOUT_ID and QUICK_LINK_IDS. getLong
					// and getJSONArray throw when a key is missing, which leads to the eSTATUS
					// reply.
					JSONObject params = new JSONObject(request.getParameter("params"));
					
					Long userId = Long.valueOf(params.getLong("USER_ID"));
					Long layoutId = Long.valueOf(params.getLong("LAYOUT_ID"));
					String name = params.optString("WIDGET_NAME", null);
					JSONArray quickLinks = params.getJSONArray("QUICK_LINK_IDS");
					
						// IS_UPDATE is checked first. When neither flag is true, no status text is
						// added, but RHSDATA is still returned.
						if(params.optBoolean("IS_UPDATE")) {
							ret.put("sSTATUS", rb.getString("admp.home.layout.dashboard.successfully_updated_widget"));
						} else if(params.optBoolean("IS_ADD")) {
							ret.put("sSTATUS", rb.getString("admp.home.layout.dashboard.successfully_added_widget"));
						}
					
					// The reply carries the layout's right-hand container details, built with the
					// request's bundle.
					LayoutBean layout = new LayoutBean();
					ret.put("RHSDATA",layout.getRHSContainerDetails(layoutId, rb));
					
			}catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
				ret.put("eSTATUS", rb.getString("admp.home.layout.dashboard.error_adding_widget"));
			}

			// Written after both success and a caught failure, so the client always gets a JSON
			// object here.
			CommonUtil.setResponseJSON(response, ret.toString());
			return null;
		}
		
		/**
		 * Copies the layout of SRC_USER_ID to DSTN_USER_ID, then replies with the new layout id
		 * and a default tab.
		 */
		public String copyLayout(HttpServletRequest request,	HttpServletResponse response) {
			try {
				
				long srcUserId  = Long.parseLong(request.getParameter("SRC_USER_ID"));
				long dstnUserId  = Long.parseLong(request.getParameter("DSTN_USER_ID"));
				
				long newLayoutId =  CustomizationHandler.copyLayout(srcUserId,dstnUserId);
				
				// The tab with the lowest priority in the new layout is reported as
				// DEFAULT_TAB_ID.
				Long defaultTabId = TabsHandler.getTabIdWithLowestPriority(newLayoutId);
				
				JSONObject newLayoutDetails = new JSONObject();
				newLayoutDetails.put("LAYOUT_ID", newLayoutId);
				newLayoutDetails.put("DEFAULT_TAB_ID", defaultTabId);

				CommonUtil.setResponseJSON(response,newLayoutDetails.toString());
		
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured at LayoutCustomizationAPI : ", e);
			}
			return null;
		}

}
