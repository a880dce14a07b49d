/*
 * Loads one XML configuration file from under the server home into a DOM tree, then reads and
 * edits that tree in place. The edits cover Connector attributes inside Service elements (ports,
 * bind address, TLS protocols, ciphers, keystore), Context paths, Logger levels, transport
 * guarantees, the session timeout, response-header elements and a Migration process classpath. The
 * constructor resolves the path and parses once, and the instance methods share the resulting
 * document and rootElement fields. Public update methods that end in writeToFile serialise the
 * whole tree back to the same file. Helpers such as the four-string updateConnectionSettings,
 * createRow, deleteRow and deleteAttribute only change the tree, so their callers must write
 * afterwards. An SSL connector is replaced by deleting the old row and appending a new one, not by
 * editing it in place.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.productsettings.ConnectionHandler;
import com.calvodex.ads.fw.ssl.SSLConstants;
import com.calvodex.ads.fw.ssl.SSLGenerationTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class XMLHandler {
	/**
	 * Set by parseXml; createRow also uses it as the factory for new elements.
	 */
	protected Document document;
	/**
	 * Stays null until a parse succeeds; readers return null or empty on null, and writeToFile
	 * refuses to write.
	 */
	protected Element rootElement = null;
	/**
	 * Full path of the parsed file, and also the path writeToFile overwrites.
	 */
	protected String fileName = null;
	/**
	 * Used when the server.home system property is unset, so paths resolve against the parent of
	 * the working directory.
	 */
	private String serverHome = ".." ;
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * With server.home set to /opt/app and "server.xml", this reads /opt/app/conf/server.xml and
	 * parses it immediately.
	 */
	public XMLHandler(String xmlFileName) {
		if(System.getProperty("server.home")!= null) {
			serverHome = System.getProperty("server.home");
		}
		fileName = serverHome + File.separator + "conf" + File.separator + xmlFileName;
		parseXml();
	}
	
	/**
	 * Same resolution as the other constructor, but the file sits under the given subdirectory of
	 * the server home instead of conf.
	 */
	public XMLHandler(String path, String xmlFileName) {
		if (System.getProperty("server.home") != null) {
			serverHome = System.getProperty("server.home");
		}
		fileName = serverHome + File.separator + path + File.separator + xmlFileName;
		parseXml();
	}

	public boolean isFileExist() {
		if (fileName != null) {
			File file = new File(fileName);
			return file.exists();
		}
		return false;
	}

	/**
	 * A missing file is raised and caught like any parse error, so callers only see an INFO log
	 * and the fields keep their previous values. External DTD loading and external general and
	 * parameter entities are switched off, so parsing reads only the local file.
	 */
	public void parseXml() {
		try {
		if (!isFileExist()) {
			throw new FileNotFoundException(fileName);
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		File portFile = new File(fileName);
		DocumentBuilder builder = factory.newDocumentBuilder();
		document = builder.parse(portFile);
		rootElement = document.getDocumentElement();
		} catch (Exception e) {
			logger.log(Level.INFO, "Error reading/parsing file ", e);
	 	}
	}

	/**
	 * A null from the lookup makes org.json drop the key, so HTTP_PORT is absent when no WebServer
	 * connector exists.
	 */
	public JSONObject getConnectionDetails() {
		JSONObject connectionSettings = new JSONObject();
		try {
			String http = getConnectionSettings("name", "WebServer","port");
			connectionSettings.put("HTTP_PORT",http);
			String https = getConnectionSettings("name", "ssl", "port");
			// Null means no connector named ssl in any case; a matched connector without a port
			// attribute gives an empty string and counts as enabled.
			if (https == null) {
				connectionSettings.put("IS_SSL_ENABLED",false);
			} else {
				connectionSettings.put("IS_SSL_ENABLED", true);
				connectionSettings.put("HTTPS_PORT", https);
			}
		}catch(Exception e) {
			logger.log(Level.INFO, "Exception while fetching connection details", e);
		}
		
		return connectionSettings;
	}
	/**
	 * SSL_ENABLED depends on whether a connector named SSL exists at all. That connector without
	 * the attribute yields an empty string, so the flag is true while the list is empty.
	 */
	public JSONObject getAdvancedConnectionSettings() {
		JSONObject connectionSettings = new JSONObject();
		try {

			String sslEnabledProtocols = (getConnectionSettings("name","SSL","sslEnabledProtocols"));
			if (sslEnabledProtocols == null) {
				sslEnabledProtocols = "";
				connectionSettings.put("SSL_ENABLED", Boolean.parseBoolean("false"));
			} else {
				connectionSettings.put("SSL_ENABLED", Boolean.parseBoolean("true"));
			}
			connectionSettings.put("SSL_ENABLED_PROTOCOLS_LIST", sslEnabledProtocols);
			String ciphers = (getConnectionSettings("name","SSL","ciphers"));
			// With no SSL connector the lookup is null, and the result reports ciphers disabled
			// with an empty list.
			if (ciphers == "" || ciphers == null) {
				ciphers = "";
				connectionSettings.put("IS_CIPHERS_ENABLED", Boolean.parseBoolean("false"));
			} else {
				connectionSettings.put("IS_CIPHERS_ENABLED", Boolean.parseBoolean("true"));
			}
			connectionSettings.put("CIPHERS_LIST", ciphers);
		}catch(Exception e) {
			logger.log(Level.INFO, "Exception while updating advanced connection settings ", e);
		}
		return connectionSettings;
	}

	/**
	 * Expects SSL_ENABLED_PROTOCOLS_LIST as a string, CIPHERS_LIST as an array of objects carrying
	 * CIPHER_NAME, and IS_CIPHERS_ENABLED as a Boolean. Only changed attributes are written. The
	 * file is rewritten even after an exception, and the result is true only when every step ran.
	 */
	public boolean updateAdvancedConnectionSettings(JSONObject request) {
	    boolean result = false;
	    JSONObject existingSettings = new JSONObject();
		try {
			existingSettings = getAdvancedConnectionSettings();
			String sslEnabledProtocols = (request.getString("SSL_ENABLED_PROTOCOLS_LIST"));
			String old_sslEnabledProtocols = ((String) existingSettings.get("SSL_ENABLED_PROTOCOLS_LIST"));
			JSONArray cipherList = (JSONArray) request.get("CIPHERS_LIST");
			String ciphers = "";
			// Each element is re-parsed from its string form;
			// [{"CIPHER_NAME":"A"},{"CIPHER_NAME":"B"}] joins to "A,B".
			for (int k=0; k < cipherList.length(); k++) {
				JSONObject jobj = new JSONObject(cipherList.get(k).toString());
				if (ciphers == "") {
					ciphers = jobj.getString("CIPHER_NAME");
				} else {
					ciphers = ciphers + "," + jobj.getString("CIPHER_NAME");
				}
			}
			String old_ciphers = ((String) existingSettings.get("CIPHERS_LIST"));
			Boolean is_ciphers_enabled = (Boolean)request.get("IS_CIPHERS_ENABLED");
			// The comparison ignores case, so a change of letter case alone is not written.
			if(!sslEnabledProtocols.equalsIgnoreCase(old_sslEnabledProtocols)) {
				updateConnectionSettings("name","SSL", "sslEnabledProtocols", sslEnabledProtocols);
			}
			// Disabling removes the ciphers attribute from every connector named SSL; a missing or
			// non-Boolean flag throws into the catch block before any later step.
			if(is_ciphers_enabled == false) {
				deleteAttribute("name","SSL","ciphers");
			} else if(!ciphers.equalsIgnoreCase(old_ciphers)) {
				updateConnectionSettings("name","SSL", "ciphers", ciphers);
			}
			result = true;
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception while updating advanced connection settings ", e);
		}
        writeToFile();
        return result;
	}

	/**
	 * Returns HTTP, HTTPS, SSL as "TRUE" or "FALSE", and disableHTTP, in the shape
	 * updateConnectionSettings(HttpServletRequest) compares against.
	 */
	public JSONObject getConnectionSettings() {
		JSONObject connectionSettings = new JSONObject();
		try {
			String http = getConnectionSettings("name", "WebServer", "port");
			String https = getConnectionSettings("name", "ssl", "port");
			Integer portDifference = 363; // offset used to derive the HTTP port from the HTTPS port
			// Without a WebServer connector the HTTP port is derived, so HTTPS 8443 gives 8443 -
			// 363 = 8080. If both lookups are null, Integer.valueOf throws, and the object returns
			// with no keys.
			if (http == null) {
				http = String.valueOf(Integer.valueOf(https) - portDifference);
				connectionSettings.put("disableHTTP", true);
			} else {
				connectionSettings.put("disableHTTP", false);
			}
			connectionSettings.put("HTTP", http);
			if (https == null) {
				connectionSettings.put("SSL", "FALSE");
				connectionSettings.put("HTTPS", "NOT_SET");
			} else {
				connectionSettings.put("SSL", "TRUE");
				connectionSettings.put("HTTPS", https);
			}
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception while fetching connection settings ", e);
		}
		return connectionSettings;
	}

	/**
	 * Falls back to the ssl connector only when no WebServer connector exists; an existing
	 * WebServer connector without an address yields an empty string.
	 */
	public String getBindAddress() {
		String address = getConnectionSettings("name","WebServer","address");
		if(address == null) {
			address = getConnectionSettings("name","ssl","address");
		}
		return address;
	}

	/**
	 * Sets the address on both connector kinds; a connector kind that is absent is skipped without
	 * error.
	 */
	public void updateBindAddress(String address) {
		updateConnectionSettings("name","WebServer","address",address);
		updateConnectionSettings("name","ssl","address",address);
		writeToFile();
	}

	/**
	 * Scans Connector descendants of every Service in document order and compares names
	 * case-insensitively. DOM getAttribute returns an empty string for a missing attribute, so the
	 * first matching connector wins. Null comes back only when nothing is parsed or nothing
	 * matches.
	 */
	public String getConnectionSettings(String matchAttribute, String matchValue, String retrieveAttribute) {
		String retrieveValue = null;
		if(rootElement == null) {
			return null;
		}
		NodeList nlist = rootElement.getElementsByTagName("Service");
		for(int j=0;j<nlist.getLength();j++) {
			Node nl = nlist.item(j);
			NodeList clist = ((Element)nl).getElementsByTagName("Connector");
			for(int k=0;k<clist.getLength();k++) {
				Node cl = clist.item(k);
				String nodeName = ((Element)cl).getAttribute(matchAttribute);
				if(nodeName != null && nodeName.equalsIgnoreCase(matchValue)) {
					retrieveValue = ((Element)cl).getAttribute(retrieveAttribute);
					if(retrieveValue != null) {
						return retrieveValue;
					}
				}
			}
		}
		return retrieveValue;
	}

	/**
	 * Returns the path of the first Context in the last Service, an empty string when there is no
	 * Service, and null when nothing is parsed. Each Service must contain a Context, or the cast
	 * of a null item throws.
	 */
	public String getContextPath() {
		String context="";
		if(rootElement == null) {
			return null;
		}
		NodeList nlist = rootElement.getElementsByTagName("Service");
		for(int j=0;j<nlist.getLength();j++) {
			Node nl = nlist.item(j);
			NodeList clist = ((Element)nl).getElementsByTagName("Context");
			Node cl = clist.item(0);
			context = ((Element)cl).getAttribute("path");
		}
		return context;
	}

	/**
	 * Same first-match lookup as the connector variant, applied to Context elements.
	 */
	public String getContextPath(String matchAttribute, String matchValue, String retrieveAttribute) {
		String retrieveValue = null;
		if(rootElement == null) {
			return null;
		}
		NodeList nlist = rootElement.getElementsByTagName("Service");
		for(int j=0;j<nlist.getLength();j++) {
			Node nl = nlist.item(j);
			NodeList clist = ((Element)nl).getElementsByTagName("Context");
			for(int k=0;k<clist.getLength();k++) {
				Node cl = clist.item(k);
				String nodeName = ((Element)cl).getAttribute(matchAttribute);
				if(nodeName != null && nodeName.equalsIgnoreCase(matchValue)) {
					retrieveValue = ((Element)cl).getAttribute(retrieveAttribute);
					if(retrieveValue != null) {
						return retrieveValue;
					}
				}
			}
		}
		return retrieveValue;
	}

	/**
	 * Sets logger_level on every Logger whose loggername matches any given name, ignoring case. It
	 * returns true if at least one matched, writes the file in either case, and needs a parsed
	 * document.
	 */
	public boolean updateLoggerSettings(String[] loggerNames, String logLevel) {
		boolean result = false;
		NodeList ndlist = rootElement.getElementsByTagName("Logger");
		for(int k=0;k<ndlist.getLength();k++) {
			Node nd = ndlist.item(k);
			String loggerName = ((Element)nd).getAttribute("loggername");
			((Element)nd).getAttribute("logger_level");
			for(int i = 0; i<loggerNames.length; i++) {
				if(loggerName.equalsIgnoreCase(loggerNames[i])) {
					((Element)nd).setAttribute("logger_level", logLevel);
					result = true;
				}
			}
		}
		writeToFile();
		return result;
	}
	
	/**
	 * The SSL parameter must be present; "true" in any case selects CONFIDENTIAL, and anything
	 * else selects NONE.
	 */
	public void updateConfidential(HttpServletRequest request){
		String checkSSL  = request.getParameter("SSL");
		updateConfidential(Boolean.valueOf(checkSSL.equalsIgnoreCase("TRUE")));
	}

	/**
	 * Overwrites the first child node of each transport-guarantee element, so each one must hold a
	 * text child. A failure is caught, but the file is still written.
	 */
	public void updateConfidential(Boolean isSSLEnabled) {
		try {
			String confidential = "NONE";
			if(isSSLEnabled) {
				confidential = "CONFIDENTIAL";
			}
			NodeList ndList = rootElement.getElementsByTagName("transport-guarantee");
			for(int i=0;i<ndList.getLength();i++) {
				Node nd = ndList.item(i);
				nd.getChildNodes().item(0).setNodeValue(confidential);
			}
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception while updating confidential in conf\\web.xml ", e);
		}
		writeToFile();
	}

	/**
	 * FIPS mode forces HTTP off whatever the request says. When SSL stays on, only ports change
	 * and the keystore is kept. Any other case goes through the full rebuild, which generates a
	 * new self-signed certificate or removes the SSL connector. Exceptions are logged with their
	 * message only.
	 */
	public void updateConnectionSettings(HttpServletRequest request){
		try {
			String checkSSL = request.getParameter("SSL");
			String httpPort = request.getParameter("HTTP");
			String httpsPort = request.getParameter("HTTPS");
			Boolean disableHttp = Boolean.valueOf(request.getParameter("DISABLE_HTTP") == null ? "false" : request.getParameter("DISABLE_HTTP"));
			if(CommonUtil.isFIPSModeEnabled()) {
				disableHttp = true;
			}
			// Reads conf/server.xml fresh from disk, independent of whichever file this instance
			// loaded and of its unsaved edits.
			JSONObject existingSettings = new XMLHandler("server.xml").getConnectionSettings();
			String oldSSL = (String)existingSettings.get("SSL");
			Boolean isAdvancedSettingsEnabled = false; 
			if(request.getParameter("ADVANCED_SETTINGS") != null) {
				isAdvancedSettingsEnabled = true;
			}
				// SSL=TRUE with the file already TRUE only adjusts ports; SSL=TRUE from FALSE
				// builds a new SSL connector; SSL=FALSE removes it.
				if(checkSSL.equalsIgnoreCase("TRUE") && oldSSL.equalsIgnoreCase("TRUE")) {
					updateConnectionSettings(httpPort, httpsPort, disableHttp);
				} else {
					updateConnectionSettings(Boolean.valueOf(checkSSL.equalsIgnoreCase("TRUE")), httpPort, httpsPort, false, isAdvancedSettingsEnabled, disableHttp);
				}
		} catch(Exception e) {
			logger.log(Level.INFO, "Error in updateConnectionSettings" + e.getMessage());
		}
	}

	/**
	 * Keeps HTTP enabled.
	 */
	public void updateConnectionSettings(String httpPort, String httpsPort) { 
		updateConnectionSettings(httpPort, httpsPort, false);
	}

	/**
	 * Disabling removes the WebServer connector if present and sets only the SSL port. Enabling
	 * recreates the WebServer connector when absent, then points its port and redirectPort and the
	 * SSL port at the given values.
	 */
	public void updateConnectionSettings(String httpPort, String httpsPort, Boolean disableHTTP) {
		String httpPortFromFile = getConnectionSettings("name", "WebServer", "port");
		Boolean isHTTPDisabled = httpPortFromFile == null;
		if(disableHTTP) {
			if(!isHTTPDisabled) {
				deleteRow("Connector", "name", "WebServer");
			}
			updateConnectionSettings("name", "SSL", "port", httpsPort);	
		} else {
			if(isHTTPDisabled) {
				// Passing false keeps the existing SSL connector; the three-argument createRow
				// would delete it first.
				createRow("Service", "Connector", createHTTPConnector(httpPort,httpsPort), false);
			}
			updateConnectionSettings("name", "WebServer", "redirectPort", httpsPort);
			updateConnectionSettings("name", "WebServer", "port", httpPort);
			updateConnectionSettings("name", "SSL", "port", httpsPort);
		}
		writeToFile();
	}

	/**
	 * Attributes come from the product data provider and then pass through the product hook. If
	 * the provider call fails, the empty object is returned, and createRow turns it into a
	 * Connector with no attributes.
	 */
	public JSONObject createHTTPConnector(String httpPort, String httpsPort){
		JSONObject conRow = new JSONObject();
		try {
			ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
			conRow = dataProvider.getWebServerConnector(httpPort, httpsPort);
			updateProductSpecificConnectionSettings(conRow);
		}catch(Exception e){
			logger.log(Level.INFO, "error in creating Connector " +e.getMessage());
		}
		return conRow;
	}

	/**
	 * Defaults to no CA-signed self-signed certificate, advanced settings off and HTTP left
	 * enabled.
	 */
	public void updateConnectionSettings(Boolean isSSLEnabled, String httpPort, String httpsPort) {
		updateConnectionSettings(isSSLEnabled, httpPort, httpsPort, false);
	}

	/**
	 * Defaults to advanced settings off and HTTP left enabled.
	 */
	public void updateConnectionSettings(Boolean isSSLEnabled, String httpPort, String httpsPort, Boolean createSelfSignedCertWithCA) {
		updateConnectionSettings(isSSLEnabled, httpPort, httpsPort, createSelfSignedCertWithCA, false, false);
	}

	/**
	 * Defaults to HTTP left enabled.
	 */
	public void updateConnectionSettings(Boolean isSSLEnabled, String httpPort, String httpsPort, Boolean createSelfSignedCertWithCA, Boolean isAdvancedSettingsEnabled) {
		updateConnectionSettings(isSSLEnabled, httpPort, httpsPort, createSelfSignedCertWithCA, isAdvancedSettingsEnabled, false);
	}

	/**
	 * With SSL on, this adjusts the HTTP connector per disableHTTP and generates a fresh
	 * self-signed certificate with a random keystore password. It then builds a full SSL
	 * connector, which createRow appends after deleting the old SSL row. With SSL off, it makes
	 * sure an HTTP connector exists and removes the SSL row. Both branches then set the WebServer
	 * port and redirectPort.
	 */
	public void updateConnectionSettings(Boolean isSSLEnabled, String httpPort, String httpsPort, Boolean createSelfSignedCertWithCA, Boolean isAdvancedSettingsEnabled, Boolean disableHTTP) {
		try {
			String httpPortFromFile = getConnectionSettings("name", "WebServer", "port");
			Boolean isHTTPDisabled = httpPortFromFile == null;
			JSONObject productSettings = new JSONObject();
			// A failure resolving the local host aborts before any tree change, yet the file is
			// still rewritten with its current content.
			String hostName = InetAddress.getLocalHost().getHostName();
			productSettings.put("PRODUCT_ID",CommonUtil.getProductId(CommonUtil.getProductName()));
			productSettings.put("HOST",hostName);
			if(isSSLEnabled) {
				if(disableHTTP) {
					if(!isHTTPDisabled) {
						deleteRow("Connector", "name", "WebServer");
					}
				} else {
					if(isHTTPDisabled) {
						// This createRow overload also deletes the existing SSL connector; its
						// replacement is appended further down.
						createRow("Service", "Connector", createHTTPConnector(httpPort,httpsPort));
					}
				}
				JSONObject conRow = new JSONObject();
				conRow.put("port", httpsPort);
				conRow.put("name", "SSL");
				conRow.put("maxThreads", "150");
				conRow.put("minSpareThreads", "25");
				conRow.put("maxSpareThreads", "75");
				conRow.put("enableLookups", "false");
				conRow.put("disableUploadTimeout", "true");
				conRow.put("acceptCount", "100");
				conRow.put("debug", "0");
				conRow.put("scheme", "https");
				conRow.put("secure", "true");
				// The Java literal is a single backslash character.
				conRow.put("relaxedQueryChars", "\\");
				// With smart cards enabled, the connector asks for a client certificate without
				// requiring one.
				if(SmartCardHandler.isSmartCardEnabled()) {
				conRow.put("clientAuth", "want");	
				} else {
					conRow.put("clientAuth", "false");
				}
				conRow.put("sslProtocol", "TLS");
				try {
					String status = null;
					SSLGenerationTool sslGenTool = new SSLGenerationTool();
					// The same password is given to the certificate generator and stored on the
					// connector, so the keystore and the configuration agree.
					String keystorePassword = generateKeystorePassword();
					sslGenTool.generateSelfSignedCertificate(hostName, keystorePassword, createSelfSignedCertWithCA);
					conRow.put("keystorePass", keystorePassword);
					conRow.put("keystoreFile", "." + File.separator + "conf" + File.separator +  SSLConstants.DEFAULT_STORE_FILE);
					conRow.put("keystoreType", SSLConstants.DEFAULT_KEYSTORE_TYPE);
				}catch (Exception e) {
					logger.log(Level.INFO, "Unable to generate selfsigned certificate : ", e);
					conRow.put("keystoreFile", "./conf/server.keystore"); 
					conRow.put("keystorePass", "adventnet");
				}
				conRow.put("SSLEnabled", "true");
				conRow.put("connectionTimeout", "20000");
				// Protocols and ciphers are written only on a Java version string starting with
				// "1.8" and when advanced settings are off. In FIPS mode the connector gets
				// TLSv1.2 alone and the shorter cipher list.
				if (System.getProperty("java.version").startsWith("1.8") && !isAdvancedSettingsEnabled) {
					conRow.put("sslEnabledProtocols", SSLConstants.isFIPSModeEnabled ? "TLSv1.2" : "TLSv1,TLSv1.1,TLSv1.2");
					conRow.put("ciphers", SSLConstants.isFIPSModeEnabled ? "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384" : "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
				}
				// The product hook may override any attribute set above before the row is
				// inserted.
				updateProductSpecificConnectionSettings(conRow);
				createRow("Service", "Connector", conRow);
				productSettings.put("PORT",httpsPort);
				productSettings.put("PROTOCOL","HTTPS");
			}
			else {
				if(isHTTPDisabled) {
					createRow("Service", "Connector", createHTTPConnector(httpPort,httpsPort));
				}
				deleteRow("Connector", "name", "SSL");				
			}
			// These run in both branches; if the WebServer connector was just deleted, nothing
			// matches and nothing changes.
			updateConnectionSettings("name", "WebServer", "port", httpPort);
			updateConnectionSettings("name", "WebServer", "redirectPort", httpsPort);
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception while updating Connection properties", e);
		}
		writeToFile();

	}

	/**
	 * Sets the attribute on every Connector whose match attribute equals the value, ignoring case.
	 * It returns true only if some value actually changed, so setting port 8443 over 8443 gives
	 * false. It does not save and needs a parsed document.
	 */
	public boolean updateConnectionSettings(String matchAttribute, String matchValue, String updateAttribute, String updateValue) {
		boolean result = false;
		NodeList nlist = rootElement.getElementsByTagName("Service");
		for(int j=0;j<nlist.getLength();j++) {
			Node nl = nlist.item(j);
			NodeList clist = ((Element)nl).getElementsByTagName("Connector");
			for(int k=0;k<clist.getLength();k++) {
				Node cl = clist.item(k);
				String nodeName = ((Element)cl).getAttribute(matchAttribute);
				if(nodeName.equalsIgnoreCase(matchValue)) {
					String portValue = ((Element)cl).getAttribute(updateAttribute);
					if(!portValue.equals(updateValue)) {
						((Element)cl).setAttribute(updateAttribute, updateValue);
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Serialises the whole root element back to the same path with indentation. A failed parse
	 * leaves rootElement null, and then the file is left as it is. The writer is not
	 * closed if transform throws.
	 */
	public void writeToFile(){
		if(rootElement == null) {
			logger.log(Level.INFO, "No parsed content to write to file " + fileName);
			return;
		}
		try {
			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			// The source is the root element rather than the document, so nodes outside the root,
			// such as a DOCTYPE or top-level comments, are not written back.
			DOMSource domSource = new DOMSource(rootElement);
			FileWriter writer = new FileWriter(new File(fileName));
			StreamResult streamResult = new StreamResult(writer);
			trans.transform(domSource, streamResult);
			if(writer != null){
				writer.flush();
				writer.close();
			}
		}catch(Exception ex){
			logger.log(Level.INFO, "Exception while writing file ", ex);				
		}
	}

	/**
	 * Deletes the current SSL connector before appending.
	 */
	public boolean createRow(String subRootTag,String createTag, JSONObject conRow) {
		return createRow(subRootTag, createTag, conRow, true);
	}
	
	/**
	 * Appends one new element to each direct child of the root whose name matches subRootTag,
	 * ignoring case. Every conRow value must be a String, or the cast throws and the exception is
	 * logged. It returns true if anything was appended and does not save.
	 */
	public boolean createRow(String subRootTag,String createTag, JSONObject conRow, Boolean deleteSSL) {
		boolean check =false;
		try {
			if(deleteSSL) {
				deleteRow("Connector", "name", "SSL");
			}
			NodeList childNodelist = rootElement.getChildNodes();
			int childNodelistLength = childNodelist.getLength();
			for(int i=0; i<childNodelistLength; i++){
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				if(childNodeName.equalsIgnoreCase(subRootTag)){
					// Merges adjacent text nodes under the target before the new element is added.
					childNode.normalize();
					Element Connection = document.createElement(createTag);
					Iterator itr = conRow.keys();
					while(itr.hasNext()){
						String name = (String) itr.next();
						String value = (String) conRow.get(name);
						Connection.setAttribute(name, value);
					}
					childNode.appendChild(Connection);
					check =true;
				} 
			}
		}catch(Exception e) {
			logger.log(Level.INFO, "Exception while creating tag row ", e);
		}
		return check;
	}

	/**
	 * Searches only Service children of the root, whatever subRootTag is. It removes at most one
	 * element, the first whose matchTag attribute equals matchValue, ignoring case, and returns at
	 * once. removeChild needs that element to be a direct child of the Service; a deeper one
	 * throws and is logged. Each non-matching element logs a line.
	 */
	public boolean deleteRow(String subRootTag, String matchTag, String matchValue){
		boolean check =false;
		try {
			NodeList childNodelist = rootElement.getChildNodes();
			int childNodelistlength = childNodelist.getLength();
			for(int i=0; i <childNodelistlength; i++){
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				if(childNodeName.equalsIgnoreCase("Service")){
					NodeList subChildNodelist = ((Element)childNode).getElementsByTagName(subRootTag);
					int subChildNodelistlength = subChildNodelist.getLength();
					for(int j=0; j<subChildNodelistlength; j++){
						Node subChildNode = subChildNodelist.item(j);
						String subChildNodeValue = ((Element)subChildNode).getAttribute(matchTag);
						if(subChildNodeValue.equalsIgnoreCase(matchValue)){
							childNode.removeChild(subChildNode);
							check =true;
							return check;
						}
						else {
							logger.log(Level.INFO, "No SSL row found in XML");
						}
					}
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO, "Exception while deleting xml tag ", e);
		}
		return check;
	}

	/**
	 * Removes the attribute from every matching connector and returns true on any match, even
	 * where the attribute was already absent. It does not save.
	 */
	public boolean deleteAttribute(String matchAttribute, String matchValue, String removeAttribute) {
		boolean result = false;
		NodeList nlist = rootElement.getElementsByTagName("Service");
		for(int j=0;j<nlist.getLength();j++) {
			Node nl = nlist.item(j);
			NodeList clist = ((Element)nl).getElementsByTagName("Connector");
			for(int k=0;k<clist.getLength();k++) {
				Node cl = clist.item(k);
				String nodeName = ((Element)cl).getAttribute(matchAttribute);
				if(nodeName.equalsIgnoreCase(matchValue)) {
					((Element)cl).removeAttribute(removeAttribute);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Reads the SESSION_EXPIRY_TIME request parameter.
	 */
	public boolean updateSessionSettings(HttpServletRequest request) {
		return updateSessionSettings(request.getParameter("SESSION_EXPIRY_TIME"));
	}

	/**
	 * Replaces the text of the first session-timeout element. A missing element or text node is
	 * caught and gives false, but the file is still written.
	 */
	public boolean updateSessionSettings(String sessionExpiryTime) {
		boolean check =false;
		try {
			rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).setNodeValue(sessionExpiryTime);
			check=true;
		}catch(Exception e){
			logger.log(Level.INFO, "Exception while updating session settings ", e);
		}
		writeToFile();
		return check;
	}

	/**
	 * Rebuilds the SSL connector around a keystore file under ./conf with the given name and
	 * password, only when an SSL connector already exists. Here clientAuth is always false and the
	 * product hook is not applied. It returns true once the file is written, even if building the
	 * row failed.
	 */
	public boolean updatePFXCertificateSettings(String certName, String certPassword) {
		String https = getConnectionSettings("name", "ssl", "port");
		if(https != null) {
		try {
			JSONObject conRow = new JSONObject();
			conRow.put("port", https);
			conRow.put("name", "SSL");
			conRow.put("maxThreads", "150");
			conRow.put("minSpareThreads", "25");
			conRow.put("maxSpareThreads", "75");
			conRow.put("enableLookups", "false");
			conRow.put("disableUploadTimeout", "true");
			conRow.put("acceptCount", "100");
			conRow.put("debug", "0");
			conRow.put("scheme", "https");
			conRow.put("secure", "true");
			conRow.put("relaxedQueryChars", "\\");
			conRow.put("clientAuth", "false");
			conRow.put("sslProtocol", "TLS");
			conRow.put("keystoreFile", "./conf/" + certName);
			conRow.put("keystorePass", certPassword);
			conRow.put("keystoreType", SSLConstants.DEFAULT_KEYSTORE_TYPE);
			conRow.put("SSLEnabled", "true");
			conRow.put("connectionTimeout", "20000");
			if (System.getProperty("java.version").startsWith("1.8")) {
				conRow.put("sslEnabledProtocols", SSLConstants.isFIPSModeEnabled ? "TLSv1.2" : "TLSv1,TLSv1.1,TLSv1.2");
				conRow.put("ciphers", getProductCiphers());
			}
			// The three-argument createRow deletes an SSL row again; that second pass finds none.
			deleteRow("Connector", "name", "SSL");
			createRow("Service", "Connector", conRow);
		}catch(Exception e) {
			logger.log(Level.INFO, "Exception while updating pfx settings ", e);		
		}
		writeToFile();
		return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the text of the first session-timeout element, or null when it is missing or nothing
	 * is parsed.
	 */
	public  String getSessionSettings(){
		String timeOutValue = null;
		try {
			if(timeOutValue==null) {
				timeOutValue = rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).getNodeValue();
			}
		}catch(Exception e){
			logger.log(Level.INFO, "Exception while fetching session settings ", e);
		}
		return timeOutValue;
	}

	/**
	 * Unlike the full rebuild, this always sets protocols and ciphers regardless of Java version,
	 * sets no connectionTimeout, and omits keystoreType when null. createRow removes any existing
	 * SSL connector before appending.
	 */
	public void createSSLConnector(String httpsPort, String keystoreFile, String keystorePass, String keystoreType ){
		try {
			JSONObject conRow =new JSONObject();
			conRow.put("port",httpsPort);
			conRow.put("keystoreFile",keystoreFile);
			conRow.put("keystorePass",keystorePass);
			if(keystoreType != null){
				conRow.put("keystoreType",keystoreType);
			}
			conRow.put("name","SSL");
			conRow.put("maxThreads","150");
			conRow.put("minSpareThreads","25");
			conRow.put("maxSpareThreads","75");
			conRow.put("enableLookups","false");
			conRow.put("disableUploadTimeout","true");
			conRow.put("acceptCount","100");
			conRow.put("debug","0");
			conRow.put("scheme","https");	
			conRow.put("secure","true");
			conRow.put("relaxedQueryChars","\\");	
			conRow.put("clientAuth", SmartCardHandler.isSmartCardEnabled()? "want":"false");
			conRow.put("SSLEnabled","true");
			conRow.put("sslProtocol","TLS");
			conRow.put("sslEnabledProtocols", SSLConstants.isFIPSModeEnabled ? "TLSv1.2" : "TLSv1,TLSv1.1,TLSv1.2");
			conRow.put("ciphers", getProductCiphers());
			updateProductSpecificConnectionSettings(conRow);
			createRow("Service", "Connector", conRow);

		}catch(Exception e){
			logger.log(Level.INFO, "Exception while creating ssl connector ", e);
		}
		writeToFile();
	}

	/**
	 * Joins the configured protocol names, so ["TLSv1.2","TLSv1.3"] gives "TLSv1.2,TLSv1.3"; an
	 * empty list falls back to the FIPS or non-FIPS default.
	 */
	public static String getProductProtocols() {
		List<String> cipherList = ConnectionHandler.getProductProtocolNames();
		if (!cipherList.isEmpty()) {
			return String.join(",", cipherList);
		}
		return CommonUtil.isFIPSModeEnabled() ? "TLSv1.2" : "TLSv1,TLSv1.1,TLSv1.2";
	}
	
	/**
	 * Reads cipher names from ADSCipherSuites, limited to FIPS-compliant rows in FIPS mode. They
	 * are joined with commas, and the built-in list is used when nothing was read.
	 */
	public static String getProductCiphers() {
		Persistence persistence = DBHandler.getPersistenceObject();
		StringBuilder ciphers = new StringBuilder();
		try {
			Criteria criteria = null;
			if (CommonUtil.isFIPSModeEnabled()) {
				// comparator 0: equality
				criteria = new Criteria(Column.getColumn("ADSCipherSuites", "IS_FIPS_COMPLIANT"), true,
						0);
			}
			DataObject dataObject = persistence.get("ADSCipherSuites", criteria);
			Iterator it = dataObject.getRows("ADSCipherSuites");
			while (it.hasNext()) {
				ciphers.append(((Row) it.next()).get("CIPHER_NAME"));
				ciphers.append(",");
			}
		} catch (DataAccessException e) {
			logger.log(Level.INFO, "Exception while getting cipher suites, returning default ciphers", e);
		}
		
		// Rows A and B build "A,B,", and removing the trailing comma gives "A,B". An empty
		// builder, after no rows or an early data access failure, takes the default list.
		if (ciphers.length() > 1) {
			ciphers.deleteCharAt(ciphers.length() - 1);
		} else {
			
			if (CommonUtil.isFIPSModeEnabled()) {
				ciphers.append(
						"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
			} else {
				ciphers.append(
						"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
			}

		}
		return ciphers.toString();
	}

	/**
	 * 130 random bits printed in base 32 (digits 0-9 and a-v) give at most 26 characters, fewer
	 * when the leading bits are zero.
	 */
	private String generateKeystorePassword() {
		return new BigInteger(130, new SecureRandom()).toString(32);
	}

	/**
	 * Returns the live root element; edits made through it are saved by the next writeToFile.
	 */
	public Element getRootElement() {
		return rootElement;
	}

	/**
	 * Lets the product data provider adjust conRow in place; failures are logged, and conRow keeps
	 * whatever changes were already made.
	 */
	public void updateProductSpecificConnectionSettings(JSONObject conRow){
		try{
			ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
			dataProvider.updateConnectionRow(conRow);
		}catch(Exception e){
			logger.info("Exception while setting product specific connection settings - "+e);
		}
	}
	
	/**
	 * For every parentElement element, maps each element child's matchAttribute value to its
	 * matchValue attribute, so a child with name="X" and value="Y", read with "name" and "value",
	 * gives {X=Y}. Later duplicates overwrite earlier ones, missing attributes read as empty
	 * strings, and an unparsed file gives an empty map.
	 */
	public HashMap<String, String> getSafeResponseHeaders(String parentElement, String matchAttribute, String matchValue) {
		HashMap<String, String> hMap = new HashMap<>();
		if(rootElement == null) {
			return hMap;
		}
		try {
			NodeList secureHeaders = rootElement.getElementsByTagName(parentElement);
			for (int i = 0; i < secureHeaders.getLength(); i++) {
			Node node = secureHeaders.item(i);
			NodeList headers = node.getChildNodes();
				for (int j = 0; j < headers.getLength(); j++) {
					Node item = headers.item(j);
					if (item.getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element) item;
						String name = element.getAttribute(matchAttribute);
						String value = element.getAttribute(matchValue);
						hMap.put(name, value);
					}
				}
			}
		}catch(Exception e) {
			logger.info("Exception while fetching responseHeaders - "+e);
		}
		return hMap;
	}
	
	/**
	 * Sets the value attribute on every element child whose name attribute equals headerName,
	 * ignoring case, across all parentElement elements. It returns true on any match and does not
	 * save; with nothing parsed, the failure is caught and gives false.
	 */
	public boolean setSafeResponseHeaders(String parentElement, String matchHeaderName, String headerName, String matchHeaderValue, String headerValue) {
		boolean result = false;
		try {
			NodeList secureHeaders = rootElement.getElementsByTagName(parentElement);
			for (int i = 0; i < secureHeaders.getLength(); i++) {
				Node node = secureHeaders.item(i);
				NodeList headers = node.getChildNodes();
				for (int j = 0; j < headers.getLength(); j++) {
					Node item = headers.item(j);
					if (item.getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element) item;
						String name = element.getAttribute(matchHeaderName);
						if(name.equalsIgnoreCase(headerName))
						{
							element.setAttribute(matchHeaderValue, headerValue);
							result = true;
						}
					}
				}
			}
		}catch(Exception e) {
			logger.info("Exception while updating responseHeaders - "+e);
		}
		return result;
	}

	/**
	 * Collects the text of classpath descendants of every Process named exactly "Migration", in
	 * document order. This name match is case-sensitive, unlike the connector lookups, and the
	 * method needs a parsed document.
	 */
	public List<String> getChangeDBClasspath() 
	{
		List<String> classpath = new ArrayList<String>();
		NodeList nlist = rootElement.getElementsByTagName("Process");
		for(int j=0;j<nlist.getLength();j++) 
		{
			Node nl = nlist.item(j);
			if(((Element)nl).getAttribute("name").equals("Migration")) 
			{
				NodeList clist = ((Element)nl).getElementsByTagName("classpath");
				for(int k=0;k<clist.getLength();k++) 
				{
					Node cl = clist.item(k);
					classpath.add(cl.getTextContent());
				}
			}	
		}
		return classpath;
	}
}
