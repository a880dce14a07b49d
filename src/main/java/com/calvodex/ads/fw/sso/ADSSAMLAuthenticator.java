/*
 * Authenticates a user who arrives through SAML, as a subclass of ADSAuthenticator. setRequest
 * must supply the request and session first. authenticate then runs the SAML implementation's
 * preAuth and asks the configured product authenticator whether the user may log in. It also
 * records in the session that the login came through SAML and carries a pending remember-me choice
 * forward. Any failure is converted into a LoginException.
 */
package com.calvodex.ads.fw.sso;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.iamapps.interfaces.SAMLInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ADSSAMLAuthenticator extends ADSAuthenticator {

	protected static Logger logger = Logger.getLogger("ADSLogger");
	public ADSSAMLAuthenticator() {
	}
	public ADSSAMLAuthenticator(String loginName, String domainName){
		this.loginName = loginName;
		this.domainName = domainName;
	}
	/**
	 * authenticate reads both of these fields, so this must be called first.
	 */
	public void setRequest(HttpServletRequest request) {
		this.request = request;
		this.session = request.getSession();
	}
	
	@Override
	public boolean authenticate() throws LoginException {
		boolean result = false;
		String errMsg=null;
		try { 
			
			SAMLInterface samlImplClass = (SAMLInterface)ObjectFactory.getInstance().getImpl("SAML_IMPL_CLASS");
			// The flag is reset to "false" first and set to "true" only after the product check
			// passes, so a failure at any step leaves it "false".
			request.getSession().setAttribute("IS_LOGIN_VIA_SAML", "false");
			samlImplClass.preAuth(request, loginName);
			Long productId = CommonUtil.getProductId();
			JSONObject prodAuthApi = CommonUtil.getProductParamValue(productId);
			String productAuthClass = prodAuthApi.optString("PRODUCT_AUTHENTICATION_CLASS", "com.calvodex.ads.fw.authentication.ADSProductAuthenticator");
			ADSProductAuthenticator adsProductAuthenticator = (ADSProductAuthenticator) Class.forName(productAuthClass).newInstance();
			// The product authenticator may return a canonical login and domain name; optString
			// keeps the current values when those keys are absent.
			JSONObject userDetails = adsProductAuthenticator.isValidToLogin(loginName, domainName, serviceName);
			loginName = userDetails.optString("LOGIN_NAME", loginName);
			domainName = userDetails.optString("DOMAIN_NAME", domainName);
			request.getSession().setAttribute("IS_LOGIN_VIA_SAML", "true");
			Object isRememberMeEnabled = session.getAttribute("isRememberMeEnabled");
            // Objects.equals with Boolean true matches only a stored Boolean TRUE, not the string
            // "true".
            if (Objects.equals(isRememberMeEnabled, true)) {
                session.setAttribute("UpdateRemCookie", true);
                session.removeAttribute("isRememberMeEnabled");
                session.setAttribute("authenticatedUserId", AuthUtil.getUserId(loginName, domainName));
			}
		} catch (Exception e) {
			// The error text comes from the exception message, then from the cause's localized
			// message, then from the generic invalid-login key.
			errMsg = null != e.getMessage() ? e.getMessage() : (null != e.getCause() ? e.getCause().getLocalizedMessage() : null);
			errMsg = null == errMsg ? "ads.login.common.error.invalid_login" : errMsg;
			logger.log(Level.INFO, "Error Occured in Authenticating User : "+e.getMessage());
			throw new javax.security.auth.login.LoginException(errMsg);
		}
		result = true;
		return result;
	}

}
