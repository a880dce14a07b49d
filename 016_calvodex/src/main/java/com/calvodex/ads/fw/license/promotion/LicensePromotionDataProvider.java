/*
 * Builds the data model for the license promotion dashboard component from the promotion details
 * of the requesting container, and records whether anything was found.
 */
package com.calvodex.ads.fw.license.promotion;

import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class LicensePromotionDataProvider implements ComponentDataProvider {

	/**
	 * getDataModel sets this to true once it returns a non-empty model and never resets it, so the
	 * value means something only after that call.
	 */
	private boolean isDataAvailable = false;

	@Override
	public boolean isDataAvailable() {
		return this.isDataAvailable;
	}

	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
		JSONObject dataModel = new JSONObject();

		try {
			JSONObject promotionDetails = LicensePromotionHandler.getRhsPromotionDetails(params.getLong("containerId"));

			if (promotionDetails != null) {
				dataModel.put("PRODUCT_ID", promotionDetails.getString("PRODUCT_ID"));
				dataModel.put("PROMOTION_CONTENT", promotionDetails.getString("DASHBOARD_CONTENT"));
				dataModel.put("PRODUCT_TAG", CommonUtil.getProductTagName(promotionDetails.getLong("PRODUCT_ID")).toLowerCase());
				// IS_EMBER defaults to false when the caller did not send it, and the generator
				// reads and then removes this key.
				dataModel.put("IS_EMBER", params.has("IS_EMBER") ? params.getBoolean("IS_EMBER") : false);
			}

			if (JSONUtil.getJSONLength(dataModel) != 0) {
				this.isDataAvailable = true;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dataModel;
	}

}
