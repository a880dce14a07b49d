/*
 * Builds the chart configuration for one dashboard container from the stored chart, its series and
 * the per-domain points, keeping only points whose action the session user may perform in that
 * domain. For an ordinary request, the result is a full chart-options object. A framework
 * dashboard request instead resolves the referenced chart and returns only a RAW_DATA table of
 * rows and columns. getDataModel sets the isDataAvailable field as a side effect, so
 * isDataAvailable reflects the most recent getDataModel call on this instance. generate then
 * either wraps the model for the ember chart component or returns it unchanged, in both cases
 * without the IS_EMBER flag.
 */
package com.adventnet.sym.adsm.common.webclient.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.layout.ComponentGenerator;
import com.calvodex.ads.fw.common.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPChartComponentDataProvider implements ComponentDataProvider,ComponentGenerator
{
	/**
	 * False until a non-framework getDataModel call finishes with at least one authorized point.
	 * Exceptions and framework requests leave it unchanged.
	 */
	private boolean isDataAvailable = false;

	@Override
	public boolean isDataAvailable()
	{
		return isDataAvailable;
	}
	
	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params)
	{
		JSONObject dataModel = new JSONObject();
		try
		{
			HttpSession session = request.getSession();
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			
			Long containerId = params.getLong("containerId");
			Long loginId = params.getLong("loginId");
			
			ADSResourceBundle rb;
			// An explicit locale parameter takes precedence over the locale of the request.
			if(params.has("locale")){
				rb = I18N.getInstance().getBundle(I18NUtil.getLocale(params.getString("locale")));
			}
			else{
				rb = I18N.getInstance().getBundle(request);
			}
			
			boolean noData = false;
			
			String domainName = params.getString("domainName");
			if(domainName !=null)
			{
				// A DNS-style domain name is mapped to its stored domain name through the cache;
				// names not found in the cache are kept as given.
				String domName = DomainInfoCache.getInstance().getDomainDNSNameVsDomainName().get(domainName);
				if(domName!=null)
				{
					domainName = domName;
				}
			}
			// Authorized actions are scoped to the resolved domain, so the same user can see
			// different series in different domains.
			HashSet<Long> authorizedActions = authObject.getActionList(domainName);
			
			boolean isFwDashboardRequest = params.optBoolean("isFwDashboardRequest",Boolean.FALSE);
			Long contHeight = isFwDashboardRequest ? null : WidgetsHandler.getContainerAttribute(params.getLong("containerId"),"HEIGHT");
			// Height falls back to 270 when the attribute is absent or -1. For example, a stored
			// HEIGHT of 400 gives 400, and -1 gives 270; framework requests always get 270.
			Long height = contHeight == null || contHeight == -1 ? 270l : (long)contHeight; 
			
			
			Criteria c = new Criteria(Column.getColumn("ADMPChartComponent", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("ADMPChartComponent", c);
			Row chartRow = dO.getFirstRow("ADMPChartComponent");
			
			Long chartId = (Long) chartRow.get("CHART_ID");
			
			if(isFwDashboardRequest)
			{
				// For framework requests, the chart used is the one whose REFERENCE_CHART_ID
				// points at this container's chart, and its TYPE replaces the one read above.
				c = new Criteria(Column.getColumn("ADMPChartComponent", "REFERENCE_CHART_ID"), chartId, QueryConstants.EQUAL);
				dO = CommonUtil.getPersistence().get("ADMPChartComponent", c);
				chartRow = dO.getFirstRow("ADMPChartComponent");
				chartId = (Long) chartRow.get("CHART_ID");
			}
			
			String chartType = (String) chartRow.get("TYPE");
			
			dataModel.put("xAxis", new JSONObject().put("type", "category"));
			
			dataModel.put("yAxis", new JSONObject().put("title", new JSONObject()
					.put("text", rb.getString("admp.common.text.count")).
					put("align", "middle")));
			dataModel.put("credits", new JSONObject().put("enabled", false));
			// The tooltip header truncates long category keys with an ellipsis beyond 35em, so
			// long names stay on one line.
			dataModel.put("tooltip", new JSONObject().put("useHTML", true).
					put("headerFormat", "<span style=\"" +
							"display:inline-block;overflow:hidden;text-overflow:ellipsis;white-space:nowrap;max-width:35em;font-size: 10px\">{point.key}</span><br>"));
			dataModel.put("title", "");
			dataModel.put("chart", new JSONObject().put("type", chartType).put("height", height));
			
			JSONArray dataArray = new JSONArray();
			JSONObject rawData = new JSONObject();
			
			// Pie charts skip the series queries entirely and are treated as having no data.
			if(!chartType.equals("pie"))
			{
				Criteria sc = new Criteria(Column.getColumn("ADMPChartSeries", "CHART_ID"), chartId, QueryConstants.EQUAL);
				DataObject sdO = CommonUtil.getPersistence().get("ADMPChartSeries", sc);
				Iterator seriesRows = sdO.getRows("ADMPChartSeries");
				int seriesNum = 0;
				
				JSONArray columns = new JSONArray();
				columns.put("Users\\Activities");
				columns.put("COUNT");
				
				JSONArray rows = new JSONArray();
				
				while(seriesRows.hasNext())
				{
					Row seriesRow = (Row) seriesRows.next();
					Long seriesId = (Long) seriesRow.get("SERIES_ID");
					// SERIES_NAME holds a resource key, so the label comes out localized.
					String seriesName = rb.getString((String) seriesRow.get("SERIES_NAME"));
					
					JSONArray row = new JSONArray();
					
					Criteria pc = new Criteria(Column.getColumn("ADMPChartPoints", "SERIES_ID"), seriesId, QueryConstants.EQUAL);
					if(domainName != null) {
						pc = pc.and(new Criteria(Column.getColumn("ADMPChartPoints", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
					}
					DataObject pdO = CommonUtil.getPersistence().get("ADMPChartPoints", pc);
					// Sorting ascending by PRIORITY_ID makes the first row the point with the
					// lowest priority id. Only that point is used for the series.
					pdO.sortRows("ADMPChartPoints", new SortColumn[] { new SortColumn(Column.getColumn("ADMPChartPoints", "PRIORITY_ID"), true) });
					if(!pdO.isEmpty())
					{
						Row pointRow = pdO.getFirstRow("ADMPChartPoints");
						Long actionId = (Long) pointRow.get("ACTION_ID");
						// If the first point's action is not authorized, the whole series is
						// omitted, even when later points are authorized.
						if(authorizedActions.contains(actionId))
						{
							// A null COUNT is shown as 0.
							Integer count = pointRow.get("COUNT") != null ? (int) pointRow.get("COUNT") : 0;
							if(isFwDashboardRequest)
							{
								row.put(seriesName);
								row.put(count);
								rows.put(row);
							}
							
							dataArray.put(new JSONArray().put(seriesName).put(count));
						}
					}
					seriesNum++;
				}
				rawData.put("ROWS", rows);
				rawData.put("COLUMNS", columns);
			}
			else
			{
				noData = true;
			}
			
			// Framework requests return only the raw table and discard the chart options built
			// above; isDataAvailable is not updated on this path.
			if(isFwDashboardRequest)
			{
				dataModel = new JSONObject();
				dataModel.put("RAW_DATA", rawData);
				return dataModel;
			}
			
			dataModel.put("series", new JSONArray().put(new JSONObject().put("name", rb.getString("admp.common.text.count")).put("data", dataArray)));
			
			if(!isFwDashboardRequest)
			{
				JSONObject bar = new JSONObject().put("dataLabels", new JSONObject().put("enabled", true));
				// A fixed 150 is shared across the bars with integer division; for example, 3
				// points give a width of 50 and 7 points give 21.
				JSONObject column = new JSONObject().put("dataLabels", new JSONObject().put("enabled", true)).put("pointWidth", (dataArray.length() > 0 ? (150 / dataArray.length()) : 0));
				
				dataModel.put("plotOptions", new JSONObject().put("bar", bar).put("column", column));
			}
			
			dataModel.put("IS_EMBER", (params.has("IS_EMBER") ? params.getBoolean("IS_EMBER") : false));
			
			// No authorized points means no data, even for chart types other than pie.
			if(dataArray.length() == 0)
			{
				noData = true;
			}
			
			this.isDataAvailable = !noData;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataModel;
	}

	@Override
	public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception {
		// IS_EMBER is always removed, so it never reaches the chart options. When it is true, the
		// model is nested under DATA with the component name and a JSON response type.
		if(dataModel.has("IS_EMBER") && dataModel.getBoolean("IS_EMBER"))
		{
			dataModel.remove("IS_EMBER");
			JSONObject componentDetails = new JSONObject();
			componentDetails.put("NAME", "chart-component");
			componentDetails.put("responseType", "JSON");
			componentDetails.put("DATA", dataModel);
			return componentDetails;
		}
		else
		{
			dataModel.remove("IS_EMBER");
		}
		return dataModel;
	}

}
