/*
 * Abstract JAAS login module that runs one factor of a multi-factor login per call and leaves the
 * credential check to the subclass's authenticate(). It reads credentials through callbacks and
 * keeps factor progress in the HTTP session. It loads the class named by the
 * MULTI_FACTOR_AUTH_IMPL_CLASS product parameter to validate the user and build the account
 * DataObject. While factors remain, login throws a LoginException reading FACTOR_AUTH~ plus the
 * next factor id; after the last one it sets the principal and clears the factor state.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.lm.Authenticator;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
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

public abstract class ADSAuthenticator extends Authenticator
{
	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * Logins whose mapped domain equals this value skip factor tracking and get a principal after
	 * one successful authenticate().
	 */
	public static final String ADS_AUTHENTICATION = CommonUtil.getApplicationDomainName();

	/**
	 * Session variable
     */
	public HttpSession session = null;
	
	/**
	 * static class name
	 */
	public static String className = null;
	
	/**
	 * Authentication rule name
	 */
	public static String authRule = null;
	
	static {
		// Read once at class load; if the parameter is absent or names no loadable class, every
		// login fails with a wrapped LoginException.
		className = CommonUtil.getProductParamValue("MULTI_FACTOR_AUTH_IMPL_CLASS");
    }
	
	/**
	 * Overriding the initialize method of Authenticator
	 */
	public void initialize(final Subject subject, final CallbackHandler callbackHandler, final Map sharedState, final Map options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        ADSAuthenticator.logger.log(Level.FINEST, "intialized with subject : {0}, cbh : {1}, sharedState : {2} & options : {3}", new Object[] { subject, callbackHandler, sharedState, options });
    }
	
	/**
	 * Actual login implementation method
	 */
	public boolean login() throws LoginException{
			try{
				if (this.callbackHandler == null) {
		            throw new LoginException("No callbackHandler specified");
		        }
		        // The handler fills all five callbacks in one call and the results are read back
		        // by index, so this order must match the casts below.
		        final Callback[] callbacks = new Callback[5];
		        callbacks[0] = new NameCallback("Login name : ", "loginname");
		        callbacks[1] = new PasswordCallback("Password : ", false);
		        callbacks[2] = new ServiceCallback();
		        callbacks[3] = new ServletCallback();
		        callbacks[4] = new DomainCallback();
		        try {
		            this.callbackHandler.handle(callbacks);
		            this.loginName = ((NameCallback)callbacks[0]).getName();
		            this.password = new String(((PasswordCallback)callbacks[1]).getPassword());
		            this.serviceName = ((ServiceCallback)callbacks[2]).getServiceName();
		            this.request = ((ServletCallback)callbacks[3]).getHttpServletRequest();
		            this.domainName = ((DomainCallback)callbacks[4]).getDomainName();
		            ADSAuthenticator.logger.log(Level.FINE, "domainName :: [{0}]", this.domainName);
		            this.serverHostName = ((this.request == null) ? AuthUtil.getLocalHostName() : this.request.getServerName());
		            this.hostName = ((this.request == null) ? this.serverHostName : this.request.getRemoteHost());
		            ADSAuthenticator.logger.log(Level.FINEST, "loginName obtained via callbacks are : {0}", this.loginName);
		        }
		        catch(Exception e){
		        	ADSAuthenticator.logger.log(Level.SEVERE,"Error occured while handling callbacks: ",e);
		        	LoginException le=new LoginException("Error occured while handling callbacks");
		        	throw le;
		        }
		        
		        this.session = this.request.getSession();
		        
		        // After an earlier factor succeeded, the session is bound to that user and domain;
		        // a call naming another one restores the stored names for the finally block,
		        // invalidates the session and fails.
		        if(this.session.getAttribute("MULTI_FACTOR_LOGIN_NAME")!=null || this.session.getAttribute("MULTI_FACTOR_DOMAIN_NAME")!=null){
		        	String authLoginName = (String)this.session.getAttribute("MULTI_FACTOR_LOGIN_NAME");
		        	String authDomainName = (String)this.session.getAttribute("MULTI_FACTOR_DOMAIN_NAME");
		        	if(!(this.loginName.equalsIgnoreCase(authLoginName)) || !(this.domainName.equalsIgnoreCase(authDomainName))){
		        		this.loginName=authLoginName;
		        		this.domainName=authDomainName;
		        		this.session.invalidate();
		        		throw new LoginException("ads.login.session_attrib_differs_exception");
		        	}
		        }
		        
		        String authRule = request.getParameter("AUTHRULE_NAME");
		        ADSAuthenticator.authRule = authRule;
		        Class classToInvoke = Class.forName(ADSAuthenticator.className);
				ADSAuthInterface authInterface =(ADSAuthInterface) classToInvoke.newInstance();
				if(this.loginName!=null && this.domainName!=null){
					// Existence is checked against the mapped domain at most once per session: the
					// check is skipped only when a prior factor stored the login name and
					// IS_VALID_USER is true.
					if(this.session.getAttribute("MULTI_FACTOR_LOGIN_NAME")==null || this.session.getAttribute("IS_VALID_USER")==null || !((Boolean)this.session.getAttribute("IS_VALID_USER"))){
						boolean isValidUser = authInterface.isValidUser(this.loginName,ADSAuthenticatorUtil.getAAAMappingDomainName(this.domainName));
						if(!isValidUser){
							throw new LoginException("ads.login.invalid_user_exception");
						}
						this.session.setAttribute("IS_VALID_USER", true);
					}
				}
				// Built on the first call of a session and reused afterwards, so the status
				// updates below carry over between factors.
				TreeMap<Long, JSONObject> multiFactorAuth = null;
				if(this.session.getAttribute("MULTI_FACTOR_AUTH")==null){
					multiFactorAuth = ADSAuthenticatorUtil.getMultiFactorConfig();
					this.session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
				}
				else{
					multiFactorAuth=(TreeMap<Long, JSONObject>) this.session.getAttribute("MULTI_FACTOR_AUTH");
				}
				Long currentAuthFactor = ADSAuthenticatorUtil.getCurrentAuthFactor(multiFactorAuth);
				List<ADSAuthDO> authDOs =(List<ADSAuthDO>)multiFactorAuth.get(currentAuthFactor).get("AUTHDO_LIST");
				
				// Rejects a request whose AUTHRULE_NAME fails isValidAuthRule for the current
				// factor's authenticators, before any credentials are checked.
				if(!ADSAuthenticatorUtil.isValidAuthRule(authDOs, authRule)){
					throw new LoginException("ads.login.page.invalid_auth_rule");
				}
				// The subclass sees the original domain; only afterwards is it replaced by its AAA
				// mapping, which the rest of the method and the finally block use.
				boolean authResult = this.authenticate();
				this.domainName = ADSAuthenticatorUtil.getAAAMappingDomainName(this.domainName);
				if(!authResult){
					return false;
				}
				// Marks the current factor done and asks for the next; a null id lets the login
				// complete in this call.
				if(!ADS_AUTHENTICATION.equals(this.domainName)){
					ADSAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth,currentAuthFactor,Boolean.TRUE);
					Long nextFactorId = ADSAuthenticatorUtil.getNextFactorAuth(multiFactorAuth,currentAuthFactor,this.loginName,this.domainName);
					// A custom SSO flag also satisfies the second factor. For example, factor 1
					// succeeds, the next id equals SECOND_FACTOR_AUTH and the flag is true, so
					// that factor is marked done and the next id is computed again from factor 1.
					Boolean isCustomTwoFactorAuthenticated = this.session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED")!=null ?(Boolean)this.session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED") :false;
					if(isCustomTwoFactorAuthenticated && nextFactorId != null && nextFactorId.equals(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH)){
						ADSAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth,nextFactorId,Boolean.TRUE);
						nextFactorId = ADSAuthenticatorUtil.getNextFactorAuth(multiFactorAuth,currentAuthFactor,this.loginName,this.domainName);
					}
					// Binds the session to this user and mapped domain so the check near the top
					// of the next call can detect a switch.
					this.session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
					this.session.setAttribute("MULTI_FACTOR_LOGIN_NAME", this.loginName);
					this.session.setAttribute("MULTI_FACTOR_DOMAIN_NAME", this.domainName);
					this.session.setAttribute("TFA_LOGIN_NAME", this.loginName);
					this.session.setAttribute("TFA_DOMAIN_NAME", this.domainName);
					if(nextFactorId!=null){
						// For example, a next id of 2 produces the message FACTOR_AUTH~2.
						throw new LoginException("FACTOR_AUTH~"+nextFactorId);
					}
				}
				// The account DataObject must contain an AaaLogin row; its LOGIN_ID is kept in the
				// session.
				this.accountDO= authInterface.createUserPrincipal(this.request,this.loginName,this.serviceName,this.domainName);
				this.principal = new UserPrincipal(this.loginName);
				Row loginRow = this.accountDO.getRow("AaaLogin");
				Long loginId = (Long)loginRow.get("LOGIN_ID");
				this.session.setAttribute("ADS_SESSION_LOGIN_ID", loginId);
				// IS_VALID_USER stays set, but with the login name removed the next login call
				// validates the user again and rebuilds the factor configuration.
				removeTFASessionAttributes(this.session);
			}
			catch(LoginException le){
				// LoginExceptions, including the FACTOR_AUTH~ signal, pass through unchanged;
				// other errors are wrapped with their cause.
				throw le;
			}
			catch(Exception e){
				out.log(Level.INFO,"",e);
				LoginException le = new LoginException("Error occured during authentication");
				le.initCause(e);
				throw le;
			}
			finally{
				// Runs on success, failure and factor hand-off alike, exposing the possibly
				// restored or mapped names.
				this.request.setAttribute("LOGIN_NAME",this.loginName );
		        this.request.setAttribute("DOMAIN_NAME", this.domainName);
			}
			return true;
	}
	
	private void removeTFASessionAttributes(HttpSession session){
		session.removeAttribute("MULTI_FACTOR_AUTH");
		session.removeAttribute("MULTI_FACTOR_LOGIN_NAME");
		session.removeAttribute("MULTI_FACTOR_DOMAIN_NAME");
		session.removeAttribute("TFA_LOGIN_NAME");
		session.removeAttribute("TFA_DOMAIN_NAME");
	}
}
