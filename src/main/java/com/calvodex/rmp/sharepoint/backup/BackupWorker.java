/*
 * Runs one backup of a tenant's configured sites into a storage repository and its search index,
 * and records the outcome. run() takes the job lock and calls doBackup(), which checks the
 * repository and index node, connects to the tenant, then runs one pooled task per distinct site
 * collection and afterwards one per web (plus a Teams task for Teams sites). The tasks report back
 * through addFailedEvent, the transfer counters, the per-path repository cache and the secret-key
 * cache. terminate and terminatedByTheUser stop the pools from other threads. A run that ends with
 * isFailedByThrottling set queues a fresh worker after a delay.
 */
package com.calvodex.rmp.sharepoint.backup;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.ESIndexUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.es.security.ESSecurityUtil;
import com.calvodex.rmp.msteams.backup.TeamsBackupThread;
import com.calvodex.rmp.msteams.backup.TeamsBackupUtil;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryMapper.Modules;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPConstants.BackupJobStatus;
import com.calvodex.rmp.sharepoint.SPConstants.SPOperationType;
import com.calvodex.rmp.sharepoint.SPConstants.ThreadType;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import com.calvodex.rmp.sharepoint.StepMessage;
import com.calvodex.rmp.sharepoint.StepTitle;
import com.calvodex.rmp.sharepoint.WorkerThread;
import com.calvodex.rmp.sharepoint.WorkerThreadPool;
import com.calvodex.rmp.sharepoint.beans.BackupJob;
import com.calvodex.rmp.sharepoint.beans.SPTenant;
import com.calvodex.rmp.sharepoint.beans.manager.SPAccountManager;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
import com.calvodex.rmp.util.DataMaskUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A worker for a single backup run. The first constructor creates a new backup operation row and
 * registers the worker with the tenant. The second only rebuilds statistics for a run that was
 * interrupted.
 */
public class BackupWorker extends WorkerThread implements Runnable
{
	public BackupJob backupJob;
	public long backupOperationId;
	public long backupJobId;
	public JSONObject accountCredentials;

	public WorkerThreadPool webBackupThreadPool;

	/**
	 * Filled by addFailedEvent while tasks run. They are read in doBackup only after the pool has
	 * been awaited.
	 */
	public List<Long> backupFailedSiteCollectionIds, backupFailedWebIds;

	public NodeConfiguration node;
	public RepositoryMapper repositoryMapper, metaRepositoryMapper=null;
	public JSONObject repoDetails;
	public RepositoryManager repoObj = null;
	public JSONObject nodeDetails;
	public long repositoryId;
	public Date retentionDateToCheck;
	public String retentionDateToCheckStr;
	public BackupJobStatus backupJobStatus;
	public AtomicLong transferredSize;
	public JSONObject completedInfo;
	public String secretKey;
	public boolean isTeamsBackupEnabled;

	public Long auditPK;
	/**
	 * Each dumper covers every version of its index family through a wildcard pattern. The
	 * matching name fields hold only the version chosen for this run.
	 */
	public SPESDumper data1Dumper, data3Dumper, data5Dumper;
	public String data1IndexName, data3IndexName, data5IndexName;
	
	private SPTenant spTenant;
	private Map<Long, String> backupOperationIdVsSecretKeyMap;
	/**
	 * Maps SITE_ID to the Future of the task submitted for that site. terminatedByTheUser uses it
	 * to cancel the sites listed in queuedSites.
	 */
	private HashMap<Long, Future> webBackupThreadFutures;
	/**
	 * A copy-on-write list, so terminatedByTheUser can iterate a snapshot while tasks add or
	 * remove entries.
	 */
	public List<Long> queuedSites = new CopyOnWriteArrayList<Long>();
	public boolean isFailedByThrottling;
	/**
	 * Number of throttling retries already made before this worker. run() compares it with 2 to
	 * decide whether to queue another attempt.
	 */
	public int retryCount;

        // To cache the pathIds vs repositoryObj which are different from the repo path. 
       Map<Long, RepositoryManager> pathIdVsRepositoryObj = new ConcurrentHashMap();
	
