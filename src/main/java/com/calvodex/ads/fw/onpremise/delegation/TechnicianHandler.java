package com.calvodex.ads.fw.onpremise.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.delegation.constants.TechnicianTableNameConstants.ADSTECHNICIANDELEGATEDROLES;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Delegation of the technicians.
 */
public class TechnicianHandler {

	/**
	 * The technician's roles by domain (ADSTechnicianDelegatedRoles), each as DELEGATED_ROLE_ID,
	 * USER_ID, ROLE_ID and DOMAIN_NAME; a role for all domains has the DOMAIN_NAME
	 * "ads.fw.delegation.all_domains".
	 */
	public static JSONArray getDelegatedDomainRoles(long userId) throws Exception {
		JSONArray roles = new JSONArray();
		// A user with no rows gives an empty array.
		Criteria criteria = new Criteria(Column.getColumn(ADSTECHNICIANDELEGATEDROLES.TABLE, ADSTECHNICIANDELEGATEDROLES.USER_ID), userId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get(ADSTECHNICIANDELEGATEDROLES.TABLE, criteria);
		for (Iterator<?> rows = dataObject.getRows(ADSTECHNICIANDELEGATEDROLES.TABLE); rows.hasNext();) {
			Row row = (Row) rows.next();
			JSONObject role = new JSONObject();
			// Null columns are left out, so readers must use opt, not get, for each key.
			for (Object column : row.getColumns()) {
				Object value = row.get((String) column);
				if (value != null) {
					role.put((String) column, value);
				}
			}
			roles.put(role);
		}
		return roles;
	}

	/**
	 * The roles delegated to the technician in any domain: ROLE_IDS and their ROLE_NAMES (ADSRoles).
	 */
	public static JSONObject getDelegatedAuthorizedRoles(long userId) throws Exception {
		JSONArray roleIds = new JSONArray();
		JSONArray roleNames = new JSONArray();
		JSONArray domainRoles = getDelegatedDomainRoles(userId);
		for (int i = 0; i < domainRoles.length(); i++) {
			Object roleId = domainRoles.getJSONObject(i).opt(ADSTECHNICIANDELEGATEDROLES.ROLE_ID);
			// A role delegated in several domains is listed once. toList copies the array on each
			// pass, so this check costs grow with the square of the number of roles.
			if (roleId == null || roleIds.toList().contains(roleId)) {
				continue;
			}
			roleIds.put(roleId);
			Row roleRow = DBUtil.getRowFromTable("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));
			// A role id with no ADSRoles row keeps its id but adds no name, so ROLE_IDS and
			// ROLE_NAMES can differ in length and index.
			if (roleRow != null) {
				roleNames.put(roleRow.get("ROLE_NAME"));
			}
		}
		return new JSONObject().put("ROLE_IDS", roleIds).put("ROLE_NAMES", roleNames);
	}

	/**
	 * The synced modules that carry technician delegations, by product: PRODUCT_ID, then
	 * MODULE_NAME, then COLUMN_NAME (the module's SYNC_COLUMN_NAME) and DELEGATION_TYPE
	 * (ADSDelegationSyncModules, ADSDelegationTypeVsProducts, ADSDelegationTypes).
	 */
	public static java.util.HashMap<Long, java.util.HashMap<String, java.util.HashMap<String, String>>> getDelegationSyncModuleDetails() throws Exception {
		java.util.HashMap<Long, java.util.HashMap<String, java.util.HashMap<String, String>>> details = new java.util.HashMap<>();
		com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("ADSDelegationSyncModules"));
		query.addJoin(new com.adventnet.ds.query.Join("ADSDelegationSyncModules", "ADSDelegationTypeVsProducts", new String[]{"DELEGTYPE_VS_PRODUCT_ID"}, new String[]{"DELEGTYPE_VS_PRODUCT_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
		query.addJoin(new com.adventnet.ds.query.Join("ADSDelegationTypeVsProducts", "ADSDelegationTypes", new String[]{"DELEGATION_TYPE_ID"}, new String[]{"DELEGATION_TYPE_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ADSDelegationSyncModules", "*"));
		query.addSelectColumn(Column.getColumn("ADSDelegationTypeVsProducts", "*"));
		query.addSelectColumn(Column.getColumn("ADSDelegationTypes", "*"));
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		// The inner joins drop modules whose product mapping or type is missing. The null checks
		// below only guard the lookups in the data object.
		for (Iterator<?> rows = dataObject.getRows("ADSDelegationSyncModules"); rows.hasNext();) {
			Row moduleRow = (Row) rows.next();
			Row typeVsProductRow = dataObject.getRow("ADSDelegationTypeVsProducts", new Criteria(Column.getColumn("ADSDelegationTypeVsProducts", "DELEGTYPE_VS_PRODUCT_ID"), moduleRow.get("DELEGTYPE_VS_PRODUCT_ID"), QueryConstants.EQUAL));
			if (typeVsProductRow == null) {
				continue;
			}
			Row typeRow = dataObject.getRow("ADSDelegationTypes", new Criteria(Column.getColumn("ADSDelegationTypes", "DELEGATION_TYPE_ID"), typeVsProductRow.get("DELEGATION_TYPE_ID"), QueryConstants.EQUAL));
			java.util.HashMap<String, String> moduleDetails = new java.util.HashMap<>();
			moduleDetails.put("COLUMN_NAME", (String) moduleRow.get("SYNC_COLUMN_NAME"));
			moduleDetails.put("DELEGATION_TYPE", typeRow == null ? null : (String) typeRow.get("DELEGATION_TYPE"));
			// Example: product 1 with module X gives {1: {X: {COLUMN_NAME, DELEGATION_TYPE}}}. A
			// second row with the same product and module name replaces the first.
			details.computeIfAbsent((Long) typeVsProductRow.get("PRODUCT_ID"), key -> new java.util.HashMap<>()).put((String) moduleRow.get("MODULE_NAME"), moduleDetails);
		}
		return details;
	}

	/**
	 * Adds to dataObject the rows of a new directory technician synced from a component product
	 * (AaaUser, AaaLogin and the default technician role); AuthUtil.createUserAccount saves them.
	 * Returns the new USER_ID.
	 */
	public static Object adduserDetails(String userName, String domainName, com.adventnet.persistence.WritableDataObject dataObject) throws Exception {
		CentralisedTechnicianInterface technicianImpl = (CentralisedTechnicianInterface) com.calvodex.ads.fw.common.util.ObjectFactory.getImplClassObj("CENTRALISED_TECHNICIAN_IMPL");
		// A synced directory user gets the product's default role and no password, email or
		// description.
		return adduserDetails(userName, domainName, dataObject, technicianImpl.getDefaultRoleId(), null, null, null);
	}

	/**
	 * Adds to dataObject the rows of a new technician: AaaUser (with the description), AaaLogin,
	 * the authorized role, the password of a product user and the email contact.
	 * AuthUtil.createUserAccount adds the account rows and saves them. Returns the new USER_ID.
	 */
	public static Object adduserDetails(String userName, String domainName, com.adventnet.persistence.WritableDataObject dataObject, Long roleId, String password, String emailId, String description) throws com.adventnet.persistence.DataAccessException {
		Row userRow = new Row("AaaUser");
		userRow.set("FIRST_NAME", userName);
		userRow.set("DISPLAY_NAME", userName);
		if (description != null) {
			userRow.set("DESCRIPTION", description);
		}
		dataObject.addRow(userRow);

		Row loginRow = new Row("AaaLogin");
		// USER_ID is generated when the rows are saved. The value read here is what links
		// AaaLogin, the contact row and the caller to this user.
		loginRow.set("USER_ID", userRow.get("USER_ID"));
		loginRow.set("NAME", userName);
		loginRow.set("DOMAINNAME", domainName);
		dataObject.addRow(loginRow);

		if (roleId != null) {
			Row roleRow = new Row("AaaAuthorizedRole");
			roleRow.set("ROLE_ID", roleId);
			dataObject.addRow(roleRow);
		}
		// A null password, as for a directory user, adds no AaaPassword row.
		if (password != null) {
			Row passwordRow = new Row("AaaPassword");
			passwordRow.set("PASSWORD", password);
			dataObject.addRow(passwordRow);
		}
		if (emailId != null) {
			addContactInfo(dataObject, userRow.get("USER_ID"), emailId);
		}
		return userRow.get("USER_ID");
	}

	/**
	 * The same for a technician of a centralised request: its name, domain and password, the
	 * first requested role (else the default technician role), the email and description.
	 */
	public static Object adduserDetails(TechnicianProperties.IndividualTechnicianProperties individualTechnicianProperties, TechnicianProperties technicianProperties, com.adventnet.persistence.WritableDataObject dataObject) throws Exception {
		// The first requested role is used, else the default technician role.
		return adduserDetails(individualTechnicianProperties.getTechnicianName(), individualTechnicianProperties.getDomainName(), dataObject, getAuthorizedRoleId(technicianProperties, true), individualTechnicianProperties.getPassword(), technicianProperties.getEmailId(), technicianProperties.getDescription());
	}

	/**
	 * Applies the given values to an existing technician's rows in dataObject; null values are
	 * left unchanged. A new password is set through AuthUtil.changePasswordForUser.
	 */
	public static void updateTechnicianDO(String userName, String domainName, Long roleId, String password, String emailId, String description, DataObject dataObject) throws com.adventnet.persistence.DataAccessException, com.adventnet.authentication.PasswordException {
		// Only the first AaaAuthorizedRole row changes; a technician with several roles keeps the
		// others.
		if (roleId != null) {
			Row roleRow = dataObject.getFirstRow("AaaAuthorizedRole");
			if (roleRow != null) {
				roleRow.set("ROLE_ID", roleId);
				dataObject.updateRow(roleRow);
			} else {
				roleRow = new Row("AaaAuthorizedRole");
				// dataObject must hold the AaaAccount row here, or getFirstRow gives null and this
				// throws.
				roleRow.set("ACCOUNT_ID", dataObject.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
				roleRow.set("ROLE_ID", roleId);
				dataObject.addRow(roleRow);
			}
		}
		if (description != null) {
			// dataObject must hold the AaaUser row whenever a description or email is given.
			Row userRow = dataObject.getFirstRow("AaaUser");
			userRow.set("DESCRIPTION", description);
			dataObject.updateRow(userRow);
		}
		if (emailId != null) {
			// containsTable is checked first because dataObject may have been read without the
			// contact table.
			Row contactRow = dataObject.containsTable("AaaContactInfo") ? dataObject.getFirstRow("AaaContactInfo") : null;
			if (contactRow != null) {
				contactRow.set("EMAILID", emailId);
				dataObject.updateRow(contactRow);
			} else {
				addContactInfo(dataObject, dataObject.getFirstRow("AaaUser").get("USER_ID"), emailId);
			}
		}
		if (password != null) {
			// The password is changed through AuthUtil with "System" as the changing user, apart
			// from dataObject.
			com.adventnet.authentication.util.AuthUtil.changePasswordForUser(userName, "System", null, password, domainName);
		}
	}

	/**
	 * The same for a technician of a centralised request; the role changes only when roles were
	 * requested.
	 */
	public static void updateTechnicianDO(TechnicianProperties.IndividualTechnicianProperties individualTechnicianProperties, TechnicianProperties technicianProperties, DataObject dataObject) throws Exception {
		updateTechnicianDO(individualTechnicianProperties.getTechnicianName(), individualTechnicianProperties.getDomainName(), getAuthorizedRoleId(technicianProperties, false), individualTechnicianProperties.getPassword(), technicianProperties.getEmailId(), technicianProperties.getDescription(), dataObject);
	}

	private static Long getAuthorizedRoleId(TechnicianProperties technicianProperties, boolean useDefault) {
		// Roles come from a Set, so with several roles the one taken depends on the set's
		// iteration order.
		if (technicianProperties.getRoles() != null && !technicianProperties.getRoles().isEmpty()) {
			return technicianProperties.getRoles().iterator().next();
		}
		// null here makes updateTechnicianDO keep the current role.
		if (!useDefault) {
			return null;
		}
		CentralisedTechnicianInterface technicianImpl = (CentralisedTechnicianInterface) com.calvodex.ads.fw.common.util.ObjectFactory.getImplClassObj("CENTRALISED_TECHNICIAN_IMPL");
		return technicianImpl.getDefaultRoleId();
	}

	private static void addContactInfo(DataObject dataObject, Object userId, String emailId) throws com.adventnet.persistence.DataAccessException {
		// The contact row is added first so that its generated CONTACTINFO_ID can link the user to
		// it.
		Row contactRow = new Row("AaaContactInfo");
		contactRow.set("EMAILID", emailId);
		dataObject.addRow(contactRow);
		Row userContactRow = new Row("AaaUserContactInfo");
		userContactRow.set("USER_ID", userId);
		userContactRow.set("CONTACTINFO_ID", contactRow.get("CONTACTINFO_ID"));
		dataObject.addRow(userContactRow);
	}

	/**
	 * Makes the technician's component roles for the product (ADSTechnicianVsComponentRoles of
	 * productUserId) the given role ids: roles not listed are removed, missing ones added.
	 */
	public static void addProductTechnicianToRoleMapping(DataObject dataObject, JSONArray roleDetails, Object productUserId, Long productId) throws Exception {
		java.util.HashSet<Long> roleIds = new java.util.HashSet<>();
		for (int i = 0; i < roleDetails.length(); i++) {
			// Ids may arrive as numbers or strings; for example, 5 and "5" both become 5L.
			roleIds.add(Long.valueOf(roleDetails.get(i).toString()));
		}
		Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianVsComponentRoles", "TECHNICIAN_ID"), productUserId, QueryConstants.EQUAL);
		// Rows are deleted only after iteration ends, so the rows iterator is not changed while in
		// use.
		java.util.List<Row> staleRows = new java.util.ArrayList<>();
		for (Iterator<?> rows = dataObject.getRows("ADSTechnicianVsComponentRoles", criteria); rows.hasNext();) {
			Row row = (Row) rows.next();
			// remove keeps a stored role and takes it off the to-add list. Example: stored {1,2}
			// with given {2,3} deletes 1 and adds 3.
			if (!roleIds.remove((Long) row.get("COMPONENT_ROLE_ID"))) {
				staleRows.add(row);
			}
		}
		for (Row row : staleRows) {
			dataObject.deleteRow(row);
		}
		for (Long roleId : roleIds) {
			Row row = new Row("ADSTechnicianVsComponentRoles");
			row.set("TECHNICIAN_ID", productUserId);
			row.set("COMPONENT_ROLE_ID", roleId);
			dataObject.addRow(row);
		}
	}

	/**
	 * Makes the technician's delegations for the product (ADSTechnicianVsDelegations of
	 * productUserId) the given ones. delegationDetails holds, per delegation type, the entries
	 * with the delegation "id".
	 */
	public static void addProductTechnicianToDelegationMapping(DataObject dataObject, JSONObject delegationDetails, Object productUserId, Long productId) throws Exception {
		// This writes no roles and removes stored delegations that are not listed.
		syncDelegations(dataObject, delegationDetails, productUserId, false, true);
	}

	/**
	 * Writes the technician's delegations for the product together with the component roles
	 * delegated on each (the entry's "delegatedRoles") into
	 * ADSTechnicianDelegationsVsComponentRoles. For a new user nothing stored is removed.
	 */
	public static void addProductTechnicianDelagationandRolesMapping(DataObject dataObject, JSONObject delegationDetails, Long productId, Object productUserId, boolean isNewUser) throws Exception {
		// For a new user nothing stored is removed; for an existing user, unlisted delegations and
		// roles are dropped.
		syncDelegations(dataObject, delegationDetails, productUserId, true, !isNewUser);
	}

	private static void syncDelegations(DataObject dataObject, JSONObject delegationDetails, Object productUserId, boolean withRoles, boolean removeStale) throws Exception {
		// The same id under several delegation types merges into one entry, and its roles are
		// combined.
		java.util.HashMap<Long, java.util.HashSet<Long>> delegationVsRoles = new java.util.HashMap<>();
		for (String delegationType : delegationDetails.keySet()) {
			JSONArray entries = delegationDetails.getJSONArray(delegationType);
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				// getLong throws when an entry has no numeric "id".
				java.util.HashSet<Long> roleIds = delegationVsRoles.computeIfAbsent(entry.getLong("id"), key -> new java.util.HashSet<>());
				JSONArray delegatedRoles = entry.optJSONArray("delegatedRoles");
				if (withRoles && delegatedRoles != null) {
					for (int j = 0; j < delegatedRoles.length(); j++) {
						roleIds.add(Long.valueOf(delegatedRoles.get(j).toString()));
					}
				}
			}
		}
		Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianVsDelegations", "TECHNICIAN_ID"), productUserId, QueryConstants.EQUAL);
		java.util.List<Row> staleRows = new java.util.ArrayList<>();
		java.util.HashMap<Long, Row> existing = new java.util.HashMap<>();
		for (Iterator<?> rows = dataObject.getRows("ADSTechnicianVsDelegations", criteria); rows.hasNext();) {
			Row row = (Row) rows.next();
			Long delegationId = (Long) row.get("DELEGATION_ID");
			if (delegationVsRoles.containsKey(delegationId)) {
				existing.put(delegationId, row);
			} else if (removeStale) {
				staleRows.add(row);
			}
		}
		for (Row row : staleRows) {
			dataObject.deleteRow(row);
		}
		for (java.util.Map.Entry<Long, java.util.HashSet<Long>> entry : delegationVsRoles.entrySet()) {
			Row delegationRow = existing.get(entry.getKey());
			if (delegationRow == null) {
				// The new row's TECHNICIAN_VS_DELEGATION_ID is generated; the role rows below link
				// to it before saving.
				delegationRow = new Row("ADSTechnicianVsDelegations");
				delegationRow.set("TECHNICIAN_ID", productUserId);
				delegationRow.set("DELEGATION_ID", entry.getKey());
				dataObject.addRow(delegationRow);
			}
			if (!withRoles) {
				continue;
			}
			java.util.HashSet<Long> roleIds = new java.util.HashSet<>(entry.getValue());
			Criteria roleCriteria = new Criteria(Column.getColumn("ADSTechnicianDelegationsVsComponentRoles", "TECHNICIAN_VS_DELEGATION_ID"), delegationRow.get("TECHNICIAN_VS_DELEGATION_ID"), QueryConstants.EQUAL);
			java.util.List<Row> staleRoleRows = new java.util.ArrayList<>();
			for (Iterator<?> rows = dataObject.getRows("ADSTechnicianDelegationsVsComponentRoles", roleCriteria); rows.hasNext();) {
				Row row = (Row) rows.next();
				// Example: a stored delegation 7 with role 3, given roles [3,4], adds only 4. Role
				// 3 is not added twice, and other stored roles are dropped only when removeStale
				// is set.
				if (!roleIds.remove((Long) row.get("COMPONENT_ROLE_ID")) && removeStale) {
					staleRoleRows.add(row);
				}
			}
			for (Row row : staleRoleRows) {
				dataObject.deleteRow(row);
			}
			for (Long roleId : roleIds) {
				Row row = new Row("ADSTechnicianDelegationsVsComponentRoles");
				row.set("TECHNICIAN_VS_DELEGATION_ID", delegationRow.get("TECHNICIAN_VS_DELEGATION_ID"));
				row.set("COMPONENT_ROLE_ID", roleId);
				dataObject.addRow(row);
			}
		}
	}

	/**
	 * Sets the status (e.g. ACTIVE, DISABLED) of the technicians in this product: their account
	 * status (AaaUserStatus) and their mapping to this product (ADSTechnicianVsProducts).
	 * Disabled technicians lose their active sessions.
	 */
	public static void updateTechnicianStatus(String action, Long[] technicianIds) throws com.adventnet.persistence.DataAccessException {
		// AaaUserStatus changes for the account as a whole, but TECHNICIAN_STATUS changes only for
		// this product.
		com.adventnet.ds.query.UpdateQuery userStatusQuery = new com.adventnet.ds.query.UpdateQueryImpl("AaaUserStatus");
		userStatusQuery.setCriteria(new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), technicianIds, QueryConstants.IN));
		userStatusQuery.setUpdateColumn("STATUS", action);
		CommonUtil.getPersistence().update(userStatusQuery);

		com.adventnet.ds.query.UpdateQuery productQuery = new com.adventnet.ds.query.UpdateQueryImpl("ADSTechnicianVsProducts");
		productQuery.setCriteria(new Criteria(Column.getColumn("ADSTechnicianVsProducts", "USER_ID"), technicianIds, QueryConstants.IN)
				.and(new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL)));
		productQuery.setUpdateColumn("TECHNICIAN_STATUS", action);
		CommonUtil.getPersistence().update(productQuery);

		// Only DISABLED ends sessions; other actions leave sessions open.
		if ("DISABLED".equals(action)) {
			com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil.inValidateAllActiveSessions(technicianIds);
		}
	}
}
