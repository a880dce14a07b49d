/*
 * Serves three JSON endpoints for a webhook history view. A layout call returns default sort,
 * column, paging and date-range settings; a rows call returns a total count and one page of rows;
 * a details call returns one audit entry by its AUDIT_ID. Each handler first checks the caller's
 * authorization for the webhook template action and, when refused, returns only isAuthorized
 * false. The rows and details calls read their filters from a JSON string in the params request
 * parameter. Any exception is printed and no response body is written.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration;

import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.WebhookHistoryHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.webclient.reports.ReportInputUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebhookHistoryAction extends DispatchAction {
	private static volatile WebhookHistoryAction instance = null;
	
	/**
	 * Lazily builds one shared instance; the volatile field and the second null check inside the
	 * lock make racing threads all receive the same object.
	 */
	public static WebhookHistoryAction getInstance()
	{
		if(instance == null)
		{
			synchronized(WebhookHistoryAction.class)
			{
				if(instance == null)
				{
					instance = new WebhookHistoryAction();
				}
			}
		}
		return instance;
	}
	public void getWebhookHistoryLayout(HttpServletRequest request, HttpServletResponse response)
	{
		try {
			JSONObject resJson = new JSONObject();
			if(ClientUtil.checkAuthorization(request, OrchestrationConstants.WEBHOOK_TEMPLATE_ACTION_ID)) 
			{
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				// getAttribute gives null when the session lacks this attribute, and the value is
				// passed on to the handlers unchecked.
				Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
				// New views start sorted on START_TIME.
				resJson.put("sortCol", "START_TIME");
			    resJson.put("sortingOrder", false);
				resJson.put("columnList", WebhookHistoryHandler.getColumnList(loginId, rb));
				resJson.put("columnList",WebhookHistoryHandler.getColumnList(loginId, rb));
				resJson.put("pageNavigateData", NavigateRangeUtil.getDefaultNavigationConfig(loginId,"WebhookHistory"));
				// JSONObject.put returns the object it was called on, so the date selector data
				// itself gains a TITLE key holding a resource key rather than translated text.
				resJson.put("dateDetails",ReportInputUtil.getComponentSpecificData(16001, ReportInputUtil.DATE_SELECTOR, 1).put("TITLE", "admp.date_picker.reportinput.select_date_range"));
				
				
			}
			else 
			{
				resJson.put("isAuthorized", false);
			}
			// Reached in both branches, so a refused caller still gets a reply.
			ClientUtil.writeJSONResponse(response, resJson);
		}
		catch(Exception e) 
		{			
			e.printStackTrace();
		}
	
	}
	public void getWebhookHistoryRows(HttpServletRequest request, HttpServletResponse response)
	{
		try {
			JSONObject resJson = new JSONObject();
			if(ClientUtil.checkAuthorization(request, OrchestrationConstants.WEBHOOK_TEMPLATE_ACTION_ID)) 
			{
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
				// A missing or malformed params value throws here, ending in the catch with no
				// reply.
				JSONObject params = new JSONObject(request.getParameter("params"));
				// The count is fetched before the rows so the requested start can be checked
				// against it.
				resJson.put("totalCount", WebhookHistoryHandler.getWebhookHistoryCount(params));
				// Start from the first row when the requested start lies beyond the total count
				if(resJson.getLong("totalCount") < params.getInt("startIndex")) 
				{
					// With 40 rows and a start of 51, rows are read from 1; a start equal to the
					// count is kept.
					params.put("startIndex", 1);
				}
				JSONArray tableData = WebhookHistoryHandler.getWebhookHistoryRows(params, loginId, rb);
				resJson.put("tableData",tableData);
				
			}
			else 
			{
				resJson.put("isAuthorized", false);
			}
			ClientUtil.writeJSONResponse(response, resJson);
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	
	
	}
	public void getWebhookHistoryDetails(HttpServletRequest request, HttpServletResponse response)
	{
		try {
			JSONObject resJson = new JSONObject();
			if(ClientUtil.checkAuthorization(request, OrchestrationConstants.WEBHOOK_TEMPLATE_ACTION_ID)) 
			{
				ResourceBundleMgr.getInstance().getBundle(request);
				Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
				JSONObject params = new JSONObject(request.getParameter("params"));
				// getLong throws when AUDIT_ID is absent or not numeric.
				Long webhookAuditId = params.getLong("AUDIT_ID");
				resJson.put("Detail", WebhookHistoryHandler.getWebhookHistoryDetails(webhookAuditId));
			}
			else 
			{
				resJson.put("isAuthorized", false);
			}
			ClientUtil.writeJSONResponse(response, resJson);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	
	}
	
	
	
}
