/*
 * Issues, stores and resolves cookie-based single sign-on tickets for servlet requests. One static
 * handler, ticket cache and ticket generator are shared by all callers, and init with a non-null
 * config must run before the methods that use the cache or generator. setTicket makes a ticket,
 * writes it and the product name and tag name as cookies, and caches it. getTicket reads the cache
 * first and, on a miss, fetches ticket details over REST, converts the JSON and caches the result.
 * When SSOut is enabled, each newly set or fetched ticket is also registered as a user session.
 */
package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.SerializationUtil;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.sso.CustomSSOConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.IntegrationUtil;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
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

/**
 * Cookie based single sign-on ticket handling.
 */
public class TicketHandler implements CustomSSOConstants {

  private static Logger out = Logger.getLogger("ADSLogger");
  /**
   * Static state shared by every caller; the cache and generator stay null until init receives a
   * config.
   */
  private static TicketHandler ticketHandler = null;
  private static TicketCache ticketCache = null;
  private static TicketGenerator ticketGenerator = null;
  /**
   * Held in seconds, as set by setTicketExpiryTime.
   */
  private static int ticketExpiryTime = 0;
  private static final SecureRandom TICKET_RANDOM = new SecureRandom();

  /**
   * Without a config only the handler is created; cache and generator are left as they are.
   */
  public static TicketHandler init() {
    return init(null);
  }

  /**
   * The handler is created once, and the providers are loaded only on the first call with a config
   * while the generator is still null. Class names come from TICKET_CACHE_PROVIDER and
   * TICKET_GENERATOR, or the defaults when absent. Any failure is logged and the handler is still
   * returned.
   */
  public static TicketHandler init(JSONObject config) {
    try {
      ticketHandler = ticketHandler == null ? new TicketHandler() : ticketHandler;
      if (config != null && ticketGenerator == null) {
        String cacheProvider = config.optString("TICKET_CACHE_PROVIDER", null);
        String ticketGeneratorClass = config.optString("TICKET_GENERATOR", null);
        // If the cache loads but the generator fails, the generator stays null, so a later init
        // with a config loads both again.
        ticketCache = (TicketCache) Class.forName(cacheProvider != null ? cacheProvider : "com.calvodex.ads.fw.sso.cookie.TicketCacheImpl").newInstance();
        ticketGenerator = (TicketGenerator) Class.forName(ticketGeneratorClass != null ? ticketGeneratorClass : "com.calvodex.ads.fw.sso.cookie.TicketGenerator").newInstance();
      }
    } catch (Exception e) {
      out.log(Level.INFO, " ", e);
    }
    return ticketHandler;
  }

  public static String getClientIP(HttpServletRequest request) {
    String clientIPAddress = request.getRemoteAddr();
    try {
      String clientUniqueId = CommonUtil.getCookie(request, "CLIENT_UNIQUE_ID");
      if (ReverseProxyHandler.isRequestFromReverseProxy(request) && clientUniqueId == null) {
        clientUniqueId = request.getHeader("CLIENT_UNIQUE_ID");
      }
      if (ReverseProxyHandler.isRequestFromReverseProxy(request) && clientUniqueId != null) {
        clientIPAddress = ReverseProxyHandler.getRPClientIP(clientUniqueId);
      }
      else {
        String forwardedHeaderValue = ProxyUtil.getForwardedHeaderValue(request);
        if (forwardedHeaderValue != null) {
          // A value that is empty or only commas makes nextToken throw, which the catch turns into
          // a null result.
          String forwardHeaderIP = new StringTokenizer(forwardedHeaderValue, ",").nextToken().trim();
          if (HostVerifier.isTrustedIpAddress(request.getRemoteAddr())) {
            clientIPAddress = forwardHeaderIP;
          }
          else {
            clientIPAddress = null;
          }
        }
      }
    } catch (Exception e) {
      // Callers must handle null, which means the address could not be established.
      clientIPAddress = null;
      out.log(Level.INFO, "Exception in getClientIP() ", e);
    }
    return clientIPAddress;
  }

  public String generateTicket() {
    // Masking clears the sign bit so the decimal text is never negative; for example, -5 becomes
    // 9223372036854775803.
    Long cT = TICKET_RANDOM.nextLong() & Long.MAX_VALUE;
    return cT.toString();
  }

