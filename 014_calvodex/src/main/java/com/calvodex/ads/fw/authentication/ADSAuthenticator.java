/*
 * A JAAS login module base that reads the login name, password, service, servlet request and
 * domain through callbacks and runs one authentication factor on each call to login(). It keeps
 * multi-factor progress and a pinned identity in the HTTP session between attempts. The class
 * named by the MULTI_FACTOR_AUTH_IMPL_CLASS product parameter validates the user and builds the
 * account data object, while this.authenticate() checks the current factor. When the mapped domain
 * is not the application's own domain, or forced two-factor is on, login() throws
 * "FACTOR_AUTH~<id>" while factors remain. Only after the last factor does it create the principal
 * and clear the progress attributes.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.lm.Authenticator;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public abstract class ADSAuthenticator extends Authenticator {

	private static Logger adsLogger = Logger.getLogger("ADSLogger");
	/**
	 * The application's own domain name, compared against the mapped domain to decide whether
	 * further factors apply, and used in the admin id lookup.
	 */
	public static final String ADS_AUTHENTICATION = CommonUtil.getApplicationDomainName();

	/**
	 * Set from the request on each login() call and used for all multi-factor state.
	 */
	public HttpSession session = null;

	public static String className = null;

	/**
	 * Static, so one value is shared by every instance and overwritten with the request's
	 * AUTHRULE_NAME on each login() call.
	 */
	public static String authRule = null;

	static
	{
		// Read once at class load; login() instantiates this class by reflection, so it must have
		// a public no-arg constructor and implement ADSAuthInterface.
		className = CommonUtil.getProductParamValue("MULTI_FACTOR_AUTH_IMPL_CLASS");
	}


	/**
	 * Only the subject and handler are kept; sharedState and options are logged and then ignored.
	 */
	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler,
			Map sharedState, Map options) {
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		logger.log(Level.FINEST,"intialized with subject : {0}, cbh : {1}, sharedState : {2} & options : {3}",new Object[]{subject,callbackHandler,sharedState,options});
	}

	/**
	 * Returns false when the current factor fails and true once the principal is built; throws
	 * LoginException when another factor is pending or any check fails.
	 */
	@Override
	public boolean login() throws LoginException 
	{
		try
		{
			if(this.callbackHandler == null)
			{
				throw new LoginException("No callbackHandler specified");
			}
			//
			// Construct callback array to get username & password
			//
			Callback[] callbacks = new Callback[5];
			// The slots are read back below by position, so the order of this array and the casts
			// must match.
			callbacks[0] = new NameCallback("Login name : ", "loginname");
			callbacks[1] = new PasswordCallback("Password : ", false);
			callbacks[2] = new ServiceCallback();
			callbacks[3] = new ServletCallback();
			callbacks[4] = new DomainCallback();
			try
			{
				this.callbackHandler.handle(callbacks);
				this.loginName = ((NameCallback)callbacks[0]).getName();
				// A null password from the handler throws here, and the catch turns that into a
				// LoginException.
				this.password = new String(((PasswordCallback)callbacks[1]).getPassword());
				this.serviceName = ((ServiceCallback)callbacks[2]).getServiceName();
				this.request = ((ServletCallback)callbacks[3]).getHttpServletRequest();
				this.domainName = ((DomainCallback)callbacks[4]).getDomainName();
				
				logger.log(Level.FINE,"domainName :: [{0}]", this.domainName);
				
				// Without a servlet request, both the server host and the remote host fall back to
				// the local host name.
				this.serverHostName = this.request == null ? AuthUtil.getLocalHostName() : this.request.getServerName();
				this.hostName = this.request == null ? this.serverHostName : this.request.getRemoteHost();
				logger.log(Level.FINEST,"loginName obtained via callbacks are : {0}",this.loginName);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Error occured while handling callbacks: ",e);
				throw new LoginException("Error occured while handling callbacks");
			}
			// Verify that the two factor login page session values match the login name & domain
			session = request.getSession();
			
			// After an earlier factor has passed, the name and domain are pinned in the session. A
			// mismatch, ignoring case, resets the fields to the pinned values so the finally block
			// reports them, invalidates the session and fails.
			if(session.getAttribute("MULTI_FACTOR_LOGIN_NAME") != null || session.getAttribute("MULTI_FACTOR_DOMAIN_NAME") != null){
				String authLoginName = (String)session.getAttribute("MULTI_FACTOR_LOGIN_NAME");
				String authDomainName = (String)session.getAttribute("MULTI_FACTOR_DOMAIN_NAME");
				if(!this.loginName.equalsIgnoreCase(authLoginName) || !this.domainName.equalsIgnoreCase(authDomainName)){
					this.loginName = authLoginName;
					this.domainName = authDomainName;
					session.invalidate();
					throw new LoginException("ads.login.session_attrib_differs_exception");
				}
			}
			
		
			String authRule = request.getParameter("AUTHRULE_NAME");
			ADSAuthenticator.authRule = authRule;
			//get class name
			Class classToInvoke = Class.forName(className);

			//create object
			ADSAuthInterface authInterface = (ADSAuthInterface) classToInvoke.newInstance();
		
			//Validate the entered loginName and domainName
			if(this.loginName != null && this.domainName != null && (session.getAttribute("MULTI_FACTOR_LOGIN_NAME") == null || session.getAttribute("IS_VALID_USER") == null || (( Boolean ) session.getAttribute("IS_VALID_USER")) == false) )
			{
				// Skipped once the session already marks the user valid within a multi-factor
				// sequence, so later factors do not check the user again.
				boolean isValidUser = authInterface.isValidUser(this.loginName,ADSAuthenticatorUtil.getAAAMappingDomainName(this.domainName));
				
				if(!isValidUser)
				{
					throw new LoginException("ads.login.invalid_user_exception");
				}
				session.setAttribute("IS_VALID_USER",true);
			}
		
			TreeMap < Long, JSONObject > multiFactorAuth = null;
		
			// The config is loaded once per session so that factor statuses set below carry over
			// to the next attempt.
			if ( session.getAttribute("MULTI_FACTOR_AUTH") == null )
			{
				multiFactorAuth = ADSAuthenticatorUtil.getMultiFactorConfig();
				session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
			}
			else
			{
				multiFactorAuth = ( TreeMap < Long, JSONObject > ) session.getAttribute("MULTI_FACTOR_AUTH");
			}
			Long currentAuthFactor = ADSAuthenticatorUtil.getCurrentAuthFactor(multiFactorAuth);
			// The current factor's entry lists its allowed auth options, and the requested rule
			// must be one of them.
			List < ADSAuthDO > authDOs = ( List < ADSAuthDO > ) multiFactorAuth.get(currentAuthFactor).get("AUTHDO_LIST");
		
			//Validate the authentication rule
			if(!ADSAuthenticatorUtil.isValidAuthRule(authDOs,authRule))
			{
				throw new LoginException("ads.login.page.invalid_auth_rule");
			}
			
		
			boolean authResult = this.authenticate();
			// The domain is mapped after authenticate() runs, so the session attributes, the admin
			// check and the principal all use the mapped name.
			domainName = ADSAuthenticatorUtil.getAAAMappingDomainName(domainName);
			
			//if authentication failed return false
			if(!authResult)
			{
				return false; 
			}

			// get the next auth factor; if one remains, forward to it

			// Validate further factors only for non-ADS domains or when TFA is forced
			if(!ADS_AUTHENTICATION.equals(domainName) || ADSTwoFactorHandler.isForceTFAEnabled() ){
				// The current factor is marked complete before the next factor is looked up.
				ADSAuthenticatorUtil.setCurrentAuthFactorStatus( multiFactorAuth, currentAuthFactor, Boolean.TRUE );
				
				Long nextFactorId = ADSAuthenticatorUtil.getNextFactorAuth(multiFactorAuth, currentAuthFactor,this.loginName,domainName);
				
				Boolean isCustomTwoFactorAuthenticated = session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED") != null ? (Boolean) session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED") : false;
				
				// A session already authenticated by custom SSO two-factor has the second factor
				// marked complete, and the lookup is repeated.
				if(isCustomTwoFactorAuthenticated && ADSAuthenticatorUtil.SECOND_FACTOR_AUTH.equals(nextFactorId) ){
					ADSAuthenticatorUtil.setCurrentAuthFactorStatus( multiFactorAuth, nextFactorId, Boolean.TRUE );
					nextFactorId = ADSAuthenticatorUtil.getNextFactorAuth(multiFactorAuth, currentAuthFactor,this.loginName,domainName);
				}
				
				// These attributes are what the identity check at the top of the next attempt
				// compares against.
				session.setAttribute("MULTI_FACTOR_AUTH",multiFactorAuth);
				session.setAttribute("MULTI_FACTOR_LOGIN_NAME",this.loginName);
				session.setAttribute("MULTI_FACTOR_DOMAIN_NAME",domainName);
				
				//Set the two factor tfa authentication session attributes accordingly
				session.setAttribute("TFA_LOGIN_NAME",this.loginName);
				session.setAttribute("TFA_DOMAIN_NAME",domainName);
				
				// Set only for the name "admin" in any case, and only when its user id matches
				// that of admin in the application's own domain.
				if (this.loginName.equalsIgnoreCase("admin") && (AuthUtil.getUserId(this.loginName, domainName) == AuthUtil.getUserId("admin", ADS_AUTHENTICATION))){
					session.setAttribute("isAdmin",true);
				}
				if ( nextFactorId != null )
				{
					// The message carries the "FACTOR_AUTH~" prefix that ADSAuthenticatorServlet
					// looks for in the login_status request attribute, for example
					// "FACTOR_AUTH~2".
					throw new LoginException("FACTOR_AUTH~" + nextFactorId);
				}
			}
		
			//
			// create a user principal with the given name.
			//
			this.accountDO = authInterface.createUserPrincipal(request, this.loginName, serviceName, domainName);
			this.principal = new UserPrincipal(this.loginName);
			Row loginRow = this.accountDO.getRow("AaaLogin");
			Long loginId = (Long)loginRow.get("LOGIN_ID");
			// The AaaLogin row's LOGIN_ID is kept in the session under ADS_SESSION_LOGIN_ID.
			session.setAttribute("ADS_SESSION_LOGIN_ID", loginId);
			
			//after authentication is done remove all the session attributes
			removeTFASessionAttributes(session);

		}
		catch (LoginException le)
		{
			// LoginExceptions keep their message keys. Any other exception is logged and replaced
			// with a generic message.
			throw le;
		}
		catch(Exception e)
		{
			adsLogger.log(Level.INFO,"",e);
			
			throw new LoginException("Error occured during authentication");
		}
		finally
		{
				// Runs on every path, including failures.
				request.setAttribute("LOGIN_NAME",loginName);
				request.setAttribute("DOMAIN_NAME",domainName);
		}
		return true;
	}

	/**
	 * Clears progress and the pinned identity so the next login starts at the first factor.
	 * IS_VALID_USER and isAdmin are left in place.
	 */
	private void removeTFASessionAttributes(HttpSession session) {
		
		session.removeAttribute("MULTI_FACTOR_AUTH");
		
		session.removeAttribute("MULTI_FACTOR_LOGIN_NAME");
	
		session.removeAttribute("MULTI_FACTOR_DOMAIN_NAME");
	    
	    session.removeAttribute("TFA_LOGIN_NAME");
		
	    session.removeAttribute("TFA_DOMAIN_NAME");
	}

}
