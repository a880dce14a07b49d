package com.calvodex.ads.fw.common.incident;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * <code>IncidentManagementInterface</code> interface contains the methods which are to be 
 * implemented by the tool implementation class of the specific incident management tool.
**/

public interface IncidentManagementInterface
{
  /**
   * <code>getConfigDetails</code> This method is used to fetch the details of the Configurations which has to be filled in the UI.
   *
   * @return JSONObject containing the configuration details.
   * @throws Exception.
  **/
  JSONObject getConfigDetails() throws Exception;

  /**
   * <code>saveConfiguration</code> This method is used to save the details of the Configurations present in the UI.
   *
   * @param requestJSON JSONObject containing the configuration details.
   * @param rb ADSResouceBundle used for Internationalizing the application.
   * @return JSONObject containing the configuration response.
   * @throws Exception.
  **/
  JSONObject saveConfiguration(JSONObject requestJSON, ADSResourceBundle rb) throws Exception;
  
  /**
   * <code>testConnection</code> This method is used to test the connection of the configuration 
   * details present in the UI.
   *
   * @param rb ADSResouceBundle used for Internationalizing the application.
   * @return boolean for whether the test connection is successful or not.
   * @throws Exception.
  **/
  boolean testConnection(ADSResourceBundle rb) throws Exception;
  
  /**
   * <code>createTicket</code> This method is used to create a ticket.
   *
   * @param obj DataObject containing the Jobs requiring ticket creation.
   * @param rb JSONObject containing the custom details to create the ticket.
   * @param criticality integer value of the criticality of the tickets.
   * @param isMultiple boolean value for whether the ticket is created for a single Job or multiple Jobs.
   * @param adapter IncidentManagementTicketDetailsAdapter containing the adapter class details of the ticket.
   * @return IncidentTicketResponse containing the response of the ticket creation.
   * @throws Exception.
  **/
  IncidentTicketResponse createTicket(DataObject obj, JSONObject rb, int criticality, Boolean isMultiple, IncidentManagementTicketDetailsAdapter adapter) throws Exception;
  
  /**
   * <code>getTicket</code> Returns the details of an Incident Ticket with the ticket information present in the {@code requestBody}.
   * @param requestBody Details of the Ticket present in JSON format.
   * @param obj The ticket details present in the DataObject format.
   * @return JSONObject that returns the details of a Ticket.
   */
  JSONObject getTicket(JSONObject requestBody, DataObject obj);
  
  /**
   * <code>getTicket</code> This method is used to get the details of the ticket.
   *
   * @param ticketId String value of the ticket ID.
   * @return JSONObject containing the details of the ticket.
  **/
  JSONObject getTicket(String ticketId);
  
  /**
   * <code>updateTicket</code> This method is used to update the ticket details.
   *
   * @param ticketId String value of the ticket ID.
   * @param updatedDetails JSONObject containing the updated details of the ticket.
   * @param isRetry boolean value for whether we retry for success in tickets couldn't be created.
   * @return JSONObject containing the details of the ticket after the update.
  **/
  JSONObject updateTicket(String ticketId, JSONObject updatedDetails, Boolean isRetry);
  
  /**
   * <code>deleteTicket</code> This method is used to delete a ticket.
   *
   * @param ticketId String value of the ticket ID.
   * @return boolean value for whether the ticket has been deleted or not.
  **/
  boolean deleteTicket(String ticketId);
  
  /**
   * <code>processResponse</code> This method is used to process the response.
   *
   * @param response String value containing the response.
   * @param MultiResponse boolean value for whether the response holds multiple results.
   * @return JSONObject containing the processed response.
   * @throws Exception.
  **/
  JSONObject processResponse(String response, Boolean MultiResponse)  throws Exception;
  
  /**
   * <code>processErrorResponse</code> This method is used to process the error response.
   *
   * @param response String value containing the response.
   * @param code status code value of the response.
   * @param msg String value containing the response message.
   * @return JSONObject containing the response.
   * @throws Exception.
  **/
  JSONObject processErrorResponse(String response, int code, String msg) throws Exception;
  
  /**
   * <code>processErrorResponse</code> This method is used to process the error response.
   *
   * @param response String value containing the response.
   * @param code status code value of the response.
   * @param msg String value containing the response message.
   * @param responseHeaders Header[] containing response headers list.
   * @return JSONObject containing the response.
   * @throws Exception.
  **/
  JSONObject processErrorResponse(String response, int code, String msg,Header[] responseHeaders) throws Exception;
}
