/*
 * Serves servlet endpoints for configuring ticketing tools and reading tickets. Every endpoint
 * except the enable/disable pair follows one pattern: wrap the request in a ClientRequestHandler
 * set to JSON, read the user id, check access, check the tool's configuration or connection state,
 * then let IncidentManagementHandler fill a fresh ResponseBuilder. Failed checks and caught
 * exceptions only set a status code on that builder, so these endpoints write a response even when
 * a check fails or the delegate throws, and then return null. The single instance holds no
 * per-request state, because each call builds its own handler and builder.
 */
package com.calvodex.ads.fw.common.incident;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class IncidentManagementAPI {

    /**
     * Private so the only instance comes from getInstance.
     */
    private IncidentManagementAPI() {
        // To avoid instantiation of this class
    }

    /**
     * Volatile so that a thread which sees a non-null value in getInstance's unsynchronized first
     * check also sees a fully constructed object.
     */
    private static volatile IncidentManagementAPI instance = null;

    public static IncidentManagementAPI getInstance() {
        // The first check skips locking once the instance exists. The second check inside the lock
        // stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (IncidentManagementAPI.class) {
                if (instance == null) {
                    instance = new IncidentManagementAPI();
                }
            }
        }
        return instance;
    }

    private static final Logger				LOGGER	= Logger.getLogger(IncidentManagementAPI.class.getName());

    /**
     * Lists the available ticketing tools. Status 7426 is set when the user may not configure
     * tools, 65535 when the not-configured-or-enabled check fails, and 7427 when anything in the
     * try throws. Otherwise the handler fills the builder.
     */
    public String getAllIncidentTools(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // These are built outside the try, so a failure here or in getUserID reaches the caller
        // instead of producing a 7427 response.
        ClientRequestHandler       requestHandler = getRequestHandler(request, response);
        ResponseBuilder                   responseBuilder = new ResponseBuilder();
        Long                       userId = requestHandler.getUserID();
        try
        {
            // Access is checked before state, so a user without access gets 7426 whatever the
            // tool's state is.
            if(TicketingToolsHandlerUtils.isAccessGrantedToConfigureTicketingTool(userId))
            {
                if(TicketingToolsHandlerUtils.isNotConfiguredOrIsConfiguredAndEnabled())
                {
                    IncidentManagementHandler.getAllToolsList(responseBuilder);
                }
                else
                {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
                }
            }
            else
            {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred in IncidentManagementAPI.getAllIncidentTools : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // This runs after the try/catch on every outcome, and the status message is resolved in
        // the requester's locale before the body is written. An IOException from the write reaches
        // the caller.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        // The response has already been written, so the return value carries nothing.
        return null;
    }

    /**
     * Returns the configuration of the tool named by the SELECTED_TOOL parameter, under the same
     * access and state checks and status codes as getAllIncidentTools.
     */
    public String getConfigurationDetails(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler        requestHandler = getRequestHandler(request, response);
        ResponseBuilder             responseBuilder = new ResponseBuilder();
        Long                        userId = requestHandler.getUserID();
        try
        {
            if(TicketingToolsHandlerUtils.isAccessGrantedToConfigureTicketingTool(userId))
            {
                if(TicketingToolsHandlerUtils.isNotConfiguredOrIsConfiguredAndEnabled())
                {
                    // The parameter is read only after both checks pass, and it is handed to the
                    // handler as is.
                    String toolName = requestHandler.getRequestParameter("SELECTED_TOOL");
                    IncidentManagementHandler.getConfigDetails(toolName,responseBuilder);
                }
                else
                {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
                }
            }
            else
            {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error Occurred in IncidentManagementAPI.getConfigurationDetails : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Tests connectivity to the tool. The resource bundle resolved from the request is handed to
     * the handler along with the builder.
     */
    public String testToolConnection(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler    requestHandler = getRequestHandler(request, response);
        ResponseBuilder         responseBuilder = new ResponseBuilder();
        Long                    userId = requestHandler.getUserID();
        try
        {
            if(TicketingToolsHandlerUtils.isAccessGrantedToConfigureTicketingTool(userId))
            {
                if(TicketingToolsHandlerUtils.isNotConfiguredOrIsConfiguredAndEnabled())
                {
                    IncidentManagementHandler.testConnection(I18N.getInstance().getBundle(request), responseBuilder);
                }
                else
                {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
                }
            }
            else
            {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error Occurred in IncidentManagementAPI.testToolConnection : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Tests the tool's authentication. The raw servlet request, not the wrapped handler, is passed
     * on.
     */
    public String testToolAuthentication(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler    requestHandler = getRequestHandler(request, response);
        ResponseBuilder         responseBuilder = new ResponseBuilder();
        Long                    userId = requestHandler.getUserID();
        try
        {
            if(TicketingToolsHandlerUtils.isAccessGrantedToConfigureTicketingTool(userId))
            {
                if(TicketingToolsHandlerUtils.isNotConfiguredOrIsConfiguredAndEnabled())
                {
                    IncidentManagementHandler.testAuthentication(request,responseBuilder);
                }
                else
                {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
                }
            }
            else
            {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error Occurred in IncidentManagementAPI.testToolAuthentication : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Saves tool configuration from the request. Both the raw request and its resource bundle go
     * to the handler, with the same checks and status codes as above.
     */
    public String saveConfigurationDetails(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler    requestHandler = getRequestHandler(request, response);
        ResponseBuilder         responseBuilder = new ResponseBuilder();
        Long                    userId = requestHandler.getUserID();
        try
        {
            if(TicketingToolsHandlerUtils.isAccessGrantedToConfigureTicketingTool(userId))
            {
                if(TicketingToolsHandlerUtils.isNotConfiguredOrIsConfiguredAndEnabled())
                {
                    IncidentManagementHandler.saveConfigurations(request,I18N.getInstance().getBundle(request),responseBuilder);
                }
                else
                {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
                }
            }
            else
            {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error Occurred in IncidentManagementAPI.saveConfigurationDetails : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Every endpoint gets a fresh handler whose content type is set to JSON before any response is
     * written.
     */
    private ClientRequestHandler getRequestHandler (HttpServletRequest request, HttpServletResponse response) {
        ClientRequestHandler clientRequest = new ClientRequestHandler(request, response);
        clientRequest.setContentType(ResponseType.APPLICATIONJSON);
        return clientRequest;
    }

    /**
     * Returns ticket details for the JSON in the REQUEST parameter. Unlike the configuration
     * endpoints, it checks view access against that JSON and requires the connection to be
     * enabled.
     */
    public ResponseBuilder getTicketDetails(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ClientRequestHandler    requestHandler = getRequestHandler(request, response);
        ResponseBuilder         responseBuilder = new ResponseBuilder();
        Long                    userId = requestHandler.getUserID();
        try
        {
            // The JSON is parsed before the access check because the check takes it as input. A
            // malformed parameter throws into the catch and yields 7427.
            JSONObject reqJSON = new JSONObject(requestHandler.getRequestParameter("REQUEST"));

            if (TicketingToolsHandlerUtils.isAccessGrantedToViewTickets(userId,reqJSON))
            {
                if(TicketingToolsHandlerUtils.isConnectionEnabled())
                {
                    // The caller's id, time zone and servlet locale are put into the request JSON
                    // only after the checks pass. Client-supplied values under these keys are
                    // therefore replaced before the handler sees them.
                    reqJSON.put("user_id", userId);
                    reqJSON.put("timezone",requestHandler.getTimeZone());
                    reqJSON.put("locale",request.getLocale());
                    IncidentManagementHandler.getTicketDetails(reqJSON, responseBuilder);
                }
                else
                {
                    // When the connection is disabled, this endpoint alone also sets a JSON body
                    // built for status 65535, alongside the status itself.
                    JSONObject jsonObject = TicketingToolsResponseHandlerUtils.getExceptionMessageForTicket(65535, IncidentManagementStatus.IncidentManagementClientStatus.TICKET_ENABLE_MESSAGE.getMessage(),"enable");
                    responseBuilder.setResponse(jsonObject);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
                }
            }
            else
            {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error Occurred in IncidentManagementAPI.getTicketDetails method : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Reads the default ticket properties. It needs configure access and an enabled connection,
     * and it sets the same status codes as the other endpoints on failure.
     */
    public ResponseBuilder getDefaultProperties(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ClientRequestHandler    requestHandler = getRequestHandler(request, response);
        ResponseBuilder         responseBuilder = new ResponseBuilder();
        Long                    userId = requestHandler.getUserID();
        try
        {
            if (TicketingToolsHandlerUtils.isAccessGrantedToConfigureTicketingTool(userId))
            {
                // This uses isConnectionEnabled rather than the not-configured-or-enabled check
                // that the tool configuration endpoints use.
                if(TicketingToolsHandlerUtils.isConnectionEnabled())
                {
                    IncidentManagementHandler.getDefaultProperties(responseBuilder);
                }
                else
                {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
                }
            }
            else
            {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error Occurred in IncidentManagementAPI.getDefaultProperties method : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Saves default ticket properties taken from the JSON in the REQUEST parameter.
     */
    public ResponseBuilder saveDefaultProperties(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ClientRequestHandler    requestHandler    =  getRequestHandler(request, response);
        ResponseBuilder         responseBuilder   =  new ResponseBuilder();
        Long                    userId            =  requestHandler.getUserID();
        try
        {
            if (TicketingToolsHandlerUtils.isAccessGrantedToConfigureTicketingTool(userId))
            {
                if(TicketingToolsHandlerUtils.isConnectionEnabled())
                {
                    // The JSON is parsed only after both checks pass. Malformed JSON throws into
                    // the catch and yields 7427.
                    JSONObject defaultValuesObj  =  new JSONObject(requestHandler.getRequestParameter("REQUEST"));
                    IncidentManagementHandler.saveDefaultProperties(defaultValuesObj,responseBuilder);
                }
                else
                {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
                }
            }
            else
            {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error Occurred in IncidentManagementAPI.getDefaultProperties method : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Delegates straight to the shared enable/disable handler method with a JSON-typed request
     * handler and returns whatever that method returns. No user or state check runs in this class
     * before the call.
     */
    public ResponseBuilder enableTicketingToolConnectionStatus (HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        return IncidentManagementHandler.enableDisableTicketingToolConnectionStatus(getRequestHandler(request, response));
    }
    /**
     * Makes the same call, with the same kind of argument, as enableTicketingToolConnectionStatus.
     */
    public ResponseBuilder disableTicketingToolConnectionStatus(HttpServletRequest request,HttpServletResponse response) throws IOException
    {
        return IncidentManagementHandler.enableDisableTicketingToolConnectionStatus(getRequestHandler(request, response));
    }
}
