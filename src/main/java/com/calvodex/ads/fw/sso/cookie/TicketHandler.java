/*
 * Singleton front for SSO tickets: issues a ticket at login, stores it in a pluggable cache and in
 * cookies, resolves tickets from the cache or the issuing product's API, and evicts them on
 * sign-out. init must first run with a non-null config, because only that call sets the cache and
 * generator. When single sign-out is enabled, setTicket and getTicket both register the request
 * session with SSOutHandler so a later sign-out can find it. getTicketFromCluster asks cluster
 * members for a ticket and takes the first non-null answer.
 */
package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.SerializationUtil;
import com.calvodex.ads.fw.sso.CustomSSOConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jgroups.Message;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketHandler implements CustomSSOConstants {

	private static Logger out = Logger.getLogger("ADSLogger");
	private static TicketHandler ticketHandler = null;
	private static TicketCache ticketCache = null;
	private static TicketGenerator ticketGenerator = null;
	private static int ticketExpiryTime = 0;
	/**
	 * One shared generator serves every ticket.
	 */
	private static final SecureRandom TICKET_RANDOM = new SecureRandom();

	public static TicketHandler init(){
		return init(null);
	}

	public static TicketHandler init(JSONObject config){
		try{

			// The same instance is returned on every call after the first.
			ticketHandler = (ticketHandler == null) ? new TicketHandler() : ticketHandler;

			if(config != null){
				// Cache and generator are set once; configs passed to later calls are ignored.
				if(ticketGenerator == null){	// Only for first time
					String cacheProvider = config.optString("TICKET_CACHE_PROVIDER", null);
					String ticketGeneratorClass = config.optString("TICKET_GENERATOR", null);

					// Classes are loaded by name with a no-arg constructor; if loading fails, the
					// error is logged and the fields stay null.
					ticketCache = (TicketCache) Class.forName(cacheProvider != null ? cacheProvider : "com.calvodex.ads.fw.sso.cookie.TicketCacheImpl").newInstance();
					ticketGenerator = (TicketGenerator) Class.forName(ticketGeneratorClass != null ? ticketGeneratorClass : "com.calvodex.ads.fw.sso.cookie.TicketGenerator").newInstance();
				}
			}
		}
		catch(Exception e){
			out.log(Level.INFO, " ", e);
		}

		return ticketHandler;
	}

	public String generateTicket(){

		// 128 random bits as a decimal string, from 0 up to 2^128−1, at most 39 digits.
		return new BigInteger(128, TICKET_RANDOM).toString();
	}

	/**
	 * Returns the first cookie whose name matches exactly, or null when there are no cookies or no
	 * match.
	 */
	public String getCookie(HttpServletRequest request, String name){
		String ticket=null;
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if(cookies[i].getName().equals(name)){
					ticket = cookies[i].getValue();
					break;
				}
			}
		}
		return ticket;
	}

	/**
	 * userId, loginId, roles, localeId and the three booleans are required; a missing one stops
	 * filling there and returns a partly filled ticket.
	 */
	private Ticket getJSONToTicket(JSONObject obj) {

		Ticket ticketObj = new Ticket();

		try{
			ticketObj.userId = obj.getLong("userId");
			ticketObj.loginId = obj.getLong("loginId");
			ticketObj.loginName = obj.optString("loginName", null);
			ticketObj.domainName = obj.optString("domainName", null);
			ticketObj.roles = obj.getJSONArray("roles");
			ticketObj.localeId = obj.getLong("localeId");
			ticketObj.localeLanguage = obj.optString("localeLanguage", null);
			ticketObj.localeCountry = obj.optString("localeCountry", null);
			ticketObj.ticket = obj.optString("ticket", null);
			ticketObj.applicationName = obj.optString("applicationName", null);
			ticketObj.serviceName = obj.optString("serviceName", null);
			ticketObj.hostName = obj.optString("hostName", null);
			ticketObj.ipAddress = obj.optString("ipAddress", null);
			ticketObj.isValidTicket = obj.getBoolean("isValidTicket");
			ticketObj.isDomainAuthentication = obj.getBoolean("isDomainAuthentication");
			ticketObj.isTwoFactorAuthenticated = obj.getBoolean("isTwoFactorAuthenticated");
			try{
				ticketObj.validUpTo = obj.getLong("validUpTo");
			}
			catch(Exception e){
				// A missing validUpTo is stored as -1.
				ticketObj.validUpTo = new Long(-1);
			}
		}
		catch(Exception e){
			out.log(Level.INFO, " ", e);
		}

		return ticketObj;
	}

	public Ticket getTicket(String ticket, String appName, HttpServletRequest request, JSONObject config){

		Ticket ticketObj = null;
		try{

			/**
			 *  Check the cache - If not, then get from WB API
			 */
			ticketObj = getTicketFrmCache(ticket);

			if(ticketObj == null){

				Properties params = new Properties();
				params.put("ticket", ticket);

				RestAPI api = new RestAPI();
				api.execute(CommonUtil.getProductId(appName),"GET_SSO_TICKET_DETAILS", params);

				if(api.isResponseAvailable()){

					ticketObj = getJSONToTicket(api.getResponseJSON());

					// Add to cache
					ticketCache.add(ticketObj);

					// Add to user sessions if SSO Out is enabled
					if(SSOutHandler.isSSOutEnabled()){
						// config must be non-null when single sign-out is enabled.
						String domainConfigTable = config.optString("DOMAIN_CONFIG_TABLE", null);
						SSOutHandler.addUserSession(request, request.getSession(), ticketObj, domainConfigTable);
					}
				}
			}

			if(ticketObj != null){

				out.log(Level.INFO, "Authenticated Ticket Object : {0}", ticketObj.toString());
			}
		}
		catch(Exception e){
			// Any failure returns whatever ticketObj held, which is null or the ticket found so
			// far.
			out.log(Level.WARNING, "", e);
		}

		return ticketObj;
	}

	public Ticket getTicketFrmCache(String ticket){
		return ticketCache.get(ticket);
	}

	/**
	 * Writes the same keys that getJSONToTicket reads, so the two round-trip a ticket.
	 */
	public JSONObject getTicketToJSON(Ticket ticketObj){

		JSONObject jsonObj = new JSONObject();
		try{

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
		}
		catch(Exception e){
			out.log(Level.INFO, " ", e);
		}

		return jsonObj;

	}

	public void removeCookie(HttpServletRequest request, HttpServletResponse response, String name){
		Cookie cookie = new Cookie(name, "removed");
		// Max age 0 with path "/" tells the browser to drop the cookie; the path must match the
		// one used by setCookie.
		cookie.setMaxAge(0);
		cookie.setPath("/");
		response.addCookie(cookie);
	}

	public void removeTicket(HttpServletRequest request, HttpServletResponse response){

		// All three cookies are cleared only when the ticket and at least one name cookie exist;
		// the cached ticket is left untouched.
		String ticket = ticketHandler.getCookie(request, "CUSTOM_SSO_TICKET");
		String appName = ticketHandler.getCookie(request, "CUSTOM_SSO_APP_NAME");
		String tagName = ticketHandler.getCookie(request, "CUSTOM_SSO_APP_TAG_NAME");
		if(ticket != null && (appName != null || tagName != null) ){
			removeCookie(request, response, "CUSTOM_SSO_TICKET");
			removeCookie(request, response, "CUSTOM_SSO_APP_NAME");
			removeCookie(request, response, "CUSTOM_SSO_APP_TAG_NAME");
		}
		else{
			out.log(Level.INFO, "Unable to delete the cookie; Ticket present: {0} for {1}", new Object[]{ticket != null, appName});
		}
	}

	/**
	 * Re-adds the named cookie with path "/" as a session cookie
	 * @param request
	 * @param response
	 * @throws JSONException
	 */
	public void renewCookieMaxAge(final HttpServletRequest request, final HttpServletResponse response, String name) throws JSONException{
		String ticketValue = getCookie(request, name);
		if(ticketValue != null){
			// With no max age set, the browser keeps the cookie only for its session.
			Cookie cookie = new Cookie(name, ticketValue);
			cookie.setPath("/");
			response.addCookie(cookie);
		}
	}

	public void setCookie(HttpServletRequest request, HttpServletResponse response, String name, String value){

		try{
			Cookie cookie = new Cookie(name, value);
			cookie.setPath("/");
			cookie.setHttpOnly(true);
			cookie.setSecure(request.isSecure());
			response.addCookie(cookie);
		}
		catch(IllegalArgumentException e){
			out.log(Level.INFO, "Setting "+name+" value in cookie is rejected for value : "+value);
		}
	}

	public void setTicket(HttpServletRequest request, HttpServletResponse response, JSONObject config){

		try{
			// Generate Ticket
			Ticket ticketObj = ticketGenerator.generateTicket(request, AuthUtil.getUserCredential());

			String appName = CommonUtil.getProductName();
			String tagName = CommonUtil.getProductTagName();

			out.log(Level.INFO, "Custom SSO Ticket generated! Set cookies for {0} {1}!", new Object[]{appName, tagName} );

			// Set Cookie for Ticket, AppName
			setCookie(request, response, "CUSTOM_SSO_TICKET", ticketObj.ticket);
			setCookie(request, response, "CUSTOM_SSO_APP_NAME", appName);
			setCookie(request, response, "CUSTOM_SSO_APP_TAG_NAME", tagName);

			// Add to cache
			ticketCache.add(ticketObj);

			// Add to user sessions if SSO Out is enabled
			if(SSOutHandler.isSSOutEnabled()){
				String domainConfigTable = config.optString("DOMAIN_CONFIG_TABLE", null);
				SSOutHandler.addUserSession(request, request.getSession(), ticketObj, domainConfigTable);
			}
		}
		catch(Exception e){
			out.log(Level.WARNING, "", e);
		}
	}

	public void setTicketExpiryTime(int time){

		// Minutes to seconds: 30 gives 1800.
		ticketExpiryTime = time * 60; // Time in seconds
	}

	public void updateTicket(Ticket ticketObj){
		ticketCache.update(ticketObj);
	}

	public void removeTicketFromCache(String ticket){
		// Does nothing before init has set a cache.
		if(ticketCache != null){
			ticketCache.delete(ticket);
		}
	}
	
	public Ticket getTicketFromCluster(String ticket) {
		Ticket tkt = null;
		try {
			HashMap<String,Object> data = ClusterUtil.constructData("GET_SSO_TICKET");
			data.put("TICKET_ID", ticket);
			// Sends to every member (null target list) and waits up to 10000 ms; replies with
			// exceptions are skipped, the first non-null RESPONSE_DATA wins, and no hit returns
			// null.
			RspList<Object> rsps = ClusterManager.getInstance().sendMessage(data, (List) null, 10000L);
			Iterator<Rsp<Object>> resultIter = rsps.iterator();
			while (resultIter.hasNext()) {
				Rsp<Object> response = resultIter.next();
				if(!response.hasException()) {
					Message retMsg = (Message)response.getValue();
					Map<String,Object> result = SerializationUtil.deserailize(retMsg.getBuffer());
					tkt = (Ticket) result.get("RESPONSE_DATA");
					if(tkt != null) {
						return tkt;
					}
				}
			}
		}
		catch(Exception e){
			out.log(Level.INFO, "Error in getTicketFromCluster", e);
		}
		return tkt;
	}
}
