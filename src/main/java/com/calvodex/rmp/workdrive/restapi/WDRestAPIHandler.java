/*
 * Sends HTTP requests to the WorkDrive REST API through one shared Apache HttpClient builder
 * backed by a pooled connection manager, with an optional proxy that setProxy and resetProxy
 * change at runtime. The account-level invokeRequest and processRequest fetch a fresh access token
 * for each attempt, then call the low-level invokeRequest. That method builds the URI, method,
 * headers and a client, and retries transport and certificate failures itself. invokeRequest
 * retries on 429, 400, 500 and 403 and hands the open response back, while processRequest retries
 * only on 429, reads the body as JSON and always releases the connection.
 */
package com.calvodex.rmp.workdrive.restapi;

import com.calvodex.rmp.workdrive.backup.WDBackupCollector;
import com.calvodex.rmp.workdrive.token.WDTokenManager;
import com.calvodex.rmp.workdrive.util.EventTracker;
import com.calvodex.rmp.workdrive.util.WDDataCenter;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import sun.security.provider.certpath.AdjacencyList;
import sun.security.provider.certpath.BuildStep;
import sun.security.provider.certpath.SunCertPathBuilderException;

public class WDRestAPIHandler {

    /**
     * Shared by every request; its proxy and credentials settings are overwritten before each
     * build, which is why building happens under the class lock.
     */
    private static HttpClientBuilder httpClientBuilder;

    private static HttpHost proxyHost = null;
    private static CredentialsProvider credsProvider = null;

    static {
        // One pool for all clients built from the builder: up to 50 connections in total and 50 to
        // any single host, with 60-second connect, pool-wait and socket-read timeouts. A response
        // that is not consumed keeps its connection out of the pool.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(50);
        connectionManager.setDefaultMaxPerRoute(50);
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(60000)
                .setConnectionRequestTimeout(60000)
                .setSocketTimeout(60000)
                .build();
        httpClientBuilder = HttpClientBuilder.create().setConnectionManager(connectionManager).setDefaultRequestConfig(config);
    }

    /**
     * Only a proxy object with SERVER_NAME changes anything; null or a proxy without it leaves the
     * current settings in place. PORT must be present or getInt throws JSONException. Credentials
     * are set only when USER_NAME is given and cleared otherwise, so switching to an
     * unauthenticated proxy drops the old login.
     */
    public static void setProxy(JSONObject proxy) throws JSONException {
        synchronized (WDRestAPIHandler.class) {
            if (proxy != null && proxy.has("SERVER_NAME")) {
                proxyHost = new HttpHost(proxy.optString("SERVER_NAME", null),
                        proxy.getInt("PORT"));

                if (proxy.has("USER_NAME")) {
                    Credentials credentials = new UsernamePasswordCredentials(proxy.optString("USER_NAME", null),
                            proxy.optString("PASSWORD", null));
                    AuthScope authScope = new AuthScope(proxy.optString("SERVER_NAME", null),
                            proxy.getInt("PORT"));
                    credsProvider = new BasicCredentialsProvider();
                    credsProvider.setCredentials(authScope, credentials);
                } else {
                    credsProvider = null;
                }
            }
        }
    }

    /**
     * Clears only the host; credsProvider keeps its value, but it is read only while a proxy host
     * is set, so the next build goes direct.
     */
    public static void resetProxy() {
        if (proxyHost != null) {
            synchronized (WDRestAPIHandler.class) {
                proxyHost = null;
            }
        }
    }

