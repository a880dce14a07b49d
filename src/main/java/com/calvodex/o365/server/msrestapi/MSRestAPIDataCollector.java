/*
 * Fetches data from a REST service, follows OData paging links, interprets error bodies and
 * decides whether and how to retry. The listener-driven getObjects is the main path: it runs one
 * call per pass and sends any error body through handleError and then isRetryNeeded. On success it
 * merges path values, applies the request's transformer, picks the next URL from a next or delta
 * link and hands each page to the listener. The simpler getObjects(request) and getObject gather
 * their results directly and retry only on 401 token errors, while collectData chooses a path by
 * response type. The RestAPIRequest is the shared state: its URL, query map, bearer token header
 * and Prefer page size are changed in place as pages and retries go on, so it must not be reused
 * for unrelated calls while a collection runs.
 */
package com.calvodex.o365.server.msrestapi;

import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.reports.listener.ExchangeObjectListener;
import com.calvodex.o365.server.restapi.RestAPIAbstractCollector;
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
import java.util.Map;
import java.util.logging.Level;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Every member is static, so all per-call state lives in the RestAPIRequest, the listener and the
 * JSON objects passed in.
 */
public class MSRestAPIDataCollector extends RestAPIAbstractCollector
{
    /**
     * Lower bound for halving the page size on 504 and 502 responses: a halved size is applied
     * only if it is strictly greater than 14, so 30 becomes 15 but 28 is left as it is.
     */
    private static final int MINIMUM_PAGE_SIZE = 14;

