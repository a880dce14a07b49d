package com.calvodex.ads.fw.common.incident;

import com.calvodex.ads.fw.common.util.HttpClientUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;

/**
 * Shared HTTP layer for ticketing tools: URL building, request headers and sending with retries.
 */
public class TicketingToolsAPIHandlingUtil implements IncidentManagementConstants {
    /**
     * Logger instance
     */
    private static final Logger LOGGER = Logger.getLogger(TicketingToolsAPIHandlingUtil.class.getName());

    /**
     * Tries to create the Incident by passing the body of the Incident as request
     * @param managerImpl
     * @return - response, success/error details and http status code
     */
    public static IncidentTicketResponse createTicket(IncidentManagementInterface managerImpl, int numRetries)throws Exception
    {
        // Only MalformedURLException is logged here; any other exception reaches the caller
        // unlogged.
        try{
            String authentication = null;
            URL url;
            // Webhook URLs carry their own host in the create API and are sent with no
            // authentication value, so no auth header is set.
            if("WEBHOOKS_URL".equals(managerImpl.getTicketCreationMethod())){
                url = buildWebHooksURL(managerImpl.getProtocol(),managerImpl.getCreateTicketAPI());
            }else{
                authentication = managerImpl.getAuthentication();
                url = buildURL(managerImpl,managerImpl.getCreateTicketAPI());
            }
            //create ticket and get response.
            IncidentTicketResponse response =  executePostMethod(url,managerImpl.getRequestTimeOut(),managerImpl.getBodyEntityToCreateTicket(),managerImpl.getContentType(),managerImpl.getAuthHeader(),authentication,numRetries,managerImpl.getToolName());
            return response;
        }
        catch(MalformedURLException ex){
            LOGGER.log(Level.SEVERE,"MalformedURLException occurred in IncidentManagementAPIHandlingUtil.createTicket method :",ex);
            throw ex;
        }

    }

