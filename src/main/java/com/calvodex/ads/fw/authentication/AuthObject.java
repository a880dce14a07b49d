/*
 * Holds the identity of one login and the access details derived from it. The constructor reads
 * the AaaLogin row for the login id and caches the user id, name and domain, the tab map from
 * ADSRoleHandler and the user's group role names. The role checks combine those cached group roles
 * with the roles on the credential AuthUtil reports, which is read at each call, not at
 * construction.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;
import java.util.List;

public class AuthObject {
	private Long userId;
	private Long loginId;
	private String domainName;
	private String userName;
	/**
	 * Map from ADSRoleHandler.getAAADetails, holding the available tabs under AVAILABLE_TABS.
	 */
	private HashMap aaaDetails;
	private List<String> groupRoles;
	
	public Long getUserId() {
		return userId;
	}
	public Long getLoginId() {
		return loginId;
	}
	public String getUserName() {
		return userName;
	}

	public String getDomainName() {
		return domainName;
	}

	public HashMap getAaaDetails() {
		return aaaDetails;
	}

	public AuthObject(Long loginId) {
		this.init(loginId);
	}	   	   

	public boolean isDomainUser() {
		Credential credential = AuthUtil.getUserCredential();
		List roles = credential!=null ? credential.getRoles() : null ;
		return roles!=null ? roles.contains("DomainUser"):false;   	
  	}
	
	/**
	 * Group roles are checked first; without a matching group role the answer comes from the
	 * credential's roles, and is false when no credential is present.
	 */
	public boolean isOperator() {
		Credential credential = AuthUtil.getUserCredential();
		List roles = credential!=null ? credential.getRoles() : null ;

		if(!groupRoles.isEmpty() && groupRoles.contains("Operator"))
		{
			return true;
		}
		return roles!=null ? roles.contains("Operator"):false;   	
  	}
	
	public boolean isAdmin() {
		Credential credential = AuthUtil.getUserCredential();
		List roles = credential!=null ? credential.getRoles() : null ;
   		
		if(!groupRoles.isEmpty() && groupRoles.contains("Admin"))
		{
			return true;
		}
		return roles!=null ? roles.contains("Admin"):false;   	
  	}

	/**
	 * A failure is printed and leaves the fields after it unset; the user id must be read before
	 * the tab and group lookups, which take it as input.
	 */
	private void init(Long loginId) {
		this.loginId = loginId;
		try
	    {
			Criteria c = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
	    	DataObject dO = CommonUtil.getPersistence().get("AaaLogin",c);
	    	Row row = dO.getFirstRow("AaaLogin");
	    	this.userId = (Long) row.get("USER_ID");
	    	this.userName = (String)row.get("NAME");
	    	this.domainName = (String)row.get("DOMAINNAME");
	    	this.aaaDetails = ADSRoleHandler.getAAADetails(userId);
	    	groupRoles = ADSRoleHandler.getGroupRoles(userId);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
		
}
