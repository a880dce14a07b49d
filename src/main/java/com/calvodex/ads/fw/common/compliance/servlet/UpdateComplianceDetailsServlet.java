/*
 * Handles compliance policy management, schedule add, delete, edit and enable-disable requests,
 * and saving of view fields. It uses the same params parsing, demo-mode check, mTCall dispatch and
 * error handling as the read servlet. Most branches pass responseBuilder to ComplianceHandler or
 * ComplianceManager, which fill it in themselves. The builder is then resolved for the locale and
 * written back.
 */
package com.calvodex.ads.fw.common.compliance.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.ComplianceManager;
import com.calvodex.ads.fw.common.compliance.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.CommonUtil;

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

public class UpdateComplianceDetailsServlet extends HttpServlet
{
	private static Logger logger= Logger.getLogger(UpdateComplianceDetailsServlet.class.getName());
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler=new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		
		try
		{
			JSONObject reqJSONObject = null;
			if(requestHandler.getRequestParameter("params") != null)
			{
				reqJSONObject = new JSONObject(requestHandler.getRequestParameter("params"));
				reqJSONObject.put("TIME_ZONE", requestHandler.getTimeZone().getID());
				reqJSONObject.put("LOCALE", requestHandler.getLocale());
				reqJSONObject.put("UNIQUE_ID", req.getSession().getId());
			}
			
			String operation = requestHandler.getRequestParameter("mTCall");
			Long userId = requestHandler.getUserID();
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			
			if(operation != null)
			{
				// MANAGE_COMPLIANCE is checked against demo mode by its ACTION field, so demo
				// handling can differ from one management action to another.
				String demoAction = operation.equals("MANAGE_COMPLIANCE") ? reqJSONObject.getString("ACTION") : operation;
				if(!ComplianceHandler.handleDemoMode(reqJSONObject, demoAction, responseBuilder)) 
				{
				JSONArray resultArray;
				switch(operation)
				{
					case "MANAGE_COMPLIANCE" :
					{
						// GET_GRAPH_DATA is set on the request before manageCompliance, which
						// writes its own results and status into responseBuilder.
						reqJSONObject.put("GET_GRAPH_DATA",true);
						ComplianceManager.manageCompliance(userId, reqJSONObject, responseBuilder,requestHandler.getLocale());
						break;
					}
					case "ADD_UPDATE_SCHEDULE":
					{
						// The schedule handlers put their results straight into responseBuilder,
						// so these branches add nothing themselves.
						ComplianceHandler.addOrUpdateSchedule(userId,reqJSONObject,requestHandler.getLocale(), responseBuilder);
						break;
					}
					case "DELETE_SCHEDULE":
					{
						ComplianceHandler.deleteSchedule(userId, reqJSONObject, responseBuilder);
						break;
					}
					case "EDIT_SCHEDULE":
					{
						ComplianceHandler.getScheduleInfo(userId, reqJSONObject, responseBuilder);
						break;
					}
					case "ENABLEDISABLE_SCHEDULE":
					{
						ComplianceHandler.enableDisableSchedule(userId, reqJSONObject, responseBuilder);
						break;
					}
					case "ADD_SCHEDULE":
					{
						resultArray = ComplianceHandler.getCompliancePolicies(userId, true);
						responseBuilder.addKeyPair("COMPLIANCE_DETAILS", resultArray);
						// This branch starts from an empty object when params was absent, because
						// it needs an object to carry DETAIL_REQUIRED.
						if(reqJSONObject == null)
						{
							reqJSONObject = new JSONObject();
						}
						reqJSONObject.put("DETAIL_REQUIRED", "BUSINESS_HOUR_DETAILS");
						JSONObject businessHourDetails = ComplianceHandler.getComplianceData(CommonUtil.getProductId(),"GET_COMPLIANCE_DATA", reqJSONObject, null, null);
						// Business hour details are added only when the lookup returns an object
						// that has that key; otherwise BUSINESS_HOUR_DETAILS is left out of the
						// response.
						if(businessHourDetails != null && businessHourDetails.has("BUSINESS_HOUR_DETAILS"))
						{
							responseBuilder.addKeyPair("BUSINESS_HOUR_DETAILS", businessHourDetails.get("BUSINESS_HOUR_DETAILS"));
						}
						break;
					}
					case "SAVE_VIEW_FIELDS" :
					{
						// Only the first entry of TABLES is saved. It gets its own TIME_ZONE
						// because the value placed on the top-level object is not inside this
						// entry.
						JSONObject requestObject = reqJSONObject.getJSONArray("TABLES").getJSONObject(0);
						requestObject.put("TIME_ZONE",requestHandler.getTimeZone().getID());
						// The status returned by saveViewFields becomes the response status.
						responseBuilder.setStatus(ComplianceHandler.saveViewFields(requestObject, requestHandler.getLocale()));
						break;
					}
					default :
					{
						// The general Exception catch below handles this, so an unknown operation
						// is logged and a response is still written.
						throw new ServletException("ComplianceTableNameConstants operation not supported : "+operation);
					}
				}
				}
			}
		}
		catch(BaseStatusCode bsc)
		{
			responseBuilder.setStatus(bsc);
			logger.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch(JSONException jex)
		{
			logger.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}
		
		// Write Response
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}
}
