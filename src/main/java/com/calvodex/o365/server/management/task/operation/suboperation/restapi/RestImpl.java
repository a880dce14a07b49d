package com.calvodex.o365.server.management.task.operation.suboperation.restapi;

import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A sub-operation done by one Microsoft Graph REST call. The url may hold %name% macros, filled
 * (URL encoded) from the input values of the same name (parameter REST API name or input key);
 * the other parameters with a value go into the JSON payload under their REST API name. Output
 * parameters are copied from the response back into the input.
 */
public class RestImpl extends SubOperationImpl {

	private RestAPIRequest restApi;
	private String url;

	public RestImpl(Long executionId, RestAPIRequest restApi, String url) {
		super(executionId);
		this.restApi = restApi;
		this.url = url;
	}

	public RestAPIRequest getRestApi() {
		return restApi;
	}

	public void setRestApi(RestAPIRequest restApi) {
		this.restApi = restApi;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public JSONObject executeOperation(JSONObject inputObj, JSONObject result) throws Exception {
		validate(inputObj, result);
		return executeOperationWithOutValidation(inputObj, result);
	}

	@Override
	public JSONObject executeOperationWithOutValidation(JSONObject inputObj, JSONObject result) {
		RestAPIRequest request = restApi.clone();
		// An explicit url takes precedence over the request's own url.
		String requestUrl = url != null ? url : request.getUrl();
		// The configured payload is deep-copied, so one object's values are not added to the
		// payload of later calls.
		JsonObject payload = request.getPayload() != null ? request.getPayload().deepCopy() : new JsonObject();

		for (Parameter parameter : getParameterList()) {
			String paramName = parameter.getName();
			String restParamName = parameter.getRestApiParamName();
			// Skipped: ignored parameters, output parameters, and those with no REST name or the
			// name "-".
			if (parameter.isIgnored() || parameter.isForOutput() || restParamName == null || restParamName.isEmpty() || "-".equals(restParamName)) {
				continue;
			}
			Object value = inputObj.opt(paramName);
			// The macro is looked up in lower case, so restParamName "userId" matches "%userid%"
			// in the url.
			String macro = "%" + restParamName.toLowerCase() + "%";
			if (requestUrl.contains(macro)) {
				// With an empty value the macro stays in the url.
				if (!isNull(value)) {
					requestUrl = requestUrl.replace(macro, URLEncoder.encode(value.toString(), java.nio.charset.StandardCharsets.UTF_8));
				}
				// A parameter used in the url never goes into the payload.
				continue;
			}
			if (parameter.isMacroReplacementOnly()) {
				continue;
			}
			if (!isNull(value)) {
				payload.add(restParamName, toJsonElement(value));
			} else if (parameter.isNullable() && inputObj.has(paramName)) {
				payload.add(restParamName, com.google.gson.JsonNull.INSTANCE);
			}
		}
		// Fills any macros still left from input keys of the same name, for values that are not
		// parameters of this sub-operation.
		for (Iterator<String> keys = inputObj.keys(); keys.hasNext(); ) {
			String key = keys.next();
			String macro = "%" + key.toLowerCase() + "%";
			Object value = inputObj.opt(key);
			if (requestUrl.contains(macro) && !isNull(value)) {
				requestUrl = requestUrl.replace(macro, URLEncoder.encode(value.toString(), java.nio.charset.StandardCharsets.UTF_8));
			}
		}
		request.setUrl(requestUrl);
		request.setPayload(payload);
		result.put("API_NAME", request.getName());

		try {
			RestAPIUtil.makeRestCall(request.getToken(), result, request, getAccountId());
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "RestImpl : REST call " + request.getName() + " failed", e);
			updateResult(result, "o365.mgmt.common.failure", TaskStatus.FAILURE, TaskStatus.MessageType.STRING.getMessageType());
			// When the call throws, no output is copied and the result is a generic failure.
			return result;
		}

		boolean isError = result.optBoolean("IS_ERROR");
		if (!isError) {
			for (Parameter parameter : getParameterList()) {
				String restParamName = parameter.getRestApiParamName();
				if (parameter.isForOutput() && restParamName != null && result.has(restParamName)) {
					// The output goes back into inputObj under the parameter name, as well as into
					// the result.
					inputObj.put(parameter.getName(), result.get(restParamName));
					result.put(parameter.getName(), result.get(restParamName));
				}
			}
		}
		// A MESSAGE set by the call takes precedence over the generic success or failure key.
		updateResult(result, result.optString("MESSAGE", isError ? "o365.mgmt.common.failure" : "o365.mgmt.common.success"),
				isError ? TaskStatus.FAILURE : TaskStatus.SUCCESS, TaskStatus.MessageType.STRING.getMessageType());
		return result;
	}

	/** Booleans, numbers, JSON arrays and objects keep their JSON type; other values are strings. */
	private static JsonElement toJsonElement(Object value) {
		if (value instanceof JSONObject || value instanceof JSONArray) {
			return JsonParser.parseString(value.toString());
		}
		if (value instanceof Boolean) {
			return new com.google.gson.JsonPrimitive((Boolean) value);
		}
		if (value instanceof Number) {
			return new com.google.gson.JsonPrimitive((Number) value);
		}
		// Anything else is sent as text; for example, the string "true" stays a string.
		return new com.google.gson.JsonPrimitive(value.toString());
	}

	@Override
	public boolean isNull(Object value) {
		// Blank text counts as no value; for example, "  " is neither sent nor used to fill a
		// macro.
		return value == null || JSONObject.NULL.equals(value) || value.toString().trim().isEmpty();
	}
}
