/*
 * Builds the license-details JSON sent to the client and supplies per-product active-user counts
 * for an enterprise license. getLicenseDetails gathers the base license data, build type and a
 * banner flag. When the license type is Enterprise, it adds purchased and used counts for three
 * product groups through getNumberOfUsers, relabels the type and starts a background sync in
 * EnterpriseLicenseUsageCollection. getNumberOfUsers asks a product over the REST API and falls
 * back to the counts that sync stored in the database. Failures are logged and become zero counts
 * rather than errors.
 */
package com.calvodex.ads.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.license.LicenseAPI;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AD360LicenseAPI extends LicenseAPI {
    /**
     * The field is volatile so that the double-checked locking in getInstance never hands another
     * thread a partly built instance.
     */
    private static volatile AD360LicenseAPI instance = null;
    private static Logger logger = Logger.getLogger("ADSLogger");
    private static final String IDENTITY_MANAGEMENT = "IdentityManagement";
    private static final String IDENTITY_SECURITY = "IdentitySecurity";
    private static final String IDENTITY_ACCESS = "IdentityAccess";

    public static AD360LicenseAPI getInstance() {
        if (instance == null) {
            synchronized (AD360LicenseAPI.class) {
                // This is checked again under the lock because another thread may have created the
                // instance between the first check and getting the lock.
                if (instance == null) {
                    instance = new AD360LicenseAPI();
                }
            }
        }
        return instance;
    }

    @Override
    public String getLicenseDetails(HttpServletRequest request, HttpServletResponse response) {
        JSONObject licenseDetails = new JSONObject();
        try {
            licenseDetails.put("LICENSE_DETAILS", LicenseManager.getLicenseDetails());
            licenseDetails.put("BUILD_TYPE", CommonUtil.getProductDetails().getProperty("product.build_type","Standalone"));
            // The flag is true only when the hardening feature is on and its params enable the
            // banner; with the feature off, the params are never read.
            licenseDetails.put("IS_SECURITY_ALERT_ENABLED", FeatureUtil.isFeatureEnabled("SECURITY_HARDENING") && SecurityHardeningHandler.getSecurityHardeningParams().optBoolean("IS_LICENSE_BANNER_ENABLED"));
            // This is the same object stored under LICENSE_DETAILS, so the edits below appear in
            // the written response.
            JSONObject licenseDetailsObj = licenseDetails.getJSONObject("LICENSE_DETAILS");
            // A missing type defaults to empty and counts as non-enterprise; the match ignores
            // case.
            boolean isEnterpriseLicense = licenseDetailsObj.optString("LICENSE_TYPE", "").equalsIgnoreCase("Enterprise");
            if (isEnterpriseLicense) {
                licenseDetailsObj.put("IS_CUSTOMIZED_LICENSE", true);
                getIDMLicenseDetails(licenseDetailsObj);
                getIDSLicenseDetails(licenseDetailsObj);
                getIDALicenseDetails(licenseDetailsObj);
                // This overwrites the raw type with a label key; the branch was already decided
                // above, so the change has no effect on it.
                licenseDetailsObj.put("LICENSE_TYPE", "ads.header.tab_component.license.enterprise_edition");
                // The sync runs on its own thread, so the response doesn't wait for it; the counts
                // shown now come from live calls or rows stored earlier.
                EnterpriseLicenseUsageCollection.syncEnterpriseLicense();
            }
            // The JSON is written straight to the response, and the method returns null; after an
            // exception nothing is written.
            CommonUtil.setResponseText(response, licenseDetails.toString());
        }
        catch (Exception e) {
            logger.log(Level.INFO,"Exception while getLicenseDetails : ",e);
        }
        return null;
    }

    private static void getIDSLicenseDetails(JSONObject licenseDetailsObj) {
        String purchasedIDSUsers = LicenseManager.getPropertyValue(IDENTITY_SECURITY, "NumberOfUsers");
        // A purchased count that is empty or "0" adds no keys, while "250" adds both keys; the
        // purchased value stays a string.
        if (!StringUtil.isNullOrEmpty(purchasedIDSUsers) && !purchasedIDSUsers.equalsIgnoreCase("0")) {
            Long numberOfIDSUsers = getNumberOfUsers(EnterpriseLicenseUsageCollection.getIDSProducts());
            licenseDetailsObj.put("NUMBER_OF_IDENTITY_SECURITY_USERS", numberOfIDSUsers);
            licenseDetailsObj.put("PURCHASED_IDENTITY_SECURITY_USERS", purchasedIDSUsers);
        }
    }

    private static void getIDMLicenseDetails(JSONObject licenseDetailsObj) {
        String purchasedIDMUsers = LicenseManager.getPropertyValue(IDENTITY_MANAGEMENT, "NumberOfUsers");
        if (!StringUtil.isNullOrEmpty(purchasedIDMUsers) && !purchasedIDMUsers.equalsIgnoreCase("0")) {
            Long numberOfIDMUsers = getNumberOfUsers(EnterpriseLicenseUsageCollection.getIDMProducts());
            licenseDetailsObj.put("NUMBER_OF_IDENTITY_MANAGEMENT_USERS", numberOfIDMUsers);
            licenseDetailsObj.put("PURCHASED_IDENTITY_MANAGEMENT_USERS", purchasedIDMUsers);
        }
    }
    private static void getIDALicenseDetails(JSONObject licenseDetailsObj) {
        String purchasedIDAUsers = LicenseManager.getPropertyValue(IDENTITY_ACCESS, "NumberOfUsers");
        if (!StringUtil.isNullOrEmpty(purchasedIDAUsers) && !purchasedIDAUsers.equalsIgnoreCase("0")) {
            Long numberOfIDAUsers = getNumberOfUsers(EnterpriseLicenseUsageCollection.getIDAProducts());
            licenseDetailsObj.put("NUMBER_OF_IDENTITY_ACCESS_USERS", numberOfIDAUsers);
            licenseDetailsObj.put("PURCHASED_IDENTITY_ACCESS_USERS", purchasedIDAUsers);
        }
    }

    /**
     * The type is read from the license library rather than from LicenseManager, and any failure
     * reads as not enterprise.
     */
    public static boolean isEnterprise() {
        try {
            return Wield.getInstance().getLicenseTypeString().equalsIgnoreCase("Enterprise");
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while checking enterprise license: ", e);
            return false;
        }
    }

    // Uses the first integrated product's count; falls back to the stored value when the call fails
    public static Long getNumberOfUsers(List<String> products) {
        try {
            for (String product : products) {
                try {
                    // Non-integrated products are skipped; the first integrated product ends the
                    // loop, whether it answers or fails.
                    if (CommonUtil.isProductIntegrated(product)) {
                        RestAPI restAPI = new RestAPI();
                        restAPI.execute(CommonUtil.getProductId(product), "GET_LICENSE_CONSUMPTION_DETAILS", new Properties());
                        // A null response text gives an empty object, so the count is 0, as it is
                        // when the key is absent.
                        JSONObject response = restAPI.getResponseText() != null ? new JSONObject(restAPI.getResponseText()) : new JSONObject();
                        return response.optLong("NUMBER_OF_ACTIVE_USERS", 0L);
                    }
                }
                catch (Exception e) {
                    // Messages containing either marker are not logged, but the database fallback
                    // below still runs; a null message is always logged.
                    if (e.getMessage() == null || (!e.getMessage().contains("00000006") && !e.getMessage().contains("Connection refused"))) {
                        logger.log(Level.INFO, "Exception while fetching number of users for ", product + " : " + e.getMessage());
                    }
                    return getNumberOfUsersFromDB(product);
                }
            }
        }
        catch (Exception e) {
            // This is reached only for failures outside the per-product try, such as a null list;
            // with no integrated product the loop ends and 0 is returned.
            logger.log(Level.INFO, "Exception while fetching number of Licensed Users from API calls : getNumberOfUsers() : ", e);
        }
        return 0L;
    }
    public static Long getNumberOfUsersFromDB(String productName) {
        try {
            Persistence persistence = CommonUtil.getPersistence();
            Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
            DataObject obj = persistence.get(Arrays.asList("ADSProducts", "ADSIntegratedProductLicenseConsumptionDetails"), criteria);
            // With no stored consumption row the result is 0; a non-numeric stored value throws
            // and also ends in 0.
            if (obj.containsTable("ADSIntegratedProductLicenseConsumptionDetails")) {
                return Long.parseLong(obj.getFirstRow("ADSIntegratedProductLicenseConsumptionDetails").get("NUMBER_OF_ACTIVE_USERS").toString());
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting number of Licensed Users from DB : getNumberOfUsersFromDB() : ", e);
        }
        return 0L;
    }
}
