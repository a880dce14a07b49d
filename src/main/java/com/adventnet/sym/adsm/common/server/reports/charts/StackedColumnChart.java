/*
 * Builds a Highcharts stacked column chart configuration. Unlike the chart-level settings, the
 * series, xAxis and yAxis arrive prebuilt as JSON inside the caller's Properties and are kept in
 * this class's own fields. customizeChart fills chart, title, legend, tooltip and plotOptions with
 * caller values or defaults. fillChartData takes in the series and axes. getChartConfig then
 * writes everything into the inherited chartConfig. Call both fill methods before getChartConfig,
 * or the configuration carries only the empty defaults.
 */
package com.adventnet.sym.adsm.common.server.reports.charts;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class having the logic to generate the configuration for stacked column chart with High Charts API
 *
 */
public class StackedColumnChart extends HighCharts implements ADMPCharts {

    /**
     * These start empty, so getChartConfig still writes valid entries if fillChartData was never
     * called or failed early.
     */
    JSONArray seriesArray = new JSONArray();
    JSONObject xAxis = new JSONObject();
    JSONObject yAxis = new JSONObject();

    public StackedColumnChart() {
        try {
            // The type is set on construction; setChartOptions later overwrites it with the
            // caller's value or column.
            chart.put("type", "column");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }

    public void customizeChart(Properties prop, AdventNetResourceBundle rb) {
        // Steps share one try, so an exception in any of them skips the remaining ones. The
        // tooltip is set only when a tooltip key exists.
        try {
            setPlotOptions(prop);
            setChartOptions(prop);
            setTitle(prop);
            setLegend(prop);
            if (prop.containsKey("tooltip")) {
                hasToolTip = true;
                setToolTip((String) prop.get("tooltip"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setToolTip(String tooltipFormat) throws Exception {
        // The format string is stored as is for each hovered point.
        tooltip.put("pointFormat", tooltipFormat);
    }

    public void setTitle(Properties prop) throws Exception {
        // A missing title key still writes a text entry, left blank.
        String title = "";
        if (prop.containsKey("title")) {
            title = prop.getProperty("title");
        }
        this.title.put("text", title);
    }

    public void fillChartData(Properties prop, AdventNetResourceBundle rb) {
        try {
            // The series array and xAxis replace the fields by reference with the caller's
            // objects. A missing key sets the field to null.
            seriesArray = (JSONArray) prop.get("series");
            xAxis = (JSONObject) prop.get("xAxis");

            JSONObject yAxisTemp = (JSONObject) prop.get("yAxis");
            // Only min and title are copied from the caller's yAxis. min must be an Integer and
            // defaults to 0, so {"min":5} gives 5 and {} gives 0. A missing title becomes JSON
            // null.
            Integer minVal = yAxisTemp.has("min")?(Integer) yAxisTemp.get("min"):0;
            yAxis.put("min", (minVal));
            yAxis.put("title", yAxisTemp.has("title") ? (JSONObject) yAxisTemp.get("title") : JSONObject.NULL);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setPlotOptions(Properties prop) throws Exception {
        Properties plotOptions = new Properties();
        JSONObject column = new JSONObject();
        JSONObject series = new JSONObject();

        if (prop.containsKey("plotOptions")) {
            plotOptions = (Properties) prop.get("plotOptions");
        }

        try {
            // Stacking defaults to normal, and data labels default to disabled.
            column.put("stacking", (plotOptions.containsKey("stacking") ? plotOptions.get("stacking") : "normal"));
            JSONObject dataLabels = new JSONObject();
            dataLabels.put("enabled", false);
            column.put("dataLabels", (plotOptions.containsKey("dataLabels") ? plotOptions.get("dataLabels") : dataLabels));
            series.put("cursor", "pointer");
            JSONObject point = new JSONObject();
            JSONObject events = new JSONObject();
            // The click handler is stored as the plain string stackedColumnChart.
            events.put("click", "stackedColumnChart");
            point.put("events", events);
            series.put("point", point);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // These puts sit outside the try, so the column and series objects are stored even if
        // building them failed partway.
        this.plotOptions.put("column", column);
        this.plotOptions.put("series", series);

    }

    public void setChartOptions(Properties prop) throws Exception {
        // Defaults are JSON null for background colour and border width, no shadow, type column
        // and height 150. No width is set here.
        Properties chart = new Properties();
        if (prop.containsKey("chart")) {
            chart = (Properties) prop.get("chart");
        }

        this.chart.put("plotBackgroundColor", (chart.containsKey("plotBackgroundColor") ? chart.get("plotBackgroundColor") : JSONObject.NULL));
        this.chart.put("plotBorderWidth", (chart.containsKey("plotBorderWidth") ? chart.get("plotBorderWidth") : JSONObject.NULL));
        this.chart.put("plotShadow", (chart.containsKey("plotShadow") ? chart.get("plotShadow") : Boolean.valueOf(false)));
        this.chart.put("type", (chart.containsKey("type") ? chart.get("type") : "column"));
        this.chart.put("height", (chart.containsKey("height") ? chart.get("height") : Integer.valueOf(150)));
	}
    
    public void setLegend(Properties prop){
    	// A missing showLegend key counts as false, so the legend is skipped and hasLegend stays
    	// unchanged.
    	if(!(((Boolean)(prop.containsKey("showLegend") ? prop.get("showLegend") : Boolean.valueOf(false)))).booleanValue()){return;}
    	   Properties legend = prop.containsKey("legend")?(Properties)prop.get("legend"):new Properties();
           hasLegend = true;
           try {
       		this.legend.put("layout", (legend.containsKey("layout") ? legend.get("layout") : "vertical"));
       		this.legend.put("align", (legend.containsKey("align") ? legend.get("align") : "right"));
       		// Defaults give a non-floating, vertical legend at the top right with a white
       		// background.
       		this.legend.put("verticalAlign", (legend.containsKey("verticalAlign") ? legend.get("verticalAlign") : "top"));
       		this.legend.put("floating", (legend.containsKey("floating") ? legend.get("floating") : Boolean.valueOf(false)));
       		this.legend.put("backgroundColor", (legend.containsKey("backgroundColor") ? legend.get("backgroundColor") : "#FFFFFF"));
           } catch (Exception ex) {
               ex.printStackTrace();
           }
    }

    public JSONObject getChartConfig() {
        try {
            // Every call writes into the same inherited chartConfig, so repeated calls overwrite
            // the same keys. The legend is written even when hasLegend is false, while the tooltip
            // is written only when hasToolTip is set.
            chartConfig.put("chart", chart);
            chartConfig.put("title", title);
            if (hasToolTip) {
                chartConfig.put("tooltip", tooltip);
            }
            chartConfig.put("plotOptions", plotOptions);
            chartConfig.put("legend", legend);
            chartConfig.put("xAxis", xAxis);
            chartConfig.put("yAxis", yAxis);
            chartConfig.put("series", seriesArray);
            
            JSONObject credits =  new JSONObject();
            // The credits block is always switched off.
            credits.put("enabled", false);
            chartConfig.put("credits", credits);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return chartConfig;
    }
}
