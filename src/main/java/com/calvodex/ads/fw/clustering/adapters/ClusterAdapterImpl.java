/*
 * Implements both cluster adapter interfaces by passing calls to the cluster utilities, handlers
 * and the JGroups channel singleton. Most members forward straight to ClusterUtil, ClusterHandler,
 * ClusterWideChangeHandler, ClusterFileTamperUtil or ReverseProxyHandler. The rest build a HashMap
 * message whose "OPERATION" entry names the remote action, send it through JGroupsClustering, and
 * read each reply by deserializing the returned Message buffer and taking its "RESPONSE_DATA"
 * entry. The file-sync methods read certificate or patch files into byte arrays keyed by a
 * relative path and ship them in one message or one file at a time. The class holds no state
 * besides its logger, so each result depends only on the cluster's current configuration and
 * membership.
 */
package com.calvodex.ads.fw.clustering.adapters;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.clustering.ClusterFilter;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.clustering.ClusterWideChangeHandler;
import com.calvodex.ads.fw.clustering.LoadBalancerSyncAction;
import com.calvodex.ads.fw.clustering.adapters.ClusteringDependencyConstants.ADSCLUSTERNODEVSPATCHUPDATEAUDIT;
import com.calvodex.ads.fw.clustering.dependency.ClusterFileTamperUtil;
import com.calvodex.ads.fw.clustering.impl.SerializationUtil;
import com.calvodex.ads.fw.clustering.jgroups.JGroupsClustering;
import com.calvodex.ads.fw.clustering.reverseproxy.config.ReverseProxyHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLConstants;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.MDMConstants;
import com.calvodex.ads.fw.onpremise.adapter.ClusterAdapter;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.sso.cookie.Ticket;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One stateless object satisfies both adapter interfaces, so callers of either form see the same
 * answers from the same cluster utilities.
 */
public class ClusterAdapterImpl implements ClusterAdapter, com.calvodex.ads.fw.common.adapter.ClusterAdapter {

	/**
	 * Looked up by name, so it is the same logger that isRequestFromClusteredOrProxyNode fetches
	 * again inline.
	 */
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    

    @Override
    public boolean backupDBInCluster(JSONObject configuration) {
        // Returns false only when this node runs the scheduler, leaving the caller to back up
        // locally. Otherwise it hands the request to the scheduler node and returns true. A send
        // failure is only logged, and the method still returns true.
        try {
            if(ClusterUtil.isSchedulerRunningNode()){
            	return false;
            }
            else{
	        	HashMap data = new HashMap();
	            data.put("OPERATION","BACKUP_DB_NOW");
	            data.put("PARAMS",configuration);
	            JGroupsClustering.getInstance().sendMessage(data, ClusterUtil.getSchedulerRunningNode());
            }
        } catch (Exception e) {
        	LOGGER.log(Level.INFO, "Already backup DB process is running");
        }
        return true;
    }
    
    @Override
    public void sendEventToDBSyncNode(JSONObject eventObject, long eventTime){
        ClusterWideChangeHandler.sendEventToDBSyncNode(eventObject, eventTime);
    }
    
    @Override
    public boolean isRequestFromClusteredOrProxyNode(HttpServletRequest request){
        try{
            if (ClusterUtil.isStandAloneReverseProxyEnabled() && ClusterUtil.isAnyProxyServerNode(request)) {
                return true;
            } else if (ClusterUtil.isClusteringEnabled()) {
                if (ClusterUtil.isAnyLoadBalancingNode(request)) {
                    return true;
                }
            }
            return false;
        }
        catch(Exception e){
            Logger.getLogger("ADSLogger").log(Level.INFO, "Exception occurred in isRequestFromClusteredOrProxyNode ",e);
        }
        return false;
    }
    
    @Override
    public String getRemoteAddr(HttpServletRequest request){
        return ClusterUtil.getRemoteAddr(request);
    }
    
    @Override
    public void reInitLogForwarderInCluster() {
        if (ClusterUtil.isClusteringActive()) {
            ClusterUtil.reInitLogForwarderInCluster();
        }
    }
    
    @Override
    public String generateKey(String key) {
    	// Suffixes the current node's name, so the key "abc" on node "nodeB" becomes "abc_nodeB".
    	// verifyKeyInOtherClusterNode later recovers the node name from the second "_"-separated
    	// token.
    	key = key +"_"+ClusterUtil.getCurrNodeName();
    	return key;
    }
    
