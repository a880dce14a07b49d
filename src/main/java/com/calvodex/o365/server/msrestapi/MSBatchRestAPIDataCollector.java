/*
 * Groups single REST requests into batch POSTs of up to batchCount entries and sends each
 * sub-response back to a listener. Callers enqueue through addToBatchQueue, which gives each
 * request a numeric id, records a RequestTracker with the request and its parent data, and
 * rewrites the URL relative to the versioned endpoint. When the queue reaches batchCount it sends
 * through checkAndCollectBatch and getBatchObjects. getBatchObjects posts the batch, retries
 * batch-level errors and network failures, and for each sub-response either re-enqueues it (retry
 * or next page) or hands its values to the listener. Callers flush a partial queue with
 * checkAndCollectBatch and drop state with close.
 */
package com.calvodex.o365.server.msrestapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIService;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.calvodex.o365.server.util.CommonUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Collector Support Graph API Batch Request but its handled only for resources
 * which does not have any linked objects.
 * If you want to retrieve linked objects then first retrieve only property of collection (i.e transformOut) will not be called
 * Add them to linked object thru addToBatchQueue method whenever you required else Use MSRestAPIDataCollector
 */
public class MSBatchRestAPIDataCollector extends MSRestAPIDataCollector
{
    /**
     * Maximum number of sub-requests per POST, and the queue length that triggers a send; the
     * constructor lowers it to 3 for MFA_STATUS.
     */
    protected int batchCount = 20;
    /**
     * Source of sub-request ids; close does not reset it, so ids stay unique for the life of this
     * instance.
     */
    private int requestCount = 0;
    private Queue<JsonObject> batchQueue = new LinkedList<>();
    private Map<String, RequestTracker> requestTrackerMap = new HashMap<>();//Tracks each batched request by its id

	/**
	 * Largest delay asked for by per-item retries in the last response; it is slept once before
	 * the next send and then reset to zero.
	 */
	private Long batchDelayInMillis = 0L;

    private RestAPIRequest batchAPIRequest = null;
    private JsonObject additionalRequestHeaders = null;


    /**
     * Checked in this order; the first version found in a URL is the one stripped.
     */
    private static final String[] POSSIBLE_VERSIONS = {"v1.0","beta"};

    //MSBatchRestDataCollector should batch request one after another also when child class wants to batched inside batch request then MSBatchRestAPIDataCollector object should be created each time

    public MSBatchRestAPIDataCollector(Long accountId, RestAPIRequest leadingRequest) throws Exception
    {
        // The batch request, with its URL version and token, is built once and reused for every
        // batch this instance sends.
        batchAPIRequest = getBatchProcessingRequest( accountId,  leadingRequest );
        if("MFA_STATUS".equals(leadingRequest.getPathName())) {
        	batchCount = 3;
        }
        if("GROUP_MEMBERS".equals(leadingRequest.getPathName()))
        {
        	additionalRequestHeaders = new JsonObject();
        	// The same header object is attached to every sub-request queued by this instance.
        	additionalRequestHeaders.addProperty("ConsistencyLevel","eventual");
        }
    }
	
