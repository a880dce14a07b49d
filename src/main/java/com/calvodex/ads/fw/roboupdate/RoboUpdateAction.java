/*
 * A Struts DispatchAction that sends each update-related request to the RoboUpdateAPI object
 * returned by RoboUpdateAPI.getInstance(). Each handler passes the request and response through
 * unchanged and gets back a String. It then looks up the ActionForward of that name in the
 * mapping. Version checks, downloads, scheduling, patch sessions and popup handling all happen
 * inside the API; this class only maps a dispatched method name to the matching API call and the
 * API's result to a configured forward.
 */
package com.calvodex.ads.fw.roboupdate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * DispatchAction calls the method whose name equals the request parameter configured on the action
 * mapping. Each public handler therefore keeps the full Struts signature, even though the form
 * argument is never read.
 */
public class RoboUpdateAction extends DispatchAction{

	/**
	 * Struts calls this when the dispatch parameter is missing or empty, so such requests still
	 * reach the API.
	 */
	public ActionForward unspecified(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
				RoboUpdateAPI servletAPI = RoboUpdateAPI.getInstance();
				
				// If the returned name matches no configured forward, findForward returns null,
				// and Struts then performs no forward for this request.
				return mapping.findForward(servletAPI.unspecified(request,response) );
						
	}
	
	/**
	 * Checks for a newer version
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return mapping.findForward
	 */
	public ActionForward checkVersion(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		       // The API object is looked up on every call instead of being held in a field, so
		       // the action itself carries no state between requests.
		       RoboUpdateAPI servletAPI = RoboUpdateAPI.getInstance();
				
				return mapping.findForward(servletAPI.checkVersion(request,response) );
						
	}
	
	/**
	 * download the software for update
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return mapping.findForward
	 */
	public ActionForward download(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		       RoboUpdateAPI servletAPI = RoboUpdateAPI.getInstance();
				
				return mapping.findForward(servletAPI.download(request,response) );
						
	}
	
	
	/**
	 * Modify the Schedule interval
	 * @param mapping
	 * @param request
	 * @param response
	 * @return Actionforward
	 */
    public ActionForward saveSchedulerSettings(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)
		{
			 RoboUpdateAPI servletAPI = RoboUpdateAPI.getInstance();
			 return mapping.findForward(servletAPI.saveSchedulerSettings(request,response) );
		}
	
    /**
     * Enable or disable the Scheduler for Auto Update
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
	 public ActionForward saveUpdateScheduler(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)
	{
		 RoboUpdateAPI servletAPI = RoboUpdateAPI.getInstance();
		 return mapping.findForward(servletAPI.saveUpdateScheduler(request,response) );
	}
	 
	/**
	* Fetches the Details about the Current Product and New Product Details
	* @param mapping
	* @param request
	* @param response
	* @return Actionforward
	*/
	public ActionForward getUpdateDetails(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) 
	{   
		 RoboUpdateAPI servletAPI = RoboUpdateAPI.getInstance();
			
			// This flag is true only when the mapping defines a forward named result; a mapping
			// without that forward passes false to the API along with the request.
			boolean mappingResult = (mapping!=null&&mapping.findForward("result")!=null);
			return mapping.findForward(servletAPI.getUpdateDetails(request,response,mappingResult));
		
	}
	
	/**
	 * Like unspecified and the last three handlers, this one declares throws Exception, so checked
	 * exceptions from the API call reach Struts unchanged.
	 */
	public ActionForward getUpdateHistory(ActionMapping mapping,
			ActionForm form, 
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		 RoboUpdateAPI servletAPI = RoboUpdateAPI.getInstance();
					
			return mapping.findForward(servletAPI.getUpdateHistory(request,response) );
	}
	

		/**
		 * Saves the patch session details
		 * @param mapping
		 * @param request
		 * @param response
		 * @return mapping.findForward
		 */
	public ActionForward savePatchSession(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response ) {

		RoboUpdateAPI servletAPI = RoboUpdateAPI.getInstance();
		return mapping.findForward(servletAPI.savePatchSession(request,response));

	}
	
	/**
	 * The two popup handlers differ only in which API method they call; the forward name comes
	 * entirely from the API's return value.
	 */
	public ActionForward checkPopupNotifier(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) 
	{
		RoboUpdateAPI servletAPI = RoboUpdateAPI.getInstance();
		return mapping.findForward(servletAPI.checkPopupNotifier(request,response) );
	}

	public ActionForward closePopupNotifier(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) 
	{
		RoboUpdateAPI servletAPI = RoboUpdateAPI.getInstance();
		return mapping.findForward(servletAPI.closePopupNotifier(request,response) );
	}
	
	/*
	 * Starts the upgrade immediately
	 */
	public ActionForward upgradeNow(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) 
	{

		RoboUpdateAPI servletAPI = RoboUpdateAPI.getInstance();
		// Whatever the upgrade involves runs inside RoboUpdateAPI.upgradeNow; this handler only
		// maps the returned name to a forward.
		return mapping.findForward(servletAPI.upgradeNow(request,response) );
 
	}
	
	/*
	 * Checks the client proxy settings
	 */
	public ActionForward checkClientProxy(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) 
	{

		RoboUpdateAPI servletAPI = RoboUpdateAPI.getInstance();
		return mapping.findForward(servletAPI.checkClientProxy(request,response) );
 
	}
	
	public ActionForward getRoboupdateDetails(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		RoboUpdateAPI servletAPI = RoboUpdateAPI.getInstance();

		return mapping.findForward(servletAPI.getRoboupdateDetails(request,
				response));
	}

	public ActionForward getPatchDetails(ActionMapping mapping, ActionForm form,

	HttpServletRequest request, HttpServletResponse response) throws Exception {

		RoboUpdateAPI servletAPI = RoboUpdateAPI.getInstance();

		return mapping.findForward(servletAPI.getPatchDetails(request, response));

	}

	public ActionForward getPopupNotifierDetails(ActionMapping mapping,

	ActionForm form,

	HttpServletRequest request, HttpServletResponse response) throws Exception {

		RoboUpdateAPI servletAPI = RoboUpdateAPI.getInstance();

		return mapping.findForward(servletAPI.getPopupNotifierDetails(request, response));
	}
}
