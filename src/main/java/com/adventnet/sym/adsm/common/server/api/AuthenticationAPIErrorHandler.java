/*
 * Turns an authentication error code into a Properties status. getErrorPropForAuthentication first
 * tries the login-specific mapping in getAPIStatusForAuthentication, then the inherited
 * getErrorProperties. If neither gives a result, it builds a bare SEVERE status whose message is
 * the code itself, so a caller always receives a non-null result.
 */
package com.adventnet.sym.adsm.common.server.api;

import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;

import java.util.Properties;

/**
 * Holds no state of its own. It relies on the inherited getFormattedStatus and getErrorProperties.
 */
public class AuthenticationAPIErrorHandler extends RestAPIErrorHandlerImpl {

	/**
	 * Compares errorCode with 20 ADMPErrorCodes constants in turn. On the first match it builds a
	 * status with severity SEVERE, a resource key for the message and the same code. An unmatched
	 * code returns null, and a null errorCode throws NullPointerException at the first equals.
	 * Example: "00001119" matches INVALID_CREDENTIALS and yields the key
	 * admp.login.statmsg_invalid_loginname_pwd.
	 */
	public Properties getAPIStatusForAuthentication(String errorCode) {
		Properties status = null;
		if (errorCode.equals(ADMPErrorCodes.ADDITIONAL_HDT_NOT_PURCHASED)) {
			status = getFormattedStatus("SEVERE", "admp.login.statmsg_addtnl_hdt_not_purchased_contact_admin_for_further_details", ADMPErrorCodes.ADDITIONAL_HDT_NOT_PURCHASED);
		} else if (errorCode.equals(ADMPErrorCodes.INVALID_CREDENTIALS)) {
			status = getFormattedStatus("SEVERE", "admp.login.statmsg_invalid_loginname_pwd", ADMPErrorCodes.INVALID_CREDENTIALS);
		} else if (errorCode.equals(ADMPErrorCodes.USER_ACC_BLOCKED)) {
			status = getFormattedStatus("SEVERE", "admp.login.common.error.user_blocked", ADMPErrorCodes.USER_ACC_BLOCKED);
		} else if (errorCode.equals(ADMPErrorCodes.ACCESS_DENIED)) {
			status = getFormattedStatus("SEVERE", "admp.mgmt.common.statmsg.access_denied", ADMPErrorCodes.ACCESS_DENIED);
		}
		else if (errorCode.equals(ADMPErrorCodes.NO_SUCH_USER_ACC_CONFIGURED)) {
			status = getFormattedStatus("SEVERE", "admp.login.statmsg_no_such_accnt_configured_for_user", ADMPErrorCodes.NO_SUCH_USER_ACC_CONFIGURED);
		}
		else if (errorCode.equals(ADMPErrorCodes.NO_PWD_CONFIGURED_FOR_ACC)) {
			status = getFormattedStatus("SEVERE", "admp.login.statmsg_no_pwd_configured_for_ths_accnt", ADMPErrorCodes.NO_PWD_CONFIGURED_FOR_ACC);
		}
		else if (errorCode.equals(ADMPErrorCodes.NO_SUCH_USER_CONFIGURED)) {
			status = getFormattedStatus("SEVERE", "admp.login.statmsg_no_such_user_configured", ADMPErrorCodes.NO_SUCH_USER_CONFIGURED);
		}
		else if (errorCode.equals(ADMPErrorCodes.NO_SUCH_ACC_CONFIGURED)) {
			status = getFormattedStatus("SEVERE", "admp.login.statmsg_no_such_accnt_configured", ADMPErrorCodes.NO_SUCH_ACC_CONFIGURED);
		}
		else if (errorCode.equals(ADMPErrorCodes.ACCESS_TO_PRODUCT_DISABLED)) {
			status = getFormattedStatus("SEVERE", "admp.login.statmsg_pls_inform_admin_to_complete_security_actions", ADMPErrorCodes.ACCESS_TO_PRODUCT_DISABLED);
		}
		else if (errorCode.equals(ADMPErrorCodes.USER_DISABLED_IN_ADMP)) {
			status = getFormattedStatus("SEVERE", "admp.login.statmsg_user_disabled_in_admp", ADMPErrorCodes.USER_DISABLED_IN_ADMP);
		}
		else if (errorCode.equals(ADMPErrorCodes.USER_ACC_DISABLED_IN_ADMP)) {
			status = getFormattedStatus("SEVERE", "admp.login.statmsg_user_accnt_disabled_in_admp", ADMPErrorCodes.USER_ACC_DISABLED_IN_ADMP);
		}
		else if (errorCode.equals(ADMPErrorCodes.USER_ACC_LOCKED_IN_ADMP)) {
			status = getFormattedStatus("SEVERE", "admp.login.statmsg_user_accnt_locked_in_admp", ADMPErrorCodes.USER_ACC_LOCKED_IN_ADMP);
		}
		else if (errorCode.equals(ADMPErrorCodes.USER_ALREADY_LOGGED_IN)) {
			status = getFormattedStatus("SEVERE", "admp.deleg.session.text.user_already_logged_in", ADMPErrorCodes.USER_ALREADY_LOGGED_IN);
		}
		else if (errorCode.equals(ADMPErrorCodes.LOGIN_NOT_ALLOWED_USE_ADSSP)) {
			status = getFormattedStatus("SEVERE", "admp.login.statmsg_self_service_not_allowed", ADMPErrorCodes.LOGIN_NOT_ALLOWED_USE_ADSSP);
		}
		else if (errorCode.equals(ADMPErrorCodes.ADSSP_NOT_SUPPORTED)) {
			status = getFormattedStatus("SEVERE", "admp.login.statmsg_self_service_portal_not_supported_in_edition", ADMPErrorCodes.ADSSP_NOT_SUPPORTED);
		}
		else if (errorCode.equals(ADMPErrorCodes.CONTACT_ADMIN_TO_ENABLE_ADSSP)) {
			status = getFormattedStatus("SEVERE", "admp.login.statmsg_pls_contac_admin_to_enable_self_service_portal", ADMPErrorCodes.CONTACT_ADMIN_TO_ENABLE_ADSSP);
		}
		else if (errorCode.equals(ADMPErrorCodes.USER_FORCED_OUT)) {
			status = getFormattedStatus("SEVERE", "admp.login.statmsg_user_forced_out_in_admp", ADMPErrorCodes.USER_FORCED_OUT);
		}
		else if (errorCode.equals(ADMPErrorCodes.ACC_NOT_CONFIGURED_AS_HDT))
		{
			status = getFormattedStatus("SEVERE", "admp.login.status_msq_not_helpdesk_technician", ADMPErrorCodes.ACC_NOT_CONFIGURED_AS_HDT);
		}
		else if (errorCode.equals(ADMPErrorCodes.ADDITIONAL_REVIEWER_NOT_PURCHASED)) {
			status = getFormattedStatus("SEVERE", "admp.login.statmsg_addtnl_reviewer_not_purchased_contact_admin_for_further_details", ADMPErrorCodes.ADDITIONAL_REVIEWER_NOT_PURCHASED);
		}	
		else if (errorCode.equals(ADMPErrorCodes.FORCE_SAML_LOGON_RESTRICTION)) {
			status = getFormattedStatus("SEVERE", "admp.login.statmsg_force_saml_dont_use_domain_name", ADMPErrorCodes.FORCE_SAML_LOGON_RESTRICTION);
		}
	
		return status;
	}

	/**
	 * params is used only by the inherited lookup; the login mapping ignores it. Example:
	 * "00001154" has no branch above, so the inherited handler is asked. If that returns null or
	 * an empty set, the result is SEVERITY SEVERE with STATUS_MESSAGE "00001154".
	 */
	public Properties getErrorPropForAuthentication(String errorCode, Properties params) {
		Properties prop = getAPIStatusForAuthentication(errorCode);
		if (prop == null) {
			prop = super.getErrorProperties(errorCode, params);
		}
		// Checks for an empty set as well as null, so an inherited lookup that finds nothing but
		// returns an empty Properties still gets the fallback.
		if (prop == null || prop.isEmpty()) {
			try {
				prop = new Properties();
				prop.put("SEVERITY", "SEVERE");
				prop.put("STATUS_MESSAGE", errorCode);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return prop;
	}

}
