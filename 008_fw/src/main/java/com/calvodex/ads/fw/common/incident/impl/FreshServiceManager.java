/*
 * Connects the incident framework to a FreshService cloud helpdesk through its v2 REST API. It
 * saves and tests the tool's configuration, creates tickets from macro-filled templates, deletes
 * test tickets and fetches a ticket as a list of labelled fields. Configuration comes either from
 * a UI request through extractFields or from the stored ADSIncidentToolConfiguration row through
 * setConfigDetails, and both fill the same instance fields that every request builder reads. Each
 * HTTP call is built the same way: a URL on the subdomain plus ".freshservice.com", JSON headers
 * and Basic authentication from getAuthentication, then IncidentManagementUtil.sendRequest.
 */
package com.calvodex.ads.fw.common.incident.impl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.AuthenticationUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.incident.IncidentManagementConstants;
import com.calvodex.ads.fw.common.incident.IncidentManagementInterface;
import com.calvodex.ads.fw.common.incident.IncidentManagementStatus;
import com.calvodex.ads.fw.common.incident.IncidentManagementTicketDetailsAdapter;
import com.calvodex.ads.fw.common.incident.IncidentManagementUtil;
import com.calvodex.ads.fw.common.incident.IncidentTicketResponse;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one configuration at a time in mutable fields, so later calls on an instance see the
 * connection values, rendered message and viewer settings left by earlier ones.
 */
public class FreshServiceManager implements IncidentManagementInterface, IncidentManagementConstants
{
	/**
	 * Holds only the subdomain, without the .freshservice.com suffix; every URL and the stored
	 * SERVER_NAME append the suffix again.
	 */
	private String host = null;
	private String emailId = null;
	/**
	 * Paired with emailId to build the Basic credential when the adapter supplies none.
	 */
	private String apikey = null;
	/**
	 * These are templates with macros; setTicketMessage renders them into ticket_subject and
	 * ticket_message, and only those rendered fields are sent.
	 */
	private String subject = null;
	private String message = null;
	/**
	 * Defaults to HTTPS until a stored row sets it; extractFields never changes it, so a test from
	 * the UI uses this value or the one last loaded.
	 */
	private String protocol = "HTTPS";
	private String ticket_subject = "";
	private String ticket_message = "";
	private String resultMessage = "";
	private Long config_id, tool_id;
	private IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter=null;
	private static final String TOOL_NAME = "FreshService";
	/**
	 * Guards the DataObject overload of createTicket so the stored row is read only on the first
	 * call made on this instance.
	 */
	private Boolean isValuesSet = false;
	/**
	 * Set only by getTicket(JSONObject, DataObject); processResponse uses them to show times in
	 * the viewer's own format.
	 */
	private Long userId = null;
	private Locale locale=null;
	private TimeZone timeZone=null;
	/**
	 * Pattern of the UTC timestamps FreshService returns, used to parse created_at, updated_at and
	 * due_by.
	 */
	private static String dateFormat="yyyy-MM-dd'T'HH:mm:ss'Z'";
	
	
	/**
	 * Fills the outgoing subject and message directly with the framework's test text, so no macro
	 * rendering takes place.
	 */
	private void setTestMessage(ADSResourceBundle rb)
	{
		ticket_subject = IncidentManagementUtil.getTestSubject(rb);
		ticket_message = IncidentManagementUtil.getTestMessage(rb);
	}

	/**
	 * Copies UI fields into the instance; a key missing from the request sets its field to null. A
	 * null request leaves every field as loaded, which testConnection(rb) relies on.
	 */
	private void extractFields(JSONObject request) throws Exception
	{
		if(request!=null)
		{
			host = request.optString("SERVER_NAME", null);
			apikey = request.optString("PASSWORD",null);
			subject=request.optString("SUBJECT",null);
	   		message=request.optString("MESSAGE",null);
	   		emailId=request.optString("EMAILID",null);
		}
	}

