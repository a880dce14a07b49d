/*
 * Exposes incident-tool setup as Struts dispatch actions: each method reads request parameters,
 * hands them to IncidentManagementHandler, and writes the handler's JSON back as the response
 * text. All four methods log any exception at INFO level and then return
 * mapping.findForward(null), so a failure before setResponseText leaves the response body
 * unwritten. Reading and saving configuration require the current user to be an admin, and saving
 * is also refused in demo mode; a refused call still answers with an empty JSON object.
 */
package com.calvodex.ads.fw.incident;

import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentManagementAction extends DispatchAction {

    private static Logger logger = Logger.getLogger("ADSLogger");
    
	public IncidentManagementAction() {
	}

    public ActionForward getAllIncidentTools(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        try{
            JSONArray responseJSON = IncidentManagementHandler.getAllToolsList();
            CommonUtil.setResponseText(response, responseJSON.toString());
        } catch(Exception e) {
            logger.log(Level.INFO, " ",e);
        }
        // Every method ends this way; the result reaches the client through the response text, not
        // through a forward.
        return mapping.findForward(null);
    }

    public ActionForward getConfigurationDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        try{
            JSONObject responseJSON = new JSONObject();
            // A non-admin gets "{}" rather than an error, because responseJSON starts empty and is
            // written either way.
            if (UserHandler.isAdmin()) {
                String toolName = request.getParameter("SELECTED_TOOL");
                responseJSON = IncidentManagementHandler.getConfigDetails(toolName);
            }
            CommonUtil.setResponseText(response, responseJSON.toString());
        } catch(Exception e) {
            logger.log(Level.INFO, " ",e);
        }
        return mapping.findForward(null);
    }

    public ActionForward testToolConnection(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        try{
            String toolName = request.getParameter("SELECTED_TOOL");
            // The reply is {"STATUS": true} or {"STATUS": false}, or {} when the tool is unknown
            // or the check threw.
            JSONObject responseJSON = IncidentManagementHandler.testConnection(toolName);
            CommonUtil.setResponseText(response, responseJSON.toString());
        } catch(Exception e) {
            logger.log(Level.INFO, " ",e);
        }
        return mapping.findForward(null);
    }

    public ActionForward saveConfigurationDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{	    	
        try{
            JSONObject responseJSON = new JSONObject();
            // Both checks must pass; otherwise the empty object is sent and nothing is stored.
            if (UserHandler.isAdmin() && !CommonUtil.isDemo()) {
                responseJSON = IncidentManagementHandler.saveConfigurations(request);
            }
            CommonUtil.setResponseText(response, responseJSON.toString());
        }
        catch(Exception e){
            logger.log(Level.INFO, " ",e);
        }
        return mapping.findForward(null);
    }
}
