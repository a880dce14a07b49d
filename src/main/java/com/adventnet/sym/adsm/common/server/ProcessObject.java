/*
 * Tracks and runs long background jobs for one directory domain: adding, syncing, updating,
 * deleting and report refreshes. Each job is recorded in a status table keyed by a caller-supplied
 * key, whose entry holds the action name and an "isCompleted" string flag. `startProcess` records
 * the entry and creates an `Action` thread. That thread runs the sync-heavy actions one at a time
 * under a per-instance lock and always marks the entry finished at the end. When clustering is
 * enabled, only the scheduler-running node executes jobs. Other nodes forward start requests and
 * "what is running" queries to it by cluster message, and the executing node messages the owner
 * node back when a job ends. Object syncs go to the shared sync load balancer, and the caller can
 * poll until the view sync completes.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.adsync.ADReportBaseSyncImpl;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.adsync.PostADSyncHandler;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.fileserver.ManageFileServerList;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTApi;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.GAppsAdminConfiguration;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.o365.OMPIntegrationHandler;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.Queue;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.reports.AdvancedReportsInterface;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.InputsUtil;
import com.adventnet.sym.adsm.common.server.util.OSUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.wengine.WeeklyReportSyncTask;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.adsync.ADSyncLoadBalancer;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.calvodex.o365.server.reports.ReportsJob;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance per domain. Every sync helper below reads the instance's `domainName` field, not
 * its own `domainName` parameter, so a call on this object always targets the domain stored here.
 */
public class ProcessObject {

    /**
     * Domain all syncs and messages refer to. It is set in the constructor and overwritten by
     * `runAllObjectSync`.
     */
    private String domainName = null;
    /**
     * Values are inner `Hashtable`s holding the "action" and "isCompleted" keys. "isCompleted" is
     * stored as the strings "true" or "false", never as a `Boolean`, and every reader compares
     * strings.
     */
    private Hashtable hash = null;
    /**
     * Lock held by `Action.run` around all sync-type actions, so at most one such action for this
     * domain runs at a time per instance. Others block until it is released.
     */
    private Object syncObj = null;
    /**
     * Second lock, shared only by the "delete" action and the "home" report. A home report waits
     * for a running delete, but not for other sync actions.
     */
    private Object dashboardObj = null;
    private static Logger logger = Logger.getLogger("DomainLogger");

    public ProcessObject(String dName) {
        this.domainName = dName;
        hash = new Hashtable(); //key=process key, value={action, isCompleted=true/false}
        syncObj = new Object();
        dashboardObj = new Object();
    }

    /**
     * Returns the names of actions whose entry is still "false". On a clustered node that is not
     * the scheduler node, it asks the scheduler node instead of reading the local table. In that
     * case the list may hold the marker "cluster_scheduler_down".
     */
    public ArrayList<String> getCurrentActions() {
        ArrayList<String> list=new ArrayList<String>();
        if(ClusterUtil.isClusteringEnabled() && !isDedicatedNode())
        	{
        	return getCurrentActionsFromDedicatedNode();
        	}
            else
            {
            logger.log(Level.FINE," Properties in the Process Object for the domain "+domainName+" is : "+hash);
            Enumeration e=hash.keys();
            while(e.hasMoreElements()) {
               String key=(String)e.nextElement();
               Hashtable stat=(Hashtable)hash.get(key);
               String action=(String)stat.get("action");
               String isCompleted=(String)stat.get("isCompleted");
               // Entries already marked "true" stay in the table and are skipped here. They are
               // never removed in this class.
               if(isCompleted.equalsIgnoreCase("false")){list.add(action);}
            }
            return list;
          }   
    }
    
    /**
     * Records a pending entry without starting any work. When clustering is enabled it does
     * nothing, so in a cluster only `startProcess` paths create entries.
     */
    public void set(String key, String action) {
    	if(!ClusterUtil.isClusteringEnabled())
        {
	    	Hashtable status=new Hashtable();
	        status.put("action", action);
	        status.put("isCompleted", "false");
	        hash.put(key, status);
       }
    }

    /**
     * Returns the live status table for the key, not a copy, or null for an unknown key.
     */
    public Hashtable get(String key) {
        return (Hashtable) hash.get(key);
    }

    /**
     * Marks an existing entry done. An unknown key is ignored and no entry is created.
     */
    public void finished(String key) {
        logger.log(Level.FINE, "Finished process for key : "+key);
        Hashtable stat=(Hashtable)hash.get(key);
        if(stat!=null)
        {
            stat.put("isCompleted", "true");
        }
    }

    /**
     * Chooses where the job runs. Without clustering it runs here with no owner node. On the
     * scheduler node it runs here with this node as owner. On any other clustered node it is
     * forwarded to the scheduler node, again with this node named as owner. The `skip` argument is
     * not read.
     */
    public void startProcess(String key, Long loginId, String action, Hashtable props, Boolean skip, Boolean isWaitForComplete) {
        if(ClusterUtil.isClusteringEnabled())
        {
        	if(!isDedicatedNode())
        	{
                startProcessInDedicatedNode(key, loginId, action, props, isWaitForComplete, ClusterUtil.getCurrNodeName());
        	}
        	else
        		{
        		startProcess(key, loginId, action, props, isWaitForComplete, ClusterUtil.getCurrNodeName());
        		}
        }
        else
        {
        	// The null owner node makes `finishProcessInNode` skip the cross-node notification
        	// when the job ends.
        	startProcess(key, loginId, action, props, isWaitForComplete, (String)null);
        }
    }
    
    /**
     * The entry is written before the thread is created, because `Action.run` reads it back in its
     * finally block and expects it to exist. Reusing a key replaces the earlier entry.
     */
    public void startProcess(String key, Long loginId, String action, Hashtable props, Boolean isWaitForComplete, String ownerNode) {
        Hashtable status=new Hashtable();
        status.put("action", action);
        status.put("isCompleted", "false");
        hash.put(key, status);
        logger.log(Level.FINE, "Initiating process "+action+" for key : "+key);
        new Action(key, action, loginId, props, isWaitForComplete, ownerNode);
    }
        
    /**
     * Worker thread for one job. The constructor starts the thread itself, so building an `Action`
     * is enough to launch it.
     */
    public class Action extends Thread
    {
        private String action=null;
        private String key=null;
        private Long loginId=null;
        private Hashtable props=null;
        private Boolean isWaitForComplete = Boolean.FALSE;
        /**
         * Public flag that flips to TRUE in the finally block of `run`, after the status entry and
         * `DomainProcess` have been updated.
         */
        public Boolean isCompleted = Boolean.FALSE;
        /**
         * Node that requested the job. It is null when clustering is off.
         */
        private String ownerNode = null;
        public Action(String k, String ac, Long l, Hashtable<?, ?> p, Boolean isWaitForComplete, String on)
        {
            key=k;
            loginId=l;
            action=ac;
            props=p;
            this.isWaitForComplete = isWaitForComplete;
            ownerNode = on;
            // The thread name embeds the action, for example "ProcessObj-update-Thread".
            super.setName("ProcessObj-"+action+"-Thread");
            // `start` is called last so that every field is assigned before `run` can read it.
            start();
        }

