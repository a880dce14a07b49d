/*
 * Authenticates a login that an earlier single sign-on step has already set up in the HTTP
 * session, choosing the path by the session attribute sso_type. For "cookie", a Ticket and an
 * authenticator class name are read from the session and the class is created through AuthUtil; it
 * must accept the account and then the ticket, and each failure becomes a LoginException with a
 * localized message. For "ntlm", the user name and domain come from a stored jespa request and go
 * to the same kind of authenticator, and failures are recorded on the request instead of thrown. A
 * missing or other sso_type returns false.
 */
package com.calvodex.ads.fw.sso;

import com.adventnet.authentication.lm.ADAuthenticator;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.sso.cookie.Ticket;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

import jespa.http.HttpSecurityServletRequest;
import jespa.security.SecurityPrincipal;

/**
 * Uses fields inherited from ADAuthenticator (request, loginName, domainName, accountDO and the
 * logger called on entry); accountDO carries the account record out of authenticate.
 */
public class CustomSSOAuthHandler extends ADAuthenticator {

	private static Logger out = Logger.getLogger("ADSLogger");

	@Override
	public boolean authenticate() throws LoginException {
		logger.log(Level.INFO,
				"CustomSSOAuthenticator invoked with loginName '{0}' and domainName '{1}'",
				new String[] { loginName, domainName });
		boolean result = false;
		HttpSession session = request.getSession();
		try {
			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(
					request);
			if (session.getAttribute("sso_type") != null
					&& session.getAttribute("sso_type").equals("cookie")) {
				Ticket ticket = (Ticket) session
						.getAttribute(CustomSSOConstants.CUSTOM_SSO_TICKET_DETAILS);
				String authClass = (String) session
						.getAttribute(CustomSSOConstants.CUSTOM_SSO_AUTH_CLASS);

				// Reset to "false" before any check, so a rejected ticket or a thrown exception
				// leaves the session marked as not authenticated; it turns "true" only after the
				// authenticator succeeds.
				session.setAttribute(
						CustomSSOConstants.IS_CUSTOM_SSO_AUTHENTICATED, "false");

				if (ticket != null) {
					CustomSSOAuthenticator authenticator = (CustomSSOAuthenticator) AuthUtil
							.createInstance(authClass);
					authenticator.init(ticket);
					// accountDO is taken before validation and again after authenticate, so it
					// holds what the authenticator exposes even when the login is then refused.
					accountDO = authenticator.getDataObject();

					if (authenticator.isValidAccount()) {
						if (authenticator.authenticate()) {
							accountDO = authenticator.getDataObject();
							authenticator.setSessionAttributes(request);
							result = true;

							session.setAttribute(
									CustomSSOConstants.IS_CUSTOM_SSO_AUTHENTICATED,
									"true");
							request.setAttribute(
									"AUTHENTICATE_BYEPASS",
									Boolean.TRUE);
						} else {
							throw new LoginException(
									resourceBundle
											.getString("ads.login.authentication_error_auth_failed_invalid_ticket"));
						}
					} else {
						throw new LoginException(
								resourceBundle
										.getString("ads.login.authentication_error_invalid_account"));
					}
				} else {
					throw new LoginException(
							resourceBundle
									.getString("ads.login.authentication_error_auth_failed_invalid_ticket"));
				}

			} else if (session.getAttribute("sso_type") != null
					&& session.getAttribute("sso_type").equals("ntlm")) {

				Properties ntlmProperties = new Properties();
				HttpSecurityServletRequest jespaReq = 
						(HttpSecurityServletRequest) session.getAttribute("JESPA_REQUEST");
				SecurityPrincipal jespaPrincipal = (SecurityPrincipal) jespaReq.getUserPrincipal();
				String username = jespaPrincipal.getUsername();
				String domain = jespaPrincipal.getDomain();
				
				try {
					String status = (String) session.getAttribute("ntlm");
					// Only a "success" status fills the properties; otherwise init below gets an
					// empty Properties and the outcome is left to the authenticator.
					if ("success".equals(status)) {
						ntlmProperties.put("loginName", username);
						ntlmProperties.put("domainName", domain);
						ntlmProperties.put("serviceName", "System");
					}
					// Removed once its principal has been read, whatever the status was.
					session.removeAttribute("JESPA_REQUEST");
				} catch (Exception e) {
					e.printStackTrace();
					out.log(Level.INFO, e.getMessage());
				}

				try {
					// Create and init the configured authenticator; on failure
					// the error message is stored on the request
					String authClass = (String) session
							.getAttribute(CustomSSOConstants.CUSTOM_SSO_AUTH_CLASS);

					out.log(Level.INFO, "authClass="+authClass);
					
					CustomSSOAuthenticator authenticator = 
							(CustomSSOAuthenticator) AuthUtil.createInstance(authClass);
					
					authenticator.init(ntlmProperties);
					authenticator.ntlmAuthenticate();
					accountDO = authenticator.getDataObject();

					authenticator.setSessionAttributes(request);
					// Returns straight away on success; unlike the cookie path, neither the
					// IS_CUSTOM_SSO_AUTHENTICATED flag nor the bypass request attribute is set
					// here.
					return true;

				} catch (Exception e) {
					request.setAttribute("NTLM_ERROR_STATUS", e.getMessage());
					e.printStackTrace();
					result = false;
				}

			}
		} catch (Exception e) {
			// Every exception, including the LoginExceptions thrown above, is wrapped again as a
			// new LoginException that keeps only the message, so callers see the localized text
			// but not the original exception type.
			e.printStackTrace();
			throw new LoginException(e.getMessage());
		}
		return result;
	}

}
