/*
 * Serves the notification template admin screens over HTTP in two styles: Struts dispatch methods
 * that return an ActionForward and fill request attributes for a view, and methods taking only the
 * request and response that write a JSON body. Most mutating and editing entry points first check
 * ClientAuthorizationUtil, accepting either the template action id or the workflow config id, and
 * answer an {"isAuthorized": false} JSON object or a forward to /403Error.do when both fail.
 * Saving checks for duplicate names and refused module changes before handing the parsed JSON to
 * NotificationTemplateHandler. Its status codes are then mapped to resource bundle messages.
 * Deletion and delete checks map in-use codes to messages, and the mail/mobile attribute methods
 * read and rewrite the ADSMMailMobileAttributes rows for each domain the login can see. The
 * listing methods store the default view's columns in viewColumnList, which the row methods read
 * later on the same instance.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.server.util.SMSServerUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFNotificationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NotificationTemplateAction extends DispatchAction class and used for
 * doing action on Notification Template section
 */

public class NotificationTemplateAction extends DispatchAction  {
	
	/**
	 * Column list of the default "NotificationTemplate" custom view, as HashMaps with COLUMN_NAME,
	 * DISPLAY_NAME and IS_SORT keys. Only the two listTemplates methods write it, and
	 * listTemplatesRows and listTemplateRows pass it to the handler, so a row call on an instance
	 * where no listing call has run passes null. The value is shared by every request this
	 * instance serves and holds whatever the last listing call loaded.
	 */
	ArrayList viewColumnList = null;
	private static Logger logger = Logger.getLogger(NotificationProfileAction.class.getName());
	/**
	 * volatile makes a thread that sees a non-null reference in getInstance also see a fully
	 * constructed object under double-checked locking.
	 */
	private static volatile NotificationTemplateAction instance = null;
	
	/**
	 * Lazily creates one shared instance: the outer check skips the lock once it exists, and the
	 * second check inside the lock stops two threads that both saw null from each creating an
	 * object. Every caller of this method gets the same object.
	 */
	public static NotificationTemplateAction getInstance(){
		if(instance == null){
			synchronized (NotificationTemplateAction.class) {
				if(instance == null){
					instance = new NotificationTemplateAction();
				}
			}
		}
		
		return instance;
	}
	
	
	

