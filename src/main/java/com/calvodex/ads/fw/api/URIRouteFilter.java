/*
 * Decides from the Referer header whether a request should go through /URIRouteAction.do for a
 * product. The product id comes from a per-session map of referer URL to product id, or from the
 * productId parameter of a referer that was itself routed. When routing applies, it sets the
 * routeURL and isForwardURL request attributes and returns true; the response is not touched here.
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
	
	public static boolean isRoutingRequired(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		boolean isRoutingRequired = false;
		try {
			// ignoreRouting param skips routing altogether
			HttpServletRequest httpServletRequest = ((HttpServletRequest) request);
			// Absent values, and anything other than "true" in any case, parse as false.
			Boolean ignoreRouting = Boolean.parseBoolean(httpServletRequest.getParameter("ignoreRouting"));
			if(ignoreRouting) {
				return false;
			}
			
			HttpSession session = httpServletRequest.getSession();
			JSONObject refererProductMap = (JSONObject) session.getAttribute("refererProductMap");
			if(refererProductMap == null) {
				refererProductMap = new JSONObject();
				session.setAttribute("refererProductMap", refererProductMap);
			}
			
			String requestURI = httpServletRequest.getRequestURI();
			
			String fullURL = null;
			
			if(httpServletRequest.getQueryString() == null) {
				fullURL = httpServletRequest.getRequestURL().toString();
			} else {
				fullURL = httpServletRequest.getRequestURL().toString() + "?" + httpServletRequest.getQueryString();
			}
			
			String refererURL = httpServletRequest.getHeader("Referer");
			
			// The route action itself is never routed again, and requests without a referer have
			// no product to inherit.
			if(requestURI.contains("URIRouteAction") || refererURL == null) {
				return isRoutingRequired;
			}
			
			String productId = null;
			
			// A referer already mapped to a product by an earlier request
			if(refererProductMap.has(refererURL)) {
				productId = refererProductMap.getString(refererURL);
			} else {
				// Otherwise take the productId from the referer's query string
				if(refererURL.contains("isRoutingRequired") || refererURL.contains("URIRouteAction")) {
					URI u = new URI(refererURL);
					String query = u.getQuery();
					String[] parameters = query.split("&");
					for(String param : parameters) {
						String[] paramArray = param.split("=");
						if(paramArray[0].equals("productId")) {
							productId = paramArray[1];
							break;
						}
					}
				}
			}
			
			if(productId == null) {
				return isRoutingRequired;
			}
			
			// For example, a request for /app/x.js with product 3 gives
			// "/URIRouteAction.do?productId=3&url=%2Fapp%2Fx.js&isResource=true".
			String url = "/URIRouteAction.do?productId=" + productId + "&url=" + URLEncoder.encode(requestURI, "UTF-8");
			
			// A path containing a dot but not ".do" counts as a resource. Its full URL is recorded
			// so that requests whose Referer is this URL map to the same product.
			if(requestURI.contains(".") && !requestURI.contains(".do")) { //No I18N
				url = url + "&isResource=true"; //No I18N
				
				// Map this resource URL to the product so requests referred by it route the same way
				refererProductMap.put(fullURL, productId);
			}
			
			if(requestURI.contains(".do")) {
				url = url + "&isAction=true"; //No I18N
			}
			
			httpServletRequest.setAttribute("routeURL", url);
			httpServletRequest.setAttribute("isForwardURL", "true"); //No I18N
			
			isRoutingRequired = true;
		} catch(Exception e) {
			// Only the message is logged, and the method returns false.
			logger.log(Level.INFO, "Exception in URIRouteFilter :" + e.getMessage()); //No I18N
		}
		return isRoutingRequired;
	}

}
