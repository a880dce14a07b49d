/*
 * Backs the sync screens and sync runs of an app config through static methods that query and
 * update its persistence tables. Most listing calls first load the config's user and group
 * entities and their account linking, then hand off by entity type to APFSyncReviewUtil. Saving
 * advanced configuration writes account linking, attribute mappings and sync settings in one
 * update before the schedule is rebuilt, and defaults for a new config come from a per-app JSON
 * file. APFSyncHistory status codes decide whether a sync counts as running, which gates review
 * actions and new syncs; review actions and unlinking also refresh the per-config result counts.
 */
package com.calvodex.wsmfw.apf.sync.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.criteriabuilder.adapter.CriteriaAdapter;
import com.calvodex.ads.fw.criteriabuilder.service.CriteriaService;
import com.calvodex.wsmfw.apf.applications.attributes.model.AccountLinking;
import com.calvodex.wsmfw.apf.applications.attributes.model.AttribMapping;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.sync.service.APFSyncHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Range;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.model.TableDataModel;
import com.calvodex.wsmfw.apf.integration.bean.APFAppConfig;
import com.calvodex.wsmfw.apf.integration.bean.APFApplication;
import com.calvodex.wsmfw.apf.scheduler.model.SchedulerConfig;
import com.calvodex.wsmfw.apf.sync.model.APFAppSyncResult;
import com.calvodex.wsmfw.apf.sync.model.APFSyncHistory;
import com.calvodex.wsmfw.apf.sync.model.DirectorySyncSummary;
import com.calvodex.wsmfw.apf.applications.primarysource.APFPrimarySourceUtil;
import com.calvodex.wsmfw.apf.applications.primarysource.models.APFAppPriorityModel;
import org.json.JSONArray;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.sync.model.AAAUser;
import com.calvodex.wsmfw.apf.sync.model.APFGroup;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.wsmfw.apf.applications.primarysource.APFPrimarySourceHandler;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.Set;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import java.util.Collections;
import java.util.Map;
import com.calvodex.wsmfw.apf.sync.model.SyncSettings;
import java.util.HashSet;
import com.adventnet.persistence.Persistence;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.scheduler.APFScheduleManager;
import com.calvodex.wsmfw.apf.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.util.JSONUtil;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.wsmfw.apf.sync.tasks.APFSyncTask;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributesUtil;
import com.adventnet.persistence.WritableDataObject;
import java.util.Arrays;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.calvodex.ads.fw.common.db.DBUtil;
import java.sql.Connection;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributeDTO;
import com.calvodex.wsmfw.apf.scheduler.SchedulerUtil;
import com.zoho.scheduler.Job;
import com.zoho.scheduler.JobScheduler;
import java.util.Properties;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.SerializationUtils;
import com.adventnet.iam.OrgDomain;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.hook.APFSyncBaseImpl;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.orchestration.APFOrchestrationProfileHandler;
import java.io.IOException;
import java.io.OutputStream;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.UserAPI;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.producthook.sas.APFProductImplSasHandler;
import java.util.stream.Collectors;
import com.calvodex.wsmfw.apf.directory.server.APFDirectory;
import com.calvodex.wsmfw.apf.directory.server.APFDirectoryHandler;
import java.io.StringWriter;
import java.io.StringReader;
import com.calvodex.ads.fw.common.cache.CacheMetaData;
import com.calvodex.wsmfw.apf.sync.service.APFDFSZuidVsAaaUserIdService;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.Address;
import com.adventnet.iam.Group;
import com.zoho.accounts.AccountsProto;

/**
 * Utility methods for application sync: review, search, failed, ignored and
 * attribute listings for a sync configuration, together with account linking,
 * attribute mapping and review action execution.
 */
public class APFSyncUtil
{
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    /**
     * Holds the same text as the profile name that getPrimarySrcRulesProfileId spells out as a
     * literal.
     */
    private static final String PRIMARY_SOURCE_PROFILE = "PRIMARY_SOURCE_RULES";
    /**
     * Holds the same text as the cache key that populateDFSFromAaaTable writes as a literal after
     * filling the map.
     */
    private static final String IS_SYNC_DFS_MAP_UPDATED = "IS_SYNC_DFS_MAP_UPDATED";

    /**
     * Every criteria operation in this class (saving filters, generating an id for a new sync
     * setting, reading details and deleting) goes through the instance returned by
     * CriteriaAdapter, so swapping the adapter changes all of them at once.
     */
    public static CriteriaService getCriteriaService()
    {
        return CriteriaAdapter.getCriteriaServiceInstance();
    }

    /**
     * Values that count as active for both status converters. List.contains compares with equals,
     * so the type matters: Integer 1, String "1", Boolean true and the exact upper-case "ACTIVE"
     * match, while a Long 1, a Short 1 or "active" do not and map to the inactive value.
     */
    private static final List<Object> ALLOWED_STATUS_FOR_ACTIVE = new ArrayList<>();
    static {
        ALLOWED_STATUS_FOR_ACTIVE.add(true);
        ALLOWED_STATUS_FOR_ACTIVE.add(1);
        ALLOWED_STATUS_FOR_ACTIVE.add("1");
        ALLOWED_STATUS_FOR_ACTIVE.add("ACTIVE");
    }

    /**
     * Builds one count object per entity under the key "user" or "group", taking the counts from
     * APFSyncReviewUtil for that entity's app entity id. Entities of any other type add nothing,
     * an empty list gives an empty object, and failures propagate since nothing is caught here.
     */
    public static JSONObject getReviewCounts(Long appConfigId, ArrayList<APFAppEntity> appEntities) throws Exception
    {
        JSONObject reviewCounts = new JSONObject();
        for (APFAppEntity appEntity : appEntities) {
            switch (appEntity.getEntityType()) {
                case USER:
                    reviewCounts.put("user", APFSyncReviewUtil.getReviewCountsForUsers(appConfigId, appEntity.getAppEntityId()));
                    break;
                case GROUP:
                    reviewCounts.put("group", APFSyncReviewUtil.getReviewCountsForGroups(appConfigId, appEntity.getAppEntityId()));
                    break;
            }
        }
        return reviewCounts;
    }

