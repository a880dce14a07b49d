package com.calvodex.ads.fw.onpremise.loadbalancing;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ClusterFilter {
	public static boolean doAction(HttpServletRequest request, HttpServletResponse response, JSONObject filterParams) {
		// Collapsed slashes are used only for matching; the redirect keeps the raw request URI.
		String reqURI = request.getRequestURI().replace("//", "/"); //No I18N
		/**
		 * Requests for APIs handled by the primary node are redirected (307) to the primary node when
		 * this node is a secondary, or when an UpdateProductDetails request comes through the load balancer.
		 * Otherwise the request is passed on to the next filter.
		 */
		if (ClusterUtil.isClusteringEnabled() && (!ClusterUtil.isPrimaryNode() || (ClusterUtil.isRequestFromLoadBalancer(request) && reqURI.matches("/servlet/UpdateProductDetails.*"))) && ClusterUtil.isPrimaryNodeAPI(reqURI)) {
			Map<String, Object> dbSyncNodeDetails = ClusterUtil.getPrimaryNodeDetails();
			StringBuilder redirectURL = new StringBuilder();
			// A trailing "?" is added even when there is no query string.
			redirectURL.append(request.getScheme()).append("://").append(dbSyncNodeDetails.get("NODE_IP")).append(":").append(dbSyncNodeDetails.get("NODE_PORT")).append(request.getRequestURI()).append("?");
			String queryString = request.getQueryString();
			if(queryString != null) {
				redirectURL.append(queryString); //No I18N
			}
			// 307 keeps the original method and body on redirect, unlike 302.
			response.setStatus(307);
			response.setHeader("Location", redirectURL.toString()); //No I18N
			// False ends filtering for this request.
			return false;
		}
		return true;
	}
}
