/*
 * Describes one REST call and carries it through a chain of collections. It holds the endpoint, a
 * URL with placeholder text, the HTTP method, header, query and path-value maps, a JSON or raw
 * body, and an optional child request for a follow-up call per result. getUrl substitutes path
 * values into the URL, and updatePathValues and updateQueryMap fill placeholders from a JSON
 * record. callRequest dispatches to the RestAPIService by method. clone lets per-record values be
 * filled without changing the template.
 */
package com.calvodex.o365.server.restapi;

import com.google.gson.JsonObject;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.msrestapi.token.TokenCredentials;
import com.calvodex.o365.server.rules.Rule;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class RestAPIRequest
{
    String url;
    /**
     * A new request is a GET expecting a JSON array until set otherwise.
     */
    RestMethod type = RestMethod.GET;
    ResponseType responseType = ResponseType.JSONArray;
    Map<String, String> headersMap = new HashMap<>();
    Map<String, String> queryMap = new HashMap<>();
    /**
     * Keys are literal substrings of url, such as %id%. getUrl replaces each with its value and
     * leaves url itself unchanged.
     */
    Map<String, String> pathValues = new HashMap<>();
    JSONObject proxy = null;
    RestAPIService restApiService = null;
    JsonObject payload = new JsonObject();
    RequestBody requestBody;
    /**
     * Next request in a chain: parseCSVResponseToJSON clones it for each record, and
     * updateURLPathByValue follows it to the end.
     */
    RestAPIRequest childRequest = null;
    JSONTransformer jsonTransformer = null;
    /**
     * Maps a placeholder in url to the name of the record field that supplies its value; read by
     * updatePathValues.
     */
    Map<String, String> attributesMap = new HashMap<>();
    private TokenCredentials tokenClass;
    private Integer relationShipType;
    /** REST_API_URL_TYPE of the URL: which token (application, certificate, user) it is called with. */
    private Long urlType;
    String name;
    private String pathName;
    private Rule rule = null;
    String endpoint;
    public RestAPIRequest(String endpoint, String url)
    {
        this.endpoint = endpoint;
        this.url = url;
    }

    public RestAPIRequest(String endpoint, String url, String path)
    {
        this.endpoint = endpoint;
        this.url = url + path;
    }

    /**
     * Needs restApiService to be set, directly or through clone; a method outside the listed cases
     * returns null. The raw url field is sent, so placeholders stay unless clone or
     * updateURLPathByValue already replaced them.
     */
    public Call<ResponseBody> callRequest()
    {
        switch(type)
        {
            case GET:
                return restApiService.getRawjson(url, queryMap, headersMap);
            case POST:
                return restApiService.post(payload, url, queryMap, headersMap);
            case PUT:
                return restApiService.put(payload, url, queryMap, headersMap);
            case PATCH:
                // The request named GRAPH_API_IMAGE sends the raw requestBody; every other PATCH
                // sends the JSON payload.
                if ("GRAPH_API_IMAGE".equalsIgnoreCase(name))
                {
                    return restApiService.patch(requestBody, url, queryMap, headersMap);
                }
                    return restApiService.patch(payload, url, queryMap, headersMap);
            case DELETE:
                return restApiService.delete(url, queryMap, headersMap);
            default:
        }
        return null;
    }

    public String getEndpoint()
    {
        return endpoint;
    }

    public void setEndpoint(String endpoint)
    {
        this.url = this.url.replace(this.endpoint, endpoint);
        this.endpoint = endpoint;
    }

    public String getRawUrl()
    {
        return url;
    }

    public String getUrl()
    {
        String modUrl = url;
        // Plain text replacement per path value: "/users/%id%/mail" with {"%id%":"42"} gives
        // "/users/42/mail".
        for (String k : pathValues.keySet())
        {
            String replaceValue = pathValues.get(k);
            modUrl = modUrl.replace(k, replaceValue);
        }
        return modUrl;
    }

    public String getUrlWithQueryParams()
    {
        String modUrl = getUrl();
        // Query text is added only when queryMap has entries and the URL has no '?' yet. Pairs are
        // joined with '&' in map order and written as given, without encoding: {"$top":"10"} gives
        // "?$top=10".
        if(!queryMap.isEmpty() && !modUrl.contains("?"))
        {
            StringBuilder sb = new StringBuilder();
            sb.append("?");
            Iterator<String> it= queryMap.keySet().iterator();
            while (it.hasNext())
            {
                String key = it.next();
                String value = queryMap.get(key);
                sb.append(key).append("=").append(value);
                if(it.hasNext())
                {
                    sb.append("&");
                }
            }
            modUrl = modUrl + sb;
        }
        return modUrl;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public RestMethod getType()
    {
        return type;
    }

    public void setType(RestMethod type)
    {
        this.type = type;
    }

    public ResponseType getResponseType()
    {
        return responseType;
    }

    public void setResponseType(ResponseType responseType)
    {
        this.responseType = responseType;
    }

    public void setResponseType(int responseType)
    {
        this.responseType = ResponseType.getReponseType(responseType);
    }

    public Map<String, String> getHeadersMap()
    {
        return headersMap;
    }

    /**
     * Stores the caller's map itself, whereas setQueryMap and setPathValues copy. A clone
     * therefore shares its header map with the original, so setHeader on either is seen by both.
     */
    public void setHeadersMap(Map<String, String> headersMap)
    {
        this.headersMap = headersMap;
    }

    public void setHeader(String key, String value)
    {
        headersMap.put(key, value);
    }

    public Map<String, String> getQueryMap()
    {
        return queryMap;
    }

    public void setQueryMap(Map<String, String> queryMap)
    {
        this.queryMap = new HashMap<>(queryMap);
    }

    public void setQuery(String key, String value)
    {
        queryMap.put(key, value);
    }

    public Map<String, String> getPathValues()
    {
        return pathValues;
    }

    public void setPathValues(Map<String, String> pathValues)
    {
        this.pathValues = new HashMap<>(pathValues);
    }

    public void setPathValue(String key, String value)
    {
        this.pathValues.put(key, value);
    }

    public JSONObject getProxy()
    {
        return proxy;
    }

    public void setProxy(JSONObject proxy)
    {
        this.proxy = proxy;
    }

    public RestAPIService getRestApiService()
    {
        return restApiService;
    }

    public void setRestApiService(RestAPIService restApiService)
    {
        this.restApiService = restApiService;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void removeQuery(String key)
    {
        queryMap.remove(key);
    }

    public JsonObject getPayload()
    {
        return payload;
    }

    public void setPayload(JsonObject payload)
    {
        this.payload = payload;
    }

    /**
     * The clone starts from getUrl(), so path values known now become fixed text in its url. Query
     * and path maps are copied and the payload is deep-copied. Headers, attributes, child request,
     * transformer, proxy and token class are shared, and requestBody is not carried over.
     */
    @Override
    public RestAPIRequest clone()
    {
        RestAPIRequest cloned = new RestAPIRequest(getEndpoint(), getUrl());
        cloned.setQueryMap(getQueryMap());
        cloned.setHeadersMap(getHeadersMap());
        cloned.setPathValues(getPathValues());
        cloned.setResponseType(getResponseType());
        cloned.setType(getType());
        cloned.setName(getName());
        cloned.setProxy(getProxy());
        cloned.setAttributesMap(getAttributesMap());
        cloned.setChildRequest(getChildRequest());
        cloned.setJsonTransformer(getJsonTransformer());
        cloned.setTokenClass(getTokenClass());
        cloned.setUrlType(getUrlType());
        cloned.setRelationShipType(getRelationShipType());
        cloned.setRule(getRule());
        cloned.setPathName(getPathName());
        cloned.setPayload(getPayload().deepCopy());
        cloned.setRestApiService(getRestApiService());
        ResponseType.getReponseType(1);
        return cloned;
    }

    public void setChildRequest(RestAPIRequest childRequest)
    {
        this.childRequest = childRequest;
    }

    public RestAPIRequest getChildRequest()
    {
        return childRequest;
    }

    public void setAttributesMap(Map<String, String> attributesMap)
    {
        this.attributesMap = attributesMap;
    }

    public Map<String, String> getAttributesMap()
    {
        return attributesMap;
    }

    /**
     * Adds a single placeholder-to-field entry to the existing attributes map.
     */
    public void setAttributesMap(String key, String value)
    {
        this.attributesMap.put(key, value);
    }

    /**
     * Fills pathValues from a record in two passes. First each attributesMap entry maps its
     * placeholder to the named field, or to null when the record lacks that field. Then every
     * record key that is wholly of the form %...% becomes a placeholder with its non-null value.
     * E.g. attributes {"%uid%":"id"} and data {"id":"7","%tenant%":"t1"} give
     * {"%uid%":"7","%tenant%":"t1"}.
     */
    public void updatePathValues(JSONObject data) throws JSONException
    {

        Pattern oTablePattern = Pattern.compile("%(.*?)%");
        for (String path : attributesMap.keySet())
        {
            setPathValue(path, data.optString(attributesMap.get(path), null));
        }

        Set<String> filteredKeys = data.keySet().stream().filter(name ->
        {
            Matcher m = oTablePattern.matcher(name);
            return m.matches();
        }).collect(Collectors.toSet());

        for (String key : filteredKeys) //a key can contain multiple %%
        {
            String value = data.optString(key, null);
            if (value != null)
            {
                setPathValue(key, value);
            }
        }
    }

    /**
     * Only the first %name% in each query value is replaced, by the record field called name:
     * {"$filter":"id eq '%uid%'"} with {"uid":"5"} gives "id eq '5'". Values without a placeholder
     * are left as they are.
     */
    public void updateQueryMap(JSONObject data) throws JSONException
    {
        for (String query : queryMap.keySet())
        {
            String value = queryMap.get(query);
            Pattern oTablePattern = Pattern.compile("%(.*?)%");
            Matcher matcher = oTablePattern.matcher(value);
            if (matcher.find())
            {
                setQuery(query, value.replace('%' + matcher.group(1) + '%', data.optString(matcher.group(1), null)));
            }
        }
    }

    public void setJsonTransformer(JSONTransformer jsonTransformer)
    {
        this.jsonTransformer = jsonTransformer;
    }

    public JSONTransformer getJsonTransformer()
    {
        return jsonTransformer;
    }

    public TokenCredentials getTokenClass()
    {
        return tokenClass;
    }
    public void setTokenClass(TokenCredentials tokenClass)
    {
        this.tokenClass = tokenClass;
    }
    public Long getUrlType()
    {
        return urlType;
    }

    public void setUrlType(Long urlType)
    {
        this.urlType = urlType;
    }

    public Integer getRelationShipType()
    {
        return relationShipType;
    }

    public void setRelationShipType(Integer relationShipType)
    {
        this.relationShipType = relationShipType;
    }

    public Rule getRule()
    {
        return rule;
    }

    public void setRule(Rule rule)
    {
        this.rule = rule;
    }

    public String getPathName()
    {
        return pathName;
    }
    public void setPathName(String pathName)
    {
        this.pathName = pathName;
    }

    /**
     * Delegates to the token class for this request's endpoint; tokenClass must be set.
     */
    public String getToken() throws Exception
    {
        return getTokenClass().getToken(getEndpoint());
    }

    public void updateURLPathByValue(String macro, String value)
    {
        this.updateURLPathByValue(macro, value, true);
    }
    /**
     * Edits the stored url directly rather than the path-value map, so the change reaches
     * callRequest and survives clone. With updateChildRequest true, the same text is also replaced
     * in every request down the child chain.
     */
    public void updateURLPathByValue(String macro, String value, boolean updateChildRequest)
    {
        this.url = this.url.replace(macro, value);
        if(updateChildRequest)
        {
            RestAPIRequest childRequest = this.childRequest;
            while (childRequest != null)
            {
                childRequest.url = childRequest.url.replace(macro, value);
                childRequest = childRequest.getChildRequest();
            }
        }
    }

    public RequestBody getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }
}
