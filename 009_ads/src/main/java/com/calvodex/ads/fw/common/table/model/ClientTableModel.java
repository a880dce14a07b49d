/*
 * Runs one client table request as a fixed pipeline of overridable steps. It builds a request
 * handler from the JSON, runs preAction and checks role-based access. If access is allowed, it
 * loads an adapter and passes it through column selection, sorting, settings, criteria, query
 * finalization, result loading and post-processing before setting the response. Every step
 * receives the same ClientRequestHandler and table request handler, and the adapter steps share
 * one adapter, so later steps see what earlier ones configured. The base steps do nothing or pass
 * values through, so subclasses override only the steps they need.
 */
package com.calvodex.ads.fw.common.table.model;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.delegation.role.RoleHandler;
import com.calvodex.ads.fw.common.delegation.role.UserDelegationObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.util.UITableUtil;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ClientTableModel implements ADSUITableModel {

	@Override
	public void execute(ClientRequestHandler requestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder) throws IOException {
		
		// A BaseStatusCode thrown by any step becomes the response status as it is; any other
		// Exception is printed and replaced by status 7427, so step failures reach the caller only
		// as a status on the response.
		try { 
			
			BaseClientTableRequestHandler tableRequestHandler = loadRequestHandler(requestJSON, requestHandler.getLocale());
		
			preAction(requestHandler, tableRequestHandler, responseBuilder);
			
			// A denied check sets status 7426 and skips every adapter step, but postAction below
			// still runs.
			if(!checkISAllowedAccess(requestHandler,tableRequestHandler)){
				
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			}
			else {
				
				// The adapter loaded here is the single object that each following step configures
				// in turn, so the order of these calls is the order in which the query is
				// assembled.
				ClientTableDataAdapter tableDataAdapter = loadAdapter(requestHandler, tableRequestHandler);
				
				initializeDataAdapters(requestHandler, tableRequestHandler,tableDataAdapter, responseBuilder);
				
				selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
				
				addSortColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
				
				updateAdapterSettings(requestHandler, tableRequestHandler, tableDataAdapter);
				
				addCriteriaForTable(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder);
				
				finalizeSelectQuery(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder);
				
				JSONArray resultJsonArray = loadResult(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder);
			
				resultJsonArray = postProcessResult(requestHandler, tableRequestHandler, tableDataAdapter,responseBuilder, resultJsonArray);
				
				// A null or empty result leaves the response unset and skips
				// customizeSearchResults; with the defaults, loadResult's null passes unchanged
				// through postProcessResult and stops here.
				if(resultJsonArray!=null && resultJsonArray.length()>0){
					resultJsonArray = customizeSearchResults(requestHandler, tableRequestHandler, resultJsonArray);
					responseBuilder.setResponse(resultJsonArray);
				}
			}
			// Runs on both the allowed and the denied path, but not when an earlier step threw.
			postAction(requestHandler, tableRequestHandler, responseBuilder);
			
		}
		catch(BaseStatusCode statusCode) {
			responseBuilder.setStatus(statusCode);
		}
		catch(Exception exp) {
			exp.printStackTrace();
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
	}
	
	/**
	 * Returns null here; an override supplies the handler that preAction, the access check and
	 * every later step receive.
	 */
	@Override
	public BaseClientTableRequestHandler loadRequestHandler(JSONObject requestJSON, Locale locale) throws BaseStatusCode {
		return null;
	}	

	@Override
	public void preAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
	}

	/**
	 * Returns null here; whatever an override returns is the adapter passed to all the steps that
	 * follow.
	 */
	@Override
	public ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode {
		return null;
	}

	@Override
	public void initializeDataAdapters(ClientRequestHandler requestHandler, 	BaseClientTableRequestHandler tableRequestHandler,ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) {
	}

	@Override
	public void selectColumnsForTable(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
	}

	@Override
	public void addSortColumnsForTable(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode,JSONException {		
	}

	@Override
	public void updateAdapterSettings(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) {
	}

	@Override
	public void addCriteriaForTable(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {
	}

	@Override
	public void finalizeSelectQuery(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) {
	}

	@Override
	public JSONArray loadResult(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
		return null;
	}

	/**
	 * By default the loaded array passes through unchanged; whatever an override returns replaces
	 * the result, and returning null or an empty array means no response is set.
	 */
	@Override
	public JSONArray postProcessResult(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter,ResponseBuilder responseBuilder,JSONArray resultJSONArray) throws BaseStatusCode, JSONException {
		return resultJSONArray;
	}
	
	/**
	 * Called only with a non-empty array, after post-processing; the default returns it unchanged.
	 */
	@Override
	public JSONArray customizeSearchResults(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler,JSONArray resultJsonArray) throws BaseStatusCode{
		return resultJsonArray;
	}
	
	@Override
	public void postAction(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler,ResponseBuilder responseBuilder) throws BaseStatusCode {
	}
	
	/**
	 * @Method		: checkISAllowedAccess(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler)
	 * @Action 		: To find user access to this table incase of role based installation
	 * @Return 		: boolean(TRUE or FALSE)
	 * @Arguments	: ClientRequestHandler,BaseClientTableRequestHandler
	 */	
	protected boolean checkISAllowedAccess(ClientRequestHandler requestHandler,BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode {
		
		// With role-based authorization off, every table is allowed. With it on, access needs a
		// delegation object for the user that accepts this table's id, so a user without a
		// delegation object is denied.
		if(RoleHandler.isRoleBasedAuthorizationEnabled()) {
			
			Long tableId = UITableUtil.getUITableID(tableRequestHandler.getTableIdentifier().getTableName());
	    	
	    	UserDelegationObject delegationObject = UserDelegationObject.getUserDelegationObject(requestHandler.getUserID());
	    	
	    	if(delegationObject!=null && delegationObject.isUITableAccessible(tableId)) {
	    		
	    		return true;
	    	}
		}
		else {
			return true;
		}
		return false;
	}

}
