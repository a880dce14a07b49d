/*
 * Hands a single sign-on ticket from a partner product to a login on the REST endpoints. A request
 * whose URI is exactly /RestAPIAuth goes to authenticate, which exchanges the AUTH_TICKET
 * parameter for a cached Ticket, stores it in the session under CUSTOM_SSO_TICKET_DETAILS and
 * redirects to ACCESS_URL. Later requests to /RestAPI.do or /adsAuthenticator go through the rest
 * of doAction, which compares that ticket's login id with the logged-in user. It then lets the
 * request on, binds the session to the ticket's login id, or redirects to j_security_check. A true
 * result lets the request continue; false means the response has already been set.
 */
package com.adventnet.sym.adsm.security.webclient.filter;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.webclient.admin.AddOnIntegration;
import com.adventnet.sym.adsm.mobilesso.Ticket;
import com.adventnet.sym.adsm.mobilesso.TicketHandler;
import com.calvodex.ads.fw.api.RestAPIUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADMPCustomSSOFilter {
	
	/**
	 * Used with String.matches, so the whole request URI must equal this path.
	 */
	private static final String REST_API_AUTH_URL = "/RestAPIAuth";
	
	/**
	 * A regex alternation, so the whole URI must match one of the two paths.
	 */
	private static final String REST_API_URL = "/RestAPI.do|/adsAuthenticator";
	
	private static final String AUTH_TICKET = "AUTH_TICKET";
	
	public static boolean  doAction (HttpServletRequest request,HttpServletResponse response){

			try{

		    	HttpSession session = request.getSession();
				String reqURI = request.getRequestURI();
				if(reqURI.matches(REST_API_AUTH_URL)){
					return authenticate(request, response);
				}
				if(!reqURI.matches(REST_API_URL)){
					// Any non-REST request drops the pending status, so the next REST call does
					// not see a stale "Authentication" mark.
					session.removeAttribute("AUTH_TICKET_STATUS");
			    	return true;
		    	}
				
				Ticket authTokenObj = (Ticket) session.getAttribute("CUSTOM_SSO_TICKET_DETAILS");
				 String status = (String)session.getAttribute("AUTH_TICKET_STATUS");
		    	// Neither a stored ticket nor a pending status means no SSO hand-off is under way.
		    	if (authTokenObj == null && status == null) {
		    		return true;
				}
		    	else if (request.getUserPrincipal() != null && AuthUtil.getUserCredential() != null) {
					Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
					// "Authentication" is the mark set further down before the j_security_check
					// redirect; once the logged-in session's id equals the ticket's, the hand-off
					// is done and both attributes are cleared.
					if(status != null && status.equals("Authentication")) {
						if(authTokenObj.getLoginId().equals(loginId)) {
							session.removeAttribute("AUTH_TICKET_STATUS");
							session.removeAttribute("CUSTOM_SSO_TICKET_DETAILS");
							return true;
						}
					}
					// Session not yet bound to a login id: the ticket is accepted only when it
					// names the logged-in credential, and then its id is written under all three
					// session keys.
					if (loginId == null) {
						if(AuthUtil.getUserCredential().getLoginId().equals(authTokenObj.getLoginId())){
							loginId = authTokenObj.getLoginId();
							ADMPAuthObject authObject = new ADMPAuthObject(loginId);
							session.setAttribute("ADMP_AUTH_OBJECT",authObject);
							session.setAttribute("ADMP_SESSION_LOGIN_ID",loginId);
							session.setAttribute("SESSION_LOGIN_ID",loginId);
							return true;
						}
					}
					else if (authTokenObj.getLoginId().equals((Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"))) {
						return true;
					}
				}
				// Reached when no user is logged in, or the logged-in user differs from the
				// ticket's; the ticket is kept and the login is marked pending.
				session.setAttribute("CUSTOM_SSO_TICKET_DETAILS",authTokenObj);
				session.setAttribute("AUTH_TICKET_STATUS","Authentication");
				if(session.getAttribute("IS_COOKIE_SSO_AUTHENTICATED")!=null && ((Boolean)session.getAttribute("IS_COOKIE_SSO_AUTHENTICATED"))) {
					return true;
				}
				// Encoding "none" in ISO-8859-1 leaves it as "none"; the request names the
				// CustomSSOAuthenticator rule and sends literal "none" as username and password.
				String jURL= "j_security_check?j_username="+URLEncoder.encode("none","ISO-8859-1")+"&j_password=none&AUTHRULE_NAME=CustomSSOAuthenticator";
				response.sendRedirect(jURL);
				return false;
			}
			catch(Exception exp){
				// Any failure, including a missing attribute, lets the request through rather than
				// stopping it.
				exp.printStackTrace();
				return true;
			}

	}
	/**
	 * Returns true to pass the request on untouched, false once it has set a redirect or a 307
	 * itself.
	 */
	private static boolean authenticate(HttpServletRequest request,HttpServletResponse response) throws Exception {

		String moduleName=getModuleName(request);
		// A null module name, meaning no AUTH_TICKET in the parsed parameters, does not return
		// here.
		if (moduleName!=null && !moduleName.equals("CalvoDex ServiceDesk Plus")) {
			return true;
		}
		String authTicket=request.getParameter(AUTH_TICKET);
		String redirectURL = request.getParameter("ACCESS_URL");
		// Both parameters are required, and ACCESS_URL must pass isLocalRedirect; otherwise the
		// request passes on unchanged.
		if(authTicket==null || redirectURL==null || !isLocalRedirect(request, redirectURL)){
			return true;
		}

		
		if (moduleName.equals("CalvoDex ServiceDesk Plus")) {
			
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			// The resource bundle for the request locale is handed to the exchange and used again
			// below for the expiry message.
			String authToken=AddOnIntegration.getInstance().exchangeTicket(authTicket,request,rb);
			Ticket authTokenObj=TicketHandler.getInstance().getTicketFrmCache(authToken);
			if (authTokenObj==null) {
				return true;
			}
			// setValidity is called before isValidTicket is read; the flag is checked right after.
			authTokenObj.setValidity();
			authTokenObj.setServiceName("System");
			if (!authTokenObj.isValidTicket) {
				request.setAttribute("errorMessage",rb.getString("admp.restapi.error.given_authtoken_has_expired"));
				return true;
			}
			HttpSession session = request.getSession();
			// A non-numeric REQUEST_ID throws NumberFormatException, which doAction catches and
			// answers with true.
			if(request.getParameter("REQUEST_ID")!=null) {
				Long requestID = Long.parseLong(request.getParameter("REQUEST_ID"));
				session.setAttribute("SDP_REQUEST_ID",requestID);
			}
			if(request.getParameter("ldapNameVsValue")!=null)
			{
				String ldapNameVsValue = request.getParameter("ldapNameVsValue");
				JSONObject tempArr = new JSONObject(ldapNameVsValue);
				session.setAttribute("SDP_MAPPING_FIELDS", tempArr);
			}
			// A different user is already logged in: the session is dropped and a 307 resends the
			// same URI and query, so the ticket is processed again with a new session.
			if (request.getUserPrincipal()!=null && AuthUtil.getUserCredential()!=null && !authTokenObj.getLoginId().equals((Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"))) {
				session.invalidate();
		    	response.setStatus(307);
				String location = request.getRequestURI();
				if (request.getQueryString() != null) {
					location = location + "?" + request.getQueryString();
				}
				response.setHeader("Location", location);
				return false;
			}
			// Stored for doAction to find on the next REST call, after the browser follows the
			// redirect.
			session.setAttribute("CUSTOM_SSO_TICKET_DETAILS", authTokenObj);
		    response.sendRedirect(redirectURL);
			
		    return false;

	}
	else {
		return false;
	}
	}
	/**
	 * Relative URLs pass only without an authority and without a leading "//", so "/x" passes and
	 * "//host/x" fails; absolute URLs must be http or https with the host equal to the request's
	 * server name.
	 */
	private static boolean isLocalRedirect(HttpServletRequest request, String url) {
		try {
			URI uri = new URI(url);
			if (uri.getScheme() == null) {
				return uri.getRawAuthority() == null && !url.startsWith("//");
			}
			String scheme = uri.getScheme();
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}
	/**
	 * Returns null when the parsed parameters lack AUTH_TICKET; otherwise returns PRODUCT_NAME,
	 * which is itself null if absent.
	 */
	private static String getModuleName(HttpServletRequest request) {
		Properties parameters = RestAPIUtil.getParameters(request);
		if(!parameters.containsKey(AUTH_TICKET)){
			return null;
		}
		String productName=parameters.getProperty("PRODUCT_NAME");
		return productName;
	} 
}
