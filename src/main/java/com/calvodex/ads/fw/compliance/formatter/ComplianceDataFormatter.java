/*
 * Turns compliance report results into chart configuration JSON, or into HTML placeholder markup
 * when there is no data or a status to show. A single shared instance is used: formatGraphData
 * picks the chart type from the request or from a stored report or group row, and builds a
 * name-to-colour map from the request's report list. It takes base options from
 * getGraphAlignmentData, then adds series and axis categories from RESPONSE_DATA. It finally
 * overlays on-demand report status and polling flags. Other public methods either pass data
 * through or reshape request parameters.
 */
package com.calvodex.ads.fw.compliance.formatter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.compliance.constants.ComplianceConstants.OnDemandReportStatus;
import com.calvodex.ads.fw.compliance.util.ComplianceUtils;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formats data for rendering as table columns and reports.
 *
 */
public class ComplianceDataFormatter {
	
	/**
	 * Logger instace to log messages for this class
	 */
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	
	/**
	 * Chart kinds understood by the formatter; each value string equals its constant name, so
	 * lookups are by name.
	 */
	public enum GraphOptions{
		COLUMN("COLUMN"),PIE("PIE"),MULTI_COLUMN("MULTI_COLUMN"),MULTI_BAR("MULTI_BAR"),BAR("BAR");
		String value;
		GraphOptions(String value){
			this.value = value;
		}
		/**
		 * Matches case-insensitively and falls back to COLUMN for null or unknown input, e.g.
		 * "pie" gives PIE, "line" gives COLUMN; COLUMN needs no explicit test because it is the
		 * fallback.
		 */
		static GraphOptions getGraphOptions(String value){
			if(value != null) {
				if(value.equalsIgnoreCase(GraphOptions.PIE.getValue())) {
					return GraphOptions.PIE;
				} else if(value.equalsIgnoreCase(GraphOptions.BAR.getValue())) {
					return GraphOptions.BAR;
				} else if(value.equalsIgnoreCase(GraphOptions.MULTI_COLUMN.getValue())) {
					return GraphOptions.MULTI_COLUMN;
				} else if(value.equalsIgnoreCase(GraphOptions.MULTI_BAR.getValue())) {
					return GraphOptions.MULTI_BAR;
				}
			}
			return COLUMN;
		}
		/**
		 * Upper-case name; getGraphAlignmentData lowercases it for the chart type, so BAR becomes
		 * "bar".
		 */
		String getValue() {
			return this.value;
		}
	};
	
	/**
	 * Lazily created shared instance, set only inside the synchronized getInstance.
	 */
	private static ComplianceDataFormatter instance;
	
	/**
	 * Package-private so other code obtains the formatter through getInstance.
	 */
	ComplianceDataFormatter() {}
	
	/**
	 * Synchronized so two threads calling this first cannot each create their own instance.
	 */
	public static synchronized ComplianceDataFormatter getInstance() {
		if ( ComplianceDataFormatter.instance == null ) {
			ComplianceDataFormatter.instance = new ComplianceDataFormatter();
		}
		return ComplianceDataFormatter.instance;
	}
	
