/*
 * On-premise role rules. Every role may be copied, edited or deleted, and both select queries pass
 * through unchanged. The delegated roles of a user come from the technician handler. The
 * technicians holding a role are found by joining the delegation table through AaaUser to AaaLogin
 * and collecting the login names.
 */
package com.calvodex.ads.fw.onpremise.user;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.user.RoleAdapter;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONArray;

public class OnPremRoleAdapterImpl implements RoleAdapter {

    @Override
    public JSONArray getDelegatedRoles(long userId) throws Exception {
        // The lookup is delegated to the technician handler obtained from the shared object
        // builder.
        return ADSObjectBuilder.getInstance().getTechnicianHandlerImpl().getDelegatedRoles(userId);
    }

    @Override
    public SelectQuery finalizeActionSelectQuery(SelectQuery selectQuery) {
        // The action query is returned as given, so on-premise adds no extra criteria.
        return selectQuery;
    }

    @Override
    public boolean canCopyThisRole(Long roleId) {
        return true;
    }

    @Override
    public boolean canDeleteThisRole(Long roleId) {
        return true;
    }

    @Override
    public boolean canEditThisRole(Long roleId) {
        return true;
    }

    @Override
    public JSONArray getAssociatedTechs(Long roleId) throws DataAccessException {
        JSONArray associatedTechs = new JSONArray();
        // The delegation rows are inner-joined to AaaUser and AaaLogin on USER_ID. A delegation
        // whose user has no user or login row is dropped from the result.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTechnicianDelegatedRoles"));
        selectQuery.addJoin(new Join("ADSTechnicianDelegatedRoles", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        // This keeps only the delegations of the requested role. A role with no technicians gives
        // an empty array, not null.
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));
        DataObject dataObject1 = CommonUtil.getPersistence().get(selectQuery);

        // Only the login NAME of each fetched AaaLogin row goes into the result.
        Iterator<?> users = dataObject1.getRows("AaaLogin");
        while (users.hasNext()) {
            Row user = (Row) users.next();
            associatedTechs.put(user.get("NAME"));
        }
        return associatedTechs;
    }

    @Override
    public SelectQuery finalizeUserDelegationSelectQuery(SelectQuery selectQuery) {
        // The delegation query is returned unchanged, just as the action query is.
        return selectQuery;
    }
}
