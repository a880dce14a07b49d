/*
 * Serves the dashboard layout customization requests (layouts, tabs, widget containers, ordering,
 * refresh interval and widget catalogues) through one shared instance from getInstance. Each
 * handler reads servlet request parameters, and most write handlers first compare the supplied
 * LAYOUT_ID with CustomizationHandler.getLoginUserLayoutId, answering HACKING_ATTEMPT on a
 * mismatch. Work is then delegated to CustomizationHandler, TabsHandler, WidgetsHandler or
 * WidgetOptions, and the outcome is written into the response, mostly through CommonUtil. The
 * handlers return null, so the response body is the only result. Exceptions are logged to the
 * shared logger; most handlers swallow them, although addOrUpdateQuickLinksComponent can throw.
 */
package com.calvodex.ads.fw.common.layout;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.common.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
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

/*
 * The layout id sent as a param is validated against the logged-in user's layout
 * to avoid hacking attempts
 */
public class LayoutCustomizationAPI {

	/**
	 * Shared by every handler; caught exceptions are logged here at SEVERE and ownership
	 * mismatches at WARNING.
	 */
	private static Logger out = Logger.getLogger("ADSLayoutLogger");
	/**
	 * Declared volatile so that double-checked locking in getInstance publishes a fully
	 * constructed object to other threads.
	 */
	private static volatile LayoutCustomizationAPI instance = null;

	
	/**
	 * Singleton class - Returns instance of the class
	 * @return Instance of LayoutCustomizationAPI
	 */
	public static LayoutCustomizationAPI getInstance() {
		// The unsynchronized check skips locking once the instance exists; the second check inside
		// the lock stops two racing threads from both constructing one.
		if (instance == null) {	
			synchronized (LayoutCustomizationAPI.class) {
			      if (instance == null) {
			    	  instance = new LayoutCustomizationAPI();
			      }
			}
		}
	    return instance;
	}
	
	
	/**
	 * Add or Update view
	 * @param LAYOUT_ID
	 * @param LAYOUT_NAME
	 * @return 
	 */
	public String addOrUpdateView(HttpServletRequest request, HttpServletResponse response) {
		// A non-numeric LAYOUT_ID throws NumberFormatException, which the catch below only logs,
		// so no response text is written in that case.
		try {
			String layoutId = request.getParameter("LAYOUT_ID");
			String layoutName = request.getParameter("LAYOUT_NAME");
			String layoutDesc = request.getParameter("LAYOUT_DESC");
			// When LAYOUT_ID is absent the short-circuit skips the ownership check and a new
			// layout is added with a null id. Otherwise the id must match, e.g. LAYOUT_ID=5 with
			// login layout 5 updates, while login layout 7 answers HACKING_ATTEMPT.
			if(layoutId == null || Long.parseLong(layoutId) == CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId))) {
				if(layoutId != null) {
					CustomizationHandler.addOrUpdateLayout(layoutName, layoutDesc, Long.parseLong(layoutId));
				} else {
					CustomizationHandler.addOrUpdateLayout(layoutName, layoutDesc, null);
				}
				CommonUtil.setResponseText(response, "LAYOUT_UDPATED");
			} else {
				out.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "", e);
		}
		return null;
	}

	
	/**
	 * Add or update tab to layout
	 * @param LAYOUT_ID
	 * @param TAB_NAME
	 * @param TAB_ID(optional)
	 * @param IS_CUSTOM(optional)
	 * @return
	 */
	public String addOrUpdateTab(HttpServletRequest request,HttpServletResponse response) {
		try {
			// RESPONSE_TYPE only selects the output format: JSON when it equals "json" in any
			// case, plain text otherwise, for both the demo refusal and the tab id.
			String responseType = request.getParameter("RESPONSE_TYPE");
			// Demo mode refuses before any parameter is parsed, so nothing is written to storage.
			if(CommonUtil.isDemo()) {
				if(responseType != null && responseType.equalsIgnoreCase("JSON")){
					response.getWriter().write(new JSONObject().put("OPERATION_NOT_ALLOWED_DEMO", true).toString());
					return null;
				}
				CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
				return null;
			}
			String tabId = request.getParameter("TAB_ID");
			String tabName = StringUtil.decodeURIComponent(request.getParameter("TAB_NAME"));
			// A missing or non-numeric LAYOUT_ID throws here and ends the request in the catch
			// block with no response text.
			long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
			if(layoutId == loginLayoutId) {
				// IS_CUSTOM defaults to "true". Boolean.parseBoolean accepts only "true" in any
				// case, so any other value, e.g. "yes", takes the template path below.
				String isCustomTab = request.getParameter("IS_CUSTOM");
				if(isCustomTab == null) {
					isCustomTab = "true";
				}
				// A supplied TAB_ID renames that tab with the URI-decoded name; without it a new
				// tab is created and its generated id replaces tabId.
				if(tabId != null) {
					TabsHandler.updateTab(layoutId, Long.parseLong(tabId), tabName);
				} else {
					if(Boolean.parseBoolean(isCustomTab)){
						tabId = String.valueOf(TabsHandler.addTab(layoutId, tabName));
					} else {
						// The template path takes the adapter configured under
						// LAYOUT_ADAPTER_IMPL_CLASS and needs a numeric DASHBOARD_ID; Long.valueOf
						// throws if that parameter is missing.
						LayoutAdapter layoutAdapter = (LayoutAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL_CLASS");
						tabId = String.valueOf(TabsHandler.addTemplateToTab(layoutId, tabName, Long.valueOf(request.getParameter("DASHBOARD_ID")), null, layoutAdapter.isTabVsTemplateMappingNeeded()));
					}
				}
				// The JSON branch sets the content type itself and writes the id as a string, e.g.
				// {"TAB_ID":"12"}; the text branch writes just "12".
				if(responseType != null && responseType.equalsIgnoreCase("JSON")) {
					response.setContentType("application/json");
					response.getWriter().write(new JSONObject().put("TAB_ID", tabId).toString());
					return null;
				} else {
					CommonUtil.setResponseText(response, tabId);
				}
			} else {
				out.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "", e);
		}
		return null;
	}

	
	/**
	 * Get all available dashboards
	 * @return
	 */
	public String getAvailableTabs(HttpServletRequest request, HttpServletResponse response) {
		try {
			// The bundle comes from the request, so the dashboard list is built in the caller's
			// language. No layout parameter is read and no ownership check is made.
			ADSResourceBundle rb=I18N.getInstance().getBundle(request);
			JSONArray dashboards = TabsHandler.getAllDashboards(rb);
			CommonUtil.setResponseJSON(response, dashboards.toString());
		} catch (Exception e) {
			out.log(Level.SEVERE, "", e);
		}
		return null;
	}

	
	/**
	 * Add tab to layout
	 * @param LAYOUT_ID
	 * @param TAB_NAME
	 * @return
	 */
	public String addTab(HttpServletRequest request, HttpServletResponse response) {
		try {
			ADSResourceBundle rb=I18N.getInstance().getBundle(request);
			String tabName = request.getParameter("TAB_NAME");
			// layoutId is boxed, so the match uses equals, which compares values with the
			// autoboxed login layout id.
			Long layoutId = Long.valueOf(request.getParameter("LAYOUT_ID"));
			if(layoutId.equals(CustomizationHandler.getLoginUserLayoutId(layoutId))) {
				long tabId = TabsHandler.addTab(layoutId, tabName);
				// Only the newly created tab's id is passed, and the JSON array it returns becomes
				// the response body.
				JSONArray tabDetails = TabsHandler.getLayoutTabsDetails(layoutId, tabId, rb);
				CommonUtil.setResponseJSON(response, tabDetails.toString());
			} else {
				out.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "", e);
		}
		return null;
	}
	
	
	/**
	 * Update tab
	 * @param LAYOUT_ID
	 * @param TAB_ID
	 * @param TAB_NAME
	 * @return
	 */
	public String updateTab(HttpServletRequest request,HttpServletResponse response) {
		// The demo refusal is a JSON string written with setResponseText, unlike the JSON-or-text
		// choice in addOrUpdateTab.
		JSONObject result = new JSONObject();
		try {
			if(CommonUtil.isDemo()) {
				CommonUtil.setResponseText(response, new JSONObject().put("OPERATION_NOT_ALLOWED_DEMO", true).toString());
				return null;
			}
			long tabId = Long.valueOf(request.getParameter("TAB_ID"));
			Long layoutId = Long.valueOf(request.getParameter("LAYOUT_ID"));
			if(layoutId.equals(CustomizationHandler.getLoginUserLayoutId(layoutId))) {
				// The name is URI-decoded only after the ownership check passes; a fixed JSON
				// status message confirms the update.
				String tabName = StringUtil.decodeURIComponent(request.getParameter("TAB_NAME"));
				TabsHandler.updateTab(layoutId, tabId, tabName);
				result.put("sStatus", "Updated successfully");
				CommonUtil.setResponseJSON(response, result.toString());
			} else {
				out.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
			}	
		} catch (Exception e) {
			out.log(Level.SEVERE, "", e);
		}
		return null;
	}	
	
	
	/**
	 * Change container name
	 * @param CONTAINER_ID
	 * @param CONTAINER_NAME
	 * @param LAYOUT_ID
	 * @return
	 */
	public String changeContainerName(HttpServletRequest request, HttpServletResponse response) {
		try{
			// CONTAINER_NAME is passed on as received, without the URI decoding that updateWidget
			// and addContainer apply.
			String conId = request.getParameter("CONTAINER_ID");
			String conName = request.getParameter("CONTAINER_NAME");
			long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
			if(layoutId == loginLayoutId) {
				WidgetsHandler.editContainerName(layoutId,Long.parseLong(conId),conName);
				CommonUtil.setResponseText(response, "CONTAINER_RENAMED");
			} else {
				out.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "", e);
		}
		return null;
	}

	
	/**
	 * Get widget name
	 * @param CONTAINER_ID
	 * @return
	 */
	public String getWidgetName(HttpServletRequest request,HttpServletResponse response){
		try{
			// The container is looked up twice, once for its name and once for its flag. Only
			// "true" (any case) in IS_TRANSLATION_NEEDED makes the stored name serve as a bundle
			// key. No layout ownership check is made.
			ADSResourceBundle i18n=I18N.getInstance().getBundle(request);
			String conId = request.getParameter("CONTAINER_ID");
			String conName = WidgetsHandler.getContainerDetails(Long.parseLong(conId),"CONTAINER_NAME");
			boolean isTranslationNeeded = Boolean.parseBoolean(WidgetsHandler.getContainerDetails(Long.parseLong(conId),"IS_TRANSLATION_NEEDED"));
			conName = isTranslationNeeded ? i18n.getString(conName) : conName;
			CommonUtil.setResponseText(response, conName);	
		} catch (Exception e) {
			out.log(Level.SEVERE, "", e);
		}
		return null;
	}	

	
/**
	 * Get tab name
	 * @param TAB_ID
	 * @return
	 */
	public String getTabName(HttpServletRequest request,HttpServletResponse response){
		try{
			ADSResourceBundle i18n=I18N.getInstance().getBundle(request);
			String tabId = request.getParameter("TAB_ID");
			// Tab names follow the same rule as containers: the stored name is translated through
			// the bundle only when IS_TRANSLATION_NEEDED parses as true.
			String tabName = TabsHandler.getTabDetails(Long.parseLong(tabId),"TAB_NAME");
			boolean isTranslationNeeded = Boolean.parseBoolean(TabsHandler.getTabDetails(Long.parseLong(tabId), "IS_TRANSLATION_NEEDED"));
			if(isTranslationNeeded){
				CommonUtil.setResponseText(response, i18n.getString(tabName));
			} else {
				CommonUtil.setResponseText(response, tabName);
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "", e);
		}
		return null;
	}	

	
	/**
	 * Get components list
	 * @param No parameters
	 * @return An empty list
	 */
	public String getComponentsList(HttpServletRequest request, HttpServletResponse response) {
		try {
			// The body is the fixed text "[]"; no parameters are read.
			JSONArray componentsList = new JSONArray();
			CommonUtil.setResponseText(response, componentsList.toString());
		} catch (Exception e) {
			out.log(Level.SEVERE, "", e);
		}
		return null;	
	}

	
	/**
	 * Remove tab from layout
	 * @param TAB_ID
	 * @param LAYOUT_ID
	 * @return
	 */
	public String removeTab(HttpServletRequest request, HttpServletResponse response) {
		try {
			// As in updateTab, the demo refusal is a JSON string sent as text.
			if(CommonUtil.isDemo()) {
				CommonUtil.setResponseText(response, new JSONObject().put("OPERATION_NOT_ALLOWED_DEMO", true).toString());
				return null;
			}
			ADSResourceBundle rb=I18N.getInstance().getBundle(request);
			long tabId = Long.parseLong(request.getParameter("TAB_ID"));
			long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
			if(layoutId == loginLayoutId){
				// Removal runs first, and the tab details are then read with a null tab id, so the
				// response reflects the layout after the removal.
				TabsHandler.removeTab(layoutId, tabId);
			    JSONArray tabDetails = TabsHandler.getLayoutTabsDetails(layoutId, null, rb);
				CommonUtil.setResponseJSON(response, tabDetails.toString());
			} else {
				out.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "", e);
		}
		return null;
	}	

	
	/**
	 * Add or update component to layout
	 * @param LAYOUT_ID
	 * @param CONTAINER_NAME
	 * @param TAB_ID
	 * @param PLACEHOLDER
	 * @param COMPONENT_ID
	 * @param CONTAINER_ID
	 * @param CONTAINER_SIZE
	 * @param isUpdate
	 * @return
	 */
	public String addOrUpdateComponent(HttpServletRequest request, HttpServletResponse response) {
		try {
			String layoutId = request.getParameter("LAYOUT_ID");
			String conName = request.getParameter("CONTAINER_NAME");
			String tabId = request.getParameter("TAB_ID");
			String comId = request.getParameter("COMPONENT_ID");
			String conSize = request.getParameter("CONTAINER_SIZE");
			String pHolder = request.getParameter("PLACEHOLDER");
			String validDurations = request.getParameter("DURATIONS");
			String invalidDurations = request.getParameter("DURATIONS_INVALID");
			String isUpdate  = request.getParameter("isUpdate");
			String[] compDurationsValid = null; 
			String[] compDurationsInvalid = null;
			JSONObject durations = new JSONObject();
			// The ownership check runs before any other parameter is used; a missing LAYOUT_ID
			// fails in parseLong and reaches the generic catch.
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId));
			if(Long.parseLong(layoutId) != loginLayoutId) {
				out.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
				return null;
			}

			// Durations are comma-separated lists stored under VALID and INVALID only when their
			// parameters are present; e.g. DURATIONS="7,30" gives ["7","30"] under VALID.
			if(validDurations != null){
				compDurationsValid = validDurations.split(",");
				durations.put("VALID", compDurationsValid);
			}
			if(invalidDurations != null){
				compDurationsInvalid = invalidDurations.split(",");
				durations.put("INVALID", compDurationsInvalid);
			}
			// The initial -1 is replaced on each of the three branches below.
			long cId = -1; 
			JSONObject result = new JSONObject();
 			// Update mode reuses the supplied CONTAINER_ID and only records the durations through
 			// WidgetOptions.setDurations; its result carries no PLACEHOLDER key.
 			if(isUpdate.equalsIgnoreCase("true")) {
 				cId = Long.parseLong(request.getParameter("CONTAINER_ID"));
 				WidgetOptions.setDurations(durations);
			} else if(pHolder.equals("1")){
				cId = WidgetsHandler.addComponent(loginLayoutId, Long.parseLong(tabId), Long.parseLong(comId), Long.parseLong(conSize), durations);
				 result.put("PLACEHOLDER", "LHS");
			} else {
				cId = WidgetsHandler.addComponentToRHS(Long.parseLong(layoutId),Long.parseLong(comId),Long.parseLong(conSize));
				 result.put("PLACEHOLDER", "RHS");
			}
			// The container is renamed after every branch, so new and updated containers both get
			// CONTAINER_NAME.
			result.put("CONTAINER_ID", cId);
			WidgetsHandler.editContainerName(Long.parseLong(layoutId),cId,conName);
			CommonUtil.setResponseJSON(response, result.toString());
		} catch (BaseStatusCode e) {
			 try {
			    if(e.getOrgStatusCode() == 10000L) {
			    	CommonUtil.setResponseText(response, "WIDGET_LIMIT_EXCEEDED");
			    }
			 } catch (Exception io) {
				 out.log(Level.SEVERE, "", io);
			 }	    	
			out.log(Level.SEVERE, "", e);
		} catch (Exception e) {
			out.log(Level.SEVERE, "", e);
		}
		return null;
	}
	
	public String updateWidget(HttpServletRequest request, HttpServletResponse response) {
		// Unlike the CommonUtil handlers, the reply is assembled in a ResponseBuilder and written
		// once after the try, so success, mismatch and failure all produce a JSON response.
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			String layoutId = request.getParameter("LAYOUT_ID");
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId));
			if(Long.parseLong(layoutId) != loginLayoutId) {
				out.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				// Status 7427 with a custom message key reports an ownership mismatch; the catch
				// below sets the same code without the key.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				responseBuilder.setCustomStatusMsg("ads.common.status.hacking_attempt");
			}else {
				// Request values go into the JSON as raw strings; org.json's put drops a key whose
				// value is null, so absent parameters leave their keys out.
				String containerName = StringUtil.decodeURIComponent(request.getParameter("CONTAINER_NAME"));
				JSONObject updateWidgetParams = new JSONObject();
				updateWidgetParams.put("LAYOUT_ID", layoutId);
				updateWidgetParams.put("TAB_ID",request.getParameter("TAB_ID"));
				updateWidgetParams.put("CONTAINER_NAME", containerName);
				updateWidgetParams.put("X_COORDINATE",request.getParameter("X_COORDINATE"));
				updateWidgetParams.put("Y_COORDINATE", request.getParameter("Y_COORDINATE"));
				updateWidgetParams.put("COMPONENT_ID", request.getParameter("COMPONENT_ID"));
				updateWidgetParams.put("HEIGHT", request.getParameter("HEIGHT"));
				updateWidgetParams.put("WIDTH", request.getParameter("WIDTH"));
				updateWidgetParams.put("COLOR", request.getParameter("COLOR"));
				updateWidgetParams.put("GRAPH_TYPE", request.getParameter("GRAPH_TYPE"));
				updateWidgetParams.put("PLACEHOLDER",request.getParameter("PLACEHOLDER"));
				updateWidgetParams.put("MODULE_ID",request.getParameter("MODULE_ID"));
				updateWidgetParams.put("WIDGET_TYPE",request.getParameter("WIDGET_TYPE"));
				String moduleName = request.getParameter("MODULE_NAME");
				// MODULE_NAME, when sent, overrides MODULE_ID with the id WidgetOptions resolves
				// for that name.
				if(moduleName != null){
					updateWidgetParams.put("MODULE_ID",WidgetOptions.getModuleId(moduleName) );
				}
				// CONTAINER_ID must be numeric; otherwise parseLong throws and the catch sets
				// status 7427.
				Long containerId = Long.parseLong(request.getParameter("CONTAINER_ID"));
				updateWidgetParams.put("CONTAINER_ID", containerId);
				WidgetsHandler.updateComponent(updateWidgetParams,null);
				JSONObject result = new JSONObject();
				result.put("CONTAINER_ID", containerId);
				// The decoded name is applied again through editContainerName after
				// updateComponent, matching what addOrUpdateComponent does.
				WidgetsHandler.editContainerName(Long.parseLong(layoutId),containerId,containerName);
				responseBuilder.setResponse(result);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception while updating widget : ", e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		try {
			// The status is turned into a message for the request's locale before writing; an
			// IOException while writing is only logged.
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		} catch (IOException e) {
			out.log(Level.SEVERE, "Exception : ", e);
		}
		return null;
	}
	
	/**
	 * Add container to layout
	 * @param LAYOUT_ID
	 * @param TAB_ID
	 * @param CONTAINER_NAME
	 * @param COMPONENT_ID
	 * @param PLACEHOLDER
	 * @param MODULE_ID / MODULE_NAME
	 * @return
	 */
	public String addContainer(HttpServletRequest request, HttpServletResponse response) {
		try {
			String layoutId = request.getParameter("LAYOUT_ID");
			// A mismatch returns at once with HACKING_ATTEMPT, so the else block runs only for the
			// owner's layout.
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId));
			if(Long.parseLong(layoutId) != loginLayoutId) {
				out.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
				return null;
			}else {
				
				JSONObject addWidgetParams = new JSONObject();
				addWidgetParams.put("LAYOUT_ID", layoutId);
				addWidgetParams.put("TAB_ID",request.getParameter("TAB_ID"));
				// Only the container name is URI-decoded; the other values are copied as received,
				// and absent ones drop out of the JSON.
				addWidgetParams.put("CONTAINER_NAME", StringUtil.decodeURIComponent(request.getParameter("CONTAINER_NAME")));
				addWidgetParams.put("X_COORDINATE",request.getParameter("X_COORDINATE"));
				addWidgetParams.put("Y_COORDINATE", request.getParameter("Y_COORDINATE"));
				addWidgetParams.put("COMPONENT_ID", request.getParameter("COMPONENT_ID"));
				addWidgetParams.put("HEIGHT", request.getParameter("HEIGHT"));
				addWidgetParams.put("WIDTH", request.getParameter("WIDTH"));
				addWidgetParams.put("COLOR", request.getParameter("COLOR"));
				addWidgetParams.put("GRAPH_TYPE", request.getParameter("GRAPH_TYPE"));
				addWidgetParams.put("PLACEHOLDER",request.getParameter("PLACEHOLDER"));
				addWidgetParams.put("MODULE_ID",request.getParameter("MODULE_ID"));
				String moduleName = request.getParameter("MODULE_NAME");
				if(moduleName != null){
					// MODULE_NAME, when present, replaces MODULE_ID with WidgetOptions' id for
					// that name.
					addWidgetParams.put("MODULE_ID",WidgetOptions.getModuleId(moduleName) );
				}
				
				// The id generated by WidgetsHandler.addContainer is sent back as {"CONTAINER_ID":
				// id}.
				Long containerId = WidgetsHandler.addContainer(addWidgetParams);
				JSONObject result = new JSONObject();
				result.put("CONTAINER_ID", containerId);
				CommonUtil.setResponseJSON(response, result.toString());
			}
		} catch (BaseStatusCode e) {
			 try {
			    // Every BaseStatusCode is reported to the client as STATUS_CODE plus its display
			    // text, unlike addOrUpdateComponent, which reports only code 10000.
			    CommonUtil.setResponseJSON(response, new JSONObject().put("STATUS_CODE", e.getOrgStatusCode()).put("STATUS_MSG", e.getDisplayText()).toString());
			 } catch (Exception io) {
				 out.log(Level.SEVERE, "", io);
			 }	    	
			out.log(Level.SEVERE, "", e);
		} catch (Exception e) {
			out.log(Level.SEVERE, "", e);
		}
		return null;
	}
	
	/** 
	 * Remove component from tab
	 * @param LAYOUT_ID
	 * @param CONTAINER_ID
	 * @param TAB_ID
	 * @return
	 */
	public String removeComponent(HttpServletRequest request,HttpServletResponse response) {
		try {
			// This demo refusal is plain text, not JSON.
			if(CommonUtil.isDemo()) {
				CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
				return null;
			}
			String layoutId = request.getParameter("LAYOUT_ID");
			String tabId = request.getParameter("TAB_ID");
			String containerId = request.getParameter("CONTAINER_ID");
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId));
			if(Long.parseLong(layoutId) == loginLayoutId){
				// With TAB_ID the container is removed from that tab with the flag false; without
				// it the tab is null and the flag true. The removed container's id is echoed as
				// text.
				if(tabId != null) {
					WidgetsHandler.removeComponent(Long.valueOf(Long.parseLong(layoutId)), Long.valueOf(Long.parseLong(tabId)), Long.valueOf(Long.parseLong(containerId)), false);
				} else {
					WidgetsHandler.removeComponent(Long.valueOf(Long.parseLong(layoutId)), null, Long.valueOf(Long.parseLong(containerId)), true);
				}
				CommonUtil.setResponseText(response, containerId);
			} else {
				out.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "", e);
		}
		return null;
	}

	
	/**
	 * Change tab order to layout
	 * @param LAYOUT_ID
	 * @param order
	 * @return
	 */
	public String setTabsOrder(HttpServletRequest request,HttpServletResponse response) {
		try {
			if(CommonUtil.isDemo()) {
				CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
				return null;
			}
			// The order array is parsed before the ownership check, so malformed JSON fails here
			// and is only logged; a valid array is passed unchanged to setTabsPriority.
			JSONArray tabDetails = new JSONArray(request.getParameter("order"));
			long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
			if(layoutId == loginLayoutId) {
				TabsHandler.setTabsPriority(layoutId, tabDetails);
				CommonUtil.setResponseText(response, "TABS_ORDER_UPDATED");
			} else {
				out.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "", e);
		}
		return null;
	}
	
	/**
	 * Change container order in a tab
	 * @param LAYOUT_ID
	 * @param TAB_ID
	 * @param order
	 * @param IS_LHS
	 * @return
	 */
	public String setComponentsOrder(HttpServletRequest request,HttpServletResponse response) {
		try {
			if(CommonUtil.isDemo()) {
				CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
				return null;
			}
			JSONArray containerDetails = new JSONArray(request.getParameter("order"));
			long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
			long tabId = Long.parseLong(request.getParameter("TAB_ID"));
			// An absent or non-"true" IS_LHS parses as false.
			boolean isLHS = Boolean.parseBoolean(request.getParameter("IS_LHS"));
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
			if(layoutId == loginLayoutId) {
				WidgetsHandler.setContainersSizeAndOrder(layoutId, tabId, containerDetails, isLHS);
				CommonUtil.setResponseText(response, "CONTAINERS_ORDER_UPDATED");
			} else {
				out.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "", e);
		}
		return null;
	}
	
	/**
	 * Get tabs, without any container added
	 * @param LAYOUT_ID
	 * @param TAB_ID (If tab id is specified , then only it is checked for container and the other tabs are ignored)
	 * @return List of empty tabs with tab name, tab id and indicator JSONObject data={"TAB_ID":"TAB_NAME"}
	 */
	public String getEmptyTabs(HttpServletRequest request,HttpServletResponse response) {
		try {
			// LAYOUT_ID is parsed first, so it is required even when TAB_ID is given, although
			// only the all-tabs branch uses it. No ownership check is made.
			long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
			// With TAB_ID the body is "true" or "false" for that one tab; otherwise it is the JSON
			// object of empty tabs for the layout.
			if(request.getParameter("TAB_ID") != null) {
				long tabId = Long.parseLong(request.getParameter("TAB_ID"));
				boolean isEmpty = TabsHandler.isEmptyTab(tabId);
				CommonUtil.setResponseText(response, String.valueOf(isEmpty));
			} else {
				JSONObject tabs = TabsHandler.getEmptyTabs(layoutId);
				CommonUtil.setResponseText(response, tabs.toString());
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "", e);
		}
		return null;
	}
	
	/**
	 * returns the available customizable modules & widgets of LHS, RHS & common
	 * @param String LAYOUT_ID
	 * @return JSONObject with 3(LEFT, RIGHT & COMMON) JSONObject's - Each JSONObject contains Module's id as keys and the available module's components as values 
	 */
	public String getWidgets(HttpServletRequest request,HttpServletResponse response) {
		try {
			// Each module key is parsed as a long, so keys must be numeric strings. Each module is
			// queried three times, once per placement code. E.g. keys "1" and "4" give
			// {"LEFT":{"1":…,"4":…},"RIGHT":{…},"COMMON":{…}}.
			JSONObject modules=WidgetOptions.getModules();
			Iterator itr=modules.keys();
			JSONObject subModulesLeft=new JSONObject();
			JSONObject subModulesRight=new JSONObject();
			JSONObject subModulesCommon=new JSONObject();
			JSONObject unusedModules=new JSONObject();
			Long layoutId=Long.parseLong(request.getParameter("LAYOUT_ID"));
			while(itr.hasNext()){
				String mid=(String)itr.next();
				// 1 - left, 2 - right, 3 - common
				subModulesLeft.put(mid, WidgetOptions.getUnusedSubModules(Long.parseLong(mid),layoutId,1L));
				subModulesRight.put(mid, WidgetOptions.getUnusedSubModules(Long.parseLong(mid),layoutId,2L));
				subModulesCommon.put(mid, WidgetOptions.getUnusedSubModules(Long.parseLong(mid),layoutId,3L));
			}
			unusedModules.put("LEFT", subModulesLeft);
			unusedModules.put("RIGHT", subModulesRight);
			unusedModules.put("COMMON", subModulesCommon);
			CommonUtil.setResponseJSON(response, unusedModules.toString());
		} catch (Exception e) {
			out.log(Level.SEVERE, "", e);
		}
		return null;		
	}
	
	/**
	 * returns the available widgets of modules.
	 * @param String TAB_ID
	 * @param String SUB_MODULES - should be an array of Strings.
	 * @return JSONObject with sub module names as keys, each holding the unused components keyed by module id.
	 * 			The customizable modules are in the key named MODULES 
	 */
	public String getAvailableWidgets(HttpServletRequest request, HttpServletResponse response){
		try {
			// Each customizable module is paired with each requested sub-module. For modules 1 and
			// 2 and one requested sub-module, the result holds one entry named by that
			// sub-module's name() with keys "1" and "2", plus the MODULES list.
			Long tabId=Long.parseLong(request.getParameter("TAB_ID"));
			JSONArray requiredSubModules= new JSONArray(request.getParameter("SUB_MODULES"));
			JSONArray modules=WidgetOptions.getCustomizableModule();
			JSONObject unusedComponents=new JSONObject();
			ADSResourceBundle rb=I18N.getInstance().getBundle(request);
			for(int i=0;i<modules.length();i++){
				JSONObject module=(JSONObject)modules.getJSONObject(i);
				// The cast requires MODULE_ID to be stored as a Long; any other type throws
				// ClassCastException, which the catch only logs.
				Long moduleId=(Long)module.get("MODULE_ID");
				for(int j=0;j<requiredSubModules.length();j++){
					LayoutSubModules layoutSubModule=LayoutSubModules.getModule(requiredSubModules.optString(j, null));
					// The existing entry is reused, so each later module adds its key to the same
					// sub-module object instead of replacing it.
					JSONObject temp=unusedComponents.optJSONObject(layoutSubModule.name());
					if(temp==null){
						temp=new JSONObject();
					}
					temp.put(moduleId.toString(), WidgetOptions.getUnusedComponents(moduleId,tabId,layoutSubModule,rb));
					unusedComponents.put(layoutSubModule.name(),temp);
				}				
			}
			// The module list is added only after the loop, alongside the per-sub-module entries.
			unusedComponents.put("MODULES",modules);
			CommonUtil.setResponseJSON(response,unusedComponents.toString());
		} catch (Exception e) {
			out.log(Level.SEVERE, "", e);
		}
		return null;
	}
	
	/**
	 * 
	 * @param String CONTAINER_ID
	 * @return JSONObject with different options as keys and appropriate values
	 */
	public String getWidgetOptions(HttpServletRequest request, HttpServletResponse response){
		try{
			ADSResourceBundle rb=I18N.getInstance().getBundle(request);
			// The editable details of the container come from WidgetEditHandler, localized with
			// the request's bundle.
			CommonUtil.setResponseJSON(response, WidgetEditHandler.getEditWidgetDetails(Long.parseLong(request.getParameter("CONTAINER_ID")),rb).toString());
		}catch (Exception e){
			out.log(Level.SEVERE," ",e);
		}
		return null;
	}

	
	/**
	 * 
	 * @param String LAYOUT_ID
	 * @param String REFRESH_INTERVAL
	 * @return null (sends value indicating the result in the response)
	 */
	public String updateRefreshInterval(HttpServletRequest request, HttpServletResponse response) {
		try {
			// Demo mode refuses before parsing, as plain text.
			if(CommonUtil.isDemo()) {
				CommonUtil.setResponseText(response, "OPERATION_NOT_ALLOWED_DEMO");
				return null;
			}
			long layoutId = Long.parseLong(request.getParameter("LAYOUT_ID"));
			long refreshInterval = Long.parseLong(request.getParameter("REFRESH_INTERVAL"));
			long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);
			if(layoutId == loginLayoutId) {
				// Runs only after LAYOUT_ID matches the login layout; a non-numeric
				// REFRESH_INTERVAL fails earlier in parseLong.
				Layout.updateLayoutRefreshInterval(layoutId, refreshInterval);
				CommonUtil.setResponseText(response, "REFRESH_INTERVAL_UPDATED");
			} else {
				out.log(Level.WARNING, "Hacking attempt - Dashboard Layout");
				CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
			}
		}catch(Exception e) {
			out.log(Level.SEVERE," ", e);
		}
		return null;
	}
	
	public String getQuickLinksList(HttpServletRequest request,HttpServletResponse response) {
		// The body is the fixed JSON "{}"; no parameters are read.
		JSONObject ret = new JSONObject();
		try {
			CommonUtil.setResponseJSON(response, ret.toString());			
		}catch (Exception e){
			out.log(Level.SEVERE," ",e);
		}
		return null;		
	}

	/**
	 * The bundle lookup, the error-message lookup in the catch and the final write sit outside any
	 * other handler, so their exceptions propagate to the caller, as the throws clause allows.
	 */
	public String addOrUpdateQuickLinksComponent(HttpServletRequest request,HttpServletResponse response) throws Exception {
		JSONObject ret = new JSONObject();
		ADSResourceBundle rb=I18N.getInstance().getBundle(request);
		Long userId = null;
		try {
			// The request carries one JSON string in "params". USER_ID, LAYOUT_ID and
			// QUICK_LINK_IDS are read with get methods, which throw when a key is missing and send
			// control to the error path.
			JSONObject params= new JSONObject(request.getParameter("params"));
			userId = params.getLong("USER_ID");
			Long layoutId = params.getLong("LAYOUT_ID");
			String widgetName = params.optString("WIDGET_NAME", null);
			JSONArray quickLinkIds = params.getJSONArray("QUICK_LINK_IDS");			
			// optBoolean defaults to false. IS_UPDATE is checked before IS_ADD, and with neither
			// set no sSTATUS is added.
			if(params.optBoolean("IS_UPDATE")){
				ret.put("sSTATUS",rb.getString("admp.home.layout.dashboard.successfully_updated_widget"));
			}else if(params.optBoolean("IS_ADD")){
				ret.put("sSTATUS",rb.getString("admp.home.layout.dashboard.successfully_added_widget"));
			}
			LayoutBean layout = new LayoutBean();
			// The refreshed right-hand container details are returned under RHSDATA so the client
			// can redraw that area.
			ret.put("RHSDATA",layout.getRHSContainerDetails(layoutId,rb));
		}catch(Exception e){
			out.log(Level.SEVERE,"",e);
			// On failure eSTATUS is added; sSTATUS may already be present if the failure came
			// later, in getRHSContainerDetails. The response is written on both paths.
			ret.put("eSTATUS",rb.getString("admp.home.layout.dashboard.error_adding_widget"));
		}
		CommonUtil.setResponseJSON(response, ret.toString());			
		return null;
	}
	
	public String copyLayout(HttpServletRequest request,HttpServletResponse response){
		try{
			// No demo or ownership check is made here; the source user's layout is copied to the
			// destination user, and the new layout's id is returned with the tab id that
			// getTabIdWithLowestPriority picks as DEFAULT_TAB_ID.
			long srcUserId = Long.parseLong(request.getParameter("SRC_USER_ID"));
			long dstnUserId = Long.parseLong(request.getParameter("DSTN_USER_ID"));
			long newLayoutId = CustomizationHandler.copyLayout(srcUserId, dstnUserId);
			Long defaultTabId = TabsHandler.getTabIdWithLowestPriority(newLayoutId);
			JSONObject newLayoutDetails = new JSONObject();
			newLayoutDetails.put("LAYOUT_ID",newLayoutId);
			newLayoutDetails.put("DEFAULT_TAB_ID",defaultTabId);
			CommonUtil.setResponseJSON(response, newLayoutDetails.toString());
		}catch(Exception e){
			out.log(Level.SEVERE,"",e);
		}
		return null;
	}
}
