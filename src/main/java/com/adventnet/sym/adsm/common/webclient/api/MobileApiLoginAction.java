/*
 * Answers the mobile app's login-related calls, writing a JSON string to the request attribute
 * "RESPONSE" and returning the "result" forward. Login goes through authenticateForMobile. It
 * authenticates with an APIAuthenticationProcessor and then either issues an auth ticket at once
 * or, when two-factor applies and the user is enrolled, caches the auth data and returns a
 * sessionToken. getEnrollmentDetails later reads that token back. Logout removes the cached
 * ticket, closes the logon-audit row keyed by the session's "sessionKey", invalidates the session
 * and drops the device's push-notification entry. The domain-list and SAML calls expose
 * configuration the app reads before logging in.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPSSOUtil;
import com.adventnet.sym.adsm.common.server.admin.authentication.APIAuthenticationProcessor;
import com.adventnet.sym.adsm.common.server.delegation.ADMPSkipTwoFactorHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DebugUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.mobilesso.CustomSSOConstants;
import com.adventnet.sym.adsm.mobilesso.Ticket;
import com.adventnet.sym.adsm.mobilesso.TicketHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.mobile.pushnotification.PNEnrollmentHandler;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class MobileApiLoginAction extends DispatchAction implements  CustomSSOConstants {
	
	/**
	 * volatile is required by the double-checked locking in getInstance, so no thread can see a
	 * reference to a partly constructed instance.
	 */
	private static volatile MobileApiLoginAction _instance = null;
	private MobileApiLoginAction(){}
	
	private static Logger out = Logger.getLogger("APILogger");

	/**
	 * Creates the single instance lazily; the second null check inside the lock stops two threads
	 * that both passed the first check from each creating one.
	 */
	public static MobileApiLoginAction getInstance() {
		if (_instance == null) {
			synchronized (MobileApiLoginAction.class) {
				if (_instance == null) {
					_instance = new MobileApiLoginAction();
				}
			}
		}
		return _instance;
	}

	/**
	 * The token comes from the Authorization header, or from the AuthToken parameter when the
	 * header is absent. Whether or not a cached ticket matches, the method still closes the audit
	 * row and invalidates the session, and the reply always carries success=true.
	 */
	public String mobileLogout(HttpServletRequest request, HttpServletResponse response) throws Exception {
		System.out.println("MobileLoginAction logout entered");
		DebugUtil.printRequestParams(request);
		Properties prop          = new Properties();
		String authToken         = null;
		TicketHandler ticketHandler = TicketHandler.getInstance();
		authToken = request.getHeader("Authorization") != null ? request.getHeader("Authorization") :  request.getParameter("AuthToken");
		Ticket authTokenObj=null;   
		if(authToken!=null){
			authTokenObj = ticketHandler.getTicketFrmCache(authToken);
		}
		
		// Covers both a missing token and a token with no cached ticket; the reply only adds
		// AuthtokenFound=false and logout carries on.
		if( authTokenObj == null){
			//TODO : Need to Handle this case. throw exception or remove ticket from cache and add audit record
			prop.put("AuthtokenFound","false");
		} 
		else if(authToken!=null) {
			ticketHandler.removeTicket(authToken);
			System.out.print("Auth Token Removed ");
		}	
		//MObile object is the session key
		HttpSession sess = request.getSession();
		System.out.println("Mobile object: "+sess.getAttribute("sessionKey"));
		try {
		// The audit row is found by the Long "sessionKey" held in the current session and marked
		// CLOSED with the current time as LOGOFF_TIME. Any failure here is only printed, so logout
		// still completes.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADMPHDTLogonAudit"));
		sq.addSelectColumn(Column.getColumn("ADMPHDTLogonAudit",  "*"));
		sq.setCriteria(new Criteria(Column.getColumn("ADMPHDTLogonAudit","SESSION_KEY"),(Long)sess.getAttribute("sessionKey"),0));
		DataObject dobj = DataAccess.get(sq);
		dobj.set("ADMPHDTLogonAudit", "LOGOFF_TIME", new Long(System.currentTimeMillis()));
		dobj.set("ADMPHDTLogonAudit", "LOGON_STATUS", "CLOSED");
		AuthDBUtil.getPersistence("PurePersistence").update(dobj);
		}catch(Exception e) {
			e.printStackTrace();
		}
		// Must come after the audit update, because that update reads "sessionKey" from this
		// session.
		request.getSession().invalidate();
		
		String deviceId = request.getParameter("DEVICE_UNIQUE_ID");
		// The push-notification entry is removed only when DEVICE_UNIQUE_ID is present and
		// non-empty.
		if( deviceId!=null && !deviceId.equals("")) {
			PNEnrollmentHandler.removeOldTokenEntry(deviceId);
		}
		prop.setProperty("success", "true");
		request.setAttribute("RESPONSE", ADMPAPIUtil.getJSONString(prop));
		ADMPAPIUtil.setAllowCORSHeader(request, response);
		return "result";
	}
	
	
	/**
	 * Replies with configured domain names mapped to their flat names, plus one fixed entry whose
	 * key and value are the same label.
	 */
	public String domainList(HttpServletRequest request,HttpServletResponse response) throws Exception
	{ 
		System.out.println("Mobile Api login Action called");
		Properties domainList =  DomainUtil.getConfiguredDomainNamesVsDomainFLatNames();
		domainList.put("ADManager Plus Authentication","ADManager Plus Authentication");
		String resultResponse = null;
		resultResponse=ADMPAPIUtil.getJSONString(domainList);
		request.setAttribute("RESPONSE", resultResponse);
		ADMPAPIUtil.setAllowCORSHeader(request, response);
		return "result";
	}
	
	
	/**
	 * A token sent with this request is removed from the ticket cache before a fresh login is
	 * attempted. The finally block writes RESPONSE even when an exception leaves prop null. CORS
	 * headers are set only when authentication returns normally.
	 */
	public String getAuthTicket(HttpServletRequest request,HttpServletResponse response) throws Exception{
		
		System.out.println(" Get auth ticket in Mobile API called ");
		DebugUtil.printRequestParams(request);
		String authToken = request.getHeader("Authorization") != null ? request.getHeader("Authorization") :  request.getParameter("AuthToken");
		
		String domainName = request.getParameter("domainName");
		String loginName = request.getParameter("username");
		Properties prop = null;
		try{
			
			if(authToken!=null){
				System.out.println(" authToken should not come since it is requesting for AuthToken ");
				TicketHandler ticketHandler = TicketHandler.getInstance();
				ticketHandler.removeTicket(authToken);
			}
			
			APIAuthenticationProcessor authUtil = new APIAuthenticationProcessor(request ,response);
			
			
			//Auth success and ticket generated
			prop = authenticateForMobile(request, authUtil,loginName,domainName);
			ADMPAPIUtil.setAllowCORSHeader(request, response);
		}
		catch(Exception e){
			e.printStackTrace();
		} finally {
			String resultResponse=ADMPAPIUtil.getJSONString(prop);
			request.setAttribute("RESPONSE", resultResponse);
		}
		return "result";
	}

	/**
	 * Copies the processor's status, message, login name and login id into the reply. It is called
	 * again after a failure so the reply reflects the processor's state at that point.
	 */
	private static void setAuthDetailsForMobile(Properties prop, APIAuthenticationProcessor authUtil) {
		prop.setProperty("LoginStatus", String.valueOf(authUtil.isAuthenticationSuccess()));
		prop.setProperty("LoginStatusMessage", authUtil.getLoginStatusMessage());
		prop.setProperty("LoginName", authUtil.getLoginName());
		prop.setProperty("LoginId", String.valueOf(authUtil.getLoginId()));
	}
	
	/**
	 * Adds the two-factor flags. The next mode id and name come from the TFA_MODE_ID and AUTH_RULE
	 * values that initTFA returned. tFAEnabledModes is only signalled as present, with an empty
	 * value.
	 */
	private static void setTFADetailsForMobile(Properties prop, APIAuthenticationProcessor authUtil, JSONObject verifyAuth,
			boolean isTFAEnabled, boolean isTFAEnrolled){
		prop.setProperty("isTFAEnabled", Boolean.toString(isTFAEnabled));
		prop.setProperty("isAdmin", Boolean.toString(authUtil.isAdmin()));
		prop.setProperty("isEnrolled", Boolean.toString(isTFAEnrolled));

		if(verifyAuth.has("tFAEnabledModes")){
			prop.setProperty("tFAEnabledModes", "");
		}
		if(verifyAuth.has("TFA_MODE_ID")) {
			prop.setProperty("nextTFAModeId", String.valueOf(verifyAuth.get("TFA_MODE_ID")));
			prop.setProperty("nextTFAModeName", String.valueOf(verifyAuth.get("AUTH_RULE")));
		}
	}
	
	/**
	 * Expects the sessionToken that authenticateForMobile issued in its two-factor branch. The
	 * cached auth data supplies the login name, domain and provider (AUTH_RULE). These are stored
	 * in the session before the provider's authenticator is created by class name and asked for
	 * enrollment details. A user who is not enrolled gets isEnrolled=false and no authenticator
	 * call.
	 */
	public String getEnrollmentDetails(HttpServletRequest request,HttpServletResponse response) throws Exception{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		APIAuthenticationProcessor authUtil = new APIAuthenticationProcessor(request, response, 0L);
		Properties prop = new Properties();
		try {
			String sessionToken = request.getParameter("sessionToken");
			JSONObject authData = authUtil.getAuthDataFromCache(sessionToken);
			
			String domainName = authData.getString("domainName");
			String loginName = authData.getString("loginName");
			
			JSONObject tfaData = authData.getJSONObject("verifyAuth");
			String providerName = tfaData.getString("AUTH_RULE");
			
			HttpSession session = request.getSession();
			session.setAttribute("TFA_LOGIN_NAME", loginName);
			session.setAttribute("TFA_DOMAIN_NAME", domainName);
			
			JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName, providerName);
	    	if(userDetails.has("IS_ENROLLED") && userDetails.getBoolean("IS_ENROLLED")){
	    		String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
	    		ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil.createClassInstance(className);
	    		authenticator.getEnrollmentDetails(request);
	    		prop.setProperty("isEnrolled", "true");
	    	}else{
	    		prop.setProperty("isEnrolled", "false");
	    	}
			
			String resultResponse = null;
			resultResponse = ADMPAPIUtil.getJSONString(prop);
			request.setAttribute("RESPONSE", resultResponse);
			ADMPAPIUtil.setAllowCORSHeader(request, response);
		} catch (Exception ex) {
			ex.printStackTrace();
			prop.setProperty("SEVERITY", "SEVERE");
			// The exception message is used as a resource-bundle key, so the reply text is its
			// localized form.
			prop.setProperty("STATUS_MESSAGE", rb.getString(ex.getMessage()));
			request.setAttribute("RESPONSE", ADMPAPIUtil.getJSONString(prop));
		}
		return "result";
	}
	
	/**
	 * samlConfigurations is added only when SAML is enabled, as the string form of the JSON that
	 * getSAMLDetails builds.
	 */
	public String getSAMLConfigDetails(HttpServletRequest request,HttpServletResponse response) throws Exception{
		System.out.println("Mobile Api SAML Login Action called");
		boolean isSAMLEnabled = SAMLIDPAuthHandler.isSAMLEnabled();
		Properties prop = new Properties();
		prop.setProperty("isSAMLEnabled", String.valueOf(isSAMLEnabled ));
		prop.setProperty("isForceSAMLLogin", String.valueOf(SAMLIDPAuthHandler.isForceSAMLLogin()));
		if(isSAMLEnabled){
			prop.setProperty("samlConfigurations", String.valueOf(getSAMLDetails()));
		}
		
		String resultResponse = null;
		resultResponse = ADMPAPIUtil.getJSONString(prop);
		request.setAttribute("RESPONSE", resultResponse);
		ADMPAPIUtil.setAllowCORSHeader(request, response);
		return "result";
	}
	
	/**
	 * Builds one object per SAML configuration id, holding LOGIN_URL and IDP_PROVIDER_NAME. A
	 * SAML_REDIRECT_URL from the SSO utility takes precedence over the configuration's own
	 * LOGIN_URL. An exception stops the loop and returns whatever was built up to that point.
	 */
	private JSONObject getSAMLDetails(){
		JSONObject samlDetails = new JSONObject();
		try {
			JSONObject samlConfigDetails = SAMLIDPAuthHandler.getSAMLLoginConfigurations();
			if(samlConfigDetails.length() > 0){
				Iterator<String> keys = samlConfigDetails.keys();
				while(keys.hasNext()){
					String SAMLConfigId = keys.next().toString();
					JSONObject details = new JSONObject();
					JSONObject samlConfiguration = samlConfigDetails.getJSONObject(SAMLConfigId);
					 
					JSONObject samlLoginJson = ADMPSSOUtil.getIDPLoginUrl();
					if(samlLoginJson.has("SAML_REDIRECT_URL")) {
						details.put("LOGIN_URL", samlLoginJson.getString("SAML_REDIRECT_URL"));
					} else {
						details.put("LOGIN_URL", samlConfiguration.getString("LOGIN_URL"));
					}
					details.put("IDP_PROVIDER_NAME", samlConfiguration.get("IDP_PROVIDER_NAME"));
					samlDetails.put(SAMLConfigId, details);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return samlDetails;
		
	}
	/**
	 * Runs the same mobile login for a user already identified by SAML and adds domainName to the
	 * reply. It returns null when an exception escapes authenticateForMobile.
	 */
	public static String getAuthTicketForSAML(HttpServletRequest request,String domainName,String loginName) throws Exception{
			
		System.out.println(" Get auth ticket from SAML Login called ");
		String resultResponse = null;
		try{
			
			//Auth success and ticket generated
			APIAuthenticationProcessor authUtil= new APIAuthenticationProcessor(request, domainName, loginName, true);
			Properties prop = authenticateForMobile(request, authUtil,loginName,domainName);
			
			prop.put("domainName", domainName);
			resultResponse = ADMPAPIUtil.getJSONString(prop);
		}
		catch(Exception e){
			e.printStackTrace();
		} 
		System.out.println(" Get auth ticket from SAML Login Completed ");
		return resultResponse;
	}
	
	/**
	 * The shared login path. The domain name is turned into its flat name when DomainHandler knows
	 * it, and that flat name is used for the skip-two-factor lookup. Access restrictions are
	 * checked before authenticating; if that check throws, the catch reports the processor's
	 * status instead.
	 */
	public static Properties authenticateForMobile(HttpServletRequest request,
			APIAuthenticationProcessor authUtil, String loginName,
			String domainName) {
		TicketHandler ticketHandler = TicketHandler.getInstance();
		String domainFlatName = domainName;
		//Compatibility handling requirementing domainname to be flat name
		JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
		if (domainDetails.length() != 0) {
			domainFlatName = domainDetails.getString("DOMAIN_FLAT_NAME");
		}
		Properties prop = new Properties();
		try {
			// Check for domain, technician and admin
			ADMPAPIUtil.checkMobileAppAccessRestrictions(request, authUtil);

			authUtil.authenticate();
			// From here on loginName is the processor's value, not the caller's.
			loginName = authUtil.getLoginName();
			setAuthDetailsForMobile(prop, authUtil);
			if(authUtil.isAuthenticationSuccess()) {
				//TFA
				boolean isTFAEnabled = ADSTwoFactorHandler.isTwoFactorAuthEnabled() &&
						!ADMPSkipTwoFactorHandler.isSkipTwoFactorAuthEnabled(loginName, domainFlatName);
				// A ticket is issued directly when two-factor is off, when an admin may skip it,
				// or when the processor already reports a nonzero current mode. For example, with
				// two-factor enabled, a non-admin and current mode 0, control goes to the else
				// branch.
				if(!isTFAEnabled || (authUtil.isAdmin() && ADMPAPIUtil.canSkipTFA(authUtil)) || authUtil.getTFACurrentMode() != 0L) {
					// prop is replaced by the ticket properties, so the auth details set above are
					// not carried over.
					prop = ADMPAPIUtil.generateAuthTicket(request, authUtil, ticketHandler);
					authUtil.updateTechnicianLogonAuditForMobile();
				} else {
					
	    			JSONObject verifyAuth = ADMPAPIUtil.initTFA(authUtil, request);
				boolean isTFAEnrolled = verifyAuth.optBoolean("isEnrolled",false);    		    		
	    		// Only enrolled users get a sessionToken; an unenrolled user's reply carries
	    		// isEnrolled=false without one.
	    		if(isTFAEnrolled){
	    			String modeName = verifyAuth.getString("AUTH_RULE");
	    			if("TFA_DUO_AUTHENTICATOR".equals(modeName)){
						prop.put("duoProps",verifyAuth.getJSONObject("duoProps"));
					}
					// Cache the auth data and hand the app a session token for the TFA step
					JSONObject authData = ADMPAPIUtil.getAuthData(authUtil, verifyAuth, null, 3);
					String token = ADMPAuthUtil.addAuthDataToCache(authData);
					out.log(Level.INFO, "Session Token generated and Auth data added to the cache for Mobile Login");
					prop.put("sessionToken", token);
	    		}
				// Runs for both enrolled and unenrolled users, so the app always receives the
				// two-factor flags on this branch.
				setTFADetailsForMobile(prop, authUtil, verifyAuth, isTFAEnabled, isTFAEnrolled);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Refreshes the status fields so a failure reply shows the processor's message.
			setAuthDetailsForMobile(prop, authUtil);
		} 
		return prop;
	}
	
}
