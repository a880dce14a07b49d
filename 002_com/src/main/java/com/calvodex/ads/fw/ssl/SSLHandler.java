/*
 * Reads and updates SSL connector settings kept in server.xml through XMLHandler. Each method
 * builds its own XMLHandler on server.xml, so no parsed state is shared between calls.
 */
package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.util.XMLHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SSLHandler {

    /**
     * Resolved once, when the class is loaded, through CommonUtil.getProductParamValue.
     */
    public static final String DEFAULT_CERTIFICATE_DIR = com.calvodex.ads.fw.common.util.CommonUtil.getProductParamValue("CERTIFICATE_DIR", "certificates");
    
    private static Logger out = Logger.getLogger("ADSLogger");
    
    public static JSONObject getConnectionDetails()
    {
        XMLHandler serverXML = new XMLHandler("server.xml");
        return serverXML.getConnectionDetails();
    }
    
    /**
     * JSONObject.getBoolean throws if IS_SSL_ENABLED is missing or not boolean-like, and that
     * exception propagates to the caller.
     */
    public static boolean isSSLEnabled() throws Exception {
        JSONObject connection = getConnectionDetails();
        return connection.getBoolean("IS_SSL_ENABLED");
    }    
    
    /**
     * Passes the name, ssl and clientAuth selector to XMLHandler; any exception is logged and null
     * is returned.
     */
    public static String getClientAuthValue() {
        
        String authValue = null;
        
        try {
            XMLHandler serverXML = new XMLHandler("server.xml");
            authValue = serverXML.getConnectionSettings("name", "ssl", "clientAuth");
        } catch(Exception e) {
            out.log(Level.INFO, "", e);
        }
        
        return authValue;
    }
    
    /**
     * Writes server.xml back only when the update reports success; any exception, including one
     * from writeToFile, makes the method return false.
     */
    public static boolean setClientAuthValue(String clientAuthValue) {
        
        boolean result = false;
        
        try {
            XMLHandler serverXML = new XMLHandler("server.xml");
            result = serverXML.updateConnectionSettings("name", "ssl", "clientAuth", clientAuthValue);
            if(result) serverXML.writeToFile();
        } catch(Exception e) {
            out.log(Level.INFO, "", e);
            result = false;
        }
        
        return result;
    }
    
}
