/*
 * Handles POST requests for the compliance pages. It reads the JSON request from the "params"
 * parameter and the operation name from "mTCall", then hands the work to the compliance, criteria
 * or schedule handlers based on the operation. Each branch either adds keyed values to one shared
 * ResponseBuilder or passes the builder to a handler that fills it directly. A BaseStatusCode
 * failure becomes the response status, while other exceptions are only printed. In every case the
 * builder's status message is resolved for the request locale, and the result is written as JSON
 * once at the end.
 */
package com.calvodex.ads.fw.compliance.servlet;

import com.calvodex.ads.fw.compliance.ComplianceManager;
import com.calvodex.ads.fw.compliance.handler.ComplianceCriteriaHandler;
import com.calvodex.ads.fw.compliance.handler.ComplianceHandler;
import com.calvodex.ads.fw.compliance.schedule.ComplianceScheduleHandler;
import com.calvodex.ads.fw.export.util.ExportScheduleUtil;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.response.ResponseBuilder;
import com.calvodex.ads.fw.table.constants.ResponseType;
import com.calvodex.ads.fw.table.request.handler.ClientRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceConfigServlet  extends HttpServlet 
{

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
    {
        final ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try
        {
            JSONObject reqJSONObject = null;
            // The client's time zone ID is added under "Timezone" so that every handler given
            // reqJSONObject can read it. If "params" is absent, reqJSONObject stays null.
            if(requestHandler.getRequestParameter("params") != null)
            {
                reqJSONObject = new JSONObject(requestHandler.getRequestParameter("params"));
                reqJSONObject.put("Timezone",requestHandler.getTimeZone().getID());
            }
            String operation = requestHandler.getRequestParameter("mTCall");
            final Long userId = requestHandler.getUserID();
            // The content type is set before dispatch, so it also applies when a branch fails and
            // only a status is written.
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            
            // If there is no operation, nothing is added, but the empty builder is still written
            // at the end.
            if(operation != null)
            {
            	JSONArray resultArray;
                switch (operation) 
                {
                    case "COMPLIANCE_LEFT_PANE" :
                        resultArray = ComplianceHandler.getCompliancePolicies(userId);
                        responseBuilder.addKeyPair("COMPLIANCE_DETAILS", resultArray);
                        break;

                    case "COMPLIANCE_HOME_PAGE" :
                    {
                        // getString throws JSONException when LAYOUT_NAME or DESCRIPTION is
                        // missing, whereas optJSONArray returns null for a missing list.
                        final JSONObject responseObject =  ComplianceHandler.getComplianceSpecificReportDetails(userId, reqJSONObject, requestHandler.getLocale());
                        responseBuilder.addKeyPair("COMP_NAME", responseObject.getString("LAYOUT_NAME"));
                        responseBuilder.addKeyPair("COMP_DESC", responseObject.getString("DESCRIPTION"));
                        responseBuilder.addKeyPair("ACT_AND_REPORT_LIST", responseObject.optJSONArray("ACT_AND_REPORT_LIST"));
                        break;
                    }
                    case "COMPLIANCE_OVERVIEW_LEFT_PANE" :
                        resultArray = ComplianceHandler.getComplianceSpecificOverviewLeftPaneDetails(userId, reqJSONObject, requestHandler.getLocale());
                        responseBuilder.addKeyPair("COMPLIANCE_DETAILS", resultArray);
                        break;
                    case "GET_COMPLIANCE_TABS" :
                        resultArray = ComplianceHandler.getComplianceTabs(userId, reqJSONObject);
                        responseBuilder.addKeyPair("TAB_DETAILS", resultArray);
                        break;
                    case "GET_CATEGORY_CRITERIA" :
                        responseBuilder.addKeyPair("REPORT_CRITERIA", ComplianceHandler.getCategoryCriteria(userId, reqJSONObject, requestHandler.getLocale()));
                        break;
                    case "GET_REPORT_GRAPH_DATA" :
                    {
                        // This calls the same getReportData that ComplianceCustomTableDataHandler
                        // uses for table rows. This branch differs only in setting GET_GRAPH_DATA
                        // to true on the request first.
                        reqJSONObject.put("GET_GRAPH_DATA", true);
                        responseBuilder.addKeyPair("REPORT_GRAPH_DATA", ComplianceHandler.getReportData(userId, reqJSONObject, requestHandler.getLocale()));
                        break;
                    }
                    case "MANAGE_COMPLIANCE":
                    {
                        reqJSONObject.put("GET_GRAPH_DATA", true);
                        // manageCompliance gets the session and the builder itself, so whatever it
                        // returns to the client is added inside that call.
                        ComplianceManager.manageCompliance(userId, reqJSONObject, requestHandler.getSession(), responseBuilder, requestHandler.getLocale());
                        break;
                    }
                    case "ADD_UPDATE_SCHEDULE" :
                    	
                    	// The schedule handlers here and below write their results and statuses
                    	// straight into responseBuilder rather than returning values.
                    	ComplianceScheduleHandler.addOrUpdateSchedule(userId, reqJSONObject, requestHandler.getLocale(),responseBuilder);
                    
                    	break;
                    
                    case "DELETE_SCHEDULE" :
                    	
                    	ComplianceScheduleHandler.deleteSchedule(userId,reqJSONObject,responseBuilder);
                    	
                    	break;
                    
                    case "EDIT_SCHEDULE" :
                    	
                    	ComplianceScheduleHandler.getScheduleInfo(userId,reqJSONObject,responseBuilder);
                    	
                    	break;
                    	
                    case "ENABLEDISABLE_SCHEDULE" :
                    	
                    	// Enabling or disabling needs permission on every ID in
                    	// SCHEDULE_REQUEST_PARAMS.EXPORT_IDS. A refusal throws status 7426, which
                    	// the BaseStatusCode catch below turns into the response status.
                    	if(ExportScheduleUtil.isActionAllowed(reqJSONObject.getJSONObject("SCHEDULE_REQUEST_PARAMS").getJSONArray("EXPORT_IDS"), userId))
                    	{
	                    	ComplianceScheduleHandler.enableDisableSchedule(userId, reqJSONObject, responseBuilder);
                    	}
                    	else
                    	{
                    		throw BaseStatusCode.getBaseStatusCode(7426);
                    	}
                   
                    	break;
                    
                    case "GET_EXPORT_REPORT_LIST" :
                    	
                    	// LAYOUT_ID is required. Without it, status 7427 is thrown instead of
                    	// returning an empty group list.
                    	if(reqJSONObject.has("LAYOUT_ID"))
                    	{
	                    	JSONArray reportListTabWiseArray = ComplianceHandler.tabWiseReportList(reqJSONObject.getLong("LAYOUT_ID"),requestHandler.getLocale());
	                    	responseBuilder.addKeyPair("GROUP_DATA", reportListTabWiseArray);
                    	}   
                    	else
                    	{
                    		throw BaseStatusCode.getBaseStatusCode(7427);
                    	}
                    	break;
                    	
                    case "GET_ADDITIONAL_CRITERIA_COMPONENT_DATA":
                    	
						JSONObject additionalCriteriaData = ComplianceCriteriaHandler.getInstance().getAdditionalCriteria(reqJSONObject);
						// setResponse replaces the whole response body with the criteria data,
						// unlike the other branches, which add named keys.
						responseBuilder.setResponse(additionalCriteriaData);
						break;

					case "SAVE_VIEW_FIELDS" :
						// The result of saving the view fields is used as the response status, not
						// as data.
						responseBuilder.setStatus(ComplianceHandler.saveViewFields(reqJSONObject,
								requestHandler.getLocale()));
						break;
					case "GET_VIEW_FIELDS" :
						responseBuilder.addKeyPair("REPORT_FIELDS", ComplianceHandler.getViewFields(reqJSONObject));
						break;
                    default :
                        // An unknown operation raises ServletException. It is caught by the
                        // generic handler, so a response is still written.
                        throw new ServletException("ComplianceTableNameConstants operation not supported : "+operation);
                }
            }
        }
        catch(BaseStatusCode bsc)
        {
            responseBuilder.setStatus(bsc);
            bsc.printStackTrace();
        }
        catch(JSONException jex)
        {
            jex.printStackTrace();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // The status is resolved into a message for the request locale just before writing, so
        // status codes set in any branch or catch appear localized.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
}