    @Override
    public Ticket getTicketFromCluster(String ticket) {
    	// Stays null unless some member returns a ticket. A failed send or a failed reply also
    	// leaves it null.
    	Ticket tkt = null;
		try {
			HashMap data = ClusterUtil.constructData("GET_SSO_TICKET");
			
	        data.put("TICKET_ID", ticket);
	        // Sends with no explicit target list and a timeout of 10000, then walks every reply
	        // collected.
	        RspList<Object> rsps = JGroupsClustering.getInstance().sendMessage(data, (List)null, 10000L);
	        Iterator<Rsp<Object>> resultIter = rsps.iterator();
	        while (resultIter.hasNext()) {
				Rsp<Object> response = resultIter.next();
				// Replies that carry an exception are skipped. The first reply with a non-null
				// ticket ends the loop, so later replies are never read.
				if(!response.hasException()) {
					org.jgroups.Message retMsg = (org.jgroups.Message)response.getValue();
					// The reply value is a Message whose buffer deserializes to the responder's
					// result map.
					Map<String, Object> result = SerializationUtil.deserailize(retMsg.getBuffer());
					tkt = (Ticket) result.get("RESPONSE_DATA");
					if(tkt != null) {
						break;
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Error in getTicketFromCluster",e);
		}
		return tkt;
    }
    
    @Override
    public JSONObject getLoadBalancingMETrackAudit() {
    	return ClusterUtil.getMETrackAudit();
    }

    @Override
    public boolean isClusteringActive() {
        return ClusterUtil.isClusteringActive();
    }

    @Override
    public void castIPRestrictionConfig(long lastUpdateTimestamp) throws Exception {
        ClusterWideChangeHandler.castIPRestrictionConfig(lastUpdateTimestamp);
    }

    @Override
    public String verifyKeyInOtherClusterNode(String handShakeKey) {
        // The default result is returned whenever the lookup or the send throws.
        String message = "FAILED";
        try {
            // Takes the token after the first underscore: "abc_nodeB" gives "nodeB". A key with no
            // underscore throws here, and the method returns "FAILED".
            String nodeName = handShakeKey.split("_")[1];
            HashMap data = ClusterUtil.constructData("VERIFY_HS_KEY");
            data.put("HS_KEY", handShakeKey);
            // Sends point-to-point to the address of that node only, with a timeout of 5000. The
            // reply's RESPONSE_DATA is taken to be a String.
            Message msg = JGroupsClustering.getInstance().sendMessage(data, JGroupsClustering.getInstance().getAddress(nodeName), 5000L);
            message = (String) SerializationUtil.deserailize(msg.getBuffer()).get("RESPONSE_DATA");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return message;
    }

    @Override
    public void updateIsAnyProductIntegratedInCluster() throws Exception{
        if (ClusterUtil.isClusteringActive()) {
            ClusterWideChangeHandler.updateIsAnyProductIntegratedInCluster();
        }
    }

    @Override
    public void resetProductCentralizedSettingsInCluster() throws Exception {
        if (ClusterUtil.isClusteringActive()) {
            ClusterWideChangeHandler.resetProductCentralizedSettingsInCluster();
        }
    }

    @Override
    public void resetProductFeatures() throws Exception {
        if (ClusterUtil.isClusteringActive()) {
            ClusterWideChangeHandler.resetProductFeatures();
        }
    }

    @Override
    public boolean isClusteringEnabled() {
        return ClusterUtil.isClusteringEnabled();
    }

    @Override
    public boolean isAccessModeEnabled() {
        return ClusterUtil.isAccessModeEnabled();
    }

    @Override
    public void updateCertsInCluster(List<Address> addresses) {
    	HashMap<String, Object> data = null;
		FileInputStream fis = null;
		try {
			HashMap<String, byte[]> files = new HashMap<>();
	    	File certDir = new File(MDMConstants.MDM_CERTS_DIR);
			File[] certs = certDir.listFiles();
			for (int i = 0; i < certs.length; i++) {
				// Subdirectories are skipped. Each plain file is read in one call, sized by
				// available().
				if(!certs[i].isDirectory()) {
					fis = new FileInputStream(certs[i]);
					byte[] bytes = new byte[fis.available()];
					int len = fis.read(bytes);
					CommonUtil.closeSilently(fis);
					// Files that read zero bytes are left out of the map.
					if(len>0) {
						// replaceFirst takes a regex, so ".." drops the first two characters of
						// the relative path, whatever they are. The file name is then appended.
						files.put(MDMConstants.MDM_CERTS_DIR_REL_PATH.replaceFirst("..", "")+certs[i].getName(), bytes);
					}
				}
			}
			data = new HashMap<>();
			data.put("OPERATION", "UPDATE_FILES");
			data.put("FILES", files);
			JGroupsClustering.getInstance().sendMessage(data, addresses, -1l);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Error in updateCertsInCluster", e.getMessage());
		} finally {
			CommonUtil.closeSilently(fis);
		}
    }

    @Override
    public Map<String,Object> getCurrentNodeDetails() {
        return ClusterUtil.getCurrentNodeDetails();
    }

    @Override
    public String getCurrNodeName() {
        return ClusterUtil.getCurrNodeName();
    }

    @Override
    public String getCurrNodeDisplayName() {
        return ClusterUtil.getCurrNodeDisplayName();
    }

    @Override
    public boolean isFileUpdateAllowed() {
        return ClusterUtil.isFileUpdateAllowed();
    }
    
    @Override
    public boolean doClusterFilterAction(HttpServletRequest request, HttpServletResponse response, JSONObject filterParams){
        return new ClusterFilter().doAction(request, response, filterParams);
    }
    
    @Override
    public boolean isReverseProxyEnabled() {
        try {
            return ClusterUtil.getAccessMode() != null && ClusterUtil.getAccessMode().equals("REVERSE_PROXY");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "", e.getMessage());
        }
        return false;
    }

    @Override
    public String getReverseProxyServerIP() {
        String serverIPs = null;
        try {
            JSONArray reverseProxyDetails = ClusterHandler.getReverseProxyDetails(null);
            if (reverseProxyDetails != null && !reverseProxyDetails.isEmpty()) {
                StringBuilder proxyIPs = new StringBuilder();
                for (int i = 0; i < reverseProxyDetails.length(); i++) {
                    String serverIP = reverseProxyDetails.getJSONObject(i).getString("PROXY_SERVER_IP");
                    proxyIPs.append(serverIP);
                    // The comma is written only between entries, so there is no trailing
                    // separator.
                    if (i < reverseProxyDetails.length() - 1) {
                        proxyIPs.append(",");
                    }
                }
                serverIPs = proxyIPs.toString();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "", e.getMessage());
        }
        return serverIPs;
    }

    @Override
    public String getPrimaryNodeName() {
        return ClusterUtil.getPrimaryNodeName();
    }
    
    @Override
    public boolean isValidAccessURL(HttpServletRequest request){
    	// Starts as true, so a REVERSE_PROXY cluster and any error before assignment both count as
    	// valid.
    	boolean isValidAccessURL = true;
    	try {
    		 // For LOAD_BALANCING the request must come through the load balancer. For any other
    		 // type except REVERSE_PROXY, the request's host name must equal the configured
    		 // SERVER_NAME, ignoring case.
    		 if (ClusterUtil.getClusteringType().equalsIgnoreCase("LOAD_BALANCING")) {
    			 isValidAccessURL = ClusterUtil.isRequestFromLoadBalancer(request);
             }else if (!ClusterUtil.getClusteringType().equalsIgnoreCase("REVERSE_PROXY")) {
            	 String hostName = request.getServerName();
                 JSONObject clusterAccessURL = CommonUtil.getAccessUrlAsJSON();
                 isValidAccessURL = hostName.equalsIgnoreCase(clusterAccessURL.optString("SERVER_NAME"));
             }
    	} catch (Exception e) {
    		LOGGER.log(Level.SEVERE, "", e.getMessage());
		}
    	return isValidAccessURL;
    }

	@Override
	public Map<String, Object> sendMessage(ArrayList<String> nodeNameList, String operation, Object data) throws Exception {
		return JGroupsClustering.getInstance().sendMessage(nodeNameList, operation, data);
	}

	@Override
	public Object sendMessage(String nodeName, String operation, Object data) throws Exception {
		return JGroupsClustering.getInstance().sendMessage(nodeName, operation, data);
	}

	@Override
	public boolean isNodeActive(String nodeName) {
		return ClusterUtil.isNodeActive(nodeName);
	}

	@Override
	public boolean isPrimaryNode() {
		return ClusterUtil.isPrimaryNode();
	}

	@Override
	public boolean isFailoverClusteringType() {
		// The clustering type is read only when clustering is enabled.
		return ClusterUtil.isClusteringEnabled() && ClusterUtil.getClusteringType().equals("FAILOVER");
	}

	@Override
	public String getClusteringTypeDisplayName() {
		String clusteringType = ClusterUtil.getClusteringType();
		// Maps the two known types to readable labels. Any other value is returned unchanged.
		return clusteringType.equals("FAILOVER") ? "Failover" : clusteringType.equals("LOAD_BALANCING") ? "Load Balancing" : clusteringType;
	}

	@Override
	public boolean isReverseProxyAccessMode() {
		return ClusterUtil.getAccessMode() != null && ClusterUtil.getAccessMode().equals("REVERSE_PROXY");
	}

	@Override
	public boolean isProxyServer(HttpServletRequest request) {
		// The presence of the accessGateway header alone is enough, whatever its value. Otherwise
		// the server name must be one of the virtual URLs.
		return request.getHeader("accessGateway") != null || ClusterUtil.isVirtualURL(request.getServerName());
	}
	
	@Override
	public boolean isRequestFromLoadBalancer(HttpServletRequest request) {
		return ClusterUtil.isRequestFromLoadBalancer(request);
	}
	
	@Override
	public JSONObject checkPortInNodes(int port) {
		return ClusterWideChangeHandler.checkPortInNodes(port);
	}

    @SuppressWarnings("unchecked")
    @Override
    public JSONObject updateConnectionSettingsInNodes(JSONObject reqJSON) {
        // Ends with exactly one key: eSTATUS holding an error text, or sSTATUS "Success".
        JSONObject status = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("OPERATION", "UPDATE_CONN_SETTINGS");
            data.put("REQUEST", reqJSON);

            // Runs before the node details are read, so the STATUS values checked below come after
            // this refresh.
            ClusterHandler.checkAndUpdateNodeStatus();
            List<String> nodeDisplayNames = new ArrayList<>();
            List<Map<String, Object>> allNodes = ClusterUtil.getAllNodeDetails();
            for (Map<String, Object> allNode : allNodes) {
                // Nodes already INACTIVE are counted as failed up front, before any message is
                // sent.
                if (allNode.get("STATUS").equals("INACTIVE")) {
                    nodeDisplayNames.add((String) allNode.get("NODE_DISPLAY_NAME"));
                }
            }

            // The update goes to every node except this one. The call waits for their replies.
            RspList<Object> responses = ClusterUtil.getClusterInstance().sendMessage(data, ClusterUtil.getAllNodeNamesExceptCurrentNode());
            Map<String, String> allNodeNamesVSDisplayNames = ClusterUtil.getAllNodeNamesVSDisplayNames();
            for (Iterator iterator = responses.iterator(); iterator.hasNext();) {
                Rsp<Object> response = (Rsp<Object>) iterator.next();
                // The sender address's string form is the key into the name-to-display-name map.
                String nodeDisplayName = allNodeNamesVSDisplayNames.get(response.getSender().toString());
                if (!response.hasException()) {
                    Message msg = (Message) response.getValue();
                    Map<String, Object> message = (Map) SerializationUtil.deserailize(msg.getBuffer());
                    // A reply fails when it has no map or when RESPONSE_DATA is false. If
                    // RESPONSE_DATA is missing, unboxing it throws, and the outer catch records
                    // the exception text as eSTATUS.
                    if (message == null || !((Boolean) message.get("RESPONSE_DATA"))) {
                        nodeDisplayNames.add(nodeDisplayName);
                    }
                } else {
                    nodeDisplayNames.add(nodeDisplayName);
                }
            }

            StringJoiner failedNodes = new StringJoiner(", ");
            if (!nodeDisplayNames.isEmpty()) {
                for (String str : nodeDisplayNames) {
                    failedNodes.add(str);
                }

                // Failed names are joined with ", ": inactive node "B" and refusing node "C" give
                // "B, C". This joined text is passed as the only argument of the localized
                // message.
                status.put("eSTATUS", MessageFormat.format(rb.getString("ads.cluster.server.connection_update_error_message"), failedNodes));
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in applying certificate: ", e);
            status.put("eSTATUS", e.toString());
        }
        if (!status.has("eSTATUS")) {
            status.put("sSTATUS", "Success");
        }
        return status;
    }	

	@Override
	public List<Map<String, Object>> getAllNodeDetails() {
		return ClusterUtil.getAllNodeDetails();
	}

	@Override
	public JSONObject copyAndApplyKeyStoreInOtherNodes() {
		return ClusterUtil.copyAndApplyKeyStoreInOtherNodes();
	}

	@Override
	public void postConnectionSettingsUpdate(JSONObject data) {
		// A null access mode passes both "not equal" tests. Only REVERSE_PROXY and
		// EXTERNAL_CONFIGURATION skip the update.
		String accessMode = ClusterUtil.getAccessMode();
		if(ClusterUtil.isClusteringEnabled() && !"REVERSE_PROXY".equals(accessMode) && !"EXTERNAL_CONFIGURATION".equals(accessMode)) {
			JSONObject rowJson = new JSONObject();
			// PROTOCOL is written only when the SSL state changes. For example,
			// IS_SSL_ENABLED_ALREADY false with SSL "true" writes "https".
			if(data.optBoolean("IS_SSL_ENABLED_ALREADY") != data.optString("SSL").equalsIgnoreCase("TRUE")) {
				rowJson.put("PROTOCOL", data.optString("SSL").equalsIgnoreCase("TRUE") ? "https" : "http");
			}
			// The port is stored only for FAILOVER clusters. A non-numeric UPDATED_PORT makes
			// parseInt throw out of this method.
			if(data.optBoolean("IS_PORT_CHANGED") && ClusterUtil.getClusteringType().equals("FAILOVER")) {
				rowJson.put("PORT", Integer.parseInt(data.optString("UPDATED_PORT")));
			}
			// When nothing changed, the access URL row is left untouched.
			if(!rowJson.isEmpty()) {
				DBUtil.updateRow("ADSProductAccessUrl", null, rowJson);
			}
		}
	}

	@Override
	public void postSSLUpdate(JSONObject data) {
		String accessMode = ClusterUtil.getAccessMode();
		if(ClusterUtil.isClusteringEnabled() && !"REVERSE_PROXY".equals(accessMode) && !"EXTERNAL_CONFIGURATION".equals(accessMode)
			&& !data.optBoolean("IS_SSL_ENABLED_ALREADY")) {
			JSONObject rowJson = new JSONObject();
			rowJson.put("PROTOCOL", "https");
			// Failover clusters also take the new HTTPS_PORT as the access port.
			if(ClusterUtil.getClusteringType().equals("FAILOVER")) {
				rowJson.put("PORT", Integer.parseInt(data.optString("HTTPS_PORT")));
			}
			if(!rowJson.isEmpty()) {
				DBUtil.updateRow("ADSProductAccessUrl", null, rowJson);
			}
		}
	}

	@Override
	public boolean isFailoverSameOrDiffSubnetMode() {
		Map<String, Object> clusterConfig = ClusterHandler.getClusterConfig();
		// Needs a config with CONFIG_TYPE FAILOVER and ACCESS_MODE SAME_SUBNET or
		// DIFFERENT_SUBNET. A null config gives false.
		return clusterConfig != null && "FAILOVER".equals(clusterConfig.get("CONFIG_TYPE"))
				&& ("SAME_SUBNET".equals(clusterConfig.get("ACCESS_MODE"))
						 || "DIFFERENT_SUBNET".equals(clusterConfig.get("ACCESS_MODE")));
	}

    @Override
    public boolean isAllNodeActive(boolean exceptCurrent) {
        // An empty node list gives true. The loop returns false at the first inactive node.
        List<Map<String, Object>> allNodeDetails = ClusterUtil.getAllNodeDetails();
        for (Map<String, Object> nodeDetails : allNodeDetails) {
            String nodeName = (String) nodeDetails.get("NODE_NAME");
            // With exceptCurrent set, this node's own entry is skipped and never checked.
            if (exceptCurrent) {
                if (nodeName.equals(ClusterUtil.getCurrNodeName())) {
                    continue;
                }
            }
            if (!ClusterUtil.isNodeActive(nodeName)) {
                return false;
            }
        }
        return true;
    }

	@Override
	public Map<String, Object> sendMessageToAllNodesExceptCurrent(HashMap<String, Object> data, boolean needResponses) throws Exception {
		return ClusterUtil.sendMessageToAllNodes(data, needResponses);
	}

	@Override
	public Map<String, Object> getSingleNodeDetails(Criteria criteria) {
		// Returns the first node matching the criteria. Any further matches are ignored.
		return (Map) ClusterHandler.getNodeDetails(criteria).get(0);
	}

	@Override
	public long getCurrNodeId() {
		return ClusterUtil.getCurrNodeID();
	}

	@Override
	public List<String> getAllNodeNamesExceptCurrentNode() {
		return ClusterUtil.getAllNodeNamesExceptCurrentNode();
	}

	@Override
	public void castMessageToAllNodes(String operation, Object data) throws Exception {
		ClusterUtil.getClusterInstance().castMessageToAllNodes(operation, data);
	}
	
	@Override
	public void addMessageToStartUpQueue(List<String> nodeNameList, String operation, Object data) throws Exception {
		ClusterUtil.getClusterInstance().addMessageToStartUpQueue(nodeNameList, operation, data);
	}

	@Override
	public void addMessageToStartUpQueue(List<String> nodeNameList, HashMap<String, Object> data) throws Exception {
		ClusterUtil.getClusterInstance().addMessageToStartUpQueue(nodeNameList, data);
	}

	@Override
	public String checkSharedDriveAccess(JSONObject configuration) throws Exception {
		// Every node checks the backup location, and the call waits for all replies.
		HashMap data=new HashMap();
        data.put("OPERATION", "CHECK_PERMISSION_FOR_BACKUP");
        data.put("CONFIGURATION", configuration);
        Map responses = ClusterUtil.sendMessageToAllNodes(data, true);
        String error = "";
        // Stops at the first non-empty error, in the responses' key iteration order. Returns ""
        // when every node reports no error or none replies.
        for(Object sender:responses.keySet()) {
            if(!(error=(String)responses.get(sender)).isEmpty()) {
                break;
            }
        }
        return error;
	}

	@Override
	public void setDBPasswordInAllNodes(String password) throws Exception {
		HashMap data=new HashMap();
        data.put("OPERATION", "UPDATE_DB_BACKUP_PASSWORD");
        data.put("PASSWORD", password);
        // Sent without waiting for replies, so a node that misses the update is not reported.
        ClusterUtil.sendMessageToAllNodes(data, false);
	}

	@Override
	public List<String> getFileTamperAdditionalTablesForClustering() {
		// The tamper-mapping table and the node-details table, in that order.
		return Arrays.asList("ADSFileTamperVSClustering", "ADSClusterNodeDetails");
	}

	@Override
	public String getFileTamperClusteringTableName() {
		return "ADSFileTamperVSClustering";
	}

	@Override
	public String getBaseFilePathForFileTamperDetection(DataObject dataObject, Row row, long fileId) throws Exception {
		// Prefixes the file's path with its node's display name, such as "NodeA - ".
		return ClusterFileTamperUtil.getNodeDisplayNameForFileId(dataObject, row, fileId)+" - ";
	}
	
	@Override
	public Criteria getFileTamperClusterCurrentNodeCriteria() {
		return ClusterFileTamperUtil.getCurrentNodeCriteria();
	}

	@Override
	public void saveFileTamperClusterCurrentNode(DataObject dataObject, Object fileId) throws Exception {
		ClusterFileTamperUtil.saveFileTamperDataForCurrentNode(dataObject, fileId);
	}

	@Override
	public void triggerFileTamperScanInOtherNodes() {
		ClusterFileTamperUtil.triggerScanInOtherNodes();
	}

	@Override
	public String triggerIncludeForScanInOtherNode(DataObject dataObject, long fileId) throws Exception {
		return ClusterFileTamperUtil.includeForScanInOtherNode(dataObject, fileId);
	}

	@Override
	public Object[] triggerRestrictFromExecutionInOtherNodes(DataObject dataObject, long fileId) throws Exception {
		return ClusterFileTamperUtil.triggerRestrictFromExecutionInOtherNodes(dataObject, fileId);
	}
    
	@Override
	public String ifNotFOSServingGetServingURL() {
		try {
			// comparator 0: equality match on IS_SERVING
			Map<String, Object> nodeDetail = (Map) ClusterHandler.getNodeDetails(new Criteria(Column.getColumn("ADSClusterFosDetails", "IS_SERVING"), Boolean.valueOf(true), 0)).get(0);
			if (ClusterUtil.getCurrNodeName().equals(nodeDetail.get("NODE_NAME"))) {
	            return null;
	        }
			return nodeDetail.get("NODE_PROTOCOL")+"://"+nodeDetail.get("NODE_IP")+":"+nodeDetail.get("NODE_PORT");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in ifNotFOSServingGetServingURL: ", e);
		}
		return null;
	}
	
	@Override
	public boolean performShutdownActionsInTamperedNodes() throws Exception {
		// Tells the caller whether this node is itself among the tampered ones, so it can act
		// locally.
		boolean includeForCurrentNode = false;
		long currentNodeId = ClusterUtil.getCurrNodeID();
		ArrayList<Long> otherNodeIds = new ArrayList<Long>();
		JSONArray temperedFileNodeData = ClusterFileTamperUtil.getNodeTamperedFiles();
		for(int i=0;i<temperedFileNodeData.length();i++){
			JSONObject nodeData = temperedFileNodeData.getJSONObject(i);
			// A record without NODE_ID reads as 0 and is treated as another node's id.
			long nodeId = nodeData.optLong("NODE_ID");
			if(nodeId == currentNodeId){
				includeForCurrentNode = true;	
			}else{
				otherNodeIds.add(nodeId);
			}
		}
		
		// The shutdown message goes only to the other tampered nodes, and only when there is at
		// least one.
		if(otherNodeIds.size() > 0) ClusterUtil.getClusterInstance().sendMessage(ClusterUtil.getNodeNames(otherNodeIds), "FILE_TAMPER_DETECTION_SHUTDOWN", null);
		return includeForCurrentNode;
	}

	@Override
	public String getPrimaryServerIP() {
		// Takes NODE_IP from the primary node's details as a String.
		return (String) ClusterUtil.getPrimaryNodeDetails().get("NODE_IP");
	}
	
    @Override
    public boolean isClusterConnSettingsUpdateEnabled() {
        // Defaults to "false". Any stored value other than "true" (in any case) disables the
        // update.
        return Boolean.parseBoolean(ClusterHandler.getClusterParam("IS_CLUSTER_CONN_SETTINGS_UPDATE_ALLOWED", "false")); 
    }

    // The members below serve the framework's form of the adapter (common.adapter.ClusterAdapter),
    // which ObjectFactory.getClusterAdapter() hands out.

    public boolean isPrimaryNodeActive() {
        return ClusterUtil.isPrimaryNodeActive();
    }

    public boolean isClusteringEnabledAndActive() {
        return ClusterUtil.isClusteringEnabledAndActive();
    }

    public Long getCurrNodeID() {
        return ClusterUtil.getCurrNodeID();
    }

    public String getADSInitialFilePath() {
        // Returns null when the server.home system property is not set.
        return System.getProperty("server.home");
    }

    public boolean isStandAloneReverseProxyEnabled() {
        return ClusterUtil.isStandAloneReverseProxyEnabled();
    }

    public boolean isStandAloneReverseProxySyncEnabled() {
        return ReverseProxyHandler.isSyncEnabled();
    }

    /**
     * The access URLs ("host:port") of the stand-alone reverse proxy nodes, in node order.
     */
    public JSONArray getAllStandAloneReverseProxyAccessURLs() {
        // Gives an empty array when no proxy details exist. A missing PROXY_PORT becomes 0, so
        // host "p1" with port 443 gives "p1:443".
        JSONArray accessURLs = new JSONArray();
        JSONArray proxyNodes = ClusterHandler.getReverseProxyDetails(null);
        for (int i = 0; proxyNodes != null && i < proxyNodes.length(); i++) {
            JSONObject node = proxyNodes.getJSONObject(i);
            accessURLs.put(node.optString("ACCESS_HOST") + ":" + node.optInt("PROXY_PORT"));
        }
        return accessURLs;
    }

    /**
     * The address the request came in by: the stand-alone reverse proxy named by its
     * accessGateway header, else the product's access URL.
     */
    public JSONObject getAccessURL(HttpServletRequest request) {
        // Without the header the proxy list is never fetched, and the method goes straight to the
        // product access URL.
        String accessGateway = request.getHeader("accessGateway");
        JSONArray proxyNodes = accessGateway == null ? null : ClusterHandler.getReverseProxyDetails(null);
        for (int i = 0; proxyNodes != null && i < proxyNodes.length(); i++) {
            JSONObject node = proxyNodes.getJSONObject(i);
            // Host names are compared ignoring case. The first matching proxy wins, and its
            // SERVER_NAME, PORT and PROTOCOL form the result.
            if (accessGateway.equalsIgnoreCase(node.optString("ACCESS_HOST"))) {
                return new JSONObject().put("SERVER_NAME", node.optString("ACCESS_HOST")).put("PORT", node.optInt("PROXY_PORT")).put("PROTOCOL", node.optString("PROXY_PROTOCOL"));
            }
        }
        return CommonUtil.getAccessUrlAsJSON();
    }

    /**
     * Syncs every stand-alone reverse proxy node; returns the access hosts of those whose sync
     * failed.
     */
    public List<String> syncAllStandAloneReverseProxies() {
        return ReverseProxyHandler.syncAllNodes();
    }

    public void syncData(String module, String operation, JSONObject data) throws Exception {
        // Fetches the load-balancer sync action on each call and runs its processor for the given
        // module and operation.
        LoadBalancerSyncAction loadBalancerSyncAction = ClusterHandler.getLBSyncAction();
        loadBalancerSyncAction.syncAllProcessor(module, operation, data, false);
    }

    /**
     * Update SAML cert files across cluster.
     * @param addresses
     */
    public void updateSAMLCertificatesInCluster(List<Address> addresses) {
        FileInputStream fis = null;
        File file = null;
        byte[] bytes = null;
        try {
            HashMap<String, byte[]> files = new HashMap<String, byte[]>();
            // Six fixed file names under server.dir are read. If any one is missing, an exception
            // ends the loop, and no message is sent at all.
            String[] certFiles = new String[]{SSOSAMLConstants.SAML_PUBLIC_KEY, SSOSAMLConstants.SAML_PRIVATE_KEY,
                    SSOSAMLConstants.SAML_PUBLIC_CERT, SSOSAMLConstants.SAML_PUBLIC_KEY256,
                    SSOSAMLConstants.SAML_PRIVATE_KEY256, SSOSAMLConstants.SAML_PUBLIC_CERT256};
            for (int i = 0; i < certFiles.length; i++) {
                file = new File(System.getProperty("server.dir") + File.separator + certFiles[i]);
                fis = new FileInputStream(file);
                bytes = new byte[fis.available()];
                fis.read(bytes);
                // Keys carry a leading separator plus the file name, relative to the receiving
                // node's base directory.
                files.put(File.separator + certFiles[i], bytes);
                fis.close();
            }
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("OPERATION", "UPDATE_SAML_CERTS");
            data.put("FILES", files);
            // All six files travel together in one UPDATE_SAML_CERTS message to the given
            // addresses.
            JGroupsClustering.getInstance().sendMessage(data, addresses, -1);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "", e);
        } finally {
            CommonUtil.closeSilently(fis);
        }
    }

    public void syncPatchUpdatesWithActiveNodes() throws Exception {
        // The start notice goes out before any file. The later file sends each use a timeout of
        // 30000.
        ClusterUtil.getClusterInstance().sendMessage(ClusterUtil.constructData("START_PATCH_UPDATE_SYNC", null), (List)null, 30000);
        JSONArray patchFileList = FileUtil.getFolderFilesArrayWithChecksum(System.getProperty("server.home") + File.separator + "fixes");
        // Files are sent one at a time, in the order the checksum listing returns them. A send
        // that throws stops the remaining files.
        for(int i = 0; i < patchFileList.length(); i++){
            JSONObject fileData = patchFileList.getJSONObject(i);
            try (FileInputStream fis = new FileInputStream(System.getProperty("server.home") + File.separator + "fixes" + File.separator + fileData.getString("file"))) {
                byte[] fileBytes = new byte[fis.available()];
                // Reads the file whole, sized by available(), and sends it only if read does not
                // return -1.
                if(fis.read(fileBytes) != -1) {
                    HashMap<String, Object> data = ClusterUtil.constructData("SAVE_PATCH_UPDATE_FILE");
                    data.put("FILE_NAME", fileData.getString("file"));
                    data.put("FILE_BYTES", fileBytes);
                    // Only the final index is flagged: with three files the flags are false,
                    // false, true. An empty fixes folder sends only the start notice.
                    data.put("IS_LAST_FILE", (i == (patchFileList.length() - 1)));
                    ClusterUtil.getClusterInstance().sendMessage(data, (List)null, 30000);
                }
            }
        }
    }

    public void updatePatchAuditRecord(Long auditId) throws Exception {
        // Looks for the row matching both this audit id and the current node id, using the cached
        // persistence.
        DataObject dataObject = CommonUtil.getCachedPersistence().get(ADSCLUSTERNODEVSPATCHUPDATEAUDIT.TABLE, new Criteria(Column.getColumn(ADSCLUSTERNODEVSPATCHUPDATEAUDIT.TABLE, ADSCLUSTERNODEVSPATCHUPDATEAUDIT.AUDIT_ID), auditId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(ADSCLUSTERNODEVSPATCHUPDATEAUDIT.TABLE, ADSCLUSTERNODEVSPATCHUPDATEAUDIT.NODE_ID), ClusterUtil.getCurrNodeID(), QueryConstants.EQUAL)));
        // The row is inserted only when absent, so a repeat call for the same audit on the same
        // node adds nothing.
        if(dataObject.isEmpty()){
            Row row = new Row(ADSCLUSTERNODEVSPATCHUPDATEAUDIT.TABLE);
            row.set(ADSCLUSTERNODEVSPATCHUPDATEAUDIT.AUDIT_ID, auditId);
            row.set(ADSCLUSTERNODEVSPATCHUPDATEAUDIT.NODE_ID, ClusterUtil.getCurrNodeID());
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        }
    }

}
