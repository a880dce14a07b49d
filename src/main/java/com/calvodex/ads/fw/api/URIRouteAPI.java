/*
 * Relays a request to a product through RestAPI's GET_URI_RESPONSE call and writes the product's
 * answer back. execute checks the session unless the URL is a known resource, then re-encodes the
 * request parameters. It chooses the output from the returned headers and the isAction, reportType
 * and isResource flags: a download, a resource, a raw report, plain text, or JSON that may trigger
 * a redirect. The response is written directly, and execute returns null on every path. Callers
 * share one lazily created instance, and resourceContentTypeMap, filled once in a static block,
 * supplies content types by URL suffix.
 */
package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

/**
 * <p>
 * Forwards requested URLs to the product and writes the returned
 * responses back to the client.
 * </p>
 */
public class URIRouteAPI
{
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile URIRouteAPI instance = null;

    private URIRouteAPI()
    {
    }

    /**
     * Used to provide singleton instance for URIRouteAPI.
     * @return URIRouteAPI instance.
     */
    public static URIRouteAPI getInstance()
    {
        // The unsynchronized first check keeps later calls lock-free. The second check inside the
        // lock stops two threads that both saw null from creating two instances.
        if (instance == null)
        {
            synchronized (URIRouteAPI.class)
            {
                if(instance == null)
                {
                    instance = new URIRouteAPI();
                }
            }
        }
        return instance;
    }

