package com.calvodex.ads.fw.onpremise.delegation.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianComponentsAPIAdapter;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianProperties;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * API adapter class for calling Rest API
 */
public class CentralisedTechnicianComponentsAPIAdapterImpl
        implements CentralisedTechnicianComponentsAPIAdapter {

    private static Logger out = Logger.getLogger("ADSLogger"); // No I18N

    /**
     * Calls the api asynchronously on the given executor service
     *
     * @param executorService pool to execute the API calls
     * @param productId       Called Product ID
     * @param productName     Called Product name
     * @param apiProperties   API properties
     * @param apiName         Name of API
     * @param productResponseDetails  JSON which will be appended with response after calling the api
     */
    @Override
    public void handleTechnicianApi(ExecutorService executorService,
                                    Long productId,
                                    String productName,
                                    Properties apiProperties,
                                    String apiName,
                                    JSONObject productResponseDetails,
                                    TechnicianProperties technicianProperties) throws Exception {

        // Read on the calling thread, because the worker thread does not inherit it and sets it
        // explicitly below.
        Credential credential = AuthUtil.getUserCredential();
        String operation;
        // The two generic APIs take their operation from the "action" property. Every other API
        // uses the prefix before the first underscore, e.g. "ENABLE_X" gives "ENABLE".
        if (apiName.equalsIgnoreCase("ENABLE_DISABLE_CENTRALISED_TECHNICIAN") || apiName.equalsIgnoreCase("ENABLE_DISABLE_CENTRALISED_CLIENT_TECHNICIAN")) { // Generic -- No I18N
            // generic api is being used
            operation = (String) apiProperties.get("action"); // Generic -- No I18N
        }
        else {
            operation = apiName.split("_")[0]; // Delegation Action -- No I18N
        }
        JSONObject productResponseJSON = new JSONObject();
        productResponseJSON.put("OPERATION", operation); // Generic -- No I18N
        try {
            // Returns before the call finishes. RESPONSE is filled in later by the worker, so
            // readers of productResponseDetails may not find it yet.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    RestAPI api = new RestAPI();
                    JSONObject apiResponseJSON;
                    try {
                        AuthUtil.setUserCredential(credential); // Carry the caller's credential over to the worker thread
                        api.execute(productId, apiName, apiProperties);
                        apiResponseJSON = api.getResponseJSON();
                        out.log(Level.INFO, "Technician Api called for product {0} apiName {1} \n\n response {2} ",
                                new Object[]{productName, apiName, apiResponseJSON.toString()});
                    }
                    catch (Exception e) {
                        out.log(Level.WARNING, "Failed to get valid response for product {0}, apiName {1}: {2}",
                                new Object[]{productName, apiName, e.getMessage()});
                        // On failure an empty JSON is stored, so RESPONSE is always present once
                        // the task has run.
                        apiResponseJSON = new JSONObject();
                    }

                    productResponseJSON.put("RESPONSE", apiResponseJSON);
                }
            });
        }
        catch (Exception e) {
            // Covers submission failures such as a rejected task, so the entry still carries an
            // empty RESPONSE.
            productResponseJSON.put("RESPONSE", new JSONObject()); // Generic -- No I18N
        }
        // The entry is keyed by product name, so two calls that resolve to the same name overwrite
        // each other.
        productResponseDetails.put(CommonUtil.getProductName(productId), productResponseJSON);
    }

    @Override
    public boolean isProductRunning(Long productId) {
        return JumpToHandler.isProductRunning(productId);
    }


}
