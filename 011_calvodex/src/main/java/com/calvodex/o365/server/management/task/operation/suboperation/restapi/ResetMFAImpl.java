/*
 * Runs the parent REST operation once for each authentication method one user has, and reports a
 * result row per method. executeOperationWithOutValidation fetches the user's methods with
 * getExistingAuthenticationMethods. When there is more than one method, it also reads the
 * preferred method with getDefaultMfaMethod. If a mobile phone method is present and the preferred
 * method is not voiceMobile, setDefaultMfaMethod switches the preference to voiceMobile first.
 * Methods that match the preferred method are held back and processed after all the others. The
 * two static maps turn Microsoft Graph @odata.type values into URL path segments, and those
 * segments into display-name keys.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.restapi;

import com.google.gson.JsonObject;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskStatus.MessageType;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ResetMFAImpl extends RestImpl
{

    static HashMap<String, String> methodVsUrlPath = new HashMap<>();

    /**
     * Keyed by path segment, except for phone methods, which are keyed by segment plus "_" plus
     * phoneType. There is no plain "phoneMethods" key, so a phone method without phoneType shows
     * its raw segment.
     */
    static HashMap<String, String> methodVsDisplayName = new HashMap<>();

    static
    {

        methodVsUrlPath.put("#microsoft.graph.fido2AuthenticationMethod", "fido2Methods");
        methodVsUrlPath.put("#microsoft.graph.hardwareOathAuthenticationMethod", "hardwareOathMethods");
        methodVsUrlPath.put("#microsoft.graph.microsoftAuthenticatorAuthenticationMethod", "microsoftAuthenticatorMethods");
        methodVsUrlPath.put("#microsoft.graph.phoneAuthenticationMethod", "phoneMethods");
        methodVsUrlPath.put("#microsoft.graph.softwareOathAuthenticationMethod", "softwareOathMethods");
        methodVsUrlPath.put("#microsoft.graph.temporaryAccessPassAuthenticationMethod", "temporaryAccessPassMethods");
        methodVsUrlPath.put("#microsoft.graph.windowsHelloForBusinessAuthenticationMethod", "windowsHelloForBusinessMethods");

        methodVsDisplayName.put("fido2Methods", "o365.mgmt.display_name.fido_methods");
        methodVsDisplayName.put("hardwareOathMethods", "o365.mgmt.display_name.hardware_oath_methods");
        methodVsDisplayName.put("microsoftAuthenticatorMethods", "o365.mgmt.display_name.microsoft_authenticator_methods");
        methodVsDisplayName.put("softwareOathMethods", "o365.mgmt.display_name.software_oath_methods");
        methodVsDisplayName.put("temporaryAccessPassMethods", "o365.mgmt.display_name.temporary_access_pass_methods");
        methodVsDisplayName.put("windowsHelloForBusinessMethods", "o365.mgmt.display_name.windows_hello_for_business_methods");

        methodVsDisplayName.put("phoneMethods_mobile", "o365.mgmt.display_name.phone_methods_mobile");
        methodVsDisplayName.put("phoneMethods_alternateMobile", "o365.mgmt.display_name.phone_methods_alternate_mobile");
        methodVsDisplayName.put("phoneMethods_office", "o365.mgmt.display_name.phone_methods_office");
    }

    public ResetMFAImpl(Long executionId, RestAPIRequest restApi, String url)
    {
        super(executionId, restApi, url);
    }

    @Override
    public JSONObject executeOperationWithOutValidation(JSONObject inputObj, JSONObject result)
    {
        Object status = null;
        MessageType statusType = MessageType.ARRAY_OF_OBJECTS;
        JSONArray objects = null;
        String defaultMfaMethod = null;
        List<Parameter> parameters = getParameterList();
        String identity = null;
        for(Parameter parameter : parameters)
        {
            String paramName = parameter.getName();
            // The objects == null test means only the first identity parameter found in the input
            // is used; later identity parameters are ignored.
            if (parameter.isIdentity() && inputObj.has(paramName) && objects == null)
            {
                try
                {
                    identity = inputObj.optString(paramName, null);
                    objects = getExistingAuthenticationMethods(identity, getAccountId());
                    // The preferred method only decides the processing order, so it is not fetched
                    // when the user has zero or one method.
                    if (objects.length() > 1)
                    {
                        defaultMfaMethod = getDefaultMfaMethod(identity, getAccountId());
                    }
                } catch (RestAPIException e)
                {
                    // Any fetch failure ends the operation at once with a STRING failure message,
                    // and no method is processed. The custom message is used when it is not blank.
                    MSRestAPIException me = new MSRestAPIException(e);
                    String errorMessage = StringUtils.isNotBlank(me.getCustomMessage()) ? me.getCustomMessage() : me.getMessage();
                    updateResult(result, errorMessage, TaskStatus.FAILURE, MessageType.STRING.getMessageType());
                    return result;
                }
            }
        }
        // The caller's result object is replaced here, so only entries written below reach the
        // caller.
        result = new JSONObject();
        List<TaskStatus> statusList = new ArrayList<>();
        int size = objects != null ? objects.length() : 0;
        JSONObject defaultAuthMethod = new JSONObject();
        JSONArray defaultAuthMethodArray = new JSONArray();
        if (size > 0)
        {
            // Example: methods [phone mobile, authenticator] with preference "push" meet all four
            // conditions, so the preference becomes voiceMobile. The authenticator is then
            // processed first and the mobile phone last.
            if (objects.length() > 1 && defaultMfaMethod != null && !defaultMfaMethod.equals("voiceMobile") && isMobileMFAConfigured(objects)) {
                try
                {
                    // Any failure here is only logged, and defaultMfaMethod keeps the value
                    // fetched earlier. setDefaultMfaMethod itself swallows non-REST errors, so in
                    // that case this line also continues as if it had succeeded.
                    setDefaultMfaMethod(identity, getAccountId());
                    defaultMfaMethod = "voiceMobile";

                    try
                    {
                        // Pauses one second after the preference change, before any method is
                        // processed.
                        Thread.sleep(1000);
                    }catch(Exception e)
                    {
                        LOGGER.log(Level.INFO, "Exception in thread sleep : " + e.getMessage(), e);
                    }
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.INFO, "Exception in setDefaultMfaMethod : " + e.getMessage(), e);
                }
            }

            for (int i = 0; i < size; i++)
            {
                JSONObject jsonElement = (JSONObject)objects.get(i);
                JSONArray err = new JSONArray();
                String methodName = jsonElement.getString("@odata.type");
                // Types missing from methodVsUrlPath produce no call and no row. If every type is
                // unmapped, status stays null and the final check reports success.
                if (methodVsUrlPath.containsKey(methodName))
                {
                    // When no preference is known (null or empty), nothing is deferred and every
                    // mapped method is processed in fetch order.
                    if (defaultMfaMethod != null && !defaultMfaMethod.isEmpty()) {
                        // A phone method is deferred when its phoneType matches the preference.
                        // "sms" or "voiceMobile" match mobile, "voiceAlternateMobile" matches
                        // alternateMobile, and "voiceOffice" matches office. The empty branches
                        // fall through to immediate processing.
                        if ("phoneMethods".equalsIgnoreCase(methodVsUrlPath.get(methodName))) {
                            if (!(("sms".equalsIgnoreCase(defaultMfaMethod) || "voiceMobile".equalsIgnoreCase(defaultMfaMethod)) && "mobile".equalsIgnoreCase(jsonElement.getString("phoneType")))) {
                                if (!("voiceAlternateMobile".equalsIgnoreCase(defaultMfaMethod) && "alternateMobile".equalsIgnoreCase(jsonElement.getString("phoneType")))) {
                                    if (!("voiceOffice".equalsIgnoreCase(defaultMfaMethod) && "office".equalsIgnoreCase(jsonElement.getString("phoneType")))) {

                                    } else {
                                        defaultAuthMethodArray.put(jsonElement);
                                        continue;
                                    }
                                } else {
                                    defaultAuthMethodArray.put(jsonElement);
                                    continue;
                                }
                            } else {
                                defaultAuthMethodArray.put(jsonElement);
                                continue;
                            }
                        } else if (!(("push".equalsIgnoreCase(defaultMfaMethod) || "oath".equalsIgnoreCase(defaultMfaMethod)) && "microsoftAuthenticatorMethods".equalsIgnoreCase(methodVsUrlPath.get(methodName)))) {

                        } else {
                            defaultAuthMethodArray.put(jsonElement);
                            continue;
                        }
                    }
                    // These two keys are overwritten on the shared inputObj before every parent
                    // call, so each call sees only the current method.
                    inputObj.put("methodname", methodVsUrlPath.get(methodName));
                    inputObj.put("methodid", jsonElement.getString("id"));

                    // The previous result is passed in and replaced. Each call's STATUS_LEVEL is
                    // kept so the overall status can be combined at the end.
                    result = super.executeOperationWithOutValidation(inputObj, result);
                    statusList.add((TaskStatus) result.get("STATUS_LEVEL"));
                    // Example: a phone method with phoneType "mobile" builds
                    // "phoneMethods_mobile", which maps to its display key. A fido2 method stays
                    // "fido2Methods". A key with no entry, such as an unmapped phoneType, is shown
                    // as is.
                    String displayKey = methodVsUrlPath.get(jsonElement.getString("@odata.type"));
                    if(jsonElement.has("phoneType")){
                        displayKey = displayKey  + "_" + jsonElement.getString("phoneType");
                    }
                    err.put(methodVsDisplayName.getOrDefault(displayKey, displayKey));
                    err.put(result.getJSONObject("STATUS").get("MESSAGE"));
                    if(status==null){
                        status = new JSONArray();}
                    ((JSONArray)status).put(err);
                }
            }
        }
        try
        {
            // This second one-second pause runs every time, even when no method was processed,
            // before the deferred methods.
            Thread.sleep(1000);
        }catch(Exception e)
        {
            LOGGER.log(Level.INFO, "Exception in thread sleep : " + e.getMessage(), e);
        }
        // Deferred methods are processed last, in the order they were met. Their rows use the same
        // display-key rules as above.
        if(defaultAuthMethodArray.length() > 0){
            for (int i = 0; i < defaultAuthMethodArray.length(); i++)
            {
                defaultAuthMethod = defaultAuthMethodArray.getJSONObject(i);
                JSONArray err = new JSONArray();
                inputObj.put("methodname", methodVsUrlPath.get(defaultAuthMethod.getString("@odata.type")));
                inputObj.put("methodid", defaultAuthMethod.getString("id"));

                result = super.executeOperationWithOutValidation(inputObj, result);
                statusList.add((TaskStatus) result.get("STATUS_LEVEL"));
                String displayKey = methodVsUrlPath.get(defaultAuthMethod.getString("@odata.type"));
                if(defaultAuthMethod.has("phoneType")){
                    displayKey = displayKey  + "_" + defaultAuthMethod.getString("phoneType");
                }
                err.put(methodVsDisplayName.getOrDefault(displayKey, displayKey));
                err.put(result.getJSONObject("STATUS").get("MESSAGE"));
                if(status==null) {
                    status = new JSONArray();
                }
                ((JSONArray)status).put(err);
            }
        }
        // Both halves reduce to "methods were fetched but no row was written", for example an
        // empty list. That case reports a STRING success.
        if(status==null && size>0 || (objects != null && status == null))
        {
            status = "o365.mgmt.common.success";
            statusType = MessageType.STRING;
            statusList.add(TaskStatus.SUCCESS);
        }
        else if(objects == null){
            status = "o365.rest_api.exception.object_not_found";
            statusType = MessageType.STRING;
            statusList.add(TaskStatus.FAILURE);
        }
        // When rows were written, status is the array of [display name, message] pairs, with the
        // ARRAY_OF_OBJECTS type set at the start.
        updateResult(result, status, TaskStatus.getTaskStatus(statusList), statusType.getMessageType());
        return result;
    }
    /**
     * Returns the value of userPreferredMethodForSecondaryAuthentication. An error response, or a
     * response without that field, throws MSRestAPIException. Any other exception, such as a null
     * identity reaching URLEncoder, is logged and yields null, which means the caller defers
     * nothing.
     */
    public static String getDefaultMfaMethod(String identity, Long accountId) throws MSRestAPIException{
        RestAPIRequest restAPIRequest = null;
        JSONObject response = new JSONObject();
        String result = null;
        try {
            restAPIRequest = RestAPIUtil.getRestAPIRequest("GET_DEFAULT_MFA_METHOD", accountId);
            // The identity is URL-encoded as UTF-8 into the %userprincipalname% placeholder of the
            // configured request path.
            restAPIRequest.updateURLPathByValue("%userprincipalname%", URLEncoder.encode(identity, "UTF-8"));
            RestAPIUtil.makeRestCall(restAPIRequest.getToken(), response, restAPIRequest, accountId);
            if (response.optBoolean("IS_ERROR") || !response.has("userPreferredMethodForSecondaryAuthentication"))
            {
                LOGGER.log(Level.SEVERE,"Management : "+"Exception getting getDefaultMfaMethod ");
                throw new MSRestAPIException(-1, response.optString("ORIGINAL_MESSAGE"), new Exception(response.optString("MESSAGE")));
            }
            result = response.getString("userPreferredMethodForSecondaryAuthentication");
        }catch (MSRestAPIException e){
            throw e;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Management : "+"Exception while getting getDefaultMfaMethod Methods : ", e);
        }
        return result;
    }
    /**
     * An error response or a missing "value" throws. Other exceptions, such as a failed URL
     * encoding, are logged and also thrown, so the caller reports a failure.
     */
    public static JSONArray getExistingAuthenticationMethods(String identity, Long accountId) throws MSRestAPIException{
        RestAPIRequest restAPIRequest = null;
        JSONObject response = new JSONObject();
        JSONArray result = new JSONArray();
        try {
            restAPIRequest = RestAPIUtil.getRestAPIRequest("LIST_AUTH_METHOD", accountId);
            // The identity fills the same %userprincipalname% placeholder as in the other two REST
            // helpers.
            restAPIRequest.updateURLPathByValue("%userprincipalname%", URLEncoder.encode(identity, "UTF-8"));
            RestAPIUtil.makeRestCall(restAPIRequest.getToken(), response, restAPIRequest, accountId);
            if (response.optBoolean("IS_ERROR") || !response.has("value")){
                throw new MSRestAPIException(-1, response.optString("ORIGINAL_MESSAGE"), new Exception(response.optString("ORIGINAL_MESSAGE")));
            }
            result = response.getJSONArray("value");
        }catch (MSRestAPIException e){
            LOGGER.log(Level.SEVERE, "Management : "+"Exception while getting getAuthenticationMethods ", e);
            throw e;
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, "Management : "+"Exception while running Authentication Methods : ", e);
            throw new MSRestAPIException(-1, e.getMessage(), e);
        }
        return result;
    }
    /**
     * Always writes voiceMobile as the preferred method. An error response throws
     * MSRestAPIException. Other exceptions are only logged, so the caller cannot tell them apart
     * from success.
     */
    public static void setDefaultMfaMethod(String identity, Long accountId) throws MSRestAPIException{
        RestAPIRequest restAPIRequest = null;
        JSONObject response = new JSONObject();
        try {
            restAPIRequest = RestAPIUtil.getRestAPIRequest("DEFAULT_MFA_METHOD", accountId);
            restAPIRequest.updateURLPathByValue("%userprincipalname%", URLEncoder.encode(identity, "UTF-8"));
            JsonObject payload = new JsonObject();
            payload.addProperty("userPreferredMethodForSecondaryAuthentication", "voiceMobile");
            restAPIRequest.setPayload(payload);
            RestAPIUtil.makeRestCall(restAPIRequest.getToken(), response, restAPIRequest, accountId);
            if (response.optBoolean("IS_ERROR")){
                throw new MSRestAPIException(-1, response.optString("ORIGINAL_MESSAGE"), new Exception(response.optString("MESSAGE")));
            }
        }catch (MSRestAPIException e){
            LOGGER.log(Level.SEVERE, "Management : "+"Exception while getting setDefaultMfaMethod ", e);
            throw e;
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, "Management : "+"Exception while running setDefaultMfaMethod : ", e);
        }
    }
    /**
     * Returns true as soon as any entry has phoneType "mobile", ignoring case. Entries without
     * phoneType give "" from optString and do not match. If an exception is thrown before a match,
     * it is logged and false is returned.
     */
    public static boolean isMobileMFAConfigured(JSONArray objects)
    {
        boolean isMobileMFAConfigured = false;
        try
        {
            for (int i = 0; i < objects.length(); i++){
                JSONObject json = objects.getJSONObject(i);
                if(json.optString("phoneType").equalsIgnoreCase("mobile")){
                    isMobileMFAConfigured = true;
                    break;
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.INFO, "Exception in ResetMFAImpl.isMobileMFAConfigured() : " + e.getMessage(), e);
        }
        return isMobileMFAConfigured;
    }
}