	/**
     * Formats the report graph data.
     *
     * @param    reportData     the report data
     * @param    locale         the locale
     * @return   a JSONObject containing the formatted graph data.
     */
	public JSONObject formatGraphData(JSONObject reportData , Locale locale) {
		// Filled step by step; if an exception is thrown part-way, the caller still gets whatever
		// keys were already put.
		JSONObject returnJSON = new JSONObject();
		try {
			JSONObject requestJSON = null;
			ADSResourceBundle rb = null;
			
			// A failed bundle lookup leaves rb null, in which case status messages and field names
			// are shown as raw keys.
			try {
				rb = I18N.getInstance().getBundle(locale);
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// Chart type, group or report ids and the colour list are read from this nested
			// request object.
			if(reportData.has("request")) {
				requestJSON = reportData.getJSONObject("request");
			}
			
			// Presence of STATUS alone, whatever its value, selects the status message view;
			// STATUS_MESSAGE is treated as a bundle key when a bundle is available.
			if(reportData.has("STATUS")){
				returnJSON.put("DATA", "<p class='fwdash-not-integrated'><i class='no-data-icon'></i><span>"+(rb!=null?rb.getString(reportData.getString("STATUS_MESSAGE")):reportData.getString("STATUS_MESSAGE"))+"</span></p>");
				returnJSON.put("NAME", "html-component");
			} else {
				if(reportData.optBoolean("DATA_EXISTS")){
					// The requested type, default BAR, is only a starting point; a stored group or
					// report graph row found below replaces it.
					String chartType=requestJSON.optString("GRAPH_TYPE","BAR");
					
					if(requestJSON.has("GROUP_ID")) {
						Long componentId = requestJSON.getLong("GROUP_ID");
						// GROUP_ID takes precedence over REPORT_ID when both are present.
						Criteria criteria = new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"),componentId,0);
						DataObject dataObject = ComplianceUtils.getReportDO(criteria);
						if(dataObject != null && dataObject.containsTable("ComplianceReportGroup")) {
							Row complianceReportGroup = dataObject.getRow("ComplianceReportGroup");
							// If the stored column is null, getGraphOptions later turns it into
							// COLUMN.
							chartType = (String) complianceReportGroup.get("GRAPH_TYPE");
						}
					} else if(requestJSON.has("REPORT_ID")) {
						Long reportId = requestJSON.getLong("REPORT_ID");
						Criteria criteria = new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"),reportId,0);
						DataObject dataObject = ComplianceUtils.getReportDO(criteria);
						if(dataObject != null && dataObject.containsTable("ComplianceReportGraphDetails")) {
							Row complianceReportGroup = dataObject.getRow("ComplianceReportGraphDetails");
							chartType = (String) complianceReportGroup.get("REPORT_GRAPH_TYPE");
						}
					}
					GraphOptions graphOptions = GraphOptions.getGraphOptions(chartType);
					HashMap < String, String > chartColorMap = new HashMap < String, String > ();
					// Keys are untranslated report names, which is why the colour lookup below
					// happens before translation.
					this.getColorMap(requestJSON, chartColorMap);
					JSONObject xAxisJSON = new JSONObject();
					JSONArray seriesJSONArray = new JSONArray();
					JSONObject seriesInnerJSON = new JSONObject();
					JSONArray categoriesArray = new JSONArray();
					JSONArray dataArray = new JSONArray();
					// Base options per chart type; series, xAxis and tooltip are added to this
					// same object below.
					JSONObject dataJSON = getGraphAlignmentData(graphOptions,rb);
					JSONArray reportGroupDataArray = reportData.optJSONArray("RESPONSE_DATA");
					JSONObject multiColumnDataObject = new JSONObject();
					ArrayList<String> categoryList = new ArrayList<String>();
					// Each row becomes one point for single-series charts, or one count appended
					// to a named series for multi-series charts.
					for(int i = 0; i< reportGroupDataArray.length(); i++) {
						JSONObject reportJSON = reportGroupDataArray.getJSONObject(i);
						JSONObject dataObject = new JSONObject();
						String graphFieldName = null;
						String graphColor = null;
						// REPORT_NAME is preferred over FIELD as the label and colour key.
						if(reportJSON.has("REPORT_NAME")) {
							graphFieldName = reportJSON.getString("REPORT_NAME");						
						} else if(reportJSON.has("FIELD")) {
							graphFieldName = reportJSON.getString("FIELD");
						}
						if(graphFieldName!=null && chartColorMap.containsKey(graphFieldName)) {
							graphColor = chartColorMap.get(graphFieldName);
						} else {
							// Colour used when the row has no name or its name is not in the
							// colour map.
							graphColor = "#47a6dc";
						}
						if(rb!=null) {
							graphFieldName = rb.getString(graphFieldName);						
						}
						// Pie points carry their own name; column and bar names go into categories
						// in the same order as dataArray, so index i of each refers to the same
						// row.
						if(graphOptions==GraphOptions.COLUMN || graphOptions==GraphOptions.BAR || graphOptions == GraphOptions.PIE) {
							if(graphOptions == GraphOptions.PIE) {
								dataObject.put("name", graphFieldName);
							} else {
								categoriesArray.put(graphFieldName);
							}
							dataObject.put("color", graphColor);
							// Decimal counts are detected by a dot in the string: "12.5" becomes
							// 12.5 and switches the shared tooltip to two decimals for the whole
							// chart, "7" becomes 7, and "0" becomes JSON null so no bar or label
							// is drawn. A missing COUNT gives 0. A non-numeric or out-of-int-range
							// count throws and ends formatting through the outer catch.
							if(reportJSON.has("COUNT")) {
								String count = reportJSON.opt("COUNT").toString();
								if(count.contains(".")) {
									dataObject.put("y", Float.parseFloat(count));
									JSONObject tooltipJSON = new JSONObject();
									tooltipJSON.put("pointFormat", "{series.name} : {point.y:.2f}");
									dataJSON.put("tooltip", tooltipJSON);
								} else {
									Integer countInt = Integer.parseInt(count);
									if(countInt != 0) {
										dataObject.put("y", countInt);
									} else {
										dataObject.put("y", JSONObject.NULL);
									}
								}					
							} else {
								dataObject.put("y", 0); 
							}
						} else if(graphOptions==GraphOptions.MULTI_BAR || graphOptions == GraphOptions.MULTI_COLUMN) {
							// Y_COLUMN values become categories in first-seen order and X_COLUMN
							// values become series names. For rows (A,p,3), (B,p,4), (A,q,5) given
							// as (X,Y,COUNT), this gives categories [p,q], series A [3,5] and B
							// [4]. Counts are positional, so rows must list every X for each Y, in
							// category order, for values to line up with their categories.
							String yCategory = rb.getString(reportJSON.getString("Y_COLUMN"));
							if(!categoryList.contains(yCategory)) {
								categoryList.add(yCategory);
							}
							String yColumn = rb.getString(reportJSON.getString("X_COLUMN"));
							JSONArray countArray = null;
							if(multiColumnDataObject.has(yColumn)) {
								countArray = multiColumnDataObject.getJSONArray(yColumn);
							} else {
								countArray = new JSONArray();
							}
							if(reportJSON.has("COUNT")) {
								countArray.put(reportJSON.opt("COUNT"));
							} else {
								countArray.put(0); 
							}
							// Needed for a newly created array; for an existing one it stores the
							// same array again.
							multiColumnDataObject.put(yColumn, countArray);
						}
						// Multi-series rows add nothing to dataArray here; one series object per X
						// name is added after the loop.
						if(graphOptions!=GraphOptions.MULTI_BAR && graphOptions!=GraphOptions.MULTI_COLUMN) {
							dataArray.put(dataObject);
						}
					}
					if(graphOptions == GraphOptions.MULTI_COLUMN || graphOptions == GraphOptions.MULTI_BAR) {
						categoriesArray = JSONUtil.getJSONArray(categoryList);
						JSONArray keysArray = multiColumnDataObject.names();
						for(int i = 0 ; i < keysArray.length(); i++) {
							JSONObject dataObject = new JSONObject();
							String key = keysArray.getString(i);
							JSONArray countArray = multiColumnDataObject.getJSONArray(key);
							dataObject.put("name", key);
							dataObject.put("data",countArray);
							dataArray.put(dataObject);
						}
						// The per-name series list becomes the whole series array; crosshair
						// highlights the hovered category.
						seriesJSONArray = dataArray;
						xAxisJSON.put("categories", categoriesArray);
						xAxisJSON.put("crosshair",true);
						dataJSON.put("xAxis", xAxisJSON);
					}
					// Single-series charts wrap all points in one series; colorByPoint lets each
					// point's own colour apply instead of a single series colour.
					if(graphOptions==GraphOptions.PIE || graphOptions==GraphOptions.COLUMN || graphOptions==GraphOptions.BAR) {
						seriesInnerJSON.put("data", dataArray);
						if(reportData.has("COLUMN")){
							seriesInnerJSON.put("name", reportData.get("COLUMN"));
						}else{
							seriesInnerJSON.put("name", "");
						}
						seriesInnerJSON.put("colorByPoint", true);
						seriesInnerJSON.put("maxPointWidth", 35);
		
						// Vertical value labels inside column and bar points; pie points have
						// labels disabled in the base options instead.
						if(graphOptions != GraphOptions.PIE) {
							// code for customizing the data labels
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
							// code for customizing ends
							seriesInnerJSON.put("dataLabels", dataLablesJson);
						}
						seriesJSONArray.put(seriesInnerJSON);					
					}
					// Category axis so the translated names stored in categoriesArray label each
					// point.
					if(graphOptions == GraphOptions.COLUMN || graphOptions == GraphOptions.BAR) {
						xAxisJSON.put("type", "category");
						// code for customizing the x -axis label names
						JSONObject lableJson = new JSONObject();
						lableJson.put("rotation", 0);
						JSONObject styleJson = new JSONObject();
						styleJson.put("fontSize", "10px");
						styleJson.put("fontFamily", "Verdana, sans-serif");
						styleJson.put("textOverflow", "ellipsis");
						lableJson.put("style", styleJson);
						xAxisJSON.put("labels", lableJson);
						// code for customizing the x -axis label names ends
						xAxisJSON.put("categories", categoriesArray);
						dataJSON.put("xAxis", xAxisJSON);
					}
					dataJSON.put("series", seriesJSONArray);
					returnJSON.put("DATA", dataJSON);
					returnJSON.put("NAME", "chart-component");
				} else {
					// Shown when DATA_EXISTS is false or absent.
					returnJSON.put("DATA", "<table><tbody><tr><td height='250'><i class='no-data-icon' style='margin-right:10px'></i></td><td><span class='text-lg'>"+ComplianceUtils.getMessage(locale, "ads.compliance.no_data")+"</td></tr></tbody></table>");
					returnJSON.put("NAME", "html-component");
				}
			}
				
			// Applied after the chart or placeholder is built. RUNNING, STARTED and NOT_STARTED
			// replace DATA with a status message, while FAILED and COMPLETED keep the built DATA
			// and only turn polling off. A missing REPORT_STATUS counts as NOT_STARTED, and the
			// value is trimmed before it is parsed.
			if(reportData.has("IS_ON_DEMAND_REPORT_GENERATED")) {
				OnDemandReportStatus onDemandReportStatus = OnDemandReportStatus.NOT_STARTED;
				if(reportData.has("REPORT_STATUS")) {
					String reportStatus = reportData.getString("REPORT_STATUS");
					onDemandReportStatus = OnDemandReportStatus.getOnDemandReportStatus( reportStatus.trim() );
				}
				if(onDemandReportStatus.equals(OnDemandReportStatus.RUNNING) || onDemandReportStatus.equals(OnDemandReportStatus.STARTED)) {
					returnJSON.put("CHECK_FOR_COMPLETION", true);
					// Polling interval in milliseconds: 5 * 1000 = 5000, i.e. five seconds.
					returnJSON.put("CHECK_INTERVAL", 5 * 1000);
					returnJSON.put("DATA", "<table><tbody><tr><td height='250'><i class='no-data-icon' style='margin-right:10px'></i></td><td>"+ComplianceUtils.getMessage(locale, onDemandReportStatus.getMessageString())+"</td></tr></tbody></table>");
					returnJSON.put("NAME", "html-component");
				}
				else if(onDemandReportStatus.equals(OnDemandReportStatus.NOT_STARTED)) {
					returnJSON.put("CHECK_FOR_COMPLETION", false);
					returnJSON.put("DATA", "<table><tbody><tr><td height=\"250\"><i class=\"no-data-icon\" style=\"margin-right:10px\"></i></td><td>"+ComplianceUtils.getMessage(locale, onDemandReportStatus.getMessageString())+"</td></tr></tbody></table>");
					returnJSON.put("NAME", "html-component");
				}
				else if(onDemandReportStatus.equals(OnDemandReportStatus.FAILED) || onDemandReportStatus.equals(OnDemandReportStatus.COMPLETED)) {
					returnJSON.put("CHECK_FOR_COMPLETION", false);
				}
				returnJSON.put("IS_ON_DEMAND_REPORT", true);
			}
			// Reached only when nothing above threw, so a missing IS_GRAPH_AVAILABLE marks a
			// failed formatting run.
			returnJSON.put("responseType", "JSON");
			returnJSON.put("IS_GRAPH_AVAILABLE", true);
		} catch (Exception e) {
			ComplianceDataFormatter.LOGGER.log(Level.WARNING, e.getMessage(), e);
		}
		return returnJSON;
	}
	
	/**
     * Formats the report table data.
     *
     * @param    reportData     the report data
     * @return   a JSONObject containing the formatted data.
     */
	public JSONObject formatReportTableData(JSONObject reportData) {
		// Returns the same object unchanged.
		return reportData;
	}
	
	/**
     * Formats the report graph data.
     *
     * @param    reportData     the report data
     * @param    locale         the locale
     * @return   a JSONObject containing the formatted report graph data.
     */
	public JSONObject formatReportGraphData(JSONObject reportData, Locale locale) {
		// Report graphs use exactly the same formatting as dashboard graphs.
		return formatGraphData(reportData, locale);
	}
	
	
	/**
	 * Rewrites VIEW_FIELDS in the caller's object from an array of objects to an array of their
	 * FIELD_NAME strings, e.g. [{"FIELD_NAME":"a"}] becomes ["a"]. If any element lacks
	 * FIELD_NAME, the exception is printed and VIEW_FIELDS stays as it was, because the put comes
	 * after the loop. An empty Properties is returned in every case.
	 */
	public Properties formatRequestParameters(JSONObject requestData) throws BaseStatusCode{	//No I18N
		if(requestData.has("VIEW_FIELDS")){
			try{
				JSONArray viewFields = requestData.getJSONArray("VIEW_FIELDS");
				JSONArray viewFieldsArray = new JSONArray();
				for(int i=0;i<viewFields.length();i++){
					JSONObject viewFieldObject=viewFields.getJSONObject(i);
					viewFieldsArray.put(viewFieldObject.getString("FIELD_NAME"));
				}
				requestData.put("VIEW_FIELDS",viewFieldsArray);
			}catch(JSONException jex){
				jex.printStackTrace();
			}
		}
		return new Properties();
	}
	
	/**
	 * Builds base chart options for a type. Column and bar charts get a fixed height of 280, an
	 * empty title, credits off, a count-titled y axis starting at 0, and a hidden legend.
	 * Multi-series charts hide the title through style and get a styled legend, and pie charts get
	 * a legend and a tooltip. The bundle is read only for non-pie types.
	 */
	public JSONObject getGraphAlignmentData( GraphOptions graphOptions, ADSResourceBundle adsResourceBundle) {
    	JSONObject dataRequiredForGraph = new JSONObject();
    	JSONObject creditsJSON = new JSONObject();
    	JSONObject titleJSON = new JSONObject();
    	JSONObject titleStyleJSON = new JSONObject();
    	JSONObject yAxisJSON = new JSONObject();
    	JSONObject yAxisTitleJSON = new JSONObject();
    	try {
	    	// Chart alignment JSON
	    	JSONObject chartJSON = new JSONObject();
	    	if(graphOptions.equals(GraphOptions.COLUMN) || graphOptions.equals(GraphOptions.BAR)) { 
				chartJSON.put("height", "280");
				titleJSON.put("text", "");
				creditsJSON.put("enabled", false);
				dataRequiredForGraph.put("credits", creditsJSON);
				yAxisTitleJSON.put("text",adsResourceBundle.getString("ads.compliance.graph.count"));
				yAxisJSON.put("title", yAxisTitleJSON);
				yAxisJSON.put("min", 0);
				dataRequiredForGraph.put("yAxis", yAxisJSON);
				JSONObject legendJSON = new JSONObject();
				legendJSON.put("enabled",false);
				dataRequiredForGraph.put("legend", legendJSON); 
	    	} else if(graphOptions.equals(GraphOptions.MULTI_BAR) || graphOptions.equals(GraphOptions.MULTI_COLUMN)) {
	    		titleStyleJSON.put("display", "none");
	    		titleJSON.put("style", titleStyleJSON);
				creditsJSON.put("enabled", false);
				dataRequiredForGraph.put("credits", creditsJSON);
				yAxisTitleJSON.put("text",adsResourceBundle.getString("ads.compliance.graph.count"));
				yAxisJSON.put("gridLineWidth", 0);
				yAxisJSON.put("min", 0);
				yAxisJSON.put("title", yAxisTitleJSON);
				yAxisJSON.put("lineWidth",1);
				dataRequiredForGraph.put("yAxis", yAxisJSON);
				JSONObject legendJSON = new JSONObject();
				legendJSON.put("symbolHeight",10);
				legendJSON.put("symbolWidth",10);
				legendJSON.put("symbolRadius",0);
				legendJSON.put("x",-20);
				legendJSON.put("y",-100);
				legendJSON.put("floating",false);
				legendJSON.put("itemMarginTop",5);
				legendJSON.put("itemMarginBottom",5);
				JSONObject itemStyleJSON = new JSONObject();
				itemStyleJSON.put("squareSymbol", true);
				itemStyleJSON.put("font", "8px");
				itemStyleJSON.put("color","#000");
				itemStyleJSON.put("fontWeight","normal");
				legendJSON.put("itemStyle", itemStyleJSON);
				JSONObject itemHiddenStyle = new JSONObject();
				itemHiddenStyle.put("color", "#444");
				legendJSON.put("itemHiddenStyle", itemHiddenStyle);
				dataRequiredForGraph.put("legend", legendJSON); 
	    	}
			// Multi types map to the plain renderer type, so MULTI_COLUMN gives "column" and
			// MULTI_BAR gives "bar"; others use the lowercased value, e.g. PIE gives "pie".
			if(graphOptions == GraphOptions.MULTI_COLUMN) {
				chartJSON.put("type", "column");
			} else if(graphOptions == GraphOptions.MULTI_BAR) {
				chartJSON.put("type", "bar");
			} else {
				chartJSON.put("type", graphOptions.getValue().toLowerCase());
			}
			// Pie charts show points in the legend instead of as data labels, and points can be
			// selected by clicking.
			if(graphOptions.equals(GraphOptions.PIE)) {
				JSONObject tooltipJSON = new JSONObject();
				tooltipJSON.put("pointFormat", ": {point.y}");
				dataRequiredForGraph.put("tooltip", tooltipJSON);
				chartJSON.put("plotBackgroundColor", "");
				chartJSON.put("plotBorderWidth", "");
				chartJSON.put("plotShadow", false);
				titleJSON.put("text", ""); 
				JSONObject pie = new JSONObject();
				pie.put("allowPointSelect", true);
				pie.put("cursor","pointer");
				pie.put("showInLegend",true);
				JSONObject dataLabels = new JSONObject();
				dataLabels.put("enabled", false);
				pie.put("dataLabels", dataLabels);
				JSONObject plotOptions = new JSONObject();
				plotOptions.put("pie", pie);
				dataRequiredForGraph.put("plotOptions", plotOptions);
				JSONObject legendJSON = new JSONObject();
				legendJSON.put("symbolHeight",10);
				legendJSON.put("symbolWidth",10);
				legendJSON.put("symbolRadius",0);
				legendJSON.put("x",-20);
				legendJSON.put("y",-100);
				legendJSON.put("floating",false);
				legendJSON.put("itemMarginTop",5);
				legendJSON.put("itemMarginBottom",5);
				JSONObject itemStyleJSON = new JSONObject();
				itemStyleJSON.put("squareSymbol", true);
				itemStyleJSON.put("font", "8px");
				itemStyleJSON.put("color","#000");
				itemStyleJSON.put("fontWeight","normal");
				legendJSON.put("itemStyle", itemStyleJSON);
				JSONObject itemHiddenStyle = new JSONObject();
				itemHiddenStyle.put("color", "#444");
				legendJSON.put("itemHiddenStyle", itemHiddenStyle);
				dataRequiredForGraph.put("legend", legendJSON); 
			}
			dataRequiredForGraph.put("chart", chartJSON);

			
			// bar chart customization - space between the bars
			if(graphOptions != GraphOptions.PIE) {
				JSONObject column = new JSONObject();
				column.put("pointPadding", 0.2);
				column.put("borderWidth", 0);
				JSONObject plotOptions = new JSONObject();
				plotOptions.put("column", column);
				dataRequiredForGraph.put("plotOptions", plotOptions);
			}
			// bar chart space customization ends
			
			dataRequiredForGraph.put("title", titleJSON);
    	} catch( JSONException jse ) {
    		// On a JSON error the stack trace is printed and the options built so far are
    		// returned.
    		jse.printStackTrace();
    	}
		return dataRequiredForGraph;
	}
	
	/*
     * Builds the report name to graph colour map from the request JSON.
     */
    private void getColorMap(JSONObject requestJSON, HashMap < String, String > responseMap) throws JSONException {
    	// REPORT_LIST is optional; entries missing either GRAPH_COLOUR or REPORT_NAME are skipped,
    	// and a later entry with the same name overwrites the earlier colour.
    	JSONArray reportArray = requestJSON.optJSONArray("REPORT_LIST");
    	if (reportArray != null && reportArray.length() > 0) {
    		for (int i = 0; i < reportArray.length(); i++) {
    			JSONObject reportData = reportArray.optJSONObject(i);
    			if (reportData != null && reportData.has("GRAPH_COLOUR") && reportData.has("REPORT_NAME")) {
    				responseMap.put(reportData.optString("REPORT_NAME", ""), reportData.getString("GRAPH_COLOUR"));
    			}
    		}
    	}
    }
}
