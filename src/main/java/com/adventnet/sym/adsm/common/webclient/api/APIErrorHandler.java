/*
 * Turns API error codes into Properties that describe a failure. getErrorProperties is the entry
 * point: it asks getAPIStatus for a code known here, falls back to the superclass when this class
 * does not know the code, and finally builds a minimal entry that holds the raw code. getAPIStatus
 * maps each code it knows to a message key and passes both to getFormattedStatusProp, which
 * resolves the key to text through the shared resource bundle. Results use the keys SEVERITY,
 * STATUS_MESSAGE and ERROR_CODE, plus FW_ERROR_KEY for one code.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * In getErrorProperties, codes listed in getAPIStatus are answered before the superclass is
 * consulted.
 */
public class APIErrorHandler extends ADMPAPIErrorHandler {
    
private static Logger out = Logger.getLogger("APILogger");
    
    /**
     * Convenience form that adds no FW_ERROR_KEY entry.
     */
    public Properties getFormattedStatusProp (String severity, String statusMsg,  String errorCode) {
        return getFormattedStatusProp(severity, statusMsg, errorCode, null);
    }
    
    /**
     * Builds a new Properties on every call. Properties extends Hashtable, whose put rejects null
     * values, so a null severity, error code or bundle text throws inside the try. Whatever
     * entries were already stored are then returned; for example, a null errorCode leaves only
     * SEVERITY and STATUS_MESSAGE.
     */
    public Properties getFormattedStatusProp (String severity, String statusMsg,  String errorCode, String fwErrorKey) {
        Properties props = new Properties();
        // The bundle is fetched outside the try, so a failure here is not caught and reaches the
        // caller.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            props.put("SEVERITY", severity);
            // The key is translated here and the raw key is never stored, so a lookup that throws
            // leaves the result holding SEVERITY only.
            props.put("STATUS_MESSAGE", rb.getString (statusMsg));
            props.put("ERROR_CODE", errorCode);
            // Skipping a null value avoids a put that would throw and print a stack trace in the
            // common case where there is no extra key.
            if (fwErrorKey != null) {
                props.put("FW_ERROR_KEY", fwErrorKey);
            }
        }
        catch (Exception e) {
            // The failure is only printed, and the partly filled Properties is still returned
            // rather than the exception being propagated.
            e.printStackTrace();
        }
        return props;
    }
    
    /**
     * Passes no parameters, so code 00001101 then resolves to its generic message.
     */
    public Properties getAPIStatus (String errorCode ) {
    	return getAPIStatus(errorCode, null);
    }
    
    /**
     * Matches codes by exact string equality, so the leading zeros are required: "00001104"
     * matches, but "1104" matches nothing. A null errorCode throws NullPointerException at the
     * first comparison. Every listed code yields SEVERE, with its own code echoed in ERROR_CODE.
     * An unlisted code returns null, which getErrorProperties treats as a cue to ask the
     * superclass. The branches are not in numeric order, so search by code before adding one; only
     * the first matching branch runs.
     */
    public Properties getAPIStatus (String errorCode, Properties params ) {
    	
        if (errorCode.equals ("00001104")) {
            return getFormattedStatusProp ("SEVERE", "admp.restapi.error.product_to_product_authentication", "00001104");
        }
        else if (errorCode.equals ("00001103")) {
            return getFormattedStatusProp ("SEVERE", "admp.restapi.error.unable_to_connect", "00001103");
        }
        else if (errorCode.equals ("00001102")) {
            return getFormattedStatusProp ("SEVERE", "admp.restapi.error.cannot_create_more_ad_object", "00001102");
        }
        else if (errorCode.equals ("00001101")) { 
            // Without the unauthorized attribute names, fall back to the generic message key
        	if(params == null)
        	return getFormattedStatusProp ("SEVERE", "admp.restapi.error.no_premission_to_update_attributes", "00001101");
        	
        	// The attribute names are appended straight onto the key prefix. For example,
        	// UN_AUTHOR_ATTRIBS of "X" gives the key admp.restapi.error.no_premission_to_updateX.
        	// If that lookup throws, getFormattedStatusProp catches the exception.
        	return getFormattedStatusProp ("SEVERE", "admp.restapi.error.no_premission_to_update"+params.get("UN_AUTHOR_ATTRIBS"), "00001101");
        }
        else if (errorCode.equals ("00001105")) { 
        	return getFormattedStatusProp ("SEVERE", "admp.restapi.error.manadatory_attribute_needed_user_creation", "00001105");
        }
        else if (errorCode.equals ("00001106")) { 
            // given template not found
            return getFormattedStatusProp ("SEVERE", "admp.restapi.error.given_template_not_found", "00001106");
        }
        else if (errorCode.equals ("00001107")) { 
            // No permission for given template
            return getFormattedStatusProp ("SEVERE", "admp.restapi.error.no_premission_for_template", "00001107");
        }
        else if (errorCode.equals ("00001108")) { 
            // Disabled techinician not allowed to perform desired operations
            return getFormattedStatusProp ("SEVERE", "admp.restapi.error.disabled_techinician_desired_operation", "00001108");
        }
        else if (errorCode.equals ("00001109")) { 
            // No permission for currently configured container
            return getFormattedStatusProp ("SEVERE", "admp.restapi.error.no_premission_for_container", "00001109");
        }
        else if (errorCode.equals ("00001110")) { 
            // Super admin only be configure the trust
            return getFormattedStatusProp ("SEVERE", "admp.restapi.error.super_admin_configure_trust", "00001110");
        }
        else if (errorCode.equals ("00001111")) { 
            return getFormattedStatusProp ("SEVERE", "admp.restapi.error.api_key_invalid_key", "00001111");
        }
        else if (errorCode.equals ("00001112")) { 
            return getFormattedStatusProp ("SEVERE", "admp.restapi.error.given_product_name_invalid", "00001112");
        }
        else if (errorCode.equals ("00001113")) { 
            return getFormattedStatusProp ("SEVERE", "admp.restapi.error.given_input_format_invalid", "00001113");
        }
        else if (errorCode.equals ("00001114")) { 
            return getFormattedStatusProp ("SEVERE", "admp.restapi.error.given_authtoken_has_expired", "00001114");
        }
        else if (errorCode.equals ("00001115")) {  
            return getFormattedStatusProp ("SEVERE", "admp.restapi.error.given_authtoken_is_invalid", "00001115");
        }
        else if (errorCode.equals ("00000006")) {
            return getFormattedStatusProp ("SEVERE", "ads.restapi.error.api_not_found", "00000006");
        }
        else if (errorCode.equals ("00000007")) {
            return getFormattedStatusProp ("SEVERE", "ads.restapi.error.invalid_params", "00000007");
        }
        else if (errorCode.equals ("00000014")) {
            return getFormattedStatusProp ("SEVERE", "ads.restapi.error.url_restricted_for_demo", "00000014");
        }
        else if (errorCode.equals ("00000003")) {
            return getFormattedStatusProp ("SEVERE", "ads.restapi.error.hskey_auth_failed", "00000003");
        }
        else if (errorCode.equals ("00000010")) {
            // This is the only branch that passes a fourth argument, so only this code's result
            // carries FW_ERROR_KEY, set to DOMAIN_NOT_FOUND.
            return getFormattedStatusProp ("SEVERE", "ads.restapi.error.domain_not_found", "00000010", "DOMAIN_NOT_FOUND");
        }
        else if (errorCode.equals ("00000001")) {
            return getFormattedStatusProp ("SEVERE", "ads.restapi.error.no_product_configured", "00000001");
        }
        else if (errorCode.equals ("00001116")) {
            return getFormattedStatusProp ("SEVERE", "admp.login.statmsg_addtnl_hdt_not_purchased_contact_admin_for_further_details", "00001116");
        }
        else if (errorCode.equals ("00001117")) {
            return getFormattedStatusProp ("SEVERE", "ads.restapi.error.referrer_not_found", "00001117");
        }
        else if (errorCode.equals ("00001118")) {
            return getFormattedStatusProp ("SEVERE", "admp.restapi.error.requested_scope_not_assigned", "00001118");
        }
        else if (errorCode.equals ("00001119")) {
            return getFormattedStatusProp ("SEVERE", "admp.login.statmsg_invalid_loginname_pwd", "00001119");
        }
        else if (errorCode.equals ("00001120")) {
            return getFormattedStatusProp ("SEVERE", "admp.login.common.error.user_blocked", "00001120");
        }
        else if (errorCode.equals ("00001121")) {
            return getFormattedStatusProp ("SEVERE", "admp.mgmt.common.statmsg.access_denied", "00001121");
        }
        else if (errorCode.equals ("00001122")) {
            return getFormattedStatusProp ("SEVERE", "admp.login.statmsg_no_such_accnt_configured_for_user", "00001122");
        }
        else if (errorCode.equals ("00001123")) {
            return getFormattedStatusProp ("SEVERE", "admp.login.statmsg_no_pwd_configured_for_ths_accnt", "00001123");
        }
        else if (errorCode.equals ("00001124")) {
            return getFormattedStatusProp ("SEVERE", "admp.login.statmsg_no_such_user_configured", "00001124");
        }
        else if (errorCode.equals ("00001125")) {
            return getFormattedStatusProp ("SEVERE", "admp.login.statmsg_no_such_accnt_configured", "00001125");
        }
        else if (errorCode.equals ("00001126")) {
            return getFormattedStatusProp ("SEVERE", "admp.login.statmsg_pls_inform_admin_to_complete_security_actions", "00001126");
        }
        else if (errorCode.equals ("00001127")) {
            return getFormattedStatusProp ("SEVERE", "admp.login.statmsg_user_disabled_in_admp", "00001127");
        }
        else if (errorCode.equals ("00001128")) {
            return getFormattedStatusProp ("SEVERE", "admp.login.statmsg_user_accnt_disabled_in_admp", "00001128");
        }
        else if (errorCode.equals ("00001129")) {
            return getFormattedStatusProp ("SEVERE", "admp.login.statmsg_user_accnt_locked_in_admp", "00001129");
        }
        else if (errorCode.equals ("00001131")) {
            return getFormattedStatusProp ("SEVERE", "admp.deleg.session.text.user_already_logged_in", "00001131");
        }
        else if (errorCode.equals ("00001132")) {
            return getFormattedStatusProp ("SEVERE", "admp.login.statmsg_self_service_not_allowed", "00001132");
        }
        else if (errorCode.equals ("00001133")) {
            return getFormattedStatusProp ("SEVERE", "admp.login.statmsg_self_service_portal_not_supported_in_edition", "00001133");
        }
        else if (errorCode.equals ("00001134")) {
            return getFormattedStatusProp ("SEVERE", "admp.login.statmsg_pls_contac_admin_to_enable_self_service_portal", "00001134");
        }
        else if (errorCode.equals ("00001135")) {
            return getFormattedStatusProp ("SEVERE", "admp.login.statmsg_user_forced_out_in_admp", "00001135");
        }
        else if (errorCode.equals ("00001136")) {
            return getFormattedStatusProp ("SEVERE", "admp.login.status_msq_not_helpdesk_technician", "00001136");
        }
        else if (errorCode.equals ("00001130")) {
            return getFormattedStatusProp ("SEVERE", "admp.login.statmsg_addtnl_reviewer_not_purchased_contact_admin_for_further_details", "00001130");
        }
        else if (errorCode.equals ("00001137")) {
            return getFormattedStatusProp ("SEVERE", "admp.login.statmsg_force_saml_dont_use_domain_name", "00001137");
        }
        else if (errorCode.equals ("00001140")) {
            return getFormattedStatusProp ("SEVERE", "admp.restapi.error.invalid_password_type", "00001140");
        }
        else if (errorCode.equals ("00001154")) {
            return getFormattedStatusProp ("SEVERE", "admp.delegation.mobile.access_denied", "00001154");
        }
        else {
            // Null, not an empty Properties, marks an unknown code, so getErrorProperties can tell
            // it apart from a lookup that failed.
            return null;
        }
    }

    /**
     * Resolves in three stages: the local table, then the superclass, then a bare fallback. A
     * non-null code therefore always gets a non-null result.
     */
    @Override
    public Properties getErrorProperties(String errorCode, Properties msgProps) {
        Properties prop = getAPIStatus (errorCode, msgProps);
        // Only a null result goes on to the superclass. An empty Properties from a failed local
        // lookup skips it and goes straight to the fallback below.
        if (prop  == null) {
            prop = super.getErrorProperties (errorCode, msgProps);
        }
        // Covers both a code neither table knows and a result left empty by an exception. For
        // example, a code unknown to both, say 99999999, yields SEVERITY SEVERE and STATUS_MESSAGE
        // 99999999. A partly filled result, such as one holding only SEVERITY, is not empty and is
        // returned as it is.
        if (prop == null || prop.isEmpty()) {
            try {
                prop = new Properties();
                prop.put("SEVERITY", "SEVERE");
                // The raw code takes the place of the message text and no ERROR_CODE entry is
                // added, so the fallback has a different shape from results built by
                // getFormattedStatusProp.
                prop.put("STATUS_MESSAGE", errorCode);
            }
            catch (Exception e) {
                e.printStackTrace();
            }  
        }
        return prop;
    }
}
