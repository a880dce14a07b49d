/*
 * Servlet-facing entry points for cluster administration. Each method reads the request, hands it
 * to ClusterHandler and writes the JSON result as the response. Any exception is logged, and then
 * no response body is written.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ClusterAPI {
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Created eagerly at class load; the synchronized getter only returns this instance.
	 */
	private static ClusterAPI clusterAPI = new ClusterAPI();
	
	public static synchronized ClusterAPI getInstance() {
		return clusterAPI;
	}

	public void getDetails(HttpServletRequest request, HttpServletResponse response) {	
	 	try {
	 		String balancer =  request.getHeader("balancer");
			JSONObject clusterDetails = ClusterHandler.getClusterDetails();
			// IS_BALANCER is true whenever a balancer header is present, whatever its value.
			clusterDetails.put("IS_BALANCER", (balancer != null));
			CommonUtil.setResponseJSON(response, clusterDetails.toString());
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in ClusterAPI.getDetails", e);
		}
	}

	public void createCluster(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject reqJSON = JSONUtil.convertRequestToJSON(request);
			// The context path lets ClusterHandler build each secondary's REST URL under the same
			// context.
			reqJSON.put("CONTEXT", request.getContextPath());
			CommonUtil.setResponseJSON(response, ClusterHandler.createCluster(reqJSON));
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in ClusterAPI.createCluster", e);
		}
	}

	public void modifyCluster(HttpServletRequest request, HttpServletResponse response){
		try{
			JSONObject reqJSON = JSONUtil.convertRequestToJSON(request);
			// putOpt skips a null, so the key is set only when the header was sent; modifyCluster
			// then refuses the change.
			reqJSON.putOpt("balancer",request.getHeader("balancer"));
			reqJSON.put("CONTEXT",request.getContextPath());
			CommonUtil.setResponseJSON(response, ClusterHandler.modifyCluster(reqJSON));

		}catch (Exception e){
			logger.log(Level.INFO , "", e);
		}
	}
	public void updateSchedulerNode(HttpServletRequest request, HttpServletResponse response){
		try{
			JSONObject reqJSON = JSONUtil.convertRequestToJSON(request);
			CommonUtil.setResponseJSON(response, ClusterHandler.updateSchedulerNode(reqJSON));
		}
		catch (Exception e){
			logger.log(Level.INFO,"", e);
		}
	}
	public void restartSchedulerNode(HttpServletRequest request, HttpServletResponse response){
		try{
			JSONObject reqJSON = JSONUtil.convertRequestToJSON(request);
			CommonUtil.setResponseJSON(response,ClusterHandler.restartSchedulerNode(reqJSON));
		}catch (Exception e){
			logger.log(Level.INFO,"",e);
		}
	}
}
