/*
 * Decides whether a request must be rerouted through the URIRouteAction endpoint, using a product
 * id tied to the request's Referer header. A per-session JSON map from full resource URLs to
 * product ids lets pages and files loaded by a routed page inherit that product id when they later
 * arrive as referers. When routing applies, the target URL goes into the request attributes
 * "routeURL" and "isForwardURL" for the caller, and the method returns true. Otherwise, or on any
 * exception, which is logged at INFO, it returns false.
 */
package com.calvodex.ads.fw.api;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class URIRouteFilter {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public static boolean isRoutingRequired(ServletRequest servletrequest, ServletResponse servletresponse, FilterChain filterchain) throws IOException, ServletException 
    {
        boolean isRoutingRequired = false;
        try 
        {
            HttpServletRequest request = (HttpServletRequest) servletrequest;
            // parseBoolean yields false for a missing parameter or any value other than "true" in
            // any case, so only an explicit ignoreRouting=true bypasses routing.
            Boolean ignoreRouting = Boolean.parseBoolean(request.getParameter("ignoreRouting"));
            if(ignoreRouting)
            {
                return false;
            }
            HttpSession session = request.getSession();
            JSONObject refererProductMap = (JSONObject) session.getAttribute("refererProductMap");
            // The map is created on the first request of a session, so later requests look up and
            // add to the same key set.
            if(refererProductMap == null)
            {
                refererProductMap = new JSONObject();
                session.setAttribute("refererProductMap", refererProductMap);
            }
            String requestURI =  request.getRequestURI();
            String fullURL = request.getQueryString() == null ? request.getRequestURL().toString() : request.getRequestURL().toString() + "?" + request.getQueryString();
            String referer = request.getHeader("Referer");
            // Requests already aimed at URIRouteAction are never rerouted, which keeps routing
            // from looping.
            if(!requestURI.contains("URIRouteAction"))
            {
                if(referer != null)
                {
                    String productId = null;
                    if(refererProductMap.has(referer))
                    {
                        productId = refererProductMap.optString(referer, null);
                    }
                    else if(referer.contains("isRoutingRequired") || referer.contains("URIRouteAction"))
                    {
                        // A referer with no query makes getQuery() null, so this throws and the
                        // catch makes the method return false.
                        String[] queryParams = new URI(referer).getQuery().split("&");
                        for (String queryParam : queryParams) 
                        {
                            // "productId=7" splits to ["productId","7"], and the value is taken
                            // without URL decoding. A bare "productId" with no "=" throws at
                            // param[1] and ends in the catch.
                            String[] param = queryParam.split("=");
                            if(param[0].equals("productId"))
                            {
                                productId = param[1];
                                break;
                            }
                        }
                    }
                    if(productId != null)
                    {
                        // For /app/img/logo.png and product 7, this becomes
                        // /URIRouteAction.do?productId=7&url=%2Fapp%2Fimg%2Flogo.png, then gets
                        // &isResource=true.
                        String url = "/URIRouteAction.do?productId=" + productId + "&url=" + URLEncoder.encode(requestURI, "UTF-8");
                        // A dot without ".do" marks a static resource. Its full URL is remembered
                        // so requests it triggers resolve the product through the map.
                        if(requestURI.contains(".") && !requestURI.contains(".do"))
                        {
                            url += "&isResource=true";
                            refererProductMap.put(fullURL, productId);
                        }
                        if(requestURI.contains(".do"))
                        {
                            url += "&isAction=true";
                        }
                        request.setAttribute("routeURL", url);
                        request.setAttribute("isForwardURL", "true");
                        return true;
                    }
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Exception in URIRouteFilter :"+e.getMessage());
        }      
    
        return isRoutingRequired;
    }
}