	/**
	 * The order matters here. The backup operation row is created first so its id can be passed to
	 * super.initialize, and the repository details must be loaded before the mapper, node and
	 * index names are derived from REPOSITORY_ID and the job id.
	 */
	public BackupWorker(long spAccountId, String initiator, BackupJob backupJob, Long auditPK, String backupJobName, int retryCount) throws Exception
	{
		this.spAccountId = spAccountId;
		this.jobName = backupJobName;
		this.backupJob = backupJob;
		this.backupJobId = backupJob.backupJobId;
		this.startTime = Calendar.getInstance().getTime();
		this.initiator = initiator;
		this.totalSitesCount = 0L;
		this.accountCredentials = SPConfigurationServer.getSPAccountDetails(spAccountId, true);
		this.backupOperationId = SPBackupUtil.populateBackupOperation(backupJobId, initiator, startTime);
		// Sets the web thread count before it is read as the pool size on the next line.
		SPConstants.setSharePointThreadsCount(ThreadType.WEB_THREAD);
		this.webBackupThreadPool = new WorkerThreadPool(SPConstants.WEB_BACKUP_THREAD_POOL_COUNT);
		this.webBackupThreadFutures = new HashMap<Long, Future>();
		this.backupFailedSiteCollectionIds = new ArrayList<Long>();
		this.backupFailedWebIds = new ArrayList<Long>();
		this.transferredSize = new AtomicLong(0);
                this.transferredItemsCount = new AtomicLong(0);
		this.repoDetails = SPBackupServer.getRepositoryDetails(backupJobId);
		this.repoObj = new RepositoryManager(repoDetails.getLong("REPOSITORY_ID"), repoDetails.getInt("REPOSITORY_TYPE"));
		this.nodeDetails = SPBackupServer.getESRepositoryDetails(backupJobId);
		this.secretKey = SPBackupServer.getSecretKeyByBackupJob(backupJobId);
		this.isTeamsBackupEnabled = TeamsBackupUtil.getTeamsBackupEnabledStatus(backupJobId);
		this.repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
		this.metaRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getMetaRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
		this.repositoryId = repoDetails.getLong("REPOSITORY_ID");
		this.node = NodeConfiguration.getNodeProperties(nodeDetails.getString("HOST_NAME"));
		this.auditPK = auditPK;
		isFailedByThrottling = false;
		this.retryCount = retryCount;
		// Index names are built as prefix, job id and stored version id. For example, job 42 with
		// version 5 gives "spdata_3_42_5". The data1 name reads version kind 2 and the data3 name
		// reads kind 3.
		data3IndexName = "spdata_3_" + backupJobId + "_" + ESIndexUtil.getVersionId(backupJobId, 3);
		data1IndexName = "spdata_1_" + backupJobId + "_" + ESIndexUtil.getVersionId(backupJobId, 2);
		// Without Teams backup the data5 name stays null, and every later use of it is guarded by
		// isTeamsBackupEnabled.
		if(isTeamsBackupEnabled)
		data5IndexName = "msteamsdata_" + backupJobId + "_" + ESIndexUtil.getVersionId(backupJobId, 3);
		
		this.spTenant = SPAccountManager.getCollectionManager().getSPTenant(spAccountId);
		
		// From here on the tenant can reach this worker by job id, until run() unregisters it in
		// its finally block.
		spTenant.registerBackupOperation(backupJobId, this);

		super.initialize(SPOperationType.BACKUP, backupOperationId);
		
		backupOperationIdVsSecretKeyMap = new ConcurrentHashMap<Long, String>();
		
		LogWriter.sharepoint.info("BackupWorker::BackupWorker() - BackupJobId = " + backupJobId + ", BackupOperationId="+backupOperationId+", BackupStartTime = " + startTime);
	}
	
	//Constructor to load the data to get the stats for killed backup run
	public BackupWorker(long backupJobId, Long bOId, String startTime, String intiator, Long backupItemsCount, Long transferredSize, Long spAccountId, String backupJobName)
	{
		this.jobName = backupJobName;
		this.backupJobId = backupJobId;
		this.backupOperationId = bOId;
		// Parses the stored start time with the Date(String) constructor, so the string must be in
		// a form that constructor accepts.
		this.startTime = new Date(startTime);
		// Fills only identity, timing, counter and status fields. The repository, pool, tenant and
		// job fields stay null, so this instance carries stats and is not run.
		this.initiator = intiator;
		this.transferredSize = new AtomicLong(transferredSize);
                this.transferredItemsCount = new AtomicLong(backupItemsCount);
		this.totalSitesCount = SPBackupUtil.getTotalSitesCount(bOId);
		this.spAccountId = spAccountId;
		// Marks the run as INTERRUPTED instead of deriving a status, because the run was killed
		// and never reached doBackup's own status updates.
		this.backupJobStatus = BackupJobStatus.INTERRUPTED;
		this.completedInfo = SPBackupUtil.getBackupOperationStats(backupOperationId, isTeamsBackupEnabled);
	}