    /**
     * Returns a result that holds only control data, DELTA_LINK or INITIATE_FULL_SYNC; the page
     * data go to the listener. It returns null when handleError marks the error as one to swallow.
     * previousResult is the accumulator that createdObjects and registeredUsers pages are appended
     * to.
     */
    public static JSONObject getObjects(RestAPIRequest request,RestAPIDataListener restApiDataListener, JSONObject previousResult) throws Exception
    {
        JSONObject result=new JSONObject();
        // A listener that is already stopped gets an empty result before any request is built or
        // sent.
        if(restApiDataListener.isStopped()) {
            return result;
        }
     
        RestAPIService restApiService;
        // The service is created once and stored on the request, so later pages and later calls
        // with the same request reuse it.
        if(request.getRestApiService()==null){
        	restApiService = RestAPIUtil.getNewRestAPIService(request);
        	request.setRestApiService(restApiService);
        }else{
        	restApiService = request.getRestApiService();
        }
        String next;
        // retryCount counts error retries that have bit 1 set and resets on every successful page;
        // retryForNetworkIssues counts consecutive connection failures and resets whenever any
        // HTTP response arrives.
        int retryCount=0;
        int retryForNetworkIssues=0;
        Boolean retry=false;      
        do{
        	// Each pass starts with no retry and no next page; the loop goes on only if one of
        	// them is set again below.
        	retry = false;
        	next = null;
            //execute call            
            Call<ResponseBody> call;
            // A non-empty payload makes the call a POST; otherwise the URL is fetched with a GET.
            if(request.getPayload() != null && request.getPayload().size() > 0) {
                call = restApiService.post(request.getPayload(), request.getUrl(), request.getQueryMap(),request.getHeadersMap());
            } else {
                call = restApiService.getRawjson(request.getUrl(), request.getQueryMap(),request.getHeadersMap());
            }
            try {
                Response<ResponseBody> execute = call.execute();
                // Any HTTP response, even an error status, ends a run of network failures.
                retryForNetworkIssues = 0;
                String errorMessage = "", errorCode = "";
                JSONObject errorObject = null;
                ResponseBody errBody = execute.errorBody();

                int responseCode = execute.code();
                if(errBody!=null) {
                    String errorBody = errBody.string();
                    // Besides classifying the error, handleError may write INITIATE_FULL_SYNC into
                    // result, which is what the RETURN_RESULT branch below hands back.
                    errorObject = handleError(errorBody,responseCode,request,result);
                    // handleError leaves out ERROR_CODE or ERROR_MESSAGE when the value is null,
                    // so a missing key keeps the empty default here.
                    errorCode=errorObject.optString("ERROR_CODE",null)!=null?errorObject.optString("ERROR_CODE"):errorCode;
                    errorMessage=errorObject.optString("ERROR_MESSAGE",null)!=null?errorObject.optString("ERROR_MESSAGE"):errorMessage;

                    // RETURN_NULL covers missing objects and the ignored 403 and 404 site or team
                    // requests. RETURN_RESULT covers an expired delta link, and in that case
                    // result carries INITIATE_FULL_SYNC.
                    if(errorObject.optBoolean("RETURN_NULL")) {
                        return null;
                    } else if(errorObject.optBoolean("RETURN_RESULT")) {
                        return result;
                    }
                    //Get error values for retrying
                    errorCode=errorCode.isEmpty()?String.valueOf(responseCode):errorCode;
                    // With no code from the body, the HTTP status text is used instead, for
                    // example "429". With no message, the HTTP reason phrase is used, so
                    // isRetryNeeded always gets something to match.
                    errorMessage=errorMessage.isEmpty()?execute.message():errorMessage;
                    // changeToken is true here, so token-related branches in isRetryNeeded put a
                    // fresh bearer token on the request before the retry.
                    JSONObject retryObject = isRetryNeeded(responseCode, errorMessage, errorCode, request, execute.headers(), retryCount, true);
                    int retryBitArray = retryObject.optInt("RETRY_ARRAY", 0);
                    Long delayInMillis = retryObject.optLong("DELAY_IN_MS", 0);
                    // Bit 0 means retry and bit 1 means the retry counts toward the limits. For
                    // example, 3 retries and counts, while 1, set when a 504 only halves the page
                    // size, retries without counting.
                    if(CommonUtil.isNthBitSet(retryBitArray, 0)) {
                        retry=true;
                        if(CommonUtil.isNthBitSet(retryBitArray, 1)) {
                            retryCount++;
                        }
                        // The wait happens inside the loop before the next call, so a 10-second
                        // throttle delay blocks this thread.
                        if(delayInMillis > 0) {
                            Thread.sleep(delayInMillis);
                            logger.log(Level.INFO, "MSRestAPIDataCollector :: Error Code - " + errorCode+" Retry After in "+(delayInMillis/1000)+" Seconds");
                        }
                    } else {
                        // This branch only logs the details of an error that will not be retried.
                        // Whether it is thrown or ignored is decided at the end of the try block.
                        String pathName = request.getPathName();
                        Map<String, String> queryMap = request.getQueryMap();
                        Level logLevel = getLogLevelForError(pathName, errorBody, responseCode);
                       // Error bodies that contain "Bearer" are never written to the log; only the
                       // URL, status, payload, select and headers are.
                       if(!errorBody.contains("Bearer")) {
                        	logger.log(logLevel, "ErrorBody: " + errorBody);
                        }
                        logger.log(logLevel, "Request URL: " + request.getUrl());
                        logger.log(logLevel, "Error code: " + responseCode);
                        if(pathName.contains("INVOKE_COMMAND")) {
                            if(request.getPayload()!=null){
                                logger.log(logLevel, "Invoke payload::");
                                logger.log(logLevel, request.getPayload().toString());
                            }

                        }
                        if(queryMap != null && queryMap.get("$select") != null) {
                            logger.log(logLevel, "Select: "+queryMap.get("$select"));
                        }
                        // Response headers are joined as "name:[values]; " for a single log line.
                        Map headers = execute.headers().toMultimap();
                        StringBuilder sb = new StringBuilder();
                        for(Object o : headers.keySet()) {
                            sb.append(o).append(":").append(headers.get(o)).append("; ");
                        }
                        logger.log(logLevel, "Headers:: " + sb.toString());
                    }
                }
                // A retry skips both the success handling and the throw below; the loop condition
                // then sees retry set and sends the same URL again.
                if(retry){
                    continue;
                }
                if(errBody==null){
                    // A good page resets the error retry budget, so the limits in isRetryNeeded
                    // apply to consecutive failures only.
                    retryCount=0;
                    JSONObject ob= new JSONObject(execute.body().string());
                    // The request's path values are merged into the page object before the
                    // transformer and the listener see it.
                    if(request.getPathValues()!=null) JSONUtil.mergeJSON(new JSONObject(request.getPathValues()), ob,true);

                    JSONTransformer jsonTransformer = request.getJsonTransformer();
                    if (jsonTransformer != null) {
                        jsonTransformer.transformInOld(ob);
                    }

                    // With the legacy "odata.nextLink", the URL stays the same and only the skip
                    // token is carried forward. For example, a link ending in "$skiptoken=abc"
                    // sets the query "$skipToken" to "abc".
                    if(ob.has("odata.nextLink")) {
                        next = request.getUrl();
                        String skipToken=ob.optString("odata.nextLink",null).substring(ob.optString("odata.nextLink",null).indexOf("$skiptoken=")+"$skiptoken=".length());
                        request.setQuery("$skipToken",skipToken);
                        // The token is checked before the next page is fetched; if it is no longer
                        // valid, the request's current token is written to the header.
                        boolean isValidToken=request.getTokenClass().isValid(request.getEndpoint());
                        if(!isValidToken){
                            String token=request.getToken();
                            request.setHeader("BEARER_TOKEN", token);
                        }

                    }else if(ob.has("@odata.nextLink")) {
                        // The "@odata.nextLink" is a complete URL with its own query, so the query
                        // map is emptied to keep the old parameters from being sent again.
                        next = ob.optString("@odata.nextLink",null);
                        request.setQueryMap(new HashMap<String, String>());
                        boolean isValidToken=request.getTokenClass().isValid(request.getEndpoint());
                        if(!isValidToken){
                            String token=request.getToken();
                            request.setHeader("BEARER_TOKEN", token);
                        }
                    } else if(ob.has("@odata.deltaLink")){
                        // A delta link ends paging and is returned to the caller as DELTA_LINK for
                        // the next incremental sync.
                        result.put("DELTA_LINK", ob.optString("@odata.deltaLink",null));
                        request.setQueryMap(new HashMap<String, String>());
                        next = null;
                    }
                    JSONArray values;
                    // A collection response keeps its items under "value"; a single-object
                    // response is wrapped into a one-element array so the listener handling is the
                    // same.
                    if(ob.has("value")) {
                        values = ob.getJSONArray("value");
                    }else {
                        values = new JSONArray();
                        values.put(ob);
                    }
                    // previousResult is created on demand so the listener and the accumulation
                    // below never get null.
                    if(previousResult==null) {
                        previousResult=new JSONObject();
                    }
                    if(request.getPathValues()!=null){ JSONUtil.mergeJSON(new JSONObject(request.getPathValues()), previousResult,true);}
                    // These two URL kinds collect every page under one key and pass the whole
                    // object to updateData once, after the last page. For example, pages of 3 and
                    // 2 items end up as 5 items and one update. An empty page stores null, which
                    // org.json treats as removing the key.
                    if ((request.getRawUrl().contains("createdObjects") || request.getRawUrl().contains("registeredUsers"))) {
                        String key = request.getRawUrl().contains("createdObjects") ? "createdObjects" : "registeredUsers";
                        if(previousResult.has(key) == true){
                            previousResult.put(key, com.calvodex.o365.server.common.JSONUtil.appendJSONArray(previousResult.getJSONArray(key),values));
                        }else{
                            previousResult.put(key, values.length() > 0 ? values : null);
                        }
                        if(next == null && previousResult.has(key) == true){
                            restApiDataListener.updateData(previousResult);
                        }
                    }else{
                        // Every other URL hands each page to processResponse as soon as it
                        // arrives.
                        restApiDataListener.processResponse(request, previousResult, values);
                    }
                    // A null next clears the URL, and "$top" is removed so it is not sent again on
                    // later pages.
                    request.setUrl(next);
                    request.removeQuery("$top");
                }else
                {
                    // An error that is not retried either ends collection quietly with the current
                    // result, when ExchangeObjectListener ignores the message, or is thrown with
                    // its HTTP status, code and message.
                    if(!ExchangeObjectListener.isIgnoredErrorMessage(errorMessage)) {
                        throw new MSRestAPIException(responseCode, errorCode, errorMessage, new Exception(errorMessage));
                    } else {
                        return result;
                    }
                }
            } catch (ConnectException | UnknownHostException | NoRouteToHostException | SocketTimeoutException e) {
                // The count goes 0→1→2→3 over three failures, each followed by a 5-second wait and
                // another try; the fourth consecutive failure is rethrown as IOException.
                if(retryForNetworkIssues == 3) {
                    throw new IOException(e);
                } else {
                    retryForNetworkIssues++;
                    logger.log(Level.INFO, "Retrying due to temporary network issues! retryCount: " + retryForNetworkIssues);
                    Thread.sleep(5000);
                    // Setting retry keeps the loop going with the same URL even though next is
                    // null.
                    retry = true;
                }
            }
        }while((next!=null || retry) && !restApiDataListener.isStopped() );
        // The loop ends on the last page, on a delta link or when the listener stops; stopping
        // part-way still returns what result holds.
        return result;
    }

