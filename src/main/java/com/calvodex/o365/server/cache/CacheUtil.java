/*
 * Keeps a process-wide registry of named cache spaces and builds per-account recipient and user
 * caches from stored report runs. getCacheProvider turns a CacheType into a cache instance,
 * creating indexed disk spaces on demand and holding them in the static cacheSpaceMap, which
 * setCacheSpaceMap fills on a first-wins basis and deleteCacheSpace empties. Rows in
 * O365CacheSpaceDetails are added, updated and deleted here, and they are also read to find spaces
 * to close and clear. The load methods pick a report generation, build a select query over the
 * report tables, and pass it to CacheFactory with field lists and a configuration. That
 * configuration's version is the generation ID, so a later load can tell whether the cache is
 * already current.
 */
package com.calvodex.o365.server.cache;

import com.adventnet.db.api.RelationalAPI;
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
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.cache.objects.IndexedDiskCacheObject;
import com.calvodex.o365.server.cache.objects.Recipient;
import com.calvodex.o365.server.cache.objects.User;
import com.calvodex.o365.server.reports.ReportConstants;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.json.JSONObject;

public class CacheUtil {


    /**
     * Kinds of cache, each with a numeric code; the code is what registerCacheSpace stores in the
     * TYPE column and what destroyCacheSpaces reads back.
     */
    public enum CacheType
    {
        DATABASE_CACHE(1000), REDIS_CACHESPACE(2000), DISK_CACHESPACE(3000),
        INDEXED_DISK_CACHESPACE(4000),
        RECIPIENTS_CACHE(4001),
        USER_CACHE(4002);

        /**
         * Reverse index from code to constant, filled once from values(), so getType(4001) yields
         * RECIPIENTS_CACHE.
         */
        private static final Map<Integer,CacheType> LOOKUP = new HashMap<>();
        static {
            for(CacheType s : CacheType.values())
            {
                LOOKUP.put(s.getType(), s);
            }
        }
        int type;
        private CacheType(int type)
        {
            this.type=type;
        }

        public int getType()
        {
            return type;
        }
        /**
         * Returns null for a code with no constant, such as 5000.
         */
        public static CacheType getType(int cacheType)
        {
            return LOOKUP.get(cacheType);
        }
        /**
         * Unboxes the Long, so a null argument throws NullPointerException instead of returning
         * null.
         */
        public static CacheType getType(Long cacheType)
        {
            return LOOKUP.get(cacheType.intValue());
        }
    }

    /**
     * Shared, static map from cache space name to its instance. It is what getCacheProvider serves
     * from and what the loading-state and version checks in loadRecipientCache read.
     */
    private static HashMap<String, Cache> cacheSpaceMap=null;
    /**
     * Cached after the first successful lookup by getRecipientsReportId; it stays null, and is
     * looked up again, while that lookup returns null.
     */
    private static Long recipientsReportId =null;

