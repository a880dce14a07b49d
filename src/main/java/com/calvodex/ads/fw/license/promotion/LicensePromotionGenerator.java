/*
 * Turns the license promotion data model into the component output. When IS_EMBER is true, it
 * returns a wrapper naming the dashboard/license-promotion component, with JSON as the response
 * type and a one-element DATA array holding PRODUCT_ID and PRODUCT_TAG. Otherwise it returns the
 * data model itself with IS_EMBER removed. Both paths change the caller's dataModel. An exception
 * is printed and the method returns null.
 */
package com.calvodex.ads.fw.license.promotion;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.ComponentGenerator;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicensePromotionGenerator implements ComponentGenerator
{
    public JSONObject generate(JSONObject dataModel,ADSResourceBundle... rb) throws Exception
    {
        try
        {
            if(dataModel.has("IS_EMBER")  && dataModel.getBoolean("IS_EMBER"))
            {
                JSONObject componentDetails = new JSONObject();
                JSONArray data = new JSONArray();
                componentDetails.put("NAME","dashboard/license-promotion");
                componentDetails.put("responseType","JSON");
                dataModel.remove("IS_EMBER");
                // The varargs bundle is optional. With no bundle, the raw PROMOTION_CONTENT value
                // is used instead of its resource-bundle lookup.
                String content = rb.length != 0 ? rb[0].getString(dataModel.optString("PROMOTION_CONTENT",null)) : dataModel.optString("PROMOTION_CONTENT",null);
                JSONObject contentJSON = new JSONObject();
                contentJSON.put("PRODUCT_ID",dataModel.getLong("PRODUCT_ID"));
                contentJSON.put("PRODUCT_TAG",dataModel.optString("PRODUCT_TAG",null));
                data.put(contentJSON);
                componentDetails.put("DATA",data);
                return componentDetails;
            }
            else{
               dataModel.remove("IS_EMBER");
               return dataModel;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
