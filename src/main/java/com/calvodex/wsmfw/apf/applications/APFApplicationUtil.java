/*
 * Static helpers over the APF application tables that build persistence queries, run them through
 * CommonUtil.getPersistence() or a caller-supplied Persistence, and turn the resulting DataObjects
 * into APFAppConfig and APFAppEntity objects, JSON maps, id lists or raw DataObjects. Most config
 * lookups run through the five-argument getConfiguredDirectories and its private query builder,
 * and entity lookups run through getAppEntities and the app-id based variants. Priority upkeep
 * works in pairs: a config's row is inserted with the next free priority, and when a config goes
 * away every larger priority is shifted down by one. Domain deletion moves users to the Universal
 * Directory config in batches, notifies products and clears linked discovered-user rows. The rest
 * keeps small cache entries: config-name and app-id maps with a three-minute timeout, a
 * first-time-addition flag per config, and a global hash of job statuses.
 */
package com.calvodex.wsmfw.apf.applications;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheMetaData;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFAppType;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFApplicationModule;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFCapability;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFEntityAction;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFEntityType;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFSyncLevel;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.DomainDeletionObjectChangeBehavior;
import com.calvodex.wsmfw.apf.common.exception.APFError;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.dto.APFUserPrimarySourceChangeRequest;
import com.calvodex.wsmfw.apf.integration.bean.APFAppConfig;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.util.APFCommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Stateless utility class: every member is static and the only shared state lives in the database
 * and in CacheHandler entries keyed by the constants below.
 */
public class APFApplicationUtil {

    /**
     * Shared logger for the APF module; most failures here are logged and then either rethrown
     * wrapped or turned into a default return value.
     */
    private static Logger logger = Logger.getLogger("APFLogger");
    /**
     * Name of the global cache hash that maps a job id string to its current status string.
     */
    private static final String RUNNING_JOBS = "RUNNING_JOBS";

    /**
     * Status value written by setRunningStatus and tested by isJobRunning; the two statuses are
     * exclusive because each job id holds one hash value.
     */
    private static final String STATUS_RUNNING = "RUNNING";
    /**
     * Status value written by setReRunStatus and tested by isJobReRunning.
     */
    private static final String STATUS_RE_RUN = "RE_RUNNING";

    /**
     * Returns directory-type configs only, with no extra filter, sort or range, by delegating down
     * the overload chain to the five-argument form.
     */
    public static List<APFAppConfig> getConfiguredDirectories() throws Exception {
        return getConfiguredDirectories(null, null, true);
    }

    /**
     * Loads one config of any app type, because isDirectoryOnly is false, and fails fast with
     * INVALID_APP_CONFIG_ID before querying when the id is null.
     */
    public static APFAppConfig getApplicationConfiguration(Long appConfigId) {
        if (appConfigId == null) {
            throw new ADSException(APFError.INVALID_APP_CONFIG_ID);
        }
        try {
            Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            List<APFAppConfig> appconfigs = getConfiguredDirectories(appConfigCriteria, null, false);
            // An unknown id gives an empty list; the exception thrown here is caught by the catch
            // below and reaches the caller as an INTERNAL_ERROR ADSException, not as the plain
            // message.
            if (appconfigs.isEmpty()) {
                throw new ADSException("Invalid app config ID");
            }
            return appconfigs.get(0);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting App Id from App Config Id :: " + e.getMessage(), e);
            throw new ADSException(ADSInternalError.INTERNAL_ERROR, e);
        }
    }

