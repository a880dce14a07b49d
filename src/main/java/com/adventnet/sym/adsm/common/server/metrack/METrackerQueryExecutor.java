/*
 * Collects product usage data for upload through the ZCDataHandler contract: uploadData first
 * refreshes operations info through METrackScheduler, then builds an ApplicationData of named
 * Properties records. Each due row of ADSMConfigurationQueries is either handed by CONFIG_ID to a
 * helper in another class or run as raw SQL by executeQuery, whose rows are folded into a
 * Properties by processRows or updateConfigCounts. Every handled row gets its NEXT_UPDATE_TIME
 * pushed ahead, and the table is saved in one update. The URL and module feature-count DataObjects
 * are then loaded once and shared by the update methods, each adding its own records and catching
 * its own errors.
 */
package com.adventnet.sym.adsm.common.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.admin.AutoPatchHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.ueba.ADMPUEBAUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.calvodex.rmp.metracker.METrackScheduler;
import com.me.tools.upload.Response;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.ZCDataHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class will execute queries from config table and
 * put the values/counts in Properties object.
 * If your feature query needs internal values of ADSM,
 * then add entry in this class so it can be format accordingly.
 */
public class METrackerQueryExecutor implements ZCDataHandler {

    private static Logger logger = Logger.getLogger(METrackerQueryExecutor.class.getName());

