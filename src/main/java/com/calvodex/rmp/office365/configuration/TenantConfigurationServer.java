package com.calvodex.rmp.office365.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Microsoft 365 tenants configured for backup (RMPO365AccountConfiguration).
 */
public class TenantConfigurationServer {

	private static final String ACCOUNT_TABLE = "RMPO365AccountConfiguration";

	/** Columns holding credentials, left out unless they are asked for. */
	private static final String[] SECRET_COLUMNS = { "CLIENT_SECRET", "PFX_PASSWORD" };

	/**
	 * Every column of the tenant's row, with the tenant id as TENANT_ID and the sign-in and Graph
	 * endpoints of its cloud as AZURE_AD_ENDPOINT and GRAPH_ENDPOINT; the credentials only with
	 * withSecrets. An empty object when there is no such tenant.
	 */
	public static JSONObject getAccountDetails(long o365AccountId, boolean withSecrets) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(ACCOUNT_TABLE, "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(ACCOUNT_TABLE, criteria);
			if (!dataObject.isEmpty()) {
				return toDetails(dataObject.getFirstRow(ACCOUNT_TABLE), withSecrets);
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in TenantConfigurationServer.getAccountDetails : " + LogWriter.getStackTrace(e));
		}
		// An empty object also results from any exception while reading.
		return new JSONObject();
	}

