/*
 * Servlet filter that, per request, loads the user's personalization settings and binds a JSTL
 * localization context for their locale to the request. It also publishes the theme, browser
 * title, favicon and logo on the ServletContext, then passes the request down the chain with UTF-8
 * encoding. Any exception is printed and swallowed.
 */
package com.calvodex.ads.client.filter;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.server.admin.PersonalizeHandler;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

import org.json.JSONObject;

public class ProductSettings implements Filter
{

	@Override
    public void init(FilterConfig filterConfig) {}

    @Override
    public void destroy() {}

    @Override
    public void doFilter(ServletRequest servletRequest , ServletResponse servletResponse , FilterChain filterChain) throws IOException, ServletException
    {
        try 
        {
            javax.servlet.http.HttpServletRequest  request = (javax.servlet.http.HttpServletRequest)servletRequest;

            javax.servlet.ServletContext  context = request.getSession().getServletContext();
            request.getSession();

            // Base names are set on the shared I18N singleton on every request, ahead of the
            // getBundle call below that resolves against them.
            I18N.getInstance().setDefaultBaseName("ads/ApplicationResources");
            I18N.getInstance().setDefaultJSBaseName("ads/jsMessage/ApplicationResources_script");

            JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(request);

            // The settings must hold an actual Locale object under USER_LOCALE, not a string, or
            // this cast throws.
            Locale locale = (Locale) personalizeSettings.get("USER_LOCALE");
            ADSResourceBundle rb = I18N.getInstance().getBundle(locale);
            LocalizationContext lContext = new LocalizationContext(rb, locale);
            // Putting the localization context in request scope makes JSTL fmt tags in the
            // rendered page use this bundle and locale.
            Config.set(servletRequest, "javax.servlet.jsp.jstl.fmt.localizationContext",
					lContext);

            // These attributes live on the ServletContext, so they are application-wide and each
            // request overwrites the values the previous one stored.
            context.setAttribute("selectedTheme", personalizeSettings.getString("THEME_COLOR"));

            // BROWSER_TITLE holds a resource key, which the bundle resolves into the displayed
            // title.
            context.setAttribute("browserTitle", rb.getString(personalizeSettings.getString("BROWSER_TITLE")));

            // When the key is absent null is stored, which the servlet API treats as removing the
            // attribute.
            context.setAttribute("faviconPath", personalizeSettings.has("FAVICON_PATH")? personalizeSettings.getString("FAVICON_PATH") : null);

            if (personalizeSettings.has("LOGO_PATH")) {
                context.setAttribute("logoPath", personalizeSettings.getString("LOGO_PATH"));
            } else {
                context.setAttribute("logoPath", null);
            }

            // Encodings are set before the chain runs so later parameter reads and response writes
            // use UTF-8.
            servletRequest.setCharacterEncoding("UTF-8");
            servletResponse.setCharacterEncoding("UTF-8");
            filterChain.doFilter(servletRequest, servletResponse);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
