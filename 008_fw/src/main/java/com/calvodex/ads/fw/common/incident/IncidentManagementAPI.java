package com.calvodex.ads.fw.common.incident;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * <code>IncidentManagementAPI</code> class contains the methods which are used as REST APIs to
 * perform the incident management operations 
**/

public class IncidentManagementAPI
{

  /**
   * Held in a volatile field so that a thread passing the unsynchronized null check at 36 sees a
   * fully constructed instance, not a partly published one.
   */
  private static volatile IncidentManagementAPI instance = null;

  /**
   * Private so the only way to get an instance is getInstance, which keeps a single shared object.
   */
  private IncidentManagementAPI()
  {
  }

  public static IncidentManagementAPI getInstance()
  {
    // Double-checked locking: this first check skips the lock once the instance exists, and the
    // second check inside the lock stops two racing threads from each creating one.
    if (instance == null)
    {
      synchronized (IncidentManagementAPI.class)
      {
        if (instance == null)
        {
          instance = new IncidentManagementAPI();
        }
      }
    }
    return instance;
  }
  
  /**
   * <code>getAllIncidentTools</code> API REST implementation for fetching the list of all 
   * incident management tools configured in our tool.
   * 
   * @param HttpServletRequest to get the request details.
   * @param HttpServletResponse to write the response details.
   * 
   * @return String for the response.
   * 
   * @throws ServletException   on error while performing REST operation.
   * @throws IOException        on error while writing or reading REST data.
  **/
  public String getAllIncidentTools(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // Every API method builds its handler through getRequestHandler, so the JSON content type is
    // set before any response is written.
    ClientRequestHandler requestHandler = getRequestHandler(request, response);
    ResponseBuilder responseBuilder = new ResponseBuilder();
    Long userId = requestHandler.getUserID();
    try
    {
      // Access is checked before any handler work; a user without access gets status 7426 and the
      // handler is never called.
      if(IncidentManagementUtil.checkAPIAccess(userId))
      {
        IncidentManagementHandler.getAllToolsList(responseBuilder);
      }
      else
      {
        // 7426 is the code written for refused access in every method of this class, and 7427 is
        // the code for an exception.
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
      }
    }
    catch(Exception e)
    {
      IncidentManagementUtil.log("Error Occurred in IncidentManagementAPI.getAllIncidentTools : ", e);
      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
    }
    // The response is always written here, on success, refusal or exception, and the method
    // returns null, so callers must not rely on the returned String.
    requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    return null;
  }
  
  /**
   * <code>getConfigurationDetails</code> API REST implementation for fetching the configurations of  
   * incident management tool configured in our tool.
   * 
   * @param HttpServletRequest to get the request details.
   * @param HttpServletResponse to write the response details.
   * 
   * @return String for the response.
   * 
   * @throws ServletException   on error while performing REST operation.
   * @throws IOException        on error while writing or reading REST data.
  **/
  public String getConfigurationDetails(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    ClientRequestHandler requestHandler = getRequestHandler(request, response);
    ResponseBuilder responseBuilder = new ResponseBuilder();
    Long userId = requestHandler.getUserID();
    try
    {
      if(IncidentManagementUtil.checkAPIAccess(userId))
      {
        // SELECTED_TOOL is passed through unchecked; an unknown or missing tool name ends as
        // status 7427 inside the handler.
        String toolName = requestHandler.getRequestParameter("SELECTED_TOOL");
        IncidentManagementHandler.getConfigDetails(toolName,responseBuilder);
      }
      else
      {
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
      }
    }
    catch(Exception e)
    {
      IncidentManagementUtil.log("Error Occurred in IncidentManagementAPI.getConfigurationDetails : ", e);
      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
    }
    requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    return null;
  }
  
  /**
   * <code>testToolConnection</code> API REST implementation for testing the connection of  
   * incident management tool configured in our tool.
   * 
   * @param HttpServletRequest to get the request details.
   * @param HttpServletResponse to write the response details.
   * 
   * @return String for the response.
   * 
   * @throws ServletException   on error while performing REST operation.
   * @throws IOException        on error while writing or reading REST data.
  **/
  public String testToolConnection(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    ClientRequestHandler requestHandler = getRequestHandler(request, response);
    ResponseBuilder responseBuilder = new ResponseBuilder();
    Long userId = requestHandler.getUserID();
    try
    {
      if(IncidentManagementUtil.checkAPIAccess(userId))
      {
        String toolName = requestHandler.getRequestParameter("SELECTED_TOOL");
        // The resource bundle is resolved from the request, so connection messages follow the
        // caller's language.
        IncidentManagementHandler.testConnection(toolName, I18N.getInstance().getBundle(request),responseBuilder);
      }
      else
      {
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
      }
    }
    catch(Exception e)
    {
      IncidentManagementUtil.log("Error Occurred in IncidentManagementAPI.testToolConnection : ", e);
      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
    }
    requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    return null;
  }
  
