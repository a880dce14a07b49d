/*
 * Tests and stores the settings for an outbound HTTP proxy, using the keys SERVER_NAME, PORT,
 * USER_NAME and PASSWORD throughout. testConnection opens a connection through the proxy described
 * by a JSON object and turns a 407 reply into an IllegalArgumentException. The two
 * setProxySettings overloads move request parameters into JSON and then write them into a single
 * ADSProxySettings row, or delete the stored settings when no server name is given. Reading the
 * settings is handed to a same-named class in another package.
 */
package com.calvodex.ads.fw.proxy;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ProxyHandler { 
	 private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Connect timeout in milliseconds, so 20000 gives the proxy 20 seconds; it is set before
	 * connect() so that it takes effect.
	 */
	private static final int CONNECT_TIMEOUT = 20000;	
	
    public static void testConnection(JSONObject proxyServerProp) throws Exception  {
 		int status = 0;
 		try {
 	   		String proxyHost = proxyServerProp.optString("SERVER_NAME", null);
 	   		String mailPort = proxyServerProp.optString("PORT", null);
			String mailAuthenUser = proxyServerProp.optString("USER_NAME", null);       	  
			String mailAuthenPwd = proxyServerProp.optString("PASSWORD", null);
			

						
			// A missing PORT makes optString return null, and a missing or non-numeric value makes
			// parseInt throw NumberFormatException to the caller, after the finally block has run.
			int proxyPort = Integer.parseInt(mailPort);
			SocketAddress addr = new InetSocketAddress(proxyHost, proxyPort);
			Proxy httpProxy = new Proxy(Proxy.Type.HTTP, addr);
			 

			HttpURLConnection urlConn = null;

			URL url = new URL("http://www.connectivity-check.example");
			urlConn = (HttpURLConnection) url.openConnection(httpProxy);

			// Credentials are used only when a user name is present and non-empty.
			// Authenticator.setDefault is JVM-wide, so until the finally block clears it, it also
			// serves every other connection in the process.
			if(mailAuthenUser != null && !mailAuthenUser.equals("")) 
			{
			  // if authentication required then set default authenticator		
			  Authenticator.setDefault( new Authenticator()
				{ 	
					protected PasswordAuthentication getPasswordAuthentication()
					{ 	
						return new PasswordAuthentication(mailAuthenUser, mailAuthenPwd.toCharArray());
				   	}
				}
			 	);
			}
			urlConn.setConnectTimeout(CONNECT_TIMEOUT);
			urlConn.connect();
			int responseCode = urlConn.getResponseCode();
			// Any response code other than 407 returns normally. A 407 throws "Error 407 : Access
			// Denied" when a user name was supplied, and a message-less exception when none was,
			// so callers can tell rejected credentials from missing ones.
			if(responseCode==HttpServletResponse.SC_PROXY_AUTHENTICATION_REQUIRED)
			{
				if(mailAuthenUser != null && !mailAuthenUser.isEmpty()) {
					throw new IllegalArgumentException("Error 407 : Access Denied");
				}
				else {
					throw new IllegalArgumentException();
				}
			}
 		} finally {
			// Clears the JVM-wide authenticator on every exit path, exceptions included.
			Authenticator.setDefault(null);
		}
    }
    
    public static JSONObject getProxySettings() {
       return com.calvodex.ads.fw.common.proxy.ProxyHandler.getProxySettings();
    }
    
    
    /**
     * A missing parameter yields null, and JSONObject.put with a null value drops the key. A
     * request without SERVER_NAME therefore reaches the delete branch below. Failures are logged
     * at INFO and not rethrown.
     */
    public static void setProxySettings(HttpServletRequest request) {
		try {
			JSONObject proxySettings = new JSONObject();
			proxySettings.put("SERVER_NAME", request.getParameter("SERVER_NAME"));
			proxySettings.put("PORT", request.getParameter("PORT"));
			proxySettings.put("USER_NAME", request.getParameter("USER_NAME"));
			proxySettings.put("PASSWORD", request.getParameter("PASSWORD"));
			ProxyHandler.setProxySettings(proxySettings);
			
		}catch(Exception ex) {
			out.log(Level.INFO, " ", ex);
		}
	}

    
    /**
     * The flags are passed unchanged to every CommonUtil.getPersistence call.
     */
    public static void setProxySettings(JSONObject proxySettings,boolean... flags) {
    	try {
	    	// An absent or empty server name clears the settings with a delete on UNIQUE_ID
	    	// instead of saving blank values.
	    	if(proxySettings.optString("SERVER_NAME").equals("")) {
	    		Criteria c = new Criteria(Column.getColumn("ADSProxySettings", "UNIQUE_ID"), null, 1);
	    		 CommonUtil.getPersistence(flags).delete(c);
	    	}
	    	else {
		    	// The null criteria loads the whole table, and only the first row is reused, so at
		    	// most one settings row is kept.
		    	DataObject dO = CommonUtil.getPersistence(flags).get("ADSProxySettings", (Criteria) null);
				Row row  = ((dO.isEmpty())?new Row("ADSProxySettings"):dO.getFirstRow("ADSProxySettings"));
		
				// Only columns whose names appear as JSON keys are changed. The literal "null" or
				// "" is stored as database null, and any other value is converted to the column's
				// type; for example PORT "8080" becomes whatever type that column declares.
				List<String> columns = row.getColumns();
				for (String col : columns) {
					if (proxySettings.has(col)) {
						if(proxySettings.optString(col).equals("null") || proxySettings.optString(col).equals("")) {
							row.set(col, null);
						}else {
							row.set(col , MetaDataUtil.convert(proxySettings.optString(col, null), row.getColumnType(col)));
						}
					}
				}
				// An existing row is updated in place; otherwise the new row is added.
				if(!dO.isEmpty()) {
					dO.updateRow(row);
					CommonUtil.getPersistence(flags).update(dO);
				}
				else {
					dO.addRow(row);
					CommonUtil.getPersistence(flags).add(dO);
				}
	    	}
    	}
    	catch(Exception ex) {
 			// Errors are only logged, so callers get no sign that the save failed.
 			out.log(Level.INFO, " ", ex);

		}
    	
    }
}
