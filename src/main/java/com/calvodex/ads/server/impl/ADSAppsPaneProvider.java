/*
 * Filters the bottom-pane product list from the parent provider. Every entry passes through except
 * the free tools entry, which is kept only when those tools are installed and a path resolves for
 * the request; when kept, its click action is set to send an AJAX request.
 */
package com.calvodex.ads.server.impl;

import com.calvodex.ads.fw.appspane.AppsPaneProvider;
import com.calvodex.ads.server.common.SupportHandler;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSAppsPaneProvider extends AppsPaneProvider {
    @Override
    public JSONArray getBottomPaneProducts(HttpServletRequest request) {
        JSONArray enabledBottomPaneProducts = new JSONArray();
        JSONArray bottomPaneProducts = super.getBottomPaneProducts(request);
        try {
            for (int i = 0; i < bottomPaneProducts.length(); i++) {
                JSONObject customProduct = bottomPaneProducts.getJSONObject(i);
                // Matched by exact display name. An entry without PRODUCT_NAME throws here, so the
                // loop stops and only the entries gathered so far are returned.
                if(customProduct.get("PRODUCT_NAME").equals("CalvoDex Free Active Directory Tools")) {
                    if (SupportHandler.isFreeToolsInstalled() && SupportHandler.getFreeToolsPath(request) != null) {
                        customProduct.put("ON_CLICK_ACTION", "SEND_AJAX_REQUEST");
                        enabledBottomPaneProducts.put(customProduct);
                    }
                } else{
                    enabledBottomPaneProducts.put(customProduct);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enabledBottomPaneProducts;
    }
}
