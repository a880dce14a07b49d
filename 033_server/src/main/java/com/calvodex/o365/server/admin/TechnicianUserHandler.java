package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.common.CommonConstants;

import java.util.HashMap;
import java.util.Iterator;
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
			CommonConstants.logger.log(Level.INFO, "TechnicianUserHandler:: unable to read the delegated domains of user " + userId, e);
		}
		return domains;
	}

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
				criteria = criteria.and(new Criteria(Column.getColumn("O365Domains", "STATUS"), "Verified", QueryConstants.EQUAL));
			}
			DataObject dataObject = CommonUtil.getPersistenceLite().get("O365Domains", criteria);
			Iterator<Row> rows = dataObject.getRows("O365Domains");
			while (rows.hasNext()) {
				Row row = rows.next();
				Object domainName = row.get("DOMAIN_NAME");
				if (domainName != null && (delegatedNames.isEmpty() || delegatedNames.contains(domainName.toString().toLowerCase()))) {
					domains.put(com.calvodex.o365.server.db.DBUtil.rowToJson(row));
				}
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "TechnicianUserHandler:: unable to read the delegated domains of user " + userId + " in account " + accountId, e);
		}
		return domains;
	}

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
				long maxLimit = toLong(row.get("MAX_LIMIT"), -1L);
				long usedCount = toLong(row.get("USED_COUNT"), 0L);
				JSONArray services = new JSONArray();
				Object servicesValue = row.get("SERVICES");
				if (servicesValue != null && String.valueOf(servicesValue).trim().startsWith("[")) {
					JSONArray storedServices = new JSONArray(String.valueOf(servicesValue));
					for (int i = 0; i < storedServices.length(); i++) {
						services.put(String.valueOf(storedServices.get(i)).toLowerCase());
					}
				}
				JSONObject license = new JSONObject();
				license.put("MAX_LIMIT", maxLimit);
				license.put("USED_COUNT", usedCount);
				license.put("REMAINING_COUNT", maxLimit == -1 ? Integer.MAX_VALUE : Math.max(0, maxLimit - usedCount));
				license.put("SERVICES", services);
				allowedLicenses.put(licenseName.toLowerCase(), license);
			}
		} catch (Exception e) {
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
				DataObject licenseDetails = CommonUtil.getPersistenceLite().get("O365ServiceLicenseDetails", new Criteria(Column.getColumn("O365ServiceLicenseDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
				Iterator<Row> rows = licenseDetails.getRows("O365ServiceLicenseDetails");
				while (rows.hasNext()) {
					Row row = rows.next();
					skuIdVsLicense.put(String.valueOf(row.get("SKU_ID")).toLowerCase(), String.valueOf(row.get("OBJECT_ID")));
				}
			}
			DataObject dataObject = CommonUtil.getPersistenceLite().get(DELEGATED_LICENSES, getScopeCriteria(userId, domainName, vTenantId, accountId));
			if (dataObject.isEmpty()) {
				return;
			}
			boolean updated = false;
			for (String license : licenses) {
				String licenseName = isSkuId ? skuIdVsLicense.get(license.toLowerCase()) : license;
				if (licenseName == null) {
					continue;
				}
				Iterator<Row> rows = dataObject.getRows(DELEGATED_LICENSES);
				while (rows.hasNext()) {
					Row row = rows.next();
					if (licenseName.equalsIgnoreCase((String) row.get("LICENSE_OBJECT_ID"))) {
						Object storedCount = row.get("USED_COUNT");
						long usedCount = isAdd ? toLong(storedCount, 0L) + 1 : Math.max(0L, toLong(storedCount, 0L) - 1);
						row.set("USED_COUNT", storedCount instanceof Integer ? (Object) (int) usedCount : (Object) usedCount);
						dataObject.updateRow(row);
						updated = true;
					}
				}
			}
			if (updated) {
				CommonUtil.getPersistenceLite().update(dataObject);
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "TechnicianUserHandler:: unable to update the license usage of user " + userId + ", domain " + domainName + ", virtual tenant " + vTenantId, e);
		}
	}

	/**
	 * Queues the group's domain delegation: one O365GroupTechnicianDelegatedObjects row (OBJECT_TYPE
	 * DOMAINS) per domain of each entry ({TENANT_NAME, DOMAINS}); nothing for a null list.
	 */
	public static void delegateGroupO365Domains(JSONArray delegatedDomains, DataObject dataObject, String groupId) throws Exception {
		for (int i = 0; delegatedDomains != null && i < delegatedDomains.length(); i++) {
			JSONObject tenantDomains = delegatedDomains.getJSONObject(i);
			JSONArray domains = tenantDomains.optJSONArray("DOMAINS");
			for (int j = 0; domains != null && j < domains.length(); j++) {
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
	 * template of each entry ({TENANT_NAME, TEMPLATES}); nothing for a null list.
	 */
	public static void delegateGroupMgmtTemplates(JSONArray delegatedTemplates, DataObject dataObject, String groupId) throws Exception {
		for (int i = 0; delegatedTemplates != null && i < delegatedTemplates.length(); i++) {
			JSONObject tenantTemplates = delegatedTemplates.getJSONObject(i);
			JSONArray templates = tenantTemplates.optJSONArray("TEMPLATES");
			for (int j = 0; templates != null && j < templates.length(); j++) {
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
			CommonUtil.getPersistenceLite().delete(groupCriteria);
		}
		if (delegatedLicenseDetails == null || delegatedLicenseDetails.length() == 0) {
			return;
		}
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
				row.set("SERVICES", (services == null ? new JSONArray() : services).toString());
				dataObject.addRow(row);
			}
		}
		CommonUtil.getPersistenceLite().update(dataObject);
	}

	/**
	 * Sets the centralised technician management feature for the license: a Log360 license gets
	 * the limited form (CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED), any other paid license the
	 * full form (CENTRALISED_TECHNICIAN_MANAGEMENT), and the free edition (code F) neither.
	 */
	public static void enableorDisableCTMFeature(String licenseName, String licenseCode) {
		try {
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
			DataObject dataObject = CommonUtil.getPersistenceLite().get(DELEGATED_LICENSES, (Criteria) null);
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
}
