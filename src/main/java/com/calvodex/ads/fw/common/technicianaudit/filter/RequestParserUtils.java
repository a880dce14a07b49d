/*
 * Reads audit configuration entries, held as JSON, and resolves values from an HTTP request or a
 * response body. getAuditOperation picks the entry for the request URI. getAdditionalParams fills
 * extra fields from request parameters or from a configured static method. determineStatus, with
 * getDataFromResponse, maps a response body to a status entry. Dotted keys address nested JSON:
 * the first segment names a request parameter holding JSON text (for responses it is skipped),
 * middle segments walk nested objects, and the last segment reads a field. The only shared state
 * is the logger.
 */
package com.calvodex.ads.fw.common.technicianaudit.filter;

import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.text.CaseUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestParserUtils {

    public static final String CHAR_DOT = ".";
    public static final String CHAR_COMMA = ",";
    public static final String CHAR_ASTERISK = "*";
    public static final String CHAR_SPACE = " ";
    public static final String CHAR_UNDERSCORE = "_";
    public static final String CHAR_COLON = ":";

    public static final String REGEX_DOT = "[.]";

    public static final String MESSAGE_SUFFIX = "_MESSAGE";

    public static final String STRING_CURRENT_REQUEST = "currentRequest";
    public static final String STRING_RESPONSE = "response";
    public static final String FROM_REQ_ATTRIBUTE = "fromReqAttr:";

    private static final Logger LOGGER = Logger.getLogger(RequestParserUtils.class.getName());
    

    /**
     * Returns null when there are no entries, no entry matches, or anything throws; exceptions are
     * logged, not propagated.
     */
    public static JSONObject getAuditOperation(HttpServletRequest request) {
        try {
            String uri = request.getRequestURI();
            JSONArray operationsForURI = TechnicianAuditHandler.getOperationsForURI(uri);
            if (operationsForURI != null && operationsForURI.length() > 0) {
                // Only the first entry's key is read, and every entry at this URI is compared
                // against the value it yields.
                String operationKey = operationsForURI.getJSONObject(0).getString("OPERATION_PARAM_KEY");
                String operationValue = parseOperationValueString(operationKey, request);
                if (operationValue != null) {
                    for (int i = 0; i < operationsForURI.length(); i++) {
                        JSONObject auditJSON = operationsForURI.getJSONObject(i);
                        // The match ignores case and the first match wins, so a request value
                        // "delete" selects an entry configured as "DELETE".
                        if (auditJSON.getString("OPERATION_PARAM_VALUE").equalsIgnoreCase(operationValue)) {
                            return auditJSON;
                        }
                    }
                }
            }
            return null;
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred in getAuditOperation()", e);
            return null;
        }
    }

    /**
     * Method to generate additionalParams from method or request parameters for logging audit
     *
     * @param auditJSON
     * @param request
     *
     * @return additionalParams
     */
    public static JSONObject getAdditionalParams(JSONObject auditJSON, HttpServletRequest request) {
        JSONObject additionalParams = new JSONObject();

        try {
            // PARAMS may be one object or an array of them; any other type leaves the result
            // empty.
            if (auditJSON.has("PARAMS")) {
                Object param = auditJSON.opt("PARAMS");
                if (param instanceof JSONObject) {
                    JSONObject paramObj = (JSONObject) param;
                    loadAdditionalParam(additionalParams, paramObj, request);
                } else if (param instanceof JSONArray) {
                    JSONArray paramArray = (JSONArray) param;
                    for (int i = 0; i < paramArray.length(); i++) {
                        loadAdditionalParam(additionalParams, paramArray.getJSONObject(i), request);
                    }
                }
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Error occurred in getAdditionalParams()", e);
        }
        return additionalParams;
    }

    public static void loadAdditionalParam(JSONObject additionalParams, JSONObject paramObj, HttpServletRequest request) throws JSONException {

        String paramName = paramObj.optString("PARAM_NAME");
        Object paramValue = null;

        if (paramObj.has("REQUEST_PARAM_NAMES")) {
            String requestParamNames = paramObj.getString("REQUEST_PARAM_NAMES");
            // A comma list is turned into JSON text keyed by formatKey, so "filter.user_name,id"
            // becomes {"UserName":…,"Id":…}, and null values are dropped.
            if (requestParamNames.contains(CHAR_COMMA)) {
                JSONObject paramValueJSON = new JSONObject();
                String[] valueKeys = requestParamNames.split(CHAR_COMMA);
                for (String key: valueKeys) {
                    paramValueJSON.put(formatKey(key), parseOperationValue(key, request));
                }
                paramValue = paramValueJSON.toString();
            } else {
                paramValue = parseOperationValue(requestParamNames, request);
            }

        } else if (paramObj.has("METHOD")) {

            String method = paramObj.getString("METHOD");
            // The METHOD value is split at its last dot into class and method name, so it must
            // contain at least one dot.
            String className = method.substring(0, method.lastIndexOf(CHAR_DOT));
            String methodName = method.substring(method.lastIndexOf(CHAR_DOT) + 1);
            Object methodArgValue = null;

            if (paramObj.has("METHOD_ARGS")) {
                String methodArgsString = paramObj.getString("METHOD_ARGS");
                // Several arguments become one JSONObject keyed by the last segment of each name.
                // The literal "currentRequest" passes the request itself. A single other name is
                // resolved through parseOperationValue. Without METHOD_ARGS the method receives
                // null.
                if (methodArgsString.contains(CHAR_COMMA)) {
                    String[] methodArgs = methodArgsString.split(CHAR_COMMA);
                    JSONObject methodArgsJSON = new JSONObject();
                    for (int i = 0; i < methodArgs.length; i++) {
                        String methodArg = methodArgs[i];
                        if (methodArg.contains(CHAR_DOT)) {
                            String[] keys = methodArg.split(REGEX_DOT);
                            methodArgsJSON.put(keys[keys.length - 1], parseOperationValue(methodArg, request));
                        } else {
                            methodArgsJSON.put(methodArg, request.getParameter(methodArg));
                        }
                    }
                    methodArgValue = methodArgsJSON;
                } else if (methodArgsString.equals(STRING_CURRENT_REQUEST)) {
                    methodArgValue = request;
                } else {
                    methodArgValue = parseOperationValue(methodArgsString, request);
                }
            }

            try {
                paramValue = TechnicianAuditHandler.executeStaticMethod(className, methodName, methodArgValue);
            } catch(Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while executing method: " + method + ", methodArgValue: " + methodArgValue, e);
            }

        }

        // If no value was found, or neither REQUEST_PARAM_NAMES nor METHOD is present, paramValue
        // is null, and org.json's put with a null value removes the key instead of storing it.
        additionalParams.put(paramName, paramValue);
    }

    /**
     * Keeps the last dotted segment and camel-cases it with a capital first letter:
     * "filter.user_name" becomes "user_name", then "user name", then "UserName".
     */
    private static String formatKey(String key) {
        String formatedKey = key;

        if (key.contains(CHAR_DOT)) {
            String[] splittedKeys = key.split(REGEX_DOT);
            formatedKey = splittedKeys[splittedKeys.length - 1];
        }

        return CaseUtils.toCamelCase(formatedKey.replaceAll(CHAR_UNDERSCORE, CHAR_SPACE), true, new char[0]);
    }

    public static String parseOperationValueString(String requestParamKey, HttpServletRequest request) {
        Object object = parseOperationValue(requestParamKey, request);
        return object == null ? null : object.toString();
    }

    /**
     * Method to parse key from respective request parameter
     * to retrieve corresponding operation value
     *
     * @param requestParamKey
     * @param request
     *
     * @return Object
     */
    public static Object parseOperationValue(String requestParamKey, HttpServletRequest request) {
        // Undotted keys return the raw parameter string. For "data.filter.id" with
        // data={"filter":{"id":5}}, it parses the parameter, descends into "filter" and returns 5
        // as a number.
        Object value = null;
        if (requestParamKey.contains(CHAR_DOT)) {
            String[] keys = requestParamKey.split(REGEX_DOT);
            try {
                String valueObjectString = request.getParameter(keys[0]);
                if (valueObjectString != null) {
                    JSONObject valueJSON = new JSONObject(valueObjectString);
                    // Only the middle segments are walked. A missing one returns null, and a
                    // non-object one throws a JSONException that is logged, giving null.
                    for (int i = 1; i < keys.length - 1; i++) {
                        if (!valueJSON.has(keys[i])) {
                            return null;
                        }
                        valueJSON = valueJSON.getJSONObject(keys[i]);
                    }
                    value = valueJSON.opt(keys[keys.length - 1]);
                }
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, "JSONException occurred in parseOperationValue()", e);
            }
        } else {
            value = request.getParameter(requestParamKey);
        }
        return value;
    }

    /**
     * Returns the first status entry whose response key and value match the response
     *
     * @param statusArr
     * @param responseString
     *
     * @return matching status entry, or null if none matches
     */
    public static JSONObject determineStatus(JSONArray statusArr, String responseString){
        // Entries are tried in order. A "*" RESPONSE_KEY matches unconditionally. A "*"
        // RESPONSE_VALUE matches any non-empty extracted value. Otherwise the match is exact and
        // case-sensitive. Because optString yields "", an entry without RESPONSE_VALUE matches
        // when the field is missing or empty.
        try{
            if(statusArr != null){
                for(int i=0; i<statusArr.length(); i++){
                    JSONObject status = statusArr.getJSONObject(i);
                    String responseKey = status.optString("RESPONSE_KEY");
                    if(CHAR_ASTERISK.equals(responseKey)){
                        return status;
                    }
                    String responseValue = status.optString("RESPONSE_VALUE");
                    String valueFromResponse = getDataFromResponse(responseKey, responseString);
                    if(CHAR_ASTERISK.equals(responseValue) && valueFromResponse != null && !("".equals(valueFromResponse))){
                        return status;
                    }
                    if(responseValue.equals(valueFromResponse)){
                        return status;
                    }
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception occurred in determineStatus()", e);
        }
        return null;
    }

    public static String getDataFromResponse(String key, String responseString) {
        try {
            // The key "response" selects the whole body unparsed.
            if (STRING_RESPONSE.equals(key)){
                return responseString;
            }
            String[] keys = key.split(REGEX_DOT);
            if (responseString != null) {
                JSONObject valueJSON = new JSONObject(responseString);
                // Segment 0 is skipped because it stands for the body itself:
                // "response.result.code" on {"result":{"code":"OK"}} yields "OK".
                for (int i = 1; i < keys.length - 1; i++) {
                    if (!valueJSON.has(keys[i])) {
                        return null;
                    }
                    valueJSON = valueJSON.getJSONObject(keys[i]);
                }
                // A missing final field yields "", while a missing middle object yields null; a
                // body that is not JSON is logged and yields null.
                return valueJSON.optString(keys[keys.length - 1]);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in getDataFromResponse()", e);
        }
        return null;
    }

    public static String fetchAuditMessage(HttpServletRequest request, String auditMessage) {
        // "fromReqAttr:errorMsg" returns the request attribute "errorMsg" cast to String; only the
        // text between the first and second colon is used, and any other message is returned
        // unchanged.
        if (auditMessage.startsWith(FROM_REQ_ATTRIBUTE)) {
            String attrKey = auditMessage.split(CHAR_COLON)[1];
            return (String) request.getAttribute(attrKey);
        } else {
            return auditMessage;
        }
    }
}
