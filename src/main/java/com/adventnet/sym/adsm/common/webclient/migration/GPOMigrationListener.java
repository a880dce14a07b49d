/*
 * Reviews, previews and runs the migration of Group Policy Objects from a source domain to a
 * target domain, using rows in the ADONPremMigVSObjectsMapping table. Static query helpers page
 * and count those rows for review grids. Preview builds one row per selected GPO and resolves name
 * clashes in the target domain; the chosen names are remembered in the inherited
 * resolvedConflictNames so later GPOs in the same run avoid them. migrate validates the request
 * and starts the inner Action thread, which migrates GPOs directly or, across forests, exports
 * them, copies the export folder between domain controllers and then imports them.
 * setConflictHandling must run before any preview or migration, because those steps read
 * conflictOption from it.
 */
package com.adventnet.sym.adsm.common.webclient.migration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.migration.ADMigrationHandler;
import com.adventnet.sym.adsm.common.server.migration.PowerShellMigration;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only code in this package can create instances, because the constructor is package-private. Most
 * state lives in inherited MigrationListener fields (migrationId, targetDomainName, targetOUDN,
 * rb, count, isCompleted and others), which are shared with the background Action thread that
 * migrate starts.
 */
public class GPOMigrationListener extends MigrationListener implements NativeListener {
    /**
     * Static, so every instance shares it. Each migrate call overwrites it with the caller's
     * remote host, and getResult and Action.run read it when auditing, so a later request changes
     * the host recorded for a run that is still in progress.
     */
    private static String hostId = "";

    private static final Logger LOGGER = Logger.getLogger(GPOMigrationListener.class.getName());

    /**
     * Starts the inherited listMappingRow and listMigrationRow as empty collections for each new
     * listener.
     */
    GPOMigrationListener() {
        listMappingRow = new ArrayList<>();
        listMigrationRow = new HashMap<>();
    }

    /**
     * Must be called before setGPOFromGUIDLists, getConflictedAttribute or migrate. Those methods
     * read the conflictOption key from this object without a null check, and getNewAttributeValue
     * and getIterationValue also read appendStartIndex, isAppendCharsSpecified, suffixLength and
     * fillingChars when the chosen option needs them.
     */
    public void setConflictHandling(JSONObject conflictHandling) {
        this.conflictHandling = conflictHandling;
    }

