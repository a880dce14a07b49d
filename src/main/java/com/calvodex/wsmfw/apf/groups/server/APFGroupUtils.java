/*
 * Static helpers for the group server code. They cover a null-or-empty check used to validate
 * request fields, a builder for status-code and message error JSON, a recursive walk that collects
 * the table and first primary-key column behind each leaf of a criteria tree, and a check of
 * whether dynamic group criteria exist for the application behind a directory configuration. The
 * dynamic group classes use the criteria-service accessor here to look up profiles and to save,
 * read and delete criteria.
 */
package com.calvodex.wsmfw.apf.groups.server;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.criteriabuilder.adapter.CriteriaAdapter;
import com.calvodex.ads.fw.criteriabuilder.service.CriteriaService;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.directory.server.APFDirectoryHandler;
import com.calvodex.wsmfw.apf.groups.server.dynamicgroup.APFDynamicGroup;
import com.calvodex.wsmfw.apf.integration.bean.APFAppConfig;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFGroupUtils {

    private static final Logger LOGGER = Logger.getLogger(APFGroupUtils.class.getName());

    /**
     * Counts a String by its length and any other non-null object as 1. So null and "" give false,
     * while " " and 0L give true; callers trim text first so that blank names are rejected.
     */
    public static boolean isValid(Object o) {
        int length = Optional.ofNullable(o).map(obj -> (obj instanceof String) ? ((String) obj).length() : 1).orElse(0);
        return length > 0;
    }

    /**
     * Builds the JSON error body under the two fixed keys, so (500, "failed") gives
     * {"statusCode":500,"statusMessage":"failed"}.
     */
    public static JSONObject getErrorObject(int errStatus, String errMsg) {
        JSONObject errObj = new JSONObject();
        errObj.put("statusCode", errStatus);
        errObj.put("statusMessage", errMsg);
        return errObj;
    }

    /**
     * Walks the criteria as a binary tree. A node with no operator is a leaf holding one column,
     * and any other node is split into its left subtree, then its right one, so leaves are
     * appended left to right. For each leaf the column's table alias is looked up as a table name,
     * and the first primary-key column of that table is recorded; a table used by two leaves is
     * added twice.
     */
    public static void getCriteriaTableList(Criteria criteria, List<APFGroupCriteriaHolder> list) throws MetaDataException {
        if (criteria.getOperator() == null) {
            Column coln = criteria.getColumn();
            String tableName = coln.getTableAlias();
            TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
            String pkColumn = definition.getPrimaryKey().getColumnList().get(0);
            APFGroupCriteriaHolder holder = new APFGroupCriteriaHolder(tableName, pkColumn);
            list.add(holder);
            return;
        }
        getCriteriaTableList(criteria.getLeftCriteria(), list);
        getCriteriaTableList(criteria.getRightCriteria(), list);
    }

    /**
     * Gives false when the application behind appConfigId has anything other than exactly one
     * configured directory. Otherwise it gives true only if the dynamic-group criteria profile
     * holds criteria rows whose fields map to attributes of that application. The flag starts true
     * and is lowered only at the size check or the final count, so any exception is logged and
     * reported as true.
     */
    public static boolean isGroupConfigured(Long appConfigId) {
        boolean isGrpConfigured = true;
        try {
            Long appId = APFDirectoryHandler.getApplicationIdUsingAppConfigId(appConfigId);
            List<APFAppConfig> apfAppConfigList = APFApplicationUtil.getConfiguredDirectories(new Criteria(Column.getColumn("APFAppConfig", "APP_ID"), appId, QueryConstants.EQUAL), null, false);
            // The assignment and the test are one step: a list of zero or two directories stores
            // false here and skips the query.
            if (isGrpConfigured = apfAppConfigList.size() == 1) {
                APFDynamicGroup dynamicGroup = new APFDynamicGroup();
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSCriteriaProfiles"));
                Join join = new Join("ADSCriteriaProfiles", "ADSCriteria", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN);
                query.addJoin(join);
                query.addJoin(new Join("ADSCriteria", "ADSCriteriaRows", new String[]{"CRITERIA_ID"}, new String[]{"CRITERIA_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("ADSCriteriaRows", "ADSCriteriaFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
                query.addSelectColumn(new Column("ADSCriteria", "*"));
                query.addJoin(new Join("ADSCriteriaFields", "APFCriteriaFieldVsAttributes", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("APFCriteriaFieldVsAttributes", "APFAttributes", new String[]{"ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("APFAttributes", "APFAppVsEntity", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("APFAppVsEntity", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
                // A fresh APFDynamicGroup has no criteria ID, so getGroupProfileID fetches the
                // profile ID registered for DYNAMIC_GROUPS.
                Criteria crit = new Criteria(Column.getColumn("ADSCriteriaProfiles", "PROFILE_ID"), dynamicGroup.getGroupProfileID(), QueryConstants.EQUAL);
                crit = crit.and(new Criteria(new Column("APFApplications", "APP_ID"), appId, QueryConstants.EQUAL));
                query.setCriteria(crit);
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                isGrpConfigured = dataObject.size("ADSCriteria") > 0;
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while checking for directory ID ::  group criteria "+appConfigId, e);
        }
        return isGrpConfigured;
    }

    public static CriteriaService getCriteriaService() {
        return CriteriaAdapter.getCriteriaServiceInstance();
    }
}
