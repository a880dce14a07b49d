/*
 * Plain data holder for one SSO ticket's user, locale, origin and extra properties. Every field is
 * public and has a default: -1 for ids, empty strings, empty JSON containers, isValidTicket false
 * and isDomainAuthentication true.
 */
package com.calvodex.ads.fw.sso;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ticket
{
	public Long userId = new Long(-1);	
	public Long loginId = new Long(-1);	
	public String loginName = "";
	public String domainName = "";
	public JSONArray roles = new JSONArray();	
	public Long localeId = new Long(-1);	
	public String localeLanguage = "";
	public String localeCountry = "";
	public String ticket = "";
	public String applicationName = "";
	public boolean isDomainAuthentication = true;
	/**
	 * Starts false, so the ticket servlet returns a ticket only after something sets this flag.
	 */
	public boolean isValidTicket = false;
	public String serviceName = "";
	public String hostName = "";
	public String ipAddress = "";
	public JSONObject properties = new JSONObject();

	public String toString()
	{
		// Gives one tab-indented line per field, but leaves out isDomainAuthentication and
		// isValidTicket.
		return "\n\tUserId = " + this.userId + "\n\tLogin Id = " + this.loginId + "\n\tLogin Name = " + this.loginName + "\n\tDomain Name = " + this.domainName + "\n\tRoles = " + this.roles + "\n\tLocale Id = " + this.localeId + "\n\tLocale Lanugage = " + this.localeLanguage + "\n\tLocale Country = " + this.localeCountry + "\n\tHost Name = " + this.hostName + "\n\tIP Address = " + this.ipAddress + "\n\tService Name = " + this.serviceName + "\n\tApplication Name = " + this.applicationName + "\n\tTicket = " + this.ticket + "\n\tOther Properties = " + this.properties;		
	}
}
