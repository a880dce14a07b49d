/*
 * Serves the promotion view through a lazily created singleton. It finds the dashboard tab for the
 * PRODUCT_NAME parameter, builds that tab's promotional component from its product details, and
 * puts the component and both product names into request attributes before returning the view name
 * "promotion".
 */
package com.calvodex.ads.fw.appspane;

import com.calvodex.ads.fw.dashboard.DashboardHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AppsPanePromotion {
    /**
     * Volatile so the double-checked locking in getInstance only ever publishes a fully built
     * instance.
     */
    private static volatile AppsPanePromotion instance = null;

    public static AppsPanePromotion getInstance() {
        if (instance == null) {
            synchronized (AppsPanePromotion.class) {
                if (instance == null) {
                    instance = new AppsPanePromotion();
                }
            }
        }
        return instance;
    }

    public String getPromotionContainer(HttpServletRequest request, HttpServletResponse response) {
        String productName = request.getParameter("PRODUCT_NAME");
        String parentProductName = request.getParameter("PARENT_PRODUCT");
        long tabId = DashboardHandler.getTabId(productName);
        JSONObject promotionComponent = DashboardHandler.getPromotionalComponent(tabId,DashboardHandler.getProductDetails(tabId));
        
        request.setAttribute("PROMOTION_COMPONENT", promotionComponent);
        request.setAttribute("PRODUCT_NAME", productName);
        request.setAttribute("PARENT_PRODUCT", parentProductName);
        return "promotion";
    }
}
