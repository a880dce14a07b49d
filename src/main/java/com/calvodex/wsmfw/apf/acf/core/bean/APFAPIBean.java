/*
 * Builds the pieces of an outgoing API request: a header map, a flat query-parameter array and a
 * body, all taken from the `APFAPIURLParams` rows held in an `APFAPIURLBean`'s DataObject. Each
 * row's PARAM_TYPE decides whether it becomes a header, a query param or a body field. A row's
 * value comes from one of two places. When IS_DEFINED is set, it is a PARAM_VALUE template whose
 * `{key}` placeholders are filled from an input map. Otherwise it is read from the input map under
 * the upper-cased param name. Before query params are resolved, the endpoint's
 * DEFAULT_ENDPOINT_INPUTS JSON is merged into their input map. The static helpers fill auth-header
 * templates the same way.
 */
package com.calvodex.wsmfw.apf.acf.core.bean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {@link APFAPIBean} is responsible for Headers, Body contents and Params of the request and it's respective utilities
 */
public class APFAPIBean {

    private static final long serialVersionUID = 5L;
    private static final Logger LOGGER = Logger.getLogger(APFAPIBean.class.getName());

    /**
     * DataObject taken from the URL bean; only the constructors taking an `APFAPIURLBean` set it,
     * and `loadBodyContent` reads it, so that method relies on one of those constructors.
     */
    private DataObject paramsDO = null;
    private HashMap<Object, Object> headers = null;
    /**
     * Flat name/value pairs, e.g. {"limit","50","page","2"}: even indexes are names and the
     * following odd index is the value.
     */
    private String[] queryParams = null;
    /**
     * May hold a HashMap, a JSONArray or any object passed to a setter.
     */
    private  Object bodyContent = null;
    /**
     * Group 1 captures the text between a brace pair that contains no closing brace, e.g. "Bearer
     * {token}" yields "token".
     */
    public static final String PARAM_REGEX = "\\{([^\\}]+)\\}"; // used for parsing the regEx pattern

    //for the data type of the Parameters
    public static final int STRING = 0;
    /**
     * The codes 0 to 3 are compared against each row's DATA_TYPE in `castType`.
     */
    public static final int INTEGER = 1;
    public static final int BOOLEAN = 2;
    public static final int DOUBLE = 3;

    public APFAPIBean() {
    }

//*****************************************  Constructors ***********************************************

    /**
     * All the args are to be passed
     *
     * @param headerValues
     * @param paramValues
     * @throws Exception
     */
    public APFAPIBean(HashMap<Object, Object> headerValues, String[] paramValues) throws Exception {
        this.headers = headerValues;
        this.queryParams = paramValues;
    }

    /**
     * If the URL bean has no DataObject (never built, or no URL row matched), headers and
     * queryParams stay null.
     */
    public APFAPIBean(APFAPIURLBean urlBuilder) throws DataAccessException {
        this.paramsDO = urlBuilder.getParamsDO();
        if (this.paramsDO != null) {
            loadHeaders();
            loadQueryParams();
        }
    }


    /**
     * All Values should be passed properly in the required format
     *
     * @param headers
     * @param queryParams
     * @param bodyContent
     */
    public APFAPIBean(HashMap<Object, Object> headers, String[] queryParams, HashMap<Object, Object> bodyContent) {
        this.headers = headers;
        this.queryParams = queryParams;
        this.bodyContent = bodyContent;
    }

    /**
     * All values should be passed properly in the required format, body content will be replaces with JSONArrayObject
     *
     * @param headers
     * @param queryParams
     * @param bodyContent
     */
    public APFAPIBean(HashMap<Object, Object> headers, String[] queryParams, JSONArray bodyContent) {
        this.headers = headers;
        this.queryParams = queryParams;
        this.bodyContent = bodyContent;
    }

    /**
     * Headers are resolved with an empty map, so templated headers that contain placeholders are
     * dropped. The defaults merge adds entries into the caller's paramValues map.
     */
    public APFAPIBean(APFAPIURLBean urlBuilder, HashMap<Object, Object> paramValues) throws DataAccessException {
        this.paramsDO = urlBuilder.getParamsDO();

        if (this.paramsDO != null) {
            loadHeaders();
            loadQueryParams(paramValues);
        }
    }

