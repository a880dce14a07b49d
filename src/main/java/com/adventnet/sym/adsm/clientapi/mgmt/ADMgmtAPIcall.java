/*
 * Handlers for a management REST API: each public static method reads parameters and attributes
 * from an HttpServletRequest, calls authentication, ticket, domain and authorization helpers, and
 * returns a JSON string. The token methods authenticate a user directly, through a trusted
 * product, or on behalf of another technician, then store a ticket through the TicketHandler
 * singleton; several also leave the response JSON in the RESPONSE request attribute.
 * getAuthTokenForAPI and verifyTFA form a two-step login when two-factor authentication applies:
 * the first step returns a session token, and the second issues the ticket. getDomainList and
 * updateDomainSettings copy the ADMP_AUTH_OBJECT request attribute into the session before
 * checking authorization, and getDomainListDetails reads it back from there.
 * configureTrustedProduct registers the products that getAuthToken requires, and removeAuthToken
 * requires them on most request paths.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.AdminHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPADAuthenticatorForMobile;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.admin.authentication.APIAuthenticationProcessor;
import com.adventnet.sym.adsm.common.server.delegation.ADMPSkipTwoFactorHandler;
import com.adventnet.sym.adsm.common.server.delegation.HDTLogonReportHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.RestAPIAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOrgAttribute;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.mobilesso.Ticket;
import com.adventnet.sym.adsm.mobilesso.TicketHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADMgmtAPIcall 
{
	/**
	 * Used only by getAuthTokenForAPI, to log that a session token was cached.
	 */
	private  static Logger out = Logger.getLogger("APILogger");

	/**
	 * Builds a JSON summary of the caller from request attributes set before this call. Any
	 * exception is printed and swallowed, so the result holds only the keys added before the
	 * failure. For example, a missing ADMP_AUTH_OBJECT fails on the first put and yields "{}".
	 */
	public static String getAuthInfo( HttpServletRequest request) 
	{
		JSONObject jsonTemplateNames=new JSONObject();
		try {
            RestAPIAuthObject admpAuthObject = (RestAPIAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");

            jsonTemplateNames.put("AdmpAuthObject", admpAuthObject.toJSONStringForMobile());

            // The casts must match the stored attribute types; a mismatch throws
            // ClassCastException into the catch, leaving only AdmpAuthObject in the output.
            jsonTemplateNames.put("LoginId", (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID"));
            jsonTemplateNames.put("LoginDomain", (String) request.getAttribute("LOGIN_DOMAIN"));
            jsonTemplateNames.put("LoginName", (String) request.getAttribute("LOGIN_NAME"));
            
            // Role names are added only when ROLE_NAME_REQ is exactly "true" (case-sensitive), and
            // they are resolved with a bundle for the request locale.
            if(request.getParameter("ROLE_NAME_REQ") != null && request.getParameter("ROLE_NAME_REQ").equals("true")){
                Locale locale=request.getLocale();
                AdventNetResourceBundle rb =null;
                rb = ResourceBundleMgr.getInstance().getBundle(locale);
                jsonTemplateNames.put("ADMP_ROLE_NAME",TechnicianHandler.getRolesForUser((Long) request.getAttribute("ADMP_SESSION_LOGIN_ID"),rb));

            }

        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
		return jsonTemplateNames.toString();
	}

	/**
	 * Marks a product as trusted only after a connection test to the given protocol, host and port
	 * passes. The settings are saved first, then the product is added to the trusted list.
	 * Exceptions reach the caller unchanged.
	 */
	public static String configureTrustedProduct(HttpServletRequest request) throws Exception
	{
		JSONObject json=new JSONObject();
		try{
			String productName = request.getParameter("PRODUCT_NAME");
			String operation = request.getParameter("operation");
			Long productId = null;
			if(productName != null)
			{
				productId = CommonUtil.getProductId(productName);
			}
			JSONObject prop = new JSONObject();
			prop.put("PRODUCT_ID", productId);
			prop.put("PROTOCOL", request.getParameter("PROTOCOL"));
			prop.put("HOST", request.getParameter("HOST"));
			prop.put("PORT", request.getParameter("PORT"));
			boolean hasValidated = JumpToHandler.testConnection(prop, false);
			if(hasValidated)
			{
				JumpToHandler.updateSettings(prop);
				AdminHandler.addToTrustedProduct(productName);
			}
			// A failed test returns "SEVERE" and saves nothing.
			json.put("status", hasValidated ? "SUCCESS" : "SEVERE");
		}
		catch(Exception e){
			throw e;
		}
		return json.toString();
	}

	/**
	 * Removes the stored connection settings by product id, then drops the product name from the
	 * trusted list. It reports "success" in lower case, unlike the upper-case "SUCCESS" from
	 * configureTrustedProduct.
	 */
	public static String removeTrustedProduct(HttpServletRequest request) throws Exception
	{
		JSONObject json=new JSONObject();
		try{
			String productName = request.getParameter("PRODUCT_NAME");
			String operation = request.getParameter("operation");
			Long productId = null;
			if(productName != null)
			{
				productId = CommonUtil.getProductId(productName);
			}
			JumpToHandler.removeSettings(productId);
			AdminHandler.removeFromTrustedProduct(productName);
			json.put("status", "success");
		}
		catch(Exception e){
			throw e;
		}
		return json.toString();
	}

	/**
	 * PRODUCT_NAME is passed to the trust check as given, including when absent.
	 */
	public static String isTrustedProduct(HttpServletRequest request) throws Exception
	{
		JSONObject json=new JSONObject();
		String productName = request.getParameter("PRODUCT_NAME");
		json.put("isTrustedProduct", AdminHandler.isTrustedProduct(productName));
		return json.toString();
	}

	/**
	 * Issues a ticket for a technician named in the request, on behalf of a trusted product. The
	 * authenticator is initialised before the trust check, but authentication runs only after the
	 * product passes that check. On a failed login the response is built from a freshly
	 * constructed Ticket, and AdmpAuthObject stays an empty string.
	 */
	public static String getAuthToken(HttpServletRequest request) throws Exception
	{
		String resultResponse=null;
		try
		{
			TicketHandler ticketHandler= TicketHandler.getInstance();
			String domainName= ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
			String loginName=request.getParameter("loginName");
			String productName = request.getParameter("PRODUCT_NAME");
			String serviceName = "System";
			String authObjectString = "";
			ADMPADAuthenticatorForMobile authenticator = new ADMPADAuthenticatorForMobile();
			authenticator.initForAPIAuthorization(request, loginName, domainName, serviceName);
			if(!AdminHandler.isTrustedProduct(productName))
			{
				// An untrusted or missing product stops here with a fixed code as the exception
				// message; it is printed and rethrown by the catch below.
				throw new Exception("00000001");
			}
			authenticator.authenticateTechnicianForTrustedProduct(request);
			Ticket ticket = new Ticket();
			if(authenticator.getAuthenticationSuccess())
			{
				// Set before setTicket so the flag is on the request when the ticket is created.
				// ADMP_AUTH_OBJECT is read right after that call and must be set on the request by
				// then.
				request.setAttribute("IS_REST_API_CALL","true");
				ticket= ticketHandler.setTicket(request, null,authenticator);
                RestAPIAuthObject admpAuthObject = (RestAPIAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
    			authObjectString = admpAuthObject.toJSONStringForMobile();
			}
			Properties prop = new Properties();
			prop.setProperty("LoginStatus", new Boolean(authenticator.getAuthenticationSuccess()).toString());
			prop.setProperty("AuthTicket",ticket.getTicket());
			prop.setProperty("LoginStatusMessage",authenticator.getLoginStatusMessage());
			prop.setProperty("ValidDate",ticket.getValidDate().toString());
			prop.setProperty("AdmpAuthObject",authObjectString);
			resultResponse = ADMPAPIUtil.getJSONString(prop);
			// The same JSON is returned and also left on the request for later handling.
			request.setAttribute("RESPONSE",resultResponse);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		return resultResponse;
	}
	/**
	 * Deletes a cached ticket named by AuthToken. The trusted-product check is skipped when the
	 * request URI contains RemoveAPIAuthToken. The response always carries success=true;
	 * AuthtokenFound=false is added when the token is absent or not in the cache.
	 */
	public static String removeAuthToken(HttpServletRequest request) throws Exception
	{
		Properties props = new Properties();
		
		String productName = request.getParameter("PRODUCT_NAME");
		String requestURI= request.getRequestURI();
		if(!requestURI.contains("RemoveAPIAuthToken") && !AdminHandler.isTrustedProduct(productName)){
			throw new Exception("00000001");
		}
		TicketHandler ticketHandler = TicketHandler.getInstance();
		String authToken = request.getParameter("AuthToken");
		Ticket authTokenObj = null;
		if(authToken != null){ 
			authTokenObj = ticketHandler.getTicketFrmCache(authToken);
		}
		
		if(authTokenObj == null){
			props.put("AuthtokenFound","false");
		}
		else{
			if(authToken !=null){
				ticketHandler.removeTicket(authToken);	
			}
		}
		props.setProperty("success", "true");
		if(requestURI.contains("RemoveAPIAuthToken"))
		{
			// Only the RemoveAPIAuthToken path adds a localized message, under the key "Status
			// Message", which contains a space.
			AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
		        props.setProperty("Status Message",rb.getString("admp.auth_token.status_message.succesfully_deleted"));	
		}		
		
		return ADMPAPIUtil.getJSONString(props);
	}	

	/**
	 * First removes any ticket named by AuthToken, so logging in again drops the caller's previous
	 * ticket. It then authenticates with APIAuthenticationProcessor. If two-factor authentication
	 * applies, the response carries a session token and TFA details instead of a ticket; otherwise
	 * generateAuthTicket builds the whole response.
	 */
	public static String getAuthTokenForAPI(HttpServletRequest request) throws Exception
	{
		String resultResponse=null;
		try
		{
			Properties prop = new Properties();
			TicketHandler ticketHandler = TicketHandler.getInstance();
			String authToken = request.getParameter("AuthToken");
			String domainFlatName = "";
			AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
			if(authToken != null){ 
				ticketHandler.removeTicket(authToken);	
			}
			String domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
			
			APIAuthenticationProcessor authUtil = new APIAuthenticationProcessor(request,null,Long.valueOf(0L));
			authUtil.authenticate();
			Boolean authStatus = authUtil.isAuthenticationSuccess();
			// domainFlatName stays empty when no details are found for the domain; it is only used
			// for the skip-two-factor lookup.
			JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
			if(domainDetails.length() != 0)
			{
				domainFlatName = domainDetails.getString("DOMAIN_FLAT_NAME");
			}
			if(authStatus){
				// Two-factor applies when it is enabled globally and this login is not on the skip
				// list for the flat domain name.
				boolean isTFAEnabled = ADSTwoFactorHandler.isTwoFactorAuthEnabled() && ! ADMPSkipTwoFactorHandler.isSkipTwoFactorAuthEnabled(authUtil.getLoginName(),domainFlatName);
				// A non-admin always takes the two-factor branch, and so does an admin for whom
				// canSkipTFA is false. Only an admin for whom canSkipTFA is true goes straight to
				// a ticket.
				if(isTFAEnabled && (!authUtil.isAdmin() || !ADMPAPIUtil.canSkipTFA(authUtil))){
					prop.setProperty("LoginStatus", authStatus.toString());
					String statusMsg = authUtil.getLoginStatusMessage();
					JSONObject verifyAuth = ADMPAPIUtil.initTFA(authUtil, request);
					// A missing isEnrolled key counts as not enrolled.
					boolean isTFAEnrolled = verifyAuth.optBoolean("isEnrolled", false);
					JSONObject tfaDetails = new JSONObject();
					tfaDetails.put("is_tfa_enabled", isTFAEnabled);
					tfaDetails.put("is_tfa_enrolled", isTFAEnrolled);
					if(isTFAEnrolled){
						String modeName = verifyAuth.getString("AUTH_RULE");
						tfaDetails.put("tfa_provider_mode", modeName);
						tfaDetails.put("tfa_provider_name", rb.getString(HDTLogonReportHandler.getTFAModeDisplayName(modeName)));
						if(!"TFA_DUO_AUTHENTICATOR".equals(modeName)) //duo push auth not yet supported for REST API
						{
							// The auth data, built with the token input parameters, is cached, and
							// its key is returned as SessionToken for the verifyTFA step.
							JSONObject authTokenInput = ADMPAPIUtil.getAuthtokenInputParams(request);
							JSONObject authData = ADMPAPIUtil.getAuthData(authUtil, verifyAuth, authTokenInput, 5);
							String token = ADMPAuthUtil.addAuthDataToCache(authData);
							out.log(Level.INFO, "Session Token generated and Auth data added to the cache for Rest API");
							prop.put("SessionToken", token);
							// The localized instruction is appended to the authenticator's own
							// status message, not used in place of it.
							statusMsg += rb.getString("admp.restapi.status.authenticate_using_tfa");
						}
						else
						{
							statusMsg += rb.getString("admp.restapi.error.duo_tfa_not_supported");				
						}
						// Stored with put rather than setProperty because the value is a
						// JSONObject, not a String.
						prop.put("TwoFactorDetails", tfaDetails);
					}
					else
					{
						statusMsg += rb.getString("admp.restapi.error.tfa_mode_not_enrolled");
						prop.put("TwoFactorDetails", tfaDetails);
					}
					prop.setProperty("LoginStatusMessage", statusMsg);
				}
				else
				{
					request.setAttribute("IS_REST_API_CALL","true");
					prop = ADMPAPIUtil.generateAuthTicket(request, authUtil, ticketHandler);
				}
			}
			else{
				// A failed login reports only LoginStatus=false, with no status message.
				prop.setProperty("LoginStatus", authStatus.toString());
			}
				resultResponse = ADMPAPIUtil.getJSONString(prop);
			request.setAttribute("RESPONSE",resultResponse);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		return resultResponse;
	}

	/**
	 * Second step of a two-factor login. APIAuthenticationProcessor is built with -1 instead of 0
	 * as in getAuthTokenForAPI. On success, scope, expirationTime and authTokenName from the
	 * processor's token input are copied into request attributes before generateAuthTicket runs.
	 */
	public static String verifyTFA(HttpServletRequest request) throws Exception
	{
		String resultResponse=null;
		try
		{
			Properties prop = new Properties();
			AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
			TicketHandler ticketHandler= TicketHandler.getInstance();
			APIAuthenticationProcessor authUtil = new APIAuthenticationProcessor(request,null,Long.valueOf(-1L));
			authUtil.authenticate();
			Boolean authStatus = authUtil.isAuthenticationSuccess();
			if(authStatus)
			{
				JSONObject authTokenInput = authUtil.getAuthTokenInput();
				// optString with a null default leaves an attribute null when its key is missing
				// from the token input.
				request.setAttribute("scope", authTokenInput.optString("scope", null));
				request.setAttribute("expirationTime", authTokenInput.optString("expirationTime", null));
				request.setAttribute("authTokenName", authTokenInput.optString("authTokenName", null));
				request.setAttribute("IS_REST_API_CALL","true");
				prop = ADMPAPIUtil.generateAuthTicket(request, authUtil, ticketHandler);
				prop.setProperty("LoginStatusMessage",rb.getString("admp.common.text.success"));  //By success we mean that the 2fa code given was valid.
			}
			else
			{
				// On failure the response holds only the status and the processor's message, with
				// no ticket.
				prop.setProperty("LoginStatus", Boolean.valueOf(authUtil.isAuthenticationSuccess()).toString());
				prop.setProperty("LoginStatusMessage",authUtil.getLoginStatusMessage());
			}
			resultResponse = ADMPAPIUtil.getJSONString(prop);
			request.setAttribute("RESPONSE",resultResponse);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		return resultResponse;
	}
    /**
     * Lets the caller whose session login id is 1 create a ticket for another technician, named by
     * HDTLoginId. Any other caller gets status "0" with an access-denied message. When the
     * AuthToken parameter is present, each outcome is recorded through fillAuthtokenAuditDetails.
     */
    public static String getAuthTokenForAPIOnBehalf(HttpServletRequest request) throws Exception
	{
		Properties prop=new Properties();
		String resultResponse=null;
		try
		{
        Long loginId=(Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
        Locale locale=request.getLocale();
        AdventNetResourceBundle rb =null;
        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        // A missing or non-numeric HDTLoginId throws NumberFormatException, which is printed and
        // rethrown by the catch.
        Long generatedForLoginId = Long.valueOf(request.getParameter("HDTLoginId"));
        Properties generatedForDomainDetails = HelpdeskUtil.getLoginUserDetails(generatedForLoginId); 
        // These "-" values go into the audit record when the target login has no details.
        String domainName = "-";
        String statusMsg = "-";
        if(!generatedForDomainDetails.isEmpty())
        {
            domainName = ADMPAPIUtil.getDomainName(generatedForDomainDetails.getProperty("LOGIN_DOMAIN_NAME"));
        }
        // Long.equals compares values, so any Long holding 1 passes; other ids fall to the
        // access-denied branch.
        if(loginId.equals(Long.valueOf(1))){
        	// Set before authentication so the calls that follow can read which login requested
        	// the token.
        	request.setAttribute("GENERATOR_LOGIN_ID", loginId);
            if(generatedForDomainDetails.isEmpty()){
            	JSONObject resultObj = new JSONObject();
				resultObj.put("status","0");
				resultObj.put("statusMessage",rb.getString("admp.api.mgmt.invalid_hdt_login_id"));
                if(request.getParameter("AuthToken")!=null){
                    AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),rb.getString("admp.auth_token.text.scope_generate_auth_token_action"),
                        rb.getString(ADMPAPIUtil.getModuleName(request)),rb.getString("admp.api.mgmt.invalid_hdt_login_id"),request.getRemoteHost(),domainName);
		        }
        		// This early return skips the audit at the end of the method, so the invalid-id
        		// case is audited just above instead, and only once.
        		return resultObj.toString();
            }
            else
            {
            
            String generatedForLoginName = generatedForDomainDetails.getProperty("LOGIN_NAME");
            String generatedForDomainName = generatedForDomainDetails.getProperty("LOGIN_DOMAIN_NAME");
			request.setAttribute("domainName", generatedForDomainName);    
            String serviceName = "System";
			ADMPADAuthenticatorForMobile authenticator = new ADMPADAuthenticatorForMobile();
			authenticator.initForAPIAuthorization(request, generatedForLoginName, generatedForDomainName, serviceName);
            authenticator.authenticateTechnicianForTrustedProduct(request);
			request.setAttribute("IS_REST_API_CALL","true");
        	// A ticket is created only when checkAuthtokenParams returns no properties; otherwise
        	// those properties are returned as the response unchanged.
        	prop = ADMPAPIUtil.checkAuthtokenParams(request);
            if(prop.isEmpty()){
                TicketHandler ticketHandler = TicketHandler.getInstance();
			    Ticket ticket = new Ticket();
                
                ticket = ticketHandler.setTicket(request, null,authenticator);
                RestAPIAuthObject admpAuthObject = (RestAPIAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
                String authObjectString = admpAuthObject.toJSONStringForMobile();
                String loginNameFromUserProp = admpAuthObject.getLoginName();
                prop.setProperty("AuthTicket",ticket.getTicket());
			    prop.setProperty("ValidDate",ticket.getValidDate().toString());
                prop.setProperty("AuthTokenName", ticket.getAuthTokenName());
                prop.setProperty("AdmpAuthObject",authObjectString);
                prop.setProperty("LoginName",loginNameFromUserProp);
                prop.setProperty("LoginId", generatedForLoginId.toString());
             }
            
            // The audit message comes from STATUS_MESSAGE when checkAuthtokenParams set one;
            // otherwise it is a generic success text.
            statusMsg = prop.getProperty("STATUS_MESSAGE") != null ?  prop.getProperty("STATUS_MESSAGE") : rb.getString("admp.reports.sche_reports.common.text.success");
            resultResponse = ADMPAPIUtil.getJSONString(prop);
        }
      }
        else
        {
			statusMsg = rb.getString("admp.mgmt.common.statmsg.access_denied");
			JSONObject resultObj = new JSONObject();
			resultObj.put("status","0");
			resultObj.put("statusMessage",statusMsg);
			resultResponse = resultObj.toString();
				
        }
        // Covers both the success path and the access-denied path, using the status message chosen
        // above.
        if(request.getParameter("AuthToken")!=null){
            AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),rb.getString("admp.auth_token.text.scope_generate_auth_token_action"),
            rb.getString(ADMPAPIUtil.getModuleName(request)),statusMsg,request.getRemoteHost(),domainName);
		}
        return resultResponse;

        }
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

    /**
     * Creates a ticket for the user of the current HTTP session; the login id comes from the
     * session, not from request attributes. Exceptions in either block are printed and swallowed.
     * If the first block fails, the response still reports whatever the authenticator holds,
     * without AuthTicket. If building the JSON fails, the method returns null.
     */
    public static String generateAuthToken(HttpServletRequest request) throws Exception
    {
		String resultResponse=null;
		ADMPADAuthenticatorForMobile authenticator = new ADMPADAuthenticatorForMobile();
		Properties prop = new Properties();
        try
        {
			TicketHandler ticketHandler= TicketHandler.getInstance();
			HttpSession session = request.getSession();
            Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Properties domainDetails = HelpdeskUtil.getLoginUserDetails(loginId);
            // Each literal % is swapped for :PER: before URL-decoding, so it is not read as an
            // escape, and then restored. For example, "a%b+c" becomes "a:PER:b+c", which decodes
            // to "a:PER:b c" and ends as "a%b c" ('+' still becomes a space).
            String loginName = URLDecoder.decode(domainDetails.getProperty("LOGIN_NAME").replaceAll("%", ":PER:"),"UTF-8");
            loginName = loginName.replaceAll("(:PER:)", "%");
            String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
            // The domainName attribute is set to the user's domain before authentication runs.
            request.setAttribute("domainName", domainName);
            String serviceName = "System";
            authenticator.initForAPIAuthorization(request, loginName, domainName, serviceName);
            authenticator.authenticateTechnicianForTrustedProduct(request);
            Ticket ticket = new Ticket();
            ticket= ticketHandler.setTicket(request, null,authenticator);
            prop.setProperty("AuthTicket",ticket.getTicket());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            prop.setProperty("LoginStatus", Boolean.valueOf(authenticator.getAuthenticationSuccess()).toString());
            prop.setProperty("LoginStatusMessage",authenticator.getLoginStatusMessage());
            resultResponse = ADMPAPIUtil.getJSONString(prop);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return resultResponse;
    }

    /**
     * Never throws: it always returns domainName, status (1 on success, 0 otherwise) and
     * statusMessage. The auth object is copied into the session before the authorization check,
     * which uses action id 7000.
     */
    public static String updateDomainSettings(HttpServletRequest request)
    {
		String domainName = null;
		String message;
        int status = 0;
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try
		{
			domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
			Object admpAuthObject = request.getAttribute("ADMP_AUTH_OBJECT");
			request.getSession().setAttribute("ADMP_AUTH_OBJECT", admpAuthObject);
			if(!ClientAuthorizationUtil.isAuthorized(request, domainName, Long.valueOf(7000L)))
			{
				throw new Exception( rb.getString("admp.common.authorization_message.access_denied"));
			}			
			String userName = request.getParameter("userName");
			String password = request.getParameter("password");
			String authenticationRequired = request.getParameter("authenticationRequired");
			String dcListParam = request.getParameter("dcList");
			String authToken = request.getParameter("AuthToken");
			TicketHandler ticketHandler = TicketHandler.getInstance();
			// The ticket named by the AuthToken parameter supplies the login id passed to
			// updateDomainDetails.
			Ticket authTokenObj = ticketHandler.getTicketFrmCache(authToken);
			long loginId = authTokenObj.getLoginId();

			// Credentials are used only when authenticationRequired equals "true", ignoring case;
			// otherwise they are blanked and stored as empty strings.
			boolean isAuthenticated = ((authenticationRequired != null) && authenticationRequired.equalsIgnoreCase("true"));
			if(!isAuthenticated)
			{
				password = "";
				userName = "";	
			}
			
			DomainUtil.updateDomainDetails(rb, domainName,String.valueOf(isAuthenticated),userName,password, dcListParam, loginId);
			message = rb.getString("admp.domain_settings.update_domain_details.statmsg.successfully_updated");
            status = 1;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			message = e.getMessage();
			// A non-empty exception message is looked up as a bundle key; a null or empty message
			// falls back to the generic update-failure text.
			if((message!=null) && (!(message).equals("")))
			{
				message = rb.getString(message);
			}
			else
			{	
				message = rb.getString("admp.domain_settings.update_domain_details.statmsg.problem_in_updating_domain_details");							
			}
		}
        JSONObject response = new JSONObject();
		response.put("domainName", domainName);
		response.put("status", status);
		response.put("statusMessage", message);
		return response.toString();
    }

    /**
     * Copies the auth object into the session, where getDomainListDetails reads it. An empty
     * result gives status 0 with the permission-not-delegated message; a failure gives status 0
     * with the retrieval-error message.
     */
    public static String getDomainList(HttpServletRequest request) throws Exception
	{
		int status = 0;
		String message="";
		Object admpAuthObject = request.getAttribute("ADMP_AUTH_OBJECT");
		request.getSession().setAttribute("ADMP_AUTH_OBJECT", admpAuthObject);
		AdventNetResourceBundle rb =null;
		rb = ResourceBundleMgr.getInstance().getBundle(request);		
		String domainName=request.getParameter("domainName");
        JSONArray domainList = new JSONArray();

		try{
					
			domainList = getDomainListDetails(domainName,request);
			if(domainList.length()==0)
			{
				message = rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.permission_not_delegated_to_this_action");
			}
			else{		
			message = rb.getString("admp.workflow.robo_requester.history.status.success");
                status = 1;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			message = rb.getString("admp.domain_settings.get_domain_details.statmsg.unable_to_retrive");
		}
        JSONObject response = new JSONObject();
        response.put("domainList", domainList);
        response.put("status", status);
		response.put("statusMessage", message);
		return response.toString();
	}
    /**
     * Walks the domain names in the session auth object and keeps those authorized for action id
     * 7000. With domainName null, every authorized domain is returned. With a name given, the
     * result is one entry if an authorized domain matches it ignoring case, otherwise empty. For
     * example, domains [a.com, b.com] and the filter "B.COM" give only b.com. Exceptions are
     * printed, and the entries collected so far are returned.
     */
    public static JSONArray getDomainListDetails(String domainName, HttpServletRequest request) throws DataAccessException
	{
		JSONArray domainList = new JSONArray();
		ArrayList<String> ConfiguredDomainNamesList = new ArrayList<>();
		HttpSession session = request.getSession();
		ADMPAuthObject authObject=(ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
		try
		{
			ConfiguredDomainNamesList = authObject.getDomainNameList();
			for(String domain : ConfiguredDomainNamesList)
			{
				if(ClientAuthorizationUtil.isAuthorized(request, domain, Long.valueOf(7000L)))
				{
					JSONObject propObj = new JSONObject();
					Properties domainProps = new Properties();
					// Only keys present in the domain cache are copied, so a missing value leaves
					// its field out of that entry.
					domainProps.putAll(DomainUtil.getDomainCacheMgr().getSelectedProps(domain,new String[]{"DOMAIN_NAME","DOMAIN_FLAT_NAME","USER_NAME"}));
					if(domainProps.containsKey("DOMAIN_NAME"))
					{
						propObj.put("domainDisplayName", domainProps.get("DOMAIN_NAME"));
					}	
					if(domainProps.containsKey("DOMAIN_FLAT_NAME"))
					{
						propObj.put("domainFlatName", domainProps.get("DOMAIN_FLAT_NAME"));
					}	
					if(domainProps.containsKey("USER_NAME"))
					{
						propObj.put("userName", domainProps.get("USER_NAME"));
					}	
					// The name match is tested only after the authorization check, so a matching
					// but unauthorized domain yields an empty array.
					if(domainName!=null){	
						if(domainName.equalsIgnoreCase(domain))
						{
							domainList = new JSONArray(); 
							domainList.put(propObj);
							return domainList;
						}
					}
					else
					{
						domainList.put(propObj);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return domainList;
	}

	/**
	 * For each requested type, finds the domains authorized for that type's action id, and fetches
	 * the type's options only if at least one domain is found. TypeFilter is a JSON array of
	 * objects with "type" and optional "startIndex" and "range"; without it, four default types
	 * are used.
	 */
	public static String getOrgAttributes(HttpServletRequest request)
	{
		// Messages use the default locale rather than the request locale.
		Locale locale = I18NUtil.getDefultLocale();
    	AdventNetResourceBundle rb = new AdventNetResourceBundle(locale);
		JSONObject responseJson = new JSONObject();
		JSONArray types = new JSONArray();
		int range = 1000;
		int counter = 0;
		int startIndex = -1;
		JSONObject attributeJSON =null;
		try
		{
			ArrayList domainList=new ArrayList();
			ADMPAuthObject authObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");

			if(request.getParameter("TypeFilter") != null)
			{
				String typesStr = request.getParameter("TypeFilter");
				types = new JSONArray(typesStr);
			}
			else{
				types = new JSONArray("[{type:\"DEPT\"},{type:\"TITLE\"},{type:\"COMPANY\"},{type:\"OFFICE\"}]");
			}
			if(types.length() > 0)
			{
				for(; counter<types.length(); counter++)
				{
					attributeJSON = types.getJSONObject(counter);
					String attribute = attributeJSON.optString("type");
					// range and startIndex are set only for entries that carry startIndex. Their
					// values carry over, so a later entry without startIndex reuses the previous
					// entry's paging.
					if(attributeJSON.has("startIndex"))
					{
						range = attributeJSON.optInt("range", 1000);
						startIndex = attributeJSON.optInt("startIndex", -1);
						// A negative startIndex or range replaces the whole response with a SEVERE
						// status, discarding attributes already collected.
						if(startIndex < 0 || range < 0)
						{
							responseJson = new JSONObject();
							responseJson.put("statusMessage",rb.getString("admp.api.mgmt.provide_positive_number"));
							responseJson.put("status", "SEVERE");
							return responseJson.toString();
						}
					}
					Long actionId=0L;
					// optString gives an empty string for a missing type, so such entries and
					// unknown types fall to default with action id 0.
					switch (attribute) {
					case "DEPT":
						actionId=1211L;
						break;
					case "OFFICE":
						actionId=1227L;
						break;
					case "COMPANY":
						actionId=1212L;
						break;
					case "TITLE":
						actionId=1210L;
						break;
					 default:
					}
					domainList=ClientAuthorizationUtil.getAuthorizedDomainList( authObject,actionId);
					if(domainList.size() != 0)
					{
						JSONObject fcOptionList = FcOrgAttribute.getOrgAttributes(attribute, rb, range, startIndex);
						responseJson.put(attribute, fcOptionList);
					}
					responseJson.put("status", "SUCCESS");
					if(responseJson.length() == 0)
					{
						responseJson.put("statusMessage",rb.getString("ads_common_globalsearch_no_result"));
					}
				}
			}
			else
			{
				String str = MessageFormat.format(rb.getString("admp.mgmt.contact_mgmt.naming_attr.stat_msg_is_empty_string"), "TypeFilter");
				responseJson.put("statusMessage", str);
				responseJson.put("status", "SEVERE");
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			responseJson.put("statusMessage", rb.getString("admp.restapi.error.given_input_format_invalid"));
			responseJson.put("status", "SEVERE");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return responseJson.toString();
	}

    /**
     * Ignores the request and always returns an empty JSON object, "{}".
     */
    public static String getDemoBannerDetails(HttpServletRequest request)
    {
        JSONObject responseJson = new JSONObject();
        return responseJson.toString();
    }
}
