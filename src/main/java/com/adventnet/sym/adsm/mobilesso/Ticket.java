/*
 * Holds one mobile authentication token and facts about its owner and use, adding mobile, scope,
 * validity and audit fields to the inherited cookie ticket. Most methods are plain accessors, but
 * two set inherited flags. setDomainName sets the domain-authentication flag from the domain
 * label, and setValidity sets the valid-ticket flag by comparing the stored expiry with the
 * current clock. Neither flag updates itself, so callers must call these setters again after the
 * underlying value changes.
 */
package com.adventnet.sym.adsm.mobilesso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ticket extends com.calvodex.ads.fw.sso.cookie.Ticket {

	public String mobileType = "";
	public JSONArray roles = new JSONArray();
	/**
	 * Expiry in epoch milliseconds, compared with System.currentTimeMillis; the default 0 lies in
	 * the past, so setValidity marks a ticket with no expiry as invalid.
	 */
	private long validDate = 0;
	public String ipAddress = "";
	private String ipAddressLastAccessed = "";
	private long timeGenerated = 0;
	private long timeLastAccessed = 0;
	private String userAgentLastAccessed = "";
	private String generatedFromProduct = "";
	private Long generatorLoginId;
	private String generatorName = "";
	/**
	 * Scope ids, filled by the cache from the comma-separated SCOPES column.
	 */
	private ArrayList<Long> Scopes = new ArrayList<Long>();
	private String authTokenName="";
	/**
	 * Free-form extra attributes, printed last by toString.
	 */
	public JSONObject properties = new JSONObject();

	public String toString()
	{
		return "\n\tUserId = "+this.userId+"\n\tLogin Id = "+this.loginId+"\n\tLogin Name = "+this.loginName+"\n\tDomain Name = "+this.domainName+"\n\tRoles = "+this.roles+"\n\tLocale Id = "+this.localeId+"" +
				"\n\tLocale Lanugage = "+this.localeLanguage+"\n\tLocale Country = "+this.localeCountry+"\n\tHost Name = "+this.hostName+"\n\tIP Address = "+this.ipAddress+"" +
				"\n\tService Name = "+this.serviceName+"\n\tApplication Name = "+this.applicationName+"\n\tTicket = "+this.ticket+"\n\tTime Generated = "+this.timeGenerated+"" +
				"\n\tGenerated from Product = "+this.generatedFromProduct+"\n\tGenerator Login Id = "+this.generatorLoginId+"\n\tGenerator Name = "+this.generatorName+"" +
				"\n\tOther Properties = "+this.properties;
	}
	
	public Ticket()
	{
		
	}
	
	public Ticket(String authToken)
	{
		this.ticket = authToken;
	}
	
	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}
	
	public String getHostName()
	{
		return this.hostName;
	}
		
	public void setValidDate(long validDate)
	{
		this.validDate = validDate;
	}
	
	/**
	 * The primitive field is boxed here, so this never returns null; an unset ticket yields 0.
	 */
	public Long getValidDate()
	{
		return this.validDate;
	}
	
	public void setLoginId(Long loginId)
	{
		this.loginId = loginId;
	}
	
	public Long getLoginId()
	{
		return this.loginId;
	}
	
	public void setLoginName(String loginName)
	{
		this.loginName = loginName;
	}
	
	public String getLoginName()
	{
		return this.loginName;
	}
	
	public void setMobileType(String mobileType)
	{
		// A null argument is ignored, and the previous value, initially empty, is kept.
		if(mobileType!=null){
			this.mobileType = mobileType;
		}
	}
	
	public String getMobileType()
	{
		return this.mobileType;
	}

	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
		/*
		 * Used to identify whether the user is local user		*/
		if(domainName.equals("ADManager Plus Authentication"))
		{
			this.setDomainAuthentication(false);
		}
		else
		{
			this.setDomainAuthentication(true);
		}
	}
	
	public String getDomainName()
	{
		return this.domainName;
	}
	
	
	public void setTicket(String ticket)
	{
		this.ticket = ticket;
	}
	
	public String getTicket()
	{
		return this.ticket;
	}
	
	
	public void setDomainAuthentication(boolean isDomainAuthentication)
	{
		this.isDomainAuthentication = isDomainAuthentication;
	}
	
	public boolean isDomainAuthentication()
	{
		return this.isDomainAuthentication;
	}

	
	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}
	
	public String getServiceName()
	{
		return this.serviceName;
	}
	
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	
	public String getIpAddress()
	{
		return this.ipAddress;
	}


	public String getIpAddressLastAccessed() {
		return ipAddressLastAccessed;
	}


	public void setIpAddressLastAccessed(String ipAddressLastAccessed) {
		this.ipAddressLastAccessed = ipAddressLastAccessed;
	}


	public long getTimeGenerated() {
		return timeGenerated;
	}


	public void setTimeGenerated(long timeGenerated) {
		this.timeGenerated = timeGenerated;
	}


	public long getTimeLastAccessed() {
		return timeLastAccessed;
	}


	public void setTimeLastAccessed(long timeLastAccessed) {
		this.timeLastAccessed = timeLastAccessed;
	}


	public String getUserAgentLastAccessed() {
		return userAgentLastAccessed;
	}


	public void setUserAgentLastAccessed(String userAgentLastAccessed) {
		this.userAgentLastAccessed = userAgentLastAccessed;
	}


	public String getGeneratedFromProduct() {
		return generatedFromProduct;
	}


	public void setGeneratedFromProduct(String generatedFromProduct) {
		this.generatedFromProduct = generatedFromProduct;
	}


	public Long getGeneratorLoginId() {
		return generatorLoginId;
	}


	public void setGeneratorLoginId(Long generatorLoginId) {
		this.generatorLoginId = generatorLoginId;
	}


	public String getGeneratorName() {
		return generatorName;
	}


	public void setGeneratorName(String generatorName) {
		this.generatorName = generatorName;
	}

	public String getAuthTokenName() {
		return authTokenName;
	}

	public void setAuthTokenName(String authTokenName) {
		this.authTokenName = authTokenName;
	}
	
	/**
	 * Returns the held list itself, so a caller's changes alter this ticket's scopes; setScopes
	 * likewise keeps the caller's list.
	 */
	public ArrayList<Long> getScopes() {
		return Scopes;
	}

	public void setScopes(ArrayList<Long> scopes) {
		Scopes = scopes;
	}

	public void setValidity()
	{
		//checking the validity
		if((getValidDate() - System.currentTimeMillis()) < 0)
		{
			isValidTicket = Boolean.FALSE;
		}
		else
		{
			isValidTicket = Boolean.TRUE;
		}
	}


}
