/*
 * Checks a user's one-time code against a configured RADIUS server as a second login factor.
 * validate resolves the user from the session, builds a RADIUS user name from a configured pattern
 * and calls radiusAuthenticate, which reads the server settings and passes them to the static
 * overload that sends the request with retries. When the code is accepted, validate records the
 * enrollment and sets the TFA_SUCCESS session flag, and it may add a trusted-browser cookie.
 * authenticate later consumes that flag, so validate (or a skip) must run earlier in the same
 * session.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.theorem.radius3.Attribute;
import com.theorem.radius3.AttributeList;
import com.theorem.radius3.ClientReceiveException;
import com.theorem.radius3.ClientSendException;
import com.theorem.radius3.RADIUSClient;
import com.theorem.radius3.RADIUSEncrypt;
import com.theorem.radius3.RADIUSException;
import com.theorem.radius3.dictionary.DefaultDictionary;
import com.theorem.radius3.radutil.Util;

import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The Class ADSRadiusAuthenticator.
 *
 */
public class ADSRadiusAuthenticator extends ADSTwoFactorAuthenticator{
	
	/** The Constant SEND_FAILED. */
	public static final int SEND_FAILED = -1;		// Failed to send data to the RADIUS server
						  							
	/** The Constant RECEIVE_FAILED. */
	public static final int RECEIVE_FAILED = -2;	// Failed to receive data from the RADIUS server
						  							
	/** The Constant UNKNOWN_RADIUS_HOST. */
	public static final int UNKNOWN_RADIUS_HOST = -3;// Failed to send data to the RADIUS server
						  							 // because the InetAddress of the radius 
						  							 // server could not be looked up.
						  							
	/** The Constant UNKNOWN_EXCEPTION. */
	public static final int UNKNOWN_EXCEPTION   = -4;// Any other unidentified exception
	
	/**
	 * Succeeds only if validate set TFA_SUCCESS in this session. The flag is removed on success,
	 * so one validation allows one login.
	 */
	@Override
	public boolean authenticate() throws LoginException{
		logger.log(Level.FINE, "ADS Radius Authenticator authenticate invoked with loginName {0}, domainName {1}", new Object [] {loginName,domainName});
		try {
			HttpSession session = request.getSession();
			// A missing attribute counts as false. A non-Boolean value fails the cast and is
			// rethrown as a LoginException by the catch below.
			boolean isTFASuccess = session.getAttribute("TFA_SUCCESS") != null ? (Boolean)session.getAttribute("TFA_SUCCESS") : false;
			if(!isTFASuccess){
				throw new LoginException("ads.login.twofactor.invalid_secret_key");
			}else{
				session.removeAttribute("TFA_SUCCESS");
				return true;
			}
		}catch(Exception e) {
			// Rewraps any failure, keeping only its message. When the flag is missing, the
			// resource key thrown above is what reaches the caller.
			throw new LoginException(e.getMessage());
		}
	}
	
