/*
 * Describes one configured API URL and loads it from the database. Constructors only record a
 * lookup criteria: by URL id, or by app id plus URL name, optionally narrowed by endpoint and
 * environment. `build()` then runs a single joined query over URLs, URL params, the
 * URL-to-endpoint mapping and endpoints. It fills the fields from the first matching rows and
 * keeps the whole DataObject for `APFAPIBean`. After building, the `processBaseURL` methods
 * substitute the `{key}` placeholders listed in URL_KEYS into the absolute URL. The five-argument
 * constructor skips the database and takes its values directly.
 */
package com.calvodex.wsmfw.apf.acf.core.bean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Represents the API URL Bean.
 *
 */

public class APFAPIURLBean implements Serializable {

    private static final long serialVersionUID = 4L;

    private Long urlId = null;
    private Long endpointId = null;
    private String urlName = null;
    private String baseURL = null;
    /**
     * Base URL plus path, holding `{key}` placeholders until a `processBaseURL` method replaces
     * them in place.
     */
    private String absoluteURL = null;
    /**
     * Comma-separated placeholder names, e.g. "orgId,userId"; they are not trimmed, so spaces
     * become part of a name.
     */
    private String urlKeys = null;
    private String method = null;
    private String encodingCharset = null;
    private boolean isPayloadNeeded = false;
    /**
     * Null until `loadScopes` runs, and an empty list after it when no scopes were given.
     */
    private ArrayList<String> scopesList = null;
    private Integer timeout = null;
    /**
     * The whole joined result of `build`, including param, mapping and endpoint rows, which
     * `APFAPIBean` reads.
     */
    private DataObject paramsDO = null;
    /**
     * Filter used by `build`; the id and name constructors create it, and the endpoint and
     * environment variants narrow it.
     */
    private Criteria urlCriteria = null;

    /**
     * Default constructor.
     */
    public APFAPIURLBean() {
    }

//*****************************************  Constructors ***********************************************

    public APFAPIURLBean(Long urlId) {
        this.urlId = urlId;
        this.urlCriteria = new Criteria(Column.getColumn("APFAPIURLs", "URL_ID"), urlId, 0);
    }
    /**
     * Leaves urlId null until `build` reads it from the matching row.
     */
    public APFAPIURLBean(Long appId, String urlName) {
        this.urlCriteria = new Criteria(Column.getColumn("APFAPIURLs", "APP_ID"), appId, 0);
        this.urlCriteria = this.urlCriteria.and(new Criteria(Column.getColumn("APFAPIURLs", "URL_NAME"), urlName, 0, false));
    }

    public APFAPIURLBean(Long appId, String urlName, Long endpointId) {
        this(appId, urlName);
        if (endpointId != null) {
            this.endpointId = endpointId;
            // Filters on the endpoints table, which only has effect because `build` joins that
            // table.
            this.urlCriteria = this.urlCriteria.and(new Criteria(Column.getColumn("APFAPIEndpoints", "API_ENDPOINT_ID"), endpointId, 0, false));
        }
    }

    /**
     * Nothing is read from the database, so paramsDO stays null and an `APFAPIBean` built from
     * this bean gets no headers or params.
     */
    public APFAPIURLBean(String absoluteURL, String urlKeys, String method, boolean isPayloadNeeded, String scopes) {
        this.absoluteURL = absoluteURL;
        this.urlKeys = urlKeys;
        this.method = method;
        this.isPayloadNeeded = isPayloadNeeded;
        this.loadScopes(scopes);
    }

    public APFAPIURLBean(Long urlId, Long environmentId) {
        this(urlId);
        addEnvironmentCriteria(environmentId);
    }

    public APFAPIURLBean(Long appId, String urlName, Long endpointId, Long environmentId) {
        this(appId, urlName, endpointId);
        addEnvironmentCriteria(environmentId);
    }

    /**
     * A null environment leaves the criteria unchanged.
     */
    private void addEnvironmentCriteria(Long environmentId) {
        if (environmentId != null) {
            this.urlCriteria = this.urlCriteria.and(new Criteria(Column.getColumn("APFAPIEndpoints", "ENVIRONMENT_ID"), environmentId, 0, false));
        }
    }

