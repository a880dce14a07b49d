package com.calvodex.rmp.office365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The work after a mailbox backup run has ended: the items and bytes each mailbox step of the
 * latest run of the backup moved (its MORE_INFO) are added to the mailbox's ITEMS_COUNT and
 * BACKUP_SIZE in RMPO365Mailboxes.
 */
public class BackupPostProcessor {

	private final Long backupId;

	public BackupPostProcessor(Long backupId) {
		this.backupId = backupId;
	}

	public void doPostProcess() {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupOperation"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "*"));
			query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			// The order is descending, so the first row has the highest BACKUP_IDENTIFIER, which
			// is taken as the latest run.
			query.addSortColumn(new SortColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"), false));
			DataObject operations = CommonUtil.getPersistence().get(query);
			// A backup with no run has nothing to add.
			if (operations.isEmpty()) {
				return;
			}
			Object backupIdentifier = operations.getFirstRow("RMPO365BackupOperation").get("BACKUP_IDENTIFIER");
			DataObject steps = CommonUtil.getPersistence().get("RMPO365BackupSteps", new Criteria(Column.getColumn("RMPO365BackupSteps", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
			for (Iterator<?> rows = steps.getRows("RMPO365BackupSteps"); rows.hasNext();) {
				Object moreInfo = ((Row) rows.next()).get("MORE_INFO");
				// Steps without MORE_INFO or MAILBOX_ID are not mailbox steps.
				if (moreInfo == null) {
					continue;
				}
				JSONObject info = new JSONObject(moreInfo.toString());
				if (!info.has("MAILBOX_ID")) {
					continue;
				}
				DataObject mailboxes = CommonUtil.getPersistence().get("RMPO365Mailboxes", new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), info.getLong("MAILBOX_ID"), QueryConstants.EQUAL));
				if (mailboxes.isEmpty()) {
					continue;
				}
				Row mailbox = mailboxes.getFirstRow("RMPO365Mailboxes");
				// The step counts are added to the stored totals, so processing the same run twice
				// counts it twice. For example, ITEMS_COUNT 100 plus a step's 25 gives 125.
				// Missing step counts add 0.
				mailbox.set("ITEMS_COUNT", toLong(mailbox.get("ITEMS_COUNT")) + info.optLong("ITEMS_COUNT", 0L));
				mailbox.set("BACKUP_SIZE", toLong(mailbox.get("BACKUP_SIZE")) + info.optLong("BACKUP_SIZE", 0L));
				mailboxes.updateRow(mailbox);
				// Each mailbox is written on its own. An exception ends the loop, and the
				// mailboxes already written keep their new totals.
				CommonUtil.getPersistence().update(mailboxes);
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in BackupPostProcessor.doPostProcess (backup " + backupId + ") : " + LogWriter.getStackTrace(e));
		}
	}

	private static long toLong(Object value) {
		// A null column counts as 0. A value that is not a whole number throws
		// NumberFormatException.
		return value == null ? 0L : Long.parseLong(value.toString());
	}
}
