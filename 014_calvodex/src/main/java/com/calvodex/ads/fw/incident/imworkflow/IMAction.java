/*
 * Serves the incident-workflow screens as a Struts DispatchAction: each public handler reads its
 * request parameters, asks a shared IMWorkflowInterface whether the current user may perform a
 * named operation, and then hands the work to IMUtil, IMCacheManager or IMDataTemplate. Results go
 * straight to the response as JSON through CommonUtil.setResponseJSON, and every handler returns a
 * null forward so Struts renders no view. A refused check writes an object with a localized
 * "eSTATUS" message and stops before any data is read or changed. The authorizer is one static
 * instance built when the class loads and shared by all requests.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.util.HashMap;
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

public class IMAction extends DispatchAction {
    
    /**
     * Shared logger; only the static initializer below uses it in this class.
     */
    protected static final Logger LOGGER = Logger.getLogger("ADSLogger");
    
    /**
     * Authorizer shared by every handler and every request. It stays null when the IM_WF_INTERFACE
     * product parameter is absent or empty, or when loading fails. Every handler calls it before
     * doing anything else, so it must be set before requests arrive.
     */
    public static IMWorkflowInterface imWFInterface = null;
    
    static {
        // Loads the authorizer once per class load, from a class name held in product
        // configuration rather than a fixed dependency.
        try {
            String imWFInterfaceStr = CommonUtil.getProductParamValue("IM_WF_INTERFACE");
            if (imWFInterfaceStr != null && imWFInterfaceStr.length() > 0) {
                // The named class needs a public no-argument constructor and must implement
                // IMWorkflowInterface. Otherwise the cast or instantiation throws, which is caught
                // below.
                Class imWFInterfaceClass = Class.forName(imWFInterfaceStr);
                imWFInterface = (IMWorkflowInterface) imWFInterfaceClass.newInstance();
            }
        } catch (Exception ex) {
            // Only the exception message is logged, at INFO level. The field keeps its null value
            // and class loading continues.
            LOGGER.log(Level.INFO, "Exception Occurred wf interface :: "+ex.getMessage());
        }
    }
    
    public ActionForward getIMWorkflowTemplates(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Creates an HTTP session if the request has none.
        request.getSession();
        ADSResourceBundle rb=I18N.getInstance().getBundle(request);
        // "params" must be a JSON object string. A missing or malformed value throws here, before
        // the authorization check runs.
        JSONObject params = new JSONObject(request.getParameter("params"));
        Boolean isEmber = params.optBoolean("isEmber");
        JSONObject resultJSON = new JSONObject();
        Long userId = AuthUtil.getUserCredential().getUserId();
        if(!imWFInterface.isAuthorised("GET_TEMPLATES", userId)){
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        // On the first load of the page, delegation details are added to the response. A "RANGE"
        // they supply is copied into params so that the table query below uses it. For example,
        // RANGE 25 from the delegation details limits this page to the same 25 that the client
        // receives.
        if (params.optBoolean("IS_INIT", false)) { //No I18N
            IMUtil.addDelegationDetails(resultJSON, userId);
            if(resultJSON.has("RANGE")){ //No I18N
                params.put("RANGE", resultJSON.getInt("RANGE")); //No I18N
            }
        }
        // Fills resultJSON in place with the template table rows, localized with the request's
        // bundle.
        IMUtil.getTemplateTableData(userId, params, resultJSON, rb);
        CommonUtil.setResponseJSON(response, resultJSON.toString());
       return null;
    }
    /**
     * Builds the catalogue of workflow building blocks, grouped by category, with every display
     * string translated. The client receives an array of category objects, each with a "BLOCKS"
     * array.
     */
    public ActionForward getIMBlockDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONArray returnArr = new JSONArray();
        ADSResourceBundle rb=I18N.getInstance().getBundle(request);
        if(!imWFInterface.isAuthorised("GET_BLOCK_DETAILS", AuthUtil.getUserCredential().getUserId())){
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        HashMap<Long, JSONObject> blockCategoryList = IMCacheManager.getInstance().getBlockCategoryList();
        // Categories come out in HashMap key order, so the order of the returned array is not
        // defined by the category id.
        for(Long blockCategoryId : blockCategoryList.keySet()){
            // Round-tripping through toString makes a deep copy. The NAME, LABEL and other
            // overwrites below then change only this response, not the objects held by
            // IMCacheManager, which later requests would otherwise see already translated.
            JSONObject blockCategoryObj = new JSONObject(blockCategoryList.get(blockCategoryId).toString());
            blockCategoryObj.put("NAME",rb.getString(blockCategoryObj.getString("NAME")));
            JSONArray blockJsonArr = IMCacheManager.getInstance().getBlocksForCategory(blockCategoryId);
            JSONArray tempArr = new JSONArray();
            for (int i=0;i<blockJsonArr.length();i++) {
                JSONObject blockJson = new JSONObject(blockJsonArr.getJSONObject(i).toString());
                blockJson.put("NAME", rb.getString(blockJson.getString("NAME")));
                // Each block must carry "inputDetails". In turn, each input detail must have
                // VALUE, LABEL, MAX_LENGTH, OPTIONS and MACROS, because getString and getJSONArray
                // throw when a key is missing. HELP_TEXT is the only optional key.
                JSONArray inputDetails = blockJson.getJSONArray("inputDetails");
                for (int j=0; j<inputDetails.length(); j++ ) {
                    JSONObject inputDetail=inputDetails.getJSONObject(j);
                    inputDetail.put("VALUE", rb.getString(inputDetail.getString("VALUE")));
                    inputDetail.put("LABEL", rb.getString(inputDetail.getString("LABEL")));
                    if(inputDetail.has("HELP_TEXT")){//No I18N
                        inputDetail.put("HELP_TEXT",rb.getString(inputDetail.getString("HELP_TEXT")));
                    }
                    // Runs after LABEL has been replaced, so the max-length message embeds the
                    // translated label. For example, a translated label "Name" with MAX_LENGTH 100
                    // is formatted with the arguments {"Name", "100"}.
                    inputDetail.put("MAX_LEN_TEXT", rb.handleGetObject("ads.incident_workflow.label_max_length", 
                            new String[]{inputDetail.getString("LABEL"), inputDetail.get("MAX_LENGTH").toString()}));	//No I18N
                    JSONArray inputOptions = inputDetail.getJSONArray("OPTIONS");
                    for (int ind=0; ind<inputOptions.length(); ind++ ) {
                        JSONObject option=inputOptions.getJSONObject(ind);
                        option.put("LABEL", rb.getString(option.getString("LABEL")));
                    }
                    JSONArray inputMacros = inputDetail.getJSONArray("MACROS");
                    for (int ind=0; ind<inputMacros.length(); ind++ ) {
                        JSONObject macro=inputMacros.getJSONObject(ind);
                        macro.put("title", rb.getString(macro.getString("title")));
                    }
                }
                tempArr.put(blockJson);
            }
            blockCategoryObj.put("BLOCKS", tempArr);
            returnArr.put(blockCategoryObj);
        }
        CommonUtil.setResponseJSON(response, returnArr.toString());
        return null;
    }
    /**
     * Creates or updates a workflow template from the "templateData" JSON. The response is an
     * empty JSON object unless authorization fails.
     */
    public ActionForward saveIMDataTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resultJSON = new JSONObject();
        JSONObject templateData = new JSONObject(request.getParameter("templateData"));
        Long userId = AuthUtil.getUserCredential().getUserId();
        if(!imWFInterface.isAuthorised("SAVE_TEMPLATE", userId)){
            ADSResourceBundle rb=I18N.getInstance().getBundle(request);
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        // Edits only refresh LAST_MODIFIED. Creation fields are left to
        // IMUtil.updateIMDataTemplate. A missing "isOverwrite" parameter parses as false.
        if(templateData.optBoolean("isEdit", false)){ //No I18n
            templateData.put("LAST_MODIFIED", System.currentTimeMillis()); //No i18N
            IMUtil.updateIMDataTemplate(templateData, userId,
                    Boolean.parseBoolean(request.getParameter("isOverwrite"))); //No i18n
        }
        else{
            // New templates are stamped with the current user as creator and with STATUS 1. The
            // two timestamps come from separate clock reads and can differ by a millisecond.
            templateData.put("CREATED_BY", AuthUtil.getUserCredential().getUserId());
            templateData.put("CREATED_ON", System.currentTimeMillis());
            templateData.put("LAST_MODIFIED", System.currentTimeMillis());
            templateData.put("STATUS", 1);
            IMDataTemplate templateObj = new IMDataTemplate(templateData);
            IMUtil.saveIMDataTemplate(templateObj, userId);
        }
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }
    /**
     * Reports whether a template name is already taken and, when editing, whether the template is
     * configured. The client uses both flags before saving.
     */
    public ActionForward checkTemplateName(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject params = new JSONObject(request.getParameter("params"));
        String templateName = params.getString("templateName"); //No i18n
        JSONObject returnJson = new JSONObject();
        if(!imWFInterface.isAuthorised("CHECK_TEMPLATE_NAME", AuthUtil.getUserCredential().getUserId())){
            ADSResourceBundle rb=I18N.getInstance().getBundle(request);
            returnJson.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, returnJson.toString());
            return null;
        }
        // Setting "skipNameCheck" forces isExists to false without querying existing names.
        if (!params.optBoolean("skipNameCheck", false)) { //No I18n
            returnJson.put("isExists", IMUtil.checkTemplateName(templateName));
        }
        else{
            returnJson.put("isExists", false);	//No I18n
        }
        boolean isEdit = params.optBoolean("isEdit", false);
        boolean isConfigured = false;
        // When editing, "templateId" must be present, because getLong throws otherwise. The
        // template counts as configured exactly when checkTemplateStatus returns a "message" key;
        // its text is not passed on.
        if(isEdit){
            Long templateId = params.getLong("templateId");
            JSONObject json = IMUtil.checkTemplateStatus(templateId,I18N.getInstance().getBundle(request));
            if(json.has("message")){//No i18n
                isConfigured = true;
            }
        }
        returnJson.put("isConfigured", isConfigured);
        CommonUtil.setResponseJSON(response, returnJson.toString());
        return null;
    }
    /**
     * Duplicates a stored template under a new, unused name produced by the localized "copy of"
     * pattern, with the current user and time as its creator and timestamps.
     */
    public ActionForward copyTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSResourceBundle rb=I18N.getInstance().getBundle(request);
        JSONObject resultJSON = new JSONObject();
        Boolean lengthFlag=false;
        Long userId = AuthUtil.getUserCredential().getUserId();
        if(!imWFInterface.isAuthorised("COPY_TEMPLATES", userId)){
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        Long templateId = Long.parseLong(request.getParameter("templateId")); //No i18n
        IMDataTemplate templateObj = new IMDataTemplate();
        // Loads the source template. Only the name, creation time, modification time and creator
        // are replaced before it is saved as a new template.
        templateObj.init(templateId, true);
        String templateName = templateObj.getTemplateName();
        templateName =  rb.handleGetObject("ads.incident_workflow.template.copy_of_template", new String[]{templateName}); //No i18n
        // The 250-character limit is checked before any uniqueness check, so a first copy name
        // that is already too long fails at once.
        if(templateName.length()>250)
        {
            lengthFlag=true;
        }

        // Each time the candidate name already exists, it is wrapped in the copy pattern again.
        // For example, if the first copy name is taken, the second candidate is that copy name
        // passed again through the pattern, and so on. The loop ends at the first unused name, or
        // as soon as a candidate exceeds 250 characters.
        while (IMUtil.checkTemplateName(templateName) && !lengthFlag) {
            templateName = rb.handleGetObject("ads.incident_workflow.template.copy_of_template", new String[]{templateName});
            if(templateName.length()>250)
            {
                lengthFlag=true;
            }
        }
        // A name that grew past 250 characters returns the localized length error, and nothing is
        // saved.
        if(lengthFlag){
            resultJSON.put("eSTATUS",rb.getString("ads.incident_workflow.template_name_exceed_250"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        templateObj.setTemplateName(templateName);
        templateObj.setCreatedOn(System.currentTimeMillis());
        templateObj.setLastModified(System.currentTimeMillis());
        templateObj.setCreatedBy(userId);
        IMUtil.saveIMDataTemplate(templateObj, userId);
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }
    /**
     * Returns the blocks of one template in the structure the editor reloads, under "wfBlockList".
     */
    public ActionForward getBlockDataForEdit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resultJSON = new JSONObject();
        Long userId = AuthUtil.getUserCredential().getUserId();
        // The bundle is looked up by user id, unlike most handlers here, which look it up from the
        // request.
        ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
        if(!imWFInterface.isAuthorised("GET_BLOCKS_FOR_EDIT", userId)){
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        Long templateId = Long.parseLong(request.getParameter("templateId")); //No i18n
        resultJSON.put("wfBlockList", IMUtil.getBlockDataForEdit(templateId,rb)); //No i18n
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }
    /**
     * Changes a template's status through IMUtil and returns its JSON result unchanged.
     */
    public ActionForward updateTemplateStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resultJSON = new JSONObject();
        JSONObject params = new JSONObject(request.getParameter("params"));	//No I18N
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);

        Long userId = AuthUtil.getUserCredential().getUserId();
        if(!imWFInterface.isAuthorised("UPDATE_TEMPLATE_STATUS", userId)){
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        // USER_ID always comes from the logged-in credential. put replaces any USER_ID the client
        // placed in params.
        params.put("USER_ID", userId);
        resultJSON = IMUtil.updateTemplateStatus(params,I18N.getInstance().getBundle(request));
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }
     /**
      * Returns IMUtil's status report for one template, taken from "templateId" inside the
      * "params" JSON.
      */
     public ActionForward checkTemplateStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resultJSON = new JSONObject();
        if(!imWFInterface.isAuthorised("CHECK_TEMPLATE_STATUS", AuthUtil.getUserCredential().getUserId())){
            ADSResourceBundle rb=I18N.getInstance().getBundle(request);
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        JSONObject params = new JSONObject(request.getParameter("params"));
        Long templateId = params.getLong("templateId");
        resultJSON = IMUtil.checkTemplateStatus(templateId,I18N.getInstance().getBundle(request));
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }
    /**
     * Stores or edits a named workflow credential of a given type, with extra key/value details.
     */
    public ActionForward addWFCredential(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String type = request.getParameter("type"); //No i18n
        String name = request.getParameter("name"); //No i18n
        String userName = request.getParameter("userName"); //No i18n
        String password = request.getParameter("password"); //No i18n
        // additionalDetails is parsed before the authorization check. A missing or malformed value
        // therefore ends the request with a JSON exception, whatever the user's rights. A missing
        // "isEdit" parses as false.
        JSONArray additionalDetails = new JSONArray(request.getParameter("additionalDetails")); //No i18n
        Boolean isEdit = Boolean.parseBoolean(request.getParameter("isEdit")); //No i18n
        JSONObject resultJSON = new JSONObject();
        if(!imWFInterface.isAuthorised("ADD_WF_CRED", AuthUtil.getUserCredential().getUserId())){
            ADSResourceBundle rb=I18N.getInstance().getBundle(request);
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        IMUtil.addWFCredential(type, name, userName, password, isEdit, additionalDetails);
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }
    /**
     * Lists the stored workflow credentials under "credentialList", localized with the request's
     * bundle.
     */
    public ActionForward getCredentialList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resultJSON = new JSONObject();
        if(!imWFInterface.isAuthorised("GET_CRED", AuthUtil.getUserCredential().getUserId())){
            ADSResourceBundle rb=I18N.getInstance().getBundle(request);
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        
        resultJSON.put("credentialList", IMUtil.getCredentialList(I18N.getInstance().getBundle(request)));
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }
    /**
     * Returns the full serialized template for the editor. Unlike copyTemplate, it loads the
     * template with the one-argument init.
     */
    public ActionForward editTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(!imWFInterface.isAuthorised("EDIT_TEMPLATE", AuthUtil.getUserCredential().getUserId())){
            ADSResourceBundle rb=I18N.getInstance().getBundle(request);
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        Long templateId = Long.parseLong(request.getParameter("templateId"));
        IMDataTemplate templateObj = new IMDataTemplate();
        templateObj.init(templateId);
        JSONObject resultJSON = templateObj.serializeToJson();
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }
    /**
     * Returns a page of a template's execution history. The page is selected by start index,
     * range, time window in epoch milliseconds and a numeric result filter.
     */
    public ActionForward getTemplateExecution(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resultJSON = new JSONObject();
        if(!imWFInterface.isAuthorised("GET_TEMPLATE_EXECUTION", AuthUtil.getUserCredential().getUserId())){
            ADSResourceBundle rb=I18N.getInstance().getBundle(request);
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        // Every parameter is parsed with Long.parseLong or Integer.parseInt, so a missing or
        // non-numeric value throws NumberFormatException. The session is passed so IMUtil can use
        // it alongside the query.
        resultJSON = IMUtil.getExecutionHistory(Long.parseLong(request.getParameter("templateId")),Integer.parseInt(request.getParameter("startIndex")), //No i18n
                Integer.parseInt(request.getParameter("range")), //No i18n
                Long.parseLong(request.getParameter("startTime")),//No i18n
                Long.parseLong(request.getParameter("endTime")), //No i18n
                I18N.getInstance().getBundle(request),Integer.parseInt(request.getParameter("resultFilter")),request.getSession());	//No I18N
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }
    public ActionForward getTemplateExecutionAudit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Parsed before the authorization check, so a missing "executionId" fails with
        // NumberFormatException even for unauthorized users.
        Long executionId = Long.parseLong(request.getParameter("executionId"));
        JSONObject resultJSON = new JSONObject();
        if(!imWFInterface.isAuthorised("GET_TEMPLATE_EXEC_AUDIT", AuthUtil.getUserCredential().getUserId())){
            ADSResourceBundle rb=I18N.getInstance().getBundle(request);
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        resultJSON = IMUtil.getTemplateExecutionAudit(executionId,I18N.getInstance().getBundle(request),request.getSession());
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }
    /**
     * Accepts an uploaded script into a fresh directory under the server directory and returns the
     * stored file path details as JSON.
     */
    public ActionForward uploadFile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(!imWFInterface.isAuthorised("UPLOAD_FILE", AuthUtil.getUserCredential().getUserId())){
            ADSResourceBundle rb=I18N.getInstance().getBundle(request);
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        // The last path segment is the current time in milliseconds. Each upload usually gets its
        // own directory, but two uploads in the same millisecond share one.
        String scriptUploadPath = System.getProperty("server.dir") + File.separator + "imworkflow" + File.separator + "script" + File.separator + System.currentTimeMillis();
        File SCRIPT_FILE_PATH = new File(scriptUploadPath);
        // mkdirs creates the imworkflow/script parents as needed. Its result is not checked.
        if (!SCRIPT_FILE_PATH.exists()) {
            SCRIPT_FILE_PATH.mkdirs();
        }
        JSONObject scriptPath = IMUtil.getLocalFilePath(request, SCRIPT_FILE_PATH, false);
        CommonUtil.setResponseJSON(response, scriptPath.toString());
        return null;
    }
    /**
     * Forwards one of three export operations to IMUtil.exportAction, after gathering only the
     * parameters that operation needs.
     */
    public ActionForward export(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String operation = request.getParameter("operation"); //No i18n
        JSONObject details = new JSONObject();
        ADSResourceBundle rb=I18N.getInstance().getBundle(request);
        if(!imWFInterface.isAuthorised("EXPORT", AuthUtil.getUserCredential().getUserId())){
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        // Every operation carries the caller's user id and the operation name. An operation other
        // than the three below is passed on with just these two keys.
        details.put("USERID", AuthUtil.getUserCredential().getUserId());
        details.put("operation", operation); //No i18n
        // "operation" must be present; equals is called on it directly. EXPORT needs templateId,
        // filter, startTime, endTime (parsed as numbers), plus displayName and format.
        if (operation.equals("EXPORT")) { //No i18n
            details.put("templateId", Long.parseLong(request.getParameter("templateId"))); //No i18n
            details.put("filter", Integer.parseInt(request.getParameter("filter"))); //No i18n
            details.put("startDate", Long.parseLong(request.getParameter("startTime"))); //No i18n
            details.put("endDate", Long.parseLong(request.getParameter("endTime"))); //No i18n
            details.put("displayName", request.getParameter("displayName")); //No i18n
            details.put("format", request.getParameter("format")); //No i18n
        }
        else if (operation.equals("SHOW_EXPORT_STATUS")) { //No i18n
            details.put("limit", Integer.parseInt(request.getParameter("limit"))); //No i18n
        }
        else if(operation.equals("CLEAR_ENTRY")){ //No i18n
            // Clearing everything needs no report id. Otherwise "reportId" is required and parsed
            // as a long.
            Boolean clearAll = Boolean.parseBoolean(request.getParameter("clearAll")); // No i18n
            details.put("clearAll", clearAll); //No i18n
            if(!clearAll)
                details.put("reportId", Long.parseLong(request.getParameter("reportId"))); //No i18n
        }
        // exportAction's return value is written as the response body as it stands.
        CommonUtil.setResponseJSON(response, IMUtil.exportAction(details));
        return null;
    }
    /**
     * After authorization, IMUtil writes the file, headers included, directly to the response.
     */
    public ActionForward downLoadFile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(!imWFInterface.isAuthorised("DOWNLOAD_FILE", AuthUtil.getUserCredential().getUserId())){
            ADSResourceBundle rb=I18N.getInstance().getBundle(request);
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        IMUtil.downloadFile(request, response);
        return null;
    }
    
}
