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
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class XMLHandler {
	
	protected Document document;
	protected Element rootElement = null;
	protected String fileName = null;

	private Logger logger = Logger.getLogger("ADSLogger");
	
	public XMLHandler(String xmlFileName) {
		// The path is relative to the working directory, for example "app.xml" becomes
		// "../conf/app.xml" on Unix.
		fileName = ".." +File.separator +"conf" +File.separator +xmlFileName;
		parseXml();
	}
	
	/**
	 * Parse xml
	 */
	public void parseXml() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or external DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			File portFile = new File(fileName);
			document  = factory.newDocumentBuilder().parse(portFile);
			rootElement = document.getDocumentElement();
		}
		catch(Exception e) {
			// On failure rootElement keeps its earlier value, which is null on first parse, and
			// the getters then return null.
			e.printStackTrace();
			logger.log(Level.INFO,"Error reading/parsing file ");
		}
	}
	
	/**
	 *  Gets the HTTP,HTTPS port settings
	 */
	public JSONObject getConnectionDetails() {
		JSONObject connectionSettings = new JSONObject();
		try {
			// org.json drops a key put with a null value, so HTTP_PORT is absent when no WebServer
			// connector is found.
			connectionSettings.put("HTTP_PORT", getConnectionSettings("name", "WebServer","port"));
			
			String https = getConnectionSettings("name", "ssl","port");
			// A null port means no Connector named SSL exists, which is the only signal used for
			// the SSL flag.
			if (https == null) {
				connectionSettings.put("IS_SSL_ENABLED", false);
			}
			else {
				connectionSettings.put("IS_SSL_ENABLED", true);
				connectionSettings.put("HTTPS_PORT", https);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return connectionSettings;
	}

	/**
	 *  Gets the HTTP,HTTPS port settings for UI
	 */
	public JSONObject getConnectionSettings() {
		JSONObject connectionSettings = new JSONObject();
		try {
			connectionSettings.put("HTTP", getConnectionSettings("name", "WebServer", "port"));

			String https = getConnectionSettings("name", "ssl", "port");
			// Unlike getConnectionDetails, the UI form gets string flags and a NOT_SET placeholder
			// instead of an absent key.
			if (https == null) {
				connectionSettings.put("SSL", "FALSE");
				connectionSettings.put("HTTPS", "NOT_SET");
			} else {
				connectionSettings.put("SSL", "TRUE");
				connectionSettings.put("HTTPS", https);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return connectionSettings;
	}

	/**
	 * Generic function to get Connector values in the server.xml
	 * @param matchAttribute Attribute to match
	 * @param matchValue Value to match
	 * @param retrieveAttribute Attribute to get
	 * @return Attribute value
	 */
	public String getConnectionSettings(String matchAttribute, String matchValue,String retrieveAttribute){
		String retrieveValue = null;
		if (rootElement == null) {
			return null;
		}
		NodeList nlist = rootElement.getElementsByTagName("Service");
		for (int j=0; j<nlist.getLength(); j++) {
			Node nl = nlist.item(j);
			NodeList clist = ((Element)nl).getElementsByTagName("Connector");
			for(int k=0; k<clist.getLength(); k++) {
				Node cl = clist.item(k);
				String nodeName = ((Element)cl).getAttribute(matchAttribute);
				// DOM getAttribute returns an empty string, not null, for a missing attribute, so
				// the first matching Connector always wins and may yield "". Null comes back only
				// when no Connector matches or the file failed to parse.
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
	 * Generic function to get Context values in the server.xml
	 * @param matchAttribute Attribute to match
	 * @param matchValue Value to match
	 * @param retrieveAttribute Attribute to get
	 * @return Attribute value
	 */
	public String getContextPath(String matchAttribute, String matchValue,String retrieveAttribute){
		String retrieveValue = null;
		if (rootElement == null) {
			return null;
		}
		NodeList nlist = rootElement.getElementsByTagName("Service");
		for (int j=0; j<nlist.getLength(); j++) {
			Node nl = nlist.item(j);
			NodeList clist = ((Element)nl).getElementsByTagName("Context");
			for(int k=0; k<clist.getLength(); k++) {
				Node cl = clist.item(k);
				String nodeName = ((Element)cl).getAttribute(matchAttribute);
				// As with Connector lookup, the first matching Context wins, even with an empty
				// value; null means no match or no parsed file.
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
	 * Function to update logging levels of Logger entries in the XML
	 * @param loggerNames Logger names
	 * @param logLevel Log level to set
	 */
	public boolean updateLoggerSettings(String[] loggerNames,String logLevel) {
		boolean result = false;
		NodeList ndlist = rootElement.getElementsByTagName("Logger");
		for (int k=0; k<ndlist.getLength(); k++) {
			Node nd = ndlist.item(k);
			String loggerName = ((Element)nd).getAttribute("loggername");
			String loggerLevel = ((Element)nd).getAttribute("logger_level");
			for (int i=0 ;i<loggerNames.length; i++) {
				// Names match case-insensitively, and every Logger entry with a matching name is
				// changed. The file is rewritten even when nothing matched.
				if (loggerName.equalsIgnoreCase(loggerNames[i])) {
					((Element)nd).setAttribute("logger_level", logLevel);
					result = true;
				}
			}
		}
		writeToFile();
		return result;
	}

	/**
	 * Function to update transport-guarantee in web.xml
	 * @param request
	 */
	public void updateConfidential(HttpServletRequest request) {
		String isHTTPSEnabled = request.getParameter("SSL");
		// Only "TRUE", in any case, selects CONFIDENTIAL; any other value gives NONE.
		updateConfidential(isHTTPSEnabled.equalsIgnoreCase("TRUE"));
	}

	/**
	 * Function to update transport-guarantee in web.xml
	 * @param SSL true if SSL is enabled
	 */
	public void updateConfidential(Boolean SSL) {
		try {
			String Guaranatee = "NONE";
			if (SSL) {
				Guaranatee = "CONFIDENTIAL";
			}
			NodeList ndList = rootElement.getElementsByTagName("transport-guarantee");
			for (int i = 0; i < ndList.getLength(); i++) {
				Node nd = ndList.item(i);
				// Replaces the first child text node of each element; an empty element has no such
				// node, so the exception handler ends the loop.
				nd.getChildNodes().item(0).setNodeValue(Guaranatee);
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Exception while updating confidential in conf\\web.xml ");
			e.printStackTrace();
		}
		// Runs even after an exception, so any elements already changed are saved.
		writeToFile();
	}

	/**
	 * Function to update port and SSL settings in server.xml
	 * @param request
	 */
	public void updateConnectionSettings(HttpServletRequest request) {
		String isHTTPSEnabled = request.getParameter("SSL");
		String httpPort = request.getParameter("HTTP");
		String httpsPort = request.getParameter("HTTPS");
		updateConnectionSettings(isHTTPSEnabled.equalsIgnoreCase("TRUE"),httpPort,httpsPort);
	}

	/**
	 * Function to update port and SSL settings in server.xml
	 * @param SSL true to add the SSL connector, false to remove it
	 */
	public void updateConnectionSettings(Boolean SSL,String httpPort,String httpsPort) {
		try {
			JSONObject productSettings = new JSONObject();
			String hostName = InetAddress.getLocalHost().getHostName();

			// The WebServer port and redirectPort are written before the SSL branch, so
			// redirectPort takes the HTTPS port even when SSL is being turned off.
			updateConnectionSettings("name", "WebServer", "port", httpPort);
			updateConnectionSettings("name", "WebServer", "redirectPort", httpsPort);
			productSettings.put("PRODUCT_ID",CommonUtil.getProductId(CommonUtil.getProductName()));
			productSettings.put("HOST",hostName);

			if (SSL) {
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
				// In a Tomcat Connector, "want" asks for a client certificate without requiring
				// one, so smart card and password logins can share the port.
				if (SmartCardHandler.isSmartCardEnabled()) {
					conRow.put("clientAuth", "want");
				} else {
					conRow.put("clientAuth", "false");
				}
				conRow.put("sslProtocol", "TLS");
				String status = null;
				try {
					status = SSLGenerationTool.generateSelfSignedCertificate(hostName, "KEYSTORE_PASSWORD");
				}
				catch (Exception e) {
					logger.log(Level.INFO,"Unable to generate selfsigned certificate : " + e);
				}
				// Only the literal status "success" selects the generated PKCS12 file; any other
				// result, or an exception, falls back to server.keystore with no explicit
				// keystoreType.
				if (status != null && status.equals("success")) {
					conRow.put("keystoreFile", "./conf/selfsigned.pfx");
					conRow.put("keystorePass", "KEYSTORE_PASSWORD");
					conRow.put("keystoreType", "PKCS12");
				}
				else {
					conRow.put("keystoreFile", "./conf/server.keystore");
					conRow.put("keystorePass", "KEYSTORE_PASSWORD");
				}
				// Built the same way as in updatePFXCertificateSettings; changes to connector
				// attributes belong in both places.
				conRow.put("SSLEnabled", "true");
				conRow.put("connectionTimeout", "20000");
				createRow("Service", "Connector", conRow);

				
				
				productSettings.put("PORT", httpsPort);
				productSettings.put("PROTOCOL", "HTTPS");
			} else {
				productSettings.put("PORT", httpPort);
				productSettings.put("PROTOCOL", "HTTP");
				deleteRow("Connector", "name", "SSL");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		writeToFile();
	}

	/**
	 * Generic function to update Connector values in the server.xml
	 * @param matchAttribute Attribute to match
	 * @param matchValue Value to match
	 * @param updateAttribute Attribute to set
	 * @param updateValue Value to set
	 * @return true if updated
	 */
	public boolean updateConnectionSettings(String matchAttribute, String matchValue,String updateAttribute,String updateValue) {
		boolean result = false;
		NodeList nlist = rootElement.getElementsByTagName("Service");
		for (int j=0; j<nlist.getLength(); j++) {
			Node nl = nlist.item(j);
			NodeList clist = ((Element)nl).getElementsByTagName("Connector");
			for(int k=0; k<clist.getLength(); k++) {
				Node cl = clist.item(k);
				String nodeName = ((Element)cl).getAttribute(matchAttribute);
				// Every matching Connector is updated, not just the first; nothing is saved here,
				// and callers write the file.
				if(nodeName.equalsIgnoreCase(matchValue)) {
					String retrieveValue = ((Element)cl).getAttribute(updateAttribute);
					((Element)cl).setAttribute(updateAttribute, updateValue);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Function to write all updates to XML file
	 */
	public void writeToFile() {
		try {
			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			// Serialising the root element rather than the document drops anything outside it,
			// such as a DOCTYPE or top-level comments, and the file is overwritten in place.
			DOMSource domSource = new DOMSource(rootElement);
			FileWriter writer = new FileWriter(new File(fileName));
			StreamResult streamResult = new StreamResult(writer);
			trans.transform(domSource, streamResult);
			if(writer != null) {
				writer.flush();
				writer.close();
			}
		}
		catch(Exception ex) {
			logger.log(Level.INFO,"Exception while writing file ");
			ex.printStackTrace();
		}
	}

	/**
	 * Function to create row in the XML
	 * @param subRootTag Root tag to search
	 * @param createTag Tag to create
	 * @param conRow Members of the tag to be added
	 * @return true if a row was created
	 */
	public boolean createRow(String subRootTag, String createTag, JSONObject conRow) {
		boolean check = false;
		try {
			// Removes the first Connector named SSL whatever arguments are passed, so re-enabling
			// SSL replaces the connector instead of adding a second one.
			deleteRow("Connector","name","SSL");
			NodeList childNodelist = rootElement.getChildNodes();
			int childNodelistLength = childNodelist.getLength();
			for (int i =0 ; i<childNodelistLength;i++) {
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				// The tag match is case-insensitive and only direct children of the root are
				// checked; a new element goes into every matching child.
				if (childNodeName.equalsIgnoreCase(subRootTag)) {
					childNode.normalize();
					Element Connection = document.createElement(createTag);

					Iterator itr = conRow.keys();
					while(itr.hasNext()) {
						String name = (String) itr.next();
						// Every value in conRow must be a String; any other type throws
						// ClassCastException, which is caught and stops the loop.
						String value = (String) conRow.get(name);
						Connection.setAttribute(name, value);
					}
					childNode.appendChild(Connection);
					check =true;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return check;
	}

	/**
	 * Function to delete row in the XML
	 * @param subRootTag Tag to search
	 * @param matchTag Attribute to match
	 * @param matchValue Attribute value to search
	 * @return true if a row was deleted
	 */
	public boolean deleteRow(String subRootTag, String matchTag, String matchValue) {
		boolean check = false;
		try {
			NodeList childNodelist = rootElement.getChildNodes();
			int childNodelistlength = childNodelist.getLength();
			for (int i= 0; i < childNodelistlength; i++) {
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				if (childNodeName.equalsIgnoreCase("Service")) {
					NodeList subChildNodelist = ((Element)childNode).getElementsByTagName(subRootTag);
					int subChildNodelistlength = subChildNodelist.getLength();
					for (int j = 0; j < subChildNodelistlength; j++) {
						Node subChildNode = subChildNodelist.item(j);
						String subChildNodeValue = ((Element)subChildNode).getAttribute(matchTag);
						// Only a Connector that is a direct child of a Service can be removed; a
						// deeper match makes removeChild throw, which is caught and yields false.
						// Returning right after the first removal means the live NodeList is never
						// read after it shrinks.
						if (subChildNodeValue.equalsIgnoreCase(matchValue)) {
							childNode.removeChild(subChildNode);
							check =true;
							return check;
						}
						else {
							logger.log(Level.INFO,"No SSL row found in XML");
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return check;
	}
	
	/**
	 * Function to update session time out in web.xml
	 * @param request Request body
	 */
	public boolean updateSessionSettings(HttpServletRequest request) {
		String sessionExpiryTime = request.getParameter("SESSION_EXPIRY_TIME");
		return updateSessionSettings(sessionExpiryTime);
	}

	/**
	 * Function to update session time out in web.xml
	 * @param sessionExpiryTime Session time out to set
	 */
	public boolean updateSessionSettings(String sessionExpiryTime) {
		boolean check = false;
		try {
			// A missing session-timeout element or an empty one raises an exception that is
			// caught, returning false; the value is stored unchecked, and the file is written
			// either way.
			rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).setNodeValue(sessionExpiryTime);
			check = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		writeToFile();
		return check;
	}
	
	/**
	 * Function to update pfx certificate names and password in server.xml
	 * @param certName
	 * @param certPassword
	 */
	public boolean updatePFXCertificateSettings(String certName, String certPassword) {
		// The lookup is case-insensitive, so "ssl" finds the connector named "SSL".
		String https = getConnectionSettings("name", "ssl","port");
		if(https!=null) {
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
				if (SmartCardHandler.isSmartCardEnabled()) {
					conRow.put("clientAuth", "want");
				} else {
					conRow.put("clientAuth", "false");
				}
				conRow.put("sslProtocol", "TLS");

				conRow.put("keystoreFile", "./conf/" + certName);
				conRow.put("keystorePass", certPassword);
				conRow.put("keystoreType", "PKCS12");
				conRow.put("SSLEnabled", "true");
				conRow.put("connectionTimeout", "20000");
				// With one SSL connector this removal clears it and createRow's own removal finds
				// nothing; with two, both calls together remove both.
				deleteRow("Connector","name","SSL");
				createRow("Service", "Connector", conRow);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			writeToFile();
			// True means only that an SSL connector existed; a failure while rebuilding it is
			// printed, and the file is still written.
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Function to get session time out in web.xml
	 */
	public String getSessionSettings() {
		String timeOutValue = null;
		try {
			if (timeOutValue == null) {
				// Returns null when the first session-timeout element is missing or has no text.
				timeOutValue = rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).getNodeValue();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return timeOutValue;
	}
}