    /**
     * Reads every page into one array. Only a 401 with a token message gets a new token and a
     * retry, at most 3 in a row. Any other error, including a failure to parse, is rethrown as
     * MSRestAPIException.
     */
    public static JSONArray getObjects(RestAPIRequest request) throws Exception
    {

        JSONArray objects=new JSONArray();
        try{
            // A new service is built for each call of this method and stored on the request.
            RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(request);
            request.setRestApiService(restApiService);
            String next=null;
            boolean retry;
            int retryCount = 0;
            do{
                retry = false;
                // callRequest runs before every attempt, including the retries after a token
                // refresh.
                request.callRequest();
                Call<ResponseBody> call = restApiService.getRawjson(request.getUrl(), request.getQueryMap(),request.getHeadersMap());
                //execute call
                Response<ResponseBody> execute = call.execute();
                ResponseBody errBody=execute.errorBody();
                String errorMessage="";
                String errorBody = "";
                if(errBody!=null) {
                    errorBody = errBody.string();
                    logger.info("MSRestAPIDataCollector::getObjects() errorBody:: " + errorBody);
                    // The HTTP reason phrase is the default message and is replaced when the body
                    // has "error.message".
                    errorMessage = execute.message();

                    try {
                        JSONObject errorObject = new JSONObject(errorBody);

                        if (errorObject.has("error")) {
                            errorMessage = errorObject.getJSONObject("error").getString("message");
                        }
                        // A token that keeps being rejected is retried at most 3 times in a row.
                        if(execute.code()==401 && isTokenError(errorMessage) && retryCount++ < 3){
                            retry = true;
                            Thread.sleep(5000);
                            // The new token is fetched for the request's endpoint and written to
                            // the bearer header before the loop repeats.
                            request.setHeader("BEARER_TOKEN", request.getTokenClass().getNewToken(request.getEndpoint()));
                            logger.info("MSRestAPIDataCollector::getObjects() -- Access token expired new token successfully set and retry::");
                            continue;
                        }
                    } catch (JSONException e) {
                        // A body that is not JSON becomes the message itself, so it is non-empty
                        // and is thrown below.
                        errorMessage = errorBody;
                        logger.log(Level.SEVERE, "JSONException: No message in error object ", e);
                    }catch (Exception exception){
                        // A failure while sleeping or getting a new token is only logged; the
                        // message stays set, so the request ends in the throw below.
                        logger.log(Level.INFO," Exception while getting Token: ",exception);
                    }
                }
                if (errorMessage.isEmpty()) {
                    retryCount = 0;
                    JSONObject ob = new JSONObject(execute.body().string());
                    // Only "@odata.nextLink" is followed here. A response without "value" throws
                    // JSONException, which the outer catch rethrows as MSRestAPIException.
                    next=ob.has("@odata.nextLink")?ob.optString("@odata.nextLink",null):null;
                    JSONArray values;
                    values=ob.getJSONArray("value");
                    // Each element is read as an object, so a non-object entry in "value" ends the
                    // whole call with an exception.
                    for(int i=0;i<values.length();i++){
                        objects.put(values.getJSONObject(i));
                    }

                }else
                {
                    // Errors from this method carry -1 in place of the HTTP status.
                    throw new MSRestAPIException(-1, errorMessage, new Exception(errorMessage));
                }
                request.setUrl(next);
                request.removeQuery("$top");

            }while(next!=null || retry);
        }catch (UnknownHostException exception){
            // Only the fixed text "unknownhostexception" is passed on as the message, with the
            // host error's text in the cause.
            throw new MSRestAPIException(-1,"unknownhostexception",new Exception(exception.getMessage()));
        }catch (Exception exception){
            // Every other failure, including the MSRestAPIException thrown inside the loop, is
            // logged and rebuilt with -1 and the original message.
            logger.log(Level.INFO," getObjects:",exception);
            throw new MSRestAPIException(-1, exception.getMessage(), new Exception(exception.getMessage()));
        }
        return objects;
    }
    
