/*
 * Reads the custom SSO cookies (ticket, app name, app tag) and keeps them in step with the servlet
 * session and a ticket cache. For a user who already has a container login, it either clears
 * cookies on a logout URL or issues and refreshes a ticket. Otherwise it checks session flags from
 * earlier custom SSO attempts. If none of these apply, it validates the ticket and redirects to
 * form login using a dedicated auth rule.
 */
package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.sso.CustomSSOConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class CookieSSOImpl implements CustomSSOConstants {

	public static boolean authenticated = false;

	/**
	 * Each branch ends by returning or by sending a redirect, so later stages run only when
	 * earlier ones do not apply.
	 */
	public static void doAction(ServletRequest servletRequest, ServletResponse servletResponse, JSONObject config) throws IOException, ServletException {
		Logger out = Logger.getLogger("ADSLogger");
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		HttpSession session = request.getSession();
		String uri = request.getRequestURI();

		try {
			TicketHandler ticketHandler = TicketHandler.init(config);
			String ticket = ticketHandler.getCookie(request, "CUSTOM_SSO_TICKET");
			String appName = ticketHandler.getCookie(request, "CUSTOM_SSO_APP_NAME");
			String tagName = ticketHandler.getCookie(request, "CUSTOM_SSO_APP_TAG_NAME");
			String prodName = CommonUtil.getProductName();
			// An empty app name is treated as absent, so the tag-name lookup below can fill it in.
			if(appName != null && appName.isEmpty()){
				appName = null;
			}
			
			if(appName == null && tagName != null){
				appName =  CommonUtil.getProductName(CommonUtil.getProductIdByTagName(tagName).toString());
			}

			// The tag cookie may hold the literal "undefined". In that case, or when it is
			// missing, the tag is derived from the app name and written back as a cookie.
			if(appName != null && (tagName == null || tagName.equals("undefined"))){
				tagName = CommonUtil.getProductTagName(CommonUtil.getProductId(appName));
				ticketHandler.setCookie(request, response, "CUSTOM_SSO_APP_TAG_NAME", tagName);
			}

			if ((request.getUserPrincipal() != null) && (AuthUtil.getUserCredential() != null)) {
				
				// Strips the context path, e.g. URI "/app/logout.do" with context "/app" gives
				// "/logout.do". That value is searched for inside the configured LOGOUT_URL, and
				// the root "/" is excluded from this match.
				String logoutURI = uri.substring(request.getContextPath().length());
				
				if (!logoutURI.equals("/") && (config.optString("LOGOUT_URL").indexOf(logoutURI)) != -1) {
					out.log(Level.INFO, "Logout URL! Cookie cleanup in action!");
					ticketHandler.removeTicket(request,response);
					Cookie customSSOTicket = new Cookie("NTLM_LOGGED_OUT","true");
					response.addCookie(customSSOTicket);
					return;
				} 

				// A logged-in user missing either cookie gets a ticket issued through setTicket.
				if ((ticket == null) || (appName == null)) {
					out.log(Level.INFO, "Already Authenticated! Set the ticket in cookies");
					session.setAttribute("Cookie_set", "true");
					ticketHandler.setTicket(request,response,config);
				}
				if(ticketHandler.getTicketFrmCache(ticket) != null){
					Ticket updateTicket = ticketHandler.getTicketFrmCache(ticket);
					// Expiry is in epoch seconds, e.g. now 1000 with an 1800 s timeout gives 2800.
					// A negative session timeout is stored as -1, which the validity checks below
					// accept as never expiring.
					if(session.getMaxInactiveInterval() < 0){
						updateTicket.validUpTo = -1L;
					}else{
						updateTicket.validUpTo = ((System.currentTimeMillis() / 1000L) + session.getMaxInactiveInterval());
					}

					ticketHandler.updateTicket(updateTicket);
				}
				
				if (SSOutHandler.isSSOutEnabled() && ticket != null) {
					// Skipped when the session's TICKET_FROM_CACHE attribute already equals this
					// ticket.
					if(session.getAttribute("TICKET_FROM_CACHE") == null || !session.getAttribute("TICKET_FROM_CACHE").equals(ticket)){
						Ticket ticketObject = ticketHandler.getTicketFrmCache(ticket);
						// A cached ticket counts as live when flagged valid and either unexpired
						// or -1. Otherwise a new ticket is issued.
						if(ticketObject != null && ticketObject.isValidTicket && (ticketObject.validUpTo >  (System.currentTimeMillis() / 1000L) || (ticketObject.validUpTo) == -1)) {
							String tableName = config.has("DOMAIN_CONFIG_TABLE") ? config.getString("DOMAIN_CONFIG_TABLE") : null;
							SSOutHandler.addUserSession(request, session, ticketObject, tableName);
						} else {
							session.setAttribute("Cookie_set", "true");
							ticketHandler.setTicket(request,response,config);
						}
					}
				}	
				return;
					
			} else if ("true".equals(session.getAttribute("IS_CUSTOM_SSO_AUTHENTICATED"))){
				// After a custom SSO login, these attributes are cleared on the next request for
				// any path other than "/".
				if (!uri.equals("/")) {
					out.log(Level.INFO, "Custom SSO is Authenticated. Remove the session attributes!");
					session.removeAttribute("IS_CUSTOM_SSO_AUTHENTICATED");
					session.removeAttribute("CUSTOM_SSO_TICKET_DETAILS");
					session.removeAttribute("CUSTOM_SSO_AUTH_CLASS");
				}
				return;
			} else if("false".equals(session.getAttribute("IS_CUSTOM_SSO_AUTHENTICATED"))){
				// After an earlier failed attempt, the same ticket (compared ignoring case) is not
				// retried. A different ticket is recorded and validated below.
				String ssoTicket = (String) session.getAttribute("CUSTOM_SSO_TICKET");
				if(ticket.equalsIgnoreCase(ssoTicket)){
					return;
				}
				session.setAttribute("CUSTOM_SSO_TICKET", ticket);
			}
			
			// Stops when a cookie is missing, when the app is this product and it is not a parent
			// product, or when the request carries skipCustomSSO set to true.
			if ((ticket == null) || (appName == null) || (((appName.equals(prodName))) && !CommonUtil.isParentProduct())
					|| ((request.getAttribute("skipCustomSSO") != null) && ((Boolean) request.getAttribute("skipCustomSSO")).booleanValue() == true)) {
				return;
			}

			Ticket ticketObj = ticketHandler.getTicket(ticket, appName, request, config);

			// Same liveness rule as above. On failure all three cookies are removed, so later
			// requests fall back to normal login.
			if ((ticketObj == null) || (ticketObj.isValidTicket == false)
					|| !(ticketObj.validUpTo > (System.currentTimeMillis() / 1000L) || (ticketObj.validUpTo) == -1)) {
				out.log(Level.INFO, "Invalid Ticket! Cookie cleanup in action!");
				ticketHandler.removeCookie(request, response, "CUSTOM_SSO_TICKET");
				ticketHandler.removeCookie(request, response, "CUSTOM_SSO_APP_NAME");
				ticketHandler.removeCookie(request, response, "CUSTOM_SSO_APP_TAG_NAME");
			} else {
				out.log(Level.INFO, "Valid Ticket! Setting SSO details in session for authentication!");
				session.setAttribute("CUSTOM_SSO_TICKET_DETAILS", ticketObj);
				String customSSOAuthClass = config.has("CUSTOM_SSO_AUTH_CLASS") ? config.getString("CUSTOM_SSO_AUTH_CLASS")
						: null;
				session.setAttribute("CUSTOM_SSO_AUTH_CLASS", customSSOAuthClass);
				session.setAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED", ticketObj.isTwoFactorAuthenticated);

				// Form login with a placeholder password; the custom SSO auth rule reads the ticket from the session.
				StringBuilder jURL = new StringBuilder();
				jURL.append("j_security_check?j_username=");
				jURL.append(ticketObj.loginName);
				jURL.append("&j_password=");
				jURL.append("******");
				jURL.append("&");
				jURL.append("AUTHRULE_NAME");
				jURL.append("=");
				jURL.append("CustomSSOAuthenticator");
				
				// Non-domain logins use the application's domain name, while domain logins use the
				// ticket's. The name is URL-encoded as ISO-8859-1 and omitted when null.
				String domainName = !ticketObj.isDomainAuthentication ? CommonUtil.getApplicationDomainName() : ticketObj.domainName;
				if (domainName != null) {
					jURL.append("&domainName=");
					jURL.append(URLEncoder.encode(domainName, "ISO-8859-1"));
				}
				session.setAttribute("Cookie_set", "true");
				session.setAttribute("sso_type", "cookie");
				session.setAttribute("authenticated", "true");
				
				// The relative URL is resolved against the current request URL by the servlet
				// container.
				response.sendRedirect(jURL.toString());
			}			
		} catch (Exception e) {
			// Any exception is only printed, and doAction returns normally without reporting it to
			// the caller.
			e.printStackTrace();
		}
	}
}
