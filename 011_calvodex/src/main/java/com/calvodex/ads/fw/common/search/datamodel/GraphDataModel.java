/*
 * Builds a time histogram of log-search hit counts for a search request, either as a JSON series
 * for the client or as a 500x300 area-chart image for export. Both public methods hand off to
 * getData, which resets a query executor, configures it from the request, runs it, and labels each
 * returned bucket with a date pattern chosen by the time slice. For export, the slice sent to the
 * query is widened, but the labels still use the requested slice's pattern. A failed query returns
 * a small flag object in place of chart data.
 */
package com.calvodex.ads.fw.common.search.datamodel;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.queryexecutor.QueryExecutor;
import com.calvodex.ads.fw.common.queryexecutor.QueryResult;
import com.calvodex.ads.fw.common.search.SearchDataFactory;
import com.calvodex.ads.fw.common.search.SearchRequest;
import com.calvodex.ads.fw.common.search.adapters.LogSearchFormattingAdapter;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.TimeUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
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

public class GraphDataModel implements SearchDataModel{

	private static final Logger LOGGER = Logger.getLogger(GraphDataModel.class.getName());

	public JSONObject getClientData(SearchRequest request) throws Exception{
		return getData(request, false);
	}

	public JSONObject getExportData(SearchRequest request) throws Exception{

		return getData(request, true);
		
	}

