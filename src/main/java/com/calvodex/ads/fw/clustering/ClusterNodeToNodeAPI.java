/*
 * Handles the node-to-node request that starts clustering on a secondary node. It turns the
 * request into JSON and checks the credentials it carries. If access mode is off, it returns the
 * result of ClusterConfigurationUtil.startClusterInSecondary; if it is on, it returns an error
 * message instead.
 */
package com.calvodex.ads.fw.clustering;

import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ClusterNodeToNodeAPI {
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Created eagerly, so getInstance always returns this one object.
	 */
	private static ClusterNodeToNodeAPI nodeToNodeAPI = new ClusterNodeToNodeAPI();
	
	private ClusterNodeToNodeAPI() {
		
	}

	public static synchronized ClusterNodeToNodeAPI getInstance() {
		return nodeToNodeAPI;
	}
	
	public void startClusterInSecondary(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject reqJSON = JSONUtil.convertRequestToJSON(request);
			// On failure, checkAuthentication writes the auth error response and throws. The catch
			// below then logs it and skips starting the cluster.
			checkAuthentication(request, response, reqJSON);
			if (!ClusterUtil.isAccessModeEnabled()) {
				CommonUtil.setResponseJSON(response,
						ClusterConfigurationUtil.startClusterInSecondary(reqJSON));
			} else {
				JSONObject errorResponse = new JSONObject();
				errorResponse.put("Error", I18N.getInstance().getBundle().getString("ads.cluster.client.access_mode_configured"));
				CommonUtil.setResponseJSON(response, errorResponse);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
	}
	
	private void checkAuthentication(HttpServletRequest request, HttpServletResponse response, JSONObject data) throws Exception {
		JSONObject jsonResp = new JSONObject();
		String username = data.optString("USERNAME");
		String password = data.optString("PASSWORD");
		// Missing credentials become empty strings, but a missing domain name is passed on as
		// null.
		String domainName = data.optString("DOMAINNAME", null);
		JSONObject authStatus = ClusterUtil.authenticate(username, password, domainName);
		if (!"success".equals(authStatus.optString("STATUS"))) {
			jsonResp.put("Error", I18N.getInstance().getBundle().getString("ads.cluster.error.auth_error"));
			jsonResp.put("AUTH_STATUS", "failure");
			CommonUtil.setResponseJSON(response, jsonResp.toString());
			throw new Exception(I18N.getInstance().getBundle().getString("ads.cluster.error.auth_error"));
		}
	}
}
