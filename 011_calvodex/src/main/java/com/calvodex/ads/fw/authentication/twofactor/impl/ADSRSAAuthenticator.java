/*
 * Runs an RSA second-factor login step in two phases tied together by session attributes. validate
 * works out the user, then either skips the check or calls rsaAuthenticate, which builds a
 * connector through getRSAConnector and steps through the RSA states. It keeps the multi-call
 * state as a JSONObject under TFA_RSA_AUTHENTICATOR and sets TFA_SUCCESS once a code is accepted.
 * authenticate must run after a successful validate: it only checks and then clears those
 * attributes. The static test method builds a connector of the chosen type so a configuration can
 * be checked.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.authentication.twofactor.impl.rsa.RSAAPIConnector;
import com.calvodex.ads.fw.authentication.twofactor.impl.rsa.RSAConnector;
import com.calvodex.ads.fw.authentication.twofactor.impl.rsa.RSASDKConnector;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Properties;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSRSAAuthenticator extends ADSTwoFactorAuthenticator {

    @Override
    public boolean authenticate () throws LoginException {
        logger.log(Level.INFO, "ADS RSA Authenticator authenticate invoked with loginName {0}, domainName {1}", new Object[]{loginName, domainName});
        try {
            HttpSession session = request.getSession();
            // A missing TFA_SUCCESS attribute counts as false; in this file only validate sets it.
            // The catch below rewraps every exception, including the one thrown here, into a new
            // LoginException that keeps only the message.
            boolean isTFASuccess = session.getAttribute("TFA_SUCCESS") != null ? (boolean) session.getAttribute("TFA_SUCCESS"): false;
            if(!isTFASuccess) {
            	throw new LoginException("ads.login.twofactor.invalid_secret_key");
            }
            else {
            	// Removing both attributes makes success one-shot: a second authenticate call
            	// without a new validate fails.
            	session.removeAttribute("TFA_SUCCESS");
            	session.removeAttribute("TFA_RSA_AUTHENTICATOR");
            	return true;
            }
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
    }
    
	public static void test(JSONObject rsaConfigData, String integType) throws Exception {
		RSAConnector rsaConnector = null;
		// Only the exact string "SDK" selects the SDK connector; any other value, including "sdk",
		// selects the API connector.
		if (integType.equals("SDK")) {
			rsaConnector = new RSASDKConnector();
		} else {
			rsaConnector = new RSAAPIConnector();
		}
        rsaConnector.test(rsaConfigData);
    }
    
    
	private RSAConnector getRSAConnector(JSONObject rsaStatus, String loginName, String domainName) throws Exception
	{
		// Reads come from this copy, while new values go into rsaStatus, the session object, so
		// the looked-up type and pattern are cached for later calls in the same login.
		JSONObject tfaProviderProps = new JSONObject(rsaStatus.toString());
		String rsaUserPattern = tfaProviderProps.has("USERNAME_PATTERN") ? tfaProviderProps.getString("USERNAME_PATTERN"):"";
		String integType;
		// A present INTEG_TYPE means an earlier call already cached both values, so the database
		// is skipped; USERNAME_PATTERN may still be absent, which leaves the pattern empty.
		if(tfaProviderProps.has("INTEG_TYPE"))
		{
			integType = tfaProviderProps.getString("INTEG_TYPE");
		}
		
		else {
			// Looks up two parameter rows, one named INTEGRATION_TYPE and one named RSA_USER_NAME,
			// and uses only the first match of each.
			Criteria c = new Criteria(new Column("ADSTFAModeParams", "PARAM_NAME"),"INTEGRATION_TYPE",0);
			Row paramRow = DBUtil.getFirstRow("ADSTFAModeParams", c);
			Criteria userPatternCriteria = new Criteria(new Column("ADSTFAModeParams", "PARAM_NAME"),"RSA_USER_NAME",0);
			Row userPatternRow= DBUtil.getFirstRow("ADSTFAModeParams", userPatternCriteria);
			
			if(userPatternRow != null) {
			    rsaUserPattern = (String)userPatternRow.get("PARAM_VALUE");
			    rsaStatus.put("USERNAME_PATTERN", rsaUserPattern);
			}
			if(paramRow != null)
			{
			    integType = (String) paramRow.get("PARAM_VALUE");
			}
			else
			{
			    // Without a stored integration type the SDK connector is the default.
			    integType = "SDK";
			}
			rsaStatus.put("INTEG_TYPE", integType);
		}
		// An empty pattern sends the login name to RSA unchanged.
		String rsaUserName = rsaUserPattern.isEmpty()? loginName : ADSTwoFactorHandler.getUserNameFromPattern(loginName, domainName, rsaUserPattern);
		
		return  "SDK".equals(integType)  ? new RSASDKConnector(rsaStatus, rsaUserName) : new RSAAPIConnector(rsaStatus, rsaUserName);
	}
	
    /**
     * Returns true only for ACCESS_OK without onDemandAccess. Every other path throws a
     * LoginException whose message is a message key (or "FAILED"), so callers treat these
     * exceptions as normal outcomes.
     */
    private boolean rsaAuthenticate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails) throws Exception
	{
    	HttpSession session = request.getSession();
		String loginName = null;
        String domainName = null;
    	// A logged-in user, as in self-enrollment, is found by login id; otherwise the names
    	// stored in the session during the pre-login step are used.
    	if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
    		Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
    		Properties prop = CommonUtil.getUserDetails(loginId);
    		loginName = prop.getProperty("NAME");
    		domainName = prop.getProperty("DOMAINNAME");
    	}
    	else {
    		loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
    		domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
    	}
    	
    	
		// Decides whether finally clears the connector's authentication session. It stays false
		// when an exception comes before rsaConnector is assigned, so finally never calls it on
		// null.
		Boolean closeSession = false;
		RSAConnector rsaConnector =	null;
		
		try
		{
			RSAConnector.RSAAuthnStatus status = RSAConnector.RSAAuthnStatus.ACCESS_DENIED;
			
			JSONObject rsaStatus = session.getAttribute("TFA_RSA_AUTHENTICATOR") != null ? (JSONObject)session.getAttribute("TFA_RSA_AUTHENTICATOR") : new JSONObject();
			// RESET throws away any stored state, so the exchange starts again from a plain
			// pass-code check.
			if(modeDetails.has("RESET") && modeDetails.getBoolean("RESET"))
			{
				rsaStatus = new JSONObject();
			}
			rsaStatus.put("PASS_CODE_POLICY", new JSONObject());
			// The state is stored before validation so that validate's LoginException handler can
			// read it back even when this method fails early.
			session.setAttribute("TFA_RSA_AUTHENTICATOR", rsaStatus);
			// Snapshot taken before getRSAConnector adds INTEG_TYPE, so its STATUS is the one left
			// by the previous call. The later puts on it change only this copy.
			JSONObject tfaProviderProps = new JSONObject(rsaStatus.toString());
			
			String passCode = modeDetails.optString("PASS_CODE");
			// optString gives an empty string when PASS_CODE is missing, so a missing code and an
			// empty one are both rejected before any connector is built.
			if(passCode.isEmpty()) {
			    throw new LoginException("ads.admin.logon_settings.tfa_settings.rsa_authenticator.api.invalid_input");
			}
				
			rsaConnector = getRSAConnector(rsaStatus, loginName , domainName);
			
			if(tfaProviderProps.has("STATUS"))
			{
				status = (RSAConnector.RSAAuthnStatus)tfaProviderProps.getEnum(RSAConnector.RSAAuthnStatus.class, "STATUS");
			}
			
			// With a stored NEW_PIN_REQUIRED the pass code is sent as the new PIN, and the call
			// always ends in an exception: ERROR_STATUS true if the PIN was accepted, false if
			// not.
			if(RSAConnector.RSAAuthnStatus.NEW_PIN_REQUIRED.equals(status))
			{
			    status = rsaConnector.setPin(passCode);
				closeSession = true;
				tfaProviderProps.put("STATUS", status);
				if(RSAConnector.RSAAuthnStatus.PIN_ACCEPTED.equals(status))
				{
				    // onDemandAccess changes only which message key is thrown.
				    if(request.getParameter("onDemandAccess") != null){
			              rsaStatus.put("ERROR_STATUS",true);
			              throw new LoginException("ads_login_twofactor_rsa_new_oda_pin_accepted");
				    }else {
			              rsaStatus.put("ERROR_STATUS",true);
			              throw new LoginException("ads_login_twofactor_rsa_new_pin_accepted");
				    }
				} 
				else
				{
			         rsaStatus.put("ERROR_STATUS",false);
			         throw new LoginException("ads_login_twofactor_rsa_new_pin_not_accepted");
				}
			}
		
			// A stored NEXT_CODE_REQUIRED means this pass code is the follow-up token code;
			// otherwise a normal verification is done.
			if(RSAConnector.RSAAuthnStatus.NEXT_CODE_REQUIRED.equals(status))
			{
				// Verify for next code
			    status = rsaConnector.verifyNextPasscode(passCode);
				tfaProviderProps.put("STATUS", status);
				closeSession = true;
			}
			else
			{
				status = rsaConnector.verifyPasscode(passCode);
			}
			
			if(RSAConnector.RSAAuthnStatus.ACCESS_OK.equals(status))
			{
			    // With onDemandAccess present, ACCESS_OK is turned into NEXT_CODE_REQUIRED, so the
			    // flow falls through to ask for another code instead of succeeding.
			    if(request.getParameter("onDemandAccess") == null){
    				// Authenticated
    				closeSession = true;
    				session.setAttribute("TFA_SUCCESS", true);


    				// Dropping the state makes the next login start with a fresh exchange.
    				session.removeAttribute("TFA_RSA_AUTHENTICATOR");
    				return true;
				} else {
				     status = RSAConnector.RSAAuthnStatus.NEXT_CODE_REQUIRED;
				}
			} 
			else if(RSAConnector.RSAAuthnStatus.NEW_PIN_REQUIRED.equals(status)) 
			{
			    // closeSession stays false here, so the connector session remains open for the
			    // following PIN step.
			    rsaConnector.handlePinChange(session, rsaStatus);
			}
			else if(RSAConnector.RSAAuthnStatus.ACCESS_DENIED.equals(status)|| RSAConnector.RSAAuthnStatus.NEXT_CODE_BAD.equals(status))
			{
				closeSession = true;
				rsaStatus.put("ERROR_STATUS",false);
				throw new LoginException("ads_login_twofactor_rsa_invalid_passcode");
			}
			

			// Storing NEXT_CODE_REQUIRED sends the next call into the verifyNextPasscode branch.
			// Example: the first call's verifyPasscode returns NEXT_CODE_REQUIRED, which is stored
			// here; the second call reads it at the snapshot and checks its code as the next code.
			if(RSAConnector.RSAAuthnStatus.NEXT_CODE_REQUIRED.equals(status))
			{
				JSONObject rsaPinData = new JSONObject();
				rsaStatus.put("ERROR_STATUS", true);
				rsaStatus.put("PASS_CODE_POLICY", rsaPinData);
				rsaStatus.put("STATUS", RSAConnector.RSAAuthnStatus.NEXT_CODE_REQUIRED);
				session.setAttribute("TFA_RSA_AUTHENTICATOR", rsaStatus);
				throw new LoginException("ads_login_twofactor_rsa_next_code_required");
			}
			// Any other status, including the path after handlePinChange, ends as FAILED.
			throw new LoginException("FAILED");
		} 
		finally
		{
			if(closeSession)
			{
    			// Failures while clearing are only logged, so the original return value or
    			// exception still goes to the caller.
    			try
    			{
    				rsaConnector.clearAuthnSession();
    			}
    			catch (Exception e)
    			{
    			    logger.log(Level.INFO, "", e);
    			}
		    }
		}
	}
    @Override
    public JSONObject validate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails) throws Exception {
        JSONObject details = new JSONObject();
        try {
        	ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            String loginName = null;
            String domainName = null;
            String statusMessage = null;
            boolean isSelfEnrollment = false;
            Boolean isAdmin = Boolean.FALSE;
    		HttpSession session = request.getSession();
            if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
        		Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
        		Properties prop = CommonUtil.getUserDetails(loginId);
        		loginName = prop.getProperty("NAME");
        		domainName = prop.getProperty("DOMAINNAME");
        		isSelfEnrollment = true;
        	}
            else {
            	loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
        		domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
            }
            if (request.getSession().getAttribute("isAdmin") != null
                    && (Boolean) request.getSession().getAttribute("isAdmin")) {
                isAdmin = Boolean.TRUE;
            }
            // A skipped user gets TFA_SUCCESS without any RSA check, so a later authenticate
            // passes.
            if (isSkipped(loginName, domainName, modeDetails, isAdmin)) {
            	session.setAttribute("TFA_SUCCESS", true);
                details.put("IS_VALID", Boolean.TRUE);
                return details;
            }
            
            // getBoolean throws if TRUSTED_BROWSER is missing; that is caught below and reported
            // as the unexpected-error key.
            Boolean trustedBrowser = modeDetails.getBoolean("TRUSTED_BROWSER");
            
            boolean isValidCode = rsaAuthenticate(request, response, modeDetails);
            details.put("IS_VALID", isValidCode);
            if (isValidCode) {
            	statusMessage = "ads.login.twofactor.success";
                if(isSelfEnrollment) {
                    //remove all trustedbrowsers when first enrolled
                    ADSTwoFactorHandler.deleteAllTrustedBrowsers(loginName, domainName);
                }
    			// Setting TFA_SUCCESS here is what allows a later authenticate call to succeed.
    			session.setAttribute("TFA_SUCCESS", true);
                ADSTwoFactorHandler.enrollUserDetails(loginName, domainName, "TFA_RSA_AUTHENTICATOR", true, new String());
                // The trusted-browser cookie is added only after a successful RSA check and
                // enrollment.
                if(trustedBrowser) {
                    ADSTwoFactorAuthenticatorUtil.addCookie(request, response, loginName, domainName, "TFA_RSA_AUTHENTICATOR");
                }
            } else {
            	statusMessage = "ads.login.twofactor.invalid_secret_key";
                details.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.invalid_secret_key"));
            }
            updateTwoFactorAudit(request, loginName, domainName, "TFA_RSA_AUTHENTICATOR", isValidCode, statusMessage);
        } catch (LoginException le) {
            // The session's RSA state (STATUS, ERROR_STATUS, PASS_CODE_POLICY) becomes the
            // response, and the message key is written into that same session object. No audit
            // entry is written on this path.
            if(request.getSession().getAttribute("TFA_RSA_AUTHENTICATOR") != null) {
            	details = (JSONObject) request.getSession().getAttribute("TFA_RSA_AUTHENTICATOR");
            }
            logger.log(Level.INFO, "", le.getMessage());
            details.put("ERROR_MESSAGE", le.getMessage());
        } catch (Exception e) {
            // Any other failure, including a JSONException or a database error, returns a fixed
            // generic message key.
            details.put("ERROR_MESSAGE", "ads_login_twofactor_rsa_error_unexpected");
            logger.log(Level.INFO, "", e);
        }
        return details;
    }

}
