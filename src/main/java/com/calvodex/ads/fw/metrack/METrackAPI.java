/*
 * Gathers features, product and technician-count data from METrackHandler into one JSON object and
 * writes it directly to the servlet response. A single lazily created instance serves every caller
 * through getInstance.
 */
package com.calvodex.ads.fw.metrack;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class METrackAPI {
    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Volatile so that a thread skipping the lock still sees a fully constructed instance.
     */
    private volatile static METrackAPI instance = null;

    private METrackAPI()
    {
    }

    public static METrackAPI getInstance()
    {
        if(instance == null)
        {
            synchronized(METrackAPI.class)
            {
                // Checked again under the lock because another thread may have created the
                // instance while this one waited.
                if(instance == null)
                {
                    instance = new METrackAPI();
                }
            }
        }
        return instance;
    }

    public String getIntegratedProductData(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject data = new JSONObject();

        data.put("FEATURES_DATA", METrackHandler.getFeaturesData());

        data.put("PRODUCT_DATA", METrackHandler.getProductData());

        data.put("TECHNICIANS_COUNT_DATA", METrackHandler.getTechnicianCountData());

        response.getWriter().write(data.toString());

        // The body is already written, so no forward name is returned.
        return null;
    }
}