	public JSONObject getBatchObjects(RestAPIDataListener restApiDataListener) throws Exception
    {			
		   JSONObject result = new JSONObject();
		   // A stopped listener gets an empty result; nothing is sent and the queue is left as it
		   // is.
		   if(restApiDataListener.isStopped())
		   {
			   return result;
		   }
		  
			  if(batchAPIRequest.getRestApiService() == null)
			  {
				  RestAPIService restApiService = RestAPIUtil.getNewRestAPIService( batchAPIRequest ); 
				  batchAPIRequest.setRestApiService(restApiService);
			  }
			  
			  // retryCount counts batch-level retries and is passed to isRetryNeeded;
			  // retryForNetworkIssues counts consecutive network failures and resets once any
			  // response arrives.
			  int retryCount = 0;
			  int retryForNetworkIssues = 0;
			  JsonObject payload = new JsonObject();
			  boolean retry = false;
			  do
			  {
				  // Only a fresh attempt drains the queue; a retry resends the previous payload
				  // unchanged. For example, with 25 queued and batchCount 20, 20 are polled and
				  // sent and 5 stay queued.
				  if(!retry)
				  {
					  JsonArray batchRequestArray = new JsonArray();
					  for(int i=0,batchSize = Math.min(batchQueue.size(),batchCount);i<batchSize;i++)
					  {
						  batchRequestArray.add(batchQueue.poll());
					  }
					  
					  payload = new JsonObject();
					  payload.add("requests", batchRequestArray);
				  }
				  
				  // A throttling delay recorded from the previous response's items is applied
				  // before this send.
				  if(batchDelayInMillis>0)
	    		  {
					  logger.log( Level.INFO, "MSBatchRestAPIDataCollector:: Retry After in "+batchDelayInMillis/1000+" Seconds" );
	    			  Thread.sleep(batchDelayInMillis);
	    			  batchDelayInMillis = 0L;
	    		  } 
				  
				  batchAPIRequest.setPayload( payload );
				  retry = false;
				  boolean resetBatchToken = false;
				  Call<ResponseBody> call = batchAPIRequest.getRestApiService().post( batchAPIRequest.getPayload(),  batchAPIRequest.getUrl(), batchAPIRequest.getQueryMap(), batchAPIRequest.getHeadersMap() );
				  
				  try
				  {
					  Response<ResponseBody> execute = call.execute();
					  retryForNetworkIssues = 0;
					  String batchErrorMessage = "";
					  String batchErrorCode = "";
					  ResponseBody errBody = execute.errorBody();
					  
					  if(errBody != null)
					  {
						  // handleError may write into result, which is returned as it stands when
						  // RETURN_RESULT is set.
						  JSONObject errorObject = handleError(errBody.string(), execute.code(), batchAPIRequest, result);
						  
						  if(errorObject.optString("ERROR_CODE", null) != null)
						  {
							  batchErrorCode = errorObject.optString("ERROR_CODE");
						  }
						  
						  if(errorObject.optString("ERROR_MESSAGE", null) != null)
						  {
							  batchErrorMessage = errorObject.optString("ERROR_MESSAGE");
						  }
						  
						  if(errorObject.optBoolean("RETURN_NULL")) // NO I18N
						  {
							  return null;
						  }
						  else if(errorObject.optBoolean("RETURN_RESULT")) // NO I18N
						  {
							  return result;
						  }
						  else
						  {
						      batchErrorMessage = batchErrorMessage.isEmpty() ? execute.message() : batchErrorMessage;
							  // The final true marks this as the batch-level check; the per-item
							  // call further down passes false.
							  JSONObject retryObject = isRetryNeeded(execute.code(), batchErrorMessage, batchErrorCode, batchAPIRequest, execute.headers(), retryCount,true);
							  int retryBitArray = retryObject.optInt("RETRY_ARRAY", 0);
							  Long delayInMillis = retryObject.optLong("DELAY_IN_MS", 0L);
							  
							  if(!CommonUtil.isNthBitSet(retryBitArray, 0))//bit 0: retry the request
							  {
								  Map headers =  execute.headers().toMultimap();

                                  logger.info( "Batch Request:: Error Message: " + batchErrorMessage);
                                  logger.info( "Batch Request:: Error Code: " +  batchErrorCode);
                                  StringBuilder sb = new StringBuilder();
                                  for(Object o : headers.keySet()) {
                                      sb.append( o + ":"+headers.get( o )+"; ");
                                  }
                                  logger.info( "Headers: " + sb.toString());

                                  if(batchAPIRequest.getPayload() != null) {
                                      logger.info( "Batch API Payload: " );
                                      logger.info( batchAPIRequest.getPayload().toString() );
                                  }
                                  // Entries already polled into this payload are not put back, and
                                  // their trackers stay in requestTrackerMap.
                                  throw new MSRestAPIException(execute.code(), batchErrorCode,batchErrorMessage, new Exception(batchErrorMessage));
							  }

							  retry = true;//the same payload is sent again
							  
							  if(CommonUtil.isNthBitSet(retryBitArray, 1))//bit 1: count this retry
							  {
								  retryCount++;
							  }
							  
							  if(delayInMillis > 0)
							  {
								  Thread.sleep(delayInMillis);
								  logger.log( Level.INFO, "MSBatchRestAPIDataCollector - Batch request Error Code - "+execute.code()+" Retry After in "+delayInMillis/1000+" Seconds" );
							  }
							  logger.info("Retry happening from BATCH request: queue size: "+batchQueue.size());
						  }						  
					  }
					  
					  if(!retry) // This block doesn't deal with error condition in individual request of batch
					  {
						  // A successful batch clears the batch-level retry count.
						  retryCount = 0;
						  JSONObject response = new JSONObject(execute.body().string());
						  JSONArray responses = response.getJSONArray("responses");
						  
						  for(int j=0 ;j<responses.length();j++)
						  {
							  String errorCode = "";
							  String errorMessage = "";
							  boolean ignoreError = false;
						      JSONObject currentResponse = responses.getJSONObject(j);
						      String id = currentResponse.optString("id");
						      int code = currentResponse.optInt("status");
						      JSONObject headers = currentResponse.optJSONObject("headers");
						      JSONObject body = currentResponse.getJSONObject("body");
						      
							  // A response whose id has no tracker is skipped.
							  if(requestTrackerMap.containsKey(id))
							  {
								  RequestTracker tracker = requestTrackerMap.get(id);
								  RestAPIRequest currentRequest = tracker.getRequest();
								  JSONObject prevResult = tracker.getParentData();
								  
								  if(body.has("error"))
								  {
									  JSONObject currentErrorBody = handleError(body.getJSONObject("error").toString(), code, currentRequest, new JSONObject());
									  
									  if(currentErrorBody.has("ERROR_CODE"))
									  {
										  errorCode = currentErrorBody.optString("ERROR_CODE");
									  }
									  
									  if(currentErrorBody.has("ERROR_MESSAGE"))
									  {
										  errorMessage = currentErrorBody.optString("ERROR_MESSAGE");
									  }
									  
									  // Each item is judged against its own retry count, which is
									  // kept in its tracker across resends.
									  JSONObject retryObject = isRetryNeeded(code, errorMessage, errorCode, currentRequest, headers, tracker.getRetryCount(),false);
									  int retryBitArray = retryObject.optInt("RETRY_ARRAY", 0);
									  Long delayInMillis = retryObject.optLong("DELAY_IN_MS", 0L);
									  
									  if(CommonUtil.isNthBitSet(retryBitArray, 0)) 
									  {									  
										  if(CommonUtil.isNthBitSet(retryBitArray, 1))
										  {
										     tracker.incrementRetryCount();
										  }
										  
										  if(CommonUtil.isNthBitSet(retryBitArray, 2))//bit 2: refresh the parent batch token
										  {
											  resetBatchToken = true;
											  // break stops reading the rest of the responses; the
											  // resetBatchToken block below refreshes the token
											  // and resends the same payload.
											  break;
										  }
										  
										  // If two items ask for 2000 and 5000 ms, only 5000 ms is
										  // slept, once, before the next batch.
										  batchDelayInMillis = Math.max(batchDelayInMillis, delayInMillis);
										  
										  // Passing the id skips transformation and tracker
										  // creation, so the retry count carries over.
										  // Re-enqueuing can fill the queue and start a nested
										  // getBatchObjects before this loop ends.
										  addToBatchQueue(currentRequest,restApiDataListener,prevResult,id);//Retrying with the same id
									  }
									  else
									  {
										  // A RETURN_NULL or RETURN_RESULT flag drops the item
										  // silently instead of failing the whole batch.
										  ignoreError = currentErrorBody.optBoolean("RETURN_NULL") || currentErrorBody.optBoolean("RETURN_RESULT");
										  if(!ignoreError) {
											  logger.info( "MSBatchRestAPIDataCollector:: Error Message: " + errorMessage);
											  logger.info( "MSBatchRestAPIDataCollector:: Error Code: " +  code);
											  logger.info( "MSBatchRestAPIDataCollector:: Error body: " + body.getJSONObject( "error" ).toString() );
											  StringBuilder sb = new StringBuilder();
											  for(String o : headers.keySet()) {
												  sb.append( o + ":"+headers.get( o )+"; ");
											  }
											  logger.info( "Headers: " + sb.toString());

											  if(batchAPIRequest.getPayload() != null && batchAPIRequest.getPayload().size() > 0) {
												  logger.info( "Current Payload in batch:" );
												  logger.info( batchAPIRequest.getPayload().toString() );

											  }
											  throw new MSRestAPIException( code, errorCode, errorMessage, new Exception( errorMessage ) );
										  }
									  }
								  }								  
								  else
								  {
									  // The tracker is removed on success. A next page re-enters
									  // through the three-argument overload, so it gets a new id
									  // and again runs transformInOld and updatePathValues on
									  // prevResult.
									  requestTrackerMap.remove(id);
										  
									  if(body.has("odata.nextLink"))
									  {
										  // The offset 11 is the length of "$skiptoken=", so a
										  // link ending in "$skiptoken=X1" gives "X1".
										  String skipToken = body.optString("odata.nextLink", null).substring(body.optString("odata.nextLink", null).indexOf("$skiptoken=")+11);									  
										  currentRequest.setQuery("$skipToken", skipToken);
										  addToBatchQueue(currentRequest,restApiDataListener,prevResult);
									  }
									  else if(body.has("@odata.nextLink"))
									  {
										  // This form of next link is a full URL and replaces the
										  // request URL outright.
										  currentRequest.setUrl(body.optString("@odata.nextLink"));
										  addToBatchQueue(currentRequest,restApiDataListener,prevResult);
									  }
									  
									  // A body without a value array is treated as a single
									  // record.
									  JSONArray values = (body.has("value")) ? body.getJSONArray("value") : new JSONArray().put(body);
									  //For createdObjects and registeredUsers, the values are collected under the parent data instead of being processed as a response
									  if(currentRequest.getRawUrl().contains("createdObjects") || currentRequest.getRawUrl().contains("registeredUsers"))
									  {
										  String key = currentRequest.getRawUrl().contains("createdObjects") ? "createdObjects" : "registeredUsers";
										  if(prevResult.has(key))
										  {
											  // Later pages are appended to the values already
											  // collected under the same key.
											  prevResult.put(key, JSONUtil.appendJSONArray(prevResult.getJSONArray(key), values));
								  		  } 
										  else
										  {
								  		      prevResult.put(key, (values.length() > 0) ? values : null);
								  	      }
										  // Putting null leaves the key absent, so only collected values are updated
										  if(prevResult.has(key))
										  {
											  restApiDataListener.updateData(prevResult);
										  }
									  }
									  else
									  {
										  // All other resources pass the parent data and this
										  // page's values to the listener.
										  restApiDataListener.processResponse(currentRequest,prevResult,values);
									  }									  
								  }	 
							  }   
						  }
					  }
				  }
				  
				  catch(ConnectException | UnknownHostException | NoRouteToHostException | SocketTimeoutException e)
				  {
					  // Failures reach this point with counts 0, 1 and 2 and are retried after a 5
					  // s wait; the failure that finds the count at 3 is rethrown as IOException.
					  // Because retry is set, the same payload is resent.
					  if(retryForNetworkIssues == 3)
					  {
						  throw new IOException(e);
					  }
					  
					  logger.log( Level.INFO, "Retrying in 5 seconds due to temporary network issues" );
					  Thread.sleep(5*1000L);
					  retry = true;
					  retryForNetworkIssues++;
				  }
				  
				  // A token refresh resends the whole current payload and counts as a batch-level
				  // retry.
				  if(resetBatchToken)
				  {
					  logger.log( Level.INFO, "Parent Batch token is reset due to retry handling!" );
					  Thread.sleep(5*1000L);
					  batchAPIRequest.setHeader("BEARER_TOKEN", batchAPIRequest.getTokenClass().getNewToken(batchAPIRequest.getEndpoint()));
					  retry = true;
					  retryCount++;
				  }
			  }
			  while(retry && !restApiDataListener.isStopped());
				  
		  // Successful items go to the listener, so result holds only what handleError wrote into
		  // it.
		  return result;
    }

