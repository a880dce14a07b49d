package com.calvodex.wsmfw.apf.acf.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.wsmfw.apf.common.exception.APFError;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the stored configuration of custom applications back into the JSON form that
 * APFAPIConfigurationAdditionUtil accepts: applications, endpoints, entity actions, authorization
 * and events. Each object also carries the generated id of its row.
 */
public class APFAPIGetConfigurationUtil
{
	public static Long getCategoryId(String categoryName) throws Exception
	{
		// Exact name match. An unknown category throws rather than answering null.
		Row categoryRow = DBUtil.getFirstRow("APFAppCategory", new Criteria(Column.getColumn("APFAppCategory", "CATEGORY_NAME"), categoryName, QueryConstants.EQUAL));
		if (categoryRow == null)
		{
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "Could not find the provided category : " + categoryName);
		}
		return (Long) categoryRow.get("CATEGORY_ID");
	}

	/**
	 * The whole application: metadata, category, capabilities, entities, endpoints, entity actions
	 * grouped by entity name and, when configured, its authorization.
	 */
	public static JSONObject getApplicationData(Long appId) throws Exception
	{
		DataObject appDo = APFAPIConfigurationDOHandler.getApplicationDo(appId);
		if (!appDo.containsTable("APFApplications"))
		{
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "invalid appId provided");
		}
		Row appRow = appDo.getFirstRow("APFApplications");
		JSONObject appData = new JSONObject();
		appData.put("id", appRow.get("APP_ID"));
		appData.put("app_name", appRow.get("APP_NAME"));
		appData.put("description", appRow.get("DESCRIPTION"));

		// The category key is left out when no category row is loaded.
		if (appDo.containsTable("APFAppCategory"))
		{
			appData.put("category", appDo.getFirstRow("APFAppCategory").get("CATEGORY_NAME"));
		}

		JSONArray capabilities = new JSONArray();
		if (appDo.containsTable("APFCapabilities"))
		{
			Iterator<Row> capabilityRows = appDo.getRows("APFCapabilities");
			while (capabilityRows.hasNext())
			{
				capabilities.put(capabilityRows.next().get("CAPABILITY_NAME"));
			}
		}
		// capabilities and entities are always present, possibly empty.
		appData.put("capabilities", capabilities);

		JSONArray entities = new JSONArray();
		JSONObject entityActions = new JSONObject();
		if (appDo.containsTable("APFAppVsEntity"))
		{
			Iterator<Row> appEntityRows = appDo.getRows("APFAppVsEntity");
			while (appEntityRows.hasNext())
			{
				Row appEntityRow = appEntityRows.next();
				// An entity row missing from the DataObject drops that entity from both entities
				// and entity_actions.
				Row entityRow = appDo.getRow("APFEntity", new Criteria(Column.getColumn("APFEntity", "ENTITY_ID"), appEntityRow.get("ENTITY_ID"), QueryConstants.EQUAL));
				if (entityRow == null)
				{
					continue;
				}
				String entityName = (String) entityRow.get("ENTITY_NAME");
				entities.put(entityName);
				// Actions are matched by APP_ENTITY_ID, so only this application's actions of the
				// entity are taken.
				Criteria actionCriteria = new Criteria(Column.getColumn("APFEntityActions", "APP_ENTITY_ID"), appEntityRow.get("APP_ENTITY_ID"), QueryConstants.EQUAL);
				JSONArray actions = buildActions(appDo, actionCriteria);
				// An entity without actions is listed in entities but gets no entity_actions key.
				if (!actions.isEmpty())
				{
					entityActions.put(entityName, new JSONObject().put("actions", actions));
				}
			}
		}
		appData.put("entities", entities);

		// endpoints is always present ([] when none), while entity_actions and authorization are
		// left out when empty.
		if (appDo.containsTable("APFAPIURLs"))
		{
			appData.put("endpoints", getApplicationEndpoints(appDo));
		}
		else
		{
			appData.put("endpoints", new JSONArray());
		}
		if (!entityActions.isEmpty())
		{
			appData.put("entity_actions", entityActions);
		}
		// Checked first because getAppAuthoraizationData throws when there is no authorization.
		if (appDo.containsTable("APFAppVsAuthCredentialType"))
		{
			appData.put("authorization", getAppAuthoraizationData(appDo));
		}
		return appData;
	}

	/**
	 * Every custom application, in the form of getApplicationData.
	 */
	public static JSONArray getBulkCustomAppAPIData() throws Exception
	{
		JSONArray applications = new JSONArray();
		Iterator<Row> propsRows = DBUtil.getRows("APFAppProps", new Criteria(Column.getColumn("APFAppProps", "IS_CUSTOM_APP"), Boolean.TRUE, QueryConstants.EQUAL));
		// A null from getRows is taken as no applications. One application that fails to load
		// aborts the whole list.
		while (propsRows != null && propsRows.hasNext())
		{
			applications.put(getApplicationData((Long) propsRows.next().get("APP_ID")));
		}
		return applications;
	}

	public static JSONArray getAppCapabilities(Long appId) throws Exception
	{
		JSONArray capabilities = new JSONArray();
		DataObject capabilityDo = APFAPIConfigurationDOHandler.getAppCapabilitiesDo(appId);
		if (capabilityDo.containsTable("APFCapabilities"))
		{
			Iterator<Row> capabilityRows = capabilityDo.getRows("APFCapabilities");
			while (capabilityRows.hasNext())
			{
				capabilities.put(capabilityRows.next().get("CAPABILITY_NAME"));
			}
		}
		return capabilities;
	}

	/**
	 * The authorization held in a DataObject from getAppAuthorizationDo or getApplicationDo: auth
	 * type, processor, the OAuth flow and scopes for OAUTH2, and the additional credential fields.
	 * Throws when the application has no authorization.
	 */
	public static JSONObject getAppAuthoraizationData(DataObject authTypeDo) throws Exception
	{
		if (!authTypeDo.containsTable("APFAppVsAuthCredentialType"))
		{
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "No authorization configured for the application");
		}
		// Only the first row is read, so one authorization per application is returned.
		Row appAuthTypeRow = authTypeDo.getFirstRow("APFAppVsAuthCredentialType");
		JSONObject authData = new JSONObject();
		Row authTypeRow = authTypeDo.getRow("ADSAuthCredentialTypes", new Criteria(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_ID"), appAuthTypeRow.get("AUTH_TYPE_ID"), QueryConstants.EQUAL));
		// An unknown auth type gives a null auth_type and skips the OAuth part.
		String authType = authTypeRow != null ? (String) authTypeRow.get("AUTH_TYPE_NAME") : null;
		authData.put("auth_type", authType);
		Row processorRow = authTypeDo.getRow("APFCredentialProcessors", new Criteria(Column.getColumn("APFCredentialProcessors", "PROCESSOR_ID"), appAuthTypeRow.get("PROCESSOR_ID"), QueryConstants.EQUAL));
		if (processorRow != null)
		{
			authData.put("processor_name", processorRow.get("PROCESSOR_NAME"));
		}
		if ("OAUTH2".equals(authType))
		{
			// Read from the database, not from the passed DataObject.
			Row oauthFlowRow = DBUtil.getFirstRow("APFOAuthAppCredentialVsOAuthType", new Criteria(Column.getColumn("APFOAuthAppCredentialVsOAuthType", "APP_AUTH_CREDENTIAL_TYPE_ID"), appAuthTypeRow.get("APP_AUTH_CREDENTIAL_TYPE_ID"), QueryConstants.EQUAL));
			if (oauthFlowRow != null)
			{
				authData.put("oauth_flow", APFAPIConfigurationAdditionUtil.getOauthTypeClientValue(((Number) oauthFlowRow.get("OAUTH_FLOW")).intValue()));
				Object scopes = oauthFlowRow.get("SCOPES");
				if (scopes != null)
				{
					// SCOPES is stored as JSON array text, and text that is not an array makes
					// this throw.
					authData.put("scopes", new JSONArray(scopes.toString()));
				}
			}
		}
		JSONArray additionalFields = new JSONArray();
		if (authTypeDo.containsTable("APFAppVsUIFields"))
		{
			Iterator<Row> appFieldRows = authTypeDo.getRows("APFAppVsUIFields");
			while (appFieldRows.hasNext())
			{
				Row appFieldRow = appFieldRows.next();
				Row fieldRow = authTypeDo.getRow("APFUIFields", new Criteria(Column.getColumn("APFUIFields", "FIELD_ID"), appFieldRow.get("FIELD_ID"), QueryConstants.EQUAL));
				// A field whose APFUIFields row is missing is left out.
				if (fieldRow == null)
				{
					continue;
				}
				JSONObject field = new JSONObject();
				field.put("field_name", fieldRow.get("FIELD_NAME"));
				field.put("display_name", fieldRow.get("FIELD_DISPLAY_NAME"));
				field.put("field_type", APFAPIConfigurationAdditionUtil.getFieldTypeValue(((Number) fieldRow.get("FIELD_TYPE")).intValue()));
				field.put("is_mandatory", fieldRow.get("IS_MANDATORY"));
				// The size comes from the application's mapping row, not the shared field row.
				field.put("field_size", appFieldRow.get("FIELD_SIZE"));
				additionalFields.put(field);
			}
		}
		authData.put("additional_fields", additionalFields);
		return authData;
	}

	/**
	 * The endpoints held in a DataObject from getEndpointsDo or getApplicationDo, with their
	 * parameters and structures.
	 */
	public static JSONArray getApplicationEndpoints(DataObject urlDo) throws Exception
	{
		JSONArray endpoints = new JSONArray();
		if (!urlDo.containsTable("APFAPIURLs"))
		{
			return endpoints;
		}
		Iterator<Row> urlRows = urlDo.getRows("APFAPIURLs");
		while (urlRows.hasNext())
		{
			Row urlRow = urlRows.next();
			Object urlId = urlRow.get("URL_ID");
			JSONObject endpoint = new JSONObject();
			endpoint.put("id", urlId);
			endpoint.put("endpoint_name", urlRow.get("URL_NAME"));
			endpoint.put("method", urlRow.get("METHOD"));
			endpoint.put("base_url", urlRow.get("BASE_URL"));
			endpoint.put("has_payload", urlRow.get("IS_PAYLOAD_NEEDED"));
			endpoint.put("url_path", urlRow.get("URL_PATH"));
			endpoint.put("scopes", urlRow.get("SCOPES"));
			endpoint.put("url_keys", urlRow.get("URL_KEYS"));
			endpoint.put("timeout_duration", urlRow.get("TIMEOUT_DURATION"));

			JSONArray parameters = new JSONArray();
			if (urlDo.containsTable("APFAPIURLParams"))
			{
				// Only the parameters of this URL are taken. Without the params table every
				// endpoint gets an empty list.
				Iterator<Row> paramRows = urlDo.getRows("APFAPIURLParams", new Criteria(Column.getColumn("APFAPIURLParams", "URL_ID"), urlId, QueryConstants.EQUAL));
				while (paramRows.hasNext())
				{
					Row paramRow = paramRows.next();
					JSONObject parameter = new JSONObject();
					parameter.put("param_name", paramRow.get("PARAM_NAME"));
					// An unknown stored code throws and aborts the whole listing.
					parameter.put("param_type", getParamTypeName(((Number) paramRow.get("PARAM_TYPE")).intValue()));
					// param_value is given only when IS_DEFINED is true. Null and false leave it
					// out.
					if (Boolean.TRUE.equals(paramRow.get("IS_DEFINED")))
					{
						parameter.put("param_value", paramRow.get("PARAM_VALUE"));
					}
					parameter.put("data_type", getDataTypeName(((Number) paramRow.get("DATA_TYPE")).intValue()));
					parameters.put(parameter);
				}
			}
			endpoint.put("parameters", parameters);

			// At most one values row per URL is read. Without one, the structures key is left out.
			Row valuesRow = urlDo.containsTable("APFAPIValues") ? urlDo.getRow("APFAPIValues", new Criteria(Column.getColumn("APFAPIValues", "URL_ID"), urlId, QueryConstants.EQUAL)) : null;
			if (valuesRow != null)
			{
				JSONObject structures = new JSONObject();
				structures.put("success_structure", valuesRow.get("SUCCESS_RESPONSE_STRUCTURE"));
				structures.put("failure_structure", valuesRow.get("FAILURE_RESPONSE_STRUCTURE"));
				structures.put("request_structure", valuesRow.get("REQUEST_STRUCTURE"));
				// Pagination appears only when a request token format is stored. token_identifier
				// comes from the response structure column.
				if (valuesRow.get("NEXT_TOKEN_REQUEST_STRUCTURE") != null)
				{
					JSONObject pagination = new JSONObject();
					pagination.put("token_identifier", valuesRow.get("NEXT_TOKEN_RESPONSE_STRUCTURE"));
					pagination.put("token_format", valuesRow.get("NEXT_TOKEN_REQUEST_STRUCTURE"));
					structures.put("pagination", pagination);
				}
				endpoint.put("structures", structures);
			}
			endpoints.put(endpoint);
		}
		return endpoints;
	}

	/**
	 * The entity actions held in a DataObject from getEntityActionDo; with an action id only that
	 * action is returned. Throws when there is none.
	 */
	public static JSONArray getActionData(DataObject actionDo, String entityName, Long actionId) throws Exception
	{
		// A null action id takes every action in the DataObject.
		Criteria actionCriteria = (actionId != null) ? new Criteria(Column.getColumn("APFEntityActions", "APP_ENTITY_ACTION_ID"), actionId, QueryConstants.EQUAL) : null;
		JSONArray actions = actionDo.containsTable("APFEntityActions") ? buildActions(actionDo, actionCriteria) : new JSONArray();
		// Also thrown when an action id is given but not found.
		if (actions.isEmpty())
		{
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "Could not find any actions assocciated with the provided applicationId and entity");
		}
		// entity_name is added only when a name is passed.
		if (entityName != null)
		{
			for (int i = 0; i < actions.length(); i++)
			{
				actions.getJSONObject(i).put("entity_name", entityName);
			}
		}
		return actions;
	}

	public static JSONArray getBulkActionData(Long appId, String entityName) throws Exception
	{
		return getActionData(APFAPIConfigurationDOHandler.getEntityActionDo(null, appId, entityName), entityName, null);
	}

	/**
	 * The APFEntityActions rows of one entity of an application.
	 */
	public static ArrayList<Row> getEntityActionRows(Long appId, String entityName) throws Exception
	{
		DataObject actionDo = APFAPIConfigurationDOHandler.getEntityActionDo(null, appId, entityName);
		ArrayList<Row> actionRows = new ArrayList<>();
		if (actionDo.containsTable("APFEntityActions"))
		{
			Iterator<Row> rows = actionDo.getRows("APFEntityActions");
			while (rows.hasNext())
			{
				actionRows.add(rows.next());
			}
		}
		// An empty result throws, as in getActionData.
		if (actionRows.isEmpty())
		{
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "Could not find any actions assocciated with the provided applicationId and entity");
		}
		return actionRows;
	}

	/**
	 * The events of an application, or the one event with the given id, each with its action
	 * mappings and input params. success_of and failure_of are given as entity action ids, as in a
	 * request. Throws when there is none.
	 */
	public static JSONArray getEventData(Long appId, Long eventId) throws Exception
	{
		// An event id alone decides, and appId is then not used.
		Criteria eventCriteria = (eventId != null)
				? new Criteria(Column.getColumn("APFEvents", "EVENT_ID"), eventId, QueryConstants.EQUAL)
				: new Criteria(Column.getColumn("APFEvents", "APP_ID"), appId, QueryConstants.EQUAL);
		Iterator<Row> eventRows = DBUtil.getRows("APFEvents", eventCriteria);
		JSONArray events = new JSONArray();
		// A null from getRows is taken as no events.
		while (eventRows != null && eventRows.hasNext())
		{
			Row eventRow = eventRows.next();
			Long curEventId = (Long) eventRow.get("EVENT_ID");
			JSONObject event = new JSONObject();
			event.put("event_id", curEventId);
			event.put("event_name", eventRow.get("EVENT_NAME"));

			// This event's mappings, loaded once. putMappedActionId resolves references only among
			// them.
			DataObject mappingDo = DBUtil.getDataObject("APFEventsVsActions", "EVENT_ID", curEventId);
			JSONArray actions = new JSONArray();
			if (mappingDo.containsTable("APFEventsVsActions"))
			{
				Iterator<Row> mappingRows = mappingDo.getRows("APFEventsVsActions");
				while (mappingRows.hasNext())
				{
					Row mappingRow = mappingRows.next();
					JSONObject action = new JSONObject();
					action.put("action_id", mappingRow.get("APP_ENTITY_ACTION_ID"));
					action.put("priority", mappingRow.get("PRIORITY"));
					action.put("delay", mappingRow.get("DELAY_DURATION"));
					action.put("param_criteria", mappingRow.get("PARAMS_CRITERIA"));
					// These columns hold mapping ids, and they are turned into entity action ids.
					// A reference to a mapping outside this event gives no key.
					putMappedActionId(mappingDo, mappingRow.get("SUCCESS_OF_ENTITY_ACTION_ID"), action, "success_of");
					putMappedActionId(mappingDo, mappingRow.get("FAILURE_OF_ENTITY_ACTION_ID"), action, "failure_of");

					JSONArray inputParams = new JSONArray();
					// One query per mapping.
					Iterator<Row> inputParamRows = DBUtil.getRows("APFEventsVsActionInputParams", new Criteria(Column.getColumn("APFEventsVsActionInputParams", "MAPPING_ID"), mappingRow.get("MAPPING_ID"), QueryConstants.EQUAL));
					while (inputParamRows != null && inputParamRows.hasNext())
					{
						Row inputParamRow = inputParamRows.next();
						JSONObject inputParam = new JSONObject();
						inputParam.put("input_param_id", inputParamRow.get("EVENT_INPUT_PARAM_ID"));
						inputParam.put("source_location", inputParamRow.get("SOURCE_LOCATION"));
						inputParam.put("position", inputParamRow.get("PARAM_POSITION"));
						inputParam.put("source_param_name", inputParamRow.get("SOURCE_PARAM_NAME"));
						inputParam.put("destination_param_name", inputParamRow.get("DESTINATION_PARAM_NAME"));
						inputParam.put("destination_location", inputParamRow.get("DESTINATION_LOCATION"));
						inputParams.put(inputParam);
					}
					// input_params is left out when empty, while actions is always present.
					if (!inputParams.isEmpty())
					{
						action.put("input_params", inputParams);
					}
					actions.put(action);
				}
			}
			event.put("actions", actions);
			events.put(event);
		}
		// Also thrown when the application exists but has no events.
		if (events.isEmpty())
		{
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, APFConfigurationConstants.EVENT_NOT_FOUND);
		}
		return events;
	}

	/**
	 * The MAPPING_ID of the given entity action within the event.
	 */
	public static Long getEventActionMappingId(Long actionId, Long eventId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("APFEventsVsActions", "APP_ENTITY_ACTION_ID"), actionId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("APFEventsVsActions", "EVENT_ID"), eventId, QueryConstants.EQUAL));
		// Both the action and the event must match. With several matches the first row is used.
		Row mappingRow = DBUtil.getFirstRow("APFEventsVsActions", criteria);
		if (mappingRow == null)
		{
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "Could not find the action " + actionId + " for the event " + eventId);
		}
		return (Long) mappingRow.get("MAPPING_ID");
	}

	private static void putMappedActionId(DataObject mappingDo, Object mappingId, JSONObject action, String key) throws Exception
	{
		if (mappingId == null)
		{
			return;
		}
		Row referredRow = mappingDo.getRow("APFEventsVsActions", new Criteria(Column.getColumn("APFEventsVsActions", "MAPPING_ID"), mappingId, QueryConstants.EQUAL));
		if (referredRow != null)
		{
			action.put(key, referredRow.get("APP_ENTITY_ACTION_ID"));
		}
	}

	/**
	 * Builds the action objects for the APFEntityActions rows of the DataObject that match the
	 * criteria (all rows for a null criteria).
	 */
	private static JSONArray buildActions(DataObject actionDo, Criteria actionCriteria) throws Exception
	{
		JSONArray actions = new JSONArray();
		if (!actionDo.containsTable("APFEntityActions"))
		{
			return actions;
		}
		// A null criteria takes every row.
		Iterator<Row> actionRows = (actionCriteria != null) ? actionDo.getRows("APFEntityActions", actionCriteria) : actionDo.getRows("APFEntityActions");
		while (actionRows.hasNext())
		{
			Row actionRow = actionRows.next();
			Object entityActionId = actionRow.get("APP_ENTITY_ACTION_ID");
			JSONObject action = new JSONObject();
			action.put("id", entityActionId);

			// Each lookup checks its table first, and a missing table or row leaves that key out.
			Row actionTypeRow = actionDo.containsTable("APFActions") ? actionDo.getRow("APFActions", new Criteria(Column.getColumn("APFActions", "ACTION_ID"), actionRow.get("ACTION_ID"), QueryConstants.EQUAL)) : null;
			if (actionTypeRow != null)
			{
				action.put("action_type", actionTypeRow.get("ACTION_NAME"));
			}
			Row executionRow = actionDo.containsTable("APFActionExecutions") ? actionDo.getRow("APFActionExecutions", new Criteria(Column.getColumn("APFActionExecutions", "ACTION_EXECUTION_ID"), actionRow.get("ACTION_EXECUTION_ID"), QueryConstants.EQUAL)) : null;
			if (executionRow != null)
			{
				action.put("execution_name", executionRow.get("ACTION_EXECUTION_NAME"));
			}
			Criteria byAction = new Criteria(Column.getColumn("APFEntityActionsVsAPIURLs", "APP_ENTITY_ACTION_ID"), entityActionId, QueryConstants.EQUAL);
			// Only one URL mapping per action is read.
			Row urlMappingRow = actionDo.containsTable("APFEntityActionsVsAPIURLs") ? actionDo.getRow("APFEntityActionsVsAPIURLs", byAction) : null;
			if (urlMappingRow != null)
			{
				action.put("endpoint_id", urlMappingRow.get("URL_ID"));
			}
			Row parserRow = actionDo.containsTable("APFActionParserValues") ? actionDo.getRow("APFActionParserValues", new Criteria(Column.getColumn("APFActionParserValues", "APP_ENTITY_ACTION_ID"), entityActionId, QueryConstants.EQUAL)) : null;
			if (parserRow != null)
			{
				JSONObject parserValues = new JSONObject();
				parserValues.put("is_success_check", parserRow.get("CHECK_IS_SUCCESS"));
				parserValues.put("failure_pattern", parserRow.get("PATTERN_TO_CHECK_IS_FAILURE"));
				parserValues.put("is_null_check", parserRow.get("CHECK_IS_NULL"));
				parserValues.put("result_type", parserRow.get("RESULT_TYPE"));
				action.put("parser_values", parserValues);
			}
			JSONArray retries = new JSONArray();
			if (actionDo.containsTable("APFEntityActionRetryMapping"))
			{
				Iterator<Row> retryMappingRows = actionDo.getRows("APFEntityActionRetryMapping", new Criteria(Column.getColumn("APFEntityActionRetryMapping", "APP_ENTITY_ACTION_ID"), entityActionId, QueryConstants.EQUAL));
				while (retryMappingRows.hasNext())
				{
					Row retryMappingRow = retryMappingRows.next();
					JSONObject retry = new JSONObject();
					// One retry object per mapping. Its rule, error and exception parts each
					// appear only when their row is found, so an object can be empty.
					Row ruleRow = actionDo.containsTable("APFRetryRules") ? actionDo.getRow("APFRetryRules", new Criteria(Column.getColumn("APFRetryRules", "RULE_ID"), retryMappingRow.get("RULE_ID"), QueryConstants.EQUAL)) : null;
					if (ruleRow != null)
					{
						retry.put("frequency", ruleRow.get("ATTEMPTS_FREQUENCY"));
						retry.put("attempts", ruleRow.get("TOTAL_ATTEMPTS"));
					}
					Object errorConditionId = retryMappingRow.get("ERROR_CONDITION_ID");
					Row errorRow = (errorConditionId != null && actionDo.containsTable("APFErrorRetryConditions")) ? actionDo.getRow("APFErrorRetryConditions", new Criteria(Column.getColumn("APFErrorRetryConditions", "ERROR_CONDITION_ID"), errorConditionId, QueryConstants.EQUAL)) : null;
					if (errorRow != null)
					{
						retry.put("error_code", errorRow.get("ERROR_CODE"));
						retry.put("error_structure", errorRow.get("ERROR_STRUCTURE"));
					}
					Object exceptionConditionId = retryMappingRow.get("EXCEPTION_CONDITION_ID");
					Row exceptionRow = (exceptionConditionId != null && actionDo.containsTable("APFExceptionRetryConditions")) ? actionDo.getRow("APFExceptionRetryConditions", new Criteria(Column.getColumn("APFExceptionRetryConditions", "EXCEPTION_CONDITION_ID"), exceptionConditionId, QueryConstants.EQUAL)) : null;
					if (exceptionRow != null)
					{
						retry.put("exception_type", exceptionRow.get("EXCEPTION_TYPE"));
						retry.put("exception_structure", exceptionRow.get("EXCEPTION_STRUCTURE"));
					}
					retries.put(retry);
				}
			}
			// retry is left out when there are no mappings.
			if (!retries.isEmpty())
			{
				action.put("retry", retries);
			}
			actions.put(action);
		}
		return actions;
	}

	/**
	 * Inverse of APFAPIConfigurationAdditionUtil.getParamTypeValue.
	 */
	private static String getParamTypeName(int paramType) throws Exception
	{
		// Codes must match APFAPIConfigurationAdditionUtil, e.g. 2000 is queryParam. Any other
		// code throws.
		switch (paramType)
		{
			case 1000:
				return "header";
			case 1500:
				return "authHeader";
			case 2000:
				return "queryParam";
			case 3000:
				return "body";
			default:
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "invalid paramType stored : " + paramType);
		}
	}

	/**
	 * Inverse of APFAPIConfigurationAdditionUtil.getDataTypeValue.
	 */
	private static String getDataTypeName(int dataType) throws Exception
	{
		// Same rule as getParamTypeName: 1 is integer, and an unlisted code throws.
		switch (dataType)
		{
			case 0:
				return "char";
			case 1:
				return "integer";
			case 2:
				return "boolean";
			case 3:
				return "double";
			default:
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "invalid dataType stored : " + dataType);
		}
	}
}
