/*
 * Serves the incident-management workflow screens as Struts dispatch handlers for templates,
 * building blocks, credentials, execution history, exports and script files. Each handler first
 * asks the shared imWFInterface whether the current user may perform a named operation. It then
 * hands the work to IMUtil, IMCacheManager or IMDataTemplate and writes a JSON body through
 * CommonUtil.setResponseJSON, except downLoadFile, which leaves writing the response to IMUtil.
 * Handlers return null, so Struts forwards to no view. A refusal always answers with an eSTATUS
 * key carrying the localized unauthorized message. imWFInterface is set once when the class loads,
 * and every handler calls it, so the product parameter must name a loadable implementation.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.incident.imworkflow.actions.IMBlockAction;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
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
 * Struts DispatchAction picks the public method whose name matches the request parameter
 * configured on the action mapping, so each method below is one endpoint.
 */
public class IMAction extends DispatchAction{
    protected static final Logger LOGGER = Logger.getLogger("ADSLogger");
    /**
     * Shared by all requests and assigned only in the static initializer; it stays null when the
     * product parameter is empty or loading fails.
     */
    public static IMWorkflowInterface imWFInterface = null;
    static {
    try {
            // The product parameter holds a fully qualified class name, which is resolved
            // reflectively so the authorisation and option provider can be swapped by
            // configuration.
            String imWFInterfaceStr = CommonUtil.getProductParamValue("IM_WF_INTERFACE");
            if (imWFInterfaceStr != null && imWFInterfaceStr.length() > 0) {
                Class imWFInterfaceClass = Class.forName(imWFInterfaceStr);
                // Class.newInstance needs a public no-argument constructor, and the cast requires
                // the class to implement IMWorkflowInterface.
                imWFInterface = (IMWorkflowInterface) imWFInterfaceClass.newInstance();
            }
    } catch (Exception ex) {
            // A missing class, a failed constructor or a failed cast lands here and is only
            // logged, leaving imWFInterface null.
            LOGGER.log(Level.INFO, "", ex);
    }
    }
    /**
     * Returns the template table for the current user, built by IMUtil.getTemplateTableData from
     * the JSON sent in the "params" request parameter.
     */
    public ActionForward getIMWorkflowTemplates(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject params = new JSONObject(request.getParameter("params"));
        Boolean isEmber =  Boolean.valueOf(params.optBoolean("isEmber"));
        JSONObject resultJSON = new JSONObject();
        Long userId = AuthUtil.getUserCredential().getUserId();
        if(!imWFInterface.isAuthorised("GET_TEMPLATES", userId)){
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        // On the first load (IS_INIT true), delegation details are written into the response
        // before the table is built. A RANGE they produce is copied into params so the table query
        // uses that page size, e.g. RANGE 25 becomes params.RANGE 25.
        if (params.optBoolean("IS_INIT", false)) {
            IMUtil.addDelegationDetails(resultJSON, userId);
            if (resultJSON.has("RANGE")) {
                params.put("RANGE", resultJSON.getInt("RANGE"));
            }
        }
        IMUtil.getTemplateTableData(userId, params, resultJSON, rb);
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }
    
    /**
     * Lists every cached block category with its blocks, localizing names, labels, help and
     * placeholder texts, option labels and macro titles, and flags blocks whose handler reports
     * prerequisites.
     */
    public ActionForward getIMBlockDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws  Exception {
        JSONObject returnJson = new JSONObject();
        JSONArray returnArr = new JSONArray();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        if(!imWFInterface.isAuthorised("GET_BLOCK_DETAILS", AuthUtil.getUserCredential().getUserId())){
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }

        // Category and block definitions come from the IMCacheManager singleton rather than from a
        // per-request query.
        HashMap<Long, JSONObject> blockCategoryList = IMCacheManager.getInstance().getBlockCategoryList();

        for(Long blockCategoryId : blockCategoryList.keySet()) {

            // The cached JSON is re-parsed from its string form, so the localization below changes
            // only this per-request copy, never the cached entry.
            JSONObject blockCategoryObj = new JSONObject(blockCategoryList.get(blockCategoryId).toString());
            // NAME holds a resource key, and it is replaced here by the text for the request's
            // bundle.
            blockCategoryObj.put("NAME" ,rb.getString(blockCategoryObj.optString("NAME", null)));
            JSONArray blockJsonArr = IMCacheManager.getInstance().getBlocksForCategory(blockCategoryId);
            JSONArray tempArr = new JSONArray();
            for(int i=0; i< blockJsonArr.length(); i++) {

                // Each block is copied the same way. Its nested inputDetails, OPTIONS and MACROS
                // objects belong to the copy, so editing them in place is confined to this
                // response.
                JSONObject blockJson = new JSONObject(blockJsonArr.getJSONObject(i).toString());
                blockJson.put("NAME" ,rb.getString(blockJson.optString("NAME", null)));
                String blockHandler = (String)blockJson.get("BLOCK_HANDLER_CLASS");
                // A new handler instance is created by reflection for every block on every call.
                // BLOCK_HANDLER_CLASS must name an IMBlockAction with a no-argument constructor.
                Class  blockHandlerClass = Class.forName(blockHandler);
                IMBlockAction imBlockAction  = (IMBlockAction)blockHandlerClass.newInstance();
                JSONObject prerequisitesObject = imBlockAction.checkPrerequisites(blockJson);

                // A non-null result from checkPrerequisites means the block needs something first.
                // It is sent back under prerequisiteObject with Prerequisite true, while a null
                // result sends only Prerequisite false.
                if(prerequisitesObject != null) {
                    blockJson.put("Prerequisite", true);
                    blockJson.put("prerequisiteObject", prerequisitesObject);
                }else{
                    blockJson.put("Prerequisite", false);
                }

                // getJSONArray throws if inputDetails is absent, so every cached block must define
                // it, even as an empty array.
                JSONArray inputDetails = blockJson.getJSONArray("inputDetails");
                for( int j=0 ; j < inputDetails.length() ; j++){

                    JSONObject inputDetail = inputDetails.getJSONObject(j);

                    inputDetail.put( "VALUE" ,rb.getString(inputDetail.optString("VALUE", null)));
                    inputDetail.put( "LABEL" ,rb.getString(inputDetail.optString("LABEL", null)));

                    if(inputDetail.has("HELP_TEXT")){
                    inputDetail.put( "HELP_TEXT" ,rb.getString(inputDetail.optString("HELP_TEXT", null)));
                    }
                    if(inputDetail.has("PLACE_HOLDER_TEXT")){
                    inputDetail.put( "PLACE_HOLDER_TEXT" ,rb.getString(inputDetail.optString("PLACE_HOLDER_TEXT", null)));
                    }
                    // Runs after LABEL has been localized, so the max-length message carries the
                    // translated label. MAX_LENGTH must be present because get throws on a missing
                    // key.
                    inputDetail.put( "MAX_LEN_TEXT" ,rb.handleGetObject("ads.incident_workflow.label_max_length", new String[] {inputDetail.optString("LABEL", null), inputDetail.get("MAX_LENGTH").toString()}));

                    // OPTIONS and MACROS are read with getJSONArray, so each input detail must
                    // carry both arrays.
                    JSONArray inputOptions  = inputDetail.getJSONArray("OPTIONS");

                    for( int ind=0 ; ind < inputOptions.length() ; ind++){

                        JSONObject option = inputOptions.getJSONObject(ind);
                        option.put( "LABEL" ,rb.getString(option.optString("LABEL", null)));

                    }

                    JSONArray inputMacros  = inputDetail.getJSONArray("MACROS");

                    for( int ind=0 ; ind < inputMacros.length() ; ind++){

                        JSONObject macro = inputMacros.getJSONObject(ind);
                        macro.put( "title" ,rb.getString(macro.optString("title", null)));

                    }

                }
                tempArr.put(blockJson);
            }
            blockCategoryObj.put("BLOCKS", tempArr);
            returnArr.put(blockCategoryObj);
            // Both keys are rewritten on every category pass with the same growing array. When the
            // category map is empty neither key is set and the response is an empty JSON object.
            returnJson.put("blockCategoryList", returnArr);
            // The option list comes from the configured interface with the ALL_FIELDS selector.
            returnJson.put("allOptionsList", imWFInterface.getInputOptions("ALL_FIELDS"));
        }

        CommonUtil.setResponseJSON(response, returnJson.toString());
        return null;
    }

    /**
     * Creates or updates a template from the JSON in templateData. The isEdit flag chooses the
     * path and also decides whether edit rights on TEMPLATE_ID are checked.
     */
    public ActionForward saveIMDataTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resultJSON = new JSONObject();
        JSONObject templateData = new JSONObject(request.getParameter("templateData"));
        Long userId = AuthUtil.getUserCredential().getUserId();
        // The edit-permission check runs only when isEdit is true, and then TEMPLATE_ID must be
        // present because getLong throws otherwise.
        if(!imWFInterface.isAuthorised("SAVE_TEMPLATE", userId) ||
                (templateData.optBoolean("isEdit",false) && !IMUtil.isAllowedToEditTemplate(templateData.getLong("TEMPLATE_ID"), userId))){
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        if(templateData.optBoolean("isEdit",false)){
            templateData.put("LAST_MODIFIED", System.currentTimeMillis());
            // A missing isOverwrite parameter gives false, since Boolean.parseBoolean(null)
            // returns false.
            IMUtil.updateIMDataTemplate(templateData, userId, Boolean.parseBoolean(request.getParameter("isOverwrite")));
        }else{
            // A new template is stamped with the creator, creation and modification times and
            // STATUS 1 before it is wrapped in IMDataTemplate and saved.
            templateData.put("CREATED_BY", AuthUtil.getUserCredential().getUserId());
            templateData.put("CREATED_ON", System.currentTimeMillis());
            templateData.put("LAST_MODIFIED", System.currentTimeMillis());
            templateData.put("STATUS", 1);
            IMDataTemplate templateObj = new IMDataTemplate(templateData);
            IMUtil.saveIMDataTemplate(templateObj,userId);
        }
        // On success the response is an empty JSON object, so the client tells success from
        // failure by whether eSTATUS is present.
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }

    /**
     * Answers two checks for the template editor: whether the name is already taken (isExists)
     * and, when editing, whether the template is configured (isConfigured).
     */
    public ActionForward checkTemplateName(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws  Exception {
        JSONObject params = new JSONObject(request.getParameter("params"));
        String templateName = params.optString("templateName", null);
        JSONObject returnJson = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        if(!imWFInterface.isAuthorised("CHECK_TEMPLATE_NAME", AuthUtil.getUserCredential().getUserId())){
            returnJson.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, returnJson.toString());
            return null;
        }
        // With skipNameCheck true, isExists is reported false without querying, e.g. when the name
        // is left unchanged during an edit.
        if(!params.optBoolean("skipNameCheck", false)){
            returnJson.put("isExists", IMUtil.checkTemplateName(templateName, rb));
        }else{
            returnJson.put("isExists", false);
        }
        boolean isEdit = params.optBoolean("isEdit", false);
        boolean isConfigured = false;
        if(isEdit)
        {
            // In edit mode templateId is required, and getLong throws if it is absent.
            Long templateId = params.getLong("templateId");
            JSONObject json = IMUtil.checkTemplateStatus(templateId, I18N.getInstance().getBundle(request));
            // Any "message" key in the status result counts as configured. Its text is not
            // examined.
            if(json.has("message")){
                isConfigured = true;
            }
        }
        returnJson.put("isConfigured", isConfigured);
        CommonUtil.setResponseJSON(response,returnJson.toString());
        return null;
    }

    /**
     * Saves a copy of an existing template under a new unique name that the current user owns.
     */
    public ActionForward copyTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws  Exception
    {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject resultJSON = new JSONObject();
        Boolean lengthFlag = false;
        Long userId = AuthUtil.getUserCredential().getUserId();
        if(!imWFInterface.isAuthorised("COPY_TEMPLATES", userId)){
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        Long templateId = Long.parseLong(request.getParameter("templateId"));
        IMDataTemplate templateObj = new IMDataTemplate();
        templateObj.init(templateId, true);
        // A loaded template with status 3 is not copied, and the generic workflow error is
        // returned instead.
        if (templateObj.getStatus() == 3) {
            resultJSON.put("eSTATUS", rb.getString("ads.incident_workflow.error_occured"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        String templateName = templateObj.getTemplateName();

        // The name is wrapped in the localized copy pattern, e.g. "Block" becomes "Copy of Block"
        // if the bundle's pattern reads that way.
        templateName = rb.handleGetObject("ads.incident_workflow.template.copy_of_template", new String[]{templateName});
        if(templateName.length() > 250)
            lengthFlag = true;

        // The pattern is re-applied while the name is taken, e.g. "Copy of Block" becomes "Copy of
        // Copy of Block". The loop ends at the first free name or the first name over 250
        // characters.
        while(IMUtil.checkTemplateName(templateName, rb) && !lengthFlag) {
            templateName = rb.handleGetObject("ads.incident_workflow.template.copy_of_template", new String[]{templateName});
            if(templateName.length() > 250)
                lengthFlag = true;
        }
        // A name longer than 250 characters is rejected even when it is unused, because the flag
        // is set before uniqueness is rechecked.
        if(lengthFlag){
            resultJSON.put("eSTATUS", rb.getString("ads.incident_workflow.template_name_exceed_250"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        // The copy keeps the loaded template's content and gets a fresh name, creation and
        // modification times, and the caller as creator before it is saved.
        templateObj.setTemplateName(templateName);
        templateObj.setCreatedOn(System.currentTimeMillis());
        templateObj.setLastModified(System.currentTimeMillis());
        templateObj.setCreatedBy(userId);
        IMUtil.saveIMDataTemplate(templateObj,userId);
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }

    /**
     * Returns a template's blocks prepared for the editor, checking both the operation right and
     * view access to that template.
     */
    public ActionForward getBlockDataForEdit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject resultJSON = new JSONObject();
        // The bundle comes from the user's stored preference by default. If the setLocaleUsingHttp
        // parameter is present with any value, the bundle comes from the session's USER_LOCALE
        // instead.
        ADSResourceBundle rb = I18N.getInstance().getBundle(AuthUtil.getUserCredential().getUserId());
        if (request.getParameterMap().containsKey("setLocaleUsingHttp"))
	{
            HttpSession session = request.getSession();
            Locale locale = (Locale) session.getAttribute("USER_LOCALE");
            rb = I18N.getInstance().getBundle(locale);
	}
        // templateId is parsed before the checks because the view-access check needs it, so a
        // non-numeric value throws before authorisation.
        Long templateId = Long.parseLong(request.getParameter("templateId"));
        if(!imWFInterface.isAuthorised("GET_BLOCKS_FOR_EDIT", AuthUtil.getUserCredential().getUserId()) || !IMUtil.isAllowedToViewTemplate(templateId, AuthUtil.getUserCredential().getUserId())){
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        resultJSON.put("wfBlockList", IMUtil.getBlockDataForEdit(templateId, rb));
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }

    /**
     * Changes a template's status through IMUtil. The action named in params is part of the
     * edit-permission check.
     */
    public ActionForward updateTemplateStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws  Exception
    {
        JSONObject resultJSON = new JSONObject();
        JSONObject params = new JSONObject(request.getParameter("params"));
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        Long userId = AuthUtil.getUserCredential().getUserId();
        if(!imWFInterface.isAuthorised("UPDATE_TEMPLATE_STATUS", userId) ||
                !IMUtil.isAllowedToEditTemplate(params.getLong("templateId"), userId, params.optString("action", null))){
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }

        // USER_ID is added only after authorisation, so IMUtil can record who made the change.
        params.put("USER_ID",userId);
        // The response is whatever JSON IMUtil returns, replacing the empty result object.
        resultJSON = IMUtil.updateTemplateStatus(params, I18N.getInstance().getBundle(request));
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }

    /**
     * Unlike checkTemplateName, this returns the raw status JSON from IMUtil. Its params are
     * parsed only after authorisation.
     */
    public ActionForward checkTemplateStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws  Exception
    {
        JSONObject resultJSON = new JSONObject();
        if(!imWFInterface.isAuthorised("CHECK_TEMPLATE_STATUS", AuthUtil.getUserCredential().getUserId())){
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        JSONObject params = new JSONObject(request.getParameter("params"));
        Long templateId = params.getLong("templateId");

        resultJSON = IMUtil.checkTemplateStatus(templateId, I18N.getInstance().getBundle(request));
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }

    /**
     * Adds or edits a stored workflow credential from plain request parameters. additionalDetails
     * must be a JSON array string.
     */
    public ActionForward addWFCredential(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws  Exception
    {
        String type = request.getParameter("type");
        String name = request.getParameter("name");
        String userName = request.getParameter("userName");
        String password = request.getParameter("password");
        JSONArray additionalDetails = new JSONArray(request.getParameter("additionalDetails"));
        Boolean isEdit = Boolean.parseBoolean(request.getParameter("isEdit"));
        JSONObject resultJSON = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        if(!imWFInterface.isAuthorised("ADD_WF_CRED", AuthUtil.getUserCredential().getUserId())){
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        // The result values are fixed literal strings rather than bundle lookups: "updated" is set
        // on success and eSTATUS on failure.
        if(IMUtil.addWFCredential(type, name, userName, password, isEdit, additionalDetails)){
            resultJSON.put("updated", "ember_password_update_success");
        }
        else{
            resultJSON.put("eSTATUS", "ember_sql_credential_error");
        }
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }

    public ActionForward getCredentialList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws  Exception
    {
        JSONObject resultJSON = new JSONObject();
        if(!imWFInterface.isAuthorised("GET_CRED", AuthUtil.getUserCredential().getUserId())){
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        // The credential list is built by IMUtil with the request's bundle, so its labels come
        // back localized.
        resultJSON.put("credentialList", IMUtil.getCredentialList(I18N.getInstance().getBundle(request)));
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }
    /**
     * Loads one template for editing and returns its serialized form as the whole response body,
     * not wrapped under a key.
     */
    public ActionForward editTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws  Exception
    {
        // templateId is parsed before the checks because the edit-access check needs it.
        Long templateId = Long.parseLong(request.getParameter("templateId"));
        if(!imWFInterface.isAuthorised("EDIT_TEMPLATE", AuthUtil.getUserCredential().getUserId()) ||
                !IMUtil.isAllowedToEditTemplate(templateId, AuthUtil.getUserCredential().getUserId())){
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        IMDataTemplate templateObj = new IMDataTemplate();
        // Uses the single-argument init, whereas copyTemplate calls init with a second true
        // argument.
        templateObj.init(templateId);
        JSONObject resultJSON = templateObj.serializeToJson();
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }
    /**
     * Returns one page of a template's execution history.
     */
    public ActionForward getTemplateExecution(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject resultJSON = new JSONObject();
        if(!imWFInterface.isAuthorised("GET_TEMPLATE_EXECUTION", AuthUtil.getUserCredential().getUserId())){
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        // templateId, startIndex, range, startTime, endTime and resultFilter must all be numeric
        // or parsing throws. searchText may be absent, and the session is passed through to
        // IMUtil.
        resultJSON = IMUtil.getExecutionHistory(Long.parseLong(request.getParameter("templateId")),
                Integer.parseInt(request.getParameter("startIndex")), Integer.parseInt(request.getParameter("range")),
                Long.parseLong(request.getParameter("startTime")), Long.parseLong(request.getParameter("endTime")),
                I18N.getInstance().getBundle(request),Integer.parseInt(request.getParameter("resultFilter")),
                request.getSession(),request.getParameter("searchText"));
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }

    public ActionForward getTemplateExecutionAudit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // executionId is parsed before authorisation, so a missing or non-numeric value throws
        // even for users who would be refused.
        Long executionId =Long.parseLong(request.getParameter("executionId"));
        JSONObject resultJSON = new JSONObject();
        if(!imWFInterface.isAuthorised("GET_TEMPLATE_EXEC_AUDIT", AuthUtil.getUserCredential().getUserId())){
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        resultJSON = IMUtil.getTemplateExecutionAudit(executionId, I18N.getInstance().getBundle(request), request.getSession());
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }
    /**
     * Stores an uploaded script in a new folder under the server directory and returns the local
     * path JSON from IMUtil.
     */
    public ActionForward uploadFile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        if(!imWFInterface.isAuthorised("UPLOAD_FILE", AuthUtil.getUserCredential().getUserId())){
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        // The current time in milliseconds names the upload folder and is also passed to IMUtil
        // with it.
        String time = ""+System.currentTimeMillis();
        String scriptUploadPath = System.getProperty("server.dir") + File.separator + "data" + File.separator + "imworkflow" + File.separator + "script" + File.separator + time;
        File SCRIPT_FILE_PATH = new File(scriptUploadPath);
        // mkdirs creates any missing parent folders under server.dir as well, and the check skips
        // creation when the folder already exists.
        if (!SCRIPT_FILE_PATH.exists()) {
        SCRIPT_FILE_PATH.mkdirs();
        }
        JSONObject scriptPath = IMUtil.getLocalFilePath(request, SCRIPT_FILE_PATH, false, time);
        CommonUtil.setResponseJSON(response,scriptPath.toString());
        return null;
    }

    /**
     * Drives the export feature. The operation parameter selects which extra fields go into the
     * details passed to IMUtil.exportAction.
     */
    public ActionForward export(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String operation = request.getParameter("operation");
        JSONObject details = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        if(!imWFInterface.isAuthorised("EXPORT", AuthUtil.getUserCredential().getUserId())){
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        details.put("USERID",AuthUtil.getUserCredential().getUserId());
        details.put("operation", operation);
        // EXPORT needs templateId, filter, startTime and endTime as numbers, plus displayName and
        // format as they were sent.
        if(operation.equals("EXPORT"))
        {
            details.put("templateId",Long.parseLong(request.getParameter("templateId")));
            details.put("filter", Integer.parseInt(request.getParameter("filter")));
            details.put("startDate",Long.parseLong(request.getParameter("startTime")));
            details.put("endDate", Long.parseLong(request.getParameter("endTime")));
            details.put("displayName",request.getParameter("displayName"));
            details.put("format",request.getParameter("format"));
        }
        else if(operation.equals("SHOW_EXPORT_STATUS"))
        {
            details.put("limit",Integer.parseInt(request.getParameter("limit")));
        }
        else if(operation.equals("CLEAR_ENTRY"))
        {
            // CLEAR_ENTRY with clearAll true clears all entries, and only when it is false is a
            // numeric reportId required.
            Boolean clearAll = Boolean.parseBoolean(request.getParameter("clearAll"));
            details.put("clearAll", clearAll);
            if(clearAll == false)
                details.put("reportId", Long.parseLong(request.getParameter("reportId")));
        }
        // An operation matching none of the three branches still reaches exportAction with only
        // USERID and operation set. Its return value is written as the response body unchanged.
        CommonUtil.setResponseJSON(response, IMUtil.exportAction(details));
        return null;
    }
    
    /**
     * After authorisation IMUtil writes the file to the response itself, so no JSON body is
     * written here on that path.
     */
    public ActionForward downLoadFile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(!imWFInterface.isAuthorised("DOWNLOAD_FILE", AuthUtil.getUserCredential().getUserId())){
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        IMUtil.downloadFile(request, response);
        return null;
    }
}
