/*
 * Builds chart option JSON (a chart block, series, x and y axes, legend, title, credits and
 * plotOptions) from a widget's ROWS and COLUMNS data. generate checks the MULTI_CHART flag: the
 * multi-chart path builds one model per numbered entry into an array, and the single-chart path
 * builds one model. Both paths set default properties first, then build series, axes and
 * plotOptions, and then merge CUSTOM_GRAPH_DATA on top of the finished model. A chart counts as 3D
 * when its rows carry more than two entries. In that case each row becomes its own series and
 * shares the first row's categories; otherwise all rows form one series. The multi-chart path
 * changes the caller's object by removing type, color and MULTI_CHART from it.
 */
package com.calvodex.ads.fw.dashboard.modules;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.ComponentGenerator;
import com.calvodex.ads.fw.dashboard.DashboardWidgetTypes;
import com.calvodex.ads.fw.dashboard.constants.ChartConstants;
import com.calvodex.ads.fw.dashboard.util.DashboardUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Builds the json model to render a chart
 */
public class ChartComponentGenerator implements ComponentGenerator {

    @Override
    public JSONObject generate(JSONObject jsonObject, ADSResourceBundle... adsResourceBundles) {
        JSONObject responseObject = new JSONObject();
        JSONArray processedModelList = new JSONArray();

        // optLong gives 0 when COMP_ID is absent, so zero skips the name lookup and the widget
        // type's default client component name is used instead.
        Long componentId = jsonObject.optLong("COMP_ID");
        String clientComponentName = componentId != 0 ? DashboardUtil.getClientComponentName(componentId) : null;
        // optBoolean returns false when the key is missing, so input without MULTI_CHART takes the
        // single-chart path.
        if (jsonObject.optBoolean("MULTI_CHART")) {
            // multiChart
            processGraphModelForMultiChart(jsonObject, processedModelList);
            responseObject.put("NAME", clientComponentName != null ? clientComponentName : DashboardWidgetTypes.getMultiChartComponentName());
            responseObject.put("DATA", processedModelList);
        } else {
            // singleChart
            JSONObject processedModel = new JSONObject();
            processGraphModelForSingleChart(jsonObject, processedModel);
            // Custom graph data is merged only after processGraphModelForSingleChart has finished,
            // so it is applied over every key built there.
            if (jsonObject.has("CUSTOM_GRAPH_DATA")) {
                JSONUtil.mergeJSON(jsonObject.getJSONObject("CUSTOM_GRAPH_DATA"), processedModel, true);
            }
            responseObject.put("DATA", processedModel);
            responseObject.put("NAME", clientComponentName != null ? clientComponentName : DashboardWidgetTypes.CHART.getDefaultClientComponentName());
        }

        responseObject.put("responseType", "JSON");
        return responseObject;

    }

    /**
     * Each row is read as [categories, data, seriesName], and row x takes colour x from
     * CHART_COLORS. If there are more rows than colours, getString throws a JSONException.
     */
    private void processSeriesDataFor3DChart(JSONArray chartRows, JSONArray series) {
        for (int x = 0; x < chartRows.length(); x++) {
            JSONObject seriesObject = new JSONObject(); // new series
            JSONArray seriesdataArray = chartRows.getJSONArray(x).getJSONArray(1); // actual data
            String zValue = chartRows.getJSONArray(x).getString(2); // z value
            seriesObject.put("data", seriesdataArray);
            seriesObject.put("name", zValue);
            seriesObject.put("color", ChartConstants.CHART_COLORS.getString(x));
            series.put(seriesObject);
        }
    }

    /**
     * The whole ROWS array becomes the data of one series, and the second column header becomes
     * its name. For example, rows [["A",3],["B",5]] give a single series with two points.
     */
    private void processSeriesDataFor2DChart(JSONArray chartRows, JSONArray series, String color, String type, JSONObject chartObject) {
        JSONObject seriesObject = new JSONObject();
        // single series
        seriesObject.put("data", chartRows);
        seriesObject.put("color", color);
        seriesObject.put("name", chartObject.getJSONArray("COLUMNS").get(1));
        seriesObject.put("showInLegend", false);
        // The legend is shown only for pie and donut types; every other type keeps the false set
        // just above.
        if (type.equals("pie") || type.equals("donut")) {
            seriesObject.put("showInLegend", true);
        }
        series.put(seriesObject);

    }

