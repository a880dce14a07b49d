/*
 * Turns the promotion data model into the response payload. When IS_EMBER is true, it wraps the
 * product id and tag in a named component descriptor; otherwise it returns the model itself.
 */
package com.calvodex.ads.fw.license.promotion;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicensePromotionGenerator implements ComponentGenerator {

	@Override
	public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception {
		try {
			if ((dataModel.has("IS_EMBER") && dataModel.getBoolean("IS_EMBER"))) {
				JSONObject componentDetails = new JSONObject();
				JSONArray data = new JSONArray();

				componentDetails.put("NAME", "dashboard/license-promotion");
				componentDetails.put("responseType", "JSON");

				// IS_EMBER is removed from the caller's model in both branches, so the flag never
				// appears in the returned payload.
				dataModel.remove("IS_EMBER");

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
			// Any failure, such as a missing PRODUCT_ID or PRODUCT_TAG key, yields null instead of
			// a thrown exception.
			return null;
		}
	}

}
