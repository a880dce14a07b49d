package com.calvodex.ads.fw.agent.passwordmanager;

import org.json.JSONObject;

/**
 * <code>PasswordManager</code> interface provides methods to validate the authorized users
 * and perform some actions with their respective password.
 *
 */
public interface PasswordManager
{
	
	/**
	 * Resets the password of the given user.
	 * @param userName Username of the requester
	 * @param password new password of the requester
	 * @param domainName Domain name of the requester
	 * @param actionInfo details of the requesting host and action
	 */

	public void passwordReset(String userName, String password, String domainName, JSONObject actionInfo);
	
	/**
	 * Checks whether the user is allowed to reset the password.
	 * @param userName Username of the requester
	 * @param domainName Domain name of the requester
	 * @param actionInfo details of the requesting host and action
	 * @return true if it is authorized user to reset the password otherwise false
	 */
	
	public Boolean isValidUser(String userName, String domainName, JSONObject actionInfo);
	
	
	/**
	 * Checks whether the password policy is enabled for the given domain.
	 * @param domainName Domain name
	 * @return true if the password policy is enabled otherwise false
	 */

	public boolean isPwdPolicyEnabled(String domainName);


	/**
	 * Hibp Feature Status
	 * true -> HIBP is supported and enabled in agent
	 * false -> HIBP is not supported in agent
	 */

	public boolean isHIBPEnabled();
}
