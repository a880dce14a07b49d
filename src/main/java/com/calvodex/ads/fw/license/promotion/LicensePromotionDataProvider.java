/*
 * Builds the data model for the license promotion dashboard component. getDataModel looks up
 * promotion details for the request's containerId through LicensePromotionHandler and copies the
 * product ID, the dashboard content key, the lower-cased product tag and an IS_EMBER flag.
 * isDataAvailable turns true only after a non-empty model has been built. It is never reset to
 * false on this instance.
 */
package com.calvodex.ads.fw.license.promotion;

import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class LicensePromotionDataProvider implements ComponentDataProvider
{
    private boolean isDataAvailable = false;
    
    public boolean isDataAvailable()
    {
        return isDataAvailable;
    }
    
    public JSONObject getDataModel(HttpServletRequest request,JSONObject params)
    {
        JSONObject dataModel = new JSONObject();
        try
        {
            // containerId is required. A missing or non-numeric value throws, which ends up as an
            // empty model.
            JSONObject promotionDetails = LicensePromotionHandler.getRhsPromotionDetails(params.getLong("containerId"));
            if(promotionDetails != null)
            {
               dataModel.put("PRODUCT_ID",promotionDetails.optString("PRODUCT_ID",null));
               dataModel.put("PROMOTION_CONTENT",promotionDetails.optString("DASHBOARD_CONTENT",null));
               dataModel.put("PRODUCT_TAG", CommonUtil.getProductTagName(promotionDetails.getLong("PRODUCT_ID")).toLowerCase());
               // IS_EMBER defaults to false when the caller does not send it.
               dataModel.put("IS_EMBER",params.has("IS_EMBER") ? params.getBoolean("IS_EMBER") : false);
            }
            if(JSONUtil.getJSONLength(dataModel) != 0)
            {
               isDataAvailable = true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return dataModel;
    }
}
