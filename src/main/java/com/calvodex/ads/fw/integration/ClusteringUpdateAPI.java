/*
 * Updates the stored HOST, PORT and PROTOCOL of one integrated product from request parameters and
 * reports success or failure as JSON. A shared instance comes from getInstance, which uses
 * double-checked locking on a volatile field.
 */
package com.calvodex.ads.fw.integration;

import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ClusteringUpdateAPI {

	public static Logger logger = Logger.getLogger("ADSLogger");
	
	private static volatile ClusteringUpdateAPI instance = null;

	public static ClusteringUpdateAPI getInstance() {
		if (instance == null) {
			synchronized (ClusteringUpdateAPI.class) {
				if (instance == null) {
					instance = new ClusteringUpdateAPI();
				}
			}
		}

		return instance;
	}
	
	public String updateProductDetails(HttpServletRequest request, HttpServletResponse response){
		JSONObject res= new JSONObject();
		try{
			JSONObject req = JSONUtil.convertRequestToJSON(request);
			
			String productName = req.optString("PRODUCT_NAME", null);
			JSONObject prodDetails = JumpToHandler.getProductSettings(productName);
			
			// Works on the settings entry under the first key of the result; with org.json, put
			// with a null value removes the key, so an absent HOST, PORT or PROTOCOL parameter
			// drops that setting before the update.
			prodDetails.getJSONObject(String.valueOf(prodDetails.keys().next())).put("HOST", req.optString("HOST", null));
			prodDetails.getJSONObject(String.valueOf(prodDetails.keys().next())).put("PORT", req.optString("PORT", null));
			prodDetails.getJSONObject(String.valueOf(prodDetails.keys().next())).put("PROTOCOL", req.optString("PROTOCOL", null));
			
			JumpToHandler.updateSettings(prodDetails.getJSONObject(String.valueOf(prodDetails.keys().next())));
			
			// Any exception, including NoSuchElementException when the settings hold no keys,
			// yields eSTATUS ERROR instead; the response is written in both cases.
			res.put("sSTATUS","SUCCESS");
		} catch (Exception ex){
			logger.log(Level.SEVERE, "Exception occurred in ClusteringUpdateAPI updateProductDetails", ex);
			res.put("eSTATUS","ERROR");
		}
		
		CommonUtil.setResponseJSON(response, res);
		
		return null;
	}
}
