/*
 * Builds the JSON options for a half-circle gauge chart: a "pie" donut split into numTicks equal
 * coloured segments, with a "gauge" needle drawn on top at gaugeValue. Each constructor sets the
 * fields and then builds the whole object through getDefaultOptions, which assembles plot options,
 * pane, y axis and series from the other getters. The setters afterwards edit that stored object
 * in place, and getJSONData returns it. getDefaultOptions and setTickValues log JSON errors, while
 * the other setters throw them to the caller.
 */
package com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GaugeGraphGenerator {

    private static final Logger LOGGER = Logger.getLogger(GaugeGraphGenerator.class.getName());
    private int gaugeValue;
    /**
     * getSeriesData reads colours 0 to numTicks-1, so the colour array needs at least numTicks
     * entries. With fewer, the JSONException is caught in getDefaultOptions and the result has no
     * "series" or "exporting" key.
     */
    private int numTicks = 10;
    /**
     * The y value of every segment. All segments are equal, so the donut divides evenly whatever
     * this is; 10 ticks of 10 total 100.
     */
    private int pieSpacing = 10;
    private JSONArray defaultColors = new JSONArray().put("#4B9A30").put("#65BC47").put("#92C83E").put("#CFDD26").put("#F7C50F").put("#F7A70F").put("#F77A0F").put("#F74D0F").put("#CC3A1A").put("#8E230C");
    private JSONObject data;

    public GaugeGraphGenerator(int gaugeValue) {
        this.gaugeValue = gaugeValue;
        data = getDefaultOptions();
    }

    /**
     * The fields must be assigned before getDefaultOptions runs, because getSeriesData reads them.
     * setTickValues must run after it, because it needs the "yAxis" object that getDefaultOptions
     * creates.
     */
    public GaugeGraphGenerator(int gaugeValue, int numTicks, int pieSpacing, JSONArray tickPositions, JSONArray colors) {
        this.gaugeValue = gaugeValue;
        this.numTicks = numTicks;
        this.pieSpacing = pieSpacing;
        this.defaultColors = colors;
        this.data = getDefaultOptions();
        setTickValues(tickPositions);
    }

    public JSONObject getJSONData() {
        return data;
    }

    /**
     * Builds a new object on every call and does not touch the field, which the local "data"
     * hides. The keys are added in order, so an exception leaves out only the keys after the
     * failing one.
     */
    public JSONObject getDefaultOptions() {
        JSONObject data = new JSONObject();
        try {
            data.put("credits", new JSONObject().put("enabled", false));
            data.put("chart", new JSONObject().put("backgroundColor", JSONObject.NULL).put("plotBackgroundColor", JSONObject.NULL).put("plotBorderWidth", 0).put("plotShadow", false));
            data.put("title", new JSONObject().put("style", new JSONObject().put("display", "none")));
            data.put("tooltip", new JSONObject().put("backgroundColor", "#000000").put("borderWidth", 0));
            data.put("plotOptions", getPlotOptions());
            data.put("pane", getPaneOptions());
            data.put("xAxis", new JSONObject().put("title", new JSONObject().put("display", "none")).put("labels", new JSONObject().put("style", "none")));
            data.put("yAxis", getYAxisOptions());
            data.put("series", getSeriesData());
            data.put("exporting", new JSONObject().put("enabled", false));
        } catch (JSONException ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in getDefaultOptions", ex);
        }
        return data;
    }

    /**
     * Replaces the yAxis "tickPositions" with the given array.
     */
    public void setTickValues(JSONArray tickPosistions) {
        try {
            // The positions replace the default 0..100 list in steps of 10. If building failed and
            // "yAxis" is absent, the exception is only logged.
            data.getJSONObject("yAxis").put("tickPositions", tickPosistions);
        } catch (JSONException ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in setTickValues", ex);
        }
    }

    /**
     * Sets "data" on every series whose "type" matches, e.g. type "gauge" with [65] moves the
     * needle to 65. No match changes nothing, and a series with no "type" throws.
     */
    public void setSeriesData(JSONArray typeSeriesData, String type) throws JSONException {
        JSONArray series = data.getJSONArray("series");
        for (int index = 0; index < series.length(); index++) {
            JSONObject individualSeries = series.getJSONObject(index);
            if (individualSeries.get("type").equals(type)) {
                individualSeries.put("data", typeSeriesData);
            }
        }
    }

    public void setGaugeTooltip(JSONObject tooltip) throws JSONException {
        // The built options have no top-level "gauge" object, only plotOptions.gauge, so the
        // tooltip is set there.
        data.getJSONObject("plotOptions").getJSONObject("gauge").put("tooltip", tooltip);
    }

    public void setYAxisOptions(String key, JSONObject value) throws JSONException {
        data.getJSONObject("yAxis").put(key, value);
    }

    /**
     * Copies value.get(key), not value itself, so value must contain key. setOptions("chart",
     * "height", {"height":200}) sets chart.height to 200. The key "series" is always ignored.
     */
    public void setOptions(String parentKey, String key, JSONObject value) throws JSONException {
        if (!key.equals("series")) {
            data.getJSONObject(parentKey).put(key, value.get(key));
        }
    }

    /**
     * The local "data" hides the field. The pie series comes first and the gauge series second.
     */
    public JSONArray getSeriesData() throws JSONException {

        JSONArray series = new JSONArray();
        JSONObject firstSeries = new JSONObject(), serie;
        JSONArray data = new JSONArray();
        firstSeries.put("type", "pie").put("innerSize", "75%");
        // one equally sized donut chunk per tick, each with its own colour
        for (int div = 0; div < numTicks; div++) {
            serie = new JSONObject();
            serie.put("y", pieSpacing);
            serie.put("color", defaultColors.get(div));
            data.put(serie);
        }
        firstSeries.put("data", data);
        series.put(firstSeries);

        JSONObject secondSeries = new JSONObject();
        secondSeries.put("type", "gauge");
        // The needle value is wrapped in a one-element array.
        secondSeries.put("data", new JSONArray().put(gaugeValue));
        series.put(secondSeries);

        return series;
    }

    public JSONObject getYAxisOptions() throws JSONException {

        JSONObject yAxis = new JSONObject();
        // The "labels" object set here is replaced by the put a few steps below, so only the later
        // labels remain in the result.
        yAxis.put("title", new JSONObject().put("display", "none")).put("labels", new JSONObject().put("style", "none"));
        yAxis.put("offset", 100);
        yAxis.put("lineWidth", 0);
        yAxis.put("min", -3);
        yAxis.put("max", 103);
        yAxis.put("minorTickLength", 0);
        yAxis.put("tickWidth", 0);
        yAxis.put("tickPositions", new JSONArray().put(0).put(10).put(20).put(30).put(40).put(50).put(60).put(70).put(80).put(90).put(100));
        yAxis.put("labels", new JSONObject().put("enabled", true).put("callBackFunction", "gaugeFormatter").put("style", new JSONObject().put("color", "black")));
        return yAxis;
    }

    public JSONObject getPaneOptions() throws JSONException {

        JSONObject paneOptions = new JSONObject();
        // The centre [50%, 75%] and the angles -90 to 90 match the pie options, so the dial and
        // the donut share one centre and one half circle.
        paneOptions.put("center", new JSONArray().put("50%").put("75%")).put("size", "50%").put("startAngle", -90).put("endAngle", 90);
        paneOptions.put("background", new JSONObject().put("borderWidth", 0).put("backgroundColor", "none").put("innerRadius", "60%").put("outerRadius", "70%").put("shape", "arc"));

        return paneOptions;
    }

    public JSONObject getPlotOptions() throws JSONException {

        JSONObject plotOptions = new JSONObject();

        JSONObject pie = new JSONObject();
        pie.put("enableMouseTracking", false).put("borderWidth", "0").put("dataLabels", new JSONObject().put("enabled", false));
        pie.put("startAngle", -90);
        pie.put("endAngle", 90);
        pie.put("center", new JSONArray().put("50%").put("75%"));
        plotOptions.put("pie", pie);

        JSONObject gauge = new JSONObject();
        gauge.put("stickyTracking", false).put("dataLabels", new JSONObject().put("enabled", false));
        // This is the tooltip that setGaugeTooltip replaces.
        gauge.put("tooltip", new JSONObject().put("valueSuffix", "%").put("pointFormat", "<b style=\"color:#ffffff\">{point.y}</b>"));
        gauge.put("dial", new JSONObject().put("radius", "165%").put("backgroundColor", "#000000").put("borderColor", "black").put("borderWidth", 1).put("baseWidth", 10).put("topWidth", 1).put("baseLength", "0%").put("rearLength", "0%"));
        gauge.put("pivot", new JSONObject().put("radius", 10).put("borderWidth", 8).put("borderColor", "#000000").put("backgroundColor", "white"));
        plotOptions.put("gauge", gauge);

        return plotOptions;
    }
}