    /**
     * Returns four fixed column descriptors for the review grid. Their columnName values "1001" to
     * "1004" are the same keys that getReviewProp writes into each row object, so the grid can
     * pair each value with its column. ATTRIB_COLUMN_NAME holds the matching mapping-table column.
     */
    static JSONArray getGPOMigrationReviewColumns() throws JSONException {
        JSONArray jsonArray = new JSONArray();

        JSONObject json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "displayName")
                .put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.display_name")
                .put("ATTRIB_COLUMN_NAME", "NAME")
                .put("ATTRIB_ID", 1001)
                .put("columnName", "1001")
                .put("columnDispName", "admp.common.attrib_disp_name.display_name")
                .put("IS_SORT", true)
                .put("colWidth", "15%");
        jsonArray.put(json);

        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "distinguishedName")
                .put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.dist_name")
                .put("ATTRIB_COLUMN_NAME", "DISTINGUISHED_NAME")
                .put("ATTRIB_ID", 1002)
                .put("columnName", "1002")
                .put("columnDispName", "admp.common.attrib_disp_name.dist_name")
                .put("IS_SORT", true)
                .put("colWidth", "23%");
        jsonArray.put(json);


        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "objectType")
                .put("ATTRIB_DISP_NAME", "admp.reports.common.attribname.object_type")
                .put("ATTRIB_COLUMN_NAME", "OBJECT_TYPE")
                .put("ATTRIB_ID", 1003)
                .put("columnName", "1003")
                .put("columnDispName", "admp.reports.common.attribname.object_type")
                .put("IS_SORT", true)
                .put("colWidth", "12%");
        jsonArray.put(json);


        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "displayName")
                .put("ATTRIB_DISP_NAME", "admp.mgmt.migration.target_name")
                .put("ATTRIB_COLUMN_NAME", "TARGET_SAM")
                .put("ATTRIB_ID", 1004)
                .put("columnName", "1004")
                .put("columnDispName", "admp.mgmt.migration.target_name")
                .put("IS_SORT", true)
                .put("colWidth", "15%");
        jsonArray.put(json);

        return jsonArray;
    }

    /**
     * Counts the review rows for one migration using the same STATUS, MIGRATION_ID and optional
     * NAME filter as getReviewProp, so the count and the pages agree. Any exception is printed and
     * the method returns 0.
     */
    static int getReviewCount(long migrationId, String searchText){
        int count = 0;
        Connection connection=null;
        DataSet dataSet=null;

        try {
            String tableName = "ADONPremMigVSObjectsMapping";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            Criteria criteria = new Criteria(Column.getColumn(tableName, "STATUS"), 0, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "MIGRATION_ID"), migrationId, 0));

            Column identifierColumn = new Column(tableName, "UNIQUE_ID");
            // The non-short-circuit & evaluates both sides. This is harmless here because
            // Objects.equals accepts null, so a null or empty searchText simply leaves out the
            // name filter.
            if ((searchText != null) & !Objects.equals(searchText, "")) {
                Criteria criteria1 = new Criteria(Column.getColumn(tableName, "NAME"), searchText, 12);
                criteria = criteria.and(criteria1);
            }
            query.setCriteria(criteria);
            query.addSelectColumn(identifierColumn.count());
            RelationalAPI relationalAPI=RelationalAPI.getInstance();
            connection=relationalAPI.getConnection();
            dataSet=relationalAPI.executeQuery(query, connection);
            // The count query returns a single aggregate row. The loop keeps the last value it
            // reads, and count stays 0 if no row comes back.
            while (dataSet.next()) {
                count = (int) dataSet.getValue(1);
            }
            dataSet.close();
        } catch(Exception e){
            e.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return count;
    }

    /**
     * Returns one page of review rows for the grid described by getGPOMigrationReviewColumns. Both
     * chkBoxId and uniqueId carry OBJECT_GUID, so whatever the grid selects comes back as GUIDs,
     * which getGPOPropFromGuid can look up again. Any failure is printed and whatever rows were
     * already added are returned.
     */
    static JSONArray getReviewProp (int startIndex, int range, long migrationId, String searchText, String sortAttribColumn, boolean sortingOrder){
        JSONArray userArray = new JSONArray();

        try {
            String tableName = "ADONPremMigVSObjectsMapping";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));

            query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(tableName, "NAME"));
            query.addSelectColumn(Column.getColumn(tableName, "TARGET_SAM"));
            query.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_TYPE"));
            Criteria criteria = new Criteria(Column.getColumn(tableName, "STATUS"), 0, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "MIGRATION_ID"), migrationId, 0));

            if ((searchText != null) & !Objects.equals(searchText, "")) {
                Criteria criteria1 = new Criteria(Column.getColumn(tableName, "NAME"), searchText, 12);
                criteria = criteria.and(criteria1);
            }
            SortColumn sortColumn;
            // sortAttribColumn must not be null. A null value throws here, the catch below handles
            // it, and the method returns an empty array. An empty string falls back to sorting by
            // NAME.
            if (!sortAttribColumn.isEmpty()) {
                sortColumn = new SortColumn(Column.getColumn("ADONPremMigVSObjectsMapping", sortAttribColumn), sortingOrder);
            } else {
                sortColumn = new SortColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "NAME"), sortingOrder);
            }
            query.addSortColumn(sortColumn);

            // The page window comes straight from the caller's startIndex and range. No bounds
            // check is made here.
            query.setRange(new Range(startIndex, range));

            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);
            if (!obj.isEmpty()) {
                Iterator it = obj.getRows(tableName);
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    JSONObject json = new JSONObject();

                    String name = (String) r.get("NAME");
                    String targetName = (String)r.get("TARGET_SAM");
                    String distinguishedName = (String) r.get("DISTINGUISHED_NAME");

                    json.put("1001", name);
                    json.put("1002", distinguishedName);
                    json.put("1003", r.get("OBJECT_TYPE"));
                    json.put("1004", targetName);
                    json.put("chkBoxId", r.get("OBJECT_GUID"));
                    json.put("uniqueId", r.get("OBJECT_GUID"));
                    userArray.put(json);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return userArray;
    }

    /**
     * Loads the stored mapping row for one GUID within a migration and converts it into the
     * property keys that getResult passes to the migration handler. If several rows match, the
     * last one wins. If none match, or a read fails, the returned Properties is empty or only
     * partly filled.
     */
    private static Properties getGPOPropFromGuid (Long migrationId, String guid){
        Properties prop = new Properties();
        try {
            String tableName = "ADONPremMigVSObjectsMapping";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));
            query.addSelectColumn(Column.getColumn(tableName, "TARGET_DISTINGUISHED_NAME"));
            query.addSelectColumn(Column.getColumn(tableName, "TARGET_SAM"));
            query.addSelectColumn(Column.getColumn(tableName, "NAME"));
            query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "TAB_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_TYPE"));
            query.addSelectColumn(Column.getColumn(tableName, "CONFLICT_ATTRIBUTE"));

            Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guid, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "MIGRATION_ID"), migrationId, 0));
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);
            if (!obj.isEmpty()) {
                Iterator it = obj.getRows(tableName);
                while (it.hasNext()) {
                    Row r = (Row) it.next();

                    prop.put("distinguishedName", r.get("DISTINGUISHED_NAME"));
                    prop.put("objectGUID", r.get("OBJECT_GUID"));
                    // The new GUID starts out equal to the source GUID. The migration handler
                    // receives both keys.
                    prop.put("newObjectGUID", r.get("OBJECT_GUID"));
                    prop.put("sAMAccountName", r.get("NAME"));
                    prop.put("targetSAM", r.get("TARGET_SAM"));
                    prop.put("targetDistinguishedName", r.get("TARGET_DISTINGUISHED_NAME"));
                    prop.put("tabID", r.get("TAB_ID"));
                    prop.put("objectType", r.get("OBJECT_TYPE"));
                    // Properties is a Hashtable, which throws on null values, so a missing
                    // conflict attribute is stored as an empty string.
                    prop.put("conflictAttribute", r.get("CONFLICT_ATTRIBUTE") != null ? r.get("CONFLICT_ATTRIBUTE") : "");
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * Builds preview rows from a list of GPO distinguished names (not GUIDs). It reads matching
     * ADSMGPODetails rows, runs conflict detection on each one, marks each with status 4 and
     * "Migration Previewed", adds it with addMigResultRow, and writes everything once through
     * addRowToDB at the end. Each element of gpoDnList must be a String, or the cast fails and the
     * outer catch skips the whole batch.
     */
    void setGPOFromGUIDLists (JSONArray gpoDnList){
        try{
            String tableName = "ADSMGPODetails";
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));

            selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "GPO_DN"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "DISPLAY_NAME"));

            ArrayList<String> dnList = new ArrayList<>();
            for (Object array : gpoDnList) {
                dnList.add((String) array);
            }

            // The whole DN array is passed as a single criteria value, so a single query fetches
            // every listed GPO.
            selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, "GPO_DN"), dnList.toArray(), 8));

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator iterator = dataObject.getRows(tableName);

            while (iterator.hasNext()) {
                // Each row has its own try block, so a bad row (for example a null DISPLAY_NAME
                // making toString throw) is skipped and the remaining rows are still added.
                try{
                    Row r = (Row)(iterator.next());
                    Properties prop = new Properties();
                    String distinguishedName = (String) r.get("GPO_DN");
                    String guid = r.get("OBJECT_GUID").toString();
                    prop.put("distinguishedName", distinguishedName);
                    prop.put("objectGUID", guid);
                    prop.put("newObjectGUID", guid);
                    prop.put("targetDistinguishedName", distinguishedName);
                    prop.put("sAMAccountName", r.get("DISPLAY_NAME").toString());
                    prop.put("objectType", "GPO");
                    // This reads the inherited targetDomainName field, so it must already hold the
                    // target domain. Rows are checked in query order, and each resolved name is
                    // reserved for the rows that follow.
                    String conflictAttribute = getConflictedAttribute(prop, targetDomainName);
                    // A conflict is recorded only when getConflictedAttribute returns a non-empty
                    // value. An empty string means the name is free, or that an exception occurred
                    // inside the check.
                    if (conflictAttribute != null && !conflictAttribute.isEmpty()) {
                        prop.put("conflictAttribute", conflictAttribute);
                    }
                    prop.put("tabID", 1);
                    prop.put("statusDescription", "Migration Previewed");
                    prop.put("STATUS", 4);
                    addMigResultRow(prop);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Rows are added one at a time above and persisted in one call here, after the loop
            // finishes.
            addRowToDB(false);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Prepares a retry. It first moves every row of the previous migration that has STATUS 2 (the
     * value getResult stores on failure) over to the current migrationId. It then reads the
     * current migration's rows, filtered on STATUS against 4 and sorted by name, into the two
     * output parameters. selectedGPOList receives GUID-to-name pairs and selectedGPOListTxt
     * receives the names joined by commas.
     */
    void updateRetryGPOFromMigrationId(Long previousMigrationId, StringBuffer selectedGPOListTxt, JSONObject selectedGPOList){
        try{
            UpdateQuery updateQuery = new UpdateQueryImpl("ADONPremMigVSObjectsMapping");
            Criteria updateCriteria = new Criteria(
                    Column.getColumn("ADONPremMigVSObjectsMapping", "MIGRATION_ID"),
                    previousMigrationId,
                    0
            );
            updateCriteria = updateCriteria.and(
                    new Criteria(
                            Column.getColumn("ADONPremMigVSObjectsMapping", "STATUS"),
                            2,
                            0)
            );
            updateQuery.setCriteria(updateCriteria);
            // The update runs before the select, so the rows just moved are included in the lists
            // built below.
            updateQuery.setUpdateColumn("MIGRATION_ID", migrationId);
            CommonUtil.getPersistence().update(updateQuery);

            Criteria colCri = new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "MIGRATION_ID"), migrationId, 0);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADONPremMigVSObjectsMapping"));
            sq.addSelectColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "UNIQUE_ID"));
            sq.addSelectColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "OBJECT_GUID"));
            sq.addSelectColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "NAME"));
            colCri = colCri.and(new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "STATUS"), 4, 1));
            sq.setCriteria(colCri);
            SortColumn sortColumn = new SortColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "NAME"), true);
            sq.addSortColumn(sortColumn);

            DataObject dCDObj = CommonUtil.getPersistence().get(sq);
            Iterator it = dCDObj.getRows("ADONPremMigVSObjectsMapping");
            // The prefix is empty for the first name and ", " afterwards, which avoids a leading
            // separator. For example, rows named Alpha and Beta append "Alpha, Beta".
            String prefix = "";
            while (it.hasNext()) {
                Row r = (Row) it.next();
                String name = (String) r.get("NAME");
                String objectGUID = (String) r.get("OBJECT_GUID");
                selectedGPOList.put(objectGUID, name);
                selectedGPOListTxt.append(prefix).append(name);
                prefix = ", ";
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns "name" when the GPO's name clashes, and "" otherwise. A clash means the name exists
     * in the target domain or has already been claimed earlier in this run. As a side effect, the
     * name to use is stored under targetSam and added to resolvedConflictNames. prop must contain
     * sAMAccountName, because the lookup sits outside the try block and a missing key throws to
     * the caller.
     */
    String getConflictedAttribute(Properties prop, String targetDomain){
        String conflictAttribute = "";
        String name = prop.get("sAMAccountName").toString();
        try{
            boolean isConflict = isConflictInAD(name, targetDomain);
            if(isConflict){
                // With stopMigration, the clash is still reported but no replacement name is
                // computed or reserved. initiateMigration later marks such rows as failed instead
                // of migrating them.
                boolean stopMigration = conflictHandling.getString("conflictOption").equalsIgnoreCase("stopMigration");
                String newAttributeValue = "";
                if(!stopMigration){
                    String attribValue = name;
                    newAttributeValue = getNewAttributeValue(targetDomain, attribValue);
                    prop.put("targetSam", newAttributeValue);
                    resolvedConflictNames.add(newAttributeValue);
                }
                // "name" is returned even when a replacement was found, so renamed rows stay
                // marked as conflicts in the mapping data.
                conflictAttribute = "name";
            }
            else{
                // A name with no clash is also reserved. For example, if two selected GPOs are
                // both called "Policy" and the target has none, the first keeps "Policy" and the
                // second is reported as a conflict.
                resolvedConflictNames.add(name);
                prop.put("targetSam", name);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return conflictAttribute;
    }

    /**
     * Finds the first candidate name that does not clash. With appendingNumber, "Policy" and
     * appendStartIndex 1 produce Policy1, Policy2, and so on. With incrementSuffix, trailing
     * digits are bumped, so "Policy07" tries Policy08 first. Any other option returns "". The
     * loops have no upper bound and stop only when isConflictInAD returns false, which also
     * happens when its directory search throws.
     */
    private String getNewAttributeValue(String targetDomain, String attribValue){
        String newAttribValue = "";
        try{
            if(conflictHandling.getString("conflictOption").equalsIgnoreCase("appendingNumber")){
                long startingIndex = conflictHandling.getLong("appendStartIndex");
                String iterationValue = "";
                boolean isObjectAvailable = true;
                while(isObjectAvailable){
                    // Each pass builds the suffix from the current index and then checks the whole
                    // candidate. If "Policy1" already exists in the target, the next pass tries
                    // "Policy2".
                    iterationValue = getIterationValue(conflictHandling, startingIndex);
                    newAttribValue = getAppendOrIncrementNewValue(attribValue, iterationValue, false);
                    isObjectAvailable = isConflictInAD(newAttribValue, targetDomain);
                    startingIndex++;
                }
            }
            else if(conflictHandling.getString("conflictOption").equalsIgnoreCase("incrementSuffix")) {
                // incrementSuffix always starts at 1 and ignores appendStartIndex. For example,
                // "Policy" with no digits tries Policy1, then Policy2.
                Long startIndex = 1l;
                String iterationValue = "";
                boolean isObjectAvailable = true;
                while(isObjectAvailable){
                    iterationValue = getIncrementedValue(attribValue, startIndex);
                    newAttribValue = getAppendOrIncrementNewValue(attribValue, iterationValue, true);
                    isObjectAvailable = isConflictInAD(newAttribValue, targetDomain);
                    startIndex++;
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return newAttribValue;
    }

    /**
     * Turns the index into a suffix. When isAppendCharsSpecified is true, the suffix is padded on
     * the left to exactly suffixLength characters. For example, suffixLength 4, fillingChars "0"
     * and index 7 give "0007". suffixLength must be at least the number of digits in the index,
     * otherwise the substring bounds below are invalid.
     */
    private static String getIterationValue(JSONObject conflictHandling, Long startingIndex){
        StringBuilder iterationVal = new StringBuilder(startingIndex.toString());
        if(conflictHandling.getBoolean("isAppendCharsSpecified")){
            int fixedLengthVal = conflictHandling.getInt("suffixLength");
            String charToBeFilled = conflictHandling.getString("fillingChars");
            // Left-pad with the filling chars up to the fixed suffix length
            int itLen = iterationVal.length();
            while(itLen < fixedLengthVal){
                iterationVal.insert(0, charToBeFilled);
                itLen = iterationVal.length();
            }
            int startingIndexLen = startingIndex.toString().length();
            // Multi-character fill strings can overshoot the length, so this trims the padding and
            // re-appends the number. For example, fillingChars "ab" turns "7" into "abab7";
            // substring(0, 3) gives "aba", and appending 7 makes "aba7".
            iterationVal = new StringBuilder(iterationVal.substring(0, fixedLengthVal - startingIndexLen));
            iterationVal.append(startingIndex);
        }
        return iterationVal.toString();
    }

    /**
     * Adds startIndex to the trailing number of the name. The regex must match the whole string,
     * so only names whose digits all sit at the end count as numbered. "GPO2Policy10" does not
     * match and yields just startIndex. Example: "Policy09" with startIndex 2 gives 11, which is
     * already two digits, so the result is "11". A digit run beyond the range of long makes
     * parseLong throw, and getNewAttributeValue catches that.
     */
    private static String getIncrementedValue(String attribValue, Long startIndex) {
        StringBuilder incVal;
        String regex = "[^0-9]*([0-9]+)$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(attribValue);

        String numStr = "";
        // If there are no trailing digits, numStr stays empty and the else branch returns the bare
        // index.
        if (matcher.matches()) {
            numStr = matcher.group(1);
        }
        if (!numStr.isEmpty()) {
            long number = Long.parseLong(numStr);
            number = number + startIndex;

            incVal = new StringBuilder(Long.toString(number));

            // Keep the leading zeros of the original number
            while (incVal.length() < numStr.length()) {
                incVal.insert(0, "0");
            }
        } else {
            incVal = new StringBuilder(String.valueOf(startIndex));
        }
        return incVal.toString();
    }

    /**
     * In append mode the suffix is simply concatenated. In increment mode the same regex as
     * getIncrementedValue locates the trailing digits and replaces them. For example, "Policy09"
     * with "10" becomes "Policy10", while "Policy" has no match and falls back to "Policy1".
     */
    private static String getAppendOrIncrementNewValue(String attributeValue, String iterationValue, boolean incSuffix){
        String newAttribValue = attributeValue + iterationValue;
        if(incSuffix){

            String regex = "[^0-9]*([0-9]+)$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(attributeValue);
            if (matcher.matches()) {
                newAttribValue = attributeValue.substring(0, attributeValue.length() - matcher.group(1).length()) + iterationValue;
            }
        }
        return newAttribValue;
    }

    /**
     * A name clashes if the target-domain GPO search returns details, or if resolvedConflictNames
     * already holds it according to CommonUtil.containsIgnoreCaseArrayList. If the search throws,
     * the reserved-name check is never reached and false is returned.
     */
    private boolean isConflictInAD(String gpoName, String targetDomain) {
        boolean isConflict = false;
        try {
            Properties properties = ADHandler.searchAndGetGPOdetails(targetDomain, ADMPAuthUtil.ADMIN_LOGIN_ID, gpoName);
            isConflict = properties != null || CommonUtil.containsIgnoreCaseArrayList(resolvedConflictNames,gpoName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConflict;
    }

    /**
     * Converts the attribute definitions of report view 4059 into grid column objects. PRIORITY is
     * each attribute's position in the list, starting at 0. If an error occurs, the columns built
     * before it are still returned.
     */
    static JSONArray getGPOMigrationDisplayColumns() {
        JSONArray columns = new JSONArray();
        try {
            ArrayList attributelist = ReportAttributeHandler.getInstance().getViewColumn(4059);
            for (int i = 0; i < attributelist.size(); i++) {
                Properties attrProp = (Properties) attributelist.get(i);
                JSONObject prop = new JSONObject();

                String disName = (String) attrProp.get("ATTRIB_DISP_NAME");
                Integer disAttrId = (Integer) attrProp.get("ATTRIB_ID");
                String columnName = (String) attrProp.get("ATTRIB_COLUMN_NAME");
                prop.put("ATTRIB_ID", disAttrId);
                prop.put("ATTRIB_LDAP_NAME", (String) attrProp.get("ATTRIB_LDAP_NAME"));
                prop.put("columnDispName", disName);
                prop.put("ATTRIB_COLUMN_NAME", columnName);
                prop.put("columnName", disAttrId);
                prop.put("IS_SORT", attrProp.get("IS_SORT"));
                prop.put("PRIORITY", i);
                columns.put(prop);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return columns;
    }

    /**
     * Counts the current migration's rows on one side of a null test on CONFLICT_ATTRIBUTE, chosen
     * by isConflictCount. geObjectsProp applies the same split, so conflict and non-conflict tabs
     * each get a matching count. searchTxt must not be null, since isEmpty is called on it
     * directly.
     */
    int getObjCount(String searchTxt, boolean isConflictCount){
        int count = 0;
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADONPremMigVSObjectsMapping"));
            selectQuery.addSelectColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "UNIQUE_ID").count());
            Criteria criteria = new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "MIGRATION_ID"), migrationId, 0);
            if(isConflictCount){
                criteria = criteria.and(new Criteria(
                        Column.getColumn(
                                "ADONPremMigVSObjectsMapping",
                                "CONFLICT_ATTRIBUTE"),
                        null,
                        1
                ));
            }
            else{
                criteria = criteria.and(new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "CONFLICT_ATTRIBUTE"), null, 0));
            }
            if(!searchTxt.isEmpty()){
                // The search text is wrapped in asterisks here, while geObjectsProp passes its
                // text unchanged with a different comparison.
                criteria = criteria.and(new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "NAME"), "*" + searchTxt + "*", 2));
            }
            selectQuery.setCriteria(criteria);

            count = DBUtil.getCount(selectQuery);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns one page of the current migration's rows on the chosen side of the
     * CONFLICT_ATTRIBUTE split, always sorted by name ascending. Each row object is keyed by
     * column id, with the GUID used for both the checkbox and the unique id.
     */
    JSONArray geObjectsProp(int startIndex, int range, String searchText, boolean isConflictObj) {
        JSONArray userArray = new JSONArray();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADONPremMigVSObjectsMapping"));
            query.addSelectColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "NAME"));
            query.addSelectColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "TARGET_SAM"));
            query.addSelectColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "OBJECT_TYPE"));
            Criteria criteria = new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "MIGRATION_ID"), migrationId, 0);
            if(isConflictObj){
                criteria = criteria.and(new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "CONFLICT_ATTRIBUTE"), null, 1));
            }
            else{
                criteria = criteria.and(new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "CONFLICT_ATTRIBUTE"), null, 0));
            }
            if ((searchText != null) & !Objects.equals(searchText, "")) {
                Criteria criteria1 = new Criteria(Column.getColumn("ADONPremMigVSObjectsMapping", "NAME"), searchText, 12);
                criteria = criteria.and(criteria1);
            }
            SortColumn sortColumn;
            sortColumn = new SortColumn(Column.getColumn("ADONPremMigVSObjectsMapping", "NAME"), true);
            query.addSortColumn(sortColumn);

            query.setRange(new Range(startIndex, range));

            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);
            if (!obj.isEmpty()) {
                Iterator it = obj.getRows("ADONPremMigVSObjectsMapping");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    JSONObject json = new JSONObject();
                    String name = (String) r.get("NAME");
                    String targetName = (String)r.get("TARGET_SAM");
                    json.put("1001", name);
                    json.put("1004", targetName);
                    json.put("1007", r.get("OBJECT_TYPE"));
                    json.put("chkBoxId", r.get("OBJECT_GUID"));
                    json.put("uniqueId", r.get("OBJECT_GUID"));
                    userArray.put(json);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return userArray;
    }

    @Override
    public void migrate(HttpServletRequest request) {
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        hostId = request.getRemoteHost();
        Locale locale = request.getLocale();
        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        try {
            // isCompleted works as a single-run guard. A request that arrives while a run is
            // active returns immediately, and the flag is cleared before the thread is started.
            if (!isCompleted) {
                return;
            }
            isCompleted = false;
            continueAction = true;
            JSONObject checkBoxData = new JSONObject(request.getParameter("checkboxdata"));
            JSONObject params = new JSONObject(request.getParameter("params"));
            String domainName = params.getString("domainName");
            String targetDomainName = params.getString("targetDomainName");
            ArrayList configuredDomainList = DomainInfoCache.getInstance().getconfiguredDomainList();
            // An unconfigured target domain ends the call here. The flags are restored so that a
            // later request can still start a run.
            if (!configuredDomainList.contains(targetDomainName)) {
                LOGGER.log(Level.FINE, "The give domain is not configured");
                isCompleted = true;
                continueAction = false;
                return;
            }
            boolean isInterForestMigration = params.getBoolean("isInterForestMigration");
            setDomainName(domainName);
            updateMigrationParams(domainName, targetDomainName);
            // The thread receives the current ouDNList and flag values. migrationId, targetOUDN
            // and rb are read from this listener while the thread runs, so they must stay valid
            // until it finishes.
            Action action = new Action(loginId, domainName, targetDomainName, this, checkBoxData, ouDNList, isInterForestMigration, migrateACLDetails, migrateUsingMigTable);
            action.start();
        } catch (Exception e) {
            e.printStackTrace();
            isCompleted = true;
            continueAction = false;
        }
    }

    /**
     * Builds a PowerShellMigration with empty checkbox data just to create the GPO migration
     * table. The creation result is only logged, and the value from getDomainDetails is not used.
     */
    public void createMigrationTable(Long loginId, String sourceDomainName, Long migrationId, AdventNetResourceBundle rb, boolean isInterForestMigration) {
        DomainUtil.getDomainDetails(targetDomainName);
        ADMigrationHandler migUser = new PowerShellMigration(isInterForestMigration, loginId, migrationId, sourceDomainName, targetDomainName, targetOUDN, new JSONObject(), rb);
        migUser.setMigrationTableInput(loginId, sourceDomainName, targetDomainName, migrationId, rb);
        String result = migUser.createGPOMigrationTable();
        LOGGER.log(Level.FINE, "Migration table creation result: " + result);
    }

    /**
     * Copies exported GPOs in two hops: from the source controller's C$ export folder to the local
     * ..\temp\gpoMigration\ folder, then from there to the same path on the target controller. The
     * returned flag is the result of the second move. If the first move throws, the second is not
     * attempted and false is returned.
     */
    static boolean moveExportedGPOs(String sourceServer, String targetServer, String sourceDomain, String targetDomain) {
        boolean isSuc = false;
        try {
            isSuc = ADHandlerForMgmt.moveFolder(sourceDomain, CommonUtil.ADMIN_LOGIN_ID, "\\\\" + sourceServer + "\\C$\\Program Files\\CalvoDex\\GPO_MIGRATION\\", "..\\temp\\gpoMigration\\");
            isSuc = ADHandlerForMgmt.moveFolder(targetDomain, CommonUtil.ADMIN_LOGIN_ID, "..\\temp\\gpoMigration\\", "\\\\" + targetServer + "\\C$\\Program Files\\CalvoDex\\GPO_MIGRATION\\");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuc;
    }

    /**
     * Migrates or exports one GPO using its stored mapping row plus the run's flags, which are
     * passed as strings. Within a forest, the GPO is migrated and audited immediately. Across
     * forests, it is only exported here; the import and audit happen later in Action.run. Any
     * exception fills in STATUS 2 and the exception text, but only for keys that are not already
     * set.
     */
    private static Properties getResult(String domainName, String objGuid, ArrayList<String> OUDNList, long migrationId, ADMigrationHandler migGPO, boolean isInterForestMigration, boolean migrateACLDetails, boolean migrateUsingMigTable, AdventNetResourceBundle rb) {
        Properties gpoInput = getGPOPropFromGuid(migrationId, objGuid);
        gpoInput.put("migrationId", migrationId);
        gpoInput.put("migrateACLDetails", Boolean.toString(migrateACLDetails));
        gpoInput.put("migrateUsingMigTable", Boolean.toString(migrateUsingMigTable));
        Properties result = new Properties();
        try {
            migGPO.setInput(gpoInput, OUDNList);
            if (isInterForestMigration) {
                result.putAll(migGPO.exportGPO());
            } else {
                result.putAll(migGPO.migrateGPO());
                // The cast expects migrateGPO to return an Integer STATUS. A missing one throws,
                // and the catch below then stores STATUS 2.
                migGPO.auditMigrationDetails((int) result.get("STATUS"), hostId, domainName, result.getProperty("statusDescription"), "GPO", null, rb);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.putIfAbsent("STATUS", 2);
            result.putIfAbsent("statusDescription", e.toString());
        }
        return result;
    }

    /**
     * The worker thread for one run. It keeps the request's values in its own fields and reads
     * migrationId, targetOUDN, rb and count from the enclosing listener.
     */
    private class Action extends Thread {
        private MigrationListener listener = null;
        private String domainName = null;
        private String targetDomainName = null;
        private boolean isInterForestMigration = false;
        private Long loginId = null;
        private JSONObject checkBoxData;
        private boolean migrateACLDetails;
        private boolean migrateUsingMigTable;
        private ArrayList<String> OUDNList;

        Action(Long loginId, String domainName, String targetDomainName, MigrationListener li, JSONObject checkBoxData, ArrayList<String> OUDNList, boolean isInterForestMigration, boolean migrateACLDetails, boolean migrateUsingMigTable) {
            this.loginId = loginId;
            this.checkBoxData = checkBoxData;
            listener = li;
            this.domainName = domainName;
            this.targetDomainName = targetDomainName;
            this.isInterForestMigration = isInterForestMigration;
            this.migrateACLDetails = migrateACLDetails;
            this.migrateUsingMigTable = migrateUsingMigTable;
            this.OUDNList = OUDNList;
        }

        @Override
        public void run() {
            LOGGER.log(Level.INFO, "GPO migration started");
            isExportingCompleted = false;
            ADMigrationHandler migGPO = new PowerShellMigration(isInterForestMigration, loginId, migrationId, domainName, targetDomainName, targetOUDN, checkBoxData, rb);
            LOGGER.log(Level.INFO, "GPO migration started from " + domainName + " to " + targetDomainName);
            // The option is read once per run and decides whether rows already marked as conflicts
            // are skipped as failures.
            boolean isConflictStopMigration = listener.conflictHandling.getString("conflictOption").equalsIgnoreCase("stopMigration");
            try {
                ArrayList<Properties> objectList = new ArrayList<>();
                DataObject conflictDataObject = MigrationListener.getMigrationObjectsDO(migrationId, 1, 0, null, "");
                initiateMigration(conflictDataObject, isConflictStopMigration, migGPO, objectList);
                if (isInterForestMigration && !objectList.isEmpty()) {
                    // count is reset for the import pass and isExportingCompleted is set, so the
                    // counter now tracks imports rather than exports.
                    count = 0;
                    isExportingCompleted = true;
                    Properties domainProps = HDTDomainHandler.getConfiguredValues(domainName, loginId);
                    ArrayList<String> dcList = (ArrayList<String>) domainProps.get("DOMAIN_CONTROLLER_LIST");
                    // The first configured domain controller of each domain is used. An empty list
                    // throws, skipping the import and the cleanup of the controller folders; the
                    // local temp folder is still deleted after the try block.
                    String sourceServer = dcList.get(0);
                    domainProps = HDTDomainHandler.getConfiguredValues(targetDomainName, loginId);
                    dcList = (ArrayList<String>) domainProps.get("DOMAIN_CONTROLLER_LIST");
                    String targetServer = dcList.get(0);
                    moveExportedGPOs(sourceServer, targetServer, domainName, targetDomainName);
                    // Each exported property set is reused as input for the import, and
                    // migrateGPO's results are merged into it before it is recorded.
                    for (Properties properties : objectList) {
                        migGPO.setInput(properties, OUDNList);
                        properties.putAll(migGPO.migrateGPO());
                        listener.updateMigResultRow(properties);
                        migGPO.auditMigrationDetails((int) properties.get("STATUS"), hostId, domainName, properties.getProperty("statusDescription"), "GPO", null, rb);
                        count++;
                    }
                    // The export folders on both controllers and the local copy are removed only
                    // after every import has been attempted.
                    ADHandlerForMgmt.removeFolder(domainName, CommonUtil.ADMIN_LOGIN_ID, "\\\\" + sourceServer + "\\C$\\Program Files\\CalvoDex\\GPO_MIGRATION\\");
                    ADHandlerForMgmt.removeFolder(targetDomainName, CommonUtil.ADMIN_LOGIN_ID, "\\\\" + targetServer + "\\C$\\Program Files\\CalvoDex\\GPO_MIGRATION\\");
                    FileUtils.deleteDirectory(new File("..\\temp\\gpoMigration\\"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // count is reset and completion is signalled even when the try block failed part-way.
            count = 0;
            completedAction(null);
            try {
                // The local temp folder is deleted again to cover failure paths that skipped the
                // first deletion. deleteDirectory does nothing when the folder is already gone.
                FileUtils.deleteDirectory(new File("..\\temp\\gpoMigration\\"));
            } catch (IOException e) {
                // An IOException here is rethrown, which ends the thread before the domain data
                // refresh and the final log line.
                throw new RuntimeException(e);
            }
            DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"GroupPolicyContainer"});
            DomainHandler.updateDomainDatas(targetDomainName, loginId, new String[]{"GroupPolicyContainer"});
            LOGGER.log(Level.INFO, "GPO migration completed");
        }

        /**
         * Handles the first pass, one mapping row at a time. Rows with a recorded conflict under
         * stopMigration are marked failed with a localized message and are not migrated; every
         * other row goes through getResult. Any exception is printed and ends the loop, leaving
         * the remaining rows unprocessed.
         */
        void initiateMigration(DataObject dataObject, boolean isConflictStopMigration, ADMigrationHandler migGPO, ArrayList<Properties> objectList){
            try{
                if(!dataObject.isEmpty()){
                    // The range is sized from the row count before the loop starts.
                    setRange(getRange(dataObject.size("ADONPremMigVSObjectsMapping")));
                    Iterator it = dataObject.getRows("ADONPremMigVSObjectsMapping");
                    while (it.hasNext()) {
                        Row r = (Row) it.next();
                        Properties prop = new Properties();
                        String distinguishedName = (String) r.get("DISTINGUISHED_NAME");
                        String objectGUID = (String) r.get("OBJECT_GUID");
                        prop.put("distinguishedName", distinguishedName);
                        prop.put("objectGUID", r.get("OBJECT_GUID"));
                        prop.put("newObjectGUID", r.get("OBJECT_GUID"));
                        prop.put("sAMAccountName", r.get("NAME"));
                        prop.put("targetDistinguishedName", r.get("TARGET_DISTINGUISHED_NAME"));
                        prop.put("objectType", r.get("OBJECT_TYPE"));
                        String conflictAttribute = (String) r.get("CONFLICT_ATTRIBUTE");
                        // A stored conflict only stops the row when the option is stopMigration.
                        // Under the renaming options the row is migrated through getResult.
                        if(conflictAttribute != null && isConflictStopMigration){
                            prop.put("conflictAttribute", conflictAttribute);
                            prop.put("statusDescription", MessageFormat.format(rb.getString("admp.mgmt.migration.err.object_already_exists"), migGPO.getConflictAttribute()));
                            prop.put("STATUS", 2);
                        }
                        else{
                            // listener is the enclosing instance, so listener.migrationId is the
                            // same value the thread was started with.
                            prop.putAll(getResult(domainName, objectGUID, OUDNList, listener.migrationId, migGPO, isInterForestMigration, migrateACLDetails, migrateUsingMigTable, rb));
                        }

                        // Failed rows get the source DN as their target DN. For example, a failed
                        // GPO at CN={guid},CN=Policies,... records that same DN on both sides.
                        if(((int) prop.get("STATUS")) == 2){
                            prop.put("targetDistinguishedName", prop.get("distinguishedName"));
                        }

                        // Exported GPOs are imported later in one pass
                        if (isInterForestMigration) {
                            // Only rows with status 1 are held for the import pass. Any other
                            // status, including the 2 used for failures here, is recorded
                            // immediately.
                            if (((int) prop.get("STATUS")) == 1) {
                                objectList.add(prop);
                            } else {
                                listener.updateMigResultRow(prop);
                            }
                        }
                        else {
                            listener.updateMigResultRow(prop);
                        }
                        // count rises once for each row processed, whether the row succeeded,
                        // failed or was held for import.
                        count++;
                        // The stop check runs after each row, so the row in progress always
                        // finishes and is recorded before the loop exits.
                        if (listener.isCompleted()) {
                            break;
                        }
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