    /**
     * Fetches one JSON object with no paging, using POST when a payload is present. It follows the
     * same 401 token retry rule as getObjects(request), and a 401 that is not a token error is
     * thrown at once.
     */
    public static JSONObject getObject(RestAPIRequest request) throws Exception
    {

        JSONObject object= new JSONObject();
        try{
        	boolean retry;
        	int retryCount = 0;
        	do{
        		retry = false;
	            // Unlike the paged methods, the service is rebuilt and stored on the request on
	            // every attempt.
	            RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(request);
	            request.setRestApiService(restApiService);

	            request.callRequest();

	            Call<ResponseBody> call;

	            //execute call
	            if(request.getPayload() !=null && request.getPayload().size()>0) {
	                call=restApiService.post(request.getPayload(), request.getUrl(), request.getQueryMap(),request.getHeadersMap());
	            } else {
	                call = restApiService.getRawjson(request.getUrl(), request.getQueryMap(),request.getHeadersMap());
	            }

	            Response<ResponseBody> execute = call.execute();
	            ResponseBody errBody = execute.errorBody();
	            String errorMessage="";
	            String errorBody = "";
	            if(errBody!=null) {
	                errorBody = errBody.string();
	                logger.info("MSRestAPIDataCollector getObject() errorBody:: " + errorBody);
	                errorMessage = execute.message();

	                try {
	                    JSONObject errorObject = new JSONObject(errorBody);

	                    if (errorObject.has("error")) {
	                        errorMessage = errorObject.getJSONObject("error").getString("message");
	                    }
	                    // The increment runs only when the first two checks pass. Counts 0, 1 and
	                    // 2 allow a retry, so a fourth 401 token error in a row falls through and
	                    // is thrown.
	                    if(execute.code()==401 && isTokenError(errorMessage) && retryCount++ < 3){
	                        retry = true;
	                        Thread.sleep(5000);
	                        request.setHeader("BEARER_TOKEN", request.getTokenClass().getNewToken(request.getEndpoint()));
	                        logger.info("MSRestAPIDataCollector::getObject() -- Access token expired new token successfully set and retry::");
	                        continue;
	                    }
	                } catch (JSONException e) {
	                    errorMessage = errorBody;
	                    logger.log(Level.SEVERE, "JSONException: No message in error object ", e);
	                }catch (Exception exception){
	                    logger.log(Level.INFO," Exception while getting Token: ",exception);
	                }
	            }

	            if (errorMessage.isEmpty()) {

	                // The whole success body is returned as one object; no "value" unwrapping is
	                // done.
	                object = new JSONObject(execute.body().string());
	            }else
	            {
	                throw new MSRestAPIException(-1, errorMessage, new Exception(errorMessage));
	            }

        	}while(retry);
        }catch (UnknownHostException exception){
            throw new MSRestAPIException(-1,"unknownhostexception",new Exception(exception.getMessage()));
        }catch (Exception exception){
        	// Logging is skipped only for an MSRestAPIException whose custom message contains
        	// "Exchange enabled live check"; every exception is rethrown either way.
        	boolean canPrintLogger = true;
            if(exception instanceof MSRestAPIException) {
                // Skip logging for the Exchange enabled live check
                if(((MSRestAPIException)exception).getCustomMessage() != null
                        && ((MSRestAPIException) exception).getCustomMessage().contains("Exchange enabled live check")) {
                    canPrintLogger = false;
                } else {
                    canPrintLogger = true;
                }
            }
        	if(canPrintLogger) {
        		logger.log(Level.INFO," getObject:",exception);
        	}
            // Whatever was caught is rebuilt with -1 and its message, so callers see only
            // MSRestAPIException here.
            throw new MSRestAPIException(-1, exception.getMessage(), new Exception(exception.getMessage()));
        }
        return object;
    }

