/*
 * Builds URLs for a host from its canonical name, IP text or host name, gathers names and
 * addresses for a host or the local machine, and checks strings as IPv4 addresses. Lookups go
 * through InetAddress, and each URL builder hands the resolved host to CommonUtil.constructURL.
 * Each three-argument overload passes a null context. Most methods catch lookup failures and
 * return null or a partial result. hasSameHostAddress and getAllLocalIPAddress declare their
 * exceptions instead. verifyHostname relies on getNameFromFQDN, which in turn uses the two
 * precompiled IPv4 patterns.
 */
package com.calvodex.ads.fw.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class ConnectionUtil
{

    private static final Pattern IPV4_PATTERN = Pattern.compile( "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$" );//NO I18N
    private static final Pattern IPV4_DOMAIN_PATTERN = Pattern.compile( "^((([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5]))\\.(.+)" );//NO I18N

    private static final Logger LOGGER = Logger.getLogger(ConnectionUtil.class.getName());

    public static String getFQDURL(String host, String protocol, int port, String context){
        String url = null;

        try {

            // Any failure to resolve prints the stack trace and returns null rather than throwing.
            InetAddress addr = InetAddress.getByName(host);
            String hostnameCanonical = addr.getCanonicalHostName();
            url = CommonUtil.constructURL(protocol,hostnameCanonical,port,context).toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    public static String getFQDURL(String host, String protocol, int port){
        return getFQDURL(host, protocol, port, null);
    }

    /**
     * Each resolved address adds three entries: its host name, its canonical name and its literal.
     * The set drops repeats, so a name that is its own canonical name is stored once. If the
     * lookup fails, the set is returned empty.
     */
    public static HashSet<String> getAllHostName(String hostName) {
        HashSet<String> hostNameSet = new HashSet<String>();
        try {
            for(InetAddress hostAddress : InetAddress.getAllByName(hostName)) {
                hostNameSet.add(hostAddress.getHostName());
                hostNameSet.add(hostAddress.getCanonicalHostName());
                if(hostAddress instanceof Inet6Address) {
                    // IPv6 literals are bracketed so they can go straight into a URL host.
                    hostNameSet.add("["+hostAddress.getHostAddress()+"]");
                }
                else {
                    hostNameSet.add(hostAddress.getHostAddress());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hostNameSet;
    }

    /**
     * Uses the numeric text of the first address that host resolves to, so a name becomes its IP
     * in the URL.
     */
    public static String getIPURL(String host, String protocol, int port, String context){
        String url = null;

        try {

            InetAddress addr = InetAddress.getByName(host);
            String ipAddress = addr.getHostAddress();
            url = CommonUtil.constructURL(protocol,ipAddress,port,context).toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    public static String getIPURL(String host, String protocol, int port){
        return getIPURL(host, protocol, port, null);
    }

    /**
     * Despite its name, the local variable holds the host name. For a literal IP it comes from a
     * reverse lookup, and for a name it is the name as given.
     */
    public static String getHostNameURL(String host, String protocol, int port, String context){
        String url = null;

        try {

            InetAddress addr = InetAddress.getByName(host);
            String ipAddress = addr.getHostName();
            url = CommonUtil.constructURL(protocol,ipAddress,port,context).toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    public static String getHostNameURL(String host, String protocol, int port){
        return getHostNameURL(host, protocol, port, null);
    }

    /**
     * The list order is fixed: the "localhost" URL comes first, then the URL built from
     * localhost's resolved address, such as 127.0.0.1.
     */
    public static ArrayList<String> getLocalHostURLList(String protocol, int port, String context){
        ArrayList<String> urlList = new ArrayList<String>();

        String localHostName = "localhost";//NO I18N

        // The "localhost" URL is added before any lookup, so the list holds at least that entry
        // even when resolution fails.
        urlList.add(CommonUtil.constructURL(protocol,localHostName,port,context).toString());

        try {

            InetAddress addr = InetAddress.getByName(localHostName);
            String ipAddress = addr.getHostAddress();
            urlList.add(CommonUtil.constructURL(protocol,ipAddress,port,context).toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return urlList;
    }

    public static ArrayList<String> getLocalHostURLList(String protocol, int port){
        return getLocalHostURLList(protocol,port,null);
    }


    /**
     * True for a dotted IPv4 address without wildcards.
     */
    public static boolean isValidIP(String ip)
    {
        return isValidIP(ip, false);
    }

    /**
     * ip must not be null, because every path calls a regex or indexOf on it. With wildcards
     * allowed, any octet after the first may be "*". For example, "192.168.*.1" passes only when
     * isWildcardAllowed is true.
     */
    public static boolean isValidIP(String ip, boolean isWildcardAllowed)
    {
        // Without wildcards, anything other than dot-separated digits is rejected at once. Input
        // lacking a dot is rejected as well.
        if(!isWildcardAllowed && !Pattern.matches("^\\d+(\\.\\d+)*$", ip)) {
            return false;
            }
        if(ip.indexOf(".") < 0)
                return false;
        if(Pattern.matches("0*", ip.substring(0, ip.indexOf("."))))
                return false;

        String ipPattern = null;
        if(isWildcardAllowed)
                ipPattern = "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)|(\\*))){3}$";
        else
                ipPattern = "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)){3}$";
        return Pattern.matches(ipPattern, ip);
    }

    /**
     * Callers must handle null, which is returned whenever the local host name cannot be resolved.
     */
    public static InetAddress getLocalHost()
    {
        try
        {
            return InetAddress.getLocalHost();
        }
        catch(Exception ex)
        {
         LOGGER.info("Hostname can not be resolved");
        }
        return null;
     }

    /**
     * Collects the IPv4 addresses of every interface the platform reports, in enumeration order,
     * then interface order. The result is empty when no interface has one.
     */
    public static List<InetAddress> getAllLocalIPAddress() throws SocketException
    {
        List<InetAddress> deviceList =   new ArrayList<InetAddress>();
        InetAddress addr;
        Enumeration<NetworkInterface> allAvailableInterface = NetworkInterface.getNetworkInterfaces();
        while (allAvailableInterface.hasMoreElements())
        {
         NetworkInterface netWorkIntrfce = allAvailableInterface.nextElement();
         Enumeration<InetAddress>address = netWorkIntrfce.getInetAddresses();
         while(address.hasMoreElements())
         {
            addr = address.nextElement();
            // Only IPv4 addresses are kept; IPv6 addresses on the same interfaces are skipped.
            if(addr instanceof Inet4Address)
                deviceList.add(addr);
        }
        }
        return deviceList;
    }

    /** Whether the two host names (or IPs) resolve to at least one common address. */
    public static boolean hasSameHostAddress(String host1, String host2) throws java.net.UnknownHostException
    {
        InetAddress[] addresses1 = InetAddress.getAllByName(host1);
        InetAddress[] addresses2 = InetAddress.getAllByName(host2);
        for (InetAddress address1 : addresses1)
        {
            for (InetAddress address2 : addresses2)
            {
                if (address1.equals(address2))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null rather than an empty array when the lookup fails, and logs only at fine level.
     */
    public static InetAddress[] getAllByName(String identity)
    {
        try
        {
            return InetAddress.getAllByName(identity);
        }
        catch(Exception ex)
        {
            LOGGER.fine("Device can not be resolved");
        }
        return null;
    }
      
    public static boolean isValidInet4Address(String inet4Address) 
    {
        if (inet4Address == null) { return false; }
        return IPV4_PATTERN.matcher(inet4Address).matches();
    }
    
    public static boolean isIPDomainFormat(String name) 
    {
        if(name == null) { return false; }
        return IPV4_DOMAIN_PATTERN.matcher(name).matches();
    }
    
    public static String getNameFromFQDN(String name)
    {
        try
        {
            if ( name == null || name.indexOf(".") <= -1 || isValidInet4Address(name) ) {
                return name;
            }
            
            if(isIPDomainFormat(name)) {
                // the matcher has to match before its groups can be read
                Matcher matcher = IPV4_DOMAIN_PATTERN.matcher(name);
                if (matcher.matches()) {
                    return matcher.group(1);
                }
                return name;
            }
        
            // Returns the first label, for example "host" from "host.example.com".
            return name.substring(0, name.indexOf("."));
        }    
        catch(Exception exp)
        {
            exp.printStackTrace();
        }
        return name;
    }
    
    /**
     * Returns true when hostname equals the address text, the host name or the canonical name,
     * ignoring case. It also returns true when hostname equals the first label of the canonical
     * name. For example, with canonical name "db1.example.com", "db1" passes but "DB1" only passes
     * if another check matches.
     */
    public static boolean  verifyHostname (InetAddress addr, String hostname)
    {
        boolean result = false;
        if(addr == null) {
            return false;
            }
        String address = addr.getHostAddress();
        String name = addr.getHostName();
        String dnsName = addr.getCanonicalHostName();
        // The short-name check is case-sensitive, unlike the three checks before it.
        if(address.equalsIgnoreCase(hostname) || name.equalsIgnoreCase(hostname) || dnsName.equalsIgnoreCase(hostname) || getNameFromFQDN(dnsName).equals(hostname)) {
            result = true;
            }
       return result;
    }
}
