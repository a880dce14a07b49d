/*
 * Keeps background dashboard refreshes from overlapping for the same login. Each public entry
 * point builds a key string from the container id, point id and domain name, starts a worker
 * thread, and the worker calls `DashboardReportUtil` to recompute counts or report rows. The
 * shared table `loginIdVsContainers` records every key being worked on: `register` claims a key
 * before work starts, `deregister` releases it after, and a second request for a claimed key is
 * dropped rather than queued. `checkStatus` lets callers ask whether a given container or point is
 * still being refreshed.
 */
package com.adventnet.sym.adsm.common.webclient.dashboard;

import com.adventnet.sym.adsm.common.server.reports.DashboardReportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DashboardRefreshHandler  {
	
	private static DashboardRefreshHandler handler = null;
	
	/**
	 * Maps each login id to the container keys that currently have a worker running. It is only
	 * changed inside `register` and `deregister`, both holding the table's own lock. A login's
	 * list is kept even after it becomes empty.
	 */
	private Hashtable<Long, ArrayList<String>> loginIdVsContainers = null;
	
	static Logger logger = Logger.getLogger("ADSLayoutLogger");
	
	private DashboardRefreshHandler() {
		loginIdVsContainers = new Hashtable<>();
	}

	/**
	 * The instance is created lazily, and the null check is repeated inside the class lock so two
	 * first callers cannot build two handlers.
	 */
	public static DashboardRefreshHandler getInstance() {
		if(handler == null) {
			synchronized (DashboardRefreshHandler.class) {
				if(handler == null) {
					handler = new DashboardRefreshHandler();
				}
			}
		}
		return handler;
	}
	
	
	/**
	 * Same as the full overload with no point id and `getResultRows` false, so only counts are
	 * updated.
	 */
	public void refreshContainer(Long loginId, Long containerId, String domainName, ArrayList reportMappings) {
		refreshContainer(loginId, containerId, domainName, null, reportMappings, false);
	}
	
	/**
	 * The key is the container id, then "P" plus the point id if given, then the domain name if
	 * given. For example, container 5, point 7 and domain "corp" give "5P7corp", and container 5
	 * with no point or domain gives "5".
	 */
	public void refreshContainer(Long loginId, Long containerId, String domainName, Long pointId, ArrayList reportMappings, boolean getResultRows) {
		try{
			String container = containerId.toString();
			
			if(pointId != null) {
				container = container + "P" + pointId.toString();
			}
			
			if(domainName != null) {
				container = container + domainName;
			}
			
			// When the key is already claimed, no thread is started and this call has no effect.
			if(register(loginId, container)) {
				
	            // Only the domain worker passes `domainName` on to `runSelectedReport`; the other
	            // worker uses the overload without a domain.
	            if(domainName != null) {
	                DomainContainerReportAction dcra = new DomainContainerReportAction(loginId, container, domainName, reportMappings, getResultRows);
	                dcra.start();
	            }
	            else {
	                ContainerReportAction cra = new ContainerReportAction(loginId, container, reportMappings, getResultRows);
	                cra.start();
	            }
			}
		} catch (Exception e) {
			// A null `containerId` throws here, before anything is registered, so no key is left
			// claimed.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Builds the same key as `refreshContainer`, so a count update and a report refresh for the
	 * same container exclude each other.
	 */
	public void updateCount(Long loginId, Long containerId, String domainName, Long pointId, ArrayList reportMappings) {
		try{
			String container = containerId.toString();
			
			if(pointId != null) {
				container = container + "P" + pointId.toString();
			}
			
			if(domainName != null) {
				container = container + domainName;
			}
			
			if(register(loginId, container)) {
				ContainerCountAction cca = new ContainerCountAction(loginId, container, reportMappings);
				cca.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void updateCountForContainers(Long loginId, ArrayList<Long> containerIds) {
		updateCountForContainers(loginId, containerIds, null);
	}
	
	/**
	 * Each id in `containerIds` is claimed separately inside the worker, not here, so this call
	 * always starts a thread.
	 */
	public void updateCountForContainers(Long loginId, ArrayList<Long> containerIds, String domainName) {
		
		ContainersCountAction cca = new ContainersCountAction(loginId, containerIds, domainName);
		cca.start();
	}
	
	/**
	 * With the flag true, mappings marked as management reports get full rows while the others get
	 * only counts.
	 */
	public void updateCountWithMgmtReportRows(Long loginId, ArrayList reportMappings) {
		
		CountAction ca = new CountAction(loginId, reportMappings, true);
		ca.start();
	}
	
	public void updateCount(Long loginId, ArrayList reportMappings) {
		
		CountAction ca = new CountAction(loginId, reportMappings, false);
		ca.start();
	}
	

	/**
	 * The set of containers to update is looked up for the login inside the worker; `layoutId` is
	 * stored but the worker does not read it.
	 */
	public void updateCountForLayout(Long loginId, Long layoutId) {
		
		LayoutCountAction lca = new LayoutCountAction(loginId, layoutId);
		lca.start();
	}
	
	
	/**
	 * Worker for one domain-scoped container. It holds the key already claimed by its caller and
	 * releases it when `run` finishes.
	 */
	private class DomainContainerReportAction extends Thread {
    	Long loginId = null;
    	String container = null;
    	String domainName = null;
    	ArrayList reportMappings = null;
    	boolean getResultRows = false;
    	
        public DomainContainerReportAction(Long loginId, String container, String domainName, ArrayList reportMappings, boolean getResultRows) {
        	this.loginId = loginId;
        	this.container = container;
        	this.domainName = domainName;
        	this.reportMappings = reportMappings;
        	this.getResultRows = getResultRows;
        	super.setName("DomainContainerReportActionThread");
        }
    
        public void run() {
        	
        	if(getResultRows) {
        		DashboardReportUtil.runSelectedReport(domainName, loginId, reportMappings);
        	}
        	else {
        		DashboardReportUtil.updateSelectedReportCount(loginId, reportMappings);
        	}
        	// Releasing the key lets a later request for the same container start a new worker.
        	deregister(loginId, container);
        }
	}
	
	
	private class ContainerReportAction extends Thread {
    	Long loginId = null;
    	String container = null;
    	ArrayList reportMappings = null;
    	boolean getResultRows = false;
    	
        public ContainerReportAction(Long loginId, String container, ArrayList reportMappings, boolean getResultRows) {
        	this.loginId = loginId;
        	this.container = container;
        	this.reportMappings = reportMappings;
        	this.getResultRows = getResultRows;
        	super.setName("ContainerReportActionThread");
        }
    
        public void run() {
        	
        	if(getResultRows) {
        		DashboardReportUtil.runSelectedReport(loginId, reportMappings);
        	}
        	else {
        		DashboardReportUtil.updateSelectedReportCount(loginId, reportMappings);
        	}
        	deregister(loginId, container);
        }
	}
	
	
	/**
	 * Count-only worker for one container key claimed by `updateCount`.
	 */
	private class ContainerCountAction extends Thread {
    	Long loginId = null;
    	String container = null;
    	ArrayList reportMappings = null;
    	
        public ContainerCountAction(Long loginId, String container, ArrayList reportMappings) {
        	this.loginId = loginId;
        	this.container = container;
        	this.reportMappings = reportMappings;
        	super.setName("ContainerCountActionThread");
        }
    
        public void run() {
        	DashboardReportUtil.updateSelectedReportCount(loginId, reportMappings);
        	deregister(loginId, container);
        	
        }
	}
	
	private class ContainersCountAction extends Thread {
    	ArrayList<Long> containerIds = null;
    	Long loginId = null;
    	String domainName = null;
    	
        public ContainersCountAction(Long loginId, ArrayList<Long> containerIds, String domainName) {
        	this.loginId = loginId;
        	this.containerIds = containerIds;
        	this.domainName = domainName;
        	super.setName("ContainersCountActionThread");
        }
    
        /**
         * Claims all keys first and runs the updates afterwards. Containers whose keys are already
         * taken are skipped entirely.
         */
        public void run() {
        	
        	try {
        		ArrayList<String> registeredKeys = new ArrayList<String> ();
        		ArrayList reportMappingsArray = new ArrayList ();
        		
        		for(int i=0; i< containerIds.size(); i++) {
        			Long containerId = containerIds.get(i);
        			
        			// These keys never carry a point id, so "5corp" here matches a
        			// `refreshContainer` call with no point id, but not one with a point.
        			String container = containerId.toString();
            		
		            if(domainName != null) {
		            	container = container + domainName;
		            }
        			
        			// Mappings are fetched for every container, including ones whose key turns out
        			// to be already claimed; those results are simply discarded.
        			ArrayList tempReportMappings = DashboardUtil.getReportMappings(containerId, domainName);
        			if(register(loginId, container)) {
        				reportMappingsArray.add(tempReportMappings);
        				registeredKeys.add(container);
        			}
        		}
        		
        		// `registeredKeys` and `reportMappingsArray` are filled in the same order, so
        		// index i of one matches index i of the other.
        		for(int i=0; i < registeredKeys.size(); i++) {
        			DashboardReportUtil.updateSelectedReportCount(loginId, (ArrayList) reportMappingsArray.get(i));
                	deregister(loginId, registeredKeys.get(i));
        		}
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }
	}
	
	
	/**
	 * Works per report mapping rather than per container. Each mapping is claimed, and then run,
	 * one at a time.
	 */
	private class CountAction extends Thread {
    	Long loginId = null;
    	ArrayList reportMappings = null;
    	boolean runWithMgmtReportRows = false;
    	
        public CountAction(Long loginId, ArrayList reportMappings, boolean runWithMgmtReportRows) {
        	this.loginId = loginId;
        	this.reportMappings = reportMappings;
        	this.runWithMgmtReportRows = runWithMgmtReportRows;
        	super.setName("CountActionThread");
        }
    
        public void run() {
        	
        	try {
        		ArrayList<String> registeredKeys = new ArrayList<String> ();
        		ArrayList reportMappingsArray = new ArrayList ();
        		
        		for(int i=0; i< reportMappings.size(); i++) {
        			HashMap reportMapping = (HashMap) reportMappings.get(i);
        			String domainName = (String) reportMapping.get("domainName");
        			// The point id is read from the mapping's `dashboardReportMapping` entry; a
        			// missing entry throws here and ends the whole loop.
        			Long pointId = (Long) reportMapping.get("dashboardReportMapping");
        			
        			// The key has no container id, for example "P7corp". `checkStatus` looks up
        			// this form as its second key.
        			String container = "P" + pointId.toString();
            		
		            if(domainName != null) {
		            	container = container + domainName;
		            }
		            
        			if(register(loginId, container)) {
        				reportMappingsArray.add(reportMapping);
        				registeredKeys.add(container);
        			}
        		}
        		
        		for(int i=0; i < registeredKeys.size(); i++) {
        			HashMap reportMapping = (HashMap) reportMappingsArray.get(i);
        			// `DashboardReportUtil` takes a list, so each mapping is wrapped in a
        			// one-element list and processed alone.
        			ArrayList singleReportMappingInArrayForm = new ArrayList();
        			singleReportMappingInArrayForm.add(reportMapping);
        			// Full report rows are fetched only when the flag is set and the mapping's
        			// `isMgmtReport` entry is true; every other case updates counts only.
        			if(runWithMgmtReportRows && reportMapping.containsKey("isMgmtReport") && (Boolean) reportMapping.get("isMgmtReport")) {
        				DashboardReportUtil.runSelectedReport(loginId, singleReportMappingInArrayForm);
        			}
        			else {
        			DashboardReportUtil.updateSelectedReportCount(loginId, singleReportMappingInArrayForm);
        			}
                	deregister(loginId, registeredKeys.get(i));
        		}
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }
	}
	
	private class LayoutCountAction extends Thread {
    	Long loginId = null;
    	Long layoutId = null;
    	
        public LayoutCountAction(Long loginId, Long layoutId) {
        	this.loginId = loginId;
        	this.layoutId = layoutId;
        	super.setName("LayoutCountActionThread");
        }
    
        public void run() {
        	
        	try {
        		// The containers come from `DashboardReportUtil` for the login alone. Each element
        		// is a map holding `containerId` and `domainName`.
        		ArrayList containersHashList = DashboardReportUtil.getContainersForLayoutRefresh(loginId);
        		
        		ArrayList<String> registeredKeys = new ArrayList<String> ();
        		ArrayList reportMappingsArray = new ArrayList ();
        		
        		for(int i=0; i< containersHashList.size(); i++) {
        			HashMap containerHash = (HashMap) containersHashList.get(i);
        			
        			Long containerId = (Long) containerHash.get("containerId");
        			String domainName = (String)containerHash.get("domainName");
        			String container = containerId.toString();
        			
        			if(domainName != null) {
		            	container = container + domainName;
		            }
        			
        			ArrayList tempReportMappings = DashboardUtil.getReportMappings(containerId, domainName);
        			if(register(loginId, container)) {
        				reportMappingsArray.add(tempReportMappings);
        				registeredKeys.add(container);
        			}
        		}
        		
        		for(int i=0; i < registeredKeys.size(); i++) {
        			DashboardReportUtil.updateSelectedReportCount(loginId, (ArrayList) reportMappingsArray.get(i));
                	deregister(loginId, registeredKeys.get(i));
        		}
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }
	}
	

	// Marks a container as being refreshed; returns false if a refresh is already running for it
	private boolean register(Long loginId, String container) {

		// Checking the list and adding the key happen under one lock, so only one of two
		// concurrent callers can claim the same key. The first claim for a login creates its list.
		synchronized (loginIdVsContainers) {
			if (loginIdVsContainers.get(loginId) == null) {
				loginIdVsContainers.put(loginId, new ArrayList<String>());
			}

			ArrayList<String> containers = loginIdVsContainers.get(loginId);
			if (containers.contains(container)) {
				logger.log(Level.INFO, container + " is already present for loginId: " + loginId);
				return false;
			}
			containers.add(container);
			logger.log(Level.FINE, container + " is registered for loginId: " + loginId);
		}
		return true;
	}

	/**
	 * Releasing a key that was never claimed, or for a login with no list, only logs at INFO and
	 * changes nothing.
	 */
	private void deregister(Long loginId, String container) {

		synchronized (loginIdVsContainers) {
			ArrayList<String> containers = loginIdVsContainers.get(loginId);
			if (containers == null) {
				logger.log(Level.INFO, loginId + " is not initialized for any refresh");
			} else if (containers.contains(container)) {
				containers.remove(container);
				logger.log(Level.FINE, container + " is deregistered for loginId: " + loginId);
			} else {
				logger.log(Level.INFO, container + " is not present for loginId: " + loginId);
			}
		}
	}

	// Reports whether a refresh is running for the container key or for the point key alone
	public boolean checkStatus(Long loginId, Long containerId, String domainName, Long pointId) {
		
		// Builds two keys: the full one and a point-only one. With container 5, point 7 and domain
		// "corp", these are "5P7corp" and "P7corp". The second key matches work started by
		// `CountAction`. Without a point id the second key is just the domain name, or "" if there
		// is none.
		String container = "";
		String container2 = "";
		
		if(containerId != null) {
			container = container + containerId.toString();
		}
		if(pointId != null) {
			container = container + "P" + pointId.toString();
			container2 = container2 + "P" + pointId.toString();
		}
		if(domainName != null) {
			container = container + domainName;
			container2 = container2 + domainName;
		}
		
		// The table is read without taking the lock that `register` and `deregister` use.
		ArrayList<String> containers = loginIdVsContainers.get(loginId);
		if(containers != null) {
			return containers.contains(container) || containers.contains(container2);
		}
		return false;
	}
}
