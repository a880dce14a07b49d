/*
 * Reads and writes roles and actions in the ADSRoles, ADSActions and ADSRoleVsActions tables
 * through the shared persistence layer, and returns rows as JSON. Writes copy every key of the
 * incoming JSON object into the column of the same name. The action reads all go through
 * getRoleActionDO. getRoleActionsList returns its rows as a flat array, and getRoleActionsTree
 * returns the same sorted rows grouped by action type. Every method except deleteRole logs
 * failures at INFO and returns false, null or an empty JSON value instead of throwing.
 */
package com.calvodex.ads.fw.delegation.role;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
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
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleHandler {

	/**
	 * Failures below are logged here with only the exception message, not the stack trace.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Inserts one ADSRoles row and returns true only when the persistence add returns without an
	 * exception. A key that names no column, or a failed add, gives false.
	 */
	public static boolean createRole(JSONObject roleDetails) {
		try { 
			DataObject dataObject = new WritableDataObject();
			Row adsRole = new Row(RoleConstants.ADS_ROLES);
			// Keys are copied as they are: {"ROLE_NAME":"Ops"} sets ROLE_NAME to "Ops". This loop
			// never sets columns that are absent from the JSON.
			for (Iterator columns = roleDetails.keys(); columns.hasNext();) {
				String column = columns.next().toString();
				adsRole.set(column, roleDetails.get(column));
			}
			dataObject.addRow(adsRole);
			CommonUtil.getPersistence().add(dataObject);
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception at RoleHandler.createRole :{0}", e.getMessage());
		}
		return false;

	}

	/**
	 * ROLE_ID must be in the JSON. The getLong failure and the not-found exception are both thrown
	 * inside this try, so both are caught below and return false, despite the throws clause.
	 */
	public static boolean modifyRole(JSONObject roleDetails) throws Exception { 
		try {
			Long roleId = roleDetails.getLong(RoleConstants.ROLE_ID);

			Criteria criteria = new Criteria(
					Column.getColumn(RoleConstants.ADS_ROLES, RoleConstants.ROLE_ID),
					roleId,
					QueryConstants.EQUAL);
			
			// The stored row is loaded first, so only keys present in the JSON change and the
			// other columns keep their stored values.
			DataObject dobj = CommonUtil.getPersistence().get(RoleConstants.ADS_ROLES, criteria);
			
			if (dobj.isEmpty()) {
				throw new Exception("ads.fw.delegation.role_not_found");
			}
			Row adsRole = dobj.getFirstRow(RoleConstants.ADS_ROLES);
			// ROLE_ID is among the keys too, so it is set again to the same value it was matched
			// on.
			for (Iterator columns = roleDetails.keys(); columns.hasNext();) {
				String column = columns.next().toString();
				adsRole.set(column, roleDetails.get(column));
			}
			dobj.updateRow(adsRole);
			CommonUtil.getPersistence().update(dobj);
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception at RoleHandler.modifyRole :{0}", e.getMessage());
		}
		return false;

	}

	/**
	 * Deletes by a ROLE_ID criteria and has no catch, so failures reach the caller as exceptions
	 * and any normal return is true.
	 */
	public static boolean deleteRole(Long roleId) throws Exception { 
		Criteria criteria = new Criteria(
				Column.getColumn(RoleConstants.ADS_ROLES, RoleConstants.ROLE_ID),
				roleId,
				QueryConstants.EQUAL);
		CommonUtil.getPersistence().delete(criteria);
		return true;
	}

	public static JSONObject getRole(Long roleId) {
		JSONObject role = new JSONObject();
		try {
			Criteria criteria = new Criteria(
					Column.getColumn(RoleConstants.ADS_ROLES, RoleConstants.ROLE_ID),
					roleId,
					QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get(RoleConstants.ADS_ROLES, criteria);
			// When no row matches or a read fails, control ends in the catch, and the caller gets
			// an empty or partly filled object rather than an error.
			Row adsRole = dobj.getFirstRow(RoleConstants.ADS_ROLES);
			List<String> columns = adsRole.getColumns();
			for (String col : columns) {
				role.put(col, adsRole.get(col));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception at RoleHandler.getRole :{0}", e.getMessage());
		}
		return role;
	}

	public static JSONArray getAllRoles() {
		JSONArray roles = new JSONArray();
		try {
			// A null criteria fetches every ADSRoles row.
			DataObject dobj = CommonUtil.getPersistence().get(RoleConstants.ADS_ROLES, (Criteria) null);
			Iterator iterator = dobj.getRows(RoleConstants.ADS_ROLES);
			// Columns come from the table metadata, so each object is keyed by defined columns.
			// org.json drops a key whose value is null, so null columns are absent.
			TableDefinition adsRoles = MetaDataUtil.getTableDefinitionByName(RoleConstants.ADS_ROLES);
			List<String> adsRoleColumns = adsRoles.getColumnNames();
			while (iterator.hasNext()) {
				Row role = (Row) iterator.next();
				JSONObject roleObject = new JSONObject();
				for (String col : adsRoleColumns) {
					roleObject.put(col, role.get(col));
				}
				roles.put(roleObject);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception at RoleHandler.getAllRoles :{0}", e.getMessage());
		}
		return roles;
	}

	/**
	 * Returns the ADSActions rows linked to the role through ADSRoleVsActions, sorted by
	 * PARENT_ACTION_ID and then PRIORITY, both ascending. The inner join on ACTION_ID excludes
	 * actions that have no link row. Returns null on failure.
	 */
	public static DataObject getRoleActionDO(Long roleId) {
		try {

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(RoleConstants.ADS_ACTIONS));
			selectQuery.addSelectColumn(Column.getColumn(RoleConstants.ADS_ACTIONS, "*"));

			Criteria criteria = new Criteria(
					Column.getColumn(RoleConstants.ADS_ROLE_VS_ACTIONS, RoleConstants.ROLE_ID),
					roleId,
					QueryConstants.EQUAL);

			Join join = new Join(RoleConstants.ADS_ACTIONS,
					RoleConstants.ADS_ROLE_VS_ACTIONS,
					new String[] { RoleConstants.ACTION_ID },
					new String[] { RoleConstants.ACTION_ID },
					Join.INNER_JOIN);

			// The list and tree forms both inherit this order, so children of the same parent stay
			// together and follow priority.
			SortColumn parentIdSort = new SortColumn(Column.getColumn(RoleConstants.ADS_ACTIONS, "PARENT_ACTION_ID"), true);
			SortColumn prioritySort = new SortColumn(Column.getColumn(RoleConstants.ADS_ACTIONS, "PRIORITY"), true);
			List sortColumns = new ArrayList();
			sortColumns.add(parentIdSort);
			sortColumns.add(prioritySort);

			selectQuery.setCriteria(criteria);
			selectQuery.addJoin(join);
			selectQuery.addSortColumns(sortColumns);

			return CommonUtil.getPersistence().get(selectQuery);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception at RoleHandler.getRoleActionDO :{0}", e.getMessage());
		}
		return null;

	}

	public static JSONArray getRoleActionsList(Long roleId) {
		JSONArray roleActions = new JSONArray();
		try {

			// A null DataObject from a failed query makes the next line throw, so the caller
			// receives an empty array.
			DataObject dobj = getRoleActionDO(roleId);
			Iterator iterator = dobj.getRows(RoleConstants.ADS_ACTIONS);
			TableDefinition adsActions = MetaDataUtil.getTableDefinitionByName(RoleConstants.ADS_ACTIONS);
			List<String> adsActionColumns = adsActions.getColumnNames();
			while (iterator.hasNext()) {
				Row roleAction = (Row) iterator.next();
				JSONObject roleActionObject = new JSONObject();
				for (String col : adsActionColumns) {
					roleActionObject.put(col, roleAction.get(col));
				}
				roleActions.put(roleActionObject);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception at RoleHandler.getRoleActionsList :{0}", e.getMessage());
		}
		return roleActions;

	}

	/**
	 * Builds a JSON object keyed by ACTION_TYPE_ID text, where each value is an array of action
	 * objects in query order.
	 */
	public static JSONObject getRoleActionsTree(Long roleId) {
		JSONObject roleActions = new JSONObject();
		try {

			DataObject dobj = getRoleActionDO(roleId);
			Iterator iterator = dobj.getRows(RoleConstants.ADS_ACTIONS);
			TableDefinition adsActions = MetaDataUtil.getTableDefinitionByName(RoleConstants.ADS_ACTIONS);
			List<String> adsActionColumns = adsActions.getColumnNames();
			while (iterator.hasNext()) {
				Row action = (Row) iterator.next();
				// The value must be a Long. A null or another type ends the loop in the catch, and
				// the groups built so far are returned.
				String actionTypeId = ((Long) action.get("ACTION_TYPE_ID")).toString();
				JSONArray actions;
				// Example: rows with types 1, 2, 1 give {"1":[first,third],"2":[second]}.
				if (roleActions.has(actionTypeId)) {
					actions = roleActions.getJSONArray(actionTypeId);
				} else {
					actions = new JSONArray();
				}
				JSONObject actionObject = new JSONObject();
				for (String col : adsActionColumns) {
					actionObject.put(col, action.get(col));
				}
				// Putting at index length() appends to the end of the array.
				actions.put(actions.length(), actionObject);
				// The put is what attaches a newly created array. For an existing array it stores
				// the same reference again.
				roleActions.put(actionTypeId, actions);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception at RoleHandler.getRoleActionsTree :{0}", e.getMessage());
		}
		return roleActions;

	}

	public static JSONArray getAllActions() {

		JSONArray actions = new JSONArray();
		try {
			// Fetches every action, regardless of role links.
			DataObject dobj = CommonUtil.getPersistence().get(RoleConstants.ADS_ACTIONS, (Criteria) null);
			Iterator iterator = dobj.getRows(RoleConstants.ADS_ACTIONS);
			TableDefinition adsActions = MetaDataUtil.getTableDefinitionByName(RoleConstants.ADS_ACTIONS);
			List<String> adsActionColumns = adsActions.getColumnNames();
			while (iterator.hasNext()) {
				Row action = (Row) iterator.next();
				JSONObject actionObject = new JSONObject();
				for (String col : adsActionColumns) {
					actionObject.put(col, action.get(col));
				}
				actions.put(actionObject);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception at RoleHandler.getAllActions :{0}", e.getMessage());
		}
		return actions;

	}

}
