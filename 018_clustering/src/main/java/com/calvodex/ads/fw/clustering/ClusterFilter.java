/*
 * Decides per request whether this cluster node may handle it, and returns true to let the request
 * continue or false once the response is already dealt with. doAction first may make this node the
 * serving node in failover mode, then applies the standby or secondary access restriction,
 * forwarding blocked requests to a configured page. Last, on a node that is not primary, it sends
 * primary-node-only APIs to the primary with a 307 redirect.
 */
package com.calvodex.ads.fw.clustering;

import com.calvodex.ads.fw.iprestriction.IPRestrictionFilter;

import java.net.InetAddress;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ClusterFilter {
	
	private static Logger logger = Logger.getLogger("ADSLogger");
	public static boolean doAction(HttpServletRequest request, HttpServletResponse response,JSONObject filterParams) {
		Boolean FILTER_PASSED = Boolean.TRUE;
		Boolean FILTER_FAILED = Boolean.FALSE;
		// Runs before the restriction check, which reads the serving-node state this call may have
		// just changed.
		checkAndPromoteServingInHA(request);
		String reqURI = request.getRequestURI().replace("//", "/");
		if(isStandbyAccessRestricted(request)){
			// A restricted request whose path is excluded, or whose forward throws, is not
			// redirected and so passes.
			if(redirectToRestrictionPage(request,response,filterParams)) {
				return FILTER_FAILED;
			}
			return FILTER_PASSED;
		}
		// The primary passes everything except UpdateProductDetails calls that come through the
		// load balancer; those fall through to the primary-API check below.
		if(ClusterUtil.isPrimaryNode(true) && !(ClusterUtil.isRequestFromLoadBalancer(request) && reqURI.matches("/servlet/UpdateProductDetails.*")))
		{
			return FILTER_PASSED;
		}
		// Primary-node-only APIs are redirected to the primary node
		if(ClusterUtil.isPrimaryNodeAPI(reqURI)) {
			Map<String, Object> dbSyncNodeDetails = ClusterUtil.getPrimaryNodeDetails(true,false);
			StringBuilder redirectURL = new StringBuilder();
			redirectURL.append(request.getScheme());
			redirectURL.append("://");
			redirectURL.append(dbSyncNodeDetails.get("NODE_IP"));
			redirectURL.append(":");
			redirectURL.append(dbSyncNodeDetails.get("NODE_PORT"));
			redirectURL.append(request.getRequestURI());
			redirectURL.append("?");
			String queryString = request.getQueryString();
			if (queryString != null) {
				redirectURL.append(queryString);
			}
			// 307 keeps the original method and body, so a POST is repeated as a POST on the
			// primary.
			response.setStatus(307);
			response.setHeader("Location", redirectURL.toString());
			return FILTER_FAILED;
		}
		return FILTER_PASSED;
	}
	private static boolean redirectToRestrictionPage(HttpServletRequest request,HttpServletResponse response,JSONObject filterParams) {

		Boolean REQUEST_REDIRECTED = Boolean.TRUE;
		try {	
					// Strips the context path so the patterns see an app-relative path:
					// "/ads/servlet/X" with context "/ads" becomes "/servlet/X".
					String requestURI = request.getRequestURI().replace(request.getContextPath(), "").replace("//", "/");
					String redirectURL = filterParams.optString("CLUSTER_NODE_RESTRICTION_REDIRECT_URL","");
					String excludeURL = filterParams.optString("CLUSTER_NODE_RESTRICTION_EXCLUDE_URL_PATTERN","");
					// Adding the restriction page to the exclusions lets its own request through
					// instead of forwarding it again in a loop. Pattern.matches needs the whole
					// path to match.
					excludeURL = filterParams.has("CLUSTER_NODE_RESTRICTION_REDIRECT_URL") ? excludeURL +"|"+ filterParams.get("CLUSTER_NODE_RESTRICTION_REDIRECT_URL"):excludeURL; 
					if(Pattern.matches(excludeURL,requestURI)) {
						return !REQUEST_REDIRECTED;
					}else {
					RequestDispatcher dispatcher = request.getRequestDispatcher(redirectURL);
					dispatcher.forward(request, response);
					}
		}catch(Exception  e) {
			logger.log(Level.INFO, "Exception in redirectToRestrictionPage", e);
			return !REQUEST_REDIRECTED;
		}
		return REQUEST_REDIRECTED;
	}
	
	/**
	 * Only non-primary nodes are restricted. In failover mode only the serving node or requests
	 * from this machine get through. In load-balancing mode only load-balancer or local-machine
	 * requests do. Any exception counts as unrestricted.
	 */
	private static boolean isStandbyAccessRestricted(HttpServletRequest request) {
		
		try {
			boolean isStandbyAccessRestrictedForHA = ClusterHandler.getClusterParam("RESTRICT_STANDBY_ACCESS", false);
			boolean isSecondaryAccessRestrictedForLB = ClusterHandler.getClusterParam("RESTRICT_SECODARY_NODE_URL", false);
			if(isStandbyAccessRestrictedForHA || isSecondaryAccessRestrictedForLB)
			{
				if(ClusterUtil.isPrimaryNode(true)) {
					return false;
				}
				String clusteringType = ClusterUtil.getClusteringType();
				if(isStandbyAccessRestrictedForHA && clusteringType.equals("FAILOVER")) {
					InetAddress reqAddr = InetAddress.getByName(request.getRemoteAddr());
					return !(ClusterUtil.isServingNode() || IPRestrictionFilter.isLocalMachineAddress(reqAddr));
				}
				else if(isSecondaryAccessRestrictedForLB && clusteringType.equals("LOAD_BALANCING")) {
					if(ClusterUtil.isRequestFromLoadBalancer(request)) {
						return false;
					}
					InetAddress reqAddr = InetAddress.getByName(request.getRemoteAddr());
					return !IPRestrictionFilter.isLocalMachineAddress(reqAddr);
				}
			}
		}catch(Exception e) {
			logger.log(Level.INFO, "Exception in isStandbyAccessRestricted()", e);
		}
		return false;
	}
	/**
	 * In failover mode with the standalone reverse proxy, a non-serving node that gets a
	 * load-balancer request carrying a non-empty accessGateway header takes over as the serving
	 * node.
	 */
	private static void checkAndPromoteServingInHA(HttpServletRequest request) {
		try {
			boolean isServingNode = ClusterHandler.IsServingReverseProxyNode();
			// An empty gateway header matches the unset balancer value in failover mode, so it does not count.
			if(!isServingNode && (request.getHeader("accessGateway")!=null) && !request.getHeader("accessGateway").isEmpty() && ClusterUtil.isRequestFromLoadBalancer(request) &&
					(ClusterUtil.getClusteringType().equals("FAILOVER")) && ClusterUtil.isStandAloneReverseProxyEnabled()) {
				Map<String, Object> currentNodeDetails = ClusterUtil.getCurrentNodeDetails();
				Map<String, Object> activeNodeDetails = ClusterUtil.getServingNodeDetails();

				// Clears the old serving node's flag before setting this node's, then moves the
				// active scheduler to this node.
				ClusterHandler.updateRowsWithBooleanValue("ADSClusterFosDetails", "IS_SERVING", false, (String) activeNodeDetails.get("NODE_NAME"));
				ClusterHandler.updateRowsWithBooleanValue("ADSClusterFosDetails", "IS_SERVING", true, (String) currentNodeDetails.get("NODE_NAME"));
				ClusterSchedulerUtil.configureActiveSchedulerNode((String) currentNodeDetails.get("NODE_NAME"), ClusterHandler.getSchedulerNodeName());
			}
		}catch(Exception e) {
			logger.log(Level.INFO, "Exception in checkAndPromoteServingInHA()", e);
		}
	}
}
