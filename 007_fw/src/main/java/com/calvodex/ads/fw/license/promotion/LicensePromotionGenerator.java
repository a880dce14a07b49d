/*
 * Turns a license promotion data model into the descriptor the layout renders. For Ember requests
 * it builds a dashboard/license-promotion JSON component whose DATA array holds one object with
 * the product id and tag. Otherwise it returns the model itself. In both branches IS_EMBER is
 * removed from the passed-in object, so the caller sees it changed.
 */
package com.calvodex.ads.fw.license.promotion;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicensePromotionGenerator implements ComponentGenerator {

    public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception
    {
        try {
            if (dataModel.has("IS_EMBER") && dataModel.getBoolean("IS_EMBER")) {
                JSONObject componentDetails = new JSONObject();
                JSONArray data = new JSONArray();
                componentDetails.put("NAME", "dashboard/license-promotion");
                componentDetails.put("responseType", "JSON");
                dataModel.remove("IS_EMBER");
                // If PROMOTION_CONTENT, PRODUCT_ID or PRODUCT_TAG is missing, the getter throws.
                // The exception is caught and the method returns null.
                String content = rb.length != 0 ? rb[0].getString(dataModel.getString("PROMOTION_CONTENT")) : dataModel.getString("PROMOTION_CONTENT");
                JSONObject contentJSON = new JSONObject();
                contentJSON.put("PRODUCT_ID", dataModel.getLong("PRODUCT_ID"));
                contentJSON.put("PRODUCT_TAG", dataModel.getString("PRODUCT_TAG"));
                data.put(contentJSON);
                componentDetails.put("DATA", data);
                return componentDetails;
            } else {
                dataModel.remove("IS_EMBER");
                return dataModel;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
