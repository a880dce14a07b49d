package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ConnectionUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.net.InetAddress;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;

/**
 * Accepts certificates of a fixed list of product hosts and hands every other host to the default
 * verifier.
 */
public class HostVerifier implements HostnameVerifier{
    private static Logger out = Logger.getLogger("ADSLogger");
    static List<String> allowedHostNames = new ArrayList<>();
    static {
        allowedHostNames.add("www.product-one.example");
        allowedHostNames.add("www.product-two.example");
        allowedHostNames.add("www.product-three.example");
        allowedHostNames.add("www.product-four.example");
        allowedHostNames.add("www.product-five.example");
    }
    @Override
    public boolean verify(String urlHostName, SSLSession session) {
        try {
            Certificate certificates[] = session.getPeerCertificates();
            // The shortcut applies only when the URL host itself is in the list, compared ignoring
            // case, and the leaf certificate (index 0) is X.509.
            if (certificates != null && certificates.length > 0 && certificates[0] instanceof X509Certificate && isAllowedHostName(urlHostName)) {
                X509Certificate cert = (X509Certificate) certificates[0];
                LdapName ldapName = new LdapName(cert.getSubjectDN().getName());
                for (Rdn rdn : ldapName.getRdns()) {
                    // Unlike isAllowedHostName, this CN lookup uses List.contains, so it is
                    // case-sensitive.
                    if(rdn.getType().equals("CN") && allowedHostNames.contains((String)rdn.getValue())){
                        return true;
                    }
                    if(rdn.getType().equals("O")){
                        String value = (String)rdn.getValue();
                        if(value.toLowerCase().contains("vendor")) {
                            return true;
                        }
                    }
                }
            }
            // Not a known product certificate: fall back to standard host name verification
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
        }catch (Exception e){
            // Any exception rejects the host. This includes SSLPeerUnverifiedException from
            // getPeerCertificates and an unparsable subject name.
            out.log(Level.INFO, "Error in HostVerifier : "+ e.getMessage());
            return false;
        }
    }

    private static boolean isAllowedHostName(String hostName) {
        if (hostName == null) {
            return false;
        }
        for (String allowedHostName : allowedHostNames) {
            if (allowedHostName.equalsIgnoreCase(hostName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This Method is used to check the given host name is valid or not based on the CN/SAN values in certificate
     * @param name
     * @param certHostNames
     * @return
     */
    public static boolean isValidCertHostName(String name, ArrayList<String> certHostNames) {
        // A name matches on equality ignoring case, or on the suffix of a "*." entry. For example,
        // "*.example.com" matches "api.example.com".
        for (String certName : certHostNames) { // Check for CN [example.com, *.example.com]
            if(certName.equalsIgnoreCase(name) || (certName.startsWith("*.") && name.toLowerCase().endsWith(certName.substring(1).toLowerCase()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * This Method is used to get a host name that matches the CN/SAN values of the server certificate
     * @param protocol
     * @param host
     * @param port
     * @param context
     * @return
     */
    public static String getValidHostName(String protocol,String host,int port,String context) {

        try {
            // Only HTTPS is checked, and other protocols return the host unchanged. The given host
            // is tried first, then each resolved address's host name and canonical name. The first
            // match wins, and errors or no match return the original host.
            if(protocol.equalsIgnoreCase("HTTPS")){
                ArrayList<String> certHostNames = JumpToHandler.getCertificateHostNames(TrustStoreUtil.getCertificateDetails(CommonUtil.constructURL(protocol, host, port, context).toString()));
                if(isValidCertHostName(host, certHostNames)) { // check if host provided is a valid host name [based on CN/SAN values]
                    return host;
                }
                for (InetAddress hostAddress : InetAddress.getAllByName(host)) { // Getting all IP address for the given host and check for valid host names
                    String hostName = hostAddress.getHostName();
                    String canonicalHostName = hostAddress.getCanonicalHostName();
                    if(isValidCertHostName(hostName, certHostNames)) {
                        return hostName;
                    }
                    if(isValidCertHostName(canonicalHostName, certHostNames)) {
                        return canonicalHostName;
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in getValidHostName method : "+ e);
        }
        return host;
    }

    /**
     * This Method is used to get the reachable host name from the given host and its alternate host names
     * @param protocol
     * @param host
     * @param port
     * @param context
     * @param hostNames
     * @return
     * @throws Exception
     */
    public static String getReachableHostName(String protocol,String host, int port, String context, JSONArray hostNames) throws Exception {
        try{
            // The primary host is tried first, then the alternates in array order, and the first
            // reachable one is returned. Each failure is caught and logged so the loop continues.
            // If none answers, the original host is returned anyway.
            if(JumpToHandler.testConnection(CommonUtil.constructURL(protocol, host, port, context).toString())) {
                return host;
            }
        }catch (Exception e){
            out.log(Level.INFO,"Unable to reach the host : "+host);
        }
        for (int i = 0; i < hostNames.length(); i++) {
            try{
                if(JumpToHandler.testConnection(CommonUtil.constructURL(protocol, hostNames.optString(i, null), port, context).toString())) {
                    return hostNames.optString(i, null);
                }
            }catch (Exception e){
                out.log(Level.INFO,"Unable to reach the host : "+hostNames.optString(i, null));
            }
        }
        return host;
    }

    /**
     * This Method Is used to check whether the request ipAddress is whitelisted or not
     * @param ipAddress
     * @return
     */
    public static boolean isTrustedIpAddress(String ipAddress) {
        // The conf file is read on every call, and a missing TRUSTED_IPS key means not trusted.
        // Entries are split on commas and compared exactly, so a space after a comma becomes part
        // of the next entry.
        String confFile = System.getProperty("server.home")+ File.separator +"conf"+ File.separator + "product_detail.conf";
        Properties props = StartupUtil.getProperties(confFile);
        if(props.containsKey("TRUSTED_IPS")) {
            String[] trustedIps = props.getProperty("TRUSTED_IPS").split(",");
            return Arrays.asList(trustedIps).contains(ipAddress);
        }
        return false;
    }

    /**
     * This Method is used to check if the hosts are same or if they share the same last two domain labels.
     * IP addresses are only compared for equality.
     * @param host1
     * @param host2
     * @return
     */
    public static boolean isSameHostOrTopLevelDomain(String host1, String host2) {
        // If either value is an IP, only the exact equality check below applies.
        boolean isNotIP = !ConnectionUtil.isValidIP(host1) && !ConnectionUtil.isValidIP(host2);
        // This matches the last two labels at the end of the name, so "app.corp.example.com" gives
        // "example.com".
        String topLevelDomainRegex = "(?:[A-Za-z0-9](?:[A-Za-z0-9-]+[A-Za-z0-9])?\\.)[A-Za-z0-9][A-Za-z0-9-]*[A-Za-z0-9]$";

        Pattern pattern = Pattern.compile(topLevelDomainRegex);
        Matcher matcher1 = pattern.matcher(host1.toLowerCase());
        Matcher matcher2 = pattern.matcher(host2.toLowerCase());

        if (host1.equalsIgnoreCase(host2)) {
            return true;
        } else if (isNotIP) {
            if (matcher1.find() && matcher2.find()) {
                String domain1 = matcher1.group();
                String domain2 = matcher2.group();
                if (domain1.equalsIgnoreCase(domain2)) {
                    return true;
                }
            }
        }
        return false;
    }

}