    public APFAPIBean(APFAPIURLBean urlBuilder, HashMap<Object, Object> headerValues, HashMap<Object, Object> paramValues) throws DataAccessException {
        this.paramsDO = urlBuilder.getParamsDO();
        if (this.paramsDO != null) {
            loadHeaders(headerValues);
            if (paramValues == null) {
                loadQueryParams();
            } else {
                loadQueryParams(paramValues);
            }
        }
    }

    /**
     * Load the Headers and its values to be populated
     */
    private void loadHeaders() throws DataAccessException {
        // With no inputs, a header survives only if it is IS_DEFINED with a placeholder-free
        // PARAM_VALUE. Every other header resolves to null and is skipped.
        loadHeaders(new HashMap<>());
    }

    /**
     * Load the Headers and its values to be populated
     * @param headerValues
     */
    private void loadHeaders(HashMap<Object, Object> headerValues) throws DataAccessException {
        // Replaces any earlier header map rather than adding to it.
        this.headers = new HashMap<>();
        Iterator<Row> headersItr = this.paramsDO.getRows("APFAPIURLParams", new Criteria(Column.getColumn("APFAPIURLParams", "PARAM_TYPE"), APFAMCommonUtil.HEADERS, 0));
        while (headersItr.hasNext()) {
            //Processing the all headers
            Row headerRow = headersItr.next();
            String headerName = (String) headerRow.get("PARAM_NAME");
            Object paramValue = getParamValue(headerRow, headerName, headerValues);
            // Headers that resolve to null are left out entirely, and the rest are converted per
            // DATA_TYPE.
            if (paramValue != null)
                this.headers.put(headerName, castType(paramValue, (Integer)headerRow.get("DATA_TYPE")));
        }
    }

    /**
     * these are the static query params passed to the api
     */
    private void loadQueryParams()  throws DataAccessException{
        // The endpoint defaults still apply here, because the overload below merges them into this
        // empty map.
        loadQueryParams(new HashMap<>());
    }

    /**
     * Load Query Params
     * @param paramValues
     * @throws DataAccessException
     */
    private void loadQueryParams(HashMap<Object, Object> paramValues) throws DataAccessException {
        // Must run before the loop so that default inputs can fill placeholders. It adds into the
        // map passed in, so a caller's map comes back holding the defaults.
        appendEndpointDefaultInputs(paramValues);
        ArrayList<String> paramsList = new ArrayList<>();
        Iterator<Row> paramsItr = this.paramsDO.getRows("APFAPIURLParams", new Criteria(Column.getColumn("APFAPIURLParams", "PARAM_TYPE"), APFAMCommonUtil.QUERY_PARAMS, 0));
        while (paramsItr.hasNext()) {
            //Processing the Query Params
            Row paramRow = paramsItr.next();
            String paramName = (String) paramRow.get("PARAM_NAME");
            Object paramValue = getParamValue(paramRow, paramName, paramValues);
            if (paramValue != null) {
                paramsList.add(paramName);
                // Query values are stored as strings and never go through `castType`; a row
                // "limit" resolving to 50 adds "limit","50".
                paramsList.add(String.valueOf(paramValue));
            }
        }
        // When no param resolves, the result is an empty array, not null.
        this.queryParams = paramsList.toArray(new String[0]);
    }