    public static void getObjects(RestAPIRequest request, RestAPIRequest leadingRequest, RestAPIDataListener restApiDataListener) throws Exception{
        //call Request
        RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(request);
        request.setRestApiService(restApiService);
        request.callRequest();
        //Execute call
        getResponse(request);
        // The main list is fetched once with a GET and no paging or error handling; a missing body
        // or "value" ends the method with an exception.
        Call<ResponseBody> call = restApiService.getRawjson(request.getUrl(), request.getQueryMap(),request.getHeadersMap());
                    //execute call
        Response<ResponseBody> executeRes = call.execute();

        JSONObject ob = new JSONObject(executeRes.body().string());
        JSONArray values;
        values=ob.getJSONArray("value");
        for(int i=0; i<values.length(); i++){
            // Each item goes to updateData and is followed by one call for the leading request,
            // through the same service.
            restApiDataListener.updateData(values.getJSONObject(i));

            //leading requests
            leadingRequest.setPathValue("", "");
            Call<ResponseBody> leadingCall = restApiService.getRawjson(leadingRequest.getUrl(), leadingRequest.getQueryMap(), leadingRequest.getHeadersMap());
            Response<ResponseBody> leadingRes = leadingCall.execute();
            new JSONObject(leadingRes.body().string());

        }
    }


    /**
     * Hook for response types that collectData does not handle itself; here it yields null.
     */
    protected static JSONObject customCollectData(RestAPIRequest request, RestAPIDataListener restAPIDataListener)
    {
        return null;
    }

    /**
     * Starts a collection with no accumulator, so getObjects creates one on its first page.
     */
    public static JSONObject collectData(RestAPIRequest request, RestAPIDataListener restAPIDataListener) throws Exception
    {
        return collectData(request, restAPIDataListener, null);
    }

