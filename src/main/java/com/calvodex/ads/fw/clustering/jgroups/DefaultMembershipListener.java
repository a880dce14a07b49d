/*
 * Reacts to JGroups membership changes. When clustering is enabled, each accepted view first runs
 * serving-node, scheduler and file-watcher failover checks on the calling thread. Slower work goes
 * to background tasks: one reloads table metadata, resets cached settings and publishes
 * CLUSTER_VIEW_CHANGED; another reloads or starts the load balancer and announces newly joined
 * nodes. A merged view also releases locks through the lock service. The previous view is kept so
 * the joined members can be found.
 */
package com.calvodex.ads.fw.clustering.jgroups;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.calvodex.ads.fw.clustering.AccessModeHandler;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.clustering.FOSUtil;
import com.calvodex.ads.fw.clustering.file.FileWatcher;
import com.calvodex.ads.fw.iprestriction.IPRestrictionHandler;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.onpremise.util.ThreadUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.Address;
import org.jgroups.MembershipListener;
import org.jgroups.MergeView;
import org.jgroups.View;

public class DefaultMembershipListener implements MembershipListener {
	/**
	 * Holds the previously accepted view, which each new view is diffed against. It is replaced at
	 * the end of viewAccepted even when handling throws.
	 */
	private View lastView = null;
	private static Logger logger = Logger.getLogger("ADSLogger");
	@Override
	public void viewAccepted(View view)
	{
		try
		{
			logger.log(Level.INFO, "Cluster View Changed : {0}", view.toString());

			if (ClusterUtil.isClusteringEnabled())
			{
				// Passive load-balancer nodes re-check the serving node. This is skipped on the
				// first restart after setup or SSL, and in REVERSE_PROXY access mode.
				if(!ClusterUtil.isFirstRestartAfterSSl() && !ClusterUtil.isFirstRestartAfterSetup() && ClusterUtil.isPassiveLoadBalancerNode() && ClusterUtil.getClusteringType().equals("LOAD_BALANCING") && !ClusterUtil.getAccessMode().equals("REVERSE_PROXY"))
				{
					FOSUtil.checkServingNode();
				}
				
				if(ClusterUtil.getClusteringType().equals("LOAD_BALANCING") || ClusterUtil.getClusteringType().equals("EXTERNAL_CONFIGURATION"))
				{
					FOSUtil.checkSchedulerFailOver();
				}

				FOSUtil.checkForFileWatcherFailure();
				if(FileWatcher.isFileWatcherNode())
				{
					ClusterHandler.checkAndUpdateNodeStatus();
				}
				
				// In FAILOVER mode, only a node that is not serving re-checks the serving node,
				// under the same restart and access-mode exclusions as above.
				if(!ClusterUtil.isFirstRestartAfterSSl() && !ClusterUtil.isFirstRestartAfterSetup() && ClusterUtil.getClusteringType().equals("FAILOVER") && !ClusterUtil.getAccessMode().equals("REVERSE_PROXY"))
				{
					if(!ClusterUtil.isServingNode())
					{
						FOSUtil.checkServingNode();
					}
				}

				// Metadata is reloaded and state is reset before CLUSTER_VIEW_CHANGED is
				// published, so the topic goes out only after both steps finish.
				ThreadUtil.executeTask(new Runnable() 
				{
					@Override
					public void run()
					{
						reloadMetaData();
						resetAppState();
						try
						{
							Messenger.publish("CLUSTER_VIEW_CHANGED", null);
						}
						catch(Exception e) {
							logger.log(Level.INFO, "Exception in publishing topic CLUSTER_VIEW_CHANGED", e);
						}
					}
				});				

				// Computed before lastView is replaced. Index 0 holds members that joined since
				// the previous view; index 1 holds those that left.
				final Address[][] addresses = View.diff(lastView, view);
				Thread t2 = new Thread(()-> 
				{
					try
					{
						if(AccessModeHandler.isBalancerEnabled() && ClusterUtil.isServingNode() && !ClusterUtil.isFirstRestartAfterSetup() && !ClusterUtil.isFirstRestartAfterSSl())
						{
							if(AccessModeHandler.getLoadBalancerInstance().isRunning())
							{
								logger.log(Level.INFO, "Restarting Balancer as cluster view changed.");
								AccessModeHandler.getLoadBalancerInstance().reload(AccessModeHandler.getConfigForLoadBalancer()); 
								AccessModeHandler.updateLoadBalancerStatus();
							}
	
							// Checked again after the reload branch, so a balancer that was not
							// running, or that stopped during reload, is initialised instead.
							if(!AccessModeHandler.getLoadBalancerInstance().isRunning())
							{
								logger.log(Level.INFO, "Starting Balancer as cluster view changed.");
								AccessModeHandler.getLoadBalancerInstance().init(AccessModeHandler.getConfigForLoadBalancer());
								AccessModeHandler.updateLoadBalancerStatus();
							}
						}
					}
					catch(Exception e)
					{
						logger.log(Level.INFO, "", e);
					}
					// Only the file-watcher node announces joins, and only when at least one
					// member joined. A member whose name lookup throws is left out of the list.
					if(FileWatcher.isFileWatcherNode() && addresses[0].length > 0)
					{
						List<String> joinedNodeNames = new ArrayList<String>();
						for(int i=0; i< addresses[0].length; i++)
						{
							try 
							{
								joinedNodeNames.add(ClusterUtil.getClusterInstance().getName(addresses[0][i]));
							} 
							catch (Exception e) 
							{
								logger.log(Level.INFO, "", e);
							}
						}
						try {
							Messenger.publish("CLUSTER_NEW_NODES_JOINED", joinedNodeNames);
						}
						catch(Exception e) {
							logger.log(Level.INFO, "Exception in publishing topic CLUSTER_NEW_NODES_JOINED", e);
						}
					}
				});
				t2.start();
			}

			// Runs whether or not clustering is enabled. After partitions merge, a separate thread
			// releases the locks held through this node's lock service.
			if(view instanceof MergeView)
			{
				Thread t3 = new Thread(()-> 
				{
					try
					{
						ClusterUtil.getClusterInstance().getLockService().unlockAll();
					}
					catch(Exception e)
					{
						logger.log(Level.INFO, "", e);
					}
				});
				t3.start();
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Error in membership listener", e);
		}
		lastView = view;
	}

	/**
	 * Synchronized on the listener, as reloadMetaData is, so tasks from consecutive view changes
	 * never run these steps at the same time.
	 */
	private synchronized void resetAppState()
	{
		try
		{
			IPRestrictionHandler.resetConfig(0L);
			LogForwardHandler.getInstance().reInitConfig();
			CommonUtil.resetProductCentralizedSettings();
			CommonUtil.resetProductInfos();
			CommonUtil.isAnyProductIntegrated();
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "", e);
		}
	}

