/*
 * Contract for the class named in the settings, loaded by reflection to vet users, reset passwords
 * and report password policy.
 */
package com.calvodex.ads.fw.agent.passwordmanager;

import org.json.JSONObject;

public interface PasswordManager {
	public void passwordReset(String userName, String password, String domainname, JSONObject remoteAddr);

	public Boolean isValidUser(String userName, String domain, JSONObject remoteAddr);
	
	public boolean isPwdPolicyEnabled(String domainname);
}
