package com.calvodex.ads.fw.authorization.authtoken;

import java.util.Set;

/**
 * Hook through which a product adjusts token access rules; the "by default" notes describe
 * ADSAuthTokenInterfaceImpl.
 */
public interface ADSAuthTokenInterface {
	/**
	 * Feature name constant shared with implementations.
	 */
	public static final String FEATURE_NAME = "API_EXPOSE";
	
	/**
	 * Indicates whether scopes should be mapped with the roles to determine if the user has access for the scope
	 * @return not restricted by default
	 */
	public boolean isScopesRestricted();

	/**
	 * Used by role based authentication/authorization for getting scopes that can be viewed based on user's roles
	 * @return scopes mapped to the current user's roles by default
	 */
	public Set<Long> getScopeIDs();

	/**
	 * Used by role based authorization for identifying whether the user can view all tokens and its usage
	 * @return can be view all tokens by default
	 */
	public boolean canShowAllToken();

	/**
	 * Used by role based system for getting accountId of the user
	 * @return -1 by default when no user is logged in
	 */
	public Long getAccountID();

	/**
	 * Returns the roles of user which will be used for scopes mapping during creation of scopes
	 * @param accountId - User's account ID
	 * @return role IDs authorized for the account by default
	 */
	public Set<Long> getRoles(Long accountId);

	/**
	 * Uses for the REST request from other products to check whether user exists for the provided accountId
	 * @param accountId - User's accountId
	 * @return whether the account exists
	 */
	public boolean isAccountExists(Long accountId);
	
	/**
	 * Uses for the authorization of REST requests from product and invoked by REST Client
	 * @return Admin and Administrator by default
	 */
	public Set<String> getAccessAllowedRoles();

}