    public APFAPIURLBean build() throws DataAccessException {
        SelectQuery urlQuery = DBUtil.getJoinQuery("APFAPIURLs", "APFAPIURLParams", "URL_ID", "URL_ID", 1, this.urlCriteria);
        urlQuery.addJoin(new Join("APFAPIURLs", "APFAPIUrlVsAPFAPIEndpointMapping", new String[]{"URL_ID"}, new String[]{"URL_ID"}, 1));
        urlQuery.addJoin(new Join("APFAPIUrlVsAPFAPIEndpointMapping", "APFAPIEndpoints", new String[]{"API_ENDPOINT_ID"}, new String[]{"API_ENDPOINT_ID"}, 1));

        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "URL_ID"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "APP_ID"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "URL_ID"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "URL_NAME"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "BASE_URL"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "URL_PATH"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "URL_KEYS"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "METHOD"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "SCOPES"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "ENCODING_CHARSET"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "IS_PAYLOAD_NEEDED"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLs", "TIMEOUT_DURATION"));

        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLParams", "PARAM_ID"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLParams", "URL_ID"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLParams", "PARAM_NAME"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLParams", "PARAM_VALUE"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLParams", "PARAM_TYPE"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLParams", "DATA_TYPE"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIURLParams", "IS_DEFINED"));

        urlQuery.addSelectColumn(Column.getColumn("APFAPIEndpoints", "API_ENDPOINT_ID"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIEndpoints", "API_ENDPOINT_ID"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIEndpoints", "API_ENDPOINT_NAME"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIEndpoints", "DEFAULT_ENDPOINT_INPUTS"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIEndpoints", "IS_CUSTOM"));

        urlQuery.addSelectColumn(Column.getColumn("APFAPIUrlVsAPFAPIEndpointMapping", "URL_VS_ENDPOINT_MAPPING_ID"));
        urlQuery.addSelectColumn(Column.getColumn("APFAPIUrlVsAPFAPIEndpointMapping", "API_ENDPOINT_URL"));

        // One query fetches the URL, its params, mapping and endpoint rows together.
        DataObject urlDO = CommonUtil.getPersistence().get(urlQuery);

        //APIURLs table
        Row urlRow = urlDO.getFirstRow("APFAPIURLs");
        // With no match, the fields keep their earlier values and paramsDO stays null, which is
        // what `APFAPIBean` checks before loading anything.
        if (urlRow != null) {
            this.urlId = (Long) urlRow.get("URL_ID");
            this.urlName = (String) urlRow.get("URL_NAME");
            this.baseURL = (String) urlRow.get("BASE_URL");
            // E.g. base "B" and path "/users/{userId}" give "B/users/{userId}"; with a null path,
            // the base alone is used.
            this.absoluteURL = urlRow.get("URL_PATH") != null ? (String) urlRow.get("BASE_URL") + urlRow.get("URL_PATH") : (String) urlRow.get("BASE_URL");// this formation can be changed if needed
            this.urlKeys = (String) urlRow.get("URL_KEYS");
            this.method = (String) urlRow.get("METHOD");
            this.timeout = (Integer) urlRow.get("TIMEOUT_DURATION");
            this.encodingCharset = urlRow.get("ENCODING_CHARSET") != null ? (String) urlRow.get("ENCODING_CHARSET") : null;
            this.isPayloadNeeded = (Boolean) urlRow.get("IS_PAYLOAD_NEEDED");
            // Set only when a URL row was found.
            this.paramsDO = urlDO;
            this.loadScopes((String)urlRow.get("SCOPES"));
        }

        //APIEndpoints table
        Row apiEndpointRow = urlDO.getRow("APFAPIEndpoints");
        if (apiEndpointRow != null) {
            this.endpointId = (Long) apiEndpointRow.get("API_ENDPOINT_ID");
        }

        //URL Override Specific
        Row apiOverrideRow = urlDO.getRow("APFAPIUrlVsAPFAPIEndpointMapping");
        // A non-empty API_ENDPOINT_URL on the mapping replaces the base, and the absolute URL is
        // rebuilt with the same path.
        if (apiOverrideRow != null && !StringUtil.isNullOrEmpty((String) apiOverrideRow.get("API_ENDPOINT_URL"))) {
            this.baseURL = (String)apiOverrideRow.get("API_ENDPOINT_URL");
            this.absoluteURL = urlRow.get("URL_PATH") != null ? this.baseURL + (String)urlRow.get("URL_PATH") : this.baseURL;
        }

        return this;
    }

    public void processBaseURL(JSONObject urlValues) {
        // Delegates with a throwaway details object that the caller never sees.
        processBaseURL(urlValues, new JSONObject());
    }