    public void addToBatchQueue(RestAPIRequest leadingRequest,RestAPIDataListener listener,JSONObject data) throws Exception
    {
        addToBatchQueue(leadingRequest,listener,data,null);
    }

    /**
     *This function basically reads data from requests and add it to batch queue
     * @param leadingRequest This should be the first level RestAPIRequest (i.e not from inside getBatchObject)
     * @param listener
     * @param data
     * @param id Id of a request being retried, or null for a new request
     * @throws Exception
     */
    public void addToBatchQueue(RestAPIRequest leadingRequest,RestAPIDataListener listener,JSONObject data,String id) throws Exception
    {
        if(id == null)//So for new requests set id to null ! and only read transformedIn detail from leading request for new request
        {		
        	if(leadingRequest.getJsonTransformer() != null && data != null)
        	{
        		// Transformation runs before updatePathValues, so path values are taken from the
        		// transformed data.
        		leadingRequest.getJsonTransformer().transformInOld(data);
        	}
        	if(data != null)
        	{
        		leadingRequest.updatePathValues( data );
        	}
            requestCount += 1;
            // Ids are decimal strings counting up from "1", matched against the "id" of each
            // sub-response.
            id = requestCount + "";
            RequestTracker tracker = new RequestTracker(leadingRequest,data);
            requestTrackerMap.put(id,tracker);
        }
        String method = leadingRequest.getType().getReqMethod();
        String url = leadingRequest.getUrlWithQueryParams();
        // With endpoint E, a URL E + "v1.0/users?$top=5" becomes "/users?$top=5". If E + version
        // is not literally in the URL, it stays as it was.
        for(String version : POSSIBLE_VERSIONS){
            if(url.contains(version)){
                url = url.replace(leadingRequest.getEndpoint() + version,"");
                break;
            }
        }
        JsonObject request = new JsonObject();
        request.addProperty("url", url);
        request.addProperty("method", method);
        request.addProperty("id", id);
        if(additionalRequestHeaders != null){
            request.add("headers", additionalRequestHeaders);
        }
        batchQueue.add(request);
        // Reaching batchCount sends right away, from within this call.
        if(batchQueue.size() >= batchCount)
        {
        	checkAndCollectBatch(listener);
        }
    }

