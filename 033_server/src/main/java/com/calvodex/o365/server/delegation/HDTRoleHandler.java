package com.calvodex.o365.server.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;

import java.util.logging.Level;
import java.util.logging.Logger;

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
}
