/*
 * Runs one technician API call for a product on the given executor and stores the outcome under
 * the product's name in the caller's productResponseDetails. The caller's credential is captured
 * on the calling thread and applied inside the task before RestAPI runs. OPERATION is filled right
 * away, but RESPONSE is added by the task, and the method does not wait for it.
 */
package com.calvodex.ads.fw.onpremise.delegation.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CentralisedTechnicianUtil 
{
    private static Logger out = Logger.getLogger("ADSLogger");
    public static void handleTechnicianApi(ExecutorService executorService, Long productId, String productName, Properties apiProperties, String apiName, JSONObject productResponseDetails) throws Exception 
    {
		Credential credential = AuthUtil.getUserCredential();
		String operation; 
		// For the two enable/disable API names, the operation comes from the "action" property
		// instead of the name.
		if(apiName.equalsIgnoreCase("ENABLE_DISABLE_CENTRALISED_TECHNICIAN") || apiName.equalsIgnoreCase("ENABLE_DISABLE_CENTRALISED_CLIENT_TECHNICIAN"))
		{
		    operation = (String) apiProperties.get("action");
		}
		else
		{   
			// The operation is the first segment of the API name
			String[] apiNames = apiName.split("_");
			// For example, "ADD_TECHNICIAN" gives the operation "ADD".
			operation = apiNames[0];
		}
		JSONObject productResponseJSON = new JSONObject();
		productResponseJSON.put("OPERATION", operation);
		try 
		{
			executorService.execute(new Runnable() 
			{
				@Override
				public void run() 
				{
					RestAPI api = new RestAPI();
					JSONObject apiResponseJSON;
					try {
						// The credential read on the calling thread is applied on the worker
						// thread before the call.
						AuthUtil.setUserCredential(credential);
						api.execute(productId, apiName, apiProperties);
						apiResponseJSON = api.getResponseJSON();
					    out.log(Level.INFO,"Technician Api called for product {0} apiName {1} \n\n response {2} ",new Object[] {productName,apiName,apiResponseJSON.toString()});
					}
					catch (Exception e) 
					{
						// A failed call is recorded as an empty object and the exception is not
						// logged, so an empty RESPONSE is the only sign of failure.
						apiResponseJSON = new JSONObject();
					}
					productResponseJSON.put("RESPONSE", apiResponseJSON);
				}
			});
		}
		catch (Exception e) 
        {
			// Runs only if handing the task to the executor throws, and then RESPONSE is set
			// immediately on the calling thread.
			productResponseJSON.put("RESPONSE", new JSONObject());
		}
		// The key comes from CommonUtil's name lookup, not the productName parameter, and a second
		// call for the same product replaces the earlier entry.
		productResponseDetails.put(CommonUtil.getProductName(productId), productResponseJSON);
    }
}
