/*
 * Default ADSAuthTokenInterface: scopes are always restricted and come from the current user's
 * roles, and every token may be shown. Account roles and existence are read from the
 * AaaAuthorizedRole and AaaAccount tables, and the role names Admin and Administrator may manage
 * tokens.
 */
package com.calvodex.ads.fw.authorization.authtoken;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class ADSAuthTokenInterfaceImpl implements ADSAuthTokenInterface 
{
	private static java.util.logging.Logger logger = java.util.logging.Logger
	        .getLogger("ADSLogger");

	@Override
	public boolean isScopesRestricted() {
		return true;
	}
	@Override
	public Set<Long> getScopeIDs() {
		// With no credential an empty role list is passed, so scopes are computed from no roles.
		List roles = AuthUtil.getUserCredential()!=null?AuthUtil.getUserCredential().getRoles():new ArrayList<>();
		return ADSAuthScopeHandler.getScopes(roles);
	}
	@Override
	public boolean canShowAllToken() {
		return true;
	}
	@Override
	public Long getAccountID() {
		// Returns -1 rather than null when no user is logged in.
		return AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getAccountId()
		        : -1;
	}
	@Override
	public Set<Long> getRoles(Long accountID) {
		Set<Long> roles = new HashSet<>();
		String tableName = "AaaAuthorizedRole";
		try {
			// Each matching row adds the Long at column index 2; a query error is logged and the
			// roles collected so far are returned, possibly none.
			Criteria criteria = new Criteria(Column.getColumn("AaaAuthorizedRole","ACCOUNT_ID"), accountID, QueryConstants.EQUAL);
			DataObject table = CommonUtil.getPersistence().get("AaaAuthorizedRole", criteria);

			if (!table.isEmpty()) {
				Iterator itr = table.getRows("AaaAuthorizedRole");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					roles.add((Long) row.get(2));
				}
			}
		} 
		catch (Exception ex) {
			logger.log(Level.INFO, " ", ex);
		}
		return roles;
	}
	@Override
	public boolean isAccountExists(Long accountID) {
		try {
			String tableName = "AaaAccount";
			Criteria criteria = 	    new Criteria(Column.getColumn("AaaAccount","ACCOUNT_ID"), accountID, QueryConstants.EQUAL);
			DataObject table = CommonUtil.getPersistence().get("AaaAccount", criteria);
			// True when at least one AaaAccount row has this ACCOUNT_ID; a query error yields
			// false.
			return !table.isEmpty();
		} catch (Exception ex) {
			logger.log(Level.INFO, " ", ex);
		}
		return false;
	}
	
	@Override
	public Set<String> getAccessAllowedRoles() {
		Set<String> roles = new HashSet<>();
		// checkIsUserAllowedToAccess matches these exact, case-sensitive names against the
		// credential's role names.
		roles.add("Admin");
		roles.add("Administrator");
		return roles;
	}
	@Override
	public Credential constructCredential(String userName, String serviceName, String domainName) {
		// The domain is mapped through ADSAuthenticatorUtil before the credential is built.
		domainName = ADSAuthenticatorUtil.getAAAMappingDomainName(domainName);
		return AuthDBUtil.constructCredential(userName, serviceName, domainName);
	}
	
	

}
