package com.calvodex.ads.fw.dashboard;

import com.calvodex.ads.fw.layout.LayoutCustomization;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Dispatch handlers for dashboard customization. Each one passes the request and response to
 * DashboardCustomizationAPI and treats the string it returns as a forward name, so the page shown
 * is set by the forwards configured on this action's mapping.
 */
public class DashboardCustomization extends LayoutCustomization {

	/**
	 * This method returns the products list.
	 *
	 * @param mapping - action mapping
	 * @param form - action form
	 * @param request - http servlet request
	 * @param response - http servlet response
	 * @return Action Forward
	 */
	public ActionForward getProductsList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// The API object is fetched on each call and kept in a local, because Struts shares one
		// action instance across concurrent requests and a field here would be shared too.
		DashboardCustomizationAPI servletAPI = DashboardCustomizationAPI.getInstance();
		// If the returned name matches no configured forward, findForward gives null, and Struts
		// then forwards nowhere, so the reply is only what was written to the response.
		return mapping.findForward(servletAPI.getProductsList(request, response));
	}

	/**
	 * This method returns the components list.
	 *
	 * @param mapping - action mapping
	 * @param form - action form
	 * @param request - http servlet request
	 * @param response - http servlet response
	 * @return Action Forward
	 */
	@Override
	public ActionForward getComponentsList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		DashboardCustomizationAPI servletAPI = DashboardCustomizationAPI.getInstance();
		// Same forward lookup as above: an unknown name gives null and no page is forwarded.
		return mapping.findForward(servletAPI.getComponentsList(request, response));
	}
	
	/**
	 * This method returns the chart objects names and details for a given component ID.
	 *
	 * @param mapping - action mapping
	 * @param form - action form
	 * @param request - http servlet request
	 * @param response - http servlet response
	 * @return Action Forward
	 */
	@Override
	public ActionForward getWidgets(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		DashboardCustomizationAPI servletAPI = DashboardCustomizationAPI.getInstance();
		return mapping.findForward(servletAPI.getWidgets(request, response));
	}
	
	/**
	 * This method is used to add a component to the dashboard or update its name.
	 *
	 * @param mapping - action mapping
	 * @param form - action form
	 * @param request - http servlet request
	 * @param response - http servlet response
	 * @return Action Forward
	 */
	@Override
	public ActionForward addOrUpdateComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		DashboardCustomizationAPI servletAPI = DashboardCustomizationAPI.getInstance();
		// One handler serves both adding and renaming, and the choice is left to the API.
		return mapping.findForward(servletAPI.addOrUpdateComponent(request, response));
	}
	
	/**
	 * This method is used to remove a component from the dashboard.
	 *
	 * @param mapping - action mapping
	 * @param form - action form
	 * @param request - http servlet request
	 * @param response - http servlet response
	 * @return Action Forward
	 */
	@Override
	public ActionForward removeComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		DashboardCustomizationAPI servletAPI = DashboardCustomizationAPI.getInstance();
		return mapping.findForward(servletAPI.removeComponent(request, response));
	}
	
	/**
	 * This method is used to add a tab to the dashboard.
	 *
	 * @param mapping - action mapping
	 * @param form - action form
	 * @param request - http servlet request
	 * @param response - http servlet response
	 * @return Action Forward
	 */
	@Override
	public ActionForward addTab(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		DashboardCustomizationAPI servletAPI = DashboardCustomizationAPI.getInstance();
		return mapping.findForward(servletAPI.addTab(request, response));
	}
	
	/**
	 * This method is used to remove a tab from the dashboard.
	 *
	 * @param mapping - action mapping
	 * @param form - action form
	 * @param request - http servlet request
	 * @param response - http servlet response
	 * @return Action Forward
	 */
	@Override
	public ActionForward removeTab(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		DashboardCustomizationAPI servletAPI = DashboardCustomizationAPI.getInstance();
		return mapping.findForward(servletAPI.removeTab(request, response));
	}
	
	/**
	 * This method is used to update a tab name and update it to the dashboard.
	 *
	 * @param mapping - action mapping
	 * @param form - action form
	 * @param request - http servlet request
	 * @param response - http servlet response
	 * @return Action Forward
	 */
	@Override
	public ActionForward updateTab(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		DashboardCustomizationAPI servletAPI = DashboardCustomizationAPI.getInstance();
		// Tab edits, like component edits, reach a page only through the returned forward name.
		return mapping.findForward(servletAPI.updateTab(request, response));
	}
}