    /**
     * Searches the records awaiting review for the entity named by appEntityId. Only user entities
     * are searched; groups and other types just log and return an empty object. The linking of all
     * the config's entities is loaded first because the user search receives its "user" part, and
     * any failure while loading or searching is logged and also yields an empty object.
     */
    public static JSONObject searchApplication(Long appConfigId, Long appEntityId, int startIndex, int noOfObjects,String searchValue)
    {
        JSONObject searchResult = new JSONObject();
        ArrayList allUsersList = new ArrayList();
        JSONObject accountLinking = new JSONObject();
        JSONObject mappedAttributeList = new JSONObject();
        JSONObject reviewCountsHash = new JSONObject();
        JSONObject pendingUsersList =new JSONObject();

        try
        {
            APFAppEntity entity = new APFAppEntity(appEntityId);

            ArrayList<APFAppEntity> appEntities = (ArrayList<APFAppEntity>)getAppEntities(appConfigId);
            accountLinking = getAccountLinking(appConfigId, appEntities);

            switch (entity.getEntityType()) {
                case USER:
                    // getAccountLinking keys its result by entity type name, so this lookup throws
                    // when the config has no user entity; the catch below then returns the empty
                    // result.
                    JSONObject userAccountLinking = accountLinking.getJSONObject("user");
                    searchResult = APFSyncReviewUtil.getAllPendingReviewUsers(appConfigId, userAccountLinking, entity, startIndex, noOfObjects, searchValue);
                    break;

                case GROUP:
                    LOGGER.log(Level.INFO, "Search for groups not implemented yet");
                    break;

                default:
                    LOGGER.log(Level.INFO, "Search for {0} not implemented yet.",entity.getEntityType().getEntityTypeName());
                    break;
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while getting search results: ", e.getMessage());
        }
        return searchResult;
    }

    /**
     * Pages the records awaiting review for one entity, filtered by operation code. Entity and
     * linking are loaded before the try block, so failures there reach the caller, while failures
     * during the listing itself are only logged and give an empty object. The user path honours
     * searchValue and sortOptions; the group path ignores both.
     */
    public static JSONObject getPendingReviewList(Long appConfigId, Long appEntityId, int operation, int startIndex, int noOfObjects,String searchValue,JSONObject sortOptions) throws Exception
    {
        JSONObject pendingReviewList = new JSONObject();
        APFAppEntity entity = new APFAppEntity(appEntityId);
        ApplicationConstants.APFEntityType entityType = entity.getEntityType();
        ArrayList<APFAppEntity> appEntities = (ArrayList<APFAppEntity>)getAppEntities(appConfigId);
        JSONObject accountLinking = getAccountLinking(appConfigId, appEntities);

        try
        {
            switch (entityType) {
                case USER:
                    pendingReviewList = APFSyncReviewUtil.getPendingReviewUsers(appConfigId, accountLinking.getJSONObject("user"), operation, entity, startIndex, noOfObjects,searchValue,sortOptions);
                    break;

                case GROUP:
                    pendingReviewList = APFSyncReviewUtil.getPendingReviewGroups(appConfigId, accountLinking.getJSONObject("group"), operation, entity, startIndex, noOfObjects);
                    break;

                default:
                    LOGGER.log(Level.INFO, "Search for {0} not implemented yet.",entityType.getEntityTypeName());
                    break;
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error retrieving review pending list: ", e.getMessage());
        }
        return pendingReviewList;

    }

    /**
     * Pages the records whose sync failed. The user path passes paging, search and sort; the group
     * path reads the whole list from the entity's sync base table with only its linking, so
     * startIndex, noOfObjects, searchValue and sortOptions have no effect for groups. Other entity
     * types, and any failure, return an empty object.
     */
    public static JSONObject getSyncFailedList(Long appConfigId, Long appEntityId, int startIndex, int noOfObjects,String searchValue,JSONObject sortOptions) throws Exception
    {
        JSONObject failedList = new JSONObject();
        APFAppEntity entity = new APFAppEntity(appEntityId);
        ApplicationConstants.APFEntityType appEntityName = entity.getEntityType();
        try
        {
            ArrayList<APFAppEntity> appEntities = (ArrayList<APFAppEntity>)getAppEntities(appConfigId);
            JSONObject accountLinking = getAccountLinking(appConfigId, appEntities);

            switch (appEntityName) {
                case USER:
                    JSONObject userAccountLinking = accountLinking.getJSONObject("user");
                    failedList = APFSyncReviewUtil.getSyncFailedUsers(appConfigId, entity,userAccountLinking, startIndex, noOfObjects,searchValue,sortOptions);
                    break;

                case GROUP:
                    JSONObject groupAccountLinking = accountLinking.getJSONObject("group");
                    // Groups are read through the entity's sync base table name rather than the
                    // entity object, which the user path uses instead.
                    failedList = APFSyncReviewUtil.getSyncFailedGroups(appConfigId, entity.getSyncBaseTableName(), groupAccountLinking);
                    break;
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error retrieving sync failed list: ", e.getMessage());
        }
        return failedList;
    }

    /**
     * Maps ATTRIBUTE_ID to ATTRIBUTE_NAME for the UD attributes that the entity's attribute
     * mappings point to, by collecting their UD attribute ids and then querying APFAttributes for
     * them.
     */
    private static HashMap<Long,String> getMappedAttributeList(Long appConfigId, APFAppEntity entity) throws DataAccessException
    {
        Criteria criteria;
        DataObject dataObject;
        HashMap<Long, String> mappedAttributeList = new HashMap();
        ArrayList<APFAppEntity> entitiesList = new ArrayList();
        entitiesList.add(entity);
        HashMap<Long, ArrayList<AttribMapping>> attribMappingList = getAttribMapping(appConfigId, entitiesList);
        // getAttribMapping keys its map by getEntityId(), so the same key is read back here; when
        // the config has no mapping rows the map is empty, this get returns null and the iteration
        // below throws.
        ArrayList<AttribMapping> attribMapping = attribMappingList.get(entity.getEntityId());

        ArrayList<Long> udAttributeList = new ArrayList();
        Iterator<AttribMapping> iterator = attribMapping.iterator();
        while(iterator.hasNext())
        {
            udAttributeList.add(iterator.next().getUdAttributeId());
        }

        Iterator attributeListIterator = udAttributeList.iterator();

        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAttributes"));
        // The first two ids are taken without hasNext checks, so the entity needs at least two
        // mapped attributes or NoSuchElementException is thrown.
        criteria = new Criteria(Column.getColumn("APFAttributes","ATTRIBUTE_ID"),attributeListIterator.next(),QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("APFAttributes","ATTRIBUTE_ID"), attributeListIterator.next(), QueryConstants.EQUAL));

        while(attributeListIterator.hasNext())
        {
            criteria = criteria.or(new Criteria(Column.getColumn("APFAttributes","ATTRIBUTE_ID"), attributeListIterator.next(), QueryConstants.EQUAL));
            sq.setCriteria(criteria);
        }
        sq.addSelectColumn(Column.getColumn(null,"*"));
        dataObject = CommonUtil.getPersistence().get(sq);
        Iterator<Row> rowsIterator = dataObject.getRows("APFAttributes");

        while(rowsIterator.hasNext())
        {
            Row r = rowsIterator.next();
            mappedAttributeList.put((Long) r.get("ATTRIBUTE_ID"), (String) r.get("ATTRIBUTE_NAME"));
        }

        return mappedAttributeList;
    }

    /**
     * Returns the sync settings of the entity type named entityName, for example "user", in one
     * app config, reaching the entity name through APFAppVsEntity and APFEntity. Ten columns are
     * copied into the JSON under their column names; AUTOMATIC_CREATION_ENABLED is not among them.
     */
    public static JSONObject getSyncSettingsJsonObj(Long appConfigId,String entityName) throws Exception
    {
        Criteria criteria;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFSyncSettings"));
        selectQuery.addJoin(new Join("APFSyncSettings","APFAppVsEntity",new String[]{"APP_ENTITY_ID"},new String[]{"APP_ENTITY_ID"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join("APFAppVsEntity","APFEntity",new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"},Join.INNER_JOIN));
        selectQuery.addSelectColumn(new Column("APFSyncSettings","*"));
        criteria = new Criteria(new Column("APFSyncSettings","APP_CONFIG_ID"),appConfigId,QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("APFEntity","ENTITY_NAME"),entityName,QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        // With one settings row per app entity, the join on the entity name leaves that entity's
        // row as the first APFSyncSettings row.
        Row syncSettingsRow = dataObject.getRow("APFSyncSettings");

        JSONObject syncSettings = new JSONObject();
        syncSettings.put("SYNC_SETTINGS_ID",syncSettingsRow.get("SYNC_SETTINGS_ID"));
        syncSettings.put("IS_PROVISIONING_ENABLED",syncSettingsRow.get("IS_PROVISIONING_ENABLED"));
        syncSettings.put("UPDATE_APPROVAL_REQUIRED",syncSettingsRow.get("UPDATE_APPROVAL_REQUIRED"));
        syncSettings.put("AUTOMATIC_OFF_BOARDING_ENABLED",syncSettingsRow.get("AUTOMATIC_OFF_BOARDING_ENABLED"));
        syncSettings.put("AUTOMATIC_OFF_BOARDING_OPERATION",syncSettingsRow.get("AUTOMATIC_OFF_BOARDING_OPERATION"));
        syncSettings.put("IS_FILTER_ENABLED",syncSettingsRow.get("IS_FILTER_ENABLED"));
        syncSettings.put("PROVISIONING_DIRECTION",syncSettingsRow.get("PROVISIONING_DIRECTION"));
        syncSettings.put("CREATION_TEMPLATE_ID",syncSettingsRow.get("CREATION_TEMPLATE_ID"));
        syncSettings.put("MODIFICATION_TEMPLATE_ID",syncSettingsRow.get("MODIFICATION_TEMPLATE_ID"));
        syncSettings.put("CRITERIA_ID",syncSettingsRow.get("CRITERIA_ID"));

        return syncSettings;
    }

    /**
     * Pages the records the sync ignored, with the same entity routing as getSyncFailedList: users
     * get paging, search and sort, groups are read whole from their sync base table. All failures,
     * including loading the entities, are logged and yield an empty object, so this method
     * declares no checked exception.
     */
    public static JSONObject getIgnoredList(Long appConfigId,Long appEntityId, int startIndex, int noOfObjects,String searchValue,JSONObject sortOptions) {
        JSONObject ignoredList = new JSONObject();
        try {
            APFAppEntity entity = new APFAppEntity(appEntityId);
            ArrayList<APFAppEntity> appEntities = (ArrayList<APFAppEntity>) getAppEntities(appConfigId);
            JSONObject accountLinking = getAccountLinking(appConfigId, appEntities);
            switch (entity.getEntityType()) {
                case USER:
                    JSONObject userAccountLinking = accountLinking.getJSONObject("user");
                    ignoredList = APFSyncReviewUtil.getIgnoredListUsers(appConfigId, entity, userAccountLinking, startIndex, noOfObjects,searchValue,sortOptions);
                    break;

                case GROUP:
                    JSONObject groupAccountLinking = accountLinking.getJSONObject("group");
                    ignoredList = APFSyncReviewUtil.getIgnoredListGroups(appConfigId, entity.getSyncBaseTableName(), groupAccountLinking);
                    break;
            }
        }

        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error retrieving ignored list:", e.getMessage());
        }
        return ignoredList;
    }

    /**
     * Lists the attributes of one record under review, picked by actionToPerform and uniqueId,
     * with paging and search. The user path needs the entity itself; the group path works from the
     * config id alone. Other types and any failure give an empty object.
     */
    public static JSONObject getAttributesList(Long appConfigId, Long appEntityId, Long actionToPerform, Long uniqueId, int startIndex, int noOfObjects, String searchValue) throws Exception
    {
        JSONObject attributesList = new JSONObject();
        APFAppEntity entity = new APFAppEntity(appEntityId);
        try
        {
            switch (entity.getEntityType()) {
                case USER:
                    attributesList = APFSyncReviewUtil.getAttributesListUser(appConfigId,actionToPerform, entity, uniqueId, startIndex, noOfObjects, searchValue);
                    break;

                case GROUP:
                    attributesList = APFSyncReviewUtil.getAttributesListGroup(appConfigId,actionToPerform, uniqueId, startIndex, noOfObjects, searchValue);
                    break;
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error retrieving attributes list: ", e.getMessage());
        }
        return attributesList;
    }

    /**
     * Describes each entity's account linking as a JSON object keyed by entity type name, holding
     * ids, names, display names and column names of the UD attribute and the linked app attribute.
     * One query loads every linking row of the config with both attribute rows, and AccountLinking
     * picks each entity's row out of that shared result. Failures are logged and whatever was
     * built so far is returned.
     */
    public static JSONObject getAccountLinking(Long appConfigId, List<APFAppEntity> appEntities) throws DataAccessException {
        DataObject dataObject;
        JSONObject accountLinking = new JSONObject();
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAccountLinkingConfig"));
            sq.setCriteria(new Criteria(Column.getColumn("APFAccountLinkingConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
            // APFAttributes is joined twice under the aliases linkedAttributes and
            // universalAttributes, once for LINK_ATTRIBUTE_ID and once for UD_ATTRIBUTE_ID, so
            // both attribute rows of a linking row come back in one result; the left joins keep a
            // linking row even when an attribute row is absent.
            sq.addJoin(new Join("APFAccountLinkingConfig", "APFAttributes", new String[]{"LINK_ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, "APFAccountLinkingConfig", "linkedAttributes", Join.LEFT_JOIN));
            sq.addJoin(new Join("APFAccountLinkingConfig", "APFAttributes", new String[]{"UD_ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, "APFAccountLinkingConfig", "universalAttributes", Join.LEFT_JOIN));
            sq.addSelectColumn(Column.getColumn("APFAccountLinkingConfig", "*"));
            sq.addSelectColumn(Column.getColumn("universalAttributes", "*"));
            sq.addSelectColumn(Column.getColumn("linkedAttributes", "*"));
            dataObject = CommonUtil.getPersistence().get(sq);

            for (APFAppEntity apfEntity : appEntities)
            {
                // Each AccountLinking is built from the same DataObject, so one query serves every
                // entity in appEntities.
                AccountLinking accountLink = new AccountLinking(appConfigId, apfEntity.getAppEntityId(), dataObject);
                JSONObject entity = new JSONObject();
                // A null linking id means the entity has no linking row; the branch below still
                // fills every key, so the object always carries the same eight keys.
                if (accountLink.getLinkingId() != null)
                {
                    entity.put("udAttributeId", accountLink.getUdAttributeId());
                    entity.put("udAttributeName", accountLink.getUdAttribute().getAttributeName());
                    entity.put("udAttributeDisplayName", accountLink.getUdAttribute().getDisplayName());
                    entity.put("udAttributeColumnName", accountLink.getUdAttribute().getAttributeColumnName());
                    entity.put("linkedAttributeId", accountLink.getAppAttributeId());
                    entity.put("linkedAttributeName", accountLink.getAppAttribute().getAttributeName());
                    entity.put("linkedAttributeDisplayName", accountLink.getAppAttribute().getDisplayName());
                    entity.put("linkedAttributeColumnName", accountLink.getAppAttribute().getAttributeColumnName());
                }
                else
                {
                    // Placeholders are -1 for ids and "-" for names and column names, giving an
                    // unlinked entity the same shape as a linked one.
                    entity.put("udAttributeId", -1);
                    entity.put("udAttributeName", "-");
                    entity.put("udAttributeDisplayName", "-");
                    entity.put("udAttributeColumnName", "-");
                    entity.put("linkedAttributeId", -1);
                    entity.put("linkedAttributeName", "-");
                    entity.put("linkedAttributeDisplayName", "-");
                    entity.put("linkedAttributeColumnName", "-");
                }
                // Callers read these entries back as "user" and "group", so the entity type names
                // must keep those values.
                accountLinking.put(apfEntity.getEntityType().getEntityTypeName(), entity);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error in getting account linking config: ", e.getMessage());
        }
        return accountLinking;
    }

    /**
     * Routes a review action by entity name. Only users are handled; a group request returns an
     * empty object without doing anything, and other types log at SEVERE and also return an empty
     * object.
     */
    public static JSONObject executeReviewAction(String entityName, JSONObject executeActionData) throws Exception
    {
        JSONObject executeActionResponse = new JSONObject();
        ApplicationConstants.APFEntityType apfEntityType = ApplicationConstants.APFEntityType.getEntityType(entityName);
        switch (apfEntityType) {
            case USER:
                executeActionResponse = executeReviewActionUser(executeActionData);
                break;

            case GROUP:
                break;

            default:
                LOGGER.log(Level.SEVERE, "Execute review action not implemented for {0}", apfEntityType.getEntityTypeName());
                break;
        }
        return executeActionResponse;
    }

    /**
     * Runs a single or bulk review action for users, chosen by the isBulkAction flag in
     * executeActionData, unless a sync of the same config is running.
     */
    private static JSONObject executeReviewActionUser(JSONObject executeActionData) throws Exception
    {
        JSONObject reviewActionSummary = new JSONObject();
        Long appConfigId = executeActionData.getLong("appConfigId");

        // When isSyncRunning finds a history row of this config in a running status, nothing is
        // executed and the warning below is returned instead.
        if(!isSyncRunning(appConfigId))
        {
            boolean isBulkAction = executeActionData.getBoolean("isBulkAction");

            try
            {
                if (isBulkAction)
                {
                    reviewActionSummary = APFSyncReviewUtil.executeBulkReviewActionUser(executeActionData);
                }
                else
                {
                    reviewActionSummary = APFSyncReviewUtil.executeReviewAction(executeActionData);
                }
            }
            finally
            {
                // The finally block recounts both user and group results whether or not the action
                // completed; an exception from the action still propagates after the recount.
                List<ApplicationConstants.APFEntityType> entities = new ArrayList<>();
                entities.add(ApplicationConstants.APFEntityType.USER);
                entities.add(ApplicationConstants.APFEntityType.GROUP);
                APFSyncHandler.updateAppConfigResultsEntityCount(appConfigId,entities);
            }
        }
        else
        {
            // The message holds an i18n key, not translated text.
            reviewActionSummary.put("status","warning");
            reviewActionSummary.put("message","appfw.universal_directory.review_settings.execute_action.cannot_execute_when_sync_running");
        }
        return reviewActionSummary;
    }

    /**
     * Groups the config's attribute mapping rows by entity. One query loads all mapping rows of
     * the config sorted on UD_ATTRIBUTE_ID, then each entity's rows are picked out by
     * APP_ENTITY_ID in memory. The map is keyed by getEntityId(), not by the app entity id, and an
     * entity with no rows gets an empty list. When the config has no mapping rows at all no keys
     * are added, and failures are logged with a possibly partial map returned.
     */
    public static HashMap<Long,ArrayList<AttribMapping>> getAttribMapping(Long appConfigId,ArrayList<APFAppEntity> appEntities) {
        HashMap<Long, ArrayList<AttribMapping>> attrMappings = new HashMap<Long, ArrayList<AttribMapping>>();
        Criteria criteria;
        DataObject dataObject;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAttrMappingConfig"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            criteria = new Criteria(Column.getColumn("APFAttrMappingConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            sq.addSortColumn(new SortColumn(Column.getColumn("APFAttrMappingConfig", "UD_ATTRIBUTE_ID"), true));
            dataObject = CommonUtil.getPersistence().get(sq);
            // An empty result skips the loop entirely, so callers see missing keys rather than
            // empty lists in that case.
            if (!dataObject.isEmpty()) {
                for (APFAppEntity entity : appEntities) {
                    Criteria crit = new Criteria(Column.getColumn("APFAttrMappingConfig", "APP_ENTITY_ID"), entity.getAppEntityId(), QueryConstants.EQUAL);
                    Iterator attrMappingItr = dataObject.getRows("APFAttrMappingConfig", crit);
                    ArrayList<AttribMapping> attrMapping = new ArrayList<AttribMapping>();
                    while (attrMappingItr.hasNext()) {
                        Row attrMappingRow = (Row) attrMappingItr.next();
                        attrMapping.add(new AttribMapping(attrMappingRow, null));
                    }
                    attrMappings.put(entity.getEntityId(), attrMapping);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while getting Attribute Mapping ", e.getMessage());
        }
        return attrMappings;
    }



    /**
     * Pages the import-sync overview of app configs. The query joins the application, its enabled
     * capabilities, the newest sync history, the schedule and the app properties, and is filtered
     * on IS_VISIBLE true and CAPABILITY_NAME "IMPORTSYNC". searchValue must not be null; a blank
     * value adds no name filter.
     */
    public static TableDataModel getDirSyncSummary(int startIndex, int noOfObjects, String searchValue) throws Exception {



        TableDataModel dirSyncSummaries = new TableDataModel();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAppConfig"));
        sq.addSelectColumn(new Column(null, "*"));
        sq.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
        // IS_ENABLED is part of the join condition itself, so disabled capabilities are excluded
        // before the capability name filter is applied.
        sq.addJoin(new Join("APFAppConfig", "APFAppConfigVsCapability", new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), Column.getColumn("APFAppConfigVsCapability", "APP_CONFIG_ID"), 0).and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), true, 0)), 2));
        sq.addJoin(new Join("APFAppConfigVsCapability", "APFCapabilities", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, 2));
        // Latest sync history entry per app config
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("APFSyncHistory"));
        subQuery.addSelectColumn(Column.getColumn("APFSyncHistory", "SYNC_HISTORY_ID").maximum());
        List<Column> columnList = new ArrayList<>();
        columnList.add(Column.getColumn("APFSyncHistory", "APP_CONFIG_ID"));
        GroupByClause groupByClause = new GroupByClause(columnList);
        subQuery.setGroupByClause(groupByClause);
        // The derived column carries the grouped subquery into the join condition, which also
        // requires matching APP_CONFIG_ID values between the config and the history row.
        Column syncHistoryColumn = new DerivedColumn("syncHistoryColumn", subQuery);
        Criteria syncHistoryCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), Column.getColumn("APFSyncHistory", "APP_CONFIG_ID"), 0).and(new Criteria(Column.getColumn("APFSyncHistory", "SYNC_HISTORY_ID"), syncHistoryColumn, 8));
        sq.addJoin(new Join(Table.getTable("APFAppConfig"), Table.getTable("APFSyncHistory"), syncHistoryCriteria, 1));
        sq.addJoin(new Join("APFAppConfig", "APFScheduleSettings", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 1));
        sq.addJoin(new Join("APFScheduleSettings", "APFScheduleConfig", new String[]{"SCHEDULE_CONFIG_ID"}, new String[]{"SCHEDULE_CONFIG_ID"}, 1));
        sq.addJoin(new Join("APFAppConfig", "APFAppProps", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));




        sq.setCriteria(new Criteria(new Column("APFAppProps", "IS_VISIBLE"), true, 0).and(new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), "IMPORTSYNC", 0)));


        List<SortColumn> sortColumns = new ArrayList<>();
        sortColumns.add(new SortColumn("APFAppConfig", "APP_CONFIG_NAME", true));
        // Config name is the main sort key; START_TIME only orders rows that share a config name.
        sortColumns.add(new SortColumn("APFSyncHistory", "START_TIME", false));
        sq.addSortColumns(sortColumns);
        if (searchValue.trim().length() > 0) {
            Criteria searchCriteria = new Criteria(new Column("APFAppConfig", "APP_CONFIG_NAME"), StringUtil.formatCriteriaValue(searchValue, 12), 12, false);
            // The search condition is appended to the visibility and capability filter, so it only
            // narrows that set.
            sq.setCriteria(sq.getCriteria().and(searchCriteria));
        }

        // Counting happens before setRange, so the total spans all matching configs rather than
        // the requested page.
        dirSyncSummaries.setTotalRecordCount(DBUtilHandler.getTotalCount(sq));

        sq.setRange(new Range(startIndex, noOfObjects));
        DataObject dataObject = CommonUtil.getPersistence().get(sq);
        dirSyncSummaries.setResultList(getDirSyncSummaryList(dataObject));
        return dirSyncSummaries;

    }

    /**
     * Turns each APFAppConfig row of the joined result into a DirectorySyncSummary; the config,
     * application, history and schedule models are built from the same DataObject, while
     * APFAppSyncResult is built from the config id alone.
     */
    private static ArrayList<DirectorySyncSummary> getDirSyncSummaryList(DataObject dataObject) throws Exception {



        ArrayList<DirectorySyncSummary> dirSyncSummaryList = new ArrayList<>();
        Iterator itr = dataObject.getRows("APFAppConfig");
        while (itr.hasNext()) {
            Row appConfigRow = (Row) itr.next();
            long appConfigId = (Long) appConfigRow.get("APP_CONFIG_ID");
            APFAppConfig apfAppConfig = new APFAppConfig(appConfigId, dataObject);
            APFApplication apfApplication = apfAppConfig.getApplication();
            APFAppSyncResult apfAppSyncResult = new APFAppSyncResult(appConfigId);
            // The history row is picked out of the joined result by APP_CONFIG_ID; a config with
            // no history row yields a null APFSyncHistory, which the summary receives as is.
            Row syncHistoryRow = dataObject.getRow("APFSyncHistory", new Criteria(Column.getColumn("APFSyncHistory", "APP_CONFIG_ID"), apfAppConfig.getAppConfigId(), 0));
            APFSyncHistory apfSyncHistory = syncHistoryRow != null ? new APFSyncHistory(syncHistoryRow) : null;




            SchedulerConfig schedulerConfig = null;
            // A SchedulerConfig is built only when the result holds schedule config rows at all;
            // otherwise null is passed on to the summary.
            if(dataObject.containsTable("APFScheduleConfig")) {
                schedulerConfig = new SchedulerConfig(appConfigId, dataObject);
            }




            DirectorySyncSummary directorySyncSummary = new DirectorySyncSummary(apfAppConfig, apfApplication,
                    apfAppSyncResult, apfSyncHistory, schedulerConfig);
            dirSyncSummaryList.add(directorySyncSummary);
        }
        return dirSyncSummaryList;
    }

    /**
     * Pages AaaUser rows that are not deleted and are either linked (isLinked true) or not linked
     * to this app config, with optional per-column search, then adds the primary source list under
     * "primarySource". The total is counted before the page range is set.
     */
    public static TableDataModel getLinkedUsersSummary(long appConfigId, boolean isLinked, int startIndex, int noOfObjects, JSONObject searchData) throws Exception {



        TableDataModel linkedUsersSummaries = new TableDataModel();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        sq.addSelectColumn(new Column(null, "*"));

        Criteria criteria = new Criteria(new Column("AaaUser", "IS_DELETED"), false, 0);

        if(isLinked){


            // The subquery returns the AAA_USER_ID values linked to this config through
            // APFDiscUserVsAAAUser, and the outer USER_ID is tested against that derived column.
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("APFDiscUserVsAAAUser"));
            subQuery.addSelectColumn(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"));
            subQuery.setCriteria(new Criteria(new Column("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), appConfigId, 0));
            Column mappedAAAUserIdColumn = new DerivedColumn(null, subQuery);
            criteria = criteria.and(new Column("AaaUser", "USER_ID"), mappedAAAUserIdColumn, 8);
        }
        else{


            // The unlinked branch uses a correlated subquery: it selects this config's link rows
            // whose AAA_USER_ID equals the outer row's USER_ID, and the condition that follows
            // tests that derived column with a null value.
            SelectQuery existingUsersLinkedWithGivenAppConfig = new SelectQueryImpl(Table.getTable("APFDiscUserVsAAAUser"));
            existingUsersLinkedWithGivenAppConfig.addSelectColumn(Column.getColumn(null, "*"));
            Criteria existingUsersLinkedWithGivenAppConfigCrit = new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), appConfigId, 0);
            existingUsersLinkedWithGivenAppConfig.setCriteria(existingUsersLinkedWithGivenAppConfigCrit.and(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"), Column.getColumn("AaaUser", "USER_ID"), 0));


            DerivedColumn linkedUsersWithGivenAppConfigId = new DerivedColumn("EXISTING_LINKED_USERS", existingUsersLinkedWithGivenAppConfig);
            criteria = criteria.and(linkedUsersWithGivenAppConfigId, null, 25, false);

        }

        // Each SEARCH_DATA item names an AaaUser column in ID and a value in VALUE; every
        // non-blank value adds its own condition, so several items narrow the result together.
        // VALUE "-1" for PRIMARY_APP_CONFIG_ID adds no condition.
        if(!searchData.isEmpty()){
            JSONArray searchValues = (JSONArray) searchData.get("SEARCH_DATA");
            for(int i=0;i<searchValues.length();i++){
                String searchColumn = String.valueOf(searchValues.getJSONObject(i).getString("ID"));
                String searchValue = String.valueOf(searchValues.getJSONObject(i).getString("VALUE")).trim();
                if(!searchValue.isEmpty() &&
                        !(searchValue.equals("-1") && searchColumn.equals("PRIMARY_APP_CONFIG_ID"))){
                    criteria = criteria.and(new Criteria(new Column("AaaUser", searchColumn), searchValue, 12, false));
                }
            }
        }

        sq.setCriteria(criteria);
        // Counted before setRange, so the total covers every matching user rather than one page.
        linkedUsersSummaries.setTotalRecordCount(DBUtilHandler.getTotalCount(sq));

        sq.setRange(new Range(startIndex, noOfObjects));

        DataObject dataObject = CommonUtil.getPersistence().get(sq);
        linkedUsersSummaries.setResultList(getLinkedUsersList(dataObject));

        // Primary sources are sorted by app config name here, unlike getLinkedGroupsSummary, which
        // uses the overload without a sort column.
        HashMap<String, List<APFAppPriorityModel>> primarySourceList = new HashMap<>();
        SortColumn sortColumn = new SortColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"),true);
        primarySourceList.put("primarySource", APFPrimarySourceUtil.getPrimarySourcesList(sortColumn));

        linkedUsersSummaries.setAdditionalParams(primarySourceList);
        return linkedUsersSummaries;
    }

    /**
     * Flattens each AaaUser row into a JSON object of its profile fields, replacing the primary
     * app config id with that config's JSON.
     */
    private static List getLinkedUsersList(DataObject dataObject) throws Exception {

        ArrayList<JSONObject> linkedUsersList = new ArrayList<JSONObject>();
        Iterator itr = dataObject.getRows("AaaUser");
        while(itr.hasNext()){

            AAAUser aaaUser = new AAAUser((Row) itr.next());

            JSONObject linkedUser = new JSONObject();
            linkedUser.put("USER_ID",aaaUser.getUserId());
            linkedUser.put("USER_NAME", aaaUser.getUserName());
            linkedUser.put("FIRST_NAME", aaaUser.getFirstName());
            linkedUser.put("LAST_NAME", aaaUser.getLastName());
            linkedUser.put("MOBILE", aaaUser.getMobile());
            linkedUser.put("COUNTRY", aaaUser.getCountry());
            linkedUser.put("PRIMARY_EMAIL", aaaUser.getPrimaryEmail());
            linkedUser.put("LOGIN_NAME", aaaUser.getLoginName());
            linkedUser.put("DEPARTMENT", aaaUser.getDepartment());
            linkedUser.put("ADDRESS", aaaUser.getAddress());
            linkedUser.put("DISPLAY_NAME", aaaUser.getDisplayName());
            linkedUser.put("EMPLOYEE_ID", aaaUser.getEmployeeId());
            linkedUser.put("TITLE", aaaUser.getTitle());



            // One config lookup runs per listed user, and only the first element of its result is
            // stored under PRIMARY_APP_CONFIG_ID.
            JSONObject apfAppConfig = (JSONObject) APFApplicationUtil.getAppConfig(new Criteria(Column.getColumn("APFAppConfig","APP_CONFIG_ID"),aaaUser.getPrimaryAppConfigId(),0)).get(0);

            linkedUser.put("PRIMARY_APP_CONFIG_ID", apfAppConfig);

            linkedUsersList.add(linkedUser);

        }

        return linkedUsersList;

    }

    /**
     * Pages the APFGroups rows of this config that are not deleted, with optional per-column
     * search, and attaches the unsorted primary source list under "primarySource". The total is
     * counted before the range is set.
     */
    public static TableDataModel getLinkedGroupsSummary(long appConfigId, int startIndex, int noOfObjects, JSONObject searchData) throws Exception {



        TableDataModel linkedGroupsSummaries = new TableDataModel();

        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFGroups"));
        sq.addSelectColumn(new Column(null, "*"));

        Criteria criteria = new Criteria(new Column("APFGroups","APP_CONFIG_ID"), appConfigId, 0)
                .and(new Column("APFGroups", "IS_DELETED"), false, 0);

        if(!searchData.isEmpty()){
            JSONArray searchValues = (JSONArray) searchData.get("SEARCH_DATA");
            for(int i=0;i<searchValues.length();i++) {

                // Blank values are skipped; every other item adds a condition on the APFGroups
                // column named by its ID, so several items narrow the result together.
                if (!String.valueOf(searchValues.getJSONObject(i).getString("VALUE")).trim().isEmpty()) {
                    criteria = criteria.and(new Criteria(new Column("APFGroups", String.valueOf(searchValues.getJSONObject(i).getString("ID"))), String.valueOf(searchValues.getJSONObject(i).getString("VALUE")), 12, false));

                }
            }
        }

        sq.setCriteria(criteria);

        linkedGroupsSummaries.setTotalRecordCount(DBUtilHandler.getTotalCount(sq));
        sq.setRange(new Range(startIndex, noOfObjects));
        DataObject dataObject = CommonUtil.getPersistence().get(sq);
        linkedGroupsSummaries.setResultList(getLinkedGroupsList(dataObject));

        HashMap<String, Object> primarySources = new HashMap<>();
        primarySources.put("primarySource", APFPrimarySourceUtil.getPrimarySourcesList());

        linkedGroupsSummaries.setAdditionalParams(primarySources);
        return linkedGroupsSummaries;

    }

    /**
     * Copies the id, GUID, ZGID, name and description of each group row into a JSON object,
     * keeping the row order of the query.
     */
    private static List getLinkedGroupsList(DataObject dataObject) throws Exception {


        ArrayList<JSONObject> linkedGroupsList = new ArrayList<JSONObject>();
        Iterator itr = dataObject.getRows("APFGroups");
        while(itr.hasNext()){
            APFGroup apfGroup = new APFGroup((Row) itr.next());

            JSONObject linkedGroup = new JSONObject();





            linkedGroup.put("GROUP_ID", apfGroup.getGroupId());
            linkedGroup.put("GROUP_GUID", apfGroup.getGroupGuid());
            linkedGroup.put("ZGID", apfGroup.getZgid());
            linkedGroup.put("GROUP_NAME", apfGroup.getGroupName());
            linkedGroup.put("DESCRIPTION", apfGroup.getDescription());

            linkedGroupsList.add(linkedGroup);

        }

        return linkedGroupsList;

    }

    /**
     * Unlinks users from one app config. entities maps each user id, as a string key, to that
     * user's current primary source app config id. Each user is unlinked separately; successes are
     * counted, and users whose primary source was this config are collected and handed to
     * changePrimarySource in one call after the loop. Entity names other than the user type return
     * an empty status object.
     */
    public static JSONObject unlinkEntities(String entityName, JSONObject entities, Long appConfigId) {
        JSONObject status = new JSONObject();
        Integer unlinkCount = 0;
        List<Long> unlinkFromPrimaryUserIds = new ArrayList<>();
        try{
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            ApplicationConstants.APFEntityType entityType = ApplicationConstants.APFEntityType.getEntityType(entityName);
            switch (entityType) {
                case USER:
                    Set<String> userIds = entities.keySet();

                    for(String userIdStr : userIds){
                        Long aaaUserId = Long.parseLong(userIdStr);

                        // status is replaced by each unlinkUser result; a failed user leaves
                        // "danger" there and is not counted, and the success message below
                        // overwrites it once the loop ends.
                        status  = unlinkUser(appConfigId,aaaUserId);

                        if(status.get("status").equals("success")) {
                            unlinkCount++;
                            Long currentPrimarySrc = entities.getLong(userIdStr);
                            // Objects.equals compares the Long values: with appConfigId 5 and
                            // entities {"11": 5, "12": 7}, both users are unlinked but only user
                            // 11 is passed on to have its primary source changed.
                            if(Objects.equals(currentPrimarySrc,appConfigId)) {
                                unlinkFromPrimaryUserIds.add(aaaUserId);
                            }
                        }
                    }

                    APFPrimarySourceHandler.changePrimarySource(unlinkFromPrimaryUserIds);
                    status.put("status", "success");
                    // The singular key is used only when exactly one user was unlinked; zero and
                    // larger counts use the plural key, with the count filled in by MessageFormat.
                    status.put("message", MessageFormat.format(rb.getString((unlinkCount == 1) ? "appfw.universal-directory.unlink-single-user-successful" : "appfw.universal-directory.unlink-users-successful"), unlinkCount));
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            // Any exception, including one from changePrimarySource after users were already
            // unlinked, turns the whole result into "danger" with a fixed message.
            status.put("status", "danger");
            status.put("message", "Error while unlinking");
            LOGGER.log(Level.SEVERE,"Error unlinking entities: ", e.getMessage());
        }

        return status;
    }

    /**
     * Unlinks one user from one config. The review result row tied to the user's discovered
     * account is reset to pending review with the create-mapping operation, the cached user counts
     * are adjusted, and the APFDiscUserVsAAAUser link row is deleted, with the row change and the
     * delete written by one update. Any failure is logged and reported as "danger".
     */
    private static JSONObject unlinkUser(Long appConfigId, Long linkedUserId) {
        JSONObject unlinkStatus = new JSONObject();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));
            Join discVsAaaUserJoin = new Join("APFSyncReviewResults", "APFDiscUserVsAAAUser", new String[]{"DISC_USER_ID"}, new String[]{"DISCOVERED_USER_ID"}, 2);
            sq.addJoin(discVsAaaUserJoin);
            Criteria criteria = new Criteria(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigId, 0)
                    .and(new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"), linkedUserId, 0));
            sq.setCriteria(criteria);
            sq.addSelectColumn(Column.getColumn(null,"*"));
            DataObject dataObject = CommonUtil.getPersistence().get(sq);

            // getFirstRow takes the first review result matching both the config and the user;
            // IS_LINKED false with PENDING_REVIEW puts the record back among those awaiting
            // review.
            Row syncReviewResultRow = dataObject.getFirstRow("APFSyncReviewResults");
            syncReviewResultRow.set("IS_LINKED",false);
            syncReviewResultRow.set("SYNC_STATUS",SyncConstants.APFSyncReviewResultsStatus.PENDING_REVIEW.getStatusCode());
            syncReviewResultRow.set("OPERATION",SyncConstants.APFSyncOperation.CREATE_MAPPING.getOperationCode());
            dataObject.updateRow(syncReviewResultRow);

            // Counts are cached under the key "<appConfigId>_SYNC_RESULTS", for example
            // "42_SYNC_RESULTS"; on a miss they are recomputed for users through APFSyncHandler,
            // which returns the map adjusted below.
            Map<String,Integer> appConfigSyncResults = (HashMap<String , Integer>) CacheHandler.get(appConfigId + "_SYNC_RESULTS");

            if(appConfigSyncResults == null){
                appConfigSyncResults = APFSyncHandler.updateAppConfigResultsEntityCount(appConfigId, Collections.singletonList(ApplicationConstants.APFEntityType.USER));
            }
            Integer reviewUserCount = appConfigSyncResults.get("REVIEW_USER_COUNT");
            Integer totalUserCount = appConfigSyncResults.get("TOTAL_USER_COUNT");

            // REVIEW_USER_COUNT rises by one when the key is present, since the record now awaits
            // review again.
            if(reviewUserCount != null) {

                appConfigSyncResults.put("REVIEW_USER_COUNT", reviewUserCount +1);
            }

            // TOTAL_USER_COUNT drops by one only while positive, so it never goes below zero: 3
            // becomes 2, and 0 stays 0.
            if(totalUserCount != null && totalUserCount > 0) {

                appConfigSyncResults.put("TOTAL_USER_COUNT", totalUserCount -1);
            }

            // The adjusted counts are stored through APFSyncHandler before the database update at
            // the end of the method.
            APFSyncHandler.addOrUpdateAppConfigResults(appConfigId, new JSONObject(appConfigSyncResults));

            // The link row is found by config id alone; the query's criteria already restrict the
            // result to this user's rows.
            Criteria discCriteria = new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), appConfigId, 0);
            Row apfDiscUserVsAAAuserRow = dataObject.getRow("APFDiscUserVsAAAUser",discCriteria);
            dataObject.deleteRow(apfDiscUserVsAAAuserRow);

            CommonUtil.getPersistence().update(dataObject);

            unlinkStatus.put("status", "success");
        }catch (Exception e){
            unlinkStatus.put("status", "danger");
            LOGGER.log(Level.SEVERE,"Error while unlinking user: "+ linkedUserId,e.getMessage());
        }

        return unlinkStatus;
    }

    public static SyncSettings getSyncSettings(Long appConfigId) throws Exception {
        return new SyncSettings(appConfigId);
    }

	/**
	 * Returns one AccountLinking per entity, in the order of appEntities, built from the config's
	 * linking rows. A config without linking rows gives an empty list rather than placeholders,
	 * and failures are logged and return what was built so far.
	 */
	public static List<AccountLinking> getAccountLinkingForAdvConfig(Long appConfigId, ArrayList<APFAppEntity> appEntities) {
		List<AccountLinking> accountLinkings = new ArrayList<>();
			try {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAccountLinkingConfig"));
                sq.addSelectColumn(Column.getColumn(null, "*"));
                Criteria criteria = new Criteria(Column.getColumn("APFAccountLinkingConfig", "APP_CONFIG_ID"), appConfigId, 0);
                sq.setCriteria(criteria);
                sq.addSortColumn(new SortColumn(Column.getColumn("APFAccountLinkingConfig", "UD_ATTRIBUTE_ID"), true));

                DataObject dataObject = CommonUtil.getPersistence().get(sq);

                if (!dataObject.isEmpty()) {
                    for (APFAppEntity entity : appEntities) {
                        criteria = new Criteria(Column.getColumn("APFAccountLinkingConfig", "APP_ENTITY_ID"), entity.getAppEntityId(), 0);
                        // getRow picks this app entity's row from the rows already loaded for the
                        // config.
                        Row accountLinkRow = dataObject.getRow("APFAccountLinkingConfig", criteria);
						AccountLinking accountLinking = new AccountLinking(accountLinkRow, null);
						accountLinkings.add(accountLinking);
					}
				}
			} catch (Exception e) {
				LOGGER.log (Level.SEVERE, "Exception occured while getting Account linking for the AppConfigId = {0},{1}", new Object[]{appConfigId, e}) ;
			}
			return accountLinkings;
		}

	/**
	 * Saves the advanced configuration of an app config. Without the import sync capability only
	 * account linking is written. Otherwise editable account linking, attribute mappings and sync
	 * settings are applied to one loaded DataObject and written in a single update, after which
	 * the schedule is rebuilt from scheduleSettings. Returns true on success; any exception is
	 * logged and gives false, and a failure in the schedule step leaves the settings update
	 * already written.
	 */
	public static Boolean updateAdvConfiguration(JSONObject configuration, Long appConfigId) {
		try {
			// Without the import sync capability only the account linking is updated
			if(!(APFApplicationUtil.hasCapability(appConfigId, ApplicationConstants.APFCapability.IMPORT_SYNC))) {
				updateAccountLinking(configuration, appConfigId);
				return true;
			}

			// The config is loaded together with its sync settings, linking and mapping rows, so
			// every edit below changes rows of this one DataObject.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAppConfig"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.addJoin(new Join("APFAppConfig", "APFSyncSettings", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 1));
			sq.addJoin(new Join("APFAppConfig", "APFAccountLinkingConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 1));
			sq.addJoin(new Join("APFAppConfig", "APFAttrMappingConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 1));
			Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, 0);
			sq.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            JSONArray settings = configuration.getJSONArray("accountLinking");
			for(int index = 0; index < settings.length(); index++) {
				JSONObject accountLinking = settings.getJSONObject(index);
				// Each entry carries its own syncLevel; only SYNC_SETTING_EDITABLE entries are
				// written, the others are skipped silently.
				ApplicationConstants.APFSyncLevel syncLevel = ApplicationConstants.APFSyncLevel.getSyncLevel(accountLinking.getInt("syncLevel"));
				if(syncLevel == ApplicationConstants.APFSyncLevel.SYNC_SETTING_EDITABLE) {
					// The linking row is chosen by the entry's appEntityId among the rows already
					// loaded for this config.
					criteria = new Criteria(Column.getColumn("APFAccountLinkingConfig", "APP_ENTITY_ID"), accountLinking.getLong("appEntityId"), 0);
					Row accountLinkingRow = dataObject.getRow("APFAccountLinkingConfig", criteria);
					accountLinkingRow.set("UD_ATTRIBUTE_ID", accountLinking.getLong("udAttributeID"));
					accountLinkingRow.set("LINK_ATTRIBUTE_ID", accountLinking.getLong("linkAppAttributeID"));
					dataObject.updateRow(accountLinkingRow);
				}
			}

			// attrMapping is an array of per-entity arrays; a group's sync level is read from its
			// first item, and an empty group takes code 0 but has no items to apply either way.
			settings = configuration.getJSONArray("attrMapping");
			for(int index = 0; index < settings.length(); index++) {
				JSONArray attrMapping = settings.getJSONArray(index);
				Integer syncLevelCode = attrMapping.length() != 0 ? attrMapping.getJSONObject(0).getInt("syncLevel") : 0;
				ApplicationConstants.APFSyncLevel syncLevel = ApplicationConstants.APFSyncLevel.getSyncLevel(syncLevelCode);

				if(syncLevel == ApplicationConstants.APFSyncLevel.SYNC_SETTING_EDITABLE) { //sync setting is editable
					for(int attrMapIndex = 0; attrMapIndex < attrMapping.length(); attrMapIndex++) {
						JSONObject attrMap = attrMapping.getJSONObject(attrMapIndex);
						// Rows are selected by UD_ATTRIBUTE_ID alone, without APP_ENTITY_ID, so
						// every mapping row of the config that uses this UD attribute gets the new
						// LINK_ATTRIBUTE_ID.
						criteria = new Criteria(Column.getColumn("APFAttrMappingConfig", "UD_ATTRIBUTE_ID"), attrMap.getLong("udAttributeID"), 0);
						Iterator<Row> attrMappingRows = dataObject.getRows("APFAttrMappingConfig", criteria);
						while (attrMappingRows.hasNext()) {
							Row attrMappingRow = attrMappingRows.next();
							attrMappingRow.set("LINK_ATTRIBUTE_ID", attrMap.getLong("linkAppAttributeID"));
							dataObject.updateRow(attrMappingRow);
						}
					}
				}
			}

            // syncSettings entries line up by index with the attrMapping groups, because the
            // MODIFY branch below reads attrMapping at the same index.
            settings = configuration.getJSONArray("syncSettings");
            for (int index = 0; index < settings.length(); index++) {
                JSONObject syncSettings = settings.getJSONObject(index);
                String entityName = syncSettings.getString("entityName");
                ApplicationConstants.APFEntityType entityType = ApplicationConstants.APFEntityType.getEntityType(entityName);
                ApplicationConstants.APFSyncLevel syncLevel = ApplicationConstants.APFSyncLevel.getSyncLevel(syncSettings.getInt("syncLevel"));
                if (syncLevel == ApplicationConstants.APFSyncLevel.SYNC_SETTING_EDITABLE) {
                    criteria = new Criteria(Column.getColumn("APFSyncSettings", "APP_ENTITY_ID"), syncSettings.getLong("appEntityId"), 0);
                    Row syncSettingsRow = dataObject.getRow("APFSyncSettings", criteria);
                    syncSettingsRow.set("IS_PROVISIONING_ENABLED", syncSettings.getBoolean("isProvisioningEnabled"));

                    // Group entities skip the action-specific flags and the off-boarding
                    // operation; they only get the provisioning and filter fields.
                    if (!Objects.equals(entityType, ApplicationConstants.APFEntityType.GROUP)) {
                        // Only the actions this app entity supports for IMPORT are applied, so a
                        // flag sent for an unsupported action leaves its column as it was.
                        List<ApplicationConstants.APFEntityAction> supportedREntityActionList =
                                APFApplicationUtil.getSupportedActionsForAppEntity(syncSettings.getLong("appEntityId"), ApplicationConstants.APFApplicationModule.IMPORT);

                        for (ApplicationConstants.APFEntityAction supportedEntityAction : supportedREntityActionList) {
                            switch (supportedEntityAction) {
                                case CREATE:
                                    syncSettingsRow.set("AUTOMATIC_CREATION_ENABLED", syncSettings.getBoolean("isAutoCreationEnabled"));
                                    break;
                                case MODIFY:
                                    // Rewrites the approval attribute list of this sync setting
                                    // from appApprovalAttribs, keeping only attributes that are
                                    // mapped or used for linking; the first accountLinking entry
                                    // supplies the link attribute. If none remain, approval is
                                    // stored as off even when the request asked for it.
                                    Boolean haveApprovalAttributes = updateAutoApprovAttribs((Long) syncSettingsRow.get("SYNC_SETTINGS_ID"), syncSettings.getJSONArray("appApprovalAttribs"), configuration.getJSONArray("attrMapping").getJSONArray(index), configuration.getJSONArray("accountLinking").getJSONObject(0));
                                    syncSettingsRow.set("UPDATE_APPROVAL_REQUIRED", syncSettings.getBoolean("isUpdateApprovalRequired") && haveApprovalAttributes);
                                    break;
                                case DELETE:
                                    syncSettingsRow.set("AUTOMATIC_OFF_BOARDING_ENABLED", syncSettings.getBoolean("isAutomaticOffBoardingEnabled"));
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The off-boarding operation is resolved through APFAutoRemovalOperation
                        // and stored as its code for every non-group entity, whichever actions are
                        // supported.
                        syncSettingsRow.set("AUTOMATIC_OFF_BOARDING_OPERATION",
                                SyncConstants.APFAutoRemovalOperation.getOperation(syncSettings.getInt("automaticOffBoardingOperation")).getOperationCode());
                    }

                    syncSettingsRow.set("IS_FILTER_ENABLED", syncSettings.getBoolean("isFilterEnabled"));
                    // Criteria are saved, and CRITERIA_ID set, only when provisioning and
                    // filtering are both enabled; turning either off keeps the stored criteria and
                    // CRITERIA_ID as they were.
                    if (syncSettings.getBoolean("isProvisioningEnabled") && syncSettings.getBoolean("isFilterEnabled")) {
                        JSONObject savedCriteria = syncSettings.getJSONObject("savedCriteria");
                        Long criteriaId = savedCriteria.getLong("criteriaId");
                        getCriteriaService().saveCriteria(null,null,criteriaId,null,savedCriteria,new JSONObject(),true);
						syncSettingsRow.set("CRITERIA_ID", criteriaId);
                    }
                    dataObject.updateRow(syncSettingsRow);
                }
            }
            // One update writes every linking, mapping and settings change made above.
            CommonUtil.getPersistence().update(dataObject);

			// settings now holds the syncSettings array, which updateSyncSchSettings uses to
			// choose the entity ids passed to the scheduled job.
			updateSyncSchSettings(appConfigId, configuration.getJSONObject("scheduleSettings"), settings);
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while saving advanced configuration for the AppConfigId :: " + appConfigId, e);
		}
		return false;
	}

	/**
	 * Collects the CRITERIA_ID of each sync settings row of the config and deletes them all in one
	 * call to the criteria service; a config without settings rows passes an empty list.
	 */
	public static void deleteCriteria(Long appConfigId) throws Exception {
		Criteria criteria = new Criteria(new Column("APFSyncSettings", "APP_CONFIG_ID"), appConfigId, 0);
		Iterator<Row> rows = CommonUtil.getPersistence().get("APFSyncSettings", criteria).getRows("APFSyncSettings");
		List<Long> criteriaIdList = new ArrayList<>();
		while(rows.hasNext()){
			Row row = rows.next();
			criteriaIdList.add((Long) row.get("CRITERIA_ID"));
		}
		getCriteriaService().deleteCriteria(criteriaIdList);
    }

    /**
     * Collects the linkAppAttributeID of each mapping object; duplicates collapse because a set is
     * used.
     */
    private static Set<Long> getAttributeIdsFromAttrMapping(JSONArray attrMappings) throws DataAccessException {
        Set<Long> attrIds = new HashSet<>();
        attrMappings.forEach(attrMapping -> attrIds.add(((JSONObject) attrMapping).getLong("linkAppAttributeID")));
        return attrIds;
    }

	/**
	 * Rebuilds the sync schedule of a config when schSettings differ from what SchedulerConfig
	 * reports now; equal settings cause no write at all. The schedule config row is saved first
	 * with SCHEDULE_JOB_ID cleared, the schedule manager then adds or updates the job, and the
	 * returned job id is written back in a second update.
	 */
	public static void updateSyncSchSettings(Long appConfigId, JSONObject schSettings, JSONArray syncSettings) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("APFScheduleSettings"));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.addJoin(new Join("APFScheduleSettings", "APFScheduleConfig", new String[]{"SCHEDULE_CONFIG_ID"}, new String[]{"SCHEDULE_CONFIG_ID"}, 2));
		Criteria criteria = new Criteria(Column.getColumn("APFScheduleSettings", "APP_CONFIG_ID"), appConfigId, 0);
		sq.setCriteria(criteria);

        DataObject dataObject = persistence.get(sq);
        SchedulerConfig schConfigObj = new SchedulerConfig(appConfigId);
		// JSONObject.similar compares all keys and values, so schSettings must use the same keys
		// as SchedulerConfig.toJSON() for unchanged settings to be recognised.
		if (!schSettings.similar(schConfigObj.toJSON())) {
			Row schConfigRow = dataObject.getRow("APFScheduleConfig");
            // Timing fields are validated and copied only when the schedule is enabled; a disable
            // request keeps the stored timing and only changes IS_SCHEDULE_ENABLED.
            if (schSettings.optBoolean("isScheduleEnabled")) {
                if (!validateScheduleConfigInputData(schSettings)) {
                    throw new APFException("Invalid Schedule settings data");
                }

                // Schedule settings row update
                schConfigRow.set("HOURS", schSettings.getInt("hours"));
                schConfigRow.set("MINUTES", schSettings.getInt("minutes"));
                schConfigRow.set("SCHEDULER_INTERVAL_TYPE", schSettings.getInt("schedulerIntervalType"));
                schConfigRow.set("DAY_OF_WEEK", schSettings.getInt("dayOfWeek"));
                schConfigRow.set("DAY_OF_MONTH", schSettings.getInt("dayOfMonth"));
                schConfigRow.set("WEEK_OF_MONTH", schSettings.getInt("weekOfMonth"));
                schConfigRow.set("MONTH_OF_YEAR", schSettings.getInt("monthOfYear"));
            }

            // The previous job id is passed in the props, while the row's own SCHEDULE_JOB_ID
            // stays cleared until addOrUpdateSchedule returns an id.
            JSONObject schProps = getScheduleProps(schSettings, appConfigId);
			schProps.put("scheduleJobId",schConfigObj.getScheduleJobId());
			schConfigRow.set("SCHEDULE_JOB_ID",null);
			schConfigRow.set("IS_SCHEDULE_ENABLED", schSettings.getBoolean("isScheduleEnabled"));
            dataObject.updateRow(schConfigRow);
            dataObject = persistence.update(dataObject);

            // Job inputs come from syncSettings, so only entities with provisioning enabled are
            // included in the scheduled job.
            Long schJobId = APFScheduleManager.addOrUpdateSchedule(schProps, getJobInputsForSync(appConfigId, syncSettings));
			// The DataObject returned by the first update is used, so the row is fetched again
			// from it before the new job id is set.
			schConfigRow = dataObject.getRow("APFScheduleConfig");
			schConfigRow.set("SCHEDULE_JOB_ID",schJobId);
            dataObject.updateRow(schConfigRow);
            persistence.update(dataObject);
        }
    }

	/*
	 Validate the user given data for Schedule Settings
	 */
	private static boolean validateScheduleConfigInputData(JSONObject scheduleConfig) throws Exception {

		// Checks schedule input against fixed rules. Interval type 0 needs hours from 12 to 24;
		// type 2 needs hours from 0 to 21 in steps of 3, so 9 passes and 10 fails; any other type
		// fails because hours stays -1. Month of year, day of month and week of month must equal
		// the values in ScheduleConfig.json, dayOfWeek must be 1 to 7, and minutes must be 0.
		String scheduleSettingsFilePath = APFCommonUtil.getFilePath("ScheduleConfig.json");
		JSONObject schConfigData = JSONUtil.parseJSON(scheduleSettingsFilePath);
		int hours = -1;

		if (scheduleConfig.getInt("schedulerIntervalType") == 0) {
			hours = scheduleConfig.getInt("hours");

			if (hours < 12 || hours > 24) {
				return false;
			}
		}

		if(scheduleConfig.getInt("schedulerIntervalType") == 2)
		{
			hours = scheduleConfig.getInt("hours");

			if(hours < 0 || hours > 21 || hours%3 != 0)
			{
				return false;
			}
		}

		// Still -1 only when the interval type is neither 0 nor 2, since each check above either
		// sets hours or returns false.
		if (hours == -1) {
			return false;
		}

		// The input must repeat these three file values exactly; any other value fails validation.
		int monthOfYear = schConfigData.getInt("month_of_year");
		int dayOfMonth = schConfigData.getInt("day_of_month");
		int weekOfMonth = schConfigData.getInt("week_of_month");

		if (scheduleConfig.getInt("monthOfYear") == monthOfYear && scheduleConfig.getInt("dayOfWeek") >= 1 && scheduleConfig.getInt("dayOfWeek") <= 7 && scheduleConfig.getInt("dayOfMonth") == dayOfMonth && scheduleConfig.getInt("minutes") == 0 && scheduleConfig.getInt("weekOfMonth") == weekOfMonth) {
			return true;
		}

		return false;
	}

	/**
	 * Marks the config's schedule disabled in APFScheduleConfig and then disables the job itself.
	 * Failures are logged, not thrown; if the table update succeeds and the job call fails, the
	 * row stays disabled while the job is untouched.
	 */
	public static void disableScheduler(Long appConfigId) {
		try {
			SchedulerConfig schedulerConfig = new SchedulerConfig(appConfigId);
			UpdateQuery updateQuery = new UpdateQueryImpl("APFScheduleConfig");
			// The row is selected by the job id that SchedulerConfig reports for the config, not
			// by the config id.
			updateQuery.setCriteria(new Criteria(Column.getColumn("APFScheduleConfig", "SCHEDULE_JOB_ID"), schedulerConfig.getScheduleJobId(), 0));
			updateQuery.setUpdateColumn("IS_SCHEDULE_ENABLED", false);
			CommonUtil.getPersistence().update(updateQuery);

			APFScheduleManager.enableOrDisableSchedule(schedulerConfig.getScheduleJobId(), false);
		} catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while disabling scheduler for appConfigId: " + appConfigId, e);
        }
    }

    /**
     * Builds the schedule properties from a copy of schSettings and adds the task class, the
     * schedule name, the interval type and the enabled flag.
     */
    private static JSONObject getScheduleProps(JSONObject schSettings, Long appConfigId) throws Exception {

        // Copying through toString gives a separate JSONObject, so the puts below never change the
        // caller's schSettings.
        JSONObject schProps = new JSONObject(schSettings.toString());
        schProps.put("scheduleClass", APFSyncTask.class.getName());
        // The schedule name is "Sync_" followed by the config id, for example "Sync_42".
        schProps.put("scheduleName", "Sync".concat("_").concat(String.valueOf(appConfigId)));
        // Both snake_case and camelCase keys are accepted, the snake_case key taking precedence
        // when present; one of the two must exist or getInt throws.
        Integer intervalType = schSettings.has("scheduler_interval_type") ? schSettings.getInt("scheduler_interval_type") : schSettings.getInt("schedulerIntervalType");
		schProps.put("intervalType", intervalType);
		Boolean isScheduleEnabled = schSettings.has("is_schedule_enabled") ? schSettings.getBoolean("is_schedule_enabled") : schSettings.getBoolean("isScheduleEnabled");
		schProps.put("isScheduleEnabled", isScheduleEnabled);
		return schProps;
	}

	/*
	 Build the job inputs for the sync schedule from the app config and its sync settings
	 */
	private static HashMap<String, String> getJobInputsForSync(Long appConfigId, JSONArray syncSettings) throws Exception{

		// Builds the string inputs handed to the scheduled sync job: the config id, the app entity
		// ids to sync and the current ZUID.
		HashMap<String, String> jobInputs = new HashMap<>();
		jobInputs.put("APP_CONFIG_ID", String.valueOf(appConfigId));
		List<Long> appEntityIds = new ArrayList<>();
		// A null syncSettings, as addDefaultSchedulerConfig passes, schedules the user entity
		// only.
		if(syncSettings == null) {
            Long userAppEntityId = APFApplicationUtil.getAppEntityId(appConfigId, ApplicationConstants.APFEntityType.USER.getEntityTypeName());
            appEntityIds.add(userAppEntityId);
		} else {
            for (int index = 0; index < syncSettings.length(); index++) {
                JSONObject entitySettings = syncSettings.getJSONObject(index);
                // Otherwise only entities with isProvisioningEnabled true are included; if none
                // are, the list stays empty.
                if (entitySettings.getBoolean("isProvisioningEnabled")) {
                    Long appEntityId = entitySettings.getLong("appEntityId");
                    appEntityIds.add(appEntityId);
                }
            }
        }

		// Stored as List.toString text, for example "[101, 102]" for two entities or "[]" when
		// none qualify.
		jobInputs.put("ENTITY_TYPE_IDS", appEntityIds.toString());
		// The ZUID comes from the calling thread's ADSSaSThreadLocal, so the job inputs carry the
		// identity of whoever saved the schedule.
		jobInputs.put("ZUID", String.valueOf(ADSSaSThreadLocal.getCurrentZuid()));

		return jobInputs;
	}

    /**
     * Replaces the approval attribute rows of one sync setting. Existing rows are deleted first,
     * then a row is added for each id in autoApprovAttribs that is a mapped link attribute or the
     * account linking attribute. With mappings to {5, 7}, link attribute 9 and a request of [7, 8,
     * 9], rows for 7 and 9 are added and true is returned; a request of [8] adds nothing and
     * returns false.
     */
    public static Boolean updateAutoApprovAttribs(Long syncSettingsId, JSONArray autoApprovAttribs, JSONArray attrMappings, JSONObject accountLinking) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        DeleteQuery dq = new DeleteQueryImpl("APFSyncSettingReviewUpdateAttrDetails");
        Criteria criteria = new Criteria(Column.getColumn("APFSyncSettingReviewUpdateAttrDetails", "SYNC_SETTINGS_ID"), syncSettingsId, 0);
        dq.setCriteria(criteria);
        // The delete runs as its own call before the insert, so if the insert fails the sync
        // setting is left with no approval attributes.
        persistence.delete(dq);

        DataObject dataObject = persistence.constructDataObject();
        Set<Long> mappedAttrIds = getAttributeIdsFromAttrMapping(attrMappings);
        // The account linking attribute counts as eligible even when no mapping uses it.
        mappedAttrIds.add(accountLinking.getLong("linkAppAttributeID"));

        Boolean haveApprovalAttributes = false;
        for (int index = 0; index < autoApprovAttribs.length(); index++) {
            Long attrId = autoApprovAttribs.getLong(index);
            if (mappedAttrIds.contains(attrId)) {
                haveApprovalAttributes = true;
                Row autoApprovRow = new Row("APFSyncSettingReviewUpdateAttrDetails");
                autoApprovRow.set("SYNC_SETTINGS_ID", syncSettingsId);
                autoApprovRow.set("ATTRIBUTE_ID", attrId);
                dataObject.addRow(autoApprovRow);
            }
        }
        // Added in one call; when nothing qualified, an empty DataObject is passed.
        persistence.add(dataObject);
        return haveApprovalAttributes;
    }

    /**
     * Update Account Linking Attributes Details
     */
    public static void updateAccountLinking(JSONObject configuration,Long appConfigId) throws Exception
    {
        // Writes UD_ATTRIBUTE_ID and LINK_ATTRIBUTE_ID for every accountLinking entry, whatever
        // its syncLevel, choosing rows by appEntityId and saving them all in one update.
        Persistence persistence = CommonUtil.getPersistence();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAccountLinkingConfig"));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("APFAccountLinkingConfig", "APP_CONFIG_ID"),appConfigId,0);
        sq.setCriteria(criteria);
        DataObject accountLinkingDO = persistence.get(sq);
        JSONArray settings = configuration.getJSONArray("accountLinking");
        for(int index = 0; index < settings.length(); index++)
        {
            JSONObject accountLinking = settings.getJSONObject(index);
            Long appEntityId = accountLinking.getLong("appEntityId");
            criteria = new Criteria(Column.getColumn("APFAccountLinkingConfig", "APP_ENTITY_ID"),appEntityId,0);
            Row accountLinkRow = accountLinkingDO.getRow("APFAccountLinkingConfig",criteria);
            accountLinkRow.set("UD_ATTRIBUTE_ID",accountLinking.getLong("udAttributeID"));
            accountLinkRow.set("LINK_ATTRIBUTE_ID",accountLinking.getLong("linkAppAttributeID"));
            accountLinkingDO.updateRow(accountLinkRow);
        }
        persistence.update(accountLinkingDO);
    }

    /**
     * Overload that uses the default persistence from CommonUtil.
     */
    public static void setDefaultSyncSettings(Long appConfigId)
    {
        setDefaultSyncSettings(CommonUtil.getPersistence(), appConfigId);
    }

    /**
     * Creates the default sync setup of a new config from "<appName>.json", or from
     * "defaultAppAccountLinking.json" when that file does not exist. For each user and group
     * entity it adds sync settings, approval attributes and attribute mappings when the config has
     * import sync, and account linking when the config had none before the call. It then adds the
     * priority row and the default schedule; errors are logged, not thrown.
     */
    public static void setDefaultSyncSettings(Persistence persistence, Long appConfigId) 
    {
        try
        {
            LOGGER.log(Level.INFO, "SyncSettings :: Setting default sync settings  initiated for the appConfigId :: {0}", appConfigId);
            DataObject syncSettingsDO = persistence.constructDataObject();
            String appName = APFApplicationUtil.getAppNameByConfigId(appConfigId);
            String advSettingsFilePath = APFCommonUtil.getFilePath(appName.concat(".json"));
            Boolean isFileExists = APFCommonUtil.checkFileExists(advSettingsFilePath);
            JSONObject advSettingsJSON = isFileExists ? JSONUtil.parseJSON(advSettingsFilePath) : JSONUtil.parseJSON(APFCommonUtil.getFilePath("defaultAppAccountLinking.json"));
            Boolean hasProvisioning =APFApplicationUtil.hasCapability(appConfigId, ApplicationConstants.APFCapability.IMPORT_SYNC);
            // Checked once before the loop, so linking rows added for the first entity do not stop
            // the row for the second entity.
            Boolean isNoAccountLinkingExists = !isAccountLinkingExists(appConfigId);
            List<APFAppEntity> linkAppEntities = getAppEntities(appConfigId); // linking application entities
            List<APFAppEntity> udAppEntities = getUDAppEntities(); // Ud Application entities . 
            List<Long> zohoDirAppEntities = getZohoDirectoryAppEntities(); // Zoho Directory application entities
            // Entities are paired by position: index 0 of the config's entities goes with index 0
            // of the UD entities and of the directory entities, so all three lists must be in the
            // same order.
            for(int index = 0; index < linkAppEntities.size(); index++)
            {
                APFAppEntity linkAppEntity = linkAppEntities.get(index);
                APFAppEntity udAppEntity = udAppEntities.get(index);
                DataObject linkAppAttributesDO = APFAttributesUtil.getAttributesDO(linkAppEntity.getAppEntityId());
                DataObject udAttributesDO = APFAttributesUtil.getAttributesDO(udAppEntity.getAppEntityId());
                JSONObject entityData  = advSettingsJSON.getJSONObject(linkAppEntity.getEntityType().getEntityTypeName()); // settings of this entity type from the advanced settings json
                if(hasProvisioning)
                {
                    JSONObject defaultSyncSettings = entityData.getJSONObject("syncSettings");
                    // The keys of the file's syncSettings object become column values of a new
                    // APFSyncSettings row, after which the config and entity ids are set.
                    Row syncSettingsRow = APFCommonUtil.convertJSONToRow("APFSyncSettings", defaultSyncSettings);
                    syncSettingsRow.set("APP_CONFIG_ID", appConfigId);
                    syncSettingsRow.set("APP_ENTITY_ID", linkAppEntity.getAppEntityId());
                    // A failed template lookup is only logged, and the row is saved with whatever
                    // template ids were set before the failure.
                    try{
                        Long creationTemplateId =  getDefaultTemplateId(zohoDirAppEntities.get(index), "CREATION"); // fetched default creation templateId for the entity from table "ADSUITemplates" where "IS_DEFAULT" = TRUE.
                        syncSettingsRow.set("CREATION_TEMPLATE_ID", creationTemplateId);
                        Long modificationTemplateId =  getDefaultTemplateId(zohoDirAppEntities.get(index), "MODIFICATION"); // fetched default modification templateId for the entity from table "ADSUITemplates" where "IS_DEFAULT" = TRUE.
                        syncSettingsRow.set("MODIFICATION_TEMPLATE_ID", modificationTemplateId);
                    }
                    catch(Exception e){
                        LOGGER.log(Level.INFO, "Exception occured while getting default Template Id's for SyncSettings for the appConfigId = {0}, appEntityId = {1} ",new Object[]{appConfigId , linkAppEntity.getAppEntityId()} );
                    }
                    // A new criteria id is generated from criteriaProfile and stored whether or
                    // not filtering is enabled.
                    Long criteriaId  = getCriteriaService().generateCriteriaId(entityData.optString("criteriaProfile"));
                    syncSettingsRow.set("CRITERIA_ID", criteriaId);
                    syncSettingsDO.addRow(syncSettingsRow);
                    // Written at once so the returned DataObject carries the generated
                    // SYNC_SETTINGS_ID needed by the approval rows; the row is then looked up by
                    // APP_ENTITY_ID because the reused DataObject also holds rows of earlier
                    // entities.
                    syncSettingsDO = persistence.update(syncSettingsDO);
                    Criteria criteria = new Criteria(Column.getColumn("APFSyncSettings", "APP_ENTITY_ID"),linkAppEntity.getAppEntityId(),0);
                    syncSettingsRow = syncSettingsDO.getRow("APFSyncSettings",criteria);
                    Long syncSettingsId = (Long) syncSettingsRow.get("SYNC_SETTINGS_ID");
                    JSONArray updateAttrsJSON = entityData.getJSONArray("updateApprovalAttributes"); // names of the attributes whose updates need approval
                    for(Object attribute : updateAttrsJSON){ // For inserting default update attribute List for the entity type
                        Row updateAttrRow = new Row("APFSyncSettingReviewUpdateAttrDetails");
                        updateAttrRow.set("SYNC_SETTINGS_ID", syncSettingsId);
                        // Attribute names from the file are resolved among the linked app's
                        // attributes only, not among the UD attributes.
                        Long attrId = (Long) APFCommonUtil.getColumnValue(linkAppAttributesDO, "APFAttributes", "ATTRIBUTE_NAME", "ATTRIBUTE_ID", attribute);
                        updateAttrRow.set("ATTRIBUTE_ID", attrId);
                        syncSettingsDO.addRow(updateAttrRow);
                    }
                    JSONArray attrMappings = entityData.getJSONArray("attrMapping"); // default attribute mappings of this entity type
                    // Iterating the list of AttributeMapping separately for each entity Type . 
                    for(int attrMapIndex = 0; attrMapIndex < attrMappings.length(); attrMapIndex++)
                    {
                        JSONObject attrMap = attrMappings.getJSONObject(attrMapIndex);
                        Row attrMapRow  = new Row("APFAttrMappingConfig");
                        // Each mapping resolves its UD attribute through the UD entity's
                        // attributes and its app attribute through the linked app's attributes;
                        // isVisible defaults to true when the file omits it.
                        Object udAttrId = APFCommonUtil.getColumnValue(udAttributesDO, "APFAttributes", "ATTRIBUTE_NAME", "ATTRIBUTE_ID", attrMap.getString("udAttribute")); // Getting attribute ID from the name of UD attribute
                        Object appAttrId = APFCommonUtil.getColumnValue(linkAppAttributesDO, "APFAttributes", "ATTRIBUTE_NAME", "ATTRIBUTE_ID", attrMap.getString("appAttribute")); // Getting attribute ID from the name of linking app compare with APFAttributes.
                        attrMapRow.set("APP_CONFIG_ID",appConfigId);
                        attrMapRow.set("APP_ENTITY_ID",linkAppEntity.getAppEntityId());
                        attrMapRow.set("UD_ATTRIBUTE_ID",udAttrId);
                        attrMapRow.set("LINK_ATTRIBUTE_ID",appAttrId);
                        attrMapRow.set("IS_MANDATORY",attrMap.getBoolean("isMandatory"));
                        attrMapRow.set("MAPPING_DIRECTION",attrMap.getInt("mappingDirection"));
                        attrMapRow.set("IS_VISIBLE", attrMap.optBoolean("isVisible", true));
                        syncSettingsDO.addRow(attrMapRow);
                    }
                }
                if(isNoAccountLinkingExists) // only when no account linking is configured yet
                {
                    JSONObject accountLinkJSON = entityData.getJSONObject("accountLinking");
                    Row accountLinkRow  = new Row("APFAccountLinkingConfig");
                    Object udLinkAttrId = APFCommonUtil.getColumnValue(udAttributesDO, "APFAttributes", "ATTRIBUTE_NAME", "ATTRIBUTE_ID", accountLinkJSON.getString("udLinkAttribute")); // UD attribute ID of the link attribute
                    Object linkAppAttrId = APFCommonUtil.getColumnValue(linkAppAttributesDO, "APFAttributes", "ATTRIBUTE_NAME", "ATTRIBUTE_ID", accountLinkJSON.getString("appLinkAttribute")); // linking app attribute ID of the link attribute
                    accountLinkRow.set("APP_CONFIG_ID",appConfigId);
                    accountLinkRow.set("APP_ENTITY_ID",linkAppEntity.getAppEntityId());
                    accountLinkRow.set("UD_ATTRIBUTE_ID",udLinkAttrId);
                    accountLinkRow.set("LINK_ATTRIBUTE_ID",linkAppAttrId);
                    syncSettingsDO.addRow(accountLinkRow);
                }
                // Each entity's rows are written at the end of its own iteration, so a failure on
                // the second entity leaves the first entity's rows in place.
                persistence.update(syncSettingsDO);
            }
            // The priority row is added once per config with import sync, after all entities,
            // using the app type looked up from the app name.
            if(hasProvisioning){
                Long appConfig = appConfigId;
                ApplicationConstants.APFAppType appType = ApplicationConstants.APFAppType.getAppType(appName);
                APFApplicationUtil.insertRowInPriorityTable(appConfig , appType);
            }
            // The default schedule is added for every config, with or without import sync.
            addDefaultSchedulerConfig(appConfigId, appName);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"SyncSetings :: Exception occured while inserting default sync settings for the appConfigId = " + appConfigId, e);
        }
        // Logged as completed even after an exception was caught above.
        LOGGER.log(Level.INFO, "SyncSettings :: Setting default sync settings completed for the appConfigId :: {0}", appConfigId);
    }

    /**
     * Adds one account linking row per entity from the same JSON files as setDefaultSyncSettings,
     * pairing entities by position with the UD entities and writing all rows in one update. Unlike
     * setDefaultSyncSettings, it does not check for existing linking and lets exceptions reach the
     * caller.
     */
    public static void setDefaultAccountLinkingSettings(Long appConfigId) throws Exception 
    {
        Persistence persistence = CommonUtil.getPersistence();
        DataObject accountLinkingDO = persistence.constructDataObject();
        String appName = APFApplicationUtil.getAppNameByConfigId(appConfigId);
        String advSettingsFilePath = APFCommonUtil.getFilePath(appName.concat(".json"));
        Boolean isFileExists = APFCommonUtil.checkFileExists(advSettingsFilePath);
        JSONObject advSettingsJSON = isFileExists ? JSONUtil.parseJSON(advSettingsFilePath) : JSONUtil.parseJSON(APFCommonUtil.getFilePath("defaultAppAccountLinking.json")); 
        List<APFAppEntity> linkAppEntities = getAppEntities(appConfigId);
        List<APFAppEntity> udAppEntities = getUDAppEntities();
        for (int index = 0; index < linkAppEntities.size(); index++)
        {
            APFAppEntity linkAppEntity = linkAppEntities.get(index);
            APFAppEntity udAppEntity = udAppEntities.get(index);
            DataObject linkAppAttributesDO = APFAttributesUtil.getAttributesDO(linkAppEntity.getAppEntityId());
            DataObject udAttributesDO = APFAttributesUtil.getAttributesDO(udAppEntity.getAppEntityId());
            JSONObject entityData = advSettingsJSON.getJSONObject(linkAppEntity.getEntityType().getEntityTypeName());
            JSONObject accountLinkJSON = entityData.getJSONObject("accountLinking");
            Row accountLinkRow = new Row("APFAccountLinkingConfig");
            Object udLinkAttrId = APFCommonUtil.getColumnValue(udAttributesDO, "APFAttributes", "ATTRIBUTE_NAME", "ATTRIBUTE_ID", accountLinkJSON.getString("udLinkAttribute"));
            Object linkAppAttrId = APFCommonUtil.getColumnValue(linkAppAttributesDO, "APFAttributes", "ATTRIBUTE_NAME", "ATTRIBUTE_ID", accountLinkJSON.getString("appLinkAttribute"));
            accountLinkRow.set("APP_CONFIG_ID", appConfigId);
            accountLinkRow.set("APP_ENTITY_ID", linkAppEntity.getAppEntityId());
            accountLinkRow.set("UD_ATTRIBUTE_ID", udLinkAttrId);
            accountLinkRow.set("LINK_ATTRIBUTE_ID", linkAppAttrId);
            accountLinkingDO.addRow(accountLinkRow);
        }
        persistence.update(accountLinkingDO);
    }

    /**
     * True when the config has at least one linking row; a failed lookup is logged and reported as
     * false.
     */
    public static Boolean isAccountLinkingExists(Long appConfigId)
    {
        try
        {
            DataObject accountLinkingDO = CommonUtil.getPersistence().get("APFAccountLinkingConfig",new Criteria(Column.getColumn("APFAccountLinkingConfig", "APP_CONFIG_ID"), appConfigId, 0));
            return accountLinkingDO.isEmpty() ? false : true;    
   }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while check accountLinkingTable " + e.getMessage(), e);
        }
        return false;    
    }

    /**
     * True when the config has at least one sync settings row; a failed lookup is logged and
     * reported as false, which validateInitiateSyncInputs then treats as missing settings.
     */
    public static Boolean isSyncSettingsExists(Long appConfigId)
    {
        try
        {
            DataObject accountLinkingDO = CommonUtil.getPersistence().get("APFSyncSettings",new Criteria(Column.getColumn("APFSyncSettings", "APP_CONFIG_ID"), appConfigId, 0));
            return accountLinkingDO.isEmpty() ? false : true;       }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while check accountLinkingTable " + e.getMessage(), e);
        }
        return false;    
    }

    /**
     * Creates the default schedule of a config from ScheduleConfig.json and registers the job. The
     * schedule config row is added first to obtain its generated SCHEDULE_CONFIG_ID, the settings
     * row tying it to the config is added next, and the job id returned by the schedule manager is
     * stored in the final update.
     */
    public static void addDefaultSchedulerConfig(Long appConfigId, String appName) throws Exception
    {
        String scheduleSettingsFilePath = APFCommonUtil.getFilePath("ScheduleConfig.json");
        JSONObject schConfigData = JSONUtil.parseJSON(scheduleSettingsFilePath);
        if(appName.equalsIgnoreCase(ApplicationConstants.APFAppType.ZOHO_DIRECTORY.getAppTypeName())) // Zoho Directory is scheduled every 3 hours
        {
            schConfigData.put("hours", 3);
        }
        // Props are built after the hours override, so the registered job and the stored row use
        // the same values.
        JSONObject schProps = getScheduleProps(schConfigData,appConfigId);
        Persistence persistence = CommonUtil.getPersistence();
        DataObject dataObject = new WritableDataObject();
        Row schConfigRow = APFCommonUtil.convertJSONToRow("APFScheduleConfig", schConfigData);
        schConfigRow.set("SCHEDULE_NAME", schProps.getString("scheduleName"));
        dataObject.addRow(schConfigRow);
        // The DataObject returned by add is the one read next for the generated
        // SCHEDULE_CONFIG_ID.
        dataObject = persistence.add(dataObject);        
        schConfigRow = dataObject.getRow("APFScheduleConfig");
        Long schConfigId = (Long) schConfigRow.get("SCHEDULE_CONFIG_ID");
        Row schSettingsRow = new Row("APFScheduleSettings");
        schSettingsRow.set("APP_CONFIG_ID", appConfigId);
        schSettingsRow.set("SCHEDULE_CONFIG_ID", schConfigId);
        dataObject.addRow(schSettingsRow);
        // A null sync settings array makes the job cover the user entity only.
        HashMap<String, String> jobInputs = getJobInputsForSync(appConfigId, null);
        Long scheduleJobId = APFScheduleManager.addOrUpdateSchedule(schProps, jobInputs); // adds the schedule and returns its scheduleJobId
        schConfigRow.set("SCHEDULE_JOB_ID", scheduleJobId);
        dataObject.updateRow(schConfigRow);
        persistence.update(dataObject);
    }

    /**
     * Gets the criteria details for each app entity
     */
    public static JSONObject getSyncSettingsCriteria(JSONObject appEntityIdVsCriteriaId) throws Exception {

        // Fetches criteria details for each app entity key of appEntityIdVsCriteriaId and returns
        // them under the same keys; each value must be readable as a Long.
        JSONObject appEntityIdVsCriteria = new JSONObject();
        Iterator<String> appEntityIds = appEntityIdVsCriteriaId.keys();

        while (appEntityIds.hasNext()) {
            String appEntityId = appEntityIds.next();
            Long criteriaId = appEntityIdVsCriteriaId.getLong(appEntityId);
            JSONObject criteria = getCriteriaService().getCriteriaDetails(criteriaId);
            appEntityIdVsCriteria.put(appEntityId, criteria);
        }
        return appEntityIdVsCriteria;
    }

    /**
     * Gets the zoho directory App entites 'user' and 'group'
     * @return list of zoho directory entity
     * @throws Exception
     */
    private static List<Long> getZohoDirectoryAppEntities() throws Exception
    {
        // Returns the app entity ids of the user and group entities of the app named
        // "ZOHO_DIRECTORY", sorted on ENTITY_ID; callers pair these ids by position with other
        // entity lists, so this order matters.
        Long zohoDirAppId = APFApplicationUtil.getAppIdByName("ZOHO_DIRECTORY");
        String[] entityTypes = new String[] { ApplicationConstants.APFEntityType.USER.getEntityTypeName(), ApplicationConstants.APFEntityType.GROUP.getEntityTypeName() };

        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFEntity"));
        sq.addSelectColumn(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"));
        sq.addJoin(new Join("APFEntity", "APFAppVsEntity", new String[] { "ENTITY_ID" }, new String[] { "ENTITY_ID" }, 2));
        sq.addSortColumn(new SortColumn(Column.getColumn("APFEntity", "ENTITY_ID"), true));
        Criteria criteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), zohoDirAppId, 0);
        Criteria entitycriteria = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityTypes, 8);
        criteria = criteria.and(entitycriteria);
        sq.setCriteria(criteria);

        DataObject dataObject = CommonUtil.getPersistence().get(sq);
        List<Long> appEntities = new ArrayList<>();
        Iterator appVsEntityItr = dataObject.getRows("APFAppVsEntity");
        while (appVsEntityItr.hasNext())
        {
            Row appVsEntityRow = (Row) appVsEntityItr.next();
            Long appEntityId = (Long) appVsEntityRow.get("APP_ENTITY_ID");
            appEntities.add(appEntityId);
        }
        return appEntities;
    }

    /**
     * Gets the default template id
     * @param appEntityId
     * @param actionName
     * @return template id
     * @throws Exception
     */
    public static Long getDefaultTemplateId(Long appEntityId, String actionName) throws Exception
    {
        // Finds the template marked IS_DEFAULT for an action name such as "CREATION" or
        // "MODIFICATION" and one app entity; returns -1 when there is none and the first row when
        // several match.
        Long templateId = -1L;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFActions"));
        sq.addSelectColumn(Column.getColumn("ADSUITemplates", "*"));
        sq.addJoin(new Join("APFActions", "APFTemplateExecutionTypes", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 1));
        sq.addJoin(new Join("APFTemplateExecutionTypes", "ADSUITemplateTypes", new String[] { "TEMPLATE_TYPE_ID" }, new String[] { "TEMPLATE_TYPE_ID" }, 1));
        sq.addJoin(new Join("ADSUITemplateTypes", "ADSUITemplates", new String[] { "TEMPLATE_TYPE_ID" }, new String[] { "TEMPLATE_TYPE_ID" }, 1));
        Criteria criteria = new Criteria(Column.getColumn("APFActions", "ACTION_NAME"), actionName, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("APFTemplateExecutionTypes", "APP_ENTITY_ID"), appEntityId, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("ADSUITemplates", "IS_DEFAULT"), true, 0));
        sq.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistence().get(sq);
        if (!dataObject.isEmpty() && dataObject.containsTable("ADSUITemplates"))
        {
            Row templatesRow = dataObject.getRow("ADSUITemplates");
            return (Long) templatesRow.get("TEMPLATE_ID");
        }
        return templateId;
    }

    /**
     * Gets the ud app entities for user, group
     * @return ud app entities
     * @throws Exception
     */
    public static List<APFAppEntity> getUDAppEntities() throws Exception{
       // The UD entities for user and group as APFApplicationUtil returns them; the default setup
       // indexes this list in step with getAppEntities.
       return APFApplicationUtil.getUDAppEntities(Arrays.asList(ApplicationConstants.APFEntityType.USER, ApplicationConstants.APFEntityType.GROUP));
    }

    /**
     * Gets the linked app entities for User and group
     * @param appConfigId
     * @return linked app entities
     * @throws APFException
     */
    public static List<APFAppEntity> getAppEntities(Long appConfigId) throws APFException{
        // The config's user and group entities, requested with the same two-type list as
        // getUDAppEntities so that positional pairing can line up.
        return APFApplicationUtil.getAppEntities(appConfigId, Arrays.asList(ApplicationConstants.APFEntityType.USER, ApplicationConstants.APFEntityType.GROUP));
     }

    /**
     * Gets the sync templates for the given app entities
     */
    public static JSONObject getSyncTemplates(JSONArray appEntities) throws Exception {
    	
    	// Maps each given app entity id, as a string key, to the creation, modification and
    	// deletion templates of the directory entity at the same position. appEntities must hold
    	// Long values and be no longer than the directory entity list, or the lookup by index
    	// fails.
    	JSONObject templateDetails = new JSONObject();
        List<Long> zohoDirAppEntities = getZohoDirectoryAppEntities();
        Map<Long, JSONObject> templatesList = getTemplatesList(zohoDirAppEntities);
        for (short index = 0; index < appEntities.length(); index++) {
            Long zohoAppEntityId = zohoDirAppEntities.get(index);
            Long appEntityId = (Long) appEntities.get(index);
            JSONObject entityTemplates = templatesList.get(zohoAppEntityId);
            templateDetails.put(String.valueOf(appEntityId), entityTemplates);
        }
        return templateDetails;
    }

    /**
     * Lists the templates of each app entity, split into creation, modification and deletion by
     * ACTION_NAME. One query object is reused with its criteria replaced per entity, and each
     * entity runs on its own connection closed in finally. Any failure is rethrown as
     * RuntimeException, discarding the entities collected so far.
     */
    public static Map<Long, JSONObject> getTemplatesList(List appEntities) {
        Map<Long, JSONObject> templatesList = new HashMap<>();

        SelectQuery templatesSQ = new SelectQueryImpl(Table.getTable("APFActions"));
        templatesSQ.addSelectColumn(Column.getColumn("APFActions","*"));
        templatesSQ.addSelectColumn(Column.getColumn("ADSUITemplates","TEMPLATE_NAME"));
        templatesSQ.addSelectColumn(Column.getColumn("ADSUITemplates","TEMPLATE_ID"));
        templatesSQ.addSelectColumn(Column.getColumn("ADSUITemplates","TEMPLATE_TYPE_ID"));
        templatesSQ.addSelectColumn(Column.getColumn("APFTemplateExecutionTypes","*"));
        templatesSQ.addSelectColumn(Column.getColumn("APFTemplateExecutionDetails","*"));

        templatesSQ.addJoin(new Join("APFActions", "APFTemplateExecutionTypes",
                new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 2));
        templatesSQ.addJoin(new Join("APFTemplateExecutionTypes", "APFTemplateExecutionDetails",
                new String[]{"EXECUTION_TYPE_ID"}, new String[]{"EXECUTION_TYPE_ID"}, 2));
        templatesSQ.addJoin(new Join("APFTemplateExecutionDetails", "ADSUITemplates",
                new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));

        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();

            for (Object appEntityId : appEntities) {
                Criteria appEntityCriteria = new Criteria(Column.getColumn("APFTemplateExecutionTypes", "APP_ENTITY_ID"),appEntityId,0);
                // setCriteria replaces the previous entity's condition, so each pass queries only
                // the current entity.
                templatesSQ.setCriteria(appEntityCriteria);
                Connection con = null;
                DataSet dataSet = null;
                try {
                    con = relAPI.getConnection();
                    dataSet = relAPI.executeQuery(templatesSQ, con);

                    JSONObject entityTemplates = new JSONObject();
                    List<JSONObject> creationTemplates=new ArrayList<>();
                    List<JSONObject> modificationTemplates=new ArrayList<>();
                    List<JSONObject> deletionTemplates=new ArrayList<>();

                    while (dataSet.next()) {
                        JSONObject template=new JSONObject();
                        template.put("templateId",dataSet.getValue("TEMPLATE_ID"));
                        template.put("templateName",dataSet.getValue("TEMPLATE_NAME"));
                        String action=(String) dataSet.getValue("ACTION_NAME");
                        // Action names other than these three are dropped, so such templates
                        // appear in none of the lists.
                        switch (action){
                            case "CREATION":
                                creationTemplates.add(template);
                                break;
                            case "MODIFICATION":
                                modificationTemplates.add(template);
                                break;
                            case "DELETION":
                                deletionTemplates.add(template);
                                break;
                        }
                    }
                    entityTemplates.put("creation",creationTemplates);
                    entityTemplates.put("modification",modificationTemplates);
                    entityTemplates.put("deletion",deletionTemplates);
                    templatesList.put((Long)appEntityId,entityTemplates);
                }finally {
                    // Closed per entity, so a failure on one entity still releases its connection
                    // before the exception is wrapped.
                    DBUtil.safeClose(null,dataSet,null,null,con);
                }
            }
        }catch (Exception e){
            throw new RuntimeException(e);
        }
        return templatesList;
    }

    /**
     * Sets the creation and modification template ids of one entity's sync settings; returns false
     * when anything fails, including a missing key in templateDetails.
     */
    public static Boolean updateSyncTemplates(Long appConfigId, Long appEntityId, JSONObject templateDetails) {
        boolean updateFlag=true;
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("APFSyncSettings"));
            sq.addSelectColumn(Column.getColumn("APFSyncSettings","SYNC_SETTINGS_ID"));
            sq.addSelectColumn(Column.getColumn("APFSyncSettings","CREATION_TEMPLATE_ID"));
            sq.addSelectColumn(Column.getColumn("APFSyncSettings","MODIFICATION_TEMPLATE_ID"));

            Criteria criteria = new Criteria(Column.getColumn("APFSyncSettings","APP_CONFIG_ID"),appConfigId,0);
            criteria=criteria.and(new Criteria(Column.getColumn("APFSyncSettings","APP_ENTITY_ID"),appEntityId,0));
            sq.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            Row syncSettingsRow=dataObject.getRow("APFSyncSettings");
            syncSettingsRow.set("CREATION_TEMPLATE_ID",templateDetails.getLong("creationTemplateId"));
            syncSettingsRow.set("MODIFICATION_TEMPLATE_ID",templateDetails.getLong("modificationTemplateId"));
            dataObject.updateRow(syncSettingsRow);
            CommonUtil.getPersistence().update(dataObject);

        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception occured while saving template details for the appConfigId :: "+appConfigId+" and  appEntityId :: "+appEntityId,e);
            updateFlag=false;
        }
      return updateFlag;
    }

    /**
     * Returns those ids of templateList that some sync setting uses as its creation or
     * modification template; a modification id of -1 is never reported. Failures are logged and
     * yield what was found so far.
     */
    public static Set<Long> getMgmtTemplatesConfiguredInSyncSettings(List<Long> templateList) {
      Set<Long> configuredTemplates = new HashSet<>();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("APFSyncSettings"));
            sq.addSelectColumn(Column.getColumn("APFSyncSettings","SYNC_SETTINGS_ID"));
            sq.addSelectColumn(Column.getColumn("APFSyncSettings","CREATION_TEMPLATE_ID"));
            sq.addSelectColumn(Column.getColumn("APFSyncSettings","MODIFICATION_TEMPLATE_ID"));

            Criteria templatesCriteria = new Criteria(Column.getColumn("APFSyncSettings","CREATION_TEMPLATE_ID"),templateList.toArray(),8);
            templatesCriteria=templatesCriteria.or(new Criteria(Column.getColumn("APFSyncSettings","MODIFICATION_TEMPLATE_ID"),templateList.toArray(),8));

            sq.setCriteria(templatesCriteria);
            DataObject syncSettingsDO = CommonUtil.getPersistence().get(sq);

            Iterator<Row> syncSettingRows = syncSettingsDO.getRows("APFSyncSettings");
            while (syncSettingRows.hasNext()) {
                Row syncSettingRow = syncSettingRows.next();
                Long creationTemplateId=(Long)syncSettingRow.getLong("CREATION_TEMPLATE_ID");
                Long modificationTemplateId=(Long)syncSettingRow.getLong("MODIFICATION_TEMPLATE_ID");
                // Each id is checked against templateList again, because a row selected through
                // one column can carry an unrelated id in the other.
                if(creationTemplateId!=null && templateList.contains(creationTemplateId)){
                    configuredTemplates.add(creationTemplateId);}
                if(modificationTemplateId!=null && modificationTemplateId!=-1 && templateList.contains(modificationTemplateId)){
                    configuredTemplates.add(modificationTemplateId);}
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception occured while fetching managemnet template configured in sync settings");
        }
        return configuredTemplates;
    }

    /**
     * Lists APFAppPriorityModel entries for configs in APFAppConfigSyncPriorities, restricted by a
     * condition on ATTRIBUTE_PRIORITY with the value -1 and sorted on that priority; each priority
     * row is paired with its config row from the same result.
     */
    public static List<APFAppPriorityModel> getProvisioningEnabledAppsList() throws Exception {
        List<APFAppPriorityModel> provisioningEnabledApps=new ArrayList<>();
        SelectQuery appConfigSQ = new SelectQueryImpl(Table.getTable("APFAppConfigSyncPriorities"));
        appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfigSyncPriorities","*"));
        appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfig","APP_CONFIG_ID"));
        appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfig","APP_CONFIG_NAME"));
        appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfig","APP_BIG_ICON"));
        appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfig","APP_SMALL_ICON"));

        Criteria provisoningAppsCriteria = new Criteria(Column.getColumn("APFAppConfigSyncPriorities", "ATTRIBUTE_PRIORITY"), -1, 1);

        appConfigSQ.setCriteria(provisoningAppsCriteria);
        appConfigSQ.addSortColumn(new SortColumn(Column.getColumn("APFAppConfigSyncPriorities", "ATTRIBUTE_PRIORITY"), true));
        appConfigSQ.addJoin(new Join("APFAppConfigSyncPriorities", "APFAppConfig",
                new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 2));

        DataObject appConfigDO = CommonUtil.getPersistence().get(appConfigSQ);
        Iterator<Row> appConfigItr = appConfigDO.getRows("APFAppConfigSyncPriorities");

        while (appConfigItr.hasNext()) {
            Row priorityRow = appConfigItr.next();
            Long appConfigId = (Long) priorityRow.get("APP_CONFIG_ID");
            Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, 0);
            Row appConfigRow = appConfigDO.getRow("APFAppConfig", appConfigCriteria);
            APFAppPriorityModel priorityModel = new APFAppPriorityModel(appConfigRow, priorityRow);
            provisioningEnabledApps.add(priorityModel);
        }
        return provisioningEnabledApps;
    }

    /**
     * PRIMARY_SOURCE_PRIORITY takes the order of the given config ids.
     */
    public static void savePrimarySourceOrder(JSONArray applications) throws Exception {
        updatePriorities("PRIMARY_SOURCE_PRIORITY",applications);
    }

    /**
     * ATTRIBUTE_PRIORITY takes the order of the given config ids.
     */
    public static void saveAttributePrioritization(JSONArray applications) throws Exception {
        updatePriorities("ATTRIBUTE_PRIORITY",applications);
    }

    /**
     * Sets the priority column of each listed config to its 1-based position: for [31, 17, 52],
     * config 31 gets 1, 17 gets 2 and 52 gets 3. Configs missing from the array keep their old
     * values, so a partial list can leave two configs with the same priority. All changes go out
     * in one update.
     */
    private static void updatePriorities(String priorityColName,JSONArray applications) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        SelectQuery appConfigPrioritiesSQ = new SelectQueryImpl(Table.getTable("APFAppConfigSyncPriorities"));
        appConfigPrioritiesSQ.addSelectColumn(Column.getColumn("APFAppConfigSyncPriorities","APP_CONFIG_ID"));
        appConfigPrioritiesSQ.addSelectColumn(Column.getColumn("APFAppConfigSyncPriorities", priorityColName));

        DataObject appConfigPrioritiesDO = persistence.get(appConfigPrioritiesSQ);

        for (int index = 0; index < applications.length(); index++) {
            Long appConfigId = applications.getLong(index);
            Integer priority = index + 1;
            Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfigSyncPriorities", "APP_CONFIG_ID"), appConfigId, 0);
            Row priorityRow = appConfigPrioritiesDO.getRow("APFAppConfigSyncPriorities", appConfigCriteria);
            priorityRow.set(priorityColName, priority);
            appConfigPrioritiesDO.updateRow(priorityRow);
        }

            persistence.update(appConfigPrioritiesDO);
    }

    /**
     * Collects the given priority column from each APFAppConfig row in row order; the column must
     * hold an Integer in every row.
     */
    private static List<Integer> getCurrentPriorities(DataObject appConfigDO, String priorityColName) throws Exception {
        List<Integer> previousPriorities=new ArrayList<>();
        Iterator<Row> appConfigItr=appConfigDO.getRows("APFAppConfig");
            while (appConfigItr.hasNext()){
                Row appConfigRow=appConfigItr.next();
                Integer priority=((Integer) appConfigRow.get(priorityColName)).intValue();
                previousPriorities.add(priority);
            }
            return previousPriorities;
    }

    /**
     * Returns the id of the single criteria profile named PRIMARY_SOURCE_RULES; throws when none
     * or more than one exists.
     */
    public static Long getPrimarySrcRulesProfileId() throws Exception {
        Criteria criteria = new Criteria(new Column("ADSCriteriaProfiles", "PROFILE_NAME"), "PRIMARY_SOURCE_RULES", 0);
        Iterator<Row> profileRows = CommonUtil.getPersistence().get("ADSCriteriaProfiles", criteria).getRows("ADSCriteriaProfiles");
        if (profileRows.hasNext()) {
            Long profileId=(Long) profileRows.next().get("PROFILE_ID");
            if (profileRows.hasNext()) {
                throw new Exception("Invalid Profile name PRIMARY_SOURCE_RULES."+"There are multiple profiles with the same name");
            }
            return profileId;
        }else throw new Exception("Invalid Profile name PRIMARY_SOURCE_RULES. No profiles are found with the given name");
    }

    /**
     * Pages APFAttributes rows whose ids are in mappedAttrIds, optionally narrowed by searchText
     * on ATTRIBUTE_NAME and sorted on DISPLAY_NAME. A limit of 0 returns every match, and
     * startsFrom is used only with a non-zero limit.
     */
    public static List<APFAttributeDTO> getUpdateApprovalAttributesList(Set mappedAttrIds, String searchText, Integer limit, Integer startsFrom) throws Exception {
        List<APFAttributeDTO> updateAttributesList = new ArrayList<>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAttributes"));
        sq.addSelectColumn(Column.getColumn("APFAttributes", "*"));
        Criteria criteria = new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_ID"), mappedAttrIds.toArray(), 8);
        if (limit != 0)
            sq.setRange(new Range(startsFrom, limit));

        if (!searchText.equalsIgnoreCase("")) {
            criteria = criteria.and(new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_NAME"), searchText, 12, false));
        }
        sq.setCriteria(criteria);
        sq.addSortColumn(new SortColumn(Column.getColumn("APFAttributes", "DISPLAY_NAME"), true));
        DataObject dataObject = CommonUtil.getPersistence().get(sq);
        Iterator attributesItr = dataObject.getRows("APFAttributes");
        while (attributesItr.hasNext()) {
            Row attribRow = (Row) attributesItr.next();
            updateAttributesList.add(new APFAttributeDTO(attribRow));
        }
        return updateAttributesList;
    }

    /**
     * Counts with the same id and name conditions as getUpdateApprovalAttributesList but no range,
     * so it matches that list's total.
     */
    public static Long getUpdateAttrsCount(Set mappedAttrIds, String searchText) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAttributes"));
        sq.addSelectColumn(Column.getColumn("APFAttributes","ATTRIBUTE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_ID"), mappedAttrIds.toArray(), 8);
        if (!searchText.equalsIgnoreCase("")) {
            criteria = criteria.and(new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_NAME"), searchText, 12, false));
        }
        sq.setCriteria(criteria);
        return DBUtilHandler.getTotalCount(sq);
    }

    /**
     * Reads the next execution time of the scheduled job from the default thread pool's scheduler;
     * null when the job cannot be fetched.
     */
    public static Long getNextSyncTime(Long appConfigId, Long scheduleJobId) {
        Long nextSyncTime = null;
        try {
            Job job = JobScheduler.getInstance(SchedulerUtil.getThreadPoolName(SchedulerUtil.APF_THREAD_POOL_MODULE.DEFAULT.name())).fetchJob(scheduleJobId);
            nextSyncTime = job.getTimeOfExecution();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while calculating next sync time for the appConfigId :: " + appConfigId, e);
        }
        return nextSyncTime;
    }

    /**
     * Returns the status code of a sync history entry, or -1 when the entry cannot be loaded.
     */
    public static int getSyncStatusCode(Long syncHistoryId) {
        int statusCode = -1;
        try {
            APFSyncHistory apfSyncHistory = new APFSyncHistory(syncHistoryId);
            statusCode = apfSyncHistory.getStatus();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the sync status code for the syncHistoryId {0}.{1}", new Object[]{syncHistoryId, e});
        }
        return statusCode;
    }

    /**
     * Maps each given config that has a history row under the running statuses to that status's
     * syncRunningMessage; configs without one are absent from the map, and when a config has
     * several such rows the last one read wins.
     */
    public static Map<Long, String> getStatusMessageForRunningSync(List<Long> appConfigIds) {
        Map<Long,String> syncStatusObj = new HashMap<>();
        Criteria criteria = (new Criteria(Column.getColumn("APFSyncHistory", "APP_CONFIG_ID"), appConfigIds.toArray(), 8)).and(Column.getColumn("APFSyncHistory", "STATUS"), getSyncRunningStatuses(), 8);
        Iterator syncHistoryIterator = DBUtil.getRows("APFSyncHistory", criteria);
        if (syncHistoryIterator != null) {
            while(syncHistoryIterator.hasNext()) {
                Row row = (Row)syncHistoryIterator.next();
                Long appConfigId = (Long)row.get("APP_CONFIG_ID");
                String syncStatusMessage = APFSyncClientUtil.getSyncStatusObj((Integer)row.get("STATUS")).optString("syncRunningMessage");
                syncStatusObj.put(appConfigId,syncStatusMessage);
            }
        }
        return syncStatusObj;
    }

    /**
     * The five status codes treated as a sync in progress. isSyncRunning,
     * getStatusMessageForRunningSync and the in-progress filter of getSyncHistories all use this
     * set, so adding a status here changes all three.
     */
    private static Object[] getSyncRunningStatuses() {
        return Arrays.asList(SyncConstants.APFSyncStatus.QUEUED.getStatusCode(),
                SyncConstants.APFSyncStatus.STARTED.getStatusCode(),
                SyncConstants.APFSyncStatus.DISCOVERY_INITIATED.getStatusCode(),
                SyncConstants.APFSyncStatus.DISCOVERY_COMPLETED.getStatusCode(),
                SyncConstants.APFSyncStatus.SYNC_INITIATED.getStatusCode()).toArray();
    }

    /**
     * True when DBUtil.getFirstRow finds an APFSyncHistory row of the config under the running
     * statuses; it gates review actions and new syncs.
     */
    public static boolean isSyncRunning(Long appConfigId) {
        Criteria criteria = new Criteria(Column.getColumn("APFSyncHistory", "APP_CONFIG_ID"), appConfigId, 0)
                .and(Column.getColumn("APFSyncHistory", "STATUS"), getSyncRunningStatuses(), 8);
        Row row = DBUtil.getFirstRow("APFSyncHistory", criteria);

        return row != null;
    }

    /**
     * True only when the config row exists and its IS_ENABLED is true.
     */
    public static boolean isAppConfigEnabled(Long appConfigId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "IS_ENABLED"), true, 0)
                .and(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, 0);
        Row row = DBUtil.getRowFromTable("APFAppConfig",criteria);
        return row != null;
    }

    /**
     * Pages a config's sync history bounded by startTime and endTime, newest start first, with
     * optional status filters. Each filter maps a column name to a list of Integer codes, and a
     * first value of -1 adds no condition for that column. The total is counted before the range
     * is set.
     */
    public static TableDataModel getSyncHistories(long appConfigId, int startIndex, int noOfObjects, long startTime, long endTime, Properties filterData) throws  Exception{
        TableDataModel syncHistories = new TableDataModel();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFSyncHistory"));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.addSortColumn(new SortColumn("APFSyncHistory", "START_TIME", false));
        Criteria criteria =  (new Criteria(Column.getColumn("APFSyncHistory", "APP_CONFIG_ID"), appConfigId, 0)).
                and(Column.getColumn("APFSyncHistory", "START_TIME"), new long[]{startTime, endTime}, 14);
        if (filterData != null && !filterData.isEmpty()) {
            Iterator keyIterator = filterData.keySet().iterator();

            while (keyIterator.hasNext()) {
                Object key = keyIterator.next();
                String filterKey = (String) key;
                ArrayList<Integer> filterValue = (ArrayList) filterData.get(key);
                if (filterValue.get(0) != -1) {
                    // A QUEUED filter stands for every status of a sync still in progress
                    boolean isInProgressFilter = filterValue.get(0) == SyncConstants.APFSyncStatus.QUEUED.getStatusCode();
                    Criteria filterCriteria = new Criteria(Column.getColumn("APFSyncHistory", filterKey), isInProgressFilter? getSyncRunningStatuses(): filterValue.toArray(), 8);
                    criteria = criteria.and(filterCriteria);
                }
            }
        }
        sq.setCriteria(criteria);

        // Counted before setRange, so the total covers every matching run rather than one page.
        syncHistories.setTotalRecordCount(DBUtilHandler.getTotalCount(sq));
        sq.setRange(new Range(startIndex, noOfObjects));
        DataObject syncHistoryDO = CommonUtil.getPersistence().get(sq);
        syncHistories.setResultList(getFormattedSyncHistories(syncHistoryDO));
        return syncHistories;
    }

