package com.calvodex.rmp.office365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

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

	/**
	 * The number of licensed mailboxes (mailboxes in a backup) of the accounts that accountCriteria
	 * (on RMPO365AccountConfiguration, null for every account) selects, of the given exchange type
	 * (-1 for every type); -1 when they could not be counted.
	 */
	public static int getLicensedMailboxCount(Criteria accountCriteria, int exchangeType) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(BACKUP_OBJECTS_TABLE));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
			query.addJoin(new Join(BACKUP_OBJECTS_TABLE, "RMPO365Mailboxes", new Criteria(Column.getColumn(BACKUP_OBJECTS_TABLE, "MAILBOX_ID"), Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), QueryConstants.EQUAL), Join.INNER_JOIN));
			query.addJoin(new Join("RMPO365Mailboxes", "RMPO365AccountConfiguration", new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), QueryConstants.EQUAL), Join.INNER_JOIN));
			Criteria criteria = accountCriteria;
			if (exchangeType != -1) {
				Criteria typeCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), exchangeType, QueryConstants.EQUAL);
				criteria = criteria == null ? typeCriteria : criteria.and(typeCriteria);
			}
			if (criteria != null) {
				query.setCriteria(criteria);
			}
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			return dataObject.size("RMPO365Mailboxes");
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in MailboxManagerServer.getLicensedMailboxCount : " + LogWriter.getStackTrace(e));
		}
		return -1;
	}

	/**
	 * Whether the licence covers backing up the given mailboxes as well as the ones already in backups:
	 * SUCCESS, and the number of mailboxes the licence allows as Count. Without a mailbox licence
	 * nothing is covered.
	 */
	public static JSONObject validateMailboxSelection(Long[] mailboxIds) {
		JSONObject result = new JSONObject().put("SUCCESS", false).put("Count", 0L);
		try {
			JSONObject componentDetails = LicenseManager.getLicenseDetails().optJSONObject("COMPONENT_DETAILS");
			if (componentDetails == null || !componentDetails.has("MAILBOXES")) {
				return result;
			}
			String purchased = String.valueOf(new JSONObject(componentDetails.getString("MAILBOXES")).get("NumberOfMailboxes"));
			if (purchased.equalsIgnoreCase("unlimited")) {
				return result.put("SUCCESS", true);
			}
			long allowed = Long.parseLong(purchased);
			result.put("Count", allowed);
			SelectQuery query = new SelectQueryImpl(Table.getTable(BACKUP_OBJECTS_TABLE));
			query.addSelectColumn(Column.getColumn(BACKUP_OBJECTS_TABLE, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Set<Object> licensed = new HashSet<Object>();
			for (Iterator<?> rows = dataObject.getRows(BACKUP_OBJECTS_TABLE); rows.hasNext();) {
				Object mailboxId = ((Row) rows.next()).get("MAILBOX_ID");
				if (mailboxId != null) {
					licensed.add(mailboxId);
				}
			}
			licensed.addAll(Arrays.asList(mailboxIds));
			result.put("SUCCESS", licensed.size() <= allowed);
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in MailboxManagerServer.validateMailboxSelection : " + LogWriter.getStackTrace(e));
		}
		return result;
	}
}
