package com.calvodex.wsmfw.apf.acf.core.parser;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.acf.util.JSONTransformerUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads REST responses of executed actions and hands their results on: as a page in the data
 * storage, to a caller's static method, or as a response structure with the keys REQUEST_ID,
 * IS_SUCCESS, IS_RETRIED, RESULT (or EXCEPTION), DELTA_TOKEN and CODE.
 */
public class APFActionParserUtil {

	private static final Logger LOGGER = Logger.getLogger(APFActionParserUtil.class.getName());

	public static JSONObject constructResponseStructure(Object requestId, boolean isSuccess, boolean isRetried, Object data, String deltaToken, Integer httpStatus, boolean isException) {
		JSONObject response = new JSONObject();
		// A null requestId is written as JSON null, so REQUEST_ID is always present. RESULT or
		// EXCEPTION, DELTA_TOKEN and CODE are left out when their value is null.
		response.put("REQUEST_ID", requestId == null ? JSONObject.NULL : requestId);
		response.put("IS_SUCCESS", isSuccess);
		response.put("IS_RETRIED", isRetried);
		if (data != null) {
			response.put(isException ? "EXCEPTION" : "RESULT", toStorable(data));
		}
		if (deltaToken != null) {
			response.put("DELTA_TOKEN", deltaToken);
		}
		if (httpStatus != null) {
			response.put("CODE", httpStatus);
		}
		return response;
	}

	/** Exceptions are kept as their stack trace text, so the structure can be written as JSON. */
	private static Object toStorable(Object data) {
		if (data instanceof Throwable) {
			StringWriter trace = new StringWriter();
			((Throwable) data).printStackTrace(new PrintWriter(trace));
			return trace.toString();
		}
		// Nested JSONObjects are converted recursively, so a Throwable inside one also becomes
		// text; JSONArray contents are left as they are.
		if (data instanceof JSONObject) {
			JSONObject source = (JSONObject) data;
			JSONObject copy = new JSONObject();
			for (String key : source.keySet()) {
				copy.put(key, toStorable(source.get(key)));
			}
			return copy;
		}
		return data;
	}

	/**
	 * Stores the result as one page of the group's data storage: the page is kept under its own key
	 * and that key is appended to the list "apf-ds-&lt;executableActionGroupId&gt;".
	 */
	public static void storeResultInDS(Object requestId, boolean isSuccess, boolean isRetried, Object data, String deltaToken, Integer httpStatus, String executableActionGroupId) {
		// The EXCEPTION key is used only for a JSONObject holding EXCEPTION_TRACE. A Throwable
		// passed as data still goes under RESULT, as its trace text.
		JSONObject page = constructResponseStructure(requestId, isSuccess, isRetried, data, deltaToken, httpStatus, data instanceof JSONObject && ((JSONObject) data).has("EXCEPTION_TRACE"));
		String bucketName = APFAMCommonUtil.APF_DS_PREFIX + executableActionGroupId;
		// nanoTime keeps pages of the same request apart, e.g. request 17 gives
		// "<bucket>_17_<nanoTime>", and no request id gives "<bucket>_<nanoTime>".
		String pageKey = bucketName + "_" + (requestId != null ? requestId + "_" : "") + System.nanoTime();
		if (APFCacheStorageUtil.put(pageKey, page.toString()) == null) {
			LOGGER.log(Level.SEVERE, "Unable to store the action result page {0}", pageKey);
			return;
		}
		// Reached only when the page was stored, so a failed put never adds its key to the list.
		APFCacheStorageUtil.putList(bucketName, Collections.singletonList(pageKey));
	}

	/** Calls the static method callerMethodName(JSONObject) of callerClassName with the response structure. */
	public static void sendResultToCaller(Object requestId, boolean isSuccess, Object data, String deltaToken, Integer httpStatus, String callerClassName, String callerMethodName) throws Exception {
		if (callerClassName == null || callerMethodName == null) {
			LOGGER.log(Level.INFO, "No caller to send the result of {0} to", requestId);
			return;
		}
		// IS_RETRIED is always false for results sent to a caller.
		JSONObject response = constructResponseStructure(requestId, isSuccess, false, data, deltaToken, httpStatus,
				data instanceof JSONObject && ((JSONObject) data).has("EXCEPTION_TRACE"));
		// Only a public method taking exactly a JSONObject is found. It must be static, since it
		// is invoked with a null target, and its own exceptions arrive wrapped in
		// InvocationTargetException.
		Method method = Class.forName(callerClassName).getMethod(callerMethodName, JSONObject.class);
		method.invoke(null, response);
	}

