/*
 * Provides values and switches for product feedback: custom fields describing the build, customer
 * and license, whether to show a rate-us prompt, and whether admin-only options apply.
 */
package com.calvodex.ads.fw.feedback;

import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSFeedbackProvider {
    private static Logger logger;
    
    public JSONObject getCustomFieldValues() {
        final JSONObject fieldValues = new JSONObject();
        // One try covers every put, so a failure is logged at INFO and the method returns whatever
        // keys were added before it; a null license code leaves LICENSE_TYPE out, since put with
        // null removes the key.
        try {
            fieldValues.put("BUILD_NUMBER", CommonUtil.getBuildNumber());
            final String customerID = CommonUtil.getCustomerId();
            fieldValues.put("CUSTOMER_ID", (customerID == null) ? "" : customerID);
            // Standalone is used only when the property is absent from the product details.
            final String buildType = CommonUtil.getProductDetails().getProperty("product.build_type", "Standalone");
            fieldValues.put("BUILD_TYPE", buildType);
            final String licenseType = LicenseManager.getLicenseCode();
            fieldValues.put("LICENSE_TYPE", licenseType);
        }
        catch (final Exception e) {
            ADSFeedbackProvider.logger.log(Level.INFO, "Exception while getting custom fields:", e);
        }
        return fieldValues;
    }
    
    public Boolean showRateUsAlert(final boolean isTrial) {
        // True for non-trial installs, false for trials.
        return !isTrial;
    }

    /**
     * Whether the admin-only feedback options (quote, trial extension) are offered; by default
     * only to admins.
     */
    public boolean includeAdminFeedbackParams(final boolean isAdmin) {
        return isAdmin;
    }
    
    static {
        ADSFeedbackProvider.logger = Logger.getLogger("ADSLogger");
    }
}