    /**
     * Skips endpoints mapped to null and keeps the input order. If one call throws, the rest are
     * skipped and only the results gathered so far are returned.
     */
    public static Map<String, IncidentTicketResponse> getData(IncidentManagementInterface managerImpl, Map<String, String> apiEndPoints){
        Map<String, IncidentTicketResponse> response = new LinkedHashMap<>();
        try{
            for(Map.Entry<String, String> entry : apiEndPoints.entrySet()) {
                if(entry.getValue() != null){
                    response.put(entry.getKey(), getData(managerImpl, entry.getValue()));
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred in IncidentManagementAPIHandlingUtil.getData :",e);
        }
        return response;
    }

    public static IncidentTicketResponse getData(IncidentManagementInterface managerImpl, String apiEndPoint) throws Exception{
        try{
            URL url = buildURL(managerImpl, apiEndPoint);
            // Fetches run with zero retries.
            IncidentTicketResponse response =  executeGetMethod(url,managerImpl.getAuthHeader(),managerImpl.getAuthentication(),0,managerImpl.getToolName());
            return response;
        }
        catch(MalformedURLException ex){
            LOGGER.log(Level.SEVERE,"MalformedURLException occurred in IncidentManagementAPIHandlingUtil.getData method :",ex);
            throw ex;
        }
        catch(IOException ex){
            LOGGER.log(Level.SEVERE,"IOException occurred in IncidentManagementAPIHandlingUtil.getDta method:",ex);
            throw ex;
        }
    }

    public static IncidentTicketResponse updateData(IncidentManagementInterface managerImpl, StringEntity bodyEntity,String apiEndPoint) throws Exception{
        try{
            URL url = buildURL(managerImpl, apiEndPoint);
            IncidentTicketResponse response =  executePutMethod(url, bodyEntity, managerImpl.getContentType(), managerImpl.getAuthHeader(), managerImpl.getAuthentication(),0, managerImpl.getToolName());
            return response;
        }
        catch(MalformedURLException ex){
            LOGGER.log(Level.SEVERE,"MalformedURLException occurred in IncidentManagementAPIHandlingUtil.updateData method :",ex);
            throw ex;
        }
    }

    /**
     * Errors are only logged; a failed comment never reaches the caller.
     */
    public static void addComment(IncidentManagementInterface managerImpl, String ticketId, String comment){
        try {
            URL url = buildURL(managerImpl, managerImpl.getCommentAPI(ticketId));
            // The comment text replaces every $COMMENT placeholder in the tool's body template.
            String commentBody = managerImpl.getCommentBody().replace("$COMMENT", comment);
            StringEntity commentBodyEntity;
            // Exact, case-sensitive match: any other spelling of the form content type falls back
            // to a raw UTF-8 body.
            if ("application/x-www-form-urlencoded; charset=utf-8".equals(managerImpl.getContentType())) {
                commentBodyEntity = managerImpl.getURLEncodedBody(commentBody);
            } else {
                commentBodyEntity = new StringEntity(commentBody, "UTF-8");
            }
            IncidentTicketResponse response;
            // Anything other than exactly "POST" is sent as PUT.
            if ("POST".equals(managerImpl.getAddCommentRequestMethod()))
            {
                response = executePostMethod(url,managerImpl.getRequestTimeOut(),commentBodyEntity,managerImpl.getContentType(),managerImpl.getAuthHeader(),managerImpl.getAuthentication(),0,managerImpl.getToolName());
            } else {
                response = executePutMethod(url, commentBodyEntity, managerImpl.getContentType(), managerImpl.getAuthHeader(), managerImpl.getAuthentication(),0, managerImpl.getToolName());
            }
            if (response.getStatus()) {
                LOGGER.log(Level.FINE, "Comment added successfully to the ticket");
            } else {
                LOGGER.log(Level.SEVERE, "Adding comment to the ticket in {0} failed....Adding comment call Response : {1}", new Object[]{managerImpl.getToolName(), response.getResponse()});
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in IncidentManagementAPIHandlingUtil.addComment method :", e);
        }
    }

    /**
     * Builds the proper URL with operation to be performed .
     * @param managerImpl -
     * @param operation -
     * @return
     * @throws MalformedURLException
     */
    public static URL buildURL(IncidentManagementInterface managerImpl, String operation) throws MalformedURLException {
        String domain = managerImpl.getDomain();
        int port = managerImpl.getPort();
        // Host and domain are joined with no separator, so the domain value must include its own
        // leading dot. A port of -1 means no port is written.
        String url = managerImpl.getProtocol() + "://" + managerImpl.getHost()+(domain == null ? "" : domain)+(port == -1 ? "" : (":"+port)) + operation;
        return new URL(url);
    }

    /**
     * Builds the proper URL with operation to be performed.
     * @param operation -
     * @return
     * @throws MalformedURLException
     */
    public static URL buildWebHooksURL(String protocol,String operation) throws MalformedURLException {
        String url = protocol + "://" + operation;
        return new URL(url);
    }


    //------------------ Requests Handling methods ------------------------------------

    /**
     * Build a POST request method with the given parameters
     * @param url - URL to create a Request
     * @param bodyEntity - Body Entity
     * @param contentType - Body Content Type
     * @param authHeader - Authentication Header
     * @param authorization -  Authentication token
     * @return - response, success/error details and http status code
     * @throws IOException
     */
    public static IncidentTicketResponse executePostMethod(URL url, int timeOut, StringEntity bodyEntity, String contentType, String authHeader, String authorization, int retryCount,String toolName) throws IOException {
        HttpPost method = new HttpPost(url.toString());
        if (bodyEntity != null) {
            method.setEntity(bodyEntity);
        }
        // Only POST receives the caller's timeout; PUT, DELETE and GET use the 10 second default.
        setMethodParams(timeOut,method, contentType, authHeader, authorization);
        return sendRequest(method, retryCount,toolName);
    }

    /**
     * Build a PUT request method with the given parameters
     * @param url - URL to create request
     * @param bodyEntity - Body Entity
     * @param contentType - Body Content Type
     * @param authHeader - Authentication Header
     * @param authorization -  Authentication token
     * @return - response, success/error details and http status code
     * @throws IOException
     */
    public static IncidentTicketResponse executePutMethod(URL url, StringEntity bodyEntity,String contentType, String authHeader, String authorization, int retryCount, String toolName) throws IOException {
        HttpPut method = new HttpPut(url.toString());
        if (bodyEntity != null) {
            method.setEntity(bodyEntity);
        }
        setMethodParams(method, contentType, authHeader, authorization);
        return sendRequest(method, retryCount,toolName);
    }

    /**
     * Build a DELETE requst method with the given parameters
     * @param url - URL to create a request
     * @param contentType - Body Content Type
     * @param authHeader - Authentication Header
     * @param authorization -  Authentication token
     * @return - Response of the URL request
     * @throws IOException
     */
    public static IncidentTicketResponse executeDeleteMethod(URL url, String contentType, String authHeader, String authorization, int retryCount,String toolName) throws IOException {
        HttpDelete method = new HttpDelete(url.toString());
        setMethodParams(method,contentType,authHeader,authorization);
        return sendRequest(method,retryCount,toolName);
    }

    /**
     * Build a GET requst method with the given parameters
     * @param url - URL to create request
     * @param authHeader - Authentication Header
     * @param authorization -  Authentication token
     * @return - response, success/error details and http status code
     * @throws IOException
     */
    public static IncidentTicketResponse executeGetMethod(URL url, String authHeader, String authorization, int retryCount, String toolName) throws IOException {
        HttpGet method = new HttpGet(url.toString());
        setMethodParams(method,null,authHeader,authorization);
        return sendRequest(method,retryCount,toolName);
    }

    /**
     * Sets the default socket timeout and necessary Headers for the Request-Method Object
     * @param method - Any Request Method
     * @param contentType - Body Content Type
     * @param authHeader - Authentication Header
     * @param authorization -  Authentication token
     * @return
     */
    public static HttpRequestBase setMethodParams(HttpRequestBase method, String contentType, String authHeader,
                                           String authorization) {
        // Default socket timeout in milliseconds.
        return setMethodParams(10000,method,contentType,authHeader,authorization);
    }


    /**
     * Sets necessary Headers for the Request-Method Object
     * @param timeOut -
     * @param method - Any Request Method
     * @param contentType - Body Content Type
     * @param authHeader - Authentication Header
     * @param authorization -  Authentication token
     * @return
     */
    public static HttpRequestBase setMethodParams(int timeOut, HttpRequestBase method, String contentType, String authHeader, String authorization) {
        method.setConfig(RequestConfig.custom().setSocketTimeout(timeOut).build());
        if (contentType != null) {
            method.setHeader("Content-Type", contentType);
        }
        // The auth header is set only when a value is present; authHeader names the header itself.
        if (authorization != null) {
            method.setHeader(authHeader, authorization);
        }
        return method;
    }

    /**
     * Processes the incoming request and returns the response. While numRetries is positive, the request is sent again
     * on a Retry-After header, on status 429/503/500, or when the connection fails or no response is received.
     * @param method -
     * @return - response, success/error details and http status code
     * @throws org.json.JSONException -
     * @throws IOException -
     */
    public static IncidentTicketResponse sendRequest(HttpRequestBase method, int numRetries, String toolName) throws JSONException, IOException {
        IncidentTicketResponse ticketResponse = new IncidentTicketResponse();

        String ticketResult = "";
        try {
            try(CloseableHttpResponse response = HttpClientUtil.getConcurrentHttpClientWithProxy().execute(method)) {
                int statusCode = response.getStatusLine().getStatusCode();

                // Only used as a present/absent check for the entity.
                String httpEntity = response.getEntity() == null ? null : response.getEntity().toString();
                String contentType = httpEntity == null || response.getEntity().getContentType() == null ? null : response.getEntity().getContentType().toString();
                ticketResponse.setStatusCode(statusCode);
                // Success needs a 200, 201, 202 or 204 status and either no content type or a JSON
                // one, so a 200 with an HTML body counts as a failure.
                ticketResponse.setStatus((contentType == null || contentType.contains("application/json")) && (statusCode == 200 || statusCode == 202 || statusCode == 201 || statusCode == 204));
                ticketResponse.setContentType(contentType == null ? "NO_CONTENT" : contentType);

                ticketResult = TicketingToolsResponseHandlerUtils.parseResponseBody(contentType, response, toolName);
                ticketResponse.setResponseHeaders(response.getAllHeaders());
                ticketResponse.setResponse(ticketResult);
                LOGGER.log(Level.FINE, "{0} Ticket Creation Response: {1}", new Object[]{toolName, ticketResponse.getResponse()});
                // A retry replaces this response; if retries run out, the last response is
                // returned as is.
                if (numRetries > 0) { // Handling retries
                    if (response.containsHeader("Retry-After")) { // Retry-After based
                       // Retry-After is read as whole seconds. An HTTP-date value makes parseInt
                       // throw, and the outer catch then returns the unfinished response.
                       long retryAfterDuration = Integer.parseInt(response.getHeaders("Retry-After")[0].getValue()) * 1000L;
                        return retryCreateTicket(method, numRetries, retryAfterDuration,toolName);
                    } else if (statusCode == 429 || statusCode == 503 || statusCode == 500)// Fixed backoff
                    {
                        long retryAfterDuration = 5000;// considering 5 secs as retry wait duration
                        return retryCreateTicket(method, numRetries, retryAfterDuration,toolName);
                    }
                }
            }
        }catch (SocketException|SocketTimeoutException|NoHttpResponseException e){
            // no response or a broken connection: retry while retries remain
            LOGGER.log(Level.SEVERE,"IOException occurred in {0} IncidentManagementAPIHandlingUtil.sendRequest method : ", toolName);
            LOGGER.log(Level.SEVERE,"Exception:",e);
            // Expired connections are closed before another attempt so a retry does not reuse a
            // dead pooled connection.
            HttpClientUtil.closeExpiredConnections();
            if (numRetries > 0) {
                long retryAfterDuration = 1000;
                return retryCreateTicket(method, numRetries, retryAfterDuration,toolName);
            }
        } catch (IOException e) {
            HttpClientUtil.closeExpiredConnections();
            throw e;
        }catch (Exception e) {
            // Any other failure is logged and the partly filled response is returned.
            LOGGER.log(Level.SEVERE,"Exception occurred in "+toolName+" IncidentManagementAPIHandlingUtil.sendRequest method : ", e);
        }
        return ticketResponse;
    }

    private static IncidentTicketResponse retryCreateTicket(HttpRequestBase method, int retryCount, long retryAfterDuration, String toolName) throws IOException {
        double jitterMultiplier = 0.2;// 20% jitter
        waitForRetry(retryCount,retryAfterDuration,jitterMultiplier,toolName);
        return sendRequest(method, retryCount - 1,toolName);
    }

    public static void waitForRetry(int retryCount, long retryAfterDuration, double jitterMultiplier, String toolName) {
        // Adds up to 20% extra delay: a 5000 ms wait becomes 5000 to 6000 ms.
        int jitter = (int) Math.ceil(new SecureRandom().nextDouble() * retryAfterDuration * jitterMultiplier); // Multiplying by jitterMultiplier% as a jitter for retryAfterDuration
        long waitDuration = retryAfterDuration + jitter;
        LOGGER.log(Level.SEVERE, "Retrying {0} Ticket Creation. Retry Count: {1}. Wait Duration (ms): {2}", new Object[]{toolName, retryCount, waitDuration});
        sleep(waitDuration);
    }

    // Waits for the given duration without jitter
    public static void waitForRetry(int retryCount, long retryAfterDuration, String toolName) {
        LOGGER.log(Level.SEVERE, "Retrying {0} Ticket Creation. Retry Count: {1}. Wait Duration (ms): {2}", new Object[]{toolName, retryCount, retryAfterDuration});
        sleep(retryAfterDuration);
    }

    private static void sleep(long duration) {
        try {
            // If interrupted, the wait ends early, the interrupt flag is cleared and the retry
            // goes ahead.
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, "InterruptedException occurred while retrying Ticket Creation: ", e);
        }
    }
}