    /**
     * Fetch the Default Inputs for API from DB and add those not already present to paramValues
     * @param paramValues
     * @throws DataAccessException
     */
    private void appendEndpointDefaultInputs(HashMap<Object, Object> paramValues) throws DataAccessException {
        // Only one endpoint row of the DataObject is consulted.
        Row apiEndpointRow = this.paramsDO.getRow("APFAPIEndpoints");
        if (apiEndpointRow == null)
            return;
        if (StringUtil.isNullOrEmpty((String) apiEndpointRow.get("DEFAULT_ENDPOINT_INPUTS")))
            return;
        JSONObject defaultAPIParams = new JSONObject(apiEndpointRow.get("DEFAULT_ENDPOINT_INPUTS").toString());
        Iterator<String> keys = defaultAPIParams.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Caller values win over defaults; defaults {"limit":100} with input {"limit":20} keep
            // 20. Keys are compared case-sensitively.
            if (!paramValues.containsKey(key)) {
                Object value = defaultAPIParams.get(key);
                paramValues.put(key, value);
            }
        }
    }

    /**
     * With null properties, the raw PARAM_VALUE is used with its placeholders left unfilled.
     * Otherwise it is resolved like headers, but a null result is still put into the body map
     * instead of being skipped.
     */
    public void loadBodyContent(HashMap<Object, Object> properties) throws DataAccessException {
        HashMap<Object, Object> bodyContent = new HashMap<>();
        Iterator<Row> paramsItr = this.paramsDO.getRows("APFAPIURLParams", new Criteria(Column.getColumn("APFAPIURLParams", "PARAM_TYPE"), APFAMCommonUtil.BODY_CONTENT, 0));
        while (paramsItr.hasNext()) {
            //Processing the Content body
            Row paramRow = paramsItr.next();
            Integer dataType = (Integer) paramRow.get("DATA_TYPE");
            Object paramValue = properties == null ? paramRow.get("PARAM_VALUE") : getParamValue(paramRow, (String) paramRow.get("PARAM_NAME"), properties);
            bodyContent.put((String)paramRow.get("PARAM_NAME"),castType(paramValue,dataType));
        }
        // When no body rows exist, any body already set by a constructor or setter is kept.
        this.bodyContent = bodyContent.isEmpty() ? this.bodyContent : bodyContent;
    }
    /********************************Utilities*************************************/

    /**
     * find all the parameter keys enclosed in '{' and '}' in the PARAM_VALUE attribute
     *
     * @param paramRow
     * @param paramRegex
     * @return List of parameter keys.
     */
    public static List<String> extractParamKey(Row paramRow, String paramRegex) {
        // Expects a non-null PARAM_VALUE, since `Pattern.matcher` throws on null.
        String paramValue = (String) paramRow.get("PARAM_VALUE");
        List<String> paramKeysStrValues = new ArrayList<>();
        Pattern paramPattern = Pattern.compile(paramRegex);
        Matcher matcher = paramPattern.matcher(paramValue);
        // Matches are collected in order and repeats are kept, so "{a}-{a}" yields [a, a].
        while (matcher.find()) {
            String token = matcher.group(1);
            paramKeysStrValues.add(token);
        }
        return paramKeysStrValues;
    }

    /**
     * The target type is inferred at the call site through an unchecked cast. INTEGER, BOOLEAN and
     * DOUBLE expect a String and throw ClassCastException for other types. For BOOLEAN, any text
     * other than "true" (any case) gives false, e.g. "yes" becomes false.
     */
    private static <T> T castType (Object originalValue ,  Integer type ){
        T convertedValue;
            switch (type){
                // Casting Into Specific Type
                case STRING:
                    convertedValue = (T) originalValue;
                    return convertedValue;

                case INTEGER:
                    convertedValue = (T)Integer.valueOf((String)originalValue);
                    return convertedValue;

                case BOOLEAN :
                    convertedValue = (T)Boolean.valueOf(Boolean.parseBoolean((String)originalValue));
                    return convertedValue;

                case DOUBLE:
                    convertedValue = (T)Double.valueOf(Double.parseDouble((String)originalValue));
                    return convertedValue;

                // Default Returning Value Same As that we have received.
                default:
                    LOGGER.log(Level.WARNING, "DATA_TYPE MUST BE BETWEEN 0-3 RETURNING DEFAULT VALUE");
                    return (T)originalValue;

            }
    }

    /**
     * Reads the first AUTH_HEADERS row and maps each of its placeholder names to a value, e.g.
     * template "Bearer {token}" with header null and authHeaderValue "abc" gives {"token":"abc"}.
     * When header is given, the result is that same map: keys already holding a non-null value
     * keep it, and the others get authHeaderValue.
     */
    public static HashMap<Object, Object> getAuthHeaderValue(APFAPIURLBean urlBuilder, String authHeaderValue, HashMap<Object, Object> header) throws DataAccessException {
        HashMap<Object, Object> headerValues = header != null ? header : new HashMap<>();
        DataObject authParamDO = urlBuilder.getParamsDO();
        Row paramRow = (Row) authParamDO.getRows("APFAPIURLParams", new Criteria(Column.getColumn("APFAPIURLParams", "PARAM_TYPE"), APFAMCommonUtil.AUTH_HEADERS, 0)).next();
        List<String> paramKeyStrValue = extractParamKey(paramRow, PARAM_REGEX);
        for (String key : paramKeyStrValue) {
            if (header != null && header.getOrDefault(key, null) != null) {
                headerValues.put(key, header.get(key));
            } else {
                headerValues.put(key, authHeaderValue);
            }
        }
        return headerValues;
    }

    /**
     *  This method return a Auth header build from headerRow
     * @param authHeaderRow
     * @param authHeaderValue
     * @param additionalValues
     * @return
     * @throws DataAccessException
     */
    public static HashMap<Object, Object> getAuthHeaderMap(Row authHeaderRow, String authHeaderValue, HashMap<Object, Object> additionalValues) throws DataAccessException {

        // Returns a one-entry map from PARAM_NAME to the filled template. For example,
        // "Authorization" with "Bearer {token}" and "abc" gives {"Authorization":"Bearer abc"}.
        // Values taken from additionalValues must be Strings. `replace` fills every occurrence of
        // a placeholder, and the `;lcurl;`/`;rcurl;` escapes are not turned back into braces here.
        HashMap<Object, Object> authHeaderMap = new HashMap<>();
        List<String> paramKeyValues = extractParamKey(authHeaderRow, PARAM_REGEX);
        String paramValue = (String) authHeaderRow.get("PARAM_VALUE");
        for (String paramKey : paramKeyValues) {
            if (additionalValues != null && additionalValues.containsKey(paramKey)) {
                paramValue = paramValue.replace("{" + paramKey + "}", (String) additionalValues.get(paramKey));
                continue;
            }
            paramValue = paramValue.replace("{" + paramKey + "}", authHeaderValue);
        }
        authHeaderMap.put(authHeaderRow.get("PARAM_NAME"), paramValue);
        return authHeaderMap;
    }

    /**
     * find all the parameters and replace with the values
     *
     * @param paramRow
     * @param paramName
     * @param inputValues
     * @return param value
     */
    private Object getParamValue(Row paramRow, String paramName, HashMap<Object, Object> inputValues) {
        // A template param needs every placeholder present in inputValues; one missing key makes
        // the whole param null, so callers skip it.
        String paramValue;
        if ((Boolean) paramRow.get("IS_DEFINED")) {
            List<String> paramKeysStrValues = new ArrayList<>();
            paramValue = (String) paramRow.get("PARAM_VALUE");
            paramKeysStrValues = extractParamKey(paramRow, PARAM_REGEX);
            for (String paramKey : paramKeysStrValues) {
                if (inputValues.containsKey(paramKey)) {
                    // `String.valueOf` lets non-string inputs such as JSON numbers fill a
                    // placeholder; a key mapped to null inserts the text "null".
                    paramValue = paramValue.replace("{" + paramKey + "}", String.valueOf(inputValues.get(paramKey)));
                    continue;
                } else {
                    LOGGER.log(Level.INFO, "cannot find value for the key {0} in input values, skipping the parameter {1}", new Object[]{paramKey, paramName});
                    return null;
                }
            }
            // The escapes become literal braces only after substitution, and placeholders were
            // extracted before that, so they are never read as placeholders. For example,
            // "{id};lcurl;x;rcurl;" with id=7 gives "7{x}".
            paramValue = paramValue.replace(";lcurl;", "{").replace(";rcurl;", "}");
        } else {
            // Non-template params are looked up by upper-cased name, so row "limit" reads input
            // key "LIMIT".
            paramValue = inputValues.get(paramName.toUpperCase()) != null ? String.valueOf(inputValues.get(paramName.toUpperCase())) : null;
        }
        return paramValue;
    }

    //************************************* Setters and Getters *********************************
    public void setQueryParams(String[] queryParams){
        this.queryParams = queryParams;
    }

    public void setBodyContent(HashMap<Object, Object> bodyContent) {
        this.bodyContent = bodyContent;
    }

    public void setBodyContent(Object bodyContent){
        this.bodyContent = bodyContent;
    }

    /**
     * When no headers exist yet, the caller's map itself is adopted, so later appends write into
     * it. Otherwise the caller's entries are merged in, overriding equal keys.
     */
    public void appendHeaders(HashMap<Object,Object> header) {
        if (this.headers == null) { //We are setting this in Case if headers are not calculated already
            this.headers = header;
        }else {
            this.headers.putAll(header);
        }
    }

    /**
     * Returns the live map, so changes through it alter this bean's headers.
     */
    public HashMap<Object, Object> getHeaders() {
        return headers;
    }

    public String[] getQueryParams() {
        return queryParams;
    }

    public Object getBodyContent() {
        return this.bodyContent;
    }

}
