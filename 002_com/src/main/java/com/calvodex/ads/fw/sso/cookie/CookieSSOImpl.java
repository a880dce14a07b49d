/*
 * Handles a request for cookie-based single sign-on by reading the ticket, application-name and
 * tag-name cookies through TicketHandler and filling in whichever of the two names is missing from
 * the other. When the container already has a logged-in user, it handles logout cleanup, issues a
 * ticket cookie, refreshes the cached ticket's expiry and registers the session with SSOutHandler
 * for single sign-out. Otherwise it validates the ticket, stores it in the session and redirects
 * to the login or two-factor URL. Session attributes such as IS_CUSTOM_SSO_AUTHENTICATED and
 * TICKET_FROM_CACHE carry state between requests. Any exception is printed and the method returns
 * without a redirect.
 */
package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.authentication.tfa.ADSTFAHandler;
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

public class CookieSSOImpl implements CustomSSOConstants{


    public static boolean authenticated = false;

    public static void doAction(ServletRequest req, ServletResponse resp, JSONObject config) throws IOException,ServletException
    {
    	Logger out = Logger.getLogger("ADSLogger");
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        HttpSession session = request.getSession(); 
        String uri = request.getRequestURI();
        
        try 
        {
        	
			// The handler is built from this call's config, and all ticket and cookie access below
			// goes through it.
			TicketHandler ticketHandler = TicketHandler.init(config); 
			
		  	String ticket = ticketHandler.getCookie(request,"CUSTOM_SSO_TICKET");
	    	String appName = ticketHandler.getCookie(request, "CUSTOM_SSO_APP_NAME");
	    	String tagName = ticketHandler.getCookie(request, "CUSTOM_SSO_APP_TAG_NAME");
	    	String prodName = CommonUtil.getProductName();
	    	
	    		    	
	    	// An empty app-name cookie counts as absent, so the tag name can still supply the
	    	// product name below.
	    	if (appName != null && appName.isEmpty()) {
	    		appName = null;
			}

			if (appName == null && tagName != null) {
				appName = CommonUtil.getProductName(CommonUtil.getProductIdByTagName(tagName).toString());
			}

			// A tag that is missing or holds the literal text "undefined" is recomputed from the
			// app name and written back as a cookie, so later requests carry it.
			if (appName != null && (tagName == null || tagName.equals("undefined"))) {
				tagName = CommonUtil.getProductTagName(CommonUtil.getProductId(appName));
				ticketHandler.setCookie(request,response,"CUSTOM_SSO_APP_TAG_NAME",tagName);
	    	}
	    	
	    		    	
	    	// A principal plus a stored credential means the container has already logged the user
	    	// in; every path in this branch ends in a return.
	    	if (request.getUserPrincipal() != null  && AuthUtil.getUserCredential() !=null) 
	    	{
	    		// Strips the context path, e.g. URI "/app/logout.do" with context "/app" gives
	    		// "/logout.do", which is then searched for inside LOGOUT_URL. The root "/" is
	    		// excluded because it would match any URL containing a slash.
	    		String logoutURI = uri.substring(request.getContextPath().length());
	    		if(! logoutURI.equals("/") && config.optString("LOGOUT_URL").indexOf(logoutURI) !=-1)
	    		{
	    			out.log(Level.INFO,"Logout URL! Cookie cleanup in action!");
	    			ticketHandler.removeTicket(request, response);
					Cookie customSSOTicket = new Cookie("NTLM_LOGGED_OUT", "true");
	    	    	response.addCookie(customSSOTicket);
	    			return;
	    		}
	    		
	    		// With no ticket or app cookie yet, a new ticket is issued to cookies. The local
	    		// ticket variable stays null, so the sign-out registration below is skipped on
	    		// this request.
	    		if (ticket == null || appName == null) 
	    		{
	    			out.log(Level.INFO,"Already Authenticated! Set the ticket in cookies");
	    			session.setAttribute("Cookie_set", "true");
	    			ticketHandler.setTicket(request, response,config);
	    		}
	    		
	    		
	    		if(ticketHandler.getTicketFrmCache(ticket)!=null)
	    		{
	    			Ticket updateTicket = ticketHandler.getTicketFrmCache(ticket);  
	    			// A negative max inactive interval means the session never times out, so the
	    			// ticket gets -1, which the validity checks treat as no expiry. Otherwise
	    			// expiry is now in seconds plus the interval, e.g. 1000000 plus 1800 gives
	    			// 1001800.
	    			if(session.getMaxInactiveInterval() < 0)
	    			{
	    				updateTicket.validUpTo = -1L;
	    			}
	    			else
	    			{
	    				updateTicket.validUpTo = System.currentTimeMillis() / 1000L + session.getMaxInactiveInterval();
	    			}
	    			ticketHandler.updateTicket(updateTicket);
	    		}
	    		
	    		
	    		// TICKET_FROM_CACHE holds the last ticket that addUserSession registered on this
	    		// session, so a repeat request with the same ticket skips registration.
	    		if(SSOutHandler.isSSOutEnabled() && ticket != null && (session.getAttribute("TICKET_FROM_CACHE")==null || ! session.getAttribute("TICKET_FROM_CACHE").equals(ticket)))
				{
	    			Ticket ticketObject = ticketHandler.getTicketFrmCache(ticket);
		    		// Only a cached ticket that is valid and not expired is registered; otherwise
		    		// a fresh ticket is set in cookies instead.
		    		if(ticketObject!=null && ticketObject.isValidTicket && (ticketObject.validUpTo > System.currentTimeMillis() / 1000L || (ticketObject.validUpTo.longValue()==-1L)))
		    		{
			    		String tableName = config.has("DOMAIN_CONFIG_TABLE")?config.getString("DOMAIN_CONFIG_TABLE"):null;
			    		SSOutHandler.addUserSession(request,session,ticketObject,tableName);
			    		return;
		    		}
		    		
		    		session.setAttribute("Cookie_set", "true");
    				ticketHandler.setTicket(request, response,config);
				}
	    		
	    		return;
	    	}
	    	
	    	
	    	else if("true".equals(session.getAttribute("IS_CUSTOM_SSO_AUTHENTICATED")))
	    	{
	    		// On any URI but the root, the per-login SSO attributes are cleared so they are
	    		// not carried into later requests; a request for the root keeps them.
	    		if(!uri.equals("/"))
	    		{
	    			out.log(Level.INFO,"Custom SSO is Authenticated. Remove the session attributes!");
	    			session.removeAttribute("IS_CUSTOM_SSO_AUTHENTICATED");
		    		session.removeAttribute("CUSTOM_SSO_TICKET_DETAILS");
		    		session.removeAttribute("CUSTOM_SSO_AUTH_CLASS");
	    		}
	    		return;
	    	}
	    	
	    	else if("false".equals(session.getAttribute("IS_CUSTOM_SSO_AUTHENTICATED")))
	    	{
	    		return;
	    	}
	    	
	    	// A ticket issued for this product itself is ignored, except when running as AD360
	    	else if(ticket == null || appName == null || (appName.equals(prodName) && !prodName.equals("CalvoDex AD360")))
	    	{
	    		return;
	    	}
	    	
	    	Ticket ticketObj = ticketHandler.getTicket(ticket,appName,request,config); 
	    	// Rejects a missing, invalid or expired ticket; a validUpTo equal to now already
	    	// counts as expired, while -1 never expires. All three SSO cookies are cleared so
	    	// later requests do not retry the ticket.
	    	if (ticketObj == null || (!ticketObj.isValidTicket) || (ticketObj.validUpTo <= System.currentTimeMillis() / 1000L && ticketObj.validUpTo.longValue()!=-1L))
	    	{
				out.log(Level.INFO,"Invalid Ticket! Cookie cleanup in action!");
				ticketHandler.removeCookie(request, response,"CUSTOM_SSO_TICKET");
				ticketHandler.removeCookie(request, response,"CUSTOM_SSO_APP_NAME");
				ticketHandler.removeCookie(request, response,"CUSTOM_SSO_APP_TAG_NAME");
				return;

			} else
			{
				out.log(Level.INFO,"Valid Ticket! Setting SSO details in session for authentication!");
				session.setAttribute("CUSTOM_SSO_TICKET_DETAILS",ticketObj);

				String customSSOAuthClass = config.has("CUSTOM_SSO_AUTH_CLASS") ? config.getString("CUSTOM_SSO_AUTH_CLASS") : null;
				session.setAttribute("CUSTOM_SSO_AUTH_CLASS", customSSOAuthClass);
				// Builds a relative login URL with a placeholder password (the ticket stays in the session), e.g.
				// "j_security_check?j_username=bob&j_password=******&AUTHRULE_NAME=CustomSSOAuthenticator".
				// It goes through the two-factor page when TFA is configured.
				StringBuilder jURL = new StringBuilder();
				if(ADSTFAHandler.isTFAConfigured()) {
					jURL.append("two_factor_auth?j_username=");
				} else {
					jURL.append("j_security_check?j_username=");
				}
				// The login name is form-encoded in ISO-8859-1, so "a b" becomes "a+b".
				jURL.append(URLEncoder.encode(ticketObj.loginName, "ISO-8859-1"));
				jURL.append("&j_password=");
				jURL.append("******");
				jURL.append("&");
				jURL.append("AUTHRULE_NAME");
				jURL.append("=");
				jURL.append("CustomSSOAuthenticator");

				// Tickets without domain authentication use the application's own domain name; a
				// null domain leaves the parameter off.
				String domainName = !ticketObj.isDomainAuthentication ? CommonUtil.getApplicationDomainName() : ticketObj.domainName;
				if (domainName != null){
					jURL.append("&domainName="); 
					jURL.append(URLEncoder.encode(domainName, "ISO-8859-1")); 
				}
				
				session.setAttribute("Cookie_set","true");
	    		session.setAttribute("sso_type", "cookie");
				session.setAttribute("authenticated", "true");
				
				// The URL is relative, so the client resolves it against the current request URL.
				response.sendRedirect(jURL.toString());
			}
    	
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }

}
