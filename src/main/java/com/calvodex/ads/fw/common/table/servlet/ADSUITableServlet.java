package com.calvodex.ads.fw.common.table.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.model.ADSUITableModel;
import com.calvodex.ads.fw.common.table.model.ADSUITableModelContainer;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The servlet class used to provide UI table details and functionalities for the client.
 * 
 */
public class ADSUITableServlet extends HttpServlet
{

    /**
     * POST method to handle table requests especially table details and actions performed on tables.
     * 
     * @param req The <code>HttpServletRequest</code> request object
     * @param resp The <code>HttpServletResponse</code> response object
     * 
     * @throws ServletException As declared by the servlet contract
     * @throws IOException As declared by the servlet contract
     * 
     * @see ClientRequestHandler
     * @see ResponseBuilder
     * @see ADSUITableModel
     * @see TableUniqueIdentifier
     * @see com.calvodex.ads.fw.common.response.BaseStatusCode
     * @see com.calvodex.ads.fw.common.table.model.ADSUITableModel
     * @see com.calvodex.ads.fw.common.table.model.ADSUITableModelContainer
     * @see com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
    	ClientRequestHandler clientRequestHandler = new ClientRequestHandler(req,resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // The content type is set before parsing, so even error responses are sent as JSON.
        clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        try
        {
        	// A missing parameter makes the JSONObject constructor throw, which the generic catch
        	// maps to 7427.
        	JSONObject request = new JSONObject(clientRequestHandler.getRequestParameter("request"));
            // A null or absent TABLE_NAME yields 7427 without building an identifier.
            if(!request.isNull("TABLE_NAME"))
            {
                // The value is discarded; the call only makes a non-string TABLE_NAME throw early.
                request.getString("TABLE_NAME");
                TableUniqueIdentifier tableIdentifier = new TableUniqueIdentifier(request,clientRequestHandler.getLocale());
                
                // The structure is added only when the client opts in; it defaults to false.
                if(request.optBoolean("INCLUDE_STRUCTURE", false)) {
                	responseBuilder.addKeyPair("TABLE_STRUCTURE", ClientTableStructureHandler.getTableStructure(tableIdentifier));
                }
                
                ADSUITableModel model = ADSUITableModelContainer.getModel(tableIdentifier);
                // The model writes its own keys into the shared builder; the success status is set
                // only after it returns without throwing.
                model.execute(clientRequestHandler, request, responseBuilder);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }
            else 
          	{
          		responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
          	}
        }
        catch(BaseStatusCode statuscode)
        {
            responseBuilder.setStatus(statuscode);
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
    }

}
