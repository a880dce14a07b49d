/*
 * Struts dispatch action with three handlers that answer with IP restriction data as JSON text.
 * The first two read JSON from IPRestrictionHandler and write it out as is. saveSettings parses a
 * request parameter, passes it to the handler's save, and writes back the result. Each handler
 * writes through CommonUtil.setResponseText and then returns the mapping's forward looked up with
 * a null name.
 */
package com.calvodex.ads.fw.iprestriction;

import com.calvodex.ads.fw.common.util.CommonUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * {@definition} IP Restriction Action  
 */
public class IPRestrictionAction extends DispatchAction {
    
    public ActionForward getAllSettings(ActionMapping am, ActionForm af, HttpServletRequest request, HttpServletResponse response) throws Exception {
         JSONObject allValues = IPRestrictionHandler.getIntegProductSettings();
         CommonUtil.setResponseText(response, allValues.toString());
         return am.findForward(null);
    }
    
    /*
     * IP Restriction Product Setings
     */
    public ActionForward getSettings(ActionMapping am, ActionForm af, HttpServletRequest request, HttpServletResponse response) throws Exception {
         JSONObject ipDetails = IPRestrictionHandler.getSettings();
         CommonUtil.setResponseText(response, ipDetails.toString());
         return am.findForward(null);
    }
    
    /*
     * Saves the IP Restriction Product Setings
     */
    public ActionForward saveSettings(ActionMapping am, ActionForm af, HttpServletRequest request, HttpServletResponse response) throws Exception {
         String params = "{}";
         // A missing ipDetails parameter is replaced by the text of an empty JSON object, so the
         // handler receives {} rather than null. Malformed text makes the constructor throw, and
         // the exception leaves the method.
         JSONObject ipDetails = new JSONObject(request.getParameter("ipDetails")!=null?request.getParameter("ipDetails"):params);
         CommonUtil.setResponseText(response, IPRestrictionHandler.saveSettings(ipDetails).toString());
         return am.findForward(null);
    } 
}
