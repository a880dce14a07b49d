/*
 * Backs the notification templates list table. It builds the select query that joins templates to
 * their modules and supplies default criteria built from the current user's id and the share
 * table. It turns search conditions into AND-ed criteria and adds action flags to each result row.
 * Each method overrides a ClientTableDBModel hook. selectColumnsForTable installs its query on the
 * adapter before handing over to the superclass.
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
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.constants.SearchType;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTemplateDataModel extends ClientTableDBModel

{

    private static Logger logger = Logger.getLogger("ADSLogger");

    @Override
    public void selectColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter emberTableAdapter) throws BaseStatusCode, JSONException
    {
        
        // Templates are joined to the modules table on MODULE_ID, so the module display name and
        // module name can be selected with each template.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
        
		  query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesModules", new String[] { "MODULE_ID" },
		  				new String[] { "MODULE_ID" }, 1));
		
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

        ((ClientTableDBDataAdapter) emberTableAdapter).setSelectQuery(query);
        
        super.selectColumnsForTable(clientRequestHandler, tableRequestHandler, emberTableAdapter);
    }

    @Override
    public Criteria getDefaultCriteria(ClientRequestHandler request, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
    {
        // If the user lookup fails, the exception is only logged and userId stays null, so the
        // criteria below are built with a null user value.
        Long userId = null;
        try {
        userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
        } catch( Exception e ) {
        	logger.log(Level.INFO, "Exception:: ", e);
        }
        Criteria userCriteria = null;
        // A subquery of template ids from the share table, filtered by SHARED_USER_ID against the
        // current user and wrapped as a derived column for use inside the main criteria.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSNotificationTemplatesShare"));
        query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesShare", "NOTIFICATION_TEMPLATE_ID"));
        query.setCriteria(new Criteria(Column.getColumn("ADSNotificationTemplatesShare", "SHARED_USER_ID"), userId, 0));
        DerivedColumn getAllTemplateIdsShared = new DerivedColumn("TEMPLATE_ID_1", query);
        // Four conditions are OR-ed together: the creator column against null, the share type
        // against ALL, the template id against the shared-id subquery (only together with share
        // type RESTRICTED), and the creator column against the current user.
        userCriteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "CREATED_BY_USER_ID"), null, 0);
        userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSNotificationTemplates", "SHARE_TYPE"), NotificationTemplatesConstants.ShareType.ALL.getValue(), 0));
        userCriteria = userCriteria.or(new Criteria((Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID")), getAllTemplateIdsShared, 8).and(new Criteria(Column.getColumn("ADSNotificationTemplates", "SHARE_TYPE"), NotificationTemplatesConstants.ShareType.RESTRICTED.getValue(), 0)));
        userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSNotificationTemplates", "CREATED_BY_USER_ID"), userId, 0));       
        return userCriteria;
    }

    @Override
    public void addSearchCrietraia(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter emberTableAdapter, SearchType searchtype) throws IllegalAccessError, JSONException
    {
    	try
		{
			// The request must carry SEARCH.SEARCH_DATA, an array of {ID, VALUE}. The conditions
			// are AND-ed with DBUtil.andCriteria, starting from null.
			JSONObject searchRequest = tableRequestHandler.getJSONObject("SEARCH");

			JSONArray searchData = searchRequest.getJSONArray("SEARCH_DATA");
			
			Criteria searchCriteria = null;	
			for (int i = 0; i < searchData.length(); i++) 
			{
				JSONObject currCondition = searchData.getJSONObject(i);
				
				String columnId = currCondition.getString("ID");
				String value = currCondition.getString("VALUE");

				// The module display name column is searched through MODULE_NAME instead. A value
				// of "-1", in any case, adds no condition.
				if(columnId.equals("ADSNotificationTemplatesModules_MODULE_DISPLAY_NAME"))
				{
					if(!value.equalsIgnoreCase("-1"))
					{
						searchCriteria = DBUtil.andCriteria(searchCriteria, new Criteria(Column
								.getColumn("ADSNotificationTemplatesModules", "MODULE_NAME"), value, 0, false));	
						
					}
				}
				else
				{
					// Other ids are split at the first underscore. For example,
					// "ADSNotificationTemplates_TEMPLATE_NAME" gives table
					// "ADSNotificationTemplates" and column "TEMPLATE_NAME", and any later
					// underscores stay in the column name. An id with no underscore makes
					// substring throw, and that exception is not caught here.
					Integer firstOcc = columnId.indexOf("_");
					String tableName = columnId.substring(0, firstOcc);
					String columnName = columnId.substring(firstOcc + 1, columnId.length());
					
					searchCriteria = DBUtil.andCriteria(searchCriteria,
							new Criteria(Column.getColumn(tableName, columnName), value, 12, false));
				}
			}
			
			// With an empty SEARCH_DATA, or only "-1" module entries, searchCriteria is still null
			// when handed to the adapter.
			emberTableAdapter.addCriteria(searchCriteria);

		} catch (BaseStatusCode e)
		{
			// Only BaseStatusCode is caught; a JSONException from missing keys reaches the caller.
			logger.log(Level.INFO, "Exception while search Criteria", e);
		}
    }

    @Override
    public void postAction( ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder ) throws BaseStatusCode 
    {
	try {
	    JSONObject response = responseBuilder.getResponseJson();
	    // The params are read once per response. When they are null, only ACTIONS_ENABLED is added
	    // to the rows.
	    Hashtable params =NotificationTemplatesUtil.getNotificationTemplatesParams();
		JSONArray resultArray = response.getJSONArray( "response" );
	    for ( int i = 0; i < resultArray.length(); i++ ) {
		JSONObject result = resultArray.getJSONObject( i );
		result.put("ACTIONS_ENABLED", true);
		if( params != null){
		    // parseBoolean is true only for "true" in any case, so a missing entry reads as false.
		    // A non-String value fails the cast and ends in the catch below.
		    Boolean dontShowShareOption = Boolean.parseBoolean( (String) params.get("DONT_SHOW_SHARE_SETTINGS" ) );
		    Boolean dontShowCopyOption = Boolean.parseBoolean( (String) params.get("DONT_SHOW_COPY_SETTINGS" ) );
		    result.put("DONT_SHOW_SHARE_SETTINGS",dontShowShareOption);
		    result.put("DONT_SHOW_COPY_SETTINGS", dontShowCopyOption);
		}
	    }
	    
	    // The same array, now edited in place, is set back as the response.
	    responseBuilder.setResponse( resultArray );
	} catch ( Exception exp ) {
	    // Any failure, including a response with no "response" array, is replaced by status code
	    // 7427, and the original exception is dropped.
	    throw BaseStatusCode.getBaseStatusCode( 7427 );
	}
        
    }
    
}
