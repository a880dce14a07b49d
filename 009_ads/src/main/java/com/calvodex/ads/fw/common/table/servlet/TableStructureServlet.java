/*
 * Batch table structure endpoint that reads a "params" parameter holding a TABLES array. For each
 * entry it may first edit columns, then fetches that table's structure by identifier and locale
 * and adds it to the response under "TABLE_STRUCTURE". A missing parameter and any other exception
 * both end as status 7427, which is resolved to a localised message before writing.
 */
package com.calvodex.ads.fw.common.table.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableStructureServlet extends HttpServlet {
    public void doGet(HttpServletRequest req,HttpServletResponse resp)throws ServletException, IOException {

        this.doPost(req,resp);
    }

    public void doPost(HttpServletRequest req,HttpServletResponse resp)throws ServletException, IOException {
        ClientRequestHandler requestHandler		= new ClientRequestHandler(req,resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder		= new ResponseBuilder();
        try{
            String request = requestHandler.getRequestParameter("params");
            if(request!=null){
                JSONObject reqJsonObject = new JSONObject(request);
                // getJSONArray throws when TABLES is missing or not an array, and the generic
                // catch turns that into 7427.
                JSONArray array = reqJsonObject.getJSONArray("TABLES");
                for(int i=0;i<array.length();i++){
                    JSONObject requestObject = array.getJSONObject(i);
                    String tableName = requestObject.optString("TABLE_NAME",null);
                    // OPERATION is matched without regard to case. Because the edit runs before
                    // the structure lookup in the same pass, the returned structure is fetched
                    // after the edit.
                    if(requestObject.has("OPERATION") && "EditTableColumns".equalsIgnoreCase(requestObject.optString("OPERATION",null)))
                    {
                        ClientTableStructureHandler.editColumn(requestObject,requestHandler.getLocale());
                    }
                    JSONObject result = ClientTableStructureHandler.getTableStructure(new TableUniqueIdentifier(array.getJSONObject(i), requestHandler.getLocale()));
                    // Every table is added under the same key, so how several tables appear in one
                    // response depends on how ResponseBuilder handles a repeated key.
                    responseBuilder.addKeyPair("TABLE_STRUCTURE",result);
                }
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }
            else{
                // Throwing the status sends it to the BaseStatusCode catch below, which sets it
                // like any other status error.
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
        }
        catch(BaseStatusCode statusCode){
            responseBuilder.setStatus(statusCode);
        }
        catch(Exception exp)
        {
            // Non-status exceptions are mapped to 7427 without being logged or printed.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
}
