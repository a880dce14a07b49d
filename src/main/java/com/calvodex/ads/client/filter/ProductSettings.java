/*
 * A filter that, for each request, loads the user's personalization settings, installs a JSTL
 * localization context for the user's locale, and publishes theme, browser title, favicon and logo
 * as servlet-context attributes. It then passes the request on, or redirects non-admin users away
 * from restricted admin pages. Those attributes live on the context, which is shared by every
 * session, so they hold whatever the latest request stored. Any exception is logged and rethrown
 * as ServletException.
 */
package com.calvodex.ads.client.filter;

import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

import org.json.JSONObject;

public class ProductSettings implements Filter {
    Logger logger = Logger.getLogger("ADSLogger");

    @Override
    public void init(FilterConfig filterconfig){
    }

    @Override
    public void destroy(){}

    @Override
    public void doFilter(ServletRequest servletrequest, ServletResponse servletresponse, FilterChain filterchain) throws IOException, ServletException {
    	try
    	{
	    	HttpServletRequest request = (HttpServletRequest)servletrequest;
	    	ServletContext context = request.getSession().getServletContext();
	    	HttpSession session = request.getSession();
	    	// The request encoding must be set before any parameter is read, and refreshSettings
	    	// is read on the next line.
	    	servletrequest.setCharacterEncoding("UTF-8");
	    	// Only a value of "true", ignoring case, forces a refresh; absent or any other value
	    	// gives false.
	    	boolean refreshSettings = request.getParameter("refreshSettings") != null ? Boolean.parseBoolean(request.getParameter("refreshSettings")) : false;
	    	JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(request, refreshSettings);

	    	// USER_LOCALE must hold a Locale; if it is missing, JSONObject.get throws, which ends
	    	// in ServletException.
	    	Locale locale = (Locale) personalizeSettings.get("USER_LOCALE");
	    	ADSResourceBundle rb = I18N.getInstance().getBundle(locale);
	    	LocalizationContext lContext = new LocalizationContext(rb,locale);

	    	// Stored in request scope, so fmt tags rendered for this request use this bundle and
	    	// locale.
	    	Config.set(servletrequest, Config.FMT_LOCALIZATION_CONTEXT, lContext);

	    	context.setAttribute("selectedTheme", personalizeSettings.optString("THEME_COLOR", "green"));
	    	// The title setting is a bundle key, so it is looked up in the user's bundle; it
	    	// defaults to ads.common.text.ad360.
	    	context.setAttribute("browserTitle", rb.getString(personalizeSettings.optString("BROWSER_TITLE", "ads.common.text.ad360")));
	    	context.setAttribute("faviconPath", personalizeSettings.optString("FAVICON_PATH", null));
	    	context.setAttribute("logoPath", personalizeSettings.optString("LOGO_PATH", null));
	    	servletresponse.setCharacterEncoding("UTF-8");
	    	String pathInfo = request.getPathInfo();
	    	// All slashes are removed, so "/Admin.do" becomes "Admin.do" and "/a/b.do" becomes
	    	// "ab.do"; only exact matches are tested afterwards.
	    	String uri = (request.getServletPath() + (pathInfo != null ? pathInfo : "")).replaceAll("/","");
	    	AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
	    	if(!isURLAuthorized(uri, authObject)){
	    		HttpServletResponse response = (HttpServletResponse)servletresponse;
	    		// The redirect keeps selSTab so the dashboard can reopen the same tab.
	    		if(request.getParameter("selSTab") != null){
	    			response.sendRedirect("/Dashboard.do?selSTab="+request.getParameter("selSTab"));
	    		}else{
	    			response.sendRedirect("/AppsHome.do");
	    		}
	    	}
	    	else{
	    		filterchain.doFilter(servletrequest,servletresponse);
	    	}
    	}
    	catch(Exception e){
    		logger.log(Level.SEVERE,"Exception in doFilter() : "+e.getMessage(), e);
    		throw new ServletException(e);
    	}
    }

    /**
     * Allows the request when there is no AUTH_OBJECT or the user is an admin. Otherwise it blocks
     * only exact matches in the list, and Personalize.do is also blocked for non-operators. An
     * exception is printed and falls through to return true, which allows the request.
     */
    private boolean isURLAuthorized(String uri, AuthObject authObject){
    	ArrayList<String> excludedURLs = null;
    	try{
    		if(authObject == null || authObject.isAdmin()){
    				return true;
    		}
    		else{
    			excludedURLs = new ArrayList<String>();
    			excludedURLs.add("Admin.do");
    	    	excludedURLs.add("Integration.do");
    	    	excludedURLs.add("ProductSettings.do");
    	    	excludedURLs.add("ServerSettings.do");
    	    	excludedURLs.add("SSLPage.do");
				excludedURLs.add("runQuery.do");
				if (!authObject.isOperator()) {
					excludedURLs.add("Personalize.do");
				}
    			if(!excludedURLs.contains(uri)){
    				return true;
    			}
    			else{
    				return false;
    			}
    		}
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	return true;
    }
}