    /**
     * Replaces any existing chart, credits, title and legend entries. Only multi-chart models get
     * a fixed height of 270; single charts leave height unset.
     */
    private void setDefaultChartProperties(JSONObject processedModel, String type, boolean isMultiChart) {
        // default properties
        JSONObject chart = new JSONObject();
        chart.put("backgroundColor", "transparent");
        if (isMultiChart) {
            chart.put("height", 270);
        }
        chart.put("type", type);
        chart.put("zoomType", "xy");
        processedModel.put("chart", chart);

        processedModel.put("USE_OFFSET_HEIGHT", true);
        JSONObject credits = new JSONObject();
        credits.put("enabled", false);
        processedModel.put("credits", credits);
        processedModel.put("handleEmptyState", true);

        JSONObject legend = new JSONObject();
        legend.put("align", "right");
        legend.put("itemMarginBottom", 5);
        legend.put("itemMarginTop", 5);
        legend.put("layout", "vertical");
        legend.put("verticalAlign", "middle");

        // The title object stays in the model but is hidden through display none.
        JSONObject title = new JSONObject();
        JSONObject style = new JSONObject();
        style.put("display", "none");
        title.put("style", style);

        processedModel.put("title", title);
        processedModel.put("legend", legend);

    }

    /**
     * Only the first row is checked. For example, [["Jan","Feb"],[4,7],"Server A"] has length 3,
     * so it is 3D, while ["Jan",4] has length 2, so it is not. An empty ROWS array makes
     * getJSONArray(0) throw.
     */
    private boolean is3DChart(JSONObject chartObject) {
        return (chartObject.getJSONArray("ROWS").getJSONArray(0).length() > 2);
    }

    /**
     * Both pie and donut are configured under the "pie" key, with colours taken from CHART_COLORS
     * and data labels turned off.
     */
    private void handlePlotOptionsForNonLinearGraphs(String type, JSONObject processedModel, JSONObject plotOptions) {
        JSONObject pie = new JSONObject();
        pie.put("allowPointSelect", true);
        pie.put("colors", ChartConstants.CHART_COLORS);
        pie.put("cursor", "pointer");
        JSONObject dataLabels = new JSONObject();
        dataLabels.put("enabled", false);
        pie.put("dataLabels", dataLabels);
        pie.put("showInLegend", true);
        // A donut is drawn as a pie with a 50% inner hole. This changes chart.type, so
        // setDefaultChartProperties must already have created the "chart" object, or getJSONObject
        // throws.
        if( type.equalsIgnoreCase( "donut")){
          processedModel.getJSONObject("chart").put("type", "pie");
            pie.put("innerSize", "50%");
        }

        plotOptions.put("pie", pie);
        
    }
    /**
     * The options are stored under the chart type itself. For example, type "column" gives
     * plotOptions.column = {maxPointWidth: 30, minPointLength: 3}.
     */
    private void handlePlotOptionsForLinearGraphs(String type, JSONObject plotOptions) {
        JSONObject typeChart = new JSONObject();
        typeChart.put("maxPointWidth", 30);
        typeChart.put("minPointLength", 3);
        plotOptions.put(type, typeChart);
    }

    

