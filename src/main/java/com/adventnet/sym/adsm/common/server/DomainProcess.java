/*
 * Runs actions per domain so that conflicting work on one domain is refused instead of run side by
 * side. Callers use the singleton: set or process makes a key, looks up or creates the domain's
 * ProcessObject in a shared table, checks that domain's current actions, and registers the action
 * under the key. They later poll with waitForProcessCompletion or getProcessStatus using the same
 * key and domain, and finished releases the key. Keys start from System.nanoTime, are kept unique
 * through a shared set, and get the node name appended when clustering is on.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to Manage the actions need to be performed for every domain.
 * Actions of a domain should not take in parallel.
 * Using this class actions are invoked appropriately based on whether
 * another action is already in progress for the same domain
 *
 */
public class DomainProcess {

	/**
	 * Bundle for the default locale; the longer process overload uses a local bundle for the
	 * user's locale instead.
	 */
	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	/**
	 * Every nanoTime value handed out as a key; generateKey relies on this synchronized set to
	 * skip values already used.
	 */
	Set<Long> keySet = null;
	private static Logger logger = Logger.getLogger("DomainLogger");
	private static DomainProcess instance = null;
	/**
	 * Maps a domain name to its ProcessObject; entries are added only through getProcessObject.
	 */
	private Hashtable hash = null;

	/**
	 * Lazily builds the single instance; the second null check inside the class lock stops two
	 * threads that both saw null from each creating one.
	 */
	public static DomainProcess getInstance() {
		if (instance == null) {
			synchronized (DomainProcess.class) {
				if (instance == null) {
					instance = new DomainProcess();
				}
			}
		}
		return instance;
	}

	private DomainProcess() {
		hash = new Hashtable();
		keySet = Collections.synchronizedSet(new HashSet<Long>());
		logger.log(Level.INFO, "DomainProcess initialized..");
	}

	/**
	 * The check and the insert both run under the lock on hash, so concurrent callers asking for
	 * the same new domain get the same ProcessObject.
	 */
	private ProcessObject getProcessObject(String domainName) {
		ProcessObject process = null;
		synchronized (hash) {
			if (hash.get(domainName) == null) {
				process = new ProcessObject(domainName);
				hash.put(domainName, process);
			} else {
				process = (ProcessObject) hash.get(domainName);
			}
		}
		return process;
	}

	/**
	 * Refuses with the message key as the exception text whenever the domain has any current
	 * action, whatever it is; otherwise registers the action and returns the key for finished or
	 * the wait methods.
	 */
	public String set(String domainName, String action) throws Exception {
		String key = generateKey();
		ProcessObject process = getProcessObject(domainName);
		ArrayList currentActions = process.getCurrentActions();
		logger.log(Level.INFO," List of current actions in domain process for the domain " + domainName + " is : " + currentActions);
		if (currentActions.size() > 0) {
			throw new Exception("admp.domain_settings.add-edit_domain.statmsg.updating_progress_please_wait");
		}
		process.set(key, action);
		hash.put(domainName, process);
		return key;
	}

	/**
	 * The domain must already be in hash, placed there by set or process, before this is called
	 * with the key they returned.
	 */
	public void finished(String key, String domainName) {
		ProcessObject process = (ProcessObject) hash.get(domainName);
		process.finished(key);
		keySet.remove(key);
	}

	/**
	 * Runs the conflict checks (skip false) and passes TRUE as isWaitForComplete to startProcess.
	 */
	public String process(String domainName, Long loginId, String action, Hashtable props) throws Exception{
		return process(domainName,loginId,action,props,false, Boolean.TRUE);
	}

