/*
 * Decides for one servlet request whether it must go through the URIRouteAction handler for a
 * product; if so it stores that target in the request attribute "routeURL" and returns true. The
 * product id comes from the Referer header: first from a per-session JSONObject that maps full
 * URLs already seen to product ids, otherwise from a productId query parameter of a referer that
 * itself went through routing. Resource requests (a dot in the path but no ".do") add their own
 * full URL to that session map, so requests they trigger inherit the same product.
 */
package com.calvodex.ads.fw.api;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class URIRouteFilter {
    static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Checks whether the request has to be routed to a product, using the referer and the
     * session map of referer to product id. When routing is required, the route URL is stored
     * in the request attribute "routeURL".
     *
     * @param servletRequest  : HttpServletRequest
     * @param servletResponse : HttpServletResponse
     * @param filterChain     : FilterChain
     * @return isRoutingRequired as boolean
     */
    public static boolean isRoutingRequired(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        boolean isRoutingRequired = false;
        try{
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            // parseBoolean gives false for a missing parameter, so routing is skipped only on an
            // explicit true.
            Boolean ignoreRouting = Boolean.parseBoolean(request.getParameter("ignoreRouting"));
            if(ignoreRouting){
                return false;
            }
            // The map lives in the session, so entries added for one request are seen by later
            // requests of the same session.
            HttpSession session = request.getSession();
            JSONObject refererProductMap = (JSONObject) session.getAttribute("refererProductMap");
            if(refererProductMap == null){
                refererProductMap = new JSONObject();
                session.setAttribute("refererProductMap", refererProductMap);
            }
            String requestURI = request.getRequestURI();
            String fullURL = request.getQueryString() == null ? request.getRequestURL().toString() : request.getRequestURL().toString() + "?"+request.getQueryString();
            String referer = request.getHeader("Referer");
            // Requests to the routing action itself are never rerouted, which keeps a routed
            // request from looping back into the filter.
            if (!requestURI.contains("URIRouteAction") && referer != null) {
                String productId = null;
                if(refererProductMap.has(referer)){
                    productId = refererProductMap.getString(referer);
                }else if(referer.contains("isRoutingRequired") || referer.contains("URIRouteAction")){
                    // Example: referer "/x?isRoutingRequired=true&productId=AD" yields productId
                    // "AD"; a referer without a query makes getQuery null, and the catch below
                    // then returns false.
                    String[] queryParams = new URI(referer).getQuery().split("&");
                    for(String queryParam : queryParams){
                        String[] param = queryParam.split("=");
                        if(param[0].equals("productId")){
                            productId = param[1];
                            break;
                        }
                    }
                }
                if(productId != null) {
                    // Example: productId "AD" and URI "/js/app.js" give
                    // "/URIRouteAction.do?productId=AD&url=%2Fjs%2Fapp.js&isResource=true".
                    String url = "/URIRouteAction.do?productId=" + productId + "&url=" + URLEncoder.encode(requestURI, "UTF-8");
                    if(requestURI.contains(".") && !requestURI.contains(".do")){
                        url+="&isResource=true";
                        refererProductMap.put(fullURL, productId);
                    }
                    request.setAttribute("routeURL", url);
                    isRoutingRequired = true;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return isRoutingRequired;
    }
}
