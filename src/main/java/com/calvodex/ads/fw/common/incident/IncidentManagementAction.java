/*
 * Struts dispatch action behind the incident tool settings screen: each public method is one
 * dispatch target. Each wraps the request in a ClientRequestHandler, hands the work to a static
 * IncidentManagementHandler method that fills a ResponseBuilder, and writes that builder's
 * response with its status message resolved for the caller's locale. Reading and saving a tool's
 * configuration first check that the user may configure ticketing tools; otherwise they answer
 * with status 7426.
 */
package com.calvodex.ads.fw.common.incident;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class IncidentManagementAction extends DispatchAction
{

	/**
	 * The handler groups every row of the incident center table into a cloud group and an
	 * on-premise group.
	 */
	public ActionForward getAllIncidentTools(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		ClientRequestHandler requestHandler = null;  
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{  
			requestHandler = new ClientRequestHandler(request, response);
			responseBuilder = IncidentManagementHandler.getAllToolsList(responseBuilder);
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse()); 
		}
		catch(Exception e)
		{
			// If anything throws, including the ClientRequestHandler constructor, the error is
			// only logged and this method writes nothing to the response.
			IncidentManagementUtil.log("Error Occured in IncidentManagementAction.getAllIncidentTools method : ",e);
		}
		// The reply has already been written to the response above, so no named view forward is
		// looked up.
		return mapping.findForward(null);
	}

	public ActionForward getConfigurationDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		ClientRequestHandler requestHandler = null;
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{
			requestHandler = new ClientRequestHandler(request, response);
			// The right to configure ticketing tools is checked against the requesting user's ID.
			if(TicketingToolsHandlerUtils.isAccessGrantedToConfigureTicketingTool(requestHandler.getUserID()))
			{
				// SELECTED_TOOL is matched against TOOL_NAME; when no row matches, the handler
				// sets status 7427.
				String toolName=requestHandler.getRequestParameter("SELECTED_TOOL");;
				responseBuilder = IncidentManagementHandler.getConfigDetails(toolName,responseBuilder);
			}
			else
			{
				// A denied request still passes through the write step below, so the client
				// receives the localized message for 7426.
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			}
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		}
		catch(Exception e)
		{
			IncidentManagementUtil.log("Error Occured in IncidentManagementAction.getConfigurationDetails method : ",e);
		}
		return mapping.findForward(null);
	}
	
	public ActionForward testToolAuthentication(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		ClientRequestHandler requestHandler = null;
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{
			ADSResourceBundle rb=I18N.getInstance().getBundle(request);			
			requestHandler = new ClientRequestHandler(request, response);
			String toolName=requestHandler.getRequestParameter("SELECTED_TOOL");;
			// This overload calls the stored tool implementation's testAuthentication method and
			// reads a boolean from it: true gives status 0, false gives 9, and an exception gives
			// 7427.
			responseBuilder = IncidentManagementHandler.testAuthentication(toolName,rb,responseBuilder);
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		}
		catch(Exception e)
		{
			IncidentManagementUtil.log("Error Occured in IncidentManagementAction.testToolAuthentication method : ",e);
		}
		return mapping.findForward(null);
	}
	
	public ActionForward testToolConnection(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		ClientRequestHandler requestHandler = null;
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{
			ADSResourceBundle rb=I18N.getInstance().getBundle(request);	
			requestHandler = new ClientRequestHandler(request, response);
			String toolName=requestHandler.getRequestParameter("SELECTED_TOOL");;
			// This follows the same lookup as testToolAuthentication, but a false result gives
			// 65535 instead of 9.
			responseBuilder = IncidentManagementHandler.testConnection(toolName,rb,responseBuilder);
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		}
		catch(Exception e)
		{
			IncidentManagementUtil.log("Error Occured in IncidentManagementAction.testToolConnection method : ",e);
		}
		return mapping.findForward(null);
	}
	
	public ActionForward saveConfigurationDetails(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ClientRequestHandler requestHandler = null;
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{
			ADSResourceBundle rb=I18N.getInstance().getBundle(request);	
			requestHandler = new ClientRequestHandler(request, response);
			// Saving is refused with 7426 when the user lacks the configure right and also
			// whenever the product runs in demo mode.
			if(TicketingToolsHandlerUtils.isAccessGrantedToConfigureTicketingTool(requestHandler.getUserID()) && !CommonUtil.isDemo())
			{
				// The handler reads SELECTED_TOOL and the REQUEST JSON straight from the servlet
				// request. It decrypts the secret fields when encryption is on and clears the
				// operation cache after a successful save.
				responseBuilder = IncidentManagementHandler.saveConfigurations(request,rb,responseBuilder);
			}
			else
			{
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			}
			// resolveStatusMsg runs only after a status is chosen, so the message matches
			// whichever branch above ran.
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		}
		catch(Exception e)
		{
			IncidentManagementUtil.log("Error Occured in IncidentManagementAction.saveConfigurationDetails method : ",e);
		}
		return actionmapping.findForward(null);
		
	}	

}