	/** getAccountDetails of every tenant with the name (case ignored) that is not deleted. */
	public static JSONArray getO365AccountsDetailsbyName(String o365Account, boolean withSecrets) {
		JSONArray accounts = new JSONArray();
		try {
			// The trailing false makes the match ignore case. This is the only difference from
			// getO365AccountsDetailsbyO365Account.
			Criteria criteria = new Criteria(Column.getColumn(ACCOUNT_TABLE, "O365_ACCOUNT"), o365Account, QueryConstants.EQUAL, false);
			criteria = criteria.and(new Criteria(Column.getColumn(ACCOUNT_TABLE, "IS_DELETED"), false, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(ACCOUNT_TABLE, criteria);
			for (Iterator<?> rows = dataObject.getRows(ACCOUNT_TABLE); rows.hasNext();) {
				accounts.put(toDetails((Row) rows.next(), withSecrets));
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in TenantConfigurationServer.getO365AccountsDetailsbyName : " + LogWriter.getStackTrace(e));
		}
		// On an exception, the tenants read before it are still returned.
		return accounts;
	}

	/** getAccountDetails of every tenant whose O365_ACCOUNT is the given one and that is not deleted. */
	public static JSONArray getO365AccountsDetailsbyO365Account(String o365Account, boolean withSecrets) {
		JSONArray accounts = new JSONArray();
		try {
			Criteria criteria = new Criteria(Column.getColumn(ACCOUNT_TABLE, "O365_ACCOUNT"), o365Account, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(ACCOUNT_TABLE, "IS_DELETED"), false, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(ACCOUNT_TABLE, criteria);
			for (Iterator<?> rows = dataObject.getRows(ACCOUNT_TABLE); rows.hasNext();) {
				accounts.put(toDetails((Row) rows.next(), withSecrets));
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in TenantConfigurationServer.getO365AccountsDetailsbyO365Account : " + LogWriter.getStackTrace(e));
		}
		return accounts;
	}

	/**
	 * The Azure AD app credentials of the tenant (its account's CLIENT_ID, CLIENT_SECRET, TENANT_ID
	 * and endpoints, see getAccountDetails) with the tenant's name (O365_ACCOUNT) as TENANT_NAME; an
	 * empty object when there is no such tenant.
	 */
	public static JSONObject getAzureAdSecret(long tenantId) {
		JSONObject details = getAccountDetails(tenantId, true);
		// TENANT_NAME is added only when O365_ACCOUNT is not null. A missing tenant gives an empty
		// object.
		if (details.has("O365_ACCOUNT")) {
			details.put("TENANT_NAME", details.get("O365_ACCOUNT"));
		}
		return details;
	}

	/** getAccountDetails (without credentials) as text properties. */
	public static Properties getO365AccountProps(long o365AccountId) {
		Properties properties = new Properties();
		JSONObject details = getAccountDetails(o365AccountId, false);
		for (String key : details.keySet()) {
			// Every value becomes text through String.valueOf; credentials are never included.
			properties.setProperty(key, String.valueOf(details.get(key)));
		}
		return properties;
	}

	/**
	 * Sets IS_ENABLED of the tenant; isLicenseAction marks a change made because the licence does
	 * not cover the tenant.
	 */
	public static boolean enableDisableAccount(long o365AccountId, boolean enable, boolean isLicenseAction) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl(ACCOUNT_TABLE);
			// True means the update ran without an exception, even when no row has this id.
			updateQuery.setCriteria(new Criteria(Column.getColumn(ACCOUNT_TABLE, "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("IS_ENABLED", enable);
			CommonUtil.getPersistence().update(updateQuery);
			LogWriter.office365.info("Tenant " + o365AccountId + (enable ? " enabled" : " disabled") + (isLicenseAction ? " by licence" : ""));
			return true;
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in TenantConfigurationServer.enableDisableAccount : " + LogWriter.getStackTrace(e));
		}
		return false;
	}

	/**
	 * Applies a tenant-based backup add-on licence of tenantCount tenants: the first tenantCount
	 * tenants (by O365_ACCOUNT_ID) that are not deleted stay as they are, every later one is disabled.
	 */
	public static void reFrameMMPAddonLicenseForTenantBased(int tenantCount) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCOUNT_TABLE));
			selectQuery.addSelectColumn(Column.getColumn(ACCOUNT_TABLE, "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn(ACCOUNT_TABLE, "IS_DELETED"), false, QueryConstants.EQUAL));
			// Ascending order keeps the earliest-created ids within the licence.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(ACCOUNT_TABLE, "O365_ACCOUNT_ID"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			int index = 0;
			// index counts every row that is not deleted, including tenants that are already
			// disabled, so those still use up the licence. With tenantCount 2 and ids 5, 7, 9,
			// only 9 is disabled. With tenantCount 0 or less, all are disabled. Tenants inside the
			// count are never re-enabled here.
			for (Iterator<?> rows = dataObject.getRows(ACCOUNT_TABLE); rows.hasNext(); index++) {
				Row row = (Row) rows.next();
				if (index >= tenantCount) {
					// enableDisableAccount catches its own failures, so one failed update does not
					// stop the loop.
					enableDisableAccount(((Number) row.get("O365_ACCOUNT_ID")).longValue(), false, true);
				}
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in TenantConfigurationServer.reFrameMMPAddonLicenseForTenantBased : " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Marks the backup tenant integrated for the Office 365 account configured in the AD product
	 * (same O365_ACCOUNT_ID) as deleted, when the account is removed there.
	 */
	public static void deleteAccountIntegratedToADMP(Long o365AccountId) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl(ACCOUNT_TABLE);
			updateQuery.setCriteria(new Criteria(Column.getColumn(ACCOUNT_TABLE, "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("IS_DELETED", true);
			CommonUtil.getPersistence().update(updateQuery);
			LogWriter.office365.info("Tenant " + o365AccountId + " removed with its account in the AD product");
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in TenantConfigurationServer.deleteAccountIntegratedToADMP : " + LogWriter.getStackTrace(e));
		}
	}

	private static JSONObject toDetails(Row row, boolean withSecrets) {
		JSONObject details = new JSONObject();
		for (Object column : row.getColumns()) {
			Object value = row.get((String) column);
			// Null columns are left out, so has() on the result also means the column is not null.
			if (value != null) {
				details.put((String) column, value);
			}
		}
		// Credentials are removed after the copy, so without withSecrets they never appear, even
		// as null.
		if (!withSecrets) {
			for (String secretColumn : SECRET_COLUMNS) {
				details.remove(secretColumn);
			}
		}
		// TENANT_ID always comes from AZURE_TENANT_ID and replaces any TENANT_ID column. Both keys
		// end up as strings, and are "" when the column is null, because null columns were never
		// copied.
		details.put("TENANT_ID", details.optString("AZURE_TENANT_ID", ""));
		details.put("AZURE_TENANT_ID", details.optString("AZURE_TENANT_ID", ""));
		// When AZURE_ENVIRONMENT is null or not a number, environment id 0 is used. The endpoints
		// are therefore always present.
		Environment environment = Environment.getEnvironmentName(Environment.getEnvNamefromId(details.optInt("AZURE_ENVIRONMENT", 0)));
		details.put("AZURE_AD_ENDPOINT", environment.loginUrl());
		details.put("GRAPH_ENDPOINT", environment.msGraph());
		return details;
	}

	/**
	 * Usage figures of each tenant that is not deleted, one record each: tenant_id, exchange_type
	 * (EXCHANGE_TYPE), mailboxes (live ones), backed_up_mailboxes (those in a backup schedule) and
	 * backup_schedules.
	 */
	public static List<Properties> getMETrackData() {
		List<Properties> tenants = new ArrayList<>();
		try {
			DataObject accounts = CommonUtil.getPersistence().get(ACCOUNT_TABLE, new Criteria(Column.getColumn(ACCOUNT_TABLE, "IS_DELETED"), false, QueryConstants.EQUAL));
			for (Iterator<?> rows = accounts.getRows(ACCOUNT_TABLE); rows.hasNext();) {
				Row row = (Row) rows.next();
				Object accountId = row.get("O365_ACCOUNT_ID");
				Properties tenant = new Properties();
				tenant.put("tenant_id", String.valueOf(accountId));
				tenant.put("exchange_type", String.valueOf(row.get("EXCHANGE_TYPE")));
				// Mailboxes with IS_DELETED null still count, since only true is excluded.
				Criteria mailboxCriteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), true, QueryConstants.NOT_EQUAL));
				// Math.max keeps the count at 0 or above even when size reports a negative value.
				tenant.put("mailboxes", String.valueOf(Math.max(0, CommonUtil.getPersistence().get("RMPO365Mailboxes", mailboxCriteria).size("RMPO365Mailboxes"))));
				DataObject schedules = CommonUtil.getPersistence().get("RMPO365BackupSchedule", new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
				List<Object> backupIds = new ArrayList<>();
				for (Iterator<?> scheduleRows = schedules.getRows("RMPO365BackupSchedule"); scheduleRows.hasNext();) {
					backupIds.add(((Row) scheduleRows.next()).get("BACKUP_ID"));
				}
				// A set is used so a mailbox in several schedules counts once. A mailbox in two
				// schedules adds 1, not 2.
				Set<Object> backedUpMailboxes = new HashSet<>();
				// This skips the IN query entirely when the tenant has no schedules;
				// backed_up_mailboxes is then 0.
				if (!backupIds.isEmpty()) {
					DataObject objects = CommonUtil.getPersistence().get("RMPO365BackupObjects", new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), backupIds.toArray(), QueryConstants.IN));
					for (Iterator<?> objectRows = objects.getRows("RMPO365BackupObjects"); objectRows.hasNext();) {
						backedUpMailboxes.add(((Row) objectRows.next()).get("MAILBOX_ID"));
					}
				}
				tenant.put("backed_up_mailboxes", String.valueOf(backedUpMailboxes.size()));
				tenant.put("backup_schedules", String.valueOf(backupIds.size()));
				tenants.add(tenant);
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in TenantConfigurationServer.getMETrackData : " + LogWriter.getStackTrace(e));
		}
		return tenants;
	}

	/**
	 * The tenants, not deleted, whose configuration never completed: no Azure AD application
	 * (CLIENT_ID) was stored for them. One record each: tenant_id and exchange_type.
	 */
	public static List<Properties> getFailedExchangeConfigData() {
		List<Properties> tenants = new ArrayList<>();
		try {
			DataObject accounts = CommonUtil.getPersistence().get(ACCOUNT_TABLE, new Criteria(Column.getColumn(ACCOUNT_TABLE, "IS_DELETED"), false, QueryConstants.EQUAL));
			for (Iterator<?> rows = accounts.getRows(ACCOUNT_TABLE); rows.hasNext();) {
				Row row = (Row) rows.next();
				Object clientId = row.get("CLIENT_ID");
				// A CLIENT_ID of only whitespace is treated as missing, so the tenant is reported.
				if (clientId != null && !clientId.toString().trim().isEmpty()) {
					continue;
				}
				Properties tenant = new Properties();
				tenant.put("tenant_id", String.valueOf(row.get("O365_ACCOUNT_ID")));
				tenant.put("exchange_type", String.valueOf(row.get("EXCHANGE_TYPE")));
				tenants.add(tenant);
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in TenantConfigurationServer.getFailedExchangeConfigData : " + LogWriter.getStackTrace(e));
		}
		return tenants;
	}
}
