/*
 * Sends HTTP requests through ADSURLConnection and turns rows of the product API tables into a
 * JSON mapping from URL path to handler. getConnectionResult splits a Properties bag into request
 * headers, a raw body and plain parameters, opens a GET or POST connection with or without the
 * proxy, and returns the response body as one string. Handshake, timeout and connection-opening
 * failures are rethrown as exceptions carrying a code string. getADSProductAPIQuery builds the
 * query over the API table and its allowed-HTTP-method table, and initializeAPIsFromDO reads the
 * resulting DataObject into the mapping; getServletAPIClass hands the mapping request to the
 * RestAPIAdapter from ObjectFactory.
 */
package com.calvodex.ads.fw.common.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

public class RestAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(RestAPIUtil.class.getName());
    /**
     * Keys read from the params Properties by getConnectionResult; a "method" value other than
     * "get" (any case) makes the call a POST.
     */
    public static final String PARAM_METHOD = "method";
    public static final String PARAM_HEADER = "header";
    public static final String PARAM_RAW_PAY_LOAD = "rawPayLoad";
    public static final String PARAM_GET = "get";
    /**
     * Table and column names used by the query and DataObject reads below; the column names also
     * become the keys of each mapping entry that ServletAPI reads.
     */
    private static final String ADSPRODUCTAPIS = "ADSProductAPIs";
    private static final String SERVLET_CLASS_NAME = "SERVLET_CLASS_NAME";
    private static final String API_URL = "API_URL";
    private static final String MTCALL_VALUE = "MTCALL_VALUE";
    private static final String MTCALL_NAME = "MTCALL_NAME";
    private static final String ADSPRODUCTAPI_VS_ALLOWED_HTTPMETHOD = "ADSProductAPIsVsAllowedHTTPMethod";
    private static final String HTTP_METHOD = "HTTP_METHOD";
    private static final String API_ID = "API_ID";

    public static String getConnectionResult(String urlForConn, Properties params, Boolean isParamEncoded, Boolean ignoreProxy) throws Exception {
        OutputStreamWriter wr = null;
        BufferedReader rd = null;
        // A missing "method" key counts as "get", so only an explicit non-GET value such as "post"
        // or "put" takes the POST branch.
        boolean isPost = !(params.getProperty(PARAM_METHOD, PARAM_GET).equalsIgnoreCase(PARAM_GET));
        HttpURLConnection conn = null;
        try {
            StringBuilder paramsStr = new StringBuilder();
            String postData = "";
            Properties requestHeaders = new Properties();
            boolean isFirstParam = true;
            // Properties enumerates in hash order, so the order of the joined parameters is not
            // fixed; values are joined as given, without encoding.
            for (Enumeration e = params.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                if (key.equalsIgnoreCase(PARAM_HEADER)) {
                    requestHeaders = (Properties) params.get(key);
                } else if (key.equalsIgnoreCase(PARAM_RAW_PAY_LOAD)) {
                    postData = (String) params.get(key);
                } else if (key.matches("(?i)|url|method")) {
                    continue;
                } else if (isFirstParam) {
                    paramsStr.append(key + '=' + params.get(key));
                    isFirstParam = false;
                } else {
                    paramsStr.append('&' + key + '=' + params.get(key));
                }
            }
            if (isPost) {
                //POST METHOD
                LOGGER.log(Level.INFO, "Calling Post Method");
                try {
                    if (ignoreProxy) {
                        conn = ADSURLConnection.openADSURLConnectionWithoutProxy(new URL(urlForConn));
                    } else {
                        conn = ADSURLConnection.openADSURLConnection(urlForConn);
                    }
                } catch (Exception e) {
                    // Any failure to open the connection is replaced by a new Exception with a
                    // code string, and the original cause is not attached.
                    throw new Exception("00000002");
                }
            } else {
                //GET METHOD
                LOGGER.log(Level.INFO, "Calling Get Method");
                URL url;
                // When the caller says the parameters are already encoded they are appended as is;
                // otherwise java.net.URI quotes illegal characters.
                if (isParamEncoded) {
                    urlForConn = urlForConn + '?' + paramsStr.toString();
                    url = new URL(urlForConn);
                } else {
                    URI uri = new URI(urlForConn.substring(0, urlForConn.indexOf(':')), urlForConn.substring(urlForConn.indexOf(':') + 1, urlForConn.length()) + '?' + paramsStr.toString(), null);
                    url = uri.toURL();
                }
                try {
                    if (ignoreProxy) {
                        conn = ADSURLConnection.openADSURLGetConnectionWithoutProxy(url);
                    } else {
                        conn = ADSURLConnection.openADSURLGetConnection(url);
                    }
                } catch (Exception e) {
                    throw new Exception("00000002");
                }
            }
            // Headers must be set before the body is written or the response code is read, because
            // either step connects the request.
            for (Enumeration e = requestHeaders.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                conn.setRequestProperty(key, requestHeaders.getProperty(key));
            }
            if (isPost) {
                wr = new OutputStreamWriter(conn.getOutputStream());
                // A raw payload takes precedence; otherwise the joined parameters, such as
                // "a=1&b=2", become the POST body.
                if (!"".equals(postData)) {
                    wr.write(postData);
                } else {
                    wr.write(paramsStr.toString());
                }
                wr.flush();
            }
            int responseCode = conn.getResponseCode();

            LOGGER.log(Level.INFO, "The Response Code  after Submittings the URL : " + responseCode);
            InputStream isr;
            // Only 2xx responses are read from the input stream; every other status is read from
            // the error stream, so error bodies are returned rather than thrown.
            if ((responseCode >= 200) && (responseCode < 300)) {
                isr = conn.getInputStream();
            } else {
                isr = conn.getErrorStream();
            }
            rd = new BufferedReader(new InputStreamReader(isr));
            StringBuilder result = new StringBuilder("");
            String line;
            // readLine drops line breaks, so a multi-line body comes back joined into one line.
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            String response = result.toString();
            LOGGER.log(Level.INFO, "The Response after Submittings the URL : " + response);
            return response;
        }
        catch (SSLHandshakeException ex) {
            LOGGER.log(Level.FINE, "SSLHandshakeException occurred", ex);
            throw new Exception("00000012");
        }
        catch (SocketTimeoutException ex) {
            LOGGER.log(Level.FINE, "Exception occurred due to time out", ex);
            throw new Exception("00000011");
        }
        catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "IOException occured", ex);
            throw ex;
        }
        catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception occurred", e);
            throw e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (wr != null) {
                try {
                    wr.close();
                } catch (Exception e) {
                    LOGGER.log(Level.FINE, "Exception occurred while closing OutputStreamWriter", e);
                }
            }
            if (rd != null) {
                try {
                    rd.close();
                } catch (Exception e) {
                    LOGGER.log(Level.FINE, "Exception occurred while closing OutputStreamWriter", e);
                }
            }
        }
    }

    public static JSONObject getServletAPIClass() throws Exception {
        RestAPIAdapter restAPIAdapter = ObjectFactory.getInstance().getRestAPIAdapterImpl();
        return restAPIAdapter.getServletAPIClass();
    }
    
     public static SelectQuery getADSProductAPIQuery(){
        try{
        List<String> tableList = new ArrayList();
        tableList.add(ADSPRODUCTAPIS);
        tableList.add(ADSPRODUCTAPI_VS_ALLOWED_HTTPMETHOD);
        boolean[] isLeftJoins = new boolean[tableList.size()];
        Arrays.fill(isLeftJoins, true);
        Criteria cri = new Criteria(Column.getColumn(ADSPRODUCTAPIS, SERVLET_CLASS_NAME), null, 1);
        SelectQuery selectQuery = QueryConstructor.get(tableList, isLeftJoins, cri);
        return selectQuery;
        }
        catch(Exception exception){
            LOGGER.log(Level.SEVERE, "RestAPIUtil :: getADSProductAPIQuery : exception - ", exception);
        }
        // A failure while building the query is only logged, so callers receive null and must
        // check for it.
        return null;
    }
     
    /**
     * Builds {urlPath: entry} where entry is {SERVLET_CLASS_NAME, MTCALL_VALUE[, MTCALL_NAME]},
     * either direct or wrapped per allowed HTTP method name.
     */
    public static JSONObject initializeAPIsFromDO(DataObject productApiDO) {
        JSONObject apiMapping=new JSONObject();
        try{
            Iterator<Row> it = productApiDO.getRows(ADSPRODUCTAPIS);
            while (it.hasNext()) {
                Row row = it.next();
                String urlPath = (String) row.get(API_URL);
                String className=(String)row.get(SERVLET_CLASS_NAME);
                String methodName=(String)row.get(MTCALL_VALUE);
                String mTCallName=(String)row.get(MTCALL_NAME);
                JSONObject mappingInfo=new JSONObject();
                mappingInfo.put(SERVLET_CLASS_NAME, className);
                mappingInfo.put(MTCALL_VALUE, methodName);
                if (mTCallName != null) {
                    mappingInfo.put(MTCALL_NAME, mTCallName);
                }
                JSONObject urlPathMapping=new JSONObject();
                // Selects the allowed-method rows whose API_ID equals this API row's id.
                Iterator<Row> httpMethodIt = productApiDO.getRows(ADSPRODUCTAPI_VS_ALLOWED_HTTPMETHOD, new Criteria(Column.getColumn(ADSPRODUCTAPI_VS_ALLOWED_HTTPMETHOD, API_ID), row.get(API_ID), 0));
                if (httpMethodIt.hasNext()) {
                    while (httpMethodIt.hasNext()) {
                        Row httpMethodRow = httpMethodIt.next();
                        String httpMethodName = RestAPI.HTTPMethod.toString( ( (Long) httpMethodRow.get(HTTP_METHOD)).intValue());
                        // Every method key points to the same mappingInfo object, so an instance
                        // cached into it by ServletAPI.createInstance is seen under all of that
                        // API's methods.
                        urlPathMapping.put(httpMethodName.toUpperCase(), mappingInfo);
                    }
                } else {
                    // With no method rows the entry is stored unwrapped and serves any HTTP
                    // method.
                    urlPathMapping = mappingInfo;
                }
                // accumulate stores the first entry for a path as an object and turns later ones
                // into an array, for example two rows for "/api/x" give [entryA, entryB];
                // ServletAPI.getMappingInfo relies on this shape.
                apiMapping.accumulate(urlPath, urlPathMapping);
            }
        } catch (Exception ex) {
            // An exception partway through returns the mapping built up to that row.
            LOGGER.log(Level.SEVERE, "RestAPIUtil :: initializeAPIsFromDO : exception - ", ex);
        }
        return apiMapping;
    }

}
