/*
 * Loads an XML configuration file from the conf directory under the server home into a DOM tree,
 * reads and edits its Service/Connector, Context, Logger, transport-guarantee and session-timeout
 * elements, and saves changes by rewriting the whole file. The constructor parses at once, so
 * every method works on the shared document and rootElement fields. If parsing fails, rootElement
 * stays null: the three-argument lookups and both getContextPath methods return null, while the
 * editing methods throw or log. Most editing methods change the tree and then call writeToFile,
 * but the four-argument updateConnectionSettings, createRow, deleteRow and deleteAttribute leave
 * saving to their caller. The SSL connector is the Connector whose name attribute equals "SSL",
 * ignoring case.
 */
package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;
import com.calvodex.ads.fw.ssl.SSLGenerationTool;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.Iterator;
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
import com.calvodex.ads.fw.common.util.StringUtil;

public class XMLHandler {

	/**
	 * Parsed DOM; createRow creates new elements through it, so it must be the document that owns
	 * rootElement.
	 */
	protected Document document;

	/**
	 * Document element of the parsed file, or null when parsing failed; the lookup methods check
	 * for this before walking the tree.
	 */
	protected Element rootElement = null;

	/**
	 * Full path set by the constructor; parseXml reads it and writeToFile overwrites it, so edits
	 * go back to the file they came from.
	 */
	protected String fileName = null;

	/**
	 * Default base directory, replaced by the server.home system property when that is set.
	 */
	private String serverHome = "..";

	private Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * With server.home unset and xmlFileName "server.xml", fileName becomes "../conf/server.xml"
	 * on a system whose separator is "/". Because parsing happens here, each new instance reflects
	 * the file as it is on disk.
	 */
	public XMLHandler(String xmlFileName) {
		if (System.getProperty("server.home") != null) {
			serverHome = System.getProperty("server.home");
		}
		fileName = serverHome + File.separator + "conf" + File.separator + xmlFileName;

		parseXml();
	}

