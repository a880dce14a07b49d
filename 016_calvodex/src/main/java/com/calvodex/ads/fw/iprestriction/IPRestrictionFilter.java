/*
 * Decides for each request whether the client address passes the configured allow or deny list,
 * and caches the decision in the HTTP session. getRedirectURL is the entry point. It skips
 * loopback clients and paths matching either exclude pattern. It re-evaluates only when
 * IPRestrictionHandler.lastUpdateTimestamp differs from the session's copy or no decision is
 * cached. Requests from integrated hosts are checked only through forwarded headers, and only when
 * they come from the local host; other requests go through isRestricted. Both checks gather
 * candidate addresses from the socket and from X-Forwarded-For or RemoteIpValve headers found over
 * JMX. getAddresses parses them, and isIPMatches tests them against exact addresses, wildcard
 * octets, host names and ranges.
 */
package com.calvodex.ads.fw.iprestriction;

import java.math.BigInteger;
import java.net.Inet4Address;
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
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@definition} IP Restriction Filter   
 */
public class IPRestrictionFilter {
    
    /**
     * Stays null until a read succeeds, so a failed read is tried again on the next isEnabled
     * call.
     */
    protected static Boolean isEnabled = null;
    private static Logger logger = Logger.getLogger("ADSLogger");
    
    /*
     * Returns the product IP restriction agent is enabled for or not
     */
    public static boolean isEnabled() {
        try {
            if(isEnabled == null)
                isEnabled = (IPRestrictionHandler.getSettings()).getBoolean("IS_ENABLED");
        }   catch (JSONException ex) {
                logger.log(Level.INFO, null, ex);
            }
        // The null check keeps unboxing from failing when the settings read threw before assigning
        // the flag.
        return isEnabled != null && isEnabled;
    }
    
    /*
     * If request url matches any one of the exclude url patterns redirect them to configured exclude url else check if IP address is restricted
     * redirect them to configured exclude url. If not restricted, continue the further process.
     * @param request
     * @return the url to redirect to if IP address is restricted, null other wise.
     */
    public static String getRedirectURL(HttpServletRequest request, JSONObject filterParams) {
        String url = null; // null means no redirection
        try{
            InetAddress reqAddr = InetAddress.getByName(request.getRemoteAddr());
            if (reqAddr.isLoopbackAddress()) // No restriction for loopback requests
                return null;
            // Every occurrence of the context path is removed, not just the prefix; for example,
            // context "/app" and URI "/app/login.do" give "/login.do".
            String reqURI = request.getRequestURI().replace(request.getContextPath(), "").replace("//", "/"); // To avoid double slash for root context
            // Pattern.matches needs the whole path to match. The pattern's text up to its first
            // '|' is also used below as the redirect target.
            String excludeURL = filterParams.has("IP_RESTRICTION_EXCLUDE_URL_PATTERN") ? filterParams.getString("IP_RESTRICTION_EXCLUDE_URL_PATTERN") : "";
            if(Pattern.matches(excludeURL, reqURI)) // No redirect for IPRestriction exclude url pattern
                return null;
            HttpSession session = request.getSession();
            // The session remembers the last client address; when it changes, the cached decision
            // is dropped so the address is checked again.
            String enforcementIp=(String)session.getAttribute("ENFORCEMENT_IP");
            String ip = request.getRemoteAddr();
            if (enforcementIp==null)
            {
                session.setAttribute("ENFORCEMENT_IP",ip);
            }
            else
            {
                if(!enforcementIp.equals(ip))
                {
                    session.removeAttribute("IS_RESTRICTED");
                    session.setAttribute("ENFORCEMENT_IP", ip);
                }
            }
            // Matching this second pattern clears any cached decision and returns before the
            // session timestamp is updated.
            String exclusionPoint = filterParams.has("IPRS_EXCLUDE_PATH") ? filterParams.getString("IPRS_EXCLUDE_PATH") : "";
            if(Pattern.matches(exclusionPoint, reqURI)) {
                session.removeAttribute("IS_RESTRICTED");
                return null;
            }
            long lastUpdateTimestamp = IPRestrictionHandler.lastUpdateTimestamp;
            long userTimestamp = (session.getAttribute("IPRS_TIMESTAMP") != null)?(Long)session.getAttribute("IPRS_TIMESTAMP") : 0;
            // Re-evaluate when settings changed since this session's last check or no decision is
            // cached. Otherwise a cached true reuses the same redirect without checking again.
            if(userTimestamp != lastUpdateTimestamp || session.getAttribute("IS_RESTRICTED") == null) {
                if(isRequestFromIntegratedProduct(reqAddr)) {
                    // Among integrated hosts, only the local host can be restricted, and only
                    // through its forwarded header; any other integrated host is always allowed.
                    if(InetAddress.getLocalHost().equals(reqAddr) && isHeaderRestricted(request)) {
                        session.setAttribute("IS_RESTRICTED", true);
                        // Redirect target is the exclude pattern up to the first '|':
                        // "/blocked.do|/css/.*" gives "/blocked.do", and a pattern with no '|' is
                        // used whole.
                        url = (excludeURL.substring(0, excludeURL.indexOf("|") != -1 ? excludeURL.indexOf("|") : excludeURL.length()));
                    }
                    else session.setAttribute("IS_RESTRICTED", false);
                }
                else {
                    if(isRestricted(request)) {
                      session.setAttribute("IS_RESTRICTED", true);
                      url = (excludeURL.substring(0, excludeURL.indexOf("|") != -1 ? excludeURL.indexOf("|") : excludeURL.length()));
                    }
                    else session.setAttribute("IS_RESTRICTED", false);
                }
            }
            else if((Boolean)session.getAttribute("IS_RESTRICTED"))url = (excludeURL).substring(0, excludeURL.indexOf("|") != -1 ? excludeURL.indexOf("|") : excludeURL.length());
            // Recorded on every path that reaches here, so the next request with unchanged
            // settings uses the cached decision.
            session.setAttribute("IPRS_TIMESTAMP", lastUpdateTimestamp);
        }catch(Exception ex) {
            // After a failure, url keeps whatever it held, so it stays null unless a redirect was
            // already chosen.
            logger.log(Level.INFO, "Exception occurred in getRedirectURL ", ex);
        }
        return url;
    }
    

