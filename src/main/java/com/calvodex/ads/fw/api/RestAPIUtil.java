/*
 * Maps product REST APIs, stored in database tables, to URLs, HTTP calls and JSON descriptions. A
 * product's protocol, host, port and context, plus an API's path and optional name=value pair,
 * form the call URL; the request helpers send to such URLs and return the body as text or bytes.
 * saveProductApis chooses addProductApis or updateProductApis, and both then pass the API's id to
 * the private helpers that sync its parameter rows and allowed HTTP methods, so the API row must
 * exist before those run. Failures surface as exceptions carrying fixed codes, or as logged false,
 * null or empty results.
 */
package com.calvodex.ads.fw.api;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.onpremise.mssp.util.OnPremMSSPUtil;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the class is used through its name and never instantiated; it also
 * inherits the parent RestAPIUtil's static helpers, such as the Properties-based
 * getConnectionResult overload called below.
 */
public class RestAPIUtil extends com.calvodex.ads.fw.common.api.RestAPIUtil implements RestAPIConstants {
    
    /**
     * Shared logger for every method here; most failures are logged at INFO, FINE or SEVERE before
     * being turned into an error code or a default result.
     */
    private static Logger out = Logger.getLogger("ADSLogger");
    
    /**
     * Checks only that each mandatory parameter name is present in params; values are not
     * inspected, and optional or extra keys are ignored. It never returns false: the first
     * mandatory PARAM_NAME missing from params throws code 00000007. Example: mandatory rows
     * "user" and "domain" with params {user=a} throws when it reaches "domain".
     */
    public static boolean isParameterAuthorized(Long apiId, Properties params) throws Exception {
        Criteria c = new Criteria(Column.getColumn("ADSProductAPIParams", "API_ID"), apiId, 0);
        c = c.and(new Criteria(Column.getColumn("ADSProductAPIParams", "IS_MANDATORY"), true, 0));
        DataObject dO = CommonUtil.getPersistence().get("ADSProductAPIParams", c);
        // An API with no mandatory parameter rows passes at once.
        if (!dO.isEmpty()) {
            Iterator<Row> it = dO.getRows("ADSProductAPIParams");
            while (it.hasNext()) {
                Row paramsRow = it.next();
                if (!params.containsKey((String) paramsRow.get("PARAM_NAME"))) {
                    throw new Exception("00000007");
                }
            }
        }
        return true;
    }
    
