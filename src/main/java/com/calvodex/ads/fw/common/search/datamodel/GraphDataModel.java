/*
 * Runs a time-bucketed count search through the factory-supplied query executor and shapes the
 * buckets either as a JSON chart series for the client or as a 500x300 area-chart image for
 * export. Both public entry points delegate to getData with an export flag. The static helpers
 * turn the request's time slice into an axis title, a date pattern, a label suffix and a coarser
 * slice for images. A failed query becomes a throttle flag or a no-data flag instead of chart
 * data.
 */
package com.calvodex.ads.fw.common.search.datamodel;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.queryexecutor.QueryExecutor;
import com.calvodex.ads.fw.common.queryexecutor.QueryResult;
import com.calvodex.ads.fw.common.search.SearchRequest;
import com.calvodex.ads.fw.common.search.adapters.LogSearchFormattingAdapter;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.json.JSONArray;
import org.json.JSONObject;

public class GraphDataModel implements SearchDataModel {

    private static final Logger LOGGER = Logger.getLogger(GraphDataModel.class.getName());

    @Override
    public JSONObject getClientData(SearchRequest request) throws Exception {
        return getData(request, false);
    }

    @Override
    public JSONObject getExportData(SearchRequest request) throws Exception {
        return getData(request, true);
    }

    /**
     * The isExportData flag picks one of two parallel paths: the export path fills a category
     * dataset and draws it, and the client path collects [label, count] pairs. Both read the same
     * "tableValues" buckets.
     */
    private JSONObject getData(SearchRequest request, boolean isExportData) throws Exception {
        LogSearchFormattingAdapter searchImpl = (LogSearchFormattingAdapter) ObjectFactory.getInstance().getImpl("SEARCH_FORMATTING_IMPL", true);
        QueryExecutor queryExecutor = (QueryExecutor) ObjectFactory.getInstance().getImpl("SEARCH_QUERY_EXECUTOR");
        // Cleared before any setter runs, so the request's settings below are applied to a cleared
        // executor.
        queryExecutor.clear();
        queryExecutor.setLogType(ObjectFactory.getServiceProperty("ads.zlogs.logtype", null));
        String reqCriteria = request.getStringCriteria();
        queryExecutor.setCriteria(reqCriteria);
        // A null criteria or one that SearchUtil accepts switches to /searchApi; otherwise the
        // executor keeps its own API name.
        if (reqCriteria == null || SearchUtil.couldSearchApiUsed(reqCriteria)) {
            queryExecutor.setApiName("/searchApi");
        }
        queryExecutor.setRange(request.getStartIndex(), request.getLimit());
        queryExecutor.setDate(request.getStartDate(), request.getEndDate());
        queryExecutor.setTimeZone(request.getTimeZone());
        String timeSlice = request.getTimeSlice();
        // Only the executor gets the coarser image slice, for example 1h becomes 2h. The label
        // pattern on the next line still uses the requested slice, so 2h buckets are labelled like
        // hours, such as "14:00:00".
        queryExecutor.setTimeSlice(isExportData ? getTimeSliceForImage(timeSlice) : timeSlice);
        String format = getHistogramFormat(timeSlice);

        QueryResult response = queryExecutor.execute();
        if (response.isSuccess()) {
            JSONObject result = new JSONObject(response.getContent());
            JSONObject chartData = new JSONObject();
            JSONArray series = null;
            JSONObject seriesData = null;
            List<Object> values = null;
            DefaultCategoryDataset defaultCategoryDataset = null;
            // This title is also the key looked up in the I18N bundle. Export shows the translated
            // text, while the client series name stays the untranslated key, such as "Hour".
            String fieldName = getGraphXaxisTitle(timeSlice);
            if (isExportData) {
                defaultCategoryDataset = new DefaultCategoryDataset();
                fieldName = I18N.getInstance().getBundle().handleGetObject(fieldName).toString();
            } else {
                series = new JSONArray();
                seriesData = new JSONObject();
                values = new ArrayList<>();
                seriesData.put("FIELD", "TIME");
                seriesData.put("name", fieldName);
            }
            JSONArray zlResponseValues = result.getJSONArray("tableValues");
            JSONObject zlResponseValue;
            for (int i = 0; i < zlResponseValues.length(); i++) {
                zlResponseValue = zlResponseValues.getJSONObject(i);
                // timehisto_raw is epoch milliseconds, formatted in the request's time zone. For
                // slice 1h, pattern "HH" gives "14", which roundOfDate turns into "14:00:00".
                String time = roundOfDate(millisecondsToDate(zlResponseValue.getLong("timehisto_raw"), format, request.getTimeZone()), timeSlice);
                long count = zlResponseValue.getLong("count");
                if (isExportData) {
                    // The bucket label is the column key and the axis title is the single row key.
                    // Buckets that format to the same label, such as the same hour on different
                    // days, share one category, so a later count replaces an earlier one.
                    defaultCategoryDataset.addValue(count, fieldName, time);
                } else {
                    List<Object> value = new ArrayList<>();
                    value.add(time);
                    value.add(count);
                    values.add(value);
                }
            }

            // On the export path, values is still null when it is passed here.
            searchImpl.postProcessResponseResult(request, values);

            if (isExportData) {
                // The three false arguments turn off the legend, tooltips and URLs. The range axis
                // is titled with the translated "COUNT" key.
                JFreeChart chart = ChartFactory.createAreaChart(null, fieldName, I18N.getInstance().getBundle().handleGetObject("COUNT").toString(), defaultCategoryDataset, PlotOrientation.VERTICAL, false, false, false);
                CategoryPlot plot = chart.getCategoryPlot();
                plot.setBackgroundPaint(new Color(247, 247, 247));
                plot.setOutlinePaint(Color.WHITE);
                plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
                plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
                AreaRenderer areaRenderer = (AreaRenderer) plot.getRenderer();
                areaRenderer.setSeriesPaint(0, Color.green);
                ValueAxis valueAxis = plot.getRangeAxis();
                // Integer tick units keep the count axis from showing fractional ticks.
                valueAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
                CategoryAxis axis = plot.getDomainAxis();
                // Category labels are rotated upward by pi/8 (22.5 degrees) in a 9-point font, so
                // dense time labels fit under the 500-pixel width.
                axis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 8.0));
                axis.setLabelAngle(0);
                axis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 9));
                BufferedImage img = new BufferedImage(500, 300, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2 = img.createGraphics();
                chart.draw(g2, new Rectangle2D.Double(0, 0, 500, 300));
                g2.dispose();
                // The BufferedImage object itself is stored in the JSON, not an encoded form of
                // it.
                chartData.put("IMAGE", img);
                return chartData;
            } else {
                // Client shape:
                // {"series":[{"FIELD":"TIME","name":title,"data":[[label,count],...]}],"timeTaken":ms}.
                // timeTaken falls back to 0 when searchTimeTaken is absent.
                seriesData.putOpt("data", values);
                series.put(seriesData);
                chartData.put("series", series);
                chartData.put("timeTaken", result.optLong("searchTimeTaken", 0));
                return chartData;
            }
        } else {
            JSONObject respJson = new JSONObject(response.getContent());
            /**
             * Note : If any 100 error code, need to check right here
             */
            LOGGER.log(Level.INFO, "Result Url : {0}", respJson);

            // optInt yields 0 when ErrorCode is missing. Only code 100 together with the throttle
            // message sets THROTTLES_LIMIT_EXCEEDED, and every other failure sets
            // showNoDataMessage.
            int statusCode = respJson.optInt("ErrorCode");
            String errorMessage = respJson.optString("Message");
            
            JSONObject clientResponse = new JSONObject();
            if (statusCode == 100 && "URL_ROLLING_THROTTLES_LIMIT_EXCEEDED".equals(errorMessage)) {
                clientResponse.put("THROTTLES_LIMIT_EXCEEDED", true);
            } else {
                clientResponse.put("showNoDataMessage", true);
            }
            return clientResponse;
        }
    }

    /**
     * The comparisons are case-sensitive, so "1M" means month and "1m" means minutes. Any other
     * slice, including null, gets "TIME".
     */
    private String getGraphXaxisTitle(String interval) {
        if ("1y".equals(interval)) {
            return "Year";
        } else if ("1M".equals(interval)) {
            return "Month";
        } else if ("1d".equals(interval)) {
            return "Day";
        } else if ("1h".equals(interval)) {
            return "Hour";
        } else if ("1m".equals(interval)) {
            return "Minutes";
        } else if ("1s".equals(interval)) {
            return "Seconds";
        }
        return "TIME";
    }

    private static String millisecondsToDate(long ms, String dateFormat, TimeZone timeZone) {
        Date date = new Date(ms);
        // A new SimpleDateFormat is built on each call, so no formatter is shared between calls.
        DateFormat formatter = new SimpleDateFormat(dateFormat);
        formatter.setTimeZone(timeZone);
        return formatter.format(date);
    }

    /**
     * The pattern stays in step with the slice's unit. An unknown slice falls back to the seconds
     * pattern "HH:mm:ss".
     */
    private static String getHistogramFormat(String interval) {
        if ("1y".equals(interval)) {
            return "yyyy";
        } else if ("1M".equals(interval)) {
            return "yyyy MMM";
        } else if ("1d".equals(interval)) {
            return "MMM dd";
        } else if ("1h".equals(interval)) {
            return "HH";
        } else if ("1m".equals(interval)) {
            return "HH:mm";
        } else if ("1s".equals(interval)) {
            return "HH:mm:ss";
        }
        return "HH:mm:ss";
    }

    /**
     * Pads hour and minute labels out to a full clock time. For example, "09" with 1h becomes
     * "09:00:00", and "09:30" with 1m becomes "09:30:00".
     */
    private static String roundOfDate(String date, String timeSlice) {
        if ("1h".equals(timeSlice)) {
            return date + ":" + "00" + ":" + "00";
        }
        if ("1m".equals(timeSlice)) {
            return date + ":" + "00";
        }
        return date;
    }

    /**
     * Day and hour slices are doubled, and minute and second slices become four times as long, so
     * each image has fewer buckets. 1y, 1M, null and any other value are returned unchanged.
     */
    private static String getTimeSliceForImage(String timeSlice) {
        if ("1d".equals(timeSlice)) {
            timeSlice = "2d";
        } else if ("1h".equals(timeSlice)) {
            timeSlice = "2h";
        } else if ("1m".equals(timeSlice)) {
            timeSlice = "4m";
        } else if ("1s".equals(timeSlice)) {
            timeSlice = "4s";
        }
        return timeSlice;
    }
}
