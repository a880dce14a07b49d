/*
 * Applies partial-update JSON requests to stored configuration for applications, endpoints, entity
 * actions and events. Each top-level edit method loads the target record into a DataObject by id
 * and sends each request key to a helper. Most of these helpers merge or add their related rows
 * into that same DataObject, and the top-level method then writes everything with one persistence
 * update and returns a fresh read of the record. The helpers in this class do not write to the
 * database themselves, so they must receive the DataObject that the caller will persist.
 * getNewElements and getDeletedElements compute list differences that drive additions and
 * removals.
 */
package com.calvodex.wsmfw.apf.acf.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.common.exception.APFError;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFAPIEditConfigurationUtil {
	private static final Logger LOGGER = Logger.getLogger(APFAPIEditConfigurationUtil.class.getName());
	/**
	 * The appDo argument is replaced by a fresh load of the APFApplications row for appId, so the
	 * caller's object is never read. Request keys are handled in the JSON object's iteration
	 * order, and unrecognised keys are ignored. Helpers for category, entities, capabilities and
	 * authorization stage their rows into appDo, while app_name and description are set directly
	 * on the application row.
	 */
	public static JSONObject editApplicationData(JSONObject request, Long appId,DataObject appDo) throws Exception {
		appDo=DBUtil.getDataObject("APFApplications","APP_ID", appId);
	
		// A missing APFApplications table in the loaded object means no application exists with
		// this id.
		if (appDo.containsTable("APFApplications")) {
			Row appRow = appDo.getFirstRow("APFApplications");
			for (String key : (Iterable<String>) request.keySet()) {
				switch (key) {
				case "category":
					editAppCategory(appId, request.getString("category"),appDo);
				  break;
				case "entities":
					editAppEntities(appId,request.getJSONArray("entities"),appDo);   
				  break;
				case "capabilities":
				  editAppCapabilities(appId,request.getJSONArray("capabilities"),appDo);
				  break;
				case "authorization":
					editAppAuthorization(appId,request.getJSONObject("authorization"),appDo);
				  break;
				case "app_name":
					// A name that already exists is rejected before anything is set, so a failed
					// rename leaves the row untouched.
					if(APFAppHandler.isApplicationNameExists(request.getString(key))) {
						throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "application name already exist");
					}
					appRow.set("APP_NAME",request.getString(key));
					break;
				case "description": appRow.set("DESCRIPTION",request.getString(key));
				}
			}
			// The single update writes the changed application row and every row the helpers
			// merged into appDo.
			appDo.updateRow(appRow);
			CommonUtil.getPersistence().update(appDo);
		}else {
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "invalid appId provided");
		}
	    return APFAPIGetConfigurationUtil.getApplicationData(appId);
	}
	/**
	 * Syncs an application's entity mappings with the requested list of entity names. Example:
	 * stored [A, B] and requested [B, C] remove the mapping for A and add C, while B is left
	 * untouched. If no mapping rows exist, every requested entity is added.
	 */
	public static void editAppEntities(Long appId,JSONArray entities, DataObject appDo) throws Exception {
		DataObject  appEntityDo=APFAPIConfigurationDOHandler.getAppEntityDO(appId);
		JSONArray existingEntities=new JSONArray();
		if(appEntityDo.containsTable("APFAppVsEntity")) {
			// Existing names come from the APFEntity rows loaded with the mapping, and they are
			// compared against the requested names.
			Iterator<Row> entityRows=appEntityDo.getRows("APFEntity");
			while(entityRows.hasNext()) {
				Row entityRow=entityRows.next();
				existingEntities.put(entityRow.get("ENTITY_NAME"));
			}
			List<Object> deletedElements=APFAPIEditConfigurationUtil.getDeletedElements(existingEntities,entities);
			JSONArray newElements=APFAPIEditConfigurationUtil.getNewElements(existingEntities,entities);
			for(Object deletedEntitYName:deletedElements) {    //Removing the mappings of entities not present in the request
				// The entity id is looked up by name so that the matching APFAppVsEntity mapping
				// row can be removed.
				Long entityId=(Long)appEntityDo.getRow("APFEntity",new Criteria(Column.getColumn("APFEntity","ENTITY_NAME"),deletedEntitYName,0)).get("ENTITY_ID");
				appEntityDo.deleteRow(appEntityDo.getRow("APFAppVsEntity",appEntityDo.getRow("APFAppVsEntity",new Criteria(Column.getColumn("APFAppVsEntity","ENTITY_ID"),entityId,0))));
			}
			// Merging carries the row deletions into appDo, so they are written when the top-level
			// method persists.
			appDo.merge(appEntityDo);
			APFAPIConfigurationAdditionUtil.addAppEntities(appId,newElements, appDo);
		}else {
			LOGGER.log(Level.INFO,"No existing entities foind for the application {0} adding the given entities {1}",new Object[]{appId,entities});
			APFAPIConfigurationAdditionUtil.addAppEntities(appId,entities, appDo);
		}
	}
	/**
	 * Changes the category by setting CATEGORY_ID on the application's existing
	 * APFApplicationVsCategory row to the id resolved from categoryName. This method only updates
	 * an existing row and never inserts one.
	 */
	public static void editAppCategory(Long appId, 
			String categoryName, DataObject appDo) throws Exception {
		DataObject appCategoryDO=DBUtil.getDataObject("APFApplicationVsCategory","APP_ID", appId);
		Row appCategoryRow=appCategoryDO.getFirstRow("APFApplicationVsCategory");
		appCategoryRow.set("CATEGORY_ID",APFAPIGetConfigurationUtil.getCategoryId(categoryName));
		appCategoryDO.updateRow(appCategoryRow);
		appDo.merge(appCategoryDO);
	}
	/**
	 * Replaces the stored capability list with the requested one, adding new capabilities first
	 * and then deleting those left out. Example: stored [read, write] and requested [write,
	 * delete] add delete and remove read. A request that adds nothing new is rejected, so
	 * requested [write] throws even though it would remove read.
	 */
	public static DataObject editAppCapabilities(Long appId,JSONArray capabilities,DataObject appDo) throws Exception {
		JSONArray existingCapabilties=APFAPIGetConfigurationUtil.getAppCapabilities(appId);
		JSONArray newCapabilities=APFAPIEditConfigurationUtil.getNewElements(existingCapabilties,capabilities);
		if(newCapabilities.isEmpty()) {
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"Same capability is provided update failed");
		}
		APFAPIConfigurationAdditionUtil.addAppCapabilities(newCapabilities,appId, appDo);
		LOGGER.log(Level.INFO,"adding new capabilities for the application {0} :: {1}",new Object[] {appId, capabilities});
		//Deleting capabilities that are not provided in new request
		List<Object> deletedElements=getDeletedElements(existingCapabilties,capabilities);
		APFAPIDeleteConfigurationUtil.deleteAppCapabilities(deletedElements, appId, appDo);
		LOGGER.log(Level.INFO,"deleting capabilities for the application {0} :: {1}",new Object[] {appId, deletedElements});
		return appDo;
	}
	/**
	 * When loading the existing authorization raises ADSException, the application is treated as
	 * having none, the whole authData is added as a new authorization, and the remaining checks
	 * are skipped.
	 */
	public static DataObject editAppAuthorization(Long appId,JSONObject authData,DataObject appDo) throws Exception {
		DataObject authTypeDo;JSONObject existingAuthData;
		try {
			 authTypeDo=APFAPIConfigurationDOHandler.getAppAuthorizationDo(appId);
			 existingAuthData=APFAPIGetConfigurationUtil.getAppAuthoraizationData(authTypeDo);
		} catch (ADSException e) {
			LOGGER.log(Level.SEVERE," received adsException during authtype inquiry for the application "+appId+"Creating new entry for the application with provided auth type. ",e);
			APFAPIConfigurationAdditionUtil.addAuthorization(appId, authData, appDo);
			return appDo;
		}
			if(authData.has("additional_fields")) {
				APFAPIConfigurationAdditionUtil.createCredentilaUIFields(appId, authData.getJSONArray("additional_fields"), appDo);
				APFAPIDeleteConfigurationUtil.deleteAdditionalUiFields(appId, appDo);  
			}
			// oauthConnectionId is accepted only when the effective auth type is OAUTH2. The
			// effective type is the requested auth_type if present, otherwise the stored one. The
			// id arrives as a string and is parsed with Long.parseLong, so non-numeric text throws
			// NumberFormatException.
			if(authData.has("oauthConnectionId")) {
				if(!authData.has("auth_type")) {
					if(existingAuthData.getString("auth_type").equals("OAUTH2")) {
						updateOauthCredentialId(appId, Long.parseLong(authData.getString("oauthConnectionId")), appDo);
					}else {
						throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"oauthConnectionId can only be given to oauth type");
					}
				}else {
					if(authData.getString("auth_type").equals("OAUTH2")) {
						appDo=updateOauthCredentialId(appId, Long.parseLong(authData.getString("oauthConnectionId")), appDo);
					}else {
						throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"oauthConnectionId can only be given to oauth type");
					}
			}
		}	
		// Auth type and processor changes are applied to authTypeDo, and the result is merged into
		// appDo.
		if(authData.has("auth_type")||authData.has("processor_name")) {   
			appDo.merge(updateAuthType(appId,authData,authTypeDo));
		}
		return appDo;
	}
	/**
	 * Finds the application's credential-type row and points its OAuth client mapping at
	 * oauthConnectionId. An existing mapping row is updated, otherwise a new one is added; either
	 * way the change only reaches the database through appDo.
	 */
	public static DataObject  updateOauthCredentialId(Long appId,Long oauthConnectionId, DataObject appDo) throws Exception {
		// This reads straight from the database by APP_ID rather than from appDo, so it sees only
		// stored state.
		Row appAuthTypeRow=DBUtil.getFirstRow("APFAppVsAuthCredentialType",new Criteria(Column.getColumn("APFAppVsAuthCredentialType","APP_ID"),appId,0));   
		Long appAuthId=(Long) appAuthTypeRow.get("APP_AUTH_CREDENTIAL_TYPE_ID");
		DataObject authDo=DBUtil.getDataObject("APFAppVsOauthClientMapping","APP_AUTH_CREDENTIAL_TYPE_ID",appAuthId);  
		if(authDo.containsTable("APFAppVsOauthClientMapping")){
			Row appAuthClientDetailRow= authDo.getRow("APFAppVsOauthClientMapping");  
			appAuthClientDetailRow.set("OAUTH_CREDENTIAL_CLIENT_ID",oauthConnectionId);
			authDo.updateRow(appAuthClientDetailRow);
			appDo.merge(authDo);  
		}else {
			Row appAuthclientDetailsRow=new Row("APFAppVsOauthClientMapping");
			appAuthclientDetailsRow.set("APP_AUTH_CREDENTIAL_TYPE_ID",appAuthId);
			appAuthclientDetailsRow.set("OAUTH_CREDENTIAL_CLIENT_ID",oauthConnectionId);
			appDo.addRow(appAuthclientDetailsRow);
		}
		return appDo;  
	}
	
		
	/**
	 * Updates the credential-type row held in authDo. A given auth_type must resolve through
	 * CredentialHandler, where a null id means unsupported. OAUTH2 then requires oauth_flow, with
	 * scopes optional and passed as null when absent, while any other type rejects oauth_flow.
	 * processor_name is resolved against the new type if one is given, otherwise with a null type.
	 */
	public static DataObject updateAuthType(Long appId,JSONObject authData,DataObject authDo) throws Exception {
		  Row appAuthTypeRow=authDo.getRow("APFAppVsAuthCredentialType");
		  if(authData.has("auth_type")) {
			  String authType=authData.getString("auth_type");
			  Long authTypeId;
			  if((authTypeId=	CredentialHandler.getAuthTypeId(authType))==null) {
				 throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"Given auth type is not supported");
			  }
			  appAuthTypeRow.set("AUTH_TYPE_ID",authTypeId);
			  if(authType.equals("OAUTH2")) {
				  if(!authData.has("oauth_flow")) {
					  throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"oauth_flow missing while changing application auth type to OAUTH");
				  }
				  JSONArray scopes=null;
				  if(authData.has("scopes")) {
					  scopes=authData.getJSONArray("scopes");
				  }
				  // The flow is attached to the existing APP_AUTH_CREDENTIAL_TYPE_ID, so switching
				  // the type keeps the same credential-type row.
				  APFAPIConfigurationAdditionUtil.addOauthFlow((Long) appAuthTypeRow.get("APP_AUTH_CREDENTIAL_TYPE_ID"),authData.getString("oauth_flow"),scopes,authDo);
			  }else if(authData.has("oauth_flow")) {
				  throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"oauth_flow is only acceptable for OAUTH2 auth_type");
			  }
			  if(authData.has("processor_name")) {
				  Long processorId=APFAPIConfigurationAdditionUtil.getProcessorId(authType,authData.getString("processor_name"));
				  appAuthTypeRow.set("PROCESSOR_ID",processorId);
			  }
		  }else if(authData.has("processor_name")){
			 Long processorId=APFAPIConfigurationAdditionUtil.getProcessorId(null,authData.getString("processor_name"));
			 appAuthTypeRow.set("PROCESSOR_ID",processorId);
		  }	
		  authDo.updateRow(appAuthTypeRow);
		  return authDo;
	}
	/**
	 * Returns the elements of newArray that are absent from oldArray, in newArray's order and
	 * keeping duplicates. Example: old [1, 2] and new [2, 3, 3] give [3, 3]. Membership uses
	 * List.contains on oldArray.toList(), which is rebuilt on every iteration.
	 */
	public static JSONArray getNewElements(JSONArray oldArray,JSONArray newArray) {
		JSONArray newElements=new JSONArray();
		for(int i=0;i<newArray.length();i++) {
			Object element=newArray.get(i);
			if(!oldArray.toList().contains(element)) {
				newElements.put(element);
			}
		}
		return newElements;
	}
	/**
	 * Mirror of getNewElements: returns the elements of oldArray missing from newArray. Example:
	 * old [1, 2] and new [2, 3] give [1].
	 */
	public static List<Object> getDeletedElements(JSONArray oldArray,JSONArray newArray){
		List<Object> deletedElements=new ArrayList<Object>();
		for(int i=0;i<oldArray.length();i++) {
			Object element=oldArray.get(i);
			if(!newArray.toList().contains(element)){
				deletedElements.add(element);
			}
		}
		return deletedElements;
	}
	/**
	 * Loads the endpoint by URL_ID. appId is used only to validate the new name. The parameters
	 * and structures keys are delegated to helpers, and every other key is written to the column
	 * that APFConfigKeys maps it to.
	 */
	public static JSONObject editEndpointData(JSONObject request, Long appId, Long endpointId, DataObject appDo) throws Exception {
		appDo = DBUtil.getDataObject("APFAPIURLs","URL_ID", endpointId);
		if (appDo.containsTable("APFAPIURLs")) {
			Row urlRow = appDo.getRow("APFAPIURLs");
			for (String key : request.keySet()) {
				switch (key) {
				case "parameters":
					APFAPIEditConfigurationUtil.editParameters(endpointId,request.getJSONArray(key),appDo);
					break;
				case "structures":
					APFAPIEditConfigurationUtil.editStructures(endpointId,request.getJSONObject(key),appDo);
					break;
				// After validation, endpoint_name sets URL_NAME and then falls through, so the
				// default branch also writes the column mapped for that key.
				case "endpoint_name":
					APFAPIRequestValidator.validateEndpointName(appId, request.getString("endpoint_name"));
					urlRow.set("URL_NAME", request.getString("endpoint_name"));
					//$FALL-THROUGH$
				default:
					urlRow.set(APFConfigKeys.getColumnNamebyKey(key), request.get(key));
					break;
				}
			}
			appDo.updateRow(urlRow);
			CommonUtil.getPersistence().update(appDo);
		}else {
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"Invalid url Id Provided");
		}		
		// Returns the endpoint freshly re-read by id, taking the single element of the result
		// array.
		return APFAPIGetConfigurationUtil.getApplicationEndpoints(APFAPIConfigurationDOHandler.getEndpointsDo(null, endpointId)).getJSONObject(0);
	}
	/**
	 * action_type and execution_name both write ACTION_EXECUTION_ID. When both are present, the
	 * execution_name value is set last and is the one kept. Retry rows are replaced as a whole by
	 * deleting them all and then adding the request's list.
	 */
	public static JSONObject editActionData(Long actionId, JSONObject request, DataObject appDo) throws Exception {
		appDo = DBUtil.getDataObject("APFEntityActions","APP_ENTITY_ACTION_ID", actionId);
		if (appDo.containsTable("APFEntityActions")) {
			Row actionRow = appDo.getRow("APFEntityActions");
			if (request.has("action_type")) {
				Long actionTypeId = APFAPIConfigurationAdditionUtil.getActionTypeId(request.getString("action_type"));
				actionRow.set("ACTION_EXECUTION_ID", actionTypeId);
			}
			if (request.has("execution_name")) {
				actionRow.set("ACTION_EXECUTION_ID", APFAPIConfigurationAdditionUtil.getActionExecutionId(request.getString("execution_name"),null));
			}
			if (request.has("endpoint_id")) {
				APFAPIEditConfigurationUtil.editActionEndpointId(actionId, request.get("endpoint_id"), appDo);
			}
			if (request.has("retry")) {
				APFAPIDeleteConfigurationUtil.deleteRetries(actionId, appDo);
				APFAPIConfigurationAdditionUtil.addRetryRows(actionId, request.getJSONArray("retry"), appDo);  
			}
			if(request.has("parser_values")) {
				JSONObject parserValues=request.getJSONObject("parser_values");
				APFAPIEditConfigurationUtil.editParserValues(actionId,parserValues,appDo);
			}
			appDo.updateRow(actionRow);
			CommonUtil.getPersistence().update(appDo);
		} else {
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"Invalid action id provided");
		}
		return APFAPIGetConfigurationUtil.getActionData(APFAPIConfigurationDOHandler.getEntityActionDo(actionId, null, null), null, actionId).getJSONObject(0);
	}
	/**
	 * Maps each parser key to its column on the action's existing APFActionParserValues row. If
	 * the action has no such row, a new one is created from parserValues.
	 */
	public static void editParserValues(Long actionId,JSONObject parserValues,DataObject appDo) throws Exception {
		DataObject parserDo=DBUtil.getDataObject("APFActionParserValues", "APP_ENTITY_ACTION_ID",actionId);
		if(parserDo.containsTable("APFActionParserValues")) {
			Row parserRow=parserDo.getRow("APFActionParserValues");
			for(String key:parserValues.keySet()) {
				parserRow.set(APFConfigKeys.getColumnNamebyKey(key), parserValues.get(key));
			}
			parserDo.updateRow(parserRow);
			appDo.merge(parserDo);
		}else {
			APFAPIConfigurationAdditionUtil.addParserValues(actionId,parserValues, appDo);
		}
	}
	/**
	 * A null row means the action has no endpoint mapping yet, so one is created, with the id
	 * passed as a string. Otherwise URL_ID is repointed on the existing row.
	 */
	public static void editActionEndpointId(Long actionId,Object endpointId,DataObject appDo) throws Exception {
		DataObject endpointDo=DBUtil.getDataObject("APFEntityActionsVsAPIURLs","APP_ENTITY_ACTION_ID", actionId);
		Row endpointRow=endpointDo.getRow("APFEntityActionsVsAPIURLs"); 
		if(endpointRow==null) {
			APFAPIConfigurationAdditionUtil.createUrlActionRow(String.valueOf(endpointId), actionId, false, appDo);
		}
		else {
			endpointRow.set("URL_ID", endpointId);
			endpointDo.updateRow(endpointRow);
		}
		appDo.merge(endpointDo);
	}
	
	/**
	 * Events are loaded by EVENT_ID, and a null row means the id is unknown. An actions key
	 * replaces all of the event's action links by deleting the APFEventsVsActions rows and then
	 * recreating them from the request.
	 */
	public static JSONObject editEvents(Long eventId, JSONObject request, DataObject appDo) throws Exception {
			
		 	appDo=DBUtil.getDataObject("APFEvents", "EVENT_ID",eventId);
			Row eventRow=appDo.getRow("APFEvents");
		if(eventRow!=null) {
			if(request.has("event_name")) {
				eventRow.set("EVENT_NAME", request.getString("event_name"));
			}
			if(request.has("actions")) {
				APFAPIDeleteConfigurationUtil.deleteTableRow("APFEventsVsActions", "EVENT_ID", eventId, appDo);
				APFAPIConfigurationAdditionUtil.createEventActions(eventId, request.getJSONArray("actions"), appDo);
			}
			appDo.updateRow(eventRow);
			CommonUtil.getPersistence().update(appDo);
		}else {
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE,"Invalid eventId provided");
		}
		return  APFAPIGetConfigurationUtil.getEventData(null, eventId).getJSONObject(0);
	}
	/**
	 * Replaces all parameters of the endpoint: the existing APFAPIURLParams rows are deleted and
	 * the given list is added.
	 */
	public static void editParameters(Long endpointId,JSONArray parameters,DataObject appDo) throws Exception {
		APFAPIDeleteConfigurationUtil.deleteTableRow("APFAPIURLParams","URL_ID", endpointId, appDo);
		APFAPIConfigurationAdditionUtil.addParams(endpointId, parameters, appDo);
	}
	/**
	 * Updates the endpoint's existing APFAPIValues row key by key, and unknown keys are ignored.
	 * If no row exists, the whole structures object is added as a new one.
	 */
	public static void editStructures(Long endpointId,JSONObject structures,DataObject appDo) throws Exception {
		DataObject structureDo= DBUtil.getDataObject("APFAPIValues","URL_ID", endpointId);
		if(structureDo.containsTable("APFAPIValues")) {
			Row structureRow=structureDo.getRow("APFAPIValues");
			for(String key:structures.keySet()) {
				switch(key) {
				case "action_id": structureRow.set("SUCCESS_RESPONSE_STRUCTURE",structures.getString(key));
					break;
				case "failure_structure": structureRow.set("FAILURE_RESPONSE_STRUCTURE",structures.getString(key));
					break;
				case "request_structure": structureRow.set("REQUEST_STRUCTURE",structures.getString(key));
					break;
				case "success_structure": structureRow.set("SUCCESS_RESPONSE_STRUCTURE",structures.getString(key));
					break;
				// Both pagination sub-keys are optional, and an absent one leaves its column
				// unchanged.
				case "pagination":
					JSONObject paginationDetails=structures.getJSONObject(key);
					if(paginationDetails.has("token_identifier")) {
						structureRow.set("NEXT_TOKEN_RESPONSE_STRUCTURE",paginationDetails.getString("token_identifier"));
					}
					if(paginationDetails.has("token_format")){
						structureRow.set("NEXT_TOKEN_REQUEST_STRUCTURE",paginationDetails.getString("token_format"));
					}
				}
			}
			structureDo.updateRow(structureRow);
			appDo.merge(structureDo);
		}else {
			APFAPIConfigurationAdditionUtil.addEndpointStructure(endpointId, structures, appDo);
		}
	}
}
