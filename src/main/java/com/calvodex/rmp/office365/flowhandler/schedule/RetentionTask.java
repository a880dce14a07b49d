package com.calvodex.rmp.office365.flowhandler.schedule;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;

import java.util.Date;

import org.elasticsearch.index.query.QueryBuilders;
import org.json.JSONObject;

/**
 * The retention of a backup run: after a mailbox is backed up, its items backed up before the
 * retention date of the schedule are taken out of the backup's indices. failed is set when that
 * could not be done for any mailbox.
 */
public class RetentionTask
{
	public volatile boolean failed = false;

	private final Long backupId;
	private final Date retentionDate;
	private final BackupCollector backupCollector;

	public RetentionTask(Long backupId, JSONObject backupDetails, Date backupStartTime, BackupCollector backupCollector)
	{
		this.backupId = backupId;
		// A null retention date means the schedule keeps everything.
		this.retentionDate = O365BackupUtil.getRetentionDate(backupDetails, backupStartTime);
		this.backupCollector = backupCollector;
	}

	/**
	 * Deletes the items and folders of the mailbox whose BACKUP_TIME is before the retention date;
	 * nothing when the schedule keeps everything.
	 */
	public void applyRetention(long mailboxId)
	{
		// A force-ended run prunes nothing.
		if (retentionDate == null || backupCollector.forceTerminated) {
			return;
		}
		// The bound is strict: with a retention date of 1000 ms, a BACKUP_TIME of 999 is deleted
		// and one of 1000 is kept.
		long deleted = ESIndexer.deleteByQueryWithRetry(QueryBuilders.boolQuery()
				.must(QueryBuilders.termQuery("MAILBOX_ID", mailboxId))
				.must(QueryBuilders.rangeQuery("BACKUP_TIME").lt(retentionDate.getTime())),
				"o365mailboxcontent_" + backupId + "_*", "o365mailboxtree_" + backupId + "_*");
		if (deleted < 0) {
			// Once set, failed stays true; later successful mailboxes do not clear it.
			failed = true;
			LogWriter.office365.severe("RetentionTask : retention of mailbox " + mailboxId + " of backup " + backupId + " failed");
		} else {
			LogWriter.office365.info("RetentionTask : " + deleted + " expired documents of mailbox " + mailboxId + " of backup " + backupId + " deleted");
		}
	}
}
