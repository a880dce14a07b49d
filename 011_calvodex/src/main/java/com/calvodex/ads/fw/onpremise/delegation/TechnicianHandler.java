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
		Criteria criteria = new Criteria(Column.getColumn(ADSTECHNICIANDELEGATEDROLES.TABLE, ADSTECHNICIANDELEGATEDROLES.USER_ID), userId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get(ADSTECHNICIANDELEGATEDROLES.TABLE, criteria);
		for (Iterator<?> rows = dataObject.getRows(ADSTECHNICIANDELEGATEDROLES.TABLE); rows.hasNext();) {
			Row row = (Row) rows.next();
			JSONObject role = new JSONObject();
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
			if (roleId == null || roleIds.toList().contains(roleId)) {
				continue;
			}
			roleIds.put(roleId);
			Row roleRow = DBUtil.getRowFromTable("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));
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
			details.computeIfAbsent((Long) typeVsProductRow.get("PRODUCT_ID"), key -> new java.util.HashMap<>()).put((String) moduleRow.get("MODULE_NAME"), moduleDetails);
		}
		return details;
	}
}
