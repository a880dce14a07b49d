/*
 * Periodic JGroups rule that, while clustering is enabled, lets the primary node refresh node
 * status and makes a non-scheduler node stop its scheduler when another node started it after a
 * node change.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing.clustering;

import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.protocols.rules.Rule;

public class NodeStatusUpdater extends Rule 
{
	@Override
	public String name()
	{
		return NodeStatusUpdater.class.getSimpleName();
	}

	@Override
	public String description()
	{
		return "Updates the status of nodes timely";
	}

	@Override
	public boolean eval()
	{
		// JGroups calls trigger only when this returns true, so the rule does nothing while
		// clustering is off.
		return ClusterUtil.isClusteringEnabled();
	}

	@Override
	public String condition()
	{
		return null;
	}

	@Override
	public void trigger() throws Throwable
	{
		try
		{
			if(ClusterUtil.isPrimaryNode())
			{
				ClusterHandler.checkAndUpdateNodeStatus();
			}
			boolean isScheduleRunningInOtherNode = false;
			String nodeName = ClusterUtil.getCurrNodeName();
			String schedulerStartedAfterChange = ClusterUtil.getClusterParam("SCHEDULER_STARTED_AFTER_NODE_CHANGE");
			// Example: on node n1, a parameter of n2 or an unset parameter counts as running
			// elsewhere; only n1, in any letter case, counts as here.
			if(!nodeName.equalsIgnoreCase(schedulerStartedAfterChange))
			{
				isScheduleRunningInOtherNode = true;
			}
			boolean stopScheduler = (!ClusterUtil.isSchedulerNode() && isScheduleRunningInOtherNode);
			// The scheduler is stopped unless the ignore.scheduler system property holds something
			// other than false; unset counts as false.
			if(stopScheduler && "false".equalsIgnoreCase(System.getProperty("ignore.scheduler", "false")))
			{
				ClusterUtil.stopAndIgnoreScheduler();
			}
		}
		catch(Exception exception)
		{
			Logger.getLogger("ADSLogger").log(Level.INFO, "", exception);
		}
	}

}