	/**
	 * Returns the stored configuration for display, or empty JSON when no row exists; the API key
	 * is left out of the result.
	 */
	@Override
	public JSONObject getConfigDetails() throws Exception
	{
		JSONObject response = new JSONObject();
		DataObject dobj = getConfigDO();
 	 	if ( dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration"))
 	 	{
 	 		Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
 	 		JSONObject bodyContent = new JSONObject((String)r.get("BODY_FIELDS"));
 	 		String serverName = (String)r.get("SERVER_NAME");
 	 		// The stored name always carries the suffix because getRowMap appends it, so cutting
 	 		// at it recovers the subdomain, e.g. acme.freshservice.com gives acme.
 	 		response.put("SERVER_NAME", serverName.substring(0, serverName.indexOf(".freshservice.com")));
 	 		response.put("EMAILID", r.get("USERNAME"));
 	 		response.put("SUBJECT", bodyContent.optString("subject", null));
	   		response.put("MESSAGE", bodyContent.optString("description", null));
 	 	}
		return response;
	}

	
	/**
	 * Loads every connection field plus the tool and config IDs from the stored row. Any failure
	 * is only logged and leaves the fields as they were, so callers go on with the earlier values.
	 */
	private void setConfigDetails(DataObject dobj)
	{
		try
		{
			if ( dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration"))
	 	 	{
				Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
								
				String serverName = (String)r.get("SERVER_NAME");
				host = serverName.substring(0, serverName.indexOf(".freshservice.com"));
				protocol = (String)r.get("PROTOCOL");
				emailId = (String)r.get("USERNAME");
				apikey = (String)r.get("PASSWORD");
				
				// BODY_FIELDS holds the JSON written by getBodyContent(), so subject and
				// description come back as unrendered templates.
				JSONObject bodyContent = new JSONObject((String)r.get("BODY_FIELDS"));
				
				subject=bodyContent.optString("subject",null);
		   		message=bodyContent.optString("description",null);
		   		
		   		// The second table links the configuration to the tool; tool_id is later placed
		   		// into each ticket body.
		   		r = dobj.getFirstRow("ADSIncidentToolVsConfig");
		   		config_id = (Long)r.get("CONFIG_ID");
			  	tool_id = (Long)r.get("TOOL_ID");
	 	 	}
		}
		catch(Exception e)
		{
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in FreshServiceManager.setConfigDetails method : ", e);
		}
	}
	
	/**
	 * Proves the credentials by creating a real ticket with no retries and deleting it again at
	 * once. Only the create outcome decides STATUS; a failed delete is just logged. MESSAGE is the
	 * error display key, except that TICKET_NOT_FOUND, which processErrorResponse gives for a 404
	 * HTML page, is reported as server not reachable.
	 */
	@SuppressWarnings("resource")
	public JSONObject testConnection(JSONObject request,ADSResourceBundle rb) throws Exception
	{
		extractFields(request);
		setTestMessage(rb);
		IncidentTicketResponse response = createTicket(0, false);
		IncidentManagementUtil.log("TestConnection Response for {0}. Status: {1}. Response: {2}. Error message: {3}", new Object[]{TOOL_NAME, response.getStatus(), response.getResponse(), response.getError()});
		if(response.getStatus())
		{
			String ticketID = response.getTicketID();
			// An empty ticket ID skips the delete, since no URL could name the ticket.
			if ( ticketID.length() > 0 )
			{
				if ( !deleteTicket(ticketID) )
				{
					IncidentManagementUtil.log(Level.SEVERE, "FreshService Test Ticket Deletion Failed");
				}
			}
		}
		else
		{
			IncidentManagementUtil.log(Level.SEVERE, "TestConnection Response for {0}. Status: {1}. Response: {2}. Error message: {3}", new Object[]{TOOL_NAME, response.getStatus(), response.getResponse(), response.getError()});
		}
		return new JSONObject().put("STATUS", response.getStatus())
				.put("MESSAGE", IncidentManagementStatus.IncidentManagementClientStatus.TICKET_NOT_FOUND.getMessage().equals(response.getError()) ? IncidentManagementStatus.IncidentManagementClientStatus.TICKET_SERVER_NOT_REACHABLE.getMessage() : response.getError());
	}

	/**
	 * Renders both templates with the given macro values; this must run before createTicket(int,
	 * Boolean) sends, since only the rendered fields go into the body.
	 */
	public void setTicketMessage(JSONObject macrosMap)
	{
		ticket_subject = IncidentManagementUtil.replaceMacros(subject, macrosMap);
		ticket_message = IncidentManagementUtil.replaceMacros(message, macrosMap);
	}

	
	/**
	 * Framework entry point: loads the stored row on first use, renders the templates, keeps the
	 * adapter so credentials can be reused, then sends.
	 */
	@SuppressWarnings("resource")
	@Override
	public IncidentTicketResponse createTicket(DataObject configDataObject,JSONObject macroMap,int numRetries,Boolean processResponse,IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter) throws Exception
	{
		if(!isValuesSet)
		{
			setConfigDetails(configDataObject);
			isValuesSet=true;
		}
		setTicketMessage(macroMap); 
		this.incidentManagementTicketDetailsAdapter=incidentManagementTicketDetailsAdapter;
		return createTicket(numRetries, processResponse);
	}
	
	/**
	 * Posts the rendered ticket and turns the reply into the framework's response JSON. With
	 * processResponse set, the full ticket is parsed into labelled fields. Otherwise only the ID
	 * and a link are kept, and the ID is stored on the response for the caller. Every failure,
	 * including an unreadable error body, ends in the generic creation-failed JSON.
	 */
	public IncidentTicketResponse createTicket(int numRetries, Boolean processResponse)
	{
		JSONObject responseJson;
		IncidentTicketResponse response = new IncidentTicketResponse();
		try
		{
			// For host acme this addresses acme.freshservice.com at /api/v2/tickets using the
			// stored protocol.
			URL serverUrl = new URL(protocol, host+".freshservice.com", "/api/v2/tickets");
			HttpPost method = new HttpPost(serverUrl.toString());
			method.setEntity(getBodyEntity());
			IncidentManagementUtil.setMethodParams(method, "application/json; charset=utf-8", getAuthentication());
			
			// numRetries is handed straight to sendRequest; testConnection passes 0.
			response = IncidentManagementUtil.sendRequest(method, numRetries, TOOL_NAME);
			String data = response.getResponse();
			if ( response.getStatus() )
			{
				if ( processResponse )
				{
					responseJson = processResponse(data, false);
				}
				else
				{
					responseJson = new JSONObject();
					JSONObject responseObj = (new JSONObject(data)).optJSONObject("ticket");
					String ticketID = responseObj.optString("id");
					String resourceURL = "https://$DOMAIN/helpdesk/tickets/$ID".replace("$DOMAIN", host+".freshservice.com").replace("$ID", ticketID);
					JSONObject ticketInfoDetails = IncidentManagementUtil.getTicketBody(ticketID, resourceURL, tool_id);
					responseJson.put("integration_data", ticketInfoDetails.toString());
					responseJson.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
					response.setTicketID(ticketID);
				}
			}
			else
			{
				IncidentManagementUtil.log(Level.SEVERE, "FreshService Ticket creation failed. StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
				responseJson = processErrorResponse(data, response.getStatusCode(), response.getContentType());
				// Reads the display key out of the error JSON, which is nested as strings inside
				// integration_data; testConnection compares this text against TICKET_NOT_FOUND. If
				// processErrorResponse throws, the catch below supplies the JSON instead.
				response.setError((new JSONObject(new JSONObject(responseJson.getString("integration_data")).getString("error"))).optString("display_key",null));
			}
		}
		catch(Exception e)
		{
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in FreshServiceManager.createTicket method : ", e);
			// The response object keeps whatever status it had when the exception arose; only its
			// JSON is replaced.
			responseJson = IncidentManagementUtil.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_CREATION_FAILED.getMessage(), null);
		}
		response.setResponseJSON(responseJson);
		return response;
	}
	
	/**
	 * Sends a DELETE for one ticket without retries and reports true only when sendRequest reports
	 * success and nothing threw.
	 */
	@SuppressWarnings("resource")
	@Override
	public boolean deleteTicket(String ticketID)
	{
		boolean status = true;
		try
		{
			URL serverUrl = new URL(protocol, host+".freshservice.com", "/api/v2/tickets/$ID".replace("$ID", ticketID));
			HttpDelete method = new HttpDelete(serverUrl.toString());
			IncidentManagementUtil.setMethodParams(method, null, getAuthentication());
			IncidentTicketResponse response = IncidentManagementUtil.sendRequest(method, 0, TOOL_NAME);

			response.getResponse();
			if ( !response.getStatus() )
			{
				status = false;
				IncidentManagementUtil.log(Level.SEVERE, "FreshService Ticket deletion failed. StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
			}
		}
		catch(Exception e)
		{
			status = false;
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in FreshServiceManager.deleteTicket method : ", e);
		}
		return status;
	}
	
	@Override
	public JSONObject updateTicket(String ticketID, JSONObject change, Boolean processResponse)
	{
		return null;
	}
	
	/**
	 * Builds the UTF-8 body from the rendered subject and message; if that fails it logs and
	 * returns null.
	 */
	private StringEntity getBodyEntity()
	{
		StringEntity entity = null;
		try
		{
			entity = new StringEntity(getBodyContent(ticket_subject, ticket_message, emailId), "UTF-8");
		}
		catch(Exception e)
		{
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in FreshServiceManager.getBodyEntity Method : ", e);
		}
		return entity;
	}
	
	/**
	 * Prefers a credential already cached on the adapter, and otherwise builds Basic auth with the
	 * API key as first argument and the email second. The result is written back to the adapter so
	 * later requests in the same flow reuse it. Returns null after logging if building it throws.
	 */
	private String getAuthentication()
	{
		String authentication = null;
		try
		{
			authentication = incidentManagementTicketDetailsAdapter!=null ? incidentManagementTicketDetailsAdapter.getAuthentication() : null;
			authentication = authentication==null ? AuthenticationUtil.getBasicAuth( apikey, emailId):authentication; 
			if(incidentManagementTicketDetailsAdapter!=null)
			{
				incidentManagementTicketDetailsAdapter.setAuthentication(authentication);
			}
		}
		catch(Exception e)
		{
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while FreshService Basic Authentication : ", e);
		}
		return authentication;
	}
	
	/**
	 * Saves only after a live test. The test result goes to saveConfigurationInDb together with
	 * the row built from the fields that the test read from inputJSON.
	 */
	@Override
	public JSONObject saveConfiguration(JSONObject inputJSON, ADSResourceBundle rb) throws Exception 
	{
		JSONObject testConnectionResponse = testConnection(inputJSON, rb);
		return IncidentManagementUtil.saveConfigurationInDb(testConnectionResponse, getRowMap(), "FRESH_SERVICE_CLOUD");
	}
	
	private DataObject getConfigDO() throws Exception
	{
		return IncidentManagementUtil.getConfigDO("FRESH_SERVICE_CLOUD");
	}
	
	/**
	 * Row written for this tool; SERVER_NAME gets the suffix back, and BODY_FIELDS keeps the
	 * unrendered templates so macros can be filled in for each ticket.
	 */
	private Map<String,Object> getRowMap()
	{
		Map<String,Object> rowMap = new HashMap<>();
		rowMap.put("SERVER_NAME", host+".freshservice.com");
		rowMap.put("PROTOCOL", protocol);
		rowMap.put("USERNAME", emailId);
		rowMap.put("PASSWORD", apikey);
		rowMap.put("AUTHENTICATION", "Basic");
		rowMap.put("AUTH_TOKENS", null);
		rowMap.put("CONTENT_TYPE", "application/json; charset=utf-8");
		rowMap.put("API_URL", "/api/v2/tickets");
		rowMap.put("BODY_FIELDS", getBodyContent());
		return rowMap;
	}
	
	private String getBodyContent()
	{
		return getBodyContent(subject, message, emailId);
	}
	
	/**
	 * Ticket body sent to FreshService; priority 1 and status 2 are fixed for every ticket, test
	 * tickets included.
	 */
	private String getBodyContent(String subject, String message, String emailId)
	{
		JSONObject body = new JSONObject();
		body.put("subject", subject);
		body.put("description", message);
		body.put("email", emailId);
		body.put("priority", 1);
		body.put("status", 2);
		return body.toString();
	}

	/**
	 * Retests the stored configuration: loads it, runs the same create-and-delete test, then
	 * writes the outcome into CONNECTION_STATUS of the stored row.
	 */
	@Override
	public boolean testConnection(ADSResourceBundle rb) throws Exception 
	{
		DataObject dobj = getConfigDO();
		setConfigDetails(dobj);
		JSONObject response = testConnection(null, rb);
		boolean connectionStatus = response.getBoolean("STATUS");
		if ( dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration"))
		{
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			r.set("CONNECTION_STATUS", connectionStatus);
			dobj.updateRow(r);
			IncidentManagementUtil.updateConfigDO(dobj);
		}
		return connectionStatus;
	}

	/**
	 * Copies the viewer's user ID, time zone and locale into fields for processResponse, loads the
	 * stored row and fetches the ticket. TICKET_ID and user_id must be present, and timezone and
	 * locale must be stored as TimeZone and Locale objects, or the getters and casts throw.
	 */
	@SuppressWarnings("resource")
	@Override
	public JSONObject getTicket(JSONObject requestBody, DataObject dataObject) 
	{
		String ticketID=requestBody.getString("TICKET_ID");
		userId=requestBody.getLong("user_id");
		timeZone=(TimeZone)requestBody.get("timezone");
		locale=(Locale)requestBody.get("locale");
		setConfigDetails(dataObject);
		return getTicket(ticketID); 
	}
	
	/**
	 * Fetches one ticket by ID and returns its parsed details with resolved keys, or an error or
	 * fetch-failed JSON; it relies on fields set by an earlier configuration load.
	 */
	@SuppressWarnings("resource")
	@Override
	public JSONObject getTicket(String ticketID) 
	{
		JSONObject responseJson;
		try
		{
			URL serverUrl = new URL(protocol, host+".freshservice.com", "/api/v2/tickets/$ID".replace("$ID", ticketID));
			HttpGet method = new HttpGet(serverUrl.toString());
			IncidentManagementUtil.setMethodParams(method, null, getAuthentication());
			IncidentTicketResponse response = IncidentManagementUtil.sendRequest(method, 0, TOOL_NAME);

			String data = response.getResponse();
			if ( response.getStatus() )
			{
				IncidentManagementUtil.log(Level.FINE, "FreshService Ticket Details Fetched Successfully");
				responseJson = processResponse(data, true);
			}
			else
			{
				IncidentManagementUtil.log(Level.SEVERE, "FreshService Ticket Details Fetch failed . StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
				responseJson = processErrorResponse(data, response.getStatusCode(), response.getContentType());
			}
		}
		catch(Exception e)
		{
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in FreshServiceManager.getTicket method : ", e);
			responseJson = IncidentManagementUtil.getExceptionMessageForTicket(IncidentManagementStatus.IncidentManagementClientStatus.TICKET_FETCH_FAILED.getMessage(), null);
		}
		return responseJson;
	}

	/**
	 * Flattens the ticket JSON into an ordered list of key, display_key and value objects, then
	 * lets addTicketResponseData build the detail arrays. Choice-type fields such as status and
	 * priority arrive as IDs and are turned into labels through a second request for the ticket
	 * form fields. Any failure is logged and rethrown, wrapped.
	 */
	@Override
	public JSONObject processResponse(String data, Boolean isResolvedKeysNeeded) throws Exception 
	{
		JSONObject fullTicketDetails = new JSONObject();

		//Resolving the user's preferred date-time format
		String userDateFormat=null;
		if(userId!=null)
		{
			// With a known user, this uses that user's stored format, or yyyy-MM-dd HH:mm:ss when
			// none is set; without a user, userDateFormat stays null for getLocalTime.
			userDateFormat=PersonalizeUtil.getDateTimeFormat(userId, locale, timeZone.toString()).optString("TIME_FORMAT","yyyy-MM-dd HH:mm:ss");
		}
		
		try
		{	
			//Creating a JSONArray for Ticket Details
			JSONArray ticketDetailsArray = new JSONArray();
			JSONArray ticketDetailsResolvedArray=new JSONArray();
			List<JSONObject> ticketDetailsBody = new ArrayList<>();
			
			//Creating a JSON Object from the response string
			JSONObject responseJson=new JSONObject(data);
			
			//Creating a base ticket object for fetching details
			JSONObject ticketData=responseJson.getJSONObject("ticket");
			
			//Creating Ticket_Id from Response
			String ticketID=ticketData.optString("id");
			JSONObject ticketField=(new JSONObject().put("key","ticket_id").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ID.getMessage()).put("value",ticketID));
			ticketDetailsBody.add(ticketField);
			
			//Creating Created Date of the Ticket
			String createdTime=ticketData.optString("created_at");
			// Each time field keeps the raw UTC string in utc_time beside the converted value.
			ticketField=(new JSONObject().put("key","created_time").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_CREATED_TIME.getMessage()).put("value",IncidentManagementUtil.getLocalTime(createdTime,dateFormat,userId,timeZone,userDateFormat)).put("utc_time",createdTime));
			ticketDetailsBody.add(ticketField);
			
			//Creating Last Updated Date of the Ticket
			String lastUpdatedTime=ticketData.optString("updated_at");
			ticketField=(new JSONObject().put("key","last_updated_time").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_UPDATED_TIME.getMessage()).put("value",IncidentManagementUtil.getLocalTime(lastUpdatedTime,dateFormat,userId,timeZone,userDateFormat)).put("utc_time",lastUpdatedTime));
			ticketDetailsBody.add(ticketField);
			
			//Creating Ticket Deleted Status
			String isDeleted=ticketData.optString("deleted");
			// The deleted flag is listed only when true, so live tickets have no is_deleted entry.
			if(Boolean.parseBoolean(isDeleted))
			{
				ticketField=(new JSONObject().put("key","is_deleted").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_IS_DELETED.getMessage()).put("value",isDeleted));
				ticketDetailsBody.add(ticketField);
			}
			
			//Creating Ticket Escalated Status
			String isEscalated=ticketData.optString("is_escalated");
			ticketField=(new JSONObject().put("key","is_escalated").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_IS_ESCALATED.getMessage()).put("value",isEscalated));
			ticketDetailsBody.add(ticketField);
			
			//Creating Ticket Subject
			String subject=ticketData.optString("subject");
			ticketField=(new JSONObject().put("key","subject").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_SUBJECT.getMessage()).put("value",subject));
			ticketDetailsBody.add(ticketField);
			
			//Creating Ticket Type
			String type=ticketData.optString("type");
			ticketField=(new JSONObject().put("key","type").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_TYPE.getMessage()).put("value",type));
			ticketDetailsBody.add(ticketField);
			