	/**
	 * Reads fileName into document and rootElement with validation off and external DTD loading
	 * turned off. Any error is printed and logged, and both fields keep their previous values,
	 * which are null on the first call.
	 */
	public void parseXml() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			File portFile = new File(fileName);
			DocumentBuilder docBuild = factory.newDocumentBuilder();
			document = docBuild.parse(portFile);
			rootElement = document.getDocumentElement();
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Error reading/parsing file ");
		}
	}

	/**
	 * Reports HTTP_PORT, IS_SSL_ENABLED and HTTPS_PORT. Matching on "ssl" finds a connector named
	 * "SSL" because the lookup ignores case, and SSL counts as enabled whenever such a connector
	 * exists.
	 */
	public JSONObject getConnectionDetails() {
		JSONObject connectionSettings = new JSONObject();
		try {
			connectionSettings.put("HTTP_PORT", getConnectionSettings("name", "WebServer", "port"));
			String https = getConnectionSettings("name", "ssl", "port");
			if (https == null) {
				connectionSettings.put("IS_SSL_ENABLED", false);
			} else {
				connectionSettings.put("IS_SSL_ENABLED", true);
				connectionSettings.put("HTTPS_PORT", https);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return connectionSettings;

	}

	/**
	 * An absent DOM attribute reads as an empty string, so SSL_ENABLED is true whenever an SSL
	 * connector exists, even if it lists no protocols. The cipher check also tests for empty, so
	 * IS_CIPHERS_ENABLED is false both when there is no connector and when the ciphers attribute
	 * is missing or blank.
	 */
	public JSONObject getAdvancedConnectionSettings() {
		JSONObject connectionSettings = new JSONObject();
		try {
			String sslEnabledProtocols = getConnectionSettings("name", "SSL", "sslEnabledProtocols");
			if (sslEnabledProtocols == null) {
				sslEnabledProtocols = "";
				connectionSettings.put("SSL_ENABLED", Boolean.parseBoolean("false"));
			} else {
				connectionSettings.put("SSL_ENABLED", Boolean.parseBoolean("true"));
			}
			connectionSettings.put("SSL_ENABLED_PROTOCOLS_LIST", sslEnabledProtocols);

			String ciphers = getConnectionSettings("name", "SSL", "ciphers");
			if(ciphers == null || ciphers.isEmpty()) {
				ciphers = "";
				connectionSettings.put("IS_CIPHERS_ENABLED", Boolean.parseBoolean("false"));
			} else {
				connectionSettings.put("IS_CIPHERS_ENABLED", Boolean.parseBoolean("true"));
			}
			connectionSettings.put("CIPHERS_LIST", ciphers);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return connectionSettings;
	}

	/**
	 * The request needs a SSL_ENABLED_PROTOCOLS_LIST string, a CIPHERS_LIST array of objects with
	 * CIPHER_NAME, and an IS_CIPHERS_ENABLED boolean. A missing key or wrong type throws, is
	 * caught, and leaves result false. writeToFile still runs, so any change made before the
	 * failure is saved.
	 */
	public boolean updateAdvancedConnectionSettings(JSONObject request) {
		boolean result = false;
		JSONObject existingSettings = new JSONObject();
		try {
			existingSettings = getAdvancedConnectionSettings();
			String sslEnabledProtocols = request.getString("SSL_ENABLED_PROTOCOLS_LIST");
			String old_sslEnabledProtocols = (String) existingSettings.get("SSL_ENABLED_PROTOCOLS_LIST");

			JSONArray cipherList = (JSONArray) request.get("CIPHERS_LIST");

			String ciphers = "";
			// Joins the cipher names with commas: [{CIPHER_NAME:A},{CIPHER_NAME:B}] gives "A,B",
			// and an empty array gives "".
			for (int k = 0; k < cipherList.length(); k++) {
				JSONObject jobj = new JSONObject(cipherList.get(k).toString());
				if (ciphers == "") {
					ciphers = jobj.getString("CIPHER_NAME");
				} else {
					ciphers = ciphers + "," + jobj.getString("CIPHER_NAME");
				}
			}
			String old_ciphers = (String) existingSettings.get("CIPHERS_LIST");

			boolean is_ciphers_enabled = (boolean) request.get("IS_CIPHERS_ENABLED");

			// The comparison ignores case, so a change only in letter case is not written.
			if (!sslEnabledProtocols.equalsIgnoreCase(old_sslEnabledProtocols)) {
				updateConnectionSettings("name", "SSL", "sslEnabledProtocols", sslEnabledProtocols);
			}

			// Turning ciphers off removes the ciphers attribute from every SSL connector and
			// ignores the submitted list.
			if(!is_ciphers_enabled) {
				deleteAttribute("name", "SSL", "ciphers");
			} else {
				if(!ciphers.equalsIgnoreCase(old_ciphers)) {
					updateConnectionSettings("name", "SSL", "ciphers", ciphers);
				}
			}
			result = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		writeToFile();
		return result;
	}

	/**
	 * Uses the same lookups as getConnectionDetails but returns string flags "TRUE"/"FALSE" and
	 * "NOT_SET" for a missing HTTPS port. updateConnectionSettings(HttpServletRequest) reads its
	 * SSL key from this shape.
	 */
	public JSONObject getConnectionSettings() {
		JSONObject connectionSettings = new JSONObject();
		try {
			connectionSettings.put("HTTP", getConnectionSettings("name", "WebServer", "port"));
			String https = getConnectionSettings("name", "ssl", "port");
			if (https == null) {
				connectionSettings.put("SSL", "FALSE");
				connectionSettings.put("HTTPS", "NOT_SET");
			} else {
				connectionSettings.put("SSL", "TRUE");
				connectionSettings.put("HTTPS", https);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return connectionSettings;

	}

	/**
	 * Walks the Connector elements under each Service in document order and returns
	 * retrieveAttribute of the first connector whose matchAttribute equals matchValue, ignoring
	 * case. Since getAttribute gives "" for an absent attribute, the first match is returned even
	 * when that value is empty. Null means no connector matched or the file was not parsed.
	 */
	public String getConnectionSettings(String matchAttribute, String matchValue, String retrieveAttribute) {
		String retrieveValue = null;
		if (rootElement == null) {
			return null;
		}
		NodeList nlist = rootElement.getElementsByTagName("Service");
		for (int j = 0; j < nlist.getLength(); j++) {
			Node nl = nlist.item(j);
			NodeList clist = ((Element) nl).getElementsByTagName("Connector");
			for (int k = 0; k < clist.getLength(); k++) {
				Node cl = clist.item(k);
				String nodeName = ((Element) cl).getAttribute(matchAttribute);
				if (nodeName == null) {
					continue;
				}
				if (nodeName.equalsIgnoreCase(matchValue)) {
					retrieveValue = ((Element) cl).getAttribute(retrieveAttribute);
					if (retrieveValue != null) {
						return (retrieveValue);
					}
				}
			}
		}
		return (retrieveValue);
	}

	/**
	 * Takes the path attribute of the first Context in each Service. Each pass overwrites context,
	 * so with several Service elements the last one wins, and with none the result is "".
	 */
	public String getContextPath() {
		String context = "";
		if (rootElement == null) {
			return null;
		}
		NodeList nlist = rootElement.getElementsByTagName("Service");
		for (int j = 0; j < nlist.getLength(); j++) {
			Node nl = nlist.item(j);
			NodeList clist = ((Element) nl).getElementsByTagName("Context");
			Node cl = clist.item(0);
			context = ((Element) cl).getAttribute("path");
		}
		return (context);
	}

	/**
	 * Same first-match search as the three-argument connector lookup, but over Context elements.
	 */
	public String getContextPath(String matchAttribute, String matchValue, String retrieveAttribute) {
		String retrieveValue = null;
		if (rootElement == null) {
			return null;
		}
		NodeList nlist = rootElement.getElementsByTagName("Service");
		for (int j = 0; j < nlist.getLength(); j++) {
			Node nl = nlist.item(j);
			NodeList clist = ((Element) nl).getElementsByTagName("Context");
			for (int k = 0; k < clist.getLength(); k++) {
				Node cl = clist.item(k);
				String nodeName = ((Element) cl).getAttribute(matchAttribute);
				if (nodeName == null) {
					continue;
				}
				if (nodeName.equalsIgnoreCase(matchValue)) {
					retrieveValue = ((Element) cl).getAttribute(retrieveAttribute);
					if (retrieveValue != null) {
						return (retrieveValue);
					}
				}
			}
		}
		return (retrieveValue);
	}

	/**
	 * Sets logger_level on every Logger element whose loggername matches any entry of loggerNames,
	 * ignoring case. Returns true if at least one matched. The file is rewritten even when none
	 * match.
	 */
	public boolean updateLoggerSettings(String[] loggerNames, String logLevel) {
		boolean result = false;
		NodeList ndlist = rootElement.getElementsByTagName("Logger");
		for (int k = 0; k < ndlist.getLength(); k++) {
			Node nd = ndlist.item(k);
			String loggerName = ((Element) nd).getAttribute("loggername");
			String currentLogLevel = ((Element) nd).getAttribute("logger_level");
			for (int i = 0; i < loggerNames.length; i++) {
				if (loggerName.equalsIgnoreCase(loggerNames[i])) {
					((Element) nd).setAttribute("logger_level", logLevel);
					result = true;
				}
			}
		}
		writeToFile();
		return (result);

	}

	/**
	 * The SSL parameter must be present; "true" in any letter case selects CONFIDENTIAL, and any
	 * other value selects NONE.
	 */
	public void updateConfidential(HttpServletRequest request) {
		String checkSSL = request.getParameter("SSL");
		updateConfidential(checkSSL.equalsIgnoreCase("TRUE") ? true : false);
	}

	/**
	 * Replaces the text of every transport-guarantee element, taking each element's first child as
	 * its text node. A null argument fails on unboxing and is caught; the file is written
	 * afterwards either way.
	 */
	public void updateConfidential(Boolean isSSLEnabled) {
		try {
			String confidential = "NONE";
			if (isSSLEnabled) {
				confidential = "CONFIDENTIAL";
			}
			NodeList ndList = rootElement.getElementsByTagName("transport-guarantee");
			for (int i = 0; i < ndList.getLength(); i++) {
				Node nd = ndList.item(i);
				nd.getChildNodes().item(0).setNodeValue(confidential);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while updating confidential in conf\\web.xml ");
			e.printStackTrace();
		}
		writeToFile();
	}

	/**
	 *
	 * @param request
	 *            , post parameters from user
	 */
	public void updateConnectionSettings(HttpServletRequest request) {
		// Compares the submitted SSL flag with the one in server.xml. If SSL stays on, only the
		// ports change. Otherwise the full rebuild runs, which either recreates the SSL connector
		// or removes it. The mere presence of ADVANCED_SETTINGS, whatever its value, stops the
		// default protocol and cipher lists from being written. Exceptions are only logged.
		try {
			String checkSSL = request.getParameter("SSL");
			String httpPort = request.getParameter("HTTP");
			String httpsPort = request.getParameter("HTTPS");
			// A fresh instance reads server.xml from disk, so it sees the last saved state rather
			// than this instance's unsaved edits.
			JSONObject existingSettings = new XMLHandler("server.xml").getConnectionSettings();
			String oldSSL = (String) existingSettings.get("SSL");
			Boolean isAdvancedSettingsEnabled = false;
			if (request.getParameter("ADVANCED_SETTINGS") != null) {
				isAdvancedSettingsEnabled = true;
			}
			if (checkSSL.equalsIgnoreCase("TRUE") && oldSSL.equalsIgnoreCase("TRUE")) {
				updateConnectionSettings(httpPort, httpsPort);
			} else {
				updateConnectionSettings(checkSSL.equalsIgnoreCase("TRUE") ? true : false, httpPort, httpsPort, false, isAdvancedSettingsEnabled);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in updateConnectionSettings" + e.getMessage());
		}
	}

	/**
	 * For ("8080", "8443") this sets the WebServer connector to port 8080 with redirectPort 8443,
	 * sets the SSL connector's port to 8443, and then saves.
	 */
	public void updateConnectionSettings(String httpPort, String httpsPort) {

		updateConnectionSettings("name", "WebServer", "port", httpPort);
		updateConnectionSettings("name", "WebServer", "redirectPort", httpsPort);
		updateConnectionSettings("name", "SSL", "port", httpsPort);
		writeToFile();
	}

	public void updateConnectionSettings(Boolean isSSLEnabled, String httpPort, String httpsPort) {
		// Delegates with createSelfSignedCertWithCA set to false.
		updateConnectionSettings(isSSLEnabled, httpPort, httpsPort, false);
	}

	public void updateConnectionSettings(Boolean isSSLEnabled, String httpPort, String httpsPort, Boolean createSelfSignedCertWithCA) {
		// Delegates with isAdvancedSettingsEnabled set to false.
		updateConnectionSettings(isSSLEnabled, httpPort, httpsPort, createSelfSignedCertWithCA, false);
	}

	/**
	 * Always sets the WebServer port and redirectPort. When SSL is enabled, it builds a full set
	 * of connector attributes, creates a keystore, and replaces the SSL connector through
	 * createRow. When SSL is disabled, it removes the SSL connector. The file is saved at the end
	 * even if a step threw.
	 */
	public void updateConnectionSettings(Boolean isSSLEnabled, String httpPort, String httpsPort, Boolean createSelfSignedCertWithCA, Boolean isAdvancedSettingsEnabled) {
		try {
			JSONObject productSettings = new JSONObject();
			String hostName = java.net.InetAddress.getLocalHost().getHostName();
			updateConnectionSettings("name", "WebServer", "port", httpPort);
			updateConnectionSettings("name", "WebServer", "redirectPort", httpsPort);
			productSettings.put("PRODUCT_ID", CommonUtil.getProductId(CommonUtil.getProductName()));
			productSettings.put("HOST", hostName);
			if (isSSLEnabled) {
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
				conRow.put("relaxedQueryChars", "\\");
				// The clientAuth value depends only on whether smart card authentication is
				// enabled at the time of the call.
				if (SmartCardHandler.isSmartCardEnabled()) {
					conRow.put("clientAuth", "want");
				} else {
					conRow.put("clientAuth", "false");
				}
				conRow.put("sslProtocol", "TLS");
				String status = null;
				try {
					// A new random password is generated on each call, and the same value is
					// passed to certificate generation and written as keystorePass, so the two
					// stay paired. If generation throws, the connector points at a fixed keystore
					// file and password instead.
					String keystorePassword = StringUtil.generateRandomString();
					new SSLGenerationTool().generateSelfSignedCertificate(hostName, keystorePassword, createSelfSignedCertWithCA);
					conRow.put("keystorePass", keystorePassword);
					conRow.put("keystoreFile", "." + File.separator + "conf" + File.separator + "server.p12");
					conRow.put("keystoreType", "PKCS12");
				} catch (Exception e) {
					logger.log(Level.INFO, "error" +e.getMessage() );
					logger.log(Level.INFO, "Unable to generate selfsigned certificate : " + e);
					e.printStackTrace();
					conRow.put("keystoreFile", "./conf/server.keystore");
					conRow.put("keystorePass", "adventnet");

				}
				conRow.put("SSLEnabled", "true");
				conRow.put("connectionTimeout", "20000");
				// Protocol and cipher attributes are added only when the java.version property
				// starts with "1.8" and advanced settings were not requested. Because createRow
				// replaces the whole connector, any earlier values of these attributes are gone
				// from the new one.
				if(System.getProperty("java.version").startsWith("1.8") && !isAdvancedSettingsEnabled) {
					conRow.put("sslEnabledProtocols", "TLSv1,TLSv1.1,TLSv1.2");
					conRow.put("ciphers", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA");
				}
				// createRow removes the existing SSL connector before appending this one.
				createRow("Service", "Connector", conRow);
				productSettings.put("PORT", httpsPort);
				productSettings.put("PROTOCOL", "HTTPS");
			} else {
				productSettings.put("PORT", httpPort);
				productSettings.put("PROTOCOL", "HTTP");

				// Only the first SSL connector found is removed.
				deleteRow("Connector", "name", "SSL");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		writeToFile();
	}

	/**
	 * @param String
	 *            matchAttribute
	 * @param String
	 *            matchValue
	 * @param String
	 *            updateAttribute
	 * @param String
	 *            updateValue
	 */
	public boolean updateConnectionSettings(String matchAttribute, String matchValue, String updateAttribute, String updateValue) {
		boolean result = false;
		NodeList nlist = rootElement.getElementsByTagName("Service");
		for (int j = 0; j < nlist.getLength(); j++) {
			Node nl = nlist.item(j);
			NodeList clist = ((Element) nl).getElementsByTagName("Connector");
			for (int k = 0; k < clist.getLength(); k++) {
				Node cl = clist.item(k);
				String nodeName = ((Element) cl).getAttribute(matchAttribute);
				if (nodeName.equalsIgnoreCase(matchValue)) {
					String portValue = ((Element) cl).getAttribute(updateAttribute);
					if (!portValue.equals(updateValue)) {
						((Element) cl).setAttribute(updateAttribute, updateValue);
						result = true;
					}
				}
			}
		}
		return (result);

	}

	/**
	 * Overwrites fileName with rootElement's subtree, indented. Only the root element and its
	 * descendants are serialized, so nodes outside it are not carried over. Failures are logged
	 * and the file may be left partly written.
	 */
	public void writeToFile() {
		try {
			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource domSource = new DOMSource(rootElement);
			FileWriter writer = new FileWriter(new File(fileName));
			StreamResult streamResult = new StreamResult(writer);
			trans.transform(domSource, streamResult);
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while writing file ");
			ex.printStackTrace();
		}
	}

	/**
	 * create new row for the Connector tag.
	 */
	public boolean createRow(String subRootTag, String createTag, JSONObject conRow) {
		boolean check = false;
		try {
			deleteRow("Connector", "name", "SSL");
			NodeList childNodelist = rootElement.getChildNodes();
			int childNodelistLength = childNodelist.getLength();
			for (int i = 0; i < childNodelistLength; i++) {
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				if (childNodeName.equalsIgnoreCase(subRootTag)) {
					// Merges adjacent text nodes under the target before the new element is
					// appended.
					childNode.normalize();
					final Element Connection = document.createElement(createTag);
					Iterator itr = conRow.keys();
					while (itr.hasNext()) {
						String name = (String) itr.next();
						String value = (String) conRow.get(name);
						Connection.setAttribute(name, value);
					}
					childNode.appendChild(Connection);
					check = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (check);
	}

	/**
	 * delete row from server.xml : example delete SSL row after disabling SSL
	 */
	public boolean deleteRow(String subRootTag, String matchTag, String matchValue) {
		boolean check = false;
		try {
			NodeList childNodelist = rootElement.getChildNodes();
			int childNodelistlength = childNodelist.getLength();
			for (int i = 0; i < childNodelistlength; i++) {
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				if (childNodeName.equalsIgnoreCase("Service")) {
					NodeList subChildNodelist  = ((Element) childNode).getElementsByTagName(subRootTag);
					int subChildNodelistlength = subChildNodelist.getLength();
					for (int j =0; j < subChildNodelistlength; j++) {
						Node subChildNode = subChildNodelist.item(j);
						String subChildNodeValue = ((Element) subChildNode).getAttribute(matchTag);
						if (subChildNodeValue.equalsIgnoreCase(matchValue)) {
							childNode.removeChild(subChildNode);
							check = true;
							return (check);
						} else {
							logger.log(Level.INFO, "No SSL row found in XML");
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (check);
	}

	/**
	 * Removes the attribute from every matching connector. Returns true if any connector matched,
	 * even when the attribute was already absent. Does not save.
	 */
	public boolean deleteAttribute(String matchAttribute, String matchValue, String removeAttribute) {
		boolean result = false;
		NodeList nlist = rootElement.getElementsByTagName("Service");
		for (int j = 0; j < nlist.getLength(); j++) {
			Node nl = nlist.item(j);
			NodeList clist = ((Element) nl).getElementsByTagName("Connector");
			for (int k = 0; k < clist.getLength(); k++) {
				Node cl = clist.item(k);
				String nodeName = ((Element) cl).getAttribute(matchAttribute);
				if (nodeName.equalsIgnoreCase(matchValue)) {
					((Element) cl).removeAttribute(removeAttribute);
					result = true;
				}
			}
		}
		return (result);
	}

	/**
	 * Passes the SESSION_EXPIRY_TIME request parameter through unchanged.
	 */
	public boolean updateSessionSettings(HttpServletRequest request) {
		return (updateSessionSettings(request.getParameter("SESSION_EXPIRY_TIME")));
	}

	/**
	 * Replaces the text of the first session-timeout element. If the element or its text is
	 * missing, the exception is caught and false is returned, but the file is still rewritten.
	 */
	public boolean updateSessionSettings(String sessionExpiryTime) {
		boolean check = false;
		try {
			rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).setNodeValue(sessionExpiryTime);
			check = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		writeToFile();
		return (check);
	}

	/**
	 * Rebuilds the SSL connector around a PKCS12 file in conf with the given password, keeping the
	 * current HTTPS port, and clientAuth is always false here. Without an SSL connector it changes
	 * nothing and returns false. Otherwise it returns true even if the rebuild threw.
	 */
	public boolean updatePFXCertificateSettings(String certName, String certPassword) {
		String https = getConnectionSettings("name", "ssl", "port");
		if (https != null) {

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
				conRow.put("keystoreType", "PKCS12");
				conRow.put("SSLEnabled", "true");
				conRow.put("connectionTimeout", "20000");
				if(System.getProperty("java.version").startsWith("1.8")) {
					conRow.put("sslEnabledProtocols", "TLSv1,TLSv1.1,TLSv1.2");
					conRow.put("ciphers", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA");
				}
				// After this deletion createRow deletes again, which then finds no SSL connector.
				deleteRow("Connector", "name", "SSL");
				createRow("Service", "Connector", conRow);

			} catch (Exception e) {
				e.printStackTrace();
			}
			writeToFile();
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Returns the text of the first session-timeout element, or null if there is none.
	 */
	public String getSessionSettings() {
		String timeOutValue = null;
		try {
			if (timeOutValue == null) {
				timeOutValue = rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).getNodeValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (timeOutValue);
	}

	/**
	 * Method to create entry to access the application
	 */
	public void createSSLConnector(String httpsPort, String keystoreFile, String keystorePass, String keystoreType) {
		try {
			JSONObject conRow = new JSONObject();
			conRow.put("port", httpsPort);
			conRow.put("keystoreFile", keystoreFile);
			conRow.put("keystorePass", keystorePass);
			if (keystoreType != null) {
				conRow.put("keystoreType", keystoreType);
			}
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

			if (SmartCardHandler.isSmartCardEnabled()) {
				conRow.put("clientAuth", "want");
			} else {
				conRow.put("clientAuth", "false");
			}

			conRow.put("SSLEnabled", "true");
			conRow.put("sslProtocol", "TLS");
			conRow.put("sslEnabledProtocols", "TLSv1,TLSv1.1,TLSv1.2");
			conRow.put("ciphers", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA");
			createRow("Service", "Connector", conRow);
		} catch (Exception e) {
			e.printStackTrace();
		}
		writeToFile();
	}

	/**
	 * Returns the live element, so changes made through it are saved on the next writeToFile.
	 */
	public Element getRootElement() {
		return rootElement;
	}
}
