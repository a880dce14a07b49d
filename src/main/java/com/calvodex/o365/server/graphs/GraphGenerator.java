/*
 * Builds the JSON options object for a client-side chart from a data model, then wraps it for the
 * layout framework. generate copies status fields, picks chart type, axis type and sizing from
 * model flags, attaches repData as the data columns and adds tooltip formatting.
 * modifyGraphDetails takes that options object and decides whether it is shown as a chart or
 * replaced by an HTML message. The overloads without a bundle or with the other bundle type both
 * end in the varargs generate that builds the options.
 */
package com.calvodex.o365.server.graphs;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphGenerator implements ComponentGenerator 
{
	/**
	 * Records only exceptions caught in modifyGraphDetails.
	 */
	private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Delegates without the bundle, which is not used when building options.
     */
    public JSONObject generate(JSONObject dataModel,ADSResourceBundle... rb) throws Exception{
		return generate(dataModel);
    }
	public JSONObject generate(JSONObject dataModel) throws Exception{
		// The empty common-bundle array makes this call resolve to the overload that builds the
		// options.
		return generate(dataModel, new com.calvodex.ads.fw.common.i18n.ADSResourceBundle[0]);
	}
	public JSONObject generate(JSONObject dataModel,com.calvodex.ads.fw.common.i18n.ADSResourceBundle... rb) throws Exception{
        JSONObject graphOptions = new JSONObject();
        // Status fields are copied only when present, so modifyGraphDetails can test for them by
        // presence.
        if(dataModel.has("IS_REPORT_RUNNING")){
			graphOptions.put("IS_REPORT_RUNNING",dataModel.getBoolean("IS_REPORT_RUNNING"));
		}
		if(dataModel.has("MODEL_TYPE")){
			graphOptions.put("MODEL_TYPE",dataModel.get("MODEL_TYPE"));
		}
		if(dataModel.has("status")){
			graphOptions.put("status",dataModel.getJSONObject("status"));
		}
		if(dataModel.has("eSTATUS")){
			graphOptions.put("eSTATUS",dataModel.get("eSTATUS"));
		}
        JSONObject chart = new JSONObject();
        if(dataModel.has("gtype")){
			chart.put("type",dataModel.get("gtype"));
			// Pie charts get clickable slices and labels showing the name and a two-decimal
			// percentage; the JavaScript formatter adds a space after each dot in the slice name.
			if(dataModel.optString("gtype",null).equalsIgnoreCase("pie")) {
				JSONObject plotOptions = new JSONObject();
				JSONObject pie = new JSONObject();
				pie.put("allowPointSelect",true);
				pie.put("cursor","pointer");
				JSONObject dL = new JSONObject();
				dL.put("enabled",true);
				dL.put("format","<b>{point.name}</b>: {point.percentage:.2f} %");
				JSONObject style = new JSONObject();
				style.put("color","black");
				style.put("width","100px");
				String formatter = "function(){\n"+
				"                var tmp=this.point.name;\n"+
				"                tmp=tmp.replace(/\\./gi,'. ');           \n"+
				"                return tmp;\n"+
				"                }";
				dL.put("formatter",formatter);
				dL.put("style",style);
				pie.put("dataLabels",dL);
				plotOptions.put("pie",pie);
				graphOptions.put("plotOptions",plotOptions);
			}
		}
		else{
			chart.put("type","column");
		}
        // The mere presence of fullScreen, whatever its value, drops the fixed 270 height here and
        // the compact legend further down.
        if(!dataModel.has("fullScreen")){
            chart.put("height", 270);
        }
        graphOptions.put("chart",chart);
		// Timestamped x values get a datetime axis with horizontal zoom; otherwise x values are
		// treated as category names.
		if(dataModel.has("isDateTime") && dataModel.getBoolean("isDateTime")) {
			JSONObject xAxis = new JSONObject();
			xAxis.put("type","datetime");
			graphOptions.put("xAxis",xAxis);
			chart.put("zoomType","x");
		} else {
			JSONObject xAxis = new JSONObject();
			xAxis.put("type","category");
			graphOptions.put("xAxis",xAxis);
		}
        JSONObject exporting = new JSONObject();
        exporting.put("enabled",false);
        graphOptions.put("exporting", exporting);
        JSONObject title = new JSONObject();
        title.put("text","");
        graphOptions.put("title", title);
        JSONObject yAxis = new JSONObject();
        JSONObject titl = new JSONObject();
        if(dataModel.has("axis_title")){
			titl.put("text",dataModel.optString("axis_title",null));		   
		}
		else{
			titl.put("text","");
		}
		titl.put("align","middle");
		yAxis.put("title", titl);
        graphOptions.put("yAxis",yAxis);
        if(!dataModel.has("fullScreen")){
            JSONObject legend = new JSONObject();
            legend.put("maxHeight",40);
            legend.put("itemStyle",new JSONObject("{'fontSize':'11px'}"));
            graphOptions.put("legend",legend);
        }
        JSONObject credits = new JSONObject();
        credits.put("enabled",false);
        graphOptions.put("credits",credits);
		JSONObject data = new JSONObject();
       
        // Without repData the data object has no columns entry.
        if(dataModel.has("repData")){
			JSONArray columns = dataModel.getJSONArray("repData");
			data.put("columns", columns);
		}
        graphOptions.put("data",data);
		JSONObject tooltip = new JSONObject();
		tooltip.put("useHTML",true);
		tooltip.put("headerFormat", "<span style=\"display:inline-block;overflow:hidden;text-overflow:ellipsis;white-space:nowrap;max-width:35em;font-size: 10px\">{point.key}</span><br>");
		if(dataModel.has("IS_PERCENTAGE")) {
			tooltip.put("pointFormat",	"{series.name}: <b>{point.percentage:.1f}%</b>");
		}
		// The JavaScript formatter divides by 1024 while the value exceeds 1024, up to GB, and
		// prints two decimals, so 5,000,000 bytes shows as 4.77MB.
		if(dataModel.has("isSize") && dataModel.getBoolean("isSize")) {
			String pointFormatter = "function(){\n    var oPoint=this.y;\n    var unit=\"bytes\";\n    if(oPoint>1024)\n    {\n    oPoint=oPoint/1024;\n    unit=\"KB\"\n    }\n    if(oPoint>1024)\n    {\n    oPoint=oPoint/1024;\n    unit=\"MB\"\n    }\n    if(oPoint>1024)\n    {\n    oPoint=oPoint/1024;\n    unit=\"GB\"\n    }\n    oPoint=oPoint.toFixed(2);\n    var formattedPoint=oPoint+unit;\n    var format='<span style=\"color:'+this.color+'\">\\u25CF</span>'+this.series.name+': <b>'+formattedPoint+'</b><br/>';\n    return format;\n    }";
			tooltip.put("pointFormatter",pointFormatter);
		}
        graphOptions.put("tooltip", tooltip);
        return graphOptions;
    }
    /**
     * Starts as a chart-component carrying graphData and switches to an html-component message on
     * the first case that applies: report still running, an eSTATUS text, an empty columns list,
     * or several column arrays whose first holds at most one cell.
     */
    public static JSONObject modifyGraphDetails(JSONObject graphData,com.calvodex.ads.fw.common.i18n.ADSResourceBundle rb){
		JSONObject componentDetails = new JSONObject();
		try{
			componentDetails.put("responseType","JSON");
			componentDetails.put("NAME","chart-component");
			componentDetails.put("DATA",graphData);
			if(graphData.has("IS_REPORT_RUNNING") && graphData.getBoolean("IS_REPORT_RUNNING")){
				componentDetails.put("NAME","html-component");
				componentDetails.put("DATA","<p class='fwdash-no-data'>"+rb.getString("o365.charts.fetching_data")+"</p>");
				componentDetails.put("IS_REPORT_RUNNING",graphData.getBoolean("IS_REPORT_RUNNING"));
			} else if(componentDetails.getJSONObject("DATA").has("eSTATUS")){
				componentDetails.put("NAME","html-component");
				componentDetails.put("DATA","<p class='fwdash-no-data'><i class='no-data-icon'></i><span>"+componentDetails.getJSONObject("DATA").get("eSTATUS")+"</span></p>");
			} else if(componentDetails.getJSONObject("DATA").getJSONObject("data").getJSONArray("columns").length() == 0){
				componentDetails.put("NAME","html-component");
				componentDetails.put("DATA","<p class='fwdash-no-data'><i class='no-data-icon'></i><span>"+rb.getString("o365.charts.no_data_available")+"</span></p>");
			} else if(componentDetails.getJSONObject("DATA").getJSONObject("data").has("columns") && componentDetails.getJSONObject("DATA").getJSONObject("data").getJSONArray("columns").length()>1 && componentDetails.getJSONObject("DATA").getJSONObject("data").getJSONArray("columns").getJSONArray(0).length()<=1){
				componentDetails.put("NAME","html-component");
				componentDetails.put("DATA","<p class='fwdash-no-data'><i class='no-data-icon'></i><span>"+rb.getString("o365.charts.no_data_available")+"</span></p>");					
			}
		}
		catch(Exception e){
			// Any JSON failure is logged at INFO rather than passed to the caller.
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return componentDetails;
    }
}