    public static JSONObject collectData(RestAPIRequest request, RestAPIDataListener restApiDataListener, JSONObject data) throws Exception
    {
        // JSON responses go through the paged loop and CSV responses through the inherited CSV
        // parser, both sharing data as the accumulator; JSONArray and IMAGE return null.
        switch (request.getResponseType()) {
            case JSONObject:
                return getObjects(request, restApiDataListener, data);
            case CSV:
                return parseCSVResponseToJSON(request, restApiDataListener, true, data);
            case JSONArray:
            case IMAGE:
                return null;
            default://Others.
                return customCollectData(request,restApiDataListener);
        }
    }
    /**
     * Pulls a code and message out of the known error shapes, then marks the error. RETURN_NULL
     * means the caller returns null, and RETURN_RESULT means the caller returns its result after
     * INITIATE_FULL_SYNC was set on it. The returned object also carries ERROR_CODE and
     * ERROR_MESSAGE for the retry decision.
     */
    public static JSONObject handleError( String errorBody,int code,RestAPIRequest request,JSONObject result)
    {
        String errorMessage = errorBody;
        String errorCode = null;
        JSONObject resultError=new JSONObject();
        String rawUrl=request.getRawUrl();
        try
        {
            // The parse may give null, in which case the whole body stays as the message and the
            // code stays null.
            JSONObject errorObject = com.calvodex.o365.server.common.JSONUtil.parseToJSONObject(errorBody);
            if (errorObject != null) {
                // A top-level "code" is read first and is replaced by "error.code" when the body
                // has an "error" object.
                errorCode = errorObject.optString("code", errorCode);

                if(errorObject.has("error"))
                {
                    // Message precedence inside "error" is "message", then
                    // "innererror.internalexception.message", then "details" message, with later
                    // ones winning when present.
                    errorMessage = errorObject.getJSONObject("error").getString("message");
                    errorCode = errorObject.getJSONObject("error").getString("code");
                    if(errorObject.getJSONObject("error").has("innererror")){
                        JSONObject innerError=errorObject.getJSONObject("error").getJSONObject("innererror");
                        if(innerError.has("internalexception") && innerError.getJSONObject("internalexception").has("message") ){
                            errorMessage=innerError.getJSONObject("internalexception").getString("message");
                        }
                    }
                    if(errorObject.getJSONObject("error").has("details")){
                        String detailedMessage = null;
                        try {
                            // "details" may be an object or an array. Reading it as an object
                            // fails with JSONException for an array, so the first array element is
                            // tried next; if both fail, the earlier message is kept.
                            detailedMessage = errorObject.getJSONObject("error").getJSONObject("details").optString("message",null);
                        } catch (JSONException je) {
                            try {
                                detailedMessage = errorObject.getJSONObject("error").getJSONArray("details").getJSONObject(0).optString("message",null);
                            } catch (JSONException e) {}
                        }
                        errorMessage = (detailedMessage!=null) ? detailedMessage : errorMessage;
                    }
                }
                else if(errorObject.has("odata.error"))
                {
                    // The legacy "odata.error" shape keeps its text under "message.value".
                    errorMessage =  errorObject.getJSONObject("odata.error").getJSONObject("message").getString("value");
                }
                else if(errorObject.has("error_description"))
                {
                    errorMessage = errorObject.getString("error_description");
                }
                else if(errorObject.has("message")) {
                    errorMessage = errorObject.getString("message");
                }
            }

            // The checks below run in order and only the first match marks the error; an unmatched
            // error returns just its code and message.
            if(errorMessage !=null) {
                String requestPathName = request.getPathName();
                // A missing object is not treated as a failure: the caller returns null.
                if(errorMessage.contains("does not exist or one of its queried reference-property objects are not present")){
                    resultError.put("RETURN_NULL",true);
                }
                else if (errorMessage.equalsIgnoreCase("Access to this site has been blocked. Please contact the administrator to resolve this problem.")
                        ||(code == 403 &&(
                        "GET_SITE_COLLECTION".equals(requestPathName)
                                || "SHAREPOINT_SITE_USERS".equals(requestPathName)
                                || "SHAREPOINT_SITE_GROUPS".equals(requestPathName)
                                || "ROLE_DEFINITION".equals(requestPathName)
                                || "GET_SITE_COLLECTION_NATIVE".equals(requestPathName)
                                || "INACTIVE_SITES".equals(requestPathName)
                                || "ALL_LISTS".equals(requestPathName)
                                || "CALENDAR_DELTA".equals(requestPathName)))) {
                    // A blocked site, or a 403 on one of the listed site, list or calendar
                    // requests, is logged and turned into a null return instead of an exception.
                    logger.info("Ignoring and returning this error code: " + code + " ,error message: " + errorMessage + " request name: " + requestPathName);
                    resultError.put("RETURN_NULL",true);
                } else if (code == 404 &&
                        ("LIST_CHANNEL_MEMBERS".equals(requestPathName)
                        || "LIST_CHANNELS".equals(requestPathName)
                        || "GET_TEAM".equals(requestPathName)
                        || "GET_SITE_COLLECTION".equals(requestPathName)
                        || "SHAREPOINT_SITE_USERS".equals(requestPathName)
                        || "SHAREPOINT_SITE_GROUPS".equals(requestPathName)
                        || "ROLE_DEFINITION".equals(requestPathName)
                        || "GET_SITE_COLLECTION_NATIVE".equals(requestPathName)
                        || "INACTIVE_SITES".equals(requestPathName)
                        || "ALL_LISTS".equals(requestPathName)
                        || "SITE_COLLECTION_DETAILS".equals(requestPathName))) {
                    // A 404 on the listed team, channel or site requests also returns null, since
                    // the item is treated as not available.
                    logger.info("Requested information can't be retrieved. Request PathName: " +requestPathName+" Request URL: "+request.getPathValues());
                    resultError.put("RETURN_NULL",true);
                } else if((rawUrl.contains("deltatoken")) && ( code == 410 ||
                        errorMessage.toLowerCase().contains("the delta token is expired and data must be synchronized again")||
                        errorMessage.toLowerCase().contains("deltalink older than 30 days is not supported") )){
                    // Only for URLs containing "deltatoken": a 410 or an expired-delta message
                    // asks the caller for a full sync and makes it return result.
                    logger.info("Old delta link expired. Hence toggling full sync.");
                    result.put("INITIATE_FULL_SYNC",true);
                    resultError.put("RETURN_RESULT",true);
                }

            }
        }
        catch (JSONException e)
        {
            // On a parse failure part-way through, the message falls back to the raw body and no
            // classification is applied.
            logger.log(Level.SEVERE, "JSONException: No message in error object ", e);
            errorMessage = errorBody;
        }
        // org.json drops a key whose value is null, so a body without a code leaves ERROR_CODE
        // out.
        resultError.put("ERROR_CODE",errorCode);
        resultError.put("ERROR_MESSAGE", errorMessage);
        return resultError;
    }