	/**
	 * Gets the enrollment details.
	 *
	 * @param request the request
	 * @return the enrollment details
	 * @throws Exception the exception
	 */
	@Override
	public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception {
		// Returned even when a step below throws, since errors are only logged. Callers may
		// therefore get an object without AUTH_SECRET_KEY or IS_SELF_ENROLLMENT.
		JSONObject details = new JSONObject();
		try {
			HttpSession session = request.getSession();
			boolean isSelfEnrollment = false;
			String loginName = null, domainName = null;
			// A logged-in login ID marks self-enrollment and takes precedence over the names
			// stored for a pending two-factor login.
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null){
				Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			}else{
				loginName = (String)session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");
			}
			
			JSONObject tfaProp = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_RADIUS_AUTHENTICATOR");
			String radiusUserPattern = tfaProp.optString("RADIUS_USER_NAME",null);
			// The value is the RADIUS user name derived from the pattern, the same derivation
			// validate uses. The name shown here therefore matches the one sent to the server.
			details.put("AUTH_SECRET_KEY", ADSTwoFactorHandler.getUserNameFromPattern(loginName,domainName,radiusUserPattern));
			details.put("IS_SELF_ENROLLMENT", isSelfEnrollment);
		}catch(Exception e) {
			logger.log( Level.INFO, "", e);
		}
		return details;
	}
	
	/**
	 * Validate the user credentials against Radius server.
	 *
	 * @param request the request
	 * @param response the response
	 * @param modeDetails the mode details
	 * @return the json object contains success status, error message
	 * @throws Exception the exception
	 */
	@Override
	public JSONObject validate(HttpServletRequest request, HttpServletResponse response,JSONObject modeDetails) throws Exception{
		JSONObject json = new JSONObject();
		// Starts false, so every exception path below reports IS_VALID false at the end.
		Boolean isValidCode = Boolean.FALSE;
		Boolean isAdmin = Boolean.FALSE ;
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try {
			HttpSession session = request.getSession();
			String loginName = null,domainName = null, statusMessage=null;
			boolean isSelfEnrollment = false;
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null){
				Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			}else{
				loginName = (String)session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");
			}
			if(request.getSession().getAttribute("isAdmin")!=null && (Boolean) request.getSession().getAttribute("isAdmin")){
				isAdmin = Boolean.TRUE;
			}
			// A skip sets the same flag as a verified code, so authenticate passes without
			// contacting the server. This path writes no audit entry or enrollment.
			if(isSkipped(loginName,domainName,modeDetails,isAdmin)){
				session.setAttribute("TFA_SUCCESS", true);
				json.put("IS_VALID", Boolean.TRUE);
				return json;
			}
			String confirmCode = modeDetails.optString("SECRET_KEY",null);
			// getBoolean throws if TRUSTED_BROWSER is absent. The generic catch below then handles
			// it.
			Boolean trustedBrowser = modeDetails.getBoolean("TRUSTED_BROWSER");
			JSONObject tfaProp = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_RADIUS_AUTHENTICATOR");
			String radiusUserPattern = tfaProp.optString("RADIUS_USER_NAME",null);
			String radiusUserName  = ADSTwoFactorHandler.getUserNameFromPattern(loginName,domainName,radiusUserPattern);
			// Returns false when the server rejects the code. Other failures arrive as a
			// LoginException whose message is a resource key.
			isValidCode = radiusAuthenticate(loginName,domainName,radiusUserName,confirmCode);
			if (isValidCode) {
				statusMessage = "ads.login.twofactor.success";
				if(isSelfEnrollment){
					// On self-enrollment, the user's trusted browsers are cleared before the new
					// enrollment is stored.
					ADSTwoFactorHandler.deleteAllTrustedBrowsers(loginName,domainName);
				}
				// The flag is set before enrollment and the cookie. If either of those throws, the
				// session is still marked successful while IS_VALID is reported false.
				session.setAttribute("TFA_SUCCESS", true);
				ADSTwoFactorHandler.enrollUserDetails(loginName,domainName,"TFA_RADIUS_AUTHENTICATOR",true,radiusUserName);
				if(trustedBrowser){
					ADSTwoFactorAuthenticatorUtil.addCookie(request, response, loginName, domainName,"TFA_RADIUS_AUTHENTICATOR");
				}
			}else{
				statusMessage = "ads.login.twofactor.invalid_secret_key";
				json.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.invalid_secret_key"));
			}
			// An audit entry is written for both an accepted and an invalid code, but not when an
			// exception skips this line.
			updateTwoFactorAudit(request, loginName,domainName,"TFA_RADIUS_AUTHENTICATOR",isValidCode,statusMessage);
		}catch(NumberFormatException e) {
			// Number parse failures reaching this catch are shown as an invalid code instead of
			// being looked up by message.
			json.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.invalid_secret_key"));
		} catch(Exception e) {
			logger.log(Level.INFO, "", e);
			// The exception message is used as a resource key. This matches the LoginException
			// keys thrown by radiusAuthenticate.
			json.put("ERROR_MESSAGE",  rb.getString (e.getMessage()));
		}
		// Set on every path except the early skip return. It carries the final value of
		// isValidCode.
		json.put("IS_VALID",isValidCode);
		return json;

	}
	/**
	 * Radius authenticate.
	 *
	 * @param loginName the login name
	 * @param domainName the domain name
	 * @param radiusUserName the radius user name
	 * @param confirmCode the confirm code
	 * @return true, if successful
	 * @throws Exception the exception
	 */
	public boolean radiusAuthenticate(String loginName,String domainName,String radiusUserName,String confirmCode)throws Exception{
		// Stays null unless the result code maps to an error key. The finally block relies on this
		// to decide whether to throw.
		String errorMsg = null;
		String radiusServer = null;
		String radiusSecret = "";
		String radiusPort = "";
		String retries = "";
		String authType = "";
		boolean status = false;
		String timeOut = "";
		Properties serverProps = new Properties();
		try {
			JSONObject tfaProp = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_RADIUS_AUTHENTICATOR");
			radiusServer = tfaProp.optString("SERVER_NAME",null);
			// Each setting falls back to a default when it is absent from the stored properties.
			// All are kept as strings and parsed by the static overload.
			radiusPort	 = tfaProp.optString("SERVER_PORT","1812");
			radiusSecret = tfaProp.optString("SERVER_SECRET","testing123");
			authType	 = tfaProp.optString("SERVER_PROTOCOL","PAP");
			retries		 = tfaProp.optString("AUTH_RETRIES","3");
			timeOut		 = tfaProp.optString("TIME_OUT","5");
			serverProps.put("PORT", radiusPort);
			serverProps.put("SERVERSECRET",radiusSecret);
			serverProps.put("PROTOCOL", authType);
			serverProps.put("SERVERNAME", radiusServer);
			serverProps.put("RETRIES", retries);
			serverProps.put("TIMEOUT",timeOut);
			// Positive values are server responses or bad-packet results. Negative values are this
			// class's failure constants from the last attempt.
			int result = radiusAuthenticate(radiusUserName, confirmCode,serverProps);
			switch( result)
			{
			    case UNKNOWN_EXCEPTION:
			        logger.log(Level.SEVERE, "RADIUS Authentication Failed");
			        errorMsg = "ads.login.twofactor.radius.error.authentication_failed";
			        break;
			    case UNKNOWN_RADIUS_HOST:
			        logger.log(Level.SEVERE, "Unknown RADIUS Host Server");
			        errorMsg = "ads.login.twofactor.radius.error.unknown_host";
			        break;
			    case RECEIVE_FAILED:
			    	logger.log(Level.SEVERE, "RADIUS Authentication Failed");
			    	errorMsg = "ads.login.twofactor.radius.error.authentication_failed_no_respone";
			        break;
			    case SEND_FAILED:
			    	logger.log(Level.SEVERE, "RADIUS Authentication Failed");
			    	errorMsg = "ads.login.twofactor.radius.error.authentication_submit_failed";
					break;
				case 0: // bad packet
					logger.log(Level.SEVERE, "Received bad packet");
					errorMsg = "ads.login.twofactor.radius.error.bad_packet";
					break;
				case 2: // access accept
					logger.log(Level.SEVERE, "Authenticated");
					status = true;
					break;
				case 3: // access reject
					logger.log(Level.SEVERE, "Invalid RADIUS Password");
					status = false;
					break;
				case 11: // access challenge
					logger.log(Level.SEVERE, "Access was challenged. Can't handle this yet.");
					errorMsg = "ads.login.twofactor.radius.error.access_challenged";
					break;
			    default:
			}
		}catch(Exception e) {
			// A non-numeric port or retry count throws NumberFormatException in the static
			// overload, outside its retry loop, and ends up here as a LoginException.
			logger.log(Level.INFO, "Radius failed: ", e);
			throw new LoginException(e.getMessage());
		}finally {
			// A non-null message key always ends here as a LoginException carrying that key, so
			// callers get a resource key instead of false, and it replaces any exception raised in
			// the catch above. False is returned for an access reject or a result code not listed
			// in the switch.
			if(errorMsg !=null){
				throw new LoginException(errorMsg);
			}
		}
		return status;
	}
	/**
	 * Radius authentication.
	 *
	 * @param name the user name
	 * @param confirmCode the confirm code
	 * @param serverProps the server props
	 * @return the result code. 2 => Authentication success. other codes represent authentication failed
	 */
	public static int radiusAuthenticate( String name, String confirmCode, Properties serverProps)
	{
		 // Set once an attempt reaches a final answer. It ends the retry loop early.
		 boolean flg = false;
		 RADIUSClient r = null;
		 // Starts at 3, so if retries is zero or less, no request is sent and the caller sees a
		 // reject. An unknown protocol also keeps 3 on the first attempt, and the loop stops.
		 int result = 3;
		 String radiusServer = serverProps.getProperty("SERVERNAME");
		 String radiusSecret = serverProps.getProperty("SERVERSECRET");
		 // Parsed outside the try, so a missing or non-numeric port propagates to the caller
		 // instead of being retried. This overload defaults RETRIES to 1, unlike the caller's
		 // default of 3.
		 int port = Integer.parseInt(serverProps.getProperty("PORT"));
		 int retries = Integer.parseInt(serverProps.getProperty("RETRIES","1"));
		 String authType = serverProps.getProperty("PROTOCOL");
		 String timeout = serverProps.getProperty("TIMEOUT");
		 // For example, with retries 3 and every reply lost, three attempts are made and
		 // RECEIVE_FAILED (-2) is returned. Only the last attempt's code survives.
		 for(int l=0; (l<retries && !flg); l++){
			 try
			 {
			 if(timeout==null){
				 r = new RADIUSClient(radiusServer, port, radiusSecret);
			 }else{
				 // The timeout is in seconds and is scaled to milliseconds: "5" becomes 5000. A
				 // non-numeric value throws inside the try and yields UNKNOWN_EXCEPTION for that
				 // attempt.
				 r = new RADIUSClient(radiusServer, port, radiusSecret, Integer.parseInt(timeout)*1000);
			 }
			 // A new client is built for each attempt and closed in the finally block. No
			 // connection state carries between retries.
			 r.addDictionary(new DefaultDictionary());
			 r.setDebug(false);
			 logger.log(Level.FINEST,"\n---------------------------- Authentication (" + authType + ")----------------------------");
			 logger.log(Level.INFO,"Authenticating: " + name);
			 AttributeList aList = new AttributeList();
			 // Added to every request whatever the protocol, before any protocol-specific
			 // attributes.
			 aList.addAttribute(80);
			 logger.log( Level.INFO, "Mesage Authenticator enabled " );
			 	if(authType.equals("PAP"))
				 {
					byte bytes[] = name.getBytes(); 
					Attribute attribute = new Attribute(1, bytes);
					aList.addAttribute(attribute);
					bytes = confirmCode.getBytes();
					// The code is encrypted with the shared secret and this client's request
					// authenticator. It must therefore be built on the same client that sends it.
					byte encryptedByte[] = RADIUSEncrypt.encrypt(bytes,r.getSecret(),r.getRequestAuthenticator());
					attribute = new Attribute(2, encryptedByte);
					aList.addAttribute(attribute);
					logger.log(Level.FINEST,"User name is="+name+" alist is="+aList);
					result = r.authenticate(aList);
					AttributeList responseList = r.getAttributes();
					logger.log(Level.FINEST,"User name is="+(responseList));
				 }
				 else if(authType.equals("CHAP"))
				 {
					aList.addAttribute(1, name.getBytes());
					// For CHAP, the plain code bytes go to the client's authenticate call, which
					// forms the challenge response itself.
					result = r.authenticate(confirmCode.getBytes(), aList);
				 }
				 else if(authType.equals("MSCHAP"))
				 {
					aList.addAttribute(1, Util.toUTF8(name));
					try {
					    // The code bytes are reread as ISO-8859-1 and then encoded as UTF-8. If
					    // building the MSCHAP data fails, the error is only logged and the request
					    // is still sent.
					    r.createMSCHAP(Util.toUTF8(new String(confirmCode.getBytes(), "ISO-8859-1")), aList);
					} catch(RADIUSException re) {
					    logger.log(Level.INFO, "Can't access the DES encoding algorithm -:", re);
					}
					result = r.authenticate(aList);
				 }
				else if(authType.equals("MSCHAP2"))
				 {
					aList.addAttribute(1, Util.toUTF8(name));
					try {
					    r.createMSCHAP2(RADIUSClient.getBytes(name), Util.toUTF8(new String(confirmCode.getBytes(), "ISO-8859-1")), aList);
					} catch(RADIUSException re) {
					   logger.log(Level.INFO, "Can't access the DES encoding algorithm -:", re);
					}
					result = r.authenticate(aList);
				 }
				 else {
					// No request is sent here. result keeps its current value, and that value
					// decides whether the loop stops.
					logger.log(Level.INFO,"Unknown authentication type: "+ authType);
				 }
				 // stop retrying once the server has accepted or rejected the request
				 if(result==2 || result==3){
					 flg = true;
				 }
			 }catch(UnknownHostException ex){
				 logger.log( Level.INFO, "Unknown RADIUS Host Server",ex);
				 result = UNKNOWN_RADIUS_HOST;
				 // A host that cannot be resolved ends the loop at once, because another attempt
				 // would fail the same way.
				 flg = true;
			 }catch(ClientReceiveException ex){
				 logger.log( Level.INFO, "Radius authentication failed (ClientReceiveException) : ",ex);
				 // Send and receive failures leave flg false, so the loop tries again until the
				 // retries run out.
				 result = RECEIVE_FAILED;
			 }catch(ClientSendException ex){
				 logger.log( Level.INFO, "Radius authentication failed (ClientSendException) : ",ex);
				 result = SEND_FAILED;
			 }catch(Exception ex){
				 logger.log( Level.INFO, "Radius authentication failed (Unknown Exception): ",ex);
				 result = UNKNOWN_EXCEPTION;
			 }finally{
				 // Runs after every attempt, including failed ones. r is reassigned on the next
				 // attempt, so each client is closed once.
				 if(r!=null) 
					 r.close();
			 }
		 }
		 return result;
	}

}
