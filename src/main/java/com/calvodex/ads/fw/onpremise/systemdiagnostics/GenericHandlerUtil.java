/*
 * Shared helpers for system diagnostics: byte-size conversion and display formatting, gauge alert
 * levels and options, trend chart option builders, and a reader of category implementation names
 * from a database table. Charts are built in two stages. getGraphData fills a flat description
 * (SERIESDATA, CATEGORIES, GRAPH_TYPE and flags), populateGraphData turns it into nested chart
 * options, and getGraphData then adjusts those options per chart type. Labels are resolved through
 * the I18N resource bundle, and most helpers log failures and return a fallback instead of
 * throwing.
 */
package com.calvodex.ads.fw.onpremise.systemdiagnostics;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.GaugeGraphGenerator;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericHandlerUtil {

	private static final Logger LOGGER = Logger.getLogger(GenericHandlerUtil.class.getName());

	public static double convertBytesToGB(long bytes) {
		// Divides by 1024^3, so 2147483648 bytes gives 2.0.
		return bytes / Math.pow(1024, 3);
	}

	public static double convertBytesToMB(long bytes) {
		return bytes / Math.pow(1024, 2);
	}

	public static double convertMBToGB(double mBytes) {
		return mBytes / 1024;
	}

	/**
	 * Picks the largest unit whose value is strictly above 1 and formats it with decFormat; plain
	 * bytes get no decimals. With "0.00", "1536" gives "1.50 KB", while "1024" is exactly 1 KB,
	 * which is not above 1, so it gives "1024 Bytes". Unparseable input or an invalid pattern
	 * returns the input unchanged.
	 */
	public static String convertSizeForDisplay(String inputData, String decFormat) {

		try {
			float size = Float.parseFloat(inputData);
			double b = size;
			double k = size / 1024.0;
			double m = size / 1024.0 / 1024.0;
			double g = size / 1024.0 / 1024.0 / 1024.0;
			double t = size / 1024.0 / 1024.0 / 1024.0 / 1024.0;

			DecimalFormat byteFormat = new DecimalFormat("0");
			DecimalFormat dec = new DecimalFormat(decFormat);
			String hrSize = null;

			if (t > 1) {
				hrSize = dec.format(t).concat(" TB");
			} else if (g > 1) {
				hrSize = dec.format(g).concat(" GB");
			} else if (m > 1) {
				hrSize = dec.format(m).concat(" MB");
			} else if (k > 1) {
				hrSize = dec.format(k).concat(" KB");
			} else {
				hrSize = byteFormat.format(b).concat(" Bytes");
			}
			return hrSize;
		} catch (Exception e) {
			return inputData;
		}
	}

	public static String getGaugeWarningStatus(int value) {
		String alertStatus = "NO_ALERT";
		// The bands are inclusive at the top: 40 is NO_ALERT, 41 to 80 is ALERT_MEDIUM, and 81 and
		// above is ALERT_HIGH.
		if (value <= 40) {
			alertStatus = "NO_ALERT";
		} else if (value <= 80) {
			alertStatus = "ALERT_MEDIUM";
		} else {
			alertStatus = "ALERT_HIGH";
		}
		return alertStatus;
	}

	public static JSONObject getGaugeParams(int gaugeValue, int height, int marginBottom, int marginTop) {
		GaugeGraphGenerator gauge = new GaugeGraphGenerator(gaugeValue);
		try {
			// Each option is wrapped in its own one-key object. A JSONException skips only the
			// remaining options, and the gauge data is still returned.
			gauge.setOptions("chart", "height", (new JSONObject()).put("height", height));
			gauge.setOptions("chart", "marginBottom", (new JSONObject()).put("marginBottom", marginBottom));
			gauge.setOptions("chart", "marginTop", (new JSONObject()).put("marginTop", marginTop));
		} catch (JSONException e) {
			LOGGER.log(Level.WARNING, "Exception occurred in getGaugeParams", e);
		}
		return gauge.getJSONData();
	}

	public static JSONArray getChartCategories(JSONArray trend, boolean isNoOfCatCommon) {
		JSONArray categories = new JSONArray();
		// When all series share one category set, the names come from the first series, so trend
		// must not be empty or getJSONObject(0) throws.
		if (isNoOfCatCommon) {
			JSONArray rows = trend.getJSONObject(0).getJSONArray("data");
			for (int i = 0; i < rows.length(); i++) {
				categories.put(((JSONObject) rows.get(i)).get("name"));
			}
		} else {
			int flag = 0;
			// Otherwise the names come from the first series that has any data points. The first
			// point sets flag, so the method returns after that series, and an all-empty trend
			// gives an empty array.
			for (int i = 0; i < trend.length(); i++) {
				if (trend.getJSONObject(i).getJSONArray("data").length() != 0) {
					JSONArray rows = trend.getJSONObject(i).getJSONArray("data");
					for (int j = 0; j < rows.length(); j++) {
						categories.put(((JSONObject) rows.get(j)).get("name"));
						flag = 1;
					}
					if (flag == 1) {
						return categories;
					}
				}
			}
		}
		return categories;
	}

	public static String getGraphYLabel(String attrName) {
		String res;
		try {
			ADSResourceBundle bundle = I18N.getInstance().getBundle();

			// CPU and memory labels are format patterns filled with their unit. Any other attrName
			// is itself used as the bundle key, and a failed lookup falls back to attrName.
			switch (attrName) {
			case "CPU_USAGE":
				res = MessageFormat.format(bundle.getString("ads.common.cpu.notation"), "(%)");
				break;

			case "MEMORY_USAGE":
				res = MessageFormat.format(bundle.getString("ads.common.ram.notation"), "(MB)");
				break;

			default:
				res = bundle.getString(attrName);
				break;

			}
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Exception occurred in getGraphYLabel", ex);
			res = attrName;
		}
		return res;
	}

	/**
	 * Requires SERIESDATA, CATEGORIES, GRAPH_TYPE and IS_STACKED. XLABEL is always looked up in
	 * the bundle; YLABEL is looked up only when YLABEL_TEXT is absent.
	 */
	public static JSONObject populateGraphData(JSONObject jsonObject) throws Exception {
		JSONObject returnObj = new JSONObject();

		JSONArray seriesData = jsonObject.getJSONArray("SERIESDATA");
		JSONArray categories = jsonObject.getJSONArray("CATEGORIES");
		Object graphType = jsonObject.get("GRAPH_TYPE");
		String xLabel = jsonObject.optString("XLABEL", null);
		String yLabel = jsonObject.optString("YLABEL", null);

		returnObj.put("xAxis",
				new JSONObject().put("categories", categories)
						.put("title", new JSONObject().put("text",
								(Object) I18N.getInstance().getBundle().getString(xLabel)))
						.put("labels", new JSONObject().put("callBackFunction", "formatter")));
		returnObj.put("credits", new JSONObject().put("enabled", false));
		returnObj.put("title", new JSONObject().put("style", new JSONObject().put("display", "none")));
		returnObj.put("chart", new JSONObject().put("type", graphType).put("zoomType", "xy").put("backgroundColor",
				"transparent"));
		returnObj.put("legend", new JSONObject().put("itemMarginTop", 5).put("itemMarginBottom", 5).put("useHTML", true)
				.put("callBackFunction", "matrixChartLabelFormatter"));
		returnObj.put("yAxis", new JSONObject().put("allowDecimals", false)
				.put("title", new JSONObject().put("text", jsonObject.has("YLABEL_TEXT") ? jsonObject.get("YLABEL_TEXT")
						: (Object) I18N.getInstance().getBundle().getString(yLabel))));
		returnObj.put("series", (Object) seriesData);
		// Adds an entry keyed by the graph type, such as plotOptions.line for a line chart, that
		// sets maxPointWidth to 30.
		returnObj.put("plotOptions",
				new JSONObject().put(String.valueOf(graphType), new JSONObject().put("maxPointWidth", 30)));
		returnObj.put("handleEmptyState", true);
		returnObj.put("lang", new JSONObject().put("thousandsSep", ""));
		returnObj.put("tooltip", new JSONObject().put("style", new JSONObject().put("width", "100%")));

		// Stacking and the logarithmic axis exclude each other. IS_LOGARITHMIC is read only when
		// the chart is not stacked or is an area chart.
		if (jsonObject.getBoolean("IS_STACKED") && !graphType.equals("area")) {
			returnObj.getJSONObject("plotOptions").put("series", new JSONObject().put("stacking", "normal"));
		} else if (jsonObject.getBoolean("IS_LOGARITHMIC")) {
			returnObj.getJSONObject("yAxis").put("type", "logarithmic").put("startOnTick", false);
		}
		return returnObj;
	}

	public static JSONObject getGraphData(JSONArray trend, JSONArray categories, String chartType, String attrName) {
		JSONObject graphData = new JSONObject();
		try {
			graphData.put("SERIESDATA", (Object) trend);
			graphData.put("CATEGORIES", (Object) categories);
			graphData.put("XLABEL", "Time");
			graphData.put("GRAPH_TYPE", (Object) chartType);
			graphData.put("IS_LOGARITHMIC", false);
			graphData.put("YLABEL_TEXT", getGraphYLabel(attrName));

			// The line branch drops the plotOptions.line entry that populateGraphData added and
			// sets plotOptions.series to circle markers instead.
			if (chartType.equals("line")) {
				graphData.put("IS_STACKED", false);
				graphData = populateGraphData(graphData);
				graphData.getJSONObject("legend").put("enabled", true);
				graphData.getJSONObject("plotOptions")
						.put("series", (Object) new JSONObject().put("marker", new JSONObject().put("symbol", "circle")))
						.remove("line");
				graphData.getJSONObject("xAxis")
						.put("crosshair", new JSONObject().put("width", "1").put("color", "#cccccc"));
			} else if (chartType.equals("area")) {
				graphData.put("IS_STACKED", false);
				graphData = populateGraphData(graphData);
				graphData.getJSONObject("legend").put("symbolRadius", 0);
			} else {
				// Any other type is stacked, so populateGraphData creates plotOptions.series with
				// stacking. The borderWidth line below needs that object and must come after the
				// call.
				graphData.put("IS_STACKED", true);
				graphData = populateGraphData(graphData);
				graphData.getJSONObject("plotOptions").getJSONObject("series").put("borderWidth", "0");
				graphData.getJSONObject("legend").put("symbolRadius", 0);

			}

			// The chart size is added here, and the tooltip below fully replaces the one from
			// populateGraphData, for every chart type.
			graphData.getJSONObject("chart").put("height", 258).put("spacingBottom", -12).put("marginBottom", 75);

			// The "Time" x label only has to resolve in the bundle during populateGraphData; its
			// title is then dropped.
			graphData.getJSONObject("xAxis").remove("title");

			graphData.put("tooltip",
					new JSONObject().put("shared", true).put("enabled", true).put("useHTML", true).put("padding", 0)
							.put("borderWidth", 0).put("format",
									new JSONObject().put("callBackFunction", "stackedColumnTTFormatter")));

			graphData.put("isGraphLiveReloadNeeded", true);

		} catch (Exception e) {
			// On failure the object is returned as far as it was built, which is still the flat
			// input form if populateGraphData threw or was never reached.
			LOGGER.log(Level.WARNING, "Exception occurred in getGraphData", e);
		}
		return graphData;
	}

	public static HashSet<String> getCategoriesImplList(String tableName) {
		HashSet<String> list = new HashSet<String>();
		try {
			// A null criteria reads every row of the named table.
			DataObject dataObject = DBHandler.getPersistenceObject().get(tableName, (Criteria) null);
			Iterator itr = dataObject.getRows(tableName);
			while (itr.hasNext()) {
				Row r = (Row) itr.next();
				String impl = (String) r.get("CATEGORY_IMPLEMENTATION");
				// Null values are skipped and the set drops duplicates. On an error the names
				// gathered so far are returned.
				if (impl != null) {
					list.add(impl);
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Exception during getCategoriesImplList", ex.getMessage());
		}
		return list;
	}

}
