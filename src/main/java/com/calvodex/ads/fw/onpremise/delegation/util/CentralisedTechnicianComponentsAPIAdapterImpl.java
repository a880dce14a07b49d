/*
 * Starts a product REST API call for a technician operation on an executor supplied by the caller
 * and records the outcome for each product. The operation label comes from the API name, and the
 * caller's credential is carried into the worker thread. The response, or an empty object on
 * failure, goes into a JSON object that is attached to productResponseDetails straight away.
 */
package com.calvodex.ads.fw.onpremise.delegation.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianComponentsAPIAdapter;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianProperties;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CentralisedTechnicianComponentsAPIAdapterImpl implements CentralisedTechnicianComponentsAPIAdapter {
	private static Logger out = Logger.getLogger("ADSLogger");

	@Override
	public void handleTechnicianApi(ExecutorService executorService, Long productId, String productName,
			Properties apiProperties, String apiName, JSONObject productResponseDetails, TechnicianProperties 
			technicianProperties) throws Exception {
		Credential credential = AuthUtil.getUserCredential();
		// For the two enable/disable API names the label comes from the action property; for any
		// other name it is the text before the first underscore, so DELETE_TECHNICIAN gives
		// DELETE.
		String operation = apiName.equalsIgnoreCase("ENABLE_DISABLE_CENTRALISED_TECHNICIAN") ||
		apiName.equalsIgnoreCase("ENABLE_DISABLE_CENTRALISED_CLIENT_TECHNICIAN") ? 
		(String)apiProperties.get("action") : apiName.split("_")[0];
		
		JSONObject productResponseJSON = new JSONObject();
		productResponseJSON.put("OPERATION", operation);

		try {
			executorService.execute(new Runnable() {
				@Override
				public void run() {
					
					RestAPI api = new RestAPI();
					JSONObject apiResponseJSON;
					try {
						// Carry the caller's credential into the worker thread
						AuthUtil.setUserCredential(credential);
						api.execute(productId, apiName, apiProperties);
						apiResponseJSON = api.getResponseJSON();
						out.log(Level.INFO, "Technician Api called for product {0} apiName {1} \n\n response {2} ",
								new Object[] { productName, apiName, apiResponseJSON.toString() });
					}
					catch (Exception exp) {
						apiResponseJSON = new JSONObject();
					}
					productResponseJSON.put("RESPONSE", apiResponseJSON);
				}
			});
		}
		catch (Exception exp) {
			productResponseJSON.put("RESPONSE", new JSONObject());
		}
		// This line does not wait for the task, so RESPONSE may appear in the attached object only
		// once the worker has finished.
		productResponseDetails.put(CommonUtil.getProductName(productId), productResponseJSON);
		
	}
}
