/*
 * Resolves audit configuration for a servlet request: it picks the audit entry that matches the
 * request URI and an operation value read from the request, builds that entry's extra parameters
 * from request values or reflective method calls, and selects a status entry by inspecting the
 * response text. Request values are addressed by keys: a plain name reads a request parameter, and
 * a dotted name reads a path inside a JSON-valued parameter. parseOperationValue implements that
 * lookup, and the other readers go through it. All methods are static and share no state beyond
 * the logger.
 */
package com.calvodex.ads.fw.common.technicianaudit.filter;

import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditHandler;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.text.CaseUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestParserUtils
{
    /**
     * Prefix marking an audit message that is to be read from a request attribute, as handled in
     * fetchAuditMessage.
     */
    public static final String FROM_REQ_ATTRIBUTE = "fromReqAttr:";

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


    private static final Logger LOGGER = Logger.getLogger(RequestParserUtils.class.getName());

    /**
     * Returns the first configured entry for the URI whose OPERATION_PARAM_VALUE equals the
     * request's operation value, ignoring case, or null when nothing matches or any step throws.
     */
    public static JSONObject getAuditOperation(final HttpServletRequest request)
    {
        try {
            String uri = request.getRequestURI();
            // The context path is removed so that lookups use the application-relative URI, e.g.
            // "/app/api/x" with context "/app" becomes "/api/x".
            uri = uri.replaceFirst(request.getContextPath(), "");
            final JSONArray operationsForURI = TechnicianAuditHandler.getOperationsForURI(uri);
            if(operationsForURI != null && operationsForURI.length() > 0) {
                // Only the first entry's OPERATION_PARAM_KEY is read, so every entry for one URI
                // is expected to share the same key.
                final String operationKey = operationsForURI.getJSONObject(0).getString("OPERATION_PARAM_KEY");
                final String operationValue = parseOperationValueString(operationKey, request);
                if(operationValue != null) {
                    for (int i = 0; i < operationsForURI.length(); i++) {
                        final JSONObject auditJSON = operationsForURI.getJSONObject(i);
                        if (auditJSON.getString("OPERATION_PARAM_VALUE").equalsIgnoreCase(operationValue)) {
                            return auditJSON;
                        }
                    }
                }
            }
        } catch(final Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred in getAuditOperation()", e);
        }
        return null;
    }

    /**
     * PARAMS may be a single object or an array of objects; an empty JSONObject is returned when
     * it is absent or its type is neither.
     */
    public static JSONObject getAdditionalParams(final JSONObject auditJSON, final HttpServletRequest request)
    {
        final JSONObject additionalParams = new JSONObject();
        try {
            if (auditJSON.has("PARAMS")) {
                Object param = auditJSON.opt("PARAMS");
                Object additionalParamsInstance = null;
                if(param instanceof JSONObject) {
                    final JSONObject paramObj = (JSONObject) param;
                    loadAdditionalParam(additionalParams, paramObj, request, null);
                } else if(param instanceof JSONArray) {
                    final JSONArray paramArray = (JSONArray) param;
                    for(int i=0; i<paramArray.length(); i++) {
                        // The returned handler instance is passed into the next call, so
                        // instance-method params in one array reuse one object.
                        additionalParamsInstance = loadAdditionalParam(additionalParams, paramArray.getJSONObject(i), request, additionalParamsInstance);
                    }
                }
            }
        } catch(final JSONException e) {
            LOGGER.log(Level.SEVERE, "Error occurred in getAdditionalParams()", e);
        }
        return additionalParams;
    }

    /**
     * Computes one param's value and stores it under PARAM_NAME. The value comes either from
     * request keys (REQUEST_PARAM_NAMES) or from a method named in METHOD. Returns the handler
     * instance, possibly newly created, for reuse by the caller. With org.json, putting a null
     * value removes the key, so a param whose value cannot be resolved is left out rather than
     * stored as null.
     */
    public static Object loadAdditionalParam(final JSONObject additionalParams, final JSONObject paramObj, final HttpServletRequest request, Object additionalParamsInstance) throws JSONException {
        final String paramName = paramObj.optString("PARAM_NAME");
        Object paramValue = null;
        if(paramObj.has("REQUEST_PARAM_NAMES")) {
            final String requestParamNames = paramObj.getString("REQUEST_PARAM_NAMES");
            // Several comma-separated keys produce a JSON string, e.g. "details.user_name,status"
            // gives {"UserName":...,"Status":...}.
            if (requestParamNames.contains(CHAR_COMMA)) {
                final JSONObject paramValueJSON = new JSONObject();
                final String[] valueKeys = requestParamNames.split(CHAR_COMMA);
                for (final String key : valueKeys) {
                    paramValueJSON.put(formatKey(key), parseOperationValue(key, request));
                }
                paramValue = paramValueJSON.toString();
            } else {
                paramValue = parseOperationValue(requestParamNames, request);
            }
        } else if (paramObj.has("METHOD")) {
            String method = paramObj.getString("METHOD");
            // METHOD holds a fully qualified class name and method name joined by the last dot,
            // e.g. "a.b.Cls.run" gives class "a.b.Cls" and method "run".
            String className = method.substring(0, method.lastIndexOf(CHAR_DOT));
            String methodName = method.substring(method.lastIndexOf(CHAR_DOT) + 1);
            Object methodArgValue = null;
            if (paramObj.has("METHOD_ARGS")) {
                String methodArgsString = paramObj.getString("METHOD_ARGS");
                if (methodArgsString.contains(CHAR_COMMA)) {
                    String[] methodArgs = methodArgsString.split(CHAR_COMMA);
                    JSONObject methodArgsJSON = new JSONObject();
                    for (int i = 0; i < methodArgs.length; i++) {
                        String methodArg = methodArgs[i];
                        // Dotted args are stored under their last segment, while plain args take
                        // the raw request parameter without the decoding that parseOperationValue
                        // applies.
                        if (methodArg.contains(CHAR_DOT)) {
                            String[] keys = methodArg.split(REGEX_DOT);
                            methodArgsJSON.put(keys[keys.length - 1], parseOperationValue(methodArg, request));
                        } else {
                            methodArgsJSON.put(methodArg, request.getParameter(methodArg));
                        }
                    }
                    methodArgValue = methodArgsJSON;
                } else {
                    // The literal "currentRequest" passes the servlet request object itself as the
                    // argument.
                    if (methodArgsString.equals(STRING_CURRENT_REQUEST)) {
                        methodArgValue = request;
                    } else {
                        methodArgValue = parseOperationValue(methodArgsString, request);
                    }
                }
            }
            try {
                if(paramObj.optBoolean("IS_INSTANCE_METHOD")) {
                    // The class is loaded through WhitelistedReflectionHandler with the instance
                    // handler interface name passed as an argument.
                    final Class<?> additionalParamsClass = (new WhitelistedReflectionHandler()).forName(className, "", "com.calvodex.ads.fw.common.technicianaudit.adapter.InstanceAuditParamValueHandlerInterface");
                    // One handler instance is shared across all params of the same audit entry
                    if(additionalParamsInstance == null) {
                        additionalParamsInstance = additionalParamsClass.newInstance();
                    }
                    paramValue = TechnicianAuditHandler.executeInstanceMethod(additionalParamsClass, additionalParamsInstance, methodName, methodArgValue);
                } else {
                    paramValue = TechnicianAuditHandler.executeStaticMethod(className, methodName, methodArgValue);
                }
            } catch(Exception e) {
                // On failure the error is logged and paramValue stays null, so the param is
                // skipped but the other params are still processed.
                LOGGER.log(Level.SEVERE, "Exception occurred while executing method: " + method + ", methodArgValue: " + methodArgValue, e);
            }
        }
        additionalParams.put(paramName, paramValue);
        return additionalParamsInstance;
    }

    /**
     * Keeps only the last dotted segment, turns underscores into spaces and camel-cases it with
     * the first letter upper-case, e.g. "a.user_name" becomes "UserName".
     */
    private static String formatKey(final String key)
    {
        String formatedKey = key;
        if(key.contains(CHAR_DOT)) {
            final String[] splittedKeys = key.split(REGEX_DOT);
            formatedKey = splittedKeys[splittedKeys.length-1];
        }
        return CaseUtils.toCamelCase(formatedKey.replaceAll(CHAR_UNDERSCORE, CHAR_SPACE), true);
    }

    public static String parseOperationValueString(final String requestParamKey, final HttpServletRequest request)
    {
        final Object object = parseOperationValue(requestParamKey, request);
        return object == null ? null : object.toString();
    }

    /**
     * Returns the request value for a key, or null if the parameter is absent, the JSON path is
     * missing or the JSON is invalid.
     */
    public static Object parseOperationValue(final String requestParamKey, final HttpServletRequest request)
    {
        Object value = null;
        if(requestParamKey.contains(CHAR_DOT)) {
            // Dotted key: first part names a request parameter holding JSON, the rest is the path inside it
            final String[] keys = requestParamKey.split(REGEX_DOT);
            try {
                final String valueObjectString = request.getParameter(keys[0]);
                if(valueObjectString != null) {
                    JSONObject valueJSON = new JSONObject(valueObjectString);
                    // With "data.a.b", parameter "data" is parsed, the loop descends into "a", and
                    // "b" is read from there; any missing intermediate level returns null.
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
            // Plain keys are passed through StringUtil.decodeURIComponent; values read from dotted
            // keys are not.
            value = request.getParameter(requestParamKey) != null ? StringUtil.decodeURIComponent(request.getParameter(requestParamKey)) : null;
        }
        return value;
    }

    /**
     * Scans status entries in order and returns the first match, or null. RESPONSE_KEY "*" matches
     * unconditionally. RESPONSE_VALUE "*" matches any non-empty value found in the response.
     * Otherwise the found value must equal RESPONSE_VALUE exactly.
     */
    public static JSONObject determineStatus(final JSONArray statusArr, final String responseString)
    {
        try {
            if(statusArr != null) {
                for (int i = 0; i < statusArr.length(); i++) {
                    final JSONObject status = statusArr.getJSONObject(i);
                    final String responseKey = status.optString("RESPONSE_KEY");
                    if(CHAR_ASTERISK.equals(responseKey)) {
                        return status;
                    }
                    final String responseValue = status.optString("RESPONSE_VALUE");
                    final String valueFromResponse = getDataFromResponse(responseKey, responseString);
                    if(CHAR_ASTERISK.equals(responseValue) && valueFromResponse != null && !"".equals(valueFromResponse)) {
                        return status;
                    } else if (responseValue.equals(valueFromResponse)) {
                        return status;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in determineStatus()", e);
        }
        return null;
    }

    /**
     * The key "response" returns the whole response text. For other keys the first dotted segment
     * is skipped, e.g. "response.result.code" descends into "result" and reads "code". A key
     * without a dot reads that field at the top level. Returns null on invalid JSON or a missing
     * level.
     */
    public static String getDataFromResponse(final String key, final String responseString)
    {
        try {
            if(STRING_RESPONSE.equals(key)) {
                return responseString;
            }
            final String[] keys = key.split(REGEX_DOT);
            if(responseString != null) {
                JSONObject valueJSON = new JSONObject(responseString);
                for (int i = 1; i < keys.length - 1; i++) {
                    if (!valueJSON.has(keys[i])) {
                        return null;
                    }
                    valueJSON = valueJSON.getJSONObject(keys[i]);
                }
                // optString yields an empty string, not null, when the final field is missing.
                return valueJSON.optString(keys[keys.length - 1]);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in getDataFromResponse()", e);
        }
        return null;
    }

    /**
     * For "fromReqAttr:key" the value is the request attribute "key" cast to String; any other
     * message is returned unchanged.
     */
    public static String fetchAuditMessage(HttpServletRequest request, String auditMessage)
    {
        if(auditMessage.startsWith(FROM_REQ_ATTRIBUTE))
        {
            String attrKey = auditMessage.split(":")[1];
            return (String)request.getAttribute(attrKey);
        }
        return auditMessage;
    }
}