        public void run()
        {
        	logger.log(Level.FINE, "Starting process "+action+" for key : "+key);
            try {
            // Every branch inside this block runs under the per-domain lock. An action string that
            // matches none of them, such as "home", passes through quickly and only holds the lock
            // briefly.
            synchronized(syncObj)
            {
            	logger.log(Level.FINE, "Started process "+action+" for key : "+key);
                // Action names are matched case-insensitively, so "Update" and "update" behave the
                // same.
                if(action.equalsIgnoreCase("add"))
                {
                    addDomainDatas(domainName, loginId);
                    // Runs only after the domain data load in `addDomainDatas` returns, including
                    // its early return when the server is unreachable.
                    HDTApi.getInstance().updateAuthObject();
                }
                else if(action.equalsIgnoreCase("addOtherSync"))
                {
                    addOtherSyncDomainDatas(domainName, loginId);
                }
                else if(action.equalsIgnoreCase("update"))
                {
                    updateDomainDatas(domainName, loginId, props, isWaitForComplete);
                }
                else if(action.equalsIgnoreCase("reportSync"))
                {
                    doReportSync(domainName, loginId, props, isWaitForComplete);
                }
                else if(action.equalsIgnoreCase("scheduleUpdate"))
                {
                	scheduleUpdate(domainName, loginId);
                }
                else if(action.equalsIgnoreCase("otherObjectsUpdate"))
                {
                	updateOtherObjects(domainName,loginId);
                }
                else if(action.equalsIgnoreCase("delete"))
                {
                    try
                    {
                        // Delete also takes the dashboard lock, so it cannot overlap a "home"
                        // report running `ReportHandler.runSelectedReport`.
                        synchronized (dashboardObj) {
                            DomainUtil.deleteDomainDatas(domainName);
                        }
                    }
                    catch(Exception e)
                    {
                        // A failed delete is only printed. The finally block still marks the job
                        // finished.
                        e.printStackTrace();
                    }
                }
                else if(action.equalsIgnoreCase("adexplorer"))
                {
                    updateADExplorerAttributes(domainName, loginId, props, true);
                }
            }
            if(action.equalsIgnoreCase("add"))
            {
                Boolean autoSync=true;
            }
            else if(action.equalsIgnoreCase("home"))
            {
             synchronized(dashboardObj)
             {
                 ReportHandler.runSelectedReport(domainName, loginId, props);
            }
        }

            } finally {
            // Runs whether the action returned normally or threw. The entry is flipped to "true",
            // `DomainProcess` is told, and in a cluster the owner node is notified, so a failing
            // job never stays "pending".
            Hashtable status=(Hashtable)hash.get(key);
            status.put("isCompleted", "true");
            DomainProcess.getInstance().finished(key, domainName);
            isCompleted = Boolean.TRUE;
            if(ClusterUtil.isClusteringEnabled())
            {
            	// Only this call performs any cross-node messaging on completion.
            	// `finishProcessInNode` sends nothing when the owner is null or is this node.
            	finishProcessInNode(key, domainName, action, ownerNode);
            }
            logger.log(Level.FINE, "Finished process "+action+" for key : "+key);
            }
            
        }
        
