/*
 * Workflow API handlers that each read an HTTP request, build a JSON string, store it in the
 * request attribute "RESPONSE" and return the view name "result". Four of the five handlers first
 * check whether integration is enabled for the app name taken from the request, and answer with a
 * SEVERE JSON when it is not; getRequestFilter skips that check. Most work is delegated to
 * WorkflowUtil, WorkFlowClientUtil, WorkFlowUserHandler and DomainUtil, and exceptions are logged
 * and turned into error strings by ADMPAPIErrorHandler, except in getConfiguredDomains, which only
 * logs. getInstance hands out one lazily created shared instance.
 */
package com.adventnet.sym.adsm.common.webclient.api.workflow;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIErrorHandler;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.workflow.WorkFlowClientUtil;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowAPI extends HttpServlet{

    /**
     * Instance field, not static, so each WorkflowAPI object holds its own reference to the shared
     * "ADSLogger" logger.
     */
    Logger out = Logger.getLogger("ADSLogger");
    /**
     * volatile is needed for the double-checked locking in getInstance, so a thread reading a
     * non-null value sees a fully constructed object.
     */
    private static volatile WorkflowAPI instance = null;
     
    /**
     * Function getInstance() returns singleton instance of WorkflowAPI
     * @return WorkflowAPI instance
     */ 
    public static WorkflowAPI getInstance(){
        // The unlocked check skips the lock once the instance exists; the second check inside the
        // lock stops two racing threads from each creating one.
        if(instance == null){
            synchronized(WorkflowAPI.class){
                if(instance == null){
                    instance = new WorkflowAPI();
                }
            }
        }
        return instance;
    }
    
    /**
     * Function createRequest() is used to create a request 
     * @param HttpServletRequest request
     * @param HttpServletResponse response
     * @return String constant result
     */
    public String createRequest(HttpServletRequest request, HttpServletResponse response) {
        String forwardResponse = null;
        String appName="";
        try {
            appName = ADMPAPIUtil.getAppName(request);
            boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled(appName);
            if(!isAppIntegrationEnabled){
                JSONObject json = new JSONObject();
                json.put("status", "SEVERE");
                json.put("statusMessage", "admp.admin.integration.datasource_integration_not_enabled");
                // Only createRequest adds an ERROR_CODE to the disabled-integration reply, the
                // same code it uses below when no request id comes back.
                json.put("ERROR_CODE", "00001005");//NO I18N
                forwardResponse = json.toString();
            } else {
              
                // The return value is ignored, so this call can only stop the flow by throwing,
                // which lands in the catch block.
                WorkflowUtil.isParametersPresent(request);        
             
                JSONObject params = WorkflowUtil.getActionParams(request);    
                
                // The request's "locale" parameter picks the resource bundle used for localized
                // text in the workflow call.
                AdventNetResourceBundle ubs = ResourceBundleMgr.getInstance().getResourceBundle(I18NUtil.getLocale((request.getParameter("locale"))));
             
                // Results come back through request attributes rather than a return value, so the
                // two reads below depend on this call running first.
                WorkFlowClientUtil.createRequest(request, params,ubs);        
            
                // A non-Long attribute would throw ClassCastException here, which the catch turns
                // into an error string.
                Long requestId = (Long) request.getAttribute("requestId");        
                String message = (String) request.getAttribute("message");
                JSONObject result = new JSONObject();
        
                result.put("REQUEST_ID", requestId);
                result.put("STATUS", message);
        
                // A null requestId means nothing was created; with org.json, putting null removes
                // the key, so the reply then has no REQUEST_ID, only STATUS and this ERROR_CODE.
                if(requestId==null){
                    result.put("ERROR_CODE", "00001005");
                }
                forwardResponse = result.toString();
            }
           
         } catch (Exception e) {
            out.log(Level.FINE,"",e);
            // The exception message becomes the input to the error handler, for example "00000007"
            // when getRequestDetails finds no REQUEST_ID.
            forwardResponse = new ADMPAPIErrorHandler().getErrorString(e.getMessage());
        }
        // Set after the try/catch so the attribute is filled on both the success and the failure
        // path.
        request.setAttribute("RESPONSE", forwardResponse);
        return "result";
    }
    
    /**
     * getAllRequests() function is used to get all requests
     * @param HttpServletRequest request
     * @param HttpServletResponse response
     * @return String constant result
     */ 
    public String getAllRequests(HttpServletRequest request, HttpServletResponse response) {
        String forwardResponse = null;  
        String appName="";
        out.log(Level.FINE,"Inside Get All Requests");
         try{
             appName = ADMPAPIUtil.getAppName(request);
             boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled(appName);
             if(!isAppIntegrationEnabled){
                 JSONObject json = new JSONObject();
                 json.put("status", "SEVERE");
                 json.put("statusMessage", "admp.admin.integration.datasource_integration_not_enabled");
                 forwardResponse = json.toString();
             } else{
                 AdventNetResourceBundle ubs = ResourceBundleMgr.getInstance().getResourceBundle(I18NUtil.getLocale((request.getParameter("locale"))));

                 // The request and localized bundle go straight to WorkflowUtil, which builds the
                 // whole listing.
                 forwardResponse = WorkflowUtil.getAllRequests(request, ubs).toString();
             }
        }catch(Exception e){
            out.log(Level.FINE,"",e);
            forwardResponse = new ADMPAPIErrorHandler().getErrorString(e.getMessage());
        }
        request.setAttribute("RESPONSE",forwardResponse);        
        return "result";
   }
    
         
     /**
     * Function getRequestDetails() is used to get the particular request detail by passing the requestId
     * @param HttpServletRequest request
     * @param HttpServletResponse response
     * @return String constant result
     */ 
     public String getRequestDetails(HttpServletRequest request, HttpServletResponse response){
        String forwardResponse = null;
        try{
            String appName = ADMPAPIUtil.getAppName(request);
            boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled(appName);
            if (!isAppIntegrationEnabled) {
                JSONObject json = new JSONObject();
                json.put("status", "SEVERE");
                json.put("statusMessage", "admp.admin.integration.datasource_integration_not_enabled");
                forwardResponse = json.toString();
            } else {
                String reqIdStr = request.getParameter("REQUEST_ID");
                // Only a missing parameter is rejected; an empty string passes through to
                // WorkflowUtil unchanged.
                if(reqIdStr == null ){
                    // The message is a code string that ADMPAPIErrorHandler turns into the error
                    // response.
                    throw new Exception("00000007");
                }
                // The caller's login id goes with the request id, so the details lookup is tied to
                // the user.
                Long loginId = ADMPAPIUtil.getLoginId(request);

                AdventNetResourceBundle ubs = ResourceBundleMgr.getInstance().getResourceBundle(I18NUtil.getLocale((request.getParameter("locale"))));

                forwardResponse = WorkflowUtil.getRequestDetails(loginId, reqIdStr, ubs).toString();
            }
        }catch(Exception e){
            // Logged at INFO, while the other handlers log failures at FINE.
            out.log(Level.INFO,"",e);
            forwardResponse = new ADMPAPIErrorHandler().getErrorString(e.getMessage());
        }
        request.setAttribute("RESPONSE",forwardResponse);
        return "result";
         
     }
   
    
     /**
     * Function getRequestFilter() is used to get the Request Filters
     * @param HttpServletRequest request
     * @param HttpServletResponse response
     * @return String constant result
     */ 
     public String getRequestFilter(HttpServletRequest request, HttpServletResponse response){
        String forwardResponse = null;
        try{
            // No integration check here; filters are looked up only by the caller's login id and
            // converted to a JSON array.
            Long loginId =ADMPAPIUtil.getLoginId(request);
            ArrayList filters = WorkFlowUserHandler.getRequestFilters(loginId);
            forwardResponse=JSONUtil.getJSONArray(filters).toString();

        }catch(Exception e){
            out.log(Level.FINE,"",e);
            forwardResponse = new ADMPAPIErrorHandler().getErrorString(e.getMessage());
        }
        request.setAttribute("RESPONSE",forwardResponse);
        return "result";
     }
    
     /**
     * Function getConfiguredDomains() is used to get the configured domain names
     * @param HttpServletRequest request
     * @param HttpServletResponse response
     * @return String constant result
     */ 
     public String getConfiguredDomains(HttpServletRequest request, HttpServletResponse response){
        try{
            String appName = ADMPAPIUtil.getAppName(request);
             boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled(appName);
             if(!isAppIntegrationEnabled){
                 JSONObject json = new JSONObject();
                 json.put("status", "SEVERE");
                 json.put("statusMessage", "admp.admin.integration.datasource_integration_not_enabled");
                 request.setAttribute("RESPONSE", json.toString());
             } else {
              // The configured domain names become a JSON array of strings for the reply.
              JSONArray result = new JSONArray(DomainUtil.getConfiguredDomainNamesList());
                 request.setAttribute("RESPONSE", result.toString());
             }
        }catch(Exception e){
            // No error response is stored on failure, so RESPONSE stays unset by this handler.
            out.log(Level.FINE,"",e);
            
        }
        
        // Returned even after an exception, so the "result" view runs whether or not RESPONSE was
        // set.
        return "result";
    }
}
