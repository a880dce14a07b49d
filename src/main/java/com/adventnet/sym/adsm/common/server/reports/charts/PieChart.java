/*
 * Builds the pieces of a Highcharts pie chart configuration as JSON objects (chart, title, legend,
 * tooltip, plotOptions and series) in fields inherited from HighCharts. customizeChart fills the
 * chart-level settings from a caller's Properties bag, and fillChartData turns three parallel
 * lists into the series' data points. Each setting takes the caller's value when its key is
 * present and otherwise a fixed default. getChartConfig hands back the superclass's assembled
 * configuration unchanged. Exceptions are printed and swallowed, so bad input leaves a partly
 * filled configuration rather than failing the caller.
 */
package com.adventnet.sym.adsm.common.server.reports.charts;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class having the logic to generate the configuration for pie chart with High Charts API
 *
 */
public class PieChart extends HighCharts implements ADMPCharts{

    /**
     * Steps run in a fixed order: plot options, chart options, title, legend, then tooltip. They
     * share one try, so an exception in one step skips every later step. prop must hold a Boolean
     * under showLegend, because setLegend casts and unboxes it.
     */
    public void customizeChart(Properties prop, AdventNetResourceBundle rb) {
        try {
            setPlotOptions(prop);
            setChartOptions(prop);
            setTitle(prop);
            setLegend(prop);
            if (prop.containsKey("tooltip")) {
                // The flag is raised only when a tooltip key exists, so charts without one carry
                // no tooltip settings.
                hasToolTip = true;
                setToolTip((String) prop.get("tooltip"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setToolTip(String tooltipFormat) throws Exception {
        // The caller's format string is stored as is under pointFormat, which sets the text shown
        // for each hovered point.
        tooltip.put("pointFormat", tooltipFormat);
    }

    public void setTitle(Properties prop) throws Exception {
        // A missing title key still writes a text entry, so the title object always has one; it is
        // blank when no title is given.
        String title = "";
        if (prop.containsKey("title")) {
            title = prop.getProperty("title");
        }
        this.title.put("text", title);
    }

    /**
     * Method to fill data series in compliance with High charts API
     * @param prop properties with data to be displayed within the chart
     * @param rb resource bundle having the internationalized strings
     */
    public void fillChartData(Properties prop, AdventNetResourceBundle rb) {
        try {
            JSONArray dataPointsArray = new JSONArray();
            // The series name defaults to value, and colorByPoint defaults to false.
            series.put("name", (prop.containsKey("name") ? prop.get("name") : "value"));
            series.put("colorByPoint", (prop.containsKey("colorByPoint") ? prop.get("colorByPoint") : Boolean.valueOf(false)));
            // data is a nested Properties holding three parallel lists. Index i of keys, values
            // and types forms one point, so for keys [A,B], values [3,5] and types [x,y] the
            // result is [{name:A,y:3,type:x},{name:B,y:5,type:y}].
            Properties data = (Properties) prop.get("data");
            ArrayList keys = (ArrayList) data.get("keys");
            ArrayList values = (ArrayList) data.get("values");
            ArrayList types = (ArrayList) data.get("types");

            // The loop is bounded by the size of keys, so values and types must be at least as
            // long. Otherwise the exception is caught and no data is attached to the series.
            for (int i = 0; i < keys.size(); i++) {
                JSONObject dataPoint = new JSONObject();
                dataPoint.put("name", keys.get(i));
                dataPoint.put("y", values.get(i));
                dataPoint.put("type", types.get(i));
                dataPointsArray.put(dataPoint);
            }

            // The array is attached only after every point is built, so a failure mid-loop leaves
            // the series without data rather than with a partial list.
            series.put("data", dataPointsArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method to set the plot options for the chart
     * @param prop properties having the plot options, to be displayed within the chart
     * @throws Exception if any exception occurs
     */
    public void setPlotOptions(Properties prop) throws Exception {
        // The local Properties starts empty, so every option falls back to its default when the
        // caller gives no plotOptions. The local series object shadows the inherited field.
        Properties plotOptions = new Properties();
        JSONObject pie = new JSONObject();
        JSONObject series = new JSONObject();

        if (prop.containsKey("plotOptions")) {
            plotOptions = (Properties) prop.get("plotOptions");
        }

        try {
            // Defaults are allowPointSelect true, a pointer cursor, data labels disabled and
            // showInLegend true.
            pie.put("allowPointSelect", (plotOptions.containsKey("allowPointSelect") ? plotOptions.get("allowPointSelect") : Boolean.valueOf(true)));
            pie.put("cursor", (plotOptions.containsKey("cursor") ? plotOptions.get("cursor") : "pointer"));
            JSONObject dataLabels = new JSONObject();
            dataLabels.put("enabled", false);
            pie.put("dataLabels", (plotOptions.containsKey("dataLabels") ? plotOptions.get("dataLabels") : dataLabels));
            pie.put("showInLegend", (Boolean) (plotOptions.containsKey("showInLegend") ? plotOptions.get("showInLegend") : Boolean.valueOf(true)));
            // colors is read from the top-level prop, not from plotOptions.
            if(prop.containsKey("colors")){
            pie.put("colors", prop.get("colors"));
            }

            series.put("cursor", "pointer");
            JSONObject point = new JSONObject();
            JSONObject events = new JSONObject();
            // The click handler is stored as the plain string pieChart, not as a function object.
            events.put("click", "pieChart");
            point.put("events", events);
            series.put("point", point);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // These puts sit outside the try, so the pie and series objects are stored even if
        // building them failed partway.
        this.plotOptions.put("pie", pie);
        this.plotOptions.put("series", series);

    }

    /**
     * Method to set the chart options
     * @param prop properties having the chart options to be displayed within the chart
     * @throws Exception if any exception occurs
     */
    public void setChartOptions(Properties prop) throws Exception {
        // Defaults are JSONObject.NULL for background colour and border width, so those keys are
        // written as JSON null rather than omitted. The other defaults are no shadow, type pie,
        // height 150 and width 650.
        Properties chart = new Properties();
        if (prop.containsKey("chart")) {
            chart = (Properties) prop.get("chart");
        }
        this.chart.put("plotBackgroundColor", (chart.containsKey("plotBackgroundColor") ? chart.get("plotBackgroundColor") : JSONObject.NULL));
        this.chart.put("plotBorderWidth", (chart.containsKey("plotBorderWidth") ? chart.get("plotBorderWidth") : JSONObject.NULL));
        this.chart.put("plotShadow", (chart.containsKey("plotShadow") ? chart.get("plotShadow") : Boolean.valueOf(false)));
        this.chart.put("type", (chart.containsKey("type") ? chart.get("type") : "pie"));
        this.chart.put("height", (chart.containsKey("height") ? chart.get("height") : Integer.valueOf(150)));
        this.chart.put("width", (chart.containsKey("width") ? chart.get("width") : Integer.valueOf(650)));
	}

    @Override
    public JSONObject getChartConfig() {
        // Nothing is added here; the result is whatever the superclass builds.
        JSONObject chartConfig = super.getChartConfig();
         return chartConfig;
     }

    public void setLegend(Properties prop) {
        // When showLegend is false the method returns before hasLegend is set, leaving the legend
        // object untouched.
        if (!(Boolean) prop.get("showLegend")) return;
        Properties legend = prop.containsKey("legend")? (Properties) prop.get("legend") : new Properties();//legend property might not contain values always.
        hasLegend = true;
        try {
            // Defaults place a floating, vertical legend at the right middle with a white
            // background.
            this.legend.put("layout", (legend.containsKey("layout") ? legend.get("layout") : "vertical"));
            this.legend.put("align", (legend.containsKey("align") ? legend.get("align") : "right"));
            this.legend.put("verticalAlign", (legend.containsKey("verticalAlign") ? legend.get("verticalAlign") : "middle"));
            this.legend.put("floating", (legend.containsKey("floating") ? legend.get("floating") : Boolean.valueOf(true)));
            this.legend.put("backgroundColor", (legend.containsKey("backgroundColor") ? legend.get("backgroundColor") : "#FFFFFF"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
     }

}
