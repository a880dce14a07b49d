package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.WebhookResponseParameterUtil;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPExternalHCMUtil {

    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
    private static String XML_RESPONSE_TREE_HEAD = "XMLResponse";

    /**
     * Renames an existing webhook row. Returns a status object with a localized message instead of
     * throwing when the lookup or update fails.
     */
    public static JSONObject editEndpointName(JSONObject authJSON, AdventNetResourceBundle rb){
        // The webhookId must arrive as a JSON Integer. A Long or String value throws
        // ClassCastException here, before the try block, so the caller gets an exception rather
        // than an error response.
        Long webhookId = (long) ((Integer) authJSON.get("webhookId")).intValue();
        JSONObject res=new JSONObject();
        try{
            String endpointName = (String) authJSON.get("endpointName");
            Criteria cri = new Criteria(Column.getColumn("ADSMWebhooks", "WEBHOOK_ID"), webhookId, 0);
            DataObject dObj1 = CommonUtil.getPersistence().get("ADSMWebhooks", cri);
            Row updateRow = (Row) dObj1.getFirstRow("ADSMWebhooks");
            updateRow.set("WEBHOOK_NAME", endpointName);
            dObj1.updateRow(updateRow);
            CommonUtil.getPersistence().update(dObj1);
            res.put("status", "success");
            res.put("statusMessage", rb.getString("admp.admin.integrations.customHR.endpoint_update_success"));
        } catch(Exception e){
            sIMFLogger.log(Level.SEVERE, "Exception occured while editing endpoint name. Error message: "+e.getMessage());
            e.printStackTrace();
            res.put("status", "error");
            res.put("statusMessage", rb.getString("admp.admin.integrations.customHR.endpoint_update_failed"));
        }
        return res;
    }

    /**
     * Saves a custom endpoint as a new ADSMWebHooks row plus its child rows. When isCopy is true,
     * the configuration is rebuilt from the stored webhook named by webhookId and saved under
     * newCopyName. Either way a new WEBHOOK_ID is generated; the old webhook is never updated.
     */
    public static JSONObject saveCustomEndpointConfig(JSONObject authJSON, boolean isCopy, AdventNetResourceBundle rb) {
        String message = "admp.admin.integrations.customHR.endpoint_saved_successful";
        String status = "success";
        JSONObject obj = new JSONObject();
        try {
            Long oldWebhookId = null;
            Long appid = null;
            Long appInstanceId = null;
            String endpointName = null;
            JSONObject webhookParamVsDataType = new JSONObject();
            if (isCopy) {
                message = "admp.admin.integrations.customHR.endpoint_copy_successful";
                oldWebhookId = authJSON.getLong("webhookId");
                endpointName = authJSON.getString("newCopyName");
                Criteria criteria = new Criteria(Column.getColumn("ADSMWebhooks", "WEBHOOK_ID"), oldWebhookId, 0);
                DataObject dataObject = CommonUtil.getPersistence().get("ADSMWebhooks", criteria);
                Row rowForInstance = dataObject.getFirstRow("ADSMWebhooks");
                appid = (Long) rowForInstance.get("APP_ID");
                appInstanceId = getAppInstanceIdForAppId(appid);
                // From here on, the copy is built only from stored details. Anything the caller
                // put in authJSON, apart from webhookId and newCopyName, is discarded.
                authJSON = getCustomHCMAuthDetails(oldWebhookId);
                JSONObject filterObj = getExistingFilterConfs(oldWebhookId);
                authJSON.put("isRepeatCall", filterObj.get("isRepeatCall"));
                authJSON.put("iteratorVal", filterObj.get("iteratorVal"));
                authJSON.put("iteratorColName", filterObj.get("iteratorColName"));
                authJSON.put("paginationOption", filterObj.get("paginationOption"));
                authJSON.put("repeatColFieldType", filterObj.get("repeatColFieldType"));
                authJSON.put("filters", filterObj.get("filters"));
                authJSON.put("messageBodyParameters", getMessageBodyParameters(oldWebhookId));
                authJSON.put("configCsvJSON", getConfigCsvJsonArray(oldWebhookId));
                // This reads webhookId from the reloaded authJSON, not from the request. It relies
                // on getCustomHCMAuthDetails putting that key back.
                webhookParamVsDataType = WebhookResponseParameterUtil.getResponseParams(authJSON.getLong("webhookId"));
            } else {
                authJSON = updateAuthHeader(authJSON);
                appid = Long.parseLong((String) authJSON.get("appid"));
                Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppDetails", "APP_ID"), appid, 0);
                DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalAppDetails", cri1);
                Row rowForInstance = (Row) dObj.getFirstRow("ADSMExternalAppDetails");
                appInstanceId = (Long) rowForInstance.get("APP_INSTANCE_ID");
                endpointName = authJSON.getString("endpointName");
                // In the save path the webhookId must also be a JSON Integer. It is passed to the
                // parser as the old id for the test call.
                oldWebhookId = (long) ((Integer) authJSON.get("webhookId")).intValue();
                String webhookParamVsDataTypeStr = authJSON.optString("webhookParamVsDataType");
                if (webhookParamVsDataTypeStr != null && !webhookParamVsDataTypeStr.isEmpty()) {
                    webhookParamVsDataType = new JSONObject(webhookParamVsDataTypeStr);
                }
            }
            JSONObject authCredsObj = ADMPExternalHCMImpl.getAuthDetails(appInstanceId, false);
            // When the app instance has no stored auth type, a no-auth record is saved first. A
            // failure there only changes the final message and status; the endpoint is still
            // saved.
            if (!authCredsObj.has("authType")) {
                JSONObject noAuthObj = saveNoAuthDetails(appInstanceId, rb);
                if (noAuthObj.getString("status").equalsIgnoreCase("error")) {
                    status = "error";
                    message = "admp.admin.integrations.customHR.endpoint_saved_unsuccessful";
                }
            }
            String response = "";
            // XML endpoints skip the test call, so response stays empty. The child object and
            // parameter details are then derived from that empty string.
            if (!((String) authJSON.get("messageType")).equals("XML")) {
                authJSON.put("isTestAndSave", true);
                // The webhook object is built from a string copy of authJSON. This keeps the edits
                // made by checkAndUpdateWebhookObj out of authJSON, which is still read below.
                JSONObject updatedWebhookObj = new JSONObject(authJSON.toString());
                ADMPMacroParser macroParser = new ADMPMacroParser(rb, endpointName, "admp.automation.configuration.applicationintegration");
                macroParser.init();
                JSONObject webhookObject = checkAndUpdateWebhookObj(updatedWebhookObj, new JSONObject(), rb, macroParser);
                webhookObject.put("isTestAndSave", true);
                response = new ADMPExternalHCMJSONParser(macroParser).getTotalResponse(webhookObject, oldWebhookId, false);
                // A copy whose test call returns nothing is rejected before any row is written. A
                // new, non-copy endpoint with an empty response is still saved.
                if (isCopy && response.isEmpty()) {
                    obj.put("message", rb.getString("admp.admin.integrations.customHR.endpoint_copy_unsuccessful"));
                    obj.put("status", "error");
                    return obj;
                }
            }
            JSONObject childObj = getChildObject(response, authJSON);
            // isRepeatCall must be present and Boolean. A missing key throws, and the generic
            // failure message is returned.
            if ((Boolean) authJSON.get("isRepeatCall")) {
                Boolean repeatCallStatus = checkRepeatCallCriteriaDetails(authJSON, response, childObj);
                if (repeatCallStatus == false) {
                    obj.put("message", rb.getString("admp.admin.integrations.customHR.endpoint_saving_fail_repeat_call"));
                    obj.put("status", "error");
                    return obj;
                }
            }
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            DataObject dataObject1 = CommonUtil.getPersistence().constructDataObject();
            Row newRow1 = new Row("ADSMWebHooks");
            newRow1.set("URL", authJSON.getString("endpointUrl"));
            newRow1.set("Method", authJSON.getString("method"));
            newRow1.set("MESSAGE_TYPE", authJSON.getString("messageType"));
            newRow1.set("MESSAGE", authJSON.getString("messageBody"));
            newRow1.set("WEBHOOK_NAME", endpointName);
            newRow1.set("WEBHOOK_TYPE", authJSON.getInt("webhookType"));
            // A timeout of 40000 is used when the request has no timeOut value.
            newRow1.set("TIME_OUT", authJSON.has("timeOut") ? authJSON.getLong("timeOut") : 40000L);
            newRow1.set("APP_ID", appid);
            // Webhook type 1 depends on another endpoint, so dependentEndpoint is required only
            // for that type.
            if (authJSON.getInt("webhookType") == 1) {
                newRow1.set("DEPENDING_WEBHOOK_ID", authJSON.getLong("dependentEndpoint"));
            }
            dataObject1.addRow(newRow1);
            // Generated values are filled before the add. That way WEBHOOK_ID is known and can be
            // set on the alias, header and parameter rows collected below.
            DataAccess.fillGeneratedValues(dataObject1);
            Long webhookId = (Long) newRow1.get("WEBHOOK_ID");
            // The webhook row is committed on its own, ahead of its child rows. If a later step
            // fails, this row stays saved.
            CommonUtil.getPersistence().add(dataObject1);
            obj.put("webhookId", webhookId);

            if (authJSON.has("aliasObj")) {
                JSONArray aliasArr = (JSONArray) authJSON.get("aliasObj");
                for (int i = 0; i < aliasArr.length(); i++) {
                    JSONObject obj1 = aliasArr.getJSONObject(i);
                    CommonUtil.getPersistence().constructDataObject();
                    Row newRow3 = new Row("ADSMExternalAppResponseAliasDetails");
                    newRow3.set("ALIAS_PATH", obj1.getString("path"));
                    newRow3.set("ALIAS_PATH_WITHOUT_KEY", obj1.getString("pathWithoutKey"));
                    newRow3.set("ALIAS_NAME", obj1.getString("aliasName"));
                    newRow3.set("WEBHOOK_ID", webhookId);
                    dataObject.addRow(newRow3);
                }
            }

            JSONArray headers = (JSONArray) authJSON.get("header");
            for (int i = 0; i < headers.length(); i++) {
                JSONObject header = headers.getJSONObject(i);
                String type = header.getString("key");
                String value = header.getString("value");
                Row newRow3 = new Row("adsmwebhookheaderdetails");
                newRow3.set("HEADER_KEY", type);
                newRow3.set("HEADER_VALUE", value);
                newRow3.set("WEBHOOK_ID", webhookId);
                dataObject.addRow(newRow3);
            }

            JSONArray parameters = (JSONArray) authJSON.get("parameter");
            for (int i = 0; i < parameters.length(); i++) {
                JSONObject parameter = parameters.getJSONObject(i);
                String name = parameter.getString("key");
                String value = parameter.getString("value");
                // The MBP__Page parameter is never stored with the other parameters.
                if (!name.equals("MBP__Page")) {
                    Row paramRow = new Row("ADSMWebhookParamDetails");
                    paramRow.set("PARAM_NAME", name);
                    paramRow.set("PARAM_VALUE", value);
                    paramRow.set("WEBHOOK_ID", webhookId);
                    dataObject.addRow(paramRow);
                }
            }

            if (authJSON.has("messageBodyParameters")) {
                JSONArray messageBodyParameters = (JSONArray) authJSON.get("messageBodyParameters");
                for (int i = 0; i < messageBodyParameters.length(); i++) {
                    JSONObject msgBodyParameter = messageBodyParameters.getJSONObject(i);
                    String name = msgBodyParameter.getString("key");
                    String value = msgBodyParameter.getString("value");
                    Row paramRow = new Row("ADSMWebhookParamDetails");
                    paramRow.set("PARAM_NAME", name);
                    paramRow.set("PARAM_VALUE", value);
                    paramRow.set("WEBHOOK_ID", webhookId);
                    dataObject.addRow(paramRow);
                }
            }

            // The repeat-call criteria are written in their own add calls, before the batched
            // child rows in dataObject. Errors there are only logged.
            if ((Boolean) authJSON.get("isRepeatCall")) {
                saveEndpointRepeatCallCriteria(webhookId, authJSON);
            }

            // All alias, header and parameter rows collected above are added in one call.
            CommonUtil.getPersistence().add(dataObject);
            saveParamDetails(response, webhookId, appInstanceId, childObj, webhookParamVsDataType);

        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while saving/copying custom endpoint configuration. Error message: " + e.getMessage());
            status = "error";
            message = "admp.admin.integrations.customHR.endpoint_saved_unsuccessful";
            e.printStackTrace();
        }
        obj.put("message", rb.getString(message));
        obj.put("status", status);
        return obj;
    }

    /**
     * Returns false both when no criteria row exists and when the lookup fails.
     */
    public static Boolean checkIsRepeatCallEnabled(Long webhookId) {
        Boolean isRepeatCall = false;
        try {
            Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppEndpointRepeatCriteria", "WEBHOOK_ID"), webhookId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalAppEndpointRepeatCriteria", cri);
            if (!dObj.isEmpty()) {
                isRepeatCall = true;
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while checking is repeat call enabled. Error message: " + e.getMessage());
            e.printStackTrace();
        }
        return isRepeatCall;
    }

    /**
     * Returns true when no filter has attribId "2". Otherwise the result depends on the first such
     * filter: true if its column name matches a response key, ignoring case, and false if no key
     * matches. Any exception gives false.
     */
    public static Boolean checkRepeatCallCriteriaDetails(JSONObject authJSON, String response, JSONObject childObj) {
        try {
            // One key iterator is shared across all filters, so keys that were already read are
            // not revisited.
            Iterator<String> keys = childObj.keys();
            JSONArray filters = (JSONArray) authJSON.get("filters");
            for (int i = 0; i < filters.length(); i++) {
                JSONObject obj = (JSONObject) filters.get(i);
                Boolean found = false;
                // filters with attribId "2" name a column that has to be present in the response
                if (((String) obj.get("attribId")).equalsIgnoreCase("2")) {
                    JSONObject colObj = (JSONObject) obj.get("componentVals");
                    String paramName = (String) colObj.get("value");
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key.equalsIgnoreCase(paramName)) {
                            found = true;
                            return true;
                        }
                    }
                    if (!found) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while checking repeat call criteria details. Error message: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Stores one criteria row and then one detail row per filter. The criteria row is added before
     * fillGeneratedValues, and CRITERIA_ID is read only after both calls. Errors are logged and
     * not rethrown, so the caller cannot tell whether the criteria were saved.
     */
    public static void saveEndpointRepeatCallCriteria(Long webhookId, JSONObject authJSON) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSMExternalAppEndpointRepeatCriteria");
            row.set("WEBHOOK_ID", webhookId);
            row.set("PARAM_NAME", (String) authJSON.get("iteratorColName"));
            row.set("INC_BY", (String) authJSON.get("iteratorVal"));
            row.set("OPTION_TYPE", (Integer) authJSON.get("paginationOption"));
            row.set("FIELD_TYPE", (Integer) authJSON.get("repeatColFieldType"));
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            DataAccess.fillGeneratedValues(dataObject);
            Long criteriaId = (Long) row.get("CRITERIA_ID");
            JSONArray filters = (JSONArray) authJSON.get("filters");
            for (int i = 0; i < filters.length(); i++) {
                JSONObject obj = (JSONObject) filters.get(i);
                DataObject paramObj = CommonUtil.getPersistence().constructDataObject();
                Row paramRow = new Row("ADSMExternalAppEndpointRepeatCriteriaDetails");
                paramRow.set("CRITERIA_ID", criteriaId);
                paramRow.set("ATTRIB_ID", (String) obj.get("attribId"));
                paramRow.set("COMPONENT_ID", (Integer) obj.get("componentId"));
                paramRow.set("PROCESS_MATCH_CRITERIA", (String) obj.get("processMatchCriteria"));
                paramRow.set("MATCH_CRITERIA_ID", (Integer) obj.get("matchCriteriaId"));
                paramRow.set("PROCESSING_ORDER", (Integer) obj.get("processingOrder"));
                paramRow.set("PROCESSING_LEVEL", (Integer) obj.get("processingLevel"));
                JSONObject colObj = (JSONObject) obj.get("componentVals");
                paramRow.set("COLUMN_VALUE", (String) colObj.get("value"));
                paramObj.addRow(paramRow);
                CommonUtil.getPersistence().add(paramObj);
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while saving endpoint repeat call criteria details for the webhookId: " + webhookId + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string if the instance or app row cannot be read.
     */
    public static String getExternalHCMName(Long appInstanceId) {
        String appName = "";
        try {
            Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppDetails", "APP_INSTANCE_ID"), appInstanceId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("ADSMExternalAppDetails", cri1);
            Row rowForInstance = (Row) dObj.getFirstRow("ADSMExternalAppDetails");
            Long appId = (Long) rowForInstance.get("APP_ID");
            Criteria cri2 = new Criteria(Column.getColumn("ADSMExternalApps", "APP_ID"), appId, 0);
            DataObject dObj1 = CommonUtil.getPersistence().get("ADSMExternalApps", cri2);
            Row rowForApp = (Row) dObj1.getFirstRow("ADSMExternalApps");
            appName = (String) rowForApp.get("APP_NAME");
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting external hcm name for the appInstanceId: " + appInstanceId + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * Builds the field tree and per-field data types for a saved webhook. For XML, all fields go
     * under one XMLResponse node. For other types, dotted paths are nested: a path "a.b.c" with
     * name "c" creates or reuses node "a" and inserts "c" below "b". On any error, an empty or
     * partially filled object is returned.
     */
    public static JSONObject getCustomEndpointResponseFields(Long webhookId){
        JSONObject responseFields = new JSONObject();
        try{
            JSONArray parsedResponse = new JSONArray();
            JSONObject webhookParamVsDataType = new JSONObject();
            String responseType = getResponseType(webhookId);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMExternalAppResponseParams"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMExternalAppResponseParams","WEBHOOK_ID"),webhookId,0));
            query.addSelectColumn(Column.getColumn(null,"*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(dataObject != null && !dataObject.isEmpty()){
            JSONArray childrens = new JSONArray();
                Iterator iterator = dataObject.getRows("ADSMExternalAppResponseParams");
                while(iterator.hasNext()){
                    Row row = (Row) iterator.next();
                String paramPath = (String) row.get("PARAM_PATH");
                String paramName = (String) row.get("PARAM_NAME");
                if(!webhookParamVsDataType.has(paramName)){
                    webhookParamVsDataType.put(paramName,new JSONObject());
                }
                // Rows without CUSTOM_DETAILS keep "1" and end up as Text. DATA_TYPE "3" maps to
                // Timestamp and "2" to Number; anything else becomes Text.
                String dataType = "1";
                String timeFormat = "";
                // XML fields are keyed as XMLResponse.<name>, for example XMLResponse.empId. Other
                // fields use their stored path. The stored time format key follows the same rule,
                // with "_timeFormat" appended.
                String timePath = responseType.equalsIgnoreCase("XML") ? XML_RESPONSE_TREE_HEAD + "." + paramName : paramPath;
                if(row.get("CUSTOM_DETAILS") != null){
                    String customDetailsStr=(String) row.get("CUSTOM_DETAILS");
                    JSONObject customDetails = new JSONObject(customDetailsStr);
                    if(customDetails.has("DATA_TYPE")){
                        dataType=customDetails.getString("DATA_TYPE");
                    }
                    if(dataType.equalsIgnoreCase("3")){
                        timeFormat = customDetails.optString((timePath + "_timeFormat"));
                        dataType = "Timestamp";
                    } else if(dataType.equalsIgnoreCase("2")){
                        dataType = "Number";
                    } else{
                        dataType = "Text";
                    }
                }
                if(dataType.equalsIgnoreCase("Timestamp")){
                    JSONObject pathVsDataTypeJson = webhookParamVsDataType.getJSONObject(paramName);
                    pathVsDataTypeJson.put(timePath, dataType);
                    pathVsDataTypeJson.put(timePath + "_timeFormat", timeFormat);
                    webhookParamVsDataType.put(paramName, pathVsDataTypeJson);
                }else if(dataType.equalsIgnoreCase("Number")){
                    JSONObject pathVsDataTypeJson = webhookParamVsDataType.getJSONObject(paramName);
                    pathVsDataTypeJson.put(timePath, dataType);
                    webhookParamVsDataType.put(paramName, pathVsDataTypeJson);
                } else{
                    JSONObject pathVsDataTypeJson = webhookParamVsDataType.getJSONObject(paramName);
                    pathVsDataTypeJson.put(timePath, "Text");
                    webhookParamVsDataType.put(paramName, pathVsDataTypeJson);
                }
                if(responseType.equalsIgnoreCase("XML")){
                childrens.put(paramName);
                } else {
                // A path equal to the name marks a top-level field, which is added as a plain
                // string rather than a node.
                if(paramPath.equals(paramName)){
                paramPath.split("\\.");
                parsedResponse.put(paramName);
                } else {
                    String[] pathParts = paramPath.split("\\.");
                    JSONObject rootObject = findOrCreateObject(parsedResponse, pathParts[0]);
                    JSONArray rootChildren = rootObject.optJSONArray("children");
                    if (rootChildren == null) {
                        rootChildren = new JSONArray();
                        rootObject.put("children", rootChildren);
                    }
                    insertIntoJsonArray(rootChildren, pathParts, 1, paramName);
                }
                }
            }
                // The XMLResponse node is added only when at least one param row exists.
                if(responseType.equalsIgnoreCase("XML")){
                JSONObject obj=new JSONObject();
                obj.put("text", XML_RESPONSE_TREE_HEAD);
                obj.put("children",childrens);
                parsedResponse.put(obj);
                }
            }
            responseFields.put("webhookParamVsDataType", webhookParamVsDataType);
            responseFields.put("parsedResponse", parsedResponse);
            // The response type is returned in lower case, even though it is compared
            // case-insensitively above.
            responseFields.put("responseType", responseType.toLowerCase());
        } catch(Exception e){
            e.printStackTrace();
        }
        return responseFields;
    }
}