    /**
     * Sends at most one batch per call. Retries and next pages stay queued, so a caller drains the
     * queue by calling until this returns false.
     */
    public boolean checkAndCollectBatch(RestAPIDataListener listener) throws Exception
    {
    	if(batchQueue.isEmpty())
    	{
    		return false;
    	}
    	else
    	{
    		getBatchObjects(listener);
    	}
    	return true;
    }

    private RestAPIRequest getBatchProcessingRequest(Long accountId, RestAPIRequest leadingRequest) throws Exception
    {
    	// Batch settings come from the GRAPH_BATCH_API configuration for this account.
    	RestAPIRequest restApi =  RestAPIUtil.getRestAPIRequest( "GRAPH_BATCH_API", accountId );

    	//Modifies the version of url depending on the version of leading Request
    	if(restApi.getName().equalsIgnoreCase("GRAPH_API"))
    	{
			String modUrl = restApi.getUrl();
			if(leadingRequest.getUrl().contains("beta"))//Currently beta&v1.0 won't be in same batch
			{
				modUrl = modUrl.replace("v1.0", "beta");
			}
				
			restApi.setUrl(modUrl);
    	}

		// The token is fetched once here and is only refreshed on the resetBatchToken path in
		// getBatchObjects.
		restApi.setHeader("BEARER_TOKEN",  restApi.getToken());

    	return restApi;
    }

    /**
     * requestCount is kept, so ids queued after close do not repeat earlier ones.
     */
    public void close() {
        batchQueue.clear();
        requestTrackerMap.clear();
    }
    
    /**
     * Links a batch id to its request, the parent data passed to the listener, and that item's own
     * retry count.
     */
    public static class RequestTracker
    {
    	private RestAPIRequest request;
    	private JSONObject parentData;
    	private int retryCount;
    	RequestTracker(RestAPIRequest request,JSONObject data)
    	{
    		this.request = request;
    		this.parentData = data;
    		this.retryCount = 0;
    	}
    	
    	void setParentData(JSONObject data)
    	{
    		this.parentData = data;
    	}

		public RestAPIRequest getRequest() {
			return request;
		}

		public void setRequest(RestAPIRequest request) {
			this.request = request;
		}

		public JSONObject getParentData() {
			return parentData;
		}

		public int getRetryCount() {
			return retryCount;
		}

		public void setRetryCount(int retryCount) {
			this.retryCount = retryCount;
		}
		
		public void incrementRetryCount()
		{
			this.retryCount += 1;
		}
    }

}
