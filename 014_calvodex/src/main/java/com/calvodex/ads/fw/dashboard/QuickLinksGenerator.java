/*
 * Turns the quick-links data model into output for the client. When IS_EMBER is true, it flattens
 * every link array into a single DATA array of normalized link objects. That array sits under a
 * component descriptor named "dashboard/layout-quicklinks" with a JSON response type. Otherwise it
 * returns the same model object with only IS_EMBER removed.
 */
package com.calvodex.ads.fw.dashboard;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class generates the quickLinks component from model data.
 */
public class QuickLinksGenerator implements ComponentGenerator
{

	@Override
	@SuppressWarnings("unchecked")
    public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception
    {
        if(dataModel.has("IS_EMBER") && dataModel.getBoolean("IS_EMBER")) {
            JSONObject componentDetails = new JSONObject();
            componentDetails.put("NAME", "dashboard/layout-quicklinks");
            componentDetails.put("responseType", "JSON");

            // IS_EMBER is removed before iterating, so each remaining key maps to a JSONArray of
            // links.
            dataModel.remove("IS_EMBER");

            JSONArray data = new JSONArray();

            Iterator<String> keys = dataModel.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                JSONArray links = (JSONArray) dataModel.get(key);

                for (int i = 0; i < links.length(); i++) {

                    JSONObject linkData = new JSONObject();
                    JSONObject link = (JSONObject) links.get(i);

                    linkData.put("TARGET", link.has("TARGET") ? link.getString("TARGET") : "");
                    linkData.put("PRODUCT_NAME", link.has("PRODUCT_NAME") ? link.getString("PRODUCT_NAME") : "");
                    linkData.put("IS_INTEGRATED", link.has("IS_INTEGRATED") ? link.getString("IS_INTEGRATED") : "");
                    // With org.json, putting a null value removes the key, so a link without a URL
                    // or PROMOTION_URL has no such key in the output.
                    linkData.put("PRODUCT_URL", link.has("URL") ? link.getString("URL") : null);
                    linkData.put("PROMOTION_URL", link.has("PROMOTION_URL") ? link.getString("PROMOTION_URL") : null);
                    // When a bundle is passed, DISPLAY_NAME is treated as a resource key and only
                    // the first bundle is used. A link without DISPLAY_NAME throws.
                    linkData.put("DISPLAY_NAME", rb.length != 0 ? rb[0].getString(link.getString("DISPLAY_NAME")) : link.getString("DISPLAY_NAME"));
                    data.put(linkData);
                }

            }

            componentDetails.put("DATA", data);

            return componentDetails;
        }

	    // The caller's model itself is changed and returned, not a copy.
	    dataModel.remove("IS_EMBER");
	    return dataModel;
     }
}
