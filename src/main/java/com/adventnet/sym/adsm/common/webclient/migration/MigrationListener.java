/*
 * Records the objects of one migration run and the outcome of migrating each of them. The native
 * fetch calls addRow once per object. Each call buffers a group-versus-member mapping row and, the
 * first time a DN is seen, a previewed result row. That row's target sAMAccountName, CN and UPN
 * are checked against the target directory over LDAP and renamed by the chosen conflict option.
 * Buffered rows reach the database in batches of more than 50, while status updates are batched
 * per range through a temporary table joined back onto the result table. ProcessADMTStatus fills
 * those statuses from a result file, and completedAction flushes the rest, passes resolved
 * conflicts to the handler and writes the run status.
 */
package com.adventnet.sym.adsm.common.webclient.migration;

import com.adventnet.ds.query.BulkLoad;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.migration.ADMigrationHandler;
import com.adventnet.sym.adsm.common.server.migration.ADMigrationUtil;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteNamingFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * MigrationListener main logic of migration takes place here.<br>
 * 1. Fetches and add all associated objects in user/group <br>
 * 2. Duplication checking <br>
 * 3. Resolving duplication using chosen conflict option <br>
 * 4. Tracking the migration status of the objects <br>
 * <p>
 */
public class MigrationListener implements NativeListener {

    /**
     * Cleared by stop(). isCompleted() returns its negation, so that method reports true as soon
     * as a stop is requested, before the work has actually ended.
     */
    protected boolean continueAction = true;
    /**
     * Stamped on every mapping, result and status row and used as the criterion of every update.
     * It is set by addMigrationParams from the inserted row, or by setMigrationId, and must be set
     * before any row is buffered.
     */
    Long migrationId = null;
    boolean isExportingCompleted = false;
    /**
     * Polled by stop(). completedAction sets it true as its last step, so a caller of stop waits
     * until results and status are written. It starts true, so stop returns at once unless a run
     * has set it false.
     */
    protected boolean isCompleted = true;
    /**
     * Chooses the MIGRATION_TYPE label that updateMigrationStatus writes alongside the status.
     */
    boolean admtMigration = false;
    /**
     * Buffered MigGroupVSMemberMapping rows, one per addRow call. addRowToDB(true) persists them
     * and replaces the list. It must be created before the first addRow, which adds to it
     * directly.
     */
    ArrayList listMappingRow = null;
    /**
     * Buffered result rows keyed by source object GUID. A second row for the same GUID before the
     * next flush replaces the first instead of being inserted twice.
     */
    HashMap listMigrationRow = null;
    /**
     * Read for conflictOption, formatIdList, formatId, appendStartIndex, isAppendCharsSpecified,
     * suffixLength and fillingChars. getConflictedAttribute reads it without a null check, so it
     * must be set before any conflict check runs.
     */
    JSONObject conflictHandling;
    /**
     * Status updates waiting for updateMigrationResultToDB. Each is a Properties that must carry
     * objectGUID and an Integer STATUS.
     */
    ArrayList<Properties> statusRowList = new ArrayList<>();
    /**
     * Preview rows returned as rowData by getDynamicStatusJSON. It grows to at most range + 1
     * entries and is never trimmed.
     */
    private JSONArray uiStatusList = new JSONArray();
    /**
     * Objects whose final status has been recorded by ProcessADMTStatus, reported as "count" in
     * the dynamic status.
     */
    protected int count = 0;
    /**
     * Batch size for status flushes, for the UI preview cap and for how many matched objects
     * ProcessADMTStatus reads per batch.
     */
    protected int range;
    /**
     * Run status that completedAction writes to ADONPremiseMigration; it must be set before
     * completedAction is called.
     */
    protected int status = 0;
    String currentDomainName;
    String targetDomainName;
    String ouOption;
    String targetOUDN;
    String upnSuffix;
    String objectType = "";
    ArrayList<String> ouDNList;
    /**
     * Target sAMAccountNames, DNs and UPNs already handed out in this run. isConflictInAD counts a
     * match here as a conflict, so two source objects cannot receive the same target name before
     * either exists in the target directory.
     */
    ArrayList<String> resolvedConflictNames = new ArrayList<>();
    protected AdventNetResourceBundle rb = null;
    /**
     * Maps each DN seen by addRow to its GUID. It resolves a member's PARENT_DN to the parent's
     * GUID and marks which DNs already have a result row.
     */
    HashMap<String, String> objDNvsGuid;
    private static final Logger LOGGER = Logger.getLogger(MigrationListener.class.getName());
    public boolean migrateACLDetails;
    public boolean migrateUsingMigTable;
    static String hostId = "";

    public void setResourceBundle(AdventNetResourceBundle rb) {
        this.rb = rb;
    }

    /**
     * Get range of objects based on the total number of objects fetched.
     *
     * @param count - total number of object fetched
     * @return - range to be processed
     */
    public int getRange(int count) {
        // Bounds are inclusive. For example, 80 objects give 25, exactly 100 still give 25, 500
        // give 100 and 5000 give 500.
        if (count <= 100) {
            return 25;
        } else if (count <= 1000) {
            return 100;
        } else {
            return 500;
        }
    }

    public void setRange(int range) {
        this.range = range;
    }

    public void setOuOption(String ouOption) {
        this.ouOption = ouOption;
    }

    public void setTargetOUDN(String targetOUDN) {
        this.targetOUDN = targetOUDN;
    }

    public void setUpnSuffix(String upnSuffix) {
        this.upnSuffix = upnSuffix;
    }

    /**
     * From native it will call this method for each and every entry.
     * So in here we will add row to migration result and mapping(grpVsMember) table
     * and once there are more than 50 rows they are added to db.
     *
     * @param prop - Object details fetched from native
     */
    @Override
    public synchronized void addRow(Properties prop) {
        try {
            // Entries without objectGUID are logged and dropped before anything is buffered,
            // because the GUID keys both the mapping row and the result row.
            if (prop.get("objectGUID") == null) {
                LOGGER.log(Level.INFO, "Error Data FROM NATIVE " + prop);
                return;
            }
            Row r = new Row("MigGroupVSMemberMapping");
            r.set("MIGRATION_ID", migrationId);
            r.set("MEMBER_OBJECT_GUID", ((ArrayList) prop.get("objectGUID")).get(0));
            String memberSamName = ((String) ((ArrayList) prop.get("sAMAccountName")).get(0));
            String distinguishedName = (String) ((ArrayList) prop.get("distinguishedName")).get(0);
            r.set("MEMBER_SAM_NAME", memberSamName);
            r.set("MEMBER_DN", distinguishedName);
            String dn = (String) prop.get("PARENT_DN");
            r.set("PARENT_DN", dn);
            // The parent's GUID is found only if the parent itself was passed to addRow earlier.
            // Otherwise HashMap.get yields null and PARENT_OBJECT_GUID is stored as null.
            r.set("PARENT_OBJECT_GUID", objDNvsGuid.get(dn));
            ArrayList objectClass = (ArrayList) prop.get("objectClass");
            // The last objectClass value is taken as the type, e.g. [top, group] gives "group". It
            // is lowercased so later comparisons see one spelling.
            String objClass = ((String) objectClass.get(objectClass.size() - 1)).toLowerCase();
            r.set("MEMBER_OBJECT_TYPE", objClass);
            String associatedVia = ADMigrationUtil.toArrowSepStr((ArrayList) prop.get("HIERARCHY"), memberSamName);
            r.set("ASSOCIATION_STRING", associatedVia);
            // A mapping row is added on every call, so an object reached through several groups
            // gets one mapping row per path. It still gets only one result row, because of the DN
            // check below.
            listMappingRow.add(r);
            if (!objDNvsGuid.containsKey(distinguishedName)) {
                addMigRowForAssociatedObjects(prop);
            }
            // Recorded only after the check above, so the result row is built the first time this
            // DN appears and never again.
            objDNvsGuid.put((String) ((ArrayList) prop.get("distinguishedName")).get(0), (String) ((ArrayList) prop.get("objectGUID")).get(0));
            // The flush happens at the 51st buffered row. Result rows have their own threshold in
            // addMigResultRow.
            if (listMappingRow.size() > 50) {
                addRowToDB(true);
            }
        } catch (Exception e) {
            // Any failure is printed and the entry skipped, such as a missing sAMAccountName or
            // objectClass list. One bad entry does not end the native fetch, and the mapping row
            // is lost only if the failure occurs before it is added.
            e.printStackTrace();
        }
    }

