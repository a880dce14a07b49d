/*
 * Serves read requests for compliance data posted by the client. It parses the JSON "params"
 * parameter, adds the caller's time zone, locale and session id, and picks a branch by the
 * "mTCall" operation name. ComplianceHandler.handleDemoMode gets the first chance to answer each
 * request. Otherwise each branch calls ComplianceHandler or a related helper and stores the
 * results under fixed keys in one ResponseBuilder. Failures are caught and logged, and the
 * builder's response, with its status message resolved for the locale, is written back.
 */
package com.calvodex.ads.fw.common.compliance.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.handler.ComplianceCriteriaHandler;
import com.calvodex.ads.fw.common.compliance.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.compliance.util.ComplianceUtils;
import com.calvodex.ads.fw.common.customcomponent.CustomComponentsHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetComplianceDetailsServlet extends HttpServlet
{
	private static Logger logger= Logger.getLogger(GetComplianceDetailsServlet.class.getName());
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler=new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		
		try
		{
			JSONObject reqJSONObject = null;
			// When "params" is missing, reqJSONObject stays null and is passed on as null to the
			// demo check and to the branches that take it.
			if(requestHandler.getRequestParameter("params") != null)
			{
				reqJSONObject = new JSONObject(requestHandler.getRequestParameter("params"));
				// These keys spare downstream handlers from reading the request themselves; a
				// client-sent key with the same name is overwritten.
				reqJSONObject.put("TIME_ZONE", requestHandler.getTimeZone().getID());
				reqJSONObject.put("LOCALE", requestHandler.getLocale());
				reqJSONObject.put("UNIQUE_ID", req.getSession().getId());
			}
			
			String operation = requestHandler.getRequestParameter("mTCall");
			Long userId = requestHandler.getUserID();
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			
			// A missing operation does no work, and the response written at the end carries only
			// the builder's initial state.
			if(operation != null)
			{
				// For MANAGE_COMPLIANCE the demo check is keyed on the "ACTION" field of params;
				// any other operation, e.g. "GET_VIEW_FIELDS", is checked by its own name.
				String demoAction = operation.equals("MANAGE_COMPLIANCE") ? reqJSONObject.getString("ACTION") : operation;
				// A true result means the demo handler has already filled responseBuilder, so the
				// real operation is skipped.
				if(!ComplianceHandler.handleDemoMode(reqJSONObject, demoAction, responseBuilder)) 
				{
				JSONArray resultArray;
				switch(operation)
				{
					case "COMPLIANCE_LEFT_PANE" :
					{
						resultArray = ComplianceHandler.getCompliancePolicies(userId, true);
						responseBuilder.addKeyPair("COMPLIANCE_DETAILS", resultArray);
						break;
					}
					case "COMPLIANCE_HOME_PAGE" :
					{
						JSONObject responseObject = ComplianceHandler.getComplianceSpecificReportDetails(userId, reqJSONObject, requestHandler.getLocale());
						// A missing details object is reported by throwing status code 7426, which
						// the BaseStatusCode catch puts on the response.
						if(responseObject == null)
						{
							throw BaseStatusCode.getBaseStatusCode(7426);
						}
						else
						{
							responseBuilder.addKeyPair("COMP_NAME", responseObject.optString("LAYOUT_NAME", null));
							responseBuilder.addKeyPair("COMP_DESC", responseObject.optString("DESCRIPTION", null));
							responseBuilder.addKeyPair("ACT_AND_REPORT_LIST", responseObject.optJSONArray("ACT_AND_REPORT_LIST"));
						}
						
						break;
					}
					case "COMPLIANCE_OVERVIEW_LEFT_PANE" :
					{
						resultArray = ComplianceHandler.getComplianceSpecificOverviewLeftPaneDetails(userId, reqJSONObject, requestHandler.getLocale());
						responseBuilder.addKeyPair("COMPLIANCE_DETAILS", resultArray);
						// Falls back to "YYYY-MM-DD HH:mm:ss" when the user's personalization has
						// no DATE_TIME_FORMAT entry.
						responseBuilder.addKeyPair("DATE_TIME_FORMAT",PersonalizeUtil.getDateTimeFormat(userId, req).optString("DATE_TIME_FORMAT", "YYYY-MM-DD HH:mm:ss"));
						responseBuilder.addKeyPair("DATE_PICKER_COMPONENT_NAME",new CustomComponentsHandler().getCustomComponents("COMPLIANCE").get("COMPLIANCE_DATE_PICKER"));
						break;
					}
					case "GET_COMPLIANCE_TABS" :
					{ 
						resultArray = ComplianceHandler.getComplianceTabs(userId, reqJSONObject);
						responseBuilder.addKeyPair("TAB_DETAILS", resultArray);
						break;
					}
					case "GET_CATEGORY_CRITERIA" :
					{
						responseBuilder.addKeyPair("REPORT_CRITERIA",ComplianceHandler.getCategoryCriteria(userId, reqJSONObject, requestHandler.getLocale()));
						break;
					}
					case "GET_REPORT_GRAPH_DATA" :
					{
						// The flag is added to the client's request object before getReportData
						// reads it.
						reqJSONObject.put("GET_GRAPH_DATA",true);
						responseBuilder.addKeyPair("REPORT_GRAPH_DATA", ComplianceHandler.getReportData(reqJSONObject, requestHandler.getLocale()));
						break;
					}
					case "COMPLIANCE_ENABLE_REPORT_GROUPS" :
					{
						ComplianceUtils.enableReportGroupsFromProduct();
						break;
					}
					case "GET_EXPORT_REPORT_LIST" :
					{
						// Without LAYOUT_ID, status 7427 is thrown instead of returning report
						// groups and export modes.
						if(reqJSONObject.has("LAYOUT_ID"))
						{
							JSONArray reportListTabWiseArray = ComplianceHandler.tabWiseReportList(reqJSONObject.getLong("LAYOUT_ID"), requestHandler.getLocale());
							JSONArray exportModes = ComplianceHandler.getExportModes();
							responseBuilder.addKeyPair("GROUP_DATA", reportListTabWiseArray);
							responseBuilder.addKeyPair("EXPORT_MODES", exportModes);
						}
						else
						{
							throw BaseStatusCode.getBaseStatusCode(7427);
						}
						
						break;
					}
					case "GET_ADDITIONAL_CRITERIA_COMPONENT_DATA" :
					{
						JSONObject additionalCriteriaData = ComplianceCriteriaHandler.getInstance().getAdditionalCriteria(reqJSONObject);
						// The criteria object becomes the custom response as a whole rather than
						// being stored under a key.
						responseBuilder.setCustomResponse(additionalCriteriaData);
						break;
						
					}
					case "GET_VIEW_FIELDS" :
					{
						responseBuilder.addKeyPair("REPORT_FIELDS", ComplianceHandler.getViewFields(reqJSONObject));
						break;
					}
					default :
					{
						// ServletException is an Exception, so the last catch below logs it and a
						// response is still written.
						throw new ServletException("ComplianceTableNameConstants operation not supported : "+operation);
					}
				}
				}
			}
		}
		catch(BaseStatusCode bsc)
		{
			// Only this catch sets a status; the other two log the error and leave the builder's
			// status as it was.
			responseBuilder.setStatus(bsc);
			logger.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch(JSONException jex)
		{
			logger.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch(Exception ex)
		{
			// After any of these catches execution falls through to writing the response, so the
			// client still gets JSON when an operation fails.
			logger.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}
		
		// Write Response
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}
}
