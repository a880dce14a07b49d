/*
 * Issues and resolves single sign-on tickets that travel in two cookies: one holds a random ticket
 * id and the other holds the issuing product's name. init must run first, because it sets the
 * shared cache that the other methods use. setTicket builds a Ticket from the current user's
 * credential, caches it and writes both cookies. getTicket reads the cache and, on a miss, asks
 * the named product through RestAPI and caches the parsed answer. removeTicket drops the cache
 * entry and expires both cookies.
 */
package com.calvodex.ads.fw.sso;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the custom SSO tickets: sets the ticket cookies for a logged-in user and resolves a
 * ticket cookie of another product into its Ticket, asking that product when it is not cached.
 */
public class TicketHandler implements CustomSSOConstants
{
	private static Logger out = Logger.getLogger("ADSLogger");

	private static TicketHandler ticketHandler = null;
	private static TicketCache ticketCache = null;

	/**
	 * The ticket cache is the TICKET_CACHE_PROVIDER class of the filter, TicketCacheImpl when none
	 * is given; it is created once.
	 */
	public static synchronized TicketHandler init(FilterConfig config)
	{
		try
		{
			ticketHandler = (ticketHandler == null) ? new TicketHandler() : ticketHandler;
			if (ticketCache == null)
			{
				String cacheProvider = config != null ? config.getInitParameter(TICKET_CACHE_PROVIDER) : null;
				// Class.forName with newInstance needs the provider class to have a public
				// no-argument constructor. A failure here is only logged, which leaves ticketCache
				// null while the handler is still returned.
				ticketCache = (TicketCache) Class.forName(cacheProvider != null ? cacheProvider : TicketCacheImpl.class.getName()).newInstance();
				ticketCache.init();
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
		return ticketHandler;
	}

	public String getCookie(HttpServletRequest request, String name)
	{
		Cookie[] cookies = request.getCookies();
		if (cookies != null)
		{
			for (Cookie cookie : cookies)
			{
				// Returns the value of the first cookie whose name matches exactly, or null when
				// there are no cookies or none match.
				if (cookie.getName().equals(name))
				{
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	public void removeCookie(HttpServletRequest request, HttpServletResponse response, String name)
	{
		Cookie cookie = new Cookie(name, "removed");
		// A max age of 0 with path / makes the browser delete the cookie stored at that path, so
		// the value is ignored.
		cookie.setMaxAge(0);
		cookie.setPath("/");
		response.addCookie(cookie);
	}

	/**
	 * Clears the ticket cookies and drops the ticket from the cache.
	 */
	public void removeTicket(HttpServletRequest request, HttpServletResponse response)
	{
		String ticket = getCookie(request, CUSTOM_SSO_TICKET);
		if (ticket != null)
		{
			// The cache entry goes first. With no ticket cookie, only the two cookies are cleared.
			ticketCache.delete(ticket);
		}
		removeCookie(request, response, CUSTOM_SSO_TICKET);
		removeCookie(request, response, CUSTOM_SSO_APP_NAME);
	}

	/**
	 * Makes a ticket from the credential of the logged-in user, keeps it in the cache and sets it
	 * with this product's name in the cookies.
	 */
	public void setTicket(HttpServletRequest request, HttpServletResponse response, FilterConfig config)
	{
		try
		{
			Credential cred = AuthUtil.getUserCredential();
			Ticket ticketObj = new Ticket();
			// This random UUID string is both the ticket id and its cache key.
			ticketObj.ticket = UUID.randomUUID().toString();
			ticketObj.userId = cred.getUserId();
			ticketObj.loginId = cred.getLoginId();
			ticketObj.loginName = cred.getLoginName();
			if (cred.getRoles() != null)
			{
				ticketObj.roles = new JSONArray(cred.getRoles());
			}
			if (cred.getDomainName() != null)
			{
				ticketObj.domainName = cred.getDomainName();
			}
			ticketObj.localeId = cred.getLocaleId();
			if (cred.getUserLocale() != null)
			{
				ticketObj.localeLanguage = cred.getUserLocale().getLanguage();
				ticketObj.localeCountry = cred.getUserLocale().getCountry();
			}
			ticketObj.applicationName = CommonUtil.getProductName();
			ticketObj.hostName = cred.getHostName();
			ticketObj.ipAddress = request.getRemoteAddr();
			ticketObj.serviceName = cred.getServiceName();
			String appDN = CommonUtil.getApplicationDomainName();
			// Domain authentication is true only when the credential's domain is neither empty nor
			// the application's own domain. For example, a domain equal to appDN gives false.
			ticketObj.isDomainAuthentication = !(ticketObj.domainName.equals("") || ticketObj.domainName.equals(appDN));
			ticketObj.isValidTicket = true;

			// The ticket is cached before the cookies are written, so the id the browser receives
			// already resolves through getTicket.
			ticketCache.add(ticketObj);
			Cookie ticketCookie = new Cookie(CUSTOM_SSO_TICKET, ticketObj.ticket);
			ticketCookie.setPath("/");
			ticketCookie.setHttpOnly(true);
			// The Secure flag follows the request, so over plain HTTP the cookie is still sent.
			// HttpOnly keeps the id out of scripts, but the app-name cookie below gets neither
			// flag.
			ticketCookie.setSecure(request.isSecure());
			response.addCookie(ticketCookie);
			Cookie appCookie = new Cookie(CUSTOM_SSO_APP_NAME, ticketObj.applicationName);
			appCookie.setPath("/");
			response.addCookie(appCookie);
			out.log(Level.INFO, "Custom SSO Ticket generated! Set cookies for {0}!", ticketObj.applicationName);
		}
		catch (Exception e)
		{
			// Exceptions are logged and not rethrown. The response keeps any cookies added before
			// the failure.
			out.log(Level.WARNING, "", e);
		}
	}

	/**
	 * The cached ticket, or else the one that product appName gives for it (GET_SSO_TICKET_DETAILS);
	 * null when neither has it.
	 */
	public Ticket getTicket(String ticket, String appName)
	{
		Ticket ticketObj = null;
		try
		{
			ticketObj = ticketCache.get(ticket);
			if (ticketObj == null)
			{
				Properties params = new Properties();
				params.put("ticket", ticket);
				RestAPI api = new RestAPI();
				// appName picks the product that is asked, through its product id, to describe
				// this ticket.
				api.execute(CommonUtil.getProductId(appName), "GET_SSO_TICKET_DETAILS", params);
				// With no response, ticketObj stays null and nothing is cached.
				if (api.isResponseAvailable())
				{
					ticketObj = getJSONToTicket(api.getResponseJSON());
					// The parsed ticket is stored under the ticket string read from the response,
					// not the argument.
					ticketCache.add(ticketObj);
				}
			}
		}
		catch (Exception e)
		{
			out.log(Level.WARNING, "", e);
		}
		// After an exception, the result is whatever was found before it, which may be null.
		return ticketObj;
	}

	private Ticket getJSONToTicket(JSONObject obj)
	{
		Ticket ticketObj = new Ticket();
		try
		{
			// Keys are read in this order, and reading stops at the first missing or mistyped key.
			// That error is logged, and a partly filled Ticket is still returned and cached by
			// getTicket.
			ticketObj.userId = obj.getLong("userId");
			ticketObj.loginId = obj.getLong("loginId");
			ticketObj.loginName = obj.getString("loginName");
			ticketObj.domainName = obj.getString("domainName");
			ticketObj.roles = obj.getJSONArray("roles");
			ticketObj.localeId = obj.getLong("localeId");
			ticketObj.localeLanguage = obj.getString("localeLanguage");
			ticketObj.localeCountry = obj.getString("localeCountry");
			ticketObj.ticket = obj.getString("ticket");
			ticketObj.applicationName = obj.getString("applicationName");
			ticketObj.serviceName = obj.getString("serviceName");
			ticketObj.hostName = obj.getString("hostName");
			ticketObj.ipAddress = obj.getString("ipAddress");
			ticketObj.isDomainAuthentication = obj.getBoolean("isDomainAuthentication");
			ticketObj.isValidTicket = obj.getBoolean("isValidTicket");
		}
		catch (Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
		return ticketObj;
	}
}