    /**
     * One type and one colour, read once from the top level, apply to every chart in the list.
     */
    private void processGraphModelForMultiChart(JSONObject jsonObject, JSONArray proccessedModelList) {

        String type = jsonObject.optString("type");
        String color = jsonObject.optString("color");
        // Removing these keys changes the caller's object, and the loop's length() bound then
        // counts only the keys that remain.
        jsonObject.remove("type");
        jsonObject.remove("color");
        jsonObject.remove("MULTI_CHART");
        int r = 0;
        JSONObject chartObject = new JSONObject();
        // charts are stored under the keys "0", "1", ... in order
        while (r < jsonObject.length() && jsonObject.has(String.valueOf(r))) {
            chartObject = jsonObject.getJSONObject(String.valueOf(r));
            JSONObject processedModel = new JSONObject();
            
            setDefaultChartProperties(processedModel,type, true);

            JSONArray chartRows = chartObject.getJSONArray("ROWS");
            boolean is3DChart = is3DChart(chartObject);

            JSONArray series = new JSONArray();
            if (is3DChart) {
                processSeriesDataFor3DChart(chartRows, series);
            } else {
                processSeriesDataFor2DChart(chartRows, series, color, type, chartObject);
            }
            processedModel.put("series", series);

            JSONObject xAxis = new JSONObject();
            JSONObject titleX = new JSONObject();
            titleX.put("text", chartObject.getJSONArray("COLUMNS").get(0));
            xAxis.put("title", titleX);
            xAxis.put("minRange", 0);

            // A 2D x axis uses category mode, taking names from the data points. A 3D x axis takes
            // the first row's category list for all of its series.
            if (!is3DChart) {
                xAxis.put("type", "category");
            } else {
                JSONArray categories = chartRows.getJSONArray(0).getJSONArray(0);
                xAxis.put("categories", categories);
            }
            processedModel.put("xAxis", xAxis);

            JSONObject yAxis = new JSONObject();
            // Multi-chart models use a logarithmic y axis, while the single-chart path uses a
            // linear axis starting at 0.
            yAxis.put("type", "logarithmic");
            JSONObject titleY = new JSONObject();
            titleY.put("align", "middle");
            titleY.put("text", chartObject.getJSONArray("COLUMNS").get(1));
            yAxis.put("title", titleY);
            processedModel.put("yAxis", yAxis);

            JSONObject plotOptions = new JSONObject();
            // A 3D pie or donut gets no plotOptions entry, so an empty object is stored for it.
            if (!is3DChart) {
                if (type.equalsIgnoreCase("pie") || type.equalsIgnoreCase("donut")) {
                    handlePlotOptionsForNonLinearGraphs(type, processedModel, plotOptions);
                } else {

                    handlePlotOptionsForLinearGraphs(type, plotOptions);
                }
            } else if (!type.equalsIgnoreCase("pie") && !type.equalsIgnoreCase("donut")) {
                handlePlotOptionsForLinearGraphs(type, plotOptions);
            }
            processedModel.put("plotOptions", plotOptions);
            processedModel.put("clientComponent", DashboardWidgetTypes.CHART.getDefaultClientComponentName());


            // Each chart's own CUSTOM_GRAPH_DATA is merged last, over that chart's finished model.
            if (chartObject.has("CUSTOM_GRAPH_DATA")) {
                JSONUtil.mergeJSON(chartObject.getJSONObject("CUSTOM_GRAPH_DATA"), processedModel, true);
            }

            proccessedModelList.put(processedModel);
            r++;
        }

    }

