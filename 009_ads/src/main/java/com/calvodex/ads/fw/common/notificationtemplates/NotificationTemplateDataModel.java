/*
 * Configures the notification-template list table: which columns it reads, which rows a user may
 * see, how search input becomes query filters, and which action flags go back per row.
 * SELECT_COLUMNS serves twice, once to build the select query and again as the whitelist that
 * search ids must match. Visibility is one OR chain that combines ownership, share type and an
 * explicit share subquery. postAction then decorates every row of the built response with flags
 * read from the NotificationTemplatesUtil parameters.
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

public class NotificationTemplateDataModel extends ClientTableDBModel {
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Pairs of table name and column name. Adding a pair both selects that column and makes it
     * searchable through addSearchCriteria.
     */
    private static final String[][] SELECT_COLUMNS = {
            {"ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"},
            {"ADSNotificationTemplates", "TEMPLATE_NAME"},
            {"ADSNotificationTemplates", "TEMPLATE_DESCRIPTION"},
            {"ADSNotificationTemplates", "NOTIFICATION_MODE"},
            {"ADSNotificationTemplates", "MODULE_ID"},
            {"ADSNotificationTemplates", "CREATED_BY_USER_ID"},
            {"ADSNotificationTemplates", "MODIFIED_BY_USER_ID"},
            {"ADSNotificationTemplates", "CREATION_TIME_IN_MILLIS"},
            {"ADSNotificationTemplates", "MODIFIED_TIME_IN_MILLIS"},
            {"ADSNotificationTemplates", "IS_DEFAULT"},
            {"ADSNotificationTemplatesModules", "MODULE_DISPLAY_NAME"},
            {"ADSNotificationTemplatesModules", "MODULE_NAME"}
    };

    /**
     * Linear scan that needs exact, case-sensitive matches on both parts, so a search id whose
     * parts differ in case from these entries is ignored.
     */
    private static boolean isSelectedColumn(String tableName, String columnName) {
        for (String[] column : SELECT_COLUMNS) {
            if (column[0].equals(tableName) && column[1].equals(columnName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void selectColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter) throws BaseStatusCode, JSONException {

        // The base table ADSNotificationTemplates is joined to ADSNotificationTemplatesModules on
        // MODULE_ID, so each template row carries the module's display name and internal name.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
        selectQuery.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesModules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 1));
        for (String[] column : SELECT_COLUMNS) {
            selectQuery.addSelectColumn(Column.getColumn(column[0], column[1]));
        }

        ((ClientTableDBDataAdapter) clientTableDataAdapter).setSelectQuery(selectQuery);

        // The query is handed to the adapter before the base implementation runs. The cast assumes
        // a ClientTableDBDataAdapter and throws ClassCastException for any other adapter.
        super.selectColumnsForTable(clientRequestHandler, baseClientTableRequestHandler, clientTableDataAdapter);
    }

    /**
     * Returns the row filter that decides which templates the current user can see in the table.
     */
    @Override
    public Criteria getDefaultCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler clientTableDBRequestHandler) throws BaseStatusCode {
        Long userId = null;
        try {
            userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
        } catch (Exception ex) {
            logger.log(Level.INFO,"Exception:: ", ex);
        }
        Criteria notificationTemplateCriteria = null;

        // Subquery listing the ids of templates whose share rows name the current user, wrapped as
        // the derived column TEMPLATE_ID_1.
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ADSNotificationTemplatesShare"));
        subQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesShare", "NOTIFICATION_TEMPLATE_ID"));
        subQuery.setCriteria(new Criteria(Column.getColumn("ADSNotificationTemplatesShare", "SHARED_USER_ID"), userId, 0));
        DerivedColumn sharedTemplateIds = new DerivedColumn("TEMPLATE_ID_1", subQuery);

        // Four alternatives are ORed in this order: rows whose CREATED_BY_USER_ID is tested
        // against null, rows with share type ALL, RESTRICTED rows whose id is tested against the
        // shared-id subquery, and rows created by the current user. A restricted template created
        // by someone else and not shared with the user matches none of them.
        notificationTemplateCriteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "CREATED_BY_USER_ID"), null, 0);
        notificationTemplateCriteria = notificationTemplateCriteria.or(new Criteria(Column.getColumn("ADSNotificationTemplates", "SHARE_TYPE"), Integer.valueOf(NotificationTemplatesConstants.ShareType.ALL.getValue()), 0));
        notificationTemplateCriteria = notificationTemplateCriteria.or((new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), sharedTemplateIds, 8)).and(new Criteria(Column.getColumn("ADSNotificationTemplates", "SHARE_TYPE"), Integer.valueOf(NotificationTemplatesConstants.ShareType.RESTRICTED.getValue()), 0)));
        notificationTemplateCriteria = notificationTemplateCriteria.or((new Criteria(Column.getColumn("ADSNotificationTemplates", "CREATED_BY_USER_ID"), userId, 0)));

        return notificationTemplateCriteria;
    }

    /**
     * Reads SEARCH.SEARCH_DATA, an array of objects with ID and VALUE, and ANDs one criterion per
     * usable entry, starting from null. A BaseStatusCode raised while building is logged and
     * swallowed, and in that case no search criterion is added at all.
     */
    @Override
    public void addSearchCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler clientTableDBRequestHandler, ClientTableDBDataAdapter clientTableDBDataAdapter, SearchType searchType) throws IllegalAccessError, JSONException {
        try {
            JSONObject jsonObject = clientTableDBRequestHandler.getJSONObject("SEARCH");
            JSONArray names = jsonObject.getJSONArray("SEARCH_DATA");
            Criteria cri = null;

            JSONObject condition = null;
            String columnId = null;
            String value = null;
            for (int i = 0; i < names.length(); i++) {
                condition = names.getJSONObject(i);
                columnId = condition.optString("ID", null);
                value = condition.optString("VALUE", null);
                // The module filter tests the MODULE_NAME column rather than the display-name
                // column named in the id. The value "-1" adds no criterion.
                if (columnId.equals("ADSNotificationTemplatesModules_MODULE_DISPLAY_NAME")) {
                    if (!value.equalsIgnoreCase("-1")) cri = DBUtil.andCriteria(cri, new Criteria(Column.getColumn("ADSNotificationTemplatesModules", "MODULE_NAME"), value, 0, false));
                } else {
                    // Search ids have the form <table>_<column>
                    Integer underScoreIndex = columnId.indexOf("_");
                    // Splits at the first underscore. For "ADSNotificationTemplates_TEMPLATE_NAME"
                    // the index is 24, which gives table "ADSNotificationTemplates" and column
                    // "TEMPLATE_NAME". This works because the table names contain no underscore.
                    String tableName = columnId.substring(0, underScoreIndex);
                    String columnName = columnId.substring(underScoreIndex + 1, columnId.length());
                    // Ids naming a pair outside SELECT_COLUMNS are skipped, so search can filter
                    // only on columns the table already reads.
                    if (!isSelectedColumn(tableName, columnName)) {
                        continue;
                    }
                    cri = DBUtil.andCriteria(cri, new Criteria(Column.getColumn(tableName, columnName), value, 12, false));
                }

            }
            // When no entry produced a criterion, cri is still null when it is passed to the
            // adapter.
            clientTableDBDataAdapter.addCriteria(cri);
        } catch (BaseStatusCode baseStatusCode) {
            logger.log(Level.INFO,"Exception while search Criteria", baseStatusCode);
        }
    }

    /**
     * Marks every response row with ACTIONS_ENABLED true. When the template parameters exist, it
     * also copies the share-hiding and copy-hiding flags onto each row. Any failure, including a
     * non-string parameter value failing the cast, becomes status code 7427, and the original
     * exception is not kept.
     */
    @Override
    public void postAction(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        try{
            JSONObject responseBuilderJSON  =   responseBuilder.getResponseJson();
            Hashtable notificationTemplatesParams = NotificationTemplatesUtil.getNotificationTemplatesParams();
            JSONArray resultArray = responseBuilderJSON.getJSONArray("response");
            for (int i=0; i< resultArray.length(); i++){
                JSONObject results = resultArray.getJSONObject(i);
                results.put("ACTIONS_ENABLED",true);
                if(notificationTemplatesParams != null){
                    // Boolean.parseBoolean gives true only for "true" in any letter case, so a
                    // missing key gives null and therefore false.
                    Boolean dontShowShareAction = Boolean.parseBoolean((String) (notificationTemplatesParams.get("DONT_SHOW_SHARE_SETTINGS")));
                    Boolean dontShowCopyAction = Boolean.parseBoolean((String)(notificationTemplatesParams.get("DONT_SHOW_COPY_SETTINGS")));
                    results.put("DONT_SHOW_SHARE_SETTINGS",dontShowShareAction);
                    results.put("DONT_SHOW_COPY_SETTINGS", dontShowCopyAction);
                }
            }
            // The same array, now modified in place, is set back as the response.
            responseBuilder.setResponse(resultArray);
        }catch (Exception ex){
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }
}
