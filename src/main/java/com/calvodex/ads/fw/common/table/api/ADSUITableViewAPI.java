/*
 * Handles three servlet actions that fetch, save and delete a table view, and all three take the
 * same path. Each wraps the request and response in a ClientRequestHandler set to JSON and parses
 * the "request" parameter as JSON. It then gets a TableViewAdapter through ObjectFactory, asks it
 * whether the current user may act on the view, and passes that flag with the user and view id to
 * ADSUITableViewsHandler. Exceptions are turned into status codes by their type. Each method then
 * writes the ResponseBuilder output, with its status message resolved for the request locale, and
 * returns null.
 */
package com.calvodex.ads.fw.common.table.api;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.table.adapter.TableViewAdapter;
import com.calvodex.ads.fw.common.table.constants.ADSUITableConstants;
import com.calvodex.ads.fw.common.table.filter.ADSUITableViewsHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ADSUITableViewAPI
{
    /**
     * Created eagerly when the class loads. The class keeps no per-request fields, so one shared
     * instance can serve concurrent requests.
     */
    private static final ADSUITableViewAPI ADSUI_TABLE_VIEW_API = new ADSUITableViewAPI();
    private static final Logger LOGGER = Logger.getLogger(ADSUITableViewAPI.class.getName());

    /**
     * The private constructor leaves getInstance as the only way to get an instance.
     */
    private ADSUITableViewAPI()
    {

    }

    public static ADSUITableViewAPI getInstance()
    {
        return ADSUI_TABLE_VIEW_API;
    }

    /**
     * Reads VIEW_ID with getLong, so request JSON without it throws and is reported as 7427. When
     * the "request" parameter is absent, the try body is skipped and the response is written with
     * no payload or status set by this method.
     */
    public String getTableViewDetails(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        JSONObject responseJson = null;
        String requestParameter = requestHandler.getRequestParameter("request");

        try
        {
            JSONObject reqJSONObject = null;

            if (requestParameter != null)
            {
                Long userId = requestHandler.getUserID();

                TableViewAdapter tableViewAdapter = ((TableViewAdapter) ObjectFactory.getInstance().getImpl(ADSUITableConstants.ADSUITableFilterConstants.ViewConstants.VIEW_ADAPTER_IMPL_CLASS));
                reqJSONObject = new JSONObject(requestParameter);
                Long viewId = reqJSONObject.getLong(ADSUITableConstants.ADSUITableFilterConstants.ViewConstants.VIEW_ID);
                // The access answer is not enforced here. getViewDetails receives it together with
                // the locale and decides what to return.
                boolean viewAccess = tableViewAdapter.isViewAccessGranted(userId, viewId);

                responseJson = ADSUITableViewsHandler.getViewDetails(userId, viewId, requestHandler.getLocale(), viewAccess);
                responseBuilder.setResponse(responseJson);
                // Status 0 is set only after the handler returns normally, so any exception leaves
                // the status chosen by a catch clause instead.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }
        }
        catch (DataAccessException e)
        {
            // The catch order matters: DataAccessException must come before the general Exception
            // clause, and it maps to 7429 rather than 7427.
            LOGGER.log(Level.INFO, "Exception while getting table view data : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
        }
        catch (BaseStatusCode baseStatusCode)
        {
            // A BaseStatusCode thrown from below is passed through unchanged, so its own code
            // reaches the client instead of the generic 7427.
            responseBuilder.setStatus(baseStatusCode);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "Exception while getting view data : ", e);
            // This fallback catches whatever the earlier clauses miss, such as a malformed JSON
            // string or a missing VIEW_ID.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }

        // This runs after every catch, because none of them rethrows. The status text is resolved
        // for the locale before the body is written.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

        return null;
    }

    /**
     * Reads VIEW_ID with optLong, so a request without it gives -1, which is passed to
     * isUpdateAccessGranted. saveView receives the whole request JSON rather than the extracted
     * id.
     */
    public String saveTableViewDetails(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        String requestParameter = requestHandler.getRequestParameter("request");

        try
        {
            JSONObject reqJSONObject = null;

            if (requestParameter != null)
            {
                // Here the JSON is parsed before the user id is read, so a malformed parameter
                // fails before getUserID is called.
                reqJSONObject = new JSONObject(requestParameter);

                Long userId = requestHandler.getUserID();

                TableViewAdapter tableViewAdapter = ((TableViewAdapter) ObjectFactory.getInstance().getImpl(ADSUITableConstants.ADSUITableFilterConstants.ViewConstants.VIEW_ADAPTER_IMPL_CLASS));
                Long viewId = reqJSONObject.optLong(ADSUITableConstants.ADSUITableFilterConstants.ViewConstants.VIEW_ID, -1L);
                boolean saveAccess = tableViewAdapter.isUpdateAccessGranted(userId, viewId);

                JSONObject responseJson = ADSUITableViewsHandler.saveView(userId, reqJSONObject, saveAccess);

                responseBuilder.setResponse(responseJson);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }
        }
        catch (DataAccessException e)
        {
            LOGGER.log(Level.INFO, "Exception while saving table view data : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
        }
        catch (BaseStatusCode baseStatusCode)
        {
            responseBuilder.setStatus(baseStatusCode);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "Exception while saving view data : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }

        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

        return null;
    }

    /**
     * A thrown exception is mapped by the same catch clauses as the other two methods. A normal
     * return from deleteView picks status 0 when it returns true and 7433 when it returns false.
     */
    public String deleteTableView(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        String requestParameter = requestHandler.getRequestParameter("request");

        try
        {
            JSONObject reqJSONObject = null;

            if (requestParameter != null)
            {
                reqJSONObject = new JSONObject(requestParameter);

                Long userId = requestHandler.getUserID();
                TableViewAdapter tableViewAdapter = ((TableViewAdapter) ObjectFactory.getInstance().getImpl(ADSUITableConstants.ADSUITableFilterConstants.ViewConstants.VIEW_ADAPTER_IMPL_CLASS));
                Long viewId = reqJSONObject.getLong(ADSUITableConstants.ADSUITableFilterConstants.ViewConstants.VIEW_ID);
                boolean deleteAccess = tableViewAdapter.isDeleteAccessGranted(userId, viewId);

                // Example: if deleteAccess is false and deleteView returns false without throwing,
                // the client receives status 7433 rather than 0.
                if (ADSUITableViewsHandler.deleteView(userId, viewId, deleteAccess))
                {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                }
                else
                {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7433));
                }
            }
        }
        catch (DataAccessException e)
        {
            LOGGER.log(Level.INFO, "Exception while deleting table view : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
        }
        catch (BaseStatusCode baseStatusCode)
        {
            responseBuilder.setStatus(baseStatusCode);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "Exception while deleting view : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }

        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

        return null;
    }
}
