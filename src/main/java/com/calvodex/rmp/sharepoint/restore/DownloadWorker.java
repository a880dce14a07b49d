/*
 * Runs one download operation over backed-up SharePoint sites. The constructor records the
 * operation and its audit entry, loads the job's repository and node details, and registers the
 * worker with the repository mapper, the backup job and the tenant. run() calls doDownload(),
 * which lists the backed-up sites matching sitesFilter, waits until the repository node is free
 * and reports a successful status, then queues one WebDownloadThread per site, each given this
 * worker. The finally block in doDownload() releases the repository and writes the final counts
 * and audit result. run() then sets isTerminated, which terminate() polls for.
 */
package com.calvodex.rmp.sharepoint.restore;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.msteams.backup.TeamsBackupUtil;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.StepMessage;
import com.calvodex.rmp.sharepoint.WorkerThread;
import com.calvodex.rmp.sharepoint.WorkerThreadPool;
import com.calvodex.rmp.sharepoint.backup.SPBackupServer;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.sharepoint.beans.BackupJob;
import com.calvodex.rmp.sharepoint.beans.SPTenant;
import com.calvodex.rmp.sharepoint.beans.manager.BackupJobManager;
import com.calvodex.rmp.sharepoint.beans.manager.SPAccountManager;
import com.calvodex.rmp.util.DataMaskUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-operation state shared with the WebDownloadThreads it queues: the counters, a
 * secret-key cache and storage connections keyed by path id.
 */