    // RETRY_ARRAY bits: bit 0 - retry the request, bit 1 - count it towards the retry limit
    public static JSONObject isRetryNeeded(int errorCode, String errorMessage, String errorMessageCode,  RestAPIRequest request, Object responseHeaders, int retryCount, boolean changeToken) throws Exception {
        // Branches are checked in order and the first match decides; if none matches, the result
        // is bits 0 and no delay, meaning no retry.
        int retryBitArray = 0;
        Long delayInMillis = 0l;
        String plainErrorMessage = errorMessage.toLowerCase();

        // A token error is detected from either the message text or the error code string.
        boolean isTokenError = isTokenError(errorMessage) || isTokenError(errorMessageCode);

        // Expired tokens on 440 or 401, and expired pagination on 400, get up to three counted
        // retries 2 seconds apart, with a new token when changeToken is set.
        if(((errorCode == 440 || errorCode == 401) && isTokenError && retryCount < 3)
                || (errorCode == 400 && (plainErrorMessage.contains("expired or invalid pagination request")|| plainErrorMessage.contains("skip token is null. it may have a typo or it has expired")) && retryCount < 3)) { //expired or invalid pagination request
            delayInMillis = 2000l;
            logger.info("isRetryNeeded() -- Access token expired!");
            if(changeToken){
                String token=request.getTokenClass().getNewToken(request.getEndpoint());
                request.setHeader("BEARER_TOKEN",token);
                logger.info("isRetryNeeded() -- new token successfully set::");
            }
            retryBitArray = 3;
        } else if(errorCode == 504) {
            // A 504 with a Prefer page size halves it instead of waiting. For example, 60 becomes
            // 30, then 15; the next 504 would give 7, which is not above 14, so no retry is set.
            String preference = request.getHeadersMap().get("Prefer");
            if(preference != null && preference.contains("odata.maxpagesize=")) {
                int maxPageSize = Integer.parseInt(preference.substring(("odata.maxpagesize=").length()));
                if((maxPageSize / 2) > MINIMUM_PAGE_SIZE) {
                    request.setHeader("Prefer", "odata.maxpagesize="+(maxPageSize / 2));
                    logger.info("Gate Way Timeout Error Occured. Page Size Reduced : " + request.getHeadersMap().get("Prefer")+" and retry::");
                    retryBitArray = 1;
                }
            } else if(retryCount < 5) {
                logger.info("Gateway timeout error occurred! Retry in 5 seconds!");
                delayInMillis = 5000l;
                retryBitArray = 3;
            }
        } else if(errorCode == 502 && retryCount < 5) {
            logger.info("Bad Gateway error! Retry in 5 seconds!");
            delayInMillis = 5000l;
            retryBitArray = 3;
            if(changeToken){
                String token=request.getTokenClass().getNewToken(request.getEndpoint());
                request.setHeader("BEARER_TOKEN",token);
                logger.info("isRetryNeeded() -- new token successfully set::");
            }
            String preference = request.getHeadersMap().get("Prefer");
            if(preference != null && preference.contains("odata.maxpagesize=")) {
                int maxPageSize = Integer.parseInt(preference.substring(("odata.maxpagesize=").length()));
                if((maxPageSize / 2) > MINIMUM_PAGE_SIZE) {
                    request.setHeader("Prefer", "odata.maxpagesize="+(maxPageSize / 2));
                    logger.info("Bad Gate Way Error Occurred. Page Size Reduced : " + request.getHeadersMap().get("Prefer"));
                }
            }
        } else if((((errorCode == 429) || (errorCode == 503) || (errorCode == 509)) && retryCount < 5)) {
            retryBitArray = 3;
            delayInMillis = 10000l; //default wait time
            if(responseHeaders != null) {
                if(responseHeaders instanceof Headers) {
                    Headers headers = (Headers) responseHeaders;
                    if(headers.get("Retry-After") != null) {
                        delayInMillis = Long.parseLong(headers.get("Retry-After"))*1000;
                    }
                } else if (responseHeaders instanceof JSONObject){
                    JSONObject headers = (JSONObject) responseHeaders;
                    if(headers.has("Retry-After")) {
                        try {
                            delayInMillis = Long.parseLong(headers.getString("Retry-After"))*1000;
                        } catch (NumberFormatException nfe) {
                            logger.log(Level.FINEST,"MSRestAPIDataCollector :: NumberFormatException in Retry After header.", nfe);
                        }
                    }
                }
            }
        }else if(((errorCode == 500 && !ExchangeObjectListener.isIgnoredErrorMessage(errorMessage)) || plainErrorMessage.contains("is not present in the role definition of the current user")) && retryCount < 3) {
        	 // Server errors not on the ignored list, and role-definition messages, get up to
        	 // three counted retries 5 seconds apart with a new token.
        	 logger.info("MSRestAPIDataCollector:: Error code: "+errorCode+" Error message: "+errorMessage+ " Request Name : "+ request.getName()+ ". Retrying in 5 seconds.");
        	 delayInMillis = 5000l;
             retryBitArray = 3;
            if (changeToken) {
                String token = request.getTokenClass().getNewToken(request.getEndpoint());
                request.setHeader("BEARER_TOKEN", token);
                logger.info("isRetryNeeded() -- new token successfully set::");
            }
        } else if(errorCode == 403 &&( request.getPathName().contains("GET_TEAM") || request.getPathName().contains("LIST_CHANNELS")|| request.getPathName().contains("LIST_CHANNEL_MEMBERS")) && retryCount < 3)
        {
            // A 403 on team or channel requests is retried up to three times after 500 ms; 7 sets
            // bits 0 to 2, so getObjects both retries and counts it.
            logger.info("MSRestAPIDataCollector::getObjects() -- Unexpected error from MS will retry after 0.5 seconds");
            retryBitArray = 7;
            if (changeToken) {
                String token = request.getTokenClass().getNewToken(request.getEndpoint());
                request.setHeader("BEARER_TOKEN", token);
                logger.info("isRetryNeeded() -- new token successfully set::");
            }
            delayInMillis = (long)500;
        }
        // The decision is returned as a JSON object so callers read RETRY_ARRAY and DELAY_IN_MS
        // and apply the delay themselves.
        JSONObject object = new JSONObject();
        object.put("RETRY_ARRAY", retryBitArray);
        object.put("DELAY_IN_MS", delayInMillis);
        return object;
    }

