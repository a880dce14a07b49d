/*
 * Gathers the build number, customer ID and build type into one JSON object that is sent along
 * with feedback.
 */
package com.calvodex.ads.fw.feedback;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.me.tools.zcutil.ZCUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Collects the custom field values sent along with the feedback.
 */
public class ADSFeedbackProvider {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public JSONObject getCustomFieldValues() {
        JSONObject fieldValues = new JSONObject();
        try {
            fieldValues.put("BUILD_NUMBER", CommonUtil.getBuildNumber());
            String customerID = new ZCUtil().getCreatorId();
            // A missing creator ID is stored as an empty string, so the CUSTOMER_ID key is still
            // present.
            fieldValues.put("CUSTOMER_ID", customerID == null ? "" : customerID);
            // Falls back to Standalone when the product details have no build type property.
            String buildType = CommonUtil.getProductDetails().getProperty("product.build_type", "Standalone");
            fieldValues.put("BUILD_TYPE", buildType);
        } catch (Exception e) {
            // Failures are only logged, so the fields gathered before the error are still
            // returned.
            logger.log(Level.INFO, "Exception while getting custom fields:", e);
        }
        return fieldValues;
    }
}
