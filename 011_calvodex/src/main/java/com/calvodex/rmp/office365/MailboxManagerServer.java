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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Microsoft 365 mailboxes of the tenants (RMPO365Mailboxes); a mailbox takes a license while
 * it is in a backup (RMPO365BackupObjects).
 */
public class MailboxManagerServer {

	private static final String BACKUP_OBJECTS_TABLE = "RMPO365BackupObjects";

	/**
	 * Keeps the first mailboxCount mailboxes (by MAILBOX_ID) in their backups and takes every other
	 * mailbox out of the backups, so no more mailboxes are backed up than the licence allows.
	 */
	public static void unmanageMailboxesForFreeEdition(int mailboxCount) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(BACKUP_OBJECTS_TABLE));
			query.addSelectColumn(Column.getColumn(BACKUP_OBJECTS_TABLE, "*"));
			query.addSortColumn(new SortColumn(Column.getColumn(BACKUP_OBJECTS_TABLE, "MAILBOX_ID"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			List<Object> keptMailboxes = new ArrayList<Object>();
			List<Object> unmanagedMailboxes = new ArrayList<Object>();
			for (Iterator<?> rows = dataObject.getRows(BACKUP_OBJECTS_TABLE); rows.hasNext();) {
				Object mailboxId = ((Row) rows.next()).get("MAILBOX_ID");
				if (mailboxId == null || keptMailboxes.contains(mailboxId) || unmanagedMailboxes.contains(mailboxId)) {
					continue;
				}
				if (keptMailboxes.size() < mailboxCount) {
					keptMailboxes.add(mailboxId);
				} else {
					unmanagedMailboxes.add(mailboxId);
				}
			}
			if (!unmanagedMailboxes.isEmpty()) {
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(BACKUP_OBJECTS_TABLE, "MAILBOX_ID"), unmanagedMailboxes.toArray(), QueryConstants.IN));
			}
			LogWriter.office365.info("MailboxManagerServer.unmanageMailboxesForFreeEdition : " + unmanagedMailboxes.size() + " mailboxes unmanaged, " + keptMailboxes.size() + " kept");
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in MailboxManagerServer.unmanageMailboxesForFreeEdition : " + LogWriter.getStackTrace(e));
		}
	}
}
