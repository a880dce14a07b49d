/*
 * Reads and edits the connector, context and other elements of a server.xml file, and checks
 * whether ports are free and whether a URL answers. parseXml stores the parsed root element and
 * the file path in static fields, and these are shared by every static method. getValue, getPort
 * and changePort work on whatever file was parsed last, and writeToFile saves that root element
 * back to that path. So a file must be parsed first, either directly or through getWebServerPort,
 * createPortCheckUtil or getElements. The port-change methods first validate ports with
 * isPortUsable, and change nothing on disk unless every check passes.
 */
package com.calvodex.ads.startup.util;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerHandler
{
    public static final String PRODUCT_SERVICE_NAME = "AD360";
    /**
     * Status codes returned by isPortUsable, changeWebServerPort and changeSSLPort.
     */
    public static final int NO_PROBLEM  = 0;
	public static final int PORT_OCCUPIED_BY_OTHERS = 1;
	public static final int PORT_OUT_OF_RANGE  = 3;
	/**
	 * Values of a Connector's name attribute, also used as Properties keys in changePort and
	 * updateServerConfig.
	 */
	public static final String WEB_CONNECTOR_NAME = "WebServer";
	public static final String SSL_CONNECTOR_NAME = "SSL";	
	
	static int currentCount = 0;
	/**
	 * Root of the last parsed file, or null when nothing parsed or the last parse failed; fileName
	 * is the path writeToFile overwrites.
	 */
	static Element rootElement = null;
	static String fileName = null;
	
	/**
	 * Examples: "0" or "70000" give PORT_OUT_OF_RANGE; "abc" or null throw inside parseInt and
	 * give PORT_OCCUPIED_BY_OTHERS; a port that cannot be bound also gives
	 * PORT_OCCUPIED_BY_OTHERS.
	 */
	public static int isPortUsable( String portno)
	{
		try {
		int intPort = Integer.parseInt(portno);
		if(intPort <= 0 || intPort > 65535){
			return PORT_OUT_OF_RANGE;
		}
		if( !checkPortAvailability(intPort)){
			return PORT_OCCUPIED_BY_OTHERS;
		}
		}catch( Exception e){
			return PORT_OCCUPIED_BY_OTHERS;
		}
			return NO_PROBLEM;		
	}

	public static void parseXml(String filePath) 
	{		
		try
		{
			// Backslashes become the platform separator, so the "..\\conf\\server.xml" defaults
			// used below also resolve on other platforms.
			fileName = filePath.replace('\\', File.separatorChar);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			File portFile = new File( fileName );
			Document document  = factory.newDocumentBuilder().parse( portFile );
			rootElement = document.getDocumentElement();
		}
		catch(Exception e)
		{ 
			// fileName keeps the new path even on failure, while reads now return null or -1 and
			// changePort returns false.
			rootElement = null;
			e.printStackTrace(); 
		}
	}

	public static String getAddress( String connectorName )
	{
		return getValue( connectorName , "address" );
	}

	/**
	 * A connector without a port attribute yields "" from getAttribute, so parseInt throws
	 * NumberFormatException rather than returning -1.
	 */
	public static int getPort( String connectorName )
	{
		String value = getValue( connectorName, "port" );
		if( value != null )
		{
			return Integer.parseInt( value );
		}
		return -1;
	}

	public static String getContextPathName(String webServerContextFile){
		NodeList nlist,clist;
		Node nl=null;
		Node cl=null;
		String nodeName=null;

		// Relative to the working directory, one level above it.
		if(webServerContextFile==null){
			webServerContextFile = ".."+File.separator+"conf"+File.separator+"server.xml";
		}
		parseXml(webServerContextFile);
		if(rootElement == null){
			return null;
		}

		nlist=rootElement.getElementsByTagName("Service");
			  
		// nodeName is overwritten on each pass, so the result is the path of the first Context in
		// the last Service, or null when there is no Service.
		for(int j=0;j<nlist.getLength();j++) {			//loop around service
			nl=nlist.item(j);
			clist= ((Element) nl).getElementsByTagName("Context");
			cl=clist.item(0);
			nodeName = ((Element)cl).getAttribute("path");			  
		}
		return nodeName;

	}

	/**
	 * Drops the cached root of the last parsed file and reads that file again, so later reads see
	 * changes written to it by others.
	 */
	public static void resetRootElement()
	{
		rootElement = null;
		if (fileName != null)
		{
			parseXml(fileName);
		}
	}

	/**
	 * Finds the first Connector across all Services whose name matches case-insensitively; an
	 * absent attribute comes back as "" per DOM getAttribute.
	 */
	public static String getValue( String connectorName , String attributeName )
	{
		NodeList nlist,clist;
		Node nl=null;
		Node cl=null;
		String nodeName=null;
		String value=null;
		if(rootElement == null){
			return null;
		}

		nlist=rootElement.getElementsByTagName("Service");
			  
		for(int j=0;j<nlist.getLength();j++) {			//loop around service

			nl=nlist.item(j);
			clist= ((Element) nl).getElementsByTagName("Connector");

			for(int k=0;k<clist.getLength();k++) {		//loop around Connectors
				cl=clist.item(k);
				nodeName = ((Element)cl).getAttribute("name");
				if( nodeName != null && nodeName.equalsIgnoreCase( connectorName ) )
				{
				  value = ((Element)cl).getAttribute(attributeName);
				  return value;
				}
			}
		}
		return null;
	}

	/**
	 * Keys of p are connector names and values are new ports. For example, {WebServer=8080,
	 * SSL=8443} sets the WebServer port to 8080 and its redirectPort to 8443, and sets the SSL
	 * port to 8443. The file is written only when at least one connector changed.
	 */
	public static boolean changePort( Properties p )
	{
		NodeList nlist,clist;
		Node nl;
		Node cl;
		String nodeName;
		String oldWebPort=null;
		boolean result = false;
		if(rootElement == null){
			return false;
		}

	    nlist=rootElement.getElementsByTagName("Service");
		for(int j=0;j<nlist.getLength();j++) {
			nl=nlist.item(j);
			clist= ((Element) nl).getElementsByTagName("Connector");
			for(int k=0;k<clist.getLength();k++) {
				cl=clist.item(k);
				nodeName = ((Element)cl).getAttribute("name");
				// Lookup here is case-sensitive, unlike getValue, so a key must match the name
				// attribute exactly.
				if(p.getProperty(nodeName)!=null)
				{
					oldWebPort = ((Element)cl).getAttribute("port");
					String newWebPort = p.getProperty( nodeName );
					if(newWebPort!=null)
					{
						((Element)cl).setAttribute("port",newWebPort);
						if( p.getProperty("address") != null)
						   ((Element)cl).setAttribute("address", p.getProperty("address"));
						if(nodeName.equalsIgnoreCase(WEB_CONNECTOR_NAME)){
							String sslWebPort = p.getProperty(SSL_CONNECTOR_NAME);
							if(sslWebPort != null){
								((Element)cl).setAttribute("redirectPort",sslWebPort);
							}
						}
						result = true;
					}
				}
			}
		}
			
		if(result)
		{
			writeToFile( );
		}

		return result;
	}

	/**
	 * Failure codes are stored with put under "HTTP"/"HTTPS" as Integer objects, so getProperty
	 * returns null for them and callers must use get. The same props object is returned whether or
	 * not the file changed.
	 */
	public static Properties updateServerConfig(Properties props) throws Exception{
		try{
			int portUsable = isPortUsable( props.getProperty( ServerHandler.WEB_CONNECTOR_NAME ) );
			boolean portException = false;

			if(portUsable != ServerHandler.NO_PROBLEM){
				props.put("HTTP" ,portUsable);
				portException = true;
			}

			if(props.containsKey(ServerHandler.SSL_CONNECTOR_NAME))
			{
				portUsable = isPortUsable( props.getProperty(ServerHandler.SSL_CONNECTOR_NAME) );
				if(portUsable != ServerHandler.NO_PROBLEM ){
					props.put("HTTPS" ,portUsable);
					portException = true;
				}
			}
			if(!portException){
				// Parses the default server.xml only when nothing is loaded; otherwise the
				// previously parsed file is the one edited.
				createPortCheckUtil();
				changePort( props );
			}

		}catch(Exception ex){
	    	throw ex;
		}

		return props;
	}

	/**
	 * Binds and immediately closes a socket; a port held by the running server itself counts as
	 * unavailable.
	 */
	public static boolean checkPortAvailability(int portNum)
	{
		if(portNum < 0)
			return false;

		try
		{
			ServerSocket sock = new ServerSocket( portNum );
			sock.close( );
		}
		catch( Exception ex )
		{
			return false;
		}

		return true;
	}

	/**
	 * server.xml of the running server (server.home/conf), else the one beside the bin folder.
	 */
	private static String getServerXMLPath()
	{
		// server.home is a JVM system property; without it the path is relative to the working
		// directory.
		String serverHome = System.getProperty("server.home");
		return (serverHome != null ? serverHome : "..") + File.separator + "conf" + File.separator + "server.xml";
	}

	/**
	 * The elements of server.xml with the tag whose attribute has the value.
	 */
	private static java.util.List<Element> getElements(String tagName, String attribName, String attribValue)
	{
		java.util.List<Element> elements = new java.util.ArrayList<Element>();
		// Re-parsing on each call drops unsaved in-memory edits and points fileName at this
		// server.xml, so later writes go there.
		parseXml(getServerXMLPath());
		if (rootElement == null)
		{
			return elements;
		}
		NodeList nlist = rootElement.getElementsByTagName(tagName);
		for (int i = 0; i < nlist.getLength(); i++)
		{
			Element element = (Element) nlist.item(i);
			if (attribValue.equals(element.getAttribute(attribName)))
			{
				elements.add(element);
			}
		}
		return elements;
	}

	/**
	 * Removes from server.xml every element with the tag whose attribute has the value.
	 */
	public static void remove(String tagName, String attribName, String attribValue)
	{
		java.util.List<Element> elements = getElements(tagName, attribName, attribValue);
		if (elements.isEmpty())
		{
			return;
		}
		for (Element element : elements)
		{
			// Each match is detached from its own parent; the file is rewritten only when
			// something was removed.
			element.getParentNode().removeChild(element);
		}
		writeToFile();
	}

	/**
	 * All attributes of the first server.xml element with the tag whose attribute has the value;
	 * empty when there is no such element.
	 */
	public static Properties getAllValues(String tagName, String attribName, String attribValue)
	{
		Properties values = new Properties();
		java.util.List<Element> elements = getElements(tagName, attribName, attribValue);
		if (!elements.isEmpty())
		{
			// The matching attribute itself is among the returned values.
			org.w3c.dom.NamedNodeMap attributes = elements.get(0).getAttributes();
			for (int i = 0; i < attributes.getLength(); i++)
			{
				Node attribute = attributes.item(i);
				values.setProperty(attribute.getNodeName(), attribute.getNodeValue());
			}
		}
		return values;
	}

	/**
	 * Sets the attributes on the first server.xml element with the tag whose attribute has the
	 * value; when there is none, such an element is added to the Engine.
	 */
	public static void updateValues(String tagName, String attribName, String attribValue, Properties values)
	{
		java.util.List<Element> elements = getElements(tagName, attribName, attribValue);
		Element element;
		if (!elements.isEmpty())
		{
			element = elements.get(0);
		}
		else
		{
			if (rootElement == null)
			{
				return;
			}
			// The new element goes under the first Engine; with no Engine, nothing is added or
			// saved.
			NodeList engines = rootElement.getElementsByTagName("Engine");
			if (engines.getLength() == 0)
			{
				return;
			}
			element = rootElement.getOwnerDocument().createElement(tagName);
			element.setAttribute(attribName, attribValue);
			engines.item(0).appendChild(element);
		}
		// Attributes not named in values keep their current values.
		for (String name : values.stringPropertyNames())
		{
			element.setAttribute(name, values.getProperty(name));
		}
		writeToFile();
	}

	/**
	 * Serializes the cached root element with indentation over fileName. Errors are printed and
	 * swallowed, so a true result from changePort does not prove the file was saved.
	 */
	private static void writeToFile( ) 
	{
		try
		{
			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans;
			trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource domSource = new DOMSource(rootElement);
			
			java.io.FileWriter writer = new java.io.FileWriter(new File(fileName));
			StreamResult streamResult = new StreamResult( writer );

			trans.transform(domSource, streamResult);
			if(writer!=null){
				writer.flush();
				writer.close();
			}
		} 
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}     
	}
	
	public static String getWebServerAddress(String webServerPortFile){

		if(webServerPortFile==null){
			webServerPortFile ="..\\conf\\server.xml";
		}
	
		// Always re-parses, so it reflects the file's current contents.
		parseXml(webServerPortFile);
		return getAddress("WebServer");
	
	}

	public static int getWebServerPort(String webServerPortFile)
	{

		if(webServerPortFile==null){
			webServerPortFile ="..\\conf\\server.xml";
		}
		parseXml(webServerPortFile);
		return getPort("WebServer");

	}
	/**
	 * Reuses the cached root when present, so after another file was parsed this reads that file's
	 * WebServer connector.
	 */
	public static int getWebServerPort(){

		if(rootElement==null){
			String webServerPortFile ="..\\conf\\server.xml";
			parseXml(webServerPortFile);
		}
		return getPort("WebServer");
	}
	public static int getSSLPort(){

		if(rootElement==null){
			String webServerPortFile ="..\\conf\\server.xml";
			parseXml(webServerPortFile);
		}
		return getPort("SSL");
	}

	/**
	 * Only the WebServer key is passed, so its redirectPort and the SSL connector are left as they
	 * are.
	 */
	public static int changeWebServerPort(int portno) throws Exception
	{
		int portUsable = isPortUsable( String.valueOf(portno) );
		try{
			if( portUsable != ServerHandler.NO_PROBLEM){
				return portUsable;
			}

			getSSLPortForWebServerPort(portno);

			Properties props = new Properties();
			props.setProperty( ServerHandler.WEB_CONNECTOR_NAME, String.valueOf( portno ) );
			createPortCheckUtil();
			changePort( props );
		}catch(Exception ex){
	    	throw ex;
		}
		return ServerHandler.NO_PROBLEM;
	}

	public static int changeSSLPort(int portno) throws Exception
	{
		int portUsable = isPortUsable( String.valueOf(portno) );
		try{
			if( portUsable != ServerHandler.NO_PROBLEM){
				return portUsable;
			}
			Properties props = new Properties();
			// Resending the current web port makes changePort update the WebServer redirectPort.
			// For example, web 8080 with new SSL 8444 gives redirectPort 8444.
			props.setProperty( ServerHandler.WEB_CONNECTOR_NAME, String.valueOf( getWebServerPort() ) );
			props.setProperty( ServerHandler.SSL_CONNECTOR_NAME, String.valueOf( portno ) );
			createPortCheckUtil();
			changePort( props );
		}catch(Exception ex){
	    	throw ex;
		}
		return ServerHandler.NO_PROBLEM;
	}

	/**
	 * Fixed offset, e.g. 8080 gives 8443.
	 */
	public static int getSSLPortForWebServerPort(int port) {
		int diffVal = 363;
		int sslPort = port+diffVal;
		return sslPort;
	}

	/**
	 * Both this and isServerRunning delegate to testConnection.
	 */
	public static boolean isServerAlreadyRunning(String url) {
		return testConnection(url);   	
    }

	public static boolean isServerRunning(String url) {
        return testConnection(url);
    }

	public static URLConnection openADSURLConnection( String url ) throws Exception
	{
		URL connectionURL = new URL( url );
		URLConnection urlConnection = connectionURL.openConnection();
		if( urlConnection instanceof HttpsURLConnection ) trustAllCertificates( (HttpsURLConnection) urlConnection );
		urlConnection.setDoOutput( true );
		urlConnection.setDoInput( true );
		urlConnection.setUseCaches(false);
		// The read timeout is 60 s and the connect timeout 10 s, so a dead host fails within about
		// 10 s, while a host that accepts the connection but never answers holds the caller up to
		// 60 s.
		urlConnection.setReadTimeout( 60*1000 );
		urlConnection.setConnectTimeout( 10*1000 );
		urlConnection.setRequestProperty("Connection", "close");
		return urlConnection;
	}
	
	private static void trustAllCertificates( HttpsURLConnection urlConnection )
	{
		try{
			SSLContext sc = SSLContext.getInstance( "SSL" );
			sc.init( null, getADSTrustManager(), new java.security.SecureRandom());
			urlConnection.setSSLSocketFactory( sc.getSocketFactory( ) );
			HostnameVerifier hostVerifier = new HostnameVerifier( )
			{
				public boolean verify( String urlHostName, SSLSession session )
				{
					return true;
				}
			};
			urlConnection.setHostnameVerifier(hostVerifier);
		}
		catch( Exception ex )
		{
	    	ex.printStackTrace();
	    }
	}
	
	private static TrustManager[] getADSTrustManager( )
	{
		TrustManager[] trustAllCerts = new TrustManager[]{ new X509TrustManager()
			{
				public java.security.cert.X509Certificate[] getAcceptedIssuers()
				{
					return null;
				}
                public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
                }
                public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {
                }
			}
		};
		return trustAllCerts;
	}
	
	/**
	 * Returns true whenever something answered at the URL. A successful read, a TLS handshake
	 * failure, or an error with one of the listed messages each shows a listener. A refused
	 * connection gives false, and so does an HTTP error status, because getInputStream throws an
	 * IOException for it whose message matches none of these.
	 */
	public static boolean testConnection( String urlString )
	{
		try
		{
			URLConnection connection = openADSURLConnection( urlString );
			connection.getInputStream( );
			return true;
		}
		catch( SSLHandshakeException ssl )
		{
			return true;
		}
		catch( java.io.IOException e )
		{
        	if( e.getMessage()!= null && ( e.getMessage().contains( "HTTPS hostname wrong" ) || e.getMessage().contains( "Error writing to server" )) ){ 
				return true;
        	}
		}
		catch( Exception e)
		{
			if( e.getMessage().contains( "Server redirected too many" ) || e.getMessage().contains( "Authentication failure" ) ){
        		return true;
        	}
		}
		return false;
	}

	/**
	 * Ensures a root exists before changePort, without replacing one already loaded.
	 */
	private static void createPortCheckUtil( )
	{
		if( rootElement == null )
		{
			String webServerPortFile ="..\\conf\\server.xml";
			parseXml(webServerPortFile);
		}
	}
}
