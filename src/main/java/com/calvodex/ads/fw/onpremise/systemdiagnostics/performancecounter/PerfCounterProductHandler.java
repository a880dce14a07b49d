package com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter;

import org.json.JSONArray;
import org.json.JSONObject;

public interface PerfCounterProductHandler {

    /**
     * Lets a product skip scheduled collection for one configured category.
     */
    boolean checkIfScheduleAllowed(long configCategoryId);

    /**
     * Return string array in order the attributes to be shown in dashboard.
     * Return <b>null</b> if show in default order.
     *
     * @return String[]
     */
    public String[] getCategoryOrder();

    /**
     * To be implemented and overridden by the individual product class.
     * Return the width attribute to be set to the chart div container.
     *
     * @param attrName String category_name
     * @return String width
     */
    public String getCategoryWidth(String attrName);

    /**
     * Return the alert json for the given category.
     *
     * @param catName String category name
     * @return JSONObject alert json
     */
    public JSONObject getAlertJson(String catName);

    /**
     * Return the current details json with graph data.
     *
     * @param currDetails JSONObject current details
     * @return JSONObject graph JSON
     */
    public JSONObject getCurrentAttrGraphJSON(final JSONObject currDetails);

    /**
     * Convert trend data to graph json.
     *
     * @param trendData JSONArray trend data
     * @param catName String category
     * @return JSONObject converted graph JSON
     */
    public JSONObject convertTrendAttrToGraphJSON(final JSONArray trendData, final String catName);
}