    /**
     * In MSSP mode the caller's product id is first mapped through OnPremMSSPUtil before the
     * lookup, so callers pass the unmapped id. Any exception during the lookup is logged with the
     * product id and name, and then code 00000006 is thrown.
     */
    public static Long getAPIId(Long productId, String apiName) throws Exception {
        if (CommonUtil.isMSSP()) {
            productId = OnPremMSSPUtil.getProductId(productId);
        }
        Long apiId = null;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSProductAPIs", "PRODUCT_ID"), productId, 0);
            c = c.and(new Criteria(Column.getColumn("ADSProductAPIs", "API_NAME"), apiName, 0));
            DataObject dO = CommonUtil.getPersistence().get("ADSProductAPIs", c);
            Row apiRow = dO.getRow("ADSProductAPIs");
            apiId = (Long) apiRow.get("API_ID");
            return apiId;
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in getAPIId for PRODUCT_ID : " + productId + ", API_NAME : " + apiName+" message :"+e.getMessage());
        }
        // Reached only when the try block failed, because a successful lookup returns from inside
        // it.
        throw new Exception("00000006");
    }
    
    public static String getAPIURL(Long apiId) throws Exception {
        StringBuilder apiUrl = null;
        try {
            Criteria c = new Criteria(Column.getColumn("ADSProductAPIs", "API_ID"), apiId, 0);
            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            tableList.add("ADSProductAPIs");
            DataObject dO = CommonUtil.getPersistence().get(tableList, c);
            apiUrl = getAPIURL(dO);
            Row apiRow = dO.getRow("ADSProductAPIs");
            // API_URL follows the port or context with no separator, so stored paths need their
            // own leading slash.
            apiUrl.append((String) apiRow.get("API_URL"));
            // The name and value pair is appended exactly as stored, with no URL encoding.
            if (apiRow.get("MTCALL_NAME") != null) {
                apiUrl.append("?");
                apiUrl.append((String) apiRow.get("MTCALL_NAME"));
                apiUrl.append("=");
                apiUrl.append((String) apiRow.get("MTCALL_VALUE"));
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
            throw new Exception("00000006");
        }
        return apiUrl.toString();
    }
    
    /**
     * Resolves the product name to an id and then uses the two-id form, so the base URL comes from
     * that product's own details row.
     */
    public static String getAPIURL(String productName, String apiName) throws Exception {
        Long productId = CommonUtil.getProductId(productName);
        return getAPIURL(getAPIId(productId, apiName), productId);
    }
    
    /**
     * With a null productId this falls back to the single-id form. Otherwise the base URL comes
     * from the ADSProductDetails row of productId, and the path and query come from the API row.
     * Failures become code 00000006 without being logged here.
     */
    public static String getAPIURL(Long apiId, Long productId) throws Exception {
        StringBuilder apiUrl = null;
        try {
            if (productId == null) {
                return getAPIURL(apiId);
            }
            apiUrl = getAPIURL(DBUtil.getDataObject("ADSProductDetails", "PRODUCT_ID", productId, 0));
            DataObject dataObject = DBUtil.getDataObject("ADSProductAPIs", "API_ID", apiId, 0);
            Row apiRow = dataObject.getRow("ADSProductAPIs");
            apiUrl.append((String) apiRow.get("API_URL"));
            if (apiRow.get("MTCALL_NAME") != null) {
                apiUrl.append("?");
                apiUrl.append((String) apiRow.get("MTCALL_NAME"));
                apiUrl.append("=");
                apiUrl.append((String) apiRow.get("MTCALL_VALUE"));
            }
        } catch (Exception e) {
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
            // PORT is read as an Integer, so it is appended as its decimal digits.
            apiUrl.append((Integer) productRow.get("PORT"));
            if (productRow.get("CONTEXT") != null) {
                String context = (String) productRow.get("CONTEXT");
                if (!context.equals("")) {
                    apiUrl.append("/");
                    apiUrl.append(context);
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return apiUrl;
    }
    
    /**
     * Sends params as a POST body with no extra headers.
     */
    public static String getConnectionResult(String url, String params) throws Exception {
        return getConnectionResult(url, params, null, com.calvodex.ads.fw.common.api.RestAPI.HTTPMethod.POST.toString());
    }

    /**
     * Use this method to make Get request with query parameter.
     * @param url Complete URL with query parameters, if present.
     */
    
    public static String getConnectionResult(String url, String params, Properties headers, String requestMethod) throws Exception {
        // For GET, params are added to the URL; for any other method they are written as the body.
        // Failures while opening or configuring the connection become code 00000002. A TLS
        // handshake failure becomes 00000012. Another IOException returns the server's error body
        // when there is one, so callers may receive an error response as ordinary text. Anything
        // else becomes 00000011.
        HttpURLConnection connection = null;
        OutputStreamWriter oSW = null;
        // The method name is compared ignoring case, then upper-cased before being set, because
        // HttpURLConnection accepts only upper-case method tokens.
        boolean isGetRequest = requestMethod.equalsIgnoreCase(com.calvodex.ads.fw.common.api.RestAPI.HTTPMethod.GET.toString());
        out.log(Level.FINE, "Going to make {0} request for URL: {1}", new Object[]{requestMethod, url});
        
        try {
            if (isGetRequest) {
                url += url.contains("?") ? "&" + params : "?" + params;
            }
            connection = ADSURLConnection.openADSURLConnection(url);
            connection.setRequestMethod(requestMethod.toUpperCase());
            // Every header key is copied as a request property before the connection is used,
            // since properties cannot be set after it connects.
            if (headers != null) {
                Enumeration e = headers.keys();
                while(e.hasMoreElements()){
                    String key = (String)e.nextElement();
                    connection.setRequestProperty(key, headers.getProperty(key));
                }
            }            
        } catch (Exception e) {
            throw new Exception("00000002");
        }
        try {
            if (!isGetRequest){
                // The writer uses the platform default charset, and the body is flushed before the
                // response is read.
                oSW = new OutputStreamWriter(connection.getOutputStream());
                oSW.write(params);
                oSW.flush();
            }
            // Reading the input stream sends the request; HttpURLConnection throws an IOException
            // here for error statuses, which the catch below handles.
            return getString(connection.getInputStream());
        } catch (SSLHandshakeException ex) {
            out.log(Level.FINE, " ", ex);
            throw new Exception("00000012");
        } catch (IOException ex) {
            out.log(Level.SEVERE, "", ex);
            // When the server sent an error body it is returned as the result, so callers such as
            // isAuthorizationFailed inspect the text for error codes.
            InputStream isr = connection.getErrorStream();
            if (isr != null) {
                return getString(isr);
            }
            throw ex;
        } catch (Exception e) {
            out.log(Level.FINE, " ", e);
            throw new Exception("00000011");
        } finally {
            try {
                if (oSW != null) {
                    oSW.close();
                }
            } catch (Exception e) {
                out.log(Level.INFO, " ", e);
            }
        }
    }
    
    /**
     * Uses false for isParamEncoded.
     */
    public static String getConnectionResult(String urlForConn, Properties params) throws Exception {
        return getConnectionResult(urlForConn, params, false);
    }
    
    /**
     * Delegates, with a final flag of false, to the four-argument Properties overload inherited
     * from the parent class.
     */
    public static String getConnectionResult(String urlForConn, Properties params, Boolean isParamEncoded) throws Exception {
        return getConnectionResult(urlForConn, params, isParamEncoded, false);
    }
    
    /**
     * Joins the lines with no separators, so a body "a\nb" comes back as "ab"; bytes are decoded
     * with the platform default charset. A read failure is rethrown as a new Exception that
     * carries only the original message. Closing the reader in finally also closes the given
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
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                out.log(Level.INFO, " ", e);
            }
        }
        return response.toString();
    }
    
    /**
     * Finds the current product's API rows whose API_URL equals requestURL, read through the
     * cached persistence. Several rows can share a URL and differ only by their name and value
     * pair. The first row whose MTCALL_NAME is null, or whose MTCALL_VALUE equals the request
     * parameter of that name, wins and is copied column by column into JSON. Example: rows
     * (op=list) and (op=add) with params op=add select the second. Returns null when nothing
     * matches.
     */
    public static JSONObject getAPIDetails(String requestURL, Properties params) throws Exception {
        JSONObject apiData = null;
        Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(), 0);
        c = c.and(Column.getColumn("ADSProductAPIs", "API_URL"), requestURL, 0);
        List<String> tableList = new ArrayList<String>();
        tableList.add("ADSProducts");
        tableList.add("ADSProductAPIs");
        DataObject dO = CommonUtil.getCachedPersistence().get(tableList, c);
        if (dO.isEmpty()) {
            return null;
        }
        Iterator<Row> it = dO.getRows("ADSProductAPIs");
        while (it.hasNext()) {
            Row apiRow = it.next();
            String mtCallName = (String) apiRow.get("MTCALL_NAME");
            String mtCallValue = (String) apiRow.get("MTCALL_VALUE");
            // A row without MTCALL_NAME matches any parameters, so its position in the iteration
            // decides whether later rows are considered.
            if (mtCallName == null || mtCallValue.equals(params.getProperty(mtCallName))) {
                apiData = new JSONObject();
                List<String> columns = apiRow.getColumns();                
                for (String column : columns) {
                    apiData.put(column, apiRow.get(column));
                }
                break;
            }
        }
        return apiData;
    }
    /**
     * Looks up by product id and API name with no MSSP mapping, unlike getAPIId. Returns every
     * column of the first matching row plus API_PARAMS. It returns null when no row matches or on
     * any logged failure. This form adds no HTTP_METHOD key.
     */
    public static JSONObject getAPIDetails(Long productId, String apiName) {
        JSONObject result = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIs", "PRODUCT_ID"), productId, 0);
            criteria = criteria.and(Column.getColumn("ADSProductAPIs", "API_NAME"), apiName, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSProductAPIs", criteria);
            if (!dataObject.isEmpty()) {
                result = new JSONObject();
                Row row = dataObject.getFirstRow("ADSProductAPIs");
                List<String> columnList = row.getColumns();
                for (String column : columnList) {
                    result.put(column, row.get(column));
                }
                // The API id just copied from the row keys the parameter lookup.
                result.put("API_PARAMS", getAPIParamDetails((Long) result.getLong("API_ID")));
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return result;
    }    
    
    /**
     * Like the name-based form, but also adds HTTP_METHOD as an array of method names from
     * getHTTPMethods, which is the shape getAPIRequestMethod reads. The array is empty when no
     * methods are mapped; the defaults of getAllowedMethods are not applied.
     */
    public static JSONObject getAPIDetails(Long apiId) {
        JSONObject result = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIs", "API_ID"), apiId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSProductAPIs", criteria);
            if (!dataObject.isEmpty()) {
                result = new JSONObject();
                Row row = dataObject.getFirstRow("ADSProductAPIs");
                List<String> columnList = row.getColumns();
                for (String column : columnList) {
                    result.put(column, row.get(column));
                }
                result.put("API_PARAMS", getAPIParamDetails((Long) result.getLong("API_ID")));
                result.put("HTTP_METHOD", new JSONArray(getHTTPMethods(apiId)));
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return result;
    }
    
    /**
     * Returns a new array that is empty, never null, when there are no rows or an error occurs.
     * Each entry holds PARAM_NAME and IS_MANDATORY, the same shape saveApiParams consumes, so the
     * output can be fed back unchanged.
     */
    public static JSONArray getAPIParamDetails(Long apiId) {
        JSONArray result = new JSONArray();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIParams", "API_ID"), apiId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSProductAPIParams", criteria);
            if (!dataObject.isEmpty()) {
                Iterator rows = dataObject.getRows("ADSProductAPIParams");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    JSONObject param = new JSONObject();
                    param.put("PARAM_NAME", row.get("PARAM_NAME"));
                    param.put("IS_MANDATORY",row.get("IS_MANDATORY"));
                    result.put(param);
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return result;
    }
    
    /**
     * Returns null on a lookup failure and an empty data object when nothing matches;
     * checkApiExists treats both as absent.
     */
    public static DataObject getProductAPIsDO(Long productId, String apiName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIs", "PRODUCT_ID"), productId, 0);
            criteria = criteria.and(Column.getColumn("ADSProductAPIs", "API_NAME"), apiName, 0);
            return CommonUtil.getPersistence().get("ADSProductAPIs", criteria);
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
            return null;
        }
    }
    
    public static boolean checkApiExists(Long productId, String apiName) {
        DataObject dataObject = getProductAPIsDO(productId, apiName);
        return (dataObject != null && !dataObject.isEmpty());
    }
    
    /**
     * Syncs one API's stored parameter rows with params, in four cases. Nothing stored and nothing
     * given returns false. Stored rows with nothing given are all deleted. Nothing stored inserts
     * every given entry. Otherwise it diffs: names absent from params are deleted, changed
     * IS_MANDATORY values are updated, and new names are added, with a write only on change.
     * Example: stored {a:true, b:false} and given [{a,false},{c,true}] deletes b, sets a to false,
     * adds c and returns true. Reads use the default persistence and writes use flags; failures
     * are logged and return false.
     */
    private static boolean saveApiParams(Long apiId, JSONArray params, boolean ... flags) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIParams", "API_ID"), apiId, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSProductAPIParams", criteria);
            if (dO.isEmpty() && (params == null || params.length() == 0)) {
                return false;
            }
            if (!dO.isEmpty() && (params == null || params.length() == 0)) {
                dO.deleteRows("ADSProductAPIParams", criteria);
                CommonUtil.getPersistence(flags).update(dO);
                return true;
            }
            if (dO.isEmpty() && (params != null && params.length() > 0)) {
                for (int i = 0; i < params.length(); i++) {
                    JSONObject apiParam = params.getJSONObject(i);
                    Row row = new Row("ADSProductAPIParams");
                    row.set("API_ID", apiId);
                    row.set("PARAM_NAME", apiParam.optString("PARAM_NAME", null));
                    // getBoolean throws when IS_MANDATORY is missing, which aborts before update,
                    // so none of the entries are inserted.
                    row.set("IS_MANDATORY", apiParam.getBoolean("IS_MANDATORY"));
                    dO.addRow(row);
                }
                CommonUtil.getPersistence(flags).update(dO);
                return true;
            }
            // Because the three branches above return, only the case with both stored rows and
            // given params gets here.
            boolean isUpdated = false;
            if (!dO.isEmpty() && (params != null && params.length() > 0)) {
                // Delete old params
                Iterator itr = dO.getRows("ADSProductAPIParams");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String paramName = (String) row.get("PARAM_NAME");
                    boolean found = false;
                    for (int i = 0; i < params.length(); i++) {
                        JSONObject apiParam = params.getJSONObject(i);
                        // Names are compared case-sensitively; an entry without PARAM_NAME yields
                        // null and keeps no stored row.
                        if (paramName.equals(apiParam.optString("PARAM_NAME", null))) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        dO.deleteRow(row);
                        isUpdated = true;
                    }
                }
                // Update or add params
                for (int i = 0; i < params.length(); i++) {
                    JSONObject apiParam = params.getJSONObject(i);
                    String paramName = apiParam.optString("PARAM_NAME", null);
                    boolean isMandatory = apiParam.getBoolean("IS_MANDATORY");
                    // Filtering by name alone is enough, because dO already holds only this API's
                    // rows.
                    Criteria rowCriteria = new Criteria(Column.getColumn("ADSProductAPIParams", "PARAM_NAME"), paramName, 0);
                    Row row = dO.getRow("ADSProductAPIParams", rowCriteria);
                    if (row != null) {
                        // Both values are compared as booleans, so only a real change in
                        // mandatoriness marks the row.
                        if (((Boolean) row.get("IS_MANDATORY")) != isMandatory) {
                            row.set("IS_MANDATORY", isMandatory);
                            dO.updateRow(row);
                            isUpdated = true;
                        }
                    } else {
                        row = new Row("ADSProductAPIParams");
                        row.set("API_ID", apiId);
                        row.set("PARAM_NAME", paramName);
                        row.set("IS_MANDATORY", isMandatory);
                        dO.addRow(row);
                        isUpdated = true;
                    }
                }
                if (isUpdated) {
                    CommonUtil.getPersistence(flags).update(dO);
                }
                return isUpdated;
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Unable to update API params.", e);
        }
        return false;
    }
    
    /**
     * Add new API if not exists else updates the API details.
     * 
     * @param apiDetails Details of the API to be added/ updated. 
     * 
     *                    Keys are as below

     *                      1. PRODUCT_ID     - Integer

     *                      2. API_NAME       - String

     *                      3. API_URL        - String

     *                      4. MTCALL_NAME    - String

     *                      5. MTCALL_VALUE   - String

     *                      6. IS_HS_REQUIRED - Boolean

     *                             True, if product handshake is required for the API.

     *                             False, if product handshake is not required for the API.

     *                      7. API_PARAMS     - JSONArray
     * 
     *                            PARAM_NAME - String - Name of the param

     *                            IS_MANDATORY - Boolean - Is the parameter mandatory for the API

     *                            <br>
     *                                Example<br>
     *                                &emsp;&emsp;[{ "PARAM_NAME": "PARAM1", "IS_MANDATORY": true}, {...]
     *                            
     *                      8. HTTP_METHOD          - JSONArray

     *                            <br>
     *                                Example<br>
     *                                &emsp;&emsp;[POST, GET, DELETE]
     * 
     * @param flags Optional flags to be set.
     * @return <code>true</code> if saved successfully else <code>false</code>.
     */
    public static boolean saveProductApis(JSONObject apiDetails, boolean ... flags) {
        // PRODUCT_ID and API_NAME identify the API. Without PRODUCT_ID this returns false at once,
        // and an unreadable value is logged and returns false. No MSSP mapping is applied. If the
        // lookup fails, getProductAPIsDO returns null and the call falls through to
        // addProductApis.
        if (!apiDetails.has("PRODUCT_ID")) {
            return false;
        }
        String apiName;
        Long productId;
        try {
            apiName = apiDetails.optString("API_NAME", null);
            productId = apiDetails.getLong("PRODUCT_ID");
        } catch (Exception ex) {
            out.log(Level.INFO, "Unable to get API_NAME or PRODUCT_ID.", ex);
            return false;
        }
        
        DataObject apIsDO = getProductAPIsDO(productId, apiName);
        if (apIsDO != null && !apIsDO.isEmpty()) {
            return updateProductApis(apIsDO, apiDetails, flags);
        } else {
            return addProductApis(apiDetails, flags);
        }
    }
    
    /**
     * IS_HS_REQUIRED and API_PARAMS must be present, since getBoolean and getJSONArray throw
     * without them. TOKEN_HANDSHAKE defaults to false and HTTP_METHOD is optional. Returns true
     * once the API row is added, whatever the parameter and method saves return; any exception is
     * logged and returns false.
     */
    public static boolean addProductApis(JSONObject apiDetails, boolean ... flags) {
        try {
            String apiName = apiDetails.optString("API_NAME", null);
            String apiURL = apiDetails.optString("API_URL", null);
            Long productId = apiDetails.getLong("PRODUCT_ID");
            String mtCallName = apiDetails.optString("MTCALL_NAME", null);
            String mtCallValue = apiDetails.optString("MTCALL_VALUE", null);
            boolean isHSRequired = apiDetails.getBoolean("IS_HS_REQUIRED");
            boolean tokenHandshake = apiDetails.has("TOKEN_HANDSHAKE") && apiDetails.getBoolean("TOKEN_HANDSHAKE");
            JSONArray apiParams = apiDetails.getJSONArray("API_PARAMS");
            
            DataObject dataObject = new WritableDataObject();
            Row row = new Row("ADSProductAPIs");
            row.set("PRODUCT_ID", productId);
            row.set("API_NAME", apiName);
            row.set("API_URL", apiURL);
            row.set("MTCALL_NAME", mtCallName);
            row.set("MTCALL_VALUE", mtCallValue);
            row.set("IS_HS_REQUIRED", isHSRequired);
            row.set("TOKEN_HANDSHAKE", tokenHandshake);
            dataObject.addRow(row);
            
            CommonUtil.getPersistence(flags).add(dataObject);
            // API_ID is never set above, so it is read from the row after add has stored it; the
            // helpers need that id to link their rows.
            saveApiParams((Long) row.get("API_ID"), apiParams, flags);
            if (apiDetails.has("HTTP_METHOD")) {
                saveHttpMethods((Long) row.get("API_ID"), apiDetails.getJSONArray("HTTP_METHOD"), flags);
            }
            return true;
        } catch (Exception ex) {
            out.log(Level.INFO, "Unable to add product APIs.", ex);
            return false;
        }
    }
    
    /**
     * Compares each incoming field with the stored row and writes the row only when one differs.
     * The URL and the name and value pair are compared ignoring case, so a change of case alone is
     * not saved. API_NAME and PRODUCT_ID are left as they are. Returns true if the row, the
     * parameters or the HTTP methods changed, and false on any logged failure.
     */
    public static boolean updateProductApis(DataObject apIsDO, JSONObject apiDetails, boolean ... flags) {
        try {
            String apiURL = apiDetails.optString("API_URL", null);
            String mtCallName = apiDetails.optString("MTCALL_NAME", null);
            String mtCallValue = apiDetails.optString("MTCALL_VALUE", null);
            boolean isHSRequired = apiDetails.getBoolean("IS_HS_REQUIRED");
            boolean tokenHandshake = apiDetails.has("TOKEN_HANDSHAKE") && apiDetails.getBoolean("TOKEN_HANDSHAKE");
            JSONArray apiParams = apiDetails.getJSONArray("API_PARAMS");
                        
            boolean isUpdated = false;
            Row row = apIsDO.getFirstRow("ADSProductAPIs");
            String exApiUrl = (String) row.get("API_URL");
            if (!(exApiUrl.equalsIgnoreCase(apiURL))) {                
                row.set("API_URL", apiURL);
                isUpdated = true;
            }
            String exMtCallName = (String) row.get("MTCALL_NAME");
            // Updates when exactly one side is null or both differ ignoring case. Example: stored
            // null and new "op" updates; stored "OP" and new "op" does not.
            if ((exMtCallName != null && !exMtCallName.equalsIgnoreCase(mtCallName)) ||
                    (mtCallName != null && !mtCallName.equalsIgnoreCase(exMtCallName))) {
                row.set("MTCALL_NAME", mtCallName);
                isUpdated = true;
            }
            String exMtCallValue = (String) row.get("MTCALL_VALUE");
            if ((exMtCallValue != null && !exMtCallValue.equalsIgnoreCase(mtCallValue)) ||
                    (mtCallValue != null && !mtCallValue.equalsIgnoreCase(exMtCallValue))) {
                row.set("MTCALL_VALUE", mtCallValue);
                isUpdated = true;
            }
            // Stored flags are unboxed and compared by value.
            if (((Boolean) row.get("IS_HS_REQUIRED")) != isHSRequired) {
                row.set("IS_HS_REQUIRED", isHSRequired);
                isUpdated = true;
            }
            if (((Boolean) row.get("TOKEN_HANDSHAKE")) != tokenHandshake) {
                row.set("TOKEN_HANDSHAKE", tokenHandshake);
                isUpdated = true;
            }
            if (isUpdated) {
                apIsDO.updateRow(row);
                CommonUtil.getPersistence(flags).update(apIsDO);
            }
            // Parameter and method syncs run even when the API row itself was unchanged, and
            // either one can make the result true.
            if (saveApiParams((Long) row.get("API_ID"), apiParams)) {
                isUpdated = true;
            }
            if (apiDetails.has("HTTP_METHOD") && saveHttpMethods((Long) row.get("API_ID"), apiDetails.getJSONArray("HTTP_METHOD"), flags)) {
                isUpdated = true;
            }
            return isUpdated;
        } catch (Exception ex) {
            out.log(Level.INFO, "Unable to update product APIs.", ex);
            return false;
        }
    } 
    
    /**
     * Uses the same four cases as saveApiParams, but stores each method name as the numeric value
     * from HTTPMethod.getValue. In the diff case, stored methods missing from the list are deleted
     * and listed ones not yet stored are added; rows have no other field to update. Example:
     * stored GET and POST with the list [POST, PUT] deletes GET, adds PUT and returns true.
     */
    private static boolean saveHttpMethods(Long apiId, JSONArray params, boolean ... flags) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIsVsAllowedHTTPMethod", "API_ID"), apiId, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSProductAPIsVsAllowedHTTPMethod", criteria);
            if (dO.isEmpty() && (params == null || params.length() == 0)) {
                return false;
            }
            if (!dO.isEmpty() && (params == null || params.length() == 0)) {
                dO.deleteRows("ADSProductAPIsVsAllowedHTTPMethod", criteria);
                CommonUtil.getPersistence(flags).update(dO);
                return true;
            }
            if (dO.isEmpty() && (params != null && params.length() > 0)) {
                for (int i = 0; i < params.length(); i++) {
                    Row row = new Row("ADSProductAPIsVsAllowedHTTPMethod");
                    row.set("API_ID", apiId);
                    row.set("HTTP_METHOD", com.calvodex.ads.fw.common.api.RestAPI.HTTPMethod.getValue(params.getString(i)));
                    dO.addRow(row);
                }
                CommonUtil.getPersistence(flags).update(dO);
                return true;
            }
            boolean isUpdated = false;
            if (!dO.isEmpty() && (params != null && params.length() > 0)) {
                // Delete old params
                Iterator itr = dO.getRows("ADSProductAPIsVsAllowedHTTPMethod");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // The stored method is read as a Long and compared with the converted names of
                    // the list.
                    long httpMethod = (Long) row.get("HTTP_METHOD");
                    boolean found = false;
                    for (int i = 0; i < params.length(); i++) {
                        if (httpMethod == com.calvodex.ads.fw.common.api.RestAPI.HTTPMethod.getValue(params.getString(i))) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        dO.deleteRow(row);
                        isUpdated = true;
                    }
                }
                // Update or add params
                for (int i = 0; i < params.length(); i++) {
                    long httpMethod = com.calvodex.ads.fw.common.api.RestAPI.HTTPMethod.getValue(params.getString(i));
                    // The row is matched on both API id and method, and a new row is added only
                    // when none exists yet.
                    Criteria rowCriteria = new Criteria(Column.getColumn("ADSProductAPIsVsAllowedHTTPMethod", "API_ID"), apiId, 0);
                    rowCriteria = rowCriteria.and(new Criteria(Column.getColumn("ADSProductAPIsVsAllowedHTTPMethod", "HTTP_METHOD"), httpMethod, 0));
                    Row row = dO.getRow("ADSProductAPIsVsAllowedHTTPMethod", rowCriteria);
                    if (row == null) {
                        row = new Row("ADSProductAPIsVsAllowedHTTPMethod");
                        row.set("API_ID", apiId);
                        row.set("HTTP_METHOD", httpMethod);
                        dO.addRow(row);
                        isUpdated = true;
                    }
                }
                if (isUpdated) {
                    CommonUtil.getPersistence(flags).update(dO);
                }
                return isUpdated;
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Unable to update API params.", e);
        }
        return false;
    }
    
    /**
     * Always writes params as the request body, with no GET branch, using the given read timeout.
     * Returns JSON with "data" holding the raw response bytes and, when includeHeaders is set, a
     * "headers" object. Handshake failures become 00000012 and other non-IO failures 00000011, as
     * in getConnectionResult, but an IOException is logged and rethrown with no error-body
     * fallback.
     */
    public static JSONObject getConnectionData(String url, String params, boolean includeHeaders, Integer readTimeOut) throws Exception {
        URLConnection connection = null;
        OutputStreamWriter oSW = null;
        JSONObject connectionData = new JSONObject();
        try {
            connection = ADSURLConnection.openADSURLConnection(url, readTimeOut);
        } catch (Exception e) {
            throw new Exception("00000002");
        }
        try {
            oSW = new OutputStreamWriter(connection.getOutputStream());
            oSW.write(params);
            oSW.flush();
            if (includeHeaders) {
                // Reading the headers sends the request, so the body has to be flushed first.
                Map<String, List<String>> map = connection.getHeaderFields();                
                JSONObject headers = new JSONObject();
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                    String key = entry.getKey();
                    // HttpURLConnection keys the status line under a null name, which is skipped
                    // here.
                    if (key == null) {
                        continue;
                    }
                    // Names are lower-cased so lookups ignore case. A header with several values
                    // keeps them as a list, while a single value is stored as a string. Example:
                    // two Set-Cookie values give "set-cookie": [v1, v2].
                    key = key.toLowerCase();
                    if (entry.getValue().size() > 1) {
                        headers.putOpt(key, entry.getValue());
                    } else {
                        headers.put(key, entry.getValue().get(0));
                    }
                }
                connectionData.put("headers", headers);
            }
            // Stored as the byte array itself, not as decoded text.
            connectionData.put("data", IOUtils.toByteArray(connection.getInputStream()));
            return connectionData;
        } catch (SSLHandshakeException ex) {
            out.log(Level.FINE, " ", ex);
            throw new Exception("00000012");
        } catch (IOException ex) {
            out.log(Level.SEVERE, "", ex);
            throw ex;
        } catch (Exception e) {
            out.log(Level.FINE, " ", e);
            throw new Exception("00000011");
        } finally {
            try {
                if (oSW != null) {
                    oSW.close();
                }
            } catch (Exception e) {
                out.log(Level.INFO, " ", e);
            }
        }
    }    

    /**
     * When the API has no mapped methods, all four of GET, POST, PUT and DELETE are allowed; the
     * list returned is new and mutable.
     */
    public static List<String> getAllowedMethods(Long apiId) {
        List<String> allowedMethods = getHTTPMethods(apiId);
        if(!allowedMethods.isEmpty())
            return allowedMethods;
        allowedMethods.add(com.calvodex.ads.fw.common.api.RestAPI.HTTPMethod.GET.toString());
        allowedMethods.add(com.calvodex.ads.fw.common.api.RestAPI.HTTPMethod.POST.toString());
        allowedMethods.add(com.calvodex.ads.fw.common.api.RestAPI.HTTPMethod.PUT.toString());
        allowedMethods.add(com.calvodex.ads.fw.common.api.RestAPI.HTTPMethod.DELETE.toString());
        return allowedMethods;
    }

    /**
     * Converts each stored method value back to its name. The list is empty when nothing is mapped
     * or the read fails, and if a conversion fails partway, the names added so far are still
     * returned.
     */
    public static List<String> getHTTPMethods(Long apiId) {
        List<String> httpMethods = new ArrayList<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIsVsAllowedHTTPMethod", "API_ID"), apiId, 0);
            JSONArray table = JSONUtil.getTableDataAsJSON("ADSProductAPIsVsAllowedHTTPMethod", criteria);
            if (table.length() == 0) {
                return httpMethods;
            }
            for (int i = 0; i < table.length(); i++) {
                int httpMethod = table.getJSONObject(i).getInt("HTTP_METHOD");
                String httpMethodName = com.calvodex.ads.fw.common.api.RestAPI.HTTPMethod.toString(httpMethod);
                httpMethods.add(httpMethodName);
            }
        } catch (Exception ex) {
            out.log(Level.INFO, "Unable to get mapped HTTP methods for API. ", ex);
        }
        return httpMethods;
    }
    
    /**
     * Picks one method to call. No methods gives POST and a single method gives that method. With
     * several, the preference is POST, then PUT, then DELETE, and POST otherwise. Example: [GET,
     * DELETE] gives DELETE, and [GET, PUT, POST] gives POST. GET is chosen only when it is the
     * sole entry. A missing HTTP_METHOD key or a bad value is logged and gives POST.
     */
    public static String getAPIRequestMethod(JSONObject apiDetails) {
        try {
            JSONArray methods = apiDetails.getJSONArray("HTTP_METHOD");
            List<String> httpMethods = new ArrayList<>();
            if (methods.length() <= 0) {
                return com.calvodex.ads.fw.common.api.RestAPI.HTTPMethod.POST.toString();
            }
            for (int i = 0; i < methods.length(); i++) {
                httpMethods.add(methods.getString(i));
            }
            if (httpMethods.size() == 1) {
                return httpMethods.get(0);
            }
            if (httpMethods.contains(com.calvodex.ads.fw.common.api.RestAPI.HTTPMethod.POST.toString())) {
                return com.calvodex.ads.fw.common.api.RestAPI.HTTPMethod.POST.toString();
            }
            if (httpMethods.contains(com.calvodex.ads.fw.common.api.RestAPI.HTTPMethod.PUT.toString())) {
                return com.calvodex.ads.fw.common.api.RestAPI.HTTPMethod.PUT.toString();
            }
            if (httpMethods.contains(com.calvodex.ads.fw.common.api.RestAPI.HTTPMethod.DELETE.toString())) {
                return com.calvodex.ads.fw.common.api.RestAPI.HTTPMethod.DELETE.toString();
            }
            return com.calvodex.ads.fw.common.api.RestAPI.HTTPMethod.POST.toString();
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Unable to get Rest API HTTP method.", ex);
        }
        return com.calvodex.ads.fw.common.api.RestAPI.HTTPMethod.POST.toString();
    }
    
    /**
     * True only when a row exists for this API and name with IS_MANDATORY set. Optional or unknown
     * names, and lookup failures, give false; the result is never null.
     */
    public static Boolean isMandatoryParameter(Long apiId, String paramName) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSProductAPIParams", "API_ID"), apiId, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSProductAPIParams", "PARAM_NAME"), paramName, 0));
            crit = crit.and(new Criteria(Column.getColumn("ADSProductAPIParams", "IS_MANDATORY"), true, 0));
            DataObject dO = CommonUtil.getPersistence().get("ADSProductAPIParams", crit);
            return !dO.isEmpty();
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
            return false;
        }
    }

    /**
     * The pattern comes from API_URL_PATTERN in filterParams, defaulting to "/RestAPI/.*". If
     * filterParams is null, the call throws inside the try and the default stays. Pattern.matches
     * must match the whole path. Example: context "/app" and URI "/app/RestAPI/x" give
     * "/RestAPI/x", which matches the default.
     */
    public static boolean isRestAPIRequest(HttpServletRequest request, JSONObject filterParams) {
        String restApiUrlPattern = "/RestAPI/.*";
        try {
            restApiUrlPattern = filterParams.optString("API_URL_PATTERN", restApiUrlPattern);
        } catch (Exception ex) {
            out.log(Level.INFO, "Unable to get API_URL_PATTERN.", ex);
        }
        String reqURI = SecurityUtil.getNormalizedURI(request.getRequestURI());
        String contextPath = request.getContextPath() != null ? request.getContextPath() : "";
        // replace is literal and removes every occurrence of the context path, not just the
        // leading one.
        reqURI = reqURI.replace(contextPath, "");
        // Collapses doubled slashes left by joining paths in one pass, so "///" becomes "//".
        reqURI = reqURI.replace("//", "/");
        return Pattern.matches(restApiUrlPattern, reqURI);
    }
    
    /**
     * Keeps only the first value of each parameter, as getParameter returns, and skips null values
     * because Properties rejects them.
     */
    public static Properties getParameters(HttpServletRequest request) {
        Properties properties = new Properties();
        Enumeration<String> paramNames = request.getParameterNames();
        while (paramNames.hasMoreElements()) {
            String paramName = paramNames.nextElement();
            String paramValue = request.getParameter(paramName);
            if (paramValue != null) {
                properties.put(paramName, paramValue);
            }
        }
        return properties;
    }
    
    /**
     * Outside demo mode every request is allowed. In demo mode, the request path with the context
     * stripped is resolved through getAPIDetails. Unknown URLs are allowed, and an API whose
     * IS_ALLOWED_ON_DEMO is false gets a JSON error written to the response and false returned, so
     * the caller should stop processing. Any exception, including a missing IS_ALLOWED_ON_DEMO
     * value, is logged and returns true.
     */
    public static boolean isProductAPIAllowedOnDemo(HttpServletRequest request, HttpServletResponse response) {
        try {
            if (!CommonUtil.isDemo()) { return true; }
            String requestURI = request.getRequestURI();
            String contextPath = request.getContextPath();
            requestURI = requestURI.replaceFirst(contextPath, "");
            requestURI = requestURI.replaceAll("//", "/");
            Properties parameters = getParameters(request);
            JSONObject apiDetails = getAPIDetails(requestURI, parameters);
            if (apiDetails == null) { return true; }
            boolean isAllowed = apiDetails.getBoolean("IS_ALLOWED_ON_DEMO");
            if (isAllowed) { return true; }
            // The error body carries a severity, message keys and code 00000014 for the client to
            // display.
            JSONObject responseObj = new JSONObject();
            responseObj.put("SEVERITY", "SEVERE");
            responseObj.put("STATUS_MESSAGE", "ads.restapi.error.url_restricted_for_demo");
            responseObj.put("eSTATUS", "ads.restapi.error.url_restricted_for_demo");
            responseObj.put("ERROR_CODE", "00000014");
            CommonUtil.setResponseJSON(response, responseObj);
            return false;
        } catch (Exception ex) {
            out.log(Level.INFO, "Exception occured in ADSFilter isAPIAllowedOnDemo :" + ex);
            return true;
        }
    }

    /**
     * Text that is not valid JSON is treated as a bare error code, so a plain body "00000009"
     * counts the same as {"ERROR_CODE":"00000009"}.
     */
    public static boolean isAuthorizationFailed(String responseText) {
        try {
            JSONObject responseJSON;
            boolean isJSON = JSONUtil.isJSONValid(responseText);
            if (isJSON) {
                responseJSON = new JSONObject(responseText);
            } else {
                responseJSON = new JSONObject();
                responseJSON.put("ERROR_CODE", responseText);
            }
            return isAuthorizationFailed(responseJSON);
        } catch (Exception ex) {
            out.log(Level.FINE, "Unable to check if authorization is failed.", ex);
        }
        return false;
    }

    /**
     * True only when ERROR_CODE is one of the four listed codes. An empty object, a missing
     * ERROR_CODE or any other code gives false.
     */
    public static boolean isAuthorizationFailed(JSONObject responseJSON) {
        try {
            if (responseJSON.length() <= 0) {
                return false;
            }
            if (responseJSON.has("ERROR_CODE")) {
                String errorCode = responseJSON.optString("ERROR_CODE");
                return (errorCode.equals("00000009") ||
                        errorCode.equals("00000008") ||
                        errorCode.equals("00000013") ||
                        errorCode.equals("00000004"));
            }
        } catch (Exception ex) {
            out.log(Level.FINE, "Unable to check if authorization is failed.", ex);
        }
        return false;
    }
    
    /**
     * Set User credentials for exposed API 
     */
    public static void setUserCredentialsForExposedAPI(HttpServletRequest request) {
        
        // Acts only when the request carries an ACCOUNT_ID attribute; otherwise nothing happens.
        // It loads the AaaLogin rows joined to AaaAccount on LOGIN_ID for that account, builds a
        // credential from them and sets it as the current user credential. Only
        // DataAccessException is caught and logged, so any other failure propagates to the caller.
        try{
        Object accountID=request.getAttribute("ACCOUNT_ID");
        
        if(accountID != null){
           SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin")); 
           // The null table name with "*" asks for all columns of the queried tables rather than a
           // chosen list.
           query.addSelectColumn(Column.getColumn((String)null, "*"));
           query.addJoin( new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID"},new String[] {"LOGIN_ID"}, 2));
           Criteria criteria = new Criteria(Column.getColumn("AaaAccount","ACCOUNT_ID"), accountID, 0);
           query.setCriteria(criteria);
           DataObject accountDO = DataAccess.get(query);
           WritableCredential wcr = AuthDBUtil.constructCredential(accountDO);
           AuthUtil.setUserCredential(AuthUtil.transform(wcr));
        }
        }catch(DataAccessException e){
            out.log(Level.FINE, "Exception while setting user credentials for exposed API: ",e);
        }
    }
}
