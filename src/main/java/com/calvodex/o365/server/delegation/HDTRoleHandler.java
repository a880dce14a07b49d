package com.calvodex.o365.server.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The help desk roles (ADSRoles) and the actions they delegate (ADSRoleVsActions, ADSActions) to
 * the technicians they are given to (O365DelegatedVTenants).
 */
public class HDTRoleHandler {

	private static final Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Whether one of the user's roles delegates the action with this name. A user with no such
	 * role, or an error while reading, counts as not delegated.
	 */
	public static boolean isActionDelegatedForUser(Long userId, String actionName) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(HDTAuthObject.USER_ROLE_VTS_MAP));
			// Inner joins from the user's roles to their actions and action names, so roles with
			// no actions give no rows.
			query.addJoin(new Join(HDTAuthObject.USER_ROLE_VTS_MAP, HDTAuthObject.ROLE_ACTION_MAP, new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join(HDTAuthObject.ROLE_ACTION_MAP, HDTAuthObject.ADS_ACTIONS, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn(HDTAuthObject.USER_ROLE_VTS_MAP, "USER_ID"), userId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(HDTAuthObject.ADS_ACTIONS, "ACTION_NAME"), actionName, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			// Any matching row is enough.
			return !DataAccess.get(query).isEmpty();
		} catch (Exception e) {
			logger.log(Level.INFO, "HDTRoleHandler - unable to read the actions of user " + userId, e);
			return false;
		}
	}

	/**
	 * The actions of the DataObject under the given parent action (null for the top level), each
	 * with its non-null columns, its type name (ACTION_TYPE, from the ADSActionTypes rows of the
	 * same DataObject) and, below toDepth (-1 for no limit), its children under SUB_MENU. DEPTH is
	 * 0 for a leaf and one more than its first child's otherwise.
	 */
	public static JSONArray getActionsHierarchy(DataObject dObj, String actionTable, Long parentActionId, int currentDepth, int toDepth) throws JSONException, DataAccessException {
		JSONArray actions = new JSONArray();
		Iterator<Row> rows = dObj.getRows(actionTable, new Criteria(Column.getColumn(actionTable, "PARENT_ACTION_ID"), parentActionId, QueryConstants.EQUAL));
		while (rows.hasNext()) {
			Row row = rows.next();
			JSONObject action = new JSONObject();
			List<String> columns = row.getColumns();
			for (String column : columns) {
				if (row.get(column) != null) {
					action.put(column, row.get(column));
				}
			}
			if (row.get("ACTION_TYPE_ID") != null) {
				Row type = dObj.getRow("ADSActionTypes", new Criteria(Column.getColumn("ADSActionTypes", "TYPE_ID"), row.get("ACTION_TYPE_ID"), QueryConstants.EQUAL));
				if (type != null) {
					action.put("ACTION_TYPE", type.get("TYPE_NAME"));
				}
			}
			// Recursion stops once currentDepth reaches toDepth: from 0 with toDepth 1, children
			// are read but not grandchildren. With -1, PARENT_ACTION_ID links must not form a
			// cycle.
			JSONArray subActions = (toDepth == -1 || currentDepth < toDepth) ? getActionsHierarchy(dObj, actionTable, (Long) row.get("ACTION_ID"), currentDepth + 1, toDepth) : null;
			if (subActions != null && subActions.length() > 0) {
				action.put("SUB_MENU", subActions);
				// DEPTH follows the first child only: if the first child is a leaf and the second
				// has children, DEPTH is still 1.
				action.put("DEPTH", subActions.getJSONObject(0).optInt("DEPTH") + 1);
			} else {
				action.put("DEPTH", 0);
			}
			actions.put(action);
		}
		return actions;
	}

	/**
	 * Gives the role the main tabs (O365RoleVsTab) its actions open: each of its actions of type
	 * TAB names its tab by the last part of its UVH pattern (ADSActions:ACTION_ID:TAB_NAME).
	 * The role's earlier tabs are replaced.
	 */
	public static void updateRoleVsTabs(long roleId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(HDTAuthObject.ROLE_ACTION_MAP));
		query.addJoin(new Join(HDTAuthObject.ROLE_ACTION_MAP, HDTAuthObject.ADS_ACTIONS, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join(HDTAuthObject.ADS_ACTIONS, "ADSActionTypes", new String[]{"ACTION_TYPE_ID"}, new String[]{"TYPE_ID"}, Join.INNER_JOIN));
		// Links the action to its UVHValues rows, whose GENVALUES holds the ACTION_ID.
		query.addJoin(new Join(HDTAuthObject.ADS_ACTIONS, "UVHValues", new String[]{"ACTION_ID"}, new String[]{"GENVALUES"}, Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn(HDTAuthObject.ROLE_ACTION_MAP, "ROLE_ID"), roleId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"), "TAB", QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), HDTAuthObject.ADS_ACTIONS, QueryConstants.EQUAL, false));
		criteria = criteria.and(new Criteria(Column.getColumn("UVHValues", "COLUMN_NAME"), "ACTION_ID", QueryConstants.EQUAL, false));
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn("UVHValues", "*"));
		Iterator<?> uvhRows = CommonUtil.getPersistenceLite().get(query).getRows("UVHValues");
		HashSet<String> tabNames = new HashSet<>();
		while (uvhRows.hasNext()) {
			String pattern = (String) ((Row) uvhRows.next()).get("PATTERN");
			if (pattern != null) {
				// "ADSActions:ACTION_ID:Reports" gives "Reports"; a pattern with no colon is used
				// whole. The set drops duplicates.
				tabNames.add(pattern.substring(pattern.lastIndexOf(':') + 1));
			}
		}

		// Old tabs are deleted even when no tab names were found, so the role is left with none.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("O365RoleVsTab", "ROLE_ID"), roleId, QueryConstants.EQUAL));
		if (tabNames.isEmpty()) {
			return;
		}
		DataObject dataObject = new WritableDataObject();
		// Names with no O365Tabs row are skipped.
		Iterator<?> tabs = CommonUtil.getPersistenceLite().get("O365Tabs", new Criteria(Column.getColumn("O365Tabs", "TAB_NAME"), tabNames.toArray(), QueryConstants.IN)).getRows("O365Tabs");
		while (tabs.hasNext()) {
			Row row = new Row("O365RoleVsTab");
			row.set("ROLE_ID", roleId);
			row.set("TAB_ID", ((Row) tabs.next()).get("TAB_ID"));
			dataObject.addRow(row);
		}
		CommonUtil.getPersistence().add(dataObject);
	}

	/**
	 * The roles held by technicians whose login is in another domain, is not an inbuilt
	 * technician and has the PRODUCT_USER authorization role (the roles RoleHandler.getRoles
	 * hides). Empty when the read fails.
	 */
	public static List<Long> getExcludedRoleIds() {
		List<Long> roleIds = new ArrayList<>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSRoles"));
			query.addJoin(new Join("ADSRoles", "O365DelegatedVTenants", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("O365DelegatedVTenants", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("AaaUser", "AaaLogin", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
			// Inbuilt technicians are excluded by login name, and so is the O365 authentication
			// domain.
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), com.calvodex.o365.server.admin.ProductHandler.getProductDefaults().getInbuiltTechnicians().toArray(), QueryConstants.NOT_IN);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), com.calvodex.o365.server.authentication.AuthConstants.O365_AUTHENTICATION, QueryConstants.NOT_EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", QueryConstants.EQUAL));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("ADSRoles", "ROLE_ID"));
			Iterator<Row> rows = CommonUtil.getPersistence().get(query).getRows("ADSRoles");
			while (rows.hasNext()) {
				Long roleId = (Long) rows.next().get("ROLE_ID");
				// A role held by several technicians comes back once per holder; it is kept once,
				// in read order. Roles read before a failure are still returned.
				if (!roleIds.contains(roleId)) {
					roleIds.add(roleId);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "HDTRoleHandler - unable to read the excluded roles", e);
		}
		return roleIds;
	}

	/**
	 * Deletes the role (ADSRoles) with its actions and tabs; the technicians who held it get their
	 * rights read again.
	 */
	public static void deleteRole(Long roleId) throws Exception {
		// Holders are read before deleting, so their rights can be rebuilt afterwards. Action and
		// tab links are deleted before the ADSRoles row.
		ArrayList<Long> userIds = RoleHandler.getAssociatedUserIds(roleId);
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(HDTAuthObject.ROLE_ACTION_MAP, "ROLE_ID"), roleId, QueryConstants.EQUAL));
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("O365RoleVsTab", "ROLE_ID"), roleId, QueryConstants.EQUAL));
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));
		logger.log(Level.INFO, "HDTRoleHandler - role " + roleId + " deleted");
		for (Long userId : userIds) {
			// Rebuilt after all deletes, so the new rights no longer include this role.
			HDTAuthObject.reinitHDTAuthObject(userId);
		}
	}

	/**
	 * The roles for usage tracking: per role (ADSRoles) its ROLE_NAME, NO_OF_ACTIONS (its
	 * ADSRoleVsActions rows), NO_OF_TECHNICIANS (users it is assigned to) and the extended
	 * details tracked under its name in roleDetailsExtended.
	 */
	public static JSONArray metrackRoleDetails(JSONObject roleDetailsExtended) throws Exception {
		JSONArray roles = new JSONArray();
		List<String> tables = new ArrayList<>();
		tables.add(HDTAuthObject.ADS_ROLES);
		tables.add(HDTAuthObject.ROLE_ACTION_MAP);
		List<String> optionalTables = new ArrayList<>();
		optionalTables.add(HDTAuthObject.ROLE_ACTION_MAP);
		// ROLE_ACTION_MAP is optional so roles with no actions are still returned.
		DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optionalTables, (Criteria) null);
		for (Iterator<?> rows = dObj.getRows(HDTAuthObject.ADS_ROLES); rows.hasNext();) {
			Row roleRow = (Row) rows.next();
			Long roleId = (Long) roleRow.get("ROLE_ID");
			String roleName = (String) roleRow.get("ROLE_NAME");
			JSONObject role = new JSONObject();
			role.put("ROLE_NAME", roleName);
			int actions = 0;
			// Counts the role's action rows; the loop body only increments.
			for (Iterator<?> actionRows = dObj.getRows(HDTAuthObject.ROLE_ACTION_MAP, new Criteria(Column.getColumn(HDTAuthObject.ROLE_ACTION_MAP, "ROLE_ID"), roleId, QueryConstants.EQUAL)); actionRows.hasNext(); actionRows.next()) {
				actions++;
			}
			role.put("NO_OF_ACTIONS", actions);
			role.put("NO_OF_TECHNICIANS", RoleHandler.getAssociatedUserIds(roleId).size());
			JSONObject extended = roleDetailsExtended != null && roleName != null ? roleDetailsExtended.optJSONObject(roleName) : null;
			if (extended != null) {
				for (String key : extended.keySet()) {
					// Extended keys are put last and can replace ROLE_NAME or the counts.
					role.put(key, extended.get(key));
				}
			}
			roles.put(role);
		}
		return roles;
	}
}
