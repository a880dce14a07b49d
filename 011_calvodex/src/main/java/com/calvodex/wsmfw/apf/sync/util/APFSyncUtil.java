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

/**
 * Utility methods for application sync: review, search, failed, ignored and
 * attribute listings for a sync configuration, together with account linking,
 * attribute mapping and review action execution.
 */
public class APFSyncUtil
{
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    private static final String PRIMARY_SOURCE_PROFILE = "PRIMARY_SOURCE_RULES";
    private static final String IS_SYNC_DFS_MAP_UPDATED = "IS_SYNC_DFS_MAP_UPDATED";

    public static CriteriaService getCriteriaService()
    {
        return CriteriaAdapter.getCriteriaServiceInstance();
    }

    /**
     * Values that count as an active status. The boolean, the number 1, the string "1" and
     * "ACTIVE" are all listed because the status may arrive in any of these forms.
     */
    private static final List<Object> ALLOWED_STATUS_FOR_ACTIVE = new ArrayList<>();
    static {
        ALLOWED_STATUS_FOR_ACTIVE.add(true);
        ALLOWED_STATUS_FOR_ACTIVE.add(1);
        ALLOWED_STATUS_FOR_ACTIVE.add("1");
        ALLOWED_STATUS_FOR_ACTIVE.add("ACTIVE");
    }

    /**
     * Builds counts for each entity under the keys "user" and "group". Entity types other than
     * these are skipped, and a key is absent when no entity of that type is passed.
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
     * Only user search is supported. For other types, or on any error, an empty JSON object is
     * returned rather than an exception.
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
     * The entity and account linking are loaded outside the try, so failures there reach the
     * caller. Failures while building the list are logged and give an empty object instead.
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
                    // Groups take no search value or sort options, so those arguments only affect
                    // user listings.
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
     * Errors are logged and an empty object is returned. Entity types other than user and group
     * also give an empty object.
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
                    // Group listings are read from the entity's sync base table and take no
                    // paging, search or sort arguments.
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

    private static HashMap<Long,String> getMappedAttributeList(Long appConfigId, APFAppEntity entity) throws DataAccessException
    {
        Criteria criteria;
        DataObject dataObject;
        HashMap<Long, String> mappedAttributeList = new HashMap();
        ArrayList<APFAppEntity> entitiesList = new ArrayList();
        entitiesList.add(entity);
        HashMap<Long, ArrayList<AttribMapping>> attribMappingList = getAttribMapping(appConfigId, entitiesList);
        // The mapping is looked up by entity id, matching the key used by getAttribMapping.
        ArrayList<AttribMapping> attribMapping = attribMappingList.get(entity.getEntityId());

        ArrayList<Long> udAttributeList = new ArrayList();
        Iterator<AttribMapping> iterator = attribMapping.iterator();
        while(iterator.hasNext())
        {
            udAttributeList.add(iterator.next().getUdAttributeId());
        }

        Iterator attributeListIterator = udAttributeList.iterator();

        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAttributes"));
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
            // The result maps each attribute id to its attribute name.
            mappedAttributeList.put((Long) r.get("ATTRIBUTE_ID"), (String) r.get("ATTRIBUTE_NAME"));
        }

        return mappedAttributeList;
    }

    /**
     * Reads the sync settings row for a configuration and an entity name. The row is reached
     * through APFAppVsEntity and APFEntity, since the settings table holds only the app entity id.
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
        // Only the first matching row is used; one settings row is expected for each configuration
        // and entity.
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
     * Errors are logged and an empty object is returned, so callers cannot tell a failure from an
     * empty list.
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
     * Only user and group entities produce attributes. The user variant also receives the entity,
     * while the group variant does not.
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

    public static JSONObject getAccountLinking(Long appConfigId, List<APFAppEntity> appEntities) throws DataAccessException {
        DataObject dataObject;
        JSONObject accountLinking = new JSONObject();
        try
        {
            // One query loads the linking rows for every entity of the configuration.
            // APFAttributes is joined twice under the aliases "linkedAttributes" and
            // "universalAttributes", so the application-side and directory-side attribute rows of
            // the same link can be told apart.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAccountLinkingConfig"));
            sq.setCriteria(new Criteria(Column.getColumn("APFAccountLinkingConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
            sq.addJoin(new Join("APFAccountLinkingConfig", "APFAttributes", new String[]{"LINK_ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, "APFAccountLinkingConfig", "linkedAttributes", Join.LEFT_JOIN));
            sq.addJoin(new Join("APFAccountLinkingConfig", "APFAttributes", new String[]{"UD_ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, "APFAccountLinkingConfig", "universalAttributes", Join.LEFT_JOIN));
            sq.addSelectColumn(Column.getColumn("APFAccountLinkingConfig", "*"));
            sq.addSelectColumn(Column.getColumn("universalAttributes", "*"));
            sq.addSelectColumn(Column.getColumn("linkedAttributes", "*"));
            dataObject = CommonUtil.getPersistence().get(sq);

            // The per-entity AccountLinking is built from the shared DataObject, so the database
            // is read once however many entities are passed.
            for (APFAppEntity apfEntity : appEntities)
            {
                AccountLinking accountLink = new AccountLinking(appConfigId, apfEntity.getAppEntityId(), dataObject);
                JSONObject entity = new JSONObject();
                // A null linking id means no account linking is configured for this entity.
                // Placeholders (-1 and "-") are written instead, so callers can always read every
                // key without a missing-key check.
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
                    entity.put("udAttributeId", -1);
                    entity.put("udAttributeName", "-");
                    entity.put("udAttributeDisplayName", "-");
                    entity.put("udAttributeColumnName", "-");
                    entity.put("linkedAttributeId", -1);
                    entity.put("linkedAttributeName", "-");
                    entity.put("linkedAttributeDisplayName", "-");
                    entity.put("linkedAttributeColumnName", "-");
                }
                // Keyed by entity type name, such as "user" or "group", which callers use to pick
                // the linking for one entity. If two entities share a type, the later one
                // overwrites the earlier.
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
     * For groups, and for any other entity type, the response is an empty object and no action is
     * executed.
     */
    public static JSONObject executeReviewAction(String entityName, JSONObject executeActionData) throws Exception
    {
        JSONObject executeActionResponse = new JSONObject();
        // The entity name must map to a known type. The switch cannot run on a null type, so an
        // unmatched name is not handled by the default branch.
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

    private static JSONObject executeReviewActionUser(JSONObject executeActionData) throws Exception
    {
        JSONObject reviewActionSummary = new JSONObject();
        Long appConfigId = executeActionData.getLong("appConfigId");

        // Review actions run only while no sync is running for this configuration; otherwise a
        // warning status and a message key are returned, and nothing is executed or recounted.
        if(!isSyncRunning(appConfigId))
        {
            // isBulkAction is required in the request data; a missing key makes the JSON lookup
            // throw before any action runs.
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
                List<ApplicationConstants.APFEntityType> entities = new ArrayList<>();
                entities.add(ApplicationConstants.APFEntityType.USER);
                entities.add(ApplicationConstants.APFEntityType.GROUP);
                APFSyncHandler.updateAppConfigResultsEntityCount(appConfigId,entities);
            }
        }
        else
        {
            reviewActionSummary.put("status","warning");
            reviewActionSummary.put("message","appfw.universal_directory.review_settings.execute_action.cannot_execute_when_sync_running");
        }
        return reviewActionSummary;
    }

