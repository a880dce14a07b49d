/*
 * Turns a JSON app profile's entity and action definitions into extension rows under an
 * application row. addAppEntityActions passes each entity's actions to
 * addEntityActionConfiguration, which validates each action and hands it to
 * createEntityActionProfile to build the action row, its URL mapping, and optional parser and
 * retry rows. Rows that belong to a parent come from newChildRow. Retry rules and their error and
 * exception conditions are made with eDo.newRow and are referenced by id from a mapping child row.
 * Keys are built by passing a parent key through getPKWithExtensionUHV and appending a suffix.
 */
package com.calvodex.wsmfw.apf.acf.configuration.profile;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.extensions.common.component.configuration.ExtensionDataObject;
import com.calvodex.ads.fw.extensions.common.component.configuration.ExtensionRow;
import com.calvodex.wsmfw.apf.acf.configuration.APFAPIConfigurationAdditionUtil;
import com.calvodex.wsmfw.apf.acf.configuration.APFAPIRequestValidator;
import com.calvodex.wsmfw.apf.common.exception.APFError;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFAppEntityProfileConfigurationUtil {

    public static void addAppEntityActions(JSONArray entities, JSONObject entityActions, ExtensionRow appRow, ExtensionDataObject eDo) throws Exception {
        ExtensionRow appEntityRow = appRow.newChildRow("APFAppVsEntity");
        for (int i = 0; i < entities.length(); i++) {
            String entityName = entities.getString(i);
            // Resolves the entity name to its id, which is used both in the row key and as
            // ENTITY_ID.
            Long entityId = APFAPIRequestValidator.isEntityExist(entityName);
            // Example: an app key that getPKWithExtensionUHV turns into K, with entity id 42,
            // gives "K_42".
            appEntityRow.setPK("APP_ENTITY_ID", APFConfigurationprofileHandler.getPKWithExtensionUHV(appRow.get("APP_ID"))+"_"+entityId);
            appEntityRow.set("ENTITY_ID", String.valueOf(entityId));
            // The entity name must also be a key of entityActions, because org.json's
            // getJSONObject throws when the key is absent.
            addEntityActionConfiguration(entityActions.getJSONObject(entityName), appEntityRow, eDo);
        }
    }
    
    /**
     * Rejects an empty entity object, or one without "actions", with INVALID_ATTRIBUTE_VALUE
     * before any action row is made. Each action is validated just before its rows are created, so
     * a failing action stops the loop after the earlier actions' rows have already been added.
     */
    public static void addEntityActionConfiguration(JSONObject entityData, ExtensionRow appEntityRow, ExtensionDataObject eDo) throws Exception {
        if(entityData.isEmpty()) {
            throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "entity data is null");
        }
        if(!entityData.has("actions")) {
            throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"actions must be present to configure entity ");
        }
        JSONArray actions = entityData.getJSONArray("actions");
        for(int i=0;i < actions.length();i++) {
            JSONObject action = actions.getJSONObject(i);
            APFAPIRequestValidator.validateAction(action, false);
            createEntityActionProfile(action, appEntityRow, eDo);
        }
    }

    public static void createEntityActionProfile(JSONObject action, ExtensionRow appEntityRow, ExtensionDataObject eDo) throws Exception {
        String actionId = String.valueOf(APFAPIConfigurationAdditionUtil.getActionTypeId(action.getString("action_type")));
        // executionName stays null when the action has no "execution_name"; it is passed on as is
        // to resolve the execution id for the action type.
        String executionName = action.has("execution_name") ? action.getString("execution_name") : null;
        String actionExecutionId = String.valueOf(APFAPIConfigurationAdditionUtil.getActionExecutionId(executionName, action.getString("action_type")));
        ExtensionRow entityActionRow = appEntityRow.newChildRow("APFEntityActions");
        // The action's own "id" is the key that event profiles later reference through setExtnFK
        // on APFEntityActions.
        entityActionRow.setPK("APP_ENTITY_ACTION_ID", String.valueOf(action.get("id")));
        entityActionRow.set("ACTION_ID", actionId);
        entityActionRow.set("ACTION_EXECUTION_ID", actionExecutionId);
        ExtensionRow actionvsUrl = entityActionRow.newChildRow("APFEntityActionsVsAPIURLs");
        // Example: action key "7" and endpoint 3 give getPKWithExtensionUHV("7") + "_3". The same
        // endpoint id is then used as the extension foreign key into APFAPIURLs.
        actionvsUrl.setPK("ACTION_API_MAPPING_ID",APFConfigurationprofileHandler.getPKWithExtensionUHV(entityActionRow.get("APP_ENTITY_ACTION_ID"))+"_"+ action.get("endpoint_id"));
        actionvsUrl.setExtnFK("URL_ID", "APFAPIURLs", String.valueOf(action.get("endpoint_id")));
        // Parser values and retry rules are both optional; an action without them gets only its
        // action row and URL mapping.
        if (action.has("parser_values")) {
            JSONObject parserValues = action.getJSONObject("parser_values");
            addParserProfileValues(parserValues,entityActionRow);
        }
        if (action.has("retry")) {
            JSONArray retryFactors = action.getJSONArray("retry");
            addRetryRows(retryFactors,entityActionRow,eDo);
        }
    }

    /**
     * Creates at most one parser row per action. Here the "_PARSER" suffix goes inside the
     * getPKWithExtensionUHV call, whereas retry keys append the suffix after it. RESULT_TYPE is
     * fixed at "1000", and each of the three checks is copied as a string only when present.
     */
    public static void addParserProfileValues(JSONObject parserValues, ExtensionRow entityActionRow) throws Exception {
        ExtensionRow parserRow = entityActionRow.newChildRow("APFActionParserValues");
        parserRow.setPK("PARSER_VALUE_ID", APFConfigurationprofileHandler.getPKWithExtensionUHV(entityActionRow.get("APP_ENTITY_ACTION_ID")+"_PARSER"));
        parserRow.set("RESULT_TYPE", "1000");
        if (parserValues.has("is_success_check")) {
            parserRow.set("CHECK_IS_SUCCESS", String.valueOf(parserValues.get("is_success_check")));
        }
        if (parserValues.has("failure_pattern")) {
            parserRow.set("PATTERN_TO_CHECK_IS_FAILURE", String.valueOf(parserValues.get("failure_pattern")));
        }
        if (parserValues.has("is_null_check")) {
            parserRow.set("CHECK_IS_NULL", String.valueOf(parserValues.get("is_null_check")));
        }
    }
    
    /**
     * For retry entry i, the rule row, the mapping row and any condition rows all use the action
     * key plus "_" + i. The index therefore keeps keys distinct within one action, and reordering
     * the array changes which key each rule gets.
     */
    public static void addRetryRows(JSONArray retryFactors, ExtensionRow entityActionRow,ExtensionDataObject eDo) throws Exception {
        for(int i=0;i < retryFactors.length();i++) {
            JSONObject retry = retryFactors.getJSONObject(i);
            // Validation runs before any row for this entry is created.
            APFAPIRequestValidator.validateRetry(retry);
            ExtensionRow retryRules = eDo.newRow("APFRetryRules");
            retryRules.setPK("RULE_ID", APFConfigurationprofileHandler.getPKWithExtensionUHV(entityActionRow.get("APP_ENTITY_ACTION_ID"))+"_"+i);
            retryRules.set("ATTEMPTS_FREQUENCY", retry.getString("frequency"));
            retryRules.set("TOTAL_ATTEMPTS", String.valueOf(retry.get("attempts")));
            ExtensionRow retryMappingRow = entityActionRow.newChildRow("APFEntityActionRetryMapping");
            retryMappingRow.setPK("MAPPING_ID", APFConfigurationprofileHandler.getPKWithExtensionUHV(entityActionRow.get("APP_ENTITY_ACTION_ID"))+"_"+i);
            // Links the mapping row to the standalone rule row by copying its key.
            retryMappingRow.set("RULE_ID", retryRules.get("RULE_ID"));
            // A condition row is created when either field is present, so an entry with only
            // "error_code" still gets one.
            if (retry.has("error_code") || retry.has("error_structure")) {
                ExtensionRow retryCondition = eDo.newRow("APFErrorRetryConditions");
                retryCondition.setPK("ERROR_CONDITION_ID",APFConfigurationprofileHandler.getPKWithExtensionUHV(entityActionRow.get("APP_ENTITY_ACTION_ID"))+"_"+i);
                if (retry.has("error_code")) {
                    retryCondition.set("ERROR_CODE", String.valueOf(retry.get("error_code")));
                }
                if (retry.has("error_structure")) {
                    retryCondition.set("ERROR_STRUCTURE", retry.getString("error_structure"));
                }
                retryMappingRow.set("ERROR_CONDITION_ID", retryCondition.get("ERROR_CONDITION_ID"));
            }
            // This follows the same rule as error conditions: either field alone is enough, and
            // the mapping row records the condition's key.
            if (retry.has("exception_type") || retry.has("exception_structure")) {
                ExtensionRow exceptionCondition = eDo.newRow("APFExceptionRetryConditions");
                exceptionCondition.setPK("EXCEPTION_CONDITION_ID", APFConfigurationprofileHandler.getPKWithExtensionUHV(entityActionRow.get("APP_ENTITY_ACTION_ID"))+"_"+i);
                if (retry.has("exception_type")) {
                    exceptionCondition.set("EXCEPTION_TYPE", retry.getString("exception_type"));
                }
                if (retry.has("exception_structure")) {
                    exceptionCondition.set("EXCEPTION_STRUCTURE", retry.getString("exception_structure"));
                }
                retryMappingRow.set("EXCEPTION_CONDITION_ID", exceptionCondition.get("EXCEPTION_CONDITION_ID"));
            }
            
        }
    }

}
