/*
 * Records admin-audit entries for orchestration profiles, orchestration templates and webhooks by
 * comparing an old and a new version and saving only what differs. Each public entry point builds
 * a fresh map from settings id to a list of old/new value entries, filling it through
 * fillSettingsData and the block, criteria and parameter helpers. It calls
 * AdminAuditUtil.saveAuditDetails only when that map is non-empty. Template blocks are matched by
 * their dBlock id, and getBlockDetails turns each block into a label-to-value JSON using rows from
 * the block-type tables. getMultiValue turns stored multi-input maps back into display text, and
 * most failures are printed and swallowed rather than thrown.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditHandler;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.incident.imworkflow.IMDBlock;
import com.calvodex.ads.fw.incident.imworkflow.IMDataTemplate;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Audit handler whose static methods build and save the settings-detail maps; getMultiValue is its
 * only instance method and formats the multi-input entries those maps contain.
 */
public class OrchestrationAdminAuditHandler extends AdminAuditHandler{
   
    /**
     * Keys that getMultiValue leaves out when it expands a JSON-valued entry: "ID" and two
     * resource keys. The list is public, static and mutable, so a change made anywhere affects
     * every later call.
     */
    public static  ArrayList<String> skip_attribute = new ArrayList<String>(Arrays.asList("ID","admp.mgmt.user_mgmt.reset_pwd.input.pwd","admp.mgmt.user_mgmt.reset_pwd.input.confirm_pwd"));

