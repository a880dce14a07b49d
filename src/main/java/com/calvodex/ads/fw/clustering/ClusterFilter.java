package com.calvodex.ads.fw.clustering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.iprestriction.IPRestrictionFilter;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClusterFilter {
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	private static volatile JSONObject apiMapping = new JSONObject();
	
	public boolean doAction(HttpServletRequest request, HttpServletResponse response, JSONObject filterParams)
	{
		Boolean FILTER_PASSED = true;
		Boolean FILTER_FAILED = false;
		
		checkAndPromoteServingInHA(request);
		String reqURI = request.getRequestURI().replace("//", "/");
		if(isNodeAccessRestricted(request) || isStandbyAccessRestricted(request)){
			
			//Node or standby access is restricted: forward to the restriction page unless the URL is excluded
			if(redirectToRestrictionPage(request, response, filterParams)){
				return FILTER_FAILED;
			}
			return FILTER_PASSED;
		}else{
			
			//If API is restricted for secondary nodes, an error response has already been written
			if(!ClusterUtil.isPrimaryNode(true) && isPrimaryNodeAPI(request,response)) {
				return FILTER_FAILED;
			}
			if((!ClusterUtil.isPrimaryNode(true) || (ClusterUtil.isRequestFromLoadBalancer(request) &&
					reqURI.matches("/servlet/UpdateProductDetails.*"))) && ClusterUtil.isPrimaryNodeAPI(reqURI)){
				//Redirecting to primary node.
				Map<String, Object> dbSyncNodeDetails = ClusterUtil.getPrimaryNodeDetails(true, false);
				StringBuilder redirectURL = new StringBuilder();
				redirectURL.append(request.getScheme());
				redirectURL.append("://");
				redirectURL.append(dbSyncNodeDetails.get("NODE_IP"));
				redirectURL.append(":");
				redirectURL.append(dbSyncNodeDetails.get("NODE_PORT"));
				redirectURL.append(request.getRequestURI());
				redirectURL.append("?");
				String queryString = request.getQueryString();
				if(queryString != null){
					redirectURL.append(queryString);
				}
				response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
				response.setHeader("Location", redirectURL.toString());
				return FILTER_FAILED;
			}
		}
		
		return FILTER_PASSED;
	}
	
	
	private static boolean redirectToRestrictionPage(HttpServletRequest request, HttpServletResponse response, JSONObject filterParams){
		Boolean REQUEST_REDIRECTED = true;
		try {
			String requestURI = request.getRequestURI().replace(request.getContextPath(), "").replace("//", "/");
			String redirectURL = filterParams.optString("CLUSTER_NODE_RESTRICTION_REDIRECT_URL", "");
			String excludeURL = filterParams.optString("CLUSTER_NODE_RESTRICTION_EXCLUDE_URL_PATTERN", "");
			excludeURL = filterParams.has("CLUSTER_NODE_RESTRICTION_REDIRECT_URL") ? excludeURL + "|" + filterParams.get("CLUSTER_NODE_RESTRICTION_REDIRECT_URL"): excludeURL;
			
			if(Pattern.matches(excludeURL, requestURI)){
				return !REQUEST_REDIRECTED;
			}
			
			request.getRequestDispatcher(redirectURL).forward(request, response);
			return REQUEST_REDIRECTED;
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception in redirectToRestrictionPage", e);
		}
		return !REQUEST_REDIRECTED;
	}
	
	private static boolean isNodeAccessRestricted(HttpServletRequest request){
		Boolean ACCESS_DENIED = true;
		Boolean ACCESS_ALLOWED = false;
		try {
			//If secondary access toggle is false no need to check other things
			if(!ClusterHandler.getClusterParam("RESTRICT_SECODARY_NODE_URL", false)){
				return ACCESS_ALLOWED;
			}
			if(ClusterUtil.isPrimaryNode(true) || ClusterUtil.isRequestFromLoadBalancer(request)){
				return ACCESS_ALLOWED;
			}
			//If request is from local machine allow that without any further checks
			InetAddress reqAddr = InetAddress.getByName(request.getRemoteAddr());
			if(IPRestrictionFilter.isLocalMachineAddress(reqAddr)){
				return ACCESS_ALLOWED;
			}
			return ACCESS_DENIED;
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception in isNodeAccessRestricted", e);
		}
		return ACCESS_ALLOWED;
	}
	
	
	private static boolean isStandbyAccessRestricted(HttpServletRequest request){
		try {
			//If standby access toggle is false no need to check other things
			if(!ClusterHandler.getClusterParam("RESTRICT_STANDBY_ACCESS", false)){
				return false;
			}
			//If request is from local machine allow that without any further checks
			InetAddress reqAddr = InetAddress.getByName(request.getRemoteAddr());
			if(IPRestrictionFilter.isLocalMachineAddress(reqAddr) || !ClusterUtil.getClusteringType().equals("FAILOVER")){
				return false;
			}
			if(ClusterUtil.isServingNode()){
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in isStandbyAccessRestricted()", e);
		}
		return false;
	}
	
	private static void checkAndPromoteServingInHA(HttpServletRequest request){
		try {
			//check and promote if required.
			boolean isServingNode = ClusterHandler.IsServingReverseProxyNode();
			//An empty gateway header matches the unset balancer value in failover mode, so it does not count.
			if (!isServingNode && request.getHeader("accessGateway") != null && !request.getHeader("accessGateway").isEmpty() && ClusterUtil.isRequestFromLoadBalancer(request) && ClusterUtil.getClusteringType().equals("FAILOVER") 
					&& ClusterUtil.isStandAloneReverseProxyEnabled()) {
				Map<String, Object> currentNodeDetails = ClusterUtil.getCurrentNodeDetails();
				Map<String, Object> activeNodeDetails  = ClusterUtil.getServingNodeDetails();
				
				ClusterHandler.updateRowsWithBooleanValue("ADSClusterFosDetails", "IS_SERVING", false, (String)activeNodeDetails.get("NODE_NAME"));
				ClusterHandler.updateRowsWithBooleanValue("ADSClusterFosDetails", "IS_SERVING", true, (String)currentNodeDetails.get("NODE_NAME"));
				ClusterSchedulerUtil.configureActiveSchedulerNode((String) currentNodeDetails.get("NODE_NAME"), ClusterHandler.getSchedulerNodeName());
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in checkAndPromoteServingInHA()", e);
		}
	}

	public boolean isPrimaryNodeAPI(HttpServletRequest request, HttpServletResponse response) {
		try{
			boolean isAPIRestrictionEnabled = Boolean.parseBoolean(ClusterHandler.getClusterParam("RESTRICT_APIS_FOR_SECONDARY_NODE", "false"));
			//If Restrict APIs for Secondary Node Toggle is 'false' no need to check other things
			if(!isAPIRestrictionEnabled){
				return false;
			}

			initRestrictedAPIMapping();
			//Request path without the context path
			String requestURI = request.getRequestURI().replaceFirst(request.getContextPath(), "").replaceAll("//", "/");
			boolean isRestrictedAPI = false;

			//Check if the url is present in APIs List(Restricted APIs List)
			if (apiMapping.has(requestURI)) {
				JSONArray mappingArray = new JSONArray();
				Object mappingData = apiMapping.get(requestURI);
				if(mappingData instanceof JSONObject) {
					mappingArray.put(mappingData);
				} else if(mappingData instanceof JSONArray) {
					mappingArray = (JSONArray) mappingData;
				}
				//Iterating through mtCall parameter names and values to check if the request matches a restricted API
				for(int i=0; i<mappingArray.length(); i++) {
					JSONObject apiInfo		= mappingArray.getJSONObject(i);
					String mTCallValue 	= apiInfo.optString("MTCALL_VALUE");
					String mTCallName 	= apiInfo.optString("MTCALL_NAME");
					//If both mTCall value and name are present then check if the request parameter matches the mapping
					if(!mTCallValue.isEmpty() && !mTCallName.isEmpty()) {
						if(request.getParameter(mTCallName) != null && request.getParameter(mTCallName).equals(mTCallValue)) {
							isRestrictedAPI = true;
							break;
						}
					} else if(mappingArray.length() == 1){ // APIs without mtCall values are restricted by URL alone
						isRestrictedAPI = true;
					}
				}

				if(isRestrictedAPI) {
					JSONObject responseObj=new JSONObject();
					responseObj.put("eSTATUS","ads.cluster.status.api_restrict_secondary");
					CommonUtil.setResponseJSON(response, responseObj);
				}

				return isRestrictedAPI;
			}
		}catch (Exception e){
			logger.log(Level.SEVERE, "Exception in isPrimaryNodeAPI", e);
		}
		return false;
	}

	private void initRestrictedAPIMapping() throws Exception{
		synchronized(ClusterFilter.class) {
		if(apiMapping.isEmpty()) {
			JSONObject mapping = new JSONObject();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSClusterPrimaryNodeAPIs"));
			selectQuery.addJoin(new Join("ADSClusterPrimaryNodeAPIs","ADSProductAPIs",new String[]{"API_ID"},new String[]{"API_ID"}, 1));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject=CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> it = dataObject.getRows("ADSProductAPIs");

			while (it.hasNext()) {
				Row row = it.next();
				String urlPath 	 = (String) row.get("API_URL");
				String methodName 	= 	(String)row.get("MTCALL_VALUE");
				String mTCallName 	= (String)row.get("MTCALL_NAME");
				JSONObject mappingInfo = new JSONObject();
				if(mTCallName != null && !mTCallName.isEmpty()) {
					mappingInfo.put("MTCALL_VALUE", methodName);
					mappingInfo.put("MTCALL_NAME", mTCallName);
				}

				mapping.accumulate(urlPath, mappingInfo);

			}
			apiMapping = mapping;
		}
		}
	}

}
