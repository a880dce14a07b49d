package com.calvodex.ads.fw.common.api.jsonapi;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will have all the common utility methods for JSON API.
 *
 */
public class JSONAPIUtil extends JSONAPIConstants {

  private static final Logger LOGGER = Logger.getLogger(JSONAPIUtil.class.getName());

  public static final String SINGLE_RESOURCE_URL_REGEX = "(.+/)([\\w-.]+)";

    public static final Pattern SINGLE_RESOURCE_URL_PATTERN = Pattern.compile(SINGLE_RESOURCE_URL_REGEX);

    public static final String ACTION_URL_REGEX = "(.+/)([\\w-.]+)(/.+)";

    public static final Pattern ACTION_URL_PATTERN = Pattern.compile(ACTION_URL_REGEX);

  /**
   * To get the Request parameters and fill it in JSONObject.
   * @param request HTTP Request Object
   * @return JSONObject Request in JSONObject
   * @throws Exception exception
   */
  public static JSONObject getRequest(HttpServletRequest request) throws Exception{
    // Only GET falls back to query parameters; every other method is read from the body alone, so
    // a POST's query string is ignored here.
    if (request.getMethod().toUpperCase().equals("GET")) {
      JSONObject req = new JSONObject();
      try {
        Enumeration<String> parameterNames = request.getParameterNames();
        // A GET with no parameters still reads the body, so a GET that carries a JSON body is
        // accepted.
        if(parameterNames.hasMoreElements()) {
          while(parameterNames.hasMoreElements()) {
            String parameterName = parameterNames.nextElement();
            req.put(parameterName, request.getParameter(parameterName));
          }
        } else {
          req = getRequestStreamObject(request);
        }
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, ":: Exception in the getRequest ::", e);
      }
      return req;
    }
    return getRequestStreamObject(request);
  }

  /**
   * To get the Content of the request and fill it in JSONObject.
   * @param request HTTP Request Object
   * @return JSONObject Request in JSONObject
   * @throws Exception exception
   */
  public static JSONObject getRequestStreamObject(HttpServletRequest request) throws Exception{
    // Lines are joined without separators; this is harmless for JSON, since line breaks inside it
    // are only whitespace.
    StringBuffer jb = new StringBuffer();
    String line = null;
    try {
      BufferedReader reader = request.getReader();
      while ((line = reader.readLine()) != null) {
        jb.append(line);
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, ":: Exception in the getRequestStreamObject ::", e);
    }
    try {
      // An empty body yields an empty object rather than an error, so callers cannot tell "no
      // body" from "{}".
      if(jb.length() > 0) {
        return new JSONObject(jb.toString());
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, ":: Exception in the getRequestStreamObject ::", e);
      // The message is a display-text key, not readable text; callers are expected to resolve it.
      throw new Exception("ads.statuscode.displaytext.invalidparams");
    }
    return new JSONObject();
  }
  
  /**
   * To get Proper JSON Resource object which is in JSONObject.
   * @param type type
   * @param id id
   * @param attributes attributes
   * @return JSONObject Resource object
   * @throws Exception exception
   */
  public static JSONObject getResourceObject(String type, String id, JSONObject attributes) throws Exception{
    return getResourceObject(type, id, attributes, null);
  }
  
  /**
   * To get Proper JSON Resource object which is in JSONObject.
   * @param type type
   * @param id id
   * @param attributes attributes
   * @param relationships relationships
   * @return JSONObject Resource object
   * @throws Exception exception
   */
  public static JSONObject getResourceObject(String type, String id, JSONObject attributes, JSONObject relationships) throws Exception{
    JSONObject data = new JSONObject();
    data.put("type", type);
    data.put("id", id);
    data.put("attributes", attributes);
    // With the org.json library, putting a null value removes the key, so absent attributes or
    // relationships leave no entry at all.
    data.put("relationships", relationships);
    return data;
  }

  /**
   * To get Proper JSON Resource object which is in JSONObject.
   * @param data data
   * @return JSONObject Resource object
   * @throws Exception exception
   */
  public static JSONObject getResourceObject(JSONObject data) throws Exception{
    JSONObject resObj = new JSONObject();
    resObj.put("data", data);
    return resObj;
  }

  /**
   * To get Proper JSON Resource object which is in JSONObject.
   * @param data data
   * @return JSONObject Resource object
   * @throws Exception exception
   */
  public static JSONObject getResourceObject(JSONArray data) throws Exception{
    JSONObject resObj = new JSONObject();
    resObj.put("data", data);
    return resObj;
  }

  /**
   * To get Proper JSON Resource object which is in JSONObject.
   * @param data data
   * @param meta meta
   * @return JSONObject Resource object
   * @throws Exception exception
   */
  public static JSONObject getResourceObject(JSONArray data, JSONObject meta) throws Exception{
    JSONObject resObj = new JSONObject();
    resObj.put("data", data);
    resObj.put("meta", meta);
    return resObj;
  }

  /**
   * To get Resource Identifier object which is in JSONObject.
   * @param type type
   * @param id id
   * @return JSONObject Resource identifier
   * @throws Exception exception
   */
  public static JSONObject getResourceIdentifierObject(String type, String id) throws Exception{
    // Both arguments null means the identifier carries only "type" and "id".
    return getResourceObject(type, id, null, null);
  }

  /**
   * To get Resource Identifier object which is in JSONObject.
   * @param type type
   * @param id id
   * @return JSONObject Resource identifier
   * @throws Exception exception
   */
  public static JSONObject getResourceObject(String type, String id) throws Exception{
    return getResourceObject(type, id, null, null);
  }

  /**
   * To get Error Object.
   * @param errMsg error message
   * @return JSONObject error message in error object.
   * @throws Exception exception
   */
  public static JSONObject getErrorObject(String errMsg) throws Exception{
    JSONObject errObj = new JSONObject();
    errObj.put("detail",errMsg);
    // The pointer names the whole data member, not a single attribute.
    errObj.put("source",new JSONObject().put("pointer",DATA_PATH));
    return errObj;
  }
  
  /**
   * To get Error Object.
   * @param attr attribute
   * @param errMsg error message
   * @return JSONObject error message in error object.
   */
  public static JSONObject getErrorObject(String attr, String errMsg){
    JSONObject errObj = new JSONObject();
    try {
      errObj.put("detail",errMsg);
      // The attribute name is appended straight onto the attributes path, so it must not carry its
      // own leading separator.
      errObj.put("source",new JSONObject().put("pointer",DATA_ATTRIBUTES_PATH + attr));
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occurred while getting error object", e);
    }
    return errObj;
  }
  
  /**
   * To get Error array object.
   * @param errorArray error array
   * @return JSONObject error array in error object
   * @throws Exception exception
   */
  public static JSONObject getErrorObject(JSONArray errorArray) throws Exception{
    JSONObject resObj = new JSONObject();
    resObj.put("errors", errorArray);
    return resObj;
  }

  /**
   * To get base Error Object.
   * @param errMsg error message
   * @return JSONObject
   */
  public static JSONObject getBaseErrorObject(String errMsg) {
    JSONObject errObj = new JSONObject();
    try {
      errObj.put("detail", errMsg);
      errObj.put("source", new JSONObject().put("pointer", DATA_PATH));
    } catch (JSONException e) {
      LOGGER.log(Level.SEVERE, "Exception occurred while getting base error object", e);
    }

    return errObj;
  }

  /**
   * To get Proper pagination meta object which is in JSONObject.
   * @param meta meta
   * @param page_number page number
   * @param page_size page size
   * @param totalCount total count
   * @return JSONObject pagination meta object
   */
  public static JSONObject getPaginationMeta(JSONObject meta,
      Integer page_number, Integer page_size, Integer totalCount) {
    try {
      // True when this page reaches or passes the last record; e.g. page 3 of size 10 with 25
      // records gives 30 >= 25, so NEXT is dropped.
      Boolean atLastPage = page_number * page_size >= totalCount;
      meta.put("FIRST", 1);
      // A null NEXT or PREV removes the key, so on the first or last page that link is absent
      // rather than null.
      meta.put("NEXT", atLastPage?null:page_number+1);
      meta.put("PREV", page_number>1?page_number-1:null);
      // Rounds up and is stored as a double; 25 records at size 10 gives 3.0. No records still
      // reports one page.
      meta.put("LAST", totalCount==0?1:(Math.ceil((double)totalCount/page_size)));
      meta.put("TOTAL", totalCount);
      // One-based; page 2 of size 10 starts at 11, and with no records the start is the page
      // offset itself (0 on page 1).
      meta.put("START_INDEX", ((page_number-1)*page_size)+(totalCount==0?0:1));
      // Capped at the total; page 3 of size 10 with 25 records ends at 25, not 30.
      meta.put("END_INDEX", page_number * page_size > totalCount ? totalCount : page_number * page_size);
    } catch (JSONException e) {
      LOGGER.log(Level.SEVERE, "Exception occurred while getting pagination meta", e);
    }

    return meta;
  }


  /**
   * To get Proper pagination meta object which is in JSONObject.
   * @param meta meta
   * @param page_number page number
   * @param page_size page size
   * @param totalCount total count
   * @return JSONObject pagination meta object
   */
  public static JSONObject getPaginationMeta(JSONObject meta,
                                             Integer page_number, Integer page_size, Long totalCount) {
    try {
      // Same arithmetic as the Integer variant; the page product is widened to long for the
      // comparison.
      Boolean atLastPage = page_number * page_size >= totalCount;
      meta.put("FIRST", 1);
      meta.put("NEXT", atLastPage?null:page_number+1);
      meta.put("PREV", page_number>1?page_number-1:null);
      meta.put("LAST", totalCount==0?1:(Math.ceil((double)totalCount/page_size)));
      meta.put("TOTAL", totalCount);
      meta.put("START_INDEX", ((page_number-1)*page_size)+(totalCount==0?0:1));
      meta.put("END_INDEX", page_number * page_size > totalCount ? totalCount : page_number * page_size);
    } catch (JSONException e) {
      LOGGER.log(Level.SEVERE, "Exception occurred while getting pagination meta", e);
    }

    return meta;
  }

  /**
   * To set Proper JSON Output in HttpServletResponse which is in JSONObject.
   * @param response HTTPServeletResponse Object.
   * @param resp JSONObject Object
   */
  public static void setResponseJSON(HttpServletResponse response, JSONObject resp) {
    try {
      // The content type and character encoding are set before getWriter, so the writer uses them.
      response.setContentType("application/vnd.api+json");
      response.setCharacterEncoding("UTF-8");
      PrintWriter out = response.getWriter();
      out.println(resp.toString());
      // Closing the writer commits the response; nothing more can be written after this call.
      out.close();
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occurred while setting response JSON", e);
    }
  }

  /**
   * To get Proper api url and to identify the id part.
   * @param request HTTP Request object.
   * @return String url.
   */
  public static String getFormattedAPIURL(HttpServletRequest request) {
    String urlPath = getURLPath(request);
    // A path ending in digits has its trailing number replaced; only one numeric segment is ever
    // templated.
    if (urlPath.matches(".+\\d+$")) {
      urlPath = urlPath.replaceFirst("\\d+$", "{id}");
    } else if (urlPath.matches(".+\\/\\d+\\/.+")) {
      // For a number in the middle of the path, the first all-digit segment is replaced.
      urlPath = urlPath.replaceFirst("\\/\\d+\\/", "/{id}/");
    }
    // When the path is still not a known mapping, its last word segment is treated as a
    // non-numeric id.
    if(!JSONAPIServlet.getApiMapping().has(urlPath) && urlPath.matches(".+\\/[\\w.]+")){
      urlPath = urlPath.replaceFirst("(.+\\/)([\\w.]+)", "$1{id}");
    }
    return urlPath;
  }

  /**
   * To get URL path part.
   * @param request HTTP Request object
   * @return String url
   */
  public static String getURLPath(HttpServletRequest request) {
    String urlPath = request.getRequestURI();
    String contextPath = request.getContextPath() != null ? request.getContextPath() : "";
    // replaceFirst treats the context path as a regex, and an empty context path leaves the URI
    // unchanged.
    urlPath = urlPath.replaceFirst(contextPath, "");
    return urlPath;
  }

  /**
   * This Method splits the URL in to Resource Id along with URLPath and the parsed URL.
   * @param httpServletRequest httpServletResquest
   * @return parsedUrlData
   */
  public static JSONObject parseURL(HttpServletRequest httpServletRequest) {
    JSONObject parsedData = new JSONObject();
    String resourceId = null;

    // getPathInfo may return null when the servlet is mapped without a wildcard, and matches()
    // would then throw.
    String urlPath = httpServletRequest.getPathInfo();
    String urlNameSpace = httpServletRequest.getServletPath();

    String parsedUrlPath = urlPath;

    // The action form is checked first, because the single-resource regex would also match an
    // action URL such as "/users/5/reset".
    if(urlPath.matches(ACTION_URL_REGEX)){
      Matcher actionUrlMatcher = ACTION_URL_PATTERN.matcher(urlPath);
      if(actionUrlMatcher.matches()){
        // The greedy first group makes the id the second-to-last segment in front of the trailing
        // part, e.g. "/a/b/7/x" gives "7".
        resourceId = actionUrlMatcher.group(2);
      }
      parsedUrlPath = urlPath.replaceFirst(ACTION_URL_REGEX, "$1{id}$3");
    }else if(urlPath.matches(SINGLE_RESOURCE_URL_REGEX)){
      Matcher singleResourceUrlMatcher =  SINGLE_RESOURCE_URL_PATTERN.matcher(urlPath);
      if(singleResourceUrlMatcher.matches()){
        resourceId = singleResourceUrlMatcher.group(2);
      }
      // Only the last segment becomes the id; "/users/5" gives "5" and the path "/users/{id}".
      parsedUrlPath = urlPath.replaceFirst(SINGLE_RESOURCE_URL_REGEX, "$1{id}");
    }

    // RESOURCE_ID is absent when neither pattern matched, because the null value drops the key.
    return parsedData
        .put("RESOURCE_ID", resourceId)
        .put("PARSED_URL", urlNameSpace + parsedUrlPath)
        .put("PARSED_URL_PATH", parsedUrlPath);
  }

  /**
   * To get the parameters in the HTTPServletRequest as a JSON object.
   * @param request HTTP Servlet Request
   * @return JSONObject queryParams
   */
  public static JSONObject getParameters(HttpServletRequest request) {
    JSONObject queryParams = new JSONObject();

    Enumeration<String> paramNames = request.getParameterNames();
    while(paramNames.hasMoreElements()){
      String paramName = paramNames.nextElement();
      String paramValue = request.getParameter(paramName);
      // Parameters that have no value are skipped rather than stored as null.
      if(paramValue != null){
        queryParams.put(paramName, paramValue);
      }
    }

    return queryParams;
  }

}