	@Override
	public void run() 
	{
		LogWriter.sharepoint.info("BackupJob ("+backupJobId+"-"+backupOperationId+"): BackupWorker::run()");

		try
		{
			LogWriter.sharepoint.info("Waiting for Job Lock");

			// If the lock is not acquired, doBackup is skipped, but the finally block below still
			// runs its cleanup.
			if(backupJob.acquireBackupJobLock())
			{
				//Clean up Temp dir
				SPConfigurationServer.deleteAllTemporaryFilesForSharepoint(backupJobId);
				
				LogWriter.sharepoint.info("Acquired Job Lock");

				doBackup();

				LogWriter.sharepoint.info("BackupJob ("+backupJobId+"-"+backupOperationId+"): Backup has been completed");
			}
		}
		catch(Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in BackupWorker::run() - " + LogWriter.getStackTrace(ex));
		}
		finally
		{
			// Set before the cleanup so that terminate(), which polls this flag every 2 seconds,
			// can return.
			isTerminated = true;
			backupJob.releaseBackupJobLock();
			try
			{
				SPBackupUtil.updateLastRunStatus(backupJobId, backupJobStatus.getId());
			}
			catch(Exception e)
			{
				LogWriter.sharepoint.severe("Exception in updating LastRunStatus: " + e);
			}
			spTenant.unRegisterBackupOperation(backupJobId);
			
			// Retries only when a run failed by throttling. With retryCount 0 a failure queues a
			// worker with 1, then 2. A worker with 2 stops, so there are at most three runs in
			// total, each started 15 minutes after the previous one ends.
			if(this.retryCount < 2 && isFailedByThrottling){
				try {
					Thread.sleep(15 * 60 * 1000);
					BackupWorker backupWorker = new BackupWorker(spAccountId, initiator, backupJob, auditPK, jobName, this.retryCount + 1);
					SPConstants.COMMON_WORKER_THREAD_POOL.runTask(backupWorker);
				} catch (Exception e) {
					LogWriter.sharepoint.severe("Exception in BackupWorker::run() - " + LogWriter.getStackTrace(e));
				}
			}
		}
	}

