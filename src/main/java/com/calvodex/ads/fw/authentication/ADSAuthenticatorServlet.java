/*
 * Renders the page for the pending login factor by including it into the response. It shares the
 * MULTI_FACTOR_AUTH map with ADSAuthenticator through the session and creates the map if it is
 * absent. The factor comes from a FACTOR_AUTH~ login_status request attribute when present,
 * otherwise from the map's own progress. Requests that already carry a user principal get no page.
 */
package com.calvodex.ads.fw.authentication;

import java.io.IOException;
import java.security.Principal;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * <code>ADSAuthenticatorServlet</code> extends HttpServlet 
 * This servlet invoke multi factor pages configured
 * 
 */
public class ADSAuthenticatorServlet extends HttpServlet
{

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger("ADSLogger");
    
	/**
	 * Overriding default init method
	 */
    @Override
    public void init(final ServletConfig config) throws ServletException {
    }
    
    /**
	 * Overriding default service method
	 */
    public void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        try
        {
            final HttpSession session = request.getSession();
            Principal principal = request.getUserPrincipal();
            TreeMap<Long,JSONObject> multiFactorAuth=null;
            if(session.getAttribute("MULTI_FACTOR_AUTH")==null){
				multiFactorAuth = ADSAuthenticatorUtil.getMultiFactorConfig();
				session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
            }
            else{
				multiFactorAuth=(TreeMap<Long, JSONObject>) session.getAttribute("MULTI_FACTOR_AUTH");
			}
           
            Long currentAuthFactor = null;
            String login_status =request.getAttribute("login_status")!=null?(String)request.getAttribute("login_status"):null;
            if(login_status!=null && login_status.contains("FACTOR_AUTH~")){
            	currentAuthFactor = ADSAuthenticatorUtil.getCurrentAuthFactor(login_status);
            	// The attribute is removed so the pending status is consumed once.
            	request.removeAttribute("login_status");
            }
            else{
            	currentAuthFactor = ADSAuthenticatorUtil.getCurrentAuthFactor(multiFactorAuth);
            }
            JSONObject currentFactor = multiFactorAuth.get(currentAuthFactor);
            List<ADSAuthDO> authDOs =(List<ADSAuthDO>)currentFactor.get("AUTHDO_LIST"); 
            // Exposed to the included page, which runs with this same request.
            request.setAttribute("CURRENT_AUTHDOS", authDOs);
            // A factor with one authenticator shows its config URL; with several, the first one's
            // redirect URL. An empty list fails at get(0) and is only logged.
            String redirectUrl = authDOs.get(0).getRedirectURL();
            if(authDOs.size()==1){
            	redirectUrl=authDOs.get(0).getConfigURL();
            }
            if(principal!=null || currentAuthFactor==null){
            }
            else{
            	RequestDispatcher rd =null;
            	// Including rather than forwarding keeps control here and writes the factor page
            	// into this response.
            	rd = request.getRequestDispatcher(redirectUrl);
            	rd.include(request,response);
            }
        }
        catch(ServletException se){
        	throw se;
        }
        catch(IOException ioexp){
        	throw ioexp;
        }
        catch (Exception e)
        {
            // Other failures, such as no entry for the factor, are only logged and no page is
            // included; servlet and I/O errors reach the container.
            ADSAuthenticatorServlet.logger.log(Level.INFO, "", e);
        }
    }
    
    /**
	 * Overriding default destroy method
	 */
    public void destroy() {
    }
}
