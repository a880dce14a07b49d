/*
 * Looks up REST API definitions stored in the ADSProducts, ADSProductDetails, ADSProductAPIs and
 * ADSProductAPIParams tables and uses them to build call URLs, check request parameters, register
 * new APIs and send HTTP requests. The URL builders read the product's protocol, host, port and
 * context through the private DataObject helper. They then append the API path and an optional
 * query pair taken from MTCALL_NAME and MTCALL_VALUE. The connection helpers open a connection
 * through ADSURLConnection, write the request body, and return the response either as text or as
 * Base64 with headers. Most failures are either logged and turned into a null, false or empty
 * result, or rethrown as exceptions whose message is a fixed code string.
 */
package com.calvodex.ads.fw.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, and the shared logger is the class's only state.
 */
public class RestAPIUtil implements RestAPIConstants
{
    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Fetches only the mandatory parameter rows for the API and throws on the first name missing
     * from params. Optional parameters and extra keys in params are ignored, and an API with no
     * mandatory rows passes. The method never returns false: the outcome is either true or an
     * exception.
     */
    public static boolean isParameterAuthorized(Long apiId, Properties params) throws Exception {
        Criteria c = new Criteria(Column.getColumn("ADSProductAPIParams", "API_ID"), apiId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("ADSProductAPIParams", "IS_MANDATORY"), true, QueryConstants.EQUAL));
        DataObject dO = CommonUtil.getPersistence().get("ADSProductAPIParams", c);
        if (!dO.isEmpty()) {
            Iterator<Row> it = dO.getRows("ADSProductAPIParams");
            while (it.hasNext()) {
                Row paramsRow = it.next();
                // The check uses containsKey, so a mandatory parameter that is present with an
                // empty value still counts as supplied.
                if (!params.containsKey((String) paramsRow.get("PARAM_NAME"))) {
                    throw new Exception("00000007");
                }
            }
        }
        return true;
    }

    /**
     * Matches on product and API name together. Any exception inside the lookup is logged with
     * both inputs and then replaced by the code exception, so the original cause appears only in
     * the log message.
     */
    public static Long getAPIId(Long productId, String apiName) throws Exception {
        Long apiId = null;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSProductAPIs", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("ADSProductAPIs", "API_NAME"), apiName, QueryConstants.EQUAL));
            DataObject dO = CommonUtil.getPersistence().get("ADSProductAPIs", c);
            Row apiRow = dO.getRow("ADSProductAPIs");
            apiId = (Long) apiRow.get("API_ID");
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in getAPIId for PRODUCT_ID : " + productId + ", API_NAME : " + apiName + " message :" + e.getMessage());
            throw new Exception("00000006");
        }
        return apiId;
    }

    public static String getAPIURL(Long apiId) throws Exception {
        StringBuilder apiUrl = null;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSProductAPIs", "API_ID"), apiId, QueryConstants.EQUAL);
            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            tableList.add("ADSProductAPIs");
            DataObject dO = CommonUtil.getPersistence().get(tableList, c);
            apiUrl = getAPIURL(dO);
            Row apiRow = dO.getRow("ADSProductAPIs");
            // API_URL is appended directly after the context with no separator, so any leading
            // slash must be part of the stored value.
            apiUrl.append((String) apiRow.get("API_URL"));
            // Only MTCALL_NAME is tested. When it is set, the name and value are appended as
            // stored, with no URL encoding.
            if (apiRow.get("MTCALL_NAME") != null) {
                apiUrl.append("?");
                apiUrl.append((String) apiRow.get("MTCALL_NAME"));
                apiUrl.append("=");
                apiUrl.append((String) apiRow.get("MTCALL_VALUE"));
            }
        } catch (Exception e) {
            // The cause is logged with its stack trace before the code exception replaces it.
            out.log(Level.INFO, " ", e);
            throw new Exception("00000006");
        }
        return apiUrl.toString();
    }

    /**
     * Loads every API of the named product in one query, then picks the API row by name from the
     * in-memory DataObject using a second Criteria instead of querying again.
     */
    public static String getAPIURL(String productName, String apiName) throws Exception {
        StringBuilder apiUrl = null;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, QueryConstants.EQUAL);
            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            tableList.add("ADSProductAPIs");
            DataObject dO = CommonUtil.getPersistence().get(tableList, c);
            apiUrl = getAPIURL(dO);
            c = new Criteria(Column.getColumn("ADSProductAPIs", "API_NAME"), apiName, QueryConstants.EQUAL);
            Row apiRow = dO.getRow("ADSProductAPIs", c);
            apiUrl.append((String) apiRow.get("API_URL"));
            if (apiRow.get("MTCALL_NAME") != null) {
                apiUrl.append("?");
                apiUrl.append((String) apiRow.get("MTCALL_NAME"));
                apiUrl.append("=");
                apiUrl.append((String) apiRow.get("MTCALL_VALUE"));
            }
        } catch (Exception e) {
            // Unlike the API_ID overload, this catch does not log the cause before throwing the
            // code.
            throw new Exception("00000006");
        }
        return apiUrl.toString();
    }

    private static StringBuilder getAPIURL(DataObject dO) {
        StringBuilder apiUrl = new StringBuilder();
        try {
            Row productRow = dO.getRow("ADSProductDetails");
            apiUrl.append((String) productRow.get("PROTOCOL"));
            apiUrl.append("://");
            apiUrl.append((String) productRow.get("HOST"));
            apiUrl.append(":");
            apiUrl.append((Integer) productRow.get("PORT"));
            if (productRow.get("CONTEXT") != null) {
                apiUrl.append("/");
                apiUrl.append((String) productRow.get("CONTEXT"));
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return apiUrl;
    }

    /**
     * Sends params as the raw request body and returns the response as text. A failure to open the
     * connection becomes one code and a TLS handshake failure another. Other IOExceptions are
     * rethrown unchanged, and any remaining exception becomes a third code.
     */
    public static String getConnectionResult(String url, String params) throws Exception {
        HttpURLConnection connection = null;
        OutputStreamWriter oSW = null;
        try {
            connection = ADSURLConnection.openADSURLConnection(url);
        } catch (Exception e) {
            throw new Exception("00000002");
        }
        try {
            // OutputStreamWriter without a charset argument encodes the body in the platform
            // default charset.
            oSW = new OutputStreamWriter(connection.getOutputStream());
            oSW.write(params);
            oSW.flush();
            // The response is read inside the try, so getString closes the response reader and the
            // finally block only has to close the writer.
            return getString(connection.getInputStream());
        } catch (SSLHandshakeException ex) {
            out.log(Level.FINE, " ", ex);
            throw new Exception("00000012");

        } catch (IOException ex) {
            out.log(Level.SEVERE, "", ex);
            throw ex;

        } catch (final Exception e) {
            out.log(Level.FINE, " ", e);
            throw new Exception("00000011");

        } finally {
            try {
                if (oSW != null) {
                    oSW.close();
                }
            } catch (final Exception e) {
                out.log(Level.INFO, " ", e);
            }
        }
    }

    public static String getConnectionResult(String urlForConn, Properties params) throws Exception {
        return getConnectionResult(urlForConn, params, false);
    }

    /**
     * Forwards to the class of the same name in com.calvodex.ads.fw.common.api, adding false as a
     * fourth argument; that class does the actual work.
     */
    public static String getConnectionResult(String urlForConn, Properties params, Boolean isParamEncoded) throws Exception {
        return com.calvodex.ads.fw.common.api.RestAPIUtil.getConnectionResult(urlForConn, params, isParamEncoded, false);
    }

    /**
     * Reads the stream line by line and joins the lines with no separator, so a body of "a\nb"
     * comes back as "ab". The platform default charset is used. A read error is rethrown with only
     * its message kept. Closing the BufferedReader in the finally block also closes the wrapped
     * stream.
     */
    public static String getString(InputStream is) throws Exception {
        BufferedReader br = null;
        StringBuilder response = new StringBuilder();
        try {
            br = new BufferedReader(new InputStreamReader(is));
            String str = null;
            while ((str = br.readLine()) != null) {
                response.append(str);
            }
        } catch (final Exception e) {
            throw new Exception(e.getMessage());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (final Exception e) {
                out.log(Level.INFO, " ", e);
            }
        }
        return response.toString();
    }

    /**
     * Finds the current product's APIs whose API_URL equals requestURL and returns every column of
     * the first row whose method-call pair matches params. It returns null when the query is empty
     * or no row matches. Example: two rows share /api/x with MTCALL_NAME m and values a and b;
     * params holding m=b skip the first row and return the second.
     */
    public static JSONObject getAPIDetails(String requestURL, Properties params) throws Exception {
        JSONObject apiData = null;
        Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(), QueryConstants.EQUAL);
        c = c.and(Column.getColumn("ADSProductAPIs", "API_URL"), requestURL, QueryConstants.EQUAL);
        List<String> tableList = new ArrayList<String>();
        tableList.add("ADSProducts");
        tableList.add("ADSProductAPIs");
        DataObject dO = CommonUtil.getPersistence().get(tableList, c);
        if (dO.isEmpty()) {
            return null;
        }
        Iterator<Row> it = dO.getRows("ADSProductAPIs");
        while (it.hasNext()) {
            Row apiRow = it.next();
            String mtCallName = (String) apiRow.get("MTCALL_NAME");
            String mtCallValue = (String) apiRow.get("MTCALL_VALUE");

            // A row is skipped only when it names a method-call parameter and params holds a
            // different value or none. A row without MTCALL_NAME matches any params.
            if (mtCallName != null && !mtCallValue.equals(params.getProperty(mtCallName))) {
                continue;
            }
            apiData = new JSONObject();
            List<String> columns = apiRow.getColumns();
            for (String column : columns) {
                apiData.put(column, apiRow.get(column));
            }
            // The break keeps the first match, so later matching rows are ignored.
            break;
        }

        return apiData;
    }

    /**
     * Copies every column of the first matching row into JSON and adds its parameter list under
     * API_PARAMS. It returns null when no row exists or when any exception occurs, which is only
     * logged.
     */
    public static JSONObject getAPIDetails(Long productId, String apiName) {
        JSONObject result = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIs", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("ADSProductAPIs", "API_NAME"), apiName, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSProductAPIs", criteria);
            if (!dataObject.isEmpty()) {
                result = new JSONObject();
                Row row = dataObject.getFirstRow("ADSProductAPIs");
                List<String> columnList = row.getColumns();
                for (String column : columnList) {
                    result.put(column, row.get(column));
                }
                result.put("API_PARAMS", getAPIParamDetails(result.getLong("API_ID")));
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return result;
    }

    /**
     * Works the same way as the product-and-name overload, but selects by API_ID.
     */
    public static JSONObject getAPIDetails(Long apiId) {
        JSONObject result = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIs", "API_ID"), apiId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSProductAPIs", criteria);
            if (!dataObject.isEmpty()) {
                result = new JSONObject();
                Row row = dataObject.getFirstRow("ADSProductAPIs");
                List<String> columnList = row.getColumns();
                for (String column : columnList) {
                    result.put(column, row.get(column));
                }
                result.put("API_PARAMS", getAPIParamDetails(result.getLong("API_ID")));
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return result;
    }

    /**
     * Returns one object per parameter row, each holding PARAM_NAME and IS_MANDATORY. An API
     * without parameters, or a failed query, gives an empty array rather than null.
     */
    public static JSONArray getAPIParamDetails(Long apiId) {
        JSONArray result = new JSONArray();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIParams", "API_ID"), apiId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSProductAPIParams", criteria);
            if (!dataObject.isEmpty()) {
                Iterator rows = dataObject.getRows("ADSProductAPIParams");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    JSONObject param = new JSONObject();
                    param.put("PARAM_NAME", row.get("PARAM_NAME"));
                    param.put("IS_MANDATORY", row.get("IS_MANDATORY"));
                    result.put(param);
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return result;
    }

    /**
     * A query error is logged and reported as false, which addProductApis treats the same as "not
     * yet registered".
     */
    public static boolean checkApiExists(Long productId, String apiName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIs", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("ADSProductAPIs", "API_NAME"), apiName, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSProductAPIs", criteria);
            return !dataObject.isEmpty();
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
            return false;
        }
    }

    /**
     * Replaces the API's whole parameter set. Existing rows are marked deleted in the fetched
     * DataObject, new rows are added to the same object, and a single update persists both. A null
     * or empty array therefore just clears the list. Errors are only logged, so the caller cannot
     * see a failure.
     */
    private static void saveApiParams(Long apiId, JSONArray params) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIParams", "API_ID"), apiId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSProductAPIParams", criteria);
            if (!dO.isEmpty()) {
                dO.deleteRows("ADSProductAPIParams", criteria);
            }
            if (params != null && params.length() > 0) {
                for (int i = 0; i < params.length(); i++) {
                    JSONObject apiParam = params.getJSONObject(i);
                    Row row = new Row("ADSProductAPIParams");
                    row.set("API_ID", apiId);
                    row.set("PARAM_NAME", apiParam.getString("PARAM_NAME"));
                    row.set("IS_MANDATORY", apiParam.getBoolean("IS_MANDATORY"));
                    dO.addRow(row);
                }
            }
            CommonUtil.getPersistence().update(dO);
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
    }

    /**
     * Inserts an API row and its parameters only when the input has PRODUCT_ID and no API with
     * that product and name exists, and returns true only in that case. API_NAME, API_URL,
     * IS_HS_REQUIRED and API_PARAMS must be present: a missing key throws inside the try, is
     * logged, and gives false. The flags are passed to getPersistence for the insert only;
     * saveApiParams uses the no-argument getPersistence.
     */
    public static boolean addProductApis(JSONObject apiDetails, boolean... flags) throws Exception {
        boolean added = false;
        try {
            if (apiDetails.has("PRODUCT_ID")) {
                String apiName = apiDetails.getString("API_NAME");
                String apiURL = apiDetails.getString("API_URL");
                Long productId = apiDetails.getLong("PRODUCT_ID");
                String mtCallName = apiDetails.has("MTCALL_NAME") ? apiDetails.getString("MTCALL_NAME") : null;
                String mtCallValue = apiDetails.has("MTCALL_VALUE") ? apiDetails.getString("MTCALL_VALUE") : null;
                boolean isHSRequired = apiDetails.getBoolean("IS_HS_REQUIRED");
                JSONArray apiParams = apiDetails.getJSONArray("API_PARAMS");

                if (!checkApiExists(productId, apiName)) {
                    DataObject dataObject = new WritableDataObject();
                    Row row = new Row("ADSProductAPIs");
                    row.set("PRODUCT_ID", productId);
                    row.set("API_NAME", apiName);
                    row.set("API_URL", apiURL);
                    row.set("MTCALL_NAME", mtCallName);
                    row.set("MTCALL_VALUE", mtCallValue);
                    row.set("IS_HS_REQUIRED", isHSRequired);
                    dataObject.addRow(row);
                    CommonUtil.getPersistence(flags).add(dataObject);
                    // API_ID is read from the row after add returns, so saveApiParams receives
                    // whatever value the row holds at that point.
                    saveApiParams((Long) row.get("API_ID"), apiParams);
                    added = true;
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return added;
    }

    /**
     * Like getConnectionResult, but it passes a read timeout to the connection and returns the
     * body Base64-encoded under "data", so binary responses survive. When includeHeaders is true,
     * response headers are stored under "headers". Exceptions map to the same codes as in
     * getConnectionResult.
     */
    public static JSONObject getConnectionData(String url, String params, boolean includeHeaders, Integer readTimeOut) throws Exception {
        URLConnection connection = null;
        OutputStreamWriter oSW = null;
        JSONObject connectionData = new JSONObject();

        try {
            connection = ADSURLConnection.openADSURLConnection(url, readTimeOut);
        } catch (final Exception e) {
            throw new Exception("00000002");
        }
        try {
            oSW = new OutputStreamWriter(connection.getOutputStream());
            oSW.write(params);
            oSW.flush();
            if (includeHeaders) {
                Map<String, List<String>> map = connection.getHeaderFields();
                JSONObject headers = new JSONObject();
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                    String key = entry.getKey();
                    // HttpURLConnection puts the status line in the header map under a null key,
                    // and this check skips it. Keys are lower-cased, so if two header names differ
                    // only in case, the later one overwrites the earlier.
                    if (key != null) {
                        key = key.toLowerCase();
                        // A header with several values is stored as a JSON array and a single
                        // value as a string; for example, two Set-Cookie lines give an array,
                        // while Content-Type gives a string.
                        if (entry.getValue().size() > 1) {
                            headers.put(key, entry.getValue());
                        } else {
                            headers.put(key, (String) entry.getValue().get(0));
                        }
                    }
                }
                connectionData.put("headers", headers);
            }
            connectionData.put("data", Base64.encodeBase64String(IOUtils.toByteArray(connection.getInputStream())));
            return connectionData;
        } catch (SSLHandshakeException ex) {
            out.log(Level.FINE, " ", ex);
            throw new Exception("00000012");

        } catch (IOException ex) {
            out.log(Level.SEVERE, "", ex);
            throw ex;

        } catch (final Exception e) {
            out.log(Level.FINE, " ", e);
            throw new Exception("00000011");

        } finally {
            try {
                if (oSW != null) {
                    oSW.close();
                }
            } catch (final Exception e) {
                out.log(Level.INFO, " ", e);
            }
        }
    }

    /*
    * Builds the mapping of the APIs that have a servlet class.
    * @return returns "API_URL" as "key" and Description like "SERVLET_CLASS_NAME","MTCALL_VALUE" as "value"
     */
    public static JSONObject getServletAPIClass() throws Exception {
        JSONObject apiMapping = new JSONObject();
        try {
            Criteria c = null;
            DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSProductAPIs", c);
            // Only rows with SERVLET_CLASS_NAME set are mapped. The map is keyed by API_URL, so
            // when two rows share a path, the one iterated last wins.
            c = new Criteria(Column.getColumn("ADSProductAPIs", "SERVLET_CLASS_NAME"), null, QueryConstants.NOT_EQUAL);
            dataObject = CommonUtil.getPersistence().get("ADSProductAPIs", c);
            Iterator<Row> it = dataObject.getRows("ADSProductAPIs");
            while (it.hasNext()) {
                Row row = it.next();
                String urlPath = (String) row.get("API_URL");
                String className = (String) row.get("SERVLET_CLASS_NAME");
                String methodName = (String) row.get("MTCALL_VALUE");
                JSONObject mappingInfo = new JSONObject();
                mappingInfo.put("SERVLET_CLASS_NAME", className);
                mappingInfo.put("MTCALL_VALUE", methodName);
                apiMapping.put(urlPath, mappingInfo);
            }
            out.log(Level.INFO, " Servlet API map initialized in ServletAPIHandler");
        } catch (Exception ex) {
            // On error the map built so far is returned, so callers get a partial or empty mapping
            // instead of an exception.
            out.log(Level.SEVERE, "Exception while initialing ServletAPI map", ex);
        }
        return apiMapping;
    }

    /**
     * Defaults to GET, POST, PUT and DELETE when the API has no rows in
     * ADSProductAPIsVsAllowedHTTPMethod. Otherwise the result is exactly the stored methods, each
     * converted from its int code by RestAPI.HTTPMethod.toString.
     */
    public static List<String> getAllowedMethods(Long apiId) {
        List<String> allowedMethods = new ArrayList<>();
        allowedMethods.add(RestAPI.HTTPMethod.GET.toString());
        allowedMethods.add(RestAPI.HTTPMethod.POST.toString());
        allowedMethods.add(RestAPI.HTTPMethod.PUT.toString());
        allowedMethods.add(RestAPI.HTTPMethod.DELETE.toString());
        try {
            String tableName = "ADSProductAPIsVsAllowedHTTPMethod";
            Criteria criteria = new Criteria(Column.getColumn(tableName, "API_ID"), apiId, QueryConstants.EQUAL);
            JSONArray table = JSONUtil.getTableDataAsJSON("ADSProductAPIsVsAllowedHTTPMethod", criteria);
            if (table.length() == 0) {
                return allowedMethods;
            }
            // The default list is replaced rather than extended, so stored rows narrow the allowed
            // set. An error during the loop returns the partly filled list, while an error before
            // this point returns the defaults.
            allowedMethods = new ArrayList<>();
            for (int i = 0; i < table.length(); i++) {
                int httpMethod = table.getJSONObject(i).getInt("HTTP_METHOD");
                String httpMethodName = RestAPI.HTTPMethod.toString(httpMethod);
                allowedMethods.add(httpMethodName);
            }

        } catch (Exception ex) {
            out.log(Level.INFO, "Unable to get allowed HTTP method of API. ", ex);
        }
        return allowedMethods;
    }

    /**
     * Returns true only when a row exists for this API and parameter name with IS_MANDATORY true.
     * An unknown parameter, an optional one, or a query error all give false.
     */
    public static Boolean isMandatoryParameter(Long apiId, String paramName) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSProductAPIParams", "API_ID"), apiId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSProductAPIParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("ADSProductAPIParams", "IS_MANDATORY"), true, QueryConstants.EQUAL));
            DataObject dO = CommonUtil.getPersistence().get("ADSProductAPIParams", crit);
            return !dO.isEmpty();
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return false;
    }
}