	private static HttpUtil.HttpResult getHttpResult(APFActionExecutorBean actionExecutorBean) {
		Object response = actionExecutorBean.getActionResponse();
		// Any other response type, or none, is handled like a missing response.
		return response instanceof HttpUtil.HttpResult ? (HttpUtil.HttpResult) response : null;
	}

	/** The HTTP status of the response, 0 when there is none. */
	public static int getResultCode(APFActionExecutorBean actionExecutorBean) {
		HttpUtil.HttpResult result = getHttpResult(actionExecutorBean);
		return result == null ? 0 : result.getStatus();
	}

	/**
	 * True for a 2xx response. In the DB flow a 2xx response whose body is an error object
	 * ("error" or "errors" key) also counts as failed.
	 */
	public static boolean getResultStatus(APFActionExecutorBean actionExecutorBean, boolean isDbFlow) {
		int status = getResultCode(actionExecutorBean);
		// A missing response gives 0 and so fails here; 200 and 299 pass, 300 fails.
		if (status < 200 || status >= 300) {
			return false;
		}
		if (isDbFlow) {
			// Only a JSONObject body is checked, so a 2xx array or text body counts as success.
			Object data = getRESTAPIResponse(actionExecutorBean);
			if (data instanceof JSONObject && (((JSONObject) data).has("error") || ((JSONObject) data).has("errors"))) {
				return false;
			}
		}
		return true;
	}

