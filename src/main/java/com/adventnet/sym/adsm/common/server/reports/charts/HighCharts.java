package com.adventnet.sym.adsm.common.server.reports.charts;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parts of a High Charts configuration that every chart fills, and their assembly into one
 * configuration with a single data series.
 */
public abstract class HighCharts {

    protected JSONObject chartConfig = new JSONObject();
    protected JSONObject chart = new JSONObject();
    protected JSONObject title = new JSONObject();
    protected JSONObject tooltip = new JSONObject();
    protected JSONObject plotOptions = new JSONObject();
    protected JSONObject legend = new JSONObject();
    protected JSONObject series = new JSONObject();
    protected boolean hasToolTip = false;
    protected boolean hasLegend = false;

    /**
     * The tooltip and the legend are written only when they were set; credits are disabled.
     */
    public JSONObject getChartConfig() {
        // Every call writes into the same chartConfig, so calling again replaces the earlier keys
        // with the current parts instead of starting a new object.
        try {
            chartConfig.put("chart", chart);
            chartConfig.put("title", title);
            if (hasToolTip) {
                chartConfig.put("tooltip", tooltip);
            }
            chartConfig.put("plotOptions", plotOptions);
            if (hasLegend) {
                chartConfig.put("legend", legend);
            }
            // The one series object is wrapped in a one-element array, because the series key
            // holds a list of series.
            chartConfig.put("series", new JSONArray().put(series));
            // Credits are turned off on every call, whatever a subclass has set.
            JSONObject credits = new JSONObject();
            credits.put("enabled", false);
            chartConfig.put("credits", credits);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return chartConfig;
    }
}
