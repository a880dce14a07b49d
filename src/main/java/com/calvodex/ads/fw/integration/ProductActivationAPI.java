/*
 * Handles HTTP calls to activate or start a named product through ProductActivationHandler. A
 * lazily created singleton serves them, and each writes a JSON object with a localized sSTATUS on
 * success or eSTATUS on failure.
 */
package com.calvodex.ads.fw.integration;

import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ProductActivationAPI
{
    /**
     * Volatile, so double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile ProductActivationAPI instance = null;

    public static ProductActivationAPI getInstance()
    {
        if (instance == null)
        {
            synchronized (ProductActivationAPI.class)
            {
                if (instance == null)
                {
                    instance = new ProductActivationAPI();
                }
            }
        }

        return instance;
    }

    public String activateProduct(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject status = new JSONObject();
        // The product to activate comes from the pName parameter; the handler's boolean picks the
        // success or failure text.
        String pName = request.getParameter("pName");
        if (ProductActivationHandler.activateProduct(pName))
        {
            status.put("sSTATUS", rb.getString("ads.common.text.success"));
        }
        else
        {
            status.put("eSTATUS", rb.getString("ads.common.text.fail"));
        }
        response.getWriter().write(status.toString());
        return null;
    }

    public String startProduct(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject status = new JSONObject();
        String productName = request.getParameter("productName");
        // With HA enabled, only the master server may start a product. Other servers get the HA
        // failure message without calling startProduct.
        if (HAHandler.isHAEnabled() && !HAHandler.isMasterServer())
        {
            status.put("eSTATUS", rb.getString("ads.home.layout.promotion.ha.activated.failed.msg"));
        }
        else
        {
            if (ProductActivationHandler.startProduct(productName))
            {
                status.put("sSTATUS", rb.getString("ads.admin.personalize.message.success"));
            }
            else
            {
                status.put("eSTATUS", rb.getString("ads.admin.personalize.message.fail"));
            }
        }

        response.getWriter().write(status.toString());
        return null;
    }
}
