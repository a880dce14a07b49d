/*
 * Answers status queries for a security hardening checklist, one setting at a time. getSettings
 * reads SETTING_NAME from the request, looks up the matching method name in
 * securityHardeningMapping, and calls that public method by reflection on a lazily created shared
 * instance. Each status method reads one subsystem's state, writes IS_CONFIGURED and any extra
 * flags into the params object it received, and returns that same object. A check that throws is
 * logged and reported as not configured.
 */
package com.calvodex.ads.fw.onpremise.securityhardening;

import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.captcha.CaptchaUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.onpremise.filetamperdetection.FileTamperDetectionUtil;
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
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile SecurityHardeningImpl instance = null;

    /**
     * Creates the instance on first use. The second null check inside the lock stops two threads
     * that both saw null from each building one.
     */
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
     * Maps each SETTING_NAME value to the name of the public method here that reports it. A new
     * setting needs both an entry here and a public method taking a single JSONObject, or
     * getMethod fails.
     */
    private JSONObject securityHardeningMapping = new JSONObject(
            new JSONTokener("{\"SECURED_COMMUNICATION_PROTOCOL\":\"getSecuredProtocolDetails\"," +
                    "\"DEFAULT_PASSWORD\":" +
                    "\"getDefaultPasswordDetails\"," +
                    "\"REVERSE_PROXY\":\"getReverseProxyDetails\"," +
                    "\"AUTO_UPDATE\":\"getAutoUpdateDetails\"," +
                    "\"TWO_FACTOR_AUTHENTICATION\":\"getTFADetails\"," +
                    "\"OLD_TLS_VERSIONS\":\"getOldTLSVersionDetails\"," +
                    "\"LDAP_SSL\":\"getLDAPSSLDetails\"," +
                    "\"CAPTCHA\":\"getLoginCaptchaDetails\"," +
                    "\"BLOCK_USER\":\"getBlockUserDetails\"," +
                    "\"PRODUCT_FILE_TAMPER_DETECTION\":\"getFileTamperDetectionDetails\"," +
                    "\"SECURITY_ADVISORY_SUBSCRIPTION\":\"getSecurityAdvisoryDetails\"" +
                    "}"));

    @Override
    public JSONObject getSettings(JSONObject params) {
        JSONObject securitySettings = new JSONObject();
        try {
            SecurityHardeningImpl securityHardeningImpl = getInstance();
            String settingName = params.optString("SETTING_NAME");
            // An unknown or missing SETTING_NAME yields an empty method name, so getMethod throws
            // NoSuchMethodException, which is logged, and the empty result object is returned.
            Method methodName = SecurityHardeningImpl.class.getMethod(securityHardeningMapping.optString(settingName), JSONObject.class);
            // Runs on the shared instance rather than this. Each target method returns the params
            // object it was given, now carrying the status fields.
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
            // Any PROTOCOL other than exactly "HTTP", including a missing one, is treated as https
            // and so counts as configured.
            String protocol = serverDetails.optString("PROTOCOL").equals("HTTP") ? "http" : "https";
            if (protocol.equals("https")) {
                isConfigured = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        params.put("IS_CONFIGURED", isConfigured);
        return params;
    }

    public JSONObject getDefaultPasswordDetails(JSONObject params) {

        boolean isConfigured = false;

        try {
            // Configured once the default admin password has been changed. Otherwise the item may
            // also be flagged as disabled below.
            isConfigured = ForcePasswordResetHandler.isDefaultAdminPasswordChanged();
            if (!isConfigured) {
                boolean isDefaultAdmin = UserHandler.isDefaultAdmin();
                // When the password is unchanged and isDefaultAdmin() is false, the item is marked
                // disabled and given a resource key for its tooltip rather than display text.
                if (!isDefaultAdmin) {
                    params.put("IS_DISABLED", true);
                    params.put("DISABLED_TOOLTIP",
                            "ads.admin.product_settings.securityhardening.disabled_tooltip.default_admin_pwd_change");
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        params.put("IS_CONFIGURED", isConfigured);
        return params;
    }

    public JSONObject getReverseProxyDetails(JSONObject params) {

        boolean isConfigured = false;

        try {
            String productId = String.valueOf(CommonUtil.getProductId());
            isConfigured = ReverseProxyHandler.isReverseProxyConfigured(productId);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        params.put("IS_CONFIGURED", isConfigured);
        return params;
    }

    public JSONObject getAutoUpdateDetails(JSONObject params) {

        boolean isConfigured = false;

        try {
            // Under HA the check is skipped. The early return leaves IS_CONFIGURED unset, so the
            // caller sees only IS_SKIPPED.
            if (HAHandler.isHAEnabled()) {
                params.put("IS_SKIPPED", true);
                return params;
            }
            JSONObject autoUpdateSettings = RoboUpdateHandler.getSchedulerSettings();
            // A missing ENABLE_UPDATE key reads as false.
            isConfigured = autoUpdateSettings.optBoolean("ENABLE_UPDATE", false);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        params.put("IS_CONFIGURED", isConfigured);
        return params;
    }

    public JSONObject getTFADetails(JSONObject params) {

        boolean isConfigured = false;

        try {
            isConfigured = ADSTwoFactorHandler.isTwoFactorAuthEnabled();
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        params.put("IS_CONFIGURED", isConfigured);
        return params;
    }

    public JSONObject getOldTLSVersionDetails(JSONObject params) {

        boolean isConfigured = false;

        try {
            JSONObject advSettings = new XMLHandler("server.xml").getAdvancedConnectionSettings();
            boolean sslEnabled = advSettings.optBoolean("SSL_ENABLED", false);
            // With SSL off, the setting stays unconfigured whatever the protocol list holds.
            if (sslEnabled) {
                String sslEnabledProtocols = advSettings.optString("SSL_ENABLED_PROTOCOLS_LIST");
                // The list is split on commas, ignoring spaces around each entry, so
                // "TLSv1, TLSv1.1" yields "TLSv1.1", which the comparison below matches.
                String[] sslEnabledProtocolsArray = sslEnabledProtocols.trim().split("\\s*,\\s*");
                boolean hasOldTLS = false;
                // Stops at the first entry equal, ignoring case, to TLSv1, TLSv1.0 or TLSv1.1. For
                // "TLSv1.2,TLSv1.3" nothing matches and the setting counts as configured. An empty
                // list splits into one empty entry, which also matches nothing.
                for (int i = 0; i < sslEnabledProtocolsArray.length; i++) {
                    if (sslEnabledProtocolsArray[i].equalsIgnoreCase("TLSv1") || sslEnabledProtocolsArray[i].equalsIgnoreCase("TLSv1.0") || sslEnabledProtocolsArray[i].equalsIgnoreCase("TLSv1.1")) {
                        hasOldTLS = true;
                        break;
                    }
                }
                if (!hasOldTLS) {
                    isConfigured = true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        params.put("IS_CONFIGURED", isConfigured);
        return params;
    }

    public JSONObject getLDAPSSLDetails(JSONObject params) {

        boolean isConfigured = false;

        try {
            JSONArray domainDetails = ADSDomainHandler.getDomainDetails();

            // With no domains there is nothing to check, so the item is skipped and IS_CONFIGURED
            // is left unset.
            if (domainDetails.length() == 0) {
                params.put("IS_SKIPPED", true);
                return params;
            }

            boolean isLDAPSSLEnabled = true;
            // Every domain must report IS_LDAP_SSL_ENABLED true. A domain lacking the key reads
            // false, so a single such domain makes the whole setting unconfigured.
            for (int i = 0; i < domainDetails.length(); i++) {
                JSONObject domainDetail = domainDetails.getJSONObject(i);
                if (!domainDetail.optBoolean("IS_LDAP_SSL_ENABLED")) {
                    isLDAPSSLEnabled = false;
                    break;
                }
            }

            if (isLDAPSSLEnabled) {
                isConfigured = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        params.put("IS_CONFIGURED", isConfigured);
        return params;
    }

    public JSONObject getLoginCaptchaDetails(JSONObject params) {

        boolean isConfigured = false;

        try {
            String showCaptcha = CaptchaUtil.getCaptchaParam("SHOW_LOGIN_CAPTCHA");
            // The comparison is exact and case-sensitive, so "TRUE" or a null parameter counts as
            // not configured.
            isConfigured = (showCaptcha != null && showCaptcha.equals("true"));
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        params.put("IS_CONFIGURED", isConfigured);
        return params;
    }

    public JSONObject getBlockUserDetails(JSONObject params) {

        boolean isConfigured = false;

        try {
            JSONObject blockUserSettings = AuthConfigHandler.getBlockUserSettings();
            isConfigured = blockUserSettings.optBoolean("IS_ENABLED", false);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        params.put("IS_CONFIGURED", isConfigured);
        return params;
    }

    public JSONObject getFileTamperDetectionDetails(JSONObject params) {

        boolean isConfigured = false;

        try {
            isConfigured = FileTamperDetectionUtil.scheduleStatus();
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        params.put("IS_CONFIGURED", isConfigured);
        return params;
    }

    public JSONObject getSecurityAdvisoryDetails(JSONObject params) {

        boolean isConfigured = false;

        try {
            JSONObject popupParams = SecurityAdvisoryHandler.getSecurityAdvisoryDetails();
            // IS_PENDING defaults to false when absent and is copied into params whatever its
            // value.
            boolean isPending = popupParams.optBoolean("IS_PENDING", false);
            params.put("IS_PENDING", isPending);
            // Counts as configured only when nothing is pending and a MAIL_STATUS entry exists.
            // For example, IS_PENDING false with no MAIL_STATUS stays unconfigured.
            if (!isPending && popupParams.has("MAIL_STATUS")) {
                isConfigured = true;
            }
            // The full advisory details and ALLOW_RECONFIGURE are returned as well. If the handler
            // throws, neither these nor IS_PENDING are added.
            params.put("POPUP_PARAMS", popupParams);
            params.put("ALLOW_RECONFIGURE", true);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        params.put("IS_CONFIGURED", isConfigured);
        return params;
    }
}
