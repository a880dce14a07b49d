/*
 * Loads one XML configuration file from under the server home into a DOM tree, lets callers read
 * and edit it in memory, and writes the tree back to the same path. The constructors build the
 * path and parse at once. Getters walk the Service elements and their Connector, Context or header
 * children, matching on an attribute such as name; setters change the live tree. Some public
 * methods call writeToFile themselves, while the low-level helpers do not, so their callers must
 * save. HTTPS connectors are rebuilt as a JSONObject of attributes, passed through the product
 * data provider hook, and appended by createRow, which by default first removes the connector
 * named by httpsConnectorName. Parse failures and many edit failures are logged at INFO rather
 * than thrown.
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
import com.calvodex.ads.fw.ssl.SSLInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.net.InetAddress;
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

/**
 * Provides utility methods to handle the XML files present under the server home,
 * by default in the {@code conf} directory
 * 
 *
 */
public class XMLHandler 
{
	/**
	 * Parsed DOM tree. createRow uses it as the factory for new elements, so it must come from the
	 * same parse as rootElement.
	 */
	protected Document document;
	/**
	 * Document element of the parsed file. It stays null when parsing fails, and each read method
	 * that checks it then returns null or an empty result without touching the tree.
	 */
	protected Element rootElement = null;
	protected String fileName = null;
	/**
	 * Base directory used when the server.home system property is unset, so paths resolve against
	 * the working directory, for example ../conf/server.xml.
	 */
	private String serverHome="..";
	/**
	 * Value of the name attribute that identifies the plain HTTP Connector element. Only the
	 * constructors that take connector names replace it.
	 */
	private String httpConnectorName="WebServer";
	/**
	 * Value of the name attribute that identifies the HTTPS Connector element. createRow removes
	 * this connector by default before it appends a new one.
	 */
	private String httpsConnectorName="SSL";
	/**
	 * When true, updating the HTTP connector also sets its redirectPort to the HTTPS port.
	 */
	private boolean isPortRedirect=true;

	private static Logger logger = Logger.getLogger("ADSLogger");
	
	/*
	* Constructs the XMLHandler Object with xml file present in the
	* {@code conf} directory
	*
	* @param xmlFileName File name to be parsed
	*/
	
	public XMLHandler(String xmlFileName)
	{  
		// The property is read on every construction, so a later change to server.home only
		// affects handlers built afterwards. For example, server.home=/opt/srv with server.xml
		// gives /opt/srv/conf/server.xml.
		if (System.getProperty("server.home") != null)
		{
			serverHome = System.getProperty("server.home");
		}
		
		fileName= (serverHome + File.separator + "conf" + File.separator + xmlFileName);
		// Parsing happens eagerly. A missing or malformed file is only logged, so callers should
		// check isFileExist or getRootElement before relying on the tree.
		parseXml();
	}
	
	/*
	* Constructs the XMLHandler Object with xml file present in the given
	* {@code path}
	*
	* @param xmlFileName File name to be parsed
	*/
	
	public XMLHandler(String path, String xmlFileName)
	{  
		if (System.getProperty("server.home") != null)
		{
			serverHome = System.getProperty("server.home");
		}
		
		// Here path takes the place of conf. For example, path webapps/x with web.xml gives the
		// server home followed by webapps/x/web.xml.
		fileName= (serverHome + File.separator + path + File.separator + xmlFileName);
		parseXml();
	}
	
	public XMLHandler(String xmlFileName, String httpConnector, String httpsConnector, boolean isPortRedirectNeeded)
	{
		// The connector names and the redirect flag only affect later connector lookups and edits,
		// not the parse itself.
		httpConnectorName=httpConnector;
		httpsConnectorName=httpsConnector;
		isPortRedirect=isPortRedirectNeeded;
		if (System.getProperty("server.home") != null)
		{
			serverHome = System.getProperty("server.home");
		}
		
		fileName= (serverHome + File.separator + "conf" + File.separator + xmlFileName);
		parseXml();
	}

	public XMLHandler(String path, String xmlFileName, String httpConnector, String httpsConnector, boolean isPortRedirectNeeded)
	{
		httpConnectorName=httpConnector;
		httpsConnectorName=httpsConnector;
		isPortRedirect=isPortRedirectNeeded;
		if (System.getProperty("server.home") != null)
		{
			serverHome = System.getProperty("server.home");
		}
		
		fileName= (serverHome + File.separator + path + File.separator + xmlFileName);
		parseXml();
	}
	/**
	 * Retuns if specified file exists
	 * @return whether file exists
	 */
	public boolean isFileExist()
	{
		// Returns false while no file name has been built. Otherwise it checks the file system on
		// each call, so the answer can change between calls.
		if (fileName != null)
		{
			return new File(fileName).exists();
		}
		
		return false; 	
	}
	
	/**
	 * Parses the XML file; errors, including a missing file, are logged
	 */
	
	public void parseXml()
	{
		try 
		{
			// The explicit check turns a missing file into a FileNotFoundException. It is then
			// logged through the same catch as parse errors, and document and rootElement keep
			// their previous values.
			if (!isFileExist())
			{
				throw new FileNotFoundException(fileName);
			}
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			// Non-validating mode can still fetch an external DTD; this parser attribute stops
			// that load, so parsing does not depend on reaching the DTD location.
			factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Prevent resolution of external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			File portFile = new File(fileName);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(portFile);
			// Set only after a successful parse, so a failed reparse keeps the earlier tree.
			rootElement = document.getDocumentElement();
		} 
		catch (Exception e)
		{
			logger.log(Level.INFO,"Error reading/parsing file ",e);				
		}
	}
	
	/**
	 * Gets the connection details - HTTP,HTTPS port,whether SSL is enabled
	 * @return the response object containing the connection details
	 */
	public JSONObject getConnectionDetails()
	{
		JSONObject connectionSettings = new JSONObject();
		String https;

		try
		{
			// The lookup returns null only when no connector has that name. An existing connector
			// without a port attribute gives an empty string, because DOM getAttribute returns an
			// empty string for absent attributes.
			connectionSettings.put("HTTP_PORT", getConnectionSettings("name", httpConnectorName, "port"));
			https = getConnectionSettings("name", httpsConnectorName, "port");
			
			// SSL is reported as enabled exactly when an HTTPS connector exists, whatever its port
			// value. HTTPS_PORT is left out otherwise.
			if (https == null)
			{
				connectionSettings.put("IS_SSL_ENABLED", false);
			}
			else
			{
				connectionSettings.put("IS_SSL_ENABLED", true);
				connectionSettings.put("HTTPS_PORT", https);
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO,"Exception while fetching connection details",e);
		}
		return connectionSettings;
	}
	