			//Fetching Ticket Values
			JSONObject additionalFieldValues=getFieldValuesForTicket();
			// A failed form-field request yields null and so an empty array, which leaves every
			// resolved name below null instead of failing.
			JSONArray ticketFieldsArray=additionalFieldValues!=null ? additionalFieldValues.getJSONArray("ticket_fields") : new JSONArray();
			
			//Creating Ticket Status
			String statusId=ticketData.optString("status");
			
			//Creating Ticket Priority
			String priorityId=ticketData.optString("priority");
			
			//Creating Ticket Assigned Person
			String assigneeId=ticketData.optString("responder_id");
			
			//Creating Ticket Department
			String departmentId=ticketData.optString("department_id");
			
			//Creating Ticket Group
			String groupId=ticketData.optString("group_id");
			
			//Creating Ticket Impact
			String impactId=ticketData.optString("impact");
			
			//Creating Ticket Urgency
			String urgencyId=ticketData.optString("urgency");
			
			{
				String statusName=getFieldValueFromId(ticketFieldsArray,"status",statusId);
				ticketField=(new JSONObject().put("key","status").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_STATUS.getMessage()).put("value",statusName));
				ticketDetailsBody.add(ticketField);
				
				String priorityName=getFieldValueFromId(ticketFieldsArray,"priority",priorityId);
				ticketField=(new JSONObject().put("key","priority").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_PRIORITY.getMessage()).put("value",priorityName));
				ticketDetailsBody.add(ticketField);
				
				// Labels are compared ignoring case, so the assignee name comes from the form
				// field labelled "assigned to".
				String assigneeName=getFieldValueFromId(ticketFieldsArray,"assigned to",assigneeId);
				ticketField=(new JSONObject().put("key","assignee").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_ASSIGNEE.getMessage()).put("value",assigneeName));
				ticketDetailsBody.add(ticketField);
				
				String departmentName=getFieldValueFromId(ticketFieldsArray,"department",departmentId);
				ticketField=(new JSONObject().put("key","department").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DEPARTMENT.getMessage()).put("value",departmentName));
				ticketDetailsBody.add(ticketField);
				
				String groupName=getFieldValueFromId(ticketFieldsArray,"group",groupId);
				ticketField=(new JSONObject().put("key","group").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_GROUP.getMessage()).put("value",groupName));
				ticketDetailsBody.add(ticketField);
				
				String impactName=getFieldValueFromId(ticketFieldsArray,"impact",impactId);
				ticketField=(new JSONObject().put("key","impact").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_IMPACT.getMessage()).put("value",impactName));
				ticketDetailsBody.add(ticketField);
				
				String urgencyName=getFieldValueFromId(ticketFieldsArray,"urgency",urgencyId);
				ticketField=(new JSONObject().put("key","urgency").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_URGENCY.getMessage()).put("value",urgencyName));
				ticketDetailsBody.add(ticketField);
			}
			
			//Creating Ticket Description
			String description=ticketData.optString("description_text");
			ticketField=(new JSONObject().put("key","description").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DESCRIPTION.getMessage()).put("value",description));
			ticketDetailsBody.add(ticketField);
			
			//Creating due date of the Ticket
			String dueAt=ticketData.optString("due_by");
			ticketField=(new JSONObject().put("key","due_at").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_DUEAT.getMessage()).put("value",IncidentManagementUtil.getLocalTime(dueAt,dateFormat,userId,timeZone,userDateFormat)).put("utc_time",dueAt));
			ticketDetailsBody.add(ticketField);
			
			//Creating category of the Ticket
			String categoryName=ticketData.optString("category");
			ticketField=(new JSONObject().put("key","category").put("display_key", IncidentManagementStatus.IncidentManagementClientFields.TICKET_CATEGORY.getMessage()).put("value",categoryName));
			ticketDetailsBody.add(ticketField);
			
			//Initializing the Incident Management core values for sending the response 
			String resourceURL = "https://$DOMAIN/helpdesk/tickets/$ID".replace("$DOMAIN", host+".freshservice.com").replace("$ID", ticketID);
			JSONObject ticketInfoDetails = IncidentManagementUtil.getTicketBody(ticketID, resourceURL, tool_id, dateFormat);
			
			IncidentManagementUtil.addTicketResponseData(ticketDetailsArray,ticketDetailsResolvedArray,ticketDetailsBody,isResolvedKeysNeeded,userId);
			
			//Returning the arrays to the Ticket information
			ticketInfoDetails.put("details",ticketDetailsArray.toString());
			
			// details_resolved_arr is added only when the caller asks for it; getTicket passes
			// true.
			if(isResolvedKeysNeeded)
			{
				ticketInfoDetails.put("details_resolved_arr",ticketDetailsResolvedArray.toString());
			}
			
			// integration_data is stored as a string, so readers must parse it again, as
			// createTicket does for errors.
			fullTicketDetails.put("integration_data",ticketInfoDetails.toString());
			fullTicketDetails.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS);
		}
		catch(Exception e)
		{
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while processing FreshService Ticket response: ", e);
			throw new Exception(e);
		}
		
		return fullTicketDetails;
	}

	
	/**
	 * Downloads the ticket form definition, which holds each field's label and choices. Returns
	 * null on an unsuccessful reply and throws, wrapped, on any exception.
	 */
	public JSONObject getFieldValuesForTicket() throws Exception
	{
		JSONObject responseJson=null;
		try
		{
			
			//Creating Request to fetch details
			URL serverUrl = new URL(protocol, host+".freshservice.com", "/api/v2/ticket_form_fields");
			HttpGet method = new HttpGet(serverUrl.toString());
			IncidentManagementUtil.setMethodParams(method, null, getAuthentication());
			IncidentTicketResponse response = IncidentManagementUtil.sendRequest(method, 0, TOOL_NAME);

			//Getting the string value of the response
			String data = response.getResponse();
			
			//Creating JSON values for the values of ticket fields
			if (response.getStatus())
			{
				responseJson = new JSONObject(data);
			}
			else
			{
				IncidentManagementUtil.log(Level.SEVERE, "FreshService fetching ticket field details failed in getFieldValuesForTicket method. StatusCode : {0},Content-type : {1}", new Object[]{response.getStatusCode(), response.getContentType()});
			}
		}
		catch(Exception e)
		{
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred while getting FreshService Ticket Details : ", e);
			throw new Exception(e);
		}
		
		return responseJson;
	}
	
	/**
	 * Finds the display value for a choice ID. It walks the fields whose label equals fieldName
	 * ignoring case, and returns the value of the first choice whose id, read as a string, equals
	 * fieldId. For example, status ID "2" against a status choice {id: 2, value: X} returns X.
	 * Gives null when no field or choice matches; a matching field without a choices array throws.
	 */
	public String getFieldValueFromId(JSONArray ticketFieldsArray,String fieldName,String fieldId)
	{
		String fieldValue=null;
		for(int i=0;i<ticketFieldsArray.length();i++)
		{
			JSONObject fieldDetails=ticketFieldsArray.getJSONObject(i);
			if(fieldName.equalsIgnoreCase(fieldDetails.optString("label")))
			{
				JSONArray fieldValuesArray=fieldDetails.getJSONArray("choices");
				for(int j=0;j<fieldValuesArray.length();j++)
				{
					JSONObject fieldJson=fieldValuesArray.getJSONObject(j);
					if(fieldId.equals(fieldJson.optString("id")))
					{
						fieldValue=fieldJson.optString("value",null);
						break;
					}
				}
			}
			// The search stops at the first hit; a label match with no matching choice lets it go
			// on to later fields.
			if(fieldValue!=null)
			{
				break;
			}
		}
		
		return fieldValue;
	}

	/**
	 * Extracts a readable error from a failed reply and wraps it with the status code through
	 * getExceptionMessageForTicket. An HTML 404 becomes TICKET_NOT_FOUND; a JSON reply uses its
	 * top-level message, or else the message of the first entry in errors. Any other case leaves
	 * the message empty and throws, and every exception leaves wrapped in a new Exception.
	 */
	@Override
	public JSONObject processErrorResponse(String data, int statusCode, String contentType) throws Exception 
	{
		String message = "";
		try
		{
			if ( contentType != null )
			{
				if ( contentType.contains("text/html"))
				{
					// An HTML page with any other status code leaves the message empty, which the
					// check below turns into an exception.
					if ( statusCode == 404 )
					{
						message = IncidentManagementStatus.IncidentManagementClientStatus.TICKET_NOT_FOUND.getMessage();
					}
				}
				else if ( contentType.contains("application/json"))
				{
					JSONObject responseJson = new JSONObject(data);
					message = responseJson.optString("message");
					if ( message.length() == 0 )
					{
						JSONArray errors = responseJson.optJSONArray("errors");
						JSONObject errorJson = errors != null && errors.length() > 0 ? errors.getJSONObject(0) : null;
						message = errorJson != null ? errorJson.optString("message") : "";
					}
				}
			}
			
			IncidentManagementUtil.log(Level.SEVERE, "Ticket Error Message : {0}", message);
			
			if ( message.length() == 0 )
			{
				IncidentManagementUtil.log(Level.SEVERE, "No Cause for ticket failure found . statusCode: {0}, contentType: {1}", new Object[]{statusCode, contentType}); 
				throw new Exception("No Cause for ticket failure found");
			}
			return IncidentManagementUtil.getExceptionMessageForTicket(statusCode, message, null);
		}
		catch(Exception e)
		{
			IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in FreshServiceManager.processErrorResponse method : ", e);
			throw new Exception(e);
		}
	}

	@Override
	public JSONObject processErrorResponse(String data, int statusCode, String contentType, Header[] responseHeaders) throws Exception 
	{
		return null;
	}
}