    /**
     * Replaces the url keys in the absolute URL with their values and records them in details.
     * @param urlValues
     * @param details
     */
    public void processBaseURL(JSONObject urlValues, JSONObject details) {
        // Every key in URL_KEYS must be present in urlValues, since `getString` throws
        // JSONException for a missing key.
        String url = this.getAbsoluteURL();
        String urlKeys = this.getURLKeys();
        if (urlKeys != null) {
            String[] urlKeysArray = urlKeys.split(",");
            for (String urlKey : urlKeysArray) {
                // For example, keys "orgId" with {"orgId":"42"} turn "/orgs/{orgId}" into
                // "/orgs/42". Because absoluteURL is overwritten, a second call finds no
                // placeholders left; the bean must be rebuilt to use other values.
                url = url.replace("{" + urlKey + "}", urlValues.getString(urlKey));
                details.put(urlKey, urlValues.getString(urlKey));
            }
        }
        this.setAbsoluteURL(url);
    }

    /**
     * used to add the url keys that are passed in the additionalDetails hashmap to the url values and simultaneously replacing the same.
     * @param urlValues JSON Payload that contains info to replace urlKeys.
     * @param additionalDetails HashMap containing info needed to replace key.
     */
    public void processBaseURLWithData(JSONObject urlValues, HashMap<Object,Object> additionalDetails) {
        // Like `processBaseURL`, it substitutes the URL_KEYS placeholders into the absolute URL,
        // but falls back to additionalDetails.
        String url = this.getAbsoluteURL();
        String urlKeys = this.getURLKeys();
        if (urlKeys != null) {

            String[] urlKeysArray = urlKeys.split(",");
            for (String urlKey : urlKeysArray) {
                String value;
                // Keys missing from urlValues are taken from additionalDetails and written back
                // into the caller's urlValues.
                if (urlValues.has(urlKey)){
                    value =  urlValues.getString(urlKey);
                }else {
                    Object objValue = additionalDetails.get(urlKey);
                    value = objValue != null ? objValue.toString() : null;
                    urlValues.put(urlKey,value );
                }
                // When a key is absent from both sources, value is null and `String.replace`
                // throws NullPointerException.
                url = url.replace("{" + urlKey + "}",value);
            }
        }
        this.setAbsoluteURL(url);
    }

    public void loadScopes(String scopes){
        // Each call replaces the list. Splitting is on bare commas without trimming, so
        // "read,write" gives [read, write] and "a, b" keeps " b".
        this.scopesList = new ArrayList<>();
        if(scopes != null)
            Collections.addAll(this.scopesList,scopes.split(","));
    }

    //************************************* Setters and Getters *********************************
    public void setURLId(Long urlId) {
        this.urlId = urlId;
    }
    public void setEndpointId(Long endpointId) {
        this.endpointId = endpointId;
    }
    public void setURLName(String urlName) {
        this.urlName = urlName;
    }
    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }
    public void setAbsoluteURL(String absoluteURL) {
        this.absoluteURL = absoluteURL;
    }
    public void setMethod(String method) {
        this.method = method;
    }
    public void setEncodingCharset(String charSet) {
        this.encodingCharset = charSet;
    }
    public void setPayloadNeeded(Boolean isPayloadNeeded) {
        this.isPayloadNeeded = isPayloadNeeded;
    }
    public void setURLKeys(String urlKeys) {
        this.urlKeys = urlKeys;
    }
    public void setParamsDO(DataObject paramsDO) {
        this.paramsDO = paramsDO;
    }
    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public Long getURLId() {
        return this.urlId;
    }
    public String getURLName() {
        return this.urlName;
    }
    public String getBaseURL() {
        return this.baseURL;
    }
    public String getAbsoluteURL() {
        return this.absoluteURL;
    }
    public String getMethod() {
        return this.method;
    }
    public String getEncodingCharset() {
        return this.encodingCharset;
    }
    public Boolean IsPayloadNeeded() {
        return this.isPayloadNeeded;
    }
    public String getURLKeys() {
        return this.urlKeys;
    }
    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getScopes() {
        return this.scopesList;
    }
    public Integer getTimeout() {
        return this.timeout;
    }
    /**
     * Null until `build` finds a URL row, unless set through the setter.
     */
    public DataObject getParamsDO() {
        return paramsDO;
    }
    public Long getEndpointId() {
        return endpointId;
    }
}
