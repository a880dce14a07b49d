/*
 * Servlet entry points for cluster administration. Most handlers turn request parameters into
 * JSON, add the request's resource bundle and, for some, the context path, the accessGateway
 * header and a virtual-URL flag, then hand the work to ClusterConfigurationUtil or ClusterHandler
 * and write the result as JSON. The create, modify, promote and remove handlers record an audit
 * entry before responding. Every handler logs exceptions at INFO and swallows them, so a failure
 * leaves the response without a JSON body from these methods. The session attribute
 * SKIP_PRIMARY_PROMOTE_ALERT is written by skipPromotePrimaryModal and read by
 * getPromotePrimaryDetails.
 */
package com.calvodex.ads.fw.clustering;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.common.audit.CommonAuditInterface;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ClusterAPI {

	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Created when the class loads. getInstance always returns this same object, and the class
	 * holds no per-request state.
	 */
	private static ClusterAPI clusterAPI = new ClusterAPI();

	public synchronized static ClusterAPI getInstance() {

		return clusterAPI;
	}

	/**
	 * Returns either the details of an existing HA setup or the cluster details. IS_BALANCER is
	 * true only when the accessGateway header is present.
	 */
	public void getDetails(HttpServletRequest request, HttpServletResponse response) {

		try {
			JSONObject clusterDetails;
			String balancer = request.getHeader("accessGateway");
			boolean isHAModeAvailable = ClusterUtil.isDeploymentModeAvailable(ClusterConstants.FAILOVER);
			// All three must hold: the SHOW_EXISTING_HA_IN_LB param (false when unset), failover
			// mode being available, and HA being enabled.
			if (ClusterHandler.getClusterParam("SHOW_EXISTING_HA_IN_LB", Boolean.FALSE) && isHAModeAvailable && HAHandler.isHAEnabled()) { // No I18N_
				clusterDetails = ClusterHandler.getExistingHADetails(request);
			}
			else {
				clusterDetails = ClusterHandler.getClusterDetails();
				// When HA is on but the cluster view is shown, the client is told to block
				// configuration and is given the ha_enabled message key.
				if (HAHandler.isHAEnabled()) {
					clusterDetails.put("RESTRICT_CONFIGURATION", Boolean.TRUE);
					clusterDetails.put("RESTRICT_CONFIGURATION_MSG", "ads.cluster.client.status.failure.ha_enabled");
				}
			}
			clusterDetails.put("IS_BALANCER", (balancer != null));
			// IS_VIRTUAL_IP_URL is added only when true, so clients must treat an absent key as
			// false.
			if (ClusterUtil.isVirtualURL(request.getServerName())) {
				clusterDetails.put("IS_VIRTUAL_IP_URL", Boolean.TRUE);
			}
			CommonUtil.setResponseJSON(response, clusterDetails.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ClusterAPI.getDetails", e);
		}
	}

	public void createCluster(HttpServletRequest request, HttpServletResponse response) {

		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);

			JSONObject reqJSON = JSONUtil.convertRequestToJSON(request);
			reqJSON.put(ClusterConstants.RESOURCE_BUNDLE, rb);
			reqJSON.put("CONTEXT", request.getContextPath());
			// org.json removes a key when it is given a null value, so a missing header leaves no
			// accessGateway key, the same result as putOpt gives in the other handlers.
			reqJSON.put("accessGateway", request.getHeader("accessGateway"));
			JSONObject respJSON = ClusterConfigurationUtil.enableClustering(reqJSON);

			CommonAuditInterface auditClass = ADSObjectBuilder.getInstance().getAuditImpl();
			// The audit runs after enableClustering and before the response is written. An audit
			// exception therefore skips the response.
			auditClass.updateAuditDetails("CREATE_CLUSTER", request, respJSON); // No I18N_
			CommonUtil.setResponseJSON(response, respJSON);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ClusterAPI.createCluster", e);
		}
	}

	public void modifyCluster(HttpServletRequest request, HttpServletResponse response) {

		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			JSONObject reqJSON = JSONUtil.convertRequestToJSON(request);
			reqJSON.put(ClusterConstants.RESOURCE_BUNDLE, rb);
			reqJSON.putOpt("accessGateway", request.getHeader("accessGateway"));
			reqJSON.put("IS_VIRTUAL_URL", ClusterUtil.isVirtualURL(request.getServerName())); // No I18N_
			reqJSON.put("CONTEXT", request.getContextPath()); // No I18N_
			JSONObject respJSON = ClusterConfigurationUtil.modifyClustering(reqJSON);

			CommonAuditInterface auditClass = ADSObjectBuilder.getInstance().getAuditImpl();
			auditClass.updateAuditDetails("MODIFY_CLUSTER", request, respJSON); // No I18N_
			// CATEGORY is removed only after auditing, so the audit record sees it but the client
			// does not.
			respJSON.remove("CATEGORY");
			CommonUtil.setResponseJSON(response, respJSON);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ClusterAPI.modifyCluster", e);
		}
	}

	/**
	 * Unlike create and modify, this sends only the request parameters and the bundle, and it
	 * records no audit entry.
	 */
	public void updateSchedulerNode(HttpServletRequest request, HttpServletResponse response) {

		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			JSONObject reqJSON = JSONUtil.convertRequestToJSON(request);
			reqJSON.put(ClusterConstants.RESOURCE_BUNDLE, rb);

			CommonUtil.setResponseJSON(response, ClusterConfigurationUtil.updateSchedulerNode(reqJSON));
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ClusterAPI.updateSchedulerNode", e);
		}
	}

	public void forceRemoveReverseProxy(HttpServletRequest request, HttpServletResponse response) {

		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);

			logger.log(Level.INFO, "Due to Access Gateway server not reachable, force remove configuration invoked");
			// Passing true asks removeAccessMode for a forced removal, used when the gateway
			// cannot be reached.
			CommonUtil.setResponseJSON(response, ClusterConfigurationUtil.removeAccessMode(rb, true));
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ClusterAPI.forceRemoveReverseProxy", e);
		}
	}

	public void promoteAsPrimaryNode(HttpServletRequest request, HttpServletResponse response) {

		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);

			JSONObject reqJSON = JSONUtil.convertRequestToJSON(request);
			reqJSON.put(ClusterConstants.RESOURCE_BUNDLE, rb);
			JSONObject respJSON = ClusterConfigurationUtil.promoteAsPrimaryNode(reqJSON);

			CommonAuditInterface auditClass = ADSObjectBuilder.getInstance().getAuditImpl();
			auditClass.updateAuditDetails("PROMOTE_AS_PRIMARY", request, respJSON); // No I18N_
			CommonUtil.setResponseJSON(response, respJSON);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ClusterAPI.promoteAsPrimaryNode", e);
		}
	}

	public void skipPromotePrimaryModal(HttpServletRequest request, HttpServletResponse response) {

		try {
			JSONObject status = new JSONObject();
			// Uses the default bundle rather than the request's, so the success text may not match
			// the caller's locale.
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			HttpSession session = request.getSession();
			// Stored per session. getPromotePrimaryDetails reads it back to stop showing the
			// promote-primary alert for this session.
			session.setAttribute("SKIP_PRIMARY_PROMOTE_ALERT", true);

			status.put("sSTATUS", rb.getString("ads.common.text.success"));
			CommonUtil.setResponseJSON(response, status.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ClusterAPI.skipPromotePrimaryModal", e);
		}
	}

	public void getReverseProxyAuthToken(HttpServletRequest request, HttpServletResponse response) {

		try {
			JSONObject clusterDetails = ClusterUtil.getReverseProxyAuthToken();
			CommonUtil.setResponseJSON(response, clusterDetails.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ClusterAPI.getReverseProxyAuthToken", e);
		}
	}

	public void removeClusteringWithConfiguration(HttpServletRequest request, HttpServletResponse response) {

		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			JSONObject clusterDetails;

			if (!HAHandler.isHAEnabled()) { // No I18N_
				// Without HA, the removal is told whether the request came through the gateway and
				// whether it used a virtual URL. With HA, the existing HA configuration is removed
				// instead, and both paths are audited.
				clusterDetails = ClusterConfigurationUtil.removeClusteringWithConfiguration(rb, request.getHeader("accessGateway") != null, ClusterUtil.isVirtualURL(request.getServerName()));
			}
			else {
				clusterDetails = ClusterHandler.removeExistingHAConfiguration(request, rb);
			}

			CommonAuditInterface auditClass = ADSObjectBuilder.getInstance().getAuditImpl();
			auditClass.updateAuditDetails("REMOVE_CLUSTER_WITH_CONFIG", request, clusterDetails); // No I18N_
			CommonUtil.setResponseJSON(response, clusterDetails.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ClusterAPI.removeClusteringWithConfiguration", e);
		}
	}

	public void getPromotePrimaryDetails(HttpServletRequest request, HttpServletResponse response) {

		try {
			JSONObject responseJson = new JSONObject();
			HttpSession session;
			// IS_ADMIN is always sent. The other three flags are all false when clustering is off.
			responseJson.put("IS_ADMIN", UserHandler.isAdmin()); // No I18N_
			if (ClusterUtil.isClusteringEnabled()) {
				responseJson.put("IS_CLUSTERING_ENABLED", true); // No I18N_
				session = request.getSession();
				// With the bundled DB the alert is always skipped. Otherwise the session flag is
				// used, and it defaults to false when unset.
				if (RelationalAPI.getInstance().getDBAdapter().isBundledDB()) {
					responseJson.put("SKIP_PRIMARY_PROMOTE_ALERT", true);
				}
				else if (session.getAttribute("SKIP_PRIMARY_PROMOTE_ALERT") == null) {
					responseJson.put("SKIP_PRIMARY_PROMOTE_ALERT", false); // No I18N_
				}
				else {
					responseJson.put("SKIP_PRIMARY_PROMOTE_ALERT", session.getAttribute("SKIP_PRIMARY_PROMOTE_ALERT")); // No I18N_
				}

				// True only on a non-primary node whose primary's STATUS equals "INACTIVE". A
				// missing STATUS throws, which is caught below, so no response is written.
				responseJson.put("IS_PRIMARY_DOWN", (!ClusterUtil.isPrimaryNode() && ClusterUtil.getPrimaryNodeDetails().get("STATUS").equals("INACTIVE"))); // No I18N_
			}
			else {
				responseJson.put("IS_CLUSTERING_ENABLED", false); // No I18N_
				responseJson.put("SKIP_PRIMARY_PROMOTE_ALERT", false); // No I18N_
				responseJson.put("IS_PRIMARY_DOWN", false); // No I18N_
			}
			CommonUtil.setResponseJSON(response, responseJson.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ClusterAPI.getPromotePrimaryDetails", e);
		}
	}

	public void modifyDeploymentMode(HttpServletRequest request, HttpServletResponse response) {

		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			JSONObject reqJSON = JSONUtil.convertRequestToJSON(request);
			reqJSON.put(ClusterConstants.RESOURCE_BUNDLE, rb);
			reqJSON.putOpt("accessGateway", request.getHeader("accessGateway"));
			reqJSON.put("IS_VIRTUAL_URL", ClusterUtil.isVirtualURL(request.getServerName())); // No I18N_
			reqJSON.put("CONTEXT", request.getContextPath()); // No I18N_
			// Differs from modifyCluster only by also passing the server's local address; it
			// records no audit entry.
			reqJSON.put("REQUEST_LOCAL_ADDRESS", request.getLocalAddr()); // No I18N_

			CommonUtil.setResponseJSON(response, ClusterHandler.modifyDeploymentMode(reqJSON));
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ClusterAPI.modifyDeploymentMode", e);
		}
	}
}
