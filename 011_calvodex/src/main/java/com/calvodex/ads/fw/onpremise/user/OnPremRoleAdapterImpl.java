/*
 * Answers the role adapter interface for on-premise deployments. Every copy, edit and delete check
 * returns true whatever the role id. Both query-finalizing hooks return the query they are given,
 * unchanged. Delegated roles come from the technician handler supplied by the object builder.
 * Associated technicians are read directly by adding the login table to the shared technician-role
 * query and collecting login names.
 */
package com.calvodex.ads.fw.onpremise.user;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.delegation.role.RoleHandler;
import com.calvodex.ads.fw.common.user.RoleAdapter;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONArray;

/**
 * {@link RoleAdapter} implementation for On-Premise.
 * Every role can be copied, edited and deleted.
 */
public class OnPremRoleAdapterImpl implements RoleAdapter {

    @Override
    public JSONArray getDelegatedRoles(long userId) throws Exception
    {
        // The user id is passed straight to the technician handler, and its array is returned as
        // is, with no filtering here.
        return ADSObjectBuilder.getInstance().getTechnicianHandlerImpl().getDelegatedRoles(userId);
    }

    @Override
    public SelectQuery finalizeActionSelectQuery(SelectQuery selectQuery)
    {
        // The same instance comes back with no criteria or columns added, so the action query runs
        // exactly as the caller built it.
        return selectQuery;
    }

    @Override
    public boolean canCopyThisRole(Long roleId)
    {
        return true;
    }

    @Override
    public boolean canDeleteThisRole(Long roleId)
    {
        return true;
    }

    @Override
    public boolean canEditThisRole(Long roleId)
    {
        return true;
    }

    @Override
    public JSONArray getAssociatedTechs(Long roleId) throws DataAccessException {
        JSONArray associatedTechs = new JSONArray();

        /** technician role query joined with AaaLogin (join type 2) */
        SelectQuery selectQuery = RoleHandler.buildTechnicianRoleSelectQuery();
        // Joining AaaUser to AaaLogin on USER_ID brings each technician's login row, which carries
        // NAME, into the same fetch.
        selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 2));

        /** Role vs OU Criteria Specifics */
        selectQuery.setCriteria(RoleHandler.getDelegatedOrGroupRoleCriteria(roleId, 0));
        // Selecting every AaaLogin column means the fetched DataObject holds the login rows that
        // the loop below reads by table name.
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));

        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

        /** Retrieving Associated Technicians Rows */
        Iterator<?> users = dataObject.getRows("AaaLogin");
        while(users.hasNext())
        {
            Row user = (Row) users.next();
            // Each login row adds one name, so the result keeps duplicates if the query returns
            // them, and it is an empty array when no rows match.
            associatedTechs.put(user.get("NAME"));
        }
        return associatedTechs;
    }

    @Override
    public SelectQuery finalizeUserDelegationSelectQuery(SelectQuery selectQuery) {
        return selectQuery;
    }
}
