package com.adventnet.sym.adsm.common.server.reports.charts;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class having the logic to generate the configuration for donut chart (a pie chart with a hole)
 * with High Charts API
 */
public class DonutChart extends HighCharts implements ADMPCharts {

    public void customizeChart(Properties prop, AdventNetResourceBundle rb) {
        try {
            // Errors are only printed, and the steps after a failing one are skipped; e.g. a
            // "legend" that is not Properties leaves the tooltip unset.
            setPlotOptions(prop);
            setChartOptions(prop);
            setTitle(prop);
            setLegend(prop);
            if (prop.containsKey("tooltip")) {
                hasToolTip = true;
                // A tooltip that is not a String throws ClassCastException, caught below.
                tooltip.put("pointFormat", (String) prop.get("tooltip"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The title is either a text or Properties of title options (text, align, useHTML ...).
     */
    public void setTitle(Properties prop) throws Exception {
        Object title = prop.get("title");
        if (title instanceof Properties) {
            for (Map.Entry<Object, Object> entry : ((Properties) title).entrySet()) {
                this.title.put((String) entry.getKey(), entry.getValue());
            }
        } else {
            // A missing title gives an empty text.
            this.title.put("text", title != null ? title : "");
        }
    }

    /**
     * Only with showLegend true; the given legend options are added to the defaults.
     */
    public void setLegend(Properties prop) throws Exception {
        // Only Boolean.TRUE turns the legend on; the string "true" does not.
        if (!Boolean.TRUE.equals(prop.get("showLegend"))) {
            return;
        }
        hasLegend = true;
        legend.put("layout", "vertical");
        legend.put("align", "right");
        legend.put("verticalAlign", "middle");
        legend.put("backgroundColor", "#FFFFFF");
        if (prop.containsKey("legend")) {
            for (Map.Entry<Object, Object> entry : ((Properties) prop.get("legend")).entrySet()) {
                // A given option replaces the default of the same key.
                legend.put((String) entry.getKey(), entry.getValue());
            }
        }
    }

    public void setPlotOptions(Properties prop) throws Exception {
        Properties plotOptions = prop.containsKey("plotOptions") ? (Properties) prop.get("plotOptions") : new Properties();
        JSONObject pie = new JSONObject();
        pie.put("allowPointSelect", plotOptions.containsKey("allowPointSelect") ? plotOptions.get("allowPointSelect") : Boolean.TRUE);
        pie.put("cursor", plotOptions.containsKey("cursor") ? plotOptions.get("cursor") : "pointer");
        JSONObject dataLabels = new JSONObject();
        dataLabels.put("enabled", false);
        // Data labels are off unless plotOptions gives dataLabels.
        pie.put("dataLabels", plotOptions.containsKey("dataLabels") ? plotOptions.get("dataLabels") : dataLabels);
        pie.put("showInLegend", plotOptions.containsKey("showInLegend") ? plotOptions.get("showInLegend") : Boolean.TRUE);
        if (plotOptions.containsKey("center")) {
            pie.put("center", plotOptions.get("center"));
        }
        if (prop.containsKey("colors")) {
            pie.put("colors", prop.get("colors"));
        }
        this.plotOptions.put("pie", pie);
    }

    /**
     * Chart options come from the "chart" Properties; a height may also be given on its own.
     */
    public void setChartOptions(Properties prop) throws Exception {
        Properties chart = prop.containsKey("chart") ? (Properties) prop.get("chart") : new Properties();
        // JSONObject.NULL keeps the key with a JSON null; putting a Java null would remove the key
        // from the JSONObject.
        this.chart.put("plotBackgroundColor", chart.containsKey("plotBackgroundColor") ? chart.get("plotBackgroundColor") : JSONObject.NULL);
        this.chart.put("plotBorderWidth", chart.containsKey("plotBorderWidth") ? chart.get("plotBorderWidth") : JSONObject.NULL);
        this.chart.put("plotShadow", chart.containsKey("plotShadow") ? chart.get("plotShadow") : Boolean.FALSE);
        this.chart.put("type", "pie");
        // A height in "chart" wins over a top-level height; with neither the height is 150.
        Object height = chart.containsKey("height") ? chart.get("height") : prop.get("height");
        this.chart.put("height", height != null ? height : Integer.valueOf(150));
        if (chart.containsKey("width")) {
            this.chart.put("width", chart.get("width"));
        }
    }

    /**
     * Point i is built from the keys and values at index i of the "data" Properties; innerSize
     * makes the hole of the donut.
     */
    public void fillChartData(Properties prop, AdventNetResourceBundle rb) {
        try {
            series.put("name", prop.containsKey("name") ? prop.get("name") : "value");
            series.put("colorByPoint", prop.containsKey("colorByPoint") ? prop.get("colorByPoint") : Boolean.FALSE);
            // The "50%" default makes the hole; an innerSize of 0 gives a plain pie.
            series.put("innerSize", prop.containsKey("innerSize") ? prop.get("innerSize") : "50%");
            if (prop.containsKey("size")) {
                series.put("size", prop.get("size"));
            }
            Properties data = (Properties) prop.get("data");
            // keys and values are parallel lists. If values is shorter the loop throws and is
            // caught, leaving the series without data; extra values are ignored. A missing "data"
            // also throws and is caught.
            ArrayList keys = (ArrayList) data.get("keys");
            ArrayList values = (ArrayList) data.get("values");
            JSONArray dataPointsArray = new JSONArray();
            for (int i = 0; i < keys.size(); i++) {
                JSONObject dataPoint = new JSONObject();
                dataPoint.put("name", keys.get(i));
                dataPoint.put("y", values.get(i));
                dataPointsArray.put(dataPoint);
            }
            series.put("data", dataPointsArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
