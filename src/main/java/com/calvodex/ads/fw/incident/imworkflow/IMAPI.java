/*
 * Serves the incident-workflow HTTP endpoints through one shared instance; each handler takes the
 * servlet request and response, writes its output to the response and returns null. Every handler
 * first checks the caller through IMUtil.isAuthorised, by an action name with the current user id
 * or with the request. Several handlers also check view or edit rights on one template. The real
 * work is passed on to IMUtil, IMCacheManager, IMDataTemplate and WebhookUtil. Older handlers
 * write a bare JSON object whose eSTATUS key carries a failure message. Handlers built on
 * ClientRequestHandler wrap their result in a ResponseBuilder with a numeric status and resolve
 * its message in the client locale. The only shared state is the lazily created instance and the
 * logger.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.incident.imworkflow.actions.IMBlockAction;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.webhook.WebhookUtil;

import java.io.File;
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

public class IMAPI
{
    
    /**
     * Named logger used by the ResponseBuilder-based handlers; they log any unexpected exception
     * at INFO level before mapping it to status 7427.
     */
    protected static final Logger LOGGER = Logger.getLogger("ADSLogger");
    
    /**
     * Declared volatile so that a thread reading a non-null value in getInstance also sees the
     * fully constructed object, which the double-checked locking below depends on.
     */
    private static volatile IMAPI instance = null;
    
    /**
     * Instance
     * @return
     */
    public static IMAPI getInstance()
    {
        // The unsynchronized first check skips the lock on every call after creation. The second
        // check inside the lock stops a thread that waited on the lock from building a second
        // instance.
        if(instance == null) 
        {
            synchronized (IMAPI.class) 
            {
                if(instance == null) 
                {
                    instance = new IMAPI();
                }
            }
        }
        return instance;
    }
    
    /**
     * Workflow templates API
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String getIMWorkflowTemplates(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The request's bundle serves two uses: it localizes the unauthorized message, and it is
        // passed to IMUtil so that the table rows come back in the caller's language.
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        // The params value must be a JSON object string; an absent or malformed value makes this
        // constructor throw before authorization is even checked.
        JSONObject params = new JSONObject(request.getParameter("params"));
        JSONObject resultJSON = new JSONObject();
        Long userId = AuthUtil.getUserCredential().getUserId();
        // On refusal the response holds only a localized eSTATUS message and no table data.
        if(!IMUtil.isAuthorised("GET_TEMPLATES", userId)) {
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        } else {
            // On the first load (IS_INIT true) the delegation details are added to the result. Any
            // RANGE they carry replaces the client's RANGE in params, so the table query uses it.
            // For example, a delegated RANGE of 25 overrides a client RANGE of 50, while -1 means
            // no RANGE was supplied and the client value stays.
            if(params.optBoolean("IS_INIT", Boolean.FALSE)){
                IMUtil.addDelegationDetails(resultJSON, userId);
                int rangeJson = resultJSON.optInt("RANGE",-1);
                if(rangeJson != -1){
                    params.put("RANGE",rangeJson);
                }
            }
            // Fills resultJSON in place, so it also keeps the delegation details added above.
            IMUtil.getTemplateTableData(userId, params, resultJSON, rb);
        }
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }
    
    /**
     * Same permission and IS_INIT handling as getIMWorkflowTemplates, but it returns a plain
     * template array through ResponseBuilder with a numeric status instead of a bare JSON object.
     */
    public String getIMWorkflowTemplatesList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        // Stays null until it is built inside the try; the response is written through it after
        // the catch blocks.
        ClientRequestHandler requestHandler = null;
        ResponseBuilder responseBuilder = new ResponseBuilder();
            
        try {
            requestHandler = new ClientRequestHandler(request, response);
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONObject params = new JSONObject(requestHandler.getRequestParameter("params"));
            JSONObject resultJSON = new JSONObject();
            // Disabled templates are left out unless the client sets includeDisabled to true.
            Boolean includeDisabled = params.optBoolean("includeDisabled", false);
            Long userId = AuthUtil.getUserCredential().getUserId();
            if(!IMUtil.isAuthorised("GET_TEMPLATES", userId)) {
                // A refusal sets status 7426 and no response body.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            } else {
                if (params.optBoolean("IS_INIT", Boolean.FALSE)) {
                    IMUtil.addDelegationDetails(resultJSON, userId);
                    int rangeJson = resultJSON.optInt("RANGE", -1);
                    if (rangeJson != -1) {
                        params.put("RANGE", rangeJson);
                    }
                }
                // The list is built from the params that may already carry the delegated RANGE.
                JSONArray responseJSON = IMUtil.getTemplateListJSON(userId, params, includeDisabled, rb);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                responseBuilder.setResponse(responseJSON);
            }
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        } catch (Exception e) {
            // Any other failure is logged and reported as status 7427, so its detail never reaches
            // the client.
            LOGGER.log(Level.INFO, "Exception in IMAPI.getIMWorkflowTemplatesList : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }

        // The status message is resolved in the handler's locale only now, after whichever branch
        // set the status.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }
    
    /**
     * Get Custom block details
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String getIMBlockDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject returnJson = new JSONObject();
        JSONArray returnArr = new JSONArray();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        if (!IMUtil.isAuthorised("GET_BLOCK_DETAILS", AuthUtil.getUserCredential().getUserId())) {
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        // The map is keyed by category id and the loop follows HashMap iteration, so the order of
        // categories in the response is not fixed.
        HashMap<Long, JSONObject> blockCategoryList = IMCacheManager.getInstance().getBlockCategoryList();
        for (Long blockCategoryId : blockCategoryList.keySet())
        {
            // Copying through toString gives a deep copy, so replacing keys with localized text
            // never changes the cached category or block objects.
            JSONObject blockCategoryObj = new JSONObject(blockCategoryList.get(blockCategoryId).toString());
            // NAME holds a resource key; it is replaced by its text in the request locale.
            blockCategoryObj.put("NAME", rb.getString(blockCategoryObj.optString("NAME",null)));
            JSONArray blockJsonArr = IMCacheManager.getInstance().getBlocksForCategory(blockCategoryId);
            JSONArray tempArr = new JSONArray();
            for (int i = 0; i < blockJsonArr.length(); i++) {
                JSONObject blockJson = new JSONObject(blockJsonArr.getJSONObject(i).toString());
                blockJson.put("NAME", rb.getString(blockJson.optString("NAME",null)));
                // BLOCK_HANDLER_CLASS must name a class on the classpath with a public no-argument
                // constructor that implements IMBlockAction. A new handler is built for each block
                // on each request, and a bad name or type fails the whole response.
                String blockHandler = (String) blockJson.get("BLOCK_HANDLER_CLASS");
                Class blockHandlerClass = Class.forName(blockHandler);
                IMBlockAction imBlockAction = (IMBlockAction) blockHandlerClass.newInstance();
                // A non-null result means the block has prerequisites; that object is sent with
                // Prerequisite true so the client can show it.
                JSONObject prerequisitesObject = imBlockAction.checkPrerequisites(blockJson);
                if(prerequisitesObject!=null){
                    blockJson.put("Prerequisite", true);
                    blockJson.put("prerequisiteObject", prerequisitesObject);
                }
                else{
                    blockJson.put("Prerequisite", false);
                }
                // inputDetails, OPTIONS and MACROS must all be present as arrays. getJSONArray
                // throws when any of them is missing, and that aborts the response for every
                // category.
                JSONArray inputDetails = blockJson.getJSONArray("inputDetails");
                for (int j = 0; j < inputDetails.length(); j++) {
                    JSONObject inputDetail = inputDetails.getJSONObject(j);
                    // Coerces an existing VALUE to its string form. org.json removes a key when
                    // null is put, so a missing VALUE stays missing.
                    inputDetail.put("VALUE", inputDetail.optString("VALUE",null));
                    inputDetail.put("LABEL", rb.getString(inputDetail.optString("LABEL",null)));
                    if(inputDetail.has("HELP_TEXT")){
                        inputDetail.put("HELP_TEXT", rb.getString(inputDetail.optString("HELP_TEXT",null)));
                    }
                    if(inputDetail.has("PLACE_HOLDER_TEXT")){
                        inputDetail.put("PLACE_HOLDER_TEXT", rb.getString(inputDetail.optString("PLACE_HOLDER_TEXT",null)));    
                    }
                    // Runs after LABEL was localized on the earlier line, so the max-length
                    // message embeds the translated label. MAX_LENGTH is required, because get
                    // throws when it is absent.
                    inputDetail.put("MAX_LEN_TEXT",rb.handleGetObject("ads.incident_workflow.label_max_length",new String[]{inputDetail.optString("LABEL",null),inputDetail.get("MAX_LENGTH").toString()}));
                    JSONArray inputOptions = inputDetail.getJSONArray("OPTIONS");
                    for (int ind = 0; ind < inputOptions.length(); ind++) {
                        JSONObject option = inputOptions.getJSONObject(ind);
                        option.put("LABEL",rb.getString(option.optString("LABEL",null)));
                    }   
                    JSONArray inputMacros = inputDetail.getJSONArray("MACROS");
                    for (int ind = 0; ind < inputMacros.length(); ind++) 
                    {
                        JSONObject macro = inputMacros.getJSONObject(ind);
                        // Macros keep their display key in lower-case title, unlike the upper-case
                        // keys used elsewhere.
                        macro.put("title",rb.getString(macro.optString("title",null)));
                    }
                }
                tempArr.put(blockJson);
            }
            blockCategoryObj.put("BLOCKS", tempArr);
            returnArr.put(blockCategoryObj);
            // Both keys are rewritten on each category pass with the same growing array. With no
            // categories at all, the response is an empty object.
            returnJson.put("blockCategoryList", returnArr);
            returnJson.put("allOptionsList",IMUtil.getInputOptions("ALL_FIELDS"));
        }
        CommonUtil.setResponseJSON(response, returnJson.toString());
        return null;
    }
    
    /**
     * Save Workflow Template API 
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String saveIMDataTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        JSONObject resultJSON = new JSONObject();
        // templateData is parsed before the permission check, so malformed input throws even for a
        // caller who would be refused.
        JSONObject templateData = new JSONObject(request.getParameter("templateData"));
        Long userId = AuthUtil.getUserCredential().getUserId();
        
        // Uses the request-based isAuthorised overload, where most handlers pass the user id.
        if(!IMUtil.isAuthorised("SAVE_TEMPLATE", request)) 
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        } 
        else if (templateData.optBoolean("isEdit", Boolean.FALSE)) 
        { 
            // An edit also needs rights on that particular template, and TEMPLATE_ID must be
            // present or getLong throws.
            if (IMUtil.isAllowedToEditTemplate(templateData.getLong("TEMPLATE_ID"), userId)) 
            {
                templateData.put("LAST_MODIFIED",System.currentTimeMillis());
                // An absent isOverwrite parameter parses to false, so overwrite happens only when
                // the client sends "true".
                IMUtil.updateIMDataTemplate(templateData, userId,Boolean.parseBoolean(request.getParameter("isOverwrite")));
            } 
            else 
            {
                ADSResourceBundle rb = I18N.getInstance().getBundle(request);
                resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
                CommonUtil.setResponseJSON(response, resultJSON.toString());
                return null;
            }
        } 
        else 
        {
            // A new template gets its creator, both timestamps from the same clock and STATUS 1
            // before it is turned into an IMDataTemplate and saved.
            templateData.put("CREATED_BY", AuthUtil.getUserCredential().getUserId());
            templateData.put("CREATED_ON", System.currentTimeMillis());
            templateData.put("LAST_MODIFIED", System.currentTimeMillis());
            templateData.put("STATUS", 1);
            IMDataTemplate templateObj = new IMDataTemplate(templateData);
            IMUtil.saveIMDataTemplate(templateObj, userId);
        }
        // Success writes an empty object, so clients tell failure only by the presence of eSTATUS.
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }
    
    /**
     * Check Template Name Uniqueness
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String checkTemplateName(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject params = new JSONObject(request.getParameter("params"));
        String templateName = params.optString("templateName", null);
        // The name is trimmed, so " Alerts " and "Alerts" are checked as the same name.
        if(templateName != null) {
            templateName = templateName.trim();
        }
        JSONObject returnJson = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        if (!IMUtil.isAuthorised("CHECK_TEMPLATE_NAME", AuthUtil.getUserCredential().getUserId())) {
            returnJson.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, returnJson.toString());
            return null;
        } 
        // With skipNameCheck set, isExists is reported as false without any lookup.
        if(!params.optBoolean("skipNameCheck", Boolean.FALSE)){
            returnJson.put("isExists", IMUtil.checkTemplateName(templateName,rb));    
        }else{
            returnJson.put("isExists", false);    
        }
        boolean isEdit = params.optBoolean("isEdit", Boolean.FALSE);
        boolean isConfigured = false;
        // When editing, templateId is required. The template counts as configured when the status
        // check returns a message key, which is the same call that checkTemplateStatus exposes.
        if(isEdit) {
            Long templateId = params.getLong("templateId");
            JSONObject json = IMUtil.checkTemplateStatus(templateId, I18N.getInstance().getBundle(request));
            if(json.has("message")) {
                isConfigured = true;
            }
        }
        returnJson.put("isConfigured", isConfigured);
        CommonUtil.setResponseJSON(response, returnJson.toString());
        return null;
    }
    
    /**
     * Copy Template API
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String copyTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject resultJSON = new JSONObject();
        Boolean lengthFlag = false;
        Long userId = AuthUtil.getUserCredential().getUserId();
        // A missing or non-numeric templateId throws NumberFormatException before any check.
        Long templateId = Long.parseLong(request.getParameter("templateId"));
        // The caller needs both the copy permission and view rights on the source template.
        if (!IMUtil.isAuthorised("COPY_TEMPLATES",userId) || !IMUtil.isAllowedToViewTemplate(templateId, userId)) {
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        IMDataTemplate templateObj = new IMDataTemplate();
        templateObj.init(templateId,Boolean.TRUE);
        // A source template with status 3 is refused with a generic error before any block or
        // webhook is copied.
        if(templateObj.getStatus() == 3){
            resultJSON.put("eSTATUS", rb.getString("ads.incident_workflow.error_occured"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        // Each webhook block gets its own copy of its webhook, so the new template and the source
        // never share one webhook id.
        ArrayList<IMDBlock> imDataBlockList = templateObj.getDBlockList();    
        for (int i = 0; i < imDataBlockList.size(); i++) {
            IMDBlock imDBlock = imDataBlockList.get(i);
            JSONObject dBlock = IMCacheManager.getInstance().getBlock(imDataBlockList.get(i).blockId);
            boolean isWebhook = dBlock.getBoolean("IS_WEBHOOK");
            if(isWebhook){
                JSONObject inputDetails = imDBlock.getInputDetails();
                // Takes whichever key the iterator yields first, so this relies on the webhook
                // block's input details holding the webhook id as their only entry.
                String key = inputDetails.keys().next();
                Long currentWebhookId = inputDetails.getLong(key);
                Long newWebhookID = WebhookUtil.copyWebhookTemplate(currentWebhookId);
                // updateInputDetails returns the list, and it is reassigned so the later
                // iterations work on the updated list.
                imDataBlockList = imDBlock.updateInputDetails(imDataBlockList, i, newWebhookID);
            }
        }
        // The stored name may be a resource key; it is resolved first so that the copy is named
        // from the visible text.
        String templateName = rb.getString(templateObj.getTemplateName());
        // Wraps the name in the localized copy-of pattern. For example, if the pattern adds 8
        // characters, a 245-character name becomes 253 characters and the copy is refused.
        templateName = rb.handleGetObject("ads.incident_workflow.template.copy_of_template",new String[]{templateName});
        if(templateName.length() > 250){
            lengthFlag = true;
        }
        // Each taken name is wrapped again around the last attempt, giving nested prefixes, until
        // a free name appears. The loop also stops once a wrap pushes the length past 250, and the
        // length check always runs before the next uniqueness lookup.
        while(IMUtil.checkTemplateName(templateName,rb) && !lengthFlag){
            templateName = rb.handleGetObject("ads.incident_workflow.template.copy_of_template",new String[]{templateName});
            if(templateName.length() > 250){
                lengthFlag = true;
            }
        }
        // An over-long name ends the request with a message and nothing is saved.
        if (lengthFlag){ 
            resultJSON.put("eSTATUS", rb.getString("ads.incident_workflow.template_name_exceed_250"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        // The loaded source object is reused with a new name, time and creator, and is saved as a
        // new template under the current user.
        templateObj.setTemplateName(templateName);
        templateObj.setCreatedOn(System.currentTimeMillis());
        templateObj.setLastModified(System.currentTimeMillis());
        templateObj.setCreatedBy(userId);
        IMUtil.saveIMDataTemplate(templateObj, userId);
        
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }
    
    /**
     * Get Block Details
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String getBlockDataForEdit(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resultJSON = new JSONObject();
        // The bundle starts from the user's stored locale.
        ADSResourceBundle rb = I18N.getInstance().getBundle(AuthUtil.getUserCredential().getUserId());
        // Only the presence of the parameter counts; its value is ignored and the session locale
        // is used instead.
        if (request.getParameterMap().containsKey("setLocaleUsingHttp")) {
            HttpSession session = request.getSession();
            // getSession creates a session when none exists, so the attribute may be absent and
            // the locale null.
            Locale locale = (Locale) session.getAttribute("USER_LOCALE");
            rb = I18N.getInstance().getBundle(locale);
        }
        Long templateId = Long.parseLong(request.getParameter("templateId"));
        // Needs both the role permission and view rights on the requested template.
        if (!IMUtil.isAuthorised("GET_BLOCKS_FOR_EDIT", AuthUtil.getUserCredential().getUserId()) || !IMUtil.isAllowedToViewTemplate(templateId, AuthUtil.getUserCredential().getUserId())) {
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        resultJSON.put("wfBlockList", IMUtil.getBlockDataForEdit(templateId, rb));
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }
   
    /**
     * Update Template Status
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String updateTemplateStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resultJSON = new JSONObject();
        JSONObject params = new JSONObject(request.getParameter("params"));
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        Long userId = AuthUtil.getUserCredential().getUserId();
        // The edit check also receives the action text from params, or null when absent;
        // templateId must be present or getLong throws.
        if (!IMUtil.isAuthorised("UPDATE_TEMPLATE_STATUS", userId) || !IMUtil.isAllowedToEditTemplate(params.getLong("templateId"), userId,params.optString("action",null))) {
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        } else {
            // The acting user is added to params so that the delegate receives it together with
            // the requested change.
            params.put("USER_ID", userId);
            // The delegate's object replaces the empty result and is written as it is.
            resultJSON = IMUtil.updateTemplateStatus(params, I18N.getInstance().getBundle(request));
        }
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }

    /**
     * Check Template Status
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String checkTemplateStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resultJSON = new JSONObject();
        // Permission is checked before params are parsed, so refused callers never reach the
        // parser here.
        if (!IMUtil.isAuthorised("CHECK_TEMPLATE_STATUS", AuthUtil.getUserCredential().getUserId())) { 
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        JSONObject params = new JSONObject(request.getParameter("params"));
        Long templateId = params.getLong("templateId");
        // Returns the delegate's object unchanged; checkTemplateName reads its message key through
        // the same call.
        resultJSON = IMUtil.checkTemplateStatus(templateId, I18N.getInstance().getBundle(request));
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }
    
    /**
     * Add credential in ADSFW
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String addWFCredential(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        String type = request.getParameter("type");
        JSONObject credentials = new JSONObject(request.getParameter("credentials"));
        ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
        // Decodes the listed credential fields in place through the handler, and this happens
        // before the permission check.
        clientRequestHandler.resolveDefaultEncytdFields(credentials, "USERNAME", "PASSWORD", "AUTH_CHALLENGE", "AUTH_TOKEN", "USERNAME_OR_COMMUNITY", "AUTH_PHRASE", "PRIV_PHRASE");
        Boolean isEdit = Boolean.parseBoolean(request.getParameter("isEdit"));
        
        JSONObject resultJSON = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        if (!IMUtil.isAuthorised("ADD_WF_CRED", AuthUtil.getUserCredential().getUserId())) { 
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        
        // The raw map may carry AUTH_ID and STATUS_CODE; either may be missing.
        HashMap addStatus = IMUtil.addWFCredential(type, credentials, isEdit);
        
        // The defaults mean an absent status falls to the generic compatibility message and an
        // absent id is sent as 0.
        Long authId = 0l;
        String statusCode = "-1";
        
        if(addStatus.containsKey("AUTH_ID")){
            // The value is cast to Number, so both Integer and Long ids are accepted.
            authId = ((Number) addStatus.get("AUTH_ID")).longValue();
        }
        
        if(addStatus.containsKey("STATUS_CODE")){
            statusCode = addStatus.get("STATUS_CODE").toString();
        }
            
        // Codes are compared as exact strings, so leading zeros matter: a status of "1" would not
        // match "00000001" and would get the generic message.
        switch (statusCode) 
        {
            // Only this case and the 00000524 case return AUTH_CREDENTIAL_ID. Every eSTATUS here
            // is a message key left for the client to localize, unlike the unauthorized branch,
            // which sends translated text.
            case "0":
                resultJSON.put("updated", "ember_password_update_success");
                resultJSON.put("AUTH_CREDENTIAL_ID", authId);
                break;
            case "00001139":
                resultJSON.put("eSTATUS", "ember_admp_soar_workflow_not_enabled_in_admp");
                break;
            case "00001153":
                resultJSON.put("eSTATUS", "ember_admp_cannot_save_limited_edition_details");
                break;
            case "00001138":
                resultJSON.put("eSTATUS", "ember_admp_integration_not_enabled");
                break;
            case "00000524":
                resultJSON.put("eSTATUS", "ads.admin.product_settings.connection.select_protocol.https_range");
                resultJSON.put("AUTH_CREDENTIAL_ID", authId);
                break;
            case "00000004":
                resultJSON.put("eSTATUS", "ads.restapi.mailapi.error.invalid_settings");
                break;
            case "00001115":
                resultJSON.put("eSTATUS", "ads.common.error.invalid_token");
                break;
            case "00000002":
                resultJSON.put("eSTATUS", "ads.admin.product_settings.connection.access_url_alert");
                break;
            case "00000001":
                resultJSON.put("eSTATUS", "ads.admin.product_settings.connection.select_port.unable_to_reach");
                break;
            case "00000006":
                resultJSON.put("eSTATUS", "ads.admin.product_settings.connection.refused_check_protocol");
                break;
            case "00001114":
                resultJSON.put("eSTATUS", "ads.admin.apisettings.expired_authtoken");
                break;
            // A missing status and any code not listed above both give the same generic message.
            case "-1":
            default:
                resultJSON.put("eSTATUS", "ember_something_went_wrong_check_compatibility_error");
                break;
        }
        CommonUtil.setResponseJSON(response, resultJSON.toString());  
        return null;
    }

    /**
     * Get Credential List
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String getCredentialList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resultJSON = new JSONObject();
        if (!IMUtil.isAuthorised("GET_CRED", AuthUtil.getUserCredential().getUserId())) {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        // The credential list is localized with the request's bundle.
        resultJSON.put("credentialList",IMUtil.getCredentialList(I18N.getInstance().getBundle(request)));
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }
    
    /** 
     * Get All Data for Template View / Edit
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String editTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // templateId is parsed before either check; both the request-based permission and edit
        // rights on this template are needed.
        Long templateId = Long.parseLong(request.getParameter("templateId"));
        if (!IMUtil.isAuthorised("EDIT_TEMPLATE", request) || !IMUtil.isAllowedToEditTemplate(templateId, AuthUtil.getUserCredential().getUserId())) {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        } else {
            IMDataTemplate templateObj = new IMDataTemplate();
            // Loads the stored template and sends its full serialized form for the view or edit
            // screen.
            templateObj.init(templateId);
            JSONObject resultJSON = templateObj.serializeToJson();
            CommonUtil.setResponseJSON(response, resultJSON.toString());
        }
        return null;
    }

    /**
     * Get template Execution History
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String getTemplateExecution(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resultJSON = new JSONObject();
        Long userId = AuthUtil.getUserCredential().getUserId();
        // templateId is parsed twice from the same parameter: once for the view check and once for
        // the query.
        if (IMUtil.isAuthorised("GET_TEMPLATE_EXECUTION", userId)  && IMUtil.isAllowedToViewTemplate(Long.parseLong(request.getParameter("templateId")), userId)) {
            // startIndex, range, startTime, endTime and resultFilter must all be numeric; a
            // missing one throws NumberFormatException out of the handler. searchText may be null,
            // and the session is passed along with the query.
            resultJSON = IMUtil.getExecutionHistory(Long.parseLong(request.getParameter("templateId")), Integer.parseInt(request.getParameter("startIndex")),
                    Integer.parseInt(request.getParameter("range")), Long.parseLong(request.getParameter("startTime")), Long.parseLong(request.getParameter("endTime")),
                    I18N.getInstance().getBundle(request),Integer.parseInt(request.getParameter("resultFilter")),request.getSession(),request.getParameter("searchText"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        } else {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
    }
    
    /**
     * Get Execution Audit Details
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String getTemplateExecutionAudit(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // executionId is parsed before the permission check, so a bad value throws even for
        // callers who would be refused.
        Long executionId = Long.parseLong(request.getParameter("executionId"));
        JSONObject resultJSON = new JSONObject();
        if (!IMUtil.isAuthorised("GET_TEMPLATE_EXEC_AUDIT", AuthUtil.getUserCredential().getUserId())) {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        // The audit is localized with the request bundle and is given the session as well.
        resultJSON = IMUtil.getTemplateExecutionAudit(executionId, I18N.getInstance().getBundle(request),request.getSession());
        CommonUtil.setResponseJSON(response, resultJSON.toString());
        return null;
    }

    /**
     * File Upload
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String uploadFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!IMUtil.isAuthorised("UPLOAD_FILE", AuthUtil.getUserCredential().getUserId())) {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            // Upload replies use setResponseText instead of setResponseJSON, for both refusal and
            // success.
            com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, resultJSON.toString());
            return null;
        }
        // The current millisecond count names a fresh folder for this upload and is also passed to
        // getLocalFilePath.
        String time = "" +System.currentTimeMillis();
        // The path is rooted at the server.dir system property under data/imworkflow/script, with
        // the time value as the last part.
        String scriptUploadPath = System.getProperty("server.dir") + File.separator + "data" + File.separator + "imworkflow" + File.separator + "script" + File.separator + time;
        File SCRIPT_FILE_PATH = new File(scriptUploadPath);
        // mkdirs also creates any missing parent folders.
        if (!SCRIPT_FILE_PATH.exists()) {
            SCRIPT_FILE_PATH.mkdirs();
        }
        // The returned object describes where the uploaded file was stored and is sent back as
        // text.
        JSONObject scriptPath = IMUtil.getLocalFilePath(request, SCRIPT_FILE_PATH, false, time);
        com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, scriptPath.toString());
        return null;
    }
    
    /**
     * Export Workflow Reports
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String export(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String operation = request.getParameter("operation");
        JSONObject details = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        if (!IMUtil.isAuthorised("EXPORT", AuthUtil.getUserCredential().getUserId())) {
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        
        // USERID and operation are always sent, whatever the operation.
        details.put("USERID", AuthUtil.getUserCredential().getUserId());
        details.put("operation", operation);
        // An EXPORT request needs templateId, filter, startTime and endTime to be numeric;
        // displayName and format are passed as given.
        if (operation.equals("EXPORT")) {
            details.put("templateId", Long.parseLong(request.getParameter("templateId")));
            details.put("filter", Integer.parseInt(request.getParameter("filter")));
            details.put("startDate", Long.parseLong(request.getParameter("startTime")));
            details.put("endDate", Long.parseLong(request.getParameter("endTime")));
            details.put("displayName", request.getParameter("displayName"));
            details.put("format", request.getParameter("format"));
        } else if (operation.equals("SHOW_EXPORT_STATUS")) {
            // SHOW_EXPORT_STATUS needs only a numeric limit.
            details.put("limit", Integer.parseInt(request.getParameter("limit")));
        } else if (operation.equals("CLEAR_ENTRY")) {
            // For CLEAR_ENTRY, reportId is read only when clearAll is not "true", so a request
            // clearing everything may omit it.
            Boolean clearAll = Boolean.parseBoolean(request.getParameter("clearAll"));
            details.put("clearAll",clearAll );
            if (!clearAll) {
                details.put("reportId", Long.parseLong(request.getParameter("reportId")));
            }
        }
        // Any other operation value still reaches exportAction, with only USERID and operation
        // set.
        CommonUtil.setResponseJSON(response, IMUtil.exportAction(details));
        return null;
    }

    /**
     * File Download
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String downLoadFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!IMUtil.isAuthorised("DOWNLOAD_FILE", AuthUtil.getUserCredential().getUserId())) {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        // IMUtil writes the file or its error to the response itself; this handler only gates
        // access.
        IMUtil.downloadFile(request, response);
        return null;
    }

    /**
     * Executes the requested workflow template.
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String executeWorkflow(HttpServletRequest request, HttpServletResponse response) throws Exception {
      
        ClientRequestHandler requestHandler = null;
        ResponseBuilder responseBuilder = new ResponseBuilder();
            
        try {
            requestHandler = new ClientRequestHandler(request, response);
            JSONObject requestJSON = new JSONObject(requestHandler.getRequestParameter("request"));
            Long userId = AuthUtil.getUserCredential().getUserId();
            // The permission check uses an empty action name, plus view rights on the TEMPLATE_ID
            // in the request body.
            if(IMUtil.isAuthorised("", userId) && IMUtil.isAllowedToViewTemplate(requestJSON.getLong("TEMPLATE_ID"), userId)) {
                // The delegate's result becomes the response body under status 0.
                JSONObject responseJSON = IMUtil.executeWorkflow(requestJSON);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                responseBuilder.setResponse(responseJSON);
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in IMAPI.executeWorkflow : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Applies profile workflow changes for the current user and follows the same ResponseBuilder
     * pattern as executeWorkflow, with the permission check done before the request body is
     * parsed.
     */
    public String updateWorkflowDetailsInProfile(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        ClientRequestHandler requestHandler = null;
        ResponseBuilder responseBuilder = new ResponseBuilder();
            
        try {
            requestHandler = new ClientRequestHandler(request, response);
            Long userId = AuthUtil.getUserCredential().getUserId();
            if(!IMUtil.isAuthorised("", userId)) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            } else {
                JSONObject requestJSON = new JSONObject(requestHandler.getRequestParameter("request"));
                JSONObject responseJSON = IMUtil.updateWorkflowDetailsInProfile(requestJSON, userId);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                responseBuilder.setResponse(responseJSON);
            }
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        } catch (Exception e) {
            // The log text names executeWorkflow, so failures from this handler appear under that
            // label in the log.
            LOGGER.log(Level.INFO, "Exception in IMAPI.executeWorkflow : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * This method will provide the list of associated workflow for each profiles
     * @param request - HttpServletRequest
     * @param response - HttpServletResponse
     * @return
     * @throws Exception
     */
    public String getConfiguredWorkFlow(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        ClientRequestHandler requestHandler = null;
        ResponseBuilder responseBuilder = new ResponseBuilder();
            
        try {
            requestHandler = new ClientRequestHandler(request, response);
            Long userId = AuthUtil.getUserCredential().getUserId();
            if(!IMUtil.isAuthorised("", userId)) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            } else {
                JSONObject requestJSON = new JSONObject(requestHandler.getRequestParameter("request"));
                // Returns, for the profiles described in the request, the workflows associated
                // with them.
                JSONObject responseJSON = IMUtil.getConfiguredWorkFlow(requestJSON,userId);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                responseBuilder.setResponse(responseJSON);
            }
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        } catch (Exception e) {
            // The log text names getProfileDetails, so failures here appear under that label in
            // the log.
            LOGGER.log(Level.INFO, "Exception in IMAPI.getProfileDetails : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Workflow's execution status
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String getWorkFlowExecutionStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ClientRequestHandler requestHandler = null;
        ResponseBuilder responseBuilder = new ResponseBuilder();
            
        try {
            requestHandler = new ClientRequestHandler(request, response);
            Long userId = AuthUtil.getUserCredential().getUserId();
            if(!IMUtil.isAuthorised("", userId)) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            } else {
                // A missing or non-numeric executionId throws NumberFormatException, which the
                // generic catch turns into status 7427.
                Long executionId = new Long(requestHandler.getRequestParameter("executionId"));
                // The status text is localized with the handler's locale rather than a
                // request-derived bundle.
                JSONObject responseJSON = IMUtil.getExecutionStatus(executionId,I18N.getInstance().getBundle(requestHandler.getLocale()));
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                responseBuilder.setResponse(responseJSON);
            }
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        } catch (Exception e) {
            // This handler also logs under the getProfileDetails label.
            LOGGER.log(Level.INFO, "Exception in IMAPI.getProfileDetails : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Stop a particular workflow execution.
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String stopIMWorkflowExecution(HttpServletRequest request, HttpServletResponse response) throws Exception {
    
        Long userId = AuthUtil.getUserCredential().getUserId();
        JSONObject params = new JSONObject(request.getParameter("params"));
        Long templateId = params.getLong("templateId");
        JSONObject resultJSON = new JSONObject();
        // Stopping a run needs the same permission as reading execution history, plus view rights
        // on its template.
        if (!IMUtil.isAuthorised("GET_TEMPLATE_EXECUTION", userId)  || !IMUtil.isAllowedToViewTemplate(templateId, userId)) {
                ADSResourceBundle rb = I18N.getInstance().getBundle(request);
                resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
                // Here the JSONObject itself is handed to setResponseJSON, where most handlers
                // pass its string form.
                CommonUtil.setResponseJSON(response, resultJSON);
                return null;
            }
        Long executionId = params.getLong("executionId");
        // Both ids are required; the delegate's result is returned as the response.
        resultJSON = IMUtil.stopExecution(templateId,executionId);
        CommonUtil.setResponseJSON(response, resultJSON);
        return null;
    }
    
    /**
     * Provides the custom output details of a block.
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String getBlockCustomOutput(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        JSONObject resultJSON = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        
        // Uses the same permission as getIMBlockDetails.
        if (!IMUtil.isAuthorised("GET_BLOCK_DETAILS", AuthUtil.getUserCredential().getUserId())) 
        {
            resultJSON.put("eSTATUS", rb.getString("ads.common.error.unauthorized"));
            CommonUtil.setResponseJSON(response, resultJSON.toString());
            return null;
        }
        
        JSONObject blockData = new JSONObject(request.getParameter("blockData"));
        // blockData must be a JSON object string; the custom output details it yields are returned
        // under outputDetails.
        JSONArray outputDetails = IMUtil.getBlockCustomOutput(blockData);
        resultJSON.put("outputDetails", outputDetails);
        CommonUtil.setResponseJSON(response, resultJSON);
        return null;
    }
}
