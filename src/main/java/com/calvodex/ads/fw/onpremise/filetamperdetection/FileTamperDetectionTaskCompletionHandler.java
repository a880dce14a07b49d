/*
 * After the scan task succeeds, shuts the product down when the SHUTDOWN_ACTION setting is on and
 * tampered files exist. In HA mode it first sets the SHUTDOWN_FOS_SERVER product parameter. With
 * clustering enabled, the cluster adapter runs shutdown on tampered nodes and decides whether this
 * node stops too. A failed task does nothing.
 */
package com.calvodex.ads.fw.onpremise.filetamperdetection;

import com.adventnet.taskengine.TaskCompletionHandler;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.onpremise.adapter.ClusterAdapter;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

public class FileTamperDetectionTaskCompletionHandler implements TaskCompletionHandler
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	@Override
	public void onSuccess(TaskContext ctx) throws Exception
	{ 
		JSONObject fileTamperDetectionParamValues = FileTamperDetectionUtil.getFileTamperDetectionParamValue();

		if(fileTamperDetectionParamValues.optBoolean("SHUTDOWN_ACTION") && FileTamperDetectionUtil.isTamperedFilesPresent())
		{

			if(HAHandler.isHAEnabled())
			{
				CommonUtil.setProductParamValue("SHUTDOWN_FOS_SERVER", "true");
			}

			ClusterAdapter clusterAdapter = (ClusterAdapter) ADSObjectBuilder.getClusterAdapter();
			
			// Defaults to true so that without clustering, or with no adapter, the current server
			// always stops.
			boolean includeForCurrentNode = true;
			if(clusterAdapter != null && clusterAdapter.isClusteringEnabled())
			{
				includeForCurrentNode = clusterAdapter.performShutdownActionsInTamperedNodes();
			}

			if(includeForCurrentNode)
			{
				shutDownCurrentServer();
			}
		}
	}
	
	@Override
	public void onFailure(TaskContext ctx) throws Exception
	{}
	
	public static void shutDownCurrentServer()
	{
		logger.log(Level.INFO, "FileTamperDetectionTaskCompletionHandler - Product Shutdown");
		// The property is set before the stop so it is in place while shutdown runs; the wrapper
		// then exits with code 1.
		System.setProperty("skipSingleShutdown", "true");
		WrapperManager.stop(1);
	}
}