	/**
	 * Struts entry for the template page: it checks the notification profile action id, not the
	 * template one, and sends unauthorized users to /403Error.do. It refreshes the shared column
	 * list before forwarding to "notificationTemplates", so a later listTemplatesRows on this
	 * instance has columns to use.
	 */
	public ActionForward listTemplates(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID)){
			return new ActionForward("/403Error.do");
		}
		Long cvId = ColumnConfiguration.getDefaultCvId("NotificationTemplate");
		viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
		request.setAttribute("columnList", viewColumnList);
		return mapping.findForward("notificationTemplates");
	}
	
	/**
	 * Creates or updates a template from the "params" JSON, which must hold templateName,
	 * templateId as a string ("0" for a new template) and moduleCategory. The request is refused
	 * when another template already owns the name or when an in-use template would change module.
	 * Otherwise the handler saves it and its code is mapped to a message. The result is written as
	 * JSON and null is returned, so Struts performs no forward.
	 */
	public ActionForward saveTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
			response.setContentType("application/json");
			ClientUtil.writeJSONResponse(response,new org.json.JSONObject().put("isAuthorized", false));
			return null;
		}
		String params = request.getParameter("params");
		// Boolean.parseBoolean yields true only for "true" in any case, so a missing
		// consentProvided parameter counts as no consent.
		boolean consentProvided = Boolean.parseBoolean(request.getParameter("consentProvided"));
		
		logger.log(Level.INFO, "Template creation params: "+params);
		
		Long sessionLoginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Integer statusCode = 0;
		String statusMessage ="";
		logger.log(Level.INFO, " check template Name Called");
		// There is no try block here, so a missing or malformed params string, or a missing key in
		// the get calls below, throws out of the method instead of producing a status response.
		JSONObject json = new JSONObject(params);
		String templateName = (String) json.get("templateName");
		// The cast needs templateId to arrive as a JSON string; a numeric JSON value makes the
		// cast fail with ClassCastException.
		Long currentTemplateId = Long.valueOf((String)json.get("templateId"));
		// Looks up whichever template currently owns the requested name; the tests below treat 0
		// as no template having that name.
		Long templateId = NotificationTemplateHandler.getTemplateId(templateName);
		Boolean isChangeModuleAllowed = Boolean.TRUE;
		String moduleCategory = (String)json.get("moduleCategory");
		// Only an existing template can hit the module lock. If its stored MODULE_NAME differs
		// from the requested category, ignoring case, and isTemplateInUse returns a nonzero code,
		// the change is refused. For example, a template stored as "Automation" and requested as
		// "Workflow" while used by a profile is blocked.
		if(!currentTemplateId.equals(0L)){
			JSONObject templateDetails = NotificationTemplateHandler.getTemplateDetails(currentTemplateId, rb);
			String moduleName = (String) templateDetails.get("MODULE_NAME");
			System.out.print("moduleName::"+moduleName);
			if(!moduleName.equalsIgnoreCase(moduleCategory) && !NotificationTemplateHandler.isTemplateInUse(currentTemplateId).equals(0) ){
				isChangeModuleAllowed= Boolean.FALSE;
			}
		}
		// For Workflow templates any client-sent "format" key is dropped before the JSON reaches
		// addTemplateDetails.
		if(moduleCategory.equalsIgnoreCase("Workflow")){
			if(json.has("format")){
				json.remove("format");
			}
		}
		// A name clash exists only when the name belongs to a different id. Editing id 12 named
		// "X" where getTemplateId("X") returns 12 passes, but a return of 7 is a duplicate. A new
		// template (current id 0) whose name maps to 7 is also a duplicate. When both checks fail,
		// the module-change code wins, because the duplicate branch needs isChangeModuleAllowed to
		// be true.
		if((!templateId.equals(0L) && !templateId.equals(currentTemplateId)) || !isChangeModuleAllowed ){
			if(isChangeModuleAllowed) {
				statusCode = NotificationConstants.DUPLICATE_TEMPLATE_NAME;
				statusMessage = rb.getString("admp.admin.notificationTemplate.duplicate_template_name");
			}else if (!isChangeModuleAllowed){
				statusCode = NotificationConstants.CANNOT_CHANGE_MODULE_NAME;
				statusMessage = rb.getString("admp.admin.notificationTemplate.cannot_change_module");
			}
		}else{			
			// Codes outside the five mapped below are still returned, but with an empty
			// statusMessage.
			statusCode = NotificationTemplateHandler.addTemplateDetails(json, consentProvided,sessionLoginId, rb);
			if(statusCode.equals(NotificationConstants.EDIT_TEMPLATE_FAILURE)){
				statusMessage = rb.getString("admp.admin.notificationTemplate.editTemplate_failure");
			}else if(statusCode.equals(NotificationConstants.CREATE_TEMPLATE_FAILURE)){
				statusMessage = rb.getString("admp.admin.notificationTemplate.createTemplate_failure");
			}else if(statusCode.equals(NotificationConstants.EDIT_TEMPLATE_PARTIAL_SUCCESS)){
				statusMessage = rb.getString("admp.admin.notificationTemplate.editTemplate_partially_updated");
			}
			else if(statusCode.equals(NotificationConstants.EDIT_TEMPLATE_SUCCESS)){
				statusMessage = rb.getString("admp.admin.notificationTemplate.editTemplate_success");
			}else if(statusCode.equals(NotificationConstants.CREATE_TEMPLATE_SUCCESS)){
				statusMessage = rb.getString("admp.admin.notificationTemplate.createTemplate_success");
			}
			logger.log(Level.INFO, "Template creation : "+statusMessage);
		}
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("statusCode", statusCode);
		jsonObj.put("statusMessage", statusMessage);
		response.setContentType("application/json");
		PrintWriter writer = response.getWriter();
		writer.print(jsonObj.toString());
		return null;
	}

	/**
	 * Passes the request, the shared column list and the bundle to the handler, then forwards to
	 * "templatesList". No authorization check is made here, and columns come only from an earlier
	 * listTemplates call on this instance.
	 */
	public ActionForward listTemplatesRows(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		NotificationTemplateHandler.getTemplateList(request,viewColumnList, ResourceBundleMgr.getInstance().getBundle(request));
		return mapping.findForward("templatesList");
	}

	/**
	 * Checks whether the template is permitted to be deleted
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward isdeleteTemplateAllowed(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Reports whether a template can be deleted without deleting it. No authorization check is
		// made, and the body is written without setting a content type.
		AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
		// A missing or non-numeric templateId throws NumberFormatException, which leaves the
		// method because nothing here catches it.
		Long templateId = new Long(request.getParameter("templateId"));
		// The in-use code also serves as the response's statusCode. Codes outside the failure
		// branches below leave statusMessage empty.
		Integer statusCode = NotificationTemplateHandler.isTemplateInUse(templateId);

		PrintWriter writer = response.getWriter();
		String statusMessage = "";

		// Profile, automation, workflow and SLA reasons are sent alone, while orchestration and
		// report failures get the generic delete-failure text in front of the reason.
		if (statusCode.equals(NotificationConstants.DELETE_MGMT_TEMPLATE_FAILURE)) {
			statusMessage = rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_profile");
		} else if (statusCode.equals(NotificationConstants.DELETE_AUTOMATION_TEMPLATE_FAILURE)) {
			statusMessage = rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_automation");
		} else if (statusCode.equals(NotificationConstants.DELETE_WORKFLOW_TEMPLATE_FAILURE)) {
			statusMessage = rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_workflow");
		}else if (statusCode.equals(NotificationConstants.DELETE_SLA_TEMPLATE_FAILURE)) {
			statusMessage = rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_sla");
		} else if (statusCode.equals(NotificationConstants.DELETE_ORCHESTRATION_TEMPLATE_FAILURE)) {
			statusMessage = rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure")+rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_orchestration");
		}else if(statusCode.equals(NotificationConstants.DELETE_REPORT_TEMPLATE_FAILURE)){
			statusMessage = rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure")+rb.getString("server.usermanagement.UserTemplateHandler.illegal_operation_default_template_cannot_be_deleted");
		}

		JSONObject json = new JSONObject();
		json.put("templateId", templateId);
		json.put("statusMessage",statusMessage);
		json.put("statusCode",statusCode);

		writer.print(json);

		return null;
	
	}
	
	/**
	 * Attempt to delete the template and renders the status of execution
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward deleteTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Deletes the template named by templateId and writes {statusCode, statusMessage}. Every
		// failure branch puts the generic delete-failure text in front of the reason. Any
		// exception is printed and caught, and the method still returns null, so the client may
		// get an empty body.
		if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
			response.setContentType("application/json");
			ClientUtil.writeJSONResponse(response,new org.json.JSONObject().put("isAuthorized", false));
			return null;
		}
		logger.log(Level.INFO, "Going to delete Layout");
		request.getLocale();
		AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
		// statusMessage starts as null, and org.json's put with a null value leaves the key out. A
		// code with no branch below, including the 0 kept when templateId is absent, can therefore
		// yield JSON with only statusCode.
		String statusMessage = null;
		Integer statusCode = 0;
	
		try {
			String templateId = request.getParameter("templateId");
			if (templateId != null) {
				// A missing templateId skips the delete, and statusCode stays 0. A non-numeric
				// value throws NumberFormatException into the catch below.
				statusCode = NotificationTemplateHandler.deleteTemplate(new Long(templateId));
			}
			// DELETE_REPORT_TEMPLATE_FAILURE has no branch in this method, unlike the JSON
			// deleteTemplate and isdeleteTemplateAllowed.
			if (statusCode.equals(NotificationConstants.DELETE_TEMPLATE_SUCCESS)) {
				statusMessage = rb.getString("admp.admin.notificationTemplate.deleteTemplate_success");
	
			}else if (statusCode.equals(NotificationConstants.DELETE_MGMT_TEMPLATE_FAILURE)) {
				statusMessage = rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure")+rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_profile");
	
			}else if (statusCode.equals(NotificationConstants.DELETE_AUTOMATION_TEMPLATE_FAILURE)) {
				statusMessage = rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure")+rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_automation");
	
			} else if (statusCode.equals(NotificationConstants.DELETE_WORKFLOW_TEMPLATE_FAILURE)){
				statusMessage = rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure")+rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_workflow");
	
			} else if (statusCode.equals(NotificationConstants.DELETE_ORCHESTRATION_TEMPLATE_FAILURE)) {
				statusMessage = rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure")+rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_orchestration");
	
			} else if (statusCode.equals(NotificationConstants.DELETE_SLA_TEMPLATE_FAILURE)) {
				statusMessage = rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure")+rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_sla");
			}
			
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("statusCode", statusCode);
			jsonObj.put("statusMessage", statusMessage);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(jsonObj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Prepares the create/edit view: it loads stored details for an existing id or an empty object
	 * for a new template. It echoes the caller's navigation parameters and sets whether the module
	 * may change. It also loads the recipient and macro lists the form needs, then forwards to
	 * "createEditTemplate".
	 */
	public ActionForward editTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
			return new ActionForward("/403Error.do");
		}
		HttpSession session = request.getSession();
		AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
		Boolean isWorkflowConfigured = false;
		// The result of the check against action id 8000 is passed to getRecipientMacroList as its
		// isWorkflowConfigured argument.
		if(ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(8000L))){
			isWorkflowConfigured = true;
		}
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONObject templateDetails = null;
		String templateId = request.getParameter("templateId");
		// In this Struts variant a missing or empty templateId means a new template; the JSON
		// editTemplate uses "0" for that instead.
		if(templateId != null && !templateId.equals("")){
			logger.log(Level.INFO, "Editing template Started ");
			templateDetails = NotificationTemplateHandler.getTemplateDetails(Long.valueOf(templateId), rb);
		}else{
			templateDetails = new JSONObject();
		}
		// cancelMethod, saveMethod and moduleName are copied through unchanged only when present,
		// so the view can tell what to call after cancel or save.
		if(request.getParameter("cancelMethod") != null){
			request.setAttribute("cancelMethod", request.getParameter("cancelMethod"));
		}
		if(request.getParameter("saveMethod") != null){
			request.setAttribute("saveMethod", request.getParameter("saveMethod"));
		}
		if(request.getParameter("moduleName") != null){
			request.setAttribute("moduleName", request.getParameter("moduleName"));
		}
		request.setAttribute("templateDetails", templateDetails);
		Boolean isChangeModuleAllowed = true;
		// The module selector is locked whenever an existing template is reported in use by a
		// nonzero isTemplateInUse code; a new template is never locked.
		if(templateId != null && !templateId.equals("") && !NotificationTemplateHandler.isTemplateInUse(Long.valueOf(templateId)).equals(0)){
			isChangeModuleAllowed = false;
		}
		request.setAttribute("isChangeModuleAllowed", isChangeModuleAllowed);
		request.setAttribute("recipientList", NotificationTemplateHandler.getRecipientList(loginId, rb, null));
		request.setAttribute("recipientMacroList", NotificationTemplateHandler.getRecipientMacroList(loginId, rb, null, isWorkflowConfigured));
		request.setAttribute("macroList", NotificationTemplateHandler.getMacrosList());
		request.setAttribute("recipientSMSMacroList", NotificationTemplateHandler.getRecipientSMSMacroList(null));
		return mapping.findForward("createEditTemplate");
	}
	
	/**
	 * Builds autofill suggestions for a recipient field. "to" or "cc" set to "true" selects the
	 * email lists, otherwise "sms" set to "true" selects SMS macros, and with none of them set it
	 * forwards with no attributes. The email and SMS branches need params to carry "recipient",
	 * and the email branch also needs "moduleCategory". getString throws JSONException when a key
	 * is absent. No authorization check is made here.
	 */
	public ActionForward getRecipientLists(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		HttpSession session = request.getSession();
		AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONObject params = new JSONObject(request.getParameter("params"));
		
		if( (request.getParameter("to") != null && Boolean.valueOf(request.getParameter("to").toString())) || (request.getParameter("cc") != null && Boolean.valueOf(request.getParameter("cc").toString()) ) ){
			Boolean isWorkflowConfigured = false;
			if(ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(8000L))){
				isWorkflowConfigured = true;
			}
		// The handler returns macro arrays keyed by module category, and only the requested
		// category's array is exposed. A category with no entry gives null, and setAttribute with
		// null removes the attribute.
		Hashtable recipientMacroList = NotificationTemplateHandler.getRecipientMacroList(loginId, rb, params.getString("recipient"), isWorkflowConfigured);
		request.setAttribute("recipientMacroList", (JSONArray)recipientMacroList.get(params.getString("moduleCategory")));
		request.setAttribute("autoFillRecipientList", NotificationTemplateHandler.getRecipientList(loginId, rb, params.getString("recipient")));
		request.setAttribute("moduleCategory", params.getString("moduleCategory"));
		// When both "to" and "cc" are true, the "to" autofill id is used.
		if(request.getParameter("to") != null && Boolean.valueOf(request.getParameter("to").toString())){
			request.setAttribute("autofillId", NotificationConstants.EMAIL_AUTO_FILL_ID);
		}else{
			request.setAttribute("autofillId", NotificationConstants.EMAIL_CC_AUTO_FILL_ID);
		}
		}else if(request.getParameter("sms") != null && Boolean.valueOf(request.getParameter("sms").toString())){
				request.setAttribute("recipientSMSMacroList", NotificationTemplateHandler.getRecipientSMSMacroList(params.getString("recipient")));
				request.setAttribute("autofillId", NotificationConstants.SMS_AUTO_FILL_ID);
		}
		return mapping.findForward("autoFillRecipients");
	}
	
	/**
	 * Writes one page of templates as JSON, using a fixed page size of 5. Any exception is printed
	 * and nothing is written.
	 */
	public ActionForward searchTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			String paramStr = request.getParameter("params");
			JSONObject params = new JSONObject(paramStr);
			int pageNumber = 1;
			// pageNumber must be present as a JSON string: get throws for a missing key and the
			// cast fails for a number, so the default of 1 applies only if get returns null.
			if(params.get("pageNumber") != null ){
				pageNumber = Integer.parseInt((String)params.get("pageNumber"));
			}
			JSONObject list = null;
			String searchText = "";
			// isNull is true for both a missing key and a JSON null, and either case searches with
			// empty text.
			if(!params.isNull("searchText")){
				searchText=(String) params.get("searchText");
			}
			int range = 5;
			// Converts a 1-based page number to a 1-based start row: page 3 gives (3-1)*5+1 = 11,
			// covering rows 11 to 15.
			int startIndex = (pageNumber-1)*range+1;
			list = NotificationTemplateHandler.listTemplates(searchText, startIndex, range, rb);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(list.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Lists the templates whose FORMAT_ID matches the templateFormatId parameter, filtered by
	 * searchString, for a picker popup. The handler is called with -1 for both start and range. A
	 * missing or non-numeric templateFormatId throws inside the try, so the exception is printed
	 * and nothing is written.
	 */
	public ActionForward searchTemplateFromPopup(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			String searchStr = request.getParameter("searchString");
			String templateFormatId = request.getParameter("templateFormatId");
			Criteria crit = new Criteria(Column.getColumn("MgmtNotifyTemplates", "FORMAT_ID"), Integer.parseInt(templateFormatId),0);
			JSONObject list = NotificationTemplateHandler.listTemplates(searchStr, crit, -1, -1, rb);
			// The requested format id is echoed back so the client can tell which format the list
			// answers.
			list.put("templateFormatId", templateFormatId);

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(list.toString());
		} catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Sends the grid's initial metadata with an empty result list: column definitions, navigation
	 * defaults, sort settings and a mail/SMS server alert. Rows come later from listTemplateRows.
	 * Authorization accepts the profile or workflow config action id, and an unauthorized caller
	 * gets only isAuthorized false.
	 */
	public void listTemplates(HttpServletRequest request, HttpServletResponse response) throws Exception  {
		try {
			JSONObject responseObj = new JSONObject();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)){
				responseObj.put("isAuthorized", false);
			} else {
				responseObj.put("isAuthorized", true);
				responseObj.put("resultList", new JSONArray());
				responseObj.put("multiValueList", new JSONObject());
				responseObj.put("isAuthorizedForNotificationTemplate", ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID));
				responseObj.put("isAuthorizedForMailAndMobileAttributes", ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_MAIL_MOBILE_ATTRIBUTES_ACTION_ID));
				Long cvId = ColumnConfiguration.getDefaultCvId("NotificationTemplate");
				// Refreshes the shared column list that listTemplateRows later passes to the
				// handler.
				viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
				JSONArray cols = new JSONArray();
				// A synthetic "actions" column at 10% width always comes first, ahead of the
				// configured columns.
				JSONObject col = new JSONObject();
				col.put("columnName", "actions");
				col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_actions"));
				col.put("colWidth", "10%");
				cols.put(col);
				for (int i = 0; i < viewColumnList.size(); i++) {

					HashMap columnProp = ((HashMap) viewColumnList.get(i));
					col = new JSONObject();

					String columnName = (String) columnProp.get("COLUMN_NAME");
					col.put("columnName", columnName);
					// DISPLAY_NAME holds a resource bundle key, so the header text comes out
					// localized.
					col.put("columnDispName", rb.getString((String)columnProp.get("DISPLAY_NAME")));
					col.put("IS_SORT", (Boolean) columnProp.get("IS_SORT"));
					col.put("SHOW_SEARCH", true);
					// FORMAT_ID and MODULE_NAME get 15% width and a dropdown of fixed search
					// values; any other column gets 30% and no dropdown.
					if(columnName.equalsIgnoreCase("FORMAT_ID")) {
						col.put("colWidth", "15%");
						col.put("SEARCH_VALUES", getFormatTypes(rb));
					} else if(columnName.equalsIgnoreCase("MODULE_NAME")) {
						col.put("colWidth", "15%");
						col.put("SEARCH_VALUES", getModules(rb));
					} else {
						col.put("colWidth", "30%");
					}
					cols.put(col);
				}
				responseObj.put("cols", cols);

				JSONObject jsonObj = new JSONObject();
				ArrayList rangeList=NavigateRangeUtil.getRangeListForModule("NotificationTemplate");
				Integer range = NavigateRangeUtil.getDefaultRange( "NotificationTemplate", loginId );

				// Navigation starts at row 1 with toIndex equal to the user's default range and
				// totalCount 0, because no rows are loaded in this call.
				jsonObj.put("startIndex",1);
				jsonObj.put("toIndex", range);
				jsonObj.put("rangeList", new JSONArray(rangeList));
				jsonObj.put("range", range);
				jsonObj.put("isMiniNav",false);
				jsonObj.put("totalCount",0);
				jsonObj.put("isNavigate",false);
				responseObj.put("pageNavigateData", jsonObj);
				responseObj.put("sortCol", "MGMT_NOTIFY_TEMPLATE_NAME");
				responseObj.put("sortingOrder", true);

				boolean isMailServerConfigured = false;
				boolean isSMSServerConfigured = false;
				Properties prop = MailServerUtil.getMailProps();
				String mailserver="";
				// The mail server counts as configured only when the mail properties exist and
				// MAIL_SERVER is a non-empty string.
				if(prop != null && (String)prop.get("MAIL_SERVER")!= null){
					mailserver = (String) prop.get("MAIL_SERVER");
				}

				JSONObject smsSettings = SMSServerUtil.getSMSSettings();

				if (mailserver != null && !mailserver.equals("")) {
					isMailServerConfigured = true;
				}
				// SMS counts as configured only when settings exist and API_SETTINGS is present
				// and not JSON null.
				if (smsSettings != null && !(smsSettings.isNull("API_SETTINGS"))) {
					isSMSServerConfigured = true;
				}

				JSONObject serverSettingsAlert = new JSONObject();
				String serverSettingsAlertMsg = "";
				String actionArg = "mail";
				serverSettingsAlert.put("status", "warning");
				// There are four cases. With both servers configured, no alert is shown. With SMS
				// only, the mail message is shown. With mail only, the SMS message is shown and
				// actionArg becomes "sms". With neither, the general message is shown and
				// actionArg stays "mail". status is "warning" in every case.
				if(isMailServerConfigured && isSMSServerConfigured){
					serverSettingsAlertMsg ="";
					serverSettingsAlert.put("show", false);
				} else if (!isMailServerConfigured && isSMSServerConfigured) {
					serverSettingsAlertMsg = rb.getString("admp.admin.gen_settgs.server.text.configure_mail_server_settings");
					serverSettingsAlert.put("show", true);
				} else if (!isSMSServerConfigured && isMailServerConfigured) {
					serverSettingsAlertMsg = rb.getString("admp.admin.server_settings.configure_sms_server_settings");
					serverSettingsAlert.put("show", true);
					actionArg = "sms";
				} else{
					serverSettingsAlertMsg = rb.getString("admp.admin.server_settings.configure_server_settings");
					serverSettingsAlert.put("show", true);
				}
				boolean isServerSettingsDelegated = ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SERVER_ACTION_ID);
				// The "here" link and the showServerSettings callback are added only when a
				// message exists and the user also holds the server action id; otherwise the alert
				// is plain text.
				if(isServerSettingsDelegated && !serverSettingsAlertMsg.equalsIgnoreCase("")){
					serverSettingsAlertMsg+= " "+rb.getString("admp.admin.server_settings.configuration.ember_link");
					serverSettingsAlert.put("actionText", rb.getString("admp.common.text.here"));
					serverSettingsAlert.put("actionArg", actionArg);
					serverSettingsAlert.put("callbackAction", "showServerSettings");
				}
				serverSettingsAlert.put("message", serverSettingsAlertMsg);
				responseObj.put("serverSettingsAlert", serverSettingsAlert);
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			// Closing the writer ends the response body after the single JSON write.
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Search options for the FORMAT_ID column: a blank "select" entry, then the values 1, 2 and 3
	 * with their localized labels. The empty string value stands for no filter.
	 */
	private JSONArray getFormatTypes(AdventNetResourceBundle rb) throws Exception {
		JSONArray searchValues = new JSONArray();
		JSONObject searchVal = new JSONObject();
		searchVal.put("value", "");
		searchVal.put("label", rb.getString("admp.admin.custom_settgs.naming_formt.attribvalue_select"));
		searchValues.put(searchVal);
		
		searchVal = new JSONObject();
		searchVal.put("value", 1);
		searchVal.put("label", rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_email"));
		searchValues.put(searchVal);
		
		searchVal = new JSONObject();
		searchVal.put("value", 2);
		searchVal.put("label", rb.getString("admp.admin.notificationTemplate.format.sms"));
		searchValues.put(searchVal);
		
		searchVal = new JSONObject();
		searchVal.put("value", 3);
		searchVal.put("label", rb.getString("admp.admin.notification_template.create_template.both"));
		searchValues.put(searchVal);
		
		return searchValues;
	}

	/**
	 * Search options for the MODULE_NAME column: a blank entry, then the stored module values
	 * Management, Automation, Workflow and Report with localized labels. "Workflow" is the same
	 * value saveTemplate compares moduleCategory against.
	 */
	private JSONArray getModules(AdventNetResourceBundle rb) throws Exception {
		JSONArray searchValues = new JSONArray();
		JSONObject searchVal = new JSONObject();
		searchVal.put("value", "");
		searchVal.put("label", rb.getString("admp.admin.custom_settgs.naming_formt.attribvalue_select"));
		searchValues.put(searchVal);

		searchVal = new JSONObject();
		searchVal.put("value", "Management");
		searchVal.put("label", rb.getString("admp.admin.notification_template.create_template.module_category.management"));
		searchValues.put(searchVal);
		
		searchVal = new JSONObject();
		searchVal.put("value", "Automation");
		searchVal.put("label", rb.getString("admp.tab.automation"));
		searchValues.put(searchVal);
		
		searchVal = new JSONObject();
		searchVal.put("value", "Workflow");
		searchVal.put("label", rb.getString("admp.tab.workflow"));
		searchValues.put(searchVal);
				
		searchVal = new JSONObject();
		searchVal.put("value", "Report");
		searchVal.put("label", rb.getString("admp.notification.module_name.report"));
		searchValues.put(searchVal);
		return searchValues;
	}
	
	/**
	 * Writes one page of rows for the grid that listTemplates describes, passing the client's
	 * params JSON and the shared column list to the handler. Any exception, including one from a
	 * missing params string, is printed and nothing is written.
	 */
	public void listTemplateRows(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response,new org.json.JSONObject().put("isAuthorized", false));
				return;
			}
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			JSONObject responseObj = NotificationTemplateHandler.getTemplateList(reqParams, viewColumnList, loginId, rb);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * JSON delete entry point. It returns the reason text without the generic failure prefix,
	 * except for orchestration and report failures, which get it. A missing or non-numeric
	 * templateId throws inside the try, so nothing is written. Codes with no branch are returned
	 * with an empty statusMessage.
	 */
	public void deleteTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception{
		logger.log(Level.INFO, "Going to delete Layout");
		AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
		String statusMessage = "";
		try {
			if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response,new org.json.JSONObject().put("isAuthorized", false));
				return;
			}
			Long templateId = new Long(request.getParameter("templateId"));
			Integer statusCode = NotificationTemplateHandler.deleteTemplate(templateId);

			if (statusCode.equals(NotificationConstants.DELETE_TEMPLATE_SUCCESS)) {
				statusMessage = rb.getString("admp.admin.notificationTemplate.deleteTemplate_success");

			}else if (statusCode.equals(NotificationConstants.DELETE_MGMT_TEMPLATE_FAILURE)) {
				statusMessage = rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_profile");

			}else if (statusCode.equals(NotificationConstants.DELETE_AUTOMATION_TEMPLATE_FAILURE)) {
				statusMessage = rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_automation");

			} else if (statusCode.equals(NotificationConstants.DELETE_WORKFLOW_TEMPLATE_FAILURE)){
				statusMessage = rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_workflow");

			}else if (statusCode.equals(NotificationConstants.DELETE_SLA_TEMPLATE_FAILURE)){
				statusMessage = rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_sla");

			} else if (statusCode.equals(NotificationConstants.DELETE_ORCHESTRATION_TEMPLATE_FAILURE)) {
				statusMessage = rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure")+rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_orchestration");
			} else if(statusCode.equals(NotificationConstants.DELETE_REPORT_TEMPLATE_FAILURE)){
				statusMessage = rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure")+rb.getString("server.usermanagement.UserTemplateHandler.illegal_operation_default_template_cannot_be_deleted");
			}

			JSONObject jsonObj = new JSONObject();
			jsonObj.put("statusCode", statusCode);
			jsonObj.put("statusMessage",statusMessage);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(jsonObj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lists the templates of one module grouped into email, SMS and both arrays for a selection
	 * picker. Subject and content are stored as resource bundle keys, so each is resolved through
	 * the bundle and then passed through replaceRBKeysWithMacros with the workflow macro list. No
	 * authorization gate is applied to the list itself.
	 */
	public void getTemplateSelectionDetails(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObj = new JSONObject();
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession httpsession = request.getSession();
			Long loginId = (Long) httpsession.getAttribute("ADMP_SESSION_LOGIN_ID");
			String moduleName = request.getParameter("moduleName");
			
			ArrayList<NotificationTemplate> notificationTemplates = NotificationTemplateHandler.getTemplateList(moduleName, rb);
			ArrayList macrosList = WFNotificationUtil.getMacrosList();
			
			// The check against action id 5278 is sent to the client as
			// isCreateTemplateAuthorized.
			boolean isCreateTemplateAuthorized = ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5278L)); 
			
			JSONArray emailTemplates = new JSONArray();
			JSONArray smsTemplates = new JSONArray();
			JSONArray bothTemplates = new JSONArray();
			for(int i=0;i<notificationTemplates.size();i++){
				NotificationTemplate notificationTemplate = notificationTemplates.get(i);
				// The format tests run in order, email first, so a template lands in the first
				// group whose test passes. One matching none of the three is left out of all
				// arrays.
				if(notificationTemplate.isEmailTemplate()){
					JSONObject template = notificationTemplate.serializeToJsonObject();
					template.put("subject", WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(notificationTemplate.getSubject()), macrosList, rb));
					template.put("content", WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(notificationTemplate.getContent()), macrosList, rb));
					emailTemplates.put(template);
				}else if(notificationTemplate.isSMSTemplate()){
					JSONObject template = notificationTemplate.serializeToJsonObject();
					template.put("content", WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(notificationTemplate.getContent()), macrosList, rb));
					smsTemplates.put(template);
				}else if(notificationTemplate.isBothTemplate()){
					JSONObject template = notificationTemplate.serializeToJsonObject();
					template.put("subject", WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(notificationTemplate.getSubject()), macrosList, rb));
					template.put("content", WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(notificationTemplate.getContent()), macrosList, rb));
					bothTemplates.put(template);
				}
			}
			
			responseObj.put("isCreateTemplateAuthorized", isCreateTemplateAuthorized);
			responseObj.put("email", emailTemplates);
			responseObj.put("sms", smsTemplates);
			responseObj.put("both", bothTemplates);
			responseObj.put("isAuthorizedForNotificationTemplate", ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID));
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns one template, with its bundle keys resolved and macros substituted, for a preview.
	 * An id that matches nothing gives a response with no "template" key. A missing or non-numeric
	 * templateId throws inside the try, so nothing is written.
	 */
	public void getTemplatePreviewDetails(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObj = new JSONObject();
		try {
			if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response,responseObj);
				return;
			}

			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession httpsession = request.getSession();
			Long loginId = (Long) httpsession.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long[] templateIds = new Long[1];
			templateIds[0] = Long.valueOf(request.getParameter("templateId"));
			ArrayList<NotificationTemplate> notificationTemplates = NotificationTemplateHandler.getTemplateList(templateIds, rb);
			ArrayList macrosList = WFNotificationUtil.getMacrosList();
			if(notificationTemplates.size() > 0){
				NotificationTemplate notificationTemplate = notificationTemplates.get(0);
				JSONObject template = notificationTemplate.serializeToJsonObject();
				Integer templateFormatId = template.getInt("templateFormatId");
				// Format id 2, the value getFormatTypes offers for SMS, skips the subject; every
				// other format resolves one.
				if(templateFormatId != 2){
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
	 * JSON form of the create/edit screen. It needs the template or workflow config action id, and
	 * an absent login id in the session also answers isAuthorized false. On top of the data the
	 * Struts editTemplate supplies, it sends the per-domain mail/mobile attribute names and a
	 * domain dropdown list.
	 */
	public void editTemplate(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObj = new JSONObject(); 
		try {
			if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response,responseObj);
				return;
			}
			responseObj.put("isAuthorized", true);
			// This flag only tells the client whether to show the mail/mobile attribute controls;
			// it does not block the rest of the response.
			if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.NOTIFICATION_MAIL_MOBILE_ATTRIBUTES_ACTION_ID)) {
				responseObj.put("isMailMobileAuthorized", false);
			} else {
				responseObj.put("isMailMobileAuthorized", true);
			}
			HttpSession session = request.getSession();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			if(loginId == null) {
				// isAuthorized was already set to true above, and this put overwrites it before
				// the early return.
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response,responseObj);
				return;
			}
			Boolean isWorkflowConfigured = false;
			if(ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(8000L))){
				isWorkflowConfigured = true;
			}
			JSONObject templateDetails = null;
			String templateId = request.getParameter("templateId");
			// Here "0" or a missing templateId means a new template. An empty string reaches
			// Long.valueOf and throws, so the catch prints it and nothing is written.
			if(templateId != null && !templateId.equals("0")){
				logger.log(Level.INFO, "Editing template Started ");
				templateDetails = NotificationTemplateHandler.getTemplateDetails(Long.valueOf(templateId), rb);
			}else{
				templateDetails = new JSONObject();
			}
			if(request.getParameter("cancelMethod") != null){
				responseObj.put("cancelMethod", request.getParameter("cancelMethod"));
			}
			if(request.getParameter("saveMethod") != null){
				responseObj.put("saveMethod", request.getParameter("saveMethod"));
			}
			if(request.getParameter("moduleName") != null){
				responseObj.put("moduleName", request.getParameter("moduleName"));
			}
			responseObj.put("templateDetails", templateDetails);
			Boolean isChangeModuleAllowed = true;
			if(templateId != null && !templateId.equals("0") && !NotificationTemplateHandler.isTemplateInUse(Long.valueOf(templateId)).equals(0)){
				isChangeModuleAllowed = false;
			}
			
			DataObject attributeDataObj = NotificationTemplateHandler.getMailMobileAttributeDataObj();
			ArrayList configuredDomainList = HDTDomainHandler.getDomainNamesList(loginId);
			JSONObject attributObj = new JSONObject();
			for(int i=0;i<configuredDomainList.size();i++){
				String domainName = (String) configuredDomainList.get(i);
				// Filters the in-memory attribute rows down to those for this domain, so each
				// domain gets its own EMAIL and SMS arrays.
				Criteria crit = new Criteria(Column.getColumn("ADSMMailMobileAttributes", "DOMAIN_NAME"),new String[] {domainName} , 8 );
				Iterator iter = attributeDataObj.getRows("ADSMMailMobileAttributes", crit);
				JSONObject attributdetailsObj = new JSONObject();
				ArrayList emailList = new ArrayList(); 
				ArrayList smsList = new ArrayList(); 
				while(iter.hasNext()){
					Row r = (Row)iter.next();
					Properties prop = new Properties();
					prop.put("ATTRIBUTE_NAME", (String) r.get("ATTRIBUTE_NAME"));
					prop.put("ATTRIBUTE_TYPE", (Integer) r.get("ATTRIBUTE_TYPE"));
					// Rows whose ATTRIBUTE_TYPE is SMS_TYPE_ID go to SMS, and every other type
					// goes to EMAIL. Only name and type are sent here, unlike
					// showRecipientNotificationProperty.
					if(!((Integer) r.get("ATTRIBUTE_TYPE")).equals(NotificationConstants.SMS_TYPE_ID)){
						emailList.add(prop);
					}else{
						smsList.add(prop);
					}
				}
				attributdetailsObj.put("EMAIL",FcJSONUtility.listToJSONArray(emailList));
				attributdetailsObj.put("SMS",FcJSONUtility.listToJSONArray(smsList));
				attributObj.put(domainName,attributdetailsObj);
			}
			responseObj.put("EmailMobileData",attributObj);
			
			// Dropdown entries use the domain name as both value and label.
			ArrayList domainList = new ArrayList();
			for(int i=0;i<configuredDomainList.size();i++){
				String value = (String) configuredDomainList.get(i);
				Properties prop = new Properties();
				prop.put("value", value);
				prop.put("label", value);
				domainList.add(prop);
			}
			responseObj.put("DOMAIN_DETAILS", FcJSONUtility.listToJSONArray(domainList));
			
			responseObj.put("isChangeModuleAllowed", isChangeModuleAllowed);
			responseObj.put("recipientList", NotificationTemplateHandler.getRecipientList(loginId, rb, null));
			// The handler's Hashtable results are converted to JSONObjects so they can sit in the
			// JSON response.
			responseObj.put("recipientMacroList", FcJSONUtility.mapToJSONObject(NotificationTemplateHandler.getRecipientMacroList(loginId, rb, null, isWorkflowConfigured)));
			responseObj.put("macroList", FcJSONUtility.mapToJSONObject(NotificationTemplateHandler.getMacrosList()));
			responseObj.put("recipientSMSMacroList", NotificationTemplateHandler.getRecipientSMSMacroList(null));
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * JSON form of the Struts saveTemplate, with the same duplicate-name and module-lock rules and
	 * status mapping. Unlike the Struts variant, the parsed JSON reaches addTemplateDetails with
	 * any "format" key still present, even for Workflow. Parsing or lookup exceptions are printed
	 * and nothing is written.
	 */
	public void saveTemplate(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObj = new JSONObject(); 
		try {
			if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response,responseObj);
				return;
			}
			String params = request.getParameter("params");
			boolean consentProvided = Boolean.parseBoolean(request.getParameter("consentProvided"));

			logger.log(Level.INFO, "Template creation params: "+params);

			Long sessionLoginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Integer statusCode = 0;
			String statusMessage ="";
			logger.log(Level.INFO, " check template Name Called");
			JSONObject json = new JSONObject(params);
			String templateName = (String) json.get("templateName");
			Long currentTemplateId = Long.valueOf((String)json.get("templateId"));
			Long templateId = NotificationTemplateHandler.getTemplateId(templateName);
			Boolean isChangeModuleAllowed = Boolean.TRUE;
			String moduleCategory = (String)json.get("moduleCategory");
			if(!currentTemplateId.equals(0L)){
				JSONObject templateDetails = NotificationTemplateHandler.getTemplateDetails(currentTemplateId, rb);
				String moduleName = (String) templateDetails.get("MODULE_NAME");
				System.out.print("moduleName::"+moduleName);
				if(!moduleName.equalsIgnoreCase(moduleCategory) && !NotificationTemplateHandler.isTemplateInUse(currentTemplateId).equals(0) ){
					isChangeModuleAllowed= Boolean.FALSE;
				}
			}
			// The rejection rule matches the Struts variant: a name owned by a different id is a
			// duplicate, and the module lock takes precedence when both apply.
			if((!templateId.equals(0L) && !templateId.equals(currentTemplateId)) || !isChangeModuleAllowed ){
				if(isChangeModuleAllowed) {
					statusCode = NotificationConstants.DUPLICATE_TEMPLATE_NAME;
					statusMessage = rb.getString("admp.admin.notificationTemplate.duplicate_template_name");
				}else if (!isChangeModuleAllowed){
					statusCode = NotificationConstants.CANNOT_CHANGE_MODULE_NAME;
					statusMessage = rb.getString("admp.admin.notificationTemplate.cannot_change_module");
				}
			}else{			
				statusCode = NotificationTemplateHandler.addTemplateDetails(json, consentProvided,sessionLoginId, rb);
				if(statusCode.equals(NotificationConstants.EDIT_TEMPLATE_FAILURE)){
					statusMessage = rb.getString("admp.admin.notificationTemplate.editTemplate_failure");
				}else if(statusCode.equals(NotificationConstants.CREATE_TEMPLATE_FAILURE)){
					statusMessage = rb.getString("admp.admin.notificationTemplate.createTemplate_failure");
				}else if(statusCode.equals(NotificationConstants.EDIT_TEMPLATE_PARTIAL_SUCCESS)){
					statusMessage = rb.getString("admp.admin.notificationTemplate.editTemplate_partially_updated");
				}
				else if(statusCode.equals(NotificationConstants.EDIT_TEMPLATE_SUCCESS)){
					statusMessage = rb.getString("admp.admin.notificationTemplate.editTemplate_success");
				}else if(statusCode.equals(NotificationConstants.CREATE_TEMPLATE_SUCCESS)){
					statusMessage = rb.getString("admp.admin.notificationTemplate.createTemplate_success");
				}
				logger.log(Level.INFO, "Template creation : "+statusMessage);
			}
			responseObj.put("statusCode", statusCode);
			responseObj.put("statusMessage", statusMessage);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns every stored mail/mobile attribute for each domain the login can see, including
	 * priority, selection and predefined flags, for the attribute settings screen. It requires
	 * only the mail/mobile attributes action id.
	 */
	public void showRecipientNotificationProperty(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObj = new JSONObject();
		try {
			if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.NOTIFICATION_MAIL_MOBILE_ATTRIBUTES_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response,responseObj);
				return;
			}
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			DataObject attributeDataObj = NotificationTemplateHandler.getMailMobileAttributeDataObj();
			// Only domains returned for this login are included, so attribute rows for other
			// domains are never sent.
			ArrayList configuredDomainList = HDTDomainHandler.getDomainNamesList(loginId);
			JSONObject attributObj = new JSONObject();
			for(int i=0;i<configuredDomainList.size();i++){
				String domainName = (String) configuredDomainList.get(i);
				Criteria crit = new Criteria(Column.getColumn("ADSMMailMobileAttributes", "DOMAIN_NAME"),new String[] {domainName} , 8 );
				Iterator iter = attributeDataObj.getRows("ADSMMailMobileAttributes", crit);
				JSONObject attributdetailsObj = new JSONObject();
				ArrayList emailList = new ArrayList(); 
				ArrayList smsList = new ArrayList(); 
				while(iter.hasNext()){
					Row r = (Row)iter.next();
					Properties prop = new Properties();
					prop.put("ATTRIBUTE_NAME", (String) r.get("ATTRIBUTE_NAME"));
					prop.put("ATTRIBUTE_TYPE", (Integer) r.get("ATTRIBUTE_TYPE"));
					prop.put("PRIORITY", (Integer) r.get("PRIORITY"));
					prop.put("IS_SELECTED", (Boolean) r.get("IS_SELECTED"));
					prop.put("IS_PREDEFINED", (Boolean) r.get("IS_PREDEFINED"));
					// As in editTemplate, a row is SMS only when its type equals SMS_TYPE_ID;
					// anything else is treated as email.
					if(!((Integer) r.get("ATTRIBUTE_TYPE")).equals(NotificationConstants.SMS_TYPE_ID)){
						emailList.add(prop);
					}else{
						smsList.add(prop);
					}
				}
				attributdetailsObj.put("EMAIL",FcJSONUtility.listToJSONArray(emailList));
				attributdetailsObj.put("SMS",FcJSONUtility.listToJSONArray(smsList));
				attributObj.put(domainName, attributdetailsObj);
			}
			responseObj.put("ATTRIBUTE_DETAILS",attributObj);

			ArrayList domainList = new ArrayList();
			for(int i=0;i<configuredDomainList.size();i++){
				String value = (String) configuredDomainList.get(i);
				Properties prop = new Properties();
				prop.put("value", value);
				prop.put("label", value);
				domainList.add(prop);
			}
			responseObj.put("DOMAIN_DETAILS", FcJSONUtility.listToJSONArray(domainList));

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the stored attribute rows of each domain the login can see with the lists the
	 * client sent. It loads the whole table, removes that domain's rows in memory and adds new
	 * rows in list order, then persists everything in one update. Domains outside the login's list
	 * are left as they are.
	 */
	public void saveRecipientNotificationProperty(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObj = new JSONObject();
		Integer statusCode = 0;
		try {
			if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.NOTIFICATION_MAIL_MOBILE_ATTRIBUTES_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response,responseObj);
				return;
			}
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String attributeDetails = request.getParameter("ATTRIBUTE_DETAILS");
			JSONObject attributeDetailsObj = new JSONObject(attributeDetails);
			// The loop runs over the server's domain list, not the client's keys, so each of these
			// domains must appear in ATTRIBUTE_DETAILS. A missing one makes get throw before the
			// update, and nothing is saved.
			ArrayList configuredDomainList = HDTDomainHandler.getDomainNamesList(loginId);
			DataObject dataObj = (DataObject) CommonUtil.getPersistence().get("ADSMMailMobileAttributes", (Criteria)null);
			for(int i=0;i<configuredDomainList.size();i++){
				String domainName = (String) configuredDomainList.get(i);
				JSONObject attrDetails = (JSONObject) attributeDetailsObj.get(domainName);
				JSONArray emailAttributes = (JSONArray) attrDetails.get("EMAIL");
				JSONArray mobileAttributes = (JSONArray) attrDetails.get("SMS");
				Criteria criteria = new Criteria(Column.getColumn("ADSMMailMobileAttributes","DOMAIN_NAME"),domainName,0);
				// Existing rows for the domain are dropped before re-adding, so an entry missing
				// from the submitted lists is removed from storage.
				dataObj.deleteRows("ADSMMailMobileAttributes", criteria);
				for(int j=0;j<emailAttributes.length();j++){
					JSONObject attrObj = (JSONObject)emailAttributes.get(j);
					String attrName = (String) attrObj.get("ATTRIBUTE_NAME");
					// The casts need JSON booleans; string values such as "true" throw
					// ClassCastException, which aborts the whole save.
					boolean isSelected = (Boolean) attrObj.get("IS_SELECTED");
					boolean isPredefined = (Boolean) attrObj.get("IS_PREDEFINED");
					Row newRow = new Row("ADSMMailMobileAttributes");
					newRow.set("ATTRIBUTE_NAME", attrName);
					// Email entries are stored with ATTRIBUTE_TYPE 1 and SMS entries with 2.
					newRow.set("ATTRIBUTE_TYPE", 1);
					newRow.set("DOMAIN_NAME", domainName);
					// PRIORITY comes from array position, starting at 1: a submitted list [a, b,
					// c] is stored with priorities 1, 2 and 3.
					newRow.set("PRIORITY", j+1);
					newRow.set("IS_SELECTED", isSelected);
					newRow.set("IS_PREDEFINED", isPredefined);
					dataObj.addRow(newRow);
				}
				for(int j=0;j<mobileAttributes.length();j++){
					JSONObject attrObj = (JSONObject)mobileAttributes.get(j);
					String attrName = (String) attrObj.get("ATTRIBUTE_NAME");
					boolean isSelected = (Boolean) attrObj.get("IS_SELECTED");
					boolean isPredefined = (Boolean) attrObj.get("IS_PREDEFINED");
					Row newRow = new Row("ADSMMailMobileAttributes");
					newRow.set("ATTRIBUTE_NAME", attrName);
					newRow.set("ATTRIBUTE_TYPE", 2);
					newRow.set("DOMAIN_NAME", domainName);
					newRow.set("PRIORITY", j+1);
					newRow.set("IS_SELECTED", isSelected);
					newRow.set("IS_PREDEFINED", isPredefined);
					dataObj.addRow(newRow);
				}
			}
			// One update call persists every deletion and addition made above; an exception thrown
			// before it leaves storage untouched.
			CommonUtil.getPersistence().update(dataObj);
			// statusCode is only ever 0 in this method; a failure is printed and produces no
			// response at all.
			responseObj.put("statusCode", statusCode);
			responseObj.put("statusMessage", rb.getString("admp.admin.notification_profile.notificationProfile_mail_mobile_attributes_save"));
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * JSON form of the Struts getRecipientLists, with the same "to"/"cc"/"sms" choice and the "to"
	 * id taking precedence. The SMS macros are sent under the key "recipientMacroList", not
	 * "recipientSMSMacroList". With no flag set, the body is an empty JSON object. There is no try
	 * block or authorization check, so parsing errors propagate to the caller.
	 */
	public void getRecipientLists(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject responseObj = new JSONObject();
		HttpSession session = request.getSession();
		AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONObject params = new JSONObject(request.getParameter("params"));
		if( (request.getParameter("to") != null && Boolean.valueOf(request.getParameter("to").toString())) || (request.getParameter("cc") != null && Boolean.valueOf(request.getParameter("cc").toString()) ) ){
			Boolean isWorkflowConfigured = false;
			if(ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(8000L))){
				isWorkflowConfigured = true;
			}
			Hashtable recipientMacroList = NotificationTemplateHandler.getRecipientMacroList(loginId, rb, params.getString("recipient"), isWorkflowConfigured);
			// A module category with no entry in the handler's table gives null, and put with null
			// leaves the key out of the response.
			responseObj.put("recipientMacroList", (JSONArray)recipientMacroList.get(params.getString("moduleCategory")));
			responseObj.put("autoFillRecipientList", NotificationTemplateHandler.getRecipientList(loginId, rb, params.getString("recipient")));
			responseObj.put("moduleCategory", params.getString("moduleCategory"));
			if(request.getParameter("to") != null && Boolean.valueOf(request.getParameter("to").toString())){
				responseObj.put("autofillId", NotificationConstants.EMAIL_AUTO_FILL_ID);
			}else{
				responseObj.put("autofillId", NotificationConstants.EMAIL_CC_AUTO_FILL_ID);
			}
				
		}else if(request.getParameter("sms") != null && Boolean.valueOf(request.getParameter("sms").toString())){
			responseObj.put("recipientMacroList", NotificationTemplateHandler.getRecipientSMSMacroList(params.getString("recipient")));
			responseObj.put("autofillId", NotificationConstants.SMS_AUTO_FILL_ID);
		}
		response.setContentType("application/json");
		PrintWriter writer = response.getWriter();
		writer.print(responseObj.toString());
		writer.close();
	}
}
