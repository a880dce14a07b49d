/*
 * Handles dashboard layout requests as a Struts dispatch action. Each handler reads a JSON
 * "params" request parameter, and most of them first turn &quot; back into double quotes. It then
 * either writes JSON straight to the response and returns null, or puts a LayoutTag and related
 * values on the request and returns a named forward to a view. Component loading goes through the
 * static loadComponent, which loads the container's data provider and optional generator by
 * reflection. Exceptions are logged at INFO, and the handler falls back to its default forward or
 * to null.
 */
package com.calvodex.ads.fw.layout;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.taglib.LayoutTag;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Action class to handle the layout. This class basically,
 * <ol>
 * <li>Loads the Layout</li>
 * <li>Loads the Table Containers of a Layout</li>
 * <li>Loads the Components of each Container in the Table</li>
 * </ol>
 * This is a Dispatch Action class which forwards to the layout views
 * or writes the layout details as JSON for Ember clients.
 *
 */

public class LayoutAction extends DispatchAction {
	
	/**
	 * Shared by every handler; caught failures go here instead of reaching the client as errors.
	 */
	static Logger out = Logger.getLogger("ADSLayoutLogger");	//NO18N
		
	//Loads the given Layout
	public ActionForward loadLayout(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){		
		// Default view; a flat layout turns it into "layoutflat".
		String forward = "layout";				//NO18N
		try {
			// Parsed first only to test isEmber; the &quot; replacement lets JSON that arrived
			// with HTML-escaped quotes parse.
			JSONObject params = new JSONObject(request.getParameter("params").replaceAll("&quot;", "\""));		//NO18N
			
			if(params.has("isEmber") && params.getBoolean("isEmber")) {	//NO18N
				String userId = params.getString("userId");				//NO18N
				// A locale in params picks the resource bundle explicitly; otherwise the bundle is
				// resolved from the request.
				String locale = params.has("locale")?params.getString("locale"):null;	//NO18N
				String layoutName = params.getString("layoutName");		//NO18N
				
				//Getting Locale specific Resource Bundle.
				ADSResourceBundle rb = (locale != null) ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);
				LayoutBean layoutBean = new LayoutBean();		
				// Read from its own request parameter, not from params; parseBoolean yields false
				// when it is absent or not "true".
				Boolean fillComponentData = Boolean.parseBoolean(request.getParameter("fillComponentData"));		//NO18N
				response.getWriter().write(layoutBean.getLayoutDetails(userId, layoutName, rb, fillComponentData, request).toString());
				// Null tells Struts the response body is already written, so no view is forwarded.
				return null;
			}
			// A missing or non-numeric userId throws here, so the catch returns "layout" without a
			// layoutTag attribute.
			request.setAttribute("USER_ID", Long.parseLong(request.getParameter("userId")));			//NO18N
			
			String layoutParams = request.getParameter("params");	//NO18N
			layoutParams = layoutParams.replaceAll("&quot;", "\"");	//NO18N
			params = new JSONObject(layoutParams);
			
			// Without layoutTagId, tag 1 is used, as in loadContainers and the static
			// loadComponent.
			Long layoutTagId = params.has("layoutTagId")?params.getLong("layoutTagId"):1L;//NO18N
			LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
			layoutTag.setParams(params);
			request.setAttribute("layoutTag", layoutTag);							//NO18N
			
			// For example, layoutType "flat" gives the forward "layoutflat"; any other value keeps
			// "layout".
			if(params.has("layoutType") && params.getString("layoutType").equals("flat")) forward += "flat";//NO18N
		} catch (Exception e) {
			out.log(Level.INFO," ",e);//NO18N
		}
		return (mapping.findForward(forward));
	}
	
	//Loads the Table Containers for the Layout
	public ActionForward loadContainers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		// Becomes "lhsContainersflat" for flat layouts.
		String forward = "lhsContainers";			//NO18N
		try {
			JSONObject params = new JSONObject(request.getParameter("params").replaceAll("&quot;", "\""));		//NO18N
			
			if(params.has("isEmber") && params.getBoolean("isEmber")) {	//NO18N
				ADSResourceBundle rb = I18N.getInstance().getBundle(request);	
				LayoutBean layout = new LayoutBean();
				// The Ember path takes tabId from params, while the view path below takes it from
				// the separate tabId request parameter.
				Long tabId = params.getLong("tabId");						//NO18N
				response.getWriter().write(layout.getTabContainerDetails(tabId, rb).toString());
				return null;
			}
			
			String containerParams = request.getParameter("params");	//NO18N
			containerParams = containerParams.replaceAll("&quot;", "\"");	//NO18N
			params = new JSONObject(containerParams);
			// Copying tabId into params lets the LayoutTag see it through setParams.
			params.put("tabId", Long.parseLong(request.getParameter("tabId")));		//NO18N
			
			Long layoutTagId = params.has("layoutTagId")?params.getLong("layoutTagId"):1L;	//NO18N
			LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
			layoutTag.setParams(params);
			
			request.setAttribute("layoutTag", layoutTag);			//NO18N
			request.setAttribute("TAB_ID", Long.parseLong(request.getParameter("tabId")));	
			
			if(params.has("layoutType") && params.getString("layoutType").equals("flat")) forward += "flat";	//NO18N
		} catch (Exception e) {
			out.log(Level.INFO," ",e);			//NO18N
		}
		return (mapping.findForward(forward));
	}
	
	//Loads the components for the given container
	public ActionForward loadComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		// Stays "unavailable" if parsing or the static loadComponent throws.
		String forward = "unavailable";					//NO18N
		try {
			String componentParams = request.getParameter("params");	//NO18N
			componentParams = componentParams.replaceAll("&quot;", "\"");	//NO18N
			JSONObject params = new JSONObject(componentParams);
			
			forward = loadComponent(params, request, response);
			// A null forward means the component was written as JSON, so no view is looked up.
			if(forward == null) return null;
			// Logged only on the view path, after the forward name is known.
			out.log(Level.FINE,"Component Params are "+componentParams);	//NO18N
		} catch (Exception e) {
			out.log(Level.INFO,"Exception in Load Component ",e);			//NO18N
		}
		return (mapping.findForward(forward));
	}
	
	//Loads the layout tag for a new widget
	public ActionForward loadWidget(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		String forward = "newWidget";					//NO18N
		try {
			
			String componentParams = request.getParameter("params");	//NO18N
			componentParams = componentParams.replaceAll("&quot;", "\"");		//NO18N
			JSONObject params = new JSONObject(componentParams);
			
			// Unlike the other handlers, a missing layoutTagId defaults to -1 here.
			Long layoutTagId = params.has("layoutTagId")?params.getLong("layoutTagId"):-1L;	//NO18N
			LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
			layoutTag.setParams(params);
			request.setAttribute("layoutTag", layoutTag);						//NO18N
						
		} catch (Exception e) {
			out.log(Level.INFO," ",e);			//NO18N
		}
		return (mapping.findForward(forward));
	}
	
	/**
	 * Returns the forward name for the container's component, or null after writing a JSON
	 * response itself. It always sets the layoutTag attribute, and sets DATA_MODEL,
	 * COMPONENT_MODEL and STATUS as the case requires.
	 */
	public	static String loadComponent(JSONObject params, HttpServletRequest request, HttpServletResponse response) {
		String forward = "unavailable";					//NO18N
		String status = null;
		try {
			// containerId is read as a string and parsed; a non-numeric value throws to the outer
			// catch, leaving "unavailable".
			Long conId = Long.parseLong(params.getString("containerId")); 			//NO18N		
			Long layoutTagId = params.has("layoutTagId")?params.getLong("layoutTagId"):1L;			//NO18N
			LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
			layoutTag.setParams(params);
			request.setAttribute("layoutTag", layoutTag);						//NO18N
			
			JSONObject containerComponent = new LayoutBean(request).getContainerComponent(conId);
			Class classToInvoke = null;
			// An empty object means the container has no component, giving the no_comp_avail
			// status.
			if(containerComponent.length() != 0) {
				String dataProvider = containerComponent.getString("DATA_PROVIDER_CLASS");		//NO18N
				// componentId is added to params before the data provider receives them.
				if(containerComponent.has("COMPONENT_ID"))									//NO18N
					params.put("componentId", containerComponent.getLong("COMPONENT_ID"));		//NO18N
				
				// The provider class must exist, have a public no-argument constructor and
				// implement ComponentDataProvider; otherwise the outer catch leaves "unavailable".
				classToInvoke = Class.forName(dataProvider);
				
				ComponentDataProvider componentDataProvider = (ComponentDataProvider) classToInvoke.newInstance();
				JSONObject dataModel = componentDataProvider.getDataModel(request, params);
				
				// Availability is asked only after getDataModel has run, so it reflects that call.
				if(componentDataProvider.isDataAvailable()) {	
					// The component's NAME becomes the view forward, e.g. "quicklinks".
					if(containerComponent.has("NAME"))					//NO18N
						forward = containerComponent.getString("NAME");	//NO18N
					
					if(containerComponent.has("GENERATOR_CLASS") ) {	//NO18N
						// Generator failures are caught here, so the forward is reset to
						// "unavailable" but DATA_MODEL is still set below.
						try {
							String generator = containerComponent.getString("GENERATOR_CLASS");	//NO18N
							classToInvoke = Class.forName(generator);
							
							// Same bundle choice as loadLayout: a locale in params wins over the
							// request.
							ADSResourceBundle rb = params.has("locale") ? I18N.getInstance().getBundle(I18NUtil.getLocale(params.getString("locale"))) : I18N.getInstance().getBundle(request);
							ComponentGenerator componentGenerator = (ComponentGenerator) classToInvoke.newInstance();
							JSONObject componentModel = componentGenerator.generate(dataModel, rb);
							// A "responseType" of "json" in any letter case makes the model the
							// whole response, bypassing the view.
							if(componentModel.has("responseType")&& componentModel.getString("responseType").equalsIgnoreCase("JSON")) {		//NO18N
								response.getWriter().write(componentModel.toString());
								return null;
							}
							else {
								request.setAttribute("COMPONENT_MODEL", componentModel);		//NO18N
								out.log(Level.INFO, "COMPONENT_MODEL "+componentModel);			//NO18N
							}
						} catch (Exception e) {
							forward = "unavailable";
							out.log(Level.INFO,"Error in Generating the Component!");
							status = "ads.home.layout.container.component_no_comp_avail";	//NO18N
						}
					}
						
					// Set whenever data is available, whether the generator ran, was absent or
					// failed.
					request.setAttribute("DATA_MODEL", dataModel);		//NO18N
				}
				else
					status = "ads.home.layout.container.component_no_rep_avail";	//NO18N
			}
			else
				status = "ads.home.layout.container.component_no_comp_avail";	//NO18N
			
			// STATUS holds a message key rather than text, so the view can resolve it.
			if(status != null)
				request.setAttribute("STATUS", status);		//NO18N
			
			// Only the unavailable and quicklinks views have flat variants; e.g. "quicklinks" with
			// layoutType "flat" becomes "quicklinksflat", while other component names are
			// unchanged.
			if((forward.equalsIgnoreCase("unavailable") || forward.equalsIgnoreCase("quicklinks")) && (params.has("layoutType") && params.getString("layoutType").equals("flat"))) //NO18N
				forward += "flat";//NO18N
		} catch (Exception e) {
			out.log(Level.INFO," ",e);			//NO18N
		}
		return forward;
	}
	
	//To get the list of unused widgets for the given params
	public ActionForward getUnusedWidgetDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			// Unlike the loaders above, &quot; is not replaced here, so escaped quotes make
			// parsing fail into the catch.
			JSONObject params = new JSONObject(request.getParameter("params"));		//NO18N
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);		//NO18N
			JSONObject widgetsList = WidgetOptions.getUnusedWidgetDetails(params, rb);
			CommonUtil.setResponseText(response, widgetsList.toString());
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);						//NO18N
		}

		// Null is returned even after an exception, so the client then gets whatever was written,
		// possibly nothing.
		return null;
	}
	
	public ActionForward updateEmbedWidgetDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			Layout layout = new Layout();
			JSONObject params = new JSONObject(request.getParameter("params"));
			JSONObject result = layout.updateEmbedWidgetDetails(params);
			
			CommonUtil.setResponseText(response, result.toString());
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);						//NO18N
		}

		return null;
	}
	
	public ActionForward getEmbedWidgetDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			Layout layout = new Layout();
			// A missing UNIQUE_ID parameter throws here and is logged, and no result is written.
			Long uniqId = Long.parseLong(request.getParameter("UNIQUE_ID").toString());
			JSONObject result = layout.getEmbedWidgetDetails(uniqId);
			
			CommonUtil.setResponseText(response, result.toString());
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);						//NO18N
		}

		return null;
	}
	
	public ActionForward updateEmbedDashboardDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			Layout layout = new Layout();
			JSONObject params = new JSONObject(request.getParameter("params"));
			// The result of the update is echoed back to the client as JSON text.
			JSONObject result = layout.updateEmbedDashboardDetails(params);
			
			CommonUtil.setResponseText(response, result.toString());
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);						//NO18N
		}

		return null;
	}
	
	public ActionForward getEmbedDashboardDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			Layout layout = new Layout();
			Long uniqId = Long.parseLong(request.getParameter("UNIQUE_ID").toString());
			// Same flow as getEmbedWidgetDetails, but for dashboard embeds.
			JSONObject result = layout.getEmbedDashboardDetails(uniqId);
			
			CommonUtil.setResponseText(response, result.toString());
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);						//NO18N
		}

		return null;
	}
}