        /**
         * Syncs contacts, groups, users and computers in that order, with incremental sync and
         * waiting for each to finish before the next. An exception stops the remaining steps, but
         * `runSyncAndWaitForCompletion` already catches its own failures.
         */
        private void addOtherSyncDomainDatas(String domainName, Long loginId) {
            try
            {
                runSyncAndWaitForCompletion("CONTACT_REPORTS", ADSyncConstants.CONTACT_SYNC_ATTR, Boolean.FALSE, Boolean.TRUE);
                runSyncAndWaitForCompletion("GROUP_REPORTS", ADSyncConstants.GROUP_SYNC_ATTR, Boolean.FALSE, Boolean.TRUE);
                runSyncAndWaitForCompletion("USER_REPORTS", ADSyncConstants.USER_SYNC_ATTR, Boolean.FALSE, Boolean.TRUE);
                runSyncAndWaitForCompletion("COMPUTER_REPORTS", ADSyncConstants.COMPUTER_SYNC_ATTR, Boolean.FALSE, Boolean.TRUE);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
    }

    /**
     * Refreshes the data behind the AD explorer view. Each directory class (OU, user, contact,
     * group, computer) is synced incrementally using only the LDAP attributes configured for that
     * view. Then the cloud reports are run and awaited, and finally the report generation record
     * is updated. `props` must supply "resourceBundle" and "generationId". If any step throws, the
     * rest, including the generation update, is skipped.
     */
    public void updateADExplorerAttributes(String domainName, Long loginId, Hashtable props, boolean isWaitForCompletion)
    {
        try
        {
            logger.log(Level.INFO,"updateADExplorerAttributes process starts");
            AdventNetResourceBundle rb = (AdventNetResourceBundle) props.get("resourceBundle");
            boolean isFullSync = false;//Incremental sync
            ReportAttributeHandler attributeHandler = ReportAttributeHandler.getInstance();
            ArrayList<String> attributeList = null;
            Hashtable attributeHash = null;
            String[] attributes = null;

            //OU sync
            logger.log(Level.FINE,"ADExplorer OU sync process starts");
            attributeHash = attributeHandler.getADExplorerViewAttributes("organizationalUnit");
            attributeList = attributeHandler.getLdapNameList(attributeHash);
            // The sized array passed to `toArray` is filled in place. An empty attribute list
            // yields an empty array, which is still submitted as a sync.
            attributes = new String[attributeList.size()];
            attributes = attributeList.toArray(attributes);
            runSyncAndWaitForCompletion("OU_REPORTS", attributes, isFullSync, isWaitForCompletion);

            //User sync
            logger.log(Level.FINE,"ADExplorer user sync process starts");
            attributeHash = attributeHandler.getADExplorerViewAttributes("user");
            attributeList = attributeHandler.getLdapNameList(attributeHash);
            //objectGUID is always synced for users
            if( !attributeList.contains("objectGUID") )
            {
                attributeList.add("objectGUID");
            }

            attributes = new String[attributeList.size()];
            attributes = attributeList.toArray(attributes);
            runSyncAndWaitForCompletion("USER_REPORTS", attributes, isFullSync, isWaitForCompletion);

            //Contact sync
            logger.log(Level.FINE,"ADExplorer contact sync process starts");
            attributeHash = attributeHandler.getADExplorerViewAttributes("contact");
            attributeList = attributeHandler.getLdapNameList(attributeHash);
            attributes = new String[attributeList.size()];
            attributes = attributeList.toArray(attributes);
            runSyncAndWaitForCompletion("CONTACT_REPORTS", attributes, isFullSync, isWaitForCompletion);

            //Group sync
            logger.log(Level.FINE,"ADExplorer group sync process starts");
            attributeHash = attributeHandler.getADExplorerViewAttributes("group");
            attributeList = attributeHandler.getLdapNameList(attributeHash);
            attributes = new String[attributeList.size()];
            attributes = attributeList.toArray(attributes);
            runSyncAndWaitForCompletion("GROUP_REPORTS", attributes, isFullSync, isWaitForCompletion);

            //Computer sync
            logger.log(Level.FINE,"ADExplorer computer sync process starts");
            attributeHash = attributeHandler.getADExplorerViewAttributes("computer");
            attributeList = attributeHandler.getLdapNameList(attributeHash);
            attributes = new String[attributeList.size()];
            attributes = attributeList.toArray(attributes);
            runSyncAndWaitForCompletion("COMPUTER_REPORTS", attributes, isFullSync, isWaitForCompletion);

            //O365 sync
            logger.log(Level.FINE,"ADExplorer O365 sync process starts");
            String reportNames[] = {"GROUP_MEMBERS", "MFA_ENABLED_USERS", "ADMIN_ROLES","MBX_AND_PERMISSIONS", "ALL_USERS" };
            // The report names are passed as a batch, and each returned job is polled every 200 ms
            // until it reports completion. A null entry in the returned list is skipped by the
            // loop condition.
            ArrayList<ReportsJob> reportsJobs = OMPIntegrationHandler.runO365Reports(reportNames, domainName);
            for(ReportsJob reportsJob : reportsJobs) {
                while( reportsJob != null && !reportsJob.isCompleted() ) {
                    Thread.sleep(200);
                }
            }

            //GApps sync
            logger.log(Level.FINE,"ADExplorer GApps sync process starts");
            Properties gAppsConfigProp = GAppsAdminConfiguration.getGAppsConfigData(domainName, CommonUtil.ADMIN_LOGIN_ID);
            // The Google Apps report runs only when configuration exists for this domain under the
            // admin login.
            if(gAppsConfigProp != null) {
                Properties reportDetails = CommonUtil.getProperties(ReportHandler.getReportDetails(55), "ADSMReports");
                String listenerClass = reportDetails.getProperty("CLASS_NAME");
                // The report class is loaded by the name stored in the report definition for id
                // 55. It is built through its `(Integer, Long, AdventNetResourceBundle)`
                // constructor, executed, and then polled every 500 ms until its status controller
                // completes.
                AdvancedReportsInterface report = (AdvancedReportsInterface) Class.forName(listenerClass.trim())
                        .getConstructor(Integer.class, Long.class, AdventNetResourceBundle.class)
                        .newInstance(55,loginId,rb);
                report.executeTask(domainName,loginId);
                while( !report.getStatusController().isCompleted() ) {
                    Thread.sleep(500);
                }
            }

            Long generationId = (Long) props.get("generationId");
            // Reached only if every earlier step succeeded, because any exception jumps to the
            // catch.
            ReportHandler.updateReportGenerationDetails(generationId, 1, "", loginId, null);
            logger.log(Level.INFO,"updateADExplorerAttributes process finished");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    
    /**
     * Initial load for a newly added domain. If the AD server cannot be reached, the domain's DC
     * configuration row gets a status message key and nothing else runs. Otherwise forest,
     * Exchange, LCS and Lync server data is filled first, then objects are synced, then mailboxes,
     * policies and file servers are loaded. Replication sync is started last on its own thread.
     */
    public void addDomainDatas(String domainName, Long loginId)
    {
        if(!ADHandler.checkServerStatus(domainName,loginId))
        {
            String tableDCName="ADSMDCConfiguration";
            String message = "admp.domain_settings.add-edit_domain.statmsg.unable_to_contact_server";
            if(ClusterUtil.isClusteringEnabled()){
                // In a cluster the message key points at the scheduler node instead of the local
                // server.
                message = "admp.domain_settings.add-edit_domain.statmsg.unable_to_contact_server_scheduler";
            }
            updateDomainErrorMessage(tableDCName, message);
            logger.log(Level.INFO,"Status update of scheduleUpdate : ADServer Not Running. Updates quits");
            return;
        }
        else
        {
            ForestHandler.addGCs(domainName, false); //populate GC servers
            ForestHandler.filltrustDetails(domainName);    // populate trust details
            ForestHandler.updateTrustedDomainName(domainName);    // populate trust details
            ExchangeHandler.addExchangeServers(domainName, loginId, false);
            LCSServerHandler.addLCSServers(domainName, loginId);
            LyncServerHandler.updateServerDetails(domainName, loginId); //to add lync front end servers

            ExchangeHandler.addExchangeOfflineAddressList(domainName , loginId, false);
            
         // Failures in configuration loading or object sync are only printed, so the mailbox,
         // policy and file-server steps below still run.
         try{
            //update configured details
            HDTDomainHandler.getConfiguredValues(domainName, loginId);
            // The newly-added flag makes `runAllObjectSync` wait only for the OU sync. It then
            // starts the user sync without waiting and launches the cross-domain member update
            // thread.
            runAllObjectSync(domainName, false, true);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        
            //People profile - to load the security principal for the newly added objects
            ADReportBaseSyncImpl adsync = new ADReportBaseSyncImpl();
            adsync.updateSecurityPrincipals(domainName, loginId);

            ExchangeHandler.addMailBoxObjects(domainName, loginId, false);
                    
            PolicyHandler.addPolicies(domainName, loginId);
           
            ManageFileServerList.addFileServers(domainName, loginId, true);
           
            DomainHandler.updateAdminPrivilegeStatus(domainName);
            
            //start replication sync
            ReplicationUtil.ReplSyncThread rsT = new ReplicationUtil.ReplSyncThread(domainName,Boolean.TRUE);
            // The replication thread is started and not joined, so the caller's job is marked
            // finished while replication may still be running.
            rsT.start();
        }
        
    }
    
    /**
     * Scheduled refresh. When the server is reachable, it creates the domain's SID table if the
     * metadata has no definition for it, loads the configured values, runs a full object sync
     * cycle with waits, and pushes server details to the login configuration.
     */
    public void scheduleUpdate(String domainName, Long loginId)
    {
        
        if(!ADHandler.checkServerStatus(domainName,loginId))
        {
            logger.log(Level.INFO,"Status update of scheduleUpdate : ADServer Not Running. Updates quits");
            return;
        }
        else
        {
        try 
        {
            String sidTableName = CommonUtil.getSIDTableName(domainName);
            TableDefinition tableDefinition = com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(sidTableName);
            if (tableDefinition == null) 
            {
                // Must run before the object sync, which presumably writes into this table.
                SidTableUtil.createSIDTable(sidTableName);
            }
     
            HDTDomainHandler.getConfiguredValues(domainName, loginId);   //loads configured values of the domain
            runAllObjectSync(domainName, false, false);
            
            //Updating server details to AAALoginConfs
    	    HelpdeskUtil.updateAAALoginConfigurations(domainName);
            	
            
            }
            catch(Exception e){
                e.printStackTrace();
            }
         }
    }
        
    /**
     * Refreshes everything except the directory object syncs: domain and forest details, servers,
     * mailboxes, policies, GPO data, caches, organisation attributes, cloud tables, helpdesk and
     * workflow technician data. It ends by recording the DC time. An unreachable server returns
     * before anything changes, and any exception aborts the remaining steps.
     */
    public void updateOtherObjects(String domainName, Long loginId) 
    {
      try{
	  NativeError nativeError = new NativeError();
	  if(!ADHandler.checkServerStatus(domainName,loginId))
	        {
	            logger.log(Level.INFO,"Status update of scheduleUpdate : ADServer Not Running. Updates quits");
	            return;
	        }
	  else{
	      // The cached domain entry is dropped first, so that the configured values read next come
	      // from the database and not from stale cache.
	      DomainUtil.getDomainCacheMgr().removeCacheData(domainName); //flush cached info to fetch new entries from DB 

	      // Configured values are read with login id 1L here, not with the caller's `loginId`.
	      Properties domainConfiguredValues = HDTDomainHandler.getConfiguredValues(domainName, 1L);
		    
	      Properties domainDetails=ADHandler.GetDomainDetails(domainConfiguredValues, nativeError);
	      DomainHandler.updateDomainFunctionalLevel(domainName, domainDetails); 
	      // Copies of both `Properties` objects are passed, so the forest update works on its own
	      // copies and the originals are left untouched by it.
	      ForestHandler.updateForestDetails(domainName, (Properties)domainDetails.clone(), (Properties)domainConfiguredValues.clone()); 
	      DomainUtil.addLocalRootDomainNamingContext();
	      // True means the forest already exists and is being re-synced. False is used only when
	      // adding a new domain.
	      ForestHandler.addGCs(domainName, true); //false->addnew domain forest, true->synching domain forest
	      ExchangeHandler.addExchangeServers(domainName, loginId, true);
	      LCSServerHandler.addLCSServers(domainName, loginId, true);
	      LyncServerHandler.updateServerDetails(domainName, loginId); //to update lync servers and front end servers in tables
	      ExchangeHandler.addExchangeOfflineAddressList(domainName, loginId, true);
	      ExchangeHandler.addMailBoxObjects(domainName, loginId, true);
	      PolicyHandler.addPolicies(domainName, loginId);
	      OSUtil.updateOSTable(domainName);
	          DomainUtil.updateUpnSuffixes(domainName, loginId);
	      GPOMgmtHandler.updateWMIFilters(domainName, loginId);
	      GPOMgmtHandler.syncGPODetails(domainName, loginId);

	      //updating cache - for new entries
	      DomainInfoCache.getInstance().reInitializeExchangeServerCache(domainName);
	      DomainInfoCache.getInstance().reInitializeExchangeStoreCache(domainName);
	      DomainInfoCache.getInstance().reInitializemailboxStoresVsDefaultQuotasCache();
	        
	      //People profile - to load the security principal for the newly added objects
	      ADReportBaseSyncImpl adsync = new ADReportBaseSyncImpl();
	    adsync.updateSecurityPrincipals(domainName, loginId);

	    // reflecting title, office, department, company attribute values from AD
	    Boolean titleIsSyncWithAD = InputsUtil.getRefValue("TITLE_IS_SYNC_WITH_AD");
	    Boolean deptIsSyncWithAD = InputsUtil.getRefValue("DEPT_IS_SYNC_WITH_AD");
	    Boolean officeIsSyncWithAD = InputsUtil.getRefValue("OFFICE_IS_SYNC_WITH_AD");
	    Boolean compIsSyncWithAD = InputsUtil.getRefValue("COMP_IS_SYNC_WITH_AD");

	    // The base-table refresh for users and contacts runs once, and only if at least one of the
	    // four attributes is set to follow AD. Each enabled flag then updates both the user and
	    // the contact general-details tables.
	    if ( titleIsSyncWithAD || deptIsSyncWithAD || officeIsSyncWithAD || compIsSyncWithAD ) {

		DomainHandler.checkForBaseTableRefresh(domainName, loginId, new String[]{"User", "CONTACT"}, true);

		if (titleIsSyncWithAD) {
		    InputsUtil.updateOrgAttribValuesFromAD(domainName, "ADSMUserGeneralDetails", "TITLE", "TITLE");
		    InputsUtil.updateOrgAttribValuesFromAD(domainName, "ADSMContactGeneralDetails", "TITLE", "TITLE");
		}
		if (deptIsSyncWithAD) {
		    InputsUtil.updateOrgAttribValuesFromAD(domainName, "ADSMUserGeneralDetails", "DEPARTMENT", "DEPT");
		    InputsUtil.updateOrgAttribValuesFromAD(domainName, "ADSMContactGeneralDetails", "DEPARTMENT", "DEPT");
		}
		if (officeIsSyncWithAD) {
		    InputsUtil.updateOrgAttribValuesFromAD(domainName, "ADSMUserGeneralDetails", "OFFICE", "OFFICE");
		    InputsUtil.updateOrgAttribValuesFromAD(domainName, "ADSMContactGeneralDetails", "OFFICE", "OFFICE");
		}
		if (compIsSyncWithAD) {
		    InputsUtil.updateOrgAttribValuesFromAD(domainName, "ADSMUserGeneralDetails", "COMPANY", "COMPANY");
		    InputsUtil.updateOrgAttribValuesFromAD(domainName, "ADSMContactGeneralDetails", "COMPANY", "COMPANY");
		}
	    }

	      // Updating major details in office365 related tables for O365 objects.
	      O365MgmtHandler.updateDomainData(domainName);
	      // Updating major details in googleapp related tables for Gapps objects.
	      GoogleAppMgmtHandler.updateDomainData(domainName);	      
	       
	      //Updating server details to AAALoginConfs
	      HelpdeskUtil.updateAAAUserConfigurations(domainName);
	      
	      //Update ADMP group configurations
	      ADMPGroupDelegationUtil.updateADMPGroupConfigurations(domainName);
	      
	      // Update technician and workflow technician group data
	      ArrayList<Long> loginIds = HelpdeskUtil.getAllHDTs(domainName);
	      logger.log(Level.INFO,"Group data update started for loginIds:"+loginIds);
	      AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
	      // Technician data is rebuilt for every helpdesk technician of the domain, all with the
	      // resource bundle of the calling login.
	      for(Long id : loginIds){
		  TechnicianDataHandler.getDataHandler().updateTechnicianData(id, rb);
	      }
	      logger.log(Level.INFO,"Group data update completed for loginIds:"+loginIds);
	      syncGroupOUBasedWFTechnicians(rb);
	      //Force-out disabled or deleted accounts belonging to domain 
	      HelpdeskUtil.forceOutDeletedorDisabledAcc(domainName); 
	      
	      //remove deleted objects from User table
	       
	      Boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
	       // Deleted objects are purged from the user base table only when GDPR compliance is
	       // enabled.
	       if(isGDPRComplianceEnabled){
		   removeDeletedObjectsFromBaseTable("ADSMUserGeneralDetails");
	       
		}
	      // Runs last, so it is skipped whenever an earlier step throws.
	      DomainInfoCache.getInstance().setDcTime(domainName);
	  }
      }
      catch(Exception e){
              e.printStackTrace();
          }
          
     }
    
    /**
     * Recomputes group- and OU-based workflow technician data and their requesters' result data
     * for every enabled workflow technician. The admin login id is skipped.
     */
    public void syncGroupOUBasedWFTechnicians(AdventNetResourceBundle rb){
	ArrayList<Long> wfTechIdList = RequesterHandler.getEnabledWftLoginIds();
	for(Long loginId : wfTechIdList) {
	    if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
		WorkflowGroupHandler.getHandler().updateGroupBasedWFT(loginId , rb);
		WFRequesterUtil.updateResultDataOfRequester(loginId);	    
	    }
	}
	logger.log(Level.INFO,"Updated workflow loginIds:"+wfTechIdList);
    }
    /**
     * Report data sync. If the server is reachable, it ensures the SID table exists, runs a full
     * object sync cycle, then syncs group membership and primary groups. Both branches do those
     * same syncs. The else branch, taken when `isSidTableUpdated(domainName, 0)` is false, also
     * alters the SID table and clears this domain's object-count rows for report id 0.
     */
    public void doReportSync(String domainName, Long loginId, Hashtable props, Boolean isWaitForCompletion) 
    {
        if (!ADHandler.checkServerStatus(domainName, loginId)) {
            logger.log(Level.INFO, "Status update of scheduleUpdate : ADServer Not Running. Updates quits");
            return;
        } else {
            try {
                String sidTableName = CommonUtil.getSIDTableName(domainName);
                TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(sidTableName);
                if (tableDefinition == null) {
                    SidTableUtil.createSIDTable(sidTableName);
                }
                // The object sync in `runAllObjectSync` always waits. Only the two group syncs
                // here honour `isWaitForCompletion`.
                if (SidTableUtil.isSidTableUpdated(domainName, 0)) {
                    runAllObjectSync(domainName, false, false); //to sync objects

                    //Group member and primary group sync
                    runSyncAndWaitForCompletion("GROUP_REPORTS", ADSyncConstants.MEMBER_SYNC_ATTR, false, isWaitForCompletion);
                    runSyncAndWaitForCompletion("GROUP_REPORTS", ADSyncConstants.PRIMARY_GROUP_SYNC_ATTR, false, isWaitForCompletion);
                } else {
                    runAllObjectSync(domainName, false, false);

                    runSyncAndWaitForCompletion("GROUP_REPORTS", ADSyncConstants.MEMBER_SYNC_ATTR, false, isWaitForCompletion);
                    runSyncAndWaitForCompletion("GROUP_REPORTS", ADSyncConstants.PRIMARY_GROUP_SYNC_ATTR, false, isWaitForCompletion);
                    // Runs only after the member and primary-group syncs, so the table change
                    // follows the data load.
                    SidTableUtil.alterSIDTable(domainName);

                    // The deletion is restricted to rows whose DOMAIN_NAME is this domain and
                    // whose REPORT_ID is 0.
                    Criteria c = new Criteria(Column.getColumn("ADSMADObjectsCount", "DOMAIN_NAME"), domainName, 0);
                    c = c.and(new Criteria(Column.getColumn("ADSMADObjectsCount", "REPORT_ID"), 0, 0));
                    CommonUtil.getPersistence().delete(c);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Syncs OUs first and always waits for them. For an existing domain it then syncs contacts,
     * groups, users and computers in order, waiting for each. For a newly added domain it only
     * starts the user sync without waiting and then launches the cross-domain member thread. The
     * method overwrites this object's `domainName`, which every later helper call reads.
     */
    public void runAllObjectSync(String domainName, Boolean isFullSync, Boolean isNewlyAddedDomain){
        this.domainName = domainName;
        try 
        {
            Boolean isWaitForCompletion = Boolean.TRUE;
            //OU sync
            runSyncAndWaitForCompletion("OU_REPORTS", ADSyncConstants.OU_SYNC_ATTR, isFullSync, isWaitForCompletion);

            //Contact, group, user and computer sync
            if (!isNewlyAddedDomain) {
                runSyncAndWaitForCompletion("CONTACT_REPORTS", ADSyncConstants.CONTACT_SYNC_ATTR, isFullSync, isWaitForCompletion);
                runSyncAndWaitForCompletion("GROUP_REPORTS", ADSyncConstants.GROUP_SYNC_ATTR, isFullSync, isWaitForCompletion);
                runSyncAndWaitForCompletion("USER_REPORTS", ADSyncConstants.USER_SYNC_ATTR, isFullSync, isWaitForCompletion);
                runSyncAndWaitForCompletion("COMPUTER_REPORTS", ADSyncConstants.COMPUTER_SYNC_ATTR, isFullSync, isWaitForCompletion);
            } else {
                //Runs only the user sync, without waiting, for a newly added domain
                runSyncAndWaitForCompletion("USER_REPORTS", ADSyncConstants.USER_SYNC_ATTR, isFullSync, false);
            }
            
            if(isNewlyAddedDomain)
            {
                // This thread is started here and not joined, so it may still run after this
                // method returns.
                new CrossDomainAction(domainName).start(); 
            }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    /**
     * Background thread that updates group member details across domains. Unlike `Action`, its
     * constructor does not start it, so the caller must call `start`.
     */
    public class CrossDomainAction extends Thread
    {
        String domainName = null;
        public CrossDomainAction(String domainName)
        {
            this.domainName = domainName;
            super.setName("CrossDomainActionThread");
        }
        public void run()
        {
            logger.log(Level.INFO, "Starting the cross domain group members details updatation for the domain ::: "+domainName);
            ADReportBaseSyncImpl adsync = new ADReportBaseSyncImpl();
            adsync.updateCrossDomainMemberDetails(domainName);
            logger.log(Level.INFO, "Completed the cross domain group members details updatation for the domain ::: "+domainName);
        }
    }
    /**
     * Processes the update names in `props` "actionList" in list order, matching each
     * case-insensitively. Unrecognised names are ignored. An optional "isFullSync" Boolean
     * switches every sync in the run to a full sync. At the end, a status message key is written
     * to the DC configuration row: success when the server was reachable, otherwise an
     * unable-to-contact key. An exception skips the rest of the list and the message update.
     */
    public void updateDomainDatas(String domainName, Long loginId, Hashtable props, Boolean isWaitForCompletion)
    {
        try
        {
            boolean isFullSync = false;//Incremental sync
            String message = "admp.domain_settings.common.statmsg.success";
            String tableDCName = "ADSMDCConfiguration";

            if(ADHandler.checkServerStatus(domainName, loginId))
            {

                ArrayList updates = (ArrayList)props.get("actionList");
                Column column = null;
                Criteria criteria = null;
                // Only a non-null value overrides the incremental default, so an absent key keeps
                // incremental sync.
                if(props.get("isFullSync")!=null)
                    isFullSync = (Boolean)props.get("isFullSync");

                for (int i = 0; i < updates.size(); i++) 
                {
                    String update = (String) updates.get(i);
                    if ( update.equalsIgnoreCase("OU") )
                    {
                        runSyncAndWaitForCompletion("OU_REPORTS", ADSyncConstants.OU_SYNC_ATTR, isFullSync, isWaitForCompletion);
                    } 
                    else if( update.equalsIgnoreCase("CONTACT") ) 
                    {
                        runSyncAndWaitForCompletion("CONTACT_REPORTS", ADSyncConstants.CONTACT_SYNC_ATTR, isFullSync, isWaitForCompletion);
                    } 
                    else if( update.equalsIgnoreCase("Group") )
                    {
                        runSyncAndWaitForCompletion("GROUP_REPORTS", ADSyncConstants.GROUP_SYNC_ATTR, isFullSync, isWaitForCompletion);
                    } 
                    else if ( update.equalsIgnoreCase("Others") )
                    {
                        runSyncAndWaitForCompletion("USER_REPORTS", ADSyncConstants.USER_SYNC_ATTR, isFullSync, isWaitForCompletion);
                        runSyncAndWaitForCompletion("COMPUTER_REPORTS", ADSyncConstants.COMPUTER_SYNC_ATTR, isFullSync, isWaitForCompletion);
                    } 
                    else if ( update.equalsIgnoreCase("User") )
                    {
                        runSyncAndWaitForCompletion("USER_REPORTS", ADSyncConstants.USER_SYNC_ATTR, isFullSync, isWaitForCompletion);
                    } 
                    else if( update.equalsIgnoreCase("Computer") ) 
                    {
                        runSyncAndWaitForCompletion("COMPUTER_REPORTS", ADSyncConstants.COMPUTER_SYNC_ATTR, isFullSync, isWaitForCompletion);
                    } 
                    else if( update.equalsIgnoreCase("GroupPolicyContainer") )
                    {
                        Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
                        //updating GPO details for the domain
                        ADSyncHandler.synchronizeData(domainDetails, new String[]{"GroupPolicyContainer"}, true, isFullSync);
                    } 
                    else if( update.equalsIgnoreCase("Exchange") ) 
                    {
                        // Clears the cached domain entry before the forest and server updates
                        // below, so that they read fresh values.
                        DomainUtil.getDomainCacheMgr().removeCacheData(domainName);
                        ForestHandler.updateForestDetails(domainName);
                        ForestHandler.addGCs(domainName, true); //false->addnew domain forest, true->synching domain forest
                        ForestHandler.filltrustDetails(domainName); //populate trust details
                        ForestHandler.updateTrustedDomainName(domainName); //populate trust details
                        ExchangeHandler.addExchangeServers(domainName, loginId, true);
                        ExchangeHandler.addExchangeOfflineAddressList(domainName, loginId, true);
                        PolicyHandler.addPolicies(domainName, loginId);
                        LCSServerHandler.addLCSServers(domainName, loginId, true);
                        LyncServerHandler.updateServerDetails(domainName, loginId); //to add/update lync front end servers

                        //updating cache - for new values
                        DomainInfoCache.getInstance().reInitializeExchangeStoreCache(domainName);
                        DomainInfoCache.getInstance().reInitializemailboxStoresVsDefaultQuotasCache();
                        DomainInfoCache.getInstance().reInitializeExchangeServerCache(domainName);
                        DomainUtil.updateUpnSuffixes(domainName, loginId);
                        GPOMgmtHandler.updateWMIFilters(domainName, loginId);
                        
                        //updating whether the user is an Admin of GC or not
                        if(props.get("checkAdminPrivilegeGC") != null)
                        {
                            System.out.println("while updating dom settings...updateAdminPrivilegeStatus");
                            DomainHandler.updateAdminPrivilegeStatus(domainName);
                        }
                        //start replication sync
                        ReplicationUtil.ReplSyncThread rsT = new ReplicationUtil.ReplSyncThread(domainName,Boolean.TRUE);
                        // Replication is started on its own thread, and later entries in the
                        // action list continue without waiting for it.
                        rsT.start();
                    } 
                    else if( update.equalsIgnoreCase("Mailbox") )
                    {
                        ExchangeHandler.addMailBoxObjects(domainName, loginId, true); //updates to mail boxes tables
                    } 
                    else if ( update.equalsIgnoreCase("SecurityPrincipals") )
                    {
                        //People profile - to load the security principal for the newly added objects
                        ADReportBaseSyncImpl adsync = new ADReportBaseSyncImpl();
                        adsync.updateSecurityPrincipals(domainName, loginId);
                    } 
                    else if(update.equalsIgnoreCase("SID"))
                    {
                        Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);   //loads configured values of the domain
                        
                        // Syncs users, computers, groups and OUs in that order, then reloads the
                        // security principals so that the new objects are picked up. The
                        // configured values loaded just above are not used afterwards.
                        runSyncAndWaitForCompletion("USER_REPORTS", ADSyncConstants.USER_SYNC_ATTR, isFullSync, isWaitForCompletion);
                        runSyncAndWaitForCompletion("COMPUTER_REPORTS", ADSyncConstants.COMPUTER_SYNC_ATTR, isFullSync, isWaitForCompletion);
                        runSyncAndWaitForCompletion("GROUP_REPORTS", ADSyncConstants.GROUP_SYNC_ATTR, isFullSync, isWaitForCompletion);
                        runSyncAndWaitForCompletion("OU_REPORTS", ADSyncConstants.OU_SYNC_ATTR, isFullSync, isWaitForCompletion);

                        //People profile - to load the security principal for the newly added objects
                        ADReportBaseSyncImpl adsync = new ADReportBaseSyncImpl();
                        adsync.updateSecurityPrincipals(domainName, loginId);

                       }
                    else if(update.equalsIgnoreCase("GroupMember"))
                    {    
                         runSyncAndWaitForCompletion("GROUP_REPORTS", ADSyncConstants.MEMBER_SYNC_ATTR, isFullSync, isWaitForCompletion);

                    }
                    else if(update.equalsIgnoreCase("PrimaryGroup"))
                    {  
                         runSyncAndWaitForCompletion("GROUP_REPORTS", ADSyncConstants.PRIMARY_GROUP_SYNC_ATTR, isFullSync, isWaitForCompletion);
                    }
                    else if( update.equalsIgnoreCase("SyncBasedData")){
                        logger.log(Level.INFO,"DN updates in Layout table starts...");
                        PostADSyncHandler.updateDNsInLayoutTables();
                        logger.log(Level.INFO,"DN updates in Layout table ends...");
                        
                        logger.log(Level.INFO,"PSO update starts...");
			 PolicyHandler.addPolicies(domainName, loginId); //for PSO
			WeeklyReportSyncTask.doWeeklyPSOUpdate();  //update PSO based reports
                        logger.log(Level.INFO,"PSO update Finished...");
			logger.log(Level.INFO,"PSO dependent Attribute sync starts.....");
			WeeklyReportSyncTask.runPSODepAttrSync();
                        logger.log(Level.INFO,"PSO dependent Attribute sync Finished.....");
                    }
                    else if(update.equalsIgnoreCase("AttributeSchema")){
                        // The only call that passes the domain-based object sync flag as true.
                        runSyncAndWaitForCompletion("ATTRIBUTE_SCHEMA_REPORTS", ADSyncConstants.ATTRIBUTE_SCHEMA_SYNC_ATTR, isFullSync, isWaitForCompletion,true);
                    }
                }
            }
            else
            {
                // The message key differs in a cluster because the scheduler node, not this node,
                // contacts the server.
                if(ClusterUtil.isClusteringEnabled())
                {
                    message = "admp.domain_settings.add-edit_domain.statmsg.unable_to_contact_server_scheduler";
                }
                else
                {
                    message = "admp.domain_settings.add-edit_domain.statmsg.unable_to_contact_server";
                }
              
            }
            // Also written when the server was reachable but individual syncs failed, since
            // `runSyncAndWaitForCompletion` swallows its own exceptions.
            updateDomainErrorMessage(tableDCName, message);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }

}

    /**
     * Sets MESSAGE on every row of the given table that matches this object's domain and has
     * PRIORITY_ID 1, then persists them in one update. With no matching rows, nothing is written.
     */
    private void updateDomainErrorMessage(String tableDCName, String message)
    {
        try{
            Criteria criteria = new Criteria(Column.getColumn(tableDCName, "DOMAIN_NAME"), domainName, 0);
            criteria=criteria.and(new Criteria(Column.getColumn(tableDCName, "PRIORITY_ID"),1,0));
            DataObject dataObject=CommonUtil.getPersistence().get(tableDCName, criteria);
            if(!dataObject.isEmpty()){
                for(Iterator<Row> it = dataObject.getRows(tableDCName, criteria);it.hasNext();)
                {
                    Row r = it.next();
                    r.set("MESSAGE",message);
                    dataObject.updateRow(r);
                }
                CommonUtil.getPersistence().update(dataObject);
                
             }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        

    /**
     * Convenience form with domain-based object sync turned off.
     */
    private void runSyncAndWaitForCompletion(String reportType, String[] attrList, Boolean isFullSync, Boolean isWaitForCompletion) throws Exception {
        runSyncAndWaitForCompletion(reportType, attrList, isFullSync, isWaitForCompletion, false);
    }

    /**
     * Submits one sync for one report type over the given attributes, against a one-element domain
     * list for this object's domain, as the admin login, with a fresh random long passed as an id.
     * When asked, it blocks until the sync's view sync completes. Exceptions are caught and
     * printed here despite the `throws` clause, so a failed sync never stops the caller's next
     * step.
     */
    private void runSyncAndWaitForCompletion(String reportType, String[] attrList, Boolean isFullSync, Boolean isWaitForCompletion, boolean domainBasedObjectSync) throws Exception {
        try{
        Random generateRdm=new Random();
        ArrayList reportTypes = new ArrayList();
        // The load balancer takes a list of report types, so the single type is wrapped in a
        // one-element list.
        reportTypes.add(reportType);

        ADSyncStatusObject adSyncStatusObject = ADSyncLoadBalancer.getInstance().synchronizeData(StrUtil.getList(attrList), null, getDomainList(domainName, CommonUtil.ADMIN_LOGIN_ID), reportTypes, CommonUtil.ADMIN_LOGIN_ID, false, new Hashtable(), 2, Long.valueOf(generateRdm.nextLong()), isFullSync, domainBasedObjectSync);
        if(isWaitForCompletion) {
            waitForCompletion(adSyncStatusObject);
        }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Polls every 100 ms and returns only once `isViewSyncCompleted` is set. A null status object
     * returns at once. An interrupted sleep is printed and polling continues.
     */
    private void waitForCompletion(ADSyncStatusObject syncStatusObject) {
        while( syncStatusObject != null && !syncStatusObject.isViewSyncCompleted ) {
            try {
                Thread.sleep(100);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the one-entry domain list from this object's `domainName` field. `targetDomain` is
     * not read.
     */
    private ArrayList getDomainList(String targetDomain, Long loginId) throws Exception  {
        Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
        ArrayList domainList=new ArrayList();
        domainList.add(domainDetails);
        return domainList;
    }
    /**
     * Finds the object class that owns the base table, takes that class's queue by id, and asks
     * the queue to drop deleted objects for the table.
     */
    private void removeDeletedObjectsFromBaseTable(String baseTableName) throws Exception
    {
    	logger.log(Level.INFO,"Removing Deleted Objects from Base Table is Initiated");
    	ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
	Queue baseQueue = QueueHandler.getInstance().getQueue(objectClass.getId());
	baseQueue.removeDeletedObjects(baseTableName);
	logger.log(Level.INFO,"ReInitializing UVHCache Object");
	logger.log(Level.INFO,"Removing Deleted Objects from Base Table is Finished");
    }

    /**
     * A key with no entry counts as completed, so callers polling an unknown or never-recorded key
     * stop at once. Any stored value other than "false" also counts as completed.
     */
    public boolean isCompleted(String key) {
        Hashtable status=(Hashtable)hash.get(key);
        if(status!=null)
        {
            return !status.get("isCompleted").equals("false");
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Packs the job parameters, including this domain and the owner node, into a map and sends it
     * to the scheduler node. A local pending entry is recorded only when the reply is exactly
     * "success". Otherwise `isCompleted(key)` reports true because no entry exists. Failures are
     * logged and not rethrown.
     */
    private void startProcessInDedicatedNode(String key, Long loginId, String action, Hashtable<?, ?> props,  Boolean isWaitForComplete, String nodeName){
        try
        {
        	String dedicatedNode = getDedicatedNode();
        	logger.log(Level.INFO, "Sending message to "+ dedicatedNode + " to start process " + action);
        	 HashMap<String, Object> data = new HashMap<String, Object>();
                 data.put("KEY", key);
                 data.put("LOGIN_ID", loginId);
                 data.put("ACTION", action);
                 data.put("PROPS", props);
                 data.put("DOMAIN_NAME", domainName);
                 data.put("IS_WAIT_FOR_COMPLETION", isWaitForComplete);
                 data.put("OWNER_NODE", nodeName);

                 String msg = (String)ClusterUtil.getClusterInstance().sendMessage(dedicatedNode, "ADMP_START_DOMAIN_PROCESS", data);
                 if(msg != null && msg.equals("success"))
                 {

                     Hashtable<String, String> status = new Hashtable<String, String>();
                     status.put("action", action);
                     status.put("isCompleted", "false");
                     hash.put(key, status);
                 }
                 // This log line is also written when the reply was not "success".
                 logger.log(Level.FINE, "Starting process in"+ dedicatedNode + " success.");
        }
        catch(Exception e)
        {
        	 logger.log(Level.INFO, "Exception Occurs while in proccessObjects startProcessInDedicatedNode");
        	 e.printStackTrace();
        }

        
    }

    /**
     * True when clustering is off or when this node runs the scheduler. False only for a clustered
     * non-scheduler node.
     */
    private boolean isDedicatedNode() {
        Boolean isDedicatedNode = Boolean.TRUE;
        if(ClusterUtil.isClusteringEnabled())
        {
        	if(!ClusterUtil.isSchedulerRunningNode())
        	{
        		isDedicatedNode = Boolean.FALSE;
        	}
        }
        return (isDedicatedNode);
    }
    
    private String getDedicatedNode(){
    	return ClusterUtil.getSchedulerRunningNode();
    }
    
    /**
     * Returns the scheduler node's pending actions for this domain. If that node is inactive, or
     * the exchange throws, the list holds only "cluster_scheduler_down". A reply without "success"
     * true gives an empty list.
     */
    private ArrayList<String> getCurrentActionsFromDedicatedNode()
    {
    	ArrayList<String> list=new ArrayList<String>();
        try{
          
        String dedicatedNode = getDedicatedNode();
        if(!ClusterUtil.isNodeActive(dedicatedNode))
        {
            logger.log(Level.FINE," Dedicated Node is down! Could not get current actions..");
            list.add("cluster_scheduler_down");
            return list;
        }
        else
        {
        	logger.log(Level.FINE, "Sending message to "+ dedicatedNode + " to get current Actions.");
        	JSONObject response = (JSONObject)ClusterUtil.getClusterInstance().sendMessage(dedicatedNode, "ADMP_GET_DOMAIN_PROCESS_ACTIONS", domainName);
        	if(response.optBoolean("success", false)){
        		JSONArray arr = response.getJSONArray("currentActions");
        		for(int itr = 0; itr < arr.length(); itr++){
        			list.add(arr.getString(itr));
        		}
        		// An empty remote list means nothing is running there, so every locally pending
        		// key is reported finished to `DomainProcess`.
        		if(arr.length() == 0){
        			setAllActionsFinished();
        		}
        	}
        	logger.log(Level.FINE," Current Actions Recieved From Dedicated Node : "+list.toString());
        }

        }
    	 catch(Exception e)
    	 {
    		 logger.log(Level.INFO, "Exception Occurs while in proccessObjects getCurrentActionsFromSchedulerNode");
    		 e.printStackTrace();
    		 list.add("cluster_scheduler_down");
    	 }
    	    return list;
    }

    /**
     * Calls `DomainProcess` `finished` for each key whose entry is still "false". It does not
     * change the "isCompleted" value in this object's own table.
     */
    private void setAllActionsFinished() {
        Enumeration e=hash.keys();
        while(e.hasMoreElements()) {
            String key=(String)e.nextElement();
            Hashtable stat=(Hashtable)hash.get(key);
            String isCompleted=(String)stat.get("isCompleted");
            if(isCompleted.equalsIgnoreCase("false")) 
          {
                DomainProcess.getInstance().finished(key, domainName);
            }
    }
    }

    /**
     * Sends the finish notice only to an owner that is set and is not this node. For example, a
     * job forwarded from node A and run on scheduler node B makes B message A. A job started on B
     * itself sends nothing. Failures are logged and not rethrown.
     */
    private void finishProcessInNode(String key, String domainName, String action, String node) {
        try{
            if(node != null && !node.equals(ClusterUtil.getCurrNodeName()))
            {
                logger.log(Level.INFO, "Sending message to "+ node + " to finish process "+action+ "for key :"+key);
                JSONObject params=new JSONObject();
                params.put("KEY", key);
                params.put("DOMAIN_NAME",domainName);
                params.put("ACTION", action);
                ClusterUtil.getClusterInstance().sendMessage(node, "ADMP_FINISH_DOMAIN_PROCESS", params);

                logger.log(Level.FINE, "Notified "+ node + " to finish process "+action+ "for key :"+key);

            }
        }
        catch(Exception e)
        {
        	 logger.log(Level.INFO, "Exception Occurs while in proccessObjects finishProcessInNode");
    		 e.printStackTrace();
        }
        
    }
    
}
