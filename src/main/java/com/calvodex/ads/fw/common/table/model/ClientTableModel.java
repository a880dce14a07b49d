package com.calvodex.ads.fw.common.table.model;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.delegation.role.RoleHandler;
import com.calvodex.ads.fw.common.delegation.role.UserDelegationObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.util.UITableUtil;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Template for table requests: execute runs a fixed sequence of hooks and subclasses override only
 * the steps they need. Every default hook is a no-op or returns null, or returns its input
 * unchanged.
 */
public abstract class ClientTableModel implements ADSUITableModel{
    
    private static final Logger LOGGER = Logger.getLogger(ClientTableModel.class.getName());

    /**
     * execute model operation cycle
     */
    @Override
    public void execute(ClientRequestHandler requestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder) throws IOException, BaseStatusCode {
        try
        {      	
            // The default returns null, so a subclass must override this. Otherwise
            // getTableIdentifier() in checkISAllowedAccess throws when role-based authorization is
            // on, and the request ends with status 7427.
            BaseClientTableRequestHandler tableRequestHandler = loadRequestHandler(requestJSON, requestHandler.getLocale());
            // preAction runs before the access check, so it must not do work that a denied user
            // should not trigger.
            preAction(requestHandler, tableRequestHandler, responseBuilder);
            if(!checkISAllowedAccess(requestHandler,tableRequestHandler)){
                // On a denied request no adapter is loaded and no response data is set, but
                // postAction below still runs.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
            else {
                ClientTableDataAdapter tableDataAdapter = loadAdapter(requestHandler, tableRequestHandler);
                initializeDataAdapters(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder);
                // The order matters: columns, then sort, then settings, then criteria, then the
                // final query. Each step works on the adapter as the previous steps left it.
                selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
                addSortColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
                updateAdapterSettings(requestHandler, tableRequestHandler, tableDataAdapter);
                addCriteriaForTable(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder);
                finalizeSelectQuery(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder);
                // The default returns null, which leaves the response without data while the
                // status stays as set elsewhere.
                JSONArray resultJsonArray = loadResult(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder);
                resultJsonArray = postProcessResult(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder, resultJsonArray);
                // customizeSearchResults is skipped for a null or empty result, so overrides there
                // never see an empty array.
                if(resultJsonArray != null && resultJsonArray.length() > 0) {
                    resultJsonArray = customizeSearchResults(requestHandler, tableRequestHandler, resultJsonArray);
                    responseBuilder.setResponse(resultJsonArray);
                }
            }
            // postAction runs for both allowed and denied requests, but not when an earlier step
            // throws.
            postAction(requestHandler, tableRequestHandler, responseBuilder);
        }
        catch (BaseStatusCode statusCode) {
            // A BaseStatusCode thrown by any hook becomes the response status instead of the
            // generic failure 7427.
            responseBuilder.setStatus(statusCode);
        }
        catch (Exception exp) {
            // Any other exception is logged and reported as status 7427, so execute only lets
            // IOException out if the status setter throws it.
            LOGGER.log(Level.SEVERE, "Exception in ClientTableModel.execute():: {0}", new Object[]{exp});
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
    }

    /**
     * load request handler class by overriding this method
     * @param requestJSON
     * @param locale
     * @throws BaseStatusCode
     */
    @Override
    public BaseClientTableRequestHandler loadRequestHandler(JSONObject requestJSON, Locale locale) throws BaseStatusCode {
        return null;
    }

    /**
     * pre processing operations can be done here.
     * @param requestHandler
     * @throws BaseStatusCode
     */
    @Override
    public void preAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws  BaseStatusCode {}

    /**
     * override this method to load adapter class
     * @param requestHandler
     * @throws BaseStatusCode
     */
    @Override
    public ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode {
        return null;
    }

    /**
     * initialize user adapters so that adapter can load additional data if necessary
     * @param tableDataAdapter
     */
    @Override
    public void initializeDataAdapters(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) {}

    /**
     * override this to select custom columns
     * @param tableDataAdapter
     */
    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {}

    /**
     * add sort columns specific to table. override this method if necessary
     * @param tableDataAdapter
     */
    @Override
    public void addSortColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {}

    /**
     * update adapter settings specific to table
     * @param tableDataAdapter
     */
    @Override
    public void updateAdapterSettings(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) {}

    /**
     * add table specific default criteria
     * @param tableDataAdapter
     */
    @Override
    public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {}

    /**
     * if necessary, logic applicable for currently active table can be added to select query by Overriding this method
     * @param tableDataAdapter
     * @param requestHandler
     * @param tableRequestHandler
     */
    @Override
    public void finalizeSelectQuery(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) {}

    /**
     * Overide this method to customize output
     * @param tableDataAdapter
     * @throws BaseStatusCode
     */
    @Override
    public JSONArray loadResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
        return null;
    }

    /**
     * to do any action upon result
     * @param tableDataAdapter
     * @param resultJSONArray
     * @throws BaseStatusCode
     */
    @Override
    public JSONArray postProcessResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray resultJSONArray) throws BaseStatusCode, JSONException {
        return resultJSONArray;
    }

    /**
     * Overide this method to customize search results
     * @param resultJsonArray
     * @throws BaseStatusCode
     */
    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        return resultJsonArray;
    }

    /**
     * post processing operations can be done in overridden methods
     * @param requestHandler
     * @param responseBuilder
     */
    @Override
    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {}

    /**
     * With role-based authorization off, every user is allowed. With it on, the user needs a
     * delegation object that grants this table's UI table ID; a missing delegation object denies
     * access.
     */
    protected boolean checkISAllowedAccess(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode{
        if(RoleHandler.isRoleBasedAuthorizationEnabled()){
            Long tableId = UITableUtil.getUITableID(tableRequestHandler.getTableIdentifier().getTableName());
            UserDelegationObject delegationObject = UserDelegationObject.getUserDelegationObject(requestHandler.getUserID());
            // A null delegation object means the user has no delegation, and the user is denied.
            return delegationObject!=null && delegationObject.isUITableAccessible(tableId);
        }
        else {
            return true;
        }
    }
}
