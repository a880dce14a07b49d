/*
 * Keeps directory and application configurations in the persistence layer and links each
 * configuration to a pluggable directory implementation. APFApplications holds application types;
 * APFAppConfig holds one row per configured instance, with name/value settings in
 * APFAppConfigParams and capability and module switches in the mapping tables. Adding a directory
 * runs preAdd, which writes the config and parameter rows and returns the new APP_CONFIG_ID;
 * addDirectory and postAdd take that id and pass it to the implementation class named in
 * APFAppProps.IMPL_CLASS. deleteDirectory removes a configuration, and getManageDirectories builds
 * a paged listing. The methods are static, and the only shared state is the logger.
 */
package com.calvodex.wsmfw.apf.directory.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.cache.CacheMetaData;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationHandler;
import com.calvodex.wsmfw.apf.cache.APFCache;
import com.calvodex.wsmfw.apf.cache.APFCacheComponent;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.integration.connection.handler.APFCredentialModuleHandler;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless utility: every method is static and works only on the Persistence passed in or fetched
 * from CommonUtil, plus the ObjectFactory lookups for the directory implementation and bridge.
 */
public class APFDirectoryHandler {

    private static Logger logger = Logger.getLogger(APFDirectoryHandler.class.getName());


    /**
     * Convenience overload that runs the check against the default persistence from CommonUtil.
     */
    public static boolean areDirectoriesConfigured(Long appId, Long importSyncId) {
        return areDirectoriesConfigured(CommonUtil.getPersistence(), appId, importSyncId);
    }

