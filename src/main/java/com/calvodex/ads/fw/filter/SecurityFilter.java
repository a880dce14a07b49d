package com.calvodex.ads.fw.filter;

import com.calvodex.ads.fw.security.SecurityManager;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Security step of ADSFilter: sets the configured security response headers, with the
 * {ALLOWED_URLS} placeholder filled from the product the apps pane opened.
 */
public class SecurityFilter
{
    public static void init(FilterConfig filterConfig, JSONObject filterParams)
    {
        SecurityManager.init(filterParams);
    }

    /**
     * Returns true only when the response has been answered here; setting the headers lets the
     * request go on, so the result is false.
     */
    public static boolean doAction(ServletRequest servletRequest, ServletResponse servletResponse, JSONObject filterParams, JSONObject featureDetails, String reqURI, FilterChain filterChain) throws Exception
    {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        JSONObject responseHeaders = featureDetails.has("RESPONSE_HEADERS") ? featureDetails.getJSONObject("RESPONSE_HEADERS") : new JSONObject();
        boolean isResponseHeadersEnabled = responseHeaders.has("IS_ENABLED") ? responseHeaders.getBoolean("IS_ENABLED") : false;
        // Headers are set only once init has loaded them.
        if (isResponseHeadersEnabled && SecurityManager.getResponseHeaders() != null)
        {
            String allowedUrls = null;
            HttpSession session = request.getSession(false);
            if (session != null)
            {
                String productName = (String) session.getAttribute("APPSPANE_PRODUCT_NAME");
                if (productName != null && !productName.isEmpty())
                {
                    String reverseProxyTag = (String) session.getAttribute("REVERSE_PROXY_TAG_NAME");
                    Boolean reverseProxyResetTag = session.getAttribute("REVERSE_PROXY_RESET_TAG") != null;
                    allowedUrls = SecurityManager.getAllowedDomainsUrlString(productName, reverseProxyTag, reverseProxyResetTag, session);
                }
            }
            SecurityManager.setResponseHeader(response, allowedUrls);
        }
        return false;
    }
}
