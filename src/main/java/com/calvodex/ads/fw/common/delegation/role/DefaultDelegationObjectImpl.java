package com.calvodex.ads.fw.common.delegation.role;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;

public class DefaultDelegationObjectImpl implements DelegationObjectInterface {
    /**
     * Joins the user to the roles delegated directly to the technician.
     * @param selectQuery
     * @param userId
     */
    @Override
    public void modifySelectQuery(SelectQuery selectQuery,Long userId) {
        // Both joins use type 2 (inner), so a user with no directly delegated role yields no role
        // rows at all.
        selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
        // Ends the join chain at the roles table so later joins can continue from ADSRoles.
        selectQuery.addJoin(new Join("ADSTechnicianDelegatedRoles", RoleConstants.ADS_ROLES, new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
    }

    /**
     * Restricts the delegated roles to the given user.
     * @param userId
     * @return
     */
    @Override
    public Criteria getCriteria(Long userId) {
        // Operator 0 is the equality comparison, matching the delegated-role rows to this one
        // user.
        return new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, 0);
    }
}
