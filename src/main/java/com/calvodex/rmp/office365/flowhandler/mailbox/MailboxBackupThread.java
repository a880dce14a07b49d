package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.office365.flowhandler.schedule.O365ESDumper;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backs up one mailbox of a backup run through the native Exchange library, indexes the folders
 * and items it answers into the run's tree and content indices, and records the mailbox step
 * (its MORE_INFO carries the MAILBOX_ID) and the counts in the collector.
 */
public class MailboxBackupThread implements Runnable
{
	private final Properties accountProps;
	private final Long backupIdentifier;
	private final Long backupId;
	private final String retentionDate;
	private final BackupCollector backupCollector;
	private final Mailbox mailbox;
	private final String displayName;
	private volatile boolean terminatedByTheUser = false;

	public MailboxBackupThread(Properties accountProps, Long backupIdentifier, Long backupId, String retentionDate, BackupCollector backupCollector)
	{
		this.accountProps = accountProps;
		this.backupIdentifier = backupIdentifier;
		this.backupId = backupId;
		this.retentionDate = retentionDate;
		this.backupCollector = backupCollector;
		// A MAILBOX_ID that is not a Long fails this cast, and a null one fails when unboxed into
		// the long constructor argument.
		this.mailbox = new Mailbox((Long) accountProps.get("MAILBOX_ID"));
		this.displayName = String.valueOf(accountProps.get("DISPLAY_NAME"));
		// The mailbox counts as queued from construction; run moves it to
		// runningMailboxBackupThreads.
		backupCollector.queuedMailboxes.add(mailbox);
	}

