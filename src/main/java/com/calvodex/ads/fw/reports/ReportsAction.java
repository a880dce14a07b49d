/*
 * Exposes the reports endpoints as a Struts DispatchAction. Struts calls the method named by the
 * request parameter configured for this action's mapping. Each method gets the ReportsAPI
 * singleton, runs the matching method and looks up the returned string as a forward in the
 * mapping. All work and response writing happen in ReportsAPI, so a new endpoint needs a method
 * with this signature here plus its counterpart there.
 */
package com.calvodex.ads.fw.reports;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class ReportsAction extends DispatchAction
{
    Logger logger = Logger.getLogger("ADSLogger");
    public ReportsAction(){}

    /**
     * DispatchAction calls this when the request names no method; the forward name comes from
     * ReportsAPI.unspecified.
     */
    @Override
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	ReportsAPI servletAPI = ReportsAPI.getInstance();
    	return mapping.findForward(servletAPI.unspecified(request, response));
    	
    	
    }
   
    /**
     * getReportDetails has already written its JSON to the response; its exceptions reach Struts
     * through the throws clause.
     */
    public ActionForward getReportDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	ReportsAPI servletAPI = ReportsAPI.getInstance();
    	return mapping.findForward(servletAPI.getReportDetails(request, response));
    }
    
    public ActionForward getReportDetailsForModification(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	ReportsAPI servletAPI = ReportsAPI.getInstance();
    	return mapping.findForward(servletAPI.getReportDetailsForModification(request, response));
    }
    
    /**
     * The only delegate whose ReportsAPI method returns a non-null forward, "reports", which this
     * action's mapping must define to render the attributes viewReport sets.
     */
    public ActionForward viewReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
      ReportsAPI servletAPI = ReportsAPI.getInstance();
      return mapping.findForward(servletAPI.viewReport(request, response));
    }
    
    /**
     * This and the following delegates without a throws clause rely on ReportsAPI catching checked
     * exceptions itself; unchecked ones, such as a bad TAB_ID in addCategory, still reach Struts.
     */
    public ActionForward saveReportsDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
    	ReportsAPI servletAPI = ReportsAPI.getInstance();
        return mapping.findForward(servletAPI.saveReportsDetails(request, response));
    }
        
    public ActionForward updateCustomView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	ReportsAPI servletAPI = ReportsAPI.getInstance();
        return mapping.findForward(servletAPI.updateCustomView(request, response));
    }
    
    public ActionForward getProductsList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
    	ReportsAPI servletAPI = ReportsAPI.getInstance();
        return mapping.findForward(servletAPI.getProductsList(request, response));
    }
    
	public ActionForward getCategoriesList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		ReportsAPI servletAPI = ReportsAPI.getInstance();
		return mapping.findForward(servletAPI.getCategoriesList(request, response));
	}
    
    public ActionForward addReportsToCustomView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
    	ReportsAPI servletAPI = ReportsAPI.getInstance();
        return mapping.findForward(servletAPI.addReportsToCustomView(request, response));
    }
    /**
     * addCategory writes the new category id as text, so its forward name is null like the other
     * data endpoints.
     */
    public ActionForward addCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        ReportsAPI servletAPI = ReportsAPI.getInstance();
        return mapping.findForward(servletAPI.addCategory(request, response));
    }
    
    /**
     * The removal delegates answer with the refreshed tab details that ReportsAPI writes, not with
     * a page.
     */
    public ActionForward removeReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
    	ReportsAPI servletAPI = ReportsAPI.getInstance();
        return mapping.findForward(servletAPI.removeReport(request, response));
    }
     
     public ActionForward removeCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
     {
     	ReportsAPI servletAPI = ReportsAPI.getInstance();
         return mapping.findForward(servletAPI.removeCategory(request, response));
     }     
     
    public ActionForward removeCustomTab(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
     	ReportsAPI servletAPI = ReportsAPI.getInstance();
        return mapping.findForward(servletAPI.removeCustomTab(request, response));
     }
     
    public ActionForward getReportsForCustomization(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
     	ReportsAPI servletAPI = ReportsAPI.getInstance();
        return mapping.findForward(servletAPI.getReportsForCustomization(request, response));
     }
     
    /**
     * setTabsOrder writes no body, so the client gets an empty response after the order is stored.
     */
    public ActionForward setTabsOrder(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
     	ReportsAPI servletAPI = ReportsAPI.getInstance();
        return mapping.findForward(servletAPI.setTabsOrder(request, response));
     }
}