    /**
     * Sends the request with up to five attempts, retrying on 429, 400, 500 or 403 after a
     * 10-second pause and with a fresh token each time. A 200 or 422 response is returned still
     * open, so the caller must consume it. Any other final status, or any exception, consumes the
     * response and is thrown.
     */
    public static CloseableHttpResponse invokeRequest(long accountId, WDDataCenter dataCenter, String url, String methodType, String body,
                                                      Map<String, String> query, Map<String, String> headers) throws IOException, URISyntaxException, JSONException {
        CloseableHttpResponse httpResponse;
        int retryCount = 1;
        httpResponse = null;
        try {
            int statusCode = 0;
            // The loop test compares retryCount before raising it, so the checks at 1, 2, 3 and 4
            // pass and the check at 5 fails: at most five requests in all.
            do {
                if (retryCount > 1) {
                    try {
                        consumeResponse(httpResponse); // To make sure the connection is released before retrying
                        Thread.sleep(10000L);
                    } catch (InterruptedException e) {
                        WDUtil.getLogger().logExceptionStackTrace(e);
                    }
                }
                String token = WDTokenManager.getAccessToken(accountId, dataCenter);
                // The outer attempt number becomes the inner retry counter, so later attempts get
                // fewer transport-level retries: attempt 1 allows inner calls counted 1 to 6,
                // attempt 5 only 5 and 6.
                httpResponse = invokeRequest(url, token, methodType, body, null, query, headers, retryCount);
                statusCode = httpResponse.getStatusLine().getStatusCode();
                WDUtil.getLogger().logInfo("Url : " + url + ", Status : " + statusCode);
            } while (retryCount++ < 5 && (statusCode == 429 || statusCode == 400
                    || statusCode == 500 || statusCode == 403));

            // The IOException thrown here is caught below, so a rejected response is consumed
            // before the exception leaves.
            if (httpResponse.getStatusLine().getStatusCode() != 200 && httpResponse.getStatusLine().getStatusCode() != 422) {
                throw new IOException(httpResponse.getStatusLine().getReasonPhrase());
            } else {
                return httpResponse;
            }
        } catch (Exception e) {
            consumeResponse(httpResponse);
            throw e;
        }

    }