  /**
   * Returns the value of the first cookie whose name matches exactly, or null when there are no
   * cookies or no match.
   */
  public String getCookie(HttpServletRequest request, String name) {
    String ticket = null;
    Cookie[] cookies = request.getCookies();
    if (cookies != null) {
      for (int i = 0; i < cookies.length; i++) {
        if (cookies[i].getName().equals(name)) {
          ticket = cookies[i].getValue();
          return ticket;
        }
      }
    }
    return ticket;
  }

  /**
   * Required keys use the throwing getters, so a missing one stops filling and a partly filled
   * Ticket is returned. Optional strings become null when absent.
   */
  private Ticket getJSONToTicket(JSONObject obj) {
    Ticket ticketObj = new Ticket();
    try {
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
      try {
        // Read in its own try so a missing or non-numeric validUpTo falls back to -1 without
        // abandoning the rest.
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
   * Only the remote-fetch path caches the ticket and registers an SSOut session; a cache hit
   * returns immediately. Null is returned when there is no response or on error.
   */
  public Ticket getTicket(String ticket, String appName, HttpServletRequest request, JSONObject config) {
    Ticket ticketObj = null;
    try {
      ticketObj = getTicketFrmCache(ticket);
      if (ticketObj == null) {
        Properties params = new Properties();
        params.put("ticket", ticket);
        RestAPI api = new RestAPI();
        api.execute(CommonUtil.getProductId(appName), "GET_SSO_TICKET_DETAILS", params);
        if (api.isResponseAvailable()) {
          ticketObj = getJSONToTicket(api.getResponseJSON());
          ticketCache.add(ticketObj);
          if (SSOutHandler.isSSOutEnabled()) {
            // With SSOut enabled, a null config throws here after the ticket is cached; the catch
            // logs it and the ticket is still returned.
            String domainConfigTable = config.optString("DOMAIN_CONFIG_TABLE", null);
            SSOutHandler.addUserSession(request, request.getSession(), ticketObj, domainConfigTable);
          }
        }
      }
      if (ticketObj != null) {
        out.log(Level.INFO, "Authenticated Ticket Object : {0}", ticketObj.toString());
      }
    } catch (Exception e) {
      out.log(Level.WARNING, "", e);
    }
    return ticketObj;
  }

  public Ticket getTicketFrmCache(String ticket) {
    return ticketCache.get(ticket);
  }

  /**
   * Mirrors getJSONToTicket key for key so a ticket can round-trip. org.json drops a key put with
   * a null value, and optString then reads it back as null.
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
      out.log(Level.INFO, " ", e);
    }
    return jsonObj;
  }

  /**
   * A max age of 0 tells the browser to delete the cookie; the "/" path must match the path
   * setCookie uses, or a different cookie is targeted.
   */
  public void removeCookie(HttpServletRequest request, HttpServletResponse response, String name) {
    Cookie cookie = new Cookie(name, "removed");
    cookie.setMaxAge(0);
    cookie.setPath("/");
    response.addCookie(cookie);
  }

  /**
   * Cookies are cleared only when the ticket and at least one of the app name or tag name are
   * present. The cache entry is left alone; removeTicketFromCache handles that.
   */
  public void removeTicket(HttpServletRequest request, HttpServletResponse response) {
    String ticket = TicketHandler.ticketHandler.getCookie(request, "CUSTOM_SSO_TICKET");
    String appName = TicketHandler.ticketHandler.getCookie(request, "CUSTOM_SSO_APP_NAME");
    String tagName = TicketHandler.ticketHandler.getCookie(request, "CUSTOM_SSO_APP_TAG_NAME");
    if (ticket != null && (appName != null || tagName != null)) { //deletes the cookies when the ticket and the app name or tag name are present
      removeCookie(request, response, "CUSTOM_SSO_TICKET");
      removeCookie(request, response, "CUSTOM_SSO_APP_NAME");
      removeCookie(request, response, "CUSTOM_SSO_APP_TAG_NAME");
    }
    else {
      out.log(Level.INFO, "Unable to delete the cookie; Ticket {0} for {1}", new Object[]{ticket, appName});
    }
  }

  /**
   * Re-issues the cookie with its current value and no max age, so it becomes a browser-session
   * cookie. Unlike setCookie, it does not set HttpOnly.
   */
  public void renewCookieMaxAge(HttpServletRequest request, HttpServletResponse response, String name) throws JSONException {
    String ticketValue = getCookie(request, name);
    if (ticketValue != null) {
      Cookie cookie = new Cookie(name, ticketValue);
      cookie.setPath("/");
      if (CommonUtil.isSecureCookieEnabled() && IntegrationUtil.areIntegratedProductsUsingHttps())
        cookie.setSecure(request.isSecure());
      response.addCookie(cookie);
    }
  }

  /**
   * The secure flag follows the request scheme, and only when secure cookies are enabled and
   * integrated products use HTTPS. A name the Cookie constructor rejects is logged and no cookie
   * is added.
   */
  public void setCookie(HttpServletRequest request, HttpServletResponse response, String name, String value) {
    try {
      Cookie cookie = new Cookie(name, value);
      cookie.setPath("/");
      cookie.setHttpOnly(true);
      if (CommonUtil.isSecureCookieEnabled() && IntegrationUtil.areIntegratedProductsUsingHttps())
        cookie.setSecure(request.isSecure());
      response.addCookie(cookie);
    } catch (IllegalArgumentException e) {
      out.log(Level.INFO, "Setting " + name + " value in cookie is rejected for value : " + value);
    }
  }

  public void setTicket(HttpServletRequest request, HttpServletResponse response, JSONObject config) {
    try {
      // The generator is given the credential of the current login.
      Ticket ticketObj = ticketGenerator.generateTicket(request, AuthUtil.getUserCredential());
      String appName = CommonUtil.getProductName();
      String tagName = CommonUtil.getProductTagName();
      out.log(Level.INFO, "Custom SSO Ticket! Set cookies for {0} {1}!", new Object[]{appName, tagName});
      setCookie(request, response, "CUSTOM_SSO_TICKET", ticketObj.ticket);
      setCookie(request, response, "CUSTOM_SSO_APP_NAME", appName);
      setCookie(request, response, "CUSTOM_SSO_APP_TAG_NAME", tagName);
      // Cookies are added before caching, so an exception from the cache leaves cookies that point
      // to an uncached ticket.
      ticketCache.add(ticketObj);
      if (SSOutHandler.isSSOutEnabled()) {
        String domainConfigTable = config.optString("DOMAIN_CONFIG_TABLE", null);
        SSOutHandler.addUserSession(request, request.getSession(), ticketObj, domainConfigTable);
      }
    } catch (Exception e) {
      out.log(Level.WARNING, "", e);
    }
  }

  public void setTicketExpiryTime(int time) {
    // Converts minutes to seconds, so 30 becomes 1800.
    ticketExpiryTime = time * 60;
  }

  public void updateTicket(Ticket ticketObj) {
    ticketCache.update(ticketObj);
  }

  public void removeTicketFromCache(String ticket) {
    // The null check lets this run safely before init has loaded a cache.
    if (ticketCache != null) {
      ticketCache.delete(ticket);
    }
  }

  /**
   * Sends GET_SSO_TICKET with TICKET_ID and no destination list, waiting up to 10000 ms. Responses
   * that carry an exception are skipped, and the first non-null RESPONSE_DATA wins. Null is
   * returned when none is found or the call fails.
   */
  public Ticket getTicketFromCluster(String ticket) {
    Ticket tkt = null;
    try {
      HashMap<String, Object> data = ClusterUtil.constructData("GET_SSO_TICKET");
      data.put("TICKET_ID", ticket);
      RspList<Object> rsps = ClusterManager.getInstance().sendMessage(data, (List) null, 10000L);//No I18N
      Iterator<Rsp<Object>> resultIter = rsps.iterator();
      while (resultIter.hasNext()) {
        Rsp<Object> response = resultIter.next();
        if (!response.hasException()) {
          Message retMsg = (Message) response.getValue();
          Map<String, Object> result = SerializationUtil.deserailize(retMsg.getBuffer());
          tkt = (Ticket) result.get("RESPONSE_DATA");//No I18N
          if (tkt != null) {
            break;
          }
        }
      }
    } catch (Exception e) {
      out.log(Level.INFO, "Error in getTicketFromCluster", e);
    }
    return tkt;
  }

}
