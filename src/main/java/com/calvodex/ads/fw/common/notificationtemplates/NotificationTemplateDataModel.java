/*
 * Supplies the notification template listing table: the query the table reads from, the default
 * filter of rows a user may see, search filters taken from the request, and per-row flags added to
 * the response. selectColumnsForTable joins templates to their modules and, through the
 * module-to-endpoint link, to endpoints, and hands that query to the DB adapter.
 * getDefaultCriteria and addSearchCriteria then narrow the rows. postAction edits the rows of the
 * built response.
 */
package com.calvodex.ads.fw.common.notificationtemplates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.delegation.EndpointInterface;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.constants.SearchType;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.sql.Types;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTemplateDataModel extends ClientTableDBModel
{
    private static final Logger LOGGER = Logger.getLogger(NotificationTemplateDataModel.class.getName());

    @Override
    public void selectColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseTableRequestHandler, ClientTableDataAdapter emberTableAdapter)
            throws BaseStatusCode, JSONException
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
        // Each template is joined through the module-to-endpoint link. A module linked to two
        // endpoints therefore yields two rows per template, one per ENDPOINT_ID, before any
        // endpoint filter applies.
        query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesModules", new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, 1));
        
        query.addJoin(new Join("ADSNotificationTemplatesModules", "ADSNotificationTemplatesModulesVsEndpoints", new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, 1));
        query.addJoin(new Join("ADSNotificationTemplatesModulesVsEndpoints", "ADSEndpoints", new String[] { "ENDPOINT_ID" }, new String[] { "ENDPOINT_ID" }, 1));
        
        query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
        query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "TEMPLATE_NAME"));
        query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "TEMPLATE_DESCRIPTION"));
        query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_MODE"));
        query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "MODULE_ID"));
        query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "CREATED_BY_USER_ID"));
        query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "MODIFIED_BY_USER_ID"));
        query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "CREATION_TIME_IN_MILLIS"));
        query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "MODIFIED_TIME_IN_MILLIS"));
        query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "IS_DEFAULT"));
        
        query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModules", "MODULE_DISPLAY_NAME"));
        query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModules", "MODULE_NAME"));
        
        query.addSelectColumn(Column.getColumn("ADSEndpoints", "ENDPOINT_ID"));
        
        ((ClientTableDBDataAdapter) emberTableAdapter).setSelectQuery(query);
        
        super.selectColumnsForTable(clientRequestHandler, baseTableRequestHandler, emberTableAdapter);
    }

    @Override
    public Criteria getDefaultCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler clientTableDBRequestHandler) throws BaseStatusCode
    {
        Long userId = null;
        EndpointInterface endpoint = ObjectFactory.getEndpoint();
        try
        {
            // If the user lookup throws, userId stays null and the share subquery and the creator
            // branch below are built with null.
            userId = ObjectFactory.getInstance().getUserAdapter().getUserId(); 
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception in getting UserID from adapter:: ", ex);
        }
        
        Criteria userCriteria = null;
        // Subquery of the template ids shared with this user, wrapped as a DerivedColumn so it can
        // serve as the value of a criterion on NOTIFICATION_TEMPLATE_ID.
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ADSNotificationTemplatesShare"));
        subQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesShare", "NOTIFICATION_TEMPLATE_ID"));
        subQuery.setCriteria(new Criteria(Column.getColumn("ADSNotificationTemplatesShare", "SHARED_USER_ID"), userId, 0));
        DerivedColumn sharedTemplateIds = new DerivedColumn("TEMPLATE_ID_1", subQuery);
        
        // Visible rows come from four branches: templates whose creator tests against null,
        // templates shared with everyone, restricted templates whose id is in the user's share
        // list, and the user's own templates. For example, a restricted template created by user 5
        // and shared with user 7 reaches user 7 only through the third branch.
        userCriteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "CREATED_BY_USER_ID"), null, 0);
        userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSNotificationTemplates", "SHARE_TYPE"), Integer.valueOf(NotificationTemplatesConstants.ShareType.ALL.getValue()), 0));
        // The share-list test and the RESTRICTED test are joined first and added as one branch, so
        // being in the share list alone does not make a template visible.
        userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), sharedTemplateIds, 8).and(new Criteria(Column.getColumn("ADSNotificationTemplates", "SHARE_TYPE"), Integer.valueOf(NotificationTemplatesConstants.ShareType.RESTRICTED.getValue()), 0)));
        userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSNotificationTemplates", "CREATED_BY_USER_ID"), userId, 0));
        
        if (endpoint != null) 
        {
            // The endpoint criteria is joined with and to the whole set of branches, so it narrows
            // every branch, not only the last one.
            userCriteria = userCriteria.and(endpoint.getEndpointNameCriteria());
        }
        
        return userCriteria;
    }

    @Override
    public void addSearchCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler clientTableDBRequestHandler,
            ClientTableDBDataAdapter emberTableAdapter, SearchType searchType) throws IllegalAccessError, JSONException
    {
        try
        {
            JSONObject searchRequest = clientTableDBRequestHandler.getTableIdentifier().getRequest();
            // SEARCH arrives as a JSON string inside the request, so it is parsed again before
            // SEARCH_DATA is read; a missing key throws and is logged below, and no criteria are
            // added.
            JSONArray searchData = new JSONObject(searchRequest.getString("SEARCH")).getJSONArray("SEARCH_DATA");
            Criteria searchCriteria = null;
            for (int i = 0; i < searchData.length(); i++)
            {
                JSONObject currCondition = searchData.getJSONObject(i);
                String columnId = currCondition.optString("ID", null);
                String value = currCondition.optString("VALUE", null);
                
                // The module condition filters on MODULE_NAME even though it is keyed by the
                // display-name column, and the value "-1" adds no criterion for it.
                if (columnId.equals("ADSNotificationTemplatesModules_MODULE_DISPLAY_NAME"))
                {
                    if (!value.equalsIgnoreCase("-1")) {
                        searchCriteria = DBUtil.andCriteria(searchCriteria, new Criteria(Column.getColumn("ADSNotificationTemplatesModules", "MODULE_NAME"), value, 0, false));
                    }
                }
                else
                {
                    // Splits at the first underscore, matching COLUMN_ID built as table plus "_"
                    // plus column. "ADSNotificationTemplates_TEMPLATE_NAME" gives table
                    // ADSNotificationTemplates and column TEMPLATE_NAME, so only the table part
                    // has to be free of underscores.
                    Integer firstOcc = columnId.indexOf("_");
                    String tableName = columnId.substring(0, firstOcc);
                    String columnName = columnId.substring(firstOcc + 1, columnId.length());
                    
                    searchCriteria = DBUtil.andCriteria(searchCriteria, new Criteria(Column.getColumn(tableName, columnName), StringUtil.formatCriteriaValue(value, Types.VARCHAR), 12, false));
                }
            }
            // All conditions are collected before this single call, and an exception in any
            // condition skips it, so one bad condition drops the whole search.
            emberTableAdapter.addCriteria(searchCriteria);
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception while search Criteria", ex);
        }
    }

    @Override
    public void postAction(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseTableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode
    {
        try
        {
            JSONObject response = responseBuilder.getResponseJson();
            // Fetched once before the loop and applied to every row, so all rows carry the same
            // two flags.
            Hashtable params = NotificationTemplatesUtil.getNotificationTemplatesParams();
            
            // A response without a "response" array leaves resultArray null, and the
            // NullPointerException this causes in the loop is reported as status 3001 below.
            JSONArray resultArray = response.optJSONArray("response");
            for (int i = 0; i < resultArray.length(); i++)
            {
                JSONObject result = resultArray.getJSONObject(i);
                result.put("ACTIONS_ENABLED", true);     
                if(params != null)
                {
                    // Boolean.parseBoolean gives true only for "true" in any letter case, so a
                    // missing or different value gives false.
                    Boolean dontShowShareOption = Boolean.parseBoolean((String)params.get("DONT_SHOW_SHARE_SETTINGS"));
                    Boolean dontShowCopyOption = Boolean.parseBoolean((String)params.get("DONT_SHOW_COPY_SETTINGS"));
                    result.put("DONT_SHOW_SHARE_SETTINGS",dontShowShareOption);
                    result.put("DONT_SHOW_COPY_SETTINGS",dontShowCopyOption);
                }
            }
            responseBuilder.setResponse(resultArray);
        }
        catch (NullPointerException ex) 
        {
            throw BaseStatusCode.getBaseStatusCode(3001);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception in NotificationTemplate DataModel Post Action", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }
}