    static {
        cacheSpaceMap = new HashMap<String,Cache>();
    }
    /**
     * The first vararg, when given, is the cache space name. Only the redis and indexed disk cases
     * create and register a new space; the user and recipient cases only look one up. Any other
     * type, including DATABASE_CACHE and DISK_CACHESPACE, gets the DatabaseCache singleton.
     */
    public static  Cache getCacheProvider(CacheType cacheType, Object... args) throws Exception {
        Cache cache = null;
        String cacheSpace;
        switch (cacheType) {
            case REDIS_CACHESPACE:
                // Without a name, a fresh RedisCache is created and registered under the name it
                // reports. With a name that is not registered, cache stays null and the method
                // returns null.
                if(args.length<1){
                    cache = new RedisCache();
                    cacheSpace = ((RedisCache) cache).getCacheSpaceName();
                    setCacheSpaceMap(cacheSpace,cache);
                }else{
                    cacheSpace = (String)args[0];
                    if(cacheSpaceMap.containsKey(cacheSpace)){
                        return cacheSpaceMap.get(cacheSpace);
                    }
                }
                break;
            case INDEXED_DISK_CACHESPACE:
                // Without a name, a random UUID becomes the name, so each such call makes a new
                // space.
                String dKey = args.length<1 ? getNewCacheSpaceName(null) : (String) args[0];
                // Builds the space only when the name is absent. Because setCacheSpaceMap keeps
                // the first entry, the get below returns whichever instance was registered first.
                if(!cacheSpaceMap.containsKey(dKey)) {
                    CacheSpace.CacheConfiguration configuration = CacheSpace.newCacheConfiguration()
                            .setMaxEntriesInHeap(100).setMaxMemoryInMB(2048).setMaxBuckets(10)
                            .setKeyClass(Integer.class).setValueClass(IndexedDiskCacheObject.class);
                    CacheSpace diskCacheSpace = CacheFactory.makeNewCacheSpace(dKey, CacheType.INDEXED_DISK_CACHESPACE, configuration);
                    setCacheSpaceMap(dKey, diskCacheSpace);
                }
                return cacheSpaceMap.get(dKey);
            // These two cases never create anything and need args[0]; calling them with no
            // arguments throws ArrayIndexOutOfBoundsException.
            case USER_CACHE:
            case RECIPIENTS_CACHE:
                String key = (String)args[0];
                if(cacheSpaceMap.containsKey(key)){
                    return cacheSpaceMap.get(key);
                }
                return null;
            default:
                cache = DatabaseCache.getInstance();
        }
        return cache;
    }
    public static boolean isCacheSpacePresent(String cacheSpace){return cacheSpaceMap.containsKey(cacheSpace);}
    /**
     * The name is a random UUID followed by each argument in order. For example, ("Users", "_7")
     * gives "<uuid>Users_7". A null array adds nothing.
     */
    protected static synchronized String getNewCacheSpaceName(String... args){
        StringBuilder value = new StringBuilder();
        value.append(UUID.randomUUID().toString());
        if(args!=null){
            for(int i = 0; i < args.length ; i++)
                value.append(args[i]);
        }
        return value.toString();
    }


