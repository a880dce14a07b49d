/*
 * Decides for each request whether the client address or the requested URL is blocked by IP
 * restriction. doAction runs only when restriction is enabled or forced. It first asks
 * getRedirectURL for an IP-level block, which caches its decision in the session and keys it to
 * the handler's lastUpdateTimestamp. It then asks isURLRestricted for URL-specific IP rules. A
 * blocked exposed API gets an AT005 JSON reply, and any other blocked request is redirected.
 * Static state holds the cached enabled flag, the adapter loaded on first use and the settings
 * last read by isURLRestricted.
 */
package com.calvodex.ads.fw.iprestriction;

import com.calvodex.ads.fw.api.RestAPIFilter;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IPRestrictionFilter {

    /**
     * Holds IS_ENABLED after the first successful read. It stays null if that read throws, so the
     * next call tries again.
     */
    protected static Boolean isEnabled = null;
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Overwritten on every isURLRestricted call and shared by all threads.
     */
    private static JSONObject ipSettings = null;
    /**
     * Loaded by doAction before getRedirectURL and isURLRestricted run. Both methods call
     * isOtherInternalRequest on it.
     */
    public static IPRestrictionAdapter ipRestrictionAdapter = null;

    /**
     * Returns true to let the request continue, or false once this method has already answered or
     * redirected it.
     */
    public static boolean doAction(HttpServletRequest request, HttpServletResponse response, JSONObject filterParams) {
        try {
            if (isEnabled() || IPRestrictionHandler.isForceIPRestrictionEnabled()) {
                String reqURI = request.getRequestURI();
                // Patterns are matched against app-relative paths: "/ctx//Home.do" loses "/ctx" to
                // become "//Home.do", then "/Home.do".
                String contextPath = request.getContextPath() != null ? request.getContextPath() : "";
                reqURI = reqURI.replace(contextPath, "");
                reqURI = reqURI.replace("//", "/");
                HttpSession session = request.getSession();
                if (ipRestrictionAdapter == null) {
                    ipRestrictionAdapter = (IPRestrictionAdapter) ObjectFactory.getInstance().getImpl("IPRESTRICTION_IMPL_CLASS");
                }
                String url = IPRestrictionFilter.getRedirectURL(request, filterParams);
                // A non-null URL means the client address itself is blocked.
                if (url != null) {
                    if (RestAPIFilter.isAPIExposed(request, filterParams)) {
                        RestAPIFilter.forwardJSONResponse("AT005", request, response);
                        return false;
                    }
                    // An IP-level block ends the session. An AJAX caller is sent to "/" rather
                    // than the computed URL.
                    session.invalidate();
                    if ("XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"))) {
                        url = "/";
                    }
                    IPRestrictionHandler.redirectTo(request, response, url);
                    return false;
                }
                url = filterParams.optString("IP_RESTRICTION_REDIRECT_URL", "/Unauthorized.do");
                String excludeURL = filterParams.optString("IP_RESTRICTION_EXCLUDE_URL_PATTERN", "");
                // The redirect target is joined to the exclude pattern as a regex alternative, so
                // a request for the target is never restricted again. With defaults the pattern is
                // "|/Unauthorized.do".
                excludeURL = excludeURL + "|" + url;
                // Only excluded URLs and URLs that pass the URL-level IP check get through here.
                if (Pattern.matches(excludeURL, reqURI) || !IPRestrictionFilter.isURLRestricted(request, filterParams)) {//URL which are not restricted here must be only Exclude & Allowed URLs
                    return true;
                } else {
                    if (RestAPIFilter.isAPIExposed(request, filterParams)) {
                        RestAPIFilter.forwardJSONResponse("AT005", request, response);
                        return false;
                    }
                    String excludeHomeLink = filterParams.optString("IP_RESTRICTION_REDIRECTION_EXCLUDE_URL_PATTERN", "");
                    // With the empty default this pattern matches only an empty path.
                    if (Pattern.matches(excludeHomeLink, reqURI)) {
                        session.setAttribute("DISABLE_HOME_LINK", true);
                    }
                    // The session flags are set before redirecting, for the target page to read.
                    session.setAttribute("IS_URL_RESTRICTED", true);
                    if (!"XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"))) {
                        // A non-AJAX request goes to the text before the first "|". For example,
                        // "/Login.do|/Unauthorized.do" gives "/Login.do". An AJAX request keeps
                        // the configured redirect URL.
                        url = excludeURL.substring(0, excludeURL.contains("|") ? excludeURL.indexOf("|") : excludeURL.length());
                    }
                    IPRestrictionHandler.redirectTo(request, response, url);
                    return false;
                }
            }
            // Restriction is neither enabled nor forced, so every request passes.
            return true;
        } catch (Exception ex) {
            // Any unexpected failure is logged and the request is let through.
            IPRestrictionFilter.logger.log(Level.INFO, "", ex);
        }
        return true;
    }

    public static boolean isEnabled() {
        try {
            if (isEnabled == null) {
                isEnabled = IPRestrictionHandler.getSettings().getBoolean("IS_ENABLED");
            }
        } catch (JSONException ex) {
            IPRestrictionFilter.logger.log(Level.INFO, null, ex);
        }
        // Reports false while the flag could not be read.
        return Boolean.TRUE.equals(isEnabled);
    }

    public static String getRedirectURL(HttpServletRequest request, JSONObject filterParams) {
        String url = null;
        try {
            // Loopback and local-host requests skip every check, and the method returns null.
            if (!IPRestrictionFilter.isLoopbackAddress(request)) {
                InetAddress reqAddr = InetAddress.getByName(request.getRemoteAddr());
                String reqURI = request.getRequestURI().replace(request.getContextPath(), "").replace("//", "/");

                String excludeURL = filterParams.optString("IP_RESTRICTION_EXCLUDE_URL_PATTERN", "");
                // Unlike doAction, this appends the redirect URL only when it is configured, with
                // no default.
                excludeURL = filterParams.has("IP_RESTRICTION_REDIRECT_URL") ? excludeURL + "|" + filterParams.get("IP_RESTRICTION_REDIRECT_URL") : excludeURL;
                if (Pattern.matches(excludeURL, reqURI)) {//URL which are not restricted here must be only Exclude & Allowed URLs
                    return null;
                } else {
                    HttpSession session = request.getSession();

                    // In forced mode, any forwarded request or any request not from the same host
                    // is blocked at once, without consulting the IP lists.
                    if (IPRestrictionHandler.isForceIPRestrictionEnabled() && (ProxyUtil.isForwardedRequest(request) || !CommonUtil.isSameHost(request.getRemoteAddr()))) {// No I18N
                        session.setAttribute("IS_RESTRICTED", true);
                        return excludeURL.substring(0, excludeURL.contains("|") ? excludeURL.indexOf("|") : excludeURL.length());
                    }
                    String enforcementIp = (String) session.getAttribute("ENFORCEMENT_IP");
                    String ip = request.getRemoteAddr();

                    // The session remembers the address it was first checked from. If the address
                    // changes, the cached decision is dropped so it is worked out again.
                    if (enforcementIp == null) {
                        session.setAttribute("ENFORCEMENT_IP", ip);
                    } else if (!enforcementIp.equals(ip)) {
                        session.removeAttribute("IS_RESTRICTED");
                        session.setAttribute("ENFORCEMENT_IP", ip);
                    }

                    // Paths matching IPRS_EXCLUDE_PATH are marked unrestricted. The empty default
                    // matches only an empty path.
                    String exclusionPoint = filterParams.optString("IPRS_EXCLUDE_PATH", "");
                    if (Pattern.matches(exclusionPoint, reqURI)) {
                        session.setAttribute("IS_RESTRICTED", false);
                        return null;
                    }
                    long lastUpdateTimestamp = IPRestrictionHandler.lastUpdateTimestamp;
                    long userTimestamp = session.getAttribute("IPRS_TIMESTAMP") != null ? (long) session.getAttribute("IPRS_TIMESTAMP") : 0;
                    // The decision is recomputed when settings have changed since this session
                    // last stored a timestamp, for example 5 stored against 7 current, or when no
                    // decision is cached. An absent stored timestamp reads as 0.
                    if (userTimestamp != lastUpdateTimestamp || session.getAttribute("IS_RESTRICTED") == null) {
                        // With FAILOVER_LB_RP enabled, requests from clustered or proxy nodes are
                        // never restricted.
                        if (FeatureUtil.isFeatureEnabled("FAILOVER_LB_RP") && ADSObjectBuilder.getClusterAdapter().isRequestFromClusteredOrProxyNode(request)) {
                            session.setAttribute("IS_RESTRICTED", false);
                        } else if (IPRestrictionHandler.isLocalMachineAddress(reqAddr) || IPRestrictionFilter.isRequestFromIntegratedProduct(reqAddr) || ipRestrictionAdapter.isOtherInternalRequest(reqAddr)) {
                            if (IPRestrictionFilter.isHeaderRestricted(request)) {
                                session.setAttribute("IS_RESTRICTED", true);
                                url = excludeURL.substring(0, excludeURL.contains("|") ? excludeURL.indexOf("|") : excludeURL.length());
                            } else {
                                session.setAttribute("IS_RESTRICTED", false);
                            }
                        } else if (IPRestrictionFilter.isRestricted(request)) {
                            session.setAttribute("IS_RESTRICTED", true);
                            url = excludeURL.substring(0, excludeURL.contains("|") ? excludeURL.indexOf("|") : excludeURL.length());
                        } else {
                            session.setAttribute("IS_RESTRICTED", false);
                        }
                    } else if ((boolean) session.getAttribute("IS_RESTRICTED")) {
                        url = excludeURL.substring(0, excludeURL.contains("|") ? excludeURL.indexOf("|") : excludeURL.length());
                    }
                    // The stored timestamp lets the next request reuse this decision until
                    // settings change.
                    session.setAttribute("IPRS_TIMESTAMP", lastUpdateTimestamp);
                }
            }
        } catch (Exception ex) {
            IPRestrictionFilter.logger.log(Level.INFO, "Exception occurred in getRedirectURL ", ex);
        }
        // Still null unless a block was found. After an exception it stays null, so the request is
        // not blocked at IP level.
        return url;
    }

    private static Boolean isLoopbackAddress(HttpServletRequest request) throws Exception {
        InetAddress reqAddr = InetAddress.getByName(IPRestrictionFilter.getRemoteAddress(request));
        // getRemoteAddress may take the address from the cluster adapter. An address equal to this
        // machine's own host address also counts.
        return reqAddr.isLoopbackAddress() || InetAddress.getLocalHost().equals(reqAddr);
    }

    public static boolean isRequestFromIntegratedProduct(InetAddress remoteAddress) {
        return IPRestrictionHandler.isIntegratedProductMachineAddress(remoteAddress);
    }

    /**
     * Prefers X-Forwarded-For. If that is absent, it tries the headers configured on RemoteIpValve
     * in order and returns the first non-empty value, or null if none is found.
     */
    public static String getProxyHeader(HttpServletRequest request) {
        String ip = null;
        try {
            ip = request.getHeader("X-Forwarded-For");
            if (ip == null) {
                ArrayList<String> headers = getCustomIPHeaders();
                if (headers != null) {
                    for (String customHeader : headers) {
                        ip = request.getHeader(customHeader);
                        if (ip != null && ip.length() != 0) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            IPRestrictionFilter.logger.log(Level.INFO, null, ex);
        }
        return ip;
    }

    public static boolean isRestricted(HttpServletRequest request) {

        boolean isAllowedIPs = true;
        try {
            String ip = IPRestrictionFilter.getProxyHeader(request);
            if (ip != null) {
                ip = request.getRemoteAddr() + "," + ip;
            } else {
                ip = request.getRemoteAddr();
            }
            JSONObject ipSetting = IPRestrictionHandler.getSettings();
            isAllowedIPs = ipSetting.getBoolean("IS_ALLOWED_IPS");
            // In allowed-list mode only the first entry, the socket address, is checked. In
            // denied-list mode every hop is checked.
            ArrayList<InetAddress> addresses = getAddresses(ip, isAllowedIPs);
            String addressStr = ipSetting.optString("IP_ADDRESS", null);
            JSONObject ipAddress = new JSONObject(addressStr);
            JSONArray uniqueAddresses = ipAddress.getJSONArray("uniqueAddress");
            JSONArray ipRanges = ipAddress.getJSONArray("ipRange");
            //if both are empty no need to check
            if (uniqueAddresses.length() == 0 && ipRanges.length() == 0) {
                // With no addresses and no ranges configured, nothing is restricted.
                return false;
            }
            // In allowed-list mode with URL rules on, the URL-specific ranges are added to the
            // general ranges. Those clients pass this check, and isURLRestricted then limits them
            // per URL.
            if (ipSetting.getBoolean("IS_ALLOWED_IPS") && ipSetting.has("IS_URL_ENABLED") && ipSetting.getBoolean("IS_URL_ENABLED")) {
                JSONObject urlIPAddress = new JSONObject(ipSetting.optString("URL_IP_ADDRESS", new JSONObject().toString()));
                JSONArray urlIPRange = urlIPAddress.getJSONArray("ipRange");
                for (int i = 0; i < urlIPRange.length(); i++) {
                    ipRanges.put(urlIPRange.getJSONObject(i));
                }
                ipAddress.put("ipRange", ipRanges);
                addressStr = ipAddress.toString();
            }
            // Allowed-list mode: no match means blocked. Denied-list mode: no match means allowed,
            // and a match falls through to return true.
            if (!IPRestrictionHandler.isIPMatches(addresses, addressStr)) {
                return isAllowedIPs;
            }
        } catch (JSONException ex) {
            IPRestrictionFilter.logger.log(Level.INFO, null, ex);
            // Malformed settings block the client in allowed-list mode and allow it in denied-list
            // mode. If IS_ALLOWED_IPS itself could not be read, the default true blocks.
            return isAllowedIPs;
        }
        return !isAllowedIPs;
    }

    /**
     * Judges only the forwarded header, for requests that come through a local or internal source.
     * Without a header it returns false.
     */
    public static boolean isHeaderRestricted(HttpServletRequest request) {

        boolean isAllowedIPs = true;
        try {
            String ip = IPRestrictionFilter.getProxyHeader(request);
            if (ip == null) {
                return false;
            }
            JSONObject ipSetting = IPRestrictionHandler.getSettings();
            isAllowedIPs = ipSetting.getBoolean("IS_ALLOWED_IPS");
            if (isAllowedIPs) {
                ip = ip.substring(ip.lastIndexOf(",") + 1).trim();   //Entry appended by the local proxy
            }
            ArrayList<InetAddress> addresses = getAddresses(ip, isAllowedIPs);
            String addressStr = ipSetting.optString("IP_ADDRESS", null);
            JSONObject ipAddress = new JSONObject(addressStr);
            JSONArray uniqueAddresses = ipAddress.getJSONArray("uniqueAddress");
            JSONArray ipRanges = ipAddress.getJSONArray("ipRange");
            //if both are empty no need to check
            if (uniqueAddresses.length() == 0 && ipRanges.length() == 0) {
                return false;
            }
            //add URL ip address list
            if (ipSetting.getBoolean("IS_ALLOWED_IPS") && ipSetting.has("IS_URL_ENABLED") && ipSetting.getBoolean("IS_URL_ENABLED")) {
                JSONObject urlIPAddress = new JSONObject(ipSetting.optString("URL_IP_ADDRESS", new JSONObject().toString()));
                JSONArray urlIPRange = urlIPAddress.getJSONArray("ipRange");
                for (int i = 0; i < urlIPRange.length(); i++) {
                    ipRanges.put(urlIPRange.getJSONObject(i));
                }
                ipAddress.put("ipRange", ipRanges);
                addressStr = ipAddress.toString();
            }

            if (!IPRestrictionHandler.isIPMatches(addresses, addressStr)) {
                return isAllowedIPs;
            }
        } catch (JSONException ex) {
            IPRestrictionFilter.logger.log(Level.INFO, null, ex);
            return isAllowedIPs;
        }
        return !isAllowedIPs;
    }

    public static ArrayList<InetAddress> getAddresses(String ip, boolean isAllowedIPs) {
        if (isAllowedIPs) {
            ip = ip.substring(0, ip.contains(",") ? ip.indexOf(",") : ip.length());
        }
        ArrayList<InetAddress> addr = new ArrayList<>();
        try {
            //Remove ports from ipv4 addresses
            String ipv4Pattern
                    = "((([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])):(\\d+)\\s*";
            final Pattern VALID_IPV4_PATTERN = Pattern.compile(ipv4Pattern,
                    Pattern.CASE_INSENSITIVE);

            if (ip.contains(",")) {
                Pattern commaSeparatedValuesPattern = Pattern.compile("\\s*,\\s*");
                String[] remoteIpHeaderValue = commaSeparatedValuesPattern.split(ip);
                for (String addrStr : remoteIpHeaderValue) {
                    Matcher mp = VALID_IPV4_PATTERN.matcher(addrStr);
                    if (mp.matches()) {
                        addrStr = mp.group(1);
                    }
                    // Non-literal entries go through InetAddress name resolution.
                    addr.add(InetAddress.getByName(addrStr));
                }
            } else {
                Matcher mp = VALID_IPV4_PATTERN.matcher(ip);
                if (mp.matches()) {
                    ip = mp.group(1);
                }
                addr.add(InetAddress.getByName(ip));
            }
        } catch (Exception e) {
            //Catch the exceptions and add only the first IP
            ip = ip.substring(0, ip.contains(",") ? ip.indexOf(",") : ip.length());
            try {
                addr.add(InetAddress.getByName(ip));
            } catch (UnknownHostException ex) {
                IPRestrictionFilter.logger.log(Level.INFO, null, ex);
            }
            e.printStackTrace();
        }
        return addr;
    }

    //Fetch the headers configured as remoteIpHeader of the RemoteIpValve
    public static ArrayList<String> getCustomIPHeaders() {
        ArrayList<String> list = null;
        MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
        Set<ObjectName> namesSet = null;
        try {
            namesSet = mBeanServer.queryNames(new ObjectName("*:type=Valve,name=RemoteIpValve,*"), null);
            if (!namesSet.isEmpty()) {
                list = new ArrayList<>();
                Iterator<ObjectName> itr = namesSet.iterator();
                while (itr.hasNext()) {
                    String header = (String) mBeanServer.getAttribute(itr.next(), "remoteIpHeader");
                    list.add(header);
                }
            }
        } catch (Exception ex) {
            IPRestrictionFilter.logger.log(Level.INFO, null, ex);
        }
        return list;
    }

    /**
     * Returns true when the requested URL is on the URL rule list and no client address falls in a
     * URL range. It applies only in allowed-list mode with IS_URL_ENABLED set, and is false
     * otherwise or on error.
     */
    public static boolean isURLRestricted(HttpServletRequest request, JSONObject filterParams) {//To check the allowed URL
        boolean isAllowedIPs;
        try {
            String reqURI = request.getRequestURI().replace(request.getContextPath(), "").replace("//", "/");
            // Creates the session if none exists yet.
            request.getSession();
            IPRestrictionFilter.ipSettings = IPRestrictionHandler.getSettings();
            boolean isURLEnabled = IPRestrictionFilter.ipSettings.has("IS_URL_ENABLED") ? ipSettings.getBoolean("IS_URL_ENABLED") : false;
            isAllowedIPs = IPRestrictionFilter.ipSettings.getBoolean("IS_ALLOWED_IPS");
            if (!isURLEnabled || !isAllowedIPs) {
                return false;
            }
            InetAddress reqAddr = InetAddress.getByName(request.getRemoteAddr());
            String ip = getProxyHeader(request);
            // For internal sources only the last forwarded entry is checked, and without a header
            // the URL is not restricted.
            if (IPRestrictionHandler.isLocalMachineAddress(reqAddr)|| IPRestrictionFilter.isRequestFromIntegratedProduct(reqAddr) || ipRestrictionAdapter.isOtherInternalRequest(reqAddr)) {
                if (ip == null) {
                    return false;
                }
                ip = ip.substring(ip.lastIndexOf(",") + 1).trim();   //Entry appended by the local proxy
            } else if (ip != null) {
                ip = request.getRemoteAddr() + "," + ip;
            } else {
                ip = request.getRemoteAddr();
            }
            ArrayList<InetAddress> addresses = getAddresses(ip, isAllowedIPs);
            String urlAddressStr = IPRestrictionFilter.ipSettings.optString("URL_IP_ADDRESS", null);
            // The IP restriction settings endpoint is always added to the guarded URLs, so only
            // clients in a URL range can reach it.
            String ipRestrictionURL = filterParams.optString("IP_RESTRICTION_URL", "/RestAPI/WC/IPRestriction");
            return urlBasedIPCheck(addresses, urlAddressStr, reqURI, isAllowedIPs, ipRestrictionURL);
        } catch (Exception ex) {
            IPRestrictionFilter.logger.log(Level.INFO, "Exception in isURLRestricted()", ex);
        }
        return false;
    }

    /**
     * True when any stored pattern fully matches the path. An absent or empty list gives false.
     */
    private static boolean isRestrictedURL(JSONArray urls, String requestURI) throws Exception {
        requestURI = requestURI.replace("//", "/");
        if (urls != null && urls.length() != 0) {
            for (int i = 0; i < urls.length(); i++) {
                String url = urls.optString(i, null);
                if (Pattern.matches(url, requestURI)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * True if any address lies in the range as the handler judges it. A bad fromIP or toIP is
     * logged and gives false.
     */
    public static Boolean isIPInRange(ArrayList<InetAddress> addresses, String fromIP, String toIP) {
        try {
            for (InetAddress addr : addresses) {
                if (IPRestrictionHandler.isIPInRange(InetAddress.getByName(fromIP), InetAddress.getByName(toIP), addr)) {
                    return true;
                }
            }
        } catch (Exception e) {
            IPRestrictionFilter.logger.log(Level.INFO, null, e);
        }
        return false;
    }

    private static boolean urlBasedIPCheck(ArrayList<InetAddress> addresses, String addressStr, String requestURI, Boolean isAllowedIPs, String ipRestrictionURL) {
        requestURI = requestURI.replace("//", "/");
        try {
            JSONObject ipAddresses = new JSONObject(addressStr);
            JSONArray ipRanges = ipAddresses.getJSONArray("ipRange");
            JSONArray urls = ipAddresses.getJSONArray("urls");
            // This appends to the array parsed above on each call, not to the stored settings.
            urls.put(ipRestrictionURL);
            boolean urlMatch = isRestrictedURL(urls, requestURI);
            for (int i = 0; i < ipRanges.length(); i++) {
                boolean ipMatch = isIPInRange(addresses, ipRanges.getJSONObject(i).optString("fromIP", null), ipRanges.getJSONObject(i).optString("toIP", null));
                if (ipMatch && urlMatch) {
                    return false;
                }
            }
            if (urlMatch) {
                return true;
            }
            return false;
        } catch (Exception e) {
            IPRestrictionFilter.logger.log(Level.INFO, null, e);
            return false;
        }
    }

    public static String getRemoteAddress(HttpServletRequest request) {
        String remoteIP = request.getRemoteAddr();
        // This checks whether the feature is configured, while getRedirectURL checks whether it is
        // enabled.
        if (FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")) {
            remoteIP = ADSObjectBuilder.getClusterAdapter().getRemoteAddr(request);
        }
        return remoteIP;

    }

    public static boolean isLocalMachineAddress(InetAddress reqAddr) {
        return IPRestrictionHandler.isLocalMachineAddress(reqAddr);
    }
}