	/**
	 * Get the Advanced connection settings in server.xml
	 * @return connection settings parameters
	 */
	public JSONObject getAdvancedConnectionSettings()
	{
		JSONObject connectionSettings = new JSONObject();		
	    
		try
		{
			String sslEnabledProtocols = getConnectionSettings("name", httpsConnectorName, "sslEnabledProtocols");
			// Null means there is no HTTPS connector at all. An HTTPS connector without this
			// attribute returns an empty string and is still reported as SSL_ENABLED true.
			if (sslEnabledProtocols == null)
			{
				sslEnabledProtocols = "";
				connectionSettings.put("SSL_ENABLED",Boolean.FALSE);
			}
			else
			{
				connectionSettings.put("SSL_ENABLED", Boolean.TRUE);
			}
			connectionSettings.put("SSL_ENABLED_PROTOCOLS_LIST", sslEnabledProtocols);
			
			String ciphers = getConnectionSettings("name", httpsConnectorName, "ciphers");
			// The empty check matters here: a missing ciphers attribute on an existing connector
			// reads as an empty string, and that case should count as ciphers disabled.
			if (ciphers == null || ciphers.isEmpty())
			{
				ciphers = "";
				connectionSettings.put("IS_CIPHERS_ENABLED",Boolean.FALSE);
			}
			else
			{
				connectionSettings.put("IS_CIPHERS_ENABLED", Boolean.TRUE);
			}
			connectionSettings.put("CIPHERS_LIST", ciphers);
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception while updating advanced connection settings ", e);
		}
		
		return connectionSettings;
	}
	
	/**
	 * Applies the request's protocol and cipher choices to the HTTPS connector and saves the file.
	 * The request must hold SSL_ENABLED_PROTOCOLS_LIST as a string, CIPHERS_LIST as an array whose
	 * items carry CIPHER_NAME, and IS_CIPHERS_ENABLED as a boolean. A missing key or a wrong type
	 * throws, is logged, and the method returns false.
	 */
	public boolean updateAdvancedConnectionSettings(JSONObject request)
	{ 
		boolean result = false;
		JSONObject existingSettings = new JSONObject();
		
		try {
			// Current values are read first so that unchanged settings are not rewritten.
			existingSettings = getAdvancedConnectionSettings();
			
			// Parse Protocols from Request
			String sslEnabledProtocols = request.getString("SSL_ENABLED_PROTOCOLS_LIST");
			String old_sslEnabledProtocols = (String) existingSettings.get("SSL_ENABLED_PROTOCOLS_LIST");
			
			
			//Parse Ciphers from request
			JSONArray cipherList = (JSONArray) request.get("CIPHERS_LIST");
			String ciphers = "";
			// Joins the names in array order with commas. For example, items with CIPHER_NAME A
			// and B give A,B, and an empty array gives an empty string.
			for (int k = 0; k < cipherList.length(); k++)
			{
				JSONObject jobj = new JSONObject(cipherList.get(k).toString());
				if (ciphers == "")
				{
					ciphers = jobj.getString("CIPHER_NAME");
				}
				else
				{
					ciphers = ciphers + "," + jobj.getString("CIPHER_NAME");
				}
			}
			String old_ciphers = (String) existingSettings.get("CIPHERS_LIST");
			
			boolean is_ciphers_enabled = (Boolean) request.get("IS_CIPHERS_ENABLED");
			// The comparison ignores case, so a request that differs only in letter case leaves
			// the attribute as it is.
			if (!sslEnabledProtocols.equalsIgnoreCase(old_sslEnabledProtocols))
			{
				updateConnectionSettings("name", httpsConnectorName, "sslEnabledProtocols", sslEnabledProtocols);
			}
			
			// Disabling ciphers removes the attribute entirely, whatever CIPHERS_LIST holds in the
			// request.
			if (!is_ciphers_enabled)
			{
				deleteAttribute("name", httpsConnectorName, "ciphers");
			}
			else if (!ciphers.equalsIgnoreCase(old_ciphers))
			{
				updateConnectionSettings("name", httpsConnectorName, "ciphers", ciphers);
			}
			
			result = true;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while updating advanced connection settings ", e);
		}
				
		// The file is written even after an exception. Any attribute changed before the failure is
		// therefore saved, while the method still returns false.
		writeToFile();
		return result;
	}
	