    /**
     * Updates STATE on the first row whose IDENTIFIER_NAME matches. A missing row and any
     * exception are only logged, so callers cannot tell whether the state was saved.
     */
    protected static void setCacheSpaceState(String cacheSpaceName,int state){
        try {
            DataObject dataObject = CommonUtil.getPersistenceLite().get("O365CacheSpaceDetails",
                    new Criteria(Column.getColumn("O365CacheSpaceDetails", "IDENTIFIER_NAME"), cacheSpaceName, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("O365CacheSpaceDetails");
                row.set("STATE", state);
                dataObject.updateRow(row);
                CommonUtil.getPersistenceLite().update(dataObject);
            }else {
                ReportConstants.logger.log(Level.SEVERE, "Unable to set state for  cachespace name : " +cacheSpaceName );
            }

        }catch (Exception e){
            ReportConstants.logger.log(Level.SEVERE, "Exception while setting cache state for cachespace : " + cacheSpaceName,e );
        }
    }
    /**
     * The map entry is removed only after the database delete succeeds; if the delete throws, the
     * in-memory entry stays registered.
     */
    protected static void deleteCacheSpace(String cacheSpace){
        try {
            CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365CacheSpaceDetails", "IDENTIFIER_NAME"), cacheSpace, QueryConstants.EQUAL));
            cacheSpaceMap.remove(cacheSpace);
        }catch (Exception e){
            ReportConstants.logger.log(Level.INFO, "Exception while delete cache space",e);
        }
    }
    /**
     * Inserts a row only when none exists for the name. An existing row keeps its TYPE and STATE,
     * so re-registering does not change the state; use setCacheSpaceState for that.
     */
    protected static void registerCacheSpace(String cacheSpaceName,CacheType cacheType,int state){
        try {
            DataObject cacheSpaceDo = CommonUtil.getPersistenceLite().get("O365CacheSpaceDetails", new Criteria(Column.getColumn("O365CacheSpaceDetails", "IDENTIFIER_NAME"), cacheSpaceName, QueryConstants.EQUAL));
            if (cacheSpaceDo.isEmpty()) {
                DataObject newDataObject = new WritableDataObject();
                Row newRow = new Row("O365CacheSpaceDetails");
                newRow.set("IDENTIFIER_NAME", cacheSpaceName);
                newRow.set("TYPE", cacheType.getType());
                newRow.set("STATE", state);
                newRow.set("CREATED_ON", System.currentTimeMillis());
                newDataObject.addRow(newRow);
                CommonUtil.getPersistenceLite().add(newDataObject);
            }
        }catch (DataAccessException e){
            ReportConstants.logger.log(Level.INFO,"Exception while registering cache");
        }
    }

    /**
     * Matches rows by exact name and hands off to destroyCacheSpaces.
     */
    public static void destroyCacheSpace(String cacheSpaceName){
        Criteria criteria = new Criteria(Column.getColumn("O365CacheSpaceDetails", "IDENTIFIER_NAME"), cacheSpaceName, QueryConstants.EQUAL);
        destroyCacheSpaces(criteria);
    }
    /**
     * Only rows whose TYPE is the indexed disk code are acted on; rows of other types are read and
     * skipped. Any exception stops the loop and is logged at INFO, not thrown.
     */
    public static void destroyCacheSpaces(Criteria criteria){
        try{
            DataObject dataObject = CommonUtil.getPersistenceLite().get("O365CacheSpaceDetails",criteria);
            if(!dataObject.isEmpty()){

                Iterator<Row> rows = dataObject.getRows("O365CacheSpaceDetails");
                while (rows.hasNext()){
                    Row row = rows.next();
                    if(CacheType.getType((int)row.get("TYPE")).equals(CacheType.INDEXED_DISK_CACHESPACE)){
                        // Goes through getCacheProvider, which builds and registers a new space
                        // when the name is not already in the map, so a space recorded in the
                        // database but absent in memory is opened before it is cleared.
                        CacheSpace cacheInterface = (CacheSpace) getCacheProvider(CacheType.INDEXED_DISK_CACHESPACE,row.get("IDENTIFIER_NAME").toString());
                        // The connection is closed before the space is cleared, in that order, for
                        // each matching row.
                        cacheInterface.closeCacheConnection();
                        cacheInterface.clearCacheSpace();
                    }
                }

            }
        }catch (Exception e){
            ReportConstants.logger.log(Level.INFO,"Exception while clearing non active caches",e);
        }
    }

    /**
     * Returns the GENERATION_TIME of the newest successful run of the named report for the
     * account. It returns null when there are no runs, no successful one, or any exception.
     */
    public static Long getLastGeneratedCacheTime(Long accountId, String cacheName){
        try{
            Row reportRow = ReportHandler.getReportDetails(cacheName).getFirstRow("O365Reports");
            DataObject dataObject = ReportsActionHandler.getReportGenDataObject((Long)reportRow.get("REPORT_ID"), accountId, false, null, false);
            Long lastGenerationTime = null;
            if(!dataObject.isEmpty()){
                // Sorting by REPORT_GENERATION_ID descending puts the highest ID first, so the
                // matching row getRow picks is the most recent successful run.
                dataObject.sortRows("O365ReportGenerationDetails", new SortColumn[]{new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false)});
                Row successRow = dataObject.getRow("O365ReportGenerationDetails",new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 2));
                lastGenerationTime=successRow!=null?(Long)successRow.get("GENERATION_TIME"):null;
            }
            return lastGenerationTime;
        }catch (Exception e){
            ReportConstants.logger.log(Level.WARNING,"Error occurred while getting LatestCacheUpdatedTime",e);
            return null;
        }
    }

    public static Long getRecipientsReportId(){
        if(recipientsReportId==null){
            recipientsReportId = ReportHandler.getReportId("EX_RECIPIENTS");
        }
        return recipientsReportId;
    }

    /**
     * Loads the recipient cache for one account from the recipients report, or with forceUpdate
     * only starts that report. It throws CACHE_IS_ALREADY_LOADING, REPORT_GENERATION_NOT_FOUND or
     * CACHE_REPORT_RUNNING for the cases below. It returns false only after a forced update and
     * true otherwise, including when loading is skipped because the cache is current.
     */
    public static boolean loadRecipientCache(String key, Long accountID, boolean forceUpdate) throws Exception {
        // states 2 and 3 mean the cache space is still being loaded
        if(cacheSpaceMap.containsKey(key) && (((CacheSpace) cacheSpaceMap.get(key)).getState().get()==3 || ((CacheSpace) cacheSpaceMap.get(key)).getState().get()==2)){
            throw new Exception("CACHE_IS_ALREADY_LOADING");
        }
        DataObject dataObject = ReportsActionHandler.getReportGenDataObject(CacheUtil.getRecipientsReportId(), accountID,false,null,false);
        Row successRow = null;
        Long reportGenID = null;
        int reportGenType = 1;
        boolean loadCache = true;
        // Looks for the newest successful full sync, meaning GENERATION_TYPE 1 or null, ordered by
        // descending generation ID. That row becomes the default source to load from.
        if(!dataObject.isEmpty()){
            dataObject.sortRows("O365ReportGenerationDetails", new SortColumn[]{new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false)});
            Criteria fullSyncCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), 1, QueryConstants.EQUAL);
            fullSyncCrit = fullSyncCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"),null,QueryConstants.EQUAL));
            fullSyncCrit = fullSyncCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 2));
            successRow = dataObject.getRow("O365ReportGenerationDetails",fullSyncCrit);
            reportGenID=successRow!=null?(Long)successRow.get("REPORT_GENERATION_ID"):null;
        }

        // A forced update never loads anything here. It starts a hidden report run when none is
        // running for the account, asking for a full sync when no successful full sync exists yet.
        if(forceUpdate) {
            if (!AbstractListener.isReportRunningForAnyUser(accountID, CacheUtil.getRecipientsReportId(), "_REPORT", ReportHandler.GenerationType.DELTA_SUPPORTED)) {
                JSONObject reportProps = new JSONObject();
                reportProps.put("O365_ACCOUNT_ID", accountID);
                reportProps.put("USER_ID", RoleHandler.getDefaultAdminUserId());
                reportProps.put("IS_GRAPH", false);
                reportProps.put("REPORT_ID", CacheUtil.getRecipientsReportId());
                reportProps.put("HIDE_JOB", true);
                if (successRow == null) {
                    reportProps.put("FORCE_FULL_SYNC", true);
                }
                ReportHandler.executeReport(reportProps);
            }
            return false;
        }
        // Without a successful full sync there is no base to build from, even if delta runs
        // succeeded.
        if(reportGenID==null){
            ReportConstants.logger.log(Level.INFO, "No Success report found for loading recipient cache for account Id :: "+accountID);
            throw new Exception("REPORT_GENERATION_NOT_FOUND");
        }
        // An existing space that is not loading is compared with the newest successful run of any
        // generation type, which can be a delta.
        if(cacheSpaceMap.containsKey(key) && ((CacheSpace) cacheSpaceMap.get(key)).getState().get()!=3 && ((CacheSpace) cacheSpaceMap.get(key)).getState().get()!=2){
            Row lastSuccessGenRow = dataObject.getRow("O365ReportGenerationDetails",new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.EQUAL));
            Long latestGenID = (Long) lastSuccessGenRow.get("REPORT_GENERATION_ID");
            Integer latestGenType = (Integer)lastSuccessGenRow.get("GENERATION_TYPE");
            // A delta run changes reportGenType, so the build below updates the existing space
            // instead of rebuilding it. For example, with version 57 and latest run 60 of type 2,
            // run 60 is loaded without a hard build.
            reportGenType = latestGenType == null ? 1 : latestGenType;
            // The space's version is the generation ID it was built from, set through setVersion
            // below. An equal ID means the cache is current and nothing is loaded.
            if(((CacheSpace) cacheSpaceMap.get(key)).getVersion().equals(latestGenID)) {
                loadCache = false;
                ReportConstants.logger.log(Level.INFO, "Skipped cache loading due to latest report Gen ID :: "+latestGenID);
            }else {
                successRow = lastSuccessGenRow;
                reportGenID = latestGenID;
            }
        }else if(AbstractListener.isReportRunningForAnyUser(accountID, CacheUtil.getRecipientsReportId(), "_REPORT", ReportHandler.GenerationType.DELTA_SUPPORTED)) {
            ReportConstants.logger.log(Level.INFO, "Report running for loading recipient cache for account Id :: "+accountID);
            throw new Exception("CACHE_REPORT_RUNNING");
        }
        // By here reportGenID is non-null, which means successRow was set, so criteria is never
        // null when the account filter is added.
        if(loadCache) {
            String queryBaseTable = "O365ObjectReportResult";
            Criteria criteria = null;
            Join join=null;
            if (successRow != null) {
                // Runs with REPORT_GENERATION_VERSION 1 are read straight from O365Recipients by
                // GENERATION_ID. Other runs go through O365ObjectReportResult joined to
                // O365Recipients on OBJECT_ID and are filtered by REPORT_GENERATION_ID.
                if (successRow.get("REPORT_GENERATION_VERSION")!=null && (int)successRow.get("REPORT_GENERATION_VERSION") == 1) {
                    queryBaseTable = "O365Recipients";
                    criteria = new Criteria(Column.getColumn(queryBaseTable, "GENERATION_ID"), successRow.get("REPORT_GENERATION_ID"), 4);
                } else {
                    criteria =  new Criteria(Column.getColumn(queryBaseTable, "REPORT_GENERATION_ID"), successRow.get("REPORT_GENERATION_ID"), QueryConstants.EQUAL);
                    join = new Join(queryBaseTable,"O365Recipients",new String[]{"OBJECT_ID"},new String[]{"OBJECT_ID"},Join.INNER_JOIN);
                }
            }
            criteria = criteria.and(new Criteria(Column.getColumn("O365Recipients", "O365_ACCOUNT_ID"), accountID, QueryConstants.EQUAL));

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(queryBaseTable));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            if(join!=null){
                selectQuery.addJoin(join);
            }
            ReportConstants.logger.log(Level.FINE,"Recipient cache query :: "+ RelationalAPI.getInstance().getSelectSQL(selectQuery) );
            // All ten columns are stored in each cached Recipient.
            List<String> fields = new ArrayList<String>();
            fields.add("DISPLAY_NAME");
            fields.add("OBJECT_ID");
            fields.add("GUID");
            fields.add("EX_GUID");
            fields.add("PRIMARY_SMTP_ADDRESS");
            fields.add("IDENTITY");
            fields.add("RECIPIENT_TYPE");
            fields.add("RECIPIENT_TYPE_DETAILS");
            fields.add("EMAIL_ADDRESSES");
            fields.add("ALIAS");
            // Only these seven columns are indexed; RECIPIENT_TYPE, RECIPIENT_TYPE_DETAILS and
            // EMAIL_ADDRESSES are stored but not indexed.
            List<String> indexedFields = new ArrayList<String>();
            indexedFields.add("DISPLAY_NAME");
            indexedFields.add("OBJECT_ID");
            indexedFields.add("GUID");
            indexedFields.add("EX_GUID");
            indexedFields.add("PRIMARY_SMTP_ADDRESS");
            indexedFields.add("IDENTITY");
            indexedFields.add("ALIAS");
            CacheFactory.Builder recipientsCacheBuilder = new RecipientsCacheBuilder(fields, indexedFields);
            // The version is reportGenID, which is the value the version check above compares
            // against on the next call.
            CacheSpace.CacheConfiguration cacheConfiguration = CacheSpace.newCacheConfiguration()
                    .setMaxEntriesInHeap(100).setMaxMemoryInMB(2048).setMaxBuckets(10)
                    .setKeyClass(Integer.class).setValueClass(Recipient.class).setVersion(reportGenID);
            // A hard build happens only for a full sync (reportGenType 1). Entries are keyed by
            // the GUID column.
            new CacheFactory(key).query(selectQuery).cacheType(CacheType.INDEXED_DISK_CACHESPACE).cacheTypeDetail(CacheType.RECIPIENTS_CACHE)
                    .withCacheConfiguration(cacheConfiguration)
                    .objectBuilder(recipientsCacheBuilder)
                    .setHardBuild(reportGenType == 1)
                    .setKeyField("GUID")
                    .build();
        }
        return true;
    }

    /**
     * Builds the account's recipient cache from the given run of the recipients report (after
     * the run, so the cache follows the data just stored); a full sync (type 1 or none) rebuilds
     * it, a delta run updates it.
     */
    public static void loadRecipientCache(String key, Long accountID, Long reportGenerationId, Integer reportGenerationType, Integer reportGenerationVersion) throws Exception {
        // The query and field choices are the same as in the other overload, but the generation
        // comes from the caller and none of the state, version or running-report checks are made.
        String queryBaseTable = "O365ObjectReportResult";
        Criteria criteria;
        Join join = null;
        // Version 1 runs read O365Recipients by GENERATION_ID. All other versions, including null,
        // read O365ObjectReportResult joined to O365Recipients on OBJECT_ID.
        if (reportGenerationVersion != null && reportGenerationVersion == 1) {
            queryBaseTable = "O365Recipients";
            criteria = new Criteria(Column.getColumn(queryBaseTable, "GENERATION_ID"), reportGenerationId, 4);
        } else {
            criteria = new Criteria(Column.getColumn(queryBaseTable, "REPORT_GENERATION_ID"), reportGenerationId, QueryConstants.EQUAL);
            join = new Join(queryBaseTable, "O365Recipients", new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.INNER_JOIN);
        }
        // The account filter is always added on O365Recipients, which is present in both query
        // shapes.
        criteria = criteria.and(new Criteria(Column.getColumn("O365Recipients", "O365_ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(queryBaseTable));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(criteria);
        if (join != null) {
            selectQuery.addJoin(join);
        }
        ReportConstants.logger.log(Level.FINE, "Recipient cache query :: " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
        List<String> fields = new ArrayList<String>();
        fields.add("DISPLAY_NAME");
        fields.add("OBJECT_ID");
        fields.add("GUID");
        fields.add("EX_GUID");
        fields.add("PRIMARY_SMTP_ADDRESS");
        fields.add("IDENTITY");
        fields.add("RECIPIENT_TYPE");
        fields.add("RECIPIENT_TYPE_DETAILS");
        fields.add("EMAIL_ADDRESSES");
        fields.add("ALIAS");
        List<String> indexedFields = new ArrayList<String>();
        indexedFields.add("DISPLAY_NAME");
        indexedFields.add("OBJECT_ID");
        indexedFields.add("GUID");
        indexedFields.add("EX_GUID");
        indexedFields.add("PRIMARY_SMTP_ADDRESS");
        indexedFields.add("IDENTITY");
        indexedFields.add("ALIAS");
        CacheFactory.Builder recipientsCacheBuilder = new RecipientsCacheBuilder(fields, indexedFields);
        CacheSpace.CacheConfiguration cacheConfiguration = CacheSpace.newCacheConfiguration()
                .setMaxEntriesInHeap(100).setMaxMemoryInMB(2048).setMaxBuckets(10)
                .setKeyClass(Integer.class).setValueClass(Recipient.class).setVersion(reportGenerationId);
        // A null generation type counts as a full sync and forces a hard build, matching how the
        // other overload treats a null GENERATION_TYPE.
        new CacheFactory(key).query(selectQuery).cacheType(CacheType.INDEXED_DISK_CACHESPACE).cacheTypeDetail(CacheType.RECIPIENTS_CACHE)
                .withCacheConfiguration(cacheConfiguration)
                .objectBuilder(recipientsCacheBuilder)
                .setHardBuild(reportGenerationType == null || reportGenerationType == 1)
                .setKeyField("GUID")
                .build();
    }

    /**
     * Synchronized so that concurrent registrations cannot both insert. The first instance stored
     * under a name is kept and later ones are dropped without notice.
     */
    protected static synchronized void setCacheSpaceMap(String key,Cache cache){
        if(!cacheSpaceMap.containsKey(key)) {
            cacheSpaceMap.put(key, cache);
        }
    }

    /**
     * Recipient and user caches are named by account, so account 42 clears "Recipients_42" and
     * then "Users_42".
     */
    public static void deleteCache(Long accountId){
        deleteCache("Recipients_"+accountId);
        deleteCache("Users_"+accountId);
    }

    public static void deleteCache(String cacheName){
        destroyCacheSpace(cacheName);
    }

    /**
     * Builds the user cache, keyed by OBJECT_ID, from a run of the all-users proxy report.
     */
    public static void loadUserCache(String key, Long accountID, Long reportGenerationId, Integer reportGenerationType, Integer reportGenerationVersion) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
        // The USER_CACHE case reads only the first argument. When no "Users_<account>" space is
        // registered, the caller's run is replaced by the newest successful full sync
        // (GENERATION_TYPE 1), so a first build always starts from a full set.
        if(getCacheProvider(CacheType.USER_CACHE, "Users_"+accountID,accountID)==null) {
            DataObject generationDataObject = ReportsActionHandler.getReportGenDataObject(ReportHandler.getReportId("O365_ALL_USERS_PROXY_REPORT"), accountID, false, null, false);
            generationDataObject.sortRows("O365ReportGenerationDetails", new SortColumn[]{new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false)});
            Criteria lastSuccessfulRun = new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", 2).and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"), 1, QueryConstants.EQUAL));
            Row lastSuccessfulRunGenerationRow = generationDataObject.getRow("O365ReportGenerationDetails", lastSuccessfulRun);
            // With no successful full sync, the caller's ID, type and version are kept. Otherwise,
            // for example, a passed delta 85 becomes full sync 80, built hard.
            reportGenerationId = lastSuccessfulRunGenerationRow == null ? reportGenerationId : (Long) lastSuccessfulRunGenerationRow.get("REPORT_GENERATION_ID");
            reportGenerationType = lastSuccessfulRunGenerationRow == null ? reportGenerationType : (Integer) lastSuccessfulRunGenerationRow.get("GENERATION_TYPE");
            reportGenerationVersion = lastSuccessfulRunGenerationRow == null ? reportGenerationVersion : (Integer) lastSuccessfulRunGenerationRow.get("REPORT_GENERATION_VERSION");
        }
        Criteria criteria;
        // Version 1 runs filter O365Users directly by GENERATION_ID; other runs join
        // O365ObjectReportResult on OBJECT_ID and filter by REPORT_GENERATION_ID.
        if(reportGenerationVersion!=null && reportGenerationVersion==1){
            criteria = new Criteria(Column.getColumn("O365Users", "GENERATION_ID"), reportGenerationId, 4);
        }else{
            criteria =  new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), reportGenerationId, QueryConstants.EQUAL);
            selectQuery.addJoin(new Join("O365Users", "O365ObjectReportResult", new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"},Join.INNER_JOIN));
        }
        // Only the four cached columns are selected, unlike the recipient query, which selects all
        // columns.
        selectQuery.addSelectColumn(Column.getColumn("O365Users", "DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("O365Users", "OBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("O365Users", "USER_SEQ_ID"));
        selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accountID, QueryConstants.EQUAL)));
        ReportConstants.logger.log(Level.FINE,"Users cache query :: "+RelationalAPI.getInstance().getSelectSQL(selectQuery));
        List<String> fields = new ArrayList<String>();
        fields.add("DISPLAY_NAME");
        fields.add("OBJECT_ID");
        fields.add("USER_PRINCIPAL_NAME");
        fields.add("USER_SEQ_ID");
        List<String> indexedFields = new ArrayList<String>();
        indexedFields.add("OBJECT_ID");
        indexedFields.add("USER_PRINCIPAL_NAME");
        // Only OBJECT_ID and USER_PRINCIPAL_NAME are indexed; DISPLAY_NAME and USER_SEQ_ID are
        // only stored.
        CacheFactory.Builder userObjectsCacheBuilder = new UserObjectsCacheBuilder(fields, indexedFields);
        // Unlike the recipient configurations, this sets no heap-entry, memory or bucket limits;
        // only the key class, value class and version are given.
        CacheSpace.CacheConfiguration cacheConfiguration = CacheSpace.newCacheConfiguration().setKeyClass(Integer.class).setValueClass(User.class).setVersion(reportGenerationId);
        // A hard build happens when the generation type is null or 1; a delta run updates the
        // existing space in place.
        new CacheFactory(key).query(selectQuery).cacheType(CacheType.INDEXED_DISK_CACHESPACE).cacheTypeDetail(CacheType.USER_CACHE)
                .withCacheConfiguration(cacheConfiguration)
                .objectBuilder(userObjectsCacheBuilder)
                .setHardBuild(reportGenerationType==null || reportGenerationType==1)
                .setKeyField("OBJECT_ID")
                .build();
    }

}