    /**
     * <p>
     * Used to provide responses in corresponding content type at the time of <br>
     * forwarding requested URL is resource
     * </p>
     */
    private static JSONObject resourceContentTypeMap = new JSONObject();
    /**
     * getResourceType matches these keys as plain path suffixes; only the JavaScript key carries a
     * leading dot.
     */
    static
    {
        try
        {
            // Image formats
            resourceContentTypeMap.put("png", "image/png;charset=UTF-8");
            resourceContentTypeMap.put("gif", "image/gif;charset=UTF-8");
            resourceContentTypeMap.put("jpg", "image/jpg;charset=UTF-8");
            // Text formats
            resourceContentTypeMap.put("css", "text/css");
            resourceContentTypeMap.put(".js", "text/javascript;charset=UTF-8");
            // Font formats
            resourceContentTypeMap.put("woff", "font/woff;charset=UTF-8");
            resourceContentTypeMap.put("ttf", "font/ttf;charset=UTF-8");
            resourceContentTypeMap.put("eot", "font/eot;charset=UTF-8");
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "", e);
        }
    }

    /** The resourceContentTypeMap key the URL's path (without query) ends with, or null. */
    private static String getResourceType(String requestURL)
    {
        // Splitting at the first ?, # or ; drops the query and trailing parameters; for example,
        // /img/logo.png?v=3 becomes /img/logo.png, which matches the png key.
        String path = requestURL.split("[?#;]", 2)[0];
        // JSONObject key order is not fixed, so if more than one suffix matched, the first key
        // found would win.
        Iterator keys = resourceContentTypeMap.keys();
        while (keys.hasNext())
        {
            String resourceType = (String) keys.next();
            if (path.endsWith(resourceType))
            {
                return resourceType;
            }
        }
        return null;
    }

    /**
     * <p>
     * Get the responses from the product by passing requested URL, </br>
     * checks the responses are file or image or text and returning them in response.
     * </p>
     * @param request which includes requested url.
     * @param response 
     * @return null
     */
    @SuppressWarnings({ "unchecked", "finally" })
    public String execute(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            // A url parameter takes precedence over the request's own URI.
            String requestURL = (request.getParameter("url") != null) ? (request.getParameter("url"))
                    : (request.getRequestURI());
            String locale = I18NUtil.getLocale(request).toString();
            // A missing or non-numeric productId throws here. The outer catch only logs it, so the
            // response stays empty.
            Long productId = Long.parseLong(request.getParameter("productId"));
            boolean isResource = Boolean.parseBoolean(request.getParameter("isResource"));
            
            // The session check is skipped only when isResource is true and the URL also ends in a
            // known resource suffix. A null principal gets "session expired" as HTML.
            if(!(isResource && getResourceType(requestURL) != null)){ //not verifying session for resource files
            	if(request.getUserPrincipal() == null){ //session timout
            		response.setContentType("text/html");
            		response.getWriter().write("session expired");
            		return null;
            	}
            }
          
            String reportType = request.getParameter("reportType");
            String fileFormat = request.getParameter("FILE_FORMAT");
            boolean isAction = Boolean.valueOf(request.getParameter("isAction"));

            // FILE_FORMAT, when present, overrides reportType.
            if(fileFormat != null){
            	reportType = fileFormat;
            }
            
            Enumeration<String> reqParams = request.getParameterNames();
            Properties params = new Properties();
            Integer readTimeout = null;
            while (reqParams.hasMoreElements())
            {
                String key = reqParams.nextElement();
                /** Encoding is not required for internal usage of parameters*/
                if(key.equalsIgnoreCase("url") || key.equalsIgnoreCase("isResource") || key.equalsIgnoreCase("isAction")){
                    params.put(key, java.net.URLEncoder.encode(request.getParameter(key),"UTF-8"));  //No I18N
                }else{
                    params.put(key, Base64.encodeBase64URLSafeString(request.getParameter(key).getBytes("UTF-8"))); //No I18N
                }
                // An unparsable SET_READ_TIMEOUT is logged and leaves readTimeout null; the
                // parameter itself is still forwarded in encoded form.
                if(key.equals("SET_READ_TIMEOUT")) //when need to set READ_TIMEOUT in URI request
                	try {readTimeout = Integer.parseInt(request.getParameter(key));}catch(Exception ex){
                		logger.log(Level.INFO,"Exception while parsing readTimeout");
                	}
            }
            // These two are put after the loop, so they replace any request parameters with the
            // same names.
            params.put("locale", locale);
            params.put("includeHeaders", "true"); //No I18N
            RestAPI restAPI = new RestAPI(readTimeout);
            byte responseData[] = restAPI.getConnectionData(productId, "GET_URI_RESPONSE", params);
            // The headers are read from the same RestAPI instance after getConnectionData and are
            // looked up by lower-case names.
            JSONObject responseHeaders = restAPI.getResponseHeaders();
           
            // A content-disposition header marks a file. "inline; filename=r.pdf" is rewritten to
            // "attachment; filename=r.pdf", and the bytes are written unchanged.
            if (responseHeaders.has("content-disposition"))
            {
                response.setHeader("content-type",
                    responseHeaders.optString("content-type", null));
                String contentDisposition = responseHeaders.optString("content-disposition", null);
                if (contentDisposition.contains("inline;"))
                {
                    contentDisposition = contentDisposition.replaceFirst("inline", "attachment");
                }
                response.setHeader("content-disposition", contentDisposition);

                response.getOutputStream().write(responseData);
                return null;
            }

            if (!isAction)
            {
                String resourceType = getResourceType(requestURL);
                if (resourceType != null)
                {
                    // The resource content type and a one-day cache of 86400 seconds are set
                    // first. If neither reportType nor isResource applies, the content type is
                    // then replaced by the product's own or text/plain.
                    response.setContentType(resourceContentTypeMap.optString(resourceType,
                        null));
                    response.setHeader("Cache-Control", "max-age=86400");	//No I18N
                }

                if (reportType != null)
                {
                    response.getOutputStream().write(responseData);
                    return null;
                }
                else if (isResource)
                {
                    // Resource bodies are Base64-decoded before they are written.
                    response.getOutputStream().write(Base64.decodeBase64(responseData));
                    return null;
                }
                response.setContentType(responseHeaders.optString("content-type", "text/plain"));
                response.getWriter().println(new String(responseData,"UTF-8")); //No I18N
                return null;
            }//Response handling part in client side. 
            // For actions, a JSON object with hashChange becomes a 307 redirect to
            // redirectLocation. One with error is only logged and nothing is written. Other JSON
            // is echoed as text, and non-JSON goes through setResponseText.
            try{
            	if (responseHeaders.has("content-type") && responseHeaders.optString("content-type").contains("json"))
            	{
            		String responseString = new String(responseData,"UTF-8"); //No I18N
                	if(responseString.startsWith("{")){
                		JSONObject resp = new JSONObject(responseString);
    	            	if(resp.has("hashChange")){
    	        			response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT); //status code for redirect is 307
    	        			response.setHeader("Location",resp.optString("redirectLocation",null)); //No I18N
    	        			response.getOutputStream().write("redirecting...".getBytes());
    	        		}else if(resp.has("error")){ //No I18N
    	        			logger.log(Level.INFO," Request failed for URL : "+requestURL+"with error : "+resp.optString("error",null)); //No I18N
    	        		}else{
    	        			response.getWriter().println(responseString);
    	        		}
                	}else{
                		response.getWriter().println(responseString);
                	}
            	}
            	else{
            		CommonUtil.setResponseText(response, new String(responseData,"UTF-8")); //No I18N
            	}
            }catch(Exception e){
            	logger.log(Level.INFO,"Exception while parsing response for url : "+requestURL);
            	// Rethrowing sends the failure on to the outer catch after the URL has been
            	// logged.
            	throw e;
            }
            return null;
        }
        catch (Exception e)
        {
        	String errorMessage = e.getMessage();
        	// A 401 from the product is recognized by this substring of the exception message and
        	// passed to the client through sendError; other failures are only logged.
        	if(errorMessage != null && errorMessage.contains("Server returned HTTP response code: 401")){
        		try{
            		response.sendError(401);
            	}
            	catch(Exception e1){
            		logger.log(Level.INFO,"Exception in URIRouteAction:sendError()::"+e.getMessage());
            	}
        	}
        	logger.log(Level.INFO,"Exception in URIRouteAction:execute()::"+e.getMessage());
            return null;
        }
    }
}
