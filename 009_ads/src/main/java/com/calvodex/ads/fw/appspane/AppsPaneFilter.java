/*
 * Runs as a filter step that returns true to let the request continue and false when it has
 * already forwarded or redirected. When the single apps pane is not active, it only forwards a
 * non-reload AppsHome.do request to the configured redirect URL. When the pane is active, the
 * first page-level request of a session records its full URL and the redirect target in the
 * session. It then marks the pane as loaded with a cookie and a session attribute and redirects to
 * the apps-pane home page, where AppsPaneAPI.unspecified reads those values. A logout URL clears
 * both markers so the next visit loads the pane again. Exceptions are logged and the request
 * continues.
 */
package com.calvodex.ads.fw.appspane;

import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class AppsPaneFilter 
{
    private static Logger out = Logger.getLogger("ADSLogger");

    public static boolean doAction(ServletRequest servletRequest, ServletResponse servletResponse, JSONObject config) throws IOException, ServletException 
    {
        String redirect = null;
        String homePage = null;
        
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        HttpSession session = request.getSession();

        try 
        {
            String contextPath = request.getContextPath() != null ? request.getContextPath() : "";
            String uri = request.getRequestURI();
            String parentAppName  = AppsPaneHandler.getParentApp();
            String productName = CommonUtil.getProductName();
            JSONObject featureDetails = FeatureUtil.getFeatureDetails("SINGLE_APPSPANE");
            redirect = config.optString("APPSPANE_REDIRECT_URL", null);
            homePage = config.optString("APPSPANE_HOMEPAGE_URL", null);
            // Stored on every pass, before any branch, so the home-page action can always read
            // homeURL.
            session.setAttribute("homeURL", homePage);
            Boolean isSingleConsoleEnabled = AppsPaneHandler.isSingleConsoleEnabled();
            boolean isIntegrated = false;
            // The parent app counts as integrated with itself. Any other product asks whether the
            // parent is integrated.
            if(productName.equals(parentAppName))
            {
                isIntegrated = true;
            }
            else
            {
            	isIntegrated = CommonUtil.isProductIntegrated(parentAppName);
            }

            // Strips every occurrence of the context path, e.g. /app/AppsHome.do with context /app
            // becomes /AppsHome.do.
            uri = uri.replace(contextPath, "");
            
            // A feature record without IS_ENABLED counts as disabled, just like a non-integrated
            // parent or single console being off.
            if(!(featureDetails.has("IS_ENABLED") && featureDetails.getBoolean("IS_ENABLED")) || !isIntegrated || !isSingleConsoleEnabled)
            {
                String reload = request.getParameter("RELOAD") != null ? request.getParameter("RELOAD") : "false";
                if(uri.contains("AppsHome.do") && "false".equalsIgnoreCase(reload))
                {
                    RequestDispatcher rqtDispatcher = request.getRequestDispatcher(redirect);	
                    // A committed response can no longer be forwarded, so include is used instead
                    // to still render the redirect target.
                    if (response.isCommitted())
                    {
                        rqtDispatcher.include(request, response);
                    }
                    else
                    {
                        rqtDispatcher.forward(request, response);
                    }
                    return false;
                }
                return true;
            }
            String excludedURLs = config.optString("APPSPANE_EXCLUDE_URL_PATTERN", null);
            // Pattern.matches needs the whole URI to match the regex, not just part of it.
            if(excludedURLs != null && Pattern.matches(excludedURLs, uri))
            {
                return true;
            }
            
            // Tests whether the URI appears anywhere inside LOGOUT_URL, e.g. "/Logout.do" inside
            // "/Logout.do?x=1". "/" is excluded because it occurs in nearly every URL. An absent
            // LOGOUT_URL gives "", which contains no non-empty URI.
            if(!uri.equals("/") &&  config.optString("LOGOUT_URL").indexOf(uri) != -1)
            {
                CommonUtil.removeCookie(request, response, "APPS_PANE_LOADED");
                session.removeAttribute("IS_APPS_PANE_LOADED");
                return true;
            }
            
            if(uri.equals("/") || uri.contains(".do") ||uri.contains("index.html"))
            {
                String appsPaneLoaded = "false";
                String isAppsPaneLoaded = "false";
                // Either marker counts as loaded. A "true" cookie with no session value is copied
                // into the session, so a new session on the same browser is not redirected again.
                if(CommonUtil.getCookie(request, "APPS_PANE_LOADED") != null)
                {
                    appsPaneLoaded = CommonUtil.getCookie(request, "APPS_PANE_LOADED");
                }
                if((String) session.getAttribute("IS_APPS_PANE_LOADED") != null)
                {
                    isAppsPaneLoaded = (String) session.getAttribute("IS_APPS_PANE_LOADED");
                }
                else if("true".equalsIgnoreCase(appsPaneLoaded))
                {
                	session.setAttribute("IS_APPS_PANE_LOADED", "true");
                }
                
                StringBuffer requestURL = ProxyUtil.getRequestURL(request);
                String queryString = request.getQueryString();
                String completeUrl ;
                
                if (queryString == null) 
                {
                	completeUrl =  requestURL.toString();
                }
                else 
                {
                	completeUrl = requestURL.append('?').append(queryString).toString();
                }
                
                // Redirects only when neither the cookie nor the session says the pane loaded,
                // e.g. the first request of a fresh browser session. The original full URL, query
                // included, is kept for the home page to reopen.
                if("false".equals(appsPaneLoaded) && "false".equals(isAppsPaneLoaded))
                {
                    session.setAttribute("IS_APPS_PANE_LOADED", "true");
                    CommonUtil.setCookie(response, "APPS_PANE_LOADED", "true");
                    session.setAttribute("completeURL", completeUrl);
                    session.setAttribute("redirectURL", redirect);
                    response.sendRedirect(contextPath+homePage);
                    return false;
                }
            }
        } 
        catch (Exception e) 
        {
            out.log(Level.INFO, "Exception in AppsPaneFilter: doAction()" + e.getMessage());
        }

        return true;
    }
}