	private synchronized void reloadMetaData() 
	{
		try
		{
			Set<String> modules = MetaDataUtil.getAllModuleNames();
			// The parameter is used as a regular expression that each module name is matched against;
			// an empty value disables reload for every non-empty module name.
			String reloadModules = ClusterHandler.getClusterParam("META_RELOAD_MODULES", "");
			for(String moduleName:modules)
			{
				// A value of Cluster.* matches a module named ClusterModule, because matches
				// requires the whole name to fit the pattern.
				if(moduleName.matches(reloadModules))
				{
					try
					{
						DataDictionary loadedDD = SchemaBrowserUtil.getDataDictionary(moduleName);
						List tableDefs = loadedDD.getTableDefinitions();
						for (int i = 0; i < tableDefs.size(); i++)
						{
							TableDefinition tableDef = (TableDefinition) tableDefs.get(i);
							TableDefinition oldTableDef = MetaDataUtil.getTableDefinitionByName(tableDef.name());
							// Only tables unknown locally are added; existing definitions are
							// never replaced.
							if(oldTableDef == null)
							{
								MetaDataUtil.addTableDefinition(moduleName, tableDef);
							}
						}
					}
					catch(MetaDataException e)
					{
						// A metadata error skips the rest of that module, and the loop moves on to
						// the next one.
						logger.log(Level.INFO, "Error in reloadMetaData :: {0}", e.getMessage());
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "", e);
		}
	}

	@Override
	public void suspect(Address address) {
		
	}

	@Override
	public void block() {
		
	}

	@Override
	public void unblock() {
		
	}

}
