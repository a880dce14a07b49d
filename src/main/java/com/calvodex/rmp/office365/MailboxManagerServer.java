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
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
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
			// The order is ascending, so the lowest MAILBOX_IDs are the ones kept.
			query.addSortColumn(new SortColumn(Column.getColumn(BACKUP_OBJECTS_TABLE, "MAILBOX_ID"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			List<Object> keptMailboxes = new ArrayList<Object>();
			List<Object> unmanagedMailboxes = new ArrayList<Object>();
			for (Iterator<?> rows = dataObject.getRows(BACKUP_OBJECTS_TABLE); rows.hasNext();) {
				Object mailboxId = ((Row) rows.next()).get("MAILBOX_ID");
				// A mailbox in several backups has several rows and is counted once. For example,
				// with mailboxCount 2 and rows for ids 5, 5, 7, 9, ids 5 and 7 are kept and 9 is
				// unmanaged.
				if (mailboxId == null || keptMailboxes.contains(mailboxId) || unmanagedMailboxes.contains(mailboxId)) {
					continue;
				}
				// A mailboxCount of 0 or less unmanages every mailbox.
				if (keptMailboxes.size() < mailboxCount) {
					keptMailboxes.add(mailboxId);
				} else {
					unmanagedMailboxes.add(mailboxId);
				}
			}
			if (!unmanagedMailboxes.isEmpty()) {
				// This deletes every backup row of those mailboxes, in all backups.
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
			// The count is the number of RMPO365Mailboxes rows in the result. Inner joins leave
			// out mailboxes whose mailbox or account row is missing.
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
		// These are the defaults, also returned after an exception: not covered, Count 0.
		JSONObject result = new JSONObject().put("SUCCESS", false).put("Count", 0L);
		try {
			JSONObject componentDetails = LicenseManager.getLicenseDetails().optJSONObject("COMPONENT_DETAILS");
			if (componentDetails == null || !componentDetails.has("MAILBOXES")) {
				return result;
			}
			// MAILBOXES is JSON text. String.valueOf accepts a NumberOfMailboxes given as either a
			// number or text.
			String purchased = String.valueOf(new JSONObject(componentDetails.getString("MAILBOXES")).get("NumberOfMailboxes"));
			if (purchased.equalsIgnoreCase("unlimited")) {
				// With an unlimited licence, Count stays 0.
				return result.put("SUCCESS", true);
			}
			// Any text other than a number or "unlimited" throws here. That ends in SUCCESS false
			// with Count 0, since Count is set only after the parse.
			long allowed = Long.parseLong(purchased);
			result.put("Count", allowed);
			SelectQuery query = new SelectQueryImpl(Table.getTable(BACKUP_OBJECTS_TABLE));
			query.addSelectColumn(Column.getColumn(BACKUP_OBJECTS_TABLE, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// A set counts each mailbox once, whether it is in several backups or is selected
			// again. For example, licensed {1, 2} plus selected {2, 3} makes 3, which is covered
			// when 3 are allowed.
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

	/**
	 * These flags live only in memory; after a restart no account counts as refreshed
	 * successfully.
	 */
	private static final Map<Long, Boolean> accountIdVsRefreshRunning = new ConcurrentHashMap<Long, Boolean>();
	private static final Map<Long, Boolean> accountIdVsRefreshSuccessful = new ConcurrentHashMap<Long, Boolean>();

	/** Whether the last mailbox refresh of the account since the server started succeeded. */
	public static boolean isMailboxRefreshSuccessful(Long accountId) {
		// An account with no refresh since the start gives false.
		return Boolean.TRUE.equals(accountIdVsRefreshSuccessful.get(accountId));
	}

	public static boolean isMailboxRefreshRunning(Long accountId) {
		return Boolean.TRUE.equals(accountIdVsRefreshRunning.get(accountId));
	}

	/** Waits, checking every 3 seconds, until the running mailbox refresh of the account has ended. */
	public static void waitUntilMbxRefreshCompletion(Long accountId) throws InterruptedException {
		while (isMailboxRefreshRunning(accountId)) {
			// There is no timeout; this waits for as long as the refresh runs.
			Thread.sleep(3 * 1000L);
		}
	}

	/**
	 * Reads the mailboxes of the account's organization through the native Exchange library and
	 * stores them in RMPO365Mailboxes: new ones (by GUID) are added, known ones updated, and those
	 * no longer found are marked IS_DELETED. The refresh runs in the calling thread; a refresh
	 * already running for the account is waited for instead.
	 */
	public static void refreshMailboxes(Long accountId, JSONObject refreshParams, boolean isUserTriggered, Integer exchangeType, boolean waitForCompletion) {
		// The check and the mark happen under one lock, so only one refresh per account can start.
		// The wait runs while holding the lock, so a refresh of any other account that starts
		// meanwhile waits here too.
		synchronized (accountIdVsRefreshRunning) {
			if (isMailboxRefreshRunning(accountId)) {
				try {
					waitUntilMbxRefreshCompletion(accountId);
				} catch (InterruptedException e) {
					// The interrupt flag is restored, and the method returns without refreshing.
					Thread.currentThread().interrupt();
				}
				return;
			}
			// Once this mark is set, the finally block below always clears it.
			accountIdVsRefreshRunning.put(accountId, true);
		}
		boolean successful = false;
		try {
			Properties accountDetails = TenantConfigurationServer.getO365AccountProps(accountId);
			String ewsUrl = "";
			// Only exchangeType 1 with AZURE_ENVIRONMENT set gets an EWS endpoint; every other
			// case passes an empty ewsUrl.
			if (exchangeType != null && exchangeType == 1 && accountDetails.getProperty("AZURE_ENVIRONMENT") != null) {
				ewsUrl = O365Util.getEWSEndPoint(accountId, Integer.parseInt(accountDetails.getProperty("AZURE_ENVIRONMENT")));
			}
			JSONObject response = ExchangeManagedNative.getMailboxes(accountDetails, ewsUrl, accountId, exchangeType);
			// A failed read leaves the stored mailboxes untouched and is recorded as unsuccessful.
			if (!response.optBoolean("status", false)) {
				LogWriter.office365.severe("MailboxManagerServer.refreshMailboxes : account " + accountId + " : " + response.optString("errorMsg"));
				return;
			}
			JSONArray mailboxes = response.optJSONArray("mailboxes");
			Map<String, JSONObject> guidVsMailbox = new java.util.HashMap<String, JSONObject>();
			for (int i = 0; mailboxes != null && i < mailboxes.length(); i++) {
				JSONObject mailbox = mailboxes.getJSONObject(i);
				// If the answer has duplicate GUIDs, the last one wins.
				guidVsMailbox.put(mailbox.getString("GUID"), mailbox);
			}
			DataObject dataObject = CommonUtil.getPersistence().get("RMPO365Mailboxes", new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			for (Iterator<?> rows = dataObject.getRows("RMPO365Mailboxes"); rows.hasNext();) {
				Row row = (Row) rows.next();
				// Each GUID found is removed, so what remains afterwards are mailboxes new to the
				// table. A row with a null GUID looks up "null".
				JSONObject mailbox = guidVsMailbox.remove(String.valueOf(row.get("GUID")));
				if (mailbox == null) {
					// The row is marked, not deleted, so its backup rows and totals stay.
					row.set("IS_DELETED", true);
				} else {
					setMailboxColumns(row, mailbox);
				}
				dataObject.updateRow(row);
			}
			for (JSONObject mailbox : guidVsMailbox.values()) {
				Row row = new Row("RMPO365Mailboxes");
				row.set("O365_ACCOUNT_ID", accountId);
				row.set("GUID", mailbox.getString("GUID"));
				setMailboxColumns(row, mailbox);
				// New mailboxes start with zero totals, which BackupPostProcessor adds to after
				// each run.
				row.set("ITEMS_COUNT", 0L);
				row.set("BACKUP_SIZE", 0L);
				dataObject.addRow(row);
			}
			// All updates and additions are written in one call.
			CommonUtil.getPersistence().update(dataObject);
			successful = true;
			LogWriter.office365.info("MailboxManagerServer.refreshMailboxes : account " + accountId + " : " + (mailboxes == null ? 0 : mailboxes.length()) + " mailboxes read");
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in MailboxManagerServer.refreshMailboxes : " + LogWriter.getStackTrace(e));
		} finally {
			// finally also runs after the early return above, so the running flag is always
			// cleared and a failure is always recorded.
			accountIdVsRefreshSuccessful.put(accountId, successful);
			accountIdVsRefreshRunning.remove(accountId);
		}
	}

	private static void setMailboxColumns(Row row, JSONObject mailbox) {
		// When a field is missing, the name becomes "-", the UPN falls back to the primary SMTP
		// address, and the type becomes Other.
		row.set("DISPLAY_NAME", mailbox.optString("DISPLAY_NAME", "-"));
		row.set("PRIMARY_SMTP_ADDRESS", mailbox.optString("PRIMARY_SMTP_ADDRESS", null));
		row.set("UPN", mailbox.optString("UPN", mailbox.optString("PRIMARY_SMTP_ADDRESS", null)));
		row.set("MAILBOX_TYPE", mailbox.optInt("MAILBOX_TYPE", O365Constants.RecipientType.Other.ordinal()));
		// A mailbox found again after being marked deleted is restored.
		row.set("IS_DELETED", false);
	}

	/**
	 * The UPN that a group mailbox is impersonated as: an owner of the group, asked of the native
	 * Exchange library over the connection of the mailbox's account; null when it has none.
	 */
	public static String getGroupMailboxOwner(long mailboxId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("RMPO365Mailboxes", new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("RMPO365Mailboxes");
				// A null O365_ACCOUNT_ID fails the unboxing; the exception is caught, and the
				// method gives null.
				return ExchangeManagedNative.getGroupMailboxOwner((Long) row.get("O365_ACCOUNT_ID"), String.valueOf(row.get("GUID")));
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in MailboxManagerServer.getGroupMailboxOwner : " + LogWriter.getStackTrace(e));
		}
		return null;
	}
}