// <editor-fold defaultstate="collapsed" desc="Sync History Details Methods">
    public static ArrayList getSyncHistoryDetailsColumns(APFAppEntity entity)
    {
        // Builds the column metadata of the sync history details table: fifteen columns for users
        // and four for groups, each ID matching a key filled by getFormattedSyncHistoryDetails.
        // Other entity types get an empty list.
        ArrayList<JSONObject> syncHistoryDetailsColumnList = new ArrayList<JSONObject>();

        if(entity.getEntityType() == ApplicationConstants.APFEntityType.USER)
        {
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "PRIMARY_EMAIL").put("NAME", "appfw.universal-directory.sync-history-details.field.e-mail").put("WIDTH", "250px").put("CLASS", "fw-mxw-250 fw-ofw-bw").put("BREAK_LONG_WORDS", 31));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "EMPLOYEE_ID").put("NAME", "appfw.universal-directory.sync-history-details.field.emp-id").put("WIDTH", "160px").put("CLASS", "fw-mxw-160 fw-ofw-bw").put("BREAK_LONG_WORDS", 23));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "FIRST_NAME").put("NAME", "appfw.universal-directory.sync-history-details.field.first-name").put("WIDTH", "180px").put("CLASS", "fw-mxw-180 fw-ofw-bw").put("BREAK_LONG_WORDS", 23));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "LAST_NAME").put("NAME", "appfw.universal-directory.sync-history-details.field.last-name").put("WIDTH", "200px").put("CLASS", "fw-mxw-200 fw-ofw-bw").put("BREAK_LONG_WORDS", 23));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "DISPLAY_NAME").put("NAME", "appfw.universal-directory.sync-history-details.field.display-name").put("WIDTH", "180px").put("CLASS", "fw-mxw-180 fw-ofw-bw").put("BREAK_LONG_WORDS", 23));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "TITLE").put("NAME", "appfw.universal-directory.sync-history-details.field.title").put("WIDTH", "170px").put("CLASS", "fw-mxw-170 fw-ofw-bw").put("BREAK_LONG_WORDS", 23));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "DEPARTMENT").put("NAME", "appfw.universal-directory.sync-history-details.field.department").put("WIDTH", "170px").put("CLASS", "fw-mxw-170 fw-ofw-bw").put("BREAK_LONG_WORDS", 23));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "LOGIN_NAME").put("NAME", "appfw.universal-directory.sync-history-details.field.login-name").put("WIDTH", "250px").put("CLASS", "fw-mxw-250 fw-ofw-bw").put("BREAK_LONG_WORDS", 23));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "MOBILE").put("NAME", "appfw.universal-directory.sync-history-details.field.mobile").put("WIDTH", "160px").put("CLASS", "fw-mxw-160 fw-ofw-bw").put("BREAK_LONG_WORDS", 23));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "COUNTRY").put("NAME", "appfw.universal-directory.sync-history-details.field.country").put("WIDTH", "160px").put("CLASS", "fw-mxw-160 fw-ofw-bw").put("BREAK_LONG_WORDS", 23));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "ADDRESS").put("NAME", "appfw.universal-directory.sync-history-details.field.address").put("WIDTH", "160px").put("CLASS", "fw-mxw-160 fw-ofw-bw").put("BREAK_LONG_WORDS", 23));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "CREATED_TIME").put("NAME", "appfw.universal-directory.sync-history-details.field.created-time").put("WIDTH", "160px").put("CLASS", "fw-mxw-160 fw-ofw-bw").put("IS_DATE_TIME_COLUMN", true));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "USER_STATUS").put("NAME", "appfw.universal-directory.sync-history-details.field.user-status").put("CLASS", "fw-mxw-160 fw-ofw-bw").put("WIDTH", "160px"));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "IS_DOMAIN_VERIFIED").put("NAME", "appfw.universal-directory.sync-history-details.field.domain-verification-status").put("CLASS", "fw-mxw-160 fw-ofw-bw").put("WIDTH", "160px"));
            // The status column is drawn by the icon-text component, which reads the icon, text
            // and remarks fields named in COMPONENT_PARAMS.
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "STATUS").put("NAME", "appfw.universal-directory.sync-history-details.field.sync-status").put("WIDTH", "250px").put("CLASS", "fw-mxw-250 fw-ofw-bw").put("IS_COMPONENT",true).put("COMPONENT","apf-directory-sync/icon-text-display").put("COMPONENT_PARAMS",new JSONObject().put("attrIconParam","iconClass").put("attrParam","text").put("moreDetailsParam","remarks")));
        }
        else if(entity.getEntityType() == ApplicationConstants.APFEntityType.GROUP)
        {
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "GROUP_NAME").put("NAME", "appfw.universal-directory.sync-history-details.field.group-name").put("WIDTH", "225px").put("TOOLTIP_TRUNCATE", 31).put("TOOLTIP_INNER_TRUNCATE", 100));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "DESCRIPTION").put("NAME", "appfw.universal-directory.sync-history-details.field.description").put("WIDTH", "225px").put("TOOLTIP_TRUNCATE", 31).put("TOOLTIP_INNER_TRUNCATE", 100));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "CREATED_TIME").put("NAME", "appfw.universal-directory.sync-history-details.field.created-time").put("WIDTH", "160px").put("IS_DATE_TIME_COLUMN", true));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "STATUS").put("NAME", "appfw.universal-directory.sync-history-details.field.sync-status").put("WIDTH", "220px").put("IS_COMPONENT",true).put("COMPONENT","apf-directory-sync/icon-text-display").put("COMPONENT_PARAMS",new JSONObject().put("attrIconParam","iconClass").put("attrParam","text").put("moreDetailsParam","remarks")));
        }
        return syncHistoryDetailsColumnList;
    }

    public static ArrayList getSyncHistoryDetailsFilterColumns(APFAppEntity entity)
    {
        // Builds the status filter options of the details table: key -1 for all, then the shared
        // statuses, then PENDING_REVIEW for users or PENDING for groups. A failure while loading
        // texts is logged and returns the options built so far.
        ArrayList<JSONObject> syncHistoryDetailsFilterColumns = new ArrayList<JSONObject>();
        try
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            // Key -1 is the value getSyncHistoryDetails treats as no filter.
            syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", -1).put("name", rb.getString("ads.common.text.all")));
            syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.CREATED.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.created")));
            syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.UPDATED.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.updated")));
            syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.PARTIALLY_UPDATED.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.partially-updated")));
            syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.DISABLED.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.disabled")));
            syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.DELETED.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.deleted")));
            syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.UNABLE_TO_CREATE.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.unable-to-create")));
            syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.UNABLE_TO_UPDATE.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.unable-to-update")));
            syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.UNABLE_TO_DISABLE.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.unable-to-disable")));
            syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.UNABLE_TO_DELETE.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.unable-to-delete")));
            if(entity.getEntityType() == ApplicationConstants.APFEntityType.USER)
            {
                syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.PENDING_REVIEW.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.pending-for-review")));
            }
            else if(entity.getEntityType() == ApplicationConstants.APFEntityType.GROUP)
            {
                syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.PENDING.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.pending")));
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while loading filter columns for sync history details popup", e);
        }
        return syncHistoryDetailsFilterColumns;
    }

    /**
     * Pages the detail rows of one sync history entry from the user or group details table, with
     * optional search and status filters; the total is counted before the range is set. Entity
     * types other than user and group leave the table name null.
     */
    public static TableDataModel getSyncHistoryDetails(Long syncHistoryId, APFAppEntity entity, int index, int range, String searchRequest, Properties filterArrayList) throws Exception
    {
        TableDataModel syncHistoryDetails = new TableDataModel();
        String tableName = null;
        if(entity.getEntityType() == ApplicationConstants.APFEntityType.USER)
        {
            tableName = "APFAppUserSyncHistoryDetails";
        }
        else if(entity.getEntityType() == ApplicationConstants.APFEntityType.GROUP)
        {
            tableName = "APFAppGroupSyncHistoryDetails";
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(null, "*"));

        Criteria criteria = new Criteria(Column.getColumn(tableName, "SYNC_HISTORY_ID"), syncHistoryId, 0);

        // A non-blank search matches any of the listed text columns of the chosen table;
        // searchRequest must not be null.
        if(searchRequest.trim().length() > 0)
        {
            Criteria searchCriteria = null;
            if(entity.getEntityType() == ApplicationConstants.APFEntityType.USER)
            {
                searchCriteria = new Criteria(new Column("APFAppUserSyncHistoryDetails", "PRIMARY_EMAIL"), searchRequest, 12, false).or(new Column("APFAppUserSyncHistoryDetails", "EMPLOYEE_ID"), searchRequest, 12, false).or(new Column("APFAppUserSyncHistoryDetails", "FIRST_NAME"), searchRequest, 12, false).or(new Column("APFAppUserSyncHistoryDetails", "LAST_NAME"), searchRequest, 12, false).or(new Column("APFAppUserSyncHistoryDetails", "DISPLAY_NAME"), searchRequest, 12, false).or(new Column("APFAppUserSyncHistoryDetails", "TITLE"), searchRequest, 12, false).or(new Column("APFAppUserSyncHistoryDetails", "DEPARTMENT"), searchRequest, 12, false).or(new Column("APFAppUserSyncHistoryDetails", "MOBILE"), searchRequest, 12, false).or(new Column("APFAppUserSyncHistoryDetails", "LOGIN_NAME"), searchRequest, 12, false).or(new Column("APFAppUserSyncHistoryDetails", "ADDRESS"), searchRequest, 12, false).or(new Column("APFAppUserSyncHistoryDetails", "COUNTRY"), searchRequest, 12, false);
            }
            else if(entity.getEntityType() == ApplicationConstants.APFEntityType.GROUP)
            {
                searchCriteria = new Criteria(new Column("APFAppGroupSyncHistoryDetails", "GROUP_NAME"), searchRequest, 12, false).or(new Column("APFAppGroupSyncHistoryDetails", "DESCRIPTION"), searchRequest, 12, false);
            }
            criteria = criteria.and(searchCriteria);
        }

        if (filterArrayList != null && !filterArrayList.isEmpty()) {
            for (Object key : filterArrayList.keySet()) {
                String filterKey = (String) key;
                ArrayList<Integer> filterValue = (ArrayList<Integer>) filterArrayList.get(key);
                // A first value of -1 means the all option was chosen, so no condition is added
                // for that column.
                if (filterValue.get(0) != -1) {
                    // a pending filter also matches entries pending for review
                    boolean isPendingStatus = filterValue.get(0) == SyncConstants.APFHistoryStatus.PENDING.getStatusCode();
                    Criteria filterCriteria = new Criteria(Column.getColumn(tableName, filterKey), isPendingStatus ? new Integer[]{SyncConstants.APFHistoryStatus.PENDING.getStatusCode(), SyncConstants.APFHistoryStatus.PENDING_REVIEW.getStatusCode()} : filterValue.toArray(), 8);
                    criteria = criteria.and(filterCriteria);
                }
            }
        }
        sq.setCriteria(criteria);
        // Counted before setRange, so the total covers every matching detail row.
        syncHistoryDetails.setTotalRecordCount(DBUtilHandler.getTotalCount(sq));
        sq.setRange(new Range(index , range));
        DataObject dataObject = CommonUtil.getPersistence().get(sq);
        syncHistoryDetails.setResultList(getFormattedSyncHistoryDetails(dataObject, tableName, entity));
        return syncHistoryDetails;
    }

    /**
     * Turns history rows into JSON with the id, the start time or "-" when it is null, and a
     * status object from APFSyncClientUtil built from STATUS and REMARKS.
     */
    public static ArrayList<JSONObject> getFormattedSyncHistories(DataObject syncHistoryDO) throws Exception
    {
        ArrayList<JSONObject> formattedSyncHistories = new ArrayList<JSONObject>();
        Iterator itr = syncHistoryDO.getRows("APFSyncHistory");
        while(itr.hasNext())
        {
            Row syncHistoryRow = (Row) itr.next();
            JSONObject formattedSyncHistory = new JSONObject();
            formattedSyncHistory.put("SYNC_HISTORY_ID", syncHistoryRow.get("SYNC_HISTORY_ID"));
            Long syncDateTime = (Long) syncHistoryRow.get("START_TIME");
            formattedSyncHistory.put("START_TIME", syncDateTime == null ? "-" : syncDateTime);
            formattedSyncHistory.put("STATUS", APFSyncClientUtil.getSyncStatus((Integer) syncHistoryRow.get("STATUS"), (String) syncHistoryRow.get("REMARKS")));
            formattedSyncHistories.add(formattedSyncHistory);
        }
        return formattedSyncHistories;
    }

    /**
     * Turns detail rows into JSON under the keys that getSyncHistoryDetailsColumns lists for the
     * entity type; other entity types produce empty objects.
     */
    public static ArrayList<JSONObject> getFormattedSyncHistoryDetails(DataObject dataObject, String tableName, APFAppEntity entity) throws Exception
    {
        ArrayList<JSONObject> formattedSyncHistoryDetails = new ArrayList<JSONObject>();
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        Iterator itr = dataObject.getRows(tableName);
        while(itr.hasNext())
        {
            Row syncHistoryDetailsRow = (Row) itr.next();
            JSONObject syncHistoryDetail = new JSONObject();
            if(entity.getEntityType() == ApplicationConstants.APFEntityType.USER)
            {
                syncHistoryDetail.put("PRIMARY_EMAIL", (String) syncHistoryDetailsRow.get("PRIMARY_EMAIL"));
                syncHistoryDetail.put("EMPLOYEE_ID", syncHistoryDetailsRow.get("EMPLOYEE_ID"));
                syncHistoryDetail.put("FIRST_NAME", syncHistoryDetailsRow.get("FIRST_NAME"));
                syncHistoryDetail.put("LAST_NAME", syncHistoryDetailsRow.get("LAST_NAME"));
                syncHistoryDetail.put("DISPLAY_NAME", syncHistoryDetailsRow.get("DISPLAY_NAME"));
                syncHistoryDetail.put("TITLE", syncHistoryDetailsRow.get("TITLE"));
                syncHistoryDetail.put("DEPARTMENT", syncHistoryDetailsRow.get("DEPARTMENT"));
                syncHistoryDetail.put("MOBILE", syncHistoryDetailsRow.get("MOBILE"));
                syncHistoryDetail.put("LOGIN_NAME", syncHistoryDetailsRow.get("LOGIN_NAME"));
                syncHistoryDetail.put("ADDRESS", syncHistoryDetailsRow.get("ADDRESS"));
                syncHistoryDetail.put("COUNTRY", syncHistoryDetailsRow.get("COUNTRY"));
                syncHistoryDetail.put("CREATED_TIME", (Long) syncHistoryDetailsRow.get("CREATED_TIME"));
                syncHistoryDetail.put("USER_STATUS", syncHistoryDetailsRow.get("USER_STATUS"));
                // IS_DOMAIN_VERIFIED becomes a translated verified or unverified text, and is
                // omitted entirely when the column is null.
                if((Boolean) syncHistoryDetailsRow.get("IS_DOMAIN_VERIFIED") != null)
                    syncHistoryDetail.put("IS_DOMAIN_VERIFIED", (boolean) syncHistoryDetailsRow.get("IS_DOMAIN_VERIFIED") == true ? rb.getString("appfw.common.text.verified") : rb.getString("appfw.common.text.un-verified"));
                // Remarks are read under the key "Remarks"; group rows pass no remarks at all.
                syncHistoryDetail.put("STATUS", APFSyncClientUtil.getHistoryStatus((int) syncHistoryDetailsRow.get("STATUS"), (String)syncHistoryDetailsRow.get("Remarks")));
            }
            else if(entity.getEntityType() == ApplicationConstants.APFEntityType.GROUP)
            {
                syncHistoryDetail.put("GROUP_NAME", (String) syncHistoryDetailsRow.get("GROUP_NAME"));
                syncHistoryDetail.put("DESCRIPTION", (String) syncHistoryDetailsRow.get("DESCRIPTION"));
                syncHistoryDetail.put("CREATED_TIME", (Long) syncHistoryDetailsRow.get("CREATED_TIME"));
                syncHistoryDetail.put("STATUS", APFSyncClientUtil.getHistoryStatus((int) syncHistoryDetailsRow.get("STATUS"), null));
            }
            formattedSyncHistoryDetails.add(syncHistoryDetail);
        }
        return formattedSyncHistoryDetails;
    }
