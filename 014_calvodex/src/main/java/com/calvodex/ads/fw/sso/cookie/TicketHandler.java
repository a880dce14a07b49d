/*
 * Issues and resolves cookie single sign-on tickets through one shared handler, whose static cache
 * and generator are picked from config by the first init call that has a config. setTicket builds
 * a ticket from the request and current credential, writes three cookies and caches the ticket.
 * getTicket resolves a ticket string from the cache, or on a miss from a remote lookup whose JSON
 * becomes a cached Ticket. Both paths register the user session when single sign-out is enabled.
 * init(config) must succeed before the cache and generator methods, which use those fields without
 * null checks.
 */
package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.sso.CustomSSOConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketHandler implements CustomSSOConstants{

	private static Logger out = Logger.getLogger("ADSLogger");

	private static TicketHandler ticketHandler = null;
	private static TicketCache ticketCache = null;
	private static TicketGenerator ticketGenerator = null;
	private static int ticketExpiryTime = 0;
	
	public static TicketHandler init() {
		return init(null);
	}
	
	public static TicketHandler init(JSONObject config) {
		try {
			// The one instance is reused, and config is applied only while ticketGenerator is
			// still null, so a later config is ignored once loading has worked.
			ticketHandler = ( ticketHandler == null ) ? new TicketHandler() : ticketHandler ;
			if(config != null && ticketGenerator == null) {
				String cacheProvider =  config.has("TICKET_CACHE_PROVIDER") ? config.getString("TICKET_CACHE_PROVIDER") : null;
				String ticketGeneratorClass = config.has("TICKET_GENERATOR") ? config.getString("TICKET_GENERATOR") : null;
				
				// Missing keys fall back to the built-in classes in this package; a bad class name
				// throws, is logged, and the handler is still returned with the fields it did not
				// reach left unset.
				ticketCache = (TicketCache) Class.forName(cacheProvider != null ? cacheProvider : "com.calvodex.ads.fw.sso.cookie.TicketCacheImpl").newInstance();
				ticketGenerator = (TicketGenerator) Class.forName(ticketGeneratorClass!= null ? ticketGeneratorClass : "com.calvodex.ads.fw.sso.cookie.TicketGenerator").newInstance();
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return ticketHandler;
	}
	 
	/**
	 * Returns the current time in milliseconds as a decimal string, so two calls in the same
	 * millisecond give the same value.
	 */
	public String generateTicket() {
		Long cT = System.currentTimeMillis();
		return cT.toString();
	}

	/**
	 * Returns the value of the first cookie whose name matches exactly, or null when the request
	 * has no cookies or none matches.
	 */
	public String getCookie(HttpServletRequest request, String name) {
		String ticket = null;
		Cookie[] cookies = request.getCookies();
		if(cookies != null)
		for (int i = 0; i < cookies.length; i++) {
			Cookie cookie = cookies[i];
			if (cookie.getName().equals(name)) {
				ticket = cookie.getValue();
				return ticket;
			}
		}
		return ticket;
	}
	
	/**
	 * Keys are read in order, so a missing or mistyped key stops the copy there, is logged, and a
	 * partly filled Ticket is returned. Only validUpTo is optional and becomes -1 when absent.
	 */
	private Ticket getJSONToTicket(JSONObject obj) {
		Ticket ticketObj = new Ticket();
		try {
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
			ticketObj.isValidTicket = obj.getBoolean("isValidTicket");
			ticketObj.isDomainAuthentication =  obj.getBoolean("isDomainAuthentication");
			ticketObj.isTwoFactorAuthenticated =  obj.getBoolean("isTwoFactorAuthenticated");
			try {
				ticketObj.validUpTo = obj.getLong("validUpTo");
			} catch (Exception e) {
				ticketObj.validUpTo = new Long(-1);
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return ticketObj;
	}
	
	/**
	 * Tries the cache first; on a miss it asks the product for appName to run
	 * GET_SSO_TICKET_DETAILS with the ticket, then parses, caches and registers the session.
	 * Returns null when neither source yields a ticket, and logs any exception while returning
	 * what was found so far.
	 */
	public Ticket getTicket(String ticket, String appName, HttpServletRequest request, JSONObject config){
		Ticket ticketObj = null;
		try {
			ticketObj = getTicketFrmCache(ticket);
			if(ticketObj == null){
				Properties params = new Properties();
				params.put("ticket", ticket);
				
				RestAPI api = new RestAPI();
				api.execute(CommonUtil.getProductId(appName), "GET_SSO_TICKET_DETAILS", params);
				
				if(api.isResponseAvailable()) {
					ticketObj = getJSONToTicket(api.getResponseJSON());
					ticketCache.add(ticketObj);
					if (SSOutHandler.isSSOutEnabled()) {
						// config is read only on this path, to pass the optional domain config
						// table name to session tracking.
						String domainConfigTable = config.has("DOMAIN_CONFIG_TABLE") ? config.getString("DOMAIN_CONFIG_TABLE") : null;
						SSOutHandler.addUserSession(request, request.getSession(), ticketObj, domainConfigTable);
					}
				}
			}
			if(ticketObj != null){
				out.log(Level.INFO, "Authenticated Ticket Object : {0}", ticketObj.toString());
			}
		} catch (Exception e) {
			out.log(Level.WARNING, "", e);
		}
		return ticketObj;
	}
	
	public Ticket getTicketFrmCache(String ticket){
		return ticketCache.get(ticket);
	}

	/**
	 * Uses the same keys that getJSONToTicket reads, so the output can be parsed back; org.json
	 * drops a key whose value is null.
	 */
	public JSONObject getTicketToJSON(Ticket ticketObj) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("userId", ticketObj.userId);
			jsonObj.put("loginId", ticketObj.loginId);
			jsonObj.put("loginName", ticketObj.loginName);
			jsonObj.put("domainName", ticketObj.domainName);
			jsonObj.put("roles", ticketObj.roles);
			jsonObj.put("localeId", ticketObj.localeId);
			jsonObj.put("localeLanguage", ticketObj.localeLanguage);
			jsonObj.put("localeCountry", ticketObj.localeCountry);
			jsonObj.put("ticket", ticketObj.ticket);
			jsonObj.put("applicationName", ticketObj.applicationName);
			jsonObj.put("hostName", ticketObj.hostName);
			jsonObj.put("ipAddress", ticketObj.ipAddress);
			jsonObj.put("serviceName", ticketObj.serviceName);
			jsonObj.put("isValidTicket", ticketObj.isValidTicket);
			jsonObj.put("isDomainAuthentication", ticketObj.isDomainAuthentication);
			jsonObj.put("validUpTo", ticketObj.validUpTo);
			jsonObj.put("isTwoFactorAuthenticated", ticketObj.isTwoFactorAuthenticated);
		} catch (Exception e) {
			out.log(Level.INFO,  " ", e);
		}
		return jsonObj;
	}
	
	/**
	 * Expires a cookie by sending one with the same name, max age 0 and the same "/" path that
	 * setCookie uses.
	 */
	public void removeCookie(HttpServletRequest request, HttpServletResponse response, String name) {
		Cookie cookie = new Cookie(name, "removed");
		cookie.setMaxAge(0);
		cookie.setPath("/");
		response.addCookie(cookie);
	}
	
	public void removeTicket(HttpServletRequest request, HttpServletResponse response) {
		String ticket = ticketHandler.getCookie(request, "CUSTOM_SSO_TICKET");
		String appName = ticketHandler.getCookie(request, "CUSTOM_SSO_APP_NAME");
		String tagName = ticketHandler.getCookie(request, "CUSTOM_SSO_APP_TAG_NAME");

		// All three cookies are cleared only when the ticket cookie exists with at least an app
		// name or a tag name cookie. Otherwise nothing is cleared.
		if (ticket != null && (appName != null || tagName != null)) {
			removeCookie(request, response, "CUSTOM_SSO_TICKET");
			removeCookie(request, response, "CUSTOM_SSO_APP_NAME");
			removeCookie(request, response, "CUSTOM_SSO_APP_TAG_NAME");
		} else {
			// The ticket value is masked as "****" so it never reaches the log.
			out.log(Level.INFO, "Unable to delete the cookie; Ticket {0} for {1}", new Object[]{ticket == null ? null : "****", appName });
		}
	}

	/**
	 * Re-sends an existing cookie with its value and path but no max age, which makes it last for
	 * the browser session.
	 */
	public void renewCookieMaxAge(HttpServletRequest request, HttpServletResponse response, String name) throws JSONException {
		String ticketValue = getCookie(request, name);
		if (ticketValue != null) {
			Cookie cookie = new Cookie(name, ticketValue);
			cookie.setPath("/");
			response.addCookie(cookie);
		}
	}

	public void setCookie(HttpServletRequest request, HttpServletResponse response, String name, String value) {
		try {
			Cookie cookie = new Cookie(name, value);
			cookie.setPath("/");
			cookie.setHttpOnly(true);
			// Secure is set only when the request came over a secure channel, so plain HTTP setups
			// still get the cookie.
			cookie.setSecure(request.isSecure());
			response.addCookie(cookie);
		} catch (IllegalArgumentException e) {
			// The Cookie constructor throws IllegalArgumentException for an invalid name; the
			// cookie is then skipped and only logged.
			out.log(Level.INFO, "Setting " + name + " value in cookie is rejected for value : " + value);
		}
	}

	public void setTicket(HttpServletRequest request, HttpServletResponse response, JSONObject config) {
		try {
			// Cookies are written before the ticket is cached. If a later step throws, the cookies
			// already added stay on the response.
			Ticket ticketObj = ticketGenerator.generateTicket(request, AuthUtil.getUserCredential());
			String appName = CommonUtil.getProductName();
			String tagName = CommonUtil.getProductTagName();

			out.log(Level.INFO, "Custom SSO Ticket generated! Set cookies for {0} {1}!", new Object[]{appName, tagName});

			setCookie(request, response, "CUSTOM_SSO_TICKET", ticketObj.ticket);
			setCookie(request, response, "CUSTOM_SSO_APP_NAME", appName);
			setCookie(request, response, "CUSTOM_SSO_APP_TAG_NAME", tagName);
			
			ticketCache.add(ticketObj);
			// Session Tracking Addition
			if (SSOutHandler.isSSOutEnabled()) {
				String domainConfigTable = config.has("DOMAIN_CONFIG_TABLE") ? config.getString("DOMAIN_CONFIG_TABLE") : null;
				SSOutHandler.addUserSession(request, request.getSession(), ticketObj, domainConfigTable);
			}
		} catch (Exception e) {
			out.log(Level.WARNING,  "", e);
		}
	}

	public void setTicketExpiryTime(int time) {
		// Stores the argument multiplied by 60, so 30 is stored as 1800.
		ticketExpiryTime = 60 * time;
	}

	public void updateTicket(Ticket ticketObj) {
		ticketCache.update(ticketObj);
	}

	public void removeTicketFromCache(String ticket) {
		// Unlike the other cache methods, this one tolerates a handler whose init never loaded the
		// cache.
		if(ticketCache != null) {
			ticketCache.delete(ticket);
		}
	}
}
