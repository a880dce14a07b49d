/*
 * Turns a JSON request for a new custom application into database rows, adding them all to one
 * caller-supplied DataObject. handleAppAddition first sorts the request's keys with
 * parseAppAdditionRequest. It then has addApplication create the application row and its endpoint
 * mapping, props, capability, category and entity rows. After that it adds endpoints, entity
 * actions and authorization, in that order, because entity actions look up the entity and endpoint
 * ids created in the earlier steps. Ids are produced by DataAccess.generateValues and passed along
 * in JSON maps from names to ids. createEvent builds event rows and their ordered action chains,
 * and small switch methods translate between request strings and stored integer codes.
 */
package com.calvodex.wsmfw.apf.acf.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.common.exception.APFError;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no state; everything a call produces goes into the DataObject
 * passed in, and some methods also write generated ids back into the request JSON.
 */
public class APFAPIConfigurationAdditionUtil 
{
	/**
	 * Copies only "entities" and "capabilities" (as arrays) and every unknown key (as a string)
	 * into appMetaData. "endpoints", "entity_actions" and "authorization" just raise a flag, and
	 * "events" raises its flag only when its array is non-empty. For example,
	 * {"app_name":"A","endpoints":[…]} gives appMetaData {"app_name":"A"} and hasEndpoints true.
	 * getJSONArray throws if entities, capabilities or events holds a value that is not an array.
	 */
	public static JSONObject parseAppAdditionRequest(JSONObject applicationData) throws Exception
	{
		JSONObject parsedRequest=new JSONObject();
		JSONObject appSpecificData=new JSONObject();
		boolean hasEndpoints=false;
		boolean hasAuthorization=false;
		boolean hasEntityActionConfigurations=false;
		boolean hasEventConfiguration=false;
		for(String key:applicationData.keySet())
		{
			switch(key)
			{
				case "endpoints":
					hasEndpoints=true;
					break;
				case "entities":
				case "capabilities":
					appSpecificData.put(key, applicationData.getJSONArray(key));
					break;
				case "entity_actions":	
					hasEntityActionConfigurations=true;
					break;
				case "authorization":
					hasAuthorization=true;
					break;
				case "events":
					if(!applicationData.getJSONArray(key).isEmpty())
					{
						hasEventConfiguration=true;						
					}
					break;
				default:
					// String.valueOf stringifies numbers and nested objects alike, so a numeric
					// value such as 5 reaches appMetaData as "5".
					appSpecificData.put(key, String.valueOf(applicationData.get(key)));
					break;
			}
		}
		parsedRequest.put("appMetaData", appSpecificData);
		parsedRequest.put("hasEndpoints", hasEndpoints);
		parsedRequest.put("hasAuthorization", hasAuthorization);
		parsedRequest.put("hasEntityActionConfigurations", hasEntityActionConfigurations);
		parsedRequest.put("hasEventConfiguration", hasEventConfiguration);
		return parsedRequest;
	}
	/**
	 * Writes into applicationDo in a fixed order: application, endpoints, entity actions,
	 * authorization. Entity actions need the entity ids from addApplication and the endpoint ids
	 * from addEndpoints, so those two steps must run first. Returns the same applicationData
	 * object with "id" set to the new APP_ID.
	 */
	public static JSONObject handleAppAddition(DataObject applicationDo,JSONObject applicationData) throws Exception 
	{
		JSONObject parsedRequest=parseAppAdditionRequest(applicationData);
		JSONObject createdEndpoints=new JSONObject();
		JSONObject appAdditionResponse=addApplication(applicationDo,parsedRequest.getJSONObject("appMetaData"));	
		Long appId=appAdditionResponse.getLong("application_id");
		if(parsedRequest.getBoolean("hasEndpoints"))
		{
			// appName is passed as null because the application id is already known, so
			// addEndpoints never looks the application up by name here.
			createdEndpoints = addEndpoints(applicationData.getJSONArray("endpoints"),appId,applicationDo,null);
		}
		if(parsedRequest.optBoolean("hasEntityActionConfigurations"))
		{
			// When the request has no endpoints, createdEndpoints stays empty and each action's
			// endpoint_name is then looked up in the database instead.
			addEntityActionConfiguration(appId,applicationData.getJSONObject("entity_actions"),appAdditionResponse.getJSONObject("createdAppEntities"),createdEndpoints,applicationDo);
		}
		if(parsedRequest.getBoolean("hasAuthorization"))
		{
			addAuthorization(appId,applicationData.getJSONObject("authorization"),applicationDo);
		}
		return applicationData.put("id", appId);
	}

