/*
 * Static database lookups for the action framework. The first method resolves an app, entity name
 * and action name to one APFEntityActions row through a four-table inner join. The second uses
 * that row to find its API URL and return the name and type of one parameter, and the third
 * fetches an APFActionExecutions row by method name for APFActionBean.buildQuickAction.
 */
package com.calvodex.wsmfw.apf.acf.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import org.json.JSONObject;

public class APFActionsUtil {

    public static Row getAppEntityActionRow(Long appId, String entityName, String actionName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), appId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityName, QueryConstants.EQUAL, false));
        criteria = criteria.and(new Criteria(Column.getColumn("APFActions", "ACTION_NAME"), actionName, QueryConstants.EQUAL, false));

        // The inner joins run APFEntity to APFAppVsEntity to APFEntityActions to APFActions, so a
        // row is returned only when the entity is linked to the app and the action exists. Only
        // three APFEntityActions columns are selected.
        SelectQuery appEntityActionQuery = DBUtil.getJoinQuery("APFEntity", "APFAppVsEntity", "ENTITY_ID", "ENTITY_ID", Join.INNER_JOIN, criteria);
        appEntityActionQuery.addJoin(new Join("APFAppVsEntity", "APFEntityActions", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
        appEntityActionQuery.addJoin(new Join("APFEntityActions", "APFActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
        appEntityActionQuery.addSelectColumn(Column.getColumn("APFEntityActions", "APP_ENTITY_ACTION_ID"));
        appEntityActionQuery.addSelectColumn(Column.getColumn("APFEntityActions", "APP_ENTITY_ID"));
        appEntityActionQuery.addSelectColumn(Column.getColumn("APFEntityActions", "ACTION_EXECUTION_ID"));

        DataObject appEntityActionDO = CommonUtil.getPersistence().get(appEntityActionQuery);
        // If several rows match, only the first is returned; if none match, the result is whatever
        // getFirstRow gives for an empty DataObject.
        return appEntityActionDO.getFirstRow("APFEntityActions");
    }

    public static JSONObject getParamsObjectForParamKey(Long appId, String entityName, String actionName, String paramKey) throws Exception {
        Row appEntityActionRow = getAppEntityActionRow(appId, entityName, actionName);
        // Only one API URL mapping per entity action is read; a missing mapping makes the method
        // return null instead of a parameter object.
        Row appEntityActionAPIRow = (Row) DBUtil.getRowFromTable("APFEntityActionsVsAPIURLs", "APP_ENTITY_ACTION_ID", appEntityActionRow.get("APP_ENTITY_ACTION_ID"));
        if (appEntityActionAPIRow != null) {
            Long urlId = (Long) appEntityActionAPIRow.get("URL_ID");
            Criteria criteria = new Criteria(Column.getColumn("APFAPIURLs", "URL_ID"), urlId, QueryConstants.EQUAL);
            // The given paramKey is compared with PARAM_VALUE, not PARAM_NAME, and the returned
            // object carries the matching row's PARAM_NAME and PARAM_TYPE.
            criteria = criteria.and(new Criteria(Column.getColumn("APFAPIURLParams", "PARAM_VALUE"), paramKey, QueryConstants.EQUAL));

            JSONObject apiUrlParamObj = new JSONObject();
            Row apiUrlParamRow = CommonUtil.getPersistence().get("APFAPIURLParams", criteria).getRow("APFAPIURLParams");
            apiUrlParamObj.put("PARAM_NAME", apiUrlParamRow.get("PARAM_NAME"));
            apiUrlParamObj.put("PARAM_TYPE", apiUrlParamRow.get("PARAM_TYPE"));

            return apiUrlParamObj;
        } else {
            return null;
        }
    }

    public static Row getQuickActionExecutionRow(String executionMethod) throws Exception {
        // With "quickAction" this returns the first APFActionExecutions row whose
        // ACTION_EXECUTION_METHOD is exactly that string.
        return DBUtil.getFirstRow("APFActionExecutions", new Criteria(Column.getColumn("APFActionExecutions", "ACTION_EXECUTION_METHOD"), executionMethod, QueryConstants.EQUAL));
    }
}
