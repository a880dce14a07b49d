/*
 * Handles SAML requests on the login and logout endpoints: GET goes to the POST handler, which
 * takes a URL config id from the request path, sends unknown ids to the configured error page, and
 * then branches on whether the path contains "samlLogin". The login branch validates the
 * SAMLResponse through SAMLIDPAuthHandler and stores the user and SAML details in the session. It
 * then either redirects to j_security_check or hands off to a configured SAMLInterface class for
 * factor authentication. The logout branch accepts a valid SAMLRequest or a SAMLResponse with a
 * RelayState, logs out and redirects. Exceptions end at the error page, except in factor
 * authentication, where the message first goes to the MFA dispatcher.
 */
package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLHandler;
import com.calvodex.ads.fw.iamapps.interfaces.SAMLInterface;
import com.calvodex.ads.fw.sso.cookie.SSOutHandler;

import java.io.IOException;
import java.net.URLEncoder;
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
     * Set in init and used for every forward to the error page and passed to the MFA dispatcher;
     * it is null until init has run.
     */
    private ServletContext context;
    private static Logger logger = Logger.getLogger(SAMLIDPAuthServlet.class.getName());

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        context = config.getServletContext();
    }
    /**
     * GET and POST share one path; the login branch still accepts a SAMLResponse only when the
     * method is POST.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Initialise request parameters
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
        Boolean isSuccess = false;
        try
        {
            errorPageUrl = SAMLIDPAuthHandler.getAuthParamValue("AUTH_ERROR_URL");
            uri = request.getRequestURI();
            contextPath = request.getContextPath().toString();
            // Any URI that does not contain the configured login path is treated as a logout
            // request.
            samlParamName = uri.contains(SAMLIDPAuthHandler.getAuthParamValue("AUTH_LOGIN_URL")) ? "AUTH_LOGIN_URL" : "AUTH_LOGOUT_URL";
            // replaceAll treats the joined prefix as a regular expression and strips it, leaving
            // the trailing segment; for example, with context "/app" and a login path of
            // "/samlLogin", "/app/samlLogin/42" yields "42".
            urlConfigId = uri.replaceAll(contextPath + SAMLIDPAuthHandler.getAuthParamValue(samlParamName) + "/", "");
            // Stored on the request so the SAMLIDPAuthHandler calls below can read it.
            request.setAttribute("URL_CONFIG_ID", urlConfigId);
            if(!SAMLIDPAuthHandler.isValidUrlConfigId(urlConfigId))
            {
                context.getRequestDispatcher(errorPageUrl).forward(request, response);
                return;
            }
            // Relay State and Call Back URL
            relayState = (request.getParameter("RelayState") != null) ? request.getParameter("RelayState") : "";
            if(!"".equals(relayState))
            {
                relayState = SSOSAMLHandler.decode(relayState);
            }
            // Branch choice uses the literal "samlLogin", separate from the configured path tested
            // when samlParamName was chosen.
            if(uri.contains("samlLogin"))
            {

                // Authentication Flow Initiated
                authFlow = SAMLIDPAuthHandler.getAuthFlow(request, urlConfigId);
                reqMethod = request.getMethod();
                samlResponse = request.getParameter("SAMLResponse");
                logger.log(Level.INFO, "uri :: " + uri + "\tMethod :: " + reqMethod + "\t Authentication Flow :: " + authFlow + "\t URL ID :: " + urlConfigId);
                // Every condition must hold; otherwise the request goes to the error page below.
                if ("POST".equalsIgnoreCase(reqMethod) && samlResponse != null && !"".equals(samlResponse) && authFlow != null && !"".equals(authFlow) && urlConfigId != null && !"".equals(urlConfigId))
                {
                    // Parsing SAML Response.
                    request.setAttribute("AUTH_FLOW", authFlow);
                    // Relay state is put in the session before validation, so it is present even
                    // when validation returns no user.
                    request.getSession().setAttribute("SAML_RELAY_STATE",relayState);
                    JSONObject userDetails = SAMLIDPAuthHandler.validateSAMLResponse(request);
                    // Session user attributes are set only when validation returned details.
                    if(userDetails != null){
                        userName = userDetails.optString("userName", null);
                        logger.log(Level.INFO, "userName=" + userName);
                        request.getSession().setAttribute("SAML_USER_NAME",userName);
                        request.getSession().setAttribute("SAML_URL_CONFIG_ID",urlConfigId);
                        request.getSession().setAttribute("statusMessage", request.getAttribute("statusMessage"));
                    }
                    // authFlow was already checked to be non-empty, so equals cannot hit null
                    // here.
                    if (authFlow.equals("SAML_LOGIN"))
                    {
                        /* SAML Login Flow */
                        if(request.getSession().getAttribute("JSESSIONIDSSO") != null)
                        {
                            response.sendRedirect(contextPath +  "/");
                            return ;
                        }
                        request.getSession().setAttribute("IS_SAML_AUTH_REQ", true);
                        request.getSession().setAttribute("IS_LOGIN_VIA_SAML", "true");
                        request.getSession().setAttribute("SAML_SUBJECT",userDetails.optString("SAML_SUBJECT", null));
                        request.getSession().setAttribute("SAML_SESSION_INDEX",userDetails.optString("SAML_SESSION_INDEX", null));
                        request.getSession().setAttribute("SAML_NAMEID_FORMAT",userDetails.optString("SAML_NAMEID_FORMAT", ""));
                        String authRuleName = SAMLIDPAuthHandler.getAuthParamValue("AUTH_RULE");
                        // The username is URL-encoded into the form-login request with a fixed
                        // password literal; the session flags set above go with the same session.
                        response.sendRedirect(contextPath + "/j_security_check?j_username="+ URLEncoder.encode(userName) +"&j_password=******&AUTHRULE_NAME=" + authRuleName + "&IS_SAML_LOGIN=true");
                        return ;
                    }
                    else if (authFlow.equals("FACTOR_AUTHENTICATION"))
                    {
                        // When no SAML_AUTH_CLASS is configured, nothing is written to the
                        // response before returning.
                        JSONObject samlConfigParams = SAMLIDPAuthHandler.getSAMLConfigDetails(urlConfigId);
                        if(samlConfigParams.has("SAML_AUTH_CLASS"))
                        {
                            // The class is created by name and cast to SAMLInterface; a failure
                            // here lands in the catch block, which tries the same dispatch for
                            // this flow.
                            SAMLInterface samlAuthClass = (SAMLInterface) AuthUtil.createInstance(samlConfigParams.optString("SAML_AUTH_CLASS", null));
                            samlAuthClass.samlMFADispatch(request, response, context);
                        }
                        return ;
                    }
                    else
                    {
                        context.getRequestDispatcher(errorPageUrl).forward(request, response);
                        return ;
                    }

                }
                else
                {
                    context.getRequestDispatcher(errorPageUrl).forward(request, response);
                    return ;
                }
            }
            else
            {
                boolean isLogoutSuccess = false;
                String logoutRedirecturl ="";
                // Valid SAMLRequest - Do Idp Logout
                if(request.getParameter("SAMLRequest") != null && SAMLIDPAuthHandler.isValidSAMLLogoutRequest(request))
                {
                    // Logout succeeds only if the returned details contain SAML_LOGOUT_URL, which
                    // becomes the redirect target.
                    JSONObject samlConfigDetails = SAMLIDPAuthHandler.getIDPLogoutDetails(request, false);
                    if(samlConfigDetails.has("SAML_LOGOUT_URL"))
                    {
                        SSOutHandler ssout = new SSOutHandler();
                        // Integrated products are logged out only when SSOut is enabled; the local
                        // logout still follows either way.
                        if(SSOutHandler.isSSOutEnabled()){
                            ssout.logoutIntegratedProducts(request);
                        }
                        isLogoutSuccess = true;
                        logoutRedirecturl = samlConfigDetails.optString("SAML_LOGOUT_URL", null);
                    }

                }
                // Valid SAMLResponse - Do SP Logout
                else if(request.getParameter("SAMLResponse") != null && !"".equals(relayState) && SAMLIDPAuthHandler.isValidSAMLLogoutResponse(request))
                {
                    // Target is the context path plus the relay state; for example, "/app" and
                    // "/home" give "/app/home".
                    isLogoutSuccess = true;
                    logoutRedirecturl = contextPath + relayState;
                    // If the joined URL fails isLocalRedirect, the target falls back to the
                    // context root.
                    if(!isLocalRedirect(logoutRedirecturl))
                    {
                        logoutRedirecturl = contextPath + "/";
                    }
                }
                if(isLogoutSuccess)
                {
                    // Local logout runs before the redirect is sent.
                    SAMLIDPAuthHandler.doLogout(urlConfigId, request, response);
                    response.sendRedirect(logoutRedirecturl);
                    return;
                }
                context.getRequestDispatcher(errorPageUrl).forward(request, response);
                return ;
            }

        }
        catch (Exception e)
        {
            try
            {
                // In factor authentication, the exception message is passed as statusMessage to
                // the MFA class; if that dispatch also fails, control falls through to the error
                // page.
                if(authFlow!=null && authFlow.equals("FACTOR_AUTHENTICATION"))
                {
                    request.setAttribute("statusMessage", e.getMessage());
                    JSONObject samlConfigParams = SAMLIDPAuthHandler.getSAMLConfigDetails(urlConfigId);
                    if (samlConfigParams.has("SAML_AUTH_CLASS")) {
                        SAMLInterface samlAuthClass = (SAMLInterface) AuthUtil.createInstance(samlConfigParams.optString("SAML_AUTH_CLASS", null));
                        samlAuthClass.samlMFADispatch(request, response, context);
                    }

                    return;
                }

            } catch (Exception e1) {
                e1.printStackTrace();

            }
            e.printStackTrace();
            context.getRequestDispatcher(errorPageUrl).forward(request, response);
            return ;
        }

    }

    private static boolean isLocalRedirect(String url)
    {
        // Characters 0x00 to 0x20 are removed and backslashes turned into slashes before the
        // checks, so "/ /x" or "\\x" also start with "//".
        String normalized = url.replaceAll("[\\x00-\\x20]", "").replace('\\', '/');
        if(normalized.startsWith("//"))
        {
            return false;
        }
        int colon = normalized.indexOf(':');
        if(colon < 0)
        {
            return true;
        }
        // end becomes the first index of '/', '?' or '#', or the length when none appear.
        int end = normalized.length();
        for(char c : new char[]{'/', '?', '#'})
        {
            int idx = normalized.indexOf(c);
            if(idx >= 0 && idx < end)
            {
                end = idx;
            }
        }
        return colon > end;
    }
}