	/**
	 * Validates appData and then builds every row that describes the application itself. The new
	 * APP_ID is used as the foreign key in all of them. Returns appData with two added keys:
	 * application_id, and createdAppEntities, which maps each entity name to its APP_ENTITY_ID.
	 * app_name fills both DISPLAY_NAME and APP_NAME.
	 */
	public static JSONObject addApplication(DataObject appDo, JSONObject appData) throws Exception
	{
		Long appId=0l;
		APFAPIRequestValidator.validateAppData(appData,true);
		Row applicationRow=new Row("APFApplications");
		applicationRow.set("DISPLAY_NAME", appData.get("app_name"));
		applicationRow.set("APP_NAME", appData.get("app_name"));
		applicationRow.set("APP_TYPE", "2");
		applicationRow.set("DESCRIPTION", appData.opt("description"));
		appDo.addRow(applicationRow);
		// Generates APP_ID right away, because every later row in this method needs it.
		DataAccess.generateValues(applicationRow);
		appId=(Long) applicationRow.get("APP_ID");
		Long serviceEndpointId = APFCommonUtil.getServiceEndpointId();
		// When getServiceEndpointId returns -1, no APFApplicationsVsEndpoints row is added.
		if(serviceEndpointId != -1)
		{
			Row appMappingRow=new Row("APFApplicationsVsEndpoints");
			appMappingRow.set("APP_ID", appId);
			appMappingRow.set("ENDPOINT_ID", serviceEndpointId);
			appDo.addRow(appMappingRow);
		}
		
		
		Row appPropsRow=new Row("APFAppProps");
		appPropsRow.set("APP_ID", appId);
		appPropsRow.set("IS_VISIBLE", true);
		appPropsRow.set("EXCLUDE_DOMAIN_NAME_BY_DEF", false);
		appPropsRow.set("IS_CUSTOM_APP", true);
		appPropsRow.set("IS_DELTA_SYNC_SUPPORTED", false);
		appDo.addRow(appPropsRow);

		// getJSONArray throws if "capabilities" is missing, so a request without it fails here
		// unless validateAppData has already rejected it.
		JSONArray capabilities = appData.getJSONArray("capabilities");
		addAppCapabilities(capabilities,appId,appDo);
		
		Long categoryId= APFAPIGetConfigurationUtil.getCategoryId(appData.getString("category"));
		Row appVsCategoryRow=new Row("APFApplicationVsCategory");
		appVsCategoryRow.set("APP_ID", appId);
		appVsCategoryRow.set("CATEGORY_ID", categoryId);
		appDo.addRow(appVsCategoryRow);
		
		appData.put("application_id",appId);
		// This name-to-id map is what handleAppAddition later passes to
		// addEntityActionConfiguration.
		appData.put("createdAppEntities",addAppEntities(appId,appData.getJSONArray("entities"),appDo));// adding entities to application		
		return appData;
	}
	
