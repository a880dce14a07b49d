/*
 * Turns a compliance report result into a JSON answer for a dashboard widget, either a chart
 * configuration (`NAME` "chart-component") or an HTML message (`NAME` "html-component").
 * formatGraphData is the main path. It picks a chart type from the request or from stored report
 * rows, and asks getGraphAlignmentData for the base chart options. It then walks `RESPONSE_DATA`
 * to build points or series, using getColorMap for colours and getChartClickData for click
 * targets. After the main branch, on-demand report status can replace the chosen output.
 * formatRequestParameters rewrites a request's view fields in place. All instances are reached
 * through the lazily created singleton.
 */
package com.calvodex.ads.fw.common.compliance.reporter.formatter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.reporter.constants.ComplianceConstants;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceDataFormatter {

	private static final Logger LOGGER = Logger.getLogger(ComplianceDataFormatter.class.getName());

	/**
	 * Chart kinds the formatter can emit; the stored string is the upper-case name that request
	 * and database values are matched against.
	 */
	public enum GraphOptions {
		COLUMN("COLUMN"), PIE("PIE"), MULTI_COLUMN("MULTI_COLUMN"), MULTI_BAR(
				"MULTI_BAR"), BAR("BAR");

		String value;

		GraphOptions(String value) {
			this.value = value;
		}

		/**
		 * Matching ignores case, so "pie" or "Pie" gives PIE. COLUMN is never tested by name: it
		 * is the fallback for null, "COLUMN" and any unknown value such as "line".
		 */
		static GraphOptions getGraphOptions(String value) {
			if (value != null) {
				if (value.equalsIgnoreCase(PIE.getValue())) {
					return PIE;
				} else if (value.equalsIgnoreCase(BAR.getValue())) {
					return BAR;
				} else if (value.equalsIgnoreCase(MULTI_COLUMN.getValue())) {
					return MULTI_COLUMN;
				} else if (value.equalsIgnoreCase(MULTI_BAR.getValue())) {
					return MULTI_BAR;
				}

			}
			return COLUMN;
		}

		String getValue() {
			return value;
		}
	}

	/**
	 * Created on first call to getInstance and kept for the life of the class.
	 */
	static private ComplianceDataFormatter instance = null;

	ComplianceDataFormatter() {
	}

	/**
	 * Synchronized so two first callers cannot each create an instance.
	 */
	public synchronized static ComplianceDataFormatter getInstance() {
		if (instance == null) {
			instance = new ComplianceDataFormatter();
		}
		return instance;
	}

	/**
	 * Returns a JSON object whose `DATA` is either chart options or an HTML string, chosen in this
	 * order: `STATUS` present, then `DATA_EXISTS` true, then `CUSTOM_MESSAGE`, then a default
	 * no-data message. Any exception is logged and the object built so far is returned. In that
	 * case `responseType` and `IS_GRAPH_AVAILABLE` may be missing.
	 */
	public JSONObject formatGraphData(JSONObject reportData, Locale locale) {
		JSONObject returnJSON = new JSONObject();
		try {
			// Done for linking data with graph color map
			JSONObject requestJSON = null;
			ADSResourceBundle rb = null;
		
			try {
				// A failure here only logs, leaving rb null; the status branch then shows the raw
				// message key and single-series labels stay untranslated.
				rb = I18N.getInstance().getBundle(locale);		
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception in getting resource bundle", e);
			}

			// requestJSON stays null when the report data has no `request` entry, and the chart
			// branch below reads it without a check.
			if (reportData.has("request")) {
				requestJSON = reportData.getJSONObject("request");
			}
			// `STATUS` wins over everything else, including `DATA_EXISTS`; the message is looked
			// up through the bundle when one was loaded.
			if (reportData.has("STATUS")) {
				returnJSON.put(
						"DATA",
						"<p class='fwdash-not-integrated'><i class='no-data-icon'></i><span>"
								+ (rb != null ? rb.getString(reportData.optString("STATUS_MESSAGE",null)) : reportData.optString("STATUS_MESSAGE",null))
								+ "</span></p>");
				returnJSON.put("NAME", "html-component");
			} else if (reportData.optBoolean("DATA_EXISTS")) {

				// Chart type precedence: a stored group setting beats a stored report setting,
				// which beats the request's `GRAPH_TYPE`, which defaults to "BAR".
				String chartType = requestJSON.optString("GRAPH_TYPE",
						"BAR");
				
				// When `GROUP_ID` is present, `REPORT_ID` is not consulted even if it is also
				// present. If the stored `GRAPH_TYPE` is null, getGraphOptions later turns it into
				// COLUMN.
				if(requestJSON.has("GROUP_ID")){
					// Graph type from the ComplianceReportGroup of the requested group
					Long componentId = requestJSON.getLong("GROUP_ID");
					Criteria criteria = new Criteria(
							Column.getColumn("ComplianceReportGroup",
							"COMPONENT_ID"), componentId, 0);
					DataObject dataObject = ComplianceUtils.getReportDO(criteria);
					if (dataObject!=null && dataObject.containsTable("ComplianceReportGroup")) {
						Row complianceReportGroup = dataObject
								.getRow("ComplianceReportGroup");
						chartType = (String) complianceReportGroup.get("GRAPH_TYPE");
					}

							
				}else if(requestJSON.has("REPORT_ID")){
					//Graph type from ComplianceReportDetails dataobject 
					Long reportId = requestJSON.getLong("REPORT_ID");
					// Reached only without `GROUP_ID`; the type is taken from the graph-details
					// table of the report data object when that table is present.
					Criteria criteria = new Criteria(
							Column.getColumn("ComplianceReportDetails",
							"REPORT_ID"), reportId, 0);
					DataObject dataObject = ComplianceUtils.getReportDO(criteria);
					if (dataObject != null && dataObject.containsTable("ComplianceReportGraphDetails")) {
						Row complianceReportGroup = dataObject
								.getRow("ComplianceReportGraphDetails");
						chartType = (String) complianceReportGroup.get("REPORT_GRAPH_TYPE");
					}

				}
				GraphOptions graphOptions = GraphOptions.getGraphOptions(chartType);
				HashMap<String, String> chartColorMap = new HashMap<String, String>();
				// Fills chartColorMap from the request's `REPORT_LIST`, keyed by untranslated
				// report name.
				getColorMap(requestJSON, chartColorMap);
				JSONObject xAxisJSON = new JSONObject();
				JSONArray seriesJSONArray = new JSONArray();
				JSONObject seriesInnerJSON = new JSONObject();
				JSONArray categoriesArray = new JSONArray();// For linear Axis
				JSONArray dataArray = new JSONArray();
				// Base options (chart, axes, legend, plot options) for the chosen type; the steps
				// below add series and x-axis data to this same object.
				JSONObject dataJSON = getGraphAlignmentData(graphOptions,rb);
				JSONArray reportGroupDataArray = reportData
						.optJSONArray("RESPONSE_DATA");
				JSONObject multiColumnDataObject = new JSONObject();
				ArrayList<String> categoryList = new ArrayList<String>();
				// Single-series types (COLUMN, BAR, PIE) add one point per row to dataArray.
				// Multi-series types instead gather counts in multiColumnDataObject and build the
				// series after the loop.
				for (int i = 0; i < reportGroupDataArray.length(); i++) {
					JSONObject reportJSON = reportGroupDataArray.getJSONObject(i);
					JSONObject dataObject = new JSONObject();
					// Data binding
					String graphFieldName = null;
					String graphColor = null;
					// `REPORT_NAME` is preferred over `FIELD` as the point's label and colour key.
					if (reportJSON.has("REPORT_NAME")) {
						graphFieldName = reportJSON.optString("REPORT_NAME",null);
					} else if (reportJSON.has("FIELD")) {
						graphFieldName = reportJSON.optString("FIELD",null);
					}
					// The colour lookup must happen before the label is translated below, because
					// the colour map is keyed by the raw report name. Rows with no match get the
					// default blue.
					if (graphFieldName != null
							&& chartColorMap.containsKey(graphFieldName)) {
						graphColor = chartColorMap.get(graphFieldName);
					} else {
						graphColor = "#47a6dc";
					}
					// With a bundle present, the label is replaced by its bundle lookup; without
					// one the raw name is shown.
					if(rb != null){
						graphFieldName = rb.getString(graphFieldName);
					}
					// A click target is attached only when the request has `LAYOUT_ID` and the row
					// has both `REPORT_ID` and `COUNT`. getChartClickData also needs `POLICY_ID`
					// in the request, or the outer catch ends formatting.
					if(requestJSON.has("LAYOUT_ID")){
						if(reportJSON.has("REPORT_ID") && reportJSON.has("COUNT")){
							dataObject.put("chartClickData",getChartClickData(requestJSON, reportJSON));
						}
					}
					if (graphOptions == GraphOptions.COLUMN
							|| graphOptions == GraphOptions.BAR
							|| graphOptions == GraphOptions.PIE) {
						if (graphOptions == GraphOptions.PIE) {
							dataObject.put("name", graphFieldName);
						} else {
							categoriesArray.put(graphFieldName);
						}
						dataObject.put("color", graphColor);
						if (reportJSON.has("COUNT")) {
							// `COUNT` is read as text to decide its type. "12.5" becomes the float
							// 12.5 and switches the whole chart's tooltip to two decimals. "7"
							// becomes the integer 7. A non-numeric value throws and is caught by
							// the outer handler.
							String count = reportJSON.opt("COUNT").toString();
							if (count.contains(".")) // Value need 2 precision
							{
								Float parsedCount = Float.parseFloat(count);
								dataObject.put("y", parsedCount);
								JSONObject tooltipJSON = new JSONObject();
								tooltipJSON.put("pointFormat",
										"{series.name} : {point.y:.2f}");
								// This replaces any tooltip from getGraphAlignmentData, so for PIE
								// the ": {point.y}" format is lost once any count has a decimal
								// point.
								dataJSON.put("tooltip", tooltipJSON);
							} else {
								Integer countInt = Integer.parseInt(count);
								if (countInt != 0) {
									dataObject.put("y", countInt);
								} else {
									dataObject.put("y", JSONObject.NULL);// zero counts are sent as null
								}
							}
						} else {
							// A row without `COUNT` gets y 0, unlike a row whose `COUNT` is "0",
							// which gets null.
							dataObject.put("y", 0);
						}
					} else if (graphOptions == GraphOptions.MULTI_BAR
							|| graphOptions == GraphOptions.MULTI_COLUMN) {
						// Each row is one cell of a grid: `X_COLUMN` (held in yColumn) names the
						// series and `Y_COLUMN` names the category. Categories are translated and
						// kept unique in first-seen order.
						String legend = reportJSON.optString("Y_COLUMN",null);
						if(!categoryList.contains(rb.getString(reportJSON.optString("Y_COLUMN",null)))){
							categoryList.add(rb.getString(reportJSON.optString("Y_COLUMN",null)));
						}
						String yColumn = rb.getString(reportJSON.optString("X_COLUMN",null));
						JSONObject countJson = null;
						// Rows for the same series merge into one object keyed by translated
						// category. For example, rows (A,P,3), (A,Q,1) and (B,P,2) give
						// {A:{P:{y:3},Q:{y:1}}, B:{P:{y:2}}}.
						if(multiColumnDataObject.has(yColumn)){
							countJson = multiColumnDataObject.getJSONObject(yColumn);
						}else{
							countJson = new JSONObject();
						}
						if(reportJSON.has("COUNT")){
							JSONObject singleArr = new JSONObject();
							singleArr.put("y", reportJSON.opt("COUNT"));
							if(requestJSON.has("LAYOUT_ID") && reportJSON.has("REPORT_ID")){
								singleArr.put("chartClickData", getChartClickData(requestJSON, reportJSON));
							}
							countJson.put(rb.getString(legend), singleArr);
						}else{
							countJson.put(legend, new JSONObject());
						}
						// Written back each time because a new countJson was created when the
						// series was first seen.
						multiColumnDataObject.put(yColumn,countJson);
						
					}
					// Multi-series graphs build their series after the loop
					if (graphOptions != GraphOptions.MULTI_BAR
							&& graphOptions != GraphOptions.MULTI_COLUMN) {
						dataArray.put(dataObject);
					}

				}
				// Builds one series per key, with one entry per category in categoryList order.
				// Missing cells become empty objects so every series has the same length. With the
				// example above, A gets [{y:3},{y:1}] and B gets [{y:2},{}].
				if (graphOptions == GraphOptions.MULTI_COLUMN
						|| graphOptions == GraphOptions.MULTI_BAR) {
					categoriesArray = JSONUtil.getJSONArray(categoryList);
					// Series order follows JSONObject.names(), which need not match the order rows
					// arrived in.
					JSONArray keysArray = multiColumnDataObject.names();
					for(int i=0;i<keysArray.length();i++)
					{
						JSONObject dataObject = new JSONObject();
						String key = keysArray.optString(i,null);
						JSONObject countJson = multiColumnDataObject.getJSONObject(key);
						JSONArray countArray = new JSONArray();
						for(int j=0;j<categoriesArray.length();j++)
						{
							if(countJson.has(categoriesArray.optString(j,null))){
								countArray.put(countJson.getJSONObject(categoriesArray.optString(j,null)));
							}else{
								countArray.put(new JSONObject());
							}
						}
						dataObject.put("name", key);
						dataObject.put("data", countArray);
						dataArray.put(dataObject);
					}
					// The per-series objects themselves are the series list, unlike the
					// single-series case, which wraps all points in one series.
					seriesJSONArray = dataArray;
					xAxisJSON.put("categories", categoriesArray);
					xAxisJSON.put("crosshair", true);
					dataJSON.put("xAxis", xAxisJSON);

				}
				// All single-series points go into one series whose name is the report's `COLUMN`
				// value, or an empty string without it; colorByPoint lets each point keep its own
				// colour.
				if (graphOptions == GraphOptions.PIE
						|| graphOptions == GraphOptions.COLUMN
						|| graphOptions == GraphOptions.BAR) {
					seriesInnerJSON.put("data", dataArray);
					// Column and bar charts also get rotated value labels with one decimal.
					if (reportData.has("COLUMN")) {
						seriesInnerJSON.put("name", reportData.get("COLUMN"));
					} else {
						seriesInnerJSON.put("name", "");
					}
					seriesInnerJSON.put("colorByPoint", true);
					seriesInnerJSON.put("maxPointWidth", 35);
					if (graphOptions != GraphOptions.PIE) {
						JSONObject dataLablesJson = new JSONObject();
						dataLablesJson.put("rotation", -90);
						dataLablesJson.put("align", "right");
						dataLablesJson.put("format", "{point.y:.1f}");
						dataLablesJson.put("y", "10");
						JSONObject styleJSON = new JSONObject();
						styleJSON.put("fontSize", "13px");
						styleJSON.put("fontFamily", "Verdana, sans-serif");
						styleJSON.put("textOverflow", "ellipsis");
						dataLablesJson.put("style", styleJSON);
						seriesInnerJSON.put("dataLabels", dataLablesJson);
					}

					seriesJSONArray.put(seriesInnerJSON);
				}
				// PIE has no x axis. For COLUMN and BAR, the translated labels collected in the
				// loop become the axis categories.
				if (graphOptions == GraphOptions.COLUMN
						|| graphOptions == GraphOptions.BAR) {

					xAxisJSON.put("type", "category");
					JSONObject lableJson = new JSONObject();
					lableJson.put("rotation", 0);
					JSONObject styleJson = new JSONObject();
					styleJson.put("fontSize", "10px");
					styleJson.put("fontFamily", "Verdana, sans-serif");
					styleJson.put("textOverflow", "ellipsis");
					lableJson.put("style", styleJson);
					xAxisJSON.put("labels", lableJson);
					xAxisJSON.put("categories", categoriesArray); // For linear
																	// Axis
					dataJSON.put("xAxis", xAxisJSON);

				}
				dataJSON.put("series", seriesJSONArray);
				returnJSON.put("DATA", dataJSON);
				returnJSON.put("NAME", "chart-component");
				
			} else if (reportData.has("CUSTOM_MESSAGE")) {
			    returnJSON.put("DATA","<table><tbody><tr><td height='250'><i class='no-data-icon' style='margin-right:10px'></i></td><td><span class='text-lg'>" + ComplianceUtils.getMessage(locale,reportData.optString("CUSTOM_MESSAGE")) + "</td></tr></tbody></table>");
			    returnJSON.put("NAME", "html-component");
			} else {
			    returnJSON.put("DATA","<table><tbody><tr><td height='250'><i class='no-data-icon' style='margin-right:10px'></i></td><td><span class='text-lg'>" + ComplianceUtils.getMessage(locale,"ads.compliance.no_data") + "</td></tr></tbody></table>");
			    returnJSON.put("NAME", "html-component");
			}
			
			// On-demand status is applied after the branches above and can replace their `DATA`
			// and `NAME`. A missing `REPORT_STATUS` counts as NOT_STARTED.
			if (reportData.has("IS_ON_DEMAND_REPORT_GENERATED")) {
			    ComplianceConstants.OnDemandReportStatus onDemandReportStatus = ComplianceConstants.OnDemandReportStatus.NOT_STARTED;
			    if(reportData.has("REPORT_STATUS")) {
			        String reportStatus = reportData.optString("REPORT_STATUS", null);
			        onDemandReportStatus = ComplianceConstants.OnDemandReportStatus.getOnDemandReportStatus(reportStatus.trim());
			    }

			    // While running or started, the caller is told to check again (`CHECK_INTERVAL`
			    // 5000) and is shown the status message instead of any chart.
			    if(onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.RUNNING) || onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.STARTED)) {
			        returnJSON.put("CHECK_FOR_COMPLETION", true);
			        returnJSON.put("CHECK_INTERVAL", 5000);
			        returnJSON.put("DATA","<table><tbody><tr><td height='250'><i class='no-data-icon' style='margin-right:10px'></i></td><td>" + ComplianceUtils.getMessage(locale,onDemandReportStatus.getMessageString()) + "</td></tr></tbody></table>");
                    returnJSON.put("NAME", "html-component");
			    } else if(onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.NOT_STARTED)) {
			        returnJSON.put("CHECK_FOR_COMPLETION", false);
			        returnJSON.put("DATA","<table><tbody><tr><td height=\"250\"><i class=\"no-data-icon\" style=\"margin-right:10px\"></i></td><td>"+ ComplianceUtils.getMessage(locale,onDemandReportStatus.getMessageString()) +"</td></tr></tbody></table>");
                    returnJSON.put("NAME", "html-component");
			    } else if(onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.FAILED) || onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.COMPLETED)) {
			        returnJSON.put("CHECK_FOR_COMPLETION", false);
			    }
			    
                returnJSON.put("IS_ON_DEMAND_REPORT", true);
			}

    		// Set on every path that finishes without an exception, including the HTML message
    		// paths.
    		returnJSON.put("responseType", "JSON");
    		returnJSON.put("IS_GRAPH_AVAILABLE",true);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in formatGraphData", e);
		}
		return returnJSON;
	}

	/**
	 * Returns the same object it was given; table data needs no change.
	 */
	public JSONObject formatReportTableData(JSONObject reportData) {
		return reportData;
	}

	/**
	 * Graph formatting for reports uses the same path as dashboard graphs.
	 */
	public JSONObject formatReportGraphData(JSONObject reportData, Locale locale) {
		return formatGraphData(reportData, locale);
	}

	/**
	 * Changes `VIEW_FIELDS` in requestData in place from an array of objects to an array of their
	 * `FIELD_NAME` strings. For example, [{FIELD_NAME:"a"},{FIELD_NAME:"b"}] becomes ["a","b"].
	 * The Properties returned is always empty.
	 */
	public Properties formatRequestParameters(JSONObject requestData)
			throws BaseStatusCode {

		if (requestData.has("VIEW_FIELDS")) {
			try {
				JSONArray viewFields = requestData.getJSONArray("VIEW_FIELDS");
				JSONArray viewFieldsArray = new JSONArray();
				for (int i = 0; i < viewFields.length(); i++) {
					JSONObject viewFieldObject = viewFields.getJSONObject(i);
					viewFieldsArray.put(viewFieldObject
							.optString("FIELD_NAME",null));
				}
				// The original array is replaced only after the whole loop succeeds, so a
				// JSONException midway leaves `VIEW_FIELDS` as it was.
				requestData.put("VIEW_FIELDS", viewFieldsArray);
			} catch (JSONException jex) {
				LOGGER.log(Level.SEVERE,
						"Exception in formatRequestParameters", jex);
			}
		}


		Properties requestProperties = new Properties();
		return requestProperties;
	}

	/**
	 * Builds the shared chart options that formatGraphData extends with series and x-axis data.
	 * The bundle is used for the y-axis title of every non-PIE type, so it is dereferenced for
	 * those. JSON errors are logged and the partly built object is returned.
	 */
	public JSONObject getGraphAlignmentData(GraphOptions graphOptions, ADSResourceBundle adsResourceBundle) {

		JSONObject dataRequiredForGraph = new JSONObject();
		JSONObject creditsJSON = new JSONObject();
		JSONObject titleJSON =new JSONObject();
		JSONObject titleStyleJSON = new JSONObject();
		JSONObject yAxisJSON = new JSONObject();
		JSONObject yAxisTitleJSON = new JSONObject();
		try {
			JSONObject chartJSON = new JSONObject();
						// Single column and bar charts get a fixed height of 280, a y axis
						// starting at 0, and no legend, since each point is already labelled on
						// the axis.
						if (graphOptions.equals(GraphOptions.COLUMN)
								|| graphOptions.equals(GraphOptions.BAR)) {
							chartJSON.put("height", "280");
							titleJSON.put("text", "");
							creditsJSON.put("enabled", false);
							dataRequiredForGraph.put("credits", creditsJSON);
							yAxisTitleJSON.put("text", adsResourceBundle.getString("ads.compliance.graph.count"));
							yAxisJSON.put("title", yAxisTitleJSON);
							yAxisJSON.put("min", 0);
							dataRequiredForGraph.put("yAxis", yAxisJSON);
							JSONObject legendJSON = new JSONObject();
							legendJSON.put("enabled", false);
							dataRequiredForGraph.put("legend", legendJSON);
						} else if (graphOptions.equals(GraphOptions.MULTI_BAR)
								|| graphOptions
										.equals(GraphOptions.MULTI_COLUMN)) {
					        titleStyleJSON.put("display", "none");
					        titleJSON.put("style", titleStyleJSON);
							creditsJSON.put("enabled", false);
							dataRequiredForGraph.put("credits", creditsJSON);
							yAxisTitleJSON.put("text", adsResourceBundle.getString("ads.compliance.graph.count"));
																	
							yAxisJSON.put("gridLineWidth", 0);
							yAxisJSON.put("min", 0);
							yAxisJSON.put("title", yAxisTitleJSON);
							yAxisJSON.put("lineWidth", 1);
							dataRequiredForGraph.put("yAxis", yAxisJSON);
							JSONObject legendJSON = new JSONObject();
							legendJSON.put("symbolHeight", 10);
							legendJSON.put("symbolWidth", 10);
							legendJSON.put("symbolRadius", 0);
							legendJSON.put("x", -20);
							legendJSON.put("y", -100);
							legendJSON.put("floating", false);
							legendJSON.put("itemMarginTop", 5);
							legendJSON.put("itemMarginBottom", 5);
							JSONObject itemStyleJSON = new JSONObject();
							itemStyleJSON.put("squareSymbol", true);
							itemStyleJSON.put("font", "8px");
							itemStyleJSON.put("color", "#000");
							itemStyleJSON.put("fontWeight", "normal");
							legendJSON.put("itemStyle", itemStyleJSON);
							JSONObject itemHiddenStyle = new JSONObject();
							itemHiddenStyle.put("color", "#444");
							legendJSON.put("itemHiddenStyle", itemHiddenStyle);
							dataRequiredForGraph.put("legend", legendJSON);

						}

						// Multi types map to the plain chart types "column" and "bar". The others
						// use their lower-cased name, giving "column", "bar" or "pie".
						if (graphOptions == GraphOptions.MULTI_COLUMN) {
							chartJSON.put("type", "column");
						} else if (graphOptions == GraphOptions.MULTI_BAR) {
							chartJSON.put("type", "bar");
						} else {
							chartJSON.put("type", graphOptions.getValue()
									.toLowerCase());
						}
						// PIE gets its own tooltip, pie plot options with a legend instead of data
						// labels, and a blank title.
						if (graphOptions.equals(GraphOptions.PIE)) {
							JSONObject tooltipJSON = new JSONObject();
							tooltipJSON.put("pointFormat", ": {point.y}");
							dataRequiredForGraph.put("tooltip", tooltipJSON);
							chartJSON.put("plotBackgroundColor", "");
							chartJSON.put("plotBorderWidth", "");
							chartJSON.put("plotShadow", false);
							titleJSON.put("text", "");
							JSONObject pie = new JSONObject();
							pie.put("allowPointSelect", true);
							pie.put("cursor", "pointer");
							pie.put("showInLegend", true);
							JSONObject dataLabels = new JSONObject();
							dataLabels.put("enabled", false);
							pie.put("dataLabels", dataLabels);
							JSONObject plotOptions = new JSONObject();
							plotOptions.put("pie", pie);
							dataRequiredForGraph.put("plotOptions", plotOptions);
							JSONObject legendJSON = new JSONObject();
							legendJSON.put("symbolHeight", 10);
							legendJSON.put("symbolWidth", 10);
							legendJSON.put("symbolRadius", 0);
							legendJSON.put("x", -20);
							legendJSON.put("y", -100);
							legendJSON.put("floating", false);
							legendJSON.put("itemMarginTop", 5);
							legendJSON.put("itemMarginBottom", 5);
							JSONObject itemStyleJSON = new JSONObject();
							itemStyleJSON.put("squareSymbol", true);
							itemStyleJSON.put("font", "8px");
							itemStyleJSON.put("color", "#000");
							itemStyleJSON.put("fontWeight", "normal");
							legendJSON.put("itemStyle", itemStyleJSON);
							JSONObject itemHiddenStyle = new JSONObject();
							itemHiddenStyle.put("color", "#444");
							legendJSON.put("itemHiddenStyle", itemHiddenStyle);
							dataRequiredForGraph.put("legend", legendJSON);
						}

						dataRequiredForGraph.put("chart", chartJSON);

						// Non-pie types set `plotOptions` to the column settings; PIE keeps the
						// pie plot options set above, because the two branches never both run.
						if (graphOptions != GraphOptions.PIE) {
							JSONObject column = new JSONObject();
							column.put("pointPadding", 0.2);
							column.put("borderWidth", 0);
							JSONObject plotOptions = new JSONObject();
							plotOptions.put("column", column);
							dataRequiredForGraph.put("plotOptions", plotOptions);
						}

						// Every chart type is marked as clickable, whether or not any point
						// carries click data.
						dataRequiredForGraph.put("title", titleJSON);
						dataRequiredForGraph.put("chartClickAction", true);
			
		} catch (JSONException jse) {
			LOGGER.log(Level.SEVERE, "Exception in getGraphAlignmentData", jse);
		}

		return dataRequiredForGraph;
	}

	/**
	 * Maps each `REPORT_LIST` entry's `REPORT_NAME` to its `GRAPH_COLOUR`. Entries missing either
	 * key are skipped, and for a repeated name the later entry wins.
	 */
	private void getColorMap(JSONObject requestJSON,
			HashMap<String, String> responseMap) throws JSONException {

		JSONArray reportArray = requestJSON.optJSONArray("REPORT_LIST");
		if (reportArray != null && reportArray.length() > 0) {
			for (int i = 0; i < reportArray.length(); i++) {
				JSONObject reportData = reportArray.optJSONObject(i);
				if (reportData != null && reportData.has("GRAPH_COLOUR")
						&& reportData.has("REPORT_NAME")) {
					responseMap.put(reportData.optString("REPORT_NAME",""),
							reportData.optString("GRAPH_COLOUR",null));
				}
			}
		}

	}
	
	/**
	 * Builds the route target for a clicked point from the request's `POLICY_ID` and the row's
	 * `REPORT_ID`, both turned into strings. A missing key makes get throw JSONException.
	 */
	private JSONObject getChartClickData(JSONObject requestJSON, JSONObject reportJSON) throws JSONException {
		JSONObject chartClickData = new JSONObject();
		JSONObject routerParams = new JSONObject();
		chartClickData.put("route", "compliance.reports");
		routerParams.put("policyId", requestJSON.get("POLICY_ID").toString());
		routerParams.put("reportId", reportJSON.get("REPORT_ID").toString());
		chartClickData.put("routerParams", routerParams);
		
		return chartClickData;
	}
}