    /**
     * Audits a profile change by comparing name, description, rule criteria and selected
     * templates. newData must hold ORCHESTRATION_PROFILE_ID, ORCHESTRATION_PROFILE_NAME and
     * DESCRIPTION, or the exception is caught below and nothing is saved. oldData may be empty, as
     * on creation, in which case every new value is recorded as new only.
     */
    public static void fillOrchestrationProfileAuditDetails(Long loginId, Integer action, JSONObject oldData, JSONObject newData, AdventNetResourceBundle rb) {
        HashMap auditSettingsDetails = new HashMap();
        // Resolved outside the try block, so a failure here reaches the caller instead of being
        // printed.
        String technicianName = WorkFlowUtil.getFullName(loginId);
        try {
       		Long profileId = newData.getLong("ORCHESTRATION_PROFILE_ID");
       		String profileName = newData.getString("ORCHESTRATION_PROFILE_NAME");
            // Missing old fields stay as empty strings, so fillSettingsData records only the new
            // side for them.
            String oldName = new String();
            String oldDescription = new String();
            if(oldData.has("ORCHESTRATION_PROFILE_NAME"))
                oldName = oldData.getString("ORCHESTRATION_PROFILE_NAME");
            if(oldData.has("DESCRIPTION"))
                oldDescription = oldData.getString("DESCRIPTION");
            // Both values go through rb.getString before the comparison, so the comparison and the
            // stored text use whatever the bundle returns for each value.
            fillSettingsData(rb.getString(oldName ), rb.getString(profileName), AdminAuditConstants.ORCHESTRATION_PROFILE_NAME, auditSettingsDetails);
            // The description is stored under HELP_DESK_USER_DESCRIPTION_ID, the same settings key
            // that the template and webhook audits use for their descriptions.
            fillSettingsData(rb.getString(oldDescription), rb.getString(newData.getString("DESCRIPTION")), AdminAuditConstants.HELP_DESK_USER_DESCRIPTION_ID, auditSettingsDetails);
            // Criteria and templates each write their own settings key into the same map, so the
            // order of these two calls does not change the result.
            fillCriteriaDetails(oldData, newData, action, rb, auditSettingsDetails);
            fillTemplateDetails(oldData, newData, action, rb, auditSettingsDetails);
            // An edit that changes nothing leaves the map empty, and no audit row is written.
            if(!auditSettingsDetails.isEmpty())
                AdminAuditUtil.saveAuditDetails(technicianName, AdminAuditConstants.ORCHESTRATION_PROFILE_CATEGORY_ID, profileName, action, loginId, profileId, auditSettingsDetails);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Audits a template change. oldData must not be null, because its getters are called; for a
     * new template its name, description and block list are expected to be null. Name and
     * description are compared for every action, while blocks are compared only for
     * ACTION_MODIFIED and ACTION_CREATED.
     */
    public static void fillOrchestrationTemplateAuditDetails(Long loginId, Integer action, IMDataTemplate oldData, IMDataTemplate newData, AdventNetResourceBundle rb) {
        HashMap auditSettingsDetails = new HashMap();
        String technicianName = WorkFlowUtil.getFullName(loginId);
        try {
            Long templateId = newData.getTemplateId();
            String templateName = newData.getTemplateName();
            String oldName = new String();
            String oldDescription = new String();
            // Null old values become empty strings so that fillSettingsData records only the new
            // side.
            if(oldData.getTemplateName() != null)
                oldName = oldData.getTemplateName();
            if(oldData.getTemplateDescription()!=null)
                oldDescription = oldData.getTemplateDescription();
            fillSettingsData(rb.getString(oldName ), rb.getString(templateName), AdminAuditConstants.ORCHESTRATION_TEMPLATE_NAME, auditSettingsDetails);
            fillSettingsData(rb.getString(oldDescription), rb.getString(newData.getTemplateDescription()), AdminAuditConstants.HELP_DESK_USER_DESCRIPTION_ID, auditSettingsDetails);
            if(action.equals(AdminAuditConstants.ACTION_MODIFIED))
            {
                // Missing mode with the old template first returns the old blocks whose id is
                // absent from the new template, which are the deleted blocks. Swapping the
                // arguments on the next line yields the added blocks.
                ArrayList<IMDBlock> deletedBlocks = OrchestrationAdminAuditHandler.findEditedBlock(oldData, newData, true);
                ArrayList<IMDBlock> addedBlocks = OrchestrationAdminAuditHandler.findEditedBlock(newData,oldData,true);
                // With Missing false and newData first, the result holds pairs of the same block:
                // the version from oldData at even indexes and the version from newData at odd
                // indexes. This list only supplies the ids for the edited-block entries.
                ArrayList<IMDBlock> editedBlocks1 = OrchestrationAdminAuditHandler.findEditedBlock(newData, oldData, false);
                // Display JSON for each changed block, in pairs of new then old, limited to the
                // fields that actually changed. Pair i here must belong to the same block as pair
                // i in editedBlocks1, because the overload below takes the id from that list at
                // the same index.
                ArrayList<JSONObject> editedBlocks = OrchestrationAdminAuditHandler.fillEditedBlockDetails(oldData, newData, rb);
                OrchestrationAdminAuditHandler.fillBlockDetails(deletedBlocks, action, AdminAuditConstants.ORCHESTRATION_DELETED_BLOCK,true,rb, auditSettingsDetails);
                OrchestrationAdminAuditHandler.fillBlockDetails(addedBlocks, action, AdminAuditConstants.ORCHESTRATION_ADDED_BLOCK,true,rb, auditSettingsDetails);
                OrchestrationAdminAuditHandler.fillBlockDetails(editedBlocks,editedBlocks1, action, AdminAuditConstants.ORCHESTRATION_MODIFIED_BLOCK,false,rb, auditSettingsDetails);
            }
            else if(action.equals(AdminAuditConstants.ACTION_CREATED))
            {
                // When a template is created, oldData has no block list, so findEditedBlock
                // returns the new template's whole block list and every block is recorded as
                // added.
                ArrayList<IMDBlock> addedBlocks = OrchestrationAdminAuditHandler.findEditedBlock(newData,oldData,true);
                OrchestrationAdminAuditHandler.fillBlockDetails(addedBlocks, action, AdminAuditConstants.ORCHESTRATION_ADDED_BLOCK,true,rb, auditSettingsDetails);
            }
            if(!auditSettingsDetails.isEmpty())
                AdminAuditUtil.saveAuditDetails(technicianName, AdminAuditConstants.ORCHESTRATION_TEMPLATE_CATEGORY_ID, templateName, action, loginId, templateId, auditSettingsDetails);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Audits a webhook change field by field: name, description, URL, method, message type,
     * message, the name of the linked external app, headers and parameters. newData must contain
     * every one of these keys except APP_ID, or the JSONException is caught below and nothing is
     * saved. templateId and templateName hold the webhook id and name.
     */
    public static void fillWebhookAuditDetails(Long loginId, Integer action, JSONObject oldData, JSONObject newData, AdventNetResourceBundle rb){
        HashMap auditSettingsDetails = new HashMap();
        String technicianName = WorkFlowUtil.getFullName(loginId);
        try {
            Long templateId = newData.getLong("WEBHOOK_ID");
            String templateName = newData.getString("WEBHOOK_NAME");
            String oldName = new String();
            String oldDescription = new String();
            String oldURL = new String();
            String oldMethod = new String();
            String oldMessageType = new String();
            String oldMessage = new String();
            // With no APP_ID the id stays null and the name stays empty, so adding or removing an
            // app shows as a change in the AUTH entry.
            Long oldAppId = null;
            String oldAppName = new String();
            Long newAppId = null;
            String newAppName = new String();
            JSONArray oldHeaders = new JSONArray();
            JSONArray oldParameters = new JSONArray();
            if(oldData.has("WEBHOOK_NAME"))
                oldName = oldData.getString("WEBHOOK_NAME");
            if(oldData.has("DESCRIPTION"))
                oldDescription = oldData.getString("DESCRIPTION");
            if(oldData.has("URL"))
                oldURL = oldData.getString("URL");
            if(oldData.has("METHOD"))
                oldMethod = oldData.getString("METHOD");
            if(oldData.has("MESSAGE_TYPE"))
                oldMessageType = oldData.getString("MESSAGE_TYPE");
            if(oldData.has("MESSAGE"))
                oldMessage = oldData.getString("MESSAGE");
            if(oldData.has("APP_ID"))
            {
                oldAppId = oldData.getLong("APP_ID");
                // The helper class is loaded by name at run time and its static
                // getExternalAppName(Long) is called through reflection. If the class or method
                // cannot be found, the exception aborts the whole webhook audit.
                Class className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil");
                Method getExternalAppName = className.getMethod("getExternalAppName",Long.class);
                oldAppName = (String) getExternalAppName.invoke(null, oldAppId);
            }
            if(newData.has("APP_ID"))
            {
                newAppId = newData.getLong("APP_ID");
                Class className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil");
                Method getExternalAppName = className.getMethod("getExternalAppName",Long.class);
                newAppName = (String) getExternalAppName.invoke(null, newAppId);
            }
            if(oldData.has("HEADERS"))
                oldHeaders = oldData.getJSONArray("HEADERS");
            if(oldData.has("PARAMETERS"))
                oldParameters = oldData.getJSONArray("PARAMETERS");
            // Only name and description are passed through the resource bundle; URL, method and
            // message are compared as raw strings.
            fillSettingsData(rb.getString(oldName ), rb.getString(templateName), AdminAuditConstants.WEBHOOK_TEMPLATE_NAME, auditSettingsDetails);
            fillSettingsData(rb.getString(oldDescription), rb.getString(newData.getString("DESCRIPTION")), AdminAuditConstants.HELP_DESK_USER_DESCRIPTION_ID, auditSettingsDetails);
            fillSettingsData(oldURL, newData.getString("URL"), AdminAuditConstants.URL, auditSettingsDetails);
            fillSettingsData(oldMethod, newData.getString("METHOD"), AdminAuditConstants.METHOD, auditSettingsDetails);
            fillSettingsData(oldMessageType, newData.getString("MESSAGE_TYPE"), AdminAuditConstants.MSG_TYPE, auditSettingsDetails);
            fillSettingsData(oldMessage, newData.getString("MESSAGE"), AdminAuditConstants.MSG, auditSettingsDetails);
            fillSettingsData(oldAppName, newAppName, AdminAuditConstants.AUTH, auditSettingsDetails);
            // isEqual compares the arrays position by position, so the same headers in a different
            // order count as a change and are recorded.
            if(! isEqual(oldHeaders,newData.getJSONArray("HEADERS")))
                fillWebhookParameters(oldHeaders, newData.getJSONArray("HEADERS"), AdminAuditConstants.HEADERS, auditSettingsDetails,action);
            if(! isEqual(oldParameters,newData.getJSONArray("PARAMETERS")))
                fillWebhookParameters(oldParameters, newData.getJSONArray("PARAMETERS"), AdminAuditConstants.PARAMETERS, auditSettingsDetails,action);
           

            if(!auditSettingsDetails.isEmpty())
                AdminAuditUtil.saveAuditDetails(technicianName, AdminAuditConstants.WEBHOOK_TEMPLATE_CATEGORY_ID, templateName, action, loginId, templateId, auditSettingsDetails);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores header or parameter arrays as multi-input entries mapping each NAME to its VALUE. For
     * example, old [{a:1}] and new [{a:2},{b:3}] under ACTION_MODIFIED give an old entry {a:1} and
     * a new entry {a:2, b:3}. A NAME that repeats keeps only its last VALUE because the map
     * overwrites it.
     */
    private static void fillWebhookParameters(JSONArray oldData, JSONArray newData, Long settingsId, HashMap auditSettingsDetails,Integer action) {
        try {
            ADSResourceBundle rb1 = I18N.getInstance().getBundle();
            ArrayList settingsList = new ArrayList();
            if ((oldData != null || newData != null) && !oldData.equals(newData)) {
                // The old side is listed only for modifications that had earlier values; a newly
                // created webhook shows only the new list.
                if(action.equals(AdminAuditConstants.ACTION_MODIFIED) && !oldData.isEmpty())
                {
                    HashMap oldSettings = new HashMap();
                    oldSettings.put("isMultiple", true);
                    oldSettings.put("old_new", false);
                    HashMap multiInputList = new HashMap();
                    JSONObject object;
                    for(int i=0;i<oldData.length();i++)
                    {
                        object= oldData.getJSONObject(i);
                        multiInputList.put(object.getString("NAME"),object.getString("VALUE"));
                    }
                    if(!multiInputList.isEmpty()) {
                        oldSettings.put("multiInput", multiInputList);
                        settingsList.add(oldSettings);
                    }

                }
                // If the new array is empty, only the old side is recorded, and if both are empty
                // no key is added.
                if(!newData.isEmpty())
                {
                    HashMap newSettings = new HashMap();
                    newSettings.put("isMultiple", true);
                    newSettings.put("old_new", true);
                    HashMap multiInputList = new HashMap();
                    JSONObject object;
                    for(int i=0;i<newData.length();i++)
                    {
                        object= newData.getJSONObject(i);
                        multiInputList.put(object.getString("NAME"),object.getString("VALUE"));
                    }
                    if(!multiInputList.isEmpty()) {
                        newSettings.put("multiInput", multiInputList);
                        settingsList.add(newSettings);
                    }
                }
                if (!settingsList.isEmpty()) {
                    auditSettingsDetails.put(settingsId, settingsList);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * In Missing mode, returns the blocks of the first template whose dBlock id does not occur in
     * the second template. Otherwise, for each block of the first template that matches an id in
     * the second but differs in name, input details text or dBlockDescription, it appends the
     * second template's block and then the first template's block. A null block list in the second
     * template returns the first list as it stands. On an exception, the blocks collected so far
     * are returned.
     */
    private static ArrayList<IMDBlock> findEditedBlock(IMDataTemplate oldBlockTemplate, IMDataTemplate updatedBlockTemplate, Boolean Missing)
    {
        ArrayList<IMDBlock> result = new ArrayList<IMDBlock>();
        try{
            ADSResourceBundle rb1 = I18N.getInstance().getBundle();
            if(updatedBlockTemplate.getDBlockList() == null)
                return oldBlockTemplate.getDBlockList();
            ArrayList<IMDBlock> oldBlocks = oldBlockTemplate.getDBlockList();
            ArrayList<IMDBlock> updatedBlocks = updatedBlockTemplate.getDBlockList();
            for(IMDBlock oldBlock : oldBlocks)
            {
                // Serialised only so that the dBlockDescription field can be read and compared.
                JSONObject blockiJson = oldBlock.serializeToJson(rb1);
                Long id = oldBlock.getDBlockId();
                Boolean found =false;
                for(IMDBlock updatedBlock : updatedBlocks)
                {
                    JSONObject blockjJson = updatedBlock.serializeToJson(rb1);
                    if(updatedBlock.getDBlockId().equals(id)) {
                        found = true;
                        // In Missing mode only presence matters, so the search stops at the first
                        // matching id.
                        if(Missing)
                            break;
                        // Input details are compared by their JSON text rather than structurally,
                        // and descriptions are compared with StringUtils.equals so that a null
                        // value on either side is handled.
                        if (!oldBlock.getDBlockName().equals(updatedBlock.getDBlockName()) || !oldBlock.getInputDetails().toString().equals(updatedBlock.getInputDetails().toString()) || !StringUtils.equals(blockiJson.getString("dBlockDescription"),blockjJson.getString("dBlockDescription"))) {
                            result.add(updatedBlock);
                            result.add(oldBlock);
                        }
                    }
                }
                if(!found && Missing)
                    result.add(oldBlock);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }
    /**
     * Builds display JSON for the blocks whose name, input or description changed, appending the
     * new version's JSON and then the old version's JSON for each such block. The three flags tell
     * getBlockDetails which parts to include. For example, if only the name changed, both JSON
     * objects hold the task name and the action name, but no description or inputs.
     */
    private static ArrayList<JSONObject> fillEditedBlockDetails(IMDataTemplate oldBlockTemplate, IMDataTemplate updatedBlockTemplate, AdventNetResourceBundle rb)
    {
        ArrayList<JSONObject> result = new ArrayList<>();
        Boolean name = true;
        Boolean desc = true;
        Boolean input = true;
        try{
            ADSResourceBundle rb1 = I18N.getInstance().getBundle();
            ArrayList<IMDBlock> oldBlocks = oldBlockTemplate.getDBlockList();
            ArrayList<IMDBlock> updatedBlocks = updatedBlockTemplate.getDBlockList();
            for(IMDBlock oldBlock : oldBlocks)
            {
                // The flags are reset for each old block so that one block's unchanged parts do
                // not hide another block's changes.
                name = true;
                desc = true;
                input = true;
                JSONObject blockiJson = oldBlock.serializeToJson(rb1);
                Long id = oldBlock.getDBlockId();
                for(IMDBlock updatedBlock : updatedBlocks)
                {
                    JSONObject blockjJson = updatedBlock.serializeToJson(rb1);
                    if(updatedBlock.getDBlockId().equals(id)) {
                        if (oldBlock.getDBlockName().equals(updatedBlock.getDBlockName()))
                            name = false;
                        if (oldBlock.getInputDetails().toString().equals(updatedBlock.getInputDetails().toString()))
                            input = false;
                        if (StringUtils.equals(blockiJson.getString("dBlockDescription"),blockjJson.getString("dBlockDescription")))
                            desc = false;
                        // A block matched by id with nothing changed adds no pair.
                        if(!name && !input && !desc)
                            continue;
                        JSONObject updatedBlockJson = getBlockDetails(updatedBlock, rb,name, desc,input);
                        JSONObject oldBlockJson = getBlockDetails(oldBlock, rb,name,desc,input);
                        result.add(updatedBlockJson);
                        result.add(oldBlockJson);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }
    /**
     * Joins the rules listed under the profile id into one sentence. For example, rules
     * {"",Action,is,X} and {and,Name,contains,y} give "Action is X and Name contains y". A rule
     * list missing that profile id throws a JSONException to the caller.
     */
    private static String getRuleAsString(Long profileId , JSONObject rules)
    {
        String resultStr = "";
        JSONArray ruleList = rules.getJSONArray(profileId.toString());
        for(int i=0;i<ruleList.length();i++)
        {
            JSONObject rule = ruleList.getJSONObject(i);
            if(!rule.getString("PROCESS_MATCH_CRITERIA").equals(""))
                resultStr+=" "+rule.getString("PROCESS_MATCH_CRITERIA")+" ";
            resultStr+=rule.getString("FIELD_NAME")+" ";
            resultStr+=rule.getString("MATCH_CRITERIA")+" ";
            resultStr+=rule.getString("ACTIONS");

        }
        return resultStr;
    }

    /**
     * Renders a decision block's condition as readable text, choosing a branch by the
     * decision_based_on value; any other value returns an empty string. The script branch builds a
     * single synthetic scriptMessage filter of type script and gets its match-criteria labels
     * through a reflective static call.
     */
    private static String getCriteriaString(JSONObject jsonObject, AdventNetResourceBundle rb)
    {
        String resultStr="";
        String condition = jsonObject.getString("decision_based_on");
        if(condition.equalsIgnoreCase("script_condition"))
        {
            // The condition value is stored as JSON text, so it is parsed into an array of rule
            // objects here.
            JSONArray jsonArray = new JSONArray(jsonObject.getString(condition));
            JSONArray scriptFilters = new JSONArray();
            JSONObject filterObject = new JSONObject();
            filterObject.put("dbColumnName","scriptMessage");
            scriptFilters.put(filterObject);
            JSONObject scriptFilterType = new JSONObject();
            scriptFilterType.put("scriptMessage","script");
            JSONArray attribVsMatchCriteriaList = new JSONArray();
            try {
                Class className = Class.forName("com.adventnet.sym.adsm.common.webclient.automation.MgmtAutomationAction");
                Method getattribVsMatchCriteriaList = className.getMethod("getattribVsMatchCriteriaList", new Class[]{AdventNetResourceBundle.class, JSONArray.class, JSONObject.class, Boolean.class});
                attribVsMatchCriteriaList = (JSONArray) getattribVsMatchCriteriaList.invoke(null, rb, scriptFilters, scriptFilterType, false);
            }
            catch(Exception ex)
            {
                // If the reflective call fails, the list stays empty and getJSONObject(0) inside
                // the loop below throws outside this try block, ending the whole method with that
                // exception.
                ex.printStackTrace();
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject rule = jsonArray.getJSONObject(i);
                if(!rule.getString("processMatchCriteria").equals(""))
                    resultStr+=" "+rule.getString("processMatchCriteria")+" ";
                // Only attribId "1" adds an attribute name, the literal scriptMessage; any other
                // id adds none.
                if(rule.get("attribId").toString().equals("1"))
                    resultStr+="scriptMessage ";
                Integer matchCriteriaId = rule.getInt("matchCriteriaId");
                JSONObject critList = attribVsMatchCriteriaList.getJSONObject(0);
                JSONArray matchingCriteriaList = critList.getJSONArray("matchingCriteriaList");
                for(int j=0;j<matchingCriteriaList.length();j++)
                {
                    // Linear lookup of the label whose value equals the rule's match criteria id;
                    // an id with no match adds no text.
                    if(matchingCriteriaList.getJSONObject(j).getInt("value")==(matchCriteriaId.intValue())) {
                        resultStr +=matchingCriteriaList.getJSONObject(j).getString("label")+" ";
                        break;
                    }
                }
                JSONObject componentValue = rule.getJSONObject("componentVals");
                resultStr+=componentValue.getString("value");
            }
        }
        else if(condition.equalsIgnoreCase("execution_status"))
        {
            resultStr+=rb.getString("admp.orchestration.decision_with_previous_result.execution_status");
        }
        else if(condition.equalsIgnoreCase("webhook_condition"))
        {
            // Here the condition value is a JSON object holding the filters and the webhookIds.
            // The attribute and match-criteria lists come from a reflective static call, and any
            // failure in this branch is printed, returning the text built so far.
            JSONObject json = new JSONObject(jsonObject.getString(condition));
            JSONArray filters = json.getJSONArray("filters");
            JSONArray attribVsMatchCriteriaList = new JSONArray();
            JSONObject attributes = new JSONObject();
            try {
                Class className = Class.forName("com.adventnet.sym.adsm.common.webclient.automation.orchestration.OrchestrationTemplateAction");
                Method fillCFDetailsForWebhookCondition = className.getMethod("fillCFDetailsForWebhookCondition",new Class[]{String.class,AdventNetResourceBundle.class});
                attributes = (JSONObject) fillCFDetailsForWebhookCondition.invoke(null,json.get("webhookIds").toString(),rb);
                attribVsMatchCriteriaList = attributes.getJSONArray("attribVsMatchCriteriaList");
                JSONArray attribVsComponentList = attributes.getJSONArray("attribVsComponentList");
                for (int i = 0; i < filters.length(); i++) {
                    JSONObject rule = filters.getJSONObject(i);
                    if(!rule.getString("processMatchCriteria").equals(""))
                        resultStr+=" "+rule.getString("processMatchCriteria")+" ";
                    for(int j=0;j<attribVsComponentList.length();j++)
                    {
                        // Attribute ids are compared as strings against ATTRIB_ID in order to pick
                        // the display name; an unmatched id adds no name.
                        if(rule.get("attribId").toString().equals(attribVsComponentList.getJSONObject(j).getString("ATTRIB_ID")))
                        {
                            resultStr+=attribVsComponentList.getJSONObject(j).getString("ATTRIB_DISP_NAME")+" ";
                            break;
                        }
                    }
                    Integer matchCriteriaId = rule.getInt("matchCriteriaId");
                    // Every rule looks up its label in the first entry of the match-criteria list
                    // only.
                    JSONObject critList = attribVsMatchCriteriaList.getJSONObject(0);
                    JSONArray matchingCriteriaList = critList.getJSONArray("matchingCriteriaList");
                    for(int j=0;j<matchingCriteriaList.length();j++)
                    {
                        if(matchingCriteriaList.getJSONObject(j).getInt("value")==(matchCriteriaId.intValue())) {
                            resultStr +=matchingCriteriaList.getJSONObject(j).getString("label")+" ";
                            break;
                        }
                    }
                    JSONObject componentValue = rule.getJSONObject("componentVals");
                    resultStr+=componentValue.getString("value");
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return resultStr;
    }
    /**
     * Joins the names of the selected template ids with ", ". For example, ids [5,7] with names
     * {"5":"A","7":"B"} give "A, B". Ids are looked up by their string form, and an empty id list
     * throws on get(0).
     */
    private static String getTemplateAsString(JSONArray tempList, JSONObject tempNames)
    {
        String names = new String();
        names = tempNames.getString(tempList.get(0).toString());
        for(int i=1;i< tempList.length();i++)
        {
                names+=", "+tempNames.getString(tempList.get(i).toString());

        }
        return names;
    }

    /**
     * Records the profile's rule criteria as one before/after sentence. If newData or oldData is
     * non-empty it must contain associatedRules, or the exception skips the criteria entry. An
     * empty oldData, as on creation, leaves the old sentence empty.
     */
    private static void fillCriteriaDetails(JSONObject oldData, JSONObject newData, Integer action, AdventNetResourceBundle rb, HashMap auditSettingsDetails)
    {
        try {
            Long settingsId = AdminAuditConstants.ORCHESTRATION_PROFILE_CRITERIA;
            String newStr = new String();
            if(!newData.isEmpty() && !newData.getJSONObject("associatedRules").isEmpty())
                newStr = getRuleAsString(newData.getLong("ORCHESTRATION_PROFILE_ID"),newData.getJSONObject("associatedRules"));
            // An empty rule set is shown as three bundle strings for action, "is" and "all". A
            // rule set with no Action-field rule gets the same phrase followed by " and " and its
            // rules, so that the implied all-actions scope is visible.
            if(newData.has("associatedRules"))
            {
                if (newData.getJSONObject("associatedRules").isEmpty())
                    newStr = rb.getString("jsp.select_ad_objects.action") +" "+ rb.getString("admp.workflow.AssigingRule.matchCriteria.is")+ " " +rb.getString("admp.auth_token.text.scope_all");
                else if(!isActionAvailable(newData.getLong("ORCHESTRATION_PROFILE_ID"),newData.getJSONObject("associatedRules"), rb) )
                    newStr = rb.getString("jsp.select_ad_objects.action")+" " + rb.getString("admp.workflow.AssigingRule.matchCriteria.is")+ " " +rb.getString("admp.auth_token.text.scope_all") +" and " + newStr;
            }

            String oldStr = new String();
            if(!oldData.isEmpty() && !oldData.getJSONObject("associatedRules").isEmpty())
                oldStr = getRuleAsString(oldData.getLong("ORCHESTRATION_PROFILE_ID"),oldData.getJSONObject("associatedRules"));
            if(oldData.has("associatedRules"))
            {
                if (oldData.getJSONObject("associatedRules").isEmpty())
                    oldStr = rb.getString("jsp.select_ad_objects.action") +" "+ rb.getString("admp.workflow.AssigingRule.matchCriteria.is")+ " " +rb.getString("admp.auth_token.text.scope_all");
                else if(!isActionAvailable(oldData.getLong("ORCHESTRATION_PROFILE_ID"),oldData.getJSONObject("associatedRules"), rb))
                    oldStr = rb.getString("jsp.select_ad_objects.action") +" "+ rb.getString("admp.workflow.AssigingRule.matchCriteria.is")+ " " +rb.getString("admp.auth_token.text.scope_all") +" and " + oldStr;
            }
            // The sentences are compared before fillSettingsData is called, so identical criteria
            // add no key.
            if(!newStr.equals(oldStr))
                fillSettingsData(oldStr, newStr, settingsId, auditSettingsDetails);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns true as soon as any rule's FIELD_NAME matches the translated action label, ignoring
     * case; a profile id missing from rules throws a JSONException.
     */
    private static Boolean isActionAvailable(Long profileId ,JSONObject rules, AdventNetResourceBundle rb)
    {
        Boolean result = false;
        JSONArray ruleList = rules.getJSONArray(profileId.toString());
        for(int i=0;i<ruleList.length();i++)
        {
            JSONObject rule = ruleList.getJSONObject(i);
            if(rule.getString("FIELD_NAME").equalsIgnoreCase(rb.getString("jsp.select_ad_objects.action")))
                return true;
        }
        return result;

    }

    /**
     * Records the selected template names as one comma-separated string. newData must hold a
     * non-empty selectedTemplates array and its selectedTemplateNames map, or the exception is
     * caught and no template entry is added.
     */
    private static void fillTemplateDetails(JSONObject oldData, JSONObject newData, Integer action, AdventNetResourceBundle rb, HashMap auditSettingsDetails)
    {
        try
        {
            Long settingsId = AdminAuditConstants.ORCHESTRATION_TEMPLATE;
            String newStr = getTemplateAsString(newData.getJSONArray("selectedTemplates"),newData.getJSONObject("selectedTemplateNames"));
            String oldStr = new String();
            if(!oldData.isEmpty())
                oldStr = getTemplateAsString(oldData.getJSONArray("selectedTemplates"),oldData.getJSONObject("selectedTemplateNames"));
            if(!newStr.equals(oldStr))
                fillSettingsData(oldStr, newStr, settingsId, auditSettingsDetails);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Compares NAME and VALUE of each entry in order. For example, [{a,1},{b,2}] against
     * [{b,2},{a,1}] is false. A null old array with a non-null new array is unequal; two null
     * arrays, a null new array, or an exception while comparing all return true.
     */
    private static Boolean isEqual(JSONArray oldParams, JSONArray newParams)
    {
        try {
            if(oldParams == null && newParams !=null)
                return false;
            else if(oldParams != null && newParams != null) {
                if(oldParams.length() != newParams.length())
                    return false;
                for (int i = 0; i < newParams.length(); i++) {
                    if (!newParams.getJSONObject(i).getString("NAME").equals(oldParams.getJSONObject(i).getString("NAME")))
                        return false;
                    if (!newParams.getJSONObject(i).getString("VALUE").equals(oldParams.getJSONObject(i).getString("VALUE")))
                        return false;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Renders block lists as multi-input entries keyed by dBlock id, whose values are the block's
     * full detail JSON text. With Missing true every element goes to the new side. With Missing
     * false under ACTION_MODIFIED the list holds new/old pairs: for data [n1,o1,n2,o2], the old
     * side gets o1 and o2 and the new side gets n1 and n2.
     */
    private static void fillBlockDetails(ArrayList<IMDBlock> data, Integer action, Long settingId, Boolean Missing, AdventNetResourceBundle rb, HashMap auditSettingsDetails) {
        try {
            ADSResourceBundle rb1 = I18N.getInstance().getBundle();
            ArrayList settingsList = new ArrayList();
            if(data.size()!=0) {
                if (action.equals(AdminAuditConstants.ACTION_MODIFIED) && !Missing) {
                    HashMap oldSettings = new HashMap();
                    oldSettings.put("isMultiple", true);
                    oldSettings.put("old_new", false);
                    HashMap multiInputList = new HashMap();
                    for (int i=1;i<data.size();i+=2) {
                        IMDBlock oldBlock = data.get(i);
                        JSONObject blockDetails = getBlockDetails(oldBlock, rb, true, true, true);
                        multiInputList.put(oldBlock.getDBlockId(), blockDetails.toString());
                    }
                    oldSettings.put("multiInput", multiInputList);
                    settingsList.add(oldSettings);
                }
                HashMap newSettings = new HashMap();
                newSettings.put("isMultiple", true);
                newSettings.put("old_new", true);
                HashMap multiInputList = new HashMap();
                // The step is 1 for plain lists and 2 for paired lists, so that only the even,
                // new-version indexes reach the new side.
                for (int i=0;i<data.size();i=Missing?i+1:i+2) {
                    IMDBlock newBlock = data.get(i);
                    JSONObject blockDetails = getBlockDetails(newBlock,rb,true,true,true);
                    multiInputList.put(newBlock.getDBlockId(),blockDetails.toString());
                }
                if(!multiInputList.isEmpty()) {
                    newSettings.put("multiInput", multiInputList);
                    settingsList.add(newSettings);
                }
                if (!settingsList.isEmpty()) {
                    auditSettingsDetails.put(settingId, settingsList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same layout as the overload above, but the detail JSON is already built in data, and the ids
     * come from data1 at the same index. data1 must be at least as long as data, or the index
     * exception is caught and no entry is stored for this settings key.
     */
    private static void fillBlockDetails(ArrayList<JSONObject> data, ArrayList<IMDBlock> data1 , Integer action, Long settingId, Boolean Missing, AdventNetResourceBundle rb, HashMap auditSettingsDetails) {
        try {
            ADSResourceBundle rb1 = I18N.getInstance().getBundle();
            ArrayList settingsList = new ArrayList();
            if(data.size()!=0) {
                if (action.equals(AdminAuditConstants.ACTION_MODIFIED) && !Missing) {
                    HashMap oldSettings = new HashMap();
                    oldSettings.put("isMultiple", true);
                    oldSettings.put("old_new", false);
                    HashMap multiInputList = new HashMap();
                    for (int i=1;i<data.size();i+=2) {
                        JSONObject blockDetails = data.get(i);
                        multiInputList.put(data1.get(i).getDBlockId(), blockDetails.toString());
                    }
                    oldSettings.put("multiInput", multiInputList);
                    settingsList.add(oldSettings);
                }
                HashMap newSettings = new HashMap();
                newSettings.put("isMultiple", true);
                newSettings.put("old_new", true);
                HashMap multiInputList = new HashMap();
                for (int i=0;i<data.size();i=Missing?i+1:i+2) {
                    JSONObject blockDetails = data.get(i);
                    multiInputList.put(data1.get(i).getDBlockId(),blockDetails.toString());
                }
                if(!multiInputList.isEmpty()) {
                    newSettings.put("multiInput", multiInputList);
                    settingsList.add(newSettings);
                }
                if (!settingsList.isEmpty()) {
                    auditSettingsDetails.put(settingId, settingsList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Adds an old/new pair under settingsId when the values differ. For example, "A" to "B" stores
     * [{value:A,old_new:false},{value:B,old_new:true}]. An old value that is null, empty or "-" is
     * omitted, and so is a new value of "". newValue must be non-null because equals is called on
     * it.
     */
    private static void fillSettingsData(Object oldValue, Object newValue, Long settingsId, HashMap auditSettingsDetails) {
        if ((newValue != null || oldValue != null) && !newValue.equals(oldValue)) {
            ArrayList settingsList = new ArrayList();
            if (oldValue!=null && !oldValue.toString().isEmpty() && !oldValue.equals("-")) {
                HashMap oldSettings = new HashMap();
                oldSettings.put("value", oldValue.toString());
                oldSettings.put("old_new", false);
                settingsList.add(oldSettings);
            }
            if ( !newValue.equals("")) {
                HashMap newSettings = new HashMap();
                newSettings.put("value", newValue.toString());
                newSettings.put("old_new", true);
                settingsList.add(newSettings);
            }
            if (!settingsList.isEmpty()) {
                auditSettingsDetails.put(settingsId, settingsList);
            }
        }
    }
    /**
     * Builds a label-to-value JSON for one block: task name and description when their flags are
     * set, the action name always, and each input attribute when input1 is set. Input labels come
     * from ADSIMBlockTypeInput rows fetched for this block's BLOCK_ID, joined through its block
     * type to the input options. On an exception, whatever was filled in so far is returned.
     */
    private static JSONObject getBlockDetails(IMDBlock block, AdventNetResourceBundle rb, Boolean name1, Boolean desc1, Boolean input1)
    {
        Long id = block.getDBlockId();
        JSONObject blockinput = block.getInputDetails();
        Long blockId = block.getBlockId();
        String name = block.getDBlockName();
        JSONObject result = new JSONObject();
        // Pruned before the attribute names are collected, so inputs that do not apply to the
        // chosen option are neither queried nor shown. The keys are removed from the object that
        // getInputDetails returned.
        OrchestrationAdminAuditHandler.removeUnwantedParams(blockinput);
        String[] attribute_name = blockinput.keySet().toArray(new String[0]);
        try {
            ADSResourceBundle rb1 = I18N.getInstance().getBundle();
            JSONObject blockJson = block.serializeToJson(rb1);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMBlock"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(Table.getTable("ADSIMBlock"), Table.getTable("ADSIMBlockType"), new String[]{"BLOCK_TYPE_ID"}, new String[]{"BLOCK_TYPE_ID"}, 1));
            query.addJoin(new Join(Table.getTable("ADSIMBlockType"), Table.getTable("ADSIMBlockTypeInput"), new String[]{"BLOCK_TYPE_ID"}, new String[]{"BLOCK_TYPE_ID"}, 1));
            query.addJoin(new Join(Table.getTable("ADSIMBlockTypeInput"), Table.getTable("ADSIMBlockTypeInputOptions"), new String[]{"BLOCK_TYPE_INPUT_ID"}, new String[]{"BLOCK_TYPE_INPUT_ID"}, 1));
            Criteria crit = new Criteria(Column.getColumn("ADSIMBlock", "BLOCK_ID"), blockId, QueryConstants.EQUAL);
            // The IN filter restricts the input rows to attributes that are actually present in
            // this block's input.
            crit = crit.and(new Criteria(Column.getColumn("ADSIMBlockTypeInput", "ATTRIBUTE_NAME"), attribute_name, QueryConstants.IN));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                // The first type row and first block row are used as this block's type name and
                // action name.
                Row row = dataObj.getFirstRow("ADSIMBlockType");
                Row row1 = dataObj.getFirstRow("ADSIMBlock");
                if(name1)
                    result.put("ads.incident_workflow.task_name", rb.getString(name));
                result.put("admp.deleg.hdt_deleg.cre_hdt.text_action", rb.getString(row1.getString("BLOCK_NAME")));
                if(desc1 && blockJson.getString("dBlockDescription")!= null)
                    result.put("admp.common.attrib_disp_name.desc",blockJson.getString("dBlockDescription"));
                if(input1) {
                    Row r1;
                    Iterator r = dataObj.getRows("ADSIMBlockTypeInput");
                    while (r.hasNext()) {
                        r1 = (Row) r.next();
                        // Pairs of block type and attribute that need special rendering turn
                        // stored ids or JSON into readable names. Every other attribute falls
                        // through to the option lookup or to the raw value passed through the
                        // bundle.
                        if (String.valueOf(row.get("BLOCK_TYPE_NAME")).equalsIgnoreCase("admp.auto.mgmt_profile.webhook_template.webhook") && String.valueOf(r1.get("ATTRIBUTE_NAME")).equalsIgnoreCase("webhookIds")) {
                            result.put((String) r1.get("LABEL"), getWebhookName(new JSONArray(blockinput.getString("webhookIds"))));
                        } else if (String.valueOf(row.get("BLOCK_TYPE_NAME")).equalsIgnoreCase("admp.auto.mgmt_profile.notification_template.notification_template") && String.valueOf(r1.get("ATTRIBUTE_NAME")).equalsIgnoreCase("notificationTemplateIds")) {
                            result.put((String) r1.get("LABEL"), getNotificationName(new JSONArray(blockinput.getString("notificationTemplateIds"))));
                        } else if (String.valueOf(row.get("BLOCK_TYPE_NAME")).equalsIgnoreCase("admp.orchestration.block.move") && String.valueOf(r1.get("ATTRIBUTE_NAME")).equalsIgnoreCase("move_users_to_ou")) {
                            result.put((String) r1.get("LABEL"), OUUtil.getOUDNFromGUID(String.valueOf(blockinput.get("move_users_to_ou"))));
                        } else if (String.valueOf(row.get("BLOCK_TYPE_NAME")).equalsIgnoreCase("admp.orchestration.action.text_decision_with_criteria") && String.valueOf(r1.get("ATTRIBUTE_NAME")).equalsIgnoreCase("condition")) {
                            result.put((String) r1.get("LABEL"), ReportFilterConfig.getCriteriaString(new JSONArray(blockinput.get("condition").toString()), rb, false));
                        } else if (String.valueOf(row.get("BLOCK_TYPE_NAME")).equalsIgnoreCase("admp.orchestration.action.text_decition_with_prev_result") && (String.valueOf(r1.get("ATTRIBUTE_NAME")).equalsIgnoreCase("script_condition") || String.valueOf(r1.get("ATTRIBUTE_NAME")).equalsIgnoreCase("webhook_condition"))) {
                            // For decisions based on execution_status no condition text is shown.
                            if(!blockinput.getString("decision_based_on").equalsIgnoreCase("execution_status"))
                                result.put((String) r1.get("LABEL"),getCriteriaString(blockinput,rb));
                        } else if (String.valueOf(row.get("BLOCK_TYPE_NAME")).equalsIgnoreCase("admp.orchestration.block_modify_user_attributes") && String.valueOf(r1.get("ATTRIBUTE_NAME")).equalsIgnoreCase("modification_template_name")) {
                            if(!blockinput.get("modification_template_name").toString().equalsIgnoreCase(""))
                                result.put((String) r1.get("LABEL"), getFclayoutName(Long.parseLong(blockinput.get("modification_template_name").toString())));
                        } else if (String.valueOf(row.get("BLOCK_TYPE_NAME")).equalsIgnoreCase("admp.orchestration.block_modify_user_attributes") && String.valueOf(r1.get("ATTRIBUTE_NAME")).equalsIgnoreCase("selectAttributeToModify")) {
                            if(!blockinput.get("selectAttributeToModify").toString().equalsIgnoreCase(""))
                                result.put((String) r1.get("LABEL"), getSelectAttributeList(new JSONObject(blockinput.get("selectAttributeToModify").toString()), rb));
                        } else if (String.valueOf(row.get("BLOCK_TYPE_NAME")).equalsIgnoreCase("admp.orchestration.block_modify_user_attributes") && String.valueOf(r1.get("ATTRIBUTE_NAME")).equalsIgnoreCase("webhookParamMapping")) {
                            if(!blockinput.get("webhookParamMapping").toString().equalsIgnoreCase("[]"))
                                result.put((String) r1.get("LABEL"), getWebhookParamMappingList(new JSONArray(blockinput.get("webhookParamMapping").toString()), rb));
                        } else if (String.valueOf(row.get("BLOCK_TYPE_NAME")).equalsIgnoreCase("admp.home.inside_admp.set_mailbox_rights") && String.valueOf(r1.get("ATTRIBUTE_NAME")).equalsIgnoreCase("type")) {
                            // Type 0 maps to the allow label and type 1 to the deny label; any
                            // other type adds no entry.
                            if(Integer.valueOf(blockinput.getString("type")) == 0)
                                result.put((String) r1.get("LABEL"), rb.getString("admp.mgmt.user_mgmt.dial-in_props.input.dial_in_allow"));
                            else if(Integer.valueOf(blockinput.getString("type")) == 1)
                                result.put((String) r1.get("LABEL"), rb.getString("admp.mgmt.user_mgmt.dial-in_props.input.dial_in_deny"));
                        } else if (String.valueOf(row.get("BLOCK_TYPE_NAME")).equalsIgnoreCase("admp.home.inside_admp.set_mailbox_rights") && String.valueOf(r1.get("ATTRIBUTE_NAME")).equalsIgnoreCase("mail_box_user")) {
                            // Only the value under the first key that names() returns from
                            // selectedList is shown.
                            JSONObject objDetails = new JSONObject(blockinput.getString("mail_box_user"));
                            JSONArray keys = objDetails.getJSONObject("selectedList").names();
                            result.put((String) r1.get("LABEL"), objDetails.getJSONObject("selectedList").getString(keys.getString(0)));
                        }else if (String.valueOf(row.get("BLOCK_TYPE_NAME")).equalsIgnoreCase("admp.reports.report_actions.create_request.options.mailbox_auto_reply") && String.valueOf(r1.get("ATTRIBUTE_NAME")).equalsIgnoreCase("mailbox_auto_reply")) {
                            JSONArray autoReply = new JSONArray(blockinput.get("mailbox_auto_reply").toString());
                            result.put((String) r1.get("LABEL"),getAutoReplyInputes(autoReply,rb));
                        } else if (Boolean.parseBoolean(r1.get("IS_CUSTOM_INPUT").toString()) || r1.get("INPUT_TYPE").toString().equalsIgnoreCase("select")) {
                            // This criteria filters rows already loaded in dataObj, so no further
                            // query is run.
                            Criteria crt = new Criteria(Column.getColumn("ADSIMBlockTypeInputOptions", "BLOCK_TYPE_INPUT_ID"), r1.get("BLOCK_TYPE_INPUT_ID").toString(), QueryConstants.EQUAL);
                            crt = crt.and(new Criteria(Column.getColumn("ADSIMBlockTypeInputOptions", "VALUE"), blockinput.get((String) r1.get("ATTRIBUTE_NAME")).toString(), QueryConstants.EQUAL));
                            if (dataObj.getRow("ADSIMBlockTypeInputOptions", crt) != null) {
                                Row r2 = dataObj.getRow("ADSIMBlockTypeInputOptions", crt);
                                result.put((String) r1.get("LABEL"), rb.getString(r2.get("LABEL").toString()));
                            } else if (!blockinput.get((String) r1.get("ATTRIBUTE_NAME")).toString().equalsIgnoreCase(""))
                                result.put((String) r1.get("LABEL"), rb.getString(String.valueOf(blockinput.get((String) r1.get("ATTRIBUTE_NAME")))));
                        } else if (!blockinput.get((String) r1.get("ATTRIBUTE_NAME")).toString().equalsIgnoreCase(""))
                            result.put((String) r1.get("LABEL"), rb.getString(String.valueOf(blockinput.get((String) r1.get("ATTRIBUTE_NAME")))));
                    }
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * When an input chooses one branch, removes the inputs of the other branch so that they are
     * not shown. Only the first matching condition applies because of the else-if chain. For
     * example, modifyByType modify_by_csv removes only webhookParamMapping.
     */
    private static void removeUnwantedParams(JSONObject blockinput)
    {
        if(blockinput.has("disable_enable_litigation_hold") && blockinput.getString("disable_enable_litigation_hold").equalsIgnoreCase("disable_litigation_hold")) {
            blockinput.remove("enable_litigation_hold_duration");
        }
        else if(blockinput.has("delete_move_ts_home_folder") && blockinput.getString("delete_move_ts_home_folder").equalsIgnoreCase("delete_ts_home_folder")) {
            blockinput.remove("move_ts_home_folder_location");
        }
        else if(blockinput.has("delete_move_profile_path") && blockinput.getString("delete_move_profile_path").equalsIgnoreCase("delete_profile_path")) {
            blockinput.remove("move_folder_location");
        }
        else if(blockinput.has("delete_move_home_folder") && blockinput.getString("delete_move_home_folder").equalsIgnoreCase("delete_home_folder")) {
            blockinput.remove("move_home_folder_location");
        }
        else if(blockinput.has("modifyByType") && blockinput.getString("modifyByType").equalsIgnoreCase("modify_by_template")) {
            blockinput.remove("selectAttributeToModify");
            blockinput.remove("csvEncodingType");
            blockinput.remove("csvFilePath");
            blockinput.remove("webhookParamMapping");
        }
        else if(blockinput.has("modifyByType") && blockinput.getString("modifyByType").equalsIgnoreCase("modify_by_csv")) {
            blockinput.remove("webhookParamMapping");
        }
        else if(blockinput.has("modifyByType") && blockinput.getString("modifyByType").equalsIgnoreCase("modify_by_webhook")) {
            blockinput.remove("selectAttributeToModify");
            blockinput.remove("csvEncodingType");
            blockinput.remove("csvFilePath");
        }
    }
    /**
     * Wraps a single id as a one-element array for the array version.
     */
    private static String getWebhookName(String webhookId) {
        return getWebhookName(new JSONArray().put(0, webhookId));
    }

    /**
     * Looks up the given webhook ids in ADSMWebHooks and joins their translated names with ", ".
     * The order follows the rows returned, not the ids given. An empty id list returns "" without
     * querying.
     */
    private static String getWebhookName(JSONArray webhookIds) {
        String result = "";
        List<String> list = new ArrayList<>();
        for (int i=0;i<webhookIds.length();i++)
            list.add(webhookIds.getString(i));
        try {
            ADSResourceBundle rb1 = I18N.getInstance().getBundle();
            if(list.isEmpty())
                return result;
            SelectQuery query  = new SelectQueryImpl(Table.getTable("ADSMWebHooks"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSMWebHooks", "WEBHOOK_ID"), list.toArray(new String[list.size()]), QueryConstants.IN);
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()) {
                Iterator r = dataObj.getRows("ADSMWebHooks");
                while (r.hasNext()) {
                    Row r1 = (Row) r.next();
                    if(!result.equals(""))
                        result+=", ";
                    result += rb1.getString(String.valueOf(r1.get("WEBHOOK_NAME")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Describes the attribute selection as text. For example, modAttrNames [a,b], customAttrs [c]
     * and isAppendMultiValue true give "<select label> : a , b , c ; <append label> : true ;".
     * When modAttrNames is absent, the custom attributes start with " , ".
     */
    private static String getSelectAttributeList(JSONObject selectAttributesJson,AdventNetResourceBundle rb)
    {
        String result = "";
        if(selectAttributesJson.has("modAttrNames")) {
            JSONArray selectedAttributes = selectAttributesJson.getJSONArray("modAttrNames");
            for(int i=0;i<selectedAttributes.length();i++)
            {
                if(i==0) {
                    result += rb.getString("admp.mgmt.user_mgmt.csv_mod_users.select_attributes") + " : ";
                    result += selectedAttributes.getString(i);
                }
                else
                    result += " , "+selectedAttributes.getString(i);
            }
        }
        if(selectAttributesJson.has("customAttrs")) {
            JSONArray selectedAttributes = selectAttributesJson.getJSONArray("customAttrs");
            for(int i=0;i<selectedAttributes.length();i++)
        {
                result += " , "+selectedAttributes.getString(i);
        }
        }
        if(selectAttributesJson.has("isAppendMultiValue")) {
            result += " ; "+rb.getString("admp.mgmt.user_mgmt.csv_mod_users.append_values")+ " : ";
            if (selectAttributesJson.getBoolean("isAppendMultiValue"))
                result += "true";
            else
                result += "false";
        }
        if(selectAttributesJson.has("isClearEmptyValue")) {
            result += " ; "+rb.getString("admp.mgmt.user_mgmt.csv_mod_users.remove_csv_value_empty")+" : ";
            if(selectAttributesJson.getBoolean("isClearEmptyValue"))
                result+="true";
            else
                result+="false";
        }
        result+=" ;";
        return result;
    }

    /**
     * Drops webhookId from each mapping entry and returns the rest as JSON text; the caller passes
     * a freshly parsed array, so only that copy is changed.
     */
    private  static String getWebhookParamMappingList(JSONArray selectAttributesJson, AdventNetResourceBundle rb)
    {
        for(int i=0;i<selectAttributesJson.length();i++)
        {
            selectAttributesJson.getJSONObject(i).remove("webhookId");
        }
        return selectAttributesJson.toString();
    }

    /**
     * Lists only entries whose isSelected is "true", replacing known labels with bundle text. The
     * two message entries are HTML-decoded and skipped when empty or just "<div><br></div>". ", "
     * follows each printed entry except one at the last array index.
     */
    private static String getAutoReplyInputes(JSONArray autoReply, AdventNetResourceBundle rb)
    {
        String result = "";
        for(int i=0;i<autoReply.length();i++)
        {
            JSONObject inputs = (JSONObject) autoReply.get(i);
            boolean decode = false;
            if(inputs.optString("isSelected").equalsIgnoreCase("true"))
            {
                String label = inputs.optString("label");
                if(inputs.optString("label").equalsIgnoreCase("IsSendAutoReply"))
                    label=rb.getString("jsp.UserManagement.UserAdmin.auto_reply");
                else if(inputs.optString("label").equalsIgnoreCase("IsSendOutsideMsg"))
                    label=rb.getString("admp.mgmt.user_automation.auto_reply.outside_msg_enabled");
                else if(inputs.optString("label").equalsIgnoreCase("IsAutoReplyTimeBased"))
                    label=rb.getString("admp.mgmt.user_automation.auto_reply.inputs.scheduled_reply");
                else if(inputs.optString("label").equalsIgnoreCase("IsSendExcludeSenders"))
                    label=rb.getString("admp.workflow.create_request.auto_reply.send_exclude_contacts");
                else if(inputs.optString("label").equalsIgnoreCase("InsideMessage")) {
                    label = rb.getString("admp.mgmt.fc_layout_common.senders_inside_org_auto_reply");
                    decode = true;
                    if(inputs.optString("value").isEmpty() || inputs.optString("value").equalsIgnoreCase("<div><br></div>"))
                        continue;
                }
                else if(inputs.optString("label").equalsIgnoreCase("OutsideMessage")) {
                    label = rb.getString("admp.mgmt.fc_layout_common.senders_outside_org_auto_reply");
                    decode = true;
                    if(inputs.optString("value").isEmpty() || inputs.optString("value").equalsIgnoreCase("<div><br></div>"))
                        continue;
                }
                result+=label+" : "+ (decode ? ADMPEncoder.decodeHTML(inputs.optString("value")) : inputs.optString("value"));
                if(i+1 < autoReply.length())
                    result+=", ";
            }
        }
        return result;
    }

    /**
     * Same lookup as getWebhookName, but for notification templates in MgmtNotifyTemplates; an
     * empty id list returns "".
     */
    private static String getNotificationName(JSONArray notificationIds) {
        String result = "";
        List<String> list = new ArrayList<>();
        for (int i=0;i<notificationIds.length();i++)
            list.add(notificationIds.getString(i));
        try {
            ADSResourceBundle rb1 = I18N.getInstance().getBundle();
            if(list.isEmpty())
                return result;
            SelectQuery query  = new SelectQueryImpl(Table.getTable("MgmtNotifyTemplates"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("MgmtNotifyTemplates", "MGMT_NOTIFICATION_TEMPLATE_ID"), list.toArray(new String[list.size()]), QueryConstants.IN);
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()) {
                Iterator r = dataObj.getRows("MgmtNotifyTemplates");
                while (r.hasNext()) {
                    Row r1 = (Row) r.next();
                    if(!result.equals(""))
                        result+=", ";
                    result += rb1.getString(String.valueOf(r1.get("MGMT_NOTIFY_TEMPLATE_NAME")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Returns the translated LAYOUT_NAME for the layout id, or "" when no row matches or the query
     * fails.
     */
    private static String getFclayoutName(Long layoutId)
    {
        String layoutName = "";
        try {
            ADSResourceBundle rb1 = I18N.getInstance().getBundle();
            SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
            query.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_NAME"));
            query.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_ID"));
            Criteria crit = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty())
            {
                Row r = dataObj.getRow("FcLayout");
                layoutName = rb1.getString(r.getString("LAYOUT_NAME"));
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return layoutName;
    }

    /**
     * Formats each multi-input entry. A value starting with "{" is parsed as JSON, and each key
     * not in skip_attribute is printed as translated key : escaped value<br>, followed by an extra
     * <br>. Any other value is printed as key : escaped value<br>. isNoHtml drops only the span
     * markup. Entry keys and values are cast to String, and an exception stops at the entries
     * already completed.
     */
    protected String getMultiValue(HashMap multiValueMap, AdventNetResourceBundle rb, boolean isNoHtml)
    {
        String multiVal = "";
        try {
            Iterator multiValIt = multiValueMap.entrySet().iterator();
            while (multiValIt.hasNext()) {
                Map.Entry multiValEntry = (Map.Entry) multiValIt.next();
                String clientVal = (String) multiValEntry.getKey();
                String serverVal = (String) multiValEntry.getValue();
                StringBuilder builder = new StringBuilder();
                if (serverVal.startsWith("{")) {
                    JSONObject valJson = new JSONObject(serverVal);
                    String[] attribute_name = valJson.keySet().toArray(new String[0]);
                    for(int i=0;i< attribute_name.length;i++){
                        if(!skip_attribute.contains(attribute_name[i])) {
                            if (isNoHtml) {
                                builder.append(rb.getString(attribute_name[i]) + " : ");
                            } else {
                                builder.append("<span class=\"grey-txt\">" + rb.getString(attribute_name[i]) + " : </span>");
                            }
                            builder.append(StrUtil.getHTMLEscaped(valJson.get(attribute_name[i]).toString()) + "<br>");
                        }
                    }
                    builder.append("<br>");
                } else {
                    if (isNoHtml) {
                        builder.append(clientVal + " : ");
                    } else {
                        builder.append("<span >" + StrUtil.getHTMLEscaped(clientVal) + " : </span>");
                    }
                    builder.append(StrUtil.getHTMLEscaped(serverVal) + "<br>");
                }
                multiVal += builder.toString();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return multiVal;
    }
}