    /*
     * If the remote address matches with any one of the integrated product address then return true else false
     * @param remoteAddress
     * @return true if it is from integrated products, false other wise.
     */
    public static boolean isRequestFromIntegratedProduct(InetAddress remoteAddress) {
        try{
            if(InetAddress.getLocalHost().equals(remoteAddress))
                return true;
            // Each configured host is resolved in turn; if any lookup throws, the catch returns
            // false without trying the remaining hosts.
            JSONArray productAddress = IPRestrictionHandler.getProductDetails("HOST");
            for (int i = 0; i < productAddress.length(); i++) {
                InetAddress ipAddr = InetAddress.getByName(productAddress.getString(i));
                if(ipAddr.equals(remoteAddress))
                    return true;
            }
            return false;
        } catch (Exception ex){
            logger.log(Level.INFO, null, ex);
            return false;
        }
    }

    /*
     * @param request
     * @return true if IP address is restricted, false other wise.
     */
    public static boolean isRestricted(HttpServletRequest request) {
        // Starts true, so a settings failure before the flag is read returns true, which means
        // restricted.
        boolean isAllowedIPs = true;
        try {
            // X-Forwarded-For wins; otherwise the first non-empty header named by a RemoteIpValve
            // is used.
            String ip = request.getHeader("X-Forwarded-For");
            if(ip == null) {
                ArrayList<String> headers = getCustomIPHeaders();
                if(headers != null) {
                    for(String customHeader : headers) {
                        ip = request.getHeader(customHeader);
                        if(ip != null && ip.length() != 0) break;
                    }
                }
            }
            if(ip !=null) ip = request.getRemoteAddr()+","+ip;
            else ip =request.getRemoteAddr();

            JSONObject ipSetting = IPRestrictionHandler.getSettings();
            isAllowedIPs = ipSetting.getBoolean("IS_ALLOWED_IPS");
            ArrayList<InetAddress> addresses = getAddresses(ip, isAllowedIPs);
            String addressStr = ipSetting.getString("IP_ADDRESS");
            // Allow mode: a match gives false and no match gives true (restricted). Deny mode: a
            // match gives true and no match gives false.
            if(!isIPMatches(addresses, addressStr))
                return isAllowedIPs;
        } catch(JSONException ex){
            logger.log(Level.INFO, null, ex);
            return isAllowedIPs;
        }
        return !isAllowedIPs;
    }
    