    /**
     * responseMessage is the raw error body from getObjects. The listed expected failures on
     * subscriptions and invoke-command requests are logged at FINE, and everything else at INFO.
     */
    private static Level getLogLevelForError(String requestPathName, String responseMessage, int responseCode) {
        if((requestPathName.equalsIgnoreCase("SUBSCRIPTIONS") && responseMessage.equalsIgnoreCase("Forbidden"))
                || (requestPathName.contains("INVOKE_COMMAND") && (responseCode == 404 || ExchangeObjectListener.isIgnoredErrorMessage(responseMessage)))
                || (requestPathName.equalsIgnoreCase("SUBSCRIPTIONS") && responseMessage.contains("The request is blocked"))
        ) {
            return Level.FINE;
        } else {
            return Level.INFO;
        }
    }
    /**
     * Matching is a case-insensitive substring test on a fixed set of phrases, so any message
     * containing "unauthorized" also counts; null is never a token error.
     */
    public static boolean isTokenError(String message) {
        if(message != null) {
            message = message.toLowerCase();
            return (message.contains("access token has expired") || message.contains("the token is expired") || message.contains("the token has expired") || message.contains("access token missing") || message.contains("token is invalid") || message.contains("token contains invalid signature")) || message.contains("identity required") || message.contains("unauthorized")  ;
        }
        return false;
    }
}
