/*
 * Builds a chart configuration for one dashboard container from stored chart definitions and
 * report counts, then hands it to the layout framework. getDataModel reads the container's
 * ADMPChartComponent row and its ADMPChartSeries rows, and for each series the first
 * ADMPChartPoints row after sorting. Each such point becomes a data point, a legend entry, a
 * report link, optional error and management-tile entries, and possibly a refresh-polling marker.
 * generate then either wraps that model as a named client component or returns it as is. The
 * availability flag is instance state written by getDataModel, so isDataAvailable only means
 * something after that call.
 */
package com.adventnet.sym.adsm.common.webclient.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.layout.ComponentGenerator;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPSimplifiedChartComponentDataProvider implements ComponentDataProvider,ComponentGenerator {

	/**
	 * Written only at the end of a getDataModel run that finishes without an exception; a run that
	 * throws leaves the previous value in place.
	 */
	private boolean isDataAvailable=false;
	/**
	 * Picked by the position of the series row, counted over every row including ones with no
	 * points, so a series keeps the same color whether or not earlier series had data.
	 */
	private String[] seriesColors = new String[] { "#00B9C9", "#69D750", "#F46F8F", "#5099E2", "#7E7FF0",
			"#F9D254", "#D76969", "#FF8053", "#D4AF79", "#60A1D2", "#9EAFA5", "#C1BE3A", "#BD9ACD", "#87C9DA", "#F63E41" };
	
	static Logger out = java.util.logging.Logger.getLogger("ADSLayoutLogger");
	@Override
	public boolean isDataAvailable() {
		return this.isDataAvailable;
	}

	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {		
        JSONObject dataModel = new JSONObject();
        try {	
        	// Both ids are required; a missing key throws, and the catch below returns an empty
        	// model.
        	Long containerId = params.getLong("containerId");
        	Long loginId = params.getLong("loginId");
        	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle( request );
        	boolean noData = false;
        	// Only default-tab containers collect management tile data.
        	boolean isDefaultTabCont = DashboardUtil.checkIfDefaultTabContainer(loginId, containerId);
        	ArrayList<Long> mgmtRepIds = new ArrayList<Long>(Arrays.asList(DashboardAction.MGMT_REPORT_IDS));
        	String domainName = params.has("domainName") ? params.getString("domainName") : null;
        	// With no domain in params, a default-tab container limits points to the domain
        	// authorized for the session user; otherwise domainName stays null and points for
        	// every domain are read.
        	if(domainName == null && DashboardUtil.checkIfDefaultTabContainer( loginId, containerId )){
        		HttpSession session=request.getSession();
        		ADMPAuthObject authObject= (ADMPAuthObject)session.getAttribute( "ADMP_AUTH_OBJECT" );
        		domainName = ClientAuthorizationUtil.getAuthorizedDomain(authObject, 1L);
        	}
            Criteria c= new Criteria(Column.getColumn("ADMPChartComponent","CONTAINER_ID"),containerId,0);
            
            DataObject dO=CommonUtil.getPersistence().get("ADMPChartComponent", c);
            // The first chart row for the container supplies the id that links to the series
            // table, and its TYPE picks the branch below.
            Row chartRow=dO.getFirstRow("ADMPChartComponent");
        	Long chartId = (Long) chartRow.get("CHART_ID");
        	String chartType = (String) chartRow.get("TYPE");
        	JSONArray reportErrorData=new JSONArray();
        	JSONArray mgmtTileData=new JSONArray();
        	JSONArray series=new JSONArray();
        	JSONObject chart=new JSONObject().put("type", chartType);
        	// "placeHolder" is only a marker string in the click handler slot of the JSON.
        	JSONObject plotOptions = new JSONObject().put("series", new JSONObject()
            		.put("cursor", "pointer")
            		.put("point", new JSONObject().put("events", new JSONObject().put("click","placeHolder")))
            		.put("animation", new JSONObject("{\"duration\": 500,\"easing\": \"easeOutBounce\"}")));
            Criteria sc= new Criteria(Column.getColumn("ADMPChartSeries","CHART_ID"),chartId,0);
            
            DataObject sdO=CommonUtil.getPersistence().get("ADMPChartSeries", sc);
        	
        	// Pie charts skip series and points entirely, so their series, axes and legend stay
        	// empty and noData stays false.
        	if(!chartType.equals("pie")) {
        		chart.put("zoomType", "y");
        		JSONArray categories=new JSONArray();
        		JSONArray customLegend=new JSONArray();
	        	Iterator seriesRows =  sdO.getRows("ADMPChartSeries");	 
	        	// Bar charts put every series into a single series object, one bar per series row,
	        	// with the series names as axis categories.
	        	if(chartType.equals("bar")) {
	        		JSONArray seriesData=new JSONArray();
	        		int seriesNum=0;
	        		while(seriesRows.hasNext()) {
	        			Row seriesRow = (Row) seriesRows.next();
	        			Long seriesId = (Long) seriesRow.get("SERIES_ID");
	        			String seriesName = breakLongString(rb.getString((String)seriesRow.get("SERIES_NAME")));
	        			Criteria pc= new Criteria(Column.getColumn("ADMPChartPoints","SERIES_ID"),seriesId,0);
	        			if (domainName!=null) {
	        				pc = pc.and(new Criteria(Column.getColumn("ADMPChartPoints","DOMAIN_NAME"),domainName,0));
	        			}
	        			DataObject pdO=CommonUtil.getPersistence().get("ADMPChartPoints", pc);
	        			// After sorting by PRIORITY_ID only the first row is used, so each series
	        			// gives at most one point.
	        			pdO.sortRows("ADMPChartPoints", new SortColumn[] {new SortColumn(Column.getColumn("ADMPChartPoints", "PRIORITY_ID"),true)});
	        			if(!pdO.isEmpty()) {
	        				// The category is added only when the series has a point, which keeps
	        				// categories aligned with the seriesData entries; angle brackets are
	        				// escaped for HTML display.
	        				categories.put(seriesName.replace("<", "&lt;").replace(">","&gt;"));
	        				Row pointRow=pdO.getFirstRow("ADMPChartPoints");
		        			Long pointId = (Long) pointRow.get("POINT_ID");
		        			Long reportId = (Long) pointRow.get("REPORT_ID");
		        			Long generationId = (Long) pointRow.get("REPORT_GENERATION_ID");
		        			// A null COUNT is drawn as a zero-height bar.
		        			Integer count = pointRow.get("COUNT")!=null?(Integer)pointRow.get("COUNT"):0;
		        			// A domain fixed by the request wins; otherwise each point's own
		        			// DOMAIN_NAME goes into its link.
		        			String url = getURL(reportId,generationId,pointId,domainName!=null ? domainName : (String) pointRow.get("DOMAIN_NAME"));
		        			String routeParams = getRouteParams(reportId,generationId,pointId,domainName!=null ? domainName : (String) pointRow.get("DOMAIN_NAME"));
		        			seriesData.put(new JSONObject().put("y",count)
		        					.put("url", url)
		        					.put("routeParams", routeParams)
		        					.put("color", this.seriesColors[seriesNum]));
		            		fillReportErrorData(reportErrorData,seriesName,(String) pointRow.get("MESSAGE"));
		            		if(isDefaultTabCont && mgmtRepIds.contains(reportId)){
		            			fillMgmtData(mgmtTileData,pointId,count,generationId);
		            		}
		            		// Only the first point whose refresh is still running, as reported by
		            		// DashboardRefreshHandler, sets the polling fields; later points can't
		            		// overwrite refreshReportId because the optBoolean check is then true.
		            		if((!dataModel.optBoolean("CHECK_FOR_COMPLETION", false)) &&
		            				DashboardRefreshHandler.getInstance().checkStatus(loginId, containerId, domainName, pointId)){
		            			dataModel.put("CHECK_FOR_COMPLETION", true).put("CHECK_INTERVAL", 1000).put("SHOW_OVERLAY_LOADING", true);
		            			dataModel.put("refreshReportId", pointId);
		            			JSONObject ckParams = new JSONObject().put("pointId", pointId);
		            			if(domainName != null) { ckParams.put("domainName", domainName); }
		            			dataModel.put("CHECK_PARAMS", ckParams);
		            		}
		            		
		            		JSONObject legend = new JSONObject();		            		
		            		legend.put("color", this.seriesColors[seriesNum])
		            			.put("name", seriesName)
		            			.put("value", count)
		            			.put("id", pointId)
		            			.put("url", url);
		            		customLegend.put(legend);
	        			}
	        			seriesNum++;
	        		}
	        		series.put(new JSONObject().put("data",seriesData).put("maxPointWidth", 50));
	        		dataModel.put("tooltip", new JSONObject().put("pointFormat","{point.y}"));
	        		plotOptions.put("bar", new JSONObject().put("dataLabels", new JSONObject().put("enabled", true)));
	        		// A bar chart whose series all lack points is reported as having no data.
	        		if(seriesData.length()==0) noData = true;
	        	}
	        	else {
	        		// Other chart types give each series row that has a point its own series
	        		// object holding that one point, with a blank category.
	        		int seriesNum=0;
	        		while(seriesRows.hasNext()) {
	        			Row seriesRow = (Row) seriesRows.next();
	        			Long seriesId = (Long) seriesRow.get("SERIES_ID");
	        			String seriesName = breakLongString(rb.getString((String)seriesRow.get("SERIES_NAME")));
	        			JSONArray seriesData=new JSONArray();
	        			Criteria pc = new Criteria(Column.getColumn("ADMPChartPoints","SERIES_ID"),seriesId,0);
	        			if (domainName!=null) {
	        				pc = pc.and(new Criteria(Column.getColumn("ADMPChartPoints","DOMAIN_NAME"),domainName,0));
	        			}
		        		DataObject pdO=CommonUtil.getPersistence().get("ADMPChartPoints", pc);
		        		pdO.sortRows("ADMPChartPoints", new SortColumn[] {new SortColumn(Column.getColumn("ADMPChartPoints", "PRIORITY_ID"),true)});
		        		if(!pdO.isEmpty()) {
		        			Row pointRow=pdO.getFirstRow("ADMPChartPoints");
		        			categories.put("");
		        			Long pointId = (Long) pointRow.get("POINT_ID");
		        			Long reportId = (Long) pointRow.get("REPORT_ID");
		        			Long generationId = (Long) pointRow.get("REPORT_GENERATION_ID");		        			
		        			Integer count = (Integer) pointRow.get("COUNT");
		        			String url = getURL(reportId,generationId,pointId,domainName!=null ? domainName : (String) pointRow.get("DOMAIN_NAME"));
		        			String routeParams = getRouteParams(reportId,generationId,pointId,domainName!=null ? domainName : (String) pointRow.get("DOMAIN_NAME"));
		        			seriesData.put(new JSONObject().put("y",count)
		        					.put("url", url)
		        					.put("routeParams", routeParams));
		        			series.put(new JSONObject().put("name",seriesName.replace("<", "&lt;").replace(">","&gt;"))
		        					.put("data",seriesData)
		        					.put("color", this.seriesColors[seriesNum])
		        					.put("maxPointWidth", 50));
		        			fillReportErrorData(reportErrorData,seriesName,(String) pointRow.get("MESSAGE"));
		        			if(isDefaultTabCont && mgmtRepIds.contains(reportId)){
		            			fillMgmtData(mgmtTileData,pointId,count,generationId);
		            		}
		        			if((!dataModel.optBoolean("CHECK_FOR_COMPLETION", false)) &&
		            				DashboardRefreshHandler.getInstance().checkStatus(loginId, containerId, domainName,pointId)){
		            			// Unlike the bar branch, no loading overlay is requested here.
		            			dataModel.put("CHECK_FOR_COMPLETION", true).put("CHECK_INTERVAL", 1000);
		            			dataModel.put("refreshReportId", pointId);
		            			JSONObject ckParams = new JSONObject().put("pointId", pointId);
		            			if(domainName != null) { ckParams.put("domainName", domainName); }
		            			dataModel.put("CHECK_PARAMS", ckParams);
		            		}
		        			
		        			JSONObject legend = new JSONObject();
		            		legend.put("color", this.seriesColors[seriesNum])
		            			.put("name", seriesName)
		            			.put("value", count)
		            			.put("id", pointId)
		            			.put("url", url)
		            			.put("routeParams", routeParams);
		            		customLegend.put(legend);
		        		}
		        		seriesNum++;
	        		}
	        		dataModel.put("customLegendEnabled",true);
	        		// customLegend gets one entry per series that had a point, so an empty legend
	        		// means no data.
	        		if(customLegend.length()==0) noData = true;
	        	}
	        	JSONObject xAxis = new JSONObject()
	        			.put("categories", categories).put("title",new JSONObject().put("text", chartRow.get("X_TITLE")));
	            
	            // Falls back to a localized default label when the chart row has no Y_TITLE.
	            JSONObject yAxis = new JSONObject().put("title",new JSONObject().put("text", chartRow.get("Y_TITLE")!=null ? 
		            	chartRow.get("Y_TITLE") : rb.getString("admp.home.layout.dashboard.values")));
	            dataModel.put("xAxis",xAxis);
	        	dataModel.put("yAxis",yAxis);
	        	dataModel.put("customLegend", customLegend);
        	}                     
            
            
            dataModel.put("title",new JSONObject().put("text", chartRow.get("TITLE")));
            dataModel.put("credits", new JSONObject().put("enabled", false));
            dataModel.put("chart", chart);
            dataModel.put("plotOptions",plotOptions);
            dataModel.put("series", series);
            // These arrays are attached only when non-empty, so the client can test for the key.
            if(mgmtTileData.length()>0) {
            	dataModel.put("mgmtTileData", mgmtTileData);
            }
            if(reportErrorData.length()>0) {
            	dataModel.put("reportErrorData", reportErrorData);
            }
            // Carried along so generate can choose the output shape.
            dataModel.put("IS_EMBER", params.has("IS_EMBER") ? params.getBoolean("IS_EMBER") : false);
            this.isDataAvailable = !noData;
        } catch (Exception e) {
            e.printStackTrace();
		}
		
		return dataModel;
	}

	@Override
	public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception {
		if( dataModel.has("IS_EMBER") && dataModel.getBoolean("IS_EMBER") ) {
			dataModel.remove("IS_EMBER");
			JSONObject componentDetails = new JSONObject();
			componentDetails.put("NAME", "simplified-chart-component");
			componentDetails.put("responseType", "JSON");
			componentDetails.put("DATA", dataModel);
			return componentDetails;
		}
		dataModel.remove("IS_EMBER");
		return dataModel;
	}
	
	/**
	 * Inserts a space after every 50 consecutive non-space characters so long labels can wrap; a
	 * space already in the text resets the count. For example, a 120-character run without spaces
	 * becomes 50 characters, a space, 50 characters, a space, and the last 20.
	 */
	private String breakLongString(String toSplit) {
		StringBuilder ret = new StringBuilder();
		int noBreakFor = 0;
		for(int i=0;i<toSplit.length();i++) {
			char c = toSplit.charAt(i);
			if(c != ' ') {
				noBreakFor +=1;
			}
			else {
				noBreakFor=0;
			}
			ret.append(c);
			if(noBreakFor > 49) {
				ret.append(' ');
				noBreakFor=0;
			}
		}
		return ret.toString();
	}
	
    /**
     * Derives a link to the stored generated result from the report's base URL. For example
     * "...?methodToCall=report&r=5" with generationId 7, domain "d" and mapping 3 becomes
     * "...?methodToCall=showReportResult&r=5&action=generatedReports&generationId=7&domainName=d&dashboardReportMapping=3".
     * Returns null when reportId is null, no ADSMReports row matches, or a lookup throws.
     */
    private String getURL(Long reportId, Long generationId, Long dashboardReportMapping, String domainName){
    	String url=null;
		try {
			if(reportId!=null){
				Criteria uc= new Criteria(Column.getColumn("ADSMReports","REPORT_ID"),reportId,0);
				DataObject udO=CommonUtil.getPersistence().get("ADSMReports", uc);
				if(!(udO.isEmpty())){
				    url=(String)udO.getFirstRow("ADSMReports").get("URL");
				    url=url.replace("methodToCall=report","methodToCall=showReportResult")+"&action=generatedReports&generationId="+generationId;
				    if(domainName!=null){
				        url+="&domainName="+domainName;
				    }
				    url+="&dashboardReportMapping="+dashboardReportMapping;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}
    
    /**
     * Carries the same values as getURL as a JSON string for client-side routing; the generationId
     * and domainName keys are left out when null.
     */
    private String getRouteParams(Long reportId, Long generationId, Long dashboardReportMapping, String domainName) throws Exception {
    	JSONObject ret = new JSONObject();
    	ret.put("reportId",reportId);
    	ret.put("dashboardReportMapping", dashboardReportMapping);
    	if(generationId!=null) ret.put("generationId",generationId);
    	if(domainName!=null) ret.put("domainName",domainName);
		return ret.toString();
	}
    
    /**
     * COUNT is added only for a positive count; GEN_ID_STR is a ready-made query-string fragment
     * holding the generation id.
     */
    private void fillMgmtData(JSONArray mgmtTileData,Long pointId,Integer count, Long generationId) throws Exception {
    	JSONObject mgmtData=new JSONObject().put("POINT_ID",pointId);
    	if(count !=null && count>0) {
    		mgmtData.put("COUNT",count);
    	}
    	if(generationId!=null){
            mgmtData.put("GEN_ID_STR","&oldGenerationId="+generationId);
        }
    	mgmtTileData.put(mgmtData);
    }
    
    /**
     * MESSAGE holds a JSON array of errors. A null message adds nothing, and text that isn't a
     * JSON array throws into getDataModel's catch, which then returns the model as built so far.
     */
    private void fillReportErrorData(JSONArray reportErrorData,String reportName, String jsonString) throws Exception{
    	if(jsonString==null) return;
    	JSONArray reportErrors=new JSONArray(jsonString);
    	reportErrorData.put(new JSONObject().put("name", reportName).put("errors", reportErrors));
    }
}
