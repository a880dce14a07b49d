/*
 * Serves extension requests over HTTP. Each public method wraps its work in an anonymous
 * ExtensionRequestHandler whose execute fills the shared ResponseBuilder, then calls loadResult.
 * loadResult runs execute, turns any thrown status or exception into a response status, and writes
 * the builder as JSON in the request's locale. The handler's fields are shared by the constructor,
 * execute and loadResult. Calling execute directly writes nothing, so it has to run through
 * loadResult.
 */
package com.calvodex.ads.fw.extensions.common.install;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.extensions.common.ExtensionManager;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public abstract class CommonExtensionAPI
{
	private static final Logger LOGGER =  Logger.getLogger(CommonExtensionAPI.class.getName());
	
	public abstract static class ExtensionRequestHandler
	{
		public ClientRequestHandler requestHandler   = null;
		public ResponseBuilder      responseBuilder  = null;
		public JSONObject           requestObject    = null;
		
		public ExtensionRequestHandler( HttpServletRequest request , HttpServletResponse response )
		{
			this.requestHandler   = new ClientRequestHandler(request, response); 
			this.responseBuilder  = new ResponseBuilder();
			// The JSON body arrives as the form parameter named "request". Without that parameter
			// requestObject stays null, and handlers that read it fail into the generic catch
			// branch.
			String requestStr     = this.requestHandler.getRequestParameter("request");
			
			if(requestStr != null)
			{
				this.requestObject = new JSONObject(requestStr);
			}
		}
		
		
		public abstract void execute() throws Exception;
		
		public void loadResult() throws IOException
		{
			try
			{
				// Success and every caught failure fall through to the same JSON write below, so a
				// response is written either way.
				this.execute();
			}
			catch(BaseStatusCode statusCode)
			{
				
				// A thrown BaseStatusCode is an expected result rather than a failure, so it
				// becomes the status without being logged.
				this.responseBuilder.setStatus(statusCode);
			}
			catch(ExtensionException exception)
			{

				 LOGGER.log(Level.SEVERE, exception.getMessage(),exception ); 
				// The code string is read as a decimal number: the ExtensionError suffix "05"
				// gives "00020105", which parses to 20105. A code that parses to 0 is replaced by
				// the generic -1 status, whose own code is read as hexadecimal.
				Long statusCode = Long.parseLong(exception.getErrorObj().getCode()) == 0 ? Long.parseLong(BaseStatusCode.getBaseStatusCode(-1).getStatusCode(), 16): Long.parseLong(exception.getErrorObj().getCode());
			   this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(statusCode,exception.getErrorObj().getTitle(),exception.getErrorObj().getTitle()));
				if(exception.getDetailMessage()!=null)
				{

					// When the exception carries a detail message, it is sent as the custom status
					// message alongside the title-based status.
					this.responseBuilder.setCustomStatusMsg(exception.getDetailMessage());

				}  
				  
			}
			catch(DataAccessException exception)
			{
				 LOGGER.log(Level.SEVERE, exception.getMessage(),exception ); 
				this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
			}
			catch(Exception exception)
			{
				// Anything not matched above maps to the generic -1 status, including the
				// JSONException from a missing key.
				LOGGER.log(Level.SEVERE, exception.getMessage(),exception ); 
				this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(-1));
			}
			
			this.requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			this.requestHandler.writeResponse(this.responseBuilder.resolveStatusMsg( requestHandler.getLocale() ).getResponse());
		}
	}
	
	
	
	
	
	public void getExtensionDetails( HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		ExtensionRequestHandler requestHandler  = new ExtensionRequestHandler(request, response )
		{
			@Override
			public void execute() throws Exception
			{
				// getLong throws if extensionId is absent or cannot be read as a number, and
				// loadResult reports that as the generic error.
				Long extensionId  = this.requestObject.getLong("extensionId");
				this.responseBuilder.setCustomResponse(ExtensionHandler.getExtensionDetails(extensionId));
			}
		};
		requestHandler.loadResult();
	}
	
	
	
	public void getExtensionUsages( HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		ExtensionRequestHandler requestHandler  = new ExtensionRequestHandler(request, response )
		{
			@Override
			public void execute() throws Exception
			{
				Long extensionId  = this.requestObject.getLong("extensionId");
				this.responseBuilder.setCustomResponse(ExtensionHandler.getExtensionUsages(extensionId));
			}
		};
		requestHandler.loadResult();
	}
	
	
	public void checkForUpdates( HttpServletRequest request, HttpServletResponse response )  throws Exception
	{
		ExtensionRequestHandler requestHandler  = new ExtensionRequestHandler(request, response )
		{
			@Override
			public void execute() throws Exception
			{
				// Nothing is set on the builder here, so a successful response carries only what
				// the builder holds by default.
				ExtensionManager.getManagerInstance().checkForUpdates();
			}
		};
		requestHandler.loadResult();
	}
	
	
	
	public void getDeactivatedPopupStatus( HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		ExtensionRequestHandler requestHandler  = new ExtensionRequestHandler(request, response )
		{
			@Override
			public void execute() throws Exception
			{
				this.responseBuilder.setCustomResponse(ExtensionHandler.getDeactivatedPopupStatus());
			}
		};
		requestHandler.loadResult();
	}
	
	
	public void setDeactivatedPopupStatus( HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		ExtensionRequestHandler requestHandler  = new ExtensionRequestHandler(request, response )
		{
			@Override
			public void execute() throws Exception
			{
				this.responseBuilder.setCustomResponse(ExtensionHandler.setDeactivatedPopupStatus());
			}
		};
		requestHandler.loadResult();
	}
	
}
