package com.calvodex.wsmfw.apf.sync.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributesUtil;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.scheduler.APFScheduleManager;
import com.calvodex.wsmfw.apf.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.util.JSONUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class APFSyncUtil
{
    
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    
    /**
     * Update Account Linking Attributes Details
     */
    public static void updateAccountLinking(JSONObject configuration,Long appConfigId) throws Exception
    {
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
            // Assumes a linking row already exists for every entity in the request; if getRow
            // finds none, the set call below fails before anything is saved.
            Row accountLinkRow = accountLinkingDO.getRow("APFAccountLinkingConfig",criteria);
            accountLinkRow.set("UD_ATTRIBUTE_ID",accountLinking.getLong("udAttributeID"));
            accountLinkRow.set("LINK_ATTRIBUTE_ID",accountLinking.getLong("linkAppAttributeID"));
            accountLinkingDO.updateRow(accountLinkRow);
        }
        // All entity updates are stored in one write at the end, so a bad entry in the array
        // leaves every row unchanged.
        persistence.update(accountLinkingDO);
    }
    
    public static void setDefaultSyncSettings(Long appConfigId)
    {
        setDefaultSyncSettings(CommonUtil.getPersistence(), appConfigId);
    }

    public static void setDefaultSyncSettings(Persistence persistence, Long appConfigId) 
    {
        try
        {
            LOGGER.log(Level.INFO, "SyncSettings :: Setting default sync settings  initiated for the appConfigId :: {0}", appConfigId);
            DataObject syncSettingsDO = persistence.constructDataObject();
            String appName = APFApplicationUtil.getAppNameByConfigId(appConfigId);
            String advSettingsFilePath = APFCommonUtil.getFilePath(appName.concat(".json"));
            Boolean isFileExists = APFCommonUtil.checkFileExists(advSettingsFilePath);
            // A per-application file named after the app takes priority; without it every app
            // shares the generic default account-linking file, which must then contain an entry
            // for each entity type name used below.
            JSONObject advSettingsJSON = isFileExists ? JSONUtil.parseJSON(advSettingsFilePath) : JSONUtil.parseJSON(APFCommonUtil.getFilePath("defaultAppAccountLinking.json"));
            Boolean hasProvisioning =APFApplicationUtil.hasCapability(appConfigId, ApplicationConstants.APFCapability.IMPORT_SYNC);
            // Read once before the loop, so account linking rows are added for every entity in
            // this run even though the first iteration's write would make this check true.
            Boolean isNoAccountLinkingExists = !isAccountLinkingExists(appConfigId);
            List<APFAppEntity> linkAppEntities = getAppEntities(appConfigId); // linking application entities
            List<APFAppEntity> udAppEntities = getUDAppEntities(); // Ud Application entities . 
            List<Long> zohoDirAppEntities = getZohoDirectoryAppEntities(); // Zoho Directory application entities
            for(int index = 0; index < linkAppEntities.size(); index++)
            {
                APFAppEntity linkAppEntity = linkAppEntities.get(index);
                // Entities are paired by list position: the linking app's entities, the UD
                // entities and the Zoho Directory entities must come back in the same
                // user-then-group order, and the UD list must be at least as long as the linking
                // list or get(index) throws and the whole setup stops.
                APFAppEntity udAppEntity = udAppEntities.get(index);
                DataObject linkAppAttributesDO = APFAttributesUtil.getAttributesDO(linkAppEntity.getAppEntityId());
                DataObject udAttributesDO = APFAttributesUtil.getAttributesDO(udAppEntity.getAppEntityId());
                // getJSONObject throws if the settings file has no section for this entity type,
                // which ends the whole setup through the outer catch.
                JSONObject entityData  = advSettingsJSON.getJSONObject(linkAppEntity.getEntityType().getEntityTypeName()); // settings of this entity type from the advanced settings json
                if(hasProvisioning)
                {
                    JSONObject defaultSyncSettings = entityData.getJSONObject("syncSettings");
                    Row syncSettingsRow = APFCommonUtil.convertJSONToRow("APFSyncSettings", defaultSyncSettings);
                    syncSettingsRow.set("APP_CONFIG_ID", appConfigId);
                    syncSettingsRow.set("APP_ENTITY_ID", linkAppEntity.getAppEntityId());
                    // Missing default templates do not stop setup: the row is saved with whatever
                    // template values came from the JSON, or none, and only an INFO log records
                    // it.
                    try{
                        Long creationTemplateId =  getDefaultTemplateId(zohoDirAppEntities.get(index), "CREATION"); // fetched default creation templateId for the entity from table "ADSUITemplates" where "IS_DEFAULT" = TRUE.
                        syncSettingsRow.set("CREATION_TEMPLATE_ID", creationTemplateId);
                        Long modificationTemplateId =  getDefaultTemplateId(zohoDirAppEntities.get(index), "MODIFICATION"); // fetched default modification templateId for the entity from table "ADSUITemplates" where "IS_DEFAULT" = TRUE.
                        syncSettingsRow.set("MODIFICATION_TEMPLATE_ID", modificationTemplateId);
                    }
                    catch(Exception e){
                        LOGGER.log(Level.INFO, "Exception occured while getting default Template Id's for SyncSettings for the appConfigId = {0}, appEntityId = {1} ",new Object[]{appConfigId , linkAppEntity.getAppEntityId()} );
                    }
                    Long criteriaId  = getCriteriaService().generateCriteriaId(entityData.optString("criteriaProfile"));
                    syncSettingsRow.set("CRITERIA_ID", criteriaId);
                    syncSettingsDO.addRow(syncSettingsRow);
                    // The sync settings row is written here, before its child rows are added,
                    // because SYNC_SETTINGS_ID is only assigned on write and the review-attribute
                    // rows below need it. The returned DataObject replaces the local one so the
                    // generated ID can be read back.
                    syncSettingsDO = persistence.update(syncSettingsDO);
                    Criteria criteria = new Criteria(Column.getColumn("APFSyncSettings", "APP_ENTITY_ID"),linkAppEntity.getAppEntityId(),0);
                    // Looked up by APP_ENTITY_ID rather than by position because the same
                    // DataObject holds the rows of entities handled in earlier iterations.
                    syncSettingsRow = syncSettingsDO.getRow("APFSyncSettings",criteria);
                    Long syncSettingsId = (Long) syncSettingsRow.get("SYNC_SETTINGS_ID");
                    JSONArray updateAttrsJSON = entityData.getJSONArray("updateApprovalAttributes"); // names of the attributes whose updates need approval
                    for(Object attribute : updateAttrsJSON){ // For inserting default update attribute List for the entity type
                        Row updateAttrRow = new Row("APFSyncSettingReviewUpdateAttrDetails");
                        updateAttrRow.set("SYNC_SETTINGS_ID", syncSettingsId);
                        // An attribute name not present for the linking entity gives whatever
                        // getColumnValue returns for a miss, and that value is stored as
                        // ATTRIBUTE_ID unchanged.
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
                        Object udAttrId = APFCommonUtil.getColumnValue(udAttributesDO, "APFAttributes", "ATTRIBUTE_NAME", "ATTRIBUTE_ID", attrMap.getString("udAttribute")); // Getting attribute ID from the name of UD attribute
                        Object appAttrId = APFCommonUtil.getColumnValue(linkAppAttributesDO, "APFAttributes", "ATTRIBUTE_NAME", "ATTRIBUTE_ID", attrMap.getString("appAttribute")); // Getting attribute ID from the name of linking app compare with APFAttributes.
                        attrMapRow.set("APP_CONFIG_ID",appConfigId);
                        attrMapRow.set("APP_ENTITY_ID",linkAppEntity.getAppEntityId());
                        attrMapRow.set("UD_ATTRIBUTE_ID",udAttrId);
                        attrMapRow.set("LINK_ATTRIBUTE_ID",appAttrId);
                        attrMapRow.set("IS_MANDATORY",attrMap.getBoolean("isMandatory"));
                        attrMapRow.set("MAPPING_DIRECTION",attrMap.getInt("mappingDirection"));
                        // Mappings are visible unless the JSON sets isVisible to false;
                        // isMandatory and mappingDirection have no default and must be present.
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
                // One write per entity. A failure on a later entity leaves earlier entities
                // already stored, since the outer catch only logs and nothing is rolled back here.
                persistence.update(syncSettingsDO);
            }
            // The priority-table row is only added for applications that can import sync, matching
            // the sync settings rows created above.
            if(hasProvisioning){
                Long appConfig = appConfigId;
                ApplicationConstants.APFAppType appType = ApplicationConstants.APFAppType.getAppType(appName);
                APFApplicationUtil.insertRowInPriorityTable(appConfig , appType);
            }
            // A schedule is created for every application, with or without import sync capability.
            addDefaultSchedulerConfig(appConfigId, appName);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"SyncSetings :: Exception occured while inserting default sync settings for the appConfigId = " + appConfigId, e);
        }
        LOGGER.log(Level.INFO, "SyncSettings :: Setting default sync settings completed for the appConfigId :: {0}", appConfigId);
    }

    /**
     * Inserts linking rows without checking for existing ones, so calling it when linking is
     * already configured adds a second set for the same config.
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
    
    public static Boolean isAccountLinkingExists(Long appConfigId)
    {
        try
        {
            DataObject accountLinkingDO = CommonUtil.getPersistence().get("APFAccountLinkingConfig",new Criteria(Column.getColumn("APFAccountLinkingConfig", "APP_CONFIG_ID"), appConfigId, 0));
            // Any query failure reports false, which callers treat as no linking configured and
            // may therefore insert default linking rows again.
            return accountLinkingDO.isEmpty() ? false : true;    
   }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while check accountLinkingTable " + e.getMessage(), e);
        }
        return false;    
    }
    
    public static Boolean isSyncSettingsExists(Long appConfigId)
    {
        try
        {
            DataObject accountLinkingDO = CommonUtil.getPersistence().get("APFSyncSettings",new Criteria(Column.getColumn("APFSyncSettings", "APP_CONFIG_ID"), appConfigId, 0));
            // Like isAccountLinkingExists, a failed query is reported as false, the same as having
            // no sync settings.
            return accountLinkingDO.isEmpty() ? false : true;       }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while check accountLinkingTable " + e.getMessage(), e);
        }
        return false;    
    }
    
    public static void addDefaultSchedulerConfig(Long appConfigId, String appName) throws Exception
    {
        String scheduleSettingsFilePath = APFCommonUtil.getFilePath("ScheduleConfig.json");
        JSONObject schConfigData = JSONUtil.parseJSON(scheduleSettingsFilePath);
        // Only the hours value in the shared schedule file is changed, in this in-memory copy;
        // every other app uses the file as it is.
        if(appName.equalsIgnoreCase(ApplicationConstants.APFAppType.ZOHO_DIRECTORY.getAppTypeName())) // Zoho Directory is scheduled every 3 hours
        {
            schConfigData.put("hours", 3);
        }
        JSONObject schProps = getScheduleProps(schConfigData,appConfigId);
        Persistence persistence = CommonUtil.getPersistence();
        DataObject dataObject = new WritableDataObject();
        Row schConfigRow = APFCommonUtil.convertJSONToRow("APFScheduleConfig", schConfigData);
        schConfigRow.set("SCHEDULE_NAME", schProps.getString("scheduleName"));
        dataObject.addRow(schConfigRow);
        // Added first so SCHEDULE_CONFIG_ID is generated before the settings row and the scheduled
        // job refer to it.
        dataObject = persistence.add(dataObject);        
        schConfigRow = dataObject.getRow("APFScheduleConfig");
        Long schConfigId = (Long) schConfigRow.get("SCHEDULE_CONFIG_ID");
        Row schSettingsRow = new Row("APFScheduleSettings");
        schSettingsRow.set("APP_CONFIG_ID", appConfigId);
        schSettingsRow.set("SCHEDULE_CONFIG_ID", schConfigId);
        dataObject.addRow(schSettingsRow);
        HashMap<String, String> jobInputs = getJobInputsForSync(appConfigId, null);
        // The job is registered before SCHEDULE_JOB_ID is saved; if the final update fails, the
        // job exists with no stored reference to it.
        Long scheduleJobId = APFScheduleManager.addOrUpdateSchedule(schProps, jobInputs); // adds the schedule and returns its scheduleJobId
        schConfigRow.set("SCHEDULE_JOB_ID", scheduleJobId);
        dataObject.updateRow(schConfigRow);
        persistence.update(dataObject);
    }
    
        
    /**
     * Gets the criteria details for each app entity
     */
    public static JSONObject getSyncSettingsCriteria(JSONObject appEntityIdVsCriteriaId) throws Exception {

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
        Long zohoDirAppId = APFApplicationUtil.getAppIdByName("ZOHO_DIRECTORY");
        String[] entityTypes = new String[] { ApplicationConstants.APFEntityType.USER.getEntityTypeName(), ApplicationConstants.APFEntityType.GROUP.getEntityTypeName() };

        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFEntity"));
        sq.addSelectColumn(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"));
        // Join type 2 joins APFAppVsEntity to APFEntity. Sorting by ENTITY_ID gives a fixed order,
        // which the callers rely on to pair these IDs by index with the user and group entities of
        // other apps.
        sq.addJoin(new Join("APFEntity", "APFAppVsEntity", new String[] { "ENTITY_ID" }, new String[] { "ENTITY_ID" }, 2));
        sq.addSortColumn(new SortColumn(Column.getColumn("APFEntity", "ENTITY_ID"), true));
        Criteria criteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), zohoDirAppId, 0);
        // Comparator 8 matches ENTITY_NAME against any of the names in the array, so user and
        // group rows come back together.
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
        // -1 marks that no default template was found; callers store it as is.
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
            // If more than one template is flagged default for the action and entity, getRow
            // returns just one of them.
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
       return APFApplicationUtil.getUDAppEntities(Arrays.asList(ApplicationConstants.APFEntityType.USER, ApplicationConstants.APFEntityType.GROUP));
    }
    
    /**
     * Gets the linked app entities for User and group
     * @param appConfigId
     * @return linked app entities
     * @throws APFException
     */
    public static List<APFAppEntity> getAppEntities(Long appConfigId) throws APFException{
        return APFApplicationUtil.getAppEntities(appConfigId, Arrays.asList(ApplicationConstants.APFEntityType.USER, ApplicationConstants.APFEntityType.GROUP));
     }
    
    /**
     * Gets the sync templates for the given app entities
     */
    public static JSONObject getSyncTemplates(JSONArray appEntities) throws Exception {
    	
    	JSONObject templateDetails = new JSONObject();
        List<Long> zohoDirAppEntities = getZohoDirectoryAppEntities();
        Map<Long, JSONObject> templatesList = getTemplatesList(zohoDirAppEntities);
        // appEntities must be no longer than the Zoho Directory entity list and in the same order,
        // since each position is paired with the Zoho entity at that index.
        for (short index = 0; index < appEntities.length(); index++) {
            Long zohoAppEntityId = zohoDirAppEntities.get(index);
            // The cast expects each element to already be a Long; a JSON integer that parses as
            // Integer throws ClassCastException here.
            Long appEntityId = (Long) appEntities.get(index);
            // Null when no templates exist for the Zoho entity; put with a null value removes the
            // key, so that entity is left out of the result.
            JSONObject entityTemplates = templatesList.get(zohoAppEntityId);
            templateDetails.put(String.valueOf(appEntityId), entityTemplates);
        }
        return templateDetails;
    }
}
