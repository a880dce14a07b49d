/*
 * Periodic task that checks an Elasticsearch cluster for inactive nodes and for nodes whose disk
 * use passes a configured percentage, then posts or clears in-product notifications and sends
 * mail. executeTask calls setNotifications, which reads the cluster settings, gets inactive-node
 * counts from ESClusterUtil and storage counts from diskStatus. It hands the results to
 * ESNodeDownNotifier and ESNodeStorageNotifier. A per-node NOTIFIED_FOR_STORAGE database flag
 * makes storage mail go out once per node until that node's usage falls back under the threshold.
 * The public setESNotification overloads also post connection-lost and IP-changed notices.
 */
package com.calvodex.rmp.es.cluster;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.rmp.admin.productnotifier.ESNodeDownNotifier;
import com.calvodex.rmp.admin.productnotifier.ESNodeStorageNotifier;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESClusterHealthCheck implements Task {

	public static Logger logger = Logger.getLogger(ESClusterHealthCheck.class.getName());
	private static String statusNotificationName = "NODE_DOWN_NOTIFIER";
	private static String storageNotificationName = "NODE_STORAGE_NOTIFIER";

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		logger.info("API Called: ESClusterHealthCheck.executeTask()");
		try {

			// Any exception is logged here rather than rethrown, so executeTask never raises
			// TaskExecutionException.
			setNotifications();
		} catch (Exception e) {
			logger.severe("Exception in ESClusterHealthCheck.executeTask(): " + LogWriter.getStackTrace(e));
		}
	}

	public static boolean setNotifications() throws Exception{
		// In ADMP or ADAP integrated mode, no check runs and false is returned.
		if(GeneralUtil.isRMPIntegratedToADMP() || GeneralUtil.isRMPIntegratedToADAP()){
			return false;
		}
		JSONObject clusterSettings = ESClusterDetails.getClusterSettings();
		// The settings hold strings, so only the exact text "true" turns an alert on.
		boolean alertStatus = clusterSettings.getString("alertForNodeStatus").equals("true");
		boolean alertStorage = clusterSettings.getString("alertForNodeStorage").equals("true");
		JSONObject nodesInfo = ESClusterUtil.inactiveNodesCount(alertStatus);
		RmpResourceBundle resBundle = ResourceBundleMgr.getInstance()
				.getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(null)));
		// If either count key is missing from the result, the node-status handling is skipped
		// entirely.
		if (nodesInfo.has("InactiveNodes") && nodesInfo.has("NodesToBeNotified")) {
			int inactiveNodes = nodesInfo.getInt("InactiveNodes");
			int nodesToBeNotified = nodesInfo.getInt("NodesToBeNotified");
			// The notification is posted whenever any node is inactive, while mail below goes out
			// only when some node still needs notifying.
			if (inactiveNodes > 0 && alertStatus) {
				setESNotification(nodesInfo);
			}
			if (nodesToBeNotified > 0 && alertStatus) {
				try {
					String subjectString = (GeneralUtil.isRMPIntegratedToADMP() || GeneralUtil.isRMPIntegratedToADAP() ) ? "rmp.admin.dm.INTEGMAILNODEDOWNSUBJECT" : "rmp.admin.repo.MAILESNODEDOWNSUBJECT";
					JSONObject mailprops = new JSONObject();
					mailprops.put("SUBJECT", resBundle.getString(subjectString));
					mailprops.put("MESSAGE", inactiveNodes + " " + resBundle
							.getString((GeneralUtil.isRMPIntegratedToADMP() || GeneralUtil.isRMPIntegratedToADAP() )? "rmp.admin.dm.MAILNODEDOWNMESSAGE" : "rmp.admin.repo.MAILNODEDOWNMESSAGE"));
					MailAction.sendMail(mailprops);

				} catch (Exception e) {
					// A mail failure is only printed, so the storage check below still runs.
					e.printStackTrace();
				}
			}  else if (inactiveNodes == 0 || clusterSettings.getString("alertForNodeStatus").equals("false")) {
				ESNodeDownNotifier.setNodeDownNotification(new JSONObject());
			}

		}

		// The threshold is a percentage parsed as a float; a malformed value throws and ends this
		// call.
		JSONObject diskStatus = diskStatus(Float.parseFloat(clusterSettings.getString("storageValueForAlert")), alertStorage);
		if (diskStatus.has("StorageLowNodes") && diskStatus.has("NodesToBeNotified")) {

			int storageLowNodes = diskStatus.getInt("StorageLowNodes");

			int nodesToBeNotified = diskStatus.getInt("NodesToBeNotified");
			
			// Posts the warning and mails only when at least one over-threshold node had not been
			// flagged before.
			if (nodesToBeNotified > 0 && alertStorage) {
				setNodeStorageNotification();
				try {
					String subjectString = (GeneralUtil.isRMPIntegratedToADMP()
							|| GeneralUtil.isRMPIntegratedToADAP()) ? "rmp.admin.dm.INTEGMAILSTORAGESUBJECT"
									: "rmp.admin.repo.MAILNODESTORAGESUBJECT";
					JSONObject mailprops = new JSONObject();
					mailprops.put("SUBJECT", resBundle.getString(subjectString));
					mailprops.put("MESSAGE",
							resBundle.getString((GeneralUtil.isRMPIntegratedToADMP() || GeneralUtil.isRMPIntegratedToADAP())
									? "rmp.admin.dm.MAILSTORAGEMESSAGE"
									: "rmp.admin.repo.MAILNODESTORAGEMESSAGE"));
					MailAction.sendMail(mailprops);

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (storageLowNodes == 0 || clusterSettings.getString("alertForNodeStorage").equals("false")) {
				ESNodeStorageNotifier.setNodeStorageNotification(new JSONObject());
			}

		}
		return true;
	}

	/**
	 * Builds a fixed, non-dismissable warning entry under the storage notification name and always
	 * returns true.
	 */
	private static boolean setNodeStorageNotification() throws Exception {
		JSONObject obj = new JSONObject();
		StringBuffer content = new StringBuffer();
		content.append("ads.notification_center.node_running_out_of_space");

		boolean flag = false;

		obj.put("ICON", NotificationConstants.Icon.WARNING);

		obj.put("MESSAGE", content.toString());

		obj.put("ACTION_TEXT", "ads.notification_center.view_details");

		obj.put("ACTION", "redirectToESConfig");

		obj.put("NOTIFICATION_NAME", storageNotificationName);

		obj.put("NOTIFICATION_ID", Integer.parseInt("0"));

		obj.put("IS_ENABLED", true);

		obj.put("IS_DISMISSABLE", false);

		ESNodeStorageNotifier.setNodeStorageNotification(obj);
		flag = true;
		return flag;
	}

	/**
	 * Counts nodes over the threshold and those among them not yet flagged, updating each node's
	 * flag as it goes. Usage sums all data paths: capacities 100 and 40 with free 20 and 10 give
	 * (140-30)/140*100 ≈ 78.6, which is not low at threshold 80.
	 */
	private static JSONObject diskStatus(float threshold, boolean alertStorage) throws JSONException{
		JSONObject allNodes = ESClusterDetails.getESRepositories(false, false);
		JSONObject diskStatus = new JSONObject();
		Iterator nodeKeys = allNodes.keys();
		int storageLowNodes = 0, nodesToBeNotified = 0;
		while(nodeKeys.hasNext()){
			JSONObject nodeObj = allNodes.getJSONObject(nodeKeys.next().toString());
			String nodeName = nodeObj.getString("NODE_NAME");
			Long repositoryId = nodeObj.getLong("REPOSITORY_ID");
			JSONArray esDataPathDetails = OnPremStorageUtil.getDataPathsDetails(repositoryId);
			float percentageUsed = 0, total = 0, free = 0;
			
			for (int i=0; i<esDataPathDetails.length(); i++){
				total += GeneralUtil.formatSize(esDataPathDetails.getJSONObject(i).getString("CAPACITY"));
				free += GeneralUtil.formatSize(esDataPathDetails.getJSONObject(i).getString("FREE_SPACE"));
			}
			// With no data paths, total is 0 and the float result is NaN, so both comparisons
			// below are false and the node is neither counted nor updated.
			percentageUsed = ((total-free)/(total))*100;
			String notified = ESClusterUtil.getColoumnValueFromDB("RMPESNodesDetails", "NODE_NAME", nodeName, "NOTIFIED_FOR_STORAGE", 0);
			if (threshold < percentageUsed){
				storageLowNodes = storageLowNodes+1;
				// parseBoolean yields false for null or any text but "true", so such a node counts
				// as not yet notified.
				if (!Boolean.parseBoolean(notified)){
					nodesToBeNotified = nodesToBeNotified+1;
					// The flag is set only while alerts are on, so enabling alerts later still
					// mails for nodes already over the threshold.
					if(alertStorage){
						NodeConfiguration.updateColoumnByNodeName(nodeName, "NOTIFIED_FOR_STORAGE", "true");
					}	
				}
			} else if (threshold >= percentageUsed && alertStorage) {
				NodeConfiguration.updateColoumnByNodeName(nodeName, "NOTIFIED_FOR_STORAGE", "false");
			}
		}
		diskStatus.put("StorageLowNodes", storageLowNodes);
		diskStatus.put("NodesToBeNotified", nodesToBeNotified);
		return diskStatus;
	}
	/**
	 * Node-down variant: the empty type falls to the default case, which reads InactiveNodes from
	 * the given object.
	 */
	public static boolean setESNotification(JSONObject inactiveNodes) throws Exception{
		return setESNotification("", inactiveNodes);
	}
	public static boolean setESNotification(String notificationType) throws Exception{
		return setESNotification(notificationType, new JSONObject());
	}
	/**
	 * The two fixed types are always enabled; any other type is enabled only if InactiveNodes is
	 * above zero.
	 */
	public static boolean setESNotification(String notificationType, JSONObject inactiveNodes) throws Exception{
		boolean isEnabled = false;
		ResourceBundleMgr.getInstance().getBundle();
		JSONObject obj = new JSONObject();
		StringBuffer content = new StringBuffer();
		int len = 0;
		switch(notificationType) {
			case "ES_NOT_CONNECTED" :
				content.append("ads.notification_center.elasticsearch_not_connected");
				isEnabled = true;
				break;
			case "ES_IP_CHANGED" :
				content.append("ads.notification_center.elasticsearch_ip_changed");
				isEnabled = true;
				break;
			default :
				 len = inactiveNodes.getInt("InactiveNodes");
				if (len>0) {
					isEnabled = true;
				}
				content.append("ads.notification_center.node_disconnected");
			}
		boolean flag = false;
		// Enabled notices get a critical icon under the status notification name; otherwise only
		// IS_ENABLED false is passed on. The return value tells whether the notice was enabled.
		if(isEnabled) {
			obj.put("ICON",  NotificationConstants.Icon.CRITICAL);
		
			obj.put("MESSAGE", content.toString());
			
			obj.put("ACTION_TEXT", "ads.notification_center.view_details");
		
			obj.put("ACTION", "redirectToESConfig");
		
			obj.put("NOTIFICATION_NAME", statusNotificationName);
		
			obj.put("NOTIFICATION_ID", Integer.parseInt("0"));
		
			obj.put("IS_ENABLED", true);
		
			obj.put("IS_DISMISSABLE", false);
			 flag = true;
		}
		else {
			obj.put("IS_ENABLED", false);
		
		}
		ESNodeDownNotifier.setNodeDownNotification(obj);
		return flag;
	}

	/**
	 * Nothing to stop; each run finishes inside executeTask.
	 */
	@Override
	public void stopTask () {}
}
