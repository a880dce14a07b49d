/*
 * Fetches proxy settings as a JSONObject from the proxy adapter that ObjectFactory supplies. Any
 * exception is logged at SEVERE level and an empty JSONObject is returned instead, so callers
 * never see a failure.
 */
package com.calvodex.ads.fw.common.proxy;

import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProxyHandler {
    
    private static final Logger LOGGER = Logger.getLogger(ProxyHandler.class.getName());
    public static final String KEY_USE_IN_RESTAPI = "USE_IN_RESTAPI";
    public static final String KEY_SERVER_NAME = "SERVER_NAME";
    public static final String KEY_USER_NAME = "USER_NAME";
    public static final String KEY_PASSWORD = "PASSWORD";
    public static final String KEY_PORT = "PORT";
    
    /**
     * An empty result can mean the lookup failed, while a null returned by the adapter itself is
     * passed straight through.
     */
    public static JSONObject getProxySettings () {
        try {
            return ObjectFactory.getInstance().getProxyAdapter().getProxySettings();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting proxy settings", ex);
        }
        return new JSONObject();
    }
}
