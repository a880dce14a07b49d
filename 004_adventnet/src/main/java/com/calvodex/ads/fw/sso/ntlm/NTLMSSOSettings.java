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
            Criteria c = new Criteria(Column.getColumn("ADSSSOConfig", "DOMAIN_DNS_NAME"), domainDnsName, QueryConstants.EQUAL, false);
            CommonUtil.getPersistence().delete(c);
        } catch (Exception ex) {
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
            java.util.Iterator<String> keys = products.keys();
            while (keys.hasNext()) {
                configuredProducts.put(products.getJSONObject(keys.next()));
            }
            String storedStatus = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS");
            org.json.JSONObject productStatus = storedStatus != null ? new org.json.JSONObject(storedStatus) : new org.json.JSONObject();
            for (int i = 0; i < configuredProducts.length(); i++) {
                org.json.JSONObject product = configuredProducts.getJSONObject(i);
                productStatus.put(product.getString("ID"), product.getBoolean("IS_ENABLED"));
            }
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
}