// </editor-fold>

	public static JSONObject getCountsForSyncOperations(Long syncHistoryId, Long appEntityId) throws Exception {
		// Returns the created, modified and deleted counts of one entity in one sync run, or an
		// empty object when no row exists. Failures are logged and rethrown as a plain Exception
		// with the cause attached.
		JSONObject counts = new JSONObject();
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("APFSyncHistoryVsAppEntity"));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("APFSyncHistoryVsAppEntity", "SYNC_HISTORY_ID"), syncHistoryId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("APFSyncHistoryVsAppEntity", "APP_ENTITY_ID"), appEntityId, 0));
			sq.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Row row = dataObject.getRow("APFSyncHistoryVsAppEntity");
			if(row != null) {
				counts.put("created", row.get("CREATED_COUNT"));
				counts.put("modified", row.get("MODIFIED_COUNT"));
				counts.put("deleted", row.get("DELETED_COUNT"));
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while fetching the counts for the sync operations performed for syncHistoryId: " + syncHistoryId + " and appEntityId: " + appEntityId, e);
			throw new Exception("Error while fetching syncHistory details for syncHistoryId: " + syncHistoryId + " and appEntityId: " + appEntityId, e);
		}
		return  counts;
	}

	/**
	 * Stores a run's Properties as Base64 text of their Java serialization in
	 * APFSyncHistoryVsProperties; null properties store nothing. getSyncProperties reverses this,
	 * so every key and value must be Serializable.
	 */
	public static void addSyncProperties(Long syncHistoryId, Properties syncProperties) throws DataAccessException {
		if(syncProperties == null) {
			LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId, "No sync properties provided"));
			return;
		}
		byte[] serializedPropertiesBytes = SerializationUtils.serialize(syncProperties);
		String serializedProperties = Base64.encodeBase64String(serializedPropertiesBytes);

		Persistence persistence = CommonUtil.getPersistence();
		DataObject propertyDO = new WritableDataObject();
		Row row = new Row("APFSyncHistoryVsProperties");
		row.set("SYNC_HISTORY_ID", syncHistoryId);
		row.set("PROPERTIES", serializedProperties);
		propertyDO.addRow(row);
		persistence.add(propertyDO);
	}

	/**
	 * Reverses addSyncProperties by decoding the Base64 text and deserializing it; null when the
	 * run has no properties row.
	 */
	public static Properties getSyncProperties(Long syncHistoryId) throws DataAccessException {
		Criteria propertiesCriteria = new Criteria(Column.getColumn("APFSyncHistoryVsProperties", "SYNC_HISTORY_ID"), syncHistoryId, 0);
		Row propertyRow = DBUtil.getRowFromTable("APFSyncHistoryVsProperties", propertiesCriteria);
		if(propertyRow == null) {
			return null;
		}
		String serializedProperties = (String) propertyRow.get("PROPERTIES");
		byte[] serializedBytes = Base64.decodeBase64(serializedProperties);
		return (Properties) SerializationUtils.deserialize(serializedBytes);
	}

	/**
	 * Deletes every APFSyncHistoryVsProperties row of the run, selected by SYNC_HISTORY_ID.
	 */
	public static void removeSyncProperties(Long syncHistoryId) throws DataAccessException {
		Persistence persistence = CommonUtil.getPersistence();
		Criteria propertiesCriteria = new Criteria(Column.getColumn("APFSyncHistoryVsProperties", "SYNC_HISTORY_ID"), syncHistoryId, 0);
		persistence.delete(propertiesCriteria);
	}

	/**
	 * Returns the app type of the application behind an app config; throws APFException when the
	 * config id matches nothing.
	 */
	public static ApplicationConstants.APFAppType getAppConfigOffAppType(Long appConfigId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("APFApplications"));
		query.addJoin(new Join(Table.getTable("APFApplications"), Table.getTable("APFAppConfig"), new String[] { "APP_ID" },
				new String[] { "APP_ID" }, 2));
		query.setCriteria(
				new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, 0));
		query.addSelectColumn(new Column("APFApplications", "APP_ID"));
		query.addSelectColumn(new Column("APFAppConfig", "APP_CONFIG_ID"));
		query.addSelectColumn(new Column("APFApplications", "APP_NAME"));
		DataObject dobj = CommonUtil.getPersistence().get(query);

		if (!dobj.containsTable("APFApplications")) {
			throw new APFException("Invalid app config Id");
		}

		Row row = dobj.getFirstRow("APFApplications");
		return ApplicationConstants.APFAppType.getAppType((String) row.get("APP_NAME"));

	}

	/**
	 * Looks up an app config whose application is compared with
	 * ApplicationConstants.APFAppType.ZOHO_DIRECTORY, with its "user" app entity, and returns
	 * APP_CONFIG_ID and APP_ENTITY_ID as Properties. When several match, the first row of each
	 * table is used; with no match or a failed query the Properties are empty.
	 */
	public static Properties getAppConfigForZD() {
		Properties ZDProperties = new Properties();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("APFAppConfig"));
			query.addJoin(new Join(Table.getTable("APFAppConfig"), Table.getTable("APFApplications"),
					new String[] { "APP_ID" }, new String[] { "APP_ID" }, 2));
			query.addJoin(new Join(Table.getTable("APFApplications"), Table.getTable("APFAppVsEntity"),
					new String[] { "APP_ID" }, new String[] { "APP_ID" }, 2));
			query.addJoin(new Join(Table.getTable("APFAppVsEntity"), Table.getTable("APFEntity"),
					new String[] { "ENTITY_ID" }, new String[] { "ENTITY_ID" }, 2));
			query.setCriteria(
					new Criteria(Column.getColumn("APFApplications", "APP_NAME"),
							ApplicationConstants.APFAppType.ZOHO_DIRECTORY,
							0).and(new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"),
									"user", 0)));
			query.addSelectColumn(new Column("APFApplications", "APP_ID"));
			query.addSelectColumn(new Column("APFAppConfig", "APP_CONFIG_ID"));
			query.addSelectColumn(new Column("APFAppVsEntity", "APP_ENTITY_ID"));
			DataObject dobj = CommonUtil.getPersistence().get(query);

			if (dobj.containsTable("APFAppConfig")) {
				Row appConfigRow = dobj.getFirstRow("APFAppConfig");
				ZDProperties.put("APP_CONFIG_ID", (Long) appConfigRow.get("APP_CONFIG_ID"));

				Row entityRow = dobj.getFirstRow("APFAppVsEntity");
				ZDProperties.put("APP_ENTITY_ID", (Long) entityRow.get("APP_ENTITY_ID"));
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "unable to get zoho Directory Config details ", e);
		}

		return ZDProperties;
	}

	/**
	 * Checks whether the specified email address belongs
	 * to one of the verified domain names.
	 * 
	 * @param orgDomains	msp admin verified domain
	 * @param email			user-entered email
	 * @return True if the domain part of the email matches one of the given domains.<br><br>
	 * False otherwise, or if the email or the domain list is null or empty.
	 */
	public static boolean isDomainVerified(List<OrgDomain> orgDomains, String email) {
		// Compares everything after the first '@' with each domain name, ignoring case. An email
		// without '@' is compared as a whole, since indexOf returns -1 and substring then starts
		// at 0.
		if(email == null || orgDomains == null || orgDomains.isEmpty()) {
			return false;
		}
		String domainName = email.substring(email.indexOf('@') + 1);
		for(OrgDomain orgDomain: orgDomains) {
			if(orgDomain.getDomainName().equalsIgnoreCase(domainName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Converts AaaUser fields to Zoho Directory attribute IDs
	 * @param hook - Can be null
	 */
	public static Map<Long, Object> convertAttrsFromUDtoZoho(
			HashMap<String, Object> attributeValues, Map<String, JSONObject> udtoZDAttributeNameList, APFSyncBaseImpl hook) throws Exception {
		// Converts a UD attribute map into values keyed by directory ATTRIBUTE_ID. Only keys
		// present in udtoZDAttributeNameList are kept; STATUS is normalised to "1" or "0" first,
		// and the optional hook then transforms each value.
		Map<Long, Object> zdAttributeValues = new HashMap<>();
		for(String key : attributeValues.keySet()) {
			if(udtoZDAttributeNameList.containsKey(key)) {
				Object value = attributeValues.get(key);
				if(key.equalsIgnoreCase("STATUS")) {
					value = populateZDStatusValue(value);
				}
				if(hook != null) {
					value = hook.transformData(key, value);
				}
				zdAttributeValues.put((Long) udtoZDAttributeNameList.get(key).get("ATTRIBUTE_ID"), value);
			}
		}
		return zdAttributeValues;
	}

	/**
	 * Converts directory attribute values into UD column names. For each UD name in the mapping,
	 * the value is read under the mapped ATTRIBUTE_NAME; null values are skipped, STATUS becomes
	 * "ACTIVE" or "INACTIVE", and HAS_VERIFIED_EMAIL is stored as IS_DOMAIN_VERIFIED.
	 */
	public static Map<String, Object> convertAttrsFromZohoToUD(Map<String, Object> attributeValues,Map<String, JSONObject> udtoZDAttributeNameList) {
		Map<String, Object> udAttributeValues = new HashMap<>();
		for(String key : udtoZDAttributeNameList.keySet()) {
			if(key != null && attributeValues.get(udtoZDAttributeNameList.get(key).getString("ATTRIBUTE_NAME")) != null) {
				Object value = attributeValues.get(udtoZDAttributeNameList.get(key).getString("ATTRIBUTE_NAME"));
				if(key.equalsIgnoreCase("STATUS")) {
					value = populateAaaUserStatusValue(value);
				}if(key.equalsIgnoreCase("HAS_VERIFIED_EMAIL")) {
					key = "IS_DOMAIN_VERIFIED";
				}
				udAttributeValues.put(key, value);
			}
		}

		// When a primary email was converted, LOGIN_NAME, EMAIL and USER_NAME are filled from the
		// source map's "PRIMARY_EMAIL" entry.
		if(udAttributeValues.containsKey("PRIMARY_EMAIL") && udAttributeValues.get("PRIMARY_EMAIL") != null) {
			udAttributeValues.put("LOGIN_NAME", attributeValues.get("PRIMARY_EMAIL" ));
			udAttributeValues.put("EMAIL", attributeValues.get("PRIMARY_EMAIL" ));
			udAttributeValues.put("USER_NAME", attributeValues.get("PRIMARY_EMAIL" ));
		}

		return udAttributeValues;
	}

	/**
	 * Checks whether every management task of the sync process has reached either SUCCESS or FAILURE.
	 * @param syncProcessId
	 * @return true if all the MgmtTask completed, otherwise false
	 */
	public static boolean isAllMgmtTaskCompleted(Long syncProcessId) {
		// Any task row of the process matching the criteria built from the FAILURE and SUCCESS
		// codes makes the result false; with no such row the result is true, and a failed lookup
		// also gives false.
		try {
			Criteria criteria = new Criteria(Column.getColumn("APFSyncProcessVsMgmtTaskDetails", "SYNC_PROCESS_STATUS"), new Integer[] {SyncConstants.APFSyncProcessStatus.FAILURE.getStatusCode(), SyncConstants.APFSyncProcessStatus.SUCCESS.getStatusCode()}, 9)
					.and(new Criteria(Column.getColumn("APFSyncProcessVsMgmtTaskDetails", "SYNC_PROCESS_ID"),syncProcessId,0));
			Row row = DBUtil.getFirstRow("APFSyncProcessVsMgmtTaskDetails", criteria);
			if(row != null) {
				return false;
			}
			return true;
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error while checking all management task is completed or not for sync processID "+ syncProcessId, e);
			return false;
		}
	}

	/**
	 * Reads IS_MGMT_CONTAINS_ZOHO_DIRECTORY_TEMPLATE from the run's stored properties; false when
	 * there are none or the key is absent.
	 */
	public static boolean isMgmtContainsZDTemplate(Long syncHistoryID) throws DataAccessException {
		Properties syncProperties = APFSyncUtil.getSyncProperties(syncHistoryID);
		return syncProperties == null ? false : syncProperties.containsKey("IS_MGMT_CONTAINS_ZOHO_DIRECTORY_TEMPLATE")? (Boolean) syncProperties.get("IS_MGMT_CONTAINS_ZOHO_DIRECTORY_TEMPLATE"): false;
	}

	/**
	 * Same test on properties the caller already holds; a stored value must be a Boolean.
	 */
	public static boolean isMgmtContainsZDTemplate(Properties syncProperties) {
		return syncProperties == null ? false : syncProperties.containsKey("IS_MGMT_CONTAINS_ZOHO_DIRECTORY_TEMPLATE")? (Boolean) syncProperties.get("IS_MGMT_CONTAINS_ZOHO_DIRECTORY_TEMPLATE"): false;
	}

	/**
	 * Returns the first config in appConfigList whose application name equals the ZOHO_DIRECTORY
	 * type name. Every failure, including finding none, is rethrown as APFException with the
	 * message "Cannot filter ZOHO appConfig" and the original as cause.
	 */
	public static Long filterZohoAppConfigs(List<Long> appConfigList) throws APFException {
		try {
			SelectQuery appConfigSQ = new SelectQueryImpl(Table.getTable("APFAppConfig"));
			appConfigSQ.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
			Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigList.toArray(), 8)
					.and(Column.getColumn("APFApplications", "APP_NAME"), ApplicationConstants.APFAppType.ZOHO_DIRECTORY.getAppTypeName(), 0);
			appConfigSQ.setCriteria(appConfigCriteria);
			appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
			appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));
			appConfigSQ.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
			appConfigSQ.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
			DataObject appConfigDO = CommonUtil.getPersistence().get(appConfigSQ);
			if(appConfigDO.isEmpty()) {
				throw new APFException("No zoho directory found");
			}
			Row appConfigRow = appConfigDO.getFirstRow("APFAppConfig");
			return (Long) appConfigRow.get("APP_CONFIG_ID");
		} catch (Throwable throwable) {
			throw new APFException("Cannot filter ZOHO appConfig", throwable);
		}
	}

	/**
	 * The int operation is turned into text, so both overloads produce the same container name for
	 * the same values.
	 */
	public static String createContainerForOrchestration (Long uniqueId, Long appConfigId, int operation) {
		return createContainerForOrchestration(uniqueId, appConfigId, String.valueOf(operation));
	}

	/**
	 * Names the container "apf-orch-<uniqueId>-<appConfigId>-<operation>", for example
	 * "apf-orch-7-42-1", and creates its bucket; the same three values always give the same name.
	 */
	public static String createContainerForOrchestration (Long uniqueId, Long appConfigId, String operation) {
		String containerName = "apf-orch-" + uniqueId + "-" + appConfigId + "-" + operation;
		APFDataStorageUtil.createBucket(containerName);
		return containerName;
	}

	/**
	 * Overload without a primary app config id; org.json drops keys put with null, so the payload
	 * then has no PRIMARY_APP_CONFIG_ID.
	 */
	public static void triggerOrchestration (Map orchestrationInputMap, String entityType, String containerName, String batchName, String processName) {
		triggerOrchestration(orchestrationInputMap, entityType, containerName, batchName, processName, null);
	}

	/**
	 * Writes the batch into the container and then creates the trigger job, so a failed write
	 * skips the job. Every Throwable is logged and swallowed, leaving callers no signal of
	 * failure.
	 */
	public static void triggerOrchestration (Map orchestrationInputMap, String entityType, String containerName, String batchName, String processName, Long primaryAppConfigId) {
		try {
			writeObjectsIntoStream(entityType, processName, orchestrationInputMap, containerName, batchName, primaryAppConfigId);
			APFOrchestrationProfileHandler.createOrchestrationTriggerJob(containerName, batchName);
		} catch (Throwable e) {
			LOGGER.log(Level.SEVERE, "Exception while writing file for orchestration", e);
		}
	}

	/**
	 * Writes one batch: a JSON object with ENTITY, ACTION, RESPONSE and PRIMARY_APP_CONFIG_ID,
	 * whose text is Java-serialized as a String, so a reader must deserialize a String before
	 * parsing JSON.
	 */
	private static void writeObjectsIntoStream (String entityType, String processName, Object jsArray, String containerName, String batchName, Long primaryAppConfigId) throws IOException{
		JSONObject jObj=new JSONObject();
		jObj.put("ENTITY",entityType);
		jObj.put("ACTION",processName);
		jObj.put("RESPONSE",jsArray);
		jObj.put("PRIMARY_APP_CONFIG_ID", primaryAppConfigId);
		OutputStream outputStream = APFDataStorageUtil.addDataInBucket(containerName, batchName);
		outputStream.write(SerializationUtils.serialize(jObj.toString()));
		outputStream.close();
	}

	/**
	 * Loads the sync history of a discovery run together with its discovery profiles, their app
	 * entities, the entity definitions and the entity sync properties in one result.
	 */
	public static DataObject getSyncHistoryWithDiscHistoryDetailsDO(Long discoveryHistoryID) throws DataAccessException {
		SelectQuery syncHistorySQ = new SelectQueryImpl(Table.getTable("APFSyncHistory"));
		syncHistorySQ.setCriteria(new Criteria(Column.getColumn("APFSyncHistory", "DISC_HISTORY_ID"), discoveryHistoryID, 0));
		syncHistorySQ.addJoin(new Join("APFSyncHistory","APFDiscHistoryVsDiscProfiles", new String[] {"DISC_HISTORY_ID"}, new String[] {"DISC_HISTORY_ID"}, 2));
		syncHistorySQ.addJoin(new Join("APFDiscHistoryVsDiscProfiles","APFDiscProfiles", new String[] {"DISC_PROFILE_ID"}, new String[] {"DISC_PROFILE_ID"}, 2));
		syncHistorySQ.addJoin(new Join("APFDiscProfiles","APFAppVsEntity", new String[] {"APP_ENTITY_ID"}, new String[] {"APP_ENTITY_ID"}, 2));
		syncHistorySQ.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[] {"ENTITY_ID"}, new String[] {"ENTITY_ID"}, 2));
		syncHistorySQ.addJoin(new Join("APFAppVsEntity", "APFAppEntitySyncProps", new String[] {"APP_ENTITY_ID"}, new String[] {"APP_ENTITY_ID"}, 2));
		syncHistorySQ.addSelectColumn(Column.getColumn(null, "*"));
		return CommonUtil.getPersistence().get(syncHistorySQ);
	}

	/**
	 * Gets appropriate right User status value to be set
	 * @param status
	 */
	public static String populateAaaUserStatusValue(Object status) {
		// Maps a raw status to "ACTIVE" when it is in ALLOWED_STATUS_FOR_ACTIVE and "INACTIVE"
		// otherwise, keeping null as null: Integer 1 and "ACTIVE" give "ACTIVE", while "0" or a
		// Long 1 give "INACTIVE".
		if(status == null) {
			return null;
		}
		return ALLOWED_STATUS_FOR_ACTIVE.contains(status) ? "ACTIVE" : "INACTIVE";
	}

	/**
	 * Same membership test as populateAaaUserStatusValue but yields "1" or "0";
	 * convertAttrsFromUDtoZoho uses it for STATUS.
	 */
	public static String populateZDStatusValue(Object status) {
		if(status == null) {
			return null;
		}
		return ALLOWED_STATUS_FOR_ACTIVE.contains(status) ? "1" : "0";
	}

	/**
	 * Gets appropriate right User Role
	 * @param value - IAM role
	 */
	public static Object populateAaaUserRoleValue(Object value) {
		// Maps a role code to an IAM role: Integer 2 to super admin, Integer 1 to admin, null or
		// anything else to user. equals is used, so a Long 2 or the string "2" gives user.
		if(value == null) {
			return APFZohoDirectoryRole.getIAMRole(APFZohoDirectoryRole.Role.USER);
		}else if(value.equals(2)) {
			return APFZohoDirectoryRole.getIAMRole(APFZohoDirectoryRole.Role.SUPER_ADMIN);
		}else if(value.equals(1)) {
			return APFZohoDirectoryRole.getIAMRole(APFZohoDirectoryRole.Role.ADMIN);
		}else {
			return APFZohoDirectoryRole.getIAMRole(APFZohoDirectoryRole.Role.USER);
		}
	}

	/**
	 * Get the current user name from Zuid
	 * @param zuid
	 * @param userAPI
	 */
	public static String getCurrentUserName(Long zuid, UserAPI userAPI) {
		// Returns the first name for a ZUID, trying the given userAPI and then the API from
		// IAMProxy; an empty string when both fail or either argument is null.
		String currentUserName = "";
		if(zuid != null && userAPI != null) {
			try {
				currentUserName = userAPI.getUserFromZUID(String.valueOf(zuid)).getFirstName();
			} catch (Exception e) {
				try {
					currentUserName = IAMProxy.getInstance().getUserAPI().getUserFromZUID(String.valueOf(zuid)).getFirstName();
				}catch(Exception ex) {
					LOGGER.log(Level.SEVERE, "Exception while getting current user name", e);
				}
			}
		}else {
			LOGGER.log(Level.SEVERE, "zuid or userAPI is null");
		}
		return currentUserName;
	}

	/**
     * Adds new sync history details to the APFSyncHistory table.
     *
     * @param appConfigId The ID of the application configuration associated with the sync.
     * @return The synchronization history ID of the newly created sync history entry.
	 * @throws DataAccessException 
     */
    public static Long addNewSyncHistoryDetails(Long appConfigId, List<Long> appEntityIds) throws DataAccessException {
		// Inserts a history row in STARTED state with the current time and the entity ids as
		// List.toString text, then returns SYNC_HISTORY_ID read back from the added row.
		Row syncHistoryRow = new Row("APFSyncHistory");
		syncHistoryRow.set("APP_CONFIG_ID", appConfigId);
		syncHistoryRow.set("STATUS", SyncConstants.APFSyncStatus.STARTED.getStatusCode());
		syncHistoryRow.set("START_TIME", System.currentTimeMillis());
		syncHistoryRow.set("APP_ENTITY_IDS", appEntityIds.toString());
		DataObject syncResultDO = new WritableDataObject();
		syncResultDO.addRow(syncHistoryRow);
		CommonUtil.getPersistence().add(syncResultDO);
		return (Long) syncHistoryRow.get("SYNC_HISTORY_ID");
    }

    /**
     * Sets the sync status for a given sync history ID in the APFSyncHistory table.
     *
     * @param syncHistoryId The ID of the sync history entry to be updated.
     * @param syncStatus The new sync status to be set.
     * @throws APFException 
     * @throws DataAccessException Signals an error in fetching or updating sync history details.
     */
    public static void setSyncStatus(Long syncHistoryId, SyncConstants.APFSyncStatus syncStatus) throws DataAccessException, APFException {
    	// Without a remark the existing REMARKS value is kept.
    	setSyncStatus(syncHistoryId, syncStatus, null);
    }

    /**
     * Sets the sync status for a given sync history ID in the APFSyncHistory table,
     * along with the remark when one is given.
     *
     * @param syncHistoryId The ID of the sync history entry to be updated.
     * @param remark The remarks for an appConfig sync by admin
     * @param syncStatus The new sync status to be set.
     * @throws APFException
     * @throws DataAccessException Signals an error in fetching or updating sync history details.
     */
    public static void setSyncStatus(Long syncHistoryId, SyncConstants.APFSyncStatus syncStatus, String remark) throws DataAccessException, APFException {
    	// Loads the history row, throwing APFException for an unknown id, sets the status and,
    	// when remark is non-empty, the remark, then writes the row back; a null or empty remark
    	// leaves REMARKS unchanged.
    	DataObject syncHistoryDO = getSyncHistoryDO(syncHistoryId);
		Row syncHistoryRow = syncHistoryDO.getFirstRow("APFSyncHistory");
		syncHistoryRow.set("STATUS", syncStatus.getStatusCode());
		if(remark != null && !remark.isEmpty()) {
			syncHistoryRow.set("REMARKS", remark);
		}
		syncHistoryDO.updateRow(syncHistoryRow);
		CommonUtil.getPersistence().update(syncHistoryDO);
    }

    /**
     * Loads one history row by id and throws APFException when it does not exist, so callers use
     * getFirstRow without a null check.
     */
    private static DataObject getSyncHistoryDO(Long syncHistoryId) throws DataAccessException, APFException {
        SelectQuery syncHistorySQ = new SelectQueryImpl(Table.getTable("APFSyncHistory"));
        syncHistorySQ.addSelectColumn(Column.getColumn("APFSyncHistory", "*"));
        Criteria syncHistoryCriteria = new Criteria(Column.getColumn("APFSyncHistory", "SYNC_HISTORY_ID"), syncHistoryId, 0);
        syncHistorySQ.setCriteria(syncHistoryCriteria);
        DataObject syncHistoryDO = CommonUtil.getPersistence().get(syncHistorySQ);
        if (syncHistoryDO.isEmpty()) {
            throw new APFException("Invalid syncHistoryId");
        }
        return syncHistoryDO;
    }

    /**
     * Returns the history row, or throws APFException when the id is unknown.
     */
    public static Row getSyncHistoryRow(Long syncHistoryId) throws APFException, DataAccessException {
        DataObject syncHistoryDO = getSyncHistoryDO(syncHistoryId);
        return syncHistoryDO.getFirstRow("APFSyncHistory");
    }

    /**
     * Checks in order that the ids are present, sync is not disabled globally or for the current
     * space, the config is enabled, no sync is running, import sync is configured and sync
     * settings exist. It then narrows appEntityIds in place, so the caller's list keeps only
     * entities valid for the directory type and with a supported sync level.
     */
    public static void validateInitiateSyncInputs(Long appId, Long appConfigId, List<Long> appEntityIds) throws Exception {
        validateProperty(appId, "App Id");
        validateProperty(appConfigId, "App Config Id");
        validateProperty(appEntityIds, "App Entity List");

        if(APFProductImplHandler.isSyncDisabledGlobally()) {
            throw new APFException("Sync Disabled Globally");
        }

        if(APFProductImplSasHandler.isSyncDisabledForCurrentSpace()) {
            throw new APFException("Sync Disabled Locally");
        }

        if (!APFSyncUtil.isAppConfigEnabled(appConfigId)) {
            throw new APFException("Cannot start sync for disabled appConfig :: " + appConfigId);
        }

        if (APFSyncUtil.isSyncRunning(appConfigId)) {
            throw new APFException("Already sync is running for appConfig :: " + appConfigId);
        }

        if (!APFApplicationUtil.hasCapability(appConfigId, ApplicationConstants.APFCapability.IMPORT_SYNC)) {
            throw new APFException("Import sync capability is not configured");
        }

        if(!APFSyncUtil.isSyncSettingsExists(appConfigId)) {
            throw new APFException("Sync setting is not configured for the application");
        }

        filterAppEntitiesAndValidate(appId, appConfigId, appEntityIds);

        // Runs after the directory filter, so it narrows the already filtered list.
        filterAppEntitiesBySyncLevel(appEntityIds);
    }

    /**
     * Keeps entities whose sync level is not NOT_SUPPORTED. validateProperty only rejects null, so
     * when every entity is filtered out the check passes and retainAll empties the caller's list.
     */
    private static void filterAppEntitiesBySyncLevel(List<Long> appEntityIds) throws Exception {
        List<APFAppEntity> appEntities = APFApplicationUtil.getAppEntities(appEntityIds);
        List<Long> filteredAppEntityIds = appEntities.stream()
                .filter(v -> !v.getSyncLevel().equals(ApplicationConstants.APFSyncLevel.NOT_SUPPORTED))
                .map(APFAppEntity::getAppEntityId)
                .collect(Collectors.toList());
        validateProperty(filteredAppEntityIds, "App Entity with eligible sync level");
        appEntityIds.retainAll(filteredAppEntityIds);
    }

    /**
     * With no directory type for the app the list is left as is; otherwise only ids the directory
     * type reports as valid are kept, and an empty result passes the null check.
     */
    private static void filterAppEntitiesAndValidate(Long appId, Long appConfigId, List<Long> appEntityIds) throws APFException {
        APFDirectory directoryType = APFDirectoryHandler.getDirectoryType(appId);
        if (directoryType == null) {
            return;
        }

        List<Long> validEntityIds = directoryType.getValidEntities(appConfigId, appEntityIds);
        validateProperty(validEntityIds, "Valid Entities");
        appEntityIds.retainAll(validEntityIds);
    }

    /**
     * Rejects only null; empty lists and every other value pass.
     */
    private static void validateProperty(Object propertyToValidate, String propertyName) throws APFException {
        if(propertyToValidate == null) {
            throw new APFException("No " +propertyName +" present");
        }
    }

    /**
     * Ties a sync run to its discovery run by setting DISC_HISTORY_ID; throws APFException for an
     * unknown sync history id.
     */
    public static void setDiscHistoryId(Long syncHistoryId, Long discHistoryId) throws APFException, DataAccessException {
        DataObject syncHistoryDO = getSyncHistoryDO(syncHistoryId);
        Row syncHistoryRow = syncHistoryDO.getFirstRow("APFSyncHistory");
        syncHistoryRow.set("DISC_HISTORY_ID", discHistoryId);
        syncHistoryDO.updateRow(syncHistoryRow);
        CommonUtil.getPersistence().update(syncHistoryDO);
    }

    /**
     * Returns Properties in the text format of Properties.store, which also writes a timestamp
     * comment line that load ignores; null stays null.
     */
    public static String serializePropertyIntoString(Properties properties) throws IOException {
        if(properties == null) {
            return null;
        }
        StringWriter writer = new StringWriter();
        properties.store(writer, null);
        return writer.toString();
    }

    /**
     * Reverses serializePropertyIntoString; null stays null, and every key and value comes back as
     * a String.
     */
    public static Properties deserializeStringToProperty(String serizlisedString) throws IOException {
        if(serizlisedString == null) {
            return null;
        }

        Properties properties = new Properties();
        properties.load(new StringReader(serizlisedString));
        return properties;
    }

    /**
     * Keeps a non-blank firstName; otherwise returns the part of primaryEmail before the first
     * '@', so primaryEmail must then contain '@' or substring throws.
     */
    public static String deriveFirstName(String firstName, String primaryEmail) {
        if (firstName != null && firstName.trim().length() != 0) {
            return firstName;
        }
        return primaryEmail.substring(0, primaryEmail.indexOf('@'));
    }

    /**
     * The name depends only on the current ZAAID, so repeated calls in one space return the same
     * name.
     */
    public static String createOrGetZuidVsAaaUserMapFileName() {
        String fileName = "apf-zuid-vs-user-id-" + ADSSaSThreadLocal.getCurrentZaaid();
        return fileName;
    }

    public static String createOrGetEmailIdVsAaaUserMapFileName() {
        String fileName = "apf-email-vs-user-id-" + ADSSaSThreadLocal.getCurrentZaaid();
        return fileName;
    }

    /**
     * Builds a ZUID to USER_ID map from every AaaUser row and stores it in DFS under dfsKey when
     * any row exists; a later row replaces an earlier one with the same ZUID. The global cache
     * flag for the current ZAAID is set to "1" afterwards, even when nothing was stored.
     */
    private static void populateDFSFromAaaTable(String dfsKey) throws Exception {
        LOGGER.log(Level.INFO, "Populating the ZuidVsAaaUserId map in DFS from Aaa table");
        HashMap<Long, String> zuidVsAaaUserId = new HashMap<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

        if (!dataObject.isEmpty()) {
            Iterator<Row> aaaRows = dataObject.getRows("AaaUser");
            while (aaaRows.hasNext()) {
                Row aaaRow = aaaRows.next();
                zuidVsAaaUserId.put((Long) aaaRow.get("ZUID"), aaaRow.get("USER_ID").toString());
            }

            if (!zuidVsAaaUserId.isEmpty()) {
                APFDFSZuidVsAaaUserIdService.addZuidVsAaaUserMapToDFS(dfsKey, zuidVsAaaUserId);
            }
        }

        CacheHandler.putHash(CacheMetaData.CacheScope.GLOBAL, "IS_SYNC_DFS_MAP_UPDATED", ADSSaSThreadLocal.getCurrentZaaid(), "1", null);
    }

    /**
     * Turns a country value into an alpha-2 code: null stays null, a non-String gives an empty
     * string, and a name without a known code is returned unchanged.
     */
    public static String populateAaaUserCountryValue(Object countryData) {
        if (countryData == null) {
            return null;
        }

        if (!(countryData instanceof String)) {
            return "";
        }

        String countryAlpha2Code = APFCommonUtil.getCountryAlpha2CodeFromCountryName(((String) countryData));
        return countryAlpha2Code != null ? countryAlpha2Code : countryData.toString();
    }

    /**
     * Fetches the user through APFProductImplSasHandler.getUserAPI(); the userAPI argument is only
     * passed on for the later last login and extended info lookups.
     */
    public static <T> void setZohoUserData(UserAPI userAPI, Long zuid, T objectToSet) throws IAMException, APFException {
        User userFromZUID = APFProductImplSasHandler.getUserAPI().getUserFromZUID(String.valueOf(zuid));
        setZohoUserData(userAPI, userFromZUID, objectToSet);
    }

    /**
     * Copies a directory user's fields into a Row, JSONObject or Map under UD column names. Base
     * fields and addresses are set for every user; last login, extended info and the remaining
     * flags are added only for active users, and inactive users get LAST_LOGIN_TIME -1.
     */
    public static <T> void setZohoUserData(UserAPI userAPI, User orgUser, T objectToSet) throws APFException, IAMException {
        long zuid = orgUser.getZUID();
        setZohoAttributes(objectToSet, "ZUID", zuid);
        setZohoAttributes(objectToSet, "FIRST_NAME", orgUser.getFirstName());
        setZohoAttributes(objectToSet, "LAST_NAME", orgUser.getLastName());
        setZohoAttributes(objectToSet, "FULL_NAME", orgUser.getFullName());
        setZohoAttributes(objectToSet, "LOGIN_NAME", orgUser.getPrimaryEmail());
        setZohoAttributes(objectToSet, "DISPLAY_NAME", orgUser.getDisplayName());
        setZohoAttributes(objectToSet, "GENDER", getGender(orgUser.getGender()));
        setZohoAttributes(objectToSet, "PRIMARY_EMAIL", orgUser.getPrimaryEmail());
        setZohoAttributes(objectToSet, "IDP", orgUser.getIDP());
        // IS_INVITED is always false for users copied here.
        setZohoAttributes(objectToSet, "IS_INVITED", false);
        setZohoAttributes(objectToSet, "ROLE", orgUser.getUserRole());
        setZohoAttributes(objectToSet, "STATUS", orgUser.getUserStatus());
        setZohoAttributes(objectToSet, "USER_REAL_STATUS", orgUser.getUserRealStatus());
        setZohoAttributes(objectToSet, "VERIFIED_EMAIL", orgUser.getVerifiedEmail());
        setZohoAttributes(objectToSet, "VERIFIED_PRIMARY_EMAIL", orgUser.getVerifiedPrimaryEmail());
        setZohoAttributes(objectToSet, "DISPLAY_ID", orgUser.getDisplayId());
        setZohoAttributes(objectToSet, "SKYPE_ID", orgUser.getSkypeId());
        setZohoAttributes(objectToSet, "CONTACT_EMAIL", orgUser.getContactEmail());
        setZohoAttributes(objectToSet, "CONTACT_MOBILE", orgUser.getContactMobile());
        setZohoAttributes(objectToSet, "COUNTRY", orgUser.getCountry());
        setZohoAttributes(objectToSet, "LANGUAGE", orgUser.getLanguage());
        setZohoAttributes(objectToSet, "DATE_OF_BIRTH", orgUser.getDateOfBirth());
        setZohoAttributes(objectToSet, "LAST_UPDATED_TIME", orgUser.getLastModifiedTime());
        setZohoAttributes(objectToSet, "REGISTERED_TIME", orgUser.getRegisteredTime());
        setZohoAttributes(objectToSet, "HAS_VERIFIED_EMAIL", orgUser.hasVerifiedEmail());
        setZohoAttributes(objectToSet, "LOCALE", orgUser.getLocaleInfo());
        setZohoAttributes(objectToSet, "TIME_ZONE", orgUser.getTimezone());
        setZohoAttributes(objectToSet, "LANGUAGE", orgUser.getLanguage());

        setUserPersonalAndWorkAddressDetails(objectToSet, orgUser);

        setUserLastLoginTime(userAPI, objectToSet, orgUser);

        setUserExtendedInfoAttributes(userAPI, objectToSet, orgUser);

        setOtherUserAttributesInfo(userAPI, objectToSet, orgUser);
    }

    /**
     * Adds the account and partner flags only for active users; inactive users are logged at FINE
     * and skipped.
     */
    private static <T> void setOtherUserAttributesInfo(UserAPI userAPI, T objectToSet, User orgUser) throws IAMException, APFException {
        if(!orgUser.isActive()){
            LOGGER.log(Level.FINE, "The user :: "+orgUser.getZuid()+", is not active - "+orgUser.getUserStatus());
            return;
        }
        setZohoAttributes(objectToSet, "REFERER", orgUser.getReferer());
        setZohoAttributes(objectToSet, "IS_ACTIVE", orgUser.isActive());
        setZohoAttributes(objectToSet, "IS_CONFIRMED", orgUser.isConfirmed());
        setZohoAttributes(objectToSet, "IS_ORG_USER", orgUser.isOrgUser());
        setZohoAttributes(objectToSet, "IS_ORG_ADMIN", orgUser.isOrgAdmin());
        setZohoAttributes(objectToSet, "IS_ORG_SUPER_ADMIN", orgUser.isOrgSuperAdmin());
        setZohoAttributes(objectToSet, "HAS_VERIFIED_MOBILE", orgUser.hasVerifiedMobile());
        setZohoAttributes(objectToSet, "HAS_VERIFIED_MOBILE_SCREEN_NAME", orgUser.hasVerifiedMobileScreenName());
        setZohoAttributes(objectToSet, "IS_EXPIRED", orgUser.isExpired());
        setZohoAttributes(objectToSet, "IS_CLOSED", orgUser.isClosed());
        setZohoAttributes(objectToSet, "IS_GROUP", orgUser.isGroup());
        setZohoAttributes(objectToSet, "IS_ACTIVE_GROUP", orgUser.isActiveGroup());
        setZohoAttributes(objectToSet, "IS_CAPTCHA_ENTERED", orgUser.isCaptchaEntered());
        setZohoAttributes(objectToSet, "IS_CENTRAL_ORG_USER", orgUser.isCentralOrgUser());
        setZohoAttributes(objectToSet, "IS_CLIENT_PORTAL_USER", orgUser.isClientPortalUser());
        setZohoAttributes(objectToSet, "IS_PHONE_NUMBER_SIGNUP", orgUser.isPhoneNumberSignup());
        setZohoAttributes(objectToSet, "IS_PARTNER_ACCOUNT", orgUser.isPartnerAccount());
        setZohoAttributes(objectToSet, "IS_PARTNER_USER", orgUser.isPartnerUser());
        setZohoAttributes(objectToSet, "IS_PARTNER_ADMIN", orgUser.isPartnerAdmin());
        setZohoAttributes(objectToSet, "IS_PARTNER_SUPER_ADMIN", orgUser.isPartnerSuperAdmin());
    }

    /**
     * Personal address fields are set only when the user has an address, and work fields only when
     * a work address exists; missing ones keep whatever objectToSet already held.
     */
    private static <T> void setUserPersonalAndWorkAddressDetails(T objectToSet, User orgUser) throws APFException {
        Address address = orgUser.getAddress();
        if(address != null) {
            setZohoAttributes(objectToSet, "MOBILE", address.getMobile());
            setZohoAttributes(objectToSet, "ADDRESS", address.getStreetAddr());
            setZohoAttributes(objectToSet, "CITY", address.getCity());
            setZohoAttributes(objectToSet, "STATE_PROVINCE", address.getState());
            setZohoAttributes(objectToSet, "ZIP_POSTAL", address.getPostalCode());
            setZohoAttributes(objectToSet, "PO_BOX", address.getPoBox());
            setZohoAttributes(objectToSet, "HOME_PHONE", address.getPhone());
        }

        Address workAddress = orgUser.getWorkAddress();
        if(workAddress != null) {
            setZohoAttributes(objectToSet, "WORK_LOCATION", workAddress.getLocationName());
            setZohoAttributes(objectToSet, "TITLE", workAddress.getJobTitle());
            setZohoAttributes(objectToSet, "SEATING_LOCATION", workAddress.getSeatingLocation());
            setZohoAttributes(objectToSet, "COMPANY", workAddress.getCompanyName());
            setZohoAttributes(objectToSet, "FAX", workAddress.getFax());
            setZohoAttributes(objectToSet, "TELEPHONE_NUMBER", workAddress.getPhone());
        }
    }

    /**
     * Copies a group's fields under UD column names; DISPLAY_NAME repeats the group name and
     * STATUS holds the boolean from isActive.
     */
    public static <T> void setZohoGroupData(Group group, T objectToSet) throws APFException {
        setZohoAttributes(objectToSet, "ZGID", group.getZGID());
        setZohoAttributes(objectToSet, "GROUP_NAME", group.getGroupName());
        setZohoAttributes(objectToSet, "DISPLAY_NAME", group.getGroupName());
        setZohoAttributes(objectToSet, "GROUP_MEMBERS_COUNT", group.getMemberCount());
        setZohoAttributes(objectToSet, "GROUP_OWNER", group.getGroupOwnerZUID());
        setZohoAttributes(objectToSet, "CREATED_TIME", group.getCreatedTime());
        setZohoAttributes(objectToSet, "DESCRIPTION", group.getDescription());
        setZohoAttributes(objectToSet, "ZAID", group.getZaid());
        setZohoAttributes(objectToSet, "ZOID", group.getZOID());
        setZohoAttributes(objectToSet, "DEPARTMENT_HEAD", group.getDepartmentHead());
        setZohoAttributes(objectToSet, "STATUS", group.isActive());
        setZohoAttributes(objectToSet, "GROUP_TYPE", group.getType());
        setZohoAttributes(objectToSet, "IS_SERVICE_SYNC_ENABLED", group.isServiceSyncEnabled());
    }

    /**
     * Stores whatever getUserLastLoginTime returns, -1 included.
     */
    private static <T> void setUserLastLoginTime(UserAPI userAPI, T objectToSet, User orgUser) throws APFException {
        long userLastLoginTime = getUserLastLoginTime(userAPI, orgUser);
        setZohoAttributes(objectToSet, "LAST_LOGIN_TIME", userLastLoginTime);
    }

    // Returns -1 for inactive users or when the lookup fails
    private static long getUserLastLoginTime(UserAPI userAPI, User orgUser) {
        if(!orgUser.isActive()) {
            return -1L;
        }

        try {
            return userAPI.getUserLastLoginTime(orgUser.getZuid());
        } catch(Exception e) {
            return -1L;
        }
    }

    /**
     * Adds EMPLOYEE_ID and, when non-empty, MANAGER from the extended info of an active user;
     * inactive users and users without extended info get neither.
     */
    private static <T> void setUserExtendedInfoAttributes(UserAPI userAPI, T objectToSet, User orgUser) throws IAMException, APFException {
        if(!orgUser.isActive()){
            LOGGER.log(Level.FINE, "The user :: "+orgUser.getZuid()+", is not active - "+orgUser.getUserStatus());
            return;
        }
        AccountsProto.Account.User.UserExtendedInfo userExtendedInfo = userAPI.getUserExtendedInfo(orgUser.getZuid());
        if(userExtendedInfo == null) {
            return;
        }
        setZohoAttributes(objectToSet, "EMPLOYEE_ID", userExtendedInfo.getEmployeeId());
        if(userExtendedInfo.getManagerZuid() != null && !userExtendedInfo.getManagerZuid().isEmpty()) {
            setZohoAttributes(objectToSet, "MANAGER", userExtendedInfo.getManagerZuid());
        }
    }

    /**
     * Returns the mobile from the user's address, or null when there is no address.
     */
    private static String getMobile(User orgUser) {
        Address address = orgUser.getAddress();
        if(address == null) {
            return null;
        }
        return address.getMobile();
    }

    /**
     * Dispatches on the target type: Row goes through setDataToRow, JSONObject and Map get a put,
     * and anything else throws APFException. For JSONObject a null value removes the key, as
     * org.json does.
     */
    private static <T> void setZohoAttributes(T objectToSet, String key, Object value) throws APFException {
        if(objectToSet instanceof Row) {
            setDataToRow((Row) objectToSet, key, value);
        } else if(objectToSet instanceof JSONObject) {
            ((JSONObject) objectToSet).put(key, value);
        } else if (objectToSet instanceof Map){
            ((Map) objectToSet).put(key, value);
        }else {
            throw new APFException("Invalid object type to set, Either Row or JSONObject is required");
        }
    }

    /**
     * Sets the column only when it was null or differs, leaving equal values untouched; a null
     * value over existing data does clear it, because equals(null) is false.
     */
    private static void setDataToRow(Row dataRow, String key, Object value) {
        Object previousData = dataRow.get(key);
        if(previousData == null) {
            dataRow.set(key, value);
            return;
        }

        if(previousData.equals(value)) {
            return;
        }

        dataRow.set(key, value);
    }

    /**
     * 1 gives "M", 0 gives "F" and any other code "N".
     */
    public static String getGender(int gender) {
        return gender == 1 ? "M" : ( gender == 0 ? "F" : "N");
    }

    /**
     * Reads ALLOW_PARALLEL_SYNC from the run properties; false when the properties are null or the
     * key is missing. A stored value must be a Boolean, since it is cast directly.
     */
    public static boolean allowParallelSync(Properties syncProperties) {
        if(syncProperties == null) {
            return false;
        }
        String allowParallelRunKey = getAllowParallelRunKey();
        return (Boolean) syncProperties.getOrDefault(allowParallelRunKey, false);
    }

    private static String getAllowParallelRunKey() {
        return "ALLOW_PARALLEL_SYNC";
    }
}