    /**
     * Returns true when at least one configuration of the application has the given capability
     * enabled. appQuery starts at APFAppConfig and inner-joins the capability mapping and the
     * application, so a config with no mapping row for that capability never matches. A
     * DataAccessException is logged and reported as false, so a caller cannot tell a failed read
     * from "none configured".
     */
    public static boolean areDirectoriesConfigured(Persistence persistence, Long appId, Long importSyncId) {
        try {
            SelectQuery appQuery = new SelectQueryImpl(new Table("APFAppConfig"));
            appQuery.addSelectColumn(Column.getColumn("APFAppConfig", "*"));

            // The three conditions are ANDed: the application id, the capability id, and
            // IS_ENABLED on the per-config mapping. A capability that is mapped but switched off
            // does not count.
            Criteria appCriteria =new Criteria(Column.getColumn("APFApplications","APP_ID"),appId,QueryConstants.EQUAL).and(
                    new Criteria(Column.getColumn("APFAppConfigVsCapability","CAPABILITY_ID"),importSyncId,QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("APFAppConfigVsCapability","IS_ENABLED"),true,QueryConstants.EQUAL))) ;

            appQuery.setCriteria(appCriteria);

            // Both joins are inner joins, so the criteria on APFApplications and
            // APFAppConfigVsCapability columns can only be evaluated because those tables are
            // brought into the query here.
            Join imp =new Join("APFAppConfig","APFAppConfigVsCapability",new String[]{"APP_CONFIG_ID"},new String[]{"APP_CONFIG_ID"},Join.INNER_JOIN);
            appQuery.addJoin(imp);

            Join application =new Join("APFAppConfig","APFApplications",new String[]{"APP_ID"},new String[]{"APP_ID"},Join.INNER_JOIN);
            appQuery.addJoin(application);

            DataObject dataObject=persistence.get(appQuery);
            return !dataObject.isEmpty();
        } catch (DataAccessException exception){
            logger.log(Level.SEVERE, "Exception Occurred while getting data :: " + exception);
        }
        return false ;
    }

    public static Long getApplicationIdUsingAppConfigId(Long appConfigId) {
        return getApplicationIdUsingAppConfigId(CommonUtil.getPersistence(),appConfigId);
    }

    /**
     * Resolves a config id to its owning application id through the APP_ID join. It returns null
     * both when no config row matches and when the read fails; the failure is only logged.
     */
    public static Long getApplicationIdUsingAppConfigId(Persistence persistence, Long appConfigId) {
        try {
            SelectQuery appQuery = new SelectQueryImpl(new Table("APFApplications"));
            appQuery.addSelectColumn(Column.getColumn("APFApplications", "*"));

            Join join = new Join("APFApplications", "APFAppConfig", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN);
            Criteria crit = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);

            appQuery.setCriteria(crit);
            appQuery.addJoin(join);

            DataObject dataObject = persistence.get(appQuery);
            if (dataObject.isEmpty()) {
                return null;
            }
            // APP_CONFIG_ID is the key of APFAppConfig, so at most one application row is expected
            // and the first row is taken.
            return (Long) (dataObject.getFirstRow("APFApplications")).get("APP_ID");
        } catch (DataAccessException dataAccessException) {
            logger.log(Level.SEVERE, "Exception Occurred while getting data :: " + dataAccessException);
        }

        return null;
    }

    public static Row getApplicationUsingAppConfigId(Long appConfigId) {
        return getApplicationUsingAppConfigId(CommonUtil.getPersistence(), appConfigId);
    }

    /**
     * Same lookup as getApplicationIdUsingAppConfigId, but returns the whole APFApplications row,
     * so callers can read APP_NAME, DISPLAY_NAME and other columns without a second query. It
     * returns null when nothing matches or the read fails.
     */
    public static Row getApplicationUsingAppConfigId(Persistence persistence, Long appConfigId) {
        try {
            SelectQuery appQuery = new SelectQueryImpl(new Table("APFApplications"));
            appQuery.addSelectColumn(Column.getColumn("APFApplications", "*"));

            Join join = new Join("APFApplications", "APFAppConfig", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN);
            Criteria crit = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);

            appQuery.setCriteria(crit);
            appQuery.addJoin(join);

            DataObject dataObject = persistence.get(appQuery);
            if (dataObject.isEmpty()) {
                return null;
            }
            return dataObject.getFirstRow("APFApplications");
        } catch (DataAccessException dataAccessException) {
            logger.log(Level.SEVERE, "Exception Occurred while getting data :: " + dataAccessException);
        }

        return null;
    }

    /**
     * Unlike the id lookups above, this one lets DataAccessException propagate. If several configs
     * share the name, the first row returned is used.
     */
    public static Long getAppConfigIdUsingAppConfigName(String appConfigName) throws DataAccessException{
        Persistence persistence = CommonUtil.getPersistence();

        SelectQuery appQuery = new SelectQueryImpl(new Table("APFAppConfig"));
        appQuery.addSelectColumn(new Column("APFAppConfig", "*"));
        Criteria appCondition = new Criteria(new Column("APFAppConfig", "APP_CONFIG_NAME"), appConfigName, QueryConstants.EQUAL);
        appQuery.setCriteria(appCondition);

        DataObject dataObject = persistence.get(appQuery);

        if(!dataObject.isEmpty()){
            return (Long)(dataObject.getFirstRow("APFAppConfig")).get("APP_CONFIG_ID");
        }
        return null;
    }

    /**
     * A single-column read through DBUtil.getColumnValue. What it yields for a missing row depends
     * on DBUtil.
     */
    public static String getAppConfigNameUsingAppConfigId(Long appConfigId){
        Criteria appConfigCriteria = new Criteria(new Column("APFAppConfig","APP_CONFIG_ID"),appConfigId,QueryConstants.EQUAL);
        return (String) DBUtil.getColumnValue("APFAppConfig","APP_CONFIG_NAME",appConfigCriteria);
    }

    /**
     * Resolves the application by name first and then returns the APP_CONFIG_ID of the first
     * APFAppConfig row for that application. Applications with several configurations therefore
     * yield just one of them. It returns null when the application has no config row.
     */
    public static Long getAppConfigIdUsingAppName( String appName ) throws DataAccessException{
        // getApplicationId logs and returns null on failure or no match. The null is then used as
        // the APP_ID value in the criteria below.
        Long appId = getApplicationId(appName);

        Persistence persistence = CommonUtil.getPersistence();

        SelectQuery appQuery = new SelectQueryImpl(new Table("APFAppConfig"));
        appQuery.addSelectColumn(new Column("APFAppConfig", "*"));
        Criteria appCondition = new Criteria(new Column("APFAppConfig", "APP_ID"), appId, QueryConstants.EQUAL);
        appQuery.setCriteria(appCondition);

        DataObject dataObject = persistence.get(appQuery);

        if(!dataObject.isEmpty()){
            return (Long)(dataObject.getFirstRow("APFAppConfig")).get("APP_CONFIG_ID");
        }
        return null;
    }

    /**
     * Default-persistence overload of the name-to-id lookup.
     */
    public static Long getApplicationId(String appName) {
        return getApplicationId(CommonUtil.getPersistence(), appName);
    }

    /**
     * Looks up APP_ID by exact APP_NAME match. It returns null when there is no match or when the
     * read fails, in which case the exception is logged. For example, a call with the name of an
     * unknown application returns null.
     */
    public static Long getApplicationId(Persistence persistence, String appName) {
        SelectQuery appQuery = new SelectQueryImpl(new Table("APFApplications"));
        appQuery.addSelectColumn(new Column("APFApplications", "*"));

        Criteria crit = new Criteria(new Column("APFApplications", "APP_NAME"), appName, QueryConstants.EQUAL);

        appQuery.setCriteria(crit);
        DataObject perDo;
        try {
            perDo = persistence.get(appQuery);
            if (perDo.isEmpty()) {
                return null;
            }
            return (Long) (perDo.getFirstRow("APFApplications")).get("APP_ID");

        } catch (DataAccessException dataAccessException) {
            logger.log(Level.SEVERE, "Exception Occurred while getting data :: " + dataAccessException);
        }
        return null;
    }

    /**
     * Same query as getApplicationId(Persistence, String), with the parameters in the opposite
     * order. Both overloads exist, so a call that passes a String and a Persistence compiles
     * against either order.
     */
    public static Long getApplicationId(String appName, Persistence persistence) {
        SelectQuery appQuery = new SelectQueryImpl(new Table("APFApplications"));
        appQuery.addSelectColumn(new Column("APFApplications", "*"));

        Criteria crit = new Criteria(new Column("APFApplications", "APP_NAME"), appName, QueryConstants.EQUAL);

        appQuery.setCriteria(crit);
        DataObject perDo;
        try {
            perDo = persistence.get(appQuery);
            if (perDo.isEmpty()) {
                return null;
            }
            return (Long) (perDo.getFirstRow("APFApplications")).get("APP_ID");

        } catch (DataAccessException dataAccessException) {
            logger.log(Level.SEVERE, "Exception Occurred while getting data :: " + dataAccessException);
        }
        return null;
    }

    /**
     * Reads APP_NAME for an application id. It returns null if the id is unknown and propagates
     * DataAccessException.
     */
    public static String getApplicationName(Long appId) throws DataAccessException {
        Persistence persistence = CommonUtil.getPersistence();

        SelectQuery appQuery = new SelectQueryImpl(new Table("APFApplications"));
        appQuery.addSelectColumn(new Column("APFApplications", "*"));

        Criteria appCondition = new Criteria(new Column("APFApplications", "APP_ID"), appId, QueryConstants.EQUAL);
        appQuery.setCriteria(appCondition);
        DataObject dataObject = persistence.get(appQuery);
        if(!dataObject.isEmpty()){
            return (String)(dataObject.getFirstRow("APFApplications")).get("APP_NAME");
        }
        return null;
    }

    /**
     * Same as getApplicationName but reads the DISPLAY_NAME column used for presentation.
     */
    public static String getApplicationDisplayName(Long appId) throws DataAccessException {
        Persistence persistence = CommonUtil.getPersistence();

        SelectQuery appQuery = new SelectQueryImpl(new Table("APFApplications"));
        appQuery.addSelectColumn(new Column("APFApplications", "*"));

        Criteria appCondition = new Criteria(new Column("APFApplications", "APP_ID"), appId, QueryConstants.EQUAL);
        appQuery.setCriteria(appCondition);
        DataObject dataObject = persistence.get(appQuery);
        if(!dataObject.isEmpty()){
            return (String)(dataObject.getFirstRow("APFApplications")).get("DISPLAY_NAME");
        }
        return null;
    }

    /**
     * Fetches one stored setting of a configuration by (APP_CONFIG_ID, PARAM_NAME). Values are
     * returned as stored; preAdd stores them as strings.
     */
    public static Object getAppConfigParam(Long appConfigId, String paramName) {
        Criteria criteria = new Criteria(Column.getColumn("APFAppConfigParams", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL).and(Column.getColumn("APFAppConfigParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
        return DBUtil.getColumnValue("APFAppConfigParams", "PARAM_VALUE", criteria);
    }

    /**
     * Default-persistence overload of preAdd.
     */
    public static Long preAdd(JSONObject attributes) {
        return preAdd(attributes, CommonUtil.getPersistence());
    }

    /**
     * First stage of adding a directory. It resolves the application, fills in priorities and
     * icons, creates the APFAppConfig row, then writes the parameter rows. Parameters come from
     * the implementation's defaults merged with attributes.PARAMETERS. It returns the new
     * APP_CONFIG_ID, or null after logging any exception.
     */
    public static Long preAdd(JSONObject attributes, Persistence persistence) {
        try {
            // APP_ID takes precedence over DIRECTORY_TYPE, which is treated as an application
            // name. With neither key present, appId stays 0 and the implementation lookup below is
            // done for application 0.
            Long appId = 0L;
            if(attributes.has("APP_ID")) {
                appId = attributes.getLong("APP_ID");
            }
            else if(attributes.has("DIRECTORY_TYPE")) {
                appId = getApplicationId(persistence, attributes.getString("DIRECTORY_TYPE"));
            }
            // The implementation instance supplies the icons and default parameters.
            // getDirectoryType returns null when no implementation is registered, and
            // dereferencing it then lands in the catch block, which returns null.
            APFDirectory directoryImpl = getDirectoryType(persistence, appId);

            // Priorities are written into attributes because createAppConfigEntry reads
            // APP_PRIORITY and APP_ATTRIBUTE_PRIORITY with getInt, which throws if the keys are
            // absent.
            attributes.put("APP_PRIORITY",APFApplicationCommonUtil.getNextAppPriority());
            attributes.put("APP_ATTRIBUTE_PRIORITY",APFApplicationCommonUtil.getNextAppAttributePriority());

            // Icons always come from the implementation, so any APP_BIG_ICON or APP_SMALL_ICON
            // already in attributes is overwritten here.
            attributes.put("APP_BIG_ICON", directoryImpl.getBigIcon());
            attributes.put("APP_SMALL_ICON", directoryImpl.getSmallIcon());

            DataObject directoryDO = new WritableDataObject();
            // createAppConfigEntry performs its own persistence.add, so the APFAppConfig row is
            // written before, and separately from, the parameter rows collected in directoryDO
            // below.
            Long appConfigId= createAppConfigEntry(persistence, appId, attributes);


            JSONObject defaultParams = directoryImpl.getInitialAppConfigParams();
            Iterator<String> defaultKeys = defaultParams.keys();

            // First pass: adds a row for each default parameter that PARAMETERS does not override,
            // converting the value with toString. For example, defaults {a:1, b:2} with PARAMETERS
            // {b:5, c:7} yield rows a=1 here, then b=5 and c=7 in the second pass.
            while(defaultKeys.hasNext()) {
                String key = defaultKeys.next();
                // Skipping overridden keys here is what keeps a PARAM_NAME from being added twice
                // for the same config in one DataObject.
                if (attributes.has("PARAMETERS") && attributes.getJSONObject("PARAMETERS").has(key)) {
                    continue;
                }
                Row appConfigParamRow = new Row("APFAppConfigParams");
                appConfigParamRow.set("APP_CONFIG_ID", appConfigId);
                appConfigParamRow.set("PARAM_NAME", key);
                appConfigParamRow.set("PARAM_VALUE", defaultParams.get(key).toString());
                directoryDO.addRow(appConfigParamRow);
            }

            // A key present in both the defaults and PARAMETERS is stored once, with the value
            // from PARAMETERS.
            if(attributes.has("PARAMETERS")) {
                JSONObject parameters = attributes.getJSONObject("PARAMETERS");
                Iterator<String> keys = parameters.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    // Every caller-supplied parameter becomes a row, including keys the
                    // implementation has no default for, and each value is stored as its string
                    // form.
                    Row appConfigParamRow = new Row("APFAppConfigParams");
                    appConfigParamRow.set("APP_CONFIG_ID", appConfigId);
                    appConfigParamRow.set("PARAM_NAME", key);
                    appConfigParamRow.set("PARAM_VALUE", parameters.get(key).toString());
                    directoryDO.addRow(appConfigParamRow);

                    if (!defaultParams.has(key)) {
                        defaultParams.put(key, parameters.get(key));
                    }
                }
            }
            // All parameter rows are inserted in one add call. If it throws, the config row
            // written earlier by createAppConfigEntry is already stored.
            persistence.add(directoryDO);
            return appConfigId;
        }catch (Exception exception){
            logger.log(Level.SEVERE, "Exception Occurred while getting data :: " + exception);
        }
        return null;
    }

    public static void addDirectory(Long appId, Long appConfigId) {
        Persistence persistence = CommonUtil.getPersistence();
        addDirectory(appId, appConfigId, persistence);

    }

    /**
     * Second stage of adding a directory. It looks up the implementation for the application and
     * hands it the config id, the application id and the persistence in one JSON object. If no
     * implementation is registered, directoryImpl is null and the call throws a
     * NullPointerException.
     */
    public static void addDirectory(Long appId, Long appConfigId, Persistence persistence) {
        APFDirectory directoryImpl = getDirectoryType(persistence, appId);

        JSONObject data = new JSONObject();
        data.put("APP_CONFIG_ID", appConfigId);
        // The Persistence object itself is placed in the JSON, so the implementation works against
        // the same persistence the caller chose rather than fetching its own.
        data.put("PERSISTENCE", persistence);
        data.put("APP_ID",appId);
        directoryImpl.addDirectory(data);


    }

    public static void postAdd(Long appId, Long appConfigId) {
        Persistence persistence = CommonUtil.getPersistence();
        postAdd(appId, appConfigId, persistence);
    }

    /**
     * Final stage of adding a directory. Only APP_CONFIG_ID is passed to the implementation's
     * postAdd, unlike addDirectory, which also passes the persistence and application id.
     */
    public static void postAdd(Long appId, Long appConfigId, Persistence persistence) {

        APFDirectory directoryImpl = getDirectoryType(persistence, appId);
        JSONObject data = new JSONObject();
        data.put("APP_CONFIG_ID", appConfigId);
        directoryImpl.postAdd(data);

    }

    /**
     * Inserts one mapping row linking a configuration to an auth credential. Any failure,
     * including a duplicate insert rejected by the database, is logged and not rethrown.
     */
    public static void preMapCredentials(Long appConfigId, Long authCredentialId) {
        try{
            JSONObject appConfigVsCredentialMapping = new JSONObject();
            appConfigVsCredentialMapping.put("APP_CONFIG_ID", appConfigId);
            appConfigVsCredentialMapping.put("AUTH_CREDENTIAL_ID", authCredentialId);

            DBUtil.addRow("APFAppConfigVsAuthCredentials", appConfigVsCredentialMapping);
        }catch (Exception exception){
            logger.log(Level.SEVERE, "Exception Occurred while getting data :: " + exception);
        }
    }

    public static void areCredentialsMapped(Long appConfigId,Long authCredentialId) {
        // intentionally empty
    }

    /**
     * Builds the minimal attribute set for createAppConfigEntry from a name alone. Priorities come
     * from APFApplicationHandler here, whereas preAdd takes them from APFApplicationCommonUtil. No
     * icons are given, so empty strings go to storeAppIcon.
     */
    public static Long createAppConfigEntry(Long appId, String appConfigName) throws Exception{
        JSONObject attributes = new JSONObject();
        attributes.put("APP_CONFIG_NAME",  appConfigName);
        attributes.put("APP_PRIORITY",APFApplicationHandler.getNextAppPriority());
        attributes.put("APP_ATTRIBUTE_PRIORITY",APFApplicationHandler.getNextAppAttributePriority());

        return createAppConfigEntry(CommonUtil.getPersistence(), appId, attributes);
    }

    public static Long createAppConfigEntry(Long appId, JSONObject attributes) throws DataAccessException{

        return createAppConfigEntry(CommonUtil.getPersistence(), appId, attributes);
    }

    /**
     * Inserts one enabled APFAppConfig row and returns its generated id. APP_CONFIG_NAME and the
     * icons use optString, so missing keys become empty strings. The two priorities use getInt and
     * must be present. CREATION_TIME and MODIFIED_TIME come from separate currentTimeMillis calls,
     * so they can differ by a millisecond.
     */
    public static Long createAppConfigEntry(Persistence persistence, Long appId, JSONObject attributes) throws DataAccessException{


        DataObject directoryDO = new WritableDataObject();

        Row appConfigRow = new Row("APFAppConfig");
        appConfigRow.set("APP_ID", appId);
        appConfigRow.set("APP_CONFIG_NAME", attributes.optString("APP_CONFIG_NAME"));
        appConfigRow.set("IS_ENABLED", true);
        appConfigRow.set("CREATION_TIME",System.currentTimeMillis());
        appConfigRow.set("MODIFIED_TIME",System.currentTimeMillis());
        // The icon values are passed through APFAppHandler.storeAppIcon, and whatever it returns
        // is what the row stores.
        appConfigRow.set("APP_BIG_ICON", APFAppHandler.storeAppIcon(attributes.optString("APP_BIG_ICON")));
        appConfigRow.set("APP_SMALL_ICON", APFAppHandler.storeAppIcon(attributes.optString("APP_SMALL_ICON")));
        appConfigRow.set("APP_PRIORITY",attributes.getInt("APP_PRIORITY"));
        appConfigRow.set("APP_ATTRIBUTE_PRIORITY",attributes.getInt("APP_ATTRIBUTE_PRIORITY"));
        directoryDO.addRow(appConfigRow);
        persistence.add(directoryDO);

        // The id is read back from the same DataObject after add, which is where the persistence
        // layer places the generated APP_CONFIG_ID.
        return directoryDO.getRow("APFAppConfig").getLong("APP_CONFIG_ID");
    }

    /**
     * Renames a configuration in place by loading its row, changing APP_CONFIG_NAME and issuing an
     * update. A missing config id leaves getFirstRow without a row to modify.
     */
    public static void setAppConfigName(Long appConfigId, String appConfigName) throws DataAccessException{
        Persistence persistence = CommonUtil.getPersistence();

        DataObject directoryDO = DBUtil.getDataObject("APFAppConfig", "APP_CONFIG_ID", appConfigId); //NO I18N

        Row appConfigRow = directoryDO.getFirstRow("APFAppConfig"); //NO I18N
        appConfigRow.set("APP_CONFIG_NAME", appConfigName); //NO I18N
        directoryDO.updateRow(appConfigRow);
        persistence.update(directoryDO);
    }

    /**
     * Inserts a parameter row without checking for an existing row with the same PARAM_NAME.
     * updateAppConfigParam is the in-place variant, and updateAppConfigParams inserts or updates
     * as needed.
     */
    public static void addAppConfigParam(Long appConfigId, String key, Object value) throws DataAccessException{
        Persistence persistence = CommonUtil.getPersistence();

        Row appConfigRow = new Row("APFAppConfigParams");
        appConfigRow.set("APP_CONFIG_ID", appConfigId);
        appConfigRow.set("PARAM_NAME", key);
        appConfigRow.set("PARAM_VALUE", value);
        DataObject directoryDO = new WritableDataObject();

        directoryDO.addRow(appConfigRow);
        persistence.add(directoryDO);
    }

    public static void updateAppConfigParam(Long appConfigId, String key, Object value) throws DataAccessException{
        updateAppConfigParam(CommonUtil.getPersistence(), appConfigId, key, value, null);
    }

    public static void updateAppConfigParam(Persistence persistence, Long appConfigId, String key, Object value) throws DataAccessException{
        updateAppConfigParam(persistence, appConfigId, key, value, null);
    }

    /**
     * Changes the value of an existing parameter only. If no row matches the config id, the name
     * and the optional extra criteria, nothing is written and no row is created. The short
     * overloads pass null for additionalCriteria.
     */
    public static void updateAppConfigParam(Persistence persistence, Long appConfigId, String key, Object value, Criteria additionalCriteria) throws DataAccessException{

        Criteria configIDCriteria = new Criteria(Column.getColumn("APFAppConfigParams","APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        Criteria paramKeyCriteria = new Criteria(Column.getColumn("APFAppConfigParams","PARAM_NAME"), key, QueryConstants.EQUAL);
        Criteria crit = configIDCriteria.and(paramKeyCriteria);

        SelectQuery sq = new SelectQueryImpl(new Table("APFAppConfigParams"));
        // DBUtil.andCriteria combines the base criteria with the caller's extra condition. This
        // lets a caller make the update conditional, for example on the current PARAM_VALUE.
        sq.setCriteria(DBUtil.andCriteria(crit,additionalCriteria));
        sq.addSelectColumn(Column.getColumn("APFAppConfigParams","*"));
        DataObject dataObject = persistence.get(sq);


        // Only the first matching row is changed. If several rows share the name, the others keep
        // their old values.
        if(!dataObject.isEmpty()){

            Row row= dataObject.getFirstRow("APFAppConfigParams");
            row.set("PARAM_VALUE",value);
            dataObject.updateRow(row);
            persistence.update(dataObject);
        }
    }

    public static void updateAppConfigParams(Long appConfigId, JSONObject configParams) throws Exception{
        updateAppConfigParams(CommonUtil.getPersistence(), appConfigId, configParams);
    }

    /**
     * Inserts or updates several parameters for one configuration and refreshes MODIFIED_TIME, all
     * in a single update call. For example, stored {X:1} with configParams {X:2, Y:3} updates X to
     * 2 and adds Y=3.
     */
    public static void updateAppConfigParams(Persistence persistence, Long appConfigId, JSONObject configParams) throws Exception{

        Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfig","APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);

        // This is an inner join to APFAppConfigParams, so the APFAppConfig row is only fetched
        // when the config already has at least one parameter row. getRow below relies on that.
        SelectQuery query = DBUtil.getJoinQuery("APFAppConfig","APFAppConfigParams","APP_CONFIG_ID","APP_CONFIG_ID",Join.INNER_JOIN,appConfigCriteria);
        query.addSelectColumn(Column.getColumn("APFAppConfig", "*"));
        query.addSelectColumn(Column.getColumn("APFAppConfigParams", "*"));

        DataObject appConfigDO = persistence.get(query);

        // MODIFIED_TIME is set even when configParams is empty. An empty map still updates the
        // timestamp.
        Row appConfigRow = appConfigDO.getRow("APFAppConfig");
        appConfigRow.set("MODIFIED_TIME",System.currentTimeMillis());
        appConfigDO.updateRow(appConfigRow);

        Iterator<String> itr=configParams.keys();

        while(itr.hasNext()) {
            String key=itr.next();
            Object value=configParams.get(key);

            // Existing parameters are searched inside the fetched DataObject rather than with a
            // new query, so all changes are staged together and sent in the one update below.
            Row paramRow = appConfigDO.getRow("APFAppConfigParams",new Criteria(Column.getColumn("APFAppConfigParams", "PARAM_NAME"), key, QueryConstants.EQUAL));
            if (paramRow != null) {
                paramRow.set("PARAM_VALUE",value);
                appConfigDO.updateRow(paramRow);
            }else{
                paramRow = new Row("APFAppConfigParams");
                paramRow.set("APP_CONFIG_ID", appConfigId);
                paramRow.set("PARAM_NAME", key);
                paramRow.set("PARAM_VALUE", value);
                appConfigDO.addRow(paramRow);
            }
        }
        // update applies both the modified rows and the rows added with addRow in the same call.
        persistence.update(appConfigDO);
    }

    public static APFDirectory getDirectoryType(Long appId) {
        return getDirectoryType(CommonUtil.getPersistence(), appId);
    }

    /**
     * Instantiates the directory implementation for an application by reading
     * APFAppProps.IMPL_CLASS and calling its no-argument constructor through reflection. It
     * returns null when there is no APFAppProps row or the class name is empty. Any exception,
     * such as an unknown class, a failed constructor, a wrong type on the cast or a null
     * IMPL_CLASS, is logged and also gives null. A new instance is created on every call.
     */
    public static APFDirectory getDirectoryType(Persistence persistence,Long appId){
        SelectQuery appQuery = new SelectQueryImpl(new Table("APFAppProps"));
        appQuery.addSelectColumn(Column.getColumn("APFAppProps", "*"));
        appQuery.addSelectColumn(Column.getColumn("APFApplications", "*"));

        Join join = new Join("APFAppProps", "APFApplications", new String[] { "APP_ID" }, new String[] { "APP_ID" }, Join.INNER_JOIN);

        Criteria crit = new Criteria(Column.getColumn("APFApplications", "APP_ID"), appId, QueryConstants.EQUAL);

        appQuery.setCriteria(crit);
        appQuery.addJoin(join);

        try {
            DataObject dataObject = persistence.get(appQuery);

            // Only the first APFAppProps row is used. Further rows for the same application are
            // ignored.
            Iterator it = dataObject.getRows("APFAppProps");
            if(!it.hasNext()){
                return null;
            }

            Row row = (Row)it.next();
            String implClass = (String)row.get("IMPL_CLASS");

            if(implClass.isEmpty()){
                return null;
            }

            return (APFDirectory)Class.forName((String)row.get("IMPL_CLASS")).newInstance();
        }
        catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception Occurred while getting data :: " + exception);
        }
        return null;
    }

    /**
     * Returns true only when an APFAppConfig row with this name belongs to the application whose
     * APP_NAME equals the literal below, and an ADSDomainConfiguration row has DOMAIN_NAME equal
     * to that config name. Any exception is swallowed and reported as false.
     */
    public static boolean isActiveDirectory(String directoryName){
        try {

            Persistence persistence = CommonUtil.getPersistence();

            SelectQuery appQuery = new SelectQueryImpl(new Table("APFAppConfig"));
            appQuery.addSelectColumn(new Column("APFAppConfig", "*"));
            Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"), directoryName, QueryConstants.EQUAL);
            Criteria appTypeCriteria = new Criteria(Column.getColumn("APFApplications", "APP_NAME"), "AD_DIRECTORY", QueryConstants.EQUAL);
            // The join matches the config's name against DOMAIN_NAME rather than an id, so
            // renaming a config through setAppConfigName breaks this match unless the domain row
            // changes too.
            Join join = new Join("APFAppConfig", "ADSDomainConfiguration", new String[]{"APP_CONFIG_NAME"}, new String[]{"DOMAIN_NAME"}, Join.INNER_JOIN);
            Join join2 = new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN);
            appQuery.addJoin(join);
            appQuery.addJoin(join2);
            appQuery.setCriteria(appConfigCriteria.and(appTypeCriteria));
            DataObject dataObject = persistence.get(appQuery);
            return !dataObject.isEmpty();
        }
        catch(Exception exception){
            //do nothing
        }

        return false;
    }

    /**
     * Removes the directory configuration along with its dependent data.
     * How the directory's objects are handled depends on the given deletion behavior.
     * @param appConfigId
     * @param domainDeletionObjectChangeBehavior
     * @param successullyDeletedUserIds
     * @throws Exception
     */
        public static void deleteDirectory(Long appConfigId, ApplicationConstants.DomainDeletionObjectChangeBehavior domainDeletionObjectChangeBehavior, List<Long> successullyDeletedUserIds) throws Exception{


        // The application id and config name are read first because deleteAppConfig later removes
        // the APFAppConfig row these lookups depend on.
        try {
            Persistence persistence = CommonUtil.getPersistence();
            Long appId = APFDirectoryHandler.getApplicationIdUsingAppConfigId(persistence,appConfigId);
            String appConfigName = APFDirectoryHandler.getAppConfigNameUsingAppConfigId(appConfigId);


            JSONObject deletionProperties = new JSONObject();
            deletionProperties.put("APP_CONFIG_NAME", appConfigName);
            deletionProperties.put("APP_CONFIG_ID", appConfigId);

            APFDirectory apfDirectory = APFDirectoryHandler.getDirectoryType(persistence,appId);

            // The implementation's own cleanup is skipped when the application has no registered
            // implementation. The generic cleanup below still runs.
            if (apfDirectory != null) {
                apfDirectory.deleteDirectory(deletionProperties);
            }

            // Priorities and dependent data are handled while the config row still exists. The
            // cache keys and the final row delete come after all of them.
            APFAppHandler.updateAppPriority(appConfigId);
            APFDirectoryHandler.getDirectoryImpl().updateAppConfigSyncPriorities(appConfigId);


            APFDirectoryHandler.getDirectoryImpl().deletePrimarySourceRule(appConfigId);
            APFDirectoryHandler.getDirectoryImpl().handleDeletedDomainUsers(appConfigId, domainDeletionObjectChangeBehavior, successullyDeletedUserIds);
            APFDirectoryHandler.getDirectoryImpl().domainDeletionUserPrimarySourceUpdate(appConfigId);
            APFDirectoryHandler.getDirectoryImpl().deleteTemplates(appConfigId);
            APFProductImplHandler.handleDirectoryDeletion(appConfigId);

            // Cache removal needs the entity list, which getAppEntities finds through the
            // APFAppConfig row. It must therefore run before deleteAppConfig.
            removeDiscCaches(appConfigId);
            // From here on the configuration row is gone. Later steps use only appId and
            // appConfigId, which were captured earlier.
            deleteAppConfig(appConfigId);
            // Once the last configuration of this application is removed, the rules in the three
            // listed criteria profiles that refer to the application are revalidated.
            if(!APFApplicationCommonUtil.getConfiguredAppIds().contains(appId)){
                List<String> criteriaProfileNames = new ArrayList<>(Arrays.asList("PRIMARY_SOURCE_RULES", "ORCHESTRATION_USER_CRITERIA_PROFILE", "TEMPLATE_USER_RULES"));
                APFDirectoryHandler.getDirectoryImpl().updateValidStatusForApp(appId, null, criteriaProfileNames);
            }
            // The directory delete job is updated only for the DELETE_ALL_OBJECT behavior. The
            // other behaviors rely on handleDeletedDomainUsers above.
            if (domainDeletionObjectChangeBehavior == ApplicationConstants.DomainDeletionObjectChangeBehavior.DELETE_ALL_OBJECT) {
                APFDirectoryHandler.getDirectoryImpl().updateZohoDirectoryDeleteJob(appConfigId, null);
            }


        }catch(Exception exception){
            throw exception;
        }
    }

    public static boolean  deleteMalfunctioningAppConfig( Long appConfigId ) throws Exception{

        return false;

    }

    /**
     * Drops the per-entity cache entries of a configuration in one removeCache call. Any failure,
     * including one while listing entities, is ignored, so deletion continues without cache
     * cleanup.
     */
    public static void removeDiscCaches(Long appConfigId) {
        try {
            List<Long> appEntityList = getAppEntities(appConfigId);
            // One key per entity of the application. For config 12 with entity ids 3 and 4, the
            // keys are GUID_VS_UNIQUE_ID_12_3 and GUID_VS_UNIQUE_ID_12_4.
            List<String> keyList = appEntityList.stream().map(v -> getGUIDVsUniqueIdCacheKey(appConfigId, v)).collect(Collectors.toList());
            APFCache.removeCache(CacheMetaData.CacheScope.APP_ACCOUNT, APFCacheComponent.HYPERMEM, keyList.toArray(new String[0]));
        } catch (Exception e) {
            //no-op
        }
    }

    /**
     * The key format has to match the one used wherever these cache entries are written, or
     * removeDiscCaches will miss them.
     */
    private static String getGUIDVsUniqueIdCacheKey(Long appConfigId, Long appEntityId) {
        return ("GUID_VS_UNIQUE_ID" + "_" + appConfigId + "_" + appEntityId);
    }

    /**
     * Lists the APP_ENTITY_ID values of the configuration's application. The join goes through
     * APP_ID, so every configuration of the same application gets the same list. It returns an
     * empty list when nothing matches or on any exception, despite the declared APFException.
     */
    public static List<Long> getAppEntities(Long appConfigId) throws APFException {
        try{
            List<Long> appEntityIds = new ArrayList<>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAppConfig"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            // Column.getColumn(null, "*") selects all columns of every table in the query, which
            // is what brings the APFAppVsEntity rows into the DataObject.
            sq.addJoin(new Join("APFAppConfig", "APFAppVsEntity", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            if(dataObject.isEmpty()){
                return new ArrayList<>();
            }
            Iterator appVsEntityItr = dataObject.getRows("APFAppVsEntity");
            while(appVsEntityItr.hasNext()){
                Row appVsEntityRow = (Row)appVsEntityItr.next();
                Long appEntityId = appVsEntityRow.getLong("APP_ENTITY_ID");
                appEntityIds.add(appEntityId);
            }
            return appEntityIds;
        } catch(Exception e){
            return new ArrayList<>();
        }
    }

    /**
     * Deletes the APFAppConfig row of the configuration. Rows in other tables are removed only if
     * the persistence layer cascades the delete.
     */
    public static void deleteAppConfig(Long appConfigId) throws DataAccessException{
        DataObject dirDO = DBUtil.getDataObject("APFAppConfig", "APP_CONFIG_ID", appConfigId); //NO I18N
        Row dirRow = dirDO.getFirstRow("APFAppConfig"); //NO I18N

        String domainName = (String) dirRow.get("APP_CONFIG_NAME"); //NO I18N

        CommonUtil.getPersistence().delete(dirRow);

    }



    /**
     * Returns APP_CONFIG_NAME for the id, or null when the row is missing or the read fails. It
     * differs from getAppConfigNameUsingAppConfigId in that it queries through persistence
     * directly and logs errors.
     */
    public static String getDirectoryName(Long appConfigId){
        String directoryName = null;
        Row directoryRow;

        try{
            Criteria criteria = new Criteria(new Column("APFAppConfig","APP_CONFIG_ID"),appConfigId,QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("APFAppConfig",criteria);

            if(!dataObject.isEmpty()){
                directoryRow = dataObject.getFirstRow("APFAppConfig");
                directoryName = (String) directoryRow.get("APP_CONFIG_NAME");
            }
        }catch(Exception exception){
            logger.log(Level.SEVERE, " Exception :: ", exception);
        }

        return directoryName;
    }

    /**
     * Builds a summary with four counts: stored users and groups that are not deleted, optionally
     * limited by the sync filter, and discovered users and groups as reported by the
     * implementation. All keys are put only after every count succeeds. Any exception outside the
     * group block therefore yields an empty JSON object instead of partial counts.
     */
    public static JSONObject getSynchedObjects(Long appConfigId) {
        JSONObject synchedObjects = new JSONObject();
        try {
            Long userEntityId = APFApplicationCommonUtil.getAppEntityId(appConfigId, ApplicationConstants.APFEntityType.USER.getEntityTypeName());    //NO I18N
            ArrayList<Long> userEntityIds = new ArrayList<>();
            userEntityIds.add(userEntityId);
            Map<Long, JSONObject> userResult = APFApplicationCommonUtil.getAppEntityDetails(appConfigId, userEntityIds);
            // Only one entity id is requested, so the loop normally sees one entry. With several,
            // the last BASE_TABLE_NAME wins.
            String userTablename = null;
            for (Long appEntityID : userResult.keySet()) {
                JSONObject appProps = userResult.get(appEntityID);
                userTablename = (String) appProps.get("BASE_TABLE_NAME");
            }

            SelectQuery totalUsersQuery = new SelectQueryImpl(Table.getTable(userTablename));
            totalUsersQuery.addSelectColumn(Column.getColumn(userTablename, "*"));
            // Rows are counted per configuration, since the base tables are shared, and
            // soft-deleted rows are excluded through IS_DELETED.
            Criteria totalUsersCriteria = (new Criteria(Column.getColumn(userTablename, "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn(userTablename, "IS_DELETED"), false, QueryConstants.EQUAL));
            JSONObject userSyncSettings = getDirectoryImpl().getUserSyncSettingsJsonObj(appConfigId);
            // The stored count is narrowed by the advanced filter only when the filter is switched
            // on. If getCriteriaFromService returns null, all non-deleted rows are counted.
            if (userSyncSettings.optBoolean("IS_FILTER_ENABLED")) {
                Criteria userAdvFilter = getDirectoryImpl().getCriteriaFromService(userSyncSettings);
                if (userAdvFilter != null) {
                    totalUsersCriteria = totalUsersCriteria.and(userAdvFilter);
                }
            }
            totalUsersQuery.setCriteria(totalUsersCriteria);
            int totalUsersCount = DBUtil.getUnmodifiedQueryCount(totalUsersQuery);
            int totalGroupsCount = 0;
            // The group part has its own try block so that an APFException, which applications
            // without a group entity raise, leaves TOTAL_GROUP_COUNT at 0. The user counts are
            // still returned.
            try {
                Long groupEntityId = APFApplicationCommonUtil.getAppEntityId(appConfigId, ApplicationConstants.APFEntityType.GROUP.getEntityTypeName());
                ArrayList<Long> groupEntityIds = new ArrayList<>();
                groupEntityIds.add(groupEntityId);
                Map<Long, JSONObject> groupResult = APFApplicationCommonUtil.getAppEntityDetails(appConfigId, groupEntityIds);
                String groupTableName = null;
                for (Long appEntityID : groupResult.keySet()) {
                    JSONObject appProps = groupResult.get(appEntityID);
                    groupTableName = (String) appProps.get("BASE_TABLE_NAME");
                }
                SelectQuery totalGroupsQuery = new SelectQueryImpl(Table.getTable(groupTableName));
                totalGroupsQuery.addSelectColumn(Column.getColumn(groupTableName, "*"));
                Criteria totalGroupsCriteria = (new Criteria(Column.getColumn(groupTableName, "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn(groupTableName, "IS_DELETED"), false, QueryConstants.EQUAL));
                JSONObject groupSyncSettings = getDirectoryImpl().getGroupSyncSettingsJsonObj(appConfigId);
                if (groupSyncSettings.optBoolean("IS_FILTER_ENABLED")) {
                    Criteria groupAdvFilter = getDirectoryImpl().getCriteriaFromService(groupSyncSettings);
                    if (groupAdvFilter != null) {
                        totalGroupsCriteria = totalGroupsCriteria.and(groupAdvFilter);
                    }
                }
                totalGroupsQuery.setCriteria(totalGroupsCriteria);
                totalGroupsCount = DBUtil.getUnmodifiedQueryCount(totalGroupsQuery);
            } catch (APFException exception) {
                logger.log(Level.FINE, "Groups do not exist :: ", exception);
            }
            // Discovered counts come from the implementation rather than from the base tables, so
            // they need not agree with the totals above.
            int discoveredUsersCount  = getDirectoryImpl().getDiscoveredUserCount(appConfigId);
            int discoveredGroupCount = getDirectoryImpl().getDiscoveredGroupsCount(appConfigId);
            synchedObjects.put("TOTAL_USER_COUNT", totalUsersCount);
            synchedObjects.put("TOTAL_GROUP_COUNT", totalGroupsCount);
            synchedObjects.put("DISCOVERED_USER_COUNT", discoveredUsersCount);
            synchedObjects.put("DISCOVERED_GROUP_COUNT", discoveredGroupCount);
        } catch ( Exception exception){
            logger.log(Level.SEVERE, " Exception :: ", exception);
        }

        return synchedObjects;
    }

    /**
     * Scans every capability and returns the CAPABILITY_ID whose name equals IMPORTSYNC, ignoring
     * case. The last match wins if there are several. It returns 0 when none is found, and callers
     * then filter on id 0.
     */
    public static Long getImportSyncCapabilityId(){
        JSONArray capabilities = APFAppHandler.getCapabilities();
        Long importSyncId = 0L;
        for(int i=0; i<capabilities.length(); i++){
            JSONObject capability = (JSONObject)capabilities.get(i);
            if(capability.get("CAPABILITY_NAME").toString().equalsIgnoreCase("IMPORTSYNC")){
                importSyncId = Long.parseLong(capability.get("CAPABILITY_ID").toString());
            }
        }
        return importSyncId;
    }

    /**
     * Same scan as getImportSyncCapabilityId, for the capability named PROVISIONING. It returns 0
     * when absent.
     */
    public static Long getProvisioningCapabilityId(){
        JSONArray capabilities = APFAppHandler.getCapabilities();
        Long provisioningId = 0L;
        for(int i=0; i<capabilities.length(); i++){
            JSONObject capability = (JSONObject)capabilities.get(i);
            if(capability.get("CAPABILITY_NAME").toString().equalsIgnoreCase("PROVISIONING")){
                provisioningId = Long.parseLong(capability.get("CAPABILITY_ID").toString());
            }
        }
        return provisioningId;
    }

    /**
     * Creates one APFAppConfigVsCapability row for each capability enabled on the application
     * (data.APP_ID). Only import sync and provisioning start enabled, and every other capability
     * is mapped with IS_ENABLED false. Errors are logged and nothing is inserted, because all rows
     * go in one add call.
     */
    public static void addDefaultDirectoryCapabilities(Long appConfigId, JSONObject data) {
        Persistence persistence = CommonUtil.getPersistence();

        JSONObject defaultEnabledCapabilities = new JSONObject();
        defaultEnabledCapabilities.put("IS_IMPORTSYNC_ENABLED", Boolean.TRUE);
        defaultEnabledCapabilities.put("IS_PROVISIONING_ENABLED", Boolean.TRUE);

        try {

            // Only capabilities enabled at application level get a mapping row. A capability
            // disabled there gets no row at all, not a row set to false.
            Criteria capabilityCriteria =new Criteria(Column.getColumn("APFAppVsCapability","APP_ID"), data.getLong("APP_ID"), QueryConstants.EQUAL);
            capabilityCriteria = capabilityCriteria.and(new Criteria(Column.getColumn("APFAppVsCapability","IS_ENABLED"), true, QueryConstants.EQUAL)); //enabled directory capabilities

            SelectQuery capabilitiesQuery =DBUtil.getJoinQuery("APFAppVsCapability", "APFCapabilities", "CAPABILITY_ID", "CAPABILITY_ID", Join.INNER_JOIN, capabilityCriteria);
            capabilitiesQuery.addSelectColumn(Column.getColumn("APFCapabilities","CAPABILITY_ID"));
            capabilitiesQuery.addSelectColumn(Column.getColumn("APFCapabilities","CAPABILITY_NAME"));
            DataObject capabilitiesDO = persistence.get(capabilitiesQuery);

            DataObject capabilityMappingDO = new WritableDataObject();
            Iterator<Row> capabilitiesItr = capabilitiesDO.getRows("APFCapabilities");

            while (capabilitiesItr.hasNext()) {
                Row capabilityRow = capabilitiesItr.next();

                // The flag name is built from CAPABILITY_NAME. A capability named IMPORTSYNC gives
                // IS_IMPORTSYNC_ENABLED, which is true in the defaults. A name that is not in the
                // defaults falls back to false through optBoolean.
                String key = "IS_" + capabilityRow.get("CAPABILITY_NAME") + "_ENABLED";
                Row appConfigCapabilityRow = new Row("APFAppConfigVsCapability");
                appConfigCapabilityRow.set("APP_CONFIG_ID", appConfigId);
                appConfigCapabilityRow.set("CAPABILITY_ID", capabilityRow.get("CAPABILITY_ID"));
                appConfigCapabilityRow.set("IS_ENABLED", defaultEnabledCapabilities.optBoolean(key, false));

                capabilityMappingDO.addRow(appConfigCapabilityRow);
            }

            persistence.add(capabilityMappingDO);
        } catch (Exception exception){
            logger.log(Level.SEVERE, "Exception :: " + exception.getMessage(), exception);
        }
    }

    /**
     * Enables, for a new configuration, each module of the application whose MODULE_NAME is in
     * defaultEnabledModules. It also records their ids in a MODULES parameter as a JSON array
     * string. Errors are logged and nothing is stored.
     */
    public static void addDefaultDirectoryModules(Long appConfigId, JSONObject data) {
        Persistence persistence = CommonUtil.getPersistence();

        String[] defaultEnabledModules = new String[]{"IMPORT_SYNC"};
        JSONArray enabledModulesList = new JSONArray();

        try {

            Criteria defaultModulesCriteria =new Criteria(Column.getColumn("APFAppVsModule","APP_ID"), data.getLong("APP_ID"), QueryConstants.EQUAL);
            defaultModulesCriteria = defaultModulesCriteria.and(new Criteria(Column.getColumn("APFModules","MODULE_NAME"), defaultEnabledModules, QueryConstants.IN));


            // The join query is built with null criteria, and setCriteria then installs the APP_ID
            // plus module-name condition, so only that condition is in effect.
            SelectQuery modulesQuery =DBUtil.getJoinQuery("APFAppVsModule", "APFModules", "MODULE_ID", "MODULE_ID", Join.INNER_JOIN, null);
            modulesQuery.addSelectColumn(Column.getColumn("APFModules","MODULE_ID"));
            modulesQuery.addSelectColumn(Column.getColumn("APFModules","MODULE_NAME"));
            modulesQuery.setCriteria(defaultModulesCriteria);
            DataObject modulesDO = persistence.get(modulesQuery);

            DataObject modulesMappingDO = new WritableDataObject();
            Iterator<Row> modulesItr = modulesDO.getRows("APFModules");

            while (modulesItr.hasNext()) {
                Row modulesRow = modulesItr.next();

                Row appConfigModulesRow = new Row("APFAppConfigVsModule");
                appConfigModulesRow.set("APP_CONFIG_ID", appConfigId);
                appConfigModulesRow.set("MODULE_ID", modulesRow.get("MODULE_ID"));
                appConfigModulesRow.set("IS_ENABLED", true);

                // The ids collected here end up in the MODULES parameter. For example, a single
                // matching module with id 5 stores PARAM_VALUE "[5]".
                enabledModulesList.put((Long)modulesRow.get("MODULE_ID"));

                modulesMappingDO.addRow(appConfigModulesRow);
            }

            // The MODULES parameter is written only when at least one module matched. Otherwise
            // the add call receives an empty DataObject.
            if(enabledModulesList.length() > 0){
                Row appConfigParamsRow = new Row("APFAppConfigParams");
                appConfigParamsRow.set("APP_CONFIG_ID", appConfigId);
                appConfigParamsRow.set("PARAM_NAME", "MODULES");
                appConfigParamsRow.set("PARAM_VALUE",enabledModulesList.toString());
                modulesMappingDO.addRow(appConfigParamsRow);
            }

            persistence.add(modulesMappingDO);
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception :: " + e.getMessage(), e);
        }
    }

    /**
     * Inserts an enabled import-sync mapping for the configuration. There is no check for an
     * existing row, so a second call for the same config depends on the table's keys to reject it,
     * and that error is logged.
     */
    public static void addImportSyncCapability(Persistence persistence, Long appConfigId){
        Long importSyncId = APFDirectoryHandler.getImportSyncCapabilityId();

        try {
            Row row = new Row("APFAppConfigVsCapability");
            row.set("CAPABILITY_ID", importSyncId);
            row.set("APP_CONFIG_ID", appConfigId);
            // IS_ENABLED is given the integer 1 here, while other methods in this class use the
            // boolean true.
            row.set("IS_ENABLED",1);
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            persistence.add(dataObject);
        }catch(DataAccessException dataAccessException){
            logger.log(Level.SEVERE, "Exception :: ", dataAccessException);
        }
    }

    public static void addProvisioningCapability(Persistence persistence,Long appConfigId){

        // Same pattern as addImportSyncCapability, for the provisioning capability. When the
        // capability is not found, its id is 0 and the row is inserted with that id.
        Long provisioningId = APFDirectoryHandler.getProvisioningCapabilityId();

        try {
            Row row = new Row("APFAppConfigVsCapability");
            row.set("CAPABILITY_ID", provisioningId);
            row.set("APP_CONFIG_ID", appConfigId);
            row.set("IS_ENABLED",1);
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            persistence.add(dataObject);
        }catch(DataAccessException dataAccessException){
            logger.log(Level.SEVERE, "Exception :: ", dataAccessException);
        }
    }

    /**
     * Reads the IS_ENABLED flag of a configuration. When the read throws DataAccessException, the
     * error is logged and the method reports true.
     */
    public static boolean isDirectoryEnabled(Long appConfigId){
        try{
            Row row = DBUtil.getDataObject("APFAppConfig", "APP_CONFIG_ID", appConfigId).getFirstRow("APFAppConfig");
            return (Boolean)row.get("IS_ENABLED");
        } catch (DataAccessException dataAccessException){
            logger.log(Level.SEVERE, "Exception :: ", dataAccessException);
        }
        return true;
    }

    /**
     * Turns a configuration off by setting IS_ENABLED false. The row stays in place, and errors
     * are logged without being rethrown.
     */
    public static void disableDirectory(Long appConfigId){
        try{
            DataObject dataObject= DBUtil.getDataObject("APFAppConfig","APP_CONFIG_ID",appConfigId);
            Row row = dataObject.getFirstRow("APFAppConfig");
            row.set("IS_ENABLED",false);
            dataObject.updateRow(row);

            CommonUtil.getPersistence().update(dataObject);
        }catch (DataAccessException dataAccessException){
            logger.log(Level.SEVERE, "Exception :: ", dataAccessException);
        }
    }

    /**
     * Lists application types as JSON, one object per APFApplications row. The true branch selects
     * type 1 applications that have an APFAppProps PRIORITY. The false branch selects visible type
     * 2 applications that have import sync enabled at application level. Rows chosen below are
     * enriched with supported LHS bits, module rows and enabled capability rows, using extra
     * queries per row.
     */
    public static ArrayList<JSONObject> getEnabledIDs(Persistence persistence, boolean isDirectory) {
        ArrayList<JSONObject> resultList = new ArrayList<>();

        SelectQuery directoriesQuery = new SelectQueryImpl(new Table("APFApplications"));
        directoriesQuery.addSelectColumn(Column.getColumn("APFApplications", "*"));
        Criteria appIdCriteria;

        // APP_TYPE 1 and 2 separate the two kinds of application this method can list. The joins
        // differ by branch because each branch filters on columns of different tables.
        if(isDirectory){
            appIdCriteria = new Criteria(Column.getColumn("APFAppProps", "PRIORITY"), null, QueryConstants.NOT_EQUAL).and(new Criteria(Column.getColumn("APFApplications", "APP_TYPE"),1,QueryConstants.EQUAL));
            Join join = new Join("APFApplications", "APFAppProps", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN);
            directoriesQuery.addJoin(join);

        }else{
            Long importSyncId = APFDirectoryHandler.getImportSyncCapabilityId();
            appIdCriteria = new Criteria(Column.getColumn("APFApplications", "APP_TYPE"), 2, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("APFAppVsCapability", "CAPABILITY_ID"), importSyncId, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("APFAppProps", "IS_VISIBLE"), Boolean.TRUE, QueryConstants.EQUAL)) //apps which have enabled capabilities
                    .and(new Criteria(Column.getColumn("APFAppVsCapability", "IS_ENABLED"),true,QueryConstants.EQUAL));           // enabled capabilities
            Join join = new Join("APFApplications", "APFAppVsCapability", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN);
            Join appPropsJoin = new Join("APFApplications", "APFAppProps", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN);
            directoriesQuery.addJoin(join);
            directoriesQuery.addJoin(appPropsJoin);
        }

        directoriesQuery.setCriteria(appIdCriteria);
        DataObject dataObject;
        try{
            dataObject = persistence.get(directoriesQuery);

            Row r;
            JSONObject directoryAttrs;
            // The for update clause adds directoryAttrs to resultList after each body run, so
            // every row is listed whether or not the enrichment below ran.
            for(Iterator<Row> it = dataObject.getRows("APFApplications"); it.hasNext(); resultList.add(directoryAttrs)) {
                r = it.next();
                directoryAttrs = DBUtil.getRowAsJSON(r);
                // In the true branch only the application named by the literal here is enriched.
                // In the false branch every row is.
                if (!isDirectory || (directoryAttrs.getString("APP_NAME").equals("SALESFORCE"))) {
                JSONArray lhs = new JSONArray();
                for (APFAppHandler.APP_UI_LHS appUiLhs : APFAppHandler.APP_UI_LHS.values()) {
                    // A bit is listed when all its bits are set in SUPPORTED_LHS_BIT. With a mask
                    // of 6, bit 2 passes (2 & 6 = 2) and bit 1 fails (1 & 6 = 0).
                    if ((appUiLhs.getLHSBit() & (Long) r.get("SUPPORTED_LHS_BIT")) == appUiLhs.getLHSBit())
                        lhs.put(appUiLhs.getLHSBit());
                }

                directoryAttrs.put("SUPPORTED_LHS_LIST", lhs);

                JSONArray modules = new JSONArray();
                // Each APFAppVsModule mapping triggers its own lookup of the APFModules row, so
                // the cost grows with the number of modules per application.
                Iterator<Row> appVsModulesItr = DBUtil.getRows("APFAppVsModule", new Criteria(Column.getColumn("APFAppVsModule", "APP_ID"), r.get("APP_ID"), QueryConstants.EQUAL));
                while (appVsModulesItr.hasNext()) {
                    Row appVsModuleRow = appVsModulesItr.next();
                    Row moduleRow = DBUtil.getRowFromTable("APFModules", new Criteria(Column.getColumn("APFModules", "MODULE_ID"), appVsModuleRow.get("MODULE_ID"), QueryConstants.EQUAL));
                    modules.put(JSONUtil.rowToJSON(moduleRow));
                }
                directoryAttrs.put("MODULES_LIST", modules);

                JSONArray capabilities = new JSONArray();
                Criteria capabilityCriteria;
                capabilityCriteria = new Criteria(Column.getColumn("APFAppVsCapability", "APP_ID"), r.get("APP_ID"), QueryConstants.EQUAL);
                capabilityCriteria = capabilityCriteria.and(new Criteria(Column.getColumn("APFAppVsCapability", "IS_ENABLED"), true, QueryConstants.EQUAL));       //Enabled capabilities

                // Only capabilities enabled at application level are listed. Each one is resolved
                // to its APFCapabilities row with a separate lookup.
                Iterator<Row> appVsCapabilitiesItr = DBUtil.getRows("APFAppVsCapability", capabilityCriteria);
                while (appVsCapabilitiesItr.hasNext()) {
                    Row appVsCapabilityRow = appVsCapabilitiesItr.next();
                    Row capabilityRow = DBUtil.getRowFromTable("APFCapabilities",
                            new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_ID"), appVsCapabilityRow.get("CAPABILITY_ID"), QueryConstants.EQUAL));
                    capabilities.put(DBUtil.getRowAsJSON(capabilityRow));
                }
                directoryAttrs.put("SUPPORTED_CAPABILITY_LIST", capabilities);
                }
            }
        }catch (DataAccessException dataAccessException ) {
            logger.log(Level.SEVERE, "Exception :: ", dataAccessException);
        }

        return resultList;
    }

    /**
     * Counts configurations of type 2 applications that have import sync enabled on the
     * configuration itself. The APFApplications join is what makes APP_TYPE usable in the
     * criteria.
     */
    public static int getTotalConfiguredImportSyncApplications() {
        SelectQuery directoriesQuery = new SelectQueryImpl(new Table("APFAppConfig"));
        directoriesQuery.addSelectColumn(Column.getColumn("APFAppConfig", "*"));
        Long importSyncId = APFDirectoryHandler.getImportSyncCapabilityId();
        Criteria appIdCriteria = new Criteria(Column.getColumn("APFApplications", "APP_TYPE"),2,QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "CAPABILITY_ID"), importSyncId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"),true,QueryConstants.EQUAL)));

        Join capabilityJoin = new Join("APFAppConfig", "APFAppConfigVsCapability", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN);
        directoriesQuery.addJoin(capabilityJoin);

        Join applicationJoin = new Join("APFAppConfig","APFApplications",new String[]{"APP_ID"},new String[]{"APP_ID"},Join.INNER_JOIN);
        directoriesQuery.addJoin(applicationJoin);

        directoriesQuery.setCriteria(appIdCriteria);
        return (int)DBUtilHandler.getTotalCount(directoriesQuery);

    }

    /**
     * Like getTotalConfiguredImportSyncApplications but without the application join, so it counts
     * import-sync-enabled configurations of every application type.
     */
    public static int getTotalImportSyncApps(){
        SelectQuery directoriesQuery = new SelectQueryImpl(new Table("APFAppConfig"));
        directoriesQuery.addSelectColumn(Column.getColumn("APFAppConfig", "*"));

        Long importSyncId = APFDirectoryHandler.getImportSyncCapabilityId();

        Criteria appIdCriteria = new Criteria(Column.getColumn("APFAppConfigVsCapability", "CAPABILITY_ID"), importSyncId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"),true,QueryConstants.EQUAL));

        Join capabilityJoin = new Join("APFAppConfig","APFAppConfigVsCapability",new String[]{"APP_CONFIG_ID"},new String[]{"APP_CONFIG_ID"},Join.INNER_JOIN);
        directoriesQuery.addJoin(capabilityJoin);

        directoriesQuery.setCriteria(appIdCriteria);
        return (int)DBUtilHandler.getTotalCount(directoriesQuery);
    }

    /**
     * Fills resultObj with one page of configurations (response), the unpaged match count
     * (totalCount) and status "success". The true branch limits the query to one application; the
     * false branch takes all type 2 applications. Both require import sync enabled on the
     * configuration. Each row is merged with application columns, sync history, stored parameters
     * and APF info. The status block is then chosen by type: plugin attributes or credential
     * state. Exceptions propagate to the caller.
     */
    public static void getManageDirectories(Long applicationId, int startIndex, int noOfObjects, JSONArray search, JSONObject resultObj, boolean isDirectory) throws Exception {
        ArrayList<JSONObject> resultList = new ArrayList<>();

        Persistence persistence = CommonUtil.getPersistence();

        Long importSyncId = APFDirectoryHandler.getImportSyncCapabilityId();

        SelectQuery directoriesQuery = new SelectQueryImpl(new Table("APFAppConfig"));

        Criteria appIdCriteria;

        // Both branches add the same capability join. They differ only in whether applications are
        // matched by id or by APP_TYPE 2.
        if(isDirectory) {
            appIdCriteria = new Criteria(Column.getColumn("APFApplications", "APP_ID"), applicationId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "CAPABILITY_ID"), importSyncId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"),true,QueryConstants.EQUAL)));
            Join capabilityJoin = new Join("APFAppConfig","APFAppConfigVsCapability",new String[]{"APP_CONFIG_ID"},new String[]{"APP_CONFIG_ID"},Join.INNER_JOIN);
            directoriesQuery.addJoin(capabilityJoin);
        }
        else{
            appIdCriteria = new Criteria(Column.getColumn("APFApplications", "APP_TYPE"),2,QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "CAPABILITY_ID"), importSyncId, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"),true,QueryConstants.EQUAL)));
            Join capabilityJoin = new Join("APFAppConfig","APFAppConfigVsCapability",new String[]{"APP_CONFIG_ID"},new String[]{"APP_CONFIG_ID"},Join.INNER_JOIN);
            directoriesQuery.addJoin(capabilityJoin);
        }


        Join applicationJoin = new Join("APFAppConfig","APFApplications",new String[]{"APP_ID"},new String[]{"APP_ID"},Join.INNER_JOIN);
        directoriesQuery.addJoin(applicationJoin);


        Criteria searchCriteria = null;

        // Only search entries whose ID is appConfigName, in any case, add a filter: a
        // case-insensitive CONTAINS on APP_CONFIG_NAME with the trimmed value. Several such
        // entries are ANDed, and entries with other IDs are ignored.
        if(search != null) {
            for (int i = 0; i < search.length(); i++) {
                String searchId = (String) search.getJSONObject(i).get("ID");
                String searchValue = ((String) search.getJSONObject(i).get("VALUE")).trim();
                if (searchCriteria == null) {
                    if (searchId.equalsIgnoreCase("appConfigName")) {
                        searchCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"), StringUtil.formatCriteriaValue(searchValue, QueryConstants.CONTAINS), QueryConstants.CONTAINS, false);
                    }
                } else {
                    if (searchId.equalsIgnoreCase("appConfigName")) {
                        searchCriteria = searchCriteria.and(new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"), StringUtil.formatCriteriaValue(searchValue, QueryConstants.CONTAINS), QueryConstants.CONTAINS, false));
                    }
                }
            }
        }

        if(searchCriteria == null){
            directoriesQuery.setCriteria(appIdCriteria);
        }else {
            directoriesQuery.setCriteria(appIdCriteria.and(searchCriteria));
        }

        // The total is taken before the range is set, so it counts every match and not just the
        // page.
        int totalCount = (int)DBUtilHandler.getTotalCount(directoriesQuery);

        directoriesQuery.setRange(new Range(startIndex, noOfObjects));
        directoriesQuery.addSortColumn(new SortColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"), true));
        // The clone carries the same joins, criteria, range and sort but selects APFApplications
        // columns. It therefore fetches exactly the applications of the configs on this page, and
        // the two result sets line up by APP_ID.
        SelectQuery clonedDirectoriesQuery = (SelectQuery) directoriesQuery.clone();

        directoriesQuery.addSelectColumn(Column.getColumn("APFAppConfig", "*"));
        clonedDirectoriesQuery.addSelectColumn(Column.getColumn("APFApplications", "*"));

        DataObject dataObject = persistence.get(directoriesQuery);
        DataObject applicationDataObject = persistence.get(clonedDirectoriesQuery);

        JSONObject directoryAttrs;

        for(Iterator<Row> it = dataObject.getRows("APFAppConfig"); it.hasNext(); resultList.add(directoryAttrs)) {
            Row row = it.next();
            directoryAttrs = DBUtil.getRowAsJSON(row);
            JSONObject syncHistoryAttrs = new JSONObject();
            Long appConfigId = directoryAttrs.getLong("APP_CONFIG_ID");
            Long appId = directoryAttrs.getLong("APP_ID");
            // The application row is picked from the second result by the config's APP_ID, which
            // avoids a query per row.
            Row applicationRow = applicationDataObject.getRow("APFApplications",new Criteria(Column.getColumn("APFApplications","APP_ID"),appId,QueryConstants.EQUAL));
            JSONObject applicationAttrs = DBUtil.getRowAsJSON(applicationRow);
            syncHistoryAttrs =  APFDirectoryHandler.getDirectoryImpl().getSyncHistoryAttrs(appConfigId);
            String appName = applicationAttrs.getString("APP_NAME");
            directoryAttrs.put("APP_NAME", appName);
            directoryAttrs.put("DISPLAY_NAME", applicationAttrs.get("DISPLAY_NAME"));
            directoryAttrs.put("lastSyncTime", syncHistoryAttrs.optLong("START_TIME", 0));
            directoryAttrs.put("syncStatusCode", syncHistoryAttrs.optInt("STATUS", 0));
            directoryAttrs.put("isZohoDirectory",appName.equalsIgnoreCase(ApplicationConstants.APFAppType.ZOHO_DIRECTORY.getAppTypeName()));
            directoryAttrs.put("logoClass",applicationAttrs.get("LOGO_CLASS"));


            SelectQuery appConfigParamsQuery = new SelectQueryImpl(new Table("APFAppConfigParams"));
            appConfigParamsQuery.addSelectColumn(Column.getColumn("APFAppConfigParams", "*"));

            Criteria appConfigParamCriteria = new Criteria(Column.getColumn("APFAppConfigParams", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            appConfigParamsQuery.setCriteria(appConfigParamCriteria);

            Iterator<Row> pit = persistence.get(appConfigParamsQuery).getRows("APFAppConfigParams");

            while (pit.hasNext()) {
                Row pr = pit.next();
                // Parameters are copied as top-level keys and can overwrite column values of the
                // same name. A parameter named APP_CONFIG_ID is skipped so that it cannot replace
                // the real id, which is read again later.
                if(!pr.get("PARAM_NAME").equals("APP_CONFIG_ID")) {
                    directoryAttrs.put((String) pr.get("PARAM_NAME"), pr.get("PARAM_VALUE"));
                }
            }

            // fillAPFInfo runs before the status block and is given the config's own attributes,
            // including the parameters merged above.
            fillAPFInfo(appId, appConfigId, directoryAttrs);

            // Directory rows, apart from the one app name tested here, get their status fields
            // from the implementation. That app name and all non-directory rows take the
            // credential-based branch.
            if(isDirectory && !directoryAttrs.get("APP_NAME").equals("SALESFORCE")) {
                APFDirectory directoryImpl = APFDirectoryHandler.getDirectoryType(persistence, appId);
                // getDirectoryType returns null when the application has no APFAppProps row or an
                // empty IMPL_CLASS; such rows are listed without additional attributes.
                if (directoryImpl != null) {
                    directoryImpl.getAdditionalAttributes(appConfigId, directoryAttrs);
                }
            }
            else {
                // Status is derived from the config's auth credential. Connection status 1 gives
                // STATUS_TYPE "0" (configured); any other status gives "2" with a configure-error
                // message. No credential at all gives "2" with a no-connection message.
                BaseCredential authCredential = APFCredentialUtil.getAuthCredentialForAppConfig(appConfigId, null, false);

                if(authCredential != null){
                    directoryAttrs.put("AUTH_CREDENTIAL_ID", authCredential.getAuthCredentialId());
                    JSONObject connectionResult = APFCredentialModuleHandler.getConnectionData(authCredential.getAuthCredentialId());
                    long authStatus = connectionResult.getJSONObject("data").getJSONObject("attributes").getLong("AUTH_CREDENTIAL_STATUS");
                    if(authStatus == 1){
                        directoryAttrs.put("STATUS_TYPE", "0");
                        directoryAttrs.put("STATUS_MESSAGE", "apf.universal_directory.status.configured");
                    }
                    else{
                        directoryAttrs.put("STATUS_TYPE", "2");
                        directoryAttrs.put("STATUS_MESSAGE", "apf.universal_directory.status.configure_error");
                    }
                }
                else{
                    directoryAttrs.put("STATUS_TYPE", "2");
                    directoryAttrs.put("STATUS_MESSAGE", "apf.universal_directory.status.no_connection");
                }
            }

        }
        // The keys are written only after every row has been processed. An exception partway
        // through leaves resultObj untouched.
        resultObj.put("response", resultList);
        resultObj.put("totalCount", totalCount);
        resultObj.put("status", "success");
    }

    /**
     * Adds the identifier aliases used by the listing (DIRECTORY_TYPE_ID, appConfigId,
     * appConfigName and a nested directory object), the synced-object counts, the running sync
     * status and the scheduler details. APP_CONFIG_NAME must already be in directoryAttrs for the
     * name aliases to be set.
     */
    public static void fillAPFInfo(Long appId, Long appConfigId, JSONObject directoryAttrs) throws Exception {
        directoryAttrs.put("DIRECTORY_TYPE_ID", appId);
        directoryAttrs.put("appConfigId", appConfigId);

        JSONObject directory = new JSONObject();
        directory.put("appConfigName", directoryAttrs.get("APP_CONFIG_NAME"));
        directoryAttrs.put("directory", directory);

        directoryAttrs.put("appConfigName", directoryAttrs.get("APP_CONFIG_NAME"));
        directoryAttrs.put("SYNCHED_OBJECTS", APFDirectoryHandler.getSynchedObjects(appConfigId));
        directoryAttrs.put("syncRunningStatus",APFDirectoryHandler.getDirectoryImpl().getSyncRunningStatus(appConfigId, directoryAttrs));

        // A null scheduler config means no schedule exists, shown as isScheduleEnabled false.
        // Otherwise the flag comes from the stored IS_SCHEDULE_ENABLED value inside
        // schedulerConfig.
        JSONObject schedulerConfig = getDirectoryImpl().getSchedulerConfig(appConfigId);
        /*Scheduler related information shown in the table page*/
        if(schedulerConfig == null){
            directoryAttrs.put("isScheduleEnabled", false);
        }
        else {
            fillSchedulerInfo(appConfigId, schedulerConfig, directoryAttrs);
        }
    }

    /**
     * Copies the stored scheduler columns under camelCase keys into a schedulerConfig object and
     * adds the next sync window. Any failure is logged, and in that case the schedulerConfig key,
     * the nextSyncTime key, or both are left out of the result.
     */
    public static void fillSchedulerInfo(Long appConfigId, JSONObject schedulerConfig, JSONObject directoryAttrs) {
        try {
            JSONObject schedulerConfigEntries = new JSONObject();
            schedulerConfigEntries.put("appConfigId", appConfigId);
            // opt returns null for an absent column, and JSONObject.put with a null value removes
            // the key, so columns missing from the stored config do not appear in the output.
            schedulerConfigEntries.put("dayOfMonth", schedulerConfig.opt("DAY_OF_MONTH"));
            schedulerConfigEntries.put("dayOfWeek", schedulerConfig.opt("DAY_OF_WEEK"));
            schedulerConfigEntries.put("hours", schedulerConfig.opt("HOURS"));
            schedulerConfigEntries.put("isScheduleEnabled", schedulerConfig.opt("IS_SCHEDULE_ENABLED"));
            schedulerConfigEntries.put("minutes", schedulerConfig.opt("MINUTES"));
            schedulerConfigEntries.put("monthOfYear", schedulerConfig.opt("MONTH_OF_YEAR"));
            schedulerConfigEntries.put("scheduleConfigId", schedulerConfig.opt("SCHEDULE_CONFIG_ID"));
            schedulerConfigEntries.put("scheduleJobId", schedulerConfig.opt("SCHEDULE_JOB_ID"));
            schedulerConfigEntries.put("schedulerIntervalType", schedulerConfig.opt("SCHEDULER_INTERVAL_TYPE"));
            schedulerConfigEntries.put("weekOfMonth", schedulerConfig.opt("WEEK_OF_MONTH"));
            directoryAttrs.put("schedulerConfig", schedulerConfigEntries);

            /*Below to fetch and show Next sync time information in the table page */
            JSONObject nextSyncTime = APFDirectoryHandler.getDirectoryImpl().getNextSyncWindow(appConfigId, schedulerConfig.optLong("SCHEDULE_JOB_ID"));
            // The next window is looked up by SCHEDULE_JOB_ID. When that key is absent, optLong
            // passes 0.
            directoryAttrs.put("nextSyncTime", nextSyncTime);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception when fetching schedulerTime :: ", exception);
        }
    }

    /**
     * Fetches the implementation registered in ObjectFactory under APF_DIRECTORY_IMPL. Unlike
     * getDirectoryBridgeInstance it propagates lookup failures, so every caller in this class
     * either declares Exception or catches it.
     */
    public static APFDirectoryImpl getDirectoryImpl() throws Exception {
        return (APFDirectoryImpl) ObjectFactory.getInstance().getImpl("APF_DIRECTORY_IMPL");
    }


    /**
     * Passes the details to the registered directory bridge's onInit, if a bridge is available.
     * @param dirConfigDetails directory configuration details
     */
    public static void onInit(JSONObject dirConfigDetails) {
        APFDirectoryBridge instance = getDirectoryBridgeInstance();
        if ( instance != null ) {
            instance.onInit(dirConfigDetails);
        }
    }

    /**
     * Passes the details to the registered directory bridge's onPreAdd, if a bridge is available.
     * @param dirConfigDetails directory configuration details
     * @throws Exception
     */
    public static void onPreAdd(JSONObject dirConfigDetails) throws Exception {
        APFDirectoryBridge instance = getDirectoryBridgeInstance();
        if ( instance != null ) {
            instance.onPreAdd(dirConfigDetails);
        }
    }

    /**
     * Passes the details to the registered directory bridge's onPostAdd, if a bridge is available.
     * @param dirDetails directory details
     */
    public static void onPostAdd(JSONObject dirDetails) {
        APFDirectoryBridge instance = getDirectoryBridgeInstance();
        if ( instance != null ) {
            instance.onPostAdd(dirDetails);
        }
    }

    /**
     * Looks up the optional bridge registered under APF_DIRECTORY_BRIDGE_IMPL and returns null
     * when none is available. That null is why the onInit, onPreAdd and onPostAdd hooks silently
     * do nothing without a bridge.
     */
    private static APFDirectoryBridge getDirectoryBridgeInstance() {
        APFDirectoryBridge directoryBridge = null;
        try {
            directoryBridge = (APFDirectoryBridge) ObjectFactory.getInstance().getImpl("APF_DIRECTORY_BRIDGE_IMPL");
        } catch (Exception e) {
            // A missing bridge is expected, so the lookup failure is logged at FINE rather than
            // SEVERE.
            logger.log(Level.FINE, "No APFDirectoryBridge found : ", e);
        }
        return directoryBridge;
    }

}
