package com.calvodex.ads.fw.sso.ntlm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * NTLM SSO settings kept per domain in ADSSSOConfig.
 */
public class NTLMSSOSettings {
    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Removes the SSO configuration stored for the domain, matched on DOMAIN_DNS_NAME without
     * regard to case, as NTLMSSOUtil.setSSOConfiguration stores it.
     */
    public static void deleteSSOConfiguration(String domainDnsName) {
        try {
            // The last argument false makes the match ignore case, so "Corp.Local" and
            // "corp.local" delete the same row.
            Criteria c = new Criteria(Column.getColumn("ADSSSOConfig", "DOMAIN_DNS_NAME"), domainDnsName, QueryConstants.EQUAL, false);
            CommonUtil.getPersistence().delete(c);
        } catch (Exception ex) {
            // Only logged, so the caller cannot tell whether anything was deleted.
            out.log(Level.INFO, " ", ex);
        }
    }

    /**
     * Stores the NTLM SSO status of the given products (values with ID, the tag name, and
     * IS_ENABLED) in the centralized NTLM_ENABLED_PRODUCTS settings, keeping the status of the
     * products not given, and syncs it to the other products among them. The result holds
     * SAVE_SETTINGS_FAILED when the status could not be stored, and SYNC_STATUS with the failed
     * syncs.
     */
    public static org.json.JSONObject syncSSOSettings(org.json.JSONObject products) {
        org.json.JSONObject result = new org.json.JSONObject();
        try {
            org.json.JSONArray configuredProducts = new org.json.JSONArray();
            // The keys of products are not used. Each value must carry its own ID and IS_ENABLED.
            java.util.Iterator<String> keys = products.keys();
            while (keys.hasNext()) {
                configuredProducts.put(products.getJSONObject(keys.next()));
            }
            String storedStatus = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS");
            org.json.JSONObject productStatus = storedStatus != null ? new org.json.JSONObject(storedStatus) : new org.json.JSONObject();
            for (int i = 0; i < configuredProducts.length(); i++) {
                org.json.JSONObject product = configuredProducts.getJSONObject(i);
                // getString and getBoolean throw when ID or IS_ENABLED is missing. That ends in
                // SAVE_SETTINGS_FAILED, with nothing stored.
                productStatus.put(product.getString("ID"), product.getBoolean("IS_ENABLED"));
            }
            // Syncing runs only after the status is stored. A failed save returns at once, and no
            // sync is attempted.
            if (!NTLMSSOUtil.setSSOSettings(productStatus)) {
                result.put("SAVE_SETTINGS_FAILED", true);
                return result;
            }
            org.json.JSONArray failedDetails = NTLMSSOUtil.failedSyncDetails(configuredProducts);
            if (failedDetails.length() > 0) {
                result.put("SYNC_STATUS", failedDetails);
            }
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
            result.put("SAVE_SETTINGS_FAILED", true);
        }
        return result;
    }

    /**
     * Resource keys returned to the caller in place of "success".
     */
    private static final String CREATION_ERROR = "ads.admin.product_settings.general.sso.ntlm_computer_creation_error";
    private static final String NO_CREDENTIALS = "ads.error.product_settings.general.sso.no_credentials_found";
    // Name of the computer account created in the domain for NTLM SSO (at most 15 characters).
    private static final String SSO_COMPUTER_NAME = "ADSNTLMSSO";

    /**
     * Stores the NTLM SSO settings of the domain from the request (DNS_SERVER, DNS_SITE, and the
     * computer account in computerAccount / computerPassword) and enables SSO for it. With
     * autoCreate, a computer account is created in the domain's Computers container with a
     * random password instead. Returns "success", or the resource key of the error.
     */
    public static String setSSOProperties(javax.servlet.http.HttpServletRequest request, String domainName, boolean autoCreate) {
        try {
            org.json.JSONObject ssoSettings = new org.json.JSONObject();
            ssoSettings.put("DOMAIN_DNS_NAME", domainName);
            for (String col : new String[] {"DNS_SERVER", "DNS_SITE"}) {
                // A parameter that is absent is left out, not stored as empty.
                if (request.getParameter(col) != null) {
                    ssoSettings.put(col, request.getParameter(col));
                }
            }
            if (autoCreate) {
                String password = generatePassword();
                Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
                // For example, "corp.example.com" gives "CN=Computers,DC=corp,DC=example,DC=com".
                String container = "CN=Computers,DC=" + domainName.replace(".", ",DC=");
                // The second name carries the trailing $ that Active Directory gives computer
                // accounts.
                com.calvodex.ads.fw.jni.ADSNativeHandler.addComputer(domainName, loginId, container, SSO_COMPUTER_NAME,
                        SSO_COMPUTER_NAME + "$", password, new java.util.ArrayList(), new java.util.ArrayList(), new java.util.ArrayList());
                // For example, ADSNTLMSSO$@corp.example.com.
                ssoSettings.put("ACCOUNT_NAME", SSO_COMPUTER_NAME + "$@" + domainName);
                ssoSettings.put("ACCOUNT_PASSWORD", password);
            } else {
                String account = request.getParameter("computerAccount");
                String password = request.getParameter("computerPassword");
                // Both fields are needed to set a new account. Otherwise an account must already
                // be stored for the domain, or NO_CREDENTIALS is returned.
                if (account != null && password != null) {
                    ssoSettings.put("ACCOUNT_NAME", account);
                    ssoSettings.put("ACCOUNT_PASSWORD", password);
                } else {
                    java.util.Hashtable<String, String> stored = getSSOProperties(domainName);
                    if (stored == null || !stored.containsKey("ACCOUNT_NAME")) {
                        return NO_CREDENTIALS;
                    }
                }
            }
            // Stored as the string "true", not a boolean.
            ssoSettings.put("IS_ENABLED", "true");
            NTLMSSOUtil.setSSOConfiguration(ssoSettings);
            return "success";
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
            // Any exception is reported as CREATION_ERROR, including those not raised while
            // creating the computer account.
            return CREATION_ERROR;
        }
    }

