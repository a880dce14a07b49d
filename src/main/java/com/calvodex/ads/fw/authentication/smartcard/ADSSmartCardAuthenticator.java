/*
 * Authenticates a login with a client smart card. It refuses when smart card login is disabled or
 * a restart is pending, then has SmartCardHandler authorize the request's certificates and copies
 * the login and domain names from the returned table. It succeeds only if that domain exists. Each
 * LoginException is rethrown with its message looked up in the request's bundle; any other
 * exception is printed and false is returned.
 */
package com.calvodex.ads.fw.authentication.smartcard;

import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.domain.ADSDomainHandler;

import javax.security.auth.login.LoginException;

public class ADSSmartCardAuthenticator extends ADSAuthenticator
{
	@Override
	public boolean authenticate() throws LoginException
	{
		ADSResourceBundle rb = null;
		boolean result = false;
		try
		{
			rb = I18N.getInstance().getBundle(request);
			if(!SmartCardHandler.isSmartCardEnabled())
			{
				throw new LoginException("ads.login.smartcard_authentication_error.smart_card_login_is_disabled");
			}
			if(SmartCardHandler.getIsRestartRequired())
			{
				throw new LoginException("ads.login.smartcard_authentication_error.restart_product_for_smartcard_changes_to_reflect");
			}
			java.util.Hashtable hash = SmartCardHandler.authorizeUsingCertificates(request);
			Boolean isAuthorized = (Boolean) hash.get("IS_AUTHORIZED");
			// Unboxing throws NullPointerException if the table has no IS_AUTHORIZED entry; the
			// generic catch then returns false.
			if(!isAuthorized)
			{
				String errorMsg = (String) hash.get("ErrorMessage");
				// An empty handler message is swapped for a generic bundle key, so the rethrow
				// below still has a key to resolve.
				if("".equals(errorMsg))
				{
					throw new LoginException("ads.login.smartcard_authentication_error.unable_to_login_using_smart_card");
				}
				else
				{
					throw new LoginException(errorMsg);
				}
			}
			loginName = (String) hash.get("LOGIN_NAME");
			domainName = (String) hash.get("DOMAIN_NAME");
	
			// An unknown domain is not an exception: result stays false and the caller gets a
			// plain failure.
			if(ADSDomainHandler.checkDomainExists(domainName))
			{
				result = true;
			}
		}
		catch (LoginException loginException) {
			logger.log(java.util.logging.Level.INFO, "LoginException with loginName " + loginName + " error Message" + loginException.getMessage());
			logger.log(java.util.logging.Level.INFO, "", loginException);
			// The message is looked up as a bundle key, so any LoginException raised in the try
			// block must carry a key.
			throw new LoginException(rb.getString(loginException.getMessage()));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
}
