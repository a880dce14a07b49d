/*
 * Talks to the Zoho Accounts user feed and login service over HttpURLConnection. Instance methods
 * build a feed URL from the accounts server URL and the domain name, then send it through
 * getResponse with the stored auth token. The XML reply is parsed into a namespace-aware DOM. An
 * error reply carrying a ZohoAPIError code becomes a ZohoException; other failures yield null. The
 * accounts server URL is static and resolved once on first use. The static verifyPassword posts
 * login form fields, reads the key=value reply as Properties, and logs out the ticket it obtained.
 */
package com.calvodex.ads.fw.iamapps.cloud.zoho;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZohoAPIAction {
    
    private static final Logger LOGGER = Logger.getLogger(ZohoAPIAction.class.getName());
    
    private static final String ZOHO_ACCOUNTS_SERVERURL = "com.zoho.accounts.serverurl";
    /**
     * ZohoAuthentication counts entry elements in the Atom namespace to judge whether a user feed
     * returned anything.
     */
    public static final String ATOM_FEED_ENTRY_TAGNAME = "entry";
    public static final String ATOM_NAMESPACE = "http://www.w3.org/2005/Atom";
    public static final String ZB_NAMESPACE = "http://schemas.api.zoho.com/accounts/v1";
    public static final String ZB_NAMESPACE_PREFIX = "zb";
    public static final String ATOM_NAMESPACE_PREFIX = "atom";
    
    /**
     * Null until getAccountsServerURL resolves it or setAccountsServerURL sets it; shared by every
     * instance.
     */
    private static String accountsServerURL = null;
    
    /**
     * Both timeouts are in milliseconds: 100000 is 100 seconds, applied to the connect and to each
     * read.
     */
    private static int connectionTimeout = 100000;
    private static int readTimeout = 100000;
    
    private String domainName;
    private String authToken;
    
    public ZohoAPIAction(String domainName, String authToken) {
        this.domainName = domainName;
        this.authToken = authToken;
    }
    
    public String getDomainName() {
        return domainName;
    }
    
    public String getAuthToken() {
        return authToken;
    }
    
    public String getBaseURL () {
        return (getAccountsServerURL() + "/accounts/feeds/v1/" + getDomainName());
    }
    
    /**
     * Pages through users: start=0&total=1 asks for just the first user. Returns null when
     * getResponse yields nothing or the reply does not parse.
     */
    public Document fetchUsers(int startIndex, int noOfResults) throws ZohoException, JSONException {
        LOGGER.warning("In fetch users");
        String URL = getBaseURL() + "/user?start=" + startIndex + "&total=" + noOfResults;
        LOGGER.warning("In base URL : " + URL);
        String response = getResponse(URL, "GET", "");
        if(response == null) {
            return null;
        }
        return getDocument(response);
    }
    
    public Document getUser(String ZUID) throws ZohoException, JSONException {
        String URL = getBaseURL() + "/user/" + encode(ZUID);
        String response = getResponse(URL, "GET", "");
        if(response == null) {
            return null;
        }
        return getDocument(response);
    }
    
    /**
     * Sends the serialized root element as the PUT body and parses the reply like the other calls.
     */
    public Document updateUser(String ZUID, Document document) throws ZohoException, JSONException {
        String xmlString = convertToString(document);
        String URL = getBaseURL() +"/user/" + encode(ZUID);
        String response = getResponse(URL, "PUT", xmlString);
        if(response == null) {
            return null;
        }
        return getDocument(response);
    }
    
    /**
     * Serializes only the root element through an identity Transformer; any failure is logged and
     * yields null.
     */
    private String convertToString (Document document) {
        try{
            TransformerFactory fac = TransformerFactory.newInstance();
            Transformer trans = fac.newTransformer();
            DOMSource domSource = new DOMSource(document.getDocumentElement());
            StreamResult streamResult = new StreamResult(new StringWriter());
            trans.transform(domSource, streamResult);
            return streamResult.getWriter().toString();
        }catch(Exception ex){
            LOGGER.log(Level.WARNING, null, ex);
        }
        return null;
    }
    
    /**
     * Overrides the lazily resolved URL; passing null makes the next getAccountsServerURL resolve
     * it again.
     */
    public static void setAccountsServerURL (String accountsServerURL){
        ZohoAPIAction.accountsServerURL = accountsServerURL;
    }
    
    /**
     * Resolves once: the com.zoho.accounts.serverurl system property if set, otherwise the public
     * accounts host; the result is then cached and logged.
     */
    public static String getAccountsServerURL() {
        if (accountsServerURL == null) {
            String serverURL = System.getProperty(ZohoAPIAction.ZOHO_ACCOUNTS_SERVERURL);
            if (serverURL != null) {
                ZohoAPIAction.accountsServerURL = serverURL;
            } else {
                ZohoAPIAction.accountsServerURL = "https://accounts.zoho.com";
            }
            LOGGER.log(Level.INFO, "Zoho Accounts Server URL : {0}", ZohoAPIAction.accountsServerURL);
        }
        return ZohoAPIAction.accountsServerURL;
    }

    /**
     * Returns the joined body for 200 or 201, and "SUCCESS" for a DELETE answered with 204.
     * Returns null for an I/O error or for an error reply that throwError cannot map; a mapped
     * error is thrown as ZohoException.
     */
    private String getResponse(String apiURL, String requestMethod, String requestContent) throws ZohoException, JSONException {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(apiURL).openConnection();
            // PUT and DELETE carry the override header in addition to the real request method.
            if("PUT".equalsIgnoreCase(requestMethod)) {
                urlConnection.setRequestProperty("X-HTTP-Method-Override", "PUT");
            } else if("DELETE".equalsIgnoreCase(requestMethod)) {
                urlConnection.setRequestProperty("X-HTTP-Method-Override", "DELETE");
            }
            urlConnection.setRequestMethod(requestMethod);
            urlConnection.setRequestProperty("Authorization", "ZohoLogin auth=" + authToken);
            urlConnection.setRequestProperty("X-Z-User-Agent", "CalvoDex ADS");
            urlConnection.setConnectTimeout(ZohoAPIAction.connectionTimeout);
            urlConnection.setReadTimeout(ZohoAPIAction.readTimeout);
            LOGGER.log(Level.FINE, "Sending request to [{0}] {1}", new Object[]{requestMethod, apiURL});
            LOGGER.log(Level.FINEST, "API URL : {0}, Request Content : {1}", new Object[]{apiURL, requestContent});
            // Only PUT and POST send a body, and it has to be written before connect and before
            // the response code is read.
            if ("PUT".equalsIgnoreCase(requestMethod) || "POST".equalsIgnoreCase(requestMethod)) {
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                OutputStream os = urlConnection.getOutputStream();
                // Encoded as UTF-8, like getResponseAsProperties.
                os.write(requestContent.getBytes("UTF-8"));
                os.flush();
                os.close();
            }
            urlConnection.connect();
			
			LOGGER.log(Level.FINE, "Response Code received : {0}", urlConnection.getResponseCode());			
			InputStream is = null;
            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK || urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                is = urlConnection.getInputStream();
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                // readLine drops line breaks, so a multi-line body comes back as one joined line.
                String eachLine = br.readLine();
                while(eachLine != null){
                    sb.append(eachLine);
                    eachLine = br.readLine();
                }
                br.close();
                is.close();
				
				LOGGER.log(Level.FINER, "API URL : {0}, Response Received : {1}", new Object[]{apiURL, sb});
				return sb.toString();
            } else if("DELETE".equalsIgnoreCase(requestMethod) && urlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                return "SUCCESS";
            } else {
                is = urlConnection.getErrorStream();
                if (is == null) {
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String eachLine = br.readLine();
                while(eachLine != null){
                    sb.append(eachLine);
                    eachLine = br.readLine();
                }
                br.close();
                is.close();
                String error = sb.toString();
				
				LOGGER.log(Level.FINER, "API URL : {0}, Error Response Received : {1}", new Object[]{apiURL, sb});
				
                // If throwError does not throw, execution falls through to the final return null.
                throwError(error);
            }
            
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, null, ex);
        }
        return null;
    }
    
     /**
      * Throws only when the reply parses and the first child of the first ZohoAPIError is an
      * element; ZohoException turns that element's code attribute into a message. A reply without
      * that element, or with a leading text node such as whitespace, returns null.
      */
     private String throwError(String errorMsg) throws ZohoException, JSONException {
        Document document = getDocument(errorMsg);
        if (document == null) {
            return null;
        }
        NodeList errorEle = document.getElementsByTagName("ZohoAPIError");
        if(errorEle.getLength() > 0) {
            Node node = errorEle.item(0);
            NodeList errorNodes = node.getChildNodes();
            if(errorNodes.getLength() > 0) {
                Node error = errorNodes.item(0);
                if(error.getNodeType() == Node.ELEMENT_NODE) {
                    Element ele = (Element) error;
                    String errorCode = ele.getAttribute("code");
                    throw new ZohoException(ZohoException.getErrorMessage(errorCode));
                }
            }
        }
        return null;
    }

    /**
     * Namespace awareness is needed for the getElementsByTagNameNS lookups on the result, and the
     * resolver keeps external entities from being loaded; any parse failure is logged and yields
     * null.
     */
    private static Document getDocument(String xmlString){
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setNamespaceAware(true);
            DocumentBuilder documentBuilder = docBuilderFactory.newDocumentBuilder();
            documentBuilder.setEntityResolver(new DummyEntityResolver());
            return documentBuilder.parse(new ByteArrayInputStream(xmlString.getBytes()));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, null, ex);
        }
        return null;
    }
    
    // Resolves every external entity to empty content
    public static class DummyEntityResolver implements EntityResolver{
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            return new InputSource(new StringReader(""));
        }
    }
	
    /**
     * URL-encodes as UTF-8, so "a b@c" becomes "a+b%40c". Null becomes the literal text "null",
     * and an encoding failure returns the input unchanged.
     */
    public static String encode(String input) {
        try {
            return input == null ? "null" : URLEncoder.encode(input, "UTF-8");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return input;
    }

    /**
     * POSTs params as a UTF-8 form body, or no body when params is null. The reply is parsed with
     * Properties.load, so each key=value line becomes an entry. Any failure, including a
     * non-success status that makes getInputStream throw, is rethrown as an unchecked
     * RuntimeException.
     */
    public static Properties getResponseAsProperties(String serverUrl,String params) {
        OutputStream os = null;
        InputStream is = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(serverUrl).openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST"); 
            urlConnection.setConnectTimeout(ZohoAPIAction.connectionTimeout);
            urlConnection.setReadTimeout(ZohoAPIAction.readTimeout);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            urlConnection.setRequestProperty("X-Z-User-Agent", "CalvoDex ADSelfService");
            if (params != null) {
                os = urlConnection.getOutputStream();
                os.write(params.getBytes("UTF-8"));
                os.flush();
                os.close();
            }
            urlConnection.connect();
            is = urlConnection.getInputStream();
            Properties p = new Properties();
            p.load(is);
            is.close();
            return p;
        } catch (Exception ioException) {
            LOGGER.log(Level.WARNING, null, ioException);
            throw new RuntimeException(ioException);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
                LOGGER.log(Level.WARNING, null, ioe);
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException ioe) {
                LOGGER.log(Level.WARNING, null, ioe);
            }
        }
    }
    
    /**
     * Succeeds only when the login reply has a TICKET key; an inactive or disabled account raises
     * U103, and any other reply raises AUTH001. Transport failures arrive as RuntimeException from
     * getResponseAsProperties, and password must be non-null because its length is logged.
     */
    public static boolean verifyPassword(String username, String password)throws ZohoException{
        LOGGER.log(Level.FINE, "Gonna verify password for the user : {0} with password length : {1}", new Object[]{username, password.length()});
        String loginURL = getAccountsServerURL()+"/login";
        String params = "FROM_AGENT=true&LOGIN_ID="+encode(username)+"&PASSWORD="+encode(password);
        Properties properties = getResponseAsProperties(loginURL,params);
        if (properties.containsKey("TICKET")) {
            LOGGER.log(Level.FINE, "Login success for the user : {0}", username);
            // Log out the ticket obtained for the check; a logout failure is only logged
            try {
                String logoutURL = getAccountsServerURL()+"/logout?FROM_AGENT=true&ticket="+properties.getProperty("TICKET");
                Properties logoutProperties = getResponseAsProperties(logoutURL,null);
                LOGGER.log(Level.FINE, "Logout successfully for the user : {0}, Resposne : ", new Object[]{username, logoutProperties});
            } catch(Exception ex) {
                LOGGER.log(Level.WARNING, "@@@@ Error while logging out the use {0}...", username);
                LOGGER.log(Level.WARNING, null, ex);
            }
            return true;
        } else {
            LOGGER.log(Level.FINE, "Login failed for the user : {0}, Response received : {1}", new Object[]{username, properties});
            String cause = properties.getProperty("CAUSE");
            if ("Account is inactive".equals(cause) || "Account is disabled".equals(cause)) {
                throw new ZohoException(ZohoException.ErrorCode.U103);
            }
        }
        throw new ZohoException(ZohoException.ErrorCode.AUTH001); 
    }
}
