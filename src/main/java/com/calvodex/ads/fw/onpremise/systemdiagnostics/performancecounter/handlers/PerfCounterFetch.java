/*
 * Reads performance-counter data for a named attribute in two shapes: a current snapshot and a
 * per-category trend. The snapshot path calls the util's fetch invoker only when the request is
 * for today; otherwise it returns an object flagged for the empty state. The trend path loads the
 * attribute's categories together with their mapping rows in one DataObject. It then asks the util
 * for each category's trend between the given times. The overloads without a node id pass null
 * through to the util.
 */
package com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.handlers;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.constants.GenericConstants;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.constants.PerfCounterConstants.FWPCCATEGORIES;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.constants.PerfCounterConstants.FWPCCATEGORYATTRIBUTEMAPPING;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.constants.PerfCounterConstants.FWPCCONFIGCATEGORYMAPPING;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.util.PerfCounterUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PerfCounterFetch {
    private static final Logger LOGGER = Logger.getLogger(PerfCounterFetch.class.getName());

    public static JSONObject fetchCurrentAttribute(String attributeName, boolean isToday) {
        return fetchCurrentAttribute(attributeName, isToday, null);
    }

    public static JSONObject fetchCurrentAttribute(String attributeName, boolean isToday, Long nodeId) {
        JSONObject pcDetails = new JSONObject();
        if (isToday) {
            // The invoker's result replaces the empty object, and handleEmptyState is added
            // afterwards, so the flag is present in every response.
            pcDetails = PerfCounterUtil.fetchPCMethodInvoker(attributeName, false, nodeId);
            LOGGER.log(Level.INFO, "{0} current values: {1}", new Object[]{attributeName, pcDetails});
            pcDetails.put("handleEmptyState", false);
        } else {
            // For any day other than today no lookup is made, and the caller receives only
            // handleEmptyState set to true.
            pcDetails.put("handleEmptyState", true);
        }
        return pcDetails;
    }

    public static JSONArray fetchAttributeTrend(String attributeName, long[] startAndEndTime) {
        return fetchAttributeTrend(attributeName, startAndEndTime, null);
    }

    public static JSONArray fetchAttributeTrend(String attributeName, long[] startAndEndTime, Long nodeId) {
        JSONObject pcDetails = new JSONObject();
        JSONArray trend = new JSONArray();
        try {
            DataObject doo = PerfCounterUtil.getCategoryDOWithCri(attributeName);
            Iterator categoryIter = doo.getRows(FWPCCATEGORIES.TABLE);
            while (categoryIter.hasNext()) {
                Row categoryRow = (Row) categoryIter.next();
                // getRow with the category row returns the mapping row linked to that category. If
                // either mapping row is absent, the get below throws, the catch logs it, and the
                // trend built so far is returned.
                Row categoryAttributeMapRow = doo.getRow(FWPCCATEGORYATTRIBUTEMAPPING.TABLE, categoryRow);
                Row configCategoryMapRow = doo.getRow(FWPCCONFIGCATEGORYMAPPING.TABLE, categoryRow);
                long categoryAttributeId = (Long) categoryAttributeMapRow.get(FWPCCATEGORYATTRIBUTEMAPPING.CATEGORY_ATTRIBUTE_ID);
                long configCategoryId = (Long) configCategoryMapRow.get(FWPCCONFIGCATEGORYMAPPING.CONFIG_CATEGORY_ID);
                // startAndEndTime is passed through untouched, and the util interprets its two
                // values.
                pcDetails.put(GenericConstants.GRAPH_DATA, PerfCounterUtil.fetchTrend(categoryAttributeId, configCategoryId, startAndEndTime, nodeId));
                pcDetails.put(GenericConstants.NAME, categoryRow.get(FWPCCATEGORIES.CATEGORY_NAME));
                trend.put(pcDetails);
                // A new object for each category is needed because the array stores the reference.
                // Reusing one object would make every entry show the last category.
                pcDetails = new JSONObject();
            }
            LOGGER.log(Level.INFO, "{0} Trend values: {1}", new Object[]{attributeName, trend});
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while processing {0} fetchAttributeTrend", new Object[]{attributeName});
            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
        }
        return trend;
    }
}