	/**
	 * Only add, update, reportSync, delete, home and cluster_scheduler_down block; the first match
	 * in this order picks the message, e.g. current actions [home, delete] give the delete
	 * message. The first three throw the raw message key, the rest a text from the user's locale.
	 * skip true bypasses all checks.
	 */
	public String process(String domainName, Long loginId, String action,Hashtable props,boolean skip,Boolean isWaitForComplete) throws Exception {
		String key = generateKey();
		Locale locale = I18NUtil.getUserLocale(loginId);
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		ProcessObject process = getProcessObject(domainName);
		if(!skip) {
			ArrayList currentActions = process.getCurrentActions();
			logger.log(Level.INFO," List of current actions in domain process for the domain " + domainName + " is : " + currentActions);
			if(currentActions.contains("add")) {
				throw new Exception("admp.domain_settings.add-edit_domain.statmsg.updating_progress_please_wait");
			} else if(currentActions.contains("update")) {
				throw new Exception("admp.domain_settings.add-edit_domain.statmsg.updating_progress_please_wait");
			} else if(currentActions.contains("reportSync")) {
				throw new Exception("admp.domain_settings.add-edit_domain.statmsg.updating_progress_please_wait");
			}else if(currentActions.contains("delete")) {
				throw new Exception(rb.getString("admp.domain_settings.add-edit_domain.statmsg.deleting_progress_add_after_delete"));
			}
			else if(currentActions.contains("home")) {
				throw new Exception(rb.getString("admp.domain_settings.add-edit_domain.statmsg.updation_dashboard_progress_please_wait"));
			}			
			else if(currentActions.contains("cluster_scheduler_down")) {
				throw new Exception(rb.getString("admp.domain_settings.cluster_scheduler_not_reachable"));
			}
		}
		process.startProcess(key, loginId, action,props,Boolean.valueOf(skip),isWaitForComplete);
		return key;
	}
	
	/**
	 * Takes a key made by the caller and names the owning node; no key is generated and no
	 * conflict check is done here.
	 */
	public void process(String domainName, String key, Long loginId, String action,Hashtable<?,?> props,Boolean isWaitForComplete,String ownerNode) throws Exception {
		logger.log(Level.INFO, "Start Process invoked from Node : "+ownerNode );
		ProcessObject process = getProcessObject(domainName);
		process.startProcess(key, loginId, action, props,isWaitForComplete,ownerNode);
	}

	/**
	 * Starts from nanoTime and steps up by one until the set accepts the value: if 1000 is taken
	 * and 1001 is free, the key is "1001", or "1001" followed by the node name when clustering is
	 * on.
	 */
	private String generateKey() {
		Long key = System.nanoTime();
		while(keySet.add(key) == false) {
			key = key+1;
		}
		if(ClusterUtil.isClusteringEnabled()){
			return key.toString() + ClusterUtil.getCurrNodeName();
		}
		return key.toString();
	}

	/**
	 * The map is keyed by process key with the domain as value, the shape the other overload
	 * expects.
	 */
	public void waitForProcessCompletion(String domainName,String key) {
		Hashtable<String, String> domainKey=new Hashtable<String, String>();
		domainKey.put(key, domainName);
		waitForProcessCompletion(domainKey);
	}
	
	
	/**
	 * Polls each key's ProcessObject every 800 ms until it reports completion, one key after
	 * another, so it returns only when all have completed; an interrupted sleep is printed and
	 * polling goes on.
	 */
	public void waitForProcessCompletion(Hashtable<String, String> domainVsKeys) {
		Enumeration e=domainVsKeys.keys();
		while(e.hasMoreElements()) {
			String key=(String)e.nextElement();
			String domainName=domainVsKeys.get(key);	
			ProcessObject po = (ProcessObject) hash.get(domainName);
			while(po.isCompleted(key) == false) {
				try {
					Thread.sleep(800);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Non-blocking check over the same key-to-domain map: "false" if any key is unfinished,
	 * otherwise "true", which includes an empty map.
	 */
	public String getProcessStatus(Hashtable<String, String> domainVsKeys) {
		String syncStatus="true";
		Enumeration e=domainVsKeys.keys();
		while(e.hasMoreElements()) {
			String key=(String)e.nextElement();
			String domainName=domainVsKeys.get(key);	
			ProcessObject po = (ProcessObject) hash.get(domainName);
			if(!(po.isCompleted(key))) {
				syncStatus="false";
			}
		}
		return syncStatus;
	}
	
	/**
	 * Creates an empty ProcessObject for a domain not seen before rather than returning null.
	 */
	public ArrayList<String> getProcessCurrentActions(String domainName) {
		ProcessObject process = getProcessObject(domainName);
		return process.getCurrentActions();
	}
}
