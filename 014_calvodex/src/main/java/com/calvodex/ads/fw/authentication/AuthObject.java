/*
 * Holds the identity of a user looked up by login id, together with the tab details built by
 * ADSRoleHandler. The constructor loads the user id, name and domain from the matching AaaLogin
 * row; if that fails, the stack trace is printed and those fields stay null. The role checks do
 * not use these fields: they read the credential returned by AuthUtil.getUserCredential,
 * independent of the login id this object was built with.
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


	private HashMap aaaDetails;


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


	public boolean isDomainUser() {
		boolean result = false;

		Credential credential = AuthUtil.getUserCredential();
		List roles = credential != null ? credential.getRoles() : null;
		// A missing credential or a null role list gives false rather than an exception.
		result = roles != null ? roles.contains("DomainUser") : false;

		return result;
	}


	public boolean isOperator() {
		boolean result = false;

		Credential credential = AuthUtil.getUserCredential();
		List roles = credential != null ? credential.getRoles() : null;
		result = roles != null ? roles.contains("Operator") : false;

		return result;
	}

	public boolean isAdmin() {
		boolean result = false;

		Credential credential = AuthUtil.getUserCredential();
		List roles = credential != null ? credential.getRoles() : null;
		result = roles != null ? roles.contains("Admin") : false;

		return result;
	}

	public AuthObject(Long loginId) {
		init(loginId);
	}

	private void init(Long loginId) {
		// The login id is set before the query, so it is available even when the lookup fails.
		this.loginId = loginId;

		try{

			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);
			Row row = dataObject.getFirstRow("AaaLogin");
			userId = (Long) row.get("USER_ID");
			userName = (String) row.get("NAME");
			domainName = (String) row.get("DOMAINNAME");
			// No resource bundle is passed, so the tab display names stay unlocalized.
			aaaDetails = ADSRoleHandler.getAAADetails(userId);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
