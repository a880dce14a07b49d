/*
 * Fetches Exchange data through REST requests, either sharded across worker threads or as one
 * call. The sharded path clones a request seventeen times and narrows each copy by the first
 * character of ExternalDirectoryObjectId: one copy for each of 0–9 and a–f, plus one for objects
 * where it is null. These copies run as ForkedDataCollector tasks that share one listener, at most
 * six at a time. The static helpers build an incremental time filter from the last successful
 * generation. They also route a request by response type to getObjects, which fills path values
 * into cmdlet parameters before handing the request to MSRestAPIDataCollector.
 */
package com.calvodex.o365.server.reports.collector;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.RestAPIListener;
import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ExchangeRestAPICollector {

	protected static Logger logger = Logger.getLogger("O365Logger");
	
	/**
	 * Returns only after every shard has finished, because errors are collected rather than thrown
	 * at once. The last MSRestAPIException seen is rethrown first; failing that, the last error
	 * message is wrapped in a plain Exception. The same listener object is handed to every shard
	 * task.
	 */
	public void collectWithObjectIdFilter(RestAPIRequest request, RestAPIListener listener) throws Exception{
		
		String errorMessage = null;
		MSRestAPIException msRestAPIException = null;
		
		HashMap<Future, ForkedDataCollector> collectors = new HashMap<Future, ForkedDataCollector>();
		// The pool is shut down once every task has been drained.
		ExecutorService THREAD_POOL = Executors.newFixedThreadPool(6);
		// Objects are split by the first character of their ExternalDirectoryObjectId; '*' covers objects without one
		char[] values = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c' , 'd', 'e', 'f', '*'};
		
		// i advances only when a shard is submitted. While six are in flight, the else branch
		// blocks until one finishes, so this method never has more than six shards in the pool.
		for (int i = 0; i < values.length;) {
			if(collectors.size() < 6) {
				ForkedDataCollector dataCollector = new ForkedDataCollector();
				
				RestAPIRequest clonedRequest = request.clone();
				if(clonedRequest.getUrl().endsWith("/InvokeCommand")) {
					// For example, 'a' gives "ExternalDirectoryObjectId  -like 'a*'", while '*'
					// gives "ExternalDirectoryObjectId -eq 'null'".
					String extDirectoryOBjectIDFilter = values[i] == '*' ? "ExternalDirectoryObjectId -eq 'null'" : "ExternalDirectoryObjectId  -like '{0}*'".replace("{0}", String.valueOf(values[i]));
					JsonObject payload = clonedRequest.getPayload();
					// If the payload has no CmdletInput, no filter is added and this shard is sent
					// without the object-id restriction.
					if(payload.size()>0 && payload.has("CmdletInput")) {
						JsonObject cmdletInput = payload.getAsJsonObject("CmdletInput");
						if(cmdletInput.has("Parameters")) {
							JsonObject parameters = cmdletInput.getAsJsonObject("Parameters");
							if(parameters.has("Filter")) {
								JsonPrimitive existingFilters = parameters.getAsJsonPrimitive("Filter");
								String existingFilter = existingFilters.getAsString();
								// An existing filter F becomes "F -and ExternalDirectoryObjectId
								// -like '3*'" for the '3' shard.
								parameters.addProperty("Filter", existingFilter + " -and "+extDirectoryOBjectIDFilter);
							}
							else {
								CommandHandler.addPayloadParameter(payload, "Filter", extDirectoryOBjectIDFilter);
							}
						}
						else {
							// With no Parameters object, one is created that holds only the shard
							// filter.
							JsonObject parameters = new JsonObject();
							parameters.addProperty("Filter", extDirectoryOBjectIDFilter);
							cmdletInput.add("Parameters", parameters);
						}
					}
				}
				else {
					Map<String, String> queryMap = clonedRequest.getQueryMap();

					// For example, '7' gives "(startswith(ExternalDirectoryObjectId,'7'))".
					String extDirectoryOBjectIDFilter = values[i] == '*' ? "(ExternalDirectoryObjectId eq null)" : "(startswith(ExternalDirectoryObjectId,'{0}'))".replace("{0}", String.valueOf(values[i]));
					if(queryMap != null) {
						String filter = queryMap.get("$filter");
						if(filter != null) {
							// An existing $filter A becomes "A and
							// (startswith(ExternalDirectoryObjectId,'7'))".
							filter += " and "+extDirectoryOBjectIDFilter;
							queryMap.put("$filter", filter);
						}
						else {
							queryMap.put("$filter", extDirectoryOBjectIDFilter);
						}
					}
					else {
						queryMap = new HashMap<String, String>();
						queryMap.put("$filter", extDirectoryOBjectIDFilter);
					}
					// Writing the map back is what attaches the filter when the map was created
					// just above.
					clonedRequest.setQueryMap(queryMap);
				}
				
				dataCollector.setRequest(clonedRequest);
				dataCollector.setListener(listener);
				Future collector = THREAD_POOL.submit(dataCollector);
				collectors.put(collector, dataCollector);
				i++;
			}
			else {
				boolean completed = false;
				// Each not-done future costs a 500 ms sleep, so a full pass over six pending
				// shards waits about three seconds before rescanning.
				while(!completed) {
					
					for(Future collector: collectors.keySet()) {
						
						if(collector.isDone() == true) {
							
							// A later failure overwrites an earlier one, so only the most recent
							// error of each kind is reported.
							if(collectors.get(collector).getMSRestAPIException() != null) {
								msRestAPIException = collectors.get(collector).getMSRestAPIException();
							}
							if(collectors.get(collector).getErrorMessage() != null) {
								errorMessage = collectors.get(collector).getErrorMessage();
							}
							
							// Breaking right after the removal stops the for-each from continuing
							// over the modified HashMap key set, which would throw
							// ConcurrentModificationException.
							collectors.remove(collector);
							completed = true;
							break;
						}
						else {
							try {
								Thread.sleep(500);
							} catch (InterruptedException exception) {
								// An interrupt is only logged, and the waiting continues.
								CommonConstants.logger.log(Level.INFO, "",exception);
							}
						}
					}
				}
			}
		}
		// After all seventeen shards are submitted, this drains the remaining ones (up to six) in
		// the same way.
		while(collectors.isEmpty() == false) {
			for(Future collector: collectors.keySet()) {
				
				if(collector.isDone() == true) {
					
					if(collectors.get(collector).getMSRestAPIException() != null) {
						msRestAPIException = collectors.get(collector).getMSRestAPIException();
					}
					if(collectors.get(collector).getErrorMessage() != null) {
						errorMessage = collectors.get(collector).getErrorMessage();
					}
					
					collectors.remove(collector);
					break;
				}
				else {
					try {
						Thread.sleep(500);
					} catch (InterruptedException exception) {
						CommonConstants.logger.log(Level.INFO, "",exception);
					}
				}
			}
		}
		
		// Reached only after the drain loop has emptied the map, so no shard task is still
		// pending.
		THREAD_POOL.shutdown();
		
		// The MSRestAPIException takes precedence; errorMessage is thrown only when no such
		// exception was recorded.
		if(msRestAPIException != null) {
			throw msRestAPIException; 
		}
		if(errorMessage != null) {
			throw new Exception(errorMessage); 
		}
	}

	/**
	 * Returns null for a full sync, or when no successful generation is recorded, meaning no time
	 * restriction. Otherwise the last success time, minus one hour, is formatted in UTC as
	 * MM/dd/yyyy HH:mm:ss. It is then compared with attribName using "-gt" for InvokeCommand calls
	 * and OData "gt" otherwise.
	 */
	public static String getTimeFilter(Long reportId, Long accountID, boolean isFullSync, boolean isInvokeAPI, String attribName) {
		
		String timeFilter = null;
		if(isFullSync == false) {
			Long generationStartTime = ReportHandler.getLastSuccessGenerationTime(reportId, accountID);
			
			if(generationStartTime != null){

				generationStartTime = generationStartTime - (60*60*1000L);  //Moving the generation Start Time back by an hour
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
				sdf.applyPattern("MM/dd/yyyy HH:mm:ss");
				// For example, a last success at 10:30:00 UTC yields a filter of attribName -gt
				// '…09:30:00' when isInvokeAPI is true.
				timeFilter = attribName + (isInvokeAPI ? " -gt '" : " gt '")+sdf.format(new Date(generationStartTime))+"'";
			}
		}
		return timeFilter;
	}

	//Handler for Get Objects APIs
	public static JSONObject getObjects(RestAPIRequest request, RestAPIDataListener listener, JSONObject data) throws Exception {
		
		// Only the clone is edited, while path values are read from the original request.
		RestAPIRequest clonedRequest = request.clone();
		if (clonedRequest.getUrl().endsWith("/InvokeCommand")) {

			JsonObject payload = clonedRequest.getPayload();

			if (payload.size() > 0 && payload.has("CmdletInput")) {
				JsonObject cmdletInput = payload.getAsJsonObject("CmdletInput");
				if (cmdletInput.has("Parameters")) {
					JsonObject parameters = cmdletInput.getAsJsonObject("Parameters");
					// Path-value keys are replaced in the serialized parameters text, so every
					// occurrence, in names or values, becomes the mapped value before the text is
					// reparsed as JSON. For example, key K with value V turns {"Identity":"K"}
					// into {"Identity":"V"}.
					String paramsAsString = parameters.toString();
					Map<String, String> pathValues = request.getPathValues();
					for (Iterator<String> it = pathValues.keySet().iterator(); it.hasNext();) {
						String k = it.next();
						paramsAsString = paramsAsString.replace(k, pathValues.get(k));
					}
					parameters = JsonParser.parseString(paramsAsString).getAsJsonObject();
					cmdletInput.add("Parameters", parameters);
				} else {
					// CmdletInput always ends up with a Parameters object, even an empty one.
					JsonObject parameters = new JsonObject();
					cmdletInput.add("Parameters", parameters);
				}

			}
		} else {
			// For URLs other than InvokeCommand, the query map is set back unchanged.
			Map<String, String> queryMap = clonedRequest.getQueryMap();
			clonedRequest.setQueryMap(queryMap);
		}

		return MSRestAPIDataCollector.collectData(clonedRequest, listener, data);
	}

	//Common method used to call different API of Exchange
	public static JSONObject collectData(RestAPIRequest request, RestAPIDataListener restApiDataListener, JSONObject data) throws Exception {
		
		// Only JSONObject responses are handled, and any other response type returns null. A null
		// response type makes the switch throw NullPointerException.
		switch (request.getResponseType()) {
		
			case JSONObject:
			
				return getObjects(request, restApiDataListener, data);
			
			default:
			
				return null;
		}
	}
	
}
