package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.license.LicenseHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Keeps what the product manages within what the license allows: users (column MANAGED of
 * O365Users / O365Mailboxes), tenants (LICENSE_STATUS of O365AccountConfiguration) and technicians
 * (TECHNICIAN_STATUS of ADSTechnicianVsProducts). Counts come from LicenseHandler; -1 means
 * unlimited. Whatever lies beyond the licensed count is unmanaged or disabled; nothing here grants
 * more than the license reports.
 */
public class ManageLicenseHandler {

	private static final Logger out = Logger.getLogger(ManageLicenseHandler.class.getName());

	private static final String USERS = "O365Users";
	private static final String MAILBOXES = "O365Mailboxes";
	private static final String ACCOUNTS = "O365AccountConfiguration";
	private static final String TECHNICIANS = "ADSTechnicianVsProducts";

	/**
	 * The table whose rows are counted against the user license: users once they have been
	 * collected, mailboxes otherwise.
	 */
	public static String getTableName() {
		Long users = DBUtil.getCount(USERS, null);
		return (users != null && users > 0) ? USERS : MAILBOXES;
	}

	/** Users (not guests) that are managed. */
	public static Long getManagedUsersCount() {
		return DBUtil.getCount(USERS, new Criteria(Column.getColumn(USERS, "MANAGED"), true, QueryConstants.EQUAL).and(notGuest()));
	}

	/** Users (not guests) that are not managed. */
	public static Long getUnmanagedUsersCount() {
		return DBUtil.getCount(USERS, new Criteria(Column.getColumn(USERS, "MANAGED"), false, QueryConstants.EQUAL).and(notGuest()));
	}

