/*
 * Builds the custom field values attached to feedback (build number, customer ID, build type) and
 * decides whether the rate-us comments form is shown; both methods are stateless and independent
 * of each other.
 */
package com.calvodex.ads.fw.feedback;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSFeedbackProvider {
	private static Logger logger = Logger.getLogger("ADSLogger");

	/*
	* Method is to set ADS specific custom fields
	*/
	public JSONObject getCustomFieldValues(){
		// An exception stops filling midway, and the fields already put stay in the returned
		// object.
		JSONObject fieldValues = new JSONObject();
		try{
			fieldValues.put("BUILD_NUMBER",CommonUtil.getBuildNumber());
			String customerID = CommonUtil.getCustomerId();
			fieldValues.put("CUSTOMER_ID", customerID == null ? "" : customerID);
			// Falls back to "Standalone" when the product details have no build type entry.
			String buildType = CommonUtil.getProductDetails().getProperty("product.build_type","Standalone");
			fieldValues.put("BUILD_TYPE", buildType);
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while getting custom fields:",e);
		}
		return fieldValues ;
	}

	/*
	* Method to show comments form in rateus
	*/
	public Boolean showRateUsAlert(boolean isTrial){
		boolean showAlert = true;
		if(isTrial){
			showAlert = false;
		}
		return showAlert;
	}
}
