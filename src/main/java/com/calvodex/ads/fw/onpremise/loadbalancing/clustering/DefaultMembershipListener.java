/*
 * Reacts to each new cluster membership view. A primary node stamps PRIMARY_ALIVE, refreshes node
 * status, reloads or starts the balancer and announces newly joined nodes. On other nodes, when
 * the primary is inactive, the coordinator either refreshes node status or marks the visible
 * members inactive, depending on whether a majority is present. Every view also triggers a
 * metadata reload and an application-state reset on a background task, and a merge view releases
 * this node's cluster locks.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing.clustering;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.calvodex.ads.fw.iprestriction.IPRestrictionHandler;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.balancer.BalancerHandler;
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
import org.jgroups.util.Util;

public class DefaultMembershipListener implements MembershipListener {
	/**
	 * View from the previous call, used by View.diff; it is replaced at the end of viewAccepted
	 * even when handling fails.
	 */
	private View lastView = null;

	private static Logger logger = Logger.getLogger("ADSLogger");

	public void viewAccepted(View view) {
		try {
			if (ClusterUtil.isClusteringEnabled()) {

				boolean isPrimary = ClusterUtil.isPrimaryNode();
				if (isPrimary) {
					updateIsPrimaryAlive(String.valueOf(System.currentTimeMillis()));
					if (lastView == null) {
						
					}
				} else {
					if (!ClusterUtil.isPrimaryNodeActive()) {

						// Only the coordinator of the new view acts, so a single member decides
						// the reaction.
						boolean isCoord = Util.isCoordinator(view, ClusterManager.getInstance().getAddress());
						if (isCoord) {
							int size = ClusterUtil.getClusterSize();
							// Without a majority (except in a two-node cluster), the visible members are marked inactive
							if ((view.getMembers().size() >= Math.floor(size / 2) + 1) || size == 2) {
								ThreadUtil.executeTask(new Runnable() {
									@Override
									public void run() {
										ClusterHandler.checkAndUpdateNodeStatus();
									}
								});
							} else {
								final List<Address> addresses = view.getMembers();
									ThreadUtil.executeTask(new Runnable() {
										@Override
										public void run() {
						
											ClusterHandler.markNodesInactive(addresses, "Network partition or primary unavailable");
										}
									});
							}
						}
					}
				}
				
				// Runs off the membership thread, so the metadata reload and the reset that
				// follows do not hold up view handling.
				ThreadUtil.executeTask(new Runnable() {
					@Override
					public void run() {
						reloadMetaData();
						resetAppState();
					}
				});
				
				
				if (ClusterUtil.isPrimaryNode()) {
					// diff returns joined members in the first array and departed ones in the
					// second; only the first is used below.
					final Address[][] addresses = View.diff(lastView, view);
					// Status is updated first, then a running balancer is reloaded and a stopped
					// one is started.
					new Thread() {
						public void run() {
							try {
								ClusterHandler.checkAndUpdateNodeStatus();
								if (BalancerHandler.getBalancer().isRunning()) {
									BalancerHandler.getBalancer().reload();
								}
								if (!BalancerHandler.getBalancer().isRunning()) {
									BalancerHandler.getBalancer().start();
								}
							} catch (Exception e) {
								logger.log(Level.INFO, "", e);
							}
							if (addresses[0].length > 0) {
								List<String> joinedNodeNames = new ArrayList<String>();
								for (int i = 0; i < addresses[0].length; i++) {
									joinedNodeNames.add(ClusterManager.getInstance().getName(addresses[0][i]));
								}
								// Joined nodes are announced on CLUSTER_NEW_NODES_JOINED except on
								// the first restart after setup.
								if (!ClusterUtil.isFirstRestartAfterSetup()) {
									try {
										Messenger.publish("CLUSTER_NEW_NODES_JOINED", joinedNodeNames);
									} catch (Exception e) {
										logger.log(Level.INFO, "Exception in publishing topic CLUSTER_NEW_NODES_JOINED", e);
									}
								}
							}
						}
					}.start();
				}

				// After a merge, every lock this node holds through the lock service is released.
				if (view instanceof MergeView) {
					new Thread() {
						public void run() {
							ClusterManager.getInstance().getLockService().unlockAll();
						}
					}.start();
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in membership listener", e);
		}
		this.lastView = view;
	}

	/**
	 * Synchronized like reloadMetaData so tasks from successive views run one at a time; the first
	 * failure is logged and the remaining resets are skipped.
	 */
	private synchronized void resetAppState() {
		try {
			IPRestrictionHandler.resetConfig(0L);
			LogForwardHandler.getInstance().reInitConfig();

			CommonUtil.resetProductCentralizedSettings();
			CommonUtil.resetProductInfos();
			CommonUtil.resetProductParams();
			CommonUtil.isAnyProductIntegrated();
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}

	}

	/**
	 * Scans modules whose names fully match the META_RELOAD_MODULES regular expression and adds
	 * only unknown table definitions, so repeated views add no duplicates; a MetaDataException
	 * skips just that module.
	 */
	private synchronized void reloadMetaData() {
		try {
			Set<String> modules = MetaDataUtil.getAllModuleNames();
			String reloadModules = ClusterUtil.getClusterParam("META_RELOAD_MODULES", "");
			for (String moduleName : modules) {
				if (moduleName.matches(reloadModules)) {
					try {
						DataDictionary loadedDD = SchemaBrowserUtil.getDataDictionary(moduleName);
						List tableDefs = loadedDD.getTableDefinitions();
						for (int i = 0; i < tableDefs.size(); i++) {
							final TableDefinition tableDef = (TableDefinition) tableDefs.get(i);
							if (MetaDataUtil.getTableDefinitionByName(tableDef.name()) == null) {
								MetaDataUtil.addTableDefinition(moduleName, tableDef);
							}
						}
					} catch (MetaDataException e) {
						logger.log(Level.INFO, "Error in reloadMetaData ::" + e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}

	}

	/**
	 * Stores the given value, a millisecond timestamp from viewAccepted, as PRIMARY_ALIVE.
	 */
	private void updateIsPrimaryAlive(String isAlive) {
		ClusterUtil.setClusterParam("PRIMARY_ALIVE", isAlive);
	}

	/**
	 * Suspicion and blocking need no handling here; membership changes are handled in
	 * viewAccepted.
	 */
	public void suspect(Address address) {
	}

	public void block() {
	}

	public void unblock() {
	}

}
