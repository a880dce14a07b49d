/*
 * Bridges two-factor audit callbacks to HDTLogonReportHandler. Failed two-factor attempts are
 * forwarded with all their arguments, and updateLogonDetails passes the authentication-method
 * object with two null arguments. updateConfigAuditDetails has an empty body, so it records
 * nothing.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.sym.adsm.common.server.delegation.HDTLogonReportHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuditInterface;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ADMPHDTLogonAudit implements ADSTwoFactorAuditInterface {
	
	static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	public static final String ADMP_AUTHENTICATION = "ADManager Plus Authentication";
	
	public static void updateLogonDetails(JSONObject authenticationMethod) {
		HDTLogonReportHandler.updateLogonAudit(authenticationMethod,null,null);
	}
	
	@Override
	public void updateAuditDetails(HttpServletRequest request, String loginName, String domainName, String authenticationMode, Boolean isValidOTP,String sTACTracker) {
		// Forwards every argument unchanged, including the OTP result and the tracker string.
		HDTLogonReportHandler.updateTwoFactorFailedAudit(request, loginName, domainName, authenticationMode, isValidOTP,sTACTracker);
	}
	
	@Override
	public void updateConfigAuditDetails(HttpServletRequest request, String loginName, String domainName, JSONObject params) {
	}
}
