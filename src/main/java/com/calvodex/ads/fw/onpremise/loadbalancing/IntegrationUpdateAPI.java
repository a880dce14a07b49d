/*
 * Serves a request that changes the stored host and port of an integrated product. It reads the
 * request as JSON, loads that product's settings, overwrites HOST and PORT in the first settings
 * entry and saves that entry back. The result is written to the HTTP response as sSTATUS SUCCESS
 * or, on any exception, as eSTATUS ERROR.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing;

import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates the host and port details of an integrated product.
 *
 */
public class IntegrationUpdateAPI
{
    /**
     * A single instance is created eagerly and returned by getInstance.
     */
    private static IntegrationUpdateAPI updateAPI = new IntegrationUpdateAPI();

    public static synchronized IntegrationUpdateAPI getInstance()
    {
        return updateAPI;
    }
    
    public String updateProductDetails(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject res = new JSONObject();

        try
        {
            JSONObject req = JSONUtil.convertRequestToJSON(request);
            
            String productName = req.optString("PRODUCT_NAME", null);
            CommonUtil.getProductId(productName);
            
            JSONObject prodDetails = JumpToHandler.getProductSettings(productName);
            
            // Only the entry under the first key of the settings object is changed; an empty
            // object makes keys().next() throw, which ends in the error response.
            prodDetails.getJSONObject(String.valueOf(prodDetails.keys().next())).put("HOST",req.optString("HOST", null));
            prodDetails.getJSONObject(String.valueOf(prodDetails.keys().next())).put("PORT",req.optString("PORT", null));
            
            JumpToHandler.updateSettings(prodDetails.getJSONObject(String.valueOf(prodDetails.keys().next())));
            res.put("sSTATUS","SUCCESS");
        }
        catch (Exception e)
        {
            e.printStackTrace();

            try
            {
                res.put("eSTATUS","ERROR");
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }

        }
        CommonUtil.setResponseJSON(response,res);

        // The answer travels only through the response, and the return value is always null.
        return null;
    }

}
