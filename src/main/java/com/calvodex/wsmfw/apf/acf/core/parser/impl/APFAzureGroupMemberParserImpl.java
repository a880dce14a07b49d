/*
 * Extends the REST parser so that, after normal parsing, the outcome is written to cache storage.
 * A successful, non-retried result must be a JSONArray of group objects. Each group id is appended
 * to a list under apf-ds-<refId>_<actionGroupId>, and each member to a list under
 * <refId>_<groupId>. A _META entry under the first key then receives the status, delta token and
 * HTTP status. Exceptions, whether recorded by the parent or thrown while storing, are written to
 * that _META entry instead.
 */
package com.calvodex.wsmfw.apf.acf.core.parser.impl;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserBean;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;

import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFAzureGroupMemberParserImpl extends APFActionRESTAPIParserImpl{

	private static final Logger LOGGER = Logger.getLogger(APFAzureGroupMemberParserImpl.class.getName());
	
	/**
	 * Method to parse the response or exception generated from {@link APFActionExecutor} or {@link APFActionBuilder} or its implementation. 
	 * and store the response in DS.
	 * Developer can override this method based on their specific changes.
	 */
	@Override
	public void doParse() throws Exception {
	
		// super.doParse must run first, since it fills actionResult and the delta token read
		// below.
		super.doParse();
		executeParseLogic(actionResult, actionInput, actionParserBean, actionExecutorBean);

	}

	/**
	 * Static, with all state passed in as parameters, so it does not use instance fields.
	 * Exceptions from the try block are caught and written to the _META entry.
	 */
	public static void executeParseLogic(APFActionResult actionResult, APFActionInput actionInput,
			APFActionParserBean actionParserBean, APFActionExecutorBean actionExecutorBean) {
		try {

			if(actionResult.getResult() instanceof Exception) {

				Exception exception = (Exception) actionResult.getResult();

				JSONObject data = new JSONObject();
				data.put("EXCEPTION_TITLE", exception.getMessage());
				data.put("EXCEPTION_TRACE", exception);

				LOGGER.log(Level.INFO,"Exception is going be stored in the data storage");

				JSONObject responseStructure = APFActionParserUtil.constructResponseStructure(null,actionResult.getResultStatus(),actionResult.getIsRetried(), data, null, null,true);
				APFCacheStorageUtil.put("apf-ds-"+actionInput.getRefId()+"_"+actionInput.getExecutableActionGroupId()+"_META", responseStructure.toString());
			}
			else {

				// A pending retry writes nothing, so no _META entry is created for this attempt.
				if(!actionResult.isRetryNeeded()) {
					String deltaToken = actionResult.getResultStatus() ? actionParserBean.getDeltaToken() : null;

					LOGGER.log(Level.FINE,"Result is going be stored in the data storage");

					String cacheName = "apf-ds-"+actionInput.getRefId()+"_"+actionInput.getExecutableActionGroupId();
					
					// Example: with refId R, action group 7 and one group {id: g1, member: [m1,
					// m2]}, g1 is appended to apf-ds-R_7, and m1 then m2 are appended to R_g1. A
					// result that is not a JSONArray, or a group without a string id, throws and
					// lands in the catch.
					JSONArray jsonArray = (JSONArray) actionResult.getResult();
		    		for(int i=0; i<jsonArray.length(); i++){
		    			
		    			JSONObject group = jsonArray.getJSONObject(i);
		    			String groupId = group.getString("id");
		    			JSONArray groupMembers = null;
		    			
		    			// The group id is listed only when no member list exists yet under
		    			// refId_groupId, so a group whose members were stored by an earlier call
		    			// is not listed again.
		    			if(!APFCacheStorageUtil.containsKey(actionInput.getRefId()+"_"+groupId)) {
		    				APFCacheStorageUtil.putList(cacheName, Collections.singletonList(groupId));
		    			}
		    			
		    			if(group.has("member")) {
		    				groupMembers = group.getJSONArray("member");

		    				for(int j=0; j<groupMembers.length(); j++){
		    					APFCacheStorageUtil.putList(actionInput.getRefId()+"_"+groupId, Collections.singletonList(groupMembers.getJSONObject(j)));
		    				}
		    			}
		    		}
		    		
					// Data is passed as null here, so the _META entry carries only the status,
					// retry flag, delta token and HTTP status, not the groups.
					JSONObject responseStructure = APFActionParserUtil.constructResponseStructure(null,actionResult.getResultStatus(),actionResult.getIsRetried(), null, deltaToken, ((HttpUtil.HttpResult) actionExecutorBean.getActionResponse()).getStatus(),false);
					APFCacheStorageUtil.put(cacheName+"_META", responseStructure.toString());
				}
				else {
					LOGGER.log(Level.INFO,"No exception found and action is eligible for retry");
				}
			}	
		}
		catch(Exception e) {

			LOGGER.log(Level.SEVERE,"Exception occurred in REST API parser", e);

			JSONObject data = new JSONObject();
			data.put("EXCEPTION_TITLE", e.getMessage());
			data.put("EXCEPTION_TRACE", e);
			JSONObject responseStructure = APFActionParserUtil.constructResponseStructure(null,actionResult.getResultStatus(),actionResult.getIsRetried(), data, null, null,true);
			APFCacheStorageUtil.put("apf-ds-"+actionInput.getRefId()+"_"+actionInput.getExecutableActionGroupId()+"_META", responseStructure.toString());

		}
	}
}