public class DownloadWorker extends WorkerThread implements Runnable
{
	public String nodePath = null;
    public long backupJobId;
    public long backupOperationId;
    public long webId;
    public String sourceListGuid;
    public long downloadOperationId;
    public String counter;
    public String spData3IndexName;
    public JSONObject selectedItems;
    public JSONObject unselectedItems;
    public BackupJob backupJob;
    public SPTenant spTenant;
    public String directory;
    public String fileName;
    public Long pathId;
    public long successfulItemsCount;
    public long failedItemsCount;
    public WorkerThreadPool downloadWorkerThreadPool;
    public WorkerThreadPool fileDeleteWorkerThreadPool;
    public JSONObject normalAuditParams = new JSONObject().put("Success", 0).put("Failed", 0).put("Skipped", 0);
    /**
     * auditParams holds the same normalAuditParams object under "NORMAL", so the counts put into
     * normalAuditParams at the end of doDownload() are the ones sent with auditParams.
     */
    public JSONObject auditParams = new JSONObject().put("NORMAL", normalAuditParams);
    public Long auditPK = null;
    /**
     * Caches the secret key per backup operation id so the backup server is asked at most once per
     * id, barring concurrent first lookups.
     */
    private Map <Long, String> backupOperationIdVsSecretKeyMap;
    /**
     * One connected RepositoryManager per storage path id, filled by connectToPath() and
     * disconnected as a group in disconnectAllStorages().
     */
    Map<Long, RepositoryManager> pathIdVsRepositoryObj;
    public boolean isMultiItemDownload;
    public JSONObject sitesFilter;
    public Boolean isSingleItemDownload;
    JSONObject repoDetails;
    public	Long repositoryId;
    Long servicePathId;
    JSONObject nodeDetails;
    RepositoryMapper repositoryMapper;
	NodeConfiguration node;
	public Boolean isEncrypt;
	public String pwdToEncrypt;
	public String teamGuid;
	public String channelGuid;
	public String msTeamsDataIndexName;
	public boolean isTeamsExport; 
	public boolean downloadFilesAndPosts;
    /**
     * Requires JOB_NAME, SP_ACCOUNT_ID, BACKUP_JOB_ID, BACKUP_OPERATION_ID, IS_ENCRYPT,
     * FromOperationCont and DIRECTORY in args; a missing key makes the getter throw before the
     * worker is registered anywhere.
     */
    public DownloadWorker(JSONObject args, String initiator) throws Exception
    {
        startTime = Calendar.getInstance().getTime();
        // The returned object supplies the new operation's id ("restoreId") and the audit record
        // key used when the operation finishes.
        JSONObject retObj = SPRestoreUtil.populateRestoreOperation(args, initiator, startTime, SPConstants.SPOperationType.DOWNLOAD);
        transferredItemsCount = new AtomicLong(0);
        downloadOperationId = retObj.getLong("restoreId");
        auditPK = retObj.getLong("auditPK");

        SPConstants.setSharePointThreadsCount(SPConstants.ThreadType.DOWNLOAD_THREAD);
        downloadWorkerThreadPool = new WorkerThreadPool(SPConstants.WEB_DOWNLOAD_THREAD_POOL_COUNT);
        fileDeleteWorkerThreadPool = new WorkerThreadPool(SPConstants.COMMON_WORKER_THREAD_POOL_COUNT);
        jobName = args.getString("JOB_NAME");
        spAccountId = args.getLong("SP_ACCOUNT_ID");
        totalSitesCount = 1L;
        backupJobId = args.getLong("BACKUP_JOB_ID");
        backupOperationId = args.getLong("BACKUP_OPERATION_ID");
        this.initiator = initiator;
        successfulItemsCount = 0;
        failedItemsCount = 0;
        isTeamsExport = args.has("IS_TEAMS_EXPORT") ? args.getBoolean("IS_TEAMS_EXPORT") : false;
        // The trailing "_*" makes each name an index pattern that matches every index for this
        // backup job.
        spData3IndexName = "spdata_3_" + backupJobId + "_*";
        msTeamsDataIndexName = "msteamsdata_" + backupJobId + "_*";

        isEncrypt = args.getBoolean("IS_ENCRYPT");
        if(isEncrypt) 
        {
        	pwdToEncrypt = args.getString("ENCRYPT_PASSWORD");
        }
        
        repoDetails = SPBackupServer.getRepositoryDetails(backupJobId);
        repositoryId =	repoDetails.getLong("REPOSITORY_ID");
        nodeDetails = SPBackupServer.getESRepositoryDetails(backupJobId);
        servicePathId	=	OnPremStorageUtil.getServicePathDetails(nodeDetails.getLong("NODE_ID")).getLong("PATH_ID");
        repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
		node	=	NodeConfiguration.getNodeProperties(nodeDetails.getString("HOST_NAME"));
		// Paired with removeOperation() in doDownload()'s finally block, or with re-registration
		// on a new mapper if the repository is reloaded.
		repositoryMapper.registerOperation(backupJobId, RepositoryMapper.Modules.SP_RESTORE);
        // A fresh request builds a filter for one site from WEB_ID. A continued operation instead
        // takes sitesFilter as given and turns off single- and multi-item mode.
        if(!args.getBoolean("FromOperationCont"))
        {
            selectedItems = new  JSONObject(args.getString("SELECTED_ITEMS"));
            unselectedItems = new  JSONObject(args.getString("UNSELECTED_ITEMS"));
            // Multi-item mode is on when either the selected or the unselected set has at least
            // one entry. For example, {} and {} gives false.
            isMultiItemDownload = selectedItems.length() != 0 || unselectedItems.length() != 0;
            isSingleItemDownload = args.getBoolean("isSingleItemDownload");
            if(isSingleItemDownload)
            {
                counter = args.getString("COUNTER");
                fileName = args.getString("FILE_NAME");
                // Without PATH_ID the path id defaults to the old-format id, which doDownload()
                // later turns into the service path and a built file path.
                pathId = args.optLong("PATH_ID", RepositoryConstants.DefaultPathIds.OLDFORMAT.pathId);
            }
            webId = args.getLong("WEB_ID");
            // An explicit TEAM_GUID wins. Otherwise the guid is looked up only when the site is a
            // team site, and stays null if it is not.
            teamGuid = args.has("TEAM_GUID") ? args.getString("TEAM_GUID") :TeamsBackupUtil.isTeamSite(webId) ? TeamsBackupUtil.getTeamGuidUsingSiteId(webId) :null;
            sourceListGuid = args.optString("LIST_ID", null);
            if(isTeamsExport)
            {
                channelGuid = args.getString("CHANNEL_GUID");
            }
            // Selects only webId under this backup job, with an empty unselected list.
            sitesFilter = new JSONObject().put("selectedSites", new JSONArray().put(new JSONObject().put("siteId", webId).put("backupId", backupJobId)))
            								.put("unselected", new JSONArray());
        }
        else
        {
            isSingleItemDownload = false;
            isMultiItemDownload = false;
            sitesFilter = args.getJSONObject("sitesFilter");
            downloadFilesAndPosts = true;
        }
        this.backupOperationIdVsSecretKeyMap = new ConcurrentHashMap<>();
        this.pathIdVsRepositoryObj = new ConcurrentHashMap<>();
        directory = args.getString("DIRECTORY");
        backupJob = BackupJobManager.getCollectionManager().getBackupObject(backupJobId);
        spTenant = SPAccountManager.getCollectionManager().getSPTenant(spAccountId);
        // Undone in run() after doDownload() returns, together with the tenant registration below.
        backupJob.registerOperation(this);
        spTenant.registerDownloadOperation(this.downloadOperationId, this);
        LogWriter.sharepoint.info("DownloadWorker::DownloadWorker() - spAccountId: "  + spAccountId + ", backupJobId: " + backupJobId);
    }

