/*
 * Struts dispatch action that routes a request to the handler named by the mTCall request
 * parameter, or to unspecified when the parameter is absent. Each handler asks the RunQueryAPI
 * singleton, with the same request and response, for a forward name and looks it up in the
 * mapping. execute discards that forward and always returns the mapping's "page" forward, even
 * after an error.
 */
package com.calvodex.ads.fw.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class RunQuery extends DispatchAction {

    /**
     * Name of the request parameter whose value selects the handler; dispatchMethod looks it up as
     * a method of this class taking mapping, form, request and response.
     */
    private static String mTCall = "mTCall";

    private static Logger logger = Logger.getLogger("ADSLogger");

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws java.lang.Exception {
 
    	try {
    		// Presence of the parameter, not its value, decides between dispatching by name and
    		// falling back to unspecified.
    		if (request.getParameterMap().containsKey(mTCall)) {
                String methodName = request.getParameter(mTCall);
                dispatchMethod(mapping, form, request, response, methodName);
            }
    		else {
    		    String methodName = "unspecified";
                dispatchMethod(mapping, form, request, response, methodName);
            }
        }
        catch (Exception e) {
    		// Any exception from dispatch or from a handler is only logged at INFO, so the caller
    		// still gets the page forward.
    		logger.log(Level.INFO, "error " + e);
    	}
        
        return mapping.findForward("page");
    }

    /**
     * Default handler used when no mTCall parameter is sent; RunQueryAPI decides the forward name.
     */
    public ActionForward unspecified(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws java.lang.Exception{

        RunQueryAPI servletAPI=RunQueryAPI.getInstance();
        return mapping.findForward(servletAPI.unspecified(request,response));
    
    }
	
    /**
     * Each handler from here on passes the request to the RunQueryAPI method of the same name, and
     * the result only matters if dispatch is used elsewhere.
     */
    public ActionForward executeRunQuery(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws java.lang.Exception{

        RunQueryAPI servletAPI=RunQueryAPI.getInstance();
        return mapping.findForward(servletAPI.executeRunQuery(request,response));
    
    }
	
    public ActionForward getMachineDetails(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws java.lang.Exception{

        RunQueryAPI servletAPI=RunQueryAPI.getInstance();
        return mapping.findForward(servletAPI.getMachineDetails(request,response));
    
    }
	
    /**
     * Heap and thread dumps are produced by RunQueryAPI; this class only routes the request.
     */
    public ActionForward createHeapDump(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws java.lang.Exception{

        RunQueryAPI servletAPI=RunQueryAPI.getInstance();
        return mapping.findForward(servletAPI.createHeapDump(request,response));
    
    }
	
    public ActionForward createThreadDump(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws java.lang.Exception{

        RunQueryAPI servletAPI=RunQueryAPI.getInstance();
        return mapping.findForward(servletAPI.createThreadDump(request,response));
    
    }
	
    public ActionForward getLog(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws java.lang.Exception{

        RunQueryAPI servletAPI=RunQueryAPI.getInstance();
        return mapping.findForward(servletAPI.getLog(request,response));
    
    }
	
    /**
     * Last dispatch target; its name must match the mTCall value exactly, since lookup is by
     * method name.
     */
    public ActionForward getRunQueryStatus(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws java.lang.Exception{

        RunQueryAPI servletAPI=RunQueryAPI.getInstance();
        return mapping.findForward(servletAPI.getRunQueryStatus(request,response));
    
    }
}
