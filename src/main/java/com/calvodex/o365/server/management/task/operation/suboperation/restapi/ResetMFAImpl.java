/*
 * Removes each registered authentication method of a user by running the parent operation once per
 * method, with the user's default MFA method removed last. The first identity parameter present in
 * the input is used to list the methods, and the default method is read only when more than one
 * method exists. Each method's @odata.type maps to a URL path segment that is passed in inputObj
 * as "methodname", with its id as "methodid". Each result becomes a [display key, message] row,
 * and the per-method status levels are combined into the task status. When the default is an
 * alternate mobile phone, it is first switched to voiceMobile.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.restapi;

import com.google.gson.JsonObject;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResetMFAImpl extends RestImpl
{
	static HashMap<String,String> methodVsUrlPath = new HashMap<>();
	/**
	 * Keys are path segments, with phone entries suffixed by "_" and the phoneType; keys not found
	 * are shown as they are.
	 */
	static HashMap<String, String> methodVsDisplayName = new HashMap<>();
	static {
		methodVsUrlPath.put("#microsoft.graph.fido2AuthenticationMethod", "fido2Methods");
		methodVsUrlPath.put("#microsoft.graph.hardwareOathAuthenticationMethod", "hardwareOathMethods");
		methodVsUrlPath.put("#microsoft.graph.microsoftAuthenticatorAuthenticationMethod","microsoftAuthenticatorMethods");
		methodVsUrlPath.put("#microsoft.graph.phoneAuthenticationMethod","phoneMethods");
		methodVsUrlPath.put("#microsoft.graph.softwareOathAuthenticationMethod","softwareOathMethods");
		methodVsUrlPath.put("#microsoft.graph.temporaryAccessPassAuthenticationMethod","temporaryAccessPassMethods");
		methodVsUrlPath.put("#microsoft.graph.windowsHelloForBusinessAuthenticationMethod","windowsHelloForBusinessMethods");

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

	public ResetMFAImpl(Long taskId, RestAPIRequest restAPIRequest, String taskOperation)
	{
		super(taskId, restAPIRequest, taskOperation);
	}


	@Override
	public JSONObject executeOperationWithOutValidation(JSONObject inputObj, JSONObject result)
	{
		Object status = null;
		TaskStatus.MessageType statusType = TaskStatus.MessageType.ARRAY_OF_OBJECTS;
		JSONArray objects = null;
		String defaultMfaMethod = null;

		List<Parameter> parameters = getParameterList();
		String identity = null;

		for (Parameter parameter : parameters)
		{
			String paramName = parameter.getName();
			if (parameter.isIdentity() && inputObj.has(paramName) && objects == null)
			{
				try
				{
					identity = inputObj.optString(paramName, null);
					objects = getExistingAuthenticationMethods(identity, getAccountId());
					// With a single method there is nothing to order, so defaultMfaMethod stays
					// null and no method is deferred.
					if (objects.length() > 1) {
						defaultMfaMethod = getDefaultMfaMethod(identity, getAccountId());
					}
				}
				catch (MSRestAPIException e)
				{
					updateResult(result, e.getMessage(), TaskStatus.FAILURE, TaskStatus.MessageType.STRING.getMessageType());
					return result;
				}
			}
		}
		// The result passed in is discarded from here on; only the failure paths above return it.
		result = new JSONObject();
		List<TaskStatus> statusList = new ArrayList<>();

		int size = objects != null ? objects.length() : 0;

		JSONObject defaultAuthMethod = null;
		if (size > 0)
		{
			for (int i = 0; i < size; i++)
			{
				JSONObject jsonElement = (JSONObject) objects.get(i);
				JSONArray err = new JSONArray();

				String methodName = jsonElement.getString("@odata.type");

				if (methodVsUrlPath.containsKey(methodName))
				{
					// A method matching the default is held in defaultAuthMethod and skipped here,
					// so it is deleted after all the others; if several match, only the last one
					// is kept.
					if(defaultMfaMethod != null && !defaultMfaMethod.isEmpty()){
						if("phoneMethods".equalsIgnoreCase(methodVsUrlPath.get(methodName))){
							// For example, a default of "sms" with phones of type mobile and
							// office defers the mobile phone and deletes the office phone in this
							// loop.
							if(("sms".equalsIgnoreCase(defaultMfaMethod) || "voiceMobile".equalsIgnoreCase(defaultMfaMethod)) && "mobile".equalsIgnoreCase(jsonElement.getString("phoneType"))){
								defaultAuthMethod = jsonElement;
								continue;

							} else if( "voiceAlternateMobile".equalsIgnoreCase(defaultMfaMethod) && "alternateMobile".equalsIgnoreCase(jsonElement.getString("phoneType"))){
								// An alternate-mobile default is first switched to voiceMobile,
								// so the alternate phone is no longer the default and is deleted in the loop.
								try {
									setDefaultMfaMethod(identity, getAccountId());
									// The local value follows the new default, so a mobile phone
									// that appears later in the list is deferred as well.
									defaultMfaMethod = "voiceMobile";
								} catch (MSRestAPIException e) {
									updateResult(result, e.getMessage(), TaskStatus.FAILURE, TaskStatus.MessageType.STRING.getMessageType());
									return result;
								}

							} else if("voiceOffice".equalsIgnoreCase(defaultMfaMethod) && "office".equalsIgnoreCase(jsonElement.getString("phoneType"))){
								defaultAuthMethod = jsonElement;
								continue;

							}
						} else if( ("push".equalsIgnoreCase(defaultMfaMethod) || "oath".equalsIgnoreCase(defaultMfaMethod)) && "microsoftAuthenticatorMethods".equalsIgnoreCase(methodVsUrlPath.get(methodName))){
							defaultAuthMethod = jsonElement;
							continue;

						}
					}
					// The parent call reads these two keys, which are overwritten for every
					// method.
					inputObj.put("methodname", methodVsUrlPath.get(methodName));
					inputObj.put("methodid", jsonElement.getString("id"));

					result = super.executeOperationWithOutValidation(inputObj, result);
					statusList.add((TaskStatus) result.get("STATUS_LEVEL"));

					// For example, a phone method with phoneType "office" gives
					// "phoneMethods_office", which the display map turns into its label key.
					String displayKey = methodVsUrlPath.get(jsonElement.getString("@odata.type"));
					if (jsonElement.has("phoneType")) {
						displayKey += "_"+ jsonElement.getString("phoneType");
					}
					err.put(methodVsDisplayName.getOrDefault(displayKey, displayKey));
					err.put(result.getJSONObject("STATUS").get("MESSAGE"));
					if (status == null)
					{
						status = new JSONArray();
					}
					((JSONArray) status).put(err);

				}
			}
		}
		// The deferred default method is deleted last, and its row is added after all the others.
		if(defaultAuthMethod != null){
			JSONArray err = new JSONArray();
			inputObj.put("methodname", methodVsUrlPath.get(defaultAuthMethod.getString("@odata.type")));
			inputObj.put("methodid", defaultAuthMethod.getString("id"));

			result = super.executeOperationWithOutValidation(inputObj, result);
			statusList.add((TaskStatus) result.get("STATUS_LEVEL"));

			String displayKey = methodVsUrlPath.get(defaultAuthMethod.getString("@odata.type"));
			if (defaultAuthMethod.has("phoneType")) {
				displayKey += "_"+ defaultAuthMethod.getString("phoneType");
			}
			err.put(methodVsDisplayName.getOrDefault(displayKey, displayKey));
			err.put(result.getJSONObject("STATUS").get("MESSAGE"));
			if (status == null)
			{
				status = new JSONArray();
			}
			((JSONArray) status).put(err);
		}
		// This reduces to objects != null && status == null, which is reached when the list is
		// empty or has no handled @odata.type.
		if (status == null && size > 0 || objects != null && status == null)
		{
			status = "o365.mgmt.common.success";
			statusType = TaskStatus.MessageType.STRING;
			statusList.add(TaskStatus.SUCCESS);
		}
		else if (objects == null)
		{
			status = "o365.rest_api.exception.object_not_found";
			statusType = TaskStatus.MessageType.STRING;
			statusList.add(TaskStatus.FAILURE);
		}

		updateResult(result, status, TaskStatus.getTaskStatus(statusList), statusType.getMessageType());
		return result;
	}

	/**
	 * Reads the user's preferred secondary authentication method, such as "sms", "voiceMobile" or
	 * "push" as compared by the caller.
	 */
	public static String getDefaultMfaMethod(String userPrincipalName, Long accountId) throws MSRestAPIException
	{
		RestAPIRequest restAPIRequest = null;
		JSONObject response = new JSONObject();
		String result = null;
		try
		{
			restAPIRequest = RestAPIUtil.getRestAPIRequest("GET_DEFAULT_MFA_METHOD", accountId);
			restAPIRequest.updateURLPathByValue("%userprincipalname%", URLEncoder.encode(userPrincipalName, "UTF-8"));

			RestAPIUtil.makeRestCall(restAPIRequest.getToken(), response, restAPIRequest, accountId);

			// An error flag or a missing field is turned into an MSRestAPIException, which the
			// catch below rethrows unchanged.
			if (response.optBoolean("IS_ERROR") || !response.has("userPreferredMethodForSecondaryAuthentication"))
			{
				LOGGER.log(Level.SEVERE, "Management : Exception getting getDefaultMfaMethod ");
				throw new MSRestAPIException(-1, response.optString("ORIGINAL_MESSAGE"), new Exception(response.optString("MESSAGE")));
			}

			result = response.getString("userPreferredMethodForSecondaryAuthentication");
		}
		catch (MSRestAPIException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Other failures, such as URL encoding, are only logged, so null is returned and the
			// caller defers no method.
			LOGGER.log(Level.SEVERE, "Management : Exception while getting getDefaultMfaMethod Methods : ", e);
		}
		return result;
	}
	/**
	 * Lists the user's authentication methods. API errors throw; other failures are logged and
	 * also thrown, so the caller reports a failure.
	 */
	public static JSONArray getExistingAuthenticationMethods(String userPrincipalName, Long accountId) throws MSRestAPIException
	{
		RestAPIRequest restAPIRequest = null;
		JSONObject response = new JSONObject();
		JSONArray result = new JSONArray();
		try
		{
			restAPIRequest = RestAPIUtil.getRestAPIRequest("LIST_AUTH_METHOD", accountId);
			restAPIRequest.updateURLPathByValue("%userprincipalname%", URLEncoder.encode(userPrincipalName, "UTF-8"));

			RestAPIUtil.makeRestCall(restAPIRequest.getToken(), response, restAPIRequest, accountId);

			// A reply without "value" is treated as a failure, even when no error flag is set.
			if (response.optBoolean("IS_ERROR") || !response.has("value"))
			{
				throw new MSRestAPIException(-1, response.optString("ORIGINAL_MESSAGE"), new Exception(response.optString("ORIGINAL_MESSAGE")));
			}

			result = response.getJSONArray("value");
		}
		catch (MSRestAPIException e)
		{
			LOGGER.log(Level.SEVERE, "Management : Exception while getting getAuthenticationMethods ", e);
			throw e;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Management : Exception while running Authentication Methods : ", e);
			throw new MSRestAPIException(-1, e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Always sets the preferred method to "voiceMobile"; the caller relies on this to free an
	 * alternate mobile phone for deletion.
	 */
	public static void setDefaultMfaMethod(String userPrincipalName, Long accountId) throws MSRestAPIException
	{
		RestAPIRequest restAPIRequest = null;
		JSONObject response = new JSONObject();
		try
		{
			restAPIRequest = RestAPIUtil.getRestAPIRequest("DEFAULT_MFA_METHOD", accountId);
			restAPIRequest.updateURLPathByValue("%userprincipalname%", URLEncoder.encode(userPrincipalName, "UTF-8"));
			JsonObject payload = new JsonObject();

			payload.addProperty("userPreferredMethodForSecondaryAuthentication", "voiceMobile");
			restAPIRequest.setPayload(payload);
			RestAPIUtil.makeRestCall(restAPIRequest.getToken(), response, restAPIRequest, accountId);

			if (response.optBoolean("IS_ERROR"))
			{
				throw new MSRestAPIException(-1, response.optString("ORIGINAL_MESSAGE"), new Exception(response.optString("MESSAGE")));
			}
		}
		catch (MSRestAPIException e)
		{
			LOGGER.log(Level.SEVERE, "Management : Exception while getting setDefaultMfaMethod ", e);
			throw e;
		}
		catch (Exception e)
		{
			// Non-API failures are logged but not rethrown, so the caller carries on as if the
			// switch succeeded.
			LOGGER.log(Level.SEVERE, "Management : Exception while running setDefaultMfaMethod : ", e);
		}
	}
}