	/**
	 * Takes the run through these steps in order: repository wait, index and storage checks, space
	 * checks, index rollover, tenant connection, the site-collection pass, then the web pass. Any
	 * failure jumps to the catch, which picks the final status. The finally block always
	 * unregisters, disconnects, saves the stats and notifies.
	 */
	public void doBackup() 
	{
		LogWriter.sharepoint.info("BackupJob ("+backupJobId+"-"+backupOperationId+"): BackupWorker::doBackup()");
		
		int skippedWebsCount = 0;
		// failedBeforeSiteEnumeration becomes false only once web tasks have been queued.
		// isRepositoryConnectionEstablished controls whether the finally block disconnects the
		// main storage.
		boolean failedBeforeSiteEnumeration  = true, isRepositoryConnectionEstablished = false;
		backupJobStatus = BackupJobStatus.RUNNING;
		
		repositoryMapper.registerOperation(backupJobId, Modules.SP_BACKUP);

		try 
		{
			checkForTermination();
			
			retentionDateToCheck = SPBackupUtil.getRetentionDate(backupJobId,startTime);
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			// An empty string stands for "no retention date" when getRetentionDate returns null,
			// and only goes into the log line.
			retentionDateToCheckStr =(retentionDateToCheck==null)?"":dateFormat.format(retentionDateToCheck);
			SPBackupUtil.updateLastRunTime(backupJobId, startTime);
			SPBackupUtil.updateLastRunStatus(backupJobId, backupJobStatus.getId());
			SPBackupUtil.updateBackupOperationStatus(backupOperationId, backupJobStatus.getId());
			SPBackupUtil.updateAuditOperationStatus(auditPK, backupOperationId, null);

			addSuccessStep(StepTitle.BACKUP_JOB_STARTED);

			String repositoryName = repoDetails.getString("REPOSITORY_NAME");
			boolean repositoryQueued = false;
			LogWriter.sharepoint.info("Connecting to repository: " + repositoryName);
			addRunningStep(StepTitle.CONNECTING_REPOSITORY, repositoryName);
			// Polls every 10 seconds while the index node is busy in the cluster, under a
			// repository change for this job, or still starting during product startup. The
			// running step shows the queued state while it waits.
			while(ESClusterUtil.isNodeInUse(repositoryMapper) || repositoryMapper.isNodeInUse(Modules.SP_REPOSITORY_CHANGE, backupJobId)|| ESUtil.isNodeStartingDuringProductStartup(nodeDetails.getLong("REPOSITORY_ID")))
			{
				repositoryQueued = true;
				updateRunningStep(StepTitle.CONNECTING_REPOSITORY_QUEUED, StepMessage.REPOSITORY_IN_USE.getJSONArray(repositoryName), repositoryName);
				Thread.sleep(10000);
			}
			// After waiting, re-reads the repository and node details so the run uses the current
			// values. The SP_BACKUP registration moves from the old mapper to the newly fetched
			// one, and the mapper is released before the new one is registered.
			if(repositoryQueued)
			{
				repoDetails = SPBackupServer.getRepositoryDetails(backupJobId);
				nodeDetails = SPBackupServer.getESRepositoryDetails(backupJobId);
				
				repositoryName = repoDetails.getString("REPOSITORY_NAME");
				repositoryId = repoDetails.getLong("REPOSITORY_ID");
				repositoryMapper.removeOperation(backupJobId, Modules.SP_BACKUP);
				repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repositoryId);
				metaRepositoryMapper = RepositoryCollectionManager.getCollectionManager().getMetaRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
				repositoryMapper.registerOperation(backupJobId, Modules.SP_BACKUP);
				updateRunningStep(StepTitle.CONNECTING_REPOSITORY, new JSONArray(), repositoryName);
			}
			
			// Only the first entry of nodeDetails is examined, both here and for the free-space
			// check below.
			JSONArray nodeStatus=ESClusterDetails.updateRepositoryUsage(nodeDetails, false).getJSONArray("nodeDetails");
			
			Long data1IndexDocsCount=ESIndexer.getIndexedDocsCountWithRetry(data1IndexName);
			Long data3IndexDocsCount=ESIndexer.getIndexedDocsCountWithRetry(data3IndexName);
			Long data5IndexDocsCount=null;
			if(isTeamsBackupEnabled){
				data5IndexDocsCount=ESIndexer.getIndexedDocsCountWithRetry(data5IndexName);
			}
			LogWriter.sharepoint.info("ES Repository status : "+DataMaskUtil.maskData(nodeStatus).toString());
			// Fails the metadata connection when the node list is empty, when the first node's
			// STATUS_MSG is not the success key, or when any required index doc count is null. The
			// Teams count only matters when Teams backup is enabled.
			if(nodeStatus.length() == 0 || (nodeStatus.length() > 0 && !nodeStatus.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful")) ||data1IndexDocsCount==null|| data3IndexDocsCount==null || (isTeamsBackupEnabled && data5IndexDocsCount==null))
			{
				throw new Exception(StepMessage.CONNECTING_METAREPOSITORY_FAILED.message);
			}


			// The result carries "status" for the data storage and an optional "metastatus", which
			// counts as true when it is absent.
			JSONObject repoStatus = repoObj.connectToStorage();
			if(repoStatus.getBoolean("status") == false)
			{
				LogWriter.sharepoint.severe("Connecting to repository " + repositoryName + " failed - " + repoStatus.toString());
				// The connection was not established, so the disconnectStorage() in finally is
				// skipped.
				isRepositoryConnectionEstablished = false;
				throw new Exception(StepMessage.CONNECTING_REPOSITORY_FAILED.message);
			}
			else if(repoStatus.optBoolean("metastatus", true) == false)
			{
				LogWriter.sharepoint.severe("Connecting to metadata repository " + nodeDetails.getString("REPOSITORY_NAME") + " failed - " + repoStatus.toString());
				isRepositoryConnectionEstablished = false;
				throw new Exception(StepMessage.CONNECTING_METAREPOSITORY_FAILED.message);
			}
			isRepositoryConnectionEstablished = true;
			updateStepToSuccess();
			
			// Both space checks add their own failed step and then throw an Exception with no
			// message. The catch only calls updateStepToFailed for a non-null message, so the
			// specific step is not overwritten.
			boolean isFreeSpaceAvailable = nodeStatus.getJSONObject(0).getBoolean("FREE_SPACE_AVAILABLE");
			if(!isFreeSpaceAvailable)
			{
	        	addFailedStep(StepTitle.INSUFFICIENT_STORAGE_SPACE, StepMessage.DISK_FREE_SPACE.getJSONArray().put(ESConstants.esWatermarkLow).put(nodeDetails.getString("REPOSITORY_NAME")));
				throw new Exception();
	        }     
			JSONObject repositoryStatus = RepositoryUtil.updateRepositoryUsage(repoDetails.getLong("REPOSITORY_ID"), false);
			LogWriter.sharepoint.info("Repository status : "+repositoryStatus.toString());
			boolean isSpaceAvailable = repositoryStatus.getBoolean("FREE_SPACE_AVAILABLE");
			if(!isSpaceAvailable)
			{
				addFailedStep(StepTitle.INSUFFICIENT_STORAGE_SPACE, StepMessage.REPO_DISK_FREE_SPACE.getJSONArray().put(ESConstants.esWatermarkLow).put(repoDetails.getString("REPOSITORY_NAME")));
				throw new Exception();
			}
			ESUtil.revertReadOnlyDelete(nodeDetails.getLong("REPOSITORY_ID"));

			// Only the first shard's data path of each index is compared with the inactive paths.
			ArrayList<String> inactiveDataPaths = repoObj.getInactiveDataPaths();
			ArrayList<String> data1IndexDataPath = ESIndexer.getShardsDataPaths(data1IndexName);
			
			// if data1 index shard partition is inactive OR indexed doccount is >5M, then create an index with new version Id
			if((data1IndexDataPath.size() > 0 && inactiveDataPaths.contains(data1IndexDataPath.get(0))) || data1IndexDocsCount > 5000000L){
				ESIndexUtil.updateIndexVersionId(backupJobId, 2);
				data1IndexName = "spdata_1_" + backupJobId + "_" + ESIndexUtil.getVersionId(backupJobId, 2);
			}
			
			ArrayList<String> data3IndexDataPath = ESIndexer.getShardsDataPaths(data3IndexName);
			
			// if data3 index shard partition is inactive OR indexed doccount is >5M, then create an index with new version Id
			if((data3IndexDataPath.size() > 0 && inactiveDataPaths.contains(data3IndexDataPath.get(0))) || data3IndexDocsCount > 5000000L)
			{
				ESIndexUtil.updateIndexVersionId(backupJobId, 3);
				data3IndexName = "spdata_3_" + backupJobId + "_" + ESIndexUtil.getVersionId(backupJobId, 3);
			}
			if(isTeamsBackupEnabled){
				ArrayList<String> data5IndexDataPath = ESIndexer.getShardsDataPaths(data5IndexName);
				
				// if data5 index shard partition is inactive OR indexed doccount is >5M, then create an index with new version Id
				if((data5IndexDataPath.size() > 0 && inactiveDataPaths.contains(data5IndexDataPath.get(0))) || data5IndexDocsCount > 5000000L)
				{
					ESIndexUtil.updateIndexVersionId(backupJobId,3);
					data5IndexName = "msteamsdata_" + backupJobId + "_" + ESIndexUtil.getVersionId(backupJobId, 3);
				}

				LogWriter.sharepoint.info("Index1 chosen: " + data1IndexName + ", Index3 chosen: " + data3IndexName + ", Index5 chosen: " + data5IndexName + ", Retention date = " + retentionDateToCheckStr);
			}else
			LogWriter.sharepoint.info("Index1 chosen: " + data1IndexName + ", Index3 chosen: " + data3IndexName + ", Retention date = " + retentionDateToCheckStr);

			// The wildcard patterns cover every version of each index family for this job,
			// including older versions from before a rollover.
			data1Dumper = new SPESDumper("spdata_1_" + backupJobId + "_*");
			data3Dumper = new SPESDumper("spdata_3_" + backupJobId + "_*");
			if(isTeamsBackupEnabled)
			data5Dumper = new SPESDumper("msteamsdata_" + backupJobId + "_*");

			LogWriter.sharepoint.info("Connecting to organization..");
			addRunningStep(StepTitle.CONNECTING_ORGANIZATION, accountCredentials.getString("TENANT_NAME"));
			
			String clientId = accountCredentials.getString("CLIENT_ID");
			// The certificate path is built with backslash separators under the certificate root
			// and the client id. The same path is passed to isPFXFileLoaded below.
			accountCredentials.put("PFX_PATH", ESSecurityUtil.AZUREAPP_CERT_PATH+"\\"+clientId+"\\"+"azureapp.pfx");
			
			accountCredentials.put("CERT_PASSWORD", SPConfigurationServer.getPfxPasswordUsingSPAccountId(Long.valueOf(spAccountId)));
			
			String certThumbPrint = SPConfigurationServer.getCertThumbPrintUsingSPAccountId(spAccountId);
			// The stored thumbprint is passed in and replaced by the value isPFXFileLoaded
			// returns, which is what goes into the credentials.
			certThumbPrint = SPConfigurationServer.isPFXFileLoaded(spAccountId, clientId, ESSecurityUtil.AZUREAPP_CERT_PATH+"\\"+clientId+"\\"+"azureapp.pfx", SPConfigurationServer.getPfxPasswordUsingSPAccountId(spAccountId),certThumbPrint);
			accountCredentials.put("CERT_THUMBPRINT", certThumbPrint);
			
			// An exception here reaches the catch while failedBeforeSiteEnumeration is still true.
			SPManagedNative.testConnection(this.accountCredentials, this.accountCredentials.getString("ADMIN_CENTER_URL"), true);
			updateStepToSuccess();
			LogWriter.sharepoint.info("Connecting to organization successful..");

			addRunningStep(StepTitle.ENUMERATING_SITES);
			JSONArray websConfiguredForBackup = SPBackupServer.getConfiguredSites(backupJobId);
			// Counts configured webs, not distinct site collections.
			totalSitesCount = (long) websConfiguredForBackup.length();

			WebBackupThread webBackupThread;

			LogWriter.sharepoint.info("Webs configured for backup: " + websConfiguredForBackup.length());
			if(websConfiguredForBackup.length() != 0)
			{
				updateStepToSuccessWithArgs(Integer.toString(websConfiguredForBackup.length()));

				// Runs the site-collection pass first and waits for all of it to finish. The web
				// pass that follows needs the complete backupFailedSiteCollectionIds list.
				JSONArray distinctSiteCollectionsDetails = getDistinctSiteCollectionsDetails(websConfiguredForBackup);

				LogWriter.sharepoint.info("Site Collections enumerated for backup: " + distinctSiteCollectionsDetails.length());

				for (int i = 0; i < distinctSiteCollectionsDetails.length(); i++) 
				{
					JSONObject distinctSiteCollectionDetails = distinctSiteCollectionsDetails.getJSONObject(i);
					SiteBackupThread siteBackupThread = new SiteBackupThread(this, distinctSiteCollectionDetails);
					webBackupThreadPool.runTask(siteBackupThread);
				}
				webBackupThreadPool.terminateAndAwaitTermination();
				checkForTermination();

				// A fresh pool is created for the web pass, since the site-collection pool was
				// terminated and awaited above.
				webBackupThreadPool = new WorkerThreadPool(SPConstants.WEB_BACKUP_THREAD_POOL_COUNT);
				for (int i = 0; i < websConfiguredForBackup.length(); i++)
				{
					JSONObject webDetails = websConfiguredForBackup.getJSONObject(i);
					// Webs whose site collection failed are skipped and counted. That count is
					// added to FAILED_SITES_COUNT in the finally block, so 3 failed plus 2 skipped
					// records 5.
					if (!backupFailedSiteCollectionIds.contains(webDetails.getLong("SITE_COLLECTION_ID"))) 
					{
						webBackupThread = new WebBackupThread(this, webDetails);
						webBackupThreadFutures.put(webDetails.getLong("SITE_ID"), webBackupThreadPool.runTask(webBackupThread));
						if(isTeamsBackupEnabled)
						{
							if(webDetails.getString("SITE_TYPE").equalsIgnoreCase("Teams"))
							{
								TeamsBackupThread teamsChannelBackupThread = new TeamsBackupThread(this, webDetails);
								// Uses the same SITE_ID key as the web task, so the map keeps the
								// Teams task's future for that site.
								webBackupThreadFutures.put(webDetails.getLong("SITE_ID"), webBackupThreadPool.runTask(teamsChannelBackupThread));
							}
						}
					}
					else 
					{
						skippedWebsCount++;
						LogWriter.sharepoint.warning("Backup skipped for Web: " + webDetails.getString("SITE_URL") + " as its Site Collection's backup is failed");
					}
				}

				failedBeforeSiteEnumeration = false;
				
				webBackupThreadPool.terminateAndAwaitTermination();

				// With any failure, the change tokens of the failed webs and collections are
				// deleted when the job id is in the system params. Then an Exception with no
				// message is thrown, which leads to status FAILED.
				if(backupFailedWebIds.size() > 0 || backupFailedSiteCollectionIds.size() > 0) 
				{					
					if (SPBackupUtil.isBackupIdInSystemParams(backupJobId))
					{
						SPBackupUtil.deleteListObjectTypeEntryInSPChangeTokens(backupJobId, false, backupFailedWebIds, backupFailedSiteCollectionIds);
					}
					LogWriter.sharepoint.severe("Backup Job has some failures, WebIds: " + backupFailedWebIds.toString() + ", SiteCollectionIds: " + backupFailedSiteCollectionIds.toString());
					throw new Exception();
				}

				// checkForTermination can still throw after COMPLETED is set, and the catch then
				// replaces it with FAILED.
				backupJobStatus = BackupJobStatus.COMPLETED;
				checkForTermination();
			} 
			else 
			{
				throw new Exception("No sites available for backup");
			}
		} 
		catch (Throwable ex) 
		{
			LogWriter.sharepoint.severe("Exception in BackupWorker::doBackup() - " + LogWriter.getStackTrace(ex));

			errorMsg = ex.getMessage();
			if(ex.getMessage() != null)
			{
				updateStepToFailed(ex.getMessage());
			}
			// Failures before web tasks are queued, including the site-collection pass and "No
			// sites available for backup", become FAILED_BEFORE_SITE_ENUMERATION. Anything later
			// becomes FAILED.
			backupJobStatus = failedBeforeSiteEnumeration ? BackupJobStatus.FAILED_BEFORE_SITE_ENUMERATION : BackupJobStatus.FAILED;
		}
		finally
		{
			try 
			{
				// The stats are read before the status updates, so completedInfo reflects the
				// per-site results written by the tasks.
				completedInfo = SPBackupUtil.getBackupOperationStats(backupOperationId, isTeamsBackupEnabled);
				repositoryMapper.removeOperation(backupJobId, Modules.SP_BACKUP);
				if(isRepositoryConnectionEstablished)
				{
					repoObj.disconnectStorage();
				}
                                // Disconnects the per-path storages cached by connectToPath,
                                // separately from the main repoObj above.
                                disconnectAllPaths();
				SPBackupUtil.updateLastRunStatus(backupJobId, backupJobStatus.getId());
				SPBackupUtil.updateBackupOperationStatus(backupOperationId, backupJobStatus.getId());
				SPBackupUtil.updateBackupOperation(backupOperationId, transferredItemsCount.get(), transferredSize.get(),
						completedInfo.getInt("SUCCESSFUL_SITES_COUNT"), completedInfo.getInt("WARNING_SITES_COUNT"), completedInfo.getInt("FAILED_SITES_COUNT")+skippedWebsCount);

				// The job id is cleared from the system params only when no site failed. Skipped
				// webs are not part of this comparison.
				if(((Integer)completedInfo.get("FAILED_SITES_COUNT")).compareTo(0) == 0 && SPBackupUtil.isBackupIdInSystemParams(backupJobId))
				{
					SPBackupUtil.removeBackupIdInSystemParams(backupJobId);
				}
				
				SPBackupUtil.updateAuditOperationStatus(auditPK, backupOperationId, completedInfo);
				NotificationAPI.notifySharePoint(NotificationType.SharePointBackup, this);
				data1Dumper.close();
				data3Dumper.close();
				if(isTeamsBackupEnabled)
				data5Dumper.close();
			} 
			catch(Exception e)
			{
				// Any exception in this block skips the remaining steps, such as notification and
				// closing the dumpers.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Collapses webs to their distinct site collection ids and loads each collection's info once.
	 * For example, collection ids 7, 7 and 9 give two lookups. The output order follows HashSet
	 * iteration, not input order.
	 */
	private JSONArray getDistinctSiteCollectionsDetails(JSONArray sitesConfiguredForBackup) throws JSONException, DataAccessException 
	{
		JSONArray siteCollectionsDetails = new JSONArray();
		int sitesConfiguredForBackupLength = sitesConfiguredForBackup.length();
		Set<Long> distinctSiteCollectionIds = new HashSet<Long>();
		
		for (int i = 0; i < sitesConfiguredForBackupLength; i++) 
		{
			distinctSiteCollectionIds.add(sitesConfiguredForBackup.getJSONObject(i).getLong("SITE_COLLECTION_ID"));
		}

		for (Long distinctSiteCollectionId : distinctSiteCollectionIds) 
		{
			siteCollectionsDetails.put(SPBackupUtil.getSiteCollectionInfo(distinctSiteCollectionId));
		}
		return siteCollectionsDetails;
	}

	/**
	 * Called from worker tasks. It adds to plain ArrayLists while holding this worker's lock.
	 */
	public synchronized void addFailedEvent(Runnable runnable) 
	{
		// A SiteBackupThread records its siteId as a failed site collection. A WebBackupThread
		// records its webId as a failed web, and any other Runnable is ignored.
		if(runnable instanceof SiteBackupThread)
		{
			backupFailedSiteCollectionIds.add(((SiteBackupThread) runnable).siteId);
		}
		else if(runnable instanceof WebBackupThread)
		{
			backupFailedWebIds.add(((WebBackupThread) runnable).webId);
		}
	}

	/**
	 * Atomically adds the size, then saves the current totals of both counters. Concurrent callers
	 * may each save totals that already include the other's addition.
	 */
	public void updateTransferredSize(long size) 
	{
		this.transferredSize.addAndGet(size);
		SPBackupUtil.updateBackupOperation(backupOperationId, transferredItemsCount.get(), transferredSize.get());
	}
        public void updateTransferredCountAndSize(long size, long itemsCount)
        {
                this.transferredSize.addAndGet(size);
                this.transferredItemsCount.addAndGet(itemsCount);
                SPBackupUtil.updateBackupOperation(backupOperationId, transferredItemsCount.get(), transferredSize.get());
        }
	public Long getRepositoryId() {
		return repositoryId;
	}
	
	public String getSecretKey()
	{
		return secretKey;
	}
	
	/**
	 * Caches keys per backup operation. A missing key is stored as an empty string, because a
	 * ConcurrentHashMap cannot hold null, and so later calls hit the cache instead of querying
	 * again.
	 */
	public String getSecretKeyByBackupOperationId(long backupOperationId)
	{
		if(backupOperationIdVsSecretKeyMap.containsKey(backupOperationId))
		{
			return backupOperationIdVsSecretKeyMap.get(backupOperationId);
		}
		else
		{
			String secretKey = SPBackupServer.getSecretKeyByBackupOperation(backupOperationId);
			secretKey = secretKey == null ? "" : secretKey;
			backupOperationIdVsSecretKeyMap.put(backupOperationId, secretKey);
			return secretKey;
		}
	}
        
	@Override
	public void terminate(String errorMessage)
	{
		LogWriter.sharepoint.info("Terminate of BackupWorker called...");
		// The base termination runs first, so terminationReason is available for the pool call
		// below.
		super.terminate(errorMessage);
		
		if(webBackupThreadPool != null && !webBackupThreadPool.isTerminated())
		{
			// force termination of all running tasks
			webBackupThreadPool.terminate(true, true, true, terminationReason);
		}
		
		try
		{
			// Blocks the caller until run()'s finally block sets isTerminated, checking every 2
			// seconds.
			while(!isTerminated)
			{
				Thread.sleep(2000);
			}	
		}
		catch (Exception ex)
		{
			LogWriter.sharepoint.severe("Exception in backupworker terminate: " + LogWriter.getStackTrace(ex));
		}
		
		LogWriter.sharepoint.info("Terminate of BackupWorker finished execution...");
	}
	
	@Override
	public void terminatedByTheUser()
	{
		LogWriter.sharepoint.info("Terminate of BackupWorker called by the user...");
		
		// Unlike terminate(), this neither forces running tasks to stop nor waits for run() to
		// finish.
		super.terminate("Operation interrupted by the user");
		
		//cancel all queued site threads from worker thread pool
		for(Long siteId:queuedSites)
		{
			// Cancels, with interruption, the futures of sites still listed as queued, looked up
			// by SITE_ID.
			webBackupThreadFutures.get(siteId).cancel(true);
		}
		
		if(webBackupThreadPool != null && !webBackupThreadPool.isTerminated())
		{
			webBackupThreadPool.terminate(false, false, true, terminationReason);
		}
		
		LogWriter.sharepoint.info("Terminate of BackupWorker by the user finished execution...");
	}

        /**
         * Synchronized so that concurrent tasks cannot open two storages for the same path id.
         * Each id string is parsed as a Long, and a non-numeric id throws NumberFormatException.
         */
        public synchronized void connectToPath(ArrayList<String> pathIds) throws Exception {
           	for(int i=0; i<pathIds.size(); i++) {
                    Long pathId = Long.parseLong(pathIds.get(i));
                    if(!pathIdVsRepositoryObj.containsKey(pathId)) {

                        RepositoryManager repositoryManager = new RepositoryManager(repoDetails.getLong("REPOSITORY_ID"), repoDetails.getInt("REPOSITORY_TYPE"), pathId);
                        JSONObject storageStatus = repositoryManager.connectToStorage();
                        // On a failed connection, throws with the storage's message. Paths
                        // connected earlier in this call stay cached.
                        if (!storageStatus.getBoolean("status")) {
                            throw new Exception(storageStatus.getString("message"));
                        }
                        pathIdVsRepositoryObj.put(pathId, repositoryManager);
                    }
                }
        }
        
       /**
        * Disconnects every cached path storage. The map is not cleared, so the entries remain
        * after this call.
        */
       public void disconnectAllPaths() {
           Iterator<Long> pathIds  = pathIdVsRepositoryObj.keySet().iterator();
           RepositoryManager repositoryObj = null;
           while(pathIds.hasNext()) {
              repositoryObj = pathIdVsRepositoryObj.get(pathIds.next());
              repositoryObj.disconnectStorage();
           }
       }
}
