/*
 * Sends cluster-wide notifications as maps whose "OPERATION" key names the action. It also sends
 * events to the primary node and checks across the cluster whether an SSL port can be used. Each
 * method builds a new HashMap and passes it to the cluster instance's sendMessage. Where a reply
 * is needed, the method deserializes the reply buffer with SerializationUtil and reads
 * "RESPONSE_DATA". Calls share no state except the static logger.
 */
package com.calvodex.ads.fw.clustering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.clustering.impl.SerializationUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;
import org.json.JSONObject;

public class ClusterWideChangeHandler {
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	public static void castIPRestrictionConfig(long lastUpdateTimestamp) throws Exception {
		
		// Receivers dispatch on the OPERATION value. The four methods that follow send the same
		// map with only a different operation name and no timestamp.
		HashMap<String, Object> data = new HashMap<String, Object>();

		data.put("OPERATION", "IP_RESTRICT_CONFIG_UPDATE");
		data.put("LAST_UPDATE_TSTAMP", lastUpdateTimestamp);

		ClusterUtil.getClusterInstance().sendMessage(data, (List<Address>) null, 0L);
	}

	public static void resetProductCentralizedSettingsInCluster() throws Exception {
		
		HashMap<String, Object> data = new HashMap<>();
		data.put("OPERATION", "RESET_PRODUCT_CENT_SETTINGS");
		ClusterUtil.getClusterInstance().sendMessage(data, (List<Address>) null, 0L);
	}

	public static void resetBalancerHeaderValueInCluster() throws Exception {
		
		HashMap<String, Object> data = new HashMap<>();
		data.put("OPERATION", "RESET_BALANCER_HEADER_VALUE");
		ClusterUtil.getClusterInstance().sendMessage(data, (List<Address>) null, 0L);
	}
	
	public static void updateIsAnyProductIntegratedInCluster() throws Exception {
		
		HashMap<String, Object> data = new HashMap<>();
		data.put("OPERATION", "UPDATE_ANY_PDT_INTEGRATED");
		ClusterUtil.getClusterInstance().sendMessage(data, (List<Address>) null, 0L);
	}

	public static void resetProductFeatures() throws Exception {
		
		HashMap<String, Object> data = new HashMap<>();
		data.put("OPERATION", "RESET_PRODUCT_FEATURES");
		ClusterUtil.getClusterInstance().sendMessage(data, (List<Address>) null, 0L);
	}

	/**
	 * Targets only the primary node, which is looked up by NODE_NAME, and waits for its reply. Any
	 * failure is logged and rethrown as a RuntimeException, including a null or non-JSONObject
	 * RESPONSE_DATA that breaks the cast or toString.
	 */
	public static void sendEventToDBSyncNode(JSONObject eventObject,long eventTime) {
		try {
			HashMap<String, Object> data = new HashMap<>();
			data.put("OPERATION", "DB_SYNC_ADD_EVENT");
			data.put("EVENT", eventObject);
			data.put("EVENT_TIME",eventTime);
			Address address = ClusterUtil.getClusterInstance().getAddress((String) ClusterUtil.getPrimaryNodeDetails().get("NODE_NAME"));
			Message retMsg = ClusterUtil.getClusterInstance().sendMessage(data, address, 0L);
			Map<String , Object> result = SerializationUtil.deserailize(retMsg.getBuffer());
			JSONObject response = (JSONObject)(result.get("RESPONSE_DATA"));	
			logger.log(Level.INFO, response.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in sendEventToDBSyncNode - ", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * The result holds either eSTATUS, a localized message listing failed nodes by display name,
	 * or sSTATUS "Success". Exceptions are only logged, so an exception thrown before any node is
	 * recorded as failed still gives "Success".
	 */
	public static JSONObject checkPortInNodes(int port) {
		JSONObject status = new JSONObject();
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			HashMap<String, Object> keyStoreDetails = new HashMap<>();
			keyStoreDetails.put("PORT",port);
			keyStoreDetails.put("OPERATION", "CHECK_SSL_PORT");
			List<String> nodeNames = new ArrayList<>();
			List<Map<String, Object>> allNodes = ClusterUtil.getAllNodeDetails();
			// Nodes stored as INACTIVE are counted as failed without being asked. A null STATUS
			// throws here and ends the check in the catch block.
			for(Map<String,Object> allNode : allNodes) {
				if(allNode.get("STATUS").equals("INACTIVE")) {
					nodeNames.add((String)allNode.get("NODE_NAME"));
				}
			}
			RspList<Object> rspList = ClusterUtil.getClusterInstance().sendMessage(keyStoreDetails,(List<String>)null);
			// Nodes that failed to respond or reported the port as unusable are collected as failed
			for(Rsp<Object> response : rspList) {
				// The sender address text is used as the node name and is later matched against
				// the NODE_NAME column.
				String nodeName = response.getSender().toString();
				if(!response.hasException()) {
					Message retMsg = (Message) response.getValue();
					Map<String , Object> message = SerializationUtil.deserailize(retMsg.getBuffer());
					Object msg = message.get("RESPONSE_DATA");
					// RESPONSE_DATA is unboxed as a boolean. A reply of false, or a non-Boolean
					// value that makes the cast throw, marks the sender as failed.
					if(!(boolean) msg) {
						nodeNames.add(nodeName);
					}
				}else {
					nodeNames.add(nodeName);
				}
			}
			// For example, suppose node A is INACTIVE and node B replies false. Both names go into
			// one IN query, and the message reads their display names joined with ", ".
			if(!nodeNames.isEmpty()) {
				List<String> allFailedNodeDisplayNames = new ArrayList<>();
				List<Map<String, Object>> failedNodes = ClusterHandler.getNodeDetails(new Criteria(
						Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"),nodeNames.toArray(), QueryConstants.IN));
				for(Map<String,Object> failedNode : failedNodes) {
					allFailedNodeDisplayNames.add((String)failedNode.get("NODE_DISPLAY_NAME"));
				}
				status.put("eSTATUS",rb.handleGetObject("ads.cluster.server.connection.port_error_message", new String[] {String.join(", ",allFailedNodeDisplayNames)}));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in checking port", e);
		}
		if(!status.has("eSTATUS")) {
			status.put("sSTATUS", "Success");
		}
		return status;	
	}
}