    /**
     * Reads APP_ID straight from the APFAppConfig row through DBUtil; getAppEntities uses a null
     * result here to tell a missing config from a config that has no matching entity.
     */
    public static Long getAppID(Long appConfigID) {
        Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL);
        Long appTypeID = (Long) DBUtil.getColumnValue("APFAppConfig", "APP_ID", criteria);
        return appTypeID;
    }

    /**
     * Returns the SYNC_CLASS column of the APFAppProps row for the application, which holds the
     * name of the hook implementation class.
     */
    public static String getHookImplClassForApp(Long appId) {
        Criteria appPropsCrit = new Criteria(Column.getColumn("APFAppProps", "APP_ID"), appId, QueryConstants.EQUAL);
        return (String) DBUtil.getColumnValue("APFAppProps", "SYNC_CLASS", appPropsCrit);
    }

    /**
     * Returns the LOGO_CLASS of the application behind each config id, in the order of the input
     * list, using one joined query and then looking each id up inside the result.
     */
    public static List<String> getLogoClasses(List<Long> appConfigIds) throws Exception {
        List<String> logoClasses = new ArrayList<>();
        try {
            SelectQuery applicationsSQ = new SelectQueryImpl(Table.getTable("APFAppConfig"));
            applicationsSQ.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
            applicationsSQ.addSelectColumn(Column.getColumn("APFApplications", "LOGO_CLASS"));
            applicationsSQ.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
            applicationsSQ.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));
            applicationsSQ.addJoin(new Join("APFAppConfig", "APFApplications", new String[] {"APP_ID"}, new String[] {"APP_ID"}, Join.INNER_JOIN));

            // One IN query fetches every config and its application row, so the loop below works
            // only on the in-memory DataObject and makes no further database calls.
            Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigIds.toArray(), QueryConstants.IN);
            applicationsSQ.setCriteria(appConfigCriteria);

            DataObject applicationsDO = CommonUtil.getPersistence().get(applicationsSQ);

            // Rows are read per id to keep the output aligned with the input order; an id listed
            // twice yields its logo twice.
            appConfigIds.forEach((appConfigId) -> {
                Criteria appConfigIdCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
                try {
                    Row appConfigRow = applicationsDO.getRow("APFAppConfig", appConfigIdCriteria);
                    // getRow with the config row as the second argument follows the APP_ID join to
                    // the matching APFApplications row.
                    Row appRow = applicationsDO.getRow("APFApplications", appConfigRow);
                    String logoClass = (String) appRow.get("LOGO_CLASS");
                    logoClasses.add(logoClass);
                } catch (Exception e1) {
                    // A lookup failure for one id escapes the lambda as a RuntimeException and
                    // ends the loop; the outer catch only logs a warning, so the caller gets the
                    // logos collected up to that point.
                    throw new RuntimeException(e1);
                }
            });
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured while getting logo class for the following appConfigIds = " + appConfigIds, e);
        }
        return logoClasses;
    }

    /**
     * Lists the Universal Directory application's entities, optionally limited to some entity
     * types, as APFAppEntity objects built from the joined result.
     */
    public static List<APFAppEntity> getUDAppEntities(List<ApplicationConstants.APFEntityType> entityTypes) throws Exception {
        List<APFAppEntity> udAppEntities = new ArrayList<>();

        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFApplications"));
        // Selecting all columns of every joined table gives APFAppEntity the entity, mapping and
        // sync-props rows it reads from the DataObject.
        sq.addSelectColumn(Column.getColumn(null, "*"));
        // Left joins keep the application row even when it has no entity mapping, entity row or
        // sync props.
        sq.addJoin(new Join("APFApplications", "APFAppVsEntity", new String[]{"APP_ID" }, new String[]{"APP_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[]{"ENTITY_ID" }, new String[]{"ENTITY_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("APFAppVsEntity", "APFAppEntitySyncProps", new String[]{"APP_ENTITY_ID" }, new String[]{"APP_ENTITY_ID"}, Join.LEFT_JOIN));
        sq.addSortColumn(new SortColumn(Column.getColumn("APFEntity", "ENTITY_ID"), true));

        // Rows are limited to the application whose APP_NAME equals the Universal Directory type
        // name.
        Criteria criteria = new Criteria(Column.getColumn("APFApplications", "APP_NAME"), APFAppType.ZOHO_DIRECTORY.getAppTypeName(), QueryConstants.EQUAL);

        if (entityTypes != null && !entityTypes.isEmpty()) {
            Criteria entityCriteria;
            // A single type uses EQUAL and several types use IN on ENTITY_NAME; a null or empty
            // list adds no entity filter, so all entities are returned.
            if (entityTypes.size() == 1) {
                entityCriteria = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityTypes.get(0).getEntityTypeName(), QueryConstants.EQUAL);
            } else {
                String[] entityTypesArray = entityTypes.stream().map(APFEntityType::getEntityTypeName).toArray(String[]::new);
                entityCriteria = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityTypesArray, QueryConstants.IN);
            }

            criteria = criteria.and(entityCriteria);
        }

        sq.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistence().get(sq);

        // Each APFAppVsEntity row produces one APFAppEntity built from its ENTITY_ID and the whole
        // DataObject; entity ids come out in ascending order because of the sort above.
        Iterator appVsEntityItr = dataObject.getRows("APFAppVsEntity");
        while (appVsEntityItr.hasNext()) {
            Row appVsEntityRow = (Row) appVsEntityItr.next();
            Long entityId = (Long) appVsEntityRow.get("ENTITY_ID");

            udAppEntities.add(new APFAppEntity(entityId, dataObject));
        }
        return udAppEntities;
    }

    /**
     * Returns every entity mapped to the config's application; same as passing a null type list.
     */
    public static List<APFAppEntity> getAppEntities(Long appConfigId) throws APFException {
        return getAppEntities(appConfigId, null);
    }

    /**
     * Returns the first entity of the given type. When the config exists but has no such entity,
     * the empty list makes get(0) throw IndexOutOfBoundsException.
     */
    public static APFAppEntity getAppEntity(Long appConfigId, APFEntityType apfEntityType) throws APFException {
        return getAppEntities(appConfigId, Arrays.asList(apfEntityType)).get(0);
    }

    /**
     * Core entity lookup for one config: it joins the config to its application's entity mappings,
     * entities and sync props, and wraps each mapping as an APFAppEntity.
     */
    public static List<APFAppEntity> getAppEntities(Long appConfigId, List<ApplicationConstants.APFEntityType> apfEntityTypes) throws APFException {
        try {
            List<APFAppEntity> entities = new ArrayList<>();

            // Only the columns APFAppEntity needs are selected, which keeps the query narrower
            // than a select-all over four tables.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAppConfig"));
            sq.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
            sq.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));

            sq.addSelectColumn(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"));
            sq.addSelectColumn(Column.getColumn("APFAppVsEntity", "APP_ID"));
            sq.addSelectColumn(Column.getColumn("APFAppVsEntity", "ENTITY_ID"));

            sq.addSelectColumn(Column.getColumn("APFEntity", "ENTITY_ID"));
            sq.addSelectColumn(Column.getColumn("APFEntity", "ENTITY_NAME"));
            sq.addSelectColumn(Column.getColumn("APFEntity", "DISPLAY_NAME"));

            sq.addSelectColumn(Column.getColumn("APFAppEntitySyncProps", "APP_ENTITY_ID"));
            sq.addSelectColumn(Column.getColumn("APFAppEntitySyncProps", "BASE_TABLE_NAME"));
            sq.addSelectColumn(Column.getColumn("APFAppEntitySyncProps", "SYNC_BASE_TABLE_NAME"));
            sq.addSelectColumn(Column.getColumn("APFAppEntitySyncProps", "SYNC_BUFFER_TABLE_NAME"));
            sq.addSelectColumn(Column.getColumn("APFAppEntitySyncProps", "SYNC_REVIEW_DISPLAY_NAME_COLUMN"));
            sq.addSelectColumn(Column.getColumn("APFAppEntitySyncProps", "DATA_TRANSFER_CLASS"));
            sq.addSelectColumn(Column.getColumn("APFAppEntitySyncProps", "SYNC_LEVEL"));

            // Left joins keep the config row even when its application has no mapped entities,
            // which is what the empty-result check below relies on.
            sq.addJoin(new Join("APFAppConfig", "APFAppVsEntity", new String[] {"APP_ID"}, new String[] {"APP_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[] {"ENTITY_ID"}, new String[] {"ENTITY_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("APFAppVsEntity", "APFAppEntitySyncProps", new String[] {"APP_ENTITY_ID"}, new String[] {"APP_ENTITY_ID"},
                            Join.LEFT_JOIN));

            Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            // With a type filter, a single type adds an EQUAL condition on ENTITY_NAME and several
            // types add an IN condition holding every type name.
            if (apfEntityTypes != null && !apfEntityTypes.isEmpty()) {

                Criteria entityCrit = null;
                if (apfEntityTypes.size() == 1) {
                    entityCrit = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), apfEntityTypes.get(0).getEntityTypeName(), QueryConstants.EQUAL);
                } else {
                    String[] entityNamesArray = apfEntityTypes.stream().map(ApplicationConstants.APFEntityType::getEntityTypeName).toArray(String[]::new);
                    criteria = criteria.and(Column.getColumn("APFEntity", "ENTITY_NAME"), entityNamesArray, QueryConstants.IN);
                }
                criteria = criteria.and(entityCrit);
            }
            sq.setCriteria(criteria);
            // Sorting by ENTITY_ID makes the order of the returned entities stable across calls.
            sq.addSortColumn(new SortColumn(Column.getColumn("APFEntity", "ENTITY_ID"), true));

            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            // Without a type filter this is empty only when no APFAppConfig row matched, because the
            // left joins never drop the config row; with one, an existing config may match no entity.
            if (dataObject.isEmpty()) {
                // With a type filter, an empty result from an existing config is a valid "no such
                // entity" answer; getAppID returning null means the config itself is unknown, and
                // that case throws.
                if (apfEntityTypes != null && !apfEntityTypes.isEmpty() && getAppID(appConfigId) != null) {
                    return entities;
                }
                throw new APFException("Invalid app config ID");
            }

            // One APFAppEntity is built per APFAppVsEntity row, each reading its own entity and
            // sync-props rows out of the shared DataObject.
            Iterator appVsEntityItr = dataObject.getRows("APFAppVsEntity");

            while (appVsEntityItr.hasNext()) {
                Row appVsEntityRow = (Row) appVsEntityItr.next();
                Long entityId = (Long) appVsEntityRow.get("ENTITY_ID");

                entities.add(new APFAppEntity(entityId, dataObject));
            }
            return entities;
        } catch (APFException apfException) {
            throw apfException;
        } catch (Exception e) {
            throw new APFException("Exception while getting app entity list", e);
        }

    }

    /**
     * Converts the entity name to its APFEntityType and delegates to the typed overload.
     */
    public static Long getAppEntityId(Long appConfigId, String entityName) throws Exception {
        return getAppEntityId(appConfigId, APFEntityType.getEntityType(entityName));
    }

    /**
     * Returns the APP_ENTITY_ID of the config's entity of the given type, or null when the config
     * exists but has no such entity; an unknown config id makes getAppEntities throw.
     */
    public static Long getAppEntityId(Long appConfigId, ApplicationConstants.APFEntityType apfEntity) throws Exception {
        List<APFAppEntity> appEntityList = getAppEntities(appConfigId, Collections.singletonList(apfEntity));
        return appEntityList.isEmpty() ? null : appEntityList.get(0).getAppEntityId();
    }
    
    /**
     * Maps each entity returned by getAppEntities to its APP_ENTITY_ID, keeping the ascending
     * ENTITY_ID order of that query.
     */
    public static List<Long> getAppEntitiesIdList(Long appConfigId, List<ApplicationConstants.APFEntityType> apfEntityTypes) throws APFException {
        List<APFAppEntity> appEntities = getAppEntities(appConfigId, apfEntityTypes);
        return appEntities.stream()
                          .map(APFAppEntity::getAppEntityId)
                          .collect(Collectors.toList());
    }

    /**
     * Looks up the APP_ID of the application whose APP_NAME matches exactly; the application row
     * is expected to exist, since the row is read without a null check.
     */
    public static Long getAppIdByName(String appName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFApplications"));
        sq.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));

        Criteria criteria = new Criteria(Column.getColumn("APFApplications", "APP_NAME"), appName, QueryConstants.EQUAL);
        sq.setCriteria(criteria);

        DataObject dataObject = CommonUtil.getPersistence().get(sq);
        Row appRow = dataObject.getRow("APFApplications");
        return (Long) appRow.get("APP_ID");
    }

    /**
     * Resolves a config id to its application's APP_NAME through an inner join; an unknown id
     * throws a RuntimeException instead of returning null.
     */
    public static String getAppNameByConfigId(Long appConfigId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAppConfig"));
        sq.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
        sq.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
        sq.addJoin(new Join("APFAppConfig", "APFApplications", new String[] {"APP_ID" }, new String[] {"APP_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        sq.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistence().get(sq);
        if(dataObject.isEmpty()) {
            throw new RuntimeException("Invalid app config Id");
        }
        Row applicationsRow = dataObject.getRow("APFApplications");
        return (String) applicationsRow.get("APP_NAME");
    }

    /**
     * Pages through directory configs: passes the Range on while keeping directory-only filtering
     * and leaving out criteria, sort and capability.
     */
    public static List<APFAppConfig> getConfiguredDirectories(Range range) throws Exception {
        return getConfiguredDirectories(null, null, true, null, range);
    }

    /**
     * Overload without a capability filter or range.
     */
    public static List<APFAppConfig> getConfiguredDirectories(Criteria criteria, SortColumn sortColumn, Boolean isDirectoryOnly) throws Exception {
        return getConfiguredDirectories(criteria, sortColumn, isDirectoryOnly, null);
    }
    
    /**
     * Overload without a range; this is the form used by the cache builders and
     * getConfiguredAppIds.
     */
    public static List<APFAppConfig> getConfiguredDirectories(Criteria criteria, SortColumn sortColumn, Boolean isDirectoryOnly, APFCapability capability) throws Exception {
       return getConfiguredDirectories(criteria, sortColumn, isDirectoryOnly, capability, null);
    }
    
    /**
     * Runs the shared query built by getConfiguredDirectoriesSelectQuery and wraps each
     * APFAppConfig row as an APFAppConfig, passing the whole DataObject so the joined application
     * row can be read.
     */
    public static List<APFAppConfig> getConfiguredDirectories(Criteria criteria, SortColumn sortColumn, Boolean isDirectoryOnly, APFCapability capability, Range range) throws Exception {

        List<APFAppConfig> appConfigList = new ArrayList<>();

        SelectQuery appConfigSQ = getConfiguredDirectoriesSelectQuery(criteria, sortColumn, isDirectoryOnly, capability, range);
        DataObject appConfigDO = CommonUtil.getPersistence().get(appConfigSQ);

        Iterator<Row> appConfigItr = appConfigDO.getRows("APFAppConfig");

        while (appConfigItr.hasNext()) {
            Row appConfigRow = appConfigItr.next();
            appConfigList.add(new APFAppConfig(appConfigRow, appConfigDO));
        }

        return appConfigList;
    }
    
    public static Long getConfiguredDirectoriesCount() throws Exception {
        return getConfiguredDirectoriesCount(null, true, null);
    }

    /**
     * Counts the configs the same filters would return, reusing the query builder without sort or
     * range so the count covers all matches rather than one page.
     */
    public static Long getConfiguredDirectoriesCount(Criteria criteria, Boolean isDirectoryOnly, APFCapability capability) throws Exception {
        SelectQuery appConfigSQ = getConfiguredDirectoriesSelectQuery(criteria, null, isDirectoryOnly, capability, null);
        return (long) DBUtil.getUnmodifiedQueryCount(appConfigSQ);
    }

    /**
     * Builds the shared config query: an inner join to the application, then optional
     * directory-type and capability conditions ANDed onto the caller's criteria, then optional
     * sort and range.
     */
    private static SelectQuery getConfiguredDirectoriesSelectQuery(Criteria criteria, SortColumn sortColumn, Boolean isDirectoryOnly, APFCapability capability, Range range) throws Exception {
        SelectQuery appConfigSQ = new SelectQueryImpl(Table.getTable("APFAppConfig"));
        appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfig", "*"));
        appConfigSQ.addSelectColumn(Column.getColumn("APFApplications", "*"));
        appConfigSQ.addJoin(new Join("APFAppConfig", "APFApplications", new String[] {"APP_ID"}, new String[] {"APP_ID"}, Join.INNER_JOIN));
        
        // Directory-only mode keeps applications whose APP_TYPE equals DIRECTORY_APP_TYPE; the
        // condition becomes the whole criteria when the caller passed none.
        if(isDirectoryOnly) {
            Criteria directoryCriteria = new Criteria(Column.getColumn("APFApplications", "APP_TYPE"), ApplicationConstants.DIRECTORY_APP_TYPE, QueryConstants.EQUAL);
            criteria = Objects.isNull(criteria) ? directoryCriteria : criteria.and(directoryCriteria);
        }

        // The capability filter uses inner joins, so only configs that have a mapping to the named
        // capability with IS_ENABLED true are returned; a missing or disabled mapping drops the
        // config.
        if(capability != null) {
            Join appConfigVsCapabilityJoin = new Join("APFAppConfig", "APFAppConfigVsCapability", new String[] {"APP_CONFIG_ID"}, 
                                                                    new String[] {"APP_CONFIG_ID"}, Join.INNER_JOIN);
            Join capabilityJoin = new Join("APFAppConfigVsCapability", "APFCapabilities", new String[] {"CAPABILITY_ID"}, 
                                                                    new String[] {"CAPABILITY_ID"}, Join.INNER_JOIN);
            appConfigSQ.addJoin(appConfigVsCapabilityJoin);
            appConfigSQ.addJoin(capabilityJoin);

            Criteria capabilityCriteria = new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), 
                                                                        capability.getCapabilityName(), QueryConstants.EQUAL);
            capabilityCriteria = capabilityCriteria.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), true, QueryConstants.EQUAL));
            criteria = criteria == null ? capabilityCriteria : criteria.and(capabilityCriteria);
        }

        // With no caller criteria, no directory flag and no capability, the query has no WHERE
        // condition and returns every config.
        if (criteria != null) {
            appConfigSQ.setCriteria(criteria);
        }

        if (sortColumn != null) {
            appConfigSQ.addSortColumn(sortColumn);
        }

        // A Range limits the rows fetched, which is how getConfiguredDirectories(Range) pages its
        // results.
        if(Objects.nonNull(range)) {
            appConfigSQ.setRange(range);
        }
        return appConfigSQ;
    }

    /**
     * Returns the ids of every application that has at least one config, of any app type.
     */
    public static Set<Long> getConfiguredAppIds() throws Exception {
        return getConfiguredAppIds(null);
    }

    public static Set<Long> getConfiguredAppIds(Criteria criteria) throws Exception {
        return getConfiguredAppIds(criteria, null);
    }
    
    /**
     * Collects the application id of each matching config into a set, so several configs of one
     * application give a single id.
     */
    public static Set<Long> getConfiguredAppIds(Criteria criteria, APFCapability capability) throws Exception {
        List<APFAppConfig> apfAppConfigList = getConfiguredDirectories(criteria, null, false, capability);
        Set<Long> appIdsList = new HashSet<>();
        for (APFAppConfig apfAppConfig : apfAppConfigList) {
            appIdsList.add(apfAppConfig.getApplication().getAppId());
        }
        return appIdsList;
    }
    
    /**
     * Deprecated check for whether a config has the named capability mapped and enabled; any
     * failure is logged and reported as false rather than thrown.
     */
    @Deprecated
    public static Boolean hasCapability(Long appConfigId, ApplicationConstants.APFCapability capability) throws Exception {
        try {
            SelectQuery capabilityQuery = DBUtil.getJoinQuery("APFAppConfig", "APFAppConfigVsCapability", "APP_CONFIG_ID", "APP_CONFIG_ID", Join.INNER_JOIN, null);
            capabilityQuery.addJoin(new Join("APFAppConfigVsCapability", "APFCapabilities",
                                             new String[] {"CAPABILITY_ID"}, new String[] {"CAPABILITY_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            // Both extra conditions are ANDed with the config id condition, so a row only comes
            // back when the capability name matches and IS_ENABLED is true.
            criteria = criteria.and(new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), capability.getCapabilityName(), QueryConstants.EQUAL, false));
            criteria = criteria.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL, false));

            capabilityQuery.setCriteria(criteria);
            capabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_ID"));

            capabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"));

            DataObject capabilityDO = CommonUtil.getPersistence().get(capabilityQuery);

            // The APFCapabilities table shows up in the result only when at least one joined row
            // met all three conditions.
            if (capabilityDO.containsTable("APFCapabilities")) {
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting App Id from App Config Id :: " + e.getMessage(), e);
        }

        return false;
    }

    /**
     * Closes the gap in APP_PRIORITY left by a removed config: every config with a larger priority
     * is moved down by one. Example: priorities 1,2,3,4 with 2 removed become 1,2,3 for the old
     * 1,3,4.
     */
    public static void updateAppPriority(Long deletedAppConfigId) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAppConfig"));
            sq.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
            sq.addSelectColumn(Column.getColumn("APFAppConfig", "APP_PRIORITY"));

            SortColumn sortCol = new SortColumn(Column.getColumn("APFAppConfig", "APP_PRIORITY"), true);
            sq.addSortColumn(sortCol);

            // All configs are loaded sorted by priority, and the removed config's priority is
            // taken from these rows, so its row must still be present when this runs.
            DataObject appConfigDO = CommonUtil.getPersistence().get(sq);
            Object deletedAppPriority = APFCommonUtil.getColumnValue(appConfigDO, "APFAppConfig", "APP_CONFIG_ID", "APP_PRIORITY", deletedAppConfigId);

            // The filter runs against the in-memory DataObject, so only rows ranked above the
            // removed config are changed.
            Criteria reorderCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_PRIORITY"), deletedAppPriority, QueryConstants.GREATER_THAN);

            Iterator<Row> appConfigItr = appConfigDO.getRows("APFAppConfig", reorderCriteria);

            while (appConfigItr.hasNext()) {
                Row appConfigRow = appConfigItr.next();
                Integer appPriority = (Integer) appConfigRow.get("APP_PRIORITY");
                appConfigRow.set("APP_PRIORITY", appPriority - 1);//Priorities greater than the deleted ones are reduced by 1;
                appConfigDO.updateRow(appConfigRow);

            }

            // All changed rows are written in one update; a failure anywhere is logged at SEVERE
            // and swallowed, which leaves the stored priorities as they were if the failure came
            // before this call.
            CommonUtil.getPersistence().update(appConfigDO);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while adjusting APP_PRIORITY .Deleted AppConfigId = " + deletedAppConfigId, e);
        }
    }

    /**
     * Uses the default persistence.
     */
    public static Boolean isDirectory(Long appConfigId) throws Exception {
        return isDirectory(appConfigId,null);
    }

    /**
     * Tells whether the config's application is a directory by comparing APP_TYPE with
     * DIRECTORY_APP_TYPE; a caller-supplied Persistence is used when given, otherwise the common
     * one.
     */
    public static Boolean isDirectory(Long appConfigId, Persistence persistence) throws Exception {

        persistence = (persistence == null) ? CommonUtil.getPersistence() : persistence;
        SelectQuery appConfigSQ = new SelectQueryImpl(Table.getTable("APFAppConfig"));
        appConfigSQ.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
        appConfigSQ.addSelectColumn(Column.getColumn("APFApplications", "APP_TYPE"));
        appConfigSQ.addJoin(new Join("APFAppConfig", "APFApplications", new String[] {"APP_ID"}, new String[] {"APP_ID"}, Join.INNER_JOIN));

        Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        appConfigSQ.setCriteria(appConfigCriteria);
        DataObject appConfigDO = persistence.get(appConfigSQ);
        // The application row is read without a null check, so the config id is expected to exist.
        Row appRow = appConfigDO.getRow("APFApplications");
        Long appType = (Long) appRow.get("APP_TYPE");
        return Objects.equals(appType, ApplicationConstants.DIRECTORY_APP_TYPE);
    }

    public static Integer getNextPriority(String priorityColumn) {
        return getNextPriority(priorityColumn, null);
    }

    /**
     * Returns one more than the largest value in the given priority column, ignoring the -1
     * marker. Example: stored values 3, -1 and 5 give 6.
     */
    public static Integer getNextPriority(String priorityColumn, Persistence persistence) {
        persistence = (persistence == null) ? CommonUtil.getPersistence() : persistence;
        Integer priority = 1;

        try {
            SelectQuery appConfigPrioritiesSQ = new SelectQueryImpl(Table.getTable("APFAppConfigSyncPriorities"));

            appConfigPrioritiesSQ.addSelectColumn(Column.getColumn("APFAppConfigSyncPriorities", "APP_CONFIG_ID"));
            appConfigPrioritiesSQ.addSelectColumn(Column.getColumn("APFAppConfigSyncPriorities", priorityColumn));
            // Sorting descending puts the highest priority in the first row, which is the one read
            // below.
            appConfigPrioritiesSQ.addSortColumn(new SortColumn(Column.getColumn("APFAppConfigSyncPriorities", priorityColumn), false));

            Criteria criteria = new Criteria(Column.getColumn("APFAppConfigSyncPriorities", priorityColumn), -1, QueryConstants.NOT_EQUAL);
            appConfigPrioritiesSQ.setCriteria(criteria);
            DataObject appConfigPrioritiesDO = persistence.get(appConfigPrioritiesSQ);

            // With no rows, getRow yields null and reading from it throws; the catch logs at INFO
            // and the default of 1 is returned, so the first ranked config gets priority 1.
            Row appConfigPriorityRow = appConfigPrioritiesDO.getRow("APFAppConfigSyncPriorities");
            priority = (Integer) appConfigPriorityRow.get(priorityColumn) + 1;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured while getting Next priority. The flow continues .Priority Column Name = " + priorityColumn);
        }
        return priority;
    }

    /**
     * Closes priority gaps in both sync-priority columns after a config is removed, working on one
     * DataObject loaded from the whole table; failures are logged and swallowed.
     */
    public static void updateAppConfigSyncPriorities(Long deletedAppConfigId) {
        try {
            DataObject appConfigSyncPriorityDO = DBUtil.getDataObject("APFAppConfigSyncPriorities", null, null);
            Persistence persistence = CommonUtil.getPersistence();

            // Both columns are shifted on the same DataObject and each call persists it, so the
            // second call writes the first column's changes again along with its own.
            updateAppConfigSyncPriority(persistence, appConfigSyncPriorityDO, "PRIMARY_SOURCE_PRIORITY", deletedAppConfigId);
            updateAppConfigSyncPriority(persistence, appConfigSyncPriorityDO, "ATTRIBUTE_PRIORITY", deletedAppConfigId);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while reordering AppConfigSyncPriorities .Deleted AppConfigId = " + deletedAppConfigId, e);
        }
    }

    /**
     * Shifts down by one every value in one priority column that is above the removed config's
     * value, skipping -1 entries.
     */
    private static void updateAppConfigSyncPriority(Persistence persistence, DataObject appConfigSyncDO, String priorityColName, Long deletedAppConfigId) throws Exception {

        Integer deletedPriotity = (Integer) APFCommonUtil.getColumnValue(appConfigSyncDO, "APFAppConfigSyncPriorities", "APP_CONFIG_ID", priorityColName, deletedAppConfigId);

        // A null value (no row, or column unset) or a value below 1, such as the -1 marker, means
        // the config held no rank in this column, so nothing needs shifting.
        if (deletedPriotity == null || deletedPriotity < 1)//Priorities below 1 are not reordered
            return;

        // Sorting ascending makes the rows be visited from the lowest rank up, so ranks are
        // lowered in order.
        appConfigSyncDO.sortRows("APFAppConfigSyncPriorities", new SortColumn[] {new SortColumn(Column.getColumn("APFAppConfigSyncPriorities", priorityColName), true)});

        Criteria reorderCriteria = new Criteria(Column.getColumn("APFAppConfigSyncPriorities", priorityColName), deletedPriotity, QueryConstants.GREATER_THAN)
                                                      .and(new Criteria(Column.getColumn("APFAppConfigSyncPriorities", priorityColName), -1, QueryConstants.NOT_EQUAL));

        // Example: PRIMARY_SOURCE_PRIORITY values 1,2,3 with the config at 1 removed change the 2
        // and 3 to 1 and 2, while a -1 row is untouched.
        Iterator<Row> appConfigSyncItr = appConfigSyncDO.getRows("APFAppConfigSyncPriorities", reorderCriteria);

        while (appConfigSyncItr.hasNext()) {
            Row syncPriorityRow = appConfigSyncItr.next();
            Integer priority = (Integer) syncPriorityRow.get(priorityColName);

            syncPriorityRow.set(priorityColName, priority - 1); //Priorities greater than the deleted ones are reduced by 1;
            appConfigSyncDO.updateRow(syncPriorityRow);
        }

        persistence.update(appConfigSyncDO);
    }

    /**
     * Adds a config's row to APFAppConfigSyncPriorities; the app type is looked up from the config
     * id when the caller passes null.
     */
    public static void insertRowInPriorityTable(Long appConfigId, APFAppType appType) {
        try {
            Persistence persistence = CommonUtil.getPersistence();
            if (Objects.isNull(appType)) {
                appType = getAppTypeFromAppConfigID(appConfigId);
            }
            Row appConfigPriorityRow = new Row("APFAppConfigSyncPriorities");
            // The Universal Directory config gets the -1 marker for ATTRIBUTE_PRIORITY, which
            // keeps it out of next-priority and shifting logic; any other config goes after the
            // current highest attribute priority.
            Integer priority = Objects.equals(appType, APFAppType.ZOHO_DIRECTORY) ? -1 : getNextPriority("ATTRIBUTE_PRIORITY");
            appConfigPriorityRow.set("APP_CONFIG_ID", appConfigId);
            appConfigPriorityRow.set("ATTRIBUTE_PRIORITY", priority);
            // Only directory-type configs are ranked as a primary source; for other configs
            // PRIMARY_SOURCE_PRIORITY is left unset.
            if (isDirectory(appConfigId, persistence)) {
                priority = getNextPriority("PRIMARY_SOURCE_PRIORITY");
                appConfigPriorityRow.set("PRIMARY_SOURCE_PRIORITY", priority);
            }
            // Passing a new WritableDataObject holding the row to update inserts it; failures are
            // logged at SEVERE and the row is not added.
            DataObject appConfigprioritieisDO = new WritableDataObject();
            appConfigprioritieisDO.addRow(appConfigPriorityRow);
            persistence.update(appConfigprioritieisDO);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while inserting a row in APFAPPCONFIGSYNCPRIORITIES  Table for the AppConfigId = " + appConfigId, e);
        }
    }

    /**
     * Keeps the config's sync-priority row in step with its IMPORT_SYNC capability: it inserts a
     * row when the capability is enabled and none exists, and deletes the row and closes the gap
     * when the capability is gone.
     */
    public static void updateAppConfigSyncPriority(Long appConfigId) {
        try {
            Persistence persistence = CommonUtil.getPersistence();
            SelectQuery appConfigPrioritiesSQ = new SelectQueryImpl(Table.getTable("APFAppConfigSyncPriorities"));

            appConfigPrioritiesSQ.addSelectColumn(Column.getColumn("APFAppConfigSyncPriorities", "*"));
            Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfigSyncPriorities", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            appConfigPrioritiesSQ.setCriteria(appConfigCriteria);
            DataObject appConfigPrioritiesDO = persistence.get(appConfigPrioritiesSQ);
            // Uses the deprecated hasCapability, which reports false on any lookup error, so an
            // error here is treated as the capability being absent.
            Boolean hasProvisioning = hasCapability(appConfigId, ApplicationConstants.APFCapability.IMPORT_SYNC);
            Row priorityRow = appConfigPrioritiesDO.getRow("APFAppConfigSyncPriorities", appConfigCriteria);
            if(Objects.isNull(priorityRow)){
                if (hasProvisioning) {
                    insertRowInPriorityTable(appConfigId, null);
                }
            } else if (!hasProvisioning && Objects.nonNull(priorityRow)) {
                // Row is present but capability is not there
                appConfigPrioritiesDO.deleteRow(priorityRow);
                // Priorities are shifted before the deletion is persisted, because
                // updateAppConfigSyncPriorities reloads the table and reads this config's priority
                // from its stored row; once deleted, that read would find nothing and no gap would
                // be closed.
                updateAppConfigSyncPriorities(appConfigId);
                persistence.update(appConfigPrioritiesDO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while updating AppConfigSyncPriority row for the appConfig Id :: " + appConfigId, e);
        }
    }

    /**
     * Returns one JSON object per config matching the caller's criteria, sorted by config name,
     * with icons converted through APFAppHandler.getBase64AppIcon and application fields merged
     * in.
     */
    public static ArrayList getAppConfig(Criteria criteria) throws Exception {

        ArrayList<JSONObject> appConfigArray = new ArrayList<>();
        try {

            SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAppConfig"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.addJoin(new Join("APFAppConfig", "APFApplications", new String[] {"APP_ID"}, new String[] {"APP_ID"}, Join.INNER_JOIN));
            sq.setCriteria(criteria);
            sq.addSortColumn(new SortColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"), true));
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            // No match gives an empty list rather than an error.
            if (dataObject.isEmpty()) {
                return appConfigArray;
            }
            Iterator<Row> appConfigRows = dataObject.getRows("APFAppConfig");
            while (appConfigRows.hasNext()) {
                JSONObject appConfig = new JSONObject();
                Row appConfigRow = appConfigRows.next();
                Long appId = (Long) appConfigRow.get("APP_ID");
                // The application row is found by the config's APP_ID inside the same result, so
                // configs sharing an application all read the same row.
                Row applicationRow = dataObject.getRow("APFApplications", new Criteria(Column.getColumn("APFApplications", "APP_ID"), appId, QueryConstants.EQUAL));
                appConfig.put("appConfigId", appConfigRow.get("APP_CONFIG_ID"));
                appConfig.put("appConfigName", appConfigRow.get("APP_CONFIG_NAME"));
                appConfig.put("appBigIcon", APFAppHandler.getBase64AppIcon(appConfigRow.getString("APP_BIG_ICON")));
                appConfig.put("appSmallIcon", APFAppHandler.getBase64AppIcon(appConfigRow.getString("APP_SMALL_ICON")));
                appConfig.put("isAppConfigEnabled", appConfigRow.get("IS_ENABLED"));
                appConfig.put("appId", applicationRow.get("APP_ID"));
                appConfig.put("appDisplayName", applicationRow.get("DISPLAY_NAME"));
                appConfig.put("appName", applicationRow.get("APP_NAME"));
                appConfig.put("appLogoClass", applicationRow.get("LOGO_CLASS"));
                appConfigArray.add(appConfig);
            }
        } catch (Exception e) {
            // Failures are logged and rethrown wrapped in a plain Exception with the same message.
            logger.log(Level.SEVERE, "Exception while fetching appConfigDetails ", e);
            throw new Exception("Exception while fetching appConfigDetails ", e);
        }
        return appConfigArray;

    }

    /**
     * Returns details for every entity of the config's application, with no id or type filter.
     */
    public static Map<Long, JSONObject> getAppEntityDetails(Long appConfgID) throws Exception {
        return getAppEntityDetails(appConfgID, null);
    }

    /**
     * Same as the three-argument form with no entity type filter.
     */
    public static Map<Long,JSONObject> getAppEntityDetails(Long appConfigID, List<Long> appEntityIDs) throws Exception {
        return getAppEntityDetails(appConfigID, appEntityIDs, null);
    }

    /**
     * Returns the first entity of the given type for one application; when none exists it throws
     * NullPointerException, so callers have to handle that rather than test for null.
     */
    public static APFAppEntity getAppEntityIdFromAppId(Long appId, ApplicationConstants.APFEntityType apfEntityType) throws Exception {
        List<Long> appIds = Arrays.asList(appId);

        List<APFAppEntity> appEntities = getAppEntitiesFromAppIdList(appIds, apfEntityType);

        if (appEntities.size() == 0) {
            throw new NullPointerException();
        }

        return appEntities.get(0);
    }

    /**
     * Finds the entities of one type across several applications; inner joins drop any mapping
     * that lacks an APFEntity or APFAppEntitySyncProps row, and apfEntityType must be non-null.
     */
    public static List<APFAppEntity> getAppEntitiesFromAppIdList(List<Long> appIdList, APFEntityType apfEntityType) throws Exception {
        SelectQuery appEntityQuery = new SelectQueryImpl(Table.getTable("APFEntity"));

        appEntityQuery.addJoin(new Join("APFEntity", "APFAppVsEntity", new String[] {"ENTITY_ID"}, new String[] {"ENTITY_ID"}, Join.INNER_JOIN));
        appEntityQuery.addJoin(new Join("APFAppVsEntity", "APFAppEntitySyncProps", new String[] {"APP_ENTITY_ID"}, new String[] {"APP_ENTITY_ID"},
                                                   Join.INNER_JOIN));

        appEntityQuery.addSelectColumn(Column.getColumn("APFEntity", "*"));
        appEntityQuery.addSelectColumn(Column.getColumn("APFAppVsEntity", "*"));
        appEntityQuery.addSelectColumn(Column.getColumn("APFAppEntitySyncProps", "*"));
        
        // The app id IN list and the single entity-name condition are combined with AND.
        Criteria appIdCriteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), appIdList.toArray(), QueryConstants.IN)
                                          .and(Column.getColumn("APFEntity", "ENTITY_NAME"), apfEntityType.getEntityTypeName(), QueryConstants.EQUAL);
        appEntityQuery.setCriteria(appIdCriteria);

        DataObject appEntityDO = CommonUtil.getPersistence().get(appEntityQuery);

        List<APFAppEntity> appEntities = new ArrayList<>();

        if (appEntityDO.isEmpty())
            return appEntities;

        // Each mapping row is paired with its entity row through the join columns and with its
        // sync-props row by APP_ENTITY_ID, then wrapped as an APFAppEntity.
        Iterator<Row> appEntityRows = appEntityDO.getRows("APFAppVsEntity");

        while (appEntityRows.hasNext()) {
            Row appEntityRow = appEntityRows.next();
            Row entityRow = appEntityDO.getRow("APFEntity", appEntityRow);
            Row appEntitySyncPropsRow = appEntityDO.getRow("APFAppEntitySyncProps", new Criteria(Column.getColumn("APFAppEntitySyncProps", "APP_ENTITY_ID"), appEntityRow.get("APP_ENTITY_ID"), QueryConstants.EQUAL));

            appEntities.add(new APFAppEntity(entityRow, appEntityRow, appEntitySyncPropsRow));
        }

        return appEntities;
    }

    /**
     * Builds a map from APP_ENTITY_ID to a JSON object holding ENTITY_NAME and the three table
     * names, for the application behind the config, optionally narrowed by entity ids and entity
     * types.
     */
    public static Map<Long, JSONObject> getAppEntityDetails(Long appConfigID, List<Long> appEntityIDs, List<APFEntityType> apfEntityTypes) throws Exception {
        try {
            // Entities belong to the application, not to the config, so configs of the same
            // application get the same entities.
            Long appID = APFApplicationUtil.getAppID(appConfigID);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFAppVsEntity"));
            selectQuery.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[] {"ENTITY_ID"}, new String[] {"ENTITY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("APFAppVsEntity","APFAppEntitySyncProps",new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));

            Criteria criteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), appID, QueryConstants.EQUAL);
            // A null or empty id list or type list adds no condition, so that filter is skipped
            // and not treated as "match nothing".
            if (appEntityIDs != null && appEntityIDs.size() > 0) {
                criteria = criteria.and(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"), appEntityIDs.toArray(), QueryConstants.IN);
            }

            if (apfEntityTypes!=null && !apfEntityTypes.isEmpty()){
                // Entity types are turned into their stored names so they can be matched with IN
                // on APFEntity.ENTITY_NAME.
                String[] entityTypesArr = new String[apfEntityTypes.size()];
                for (int i=0;i<apfEntityTypes.size();i++){
                    entityTypesArr[i] = apfEntityTypes.get(i).getEntityTypeName();
                }
                criteria = criteria.and(Column.getColumn("APFEntity","ENTITY_NAME"),entityTypesArr,QueryConstants.IN,false);
            }

            selectQuery.setCriteria(criteria);

            selectQuery.addSelectColumn(Column.getColumn("APFAppVsEntity", "*"));
            selectQuery.addSelectColumn(Column.getColumn("APFEntity", "*"));
            selectQuery.addSelectColumn(Column.getColumn("APFAppEntitySyncProps", "*"));

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> itr = dataObject.getRows("APFAppVsEntity");
            // A HashMap is returned, so the order of entries does not follow the query's row
            // order.
            Map<Long, JSONObject> map = new HashMap<>();
            while (itr.hasNext()) {
                Row appEntityRow = itr.next();
                Row entityRow = dataObject.getRow("APFEntity", appEntityRow);

                Long appEntityId = (Long) appEntityRow.get("APP_ENTITY_ID");
                Row appEntitySyncPropsRow = dataObject.getRow("APFAppEntitySyncProps", new Criteria(Column.getColumn("APFAppEntitySyncProps", "APP_ENTITY_ID"), appEntityId, QueryConstants.EQUAL));

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ENTITY_NAME", entityRow.get("ENTITY_NAME"));
                jsonObject.put("BASE_TABLE_NAME", appEntitySyncPropsRow.get("BASE_TABLE_NAME"));
                jsonObject.put("SYNC_BASE_TABLE_NAME", appEntitySyncPropsRow.get("SYNC_BASE_TABLE_NAME"));
                jsonObject.put("SYNC_BUFFER_TABLE_NAME", appEntitySyncPropsRow.get("SYNC_BUFFER_TABLE_NAME"));

                map.put((Long) appEntityRow.get("APP_ENTITY_ID"), jsonObject);
            }

            return map;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting app entity details", e);
            throw new Exception("Exception while getting app entity details", e);
        }
    }

    /**
     * Returns the raw joined DataObject (config, application, mapping, entity, sync props, all
     * columns) for the given configs and entity names; both lists must be non-null because they
     * are turned into arrays.
     */
    public static DataObject getAppEntityDetails(List<Long> appConfigIds, List<String> entityNames) throws Exception {
        SelectQuery appEntityQuery = new SelectQueryImpl(Table.getTable("APFAppConfig"));
        appEntityQuery.addJoin(new Join(Table.getTable("APFAppConfig"), Table.getTable("APFApplications"),  new String[] {"APP_ID"}, new String[] {"APP_ID"}, Join.INNER_JOIN));
        appEntityQuery.addJoin(new Join(Table.getTable("APFApplications"), Table.getTable("APFAppVsEntity"), new String[] {"APP_ID"}, new String[] {"APP_ID"}, Join.INNER_JOIN));
        appEntityQuery.addJoin(new Join(Table.getTable("APFAppVsEntity"), Table.getTable("APFEntity"), new String[] {"ENTITY_ID"}, new String[] {"ENTITY_ID"},
                                                   Join.INNER_JOIN));
        appEntityQuery.addJoin(new Join(Table.getTable("APFAppVsEntity"), Table.getTable("APFAppEntitySyncProps"), new String[] {"APP_ENTITY_ID"},
                                                   new String[] {"APP_ENTITY_ID"}, Join.INNER_JOIN));
        Criteria appEntityCrit = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigIds.toArray(), QueryConstants.IN);
        appEntityCrit = appEntityCrit.and(new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityNames.toArray(), QueryConstants.IN));
        appEntityQuery.setCriteria(appEntityCrit);
        appEntityQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject entityDetails = CommonUtil.getPersistence().get(appEntityQuery);
        return entityDetails;
    }

    /**
     * Returns one more than the highest value of the given APFAppConfig column, or 0 when there
     * are no configs. Example: highest stored value 4 gives 5.
     */
    public static int getNextPriorityValue(String columnName) throws Exception {

        int nextPriority = 0;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFAppConfig"));

        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", columnName));

        SortColumn sortColumn = new SortColumn(Column.getColumn("APFAppConfig", columnName), false);
        selectQuery.addSortColumn(sortColumn);
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

        if (!dataObject.isEmpty()) {
            // Descending sort puts the largest value in the first row; the value is unboxed to
            // int, so it must be an integer and non-null.
            Row row = dataObject.getFirstRow("APFAppConfig");
            int priority = (int) row.get(columnName);
            nextPriority = priority + 1;
        }
        return nextPriority;
    }

    /**
     * Returns the id of the first config whose application is the Universal Directory type.
     */
    public static Long getUniversalDirectoryAppConfigId() throws Exception {

        SelectQuery query = new SelectQueryImpl(Table.getTable("APFAppConfig"));
        query.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("APFApplications", "APP_NAME"), APFAppType.ZOHO_DIRECTORY.getAppTypeName(), QueryConstants.EQUAL);
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("APFAppConfig","APP_CONFIG_ID"));

        DataObject dataObject = CommonUtil.getPersistence().get(query);
        Row udAppConfigRow = dataObject.getFirstRow("APFAppConfig");
        Long udAppConfigID = (Long) udAppConfigRow.get("APP_CONFIG_ID");

        // A null APP_CONFIG_ID raises a plain Exception naming the missing Universal Directory
        // config.
        if (udAppConfigID == null) {
            throw new Exception("No Universal Directory App Config entry found");
        }
        return udAppConfigID;
    }

    /**
     * Returns the Universal Directory application's APP_ENTITY_ID for the given entity type; no
     * match raises INVALID_ENTITY and a data access failure raises INTERNAL_ERROR, both as
     * ADSException.
     */
    public static Long getUniversalDirectoryAppEntiyId(APFEntityType apfEntityType) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("APFApplications"));
            query.addJoin(new Join("APFApplications", "APFAppVsEntity", new String[] {"APP_ID"}, new String[] {"APP_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[] {"ENTITY_ID"}, new String[] {"ENTITY_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
            query.addSelectColumn(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"));
            Criteria criteria = new Criteria(Column.getColumn("APFApplications", "APP_NAME"), APFAppType.ZOHO_DIRECTORY.getAppTypeName(), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), apfEntityType.getEntityTypeName(), QueryConstants.EQUAL));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            // The ADSException thrown here is not caught below, since only DataAccessException is
            // caught, so it reaches the caller as INVALID_ENTITY.
            if (dataObject.isEmpty()) {
                throw new ADSException(APFError.INVALID_ENTITY);
            }
            return dataObject.getRow("APFAppVsEntity").getLong("APP_ENTITY_ID");
        } catch (DataAccessException dataAccessException) {
            throw new ADSException(ADSInternalError.INTERNAL_ERROR, dataAccessException);
        }
    }

    /**
     * Maps a config id to its APFAppType by reading the application's APP_NAME and resolving it
     * through APFAppType.getAppType; an unknown config id throws.
     */
    public static ApplicationConstants.APFAppType getAppTypeFromAppConfigID(Long appConfigID) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("APFApplications"));
        query.addJoin(new Join("APFApplications", "APFAppConfig", new String[] {"APP_ID"}, new String[] {"APP_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
        query.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        if (dataObject.isEmpty()) {
            throw new Exception("No App Type found for appConfigId");
        }
        Row row = dataObject.getFirstRow("APFApplications");
        String appName = (String) row.get("APP_NAME");

        ApplicationConstants.APFAppType apfAppType = ApplicationConstants.APFAppType.getAppType(appName);
        return apfAppType;
    }

    /**
     * Reads configs for the application whose APP_NAME equals the given type's name, building each
     * APFAppConfig from an APFAppConfig row alone, without the application row.
     */
    public static List<APFAppConfig> getAppConfigList(APFAppType apfAppType) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFApplications"));
        selectQuery.addJoin(new Join("APFApplications", "APFAppConfig", new String[] {"APP_ID"}, new String[] {"APP_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "*"));

        Criteria appTypeCriteria = new Criteria(Column.getColumn("APFApplications", "APP_NAME"), apfAppType.getAppTypeName(), QueryConstants.EQUAL);
        selectQuery.setCriteria(appTypeCriteria);

        DataObject appConfigDO = CommonUtil.getPersistence().get(selectQuery);

        List<APFAppConfig> appConfigList = new ArrayList<>();

        if (appConfigDO.isEmpty()) {
            return appConfigList;
        }

        Iterator<Row> applicationRows = appConfigDO.getRows("APFApplications");
        while (applicationRows.hasNext()) {
            Row applicationRow = applicationRows.next();
            // The config row is found through its join to the current application row, and one
            // config row is taken per application row visited.
            Row appConfigRow = appConfigDO.getRow("APFAppConfig", applicationRow);
            appConfigList.add(new APFAppConfig(appConfigRow));
        }

        return appConfigList;
    }

    /**
     * Entry point used on domain deletion: moves every user whose primary source is the config to
     * the Universal Directory config and tells products about the change.
     */
    public static void domainDeletionUserPrimarySourceUpdate(Long appConfigId) throws Exception {
        changePrimarySourceOfUsersToUD(appConfigId);
    }

    /**
     * Looks up the Universal Directory config id first, so a missing Universal Directory config
     * fails before any user is changed.
     */
    private static void changePrimarySourceOfUsersToUD(Long appConfigId) throws Exception {
        Long targetAppConfigId = getUniversalDirectoryAppConfigId();
        // Notification is on, and the path it selects ignores notification failures, so users are
        // still moved when a product hook fails.
        changePrimarySourceOfUsersToTargetConfig(appConfigId, targetAppConfigId, true);
    }

    /**
     * It changes the user's primary source.
     * If shouldNotifyProduct is true, then notifies the products about primary source changes, so all the product
     * specific implemented data changes are applied.
     *      Note, notification may fail for partial number of users, so executed flows of it must be idempotent.
     * If it is false, no notification to product is sent.
     */
    private static void changePrimarySourceOfUsersToTargetConfig(Long sourceAppConfigId, Long targetAppConfigId, boolean shouldNotifyProduct) throws Exception {
        if(shouldNotifyProduct) {
            updatePrimarySourceOfUserAndNotifyProduct(sourceAppConfigId, targetAppConfigId, true);
        } else {
            updatePrimarySourceOfUserByUpdateQuery(sourceAppConfigId, targetAppConfigId);
        }
    }

    /**
     * Updates primary source of users and notifies product about them.
     * ignoreException - determines how to handle if product notification send fails. If true, then APFException wont be thrown.
     * But if false, then APFException will be thrown, so caller will be informed to handle it outside, as many users primary
     * source might remain unchanged.
     */
    private static void updatePrimarySourceOfUserAndNotifyProduct(Long sourceAppConfigId, Long targetAppConfigId, boolean ignoreException) throws Exception {
        // Both app types are resolved once up front and reused in every change request.
        APFAppType sourceAppType = getAppTypeFromAppConfigID(sourceAppConfigId);
        APFAppType targetAppType = getAppTypeFromAppConfigID(targetAppConfigId);

        // Users are handled in batches of 1000. The range always starts at 0, which works because
        // each handled user gets a new PRIMARY_APP_CONFIG_ID and stops matching the query, so the
        // next fetch returns the next batch.
        int batchUpdateRange = 1000;
        SelectQuery aaaUserImplQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
        aaaUserImplQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        aaaUserImplQuery.addSelectColumn(Column.getColumn("AaaUser", "ZUID"));
        aaaUserImplQuery.addSelectColumn(Column.getColumn("AaaUser", "PRIMARY_APP_CONFIG_ID"));
        Criteria primaryAppSourceCriteria = new Criteria(Column.getColumn("AaaUser", "PRIMARY_APP_CONFIG_ID"), sourceAppConfigId, QueryConstants.EQUAL);
        aaaUserImplQuery.setCriteria(primaryAppSourceCriteria);
        Range range = new Range(0, batchUpdateRange);
        aaaUserImplQuery.setRange(range);

        Persistence persistence = CommonUtil.getPersistence();
        DataObject aaaUserDO = persistence.get(aaaUserImplQuery);

        // The loop ends when a fetch finds no user still pointing at the source config.
        while (!aaaUserDO.isEmpty()) {
            Iterator<Row> aaaUserRows = aaaUserDO.getRows("AaaUser");
            Map<Long, APFUserPrimarySourceChangeRequest> primarySourceChangeRequestMap = new HashMap<>();
            while (aaaUserRows.hasNext()) {
                Row aaaUserRow = aaaUserRows.next();
                Long zuid = (Long) aaaUserRow.get("ZUID");

                // Users without a ZUID are still moved but get no change request, because the map
                // passed to products is keyed by ZUID.
                if(zuid != null) {
                    primarySourceChangeRequestMap.put(zuid, new APFUserPrimarySourceChangeRequest(sourceAppType, targetAppType));
                }

                aaaUserRow.set("PRIMARY_APP_CONFIG_ID", targetAppConfigId);
                aaaUserDO.updateRow(aaaUserRow);
            }
            // The batch is saved before products are notified, so a failed notification leaves
            // those users already moved; the notified flows must tolerate this, as the comment
            // above the caller says.
            persistence.update(aaaUserDO);
            notifyPrimarySourceUpdateToProduct(primarySourceChangeRequestMap, ignoreException);

            aaaUserDO = persistence.get(aaaUserImplQuery);
        }
    }

    /**
     * Throws APFException only when ignoreException is false and error occurs.
     */
    private static void notifyPrimarySourceUpdateToProduct(Map<Long, APFUserPrimarySourceChangeRequest> primarySourceChangeRequestMap, boolean ignoreException) throws APFException {
        // An empty map, such as a batch where no user had a ZUID, skips the product call.
        if(primarySourceChangeRequestMap.isEmpty()) {
            return;
        }

        try {
            APFProductImplHandler.handleUserPrimarySourceChange(primarySourceChangeRequestMap);
        } catch (Exception e) {
            if(!ignoreException) {
                throw new APFException(e);
            } else {
                logger.severe("Error while notifying user primary source update to product, flow continues");
            }
        }
    }

    /**
     * Changes primary source update of users in database by UpdateQuery without notifying it to product.
     * Therefore, product specific changes and logic implemented for primary source update will not be applied.
     */
    private static void updatePrimarySourceOfUserByUpdateQuery(Long sourceAppConfigId, Long targetAppConfigId) throws DataAccessException {
        // Changes every matching user in one UPDATE statement, with no batching and no product
        // callback.
        UpdateQuery primarySourceUpdateQuery = new UpdateQueryImpl("AaaUser");

        Criteria primarySourceCriteria = new Criteria(Column.getColumn("AaaUser", "PRIMARY_APP_CONFIG_ID"), sourceAppConfigId, QueryConstants.EQUAL);
        primarySourceUpdateQuery.setCriteria(primarySourceCriteria);
        primarySourceUpdateQuery.setUpdateColumn("PRIMARY_APP_CONFIG_ID", targetAppConfigId);
        CommonUtil.getPersistence().update(primarySourceUpdateQuery);
    }

    /**
     * Cleans up after domain deletion: unless the behaviour is CHANGE_PRIMARY_SOURCE_ALONE, it
     * removes discovered-user rows linked to the config's users and marks the given deleted users
     * with IS_DELETED.
     */
    public static void handleDeletedDomainUsers(Long appConfigId, DomainDeletionObjectChangeBehavior objectChangeBehavior, List<Long> successullyDeletedUserIds) throws Exception {
        if (objectChangeBehavior.equals(DomainDeletionObjectChangeBehavior.CHANGE_PRIMARY_SOURCE_ALONE)) {
            return;
        }

        // Finds the applications whose discovered users are linked to users whose primary source
        // is this config, then the USER entity base table of each, which is where the discovered
        // users live.
        List<Long> appIdList = getAAAUserIsLinkedDistinctAppId(appConfigId);
        List<APFAppEntity> appEntities = getAppEntitiesFromAppIdList(appIdList, APFEntityType.USER);
        List<String> discTableNames = appEntities.stream().map(APFAppEntity::getBaseTableName).collect(Collectors.toList());

        // Every lookup and delete here selects users by PRIMARY_APP_CONFIG_ID equal to this
        // config, so it only reaches users still pointing at it.
        for (String discTableName : discTableNames) {
            clearDiscTableUsersLinkedToAAAUser(appConfigId, discTableName);
        }

        // A null or empty list skips the marking step.
        if (successullyDeletedUserIds != null && !successullyDeletedUserIds.isEmpty()) {
            markDeletedUsersInAaaUser(appConfigId, successullyDeletedUserIds);
        }
    }

    /**
     * Splits the ids into batches of 5000 to keep each IN list bounded. Example: 12000 ids give
     * batches [0,5000), [5000,10000) and [10000,12000).
     */
    private static void markDeletedUsersInAaaUser(Long appConfigId, List<Long> successullyDeletedUserIds) throws Exception {
        int batchSize = 5000;
        int totalSize = successullyDeletedUserIds.size();

        for (int i = 0; i < totalSize; i += batchSize) {
            int end = Math.min(i + batchSize, totalSize);
            // subList is a view of the caller's list, so the list must not be changed while the
            // batches run.
            List<Long> currentBatch = successullyDeletedUserIds.subList(i, end);

            markDeletedUsersByBatch(appConfigId, currentBatch);
        }
    }

    /**
     * Marks IS_DELETED on users of the batch whose primary source is still this config; ids
     * pointing elsewhere are left alone.
     */
    private static void markDeletedUsersByBatch(Long appConfigId, List<Long> currentBatch) throws Exception {
        SelectQuery aaaUsersQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
        Criteria primaruAppConfigCriteria = new Criteria(Column.getColumn("AaaUser", "PRIMARY_APP_CONFIG_ID"),
                                                                        appConfigId, QueryConstants.EQUAL)
                                                    .and(Column.getColumn("AaaUser", "USER_ID"),
                                                          currentBatch.toArray(), QueryConstants.IN);
        aaaUsersQuery.setCriteria(primaruAppConfigCriteria);
        aaaUsersQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));

        DataObject dataObject = CommonUtil.getPersistence().get(aaaUsersQuery);
        Iterator<Row> aaaUserItr = dataObject.getRows("AaaUser");
        while (aaaUserItr.hasNext()) {
            Row aaaUserRow = aaaUserItr.next();
            aaaUserRow.set("IS_DELETED", true);
            dataObject.updateRow(aaaUserRow);
        }
        CommonUtil.getPersistence().update(dataObject);
    }

    /**
     * Deletes rows of the discovered-user table that are linked through APFDiscUserVsAAAUser to
     * users whose primary source is this config; the table name comes from the entity's sync
     * props.
     */
    private static void clearDiscTableUsersLinkedToAAAUser(Long appConfigId, String discTableName) throws DataAccessException {
        DeleteQuery aaaUserDeleteQuery = new DeleteQueryImpl(discTableName);
        // The discovered table's UNIQUE_ID is matched to DISCOVERED_USER_ID, and the mapping's
        // AAA_USER_ID to AaaUser.USER_ID.
        aaaUserDeleteQuery.addJoin(new Join(discTableName, "APFDiscUserVsAAAUser", new String[] {"UNIQUE_ID"}, new String[] {"DISCOVERED_USER_ID"}, Join.INNER_JOIN));
        aaaUserDeleteQuery.addJoin(new Join("APFDiscUserVsAAAUser", "AaaUser", new String[] {"AAA_USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));

        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "PRIMARY_APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        aaaUserDeleteQuery.setCriteria(criteria);
        CommonUtil.getPersistence().delete(aaaUserDeleteQuery);
    }

    /**
     * Returns the distinct application ids of the configs linked, through APFDiscUserVsAAAUser, to
     * users whose primary source is the given config.
     */
    private static List<Long> getAAAUserIsLinkedDistinctAppId(Long appConfigId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
        selectQuery.addJoin(new Join("AaaUser", "APFDiscUserVsAAAUser", new String[] {"USER_ID"}, new String[] {"AAA_USER_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("APFDiscUserVsAAAUser", "APFAppConfig", new String[] {"APP_CONFIG_ID"}, new String[] {"APP_CONFIG_ID"}, Join.INNER_JOIN));

        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "PRIMARY_APP_CONFIG_ID"));

        selectQuery.addSelectColumn(Column.getColumn("APFDiscUserVsAAAUser", "MAPPING_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFDiscUserVsAAAUser", "APP_CONFIG_ID"));

        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));

        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "PRIMARY_APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        List<Long> appIdList = new ArrayList<>();

        DataObject responseDO = CommonUtil.getPersistence().get(selectQuery);
        if (responseDO.isEmpty()) {
            return appIdList;
        }

        Iterator<Row> appConfigRows = responseDO.getRows("APFAppConfig");
        while (appConfigRows.hasNext()) {
            Row appConfigRow = appConfigRows.next();
            Long appId = (Long) appConfigRow.get("APP_ID");
            // The list keeps the first-seen order and skips repeats with a linear contains check.
            if (appIdList.contains(appId)) {
                continue;
            }

            appIdList.add(appId);
        }
        return appIdList;
    }

    /**
     * True when at least one orchestration profile has an action pointing at this config.
     */
    public static Boolean isAppInstanceConfiguredInOrchestrationProfiles(Long appConfigId) throws Exception {
        SelectQuery orchestrationProfileQuery = new SelectQueryImpl(Table.getTable("APFOrchestrationProfile"));
        orchestrationProfileQuery.addJoin(new Join("APFOrchestrationProfile", "APFOrchestrationProfileVsAction", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        orchestrationProfileQuery.setCriteria(new Criteria(Column.getColumn("APFOrchestrationProfileVsAction", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
        orchestrationProfileQuery.addSelectColumn(Column.getColumn(null, "*"));

        DataObject orchestrationProfileDO = CommonUtil.getPersistence().get(orchestrationProfileQuery);

        return !orchestrationProfileDO.isEmpty();

    }

    /**
     * Returns ENTITY_NAME, the three table names and DATA_TRANSFER_CLASS for each of the given
     * entities whose sync level is in the list and which have provisioning enabled for this
     * config, keyed by APP_ENTITY_ID.
     */
    public static Map<Long,JSONObject> filterAndGetAppEntityDetailsWithSyncLevel (Long appConfigId, List<Long> appEntityIds, List<ApplicationConstants.APFSyncLevel> syncLevelList) throws DataAccessException {
        SelectQuery appEntitySelectQuery = getSyncSettingFilterSelectQuery(appConfigId, appEntityIds, syncLevelList);

        // Adding Entity to fetch fields like entity_name
        appEntitySelectQuery.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[] {"ENTITY_ID"}, new String[] {"ENTITY_ID"}, Join.INNER_JOIN));
        appEntitySelectQuery.addSelectColumn(Column.getColumn("APFEntity", "*"));

        appEntitySelectQuery.addSelectColumn(Column.getColumn("APFAppVsEntity", "*"));
        appEntitySelectQuery.addSelectColumn(Column.getColumn("APFAppEntitySyncProps", "*"));

        DataObject appEntityDO = CommonUtil.getPersistence().get(appEntitySelectQuery);
        Map<Long,JSONObject> appEntityDetails = new HashMap<>();

        // No qualifying entity gives an empty map rather than an error.
        if (appEntityDO.isEmpty()){
            return appEntityDetails;
        }

        Iterator<Row> appEntityRows = appEntityDO.getRows("APFAppVsEntity");

        while (appEntityRows.hasNext()) {
            Row appEntityRow = appEntityRows.next();
            Row entityRow = appEntityDO.getRow("APFEntity", appEntityRow);
            Long appEntityId = (Long) appEntityRow.get("APP_ENTITY_ID");

            Row appEntitySyncPropsRow = appEntityDO.getRow("APFAppEntitySyncProps", new Criteria(Column.getColumn("APFAppEntitySyncProps", "APP_ENTITY_ID"), appEntityId,
                QueryConstants.EQUAL));

            JSONObject appEntityObj = new JSONObject();
            appEntityObj.put("ENTITY_NAME", entityRow.get("ENTITY_NAME"));
            appEntityObj.put("BASE_TABLE_NAME", appEntitySyncPropsRow.get("BASE_TABLE_NAME"));
            appEntityObj.put("SYNC_BASE_TABLE_NAME", appEntitySyncPropsRow.get("SYNC_BASE_TABLE_NAME"));
            appEntityObj.put("SYNC_BUFFER_TABLE_NAME", appEntitySyncPropsRow.get("SYNC_BUFFER_TABLE_NAME"));
            appEntityObj.put("DATA_TRANSFER_CLASS", appEntitySyncPropsRow.get("DATA_TRANSFER_CLASS"));
            appEntityDetails.put(appEntityId,appEntityObj);

        }
        return appEntityDetails;
    }

    /**
     * Builds the filter query: the entity ids and the sync-level codes are each matched with IN,
     * and the config id and IS_PROVISIONING_ENABLED true are matched in APFSyncSettings; both
     * lists must be non-null.
     */
    private static SelectQuery getSyncSettingFilterSelectQuery(Long appConfigId, List<Long> appEntityIds, List<ApplicationConstants.APFSyncLevel> syncLevelList) {
        SelectQuery appEntitySelectQuery = new SelectQueryImpl(Table.getTable("APFAppVsEntity"));

        Join syncSettingJoin = new Join("APFAppVsEntity", "APFSyncSettings", new String[] {"APP_ENTITY_ID"}, new String[] {"APP_ENTITY_ID"}, Join.INNER_JOIN);
        appEntitySelectQuery.addJoin(syncSettingJoin);
        appEntitySelectQuery.addJoin(new Join("APFAppVsEntity", "APFAppEntitySyncProps", new String[] {"APP_ENTITY_ID"}, new String[] {"APP_ENTITY_ID"}, Join.INNER_JOIN));

        Object[] syncLevelCodes = syncLevelList.stream().map(APFSyncLevel::getSyncLevelCode).toArray();
        Criteria appEntityListCriteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"), appEntityIds.toArray(), QueryConstants.IN)
                                                          .and(Column.getColumn("APFAppEntitySyncProps", "SYNC_LEVEL"), syncLevelCodes, QueryConstants.IN)
                                                          .and(Column.getColumn("APFSyncSettings", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL)
                                                          .and(Column.getColumn("APFSyncSettings", "IS_PROVISIONING_ENABLED"), true, QueryConstants.EQUAL);

        appEntitySelectQuery.setCriteria(appEntityListCriteria);
        return appEntitySelectQuery;
    }

    /**
     * Maps each config matching the optional criteria to the APFAppType resolved from its
     * application's APP_NAME; null criteria covers every config.
     */
    public static Map<Long, APFAppType> getAppConfigVsAppType(Criteria criteria) throws Exception{

        Map<Long, APFAppType> appConfigVsAppName = new HashMap<>();
        SelectQuery appConfigSQ = new SelectQueryImpl(Table.getTable("APFAppConfig"));

        appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
        appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));

        appConfigSQ.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
        appConfigSQ.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));

        appConfigSQ.addJoin(new Join("APFAppConfig", "APFApplications", new String[] {"APP_ID"}, new String[] {"APP_ID"}, Join.INNER_JOIN));

        if (criteria != null) {
            appConfigSQ.setCriteria(criteria);
        }

        DataObject appConfigDO = CommonUtil.getPersistence().get(appConfigSQ);
        Iterator<Row> appConfigItr = appConfigDO.getRows("APFAppConfig");

        while(appConfigItr.hasNext()) {
            Row appConfigRow = appConfigItr.next();
            Long appConfigId = (Long) appConfigRow.get("APP_CONFIG_ID");
            Row appRow = appConfigDO.getRow("APFApplications", appConfigRow);
            String appName = (String)appRow.get("APP_NAME");
            appConfigVsAppName.put(appConfigId, APFAppType.getAppType(appName));
        }

        return appConfigVsAppName;
    }

    /**
     * For each enabled non-Universal-Directory config with the named capability enabled, finds
     * what orchestration can use: template ids for normal actions, or supported user action keys
     * when actionName is DELETION. Values are List<Long> or List<String>, hence Object.
     */
    public static HashMap<Long, Object> getAppInstanceAndTemplateMap(String entityName, String actionName, List<APFEntityAction> appEntityActions, String capabilityName) throws Exception {

        HashMap<Long, Object> appConfigAndTemplateMap = new HashMap<>();
        HashMap<Long,Long> appConfigAppIdMap=new HashMap<>();
        Criteria appCriteria = null, templateAppConfigCriteria = null;

        SelectQuery appConfigQuery = new SelectQueryImpl(Table.getTable("APFAppConfig"));
        appConfigQuery.addJoin(new Join("APFAppConfig", "APFApplications", new String[] {"APP_ID"}, new String[] {"APP_ID"}, Join.INNER_JOIN));
        appConfigQuery.addJoin(new Join("APFAppConfig", "APFAppConfigVsCapability", new String[] {"APP_CONFIG_ID"}, new String[] {"APP_CONFIG_ID"}, Join.INNER_JOIN));
        appConfigQuery.addJoin(new Join("APFAppConfigVsCapability", "APFCapabilities", new String[] {"CAPABILITY_ID"}, new String[] {"CAPABILITY_ID"}, Join.INNER_JOIN));

        // Configs must have the capability mapped and enabled, be enabled themselves, and not
        // belong to the Universal Directory application.
        Criteria appConfigCriteria = new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), capabilityName, QueryConstants.EQUAL);
        appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFApplications", "APP_NAME"), ApplicationConstants.APFAppType.ZOHO_DIRECTORY.getAppTypeName(), QueryConstants.NOT_EQUAL));
        appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFAppConfig","IS_ENABLED"), true, QueryConstants.EQUAL));
        appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), true, QueryConstants.EQUAL));
        appConfigQuery.setCriteria(appConfigCriteria);
        appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));
        appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
        appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "IS_ENABLED"));
        appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));
        appConfigQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
        appConfigQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
        appConfigQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_TYPE"));
        appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfigVsCapability", "APP_CONFIG_ID"));
        appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfigVsCapability", "CAPABILITY_ID"));
        appConfigQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_ID"));
        appConfigQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"));
        appConfigQuery.addSortColumn(new SortColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"), true));

        DataObject appConfigDO = CommonUtil.getPersistence().get(appConfigQuery);

        if(!appConfigDO.isEmpty()) {

            Iterator<Row> appConfigRows = appConfigDO.getRows("APFAppConfig");

            while (appConfigRows.hasNext()) {
                Row appConfigRow = appConfigRows.next();
                Long appConfigId = (Long) appConfigRow.get("APP_CONFIG_ID");
                Long appId = (Long) appConfigRow.get("APP_ID");
                appConfigAppIdMap.put(appConfigId, appId);
                String tableName;

                // Non-deletion actions match applications through template execution types;
                // deletion matches them through entity mappings, since it reads actions and not
                // templates.
                if(!actionName.equals("DELETION")) {
                    tableName = "APFTemplateExecutionTypes";
                } else {
                    tableName = "APFAppVsEntity";
                }
                // The first config starts the OR chains and later configs extend them, so the
                // template query covers every selected application and config.
                if (appCriteria == null) {
                    appCriteria = new Criteria(Column.getColumn(tableName, "APP_ID"), appId, QueryConstants.EQUAL);
                    templateAppConfigCriteria = new Criteria(Column.getColumn("APFTemplateExecutionDetails", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
                }  else {
                    appCriteria = appCriteria.or(new Criteria(Column.getColumn(tableName, "APP_ID"), appId, QueryConstants.EQUAL));
                    templateAppConfigCriteria = templateAppConfigCriteria.or(new Criteria(Column.getColumn("APFTemplateExecutionDetails", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
                }
            }

            // Template tables are fetched only for non-deletion actions, and entity-action
            // mappings are left out for the ACCESS_MANAGEMENT capability, which skips the action
            // filter.
            List<String> tables = new ArrayList<>(), optional = new ArrayList<>();
            if(!actionName.equals("DELETION")) {
                tables.add("APFTemplateExecutionTypes");
                tables.add("APFTemplateExecutionDetails");
                tables.add("APFActions");
            }
            tables.add("APFEntity");
            tables.add("APFAppVsEntity");
            tables.add("APFAppConfig");
            tables.add("APFApplications");
            optional.add("APFAppConfig");
            optional.add("APFApplications");
            if(!capabilityName.equals(ApplicationConstants.APFCapability.ACCESS_MANAGEMENT.getCapabilityName())) {
                tables.add("APFAppEntityVsActions");
            }
            if(!actionName.equals("DELETION")) {
                tables.add("ADSUITemplateTypes");
                tables.add("ADSUITemplates");
                tables.add("APFUserDefaultTemplate");
                optional.add("APFUserDefaultTemplate");
            }

            Criteria criteria;
            // The entity name is lowercased before matching, so ENTITY_NAME must be stored in
            // lower case for a match.
            criteria = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityName.toLowerCase(), QueryConstants.EQUAL);
            if(!actionName.equals("DELETION")) {
                criteria = criteria.and(new Criteria(Column.getColumn("APFActions", "ACTION_NAME"), actionName, QueryConstants.EQUAL));
            }
            if(!capabilityName.equals(ApplicationConstants.APFCapability.ACCESS_MANAGEMENT.getCapabilityName())) {
                ArrayList<Integer> appEntityActionIdList = new ArrayList<>();
                // The allowed actions are matched by their ids in the orchestration module only.
                for (APFEntityAction apfEntityAction : appEntityActions) {
                    appEntityActionIdList.add(apfEntityAction.getActionId());
                }

                criteria = criteria.and(new Criteria(Column.getColumn("APFAppEntityVsActions", "ACTION"),
                                                                      appEntityActionIdList.toArray(), QueryConstants.IN));
                criteria = criteria.and(new Criteria(Column.getColumn("APFAppEntityVsActions", "MODULE"),
                                                                      APFApplicationModule.ORCHESTRATION.getModuleId(), QueryConstants.EQUAL));
            }
            if(!actionName.equals("DELETION")) {
                // For non-deletion actions the OR also takes execution details with a null
                // APP_CONFIG_ID, so entries not tied to any config are fetched too.
                templateAppConfigCriteria = templateAppConfigCriteria.or(new Criteria(Column.getColumn("APFTemplateExecutionDetails", "APP_CONFIG_ID"), null, QueryConstants.EQUAL));
            } else {
                templateAppConfigCriteria = null;
            }

            DataObject templateDataObject = CommonUtil.getPersistence().get(tables, optional, criteria.and(templateAppConfigCriteria).and(appCriteria));

            // Each selected config is resolved against the single fetched DataObject; the result
            // is keyed by config id.
            for (Map.Entry<Long,Long> entry: appConfigAppIdMap.entrySet()) {
                if(!actionName.equals("DELETION")) {
                    templateAppConfigCriteria = new Criteria(Column.getColumn("APFTemplateExecutionDetails", "APP_CONFIG_ID"), entry.getKey(),QueryConstants.EQUAL);
                    Iterator<Row> templateRows = templateDataObject.getRows("ADSUITemplates",templateAppConfigCriteria);
                    ArrayList<Long> templateList = new ArrayList<>();
                    while (templateRows.hasNext()){
                        Row templateRow = templateRows.next();
                        templateList.add((Long)templateRow.get("TEMPLATE_ID"));
                    }

                    Criteria crt = new Criteria(new Column("APFTemplateExecutionTypes","APP_ID"),entry.getValue(),QueryConstants.EQUAL);
                    Row row = templateDataObject.getRow("APFTemplateExecutionTypes",crt);
                    // A config whose application has no template execution type is left out of the
                    // result.
                    if(row == null) {
                        continue;
                    }
                    // The system template of the application's template type is appended after the
                    // config-specific templates.
                    crt = new Criteria( new Column("ADSUITemplates", "IS_SYSTEM"), true, QueryConstants.EQUAL);
                    crt = crt.and(new Criteria(new Column("ADSUITemplates", "TEMPLATE_TYPE_ID"),row.get("TEMPLATE_TYPE_ID"),QueryConstants.EQUAL));
                    row = templateDataObject.getRow("ADSUITemplates",crt);
                    templateList.add((Long)row.get("TEMPLATE_ID"));
                    appConfigAndTemplateMap.put(entry.getKey(),templateList);
                } else {
                    Criteria appIdCriteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), entry.getValue(),QueryConstants.EQUAL);
                    Row appRow = templateDataObject.getRow("APFAppVsEntity", appIdCriteria);
                    Iterator<Row> appEntityActionRows = templateDataObject.getRows("APFAppEntityVsActions", appRow);
                    ArrayList<String> supportedActions = new ArrayList<>();

                    while (appEntityActionRows.hasNext()){
                        Row appEntityActionRow = appEntityActionRows.next();
                        // Only DISABLE and DELETE map to orchestration keys; other supported
                        // actions are ignored, and a config with neither is left out of the map.
                        APFEntityAction entityAction = APFEntityAction.getAction((Integer)appEntityActionRow.get("ACTION"));
                        if(entityAction.equals(APFEntityAction.DISABLE)) {
                            supportedActions.add("ORCH_CHANGE_USER_STATUS_DISABLED");
                        } else if(entityAction.equals(APFEntityAction.DELETE)) {
                            supportedActions.add("ORCH_DELETE_USER");
                        }
                    }

                    if(!supportedActions.isEmpty()) {
                        appConfigAndTemplateMap.put(entry.getKey(), supportedActions);
                    }
                }
            }
        }
        return appConfigAndTemplateMap;
    }

    /**
     * Sets a cache flag marking that the config was just added for the first time; it is read by
     * hasFirstTimeApplicationAdditionKey and cleared by removeFirstTimeApplicationAdditionKey.
     */
    public static void addFirstTimeApplicationAdditionKey(Long appConfigId) {
        String firstTimeApplicationAdditionKey = getFirstTimeApplicationAdditionKey(appConfigId);
        CacheHandler.put(firstTimeApplicationAdditionKey, true);
    }

    public static void removeFirstTimeApplicationAdditionKey(Long appConfigId) {
        String firstTimeApplicationAdditionKey = getFirstTimeApplicationAdditionKey(appConfigId);
        CacheHandler.removeCache(firstTimeApplicationAdditionKey);
    }
    
    public static boolean hasFirstTimeApplicationAdditionKey(Long appConfigId) {
        String firstTimeApplicationAdditionKey = getFirstTimeApplicationAdditionKey(appConfigId);
        return CacheHandler.containsKey(firstTimeApplicationAdditionKey);
    }
    
    /**
     * Key format shared by the three flag methods above, so all of them address the same entry for
     * a given config id.
     */
    private static String getFirstTimeApplicationAdditionKey(Long appConfigId) {
        return "FIRST_TIME_DIRECTORY_ADDITION_" + appConfigId;
    }
    
    /**
     * Returns the actions recorded for an app entity, limited to one module when given; a null
     * module returns the actions of every module.
     */
    public static List<APFEntityAction> getSupportedActionsForAppEntity(Long appEntityId, final APFApplicationModule module) throws Exception {
        List<APFEntityAction> actionList = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFAppEntityVsActions"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppEntityVsActions", "*"));
        Criteria criteria = new Criteria(Column.getColumn("APFAppEntityVsActions", "APP_ENTITY_ID"), appEntityId, QueryConstants.EQUAL);
        if (module != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("APFAppEntityVsActions", "MODULE"), module.getModuleId(), QueryConstants.EQUAL));
        }
        selectQuery.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        Iterator iterator = dataObject.getRows("APFAppEntityVsActions");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            // ACTION is unboxed to int and resolved through APFEntityAction.getAction.
            int actionID = (int) row.get("ACTION");
            actionList.add(APFEntityAction.getAction(actionID));
        }
        return actionList;
    }
    
    /**
     * Returns the actions of APFEntityAction.values() that are not supported for the entity in the
     * module, using APFCommonUtil.getUncommonElements on the two lists.
     */
    public static List<APFEntityAction> getUnSupportedActionsForAppEntity(Long appEntityId, APFApplicationModule module) throws Exception {

        List<APFEntityAction> supportedActionList = getSupportedActionsForAppEntity(appEntityId, module);
        List<APFEntityAction> allActions = Arrays.asList(APFEntityAction.values());
        return APFCommonUtil.getUncommonElements(allActions, supportedActionList);
    }
    
    //Returned list order might change
    public static List<APFAppEntity> getAppEntities(List<Long> appEntityIds) throws Exception {
        // Loads the given entities by APP_ENTITY_ID; an empty result throws APFException, but a
        // partial match returns only the entities found.
        SelectQuery appEntitySQ = new SelectQueryImpl(Table.getTable("APFAppVsEntity"));
        
        Join entityJoin = new Join("APFAppVsEntity", "APFEntity", new String[] {"ENTITY_ID"}, new String[] {"ENTITY_ID"}, Join.INNER_JOIN);
        appEntitySQ.addJoin(entityJoin);
        Join entityPropJoin = new Join("APFAppVsEntity", "APFAppEntitySyncProps", new String[] {"APP_ENTITY_ID"}, new String[] {"APP_ENTITY_ID"}, Join.INNER_JOIN);
        appEntitySQ.addJoin(entityPropJoin);
        
        appEntitySQ.addSelectColumn(Column.getColumn(null, "*"));
        
        Criteria appEntitiesCriteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"), appEntityIds.toArray(), QueryConstants.IN);
        appEntitySQ.setCriteria(appEntitiesCriteria);
        
        DataObject appEntitiesDO = CommonUtil.getPersistence().get(appEntitySQ);
        
        if (appEntitiesDO.isEmpty()) {
            throw new APFException("Invalid appEntityId list");
        }
        
        List<APFAppEntity> appEntities = new ArrayList<>();
        
        Iterator<Row> appEntityRows = appEntitiesDO.getRows("APFAppVsEntity");
        while (appEntityRows.hasNext()) {
            Row appEntityRow = appEntityRows.next();
            Row entityRow = appEntitiesDO.getRow("APFEntity", appEntityRow);
            // The entity row and sync-props row are both found through the mapping row's join
            // columns.
            Row appEntityPropRow = appEntitiesDO.getRow("APFAppEntitySyncProps", appEntityRow);
            
            appEntities.add(new APFAppEntity(entityRow, appEntityRow, appEntityPropRow));
        }
        
        return appEntities;
    }


    /**
     * For each application, pairs the base table of its MEMBER entity with the base table of its
     * entity of the given type, and keeps the pair when the member table is one of tableNames.
     * Example: member table A and type table B give A→B when tableNames contains A.
     */
    public static Map<String, String> getMembersTableMapWithBaseTableFromTableList(List<String> tableNames, APFEntityType apfEntityType) throws Exception {
        Map<String,String> membersTableMap = new HashMap<>();

        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAppVsEntity"));
        sq.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[] {"ENTITY_ID"}, new String[] {"ENTITY_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("APFAppVsEntity", "APFAppEntitySyncProps", new String[] {"APP_ENTITY_ID"}, new String[] {"APP_ENTITY_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("APFAppVsEntity", "APFApplications", new String[] {"APP_ID"}, new String[] {"APP_ID"}, Join.INNER_JOIN));

        sq.addSelectColumn(new Column("APFEntity", "ENTITY_ID"));
        sq.addSelectColumn(new Column("APFEntity", "ENTITY_NAME"));

        sq.addSelectColumn(new Column("APFAppVsEntity", "APP_ENTITY_ID"));
        sq.addSelectColumn(new Column("APFAppVsEntity", "ENTITY_ID"));
        sq.addSelectColumn(new Column("APFAppVsEntity", "APP_ID"));

        sq.addSelectColumn(new Column("APFApplications", "APP_ID"));

        sq.addSelectColumn(new Column("APFAppEntitySyncProps", "APP_ENTITY_ID"));
        sq.addSelectColumn(new Column("APFAppEntitySyncProps", "BASE_TABLE_NAME"));

        // The OR fetches both the MEMBER entities and the given type's entities for every
        // application in one query.
        Criteria criteria = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), APFEntityType.MEMBER.getEntityTypeName(), QueryConstants.EQUAL);
        criteria = criteria.or(new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), apfEntityType.getEntityTypeName(), QueryConstants.EQUAL));

        sq.setCriteria(criteria);

        DataObject dataObject = CommonUtil.getPersistence().get(sq);

        Iterator<Row> appIterator = dataObject.getRows("APFApplications");

        while (appIterator.hasNext()) {
            Row appRow = appIterator.next();
            // The application's mappings are walked to find its member table and its base entity
            // table; when an application has no entity of the given type, the base entity value
            // stays at its initial value.
            Iterator<Row> appVsEntityItr = dataObject.getRows("APFAppVsEntity", appRow);
            String memberTable = "", baseEntityTable = "";
            while(appVsEntityItr.hasNext()) {
                Row appVsEntityRow = appVsEntityItr.next();
                Row entityRow = dataObject.getRow("APFEntity", appVsEntityRow);
                Row propsRow = dataObject.getRow("APFAppEntitySyncProps", appVsEntityRow);
                if (APFEntityType.MEMBER.getEntityTypeName().equals(entityRow.get("ENTITY_NAME"))) {
                    memberTable = (String) propsRow.get("BASE_TABLE_NAME");
                } else if (apfEntityType.getEntityTypeName().equals(entityRow.get("ENTITY_NAME"))) {
                    baseEntityTable = (String) propsRow.get("BASE_TABLE_NAME");
                }
            }
            // When two applications share a member table, the later one processed overwrites the
            // earlier entry.
            if (tableNames.contains(memberTable)) {
                membersTableMap.put(memberTable, baseEntityTable);
            }
        }

        return membersTableMap;
    }

    /**
     * Reads this job's status from the global RUNNING_JOBS hash; null means no status is recorded.
     */
    private static String getJobStatus(String jobId) {
        return CacheHandler.getHash(CacheMetaData.CacheScope.GLOBAL, RUNNING_JOBS, jobId);
    }

    private static void setJobStatus(String jobId, String status) {
        CacheHandler.putHash(CacheMetaData.CacheScope.GLOBAL, RUNNING_JOBS, jobId, status, null);
    }

    /**
     * Takes a Long id and turns it into the string form the other job methods use as the hash
     * field.
     */
    public static void removeJobStatus(Long jobId) {
        String jobIdString = String.valueOf(jobId);
        CacheHandler.removeHash(CacheMetaData.CacheScope.GLOBAL, RUNNING_JOBS, jobIdString);
    }

    /**
     * True only when the stored status is exactly RUNNING; a re-running job returns false here.
     */
    public static boolean isJobRunning(String jobId) {
        String jobStatus = getJobStatus(jobId);
        return jobStatus != null && jobStatus.equals(STATUS_RUNNING);
    }

    public static boolean isJobReRunning(String jobId) {
        String jobStatus = getJobStatus(jobId);
        return jobStatus != null && jobStatus.equals(STATUS_RE_RUN);
    }

    public static void setReRunStatus(String jobId) {
        setJobStatus(jobId, STATUS_RE_RUN);
    }

    public static void setRunningStatus(String jobId) {
        setJobStatus(jobId, STATUS_RUNNING);
    }

    /**
     * Looks up a message by bundle key and replaces each {i} placeholder with the bundle text for
     * valueArrays[i]. Example: a message with {0} and values holding one key gets {0} replaced by
     * that key's text.
     */
    public static String getConstructedExceptionMessage(String rbKey, String[] valueArrays) {

        String constructedMessage = null;

        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();

            constructedMessage = rb.getString(rbKey);

            if (valueArrays != null) {
                for (int i = 0; i < valueArrays.length; ++i) {
                    // Each value is itself a bundle key, not literal text, so it is resolved
                    // before being substituted.
                    constructedMessage = constructedMessage.replace("{" + i + "}", rb.getString(valueArrays[i]));

                }
            }

        } catch (Exception e) {
            // Any failure, such as a missing key, is logged and returns null or the partly built
            // message, whichever was set when it failed.
            logger.log(Level.SEVERE, "Exception occurred while getting exception message " + e.getMessage(), e);
        }
        return constructedMessage;
    }
    
    /**
     * Marks the sync properties as a scheduled run by storing Boolean true under the
     * IS_SYNC_SCHEDULED name.
     */
    public static void setIsScheduledSyncProperty(Properties syncProperties) {
        String isSyncScheduledPropertyName = getIsSyncScheduledPropertyName();
        syncProperties.put(isSyncScheduledPropertyName, true);
    }
    
    private static String getIsSyncScheduledPropertyName() {
        return "IS_SYNC_SCHEDULED";
    }

    /**
     * A missing property means not scheduled; a present value is cast to Boolean, so it must have
     * been stored as one, as setIsScheduledSyncProperty does.
     */
    public static boolean isSyncScheduled(Properties syncProperties) {
        String isSyncScheduledPropertyName = getIsSyncScheduledPropertyName();

        if (!syncProperties.containsKey(isSyncScheduledPropertyName)) {
            return false;
        }
        return (Boolean) syncProperties.get(isSyncScheduledPropertyName);
    }

    /**
     * Either returns true or throws: a null id and a missing config both raise DIRECTORY_NOT_FOUND
     * with their own message keys, and a data access failure raises DATA_ACCESS_EXCEPTION.
     */
    public static boolean isValidAppConfig(Long appConfigID){
        if(appConfigID == null) {
            throw new ADSException(APFError.DIRECTORY_NOT_FOUND, "apf.error_msg.directory.directory_id_null_error_msg");
        }

        try {
            DataObject dataObject = DBUtil.getDataObject("APFAppConfig", "APP_CONFIG_ID", appConfigID, QueryConstants.EQUAL);
            if(dataObject.isEmpty()) {
                throw new ADSException(APFError.DIRECTORY_NOT_FOUND, "apf.error_msg.directory.directory_not_found_error_msg");
            }
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }
        return true;
    }

    /**
     * Returns a config name from the cached id-to-name hash, rebuilding the hash from the database
     * only when the hash key is missing altogether.
     */
    public static String getAppConfigName(Long appConfigId) {
        String appConfigName = CacheHandler.getHash("APP_CONFIG_ID_VS_APP_CONFIG_NAME", appConfigId.toString());
        // When the hash exists but lacks this id, null is returned without a reload, and the
        // rebuild only covers configs with IMPORT_SYNC enabled.
        if (appConfigName == null && !CacheHandler.containsKey("APP_CONFIG_ID_VS_APP_CONFIG_NAME")){
            appConfigName = 
                setAppConfigIdVsAppConfigNameToCache(ApplicationConstants.APFCapability.IMPORT_SYNC).get(appConfigId.toString());
        }
        return appConfigName;
    }

    /**
     * Builds an id-to-name map of configs with the given capability and stores it in the
     * account-scoped cache with a three-minute timeout, returning the map.
     */
    public static Map<String,String> setAppConfigIdVsAppConfigNameToCache(ApplicationConstants.APFCapability capability) {
        try {

            Map<String, String> appConfigIdVsAppConfigName = new HashMap<>();
            List<APFAppConfig> appConfigList =
                APFApplicationUtil.getConfiguredDirectories(null, null, false, capability);
            for (APFAppConfig appConfig : appConfigList) {
                appConfigIdVsAppConfigName.put(appConfig.getAppConfigId()
                                                            .toString(),
                    appConfig.getAppConfigName());
            }

            // An empty map is never cached; the exception thrown here is caught below and rethrown
            // wrapped with the same message.
            if (appConfigIdVsAppConfigName.isEmpty()){
                throw new ADSException("Error while setting appConfigId vs appConfigName to cache.");
            }
            CacheHandler.putHash(CacheMetaData.CacheScope.APP_ACCOUNT, "APP_CONFIG_ID_VS_APP_CONFIG_NAME", appConfigIdVsAppConfigName,
                    APFCommonUtil.Constants.THREE_MINUTE_TIMEOUT);
            return appConfigIdVsAppConfigName;
        } catch(Exception e) {
            throw new ADSException("Error while setting appConfigId vs appConfigName to cache.", e);
        }
    }

    /**
     * Returns the config ids cached for an application, parsing the bracketed string stored by
     * setAppIdVsAppConfigIdsToCache, or null when the application has none.
     */
    public static List<Long> getAppConfigIds(Long appId) {
        String appConfigIdsStr = CacheHandler.getHash("APP_ID_VS_APP_CONFIG_IDS", appId.toString());
        if(appConfigIdsStr == null && !CacheHandler.containsKey("APP_ID_VS_APP_CONFIG_IDS")){
            appConfigIdsStr = setAppIdVsAppConfigIdsToCache(ApplicationConstants.APFCapability.IMPORT_SYNC).get(appId.toString());
        }
        if (appConfigIdsStr == null) {
            return null;
        }
        List<Long> appConfigIds = new ArrayList<>();
        // Strips the brackets and splits on commas. Example: "[12,15]" becomes "12,15" and then
        // the ids 12 and 15.
        appConfigIdsStr = appConfigIdsStr.substring(1, appConfigIdsStr.length()-1);
        for (String appConfigIdStr :appConfigIdsStr.split(",")) {
            appConfigIds.add(Long.parseLong(appConfigIdStr));
        }
        return appConfigIds;
    }

    /**
     * Groups config ids by application id into bracketed comma-separated strings, caches the map
     * account-scoped for three minutes and returns it.
     */
    public static Map<String,String> setAppIdVsAppConfigIdsToCache(ApplicationConstants.APFCapability capability) {
        try {

            List<APFAppConfig> appConfigList =
                APFApplicationUtil.getConfiguredDirectories(null, null, false, capability);
            Map<String, String> appIdVsAppConfigIds = new HashMap<>();
            for (APFAppConfig apfAppConfig : appConfigList) {
                Long appId = apfAppConfig.getApplication()
                                         .getAppId();
                Long appConfigId = apfAppConfig.getAppConfigId();
                String appConfigIdsStr;

                if (appIdVsAppConfigIds.containsKey(appId.toString())) {
                    appConfigIdsStr = appIdVsAppConfigIds.get(appId.toString());
                    // Appending drops the closing bracket, adds the new id and closes again.
                    // Example: "[12]" plus config 15 gives "[12,15]".
                    appConfigIdsStr = appConfigIdsStr.substring(0, appConfigIdsStr.length() - 1) + "," + appConfigId + "]";
                } else {
                    appConfigIdsStr = "[" + appConfigId + "]";
                }
                appIdVsAppConfigIds.put(appId.toString(), appConfigIdsStr);
            }

            if (appIdVsAppConfigIds.isEmpty()){
                throw new ADSException("Error while setting appId vs appConfigIds to cache.");
            }

            CacheHandler.putHash(CacheMetaData.CacheScope.APP_ACCOUNT, "APP_ID_VS_APP_CONFIG_IDS", appIdVsAppConfigIds, APFCommonUtil.Constants.THREE_MINUTE_TIMEOUT);
            return appIdVsAppConfigIds;
        } catch(Exception e) {
            throw new ADSException("Error while setting appId vs appConfigIds to cache.", e);
        }
    }

    /**
     * Serializes each requested APFAppConfig with CacheUtil and caches the map by config id for
     * three minutes; getAppConfigs throws before anything is cached if any id is missing.
     */
    public static void setAppConfigIdVsApfAppConfigToCache(Set<Long> appConfigIds) {
        List<APFAppConfig> apfAppConfigs = getAppConfigs(appConfigIds);
        Map<String, String> appConfigIdVsApfAppConfig = new HashMap<>();
        for (APFAppConfig apfAppConfig : apfAppConfigs) {
           String appConfigSerializedString = CacheUtil.serializeObject(apfAppConfig);
           appConfigIdVsApfAppConfig.put(apfAppConfig.getAppConfigId().toString(), appConfigSerializedString);
        }
        CacheHandler.putHash(CacheMetaData.CacheScope.APP_ACCOUNT, "APP_CONFIG_ID_VS_APF_APP_CONFIG", appConfigIdVsApfAppConfig,
                APFCommonUtil.Constants.THREE_MINUTE_TIMEOUT);
    }

    /**
     * Loads configs of any app type by id and requires every id to be found; a null set is
     * rejected up front.
     */
    public static List<APFAppConfig> getAppConfigs(Set<Long> appConfigIds) {
        if (appConfigIds == null) {
            throw new ADSException("appConfigIds cannot be null");
        }

        try {
            Criteria appConfigIdsCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigIds.toArray(), QueryConstants.IN);
            List<APFAppConfig> appConfigs = APFApplicationUtil.getConfiguredDirectories(appConfigIdsCriteria, null, false);
            if (appConfigs.isEmpty()) {
                throw new ADSException("No appConfigs found for the given appConfigIds");
            }
            // A size mismatch means at least one id had no config; like the empty case, this
            // exception is caught below and reaches the caller as INTERNAL_ERROR.
            if (appConfigs.size() != appConfigIds.size()) {
                throw new ADSException("Invalid appConfigIds found");
            }

            return appConfigs;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting appConfigs for the given appConfigIds", e);
            throw new ADSException(ADSInternalError.INTERNAL_ERROR, e);
        }
    }

    /**
     * Returns the application's visibility flag and capability mappings in one DataObject; inner
     * joins drop the application when it has no APFAppProps or capability rows, and any failure
     * returns null after logging.
     */
    public static DataObject getApplicationStatusDO(String appName, Persistence aaPersistence) {
        DataObject appDo = null;
        try{
            SelectQuery appQuery = new SelectQueryImpl(Table.getTable("APFApplications"));
            appQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
            appQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));

            appQuery.setCriteria(new Criteria(Column.getColumn("APFApplications", "APP_NAME"), appName, QueryConstants.EQUAL));

            appQuery.addJoin(new Join("APFApplications", "APFAppProps", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            appQuery.addJoin(new Join("APFApplications", "APFAppVsCapability", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            appQuery.addJoin(new Join("APFAppVsCapability", "APFCapabilities", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, Join.INNER_JOIN));

            appQuery.addSelectColumn(Column.getColumn("APFAppProps", "APP_ID"));
            appQuery.addSelectColumn(Column.getColumn("APFAppProps", "IS_VISIBLE"));

            appQuery.addSelectColumn(Column.getColumn("APFAppVsCapability", "*"));
            appQuery.addSelectColumn(Column.getColumn("APFCapabilities", "*"));

            appDo = aaPersistence.get(appQuery);
            return appDo;
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception occurred while getting application status - ",e);
            return appDo;
        }
    }

    /**
     * Like getApplicationStatusDO but also joins the application's configs and their capability
     * mappings, so an application without configs yields an empty result; failures return null.
     */
    public static DataObject getApplicationConfigurationDO(String appName, Persistence aaPersistence) {
        DataObject appDo = null;
        try{
            SelectQuery appQuery = new SelectQueryImpl(Table.getTable("APFApplications"));
            appQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
            appQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));

            appQuery.setCriteria(new Criteria(Column.getColumn("APFApplications", "APP_NAME"), appName, QueryConstants.EQUAL));

            appQuery.addJoin(new Join("APFApplications", "APFAppProps", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            appQuery.addJoin(new Join("APFApplications", "APFAppVsCapability", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            appQuery.addJoin(new Join("APFAppVsCapability", "APFCapabilities", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, Join.INNER_JOIN));

            appQuery.addJoin(new Join("APFApplications", "APFAppConfig", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            appQuery.addJoin(new Join("APFAppConfig", "APFAppConfigVsCapability", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN));

            appQuery.addSelectColumn(Column.getColumn("APFAppProps", "APP_ID"));
            appQuery.addSelectColumn(Column.getColumn("APFAppProps", "IS_VISIBLE"));

            appQuery.addSelectColumn(Column.getColumn("APFAppVsCapability", "*"));
            appQuery.addSelectColumn(Column.getColumn("APFCapabilities", "*"));
            appQuery.addSelectColumn(Column.getColumn("APFAppConfig", "*"));
            appQuery.addSelectColumn(Column.getColumn("APFAppConfigVsCapability", "*"));

            appDo = aaPersistence.get(appQuery);
            return appDo;
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception occurred while getting application status - ",e);
            return appDo;
        }
    }

    /**
     * Sets IS_VISIBLE in APFAppProps for the named application through a joined update and returns
     * the number of rows changed, or 0 when the update fails.
     */
    public static int setApplicationStatus(Persistence aaPersistence, String appName, Boolean isVisible) {
        int updatedRows = 0;
        try{
            UpdateQuery appUpdateQuery = new UpdateQueryImpl("APFAppProps");
            appUpdateQuery.addJoin(new Join("APFAppProps", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            appUpdateQuery.setCriteria(new Criteria(Column.getColumn("APFApplications", "APP_NAME"), appName, QueryConstants.EQUAL));
            appUpdateQuery.setUpdateColumn("IS_VISIBLE", isVisible);

            updatedRows = aaPersistence.update(appUpdateQuery);
            return updatedRows;
        }catch (Exception exception){
            logger.log(Level.SEVERE, "ERROR WHILE UPDATING APPLICATION STATUS ",exception);
            return updatedRows;
        }
    }

    /**
     * Sets IS_ENABLED on one APFAppVsCapability row chosen by its mapping id and returns the rows
     * changed, or 0 on failure.
     */
    public static int setCapabilityStatus(Persistence aaPersistence, Long capabilityMappingId, Boolean isEnabled) {
        int updatedRows = 0;
        try{
            UpdateQuery appUpdateQuery = new UpdateQueryImpl("APFAppVsCapability");
            appUpdateQuery.setCriteria(new Criteria(Column.getColumn("APFAppVsCapability", "CAPABILITY_MAPPING_ID"), capabilityMappingId, QueryConstants.EQUAL));
            appUpdateQuery.setUpdateColumn("IS_ENABLED", isEnabled);

            updatedRows = aaPersistence.update(appUpdateQuery);
            return updatedRows;
        }catch (Exception exception){
            logger.log(Level.SEVERE, "ERROR WHILE UPDATING APPLICATION CAPABILITY STATUS ",exception);
            return updatedRows;
        }
    }

    /**
     * Returns configs matched by exact APP_CONFIG_NAME with their application's name, display name
     * and logo class; a null or empty set returns an empty DataObject without querying.
     */
    public static DataObject getApplicationConfigurationsDO(Set<String> appConfigNames) {
        if (appConfigNames == null || appConfigNames.isEmpty()) {
            return new WritableDataObject();
        }

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFAppConfig"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));

        selectQuery.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));

        selectQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("APFApplications", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("APFApplications", "LOGO_CLASS"));

        selectQuery.setCriteria(new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"), appConfigNames.toArray(), QueryConstants.IN));

        try {
            return CommonUtil.getPersistence().get(selectQuery);
        } catch (DataAccessException e) {
            throw new ADSException(ADSInternalError.DATA_ACCESS_EXCEPTION, e);
        }

    }
}
