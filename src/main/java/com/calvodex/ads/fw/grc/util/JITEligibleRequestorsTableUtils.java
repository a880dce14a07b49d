/*
 * Keeps the users eligible to request JIT access in per-window tables, starting a new table for
 * each twelve-hour UTC window. The current read and write table names are held by the JIT policy
 * adapter from GRCUtils, so all callers share them. computeJITEligibleRequestorsTable settles
 * those names for the current window and creates the window's table if it is missing.
 * migrateJITEligibleSpecificUsers copies specific-user generations into the write table and
 * repoints the mapping. addJITEligibleRequesters records a policy's generation and writes its
 * users into every table from getTablesToWrite, so old and new tables both stay filled during a
 * rotation.
 */
package com.calvodex.ads.fw.grc.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.grc.constants.JITConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class JITEligibleRequestorsTableUtils {
    private static final Logger LOGGER = Logger.getLogger(JITEligibleRequestorsTableUtils.class.getName());

    public static volatile String readTableName = null;

    public static volatile String writeTableName = null;

    /**
     * Guards only computeJITEligibleRequestorsTable, so two callers cannot both create the window
     * table or interleave their read/write name updates.
     */
    private static final Object TABLE_ROTATION_LOCK = new Object();

    /**
     * Each of these accessors delegates to the adapter, so the names it returns are whatever any
     * caller last set there.
     */
    public static void setReadTableName(String tableName){
        GRCUtils.getJITPolicyAdapter().setReadTableName(tableName);
    }

    public static String getReadTableName(){
        return GRCUtils.getJITPolicyAdapter().getReadTableName();
    }

    public static void setWriteTableName(String tableName){
        GRCUtils.getJITPolicyAdapter().setWriteTableName(tableName);
    }

    public static String getWriteTableName(){
        return GRCUtils.getJITPolicyAdapter().getWriteTableName();
    }

    /**
     * The name is built from the UTC date, with dashes replaced by underscores, plus a half-day
     * suffix. An instant at 11:59 UTC gets _AM and one at 12:00 UTC gets _PM, so the name changes
     * twice per UTC day.
     */
    public static String getCurrentWindowTableName(){
        // One Instant feeds both the date and the hour, so the two cannot fall on opposite sides
        // of midnight.
        Instant now = Instant.now();
        String dateStr = ZonedDateTime.ofInstant(now, ZoneOffset.UTC).toLocalDate().toString().replaceAll("-", "_");
        int hour = ZonedDateTime.ofInstant(now, ZoneOffset.UTC).getHour();
        String windowSuffix = hour < 12 ? "_AM" : "_PM";
        return "JITPolicyVsEligibleRequestors_" + dateStr + windowSuffix;
    }

    /**
     * Selects enabled policies whose requestors are specific users, together with their mapping
     * rows. The inner join drops any policy that has no mapping row yet.
     */
    public static SelectQuery getJITEligibleRequestorsSQ(){
        SelectQuery selectQuery = new SelectQueryImpl(new Table("JITPolicyDetails"));

        selectQuery.addSelectColumn(Column.getColumn("JITPolicyDetails", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyDetails", "CREATED_BY"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyDetails", "REQUESTOR_SELECTION_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("JITPolicyVsEligibleRequestorsTableMapping", "*"));

        selectQuery.setCriteria(
                new Criteria(Column.getColumn("JITPolicyDetails", "IS_ENABLED"), true, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("JITPolicyDetails", "REQUESTOR_SELECTION_TYPE"), JITConstants.REQUESTOR_CONFIGURATION.SPECIFIC_USERS.ordinal(), QueryConstants.EQUAL))
        );

        selectQuery.addJoin(new Join("JITPolicyDetails", "JITPolicyVsEligibleRequestorsTableMapping",
                new String[]{"UNIQUE_ID"}, new String[]{"JIT_POLICY_ID"}, Join.INNER_JOIN));

        return selectQuery;
    }

    /**
     * Returns the table that new writes should go to. It moves the read name forward only when it
     * is null; otherwise the read name keeps its previous value.
     */
    public static String computeJITEligibleRequestorsTable(){
        synchronized (TABLE_ROTATION_LOCK) {
            String currentTableName = JITEligibleRequestorsTableUtils.getReadTableName();
            String currentWindowTableName = JITEligibleRequestorsTableUtils.getCurrentWindowTableName();

            // Example: the read name is the morning table and a call comes after noon UTC. The
            // afternoon table is created if missing, the read name stays on the morning table and
            // the write name becomes the afternoon table.
            if (!currentWindowTableName.equals(currentTableName)) {
                if (!JITEligibleRequestorsTableUtils.doesTableExist(currentWindowTableName)) {
                    JITEligibleRequestorsTableUtils.createJITEligibleRequestorsTempTable(currentWindowTableName);
                }
                // On the first call, when no read name is set, read and write both point at the
                // window table.
                setReadTableName(currentTableName != null ? currentTableName : currentWindowTableName);
                setWriteTableName(currentWindowTableName);
            } else {
                setReadTableName(currentTableName);
                setWriteTableName(currentTableName);
            }
            return getWriteTableName();
        }
    }

    /**
     * Deletes every row of the generation from the named table, so that a later write replaces
     * those rows instead of appending to them.
     */
    private static void deleteJITSpecificUsers(Persistence persistence, Long generationId, String tableName) throws DataAccessException {
        Criteria criteria = new Criteria(new Column(tableName, "GENERATION_ID"), generationId, QueryConstants.EQUAL);
        persistence.delete(criteria);
    }

    /**
     * For each mapping row from getJITEligibleRequestorsSQ, copies that generation's users from
     * the table the row names into the write table, then points the row at the write table.
     */
    public static void migrateJITEligibleSpecificUsers(Persistence persistence){
        SelectQuery selectQuery = getJITEligibleRequestorsSQ();

        String writeTableName = getWriteTableName();

        LOGGER.log(Level.INFO, "Migrating JIT Eligible Requestors specific users from table: {0} to table {1}", new Object[]{getReadTableName(), writeTableName});

        try {
            DataObject jitEligibleRequestorsMappingDO = persistence.get(selectQuery);
            Iterator<Row> jitEligibleRequestorsMappingRows = jitEligibleRequestorsMappingDO.getRows("JITPolicyVsEligibleRequestorsTableMapping");

            while (jitEligibleRequestorsMappingRows.hasNext()){
                Row jitEligibleRequestorsMappingRow = jitEligibleRequestorsMappingRows.next();
                String oldTableName = jitEligibleRequestorsMappingRow.get("TABLE_NAME").toString();

                SelectQuery eligibleRequestorsQuery = new SelectQueryImpl(new Table(oldTableName));
                eligibleRequestorsQuery.addSelectColumn(Column.getColumn(oldTableName, "*"));
                eligibleRequestorsQuery.addSelectColumn(Column.getColumn("JITPolicyVsEligibleRequestorsTableMapping", "*"));
                // The join and TABLE_NAME filter restrict the read to the generation that the
                // mapping row currently places in oldTableName.
                eligibleRequestorsQuery.setCriteria(new Criteria(Column.getColumn(oldTableName, "GENERATION_ID"), jitEligibleRequestorsMappingRow.get("GENERATION_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("JITPolicyVsEligibleRequestorsTableMapping", "TABLE_NAME"), jitEligibleRequestorsMappingRow.get("TABLE_NAME"), QueryConstants.EQUAL)));
                eligibleRequestorsQuery.addJoin(new Join(oldTableName, "JITPolicyVsEligibleRequestorsTableMapping",
                        new String[]{"GENERATION_ID"}, new String[]{"GENERATION_ID"}, Join.INNER_JOIN));

                Iterator<Row> jitEligibleRequestorsRows = persistence.get(eligibleRequestorsQuery).getRows(oldTableName);
                DataObject jitEligibleRequestorsDO = new WritableDataObject();

                // Clearing the generation from the write table first means a rerun does not
                // duplicate rows already copied.
                JITEligibleRequestorsTableUtils.deleteJITSpecificUsers(persistence, (Long) jitEligibleRequestorsMappingRow.get("GENERATION_ID"), writeTableName);

                String userColumnName = GRCUtils.getUserIdentifier("JITPolicyVsEligibleRequestors");

                while (jitEligibleRequestorsRows.hasNext()){
                    Row oldJITEligibleRequestorsRow = jitEligibleRequestorsRows.next();
                    // Only GENERATION_ID and the adapter's user column are copied; UNIQUE_ID is
                    // not set here.
                    Row newJITEligibleRequestorsRow = new Row(writeTableName);

                    newJITEligibleRequestorsRow.set("GENERATION_ID", oldJITEligibleRequestorsRow.get("GENERATION_ID"));
                    newJITEligibleRequestorsRow.set(userColumnName, oldJITEligibleRequestorsRow.get(userColumnName));
                    jitEligibleRequestorsDO.addRow(newJITEligibleRequestorsRow);
                }

                jitEligibleRequestorsMappingRow.set("TABLE_NAME", writeTableName);
                jitEligibleRequestorsMappingDO.updateRow(jitEligibleRequestorsMappingRow);
                // The whole mapping DataObject is pushed after each row, after that row is
                // repointed, and before its users are added.
                persistence.update(jitEligibleRequestorsMappingDO);
                persistence.add(jitEligibleRequestorsDO);
            }
            LOGGER.log(Level.INFO, "Completed migration of JIT Eligible Requestors specific users to new table: {0}", writeTableName);
        } catch(DataAccessException dataAccessException) {
            LOGGER.log(Level.SEVERE, "JITPolicyReportGenerationTask executeTask : DataAccessException :: {0}", new Object[]{dataAccessException});
        }
    }

    /**
     * The JSON must carry "type" and "GENERATION_ID"; org.json's getString and getLong throw if
     * either is missing.
     */
    public static void addJITEligibleRequesters(Long jitPolicyId, List<Object> jitUserIds, JSONObject jitEligibleDetails, Persistence persistence) throws DataAccessException{
        String generationType = jitEligibleDetails.getString("type");
        Long generationId = jitEligibleDetails.getLong("GENERATION_ID");

        String writeTable = getWriteTableName();

        try {
            Row eligibleRequestorsRow = DBUtil.getRowFromTable("JITPolicyVsEligibleRequestorsTableMapping", new Criteria(Column.getColumn("JITPolicyVsEligibleRequestorsTableMapping", "JIT_POLICY_ID"), jitPolicyId, QueryConstants.EQUAL));
            DataObject addDO = new WritableDataObject();

            // Upserts the policy's mapping row so it names this generation and the current write
            // table.
            if(eligibleRequestorsRow != null){
                UpdateQuery updateQuery = new UpdateQueryImpl("JITPolicyVsEligibleRequestorsTableMapping");

                updateQuery.setUpdateColumn("GENERATION_ID", generationId);
                updateQuery.setUpdateColumn("TABLE_NAME", writeTable);
                updateQuery.setCriteria(new Criteria(Column.getColumn("JITPolicyVsEligibleRequestorsTableMapping", "JIT_POLICY_ID"), jitPolicyId, QueryConstants.EQUAL));

                persistence.update(updateQuery);
            }else{
                Row row = new Row("JITPolicyVsEligibleRequestorsTableMapping");

                row.set("JIT_POLICY_ID", jitPolicyId);
                row.set("GENERATION_ID", generationId);
                row.set("TABLE_NAME", writeTable);
                addDO.addRow(row);

                persistence.add(addDO);
            }

            // During a rotation this yields both the read and the write table, so readers of
            // either table see the new users.
            String[] tablesToWrite = getTablesToWrite();
            for (String tableName : tablesToWrite) {
                // For specific users the generation's old rows are cleared, so the new list
                // replaces the old one.
                if (generationType.equals(JITConstants.REQUESTOR_CONFIGURATION.SPECIFIC_USERS.toString())) {
                    deleteJITSpecificUsers(persistence, generationId, tableName);
                }

                // A USER_REPORT generation of 0 is written only once per table. If rows with
                // generation 0 already exist in that table, the table is skipped.
                if(generationType.equals(JITConstants.REQUESTOR_CONFIGURATION.USER_REPORT.toString()) && generationId.equals(0L)){
                    Criteria criteria = new Criteria(new Column(tableName, "GENERATION_ID"), 0, QueryConstants.EQUAL);
                    DataObject existingDO = persistence.get(tableName, criteria);

                    if (existingDO != null && !existingDO.isEmpty()) {
                        LOGGER.log(Level.INFO, "JIT Eligible Requesters entry already exists for ALL_USERS generation. Hence skipping addition.");
                        continue;
                    }
                }
                GRCUtils.getJITPolicyAdapter().writeGUIDToTable(persistence, tableName, generationId, jitUserIds);
            }
        }catch(DataAccessException exception){
            LOGGER.log(Level.SEVERE, "Error in dual-writing JIT Eligible Requesters for JIT Policy ID: " + jitPolicyId, exception);
            throw exception;
        }
    }

    /**
     * Case by case: if the write name is set and differs from the read name, both tables are
     * returned when the read table exists, otherwise only the write table. If they are equal, the
     * read table is returned alone. When both names are null the result is empty, and nothing is
     * written.
     */
    private static String[] getTablesToWrite() {
        if (getWriteTableName() != null && !getWriteTableName().equals(getReadTableName())) {
            if (getReadTableName() != null && doesTableExist(getReadTableName())) {
                return new String[]{ getReadTableName(), getWriteTableName()};
            }
            return new String[]{ getWriteTableName()};
        } else {
            if (getReadTableName() != null) {
                return new String[]{ getReadTableName()};
            }
            if (getWriteTableName() != null) {
                return new String[]{ getWriteTableName()};
            }
        }
        return new String[0];
    }

    /**
     * Reports whether the persistence metadata knows the table. A null definition or a
     * MetaDataException gives false, and the exception is logged.
     */
    public static boolean doesTableExist(String tableName){
        boolean isExists = false;
        // Uses the same class monitor as the createTable call below, so a check and a creation
        // never run at the same time.
        synchronized (JITEligibleRequestorsTableUtils.class) {
            try {
                TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                if(tableDefinition != null){
                    isExists = true;
                }
            } catch(MetaDataException e){
                LOGGER.log(Level.SEVERE, "Error while checking table existence for table: " + tableName, e);
            }
        }
        return isExists;
    }

    /**
     * Defines a table with a generated BIGINT UNIQUE_ID primary key, a non-null BIGINT
     * GENERATION_ID and the user column supplied by the adapter, then creates it. Any exception is
     * logged and not thrown.
     */
    public static void createJITEligibleRequestorsTempTable(String tempTableName){
        try {
            TableDefinition tableDef = new TableDefinition();
            tableDef.setTableName(tempTableName);

            ColumnDefinition coldef = new ColumnDefinition();
            coldef.setColumnName("UNIQUE_ID");
            coldef.setDescription("Unique id for each dn");
            coldef.setDataType("BIGINT");
            coldef.setNullable(false);
            coldef.setUnique(true);

            UniqueValueGeneration generator = new UniqueValueGeneration();
            // The generator is named after the table, so each window table has its own ID
            // sequence.
            generator.setGeneratorName(tempTableName + ".UNIQUE_ID");
            coldef.setUniqueValueGeneration(generator);
            tableDef.addColumnDefinition(coldef);

            coldef = new ColumnDefinition();
            coldef.setColumnName("GENERATION_ID");
            coldef.setDescription("Generation ID");
            coldef.setDataType("BIGINT");
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);

            // The adapter adds the user column that migrateJITEligibleSpecificUsers later copies
            // by the name from GRCUtils.getUserIdentifier.
            GRCUtils.getJITPolicyAdapter().addJITEligibleRequestorsColumn(tableDef);

            PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
            pkDef.setName(tempTableName + "_PK");
            pkDef.addColumnName("UNIQUE_ID");
            pkDef.setTableName(tempTableName);
            tableDef.setPrimaryKey(pkDef);

            synchronized (JITEligibleRequestorsTableUtils.class) {
                CommonUtil.getPersistence().createTable("adsf", tableDef);
            }
        }catch(Exception exception){
            LOGGER.log(Level.SEVERE, "Exception during createJITEligibleRequestorsTempTable: ", exception);
        }
    }
}
