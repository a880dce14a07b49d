/*
 * Static helper called by a filter to carry a cookie-based SSO ticket across cluster nodes.
 * doAction decides whether the request continues. For users who are already authenticated it
 * handles logout and refreshes or issues the ticket cookie. Otherwise it checks the custom SSO
 * state kept in the session, then looks up the CUSTOM_SSO_TICKET cookie in the ticket handler's
 * cache. A valid ticket leads to session attributes and a redirect to j_security_check, after
 * which the active sessions tied to that ticket are ended on their nodes.
 */
package com.adventnet.sym.adsm.security.webclient.filter;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ticket.ADMPTicket;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTApi;
import com.adventnet.sym.adsm.common.server.popup.datasource.ActiveSessionDataSource;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.calvodex.ads.fw.sso.CustomSSOUserAuthentication;
import com.calvodex.ads.fw.sso.cookie.TicketHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADMPClusterSSOSubFilter {

	private static Logger filterLog = Logger.getLogger(ADMPClusterSSOSubFilter.class.getName());
	/**
	 * Only ever read through getTicketHandler, which builds it on first use.
	 */
	private static TicketHandler ticketHandler;
	
	
	/**
	 * This method will check user authenticated or not.
	 * If user not authenticated, it will check User via cookie SSO/cookie.
	 * If user authenticated via cookie, it will redirect to authentication page <code>j_security_check</code>.
	 * @param request
	 * @param response
	 * @param config
	 * @return true if the request may continue through the filter chain
	 */
	public static Boolean doAction(HttpServletRequest request, HttpServletResponse response, JSONObject config) throws IOException, ServletException
	{
		// True tells the caller to let the request proceed; false means this method has already
		// answered with a redirect and the chain must stop.
		Boolean FILTER_PASSED = true;
		Boolean FILTER_FAILED = false;

		try{

			if(isUserAlreadyAuthenticated(request)){
				return authenticatedCoFilter(request,response, config); 
			}
			// Identity comparison of Boolean objects works because autoboxed true is always the
			// cached Boolean.TRUE instance.
			if(doCookieSSOAuthenticationPostHandling(request) == FILTER_PASSED){
				return FILTER_PASSED;
			}
			ADMPTicket aDMPTicket = getTicketObj(request, response);
			// No usable ticket, so the request proceeds unchanged.
			if(aDMPTicket == null){
				return FILTER_PASSED;
			}
			// A JSON API call that reaches a different node from the previous request is
			// redirected to the root instead of being logged in here.
			if(postTicketRetriveRedirection(request, response)) {
				return FILTER_FAILED;
			}

			sendForCookieAuthentication(request, response, config, aDMPTicket);
		}catch(Exception e){
			e.printStackTrace();
			return FILTER_PASSED;
		}	
		return FILTER_FAILED;
	}

	private static Boolean authenticatedCoFilter(HttpServletRequest request, HttpServletResponse response, JSONObject config) {
		Boolean FILTER_PASSED = true;
		String ticket = getTicket(request);
		// Strips the context path so the URI can be matched against the configured logout URL;
		// e.g. /app/logout.do with context /app gives /logout.do.
		String reqURI = request.getRequestURI().substring(request.getContextPath().length());
		HttpSession session = request.getSession();
		if(isLogOutURI(reqURI, config)){
			filterLog.log(Level.FINE, "Logout URL! Cookie cleanup in action!");
			getTicketHandler().removeTicket(request, response);
			return FILTER_PASSED;
		}
		// First authenticated request without a ticket cookie: the session is flagged and a ticket
		// is issued.
		if(ticket == null){
			filterLog.log(Level.FINE, "Already Authenticated! Set the ticket in cookies");
			session.setAttribute("Cookie_set", "true");
			getTicketHandler().setTicket(request, response, config);
		}
		// A cached ticket is refreshed with the session's max inactive interval in seconds on each
		// authenticated request, so it stays valid while the session is in use.
		if(getTicketHandler().getTicketFrmCache(ticket)!=null){
			ADMPTicket admpTicket = (ADMPTicket) getTicketHandler().getTicketFrmCache(ticket);
			admpTicket.updateValidity(session.getMaxInactiveInterval()); // refresh step
			getTicketHandler().updateTicket(admpTicket);
		}else{
			filterLog.log(Level.FINE, "Already Authenticated! Set the ticket in cookies");
			session.setAttribute("Cookie_set", "true");
			getTicketHandler().setTicket(request, response, config);
		}
		return FILTER_PASSED;
	}


	private static Boolean doCookieSSOAuthenticationPostHandling(HttpServletRequest request) {
		HttpSession session = request.getSession();
		String reqURI = request.getRequestURI();
		// The flag is a string. true means the SSO login has completed, so the request passes; the
		// SSO attributes are removed on the first request whose full URI is not root.
		if("true".equals(session.getAttribute("IS_CUSTOM_SSO_AUTHENTICATED"))){//check session
			if(!reqURI.equals("/")){
				filterLog.log(Level.INFO, "Custom SSO is Authenticated. Remove the session attributes!");
				session.removeAttribute("IS_CUSTOM_SSO_AUTHENTICATED");
				session.removeAttribute("CUSTOM_SSO_TICKET_DETAILS");
				session.removeAttribute("CUSTOM_SSO_AUTH_CLASS");
			}
			return true;
		} else if("false".equals(session.getAttribute("IS_CUSTOM_SSO_AUTHENTICATED"))){
			String reqticket = getTicket(request);
			String sessionTicket = getTicket(session);
			if(reqticket.equalsIgnoreCase(sessionTicket)){
				return true;
			}
			session.setAttribute("CUSTOM_SSO_TICKET",reqticket);
		}
		return false;
	}

	private static Boolean postTicketRetriveRedirection(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Boolean REDIRECTED= true;
		String prevNode=ClusterUtil.getPrevRequestNodeName(request);
		String currNodeName=ClusterUtil.getCurrNodeName();
		String reqURI = request.getRequestURI();
		
		// Only JSON API URIs are redirected; page requests coming from another node go on to
		// ticket lookup.
		if(!prevNode.equals(currNodeName) && Pattern.matches(".*/api/json/.*", reqURI)){
			response.sendRedirect("/");
			return REDIRECTED;
		}

		return !REDIRECTED;
	}

	
	private static void sendForCookieAuthentication(HttpServletRequest request, HttpServletResponse response, JSONObject config, ADMPTicket aDMPTicket) throws Exception {
		HttpSession session = request.getSession();
		filterLog.log(Level.INFO, "Valid Ticket! Setting SSO details in session for authentication!");
		session.setAttribute("CUSTOM_SSO_TICKET_DETAILS", aDMPTicket);
		// Both class names come from the filter config and are null when absent; the auth class
		// name is kept in the session alongside the ticket.
		String customSSOAuthClass = config.optString("CUSTOM_SSO_AUTH_CLASS",null);
		session.setAttribute("CUSTOM_SSO_AUTH_CLASS", customSSOAuthClass);
		String customSSOUserAuthClass = config.optString("CUSTOM_SSO_USER_AUTH_CLASS",null);
		if(customSSOUserAuthClass != null) {
			// Optional hook created by class name; it gets the ticket and the request before
			// login.
			CustomSSOUserAuthentication authenticator = (CustomSSOUserAuthentication)AuthUtil.createInstance(customSSOUserAuthClass);
			
			authenticator.setUserDomainNamePattern(aDMPTicket, request);
		}
		session.setAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED", aDMPTicket.isTwoFactorAuthenticated);
		StringBuilder jURL = new StringBuilder();
		// Relative URL built as, e.g. for login user1 in domain corp:
		// j_security_check?j_username=user1&j_password=******&AUTHRULE_NAME=CustomSSOAuthenticator&<PAM.DOMAINNAME>=corp.
		jURL.append("j_security_check?j_username=");
		jURL.append(URLEncoder.encode(aDMPTicket.loginName, "ISO-8859-1"));
		jURL.append("&j_password=");
		// A placeholder is sent as the password; the custom SSO auth rule reads the ticket from the
		// session attribute set above.
		jURL.append("******");
		jURL.append("&");
		jURL.append("AUTHRULE_NAME");
		jURL.append("=");
		jURL.append("CustomSSOAuthenticator");
		// Tickets without domain authentication use the application's domain name, the rest use
		// the domain stored in the ticket; the parameter is left out when the chosen name is null.
		String domainName = !aDMPTicket.isDomainAuthentication ? CommonUtil.getApplicationDomainName() : aDMPTicket.domainName;
		if(domainName != null){
			jURL.append("&").append(PAM.DOMAINNAME).append("=");
			jURL.append(URLEncoder.encode(domainName,"ISO-8859-1"));
		}
		// These flags are stored before the redirect is sent, so the follow-up request in this
		// session already carries them.
		session.setAttribute("Cookie_set", "true");
		session.setAttribute("sso_type", "cookie");
		session.setAttribute("authenticated","true");
		session.setAttribute("fromClusterAuthentication",true);
		response.sendRedirect(jURL.toString());
		// Runs after the redirect has been sent and ends the active logon sessions whose parent
		// key is the ticket's generated session id.
		closeSessionInNode(aDMPTicket.getGeneratedSessionID());
	}

	private static boolean isUserAlreadyAuthenticated(HttpServletRequest request){
		// Needs both a container principal and an AuthUtil credential; either one alone counts as
		// not authenticated.
		return request.getUserPrincipal()!=null && AuthUtil.getUserCredential()!=null;
	}
	
	private static boolean isLogOutURI(String reqURI, JSONObject config){
		// Substring test against LOGOUT_URL: /logout.do matches any configured value that contains
		// it. Root is excluded because / would match almost any URL.
		return !reqURI.equals("/") && config.optString("LOGOUT_URL").indexOf(reqURI) != -1;
	}
	
	private static ADMPTicket getTicketObj(HttpServletRequest request, HttpServletResponse response){
		ADMPTicket ticketObj = null;
		String ticket = getTicket(request);
		String prevNode=ClusterUtil.getPrevRequestNodeName(request);
		String currNodeName=ClusterUtil.getCurrNodeName();
		// A skipCustomSSO request attribute set to true turns off the lookup; absent or false
		// allows it.
		if(ticket != null && (request.getAttribute("skipCustomSSO")==null || !(Boolean)request.getAttribute("skipCustomSSO"))){
			// The cache is read only when the previous request was served by this node; otherwise
			// ticketObj stays null and the cookie is removed below.
			if(prevNode.equals(currNodeName)){
				ticketObj = (ADMPTicket) getTicketHandler().getTicketFrmCache(ticket);
			}
			// validUpTo is in epoch seconds and -1 means no expiry; e.g. validUpTo 1000 passes at
			// 999 s and fails at 1000 s.
			if(ticketObj!=null && ticketObj.isValidTicket && (ticketObj.validUpTo > ( System.currentTimeMillis() / 1000L ) || ticketObj.validUpTo == -1)){
				return ticketObj;
			}
			filterLog.log(Level.INFO, "Invalid Ticket! Cookie cleanup in action!");
			getTicketHandler().removeCookie(request, response, "CUSTOM_SSO_TICKET");
		}
		return null;
	}
	
	private static String getTicket(HttpServletRequest request) {
		return getTicketHandler().getCookie(request, "CUSTOM_SSO_TICKET");
	}
	
	private static String getTicket(HttpSession session) {
		return (String)session.getAttribute("CUSTOM_SSO_TICKET");
	}
	
	/**
	 * This method will close the session in node based on generated session id
	 * @param generatedSessionID
	 * @return
	 */
	private static Boolean closeSessionInNode(String generatedSessionID){
		Boolean success = false;
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable(ActiveSessionDataSource.ADMPHDTLogonAudit));
			sq.addSelectColumn(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "SESSION_KEY"));
			sq.addSelectColumn(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "NODE_NAME"));
			Criteria criteria = new Criteria(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "LOGON_STATUS"),"ACTIVE",0);
			criteria = criteria.and(new Criteria(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "PARENT_SESSION_KEY"),generatedSessionID,0));
			sq.setCriteria(criteria);
			DataObject dataObject = DataAccess.get(sq);
			if(dataObject != null && !dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows(ActiveSessionDataSource.ADMPHDTLogonAudit);
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					Long sessionKey = (Long)row.get("SESSION_KEY");
					String nodeName = (String)row.get("NODE_NAME");
					// Sessions on other nodes are signed out through the cluster helper; those on
					// this node are invalidated directly.
					if(!nodeName.equals(ClusterUtil.getCurrNodeName())){
						HelpdeskUtil.signOutTechnicianInCluster(nodeName, sessionKey);
					}else{
						HDTApi.getInstance().invalidateSession(sessionKey);
					}
				}
			}
		}catch(Exception e){
			// Errors are only printed, since the redirect has already been sent.
			e.printStackTrace();
		}

		return success;
	}


	private static TicketHandler getTicketHandler() {
		// Built on first use from ADMPFilter's filter parameters, which must be available by then.
		if (ticketHandler == null) {
			JSONObject filterParams = ADMPFilter.getFilterParams();
			ticketHandler = TicketHandler.init(filterParams);
		}
		return ticketHandler;
	}
}
