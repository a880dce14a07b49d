package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.automation.orchestration.WebhookHandler;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HTTPUtil;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPExternalHCMUtil {
  private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

  private static String XML_RESPONSE_TREE_HEAD = "XMLResponse";
  /**
   * Creates one column row for each top-level key of childObj, keyed by app instance and field
   * name. Keys that already have a row are left unchanged, so repeated calls do not add
   * duplicates. A failure on one key is logged and the loop moves on to the next key.
   */
  public static void saveExternalAppColumnDetails(JSONObject childObj, Long appInstanceId, JSONObject webhookParamVsDataType){
    Iterator<String> keys = childObj.keys();

    while(keys.hasNext()){
      String key = keys.next();

      try{
        Criteria criForParamTable = new Criteria(Column.getColumn("ADSMExternalAppColumnDetails", "APP_INSTANCE_ID"), appInstanceId, 0);
        // The trailing true argument marks the field-name match as case-sensitive, so keys that
        // differ only in case each get their own row.
        criForParamTable = criForParamTable.and(new Criteria(Column.getColumn("ADSMExternalAppColumnDetails", "APP_FIELD_NAME"), key, 0, true));
        DataObject dObjParam = (DataObject)CommonUtil.getPersistence().get("ADSMExternalAppColumnDetails", criForParamTable);
  
        if(dObjParam.isEmpty()){
          Row newRow = new Row ("ADSMExternalAppColumnDetails");

          newRow.set("APP_INSTANCE_ID", appInstanceId);
          newRow.set("APP_FIELD_NAME", key);
          newRow.set("DISPLAY_FORMAT", key);

          JSONObject customDetails = new JSONObject();
          // DATA_TYPE 1 is the default, and it is kept for keys without typing info. 2 marks
          // Number and 3 marks Timestamp.
          customDetails.put("DATA_TYPE", "1");
          String path;
          if(webhookParamVsDataType.has(key)){
            path = childObj.getJSONArray(key).getString(0);
            // A path beginning with "/" is treated as an XML path. XML types are looked up under
            // XMLResponse.<key>, for example XMLResponse.empId, while JSON types are looked up
            // under the path itself.
            String responseType = path.startsWith("/") ? "XML" : "JSON";
            String timePath = responseType.equalsIgnoreCase("XML") ? XML_RESPONSE_TREE_HEAD+"."+key : path;
            // Fallback format, used when no time format is configured for this path. It is stored
            // only when the type resolves to Timestamp.
            String timeFormat = "dd/MM/yyyy HH:mm";

            if(webhookParamVsDataType.has(key+"_timeFormat")){
              JSONObject pathVsTimeFormat = webhookParamVsDataType.getJSONObject(key+"_timeFormat");
              if(pathVsTimeFormat.has(timePath)){
                timeFormat = pathVsTimeFormat.getString(timePath);
              }
            }

            JSONObject pathVsDataType = webhookParamVsDataType.getJSONObject(key);
            if(pathVsDataType.has(timePath)) {
              String dataType = pathVsDataType.getString(timePath);

              if (dataType.equalsIgnoreCase("Number")) {
                customDetails.put("DATA_TYPE", "2");
              } else if (dataType.equalsIgnoreCase("Timestamp")) {
                customDetails.put("DATA_TYPE", "3");
                customDetails.put(timePath + "_timeFormat", timeFormat);
              }
            }

          }

          newRow.set("DATA_TYPE", customDetails.get("DATA_TYPE"));
          newRow.set("CUSTOM_DETAILS", customDetails.toString());
          newRow.set("LENGTH", 250);
          newRow.set("ISNULLABLE", true);
          newRow.set("ISPRIMARY", false);

          dObjParam.addRow(newRow);
        }
        // Runs for existing rows too. With nothing added, the persist call has nothing new to
        // write.
        CommonUtil.getPersistence().add(dObjParam);
      }
      catch(Exception e){
        sIMFLogger.log(Level.SEVERE, "Exception occured while saving external app column details for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
        e.printStackTrace();
      }
    }    
  }

  /**
   * Returns -1 when the lookup fails, including when no row matches.
   */
  public static Long getInstanceId(Long appId){
    Long appInstanceId = -1L;
    try{

      Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppDetails", "APP_ID"), appId, 0);
      DataObject dObj =(DataObject) CommonUtil.getPersistence().get("ADSMExternalAppDetails", cri1);

      Row rowForInstance = dObj.getFirstRow("ADSMExternalAppDetails");
      appInstanceId = (Long) rowForInstance.get("APP_INSTANCE_ID");
    }
    catch(Exception e){
      sIMFLogger.log(Level.SEVERE, "Exception occured while getting instance id for the app id: " + appId + ". Error message: " + e.getMessage());
      e.printStackTrace();
    }
    return appInstanceId;
  }
  
  /**
   * JSON bodies are parsed directly. An XML body, or an empty body with a configCsvJSON entry,
   * uses the CSV config instead of the body. Any other input is logged, and an empty object is
   * returned.
   */
  public static JSONObject getChildObject(String res, JSONObject authJSON) {
      JSONObject childObj = new JSONObject();
      try {
          // res must not be null. A null value causes an exception, which is logged and yields an
          // empty object.
          if (res.startsWith("[") || res.startsWith("{")) {
              if (res.startsWith("[")) {
                  final JSONArray response = new JSONArray(res);
                  childObj = ADMPExternalHCMJSONParser.getChildElements(response);
              }
              else {
                  final JSONObject response2 = new JSONObject(res);
                  childObj = ADMPExternalHCMJSONParser.getChildElements(response2);
              }
          }
          else if(res.startsWith("<") || (res.isEmpty() && authJSON.has("configCsvJSON"))) {
            JSONArray configCsvJSON = (JSONArray) authJSON.get("configCsvJSON");
            childObj = ADMPExternalHCMXMLParser.getChildObjFromConfigCSV(configCsvJSON);
          }
          else{
            throw new Exception("INVALID RESPONSE. Response doesn't starts with { or [ or <");
          }
      }
      catch (Exception e) {
        sIMFLogger.log(Level.SEVERE, "Exception occured while getting child object. Error message: " + e.getMessage());
        e.printStackTrace();
      }
      return childObj;
  }    

  /**
   * Sends the configured webhook request with retries and returns the HTTP util response object.
   * When checkAlias is set, a 2xx body is replaced by its alias-edited form.
   */
  public static JSONObject getResponseForCustomConfig(final JSONObject authJSON, final Boolean checkAlias, ADMPMacroParser macroParser) {
    JSONObject responseObject = new JSONObject();
    JSONObject authDetails = null;
    final String endpointUrl = authJSON.getString("endpointUrl");
    final String method = authJSON.getString("method");
    final String messageType = authJSON.getString("messageType");
    String messageBody = authJSON.getString("messageBody");
    // Timeout defaults to 40000 and is parsed from any numeric or string form of timeOut. A
    // non-numeric value throws before the try block.
    Integer timeOut = 40000;
    if (authJSON.has("timeOut")) { timeOut = Integer.parseInt(authJSON.get("timeOut").toString()); }
    if (messageType.equalsIgnoreCase("x-www-form-urlencoded")) { messageBody = WebhookHandler.getMessageBodyForXWWWFormUrlEncodedType(authJSON.getString("messageBody")); }
    final JSONArray parameters = (JSONArray)authJSON.get("parameter");
    final JSONArray headers = (JSONArray)authJSON.get("header");
    Long appInstanceId = -1L;
    Long appid = -1L;
    Map<String, List<String>> responseHeader = null;
    final Long webhookId = authJSON.getLong("webhookId");
    if (authJSON.has("appid")) {
        // appid may arrive as a JSON string or as a number, so both forms are accepted.
        if (authJSON.get("appid") instanceof String) {
            appid = Long.parseLong((String)authJSON.get("appid"));
        }
        else {
            appid = authJSON.getLong("appid");
        }
        appInstanceId = getAppInstanceIdForAppId(appid);
    }
    else {
        appInstanceId = getAppInstanceIdForWebhook(webhookId);
    }
    Boolean processCompleted = false;
    // Resolves the app id back from the instance id when no app id was given, because the client
    // certificate lookup below is keyed by app id.
    if (appid.equals(-1L)) {
        appid = getAppIdForAppInstanceId(appInstanceId);
    }
    try {
        final JSONObject certDetailsObj = getCertDetails(appid);
        JSONObject headerObject = FcJSONUtility.convertJsonArrayToJsonObject(headers, "key", "value");
        final JSONObject parameterObject = FcJSONUtility.convertJsonArrayToJsonObject(parameters, "key", "value");
        // Webhook type 2 skips authentication completely. Prepared authDetails in the request JSON
        // take precedence over the stored details for the instance.
        if (authJSON.getInt("webhookType") != 2) {
            if (authJSON.keySet().contains("authDetails")) { authDetails = (JSONObject)authJSON.get("authDetails"); }
            else { authDetails = ADMPExternalHCMImpl.getAuthDetails(appInstanceId, false); }
            final String authType = authDetails.getString("authType");
            final JSONObject authFields = authDetails.getJSONObject("authFields");
            if (authFields.has("addTo") && authFields.getString("addTo").equalsIgnoreCase("parameter")) {
                final JSONObject parsedObj = ADMPExternalHCMAuthorization.getParsedAuthObject(appInstanceId, authDetails, macroParser, authJSON);
                // Parsed auth values replace only parameters that are already configured. Parsed
                // keys with no matching parameter are dropped.
                for (final String key : parsedObj.keySet()) {
                    if (parameterObject.has(key)) {
                        parameterObject.put(key, (Object)parsedObj.get(key));
                    }
                }
            }
            else if (authFields.has("addTo") && authFields.getString("addTo").equalsIgnoreCase("header")) {
                final JSONObject parsedObj = ADMPExternalHCMAuthorization.getParsedAuthObject(appInstanceId, authDetails, macroParser, authJSON);
                for (final String key : parsedObj.keySet()) {
                    // For awsAuth, every parsed auth key is written into the headers when an
                    // Authorization header is present, even keys that were not configured. For
                    // other auth types, only headers that already exist are overwritten.
                    if (headerObject.has(key) || (authType.equals("awsAuth") && headerObject.has("Authorization"))) {
                        headerObject.put(key, (Object)parsedObj.get(key));
                    }
                }
            }
        }
        Iterator keys = parameterObject.keys();
        while (keys.hasNext()) {
            final String key2 = (String) keys.next();
            // MBP__ keys are removed before any request goes out. The iterator's own remove is
            // used because removing through the JSONObject during iteration would break the
            // iteration.
            if (key2.startsWith("MBP__")) {
                keys.remove();
            }
        }
        int retryCounter = 0;
        Long waitTime = 30000L;
        final boolean isTestAndSave = authJSON.optBoolean("isTestAndSave");
        // Up to three attempts in all. A 2xx reply ends the loop; any other status or any
        // exception counts as one more attempt. When all three fail, the last response object is
        // returned as it stands, with no added error status.
        while (!processCompleted && retryCounter < 3) {
            try {
                // The access token is refreshed only on the second attempt, and only when a
                // webhook id was supplied. A refreshed value is applied only when it goes to the
                // header; a refreshed query parameter is not merged here.
                if (retryCounter == 1 && webhookId > -1L) {
                    final JSONObject updatedObj = checkAndUpdateAccessTokn(appid, appInstanceId);
                    if (!updatedObj.isEmpty() && updatedObj.getString("field").equals("header")) {
                        headerObject.put(updatedObj.getString("key"), updatedObj.getString("value"));
                    }
                }
                // The first attempt and test-and-save calls never wait. Other retries wait 30 s
                // before the second attempt and 60 s before the third, because the wait grows by
                // 30 s after each sleep.
                if (!isTestAndSave && retryCounter > 0) {
                    Thread.sleep(waitTime);
                    waitTime += 30000L;
                }
                responseObject = HTTPUtil.makeRequest(HTTPUtil.getHTTPMethod(method), endpointUrl, headerObject, parameterObject, messageType, messageBody, certDetailsObj, timeOut);
                final int responseCode = (Integer)responseObject.get("STATUS_CODE");
                if (responseCode > 199 && responseCode < 300) {
                    if (checkAlias) {
                        final String responseEdited = ADMPExternalHCMJSONParser.editResponse((String)responseObject.get("RESPONSE_MSG"), authJSON);
                        // Some endpoints report an expired token inside a 200 body. That case is
                        // retried only on the first attempt, and bumping the counter to 1 lets the
                        // token refresh above run on the next pass. A later token_expired body is
                        // accepted as a success.
                        if (responseCode == 200 && responseEdited.contains("token_expired") && retryCounter == 0) {
                            sIMFLogger.log(Level.INFO, "Got authToken Expired in response, So going to update authToken using refresh token and retry. ");
                            ++retryCounter;
                            continue;
                        }
                        responseObject.put("RESPONSE_MSG", (Object)responseEdited);
                    }
                    processCompleted = true;
                    continue;
                }
                else {
                    ++retryCounter;
                }
            }
            catch (Exception e2) {
                ++retryCounter;
                e2.printStackTrace();
            }
        }
    }
    catch (Exception ex) {
        // Failures in setup, before or around the retry loop, come back as status 400 with the
        // exception message.
        ex.printStackTrace();
        responseObject.put("MESSAGE", (Object)ex.getMessage());
        responseObject.put("STATUS_CODE", 400);
    }
    return responseObject;
  }

  public static void checkAndUpdateAwsKey(JSONObject headers, JSONObject authJSON, JSONObject authFields) {
    // RUN_TIME_CONSTRUCTED is a placeholder. It is replaced by a freshly signed key together with
    // its matching X-Amz-Date, and both headers must be sent as a pair.
    if (headers.has("Authorization") && headers.getString("Authorization").equalsIgnoreCase("RUN_TIME_CONSTRUCTED")) {
      JSONObject awsKeyObj = ADMPExternalHCMAuthorization.constructSignedAwsKey(authJSON, authFields);
      headers.put("Authorization", awsKeyObj.getString("key"));
      headers.put("X-Amz-Date", awsKeyObj.getString("amzDate"));
    }
  }

  /**
   * Upserts the certificate paths for the app and then flags the app as mTLS. pfxPath is optional,
   * so an update without it keeps the stored PFX path.
   */
  public static String saveCertPath(JSONObject obj, String appid, String passphrase) {
    String status = "success";
    try {
        Criteria criteria = new Criteria(Column.getColumn("ADSMExternalAppClientCertificateDetails", "APP_ID"), (Object)Long.parseLong(appid), 0);
        DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppClientCertificateDetails", criteria);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("ADSMExternalAppClientCertificateDetails");
            row.set("PASSPHRASE", (Object)passphrase);
            row.set("CERT_PATH", (Object)obj.getString("certFile"));
            row.set("KEY_PATH", (Object)obj.getString("keyFile"));
            if (obj.has("pfxPath")) {
                row.set("PFX_PATH", (Object)obj.getString("pfxPath"));
            }
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        }
        else {
            Row row = new Row("ADSMExternalAppClientCertificateDetails");
            row.set("APP_ID", (Object)Long.parseLong(appid));
            row.set("PASSPHRASE", (Object)passphrase);
            row.set("CERT_PATH", (Object)obj.getString("certFile"));
            row.set("KEY_PATH", (Object)obj.getString("keyFile"));
            if (obj.has("pfxPath")) {
                row.set("PFX_PATH", (Object)obj.getString("pfxPath"));
            }
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        }
        Criteria criteria2 = new Criteria(Column.getColumn("ADSMExternalApps", "APP_ID"), (Object)appid, 0);
        DataObject dataObject2 = CommonUtil.getPersistence().get("ADSMExternalApps", criteria2);
        Row firstRow = dataObject2.getFirstRow("ADSMExternalApps");
        firstRow.set("IS_MTLS", (Object)true);
        dataObject2.updateRow(firstRow);
        CommonUtil.getPersistence().update(dataObject2);
    }
    catch (Exception e) {
        // Any failure, including a non-numeric appid, yields "error" rather than an exception. An
        // earlier certificate write may already have been committed by then.
        status = "error";
        e.printStackTrace();
    }
    return status;
  }

  /**
   * The certificate rows are removed and IS_MTLS is cleared only when the app is flagged mTLS and
   * certificate rows exist. Every other case still returns "success".
   */
  public static String deleteCertDetails(String appid) {
    try {
        Criteria criteria = new Criteria(Column.getColumn("ADSMExternalApps", "APP_ID"), (Object)Long.parseLong(appid), 0);
        DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalApps", criteria);
        if (!dataObject.isEmpty()) {
            Row firstRow = dataObject.getFirstRow("ADSMExternalApps");
            if ((boolean)firstRow.get("IS_MTLS")) {
                Criteria criteria2 = new Criteria(Column.getColumn("ADSMExternalAppClientCertificateDetails", "APP_ID"), (Object)appid, 0);
                DataObject dataObject2 = CommonUtil.getPersistence().get("ADSMExternalAppClientCertificateDetails", criteria2);
                if (!dataObject2.isEmpty()) {
                    DataAccess.delete("ADSMExternalAppClientCertificateDetails", criteria2);
                    firstRow.set("IS_MTLS", (Object)false);
                    dataObject.updateRow(firstRow);
                    CommonUtil.getPersistence().update(dataObject);
                }
            }
        }
        return "success";
    }
    catch (Exception e) {
        e.printStackTrace();
        return "error";
    }

}

  public static JSONObject getCertDetails(final Long appid) {
      return WebhookHandler.getCertDetails(appid);
  }

  public static JSONObject getCustomHCMAuthDetails(Long webhookId) {
    JSONObject obj = new JSONObject();
    try{
      Long appInstanceId = getAppInstanceIdForWebhook(webhookId);
      Long appid = getAppIdForAppInstanceId(appInstanceId);
      obj.put("appid", appid);
      Criteria cri1 = new Criteria(Column.getColumn("adsmwebhooks", "WEBHOOK_ID"), webhookId, 0);

      DataObject webdata = (DataObject)CommonUtil.getPersistence().get("adsmwebhooks", cri1);
      Row webrow = webdata.getFirstRow("adsmwebhooks");

      String endpointUrl = (String)webrow.get("URL");
      obj.put("endpointUrl", (String)webrow.get("URL"));
      obj.put("method", (String)webrow.get("Method"));
      obj.put("messageType", (String)webrow.get("MESSAGE_TYPE"));
      obj.put("messageBody", (String)webrow.get("MESSAGE"));
      obj.put("endpointName", (String)webrow.get("WEBHOOK_NAME"));
      obj.put("timeOut", webrow.getLong("TIME_OUT"));
      obj.put("webhookType", webrow.get("WEBHOOK_TYPE"));
      // Writes -1 when there is no depending webhook, so callers always find a Long.
      if(webrow.get("DEPENDING_WEBHOOK_ID") == null) obj.put("dependentEndpoint", -1L);
      else obj.put("dependentEndpoint", webrow.get("DEPENDING_WEBHOOK_ID"));

      Criteria cri2 = new Criteria(Column.getColumn("adsmwebhookheaderdetails", "WEBHOOK_ID"), webhookId, 0);

      DataObject headData = (DataObject)CommonUtil.getPersistence().get("adsmwebhookheaderdetails", cri2);
      JSONArray headers = new JSONArray();
      if(headData != null){
        Iterator it1 = headData.getRows("adsmwebhookheaderdetails");

        while(it1.hasNext()){
          JSONObject header = new JSONObject();
          Row head = (Row)it1.next();

          header.put("key", (String)head.get("HEADER_KEY"));
          header.put("value", (String)head.get("HEADER_VALUE"));

          headers.put(header);
        }
      }
      obj.put("header", headers);

      Criteria cri3 = new Criteria(Column.getColumn("adsmwebhookparamdetails", "WEBHOOK_ID"), webhookId, 0);

      DataObject paramData = (DataObject)CommonUtil.getPersistence().get("adsmwebhookparamdetails", cri3);
      JSONArray parameters = new JSONArray();
      if(paramData != null){
        Iterator it1 = paramData.getRows("adsmwebhookparamdetails");

        while(it1.hasNext()){
          JSONObject parameter = new JSONObject();
          Row param = (Row)it1.next();

          parameter.put("key", (String)param.get("PARAM_NAME"));
          parameter.put("value", (String)param.get("PARAM_VALUE"));

          parameters.put(parameter);
        }
      }
      Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppResponseAliasDetails", "WEBHOOK_ID"),webhookId,0 );
      DataObject dataObject =  CommonUtil.getPersistence().get("ADSMExternalAppResponseAliasDetails", cri);
      // aliasObj is added only when aliases exist, so callers must check for the key before
      // reading it.
      if(dataObject !=null && dataObject.isEmpty() == false){
        JSONArray aliasArr = new JSONArray();
        Iterator it = dataObject.getRows("ADSMExternalAppResponseAliasDetails");
        while(it.hasNext()){
          JSONObject obj1 = new JSONObject();
          Row r = (Row)it.next();
          obj1.put("path", (String)r.get("ALIAS_PATH"));
          obj1.put("pathWithoutKey", (String)r.get("ALIAS_PATH_WITHOUT_KEY"));
          obj1.put("aliasName", (String)r.get("ALIAS_NAME"));
          aliasArr.put(obj1);
        }
        obj.put("aliasObj", (Object)aliasArr);
      }

      obj.put("parameter", parameters);
      obj.put("webhookId", webhookId);
      // Auth details are attached only for webhook types other than 2, matching the auth skip in
      // getResponseForCustomConfig.
      if(obj.getInt("webhookType") != 2){
        obj.put("authDetails", ADMPExternalHCMImpl.getAuthDetails(appInstanceId,false));
      }
    }
    catch(Exception e){
      sIMFLogger.log(Level.SEVERE, "Exception occured while getting custom hcm authObj for the webhookId: " + webhookId + ". Error message: " + e.getMessage());
      e.printStackTrace();
    }
    return obj;
  }

  public static JSONArray getMatchingAttribDetails(int configId){
    JSONArray matchingAttribArr = new JSONArray();
    Long configid = Long.valueOf(configId);
    try{

      Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppConfMatchingAttrDetails", "CONFIG_ID"), configid, 0);
      DataObject dataObject =  CommonUtil.getPersistence().get("ADSMExternalAppConfMatchingAttrDetails", cri);

      if(dataObject != null && !dataObject.isEmpty()){
        Iterator it = dataObject.getRows("ADSMExternalAppConfMatchingAttrDetails");

        while(it.hasNext()){
          Row row = (Row)it.next();
          JSONObject obj = new JSONObject();
          obj.put("webhookId", (Long)row.get("WEBHOOK_ID"));
          // Runs one extra query per row, and unknown webhooks report type 0.
          obj.put("webhookType", getWebhookType((Long)row.get("WEBHOOK_ID")));
          obj.put("paramId", (Long)row.get("IS_MATCHING_ATTR_ID"));
          obj.put("matchingAttrName", (String)row.get("IS_MATCHING_ATTR_NAME"));
          matchingAttribArr.put(obj);
        }
      }

    }
    catch(Exception e){
      sIMFLogger.log(Level.SEVERE, "Exception occured while getting matching attribute details array for configId: " + configId + ". Error message: " + e.getMessage());
      e.printStackTrace();
    }
    return matchingAttribArr;
  }

  /**
   * Returns 0 when the webhook is missing or the lookup fails.
   */
  public static Integer getWebhookType(Long webhookId){
    Integer type = 0;
    try{
      Criteria cri = new Criteria(Column.getColumn("ADSMWebhooks", "WEBHOOK_ID"), webhookId, 0);
      DataObject dataObject =  CommonUtil.getPersistence().get("ADSMWebhooks", cri);

      if(!dataObject.isEmpty()){
        Row row = dataObject.getFirstRow("ADSMWebhooks");
        type = (Integer)row.get("WEBHOOK_TYPE");
      }
    }
    catch(Exception e){
      e.printStackTrace();
    }

    return type;
  }

}