    /*
     * Checks whether the IP addresses in the forwarded IP header are restricted; false if there is no such header
     */ 
    public static boolean isHeaderRestricted(HttpServletRequest request)
    {
        boolean isAllowedIPs = true;
        try {
            String ip = request.getHeader("X-Forwarded-For");
            if(ip == null) {
                ArrayList<String> headers = getCustomIPHeaders();
                if(headers != null) {
                    for(String customHeader : headers) {
                        ip = request.getHeader(customHeader);
                        if(ip != null && ip.length() != 0) break;
                    }
                }
            }
            // Without a forwarded header there is nothing to check, so the request is not
            // restricted.
            if(ip==null)return false;
            JSONObject ipSetting = IPRestrictionHandler.getSettings();
            isAllowedIPs = ipSetting.getBoolean("IS_ALLOWED_IPS");
            if(isAllowedIPs) ip = ip.substring(ip.lastIndexOf(",") + 1).trim(); // Address appended by the local proxy
            ArrayList<InetAddress> addresses = getAddresses(ip, isAllowedIPs);
            String addressStr = ipSetting.getString("IP_ADDRESS");
            if(!isIPMatches(addresses, addressStr))
                return isAllowedIPs;
        } catch(JSONException ex){
            logger.log(Level.INFO, null, ex);
            return isAllowedIPs;
        }
        return !isAllowedIPs;
        
    }
    
    // Returns ArrayList of InetAddress
    public static ArrayList<InetAddress> getAddresses(String ip, boolean isAllowedIPs) {
        // Allow mode keeps only the first comma-separated entry; deny mode parses every entry.
        if(isAllowedIPs) ip = ip.substring(0, ip.indexOf(",") != -1 ? ip.indexOf(",") : ip.length());
            ArrayList<InetAddress> addr = new ArrayList<>();
        try{
            String ipv4Pattern = "((([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])):(\\d+)\\s*";
            final Pattern VALID_IPV4_PATTERN = Pattern.compile(ipv4Pattern, Pattern.CASE_INSENSITIVE);
            if(ip.contains(",")) {
                Pattern commaSeparatedValuesPattern = Pattern.compile("\\s*,\\s*");
                String[] remoteIpHeaderValue = commaSeparatedValuesPattern.split(ip);
                for (String addrStr: remoteIpHeaderValue)
                {
                    Matcher mp= VALID_IPV4_PATTERN.matcher(addrStr);
                    if(mp.matches())addrStr=mp.group(1);
                    addr.add(InetAddress.getByName(addrStr));
                }
            } else {
                Matcher mp= VALID_IPV4_PATTERN.matcher(ip);
                if(mp.matches())ip=mp.group(1);
                addr.add(InetAddress.getByName(ip));
            }
        }catch(Exception e)  {
                // Entries parsed before the failure stay in the list. The first comma-separated
                // entry is then resolved again on its own, without port stripping.
                ip = ip.substring(0, ip.indexOf(",") != -1 ? ip.indexOf(",") : ip.length());
                try {
                   addr.add(InetAddress.getByName(ip)); // Falls back to the first address only
                } catch (UnknownHostException ex) {
                    logger.log(Level.INFO, null, ex);
                }
                e.printStackTrace();
            }
            return addr;
        }
        
