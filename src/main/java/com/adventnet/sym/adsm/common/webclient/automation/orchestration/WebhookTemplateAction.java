/*
 * Serves the HTTP requests behind webhook template management: saving, copying and testing a
 * template, deleting one, listing columns and rows, previewing a notification template, loading
 * one for editing, and listing macros. Each method reads the login id from the session attribute
 * ADMP_SESSION_LOGIN_ID and takes messages from a resource bundle for the request. Most methods
 * check authorization against the webhook template action id before doing any work, and all of
 * them answer by printing one JSON object to the response. listTemplates returns the column layout
 * and paging defaults with an empty result list, while listTemplateRows fills in the rows from the
 * client's params.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration;

import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationAdminAuditHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.WebhookHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.workflow.WFNotificationUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMImpl;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state; the only static state is the logger and the shared singleton, so one
 * instance can serve concurrent requests.
 */
public class WebhookTemplateAction{

    /**
     * The logger is named after WebhookHandler, so its records share that logger's name and
     * configuration.
     */
    private static Logger logger = Logger.getLogger(WebhookHandler.class.getName());
    /**
     * volatile makes the double-checked locking in getInstance work: without it another thread
     * could see a reference to an instance that is not fully constructed.
     */
    private static volatile WebhookTemplateAction instance = null;

    /**
     * The outer null check skips the lock once the instance exists; the inner check under the lock
     * stops two threads that both saw null from each building an instance.
     */
    public static WebhookTemplateAction getInstance() {
		if (instance == null) {
			synchronized (WebhookTemplateAction.class) {
				if (instance == null){
					instance = new WebhookTemplateAction();
				}
			}
		}
		return instance;
  	}

