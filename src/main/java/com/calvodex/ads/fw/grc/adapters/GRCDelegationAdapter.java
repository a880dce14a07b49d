/*
 * Declares authorization checks over entitlements. Boolean queries sit beside void checks that,
 * with no throws clause, can signal refusal only through unchecked exceptions.
 */
package com.calvodex.ads.fw.grc.adapters;

import com.adventnet.ds.query.Criteria;

import java.util.List;

public interface GRCDelegationAdapter {
	
	public boolean isUserAuthorized(String entitlementId, String actionName);
	
	public Criteria getAllEntitlementsFilterCriteria();
	
	public void checkUserAuthorizationForEntitlement(Long entitlementId, String actionName);
	
	public void checkUserAuthorizationForEntitlements(List<Long> entitlementId, String actionName);
	
	public boolean isUserSuperAdmin(Long userId);

	/**
	 * Takes entitlementId as a String and actionName as a Long, the reverse of the types in
	 * checkUserAuthorizationForEntitlement.
	 */
	public void checkUserDelegation(String entitlementId, Long actionName);
}
