/*
 * Reads and writes role records in the ADSRoles table, and the actions linked to roles through
 * ADSRoleVsActions, turning persistence rows into org.json objects and arrays. Writes copy JSON
 * keys straight onto row columns. Role-action reads all go through getRoleActionDO, which builds
 * one joined, sorted query. The list and tree overloads only combine criteria before delegating to
 * it. Most methods catch every exception, log its message at INFO and return false, null or
 * whatever JSON was built before the failure; deleteRole is the exception and lets errors reach
 * the caller.
 */
package com.calvodex.ads.fw.delegation.role;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
     * Shared by every method; failures are logged here at INFO level rather than rethrown.
     */
    private static Logger logger =  Logger.getLogger("ADSLogger");

    /**
     * Each key of roleDetails must name an ADSRoles column, since it is set on the new row
     * unchanged. Any failure, such as an unknown column or a persistence error, is logged and
     * reported as false.
     */
    public static boolean createRole(JSONObject roleDetails) {
        try {
            DataObject dataObject = new WritableDataObject();
            Row adsRole = new Row("ADSRoles");
            Iterator columns = roleDetails.keys();
            while (columns.hasNext()) {
                String column = columns.next().toString();
                adsRole.set(column, roleDetails.get(column));
            }
            dataObject.addRow(adsRole);
            CommonUtil.getPersistence().add(dataObject);
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception at RoleHandler.createRole :{0}", e.getMessage());
            return false;
        }
    }

    /**
     * ROLE_ID is required: getLong throws when it is missing, and that exception lands in the
     * catch below. The role-not-found exception is caught by the same handler, so callers see
     * false in both cases rather than an exception.
     */
    public static boolean modifyRole(JSONObject roleDetails) throws Exception {
        try {
            Long roleId = roleDetails.getLong("ROLE_ID");
            Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, 0);
            DataObject dobj = CommonUtil.getPersistence().get("ADSRoles", criteria);
            if (dobj.isEmpty()) {
                throw new Exception("ads.fw.delegation.role_not_found");
            }
            Row adsRole = dobj.getFirstRow("ADSRoles");
            // Every key, ROLE_ID included, is written back onto the fetched row, so only the
            // columns present in roleDetails change.
            Iterator columns = roleDetails.keys();

            while (columns.hasNext()) {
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
     * Errors from the delete propagate to the caller. When none occurs the result is true even if
     * no row matched.
     */
    public static boolean deleteRole(Long roleId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, 0);
        CommonUtil.getPersistence().delete(criteria);
        return true;
    }

    /**
     * Returns an empty object when the lookup or the column copy throws; a failure partway through
     * the copy leaves the columns added so far.
     */
    public static JSONObject getRole(Long roleId) {
        JSONObject role = new JSONObject();

        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, 0);
            DataObject dobj = CommonUtil.getPersistence().get("ADSRoles", criteria);
            Row adsRole = dobj.getFirstRow("ADSRoles");
            // Keys come from the row's own column list, whereas getAllRoles takes them from the
            // table definition.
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
            // A null criteria fetches every role row.
            DataObject dobj = CommonUtil.getPersistence().get("ADSRoles", (Criteria) null);
            Iterator iterator = dobj.getRows("ADSRoles");

            // Column names come from the table metadata, so each role object carries every defined
            // column, each set to whatever the row holds for it.
            TableDefinition adsRoles = MetaDataUtil.getTableDefinitionByName("ADSRoles");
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
     * Returns null on failure, and getRoleActionsList and getRoleActionsTree rely on that null
     * raising an exception inside their own try blocks. The criteria may refer to ADSRoleVsActions
     * columns because that table is joined in.
     */
    public static DataObject getRoleActionDO(Criteria criteria) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSActions"));
            selectQuery.addSelectColumn(Column.getColumn("ADSActions", "*"));

            // Joins the role-action mapping to actions on ACTION_ID, so that filtering by
            // ADSRoleVsActions.ROLE_ID selects the actions granted to a role.
            Join join = new Join("ADSActions", "ADSRoleVsActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 2);
            SortColumn parentIdSort = new SortColumn(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), true);
            SortColumn prioritySort = new SortColumn(Column.getColumn("ADSActions", "PRIORITY"), true);

            // Rows are ordered by PARENT_ACTION_ID first and then by PRIORITY, so actions that
            // share a parent are grouped together and ranked.
            List sortColumns = new ArrayList<>();
            sortColumns.add(parentIdSort);
            sortColumns.add(prioritySort);

            selectQuery.setCriteria(criteria);
            selectQuery.addJoin(join);
            selectQuery.addSortColumns(sortColumns);

            return CommonUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception at RoleHandler.getRoleActionDO :{0}", e.getMessage());
            return null;
        }
    }

    /**
     * Keeps the query's sort order. A null DataObject or a metadata error gives an empty array, or
     * a partial one if the failure comes mid-iteration.
     */
    public static JSONArray getRoleActionsList(Criteria criteria) {
        JSONArray roleActions = new JSONArray();

        try {
            DataObject dobj = getRoleActionDO(criteria);
            Iterator iterator = dobj.getRows("ADSActions");

            TableDefinition adsActions = MetaDataUtil.getTableDefinitionByName("ADSActions");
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
     * All three conditions are ANDed, narrowing a role's actions to one parent and one action
     * type.
     */
    public static JSONArray getRoleActionsList(Long roleId, Long parentActionId, Long actionTypeId) {
        Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), parentActionId, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("ADSActions", "ACTION_TYPE_ID"), actionTypeId, 0));
        return getRoleActionsList(criteria);
    }

    /**
     * Same as the three-argument form without the action-type filter.
     */
    public static JSONArray getRoleActionsList(Long roleId, Long parentActionId) {
        Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), parentActionId, 0));
        return getRoleActionsList(criteria);
    }

    /**
     * Returns every action joined to the role, at any parent level.
     */
    public static JSONArray getRoleActionsList(Long roleId) {
        Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, 0);
        return getRoleActionsList(criteria);
    }

    /**
     * Groups the sorted actions by ACTION_TYPE_ID. For example, rows a (type 3), b (type 5) and c
     * (type 3) give {"3":[a,c],"5":[b]}, and each array keeps the query order.
     */
    public static JSONObject getRoleActionsTree(Criteria criteria) {
        JSONObject roleActions = new JSONObject();
        try {
            DataObject dobj = getRoleActionDO(criteria);
            Iterator iterator = dobj.getRows("ADSActions");

            TableDefinition adsActions = MetaDataUtil.getTableDefinitionByName("ADSActions");
            List<String> adsActionColumns = adsActions.getColumnNames();

            while (iterator.hasNext()) {
                Row action = (Row) iterator.next();
                // Rows without an action type have no group key, so they are left out of the
                // result.
                if (action.get("ACTION_TYPE_ID") == null) {
                    continue;
                }
                // JSON object keys are strings, so the Long type id is converted.
                String actionTypeId = ((Long) action.get("ACTION_TYPE_ID")).toString();
                JSONArray actions;
                if (roleActions.has(actionTypeId)) {
                    actions = roleActions.getJSONArray(actionTypeId);
                } else {
                    actions = new JSONArray();
                }
                JSONObject actionObject = new JSONObject();

                for (String col : adsActionColumns) {
                    actionObject.put(col, action.get(col));
                }

                // Appends at the current length. The array is then put back under the key, which
                // stores it the first time the type is seen and is harmless after that.
                actions.put(actions.length(), actionObject);
                roleActions.put(actionTypeId, actions);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception at RoleHandler.getRoleActionsTree :{0}", e.getMessage());
        }

        return roleActions;
    }

    /**
     * Limits the tree to one parent action of the role.
     */
    public static JSONObject getRoleActionsTree(Long roleId, Long parentActionId) {
        Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), parentActionId, 0));
        return getRoleActionsTree(criteria);
    }

    /**
     * Builds the tree over every action the role has, with no parent filter.
     */
    public static JSONObject getRoleActionsTree(Long roleId) {
        Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, 0);
        return getRoleActionsTree(criteria);
    }

    /**
     * Reads ADSActions directly, with no join or sort, so it lists every action whether or not any
     * role holds it.
     */
    public static JSONArray getAllActions() {
        JSONArray actions = new JSONArray();

        try {
            DataObject dobj = CommonUtil.getPersistence().get("ADSActions", (Criteria) null);
            Iterator iterator = dobj.getRows("ADSActions");

            TableDefinition adsActions = MetaDataUtil.getTableDefinitionByName("ADSActions");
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