    /**
     * Handles the copy, save and test actions from one JSON request parameter, webhookData, and
     * always writes statusObj in the finally block, even on the early return for access denied.
     */
    public void saveWebhookTemplate(HttpServletRequest request, HttpServletResponse httpResponse) {


        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        JSONObject statusObj = new JSONObject();
        JSONObject oldTemplate = new JSONObject();
		JSONObject newTemplate = new JSONObject();
        // The audit action is chosen below and given to the audit handler only after a successful
        // save.
        Integer auditAction = 0;

        // status stays false unless WebhookHandler.saveWebhookTemplate returns a replacement
        // status object.
        statusObj.put("status", false);

        try {

            if(!ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.WEBHOOK_TEMPLATE_ACTION_ID)){
                statusObj.put("statusMessage", rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied"));

                // Returning still runs the finally block, so the client gets status false with the
                // access-denied message.
                return;
            }

            String params = request.getParameter("webhookData");
            // Boolean.parseBoolean gives false for a missing parameter or any value other than
            // "true" in any case.
            boolean consentProvided =Boolean.parseBoolean(request.getParameter("consentProvided"));
            
            JSONObject webhookData = new JSONObject(params);

            Boolean isUpdate = webhookData.getBoolean("isUpdate");
			String action = webhookData.getString("action");
            // -1 marks a request with no WEBHOOK_ID; the same value goes to the name check and to
            // the save call.
            Long webhookTemplateID = webhookData.has("WEBHOOK_ID") ? webhookData.getLong("WEBHOOK_ID") : -1;
            String webhookName, description, targetURL, headersJSONString, parametersJSONString, messageType, messageBody, httpMethod, webhookResponse, webhookParamVsDataTypeStr;
			// For a copy, only the new name comes from the request; every other field is read from
			// the stored template with the given WEBHOOK_ID, and oldTemplate keeps that source for
			// the audit.
			if(action.equals("copy")){
				oldTemplate = WebhookHandler.getTemplateDetails(webhookTemplateID);
                webhookName = webhookData.getString("webhookName");
                description = oldTemplate.getString("DESCRIPTION");
                targetURL = oldTemplate.getString("URL");
                webhookParamVsDataTypeStr = oldTemplate.optString("webhookParamVsDataType");
                httpMethod = oldTemplate.getString("METHOD");
				// The stored arrays are turned into strings so both branches give the handler the
				// same string form as the headersJSON and parametersJSON request fields.
				headersJSONString = String.valueOf(oldTemplate.getJSONArray("HEADERS"));
				parametersJSONString = String.valueOf(oldTemplate.getJSONArray("PARAMETERS"));
                messageType = oldTemplate.getString("MESSAGE_TYPE");
                messageBody = oldTemplate.getString("MESSAGE");
			}
			else{
                webhookName = webhookData.getString("webhookName");
                description = webhookData.getString("description");
				targetURL = webhookData.getString("targetURL");
                webhookParamVsDataTypeStr = webhookData.optString("webhookParamVsDataType");
				httpMethod = webhookData.getString("httpMethod");
				headersJSONString = webhookData.getString("headersJSON");
				parametersJSONString = webhookData.getString("parametersJSON");
				messageType = webhookData.getString("messageType");
				messageBody = webhookData.getString("messageBody");
			}                                                       
            // optString gives "" when webhookResponse is absent, so the handler never receives
            // null here.
            webhookResponse = webhookData.optString("webhookResponse");
            JSONObject webhookParamVsDataType = new JSONObject();
            // Only a non-empty string is parsed; absent or empty input leaves an empty JSON
            // object.
            if(webhookParamVsDataTypeStr!=null && !webhookParamVsDataTypeStr.isEmpty()){
                webhookParamVsDataType = new JSONObject(webhookParamVsDataTypeStr);
            }
			
            // The exception sends control to the outer catch, which only prints it, so the client
            // receives status false with the duplicate-name message already placed in statusObj.
            if (!WebhookHandler.isValidWebhookName(webhookName, webhookTemplateID)) {
                String errorMessage = rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.template_same_name_already_exists");
                statusObj.put("statusMessage", errorMessage);
                throw new Exception(errorMessage);
            }

			// Only SAVE with isUpdate true counts as a change, and the action is renamed to UPDATE
			// before it reaches the handler. Example: action "save" with isUpdate true becomes
			// "UPDATE" with ACTION_MODIFIED; action "copy" with isUpdate true stays "copy" with
			// ACTION_CREATED.
			if(action.equalsIgnoreCase("SAVE") && isUpdate){
				action = "UPDATE";
				// The stored state is loaded before the save so the audit can compare the old and
				// new versions.
				oldTemplate = WebhookHandler.getTemplateDetails(webhookTemplateID);
				auditAction=AdminAuditConstants.ACTION_MODIFIED;
			}
			else{
				auditAction = AdminAuditConstants.ACTION_CREATED;
			}
            
            // appId arrives as a string and is parsed; when it is absent, 0 is used and the auth
            // block below is skipped. A non-numeric value throws into the outer catch.
            Long appId = webhookData.has("appId") ? Long.parseLong(webhookData.getString("appId")) : 0;
            Long customappId = 0L;
			JSONObject authHeader = null;
			JSONObject authParam = null;
			// An empty customappId string leaves the value at 0.
			if(webhookData.has("customappId") && !webhookData.getString("customappId").equalsIgnoreCase("")){
				customappId = webhookData.getLong("customappId");
			}
			// For a linked app, the access-token step runs on the app instance before its auth
			// details and header data are read. The data goes into exactly one of authParam or
			// authHeader: addTo "parameter" fills authParam, and a missing or different addTo
			// fills authHeader, leaving the other null.
			if(appId != 0){
				Long appInstanceId = ADMPExternalHCMUtil.getAppInstanceIdForAppId(appId);
				ADMPExternalHCMUtil.checkAndUpdateAccessTokn(appId, appInstanceId);
                JSONObject authDetails = ADMPExternalHCMImpl.getAuthDetails(appInstanceId, false);
                JSONObject authFields = authDetails.getJSONObject("authFields");
                if (authFields.has("addTo") && authFields.getString("addTo").equalsIgnoreCase("parameter")) {
                    authParam = ADMPExternalHCMUtil.getHeaderData(appInstanceId,false);
                } else {
                    authHeader = ADMPExternalHCMUtil.getHeaderData(appInstanceId,false);

                }
			}

            JSONObject objectDetails = new JSONObject();
            // Only TEST sends the caller's objectDetails, with the login id added; every other
            // action passes an empty object.
            if(action.equalsIgnoreCase("TEST")){
                objectDetails = webhookData.getJSONObject("objectDetails");
                objectDetails.put("loginId",loginId);
            }

            try {

                statusObj = WebhookHandler.saveWebhookTemplate(webhookTemplateID, webhookName, description, targetURL, 
                                        httpMethod, headersJSONString,parametersJSONString, messageType,messageBody, action,consentProvided,rb, objectDetails, appId, authHeader, authParam, webhookParamVsDataType, webhookResponse);
				// The audit runs only when the result carries webhookTemplateID; the template is
				// reloaded by that id so the audit compares stored states.
				if(statusObj.has("webhookTemplateID")){
					newTemplate = WebhookHandler.getTemplateDetails(statusObj.getLong("webhookTemplateID"));
					OrchestrationAdminAuditHandler.fillWebhookAuditDetails(loginId,auditAction,oldTemplate,newTemplate, rb);
				}
                       
        }
	catch (Exception e) {
            e.printStackTrace();
            // Any exception from the save or audit step sets this duplicate-name text as the
            // message. If the audit step threw, statusObj is the handler's returned object and
            // keeps its other fields.
            statusObj.put("statusMessage", rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.template_same_name_already_exists"));
        }

			
        } catch (Exception e) {
            // Failures before the save, such as bad JSON or a missing field, are only printed; the
            // finally block still sends the current statusObj.
            e.printStackTrace();
        }finally{
            // Errors while writing the response are ignored, so nothing escapes this method.
            try{
                httpResponse.setContentType("application/json");
                PrintWriter writer = httpResponse.getWriter();
                writer.print(statusObj.toString());
                writer.close();
            }catch(Exception e){

            }
        }

    }

    /**
     * Deletes one template by the WEBHOOK_ID parameter, refusing when an orchestration still uses
     * it, and writes the outcome as JSON.
     */
    public void deleteWebhookTemplate(HttpServletRequest request, HttpServletResponse response){
        
        JSONObject responseObj = new JSONObject();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        responseObj.put("status",false);
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        // The technician's full name is resolved before authorization because the audit entry on
        // success needs it.
        String technicianName = WorkFlowUtil.getFullName(loginId);

        try{
            if(!ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.WEBHOOK_TEMPLATE_ACTION_ID)){
                responseObj.put("statusMessage", rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.u_not_authorized_to_del_template"));
            }else{
            String webhookTemplateID = request.getParameter("WEBHOOK_ID");
            
            // The details are read before deleting so the name is still available for the audit
            // after the row is gone. A missing WEBHOOK_ID throws here, and because the catch only
            // prints, nothing is written to the response.
            JSONObject webhookDetails = WebhookHandler.getTemplateDetails(Long.parseLong(webhookTemplateID.toString()));
            String webhookName = webhookDetails.getString("WEBHOOK_NAME");
            // The in-use check comes first, so a template that an orchestration refers to is never
            // passed to the delete call; the message joins two bundle strings.
            if(OrchestrationUtil.isTemplateInUse(webhookTemplateID, "webhookIds")){
                responseObj.put("statusMessage",rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure")
                +rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_orchestration"));
            }else if(WebhookHandler.deleteWebhookTemplate(webhookTemplateID)){
                responseObj.put("statusMessage", rb.getString("admp.auto.mgmt_profile.orchestration_template.webhook_delete_success"));
                responseObj.put("status",true);
                // The audit is recorded only when the delete reports success; the empty map
                // carries no extra details.
                AdminAuditUtil.saveAuditDetails(technicianName, AdminAuditConstants.WEBHOOK_TEMPLATE_CATEGORY_ID, webhookName, AdminAuditConstants.ACTION_DELETED, loginId, Long.valueOf(webhookTemplateID),new HashMap<String,String>());
            }else{
                responseObj.put("statusMessage", rb.getString("admp.auto.mgmt_profile.orchestration_template.webhook_delete_failure"));
            }
            }

            // Reached for the unauthorized, in-use, success and failure outcomes alike.
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the grid layout for the template list: the column definitions, paging defaults and
     * sort settings, with an empty resultList.
     */
    public void listTemplates(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            
            JSONObject responseObj = new JSONObject();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            
            if(!ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.WEBHOOK_TEMPLATE_ACTION_ID)){
                responseObj.put("isAuthorized", false);
                responseObj.put("statusMessage", rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied"));
            }
            else{
                responseObj.put("isAuthorized", true);
                responseObj.put("resultList", new JSONArray());
                responseObj.put("multiValueList", new JSONObject());
                // This repeats the check made just above, so the value is true whenever this
                // branch runs.
                responseObj.put("isAuthorizedForWebhookTemplate", ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.WEBHOOK_TEMPLATE_ACTION_ID));
                Long cvId = ColumnConfiguration.getDefaultCvId("WebhookTemplate");
                ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);

                JSONArray cols = new JSONArray();
                // A fixed actions column always comes first at 10% width, before the configured
                // columns.
                JSONObject col = new JSONObject();
                col.put("columnName", "actions");
                col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_actions"));
                col.put("colWidth", "10%");
                cols.put(col);
                
                String columnName;
                // Each configured view column gets its display name from the bundle key in
                // DISPLAY_NAME, a 30% width, and search on every column except DESCRIPTION.
                // Example: three configured columns give 10 + 3 × 30 = 100%.
                for (int i = 0; i < viewColumnList.size(); i++) {
                    HashMap columnProp = (HashMap) viewColumnList.get(i);
                    col = new JSONObject();
                    columnName  = (String) columnProp.get("COLUMN_NAME");
                    col.put("columnName", columnName);
                    col.put("columnDispName", rb.getString((String) columnProp.get("DISPLAY_NAME")));
                    col.put("IS_SORT", (Boolean) columnProp.get("IS_SORT"));
                    col.put("SHOW_SEARCH", !columnName.equalsIgnoreCase("DESCRIPTION"));
                    col.put("colWidth", "30%");      
                    cols.put(col);
                }

                responseObj.put("cols",cols);
                
                JSONObject jsonObj = new JSONObject();
                // The paging starts at row 1 and shows up to the user's default range, with
                // totalCount 0 and isNavigate false, because no rows are fetched in this call.
                ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("WebhookTemplate");
                Integer range = NavigateRangeUtil.getDefaultRange("WebhookTemplate", loginId);
                Integer startIndex = 1;
                Integer totalCount = 0;
                Boolean isMiniNav = false ;
                jsonObj.put("startIndex", startIndex);
                jsonObj.put("toIndex", range);
                jsonObj.put("rangeList", new JSONArray(rangeList));
                jsonObj.put("range", range);
                jsonObj.put("isMiniNav", isMiniNav);
                jsonObj.put("totalCount", totalCount);
                jsonObj.put("isNavigate", false);
                responseObj.put("pageNavigateData", jsonObj);
                // The initial sort is on WEBHOOK_NAME with sortingOrder true.
                responseObj.put("sortCol","WEBHOOK_NAME");
                responseObj.put("sortingOrder",true);
            }
            
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Fetches the rows for the grid: the JSON in the params request parameter and the view columns
     * go to WebhookHandler.getTemplateList, whose result becomes the response.
     */
    public void listTemplateRows(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject responseObj = new JSONObject();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            
            if (!ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.WEBHOOK_TEMPLATE_ACTION_ID)) {
                responseObj.put("isAuthorized", false);
                responseObj.put("statusMessage", rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied"));
            } else {

                HttpSession session = request.getSession();
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                
                JSONObject reqParams = new JSONObject(request.getParameter("params"));
    
                // This is the same default view as listTemplates, so the row data lines up with
                // the column headers sent there.
                Long cvId = ColumnConfiguration.getDefaultCvId("WebhookTemplate");
                ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);

                responseObj = WebhookHandler.getTemplateList(reqParams, viewColumnList, loginId, rb);
                // This is added after the handler's object replaces responseObj; putting it
                // earlier would be lost.
                responseObj.put("isAuthorized", true);

            }
            
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one notification template for preview by its templateId parameter, wrapped in a
     * one-element array for the list lookup.
     */
    public void getTemplatePreviewDetails(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();

        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            
            Long[] templateIds = new Long[1];
            templateIds[0] = Long.valueOf(request.getParameter("templateId"));
            
            ArrayList<NotificationTemplate> notificationTemplates = NotificationTemplateHandler.getTemplateList(templateIds,rb);
            ArrayList macrosList = WFNotificationUtil.getMacrosList();
            
            // When no template matches, the response is an empty JSON object.
            if(notificationTemplates.size() > 0){

                NotificationTemplate notificationTemplate = notificationTemplates.get(0);
                JSONObject template = notificationTemplate.serializeToJsonObject();
    
                Integer templateFormatId = template.getInt("templateFormatId");
                // Templates with format id 2 keep their subject as serialized; all others have it
                // rebuilt.
                if (templateFormatId.intValue() != 2) {
                    // The subject and content hold resource keys; each is resolved through the
                    // bundle and then passed to replaceRBKeysWithMacros with the macro list.
                    template.put("subject", WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(notificationTemplate.getSubject()), macrosList, rb));
                }
    
                template.put("content", WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(notificationTemplate.getContent()), macrosList, rb));
                responseObj.put("template", template);
            }
            
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Loads one template for the edit form, or an empty object for a new one, along with the
     * session's domain list.
     */
    public void editTemplate(HttpServletRequest request, HttpServletResponse response){
        JSONObject responseObj = new JSONObject();
        try{
            HttpSession session = request.getSession();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

            if(!ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.WEBHOOK_TEMPLATE_ACTION_ID)){
                responseObj.put("statusMessage", rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied"));
            }
            else{

                JSONObject templateDetails = null;
                String templateId = request.getParameter("WEBHOOK_ID");
                // A missing WEBHOOK_ID or "0" means a new template, so nothing is loaded.
                if(templateId!= null && !templateId.equals("0")){
                    logger.log(Level.INFO, "Editing template Started ");
                    templateDetails = WebhookHandler.getTemplateDetails(Long.valueOf(templateId));
                }else{
                    templateDetails = new JSONObject();
                }
                responseObj.put("templateDetails", templateDetails);

                // The domain list comes from the auth object stored in the session and is sent for
                // new and existing templates alike.
                ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                ArrayList domainList = authObject.getDomainList();
                responseObj.put("domainList", domainList);
                // The response is written only in the authorized branch, so an unauthorized
                // request gets no JSON body from this method.
                response.setContentType("application/json");
                PrintWriter writer = response.getWriter();
                writer.print(responseObj.toString());
                writer.close();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
               
    }

    /**
     * Returns the webhook macros with a flag for the environment-variable action; it has no try
     * block, so any exception propagates to the caller.
     */
    public void getWebhookMacros(HttpServletRequest request, HttpServletResponse response) throws Exception{

 
        JSONObject responseObj = new JSONObject();
        
        // The flag starts true and is cleared only when the environment-variable authorization
        // check fails; the macros are sent either way.
        responseObj.put("isEnvVarActionAuthorized", true); 
        if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ENVIRONMENTAL_VAR_ACTION_ID)){
            responseObj.put("isEnvVarActionAuthorized", false); 
        }
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        JSONArray macros = WebhookHandler.getWebhookMacros("USER",false, rb);
        responseObj.put("macros", macros);
        response.setContentType("application/json");
        // The encoding is set before getWriter, as the servlet API needs for it to take effect on
        // the writer.
        response.setCharacterEncoding("UTF-8");
        
        PrintWriter out = response.getWriter();
        out.print(responseObj.toString());
        out.close();
        
    }
}
