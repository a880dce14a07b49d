/*
 * Deprecated servlet that sends every standard HTTP method to one handler. The handler turns the
 * request URL into a mapping key by replacing a numeric id, or an unmatched trailing text segment,
 * with {id}. It looks that key up in the shared apiMapping JSON and reflectively invokes the
 * mapped method, passing a JSON request object that carries any URL id under data. The status
 * (200, 204 or 422) is chosen from the method's result or from an exception, and a JSON body is
 * always written. apiMapping is filled lazily by getApiMapping, or by constructAPIMapping, and
 * processRequest reads it directly, so it must be filled first.
 */
package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.common.api.ServletAPI;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class JSONAPIServlet extends ServletAPI
{
    private static Logger logger = Logger.getLogger("ClientLogger");
    /**
     * Captures one digit run between non-digit text, e.g. /users/42/disable gives 42; any other
     * digit in the path makes the match fail, and the id stays unset.
     */
    protected Pattern actionUrlPattern = Pattern.compile("[^\\d]+(\\d+)[^\\d]+");
    /**
     * Matches only when the path's only digits are its trailing run, e.g. /users/42 gives 42, but
     * /v1/users/42 does not match.
     */
    protected Pattern singleResourceUrlPattern = Pattern.compile("[^\\d]+(\\d+)$");
    /**
     * Greedy .+ splits at the last slash, so group 2 is the final segment of word characters and
     * dots, e.g. /files/report.pdf gives report.pdf.
     */
    protected Pattern textIdPattern = Pattern.compile("(.+\\/)([\\w.]+)");

    /**
     * On failure the error is logged and apiMapping keeps its previous value, so a mapping that
     * was null stays null.
     */
    public static void constructAPIMapping()
    {
        try{
            apiMapping = RestAPIUtil.getServletAPIClass();
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception while initialing ServletAPI map :: ",e);
        }
    }

    /**
     * Builds the mapping on first use; if building fails it returns null, and the next call tries
     * again.
     */
    public static JSONObject getApiMapping(){
        if (apiMapping == null){
            constructAPIMapping();
        }
        return apiMapping;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws
            ServletException, IOException
    {
        // Any method string outside this list falls through, and this servlet then writes no
        // response of its own.
        String method = req.getMethod();
        switch (method) {
            case "GET":
            case "HEAD":
            case "POST":
            case "PUT":
            case "DELETE":
            case "OPTIONS":
            case "TRACE":
            case "PATCH":
                processRequest(req, resp);
                break;
        }
    }

    /**
     * Picks the method-specific mapping entry when one exists, and the X-HTTP-Method-Override
     * header wins over the real method, e.g. a POST with override DELETE selects the DELETE entry.
     * Errors are logged at INFO, so the caller still gets the selected mapping back even when
     * createInstance(mappingInfo) throws.
     */
    private static JSONObject createInstance(JSONObject mappingInfo , HttpServletRequest request) {
        try {
            String httpMethodName = request.getMethod().toUpperCase();
            String headerValue = request.getHeader("X-HTTP-Method-Override");
            if (headerValue != null) {
                httpMethodName = headerValue.toUpperCase();
            }
            if (mappingInfo.has(httpMethodName)) {
                mappingInfo = mappingInfo.getJSONObject(httpMethodName);
            }
            mappingInfo.put("isJSONAPIServlet", true);
            createInstance(mappingInfo);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while creating instance for the requested URL ", e);
        }
        return mappingInfo;
    }

    private void processRequest( HttpServletRequest request,HttpServletResponse response)
    {
        // Status starts at 200 and is overridden below: 204 for a DELETE on an id path or for an
        // empty result, and 422 when errors are reported or anything throws.
        int respCode = 200;
        String actionTargetId = null;
        String singleResourceId = null;
        JSONObject resp = null;
        try {
            request.setCharacterEncoding("UTF-8");
            String urlPath = JSONAPIUtil.getURLPath(request);

            // A path ending in digits turns its trailing number into {id}, e.g. /users/42 becomes
            // /users/{id} with id 42.
            if (urlPath.matches(".+\\d+$")) {
                if(request.getMethod().equalsIgnoreCase("DELETE")){
                    respCode = 204;
                }
                Matcher singleResourceUrlMatcher = singleResourceUrlPattern.matcher(urlPath);
                if(singleResourceUrlMatcher.matches())
                {
                    singleResourceId = singleResourceUrlMatcher.group(1);
                }
                // The path is rewritten even when the pattern above captured nothing, so the key
                // is normalised while singleResourceId may remain null.
                urlPath = urlPath.replaceFirst("\\d+$", "{id}");
            } else if (urlPath.matches(".+\\/\\d+\\/.+")) {
                Matcher actionUrlMatcher = actionUrlPattern.matcher(urlPath);
                if(actionUrlMatcher.matches()){
                    actionTargetId = actionUrlMatcher.group(1);
                }
                // Replaces the first digit run in the path, which gives /users/{id}/disable for
                // the example above.
                urlPath = urlPath.replaceFirst("\\d+", "{id}");
            }

            // Tried only when the normalised path is not already a mapping key; paths ending in
            // {id} cannot match because braces are not word characters. E.g. /users/alice becomes
            // /users/{id} with id alice.
            if (!apiMapping.has(urlPath) && urlPath.matches(".+\\/[\\w.]+")) {
                Matcher textIdMatcher = textIdPattern.matcher(urlPath);
                if(textIdMatcher.matches()){
                    singleResourceId = textIdMatcher.group(2);
                }
                urlPath = urlPath.replaceFirst("(.+\\/)([\\w.]+)","$1{id}");
            }

            JSONObject requestObj = JSONAPIUtil.getRequest(request);

            // An action id always overwrites data, while a single-resource id is added only when
            // the request did not already carry data.
            if(actionTargetId != null)
            {
                requestObj.put("data", JSONAPIUtil.getResourceObject(null,actionTargetId));
            }
            if(singleResourceId !=null && !requestObj.has("data")){
                requestObj.put("data", JSONAPIUtil.getResourceObject(null,singleResourceId));
            }

            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, " URL PATH :: {0}", new Object[] {urlPath});
            }

            JSONObject mappingInfo = getMappingInfo(urlPath,apiMapping);

            if (mappingInfo != null) {
                // A mapping that already holds CLASS_INSTANCE is reused; otherwise createInstance
                // narrows it by HTTP method. The result must hold an object under CLASS_INSTANCE
                // and a Method under METHOD_INSTANCE, which is invoked with requestObj and must
                // return a JSONObject or null.
                mappingInfo = !mappingInfo.has("CLASS_INSTANCE") ? createInstance(mappingInfo , request) : mappingInfo;
                Object obj = mappingInfo.get("CLASS_INSTANCE");
                Method executionMethod = (Method) mappingInfo.get("METHOD_INSTANCE");
                logger.log(Level.FINE,"Accessing URL: {0}, Class: {1}, Method : {2}", new String[]{urlPath, obj.getClass().getName(), executionMethod.getName()});
                resp = (JSONObject) executionMethod.invoke(obj,requestObj);
            } else {
                logger.log(Level.INFO, "ServletAPI unavailable for {0} ",urlPath);
            }

            if(resp == null)
            {
                respCode = 204;
                resp = new JSONObject();
            }
            
            // A non-empty errors array turns any earlier status into 422, including the 204 of a
            // DELETE.
            if (resp.has("errors") && resp.getJSONArray("errors").length() > 0)
            {
                respCode = 422;
            }
            response.setStatus(respCode);
        }
        catch (Exception ex) {
            // Any failure, including the reflective call or a JSON error, becomes 422, with the
            // message in eSTATUS and in a one-element errors array.
            logger.log(Level.SEVERE,"Exception while executing ServletAPI ",ex);
            resp = new JSONObject();
            resp.put("eSTATUS", ex.getMessage());

            JSONArray errorsArray = new JSONArray();
            errorsArray.put(JSONAPIUtil.getBaseErrorObject(ex.getMessage()));
            resp.put("errors", errorsArray);

            respCode = 422;
            response.setStatus(respCode);
        }
        // Reached on both paths, so a JSON body is written whether or not the call succeeded.
        JSONAPIUtil.setResponseJSON(response, resp);
    }

    /**
     * A mapping value is either one object, returned directly, or an array of one-key objects
     * merged by each element's first key. E.g. [{"GET":{..}},{"POST":{..}}] yields
     * {"GET":{..},"POST":{..}}, and a repeated key keeps the later entry. An unknown path gives an
     * empty object.
     */
    protected JSONObject getMappingInfo(String urlPath, JSONObject apiMapping) throws JSONException {
        JSONObject mappingInfos = new JSONObject();
        if (!apiMapping.has(urlPath)) {
            return mappingInfos;
        }

        if (apiMapping.get(urlPath) instanceof JSONObject) {
            return apiMapping.getJSONObject(urlPath);
        }
        JSONArray mappingArray = apiMapping.getJSONArray(urlPath);

        for (int i = 0; i < mappingArray.length(); i++) {
            JSONObject mappingObj = mappingArray.getJSONObject(i);
            String key = (String) mappingObj.keys().next();
            JSONObject value = mappingObj.getJSONObject(key);
            mappingInfos.put(key, value);
        }
        return mappingInfos;
    }

}