    /**
     * Fills processedModel in place. It needs ROWS and COLUMNS, with at least two column headers,
     * and a non-empty ROWS array.
     */
    private void processGraphModelForSingleChart(JSONObject jsonObject, JSONObject processedModel) {

        JSONArray chartRows = jsonObject.getJSONArray("ROWS");
        boolean is3DChart = is3DChart(jsonObject);
        String type = jsonObject.optString("type");
        setDefaultChartProperties(processedModel,type, false);

        JSONArray series = new JSONArray();
        if (is3DChart) {
            // 3d chart

            for (int x = 0; x < chartRows.length(); x++) {
                JSONObject seriesObject = new JSONObject(); // new series
                JSONArray seriesdataArray = chartRows.getJSONArray(x).getJSONArray(1); // actual data
                String zValue = chartRows.getJSONArray(x).getString(2); // z value
                seriesObject.put("data", seriesdataArray);
                seriesObject.put("name", zValue);
                seriesObject.put("color", ChartConstants.CHART_COLORS.getString(x));
                // A fourth row element is read as a per-series options object. appendJSON returns
                // a new object, which replaces the series before it is added.
                if(chartRows.getJSONArray(x).length()>3){
                    JSONObject customOptions= chartRows.getJSONArray(x).getJSONObject(3);
                  seriesObject=   com.calvodex.ads.fw.common.util.JSONUtil.appendJSON(seriesObject, customOptions);
                }
                
                series.put(seriesObject);
            }
        } else {
            JSONObject seriesObject = new JSONObject();
            // single series
            seriesObject.put("data", chartRows);
            seriesObject.put("color", jsonObject.optString("color"));
            seriesObject.put("name", jsonObject.getJSONArray("COLUMNS").get(1));
            seriesObject.put("showInLegend", false);
            if (jsonObject.optString("type").equals("pie") || jsonObject.optString("type").equals("donut")) {
                seriesObject.put("showInLegend", true);
            }
            // CUSTOM_LABELS is attached only on the 2D series; 3D series never receive it.
            if (jsonObject.has("CUSTOM_LABELS")) {
                seriesObject.put("labels", jsonObject.getJSONArray("CUSTOM_LABELS"));
            }
            series.put(seriesObject);

        }
        processedModel.put("series", series);

        JSONObject title = new JSONObject();
        JSONObject style = new JSONObject();
        style.put("display", "none");
        title.put("style", style);

        // The labels object is always attached to the x axis. It stays empty unless the type is
        // bar, which adds ellipsis truncation for long labels.
        JSONObject labels = new JSONObject();

        processedModel.put("title", title);

        if (type.equalsIgnoreCase("bar")) {
            JSONObject textStyle = new JSONObject();
            textStyle.put("textOverflow", "ellipsis");
            labels.put("style", textStyle);
        }

        JSONObject xAxis = new JSONObject();
        JSONObject titleX = new JSONObject();
        titleX.put("text", jsonObject.getJSONArray("COLUMNS").get(0));
        xAxis.put("title", titleX);
        xAxis.put("labels", labels);

        if (!is3DChart) {
            xAxis.put("type", "category");
        } else {
            JSONArray categories = chartRows.getJSONArray(0).getJSONArray(0);
            xAxis.put("categories", categories);
        }
        // titleX was already set at the earlier put, so this second put stores the same object
        // again.
        xAxis.put("title", titleX);
        xAxis.put("min", 0);
        xAxis.put("minRange", 0);

        processedModel.put("xAxis", xAxis);

        JSONObject yAxis = new JSONObject();
        yAxis.put("type", "linear");
        yAxis.put("min", 0);
        JSONObject titleY = new JSONObject();
        titleY.put("align", "middle");
        titleY.put("text", jsonObject.getJSONArray("COLUMNS").get(1));
        yAxis.put("title", titleY);
        processedModel.put("yAxis", yAxis);

        JSONObject plotOptions = new JSONObject();
        if (!is3DChart) {
            // plotOptions
            if (jsonObject.optString("type").equalsIgnoreCase("pie") || jsonObject.optString("type").equalsIgnoreCase("donut")) {
              handlePlotOptionsForNonLinearGraphs(type,processedModel, plotOptions);
            } else {
                handlePlotOptionsForLinearGraphs(type,plotOptions);

            }

        } else {
            // For 3D data, only column and bar get the width options keyed by type. Any other 3D
            // type gets a "line" entry, whatever its type.
            if (jsonObject.optString("type").equalsIgnoreCase("column") || jsonObject.optString("type").equalsIgnoreCase("bar")) {
                handlePlotOptionsForLinearGraphs(type,plotOptions);
            } else {
                JSONObject line = new JSONObject();
                line.put("maxPointWidth", 30);

                plotOptions.put("line", line);
            }
        }
        processedModel.put("plotOptions", plotOptions);

    }
}
