/*
 * Reads and writes this server's connection settings: bind address, access URL, HTTP/HTTPS ports,
 * SSL flag, TLS protocol versions, cipher suites, response headers, keystore password encryption
 * and session timeout. The settings live in server.xml and web.xml, reached through XMLHandler,
 * and in persistence tables that list the allowed protocols, ciphers and headers. Read methods
 * such as getSettings and getURIProperties join the stored configuration with those tables into
 * JSON. Write methods such as validatePortAndProtocol, updateConnectionSettings and
 * updateURIProperties check request values and write them back. notifyConnectionSettings pushes
 * this server's address to every other registered product through RestAPI. All members are static
 * and share no state except the logger.
 */
package com.calvodex.ads.fw.productsettings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.adapter.ClusterAdapter;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.security.SecurityManager;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ConnectionUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.startup.util.ServerHandler;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionHandler {
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * For each product row other than this one, builds a Properties of this server's protocol,
	 * host, port, optional context, latest DB sync index and sequence number, and sends it as
	 * UPDATE_PRODUCT_DETAILS. A failure for one product is logged and the loop moves on to the
	 * next; the method itself throws only if the initial query or local host lookups fail.
	 */
	public static void notifyConnectionSettings() throws Exception {

		// Rows of every product other than the current one
		Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), CommonUtil.getProductId(), 1);
		// Both tables are fetched into one DataObject with the same criteria. The loop below walks
		// ADSProducts rows, but it is entered only when ADSProductDetails rows were returned.
		DataObject obj = CommonUtil.getPersistence().get(Arrays.asList(new String[] { "ADSProductDetails", "ADSProducts" }), c);
		if (obj.containsTable("ADSProductDetails")) {
			Iterator it = obj.getRows("ADSProducts");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				Long productId = (Long) r.get("PRODUCT_ID");
				Properties params = new Properties();

				// When no web server address is configured, the local host name is used. The flag
				// then triggers the host verification and the HOST_NAMES expansion further down.
				boolean bindAddressPresent = true;
				String host = ServerHandler.getWebServerAddress(null);
				if (host == null || host.isEmpty()) {
					host =InetAddress.getLocalHost().getHostName();
					bindAddressPresent = false;
				}
				params.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
				params.put("PROTOCOL", (SSLHandler.isSSLEnabled()) ? "HTTPS" : "HTTP");
				params.put("HOST", host);
				JSONObject connectionDetails = SSLHandler.getConnectionDetails();
				params.put("PORT", (SSLHandler.isSSLEnabled()) ? connectionDetails.getInt("HTTPS_PORT") : connectionDetails.getInt("HTTP_PORT"));
				String context = HAHandler.getContextPathValue(null);
				if (context != null && !context.equals("")) {
					params.put("CONTEXT", context);
				}
				params.put("UPDATE_TYPE", "update");
				params.put("EVENT_INDEX", DBSyncLogHandler.getLatestIndex());
				params.put("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber());
				if(!bindAddressPresent) {
					// The fallback host name is replaced by whatever HostVerifier accepts for this
					// protocol, port and context. CONTEXT is passed as null when it was not set
					// above.
					params.put("HOST", HostVerifier.getValidHostName((String)params.get("PROTOCOL"), (String)params.get("HOST"), (Integer)params.get("PORT"), params.getProperty("CONTEXT", null)));
					// This sets a JVM-wide system property, not one scoped to this call, and it
					// stays set after the method returns.
					System.setProperty("java.net.preferIPv4Stack", "true");  
					// Collects the host name, canonical name and textual address of every non-IPv6
					// address the verified host resolves to. The HashSet collapses duplicates: an
					// IPv4 address whose name and canonical name are equal adds two entries, not
					// three.
					HashSet<String> uniqueHostNames = new HashSet<String>();
					InetAddress[] inetAddresses = InetAddress.getAllByName((String)params.get("HOST"));
					for(InetAddress hostAddress : inetAddresses) {
						if(!(hostAddress instanceof Inet6Address)) {
							uniqueHostNames.add(hostAddress.getHostName());
							uniqueHostNames.add(hostAddress.getCanonicalHostName());
							uniqueHostNames.add(hostAddress.getHostAddress());
						}
					}
	            	params.put("HOST_NAMES", uniqueHostNames);
				}
				// When HA is enabled, the virtual host name overrides HOST last. HOST_NAMES, if
				// computed, still describes this node's own names.
				if(HAHandler.isHAEnabled(CommonUtil.getProductName())) {
					params.put("HOST",HAHandler.getVirtualHostName(CommonUtil.getProductName()));
				}
				try {
					RestAPI api = new RestAPI();
					api.execute(productId, "UPDATE_PRODUCT_DETAILS", params);
					String responseText = api.getResponseText();
					// Any response other than "success" (in any case) is only logged. A null
					// response text would throw here and be logged by the catch below.
					if (!responseText.equalsIgnoreCase("success")) {
						logger.log(Level.INFO, "Error while updating connector settings to child components");
					}
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception while updating child product details " + e.getMessage());
				}
			}

		}
	}
	
	/**
	 * Builds ACCESS_URL, BIND_IP and, on request, SERVER_IPADDRESSES. An exception is logged and
	 * the partly filled object is still returned. A null access URL leaves ACCESS_URL out, since
	 * org.json's put with a null value removes the key.
	 */
	public static JSONObject getURIProperties(boolean includeIpAddresses) {
		JSONObject URIProperties = new JSONObject();
		
		try {
			URIProperties.put("ACCESS_URL" , getAccessURL());
			URIProperties.put("BIND_IP" , getBindAddress());
			
			if(includeIpAddresses) {
				URIProperties.put("SERVER_IPADDRESSES" , getIPAddresses());
			}
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception while fetching URI properties", e);
		}
		
		return URIProperties;
	}
	
	/**
	 * A null or empty bind address in server.xml is reported as the wildcard 0.0.0.0.
	 * getIPAddresses relies on this value to mean "all interfaces".
	 */
	public static String getBindAddress() {
		String serverBindIP = (String) (new XMLHandler("server.xml")).getBindAddress();
		serverBindIP = serverBindIP != null && !serverBindIP.equals("") ? serverBindIP : "0.0.0.0";
		return serverBindIP;
	}
	
	public static JSONArray getIPAddresses() {
		boolean bindIPAdded = false;
		JSONArray serverIPAddresses = new JSONArray();
		String serverBindIP = (String)getBindAddress();

		for (String ip : com.calvodex.ads.fw.common.util.CommonUtil.getAllIPAddresses()) {
			JSONObject serverIPDetail = new JSONObject();
			serverIPDetail.put("SERVER_VALUE", ip);
			serverIPDetail.put("CLIENT_VALUE", ip);
			if(ip.equals(serverBindIP)) {
				bindIPAdded = true;
			}
			serverIPAddresses.put(serverIPDetail);
		}
		
		if(!bindIPAdded && !serverBindIP.equals("0.0.0.0")) {
			JSONObject serverIPDetail = new JSONObject();
			serverIPDetail.put("SERVER_VALUE", serverBindIP);
			serverIPDetail.put("CLIENT_VALUE", serverBindIP);
			serverIPAddresses.put(serverIPDetail);
		}
		
		return serverIPAddresses;
	}
	
	/**
	 * Asks the product data provider for the access URL, passing true. Any exception is logged and
	 * null is returned.
	 */
	public static String getAccessURL() {
		try {
			return ADSObjectBuilder.getInstance().getProductDataProviderImpl().getProductAccessUrl(true);
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception fetching product access url", e);
		}
		return null;
	}
	
	/**
	 * Returns null on success, or a message key on failure. BIND_IP is written to server.xml
	 * before the host is checked, so the bind address is saved even when an error key is returned.
	 */
	public static String updateURIProperties(JSONObject uriProperties) {
		
		(new XMLHandler("server.xml")).updateBindAddress(uriProperties.getString("BIND_IP"));
		
		String error = null;
		String hostName = uriProperties.getString("URL_HOST");
		// Only a host that isLocalHost matches to this machine may become the access URL. Any
		// other host yields the unknown-device key without touching the stored URL.
		if (isLocalHost(hostName)) {
			String protocol = uriProperties.getString("SELECTED_PROTOCOL_VALUE");
			String port = String.valueOf(uriProperties.get("URL_PORT"));
			
			JSONObject row = new JSONObject();
			row.put("PROTOCOL", protocol);
			row.put("SERVER_NAME", hostName);
			// URL_PORT may arrive as a number or a string; String.valueOf makes it a string in
			// both cases.
			row.put("PORT", port);
			
			boolean didUpdate = CommonUtil.updateProductAccessURL(row);
			if (!didUpdate) {
				error =  "ads.admin.product_settings.connection.uri_settings.update_access_url_failed";
			}
		} else {
			error =  "ads.admin.product_settings.connection.uri_settings.access_url_unknown_device";
		}

		return error;
	}

	/**
	 * Builds the JSON for the connection settings screen: TLS versions with an enabled flag,
	 * configured ciphers matched to their table IDs, every available cipher and, when the feature
	 * is on, response headers. Any exception, including a missing key in the server.xml settings,
	 * makes the method return null.
	 */
	public static JSONObject getSettings(HttpSession session) {
		JSONObject connectionSettings = new JSONObject();
		String productName = "";
		String domainURL = "";
		String reverseProxyTag = null;
		
		try {
			JSONObject advSettings = (JSONObject) (new XMLHandler("server.xml")).getAdvancedConnectionSettings();
			boolean SSL_ENABLED = (Boolean) (advSettings.get("SSL_ENABLED"));
			boolean IS_CIPHERS_ENABLED = (Boolean) (advSettings.get("IS_CIPHERS_ENABLED"));
			String sslEnabledProtocols = (String) (advSettings.get("SSL_ENABLED_PROTOCOLS_LIST"));
			String[] sslEnabledProtocolsArray = sslEnabledProtocols.split(",");
			Boolean isFIPSEnabled = CommonUtil.isFIPSModeEnabled();
			JSONArray sslProtocols = getSSLProtocols(isFIPSEnabled);
			JSONArray protocolList = new JSONArray();
			// Each permitted TLS version becomes an entry. Its ID is converted to a String so it
			// matches the string version IDs that getAvailableCiphers puts in supportedVersions.
			for (int k = 0; k < sslProtocols.length(); k++) {
				boolean isEnabled = false;
				JSONObject protocolObject = (JSONObject) sslProtocols.get(k);
				String versionName = (String) protocolObject.get("VERSION_NAME");
				Long versionID = (Long) protocolObject.get("VERSION_ID");
				for (int j = 0; j < sslEnabledProtocolsArray.length; j++) {
					// When SSL is disabled, every version is marked enabled. split always yields
					// at least one element, so the inner loop always runs at least once. With SSL
					// on, matching is case-insensitive against the comma list, e.g.
					// "TLSv1.2,TLSv1.3".
					if (versionName.equalsIgnoreCase(sslEnabledProtocolsArray[j]) || SSL_ENABLED == false) {
						isEnabled = true;
						break;
					}
				}
				JSONObject protocolDetails = new JSONObject();
				protocolDetails.put("DISPLAY_NAME", versionName);
				protocolDetails.put("ID", String.valueOf(versionID));
				protocolDetails.put("IS_ENABLED", isEnabled);
				protocolList.put(protocolDetails);
			}

			JSONArray availableCiphers = getAvailableCiphers(CommonUtil.isFIPSModeEnabled());
			JSONArray cipherArray = new JSONArray();
			String ciphers = (String) (advSettings.get("CIPHERS_LIST"));
			String[] ciphersList = ciphers.split(",");
			// Splitting an empty string yields one empty element, so this check is what prevents a
			// nameless cipher entry. A configured name with no match in the table still gets an
			// entry, with CIPHER_NAME only and no ID or versions.
			if (!ciphers.isEmpty()) {
				for (int k = 0; k < ciphersList.length; k++) {
					JSONObject json = new JSONObject();
					String cipherName = ciphersList[k];
					for (int i = 0; i < availableCiphers.length(); i++) {
						JSONObject jobj = (JSONObject) availableCiphers.get(i);
						if (cipherName.equalsIgnoreCase((String) jobj.get("CIPHER_NAME"))) {
							json.put("CIPHER_ID", (Object) jobj.get("CIPHER_ID"));
							json.put("supportedVersions", (Object) jobj.get("supportedVersions"));
							break;
						}

					}
					json.put("CIPHER_NAME", cipherName);
					cipherArray.put(json);
				}
			}
			
			boolean isResponseHeadersEnabled = FeatureUtil.isFeatureEnabled("RESPONSE_HEADERS");
			connectionSettings.put("IS_RESPONSE_HEADERS_ENABLED", isResponseHeadersEnabled);
			if(isResponseHeadersEnabled){
				// ALLOWED_URLS is added only when the session holds a product name. Otherwise
				// domainURL stays empty, and that empty string is used for placeholder replacement
				// in the header values.
				productName = (String)session.getAttribute("APPSPANE_PRODUCT_NAME");
				if(productName != null && !productName.isEmpty()){
					reverseProxyTag = (String)session.getAttribute("REVERSE_PROXY_TAG_NAME");
					domainURL = SecurityManager.getAllowedDomainsUrlString(productName, reverseProxyTag, false, session);
					connectionSettings.put("ALLOWED_URLS", domainURL);
				}
				JSONArray responseHeaders = getConfiguredResponseHeaders(domainURL);
				JSONArray availableResponseHeaders = getAvailableResponseHeaders();
				connectionSettings.put("responseHeaders", responseHeaders);
				connectionSettings.put("availableResponseHeaders", availableResponseHeaders);
			}
			
			connectionSettings.put("SSL_ENABLED_PROTOCOLS_LIST", protocolList);
			connectionSettings.put("IS_CIPHERS_ENABLED", IS_CIPHERS_ENABLED);
			connectionSettings.put("CIPHERS_LIST", cipherArray);
			connectionSettings.put("AVAILABLE_CIPHERS", availableCiphers);
			return connectionSettings;
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return null;
	}

	/**
	 * Finds the TLS row by NAME, then lists its versions, restricted to FIPS-compliant ones on
	 * request. On any exception the array built so far is returned, normally empty, so this method
	 * never returns null.
	 */
	public static JSONArray getSSLProtocols(boolean onlyFipsCompliantProtocols) {
		JSONArray sslProtocols = new JSONArray();
		try {
			DataObject dataObject = DBHandler.getPersistenceObject().get("ADSConnectionSecurity", new Criteria(Column.getColumn("ADSConnectionSecurity", "NAME"), "TLS", 0));
			Row r = dataObject.getFirstRow("ADSConnectionSecurity");
			Long protocolId = (Long) r.get("CONNECTION_SECURITY_ID");
			Criteria criteria = new Criteria(Column.getColumn("ADSConnectionSecurityVersions", "CONNECTION_SECURITY_ID"), protocolId, 0);
			
			if(onlyFipsCompliantProtocols) {
				criteria = criteria.and(new Criteria(Column.getColumn("ADSConnectionSecurityVersions", "IS_FIPS_COMPLIANT"), true, 0));
			} 
			
			dataObject = DBHandler.getPersistenceObject().get("ADSConnectionSecurityVersions", criteria);
			Iterator itr = dataObject.getRows("ADSConnectionSecurityVersions");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject jobj = new JSONObject();
				String version_name = (String) row.get("VERSION_NAME");
				Long version_id = (Long) row.get("VERSION_ID");
				jobj.put("VERSION_NAME", version_name);
				jobj.put("VERSION_ID", version_id);
				sslProtocols.put(jobj);

			}
		} catch (Exception e) {
			logger.log(Level.INFO, "",e);
		}
		return sslProtocols;
	}
	
	public static JSONArray getSSLProtocols() {
		return getSSLProtocols(false);
	}

	public static JSONArray getAvailableCiphers() {
		return getAvailableCiphers(false);
	}
	
	/**
	 * Loads the cipher and version-to-cipher tables into one DataObject; a null criteria means no
	 * filtering. For each cipher, the mapping rows are filtered in memory by CIPHER_ID to list its
	 * version IDs as strings. Unlike getSSLProtocols, this returns null on failure, so callers
	 * must handle null.
	 */
	public static JSONArray getAvailableCiphers(boolean onlyFipsCompliantCiphers) {
		JSONArray result = new JSONArray();
		try {
			Persistence persistence = DBHandler.getPersistenceObject();
			List<String> tables = new ArrayList<String>();
			tables.add("ADSCipherSuites");
			tables.add("ADSConnectionSecurityVersionVsCipher");
			
			Criteria criteria = null;
			
			if(onlyFipsCompliantCiphers) {
				criteria = new Criteria(Column.getColumn("ADSCipherSuites", "IS_FIPS_COMPLIANT"), true, 0);
			}
			
			DataObject dataObject = persistence.get(tables, criteria);
			Iterator<?> itr = dataObject.getRows("ADSCipherSuites");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				Long cipherId = (Long) row.get("CIPHER_ID");
				Criteria crit = new Criteria(Column.getColumn("ADSConnectionSecurityVersionVsCipher", "CIPHER_ID"), cipherId, 0);
				Iterator it = dataObject.getRows("ADSConnectionSecurityVersionVsCipher", crit);
				JSONArray supportedVersion = new JSONArray();
				while (it.hasNext()) {
					Row r = (Row) it.next();
					Long version_id = (Long) r.get("VERSION_ID");
					supportedVersion.put(String.valueOf(version_id));
				}
				String cipherName = (String) row.get("CIPHER_NAME");
				JSONObject json = new JSONObject();
				json.put("CIPHER_ID", cipherId);
				json.put("CIPHER_NAME", cipherName);
				json.put("supportedVersions", supportedVersion);
				result.put(json);
			}
			return result;
		} catch (Exception e) {
			logger.log(Level.INFO, "",e);
			return null;
		}
	}

	/**
	 * Rewrites the SSL connector's ciphers attribute so it keeps only names found in the cipher
	 * table. Matching is case-insensitive, and the original order and spelling are kept. Example:
	 * "A,X,B" with A and B known becomes "A,B"; if no name is known, an empty string is written.
	 * Nothing changes if sslEnabledProtocols or ciphers is absent.
	 */
	public static void removeCipherSuitesFromXML() {
		try {
			JSONArray availableCiphers = getAvailableCiphers();
			XMLHandler xmlHandler = new XMLHandler("server.xml");
			String sslEnabledProtocols = xmlHandler.getConnectionSettings("name", "SSL", "sslEnabledProtocols");
			if (sslEnabledProtocols != null) {
				String ciphers = xmlHandler.getConnectionSettings("name", "SSL", "ciphers");
				if (ciphers != null) {
					String newCipherString = "";
					String[] ciphersList = ciphers.split(",");
					for (int k = 0; k < ciphersList.length; k++) {
						String cipherName = ciphersList[k];
						for (int i = 0; i < availableCiphers.length(); i++) {
							JSONObject jobj = (JSONObject) availableCiphers.get(i);
							if (cipherName.equalsIgnoreCase((String) jobj.get("CIPHER_NAME"))) {
								if (newCipherString.equalsIgnoreCase(""))
									newCipherString = cipherName;
								else
									newCipherString = newCipherString + "," + cipherName;
								break;
							}
						}
					}
					xmlHandler.updateConnectionSettings("name", "SSL", "ciphers", newCipherString);
				}
			}
			
			
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when the SSL flag flips, or when the port of the active protocol changes.
	 * Example: SSL stays TRUE with HTTPS 8443 unchanged while HTTP moves from 8080 to 8081, which
	 * gives false. All four port parameters must parse as ints, or parseInt throws.
	 */
	public static boolean hasPortProtocolChange(HttpServletRequest request) {
		String ssl = request.getParameter("SSL");
		int old_https = Integer.parseInt(request.getParameter("OLD_HTTPS"));
		int https = Integer.parseInt(request.getParameter("HTTPS"));
		int old_http = Integer.parseInt(request.getParameter("OLD_HTTP"));
		int http = Integer.parseInt(request.getParameter("HTTP")); 
		
		JSONObject existingSettings = (new XMLHandler("server.xml")).getConnectionSettings();
		String oldSSL = (String)existingSettings.get("SSL");
		
		return (!oldSSL.equalsIgnoreCase(ssl) || (ssl.equalsIgnoreCase("FALSE") && http != old_http) || (ssl.equalsIgnoreCase("TRUE") && https != old_https));
	}
	
	/**
	 * Returns a message key for the first problem found, or null when the ports may be used. The
	 * same checks as hasPortProtocolChange decide whether availability is tested at all.
	 */
	public static String validatePortAndProtocol(HttpServletRequest request) {
		String ssl = request.getParameter("SSL");
		int old_https = Integer.parseInt(request.getParameter("OLD_HTTPS"));
		int https = Integer.parseInt(request.getParameter("HTTPS"));
		int old_http = Integer.parseInt(request.getParameter("OLD_HTTP"));
		int http = Integer.parseInt(request.getParameter("HTTP")); 
		Boolean disableHttp = Boolean.valueOf(request.getParameter("DISABLE_HTTP") == null ? "false" : request.getParameter("DISABLE_HTTP"));
		JSONObject existingSettings = (new XMLHandler("server.xml")).getConnectionSettings();
		String oldSSL = (String)existingSettings.get("SSL");
		
		// Equal HTTP and HTTPS ports are rejected first, even when nothing else changed.
		if(https == http) {
			return "ads_admin_product_settings_connection_select_protocol_different_http_https_port";
		}
		else if(oldSSL.equalsIgnoreCase(ssl) == false || 
				(ssl.equalsIgnoreCase("FALSE") && http != old_http) || 
				(ssl.equalsIgnoreCase("TRUE") && https != old_https)) {
			
			// With SSL off, only a changed HTTP port is tested with isPortFree.
			if(ssl.equalsIgnoreCase("FALSE") && http != old_http) { 
				if(!PersistenceUtil.isPortFree(http)) {
					return "ads.admin.product_settings.connection.select_protocol.http_used";
				}
			}
			else if(ssl.equalsIgnoreCase("TRUE")) {
				// With SSL on, HTTPS is tested only when it changed. HTTP is then tested only if
				// it changed and DISABLE_HTTP is not true.
				if((https != old_https && !PersistenceUtil.isPortFree(https)) || https == http) {
					return "ads.admin.product_settings.connection.select_protocol.https_used";
				} 
				else if(!disableHttp && http != old_http && !PersistenceUtil.isPortFree(http)) {
					return "ads.admin.product_settings.connection.select_protocol.https_notused_http_used";
				}
			}
		}
		
		// When the change is copied to other nodes, the active protocol's port is checked on every
		// cluster node. This happens only if the protocol flipped, or the cluster is failover
		// without a reverse proxy. Any eSTATUS in the response is returned as the error.
		if(Boolean.parseBoolean(request.getParameter("copyToOtherNodes"))) {
			ClusterAdapter clusterAdapter = ADSObjectBuilder.getClusterAdapter();
			if(clusterAdapter != null) {
				if(!oldSSL.equalsIgnoreCase(ssl) || (clusterAdapter.isFailoverClusteringType() && !clusterAdapter.isReverseProxyEnabled())) {
					int port = ssl.equalsIgnoreCase("TRUE")?https:http;
					JSONObject resp = clusterAdapter.checkPortInNodes(port);
					if(resp.has("eSTATUS")) {
						return resp.getString("eSTATUS");
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Checks if given hostname belongs to current device.
	 * @param host Hostname.
	 * @return boolean
	 */
	public static boolean isLocalHost(String host) {
		boolean result = Boolean.FALSE;
		// A host that is not an IPv4 literal is first compared with the local host name. If that
		// fails, it is resolved to an address string, so the interface check below can compare
		// like with like. If resolution fails, the name stays as is and cannot match an address
		// string.
		if (!ConnectionUtil.isValidInet4Address(host)) {
			String localHostName = ConnectionUtil.getLocalHost();
			if (ConnectionUtil.verifyHostname(localHostName, host)) {
				result = Boolean.TRUE;
			} else {
				try {
					host = InetAddress.getByName(host).getHostAddress();
				} catch (UnknownHostException e) {
					logger.log(Level.INFO, "Unable to find host address for hostname: {0}", host);
					logger.log(Level.INFO, "Exception",e);
				}
			}
		}
		
		// Compare against the addresses of the local network interfaces
		if (!result) {
			try {
				List<InetAddress> ipAddress = ConnectionUtil.getAllLocalIPAddress();
				for (InetAddress ip : ipAddress) {
					// Link-local addresses never count as a match. The loop does not stop at the
					// first match, but result only ever changes to true.
					if (ip.getHostAddress() != null && ip.getHostAddress().equals(host) && !ip.isLinkLocalAddress()) {
						result = Boolean.TRUE;
					}
				}
			} catch (SocketException e) {
				logger.log(Level.INFO, "Unable to fetch local IP addresses",e);
			}
		}
		return result;
	}
	
	/**
	 * Lists the headers from SecurityManager.getResponseHeaders, with placeholders in each value
	 * replaced using domainURL. isDefault marks names that are also in
	 * SecurityManager.defaultHeaders. An exception is logged and the headers collected so far are
	 * returned.
	 */
	public static JSONArray getConfiguredResponseHeaders(String domainURL) {
		JSONArray responseHeaders = new JSONArray();
		try {
			Map<String, String> props = SecurityManager.getResponseHeaders();			
			for(Map.Entry<String, String> entry : props.entrySet()) {
				JSONObject responseHeader = new JSONObject();
				String headerName = (String)entry.getKey();
				responseHeader.put("key", headerName);
				responseHeader.put("value", SecurityManager.replacePlaceholder(entry.getValue(), domainURL));
				
				if(SecurityManager.defaultHeaders.containsKey(headerName)) {
					responseHeader.put("isDefault", true);
				} else {
					responseHeader.put("isDefault", false);
				}
				
				responseHeaders.put(responseHeader);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while fetching configured response headers " + e.getMessage());
		}
		
		return responseHeaders;
	}
	
	/**
	 * Lists every row of ADSSecurityResponseHeaders with its name, display name and format. A null
	 * iterator or an exception yields an empty, or partly filled, array.
	 */
	public static JSONArray getAvailableResponseHeaders() {
		JSONArray availableResponseHeaders = new JSONArray();
		
		try {
			Iterator itr = DBUtil.getRows("ADSSecurityResponseHeaders", (Criteria)null);
			while(itr != null && itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject jobj = new JSONObject();
				jobj.put("HEADER_NAME", (String) row.get("HEADER_NAME"));
				jobj.put("HEADER_DISPLAY_NAME", (String) row.get("HEADER_DISPLAY_NAME"));
				jobj.put("HEADER_FORMAT", (String) row.get("HEADER_FORMAT"));
				availableResponseHeaders.put(jobj);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while fetching available response headers from DB " + e.getMessage());
		}
		
		return availableResponseHeaders;
	}

	/**
	 * Returns false if any requested TLS version or cipher name is missing from the lists allowed
	 * under the current FIPS mode. Matching uses List.contains, so it is case-sensitive, unlike
	 * getSettings. An empty SSL_ENABLED_PROTOCOLS_LIST splits to one empty name and fails.
	 */
	public static boolean validateProtocolsAndCiphers(JSONObject request) {
		
		String[] sslEnabledProtocols = (request.getString("SSL_ENABLED_PROTOCOLS_LIST").split(","));
		
		List<String> supportedProtocols = getProductProtocolNames();
			for (String sslProtocols : sslEnabledProtocols) {
				if(!supportedProtocols.contains(sslProtocols)) {
					return false;
				}
			}

		List<String> availableCipher = getProductCipherNames();
			List<String> cipherList = getParamValueFromJsonArray((JSONArray)request.get("CIPHERS_LIST"), "CIPHER_NAME");
			for(String ciphers : cipherList) {
				if(!availableCipher.contains(ciphers)) {
					return false;
				}
			}
			return true;
		}
	
	public static List<String> getProductProtocolNames() {
		Boolean isFIPSEnabled = CommonUtil.isFIPSModeEnabled();
		JSONArray jsonArray = getSSLProtocols(isFIPSEnabled);
		return getParamValueFromJsonArray(jsonArray, "VERSION_NAME");
	}
	
	public static List<String> getProductCipherNames() {
		Boolean isFIPSEnabled = CommonUtil.isFIPSModeEnabled();
		JSONArray jsonArray = getAvailableCiphers(isFIPSEnabled);
		return getParamValueFromJsonArray(jsonArray, "CIPHER_NAME");
	}
	
	/**
	 * Throws if any element lacks paramName, because getString has no fallback.
	 */
	private static List<String> getParamValueFromJsonArray(JSONArray inputJsonArray, String paramName){
		List<String> outputList = new ArrayList<String>();
		for(Object object : inputJsonArray) {
			JSONObject jobj = (JSONObject) object;
			outputList.add(jobj.getString(paramName));
		}
		return outputList;
	}

	/**
	 * Applies a port/protocol change and then, in order: web.xml confidential flag, notify flag,
	 * keystore encryption, session timeout and advanced TLS settings. The result holds eSTATUS
	 * with a message key, or sSTATUS SUCCESS. An exception is logged and returns whatever status
	 * was built so far, possibly an empty object. A missing SSL value fails at the first
	 * equalsIgnoreCase in this way.
	 */
	public static JSONObject updateConnectionSettings(JSONObject reqJSON) {
		JSONObject status = new JSONObject();
		try {
			XMLHandler serverXML = new XMLHandler("server.xml");
			String ssl = reqJSON.optString("SSL", null);
			String httpPort = reqJSON.optString("HTTP");
			String httpsPort = reqJSON.optString("HTTPS");
			boolean disableHttp = Boolean.parseBoolean(reqJSON.optString("DISABLE_HTTP", "false"));
			// In FIPS mode HTTP is always disabled, whatever the request says.
			if(CommonUtil.isFIPSModeEnabled()) {
				disableHttp = true;
			}
			JSONObject existingSettings = serverXML.getConnectionSettings();
			String oldSSL = (String)existingSettings.get("SSL");
			boolean isAdvancedSettingsEnabled = reqJSON.optString("ADVANCED_SETTINGS", null) != null;
			String keystorePassword = reqJSON.optString("KEYSTORE_PASS", null);
			SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
			// When SSL stays on, only the ports are rewritten. A supplied keystore password is
			// checked first, and a wrong one returns before any file is touched. In every other
			// case the full SSL toggle is written, with the password handed to XMLHandler.
			if(ssl.equalsIgnoreCase("TRUE") && oldSSL.equalsIgnoreCase("TRUE")) {
				if(keystorePassword != null) {
					sslImpl.initalize(null, keystorePassword, null, null);
					boolean isKeyStoreValid = sslImpl.verifyKeystorePass();
					if(!isKeyStoreValid) {
						status.put("eSTATUS", "ads.admin.product_settings.connection.incorrect_keystore_password");
						logger.log(Level.INFO, "Error occurred while verifying Keystore password");
						return status;
					}
				}
				serverXML.updateConnectionSettings(httpPort, httpsPort, disableHttp);
			}
			else {
				serverXML.updateConnectionSettings(ssl.equalsIgnoreCase("TRUE"), httpPort, httpsPort, false, isAdvancedSettingsEnabled, disableHttp, reqJSON.optString("KEYSTORE_PASS", null));
			}
			(new XMLHandler("web.xml")).updateConfidential(ssl.equalsIgnoreCase("TRUE"));
			// The NOTIFY_CONNECTION_CHANGE product parameter is set to "true" for this product
			// after the server.xml and web.xml writes.
			CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "NOTIFY_CONNECTION_CHANGE", "true");
			ServerHandler.resetRootElement();
			String isKeystoreEncryptionEnabled = reqJSON.optString("IS_KEYSTORE_ENCRYPT_ENABLED", null);
			// Only an explicit "false" turns keystore encryption off; a missing value leaves it
			// alone. The keystore macro is removed only while SSL is on, but the stored encryption
			// status is cleared in both cases.
			if("false".equalsIgnoreCase(isKeystoreEncryptionEnabled)) {
				if(sslImpl.isKeystoreEncryptionEnabled()) {
					if(ssl.equalsIgnoreCase("TRUE") && sslImpl.removeKeystoreMacro()) {
						logger.log(Level.INFO, "Keystore password encryption successfully disabled");
					}
					sslImpl.setKeystoreEncryptionStatus(false);
				}
			}
			// A supplied password is verified again here so encryption can be enabled. A wrong
			// password records eSTATUS but does not return, so the port changes already written
			// stay, and the steps below still run.
			if(keystorePassword != null) {
				sslImpl.initalize(null, keystorePassword, null, null);
				boolean isKeystorePassValid = sslImpl.verifyKeystorePass();
				if(isKeystorePassValid) {
					sslImpl.setKeystoreMacro();
					serverXML = new XMLHandler("server.xml");
					sslImpl.setEncryptedKeystorePass();
					sslImpl.setKeystoreEncryptionStatus(true);
					logger.log(Level.INFO, "Keystore password encryption successfully enabled");
				} 
				else {
					status.put("eSTATUS", "ads.admin.product_settings.connection.incorrect_keystore_password");
					logger.log(Level.INFO, "Error occurred while verifying Keystore password");
				}
			}
			String sessionTimeout = reqJSON.optString("SESSION_EXPIRY_TIME",null);
			String oldSessionTimeout = (new XMLHandler("web.xml")).getSessionSettings();
			// The session timeout is written only when it differs from the current web.xml value,
			// compared case-insensitively as strings.
			if(sessionTimeout != null && !sessionTimeout.equalsIgnoreCase(oldSessionTimeout)) {
				(new XMLHandler("web.xml")).updateSessionSettings(sessionTimeout);
			}
			String advancedSettingsParams = reqJSON.optString("ADVANCED_SETTINGS",null);
			if(advancedSettingsParams != null && ssl.equalsIgnoreCase("TRUE")) {
					// The advanced settings arrive HTML-escaped, so &quot; must be turned back
					// into quotes before the JSON can be parsed.
					advancedSettingsParams = advancedSettingsParams.replaceAll("&quot;", "\"");
					JSONObject advancedSettings = new JSONObject(advancedSettingsParams);
					// In FIPS mode, non-compliant protocols or ciphers stop the method before
					// server.xml is changed.
					if(CommonUtil.isFIPSModeEnabled() ) {
						if(!validateProtocolsAndCiphers(advancedSettings)) {
							status.put("eSTATUS", "ads.admin.advanced_product_settings.update_cipher_protocols_not_fips_compliant");
							logger.log(Level.INFO, "Error occurred while updating cipher and protocols");
							return status;
						}
					}

					boolean updated = (new XMLHandler("server.xml")).updateAdvancedConnectionSettings(advancedSettings);
					if(!updated) {
						status.put("eSTATUS", "ads.admin.advanced_product_settings.update_cipher_failed");
						logger.log(Level.INFO, "Error occurred while updating cipher");
						return status;
					}
					
					// Response headers are saved only when the flag is true; a missing flag counts
					// as false. ALLOWED_URLS must then be present, or get throws.
					if(advancedSettings.optBoolean("IS_RESPONSE_HEADERS_ENABLED")) {
						
						JSONArray responseHeaders = new JSONArray(advancedSettings.get("responseHeaders").toString());
						
						boolean updatedResponseHeaders = SecurityManager.updateResponseHeaders(responseHeaders, (String)advancedSettings.get("ALLOWED_URLS"));
						if(!updatedResponseHeaders) {
							status.put("eSTATUS", "ads.admin.advanced_product_settings.update_response_headers_failed");
							logger.log(Level.INFO, "Error occurred while updating response headers");
							return status;
						}
					}
			}
			if(!status.has("eSTATUS")) {
				status.put("sSTATUS", "SUCCESS");
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while updating connection settings", e);
		}
		return status;
	}
}
