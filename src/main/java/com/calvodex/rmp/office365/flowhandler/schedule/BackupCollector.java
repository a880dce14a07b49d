/*
 * Runs one scheduled mailbox backup as a Runnable task. The constructor loads the schedule row,
 * repository and search-node details and builds the versioned tree and content index names. run()
 * takes the Backup lock, registers the job, makes sure both indices exist, then calls doBackup().
 * doBackup() checks its preconditions one step at a time, starts one MailboxBackupThread per
 * configured mailbox on a MailboxThreadPool, and polls until the pool ends. It then tallies the
 * per-mailbox step statuses, records the result and sends a notification. Mailbox threads report
 * back through the counter, mark and connectToPath callbacks, and the two terminate methods set
 * flags that doBackup reads between steps.
 */
package com.calvodex.rmp.office365.flowhandler.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.ESIndexUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.cluster.ESClusterUtil;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.office365.BackupPostProcessor;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365Account;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365ThreadPool;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.OperationInfo;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.explorer.SearchObject;
import com.calvodex.rmp.office365.flowhandler.mailbox.Mailbox;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxBackupThread;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxThreadPool;
import com.calvodex.rmp.office365.operations.OperationsManager;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryManager;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.DataMaskUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.ResourceBundleUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * terminatedByTheUser searches the O365ThreadPool queue for this exact instance, so the object
 * that was submitted must be the one that is later terminated.
 */
public class BackupCollector implements Runnable {

	/**
	 * Becomes true only as the last statement of a constructor where every lookup succeeded. If
	 * any lookup throws, it stays false and later fields stay null, so callers check it before
	 * running the task.
	 */
	boolean collectorInitialized = false;
	
	public boolean isCollectorInitialized() {
		return collectorInitialized;
	}

	Backup backupObject = null;
	Long scheduleId = null;
	boolean isCompleted;
	public Long backupIdentifier = null;
	public Long backupId = null;
	String initiator = null;
	JSONObject backupDetails = null;
	boolean encryptionEnabled = false;
	String secretKey = null;
	
	/**
	 * Returns null whenever encryption is off, so callers can treat a null key as meaning "not
	 * encrypted".
	 */
	public String getSecretKey() {
		return encryptionEnabled ? secretKey : null;
	}

	JSONObject repoDetails = null;
	RepositoryManager repoObj = null;
	Long repositoryId = null;

	public Long getRepositoryId() {
		return repositoryId;
	}

	public RepositoryManager getRepositoryObject(){
		return repoObj;
	}
	
	JSONObject nodeDetails = null;
	NodeConfiguration node = null;

	RepositoryMapper repositoryMapper = null;
	RepositoryMapper metaRepositoryMapper = null;

	/**
	 * All counters start at zero in the constructor and are AtomicLong because many mailbox
	 * threads add to them at the same time.
	 */
	AtomicLong backupItemsCount = null;
	AtomicLong backupSize = null;
	AtomicLong successItems = null;
	AtomicLong warningItems = null;
	AtomicLong failedItems = null;
	/**
	 * Both lists are synchronized wrappers because mailbox threads add to them concurrently. They
	 * are consumed in the finally block of doBackup.
	 */
	Collection<Long> deletedMailboxIds,invalidLicensedMailboxIds;

	Date backupStartTime = null;

	MailboxThreadPool mbxThreadPool;
	public Long accountID = null;
	public Integer exchangeType = null;
	public String ewsUrl="";
	/**
	 * Set by both terminate() and terminatedByTheUser(), and checked only once, at the top of
	 * doBackup.
	 */
	public boolean forceTerminated = false;
	/**
	 * Set only by terminatedByTheUser(). doBackup checks it at each step boundary and, in its
	 * catch block, turns the final status into -4.
	 */
	public boolean forceTerminatedByTheUser = false;
	/**
	 * Copy-on-write lists let terminatedByTheUser iterate over the entries while mailbox threads
	 * add or remove them, without a ConcurrentModificationException.
	 */
	public List<MailboxBackupThread> runningMailboxBackupThreads=new CopyOnWriteArrayList<MailboxBackupThread>();
	public List<Mailbox> queuedMailboxes=new CopyOnWriteArrayList<Mailbox>();
	// Folder ids that are always excluded from backup
	public List<Integer> excludedFolderIds = new ArrayList<Integer>(Arrays.asList(
			1, 
			3, 
			5, 
			6,
			7, 
			8, 
			10, 
			11,
			12));
	/**
	 * Created inside doBackup and filled with status, counts, failure text and time taken.
	 * NotificationAPI then receives it on both the success path and the failure path.
	 */
	OperationInfo operationInfo = null;

	O365Account o365Account = null;
	Long auditPK = null;

	/**
	 * Created at the start of doBackup. Its failed flag turns an otherwise successful final status
	 * from 1 into 0.
	 */
	public RetentionTask retentionTask;
	/**
	 * Both names end in a version id and can be replaced during doBackup when the index rolls over
	 * to a new version.
	 */
	public String treeIndexName = null;
	public String contentIndexName = null;
	/**
	 * Each dumper opens a wildcard pattern over every version of its index family, so it still
	 * reaches indices left behind after a rollover.
	 */
	public O365ESDumper itemDataDumper = null;
	public O365ESDumper treeDataDumper = null;

	/**
	 * For example, backupId 42 gives "exchangedata/42" on a system whose separator is "/".
	 */
	public String getBackupDataPath() {
		return "exchangedata" + File.separator + backupId;
	}
	
	/**
	 * Created in run() and closed in its finally block. The null check there covers an exception
	 * thrown before it was created.
	 */
	public ESIndexer countUpdateIndexer = null;
	
