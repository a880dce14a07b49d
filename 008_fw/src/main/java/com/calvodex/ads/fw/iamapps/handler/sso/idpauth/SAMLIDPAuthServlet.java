/*
 * Handles SAML login and single-logout requests that arrive at a configured login or logout path
 * followed by a URL config id. doPost pulls the id from the path and rejects unknown ids. On the
 * login path it validates a POSTed SAMLResponse, then either submits a form login or hands off to
 * a pluggable MFA class. On the logout path it handles an IdP logout request or a logout response,
 * then redirects. State passes on through request and session attributes, and most failures
 * forward to the configured error page.
 */
package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.iamapps.interfaces.SAMLInterface;
import com.calvodex.ads.fw.sso.cookie.SSOutHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SAMLIDPAuthServlet extends HttpServlet {

/**
 * Set in init and used for absolute-path forwards to the error page; also passed to the MFA class.
 */
private ServletContext context;
private static Logger logger = Logger.getLogger(SAMLIDPAuthServlet.class.getName());

@Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        this.context = config.getServletContext();
    }

    /**
     * GET takes the same path as POST; the login branch still refuses any method other than POST.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doPost(req, res);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String authFlow = null;
        String urlConfigId = null;
        String relayState = null;
        String uri = null;
        String contextPath = null;
        String reqMethod = null;
        String samlResponse = null;
        String errorPageUrl = null;
        String userName = null;
        String samlParamName = null;
        Boolean isLogoutSuccess = false;
        try {
            errorPageUrl = SAMLIDPAuthHandler.getAuthParamValue("AUTH_ERROR_URL");
            uri = req.getRequestURI();
            contextPath = req.getContextPath().toString();
            // Picks which configured segment to strip: the login one if the URI contains it,
            // otherwise the logout one.
            samlParamName = uri.contains(SAMLIDPAuthHandler.getAuthParamValue("AUTH_LOGIN_URL")) ? "AUTH_LOGIN_URL" : "AUTH_LOGOUT_URL";
            // Strips context path, configured segment and "/" to leave the id; e.g. "/app/seg/7"
            // with context "/app" and segment "/seg" gives "7". The prefix goes to replaceAll, so
            // it is read as a regular expression.
            urlConfigId = uri.replaceAll(contextPath+SAMLIDPAuthHandler.getAuthParamValue(samlParamName)+"/","");
            req.setAttribute("URL_CONFIG_ID", urlConfigId);
            if(!SAMLIDPAuthHandler.isValidUrlConfigId(urlConfigId)){
				req.setAttribute("statusMessage", "ads.login.common.error.invalid_configuration");
				context.getRequestDispatcher(errorPageUrl).forward(req, res);
				return;
            }
            // A missing RelayState becomes "" so later checks compare against "" rather than null.
            relayState = (req.getParameter("RelayState")!=null) ? req.getParameter("RelayState"):"";
            if(!"".equals(relayState)){
            	relayState = SAMLIDPUtil.decode(relayState);
            }
            // The branch is chosen by the literal "samlLogin" in the URI, not by samlParamName.
            if(uri.contains("samlLogin")){
            	authFlow = SAMLIDPAuthHandler.getAuthFlow(req,urlConfigId);
            	reqMethod = req.getMethod();
            	samlResponse = req.getParameter("SAMLResponse");
            	logger.log(Level.INFO, "uri :: "+uri+"\tMethod :: "+reqMethod+"\t Authentication Flow :: "+authFlow+"\t URL ID :: "+urlConfigId);
                // Requires POST, a non-empty SAMLResponse, a resolved auth flow and a non-empty
                // id; otherwise the error page is shown before any session attribute is written.
                if(!("POST".equalsIgnoreCase(reqMethod) && samlResponse != null && !"".equals(samlResponse) && authFlow != null && !"".equals(authFlow) && urlConfigId != null && !"".equals(urlConfigId))){
                	context.getRequestDispatcher(errorPageUrl).forward(req, res);
                    return;
                }
                req.setAttribute("AUTH_FLOW",authFlow);
                // Stored before validation so the later login step can return the user to the
                // requested resource.
                req.getSession().setAttribute("SAML_RELAY_STATE", relayState); // SAML_RELAY_STATE - To maintain state of desired resource
            
                // User name and config id reach the session only when validation returns details.
                JSONObject userDetails = SAMLIDPMessageValidator.validateSAMLResponse(req);
                if(userDetails!=null){
                	userName = userDetails.optString("userName",null);
                	logger.log(Level.INFO, "userName="+userName);
                	req.getSession().setAttribute("SAML_USER_NAME", userName);
                	req.getSession().setAttribute("SAML_URL_CONFIG_ID", urlConfigId);
                	req.getSession().setAttribute("statusMessage",req.getAttribute("statusMessage"));
                }
                if(authFlow.equals("SAML_LOGIN")){
                	// An existing JSESSIONIDSSO session attribute counts as already logged in, so
                	// the user goes to the context root instead of logging in again.
                	if(req.getSession().getAttribute("JSESSIONIDSSO")!=null) //If user already logged in, redirect to home
                	{
                		res.sendRedirect(contextPath+"/");
                		return;
                	}
                	req.getSession().setAttribute("IS_SAML_AUTH_REQ", true);
                	req.getSession().setAttribute("IS_LOGIN_VIA_SAML", "true");
                	req.getSession().setAttribute("SAML_SUBJECT", userDetails.optString("SAML_SUBJECT",null));
                	req.getSession().setAttribute("SAML_SESSION_INDEX", userDetails.optString("SAML_SESSION_INDEX",null));
                	req.getSession().setAttribute("SAML_NAMEID_FORMAT", userDetails.optString("SAML_NAMEID_FORMAT",""));
                	
                	String authRuleName = SAMLIDPAuthHandler.getAuthParamValue("AUTH_RULE");
                	// The SAML user name with a placeholder password and the configured auth rule
                	// go to LoginFormSubmit.jsp as request attributes; IS_SAML_LOGIN marks the
                	// login as SAML-based.
                	req.setAttribute("j_username", userName);
                	req.setAttribute("j_password", "******");
                	req.setAttribute("AUTHRULE_NAME", authRuleName);
                	req.setAttribute("IS_SAML_LOGIN", "true");
                	req.getRequestDispatcher("/adsf/jsp/common/LoginFormSubmit.jsp").forward(req, res);
                }
                else if(authFlow.equals("FACTOR_AUTHENTICATION"))
                {
                	// The class named by SAML_AUTH_CLASS is created by reflection on each request
                	// and cast to SAMLInterface; if the key is absent, nothing is written to the
                	// response.
                	JSONObject samlConfigParams = SAMLIDPAuthHandler.getSAMLConfigDetails(urlConfigId);
                	if(samlConfigParams.has("SAML_AUTH_CLASS")){
                		SAMLInterface samlAuthClass = (SAMLInterface)AuthUtil.createInstance(samlConfigParams.optString("SAML_AUTH_CLASS",null));
                		samlAuthClass.samlMFADispatch(req, res,context);
                	}
                }
                else{
                	context.getRequestDispatcher(errorPageUrl).forward(req, res);
                	return;
                }
            }
            //Single Logout
            else{
            	// IdP-initiated logout: the SAMLRequest must be present and pass validation before
            	// any session is ended.
            	if((req.getParameter("SAMLRequest")!=null) && (SAMLIDPMessageValidator.isValidSAMLLogoutRequest(req))){  //For IdP initiated logout
            		String logoutRedirecturl = "";
            		JSONObject samlConfigDetails = SAMLIDPAuthHandler.getIDPLogoutDetails(req, false);
            		if(samlConfigDetails.has("SAML_LOGOUT_URL")){
            			SSOutHandler ssout = new SSOutHandler();
            			// Integrated products are logged out only when SSOut is enabled.
            			if(SSOutHandler.isSSOutEnabled())
            			{
            				ssout.logoutIntegratedProducts(req);
            			}
            			isLogoutSuccess = true;
            			logoutRedirecturl = samlConfigDetails.optString("SAML_LOGOUT_URL",null);
            		}
            		// True only when the logout details held SAML_LOGOUT_URL, which is also the
            		// redirect target.
            		if(isLogoutSuccess){
            			SAMLIDPAuthHandler.doLogout(urlConfigId, req, res);
            			res.sendRedirect(logoutRedirecturl);
            		}
            		else{
            			context.getRequestDispatcher(errorPageUrl).forward(req, res);
            		}
            	}
            	else if((req.getParameter("SAMLResponse")!=null) && (!"".equals(relayState)) && (SAMLIDPMessageValidator.isValidSAMLLogoutResponse(req))){
            		isLogoutSuccess = true;
            		String logoutRedirecturl = contextPath+ relayState;
            		// Falls back to the context root unless the result is a local path; e.g.
            		// context "" with relay state "//host/x" starts with "//" and redirects to "/"
            		// instead.
            		if(!isLocalPath(logoutRedirecturl)){
            			logoutRedirecturl = contextPath+"/";
            		}
            		if(isLogoutSuccess){
            			SAMLIDPAuthHandler.doLogout(urlConfigId, req, res);
            			res.sendRedirect(logoutRedirecturl);
            		}
            		else{
            			context.getRequestDispatcher(errorPageUrl).forward(req, res);
            		}
            	}
            	else{
            		context.getRequestDispatcher(errorPageUrl).forward(req, res);
            	}
            }
        }
        catch (Exception e) {
        	try{
        		// In the factor flow the exception message becomes statusMessage and the MFA class
        		// is dispatched again; return skips the error page. If that dispatch throws,
        		// control falls through to the error page.
        		if(authFlow!=null&&authFlow.equals("FACTOR_AUTHENTICATION"))
        		{
        			req.setAttribute("statusMessage", e.getMessage());
        			JSONObject samlConfigParams = SAMLIDPAuthHandler.getSAMLConfigDetails(urlConfigId);
        			if(samlConfigParams.has("SAML_AUTH_CLASS"))
        			{
        				SAMLInterface samlAuthClass = (SAMLInterface)AuthUtil.createInstance(samlConfigParams.optString("SAML_AUTH_CLASS",null));
        				samlAuthClass.samlMFADispatch(req, res,context);
        			}
        			return;
        		}
        	}
        	catch (Exception em) {
				em.printStackTrace();
			}
        	e.printStackTrace();
        	context.getRequestDispatcher(errorPageUrl).forward(req, res);
        }
    }   

    /**
     * Accepts only a path starting with a single "/" that is not followed by "/" or a backslash
     * and has no control characters (below 0x20 or 0x7f). For example "/app/home" passes, "/\host"
     * and "/a\nb" fail.
     */
    private static boolean isLocalPath(String path) {
        if (path == null || !path.startsWith("/") || path.startsWith("//") || path.startsWith("/\\")) {
            return false;
        }
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) < 0x20 || path.charAt(i) == 0x7f) {
                return false;
            }
        }
        return true;
    }

}
