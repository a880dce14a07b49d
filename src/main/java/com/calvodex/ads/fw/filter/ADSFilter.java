/*
 * Runs a fixed series of access checks on each HTTP request and passes it down the filter chain
 * only if none of them stops it. At init it loads parameters from the ADSFilterParams table into
 * one JSON object, and every sub-filter reads that same object. Each request first has REST API
 * credentials set. It then goes through cluster, IP restriction, route forwarding, SSO, REST API,
 * apps pane and security checks in that order. After the request, credentials it set and temp
 * files listed on the request are cleaned up even if processing throws.
 */
package com.calvodex.ads.fw.filter;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIFilter;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.api.URIRouteFilter;
import com.calvodex.ads.fw.appspane.AppsPaneFilter;
import com.calvodex.ads.fw.iprestriction.IPRestrictionFilter;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterFilter;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.sso.CustomSSOFilter;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOFilter;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSFilter implements Filter
{
    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Kept from init because RestAPIFilter.doAction needs it on each request.
     */
    private FilterConfig filterConfig = null;
    /**
     * Stays an empty object until init replaces it with the table contents.
     */
    private JSONObject filterParams = new JSONObject();

    public void init(FilterConfig filterConfig) throws ServletException
    {
        // Parameters are loaded before SecurityFilter.init so it receives them. getFilterParams
        // handles its own errors and returns whatever it read. A failure in SecurityFilter.init is
        // only logged, so the filter still starts.
        this.filterParams = getFilterParams();
        this.filterConfig = filterConfig;
        try
        {
            SecurityFilter.init(filterConfig, filterParams);

        }
        catch (Exception e)
        {
            out.log(Level.INFO, "Exception in ADSFilter: init():", e);
        }
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
    {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // The flag records whether this request set credentials, so the finally block flushes only
        // those.
        boolean haveSetCredential = RestAPI.setUserCredentialsForRestAPI(request, filterParams);
        try
        {
            // The chain is called only when every sub-filter check returns true; otherwise the
            // request ends with whatever the sub-filters did to the response.
            if (doSubFilters(servletRequest, servletResponse, filterChain))
            {
                filterChain.doFilter(request, response);
            }
        }
        finally
        {
            if (haveSetCredential)
            {
                /**
                 * Here we flush credential associated with current request from AuthUtil
                 */
                AuthUtil.flushCredentials();
            }
            // Downstream code may list temp files in this request attribute. Errors while deleting
            // them are printed and not rethrown, so cleanup cannot replace the request's own
            // outcome.
            if (request.getAttribute("TEMP_FILES") != null)
            {
                try
                {
                    FileUtil.deleteTempFiles((ArrayList) request.getAttribute("TEMP_FILES"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

    }

    private boolean doSubFilters(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
    {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // getSession() creates a session when none exists, because later steps read and write
        // session attributes.
        HttpSession session = request.getSession();
        String reqURI = request.getRequestURI();
        JSONObject featureDetails = FeatureUtil.getFeatures();
        String contextPath = request.getContextPath() != null ? request.getContextPath() : "";
        // For example, context path "/app" and URI "/app//api/x" give "//api/x", which the next
        // line turns into "/api/x" before any pattern is matched.
        reqURI = reqURI.startsWith(contextPath) ? reqURI.substring(contextPath.length()) : reqURI;
        reqURI = reqURI.replace("//", "/");
        try
        {
            if (!ClusterFilter.doAction(request, response, this.filterParams)) {
              return false;
            }

            if (!IPRestrictionFilter.doAction(request, response, this.filterParams)) {
              return false;
            }
            // A two-factor cookie left in the session is added to this response once, then removed
            // so it is not sent again.
            if (session.getAttribute("ADSTFACookie") != null)
            {
                response.addCookie((Cookie) session.getAttribute("ADSTFACookie"));
                session.removeAttribute("ADSTFACookie");
            }
            // When routing applies, the request is forwarded to the path in the routeURL request
            // attribute, and the rest of the checks are skipped.
            if (URIRouteFilter.isRoutingRequired(servletRequest, servletResponse, filterChain))
            {
                request.getRequestDispatcher((String) request.getAttribute("routeURL")).forward(servletRequest, servletResponse);
                return false;
            }
            String urlPattern = this.filterParams.optString("URL_PATTERN", null);
            // Pattern.matches needs the whole URI to match. SSO handling runs only for URIs that
            // match URL_PATTERN and do not match EXCLUDE_URL_PATTERN.
            if ((urlPattern != null) && (Pattern.matches(urlPattern, reqURI)))
            {
                String excludedURLs = this.filterParams.optString("EXCLUDE_URL_PATTERN", null);
                if ((excludedURLs == null) || (!Pattern.matches(excludedURLs, reqURI)))
                {
                    // Custom SSO is skipped only for a session flagged as cookie-SSO authenticated
                    // that still has no user principal. Its return value is ignored, so it never
                    // stops the chain.
                    if ((session.getAttribute("IS_COOKIE_SSO_AUTHENTICATED") == null) || (request.getUserPrincipal() != null))
                    {
                        JSONObject customSSO = featureDetails.has("CUSTOM_SSO") ? featureDetails.getJSONObject("CUSTOM_SSO") : new JSONObject();
                        boolean isCustomSSOFeatureEnabled = customSSO.has("IS_ENABLED") ? customSSO.getBoolean("IS_ENABLED") : false;
                        boolean isIntegrated = CommonUtil.isProductIntegrated();
                        String ssoStatus = CommonUtil.getCentralizedSettings("CUSTOM_SSO");
                        // Only an explicit "false" setting disables custom SSO; a missing setting
                        // leaves it on.
                        boolean isCustomSSOSettingDisabled = (ssoStatus != null) && (ssoStatus.equalsIgnoreCase("false"));
                        if ((isIntegrated) && (isCustomSSOFeatureEnabled) && (!isCustomSSOSettingDisabled)) {
                            CustomSSOFilter.doAction(servletRequest, servletResponse, this.filterParams);
                        }
                    }
                    boolean isNTLMSSOAuthenticated = session.getAttribute("IS_NTLM_SSO_AUTHENTICATED") != null ? ((Boolean) session.getAttribute("IS_NTLM_SSO_AUTHENTICATED")).booleanValue() : false;
                    if (!isNTLMSSOAuthenticated)
                    {
                        JSONObject ntlmSSO = featureDetails.has("CENTRALIZED_NTLM_SSO") ? featureDetails.getJSONObject("CENTRALIZED_NTLM_SSO") : new JSONObject();
                        boolean isNtlmFilterEnabled = ntlmSSO.has("IS_ENABLED") ? ntlmSSO.getBoolean("IS_ENABLED") : false;
                        boolean isAuthenticatedUsingCookie = session.getAttribute("sso_type") != null ? ((String) session.getAttribute("sso_type")).equalsIgnoreCase("cookie") : false;
                        // NTLM SSO runs when the session is not yet NTLM-authenticated, was not
                        // authenticated by cookie, and both the feature flag and NTLMSSOUtil allow
                        // it. If it returns false, the request stops here.
                        if ((!isAuthenticatedUsingCookie) && (isNtlmFilterEnabled) && (NTLMSSOUtil.isSSOEnabled()))
                        {
                            if (!NTLMSSOFilter.doAction(servletRequest, servletResponse, filterChain, this.filterParams)) {
                                return false;
                            }
                        }
                    }
                }
            }
            // Non-REST requests are checked against the demo restriction, while REST requests go
            // through RestAPIFilter. Either check can end the request.
            if (!RestAPIUtil.isRestAPIRequest(request, this.filterParams))
            {
                if (!RestAPIUtil.isProductAPIAllowedOnDemo(request, response)) {
                    return false;
                }
            }
            else if (!RestAPIFilter.doAction(servletRequest, servletResponse, this.filterParams, this.filterConfig)){
                return false;
            }
            String redirect = this.filterParams.optString("APPSPANE_REDIRECT_URL", null);
            request.setAttribute("redirect_url", contextPath + "/" + redirect);
            JSONObject singleAppsPane = featureDetails.has("SINGLE_APPSPANE") ? featureDetails.getJSONObject("SINGLE_APPSPANE") : new JSONObject();
            boolean isAppsPaneEnabled = singleAppsPane.has("IS_ENABLED") ? singleAppsPane.getBoolean("IS_ENABLED") : false;
            // Without APPSPANE_URL_PATTERN, the apps pane check reuses URL_PATTERN from above.
            if (this.filterParams.has("APPSPANE_URL_PATTERN")) {
                urlPattern = this.filterParams.optString("APPSPANE_URL_PATTERN", null);
            }
            if ((isAppsPaneEnabled) && (urlPattern != null) && (Pattern.matches(urlPattern, reqURI)))
            {
                if (!AppsPaneFilter.doAction(servletRequest, servletResponse, this.filterParams)) {
                    return false;
                }
            }
            // The result is inverted: false from SecurityFilter.doAction lets the request continue
            // down the chain, and true stops it.
            if (!SecurityFilter.doAction(servletRequest, servletResponse, this.filterParams, featureDetails, reqURI, filterChain)) {
                return true;
            }
            return false;
        }
        catch (Exception e)
        {
            // Any exception from a sub-filter is logged. A 500 error is sent only if the response
            // is not yet committed, and the method then falls through to return false so the chain
            // is not called.
            out.log(Level.INFO, "Exception in ADSFilter: doFilter():", e);
            try
            {
                if (!response.isCommitted())
                {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
            catch (IOException ioe)
            {
                out.log(Level.INFO, "Exception in ADSFilter: doFilter():", ioe);
            }
        }
        return false;
    }

    public void destroy()
    {
    }

    /**
     * Reads the ADSFilterParams rows chosen by PRODUCT_ID for the current product id into one JSON
     * object, mapping each PARAM_NAME to its PARAM_VALUE. If two rows share a name, the later row
     * replaces the earlier one. Errors are logged and the entries read so far are returned, or an
     * empty object.
     */
    private static JSONObject getFilterParams()
    {
        JSONObject params = new JSONObject();
        String tableName = "ADSFilterParams";
        try
        {
            Criteria c = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), CommonUtil.getProductId(), 0);
            DataObject dO = CommonUtil.getPersistence().get(tableName, c);
            if (!dO.isEmpty())
            {
                Iterator it = dO.getRows(tableName);
                while (it.hasNext())
                {
                    Row row = (Row) it.next();
                    params.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
                }
            }
        }
        catch (Exception e)
        {
            out.log(Level.INFO, "", e);
        }

        return params;
    }
}