    public static HashMap<Long,ArrayList<AttribMapping>> getAttribMapping(Long appConfigId,ArrayList<APFAppEntity> appEntities) {
        HashMap<Long, ArrayList<AttribMapping>> attrMappings = new HashMap<Long, ArrayList<AttribMapping>>();
        Criteria criteria;
        DataObject dataObject;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAttrMappingConfig"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            criteria = new Criteria(Column.getColumn("APFAttrMappingConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            // Rows are sorted by UD_ATTRIBUTE_ID, so each entity's mapping list comes back in
            // ascending directory attribute order.
            sq.addSortColumn(new SortColumn(Column.getColumn("APFAttrMappingConfig", "UD_ATTRIBUTE_ID"), true));
            dataObject = CommonUtil.getPersistence().get(sq);
            // With no mapping rows for the configuration, the map stays empty, and even entities
            // that were passed get no entry.
            if (!dataObject.isEmpty()) {
                for (APFAppEntity entity : appEntities) {
                    // Rows are filtered in memory from the single query result rather than queried
                    // again for each entity.
                    Criteria crit = new Criteria(Column.getColumn("APFAttrMappingConfig", "APP_ENTITY_ID"), entity.getAppEntityId(), QueryConstants.EQUAL);
                    Iterator attrMappingItr = dataObject.getRows("APFAttrMappingConfig", crit);
                    ArrayList<AttribMapping> attrMapping = new ArrayList<AttribMapping>();
                    while (attrMappingItr.hasNext()) {
                        Row attrMappingRow = (Row) attrMappingItr.next();
                        attrMapping.add(new AttribMapping(attrMappingRow, null));
                    }
                    // Keyed by entity id (getEntityId), not by the app entity id used in the
                    // filter above. Lookups must use the same key.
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


}
