/*
 * Exposes one lazily created shared instance whose request handler merges the feature, product and
 * technician-count objects from METrackHandler into one JSON object and writes it straight to the
 * response as application/json.
 */
package com.calvodex.ads.fw.metrack;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * This class is the endpoint during integration.
 */
public class METrackAPI {
    
    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * volatile makes a fully constructed instance visible to threads that skip the synchronized
     * block.
     */
    private static volatile METrackAPI instance = null;

    private METrackAPI() {
    }

    public static METrackAPI getInstance() {
        
        if (instance == null) {

            synchronized (METrackAPI.class) {
                
                if (instance == null) {
                    instance = new METrackAPI();
                }
            }
        }
        return instance;
    }

    public String getIntegratedProductData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        JSONObject data = new JSONObject();
        data.put("FEATURES_DATA", METrackHandler.getFeaturesData());
        data.put("PRODUCT_DATA", METrackHandler.getProductData());
        data.put("TECHNICIANS_COUNT_DATA", METrackHandler.getTechnicianCountData());

        response.setContentType("application/json");
        response.getWriter().write(data.toString());

        // The body has already been written to the response, so null is returned instead of
        // content.
        return null;
    }
}
