/*
 * Sends HTTP requests through Apache HttpClient, using an optional proxy and proxy credentials
 * that setProxy stores for the whole class. All makeRequest overloads lead to the ten-argument
 * version. That version builds the URI with query parameters, creates the request for the given
 * method, adds default JSON headers and a bearer token, builds a new client and executes the
 * request. A socket timeout makes it call itself again with a larger timeout, at most three times.
 * An SSL handshake failure becomes a RestAPIException with status 500, and its message names the
 * last certificate issuer reached when one can be found.
 */
package com.calvodex.o365.server.http;

import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.restapi.RestAPIException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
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
import org.json.JSONException;
import org.json.JSONObject;

import sun.security.provider.certpath.AdjacencyList;
import sun.security.provider.certpath.BuildStep;
import sun.security.provider.certpath.SunCertPathBuilderException;

public class RequestHandler {

    /**
     * Shared by every request. setProxy and resetProxy write it under the class lock, but
     * makeRequest reads it without locking, when each request is made.
     */
    private static HttpHost proxyHost = null;
    /**
     * Non-null only when the last proxy set had USER_NAME. It is used only while proxyHost is set.
     */
    private static CredentialsProvider credsProvider = null;
    static Logger LOGGER = Logger.getLogger("O365Logger");

    public static void setProxy(JSONObject proxy) throws JSONException {
        synchronized (RequestHandler.class) {
            // A null proxy, or one without SERVER_NAME, leaves the current settings unchanged.
            // PORT is required, because getInt throws JSONException when it is missing.
            if (proxy != null && proxy.has("SERVER_NAME")) {
                proxyHost = new HttpHost(proxy.optString("SERVER_NAME", null), proxy.getInt("PORT"));
                if (proxy.has("USER_NAME")) {
                    Credentials credentials = new UsernamePasswordCredentials(proxy.optString("USER_NAME", null), proxy.optString("PASSWORD", null));
                    // The credentials are bound to the proxy's own host and port, so they match
                    // only that endpoint.
                    AuthScope authScope = new AuthScope(proxy.optString("SERVER_NAME", null), proxy.getInt("PORT"));
                    credsProvider = new BasicCredentialsProvider();
                    credsProvider.setCredentials(authScope, credentials);
                } else {
                    credsProvider = null;
                }
            }
        }
    }

    /**
     * Only proxyHost is cleared. Any stored credsProvider stays, but makeRequest ignores it while
     * proxyHost is null.
     */
    public static void resetProxy() {
        if (proxyHost != null) {
            synchronized (RequestHandler.class) {
                proxyHost = null;
            }
        }
    }

    public static HttpResponse makeRequest(String url, String token, String methodType) throws IOException, URISyntaxException, JSONException, RestAPIException {
        // No body, query or headers are sent, with the default timeout config and the default JSON
        // headers.
        return makeRequest(url, token, methodType, null, null, null, null, false);
    }

    public static HttpResponse makeRequest(String url, String token, String methodType, String body, Map<String, String> query, Map<String, String> headers) throws IOException, URISyntaxException, JSONException, RestAPIException {
        if (body != null) {
            // The string body is sent as a UTF-8 StringEntity, and the default JSON headers are
            // kept.
            return makeRequest(url, token, methodType, new StringEntity(body, "UTF-8"), query, headers, null);
        } else {
            return makeRequest(url, token, methodType, (HttpEntity) null, query, headers, null, false);
        }
    }

    public static HttpResponse makeRequest(String url, String token, String methodType, List<NameValuePair> body, Map<String, String> query, Map<String, String> headers) throws IOException, URISyntaxException, JSONException, RestAPIException {
        if (body != null) {
            // Form pairs are URL-encoded as UTF-8, and skipDefaultHeaders is true, so the
            // application/json Content-Type default is not added for a form body.
            return makeRequest(url, token, methodType, new UrlEncodedFormEntity(body, "UTF-8"), query, headers, null, true);
        } else {
            return makeRequest(url, token, methodType, (HttpEntity) null, query, headers, null, false);
        }
    }

