/*
 * Runs node-level Elasticsearch actions through an OS-specific handler and spreads cluster-wide
 * start and stop across the stored node rows. executeAction picks a Windows or Linux handler from
 * the node configuration and sends the action to it. startOrStopCluster reads each
 * ADSESNodeDetails row, filters it by product tag and queues one ClusterTask per matching node.
 * handleNewSharedLocation saves a changed shared repository location and queues a restart. Both
 * queue their tasks on the same single-thread executor, so the tasks run one at a time in the
 * order they were submitted.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.cluster;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.BaseOSHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.LinuxHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.WindowsHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.notifications.ESNodeActionHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.notifications.ESSharedStorageNotification;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ClusterActions {
	public static Logger logger = Logger.getLogger("ESLogger");
	/**
	 * With one worker thread, restartCluster's stop tasks all finish before any of its start tasks
	 * begin, because all the stops are queued first.
	 */
	public static ExecutorService esaction = Executors.newSingleThreadExecutor();

	public static JSONObject executeAction(ClusterHandler.Action action, NodeConfiguration prop) throws Exception {
		BaseOSHandler esHandler;
		// The comparison is exact and case-sensitive, so any other OS value, including null, gets
		// the Linux handler.
		if ("WINDOWS".equals(prop.getOS())) {
			esHandler = new WindowsHandler();
		} else {
			esHandler = new LinuxHandler();
		}
		switch (action) {
		case EDIT_CONFIGURATION:
			return esHandler.editConfiguration(prop);

		case ADD_NODE:
			JSONObject validationResponse = ESClusterUtil.validateProperties(prop, esHandler);
			// When validation does not report "Success", its message becomes the node status and
			// nothing is added.
			if (!validationResponse.getString("STATUS").equals("Success")) {
				prop.updateStatus(validationResponse.getString("MESSAGE"));
				return validationResponse;
			}
			return esHandler.addNode(prop);
		case DELETE:
			// The node is deleted only once its data is moved away, unless deletion is forced
			if (ESClusterUtil.removeDataFromNode(prop.getHostName(), prop.getNodeName(), prop.getProductName())
					|| prop.isForceDelete()) {
				return esHandler.deleteNode(prop);
			}
			// The data could not be moved and deletion is not forced, so the node is dropped from
			// the exclusion map and the exclude setting is re-applied. This lets shards be
			// allocated to the node again. The method then returns null after setting the error
			// status.
			ClusterConfigHandler.removeNodeTobeExcluded(prop.getNodeName());
			ClusterConfigHandler.applyRoutingAllocationExcludeSetting();
			prop.updateStatus(ESConstants.ErrorCodes.ERROR_REMOVING_DATA.getError());
			break;
		case START:
			return esHandler.startServerFun(prop);
		case STOP:
			return esHandler.stopServerFun(prop);
		case UPDATE_STATIC_SETTING:
			return esHandler.updateStaticSettings(prop);
		case RETRY:
			return esHandler.retryInstallation(prop);
		case RESTART:
			// The result of the stop is discarded, so only the start result is returned.
			esHandler.stopServerFun(prop);
			return esHandler.startServerFun(prop);
		case REVERT:
			return esHandler.revert(prop);
		case DELETE_NOW:
			return esHandler.deleteNode(prop);
		default:
			break;
		}
		return null;
	}

	public static Boolean startCluster() throws Exception {
		// An empty tag selects every stored node in startOrStopCluster.
		return startOrStopCluster("", true);
	}

	public static Boolean startCluster(String productTagName) throws Exception {
		return startOrStopCluster(productTagName, true);
	}

	public static Boolean stopCluster() throws Exception {
		return startOrStopCluster("", false);
	}

	public static Boolean stopCluster(String productTagName) throws Exception {
		return startOrStopCluster(productTagName, false);
	}

	public static Boolean restartCluster() {
		try {
			stopCluster("");
			startCluster("");
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return false;
		}
		return true;
	}

	public static Boolean restartCluster(String productTagName) {
		try {
			stopCluster(productTagName);
			startCluster(productTagName);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * Returns true once the tasks are queued, not when they finish. It returns false only when
	 * reading the rows throws. The tag is matched as a substring of the node name, so tag "ads"
	 * selects both "ads-node1" and "myads". The properties for each matching node are looked up by
	 * its host name.
	 */
	public static Boolean startOrStopCluster(String productTagName, Boolean toStart) throws Exception {
		try {
			DataObject dataObj = CommonUtil.getPersistenceLite().get("ADSESNodeDetails", (Criteria) null);
			Iterator itr = dataObj.getRows("ADSESNodeDetails");
			NodeConfiguration prop = null;
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				boolean flag = false;
				String nodeName = row.get("NODE_NAME").toString();
				String hostName = row.get("HOST_NAME").toString();
				if (productTagName.equals("")) {
					prop = NodeHandler.getNodeProperties(hostName);
					flag = true;
				} else if (nodeName.contains(productTagName)) {
					prop = NodeHandler.getNodeProperties(hostName);
					flag = true;
				}
				if (flag) {
					try {
						esaction.execute(new ClusterTask(toStart ? ClusterHandler.Action.START : ClusterHandler.Action.STOP, prop));
					} catch (Exception exp) {
						logger.log(Level.INFO, exp.getMessage(), exp);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return false;
		}
		return true;
	}

	public static boolean handleNewSharedLocation(String location) {
		String sharedLocation = ESUtils.getESProperties().getProperty("node.repo.sharedlocation");
		logger.info("Local location :" + sharedLocation + " .Received location " + location);
		// The match ignores case, so "D:\Repo" and "d:\repo" count as the same location and
		// nothing is done.
		if (!sharedLocation.equalsIgnoreCase(location)) {
			try {
				boolean response = ESSharedStorageNotification.checkSharedLocationAccess(location);
				// An unreachable location is only logged, and the new value is still saved and the
				// restart still queued. The method returns false only if one of these steps
				// throws.
				if (!response) {
					logger.severe("Shared location not accessible");
				}
				ESUtils.savePropertiesToFile(ESUtils.getESPropertiesFilePath(), "node.repo.sharedlocation", location);
				esaction.execute(new ClusterTask(ClusterHandler.Action.RESTARTES, true));
			} catch (Exception e) {
				logger.severe("Exception while handling New Shared Location location " + e.getMessage());
				return false;
			}
		} else {
			logger.info("Shared Location Already taken");
		}
		return true;
	}

	public static JSONObject removeComponent(JSONObject settings) throws Exception {
		return ESNodeActionHandler.removeComponent(settings);
	}
}
