/*
 * Builds a chart configuration for the client from a query result that carries COLUMNS, ROWS and
 * optional type, color and custom-data keys, and wraps it with a NAME and a responseType. generate
 * chooses one of two paths: a multi-chart path that walks numbered sub-objects and produces a list
 * of models, or a single-chart path that produces one model. Each model starts from
 * setDefaultChartProperties and then gets series, axes and plotOptions. Their shape depends on
 * whether the first row holds more than two elements (the "3D" case) and on the chart type. Pie
 * and donut share one set of pie options.
 */
package com.calvodex.ads.fw.dashboard.modules;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.ComponentGenerator;
import com.calvodex.ads.fw.dashboard.DashboardWidgetTypes;
import com.calvodex.ads.fw.dashboard.constants.ChartConstants;
import com.calvodex.ads.fw.dashboard.util.DashboardUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartComponentGenerator  implements ComponentGenerator{
    private static Logger logger = Logger.getLogger("ADSLogger");

    @Override
    public JSONObject generate(JSONObject jsonObject, ADSResourceBundle... adsResourceBundles) {
        JSONObject responseObject = new JSONObject();
        JSONArray proccessedModelList = new JSONArray();
        // optLong yields 0 when COMP_ID is absent or not numeric, so 0 means "no component"; the
        // name lookup runs only for a nonzero id, and a null result falls back to a default name
        // below.
        Long componentId = jsonObject.optLong("COMP_ID");
        String clientComponentName = componentId != 0L ? DashboardUtil.getClientComponentName(componentId) : null;
        // An absent MULTI_CHART reads as false, so plain inputs take the single-chart branch.
        if (jsonObject.optBoolean("MULTI_CHART")) {
            processGraphModelForMultiChart(jsonObject, proccessedModelList);
            responseObject.put("NAME", clientComponentName != null ? clientComponentName : DashboardWidgetTypes.getMultiChartComponentName());
            responseObject.put("DATA", proccessedModelList);
        } else {
            JSONObject processedModel = new JSONObject();
            processGraphModelForSingleChart(jsonObject, processedModel);
            // Custom graph data is merged only after the whole model is built, so it is applied on
            // top of every default and computed key.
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
     * Each row is read as [categories, data, name, ...] and becomes one series: element 1 is its
     * data, element 2 its name, and row x takes colour x of CHART_COLORS. The row count must not
     * exceed the number of colours, or getString(x) fails.
     */
    private void processSeriesDataFor3DChart(JSONArray chartRows, JSONArray series) {
        for (int x = 0; x < chartRows.length(); x++) {
            JSONObject seriesObject = new JSONObject();
            JSONArray seriesdataArray = chartRows.getJSONArray(x).getJSONArray(1);
            String zValue = chartRows.getJSONArray(x).getString(2);
            seriesObject.put("data", seriesdataArray);
            seriesObject.put("name", zValue);
            seriesObject.put("color", ChartConstants.CHART_COLORS.getString(x));
            series.put(seriesObject);
        }
    }

    /**
     * The whole ROWS array becomes a single series named after the second column heading. The
     * legend entry is shown only for the exact lowercase types "pie" and "donut", because equals
     * is case-sensitive here.
     */
    private void processSeriesDataFor2DChart(JSONArray chartRows, JSONArray series, String color, String type, JSONObject chartObject) {
        JSONObject seriesObject = new JSONObject();
        seriesObject.put("data", chartRows);
        seriesObject.put("color", color);
        seriesObject.put("name", chartObject.getJSONArray("COLUMNS").get(1));
        seriesObject.put("showInLegend", false);
        if (type.equals("pie") || type.equals("donut")) {
            seriesObject.put("showInLegend", true);
        }
        series.put(seriesObject);
    }

    /**
     * These are the shared defaults for every model: a transparent background, xy zoom, credits
     * off, a vertical legend on the right and a title hidden through display none. The fixed
     * height of 270 is set only for sub-charts of a multi-chart.
     */
    private void setDefaultChartProperties(JSONObject processedModel, String type, boolean isMultiChart) {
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

        JSONObject title = new JSONObject();
        JSONObject style = new JSONObject();
        style.put("display", "none");
        title.put("style", style);

        processedModel.put("title", title);
        processedModel.put("legend", legend);

    }

    /**
     * Only the first row decides. For example, [x, y] has length 2 and is 2D, while [cats, data,
     * name] has length 3 and is 3D. An empty ROWS array throws here.
     */
    private boolean is3DChart(JSONObject chartObject) {
        return chartObject.getJSONArray("ROWS").getJSONArray(0).length() > 2;
    }

    /**
     * Requires processedModel to already hold a "chart" object, so setDefaultChartProperties must
     * run before this. A donut is rendered as a pie chart type with a 50% inner hole.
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

        if (type.equalsIgnoreCase("donut")) {
            processedModel.getJSONObject("chart").put("type", "pie");
            pie.put("innerSize", "50%");
        }
        plotOptions.put("pie", pie);
    }

    /**
     * The options are keyed by the type string itself, so type "column" yields plotOptions.column
     * with maxPointWidth 30 and minPointLength 3.
     */
    private void handlePlotOptionsForLinearGraphs(String type, JSONObject plotOptions) {
        JSONObject typeChart = new JSONObject();
        typeChart.put("maxPointWidth", 30);
        typeChart.put("minPointLength", 3);
        plotOptions.put(type, typeChart);
    }

    /**
     * type and color are read once and shared by every sub-chart. The three keys are removed from
     * the caller's object, which mutates the input.
     */
    private void processGraphModelForMultiChart(JSONObject jsonObject, JSONArray proccessedModelList) {

        String type = jsonObject.optString("type");
        String color = jsonObject.optString("color");

        jsonObject.remove("type");
        jsonObject.remove("color");
        jsonObject.remove("MULTI_CHART");
        JSONObject chartObject = new JSONObject();
        // Sub-charts are keys "0", "1", … and the loop stops at the first missing index. For
        // example, keys "0", "1", "3" process only 0 and 1. The key count is an upper bound on the
        // index.
        for (int r = 0; r < jsonObject.length() && jsonObject.has(String.valueOf(r)); r++) {
            chartObject = jsonObject.getJSONObject(String.valueOf(r));
            JSONObject processedModel = new JSONObject();

            setDefaultChartProperties(processedModel, type, true);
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
            // 2D charts use category axes taken from the point data. 3D charts share the category
            // list held in the first element of the first row.
            if (!is3DChart) {
                xAxis.put("type", "category");
            } else {
                JSONArray categories = chartRows.getJSONArray(0).getJSONArray(0);
                xAxis.put("categories", categories);
            }
            processedModel.put("xAxis", xAxis);
            JSONObject yAxis = new JSONObject();
            // Multi-charts use a logarithmic y-axis, whereas the single-chart path uses a linear
            // axis starting at 0.
            yAxis.put("type", "logarithmic");
            JSONObject titleY = new JSONObject();
            titleY.put("align", "middle");
            titleY.put("text", chartObject.getJSONArray("COLUMNS").get(1));
            yAxis.put("title", titleY);
            processedModel.put("yAxis", yAxis);
            JSONObject plotOptions = new JSONObject();
            if (!is3DChart) {
                if (type.equalsIgnoreCase("pie") || type.equalsIgnoreCase("donut")) {
                    handlePlotOptionsForNonLinearGraphs(type, processedModel, plotOptions);
                } else {
                    handlePlotOptionsForLinearGraphs(type, plotOptions);
                }
            } else {
                // A 3D pie or donut gets no plot options at all, leaving plotOptions empty.
                if (!type.equalsIgnoreCase("pie") && !type.equalsIgnoreCase("donut")) {
                    handlePlotOptionsForLinearGraphs(type, plotOptions);
                }
            }
            processedModel.put("plotOptions", plotOptions);
            processedModel.put("clientComponent", DashboardWidgetTypes.CHART.getDefaultClientComponentName());

            // Custom data is per sub-chart here, taken from each numbered entry rather than from
            // the top-level object.
            if(chartObject.has("CUSTOM_GRAPH_DATA")) {
                JSONUtil.mergeJSON(chartObject.getJSONObject("CUSTOM_GRAPH_DATA"), processedModel, true);
            }
            proccessedModelList.put(processedModel);

        }
    }

    /**
     * The 3D series loop is inlined here rather than calling processSeriesDataFor3DChart. It
     * differs in one respect: an optional fourth row element, an object of extra series options,
     * is appended to the series.
     */
    private void processGraphModelForSingleChart(JSONObject jsonObject, JSONObject processedModel) {

        JSONArray chartRows = jsonObject.getJSONArray("ROWS");
        boolean is3DChart = is3DChart(jsonObject);
        String type = jsonObject.optString("type");
        setDefaultChartProperties(processedModel, type, false);
        JSONArray series = new JSONArray();
        if (is3DChart) {
            for (int x = 0; x < chartRows.length(); x++) {
                JSONObject seriesObject = new JSONObject();
                JSONArray seriesdataArray = chartRows.getJSONArray(x).getJSONArray(1);
                String zValue = chartRows.getJSONArray(x).getString(2);
                seriesObject.put("data", seriesdataArray);
                seriesObject.put("name", zValue);
                seriesObject.put("color", ChartConstants.CHART_COLORS.getString(x));
                if (chartRows.getJSONArray(x).length() > 3) {
                    JSONObject customOptions = chartRows.getJSONArray(x).getJSONObject(3);
                    // appendJSON returns an object that replaces seriesObject, so the extra
                    // options travel with the series put below.
                    seriesObject = com.calvodex.ads.fw.common.util.JSONUtil.appendJSON(seriesObject, customOptions);
                }
                series.put(seriesObject);
            }

        } else {
            JSONObject seriesObject = new JSONObject();
            seriesObject.put("data", chartRows);
            seriesObject.put("color", jsonObject.optString("color"));
            seriesObject.put("name", jsonObject.getJSONArray("COLUMNS").get(1));
            seriesObject.put("showInLegend", false);
            if (jsonObject.optString("type").equals("pie") || jsonObject.optString("type").equals("donut")) {
                seriesObject.put("showInLegend", true);
            }
            // CUSTOM_LABELS is passed through unchanged as the series labels, and only in the 2D
            // case.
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
        processedModel.put("title", title);
        JSONObject xAxis = new JSONObject();
        JSONObject titleX = new JSONObject();
        titleX.put("text", jsonObject.getJSONArray("COLUMNS").get(0));
        xAxis.put("title", titleX);
        if (!is3DChart) {
            xAxis.put("type", "category");
        } else {
            JSONArray categories = chartRows.getJSONArray(0).getJSONArray(0);
            xAxis.put("categories", categories);
        }
        xAxis.put("title", titleX);
        // Both axes start at 0 in single charts.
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
            if (jsonObject.optString("type").equalsIgnoreCase("pie") || jsonObject.optString("type").equalsIgnoreCase("donut")) {
                handlePlotOptionsForNonLinearGraphs(type, processedModel, plotOptions);
            } else {
                handlePlotOptionsForLinearGraphs(type, plotOptions);
            }
        } else {
            // For 3D data, only column and bar get the linear-graph options. Every other type,
            // including pie and donut, gets a "line" entry with maxPointWidth 30.
            if (jsonObject.optString("type").equalsIgnoreCase("column") || jsonObject.optString("type").equalsIgnoreCase("bar")) {
                handlePlotOptionsForLinearGraphs(type, plotOptions);
            } else {
                JSONObject line = new JSONObject();
                line.put("maxPointWidth", 30);
                plotOptions.put("line", line);
            }
        }
        processedModel.put("plotOptions", plotOptions);
    }
}
