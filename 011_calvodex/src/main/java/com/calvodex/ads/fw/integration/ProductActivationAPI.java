/*
 * HTTP handlers that activate or start a product named by a request parameter, using
 * ProductActivationHandler for the work. Each writes a JSON object directly to the response
 * writer, with localized text under sSTATUS on success or eSTATUS on failure, and returns null.
 * Exceptions from the bundle lookup or the writer propagate to the caller.
 */
package com.calvodex.ads.fw.integration;

import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * This class has exposed the API's to activate and start integrated products.
 */

public class ProductActivationAPI {
    /**
     * Lazily created singleton using volatile double-checked locking, the same pattern as
     * IntegrationSettingsAPI.
     */
    private static volatile ProductActivationAPI instance = null;

    public static ProductActivationAPI getInstance() {
        if (instance == null) {
            synchronized (ProductActivationAPI.class) {
                if (instance == null) {
                    instance = new ProductActivationAPI();
                }
            }
        }
        return instance;
    }
    
    public String activateProduct(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject status = new JSONObject();
        String pName = request.getParameter("pName");
        // Any false result gives the generic fail text, including a false caused by an exception
        // that activateProduct caught internally.
        if (ProductActivationHandler.activateProduct(pName)) {
            status.put("sSTATUS", rb.getString("ads.common.text.success"));
        } else {
            status.put("eSTATUS", rb.getString("ads.common.text.fail"));
        }
        response.getWriter().write(status.toString());
        return null;
    }
    
    public String startProduct(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject status = new JSONObject();
        String productName=request.getParameter("productName");
        // With HA enabled, only the master server may start products. Other nodes are refused
        // before any start is attempted.
        if(HAHandler.isHAEnabled() && !HAHandler.isMasterServer()){
            status.put("eSTATUS", rb.getString("ads.home.layout.promotion.ha.activated.failed.msg"));
        } else if(ProductActivationHandler.startProduct(productName)){
            status.put("sSTATUS", rb.getString("ads.admin.personalize.message.success"));
        } else {
            // The startup-failed message is formatted with the product display name as its first
            // argument and the support mail id as its second.
            String supportMailId = rb.getString("ads.common.text.email");
            status.put("eSTATUS",
                MessageFormat.format(rb.getString("ads.home.layout.promotion.startup_failed"), CommonUtil.getProductDisplayName(), supportMailId));
        }
        response.getWriter().write(status.toString());
        return null;
    }

}
