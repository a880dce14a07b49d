/*
 * Reports whether each security-hardening setting is in place. getSettings looks up SETTING_NAME
 * in a fixed name-to-method table, finds the public method with that name by reflection, and calls
 * it on a lazily created shared instance. Each check reads state from another handler and writes
 * IS_CONFIGURED (or IS_SKIPPED when the check does not apply) into the caller's params, then
 * returns that same object. A failure inside a check is logged and reported as not configured.
 */
package com.calvodex.ads.fw.onpremise.securityhardening;

import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.captcha.CaptchaUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SecurityHardeningImpl implements SecurityHardeningInterface {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Double-checked locking. The field is volatile so that another thread never sees a partly
     * built instance.
     */
    private static volatile SecurityHardeningImpl instance = null;

    private static SecurityHardeningImpl getInstance() {
        if (instance == null) {
            synchronized (SecurityHardeningImpl.class) {
                if (instance == null) {
                    instance = new SecurityHardeningImpl();
                }
            }
        }

        return instance;
    }

    /**
     * Maps each setting name to the check method that answers it. A new setting needs an entry
     * here and a public method taking exactly one JSONObject, because getMethod finds only public
     * methods with that parameter type.
     */
    private JSONObject securityHardeningMapping = new JSONObject(new JSONTokener("{\"SECURED_COMMUNICATION_PROTOCOL\":\"getSecuredProtocolDetails\",\"DEFAULT_PASSWORD\":\"getDefaultPasswordDetails\",\"REVERSE_PROXY\":\"getReverseProxyDetails\",\"AUTO_UPDATE\":\"getAutoUpdateDetails\",\"TWO_FACTOR_AUTHENTICATION\":\"getTFADetails\",\"OLD_TLS_VERSIONS\":\"getOldTLSVersionDetails\",\"LDAP_SSL\":\"getLDAPSSLDetails\",\"CAPTCHA\":\"getLoginCaptchaDetails\",\"BLOCK_USER\":\"getBlockUserDetails\"}"));

    @Override
    public JSONObject getSettings(JSONObject params) {

        JSONObject securitySettings = new JSONObject();

        try {
            // The check runs on the shared instance, but the name table is read from this object.
            SecurityHardeningImpl securityHardeningImpl = getInstance();
            String settingName = params.optString("SETTING_NAME");
            // An unknown or absent SETTING_NAME matches no method. The reflection exception is
            // caught below, and the caller gets an empty JSONObject.
            Method methodName = SecurityHardeningImpl.class.getMethod(securityHardeningMapping.optString(settingName), JSONObject.class);
            // Each check returns the params it was given, so the result is the caller's object
            // with the flag keys added.
            securitySettings = (JSONObject) methodName.invoke(securityHardeningImpl, params);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        return securitySettings;
    }
    
    public JSONObject getSecuredProtocolDetails(JSONObject params) {

        boolean isConfigured = false;
        try {
            JSONObject serverDetails = CommonUtil.getServerDetails();
            // Only a PROTOCOL of exactly HTTP counts as plain http. Any other value, including a
            // missing one, is treated as https and reported as configured.
            String protocol = (serverDetails.optString("PROTOCOL").equals("HTTP") ? "http" : "https");

            if (protocol.equals("https")) {
                isConfigured = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        params.put("IS_CONFIGURED", isConfigured);

        return params;
    }
    
    public JSONObject getDefaultPasswordDetails (JSONObject params) {

        boolean isConfigured = Boolean.FALSE;
        try {
            isConfigured = ForcePasswordResetHandler.isDefaultAdminPasswordChanged();
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        params.put("IS_CONFIGURED", isConfigured);

        return params;
        
    }
    
    public JSONObject getReverseProxyDetails (JSONObject params) {
        
        boolean isConfigured = Boolean.FALSE;
        try {
            // The reverse proxy check takes the product id as text.
            String productId = String.valueOf(CommonUtil.getProductId());
            isConfigured = ReverseProxyHandler.isReverseProxyConfigured(productId);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        params.put("IS_CONFIGURED", isConfigured);

        return params;
        
    }
    
    public JSONObject getAutoUpdateDetails (JSONObject params) {
        
        boolean isConfigured = Boolean.FALSE;
        
        try {
            // On an HA setup the check returns IS_SKIPPED without adding any IS_CONFIGURED key.
            if(HAHandler.isHAEnabled()) {
                params.put("IS_SKIPPED", true);
                return params;
            }
        
            JSONObject autoUpdateSettings = RoboUpdateHandler.getSchedulerSettings();
            
            // A missing ENABLE_UPDATE flag counts as auto update being off.
            isConfigured = autoUpdateSettings.optBoolean("ENABLE_UPDATE", Boolean.FALSE);
            
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        params.put("IS_CONFIGURED", isConfigured);

        return params;
        
    }
    
    public JSONObject getTFADetails (JSONObject params) {
        
        boolean isConfigured = Boolean.FALSE;
        try {
            isConfigured = ADSTwoFactorHandler.isTwoFactorAuthEnabled();
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        params.put("IS_CONFIGURED", isConfigured);

        return params;
        
    }
    
    public JSONObject getOldTLSVersionDetails (JSONObject params) {
        
        boolean isConfigured = Boolean.FALSE;
        try {
            // The SSL flag and the protocol list come from the connector settings in server.xml.
            XMLHandler xmlInterface = new XMLHandler("server.xml");
        
            JSONObject advSettings = xmlInterface.getAdvancedConnectionSettings();
            
            boolean sslEnabled = advSettings.optBoolean("SSL_ENABLED", Boolean.FALSE);
            
            // With SSL off the check fails whatever protocols are listed.
            if (sslEnabled) {
                String sslEnabledProtocols = advSettings.optString("SSL_ENABLED_PROTOCOLS_LIST");
                
                // The comma-separated list starts as configured and is cleared by the first legacy
                // entry. For example, TLSv1.2,TLSv1.1 gives false, while TLSv1.2,TLSv1.3 gives
                // true; the match ignores case.
                String sslEnabledProtocolsArray[] = sslEnabledProtocols.split(",");
                (isConfigured) = true;
                for (int i = 0; i < sslEnabledProtocolsArray.length; i++) {
                    if (sslEnabledProtocolsArray[i].equalsIgnoreCase("TLSv1") || sslEnabledProtocolsArray[i].equalsIgnoreCase("TLSv1.0")|| sslEnabledProtocolsArray[i].equalsIgnoreCase("TLSv1.1")) {
                        isConfigured = false;
                        break;
                    }
                }
                
            } else {
                (isConfigured) = false;
            }
            
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        params.put("IS_CONFIGURED", isConfigured);

        return params;
        
    }
    
    public JSONObject getLDAPSSLDetails(JSONObject params) {
        
        boolean isConfigured = Boolean.FALSE;
        
        try {
            JSONArray domainDetails = ADSDomainHandler.getDomainDetails();
            
            // With no domains there is nothing to check, so the result is IS_SKIPPED and no
            // IS_CONFIGURED key.
            if (domainDetails.length() == 0) {
                params.put("IS_SKIPPED", true);
                return params;
            }
            
            // Every domain must have LDAP SSL on, and a missing flag counts as off. With three
            // domains where the second is off, the loop stops there and the result is false.
            boolean isLDAPSSLEnabled = true;
            for (int i = 0; i < domainDetails.length(); i++) {
                JSONObject domainDetail = domainDetails.getJSONObject(i);
                if(!domainDetail.optBoolean("IS_LDAP_SSL_ENABLED")) {
                    isLDAPSSLEnabled = false;
                    break;
                }
            }
            
            if(isLDAPSSLEnabled) {
                isConfigured = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        params.put("IS_CONFIGURED", isConfigured);

        return params;
        
    }
    
    public JSONObject getLoginCaptchaDetails (JSONObject params) {
        
        boolean isConfigured = Boolean.FALSE;
        try {
            String showCaptcha = CaptchaUtil.getCaptchaParam("SHOW_LOGIN_CAPTCHA");
            // Only the exact lowercase string true turns the check on; TRUE or a null value leaves
            // it off.
            isConfigured = ( showCaptcha != null && showCaptcha.equals("true"));
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        
        params.put("IS_CONFIGURED", isConfigured);

        return params;
        
    }
    
    public JSONObject getBlockUserDetails (JSONObject params) {
        
        boolean isConfigured = Boolean.FALSE;
        try {
            JSONObject blockUserSettings = AuthConfigHandler.getBlockUserSettings();
            // A missing IS_ENABLED flag counts as user blocking being off.
            isConfigured = blockUserSettings.optBoolean("IS_ENABLED", Boolean.FALSE);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        params.put("IS_CONFIGURED", isConfigured);

        return params;
        
    }
}