	/**
	 * Gets the connection settings - HTTP,HTTPS port,whether SSL is enabled
	 * @return the response object containing the connection details
	 */
	public JSONObject getConnectionSettings(){	
		
		String http, https;
		
		JSONObject connectionSettings = new JSONObject();
	    
		try
		{
			http = getConnectionSettings("name", httpConnectorName, "port");
			https = getConnectionSettings("name", httpsConnectorName, "port");
			// Used to derive a displayed HTTP port when no HTTP connector exists. For example,
			// HTTPS port 8443 gives HTTP 8080.
			Integer portDifference = 363; //Difference between the HTTPS and HTTP ports, used when HTTP is disabled
			
			if (http == null)
			{
				// If both connectors are absent, Integer.valueOf(null) throws
				// NumberFormatException. It is logged, and the returned object stays empty.
				http = String.valueOf(Integer.valueOf(https)-portDifference);
				connectionSettings.put("disableHTTP", true);
			}
			else
			{
				connectionSettings.put("disableHTTP", false);
			}
			connectionSettings.put("HTTP", http);
			// SSL and HTTPS are strings here, TRUE, FALSE or NOT_SET, unlike the boolean flags
			// that getConnectionDetails returns.
			if (https == null)
			{
				connectionSettings.put("SSL", "FALSE");
				connectionSettings.put("HTTPS", "NOT_SET");
			}
			else
			{
				connectionSettings.put("SSL","TRUE");
				connectionSettings.put("HTTPS",https);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while fetching connection settings ", e);
		}
		return connectionSettings ;
	}
	
	/**
	 * Gets the IP address to which product listens
	 * @return IP address
	 */
	public String getBindAddress()
	{	
		// Falls back to the HTTPS connector only when no HTTP connector exists. An HTTP connector
		// without an address attribute returns an empty string and ends the search.
		String address = getConnectionSettings("name", httpConnectorName, "address");
		if (address == null)
		{
		 address = getConnectionSettings("name", httpsConnectorName, "address");
		}
		return address;
	}
	
	/**
	 * Updates the IP address specified to which the product listens
	 * <br>Set for both the HTTP and HTTPS connectors
	 * @param address IP address to be updated
	 */
	public void updateBindAddress(String address)
	{
		// Both connectors get the same address. A connector that does not exist is simply not
		// matched, and the file is written either way.
		updateConnectionSettings("name", httpConnectorName, "address", address);
		updateConnectionSettings("name", httpsConnectorName, "address", address);
		writeToFile();
	}
	
	/**
	 * Gets the specified attribute for the given name
	 * @param matchAttribute attribute which should match
	 * @param matchValue the expected value to be matched
	 * @param retrieveAttribute the fetched attribute
	 * @return the attribute value, or null if no matching connector is found
	 */
	public String getConnectionSettings(String matchAttribute, String matchValue, String retrieveAttribute)
	{	
		String retrieveValue= null;
		if(rootElement==null)
		{
			return null;
		}
		
		NodeList nlist = rootElement.getElementsByTagName("Service");
		// Searches every Connector below every Service in document order and returns the first
		// whose matchAttribute equals matchValue, ignoring case.
		for (int j=0;j<nlist.getLength(); j++)
		{
			Node nl = nlist.item(j);
			NodeList clist = ((Element) nl).getElementsByTagName("Connector");
			for (int k=0; k<clist.getLength(); k++)
			{
				Node cl = clist.item(k);
				String nodeName = ((Element) cl).getAttribute(matchAttribute);
				if (nodeName != null && nodeName.equalsIgnoreCase(matchValue))
				{
					retrieveValue = ((Element) cl).getAttribute(retrieveAttribute);
					
					// getAttribute returns an empty string rather than null for an absent
					// attribute, so the first matching connector always ends the search, yielding
					// an empty string if it lacks retrieveAttribute.
					if(retrieveValue != null)
					{
						return retrieveValue;
					}
				}
			}
		}
		return retrieveValue;
	}

	/**
	 * Gets the Context Path for the server.xml file.
	 * @return Context Path
	 */
	public String getContextPath()
	{ 
		String context = "" ;
		if (rootElement == null)
		{
			return null;
		}
		
		// Each pass overwrites context, so the result is the path of the first Context in the last
		// Service. With no Service element the result is an empty string.
		NodeList nlist = rootElement.getElementsByTagName("Service");
		for (int j=0;j<nlist.getLength(); j++)
		{
			Node nl = nlist.item(j);
			NodeList clist = ((Element) nl).getElementsByTagName("Context");
			// Each Service must contain a Context element, because item(0) is used without a
			// check.
			Node cl = clist.item(0);
			context = ((Element) cl).getAttribute("path");
		}
		return context;	
	} 

	/**
	 * Gets the specified attribute of the matching Context element in the server.xml file.
	 * @return the attribute value, or null if no matching context is found
	 */
	public String getContextPath(String matchAttribute, String matchValue, String retrieveAttribute)
	{ 
		String retrieveValue= null;
		
		if (rootElement == null)
		{
			return null;
		}
		
		// Uses the same search as the Connector lookup but over Context elements: the first
		// Context whose matchAttribute equals matchValue, ignoring case, decides the result.
		NodeList nlist = rootElement.getElementsByTagName("Service");
		for (int j=0;j<nlist.getLength(); j++)
		{
			Node nl = nlist.item(j);
			NodeList clist = ((Element) nl).getElementsByTagName("Context");
			for (int k=0; k<clist.getLength(); k++)
			{
				Node cl = clist.item(k);
				String nodeName = ((Element) cl).getAttribute(matchAttribute);
				if (nodeName != null && nodeName.equalsIgnoreCase(matchValue))
				{
					retrieveValue = ((Element) cl).getAttribute(retrieveAttribute);
					
					if(retrieveValue != null)
					{
						return retrieveValue;
					}
				}
			}
		}
		return retrieveValue;
	}

	/**
	 * Sets logger_level on every Logger element whose loggername matches any of the given names,
	 * ignoring case, and saves the file. Returns true if at least one element was changed.
	 * rootElement must be non-null, since it is not checked here.
	 */
	public boolean updateLoggerSettings(String[] loggerNames, String logLevel)
	{
		boolean result = false;
		
		NodeList ndlist = rootElement.getElementsByTagName("Logger");
		for(int k=0;k<ndlist.getLength(); k++)
		{
			Node nd = ndlist.item(k);
			String loggerName = ((Element) nd).getAttribute("loggername");
			((Element) nd).getAttribute("logger_level");
			
			for(int i=0;i<loggerNames.length;i++)
			{
				if(loggerName.equalsIgnoreCase(loggerNames[i]))
				{
					((Element) nd).setAttribute("logger_level", logLevel);
					result = true;
				}
			}
		}
		// The file is rewritten even when no logger matched.
		writeToFile();
		return result;
	}

	/**
	 * Updates the tranport guarentee in the conf\web.xml to CONFIDENTIAL if SSL is enabled
	 * @param request the request Object from the UI
	 */
	public void updateConfidential(HttpServletRequest request)
	{
		// The SSL parameter must be present. The value TRUE, in any letter case, selects
		// CONFIDENTIAL.
		String checkSSL = request.getParameter("SSL");
		updateConfidential(checkSSL.equalsIgnoreCase("TRUE"));
	}

	/**
	 * Updates the tranport guarentee in the conf\web.xml to CONFIDENTIAL if SSL is enabled
	 */
	public void updateConfidential(Boolean isSSLEnabled)
	{
		try {
			String confidential ="NONE"; 
			if (isSSLEnabled)
			{
				confidential="CONFIDENTIAL";
			}
			NodeList ndList = rootElement.getElementsByTagName("transport-guarantee");
			for (int i=0; i<ndList.getLength() ; i++)
			{
				Node nd = ndList.item(i);
				// Overwrites the first child of each transport-guarantee element, normally its
				// text node, so every constraint in the file gets the same value. An element with
				// no child throws and ends the loop, leaving the earlier elements already changed.
				nd.getChildNodes().item(0).setNodeValue(confidential);	
			}
			
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while updating confidential in conf\\web.xml ", e);
		}
		
		writeToFile();
	}
	
	/**
	 * Updates the server.xml file based on the request parameters obtained from the UI
	 * @param request the request object from the UI 
	 */
	public void updateConnectionSettings	(HttpServletRequest request)
	{
		try
		{
			String checkSSL = request.getParameter("SSL");
			String httpPort = request.getParameter("HTTP");
			String httpsPort = request.getParameter("HTTPS");
			// DISABLE_HTTP defaults to false when absent. Boolean.valueOf treats any value other
			// than true, in any case, as false.
			Boolean disableHttp = Boolean.valueOf((request.getParameter("DISABLE_HTTP") == null) ? "false" : request.getParameter("DISABLE_HTTP"));
			// FIPS mode always turns HTTP off, whatever the request says.
			if (CommonUtil.isFIPSModeEnabled())
			{
				disableHttp = true;
			}
			// Existing state is read through a new handler on conf/server.xml with the default
			// connector names, not from this instance's tree.
			XMLHandler rf = new XMLHandler("server.xml");
			JSONObject existingSettings = rf.getConnectionSettings();
			
			String oldSSL = (String) existingSettings.get("SSL");
			
			Boolean isAdvancedSettingsEnabled = false;
			if (request.getParameter("ADVANCED_SETTINGS") != null)
			{
				isAdvancedSettingsEnabled = true;
			}

			// When SSL stays on, only the ports change, and the existing HTTPS connector and its
			// keystore are kept. Every other case, including turning SSL on or off, goes through
			// the full rebuild with createSelfSignedCertWithCA false.
			if(checkSSL.equalsIgnoreCase("TRUE") && oldSSL.equalsIgnoreCase("TRUE"))
			{
				updateConnectionSettings(httpPort, httpsPort, disableHttp);
			}
			else
			{
				updateConnectionSettings(checkSSL.equalsIgnoreCase("TRUE"), httpPort, httpsPort,false, isAdvancedSettingsEnabled, disableHttp);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Error in updateConnectionSettings"+e.getMessage());
		}

	}
	
	/**
	 * Updates the HTTP/HTTPS ports in the ServerXML file
	 * @param httpPort the new http port
	 * @param httpsPort the new https port
	 */
	public void updateConnectionSettings(String httpPort, String httpsPort)
	{
		updateConnectionSettings(httpPort, httpsPort, false);
	}
	
	/**
	 * Changes the ports while SSL stays on. With disableHTTP, the HTTP connector is removed if
	 * present and only the HTTPS port is set. Otherwise a missing HTTP connector is recreated, and
	 * both ports and the redirect port are set.
	 */
	public void updateConnectionSettings(String httpPort, String httpsPort, Boolean disableHTTP)
	{
		String httpPortFromFile = getConnectionSettings("name", httpConnectorName, "port");
		// A missing HTTP connector shows up as a null port lookup.
		boolean isHTTPDisabled = httpPortFromFile == null ? true : false;

		if(disableHTTP)
		{
			if(!isHTTPDisabled)
			{
				deleteRow("Connector", "name", httpConnectorName);
			}
			updateConnectionSettings("name", httpsConnectorName, "port", httpsPort);
		}
		else
		{
			if(isHTTPDisabled)
			{
				// The final false keeps the existing HTTPS connector, which the three-argument
				// createRow would delete.
				createRow("Service", "Connector", createHTTPConnector(httpPort, httpsPort), false);
			}
			if(isPortRedirect)
			{
				updateConnectionSettings("name", httpConnectorName, "redirectPort", httpsPort);
			}
			updateConnectionSettings("name", httpConnectorName, "port", httpPort);
			updateConnectionSettings("name", httpsConnectorName, "port", httpsPort);
		}

		// The file is written once, after all edits.
		writeToFile();
	}

	/**
	 * Builds the HTTP Connector attributes through the product data provider and then the
	 * product-specific hook. If the provider call fails, the error is logged and an empty object
	 * is returned.
	 */
	public JSONObject createHTTPConnector(String httpPort, String httpsPort)
	{
		JSONObject conRow = new JSONObject();
		try
		{
			ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
			conRow = dataProvider.getWebServerConnector(httpPort, httpsPort);
			updateProductSpecificConnectionSettings(conRow);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"error in creating Connector "+e.getMessage());
		}
		
		return conRow;
	}

	/**
	 * These convenience overloads fill the remaining flags with false and keystorePass with null;
	 * all of them end in the seven-argument method.
	 */
	public void updateConnectionSettings(Boolean isSSLEnabled, String httpPort, String httpsPort)
	{
		updateConnectionSettings(isSSLEnabled, httpPort, httpsPort, false);
	}
	
	public void updateConnectionSettings(Boolean isSSLEnabled, String httpPort, String httpsPort, Boolean createSelfSignedCertWithCA)
	{
		updateConnectionSettings(isSSLEnabled, httpPort, httpsPort, createSelfSignedCertWithCA, false, false);
	}
	
	public void updateConnectionSettings(Boolean isSSLEnabled, String httpPort, String httpsPort,Boolean createSelfSignedCertWithCA, Boolean isAdvancedSettingsEnabled)
	{
		updateConnectionSettings(isSSLEnabled, httpPort, httpsPort, createSelfSignedCertWithCA, isAdvancedSettingsEnabled, false);
	}

	public void updateConnectionSettings(Boolean isSSLEnabled, String httpPort, String httpsPort,
			 Boolean createSelfSignedCertWithCA, Boolean isAdvancedSettingsEnabled, Boolean disableHTTP)
	{
		updateConnectionSettings(isSSLEnabled, httpPort, httpsPort, createSelfSignedCertWithCA, isAdvancedSettingsEnabled, disableHTTP, null);
	}
	
	/**
	 * Rebuilds the connectors for SSL on or off, then sets the HTTP port and redirect port and
	 * saves the file. With SSL on, the HTTP connector is removed or recreated according to
	 * disableHTTP, a self-signed certificate is generated, and a new HTTPS connector replaces the
	 * old one. With SSL off, a missing HTTP connector is recreated and the HTTPS connector is
	 * removed. Any exception skips the remaining edits, but the file is still written.
	 */
	public void updateConnectionSettings(Boolean isSSLEnabled, String httpPort, String httpsPort,
			 Boolean createSelfSignedCertWithCA, Boolean isAdvancedSettingsEnabled, Boolean disableHTTP, String keystorePass)
	{
		try
		{
			String httpPortFromFile = getConnectionSettings("name", httpConnectorName, "port");
			boolean isHTTPDisabled = httpPortFromFile == null ? true : false;
			JSONObject productSettings = new JSONObject();
			// A failure to resolve the local host name throws before any change to the tree.
			String hostName = InetAddress.getLocalHost().getHostName();
			productSettings.put("PRODUCT_ID", CommonUtil.getProductId(CommonUtil.getProductName()));
			productSettings.put("HOST", hostName);
			
			if(isSSLEnabled)
			{
				if(disableHTTP)
				{
					if(!isHTTPDisabled)
					{
						deleteRow("Connector", "name", httpConnectorName);
					}
				}
				else
				{
					if(isHTTPDisabled)
					{
						// The three-argument createRow also deletes the current HTTPS connector;
						// the new one is appended further down.
						createRow("Service", "Connector", createHTTPConnector(httpPort, httpsPort));
					}
				}
				JSONObject conRow = new JSONObject();
				conRow.put("port", httpsPort);
				conRow.put("name", httpsConnectorName);
				conRow.put("maxThreads","150");
				conRow.put("minSpareThreads","25");
				conRow.put("maxSpareThreads","75");
				conRow.put("enableLookups","false");
				conRow.put("disableUploadTimeout","true");
				conRow.put("acceptCount","100");
				conRow.put("debug","0");
				conRow.put("scheme","https");
				conRow.put("secure","true");
				conRow.put("relaxedQueryChars", "\\");
				
				if (SmartCardHandler.isSmartCardEnabled())
				{
					conRow.put("clientAuth", "want");
				} 
				else
				{
					conRow.put("clientAuth","false");
				}
				
				conRow.put("sslProtocol","TLS");
																
				// If keystorePass is null, it would be assigned the default password
				keystorePass = keystorePass == null ? "<KEYSTORE_PASSWORD>" : keystorePass;
				// Without keystore encryption, the plain password goes into the XML. With it, the
				// SSL implementation is initialised with the plain password and the masked form is
				// written. Certificate generation always receives the plain password.
				String maskedKeystorePass = keystorePass;
				SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
				
				if (sslImpl.isKeystoreEncryptionEnabled())
				{
					sslImpl.initalize(null, keystorePass, null, null);
					sslImpl.setEncryptedKeystorePass();
					maskedKeystorePass = sslImpl.getMaskedKeystorePass();
				}
				try
				{
					SSLGenerationTool sslTool = new SSLGenerationTool();
					sslTool.generateSelfSignedCertificate(hostName, keystorePass, createSelfSignedCertWithCA);
					
					conRow.put("keystorePass",maskedKeystorePass);
					conRow.put("keystoreFile","."+File.separator+"conf"+File.separator+SSLConstants.DEFAULT_STORE_FILE);
					conRow.put("keystoreType", SSLConstants.DEFAULT_KEYSTORE_TYPE);

				}
				catch (Exception e) {
					// If certificate generation fails, the connector still points at
					// conf/server.keystore with the masked password, but it gets no keystoreType.
					logger.log(Level.INFO, "Unable to generate selfsigned certificate : ",e);
					conRow.put("keystoreFile","./conf/server.keystore");
					conRow.put("keystorePass", maskedKeystorePass);
				}
				conRow.put("SSLEnabled","true");
				conRow.put("connectionTimeout","20000");

				// Protocol and cipher lists are written only on a runtime whose version starts
				// with 1.8 and only when advanced settings are off. FIPS mode selects TLSv1.2
				// alone and a separate cipher list.
				if(System.getProperty("java.version").startsWith("1.8") && !isAdvancedSettingsEnabled){
					conRow.put("sslEnabledProtocols", SSLConstants.isFIPSModeEnabled ? "TLSv1.2" : "TLSv1,TLSv1.1,TLSv1.2");
					conRow.put("ciphers", SSLConstants.isFIPSModeEnabled
							? "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"
							: "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
				}

				updateProductSpecificConnectionSettings(conRow);
				// The three-argument createRow removes the previous HTTPS connector before it
				// appends this one, so this step acts as a replace.
				createRow("Service", "Connector", conRow);
				productSettings.put("PORT", httpsPort);
				productSettings.put("PROTOCOL", "HTTPS");			
			}
			else
			{
				if(isHTTPDisabled)
				{
					createRow("Service", "Connector", createHTTPConnector(httpPort, httpsPort));
				}
				// When the createRow above has run, it has already removed the HTTPS connector,
				// and this call then finds nothing to delete.
				deleteRow("Connector", "name", httpsConnectorName);
			}
			// Runs in both branches. When HTTP was just removed, these updates match no connector
			// and change nothing.
			updateConnectionSettings("name", httpConnectorName, "port", httpPort);
			if(isPortRedirect)
			{
				updateConnectionSettings("name", httpConnectorName, "redirectPort", httpsPort);
			}		
        }
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while updating Connection properties",e);
		}
		writeToFile();	
	}

	/** 
	 * Update the server.xml with specific attributes for 'Connector' Tag element.
	 * @param matchAttribute Match the tag Element with respect to the Specific Attribute.
	 * @param matchValue Attribute value of the tag Element.
	 * @param updateAttribute Update the Attribute in corresponding tag element.
	 * @param updateValue Updated value for the 'updateAttribute' will be passed.
	 * @return true if tag Element Attributes have been updated, false in all other cases.
	 */
	public boolean updateConnectionSettings(String matchAttribute, String matchValue, String updateAttribute, String updateValue)
	{	
		boolean result = false;
		
		// Changes every matching Connector, not only the first, and reports a change only when the
		// value differs. It does not save the file, so callers must call writeToFile, and
		// rootElement must already be parsed.
		NodeList nlist = rootElement.getElementsByTagName("Service");
		for (int j=0;j<nlist.getLength();j++)
		{
			Node nl = nlist.item(j);
			NodeList clist = ((Element) nl).getElementsByTagName("Connector");
			for (int k=0; k<clist.getLength(); k++)
			{
				Node cl = clist.item(k);
				String nodeName =  ((Element) cl).getAttribute(matchAttribute);
				if (nodeName.equalsIgnoreCase(matchValue))
				{
					String portValue = ((Element) cl).getAttribute(updateAttribute);
					// An absent attribute reads as an empty string, so updating it to an empty
					// value reports no change.
					if (!portValue.equals(updateValue))
					{
						((Element) cl).setAttribute(updateAttribute, updateValue);
						result = true;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Set the given attributes for the corresponding tags
	 * @param tagName Name of the tag to be written/added
	 * @param matchAttribute Attribute which needs to be checked
	 * @param matchValue Value which needs to be checked
	 * @param attributes The attributes to be added
	 * @return Whether it succeeded
	 */
	public boolean addAttributesInXML(String tagName, String matchAttribute, String matchValue, JSONObject attributes)
	{	
		boolean result = false;

		NodeList nlist = rootElement.getElementsByTagName("Service");
		for (int j=0;j<nlist.getLength(); j++)
		{
			Node nl = nlist.item(j);
			NodeList clist = ((Element) nl).getElementsByTagName(tagName);
			for (int k=0; k<clist.getLength(); k++)
			{
				Node cl = clist.item(k);
				String nodeName = ((Element) cl).getAttribute(matchAttribute);
				if (nodeName.equalsIgnoreCase(matchValue))
				{
					// Every attribute value must be a String, since each one is cast. Every
					// matching element under any Service gets all the attributes, and the tree is
					// not saved here.
					Iterator it = attributes.keys();
					while(it.hasNext()) {
						String key = (String) it.next();
						String value = (String) attributes.get(key);
						((Element) cl).setAttribute(key,value);
						// The result is true only if at least one attribute was set, so an empty
						// attributes object returns false even when elements matched.
						result = true;
				  	}
				}
			}
		}
		return result;
	}

	/**
	 * Writes data into the specified xml File
	 */
	public void writeToFile()
	{
		// Writing is skipped when parsing failed, so an unreadable file is not overwritten with
		// nothing.
		if (rootElement == null)
		{
			logger.log(Level.INFO,"No parsed content to write to file " + fileName);
			return;
		}
		try 
		{
			TransformerFactory fac = TransformerFactory.newInstance();
		    Transformer trans = fac.newTransformer();
		    trans.setOutputProperty(OutputKeys.INDENT, "yes");
		    // Only the root element is serialized, taken from the live tree, including all
		    // in-memory edits made since parsing.
		    DOMSource domSource = new DOMSource(rootElement);
		    // FileWriter replaces the whole file and encodes the output with the platform default
		    // charset.
		    FileWriter writer = new FileWriter(new File(fileName));
		    StreamResult streamResult = new StreamResult(writer);
		    trans.transform(domSource, streamResult);
			if (writer != null) 
			{
				writer.flush();
				writer.close();
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO,"Exception while writing file ",ex);
		}
	}
	
	/**
	 * Creates a row under every child of the root element named subRootTag; the new createTag element gets
	 * the attributes specified in conRow. The SSL connector is deleted first.
	 * @param subRootTag specifies the sub RootElement Tag 
	 * @param createTag specifies the row to be created
	 * @param conRow containing the rows to be populated 
	 * @return The status of whether row creation was successful
	 */
	
    public boolean createRow(String subRootTag, String createTag, JSONObject conRow)
    {
    	// Deletes the HTTPS connector first by default, which turns adding a Connector into a
    	// replace of the SSL one.
    	return createRow(subRootTag, createTag, conRow, true);
    }

	public boolean createRow(String subRootTag, String createTag, JSONObject conRow, Boolean deleteSSL)
	{	
		boolean check = false;
		try
		{
			// Only the first connector named httpsConnectorName is removed, because deleteRow
			// stops at its first match.
			if(deleteSSL) {
				deleteRow("Connector", "name", httpsConnectorName);
			}
			
			// Only direct children of the root are checked. Each matching child gets its own new
			// element, so two Service elements end up with two connectors.
			NodeList childNodelist = rootElement.getChildNodes();
			int childNodelistLength = childNodelist.getLength();
			
			for (int i=0;i<childNodelistLength;i++)
				{
					Node childNode = childNodelist.item(i);
					String childNodeName = childNode.getNodeName();
					if(childNodeName.equalsIgnoreCase(subRootTag))
					{
						childNode.normalize();
						Element Connection=document.createElement(createTag);
						Iterator itr = conRow.keys();
						while(itr.hasNext()) {
							String name = (String)itr.next();
						    // Every value must be a String. Any other type throws
						    // ClassCastException, which is logged, and the element being built is
						    // not appended.
						    String value =(String) conRow.get(name);
							Connection.setAttribute(name,value);
					  	}
						childNode.appendChild(Connection);
						check =true;
					}
				}
		}	
		catch (Exception e) {
			logger.log(Level.INFO, "Exception while creating tag row ", e);
		}
		return check;
	}
	
	/**
	 * Deletes a row specified based on the attributes and element tag 
	 * @param subRootTag Element Tag 
	 * @param matchTag Attribute Tag 
	 * @param matchValue Attribute value
	 */
	
	public boolean  deleteRow(String subRootTag, String matchTag , String matchValue)
	{
		boolean check = false;
		
		try
		{
			NodeList childNodelist = rootElement.getChildNodes();
			int childNodelistlength = childNodelist.getLength();
			
			for(int i=0;i<childNodelistlength;i++)
			{
				Node childNode = childNodelist.item(i);
				String childNodeName = childNode.getNodeName();
				if(childNodeName.equalsIgnoreCase("Service"))
				{
					// Searches all descendants named subRootTag, but removeChild is called on the
					// Service node, so the match must be a direct child of it.
					NodeList subChildNodelist = ((Element) childNode).getElementsByTagName(subRootTag);
					int subChildNodelistlength = subChildNodelist.getLength();
					
					for(int j=0;j<subChildNodelistlength;j++)
					{
						Node subChildNode = subChildNodelist.item(j);
						String subChildNodeValue =  ((Element) subChildNode).getAttribute(matchTag);
						
						if(subChildNodeValue.equalsIgnoreCase(matchValue)) 
						{
							childNode.removeChild(subChildNode);
							check = true;
							// Stops at the first removal, so each call deletes at most one
							// element, and the tree is not saved here.
							return check; //Returned On updating Row
						}else {
						logger.log(Level.INFO,"No SSL row found in XML");
						}
					}
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO,"Exception while deleting xml tag ",e);
		}
		return check;
	}

	/** 
	 * Delete Attribute in the server.xml for 'Connector' Tag element.
	 * @param matchAttribute Match the tag Element with respect to the Specific Attribute.
	 * @param matchValue Attribute value of the tag Element.
	 * @param removeAttribute Remove the Attribute specified in corresponding tag element.
	 * @return true if tag Element Attributes have been deleted, false in all other cases.
	 */
	public boolean deleteAttribute(String matchAttribute, String matchValue, String removeAttribute)
	{	
		boolean result = false;

		NodeList nlist = rootElement.getElementsByTagName("Service");
		for (int j=0;j<nlist.getLength(); j++)
		{
			Node nl = nlist.item(j);
			NodeList clist = ((Element) nl).getElementsByTagName("Connector");
			for (int k=0; k<clist.getLength(); k++)
			{
				Node cl = clist.item(k);
				String nodeName = ((Element) cl).getAttribute(matchAttribute);
				if (nodeName.equalsIgnoreCase(matchValue))
				{
					((Element) cl).removeAttribute(removeAttribute);
					// Becomes true for any matching connector, even one that had no such attribute
					// to remove. The change is not saved here.
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Updates the session expiry time from the request
	 * @param request Request object from which expiry time can be fetched.
	 * @return true if session expiry time has been set, false in all other cases.
	 */
	public boolean updateSessionSettings(HttpServletRequest request)
	{
		// Reads SESSION_EXPIRY_TIME from the request and delegates; the delegate saves the file.
		return updateSessionSettings(request.getParameter("SESSION_EXPIRY_TIME"));
	}

	/**
	 * Updates the session expiry time in the session-timeout element
	 * @param sessionExpiryTime to be set in conf/web.xml
	 * @return true if session expiry time has been set, false in all other cases.
	 */
	public boolean updateSessionSettings(String sessionExpiryTime)
	{
		boolean check= false;
		try
		{
			// Only the first session-timeout element changes, and its first child must be the text
			// node. A missing element or child throws, is logged, and gives false, though the file
			// is still written.
			rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).setNodeValue(sessionExpiryTime);
			check = true;
		}
		catch (Exception e) {
			logger.log(Level.INFO,"Exception while updating session settings ",e);
		}
		writeToFile();
		
		return check;
	}

	public boolean updatePFXCertificateSettings(String certName, String certPassword)
	{
		// The connector is rebuilt only when an HTTPS connector already exists. Otherwise nothing
		// changes and the method returns false.
		String https = getConnectionSettings("name", httpsConnectorName, "port");
		
		if (https != null)
		{
			try 
			{
				JSONObject conRow = new JSONObject();
				conRow.put("port", https);
				conRow.put("name", httpsConnectorName);
				conRow.put("maxThreads","150");
				conRow.put("minSpareThreads","25");
				conRow.put("maxSpareThreads","75");
				conRow.put("enableLookups","false");
				conRow.put("disableUploadTimeout","true");
				conRow.put("acceptCount","100");
				conRow.put("debug","0");
				conRow.put("scheme","https");
				conRow.put("secure","true");
				conRow.put("relaxedQueryChars", "\\");
				conRow.put("clientAuth", SmartCardHandler.isSmartCardEnabled() ? "want" : "false");
				conRow.put("sslProtocol","TLS");
				// The certificate file is expected under conf, relative to the working directory.
				// Its password is written as given, without masking.
				conRow.put("keystoreFile","./conf/" + certName);
				conRow.put("keystorePass",certPassword);
				conRow.put("keystoreType", SSLConstants.DEFAULT_KEYSTORE_TYPE);
				conRow.put("SSLEnabled","true");
				conRow.put("connectionTimeout","20000");
				
				// Protocols and ciphers are added only on a runtime whose version starts with 1.8;
				// the ciphers then come from getProductCiphers.
				if(System.getProperty("java.version").startsWith("1.8"))
				{
					conRow.put("sslEnabledProtocols", SSLConstants.isFIPSModeEnabled ? "TLSv1.2" : "TLSv1,TLSv1.1,TLSv1.2");
					conRow.put("ciphers", getProductCiphers());
				}
				// This delete, plus createRow's own delete, removes at most two connectors with
				// the HTTPS name before the new one is appended.
				deleteRow("Connector", "name", httpsConnectorName);
				createRow("Service", "Connector", conRow);
			} 
			catch (Exception e) {
				logger.log(Level.INFO,"Exception while updating pfx settings ",e);
			}
			writeToFile();
			// Returns true whenever the connector existed, even if building the new one failed and
			// was only logged.
			return true;
		}	
		return false;
	}
	
	/**
	 * 
	 * @return session time out value specified in the session-timeout element 
	 */
	public String getSessionSettings() {

		String timeOutValue = null;

			try
			{
				if(timeOutValue == null)
				{
					// Reads the text of the first session-timeout element. A missing node throws,
					// is logged, and leaves the result null.
					timeOutValue = rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).getNodeValue();
				}
			}
			catch(Exception e){
					logger.log(Level.INFO,"Exception while fetching session settings ",e);
			}

		return timeOutValue;
	}

	/**
	 * Replaces the HTTPS connector with one built from the given keystore details. It adds
	 * protocols and ciphers whatever the Java version, runs the product hook, and saves the file.
	 * keystoreType is left out when null, and keystorePass is stored as given.
	 */
	public void createSSLConnector(String httpsPort, String keystoreFile, String keystorePass, String keystoreType)
	{
		try
		{
			JSONObject conRow = new JSONObject();
			conRow.put("port", httpsPort);
			conRow.put("keystoreFile", keystoreFile);
			conRow.put("keystorePass", keystorePass);
			if(keystoreType != null)
			{
				conRow.put("keystoreType", keystoreType);
			}
			conRow.put("name", httpsConnectorName);
			conRow.put("maxThreads","150");
			conRow.put("minSpareThreads","25");
			conRow.put("maxSpareThreads","75");
			conRow.put("enableLookups","false");
			conRow.put("disableUploadTimeout","true");
			conRow.put("acceptCount","100");
			conRow.put("debug","0");
			conRow.put("scheme","https");
			conRow.put("secure","true");
			conRow.put("relaxedQueryChars", "\\");
			conRow.put("clientAuth", SmartCardHandler.isSmartCardEnabled() ? "want" : "false");
			conRow.put("SSLEnabled","true");
			conRow.put("sslProtocol","TLS");
			conRow.put("sslEnabledProtocols", SSLConstants.isFIPSModeEnabled ? "TLSv1.2" : "TLSv1,TLSv1.1,TLSv1.2");
			conRow.put("ciphers", getProductCiphers());
			updateProductSpecificConnectionSettings(conRow);
			createRow("Service", "Connector", conRow);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,"Exception while creating ssl connector ",e);
		}
		writeToFile();
	}

	/**
	 * Joins the protocol names from ConnectionHandler with commas; for example, TLSv1.2 and
	 * TLSv1.3 give TLSv1.2,TLSv1.3. An empty list falls back to a fixed set chosen by FIPS mode.
	 */
	public static String getProductProtocols()
	{
		List<String> cipherList = ConnectionHandler.getProductProtocolNames();
		if (!cipherList.isEmpty())
		{
			return String.join(",", cipherList);
		}
		else
		{
			if (!CommonUtil.isFIPSModeEnabled())
			{
				return "TLSv1,TLSv1.1,TLSv1.2";
			}
			else
			{
				return "TLSv1.2";
			}
		}
	}

	/**
	 * Builds a comma-separated cipher list from the ADSCipherSuites table, limited to
	 * FIPS-compliant rows in FIPS mode. When the table yields nothing or cannot be read, it falls
	 * back to a fixed list chosen by FIPS mode.
	 */
	public static String getProductCiphers()
	{
		Persistence persistence = DBHandler.getPersistenceObject();
		StringBuilder ciphers = new StringBuilder();
		
		try
		{
			Criteria criteria = null;
			if (CommonUtil.isFIPSModeEnabled())
			{
				// 0 is the equality comparator
				criteria = new Criteria(Column.getColumn("ADSCipherSuites", "IS_FIPS_COMPLIANT"), true, 0);
			}

			DataObject dataObject = persistence.get("ADSCipherSuites", criteria);
			
			for(Iterator it = dataObject.getRows("ADSCipherSuites"); it.hasNext();)
			{
				// Each name is followed by a comma, so rows A and B give A,B, before trimming.
				ciphers.append(((Row)it.next()).get("CIPHER_NAME"));
				ciphers.append(",");
			}
		}
		catch (DataAccessException e)
		{
			logger.log(Level.INFO,"Exception while getting cipher suites, returning default ciphers",e);
		}

		// A length above one means at least one name was appended; the trailing comma is then
		// dropped, turning A,B, into A,B.
		if (ciphers.length() > 1)
		{
			// Deleting the last character
			ciphers.deleteCharAt(ciphers.length()-1);
		}
		else if (!CommonUtil.isFIPSModeEnabled())
		{
			ciphers.append("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
		}
		else
		{
			ciphers.append("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
		}

		return ciphers.toString();
	}
	
    /**
     * Returns the live root, so edits made through it are saved by the next writeToFile.
     */
    public Element getRootElement()
    {
    	return this.rootElement;
    }
    
    /**
     * Lets the product data provider adjust the connector attributes in place before they are
     * written. Failures are logged, and conRow keeps whatever changes the provider had already
     * made.
     */
    public void updateProductSpecificConnectionSettings(JSONObject conRow)
    {
		try
    	{
			ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
			dataProvider.updateConnectionRow(conRow);
        }    
        catch(Exception e)
    	{
    		logger.info("Exception while setting product specific connection settings - "+e);
        }
    }
    
    /**
     * Builds a map from every element child of each parentElement. The value of attribute
     * matchAttribute becomes the key and the value of attribute matchValue becomes the value.
     * Duplicate keys keep the last one in document order, a missing attribute contributes an empty
     * string, and an unparsed file gives an empty map.
     */
    public HashMap<String, String> getSafeResponseHeaders(String parentElement, String matchAttribute, String matchValue)
    {
    	HashMap<String, String> hMap = new HashMap<String, String>();
		if (rootElement == null)
		{
			return hMap;
		} 
    	try
		{
			NodeList secureHeaders= rootElement.getElementsByTagName(parentElement); 
			for(int i=0;i<secureHeaders.getLength();i++)
			{
				Node node=secureHeaders.item(i);
				NodeList headers = node.getChildNodes();
		    	for (int j=0;j<headers.getLength();j++)
		    	{
		    		Node item=headers.item(j);
		    		if (item.getNodeType() == Node.ELEMENT_NODE) {

		            Element element = (Element) item;
		            String name=element.getAttribute(matchAttribute);
		            String value=element.getAttribute(matchValue);                    
		            hMap.put(name, value);
		    		}
		    	}
			}
		}
	    catch(Exception e)
		{
			logger.info("Exception while fetching responseHeaders - "+e);
	    }
    	return hMap;
    }
    
    /**
     * Sets attribute matchHeaderValue to headerValue on each element child of any parentElement
     * whose matchHeaderName attribute equals headerName, ignoring case. Returns true if any
     * element was changed; the file is not written here.
     */
    public boolean setSafeResponseHeaders(String parentElement, String matchHeaderName, String headerName, String matchHeaderValue, String headerValue)
    {
    	boolean result = false;
    	try
		{
			NodeList secureHeaders= rootElement.getElementsByTagName(parentElement); 
			for(int i=0;i<secureHeaders.getLength();i++)
			{
				Node node=secureHeaders.item(i);
				NodeList headers = node.getChildNodes();
		    	for (int j=0;j<headers.getLength();j++)
		    	{
		    		Node item=headers.item(j);
		    		if (item.getNodeType() == Node.ELEMENT_NODE) {

		                Element element = (Element) item;
		                String name=element.getAttribute(matchHeaderName);
		                if (name.equalsIgnoreCase(headerName))
		                {
		                	element.setAttribute(matchHeaderValue, headerValue);
		                	result = true;
		                }
		    		}
		    	}
			}
		}
	    catch(Exception e)
		{
			logger.info("Exception while updating responseHeaders - "+e);
	    }
    	return result;
    }
    
	/**
	 * Collects the text of every classpath element under Process elements whose name attribute is
	 * exactly Migration, compared case-sensitively, in document order. Returns an empty list when
	 * none match.
	 */
	public List<String> getChangeDBClasspath() 
    {	
		List<String> classpath= new ArrayList<>();
		NodeList nlist = rootElement.getElementsByTagName("Process");
		for (int j=0;j<nlist.getLength();j++)
		{
			Node nl = nlist.item(j);
			String nodeName = ((Element) nl).getAttribute("name");
			if(nodeName.equals("Migration"))
			{
				NodeList clist = ((Element) nl).getElementsByTagName("classpath");
				for (int k=0; k<clist.getLength(); k++)
				{
					Node cl = clist.item(k);
					classpath.add(cl.getTextContent());
				}
			}

		}
		return classpath;
	}

}
