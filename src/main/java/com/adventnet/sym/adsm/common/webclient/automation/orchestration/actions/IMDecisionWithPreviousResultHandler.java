/*
 * Evaluates a decision block in an orchestration workflow by turning the previous block's outcome
 * into a pass or a fail. execute picks one of three modes from decision_based_on. The first uses
 * the plain execution status. The second applies a set of filters to the previous script block's
 * result message, read from the execution audit tables. The third applies filters to values pulled
 * from webhook responses held in sharedProps. On that webhook path, getFilterParamResponseValues
 * extracts one value per configured parameter and processWebhookCriteria folds the filters over
 * those values. The pass or fail ends up in statusInternal and in the block's audit entry.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.WebhookResponseParameterUtil;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMJSONParser;
import com.adventnet.sym.adsm.common.webclient.integration.InputDataSource;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMDecisionWithPreviousResultHandler extends ADMPIMBlockAction{
    
    @SuppressWarnings("unchecked")
    @Override
    public void execute(HashMap params, Properties status){      
        
        try {  
  
            init(params,status,this.getClass().getName());
        }
        catch(Exception e) {

            sIMFLogger.log(Level.INFO,"Exception - "+e.getMessage());   
        }
        
        JSONObject blockAuditProps=new JSONObject();
        
        // A missing or null decision_based_on falls back to execution_status, and any value other
        // than script_condition or webhook_condition also lands in the final else branch and is
        // treated the same way.
        String decision_based_on = params.containsKey("decision_based_on") && params.get("decision_based_on") != null ? (String)params.get("decision_based_on") : "execution_status";
        String prevBlockStatus = (String)params.get("status");
        // Slot 0 holds the previous block name and slot 1 the localized success or failed text;
        // both feed the decision_result message and the two decision_block audit properties at the
        // end.
        String[] rbArray = {(String)params.get("prevBlockName"),null};
        
        if(decision_based_on.equalsIgnoreCase("script_condition")) {
            
            blockAuditProps.put("admp.orchestration.action.text_decition_based_on","admp.orchestration.decision_with_previous_result.script_result");
            
            // The script result is only read when the previous block itself reported true;
            // otherwise the decision fails without touching the database.
            if(prevBlockStatus.equalsIgnoreCase("true")) {
                
                JSONArray inputValues = new JSONArray((String)params.get("script_condition"));
                Long executionId = (Long)params.get("executionId");
                String prevBlockName = (String)params.get("prevBlockName");
                
                // Looks up the result message stored for the previous block in this execution:
                // audit props are joined to their audit row on AUDIT_ID and filtered by execution
                // id, block name and the script result property name.
                Table baseTable = Table.getTable("ADSIMEXECUTIONAUDIT");
                Table joinTable = Table.getTable("ADSIMEXECUTIONAUDITPROPS");
                SelectQuery query = new SelectQueryImpl(joinTable);
                Join innerJoin = new Join(joinTable, baseTable, new String[] {"AUDIT_ID"}, new String[] {"AUDIT_ID"},2);
                query.addJoin(innerJoin);
                query.addSelectColumn(new Column("ADSIMEXECUTIONAUDIT","*"));
                query.addSelectColumn(new Column("ADSIMEXECUTIONAUDITPROPS","*"));
                Criteria c =  new Criteria(Column.getColumn("ADSIMEXECUTIONAUDIT", "EXECUTION_ID"),executionId , 0);
                c = c.and(new Criteria(Column.getColumn("ADSIMEXECUTIONAUDIT", "BLOCK_NAME"),prevBlockName , 0));
                c = c.and(new Criteria(Column.getColumn("ADSIMEXECUTIONAUDITPROPS", "PROP_NAME"),"admp.deleg.hdt_deleg.script_execution_result_message" , 0));
                query.setCriteria(c);
                
                try {
                    
                    DataObject dataObj = CommonUtil.getPersistence().get(query);
                    
                    if(!dataObj.isEmpty()) {
                        
                        // Only the first matching props row is used if several exist.
                        Row rowTemp = dataObj.getFirstRow("ADSIMEXECUTIONAUDITPROPS");
                        String value = (String)rowTemp.get("PROP_VALUE");
                        Boolean satisfied = processScriptCondition(inputValues, value);
                        
                        if(satisfied) {
                            
                            rbArray[1] = rb.getString("ads.incident_workflow.success");
                        }
                        else {
                            
                            rbArray[1] = rb.getString("ads.incident_workflow.failed");
                            // Flipping prevBlockStatus makes statusInternal report false even
                            // though the previous block itself succeeded.
                            prevBlockStatus = "false";
                        }
                    }
                }
                catch(Exception e) {

                    e.printStackTrace();
                }                
            } 
            else {
                
                rbArray[1] = rb.getString("ads.incident_workflow.failed");
            }
        }
        else if(decision_based_on.equalsIgnoreCase("webhook_condition")) {

            blockAuditProps.put("admp.orchestration.action.text_decition_based_on","admp.orchestration.decision_with_previous_result.webhook_result");

            if(prevBlockStatus.equalsIgnoreCase("true")) {

                // Each entry of webhookResult is expected to carry WEBHOOK_ID and RESPONSE, as
                // getFilterParamResponseValues reads them; webhook_condition is a JSON object
                // whose filters array serves as both the parameter source and the criteria list.
                JSONArray webhookResult = (JSONArray)sharedProps.get("webhookResult");   
                
                JSONObject inputJson = new JSONObject((String)params.get("webhook_condition"));
                JSONArray inputValues = inputJson.getJSONArray("filters");
                
                // Filters are first turned into a per-webhook parameter list keyed by webhook id,
                // then the matching values are extracted, then the same filters are evaluated
                // against those values.
                JSONObject webhookIdVsParams = WebhookResponseParameterUtil.getWebhookIdVsParamsInfo(inputValues);
                
                JSONObject filterParamResponseValues =  getFilterParamResponseValues(webhookResult , webhookIdVsParams); 
                
                Boolean result = processWebhookCriteria(filterParamResponseValues,inputValues);
            
                if(result) {
                    
                    rbArray[1] = rb.getString("ads.incident_workflow.success");
                }
                else {

                    rbArray[1] = rb.getString("ads.incident_workflow.failed");
                    prevBlockStatus = "false";
                }
            }
        }
        else {

            blockAuditProps.put("admp.orchestration.action.text_decition_based_on","admp.orchestration.decision_with_previous_result.execution_status");
        
            if(prevBlockStatus.equalsIgnoreCase("true")) {

                rbArray[1] = rb.getString("ads.incident_workflow.success");
            }
            else {

                rbArray[1] = rb.getString("ads.incident_workflow.failed");
            }
        }
        
        // status is set to true whenever execute gets this far, so the block counts as run; the
        // decision itself travels in statusInternal, which keeps the previous block's status
        // unless a script or webhook condition turned it to false.
        status.put("status", "true");
        status.put("statusInternal",prevBlockStatus);
        
        blockAuditProps.put("admp.orchestration.decision_block.previous_block",rbArray[0]);
        blockAuditProps.put("admp.orchestration.decision_block.execution",rbArray[1]);
        
        // rbArray fills the placeholders of the localized decision_result message in order: the
        // previous block name, then the success or failed text.
        addExecutionAudit(2, rb.handleGetObject("ads.incident_workflow.decision_result",rbArray), blockAuditProps);
    }
    
    /**
     * This method will process the previous script block execution result value
     * with the user configured matchCriteria and value.
     * @param filters
     * @param scriptResult
     * @return
     */
    public Boolean processScriptCondition(JSONArray filters, String scriptResult) {
        
        // Filters are folded left to right with no precedence: the first filter sets the result
        // whatever its processMatchCriteria, later ones combine with or/and, and a connector that
        // is neither is skipped. Example with outcomes true, false, false and connectors or, and:
        // true, then true||false gives true, then true&&false gives false. An empty filters array
        // returns null.
        Boolean condition=null;  
        
        for(int i=0;i<filters.length();i++) {
            
            JSONObject filter = filters.getJSONObject(i);
            String processMatchCriteria = filter.getString("processMatchCriteria");
            
            int matchCriteria = filter.getInt("matchCriteriaId");
            
            JSONObject componentVals = filter.getJSONObject("componentVals"); 
            String filterValue=componentVals.getString("value");
            
            if(condition==null) {
                
                condition=InputDataSource.processSingleCondition(matchCriteria, scriptResult ,filterValue);  
            }
            else {
                
                if(processMatchCriteria.equalsIgnoreCase("or")) {
                    
                    // Because || and && short-circuit, a filter is not evaluated once the running
                    // result already decides it (true before or, false before and).
                    condition=condition||InputDataSource.processSingleCondition(matchCriteria, scriptResult ,filterValue);
                }
                else if(processMatchCriteria.equalsIgnoreCase("and")) {
                    
                    condition=condition&&InputDataSource.processSingleCondition(matchCriteria, scriptResult ,filterValue);
                }
            }            
        }
        
        return condition;        
    }
	   /**
     * This method will load webhook response in form of JSON object and
     * extract parameter specific source data and parameter name specific source
     * data(from parameter info configured in workflow)
     */
    public static JSONObject getFilterParamResponseValues(JSONArray webhookResults, JSONObject webhookAttribMapping) {

        JSONObject valueAndCustomDetailsMap = new JSONObject();
        JSONObject customDetailsMap = new JSONObject();
        JSONObject valuesMap = new JSONObject();
        
        for (int i = 0; i < webhookResults.length(); i++) {

            JSONObject webhookResult = webhookResults.getJSONObject(i);
            // RESPONSE is itself a JSON string; the body that gets searched is its RESPONSE_MSG
            // field.
            String response = webhookResult.getString("RESPONSE");
            JSONObject responseObject = new JSONObject(response);
            response = responseObject.getString("RESPONSE_MSG");

            String webhookId = String.valueOf(webhookResult.getLong("WEBHOOK_ID"));
            // Webhooks with no configured parameters are skipped, so they add nothing to either
            // map.
            if (webhookAttribMapping.has(webhookId)) {
                JSONArray webhookAttribDetails = webhookAttribMapping.getJSONArray(webhookId);
                for (int j = 0; j < webhookAttribDetails.length(); j++) {
                    String PARAM_NAME = webhookAttribDetails.getJSONObject(j).getString("PARAM_NAME");
                    String PARAM_PATH = webhookAttribDetails.getJSONObject(j).getString("PARAM_PATH");
                    String PARAM_ID = String.valueOf(webhookAttribDetails.getJSONObject(j).getLong("PARAM_ID"));
                    JSONObject CUSTOM_DETAILS = new JSONObject(webhookAttribDetails.getJSONObject(j).getString("CUSTOM_DETAILS"));
                    // PARAM_PATH is copied into the custom details so processWebhookCriteria can
                    // later build the time format key from it.
                    CUSTOM_DETAILS.put("PARAM_PATH", PARAM_PATH);
                    // A one-slot array acts as an out-parameter for the parser; it starts as an
                    // empty string, so a parameter the parser writes nothing for is stored as
                    // empty.
                    String valueForKey[] = new String[1];
                    valueForKey[0] = "";
                    // A body starting with [ is parsed as a JSON array and anything else as a JSON
                    // object; a body that is neither makes the constructor throw JSONException.
                    if (response.startsWith("[")) {
                        JSONArray responseArr = new JSONArray(response);
                        ADMPExternalHCMJSONParser.getFieldValuesArray(responseArr, PARAM_PATH, PARAM_NAME, "", null, valueForKey);
                    } else {
                        JSONObject responseObj = new JSONObject(response);
                        ADMPExternalHCMJSONParser.getFieldValuesObject(responseObj, PARAM_PATH, PARAM_NAME, "", null, valueForKey);
                    }
                    // Both maps are keyed by PARAM_ID, so if two webhooks map the same PARAM_ID
                    // the later one overwrites the earlier. Example: webhook 7 with PARAM_ID 31
                    // and PARAM_PATH a.b gives valuesMap {31: value} and customDetailsMap {31:
                    // {..., PARAM_PATH: a.b}}.
                    valuesMap.put(PARAM_ID, valueForKey[0]);
                    customDetailsMap.put(PARAM_ID, CUSTOM_DETAILS);
                }
            }
        }
        valueAndCustomDetailsMap.put("valuesMap", valuesMap);
        valueAndCustomDetailsMap.put("customDetailsMap", customDetailsMap);
        return valueAndCustomDetailsMap;
    }
    
    /**
     * This method will process each criteria one by one and return the result
     * @param criteria
     * @return
     */
    public static boolean processWebhookCriteria(JSONObject valueAndCustomDetailsMap,JSONArray criteria) {
        
        // Same left-to-right fold as processScriptCondition, but each filter's attribId picks its
        // extracted value from valuesMap; an attribId with no entry there makes getString throw
        // JSONException.
        Boolean condition=null;  
        
        for(int i=0;i<criteria.length();i++) {
            
            JSONObject filter = criteria.getJSONObject(i);
            String processMatchCriteria = filter.getString("processMatchCriteria");
            
            int matchCriteria = filter.getInt("matchCriteriaId");
            
            JSONObject componentVals = filter.getJSONObject("componentVals"); 
            int componentId = filter.getInt("componentId");
		  	JSONObject valuesMap = valueAndCustomDetailsMap.getJSONObject("valuesMap");
            JSONObject customDetailsMap = valueAndCustomDetailsMap.getJSONObject("customDetailsMap");
            String filterValue="";
            // Component 151 compares the filter's expiryValue through the date-time check; every
            // other component compares its value through processSingleCondition.
            if (componentId == 151) {
                filterValue=componentVals.getString("expiryValue");
            } else {
                filterValue=componentVals.getString("value");
            }
            int attribId = filter.getInt("attribId");
            if(condition==null) {
                
                if (componentId == 151) {
                    JSONObject customDetails = customDetailsMap.getJSONObject(String.valueOf(attribId));
                    String PARAM_PATH = customDetails.getString("PARAM_PATH");
                    // The time format is stored under the parameter path plus _timeFormat, e.g.
                    // path user.expiry gives the key user.expiry_timeFormat.
                    String timeFormat = customDetails.getString(PARAM_PATH + "_timeFormat");
                    condition=InputDataSource.processSingleConditionForDateTime(matchCriteria, valuesMap.getString(String.valueOf(attribId)) ,filterValue, timeFormat);
                } else {
                    condition=InputDataSource.processSingleCondition(matchCriteria, valuesMap.getString(String.valueOf(attribId)) ,filterValue);
                }
            }
            else {
                
                if(processMatchCriteria.equalsIgnoreCase("or")) {
                    // Unlike the script path, each filter's decision is computed before combining,
                    // so every filter is evaluated even when the running result is already fixed.
                    boolean decision = false;
                    if (componentId == 151) {
                        JSONObject customDetails = customDetailsMap.getJSONObject(String.valueOf(attribId));
                        String PARAM_PATH = customDetails.getString("PARAM_PATH");
                        String timeFormat = customDetails.getString(PARAM_PATH + "_timeFormat");
                        decision = InputDataSource.processSingleConditionForDateTime(matchCriteria, valuesMap.getString(String.valueOf(attribId)) ,filterValue, timeFormat);
                    } else {
                        decision = InputDataSource.processSingleCondition(matchCriteria, valuesMap.getString(String.valueOf(attribId)) ,filterValue);
                    }
                    condition=condition||decision;
                }
                else if(processMatchCriteria.equalsIgnoreCase("and")) {
                    boolean decision = false;
                    if (componentId == 151) {
                        JSONObject customDetails = customDetailsMap.getJSONObject(String.valueOf(attribId));
                        String PARAM_PATH = customDetails.getString("PARAM_PATH");
                        String timeFormat = customDetails.getString(PARAM_PATH + "_timeFormat");
                        decision = InputDataSource.processSingleConditionForDateTime(matchCriteria, valuesMap.getString(String.valueOf(attribId)) ,filterValue, timeFormat);
                    } else {
                        decision = InputDataSource.processSingleCondition(matchCriteria, valuesMap.getString(String.valueOf(attribId)) ,filterValue);
                    }
                    condition = condition&&decision;
                }
            }            
        }
        
        
        return condition;        
    }
}
