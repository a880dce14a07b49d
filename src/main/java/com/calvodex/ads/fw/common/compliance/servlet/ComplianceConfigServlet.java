/*
 * Handles compliance-screen POST requests. It parses the JSON in the "params" parameter, adds the
 * caller's time zone and locale to it, and dispatches on the "mTCall" parameter to compliance
 * handler, manager and criteria calls. Every branch reports its result through one
 * ResponseBuilder. A demo-mode check runs before the dispatch and can answer the request instead
 * of it. Exceptions raised inside the try block are caught and logged, and the builder's content
 * is written as JSON once the try block ends.
 */
package com.calvodex.ads.fw.common.compliance.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.ComplianceManager;
import com.calvodex.ads.fw.common.compliance.handler.ComplianceCriteriaHandler;
import com.calvodex.ads.fw.common.compliance.handler.ComplianceHandler;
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

/**
 * Serves the compliance screens through POST requests only, keyed by the "mTCall" operation name.
 */
public class ComplianceConfigServlet extends HttpServlet {
    
    private static Logger logger = Logger.getLogger(ComplianceConfigServlet.class.getName());

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	
        // The request handler wraps both request and response, so it supplies parameters, user,
        // locale and time zone and also writes the reply.
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        
        try {
        	
            JSONObject reqJSONObject = null;
            // Without "params" the object stays null and is passed unchanged to the demo check and
            // the handlers below.
            if(requestHandler.getRequestParameter("params") != null)
            {
            	reqJSONObject = new JSONObject( requestHandler.getRequestParameter("params"));
            	// Adding the zone ID and locale to the request JSON lets handlers that receive
            	// only this object still see them.
            	reqJSONObject.put("TIME_ZONE", requestHandler.getTimeZone().getID());
            	reqJSONObject.put("LOCALE", requestHandler.getLocale());
            }
            // When "mTCall" is absent the dispatch is skipped, and the builder is written back
            // with whatever state it was created with.
            String operation = requestHandler.getRequestParameter("mTCall");
            Long userId = requestHandler.getUserID();
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            
		    if (operation != null) {
            	// MANAGE_COMPLIANCE carries its real action in the nested ACTION field, so the
            	// demo check receives that value. Every other operation is checked under its own
            	// name.
            	String demoAction = (operation.equals("MANAGE_COMPLIANCE"))?reqJSONObject.getString("ACTION"):operation;
            	// A true result means demo mode has already filled the builder, so the switch is
            	// skipped.
            	if(!ComplianceHandler.handleDemoMode(reqJSONObject, demoAction, responseBuilder)) {
            		JSONArray resultArray = null;
		            switch (operation) {
		            	case "COMPLIANCE_LEFT_PANE":
		                    resultArray  = ComplianceHandler.getCompliancePolicies(userId, true);
		                    responseBuilder.addKeyPair("COMPLIANCE_DETAILS", resultArray);
		                    break;
		               	case "COMPLIANCE_HOME_PAGE" :
		                	JSONObject responseObject = ComplianceHandler.getComplianceSpecificReportDetails(userId, reqJSONObject, requestHandler.getLocale());
		                	responseBuilder.addKeyPair("COMP_NAME", responseObject.getString("LAYOUT_NAME"));
		                	responseBuilder.addKeyPair("COMP_DESC", responseObject.getString("DESCRIPTION"));
		                	responseBuilder.addKeyPair("ACT_AND_REPORT_LIST", responseObject.optJSONArray("ACT_AND_REPORT_LIST"));
		                    break;
		                case "COMPLIANCE_OVERVIEW_LEFT_PANE" :
		                    resultArray  = ComplianceHandler.getComplianceSpecificOverviewLeftPaneDetails(userId, reqJSONObject, requestHandler.getLocale());
		                    responseBuilder.addKeyPair("COMPLIANCE_DETAILS", resultArray);
		                    // Falls back to "YYYY-MM-DD HH:mm:ss" when the user's personalised
		                    // settings carry no DATE_TIME_FORMAT.
		                    responseBuilder.addKeyPair("DATE_TIME_FORMAT", PersonalizeUtil.getDateTimeFormat(userId, req).optString("DATE_TIME_FORMAT", "YYYY-MM-DD HH:mm:ss"));
		                    responseBuilder.addKeyPair("DATE_PICKER_COMPONENT_NAME", new CustomComponentsHandler().getCustomComponents("COMPLIANCE").get("COMPLIANCE_DATE_PICKER"));
		                    break;
		                case 	"GET_COMPLIANCE_TABS":
		                    resultArray = ComplianceHandler.getComplianceTabs(userId, reqJSONObject);
		                    responseBuilder.addKeyPair("TAB_DETAILS", resultArray);
		                    break;
		                case 	"GET_CATEGORY_CRITERIA" :
		                    responseBuilder.addKeyPair("REPORT_CRITERIA", ComplianceHandler.getCategoryCriteria(userId, reqJSONObject, requestHandler.getLocale()));
		                    break;
		                case "GET_REPORT_GRAPH_DATA" :
		                    // The flag is set on the shared request object before the call, so
		                    // getReportData sees it among the request fields.
		                    reqJSONObject.put("GET_GRAPH_DATA", true);
		                    responseBuilder.addKeyPair("REPORT_GRAPH_DATA", ComplianceHandler.getReportData(reqJSONObject, requestHandler.getLocale()));
		                    break;
		                case	"MANAGE_COMPLIANCE" :
		                	// MANAGE_COMPLIANCE sets the same graph flag, then lets the manager
		                	// write its result directly into the builder.
		                	reqJSONObject.put("GET_GRAPH_DATA", true);
		                    ComplianceManager.manageCompliance(userId, reqJSONObject, responseBuilder, requestHandler.getLocale());
		                    break;
		                case "ADD_UPDATE_SCHEDULE" :
		                    ComplianceHandler.addOrUpdateSchedule(userId, reqJSONObject, requestHandler.getLocale(), responseBuilder);
		                    break;
		                case "DELETE_SCHEDULE" :
		                    ComplianceHandler.deleteSchedule(userId, reqJSONObject, responseBuilder);
		                    break;
		                case "EDIT_SCHEDULE" :
		                    ComplianceHandler.getScheduleInfo(userId, reqJSONObject, responseBuilder);
		                    break;
		                case "ENABLEDISABLE_SCHEDULE":
		                    ComplianceHandler.enableDisableSchedule(userId, reqJSONObject, responseBuilder);
		                    break;
		                case "GET_EXPORT_REPORT_LIST":
		                	// The report list is keyed by LAYOUT_ID. Without it the request ends
		                	// with status code 7427, which the first catch block applies.
		                	if(reqJSONObject.has("LAYOUT_ID")) {
			                	JSONArray reportListTabWiseArray = ComplianceHandler.tabWiseReportList(reqJSONObject.getLong("LAYOUT_ID"), requestHandler.getLocale());
			                	JSONArray exportModes = ComplianceHandler.getExportModes();
			                	responseBuilder.addKeyPair("GROUP_DATA", reportListTabWiseArray);
			                	responseBuilder.addKeyPair("EXPORT_MODES", exportModes);
		                	} else {
		                		throw BaseStatusCode.getBaseStatusCode(7427);
		                	}
		                	break;
		                case "GET_ADDITIONAL_CRITERIA_COMPONENT_DATA":
		                		JSONObject additionalCriteriaData = ComplianceCriteriaHandler.getInstance().getAdditionalCriteria(reqJSONObject);
		                		// The criteria object goes to setCustomResponse instead of being
		                		// added under a key.
		                		responseBuilder.setCustomResponse(additionalCriteriaData);
		                	break;
		                case "SAVE_VIEW_FIELDS" :
		                    // Only the first entry of the TABLES array is saved. The time zone is
		                    // copied into that entry because the top-level TIME_ZONE is not inside
		                    // it.
		                    JSONObject requestObject = reqJSONObject.getJSONArray("TABLES").getJSONObject(0);
		                    requestObject.put("TIME_ZONE", requestHandler.getTimeZone().getID());
		                    // The status returned by saveViewFields becomes the response status.
		                    responseBuilder.setStatus(ComplianceHandler.saveViewFields(requestObject, requestHandler.getLocale()));
		                    break;
		                case "GET_VIEW_FIELDS" :
		                    responseBuilder.addKeyPair("REPORT_FIELDS", ComplianceHandler.getViewFields(reqJSONObject));
		                	break;
		                default:
		                    // This ServletException is caught by the generic Exception handler
		                    // below, so it is only logged and never reaches the container.
		                    throw new ServletException("ComplianceTableNameConstants operation not supported : " + operation);
		                }
            		}
		    }   
        } catch (BaseStatusCode bsc) {
            // Only BaseStatusCode failures change the response status. JSON and other exceptions
            // are just logged, leaving the builder as the handlers left it.
            responseBuilder.setStatus(bsc);
            logger.log(Level.SEVERE, "Exception in compliance Servlet", bsc);
        } catch (JSONException jex) {
            logger.log(Level.SEVERE, "JSON Exception in compliance Servlet", jex);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in compliance Servlet", ex);
        }
        // Runs after every caught exception as well, so the client always receives a JSON body.
        // Its status message is first resolved for the caller's locale.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
}
