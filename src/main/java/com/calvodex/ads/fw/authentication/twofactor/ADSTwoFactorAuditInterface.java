package com.calvodex.ads.fw.authentication.twofactor;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Callback for recording two-factor operations in the audit trail.
 */
public interface ADSTwoFactorAuditInterface
{
	/**
	 * status is a boxed Boolean, so callers may pass null.
	 */
	public void updateAuditDetails(final HttpServletRequest request, final String operation, final String dcName, final String emailAddress, final Boolean status, final String errorMsg);

	/**
	 * Records a change of the two-factor configuration; auditDetails names the change (AUDIT_NAME) and its values.
	 */
	public void updateConfigAuditDetails(HttpServletRequest request, String loginName, String domainName, JSONObject auditDetails);
}
