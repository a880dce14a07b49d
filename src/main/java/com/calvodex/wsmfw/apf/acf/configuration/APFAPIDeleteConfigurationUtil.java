/*
 * Removes custom-application configuration rows by loading them into DataObjects, marking rows
 * deleted, and either merging those DataObjects into a caller's appDo or committing them with
 * Persistence.update. deleteTableRow, deleteAppCapabilities, deleteRetries and
 * deleteAdditionalUiFields only merge into the appDo they receive and leave the write to the
 * caller. deleteApplication and deleteEntityActions build their own DataObject, gather dependent
 * deletions through these helpers, and commit them in one update.
 */
package com.calvodex.wsmfw.apf.acf.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.common.exception.APFError;
import com.calvodex.wsmfw.apf.integration.connection.handler.APFCredentialModuleHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class APFAPIDeleteConfigurationUtil {

    /**
     * Loads the rows of table whose uId column equals value, marks them all deleted and merges
     * them into appDo; the containsTable check skips deleteRows when nothing matched.
     */
    public static void deleteTableRow(String table, String uId, Long value, DataObject appDo) throws Exception {
        DataObject delDo = DBUtil.getDataObject(table, uId, value);
        if (delDo.containsTable(table)) {
            delDo.deleteRows(table, (Criteria) null);
        }
        appDo.merge(delDo);
    }

    /**
     * Collects the UI field deletions and the retry deletions for every action of every entity
     * into appDo, then deletes the application row. dropAppCredentials is called on its own,
     * outside that batch.
     */
    public static void deleteApplication(Long appId) throws Exception {
        DataObject appDo = DBUtil.getDataObject("APFApplications", "APP_ID", appId);
        deleteAdditionalUiFields(appId, appDo);

        APFCredentialModuleHandler.dropAppCredentials(appId);
        DataObject entityDO = APFAPIConfigurationDOHandler.getAppEntityDO(appId);
        if(entityDO.containsTable("APFEntity")){
            Iterator entities = entityDO.getRows("APFEntity");
            while(entities.hasNext()){
                Row entity = (Row) entities.next();
                String entityName = entity.get("ENTITY_NAME").toString();
                ArrayList<Row> entityActionRows = null;
                try {
                    entityActionRows = APFAPIGetConfigurationUtil.getEntityActionRows(appId, entityName);
                }catch (ADSException e){
                    // an entity without actions is not an error here
                    if(!e.getDetailMessage().equals("Could not find any actions assocciated with the provided applicationId and entity")){
                        throw e;
                    }
                }
                if(entityActionRows != null) {
                    for (Row entityActionRow : entityActionRows) {
                        Long appEntityActionId = (Long) entityActionRow.get("APP_ENTITY_ACTION_ID");
                        deleteRetries(appEntityActionId, appDo);
                    }
                }
            }
        }
        // The application row is marked last, after the dependent deletions were merged, and a
        // single update writes the whole batch.
        appDo.deleteRow(appDo.getFirstRow("APFApplications"));
        Persistence p = CommonUtil.getPersistence();
        p.update(appDo);
    }

    /**
     * Merges the action's retry deletions into actionDO before removing the action row, so one
     * update writes both. An id with no APFEntityActions row throws and writes nothing.
     */
    public static void deleteEntityActions(Long entityActionID) throws Exception {
        DataObject actionDO = DBUtil.getDataObject("APFEntityActions", "APP_ENTITY_ACTION_ID", entityActionID);
        if (actionDO.containsTable("APFEntityActions")) {
            deleteRetries(entityActionID, actionDO);

            actionDO.deleteRows("APFEntityActions", (Criteria) null);
            Persistence p = CommonUtil.getPersistence();
            p.update(actionDO);
         }
         else{
            throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "Invalid action Id given");
         }
    }

    /**
     * Marks deleted the APFAppVsCapability rows of appId whose capability name is in the list,
     * leaving the APFCapabilities rows in place. For names x and y and appId 5, only app 5's
     * mappings to x or y are marked. An empty list returns at once.
     */
    public static void deleteAppCapabilities(List<Object> appCapabilities, Long appId, DataObject appDo) throws Exception {
        if (!appCapabilities.isEmpty()) {
            Criteria capabilityCriteria = new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), appCapabilities.toArray(), 8);
            capabilityCriteria = capabilityCriteria.and(Column.getColumn("APFAppVsCapability", "APP_ID"), appId, 0);
            SelectQuery appCapabilityQuery = DBUtil.getJoinQuery("APFCapabilities", "APFAppVsCapability", "CAPABILITY_ID", "CAPABILITY_ID", 2, capabilityCriteria);
            appCapabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_ID"));
            appCapabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"));
            appCapabilityQuery.addSelectColumn(Column.getColumn("APFAppVsCapability", "CAPABILITY_MAPPING_ID"));
            appCapabilityQuery.addSelectColumn(Column.getColumn("APFAppVsCapability", "CAPABILITY_ID"));
            appCapabilityQuery.addSelectColumn(Column.getColumn("APFAppVsCapability", "APP_ID"));
            DataObject capabilityDo = CommonUtil.getPersistence().get(appCapabilityQuery);
            if (capabilityDo.containsTable("APFAppVsCapability")) {
                capabilityDo.deleteRows("APFAppVsCapability", (Criteria) null);
            }
            appDo.merge(capabilityDo);
        }
    }

    /**
     * Loads one action's retry mappings with their rule and condition rows, and marks only the
     * rule and condition rows deleted. The result is merged into appDo even when no mapping
     * exists.
     */
    public static void deleteRetries(Long appEntityActionId, DataObject appDo) throws Exception {
        SelectQuery retrySq = DBUtil.getJoinQuery("APFEntityActionRetryMapping", "APFRetryRules", "RULE_ID", "RULE_ID", 2, new Criteria(Column.getColumn("APFEntityActionRetryMapping", "APP_ENTITY_ACTION_ID"), appEntityActionId, 0));
        retrySq.addJoin(
                new Join("APFEntityActionRetryMapping", "APFErrorRetryConditions", new String[]{"ERROR_CONDITION_ID"}, new String[]{"ERROR_CONDITION_ID"}, 1));
        retrySq.addJoin(
                new Join("APFEntityActionRetryMapping", "APFExceptionRetryConditions", new String[]{"EXCEPTION_CONDITION_ID"}, new String[]{"EXCEPTION_CONDITION_ID"}, 1));
        retrySq.addSelectColumn(Column.getColumn("APFEntityActionRetryMapping", "MAPPING_ID"));
        retrySq.addSelectColumn(Column.getColumn("APFEntityActionRetryMapping", "APP_ENTITY_ACTION_ID"));
        retrySq.addSelectColumn(Column.getColumn("APFEntityActionRetryMapping", "RULE_ID"));
        retrySq.addSelectColumn(Column.getColumn("APFEntityActionRetryMapping", "ERROR_CONDITION_ID"));
        retrySq.addSelectColumn(Column.getColumn("APFEntityActionRetryMapping", "EXCEPTION_CONDITION_ID"));
        retrySq.addSelectColumn(Column.getColumn("APFRetryRules", "RULE_ID"));
        retrySq.addSelectColumn(Column.getColumn("APFErrorRetryConditions", "ERROR_CONDITION_ID"));
        retrySq.addSelectColumn(Column.getColumn("APFExceptionRetryConditions", "EXCEPTION_CONDITION_ID"));
        DataObject retryDo = CommonUtil.getPersistence().get(retrySq);
        if (retryDo.containsTable("APFEntityActionRetryMapping")) {
            retryDo.deleteRows("APFRetryRules", (Criteria) null);
            retryDo.deleteRows("APFErrorRetryConditions", (Criteria) null);
            retryDo.deleteRows("APFExceptionRetryConditions", (Criteria) null);
        }
        appDo.merge(retryDo);
    }

    /**
     * Marks every APFUIFields row returned for appId deleted and merges them into appDo without
     * writing.
     */
    public static void deleteAdditionalUiFields(Long appId, DataObject appDo) throws Exception {
        DataObject deleteDo = APFAPIConfigurationDOHandler.getAppAuthUIFieldDo(appId);
        deleteDo.deleteRows("APFUIFields", (Criteria) null);
        appDo.merge(deleteDo);
    }

}