  /**
   * <code>testToolAuthentication</code> API REST implementation for testing the authentication details of  
   * incident management tool configured in our tool.
   * 
   * @param HttpServletRequest to get the request details.
   * @param HttpServletResponse to write the response details.
   * 
   * @return String for the response.
   * 
   * @throws ServletException   on error while performing REST operation.
   * @throws IOException        on error while writing or reading REST data.
  **/
  public String testToolAuthentication(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    ClientRequestHandler requestHandler = getRequestHandler(request, response);
    ResponseBuilder responseBuilder = new ResponseBuilder();
    Long userId = requestHandler.getUserID();
    try
    {
      if(IncidentManagementUtil.checkAPIAccess(userId))
      {
        // The whole request is passed on because the handler reads SELECTED_TOOL and REQUEST from
        // it itself.
        IncidentManagementHandler.testAuthentication(request,responseBuilder);
      }
      else
      {
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
      }
    }
    catch(Exception e)
    {
      IncidentManagementUtil.log("Error Occurred in IncidentManagementAPI.testToolAuthentication : ", e);
      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
    }
    requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    return null;
  }
  
  /**
   * <code>saveConfigurationDetails</code> API REST implementation for saving the configurations details of  
   * incident management tool configured in our tool.
   * 
   * @param HttpServletRequest to get the request details.
   * @param HttpServletResponse to write the response details.
   * 
   * @return String for the response.
   * 
   * @throws ServletException   on error while performing REST operation.
   * @throws IOException        on error while writing or reading REST data.
  **/
  public String saveConfigurationDetails(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    ClientRequestHandler requestHandler = getRequestHandler(request, response);
    ResponseBuilder responseBuilder = new ResponseBuilder();
    Long userId = requestHandler.getUserID();
    try
    {
      // Saving is refused with 7426 in demo mode even when the user has access, so demo
      // installations cannot change tool configuration.
      if(IncidentManagementUtil.checkAPIAccess(userId) && !CommonUtil.isDemo())
      {
        IncidentManagementHandler.saveConfigurations(request, I18N.getInstance().getBundle(request),responseBuilder);
      }
      else
      {
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
      }
    }
    catch(Exception e)
    {
      IncidentManagementUtil.log("Error Occurred in IncidentManagementAPI.saveConfigurationDetails : ", e);
      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
    }
    requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    return null;
  }

  private ClientRequestHandler getRequestHandler(HttpServletRequest request , HttpServletResponse response)
  {
    // Each call creates a new handler bound to this request and response; handlers are never
    // shared between requests.
    ClientRequestHandler requestHandler=new ClientRequestHandler(request ,  response);
    requestHandler.setContentType(ResponseType.APPLICATIONJSON);
    return requestHandler;      
  }
  
  /**
   * <code>getTicketDetails</code> API REST implementation to get the details of an Incident Ticket.
   * 
   * @param HttpServletRequest to get the request details.
   * @param HttpServletResponse to write the response details.
   * 
   * @return ResponseBuilder containing the response details of the ticket.
   * 
   * @throws ServletException   on error while performing REST operation.
   * @throws IOException        on error while writing or reading REST data. 
   */
  public ResponseBuilder getTicketDetails(HttpServletRequest request , HttpServletResponse response) throws ServletException, IOException
  {
    ClientRequestHandler requestHandler = getRequestHandler(request , response);
    ResponseBuilder responseBuilder = new ResponseBuilder();
    Long userId = requestHandler.getUserID();
    try
    {
      // This method checks the VIEW_TICKETS permission, unlike the others, which use the
      // single-argument access check.
      if(IncidentManagementUtil.checkAPIAccess(userId,"VIEW_TICKETS"))
      {
        // REQUEST must hold a JSON object; unparsable text throws, which is caught below and
        // reported as 7427.
        JSONObject requestBody = new JSONObject(requestHandler.getRequestParameter("REQUEST"));
        // The caller's id, time zone and locale are put in after parsing, so they replace any
        // values of the same keys sent by the client.
        requestBody.put("user_id", userId);
        requestBody.put("timezone", requestHandler.getTimeZone());
        requestBody.put("locale", request.getLocale());
        // The handler returns a new builder, which replaces the local one; any status set on the
        // old builder is discarded.
        responseBuilder = IncidentManagementHandler.getTicketDetails(requestBody);
      }
      else
      {
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
      }
    }
    catch(Exception e)
    {
      IncidentManagementUtil.log(Level.SEVERE, "Error Occurred in IncidentManagementAPI.getTicketDetails method : ", e);
      responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
    }
    requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    // The declared return type is ResponseBuilder, but the response has already been written above
    // and null is always returned.
    return null;
  }
}
