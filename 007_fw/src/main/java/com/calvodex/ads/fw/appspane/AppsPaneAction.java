/*
 * Struts DispatchAction that sends each request method to the method of the same name on the
 * shared AppsPaneAPI singleton, then looks up the returned forward name in the mapping.
 */
package com.calvodex.ads.fw.appspane;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class AppsPaneAction extends DispatchAction {
	
    /**
     * Runs when the request names no dispatch method; if the API returns null, findForward gets
     * null and no page is forwarded to.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
        AppsPaneAPI servletAPI = AppsPaneAPI.getInstance();
        return mapping.findForward(servletAPI.unspecified(request, response)); 
    }
    
    /**
     * The API writes the token straight into the response and returns null, so no forward follows.
     */
    public ActionForward getSecurityToken(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
    	AppsPaneAPI servletApi = AppsPaneAPI.getInstance();
    	return mapping.findForward(servletApi.getSecurityToken(request,response));
    }
    
    public ActionForward securityTokenValidator(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception{
    	AppsPaneAPI servletApi = AppsPaneAPI.getInstance();
    	return mapping.findForward(servletApi.securityTokenValidator(request,response));
    }

}
