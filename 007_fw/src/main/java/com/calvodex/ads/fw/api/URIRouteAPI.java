/*
 * Relays a browser request to a product's remote server through RestAPI and writes the reply back,
 * choosing how from request flags and the reply's headers. execute first refuses requests without
 * a user principal, except flagged resource files, then repackages every request parameter,
 * fetches the reply bytes and headers, and takes one output path: attachment download, raw report
 * bytes, decoded resource bytes, plain text, or for actions a JSON reply that may become a 307
 * redirect. The static suffix-to-content-type map feeds both the resource check and the content
 * type of non-action replies. One shared instance is obtained through getInstance.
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

public class URIRouteAPI
{
    private static Logger out;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object; the
     * second null check inside the lock stops two racing threads from each creating one.
     */
    private static volatile URIRouteAPI instance;

    private URIRouteAPI()
    {
    }

    public static URIRouteAPI getInstance()
    {
        if (instance == null)
        {
            synchronized(URIRouteAPI.class)
            {
                if (instance == null)
                {
                    instance = new URIRouteAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Keys are path suffixes matched with endsWith, not exact extensions: ".js" needs the dot,
     * while the others match any path ending in those letters.
     */
    private static JSONObject resourceContentTypeMap;

    static
    {
        out = Logger.getLogger("ADSLogger");
        instance = null;
        resourceContentTypeMap = new JSONObject();
        try
        {
            resourceContentTypeMap.put("png", "image/png;charset=UTF-8");
            resourceContentTypeMap.put("gif", "image/gif;charset=UTF-8");
            resourceContentTypeMap.put("jpg", "image/jpg;charset=UTF-8");
            resourceContentTypeMap.put("css", "text/css");
            resourceContentTypeMap.put(".js", "text/javascript;charset=UTF-8");
            resourceContentTypeMap.put("woff","font/woff;charset=UTF-8");
			resourceContentTypeMap.put("ttf","font/ttf;charset=UTF-8");
			resourceContentTypeMap.put("eot","font/eot;charset=UTF-8");

        }
        catch (Exception e)
        {
            URIRouteAPI.out.log(Level.INFO, "", e);
        }
    }

    /**
     * Query, fragment and path-parameter parts are cut off before suffixes are tested. Example:
     * /static/app.css?v=2#top is cut at '?' to /static/app.css, which ends with css, so the result
     * is true.
     */
    private static boolean isResourceURL(String requestURL)
    {
        String path = requestURL;
        for (char delimiter : new char[] { '?', '#', ';' })
        {
            int index = path.indexOf(delimiter);
            if (index >= 0)
            {
                path = path.substring(0, index);
            }
        }
        Iterator<?> keys = URIRouteAPI.resourceContentTypeMap.keys();
        while (keys.hasNext())
        {
            if (path.endsWith((String) keys.next()))
            {
                return true;
            }
        }
        return false;
    }

    public String execute(HttpServletRequest request, HttpServletResponse response)
    {
        try {
            // A url parameter, when present, names the target instead of the request URI.
            String requestURL = (request.getParameter("url") != null) ? request.getParameter("url") : request
                        .getRequestURI();
                String locale = I18NUtil.getLocale(request).toString();
                // A missing or non-numeric productId throws here and lands in the outer catch,
                // which only logs and writes nothing.
                Long productId = Long.parseLong(request.getParameter("productId"));
                boolean isResource = Boolean.parseBoolean(request.getParameter("isResource"));
                // An unauthenticated request is refused unless it is both flagged isResource and
                // ends in a known resource suffix; e.g. isResource=true with url /x/logo.png
                // passes without a principal, while /x/data does not.
                if ((!isResource || !isResourceURL(requestURL)) && (request.getUserPrincipal() == null))
                {
                    response.setContentType("text/html");
                    response.getWriter().write("session expired");
                    return null;
                }
                String reportType = request.getParameter("reportType");
                String fileFormat = request.getParameter("FILE_FORMAT");
                boolean isAction = Boolean.valueOf(request.getParameter("isAction")).booleanValue();
                // FILE_FORMAT overrides reportType; either one being set later sends the reply
                // bytes unchanged.
                if (fileFormat != null)
                {
                    reportType = fileFormat;
                }
                @SuppressWarnings("unchecked")
				Enumeration<String> reqParams = request.getParameterNames();
                Properties params = new Properties();
                Integer readTimeout = null;
                while (reqParams.hasMoreElements())
                {
                    String key = reqParams.nextElement();
                    // url, isResource and isAction are URL-encoded, every other value is Base64
                    // URL-safe encoded; getParameter keeps only the first value of a repeated
                    // parameter.
                    if ((key.equalsIgnoreCase("url")) || (key.equalsIgnoreCase("isResource"))
                            || (key.equalsIgnoreCase("isAction")))
                    {
                        params.put(key, URLEncoder.encode(request.getParameter(key), "UTF-8"));
                    }
                    else
                    {
                        params.put(key,
                                Base64.encodeBase64URLSafeString(request.getParameter(key).getBytes("UTF-8")));
                    }
                    // SET_READ_TIMEOUT is still forwarded encoded like the rest and also parsed
                    // for the RestAPI connection; a non-numeric value is logged and leaves the
                    // timeout null.
                    if (key.equals("SET_READ_TIMEOUT"))
                    {
                        try
                        {
                            readTimeout = Integer.parseInt(request.getParameter(key));
                        }
                        catch (Exception ex)
                        {
                            URIRouteAPI.out.log(Level.INFO, "Exception while parsing readTimeout");
                        }
                    }
                }
                // Put after the loop, so these overwrite any request parameters of the same name.
                params.put("locale", locale);
                params.put("includeHeaders", "true");
                RestAPI restAPI = new RestAPI(readTimeout);
                byte[] responseData = restAPI.getConnectionData(productId, "GET_URI_RESPONSE", params);
                JSONObject responseHeaders = restAPI.getResponseHeaders();
                // A content-disposition header marks a file reply: the upstream content type is
                // copied and the first "inline" becomes "attachment", so the browser downloads the
                // file instead of displaying it.
                if (responseHeaders.has("content-disposition"))
                {
                    response.setHeader("content-type", responseHeaders.getString("content-type"));
                    String contentDisposition = responseHeaders.getString("content-disposition");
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
                    // For non-actions the first suffix match sets the content type and a one-day
                    // cache (86400 seconds); report and resource replies keep that type, while the
                    // plain text path below replaces it with the upstream one.
                    Iterator i = URIRouteAPI.resourceContentTypeMap.keys();
                    String requestPath = requestURL.split("[?#;]", 2)[0];
                    while (i.hasNext())
                    {
                        String resourceType = (String)i.next();
                        if (requestPath.endsWith(resourceType))
                        {
                            response.setContentType(URIRouteAPI.resourceContentTypeMap.getString(resourceType));
                            response.setHeader("Cache-Control", "max-age=86400");
                            break;
                        }
                    }
                    if (reportType != null) {
                        response.getOutputStream().write(responseData);
                        return null;
                    }
                    if (isResource)
                    {
                        // Resource reply bodies are Base64-decoded before being written.
                        response.getOutputStream().write(Base64.decodeBase64(responseData));
                        return null;
                    }
                    response.setContentType(responseHeaders.optString("content-type", "text/plain"));
                    response.getWriter().println(new String(responseData,"UTF-8"));
                    return null;
                }
                try
                {
                    // For actions a JSON object reply is inspected: one with hashChange becomes a
                    // 307 redirect to its redirectLocation, one with error is only logged and
                    // leaves the body empty, and any other JSON, including arrays, is echoed as
                    // text.
                    if (responseHeaders.has("content-type")
                            && responseHeaders.getString("content-type").contains("json"))
                    {
                        String responseString = new String(responseData,"UTF-8");
                        if (responseString.startsWith("{"))
                        {
                            JSONObject resp = new JSONObject(responseString);
                            if (resp.has("hashChange"))
                            {
                                response.setStatus(307);
                                response.setHeader("Location", resp.getString("redirectLocation"));
                                response.getOutputStream().write("redirecting...".getBytes());
                            }
                            else if (resp.has("error"))
                            {
                                URIRouteAPI.out.log(Level.INFO, " Request failed for URL : " + requestURL + "with error : "
                                        + resp.getString("error"));
                            }
                            else
                            {
                                response.getWriter().println(responseString);
                            }
                        }
                        else
                        {
                            response.getWriter().println(responseString);
                        }
                    }
                    else
                    {
                        // Non-JSON action replies are passed to CommonUtil.setResponseText as a
                        // UTF-8 string.
                        CommonUtil.setResponseText(response, new String(responseData,"UTF-8"));
                    }
                    return null;
                }
                catch (Exception e)
                {
                    URIRouteAPI.out.log(Level.INFO, "Exception while parsing response for url : " + requestURL);
                    // Rethrown so the outer handler can still turn a 401 into an error response.
                    throw e;
                }
            }
        catch (Exception e)
        {
            String errorMessage = e.getMessage();
            // A 401 is recognized only from the exception message text; every other failure is
            // just logged.
            if ((errorMessage != null) && (errorMessage.contains("Server returned HTTP response code: 401")))
            {
                try
                {
                    response.sendError(401);
                }
                catch (Exception e2)
                {
                    URIRouteAPI.out.log(Level.INFO, "Exception in URIRouteAction:sendError()::" + e.getMessage());
                }
            }
            URIRouteAPI.out.log(Level.INFO, "Exception in URIRouteAction:execute()::" + e.getMessage());
        }
        // Every path returns null, so callers never receive a forward name.
        return null;
    }
}
