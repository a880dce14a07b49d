/*
 * Decides for each request whether the client's address may reach the application. The allowed or
 * blocked address lists and optional per-URL rules come from IPRestrictionHandler settings.
 * doAction first asks getRedirectURL for a session-wide verdict, which is cached in session
 * attributes tied to the client address and the handler's update timestamp; only when that passes
 * does isURLRestricted apply the URL-specific ranges. Candidate addresses combine the socket
 * address with X-Forwarded-For or a RemoteIpValve header found through JMX, and isIPMatches
 * compares them with exact addresses, wildcards, host names and numeric ranges.
 */
package com.calvodex.ads.fw.iprestriction;

import com.calvodex.ads.fw.api.RestAPIFilter;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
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
     * Enable flag, null until isEnabled first reads it successfully; nothing in this class resets
     * it, so later changes to IS_ENABLED are not picked up here.
     */
    protected static Boolean isEnabled = null;
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Settings last loaded by isURLRestricted; one static reference shared by all requests and
     * overwritten on every call.
     */
    private static JSONObject ipSettings = null;

    /**
     * Returns true to let the request continue, or false once it has already written or forwarded
     * a response. The session-wide verdict from getRedirectURL is checked first, and the URL-based
     * check runs only when that verdict is null.
     */
    public static boolean doAction(HttpServletRequest request, HttpServletResponse response, JSONObject filterParams) {
        if (!isEnabled()) {
            return true;
        }
        
        String reqURI = request.getRequestURI();
        String contextPath = request.getContextPath() != null ? request.getContextPath() : "";
        // Removing the context path and collapsing doubled slashes lets patterns match the
        // in-application path, e.g. "/ctx//Home.do" with context "/ctx" becomes "//Home.do" and
        // then "/Home.do".
        reqURI = reqURI.replace(contextPath, "");
        reqURI = reqURI.replace("//", "/");

        // getSession creates a session when none exists, so the attributes set below always have
        // somewhere to live.
        HttpSession session = request.getSession();
        try {
            String url = getRedirectURL(request, filterParams);
            if (url != null) {
                // API calls get the JSON error code AT005 instead of a redirect, and their session
                // is left intact.
                if (RestAPIFilter.isAPIExposed(request, filterParams)) {
                    RestAPIFilter.forwardJSONResponse("AT005", request, response);
                    return false;
                }
                // A session-wide restriction ends the session; AJAX callers are pointed at "/"
                // rather than the restriction page.
                session.invalidate();
                if ("XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"))) {
                    url = "/";
                }
                redirectTo(request, response, url);
                return false;
            } else {
                url = filterParams.optString("IP_RESTRICTION_REDIRECT_URL", "/Unauthorized.do");

                String excludeURL = filterParams.optString("IP_RESTRICTION_EXCLUDE_URL_PATTERN", "");
                // The redirect page is added as a regex alternative so the restriction page itself
                // is never blocked, which would otherwise loop the forward. Example: exclude
                // "/css/.*" and default url give "/css/.*|/Unauthorized.do".
                excludeURL = excludeURL + "|" + url;
                // Pattern.matches needs the whole URI to match, not just a prefix.
                if (Pattern.matches(excludeURL, reqURI) || !isURLRestricted(request, filterParams)) {
                    return true;
                }
                if (RestAPIFilter.isAPIExposed(request, filterParams)) {
                    RestAPIFilter.forwardJSONResponse("AT005", request, response);
                    return false;
                }
                String excludeHomeLink = filterParams.optString("IP_RESTRICTION_REDIRECTION_EXCLUDE_URL_PATTERN", "");
                // A URI that matches the redirection-exclude pattern sets a session flag; the
                // default empty pattern matches only an empty URI.
                if (Pattern.matches(excludeHomeLink, reqURI)) {
                    session.setAttribute("DISABLE_HOME_LINK", true);
                }
                session.setAttribute("IS_URL_RESTRICTED", true);
                if (!"XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"))) {
                    // For non-AJAX requests the forward target becomes the text before the first
                    // "|" of the combined pattern; AJAX requests keep the configured redirect URL.
                    url = excludeURL.substring(0, excludeURL.contains("|") ? excludeURL.indexOf("|") : excludeURL.length());
                }
                redirectTo(request, response, url);
                return false;
            }
        } catch (Exception ex) {
            // Any exception is logged and the request is allowed to continue.
            logger.log(Level.INFO, "", ex);
            return true;
        }
    }

    /**
     * AJAX requests get a 401 with the target in a Location header and the buffer flushed, leaving
     * navigation to the caller; others are forwarded on the server, so the browser keeps its
     * original URL.
     */
    private static void redirectTo(HttpServletRequest request, HttpServletResponse response, String url) throws Exception {
        if ("XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"))) {
            response.setStatus(401);
            response.setHeader("Location", url);
            response.flushBuffer();
        } else {
            request.getRequestDispatcher(url).forward(request, response);
        }
    }

    /**
     * Reads IS_ENABLED lazily. If reading throws JSONException the flag stays null, the method
     * returns false, and the read is retried on the next call.
     */
    public static boolean isEnabled() {
        try {
            if (isEnabled == null) {
                isEnabled = IPRestrictionHandler.getSettings().getBoolean("IS_ENABLED");
            }
        } catch (JSONException ex) {
            logger.log(Level.INFO, null, ex);
        }
        return Boolean.TRUE.equals(isEnabled);
    }
    
    /**
     * Returns null when the request may proceed, otherwise the restriction target. Requests from a
     * loopback address or the machine's own primary host address are never restricted.
     */
    public static String getRedirectURL(HttpServletRequest request, JSONObject filterParams) {
        String url = null;
        try {
            InetAddress reqAddr = InetAddress.getByName(request.getRemoteAddr());
            if (reqAddr.isLoopbackAddress() || InetAddress.getLocalHost().equals(reqAddr)) {
                return null;
            }
            String reqURI = request.getRequestURI().replace(request.getContextPath(), "").replace("//", "/");
            String excludeURL = filterParams.optString("IP_RESTRICTION_EXCLUDE_URL_PATTERN", "");
            // Unlike doAction, no default redirect URL is used here; the alternative is added only
            // when the parameter exists.
            excludeURL = filterParams.has("IP_RESTRICTION_REDIRECT_URL") ? excludeURL + "|" + filterParams.get("IP_RESTRICTION_REDIRECT_URL") : excludeURL;
            if (Pattern.matches(excludeURL, reqURI)) {
                return null;
            }

            HttpSession session = request.getSession();

            // The session is bound to the address it was last seen from; when that address
            // changes, the cached verdict is dropped so it gets recomputed below.
            String enforcementIp = (String) session.getAttribute("ENFORCEMENT_IP");
            String ip = request.getRemoteAddr();
            if (enforcementIp == null) {
                session.setAttribute("ENFORCEMENT_IP", ip);
            } else if (!enforcementIp.equals(ip)) {
                session.removeAttribute("IS_RESTRICTED");
                session.setAttribute("ENFORCEMENT_IP", ip);
            }

            // Paths matching IPRS_EXCLUDE_PATH pass and clear the cached verdict; the default
            // empty pattern matches only an empty URI.
            String exclusionPoint = filterParams.optString("IPRS_EXCLUDE_PATH", "");
            if (Pattern.matches(exclusionPoint, reqURI)) {
                session.removeAttribute("IS_RESTRICTED");
                return null;
            }
            long lastUpdateTimestamp = IPRestrictionHandler.lastUpdateTimestamp;
            long userTimestamp = session.getAttribute("IPRS_TIMESTAMP") != null ? (long) session.getAttribute("IPRS_TIMESTAMP") : 0;

            // The verdict is recomputed when the handler's timestamp differs from the one stored
            // in the session, or when none is cached. Example: handler at 5 and session at 4
            // triggers evaluation, then the session stores 5 and later requests reuse
            // IS_RESTRICTED.
            if ((userTimestamp != lastUpdateTimestamp) || session.getAttribute("IS_RESTRICTED") == null) {
                // Requests from load-balancing nodes are never restricted.
                if (ClusterUtil.isAnyLoadBalancingNode(request)) {
                    session.setAttribute("IS_RESTRICTED", false);
                } else if (isLocalMachineAddress(reqAddr) || isRequestFromIntegratedProduct(reqAddr)) {
                    if (isHeaderRestricted(request)) {
                        session.setAttribute("IS_RESTRICTED", true);
                        url = excludeURL.substring(0, excludeURL.contains("|") ? excludeURL.indexOf("|") : excludeURL.length());
                    } else {
                        session.setAttribute("IS_RESTRICTED", false);
                    }
                } else {
                    if (isRestricted(request)) {
                        session.setAttribute("IS_RESTRICTED", true);
                        url = excludeURL.substring(0, excludeURL.contains("|") ? excludeURL.indexOf("|") : excludeURL.length());
                    } else {
                        session.setAttribute("IS_RESTRICTED", false);
                    }
                }
            } else if (((boolean) session.getAttribute("IS_RESTRICTED") == true)) {
                url = excludeURL.substring(0, excludeURL.contains("|") ? excludeURL.indexOf("|") : excludeURL.length());
            }
            // Stored on every path that reaches here, so the cached verdict stays valid until the
            // handler's timestamp moves.
            session.setAttribute("IPRS_TIMESTAMP", lastUpdateTimestamp);
        } catch (Exception ex) {
            // After an exception the url computed so far is returned, which is null unless a
            // restriction was already found.
            logger.log(Level.INFO, "Exception occurred in getRedirectURL ", ex);
        }
        return url;
    }

    /**
     * True when any interface, or any of its sub-interfaces, carries an address equal to reqAddr;
     * failure to list interfaces gives false.
     */
    public static boolean isLocalMachineAddress(InetAddress reqAddr) {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (isLocalMachineAddress(networkInterface, reqAddr)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to retrieve all network interfaces. ", ex);
        }
        return false;
    }

    private static boolean isLocalMachineAddress(NetworkInterface networkInterface, InetAddress address) {
        try {
            // Sub-interfaces are searched recursively before this interface's own addresses.
            Enumeration<NetworkInterface> subInterfaces = networkInterface.getSubInterfaces();
            while (subInterfaces.hasMoreElements()) {
                NetworkInterface subInterface = subInterfaces.nextElement();
                if (isLocalMachineAddress(subInterface, address)) {
                    return true;
                }
            }
            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            while (inetAddresses.hasMoreElements()) {
                if (inetAddresses.nextElement().equals(address)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to retrieve all network interfaces. ", ex);
        }
        return false;
    }

    /**
     * Resolves each configured HOST entry with getByName, which may cause DNS lookups. An
     * exception on any entry stops the scan and returns false.
     */
    public static boolean isRequestFromIntegratedProduct(InetAddress remoteAddress) {
        try {
            JSONArray productAddress = IPRestrictionHandler.getProductDetails("HOST");
            for (int i = 0; i < productAddress.length(); i++) {
                InetAddress ipAddr = InetAddress.getByName(productAddress.optString(i, null));
                if (ipAddr.equals(remoteAddress)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, null, ex);
        }
        return false;
    }

    /**
     * X-Forwarded-For takes precedence. Only when it is absent are the RemoteIpValve header names
     * tried, in the JMX query's order, stopping at the first non-empty value. The result is null
     * when nothing was found, or empty when the last header tried is present but empty.
     */
    public static String getProxyHeader(HttpServletRequest request) {
        String ip = null;
        try {
            ip = request.getHeader("X-Forwarded-For");
            if (ip == null) {
                ArrayList<String> headers = getCustomIPHeaders();
                if (headers != null) {
                    Iterator<String> headerIterator = headers.iterator();
                    while (headerIterator.hasNext()) {
                        String customHeader = headerIterator.next();
                        ip = request.getHeader(customHeader);
                        if (ip != null && ip.length() != 0) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, null, ex);
        }
        return ip;
    }

    /**
     * Returns whether the client is restricted. In allow mode a matching address means not
     * restricted; in block mode a match means restricted. With no addresses or ranges configured,
     * the answer is false. Example: in allow mode a client not found in the lists gets isIPMatches
     * false and returns true.
     */
    public static boolean isRestricted(HttpServletRequest request) {
        boolean isAllowedIPs = true;
        try {
            String ip = getProxyHeader(request);
            if (ip != null) {
                // The socket address goes first. In allow mode getAddresses keeps only that first
                // entry; in block mode every hop in the chain is checked.
                ip = request.getRemoteAddr() + "," + ip;
            } else {
                ip = request.getRemoteAddr();
            }
            JSONObject ipSetting = IPRestrictionHandler.getSettings();
            isAllowedIPs = ipSetting.getBoolean("IS_ALLOWED_IPS");
            ArrayList<InetAddress> addresses = getAddresses(ip, isAllowedIPs);
            String addressStr = ipSetting.optString("IP_ADDRESS", null);
            JSONObject ipAddress = new JSONObject(addressStr);

            JSONArray uniqueAddresses = ipAddress.getJSONArray("uniqueAddress");
            JSONArray ipRanges = ipAddress.getJSONArray("ipRange");

            //If no IPs are configured, there is no restriction
            if ((uniqueAddresses.length() == 0) && (ipRanges.length() == 0)) {
                return false;
            }
            // In allow mode with URL rules enabled, the URL-specific ranges (not unique addresses)
            // join the global ranges. Addresses allowed only for certain URLs therefore pass this
            // session-wide check, and isURLRestricted later applies their URL limits.
            if (ipSetting.getBoolean("IS_ALLOWED_IPS") && ipSetting.has("IS_URL_ENABLED") && ipSetting.getBoolean("IS_URL_ENABLED")) {
                JSONObject urlIPAddress = new JSONObject(ipSetting.optString("URL_IP_ADDRESS", new JSONObject().toString()));
                JSONArray urlIPRange = urlIPAddress.getJSONArray("ipRange");
                for (int i = 0; i < urlIPRange.length(); i++) {
                    ipRanges.put(urlIPRange.getJSONObject(i));
                }
                ipAddress.put("ipRange", ipRanges);
                addressStr = ipAddress.toString();
            }
            if (!isIPMatches(addresses, addressStr)) {
                return isAllowedIPs;
            }
        } catch (JSONException ex) {
            // On a JSON failure the current isAllowedIPs is returned: true if the failure came
            // before the mode was read, otherwise the configured mode.
            logger.log(Level.INFO, null, ex);
            return isAllowedIPs;
        }
        return !isAllowedIPs;
    }

    /**
     * Same decision as isRestricted, but only the forwarded header is judged. A request without
     * one is not restricted, and in allow mode only the header's last entry is checked.
     */
    public static boolean isHeaderRestricted(HttpServletRequest request) {
        boolean isAllowedIPs = true;
        try {
            String ip = getProxyHeader(request);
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

            //If no IPs are configured, there is no restriction
            if ((uniqueAddresses.length() == 0) && (ipRanges.length() == 0)) {
                return false;
            }
            if (ipSetting.getBoolean("IS_ALLOWED_IPS") && ipSetting.has("IS_URL_ENABLED") && ipSetting.getBoolean("IS_URL_ENABLED")) {
                JSONObject urlIPAddress = new JSONObject(ipSetting.optString("URL_IP_ADDRESS", new JSONObject().toString()));
                JSONArray urlIPRange = urlIPAddress.getJSONArray("ipRange");
                for (int i = 0; i < urlIPRange.length(); i++) {
                    ipRanges.put(urlIPRange.getJSONObject(i));
                }
                ipAddress.put("ipRange", ipRanges);
                addressStr = ipAddress.toString();
            }
            if (!isIPMatches(addresses, addressStr)) {
                return isAllowedIPs;
            }
        } catch (JSONException ex) {
            logger.log(Level.INFO, null, ex);
            return isAllowedIPs;
        }
        return !isAllowedIPs;
    }

    public static ArrayList<InetAddress> getAddresses(String ip, boolean isAllowedIPs) {
        if (isAllowedIPs) {
            ip = ip.substring(0, ip.contains(",") ? ip.indexOf(",") : ip.length());   //To get primary Proxy client IP address
        }

        ArrayList<InetAddress> addr = new ArrayList<>();
        try {
            // Matches only an address with a port; a bare address fails the match and is used as
            // is.
            String ipv4Pattern = "((([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])):(\\d+)\\s*";
            Pattern VALID_IPV4_PATTERN = Pattern.compile(ipv4Pattern, Pattern.CASE_INSENSITIVE);

            if (ip.contains(",")) {
                Pattern commaSeparatedValuesPattern = Pattern.compile("\\s*,\\s*");
                String[] remoteIpHeaderValue = commaSeparatedValuesPattern.split(ip);
                for (String addrStr : remoteIpHeaderValue) {
                    Matcher mp = VALID_IPV4_PATTERN.matcher(addrStr);
                    if (mp.matches()) {
                        addrStr = mp.group(1);
                    }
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
            // On any failure the first entry is appended, even if already present, so the list
            // usually still holds the primary address.
            ip = ip.substring(0, ip.contains(",") ? ip.indexOf(",") : ip.length());   //To get primary Proxy client IP address
            try {
                addr.add(InetAddress.getByName(ip));
            } catch (UnknownHostException ex) {
                logger.log(Level.INFO, null, ex);
            }
            e.printStackTrace();
        }
        return addr;
    }

    /**
     * Returns the remoteIpHeader attribute of each RemoteIpValve found through the first
     * MBeanServer. The result is null when none is registered or the query fails. An empty server
     * list makes get(0) throw outside the try, which getProxyHeader catches.
     */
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
            logger.log(Level.INFO, null, ex);
        }
        return list;
    }

    /**
     * Each address is first tried against the unique entries and then against the ranges; the
     * first hit returns true. Any exception, such as malformed JSON or an unresolvable range
     * endpoint, gives false.
     */
    public static boolean isIPMatches(ArrayList<InetAddress> addresses, String addressStr) {
        try {
            JSONObject ipAddresses = new JSONObject(addressStr);
            JSONArray uniqueAddresses = ipAddresses.getJSONArray("uniqueAddress");
            JSONArray ipRanges = ipAddresses.getJSONArray("ipRange");

            for (InetAddress addr : addresses) {
                for (int k = 0; k < uniqueAddresses.length(); k++) {
                    String address = uniqueAddresses.optString(k).trim();
                    // Wildcard entries apply only to IPv4 addresses, e.g. "10.2.*.*" matches
                    // 10.2.44.7.
                    if (address.contains("*") && (addr instanceof Inet4Address) && isIPMacroMatches(address, addr.getHostAddress())) {
                        return true;
                    } else if (address.equals(addr.getHostAddress()) || (!address.contains("*") && resolvesTo(address, addr))) {
                        return true;
                    }
                }
                for (int k = 0; k < ipRanges.length(); k++) {
                    JSONObject range = ipRanges.getJSONObject(k);
                    String fromIP = range.optString("fromIP", null);
                    String toIP = range.optString("toIP", null);
                    if (isIPInRange(InetAddress.getByName(fromIP), InetAddress.getByName(toIP), addr)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Compares the first four dotted parts; a "*" part accepts any value.
     */
    private static boolean isIPMacroMatches(String ipMacro, String ipAddress) {
        String[] ipMacroDivs = ipMacro.split("\\.");
        String[] ipDivs = ipAddress.split("\\.");
        for (int i = 0; i < 4; i++) {
            if (!ipMacroDivs[i].equals("*")) {
                if (!ipMacroDivs[i].equals(ipDivs[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    // Returns true if the given name forward-resolves to the given address
    private static boolean resolvesTo(String name, InetAddress addr) {
        try {
            for (InetAddress resolved : InetAddress.getAllByName(name)) {
                if (resolved.equals(addr)) {
                    return true;
                }
            }
        } catch (UnknownHostException ex) {
            // An unresolvable name is logged and treated as not matching.
            logger.log(Level.INFO, null, ex);
        }
        return false;
    }

    private static boolean isIPInRange(InetAddress startIP, InetAddress endIP, InetAddress givenIP) {

        byte[] startIPBytes = startIP.getAddress();
        byte[] endIPBytes = endIP.getAddress();
        byte[] givenIPBytes = givenIP.getAddress();
        if (startIPBytes.length != givenIPBytes.length || endIPBytes.length != givenIPBytes.length) {
            return false;
        }

        // Signum 1 keeps bytes of 0x80 and above from making the value negative.
        BigInteger startIPValue = new BigInteger(1, startIPBytes);
        BigInteger endIPValue = new BigInteger(1, endIPBytes);
        BigInteger givenIPValue = new BigInteger(1, givenIPBytes);

        return (startIPValue.compareTo(givenIPValue) <= 0 && givenIPValue.compareTo(endIPValue) <= 0);
    }

    /**
     * Applies only in allow mode with URL rules enabled. Addresses are chosen as in
     * getRedirectURL: local or integrated hosts use the last forwarded entry, others use the
     * socket address followed by the chain. Any exception gives false.
     */
    public static boolean isURLRestricted(HttpServletRequest request, JSONObject filterParams) {
        try {
            String reqURI = request.getRequestURI().replace(request.getContextPath(), "").replace("//", "/");
            // Called only so that a session exists; the result is not used.
            request.getSession();
            String ip;
            ipSettings = IPRestrictionHandler.getSettings();
            boolean isURLEnabled = ipSettings.has("IS_URL_ENABLED") ? ipSettings.getBoolean("IS_URL_ENABLED") : false;
            boolean isAllowedIPs = ipSettings.getBoolean("IS_ALLOWED_IPS");
            if (!isURLEnabled || !isAllowedIPs) {
                return false;
            }
            InetAddress reqAddr = InetAddress.getByName(request.getRemoteAddr());
            ip = getProxyHeader(request);
            if (isLocalMachineAddress(reqAddr) || isRequestFromIntegratedProduct(reqAddr)) {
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
            
            String urlAddressStr = ipSettings.optString("URL_IP_ADDRESS", null);
            
            // This path is always added to the restricted URL list in urlBasedIPCheck.
            String ipRestrictionURL = filterParams.optString("IP_RESTRICTION_URL","/RestAPI/WC/IPRestriction");
            
            return urlBasedIPCheck(addresses, urlAddressStr, reqURI, isAllowedIPs,ipRestrictionURL);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in isURLRestricted()", ex);
        }
        return false;
    }

    /**
     * True when any pattern matches the whole URI; a null or empty list gives false.
     */
    private static boolean isRestrictedURL(JSONArray urls, String requestURI) throws Exception {
        requestURI = requestURI.replace("//", "/");
        if (urls == null || urls.length() == 0) {
            return false;
        }
        for (int i = 0; i < urls.length(); i++) {
            String url = urls.optString(i, null);
            if (Pattern.matches(url, requestURI)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Endpoints are re-resolved for each address. An exception ends the scan with false.
     */
    public static Boolean isIPInRange(ArrayList<InetAddress> addresses, String fromIP, String toIP) {
        try {
            for (InetAddress addr : addresses) {
                if (isIPInRange(InetAddress.getByName(fromIP), InetAddress.getByName(toIP), addr)) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, null, e);
        }
        return false;
    }

    private static boolean urlBasedIPCheck(ArrayList<InetAddress> addresses, String addressStr, String requestURI, Boolean isAllowedIPs, String ipRestrictionURL) {
        requestURI = requestURI.replace("//", "/");
        try {
            JSONObject ipAddresses = new JSONObject(addressStr);
            JSONArray ipRanges = ipAddresses.getJSONArray("ipRange");
            JSONArray urls = ipAddresses.getJSONArray("urls");
            // Changes only the parsed copy, not the stored settings string.
            urls.put(ipRestrictionURL);
            boolean urlMatch = isRestrictedURL(urls, requestURI);

            boolean ipMatch;
            for (int i = 0; i < ipRanges.length(); i++) {
                ipMatch = isIPInRange(addresses, ipRanges.getJSONObject(i).optString("fromIP", null), ipRanges.getJSONObject(i).optString("toIP", null));
                if (ipMatch && urlMatch) {
                    return false;
                }
            }

            // Reached when no range matched: a URL that matched a restricted pattern is
            // restricted, and any other URL is not.
            if (urlMatch) {
                return true;
            }

        } catch (Exception e) {
            logger.log(Level.INFO, null, e);
        }
        return false;
    }

}