    /**
     * Builds the preview result for a first-seen object. The target sAMAccountName and CN start
     * equal to the source ones, and the target DN is computed from the OU option. A conflict check
     * may then rewrite the target names before the row is buffered with STATUS 4 on tab 2.
     */
    private void addMigRowForAssociatedObjects(Properties prop) {
        try {
            Properties properties = new Properties();
            String distinguishedName = (String) ((ArrayList) prop.get("distinguishedName")).get(0);
            properties.put("distinguishedName", distinguishedName);
            properties.put("objectGUID", ((ArrayList) prop.get("objectGUID")).get(0));
            // NEW_OBJECT_GUID starts as the source GUID; the status flush later overwrites it from
            // the status row.
            properties.put("newObjectGUID", ((ArrayList) prop.get("objectGUID")).get(0));
            properties.put("sAMAccountName", ((ArrayList) prop.get("sAMAccountName")).get(0));
            properties.put("commonName", ((ArrayList) prop.get("cn")).get(0));
            properties.put("targetSam", properties.get("sAMAccountName"));
            properties.put("targetCN", properties.get("commonName"));
            ArrayList objectClass = (ArrayList) prop.get("objectClass");
            String objClass = ((String) objectClass.get(objectClass.size() - 1)).toLowerCase();
            String tableName = "";
            properties.put("objectType", objClass);
            ArrayList<String> conflictLDAPAttributes = new ArrayList<>();
            if (objClass.equalsIgnoreCase("group")) {
                // For groups, groupType is kept and later stored in OBJECT_SPECIFIC_ATTRIBUTE1,
                // the column that holds the UPN for users.
                properties.put("groupType", ((ArrayList) prop.get("groupType")).get(0));
                tableName = "ADSMGroupGeneralDetails";
                // The naming-format attributes come from the group or user creation template,
                // matching the table whose columns later supply their values.
                conflictLDAPAttributes = ADMigrationUtil.getLogonFormatAndValues(FcExecuteActionConstants.groupCreationTemplateCategoryId, rb, new ArrayList<>(), new ArrayList<>());
            } else {
                tableName = "ADSMUserGeneralDetails";
                if (prop.get("userPrincipalName") != null) {
                    String logonName = (String) ((ArrayList) prop.get("userPrincipalName")).get(0);
                    properties.put("upn", logonName);
                    int length = logonName.lastIndexOf("@") != -1 ? logonName.lastIndexOf("@") : logonName.length();
                    String upnPrefix = logonName.substring(0, length);
                    if (upnSuffix != null) {
                        properties.put("targetUPN", upnPrefix + "@" + upnSuffix);
                    } else {
                        properties.put("targetUPN", logonName);
                    }
                }
                conflictLDAPAttributes = ADMigrationUtil.getLogonFormatAndValues(FcExecuteActionConstants.userCreationTemplateCategoryId, rb, new ArrayList<>(), new ArrayList<>());
            }
            StringBuilder computedTargetOUDN = ADMigrationUtil.getComputedTargetOUDN(currentDomainName, distinguishedName, ouOption, targetOUDN);
            properties.put("targetDistinguishedName", computedTargetOUDN.toString());
            // getConflictedAttribute may replace targetSam, targetCN and targetUPN in properties,
            // so the row built below carries the final target names. Passing null for the value
            // map makes a naming format load its values from the database.
            String conflictAttribute = getConflictedAttribute(properties, null, computedTargetOUDN.toString(), targetDomainName, tableName, prop.get("userPrincipalName") != null, conflictLDAPAttributes);
            // An empty result means no conflict, so CONFLICT_ATTRIBUTE stays unset. Otherwise it
            // holds the comma-joined clash list or the unresolved-conflict message key.
            if (!conflictAttribute.equalsIgnoreCase("")) {
                properties.put("conflictAttribute", conflictAttribute);
            }
            properties.put("tabID", 2);
            properties.put("statusDescription", "Migration Previewed");
            // STATUS 4 pairs with the "Migration Previewed" description; a later status update
            // replaces both.
            properties.put("STATUS", 4);
            addMigResultRow(properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Add the result row to the list of rows to be added to DB.
     *
     * @param prop Object details and migration status for particular object.
     */
    void addMigResultRow(Properties prop) {
        try {
            Row r = new Row("ADONPremMigVSObjectsMapping");
            r.set("MIGRATION_ID", migrationId);
            r.set("OBJECT_GUID", prop.get("objectGUID"));
            // Optional values are set only when present, so absent keys leave their columns unset
            // rather than overwriting them.
            if (prop.get("tabID") != null) {
                r.set("TAB_ID", prop.get("tabID"));
            }
            r.set("NEW_OBJECT_GUID", prop.get("newObjectGUID"));
            r.set("NAME", prop.get("sAMAccountName"));
            r.set("DISTINGUISHED_NAME", prop.get("distinguishedName"));
            if (prop.get("upn") != null) {
                r.set("OBJECT_SPECIFIC_ATTRIBUTE1", prop.get("upn"));
            }
            // Both checks write the same column; if both keys were present, groupType would win as
            // it is set last. addMigRowForAssociatedObjects sets at most one of them per object.
            if (prop.get("groupType") != null) {
                r.set("OBJECT_SPECIFIC_ATTRIBUTE1", prop.get("groupType"));
            }
            if (prop.get("conflictAttribute") != null) {
                r.set("CONFLICT_ATTRIBUTE", prop.get("conflictAttribute"));
            }
            if (prop.get("commonName") != null) {
                r.set("COMMON_NAME", prop.get("commonName"));
            }
            if (prop.get("targetSam") != null) {
                r.set("TARGET_SAM", prop.get("targetSam"));
            }
            if (prop.get("targetCN") != null) {
                r.set("TARGET_CN", prop.get("targetCN"));
            }
            if (prop.get("targetUPN") != null) {
                r.set("TARGET_OBJECT_SPECIFIC_ATTRIBUTE1", prop.get("targetUPN"));
            }
            r.set("TARGET_DISTINGUISHED_NAME", prop.get("targetDistinguishedName"));
            r.set("OBJECT_TYPE", prop.get("objectType"));
            r.set("STATUS_DESCRIPTION", prop.get("statusDescription"));
            r.set("STATUS", prop.get("STATUS"));
            listMigrationRow.put((String) prop.get("objectGUID"), r);
            // objectType follows the last buffered row; getObjectType returns it.
            objectType = (String) prop.get("objectType");
            // The same more-than-50 threshold as for mapping rows applies; addRowToDB(false)
            // persists the map's values and replaces the map.
            if (listMigrationRow.size() > 50) {
                addRowToDB(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to update the result data to DB.
     *
     * @param prop - For the object process is completed and result is added to prop.
     */
    void updateMigResultRow(Properties prop) {
        updateMigResultRow(prop, false);
    }

    /**
     * Update migration result to db,
     * Also it will add row to uiStatus, it is used for showing preview right.
     *
     * @param prop               - Object details and there migraion status
     * @param isAdmtMigratedUser - true when called from the ADMT status processing.
     */
    void updateMigResultRow(Properties prop, boolean isAdmtMigratedUser) {
        // The "<=" check admits rows while the list holds 0 to range entries, so it keeps at most
        // range + 1 rows. For example, range 25 keeps 26 preview rows, and later objects go only
        // to the database.
        if (uiStatusList.length() <= range) {
            JSONObject row = new JSONObject();
            JSONArray columnList = ADMigrationUtil.getMigrationResultColumns(isAdmtMigratedUser, false);
            // Each column descriptor maps a key in prop (ATTRIB_LDAP_NAME) to a UI column id, and
            // missing or blank values show as "-". Values are cast to String, so a non-String
            // value under one of these keys fails here.
            for (int innerIndex = 0; innerIndex < columnList.length(); innerIndex++) {
                JSONObject columnProp = columnList.getJSONObject(innerIndex);
                String columnName = columnProp.getString("ATTRIB_LDAP_NAME");
                String columnId = columnProp.getString("columnName");
                String columnValue = (String) prop.get(columnName);
                if (columnValue != null && !columnValue.trim().equalsIgnoreCase("")) {
                    row.put(columnId, columnValue);
                } else {
                    row.put(columnId, "-");
                }
            }
            uiStatusList.put(row);
        }
        // Both keys are dropped after the UI row is built and before the prop is queued; the bulk
        // update and the cleaner read neither.
        prop.remove("sAMAccountName");
        prop.remove("distinguishedName");
        statusRowList.add(prop);
        // The flush happens on exactly range queued entries. Fewer stay queued until
        // completedAction calls updateMigrationResultToDB.
        if (statusRowList.size() == range) {
            updateMigrationResultToDB();
        }
    }

    /**
     * It will add all the fetched object migration status result to bulkDB, then it will update
     * in the main table using a join.
     *
     */
    protected void updateMigrationResultToDB() {
        // The loader loop identifies columns by comparing against columns[0] to columns[4], so
        // this order and the branches below must stay in step.
        String[] columns = {"OBJECT_GUID", "NEW_OBJECT_GUID", "TARGET_DISTINGUISHED_NAME", "STATUS_DESCRIPTION", "STATUS"};
        String tempTableName = "";
        try {
            Long time = System.currentTimeMillis();
            List<String> columnsList = Arrays.asList(columns);
            // The temp table name is derived from the current time. The finally block drops it
            // whether or not the load or the update succeeded.
            tempTableName = QueueUtil.createTempTableWithID("ADONPremMigVSObjectsMapping", time, columnsList);
            BulkLoad load = new BulkLoad(tempTableName);
            load.setBufferSize(10);
            load.enableDataTypeCheck(true);
            load.createTempTable(false);
            try {
                int i = 0;
                for (Properties status : statusRowList) {
                    String objectGUID = (String) status.get("objectGUID");
                    String newObjectGUID = (String) status.get("newObjectGUID");
                    String targetDistinguishedName = (String) status.get("targetDistinguishedName");
                    String statusDescription = (String) status.get("statusDescription");
                    // STATUS is unboxed from Integer, so a status row without it throws. The inner
                    // catch prints the error and closes the loader, so later rows are not loaded
                    // while the update below still runs.
                    int STATUS = (Integer) status.get("STATUS");
                    // An increasing index is written to the first column of each loaded row,
                    // before the named columns.
                    load.setInt(1, i++);
                    for (String s : columnsList) {
                        if (s.equalsIgnoreCase(columns[0])) {
                            load.setString(s, objectGUID);
                        } else if (s.equalsIgnoreCase(columns[1])) {
                            load.setString(s, newObjectGUID);
                        } else if (s.equalsIgnoreCase(columns[2])) {
                            load.setString(s, targetDistinguishedName);
                        } else if (s.equalsIgnoreCase(columns[3])) {
                            load.setString(s, statusDescription);
                        } else if (s.equalsIgnoreCase(columns[4])) {
                            load.setInt(s, STATUS);
                        }
                    }
                    load.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                load.close();
            }
            UpdateQuery uq = new UpdateQueryImpl("ADONPremMigVSObjectsMapping");
            // The join on OBJECT_GUID, together with the MIGRATION_ID criterion, limits the update
            // to this run's rows that have a loaded status. Four columns are copied from the temp
            // table, and objects without a loaded status keep their values.
            Join join = new Join("ADONPremMigVSObjectsMapping", tempTableName, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2);
            Criteria c = new Criteria(new Column("ADONPremMigVSObjectsMapping", "MIGRATION_ID"), this.migrationId, 0);
            uq.addJoin(join);
            uq.setCriteria(c);
            uq.setUpdateColumn("NEW_OBJECT_GUID", new Column(tempTableName, "NEW_OBJECT_GUID"));
            uq.setUpdateColumn("TARGET_DISTINGUISHED_NAME", new Column(tempTableName, "TARGET_DISTINGUISHED_NAME"));
            uq.setUpdateColumn("STATUS_DESCRIPTION", new Column(tempTableName, "STATUS_DESCRIPTION"));
            uq.setUpdateColumn("STATUS", new Column(tempTableName, "STATUS"));
            CommonUtil.getPersistence().update(uq);
            // The cleaner thread gets the flushed list, and the field is then pointed at a new
            // list, so statuses added later never go into the list the thread is reading.
            MigratedObjectCleaner migratedObjectCleaner = new MigratedObjectCleaner(statusRowList);
            migratedObjectCleaner.start();
            statusRowList = new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (tempTableName != null && !tempTableName.isEmpty()) {
                QueueUtil.dropTempTable(tempTableName);
            }
        }
    }

    public boolean isExcludeChildOU() {
        return false;
    }

    @Override
    public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
    }

    public void setNativeError(String domainName, Hashtable errorHash) {

    }

    public void setNativeError(String domainName, String dCName, Hashtable errorHash) {

    }

    public Long getMigrationId() {
        return migrationId;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setMigrateACLDetails(boolean migrateACLDetails) {
        this.migrateACLDetails = migrateACLDetails;
    }

    public void setMigrateUsingMigTable(boolean migrateUsingMigTable) {
        this.migrateUsingMigTable = migrateUsingMigTable;
    }

    public void setMigrationId(Long migrationId) {
        this.migrationId = migrationId;
    }

    public void migrate(HttpServletRequest request) {

    }

    void addMigrationParams(String domainName, String targetDomainName, Long loginId) {

        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row("ADONPremiseMigration");
            r.set("DOMAIN_NAME", domainName);
            r.set("TARGET_DOMAIN_NAME", targetDomainName);
            r.set("CREATED_TIME", System.currentTimeMillis());
            r.set("LOGIN_ID", loginId);
            dataObj.addRow(r);
            CommonUtil.getPersistence().add(dataObj);
            // The id is read from the row only after the add, taking whatever value the row holds
            // once persisted. On failure, migrationId keeps its previous value.
            setMigrationId((Long) r.get("MIGRATION_ID"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void updateMigrationParams(String domainName, String targetDomainName) {
        try {
            Column col = new Column("ADONPremiseMigration", "MIGRATION_ID");
            Criteria criteria = new Criteria(col, this.migrationId, 0);
            // Fetches this run's row by migrationId and rewrites only the two domain names; other
            // columns keep their stored values.
            DataObject dataObj = CommonUtil.getPersistence().get("ADONPremiseMigration", criteria);
            Row r = dataObj.getRow("ADONPremiseMigration");
            r.set("DOMAIN_NAME", domainName);
            r.set("TARGET_DOMAIN_NAME", targetDomainName);
            dataObj.updateRow(r);
            CommonUtil.getPersistence().update(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void updateMigrationStatus(Long migrationId, int status) {
        try {
            Column col = new Column("ADONPremiseMigration", "MIGRATION_ID");
            Criteria criteria = new Criteria(col, migrationId, 0);
            // Uses the migrationId parameter, not the field, to find the row, and writes the
            // status together with the migration type.
            DataObject dataObj = CommonUtil.getPersistence().get("ADONPremiseMigration", criteria);
            Row r = dataObj.getRow("ADONPremiseMigration");
            r.set("STATUS", status);
            r.set("MIGRATION_TYPE", admtMigration ? "ADMT" : "POWERSHELL");
            dataObj.updateRow(r);
            CommonUtil.getPersistence().update(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method will collect the fetched objects and mapping processed to db.
     *
     * @param isMappingRow if it is mapping then using this true, or 'false' migration result.
     */
    void addRowToDB(boolean isMappingRow) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            // The ternary picks the mapping list or the result map's values; both hold Row
            // objects. The buffer is replaced before the add, so rows buffered by later calls
            // start a fresh batch.
            for (Object o : (isMappingRow ? listMappingRow : listMigrationRow.values())) {
                dataObj.addRow((Row) o);
            }
            if (isMappingRow) {
                listMappingRow = new ArrayList<>();
            } else {
                listMigrationRow = new HashMap<>();
            }
            CommonUtil.getPersistence().add(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Current status of the operation for the UI.
     *
     * @return whether the process is completed, count(Total retrieved, until now),
     * rowData - the data to add to ui, and whether exporting is completed
     */
    JSONObject getDynamicStatusJSON() {
        JSONObject statusJson = new JSONObject();
        // isCompleted here is the field, which completedAction sets. It is not the isCompleted()
        // method, which reports a stop request.
        statusJson.put("isCompleted", isCompleted);
        statusJson.put("count", count);
        statusJson.put("rowData", uiStatusList);
        statusJson.put("isExportingCompleted", isExportingCompleted);
        return statusJson;
    }

    @Override
    public boolean isCompleted() {
        // Returns true once stop() has cleared continueAction, even while completedAction has not
        // yet run.
        return !(continueAction);
    }

    public boolean isReturnData() {
        return false;
    }

    public boolean isDuplicateResultRow(Properties prop) {
        return false;
    }

    @Override
    public void setDomainName(String domain) {
        currentDomainName = domain;
    }

    public void setTargetDomainName(String targetDomain) {
        targetDomainName = targetDomain;
    }

    /**
     * Set the list of DN which should be used as target OU.
     *
     * @param ouDNList list of DN to be used as ou.
     */
    public void setLinkOUDN(ArrayList<String> ouDNList) {
        this.ouDNList = ouDNList;
    }

    /**
     * Stops the action (continueAction=false) and waits until it is completed.
     */
    public void stop() {
        this.continueAction = false;
        // Polls every 100 ms. It returns only after completedAction sets isCompleted, or at once
        // if the field is already true.
        while (!isCompleted) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Once the migration is finished, the remaining results are written to DB, the objects with
     * resolved conflicts are passed to the handler for name update and the migration status is updated.
     *
     * @param handler - migration handler, may be null
     */
    public void completedAction(ADMigrationHandler handler) {
        // The remaining statuses are flushed first, so the handler's queries below see every
        // object's final STATUS.
        updateMigrationResultToDB();
        if (handler != null) {
            // Tabs 1 and 2 with status 2 and a non-null CONFLICT_ATTRIBUTE select objects whose
            // conflicts were resolved, which are the ones that need their names updated.
            DataObject dbo = getMigrationObjectsDO(this.migrationId, 1, 2 , new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "CONFLICT_ATTRIBUTE"), null, 1), "");
            handler.postMigrationNameUpdate(dbo);
            handler.postMigrationNameUpdate(getMigrationObjectsDO(this.migrationId, 2, 2 , new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "CONFLICT_ATTRIBUTE"), null, 1), ""));
        }
        updateMigrationStatus(this.migrationId, this.status);
        // Set last, so a thread waiting in stop() resumes only after the results and the run
        // status are stored.
        isCompleted = true;
    }

    /**
     * Before migrating duplication check needs to be done, here for each field(sam, cn, logon)
     * duplication will check if duplicate it will be added it to conflictAttribute list.
     *
     * @param prop                  - Object details fetched from the source OU
     * @param ldapVsValueProp       - List of value to be mapped with newly formatted value
     * @param computedTargetOUDN    - computed target ou dn value
     * @param targetDomain          - target domain to be migrated to
     * @param tableName             - table name(user category/group category)
     * @param hasUPN                - check if source object have upn
     * @param conflictLDAPAttributes - LDAP attributes used for the naming format
     * @return - conflict attribute value(',' separated) if any conflict else empty
     */
    String getConflictedAttribute(Properties prop, Properties ldapVsValueProp, String computedTargetOUDN, String targetDomain, String tableName, boolean hasUPN, ArrayList<String> conflictLDAPAttributes) {
        String conflictAttribute = "";
        String dn = (String) prop.get("distinguishedName");
        String name = ADMigrationUtil.getNameFromDN(dn);
        String samAccountName = (String) prop.get("sAMAccountName");
        // Without a UPN, targetUPN is "", its prefix is "", and the UPN search is turned off
        // through hasUPN.
        String targetUPN = hasUPN ? (String) prop.get("targetUPN") : "";
        int length = targetUPN.lastIndexOf("@") != -1 ? targetUPN.lastIndexOf("@") : targetUPN.length();
        String upnPrefix = targetUPN.substring(0, length);
        // With stopMigration no new names are generated. Conflicts are still detected and named in
        // the return value.
        boolean stopMigration = conflictHandling.getString("conflictOption").equalsIgnoreCase("stopMigration");
        try {
            ArrayList<String> conflictAttributeList = new ArrayList<>();
            // All selected attributes are checked in one LDAP search, and conflictAttributeList
            // collects the names that clashed. UPN is included only when hasUPN is true.
            boolean isConflict = isConflictInAD(samAccountName, name, dn, targetUPN, computedTargetOUDN, targetDomain, conflictAttributeList, true, true, hasUPN);
            if (isConflict) {
                String newSAMName = "";
                String newCN = "";
                String newUPNPrefix = "";
                if (conflictAttributeList.contains("sAMAccountName")) {
                    if (!stopMigration) {
                        newSAMName = getNewAttributeValue(ldapVsValueProp, computedTargetOUDN, targetDomain, samAccountName, tableName, (String) prop.get("objectGUID"), conflictLDAPAttributes, true, false, false, dn);
                    }
                    // This message key is what getNewAttributeValue returns when no naming format
                    // yields a free name. Returning it at once skips the remaining attributes, and
                    // no name of this object is added to resolvedConflictNames.
                    if (newSAMName.equals("admp.mgmt.migration.unable_to_resolve_conflict_err_msg")) {
                        conflictAttribute = newSAMName;
                        return conflictAttribute;
                    } else {
                        prop.put("targetSam", newSAMName);
                    }
                    conflictAttribute += "sAMAccountName";
                }
                if (conflictAttributeList.contains("distinguishedName")) {
                    if (!stopMigration) {
                        newCN = getNewAttributeValue(ldapVsValueProp, computedTargetOUDN, targetDomain, name, tableName, (String) prop.get("objectGUID"), conflictLDAPAttributes, false, true, false, dn);
                    }
                    if (newCN.equals("admp.mgmt.migration.unable_to_resolve_conflict_err_msg")) {
                        conflictAttribute = newCN;
                        return conflictAttribute;
                    } else {
                        prop.put("targetCN", newCN);
                    }
                    // A DN clash is reported as canonicalName. For example, sAMAccountName and DN
                    // clashes give "sAMAccountName,canonicalName".
                    conflictAttribute += (conflictAttribute.isEmpty() ? "" : ",") + "canonicalName";
                }
                if (conflictAttributeList.contains("userPrincipalName")) {
                    if (!stopMigration) {
                        newUPNPrefix = getNewAttributeValue(ldapVsValueProp, computedTargetOUDN, targetDomain, upnPrefix, tableName, (String) prop.get("objectGUID"), conflictLDAPAttributes, false, false, true, dn);
                    }
                    if (newUPNPrefix.equals("admp.mgmt.migration.unable_to_resolve_conflict_err_msg")) {
                        conflictAttribute = newUPNPrefix;
                        return conflictAttribute;
                    } else {
                        // The suffix used here is the configured upnSuffix, or the object's own
                        // suffix when no upnSuffix is configured.
                        prop.put("targetUPN", upnSuffix != null ? newUPNPrefix + "@" + upnSuffix : newUPNPrefix + targetUPN.substring(length));
                    }
                    // All three clashes give "sAMAccountName,canonicalName,userPrincipalName".
                    conflictAttribute += (conflictAttribute.isEmpty() ? "" : ",") + "userPrincipalName";
                }
            }
            // The final names are remembered so later objects in this run are checked against
            // them: the target sAMAccountName unless stopping, the target DN, and the target UPN
            // when present.
            if (!stopMigration) {
                resolvedConflictNames.add((String) prop.get("targetSam"));
            }
            resolvedConflictNames.add("CN=" + prop.get("targetCN") + "," + computedTargetOUDN);
            if (prop.containsKey("targetUPN")) {
                resolvedConflictNames.add((String) prop.get("targetUPN"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return conflictAttribute;
    }

    /**
     * Check if the selected target attributes(samName, dn, UPN) is already available in target(through LDAP)
     *
     * @param samAccountName         - source sam name
     * @param name                   - source CN name
     * @param dn                     - source dn
     * @param targetUPN              - target upn
     * @param computedTargetOUDN     - computed dn
     * @param targetDomain           - target domain
     * @param conflictAttributeList  - conflict attribute list for returning
     * @param checkDuplicateInSam,   - decides if we have to check for duplicate sam
     * @param checkDuplicateInDN,    - decides if we have to check for duplicate dn
     * @param checkDuplicateInUPN,   - decides if we have to check for duplicate upn
     * @return - true if conflict false if no conflict
     */
    private boolean isConflictInAD(String samAccountName, String name, String dn, String targetUPN, String computedTargetOUDN, String targetDomain, ArrayList<String> conflictAttributeList, boolean checkDuplicateInSam, boolean checkDuplicateInDN, boolean checkDuplicateInUPN) {
        boolean isConflict = false;
        try {
            ArrayList<String> attributeList = new ArrayList<>();
            if (checkDuplicateInSam) {
                attributeList.add("sAMAccountName");
            }
            if (checkDuplicateInDN) {
                attributeList.add("distinguishedName");
            }
            if (checkDuplicateInUPN) {
                attributeList.add("userPrincipalName");
            }

            // Connection settings come from the configured target domain, and the search starts at
            // its default naming context.
            Properties domainDetails = HDTDomainHandler.getConfiguredValues(targetDomain, 1L);
            String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
            // For example, name "Sales" and computed OU "OU=Groups,DC=dst,DC=local" give
            // "CN=Sales,OU=Groups,DC=dst,DC=local".
            String newDN = "CN=" + name + "," + computedTargetOUDN;
            // Values are escaped before being placed into the LDAP filter
            String filterDN = escapeLDAPFilterValue(dn);
            String filterSam = escapeLDAPFilterValue(samAccountName);
            String filterUPN = escapeLDAPFilterValue(targetUPN);
            String filterNewDN = escapeLDAPFilterValue(newDN);
            // Each filter excludes the source object's own DN and matches any selected attribute.
            // Branch order means SAM plus UPN without DN falls into the SAM-only branch. In this
            // class, callers pass either all three flags (UPN per hasUPN) or exactly one.
            String searchString = "";
            if (checkDuplicateInSam && checkDuplicateInDN && checkDuplicateInUPN) {
                searchString = "(&(&(!(distinguishedName=" + filterDN + "))(|(sAMAccountName=" + filterSam + ")(userPrincipalName=" + filterUPN + ")(distinguishedName=" + filterNewDN + "))))";
            } else if (checkDuplicateInSam && checkDuplicateInDN) {
                searchString = "(&(&(!(distinguishedName=" + filterDN + "))(|(sAMAccountName=" + filterSam + ")(distinguishedName=" + filterNewDN + "))))";
            } else if (checkDuplicateInDN) {
                searchString = "(&(&(!(distinguishedName=" + filterDN + "))(|(distinguishedName=" + filterNewDN + "))))";
            } else if (checkDuplicateInSam) {
                searchString = "(&(&(!(distinguishedName=" + filterDN + "))(|(sAMAccountName=" + filterSam + "))))";
            } else if (checkDuplicateInUPN) {
                searchString = "(&(&(!(distinguishedName=" + filterDN + "))(|(userPrincipalName=" + filterUPN + "))))";
            }
            ArrayList temp = ADHandler.getObjectsWithOutListener(domainDetails, defaultNamingContext, attributeList, searchString);
            LOGGER.log(Level.FINE, "Checking migration duplicate result for search string : " + searchString + " is - " + temp);
            // A hit may match on any selected attribute, so each hit is compared attribute by
            // attribute, case-insensitively, to record which names clashed. One hit can add
            // several names, and several hits can add the same name twice.
            if (temp != null) {
                for (Object prop : temp) {
                    Properties conflictProp = (Properties) prop;
                    if (conflictProp.containsKey("sAMAccountName")) {
                        if (((String) ((ArrayList) conflictProp.get("sAMAccountName")).get(0)).equalsIgnoreCase(samAccountName)) {
                            conflictAttributeList.add("sAMAccountName");
                        }
                    }
                    if (conflictProp.containsKey("distinguishedName")) {
                        if (((String) ((ArrayList) conflictProp.get("distinguishedName")).get(0)).equalsIgnoreCase("CN=" + name + "," + computedTargetOUDN)) {
                            conflictAttributeList.add("distinguishedName");
                        }
                    }
                    if (conflictProp.containsKey("userPrincipalName")) {
                        if (((String) ((ArrayList) conflictProp.get("userPrincipalName")).get(0)).equalsIgnoreCase(targetUPN)) {
                            conflictAttributeList.add("userPrincipalName");
                        }
                    }
                }
            }
            // Names already handed out in this run are checked as well, because those objects may
            // not exist in the target yet and the LDAP search cannot see them.
            if (CommonUtil.containsIgnoreCaseArrayList(resolvedConflictNames, newDN)) {
                conflictAttributeList.add("distinguishedName");
            }
            if(CommonUtil.containsIgnoreCaseArrayList(resolvedConflictNames, samAccountName)) {
                conflictAttributeList.add("sAMAccountName");
            }
            if(CommonUtil.containsIgnoreCaseArrayList(resolvedConflictNames, targetUPN)) {
                conflictAttributeList.add("userPrincipalName");
            }
            // Any entry, from LDAP or from this run's names, makes it a conflict. If anything
            // above throws, the error is printed and false is returned.
            if (conflictAttributeList != null && conflictAttributeList.isEmpty() == false) {
                isConflict = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConflict;
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter value.
     *
     * @param value - value to be placed into the filter
     * @return - escaped value, null if value is null
     */
    private static String escapeLDAPFilterValue(String value) {
        if (value == null) {
            return null;
        }
        // For example, "a*(b)" becomes "a\2a\28b\29". A backslash becomes "\5c" so added escapes
        // cannot be read as input, and other characters are copied unchanged.
        StringBuilder escaped = new StringBuilder();
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /**
     * This Method will return new value for Name based on the conflictOption selected
     *
     * @param ldapVsValueProp  - List of value to be mapped with newly formatted value
     * @param computedTargetOUDN - DN where object have to be migrated to.
     * @param targetDomain     - target domain
     * @param attribValue      - sAMName/CN/UPN(prefix)
     * @param tableName        - table name(user category/group category)
     * @param objectGUID       - Guid of the object in process
     * @param conflictLDAPAttributes - LDAP attributes used for the naming format
     * @param checkDuplicateInSam,- decides if we have to check for duplicate sam
     * @param checkDuplicateInDN, - decides if we have to check for duplicate dn
     * @param checkDuplicateInUpn - decides if we have to check for duplicate upn
     * @param dn                   - source dn
     * @return - newly generated attribute Value
     */
    private String getNewAttributeValue(Properties ldapVsValueProp, String computedTargetOUDN, String targetDomain, String attribValue, String tableName, String objectGUID, ArrayList<String> conflictLDAPAttributes, boolean checkDuplicateInSam, boolean checkDuplicateInDN, boolean checkDuplicateInUpn, String dn) {
        String newAttribValue = "";
        try {
            if (conflictHandling.getString("conflictOption").equalsIgnoreCase("applyNamingFormat")) {
                // formatIdList takes precedence; only when it yields an empty array is the single
                // formatId used.
                Long[] longFormatIdList = StrUtil.getLongArrayFromString(conflictHandling.getJSONArray("formatIdList"));
                if (longFormatIdList.length <= 0) {
                    long formatId = conflictHandling.getLong("formatId");
                    longFormatIdList = new Long[]{formatId};
                }
                if (ldapVsValueProp == null) {
                    // Groups use the column range 2001 to 3000, and all other tables use 1001 to
                    // 2000; getColumnList receives these bounds to choose the columns to read.
                    int startRange = tableName.equalsIgnoreCase("ADSMGroupGeneralDetails") ? 2001 : 1001;
                    int endRange = tableName.equalsIgnoreCase("ADSMGroupGeneralDetails") ? 3000 : 2000;
                    ldapVsValueProp = getObjectLDAPVsValueProp(tableName, objectGUID, startRange, endRange, conflictLDAPAttributes);
                }
                JSONObject formatIdVsFormatValue = FormatUtil.getFormatIdVsFormatValue(longFormatIdList);
                // Formats are tried in list order, and the first value with no conflict is kept.
                // An id missing from the lookup is formatted with an empty format string.
                for (Long formatId : longFormatIdList) {
                    String formatValue = "";
                    if (formatIdVsFormatValue.has(String.valueOf(formatId))) {
                        formatValue = (String) formatIdVsFormatValue.get(String.valueOf(formatId));
                    }
                    newAttribValue = FcExecuteNamingFormat.getFormattedValue(formatValue, formatId, ldapVsValueProp);
                    // The same candidate is passed as SAM, CN and UPN prefix, with upnSuffix
                    // appended for the UPN. The flags decide which one is actually searched, so
                    // only the attribute being resolved is checked.
                    if (!isConflictInAD(newAttribValue, newAttribValue, dn, newAttribValue + "@" + upnSuffix, computedTargetOUDN, targetDomain, new ArrayList<>(), checkDuplicateInSam, checkDuplicateInDN, checkDuplicateInUpn)) {
                        break;
                    }
                }
                // When every format clashes, the loop ends on the last candidate. This check
                // repeats that last lookup and turns a clash, or an empty value, into the message
                // key.
                if (newAttribValue.isEmpty() || isConflictInAD(newAttribValue, newAttribValue, dn, newAttribValue + "@" + upnSuffix, computedTargetOUDN, targetDomain, new ArrayList<>(), checkDuplicateInSam, checkDuplicateInDN, checkDuplicateInUpn)) {
                    newAttribValue = "admp.mgmt.migration.unable_to_resolve_conflict_err_msg";
                    return newAttribValue;
                }else{
                    return newAttribValue;
                }
            } else if (conflictHandling.getString("conflictOption").equalsIgnoreCase("appendingNumber")) {
                // For example, "user" with appendStartIndex 1 and no padding tries "user1",
                // "user2" and so on. The loop has no upper bound and ends only when a lookup
                // reports no conflict, which includes a lookup that fails.
                long startingIndex = conflictHandling.getLong("appendStartIndex");

                boolean isObjectAvailable = true;
                String iterationValue = "";
                while (isObjectAvailable) {
                    iterationValue = getIterationValue(conflictHandling, startingIndex);
                    newAttribValue = getAppendOrIncrementNewValue(attribValue, iterationValue, false);
                    startingIndex++;
                    isObjectAvailable = isConflictInAD(newAttribValue, newAttribValue, dn, newAttribValue + "@" + upnSuffix, computedTargetOUDN, targetDomain, new ArrayList<>(), checkDuplicateInSam, checkDuplicateInDN, checkDuplicateInUpn);
                }
            } else if (conflictHandling.getString("conflictOption").equalsIgnoreCase("incrementSuffix")) {
                // Always starts at 1. "user09" tries "user10", then "user11", while "admin" tries
                // "admin1", then "admin2".
                Long startIndex = 1L;

                boolean isObjectAvailable = true;
                String iterationValue = "";
                while (isObjectAvailable) {
                    iterationValue = getIncrementedValue(attribValue, startIndex);
                    newAttribValue = getAppendOrIncrementNewValue(attribValue, iterationValue, true);
                    startIndex++;
                    isObjectAvailable = isConflictInAD(newAttribValue, newAttribValue, dn, newAttribValue + "@" + upnSuffix, computedTargetOUDN, targetDomain, new ArrayList<>(), checkDuplicateInSam, checkDuplicateInDN, checkDuplicateInUpn);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any other option, including stopMigration, leaves the result as "", and an exception
        // also returns the value reached so far.
        return newAttribValue;
    }

    /**
     * Get the property containing the value for all the selected/existing LDAP values
     *
     * @param tableName         - table name(user category/group category)
     * @param objectGUID        - Guid of the object in process
     * @param startRange        - StartRange of appropriate field in the table
     * @param endRange          - EndRange of appropriate field in the table
     * @param conflictLDAPAttributes - LDAPNames which value is needed.
     * @return - Properties object containing all the necessary value for conversion
     */
    private Properties getObjectLDAPVsValueProp(String tableName, String objectGUID, int startRange, int endRange, ArrayList<String> conflictLDAPAttributes) {
        Properties ldapVsValueProp = new Properties();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            Hashtable<String, String> ldapVsColumnName = new Hashtable<>();
            // getColumnList fills ldapVsColumnName with attribute-to-column pairs while returning
            // the columns to select.
            ArrayList<String> columnList = ADMigrationUtil.getColumnList(tableName, startRange, endRange, ldapVsColumnName, conflictLDAPAttributes);
            for (String s : columnList) {
                query.addSelectColumn(Column.getColumn(tableName, s));
            }
            Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), objectGUID, 0);
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);
            // Only the first matching row is used. If the object has no row, the Properties stays
            // empty and formats see no values.
            if (obj.isEmpty() == false) {
                Row r = obj.getFirstRow(tableName);
                for (String conflictLDAPAttribute : conflictLDAPAttributes) {
                    Object value = r.get(ldapVsColumnName.get(conflictLDAPAttribute));
                    // Properties, being a Hashtable, rejects null values, so attributes whose
                    // column is null are left out.
                    if (value != null) {
                        ldapVsValueProp.put(conflictLDAPAttribute, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ldapVsValueProp;
    }

    /**
     * Get appending/iteration value, padded with the filling chars up to the suffix length if specified.
     *
     * @param conflictHandling - conflict handling settings
     * @param startingIndex    - starting index for appending
     * @return - iteration value after adding the number
     */
    private static String getIterationValue(JSONObject conflictHandling, Long startingIndex) {
        StringBuilder iterationVal = new StringBuilder(startingIndex.toString());
        if (conflictHandling.getBoolean("isAppendCharsSpecified")) {
            int fixedLengthVal = conflictHandling.getInt("suffixLength");
            String charToBeFilled = conflictHandling.getString("fillingChars");
            // With suffixLength 3, fillingChars "0" and index 7: "7" becomes "07", then "007". The
            // first 3 - 1 = 2 characters "00" plus "7" give "007".
            int itLen = iterationVal.length();
            while (itLen < fixedLengthVal) {
                iterationVal.insert(0, charToBeFilled);
                itLen = iterationVal.length();
            }
            int startingIndexLen = startingIndex.toString().length();
            // The prefix is trimmed to fixedLength minus the index's digit count, which matters
            // when a multi-character fill overshoots. With "ab" and length 4, "7" becomes "abab7",
            // then "aba" plus "7" gives "aba7".
            iterationVal = new StringBuilder(iterationVal.substring(0, fixedLengthVal - startingIndexLen));
            iterationVal.append(startingIndex);
        }
        return iterationVal.toString();
    }

    /**
     * return the trailing number of the value incremented by startIndex, keeping its length
     * (if no number in the previous value return startIndex)
     *
     * @param attribValue - old value of attribute
     * @param startIndex  - value to add to the number
     * @return - String incremented value
     */
    private static String getIncrementedValue(String attribValue, Long startIndex) {
        String regex = "[^0-9]*([0-9]+)$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(attribValue);
        String numStr = "";
        // matches() requires the whole value to be non-digits followed by digits, so "a1b2" counts
        // as having no number and yields the bare startIndex.
        if (matcher.matches()) {
            numStr = matcher.group(1);
        }
        StringBuilder incVal;
        if (!numStr.isEmpty()) {
            long number = Long.parseLong(numStr);
            number += startIndex;
            incVal = new StringBuilder(String.valueOf(number));
            // Zeros are added back to the original width only if the sum is shorter. For example,
            // "user007" plus 5 gives "012", and "user9" plus 1 gives "10".
            while (incVal.length() < numStr.length()) {
                incVal.insert(0, "0");
            }
        } else {
            incVal = new StringBuilder(startIndex.toString());
        }
        return incVal.toString();
    }

    /**
     * Return the new attribute value after computation.
     *
     * @param attributeValue - old value of attribute
     * @param iterationValue - iterationValue to be appended/incremented
     * @param incSuffix      - if true, the trailing number of the old value is replaced by iterationValue
     * @return - new value of attribute.
     */
    private static String getAppendOrIncrementNewValue(String attributeValue, String iterationValue, boolean incSuffix) {
        String newAttribValue = attributeValue + iterationValue;
        if (incSuffix) {
            String regex = "[^0-9]*([0-9]+)$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(attributeValue);
            // With incSuffix, the trailing digits are replaced, so "user09" with "10" gives
            // "user10". Without a match, or without incSuffix, the value is appended, e.g. "admin"
            // with "1" gives "admin1".
            if (matcher.matches()) {
                newAttribValue = attributeValue.substring(0, (attributeValue.length() - matcher.group(1).length())) + iterationValue;
            }
        }
        return newAttribValue;
    }

    /**
     * From the DB get the all the necessary details of object in the particular state
     *
     * @param migrationId               - migration ID
     * @param tabId                     numbers representing each field shown(eg: 1 - required field parameter, 2 - conflict object)
     * @param status                    - migration status of the objects
     * @param conflictObjectsCriteria, -  criteria if specific conflict type to be get, else null
     * @param sortingColumn             - sorting column
     * @return - DO containing all the necessary column of the selected objects, null on error.
     */
    public static DataObject getMigrationObjectsDO(long migrationId, int tabId,int status,Criteria conflictObjectsCriteria,String sortingColumn) {
        DataObject obj = null;
        try {
            String tableName = "ADONPremMigVSObjectsMapping";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(tableName, "NAME"));
            query.addSelectColumn(Column.getColumn(tableName, "COMMON_NAME"));
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_SPECIFIC_ATTRIBUTE1"));
            query.addSelectColumn(Column.getColumn(tableName, "TARGET_OBJECT_SPECIFIC_ATTRIBUTE1"));
            query.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));
            query.addSelectColumn(Column.getColumn(tableName, "TARGET_SAM"));
            query.addSelectColumn(Column.getColumn(tableName, "TARGET_CN"));
            query.addSelectColumn(Column.getColumn(tableName, "TARGET_DISTINGUISHED_NAME"));
            query.addSelectColumn(Column.getColumn(tableName, "CONFLICT_ATTRIBUTE"));
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_TYPE"));
            // TAB_ID, MIGRATION_ID and STATUS must all match; the optional criteria narrows
            // further.
            Criteria criteria = new Criteria(Column.getColumn(tableName, "TAB_ID"),tabId,0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "MIGRATION_ID"), migrationId, 0));
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "STATUS"), status, 0));
            if (conflictObjectsCriteria != null) {
                criteria = criteria.and(conflictObjectsCriteria);
            }
            // An empty sortingColumn adds no sort. A null one throws here, and the catch makes the
            // method return null.
            if(!sortingColumn.isEmpty()) {
                SortColumn sortColumn = new SortColumn(Column.getColumn("ADONPremMigVSObjectsMapping", sortingColumn), true);
                query.addSortColumn(sortColumn);
            }
            query.setCriteria(criteria);
            obj = CommonUtil.getPersistence().get(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Tracks the status of the migrated objects from the ADMT result file.
     * Once the status of an object is received, it is stored into
     * a map for further processing
     */
    class ProcessADMTStatus implements Runnable {

        /**
         * Objects still waiting for a result, keyed by the text each result line is searched for.
         * Entries move to samNameVsProp once their status is found.
         */
        HashMap<String, Properties> cnVsProp;
        /**
         * Objects with a known result, keyed by source sAMAccountName when STATUS is 2 and by the
         * targetSAM value otherwise.
         */
        HashMap<String, Properties> samNameVsProp;
        /**
         * Ends both read loops and the outer retry loop.
         */
        boolean batchOver = false;
        /**
         * Status applied to every object still pending when the batch is abandoned; set together
         * with bulkStatusDescription.
         */
        int bulkStatus;
        String bulkStatusDescription = null;
        String objectType;

        /**
         * @param cnVsProp      Name and values of all fields
         * @param samNameVsProp Map to cache all the results based on SamName
         * @param objectType    type of the migrated objects
         */
        ProcessADMTStatus(HashMap<String, Properties> cnVsProp, HashMap<String, Properties> samNameVsProp, String objectType) {
            this.cnVsProp = cnVsProp;
            this.samNameVsProp = samNameVsProp;
            this.objectType = objectType;
        }

        @Override
        public void run() {
            // The folder is created under product.home, or under server.home when product.home is
            // unset.
            String productHome = System.getProperty("product.home");
            if (productHome == null) {
                productHome = System.getProperty("server.home");
            }
            String sourceLocation = productHome +
                    File.separator + "logs" + File.separator + "migration";
            File folder = new File(sourceLocation);
            if (!folder.exists()) {
                folder.mkdir();
            }
            String resultFileName = "Migration_" + migrationId + ".txt";
            // A relative path, resolved against the process's working directory.
            File file = new File("..\\logs\\migration\\" + resultFileName);
            // The outer loop keeps retrying until the file exists; each successful pass opens it
            // and reads from its start.
            while (!this.batchOver) {
                try {

                    if (file.exists()) {
                        BufferedReader in;
                        StringBuilder associatedMigration = new StringBuilder();
                        FileReader stream;
                        String prefix = "";
                        stream = new FileReader(file);
                        in = new BufferedReader(stream);
                        long startTime = System.currentTimeMillis();
                        // 1 * 3 * 60 * 1000 = 180000 ms, that is, three minutes.
                        long waitTime = 1 * 3 * 60 * 1000;
                        int index = 0;
                        String line;
                        while (!this.batchOver) {

                            // readLine returns null at the end of the file without ending the
                            // loop, so this keeps polling for lines written later.
                            line = in.readLine();
                            long currentTime = System.currentTimeMillis();
                            long elapsedTime = currentTime - startTime;

                            //Wait for ADMT to report the start of the migration, giving up after the wait time
                            if (line != null && line.contains("migration has started with task identifier of")) {
                                LOGGER.log(Level.INFO, "Migration started with ADMT: " + line);
                                break;
                            } else if (elapsedTime >= waitTime) {
                                LOGGER.log(Level.INFO, "Waiting for more than 5 minutes for migration to start - hence quitting!");
                                this.bulkStatusDescription = rb.getString("admp.mgmt.migration.infinite_loop_error");
                                this.bulkStatus = 2;
                                this.batchOver = true;
                            }
                        }

                        // Reading continues until range objects are matched, the batch is declared
                        // over, or no object remains pending.
                        while (index < range && !this.batchOver) {
                            boolean contained = false;
                            line = in.readLine();
                            if (line != null && !line.isEmpty()) {
                                // Each line is tested against every pending key with contains, and
                                // the first key found takes the line.
                                for (String cn : cnVsProp.keySet()) {
                                    if (line.contains(cn)) {
                                        try {
                                            index++;
                                            contained = true;
                                            Properties prop = cnVsProp.get(cn);
                                            if (line.contains("Object Migration Status='Successful'")) {
                                                prop.put("STATUS", 1);
                                                if (objectType.equalsIgnoreCase("user")) {
                                                    prop.put("statusDescription", rb.getString("admp.mgmt.user_mgmt.migration.statmsg.success_migrate_user"));
                                                } else if (objectType.equalsIgnoreCase("group")) {
                                                    prop.put("statusDescription", rb.getString("admp.mgmt.group_mgmt.migration.statmsg.success_migrate_group"));
                                                }

                                            } else if (line.contains("Object Migration Status='Completed with Warnings or Errors'")) {

                                                String warning = "";
                                                // The warning text is on the next line; readLine is
                                                // repeated until that line appears.
                                                while ((warning = in.readLine()) == null) {
                                                    LOGGER.log(Level.FINE, "Waiting for warning message");
                                                }
                                                prop.put("statusDescription", warning.trim());
                                                LOGGER.log(Level.INFO, "Migration Warning message: " + warning);
                                                // Checks run in order: WRN gives 1, any of the
                                                // listed codes gives 3, and ERR gives 2. A warning
                                                // matching none leaves STATUS as it was.
                                                if (warning.contains("WRN")) {
                                                    prop.put("STATUS", 1);
                                                } else if (warning.contains(":7838") || warning.contains(":7438") || warning.contains(":7615")) {
                                                    prop.put("STATUS", 3);
                                                } else if (warning.contains("ERR")) {
                                                    prop.put("STATUS", 2);
                                                }
                                            }
                                            // Failed objects are keyed by their source
                                            // sAMAccountName. Others are keyed by targetSAM and
                                            // also carry the associated-object text collected so
                                            // far.
                                            if (((Integer) prop.get("STATUS")) == 2) {
                                                samNameVsProp.put(prop.getProperty("sAMAccountName"), cnVsProp.remove(cn));
                                            } else {
                                                prop.put("associatedMigration", associatedMigration);
                                                samNameVsProp.put(prop.getProperty("targetSAM"), cnVsProp.remove(cn));
                                            }
                                            count++;
                                            updateMigResultRow(prop, true);

                                        } catch (Exception e) {
                                            // A failure while handling this key moves on to test
                                            // the same line against the next key.
                                            e.printStackTrace();
                                            continue;
                                        }
                                        break;
                                    }
                                }

                                // Lines naming no pending object are handled here. A status line
                                // is added to the associated-object text as "name" or "name -
                                // warning", comma-separated. A line with neither a status nor
                                // "ADMT TASK" fails the whole batch with STATUS 2 and that text as
                                // description.
                                if (!contained && !line.contains("ADMT TASK")) {
                                    if (line.contains("Object Migration Status=")) {
                                        if (line.contains("Object Migration Status='Successful'")) {
                                            associatedMigration.append(prefix).append(line.split("Object Migration Status='Successful'")[0].trim());
                                            prefix = ",";
                                        } else if (line.contains("Object Migration Status='Completed with Warnings or Errors'")) {
                                            associatedMigration.append(prefix).append(line.split("Object Migration Status='Completed with Warnings or Errors'")[0].trim()).append(" - ");
                                            if (line.split("Object Migration Status='Completed with Warnings or Errors'").length > 1) {
                                                String warningMessage = (line.split("Object Migration Status='Completed with Warnings or Errors'")[1].trim());
                                                associatedMigration.append(warningMessage);
                                            }
                                            prefix = ",";
                                        }

                                    } else {
                                        this.bulkStatusDescription = line;
                                        this.bulkStatus = 2;
                                        this.batchOver = true;
                                    }
                                }
                            }
                            // Once every object has a result, the batch ends even if fewer than
                            // range were counted.
                            if (cnVsProp.isEmpty()) {
                                this.batchOver = true;
                            }
                        }
                        in.close();
                        // Ending here stops the outer loop. Objects still pending get a status
                        // only if bulkStatusDescription was set.
                        this.batchOver = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bulkStatusDescription != null) {
                LOGGER.log(Level.INFO, "Migration result status: " + bulkStatusDescription);
                // Each remaining object receives the bulk status and description, is moved to
                // samNameVsProp under the same keying rule, and is recorded and counted.
                for (Iterator<Map.Entry<String, Properties>> iterator = cnVsProp.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, Properties> entry = iterator.next();
                    Properties prop = entry.getValue();
                    prop.put("STATUS", this.bulkStatus);
                    prop.put("statusDescription", this.bulkStatusDescription);
                    if (bulkStatus == 2) {
                        samNameVsProp.put(prop.getProperty("sAMAccountName"), prop);
                    } else {
                        samNameVsProp.put(prop.getProperty("targetSAM"), prop);
                    }
                    iterator.remove();
                    updateMigResultRow(prop, true);
                    count++;
                }
                this.cnVsProp = new HashMap<>();
                this.batchOver = true;
            }
        }
    }

    /**
     * Removes the successfully migrated objects from the ADSMMailboxObjects table if present.
     */
    private class MigratedObjectCleaner extends Thread {

        /**
         * The list handed over by updateMigrationResultToDB; only objectGUID and STATUS are read
         * from it.
         */
        ArrayList<Properties> statusRows;

        public MigratedObjectCleaner(ArrayList<Properties> statusRows) {
            this.statusRows = statusRows;
        }

        @Override
        public void run() {
            removeMigratedMailboxObjectsFromDB();
        }

        /**
         * Collects the successfully migrated objects from the status rows
         * and removes them from the ADSMMailboxObjects table if present.
         */
        public void removeMigratedMailboxObjectsFromDB() {
            try {
                ArrayList migratedObjects = new ArrayList<>();
                for (Properties statusRow : statusRows) {
                    String objectGUID = (String) statusRow.get("objectGUID");
                    // STATUS is unboxed, so a row without an Integer STATUS throws and ends the
                    // whole cleanup through the catch below.
                    int migrationStatus = (Integer) statusRow.get("STATUS");
                    //If migration status of objectGUID is success(1) add it to the list
                    if(migrationStatus == 1){
                        migratedObjects.add(objectGUID);
                    }
                }
                // The delete runs only when at least one object succeeded, using criteria over the
                // array of collected GUIDs.
                if (!migratedObjects.isEmpty()) {
                    LOGGER.info("Removing Mailbox Object from ADSMMailboxObjects if exists for : " + migratedObjects);
                    Criteria criteria = new Criteria(Column.getColumn("ADSMMailboxObjects", "OBJECT_GUID"), migratedObjects.toArray(), 8);
                    DataAccess.delete("ADSMMailboxObjects", criteria);
                    LOGGER.info("Removed Mailbox Objects from ADSMMailboxObjects");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