	/**
	 * A null O365_USER_TYPE fails a not-equal test in SQL, so users without a type are matched by
	 * their own branch and still count as non-guests.
	 */
	private static Criteria notGuest() {
		return new Criteria(Column.getColumn(USERS, "O365_USER_TYPE"), null, QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn(USERS, "O365_USER_TYPE"), "Guest", QueryConstants.NOT_EQUAL));
	}

	/**
	 * Recipients of the table that reports may show: managed ones, never the discovery mailbox.
	 */
	public static Criteria getManageRecipientCriteria(String tableName) {
		Criteria criteria = new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL);
		if (MAILBOXES.equals(tableName)) {
			criteria = criteria.and(new Criteria(Column.getColumn(MAILBOXES, "RECIPIENT_TYPE_DETAILS"), "DiscoveryMailbox", QueryConstants.NOT_EQUAL, false));
		}
		return criteria;
	}

	/**
	 * Sets MANAGED of the account's rows in the table that match the criteria (and, when given, have
	 * one of the object ids). Managing stops at the user license: only as many rows as are left
	 * unused become managed.
	 */
	public static void updateUsersStatus(Long accountId, boolean manage, List<String> objectIds, String tableName, Criteria criteria) throws Exception {
		Criteria crit = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
		if (criteria != null) {
			crit = crit.and(criteria);
		}
		if (objectIds != null) {
			crit = crit.and(new Criteria(Column.getColumn(tableName, "OBJECT_ID"), objectIds.toArray(), QueryConstants.IN));
		}
		// Unmanaging can never exceed the license, so it is one bulk update with no count check.
		if (!manage) {
			UpdateQuery query = new UpdateQueryImpl(tableName);
			query.setCriteria(crit);
			query.setUpdateColumn("MANAGED", false);
			CommonUtil.getPersistence().update(query);
			return;
		}
		Long licenseCount = LicenseHandler.getUserLicenseCount();
		// Only rows not yet managed are candidates, so rows already managed are not counted again.
		crit = crit.and(new Criteria(Column.getColumn(tableName, "MANAGED"), false, QueryConstants.EQUAL));
		DataObject dobj = CommonUtil.getPersistence().get(tableName, crit);
		// -1 means no limit. Otherwise the free slots: a license of 100 with 95 managed leaves 5,
		// so of 8 matching rows only the first 5 are managed; 120 managed leaves 0, never a
		// negative count.
		long remaining = licenseCount == -1 ? Long.MAX_VALUE : Math.max(0L, licenseCount - getManagedCount(tableName));
		Iterator<?> rows = dobj.getRows(tableName);
		while (rows.hasNext() && remaining > 0) {
			Row row = (Row) rows.next();
			row.set("MANAGED", true);
			dobj.updateRow(row);
			remaining--;
		}
		CommonUtil.getPersistence().update(dobj);
	}

	/**
	 * For O365Users, guests are left out, the same count getAccountsDetails shows; a null count
	 * reads as 0.
	 */
	private static long getManagedCount(String tableName) {
		Long count = USERS.equals(tableName) ? getManagedUsersCount()
				: DBUtil.getCount(tableName, new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
		return count == null ? 0L : count;
	}

	public static void manageAllUsers(Long accountId) throws Exception {
		manageAllUsers(accountId, null);
	}

	/**
	 * Re-applies the user license from scratch: every user of the account (all accounts when null)
	 * is unmanaged, then users are managed in id order up to the license. With INCLUDE_CRITERIA
	 * false in params the stored management filters are forgotten (LICENSE_MANAGED is removed), so
	 * the scheduled filters start over.
	 */
	public static void manageAllUsers(Long accountId, JSONObject params) throws Exception {
		String tableName = getTableName();
		Criteria accountCrit = accountId == null ? null : new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
		// Everything is unmanaged first so the license is counted from zero, not from the current
		// state.
		UpdateQuery unmanage = new UpdateQueryImpl(tableName);
		if (accountCrit != null) {
			unmanage.setCriteria(accountCrit);
		}
		unmanage.setUpdateColumn("MANAGED", false);
		CommonUtil.getPersistence().update(unmanage);

		Long licenseCount = LicenseHandler.getUserLicenseCount();
		DataObject dobj = CommonUtil.getPersistence().get(tableName, accountCrit);
		long remaining = licenseCount == -1 ? Long.MAX_VALUE : Math.max(0L, licenseCount);
		Iterator<?> rows = dobj.getRows(tableName);
		while (rows.hasNext() && remaining > 0) {
			Row row = (Row) rows.next();
			// Guests are managed but take no slot. The loop stops once the last slot is used, so
			// later guests stay unmanaged: with a license of 2 and rows user, guest, user, guest,
			// the first three are managed.
			boolean guest = USERS.equals(tableName) && "Guest".equals(row.get("O365_USER_TYPE"));
			row.set("MANAGED", true);
			dobj.updateRow(row);
			if (!guest) {
				remaining--;
			}
		}
		CommonUtil.getPersistence().update(dobj);
		// INCLUDE_CRITERIA defaults to true, so params without it keep the stored filters.
		if (params != null && !params.optBoolean("INCLUDE_CRITERIA", true)) {
			ProductHandler.removeParamForAll("LICENSE_MANAGED");
		}
		out.log(Level.INFO, "Users managed to the license count " + licenseCount);
	}

	/**
	 * Keeps the first tenants (by id) licensed, up to the tenant license count, and marks the rest
	 * unlicensed. A null count is read from the license.
	 */
	public static void manageTenants(Long tenantLicenseCount) {
		try {
			long count = tenantLicenseCount == null ? LicenseHandler.getTenantLicenseCount() : tenantLicenseCount;
			DataObject dobj = CommonUtil.getPersistence().get(ACCOUNTS, (Criteria) null);
			List<Row> accounts = sortedRows(dobj, ACCOUNTS, "O365_ACCOUNT_ID");
			int index = 0;
			for (Row row : accounts) {
				// -1 licenses every tenant. With a count of 2 and account ids 3, 7 and 9, ids 3
				// and 7 stay licensed and 9 is marked unlicensed.
				row.set("LICENSE_STATUS", count == -1 || index < count);
				dobj.updateRow(row);
				index++;
			}
			CommonUtil.getPersistence().update(dobj);
		} catch (Exception e) {
			// Rows are written only in the single update above, so a failure before it leaves
			// every tenant as it was.
			out.log(Level.INFO, "Unable to manage tenants to the license", e);
		}
	}

	/**
	 * Keeps the first technicians of this product (by user id) active, up to the purchased count,
	 * and disables the rest.
	 */
	public static void manageTechnicians() {
		try {
			Long count = LicenseHandler.purchasedTechniciansCount();
			Criteria productCrit = new Criteria(Column.getColumn(TECHNICIANS, "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get(TECHNICIANS, productCrit);
			List<Row> technicians = sortedRows(dobj, TECHNICIANS, "USER_ID");
			int active = 0;
			for (Row row : technicians) {
				// Technicians that are not ACTIVE neither count nor change; nothing here turns a
				// disabled technician back on.
				if (!"ACTIVE".equals(row.get("TECHNICIAN_STATUS"))) {
					continue;
				}
				// With a count of 2 and active technicians with user ids 5, 8 and 11, the one with
				// id 11 is disabled.
				if (count != -1 && active >= count) {
					row.set("TECHNICIAN_STATUS", "DISABLED");
					dobj.updateRow(row);
				} else {
					active++;
				}
			}
			CommonUtil.getPersistence().update(dobj);
		} catch (Exception e) {
			out.log(Level.INFO, "Unable to manage technicians to the license", e);
		}
	}

	/**
	 * Disables this product's technicians that came in through single sign-on: the users the SSO
	 * authenticators recorded an objectGUID user property (AaaUserProperty) for.
	 */
	public static void disableAllTechniciansCreatedForSSO() {
		try {
			List<Long> ssoUserIds = DBUtil.getColumnValuesAsArray("AaaUserProperty", "USER_ID",
					new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "objectGUID", QueryConstants.EQUAL));
			// Without SSO users there is nothing to disable, and no IN criterion is built from an
			// empty array.
			if (ssoUserIds.isEmpty()) {
				return;
			}
			UpdateQuery updateQuery = new UpdateQueryImpl(TECHNICIANS);
			updateQuery.setCriteria(new Criteria(Column.getColumn(TECHNICIANS, "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(TECHNICIANS, "USER_ID"), ssoUserIds.toArray(), QueryConstants.IN)));
			updateQuery.setUpdateColumn("TECHNICIAN_STATUS", "DISABLED");
			CommonUtil.getPersistence().update(updateQuery);
			out.log(Level.INFO, "Technicians created for SSO disabled: " + ssoUserIds.size());
		} catch (Exception e) {
			out.log(Level.INFO, "Unable to disable the technicians created for SSO", e);
		}
	}

	private static List<Row> sortedRows(DataObject dobj, String tableName, String idColumn) throws Exception {
		List<Row> rows = new ArrayList<>();
		Iterator<?> iterator = dobj.getRows(tableName);
		while (iterator.hasNext()) {
			rows.add((Row) iterator.next());
		}
		// Sorting makes the "first" rows independent of the order the DataObject returns them; ids
		// compare as numbers, whatever Number type the column yields.
		rows.sort((a, b) -> Long.compare(((Number) a.get(idColumn)).longValue(), ((Number) b.get(idColumn)).longValue()));
		return rows;
	}

	/**
	 * Removes every scheduled license management filter and its schedule.
	 */
	public static void deleteAllLicenseMgmtSchedules() {
		try {
			// The schedule ids are read before their config rows are deleted, since they cannot be
			// read afterwards.
			List<Long> scheduleIds = DBUtil.getColumnValuesAsArray("O365ManageLicenseConfig", "SCHEDULE_ID", (Criteria) null);
			DBUtil.deleteRows(new Criteria(Column.getColumn("O365ManageLicenseConfig", "SCHEDULE_ID"), null, QueryConstants.NOT_EQUAL));
			if (!scheduleIds.isEmpty()) {
				DBUtil.deleteRows(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleIds.toArray(), QueryConstants.IN));
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Unable to delete the license management schedules", e);
		}
	}

	/**
	 * LICENSE_DETAILS: PURCHASED_USER_COUNT ("Unlimited" or the count), MANAGED_USER_COUNT,
	 * UNMANAGED_USER_COUNT and REMAINING_USER_COUNT (never below 0); and the account count.
	 */
	public static JSONObject getAccountsDetails() {
		JSONObject details = new JSONObject();
		JSONObject license = new JSONObject();
		Long licenseCount = LicenseHandler.getUserLicenseCount();
		Long managed = getManagedUsersCount();
		// A null count becomes 0 so the subtraction below cannot fail on unboxing.
		managed = managed == null ? 0L : managed;
		license.put("PURCHASED_USER_COUNT", licenseCount == -1 ? "Unlimited" : String.valueOf(licenseCount));
		license.put("MANAGED_USER_COUNT", String.valueOf(managed));
		license.put("UNMANAGED_USER_COUNT", String.valueOf(getUnmanagedUsersCount()));
		// With an unlimited license REMAINING_USER_COUNT is left out; a license of 50 with 60
		// managed reports 0.
		if (licenseCount != -1) {
			license.put("REMAINING_USER_COUNT", String.valueOf(Math.max(0L, licenseCount - managed)));
		}
		details.put("LICENSE_DETAILS", license);
		details.put("ACCOUNTS_COUNT", DBUtil.getCount(ACCOUNTS, null));
		return details;
	}
}
