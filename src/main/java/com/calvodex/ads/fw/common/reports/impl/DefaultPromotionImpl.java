/*
 * Supplies promotion adapters: getInstance loads a named adapter class by reflection and otherwise
 * falls back to this default, which marks every promotion visible.
 */
package com.calvodex.ads.fw.common.reports.impl;

import com.calvodex.ads.fw.common.reports.adapter.DefaultPromotionAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DefaultPromotionImpl implements DefaultPromotionAdapter {

    private static final Logger LOGGER = Logger.getLogger(DefaultPromotionImpl.class.getName());

    /**
     * Static and synchronized, so concurrent lookups are serialized; each call builds a new
     * instance rather than caching one.
     */
    public static synchronized DefaultPromotionAdapter getInstance(String className) throws Exception {
        DefaultPromotionAdapter childInstance = new DefaultPromotionImpl();
        if (className != null) {
            try {
                // The class is loaded through this class's loader without initializing it, then
                // built with its no-argument constructor; a load or construction failure is logged
                // and the default created above is returned instead.
                childInstance = (DefaultPromotionAdapter) Class.forName(className, false, DefaultPromotionImpl.class.getClassLoader()).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                LOGGER.log(Level.SEVERE, "Exception while getting instance for promotion", e);
            }
        }
        return childInstance;
    }

    @Override
    public JSONObject getPromotionDetails(JSONObject promotion) throws Exception {
        // Mutates the passed object in place and returns the same reference, so the caller's JSON
        // already carries IS_VISIBLE true.
        promotion.put("IS_VISIBLE", true);
        return promotion;
    }
}
