/*
 * Provides the HostnameVerifier set on HTTPS connections, plus two static helpers that choose a
 * host name for a URL. verify walks the subject names in the peer certificate chain.
 * getValidHostName compares the server certificate's CN with names resolved through DNS.
 * getReachableHostName probes the given host and then fallback names using
 * JumpToHandler.testConnection. The allow-list is a static list filled once in the static block
 * and shared by every instance.
 */
package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.net.InetAddress;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class HostVerifier implements HostnameVerifier {

    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Matched exactly and case-sensitively, because List.contains uses equals.
     */
    static List<String> allowedHostNames = new ArrayList();

    static {
        allowedHostNames.add("www.product-a.example");
        allowedHostNames.add("www.product-b.example");
        allowedHostNames.add("www.product-c.example");
        allowedHostNames.add("www.product-d.example");
        allowedHostNames.add("www.product-e.example");
    }

    /**
     * Checks each X509 certificate in the chain in order and returns true at the first matching
     * subject RDN. Certificates that are not X509 are skipped, and an exception such as
     * SSLPeerUnverifiedException gives false.
     */
    @Override
    public boolean verify(String urlHostName, final SSLSession session) {
        try {
            final Certificate[] certificates = session.getPeerCertificates();
            for (final Certificate certificate : certificates) {
                if (certificate instanceof X509Certificate) {
                    final X509Certificate cert = (X509Certificate) certificate;
                    // LdapName parses the subject DN string into RDNs; a parse failure throws
                    // InvalidNameException, which the catch turns into false.
                    final LdapName ldapName = new LdapName(cert.getSubjectDN().getName());
                    for (final Rdn rdn : ldapName.getRdns()) {
                        if (rdn.getType().equals("CN") && allowedHostNames.contains((String) rdn.getValue())) {
                            return true;
                        }
                        if (rdn.getType().equals("O")) {
                            final String value = (String) rdn.getValue();
                            if (value.toLowerCase().contains("acme")) {
                                return true;
                            }
                        }
                    }
                }
            }
            // no subject matched, so the host is not accepted
            return false;
        } catch (Exception e) {
            out.log(Level.INFO, "Error in HostVerifier : " + e.getMessage());
            return false;
        }
    }
    
    /**
     * For each resolved address it prefers an exact CN match on the host name, then on the
     * canonical name, then a wildcard match. Non-HTTPS input or any error returns host unchanged.
     * Example: CN *.example.com with canonical name app.example.com returns app.example.com
     * through the wildcard branch.
     */
    public static String getValidHostName(String protocol,String host, int port, String context){
        try{
            if(protocol.equalsIgnoreCase("HTTPS"))
            {
                JSONObject certDetails = TrustStoreUtil.getCertificateDetails(CommonUtil.constructURL(protocol, host, port, context).toString());
                // Addresses are tried in resolution order, and the first match returns.
                for (InetAddress hostAddress : InetAddress.getAllByName(host)) {
                    String hostName = hostAddress.getHostName();
                    String canonicalHostName = hostAddress.getCanonicalHostName();
                    if (certDetails.getString("CN").equalsIgnoreCase(hostName)) {
                        return hostName;
                    }
                    if (certDetails.getString("CN").equalsIgnoreCase(canonicalHostName)) {
                        return canonicalHostName;
                    }
                    if(certDetails.getString("CN").startsWith("*."))
                    {
                        String certDomain = certDetails.getString("CN").substring(2);
                        // A substring test against the canonical name only; the plain hostName is
                        // not compared with the wildcard domain.
                        if(canonicalHostName.contains(certDomain))
                        {
                            return canonicalHostName;
                        }
                    }
                } 
                // No resolved address matched the certificate CN, so the caller's host is kept.
                return host;
            }
            else
            {
                return host;
            }
        } catch (Exception e){
            out.log(Level.INFO,"Exception in getValidHostName method : "+e);
            return host;
        }
    }
    
    /**
     * Tries host first, then each entry of hostNames in array order, returning the first name
     * whose constructed URL passes testConnection. A probe that throws is logged and counted as
     * unreachable, and if no name passes the original host is returned.
     */
    public static String getReachableHostName(String protocol, String host, int port, String context, JSONArray hostNames) throws Exception
    {
        try{
            if(JumpToHandler.testConnection(CommonUtil.constructURL(protocol, host, port, context).toString()))
            {
                return host;
            }
        }catch(Exception e){
            out.log(Level.INFO, "Unable to reach the host : "+ host);
        }
        for(int i=0;i<hostNames.length();i++)
        {
            try{
                if(JumpToHandler.testConnection(CommonUtil.constructURL(protocol, hostNames.getString(i), port, context).toString()))
                {
                    return hostNames.getString(i);
                }
            }catch(Exception e){
                out.log(Level.INFO, "Unable to reach the host : "+ hostNames.getString(i));
            }            
        }
        return host;
    }
    
}
