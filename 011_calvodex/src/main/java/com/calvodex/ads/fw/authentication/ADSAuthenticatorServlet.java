/*
 * Chooses and includes the page for the next login step. When the session flags a forced password
 * change, that is the reset page. Otherwise it is the page of the current multi-factor step, whose
 * id comes from a "FACTOR_AUTH~" code in the login_status request attribute or from the session's
 * factor map. The servlet reads the same session attributes that ADSAuthenticator writes and
 * renders only while no user principal is present. Failures other than servlet and I/O errors are
 * logged and leave the response untouched.
 */
package com.calvodex.ads.fw.authentication;

import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetUtil;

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

public class ADSAuthenticatorServlet extends HttpServlet
{

    private static final long serialVersionUID = 1L;

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Holds no state, so setup and teardown do nothing.
     */
    @Override
    public void init(ServletConfig servletConfig) throws ServletException
    {
    }

    @Override
    public void service(HttpServletRequest httprequest, HttpServletResponse httpresponse) throws ServletException, IOException
    {
        try
        {
            HttpSession session = httprequest.getSession();
            Principal principal = httprequest.getUserPrincipal();
            Long currentAuthFactor = null;
            boolean forceLoginChangePassword = session.getAttribute("FORCE_LOGIN_CHANGE_PASSWORD") != null ? (boolean) session.getAttribute("FORCE_LOGIN_CHANGE_PASSWORD") : false;
            String redirectUrl = null;
            // Request attribute that may carry a status code such as "FACTOR_AUTH~2".
            String login_status = httprequest.getAttribute("login_status") != null ? (String) httprequest.getAttribute("login_status") : null;
            if (forceLoginChangePassword)
            {
                // A pending forced change takes priority over any factor step, and the status
                // attribute is removed so the included page does not see it.
                redirectUrl = ForcePasswordResetUtil.getResetPasswordParamValue("REDIRECT_URL");
                httprequest.removeAttribute("login_status");
            }
            else
            {
                TreeMap<Long, JSONObject> multiFactorAuth = null;
                // Builds the factor map lazily in the same way login() does, so both share one map
                // per session.
                if (session.getAttribute("MULTI_FACTOR_AUTH") == null)
                {
                    multiFactorAuth = ADSAuthenticatorUtil.getMultiFactorConfig();
                    session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
                }
                else
                {
                    multiFactorAuth = (TreeMap) session.getAttribute("MULTI_FACTOR_AUTH");
                }
                if (login_status != null && (login_status.contains("FACTOR_AUTH~")))
                {
                    // The factor id is parsed from the status code, and the attribute is dropped
                    // once it has been used.
                    currentAuthFactor = ADSAuthenticatorUtil.getCurrentAuthFactor(login_status);
                    httprequest.removeAttribute("login_status");
                }
                else
                {
                    currentAuthFactor = ADSAuthenticatorUtil.getCurrentAuthFactor(multiFactorAuth);
                }
                JSONObject currentFactor = multiFactorAuth.get(currentAuthFactor);
                List<ADSAuthDO> authDOs = (List) currentFactor.get("AUTHDO_LIST");
                httprequest.setAttribute("CURRENT_AUTHDOS", authDOs);
                // Defaults to the first auth object's redirect URL. With exactly one auth object,
                // its config URL is used instead.
                redirectUrl = authDOs.get(0).getRedirectURL();

                if (authDOs.size() == 1)
                {
                    redirectUrl = authDOs.get(0).getConfigURL();
                }

            }
            // A page is included only for an unauthenticated request that has a factor step or a
            // forced change to show.
            if (principal == null && (currentAuthFactor != null || forceLoginChangePassword))
            {
                RequestDispatcher rd = null;
                httprequest.setAttribute("includedURL", redirectUrl);
                // Uses include rather than forward, so this servlet keeps control of the response
                // and sets the content type.
                rd = httprequest.getRequestDispatcher(redirectUrl);
                httpresponse.setContentType("text/html");//No I18N
                rd.include(httprequest, httpresponse);
            }
        }
        catch (ServletException se)
        {
            throw se;
        }
        catch (IOException ioexp)
        {
            throw ioexp;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "", e);/* keep executing */
        }
    }

    @Override
    public void destroy()
    {
    }
}
