package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler;
import com.calvodex.o365.server.authentication.account.GroupHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a technician is delegated: the domains of a tenant (ADSTechnicianDelegatedObjects), and
 * the license restrictions (O365TechnicianDelegatedLicenses), i.e. the licenses a technician
 * (TYPE 1), a domain (TYPE 2) or a virtual tenant (TYPE 3) of an account may assign, each with
 * its services, its limit (MAX_LIMIT, -1 for none) and how many are assigned (USED_COUNT).
 */
public class TechnicianUserHandler {

	private static final String DELEGATED_LICENSES = "O365TechnicianDelegatedLicenses";
	private static final String DELEGATED_VTENANTS = "O365DelegatedVTenants";
	private static final String ALL_ACCOUNTS = "o365.admin.technicians.delegated_object.all_accounts";
	/**
	 * These TYPE values also index the counts array in getmetrackDetailsForLicenseRestriction,
	 * which is sized 4 for that reason.
	 */
	private static final int LICENSE_LIMIT_TYPE_USER = 1;
	private static final int LICENSE_LIMIT_TYPE_DOMAIN = 2;
	private static final int LICENSE_LIMIT_TYPE_VTENANT = 3;

	/** Rows of the restriction of one scope: the user when given, else the domain, else the virtual tenant. */
	private static Criteria getScopeCriteria(Long userId, String domainName, Long vTenantId, Long accountId) {
		Criteria criteria = new Criteria(Column.getColumn(DELEGATED_LICENSES, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
		if (userId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(DELEGATED_LICENSES, "TYPE"), LICENSE_LIMIT_TYPE_USER, QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn(DELEGATED_LICENSES, "USER_ID"), userId, QueryConstants.EQUAL));
		} else if (domainName != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(DELEGATED_LICENSES, "TYPE"), LICENSE_LIMIT_TYPE_DOMAIN, QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn(DELEGATED_LICENSES, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
		} else {
			// Reached only with a non-null vTenantId, since both callers return early when all
			// three scopes are null.
			criteria = criteria.and(new Criteria(Column.getColumn(DELEGATED_LICENSES, "TYPE"), LICENSE_LIMIT_TYPE_VTENANT, QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn(DELEGATED_LICENSES, "VTENANT_ID"), vTenantId, QueryConstants.EQUAL));
		}
		return criteria;
	}

	/**
	 * Publishes the technicians and their roles (sync modules TechnicianRoleSync and TechnicianSync)
	 * to the subscribed products once, on a thread of its own; IS_TECH_SYNC_COMPLETE records that it
	 * was done and is set before publishing, so a failed publish is not retried.
	 */
	public static void publishTechnicianSyncModules() {
		if (!"true".equalsIgnoreCase(ProductHandler.getParam("IS_TECH_SYNC_COMPLETE"))) {
			new Thread(() -> {
				CommonConstants.logger.log(Level.INFO, "TechnicianUserHandler:: publishing the technician sync modules");
				ProductHandler.setParam("IS_TECH_SYNC_COMPLETE", null, null, "true");
				com.calvodex.ads.fw.dbsync.DBSyncModulesContainer.publishExistingData("TechnicianRoleSync", "TechnicianSync");
				com.calvodex.ads.fw.dbsync.DBSynchronizer.syncWithSubscribers();
			}, "TechnicianRoleSyncThread").start();
		}
	}

	/**
	 * The domains of the tenant delegated to the technician (ADSTechnicianDelegatedObjects rows
	 * of OBJECT_TYPE DOMAINS); empty when the technician is not restricted to some domains.
	 */
	public static JSONArray getDelegatedDomains(Long userId, String tenantName) {
		JSONArray domains = new JSONArray();
		try {
			// DOMAIN_NAME holds the tenant name and OBJECT_VALUE the delegated domain.
			Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "USER_ID"), userId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "OBJECT_TYPE"), "DOMAINS", QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "DOMAIN_NAME"), tenantName, QueryConstants.EQUAL, false));
			DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSTechnicianDelegatedObjects", criteria);
			Iterator<Row> rows = dataObject.getRows("ADSTechnicianDelegatedObjects");
			while (rows.hasNext()) {
				Object domain = rows.next().get("OBJECT_VALUE");
				if (domain != null) {
					domains.put(domain.toString());
				}
			}
		} catch (Exception e) {
			// A read error yields the same empty array as no delegation, which
			// getAccountDelegatedDomains treats as every domain.
			CommonConstants.logger.log(Level.INFO, "TechnicianUserHandler:: unable to read the delegated domains of user " + userId, e);
		}
		return domains;
	}

	/**
	 * Resolves the tenant name of the account and returns that tenant's delegated domains.
	 */
	public static JSONArray getDelegatedDomains(Long userId, Long accountId) {
		return getDelegatedDomains(userId, Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT", null));
	}

	/** The given column (e.g. O365_DOMAIN_ID, DOMAIN_NAME) of every domain of the account (O365Domains). */
	public static JSONArray getAccountDomains(Long accountId, String column) {
		JSONArray values = new JSONArray();
		try {
			DataObject dataObject = CommonUtil.getPersistenceLite().get("O365Domains", new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			Iterator<Row> rows = dataObject.getRows("O365Domains");
			while (rows.hasNext()) {
				values.put(rows.next().get(column));
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "TechnicianUserHandler:: unable to read the domains of account " + accountId, e);
		}
		return values;
	}

	/**
	 * The account's domains (O365Domains rows as JSON) the technician may use: all of them when no
	 * domain is delegated, else the delegated ones; only verified domains when onlyVerified.
	 */
	public static JSONArray getAccountDelegatedDomains(Long userId, Long accountId, boolean onlyVerified) {
		JSONArray domains = new JSONArray();
		try {
			JSONArray delegated = getDelegatedDomains(userId, accountId);
			java.util.HashSet<String> delegatedNames = new java.util.HashSet<>();
			for (int i = 0; i < delegated.length(); i++) {
				delegatedNames.add(delegated.getString(i).toLowerCase());
			}
			Criteria criteria = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			if (onlyVerified) {
				// Matches the STATUS text "Verified" exactly.
				criteria = criteria.and(new Criteria(Column.getColumn("O365Domains", "STATUS"), "Verified", QueryConstants.EQUAL));
			}
			DataObject dataObject = CommonUtil.getPersistenceLite().get("O365Domains", criteria);
			Iterator<Row> rows = dataObject.getRows("O365Domains");
			while (rows.hasNext()) {
				Row row = rows.next();
				Object domainName = row.get("DOMAIN_NAME");
				// An empty delegated set means no restriction, so every domain of the account is
				// returned. Names are compared lower-cased on both sides.
				if (domainName != null && (delegatedNames.isEmpty() || delegatedNames.contains(domainName.toString().toLowerCase()))) {
					domains.put(com.calvodex.o365.server.db.DBUtil.rowToJson(row));
				}
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "TechnicianUserHandler:: unable to read the delegated domains of user " + userId + " in account " + accountId, e);
		}
		return domains;
	}

	/**
	 * Parses the text form, so Integer, Long and numeric String values all work. Other text throws
	 * NumberFormatException.
	 */
	private static long toLong(Object value, long defaultValue) {
		return value == null ? defaultValue : Long.parseLong(String.valueOf(value).trim());
	}

	/**
	 * The licenses the scope may assign, by lower case license name: MAX_LIMIT, USED_COUNT,
	 * REMAINING_COUNT (Integer.MAX_VALUE when unlimited) and SERVICES (lower case service names).
	 * Empty when the scope has no license restriction.
	 */
	public static JSONObject getAllowedLicenseDetails(Long userId, String domainName, Long vTenantId, Long accountId) {
		JSONObject allowedLicenses = new JSONObject();
		if (userId == null && domainName == null && vTenantId == null) {
			return allowedLicenses;
		}
		try {
			DataObject dataObject = CommonUtil.getPersistenceLite().get(DELEGATED_LICENSES, getScopeCriteria(userId, domainName, vTenantId, accountId));
			Iterator<Row> rows = dataObject.getRows(DELEGATED_LICENSES);
			while (rows.hasNext()) {
				Row row = rows.next();
				String licenseName = (String) row.get("LICENSE_OBJECT_ID");
				if (licenseName == null) {
					continue;
				}
				// A null MAX_LIMIT reads as -1 (no limit), and a null USED_COUNT reads as 0. Rows
				// written by delegateGroupLicenses leave both unset.
				long maxLimit = toLong(row.get("MAX_LIMIT"), -1L);
				long usedCount = toLong(row.get("USED_COUNT"), 0L);
				JSONArray services = new JSONArray();
				Object servicesValue = row.get("SERVICES");
				// SERVICES is parsed only when it holds JSON array text, as delegateGroupLicenses
				// writes it; anything else gives no services.
				if (servicesValue != null && String.valueOf(servicesValue).trim().startsWith("[")) {
					JSONArray storedServices = new JSONArray(String.valueOf(servicesValue));
					for (int i = 0; i < storedServices.length(); i++) {
						services.put(String.valueOf(storedServices.get(i)).toLowerCase());
					}
				}
				JSONObject license = new JSONObject();
				license.put("MAX_LIMIT", maxLimit);
				license.put("USED_COUNT", usedCount);
				// Unlimited (-1) becomes Integer.MAX_VALUE. Otherwise the remainder is floored at
				// 0: limit 5 and used 2 give 3, while limit 5 and used 7 give 0. Any other
				// negative limit also gives 0. The ternary mixes int and long, so the value is
				// always stored as a long.
				license.put("REMAINING_COUNT", maxLimit == -1 ? Integer.MAX_VALUE : Math.max(0, maxLimit - usedCount));
				license.put("SERVICES", services);
				// Keys are lower-cased, so of two rows whose names differ only in case the last
				// one wins.
				allowedLicenses.put(licenseName.toLowerCase(), license);
			}
		} catch (Exception e) {
			// A row that fails to parse ends the loop, and the licenses read before it are still
			// returned.
			CommonConstants.logger.log(Level.INFO, "TechnicianUserHandler:: unable to read the license restriction of user " + userId + ", domain " + domainName + ", virtual tenant " + vTenantId, e);
		}
		return allowedLicenses;
	}

	/**
	 * Counts licenses assigned (isAdd) or removed under the scope's restriction. Licenses given
	 * as SKU ids are first resolved to their license (OBJECT_ID) through the account's license
	 * details; the count never goes below 0.
	 */
	public static void updateLicenseUsageCount(Long userId, String domainName, Long vTenantId, Long accountId, String[] licenses, boolean isSkuId, boolean isAdd) {
		if ((userId == null && domainName == null && vTenantId == null) || licenses == null || licenses.length == 0) {
			return;
		}
		try {
			HashMap<String, String> skuIdVsLicense = new HashMap<>();
			if (isSkuId) {
				// SKU ids are keyed lower-cased so the lookup below ignores their case.
				DataObject licenseDetails = CommonUtil.getPersistenceLite().get("O365ServiceLicenseDetails", new Criteria(Column.getColumn("O365ServiceLicenseDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
				Iterator<Row> rows = licenseDetails.getRows("O365ServiceLicenseDetails");
				while (rows.hasNext()) {
					Row row = rows.next();
					skuIdVsLicense.put(String.valueOf(row.get("SKU_ID")).toLowerCase(), String.valueOf(row.get("OBJECT_ID")));
				}
			}
			DataObject dataObject = CommonUtil.getPersistenceLite().get(DELEGATED_LICENSES, getScopeCriteria(userId, domainName, vTenantId, accountId));
			// Without a restriction for the scope nothing is counted.
			if (dataObject.isEmpty()) {
				return;
			}
			boolean updated = false;
			for (String license : licenses) {
				// An SKU id not found in the account's license details is skipped.
				String licenseName = isSkuId ? skuIdVsLicense.get(license.toLowerCase()) : license;
				if (licenseName == null) {
					continue;
				}
				Iterator<Row> rows = dataObject.getRows(DELEGATED_LICENSES);
				while (rows.hasNext()) {
					Row row = rows.next();
					// Every row naming the license is updated, not only the first.
					if (licenseName.equalsIgnoreCase((String) row.get("LICENSE_OBJECT_ID"))) {
						Object storedCount = row.get("USED_COUNT");
						// Each listing counts once, so a license listed twice moves by 2. A
						// removal stops at 0, so a stored 0 stays 0.
						long usedCount = isAdd ? toLong(storedCount, 0L) + 1 : Math.max(0L, toLong(storedCount, 0L) - 1);
						// The count is written back with the stored Java type (Integer or Long); a
						// null count is written back as a Long.
						row.set("USED_COUNT", storedCount instanceof Integer ? (Object) (int) usedCount : (Object) usedCount);
						dataObject.updateRow(row);
						updated = true;
					}
				}
			}
			// Nothing is written when no license matched.
			if (updated) {
				CommonUtil.getPersistenceLite().update(dataObject);
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "TechnicianUserHandler:: unable to update the license usage of user " + userId + ", domain " + domainName + ", virtual tenant " + vTenantId, e);
		}
	}

	/**
	 * Queues the group's domain delegation: one O365GroupTechnicianDelegatedObjects row (OBJECT_TYPE
	 * DOMAINS) per domain of each entry ({TENANT_NAME, DOMAINS}) that dataObject does not already
	 * hold; nothing for a null list.
	 */
	public static void delegateGroupO365Domains(JSONArray delegatedDomains, DataObject dataObject, String groupId) throws Exception {
		for (int i = 0; delegatedDomains != null && i < delegatedDomains.length(); i++) {
			JSONObject tenantDomains = delegatedDomains.getJSONObject(i);
			JSONArray domains = tenantDomains.optJSONArray("DOMAINS");
			for (int j = 0; domains != null && j < domains.length(); j++) {
				Criteria existing = new Criteria(Column.getColumn("O365GroupTechnicianDelegatedObjects", "GROUP_ID"), groupId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("O365GroupTechnicianDelegatedObjects", "OBJECT_TYPE"), "DOMAINS", QueryConstants.EQUAL))
						.and(new Criteria(Column.getColumn("O365GroupTechnicianDelegatedObjects", "DOMAIN_NAME"), tenantDomains.optString("TENANT_NAME", null), QueryConstants.EQUAL, false))
						.and(new Criteria(Column.getColumn("O365GroupTechnicianDelegatedObjects", "OBJECT_VALUE"), domains.getString(j), QueryConstants.EQUAL, false));
				// Duplicates are checked only against rows already in dataObject, including rows
				// added earlier in this loop. Rows in the database count only if the caller loaded
				// them.
				if (dataObject.getRow("O365GroupTechnicianDelegatedObjects", existing) != null) {
					continue;
				}
				Row row = new Row("O365GroupTechnicianDelegatedObjects");
				row.set("GROUP_ID", groupId);
				row.set("OBJECT_TYPE", "DOMAINS");
				row.set("DOMAIN_NAME", tenantDomains.optString("TENANT_NAME", null));
				row.set("OBJECT_VALUE", domains.getString(j));
				dataObject.addRow(row);
			}
		}
	}

	/**
	 * Queues the group's template delegation: one O365GroupTechnicianDelegatedTemplates row per
	 * template of each entry ({TENANT_NAME, TEMPLATES}) that dataObject does not already hold;
	 * nothing for a null list.
	 */
	public static void delegateGroupMgmtTemplates(JSONArray delegatedTemplates, DataObject dataObject, String groupId) throws Exception {
		for (int i = 0; delegatedTemplates != null && i < delegatedTemplates.length(); i++) {
			JSONObject tenantTemplates = delegatedTemplates.getJSONObject(i);
			JSONArray templates = tenantTemplates.optJSONArray("TEMPLATES");
			for (int j = 0; templates != null && j < templates.length(); j++) {
				Criteria existing = new Criteria(Column.getColumn("O365GroupTechnicianDelegatedTemplates", "GROUP_ID"), groupId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("O365GroupTechnicianDelegatedTemplates", "DOMAIN_NAME"), tenantTemplates.optString("TENANT_NAME", null), QueryConstants.EQUAL, false))
						.and(new Criteria(Column.getColumn("O365GroupTechnicianDelegatedTemplates", "TEMPLATE_ID"), templates.getLong(j), QueryConstants.EQUAL));
				if (dataObject.getRow("O365GroupTechnicianDelegatedTemplates", existing) != null) {
					continue;
				}
				Row row = new Row("O365GroupTechnicianDelegatedTemplates");
				row.set("GROUP_ID", groupId);
				row.set("DOMAIN_NAME", tenantTemplates.optString("TENANT_NAME", null));
				row.set("TEMPLATE_ID", templates.getLong(j));
				dataObject.addRow(row);
			}
		}
	}

	/**
	 * Stores the licenses the group's technicians may assign (O365TechnicianDelegatedLicenses rows
	 * of the group, TYPE 1), given as tenant name to license name to its services. With
	 * overwriteExisting the group's earlier rows are dropped first; otherwise licenses already
	 * stored for the group and account are kept as they are.
	 */
	public static void delegateGroupLicenses(JSONObject delegatedLicenseDetails, String groupId, boolean overwriteExisting) throws Exception {
		Criteria groupCriteria = new Criteria(Column.getColumn(DELEGATED_LICENSES, "GROUP_ID"), groupId, QueryConstants.EQUAL);
		if (overwriteExisting) {
			// The delete runs before the empty check, so overwriting with no details clears all of
			// the group's licenses in every account.
			CommonUtil.getPersistenceLite().delete(groupCriteria);
		}
		if (delegatedLicenseDetails == null || delegatedLicenseDetails.length() == 0) {
			return;
		}
		// Loads the group's remaining rows so licenses already stored are skipped rather than
		// added twice.
		DataObject dataObject = CommonUtil.getPersistenceLite().get(DELEGATED_LICENSES, groupCriteria);
		for (String tenantName : delegatedLicenseDetails.keySet()) {
			Long accountId = Office365Handler.getAccountId(tenantName);
			JSONObject licenses = delegatedLicenseDetails.getJSONObject(tenantName);
			for (String licenseName : licenses.keySet()) {
				Criteria existing = groupCriteria.and(new Criteria(Column.getColumn(DELEGATED_LICENSES, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL))
						.and(new Criteria(Column.getColumn(DELEGATED_LICENSES, "LICENSE_OBJECT_ID"), licenseName, QueryConstants.EQUAL, false));
				if (dataObject.getRow(DELEGATED_LICENSES, existing) != null) {
					continue;
				}
				Row row = new Row(DELEGATED_LICENSES);
				row.set("O365_ACCOUNT_ID", accountId);
				row.set("LICENSE_OBJECT_ID", licenseName);
				row.set("GROUP_ID", groupId);
				row.set("TYPE", LICENSE_LIMIT_TYPE_USER);
				JSONArray services = licenses.optJSONArray(licenseName);
				// Stored as JSON array text, the form getAllowedLicenseDetails parses.
				row.set("SERVICES", (services == null ? new JSONArray() : services).toString());
				dataObject.addRow(row);
			}
		}
		// One write adds all the new rows.
		CommonUtil.getPersistenceLite().update(dataObject);
	}

	/**
	 * Sets the centralised technician management feature for the license: a Log360 license gets
	 * the limited form (CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED), any other paid license the
	 * full form (CENTRALISED_TECHNICIAN_MANAGEMENT), and the free edition (code F) neither.
	 */
	public static void enableorDisableCTMFeature(String licenseName, String licenseCode) {
		try {
			// Free edition: both forms off. Log360 on a paid license: only the limited form. Any
			// other paid license: only the full form. A null code counts as paid.
			boolean isFree = "F".equalsIgnoreCase(licenseCode);
			boolean isLog360 = "Log360".equalsIgnoreCase(licenseName);
			if (!isFree && !isLog360) {
				com.calvodex.ads.fw.util.FeatureUtil.enableFeature("CENTRALISED_TECHNICIAN_MANAGEMENT");
			} else {
				com.calvodex.ads.fw.util.FeatureUtil.disableFeature("CENTRALISED_TECHNICIAN_MANAGEMENT");
			}
			if (!isFree && isLog360) {
				com.calvodex.ads.fw.util.FeatureUtil.enableFeature("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED");
			} else {
				com.calvodex.ads.fw.util.FeatureUtil.disableFeature("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED");
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "TechnicianUserHandler - unable to set the centralised technician management feature", e);
		}
	}

	/**
	 * Usage of the license restrictions: how many restriction rows there are for technicians
	 * (TECHNICIAN), domains (DOMAIN) and virtual tenants (VIRTUAL_TENANT).
	 */
	public static JSONObject getmetrackDetailsForLicenseRestriction() {
		JSONObject details = new JSONObject();
		try {
			// A null criteria reads every row of the table.
			DataObject dataObject = CommonUtil.getPersistenceLite().get(DELEGATED_LICENSES, (Criteria) null);
			// Counts are indexed by TYPE (1 to 3), so index 0 is unused. Rows of any other TYPE,
			// or with a non-numeric TYPE, are not counted.
			int[] counts = new int[4];
			for (Iterator<?> rows = dataObject.getRows(DELEGATED_LICENSES); rows.hasNext();) {
				Object type = ((Row) rows.next()).get("TYPE");
				int typeValue = type instanceof Number ? ((Number) type).intValue() : 0;
				if (typeValue >= LICENSE_LIMIT_TYPE_USER && typeValue <= LICENSE_LIMIT_TYPE_VTENANT) {
					counts[typeValue]++;
				}
			}
			details.put("TECHNICIAN", counts[LICENSE_LIMIT_TYPE_USER]);
			details.put("DOMAIN", counts[LICENSE_LIMIT_TYPE_DOMAIN]);
			details.put("VIRTUAL_TENANT", counts[LICENSE_LIMIT_TYPE_VTENANT]);
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "TechnicianUserHandler - unable to read the license restrictions", e);
		}
		return details;
	}

	/**
	 * The tenant roles the user gets from its groups, in the technician form: DELEGATION_ROWS, the
	 * rows gathered for a new user ({ROLE_DETAIL, vTENANT_DETAIL, ACCOUNT_DETAIL}), and
	 * DELEGATED_TENANTS, one {ACCOUNT_NAME, ROLE_ID, ROLE_NAME, vTENANT_ID} per tenant and role of
	 * an existing user (userId given), merged over all its groups.
	 */
	public static void createFinalizedDelegatedRolesForUser(Long userId, JSONArray delegatedRows, HashBasedTable<String, String, HashSet<String>> groupUpdateUniqueDelegatedRows, HashMap<String, Long> roleNameVsId, JSONObject technicians) {
		technicians.put("DELEGATION_ROWS", delegatedRows);
		JSONArray delegatedTenants = new JSONArray();
		// For a new user (userId null) DELEGATED_TENANTS stays empty, and DELEGATION_ROWS carries
		// the roles instead.
		if (userId != null) {
			for (Table.Cell<String, String, HashSet<String>> cell : groupUpdateUniqueDelegatedRows.cellSet()) {
				JSONObject delegatedTenant = new JSONObject();
				delegatedTenant.put("ACCOUNT_NAME", cell.getRowKey());
				delegatedTenant.put("ROLE_NAME", cell.getColumnKey());
				// An unknown role name gives null, and JSONObject.put then drops the key. ROLE_ID
				// is then missing, and updateTechnician's getLong fails for this entry.
				delegatedTenant.put("ROLE_ID", roleNameVsId.get(cell.getColumnKey()));
				// vTENANT_ID comes from a HashSet, so its order is not fixed.
				delegatedTenant.put("vTENANT_ID", new JSONArray(cell.getValue()));
				delegatedTenants.put(delegatedTenant);
			}
		}
		technicians.put("DELEGATED_TENANTS", delegatedTenants);
	}

	/**
	 * DELEGATED_TEMPLATES of the user ({TENANT_NAME, TEMPLATES}): the templates its groups delegate
	 * in each tenant, leaving out the tenants where one of its groups has every template.
	 */
	public static void createFinalizedDelegatedTemplatesForUser(HashMap<String, HashSet<Long>> delegatedTemplatesList, HashMap<String, Boolean> allTemplatesDelegatedInTenant, JSONObject technicians) {
		JSONArray delegatedTemplates = new JSONArray();
		for (Map.Entry<String, HashSet<Long>> entry : delegatedTemplatesList.entrySet()) {
			// The same rule as for domains: a tenant where one group has every template gets no
			// TEMPLATES entry.
			if (!Boolean.TRUE.equals(allTemplatesDelegatedInTenant.get(entry.getKey()))) {
				delegatedTemplates.put(new JSONObject().put("TENANT_NAME", entry.getKey()).put("TEMPLATES", new JSONArray(entry.getValue())));
			}
		}
		technicians.put("DELEGATED_TEMPLATES", delegatedTemplates);
	}

	/**
	 * DELEGATED_DOMAINS of the user ({TENANT_NAME, DOMAINS}): the domains its groups delegate in
	 * each tenant, leaving out the tenants where one of its groups has every domain.
	 */
	public static void createFinalizedDelegatedDomainsForUser(HashMap<String, Boolean> allDomainsDelegatedInTenant, HashMap<String, HashSet<String>> delegatedDomainsList, JSONObject technicians) {
		JSONArray delegatedDomains = new JSONArray();
		for (Map.Entry<String, HashSet<String>> entry : delegatedDomainsList.entrySet()) {
			// Leaving a tenant out is how "every domain" is expressed: getAccountDelegatedDomains
			// reads no delegated domain as all domains.
			if (!Boolean.TRUE.equals(allDomainsDelegatedInTenant.get(entry.getKey()))) {
				delegatedDomains.put(new JSONObject().put("TENANT_NAME", entry.getKey()).put("DOMAINS", new JSONArray(entry.getValue())));
			}
		}
		technicians.put("DELEGATED_DOMAINS", delegatedDomains);
	}

	/**
	 * Adds each of USERS (name or name@domain) as a technician of DOMAIN_NAME with the AaaRole of
	 * its USER_TYPE (AD_USER, O365_USER), its tenant roles (DELEGATION_ROWS), templates and domains.
	 * A technician created by "System" (CREATED_BY) is marked as inherited from its groups. The id
	 * of the last user added is put in USER_ID. Returns {NAME, MESSAGE} of each user not added.
	 */
	public static JSONArray addTechnician(JSONObject technicians) throws Exception {
		JSONArray errors = new JSONArray();
		String userType = technicians.optString("USER_TYPE", "O365_USER");
		String domainName = technicians.optString("DOMAIN_NAME", null);
		// One role id, taken from USER_TYPE, is used for every user in the list.
		Long roleId = AuthUtil.getRoleId(userType);
		JSONArray users = technicians.getJSONArray("USERS");
		for (int i = 0; i < users.length(); i++) {
			String userName = users.getString(i);
			// Only the part before the first '@' is kept, lower-cased. The user is created in
			// DOMAIN_NAME whatever domain the name carried.
			String loginName = (userName.contains("@") ? userName.substring(0, userName.indexOf("@")) : userName).toLowerCase();
			try {
				// An existing technician is reported in the errors, not thrown.
				if (UserHandler.getUserId(loginName, domainName) != null) {
					errors.put(new JSONObject().put("NAME", userName).put("MESSAGE", "Technician already present."));
					continue;
				}
				WritableDataObject accountDO = new WritableDataObject();
				Long userId = (Long) TechnicianHandler.adduserDetails(loginName, domainName, accountDO, roleId, null, null, null);
				// The login account is written in its own step before the delegation rows. If the
				// write below fails, the account stays, the user is still listed in errors, and a
				// later attempt finds it already present.
				AuthUtil.createUserAccount(accountDO);

				WritableDataObject dataObject = new WritableDataObject();
				Row credentialRow = new Row("ADSTechnicianCredentials");
				credentialRow.set("USER_ID", userId);
				credentialRow.set("IMPERSONATE_ADMIN", technicians.optBoolean("IMPERSONATE_ADMIN", false));
				dataObject.addRow(credentialRow);
				JSONArray delegationRows = technicians.optJSONArray("DELEGATION_ROWS");
				for (int j = 0; delegationRows != null && j < delegationRows.length(); j++) {
					JSONObject delegationRow = delegationRows.getJSONObject(j);
					// ROLE_DETAIL.SERVER_VALUE is the role id and ACCOUNT_DETAIL.CLIENT_VALUE is
					// the tenant name. A row missing either throws, and the user goes to errors.
					Long delegatedRoleId = delegationRow.getJSONObject("ROLE_DETAIL").getLong("SERVER_VALUE");
					String tenantName = delegationRow.getJSONObject("ACCOUNT_DETAIL").getString("CLIENT_VALUE");
					// One virtual tenant (vTENANT_DETAIL), a list of them (vTENANT_ID), or else
					// the default virtual tenant.
					if (delegationRow.has("vTENANT_DETAIL")) {
						addDelegatedVTenant(dataObject, userId, delegatedRoleId, tenantName, delegationRow.getJSONObject("vTENANT_DETAIL").getLong("SERVER_VALUE"));
					} else if (delegationRow.has("vTENANT_ID")) {
						JSONArray vTenantIds = delegationRow.getJSONArray("vTENANT_ID");
						for (int k = 0; k < vTenantIds.length(); k++) {
							addDelegatedVTenant(dataObject, userId, delegatedRoleId, tenantName, vTenantIds.getLong(k));
						}
					} else {
						addDelegatedVTenant(dataObject, userId, delegatedRoleId, tenantName, VirtualTenantsHandler.getDefaultVTenantId());
					}
				}
				// dataObject is new here, so duplicates are dropped only within this request.
				addDelegatedTemplatesAndDomains(dataObject, userId, technicians);
				CommonUtil.getPersistence().add(dataObject);
				// Only the exact text "System" marks the technician as inherited.
				if ("System".equals(technicians.optString("CREATED_BY", null))) {
					UserHandler.addUserProperty(userId, "USER_TYPE", GroupHandler.INHERITED_FROM_GROUP);
				}
				technicians.put("USER_ID", userId);
			} catch (Exception e) {
				CommonConstants.logger.log(Level.INFO, "TechnicianUserHandler:: unable to add the technician " + userName, e);
				errors.put(new JSONObject().put("NAME", userName).put("MESSAGE", e.getMessage()));
			}
		}
		return errors;
	}

	/**
	 * Sets the technician's tenant roles (DELEGATED_TENANTS: {ACCOUNT_NAME, ROLE_ID, vTENANT_ID}, the
	 * default virtual tenant when none is listed), templates and domains. With OVERWRITE_EXISTING
	 * the earlier ones are dropped first, otherwise rows already present are kept. With
	 * isInheritedFromGroup the technician is marked as inherited from its groups. Its cached
	 * rights are rebuilt.
	 */
	public static void updateTechnician(JSONObject technicianDetails, Long userId, boolean isInheritedFromGroup) throws Exception {
		Criteria vTenantCriteria = new Criteria(Column.getColumn(DELEGATED_VTENANTS, "USER_ID"), userId, QueryConstants.EQUAL);
		DataObject dataObject;
		if (technicianDetails.optBoolean("OVERWRITE_EXISTING")) {
			// Each delete is a separate write done before the new rows are built. If a later step
			// throws, the technician is left without the old rows. Only objects of type DOMAINS
			// are removed.
			CommonUtil.getPersistence().delete(vTenantCriteria);
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSTechnicianDelegatedTemplates", "USER_ID"), userId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "USER_ID"), userId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "OBJECT_TYPE"), "DOMAINS", QueryConstants.EQUAL)));
			dataObject = new WritableDataObject();
		} else {
			// Loads the existing rows so the duplicate checks below and in
			// addDelegatedTemplatesAndDomains skip what is already stored.
			dataObject = CommonUtil.getPersistence().get(DELEGATED_VTENANTS, vTenantCriteria);
			dataObject.merge(CommonUtil.getPersistence().get("ADSTechnicianDelegatedTemplates", new Criteria(Column.getColumn("ADSTechnicianDelegatedTemplates", "USER_ID"), userId, QueryConstants.EQUAL)));
			dataObject.merge(CommonUtil.getPersistence().get("ADSTechnicianDelegatedObjects", new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "USER_ID"), userId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "OBJECT_TYPE"), "DOMAINS", QueryConstants.EQUAL))));
		}
		JSONArray delegatedTenants = technicianDetails.optJSONArray("DELEGATED_TENANTS");
		for (int i = 0; delegatedTenants != null && i < delegatedTenants.length(); i++) {
			JSONObject delegatedTenant = delegatedTenants.getJSONObject(i);
			// ROLE_ID is required; a missing one throws JSONException, after any overwrite deletes
			// have already run.
			Long roleId = delegatedTenant.getLong("ROLE_ID");
			String tenantName = delegatedTenant.optString("ACCOUNT_NAME", null);
			JSONArray vTenantIds = delegatedTenant.optJSONArray("vTENANT_ID");
			if (vTenantIds == null || vTenantIds.length() == 0) {
				vTenantIds = new JSONArray().put(VirtualTenantsHandler.getDefaultVTenantId());
			}
			for (int j = 0; j < vTenantIds.length(); j++) {
				Long vTenantId = vTenantIds.getLong(j);
				// Matches on role, tenant and virtual tenant, so the same role in another virtual
				// tenant is still added.
				Criteria existing = vTenantCriteria.and(new Criteria(Column.getColumn(DELEGATED_VTENANTS, "ROLE_ID"), roleId, QueryConstants.EQUAL))
						.and(new Criteria(Column.getColumn(DELEGATED_VTENANTS, "DELEGATED_TENANT"), tenantName, QueryConstants.EQUAL, false))
						.and(new Criteria(Column.getColumn(DELEGATED_VTENANTS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
				if (dataObject.getRow(DELEGATED_VTENANTS, existing) == null) {
					addDelegatedVTenant(dataObject, userId, roleId, tenantName, vTenantId);
				}
			}
		}
		addDelegatedTemplatesAndDomains(dataObject, userId, technicianDetails);
		CommonUtil.getPersistence().update(dataObject);
		// The property is added only when the user is not already marked.
		if (isInheritedFromGroup && !GroupHandler.isUserGroupInherited(userId)) {
			UserHandler.addUserProperty(userId, "USER_TYPE", GroupHandler.INHERITED_FROM_GROUP);
		}
		// Rebuilt after the update so the cached rights include the new rows.
		HDTAuthObject.reinitHDTAuthObject(userId);
	}

	/**
	 * Adds the row without a duplicate check; callers that need one check first.
	 */
	private static void addDelegatedVTenant(DataObject dataObject, Long userId, Long roleId, String tenantName, Long vTenantId) throws Exception {
		Row row = new Row(DELEGATED_VTENANTS);
		row.set("USER_ID", userId);
		row.set("ROLE_ID", roleId);
		row.set("DELEGATED_TENANT", tenantName);
		row.set("VIRTUAL_TENANT_ID", vTenantId);
		dataObject.addRow(row);
	}

	/** Queues the technician's DELEGATED_TEMPLATES ({TENANT_NAME, TEMPLATES}) and DELEGATED_DOMAINS ({TENANT_NAME, DOMAINS}). */
	private static void addDelegatedTemplatesAndDomains(DataObject dataObject, Long userId, JSONObject technicianDetails) throws Exception {
		JSONArray delegatedTemplates = technicianDetails.optJSONArray("DELEGATED_TEMPLATES");
		for (int i = 0; delegatedTemplates != null && i < delegatedTemplates.length(); i++) {
			JSONObject tenantTemplates = delegatedTemplates.getJSONObject(i);
			JSONArray templates = tenantTemplates.optJSONArray("TEMPLATES");
			for (int j = 0; templates != null && j < templates.length(); j++) {
				Criteria existing = new Criteria(Column.getColumn("ADSTechnicianDelegatedTemplates", "USER_ID"), userId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedTemplates", "DOMAIN_NAME"), tenantTemplates.optString("TENANT_NAME", null), QueryConstants.EQUAL, false))
						.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedTemplates", "TEMPLATE_ID"), templates.getLong(j), QueryConstants.EQUAL));
				// In updateTechnician these checks see stored rows; in addTechnician they see only
				// rows of the same request.
				if (dataObject.getRow("ADSTechnicianDelegatedTemplates", existing) != null) {
					continue;
				}
				Row row = new Row("ADSTechnicianDelegatedTemplates");
				row.set("USER_ID", userId);
				row.set("DOMAIN_NAME", tenantTemplates.optString("TENANT_NAME", null));
				row.set("TEMPLATE_ID", templates.getLong(j));
				dataObject.addRow(row);
			}
		}
		JSONArray delegatedDomains = technicianDetails.optJSONArray("DELEGATED_DOMAINS");
		for (int i = 0; delegatedDomains != null && i < delegatedDomains.length(); i++) {
			JSONObject tenantDomains = delegatedDomains.getJSONObject(i);
			JSONArray domains = tenantDomains.optJSONArray("DOMAINS");
			for (int j = 0; domains != null && j < domains.length(); j++) {
				Criteria existing = new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "USER_ID"), userId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "OBJECT_TYPE"), "DOMAINS", QueryConstants.EQUAL))
						.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "DOMAIN_NAME"), tenantDomains.optString("TENANT_NAME", null), QueryConstants.EQUAL, false))
						.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "OBJECT_VALUE"), domains.getString(j), QueryConstants.EQUAL, false));
				if (dataObject.getRow("ADSTechnicianDelegatedObjects", existing) != null) {
					continue;
				}
				Row row = new Row("ADSTechnicianDelegatedObjects");
				row.set("USER_ID", userId);
				row.set("OBJECT_TYPE", "DOMAINS");
				row.set("DOMAIN_NAME", tenantDomains.optString("TENANT_NAME", null));
				row.set("OBJECT_VALUE", domains.getString(j));
				dataObject.addRow(row);
			}
		}
	}

	/**
	 * Throws unless the signed-in technician may delegate what the technician details hold: the
	 * default admin and super admins may delegate anything, any other technician only tenants
	 * (DELEGATED_TENANTS ACCOUNT_NAME) among its own delegated accounts, and never all accounts.
	 */
	public static void isAuthorizedForUser(Long loginUserId, JSONObject technicianDetails) throws Exception {
		HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(loginUserId);
		if (authObject.isDefaultAdmin || authObject.isSuperAdmin) {
			return;
		}
		// Only DELEGATED_TENANTS is checked, so details without it pass.
		JSONArray delegatedTenants = technicianDetails.optJSONArray("DELEGATED_TENANTS");
		for (int i = 0; delegatedTenants != null && i < delegatedTenants.length(); i++) {
			String tenantName = delegatedTenants.getJSONObject(i).optString("ACCOUNT_NAME", null);
			// The all-accounts key maps to null, which always fails for a technician who is not an
			// admin.
			Long accountId = ALL_ACCOUNTS.equals(tenantName) ? null : Office365Handler.getAccountId(tenantName);
			if (accountId == null || !authObject.delegatedAccounts.contains(accountId)) {
				throw new Exception("o365.admin.technicians.no_permission_modify_user");
			}
		}
	}

	/**
	 * After a group's delegation changed: reads each mapped user's login name, domain and
	 * authentication type (its AaaRole, AD_USER or O365_USER) and rebuilds the user's delegation
	 * from all its groups. A user that fails is logged and the others go on.
	 */
	public static void getUserDetailsForUpdatingGroupMappings(ArrayList<Long> userIds) {
		for (Long userId : userIds) {
			try {
				DataObject accountDO = UserHandler.getAccountDo(userId);
				// Users without an account are skipped.
				if (accountDO.isEmpty()) {
					continue;
				}
				// A user without an AaaLogin row throws here; the catch logs it and the loop moves
				// on to the next user.
				Row loginRow = accountDO.getFirstRow("AaaLogin");
				String loginName = (String) loginRow.get("NAME");
				String domainName = (String) loginRow.get("DOMAINNAME");
				String userType = "O365_USER";
				Row accountRow = accountDO.getFirstRow("AaaAccount");
				if (accountRow != null) {
					DataObject roleDO = CommonUtil.getPersistence().get("AaaAuthorizedRole", new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountRow.get("ACCOUNT_ID"), QueryConstants.EQUAL));
					// AD_USER only when the first authorized role is the AD_USER role; any other
					// role, or none, gives O365_USER.
					if (!roleDO.isEmpty() && roleDO.getFirstRow("AaaAuthorizedRole").get("ROLE_ID").equals(AuthUtil.getRoleId("AD_USER"))) {
						userType = "AD_USER";
					}
				}
				TechnicianGroupHandler.addUserToGroups(new ArrayList<String>(), userId, loginName + "@" + domainName, domainName, userType, null, false);
			} catch (Exception e) {
				CommonConstants.logger.log(Level.INFO, "TechnicianUserHandler:: unable to update the group delegation of user " + userId, e);
			}
		}
	}
}
