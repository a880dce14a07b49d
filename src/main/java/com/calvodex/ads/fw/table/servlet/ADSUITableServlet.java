/*
 * Handles POST requests whose "request" parameter holds a JSON description of a UI table
 * operation. It builds a TableUniqueIdentifier from that JSON and the client locale, optionally
 * adds the cached table structure, and passes the request to the table's model, which writes its
 * results into the shared ResponseBuilder. Success and caught failures both end in one JSON write,
 * after the status message is resolved for the client locale.
 */
package com.calvodex.ads.fw.table.servlet;

import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.response.ResponseBuilder;
import com.calvodex.ads.fw.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.table.constants.ResponseType;
import com.calvodex.ads.fw.table.model.ADSUITableModel;
import com.calvodex.ads.fw.table.model.ADSUITableModelContainer;
import com.calvodex.ads.fw.table.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.table.structure.ClientTableStructure;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ADSUITableServlet extends HttpServlet{

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // The handler wraps both request and response and supplies the parameter, the locale and
        // the final write.
        ClientRequestHandler clientRequestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        // The content type is set before anything is written to the response.
        clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);

        try{

            // A body that does not parse as JSON falls into the generic catch below and is
            // reported with status 7427.
            JSONObject request = new JSONObject(clientRequestHandler.getRequestParameter("request"));

            // isNull is true both when the key is absent and when it holds JSON null; either case
            // skips to the 7427 branch.
            if(!request.isNull("TABLE_NAME")){
                request.getString("TABLE_NAME");
                TableUniqueIdentifier tableIdentifier=new TableUniqueIdentifier(request, clientRequestHandler.getLocale());
                // When INCLUDE_STRUCTURE is absent it defaults to false, so the structure is added
                // only on request.
                if(request.optBoolean("INCLUDE_STRUCTURE", false)){
                    responseBuilder.addKeyPair("TABLE_STRUCTURE", ClientTableStructure.getTableStructure(tableIdentifier));
                }

                // The model is looked up per identifier and adds its own keys to the same builder
                // that may already hold TABLE_STRUCTURE.
                ADSUITableModel model = ADSUITableModelContainer.getInstance().getModel(tableIdentifier);
                model.execute(clientRequestHandler, request, responseBuilder);
            }
            else{
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        }
        catch (BaseStatusCode statuscode) {
                // BaseStatusCode is thrown as an exception, so a specific status raised by a model
                // or structure lookup is kept as it is.
                responseBuilder.setStatus(statuscode);
        }
        catch (Exception exp) {
                exp.printStackTrace();
                // Any other failure gets the same status as a missing table name.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // This runs after both the success path and every caught failure.
        clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
    }
}