	/**
	 * Holds at most one connected RepositoryManager per path id. connectToPath fills it, and
	 * disconnectAllPaths disconnects every entry when run() ends.
	 */
	Map<Long, RepositoryManager> pathIdVsRepositoryObj = new ConcurrentHashMap<>();

	
	/**
	 * Performs the lookups in order: schedule, account, repository, search node, then the
	 * repository mappers. Any exception is logged and swallowed, leaving collectorInitialized
	 * false and the remaining fields unset.
	 */
	public BackupCollector(Backup backupObject, Long scheduleId, String initiator, long auditPK) {
		try {
			LogWriter.office365.info("API called: BackupCollector.BackupCollector(Backup backupObject," + scheduleId + ")");
			this.backupObject = backupObject;
			this.scheduleId = scheduleId;
			isCompleted = false;
			this.backupId = backupObject.getBackupId();
			this.initiator = initiator;
			backupItemsCount = new AtomicLong(0L);
			backupSize = new AtomicLong(0L);
			successItems = new AtomicLong(0L);
			warningItems = new AtomicLong(0L);
			failedItems = new AtomicLong(0L);
			deletedMailboxIds = Collections.synchronizedList(new ArrayList<Long>());
			invalidLicensedMailboxIds = Collections.synchronizedList(new ArrayList<Long>());
			backupStartTime = new Date();
			// getBackupDetails returns an empty object when no schedule row exists. The getBoolean
			// call below then throws, which is how a missing schedule ends up marking the
			// collector as not initialized.
			backupDetails = getBackupDetails(backupId);
			// The key must be spelled exactly as getBackupDetails writes it, otherwise getBoolean
			// throws.
			encryptionEnabled = backupDetails.getBoolean("ENCRYTION_ENABLED");
			if(encryptionEnabled) {
				// Read only when encryption is enabled, because org.json drops a key that is put
				// with a null value and getString would then throw.
				secretKey = backupDetails.getString("SECRETKEY");
			}
			accountID = backupDetails.getLong("O365_ACCOUNT_ID");
			O365AccountManager o365AccountManager = O365AccountManager.getCollectionManager();
			o365Account = o365AccountManager.getO365tAccountObject(accountID);

			repoDetails = O365BackupServer.getRepositoryDetails(backupId);
			// This is the main repository connection without a path id. Connections for individual
			// paths are made separately in connectToPath.
			repoObj = new RepositoryManager(repoDetails.getLong("REPOSITORY_ID"), repoDetails.getInt("REPOSITORY_TYPE"));
			repositoryId = repoDetails.getLong("REPOSITORY_ID");

			nodeDetails = O365BackupServer.getESRepositoryDetails(backupId);

			node = NodeConfiguration.getNodeProperties(nodeDetails.getString("HOST_NAME"));

			repositoryMapper = RepositoryCollectionManager.getCollectionManager()
					.getRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
			metaRepositoryMapper = RepositoryCollectionManager.getCollectionManager()
					.getMetaRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));

			this.auditPK = auditPK;
			
			// The second argument selects the index family, 0 for tree and 1 for content, matching
			// the updateIndexVersionId calls in doBackup. For example, backupId 42 at tree version
			// 3 gives "o365mailboxtree_42_3".
			treeIndexName = "o365mailboxtree_"+backupId+"_"+ESIndexUtil.getVersionId(backupId, 0);
			contentIndexName = "o365mailboxcontent_"+backupId+"_"+ESIndexUtil.getVersionId(backupId, 1);

