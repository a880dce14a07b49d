/*
 * Answers a POST with a JSON object of the product entries returned by the jump-to settings
 * lookup, keyed by each entry's PRODUCT_NAME. Before storing an entry it sets PRODUCT_SEQ_NO. The
 * running product takes its own configured parameter, and integrated entries copy their
 * SEQUENCE_ID.
 */
package com.calvodex.ads.fw.servlet;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * The servlet is responsible for getting the Integrated Components details 
 * 
 * Request Parameters : none
 */
public class GetIntegratedComponents extends HttpServlet {

    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Invokes the servlet request
     *
     * @param request The HttpServletRequest object
     * @param response The HttpServletResponse object
     * @throws ServletException for any runtime exception
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {

        org.json.JSONObject componets = new org.json.JSONObject();
        try {
            String productName = CommonUtil.getProductName();
            org.json.JSONObject productsDetails =  JumpToHandler.getProductSettingsWPC(request);
            Iterator it = productsDetails.keys();
            String key = null;
            while (it.hasNext()) {
                key = (String) it.next();
                org.json.JSONObject product = productsDetails.getJSONObject(key);
                // optString with a null default makes a missing name fail this match rather than
                // throw. A null productName would throw here and be caught below, and nothing
                // would be written.
                if (productName.equalsIgnoreCase(product.optString("PRODUCT_NAME",null))) {
                    product.put("PRODUCT_SEQ_NO", CommonUtil.getProductParamValue("PRODUCT_SEQ_NO"));
                }
                else if(product.has("IS_INTEGRATED") && product.getBoolean("IS_INTEGRATED")){
                    product.put("PRODUCT_SEQ_NO", product.optString("SEQUENCE_ID",null));
                }
                // optString without a default gives "" for a missing name, and a later entry with
                // the same name replaces an earlier one.
                componets.put(product.optString("PRODUCT_NAME"), product);
            }
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            out.println(componets);
            out.flush();
        } catch (Exception e) {
            out.log(Level.INFO, " Exception in GetIntegratedComponents:"+e.getMessage());
        }
    }
}
