/*
 * Filter that carries sign-on between products through two cookies: a ticket and the name of the
 * app that issued it. For a logged-in user it writes those cookies, or removes the ticket on the
 * logout URL. For an anonymous request holding a valid ticket from another app, it stores the
 * ticket in the session and redirects to j_security_check under the custom SSO auth rule. Once the
 * session flag IS_CUSTOM_SSO_AUTHENTICATED holds "true" or "false", the ticket steps are skipped.
 * doFilter runs the whole flow; the static doAction repeats the ticket steps with its settings
 * read from JSON params.
 */
package com.calvodex.ads.fw.sso;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CustomSSOFilter implements Filter, CustomSSOConstants
{	
    private static Logger out = Logger.getLogger("ADSLogger");    
    private RequestDispatcher root = null;
    private FilterConfig config = null;    
    /**
     * Reassigned from the filter config in each doFilter call that reaches the ticket steps, and
     * read only right after.
     */
    protected TicketHandler ticketHandler;
	
    public void destroy() 
	{
        this.root = null;
    }

    public void init(FilterConfig filterConfig)
    {
        this.config = filterConfig;		
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
    {   
		HttpURLConnection connection=null;
		BufferedReader in = null;
		// Records whether the chain has run, so the catch block does not pass the request on a
		// second time.
		boolean chainCalled = false;
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        HttpSession session = request.getSession();
        String uri = request.getRequestURI();
		
		try
		{
			// Computed once through CommonUtil.isProductIntegrated and then cached in the servlet
			// context for every later request.
			Object isIntegrated = session.getServletContext().getAttribute(IS_PRODUCT_INTEGRATED);
			if (isIntegrated == null)
			{
				isIntegrated = CommonUtil.isProductIntegrated();
				session.getServletContext().setAttribute(IS_PRODUCT_INTEGRATED, isIntegrated);
			}
			// A value that is not a Boolean throws ClassCastException here; the catch then passes
			// the request on.
			if (!(Boolean)isIntegrated)
			{
				out.log(Level.INFO,"Product Not Integrated! Do Nothing!");
				chainCalled = true;
				filterChain.doFilter(servletRequest, servletResponse);
				return;
			}
			String excludedURLs = config.getInitParameter(EXCLUDE_URL_PATTERN);
			// Pattern.matches needs the whole URI to match: "/api/.*" matches "/api/x" but not
			// "/app/api/x".
			if (excludedURLs != null && Pattern.matches(excludedURLs, uri))  {
				chainCalled = true;
			    	out.log(Level.INFO,"Excluded URL : {0}! Do Nothing!",uri);
				filterChain.doFilter(servletRequest, servletResponse);
				return;
			}
			// On the root URI "/" the SSO attributes are kept; the first request to any other URI
			// clears them.
			if ("true".equals(session.getAttribute(IS_CUSTOM_SSO_AUTHENTICATED))) 
			{
				if (!uri.equals("/"))
				{
					out.log(Level.INFO,"Custom SSO is Authenticated. Remove the session attributes!");
					session.removeAttribute(IS_CUSTOM_SSO_AUTHENTICATED);
					session.removeAttribute(CUSTOM_SSO_TICKET_DETAILS);
					session.removeAttribute(CUSTOM_SSO_AUTH_CLASS);
				}
				chainCalled = true;
				filterChain.doFilter(servletRequest, servletResponse);
				return;
			}			
			// A "false" flag lets every later request of the session through without looking at
			// tickets.
			if ("false".equals(session.getAttribute(IS_CUSTOM_SSO_AUTHENTICATED)))
			{
				chainCalled = true;
				filterChain.doFilter(servletRequest, servletResponse);
				return;
			}			
			this.ticketHandler = TicketHandler.init(config);			
			String ticket = this.ticketHandler.getCookie(request, CUSTOM_SSO_TICKET);
			String appName = this.ticketHandler.getCookie(request, CUSTOM_SSO_APP_NAME);

			// If LOGOUT_URL is not configured, indexOf(null) throws NullPointerException, and the
			// catch then passes the request on unchanged.
			if (request.getUserPrincipal() != null) 
			{
				//Already logged in case, set the ticket in the cookies if it is not set
				if (uri.indexOf(config.getInitParameter(LOGOUT_URL)) != -1)
				{
					out.log(Level.INFO,"Logout URL! Cookie cleanup in action!");
					this.ticketHandler.removeTicket(request, response);										
				}
				else if (ticket == null || appName == null)
				{
					out.log(Level.INFO,"Already Authenticated! Set the ticket in cookies");
					this.ticketHandler.setTicket(request,response,config);
				}
				chainCalled = true;
				filterChain.doFilter(servletRequest, servletResponse);
				return;				
			}					
			else if (ticket == null || appName == null || appName.equals(CommonUtil.getProductName()))
			{		
			}
			else
			{
				Ticket ticketObj = this.ticketHandler.getTicket(ticket, appName);
		        if (ticketObj != null && ticketObj.isValidTicket)
		        {
					out.log(Level.INFO,"Valid Ticket! Setting SSO details in session for authenticaton!");					
					session.setAttribute(CUSTOM_SSO_TICKET_DETAILS, ticketObj);	
					session.setAttribute(CUSTOM_SSO_AUTH_CLASS, config.getInitParameter("CUSTOM_SSO_AUTH_CLASS"));
					StringBuilder jURL = new StringBuilder();
					// Puts the ticket's login name in j_username and a fixed placeholder in
					// j_password. AUTHRULE_NAME selects the custom SSO authenticator.
					jURL.append("j_security_check").append("?").append("j_username").append("=").append(ticketObj.loginName).append("&").append("j_password").append("=").append("******").append("&").append("AUTHRULE_NAME").append("=").append(CUSTOM_SSO_AUTHENTICATOR);
					// For a ticket with login name u1, domain authentication and domain D1, the
					// URL ends "&domainName=D1". A non-domain ticket uses the application's domain
					// name instead, and a null domain adds no parameter.
					String domainName = !ticketObj.isDomainAuthentication ? CommonUtil.getApplicationDomainName() : ticketObj.domainName;								
					if(domainName != null)
						jURL.append("&domainName=").append(domainName);		
					
					// Redirects without running the chain; if sendRedirect throws, the catch block
					// still runs the chain.
					response.sendRedirect(jURL.toString());
					return;				
		        }
				else
				{
					// Both cookies are removed so the next request does not present the same
					// ticket again.
					out.log(Level.INFO,"Invalid Ticket! Cookie cleanup in action!");
					this.ticketHandler.removeCookie(request, response, CUSTOM_SSO_TICKET);
					this.ticketHandler.removeCookie(request, response, CUSTOM_SSO_APP_NAME);
				}
		    }		
			chainCalled = true;
			filterChain.doFilter(servletRequest, servletResponse);	
			return;
		}
		catch(Exception e)
		{
			// The error is only printed, and the request proceeds unless the chain has already
			// run.
			e.printStackTrace();
			if (!chainCalled)
				filterChain.doFilter(servletRequest, servletResponse);
		}
    }		

    /**
     * The custom SSO step of ADSFilter, which has already checked the integration and the URL
     * patterns: keeps the ticket cookies of a logged-in user, and sends a request that carries a
     * valid ticket of another product to the login with that ticket. LOGOUT_URL and
     * CUSTOM_SSO_AUTH_CLASS come from the filter params.
     */
    public static void doAction(ServletRequest servletRequest, ServletResponse servletResponse, org.json.JSONObject filterParams) throws IOException, ServletException
    {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        HttpSession session = request.getSession();
        String uri = request.getRequestURI();
        try
        {
            // Same session-flag handling as doFilter, but it returns instead of chaining and
            // leaves the chain call to the caller.
            if ("true".equals(session.getAttribute(IS_CUSTOM_SSO_AUTHENTICATED)))
            {
                if (!uri.equals("/"))
                {
                    session.removeAttribute(IS_CUSTOM_SSO_AUTHENTICATED);
                    session.removeAttribute(CUSTOM_SSO_TICKET_DETAILS);
                    session.removeAttribute(CUSTOM_SSO_AUTH_CLASS);
                }
                return;
            }
            if ("false".equals(session.getAttribute(IS_CUSTOM_SSO_AUTHENTICATED)))
            {
                return;
            }
            // Each call uses its own handler built without a FilterConfig, so nothing is stored on
            // an instance.
            TicketHandler ticketHandler = TicketHandler.init(null);
            String ticket = ticketHandler.getCookie(request, CUSTOM_SSO_TICKET);
            String appName = ticketHandler.getCookie(request, CUSTOM_SSO_APP_NAME);
            if (request.getUserPrincipal() != null)
            {
                // optString with a null default skips the logout check when LOGOUT_URL is absent,
                // instead of throwing.
                String logoutURL = filterParams.optString(LOGOUT_URL, null);
                if (logoutURL != null && uri.indexOf(logoutURL) != -1)
                {
                    ticketHandler.removeTicket(request, response);
                }
                else if (ticket == null || appName == null)
                {
                    ticketHandler.setTicket(request, response, null);
                }
                return;
            }
            // No ticket, or one issued by this product, leaves the request untouched.
            if (ticket == null || appName == null || appName.equals(CommonUtil.getProductName()))
            {
                return;
            }
            Ticket ticketObj = ticketHandler.getTicket(ticket, appName);
            if (ticketObj != null && ticketObj.isValidTicket)
            {
                session.setAttribute(CUSTOM_SSO_TICKET_DETAILS, ticketObj);
                session.setAttribute(CUSTOM_SSO_AUTH_CLASS, filterParams.optString("CUSTOM_SSO_AUTH_CLASS", null));
                StringBuilder jURL = new StringBuilder();
                jURL.append("j_security_check").append("?").append("j_username").append("=").append(ticketObj.loginName).append("&").append("j_password").append("=").append("******").append("&").append("AUTHRULE_NAME").append("=").append(CUSTOM_SSO_AUTHENTICATOR);
                String domainName = !ticketObj.isDomainAuthentication ? CommonUtil.getApplicationDomainName() : ticketObj.domainName;
                if (domainName != null)
                    jURL.append("&domainName=").append(domainName);
                response.sendRedirect(jURL.toString());
            }
            else
            {
                ticketHandler.removeCookie(request, response, CUSTOM_SSO_TICKET);
                ticketHandler.removeCookie(request, response, CUSTOM_SSO_APP_NAME);
            }
        }
        catch (Exception e)
        {
            // Logged at INFO and swallowed, so the caller sees a normal return whether or not the
            // ticket steps completed.
            out.log(Level.INFO, "Exception in CustomSSOFilter: doAction():", e);
        }
    }
}
