/*
 * Shares logins between products through SSO ticket cookies, called for each request with a JSON
 * config. For a user who is already logged in, it handles logout cleanup, issues or refreshes the
 * ticket, and registers the session with SSOutHandler. For an anonymous request carrying another
 * product's ticket, it validates the ticket and forwards to the login form with the ticket as
 * credentials. The IS_CUSTOM_SSO_AUTHENTICATED and CUSTOM_SSO_TICKET session attributes stop the
 * same ticket from being tried twice. Exceptions are printed and not rethrown.
 */
package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.sso.CustomSSOConstants;
import com.calvodex.ads.fw.sso.CustomSSOUserAuthentication;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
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

public class CookieSSOImpl implements CustomSSOConstants
{
    public static boolean authenticated = false;
    /**
     * config supplies LOGOUT_URL, DOMAIN_CONFIG_TABLE, CUSTOM_SSO_AUTH_CLASS and
     * CUSTOM_SSO_USER_AUTH_CLASS, and is also passed to TicketHandler.
     */
    public static void doAction(ServletRequest servletRequest, ServletResponse servletResponse, JSONObject config) throws IOException, ServletException
    {

        Logger out = Logger.getLogger("ADSLogger");

        HttpServletRequest request = (HttpServletRequest)servletRequest;
        HttpServletResponse response = (HttpServletResponse)servletResponse;

        HttpSession session = request.getSession();

        String uri = request.getRequestURI();

        try
        {
            TicketHandler ticketHandler = TicketHandler.init(config);
            String ticket = ticketHandler.getCookie(request, "CUSTOM_SSO_TICKET");
            String appName = ticketHandler.getCookie(request, "CUSTOM_SSO_APP_NAME");
            String tagName = ticketHandler.getCookie(request, "CUSTOM_SSO_APP_TAG_NAME");

            String prodName = CommonUtil.getProductName();

            // An empty app name counts as absent, so the tag name can fill it in next.
            if ((appName != null) && (appName.isEmpty())) {
                appName = null;
            }
            if ((appName == null) && (tagName != null)) {
                appName = CommonUtil.getProductName(CommonUtil.getProductIdByTagName(tagName).toString());
            }
            // A missing tag, or the literal string undefined, is rebuilt from the app name and
            // written back as a cookie for later requests.
            if ((appName != null) && ((tagName == null) || (tagName.equals("undefined")))) {
                tagName = CommonUtil.getProductTagName(CommonUtil.getProductId(appName));
                ticketHandler.setCookie(request, response, "CUSTOM_SSO_APP_TAG_NAME", tagName);
            }
            if ((request.getUserPrincipal() != null) && (AuthUtil.getUserCredential() != null))
            {

                // The path without the context path; for example, context /app and URI
                // /app/logout.do give /logout.do, which counts as a logout if LOGOUT_URL contains
                // it anywhere. The root is excluded because / would match any LOGOUT_URL that
                // contains a slash.
                String logoutURI = uri.substring(request.getContextPath().length());
                String logoutURL = config.optString("LOGOUT_URL");
                if ((!logoutURI.equals("/")) && (logoutURL.indexOf(logoutURI) != -1))
                {
                    out.log(Level.INFO, "Logout URL! Cookie cleanup in action!");
                    ticketHandler.removeTicket(request, response);

                    // The Secure flag is set only when the request is HTTPS and secure cookies are
                    // enabled.
                    Cookie customSSOTicket = new Cookie("NTLM_LOGGED_OUT", "true");
                    customSSOTicket.setSecure(request.isSecure() && CommonUtil.isSecureCookieEnabled());
                    response.addCookie(customSSOTicket);

                    return;
                }
                // A logged-in user without both ticket cookies gets a new ticket written, so other
                // products can pick up the login.
                if ((ticket == null) || (appName == null))
                {
                    out.log(Level.INFO, "Already Authenticated! Set the ticket in cookies");
                    session.setAttribute("Cookie_set", "true");
                    ticketHandler.setTicket(request, response, config);
                }
                if(ticketHandler.getTicketFrmCache(ticket) !=null){
                    Ticket updateTicket = ticketHandler.getTicketFrmCache(ticket);
                    // Keeps the cached ticket's expiry in step with the session: a negative
                    // max-inactive interval maps to -1, which the checks below treat as no expiry;
                    // otherwise it is now in seconds plus the interval, so now T with 1800 gives
                    // T+1800.
                    if(session.getMaxInactiveInterval()<0){
                        updateTicket.validUpTo = -1L;
                    }
                    else{
                        updateTicket.validUpTo = (System.currentTimeMillis() / 1000L + session.getMaxInactiveInterval());
                    }
                    ticketHandler.updateTicket(updateTicket);
                }

                // Skipped when TICKET_FROM_CACHE already equals this ticket; a cached ticket that
                // is missing, invalid, expired, or from another IP without a reverse proxy is
                // replaced by setting a new ticket instead of registering the session.
                if ((SSOutHandler.isSSOutEnabled()) && (ticket != null) && ((session.getAttribute("TICKET_FROM_CACHE") == null) || (!session.getAttribute("TICKET_FROM_CACHE").equals(ticket))))
                {


                    Ticket ticketObject = ticketHandler.getTicketFrmCache(ticket);
                    String clientIPAddress = TicketHandler.getClientIP(request);
                    if ((ticketObject != null) && (clientIPAddress != null) && (ticketObject.isValidTicket) && ((ticketObject.validUpTo > System.currentTimeMillis() / 1000L) || (ticketObject.validUpTo == -1L)) && ((clientIPAddress.equals(ticketObject.ipAddress)) || (ReverseProxyHandler.isReverseProxyIP(request))))
                    {
                        String tableName = config.optString("DOMAIN_CONFIG_TABLE",null);
                        SSOutHandler.addUserSession(request, session, ticketObject, tableName);
                    }
                    else
                    {
                        session.setAttribute("Cookie_set", "true");
                        ticketHandler.setTicket(request, response, config);
                    }
                }
                return;
            }
            // A session already logged in through custom SSO drops its SSO attributes on the first
            // non-root request; the root URI keeps them.
            if ("true".equals(session.getAttribute("IS_CUSTOM_SSO_AUTHENTICATED")))
            {

                if (!uri.equals("/"))
                {
                    out.log(Level.INFO, "Custom SSO is Authenticated. Remove the session attributes!");
                    session.removeAttribute("IS_CUSTOM_SSO_AUTHENTICATED");
                    session.removeAttribute("CUSTOM_SSO_TICKET_DETAILS");
                    session.removeAttribute("CUSTOM_SSO_AUTH_CLASS");
                }
                return;
            }


            // When the flag is false, a ticket equal to the stored CUSTOM_SSO_TICKET is not tried
            // again, while a different ticket is stored and tried.
            if ("false".equals(session.getAttribute("IS_CUSTOM_SSO_AUTHENTICATED")))
            {
                String ssoTicket = (String)session.getAttribute("CUSTOM_SSO_TICKET");
                if (ticket.equalsIgnoreCase(ssoTicket))
                {

                    return;
                }
                session.setAttribute("CUSTOM_SSO_TICKET", ticket);
            }


            // No SSO attempt is made without both cookies, for a ticket from this same product
            // unless it is the parent product, or when the request sets skipCustomSSO to true.
            if ((ticket == null) || (appName == null) || ((appName.equals(prodName)) && (!CommonUtil.isParentProduct())) || ((request.getAttribute("skipCustomSSO") != null) && ((Boolean)request.getAttribute("skipCustomSSO")).booleanValue()))
            {
                return;
            }
            Ticket ticketObj = ticketHandler.getTicket(ticket, appName, request, config);
            String clientIPAddress = TicketHandler.getClientIP(request);
            // The ticket passes only if it exists, the client IP is known, it is marked valid, its
            // validUpTo in epoch seconds is in the future or is -1, and the IP matches the
            // ticket's or the request comes through a reverse proxy; any failure clears all three
            // cookies.
            if ((ticketObj == null) || (clientIPAddress == null) || (!ticketObj.isValidTicket) || ((ticketObj.validUpTo <= System.currentTimeMillis() / 1000L) && (ticketObj.validUpTo != -1L)) || ((!clientIPAddress.equals(ticketObj.ipAddress)) && (!ReverseProxyHandler.isReverseProxyIP(request))))
            {
                out.log(Level.INFO, "Invalid Ticket! Cookie cleanup in action!");
                ticketHandler.removeCookie(request, response, "CUSTOM_SSO_TICKET");
                ticketHandler.removeCookie(request, response, "CUSTOM_SSO_APP_NAME");
                ticketHandler.removeCookie(request, response, "CUSTOM_SSO_APP_TAG_NAME");
                return;
            }
            out.log(Level.INFO, "Valid Ticket! Setting SSO details in session for authentication!");
            session.setAttribute("CUSTOM_SSO_TICKET_DETAILS", ticketObj);

            String customSSOAuthClass = config.optString("CUSTOM_SSO_AUTH_CLASS",null);
            String customSSOUserAuthClass = config.optString("CUSTOM_SSO_USER_AUTH_CLASS",null);
            session.setAttribute("CUSTOM_SSO_AUTH_CLASS", customSSOAuthClass);

            // The optional user authentication class receives the ticket and request before the
            // login fields are read from the ticket below.
            if (customSSOUserAuthClass != null)
            {
                CustomSSOUserAuthentication authenticator = (CustomSSOUserAuthentication)AuthUtil.createInstance(customSSOUserAuthClass);
                authenticator.setUserDomainNamePattern(ticketObj, request);
            }

            session.setAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED", Boolean.valueOf(ticketObj.isTwoFactorAuthenticated));
            request.setAttribute("j_username", ticketObj.loginName);
            // The ticket string serves as the password for the CustomSSOAuthenticator rule set
            // next.
            request.setAttribute("j_password", ticketObj.ticket);
            request.setAttribute("AUTHRULE_NAME", "CustomSSOAuthenticator");
            // Tickets without domain authentication use the application's domain name; a null
            // result leaves the domain attribute unset.
            String domainName = !ticketObj.isDomainAuthentication ? CommonUtil.getApplicationDomainName() : ticketObj.domainName;
            if(domainName != null) {
                request.setAttribute(PAM.DOMAINNAME, domainName);
            }
            session.setAttribute("Cookie_set", "true");
            session.setAttribute("sso_type", "cookie");
            session.setAttribute("authenticated", "true");
            session.setAttribute("CUSTOM_SSO_AUTH_COMPLETED", Boolean.valueOf(true));

            // The forward submits the login with the request attributes set above, while the
            // session flags mark it as a cookie SSO login.
            request.getRequestDispatcher("/adsf/jsp/common/LoginFormSubmit.jsp").forward(request, response);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
