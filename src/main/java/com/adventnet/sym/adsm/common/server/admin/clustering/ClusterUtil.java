/*
 * Extends the framework cluster utility with product-specific lookups. Master-node queries map
 * onto the primary node, and further methods give the load balancer URL, the product home folders
 * of the primary and scheduler nodes, a request's previous node, and two flags from
 * product_detail.conf. Another node's folder path is fetched with an ADMP_GET_NODE_HOME_PATH
 * cluster message and cached in static fields. Each URL and folder lookup returns null when
 * clustering is disabled.
 */
package com.adventnet.sym.adsm.common.server.admin.clustering;

import com.adventnet.sym.adsm.common.server.util.EnvUtil;
import com.adventnet.sym.adsm.common.server.util.ProductInfoUtil;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * ClusterUtil class is used to perform any clustering related operations
 */
public class ClusterUtil extends com.calvodex.ads.fw.clustering.ClusterUtil {

	/**
	 * Static caches shared by all callers. An empty string means no value has been fetched yet.
	 */
	private static String schedulerNode = "";
	private static String primaryNodeProductHome = "";
	private static String schedulerNodeProductHome = "";

	public static Boolean isMasterNode() {
		return isMasterNode(null);
	}

	public static String getMasterNodeName() {
		return getMasterNodeName(null);
	}

	/**
	 * The domain argument is ignored, so the primary node counts as master for every domain.
	 */
	public static Boolean isMasterNode(String domainDN) {
		return isPrimaryNode();
	}

	public static String getMasterNodeName(String domainDN) {
		return getPrimaryNodeName();
	}

	/**
	 * Get the url of the load balancer
	 */
	public static String getLoadBalancerUrl() {
		if (!ClusterUtil.isClusteringEnabled()) {
			return null;
		}

		return CommonUtil.getAccessUrlAsString();
	}

	public static String getPrimaryNodeBaseFolderPath() {
		if(!ClusterUtil.isClusteringEnabled()) {
			return null;
		}
		// Only a path fetched from another node is cached; when the current node is primary, the
		// local home is returned without caching. If sendMessage throws, the field stays empty,
		// the empty string is returned, and the next call tries again.
		if(ClusterUtil.primaryNodeProductHome==null || ClusterUtil.primaryNodeProductHome.equals("")){
			if(ClusterUtil.getPrimaryNodeName().equals(ClusterUtil.getCurrNodeName())){
				return EnvUtil.getCurrentServerProductHome();
			}
			try{
				primaryNodeProductHome = 
						(String) ClusterUtil.getClusterInstance().sendMessage(ClusterUtil.getPrimaryNodeName(),
								ADMPClusterConstants.ClusterOperations.ADMP_GET_NODE_HOME_PATH, new JSONObject());
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return ClusterUtil.primaryNodeProductHome;
	}

	public static String getSchedulerNodeBaseFolderPath() {
		if(!ClusterUtil.isClusteringEnabled()) {
			return null;
		}
		// The path is refetched whenever the running scheduler node differs from the cached name,
		// so a scheduler moving to another node triggers a new fetch.
		if(ClusterUtil.schedulerNode==null||!(ClusterUtil.schedulerNode.equals(ClusterUtil.getSchedulerRunningNode()))){
			ClusterUtil.setSchedulerNodeBaseFolderPath();
		}
		return ClusterUtil.schedulerNodeProductHome;
	}
	private static void setSchedulerNodeBaseFolderPath() {
		try{
			ClusterUtil.schedulerNode = ClusterUtil.getSchedulerRunningNode();
			if(ClusterUtil.schedulerNode.equals(ClusterUtil.getCurrNodeName())){
				ClusterUtil.schedulerNodeProductHome = EnvUtil.getCurrentServerProductHome();
			}else{
				ClusterUtil.schedulerNodeProductHome = 
						(String) ClusterUtil.getClusterInstance().sendMessage(ClusterUtil.getSchedulerNode(),
								ADMPClusterConstants.ClusterOperations.ADMP_GET_NODE_HOME_PATH, new JSONObject());
			}
		}catch(Exception ex){
			// On failure the cached node name is cleared so the next call refetches, and this call
			// returns null.
			ex.printStackTrace();
			ClusterUtil.schedulerNode = "";
			ClusterUtil.schedulerNodeProductHome = null;
		}
	}
	
	public static String getPrevRequestNodeName(HttpServletRequest request) {
		// A missing or non-numeric port header makes parseInt throw NumberFormatException, so the
		// port falls back to 0. The host value is passed on as read, even when it is null.
		String nodeHost = request.getHeader("LB_prevNode_Host");
		int nodePort = 0;
		try {
			nodePort = Integer.parseInt(request.getHeader("LB_prevNode_Port"));
		}catch(NumberFormatException e) {
			nodePort = 0;
		}
		return ClusterHandler.getNodeName(nodeHost, nodePort);
	}
	public static boolean isLBConfigured() {
		Properties prop = ProductInfoUtil.getPropertiesForConfFile("product_detail.conf");
		String isLBEnabled = ProductInfoUtil.getValueForKey(prop, "IS_CLUSTER_ENABLED");
		// The match ignores case, and a null or any other value gives false.
		if ((isLBEnabled != null) && "true".equalsIgnoreCase(isLBEnabled)) {
			return true;
		}
		return false;
	}
	
	public static boolean isLBPrimaryNode() {
		Properties prop = ProductInfoUtil.getPropertiesForConfFile("product_detail.conf");
		// Unlike isLBConfigured, this match is case-sensitive, so a value of "TRUE" gives false.
		return "true".equals(ProductInfoUtil.getValueForKey(prop, "IS_CLUSTER_PRIMARY"));
	}
}
