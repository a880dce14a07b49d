package com.calvodex.rmp.office365.explorer;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;

import java.util.List;

import org.elasticsearch.index.query.QueryBuilders;

/**
 * Searches over the backed up mailbox data of a backup (its o365mailboxtree and o365mailboxcontent
 * indices).
 */
public class SearchObject {

	/**
	 * Before a run: the documents of mailboxes that are no longer in the backup (MAILBOX_ID not among
	 * mailboxIds) are deleted from the backup's indices.
	 */
	public static void preCheckForIndicesToBeDeleted(Long backupId, List<Long> mailboxIds) {
		// An empty terms list matches nothing, so the mustNot would match every mailbox document
		// and delete the whole backup; a null or empty list deletes nothing.
		if (mailboxIds == null || mailboxIds.isEmpty()) {
			return;
		}
		long deleted = ESIndexer.deleteByQueryWithRetry(QueryBuilders.boolQuery()
				.must(QueryBuilders.existsQuery("MAILBOX_ID"))
				.mustNot(QueryBuilders.termsQuery("MAILBOX_ID", mailboxIds)),
				"o365mailboxtree_" + backupId + "_*", "o365mailboxcontent_" + backupId + "_*");
		// A negative count from deleteByQueryWithRetry is taken as a failed delete.
		if (deleted < 0) {
			LogWriter.office365.severe("SearchObject.preCheckForIndicesToBeDeleted : could not delete the data of mailboxes removed from backup " + backupId);
		} else {
			LogWriter.office365.info("SearchObject.preCheckForIndicesToBeDeleted : " + deleted + " documents of mailboxes removed from backup " + backupId + " deleted");
		}
	}
}
