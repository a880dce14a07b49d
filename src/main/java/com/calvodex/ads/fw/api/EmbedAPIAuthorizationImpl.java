/*
 * Authorizes an embedded dashboard or widget request by matching its accessToken, plus optional
 * UNIQUE_ID and params filters, first against ADSEmbedDashboardDetails and then against
 * ADSEmbedWidgetDetails. When the request has a refreshInterval, it is also checked against the
 * stored value. isAuthorized either returns true or throws an Exception whose message is a code
 * string.
 */
package com.calvodex.ads.fw.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class EmbedAPIAuthorizationImpl implements RestAPIAuthorization 
{
	@Override
	public boolean isAuthorized(HttpServletRequest request) throws Exception 
	{
		String accessToken = request.getParameter("accessToken");
		
		String tableName = "ADSEmbedDashboardDetails";
		// A value of 0 means no UNIQUE_ID was sent, and the filter on it is then skipped; a value
		// that is not numeric makes parseLong throw.
		Long uniqueId=0L;
		JSONObject params = null;
		if(request.getParameterMap().containsKey("UNIQUE_ID"))
		{
			uniqueId = Long.parseLong(request.getParameter("UNIQUE_ID"));
		}
		if(request.getParameterMap().containsKey("params"))
		{
			 // params must be JSON object text. tabId and domainName are read from it, plus
			 // containerId for widgets, with 0 or an empty string when a key is absent.
			 params = new JSONObject(request.getParameter("params"));
		}
		if(accessToken != null)
		{
			Criteria dashboardCriteria = new Criteria(Column.getColumn("ADSEmbedDashboardDetails","ACCESS_TOKEN"),accessToken,0);
			if(uniqueId !=0L) {
				dashboardCriteria= dashboardCriteria.and(new Criteria(Column.getColumn("ADSEmbedDashboardDetails","UNIQUE_ID"),uniqueId,0));
			}
			if(params !=null)
			{
				dashboardCriteria= dashboardCriteria.and(new Criteria(Column.getColumn("ADSEmbedDashboardDetails","TAB_ID"),params.optLong("tabId", 0L),0));
				dashboardCriteria= dashboardCriteria.and(new Criteria(Column.getColumn("ADSEmbedDashboardDetails","DOMAIN_NAME"),params.optString("domainName"),0));
			}
			Row dashboardRow = DBUtil.getRowFromTable("ADSEmbedDashboardDetails",dashboardCriteria);
			// The widget table is tried only when no dashboard row matched, with the same filters
			// plus containerId.
			if(dashboardRow == null)
			{		
				Criteria widgetCriteria = new Criteria(Column.getColumn("ADSEmbedWidgetDetails","ACCESS_TOKEN"),accessToken,0);
				if(uniqueId !=0L)
				{
				    widgetCriteria= widgetCriteria.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails","UNIQUE_ID"),uniqueId,0));
				}
				if(params !=null)
				{
					widgetCriteria= widgetCriteria.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails","CONTAINER_ID"),params.optLong("containerId", 0L),0));
					widgetCriteria= widgetCriteria.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails","TAB_ID"),params.optLong("tabId", 0L),0));
				    widgetCriteria= widgetCriteria.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails","DOMAIN_NAME"),params.optString("domainName"),0));
				 }
				Row widgetRow = DBUtil.getRowFromTable("ADSEmbedWidgetDetails",widgetCriteria);
				// tableName records which table matched, so the refresh check below reads that
				// same table.
				tableName = "ADSEmbedWidgetDetails";
				if(widgetRow == null)
				{
				//	Access token didn't match with widget or dashboard.
					throw new Exception("00000018");
				}
			}
			if(request.getParameterMap().containsKey("refreshInterval"))
			{
				long refreshInterval = Long.parseLong(request.getParameter("refreshInterval"));
				// The refresh lookup filters on the access token alone and ignores UNIQUE_ID and
				// params.
				Criteria criteria = new Criteria(Column.getColumn(tableName,"ACCESS_TOKEN"),accessToken,0);
				Row row = DBUtil.getRowFromTable(tableName, criteria);
				if(row!= null)
				{
					Long refreshTime = (Long)row.get("REFRESH_INTERVAL");
					// The stored Long is unboxed for a numeric comparison, so a stored 30 with a
					// sent 30 passes, while a sent 60 throws.
					if(refreshTime != refreshInterval)
					{
						throw new Exception("00000019");
					}
				}
			}
		}
		else
		{
			//No access token was passed with the request.
			throw new Exception("00000018");
		}
		
		return true;
	}

	@Override
	public void cleanupTask(HttpServletRequest request,HttpServletResponse response)
	{
		
	}

}
