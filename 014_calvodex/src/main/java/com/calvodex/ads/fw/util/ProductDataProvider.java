/*
 * Supplies fixed product settings: a customer id from ZCUtil, the subject fields for a SAML
 * signing certificate, the product access URL taken from CommonUtil, and the default admin
 * credentials in online and offline forms. The JSON builders catch any exception from put, log it
 * at INFO level and still return the object. A failure can therefore produce a partly filled
 * object rather than null. No state is shared between calls except the logger.
 */
package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.me.tools.zcutil.ZCUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

/**
 * Provider for Constants related with product
 *
 */
public class ProductDataProvider {
    private static Logger logger = Logger.getLogger("ADSLogger");

    public String getCustomerID() {
        // A new ZCUtil is created on every call, and its creator id is returned unchanged.
        String customerId = new ZCUtil().getCreatorId();
        return customerId;
    }

    public JSONObject getSAMLCertConfigDetails() {
        JSONObject certDetails = new JSONObject();
        try {
            // The common name follows the product tag from CommonUtil, while the other subject
            // fields are fixed.
            certDetails.put("CN", (CommonUtil.getProductTagName()));
            certDetails.put("ORGANIZATIONALUNIT", "SSO");
            certDetails.put("ORGANIZATION", "ExampleOrg");
            certDetails.put("CITY", "Sampleville");
            certDetails.put("STATE", "SV");
            certDetails.put("COUNTRYCODE", "IN");
            certDetails.put("VALIDITY", 1);
        } catch (Exception e) {
            logger.log(Level.INFO, "error in getting certDetails " + e.getMessage());
        }
        return certDetails;
    }

    public String getProductAccessUrl() {
       // The no-argument form always passes false, leaving reverse-proxy handling to CommonUtil.
       return getProductAccessUrl(false);
    }

    public String getProductAccessUrl(boolean excludeReverseProxy) {
       return CommonUtil.getProductAccessUrl(excludeReverseProxy);
    }
    public JSONObject getDefaultAdminCredentials() {
        JSONObject credentials = new JSONObject();
        try {
            credentials.put("ADMIN_USER_NAME", "admin");
            credentials.put("SERVICE_NAME", "System");
            credentials.put("DEFAULT_PASSWORD", "admin");
            // The domain name comes from the ADSAuthenticator constant rather than a literal.
            credentials.put("DOMAIN_NAME", ADSAuthenticator.ADS_AUTHENTICATION);
        } catch (Exception e) {
            logger.log(Level.INFO, "error in getting getDefaultAdminCredentials " + e.getMessage());
        }
        return credentials;
    }

    /**
     * Returns a fixed salt, stored password value and password id, all as strings. Nothing is
     * computed here.
     */
    public JSONObject getOfflineDefaultAdminCredentials() {
        JSONObject data = new JSONObject();
        try {
            data.put("SALT", "12345678");
            data.put("PASSWORD", "Ok9/TiU3MyTL9WXKngktTV==");
            data.put("DEFAULT_PASSWORD_ID", "1");
        } catch (Exception e) {
            logger.log(Level.INFO, "error in getting getOfflineDefaultAdminCredentials " + e.getMessage());
        }
        return data;
    }
}
