/*
 * Supplies the security alert framework with product data, an update permission check and proxy
 * settings. getCommanData wraps the product tag name in an AlertCommonData, allowUserToUpdate
 * defers to the admin check, and getProxy turns the stored proxy JSON into host, port and optional
 * credential properties.
 */
package com.calvodex.ads.fw.onpremise.securityhardening;

import com.calvodex.ads.fw.common.proxy.ProxyHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.zoho.me.security.alert.bean.SecurityAlertDataHandler;
import com.zoho.me.security.alert.common.AlertCommonData;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SecurityAdvisoryImpl implements SecurityAlertDataHandler
{
    private static Logger logger = Logger.getLogger("ADSLogger");
    
	@Override
	public AlertCommonData getCommanData() {
        AlertCommonData adl = new AlertCommonData(CommonUtil.getProductTagName());
        return adl;
    }

	@Override
	public boolean allowUserToUpdate(HttpServletRequest request) {
        boolean allowUserToUpdate = false;
        try
        {
            // Any exception from the admin check is logged and the flag stays false, so a failure
            // denies the update.
            allowUserToUpdate = UserHandler.isAdmin();
        }
        catch (Exception e)
        {
        	logger.log(Level.SEVERE, "", e);
        }
        return allowUserToUpdate;
    }
	
    /**
     * Returns null when no proxy is configured or the settings object is empty, so callers must
     * check for null before use.
     */
    public Properties getProxy()
    {
        JSONObject proxySettings = ProxyHandler.getProxySettings();
        Properties proxyProperties = null;
        if ( (proxySettings != null) && (!proxySettings.isEmpty()))
        {
            proxyProperties = new Properties();
            String serverName = (String) proxySettings.get("SERVER_NAME");
            String serverPort = (String) proxySettings.get("PORT");
            proxyProperties.setProperty("host", serverName);
            proxyProperties.setProperty("port", serverPort);
            // Credentials are copied only when a USER_NAME key exists, and PASSWORD is read only
            // under the same condition.
            if (proxySettings.has("USER_NAME"))
            {
                String username = (String) proxySettings.get("USER_NAME");
                String password = (String) proxySettings.get("PASSWORD");
                proxyProperties.setProperty("username", username);
                proxyProperties.setProperty("password", password);
            }
        }
        return proxyProperties;
    }
}
