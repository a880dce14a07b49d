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
			query.addJoin(new Join(HDTAuthObject.USER_ROLE_VTS_MAP, HDTAuthObject.ROLE_ACTION_MAP, new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join(HDTAuthObject.ROLE_ACTION_MAP, HDTAuthObject.ADS_ACTIONS, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn(HDTAuthObject.USER_ROLE_VTS_MAP, "USER_ID"), userId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(HDTAuthObject.ADS_ACTIONS, "ACTION_NAME"), actionName, QueryConstants.EQUAL));
			query.setCriteria(criteria);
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
			JSONArray subActions = (toDepth == -1 || currentDepth < toDepth) ? getActionsHierarchy(dObj, actionTable, (Long) row.get("ACTION_ID"), currentDepth + 1, toDepth) : null;
			if (subActions != null && subActions.length() > 0) {
				action.put("SUB_MENU", subActions);
				action.put("DEPTH", subActions.getJSONObject(0).optInt("DEPTH") + 1);
			} else {
				action.put("DEPTH", 0);
			}
			actions.put(action);
		}
		return actions;
	}
}