	private JSONObject getData(SearchRequest request, boolean isExportData) throws Exception{
		LogSearchFormattingAdapter searchImpl = SearchDataFactory.getSearchFormattingImpl(true);
		QueryExecutor queryExecutor = SearchDataFactory.getSearchQueryExecutorImpl(false);

		// clear runs before any setter so that only the values set below reach the executor.
		queryExecutor.clear();
		queryExecutor.setLogType(ObjectFactory.getServiceProperty("ads.zlogs.logtype", null));
		String reqCriteria = request.getStringCriteria();
		queryExecutor.setCriteria(reqCriteria);
		// The search API is set when there are no criteria or when SearchUtil accepts them;
		// otherwise the executor keeps whatever API it picks by default.
		if(reqCriteria == null || SearchUtil.couldSearchApiUsed(reqCriteria)) { //NO I18N
			queryExecutor.setApiName("/searchApi");
		}
		queryExecutor.setRange(request.getStartIndex(),60L);
		queryExecutor.setDate(request.getStartDate(),request.getEndDate());
		queryExecutor.setTimeZone(request.getTimeZone());
		queryExecutor.setDayHours(request.getDayHours());

		String timeSlice = request.getTimeSlice();
		// To increase the interval of timeSllice to provide better readability for chart.
		queryExecutor.setTimeSlice(isExportData ? getTimeSliceForImage(timeSlice) : timeSlice);
		
		// The pattern comes from the requested slice, not the widened one, so a 1d export queried
		// at 2d still gets "MMM dd" labels.
		String format = getHistogramFormat(timeSlice);
		
		QueryResult response = queryExecutor.execute();
		
		if(response.isSuccess()) {
			JSONObject result = response.getContent();
			
			JSONObject chartData = new JSONObject();
			JSONArray series = null;
			JSONObject seriesData = null;
			List<Object> values = null;
			DefaultCategoryDataset defaultCategoryDataset = null;
			
			String fieldName = getGraphXaxisTitle(timeSlice);
			series = new JSONArray();
			seriesData = new JSONObject();
			values = new ArrayList<Object>();
			seriesData.put("FIELD","TIME"); //NO I18N
            seriesData.put("name",fieldName); //NO I18N
            seriesData.put("timeSlice", timeSlice); //NO I18N
            // If "tableValues" is absent, values stays empty and the output is a series with no
            // data or a chart with no categories.
            JSONArray zlResponseValues = result.optJSONArray("tableValues");
            if(zlResponseValues != null) {
            	for(int i = 0; i < zlResponseValues.length(); i++) {
                    JSONObject zlResponseValue = zlResponseValues.getJSONObject(i);
                    // Example: with slice 1h the pattern "HH" in the request's time zone gives
                    // "14", and roundOfDate appends ":00:00" to make "14:00:00".
                    String time = roundOfDate(millisecondsToDate(zlResponseValue.getLong("timehisto_raw"), format, request.getTimeZone()), timeSlice); //NO I18N
                    long count =  zlResponseValue.getLong("count"); //NO I18N
                    List<Object> value = new ArrayList<Object>();
                    value.add(time);
                    value.add(count);
                    values.add(value);
                }
            }
			// The adapter receives the same list both outputs read, so any change it makes to
			// values reaches the series and the chart.
			searchImpl.postProcessResponseResult(request, values);
			
			if(isExportData) {
				
				defaultCategoryDataset = new DefaultCategoryDataset();
				
				fieldName = I18N.getInstance().getBundle().handleGetObject(fieldName).toString();
				for(Object o:values) {
					// Each entry is a [label, count] pair; the count must still be a Long after
					// post-processing for the cast below.
					List<Object> value = (List<Object>)o;
					// All points go into one row keyed by fieldName, and columns are keyed by
					// label text. Labels that repeat, such as "14:00:00" on two different days
					// under 1h, share one column, and the later value replaces the earlier one.
					defaultCategoryDataset.addValue((Long) value.get(1),fieldName,value.get(0).toString());
	            }
				
				// The chart has no title, legend, tooltips or URLs; the localized "COUNT" entry
				// labels the vertical axis.
				final JFreeChart chart = ChartFactory.createAreaChart(
						null, fieldName,
						I18N.getInstance().getBundle().handleGetObject("COUNT").toString(), defaultCategoryDataset, PlotOrientation.VERTICAL, false, false, false
				);
				
				final CategoryPlot plot = chart.getCategoryPlot();
				plot.setBackgroundPaint(new Color(247,247,247));
				plot.setOutlinePaint(Color.WHITE);
				
				plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
				plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
				// The cast holds because createAreaChart installs an AreaRenderer; series 0 is the
				// single fieldName row.
				AreaRenderer areaRenderer = (AreaRenderer) plot.getRenderer();
				areaRenderer.setSeriesPaint(0, Color.green);
				
				final ValueAxis verticalAxis = plot.getRangeAxis();
				// Counts are whole numbers, so integer tick units keep fractional ticks off the
				// vertical axis.
				verticalAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
				
				final CategoryAxis horizontalAxis = plot.getDomainAxis();
				// Labels are tilted up by pi/8 (22.5 degrees) and drawn in a 9-point font so that
				// many categories fit across 500 pixels.
				horizontalAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 8.0));
				horizontalAxis.setLabelAngle(0);
				horizontalAxis.setTickLabelFont(new Font("SansSerif",Font.PLAIN,9)); //NO I18N
				
				final BufferedImage image = new BufferedImage(500, 300, BufferedImage.TYPE_INT_RGB);
				final Graphics2D graphics = image.createGraphics();
				// The drawing rectangle matches the image size, so the chart fills the whole
				// image; the graphics context is released right after.
				chart.draw(graphics, new Rectangle2D.Double(0, 0, 500, 300));
				graphics.dispose();
				// The BufferedImage itself is stored in the JSON object, so the caller has to read
				// it back as an object rather than as text.
				chartData.put("IMAGE", image); //NO I18N
			} else {
				seriesData.putOpt("data",values);
				series.put(seriesData);
				chartData.put("series",series);
				// searchTimeTaken falls back to 0 when the result does not include it.
				chartData.put("timeTaken", result.optLong("searchTimeTaken", 0)); //NO I18N
			}
			return chartData;
		} else {
			JSONObject respJson = response.getContent();
			LOGGER.log(Level.INFO, "Result Url : {0}", respJson); //NO I18N
			int statusCode = respJson.optInt("ErrorCode"); //NO I18N
			String errorMessage = respJson.optString("Message"); //NO I18N
			JSONObject clientResponse = new JSONObject();

			// The throttle flag is set only when the code is 100 and the message matches; every
			// other failure sets the no-data flag.
			if(statusCode == 100 && "URL_ROLLING_THROTTLES_LIMIT_EXCEEDED".equals(errorMessage)) {
				clientResponse.put("THROTTLES_LIMIT_EXCEEDED", true);
			} else {
				clientResponse.put("showNoDataMessage", true);
			}
			return clientResponse;
		}
		
	}
	
	/**
	 * The six known slices map to localized unit names; any other value, including null, gets the
	 * plain string "TIME".
	 */
	private String getGraphXaxisTitle(String interval) throws Exception{
		ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle();
		if("1y".equals(interval)) { //NO I18N
			return adsResourceBundle.getString("ads.common.text.years");
		}else if("1M".equals(interval)) { //NO I18N
			return adsResourceBundle.getString("ads.common.text.months");
		}else if("1d".equals(interval)) { //NO I18N
			return adsResourceBundle.getString("ads.common.text.days");
		}else if("1h".equals(interval)) { //NO I18N
			return adsResourceBundle.getString("ads.common.text.hours");
		}else if("1m".equals(interval)) { //NO I18N
			return adsResourceBundle.getString("ads.common.text.minutes");
		}else if("1s".equals(interval)) { //NO I18N
			return adsResourceBundle.getString("ads.common.text.seconds");
		}else{
			return "TIME"; //NO I18N
		}
	}
	
	private static String millisecondsToDate(long ms, String dateFormat, TimeZone timeZone) {
		Date date = new Date(ms);
		DateFormat formatter = null;

		formatter = TimeUtil.getLocaleDateFormatter(dateFormat,
													I18NUtil.getDefaultLocale());
		formatter.setTimeZone(timeZone);

		return formatter.format(date);
	}
	
	/**
	 * Unknown or null slices fall back to "HH:mm:ss", the same pattern as 1s.
	 */
	private static String getHistogramFormat(String interval) {
		String format = null;

		if("1y".equals(interval)) { //NO I18N
			format = "yyyy"; //NO I18N
		} else if("1M".equals(interval)) { //NO I18N
			format = "yyyy MMM"; //NO I18N
		} else if("1d".equals(interval)) { //NO I18N
			format = "MMM dd"; //NO I18N
		} else if("1h".equals(interval)) { //NO I18N
			format = "HH"; //NO I18N
		} else if("1m".equals(interval)) { //NO I18N
			format = "HH:mm"; //NO I18N
		} else if("1s".equals(interval)) { //NO I18N
			format = "HH:mm:ss"; //NO I18N
		} else {
			format = "HH:mm:ss"; //NO I18N
		}

		return format;
	}
	/**
	 * Only hour and minute labels are padded, so they read as full clock times; for example, 1m
	 * turns "09:05" into "09:05:00". Other slices are returned unchanged.
	 */
	private static String roundOfDate(String date, String timeSlice) {
		if("1h".equals(timeSlice)) {
			date += ":00:00";
		} else if("1m".equals(timeSlice)) {
			date += ":00";
		}

		return date;
	}

	/**
	 * Coarsens the slice so the fixed-width image has fewer buckets: 1d becomes 2d, 1h becomes 2h,
	 * 1m becomes 4m and 1s becomes 4s; 1y, 1M and anything else pass through.
	 */
	private static String getTimeSliceForImage(String timeSlice) {
		if("1d".equals(timeSlice)) {
			timeSlice = "2d"; //NO I18N
		} else if("1h".equals(timeSlice)) {
			timeSlice = "2h"; //NO I18N
		} else if("1m".equals(timeSlice)) {
			timeSlice = "4m"; //NO I18N
		} else if("1s".equals(timeSlice)) {
			timeSlice = "4s"; //NO I18N
		}

		return timeSlice;
	}
}