    private static String generatePassword() {
        // The 63 characters leave out I, O, l, 0 and 1. The password is 24 characters drawn from
        // them.
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!#%*-_";
        // SecureRandom is used because the password is the stored account secret.
        java.security.SecureRandom random = new java.security.SecureRandom();
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            password.append(chars.charAt(random.nextInt(chars.length())));
        }
        return password.toString();
    }

    /**
     * ADSSSOConfig values of the domain (the first configured domain when none is given), without
     * the account password; null when the domain has no configuration.
     */
    public static java.util.Hashtable<String, String> getSSOProperties(String domainName) {
        try {
            Criteria c = domainName == null ? null : new Criteria(Column.getColumn("ADSSSOConfig", "DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false);
            com.adventnet.persistence.DataObject dO = CommonUtil.getPersistence().get("ADSSSOConfig", c);
            if (dO.isEmpty()) {
                return null;
            }
            com.adventnet.persistence.Row row = dO.getFirstRow("ADSSSOConfig");
            java.util.Hashtable<String, String> properties = new java.util.Hashtable<>();
            for (String col : (java.util.List<String>) row.getColumns()) {
                // The password is never returned. Null columns are skipped because Hashtable
                // rejects null values.
                if (row.get(col) != null && !col.equals("ACCOUNT_PASSWORD")) {
                    properties.put(col, row.get(col).toString());
                }
            }
            return properties;
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
            return null;
        }
    }

    /**
     * SSO settings of each listed domain that has any, keyed by DOMAIN_NAME.
     */
    public static org.json.JSONObject getSSOSettings(org.json.JSONArray domainList) {
        org.json.JSONObject settings = new org.json.JSONObject();
        for (int i = 0; i < domainList.length(); i++) {
            // Entries without DOMAIN_NAME are skipped.
            String domainName = domainList.getJSONObject(i).optString("DOMAIN_NAME", null);
            if (domainName == null) {
                continue;
            }
            java.util.Hashtable<String, String> properties = getSSOProperties(domainName);
            if (properties != null) {
                // Domains with no configuration are left out of the result rather than mapped to
                // null.
                settings.put(domainName, new org.json.JSONObject(properties));
            }
        }
        return settings;
    }

    /**
     * Stores the SSO configuration of each domain (objects with DOMAIN_DNS_NAME or DOMAIN_NAME and
     * ADSSSOConfig values). The result holds, per domain, {domain: "success" or error key}.
     */
    public org.json.JSONObject setSSOConfiguration(org.json.JSONArray domainConfigs) {
        org.json.JSONObject result = new org.json.JSONObject();
        for (int i = 0; i < domainConfigs.length(); i++) {
            org.json.JSONObject config = domainConfigs.getJSONObject(i);
            // DOMAIN_DNS_NAME takes precedence over DOMAIN_NAME. The chosen name is written back
            // as DOMAIN_DNS_NAME, the column the settings are matched on.
            String domainName = config.optString("DOMAIN_DNS_NAME", config.optString("DOMAIN_NAME", null));
            if (domainName == null) {
                continue;
            }
            String status = "success";
            try {
                config.put("DOMAIN_DNS_NAME", domainName);
                java.util.Hashtable<String, String> stored = getSSOProperties(domainName);
                // Credentials are required only when none are stored for the domain.
                if (!config.has("ACCOUNT_NAME") && (stored == null || !stored.containsKey("ACCOUNT_NAME"))) {
                    status = NO_CREDENTIALS;
                } else {
                    NTLMSSOUtil.setSSOConfiguration(config);
                }
            } catch (Exception ex) {
                out.log(Level.INFO, " ", ex);
                status = CREATION_ERROR;
            }
            result.put(domainName, new org.json.JSONObject().put(domainName, status));
        }
        return result;
    }
}