    /**
     * Builds and executes one request; methodType must be exactly GET, POST, PUT, PATCH or DELETE.
     * Any other value leaves httpUriRequest null, so adding headers throws NullPointerException,
     * which is logged and rethrown. Transport and handshake failures are retried by calling this
     * method again with retryCount raised by one while it is at most 5.
     */
    public static CloseableHttpResponse invokeRequest(String url, String token, String methodType, String body, HttpEntity entityBody,
                                                      Map<String, String> query, Map<String, String> headers, int retryCount) throws IOException, URISyntaxException, JSONException {
        try {
            HttpUriRequest httpUriRequest = null;
            // Query parameters are added to any query the url already has; a null map adds none.
            URIBuilder uriBuilder = new URIBuilder(url);
            if (query != null) {
                for (String str : query.keySet()) {
                    uriBuilder.addParameter(str, query.get(str));
                }
            }
            URI uri = uriBuilder.build();

            if ("GET".equals(methodType)) {
                httpUriRequest = new HttpGet(uri);
            } else if ("POST".equals(methodType)) {
                httpUriRequest = new HttpPost(uri);
                // For POST a string body takes precedence over entityBody; PUT and PATCH use only
                // the string body, and GET and DELETE send none.
                if (body != null) {
                    StringEntity stringEntity = new StringEntity(body, "UTF-8");
                    ((HttpPost) httpUriRequest).setEntity(stringEntity);
                } else if (entityBody != null) {
                    ((HttpPost) httpUriRequest).setEntity(entityBody);
                }
            } else if ("PUT".equals(methodType)) {
                httpUriRequest = new HttpPut(uri);
                if (body != null) {
                    StringEntity stringEntity = new StringEntity(body, "UTF-8");
                    ((HttpPut) httpUriRequest).setEntity(stringEntity);
                }
            } else if ("PATCH".equals(methodType)) {
                httpUriRequest = new HttpPatch(uri);
                if (body != null) {
                    StringEntity stringEntity = new StringEntity(body, "UTF-8");
                    ((HttpPatch) httpUriRequest).setEntity(stringEntity);
                }
            }else if("DELETE".equals(methodType)){
                httpUriRequest = new HttpDelete(uri);
            }

            Map<String, String> defaultHeaders = new HashMap<>();

            // Content-Type depends on entityBody, not on the method: any non-null entityBody gives
            // octet-stream, otherwise JSON.
            if (entityBody != null) {
                defaultHeaders.put("Content-Type", "application/octet-stream");
            } else {
                defaultHeaders.put("Content-Type", "application/json");
            }

            defaultHeaders.put("charset", "utf-8");
            defaultHeaders.put("Accept", "*/*");
            if (token != null) {
                defaultHeaders.put("Authorization", "Bearer ".concat(token));
            }
            // Caller headers are applied last, so they replace any default of the same name, such
            // as Content-Type or Authorization.
            if (headers != null) {
                defaultHeaders.putAll(headers);
            }

            for (String str : defaultHeaders.keySet()) {
                httpUriRequest.addHeader(str, defaultHeaders.get(str));
            }

            CloseableHttpClient httpClient;
            // Setting proxy and credentials on the shared builder and building must happen
            // together under the lock, or another thread could build with a half-changed proxy
            // setup.
            synchronized (WDRestAPIHandler.class) {
                if (proxyHost != null) {
                    if (credsProvider != null) {
                        httpClient = httpClientBuilder.setProxy(proxyHost).setDefaultCredentialsProvider(credsProvider).build();
                    } else {
                        httpClient = httpClientBuilder.setProxy(proxyHost).setDefaultCredentialsProvider(null).build();
                    }
                } else {
                    httpClient = httpClientBuilder.setProxy(null).setDefaultCredentialsProvider(null).build();
                }
            }

            return httpClient.execute(httpUriRequest);
        } catch (NullPointerException ne) {
            WDUtil.getLogger().logInfo("NullPointerException -> WDRequestHandler.invokeHttpRequest -> url ->" + url);
            WDUtil.getLogger().logExceptionStackTrace(ne);
            throw ne;
        } catch (SSLHandshakeException ex) {
            WDUtil.getLogger().logInfo("SSLHandshakeException -> WDRequestHandler.invokeHttpRequest -> url ->" + url);
            WDUtil.getLogger().logExceptionStackTrace(ex);
            Exception exception = ex;
            String message = ex.getMessage();
            // Follows the cause chain to the first SunCertPathBuilderException; if none is found,
            // the handshake message is kept.
            while (exception.getCause() != null) {
                exception = (Exception) exception.getCause();
                if (exception instanceof SunCertPathBuilderException) {
                    SunCertPathBuilderException certPathBuilderException = (SunCertPathBuilderException) exception;
                    WDUtil.getLogger().logInfo(certPathBuilderException.getAdjacencyList().toString());
                    AdjacencyList adjacencyList = certPathBuilderException.getAdjacencyList();
                    String issuerName = "";
                    Iterator itr = adjacencyList.iterator();
                    // Walk the build steps up to the first failing one to find the last issuer reached
                    while (itr.hasNext()) {
                        BuildStep buildStep = (BuildStep) itr.next();
                        if (buildStep.getResult() == 4 || buildStep.getResult() == 2) {
                            break;
                        }
                        issuerName = buildStep.getIssuerName();
                    }
                    // An empty issuerName, as when the list is empty or the first step already
                    // ends the walk, keeps the handshake message.
                    if (!issuerName.isEmpty()) {
                        message = issuerName;
                    }
                    break;
                }
            }
            // Same counter rule as the transport branch: a call entered with 5 still retries once,
            // and a call entered with 6 throws.
            if (retryCount <= 5) {
                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException e) {
                    WDUtil.getLogger().logExceptionStackTrace(e);
                }
                // Logs the current count and passes the raised one to the recursive call, whose
                // result is returned directly.
                WDUtil.getLogger().logInfo("WDRequestHandler.invokeHttpRequest -> Retrying request for url -> " + url + ", retry count ->" + retryCount++);
                return invokeRequest(url, token, methodType, body, entityBody, query, headers, retryCount);
            }
            throw new IOException("WDRequestHandler.invokeHttpRequest -> Untrusted Certificate Provider -> "+ message);
        } catch (SocketTimeoutException | SSLException | NoHttpResponseException | UnknownHostException | SocketException e) {
            // Timeouts, other SSL errors, missing responses, unknown hosts and socket errors are
            // all retried after 10 seconds, and rethrown unchanged once retryCount passes 5.
            WDUtil.getLogger().logSevere("WDRequestHandler.invokeHttpRequest -> Socket timeout ->  " + url);
            WDUtil.getLogger().logExceptionStackTrace(e);
            if (retryCount <= 5) {
                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException ex) {
                    WDUtil.getLogger().logExceptionStackTrace(ex);
                }
                WDUtil.getLogger().logInfo("WDRequestHandler.invokeHttpRequest -> Retrying request for url -> " + url + ", retry count ->" + retryCount++);
                return invokeRequest(url, token, methodType, body, entityBody, query, headers, retryCount);
            }
            throw e;

        } catch (Exception ex) {
            // Any other failure, such as a URISyntaxException from a malformed url, is logged and
            // rethrown without a retry.
            WDUtil.getLogger().logSevere("WDRequestHandler.invokeHttpRequest -> url ->  " + url);
            WDUtil.getLogger().logExceptionStackTrace(ex);
            throw ex;
        }
    }

    public static JSONObject processRequest(long accountId, WDDataCenter dataCenter, String url, String methodType, String body,
                                            Map<String, String> query, Map<String, String> headers) throws Exception {
        return processRequest(accountId, dataCenter, url, methodType, body, null, query, headers);
    }

    /**
     * Passes no backup collector, so the changes-endpoint throttle is skipped.
     */
    public static JSONObject processRequest(long accountId, WDDataCenter dataCenter, String url, String methodType, String body, HttpEntity entityBody,
                                            Map<String, String> query, Map<String, String> headers) throws Exception {
        return processRequest(accountId, dataCenter, url, methodType, body, entityBody, query, headers, null);
    }

    /**
     * Retries only on 429, up to five attempts, waiting two minutes between them with a fresh
     * token each time. The final body is parsed as JSON whatever its status, so a body that is not
     * JSON surfaces as a JSONException. The finally block consumes the response in every case, so
     * nothing stays open for the caller.
     */
    public static JSONObject processRequest(long accountId, WDDataCenter dataCenter, String url, String methodType, String body, HttpEntity entityBody,
                                            Map<String, String> query, Map<String, String> headers, WDBackupCollector wdBackupCollector) throws Exception {
        CloseableHttpResponse httpResponse;
        int retryCount = 1;
        httpResponse = null;
        try {
            int statusCode = 0;
            do {
                if (retryCount > 1) {
                    try {
                        consumeResponse(httpResponse);
                        Thread.sleep(120000L);
                    } catch (InterruptedException e) {
                        WDUtil.getLogger().logExceptionStackTrace(e);
                    }
                }
                String token = WDTokenManager.getAccessToken(accountId, dataCenter);

                // Only changes-endpoint calls that carry a collector are throttled: while 200 or
                // more events fall in the past minute the thread polls every 10 seconds, and an
                // event is recorded only after the request returns.
                if (url.contains("api/v1/changes") && wdBackupCollector != null) {
                    EventTracker eventTracker = wdBackupCollector.getEventTracker();
                    // Throttle calls to the changes endpoint per minute
                    while (eventTracker.countPastMinuteEntries() >= 200){
                        // An interruption here is not caught inside the loop; the outer catch logs
                        // and rethrows it, ending processRequest.
                        Thread.sleep(10 * 1000);
                    }
                    httpResponse = invokeRequest(url, token, methodType, body, entityBody, query, headers, retryCount);
                    eventTracker.addEvent();
                } else {
                    httpResponse = invokeRequest(url, token, methodType, body, entityBody, query, headers, retryCount);
                }
                statusCode = httpResponse.getStatusLine().getStatusCode();
                WDUtil.getLogger().logInfo("Url : " + url + ", Status : " + statusCode);
            } while (retryCount++<5 && (statusCode == 429));

            JSONObject returnResponse = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
            return returnResponse;
        } catch (Exception ex) {
            WDUtil.getLogger().logExceptionStackTrace(ex);
            throw ex;
        } finally {
            consumeResponse(httpResponse);
        }
    }


    /**
     * Drains the entity so the pooled connection can be reused, but does not call close; a null
     * response is ignored and failures are only logged.
     */
    public static void consumeResponse(CloseableHttpResponse httpResponse) {
        try {
            if (httpResponse != null) {
                EntityUtils.consumeQuietly(httpResponse.getEntity());
            }
        } catch (Exception ex) {
            WDUtil.getLogger().logExceptionStackTrace(ex);
        }
    }
}
