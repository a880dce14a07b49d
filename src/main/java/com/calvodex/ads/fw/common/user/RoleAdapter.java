/*
 * Defines the contract a role implementation supplies: JSON lists of delegated roles and
 * associated technicians, per-role copy, delete and edit checks, and two hooks that adjust select
 * queries.
 */
package com.calvodex.ads.fw.common.user;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;

import org.json.JSONArray;

/**
 * Implementations are resolved through ObjectFactory under ROLE_IMPL_CLASS.
 */
public interface RoleAdapter {
	
	public JSONArray getDelegatedRoles(long userId) throws Exception;

	/**
	 * Receives a select query and returns a query for the caller to use in its place.
	 */
	public SelectQuery finalizeActionSelectQuery(SelectQuery selectQuery);

	public boolean canCopyThisRole(Long roleId);

	public boolean canDeleteThisRole(Long roleId);

	public boolean canEditThisRole(Long roleId);

	public JSONArray getAssociatedTechs(Long roleId) throws DataAccessException;

	public SelectQuery finalizeUserDelegationSelectQuery(SelectQuery selectQuery);

}