	/** The response body: JSON when it parses as JSON, else the text; an empty string when there is none. */
	public static Object getRESTAPIResponse(APFActionExecutorBean actionExecutorBean) {
		HttpUtil.HttpResult result = getHttpResult(actionExecutorBean);
		String content = result == null ? null : result.getContent();
		if (content == null) {
			return "";
		}
		String trimmed = content.trim();
		// Only text starting with "{" or "[" after trimming is parsed, and nextValue reads just
		// the first value. When parsing fails, the untrimmed text is returned.
		if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
			try {
				return new JSONTokener(trimmed).nextValue();
			} catch (Exception e) {
				LOGGER.log(Level.FINE, "Response is not JSON", e);
			}
		}
		return content;
	}

	public static JSONObject getRESTAPIResponseHeaders(APFActionExecutorBean actionExecutorBean) {
		HttpUtil.HttpResult result = getHttpResult(actionExecutorBean);
		JSONObject headers = result == null ? null : result.getHeaders();
		return headers == null ? new JSONObject() : headers;
	}

	/**
	 * True when an error retry condition (APFErrorRetryConditions) of the action matches the
	 * response: ERROR_CODE equal to the HTTP status (or one of a comma list) and, when given,
	 * ERROR_STRUCTURE found in the body.
	 */
	public static boolean isErrorRetryNeeded(APFActionExecutorBean actionExecutorBean) {
		try {
			DataObject conditions = getRetryConditions(actionExecutorBean, "APFErrorRetryConditions", "ERROR_CONDITION_ID");
			if (conditions == null) {
				return false;
			}
			// The status is compared as text: ERROR_CODE "429, 503" matches 503 because each item
			// is trimmed, and a missing response compares as "0".
			String status = String.valueOf(getResultCode(actionExecutorBean));
			Object data = getRESTAPIResponse(actionExecutorBean);
			Iterator<Row> rows = conditions.getRows("APFErrorRetryConditions");
			while (rows.hasNext()) {
				Row row = rows.next();
				Object errorCode = row.get("ERROR_CODE");
				String structure = (String) row.get("ERROR_STRUCTURE");
				boolean codeMatches = errorCode == null || listContains(errorCode.toString(), status);
				// ERROR_STRUCTURE is a transform applied to the body; it matches unless the result
				// is JSON null or NOT_FOUND.
				boolean structureMatches = structure == null || isFound(JSONTransformerUtil.transform(structure, data));
				// A null column matches anything, but a row with both columns null is skipped, so
				// an empty condition never retries every error.
				if (codeMatches && structureMatches && (errorCode != null || structure != null)) {
					return true;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to check the error retry conditions", e);
		}
		return false;
	}

	/**
	 * True when an exception retry condition (APFExceptionRetryConditions) of the action matches:
	 * EXCEPTION_TYPE naming the exception's class or a superclass (full or simple name) and, when
	 * given, EXCEPTION_STRUCTURE contained in its message.
	 */
	public static boolean isExceptionRetryNeeded(APFActionExecutorBean actionExecutorBean, Exception exception) {
		try {
			DataObject conditions = getRetryConditions(actionExecutorBean, "APFExceptionRetryConditions", "EXCEPTION_CONDITION_ID");
			if (conditions == null) {
				return false;
			}
			// A null message becomes "null", so a structure contained in "null" matches an
			// exception without a message.
			String message = String.valueOf(exception.getMessage());
			Iterator<Row> rows = conditions.getRows("APFExceptionRetryConditions");
			while (rows.hasNext()) {
				Row row = rows.next();
				String type = (String) row.get("EXCEPTION_TYPE");
				String structure = (String) row.get("EXCEPTION_STRUCTURE");
				boolean typeMatches = type == null || isOfType(exception, type);
				// The match is a case-sensitive substring check.
				boolean structureMatches = structure == null || message.contains(structure);
				if (typeMatches && structureMatches && (type != null || structure != null)) {
					return true;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to check the exception retry conditions", e);
		}
		return false;
	}

	private static DataObject getRetryConditions(APFActionExecutorBean actionExecutorBean, String conditionTable, String conditionColumn) throws Exception {
		// Without a builder bean, an action input or an entity action id, there are no conditions
		// to check.
		APFActionInput actionInput = actionExecutorBean.getActionBuilderBean() == null ? null : actionExecutorBean.getActionBuilderBean().getActionInput();
		if (actionInput == null || actionInput.getAppEntityActionId() == null) {
			return null;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("APFEntityActionRetryMapping"));
		// The inner join keeps only mappings with a row in this condition table, so mappings of
		// the other kind drop out.
		query.addJoin(new Join("APFEntityActionRetryMapping", conditionTable, new String[]{conditionColumn}, new String[]{conditionColumn}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("APFEntityActionRetryMapping", "*"));
		query.addSelectColumn(Column.getColumn(conditionTable, "*"));
		query.setCriteria(new Criteria(Column.getColumn("APFEntityActionRetryMapping", "APP_ENTITY_ACTION_ID"), actionInput.getAppEntityActionId(), QueryConstants.EQUAL));
		DataObject conditions = CommonUtil.getPersistence().get(query);
		// Null when no condition of this kind is mapped, which the callers treat as no retry.
		return conditions.containsTable(conditionTable) ? conditions : null;
	}

	private static boolean listContains(String list, String value) {
		for (String item : list.split(",")) {
			if (item.trim().equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isFound(Object value) {
		return !(JSONObject.NULL.equals(value) || JSONTransformerUtil.NOT_FOUND.equals(value));
	}

	private static boolean isOfType(Throwable exception, String type) {
		// Only superclasses are walked, not interfaces; "IOException" matches a
		// SocketTimeoutException, and "Exception" matches every exception.
		for (Class<?> c = exception.getClass(); c != null; c = c.getSuperclass()) {
			if (c.getName().equals(type) || c.getSimpleName().equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The reference id of the trigger that started the event group (isEvent) or action group, as
	 * recorded when its actions were queued; the group id itself when none was recorded.
	 */
	public static Object getCallbackReferenceId(Long executableGroupId, boolean isEvent) {
		Object refId = CacheHandler.get(APFAMCommonUtil.getRefIdKey(executableGroupId));
		// The group id is the fallback, so the result is null only when the group id is null.
		return refId != null ? refId : executableGroupId;
	}
}
