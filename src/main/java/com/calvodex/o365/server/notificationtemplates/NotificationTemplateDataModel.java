/*
 * Applies per-user rules to the notification template table. getDefaultCriteria limits rows for
 * any user who is not the default admin to templates that have no creator, are shared with
 * everyone, are shared restrictedly with this user, or (with the NOTIFICATION_TEMPLATES menu) were
 * created by the user. Every user's rows are also limited to supported modules. postAction then
 * marks each fetched row with ACTIONS_ENABLED and, when disabled, a localized tooltip.
 * addSearchCriteria turns the table's SEARCH_DATA conditions into AND-ed criteria on the adapter.
 * All three methods key off the logged-in user's id from AuthUtil.
 */
package com.calvodex.o365.server.notificationtemplates;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplatesConstants;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.constants.SearchType;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTemplateDataModel extends com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateDataModel {
    @Override
    public Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        // get HDT Auth
        Long userId = AuthUtil.getUserCredential().getUserId();
        // A default admin skips every sharing rule below and is filtered only by supported
        // modules.
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        // Stays null for the default admin, and that null is what reaches DBUtil.andCriteria with
        // the module criteria.
        Criteria userCriteria = null;
        
        if(! authObject.isDefaultAdmin) {
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ADSNotificationTemplatesShare"));
            subQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesShare", "NOTIFICATION_TEMPLATE_ID"));
            // The subquery selects the ids of templates shared with this specific user through
            // ADSNotificationTemplatesShare.
            subQuery.setCriteria(new Criteria(Column.getColumn("ADSNotificationTemplatesShare", "SHARED_USER_ID"), userId, 0));
            // Wrapping the subquery in a DerivedColumn lets it serve as the value set in the
            // NOTIFICATION_TEMPLATE_ID criteria below.
            DerivedColumn sharedTemplateIds = new DerivedColumn("TEMPLATE_ID_1", subQuery);
            
                        
            // for created by null users
            userCriteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "CREATED_BY_USER_ID"), null, 0);
                        
            // all template share criteria
            userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSNotificationTemplates", "SHARE_TYPE"), NotificationTemplatesConstants.ShareType.ALL.getValue(), 0));
            
            // restricted template share criteria
            userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), sharedTemplateIds, 8)
                                                .and(new Criteria(Column.getColumn("ADSNotificationTemplates", "SHARE_TYPE"), NotificationTemplatesConstants.ShareType.RESTRICTED.getValue(), 0)));
            
            
            // own template creation criteria
            if(authObject.lhsMenus.contains("NOTIFICATION_TEMPLATES")){
                // Without the NOTIFICATION_TEMPLATES menu, templates the user created are visible
                // only if one of the sharing rules above also matches.
                Criteria ownTemplates = new Criteria(Column.getColumn("ADSNotificationTemplates", "CREATED_BY_USER_ID"), userId, 0);
                userCriteria = userCriteria.or(ownTemplates);
            } 
        }
        
        // Supported Modules
        Criteria supportedModulesCriteria = new Criteria(Column.getColumn("ADSNotificationTemplatesModules", "MODULE_NAME"), NotificationTemplateHandler.getSupportedModules().toArray(), 8);
        
        //add supported Modules with other criteria
        userCriteria = DBUtil.andCriteria(userCriteria, supportedModulesCriteria);
        
        // Example: a non-admin without the menu gets (creator null OR share type ALL OR (id in the
        // shared ids AND share type RESTRICTED)) AND module name in the supported modules.
        return userCriteria;
    }
    
    /**
     * Action Enabled flag for the rows
     * @param requestHandler
     * @param tableRequestHandler
     * @param responseBuilder
     * @throws BaseStatusCode 
     */
    @Override
    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode{
        // Any failure, including a response without a "response" array, is reported as
        // BaseStatusCode 7427.
        try {
            // get HDT Auth
            Long userId = AuthUtil.getUserCredential().getUserId();
            // The user name is needed because a row's creator can be stored as a String instead of
            // a Long id.
            String userName = UserHandler.getUserCache(userId);
            HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
            // get locale
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
            JSONObject response = responseBuilder.getResponseJson();
            JSONArray resultArray = response.getJSONArray("response");
            
            for(int i = 0; i < resultArray.length() ; i++) {
                JSONObject result = resultArray.getJSONObject(i);
                // Rows without the IS_DEFAULT field count as non-default.
                Boolean isDefault = result.optBoolean("ADSNotificationTemplates_IS_DEFAULT", false);
                // to decide whether the current user created the template
                Object createdBy = result.opt("ADSNotificationTemplates_CREATED_BY_USER_ID");
                // if user deleted
                boolean isCreatedUser = false;
                // if not null to find who created the template
                if(createdBy != null){
                    // creator stored as user id
                    if(createdBy instanceof Long){
                        // A Long creator is compared with the id. A creator of any other type
                        // leaves isCreatedUser false.
                        isCreatedUser = userId.equals((Long)createdBy);
                    }
                    // creator stored as user name
                    else if(createdBy instanceof String){
                        // A String creator is compared with the cached user name, ignoring case.
                        isCreatedUser = userName.equalsIgnoreCase((String)createdBy);
                    }
                }
                // actions allowed only on non-default templates for the default admin or the creator
                if(! isDefault && (authObject.isDefaultAdmin || isCreatedUser)) {
                    // Example: a non-default template created by user 5 is enabled for user 5 and
                    // for the default admin. For another non-admin it is disabled with the generic
                    // tooltip. Default templates are disabled for everyone.
                    result.put("ACTIONS_ENABLED", true);
                } else {
                    result.put("ACTIONS_ENABLED", false);
                    // Default templates get their own tooltip key, so the message explains why
                    // they cannot be changed.
                    if(isDefault) {
                        result.put("DISABLED_TOOLTIP", rb.getString("o365.notification_template.actions_not_allowed_default"));
                    } else {
                        result.put("DISABLED_TOOLTIP", rb.getString("o365.notification_template.actions_not_allowed"));
                    }
                }
            }
            // The row objects were edited in place, and the same array is stored back on the
            // response.
            responseBuilder.setResponse(resultArray);
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }
    
        /**
     * Add search criteria on all columns when search operation is requested.
     * 
     * @param requestHandler
     * @param tableRequestHandler
     * @param emberTableAdapter
     * @throws IllegalAccessError
     * @throws JSONException 
     */
    @Override
    public void addSearchCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter emberTableAdapter, SearchType searchType) throws IllegalAccessError, JSONException {
        try {
            
            // Only BaseStatusCode is caught below, so a missing SEARCH or SEARCH_DATA key surfaces
            // to the caller as JSONException.
            JSONObject searchRequest = tableRequestHandler.getJSONObject("SEARCH");
            JSONArray searchData = searchRequest.getJSONArray("SEARCH_DATA");

            Criteria searchCriteria = null;

            for ( int i =0 ; i < searchData.length(); i++){
                //get JSON structure from Search_data;
                JSONObject currCondition = searchData.getJSONObject(i);

                String columnId =  currCondition.optString("ID", null);
                String value = currCondition.optString("VALUE", null);
                // module column is matched on MODULE_NAME instead of its display name
                if(columnId.equals("ADSNotificationTemplatesModules_MODULE_DISPLAY_NAME")){
                    // -1 represents the "any" select menu option 
                    if(! value.equalsIgnoreCase("-1")){
                        // The module column is searched by MODULE_NAME with a single-value
                        // comparison, not by its display text.
                        searchCriteria = DBUtil.andCriteria(searchCriteria, new Criteria(Column.getColumn("ADSNotificationTemplatesModules", "MODULE_NAME"), value, 0,false));
                    }
                } 
                else {
                    // getting table_name and column name from searchColumn Id 
                    Integer firstOcc = columnId.indexOf("_");
                    // Splits at the first underscore.
                    // "ADSNotificationTemplates_CREATED_BY_USER_ID" gives table
                    // "ADSNotificationTemplates" and column "CREATED_BY_USER_ID", so column names
                    // may contain underscores but table names may not.
                    String tableName = columnId.substring(0, firstOcc);
                    String columnName = columnId.substring(firstOcc + 1, columnId.length());

                     // Add "\\" before "\"
                    value = value.replace("\\", "\\\\");
                    
                    // this is to handle emptiness
                    Criteria tempCriteria = new Criteria(Column.getColumn(tableName, columnName), value , 12,false);
                    // An empty search value also matches rows where the column is null.
                    if(value.equalsIgnoreCase("")){
                        tempCriteria = DBUtil.orCriteria(tempCriteria, new Criteria(Column.getColumn(tableName, columnName), null, 0));
                    }

                    // Conditions are AND-ed, so a row must satisfy every search condition.
                    searchCriteria = DBUtil.andCriteria(searchCriteria, tempCriteria);
                }
            }
            // With an empty SEARCH_DATA array, searchCriteria is still null when handed to the
            // adapter.
            emberTableAdapter.addCriteria(searchCriteria);
        } catch (BaseStatusCode ex) {
            // The failure is only logged; criteria not yet handed to the adapter are dropped and
            // the request continues.
            CommonConstants.logger.log(Level.INFO, "Exception while search Criteria", ex);
        }
    }

}