        /**
         * Collects the remoteIpHeader attribute of every RemoteIpValve MBean on the first MBean
         * server. Returns null when none is found or the query fails before the list is created,
         * which is why callers check for null.
         */
        public static ArrayList<String> getCustomIPHeaders() {
                ArrayList<String> list = null;
                MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
                Set<ObjectName> namesSet = null;
                try {
                    namesSet = mBeanServer.queryNames(new ObjectName( "*:type=Valve,name=RemoteIpValve,*"), null);
                    if(!namesSet.isEmpty()) {
                        list = new ArrayList<>();
                        Iterator<ObjectName> itr = namesSet.iterator();
                        while(itr.hasNext()) {
                            String header = (String) mBeanServer.getAttribute(itr.next(), "remoteIpHeader");
                            list.add(header);
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, null, ex);
                }
                return list;
        }

        /*
         * Checks whether ip addresses & ip range matches the addresses or not 
         * @param ArrayList<InetAddress>,addressStr
         * @return true , if addresses matches , otherwise false
         */
        public static boolean isIPMatches(ArrayList<InetAddress> addresses, String addressStr) {
            try{
                // Expects a JSON object holding a "uniqueAddress" string array and an "ipRange"
                // array of {fromIP, toIP}. Either key missing throws and gives false.
                JSONObject ipAddresses = new JSONObject(addressStr);
                JSONArray uniqueAddresses = ipAddresses.getJSONArray("uniqueAddress");
                JSONArray ipRanges = ipAddresses.getJSONArray("ipRange");
                // Returns true at the first address that matches any entry. For each address,
                // single entries are tried before ranges.
                for (InetAddress addr : addresses) {
                    for (int k = 0; k < uniqueAddresses.length(); k++) {
                        String address = uniqueAddresses.getString(k).trim();
                        // Wildcard entries are compared octet by octet and only against IPv4
                        // addresses. An entry without '*' is compared as text, then by resolving
                        // it as a host name.
                        if(address.indexOf("*") != -1 && addr instanceof Inet4Address)   // There is no Macro support in IPv6
                            if(isIPMacroMatches(address, addr.getHostAddress()))
                                return true;
                        if(address.equals(addr.getHostAddress()) || (address.indexOf("*") == -1 && resolvesTo(address, addr))) 
                            return true;
                    }
                    for (int k = 0; k < ipRanges.length(); k++) {
                        JSONObject range = ipRanges.getJSONObject(k);
                        String fromIP = range.getString("fromIP");
                        String toIP =  range.getString("toIP");
                        // Range bounds are resolved on every call, so a bound given as a host name
                        // costs a lookup each time.
                        if(isIPInRange(InetAddress.getByName(fromIP), InetAddress.getByName(toIP), addr))
                            return true;
                    }
                }
            }catch(Exception ex)
            {
                // Any parse or resolve failure counts as no match, which allow mode turns into a
                // restriction.
                logger.log(Level.SEVERE, null, ex);
                return false;
            }
            return false;
        }
        
        /*
         * Checks whether ip addresses with macro matches the given ip patterns or not 
         * @param ipMacro,ipAddress
         * @return true , if addresses matches the pattern , otherwise false
         */
        private static boolean isIPMacroMatches(String ipMacro, String ipAddress) {
            String[] ipMacroDivs = ipMacro.split("\\.");
            String[] ipDivs = ipAddress.split("\\.");

            for (int i = 0; i < 4; i++) {
                if (!ipMacroDivs[i].equals("*") && !ipMacroDivs[i].equals(ipDivs[i])) 
                    return false;
            }
            return true;
        }

        // Returns true if the given name forward-resolves to the given address
        private static boolean resolvesTo(String name, InetAddress addr) {
            try {
                // Any of the name's resolved addresses counts; an unresolvable name is logged and
                // gives false.
                for (InetAddress resolved : InetAddress.getAllByName(name))
                    if (resolved.equals(addr))
                        return true;
            } catch (UnknownHostException ex) {
                logger.log(Level.INFO, null, ex);
            }
            return false;
        }

        /*
         * Checks whether ip addresses in the given ip range or not 
         * @param startIP,endIP,givenIP
         * @return true , if the givenIP comes between startIP and endIP, otherwise false
         */
        private static boolean isIPInRange(InetAddress startIP, InetAddress endIP, InetAddress givenIP) {

            byte[] startIPBytes = startIP.getAddress();
            byte[] endIPBytes = endIP.getAddress();
            byte[] givenIPBytes = givenIP.getAddress();
            // Mixing IPv4 and IPv6 across the bounds and the address never matches.
            if (startIPBytes.length != givenIPBytes.length || endIPBytes.length != givenIPBytes.length)
                return false;

            BigInteger startIPValue = new BigInteger(1, startIPBytes);
            BigInteger endIPValue = new BigInteger(1, endIPBytes);
            BigInteger givenIPValue = new BigInteger(1, givenIPBytes);

            // Both bounds are inclusive; a range whose start is above its end matches nothing.
            return startIPValue.compareTo(givenIPValue) <= 0 && givenIPValue.compareTo(endIPValue) <= 0;
        }
}