	public void run()
	{
		long mailboxId = mailbox.getMailboxId();
		backupCollector.queuedMailboxes.remove(mailbox);
		backupCollector.runningMailboxBackupThreads.add(this);
		Date startTime = new Date();
		JSONObject moreInfo = new JSONObject().put("MAILBOX_ID", mailboxId);
		JSONArray title = new JSONArray().put("rmp.exchange.backup.step_backing_up_mailbox").put(displayName);
		// The step is first recorded with status -1; every later update passes the returned stepId
		// so that it updates this same step.
		Long stepId = O365BackupUtil.updateSteps(backupIdentifier, title, 0L, -1, null, 0L, 0L, moreInfo);
		try {
			// A run force-ended before this mailbox started records the interruption and returns;
			// the finally block still removes this thread from the running set.
			if (backupCollector.forceTerminated) {
				O365BackupUtil.updateSteps(backupIdentifier, title, 0L, 0, new JSONArray().put("rmp.gsuite.common.operation_interrupted_by_user"), 0L, stepId, moreInfo);
				return;
			}
			JSONObject request = new JSONObject();
			// Every account property is copied; the keys put after the loop replace any property
			// of the same name.
			for (Map.Entry<Object, Object> entry : accountProps.entrySet()) {
				request.put(entry.getKey().toString(), entry.getValue());
			}
			request.put("BACKUP_IDENTIFIER", backupIdentifier);
			request.put("BACKUP_ID", backupId);
			request.put("RETENTION_DATE", retentionDate);
			request.put("EXCLUDED_FOLDER_IDS", new JSONArray(backupCollector.excludedFolderIds));
			request.put("BACKUP_DATA_PATH", backupCollector.getBackupDataPath());
			request.put("REPOSITORY_ID", backupCollector.getRepositoryId());
			request.put("EWS_URL", backupCollector.ewsUrl);
			request.put("EXCHANGE_TYPE", backupCollector.exchangeType);
			// With no secret key, no SECRETKEY key is sent at all.
			if (backupCollector.getSecretKey() != null) {
				request.put("SECRETKEY", backupCollector.getSecretKey());
			}
			JSONObject response = ExchangeManagedNative.backupMailbox(request);

			// The two flags are checked independently, so a mailbox can be marked both deleted and
			// invalid-licensed.
			if (response.optBoolean("mailboxNotFound", false)) {
				backupCollector.markMailboxIdAsDeleted(mailboxId);
			}
			if (response.optBoolean("invalidLicense", false)) {
				backupCollector.markMailboxIdAsInvalidLicensed(mailboxId);
			}
			// Every folder and item of this mailbox gets the start time as BACKUP_TIME, the value
			// retention compares with the retention date.
			long backupTime = startTime.getTime();
			indexDocuments(response.optJSONArray("folders"), backupCollector.treeDataDumper, backupCollector.treeIndexName, mailboxId, backupTime);
			indexDocuments(response.optJSONArray("items"), backupCollector.itemDataDumper, backupCollector.contentIndexName, mailboxId, backupTime);

			backupCollector.setItemsCount(response.optInt("itemsCount", 0));
			backupCollector.setBackupSize(response.optLong("backupSize", 0L));
			// The collector only counts one at a time, so a count of N makes N calls; zero or a
			// negative count makes none.
			for (long i = response.optLong("successItems", 0L); i > 0; i--) {
				backupCollector.incrementSuccessItems();
			}
			for (long i = response.optLong("warningItems", 0L); i > 0; i--) {
				backupCollector.incrementWarningItems();
			}
			for (long i = response.optLong("failedItems", 0L); i > 0; i--) {
				backupCollector.incrementFailedItems();
			}

			// A missing status reads as 0. A user stop forces 0, and retention runs only for a
			// nonzero status, so neither case prunes the mailbox.
			int status = response.optInt("status", 0);
			if (terminatedByTheUser) {
				status = 0;
			}
			if (status != 0) {
				backupCollector.retentionTask.applyRetention(mailboxId);
			}
			JSONArray message = null;
			// The interruption message wins over any errorMsg in the response.
			if (terminatedByTheUser) {
				message = new JSONArray().put("rmp.gsuite.common.operation_interrupted_by_user");
			} else if (response.has("errorMsg")) {
				message = new JSONArray().put(response.getString("errorMsg"));
			}
			moreInfo.put("ITEMS_COUNT", response.optInt("itemsCount", 0));
			moreInfo.put("BACKUP_SIZE", response.optLong("backupSize", 0L));
			// Duration in whole seconds, truncated: 2500 ms gives 2.
			O365BackupUtil.updateSteps(backupIdentifier, title, (new Date().getTime() - startTime.getTime()) / 1000L, status, message, 0L, stepId, moreInfo);
		} catch (Exception ex) {
			// Any exception closes the step with status 0 and the failed message. Counts already
			// added to the collector stay.
			O365BackupUtil.updateSteps(backupIdentifier, title, (new Date().getTime() - startTime.getTime()) / 1000L, 0, new JSONArray().put("rmp.exchange.common.backup_has_failed"), 0L, stepId, moreInfo);
			LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		} finally {
			// This runs on every exit, including the early return of a force-ended run.
			backupCollector.runningMailboxBackupThreads.remove(this);
		}
	}

	private void indexDocuments(JSONArray documents, O365ESDumper dumper, String indexName, long mailboxId, long backupTime)
	{
		if (documents == null || dumper == null) {
			return;
		}
		for (int i = 0; i < documents.length(); i++) {
			JSONObject document = documents.getJSONObject(i);
			// These fields replace any field of the same name that the native response carried.
			document.put("MAILBOX_ID", mailboxId);
			document.put("BACKUP_IDENTIFIER", backupIdentifier);
			document.put("BACKUP_TIME", backupTime);
			dumper.indexDocumentSynchronized(new ESIndexer.Document(indexName, "_doc").setSource(JSONObjectUtil.toHashMap(document)));
		}
	}

	/** Stops the running backup of this mailbox; the run is being ended. */
	public void terminate()
	{
		ExchangeManagedNative.stopMailboxBackup(backupId, mailbox.getMailboxId());
	}

	/** Stops the running backup of this mailbox at the request of the user. */
	public void terminatedByTheUser()
	{
		// The flag is set before the native stop, so run sees it once backupMailbox returns and
		// reports an interruption instead of the response's status.
		terminatedByTheUser = true;
		terminate();
	}
}