    public static HttpResponse makeRequest(String url, String token, String methodType, HttpEntity httpEntity, Map<String, String> query, Map<String, String> headers, RequestConfig requestConfig) throws IOException, URISyntaxException, JSONException, RestAPIException {
        return makeRequest(url, token, methodType, httpEntity, query, headers, requestConfig, false);
    }


    public static HttpResponse makeRequest(String url, String token, String methodType, HttpEntity httpEntity, Map<String, String> query, Map<String, String> headers, RequestConfig requestConfig, Boolean skipDefaultHeaders) throws IOException, URISyntaxException, JSONException, RestAPIException {
        // The timeout comes from the execution policy, in seconds, with 10 as the default. The
        // retry count starts at 0.
        return  makeRequest(url, token, methodType, httpEntity, query, headers, requestConfig, skipDefaultHeaders, 0,
                (int) ProductHandler.getExecutionPolicy().optLong("REST_API_CONNECTION_TIMEOUT", 10));
    }

    public static HttpResponse makeRequest(String url, String token, String methodType, HttpEntity httpEntity, Map<String, String> query, Map<String, String> headers, RequestConfig requestConfig, Boolean skipDefaultHeaders,int retryCount,int restApiConnectionTimeout) throws IOException, URISyntaxException, JSONException, RestAPIException {
        try {
            CloseableHttpClient client = null;
            HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
            HttpUriRequest request = null;
            URIBuilder uriBuilder = new URIBuilder(url);

            if (requestConfig != null) {
                httpClientBuilder.setDefaultRequestConfig(requestConfig);
            } else {
                LOGGER.log(Level.FINEST, "Setting custom Timeout..");
                // The same timeout is used for connect, pool lease and socket reads after
                // converting seconds to milliseconds, so 10 becomes 10000 ms for each.
                RequestConfig config = RequestConfig.custom()
                        .setConnectTimeout(restApiConnectionTimeout * 1000)
                        .setConnectionRequestTimeout(restApiConnectionTimeout * 1000)
                        .setSocketTimeout(restApiConnectionTimeout * 1000)
                        .build();
                httpClientBuilder.setDefaultRequestConfig(config);
            }

            // Query entries are added to any parameters already in url. URIBuilder encodes them
            // when build is called.
            if (query != null) {
                for (String queryKey : query.keySet()) {
                    uriBuilder.addParameter(queryKey, query.get(queryKey));
                }
            }
            URI uri = uriBuilder.build();

            // methodType must be one of these five upper-case names. For any other value, request
            // stays null and the header loop below throws a NullPointerException, which is logged
            // with the URL and rethrown. GET and DELETE never attach httpEntity.
            if ("GET".equals(methodType)) {
                request = new HttpGet(uri);
            } else if ("POST".equals(methodType)) {
                request = new HttpPost(uri);
                if (httpEntity != null) {
                    ((HttpPost) request).setEntity(httpEntity);
                }
            } else if ("PUT".equals(methodType)) {
                request = new HttpPut(uri);
                if (httpEntity != null) {
                    ((HttpPut) request).setEntity(httpEntity);
                }
            } else if ("PATCH".equals(methodType)) {
                request = new HttpPatch(uri);
                if (httpEntity != null) {
                    ((HttpPatch) request).setEntity(httpEntity);
                }
            } else if ("DELETE".equals(methodType)) {
                request = new HttpDelete(uri);
            }

            // The order matters: defaults first, then the token, then the caller's headers through
            // putAll. The caller's headers therefore override both, including Authorization.
            Map<String, String> defaultHeaders = new HashMap<>();
            if (!skipDefaultHeaders) {
                defaultHeaders.put("Content-Type", "application/json");
                defaultHeaders.put("charset", "utf-8");
            }

            if (token != null) {
                defaultHeaders.put("Authorization", "Bearer " + token);
            }
            if (headers != null) {
                defaultHeaders.putAll(headers);
            }

            // defaultHeaders is a HashMap, so headers are added in no fixed order.
            for (String headerName : defaultHeaders.keySet()) {
                request.addHeader(headerName, defaultHeaders.get(headerName));
            }

            // The proxy is read when each call runs, and every call builds its own client.
            if (proxyHost != null) {
                if (credsProvider != null) {
                    client = httpClientBuilder.setProxy(proxyHost).setDefaultCredentialsProvider(credsProvider).build();
                } else {
                    client = httpClientBuilder.setProxy(proxyHost).build();
                }
            } else {
                client = httpClientBuilder.build();
            }

            // The response is returned without reading its entity, so the caller consumes it.
            HttpResponse response = client.execute(request);
            return response;
        } catch (NullPointerException ne) {
            LOGGER.log(Level.SEVERE, "NullPointerException -> makeRequest -> url -> " + url);
            throw ne;
        } catch (SSLHandshakeException ex) {
            LOGGER.log(Level.SEVERE, "SSLHandshakeException:: makeRequest -> url -> " + url);
            Exception exception = ex;
            String message = ex.getMessage();
            // Walks down the cause chain and stops at the first SunCertPathBuilderException.
            while (exception.getCause() != null) {
                exception = (Exception) exception.getCause();
                if (exception instanceof SunCertPathBuilderException) {
                    SunCertPathBuilderException certPathBuilderException = (SunCertPathBuilderException) exception;
                    LOGGER.log(Level.INFO, certPathBuilderException.getAdjacencyList().toString());

                    // Report the last issuer reached before the path building failed or backtracked
                    AdjacencyList adjacencyList = certPathBuilderException.getAdjacencyList();
                    String issuerName = "";
                    // The build steps are read in order, and the issuer of each step is kept until
                    // the first FAIL or BACK step. For example, steps with issuers A and B
                    // followed by a FAIL step leave issuerName as B.
                    Iterator itr = adjacencyList.iterator();
                    while (itr.hasNext()) {
                        BuildStep buildStep = (BuildStep) itr.next();
                        if (buildStep.getResult() == BuildStep.FAIL || buildStep.getResult() == BuildStep.BACK) {
                            break;
                        }
                        issuerName = buildStep.getIssuerName();
                    }
                    // If a failure comes before any other step, the handshake exception's own
                    // message is kept.
                    if (!issuerName.isEmpty()) {
                        message = issuerName;
                    }
                    break;
                }
            }
            // The original SSLHandshakeException is kept as the cause.
            throw new RestAPIException(500, message, ex);
        }catch (SocketTimeoutException se){
            // Retries happen for counts 0 to 2, so a request is tried at most four times. Each
            // retry makes the timeout 1.5 times larger and truncates it: 10, 15, 22, 33 seconds.
            if(retryCount < 3){
                LOGGER.log(Level.SEVERE, "Connection Timeout Retrying -> makeRequest -> url -> " + url);
                return makeRequest(url,token,methodType,httpEntity,query,headers,requestConfig,skipDefaultHeaders,
                        retryCount + 1,(int)(restApiConnectionTimeout + (restApiConnectionTimeout * 0.5)));
            }else{
                LOGGER.log(Level.SEVERE, "Connection Timeout --> Retried more than thrice -> makeRequest -> url -> " + url);
                throw se;
            }
        }
        catch (IOException ioe) {
            // Other I/O failures are logged with the URL and rethrown unchanged.
            LOGGER.log(Level.SEVERE, "IOException: makeRequest -> url -> " + url);
            throw ioe;
        } catch (Exception e) {
            // Any remaining exception, such as URISyntaxException or RestAPIException, is logged
            // with the URL and rethrown as it is.
            LOGGER.log(Level.SEVERE, "Exception: makeRequest -> url -> " + url);
            throw e;
        }
    }
}