    public void run()
    {
        LogWriter.sharepoint.info("DownloadWorker started...");
        doDownload();
        // Set only after doDownload() has finished, including its finally block, so terminate()
        // does not return while the final status is still being written.
        isTerminated = true;
        backupJob.unRegisterOperation(this);
        spTenant.unRegisterDownloadOperation(downloadOperationId);
        LogWriter.sharepoint.info("DownloadWorker completed...");
    }

    private void doDownload()
    {
        LogWriter.sharepoint.info("DownloadWorker::doDownload() called..");
        SPConstants.OperationStatus operationStatus = SPConstants.OperationStatus.SUCCESS;
        try
        {
            checkForTermination();
            LogWriter.sharepoint.info("DownloadWorker::doDownload() started...");

            JSONObject inputParams = new JSONObject().put("backupJobId", backupJobId).put("backupOperationId", backupOperationId)
                    				                  .put("doNotApplyRange", true).put("sitesFilter", sitesFilter).put("type", -1);

            // Passes sitesFilter and type -1 with the range turned off, and reads the matching
            // backed-up site records from "SITES".
            JSONArray sitesToDownload = SPBackupUtil.getBackedUpSitesByBackupJob(inputParams, null, true).getJSONArray("SITES");
            // The transferred count starts at the number of sites found. RUNNING status is
            // reported with this total before any site is queued.
            transferredItemsCount.addAndGet(sitesToDownload.length());
            updateTotalItemsCount();
            String repositoryName = repoDetails.getString("REPOSITORY_NAME");
			LogWriter.sharepoint.info("Connecting to repository: " + repositoryName);
			// Set once the node has been found busy. On the next pass the repository details,
			// node, service path and mapper registration are reloaded before the status check.
			boolean isExceptionOccured	=	false;
			do
			{
				/* Avoiding read operation during restore when node activation */
				if(!(ESClusterUtil.isNodeInUse(repositoryMapper) || repositoryMapper.isNodeInUse(RepositoryMapper.Modules.SP_REPOSITORY_CHANGE, backupJobId) || ESUtil.isNodeStartingDuringProductStartup(repositoryId)))
				{
					if(isExceptionOccured)
					{
						repoDetails = SPBackupServer.getRepositoryDetails(backupJobId);
						nodeDetails = SPBackupServer.getESRepositoryDetails(backupJobId);
						servicePathId	=	OnPremStorageUtil.getServicePathDetails(nodeDetails.getLong("NODE_ID")).getLong("PATH_ID");
						node	=	NodeConfiguration.getNodeProperties(nodeDetails.getString("HOST_NAME"));
						nodePath	=	nodeDetails.getString("REPOSITORY_PATH");
						repositoryId	=	repoDetails.getLong("REPOSITORY_ID");
			            // The SP_RESTORE registration moves from the old mapper to the one for the
			            // reloaded repository id, so the finally block removes it from the right
			            // mapper.
			            repositoryMapper.removeOperation(backupJobId, RepositoryMapper.Modules.SP_RESTORE);
			            repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(repositoryId);
			            repositoryMapper.registerOperation(backupJobId, RepositoryMapper.Modules.SP_RESTORE);
					}
					JSONArray nodeStatus = ESClusterDetails.updateRepositoryUsage(nodeDetails, false).getJSONArray("nodeDetails");
					LogWriter.sharepoint.info("Repository status : " + DataMaskUtil.maskData(nodeStatus).toString());
					// Reduces to: there is at least one node entry and the first entry's
					// STATUS_MSG equals the success key, ignoring case. That exits the loop; an
					// empty list or any other message throws, and the operation ends as FAILED.
					if(nodeStatus.length() != 0 && (!(nodeStatus.length() > 0 && !nodeStatus.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful"))))
					{
						break;
					}
					else
					{
						throw new Exception(StepMessage.CONNECTING_REPOSITORY_FAILED.message);
					}
				}
				else
				{
					// Checks again every 10 seconds while the node is busy. The loop has no limit
					// on attempts.
					Thread.sleep(10000);
					isExceptionOccured	=	true;
				}
			}while(true);
            List<Long> downloadedWebIds = new ArrayList<Long>();
            if(sitesToDownload.length() > 0)
            {
                LogWriter.sharepoint.info("Sites to download: " + sitesToDownload.length());

                for(int i=0; i < sitesToDownload.length(); i++)
                {
                    JSONObject siteInfo = sitesToDownload.getJSONObject(i);
                    long siteId = siteInfo.getLong("SITE_ID");
                    long siteCollId = siteInfo.getLong("SITE_COLLECTION_ID");
                    String siteTitle = siteInfo.getString("TITLE");
                    String siteUrl = siteInfo.getString("SITE_URL");
                    if(isSingleItemDownload)
                    {
                        // Only the first site can match, because pathId is replaced with
                        // servicePathId. For example, an old-format id on site 1 rebuilds counter
                        // from the job, site collection and site ids, and later sites leave both
                        // values unchanged.
                        if(pathId.compareTo(RepositoryConstants.DefaultPathIds.OLDFORMAT.pathId)==0)
                        {
                            counter = SPBackupUtil.buildSPFilePath(backupJobId, siteCollId, siteId, counter);
                            pathId = servicePathId;
                        }
                    }

                    WebDownloadThread webDownloadThread = new WebDownloadThread(this, backupOperationId, siteCollId, siteId, siteTitle, siteUrl);
                    downloadWorkerThreadPool.runTask(webDownloadThread);
                }
            }
            // Called after every site has been queued. The finally block reads the counts only
            // after this call returns.
            downloadWorkerThreadPool.terminateAndAwaitTermination();
        }
        catch (Exception e)
        {
            // Any exception, including the repository-connection failure above, leaves the status
            // as FAILED. The finally block still runs to record the counts.
            operationStatus = SPConstants.OperationStatus.FAILED;
        }
        finally
        {
        	try
        	{
	        	if(repositoryMapper != null)
	        	{
		            repositoryMapper.removeOperation(backupJobId, RepositoryMapper.Modules.SP_RESTORE);
		            this.disconnectAllStorages();
	        	}
	        	// The final failed count is the transferred count minus successes, not
	        	// failedItemsCount. For example, 5 transferred with 3 successes gives 2 failed.
	        	// With 0 successes, failed equals transferred, so the status becomes FAILED; this
	        	// also holds when both are 0.
	        	long failedCountTemp = transferredItemsCount.get() - successfulItemsCount;
	        	if(transferredItemsCount.get() == failedCountTemp)
	        	{
	        		operationStatus = SPConstants.OperationStatus.FAILED;
	        	}
	            SPRestoreUtil.updateRestoreStatus(downloadOperationId, operationStatus, transferredItemsCount.get(), successfulItemsCount, failedCountTemp, 0);
	            // Writes the same success and failed figures into normalAuditParams, which reach
	            // the audit record through auditParams.
	            normalAuditParams.put("Success", successfulItemsCount).put("Failed", transferredItemsCount.get() - successfulItemsCount).put("Skipped", 0);
	            RMPAuditHandler.updateAuditDetails(auditPK, operationStatus == SPConstants.OperationStatus.FAILED ? "Failed" : "Completed", auditParams);
        	}
        	catch(JSONException e)
        	{
        		e.printStackTrace();
        	}
        }
        LogWriter.sharepoint.info("DownloadWorker::doDownload() completed..");
    }

    public void updateTotalItemsCount()
    {
        SPRestoreUtil.updateRestoreStatus(downloadOperationId, SPConstants.OperationStatus.RUNNING, this.transferredItemsCount.get(), 0, 0, 0);
    }

    /**
     * Each call adds one success and reports RUNNING status with the current transferred, success
     * and failure counts.
     */
    public void updateSuccessfullItemsCount()
    {
        this.successfulItemsCount++;
        SPRestoreUtil.updateRestoreStatus(downloadOperationId, SPConstants.OperationStatus.RUNNING, this.transferredItemsCount.get(), successfulItemsCount, this.failedItemsCount, 0);
    }

    public void updateFailedItemsCount()
    {
        this.failedItemsCount++;
        SPRestoreUtil.updateRestoreStatus(downloadOperationId, SPConstants.OperationStatus.RUNNING, this.transferredItemsCount.get(), this.successfulItemsCount, this.failedItemsCount, 0);
    }

    /**
     * Returns the cached key if one exists. Otherwise it fetches the key and stores a null result
     * as "", so a missing key is not queried again.
     */
    public String getSecretKey(long backupOperationId)
    {
        if (this.backupOperationIdVsSecretKeyMap.containsKey(backupOperationId))
        {
            return this.backupOperationIdVsSecretKeyMap.get(backupOperationId);
        }

        String secretKey = SPBackupServer.getSecretKeyByBackupOperation(backupOperationId);
        secretKey = secretKey == null ? "" : secretKey;
        this.backupOperationIdVsSecretKeyMap.put(backupOperationId, secretKey);
        return secretKey;
    }

    /**
     * Synchronized so that two threads cannot both connect the same path. A path is connected once
     * and then reused. If the storage reports status false, its message is thrown and nothing is
     * cached, so the next call tries again.
     */
    public synchronized void connectToPath(Long pathId) throws Exception
    {
        if (!this.pathIdVsRepositoryObj.containsKey(pathId))
        {
        	RepositoryManager repositoryManager = new RepositoryManager(repoDetails.getLong("REPOSITORY_ID"),repoDetails.getInt("REPOSITORY_TYPE"), pathId);
            JSONObject storageStatus = repositoryManager.connectToStorage();
            if (!storageStatus.getBoolean("status"))
            {
                throw new Exception(storageStatus.getString("message"));
            }
            this.pathIdVsRepositoryObj.put(pathId, repositoryManager);
        }
    }

    /**
     * Disconnects every stored connection but leaves the entries in the map.
     */
    private void disconnectAllStorages()
    {
    	Iterator<Long> keys = this.pathIdVsRepositoryObj.keySet().iterator();
        RepositoryManager repositoryObj = null;
    	while(keys.hasNext())
    	{
    		repositoryObj = this.pathIdVsRepositoryObj.get(keys.next());
    		repositoryObj.disconnectStorage();
    	}
    }

    /**
     * Passes terminationReason to the pool only if the pool is not already terminated. The caller
     * then blocks, checking every 2 seconds, until run() sets isTerminated. If run() never
     * finishes, this call never returns.
     */
    public void terminate(String reason)
    {
        LogWriter.sharepoint.info("Terminate of DownloadWorker called...");
        super.terminate(reason);
        if(downloadWorkerThreadPool != null && downloadWorkerThreadPool.isTerminated() == false)
        {
            downloadWorkerThreadPool.terminate(true, true, true, terminationReason);
        }
        try
        {
            while( isTerminated == false)
            {
                Thread.sleep(2000);
            }
        }
        catch(Exception ex)
        {
            LogWriter.sharepoint.severe("Exception in DownloadWorker terminate: " + LogWriter.getStackTrace(ex));
        }
        LogWriter.sharepoint.info("Terminate of DownloadWorker finished execution...");
    }
}
