package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Macro;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Webhook;
import com.adventnet.sym.adsm.common.server.automation.orchestration.WebhookHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.WebhookResponseParameterUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * utility methods for configuring and testing custom HR system endpoints
 */
public class ADMPExternalHCMUtil {

	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	private static String XML_RESPONSE_TREE_HEAD = "XMLResponse";

	/**
   * get the naming format for the external hcm app
   * @param appInstanceId
   * @return
   */
	public static JSONArray getHCMNamingFormatDetails(Long appInstanceId) {
		JSONArray attributeList = new JSONArray();

		try {
			SelectQuery critQuery = new SelectQueryImpl(Table.getTable("ADSMExternalAppNamingFormat"));
			// Condition 0 is used as equality on APP_INSTANCE_ID; rows come back sorted by
			// FORMAT_NAME ascending.
			Criteria cri2 = new Criteria(Column.getColumn("ADSMExternalAppNamingFormat", "APP_INSTANCE_ID"), appInstanceId, 0);
			critQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMExternalAppNamingFormat", "FORMAT_NAME"), true));
			critQuery.setCriteria(cri2);
			critQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = DataAccess.get(critQuery);
			if (dataObject != null) {
				Iterator it = dataObject.getRows("ADSMExternalAppNamingFormat");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					JSONObject obj = new JSONObject();
					obj.put("FORMAT_NAME", (String) row.get("FORMAT_NAME"));
					obj.put("FORMAT_VALUE", (String) row.get("FORMAT_VALUE"));
					obj.put("FORMAT_ID", (Long) row.get("NAMING_FORMAT_ID"));
					obj.put("WEBHOOK_IDS", (String) row.get("WEBHOOK_IDS"));
					obj.put("APP_INSTANCE_ID", (Long) row.get("APP_INSTANCE_ID"));
					obj.put("FORMAT_COLUMN_VALUE", (String) row.get("FORMAT_COLUMN_VALUE"));
					attributeList.put(obj);
				}
			}
		} catch (Exception e) {
			// Any failure yields the rows read so far, or an empty array, without being logged.
			e.printStackTrace();
		}
		return attributeList;
	}

  /**
   * get the message body parameters stored for the webhook
   * @return message body parameters as key / value objects
   */
  public static JSONArray getMessageBodyParameters(Long webhookId) {
    JSONArray messageBodyParameters = new JSONArray();
    try{
      Criteria cri = new Criteria(Column.getColumn("ADSMWebhookParamDetails", "WEBHOOK_ID"), webhookId, 0);
      // Condition 10 with the "MBP__" pattern limits rows to message body parameters stored under
      // that name prefix.
      cri = cri.and(new Criteria(Column.getColumn("ADSMWebhookParamDetails", "PARAM_NAME"),"MBP__",10));
      DataObject paramData = CommonUtil.getPersistence(new boolean[0]).get("ADSMWebhookParamDetails", cri);
      if(paramData != null) {
          Iterator it1 = paramData.getRows("ADSMWebhookParamDetails");
          while(it1.hasNext()) {
            JSONObject parameter = new JSONObject();
            Row param = (Row)it1.next();
            parameter.put("key" , (String)param.get("PARAM_NAME"));
            parameter.put("value" , (String)param.get("PARAM_VALUE"));
            messageBodyParameters.put(parameter);
          }
      }
    }
    catch(Exception e){
      sIMFLogger.log(Level.SEVERE, "Exception occured while getting message body parameters for the webhookId: " +webhookId+ ". Error message: " +e.getMessage());
      e.printStackTrace();
    }
    return messageBodyParameters;
  }

  /**
   * get column details for each of the app endpoints
   * @param webhookId
   * @param macros - response parameters for each of the endpoints
   * @return
   */
  public static JSONArray getColumnDetails(Long webhookId, JSONArray macros) {
    JSONArray attributeList = new JSONArray();
    try {
      SelectQuery critQuery = new SelectQueryImpl(Table.getTable("ADSMExternalAppResponseParams"));
      Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "WEBHOOK_ID"), webhookId, 0);
      critQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_NAME"), true));
      critQuery.setCriteria(cri);
      critQuery.addSelectColumn(Column.getColumn(null, "*"));
      DataObject dataObject = DataAccess.get(critQuery);
      if (dataObject != null) {
        Iterator it = dataObject.getRows("ADSMExternalAppResponseParams");
        while (it.hasNext()) {
          Row row = (Row) it.next();
          JSONObject obj = new JSONObject();
          JSONObject macroObj = new JSONObject();
          String label = (String) row.get("PARAM_NAME");
          //for duplicate labels, both entries get their path as subText
          for(int j=0;j<attributeList.length();j++){
            JSONObject obj1 = (JSONObject)attributeList.get(j);
            if(obj1.getString("label").equalsIgnoreCase(label)){
              obj.put("subText", (String) row.get("PARAM_PATH"));
              macroObj.put("subText", (String) row.get("PARAM_PATH"));
              Long paramid = obj1.getLong("value");
              // Refetches the earlier row by PARAM_ID to read its path, even though that path is
              // already stored on obj1.
              Criteria cri1 = cri.and(new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_ID"), paramid, 0));
              DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get("ADSMExternalAppResponseParams", cri1);
              Row row1 = dObj.getFirstRow("ADSMExternalAppResponseParams");
              // Only the earlier column entry gets subText; its macro entry was already appended
              // without it.
              obj1.put("subText", (String) row1.get("PARAM_PATH"));
              break;
            }
          }
          obj.put("label", (String) row.get("PARAM_NAME"));
          obj.put("value", (Long) row.get("PARAM_ID"));
          obj.put("path", (String) row.get("PARAM_PATH"));
          attributeList.put(obj);
          macroObj.put("MACRO", (String) row.get("PARAM_NAME"));
          macroObj.put("path", (String) row.get("PARAM_PATH"));
          macroObj.put("uniqueId", (Long) row.get("PARAM_ID"));
          macros.put(macroObj);
        }
      }
    } catch (Exception e) {
      sIMFLogger.log(Level.SEVERE, "Exception occured while getting column details for the webhookId: "+webhookId+". Error message: "+e.getMessage());
      e.printStackTrace();
    }
    return attributeList;
  }

  /**
   * get the existing filter configurations for the particular webhookid
   * @param webHookId
   * @return
   */
  public static JSONObject getExistingFilterConfs(Long webHookId) {
    JSONObject filterObj = new JSONObject();
    try {
      Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppEndpointRepeatCriteria", "WEBHOOK_ID"), webHookId, 0);
      DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get("ADSMExternalAppEndpointRepeatCriteria", cri);

      // dObj is used without a null check, so a null result throws and yields an empty object.
      if (!dObj.isEmpty()) {
        Row row = dObj.getFirstRow("ADSMExternalAppEndpointRepeatCriteria");
        filterObj.put("iteratorVal", (String) row.get("INC_BY"));
        filterObj.put("iteratorColName", (String) row.get("PARAM_NAME"));
        // The label is set to the raw parameter name, the same value as iteratorColName.
        filterObj.put("iteratorColNameLabel", (String) row.get("PARAM_NAME"));
        filterObj.put("paginationOption", (Integer) row.get("OPTION_TYPE"));
        filterObj.put("repeatColFieldType", (Integer) row.get("FIELD_TYPE"));
        // Only the first criteria row is read; other rows for the same webhook are ignored.
        filterObj.put("isRepeatCall", true);

        Long criteriaId = (Long) row.get("CRITERIA_ID");
        Criteria c = new Criteria(Column.getColumn("ADSMExternalAppEndpointRepeatCriteriaDetails", "CRITERIA_ID"), criteriaId, 0);

        SelectQuery critQuery = new SelectQueryImpl(Table.getTable("ADSMExternalAppEndpointRepeatCriteriaDetails"));
        critQuery.addSelectColumn(Column.getColumn(null, "*"));
        // Filters come back in PROCESSING_ORDER ascending, which the caller relies on when
        // applying them.
        critQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMExternalAppEndpointRepeatCriteriaDetails", "PROCESSING_ORDER"), true));
        critQuery.setCriteria(c);
        DataObject subCriObj = DataAccess.get(critQuery);

        Iterator it = subCriObj.getRows("ADSMExternalAppEndpointRepeatCriteriaDetails");
        JSONArray arr = new JSONArray();
        while (it.hasNext()) {
          JSONObject obj = new JSONObject();
          Row row1 = (Row) it.next();
          obj.put("processingOrder", (Integer) row1.get("PROCESSING_ORDER"));
          obj.put("processingLevel", (Integer) row1.get("PROCESSING_LEVEL"));
          obj.put("attribId", (String) row1.get("ATTRIB_ID"));
          JSONObject compVal = new JSONObject();
          // These component settings are fixed here for every filter, with only value taken from
          // the row.
          compVal.put("greyText", "");
          compVal.put("defaultValueUserInput", "false");
          compVal.put("minLength", "1");
          compVal.put("maxLength", "255");
          compVal.put("value",(String) row1.get("COLUMN_VALUE"));
          obj.put("componentVals", compVal);
          obj.put("matchCriteriaId",(Integer) row1.get("MATCH_CRITERIA_ID"));
          obj.put("processMatchCriteria",(String) row1.get("PROCESS_MATCH_CRITERIA"));
          obj.put("componentId",(Integer) row1.get("COMPONENT_ID"));
          arr.put(obj);
        }
        filterObj.put("filters", arr);
      }
      else {
        // Defaults match the no-repeat state, but iteratorColNameLabel is left out in this branch.
        filterObj.put("iteratorVal", "");
        filterObj.put("iteratorColName", "");
        filterObj.put("paginationOption", AutomationConstants.REPLACE_WITH);
        filterObj.put("repeatColFieldType", AutomationConstants.PARAMETER_FIELD);
        filterObj.put("isRepeatCall", false);
        filterObj.put("filters", new JSONArray());
      }
    } catch (Exception e) {
      sIMFLogger.log(Level.SEVERE, "Exception occured while getting existing filter configurations for the webhookId: "+webHookId+". Error message: "+e.getMessage());
      e.printStackTrace();
    }
    return filterObj;
  }

  /**
   * doing test connection for a particular endpoint configuration
   * @param authJSON - details of the endpoint configuration
   * @param rb
   * @return - details such as request headers, parameters, response sent, statuscode and type and status (success or failure) and message
   * @throws Exception
   */
  public static JSONObject testConnection(JSONObject authJSON, AdventNetResourceBundle rb) throws Exception {
    JSONObject testConnResponseObj = new JSONObject();
    String status = "error";
    String message = "admp.admin.integrations.customHR.test_connection_failed_state";
    String statusWidth = "admp-w-645";
    JSONObject webhookParamVsDataType = new JSONObject();
    try{
      JSONArray parsedResponse = new JSONArray();
      // Authentication headers are updated before macros are collected, so macros inside those
      // headers are included.
      authJSON = ADMPExternalHCMUtil.updateAuthHeader(authJSON);
      
      //collect the macros of this webhook and of every webhook it depends on
      String messageType=(authJSON.getString("messageType").equalsIgnoreCase("none")) ? "JSON" : authJSON.getString("messageType");
      Webhook webhook = new Webhook(authJSON.getString("endpointUrl"), authJSON.getJSONArray("header"), authJSON.getJSONArray("parameter"), authJSON.getString("method"), messageType, authJSON.getString("messageBody"));

      ArrayList<Macro> macroList = webhook.getAllMacros();
      
      Integer webhookType = (Integer)authJSON.get("webhookType");
      // Defaults to 0 when the key is absent, yet the loop below still looks that id up if
      // webhookType is 1.
      Long dependentWebhookId = authJSON.optLong("dependentEndpoint", 0l);
      // Each pass replaces webhook with the endpoint it depends on, so the walk stops only when a
      // webhook with type other than 1 is reached. A cycle of dependent endpoints would never end
      // here.
      while(webhookType.equals(1)){
        JSONObject webhookEndpointJSON = getCustomHCMAuthDetails(dependentWebhookId);
        // The messageType of the first webhook is kept for every dependent one, so macros are
        // collected as if all bodies had that type.
        webhook = new Webhook(webhookEndpointJSON.getString("endpointUrl"), webhookEndpointJSON.getJSONArray("header"), webhookEndpointJSON.getJSONArray("parameter"), webhookEndpointJSON.getString("method"), messageType, webhookEndpointJSON.getString("messageBody"));
        macroList.addAll(webhook.getAllMacros());
        webhookType = (Integer)webhookEndpointJSON.get("webhookType");
        // Later hops use getLong, so a stored dependent endpoint without this key throws and sends
        // the whole test to the failure path.
        dependentWebhookId = webhookEndpointJSON.getLong("dependentEndpoint");
      }

      String endpointName = authJSON.optString("endpointName","");
      ADMPMacroParser macroParser = new ADMPMacroParser(rb,endpointName,"admp.auto.mgmt_profile.webhook_template.webhook");
      macroParser.init();
      macroParser.fillObjPropforMacros(macroList,true);
      // Macros were filled once above for the collected list; later replacement runs with value
      // filling turned off.
      macroParser.setFillMacroValue(false);
      // An empty object is passed as the dependent webhook, so the top call either walks its
      // dependency chain or only replaces its own macros.
      authJSON = checkAndUpdateWebhookObj(authJSON, new JSONObject(), rb, macroParser);
      // Set after the macro replacement so the request below runs with this flag as part of its
      // configuration.
      authJSON.put("isTestAndSave", true);
      JSONObject resObj = getResponseForCustomConfig(authJSON,false,macroParser);
      sIMFLogger.log(Level.FINE,"responseObject :"+resObj);
      // STATUS_CODE is cast straight to int, so a missing or non-integer value throws and the
      // generic failure message is used.
      int responseCode = (int) resObj.get("STATUS_CODE");

      // A non-SUCCESS result skips status checks entirely and only forces messageType to STRING,
      // leaving the default error message.
      if(resObj.getString("MESSAGE").equalsIgnoreCase("SUCCESS")){
        if(responseCode>=200 && responseCode <=299){
         
         String res = (String) resObj.get("RESPONSE_MSG");
         switch (messageType) {
           case "XML":
             sIMFLogger.log(Level.FINE, "Response received: \n" + res);
             // The response must start with "<" before the tree check runs, so a blank or JSON
             // body goes to the not-XML branch.
             if (res.startsWith("<") && ADMPExternalHCMXMLParser.checkResponse(res, authJSON)) {
                status = "success";
                statusWidth = "";
                message = "admp.admin.integrations.customHR.test_connection_success";
                JSONObject xmlParsedResponse = ADMPExternalHCMUtil.getConfigCsvForResponseTree(authJSON);
                // An empty parsed tree yields an empty array rather than an array holding an empty
                // object.
                parsedResponse = xmlParsedResponse.isEmpty() ? new JSONArray() : new JSONArray().put(xmlParsedResponse);

                webhookParamVsDataType = WebhookResponseParameterUtil.getResponseParams(authJSON.getLong("webhookId"), true, XML_RESPONSE_TREE_HEAD);
              }
              else{
                statusWidth = "";
                messageType = "STRING";
                message = rb.getString("admp.admin.integrations.customHR.response_not_XML_format");
              }
              break;
            default:
              // Only bodies starting with "[" or "{" are parsed; leading whitespace counts as not
              // JSON.
              if (res.startsWith("[") || res.startsWith("{")) {
                try {
                  if (res.startsWith("[")) {
                    JSONArray response = new JSONArray(res);
                    parsedResponse = ADMPExternalHCMJSONParser.parseResponse(response);
                  } 
                  else {
                    JSONObject response = new JSONObject(res);
                    parsedResponse = ADMPExternalHCMJSONParser.parseResponse(response);
                  }
                  // A body that parses but yields no rows is still an error; break leaves the
                  // switch before the success fields are set.
                  if (parsedResponse.isEmpty()) {
                    statusWidth = "";
                    messageType = "STRING";
                    message = rb.getString("admp.admin.integrations.customHR.response.isEmpty");
                    break;
                  }
                  status = "success";
                  statusWidth = "";
                  messageType = "JSON";
                  message = "admp.admin.integrations.customHR.test_connection_success";
                  
                  webhookParamVsDataType = WebhookResponseParameterUtil.getResponseParams(authJSON.getLong("webhookId"));
                }
                catch (JSONException e) {
                  statusWidth = "";
                  messageType = "STRING";
                  message = rb.getString("admp.admin.integrations.customHR.response_not_json_format");
                }
                break;
              } 
              else{
                statusWidth = "";
                messageType="STRING";
                message = rb.getString("admp.admin.integrations.customHR.response_not_json_format");
              }
              break;
         }
         testConnResponseObj.put("parsedResponse", parsedResponse);
        }
        else{
          status="error";
          message=(String) resObj.get("RESPONSE_MSG");
          // The request layer returns this resource key itself as the message; it is resolved here
          // instead of being parsed as JSON.
          if(message.equalsIgnoreCase("admp.admin.integrations.customHR.test_connection_failed_state")){
            message=rb.getString("admp.admin.integrations.customHR.test_connection_failed_state");
          }
          else{
            sIMFLogger.log(Level.FINE, "RESPONSE_MSG:\n"+message+"\n\n\n");

            //error response is read as JSON with an "error" or "message" field
            JSONObject messageObj = new JSONObject(message);
            if(messageObj.has("error")){
              // "error" wins over "message" when both are present.
              message = rb.getString("admp.workflow.commitrequest.statmsg.error")+messageObj.getString("error");
              statusWidth = "";
            }
            else if(messageObj.has("message")){
              message = rb.getString("admp.workflow.commitrequest.statmsg.error")+messageObj.getString("message");
              statusWidth = "";
            }
            else{
              message = rb.getString("admp.admin.integrations.customHR.test_connection_failed_state");
            }
          }
        }
      }
      else{
        status="error";
        messageType="STRING";
      }
      // These fields are written only when no exception occurred; the catch leaves just status,
      // statusMessage and statusWidth.
      testConnResponseObj.put("responseStatusCode", responseCode);
      testConnResponseObj.put("responseStatus", resObj.optString("MESSAGE"));
      testConnResponseObj.put("responseMessage", resObj.optString("RESPONSE_MSG"));
      // URL, headers, parameters and body are masked before being returned, so secured macro
      // values are not echoed back.
      testConnResponseObj.put("targetURL", macroParser.maskSecuredMacro(authJSON.getString("endpointUrl")));
      testConnResponseObj.put("requestHeaders", macroParser.maskSecuredMacro(authJSON.getJSONArray("header")));
      testConnResponseObj.put("requestParameters", macroParser.maskSecuredMacro(authJSON.getJSONArray("parameter")));
      testConnResponseObj.put("responseType", messageType);
      testConnResponseObj.put("parsedResponse", parsedResponse);
      // Compares against the raw messageType from authJSON, not the local one that may have been
      // rewritten to STRING.
      testConnResponseObj.put("messageBody", authJSON.getString("messageType").equalsIgnoreCase("x-www-form-urlencoded") ? WebhookHandler.getMessageBodyForXWWWFormUrlEncodedType(macroParser.maskSecuredMacro(authJSON.getString("messageBody"))) : macroParser.maskSecuredMacro(authJSON.getString("messageBody")));
      testConnResponseObj.put("webhookParamVsDataType", webhookParamVsDataType);
    }
    catch(Exception ex){
      sIMFLogger.log(Level.SEVERE, "Exception occured while testing endpoint connection. Error message: "+ex.getMessage());
      message=rb.getString("admp.admin.integrations.customHR.test_connection_failed_state");
      ex.printStackTrace();
    }
    testConnResponseObj.put("status",status);
    // message holds either a resource key or text already resolved through rb, and both forms go
    // through getString again here.
    testConnResponseObj.put("statusMessage",rb.getString(message));
    testConnResponseObj.put("statusWidth",statusWidth);
    return testConnResponseObj;
  }

  /** Replace the macros of the webhook with values from the response of the webhook it depends on,
   * otherwise the macros are replaced with an empty response
   * @param authJSON - details of the webhook
   * @param dependentWebhookObj - webhook that depends on authJSON, empty if there is none
   * @param rb
   * @param macroParser 
   * @return
   */
  public static JSONObject checkAndUpdateWebhookObj(JSONObject authJSON, JSONObject dependentWebhookObj, AdventNetResourceBundle rb, ADMPMacroParser macroParser){
    // Stays empty unless an exception happens before a return, and is then returned as an empty
    // configuration.
    JSONObject obj = new JSONObject();
    try{
      Integer webhookType = (Integer) authJSON.get("webhookType");
      // Type 1 marks a webhook that depends on another endpoint whose response supplies its macro
      // values.
      if (webhookType.equals(1)) {
        Long webhookId = authJSON.getLong("dependentEndpoint");
        JSONObject webhookEndpointJSON = getCustomHCMAuthDetails(webhookId);
        
        //resolve the webhook this one depends on first
        obj = checkAndUpdateWebhookObj(webhookEndpointJSON, authJSON, rb, macroParser);
        // Each dependency hop makes a real request while the configuration is being built.
        JSONObject response = getResponseForCustomConfig(obj,false, macroParser);
        return replaceMacroForwebhook(response, webhookEndpointJSON, authJSON, rb, macroParser);
      }
      else if(!dependentWebhookObj.isEmpty()){
        // With a dependent waiting, this webhook's own macros are filled with an empty response
        // before it is called, and that call's response fills the dependent.
        replaceMacroForwebhook(new JSONObject(), authJSON, authJSON, rb, macroParser);
        JSONObject response = getResponseForCustomConfig(authJSON,false, macroParser);
        // Returns the dependent object, not authJSON, so the caller receives the next webhook in
        // the chain already filled.
        return replaceMacroForwebhook(response, authJSON, dependentWebhookObj, rb, macroParser);
      }
      else{
        return replaceMacroForwebhook(new JSONObject(), authJSON, authJSON, rb, macroParser);
      }
    }
    catch(Exception e){
      e.printStackTrace();
    }
    return obj;
  }

  /**
   * replace the macros in dependentWebhookObj based on response
   * @param response 
   * @param authJSON - contains main webhook details
   * @param dependentWebhookObj - webhook object whose macros are replaced
   * @param rb
   * @param macroParser 
   * @return dependentWebhookObj with the macros replaced, authJSON if it is empty
   */
  public static JSONObject replaceMacroForwebhook(JSONObject response, JSONObject authJSON, JSONObject dependentWebhookObj, AdventNetResourceBundle rb, ADMPMacroParser macroParser){
    try{
      // With no dependent, authJSON is returned unchanged, and no macros are replaced by this
      // method.
      if(dependentWebhookObj.isEmpty()){
        return authJSON;
      }
      // Macros are always resolved against the webhookId of authJSON, while the text comes from
      // dependentWebhookObj.
      String endpointURL = ADMPExternalHCMJSONParser.getMacroReplacedString(dependentWebhookObj.getString("endpointUrl"), authJSON.getLong("webhookId"), new HashMap<>(), true, response, rb, macroParser);
      JSONArray params = ADMPExternalHCMJSONParser.parseAndFillMacro(dependentWebhookObj.getJSONArray("parameter"), authJSON.getLong("webhookId"), new HashMap<>(), true, response, rb,macroParser);
      JSONArray headers = ADMPExternalHCMJSONParser.parseAndFillMacro(dependentWebhookObj.getJSONArray("header"), authJSON.getLong("webhookId"), new HashMap<>(), true, response, rb, macroParser);
      
      //a form-urlencoded messageBody is stored as a JSON array string
      String messageBody = dependentWebhookObj.optString("messageType","").equalsIgnoreCase("X-WWW-FORM-URLENCODED") ? (ADMPExternalHCMJSONParser.parseAndFillMacro(new JSONArray(dependentWebhookObj.getString("messageBody")), authJSON.getLong("webhookId"), new HashMap<>() , true,response, rb, macroParser)).toString() : ADMPExternalHCMJSONParser.getMacroReplacedString(dependentWebhookObj.getString("messageBody"), authJSON.getLong("webhookId"), new HashMap<>() , true,response, rb, macroParser);


      // The dependent object is changed in place and also returned, so callers that keep a
      // reference see the replaced values.
      dependentWebhookObj.put("endpointUrl", endpointURL);
      dependentWebhookObj.put("parameter", params);
      dependentWebhookObj.put("header", headers);
      dependentWebhookObj.put("messageBody", messageBody);
      return dependentWebhookObj;
    }
    catch(Exception e){
      e.printStackTrace();
    }
    // Reached only after an exception, so a partial replacement may already have been written into
    // dependentWebhookObj.
    return authJSON;
  }

}
