/*
 * Turns a quick-links data model into what the dashboard renders. When IS_EMBER is true it
 * flattens every container's link array into one DATA array, localizing display names and
 * promotion links with the first resource bundle, if given, and names the layout-quicklinks
 * component. Otherwise it returns the same model without IS_EMBER. The input object is changed in
 * place.
 */
package com.calvodex.ads.fw.dashboard;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.ComponentGenerator;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickLinksGenerator implements ComponentGenerator {

	@Override
	public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception {
		if(dataModel.has("IS_EMBER") && dataModel.getBoolean("IS_EMBER")) {
			JSONObject componentDetails = new JSONObject();
			componentDetails.put("NAME", "dashboard/layout-quicklinks");
			componentDetails.put("responseType", "JSON");
			// Removing the flag first leaves only container-id keys, so every value read below is
			// a link array.
			dataModel.remove("IS_EMBER");
			JSONArray data = new JSONArray();
			for(Iterator it = dataModel.keys(); it.hasNext();) {
				String containerId = (String)it.next();
	
				JSONArray links = (JSONArray) dataModel.get(containerId);
				for (int i = 0; i < links.length(); i++) {
					JSONObject linkData = new JSONObject();
					JSONObject link = (JSONObject) links.get(i);
					linkData.put("TARGET", link.optString("TARGET", ""));
					linkData.put("PRODUCT_NAME", link.optString("PRODUCT_NAME", ""));
					// optString turns the boolean into the text true or false, and gives an empty
					// string when the link had no product details.
					linkData.put("IS_INTEGRATED", link.optString("IS_INTEGRATED", ""));
					linkData.put("PRODUCT_URL", link.optString("URL", null));
					// A promotion link is localized only when the bundle has it as a key, or else
					// kept raw; when absent, a null value leaves no key.
					linkData.put("PROMOTION_URL", link.has("PROMOTION_URL") ? ((rb.length!=0 && rb[0].containsKey(link.optString("PROMOTION_URL", null)))?rb[0].getString(link.optString("PROMOTION_URL", null)):link.optString("PROMOTION_URL", null)) : null);
					// Unlike PROMOTION_URL, the display name always goes through the bundle when
					// one is given.
					linkData.put("DISPLAY_NAME", (rb.length!=0)?rb[0].getString(link.optString("DISPLAY_NAME", null)):link.optString("DISPLAY_NAME", null));
					data.put(linkData);
				}
			}
			componentDetails.put("DATA", data);
			return componentDetails;
		}
		dataModel.remove("IS_EMBER");
		return dataModel;
	}
	
}