	/**
	 * Looks up all capability names with one IN query and requires exactly one row per array
	 * element. If the same name appears twice, the query finds one row against an array length of
	 * two, so the method throws. Priorities are assigned from 1000 upward in the order the
	 * DataObject returns the rows, so three capabilities get 1000, 1001 and 1002.
	 */
	public static void addAppCapabilities(JSONArray capabilities,Long appId,DataObject appDo) throws Exception
	{
		DataObject capabilityDo= DBUtil.getDataObject("APFCapabilities", "CAPABILITY_NAME", JSONUtil.toArray(capabilities), QueryConstants.IN);
		// containsTable is false when nothing matched, which sends the request to the same error
		// as a partial match.
		if(capabilityDo.containsTable("APFCapabilities") && capabilityDo.size("APFCapabilities")==capabilities.length())
		{
			int priority=1000;
			Iterator<Row> capabilityIterator=capabilityDo.getRows("APFCapabilities");
			while(capabilityIterator.hasNext())
			{
				Row capabilityRow=capabilityIterator.next();
				Row appVsCapabilityRow=new Row("APFAppVsCapability");
				appVsCapabilityRow.set("CAPABILITY_ID", capabilityRow.get("CAPABILITY_ID"));
				appVsCapabilityRow.set("APP_ID", appId);
				appVsCapabilityRow.set("PRIORITY", priority++);	
				appDo.addRow(appVsCapabilityRow);
			}
		}else
		{
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"Could not find the provided capabilities");
		}
	}

	/**
	 * Adds each endpoint in array order and merges the single-entry name-to-URL_ID maps into one.
	 * When appId is null it is resolved from appName on the first iteration and then reused. An
	 * empty array returns an empty object and does no lookup.
	 */
	public static JSONObject addEndpoints(JSONArray endpoints,Long appId,DataObject appDo,String appName) throws Exception
	{
		JSONObject createdEndpoints=new JSONObject();
		for(int i=0;i<endpoints.length();i++)
		{
			JSONObject endpointDetails=endpoints.getJSONObject(i);
			if(appId==null)
			{
				appId=APFAppHandler.getAppId(appName);
			}
			JSONUtil.mergeJSONObject(createdEndpoints,addEndpoint(endpointDetails,appId,appDo));
		}
		return createdEndpoints;			
	}
	
	/**
	 * Validates the endpoint, creates its APFAPIURLs row and writes the generated URL_ID back into
	 * endpointDetails as "id". It then adds the endpoint's parameters and, if given, its
	 * structures. "parameters" is read with getJSONArray, so it must be present even when it is
	 * empty. Returns {endpoint_name: URL_ID}.
	 */
	public static JSONObject addEndpoint(JSONObject endpointDetails,Long appId, DataObject appDo) throws Exception
	{
		JSONObject createdEndpoint=new JSONObject();		
		APFAPIRequestValidator.validateEndpointData(endpointDetails,appId);
		Row urlRow=new Row("APFAPIURLs");
		urlRow.set("APP_ID", appId);
		urlRow.set("URL_NAME", endpointDetails.getString("endpoint_name"));
		urlRow.set("METHOD", endpointDetails.getString("method"));
		urlRow.set("BASE_URL", endpointDetails.getString("base_url"));
		urlRow.set("IS_PAYLOAD_NEEDED", endpointDetails.getBoolean("has_payload"));
		urlRow.set("URL_PATH", endpointDetails.opt("url_path"));
		urlRow.set("SCOPES", endpointDetails.opt("scopes"));
		urlRow.set("URL_KEYS", endpointDetails.opt("url_keys"));
		urlRow.set("TIMEOUT_DURATION", endpointDetails.opt("timeout_duration"));
		// URL_ID must be generated before the parameter and structure rows are built, because they
		// reference it.
		DataAccess.generateValues(urlRow);
		appDo.addRow(urlRow);
		Long urlId= (Long) urlRow.get("URL_ID");
		endpointDetails.put("id", urlId);
		createdEndpoint.put(endpointDetails.getString("endpoint_name"), urlId);
		JSONArray params=endpointDetails.getJSONArray("parameters");
		addParams(urlId,params,appDo);
		if(endpointDetails.has("structures")) 
		{
			JSONObject structures=endpointDetails.getJSONObject("structures");
			addEndpointStructure(urlId,structures,appDo);
		}
		return createdEndpoint;
	}

	/**
	 * Stores the response, request and pagination structures for one URL in a single APFAPIValues
	 * row. When "pagination" is present it must contain "token_format". Otherwise the method
	 * throws before the row is added, so the URL is left with no APFAPIValues row.
	 */
	public static void addEndpointStructure(Long urlId, JSONObject structures,DataObject appDo) throws Exception 
	{	
		Row apiValuesRow=new Row("APFAPIValues");
		apiValuesRow.set("URL_ID", urlId);
		apiValuesRow.set("SUCCESS_RESPONSE_STRUCTURE", structures.opt("success_structure"));
		apiValuesRow.set("FAILURE_RESPONSE_STRUCTURE", structures.opt("failure_structure"));
		apiValuesRow.set("REQUEST_STRUCTURE", structures.opt("request_structure"));
		if(structures.has("pagination")) 
		{
			JSONObject pagination=structures.getJSONObject("pagination");
			apiValuesRow.set("NEXT_TOKEN_RESPONSE_STRUCTURE", pagination.opt("token_identifier"));
			if(pagination.has("token_format")) 
			{
				apiValuesRow.set("NEXT_TOKEN_REQUEST_STRUCTURE", pagination.getString("token_format"));
			}else
			{
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"pagination should contain tokenFormat");
			}
		}
		appDo.addRow(apiValuesRow);
	}

	/**
	 * Adds one APFAPIURLParams row per parameter. IS_DEFINED records whether a fixed param_value
	 * was supplied. A missing data_type is passed on as optString's default, which matches no case
	 * in getDataTypeValue, so that call throws.
	 */
	public static void addParams(Long urlId,JSONArray params, DataObject appDo) throws Exception
	{
		for(int j=0;j<params.length();j++)
		{
			JSONObject paramDetails=params.getJSONObject(j);
			Row paramRow= new Row("APFAPIURLParams");
			paramRow.set("URL_ID", urlId);
			paramRow.set("PARAM_NAME", paramDetails.getString("param_name"));
			paramRow.set("PARAM_TYPE",getParamTypeValue(paramDetails.getString("param_type")));
			if(paramDetails.has("param_value"))
			{
				paramRow.set("PARAM_VALUE", paramDetails.getString("param_value"));
				paramRow.set("IS_DEFINED",true);
			}else
			{
				paramRow.set("IS_DEFINED",false);
			}
			paramRow.set("DATA_TYPE", getDataTypeValue(paramDetails.optString("data_type")));
			appDo.addRow(paramRow);
		}
	}
	
	/**
	 * Maps a UI field type name to its stored code (INPUT 1, INPUT_PASSWORD 7, TEXTAREA 9,
	 * FILEINPUT 5) and throws on any other name. A null name throws NullPointerException from the
	 * string switch.
	 */
	public static int getFieldType(String paramType) throws Exception
	{
		switch(paramType)
		{
			case "INPUT":
				return 1;
			case "INPUT_PASSWORD":
				return 7;
			case "TEXTAREA":
				return 9;
			case "FILEINPUT":
				return 5;
			default:
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"invalid field_type specified");
		}
	}
	
	
	/**
	 * The inverse of getFieldType. A null Integer throws NullPointerException when it is unboxed
	 * for the switch.
	 */
	public static String getFieldTypeValue(Integer paramType) throws Exception
	{
		switch(paramType)
		{
			case 1:
				return "INPUT";
			case 7:
				return "INPUT_PASSWORD";
			case 9:
				return "TEXTAREA";
			case 5:
				return "FILEINPUT";
			default:
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"invalid field_type specified");
		}
	}
	
	/**
	 * Maps a request parameter type to its stored code: header 1000, authHeader 1500, queryParam
	 * 2000, body 3000. Matching is case-sensitive.
	 */
	public static int getParamTypeValue(String paramType) throws Exception
	{
		switch(paramType)
		{
			case "header":
				return 1000;
			case "authHeader":
				return 1500;
			case "queryParam":
				return 2000;
			case "body":
				return 3000;
			default:
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"invalid paramType specified");
		}
	}
	
	/**
	 * Maps a data type name to its stored code from 0 to 3, in the order char, integer, boolean,
	 * double; any other name throws.
	 */
	public static int getDataTypeValue(String dataType) throws Exception
	{
		switch(dataType)
		{
			case "char":
				return 0;
			case "integer":
				return 1;
			case "boolean":
				return 2;
			case "double":
				return 3;
			default:
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"invalid dataType specified");
		}
	}
	

	/**
	 * Resolves each entity name to its entity id through isEntityExist, adds an APFAppVsEntity
	 * row, and records name→APP_ENTITY_ID. If a name appears twice, two rows are added and the map
	 * keeps the later id.
	 */
	public static JSONObject addAppEntities(Long appId,JSONArray entities, DataObject appDo) throws Exception
	{
		JSONObject createdAppEntities=new JSONObject();
		for(int i=0;i<entities.length();i++)
		{
			String entityName=entities.getString(i);
			Long entityId=APFAPIRequestValidator.isEntityExist(entityName);
			Row appEntityRow=new Row("APFAppVsEntity");
			appEntityRow.set("ENTITY_ID", entityId);
			appEntityRow.set("APP_ID", appId);
			appDo.addRow(appEntityRow);
			DataAccess.generateValues(appEntityRow);
			Long appEntityId=(Long) appEntityRow.get("APP_ENTITY_ID");
			createdAppEntities.put(entityName, appEntityId);
		}
		return createdAppEntities;	
	}

	/**
	 * Each key of "entity_actions" must name an entity created in this request, and its object
	 * must be non-empty and contain an "actions" array. Any other shape throws ADSException. If
	 * "actions" is not a JSONArray, the cast throws ClassCastException.
	 */
	public static void addEntityActionConfiguration(Long appId,JSONObject entities,JSONObject createdAppEntities,JSONObject createdUrls,DataObject appDo) throws Exception
	{
		if(entities.isEmpty())
		{
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"entity data is null");
		}
		for(String key:entities.keySet())
		{
			if(createdAppEntities.has(key))
			{
				Long appEntityId=createdAppEntities.getLong(key);
				JSONObject entityData=entities.getJSONObject(key);
				if(!entityData.isEmpty())
				{
					if(entityData.has("actions"))
					{
						Object actions=entityData.get("actions");
						addActions((JSONArray)actions,appId,null,appEntityId,createdUrls,appDo);
					}else
					{
						throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"actions must be present to configure entity ");
					}
				}else
				{
					throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"no data inside entity "+key);
				}
			}else
			{
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "invalid entity name given for configuring entity Action. Entities should be configured with application before creating entityActions");
			}
		}
	}
	
	/**
	 * eventId is used only to choose the validation mode, where non-null means event actions.
	 * Since appEntityId is already known, createEntityAction gets no entity name.
	 */
	public static void addActions(JSONArray actions,Long appId,Long eventId,Long appEntityId,JSONObject createdUrls,DataObject appDo) throws Exception
	{
		boolean isEventActions=eventId!=null;
		for(int i=0;i<actions.length();i++)
		{
			JSONObject action=actions.getJSONObject(i);
			APFAPIRequestValidator.validateAction(action,isEventActions);
			createEntityAction(action,appEntityId,null,appId,createdUrls,appDo);
		}		
	}
	
	/**
	 * Looks up the ACTION_ID for an action name and throws if no row has that exact ACTION_NAME.
	 */
	public static Long getActionTypeId(String actionTypeName) throws Exception
	{
		Row actionRow=DBUtil.getFirstRow("APFActions", new Criteria(Column.getColumn("APFActions", "ACTION_NAME"),actionTypeName,QueryConstants.EQUAL));
		if(actionRow==null)
		{
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"cannot find the given action type for the service : "+actionTypeName);
		}else
		{
			return (Long) actionRow.get("ACTION_ID");
		}
	}
	
	/**
	 * Creates one APFEntityActions row and links it to a URL. If appEntityId is null, it is
	 * resolved from entityName and appId first. The URL is chosen in this order: endpoint_name
	 * found in createdUrls, then endpoint_name looked up in APFAPIURLs for this app, then
	 * endpoint_id. For example, endpoint_name "list" with createdUrls {"list":42} links URL_ID
	 * "42". Returns the same action object with "id" set.
	 */
	public static JSONObject createEntityAction(JSONObject action, Long appEntityId, String entityName, Long appId, JSONObject createdUrls,DataObject appDo) throws Exception 
	{
		if(appEntityId==null)
		{
			if(entityName!=null)
			{
				Criteria appEntityCriteria=new Criteria(Column.getColumn("APFAppVsEntity", "ENTITY_ID"),APFAPIRequestValidator.isEntityExist(entityName),QueryConstants.EQUAL);
				appEntityCriteria=appEntityCriteria.and(new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"),appId,QueryConstants.EQUAL));
				Row appEntityRow=DBUtil.getFirstRow("APFAppVsEntity", appEntityCriteria);
				if(appEntityRow==null)
				{
					throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"Cannot find the given entity for the application : "+appId);
				}else
				{
					appEntityId=(Long) appEntityRow.get("APP_ENTITY_ID");
				}
			}else
			{
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"entity name or id should be present to configure actions");
			}
		}
		// Both lookups can throw, and they run before any row for this action is added.
		Long actionId = getActionTypeId(action.getString("action_type"));
		String executionName = action.optString("execution_name", null);
		Long actionExecutionId = getActionExecutionId(executionName,action.getString("action_type"));		
		Row entityActionRow = new Row("APFEntityActions");
		entityActionRow.set("APP_ENTITY_ID", appEntityId);
		entityActionRow.set("ACTION_ID", actionId);
		entityActionRow.set("ACTION_EXECUTION_ID", actionExecutionId);
		DataAccess.generateValues(entityActionRow);
		// Rows added to appDo from here on stay in it if the endpoint lookup below throws.
		appDo.addRow(entityActionRow);
		Long entityActionId = (Long)entityActionRow.get("APP_ENTITY_ACTION_ID");
		action.put("id", entityActionId);
		String urlId=null;
		boolean isNewUrl=false;
		if(action.has("endpoint_name"))
		{
			if(createdUrls.has(action.getString("endpoint_name")))
			{
				urlId=String.valueOf(createdUrls.getLong(action.getString("endpoint_name")));
			}else
			{
				Criteria criteria=new Criteria(Column.getColumn("APFAPIURLs", "URL_NAME"),action.getString("endpoint_name"),QueryConstants.EQUAL);
				// Filtering by APP_ID keeps an endpoint name from matching a URL that belongs to
				// another application.
				criteria=criteria.and(new Criteria(Column.getColumn("APFAPIURLs", "APP_ID"),appId,QueryConstants.EQUAL));
				Row urlRow=DBUtil.getFirstRow("APFAPIURLs", criteria);
				if(urlRow==null)
				{
					throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"endpoint name cannot be found : "+action.getString("endpoint_name"));
				}else
				{
					urlId=String.valueOf((Long) urlRow.get("URL_ID"));
				}
			}
		}else if(action.has("endpoint_id"))
		{
			urlId=String.valueOf(action.get("endpoint_id"));
			// An endpoint_id given directly is checked here, which is why createUrlActionRow below
			// is told to skip its own check.
			APFAPIRequestValidator.isValidUrl(urlId);
		}else
		{
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"either endpointName or endpointId must be present to configure entity Actions");	
		}
		
		// Passing true skips isValidUrl: ids from createdUrls or from the APFAPIURLs query are
		// already known to exist, and an endpoint_id was checked above.
		createUrlActionRow(urlId,entityActionId,true,appDo);
		
		if(action.has("parser_values"))
		{
			JSONObject parserValues=action.getJSONObject("parser_values");
			addParserValues(entityActionId,parserValues,appDo);
		}
		if(action.has("retry"))
		{
			JSONArray retryFactors=action.getJSONArray("retry");
			addRetryRows(entityActionId,retryFactors,appDo);
		}
		return action;
	}
	
	/**
	 * Links an entity action to a URL. When isNewUrl is false, the URL id is validated first.
	 */
	public static void createUrlActionRow(String urlId,Long entityActionId,boolean isNewUrl,DataObject appDo) throws Exception 
	{
		if(!isNewUrl)
		{
			APFAPIRequestValidator.isValidUrl(urlId);
		}
		Row actionvsUrl = new Row("APFEntityActionsVsAPIURLs");
		actionvsUrl.set("URL_ID", urlId);
		actionvsUrl.set("APP_ENTITY_ACTION_ID", entityActionId);
		appDo.addRow(actionvsUrl);
	}

	/**
	 * RESULT_TYPE is always 1000. is_null_check is read with get, so it must be present, while the
	 * other two values may be absent.
	 */
	public static void addParserValues(Long entityActionId,JSONObject parserValues,DataObject appDo) throws Exception 
	{
		Row parserRow =  new Row("APFActionParserValues");
		parserRow.set("APP_ENTITY_ACTION_ID", entityActionId);
		parserRow.set("RESULT_TYPE", 1000);
		parserRow.set("CHECK_IS_SUCCESS", parserValues.opt("is_success_check"));
		parserRow.set("PATTERN_TO_CHECK_IS_FAILURE", parserValues.opt("failure_pattern"));
		parserRow.set("CHECK_IS_NULL", parserValues.get("is_null_check"));
		appDo.addRow(parserRow);
	}


	/**
	 * For each retry entry this adds an APFRetryRules row, optional error and exception condition
	 * rows, and a mapping row that ties them to the entity action. The comma-separated frequency
	 * must have as many values as "attempts": "5,10,30" with attempts "3" passes, while "5,10"
	 * with "3" throws. A non-numeric attempts value throws NumberFormatException from parseInt.
	 */
	public static void addRetryRows( Long entityActionId, JSONArray retryFactors, DataObject appDo) throws Exception 
	{
		for(int i=0;i<retryFactors.length();i++)
		{
			Long ruleId=null;
			Long errorConditionId=null;
			Long exceptionConditionId=null;
			JSONObject retry=retryFactors.getJSONObject(i);
			APFAPIRequestValidator.validateRetry(retry);
			Row retryRules=new Row("APFRetryRules");
			String[] frequecy = retry.getString("frequency").split(",");
			if(frequecy.length != Integer.parseInt(retry.getString("attempts")))
			{
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"number of values in frequency and total attempts should be equal");
			}
			retryRules.set("ATTEMPTS_FREQUENCY", retry.get("frequency"));
			retryRules.set("TOTAL_ATTEMPTS", retry.get("attempts"));
			DataAccess.generateValues(retryRules);
			appDo.addRow(retryRules);	
			ruleId = (Long)retryRules.get("RULE_ID") ;
			// A condition row is created when either of its two fields is given; the other field
			// may be absent.
			if(retry.has("error_code") || retry.has("error_structure"))
			{
				Row retryCondition = new Row("APFErrorRetryConditions");
				retryCondition.set("ERROR_CODE", retry.opt("error_code"));
				retryCondition.set("ERROR_STRUCTURE", retry.opt("error_structure"));
				DataAccess.generateValues(retryCondition);
				appDo.addRow(retryCondition);	
				errorConditionId =  (Long)retryCondition.get("ERROR_CONDITION_ID");
			}
			if(retry.has("exception_structure") || retry.has("exception_type"))
			{
				Row exceptionCondition =  new Row("APFExceptionRetryConditions");
				exceptionCondition.set("EXCEPTION_TYPE", retry.opt("exception_type"));
				exceptionCondition.set("EXCEPTION_STRUCTURE", retry.opt("exception_structure"));
				DataAccess.generateValues(exceptionCondition);
				appDo.addRow(exceptionCondition);
				exceptionConditionId = (Long) exceptionCondition.get("EXCEPTION_CONDITION_ID");
			}
			// The mapping always references the rule. The condition ids are set only when those
			// rows were created in this iteration.
			Row retryMappingRow = new Row("APFEntityActionRetryMapping");
			retryMappingRow.set("RULE_ID", ruleId);
			retryMappingRow.set("APP_ENTITY_ACTION_ID", entityActionId);
			if(errorConditionId!=null)
			{
				retryMappingRow.set("ERROR_CONDITION_ID",errorConditionId);
			}
			if(exceptionConditionId!=null)
			{
				retryMappingRow.set("EXCEPTION_CONDITION_ID",exceptionConditionId);
			}
			appDo.addRow(retryMappingRow);
		}
	}

	/**
	 * Uses the named execution when one is given. Otherwise it falls back to the row named
	 * "DEFAULT_" plus the action type, so action type "SYNC" looks up "DEFAULT_SYNC". Either way,
	 * a missing row throws.
	 */
	public static Long getActionExecutionId(String executionName,String actionType) throws Exception 
	{
		Long executionId;
		if(executionName!=null)
		{
			Row executionRow=DBUtil.getFirstRow("APFActionExecutions", new Criteria(Column.getColumn("APFActionExecutions", "ACTION_EXECUTION_NAME"),executionName,QueryConstants.EQUAL));
			if(executionRow==null)
			{
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"could not find the given execution name "+executionName+" for the service");
			}else
			{
				executionId=(Long) executionRow.get("ACTION_EXECUTION_ID");
			}
		}else 
		{
			Row executionRow=DBUtil.getFirstRow("APFActionExecutions", new Criteria(Column.getColumn("APFActionExecutions", "ACTION_EXECUTION_NAME"),"DEFAULT_"+actionType,QueryConstants.EQUAL));
			if(executionRow==null)
			{
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"cannot find default executionName contact support");
			}else
			{
				executionId=(Long) executionRow.get("ACTION_EXECUTION_ID");
			}
		}
		return executionId;
	}
	
	
	/**
	 * A blank processorName falls back to BASIC_BASE64_CREDENTIAL_PROCESSOR for auth type "BASIC"
	 * and to BASE_CREDENTIAL_PROCESSOR for any other type. If processorName is blank and authType
	 * is null, the equals call throws NullPointerException.
	 */
	public static Long getProcessorId(String authType,String processorName) throws Exception 
	{
		processorName= !StringUtil.isNullOrEmpty(processorName) ? processorName : authType.equals("BASIC")?"BASIC_BASE64_CREDENTIAL_PROCESSOR":"BASE_CREDENTIAL_PROCESSOR";
		Row proccessorRow=DBUtil.getFirstRow("APFCredentialProcessors", new Criteria(Column.getColumn("APFCredentialProcessors", "PROCESSOR_NAME"),processorName,QueryConstants.EQUAL));
		if(proccessorRow!=null)
		{
			return (Long) proccessorRow.get("PROCESSOR_ID");
		}else
		{
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"Given processor name is not supported");
		}
	}
	
	/**
	 * Links the application to an auth type and credential processor. For "OAUTH2" it also records
	 * the OAuth flow and scopes, and it creates any extra credential UI fields. The processor is
	 * resolved before the null check on the auth type, so an unknown processor name is reported
	 * even when the auth type is also unsupported.
	 */
	public static void addAuthorization(Long appId,JSONObject authConfigs,DataObject appDo) throws Exception
	{
		APFAPIRequestValidator.validateCredentialRequest(authConfigs);
		String authType=authConfigs.getString("auth_type");
		String processorName=authConfigs.has("processor_name")?authConfigs.getString("processor_name"):null;
		Long authTypeId=CredentialHandler.getAuthTypeId(authType);
		Long processorId=getProcessorId(authType,processorName);
		if(authTypeId!=null)
		{
			Row appAuthTypeRow= new Row("APFAppVsAuthCredentialType");
			appAuthTypeRow.set("APP_ID", appId);
			appAuthTypeRow.set("AUTH_TYPE_ID", authTypeId);
			appAuthTypeRow.set("PROCESSOR_ID", processorId);
			DataAccess.generateValues(appAuthTypeRow);
			appDo.addRow(appAuthTypeRow);
			if(authType.equals("OAUTH2"))
			{
				// The generated APP_AUTH_CREDENTIAL_TYPE_ID is the key of the OAuth flow row.
				// "oauth_flow" is required for OAUTH2, because getString throws when it is
				// missing.
				Long appAuthTypeId=(Long) appAuthTypeRow.get("APP_AUTH_CREDENTIAL_TYPE_ID");
				JSONArray scopes=authConfigs.has("scopes")? authConfigs.getJSONArray("scopes"): null;
				addOauthFlow(appAuthTypeId,authConfigs.getString("oauth_flow"),scopes,appDo);
			}
			if(authConfigs.has("additional_fields"))
			{
				JSONArray additionalFields=authConfigs.getJSONArray("additional_fields");
				createCredentilaUIFields(appId,additionalFields,appDo);
			}
		}else
		{
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"Given auth type is not supported");
		}
	}
	
	/**
	 * Stores the flow's numeric code for one app auth type. SCOPES is left unset when no scopes
	 * were given.
	 */
	public static void addOauthFlow(Long appAuthCredentialTypeId,String oauthFlow,JSONArray scopes,DataObject appDo) throws Exception
	{
		int oauthFlowValue=getOauthDbValue(oauthFlow);
		Row oauthFlowRow=new Row("APFOAuthAppCredentialVsOAuthType");
		oauthFlowRow.set("APP_AUTH_CREDENTIAL_TYPE_ID", appAuthCredentialTypeId);
		oauthFlowRow.set("OAUTH_FLOW", oauthFlowValue);
		if(scopes!=null)
		{
			oauthFlowRow.set("SCOPES", scopes);
		}
		appDo.addRow(oauthFlowRow);
	}
	
	/**
	 * Maps an OAuth flow name to 0, 1 or 2 (authCode, clientCredential, passwordGrant) and throws
	 * on any other name.
	 */
	public static int getOauthDbValue(String oauthFlowType) throws Exception
	{
		switch(oauthFlowType)
		{
			case "authCode":
				return 0;
			case "clientCredential":
				return 1;
			case "passwordGrant":
				return 2;
			default:
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"invalid oauthFlow value");
		}
	}
	
	/**
	 * The inverse of getOauthDbValue, except that an unknown code returns "" instead of throwing.
	 */
	public static String  getOauthTypeClientValue(int oauthFlowType) throws Exception
	{
		switch(oauthFlowType)
		{
			case 0:
				return "authCode";
			case 1:
				return "clientCredential";
			case 2:
				return "passwordGrant";
			default:
				return "" ;
		}
	}
	
	/**
	 * For each field this adds an APFUIFields row marked IS_CREDENTIAL_FIELD, generates its
	 * FIELD_ID, and maps that id to the application with its size. field_name, display_name,
	 * field_type, is_mandatory and field_size are all required, because each is read with a
	 * throwing getter.
	 */
	public static void createCredentilaUIFields(Long appId,JSONArray additionalFields,DataObject appDo)  throws Exception 
	{
		for(int i=0;i<additionalFields.length();i++)
		{
			JSONObject fieldData=additionalFields.getJSONObject(i);
			Row fieldRow= new Row("APFUIFields");
			fieldRow.set("FIELD_NAME", fieldData.getString("field_name"));
			fieldRow.set("FIELD_DISPLAY_NAME", fieldData.getString("display_name"));
			fieldRow.set("FIELD_TYPE", getFieldType(fieldData.getString("field_type")));
			fieldRow.set("IS_MANDATORY", fieldData.getBoolean("is_mandatory"));
			fieldRow.set("IS_CREDENTIAL_FIELD", true);
			appDo.addRow(fieldRow);
			DataAccess.generateValues(fieldRow);
			Long fieldId=(Long) fieldRow.get("FIELD_ID");
			
			
			Row appUiFields=new Row("APFAppVsUIFields");
			appUiFields.set("FIELD_ID", fieldId);
			appUiFields.set("APP_ID", appId);
			appUiFields.set("FIELD_SIZE", fieldData.getInt("field_size"));
			appDo.addRow(appUiFields);
		}
	}
	
	/**
	 * Validates the event, generates EVENT_ID, writes it into eventData as "event_id", and then
	 * adds the event's actions. The "actions" array must be present.
	 */
	public static JSONObject createEvent(JSONObject eventData, Long appId,DataObject appDo) throws Exception 
	{
		APFAPIRequestValidator.validateEventData(eventData, appId);
		Row eventRow = new Row("APFEvents");
		eventRow.set("APP_ID", appId);
		eventRow.set("EVENT_NAME", eventData.getString("event_name"));
		DataAccess.generateValues(eventRow);
		appDo.addRow(eventRow);
		Long eventId = (Long) eventRow.get("EVENT_ID");
		eventData.put("event_id", eventId);
		createEventActions(eventId,eventData.getJSONArray("actions"),appDo);
		return eventData;
	}
	
	/**
	 * Collects every "action_id" into a set, so duplicates collapse, and returns whatever set
	 * isValidEntityActions gives back. createEventActions treats membership in that set as
	 * validity.
	 */
	public static HashSet<Long> getValidActionsFromArray(JSONArray actionDetails) throws Exception
	{
		HashSet<Long> actionIds=new HashSet<Long>();
		for(int j=0;j<actionDetails.length();j++)
		{
			JSONObject actionDetail=actionDetails.getJSONObject(j);
			actionIds.add(actionDetail.getLong("action_id"));
		}
		return APFAPIRequestValidator.isValidEntityActions(actionIds);
	}

	/**
	 * Adds one APFEventsVsActions row per action, in array order. success_of and failure_of name
	 * another action_id. If that action appears earlier in the same array, the MAPPING_ID just
	 * generated for it is used; otherwise the existing mapping is looked up for this event. For
	 * example, [{action_id:7},{action_id:9,success_of:7}] sets the second row's
	 * SUCCESS_OF_ENTITY_ACTION_ID to the mapping id created for 7. An action must therefore come
	 * before any action in the same array that refers to it.
	 */
	public static void createEventActions(Long eventId, JSONArray actions, DataObject appDo) throws Exception 
	{
		JSONObject createdEventActions = new JSONObject();
		HashSet<Long> validActionIds= getValidActionsFromArray(actions);
		for(int j=0;j<actions.length();j++)
		{
			JSONObject eventAction=actions.getJSONObject(j);
			Row eventActionRow =  new Row("APFEventsVsActions");
			// Rejects any action_id not returned by getValidActionsFromArray, before the row is
			// added.
			if(!validActionIds.contains(eventAction.getLong("action_id")))
			{
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"Invalid action id given for event action : "+eventAction.getLong("action_id"));
			}
			eventActionRow.set("EVENT_ID", eventId);
			eventActionRow.set("APP_ENTITY_ACTION_ID", eventAction.getLong("action_id"));
			eventActionRow.set("PRIORITY", eventAction.get("priority"));
			eventActionRow.set("DELAY_DURATION", eventAction.opt("delay"));
			eventActionRow.set("PARAMS_CRITERIA", eventAction.opt("param_criteria"));
			if(eventAction.has("success_of"))
			{
				Long successActionId;
				if(createdEventActions.has(String.valueOf(eventAction.getLong("success_of"))))
				{
					successActionId=createdEventActions.getLong(String.valueOf(eventAction.getLong("success_of")));
				}else
				{
					successActionId = APFAPIGetConfigurationUtil.getEventActionMappingId(eventAction.getLong("success_of"),eventId);
				}
				eventActionRow.set("SUCCESS_OF_ENTITY_ACTION_ID", successActionId);
			}
			if(eventAction.has("failure_of"))
			{
				Long failureActionId;
				if(createdEventActions.has(String.valueOf(eventAction.getLong("failure_of"))))
				{
					failureActionId=createdEventActions.getLong(String.valueOf(eventAction.getLong("failure_of")));
				}else
				{
					failureActionId = APFAPIGetConfigurationUtil.getEventActionMappingId(eventAction.getLong("failure_of"),eventId);
				}
				eventActionRow.set("FAILURE_OF_ENTITY_ACTION_ID", failureActionId);
			}
			appDo.addRow(eventActionRow);	
			// MAPPING_ID must be generated here, because it is recorded for later success_of and
			// failure_of references and used by the input parameter rows below.
			DataAccess.generateValues(eventActionRow);
			Long eventActionId =(Long) eventActionRow.get("MAPPING_ID");
			// Keys are string forms of action_id. A repeated action_id overwrites the earlier
			// entry, so later references resolve to the newest mapping.
			createdEventActions.put(String.valueOf(eventAction.get("action_id")),eventActionId);
			//insert input params if exists
			if(eventAction.has("input_params"))
			{
				JSONArray inputParams=eventAction.getJSONArray("input_params");
				for(int i=0;i<inputParams.length();i++)
				{
					JSONObject inputParamDetails=inputParams.getJSONObject(i);
					APFAPIRequestValidator.validateInputParams(inputParamDetails);
					Row eventActionInputParamRow= new Row("APFEventsVsActionInputParams");
					eventActionInputParamRow.set("MAPPING_ID", eventActionId);
					eventActionInputParamRow.set("SOURCE_LOCATION", inputParamDetails.get("source_location"));
					eventActionInputParamRow.set("PARAM_POSITION", inputParamDetails.get("position"));
					eventActionInputParamRow.set("SOURCE_PARAM_NAME",inputParamDetails.get("source_param_name"));
					// When no destination name is given, the parameter keeps its source name.
					String destinationParamName = inputParamDetails.has("destination_param_name")? 
							inputParamDetails.getString("destination_param_name") : inputParamDetails.getString("source_param_name");
					eventActionInputParamRow.set("DESTINATION_PARAM_NAME",destinationParamName);
					eventActionInputParamRow.set("DESTINATION_LOCATION",inputParamDetails.get("destination_location"));
					DataAccess.generateValues(eventActionInputParamRow);
					appDo.addRow(eventActionInputParamRow);
					// Each generated input parameter id is written back into the request JSON, so
					// callers holding eventData can see it.
					inputParamDetails.put("input_param_id", eventActionInputParamRow.get("EVENT_INPUT_PARAM_ID"));
				}
			}
		}
	}	
}
