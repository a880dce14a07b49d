/*
 * Default ADSAuthTokenInterface: scopes are not role-restricted, all tokens may be shown, and
 * admin access goes to the Admin and Administrator role names. Account and role data come from the
 * logged-in credential through AuthUtil, or from persistence queries on AaaAuthorizedRole and
 * AaaAccount matched on ACCOUNT_ID. Query failures are logged at INFO rather than thrown.
 */
package com.calvodex.ads.fw.authorization.authtoken;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSAuthTokenInterfaceImpl implements ADSAuthTokenInterface{

	private static Logger logger = Logger.getLogger("ADSLogger");

	@Override
	public boolean isScopesRestricted(){
		// When this implementation is in use, false makes ADSAuthTokenAuthorization skip the role
		// check, so any scope mapped to an API grants it.
		return false;
	}

	@Override
	public Set<Long> getScopeIDs(){
		// With no logged-in user an empty role list is passed, so the scope lookup runs on no
		// roles.
		List<String> roles = (AuthUtil.getUserCredential() != null) ? AuthUtil.getUserCredential().getRoles() : new ArrayList<>();
		return ADSAuthScopeHandler.getScopes(roles);
	}

	@Override
	public boolean canShowAllToken(){
		return true;
	}

	@Override
	public Long getAccountID(){
		return (AuthUtil.getUserCredential() != null) ? AuthUtil.getUserCredential().getAccountId() : -1L;
	}

	@Override
	public Set<Long> getRoles(Long accountId){
		Set<Long> roles = new HashSet<>();
		String tableName = "AaaAuthorizedRole";
		try {
			Criteria criteria = new Criteria(Column.getColumn("AaaAuthorizedRole","ACCOUNT_ID"), accountId, 0);
			DataObject table = CommonUtil.getPersistence().get("AaaAuthorizedRole", criteria);
			if(!table.isEmpty()){
				Iterator itr = table.getRows("AaaAuthorizedRole");
				while(itr.hasNext()){
					Row row = (Row) itr.next();
					// Each matching row contributes the Long at column index 2. A query failure is
					// logged and the roles gathered so far are returned, so callers see an empty
					// or partial set instead of an exception.
					roles.add((Long) row.get(2));
				}
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, " ", ex);
		}
		return roles;
	}

	@Override
	public boolean isAccountExists(Long accountId){
		try {
			String tableName = "AaaAccount";
			Criteria criteria = new Criteria(Column.getColumn("AaaAccount","ACCOUNT_ID"), accountId, 0);
			DataObject table = CommonUtil.getPersistence().get("AaaAccount", criteria);
			// True when at least one AaaAccount row has this id; any query failure reports the
			// account as missing.
			return !table.isEmpty();
		} catch (Exception ex) {
			logger.log(Level.INFO, " ", ex);
			return false;
		}
	}

	@Override
	public Set<String> getAccessAllowedRoles(){
		// A new set is built on each call, so changing a returned set affects no later caller.
		Set<String> roles = new HashSet<>();
		roles.add("Admin");
		roles.add("Administrator");
		return roles;
	}
}