			collectorInitialized = true;
			LogWriter.office365.severe("BackupCollector Object Created");

		} catch (Exception ex) {
			collectorInitialized = false;
			LogWriter.office365.severe(LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * When lockCheck() fails, the method only logs. The finally block still runs on both branches:
	 * it unregisters the operation, disconnects path connections, marks the run completed and
	 * releases the lock.
	 */
	public void run() {
		LogWriter.office365.info("API called: BackupCollector.run()");
		try {
			if (backupObject.lockCheck()) {
				
				LogWriter.office365.severe("BackupCollector with backup id : [" + backupId + "] started Running");
				
				// Registering with the account and the repository mapper comes before any work.
				// The matching removals run only after doBackup returns normally.
				o365Account.registerBackup(this);
				repositoryMapper.registerOperation(this.backupId, RepositoryMapper.Modules.EXCHANGE_BACKUP);
				
				countUpdateIndexer = new ESIndexer("CountUpdateIndexer["+backupIdentifier+"]");

				itemDataDumper = new O365ESDumper("o365mailboxcontent_"+backupId+"_*");
				// The indices for the current version are created up front, so the document-count
				// queries in doBackup have an existing index to read.
				if(!ESIndexer.indexExitsWithRetry(treeIndexName)) {
					ESIndexer.createIndexWithRetry(treeIndexName, null);
				}
				if(!ESIndexer.indexExitsWithRetry(contentIndexName)) {
					ESIndexer.createIndexWithRetry(contentIndexName, null);
				}
				treeDataDumper = new O365ESDumper("o365mailboxtree_"+backupId+"_*");
				
				doBackup();
				o365Account.removeBackup(this);
				repositoryMapper.removeOperation(backupId, RepositoryMapper.Modules.EXCHANGE_BACKUP);
			} else {
				LogWriter.office365.severe("Will automatically be queued");
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		} finally {
			OperationsManager.getOperationsManager().unRegisterBackup(this.backupId);
			disconnectAllPaths();
			// Set even when the run failed or never got the lock, so it means "finished", not
			// "succeeded".
			isCompleted = true;
			backupObject.lockRelease();
			if(countUpdateIndexer != null) {
				countUpdateIndexer.close();
			}
			if(itemDataDumper != null) {
				itemDataDumper.close();
			}
			if(treeDataDumper != null) {
				treeDataDumper.close();
			}
			LogWriter.office365.severe("BackupCollector with backup id : [" + backupId + "] unlocked");
		}

	}

	public boolean isBackupCompleted() {
		return isCompleted;
	}

	/**
	 * Adds rather than assigns, so calls with 10 and then 5 leave a total of 15.
	 */
	public void setItemsCount(int count) {
		backupItemsCount.addAndGet(count);
	}

	public Long getItemsCount() {
		return backupItemsCount.get();
	}

	/**
	 * Also adds to the running total. A null argument would fail when it is unboxed.
	 */
	public void setBackupSize(Long size) {
		backupSize.addAndGet(size);
	}

	public Long getBackupSize() {
		return backupSize.get();
	}

	/**
	 * Until this is called, backupIdentifier is null. Every step, status and audit update in
	 * doBackup uses it as its key.
	 */
	public void setBackupIdentifier(long backupIdentifier) {
		this.backupIdentifier = backupIdentifier;
	}

	/**
	 * Any failed precondition throws a bare Exception, which jumps straight to the single catch
	 * block where the failure is recorded. The finally block always purges deleted and unlicensed
	 * mailboxes. A user termination that arrives before this point skips the whole run.
	 */
	public void doBackup() throws Exception {

		Date startDate = null;
		if (forceTerminated) {
			return;
		}
		// getBackupDetails never returns null, so this guard only skips the work if the
		// constructor threw before the field was assigned.
		if (backupDetails != null) {
			Properties accountDetails = TenantConfigurationServer.getO365AccountProps(accountID);
			// The account id goes into the Properties that are cloned for each mailbox, so every
			// MailboxBackupThread inherits it as a string.
			accountDetails.put("accountID", String.valueOf(accountID));
			exchangeType = Integer.parseInt(accountDetails.getProperty("EXCHANGE_TYPE"));
			String organizationName = accountDetails.getProperty("O365_ACCOUNT");
			
			retentionTask=new RetentionTask(backupId, backupDetails, backupStartTime, this);
			Date dateToCheck = O365BackupUtil.getRetentionDate(backupDetails, backupStartTime);
			SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			// When there is no retention date, an empty string is passed to each mailbox thread.
			// Otherwise the date is formatted, for example "05-03-2024 14:30:00".
			String retentionDateToCheck = dateToCheck == null ? "" : dateFormat.format(dateToCheck);
			ArrayList excludedFolders = JSONArrayUtil.toArrayList(backupDetails.getJSONArray("EXCLUDED_FOLDER_IDS"));

			// Appends the schedule's folder ids to the fixed default list on this instance.
			// Calling doBackup twice on the same object would append them a second time.
			excludedFolderIds.addAll(excludedFolders);

			LogWriter.office365.info("Backup Collector::doBackup : BackupId=" + backupId + ", Backup Identifier=" + backupIdentifier + ", Retention Date=" + retentionDateToCheck + ", Excluded Folders=" + excludedFolderIds.toString());

			
			Long stepId=null;
			Long connectionTime = null;
			Date tempDate = new Date();
			boolean failedBeforeMailboxEnumeration=false;
			JSONObject completedInfo = null;
			try {
				operationInfo = new OperationInfo(accountID, OperationType.Backup, backupStartTime, exchangeType, initiator, backupIdentifier, backupDetails.getString("SCHEDULE_NAME"));
				RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
				// Update Backup as Running
				O365BackupUtil.updateBackupOperationStatus(backupIdentifier, -1);
				O365BackupUtil.updateLastRunStatus(backupId, -1);
				O365BackupUtil.updateAuditOperationStatus(this.auditPK, backupIdentifier, completedInfo);
				O365BackupUtil.updateLastRunTime(backupId);
				// In the calls shown, a step is created with status -1 and step id 0. The returned
				// stepId is then passed back to close that same step with 1 for success or 0 for
				// failure.
				stepId = O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.backup.step_backup_job_started"), 0L, -1, new JSONArray().put("rmp.exchange.export.job_started"), 0L, 0L, null);
				O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.backup.step_backup_job_started"), 0L, 1, new JSONArray().put("rmp.exchange.export.job_started"), 0L, stepId, null);

				// A refresh runs only when the last one was not successful. The code waits for a
				// refresh already in progress or starts a new one, then checks the result again.
				if(!MailboxManagerServer.isMailboxRefreshSuccessful(accountID)){
					stepId = O365BackupUtil.updateSteps(backupIdentifier,
							new JSONArray().put("rmp.exchange.perform_maibox_refresh"), 0L, -1, null, 0L,0L, null);
					if(forceTerminatedByTheUser) {
						O365BackupUtil.updateSteps(backupIdentifier,
								new JSONArray().put("rmp.exchange.perform_maibox_refresh"), 0L, 0, new JSONArray().put("rmp.gsuite.common.operation_interrupted_by_user"), 0L,stepId, null);
						// The step is already marked as interrupted before this throw. The catch
						// block then records -4 because forceTerminatedByTheUser is true.
						throw new Exception();
					}
					if(MailboxManagerServer.isMailboxRefreshRunning(accountID)){
						MailboxManagerServer.waitUntilMbxRefreshCompletion(accountID);
					}
					else{
						MailboxManagerServer.refreshMailboxes(accountID, new JSONObject(), false,exchangeType, true);
					}
					if(!MailboxManagerServer.isMailboxRefreshSuccessful(accountID)){
						O365BackupUtil.updateSteps(backupIdentifier,
								new JSONArray().put("rmp.exchange.common.mailbox_refresh_failed"), 0L, 0,
								new JSONArray().put(""), 0L, stepId, null);
						operationInfo.setFailureMessage(ResourceBundleUtil.parseI18NKey("rmp.exchange.common.mailbox_refresh_failed"));
						failedBeforeMailboxEnumeration = true;
						operationInfo.setOperationStatus(OperationStatus.Failed);
						operationInfo.setTotalCount(0L);
						// Elapsed seconds plus one, so a run that fails after 2,500 ms reports 2 +
						// 1 = 3 and never reports 0. Every failure branch below uses the same
						// formula.
						operationInfo.setTimeTaken(((new Date().getTime() - backupStartTime.getTime()) / 1000) + 1);
						throw new Exception();
					}
					O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common_mailbox_refresh_success"), 0L, 1,
							null, 0L, stepId, null);
				}
				stepId = O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.es.connect_repository").put(repoDetails.getString("REPOSITORY_NAME")), 0L, -1, null, 0L, 0L, null);
				if(forceTerminatedByTheUser) {
					O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.es.connect_repository").put(repoDetails.getString("REPOSITORY_NAME")), 0L, 0, new JSONArray().put("rmp.gsuite.common.operation_interrupted_by_user"), 0L, stepId, null);
					throw new Exception();
				}
				
				tempDate = new Date();
				boolean repositoryQueued = false;
				// Polls every 10 seconds while the meta node is in use, a repository change is
				// running for this backup, or the node is still starting. The step shows the
				// seconds waited, for example 30 after three polls. The loop has no upper limit.
				while(ESClusterUtil.isNodeInUse(metaRepositoryMapper)|| repositoryMapper.isNodeInUse(RepositoryMapper.Modules.EXCHANGE_REPOSITORY_CHANGE, backupId)|| ESUtil.isNodeStartingDuringProductStartup(nodeDetails.getLong("REPOSITORY_ID")) ){
					repositoryQueued = true;
					O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.es.connect_repository_queued"), (new Date().getTime() - tempDate.getTime()) / 1000L, -1, null, 0L, stepId, null);
					Thread.sleep(10000);
				}
				// The repository may have changed while this run waited, so the details are
				// reloaded and the operation is moved from the old mapper to the new one.
				if(repositoryQueued){
					repoDetails = O365BackupServer.getRepositoryDetails(backupId);
					nodeDetails = O365BackupServer.getESRepositoryDetails(backupId);
					repositoryMapper.removeOperation(backupId, RepositoryMapper.Modules.EXCHANGE_BACKUP);
					repositoryMapper = RepositoryCollectionManager.getCollectionManager()
							.getRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
					metaRepositoryMapper = RepositoryCollectionManager.getCollectionManager()
							.getMetaRepositoryObject(repoDetails.getLong("REPOSITORY_ID"));
					repositoryMapper.registerOperation(this.backupId, RepositoryMapper.Modules.EXCHANGE_BACKUP);
					O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.es.connect_repository").put(repoDetails.getString("REPOSITORY_NAME")), (new Date().getTime() - tempDate.getTime()) / 1000L, -1, null, 0L, stepId, null);
				}
				
				JSONArray nodeStatus = ESClusterDetails.updateRepositoryUsage(this.nodeDetails, false).getJSONArray("nodeDetails");
				LogWriter.office365.info("ES Node status : " + DataMaskUtil.maskData(nodeStatus).toString());
				
				Long treeIndexDocsCount = ESIndexer.getIndexedDocsCountWithRetry(treeIndexName);
				Long contentIndexDocsCount = ESIndexer.getIndexedDocsCountWithRetry(contentIndexName);
				// Proceeds only if the node list is non-empty, its first entry's STATUS_MSG equals
				// "rmp.admin.dm.node_successful", and both document counts are non-null. Any other
				// case takes the metadata-repository failure branch.
				if (nodeStatus.length() != 0
						&& ((nodeStatus.length() > 0 ? nodeStatus.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful") : nodeStatus.length() == 0))&& 
						(treeIndexDocsCount != null && contentIndexDocsCount!=null)) {
					JSONObject repoStatus = repoObj.connectToStorage();
					// A missing "metastatus" key counts as success. Only an explicit false fails
					// the metadata check.
					if (repoStatus.getBoolean("status") == true && repoStatus.optBoolean("metastatus", true) == true) {
						O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.es.connect_repository_success").put(repoDetails.getString("REPOSITORY_NAME")), (new Date().getTime() - tempDate.getTime()) / 1000L, 1, null, 0L, stepId, null);
					} else {
						String exMsg = "";
						// Data-repository failures are checked before metadata failures. The
						// operation keeps the short message, and the thrown exception adds the
						// detail returned by the storage call.
						if (repoStatus.getBoolean("status") == false) {
							O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.es.connect_repository").put(repoDetails.getString("REPOSITORY_NAME")), 0L, 0, new JSONArray().put("rmp.exchange.es.connect_repository_failed").put(repoDetails.getString("REPOSITORY_NAME")), 0L, stepId, null);
							exMsg = "Connecting to repository " + repoDetails.getString("REPOSITORY_NAME") + " failed.";
							operationInfo.setFailureMessage(exMsg);
							exMsg = exMsg + " : " + repoStatus.getString("message");
						} else {
							O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.admin.repo.connect_metarepository").put(nodeDetails.getString("REPOSITORY_NAME")), 0L, 0, new JSONArray().put("rmp.admin.repo.connect_metarepository_failed").put(nodeDetails.getString("REPOSITORY_NAME")), 0L, stepId, null);
							exMsg = "Connecting to metadata repository " + nodeDetails.getString("REPOSITORY_NAME") + " failed.";
							operationInfo.setFailureMessage(exMsg);
							exMsg = exMsg + " : " + repoStatus.getString("metamessage");
						}
						failedBeforeMailboxEnumeration = true;
						operationInfo.setOperationStatus(OperationStatus.Failed);
						operationInfo.setTotalCount(0L);
						operationInfo.setTimeTaken(((new Date().getTime() - backupStartTime.getTime()) / 1000) + 1);
						throw new Exception(exMsg);
					}
				} else {
					O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.admin.repo.connect_metarepository").put(nodeDetails.getString("REPOSITORY_NAME")), 0L, 0, new JSONArray().put("rmp.admin.repo.connect_metarepository_failed").put(nodeDetails.getString("REPOSITORY_NAME")), 0L, stepId, null);
					operationInfo.setFailureMessage("Connecting to metadata repository " + nodeDetails.getString("REPOSITORY_NAME") + " failed.");
					failedBeforeMailboxEnumeration = true;
					operationInfo.setOperationStatus(OperationStatus.Failed);
					operationInfo.setTotalCount(0L);
					operationInfo.setTimeTaken(((new Date().getTime() - backupStartTime.getTime()) / 1000) + 1);
					throw new Exception("Connecting to metadata repository failed.");
				}
				
				// Reads only the first node entry, which the earlier check guarantees exists.
				boolean isFreeSpaceAvailable = nodeStatus.getJSONObject(0).getBoolean("FREE_SPACE_AVAILABLE");
				if(!isFreeSpaceAvailable){
					int storageThreshold = ESConstants.esWatermarkLow;
					O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.es.insufficeint_storage_space"), 0L, 0, new JSONArray().put("rmp.exchange.backup.es_disc_free_space").put(storageThreshold).put(nodeDetails.getString("REPOSITORY_NAME")), 0L, 0L, null);
					operationInfo.setFailureMessage("Insufficient storage space. Disk free space should be at least " +storageThreshold + " GB for the node " + nodeDetails.getString("REPOSITORY_NAME"));
					failedBeforeMailboxEnumeration = true;
					operationInfo.setOperationStatus(OperationStatus.Failed);
					operationInfo.setTotalCount(0L);
					operationInfo.setTimeTaken(((new Date().getTime() - backupStartTime.getTime()) / 1000) + 1);
					throw new Exception();
				}
				// Closes the same step that the connection-success update set earlier. This later
				// update covers the elapsed time including the space checks.
				O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.es.connect_repository_success").put(repoDetails.getString("REPOSITORY_NAME")), (new Date().getTime() - tempDate.getTime()) / 1000L, 1, null, 0L, stepId, null);

				JSONObject repositoryStatus = RepositoryUtil.updateRepositoryUsage(repoDetails.getLong("REPOSITORY_ID"), false);
				LogWriter.office365.info("Repository status : " + repositoryStatus.toString());
				
				boolean isSpaceAvailable = repositoryStatus.getBoolean("FREE_SPACE_AVAILABLE");
				if(!isSpaceAvailable){
					int storageThreshold = ESConstants.esWatermarkLow;
					O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.es.insufficeint_storage_space"), 0L, 0, new JSONArray().put("rmp.exchange.backup.repo_disc_free_space").put(storageThreshold).put(repoDetails.getString("REPOSITORY_NAME")), 0L, 0L, null);
					operationInfo.setFailureMessage("Insufficient storage space. Disk free space should be at least " +storageThreshold + " GB for the repository " + repoDetails.getString("REPOSITORY_NAME"));
					failedBeforeMailboxEnumeration = true;
					operationInfo.setOperationStatus(OperationStatus.Failed);
					operationInfo.setTotalCount(0L);
					operationInfo.setTimeTaken(((new Date().getTime() - backupStartTime.getTime()) / 1000) + 1);
					throw new Exception();
				}
				
				ESUtil.revertReadOnlyDelete(nodeDetails.getLong("REPOSITORY_ID"));
				
				// The content template is checked before the tree template. Either failure
				// produces the same generic "try after sometime" result.
				if(!ESIndexer.waitForTemplateIndexing("o365mailboxcontent")){
					O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put(
							"rmp.exchange.common.backup_has_failed"), 0L, 0,
							new JSONArray().put("rmp.exchange.common.try_after_sometime"), 0L, 0L, null);
					operationInfo.setFailureMessage("Backup has failed. Please try after sometime.");
					failedBeforeMailboxEnumeration = true;
					operationInfo.setOperationStatus(OperationStatus.Failed);
					operationInfo.setTotalCount(0L);
					operationInfo.setTimeTaken(((new Date().getTime() - backupStartTime.getTime()) / 1000) + 1);
					throw new Exception();
				} else if(!ESIndexer.waitForTemplateIndexing("o365mailboxtree")){
					O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put(
							"rmp.exchange.common.backup_has_failed"), 0L, 0,
							new JSONArray().put("rmp.exchange.common.try_after_sometime"), 0L, 0L, null);
					operationInfo.setFailureMessage("Backup has failed. Please try after sometime.");
					failedBeforeMailboxEnumeration = true;
					operationInfo.setOperationStatus(OperationStatus.Failed);
					operationInfo.setTotalCount(0L);
					operationInfo.setTimeTaken(((new Date().getTime() - backupStartTime.getTime()) / 1000) + 1);
					throw new Exception();
				}
				
				
				Date connectDate = new Date();
				stepId = O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common.connect_organization").put(organizationName), 0L, -1, null, 0L, 0L, null);
				if(forceTerminatedByTheUser) {
					O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common.connect_organization").put(organizationName), 0L, 0, new JSONArray().put("rmp.gsuite.common.operation_interrupted_by_user"), 0L, stepId, null);
					throw new Exception();
				}
				
				// Only exchange type 1 resolves an EWS endpoint from the Azure environment. Every
				// other type keeps ewsUrl at its initial value.
				if(exchangeType == 1){
					int azureEnvironment = Integer.parseInt(accountDetails.getProperty("AZURE_ENVIRONMENT"));
					ewsUrl = O365Util.getEWSEndPoint(accountID, azureEnvironment);
				}
				
				// The time is measured in milliseconds and divided by 1000 before it goes into the
				// step, so a 1,800 ms connect shows as 1 second.
				connectionTime = (new Date().getTime() - connectDate.getTime());
				// The app-permission check happens before any connection attempt, so a stale
				// permission set fails without contacting the organization.
				if(!O365Util.isAppPermissionUpdated(accountID)) {
					O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common.connect_organization_failed").put(organizationName), connectionTime / 1000L, 0, new JSONArray().put("rmp.o365.app_permission_need_update"), 0L, stepId, null);
					operationInfo.setFailureMessage("Connection to organization Failed ");
					operationInfo.setAdditionalInfo("rmp.o365.app_permission_need_update");
					failedBeforeMailboxEnumeration = true;
					operationInfo.setOperationStatus(OperationStatus.Failed);
					operationInfo.setTotalCount(0L);
					operationInfo.setTimeTaken(((new Date().getTime() - backupStartTime.getTime()) / 1000) + 1);
					throw new Exception();
				}
				
				HashMap connectionStatus = ExchangeManagedNative.connectToOrganization(accountDetails, ewsUrl, accountID, exchangeType);
				operationInfo.setTenantName(organizationName);
				operationInfo.setOperationStatus(OperationStatus.Initiated);
				operationInfo.setExchangeType(exchangeType);
				connectionTime = (new Date().getTime() - connectDate.getTime());
				// The native call returns a map with "status" and, on failure, "errorMsg". That
				// error value is resolved through the resource bundle for the notification, while
				// the raw value goes into the step.
				if (Boolean.parseBoolean(connectionStatus.get("status").toString())) {
					O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common.connect_organization_success").put(organizationName), connectionTime / 1000L, 1, null, 0L, stepId, null);
				} else {
					String errorMsg = resBundle.getString(connectionStatus.get("errorMsg").toString());
					O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common.connect_organization_failed").put(organizationName), connectionTime / 1000L, 0, new JSONArray().put(connectionStatus.get("errorMsg").toString()), 0L, stepId, null);
					operationInfo.setFailureMessage("Connection to organization Failed ");
					operationInfo.setAdditionalInfo(errorMsg);
					failedBeforeMailboxEnumeration = true;
					operationInfo.setOperationStatus(OperationStatus.Failed);
					operationInfo.setTotalCount(0L);
					operationInfo.setTimeTaken(((new Date().getTime() - backupStartTime.getTime()) / 1000) + 1);
					throw new Exception();
				}

				tempDate = new Date();
				stepId = O365BackupUtil.updateSteps(backupIdentifier,
						new JSONArray().put("rmp.exchange.backup.step_enumerating_mailboxes"), 0L, -1, null, 0L,
						0L, null);
				if(forceTerminatedByTheUser) {
					O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.backup.step_enumerating_mailboxes"), 0L, 0, new JSONArray().put("rmp.gsuite.common.operation_interrupted_by_user"), 0L, stepId, null);
					throw new Exception();
				}
				
				JSONArray mbxsForBackup = O365BackupServer.getConfiguredMailboxes(backupId);
				connectionTime = (new Date().getTime() - tempDate.getTime());
				operationInfo.setMailboxCount(mbxsForBackup.length());
				// No configured mailboxes counts as a pre-enumeration failure, so the catch block
				// records status 4.
				if (mbxsForBackup.length() == 0) {
					O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.backup.step_enumerating_mailboxes"), connectionTime / 1000L, 0, new JSONArray().put("rmp.exchange.backup.no_mailbox_available"), 0L, stepId, null);
					failedBeforeMailboxEnumeration = true;
					operationInfo.setFailureMessage("No mailboxes available for backup");
					operationInfo.setOperationStatus(OperationStatus.Failed);
					operationInfo.setTimeTaken(((new Date().getTime() - backupStartTime.getTime()) / 1000) + 1);
					throw new Exception();
				}
				ArrayList<Long> mailboxIds=new ArrayList<Long>();
				for(int i=0;i<mbxsForBackup.length();i++){
					// The cast requires MAILBOX_ID to be a Long in the JSON. Any other type throws
					// ClassCastException, which the catch block records with status 0.
					mailboxIds.add((Long) mbxsForBackup.getJSONObject(i).get("MAILBOX_ID"));
				}
				
				SearchObject.preCheckForIndicesToBeDeleted(backupId, mailboxIds);
				
				O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common.mailbox_enumerated_count").put(mbxsForBackup.length()), connectionTime / 1000L, 14, null, 0L, stepId, null);
				if(forceTerminatedByTheUser) {
					O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common.mailbox_enumerated_count").put(mbxsForBackup.length()), 0L, 0, new JSONArray().put("rmp.gsuite.common.operation_interrupted_by_user"), 0L, stepId, null);
					throw new Exception();
				}
				// The pool size is read from the setting at this moment, so a change takes effect
				// only on the next run.
				mbxThreadPool = new MailboxThreadPool(O365Constants.MAILBOX_THREAD_POOL_SIZE.get());

				// Roll over to a new index version when the current one sits on an inactive path or grows too large
				ArrayList<String> inactiveDataPaths = repoObj.getInactiveDataPaths();
				ArrayList<String> treeIndexDataPath = ESIndexer.getShardsDataPaths(treeIndexName);
				// Only the first shard's data path is compared. The document count was read before
				// the connection checks, so for example 5,000,001 documents triggers a new version
				// and a new index before any mailbox writes.
				if( (treeIndexDataPath.size()>0 && inactiveDataPaths.contains(treeIndexDataPath.get(0))) || treeIndexDocsCount>5000000 ){
					ESIndexUtil.updateIndexVersionId(backupId, 0);
					treeIndexName = "o365mailboxtree_"+backupId+"_"+ESIndexUtil.getVersionId(backupId, 0);
					ESIndexer.createIndexWithRetry(treeIndexName, null);
				}
				
				ArrayList<String> contentIndexDataPath = ESIndexer.getShardsDataPaths(contentIndexName);
				if( (contentIndexDataPath.size()>0 && inactiveDataPaths.contains(contentIndexDataPath.get(0))) || contentIndexDocsCount>5000000 ){
					ESIndexUtil.updateIndexVersionId(backupId, 1);
					contentIndexName = "o365mailboxcontent_"+backupId+"_"+ESIndexUtil.getVersionId(backupId, 1);
					ESIndexer.createIndexWithRetry(contentIndexName, null);
				}
				
				// Health is checked on the index names as they stand after any rollover. The tree
				// index must pass before the content index is checked.
				if(!ESIndexer.waitForHealthToBecomeGreen(new String[] {treeIndexName}, 5)){
					O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put(
							"rmp.exchange.common.backup_has_failed"), 0L, 0,
							new JSONArray().put("rmp.exchange.common.try_after_sometime"), 0L, 0L, null);
					operationInfo.setFailureMessage("Backup has failed. Please try after sometime.");
					failedBeforeMailboxEnumeration = true;
					operationInfo.setOperationStatus(OperationStatus.Failed);
					operationInfo.setTotalCount(0L);
					operationInfo.setTimeTaken(((new Date().getTime() - backupStartTime.getTime()) / 1000) + 1);
					throw new Exception();
				}else if(!ESIndexer.waitForHealthToBecomeGreen(new String[] {contentIndexName}, 5)){
					O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put(
							"rmp.exchange.common.backup_has_failed"), 0L, 0,
							new JSONArray().put("rmp.exchange.common.try_after_sometime"), 0L, 0L, null);
					operationInfo.setFailureMessage("Backup has failed. Please try after sometime.");
					failedBeforeMailboxEnumeration = true;
					operationInfo.setOperationStatus(OperationStatus.Failed);
					operationInfo.setTotalCount(0L);
					operationInfo.setTimeTaken(((new Date().getTime() - backupStartTime.getTime()) / 1000) + 1);
					throw new Exception();
				}
				for (int i = 0; i < mbxsForBackup.length(); i++) {
					// Each mailbox gets its own clone of the account properties, so the
					// mailbox-specific keys added next never leak into another mailbox's thread.
					Properties accountProps = (Properties) accountDetails.clone();
					JSONObject mbxInfo = mbxsForBackup.getJSONObject(i);
					long mailboxId = (Long) mbxInfo.get("MAILBOX_ID");
					accountProps.put("MAILBOX_ID", mailboxId);
					accountProps.put("IS_DELETED", mbxInfo.get("IS_DELETED").toString());
					accountProps.put("DISPLAY_NAME", mbxInfo.getString("DISPLAY_NAME"));
					int mailboxType =mbxInfo.getInt("MAILBOX_TYPE");
					accountProps.put("MAILBOX_TYPE", Integer.toString(mailboxType));
					// Group mailboxes impersonate their owner as looked up from
					// MailboxManagerServer. All other mailbox types impersonate their own UPN.
					accountProps.put("IMPERSONATION_USERNAME", mailboxType != O365Constants.RecipientType.GroupMailbox.ordinal() ? mbxInfo.get("UPN").toString() : MailboxManagerServer.getGroupMailboxOwner(mailboxId));
					accountProps.put("BACKUP_MAILBOX_SMTP", mbxInfo.get("UPN").toString());
					accountProps.put("GUID", mbxInfo.getString("GUID"));
					accountProps.put("ITEMS_COUNT", (Long) mbxInfo.get("ITEMS_COUNT"));
					accountProps.put("BACKUP_SIZE", (Long) mbxInfo.get("BACKUP_SIZE"));

					MailboxBackupThread mailboxBackupThread = new MailboxBackupThread(accountProps, backupIdentifier,
							backupId, retentionDateToCheck, this);
					mbxThreadPool.runTask(mailboxId, mailboxBackupThread);
				}

				// shutDown stops new submissions. The loop then polls every 3 seconds and
				// publishes running status with the current item count and size. An interruption
				// is logged and polling continues.
				mbxThreadPool.shutDown();

				while (!mbxThreadPool.isTerminated()) {
					try {
						Thread.sleep(3 * 1000L);
						O365BackupUtil.finishPopulatingBackupOperation(backupIdentifier, -1, new JSONArray().put("rmp.exchange.backup_is_running"), this.getItemsCount(), this.getBackupSize(), true);
					} catch (InterruptedException e) {
						LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
					}
				}
				// Clearing the list after the pool ends means a later terminate call finds no
				// threads to signal. Path connections stay open until run() calls
				// disconnectAllPaths.
				runningMailboxBackupThreads.clear();
				repoObj.disconnectStorage();

				// Tallies the per-mailbox step statuses. As a side effect, it also changes this
				// run's leftover -1 steps to 0.
				completedInfo = hasAllTheMbxsCompleted();
				operationInfo.setCompletedInfo(completedInfo);
				operationInfo.setTotalCount(this.getItemsCount());
				// A single successful mailbox makes the whole run Completed. For example, 3
				// succeeded and 2 failed gives status 1, or 0 if retention failed, and logs "[2]
				// Mailboxes could not be backed up".
				if (completedInfo.getInt("success") > 0) {
					startDate = new Date();
					stepId = O365BackupUtil.updateSteps(backupIdentifier,
							new JSONArray().put("rmp.exchange.common.last_step"), 0L, -1, null, 0L, 0L, null);
					BackupPostProcessor backupPostProcessor = new BackupPostProcessor(backupId);
					backupPostProcessor.doPostProcess();
					O365BackupUtil.finishPopulatingBackupOperation(backupIdentifier,
							retentionTask.failed ? 0 : 1, new JSONArray()
									.put("rmp.exchange.backup_has_been_completed"), this.getItemsCount(),
							this.getBackupSize(), true, this.getSuccessItemsCount(), this.getWarningItemsCount(), this.getFailedItemsCount());
					O365BackupUtil.updateSteps(backupIdentifier,
							new JSONArray().put("rmp.exchange.common.last_step"),
							((new Date().getTime() - startDate.getTime()) / 1000) + 1, 1, null, 0L, stepId, null);
					O365BackupUtil.updateLastRunStatus(backupId,
							retentionTask.failed ? 0 : 1);
					O365BackupUtil.updateAuditOperationStatus(this.auditPK, backupIdentifier, completedInfo);
					operationInfo.setTotalCount(this.getItemsCount());
					operationInfo.setTimeTaken(((new Date().getTime() - backupStartTime.getTime()) / 1000) + 1);
					if (completedInfo.getInt("failed") > 0 || completedInfo.getInt("running") > 0) {
						LogWriter.office365.severe("[" + (completedInfo.getInt("failed") + completedInfo.getInt("running")) + "] Mailboxes could not be backed up");
					}
					operationInfo.setTimeTaken(((new Date().getTime() - backupStartTime.getTime()) / 1000) + 1);
					operationInfo.setOperationStatus(OperationStatus.Completed);
					operationInfo.setBackupSize(this.getBackupSize());
					LogWriter.office365.info("Mail: Calling NotificationAPI.notifyOffice365() from BackupCollector.doBackup() for Schedule ID : " + scheduleId);
					NotificationAPI.notifyOffice365(NotificationType.ExchangeBackup, operationInfo);
				} else {
					// With zero successes, the run throws into the shared catch. Because
					// failedBeforeMailboxEnumeration is false here, the status becomes 0, or -4
					// when the user interrupted.
					operationInfo.setOperationStatus(OperationStatus.Failed);
					operationInfo.setFailureMessage(forceTerminatedByTheUser ? "Operation interrupted by the user" : "Backup has failed. Please try after sometime.");
					operationInfo.setTimeTaken(((new Date().getTime() - backupStartTime.getTime()) / 1000) + 1);
					LogWriter.office365.info("Mail: Calling NotificationAPI.notifyOffice365() from BackupCollector.doBackup() for Schedule ID : " + scheduleId);
					operationInfo.setBackupSize(getBackupSize());
					throw new Exception("[" + (completedInfo.getInt("failed") + completedInfo.getInt("running")) + "] Mailboxes could not be backed up");
				}
			} catch (Exception ex) {
				// Update Backup Failed
				startDate = new Date();
				stepId = O365BackupUtil.updateSteps(backupIdentifier,
						new JSONArray().put("rmp.exchange.common.last_step"), 0L, -1, null, 0L, 0L, null);
				// The status chosen is -4 for a user interrupt, then 4 for a failure before
				// enumeration, otherwise 0. For example, a full disk gives 4, and all mailboxes
				// failing gives 0.
				O365BackupUtil.finishPopulatingBackupOperation(backupIdentifier, forceTerminatedByTheUser ? -4 : failedBeforeMailboxEnumeration ? 4 : 0, new JSONArray()
						.put(
								"rmp.exchange.common.backup_has_failed"), this.getItemsCount(),
						this.getBackupSize(), true, this.getSuccessItemsCount(), this.getWarningItemsCount(), this.getFailedItemsCount());
				O365BackupUtil.updateSteps(backupIdentifier, new JSONArray().put("rmp.exchange.common.last_step"),
						((new Date().getTime() - startDate.getTime()) / 1000) + 1, 1, null, 0L, stepId, null);
				O365BackupUtil.updateLastRunStatus(backupId, forceTerminatedByTheUser ? -4 : failedBeforeMailboxEnumeration ? 4 : 0);
				// completedInfo is still null for failures that happen before the mailbox threads
				// ran.
				O365BackupUtil.updateAuditOperationStatus(this.auditPK, backupIdentifier, completedInfo);
				operationInfo.setTimeTaken(((new Date().getTime() - backupStartTime.getTime()) / 1000) + 1);
				LogWriter.office365.info("Mail: Calling NotificationAPI.notifyOffice365() from BackupCollector.doBackup()");
				NotificationAPI.notifyOffice365(NotificationType.ExchangeBackup, operationInfo);
				LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
			}finally{
				// Runs on success and on failure. It purges the mailbox ids that mailbox threads
				// reported as deleted or as invalidly licensed, each under its own policy key.
				O365BackupUtil.deleteMailBoxesFromO365BackupObjects(accountID, deletedMailboxIds, "rmp.automation.default_delete_policy");
				O365BackupUtil.deleteMailBoxesFromO365BackupObjects(accountID, invalidLicensedMailboxIds, "rmp.automation.default_license_policy");
			}
		}
	}

	/**
	 * Reads the first RMPO365BackupSchedule row for the id. On a missing row or any exception it
	 * returns whatever was put so far, possibly an empty object, and never returns null.
	 */
	private JSONObject getBackupDetails(Long backupId) {
		LogWriter.office365.info("API called: BackupCollector.getBackupDetails(" + backupId + ")");
		JSONObject backupDetails = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, 0);
			DataObject dataObject = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite()
					.get("RMPO365BackupSchedule", criteria);
			if (!dataObject.isEmpty()) {
				Row backupScheduleRow = dataObject.getFirstRow("RMPO365BackupSchedule");
				backupDetails.put("BACKUP_ID", backupScheduleRow.get("BACKUP_ID"));
				backupDetails.put("O365_ACCOUNT_ID", backupScheduleRow.get("O365_ACCOUNT_ID"));
				backupDetails.put("SCHEDULE_NAME", backupScheduleRow.get("BACKUP_SCHEDULE_NAME"));
				backupDetails.put("RETENTION_COUNT", backupScheduleRow.get("RETENTION_COUNT"));
				backupDetails.put("RETENTION_TYPE", backupScheduleRow.get("RETENTION_TYPE"));
				// The column holds JSON text that is parsed into an array. A null column throws
				// here, leaving the later keys unset.
				backupDetails.put("EXCLUDED_FOLDER_IDS",
						new JSONArray(backupScheduleRow.get("EXCLUDED_FOLDER_IDS").toString()));
				// Encryption is inferred purely from whether a secret key is stored. There is no
				// separate flag column.
				backupDetails.put("ENCRYTION_ENABLED", backupScheduleRow.get("SECRETKEY") != null);
				backupDetails.put("SECRETKEY", backupScheduleRow.get("SECRETKEY"));
				backupDetails.put("ARCHIVE_REPOSITORY_ID", backupScheduleRow.get("ARCHIVE_REPOSITORY_ID"));
				backupDetails.put("ARCHIVE_PASSWORD", backupScheduleRow.get("ARCHIVE_PASSWORD"));
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
		return backupDetails;
	}

	/**
	 * Counts only steps with a non-zero mailboxId, which excludes job-level steps. It maps status
	 * 0 to failed, 2 to warning, 1 to success and -1 to running, and ignores any other value. If
	 * the read fails before the counts are stored, an empty object is returned and getInt in
	 * doBackup throws.
	 */
	private JSONObject hasAllTheMbxsCompleted() {
		JSONObject backupStatus = new JSONObject();
		LogWriter.office365.info("API called: BackupCollector.hasAllTheMbxsCompleted()");
		int failed = 0;
		int success = 0;
		int warning = 0;
		int running = 0;
		try {
			JSONArray backupSteps = O365BackupUtil.getBackupScheduleSteps(backupIdentifier);
			for (int i = 0; i < backupSteps.length(); i++) {
				JSONObject backupstep = backupSteps.getJSONObject(i);
				if (Long.compare(backupstep.getLong("mailboxId"), 0L) != 0) {
					if (backupstep.getInt("status") == 0) {
						failed++;
					} else if (backupstep.getInt("status") == 2) {
						warning++;
					} else if (backupstep.getInt("status") == 1) {
						success++;
					} else if (backupstep.getInt("status") == -1) {
						running++;
					}
				}
			}
			backupStatus.put("failed", failed);
			backupStatus.put("success", success);
			backupStatus.put("warning", warning);
			backupStatus.put("running", running);
			// Mark steps still left running as failed
			Criteria criteria = new Criteria(new Column("RMPO365BackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier,
					0);
			criteria = criteria.and(new Column("RMPO365BackupSteps", "BACKUP_STEP_STATUS"), Integer.valueOf(-1), 0);
			DataObject stepsDobj = CommonUtil.getPersistence().get("RMPO365BackupSteps", criteria);
			Iterator stepsIterator = stepsDobj.getRows("RMPO365BackupSteps");
			while(stepsIterator.hasNext()) {
				Row row = (Row)stepsIterator.next();
				row.set("BACKUP_STEP_STATUS", Integer.valueOf(0));
				stepsDobj.updateRow(row);
			}
			CommonUtil.getPersistence().update(stepsDobj);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
		return backupStatus;
	}

	/**
	 * Synchronized, and it does not block the caller. If this task is still waiting in the
	 * O365ThreadPool queue, it is removed and marked -4, so run() never executes. If the mailbox
	 * pool is active, a background thread stops queued mailboxes, the pool and the running
	 * threads. Otherwise only the flags change, and doBackup sees them at its next step check.
	 */
	public synchronized void terminatedByTheUser() {

		try {
			LogWriter.office365.info("BackupCollector : terminatedByTheUser() called..");
			forceTerminated = true;
			forceTerminatedByTheUser = true;
			if (backupIdentifier != 0L) {
				O365BackupUtil.updateBackupOperationStatus(backupIdentifier, -3);
				O365BackupUtil.updateLastRunStatus(backupId,  -3);
			}
			O365ThreadPool threadPool=O365ThreadPool.getInstance();
			ExecutorService threadPoolExecutorService=threadPool.getExecutorService();
			if(((ThreadPoolExecutor)threadPoolExecutorService).getQueue().contains(this)) {
				((ThreadPoolExecutor)threadPoolExecutorService).getQueue().remove(this);
				O365BackupUtil.updateBackupOperationStatus(backupIdentifier, -4);
				O365BackupUtil.updateLastRunStatus(backupId,  -4);
			} else if (mbxThreadPool != null && !mbxThreadPool.isTerminated()) {
				new Thread(()->{
					try {
						for(Mailbox mailbox:queuedMailboxes) {
							mbxThreadPool.terminate(mailbox.getMailboxId());
						}
						ExecutorService executorService = mbxThreadPool.terminate();
						for(MailboxBackupThread	mailboxBackupThread:runningMailboxBackupThreads) {
							mailboxBackupThread.terminatedByTheUser();
						}
						try {
							LogWriter.office365.info("Awaiting MailboxThreadpool Termination..");
							// The background thread waits without limit, so the status updates in
							// doBackup resume only after every mailbox thread has exited.
							executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
							LogWriter.office365.info("MailboxThreadpool Termination completed..");
						} catch (Exception ex) {
							LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
						}
					} catch(Exception e) {
						LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
					}
				}).start();
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Unlike terminatedByTheUser, this sets only forceTerminated, so doBackup's step checks do not
	 * fire. It also blocks the caller until the mailbox pool ends.
	 */
	public void terminate() {
		try{
			LogWriter.office365.info("BackupCollector : terminate() called..");
			forceTerminated = true;
			// Marks the audit row "Interrupted" only when an audit key was supplied.
			if(auditPK != 0){
				RMPAuditHandler.updateAuditDetails(auditPK, "Interrupted", null);
			}
			if (mbxThreadPool != null && !mbxThreadPool.isTerminated()) {
				ExecutorService executorService = mbxThreadPool.terminate();
				for(MailboxBackupThread	mailboxBackupThread:runningMailboxBackupThreads) {
					mailboxBackupThread.terminate();
				}
				try {
					LogWriter.office365.info("Awaiting MailboxThreadpool Termination..");
					executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
					LogWriter.office365.info("MailboxThreadpool Termination completed..");
				} catch (Exception ex) {
					LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
				}
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Each call adds exactly one. Mailbox threads call it once per item, and the totals go into
	 * the final finishPopulatingBackupOperation call.
	 */
	public void incrementSuccessItems(){
		successItems.addAndGet(1L);
	}

	public Long getSuccessItemsCount(){
		return successItems.get();
	}
	
	public void incrementWarningItems(){
		warningItems.addAndGet(1L);
	}

	public Long getWarningItemsCount(){
		return warningItems.get();
	}

	public void incrementFailedItems(){
		failedItems.addAndGet(1L);
	}

	public Long getFailedItemsCount(){
		return failedItems.get();
	}
	
	/**
	 * Duplicates are kept as-is. All ids are handed to the delete policy in doBackup's finally
	 * block.
	 */
	public void markMailboxIdAsDeleted(Long mailboxId) {
		deletedMailboxIds.add(mailboxId);
	}
	
	/**
	 * Synchronized so that two mailbox threads cannot both open a connection for the same path.
	 * Ids are parsed from strings, so a non-numeric id throws NumberFormatException. If one path
	 * fails, an exception with its storage message is thrown, and paths connected earlier in the
	 * list stay cached.
	 */
	public synchronized void connectToPath(ArrayList<String>  pathIds) throws Exception {
		for(int i=0;i<pathIds.size();i++) {
			Long pathId = Long.parseLong(pathIds.get(i));
			if(!pathIdVsRepositoryObj.containsKey(pathId)) {
				// Uses the current repoDetails, which doBackup reloads if the run had to wait for
				// the repository.
				RepositoryManager repositoryManager = new RepositoryManager(repoDetails.getLong("REPOSITORY_ID"), repoDetails.getInt("REPOSITORY_TYPE"), pathId);
				JSONObject storageStatus = repositoryManager.connectToStorage();
				if(!storageStatus.getBoolean("status")){
					throw new Exception(storageStatus.getString("message"));
				}
				pathIdVsRepositoryObj.put(pathId, repositoryManager);
			}
		}
	}
	
	/**
	 * Disconnects every cached path but leaves the entries in the map, so a later connectToPath
	 * for the same id reuses the disconnected object.
	 */
	public void disconnectAllPaths() {
		Iterator<Long> pathIds = pathIdVsRepositoryObj.keySet().iterator();
		RepositoryManager repositoryObj = null;
		while(pathIds.hasNext()) {
			repositoryObj = pathIdVsRepositoryObj.get(pathIds.next());
			repositoryObj.disconnectStorage();
		}
	}
	
	/**
	 * Collected ids are passed to the license policy purge in doBackup's finally block, with
	 * duplicates kept.
	 */
	public void markMailboxIdAsInvalidLicensed(Long mailboxId) {
		invalidLicensedMailboxIds.add(mailboxId);	
	}
}
