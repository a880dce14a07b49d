/*
 * Decides which cluster node runs the task-engine scheduler and starts or stops it there. Each
 * node has a row in ADSClusterSchedulerConfig whose IS_SERVING and PRIORITY columns say which node
 * is the scheduler and in what order. The configure methods first rewrite those rows, then call
 * stopSchedulerInNode for the old scheduler node and startSchedulerInNode for the new one. Each of
 * those runs the TaskEngineService locally when the named node is the current node, and otherwise
 * sends a cluster message to that node. Every method except startSchedulerInOtherNode logs its
 * exceptions and swallows them.
 */
package com.calvodex.ads.fw.clustering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.RefreshController;
import com.adventnet.taskengine.internal.TaskEngineService;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClusterSchedulerUtil {
	
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * Adds a row only when the node has none, so a second call for the same node changes nothing.
	 * A primary node serves at priority 0, and any other node goes one past the highest priority
	 * so far: with a highest of 2, the new node gets 3.
	 */
	public static void addSchedulerDetails(JSONObject nodeDetails) {
		try {
			Long nodeId = ClusterUtil.getNodeId((String)nodeDetails.get("NODE_NAME"));
			Criteria criteria = new Criteria(Column.getColumn("ADSClusterSchedulerConfig", "NODE_ID"), nodeId, 0);
			DataObject schedulerDetailsDO = CommonUtil.getPersistence().get("ADSClusterSchedulerConfig", criteria);
			if (schedulerDetailsDO.isEmpty()) {
				boolean isPrimary = nodeDetails.optBoolean("IS_PRIMARY");
				Row row = new Row("ADSClusterSchedulerConfig");
				row.set("NODE_ID", nodeId);
				row.set("IS_SERVING", isPrimary);
				row.set("PRIORITY", isPrimary ? 0 : ClusterUtil.getHighestSchedulerPriority() + 1);
				schedulerDetailsDO.addRow(row);
				CommonUtil.getPersistence().add(schedulerDetailsDO);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in addSchedulerDetails", e);
		}
	}
	
	/**
	 * If a lookup fails partway, the keys already put are still returned, so callers may get a
	 * partial or empty object.
	 */
	public static JSONObject getSchedulerConfig() {
		JSONObject schedulerConfig = new JSONObject();
		try {
			JSONArray allNodeDetails = JSONUtil.convertToJSONArray(ClusterUtil.getAllNodeDetails());
			JSONArray nodeNames = new JSONArray(ClusterHandler.getValues(allNodeDetails, "NODE_NAME"));
			JSONArray nodeDisplayNames = new JSONArray(ClusterHandler.getValues(allNodeDetails, "NODE_DISPLAY_NAME"));
			schedulerConfig.put("NODE_NAMES", nodeNames);
			schedulerConfig.put("NODE_DISPLAY_NAMES", nodeDisplayNames);
			schedulerConfig.put("ACTIVE_SCHEDULER_NODE", ClusterHandler.getActiveSchedulerNodeDisplayName());
			schedulerConfig.put("CONFIGURED_SCHEDULER_NODE", ClusterHandler.getConfiguredSchedulerNodeDisplayName());
			schedulerConfig.put("IS_FOS_SCHEDULER_ENABLED", ClusterUtil.isFailoverSchedulerEnabled());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "", e);
		}
		return schedulerConfig;
	}
	
	public static void startScheduler() {
		try {
			// When schedulers are set to run on every node, the service is taken as already
			// running and nothing here is done.
			Boolean enableSchedulerInAllNodes = ClusterHandler.getClusterParam("ENABLE_SCHEDULER_IN_NON_SCHEDULER_NODES", false);
			if(enableSchedulerInAllNodes) {
				logger.log(Level.INFO, "TaskEngineService already running... Skipping start scheduler");
				return;
			}
			// Paired with stopScheduler, which sets the property back to true after stopping the
			// service.
			System.setProperty("ignore.scheduler", "false");//NO I18N
			TaskEngineService taskengineService = (TaskEngineService) ServiceUtil.lookup("TaskEngineService");
			taskengineService.start();
			logger.log(Level.INFO, "TaskEngineService started successfully...");
			
			//Replace the task engine's timer with a new one and reschedule its controllers on it
			Class<?> myClass = taskengineService.getClass();

			// getting timer
			Field timerField = myClass.getDeclaredField("timer"); // NO I18N
			timerField.setAccessible(true);
			Timer timer = (Timer) timerField.get(taskengineService);
			timer = new Timer( "FetchAndUpdateTimer"); // NO I18N
			// Writes the new Timer back into the service, so the service holds the timer that the
			// controllers below run on.
			timerField.set(taskengineService, timer);

			// getting refreshController and calling scheduleAtFixedRate
			Field refreshControllerField = myClass.getDeclaredField("refreshController"); // NO I18N
			refreshControllerField.setAccessible(true);
			RefreshController refreshController = (RefreshController) refreshControllerField.get(taskengineService);

			long delay = 10000;
			// Both controllers first run after 10000 ms, then every 600000 ms (10 minutes) for
			// refresh and every 120000 ms (2 minutes) for update. The update controller is skipped
			// only when updatecontroller.disable is "true", in any case.
			timer.scheduleAtFixedRate(refreshController, delay, 600000); // RefreshController refreshes every 10 mins
			if (!(System.getProperty("updatecontroller.disable", "false")).equalsIgnoreCase("true")) {
				timer.scheduleAtFixedRate(TaskEngineService.updateController, delay, 120000); // UpdateController refreshes every 2 mins
			}

			// Refreshes at once instead of waiting for the first timer run 10 seconds later.
			refreshController.refresh();
			
			logger.log(Level.INFO, "TaskEngineService timer scheduled successfully...");
			
		} catch (Exception ex) {
			logger.log(Level.INFO, "startScheduler() : Exception in starting task engine service", ex);
		}
	}
	
	public static void stopScheduler() {
		try {
			TaskEngineService taskengineService = (TaskEngineService) ServiceUtil.lookup("TaskEngineService");
			taskengineService.stop();
			System.setProperty("ignore.scheduler", "true");//NO I18N
			logger.log(Level.INFO, "TaskEngineService stopped successfully...");
		} catch (Exception ex) {
			logger.log(Level.INFO, "stopScheduler() : Exception in stopping task engine service", ex);
		}
	}
	
	public static void startSchedulerInNode(String currentNodeName, String newSchedulerNode) {
		try {
			// Matching names run the scheduler here; any other name is handled by a cluster
			// message to that node.
			if (currentNodeName.equals(newSchedulerNode)) {
				startScheduler();
				logger.log(Level.INFO, "Scheduler started in current node");
			} else {
				startSchedulerInOtherNode(newSchedulerNode);
				logger.log(Level.INFO, "startSchedulerInOtherNode invoked successfully for: " + newSchedulerNode);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in startSchedulerInNode()", e);
		}
	}
	
	/**
	 * Use this method to configure a particular active scheduler node for HA
	 */
	public static void configureActiveSchedulerNodeForHA(String newActiveScheduleNodeName, String currentSchedulerName) {
		// Moves the serving row to the new node by changing only its NODE_ID, so that row keeps
		// its IS_SERVING and PRIORITY values. The scheduler is then stopped on the old node before
		// it is started on the new one.
		try {
			String currentNodeName = ClusterUtil.getCurrNodeName();
			JSONObject rowsAsJSON = new JSONObject();
			rowsAsJSON.put("NODE_ID", ClusterUtil.getNodeId(newActiveScheduleNodeName));
			Criteria criteria = new Criteria(Column.getColumn("ADSClusterSchedulerConfig", "IS_SERVING"), true, 0); //NO I18N
			DBUtil.updateRow("ADSClusterSchedulerConfig", criteria, rowsAsJSON);
			stopSchedulerInNode(currentNodeName, currentSchedulerName);
			startSchedulerInNode(currentNodeName, newActiveScheduleNodeName);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in configureActiveSchedulerNodeForHA()", e);
		}
	}
	
	/**
	 * Use this method to configure a particular active scheduler node for LB
	 */
	public static void configureActiveSchedulerNodeForLB(String newActiveScheduleNodeName, String currentSchedulerName, boolean skipSchedulerRestart) {
		try {
			// First clears IS_SERVING on every row, so that only the row set below ends up
			// serving.
			DBUtil.updateRows("ADSClusterSchedulerConfig", null, "IS_SERVING", "false");
			
			//Add the previous active node to the end of priority list
			Criteria currentSchedulerCriteria = new Criteria(Column.getColumn("ADSClusterSchedulerConfig", "PRIORITY"), 0, 0);
			JSONObject rowsAsJSON = new JSONObject();
			// The highest priority is read before this update. With priorities 0, 1 and 2, the old
			// priority-0 node moves to 3, which puts it last.
			rowsAsJSON.put("PRIORITY", ClusterUtil.getHighestSchedulerPriority() + 1);
			DBUtil.updateRow("ADSClusterSchedulerConfig", currentSchedulerCriteria, rowsAsJSON);

			//Set the new schedule node as IS_SERVING and Priority = 0
			Criteria newSchedulerCriteria = new Criteria(Column.getColumn("ADSClusterSchedulerConfig", "NODE_ID"), ClusterUtil.getNodeId(newActiveScheduleNodeName), 0);
			JSONObject rowData = new JSONObject();
			rowData.put("IS_SERVING", true);
			rowData.put("PRIORITY", 0);
			Row row = DBUtil.getFirstRow("ADSClusterSchedulerConfig", newSchedulerCriteria);
			// A node with no config row gets a new one holding NODE_ID, IS_SERVING and PRIORITY.
			// Otherwise its row is updated, which also resets to 0 a node that was itself just
			// moved to the end.
			if (row == null) {
				rowData.put("NODE_ID", ClusterUtil.getNodeId(newActiveScheduleNodeName));
				DBUtil.addRow("ADSClusterSchedulerConfig", rowData);
			} else {
				DBUtil.updateRow("ADSClusterSchedulerConfig", newSchedulerCriteria, rowData);
			}
			
			// With the flag set, only the table changes and the running schedulers are left as
			// they were.
			if (!skipSchedulerRestart) {
				String currentNodeName = ClusterUtil.getCurrNodeName();
				stopSchedulerInNode(currentNodeName, currentSchedulerName);
				startSchedulerInNode(currentNodeName, newActiveScheduleNodeName);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in configureActiveSchedulerNodeForLB()", e);
		}
	}
	
	/**
	 * Use this method to configure a particular node as passive scheduler node
	 */
	public static void configurePassiveSchedulerNode(String newPassiveScheduleNodeName) {
		try {
			JSONObject rowsAsJSON = new JSONObject();
			rowsAsJSON.put("NODE_ID", ClusterUtil.getNodeId(newPassiveScheduleNodeName));
			// Points the non-serving row at the given node. When no such row exists, it inserts a
			// row carrying only NODE_ID.
			Criteria criteria = new Criteria(Column.getColumn("ADSClusterSchedulerConfig", "IS_SERVING"), false, 0); //NO I18N
			if (DBUtil.getFirstRow("ADSClusterSchedulerConfig", criteria) != null) {
				DBUtil.updateRow("ADSClusterSchedulerConfig", criteria, rowsAsJSON);
			} else {
				DBUtil.addRow("ADSClusterSchedulerConfig", rowsAsJSON);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in configurePassiveSchedulerNode()", e);
		}
	}
	
	public static void stopSchedulerInNode(String currentNodeName, String currentSchedulerNode) {
		try {
			if (currentNodeName.equals(currentSchedulerNode)) {
				stopScheduler();
				logger.log(Level.INFO, "Scheduler stopped in current node");
			} else {
				stopSchedulerInOtherNode(currentSchedulerNode);
				logger.log(Level.INFO, "stopSchedulerInOtherNode invoked successfully for: " + currentSchedulerNode);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in startSchedulerInNode()", e);
		}
	}
	
	public static void startSchedulerInOtherNode(String newActiveScheduleNodeName) {
		try {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("OPERATION", "START_SCHEDULER_IN_NODE");
			ClusterUtil.getClusterInstance().sendMessage(data,ClusterUtil.getClusterInstance().getAddress(newActiveScheduleNodeName),10000l);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in startSchedulerInOtherNode()", e);
			// Rethrown as RuntimeException, which startSchedulerInNode then catches and logs.
			throw new RuntimeException(e);
		}
	}
	
	public static void stopSchedulerInOtherNode(String newActiveScheduleNodeName) {
		try {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("OPERATION", "STOP_SCHEDULER_IN_NODE");
			ClusterUtil.getClusterInstance().sendMessage(data,ClusterUtil.getClusterInstance().getAddress(newActiveScheduleNodeName),10000l);
		} catch (Exception e) {
			// The failure is only logged here, so stopSchedulerInNode still logs success and the
			// configure methods go on to start the new scheduler.
			logger.log(Level.INFO, "Exception in stopSchedulerInOtherNode()", e);
		}
	}
}
