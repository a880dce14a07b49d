/*
 * Chooses which host name to use for HTTPS targets and decides whether a handshake's peer
 * certificates are acceptable. verify walks the X.509 certificates of the peer chain. It accepts
 * on the first subject CN that is in allowedHostNames or equals the requested host ignoring case,
 * or on the first O attribute containing a fixed string; any exception yields false.
 * getValidHostName fetches the server certificate's CN through TrustStoreUtil and picks a resolved
 * or canonical name that matches it, and otherwise falls back to the given host.
 * getReachableHostName tries the given host and then each alternative with
 * JumpToHandler.testConnection, and returns the first that succeeds.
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

/**
 * HostnameVerifier implementation. It inspects the peer certificates for known
 * host names or organizations, or a common name matching the requested host.
 */
public class HostVerifier implements HostnameVerifier {

		private static Logger out = Logger.getLogger("ADSLogger");
		/**
		 * A static list filled once by the static block below. contains compares CN values
		 * case-sensitively, unlike the comparison with the requested host.
		 */
		static List<String> allowedHostNames = new ArrayList<String>();
		
		static {
			allowedHostNames.add("www.vendor-product-one.example");		//No i18N
			allowedHostNames.add("www.vendor-product-two.example");		//No i18N
			allowedHostNames.add("www.vendor-product-three.example");		//No i18N
			allowedHostNames.add("www.vendor-product-four.example");		//No i18N
			allowedHostNames.add("www.vendor-product-five.example");		//No i18N
		}

		/**
		 * Checks the peer certificates against the allowed host names,
		 * organization and the requested host name.
		 *
		 * @param urlHostName URL host name to be connected
		 * @param session Current SSL handshake session
		 * @return true if a peer certificate matches, false otherwise
		 */
		public boolean verify(String urlHostName, SSLSession session) {
				try {
					// getPeerCertificates throws SSLPeerUnverifiedException when the peer is not
					// authenticated, and the catch below turns that into false.
					Certificate[] certificates = session.getPeerCertificates();
					for(Certificate certificate : certificates)
					{
						if(certificate instanceof X509Certificate)
						{
							X509Certificate cert = (X509Certificate)certificate;
							//CN-Common name,OU-Organizational Unit,O-Organization
							LdapName ldapName = new LdapName(cert.getSubjectDN().getName());
							for ( Rdn rdn : ldapName.getRdns() ) 
							{
								if (rdn.getType().equals("CN")) 
								{
									if (allowedHostNames.contains((String)rdn.getValue()) || ((String)rdn.getValue()).equalsIgnoreCase(urlHostName))
									{
										return true;
									}
								}
								else if(rdn.getType().equals("O"))
								{
									// Lowercasing the value makes the organisation test
									// case-insensitive.
									String value = ((String)rdn.getValue()).toLowerCase();
									if(value.contains("examplevendor"))		//No i18N
									{
										return true;
									}
								}
							}
						}
					}

					return false;
				} 
				catch (Exception ex) 
				{
						out.log(Level.INFO, "Error in HostVerifier : " + ex.getMessage());
						return false;
				}
		}
		
		public static String getValidHostName(String protocol, String host, int port, String context)
		{
			try
			{
				// A non-HTTPS host is returned unchanged because there is no certificate to match.
				if(!protocol.equalsIgnoreCase("HTTPS"))
				{
					return host;
				}
				JSONObject certDetails = TrustStoreUtil.getCertificateDetails(CommonUtil.constructURL(protocol, host, port, context).toString());
				// Resolved addresses are tried in order, and the first one whose host name or
				// canonical name fits the CN wins.
				InetAddress[] inetAddresses = InetAddress.getAllByName(host);
				for(InetAddress hostAddress: inetAddresses)
				{
					String hostName = hostAddress.getHostName();
					String canonicalHostName = hostAddress.getCanonicalHostName();
					if(certDetails.getString("CN").equalsIgnoreCase(hostName))
					{
						return hostName;
					}
					else if(certDetails.getString("CN").equalsIgnoreCase(canonicalHostName))
					{
						return canonicalHostName;
					}
					else if(certDetails.getString("CN").startsWith("*."))
					{
						String certDomain = certDetails.getString("CN").substring(2);
						if(canonicalHostName.contains(certDomain))
						{
							return canonicalHostName;
						}
					}					
				}
				// When no address matches, the caller's host is kept. Lookup or certificate
				// failures also fall back to it in the catch.
				return host;
			}
			catch(Exception e)
			{
				out.log(Level.INFO, "Exception in getValidHostName method : " + e);
				return host;
			}
		}
		
		public static String getReachableHostName(String protocol, String host, int port, String context, JSONArray hostNames) throws Exception
		{
			try
			{
				// If the test on the primary host fails or throws, that is logged and the
				// alternatives in hostNames are tried in array order.
				if(JumpToHandler.testConnection((CommonUtil.constructURL(protocol, host, port, context).toString())))
				{
					return host;
				}
			}
			catch(Exception e)
			{
				out.log(Level.INFO, "Unable to reach the host : " + host);
			}
			
			for(int i=0; i<hostNames.length(); i++)
			{
				try
				{
					if(JumpToHandler.testConnection((CommonUtil.constructURL(protocol, hostNames.getString(i), port, context).toString())))
					{
						return hostNames.getString(i);
					}		
				}
				catch(Exception e)
				{
					out.log(Level.INFO, "Unable to reach the host : " + hostNames.getString(i));
				}
			}
			// When no candidate answers, the original host is returned, which is the same value as
			// a successful first test.
			return host;
		}
}
