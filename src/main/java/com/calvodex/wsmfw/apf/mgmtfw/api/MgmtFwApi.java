/*
 * Exposes the management-task endpoints. The first reads a task request from the JSON_DATA
 * parameter, registers it and replies PENDING with the new task id before starting the work. The
 * other two poll a task by TASK_ID: each reads the task's cached state and builds a reply that
 * holds a message or a full or concise payload, depending on the state. Every reply is serialized
 * by Jackson with null fields dropped and passes through writeJSONResponse, which re-parses it
 * with org.json before writing it.
 */
package com.calvodex.wsmfw.apf.mgmtfw.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.MgmtFwProcessManagement;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.MgmtFwTaskResponseGenerator;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MgmtFwApi
{
	private static Logger logger = Logger.getLogger(MgmtFwApi.class.getName());
	/**
	 * Single lazily created instance; the endpoint methods are static and do not use it.
	 */
	private static volatile MgmtFwApi instance;

	public synchronized static MgmtFwApi getInstance()
	{
		if (null == instance)
		{
			synchronized (MgmtFwApi.class)
			{
				if (null == instance)
				{
					instance = new MgmtFwApi();
				}
			}
		}
		return instance;
	}

	/**
	 * Private so the only instance comes from getInstance.
	 */
	private MgmtFwApi()
	{
	}

	public static void initiateManagementTask(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			String jsonStr = request.getParameter("JSON_DATA");
			ObjectMapper mapper = new ObjectMapper();
			// The TypeReference keeps the generic argument, so Jackson binds INPUT_DATA to
			// JSONArray rather than a plain map or list.
			MgmtFwTaskRequest<JSONArray> taskRequest = mapper.readValue(jsonStr, new TypeReference<MgmtFwTaskRequest<JSONArray>>(){});
			// The returned id is the key that the polling endpoints later pass to the cache as a
			// string.
			Long taskId = MgmtFwProcessManagement.createManagementTask(taskRequest);
			MgmtFwTaskResponse taskResponse = new MgmtFwTaskResponse();
			taskResponse.setTaskId(taskId);
			taskResponse.setStatus("PENDING");
			// Drops MESSAGE, RESPONSE_OBJECT and META_DATA, which are null here, so the reply has
			// only TASK_ID and STATUS.
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			writeJSONResponse(response,mapper.writeValueAsString(taskResponse));
			// Runs after the reply is written and its writer closed, so the caller already has the
			// task id even if initiation throws; any such exception is only logged, as is any
			// earlier failure, in which case nothing is written.
			MgmtFwProcessManagement.initiateManagementTask(taskId, taskRequest);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception : ", e);
		}
	}

	public static void getMgmtTaskResponse(HttpServletRequest request, HttpServletResponse response)
	{
		// If TASK_ID is absent or not numeric, Long.valueOf throws NumberFormatException here,
		// before the try block, so it reaches the caller unwrapped.
		Long taskId = Long.valueOf(request.getParameter("TASK_ID"));
		if (taskId == null)
		{
			throw new IllegalArgumentException("Missing task ID Parameter");
		}
		try
		{
			// The cached entry is a serialized map stored under the task id's decimal string; its
			// STATUS value must name a TaskState constant, otherwise valueOf throws and the catch
			// rethrows it wrapped in RuntimeException.
			HashMap<String, Object>  result=(HashMap)CacheUtil.deSerializeObject((String)CacheHandler.get(taskId.toString(),Boolean.valueOf(true)));
			MgmtFwEnums.TaskState status = MgmtFwEnums.TaskState.valueOf((String) result.get("STATUS"));
			MgmtFwTaskResponse<JSONObject> taskResponse = new MgmtFwTaskResponse<>();
			taskResponse.setTaskId(taskId);
			taskResponse.setStatus(status.toString());
			// A PENDING task gets no message or payload. FAILED gets the generated error text,
			// SCHEDULED gets a localized notice, and any other state gets the full payload from
			// constructTaskResponse.
			if (!status.equals(MgmtFwEnums.TaskState.PENDING))
			{
				ADSResourceBundle rb = I18N.getInstance().getBundle();
				String message = "";
				if(status.equals(MgmtFwEnums.TaskState.FAILED))
				{
					message = MgmtFwTaskResponseGenerator.getErrorResponse(taskId);
				}
				else if(status.equals(MgmtFwEnums.TaskState.SCHEDULED))
				{
					message = rb.getString("appfw.mgmtfw.constants.task_added_to_jobs_please_check");
				}
				else {
					taskResponse.setResponseObject(MgmtFwTaskResponseGenerator.constructTaskResponse(taskId));
				}
				// A blank message is left null, so the NON_NULL setting keeps MESSAGE out of the
				// JSON.
				if (!StringUtils.isBlank(message))
				{
					taskResponse.setMessage(message);
				}
			}
			ObjectMapper mapper = new ObjectMapper();
			SimpleModule module = new SimpleModule();
			// Writes the org.json object as its own JSON text, so Jackson does not inspect it as a
			// bean.
			module.addSerializer(JSONObject.class, new JsonSerializer<JSONObject>() {
				@Override
				public void serialize(JSONObject value, JsonGenerator gen, SerializerProvider serializers)throws IOException {
					gen.writeRawValue(value.toString());
				}
			});
			mapper.registerModule(module);
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			writeJSONResponse(response,mapper.writeValueAsString(taskResponse));
		}
		 catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	public static void getConciseMgmtTaskResponse(HttpServletRequest request, HttpServletResponse response)
	{
		Long taskId = Long.valueOf(request.getParameter("TASK_ID"));
		if (taskId == null)
		{
			throw new IllegalArgumentException("Missing task ID Parameter");
		}
		try
		{
			HashMap<String, Object>  result=(HashMap)CacheUtil.deSerializeObject((String)CacheHandler.get(taskId.toString(),Boolean.valueOf(true)));
			MgmtFwEnums.TaskState status = MgmtFwEnums.TaskState.valueOf((String) result.get("STATUS"));
			MgmtFwTaskResponse<JSONArray> taskResponse = new MgmtFwTaskResponse<>();
			taskResponse.setTaskId(taskId);
			taskResponse.setStatus(status.toString());
			if (!status.equals(MgmtFwEnums.TaskState.PENDING))
			{
				ADSResourceBundle rb = I18N.getInstance().getBundle();
				String message = "";
				if(status.equals(MgmtFwEnums.TaskState.FAILED))
				{
					message = MgmtFwTaskResponseGenerator.getErrorResponse(taskId);
				}
				else if(status.equals(MgmtFwEnums.TaskState.SCHEDULED))
				{
					message = rb.getString("appfw.mgmtfw.constants.task_added_to_jobs_please_check");
				}
				else {
					// Copies every request parameter, one value per name as getParameter gives it,
					// so the generator can read options such as paging from the poll request
					// itself.
					java.util.HashMap<String, Object> requestParameterMap = new java.util.HashMap<>();
					java.util.Enumeration<String> parameterNames = request.getParameterNames();
					while (parameterNames.hasMoreElements()) {
						String parameterName = parameterNames.nextElement();
						requestParameterMap.put(parameterName, request.getParameter(parameterName));
					}
					JSONObject responseObj = MgmtFwTaskResponseGenerator.constructConciseTaskResponse(taskId,requestParameterMap);
					// The generator's result holds the payload under RESPONSE_OBJECT, which must
					// be a JSONArray for this cast, and its metadata under META_DATA.
					taskResponse.setResponseObject((JSONArray) responseObj.get("RESPONSE_OBJECT"));
					taskResponse.setMetaData(responseObj.getJSONObject("META_DATA"));
				}
				if (!StringUtils.isBlank(message))
				{
					taskResponse.setMessage(message);
				}
			}
			ObjectMapper mapper = new ObjectMapper();
			SimpleModule module = new SimpleModule();
			// Both org.json types are written raw: the payload is a JSONArray and the metadata a
			// JSONObject.
			module.addSerializer(JSONArray.class, new JsonSerializer<JSONArray>() {
				@Override
				public void serialize(JSONArray value, JsonGenerator gen, SerializerProvider serializers)throws IOException {
					gen.writeRawValue(value.toString());
				}
			});
			module.addSerializer(JSONObject.class, new JsonSerializer<JSONObject>() {
				@Override
				public void serialize(JSONObject value, JsonGenerator gen, SerializerProvider serializers)throws IOException {
					gen.writeRawValue(value.toString());
				}
			});
			mapper.registerModule(module);
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			writeJSONResponse(response,mapper.writeValueAsString(taskResponse));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	/**
	 * It is used to write JSON response.
	 * @param response HttpServletResponse
	 * @param object Response object
	 */
	public static void writeJSONResponse(HttpServletResponse response,Object object)
	{
		try
		{
			// The text must be a JSON object, since org.json's JSONObject constructor throws on an
			// array or on malformed input; such failures, like write errors, are only printed, and
			// the response is left empty.
			JSONObject json = new JSONObject(object.toString());
			com.calvodex.wsmfw.apf.util.StringUtil.stringifyResponseLargeNumerics(json);
			object = (Object) json.toString();
			response.setContentType("application/json");
			java.io.PrintWriter writer = response.getWriter();
			writer.print(object.toString());
			writer.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
