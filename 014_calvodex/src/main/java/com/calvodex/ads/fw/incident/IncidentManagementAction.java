/*
 * Struts dispatch handlers for the incident-management settings screen. Each method reads request
 * parameters, delegates to IncidentManagementHandler, and writes the handler's JSON as the
 * response text. Reading a tool's configuration requires UserHandler.isAdmin(). Saving it also
 * requires that CommonUtil.isDemo() is false. When these checks fail, an empty JSON object is
 * written instead. Exceptions are caught and logged at INFO level rather than written to the
 * client, and each method returns mapping.findForward(null).
 */
package com.calvodex.ads.fw.incident;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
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

/**
 * Consumer for receiving request and building response for incident management details
 * <p><code>IncidentManagementAction.java</code></p>
 **/
public class IncidentManagementAction extends DispatchAction {

    /**
     * Looked up by the shared name "ADSLogger", so these entries go to the same logger as any
     * other code using that name.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * To get all the tools list added in the incident management
     * @return <code>ActionForward</code>
     */
    public ActionForward getAllIncidentTools(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            // No admin check is made in this method; the handler's array is serialized as is.
            JSONArray responseJSON = IncidentManagementHandler.getAllToolsList();
            CommonUtil.setResponseText(response, responseJSON.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return mapping.findForward(null);
    }

    /**
     * To get the configuration details of the selected tool
     * @return <code>ActionForward</code>
     */
    public ActionForward getConfigurationDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            // Starts as an empty object so that a non-admin caller gets "{}" rather than an error.
            JSONObject responseJSON = new JSONObject();
            if (UserHandler.isAdmin()) {
                // Null if the request carries no SELECTED_TOOL parameter; it is passed to the
                // handler unchanged.
                String toolName = request.getParameter("SELECTED_TOOL");
                responseJSON = IncidentManagementHandler.getConfigDetails(toolName);
            }
            CommonUtil.setResponseText(response, responseJSON.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return mapping.findForward(null);
    }

    /**
     * To test the connection status of the incident management center set by the given credentials
     * @return <code>ActionForward</code>
     */
    public ActionForward testToolConnection(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            // Resolved from the request so that the handler's status messages are localized for
            // the caller.
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            String toolName = request.getParameter("SELECTED_TOOL");
            JSONObject responseJSON = IncidentManagementHandler.testConnection(toolName, rb);
            CommonUtil.setResponseText(response, responseJSON.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return mapping.findForward(null);
    }

    /**
     * Saves the configuration details for the given tool
     * @return <code>ActionForward</code>
     */
    public ActionForward saveConfigurationDetails(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONObject responseJSON = new JSONObject();
            // Both checks must pass. An admin in demo mode still gets "{}" and nothing is saved.
            // The handler is given the whole request and reads the fields itself.
            if (UserHandler.isAdmin() && !CommonUtil.isDemo()) {
                responseJSON = IncidentManagementHandler.saveConfigurations(request, rb);
            }
            CommonUtil.setResponseText(response, responseJSON.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return actionmapping.findForward(null);
    }
}
