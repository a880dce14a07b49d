/*
 * Moves the task engine scheduler between cluster nodes and records the choice in
 * ADSClusterSchedulerConfig, where a row with IS_SERVING true names the node running the scheduler
 * and a row with IS_SERVING false names the failover node. configureActiveSchedulerNode rewrites
 * the serving row, then stops the scheduler on the old node and starts it on the new one. It acts
 * directly when the target is the current node and otherwise sends an OPERATION message through
 * the cluster instance. The static isServerStarted flag decides whether startScheduler also
 * rebuilds the service's timer, and most methods log and swallow exceptions instead of passing
 * them on.
 */
package com.calvodex.ads.fw.clustering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.RefreshController;
import com.adventnet.taskengine.internal.TaskEngineService;
import com.calvodex.ads.fw.clustering.impl.SerializationUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.Message;
import org.json.JSONArray;
import org.json.JSONObject;

public class ClusterSchedulerUtil 
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Stays false until setServerStarted is called. While false, startScheduler only starts the
	 * service and leaves its timer alone.
	 */
	private static boolean isServerStarted = false;
	
	public static void setServerStarted()
	{
		isServerStarted = true;
	}
	
	public static void addSchedulerDetails(JSONObject nodeDetails) 
	{
		try {
			
		Long nodeId = ClusterUtil.getNodeId((String) nodeDetails.get("NODE_NAME"));
		
		boolean isPrimary = nodeDetails.getBoolean("IS_PRIMARY");
		
		// The primary node looks for a row with its own NODE_ID, and any other node looks for any
		// non-serving row. A row is inserted only when that lookup is empty, so only the first
		// non-primary node to arrive gets a passive row. For example, once one IS_SERVING false
		// row exists, a third node inserts nothing.
		Criteria criteria;
		if(isPrimary)
		{
			criteria = new Criteria(Column.getColumn("ADSClusterSchedulerConfig", "NODE_ID"), nodeId, QueryConstants.EQUAL);
		}
		else
		{
			criteria = new Criteria(Column.getColumn("ADSClusterSchedulerConfig", "IS_SERVING"), false, QueryConstants.EQUAL);
		}
		DataObject schedulerDetailsDO = CommonUtil.getPersistence().get("ADSClusterSchedulerConfig", criteria);
		
		if(schedulerDetailsDO.isEmpty())
		{
			Row row = new Row("ADSClusterSchedulerConfig");
			row.set("NODE_ID", nodeId);
			row.set("IS_SERVING", isPrimary);
			row.set("PRIORITY", isPrimary ? 0 : 1);
			schedulerDetailsDO.addRow(row);
			CommonUtil.getPersistence().add(schedulerDetailsDO);
		}
		
		}catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in addSchedulerDetails", e);
		}
	}
	
	public static JSONObject getSchedulerConfig() 
	{
		JSONObject schedulerConfig = new JSONObject();
		
		try
		{
			JSONArray allNodeDetails  = JSONUtil.convertToJSONArray(ClusterUtil.getAllNodeDetails());
			
			JSONArray nodeNames = new JSONArray(ClusterHandler.getValues(allNodeDetails, "NODE_NAME"));
			
			JSONArray nodeDisplayNames = new JSONArray(ClusterHandler.getValues(allNodeDetails, "NODE_DISPLAY_NAME"));
			
			schedulerConfig.put("NODE_NAMES", nodeNames);
			schedulerConfig.put("NODE_DISPLAY_NAMES", nodeDisplayNames);
			schedulerConfig.put("SCHEDULER_NODE", ClusterUtil.getDisplayNameFromNodeName(ClusterHandler.getSchedulerNodeName()));
			schedulerConfig.put("FOS_SCHEDULER_NODE", ClusterUtil.getDisplayNameFromNodeName(ClusterHandler.getFailOverSchedulerNode()));
			
		}catch(Exception e)
		{
			// On an exception the object is still returned, holding only the keys put before the
			// failure, possibly none.
			logger.log(Level.SEVERE,"", e);
		}
		
		return schedulerConfig;
	}
	
	public static void startScheduler() {
		try {
			// ignore.scheduler is cleared before the start here, and stopScheduler sets it back to
			// true after the stop.
			System.setProperty("ignore.scheduler","false");
			TaskEngineService taskengineService = ((TaskEngineService)ServiceUtil.lookup("TaskEngineService"));
			taskengineService.start();
			logger.log(Level.INFO,"TaskEngineService started successfully...");
			if(isServerStarted) {
				// Replace the task engine's internal timer and reschedule its controllers on it
				Class<?> myClass = taskengineService.getClass();
				Field timerField = myClass.getDeclaredField("timer");
				timerField.setAccessible(true);
				Timer timer = (Timer) timerField.get(taskengineService);
				timer = new Timer("FetchAndUpdateTimer");
				timerField.set(taskengineService, timer);
				Field refreshControllerField = myClass.getDeclaredField("refreshController");
				refreshControllerField.setAccessible(true);
				RefreshController refreshController = (RefreshController) refreshControllerField.get(taskengineService);
				// The first runs come after 10000 ms. After that, refreshController repeats every
				// 600000 ms (10 minutes) and updateController every 120000 ms (2 minutes).
				long delay = 10000;
				timer.scheduleAtFixedRate(refreshController,delay,600000L);
				// updateController stays unscheduled only when the updatecontroller.disable
				// property is "true", ignoring case. When the property is absent, it is scheduled.
				if(!System.getProperty("updatecontroller.disable","false").equalsIgnoreCase("true")) {
					timer.scheduleAtFixedRate(TaskEngineService.updateController,delay,120000L);
				}
				// Runs one refresh now instead of waiting for the first timer run.
				refreshController.refresh();
				}
			logger.log(Level.INFO,"TaskEngineService timer scheduled successfully...");
		} catch(Exception ex) {
			logger.log(Level.INFO, "startScheduler() : Exception in starting task engine service", ex);
		}
	}
	
	public static boolean stopScheduler() {
		try {
			TaskEngineService taskengineService = ((TaskEngineService)ServiceUtil.lookup("TaskEngineService"));
			taskengineService.stop();
			System.setProperty("ignore.scheduler","true");
			logger.log(Level.INFO,"TaskEngineService stopped successfully...");
			// Returns true only when stop returned without throwing; any exception gives false.
			return true;
		} catch(Exception ex) {
			logger.log(Level.INFO, "stopScheduler() : Exception in stopping task engine service", ex);
		}
		return false;
	}
	
	public static void startSchedulerInNode(String currentNodeName, String newSchedulerNode) {
		try 
		{
			// A target equal to this node starts the service in this JVM. Any other name is sent
			// START_SCHEDULER_IN_NODE, and a RuntimeException from that send is caught and logged
			// below, so callers never learn of the failure.
			if(currentNodeName.equals(newSchedulerNode)) {
				startScheduler();
				logger.log(Level.INFO, "Scheduler started in current node");
			}
			else {
				startSchedulerInOtherNode(newSchedulerNode);
				logger.log(Level.INFO, "startSchedulerInOtherNode invoked successfully for: "+newSchedulerNode);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ClusterHandler.startSchedulerInNode()", e);
		}
	}

	public static void configureActiveSchedulerNode(String newActiveScheduleNodeName, String currentSchedulerName) {
		try 
		{
			String currentNodeName = ClusterUtil.getCurrNodeName();
			JSONObject rowsAsJSON = new JSONObject();
			rowsAsJSON.put("NODE_ID", ClusterUtil.getNodeId(newActiveScheduleNodeName));
			// Every row with IS_SERVING true gets the new NODE_ID. The old scheduler's name comes
			// from the caller, not from this row.
			Criteria criteria = new Criteria(Column.getColumn("ADSClusterSchedulerConfig", "IS_SERVING"), true, QueryConstants.EQUAL);
			DBUtil.updateRow("ADSClusterSchedulerConfig", criteria, rowsAsJSON);
			// Stopping before starting keeps the old and new nodes from running the scheduler
			// together. When both names are equal, the same node is stopped and then started.
			stopSchedulerInNode(currentNodeName, currentSchedulerName);
			startSchedulerInNode(currentNodeName, newActiveScheduleNodeName);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ClusterHandler.configureActiveSchedulerNode()", e);
		}
	}

	public static void configurePassiveSchedulerNode(String newPassiveScheduleNodeName) {
		try 
		{
			JSONObject rowsAsJSON = new JSONObject();
			rowsAsJSON.put("NODE_ID", ClusterUtil.getNodeId(newPassiveScheduleNodeName));
			Criteria criteria = new Criteria(Column.getColumn("ADSClusterSchedulerConfig", "IS_SERVING"), false, QueryConstants.EQUAL);
			// Updates the existing non-serving row, or inserts one when none exists. rowsAsJSON
			// holds only NODE_ID, so this call sets no IS_SERVING or PRIORITY value.
			if(DBUtil.getFirstRow("ADSClusterSchedulerConfig", criteria) != null) {
				DBUtil.updateRow("ADSClusterSchedulerConfig", criteria, rowsAsJSON);		
			} else {
				DBUtil.addRow("ADSClusterSchedulerConfig", rowsAsJSON);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ClusterHandler.configurePassiveSchedulerNode()", e);
		}
	}

	public static void stopSchedulerInNode(String currentNodeName, String currentSchedulerNode) {
		try 
		{
			if(currentNodeName.equals(currentSchedulerNode)) {
				stopScheduler();
				logger.log(Level.INFO, "Scheduler stopped in current node");
			}
			else {
				stopSchedulerInOtherNode(currentSchedulerNode);
				logger.log(Level.INFO, "stopSchedulerInOtherNode invoked successfully for: "+currentSchedulerNode);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ClusterHandler.startSchedulerInNode()", e);
		}
	}

	public static void startSchedulerInOtherNode(String newActiveScheduleNodeName) {
		try 
		{
			HashMap<String, Object> data = new HashMap<>();
			data.put("OPERATION", "START_SCHEDULER_IN_NODE");
			ClusterUtil.getClusterInstance().sendMessage(data, ClusterUtil.getClusterInstance().getAddress(newActiveScheduleNodeName), 10000L);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ClusterHandler.startSchedulerInOtherNode()", e);
			// Wraps the failure so that startSchedulerInNode's catch receives it and logs it a
			// second time.
			throw new RuntimeException(e);
		}
	}

	public static boolean stopSchedulerInOtherNode(String activeScheduleNodeName) {
		try 
		{
			HashMap<String, Object> data = new HashMap<>();
			data.put("OPERATION", "STOP_SCHEDULER_IN_NODE");
			Message msg = ClusterUtil.getClusterInstance().sendMessage(data, ClusterUtil.getClusterInstance().getAddress(activeScheduleNodeName), 10000L);
			// The reply buffer is deserialized and its RESPONSE_DATA value unboxed. A null reply
			// or a missing key throws, and the catch below then returns false.
			return (boolean) SerializationUtil.deserailize(msg.getBuffer()).get("RESPONSE_DATA");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ClusterHandler.stopSchedulerInOtherNode()", e);
		}
		return false;
	}
	
}
