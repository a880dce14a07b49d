/*
 * Sets a user's phone authentication method through a REST call, creating it or patching the
 * existing one. The identity comes from the input and the phone type from a parameter's default
 * value. Outside user-creation tasks, alreadyHaveAuthMethod looks the method up first. If the user
 * has it, the request is switched to PATCH and the method id from methodIdVsPhoneType is appended
 * to the URL before the inherited execution runs.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.restapi;

import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.calvodex.o365.server.restapi.RestMethod;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public class ModifyAuthenticationMethodImpl extends RestImpl {

    /**
     * Keys are the phoneType values read from the parameters, and values are the ids used in the
     * lookup URL and appended to the PATCH URL. A key that is not here yields null in both places.
     */
    static HashMap<String, String> methodIdVsPhoneType = new HashMap<>();

    static {
        methodIdVsPhoneType.put("mobile", "3179e48a-750b-4051-897c-87b9720928f7");
        methodIdVsPhoneType.put("office", "e37fc753-ff3b-4958-9484-eaa9425c82bc");
        methodIdVsPhoneType.put("alternateMobile", "b6332ec1-7057-4abe-9331-3d72feddfe41");
    }

    public ModifyAuthenticationMethodImpl(Long executionId, RestAPIRequest restApi, String url) {
        super(executionId, restApi, url);
    }

    @Override
    public JSONObject executeOperationWithOutValidation(JSONObject inputObj, JSONObject result) {
        try {
            boolean haveAuthMethod = false;
            List<Parameter> parameters = getParameterList();
            String identity = null;
            String phoneType = null;

            for (Parameter parameter : parameters) {
                String paramName = parameter.getName();

                if (parameter.isIdentity() && inputObj.has(paramName)) {
                    identity = inputObj.optString(paramName, null);
                }
                // The phone type comes from the parameter's default value, not from the input
                // object.
                if ("phoneType".equalsIgnoreCase(parameter.getRestApiParamName())) {
                    phoneType = parameter.getDefaultValueAsString();
                }
            }

            try {
                // For the two user-creation task names the lookup is skipped, so haveAuthMethod
                // stays false and the request keeps its configured type and URL.
                if (!"SINGLE_USER_CREATION".equalsIgnoreCase(getInputProperties().getString("TASK_NAME")) && !"BULK_USER_CREATION_CSV".equalsIgnoreCase(getInputProperties().getString("TASK_NAME"))) {
                    haveAuthMethod = ModifyAuthenticationMethodImpl.alreadyHaveAuthMethod(identity, phoneType, getAccountId());
                }
            } catch (MSRestAPIException e) {
                // An API error from the lookup stops the operation here with a failure result, and
                // no create or patch is attempted.
                updateResult(result, e.getMessage(), TaskStatus.FAILURE, TaskStatus.MessageType.STRING.getMessageType());
                return result;
            }
            // Both the sub-operation's URL and the request's URL get the id. For a configured URL
            // U and phone type "mobile", both become U + "/" + the id stored under "mobile".
            if (haveAuthMethod) {
                this.getRestApi().setType(RestMethod.PATCH);
                super.setUrl(this.getRestApi().getUrl()+"/"+methodIdVsPhoneType.get(phoneType));
                this.getRestApi().setUrl(this.getRestApi().getUrl()+"/"+methodIdVsPhoneType.get(phoneType));
            }
            result = super.executeOperationWithOutValidation(inputObj, result);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in RestImpl -> executeOperation() : ", e);
            updateResult(result, e.getMessage(), TaskStatus.FAILURE, TaskStatus.MessageType.STRING.getMessageType());
        }
        return result;
    }

    /**
     * Returns true only when the GET_PHONE_METHOD response carries an "id" field. API exceptions
     * are rethrown for the caller to report. Any other failure is logged and gives false,
     * including a null identity, which makes URLEncoder.encode throw.
     */
    public static boolean alreadyHaveAuthMethod(String identity, String phoneType, Long accountId) throws MSRestAPIException {
        RestAPIRequest restAPIRequest = null;
        JSONObject response = new JSONObject();
        try {
            restAPIRequest = RestAPIUtil.getRestAPIRequest("GET_PHONE_METHOD", accountId);
            restAPIRequest.updateURLPathByValue("%userprincipalname%", URLEncoder.encode(identity,"UTF-8"));
            restAPIRequest.updateURLPathByValue("%methodid%", methodIdVsPhoneType.get(phoneType));
            RestAPIUtil.makeRestCall(restAPIRequest.getToken(), response, restAPIRequest, accountId);
            if (response.has("id")){
                return true;
            }
        } catch (MSRestAPIException e) {
            throw e;
        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "Management : Exception while getting Authentication Methods : ",e);
        }
        return false;
    }
}
