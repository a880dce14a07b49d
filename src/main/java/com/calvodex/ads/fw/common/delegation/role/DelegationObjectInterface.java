package com.calvodex.ads.fw.common.delegation.role;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;

/**
 * Supplies how a user is linked to roles; UserDelegationObject starts from AaaUser and adds its
 * own joins from the roles table onward, so an implementation must end its joins at ADSRoles.
 */
public interface DelegationObjectInterface {

    /**
     * Adds the joins that link the user to its roles to the given SelectQuery
     * @param selectQuery
     * @param userId
     * @throws DataAccessException
     */
    public void modifySelectQuery(SelectQuery selectQuery,Long userId)throws DataAccessException;

    /**
     * Returns the Criteria for the resource delegation query
     * @param userId
     * @return
     * @throws DataAccessException
     */
    public Criteria getCriteria(Long userId)throws DataAccessException;
}