    /**
     * Entry point for an upload. A failure while refreshing operations info is only printed, so
     * the configured queries still run. The method returns null when query collection fails,
     * otherwise the filled ApplicationData.
     */
    public ApplicationData uploadData() {
        try {
	    //updating ops details data
            new METrackScheduler();
            METrackScheduler.updateOperationsInfo();
            //then executing ops queries from config table
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return getAndExecuteQueries();
    }

    /**
     * The remaining ZCDataHandler methods do no work here: getRecentResponse and getMultiQueryFile
     * return null, setResponse and uploadODData ignore their arguments, getInstallationDetails
     * returns a new empty Properties and getProductVersion returns 0.
     */
    public Response getRecentResponse() {
        return null;
    }

    public void setResponse(Response recentResponse) {
    }

    public Properties getInstallationDetails() {
        return new Properties();
    }

    public void uploadODData(long lastUploadedTime) {

    }

    public int getProductVersion() {
        return 0;
    }

    public String getMultiQueryFile() {
        return null;
    }

    /**
     * Runs the due configuration entries, saves their next update time, then appends every
     * feature-count record. Results go into two Properties: input_configurations_prop and
     * orchestration_props.
     */
    private ApplicationData getAndExecuteQueries() {
        try {
            long time = System.currentTimeMillis();
            // Due rows are picked by NEXT_UPDATE_TIME, compared once with the current time and
            // once with 0; matching either criterion selects the row.
            Criteria crit = new Criteria(Column.getColumn("ADSMConfigurationQueries", "NEXT_UPDATE_TIME"), time, 6);
            crit = crit.or(new Criteria(Column.getColumn("ADSMConfigurationQueries", "NEXT_UPDATE_TIME"), 0, 0));
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMConfigurationQueries", crit);
            // Of the fetched rows, only those also matching the CONFIG_ID criterion against 1200
            // are iterated. Fetched rows that are not iterated keep their NEXT_UPDATE_TIME
            // unchanged.
            Iterator it = dataObj.getRows("ADSMConfigurationQueries", new Criteria(Column.getColumn("ADSMConfigurationQueries", "CONFIG_ID"), 1200, 6));
            Properties input_configurations_prop = new Properties();
            Properties orchestration_props = new Properties();
            // One week ahead: 7*24*60*60*1000 = 604,800,000 ms. The long suffix keeps the product
            // in long arithmetic. Every processed row gets this same value.
            long nextUpdateTime = time + (7 * 24 * 60 * 60 * 1000l);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                int propId = (Integer) r.get("CONFIG_ID");
                // These CONFIG_IDs are dispatched to helpers that receive the row's CONFIG_NAME
                // and input_configurations_prop and fill it themselves. QUERY and
                // IS_COUNT_OR_VALUE are not read for these rows.
                if (propId == 72 || propId == 73 || propId == 74 || propId == 75) {
                    ADSyncUtil.getMETrackerResults((String) r.get("CONFIG_NAME"), input_configurations_prop);
                } else if (propId == 108) {
                    ADSyncUtil.getMETrackerResultsForLimitedFeature((String) r.get("CONFIG_NAME"), input_configurations_prop);
                } else if (propId == 138 || propId == 139 || propId == 140 || propId == 141) {
                    METrackerUtil.getMETrackerResult((String) r.get("CONFIG_NAME"), input_configurations_prop);
                } else if (propId == 161) {
                    AutoPatchHandler.getPatchHistoryForMeTrack((String) r.get("CONFIG_NAME"), input_configurations_prop);
                } else if (propId == 189) {
                    ACCUtil.getACCSchedulerFrequencyForMETrack((String) r.get("CONFIG_NAME"), input_configurations_prop);
                } else if (propId == 213) {
                	ACCUtil.getACCSelectedReportsForMETrack((String) r.get("CONFIG_NAME"), input_configurations_prop);
                } else if (propId == 165) {
                    // ID 165 passes only the current time. Neither CONFIG_NAME nor either
                    // Properties is handed over, so any result it produces does not come from
                    // these Properties.
                    ADMPUEBAUtil.getAnomalyMETrackerData(time);
                } else if (propId == 197 || propId == 198) {
                    DBUtil.getMETrackerDBDetails((String) r.get("CONFIG_NAME"), input_configurations_prop);
                } else if (propId == 199) {
                    // Stores the string "true" or "false". It is true only when the
                    // RiskReportsScheduler status equals the given key exactly.
                    input_configurations_prop.put((String) r.get("CONFIG_NAME"), Boolean.toString(SchedulerUtil.getStatus("RiskReportsScheduler").equals("server.util.SchedulerUtil.Enabled")));
                } else {
                    // Every other ID runs its QUERY as raw SQL. IS_COUNT_OR_VALUE chooses row
                    // folding (true) or last-count handling (false) inside executeQuery.
                    Boolean isValueQuery = (Boolean) r.get("IS_COUNT_OR_VALUE");
                    if (!(propId >= 1000 && propId < 1150)) { // IDs from 1000 to 1149 go to the orchestration props, all others to input config
                        executeQuery((String) r.get("QUERY"), isValueQuery, (String) r.get("CONFIG_NAME"), input_configurations_prop);
                    } else {
                        // Orchestration results later become the
                        // input_orchestration_configurations record.
                        executeQuery((String) r.get("QUERY"), isValueQuery, (String) r.get("CONFIG_NAME"), orchestration_props);
                    }
                }
                // The row is set even when its SQL failed, because executeQuery prints and
                // swallows its own errors. An exception thrown by a dispatched helper instead
                // reaches the outer catch before the update, so no row change is saved.
                r.set("NEXT_UPDATE_TIME", nextUpdateTime);
                dataObj.updateRow(r);
            }
            logger.log(Level.FINE, "input prop is " + input_configurations_prop);
            logger.log(Level.FINE, "orch prop is " + orchestration_props);
            // All row changes from the loop are written in this single update.
            CommonUtil.getPersistence().update(dataObj);
            ApplicationData appData = new ApplicationData();
            // Empty sets are not added, so a run with no due rows adds neither configuration
            // record.
            if (!input_configurations_prop.isEmpty()) {
                appData.addRecord("input_configurations", input_configurations_prop);
            }
            if (!orchestration_props.isEmpty()) {
                appData.addRecord("input_orchestration_configurations", orchestration_props);
            }
            // Both feature DataObjects are loaded once and read by each method below. Each of
            // those methods catches its own exceptions, so one failing does not stop the rest.
            DataObject urlFeaturesDO = UrlFeatureCountsHandler.getInstance().getUrlFeaturesDO();
            DataObject moduleFeaturesDO = ModuleFeatureCountsHandler.getInstance().getModuleFeaturesDO();
            updateMgmtCounts(urlFeaturesDO, moduleFeaturesDO, appData);
            updateReportsCounts(urlFeaturesDO, moduleFeaturesDO, appData);
            updateOtherFeatureCounts(urlFeaturesDO, appData, moduleFeaturesDO);
            updateMobileFeatureCounts(urlFeaturesDO, appData, moduleFeaturesDO);
            getUrlFeatureCounts(urlFeaturesDO, appData, 81L, 89L, "ntfs_features_count");
            updateUsageCounts(urlFeaturesDO, moduleFeaturesDO, appData);
            updateOrchCounts(moduleFeaturesDO, appData);
            return appData;
        } catch (Exception e) {
            // Any failure up to here makes the method return null instead of partial data.
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Runs one SQL string on a fresh connection from RelationalAPI and routes the ResultSet to
     * processRows or updateConfigCounts. Errors are printed, leaving prop unchanged or only partly
     * filled.
     */
    private void executeQuery(String query, boolean isValueQuery, String propName, Properties prop){
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection con = null; 
        ResultSet rs = null;
        Statement stm = null;
        try {
            con = relapi.getConnection();
            stm = con.createStatement();
            rs = stm.executeQuery(query);
            if (isValueQuery) {
                processRows(rs, prop, propName);
            } else {
                updateConfigCounts(rs, prop, propName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            // Each resource is closed in reverse order of opening inside its own try. A failing
            // close therefore does not stop the others from closing.
            try{
                if (rs != null) {
                    rs.close();
                }
            }
            catch(Exception ex){
                
            }
            try{
                if (stm != null) {
                    stm.close();
                }
            }
            catch(Exception ex){
                
            }
            try{
                if (con != null) {
                    con.close();
                }
            }
            catch(Exception ex){
                
            }
        }
    }

    /**
     * Folds every row of a value query into prop or into ModuleFeatureCountsHandler; propName
     * selects the column layout expected in the ResultSet. An error ends the loop but keeps the
     * rows handled before it.
     */
    private void processRows(ResultSet rs, final Properties prop, final String propName){
        try {
            Long count;
            Object val;
            while (rs.next()) {
                // This name and the automation and dashboard names push ID and COUNT pairs to
                // ModuleFeatureCountsHandler and add nothing to prop.
                if (propName.equals("scheduleReportsCount")) {
                    Integer reportId = (Integer) rs.getObject("REPORT_ID");
                    val = rs.getObject("COUNT");
                    count = Long.valueOf(val.toString());
                    ModuleFeatureCountsHandler.getInstance().updateFeatureCount(reportId, METrackerConstantsUtil.SCHEDULED_REPORTS, count, 1l, true);
                } else if (propName.equals("most_used_attributes")) {
                    Integer attribId = (Integer) rs.getObject("ATTRIB_ID");
                    // Each ATTRIB_ID is turned into its ATTRIB_COLUMN_NAME, and the names
                    // accumulate comma-joined. For example, IDs mapping to A then B give "A,B".
                    Hashtable attribProp = ReportAttributeHandler.getInstance().getAttributeProps(attribId.toString());
                    String attribName = (String) attribProp.get("ATTRIB_COLUMN_NAME");
                    String currentName = (String) prop.get(propName);
                    if (currentName == null) {
                        currentName = attribName;
                    } else {
                        currentName += ("," + attribName);
                    }
                    prop.put(propName, currentName);
                } else if (propName.equals("reviewers_used_in_workflow") || propName.equals("approvers_used_in_workflow")) {
                    // Stores a Boolean object rather than a string. With several rows, the last
                    // row's first column decides.
                    int count1 = rs.getInt(1);
                    if (count1 == 0) {
                        prop.put(propName, false);
                    } else {
                        prop.put(propName, true);
                    }
                } else if (propName.equals("automationactionscount") || propName.equals("policybasedautomationactionscount")) {
                    Long taskId = (Long) rs.getObject("TASK_ID");
                    val = rs.getObject("COUNT");
                    count = Long.valueOf(val.toString());
                    // Both automation names share this path; only the policy flag passed on
                    // differs.
                    boolean isPolicyBased = (propName.equals("policybasedautomationactionscount")) ? true : false;
                    ModuleFeatureCountsHandler.getInstance().updateAutomationActionsCount(taskId, METrackerConstantsUtil.AUTOMATION_ACTIONS_COUNT, count, 1l, true, isPolicyBased);
                } else if (propName.equals("dashboard_reports_added")) {
                    Long reportId = (Long) rs.getObject("REPORT_ID");
                    count = Long.valueOf(rs.getObject("COUNT").toString());
                    // Dashboard counts are keyed by "dashboard_report_" plus the REPORT_ID, for
                    // example dashboard_report_7.
                    ModuleFeatureCountsHandler.getInstance().updateFeatureCount("dashboard_report_" + reportId, METrackerConstantsUtil.DASHBOARD_REPORTS_COUNT, count, 1l, true, false);
                } else {
                    // The default takes the first column of each non-null row and appends it to
                    // any existing value. Rows 3, null, 5 give "3,5", and a later query with the
                    // same propName keeps extending that value.
                    if (rs.getObject(1) != null) {
                        String value = rs.getObject(1).toString();
                        String currentName = (String) prop.get(propName);
                        if (currentName == null) {
                            currentName = value;
                        } else {
                            currentName += ("," + value);
                        }
                        prop.put(propName, currentName);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Count queries keep only the last non-null first-column value: rows 5 then 7 leave "7". With
     * no rows, or only null values, propName is not set.
     */
    private void updateConfigCounts(final ResultSet rs, final Properties prop, final String propName){
        try {
            while (rs.next()) {
                Object countVal = rs.getObject(1);
                if (countVal != null) {
                    prop.put(propName, countVal.toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Merges the URL and module feature counts for each listed form name into one record named
     * after the form. On a shared key the module value wins because it is put last. A name with no
     * criteria on either side, or with no counts, adds no record.
     */
    private void updateMgmtCounts(DataObject urlFeaturesDO, DataObject moduleFeaturesDO, ApplicationData appData) {
        try {
            String[] mgmtFormNames = {
                "user_mgmt_csv_import",
                "user_mgmt_search",
                "user_mgmt_csv_import_apply",
                "user_mgmt_search_apply",
                "user_mgmt_objects_count",
                "computer_mgmt",
                "contact_mgmt",
                "group_mgmt",
                "ou_mgmt",
                "mailbox_mgmt",
                "gpo_mgmt",
                "rest_api_user_mgmt",
                "rest_api_user_mgmt_1",
                "rest_api_user_mgmt_2",
                "rest_api_user_mgmt_3",
                "o365_mgmt_objects_count",
                "o365_automation_actions_configured"
            };

            for (int i = 0; i < mgmtFormNames.length; i++) {
                Criteria UrlMgmtFeaturesCriteria = UrlFeatureCountsHandler.getInstance().getMgmtCriterias(mgmtFormNames[i]);
                Properties mgmtFormProp = new Properties();
                if (UrlMgmtFeaturesCriteria != null) {
                    Properties urlFeatureProps = UrlFeatureCountsHandler.getInstance().getUrlFeatureCounts(urlFeaturesDO, UrlMgmtFeaturesCriteria, true);
                    mgmtFormProp.putAll(urlFeatureProps);
                }
                Criteria moduleFeaturesCrit = ModuleFeatureCountsHandler.getInstance().getModuleFeatureCriterias(mgmtFormNames[i]);
                if (moduleFeaturesCrit != null) {
                    Properties moduleFeatureProps = ModuleFeatureCountsHandler.getInstance().getModuleFeatureCounts(moduleFeaturesDO, moduleFeaturesCrit, true);
                    mgmtFormProp.putAll(moduleFeatureProps);
                }
                if (!mgmtFormProp.isEmpty()) {
                    logger.log(Level.FINE, "module feature props for form name " + mgmtFormNames[i] + " and props are " + mgmtFormProp);
                    appData.addRecord(mgmtFormNames[i], mgmtFormProp);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * For each pattern, URL counts are split into records named pattern_admin and pattern_tech,
     * taken from the nested admin_props and tech_props Properties.
     */
    private void updateReportsCounts(DataObject urlFeaturesDO, DataObject moduleFeaturesDO, ApplicationData appData) {
        try {
            String[] reportFormPatterns = {
                "user_reports_accessed",
                "user_reports_generated",
                "other_reports_accessed",
                "other_reports_generated",
                "user_reports_scheduled",
                "other_reports_scheduled",
                "O365_reports_accessed",
                "O365_reports_generated",
                "automation_actions_configured",
                "risk_reports_accessed"
            };
            for (int i = 0; i < reportFormPatterns.length; i++) {
                String adminFormName = reportFormPatterns[i] + "_admin";
                String techFormName = reportFormPatterns[i] + "_tech";
                Criteria crit = UrlFeatureCountsHandler.getInstance().getReportCriterias(reportFormPatterns[i]);
                if (crit != null) {
                    Properties urlprop = UrlFeatureCountsHandler.getInstance().getUrlFeatureCounts(urlFeaturesDO, crit, false);
                    if (!urlprop.isEmpty()) {
                        logger.log(Level.FINE, "url feature props for form name " + reportFormPatterns[i] + " and props for reports " + urlprop);
                        appData.addRecord(adminFormName, (Properties) urlprop.get("admin_props"));
                        appData.addRecord(techFormName, (Properties) urlprop.get("tech_props"));
                    }
                }
                // Module counts contribute only admin_props, under the same admin record name the
                // URL counts use. When both exist, a record of that name is added twice.
                Criteria moduleFeaturesCrit = ModuleFeatureCountsHandler.getInstance().getModuleFeatureCriterias(reportFormPatterns[i]);
                if (moduleFeaturesCrit != null) {
                    Properties moduleprop = ModuleFeatureCountsHandler.getInstance().getModuleFeatureCounts(moduleFeaturesDO, moduleFeaturesCrit, false);
                    if (!moduleprop.isEmpty() && !((Properties) moduleprop.get("admin_props")).isEmpty()) {
                        logger.log(Level.FINE, "module feature props reports " + (Properties) moduleprop.get("admin_props"));
                        appData.addRecord(adminFormName, (Properties) moduleprop.get("admin_props"));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the other_features record from URL rows and module rows that match fixed ID criteria;
     * each row becomes featureName_admin and featureName_tech keys. The record is added even when
     * empty, unlike the management records.
     */
    private void updateOtherFeatureCounts(DataObject dataObj, ApplicationData appData, DataObject modulesDo) {
        try {
            Properties prop = new Properties();
            Criteria crit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"), 50l, 7);
            // The first criterion compares URL_FEATURE_ID with 50, and the listed IDs are joined
            // to it with or.
            crit = crit.or(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"), new Long[]{92L, 93L, 96L, 3501L, 3502L, 160L, 161L, 460L, 461L, 462L}, 8));
            Iterator it = dataObj.getRows("ADSMUrlFeatureCounts", crit);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long featureId = (Long) r.get("URL_FEATURE_ID");
                // The feature name comes from the ADSMUrlFeatures table held in the same
                // DataObject. Keys from the two loops can overwrite each other when names
                // coincide.
                Row featuresRow = dataObj.getRow("ADSMUrlFeatures", new Criteria(Column.getColumn("ADSMUrlFeatures", "URL_FEATURE_ID"), featureId, 0));
                String featureName = (String) featuresRow.get("FEATURE_NAME");
                String adminCountCol = featureName + "_admin";
                String techCountCol = featureName + "_tech";
                prop.put(adminCountCol, r.get("ADMIN_COUNT"));
                prop.put(techCountCol, r.get("TECH_COUNT"));
            }
            Criteria crit1 = new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"), 50l, 7);
            crit1 = crit1.or(new Criteria(Column.getColumn("ADSModuleFeaturesCounts", "MODULE_FEATURE_ID"), new Long[]{799L, 800L, 910L, 930L, 931L, 929L, 936L, 1000L, 1001L, 1002L, 1003L}, 8));
            it = modulesDo.getRows("ADSModuleFeaturesCounts", crit1);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                // Module rows carry their own name in CREATOR_COLUMN_NAME, so no second table
                // lookup is needed.
                String featureName = (String) r.get("CREATOR_COLUMN_NAME");
                String adminCountCol = featureName + "_admin";
                String techCountCol = featureName + "_tech";
                prop.put(adminCountCol, r.get("ADMIN_COUNT"));
                prop.put(techCountCol, r.get("TECH_COUNT"));
            }
            appData.addRecord("other_features", prop);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds three mobile URL records over consecutive ID ranges with 5000, 5200, 5400 and 5600 as
     * boundaries, then a mobile_actions_count record built from module mobile counts.
     */
    private void updateMobileFeatureCounts(DataObject dataObj, ApplicationData appData, DataObject modulesDo) {
        try {
            //mobile desired actions
            getUrlFeatureCounts(dataObj, appData, 5000L, 5200L, "unknown_mobile");
            getUrlFeatureCounts(dataObj, appData, 5200L, 5400L, "iphone_mobile");
            getUrlFeatureCounts(dataObj, appData, 5400L, 5600L, "android_mobile");
            Properties prop = new Properties();
            // Rows are selected by comparing ADMIN_MOBILE_COUNT or TECH_MOBILE_COUNT with 0; a
            // match on either one is enough.
            Criteria crit1 = new Criteria(Column.getColumn("ADSModuleFeaturesMobileCounts", "ADMIN_MOBILE_COUNT"), 0l, 5);
            crit1 = crit1.or(new Criteria(Column.getColumn("ADSModuleFeaturesMobileCounts", "TECH_MOBILE_COUNT"), 0l, 5));
            Iterator it = modulesDo.getRows("ADSModuleFeaturesMobileCounts", crit1);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                String featureName = (String) r.get("CREATOR_COLUMN_NAME");
                String adminCountCol = featureName + "_admin";
                String techCountCol = featureName + "_tech";
                prop.put(adminCountCol, r.get("ADMIN_MOBILE_COUNT"));
                prop.put(techCountCol, r.get("TECH_MOBILE_COUNT"));
            }
            appData.addRecord("mobile_actions_count", prop);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds a record named moduleName from URL feature rows whose ID falls within the two criteria
     * built from startFrom and endwith; ntfs_features_count uses 81 and 89. The record is added
     * even when empty, and names are resolved through ADSMUrlFeatures as in
     * updateOtherFeatureCounts.
     */
    private void getUrlFeatureCounts(DataObject dataObj, ApplicationData appData, Long startFrom, Long endwith, String moduleName) {
        try {
            Properties prop = new Properties();
            Criteria crit = new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"), startFrom, 4);
            crit = crit.and(new Criteria(Column.getColumn("ADSMUrlFeatureCounts", "URL_FEATURE_ID"), endwith, 7));
            Iterator it = dataObj.getRows("ADSMUrlFeatureCounts", crit);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long featureId = (Long) r.get("URL_FEATURE_ID");
                Row featuresRow = dataObj.getRow("ADSMUrlFeatures", new Criteria(Column.getColumn("ADSMUrlFeatures", "URL_FEATURE_ID"), featureId, 0));
                String featureName = (String) featuresRow.get("FEATURE_NAME");
                String adminCountCol = featureName + "_admin";
                String techCountCol = featureName + "_tech";
                prop.put(adminCountCol, r.get("ADMIN_COUNT"));
                prop.put(techCountCol, r.get("TECH_COUNT"));
            }
            appData.addRecord(moduleName, prop);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds an anomaly_report_data record from module features only, through
     * getDefaultModuleFeatureCounts. The record is skipped when no criteria exist or the counts
     * are empty.
     */
    private void updateUsageCounts(DataObject urlFeaturesDO, DataObject moduleFeaturesDO, ApplicationData appData) {
        try {
            String[] mgmtFormNames = {
                "anomaly_report_data"
            };
            for (int i = 0; i < mgmtFormNames.length; i++) {
                Properties mgmtFormProp = new Properties();

                Criteria moduleFeaturesCrit = ModuleFeatureCountsHandler.getInstance().getModuleFeatureCriterias(mgmtFormNames[i]);
                if (moduleFeaturesCrit != null) {
                    Properties moduleFeatureProps = ModuleFeatureCountsHandler.getInstance().getDefaultModuleFeatureCounts(moduleFeaturesDO, moduleFeaturesCrit);
                    mgmtFormProp.putAll(moduleFeatureProps);
                }
                if (!mgmtFormProp.isEmpty()) {
                    logger.log(Level.FINE, "module feature props for form name " + mgmtFormNames[i] + " and props are " + mgmtFormProp);
                    appData.addRecord(mgmtFormNames[i], mgmtFormProp);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same shape as updateUsageCounts but for input_orchestration_configurations.
     * getAndExecuteQueries also uses that record name for orchestration query results, so two
     * records of that name can be added in one run.
     */
    private void updateOrchCounts(DataObject moduleFeaturesDO, ApplicationData appData) {
        try {
            String[] mgmtFormNames = {
                "input_orchestration_configurations"
            };
            for (int i = 0; i < mgmtFormNames.length; i++) {
                Properties mgmtFormProp = new Properties();

                Criteria moduleFeaturesCrit = ModuleFeatureCountsHandler.getInstance().getModuleFeatureCriterias(mgmtFormNames[i]);
                if (moduleFeaturesCrit != null) {
                    Properties moduleFeatureProps = ModuleFeatureCountsHandler.getInstance().getDefaultModuleFeatureCounts(moduleFeaturesDO, moduleFeaturesCrit);
                    mgmtFormProp.putAll(moduleFeatureProps);
                }
                if (!mgmtFormProp.isEmpty()) {
                    logger.log(Level.FINE, "module feature props for form name " + mgmtFormNames[i] + " and props are " + mgmtFormProp);
                    appData.addRecord(mgmtFormNames[i], mgmtFormProp);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
